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
 * Canvas that shows either the file list or the image viewer, chosen by imageMode. A thread
 * repaints it every 10 ms. Directory listing and image loading also run on their own threads, so
 * key handlers never wait on file I/O.
 */
public final class MainMenu extends Canvas implements Runnable {

    public int selectedIndex = 0;           // индекс выбранного пункта файл менеджера
    public static String saveDir = "file:///c:/other/";        // имя директории для сохранения
    public String currentPath = "/";        // текущий путь файл менеджера
    public Vector entries = new Vector();   // список файлов и папок файл менеджера
    public int scrollOffset;                // смещение прокрутки файл менеджера
    public int viewportEnd;                 // видимая граница списка файл менеджера
    public int visibleRows;                 // количество видимых строк файл менеджера
    
    public final int screenHeight;
    public final static String[] menuItems = {
        "Открыть", "Перекодировать", "Помощь",
        "Свернуть", "Выход"};
    public final int screenWidth;
    private int headerHeight;
    private int lineHeight;
    private int glyphWidth;
    private int dirTextX;
    private int totalEntries = 0;
    private int dirCount = 0;
    private Image folderIcon;
    private Image fileIcon;
    private Image downArrowIcon, upArrowIcon;
    private Font menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private Thread renderThread = null;
    private boolean imageMode = false;      // флаг: режим просмотра изображения
    private Image viewImage = null;              // объект загруженного изображения
    private boolean selectedIsImage = false;     // флаг: выбранный файл — изображение
    public FileStore fileManager = null;
    private int imageY;
    private int imageX;
    public static String translations[];
    private boolean menuVisible;                 // флаг: видимость текущего меню
    private int menuIndex;                       // индекс пункта текущего меню
    private boolean messageVisible;              // флаг: видимость сообщения
    private String message;                      // текст сообщения
    private int messageTicks = 0;                // счётчик времени отображения сообщения
    private int mode;
    private boolean exiting = false;

    /**
     * Конструктор класса MainMenu.
     * Инициализирует размеры экрана и метрики шрифтов.
     */
    public MainMenu(Displayable parent, int mainmode) {

        // Full-screen mode is set before getWidth/getHeight, because in MIDP the canvas size
        // changes when full-screen mode is switched on.
        setFullScreenMode(true);
        mode = mainmode;

        // Инициализация файлового менеджера
        fileManager = new FileStore(this);

        // Получить размеры экрана
        screenWidth = getWidth();
        screenHeight = getHeight();
        // The viewer starts with the image centred on the screen.
        imageX = screenWidth / 2;
        imageY = screenHeight / 2;

        // Вычислить метрики шрифтов (заголовок и пункты)
        initMetrics();

        // Загрузить спрайты
        loadIcons();

        renderThread = new Thread(this);
        renderThread.start();

        // Загрузить список файлов в отдельном потоке на начале
        new Thread(new Runnable() {
            @Override
            public void run() {
                fileManager.listDirectory(currentPath);
            }
        }).start();
    }

    // Отрисовка UI; synchronized with loadEntries, so a listing is never drawn half rebuilt
    public final synchronized void paint(Graphics g) {

        // Заливка фона
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        
        g.setColor(0xA000);
        g.setFont(titleFont);

        // Отрисовка заголовка главного меню
        if (mode == 0) {
            g.drawString("FTK by jdoe", 0, 0, Graphics.TOP | Graphics.LEFT);
            g.setColor(0x42A6);
        } else {
            g.setColor(0x42A6);
            g.drawString(currentPath, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        
        g.setFont(menuFont);
        // viewportEnd can run past the list after a short listing. Clamping to totalEntries keeps
        // elementAt in range.
        int limit = (viewportEnd < totalEntries) ? viewportEnd : totalEntries;
        int row = 0;

        if (imageMode) {
            // Отрисовка изображения в режиме просмотра
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0x000000);
            g.drawImage(viewImage, imageX, imageY, Graphics.HCENTER | Graphics.VCENTER);
            g.setClip(0, 0, screenWidth, screenHeight);

            // Панель статуса внизу
            int[] rgbs = new int[screenWidth * (screenHeight - 30)];
            for (int i = 0; i < rgbs.length; i++) {
                // drawRGB is called with processAlpha true, so the top byte of each pixel acts as
                // its alpha and the list stays partly visible under the bar.
                rgbs[i] = 0xA05394A6;
            }
            // Отрендерить буфер
            g.drawRGB(rgbs, 0, screenWidth, 0, screenHeight - 30, screenWidth, screenHeight - 30, true);
            
            g.setColor(0x000000);

            // Получить имя файла изображения и отрисовать на экране
            String itemText = ((FileStore.loadStatus == '*')
                    ? ("*  " + (String) entries.elementAt(selectedIndex))
                    : (String) entries.elementAt(selectedIndex));
            g.drawString(itemText, screenWidth / 2, screenHeight - 26, Graphics.TOP | Graphics.HCENTER);
            
            // Подсказки
            g.drawString("# выход", screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
            
        } else {
            //Если режим просмотра изображения не включен, то отрисовать список файлов и папок
            for (int i = scrollOffset; i < limit; i++) {
                if (selectedIndex == i) {
                    g.setColor(83, 148, 166);
                    g.drawRoundRect(0, headerHeight + (row + 1) * lineHeight, screenWidth, lineHeight, 4, 2);
                }
                // Directories occupy indices below dirCount, so this test alone picks the icon.
                if (i < dirCount) // Папка или файл?
                {
                    g.drawImage(folderIcon, 0, headerHeight + (row + 1) * lineHeight, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(fileIcon, 0, headerHeight + (row + 1) * lineHeight, Graphics.TOP | Graphics.LEFT);
                }
                // Текст
                g.drawString((String) entries.elementAt(i), 16, headerHeight + (row + 1) * lineHeight, Graphics.TOP | Graphics.LEFT);
                g.setColor(0x42A6);
                row++;
            }

            g.setColor(83, 148, 166);

            // Вывод соответствующих стрелок для перехода вверх или вниз по списку, если он не помещается в одном экране

            if (viewportEnd < totalEntries) {
                g.drawImage(downArrowIcon, screenWidth - 30, screenHeight - 2 * headerHeight - 10, Graphics.TOP | Graphics.LEFT);
            }

            if (scrollOffset > 0) {
                g.drawImage(upArrowIcon, screenWidth - 30, headerHeight, Graphics.TOP | Graphics.LEFT);
            }

            // The strip below this line is two header heights tall and holds the save directory,
            // the selected name and the soft-key hints.
            g.drawLine(0, screenHeight - 2 * headerHeight, screenWidth, screenHeight - 2 * headerHeight);
            // Подсказка возврата
            g.drawString("Назад", screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);

            // Вывод текущей папки для сохранения файлов
            if (mode == 3) {
                g.drawString("Current Save Dir", dirTextX, screenHeight - 2 * headerHeight, Graphics.TOP | Graphics.LEFT);
                g.drawString(saveDir, dirTextX, screenHeight - headerHeight, Graphics.TOP | Graphics.LEFT);
            }
            // Подсказка меню и имя выбранного файла
            g.drawString("Функции", 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            // Before the first listing, or for an empty one, there is no name to show.
            if (selectedIndex < entries.size()) {
                g.drawString((String) entries.elementAt(selectedIndex), screenWidth, screenHeight - headerHeight, Graphics.BOTTOM | Graphics.RIGHT);
            }

            // Всплывающее меню, если включено
            if (menuVisible) {
                int max = menuFont.stringWidth(menuItems[0]);
                int menuHeight = menuFont.getHeight() * menuItems.length + 6;

                for (int i = 0; i < menuItems.length; i++) {
                    if (menuFont.stringWidth(menuItems[i]) > max) {
                        max = menuFont.stringWidth(menuItems[i]);
                    }
                }
                g.setColor(0, max, 0);
                int[] rgbs = new int[max * (lineHeight * menuItems.length)];
                for (int i = 0; i < rgbs.length; i++) {
                    rgbs[i] = 0xDC000000 | max << 8;
                }

                g.drawRGB(rgbs, 0, max, 0, screenHeight - menuHeight, max, lineHeight * menuItems.length, true);
                g.setColor(90, 200, 90);
                for (int i = 0; i < menuItems.length; i++) {
                    g.drawString(menuItems[i], 0, screenHeight - menuHeight + i * lineHeight, Graphics.TOP | Graphics.LEFT);
                }

                g.setColor(20, 30, 155);
                g.drawString(menuItems[menuIndex], 0, screenHeight - menuHeight + menuIndex * lineHeight, Graphics.TOP | Graphics.LEFT);
                g.drawRoundRect(0, screenHeight - menuHeight + menuIndex * lineHeight, menuFont.stringWidth(menuItems[menuIndex]), lineHeight, 4, 2);
            }

            // Всплывающее сообщение если есть
            if (messageVisible) {
                g.setColor(255, 255, 255);
                // The box is the text width plus 4, which gives 2 px on each side. Example: for a
                // 60 px message, the box is 64 px wide and starts at screenWidth/2 - 32.
                int[] rgbs = new int[(menuFont.stringWidth(message) + 4) * (lineHeight * 2)];
                for (int i = 0; i < rgbs.length; i++) {
                    rgbs[i] = 0xDC327132;
                }

                g.drawRGB(rgbs, 0, menuFont.stringWidth(message) + 4, screenWidth / 2 - menuFont.stringWidth(message) / 2 - 2, screenHeight / 2 - lineHeight, menuFont.stringWidth(message) + 4, lineHeight * 2, true);
                g.drawString(message, screenWidth / 2 - menuFont.stringWidth(message) / 2, screenHeight / 2 - lineHeight / 2, Graphics.TOP | Graphics.LEFT);
                // Counts paint calls, not time. The message hides after 101 repaints, so how long
                // it stays depends on the repaint rate.
                messageTicks++;
                if (messageTicks > 100) {
                    messageVisible = false;
                    messageTicks = 0;
                }
            }
        }
        // Сброс цвета
        g.setColor(0, 0, 0);
    }

    // Обработка нажатий клавиш
    public final void keyPressed(int keyCode) {

        // Включено всплывающее меню
        if (menuVisible) {
            // -1 and KEY_NUM2 both move up, and -2 and KEY_NUM8 both move down. The bounds keep
            // menuIndex within menuItems.
            if ((keyCode == -1) && (menuIndex > 0)) {
                menuIndex--;
            }
            if ((keyCode == -2) && (menuIndex < menuItems.length - 1)) {
                menuIndex++;
            }
            // The action runs with the current menuIndex. runMenuAction resets menuIndex to 0 and
            // hides the menu.
            if ((keyCode == -5) || (keyCode == KEY_NUM5)) {
                runMenuAction(menuIndex);
            }
            if (keyCode == KEY_NUM2 && menuIndex > 0) {
                menuIndex--;
            }
            if (keyCode == KEY_NUM8 && menuIndex < menuItems.length - 1) {
                menuIndex++;
            }
            // -6 toggles the menu both here and in the list view.
            if (keyCode == -6) {
                menuVisible = !menuVisible;
            }

            // Режим просмотра изображения
        } else if (imageMode) {
            switch (keyCode) {
                case KEY_NUM2:
                    // With the VCENTER anchor, the image top is at imageY - height/2. The view
                    // only pans while that top is above the screen. Example: height 400 and imageY
                    // 160 step through 170, 180 and 190 to 200, which puts the top at 0.
                    if (imageY < viewImage.getHeight() / 2) {
                        imageY = imageY + 10;
                    }
                    break;
                case KEY_NUM8:
                    // This is the mirror limit for the bottom edge, imageY + height/2 >
                    // screenHeight. Steps are 10 px, so the last step can overshoot by up to 9 px.
                    if (imageY > screenHeight - (viewImage.getHeight() / 2)) {
                        imageY = imageY - 10;
                    }
                    break;
                case KEY_NUM4:
                    if (imageX < viewImage.getWidth() / 2) {
                        imageX = imageX + 10;
                    }
                    break;
                case KEY_NUM6:
                    if (imageX > screenWidth - (viewImage.getWidth() / 2)) {
                        imageX = imageX - 10;
                    }
                    break;
                // Leaving the viewer resets the image offset, so the next image opens centred.
                case KEY_POUND:
                    imageMode = false;
                    imageY = screenHeight / 2;
                    imageX = screenWidth / 2;
                    break;
                // Same conversion as in the list view, but without the reload that follows it
                // there.
                case KEY_STAR:
                    new Thread(new Runnable(){
                        public void run(){
                            try{
                                FileConnection dir = (FileConnection) Connector.open("file://" + currentPath + "converted");
                                if (!dir.exists()) dir.mkdir();
                                dir.close();
                            } catch (Exception e){
                            
                            }
                            String fname = (String) entries.elementAt(selectedIndex);
                            if (fileManager.writeFile("file://"+currentPath+"converted/"+fname, FileStore.readReversedBytes("file://"+currentPath+fname))) {
                                showMessage("Перекодировано", true);
                            }
                        }
                    }).start();
                    break;
                // In the viewer, the next entry with an image extension is shown. If the selection
                // lands on a directory, that directory is opened instead.
                case -2:
                    if (selectedIndex >= entries.size() - 1) {
                        return;
                    } else {
                        selectedIndex = findNextItem(selectedIndex);
                        selectedIsImage = isImageFile((String) entries.elementAt(selectedIndex));
                        if (selectedIsImage) {
                            showImage();
                        } else if (selectedIndex < dirCount) {
                            openEntry();
                        }
                    }
                    return;
                case -1:
                    if (selectedIndex == 0) {
                        return;
                    } else {
                        selectedIndex = findPrevItem(selectedIndex);
                        selectedIsImage = isImageFile((String) entries.elementAt(selectedIndex));
                        if (selectedIsImage) {
                            showImage();
                        } else if (selectedIndex < dirCount) {
                            openEntry();
                        }
                    }
                    return;
                case -7:
                    imageMode = false;
                    imageY = screenHeight / 2;
                    imageX = screenWidth / 2;
                    break;
                // Центрирование изображения
                case KEY_NUM5:
                    imageX = screenWidth / 2;
                    imageY = screenHeight / 2;
                    break;
            }
            return;
        } else {
            switch (keyCode) {
                case -1:
                case KEY_NUM2:
                    // Index 0 is the upper bound. While the list is scrolled, each step up moves
                    // the window together with the selection, so the window keeps the same size.
                    if (selectedIndex == 0) {
                        return;
                    } else if (scrollOffset == 0) {
                        selectedIndex--;
                        selectedIsImage = isImageFile((String) entries.elementAt(selectedIndex));
                    } else {
                        selectedIndex--;
                        scrollOffset--;
                        viewportEnd--;
                        selectedIsImage = isImageFile((String) entries.elementAt(selectedIndex));
                    }
                    break;
                case -2:
                case KEY_NUM8:
                    if (selectedIndex >= entries.size() - 1) {
                        return;
                    } else if (viewportEnd > selectedIndex + 1) {
                        selectedIndex++;
                        selectedIsImage = isImageFile((String) entries.elementAt(selectedIndex));
                    } else {
                        selectedIndex++;
                        viewportEnd++;
                        scrollOffset++;
                        selectedIsImage = isImageFile((String) entries.elementAt(selectedIndex));
                    }
                    break;
                // Открыть выбранный элемент
                case -5:
                case KEY_NUM5:
                    if (selectedIsImage) {
                        showImage();
                    } else if (isLangFile((String) entries.elementAt(selectedIndex))) {
                        loadLanguage();
                    } else if (selectedIndex < dirCount) {
                        openEntry();
                    }
                    break;

                // Назад
                case -7:
                    goToParentDir();
                    break;

                case -6:
                    menuVisible = !menuVisible;
                    break;

                // Creates a "converted" folder under the current path if it is absent, then writes
                // a copy of the selected file made by readReversedBytes. A failure while creating
                // the folder is ignored, and the write is still attempted. The file name is read
                // when the thread runs, not when the key is pressed.
                case KEY_STAR:
                    final Thread recoder = new Thread(new Runnable(){
                        public void run(){
                            try{
                                FileConnection dir = (FileConnection) Connector.open("file://" + currentPath + "converted");
                                if (!dir.exists()) dir.mkdir();
                                dir.close();
                            } catch (Exception e){
                            
                            }
                            String fname = (String) entries.elementAt(selectedIndex);
                            if (fileManager.writeFile("file://"+currentPath+"converted/"+fname, FileStore.readReversedBytes("file://"+currentPath+fname))) {
                                showMessage("Перекодировано", true);
                            }
                        }
                    });
                    recoder.start();
                    // Saves the selection and scroll before the list is reloaded and restores them
                    // after it. A reload through loadEntries would otherwise put them back at the
                    // top. The reload waits for the copy, so "converted" shows, and the new
                    // listing's folder count is kept.
                    new Thread(new Runnable(){
                        public void run(){
                            int oldIndex = selectedIndex;
                            int oldOffset = scrollOffset;
                            int oldEnd = viewportEnd;
                            int oldVisibleRows = visibleRows;
                            try {
                                recoder.join();
                            } catch (InterruptedException e) {
                            }
                            fileManager.listDirectory(currentPath);
                            selectedIndex = oldIndex;
                            selectedIsImage = isImageFile((String) entries.elementAt(selectedIndex));
                            viewportEnd = oldEnd;
                            scrollOffset=oldOffset;
                            visibleRows = oldVisibleRows;
                        }
                    }).start();
                    repaint();
                    break;
            }
        }
    }

    // Повторное нажатие кнопок
    public final void keyRepeated(int keyCode) {
        if (menuVisible) {
            if ((keyCode == -1) && (menuIndex > 0)) {
                menuIndex--;
            }
            if ((keyCode == -2) && (menuIndex < menuItems.length - 1)) {
                menuIndex++;
            }
            if (keyCode == KEY_NUM2 && menuIndex > 0) {
                menuIndex--;
            }
            if (keyCode == KEY_NUM8 && menuIndex < menuItems.length - 1) {
                menuIndex++;
            }

        } else if (imageMode) {
            switch (keyCode) {
                case KEY_NUM2:
                    if (imageY < viewImage.getHeight() / 2) {
                        imageY = imageY + 10;
                    }
                    break;
                case KEY_NUM8:
                    if (imageY > screenHeight - (viewImage.getHeight() / 2)) {
                        imageY = imageY - 10;
                    }
                    break;
                case KEY_NUM4:
                    if (imageX < viewImage.getWidth() / 2) {
                        imageX = imageX + 10;
                    }
                    break;
                case KEY_NUM6:
                    if (imageX > screenWidth - (viewImage.getWidth() / 2)) {
                        imageX = imageX - 10;
                    }
                    break;

            }
            return;
        } else {
            switch (keyCode) {
                case -1:
                case KEY_NUM2:
                    if (selectedIndex == 0) {
                        return;
                    } else if (scrollOffset == 0) {
                        selectedIndex--;
                        selectedIsImage = isImageFile((String) entries.elementAt(selectedIndex));
                    } else {
                        selectedIndex--;
                        scrollOffset--;
                        viewportEnd--;
                        selectedIsImage = isImageFile((String) entries.elementAt(selectedIndex));
                    }
                    break;

                case -2:
                case KEY_NUM8:
                    if (selectedIndex >= entries.size() - 1) {
                        return;
                    } else if (viewportEnd > selectedIndex + 1) {
                        selectedIndex++;
                        selectedIsImage = isImageFile((String) entries.elementAt(selectedIndex));
                    } else {
                        selectedIndex++;
                        viewportEnd++;
                        scrollOffset++;
                        selectedIsImage = isImageFile((String) entries.elementAt(selectedIndex));
                    }
                    break;
            }
        }
    }

    // Отжатие кнопок
    public final void keyReleased(int keyCode) {
        // exiting is set before destroyApp so that the repaint loop in run() stops.
        if (keyCode == -11) {
            exiting = true;
            FTK.midlet.destroyApp(true);
        }
    }

    // Загрузка списка файлов и папок
    public final synchronized void loadEntries(Enumeration unsortedEntries, boolean root) {
        // A null enumeration leaves the current list, selection and scroll untouched.
        if (unsortedEntries == null) {
            return;
        }

        entries.removeAllElements();
        dirCount = 0;
        scrollOffset = 0;
        // A new listing always starts at the top with a full viewport of visibleRows.
        viewportEnd = visibleRows;
        selectedIndex = 0;

        // Добавить пункт ".." если не корневой каталог
        if (!root) {
            // ".." counts as a directory, so it sits at index 0, gets the folder icon and is
            // opened through openEntry.
            entries.addElement("..");
            dirCount++;
        }

        // Разделение папок и файлов
        while (unsortedEntries.hasMoreElements()) {
            String name = (String) unsortedEntries.nextElement();

            if (name.endsWith("/")) {
                // Inserting at dirCount keeps directories in arrival order ahead of every file.
                // Indices below dirCount are therefore always directories, and paint and openEntry
                // rely on this.
                entries.insertElementAt(name, dirCount);
                dirCount++;
            } else {
                // In mode 3 only directories are listed; files are dropped.
                if (mode != 3) {
                    entries.addElement(name);
                }
            }
        }
        // Cached for paint, which clamps the drawn range with it.
        totalEntries = entries.size();
        selectedIsImage = false;
    }

    /**
     * Index values follow menuItems order. The first entry handles image, folder or both, because
     * the two checks are independent.
     */
    private void runMenuAction(int index) {

        // Открыть: показать изображение или войти в папку
        if (index == 0) {
            menuIndex = 0;
            menuVisible = false;
            if (selectedIsImage) {
                showImage();
            }
            if (selectedIndex < dirCount) {
                openEntry();
            }
        }
        if (index == 1) {
            menuIndex = 0;
            menuVisible = false;
            final String fname = (String) entries.elementAt(selectedIndex);
            // Names ending in "/" are directories and are not converted.
            if (!fname.endsWith("/")) {
                final Thread recoder = new Thread(new Runnable(){
                    public void run(){
                        try{
                            FileConnection dir = (FileConnection) Connector.open("file://" + currentPath + "converted");
                            if (!dir.exists()) {
                                dir.mkdir();
                                showMessage("Папка converted создана", true);
                            }
                            dir.close();
                        } catch (Exception e){
                        
                        }
                        String fname = (String) entries.elementAt(selectedIndex);
                        if (fileManager.writeFile("file://"+currentPath+"converted/"+fname, FileStore.readReversedBytes("file://"+currentPath+fname))) {
                            showMessage("Перекодировано", true);
                        }
                    }
                });
                recoder.start();
                
                new Thread(new Runnable(){
                    public void run(){
                        int oldIndex = selectedIndex;
                        int oldOffset = scrollOffset;
                        int oldEnd = viewportEnd;
                        int oldVisibleRows = visibleRows;
                        try {
                            recoder.join();
                        } catch (InterruptedException e) {
                        }
                        fileManager.listDirectory(currentPath);
                        selectedIndex = oldIndex;
                        selectedIsImage = isImageFile((String) entries.elementAt(selectedIndex));
                        viewportEnd = oldEnd;
                        scrollOffset=oldOffset;
                        visibleRows = oldVisibleRows;
                    }
                }).start();
                repaint();
            }
        }

        // Помощь
        if (index == 2) {
            menuIndex = 0;
            menuVisible = false;
            FTK.midlet.DrawText("help");

        }

        // Свернуть
        if (index == 3) {
            menuIndex = 0;
            menuVisible = false;
            FTK.display.setCurrent(null);

        }
        // Exits directly. Unlike keyReleased, it does not set exiting first.
        if (index == 4) {
            menuIndex = 0;
            menuVisible = false;
            FTK.midlet.destroyApp(true);

        }
    }

    // Сообщение flag - Видимость, msg - сообщение
    private void showMessage(String msg, boolean flag) {
        messageVisible = flag;
        message = msg;
    }

    private void openEntry() {
        String item = (String) entries.elementAt(selectedIndex);

        if (item.equals("..")) {
            // Переход на уровень вверх
            int lastSlash = currentPath.lastIndexOf('/', currentPath.length() - 2);
            if (lastSlash != -1) {
                currentPath = currentPath.substring(0, lastSlash + 1);
            } else {
                currentPath = "/"; // корень
            }
            // Загрузка файлов и папок в отдельном потоке
            new Thread(new Runnable(){
                public void run(){
                    fileManager.listDirectory(currentPath);
                }
            }).start();
            return;
        }
        if (selectedIndex < dirCount) {
            // Directory names end with "/", so the path keeps its trailing slash, which the
            // parent-directory logic above depends on.
            currentPath += item;
            // Загрузка файлов и папок в отдельном потоке
            new Thread(new Runnable(){
                public void run(){
                    fileManager.listDirectory(currentPath);
                }
            }).start();
        }
    }
    
    private void goToParentDir() {
        entries.elementAt(selectedIndex);
        int lastSlash = currentPath.lastIndexOf('/', currentPath.length() - 2);
        if (lastSlash != -1) {
            currentPath = currentPath.substring(0, lastSlash + 1);
        } else {
            currentPath = "/";
        }
        
        new Thread(new Runnable(){
            public void run(){
                fileManager.listDirectory(currentPath);
            }
        }).start();
    }

    // Цикл перерисовки
    public final void run() {
        // The loop ends only through exiting. Interruptions during sleep are ignored.
        while (!exiting) {
            // Повторяем перерисовку 
            repaint();

            try {
                Thread.sleep(10);
            } catch (Exception e) {
            }
        }
    }

    // Проверка: файл — картинка по расширению
    private static boolean isImageFile(String filename) {
        // Names of 4 characters or fewer are rejected, so a bare ".png" is not treated as an
        // image.
        int dotIndex = filename.length() - 4;
        if (dotIndex < 1) {
            return false;
        }
        // Extensions match regardless of case.
        String ext = filename.toLowerCase();
        if (ext.endsWith(".jpg")) {
            return true;
        }
        if (ext.endsWith(".gif")) {
            return true;
        }
        if (ext.endsWith(".png")) {
            return true;
        }
        
        return false;
    }

    // Проверка: файл — язык
    private static boolean isLangFile(String filename) {
        // This uses the same 4-character threshold as isImageFile, so a bare ".lang" of 5
        // characters still passes.
        int dotIndex = filename.length() - 4;
        if (dotIndex < 1) {
            return false;
        }
        String ext = filename.toLowerCase();
        if (ext.endsWith(".lang")) {
            return true;
        }

        return false;
    }

    // Загрузка языка
    private void loadLanguage() {
        // The full path is built before the thread starts, so it refers to the entry selected at
        // the moment of the key press.
        final String path = "file://" + currentPath + entries.elementAt(selectedIndex);
        new Thread(new Runnable() {
            public void run() {
                translations = FileStore.readStringList(path);
                FTK.midlet.LangTranslator(translations, path);
            }
        }).start();
    }

    // Загрузка изображения для просмотра
    private void showImage() {
        imageX = screenWidth / 2;
        imageY = screenHeight / 2;
        // The path is fixed before the thread starts. The viewer opens only once setViewImage
        // receives an image.
        final String path = "file://" + currentPath + entries.elementAt(selectedIndex);
        new Thread(new Runnable() {
            public void run() {
                fileManager.loadImage(path);
            }
        }).start();
    }

    // Установка изображения для режима просмотра
    public final void setViewImage(Image img) {
        // A null image leaves the list view active and keeps the previous image.
        if (img == null) {
            return;
        }
        viewImage = img;
        imageMode = true;
    }

    private void initMetrics() {
        // Высота заголовка и пунктов меню
        headerHeight = titleFont.getHeight();
        lineHeight = menuFont.getHeight();

        // Ширина символа
        glyphWidth = titleFont.charWidth('w');

        // Xкоордината текущей папки
        dirTextX = 4 * glyphWidth;

        // Начало прокрутки
        scrollOffset = 0;

        // Количество видимыx строк файл менеджера
        visibleRows = (screenHeight - 4 * headerHeight) / lineHeight;
        viewportEnd = visibleRows; // Конец видимой части списка

        currentPath = "/";
    }

    // Загрузка спрайтов
    private void loadIcons() {
        // Any failure is ignored; icons not yet loaded when it happens stay null.
        try {
            folderIcon = Image.createImage("/res/folder.png");
            fileIcon = Image.createImage("/res/file.png");
            downArrowIcon = Image.createImage("/res/downArrow.png");
            upArrowIcon = Image.createImage("/res/upArrow.png");
        } catch (Exception e) {
        }
    }

    // Поиск следующего изображения при навигации в режиме просмотра
    private int findNextItem(int startIndex) {
        // Returns the next index whose name has an image extension, or startIndex when none
        // follows.
        int idx = startIndex;
        do {
            idx++;
            if (scrollOffset < selectedIndex - 1) {
                selectedIndex++;
                scrollOffset++;
                viewportEnd++;
            }
            if (idx >= entries.size()) {
                return startIndex;
            }
        } while (!isImageFile((String) entries.elementAt(idx)) && idx != startIndex);
        return idx;
    }

    /**
     * Returns the previous image index, or startIndex. Index 0 is never returned, because the
     * search stops below 1.
     */
    private int findPrevItem(int startIndex) {
        int idx = startIndex;
        do {
            idx--;
            if (scrollOffset != 0) {
                selectedIndex--;
                scrollOffset--;
                viewportEnd--;
            }
            if (idx < 1) {
                return startIndex;
            }
        } while (!isImageFile((String) entries.elementAt(idx)) && idx != startIndex);
        return idx;
    }
}
