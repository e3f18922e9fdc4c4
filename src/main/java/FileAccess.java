import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Image;

/**
 * File helpers. The static methods share fileBytes, so each result is overwritten by the next
 * read.
 */
public final class FileAccess
{

    public static byte fileBytes[];
    // '0' when the last image loaded directly, '*' when it needed unflipping
    public static char loadStatus = '\060';
    public FileBrowser fs;
    /**
     * Suffix for the next screenshot name; starts at 1, rises past names already taken and after
     * each successful save.
     */
    private static int jpegCount = 1;

    public FileAccess(FileBrowser fs1)
    {
        fs = fs1;
    }

    public final synchronized void listDirectory(String s)
    {
        java.util.Enumeration flist = null;
        javax.microedition.io.file.FileConnection fc = null;
        boolean isRoot = false;
        try
        {
            if (s.equals("/"))
            {
                flist = FileSystemRegistry.listRoots();
                isRoot = true;
            }
            else
            {
                fc = (FileConnection) Connector.open((new StringBuffer()).
                                                     append("file://").append(s).
                                                     toString(), 1);
                if (fc != null)
                {
                    flist = fc.list();
                }
            }
        }
        catch (SecurityException se)
        {
            System.out.println("Security exception");
            return;
        }
        catch (Exception ex)
        {
            System.out.println((new StringBuffer()).
                               append("FileSystemThread.run- Exception:").append(
                                       ex.toString()).toString());
            return;
        }
        finally
        {
            try
            {
                if (fc != null)
                {
                    fc.close();
                }
            }
            catch (Exception ex1)
            {
                System.out.println((new StringBuffer()).
                                   append("FileSystemThread.run Exception ").
                                   append(ex1.toString()).toString());
            }
            // Runs on every path, including the early returns above, so populate receives a null
            // list after any failure. The connection is closed first.
            fs.populate(flist, isRoot);
        }
    }

    /**
     * Writes bi to URL s only when no file exists there; an existing file is left untouched.
     * Returns false when the write failed.
     */
    public final synchronized boolean writeFile(String s, byte bi[])
    {
        java.io.OutputStream opstream = null;
        FileConnection destFile = null;
        try
        {
            System.out.println(s);
            destFile = (FileConnection) Connector.open(s);
            if (destFile.exists())
            {
                return true;
            }
            destFile.create();
            opstream = destFile.openOutputStream();
            for (int loop = 0; loop < bi.length; loop++)
            {
                opstream.write(bi[loop]);
            }

            destFile.close();
            opstream.close();
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
        finally
        {
            try
            {
                if (opstream != null)
                {
                    opstream.close();
                }
                destFile.close();
            }
            catch (Exception ex1)
            {
            }
        }
    }

    /**
     * Tries the file as a plain image first; if opening or decoding fails, the marker becomes '*'
     * and the swapped bytes are tried. The preview gets null when both fail.
     */
    public final void loadImage(String s)
    {
        Image image = null;
        InputStream s1 = null;
        FileConnection fc1 = null;
        try
        {
            loadStatus = '\060';
            fc1 = (FileConnection) Connector.open(s, 1);
            image = Image.createImage(s1 = fc1.openInputStream());
            s1.close();
            fc1.close();
        }
        catch (Exception flippedException)
        {
            try
            {
                if (s1 != null)
                {
                    s1.close();
                }
                fc1.close();
            }
            catch (Exception ex1)
            {
            }
            loadStatus = '*';
            image = loadFlipped(s);
        }
        fs.setPreviewImage(image);
    }

    /**
     * Undoes a byte swap: the first flipLength bytes trade places, mirrored, with the last
     * flipLength. The swap is its own inverse for a given length, so the same steps both scramble
     * and restore.
     */
    private static Image loadFlipped(String s)
    {
        try
        {
            FileConnection fc1 = (FileConnection) Connector.open(s, 1);
            DataInputStream s1 = null;
            Image image = null;
            fileBytes = new byte[(int) fc1.fileSize()];
            s1 = fc1.openDataInputStream();
            s1.readFully(fileBytes, 0, fileBytes.length);
            System.out.println(fileBytes.length);
            s1.close();
            fc1.close();
            // flipLength depends only on the file size. Example: a 150-byte file gives 50 + 150 %
            // 20 = 60, so bytes 0..59 trade places with bytes 149..90; a 1000-byte file gives 100
            // + 0 = 100.
            int flipLength = 0;
            if (fileBytes.length < 100)
            {
                flipLength = 10 + fileBytes.length % 10;
            }
            else
            if (fileBytes.length < 200)
            {
                flipLength = 50 + fileBytes.length % 20;
            }
            else
            if (fileBytes.length < 300)
            {
                flipLength = 80 + fileBytes.length % 20;
            }
            else
            {
                flipLength = 100 + fileBytes.length % 50;
            }
            // A file shorter than flipLength, such as 5 bytes with flipLength 15, throws inside
            // this loop, and null is returned.
            for (int i1 = 0; i1 < flipLength; i1++)
            {
                byte byte0 = fileBytes[i1];
                fileBytes[i1] = fileBytes[fileBytes.length - i1 - 1];
                fileBytes[fileBytes.length - i1 - 1] = byte0;
            }
            image = Image.createImage(fileBytes, 0, fileBytes.length);
            return image;
        }
        catch (Exception _ex)
        {
        }
        return null;
    }

    /**
     * Same reading and swap as loadFlipped, but returns the bytes. When the file can't be opened
     * it returns null, not the bytes of an earlier call.
     */
    public static byte[] readFlippedBytes(String s)
    {
        fileBytes = null;
        try
        {
            FileConnection fc1 = (FileConnection) Connector.open(s, 1);
            DataInputStream s1 = null;
            fileBytes = new byte[(int) fc1.fileSize()];
            s1 = fc1.openDataInputStream();
            s1.readFully(fileBytes, 0, fileBytes.length);
            s1.close();
            fc1.close();
            int flipLength = 0;
            if (fileBytes.length < 100)
            {
                flipLength = 10 + fileBytes.length % 10;
            }
            else
            if (fileBytes.length < 200)
            {
                flipLength = 50 + fileBytes.length % 20;
            }
            else
            if (fileBytes.length < 300)
            {
                flipLength = 80 + fileBytes.length % 20;
            }
            else
            {
                flipLength = 100 + fileBytes.length % 50;
            }
            for (int i1 = 0; i1 < flipLength; i1++)
            {
                byte byte0 = fileBytes[i1];
                fileBytes[i1] = fileBytes[fileBytes.length - i1 - 1];
                fileBytes[fileBytes.length - i1 - 1] = byte0;
            }
        }
        catch (Exception _ex)
        {
        }
        return fileBytes;
    }

    /**
     * Reads the whole file into the shared fileBytes; failures follow the same rule as
     * readFlippedBytes.
     */
    public static byte[] readFileBytes(String s)
    {
        fileBytes = null;
        try
        {
            FileConnection fc1 = (FileConnection) Connector.open(s, 1);
            DataInputStream s1 = null;
            fileBytes = new byte[(int) fc1.fileSize()];
            s1 = fc1.openDataInputStream();
            s1.readFully(fileBytes, 0, fileBytes.length);
            s1.close();
            fc1.close();
        }
        catch (Exception _ex)
        {
        }
        return fileBytes;
    }

    /**
     * Checks the first two bytes of file s against the two-character signature for format f
     * ("bmp", "mtra" or "mbac"). f is compared with ==, so only literal or interned strings match;
     * any other f, or any read error, gives false.
     */
    public static boolean hasFormatSignature(String s, String f)
    {
        try
        {
            int i1 = 0;
            int i2 = 0;
            FileConnection fc1 = (FileConnection) Connector.open(s, 1);
            // Replaces the shared buffer with a new 2-byte array, dropping earlier read results.
            fileBytes = new byte[2];
            DataInputStream s1 = null;
            s1 = fc1.openDataInputStream();
            i1 = s1.readByte();
            i2 = s1.readByte();
            s1.close();
            fc1.close();
            System.out.println((new StringBuffer()).append("i1= ").append(i1).
                               append(" i2= ").append(i2).toString());
            if (f == "bmp")
            {
                if (i1 == '\102' && i2 == '\115')
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
            else
            if (f == "mtra")
            {
                if (i1 == '\115' && i2 == '\124')
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
            else
            if (f == "mbac")
            {
                if (i1 == '\115' && i2 == '\102')
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
            else
            {
                return false;
            }
        }
        catch (Exception _ex)
        {
            return false;
        }
    }

    /**
     * Reads writeUTF records, as written by writeStringList, until end of file. An empty file
     * gives an empty array; more than 10000 records, or any error other than EOF, gives null.
     */
    public static String[] readStringList(String s)
    {
        FileConnection fc1 = null;
        DataInputStream s1 = null;
        int j1 = 0;
        String as[] = new String[10000];
        boolean flagon1 = true;
        try
        {
            fc1 = (FileConnection) Connector.open(s, 1);
            s1 = fc1.openDataInputStream();

            do
            {
                if (!flagon1)
                {
                    break;
                }

                try
                {
                    as[j1] = s1.readUTF();
                    j1++;
                }
                catch (EOFException _ex)
                {
                    flagon1 = false;
                    System.out.println(j1);
                }
            }
            while (true);

            s1.close();
            fc1.close();
            // Trims the buffer to the number of records read.
            String result[] = new String[j1];
            for (int i1 = 0; i1 < j1; i1++)
            {
                result[i1] = as[i1];
            }

            return result;
        }
        catch (Exception _ex)
        {
            try
            {
                if (s1 != null)
                {
                    s1.close();
                }
                fc1.close();
            }
            catch (Exception ex1)
            {
            }
            return null;
        }
    }

    /**
     * Writes s as consecutive writeUTF records to URL s1, readable by readStringList. A directory
     * at that path is deleted first; any error is printed and ends the write.
     */
    public static void writeStringList(String s[], String s1)
    {
        java.io.DataOutputStream opstream = null;
        FileConnection destFile = null;
        try
        {
            System.out.println(s1);
            destFile = (FileConnection) Connector.open(s1);
            if (destFile.exists() && destFile.isDirectory())
            {
                destFile.delete();
            }
            if (!destFile.exists())
            {
                destFile.create();
            }
            // A longer file of that name loses its old tail, so no stale records follow.
            destFile.truncate(0);
            System.out.println("fc.create");
            opstream = destFile.openDataOutputStream();
            System.out.println("dos");
            for (int loop = 0; loop < s.length; loop++)
            {
                opstream.writeUTF(s[loop]);
            }
            opstream.close();
            destFile.close();
            System.out.println("fc.close();");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            try
            {
                if (opstream != null)
                {
                    opstream.close();
                }
                destFile.close();
            }
            catch (Exception ex1)
            {
            }
        }
    }

    public static void saveJpeg(javax.microedition.lcdui.Image image, int j1,
                                String s1)
    {
        FileConnection jpgFile = null;
        OutputStream opstream = null;
        boolean continueCreating = true;
        try
        {
            // The body runs until a free name is found, so a shot of an earlier run is kept.
            while (continueCreating)
            {
                jpgFile = (FileConnection) Connector.open((new StringBuffer()).
                        append("file:///").append(s1).append(Integer.
                        toString(jpegCount)).append(".jpg").toString());
                continueCreating = jpgFile.exists();
                if (continueCreating)
                {
                    jpgFile.close();
                    jpegCount++;
                }
            }

            jpgFile.create();
            opstream = jpgFile.openDataOutputStream();
            new JpegEncoder(image, j1, opstream);

            opstream.flush();
            opstream.close();
            jpgFile.close();
            jpegCount++;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            try
            {
                if (opstream != null)
                {
                    opstream.close();
                }
                jpgFile.close();
            }
            catch (Exception ex1)
            {
            }
        }
    }
}
