import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Config;
import org.microemu.app.Headless;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorDelegate;

/**
 * Starts JetPlayer in MicroEmulator's headless mode in the test's own JVM, with a user.home of
 * its own, and works its screens as a user does: keys on canvases, commands on forms.
 */
public class Phone {

    /**
     * A temporary user.home per phone, holding its file system and its record stores.
     */
    public final File home;
    public Startup midlet;

    public Phone() throws Exception {
        home = Files.createTempDirectory("jetplayer").toFile();
    }

    /** Starts the MIDlet, as the phone does, and waits for its first screen. */
    public Phone start(boolean fileSystem) throws Exception {
        // Set before the emulator starts, since the emulator looks up its home there.
        System.setProperty("user.home", home.getPath());
        // an earlier test's phone in this JVM stops playing, so that no track of it ends into this one
        if (AudioPlayer.host != null) AudioPlayer.host.player.stop();
        // a new phone VM: no MIDlet statics and no emulator home kept from an earlier start
        set(Config.class, "meHome", null);
        set(Startup.class, "mainScreen", null);
        set(MIDletBridge.class, "currentMIDlet", null);
        ((java.util.Map<?, ?>) get(ImplFactory.instance(), "implementationsGCF")).clear();
        // "--rms file" keeps record stores on disk, so a second start sees what the first one
        // saved.
        String args = "--usesystemclassloader --device org/microemu/device/large/device.xml --rms file "
                + (fileSystem ? "--impl org.microemu.cldc.file.FileSystem " : "") + "Startup";
        if (!fileSystem) {
            // MicroEmulator falls back on JSR-75's own file:// connection when no implementation is
            // registered: a phone without file access refuses instead
            ImplFactory.registerGCF("file", Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {ConnectorDelegate.class}, (proxy, method, a) -> {
                        throw new IOException("no file system");
                    }));
        }
        Headless.main(args.split(" "));
        // Waits up to 200 × 50 ms = 10 s for a first screen, then returns either way.
        for (int i = 0; i < 200 && screen() == null; i++) Thread.sleep(50);
        return this;
    }

    public Phone start() throws Exception {
        return start(true);
    }

    public Displayable screen() {
        Object m = MIDletBridge.getCurrentMIDlet();
        // Null until the MIDlet is registered, and again after it has gone.
        if (!(m instanceof Startup)) return null;
        midlet = (Startup) m;
        return Display.getDisplay(midlet).getCurrent();
    }

    public PlayerCanvas player() {
        return (PlayerCanvas) screen();
    }

    /** A file on the phone, by its root-relative path ("c/Music/a.mp3"). */
    public File file(String path) {
        // For example, "c/Music/a.mp3" lies at home/.microemulator/filesystem/c/Music/a.mp3.
        return new File(home, ".microemulator/filesystem/" + path);
    }

    public File write(String path, byte[] data) throws Exception {
        File f = file(path);
        // Creates the folders of a nested path.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        return f;
    }

    /** Opens the player's menu and chooses its item number index (the menu keeps its last place). */
    public void playerMenu(int index) throws Exception {
        // The menu is stepped until menuIndex matches, with no limit on presses, so index must be
        // an item of the menu.
        key(-6);
        while ((Integer) get(player(), "menuIndex") != index) key(Canvas.DOWN);
        key(Canvas.FIRE);
    }

    /** In the browser shown, moves the cursor to this name. */
    public void cursorTo(String name) throws Exception {
        Browser browser = (Browser) screen();
        // Presses at most count times and the cursor wraps. The assertion fails if name was not
        // listed.
        for (int i = 0; i < browser.count && !browser.filez[browser.cursorpos].equals(name); i++) key(Canvas.DOWN);
        org.junit.Assert.assertEquals(name, browser.filez[browser.cursorpos]);
    }

    /** Menu → «Добавить треки», opens the folder from the roots, selects all its files with '#' and adds them. */
    public void addTracks(String folder) throws Exception {
        playerMenu(0);
        while (((Browser) screen()).folder.length() > 0) key(-7);
        // The lookbehind keeps each slash: "c/Music/" splits into "c/" and "Music/".
        for (String name : folder.split("(?<=/)")) {
            cursorTo(name);
            key(Canvas.FIRE);
        }
        // On a fresh listing nothing is selected, so '#' selects every file.
        key('#');
        key(-6);
    }

    /** A constant-bitrate MP3 (128 kbps, 44.1 kHz) of this many frames, 26 ms each. */
    public static byte[] mp3(int frames) {
        // 417 bytes per frame: 144 × 128000 / 44100 = 417.96, with no padding byte. Each frame
        // holds 1152 samples, and 1152 / 44100 is about 26.1 ms.
        byte[] data = new byte[frames * 417];
        for (int i = 0; i < data.length; i += 417) {
            data[i] = (byte) 0xFF;
            data[i + 1] = (byte) 0xFB;
            data[i + 2] = (byte) 0x90;
            data[i + 3] = 0x64;
        }
        return data;
    }

    /**
     * An ID3v2 tag (version 2 or 3) of text frames in Windows-1251, given as id, text, id, text...,
     * followed by the frames of mp3(frames).
     */
    public static byte[] tagged(int version, int frames, String... idText) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.write(new byte[10]); // the header, filled in below
        for (int i = 0; i < idText.length; i += 2) {
            // The text ends in a NUL for v2.2 only.
            byte[] text = (idText[i + 1] + (version == 2 ? "\0" : "")).getBytes("windows-1251");
            out.write(idText[i].getBytes("US-ASCII"));
            // The size field is 3 bytes in v2.2 and 4 in v2.3. The slice starts at 3 - version and
            // is version + 1 bytes long, and the +1 on the size counts the encoding byte.
            out.write(java.nio.ByteBuffer.allocate(4).putInt(text.length + 1).array(), 3 - version, version + 1);
            // This gives 2 × 2 - 3 = 1 byte for v2.2 and 2 × 3 - 3 = 3 bytes for v2.3.
            out.write(new byte[2 * version - 3]); // flags (v2.3 only), then the encoding: 0
            out.write(text);
        }
        out.write(new byte[20]); // padding
        // The tag size counts neither the 10-byte header nor the audio.
        int size = out.size() - 10;
        out.write(mp3(frames));
        byte[] data = out.toByteArray();
        // The size is synchsafe, 7 bits per byte: a size of 200 gives 0, 0, 1, 72.
        byte[] header = {'I', 'D', '3', (byte) version, 0, 0, (byte) (size >> 21 & 127), (byte) (size >> 14 & 127),
                (byte) (size >> 7 & 127), (byte) (size & 127)};
        System.arraycopy(header, 0, data, 0, 10);
        return data;
    }

    /** Presses and releases a key, through the emulator's event queue; a game action is given as Canvas.FIRE etc. */
    public void key(int code) throws Exception {
        hold(code, 0);
    }

    /** Holds a key down for this long. */
    public void hold(int code, long ms) throws Exception {
        // Codes 1 to 19 are taken as game actions and turned into the screen's key code.
        // Characters such as '#' and '1', and the negative soft keys, are sent as they are.
        if (code > 0 && code < 20) code = ((Canvas) screen()).getKeyCode(code);
        DisplayAccess keys = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        keys.keyPressed(code);
        // A held key is handled first, so the hold lasts ms on the MIDlet's side.
        if (ms > 0) {
            sync();
            Thread.sleep(ms);
        }
        keys.keyReleased(code);
        sync();
    }

    /** Waits for the events queued so far to be handled, and then for those that they queued, such as a new screen. */
    public void sync() throws Exception {
        // Two rounds: the first waits for the events queued so far, the second for what those
        // events queued.
        for (int round = 0; round < 2; round++) {
            java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
            if (MIDletBridge.getMIDletContext(midlet) == null) return; // the MIDlet has ended
            try {
                Display.getDisplay(midlet).callSerially(done::countDown);
            } catch (NullPointerException ended) {
                return; // it has ended just now
            }
            // The wait is capped at 5 s per round, and its outcome is not checked.
            done.await(5, java.util.concurrent.TimeUnit.SECONDS);
        }
    }

    /** Chooses the command with this label on the screen shown, as its soft key does. */
    public void command(String label) throws Exception {
        Displayable d = screen();
        // getCommands is not public, so it is reached by reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object o : (Vector<?>) commands.invoke(d)) {
            Command c = (Command) o;
            if (c.getLabel().equals(label)) {
                MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(c, d);
                sync();
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    /** Waits up to five seconds for a condition that another thread makes true. */
    public static void await(java.util.function.BooleanSupplier condition) throws Exception {
        // Waits up to 100 × 50 ms. It never fails by itself, so callers assert afterwards.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
    }

    static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Object get(Object o, String name) throws Exception {
        // Only fields declared on the object's own class are found, not inherited ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
