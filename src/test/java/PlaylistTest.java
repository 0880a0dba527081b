/*
 * Checks the playlist screen and its menu: saving the playlist as .m3u in either encoding and
 * reading it back, skipping missing tracks and files without a header, reordering with move,
 * playing from the list, and deleting selected or cursor tracks. Helpers work the menus as a user
 * would and read the screen's private menu state by reflection. m3u builds the exact bytes a save
 * should produce, so that saved files are compared byte for byte.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class PlaylistTest {

    /** On the playlist screen, opens its menu (unless open) and chooses its item number index. */
    static void playlistMenu(Phone phone, int index) throws Exception {
        // menuOn and menuP are the playlist screen's private open flag and item index; they are
        // read to know whether to open the menu and how many DOWN presses to send.
        if (!(Boolean) Phone.get(phone.screen(), "menuOn")) phone.key(-6);
        while ((Integer) Phone.get(phone.screen(), "menuP") != index) phone.key(Canvas.DOWN);
        phone.key(Canvas.FIRE);
    }

    /** Settings → «Кодировка плейлиста» → «Сохранить», then the playlist screen. */
    static PlaylistCanvas encoding(Phone phone, int index) throws Exception {
        phone.playerMenu(3);
        ((ChoiceGroup) ((Form) phone.screen()).get(1)).setSelectedIndex(index, true);
        phone.command("Сохранить");
        phone.playerMenu(1);
        return (PlaylistCanvas) phone.screen();
    }

    /** What saveM3u is to write for these tracks, in this encoding. */
    static byte[] m3u(String charset, String... paths) throws Exception {
        StringBuilder text = new StringBuilder("#EXTM3U\r\n");
        for (String path : paths) {
            String name = path.substring(path.lastIndexOf('/') + 1);
            // Each entry is an #EXTINF line with duration -1 and the file name without its
            // four-character extension, then the path with backslashes; every line ends in CRLF.
            text.append("#EXTINF:-1,").append(name, 0, name.length() - 4).append("\r\n")
                    .append(path.replace('/', '\\')).append("\r\n");
        }
        return text.toString().getBytes(charset);
    }

    /** The playlist's paths, in order. */
    static String[] tracks(PlayerCanvas canvas) {
        String[] tracks = new String[canvas.playlist.list.size()];
        for (int i = 0; i < tracks.length; i++) tracks[i] = canvas.playlist.list.getString(i);
        return tracks;
    }

    /** In the playlist screen, moves the cursor one place with a short press, as the scroll thread does. */
    static void step(Phone phone, int action) throws Exception {
        PlaylistCanvas list = (PlaylistCanvas) phone.screen();
        int from = list.cursorpos;
        // A short hold lets the screen's scroll thread move exactly one place, and the wait and
        // pause keep the next step from starting early.
        phone.hold(list.getKeyCode(action), 80);
        Phone.await(() -> list.cursorpos != from);
        Thread.sleep(150);
    }

    @Test
    public void savesInBothEncodingsAndOpensTheSameList() throws Exception {
        Phone phone = new Phone();
        phone.write("c/Music/Песня.mp3", Phone.mp3(40));
        phone.write("c/Music/Янтарь.mp3", Phone.mp3(40)); // 'Я' is 0x2F 0x04 in UTF-16LE
        // long paths: in UTF-16 the playlist is larger than its first buffer of 200000 bytes
        String longName = new String(new char[200]).replace('\0', 'x');
        for (int i = 0; i < 250; i++) phone.write("c/Music/" + i + longName + ".mp3", new byte[0]);
        phone.start().addTracks("c/Music/");
        PlayerCanvas canvas = phone.player();
        String[] tracks = tracks(canvas);

        PlaylistCanvas screen = encoding(phone, 0);
        // Menu item 3 opens the browser in save mode, and -6 inside c/Music/ asks for a name.
        playlistMenu(phone, 3);
        phone.cursorTo("c/");
        phone.key(Canvas.FIRE);
        phone.cursorTo("Music/");
        phone.key(Canvas.FIRE);
        phone.key(-6);
        TextBox name = (TextBox) phone.screen();
        assertEquals("Имя плейлиста", name.getTitle());
        name.setString("Мой");
        phone.command("Сохранить");
        assertSame(screen, phone.screen());
        assertEquals("Мой", screen.plistname);
        assertEquals("c/Music/", canvas.playlistFolder);
        byte[] saved = Files.readAllBytes(phone.file("c/Music/Мой.m3u").toPath());
        assertArrayEquals(m3u("windows-1251", tracks), saved);

        phone.key(-7);
        encoding(phone, 1);
        playlistMenu(phone, 3);
        // FIRE on the saved file proposes its name, and saving writes over it, now in UTF-16LE.
        phone.cursorTo("Мой.m3u");
        phone.key(Canvas.FIRE);
        assertEquals("Мой", ((TextBox) phone.screen()).getString());
        phone.command("Сохранить");
        saved = Files.readAllBytes(phone.file("c/Music/Мой.m3u").toPath());
        assertArrayEquals(m3u("utf-16le", tracks), saved);

        // Item 1 deletes the cursor track, so reopening the file with item 2 must bring back the
        // full list in order, read from a file larger than one buffer.
        playlistMenu(phone, 1);
        assertEquals(tracks.length - 1, canvas.playlist.list.size());
        playlistMenu(phone, 2);
        phone.cursorTo("Мой.m3u");
        phone.key(Canvas.FIRE);
        assertSame(screen, phone.screen());
        assertEquals(tracks.length, canvas.playlist.count);
        assertArrayEquals(tracks, tracks(canvas));
    }

    @Test
    public void missingTracksAreLeftOutAndFilesWithoutHeaderIgnored() throws Exception {
        Phone phone = new Phone();
        phone.write("c/Music/a.mp3", Phone.mp3(80));
        phone.write("c/Music/b.mp3", Phone.mp3(80));
        phone.write("c/Lists/mix.m3u", m3u("windows-1251", "c/Music/a.mp3", "c/Music/gone.mp3", "c/Music/b.mp3"));
        phone.write("c/Lists/plain.m3u", "c\\Music\\gone.mp3\r\n".getBytes());
        PlayerCanvas canvas = phone.start().player();
        phone.playerMenu(1);
        playlistMenu(phone, 2);
        phone.cursorTo("c/");
        phone.key(Canvas.FIRE);
        phone.cursorTo("Lists/");
        phone.key(Canvas.FIRE);
        phone.cursorTo("mix.m3u");
        phone.key(Canvas.FIRE);
        assertEquals("mix", ((PlaylistCanvas) phone.screen()).plistname);
        // gone.mp3 does not exist and is left out, so b moves up to index 1.
        assertEquals(2, canvas.playlist.count);
        assertEquals("c/Music/b.mp3", canvas.playlist.list.getString(1));

        playlistMenu(phone, 2);
        // plain.m3u has no #EXTM3U header, so opening it leaves the list as it was.
        phone.cursorTo("plain.m3u");
        phone.key(Canvas.FIRE);
        assertEquals(2, canvas.playlist.list.size());
        assertEquals("c/Music/a.mp3", canvas.playlist.list.getString(0));

        phone.key(-7);
        // LEFT from track 0 wraps to the last track, b, and two RIGHTs wrap back to index 1.
        phone.key(Canvas.LEFT);
        assertEquals("c/Music/b.mp3", canvas.currentTitle);
        phone.key(Canvas.RIGHT);
        phone.key(Canvas.RIGHT);
        assertEquals(1, canvas.currentIndex);
        assertEquals("c/Music/b.mp3", canvas.currentTitle);
    }

    /** Three tracks added from c/Music/, and the playlist screen shown. */
    static Phone threeTracks() throws Exception {
        Phone phone = new Phone();
        for (String name : new String[] {"a", "b", "c"}) phone.write("c/Music/" + name + ".mp3", Phone.mp3(80));
        phone.start().addTracks("c/Music/");
        phone.playerMenu(1);
        return phone;
    }

    @Test
    public void firePlaysTheTrackUnderTheCursorAndMoveReorders() throws Exception {
        Phone phone = threeTracks();
        PlaylistCanvas screen = (PlaylistCanvas) phone.screen();
        PlayerCanvas canvas = screen.playback;
        String[] tracks = tracks(canvas);

        // Item 4 starts moving the cursor track: two DOWN steps carry the first track to the end,
        // and FIRE drops it there.
        playlistMenu(phone, 4);
        step(phone, Canvas.DOWN);
        step(phone, Canvas.DOWN);
        phone.key(Canvas.FIRE);
        assertEquals(tracks[1], canvas.playlist.list.getString(0));
        assertEquals(tracks[2], canvas.playlist.list.getString(1));
        assertEquals(tracks[0], canvas.playlist.list.getString(2));

        // FIRE outside move mode plays the track under the cursor, index 1, and the list stays
        // shown.
        step(phone, Canvas.UP);
        phone.key(Canvas.FIRE);
        assertTrue(canvas.player.playing);
        assertEquals(1, canvas.currentIndex);
        assertEquals(tracks[2], canvas.currentTitle);
        assertSame(screen, phone.screen());
    }

    @Test
    public void deleteRemovesSelectedOrCursorTrackAndEmptyListIgnoresDeleteAndMove() throws Exception {
        Phone phone = threeTracks();
        PlaylistCanvas screen = (PlaylistCanvas) phone.screen();
        PlayerCanvas canvas = screen.playback;
        String[] tracks = tracks(canvas);

        // '#' selects all tracks and a second '#' clears them. Each '*' toggles the cursor track
        // and steps down, so after the cursor wraps the marks land on tracks 1 and 0.
        phone.key('#');
        assertArrayEquals(new boolean[] {true, true, true}, screen.selected);
        phone.key('#');
        step(phone, Canvas.DOWN);
        phone.hold('*', 80);
        Phone.await(() -> screen.cursorpos == 2);
        step(phone, Canvas.DOWN);
        phone.hold('*', 80);
        Phone.await(() -> screen.cursorpos == 1);
        assertArrayEquals(new boolean[] {true, true, false}, screen.selected);
        playlistMenu(phone, 1);
        assertEquals(1, canvas.playlist.count);
        assertEquals(tracks[2], canvas.playlist.list.getString(0));

        // With nothing selected, delete removes the cursor track. On the empty list, delete and
        // move do nothing and moving stays false.
        playlistMenu(phone, 1);
        assertEquals(0, canvas.playlist.list.size());
        playlistMenu(phone, 1);
        playlistMenu(phone, 4);
        assertFalse((Boolean) Phone.get(screen, "moving"));
        assertEquals(0, screen.count);
        assertSame(screen, phone.screen());
    }
}
