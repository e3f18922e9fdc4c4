/*
 * Runs a MIDlet that opens on a FileBrowser and offers two more screens: a help form that shows a
 * packaged text resource, and a step-by-step editor for an array of strings that is then written
 * to a file. DrawText and LangTranslator build and show their forms. After that, commandAction
 * drives every later screen change, telling screens apart by comparing the Displayable with the
 * stored forms. The editor keeps its position in currentIndex and lastIndex and its edits in
 * translations. The save branch hands translations to FileAccess.writeStringList on a separate
 * thread before returning to a new FileBrowser.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class FTK
        extends MIDlet
        implements CommandListener
{
    /**
     * Shared display, also used by ModelCanvas to switch screens; it is set on the first startApp
     * and kept across pauses.
     */
    public static Display display;
    private Displayable currentScreen;
    private Command backCommand = new Command("Назад", Command.SCREEN, 1);
    private Command nextCommand = new Command("Далее", Command.OK, 2);
    /**
     * Save appears on two screens: on the translator it opens saveForm, and on saveForm it writes
     * the file; commandAction tells them apart by the source Displayable.
     */
    private Command saveCommand = new Command("Сохранить", Command.BACK, 3);
    private Command exitCommand = new Command("Выход", Command.EXIT, 4);
    private Form helpForm;
    private Form translatorForm;
    private Form saveForm;
    private TextField fileNameField;
    private TextField textField;
    private StringItem helpItem;
    /**
     * Once LangTranslator runs, this is the same array as sourceStrings, so a stored edit replaces
     * the source entry and is shown again when the user steps back to it.
     */
    private String[] translations;
    private String[] sourceStrings;
    private String defaultFileName;
    private int currentIndex = 0;
    /**
     * Highest valid index, shown as the second number in each field label; with three strings the
     * labels run from "0 из 2" to "2 из 2".
     */
    private int lastIndex;
    public static FTK midlet;

    public FTK()
    {
        // The instance created by the platform, reachable statically as FTK.midlet.
        midlet = this;
    }

    public void startApp()
    {
        if (display == null)
        {
            display = Display.getDisplay(this);
        }
        // The first start shows a FileBrowser(null, 0); a resume keeps the screen that was
        // current, such as the translator with its edits.
        if (display.getCurrent() == null)
        {
            currentScreen = new FileBrowser(null, 0);
            display.setCurrent(currentScreen);
        }
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
        notifyDestroyed();
    }

    /**
     * Reads the named resource from the JAR root and shows it as one StringItem on a new help
     * form, whose Back command returns to a fresh FileBrowser. If the resource is missing,
     * readResource prints its error and the text is empty.
     */
    public void DrawText(String filename)
    {
        helpForm = new Form("Помощь");
        helpForm.addCommand(backCommand);
        helpForm.setCommandListener(this);
        String srcString = readResource("/" + filename);
        helpItem = new StringItem(null, srcString);
        helpForm.append(helpItem);
        display.setCurrent(helpForm);
    }

    /**
     * Starts the editor on the given strings and keeps fileName as the name prefilled in the save
     * form. The form opens with Next, Save and Exit but no Back; Back is added only after the
     * first Next.
     */
    public void LangTranslator(String[] strings, String fileName)
    {
        this.sourceStrings = strings;
        this.defaultFileName = fileName;

        lastIndex = sourceStrings.length - 1;
        this.translations = strings;
        translatorForm = new Form("LangTranslator");
        // currentIndex is not reset here; it relies on the exit and save branches having set it to
        // 0. A source string longer than 4096 characters makes this constructor throw
        // IllegalArgumentException, as for the other entries.
        textField = new TextField(Integer.toString(currentIndex) + " из "
                                  + Integer.toString(lastIndex),
                                  sourceStrings[currentIndex], 4096, TextField.ANY);
        translatorForm.append(textField);
        translatorForm.addCommand(nextCommand);
        translatorForm.addCommand(saveCommand);
        translatorForm.addCommand(exitCommand);
        translatorForm.setCommandListener(this);
        display.setCurrent(translatorForm);
    }

    /**
     * Decodes a resource byte by byte into a String. Bytes below 192 keep their value as the char
     * code, and 192 to 255 become 1040 to 1103, so byte 192 reads as char 1040. Any read error is
     * printed, and the text read so far is returned.
     */
    private String readResource(String fileName)
    {
        DataInputStream dataInputStream = new DataInputStream(getClass().
                getResourceAsStream(fileName));
        StringBuffer buffer = new StringBuffer();

        int i = 0;
        try
        {
            // Bytes 192..255 are Windows-1251 Cyrillic letters, shifted to their Unicode range
            while ( (i = dataInputStream.read()) != -1)
            {
                buffer.append( (char) ( (i < 192 || i > 255) ? i : i + 848));
            }
            dataInputStream.close();
        }
        catch (Exception e)
        {
            System.err.println("ERROR in getText() " + e);
        }

        return buffer.toString();
    }

    /**
     * Handles every command of the help, translator and save forms. The checks are separate ifs
     * rather than an else chain, but each one requires both its form and its command, so one call
     * runs at most one branch.
     */
    public void commandAction(Command c, Displayable d)
    {
        if (d == helpForm && c == this.backCommand)
        {
            currentScreen = new FileBrowser(null, 0);
            display.setCurrent(currentScreen);
        }
        if (d == translatorForm && c == nextCommand)
        {
            // Stores the field's text before the form is cleared, so the edit survives the move;
            // the Back and Save branches begin with the same step.
            this.translations[currentIndex] = textField.getString();
            System.out.println(this.translations[currentIndex]);

            // The form is rebuilt rather than updated: the old field is dropped and Next and Back
            // are removed, then re-added as the new position allows. Removing a command the form
            // does not have changes nothing.
            translatorForm.deleteAll();
            translatorForm.removeCommand(nextCommand);
            translatorForm.removeCommand(backCommand);

            if (currentIndex < this.sourceStrings.length - 1)
            {
                currentIndex = currentIndex + 1;
                textField = new TextField(Integer.toString(currentIndex) +
                                          " из " +
                                          Integer.toString(lastIndex),
                                          this.sourceStrings[currentIndex],
                                          4096, TextField.ANY);
                translatorForm.append(textField);
                translatorForm.addCommand(nextCommand);
                translatorForm.addCommand(backCommand);
            }
            else
            {
                // At the last entry the same string is shown again with only Back, so Next stays
                // gone until the user steps back; with three strings, Next at index 2 redisplays
                // "2 из 2".
                textField = new TextField(Integer.toString(currentIndex) +
                                          " из " +
                                          Integer.toString(lastIndex),
                                          this.sourceStrings[currentIndex],
                                          4096, TextField.ANY);
                translatorForm.append(textField);
                translatorForm.addCommand(backCommand);
            }
        }

        if (d == translatorForm && c == this.backCommand)
        {
            this.translations[currentIndex] = textField.getString();
            System.out.println(this.translations[currentIndex]);

            translatorForm.deleteAll();
            translatorForm.removeCommand(nextCommand);
            translatorForm.removeCommand(backCommand);

            if (currentIndex > 0)
            {
                currentIndex = currentIndex - 1;
                textField = new TextField(Integer.toString(currentIndex) +
                                          " из " +
                                          Integer.toString(lastIndex),
                                          this.sourceStrings[currentIndex],
                                          4096, TextField.ANY);
                translatorForm.append(textField);
                translatorForm.addCommand(nextCommand);
                translatorForm.addCommand(backCommand);
            }
            else
            {
                // At the first entry it is shown again with only Next, and Back is withdrawn.
                textField = new TextField(Integer.toString(currentIndex) +
                                          " из " +
                                          Integer.toString(lastIndex),
                                          this.sourceStrings[currentIndex],
                                          4096, TextField.ANY);
                translatorForm.append(textField);
                translatorForm.addCommand(nextCommand);
            }
        }

        // Leaves without saving: all four commands come off the form, and both indices return to 0
        // so the next LangTranslator starts at the first entry. Edits already stored remain in the
        // array.
        if (d == translatorForm && c == this.exitCommand)
        {
            translatorForm.deleteAll();
            translatorForm.removeCommand(nextCommand);
            translatorForm.removeCommand(backCommand);
            translatorForm.removeCommand(exitCommand);
            translatorForm.removeCommand(saveCommand);
            currentIndex = 0;
            lastIndex = 0;
            currentScreen = new FileBrowser(null, 0);
            display.setCurrent(currentScreen);
        }

        // Unlike Exit, this first stores the current field, then clears the editor and asks for a
        // file name prefilled with defaultFileName, limited to 256 characters.
        if (d == translatorForm && c == this.saveCommand)
        {
            this.translations[currentIndex] = textField.getString();
            translatorForm.deleteAll();
            translatorForm.removeCommand(nextCommand);
            translatorForm.removeCommand(backCommand);
            translatorForm.removeCommand(exitCommand);
            translatorForm.removeCommand(saveCommand);
            currentIndex = 0;
            lastIndex = 0;
            saveForm = new Form("Сохранить");
            fileNameField = new TextField("Файл", defaultFileName, 256, TextField.ANY);
            saveForm.append(fileNameField);
            saveForm.addCommand(saveCommand);
            saveForm.setCommandListener(this);
            display.setCurrent(saveForm);
        }

        if (d == saveForm && c == this.saveCommand)
        {
            // Read before deleteAll removes the field; writeStringList uses the text as-is as the
            // connection URL.
            final String fileName = fileNameField.getString();
            saveForm.deleteAll();
            saveForm.removeCommand(saveCommand);
            currentIndex = 0;
            lastIndex = 0;
            (new Thread(new Runnable()
            {
                public final void run()
                {
                    FileAccess.writeStringList(translations, fileName);
                }
            })).start();
            currentScreen = new FileBrowser(null, 0);
            display.setCurrent(currentScreen);
        }
    }
}
