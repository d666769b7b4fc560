package unnamed;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

/**
 * Base of the app's dialogs: an AppCompat AlertDialog whose title and body views are set through
 * setHeaderView and setDialogView.
 */
public class ThemedDialog extends AlertDialog {

    public ThemedDialog(Context context) {
        super(context);
    }

    public void setDialogView(View view) {
        setView(view);
    }

    public void setHeaderView(View view) {
        setCustomTitle(view);
    }
}
