/*
 * Checks, through the program's own static and instance methods, the byte rules and edge cases
 * that the jobs in JobsTest depend on. Files are written straight to disk under Phone.ROOT and
 * read back by URL. Browser cases call populate directly or press keys, then inspect entries and
 * currentPath. Error paths check what comes back for missing, empty, undecodable or already
 * existing files, rather than expecting a throw.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/**
 * The rules and error paths that the jobs rest on, through the program's own methods.
 */
public class RulesTest
{
    @Test
    public void swapLengthFollowsTheSizeBandsAndUndoesItself() throws Exception
    {
        // size, swapped length: under 100 bytes 10 + n % 10, under 200 50 + n % 20, under 300
        // 80 + n % 20, else 100 + n % 50.
        int[][] bands = {{57, 17}, {150, 60}, {299, 99}, {1000, 100}};
        for (int[] band : bands)
        {
            int n = band[0];
            int length = band[1];
            byte[] plain = new byte[n];
            for (int i = 0; i < n; i++)
            {
                // Taking the index mod 251 keeps each value in byte range and distinct from its
                // neighbours.
                plain[i] = (byte) (i % 251);
            }
            byte[] swapped = Phone.swapped(plain);
            // For 57 bytes and length 17: swapped[0] = plain[56], swapped[16] = plain[40],
            // swapped[17] = plain[17] is untouched, and swapped[40] = plain[16].
            assertEquals(plain[n - 1], swapped[0]);
            assertEquals(plain[n - length], swapped[length - 1]);
            assertEquals(plain[length], swapped[length]);
            assertEquals(plain[length - 1], swapped[n - length]);
            // Swapping twice gives the plain bytes back.
            assertArrayEquals(plain, Phone.swapped(swapped));
        }
    }

    @Test
    public void signatureIsCheckedPerFormat() throws Exception
    {
        Phone.start();
        String[][] files = {{"a.bmp", "BMxx"}, {"a.mtra", "MTxx"}, {"a.mbac", "MBxx"}};
        for (String[] file : files)
        {
            // Each file holds only its two-letter signature followed by filler.
            Files.write(new File(Phone.ROOT, file[0]).toPath(), file[1].getBytes());
        }
        assertTrue(FileAccess.hasFormatSignature("file:///t/a.bmp", "bmp"));
        assertTrue(FileAccess.hasFormatSignature("file:///t/a.mtra", "mtra"));
        assertTrue(FileAccess.hasFormatSignature("file:///t/a.mbac", "mbac"));
        assertFalse(FileAccess.hasFormatSignature("file:///t/a.mbac", "bmp"));
        assertFalse(FileAccess.hasFormatSignature("file:///t/a.bmp", "mtra"));
        assertFalse(FileAccess.hasFormatSignature("file:///t/a.mtra", "mbac"));
        // A missing file reports false rather than throwing.
        assertFalse(FileAccess.hasFormatSignature("file:///t/none.bmp", "bmp"));
    }

    @Test
    public void stringListOfAnEmptyOrMissingFile() throws Exception
    {
        Phone.start();
        Files.write(new File(Phone.ROOT, "empty.lang").toPath(), new byte[0]);
        // An empty file gives an empty array, and a missing one gives null.
        assertEquals(0, FileAccess.readStringList("file:///t/empty.lang").length);
        assertNull(FileAccess.readStringList("file:///t/missing.lang"));
    }

    @Test
    public void populatePutsFoldersFirstAndParentOutsideRoots() throws Exception
    {
        FileBrowser browser = Phone.fresh();
        Vector listing = new Vector(Arrays.asList("b.txt", "z/", "a.txt", "c/"));
        // Folders go before files, each group in the listing's order. false adds ".." first, and
        // true, at the roots, leaves it out.
        browser.populate(listing.elements(), false);
        assertEquals(Arrays.asList("..", "z/", "c/", "b.txt", "a.txt"), browser.entries);
        browser.populate(listing.elements(), true);
        assertEquals(Arrays.asList("z/", "c/", "b.txt", "a.txt"), browser.entries);
        // A null listing leaves the entries as they were.
        browser.populate(null, true);
        assertEquals(4, browser.entries.size());
        // An empty listing, as before the first one arrives, draws with no name to show.
        browser.populate(new Vector().elements(), true);
        Phone.screen(browser);
    }

    @Test
    public void parentOfTheTopAndOfARootIsTheTop() throws Exception
    {
        FileBrowser browser = Phone.fresh();
        // At the top, going to the parent stays at "/". From a root it returns to "/" and lists
        // the roots with no "..".
        Phone.key(-7);
        assertEquals("/", browser.currentPath);
        Phone.open("t/");
        Phone.waitFor(() -> browser.entries.contains(".."));
        Phone.key(-7);
        assertEquals("/", browser.currentPath);
        Phone.waitFor(() -> browser.entries.contains("t/") && !browser.entries.contains(".."));
    }

    @Test
    public void translatorBackStopsAtTheFirstString() throws Exception
    {
        Phone.folder("first", "two.lang", Phone.lang("first", "second"));
        Phone.open("two.lang");
        Phone.waitFor(() -> FTK.display.getCurrent() instanceof javax.microedition.lcdui.Form);
        Phone.command("Далее");
        Phone.command("Назад");
        assertEquals("first", Phone.field().getString());
        assertTrue(Phone.labels().contains("Назад"));
        // At the first string, "Назад" changes nothing and is taken off the screen, while "Далее"
        // stays.
        Phone.command("Назад");
        assertEquals("first", Phone.field().getString());
        assertFalse(Phone.labels().contains("Назад"));
        assertTrue(Phone.labels().contains("Далее"));
    }

    @Test
    public void writeFileLeavesAnExistingFile() throws Exception
    {
        FileBrowser browser = Phone.fresh();
        Files.write(new File(Phone.ROOT, "kept").toPath(), "old".getBytes());
        // writeFile leaves a file that already exists as it was.
        browser.loader.writeFile("file:///t/kept", "new".getBytes());
        assertEquals("old", new String(Phone.read("t/kept")));
    }

    @Test
    public void anImageRecodedInTheListStillOpens() throws Exception
    {
        // converted/ already exists, so the copy is written into an existing folder.
        new File(Phone.ROOT, "again/converted").mkdirs();
        FileBrowser browser = Phone.folder("again", "a.png", Phone.png(20, 20, 0xFF0000));
        int centre = browser.screenWidth / 2 + browser.screenHeight / 2 * browser.screenWidth;
        Phone.select("a.png");
        Phone.key(javax.microedition.lcdui.Canvas.KEY_STAR);
        Phone.waitFor(() -> new File(Phone.ROOT, "again/converted/a.png").length() > 0);
        // The folder is listed again once the copy is written, and the cursor put back.
        Thread.sleep(300);
        // Centre on a.png, which the cursor is back on, must still show its preview.
        Phone.key(-5);
        Phone.waitFor(() -> (Phone.screen(browser)[centre] & 0xFFFFFF) == 0xFF0000);
    }

    @Test
    public void anUndecodableImageOpensNoPreview() throws Exception
    {
        FileBrowser browser = Phone.folder("broken", "bad.png", "not an image".getBytes());
        int centre = browser.screenWidth / 2 + browser.screenHeight / 2 * browser.screenWidth;
        Phone.open("bad.png");
        // Waits for the load to end with '*'; after a short pause the centre is still black, so no
        // preview was drawn.
        Phone.waitFor(() -> FileAccess.loadStatus == '*');
        Thread.sleep(300);
        assertEquals(0, Phone.screen(browser)[centre] & 0xFFFFFF);
    }
}
