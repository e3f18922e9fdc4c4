/*
 * Full-screen canvas that browses the file system, lets the user preview images, and passes
 * selected files to loaders that fill shared static byte arrays or open other screens. Directory
 * listings run through loader.listDirectory on background threads, and populate rebuilds the entry
 * list with "..", then folders, then files. Key handlers move the cursor and the scroll window,
 * toggle the action menu or the image preview, and start worker threads. The run loop repaints
 * every 10 ms until exiting is set. openModel saves the list position into ModelCanvas statics,
 * and a later browser reads them back through restoreState.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runnable so that the canvas itself drives the repaint loop on the worker thread.
 */
public final class FileBrowser extends Canvas implements Runnable {

    /**
     * Created by openModel's loader thread and shown in place of this browser.
     */
    private ModelCanvas modelCanvas;

    /**
     * These statics are shared with other screens. The constructor clears animReady and
     * textureIndex for each new browser.
     */
    public static boolean bitmapReady = false;
    /**
     * Set true only when an animation load ends with a non-empty byte array.
     */
    public static boolean animReady;
    /**
     * Each array is filled by its own loader thread, for .bmp, .mbac and .mtra files. The thread
     * uses readFileBytes when hasFormatSignature passes and readFlippedBytes otherwise.
     */
    public static byte[] bitmapData, modelData, animData;
    /**
     * Filled from readStringList when a .lang file is confirmed, then handed to
     * FTK.midlet.LangTranslator.
     */
    public static String[] langStrings;

    public final int screenWidth;
    public final int screenHeight;
    /**
     * Index into entries for the cursor. populate resets it to 0, and the relisting threads put a
     * saved value back afterwards.
     */
    public int selected = 0;
    /**
     * Drawn under the list only in mode 3.
     */
    public static String defaultSaveDir = "file:///c:/other/";

    public String currentPath = "/";
    public Vector entries = new Vector();
    /**
     * Size of entries as of the last populate. paint uses it as the list length.
     */
    private int entryCount = 0;
    /**
     * The first dirCount entries are folders, with ".." among them when present, so any index
     * below it is a folder.
     */
    private int dirCount = 0;
    public static int textureIndex = 0;

    // Иконки
    private Image folderIcon;
    private Image fileIcon;
    private Image downArrow;
    private Image upArrow;

    /**
     * The order matches the indexes handled in runAction: 0 opens, 1 recodes, 2 help, 3 minimise,
     * 4 exit.
     */
    public static final String menuItems[] = {
        "Открыть",
        "Перекодировать",
        "Помощь",
        "Свернуть",
        "Выход"
    };

    // Состояния
    private boolean exiting = false;
    /**
     * 0 draws the title instead of the path. 3 drops plain files in populate and shows
     * defaultSaveDir at the bottom.
     */
    private int mode;
    private Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * Height of the medium font. It serves as the header height and as the unit for the bottom
     * bar, which spans 2 * topMargin.
     */
    private int topMargin;
    /**
     * Row height of the list and of the menu, taken from the small font.
     */
    private int itemHeight;
    private int charWidth;
    private int pathX;
    /**
     * First entry index drawn. The key handlers shift it together with visibleEnd, so their
     * difference stays at the window size.
     */
    public int scrollOffset;
    /**
     * One past the last entry index drawn. paint draws rows scrollOffset to visibleEnd - 1 while
     * the list is longer than that.
     */
    public int visibleEnd;
    /**
     * How many rows fit between the header and the bottom bar, as computed in initBrowseLayout.
     */
    public int visibleCount;
    private Thread worker = null;
    /**
     * While true, paint shows previewImage instead of the list, and keys pan or step through
     * images.
     */
    private boolean previewing = false;
    private Image previewImage = null;
    /**
     * Recomputed on every cursor move from the selected name, and reset by populate.
     */
    private boolean selectedIsImage = false;
    public FileAccess loader = null;
    /**
     * imageX and imageY are the centre of the preview image, because it is drawn with HCENTER |
     * VCENTER anchors.
     */
    private int imageY;
    private int imageX;
    // Меню действий
    private boolean menuOpen;
    private int menuIndex;
    /**
     * The message box stays up until messageTicks passes 100. It is counted in paint calls, not in
     * time.
     */
    private boolean messageVisible;
    private String messageText;
    private int messageTicks = 0;
    /**
     * Holds the last result of hasFormatSignature, written by whichever loader thread ran most
     * recently.
     */
    public boolean hasSignature;

    /**
     * Builds the browser either fresh or, when ModelCanvas.lastPath is set, with the list position
     * saved by openModel.
     */
    public FileBrowser(Displayable prev, int mode) {
        setFullScreenMode(true);
        animReady = false;
        textureIndex = 0;
        this.mode = mode;
        // The loader is created before the listing thread below uses it.
        loader = new FileAccess(this);
        this.screenWidth = getWidth();
        this.screenHeight = getHeight();
        this.imageX = screenWidth / 2;
        this.imageY = screenHeight / 2;
        // lastPath is copied into a final local so the listing thread can test it after the
        // constructor returns.
        final String lastPath = ModelCanvas.lastPath;
        System.out.println(lastPath);
        if (lastPath == null) {
            initBrowseLayout();
        } else {
            restoreState();
        }
        loadIcons();

        // Starts run, the repaint loop that keeps the screen and the message timer moving.
        worker = new Thread(this);
        worker.start();
        // The listing runs on its own thread, so the constructor returns without waiting for
        // file-system access.
        new Thread(new Runnable() {
            public final void run() {
                loader.listDirectory(currentPath);
                // The listing resets the cursor, so a saved position is put back after it.
                if (lastPath != null) {
                    restoreState();
                }
            }
        }).start();
    }

    /**
     * Synchronized with populate, so a listing is never drawn half rebuilt.
     */
    public final synchronized void paint(Graphics g) {
        // The whole screen is cleared first, because every frame redraws everything.
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xA000);
        g.setFont(font);
        if (mode == 0) {
            g.drawString("FTK by Marlow", 0, 0, Graphics.TOP | Graphics.LEFT);
            g.setColor(0x42A6);
        } else {
            g.setColor(0x42A6);
            g.drawString(currentPath, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        g.setFont(smallFont);
        // Only the window is drawn when the list is longer than it. For example, with entryCount
        // 20 and visibleEnd 12, rows scrollOffset to 11 are drawn and the down arrow shows.
        int itemCount = entryCount;
        boolean partial = false;
        if (visibleEnd < entryCount) {
            partial = true;
            itemCount = visibleEnd;
        }
        int offsetCount = 0;
        // The preview replaces the list completely, so the menu and the message box are not drawn
        // while it is open.
        if (previewing) {
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0x000000);
            g.drawImage(previewImage, imageX, imageY, Graphics.VCENTER | Graphics.HCENTER);
            g.setClip(0, 0, screenWidth, screenHeight);
            int pixelsRgb[] = new int[screenWidth * (screenHeight - 30)];
            for (int i = 0; i < pixelsRgb.length; i++) {
                pixelsRgb[i] = 0xA05394A6;
            }
            // A 30-pixel band is drawn at the bottom, from y = screenHeight - 30. The file name at
            // screenHeight - 26 falls inside that band.
            g.drawRGB(pixelsRgb, 0, screenWidth,
                    0, screenHeight - 30, screenWidth, 30, true);
            g.setColor(0x000000);
            String caption = null;
            // A loadStatus of '*' from FileAccess adds a "*  " prefix to the caption.
            if (FileAccess.loadStatus == '*') {
                caption = "*  " + entries.elementAt(selected);
            } else {
                caption = (String) entries.elementAt(selected);
            }
            g.drawString(caption, screenWidth / 2, screenHeight - 26,
                    Graphics.TOP | Graphics.HCENTER);
            g.drawString("# выход", screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        } else {
            // offsetCount counts the rows drawn, so the first visible entry sits one itemHeight
            // below topMargin, whatever scrollOffset is.
            for (int i = scrollOffset; i < itemCount; i++) {
                if (selected == i) {
                    g.setColor(83, 148, 166);
                    g.drawRoundRect(0, topMargin + (offsetCount + 1) * itemHeight,
                            screenWidth, itemHeight, 4, 2);
                }
                // Entries below dirCount take the folder icon, and all later ones the file icon.
                if (i < dirCount) {
                    g.drawImage(folderIcon, 0, topMargin + (offsetCount + 1) * itemHeight,
                            Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(fileIcon, 0, topMargin + (offsetCount + 1) * itemHeight,
                            Graphics.TOP | Graphics.LEFT);
                }
                g.drawString((String) entries.elementAt(i),
                        16, topMargin + (offsetCount + 1) * itemHeight,
                        Graphics.TOP | Graphics.LEFT);
                // The colour is reset after each row, so the highlight colour applies only to the
                // outline of the selected row.
                g.setColor(0x42A6);
                offsetCount++;
            }
            g.setColor(83, 148, 166);
            // The arrows show that entries exist past either edge of the window.
            if (partial) {
                g.drawImage(downArrow, screenWidth - 30,
                        screenHeight - topMargin * 2 - 10,
                        Graphics.TOP | Graphics.LEFT);
            }
            if (scrollOffset > 0) {
                g.drawImage(upArrow, screenWidth - 30,
                        topMargin,
                        Graphics.TOP | Graphics.LEFT);
            }
            // The divider marks the top of the bottom bar, which is 2 * topMargin high and holds
            // the soft-key labels and the selected name.
            g.drawLine(0, screenHeight - topMargin * 2, screenWidth, screenHeight - topMargin * 2);
            g.drawString("Назад", screenWidth, screenHeight,
                    Graphics.BOTTOM | Graphics.RIGHT);
            if (mode == 3) {
                g.drawString("Current Save Dir", pathX, screenHeight - topMargin * 2,
                        Graphics.TOP | Graphics.LEFT);
                g.drawString(defaultSaveDir, pathX, screenHeight - topMargin,
                        Graphics.TOP | Graphics.LEFT);
            }
            g.drawString("Функции", 0, screenHeight,
                    Graphics.BOTTOM | Graphics.LEFT);
            // Before the first listing, or for an empty one, there is no name to show.
            if (selected < entries.size()) {
                g.drawString((String) entries.elementAt(selected),
                        screenWidth, screenHeight - topMargin,
                        Graphics.BOTTOM | Graphics.RIGHT);
            }
            if (menuOpen) {
                // The menu is as wide as its widest item in the small font.
                int menuWidth = smallFont.stringWidth(menuItems[0]);
                int menuHeight = smallFont.getHeight() * menuItems.length + 6;
                for (int i = 0; i < menuItems.length; i++) {
                    if (smallFont.stringWidth(menuItems[i]) > menuWidth) {
                        menuWidth = smallFont.stringWidth(menuItems[i]);
                    }
                }
                g.setColor(0x0, menuWidth, 0x00);
                int pixelsRgb[] = new int[menuWidth * (itemHeight * menuItems.length)];
                for (int i = 0; i < pixelsRgb.length; i++) {
                    pixelsRgb[i] = 0xdc000000 | (menuWidth << 8);
                }
                // The translucent panel sits in the bottom-left corner, starting menuHeight above
                // the screen bottom.
                g.drawRGB(pixelsRgb, 0, menuWidth,
                        0, screenHeight - menuHeight,
                        menuWidth, itemHeight * menuItems.length, true);
                g.setColor(0x5ac85a);
                // Items are drawn at itemHeight steps, so item i lines up with the outline drawn
                // for menuIndex == i.
                for (int i = 0; i < menuItems.length; i++) {
                    g.drawString(menuItems[i], 0, screenHeight - menuHeight + i * itemHeight,
                            Graphics.TOP | Graphics.LEFT);
                }
                g.setColor(0x141e9b);
                // The current item is redrawn in the highlight colour and outlined with its own
                // text width.
                g.drawString(menuItems[menuIndex], 0, screenHeight - menuHeight + menuIndex * itemHeight,
                        Graphics.TOP | Graphics.LEFT);
                g.drawRoundRect(0, screenHeight - menuHeight + menuIndex * itemHeight,
                        smallFont.stringWidth(menuItems[menuIndex]), itemHeight, 4, 2);
            }
            if (messageVisible) {
                g.setColor(255, 255, 255);
                // The box is the text width plus 4 pixels wide and two rows high, centred on the
                // screen.
                int pixelsRgb[] = new int[(smallFont.stringWidth(messageText) + 4)
                        * (itemHeight * 2)];
                for (int i = 0; i < pixelsRgb.length; i++) {
                    pixelsRgb[i] = 0xDC327132;
                }
                g.drawRGB(pixelsRgb, 0, smallFont.stringWidth(messageText) + 4,
                        screenWidth / 2 - smallFont.stringWidth(messageText) / 2 - 2,
                        screenHeight / 2 - itemHeight,
                        smallFont.stringWidth(messageText) + 4, itemHeight * 2, true);
                g.drawString(messageText,
                        screenWidth / 2 - smallFont.stringWidth(messageText) / 2,
                        screenHeight / 2 - itemHeight / 2,
                        Graphics.TOP | Graphics.LEFT);
                // Each paint call counts one tick, so the run loop's rate decides how long the
                // message stays.
                messageTicks++;
                if (messageTicks > 100) {
                    messageVisible = false;
                    messageTicks = 0;
                }
            }
        }
        g.setColor(0, 0, 0);
    }

    /**
     * Handles key presses in a fixed priority: the open menu first, then the image preview, then
     * list navigation and actions.
     */
    public final void keyPressed(int keyCode) {
        if (menuOpen) {
            // Menu movement stops at the first and last items instead of wrapping around.
            if (keyCode == -1) {
                if (menuIndex > 0) {
                    menuIndex--;
                }
            }
            if (keyCode == -2) {
                if (menuIndex < menuItems.length - 1) {
                    menuIndex++;
                }
            }
            // Confirming runs the highlighted action. runAction closes the menu itself for every
            // index.
            if (keyCode == -5
                    || keyCode == Canvas.KEY_NUM5) {
                runAction(menuIndex);
            }
            if (keyCode == Canvas.KEY_NUM2) {
                if (menuIndex > 0) {
                    menuIndex--;
                }
            }
            if (keyCode == Canvas.KEY_NUM8
                    && menuIndex < menuItems.length - 1) {
                menuIndex++;
            }
            // Inside this branch menuOpen is already true, so -6 always closes the menu here.
            if (keyCode == -6) {
                if (menuOpen) {
                    menuOpen = false;
                } else {
                    menuOpen = true;
                }
            }
        } else {
            if (previewing) {
                // Steps to the next image after the cursor. If skipFilesForward finds none it
                // returns the start index, and that entry is reopened.
                if (keyCode == -2 &&
                        selected < entries.size() - 1) {
                    selected = skipFilesForward(selected);
                    selectedIsImage = isImageFile((String) entries.elementAt(selected));
                    if (selectedIsImage) {
                        // openFile reloads the preview for the new index. If the new entry is a
                        // folder, it is entered instead.
                        openFile();
                    } else if (selected < dirCount) {
                        openEntry();
                    }
                    return;
                } else if (keyCode == -1 &&
                        selected > 0) {
                    selected = skipFilesBackward(selected);
                    selectedIsImage = isImageFile((String) entries.elementAt(selected));
                    if (selectedIsImage) {
                        openFile();
                    } else if (selected < dirCount) {
                        openEntry();
                    }
                    return;
                } else if (keyCode == -7
                        || keyCode == Canvas.KEY_POUND) {
                    // Leaving the preview recentres the image, so the next preview starts centred.
                    previewing = false;
                    imageY = screenHeight / 2;
                    imageX = screenWidth / 2;
                    return;
                } else if (keyCode == Canvas.KEY_NUM5) {
                    imageY = screenHeight / 2;
                    imageX = screenWidth / 2;
                    return;
                } else if (keyCode == Canvas.KEY_NUM4) {
                    // Panning stops once the image's left edge reaches the screen's left edge. For
                    // example, with image width 400, imageX 120 passes (120 < 200) and becomes
                    // 130, but 200 would not.
                    if (imageX < previewImage.getWidth() / 2) {
                        imageX += 10;
                    }
                    return;
                } else if (keyCode == Canvas.KEY_NUM6) {
                    // This mirrors the check above for the right edge: the centre may only move
                    // left while the image overhangs the right side.
                    if (imageX > screenWidth - previewImage.getWidth() / 2) {
                        imageX -= 10;
                    }
                    return;
                } else if (keyCode == Canvas.KEY_NUM2) {
                    if (imageY < previewImage.getHeight() / 2) {
                        imageY += 10;
                    }
                    return;
                } else if (keyCode == Canvas.KEY_NUM8) {
                    if (imageY > screenHeight - previewImage.getHeight() / 2) {
                        imageY -= 10;
                    }
                    return;
                } else if (keyCode == Canvas.KEY_STAR) {
                    new Thread(new Runnable() {
                        public final void run() {
                            try {
                                // Any failure to open or create the folder is swallowed, and the
                                // write below is still attempted.
                                FileConnection fc = (FileConnection) Connector.open("file://" + currentPath + "converted", Connector.READ_WRITE);
                                if (!fc.exists()) {
                                    fc.mkdir();
                                }
                                fc.close();
                            } catch (Exception ex) {}
                            String file = (String) entries.elementAt(selected);
                            // The message appears once the copy is written, not when it fails.
                            if (loader.writeFile("file://" + currentPath + "converted/" + file,
                                    FileAccess.readFlippedBytes("file://" + currentPath + file))) {
                                flashMessage("Перекодировано", true);
                            }
                        }
                    }).start();
                    return;
                }
                // Any other key is consumed while previewing, so it never falls through to list
                // navigation.
                return;
            }
            // Key code -7 leaves the current folder through goUp.
            if (keyCode == -7) {
                goUp();
                return;
            }
            if (keyCode == -5
                    || keyCode == Canvas.KEY_NUM5) {

                // Only one of image, language or folder is opened. The checks for bmp, mtra and
                // mbac below still run on the same selection.
                if (selectedIsImage) {
                    openFile();
                } else if (isLangFile((String) entries.elementAt(selected))) {
                    loadLanguage();
                } else if (selected < dirCount) {
                    openEntry();
                }
                if (isBmpFile((String) entries.elementAt(selected))) {
                    new Thread(new Runnable() {
                        public final void run() {
                            String bitmap = (String) entries.elementAt(selected);
                            String path = "file://" + currentPath + bitmap;
                            // The name check alone decides that a bmp load is tried. The signature
                            // check only chooses between readFileBytes and readFlippedBytes.
                            hasSignature = FileAccess.hasFormatSignature(path, "bmp");
                            // The message is raised before the read finishes, so it shows even if
                            // the read fails.
                            flashMessage("Текстура загружена", true);
                            if (hasSignature) {
                                bitmapData = FileAccess.readFileBytes(path);
                            } else {
                                bitmapData = FileAccess.readFlippedBytes(path);
                            }
                            // bitmapReady is set after the read, whatever its result.
                            bitmapReady = true;
                        }
                    }).start();
                }
                if (isMtraFile((String) entries.elementAt(selected))) {
                    new Thread(new Runnable() {
                        public final void run() {
                            String anim = (String) entries.elementAt(selected);
                            String path = "file://" + currentPath + anim;
                            hasSignature = FileAccess.hasFormatSignature(path, "mtra");
                            flashMessage("Mtra-анимация загружена", true);
                            if (hasSignature) {
                                animData = FileAccess.readFileBytes(path);
                            } else {
                                animData = FileAccess.readFlippedBytes(path);
                            }
                            // An empty result, or none from a file that can't be opened, leaves
                            // animReady false.
                            if (animData != null && animData.length > 0) {
                                animReady = true;
                            } else {
                                animReady = false;
                            }
                        }
                    }).start();
                }
                if (isMbacFile((String) entries.elementAt(selected))) {
                    // размер выводится только при нажатии центральной клавиши
                    openModel(keyCode == -5);
                }
            }
            // If scrollOffset is 0 only the cursor moves. Otherwise the window slides up one row
            // along with the cursor.
            if (keyCode == -1
                    || keyCode == Canvas.KEY_NUM2) {
                if (selected == 0) { // Уже на самом верху
                    return;
                }
                if (scrollOffset == 0) { //Дошли до самого верха
                    selected--;
                    selectedIsImage = isImageFile((String) entries.elementAt(selected));
                } else {
                    selected--;
                    scrollOffset--;
                    visibleEnd--;
                    selectedIsImage = isImageFile((String) entries.elementAt(selected));
                }
            }
            if (keyCode == -2
                    || keyCode == Canvas.KEY_NUM8) {
                // The cursor stops at the last entry.
                if (selected >= entries.size() - 1) {
                    return;
                } // Уже на самом низу
                // The cursor moves inside the window until it reaches the last visible row, and
                // then the window slides. For example, with scrollOffset 0, visibleEnd 10 and
                // selected 9, the window shifts to 1 to 11 and selected becomes 10.
                if (visibleEnd > selected + 1) { // Не дошли до самого низа
                    selected++;
                    selectedIsImage = isImageFile((String) entries.elementAt(selected));
                } else {
                    selected++;
                    visibleEnd++;
                    scrollOffset++;
                    selectedIsImage = isImageFile((String) entries.elementAt(selected));
                }
            }

            // Outside the preview, -6 opens and closes the action menu.
            if (keyCode == -6) {
                if (menuOpen) {
                    menuOpen = false;
                } else {
                    menuOpen = true;
                }
            }
            // Folders, ".." among them, sit below dirCount and are not recoded.
            if (keyCode == Canvas.KEY_STAR && selected >= dirCount) {
                // Writes the recoded copy into "converted" under the current folder, creating that
                // folder first if it is absent.
                final Thread recoder = new Thread(new Runnable(){
                	public final void run() {
                        try {
                            FileConnection fc = (FileConnection) Connector.open("file://" + currentPath + "converted", Connector.READ_WRITE);
                            if (!fc.exists()) {
                                fc.mkdir();
                            }
                            fc.close();
                        } catch (Exception ex) {}
                        String file = (String) entries.elementAt(selected);
                        if (loader.writeFile("file://" + currentPath + "converted/" + file,
                                FileAccess.readFlippedBytes("file://" + currentPath + file))) {
                            flashMessage("Перекодировано", true);
                        }
                    }
                });
                recoder.start();
                
                // The relisting thread snapshots the cursor and window before waiting on recoder.
                new Thread(new Runnable() {
                    public final void run() {
                        int oldSelected = selected;
                        int oldScroll = scrollOffset;
                        int oldVisible = visibleEnd;
                        int oldVisCount = visibleCount;
                        // listDirectory may reset the cursor and window. The snapshot is put back
                        // after it returns so the cursor stays where it was after the relisting.
                        // The folder is listed once the copy is written, so "converted" shows,
                        // and the new listing's folder count is kept.
                        try {
                            recoder.join();
                        } catch (InterruptedException ex) {
                        }
                        loader.listDirectory(currentPath);
                        selected = oldSelected;
                        selectedIsImage = isImageFile((String) entries.elementAt(selected));
                        visibleEnd = oldVisible;
                        scrollOffset = oldScroll;
                        visibleCount = oldVisCount;
                    }
                }).start();
                // Repaints at once rather than waiting for the loop's next tick.
                this.repaint();
                return;
            }
        }
    }

    /**
     * Held keys repeat only movement: menu scrolling, preview panning and cursor steps. Confirm,
     * menu and recode keys are ignored while held.
     */
    public final void keyRepeated(int keyCode) {
        if (menuOpen) {
            if (keyCode == -1) {
                if (menuIndex > 0) {
                    menuIndex--;
                }
            }
            if (keyCode == -2) {
                if (menuIndex < menuItems.length - 1) {
                    menuIndex++;
                }
            }
            if (keyCode == Canvas.KEY_NUM2) {
                if (menuIndex > 0) {
                    menuIndex--;
                }
            }
            if (keyCode == Canvas.KEY_NUM8) {
                if (menuIndex < menuItems.length - 1) {
                    menuIndex++;
                }
                // Every key is consumed while the menu is open.
                return;
            }
            return;
        } else {
            if (previewing) {
                // While previewing, only the four panning keys act on repeat. They use the same
                // edge checks as keyPressed.
                switch (keyCode) {
                    case Canvas.KEY_NUM4:
                        if (imageX < previewImage.getWidth() / 2) {
                            imageX += 10;
                        }
                        return;
                    case Canvas.KEY_NUM6:
                        if (imageX > screenWidth - previewImage.getWidth() / 2) {
                            imageX -= 10;
                        }
                        return;
                    case Canvas.KEY_NUM2:
                        if (imageY < previewImage.getHeight() / 2) {
                            imageY += 10;
                        }
                        return;
                    case Canvas.KEY_NUM8:
                        if (imageY > screenHeight - previewImage.getHeight() / 2) {
                            imageY -= 10;
                        }
                        return;
                }
                return;
            }
            if (keyCode == -1
                    || keyCode == Canvas.KEY_NUM2) {
                if (selected == 0) { // Уже на самом верху
                    return;
                }
                if (scrollOffset == 0) { //Дошли до самого верха
                    selected--;
                    selectedIsImage = isImageFile((String) entries.elementAt(selected));
                } else {
                    selected--;
                    scrollOffset--;
                    visibleEnd--;
                    selectedIsImage = isImageFile((String) entries.elementAt(selected));
                }
            }
            if (keyCode == -2
                    || keyCode == Canvas.KEY_NUM8) {
                if (selected >= entries.size() - 1) {
                    return;
                } // Уже на самом низу
                if (visibleEnd > selected + 1) { // Не дошли до самого низа
                    selected++;
                    selectedIsImage = isImageFile((String) entries.elementAt(selected));
                } else {
                    selected++;
                    visibleEnd++;
                    scrollOffset++;
                    selectedIsImage = isImageFile((String) entries.elementAt(selected));
                }
            }
        }
    }

    /**
     * Key code -11 on release stops the repaint loop and then ends the MIDlet.
     */
    public final void keyReleased(int keyCode) {
        if (keyCode == -11) {
            exiting = true;
            FTK.midlet.destroyApp(true);
        }
    }

    /**
     * Rebuilds the list from a listing enumeration. A null enumeration is ignored and leaves the
     * previous list on screen.
     */
    public final synchronized void populate(Enumeration e, boolean rootDir) {
        if (e == null) {
            return;
        }
        entries.removeAllElements();
        // Cursor and window return to the top for every new listing. Callers that want to keep the
        // position restore it afterwards.
        dirCount = 0;
        scrollOffset = 0;
        visibleEnd = visibleCount;
        selected = 0;
        // Добавляем элемент для возврата в родительский каталог
        if (!rootDir) {
            entries.addElement("..");
            dirCount++;
        }
        // Чтение файлов
        while (e.hasMoreElements()) {
            String item = (String) e.nextElement();
            // Folders are inserted at dirCount, so they keep their listing order ahead of files.
            // For example, a.txt, b/, c/ becomes "..", "b/", "c/", "a.txt".
            if (item.endsWith("/")) {
                // Папки вставляются в начало списка
                entries.insertElementAt(item, dirCount);
                dirCount++;
            } else {
                // In mode 3 only folders are listed.
                if (mode != 3) {
                    entries.addElement(item);
                }
            }
        }
        // entryCount is set only after the list is complete. paint, being synchronized, never sees
        // it mid-rebuild.
        entryCount = entries.size();
        selectedIsImage = false;
    }

    // Вспомогательные методы
    private void runAction(int index) {
        // The open action mirrors confirm for images, folders and .mbac files, but not for .lang,
        // .bmp or .mtra files.
        if (index == 0) { // open
            menuIndex = 0;
            menuOpen = false;
            if (selectedIsImage) {
                openFile();
            } else if (selected < dirCount) {
                openEntry();
            }
            if (isMbacFile((String) entries.elementAt(selected))) {
                openModel(false);
            }
        }
        if (index == 1) { // Перекодировать
            menuIndex = 0;
            menuOpen = false;
            final String file = (String) entries.elementAt(selected);
            // Names ending in "/" are directories and are not converted, nor is "..".
            if (!file.endsWith("/") && !file.equals("..")) {
                final Thread recoder = new Thread(new Runnable() {
                    public final void run() {
                        try {
                            FileConnection fc = (FileConnection) Connector.open("file://" + currentPath + "converted", Connector.READ_WRITE);
                            if (!fc.exists()) {
                                fc.mkdir();
                                // This message is shown only when the folder did not already
                                // exist.
                                flashMessage("Папка converted создана", true);
                            }
                            fc.close();
                        } catch (Exception ex) {
                        }
                        String file = (String) entries.elementAt(selected);
                        if (loader.writeFile("file://" + currentPath + "converted/" + file,
                                FileAccess.readFlippedBytes("file://" + currentPath + file))) {
                            flashMessage("Перекодировано", true);
                        }
                        
                    }
                });
                recoder.start();
                
                // The relisting thread restores the snapshot after listDirectory, as in
                // keyPressed, so the cursor stays on the recoded file.
                new Thread(new Runnable() {
                    public final void run() {
                        int oldSelected = selected;
                        int oldScroll = scrollOffset;
                        int oldVisible = visibleEnd;
                        int oldVisCount = visibleCount;
                        try {
                            recoder.join();
                        } catch (InterruptedException ex) {
                        }
                        loader.listDirectory(currentPath);
                        selected = oldSelected;
                        selectedIsImage = isImageFile((String) entries.elementAt(selected));
                        visibleEnd = oldVisible;
                        scrollOffset = oldScroll;
                        visibleCount = oldVisCount;
                    }
                }).start();
                this.repaint();
            }
        }
        if (index == 2) { // Помощь
            menuIndex = 0;
            menuOpen = false;
            // Hands control to the help text screen and stops this browser's repaint loop.
            FTK.midlet.DrawText("help");
            exiting = true;
        }
        if (index == 3) { // Свернуть
            menuIndex = 0;
            menuOpen = false;
            // In MIDP, setCurrent(null) asks for the application to be sent to the background.
            FTK.display.setCurrent(null);
        }
        if (index == 4) { // Выход
            menuIndex = 0;
            menuOpen = false;
            exiting = true;
            // exiting is set first so the repaint loop ends along with the application.
            FTK.midlet.destroyApp(true);
        }
    }

    /**
     * Only sets the text and visibility. paint counts the ticks and hides the box.
     */
    private void flashMessage(String message, boolean show) {
        messageVisible = show;
        messageText = message;
    }

    /**
     * Enters the selected folder or, for "..", its parent, then relists on a background thread.
     */
    private void openEntry() {
        String selectedFile = (String) entries.elementAt(selected);
        // Переход в родительскую папку
        if (selectedFile.equals("..")) {
            // The search starts before the trailing "/", so only the last segment is cut. For
            // example, "/a/b/" becomes "/a/", "/a/" becomes "/", and "/" stays "/" because the
            // search from index -1 finds nothing.
            int pos = currentPath.lastIndexOf('/', currentPath.length() - 2);
            if (pos != -1) {
                currentPath = currentPath.substring(0, pos + 1);
            } else {
                currentPath = "/";
            }
            new Thread(new Runnable() {
                public final void run() {
                    loader.listDirectory(currentPath);
                }
            }).start();
            return;
        }
        // Переход в раздел
        if (selected < dirCount) {
            // Folder names end in "/", so the new path still ends in "/".
            currentPath = currentPath + selectedFile;
            new Thread(new Runnable() {
                public final void run() {
                    loader.listDirectory(currentPath);
                }
            }).start();
        }
    }

    /**
     * Moves to the parent folder with the same trimming as "..", whatever entry is selected.
     */
    private void goUp() {
        entries.elementAt(selected);
        int pos = currentPath.lastIndexOf('/', currentPath.length() - 2);
        if (pos != -1) {
            currentPath = currentPath.substring(0, pos + 1);
        } else {
            currentPath = "/";
        }
        new Thread(new Runnable() {
            public final void run() {
                loader.listDirectory(currentPath);
            }
        }).start();
    }

    /**
     * The worker thread's body, started once by the constructor.
     */
    public final void run() {
        // The paint loop runs until exiting is set, when the browser is left. paint also advances
        // the message timer.
        while (!exiting) {
            repaint();
            try {
                // The 10 ms sleep sets the redraw rate, and through it the message display time.
                Thread.sleep(10L);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Checks the extension case-insensitively. Names shorter than five characters are rejected
     * before any suffix test.
     */
    private static boolean isImageFile(String str) {
        if ((str.length() - 4) < 1) {
            return false;
        }
        str = str.toLowerCase();
        if (str.endsWith(".jpg")) {
            return true;
        }
        if (str.endsWith(".gif")) {
            return true;
        }
        if (str.endsWith(".png")) {
            return true;
        }
        return false;
    }

    /**
     * Same length rule as isImageFile, matching ".bmp" in any case.
     */
    private static boolean isBmpFile(String str) {
        if ((str.length() - 4) < 1) {
            return false;
        }
        str = str.toLowerCase();
        if (str.endsWith(".bmp")) {
            return true;
        }
        return false;
    }

    /**
     * Same length rule, matching ".mbac" in any case.
     */
    private static boolean isMbacFile(String str) {
        if ((str.length() - 4) < 1) {
            return false;
        }
        str = str.toLowerCase();
        if (str.endsWith(".mbac")) {
            return true;
        }
        return false;
    }

    /**
     * Same length rule, matching ".mtra" in any case.
     */
    private static boolean isMtraFile(String str) {
        if ((str.length() - 4) < 1) {
            return false;
        }
        str = str.toLowerCase();
        if (str.endsWith(".mtra")) {
            return true;
        }
        return false;
    }

    /**
     * Same length rule, matching ".lang" in any case. In keyPressed this check takes precedence
     * over the folder check.
     */
    private static boolean isLangFile(String str) {
        if ((str.length() - 4) < 1) {
            return false;
        }
        str = str.toLowerCase();
        if (str.endsWith(".lang")) {
            return true;
        }
        return false;
    }

    /**
     * Saves the list position for the browser that follows, then reads the selected model on its
     * own thread and shows it; printSize prints the data's length first.
     */
    private void openModel(final boolean printSize) {
        // сохраняем положение в списке
        ModelCanvas.savedSelected = selected;
        ModelCanvas.savedScrollOffset = scrollOffset;
        ModelCanvas.savedVisibleEnd = visibleEnd;
        ModelCanvas.savedDirCount = dirCount;
        ModelCanvas.savedVisibleCount = visibleCount;
        // A non-null lastPath makes the next FileBrowser restore this position instead of starting
        // at the root.
        ModelCanvas.lastPath = currentPath;
        new Thread(new Runnable() {
            public final void run() {
                String model = (String) entries.elementAt(selected);
                String path = "file://" + currentPath + model;
                hasSignature = FileAccess.hasFormatSignature(path, "mbac");
                if (hasSignature) {
                    modelData = FileAccess.readFileBytes(path);
                } else {
                    modelData = FileAccess.readFlippedBytes(path);
                }
                if (printSize) {
                    System.out.println(modelData.length);
                }
                try {
                    // The model screen is shown first, then exiting stops this browser's repaint
                    // loop, and the model canvas runs on its own thread.
                    modelCanvas = new ModelCanvas();
                    FTK.display.setCurrent(modelCanvas);
                    exiting = true;
                    new Thread(modelCanvas).start();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The path is built on the calling thread, so a cursor move before the thread runs cannot
     * change which file is read.
     */
    private void loadLanguage() {
        final String lang = (String) entries.elementAt(selected);
        final String path = "file://" + currentPath + lang;
        new Thread(new Runnable(){
            public final void run() {
                langStrings = FileAccess.readStringList(path);
                FTK.midlet.LangTranslator(langStrings, path);
                // exiting stops this browser's repaint loop once the language is handed over.
                exiting = true;
            }
        }).start();
    }

    
    /**
     * Recentres the image and starts loading it in the background. setPreviewImage turns the
     * preview on once it gets a non-null image.
     */
    private void openFile() {
        // поместить изображение в центр
        imageX = screenWidth / 2;
        imageY = screenHeight / 2;

        // сразу загрузить
        final String image = (String) entries.elementAt(selected);
        final String path = "file://" + currentPath + image;
        new Thread(new Runnable() {
            public final void run() {
                loader.loadImage(path);
            }
        }).start();
    }

    // показывает загруженное изображение
    public final void setPreviewImage(Image img) {
        // A null image is ignored, so the list stays on screen when a load yields nothing.
        if (img == null) {
            return;
        }
        previewImage = img;
        previewing = true;
    }

    
    /**
     * Sets the layout for a fresh browser at the root. For example, with screenHeight 320,
     * topMargin 20 and itemHeight 16, visibleCount is (320 - 80) / 16 = 15.
     */
    private void initBrowseLayout() {
        topMargin = font.getHeight();
        itemHeight = smallFont.getHeight();
        charWidth = font.charWidth('w');
        pathX = charWidth * 4;
        scrollOffset = 0;
        visibleCount = (screenHeight - topMargin * 4) / itemHeight;
        visibleEnd = visibleCount;
        currentPath = "/";
    }

    
    /**
     * Puts back the position saved by openModel. Font metrics are not saved, so they are
     * recomputed here.
     */
    private void restoreState() {
        selected = ModelCanvas.savedSelected;
        visibleEnd = ModelCanvas.savedVisibleEnd;
        scrollOffset = ModelCanvas.savedScrollOffset;
        dirCount = ModelCanvas.savedDirCount;
        currentPath = ModelCanvas.lastPath;
        visibleCount = ModelCanvas.savedVisibleCount;
        topMargin = font.getHeight();
        itemHeight = smallFont.getHeight();
        charWidth = font.charWidth('w');
        pathX = charWidth * 4;
    }

    
    /**
     * Any failed image load is swallowed, and that icon stays null.
     */
    private void loadIcons() {
        try {
            folderIcon = Image.createImage("/res/folder.png");
            fileIcon = Image.createImage("/res/file.png");
            downArrow = Image.createImage("/res/downArrow.png");
            upArrow = Image.createImage("/res/upArrow.png");
        } catch (Exception ex) {
        }
    }

    // ищет следующее изображение в списке
    private int skipFilesForward(int pos) {
        // Returns the index of the next image after pos, or pos itself when none follows. While
        // scrollOffset trails selected by more than one, each step also moves selected and the
        // window down one row.
        int start = pos;
        while (true) {
            pos++;
            if (scrollOffset < selected - 1) {
                selected++;
                scrollOffset++;
                visibleEnd++;
            }
            // When the list end is reached without an image, start is returned and the cursor
            // stays put.
            if (pos >= entries.size()) {
                return start;
            }
            if (isImageFile((String) entries.elementAt(pos))) {
                return pos;
            }
            if (pos == start) {
                return pos;
            }
        }
    }

    // ищет предыдущее изображение в списке
    private int skipFilesBackward(int pos) {
        // Returns the index of the previous image before pos, or pos itself when none is found.
        // While scrollOffset is nonzero, each step also moves selected and the window up one row.
        int start = pos;
        while (true) {
            pos--;
            if (scrollOffset != 0) {
                selected--;
                scrollOffset--;
                visibleEnd--;
            }
            // The search stops below index 1, so entry 0 is never returned as a new image.
            if (pos < 1) {
                return start;
            }
            if (isImageFile((String) entries.elementAt(pos))) {
                return pos;
            }
            if (pos == start) {
                return pos;
            }
        }
    }
}
