/*
 * Runs one upload in the way AsyncTask sets out. doInBackground does the network work off the UI
 * thread, returns whether the upload finished and keeps any caught failure in mException.
 * onPostExecute then turns that flag into a log entry and a Toast. An AsyncTask instance can be
 * executed only once, so each upload needs a new UploadTask.
 */
package app.garsanex.dropbox;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Uploads one local file to the Dropbox root under its own name, replacing any file already there,
 * and tells the user the outcome with a Toast on the UI thread.
 */
public class UploadTask extends AsyncTask<Void, Void, Boolean> {

    private final DbxClientV2 mDbxClient;
    private final File mFile;
    private final Context mContext;
    /**
     * Written only on the failure path of doInBackground and read only when the result is false.
     */
    private Exception mException;

    public UploadTask(DbxClientV2 dbxClient, File file, Context context) {
        mDbxClient = dbxClient;
        mFile = file;
        mContext = context;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // try-with-resources closes the stream whether the upload finishes or throws.
        try (InputStream inputStream = new FileInputStream(mFile)) {
            mDbxClient.files().uploadBuilder("/" + mFile.getName())
                    .withMode(WriteMode.OVERWRITE)
                    .uploadAndFinish(inputStream);
            return true;
        } catch (DbxException | IOException e) {
            mException = e;
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        String message;
        if (result) {
            message = "File uploaded successfully";
        } else {
            // mException is the failure doInBackground caught, so the log keeps its stack trace.
            Log.e("UploadTask", "Failed to upload file.", mException);
            message = "Failed to upload file.";
        }
        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
    }
}
