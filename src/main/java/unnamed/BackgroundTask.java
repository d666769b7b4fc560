package unnamed;

import android.os.AsyncTask;
import android.os.Process;

/**
 * AsyncTask whose work runs at the thread priority given to the constructor (Process thread
 * priorities, e.g. 10 = THREAD_PRIORITY_BACKGROUND). Subclasses put their work in runInBackground.
 */
public abstract class BackgroundTask<P, Pr, R> extends AsyncTask<P, Pr, R> {
    private final int priority;

    public BackgroundTask(int priority) {
        this.priority = priority;
    }

    @Override
    protected R doInBackground(P... params) {
        Process.setThreadPriority(priority);
        return runInBackground(params);
    }

    public abstract R runInBackground(P... params);
}
