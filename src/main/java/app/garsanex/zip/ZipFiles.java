package app.garsanex.zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes the given files into one zip archive, each under its file name only (no folders).
 * Files that do not exist are left out; when none exists it fails, as the archive would be empty.
 * An existing archive is overwritten.
 */
public class ZipFiles
{
    private String[] files_;
    private String zipFile_;

    public ZipFiles(String[] files, String zipFile)
    {
        files_ = files;
        zipFile_ = zipFile;
    }

    public void zip() throws IOException
    {
        List<File> inputs = new ArrayList<File>();
        for (String path : files_)
        {
            if (path != null && new File(path).isFile())
                inputs.add(new File(path));
        }
        if (inputs.isEmpty())
            throw new IOException("No files to archive");

        File zipFile = new File(zipFile_);
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
        boolean done = false;
        try
        {
            byte[] buf = new byte[8192];
            for (File f : inputs)
            {
                out.putNextEntry(new ZipEntry(f.getName()));
                InputStream in = new FileInputStream(f);
                try
                {
                    int n;
                    while ((n = in.read(buf)) > 0)
                        out.write(buf, 0, n);
                }
                finally
                {
                    in.close();
                }
                out.closeEntry();
            }
            out.close();
            done = true;
        }
        finally
        {
            if (!done)
            {
                try { out.close(); } catch (IOException e) { }
                zipFile.delete();
            }
        }
    }
}
