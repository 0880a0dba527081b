import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class BrowserTest {

    /** Opens the player's menu and chooses its item number index (the menu keeps its last place). */
    static void playerMenu(Phone phone, int index) throws Exception {
        phone.key(-6);
        while ((Integer) Phone.get(phone.player(), "menuIndex") != index) phone.key(Canvas.DOWN);
        phone.key(Canvas.FIRE);
    }

    /** In the browser shown, moves the cursor to this name. */
    static void cursorTo(Phone phone, String name) throws Exception {
        Browser browser = (Browser) phone.screen();
        for (int i = 0; i < browser.count && !browser.filez[browser.cursorpos].equals(name); i++) phone.key(Canvas.DOWN);
        assertEquals(name, browser.filez[browser.cursorpos]);
    }

    /** Writes c/Music/a.mp3, b.mp3, c.mp3 and starts; returns the phone with its player screen. */
    static Phone withMusic() throws Exception {
        Phone phone = new Phone();
        for (String name : new String[] {"a", "b", "c"}) phone.write("c/Music/" + name + ".mp3", Phone.mp3(40));
        phone.write("c/Music/notes.txt", new byte[1]);
        return phone.start();
    }

    static void addTracks(Phone phone) throws Exception {
        playerMenu(phone, 0);
        cursorTo(phone, "c/");
        phone.key(Canvas.FIRE);
        cursorTo(phone, "Music/");
        phone.key(Canvas.FIRE);
        phone.key('*');
        phone.key('*');
        phone.key(-6);
    }

    @Test
    public void startShowsThePlayerScreen() throws Exception {
        assertTrue(new Phone().start().screen() instanceof PlayerCanvas);
    }

    @Test
    public void startWithoutFileSystemShowsError() throws Exception {
        assertEquals("Ошибка !", ((Alert) new Phone().start(false).screen()).getTitle());
    }

    @Test
    public void addTracksListsFoldersAndAddsSelectedOrCursorFile() throws Exception {
        Phone phone = withMusic();
        PlayerCanvas player = phone.player();
        Browser browser = player.browser;
        playerMenu(phone, 0);
        assertSame(browser, phone.screen());
        assertEquals("", browser.folder);
        cursorTo(phone, "c/");
        phone.key(Canvas.FIRE);
        cursorTo(phone, "Music/");
        phone.key(Canvas.FIRE);
        assertEquals("c/Music/", browser.folder);
        assertEquals(3, browser.count);
        String[] listed = browser.filez.clone();
        phone.key('*');
        phone.key('*');
        phone.key(-6);

        assertSame(player, phone.screen());
        assertEquals(2, player.playlist.count);
        assertEquals("c/Music/" + listed[0], player.playlist.list.getString(0));
        assertEquals("c/Music/" + listed[1], player.playlist.list.getString(1));
        assertEquals("c/Music/", player.album);

        // from the playlist's menu, in the last folder, with nothing selected: the file under the cursor
        playerMenu(phone, 1);
        PlaylistCanvas playlist = (PlaylistCanvas) phone.screen();
        phone.key(-6);
        phone.key(Canvas.FIRE);
        assertEquals("c/Music/", browser.folder);
        cursorTo(phone, listed[2]);
        phone.key(Canvas.FIRE);
        assertSame(playlist, phone.screen());
        assertEquals(3, playlist.count);
        assertEquals("c/Music/" + listed[2], player.playlist.list.getString(2));

        // '#' inverts the selection of the files, not of the folders
        phone.key(-6);
        phone.key(Canvas.FIRE);
        phone.key('#');
        assertArrayEquals(new boolean[] {true, true, true}, browser.selected);
        // up one folder at a time, and from the roots back to the screen that opened the browser
        phone.key(-7);
        assertEquals("c/", browser.folder);
        assertFalse(browser.selected[0]);
        phone.key(-7);
        assertEquals("", browser.folder);
        phone.key(-7);
        assertSame(playlist, phone.screen());
        assertEquals(3, player.playlist.list.size());
    }

    @Test
    public void exitKeepsPlaylistVolumeFolderAndSettings() throws Exception {
        Phone phone = withMusic();
        addTracks(phone);
        phone.key(Canvas.UP);
        playerMenu(phone, 3);
        ((ChoiceGroup) ((Form) phone.screen()).get(1)).setSelectedIndex(0, true);
        phone.command("Сохранить");
        phone.key(-7);

        PlayerCanvas player = phone.start().player();
        assertEquals(2, player.playlist.list.size());
        assertEquals(2, player.playlist.count);
        assertEquals(55, player.player.volume);
        assertEquals("c/Music/", player.album);
        assertEquals(0, player.settings[1]);
    }

    @Test
    public void settingsSaveKeepsBacklightAndEncodingAndAboutShowsInformation() throws Exception {
        Phone phone = new Phone().start();
        playerMenu(phone, 3);
        Form settings = (Form) phone.screen();
        ((ChoiceGroup) settings.get(0)).setSelectedIndex(2, true);
        ((ChoiceGroup) settings.get(1)).setSelectedIndex(0, true);
        phone.command("Сохранить");
        assertTrue(phone.screen() instanceof PlayerCanvas);

        phone.start();
        assertArrayEquals(new byte[] {2, 0, 0, 0, 0}, phone.player().settings);
        playerMenu(phone, 3);
        settings = (Form) phone.screen();
        assertEquals(2, ((ChoiceGroup) settings.get(0)).getSelectedIndex());
        assertEquals(0, ((ChoiceGroup) settings.get(1)).getSelectedIndex());
        phone.command("Назад");
        playerMenu(phone, 4);
        assertEquals("Информация", ((Form) phone.screen()).getTitle());
    }
}
