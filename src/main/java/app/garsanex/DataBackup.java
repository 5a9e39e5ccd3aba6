/*
 * Runs a backup of the database and media files off the UI thread as an AsyncTask. The static
 * Funcs.backUpFileIsBusy flag is shared across runs. onPreExecute reads it to pick a starting or
 * busy toast, and doInBackground sets it while working and clears it again whether the work
 * succeeds or throws an exception. onPostExecute then uses it to suppress the result toast for a
 * run that skipped. The work copies the app database to a temporary file on external storage, zips
 * it with the media drawings into one archive at the storage root, and deletes the temporary copy.
 */
package app.garsanex;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import app.garsanex.crypto.StringEncrypter;
import app.garsanex.db.dbinterface;
import app.garsanex.zip.ZipFiles;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;

public class DataBackup extends AsyncTask<Void, Void, Void>
{
    /**
     * The archive goes directly under the external storage root. The temporary database copy lives
     * in the PrivateDiary folder and is removed after zipping.
     */
    private static final String archivefilename = "PrivateDiaryBackup.zip";
    private static final String buckupfilename = "PrivateDiaryBackup.db";

    private dbinterface dba = null;
    private BufferedWriter bw;
    private Cursor dba_cursor;

    private static String vector_ = "YOUR_ENCRYPTION_VECTOR";
    private StringEncrypter stringEncrypter_ = new StringEncrypter(vector_);

    private Context mContext;
    /**
     * Set when external storage is not writable or an exception is caught. onPostExecute reads it
     * to choose between the failure and completion messages.
     */
    private boolean failed = false;

    public DataBackup(Context context, dbinterface _dba)
    {
        super();
        dba = _dba;
        mContext = context;
    }

    @Override
    protected void onPreExecute()
    {
        if(!Funcs.backUpFileIsBusy)
        {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.AutoBackupStarting), Toast.LENGTH_SHORT).show();
        }
        else
        {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.AutoBackupBusy), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        // Another backup already holds the flag, so this run does nothing. The flag stays true,
        // which also keeps onPostExecute from showing a result toast for this run.
        if(Funcs.backUpFileIsBusy)
        {
            return null;
        }

        try
        {
            Funcs.backUpFileIsBusy = true;

            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();

            // Without writable external storage no files are touched and the run is marked failed.
            if(sd.canWrite())
            {
                File backupDir = new File(sd  + "/PrivateDiary");
                if(!backupDir.exists())backupDir.mkdir();

                File currentDBPath = mContext.getDatabasePath("private_diary_free.db");
                File backupDB = new File(sd  + "/PrivateDiary", buckupfilename);

                if(currentDBPath.exists())
                {
                    FileInputStream src = new FileInputStream(currentDBPath);
                    FileOutputStream dst = new FileOutputStream(backupDB);
                    try
                    {
                        int readed;
                        byte[] buff = new byte[2048];

                        // Loops until read reports no more bytes (-1 at end of file). Only the
                        // count actually read is written, so the last partial chunk is not padded
                        // out to 2048 bytes.
                        do
                        {
                            readed = src.read(buff);

                            if(readed > 0)
                                dst.write(buff, 0, readed);

                        } while(readed > 0);

                        dst.flush();
                    }
                    finally
                    {
                        // Closing in finally releases both file handles even if a write throws;
                        // that exception then reaches the outer catch.
                        dst.close();
                        src.close();
                    }
                }

                // Picks any name containing .DIARY, which is the suffix the drawing screen gives
                // its saved images. listFiles returns null when the Media folder is missing or
                // unreadable.
                File[] filelist = new File(sd + "/PrivateDiary/Media").listFiles(new FilenameFilter()
                {
                    @Override
                    public boolean accept(File dir, String filename)
                    {
                        return filename.contains(".DIARY");
                    }
                });
                //no Media folder yet: back up the database only
                if(filelist == null) filelist = new File[0];

                // Slot 0 holds the temporary database copy and the media files follow. With three
                // drawings, for example, the array has 4 entries, and indices 1 to 3 hold the
                // drawings.
                String[] FilesToArchive = new String[filelist.length + 1];

                FilesToArchive[0] = sd + "/PrivateDiary/" + buckupfilename;

                for(int i = 0; i < filelist.length; ++i)
                {
                    FilesToArchive[i + 1] = filelist[i].getAbsolutePath();
                }

                ZipFiles ziparch = new ZipFiles(FilesToArchive, sd.getAbsolutePath() + "/" + archivefilename);
                ziparch.zip();

                // The temporary copy is deleted only after zip() returns. If zipping throws, the
                // catch blocks run and the copy stays in the folder.
                backupDB.delete();
            }
            else
            {
                failed = true;
            }

            Funcs.backUpFileIsBusy = false;
        }
        catch(IOException e)
        {
            e.printStackTrace();
            failed = true;
            Funcs.backUpFileIsBusy = false;
            if(dba_cursor != null)
                dba_cursor.close();

            try
            {
                if(bw != null)
                    bw.close();
            }
            catch(IOException e1)
            {
                e1.printStackTrace();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            failed = true;
            Funcs.backUpFileIsBusy = false;
            if(dba_cursor != null)
                dba_cursor.close();

            try
            {
                if(bw != null)
                    bw.close();
            }
            catch(IOException e1)
            {
                e1.printStackTrace();
            }
        }

        return null;
    }


    @Override
    protected void onPostExecute(Void param)
    {
        // The database interface passed in by the caller is closed whenever this runs, including
        // after a skipped run.
        dba.close();

        // A run that skipped leaves the flag true, so it returns without a toast; the run holding
        // the flag reports its own result.
        if(Funcs.backUpFileIsBusy)
        {
            return;
        }

        Toast.makeText(mContext, mContext.getResources().getString(failed ? R.string.AutoBackupFailed : R.string.AutoBackupComplete), Toast.LENGTH_SHORT).show();
    }

}
