/*
 * Starts FTK once per test JVM and gives tests a way to act as the user and to wait for results.
 * Loading the class wipes and rebuilds the phone's file tree before anything starts. After that,
 * start is a no-op, and fresh or folder put a new browser on screen. key, hold and command send
 * input through DisplayAccess, and each ends with sync, which waits on callSerially. waitFor polls
 * any condition for up to 10 seconds. The remaining helpers build test data: PNGs, .lang files,
 * and swapped bytes made by the program's own reader.
 */
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

/**
 * Drives FTK as the host does: MicroEmulator's Headless launcher starts it once per test JVM with
 * the phone's file system under target/phone, keys and commands go through DisplayAccess.
 */
final class Phone
{
    /**
     * start sets user.home to two levels up from FS, target/phone, so the emulator's file system
     * lands in this folder.
     */
    static final File FS = new File("target/phone/.microemulator/filesystem").getAbsoluteFile();
    static final File ROOT = new File(FS, "t");

    static
    {
        // Removes whatever an earlier run left, then makes c:/other, where screenshots go, and the
        // t root.
        delete(FS);
        new File(FS, "c:/other").mkdirs();
        ROOT.mkdirs();
    }

    private Phone()
    {
    }

    static synchronized void start() throws Exception
    {
        // FTK.display is set once the MIDlet runs, so later calls return at once. The method is
        // synchronized, so two callers cannot launch it twice.
        if (FTK.display != null)
        {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        System.setProperty("user.home", FS.getParentFile().getParent());
        // The launcher runs on a thread of its own so that start can go on to wait for the first
        // browser.
        new Thread(() -> org.microemu.app.Headless.main(new String[] {"--rms", "memory",
                "--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem",
                "FTK"})).start();
        waitFor(() -> FTK.display != null && FTK.display.getCurrent() instanceof FileBrowser);
    }

    /** Shows a new browser at the roots, as after a first start. */
    static FileBrowser fresh() throws Exception
    {
        start();
        // Reset so that nothing an earlier test's viewer set carries into this browser.
        ModelCanvas.lastPath = null;
        FTK.display.setCurrent(new FileBrowser(null, 0));
        sync();
        FileBrowser browser = browser();
        // The listing arrives after the screen is shown, so this waits for the t/ root.
        waitFor(() -> browser.entries.contains("t/"));
        return browser;
    }

    /** Makes folder t/name holding the given files, name then bytes, and opens it. */
    static FileBrowser folder(String name, Object... files) throws Exception
    {
        File dir = new File(ROOT, name);
        dir.mkdirs();
        // Arguments come in name/bytes pairs. An odd count or a wrong type makes the cast or the
        // index throw.
        for (int i = 0; i < files.length; i += 2)
        {
            Files.write(new File(dir, (String) files[i]).toPath(), (byte[]) files[i + 1]);
        }
        FileBrowser browser = fresh();
        open("t/");
        waitFor(() -> browser.entries.contains(name + "/"));
        open(name + "/");
        // Waits for both the path and "..", because the path can change before the new listing
        // arrives.
        waitFor(() -> "/t/".concat(name).concat("/").equals(browser.currentPath)
                      && browser.entries.contains(".."));
        if (files.length > 0)
        {
            // The first file's name showing up means the folder's listing has arrived.
            waitFor(() -> browser.entries.contains(files[0]));
        }
        return browser;
    }

    private static void delete(File file)
    {
        // listFiles returns null for a plain file or a missing path, which ends the recursion
        // there.
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++)
        {
            delete(files[i]);
        }
        file.delete();
    }

    static FileBrowser browser()
    {
        return (FileBrowser) FTK.display.getCurrent();
    }

    /** Moves the cursor to the entry with up/down and presses centre. */
    static void open(String entry) throws Exception
    {
        select(entry);
        key(-5);
    }

    static void select(String entry) throws Exception
    {
        FileBrowser browser = browser();
        // The entry must already be listed. -2 moves the cursor down and -1 up until the index
        // matches.
        int index = browser.entries.indexOf(entry);
        while (browser.selected != index)
        {
            key(browser.selected < index ? -2 : -1);
        }
    }

    static void key(int code) throws InterruptedException
    {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // A press followed by a release, as one tap, then sync so the browser's state can be read.
        display.keyPressed(code);
        display.keyReleased(code);
        sync();
    }

    static void hold(int code) throws InterruptedException
    {
        // A repeat event, as sent while a key is held.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyRepeated(code);
        sync();
    }

    /** Waits for the events queued so far, and for the screen change that they queue. */
    static void sync() throws InterruptedException
    {
        for (int i = 0; i < 2; i++)
        {
            java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
            FTK.display.callSerially(done::countDown);
            // The result of await is ignored: after 2 seconds the round simply ends without
            // failing.
            done.await(2, java.util.concurrent.TimeUnit.SECONDS);
        }
    }

    static Vector labels()
    {
        Vector labels = new Vector();
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        for (Object ui : display.getCurrentUI().getCommandsUI())
        {
            labels.add(((CommandUI) ui).getCommand().getLabel());
        }
        return labels;
    }

    /** Runs the command with this label on the current screen, as its soft key would. */
    static void command(String label) throws InterruptedException
    {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        for (Object ui : display.getCurrentUI().getCommandsUI())
        {
            Command c = ((CommandUI) ui).getCommand();
            if (c.getLabel().equals(label))
            {
                // Sends the command to the current displayable, as its soft key would.
                display.commandAction(c, FTK.display.getCurrent());
                sync();
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + FTK.display.getCurrent());
    }

    static TextField field()
    {
        // Requires the current screen to be a Form whose first item is a TextField.
        return (TextField) ((Form) FTK.display.getCurrent()).get(0);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** The screen's pixels as the canvas paints them. */
    static int[] screen(FileBrowser browser)
    {
        // Paints into an offscreen image of the browser's size, instead of reading the emulator's
        // window.
        Image image = Image.createImage(browser.screenWidth, browser.screenHeight);
        browser.paint(image.getGraphics());
        return pixels(image);
    }

    static int[] pixels(Image image)
    {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        // Rows have a scan length of the image's width, so pixel (x, y) is at y * width + x.
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    /** A one-colour PNG of w x h pixels. */
    static byte[] png(int w, int h, int rgb) throws IOException
    {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(w, h,
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
        {
            for (int x = 0; x < w; x++)
            {
                image.setRGB(x, y, rgb);
            }
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Strings as writeUTF records, the .lang format. */
    static byte[] lang(String... strings) throws IOException
    {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (String s : strings)
        {
            // Each record is a two-byte length followed by modified UTF-8.
            out.writeUTF(s);
        }
        return bytes.toByteArray();
    }

    /** The bytes as FTK's recoding swaps them. */
    static byte[] swapped(byte[] plain) throws Exception
    {
        // The emulator must be running, since FileAccess reads through its file connection. Every
        // call overwrites t/plain, and clone gives the caller its own array.
        start();
        Files.write(new File(ROOT, "plain").toPath(), plain);
        return FileAccess.readFlippedBytes("file:///t/plain").clone();
    }

    static byte[] read(String path) throws IOException
    {
        // Paths are relative to FS, such as "t/recode/converted/data.bin".
        return Files.readAllBytes(new File(FS, path).toPath());
    }
}
