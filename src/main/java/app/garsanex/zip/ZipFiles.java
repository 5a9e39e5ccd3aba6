package app.garsanex.zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes the given files into one zip archive, each under its file name only (no folders).
 * Files that do not exist are left out.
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
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile_));
        try
        {
            byte[] buf = new byte[8192];
            for (String path : files_)
            {
                File f = new File(path);
                if (!f.isFile()) continue;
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
        }
        finally
        {
            // With no entry at all, close() throws a ZipException (an IOException).
            out.close();
        }
    }
}
