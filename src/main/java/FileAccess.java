/*
 * Wraps the FileConnection calls the program needs: listing a directory or the roots for a
 * FileBrowser, loading a preview image, reading whole files, checking two-byte signatures, reading
 * and writing lists of UTF strings, and saving JPEG screenshots. The two instance methods report
 * to the browser given to the constructor, through populate and setPreviewImage; the other methods
 * are static. Static state is shared across calls: fileBytes holds the bytes of the latest read,
 * loadStatus tells how the last image was loaded, and jpegCount advances through screenshot names.
 * An image that fails to decode is retried after swapping bytes between the two ends of the file.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Image;

public final class FileAccess
{

    /**
     * Replaced by each call to loadFlipped, readFlippedBytes, readFileBytes and
     * hasFormatSignature, so an array returned earlier is not guaranteed to still be the one this
     * field holds.
     */
    public static byte fileBytes[];
    // '0' when the last image loaded directly, '*' when it needed unflipping
    public static char loadStatus = '0';
    public FileBrowser browser;
    /**
     * Suffix for the next screenshot name; starts at 1, rises past names already taken and after
     * each successful save.
     */
    private static int jpegCount = 1;

    public FileAccess(FileBrowser browser)
    {
        this.browser = browser;
    }

    public final synchronized void listDirectory(String path)
    {
        Enumeration flist = null;
        FileConnection fc = null;
        boolean isRoot = false;
        try
        {
            if (path.equals("/"))
            {
                flist = FileSystemRegistry.listRoots();
                isRoot = true;
            }
            else
            {
                fc = (FileConnection) Connector.open("file://" + path, Connector.READ);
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
            System.out.println("FileSystemThread.run- Exception:" + ex.toString());
            return;
        }
        finally
        {
            // A failure to close is printed and does not stop the populate call below.
            try
            {
                if (fc != null)
                {
                    fc.close();
                }
            }
            catch (Exception ex1)
            {
                System.out.println("FileSystemThread.run Exception " + ex1.toString());
            }
            browser.populate(flist, isRoot);
        }
    }

    /**
     * Writes data to url only when no file exists there; an existing file is left untouched.
     * Returns false when the write failed.
     */
    public final synchronized boolean writeFile(String url, byte[] data)
    {
        OutputStream opstream = null;
        FileConnection destFile = null;
        try
        {
            System.out.println(url);
            destFile = (FileConnection) Connector.open(url);
            if (destFile.exists())
            {
                return true;
            }
            destFile.create();
            opstream = destFile.openOutputStream();
            // Bytes are written one at a time; a null data array raises an exception that the
            // catch turns into false.
            for (int i = 0; i < data.length; i++)
            {
                opstream.write(data[i]);
            }

            // The connection is closed before the stream here, and close in finally closes both
            // again; any error from those repeated closes is swallowed there.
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
            close(null, opstream, destFile);
        }
    }

    /**
     * Tries to decode the file directly. On any failure it closes what was opened, sets loadStatus
     * to '*' and retries through loadFlipped. setPreviewImage is called once either way, with null
     * when both attempts fail.
     */
    public final void loadImage(String url)
    {
        Image image = null;
        InputStream input = null;
        FileConnection connection = null;
        try
        {
            loadStatus = '0';
            connection = (FileConnection) Connector.open(url, Connector.READ);
            input = connection.openInputStream();
            image = Image.createImage(input);
            input.close();
            connection.close();
        }
        catch (Exception ex)
        {
            close(input, null, connection);
            loadStatus = '*';
            image = loadFlipped(url);
        }
        browser.setPreviewImage(image);
    }

    /**
     * Reads the whole file into fileBytes, swaps the first flipLength bytes with the last
     * flipLength in mirrored order, and decodes the result. For example, 150 bytes gives 50 + 150
     * % 20 = 60, and 1000 bytes gives 100 + 1000 % 50 = 100. Applying the swap twice restores the
     * bytes, since each step exchanges position i with length - 1 - i. Any exception, including a
     * file shorter than its flipLength, gives null.
     */
    private static Image loadFlipped(String url)
    {
        try
        {
            FileConnection connection = (FileConnection) Connector.open(url, Connector.READ);
            fileBytes = new byte[(int) connection.fileSize()];
            DataInputStream input = connection.openDataInputStream();
            input.readFully(fileBytes, 0, fileBytes.length);
            System.out.println(fileBytes.length);
            input.close();
            connection.close();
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
            for (int i = 0; i < flipLength; i++)
            {
                byte tmp = fileBytes[i];
                fileBytes[i] = fileBytes[fileBytes.length - i - 1];
                fileBytes[fileBytes.length - i - 1] = tmp;
            }
            return Image.createImage(fileBytes, 0, fileBytes.length);
        }
        catch (Exception ex)
        {
        }
        return null;
    }

    /**
     * Same reading and swap as loadFlipped, but returns the bytes. When the file can't be opened
     * it returns null, not the bytes of an earlier call.
     */
    public static byte[] readFlippedBytes(String url)
    {
        fileBytes = null;
        try
        {
            FileConnection connection = (FileConnection) Connector.open(url, Connector.READ);
            fileBytes = new byte[(int) connection.fileSize()];
            DataInputStream input = connection.openDataInputStream();
            input.readFully(fileBytes, 0, fileBytes.length);
            input.close();
            connection.close();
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
            // A file shorter than flipLength throws partway through this loop; the exception is
            // swallowed and the partly swapped array is returned.
            for (int i = 0; i < flipLength; i++)
            {
                byte tmp = fileBytes[i];
                fileBytes[i] = fileBytes[fileBytes.length - i - 1];
                fileBytes[fileBytes.length - i - 1] = tmp;
            }
        }
        catch (Exception ex)
        {
        }
        return fileBytes;
    }

    /**
     * Returns the whole file, or null when the open fails; a failure during the read returns the
     * allocated array, which may be only partly filled.
     */
    public static byte[] readFileBytes(String url)
    {
        fileBytes = null;
        try
        {
            FileConnection connection = (FileConnection) Connector.open(url, Connector.READ);
            fileBytes = new byte[(int) connection.fileSize()];
            DataInputStream input = connection.openDataInputStream();
            input.readFully(fileBytes, 0, fileBytes.length);
            input.close();
            connection.close();
        }
        catch (Exception ex)
        {
        }
        return fileBytes;
    }

    /**
     * Checks the first two bytes of file url against the two-character signature for format
     * ("bmp", "mtra" or "mbac"). format is compared with ==, so only literal or interned strings
     * match; any other format, or any read error, gives false.
     */
    public static boolean hasFormatSignature(String url, String format)
    {
        try
        {
            FileConnection connection = (FileConnection) Connector.open(url, Connector.READ);
            fileBytes = new byte[2];
            DataInputStream input = connection.openDataInputStream();
            // readByte is signed, but the letters compared below are ASCII, so their values match
            // the char literals directly.
            int first = input.readByte();
            int second = input.readByte();
            input.close();
            connection.close();
            System.out.println("i1= " + first + " i2= " + second);
            if (format == "bmp")
            {
                if (first == 'B' && second == 'M')
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
            else
            if (format == "mtra")
            {
                if (first == 'M' && second == 'T')
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
            else
            if (format == "mbac")
            {
                if (first == 'M' && second == 'B')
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
        catch (Exception ex)
        {
            return false;
        }
    }

    /**
     * Reads writeUTF records, as written by writeStringList, until EOFException and returns
     * exactly that many strings; an empty file gives a zero-length array. A record cut short at
     * the end also raises EOFException, so it is dropped. Records go into a fixed 10000-slot
     * buffer, so a longer list raises an index exception that the outer catch turns into null, as
     * it does any open or decode failure.
     */
    public static String[] readStringList(String url)
    {
        FileConnection connection = null;
        DataInputStream input = null;
        int count = 0;
        String buffer[] = new String[10000];
        boolean reading = true;
        try
        {
            connection = (FileConnection) Connector.open(url, Connector.READ);
            input = connection.openDataInputStream();

            while (reading)
            {
                try
                {
                    buffer[count] = input.readUTF();
                    count++;
                }
                catch (EOFException ex)
                {
                    reading = false;
                    System.out.println(count);
                }
            }

            input.close();
            connection.close();
            String result[] = new String[count];
            for (int i = 0; i < count; i++)
            {
                result[i] = buffer[i];
            }

            return result;
        }
        catch (Exception ex)
        {
            close(input, null, connection);
            return null;
        }
    }

    /**
     * Writes strings as consecutive writeUTF records to url, readable by readStringList. A directory
     * at that path is deleted first; any error is printed and ends the write.
     */
    public static void writeStringList(String strings[], String url)
    {
        DataOutputStream opstream = null;
        FileConnection destFile = null;
        try
        {
            System.out.println(url);
            destFile = (FileConnection) Connector.open(url);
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
            // Each record is a two-byte length followed by modified UTF-8, so a string over 65535
            // encoded bytes throws UTFDataFormatException and leaves only the earlier strings in
            // the file; a null entry throws too.
            for (int i = 0; i < strings.length; i++)
            {
                opstream.writeUTF(strings[i]);
            }
            opstream.close();
            destFile.close();
            System.out.println("fc.close();");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            close(null, opstream, destFile);
        }
    }

    public static void saveJpeg(Image image, int quality, String baseName)
    {
        FileConnection jpgFile = null;
        OutputStream opstream = null;
        boolean continueCreating = true;
        try
        {
            // The body runs until a free name is found, so a shot of an earlier run is kept.
            while (continueCreating)
            {
                jpgFile = (FileConnection) Connector.open("file:///" + baseName + jpegCount + ".jpg");
                continueCreating = jpgFile.exists();
                if (continueCreating)
                {
                    jpgFile.close();
                    jpegCount++;
                }
            }

            // A failure after create leaves the new file in place; the catch prints the trace and
            // closes the stream and connection.
            jpgFile.create();
            opstream = jpgFile.openDataOutputStream();
            new JpegEncoder(image, quality, opstream);

            opstream.flush();
            opstream.close();
            jpgFile.close();
            // Advanced only after a full save, so the next shot starts probing past the name just
            // written.
            jpegCount++;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            close(null, opstream, jpgFile);
        }
    }

    /**
     * Closes the stream that is given, then the connection; a failure, or a connection that was
     * never opened, is ignored.
     */
    private static void close(InputStream input, OutputStream output, FileConnection connection)
    {
        try
        {
            if (input != null)
            {
                input.close();
            }
            if (output != null)
            {
                output.close();
            }
            connection.close();
        }
        catch (Exception ex)
        {
        }
    }
}
