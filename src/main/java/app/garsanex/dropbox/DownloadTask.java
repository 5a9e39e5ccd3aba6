/*
 * Downloads one Dropbox file into the device's external storage root off the UI thread, then
 * reports back through Callback on the UI thread. doInBackground does the work and stores any
 * caught failure in mException. onPostExecute then reads that field to choose between onError and
 * onDownloadComplete, so it relies on the AsyncTask order of the two calls.
 */
package app.garsanex.dropbox;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DownloadTask extends AsyncTask<String, Void, File> {

    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;
    /**
     * Written on the background thread and read in onPostExecute; non-null means failure, whatever
     * the returned File is.
     */
    private Exception mException;

    public interface Callback {
        void onDownloadComplete(File result);
        void onError(Exception e);
    }

    public DownloadTask(Context context, DbxClientV2 dbxClient, Callback callback) {
        mDbxClient = dbxClient;
        mCallback = callback;
    }

    @Override
    public File doInBackground(String... params) {
        // The caller must pass at least one path. For example, "notes/a.txt" maps to the local
        // file <storage root>/notes/a.txt and the remote path "/notes/a.txt".
        String remoteFilePath = params[0];

        try {
        File path = Environment.getExternalStorageDirectory();
        File file = new File(path, remoteFilePath);

            if (!path.exists()) {
                if (!path.mkdirs()) {
                    mException = new RuntimeException("Unable to create directory: " + path);
                    return null;
                }
            } else if (!path.isDirectory()) {
                mException = new IllegalStateException("Download path is not a directory: " + path);
                return null;
            }

            // Fails with a DbxException, caught below, if the remote path is missing, and does so
            // before FileOutputStream creates or truncates the local file.
            mDbxClient.files().getMetadata("/" + remoteFilePath);

            try(OutputStream outputStream = new FileOutputStream(file)) {
                mDbxClient.files().download("/" + remoteFilePath)
                        .download(outputStream);
            }

            return file;
        } catch (DbxException | IOException e) {
            mException = e;
        }
        return null;
    }

    @Override
    public void onPostExecute(File result) {
        super.onPostExecute(result);
        if (mException != null) {
            mCallback.onError(mException);
        } else {
            mCallback.onDownloadComplete(result);
        }
    }

}
