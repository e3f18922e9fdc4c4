/*
 * Drives each user-facing job end to end through the running MIDlet. Every test lays out files on
 * the phone's disk with Phone, reaches them by key presses and soft-key commands, then polls until
 * the browser, viewer or form reaches the expected state. All tests share the one MIDlet started
 * per JVM, so each begins with Phone.fresh or Phone.folder to reset the screen, and works in a
 * folder of its own. Viewer tests compare a digest of the back buffer's pixels before and after an
 * action. They count render-loop threads by their stack traces to check that leaving a viewer ends
 * its thread.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/**
 * One test a job of shared/JOBS.md, each from the browser as FTK shows it.
 */
public class JobsTest
{
    @Test
    public void startListsTheRoots() throws Exception
    {
        FileBrowser browser = Phone.fresh();
        // The top level lists the two roots of the phone's file system: t/ from Phone.ROOT and c:/
        // from the c:/other folder Phone makes. They are compared as sets, so their order is not
        // checked.
        assertEquals(new HashSet(Arrays.asList("t/", "c:/")), new HashSet(browser.entries));
    }

    @Test
    public void browseOpensAndLeavesFolders() throws Exception
    {
        FileBrowser browser = Phone.folder("browse", "a.txt", new byte[1]);
        // The inner folder is made after Phone.folder has listed browse/, so it can only show once
        // the browser lists that folder again.
        new File(Phone.ROOT, "browse/inner").mkdirs();
        // Key -7 goes to the parent, here from /t/browse/ up to /t/.
        Phone.key(-7);
        Phone.waitFor(() -> "/t/".equals(browser.currentPath) && browser.entries.contains("browse/"));
        Phone.open("browse/");
        Phone.waitFor(() -> browser.entries.contains("inner/"));
        Phone.open("inner/");
        // The inner folder holds no files, so its one entry is "..".
        Phone.waitFor(() -> "/t/browse/inner/".equals(browser.currentPath)
                      && browser.entries.size() == 1);
        Phone.open("..");
        Phone.waitFor(() -> "/t/browse/".equals(browser.currentPath)
                      && browser.entries.contains("a.txt"));
        // KEY_NUM8 moves the cursor down one, like -2, and KEY_NUM2 moves it up one, like -1.
        Phone.key(Canvas.KEY_NUM8);
        assertEquals(1, browser.selected);
        Phone.key(Canvas.KEY_NUM2);
        assertEquals(0, browser.selected);
    }

    @Test
    public void browseScrollsTheWindow() throws Exception
    {
        // Phone.folder takes name/bytes pairs, so 30 files need 60 slots.
        Object[] files = new Object[60];
        for (int i = 0; i < 30; i++)
        {
            files[2 * i] = "f" + i + ".txt";
            files[2 * i + 1] = new byte[1];
        }
        FileBrowser browser = Phone.folder("scroll", files);
        // 30 files plus ".." make 31 entries.
        Phone.waitFor(() -> browser.entries.size() == 31);
        // Pressing down visibleCount times puts the cursor one row past the last visible one, so
        // the window scrolls by one. With 10 rows, selected becomes 10, scrollOffset 1, and
        // visibleEnd 11, which is one past the last shown index.
        int rows = browser.visibleCount;
        for (int i = 0; i < rows; i++)
        {
            Phone.key(-2);
        }
        assertEquals(rows, browser.selected);
        assertEquals(1, browser.scrollOffset);
        assertEquals(rows + 1, browser.visibleEnd);
        Phone.key(-1);
        Phone.key(-1);
        assertEquals(0, browser.scrollOffset);
    }

    @Test
    public void previewShowsPlainAndSwappedImages() throws Exception
    {
        // The blue image is stored swapped, so the preview has to undo the swap. The red one is
        // plain and larger than the screen.
        byte[] swapped = Phone.swapped(Phone.png(40, 40, 0x0000FF));
        FileBrowser browser = Phone.folder("preview", "red.png", Phone.png(300, 300, 0xFF0000),
                                           "blue.png", swapped);
        Phone.waitFor(() -> browser.entries.size() == 3);
        // Index of the centre pixel in a row-major array. For a 240x320 screen this is 160 * 240 +
        // 120 = 38520.
        int centre = browser.screenWidth / 2 + browser.screenHeight / 2 * browser.screenWidth;
        Phone.open("red.png");
        Phone.waitFor(() -> (Phone.screen(browser)[centre] & 0xFFFFFF) == 0xFF0000);
        // The test expects loadStatus '0' after the plain image and '*' after the swapped one.
        assertEquals('0', FileAccess.loadStatus);
        // After "..", the listing order of the two files is not fixed. So if red.png is at index
        // 1, down reaches blue.png; otherwise up does.
        Phone.key("red.png".equals(browser.entries.elementAt(1)) ? -2 : -1);
        Phone.waitFor(() -> (Phone.screen(browser)[centre] & 0xFFFFFF) == 0x0000FF);
        assertEquals('*', FileAccess.loadStatus);
        // KEY_POUND clears the preview, so the centre reads black.
        Phone.key(Canvas.KEY_POUND);
        assertEquals(0, Phone.screen(browser)[centre] & 0xFFFFFF);
    }

    @Test
    public void recodeWritesTheSwappedCopy() throws Exception
    {
        byte[] source = new byte[150];
        for (int i = 0; i < source.length; i++)
        {
            // Each byte holds its own position, so the output shows where every byte went.
            source[i] = (byte) i;
        }
        FileBrowser browser = Phone.folder("recode", "data.bin", source);
        Phone.select("data.bin");
        Phone.key(Canvas.KEY_STAR);
        File copy = new File(Phone.ROOT, "recode/converted/data.bin");
        Phone.waitFor(() -> copy.length() == 150);
        byte[] out = Phone.read("t/recode/converted/data.bin");
        // 150 bytes swap their first and last 50 + 150 % 20 = 60 bytes.
        assertEquals(149, out[0] & 0xFF);
        // Each end span comes out reversed at the other end, so out[i] = 149 - i below 60 and from
        // 90 up. Bytes 60 to 89 stay where they were.
        assertEquals(90, out[59]);
        assertEquals(60, out[60]);
        assertEquals(89, out[89]);
        assertEquals(59, out[90]);
        assertEquals(0, out[149]);
        Phone.waitFor(() -> browser.entries.contains("converted/"));
        // After the relisting, index 1 is converted/, since ".." comes first and folders come
        // before files. The cursor is on converted/, so the open below needs no move.
        assertEquals(1, browser.selected);
        Phone.open("converted/");
        Phone.waitFor(() -> "/t/recode/converted/".equals(browser.currentPath));
    }

    @Test
    public void menuRunsItsItems() throws Exception
    {
        FileBrowser browser = Phone.folder("menu", "m.bin", new byte[120]);
        // The second -6 closes the menu again, so the -2 that follows moves the browser's cursor
        // to index 1.
        Phone.key(-6);
        Phone.key(-6);
        Phone.key(-2);
        assertEquals(1, browser.selected);
        Phone.key(-6);
        Phone.key(-2);
        // With the menu open, -2 moves down one and KEY_NUM5 picks the item, here the one that
        // writes the recoded copy into converted/.
        Phone.key(Canvas.KEY_NUM5);
        Phone.waitFor(() -> new File(Phone.ROOT, "menu/converted/m.bin").length() == 120);
        Phone.key(-6);
        // Two KEY_NUM8 presses move down the menu and centre picks the entry that opens the help
        // form.
        Phone.key(Canvas.KEY_NUM8);
        Phone.key(Canvas.KEY_NUM8);
        Phone.key(-5);
        Phone.waitFor(() -> FTK.display.getCurrent() instanceof Form);
        assertEquals("Помощь", FTK.display.getCurrent().getTitle());
    }

    @Test
    public void helpShowsTheCyrillicText() throws Exception
    {
        Phone.fresh();
        // Calls the help screen directly instead of going through the menu. sync then waits for
        // the Form to become current.
        FTK.midlet.DrawText("help");
        Phone.sync();
        Form help = (Form) FTK.display.getCurrent();
        String text = ((StringItem) help.get(0)).getText();
        assertTrue(text, text.contains("Просмотр модели"));
        // "Назад" leaves help and returns to the browser.
        Phone.command("Назад");
        Phone.waitFor(() -> FTK.display.getCurrent() instanceof FileBrowser);
    }

    @Test
    public void translatorEditsAndSavesALangFile() throws Exception
    {
        // The .lang file holds three writeUTF strings, which the translator shows one at a time in
        // its text field.
        Phone.folder("lang", "ru.lang", Phone.lang("one", "two", "three"));
        Phone.open("ru.lang");
        Phone.waitFor(() -> FTK.display.getCurrent() instanceof Form);
        assertEquals("LangTranslator", FTK.display.getCurrent().getTitle());
        assertEquals("one", Phone.field().getString());
        Phone.field().setString("uno");
        // A pause, such as a call, and the resume keep the translator and its edit.
        org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
        org.microemu.MIDletBridge.getMIDletAccess().startApp();
        Phone.sync();
        assertEquals("uno", Phone.field().getString());
        // Moving on and back keeps "uno", so each step stores the field's text before showing the
        // next string.
        Phone.command("Далее");
        Phone.command("Далее");
        assertEquals("three", Phone.field().getString());
        Phone.command("Назад");
        Phone.command("Назад");
        assertEquals("uno", Phone.field().getString());
        Phone.field().setString("eins");
        Phone.command("Сохранить");
        // The first "Сохранить" shows the target URL, filled in with the file's own path. The
        // second writes the edited list and returns to the browser.
        assertEquals("file:///t/lang/ru.lang", Phone.field().getString());
        Phone.command("Сохранить");
        Phone.waitFor(() -> Arrays.equals(FileAccess.readStringList("file:///t/lang/ru.lang"),
                                          new String[] {"eins", "two", "three"}));
        assertTrue(FTK.display.getCurrent() instanceof FileBrowser);
    }

    @Test
    public void textureIsLoadedUnswapped() throws Exception
    {
        byte[] bmp = "BM-a-texture".getBytes();
        // The file starts with "BM", the bitmap signature, and is stored swapped; the loader has
        // to hand back the plain bytes.
        Phone.folder("texture", "skin.bmp", Phone.swapped(bmp));
        // bitmapReady is static and outlives earlier tests, so it is reset here; otherwise the
        // wait could pass on an old load.
        FileBrowser.bitmapReady = false;
        Phone.open("skin.bmp");
        Phone.waitFor(() -> FileBrowser.bitmapReady);
        assertArrayEquals(bmp, FileBrowser.bitmapData);
    }

    @Test
    public void animationIsLoadedAndOffered() throws Exception
    {
        // An MTRA file starts with "MT" and is kept as read: animData must equal the file.
        byte[] mtra = "MT0123456789012345678901234567890123456789".getBytes();
        Phone.folder("anim", "walk.mtra", mtra, "m.mbac", "MB-model".getBytes());
        Phone.open("walk.mtra");
        Phone.waitFor(() -> FileBrowser.animReady);
        assertArrayEquals(mtra, FileBrowser.animData);
        Phone.open("m.mbac");
        Phone.waitFor(() -> FTK.display.getCurrent() instanceof ModelCanvas);
        ModelCanvas canvas = (ModelCanvas) FTK.display.getCurrent();
        // With an animation loaded, the viewer offers "Анимация", and running that command redraws
        // the figure.
        assertTrue(Phone.labels().contains("Анимация"));
        Phone.command("Анимация");
        assertRedrawn(canvas);
    }

    @Test
    public void modelOpensByKeyAndByMenu() throws Exception
    {
        byte[] model = "MB-a-model-of-some-bytes".getBytes();
        byte[] swapped = Phone.swapped(model);
        // The model is stored swapped, so modelData must come back equal to the plain bytes.
        Phone.folder("model", "car.mbac", swapped);
        Phone.open("car.mbac");
        Phone.waitFor(() -> FTK.display.getCurrent() instanceof ModelCanvas);
        assertArrayEquals(model, FileBrowser.modelData);
        assertFalse(Phone.labels().contains("Анимация"));

        // Waits for a drawn frame first, so that the viewer's render thread is running before the
        // threads are counted.
        figure((ModelCanvas) FTK.display.getCurrent());
        int renderers = renderers();
        // "Выход" leaves the viewer: its render thread ends and the browser shows the model's
        // folder again.
        Phone.command("Выход");
        Phone.waitFor(() -> renderers() == renderers - 1);
        FileBrowser browser = Phone.browser();
        assertEquals("/t/model/", browser.currentPath);
        Phone.waitFor(() -> browser.entries.contains("car.mbac"));
        Phone.select("car.mbac");
        // Cleared so that the wait below only passes once the menu path has loaded the file again.
        FileBrowser.modelData = null;
        // Opening the menu and pressing centre on the selected model opens the viewer a second
        // time.
        Phone.key(-6);
        Phone.key(-5);
        Phone.waitFor(() -> FTK.display.getCurrent() instanceof ModelCanvas);
        Phone.waitFor(() -> Arrays.equals(model, FileBrowser.modelData));
    }

    @Test
    public void viewerKeysAndCommandsChangeTheView() throws Exception
    {
        ModelCanvas canvas = model("viewer");
        int[] keys = {Canvas.KEY_NUM6, Canvas.KEY_NUM4, Canvas.KEY_NUM2, Canvas.KEY_NUM8};
        for (int i = 0; i < keys.length; i++)
        {
            final int key = keys[i];
            // Each direction key, pressed once, must change the drawn figure.
            assertRedrawn(canvas, () -> Phone.key(key));
        }
        // Held keys turn and zoom in the larger steps that show on the stand-in's marker.
        int[] held = {Canvas.KEY_NUM3, Canvas.KEY_NUM1, Canvas.KEY_NUM7, Canvas.KEY_NUM9,
                      Canvas.KEY_STAR, Canvas.KEY_POUND, -1, -2, -3, -4};
        for (int i = 0; i < held.length; i++)
        {
            final int key = held[i];
            assertRedrawn(canvas, () -> Phone.hold(key));
        }
        // Each canvas that replaces another, and the browser after the last, stops the one before.
        int renderers = renderers();
        assertRedrawn(canvas, () -> Phone.command("Перспектива"));
        assertRedrawn(canvas, () -> Phone.command("Свет"));
        // After "Свет", at least one pixel of the back buffer is pure white.
        assertTrue(Arrays.stream(Phone.pixels(canvas.backBuffer))
                   .anyMatch(p -> (p & 0xFFFFFF) == 0xFFFFFF));

        Phone.command("Текстуры");
        // "Текстуры" shows a List of four textures.
        List textures = (List) FTK.display.getCurrent();
        assertEquals(4, textures.size());
        textures.setSelectedIndex(2, true);
        // Sends the List's SELECT_COMMAND, as picking an entry on the phone would, so the viewer
        // returns with texture 2.
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess()
                .commandAction(List.SELECT_COMMAND, textures);
        Phone.sync();
        Phone.waitFor(() -> FTK.display.getCurrent() instanceof ModelCanvas);
        assertEquals(2, ((ModelCanvas) FTK.display.getCurrent()).textureIndex);
        Phone.command("Текстуры");
        // Leaving the list with "Назад" keeps the texture already chosen.
        Phone.command("Назад");
        Phone.waitFor(() -> FTK.display.getCurrent() instanceof ModelCanvas);
        assertEquals(2, ((ModelCanvas) FTK.display.getCurrent()).textureIndex);

        // Centre in the viewer goes back to the browser in the model's folder, and the viewer's
        // render thread ends.
        Phone.key(-5);
        Phone.waitFor(() -> FTK.display.getCurrent() instanceof FileBrowser);
        assertEquals("/t/viewer/", Phone.browser().currentPath);
        Phone.waitFor(() -> renderers() == renderers - 1);
    }

    @Test
    public void screenshotsAreNumberedJpegs() throws Exception
    {
        ModelCanvas canvas = model("shot");
        // KEY_NUM0 saves a screenshot as c:/other/ftk_screen1.jpg, the first number free there.
        Phone.key(Canvas.KEY_NUM0);
        File first = new File(Phone.FS, "c:/other/ftk_screen1.jpg");
        Phone.waitFor(first::exists);
        // A shot of an earlier run holds the next name; it is kept and the next free one is taken.
        File second = new File(Phone.FS, "c:/other/ftk_screen2.jpg");
        java.nio.file.Files.write(second.toPath(), "earlier".getBytes());
        File third = new File(Phone.FS, "c:/other/ftk_screen3.jpg");
        for (int i = 0; i < 50 && !third.exists(); i++)
        {
            // A 0 pressed while the first shot is still being written may find its name taken.
            Phone.key(Canvas.KEY_NUM0);
            Thread.sleep(200);
        }
        assertTrue(third.exists());
        assertArrayEquals("earlier".getBytes(), Phone.read("c:/other/ftk_screen2.jpg"));
        java.awt.image.BufferedImage jpeg = javax.imageio.ImageIO.read(first);
        // The JPEG has the canvas's full size.
        assertEquals(canvas.getWidth(), jpeg.getWidth());
        assertEquals(canvas.getHeight(), jpeg.getHeight());
    }

    /** Opens a model in a folder of its own and returns its viewer. */
    private static ModelCanvas model(String folder) throws Exception
    {
        Phone.folder(folder, "m.mbac", "MB-model".getBytes());
        Phone.open("m.mbac");
        Phone.waitFor(() -> FTK.display.getCurrent() instanceof ModelCanvas);
        return (ModelCanvas) FTK.display.getCurrent();
    }

    /** The number of threads that run a viewer's render loop. */
    private static int renderers()
    {
        // Counts live threads with a ModelCanvas.run frame anywhere in their stack.
        return (int) Thread.getAllStackTraces().values().stream()
               .filter(trace -> Arrays.stream(trace)
                       .anyMatch(frame -> frame.toString().contains("ModelCanvas.run")))
               .count();
    }

    /**
     * Like Runnable, but run may throw, so lambdas can call Phone.key and Phone.command directly.
     */
    private interface Action
    {
        void run() throws Exception;
    }

    /** Waits until the viewer's back buffer shows something else after the action. */
    private static void assertRedrawn(ModelCanvas canvas, Action action) throws Exception
    {
        // The digest is taken before the action, so a redraw already in progress before it is not
        // counted.
        long before = figure(canvas);
        action.run();
        long end = System.currentTimeMillis() + 10000;
        // Each call to figure sleeps at least twice. The loop fails once 10 seconds have passed
        // without a different digest.
        while (figure(canvas) == before)
        {
            assertTrue("not redrawn", System.currentTimeMillis() < end);
        }
    }

    private static void assertRedrawn(ModelCanvas canvas) throws Exception
    {
        // An empty action: waits for a change that an earlier step has already started.
        assertRedrawn(canvas, () -> { });
    }

    /** A digest of the figure's pixels, read twice alike so that no frame is half drawn. */
    private static long figure(ModelCanvas canvas) throws InterruptedException
    {
        long digest = 0;
        long last;
        do
        {
            last = digest;
            Thread.sleep(30);
            int[] pixels = Phone.pixels(canvas.backBuffer);
            digest = 0;
            for (int i = 0; i < pixels.length; i++)
            {
                // Pixels of the background colour 0x333377 are left out, so only the figure
                // counts.
                if ((pixels[i] & 0xFFFFFF) != 0x333377)
                {
                    // Adding the index makes the same colour in another place give another digest.
                    // The long may overflow and wrap, which is harmless for a digest.
                    digest = digest * 31 + i * 7 + (pixels[i] & 0xFFFFFF);
                }
            }
        }
        while (digest == 0 || digest != last);
        return digest;
    }
}
