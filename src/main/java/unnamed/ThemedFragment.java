package unnamed;

import androidx.fragment.app.Fragment;

public abstract class ThemedFragment extends Fragment {

    @Override
    public void s0() {
        // Calls super.s0() first, then passes this fragment to reportDebugError.
        super.s0();
        RomHelper.reportDebugError(this);
    }
}
