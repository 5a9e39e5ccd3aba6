/*
 * unzip makes the folder if needed. It then streams each entry through one 8 KB buffer into a file
 * named after the last part of the entry's path.
 */
package app.garsanex.zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts every file of a zip archive into one folder, each under its base name only. Folder
 * entries are skipped, so nothing is written outside the folder. Existing files are overwritten.
 */
public class UnzipFiles
{
    private String zipFile_;
    private String destDir_;

    public UnzipFiles(String zipFile, String destDir)
    {
        zipFile_ = zipFile;
        destDir_ = destDir;
    }

    public void unzip() throws IOException
    {
        File dir = new File(destDir_);
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Can't create " + destDir_);

        ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile_));
        try
        {
            byte[] buf = new byte[8192];
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null)
            {
                if (entry.isDirectory()) continue;
                String name = entry.getName();
                // Cuts at whichever separator comes last, '/' or '\'. For a/b\c.txt the indices
                // are 1 and 3, so the name is c.txt; with no separator, -1 + 1 keeps the whole
                // name.
                name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
                // An entry ending in a separator leaves an empty name, and '.' or '..' would name
                // the folder or its parent, so all three are skipped.
                if (name.length() == 0 || name.equals(".") || name.equals("..")) continue;

                // Entries with the same base name in different folders write the same file, so the
                // later one wins.
                OutputStream out = new FileOutputStream(new File(dir, name));
                try
                {
                    int n;
                    // read on a ZipInputStream stops at the end of the current entry, so each file
                    // gets only its own bytes.
                    while ((n = in.read(buf)) > 0)
                        out.write(buf, 0, n);
                }
                finally
                {
                    out.close();
                }
            }
        }
        finally
        {
            in.close();
        }
    }
}
