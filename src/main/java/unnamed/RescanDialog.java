/*
 * Walks external storage on a background thread to collect audio file paths, then hands them all
 * to the media scanner in one call while the progress wheel is shown. pending counts the files not
 * yet reported. Each scan callback is moved to the main thread to decrement it, and when it
 * reaches zero, or when no files were found, finishScan closes the dialog and notifies the
 * listener. A new collection starts each time the dialog starts.
 */
package unnamed;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Progress wheel shown while the audio files on external storage are handed to the media scanner.
 * When the scanner has finished with every file the dialog closes and the listener is told.
 */
public class RescanDialog extends WheelProgressDialog implements MediaScannerConnection.OnScanCompletedListener {
    public interface OnRescanListener {
        void onRescanned();
    }

    public final Handler handler = new Handler(Looper.getMainLooper());
    public OnRescanListener listener;
    /**
     * Only touched on the main thread: it is set in onPostExecute and decremented in runnables
     * posted to the main looper, so it needs no locking.
     */
    public int pending;

    public RescanDialog(Context context) {
        super(context, false);
    }

    public void setOnRescanListener(OnRescanListener listener) {
        this.listener = listener;
    }

    @Override
    public void onStart() {
        super.onStart();
        // THREAD_POOL_EXECUTOR lets the walk run beside other AsyncTasks instead of queuing on the
        // serial default executor.
        new FileCollector().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void collectAudioFiles(File dir, List<String> paths) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            // Names starting with a dot are skipped, which excludes hidden files and whole hidden
            // folders.
            if (file.getName().startsWith(".")) continue;
            if (file.isDirectory()) {
                collectAudioFiles(file, paths);
            } else {
                // The extension is taken from the file's URI and lower-cased before the MIME
                // lookup, so "track.MP3" is looked up as "mp3". Only types starting with "audio/"
                // are kept.
                String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString()).toLowerCase());
                if (type != null && type.startsWith("audio/")) {
                    paths.add(file.getAbsolutePath());
                }
            }
        }
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        // The scanner reports from its own thread, so the counter is updated on the main looper.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // With 3 files, the third callback takes pending from 1 to 0 and finishes the
                // scan.
                if (--pending <= 0) {
                    finishScan();
                }
            }
        });
    }

    public final void finishScan() {
        // The dialog may already be gone, so it is dismissed only while still showing; the
        // listener is told either way.
        if (isShowing()) {
            dismiss();
        }
        if (listener != null) {
            listener.onRescanned();
        }
    }

    public class FileCollector extends AsyncTask<Void, Void, List<String>> {
        @Override
        public List<String> doInBackground(Void... voids) {
            List<String> paths = new ArrayList<>();
            collectAudioFiles(Environment.getExternalStorageDirectory(), paths);
            return paths;
        }

        @Override
        public void onPostExecute(List<String> paths) {
            pending = paths.size();
            // With no audio files no scan starts and no callback would arrive, so the scan
            // finishes at once.
            if (pending == 0) {
                finishScan();
            } else {
                MediaScannerConnection.scanFile(getContext(), paths.toArray(new String[0]), null,
                        RescanDialog.this);
            }
        }
    }
}
