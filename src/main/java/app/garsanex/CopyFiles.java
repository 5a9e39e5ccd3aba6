/*
 * Copies one file's bytes into another. The constructor fixes the source and the target, and
 * copy() opens both and moves the data through one in-memory buffer. It reports the outcome as
 * true or false instead of throwing.
 */
package app.garsanex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CopyFiles
{
    private File fromFile_;
    private File toFile_;

    public CopyFiles(File from_file, File to_file)
    {
        fromFile_ = from_file;
        toFile_ = to_file;
    }

    public Boolean copy()
    {
        Boolean result = true;
        InputStream in = null;
        OutputStream out = null;

        try
        {
            in = new FileInputStream(fromFile_);
            out = new FileOutputStream(toFile_);
            // The buffer is sized from available(), the byte count the stream says it can read
            // without blocking. For an empty source this is 0, and an empty target file is
            // written.
            int av = in.available();
            byte[] buf = new byte[av];
            in.read(buf);
            out.write(buf);
            in.close();

            out.flush();
            out.close();
            System.gc();
            return result;
        }
        catch(FileNotFoundException ex)
        {
            ex.printStackTrace();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // After a failed open, read or write the streams are still open here.
            try
            {
                if(in != null) in.close();
                if(out != null) out.close();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }

        // Reached only after an exception was caught, because the success path returns from inside
        // the try. The finally block runs on both paths.
        result = false;
        return result;
    }

}
