/*
 * Drives the player through the Phone harness to open the tag editor on MP3 files in c/Music/,
 * edit and save their tags, and then check the bytes on disk. openMusic must run first so that
 * edit finds the file in the browser. edit returns the five text fields in frame order: title,
 * artist, album, year and genre. The checks require that the saved tag is ID3v2.3 and that
 * everything after it is unchanged.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class TagEditorTest {

    /** In the browser in c/Music/, FIRE on the file: the tag editor's fields. */
    static String[] edit(Phone phone, String name) throws Exception {
        phone.cursorTo(name);
        phone.key(Canvas.FIRE);
        Form form = (Form) phone.screen();
        assertEquals("Редактор тегов", form.getTitle());
        String[] values = new String[5];
        // The editor's first five form items are assumed to be TextFields, which the cast
        // enforces.
        for (int i = 0; i < 5; i++) values[i] = ((TextField) form.get(i)).getString();
        return values;
    }

    /** Menu → «Редактор тегов», then c/ and Music/. */
    static void openMusic(Phone phone) throws Exception {
        phone.playerMenu(2);
        phone.cursorTo("c/");
        phone.key(Canvas.FIRE);
        phone.cursorTo("Music/");
        phone.key(Canvas.FIRE);
    }

    /** What follows the ID3v2 tag at the file's start. */
    static byte[] afterTag(byte[] file) {
        // The ID3v2 size in bytes 6–9 is syncsafe, with 7 bits per byte, and excludes the 10-byte
        // header; bytes 0,0,1,0 give 128 + 10 = 138.
        int size = (file[6] << 21 | file[7] << 14 | file[8] << 7 | file[9]) + 10;
        return Arrays.copyOfRange(file, size, file.length);
    }

    @Test
    public void savesChangedTitleAndEmptiedGenreKeepingTheAudio() throws Exception {
        Phone phone = new Phone();
        java.io.File file = phone.write("c/Music/a.mp3", Phone.tagged(3, 40, "TIT2", "Песня", "TPE1", "Исполнитель",
                "TALB", "Альбом", "TYER", "2009", "TCON", "Рок"));
        phone.start();
        PlayerCanvas canvas = phone.player();
        openMusic(phone);
        assertArrayEquals(new String[] {"Песня", "Исполнитель", "Альбом", "2009", "Рок"}, edit(phone, "a.mp3"));
        Form form = (Form) phone.screen();
        ((TextField) form.get(0)).setString("Новая песня");
        ((TextField) form.get(4)).setString("");
        phone.command("Сохранить");

        assertTrue(phone.screen() instanceof Browser);
        // Saving returns to the browser in the same folder, and the canvas remembers that folder.
        assertEquals("c/Music/", canvas.musicFolder);
        byte[] saved = Files.readAllBytes(file.toPath());
        // Byte 3 of an ID3v2 header is the major version, so 3 means ID3v2.3.
        assertEquals(3, saved[3]);
        assertArrayEquals(Phone.mp3(40), afterTag(saved));
        // Reopening the editor reads back the saved values, and the emptied genre comes back as an
        // empty string.
        assertArrayEquals(new String[] {"Новая песня", "Исполнитель", "Альбом", "2009", ""}, edit(phone, "a.mp3"));
        phone.command("Назад");
        assertTrue(phone.screen() instanceof Browser);
    }

    @Test
    public void id3v22AndId3v1TagsAreSavedAsId3v23AheadOfTheFile() throws Exception {
        Phone phone = new Phone();
        byte[] v22 = Phone.tagged(2, 40, "TT2", "Title22", "TP1", "Artist22", "TAL", "Album22", "TYE", "1999",
                "TCO", "Jazz");
        // The copy is padded with zeros up to 40*417+128 bytes, leaving room for a 128-byte ID3v1
        // tag at offset 40*417.
        byte[] v1 = Arrays.copyOf(Phone.mp3(40), 40 * 417 + 128);
        // "TAG" plus fields of 30, 30, 30 and 4 characters makes 97 bytes, so the rest of the 128
        // stays zero.
        byte[] tag = ("TAG" + String.format("%-30s%-30s%-30s%-4s", "Title1", "Artist1", "Album1", "2001")).getBytes();
        System.arraycopy(tag, 0, v1, 40 * 417, tag.length);
        v1[v1.length - 1] = 17;
        phone.write("c/Music/v22.mp3", v22);
        phone.write("c/Music/v1.mp3", v1);
        phone.start();
        openMusic(phone);

        String[] v22Values = {"Title22", "Artist22", "Album22", "1999", "Jazz"};
        String[] v1Values = {"Title1", "Artist1", "Album1", "2001", "Rock"};
        assertArrayEquals(v22Values, edit(phone, "v22.mp3"));
        phone.command("Сохранить");
        assertArrayEquals(v1Values, edit(phone, "v1.mp3"));
        phone.command("Сохранить");

        byte[] saved22 = Files.readAllBytes(phone.file("c/Music/v22.mp3").toPath());
        byte[] saved1 = Files.readAllBytes(phone.file("c/Music/v1.mp3").toPath());
        assertEquals(3, saved22[3]);
        assertEquals(3, saved1[3]);
        assertArrayEquals(Phone.mp3(40), afterTag(saved22));
        // The whole original file, ID3v1 trailer included, must follow the new ID3v2.3 tag, which
        // is only placed ahead of it.
        assertArrayEquals(v1, afterTag(saved1));
        assertArrayEquals(v22Values, edit(phone, "v22.mp3"));
        phone.command("Назад");
        assertArrayEquals(v1Values, edit(phone, "v1.mp3"));
    }
}
