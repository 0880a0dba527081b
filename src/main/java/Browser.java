/*
 * Lets the user walk the phone's file roots and folders and pick files for one of four jobs,
 * chosen by mode: adding .mp3 tracks to the playlist, editing an .mp3's ID3 tag, opening an .m3u
 * playlist, or saving the playlist as .m3u. setMode must run first, because it picks the start
 * folder and calls makelist, which fills filez, selected and count and resets the cursor; paint
 * and keyPressed then read those arrays. Entering a folder appends its name to folder, going up
 * trims the last segment, and each change relists. Finished jobs update the shared playlist,
 * canvas and playlistScreen objects and return to previousScreen.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class Browser extends Canvas implements CommandListener {

    /**
     * One flag per entry of filez, by index; it is replaced with all false on every relist, so a
     * selection never survives a folder change.
     */
    public boolean[] selected;
    private Font F;
    private Font bF;
    private int h;
    private int bh;
    public int count;
    public String[] filez;
    /**
     * Index into filez of the highlighted entry; moveCursor keeps it in 0..count-1 and makelist
     * resets it to 0.
     */
    public int cursorpos;
    public PlaylistManager playlist;
    public Id3Tag metadata;
    public PlayerCanvas canvas;
    public AudioPlayer player;
    public PlaylistCanvas playlistScreen;
    public Display display;
    public Displayable previousScreen;
    /**
     * Job of the browser and also an index into titles: 0 add tracks, 1 tag editor, 2 open
     * playlist, 3 save playlist; modes 0 and 1 list .mp3 files, modes 2 and 3 list .m3u files.
     */
    public byte mode;

    // Folder to open, root-relative ("c/Music/"); empty: the roots
    public String startFolder = "";
    // Folder listed now; empty: the roots
    public String folder = "";

    /**
     * Index of the entry drawn in the top row; moveCursor shifts it so that the cursor stays among
     * the totvis rows shown.
     */
    private int firstVisible;
    private int totvis;
    private int titleHeight;
    private String[] titles = {"Добавить треки",
            "Редактор тегов",
            "Открыть плейлист",
            "Сохранить плейлист"};
    private Command backCommand = new Command("Назад", Command.BACK, 1);
    private Command saveCommand = new Command("Сохранить", Command.OK, 1);

    // Tag editor: the file being edited and its fields
    private String path;
    private Form tagForm;
    private TextField[] fields;
    private String[] labels = {"Название", "Исполнитель", "Альбом", "Год", "Жанр"};
    // Name of the playlist to save
    private TextBox nameBox;

    // Lists the folders of the current folder and, by mode, its .mp3 or .m3u files
    private void makelist() {
        Vector v = new Vector();
        String ext = mode < 2 ? ".mp3" : ".m3u";
        FileConnection fc = null;
        try {
            Enumeration e;
            if(folder.equals(""))
                e = FileSystemRegistry.listRoots();
            else
            {
                fc = (FileConnection)Connector.open("file:///" + folder);
                e = fc.list();
            }
            while(e.hasMoreElements()) {
                String s = (String)e.nextElement();
                // Names ending in '/' are folders, and the roots too, and are always kept; files
                // are matched on their lower-cased name, so A.MP3 is kept as well.
                if(s.endsWith("/") || s.toLowerCase().endsWith(ext))
                    v.addElement(s);
            }
        } catch(Exception _ex) { }
        try {
            if(fc != null)
                fc.close();
        } catch(Exception _ex) { }

        count = v.size();
        filez = new String[count];
        v.copyInto(filez);
        // New arrays and a cursor at the top, because the old indexes mean nothing in the new
        // list.
        selected = new boolean[count];
        cursorpos = 0;
        firstVisible = 0;
        repaint();
    }

    public Browser(Display _display) {
        F = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        bF = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        bh = bF.getHeight();
        h = F.getHeight();
        titleHeight = 2 * (bh + 4);
        // Items that fit between title and status bar
        totvis = (317 - (h + 4) - titleHeight) / bh;
        setFullScreenMode(true);
        display = _display;
    }

    public final void setMode(byte bt) {
        mode = bt;
        folder = startFolder;
        // A saved folder that no longer exists falls back to the roots.
        if(!AudioPlayer.fileExists(folder))
            folder = "";
        makelist();
    }

    public final void paint(Graphics g) {
        int w = getWidth();
        int height = getHeight();
        g.setColor(0);
        g.fillRect(0, 0, w, height);

        g.setColor(255);
        g.fillRect(0, 0, w, titleHeight);
        g.setFont(bF);
        g.setColor(16777215);
        g.drawString(titles[mode], 16, 2, 20);
        g.drawString("/" + folder, 2, bh + 6, 20);

        // At most totvis rows are drawn, starting at firstVisible; later entries are reached by
        // scrolling.
        int i = count <= totvis ? count : totvis;
        for(int y = 0; y < i; y++)
        {
            if(selected[firstVisible + y])
                g.setColor(0xff0000);
            else
                g.setColor(filez[firstVisible + y].endsWith("/") ? 65535 : 65280);
            g.drawString(filez[firstVisible + y], 30, titleHeight + 2 + y * bh, 20);
        }
        g.setColor(16776960);
        if(count != 0)
            g.drawRect(1, titleHeight + 3 + (cursorpos - firstVisible) * bh, w - 2, bh + 1);

        g.setFont(F);
        g.setColor(0x808080);
        g.fillRect(0, height - h - 4, w, h + 4);
        g.setColor(0xffffff);
        // The left label appears only where key -6 does something: adding in mode 0, and saving in
        // mode 3 once inside a folder.
        if(mode == 0)
            g.drawString("ДОБАВИТЬ", 2, height - h - 2, 20);
        if(mode == 3 && !folder.equals(""))
            g.drawString("СОХРАНИТЬ", 2, height - h - 2, 20);
        g.drawString("НАЗАД", w - F.stringWidth("НАЗАД") - 2, height - h - 2, 20);
    }

    private void moveCursor(int d) {
        if(count == 0)
            return;
        // Adding count before the modulo lets d = -1 wrap: with count 3 and cursor 0, (0 - 1 + 3)
        // % 3 = 2, the last entry.
        cursorpos = (cursorpos + d + count) % count;
        if(cursorpos < firstVisible)
            firstVisible = cursorpos;
        // A cursor past the bottom row scrolls the list so it becomes the bottom row: with totvis
        // 18 and cursor 20, firstVisible becomes 3.
        if(cursorpos - firstVisible >= totvis)
            firstVisible = cursorpos - totvis + 1;
        repaint();
    }

    // Appends the selected files, or the file under the cursor when none is selected
    private void addTracks() {
        boolean anySelected = false;
        for(int i = 0; i < count; i++)
            if(selected[i])
                anySelected = true;

        for(int i = 0; i < count; i++)
        {
            // Folders are never added. With nothing selected only the cursor entry counts, so a
            // cursor on a folder adds nothing.
            if(!filez[i].endsWith("/") && (selected[i] && anySelected || !anySelected && i == cursorpos))
                playlist.list.append(folder + filez[i], null);
        }
        playlist.count = playlist.list.size();
        canvas.musicFolder = folder;
        playlistScreen.setMode((byte)0);
        display.setCurrent(previousScreen);
    }

    // Shows the file's ID3 tag in a form
    private void editTags() {
        path = folder + filez[cursorpos];
        // The encoding comes from the player canvas before reading, so the tag text is decoded
        // with the current setting.
        metadata.encoding = canvas.platform;
        metadata.readFileSized(path);
        String[] values = {metadata.title, metadata.artist, metadata.album, metadata.year, metadata.genre};
        tagForm = new Form(titles[1]);
        fields = new TextField[5];
        for(int i = 0; i < 5; i++)
        {
            fields[i] = new TextField(labels[i], values[i], 255, TextField.ANY);
            tagForm.append(fields[i]);
        }
        tagForm.addCommand(backCommand);
        tagForm.addCommand(saveCommand);
        tagForm.setCommandListener(this);
        display.setCurrent(tagForm);
    }

    // Writes the new ID3v2.3 tag in place of the old one, ahead of the rest of the file
    private void saveTags() {
        String[] values = new String[5];
        for(int i = 0; i < 5; i++)
            values[i] = fields[i].getString().length() == 0 ? null : fields[i].getString();
        metadata.title = values[0];
        metadata.artist = values[1];
        metadata.album = values[2];
        metadata.year = values[3];
        metadata.genre = values[4];
        metadata.trimFields();
        int size = metadata.buildTag();
        FileConnection fc = null;
        InputStream is = null;
        OutputStream os = null;
        try {
            fc = (FileConnection)Connector.open("file:///" + path);
            // The audio after the old tag (existingsize bytes, set by readFileSized) is read whole
            // into memory before the output stream opens, since writing starts at the file's
            // beginning and would overwrite bytes not yet read.
            byte[] rest = new byte[(int)fc.fileSize() - metadata.existingsize];
            is = fc.openInputStream();
            is.skip(metadata.existingsize);
            int n = 0;
            int r;
            // read may return fewer bytes than asked, so the loop repeats until the buffer is full
            // or the stream ends; n is what was actually read.
            while(n < rest.length && (r = is.read(rest, n, rest.length - n)) > 0)
                n += r;
            is.close();
            os = fc.openOutputStream();
            os.write(metadata.metadata, 0, size);
            os.write(rest, 0, n);
            os.close();
            fc.close();
        } catch(Exception _ex) {
            // On failure whatever was opened is closed, and the screen still goes back to the
            // browser.
            try {
                if(is != null)
                    is.close();
                if(os != null)
                    os.close();
                if(fc != null)
                    fc.close();
            } catch(Exception ex) { }
        }
        canvas.musicFolder = folder;
        display.setCurrent(this);
    }

    // Loads the .m3u file under the cursor as the playlist
    private void openPlaylist() {
        String name = filez[cursorpos];
        playlist.loadM3u(folder + name);
        // Drops the four-character .m3u extension to get the playlist name.
        playlistScreen.plistname = name.substring(0, name.length() - 4);
        canvas.playlistFolder = folder;
        canvas.currentIndex = 0;
        playlistScreen.setMode((byte)0);
        display.setCurrent(previousScreen);
    }

    /**
     * Shared by both save paths: key -6 in mode 3 proposes the current playlist name, and FIRE on
     * an .m3u file proposes that file's name so it is saved over.
     */
    private void askName(String name) {
        nameBox = new TextBox("Имя плейлиста", name, 255, TextField.ANY);
        nameBox.addCommand(backCommand);
        nameBox.addCommand(saveCommand);
        nameBox.setCommandListener(this);
        display.setCurrent(nameBox);
    }

    // Saves the playlist as an .m3u file in the current folder
    private void savePlaylist() {
        String name = nameBox.getString();
        playlist.saveM3u(folder + name + ".m3u");
        playlistScreen.plistname = name;
        canvas.playlistFolder = folder;
        display.setCurrent(previousScreen);
    }

    public final void commandAction(Command cmd, Displayable dp) {
        // saveCommand and backCommand are shared by the tag form and the name box, so the screen
        // passed in tells which save to run; back from either returns to the list.
        if(cmd == saveCommand && dp == tagForm)
            saveTags();
        else
        if(cmd == saveCommand)
            savePlaylist();
        else
            display.setCurrent(this);
    }

    protected final void keyPressed(int i) {
        int j;
        canvas.idleTicks = 0L;
        switch(i)
        {
        case -7:
            // At the roots, -7 leaves the browser instead of going up.
            if(folder.equals(""))
            {
                display.setCurrent(previousScreen);
                break;
            }
            // Strips the last segment. For "c/Music/" the search for '/' starts before the
            // trailing one and finds index 1, which leaves "c/"; for "c/" it finds none, and -1 +
            // 1 = 0 gives the roots.
            folder = folder.substring(0, folder.lastIndexOf('/', folder.length() - 2) + 1);
            makelist();
            break;

        case -6:
            if(mode == 0)
                addTracks();
            if(mode == 3 && !folder.equals(""))
                askName(playlistScreen.plistname);
            break;

        case KEY_POUND:
            // Inverts the flag of every file, while folders stay unselected.
            for(int k = 0; k < count; k++)
                if(!filez[k].endsWith("/"))
                    selected[k] = !selected[k];
            repaint();
            break;

        case KEY_STAR:
            // Toggles the file under the cursor and then steps down, so repeated presses mark
            // consecutive files.
            if(count != 0 && !filez[cursorpos].endsWith("/"))
                selected[cursorpos] = !selected[cursorpos];
            moveCursor(1);
            break;

        default:
            if((j = getGameAction(i)) == UP)
                moveCursor(-1);
            else
            if(j == DOWN)
                moveCursor(1);
            else
            if(j == FIRE && count != 0)
            {
                // FIRE on a folder enters it in every mode; on a file it runs the mode's job.
                if(filez[cursorpos].endsWith("/"))
                {
                    folder += filez[cursorpos];
                    makelist();
                } else
                if(mode == 0)
                    addTracks();
                else
                if(mode == 1)
                    editTags();
                else
                if(mode == 2)
                    openPlaylist();
                else
                    askName(filez[cursorpos].substring(0, filez[cursorpos].length() - 4));
            }
            break;
        }
    }
}
