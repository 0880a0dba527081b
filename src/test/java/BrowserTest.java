/*
 * Drives the real MIDlet through Phone in a headless emulator to check startup, the browser's
 * add-tracks flow, and that settings, volume and the playlist survive a restart. Each test starts
 * its own phone with a fresh home folder, so the files written before start() are what the browser
 * lists.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class BrowserTest {

    /** Writes c/Music/a.mp3, b.mp3, c.mp3 and starts; returns the phone with its player screen. */
    static Phone withMusic() throws Exception {
        Phone phone = new Phone();
        for (String name : new String[] {"a", "b", "c"}) phone.write("c/Music/" + name + ".mp3", Phone.mp3(40));
        // notes.txt is neither a folder nor an .mp3, so c/Music/ lists exactly three entries.
        phone.write("c/Music/notes.txt", new byte[1]);
        return phone.start();
    }

    @Test
    public void startShowsThePlayerScreenWithTheLocalTime() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Australia/Adelaide")); // UTC+9:30, in summer +10:30
        try {
            assertTrue(new Phone().start().screen() instanceof PlayerCanvas);
            Method clock = PlayerCanvas.class.getDeclaredMethod("currentClock");
            clock.setAccessible(true);
            SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
            String before = format.format(new Date());
            String shown = (String) clock.invoke(null);
            String after = format.format(new Date());
            // The clock is read between two formatted times, so a second boundary passed during
            // the call still matches one of them.
            assertTrue(shown, shown.equals(before) || shown.equals(after));
        } finally {
            TimeZone.setDefault(zone);
        }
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
        phone.playerMenu(0);
        assertSame(browser, phone.screen());
        assertEquals("", browser.folder);
        phone.cursorTo("c/");
        phone.key(Canvas.FIRE);
        phone.cursorTo("Music/");
        phone.key(Canvas.FIRE);
        assertEquals("c/Music/", browser.folder);
        assertEquals(3, browser.count);
        // Copied because the listing order comes from the file system and the arrays are replaced
        // on every relist.
        String[] listed = browser.filez.clone();
        // Each '*' selects the file under the cursor and steps down, so the first two files are
        // selected and then added by -6.
        phone.key('*');
        phone.key('*');
        phone.key(-6);

        assertSame(player, phone.screen());
        assertEquals(2, player.playlist.count);
        assertEquals("c/Music/" + listed[0], player.playlist.list.getString(0));
        assertEquals("c/Music/" + listed[1], player.playlist.list.getString(1));
        assertEquals("c/Music/", player.musicFolder);

        // from the playlist's menu, in the last folder, with nothing selected: the file under the cursor
        phone.playerMenu(1);
        PlaylistCanvas playlist = (PlaylistCanvas) phone.screen();
        phone.key(-6);
        // Opens the playlist's menu and its first item; the browser reopens in c/Music/, the
        // folder tracks were last added from.
        phone.key(Canvas.FIRE);
        assertEquals("c/Music/", browser.folder);
        phone.cursorTo(listed[2]);
        // FIRE on a file with nothing selected adds just that file.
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
        // Going up relists, which clears the selection.
        assertFalse(browser.selected[0]);
        phone.key(-7);
        assertEquals("", browser.folder);
        phone.key(-7);
        assertSame(playlist, phone.screen());
        // Leaving from the roots adds nothing to the playlist.
        assertEquals(3, player.playlist.list.size());
    }

    @Test
    public void exitKeepsPlaylistVolumeFolderAndSettings() throws Exception {
        Phone phone = withMusic();
        phone.addTracks("c/Music/");
        // UP on the player screen raises the volume, which must come back as 55 after the restart.
        phone.key(Canvas.UP);
        phone.playerMenu(3);
        ((ChoiceGroup) ((Form) phone.screen()).get(1)).setSelectedIndex(0, true);
        phone.command("Сохранить");
        phone.key(-7);

        // A second start in the same home must restore what was saved before -7 left the player.
        PlayerCanvas player = phone.start().player();
        assertEquals(3, player.playlist.list.size());
        assertEquals(3, player.playlist.count);
        assertEquals(55, player.player.volume);
        assertEquals("c/Music/", player.musicFolder);
        assertEquals(0, player.settings[1]);
    }

    @Test
    public void settingsSaveKeepsBacklightAndEncodingAndAboutShowsInformation() throws Exception {
        Phone phone = new Phone().start();
        phone.playerMenu(3);
        Form settings = (Form) phone.screen();
        ((ChoiceGroup) settings.get(0)).setSelectedIndex(2, true);
        ((ChoiceGroup) settings.get(1)).setSelectedIndex(0, true);
        phone.command("Сохранить");
        assertTrue(phone.screen() instanceof PlayerCanvas);

        phone.start();
        // The settings bytes hold the two choices made, and the others stay 0.
        assertArrayEquals(new byte[] {2, 0, 0, 0, 0}, phone.player().settings);
        phone.playerMenu(3);
        settings = (Form) phone.screen();
        assertEquals(2, ((ChoiceGroup) settings.get(0)).getSelectedIndex());
        assertEquals(0, ((ChoiceGroup) settings.get(1)).getSelectedIndex());
        phone.command("Назад");
        phone.playerMenu(4);
        assertEquals("Информация", ((Form) phone.screen()).getTitle());
    }
}
