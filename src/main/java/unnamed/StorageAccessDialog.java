package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * Asks for write access to a storage volume (path shown as the message). OK opens the system
 * folder picker with the given request code; the host's onActivityResult then releases
 * StorageUtils.lock. Cancelling marks the lock cancelled and releases it at once.
 */
public class StorageAccessDialog extends MessageDialog implements DialogInterface.OnCancelListener {
    public final Activity activity;
    public final int requestCode;

    public StorageAccessDialog(final Activity activity, final int requestCode, String path) {
        super(activity, activity.getString(StringRes.permission_needed), path);
        this.activity = activity;
        this.requestCode = requestCode;
        setOnCancelListener(this);
        setButton(BUTTON_POSITIVE, activity.getString(StringRes.ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), requestCode);
                } catch (Throwable ex) {
                    Logger2.logError(ex);
                    onCancel(dialog);
                }
            }
        });
        setButton(BUTTON_NEGATIVE, activity.getString(StringRes.cancel), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onCancel(dialog);
            }
        });
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        synchronized (StorageUtils.lock) {
            StorageUtils.lock.cancelled = true;
            StorageUtils.lock.notify();
        }
    }
}
