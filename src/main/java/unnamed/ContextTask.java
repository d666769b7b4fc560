package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * AsyncTask tied to a screen: it holds the context weakly, can show a cancelable progress dialog
 * while it runs, hands the result to onResult, and calls onFinished after a result or a cancel.
 */
public abstract class ContextTask<P, R> extends AsyncTask<P, Void, R> {
    private final WeakReference<Context> contextRef;
    private final boolean showProgress;
    private ProgressDialog progressDialog;

    public ContextTask(Context context) {
        this(context, false);
    }

    public ContextTask(Context context, boolean showProgress) {
        this.contextRef = new WeakReference<>(context);
        this.showProgress = showProgress;
    }

    /** The context the task was made with, or null once it is gone. */
    public Context getContext() {
        return contextRef.get();
    }

    @Override
    public abstract R doInBackground(P... params);

    /** Called on the main thread with the result of doInBackground. */
    public void onResult(R result) {
    }

    /** Called on the main thread after onResult or after the task was cancelled. */
    public void onFinished() {
    }

    /** The user cancelled the progress dialog: the task is cancelled. */
    public void onCancel() {
        cancel(false);
    }

    /** Logs how long the work took. */
    public void recordDuration(long start, long end) {
        if (Logger2.enabled) {
            Logger2.log(getClass().getName() + " took " + (end - start) + " ms");
        }
    }

    @Override
    public void onPreExecute() {
        Context context = getContext();
        if (showProgress && context instanceof Activity && !((Activity) context).isFinishing()) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    ContextTask.this.onCancel();
                }
            });
            progressDialog.show();
        }
    }

    @Override
    public final void onPostExecute(R result) {
        dismissProgress();
        onResult(result);
        onFinished();
    }

    @Override
    public void onCancelled(R result) {
        dismissProgress();
        onFinished();
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                // the window is already gone
            }
            progressDialog = null;
        }
    }
}
