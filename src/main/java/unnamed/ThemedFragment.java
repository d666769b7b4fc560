package unnamed;

import androidx.fragment.app.Fragment;

public abstract class ThemedFragment extends Fragment {

    @Override
    public void onDestroy() {
        // Calls super.onDestroy() first, then passes this fragment to reportDebugError.
        super.onDestroy();
        AppUtils.reportDebugError(this);
    }
}
