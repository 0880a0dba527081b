/*
 * Checks playback on the player screen with generated constant-bitrate MP3 tracks: play, pause and
 * resume, stop, next and previous with wrap-around, volume limits, seeking by holding keys, moving
 * on at a track's end, folders with Cyrillic names, and the cases with no tracks or no valid
 * frames. Tracks are written before start() and added with Phone.addTracks. Each check either
 * waits on the emulator's event queue or polls with Phone.await for work done on other threads.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.Test;

public class PlaybackTest {

    /** Two tagged tracks of this many frames (26 ms each) in c/Music/, added to the playlist. */
    static Phone twoTracks(String folder, int frames) throws Exception {
        Phone phone = new Phone();
        // ID3v2.3 tags with text frames sit in front of the audio, so tag parsing runs before
        // playback.
        phone.write(folder + "a.mp3", Phone.tagged(3, frames, "TIT2", "Первая", "TPE1", "Артист"));
        phone.write(folder + "b.mp3", Phone.tagged(3, frames, "TIT2", "Вторая"));
        phone.start().addTracks(folder);
        return phone;
    }

    @Test
    public void firePlaysPausesResumesAndStopResets() throws Exception {
        Phone phone = twoTracks("c/Music/", 80);
        PlayerCanvas canvas = phone.player();
        AudioPlayer player = canvas.player;
        phone.key(Canvas.FIRE);
        assertTrue(player.playing);
        assertEquals(Player.STARTED, player.player.getState());
        assertEquals(canvas.playlist.list.getString(0), canvas.currentTitle);
        // 80 frames of about 26 ms each come to just over 2 s, which is 2089 ms, shown as 00:02.
        assertEquals(2089, player.duration / 1000);
        assertEquals("00:02", canvas.totalTime);
        assertEquals("128kbps", player.bitrateLabel);

        phone.key(Canvas.FIRE);
        assertTrue(player.paused);
        // While paused, the media time must not move over 300 ms; after resuming, it must.
        long held = player.player.getMediaTime();
        Thread.sleep(300);
        assertEquals(held, player.player.getMediaTime());
        phone.key(Canvas.FIRE);
        assertFalse(player.paused);
        Thread.sleep(300);
        assertTrue(player.player.getMediaTime() > held);
        Phone.await(() -> canvas.progressPixels > 0);
        assertTrue(canvas.progressPixels > 0);

        // -7 stops playback: the player is released, elapsed time and progress reset, and the same
        // screen stays shown.
        phone.key(-7);
        assertFalse(player.playing);
        assertNull(player.player);
        assertEquals("00:00", canvas.elapsedTime);
        assertEquals(0, canvas.progressPixels);
        assertSame(canvas, phone.screen());
    }

    @Test
    public void nextPreviousWrapAndVolumeStepsWithinBounds() throws Exception {
        Phone phone = twoTracks("c/Music/", 80);
        PlayerCanvas canvas = phone.player();
        String first = canvas.playlist.list.getString(0);
        String second = canvas.playlist.list.getString(1);
        phone.key(Canvas.FIRE);
        phone.key(Canvas.RIGHT);
        assertEquals(second, canvas.currentTitle);
        assertTrue(canvas.player.playing);
        // From the last track RIGHT wraps to the first, and LEFT from the first wraps to the last.
        phone.key(Canvas.RIGHT);
        assertEquals(0, canvas.currentIndex);
        assertEquals(first, canvas.currentTitle);
        phone.key(Canvas.LEFT);
        assertEquals(1, canvas.currentIndex);
        assertEquals(second, canvas.currentTitle);

        VolumeControl volume = (VolumeControl) canvas.player.player.getControl("VolumeControl");
        phone.key(Canvas.UP);
        assertEquals(55, canvas.player.volume);
        assertEquals(55, volume.getLevel());
        // Twelve more presses are more than enough to pass the top, so the level must stop at 100;
        // twenty-two downs must stop at 0.
        for (int i = 0; i < 12; i++) phone.key(Canvas.UP);
        assertEquals(100, volume.getLevel());
        for (int i = 0; i < 22; i++) phone.key(Canvas.DOWN);
        assertEquals(0, canvas.player.volume);
        assertEquals(0, volume.getLevel());
    }

    @Test
    public void holdingThreeAndOneSeeks() throws Exception {
        // 400 frames are about 10 s, which leaves room for seeking both ways.
        Phone phone = twoTracks("c/Music/", 400);
        AudioPlayer player = phone.player().player;
        phone.key(Canvas.FIRE);
        // Holding '3' for 400 ms must move at least 2 s forward and leave the track playing;
        // holding '1' for 600 ms must bring it back under 0.3 s.
        phone.hold('3', 400);
        long at = player.player.getMediaTime();
        assertTrue("moved forward: " + at, at >= 2000000);
        assertFalse(player.paused);
        assertEquals(Player.STARTED, player.player.getState());
        Thread.sleep(200);
        assertTrue(player.player.getMediaTime() > at);

        phone.hold('1', 600);
        assertTrue(player.player.getMediaTime() < 300000);
        assertEquals(Player.STARTED, player.player.getState());
    }

    @Test
    public void endOfTrackStartsTheNext() throws Exception {
        // 40 frames are about 1 s, so the first track ends well within await's five seconds.
        Phone phone = twoTracks("c/Music/", 40);
        PlayerCanvas canvas = phone.player();
        phone.key(Canvas.FIRE);
        Phone.await(() -> canvas.currentIndex == 1 && canvas.player.player != null
                && canvas.player.player.getState() == Player.STARTED);
        assertEquals(canvas.playlist.list.getString(1), canvas.currentTitle);
        assertTrue(canvas.player.playing);
        assertEquals(Player.STARTED, canvas.player.player.getState());
    }

    @Test
    public void cyrillicFolderPlaysUnderItsTransliteratedName() throws Exception {
        Phone phone = twoTracks("c/Музыка/Альбом/", 80);
        PlayerCanvas canvas = phone.player();
        // While the track plays its folders carry transliterated names, and stopping with -7 gives
        // them back their own names.
        phone.key(Canvas.FIRE);
        assertTrue(canvas.player.playing);
        assertTrue(phone.file("c/Muzyka/Albom").isDirectory());
        assertFalse(phone.file("c/Музыка").exists());
        phone.key(-7);
        assertTrue(phone.file("c/Музыка/Альбом").isDirectory());
        assertFalse(phone.file("c/Muzyka").exists());

        // the transliterated name is taken: nothing plays, and what was renamed gets its name back
        phone.write("c/Музыка/Albom/x.mp3", new byte[0]);
        phone.key(Canvas.FIRE);
        assertFalse(canvas.player.playing);
        assertTrue(phone.file("c/Музыка/Альбом").isDirectory());
        assertFalse(phone.file("c/Muzyka").exists());
    }

    @Test
    public void nothingPlaysWithoutTracksOrFrames() throws Exception {
        Phone phone = new Phone().start();
        // With an empty playlist, FIRE starts nothing.
        phone.key(Canvas.FIRE);
        assertFalse(phone.player().player.playing);

        phone = new Phone();
        // 5000 zero bytes hold no MP3 frame header, so playback fails with errorState 2 and the
        // player screen stays shown.
        phone.write("c/Music/a.mp3", new byte[5000]);
        phone.write("c/Music/b.mp3", new byte[5000]);
        phone.start().addTracks("c/Music/");
        AudioPlayer player = phone.player().player;
        phone.key(Canvas.FIRE);
        assertFalse(player.playing);
        assertNull(player.player);
        assertEquals(2, player.errorState);
        assertSame(phone.player(), phone.screen());
    }
}
