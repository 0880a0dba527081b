/*
 * Keeps a list of audio file paths in an IMPLICIT lcdui List, stores it as one UTF-8 record per
 * entry in the 'Playlist' record store, and also imports and exports M3U files. Loading from
 * either source keeps only paths whose files currently exist. M3U text is windows-1251 or UTF-16LE
 * and goes through a shared byte buffer with position and length fields. loadM3u and saveM3u reset
 * those fields and drop the buffer when done, so readLine and writeLine only work inside them.
 * Backslashes in playlist files become '/' on import and are turned back into backslashes on
 * export.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public final class PlaylistManager {

    public List list = null;
    /**
     * Number of entries in list, refreshed after each load.
     */
    public int count = 0;

    /**
     * Supplies settings[1], which selects UTF-16LE (1) or windows-1251 for exports. It must be set
     * before saveM3u is called.
     */
    public PlayerCanvas config;

    private static boolean fileExists(String path) {
        FileConnection conn = null;
        boolean exists = false;

        try {
            conn = (FileConnection) Connector.open("file:///" + path);
            try {
                exists = conn.exists();
            } catch (Exception ignored) {
            }
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ignored) {
            }
        } catch (Exception ignored) {
        }

        return exists;
    }

    /**
     * Reads records by IDs 1 to n, relying on savePlaylist recreating the store so the IDs are
     * contiguous. A missing store leaves an empty list, and a failure midway keeps the entries
     * appended so far.
     */
    private void loadPlaylist() {
        list = new List("", List.IMPLICIT);

        try {
            RecordStore rs = RecordStore.openRecordStore("Playlist", false);
            int recordCount = rs.getNumRecords();

            for (int i = 1; i <= recordCount; i++) {
                byte[] recordName = rs.getRecord(i);
                String name = new String(recordName, "utf-8");
                if (fileExists(name)) {
                    list.append(name, null);
                }
            }
            rs.closeRecordStore();
        } catch (Exception ignored) {
        }

        count = list.size();
    }

    /**
     * Deleting first restarts record IDs at 1 and drops entries that were removed from the list.
     */
    public final void savePlaylist() {
        try {
            RecordStore.deleteRecordStore("Playlist");
        } catch (Exception ignored) {
        }

        try {
            RecordStore rs = RecordStore.openRecordStore("Playlist", true);

            for (int i = 0; i < list.size(); i++) {
                byte[] recordName = list.getString(i).getBytes("utf-8");
                rs.addRecord(recordName, 0, recordName.length);
            }

            rs.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    /**
     * Raw M3U bytes being parsed or built; null outside loadM3u and saveM3u.
     */
    private byte[] buffer;
    /**
     * 0 for windows-1251, 1 for UTF-16LE and 2 for an unrecognized file. In readLine the value
     * also serves as the number of extra bytes per character.
     */
    private byte encoding = 0;
    public int length = 0;
    private int position = 0;
    private int start = 0;

    /**
     * Reads from position up to the next CR (in UTF-16LE, a CR followed by a zero byte), rewriting
     * backslashes to '/' in place, then skips the CR LF pair, which is 2 bytes, or 4 in UTF-16LE.
     * For example, 'C:\a.mp3' followed by CR LF decodes as 'C:/a.mp3' and leaves position at the
     * next line. A last line without CR LF ends at length, and position moves past it, so the
     * caller's loop stops.
     */
    private String readLine() {
        String line = null;
        start = position;

        // Peeking at position + 1 stays in bounds because the buffer always holds at least one
        // byte beyond length.
        while (position < length && (buffer[position] != 0x0D || encoding == 1 && buffer[position + 1] != 0)) {
            if (buffer[position] == 0x5C && (encoding == 0 || buffer[position + 1] == 0)) {
                buffer[position] = 0x2F;
            }
            position += encoding + 1;
        }

        try {
            if (encoding == 0) {
                line = new String(buffer, start, position - start, "windows-1251");
                position += 2;
            } else {
                line = new String(buffer, start, position - start, "utf-16le");
                position += 4;
            }
        } catch (Exception ignored) {
            line = "";
        }

        return line;
    }

    /**
     * Encodes text according to config.settings[1] and turns '/' into backslashes; in UTF-16LE
     * this happens only at even offsets with a zero high byte. The line is then appended at
     * position, followed by CR LF in the same encoding. If the line plus four bytes would not fit,
     * the buffer is replaced by one twice the needed size, with the bytes written so far copied
     * over.
     */
    private void writeLine(String text) {
        byte[] lineBytes = null;
        byte[] crlf = {0x0D, 0x0A};
        byte[] crlfWide = {0x0D, 0x00, 0x0A, 0x00};

        try {
            if (config.settings[1] == 1) {
                lineBytes = text.getBytes("utf-16le");
            } else {
                lineBytes = text.getBytes("windows-1251");
            }
        } catch (Exception ignored) {
        }

        for (int i = 0; i < lineBytes.length; i++) {
            if (lineBytes[i] == 0x2F && (config.settings[1] != 1 || i % 2 == 0 && lineBytes[i + 1] == 0)) {
                lineBytes[i] = 0x5C;
            }
        }

        if (position + lineBytes.length + 4 > buffer.length) {
            byte[] larger = new byte[2 * (position + lineBytes.length + 4)];
            System.arraycopy(buffer, 0, larger, 0, position);
            buffer = larger;
        }

        System.arraycopy(lineBytes, 0, buffer, position, lineBytes.length);
        position += lineBytes.length;
        length += lineBytes.length;

        if (config.settings[1] == 1) {
            System.arraycopy(crlfWide, 0, buffer, position, 4);
            position += 4;
            length += 4;
        } else {
            System.arraycopy(crlf, 0, buffer, position, 2);
            position += 2;
            length += 2;
        }
    }

    /**
     * Reads the whole file into buffer, picks the encoding from its first five bytes, and replaces
     * list with the existing paths it finds, skipping blank lines and lines starting with '#EXT'.
     * A missing, empty or unreadable file, or one that does not start with '#EXTM' in either
     * encoding (a byte-order mark counts as not starting with it), leaves list and count
     * unchanged.
     */
    public final void loadM3u(String path) {
        InputStream is = null;
        FileConnection conn = null;

        length = 0;
        buffer = new byte[200000];
        position = 0;
        start = 0;

        try {
            conn = (FileConnection) Connector.open("file:///" + path);
            if (conn.exists()) {
                if (!conn.canRead()) {
                    conn.setReadable(true);
                }

                length = (int) conn.fileSize();
                // One spare byte past length keeps readLine's look-ahead in bounds.
                if (length >= buffer.length) {
                    buffer = new byte[length + 1];
                }

                if (length != 0) {
                    is = conn.openInputStream();
                    int n = 0;
                    int r;
                    // read may return fewer bytes than requested, so the loop continues until
                    // length bytes have arrived or the stream ends.
                    while (n < length && (r = is.read(buffer, n, length - n)) > 0) {
                        n += r;
                    }
                    is.close();
                }
            }

            if (conn != null) {
                conn.close();
            }
        } catch (Exception e) {
            length = 0;
        }

        if (length != 0) {
            encoding = 2;

            if (buffer[0] == 0x23 && buffer[1] == 0x45 &&
                    buffer[2] == 0x58 && buffer[3] == 0x54 &&
                    buffer[4] == 0x4D) { // "#EXTM3U"
                encoding = 0;
            }

            if (buffer[0] == 0x23 && buffer[1] == 0x00 &&
                    buffer[2] == 0x45 && buffer[3] == 0x00 &&
                    buffer[4] == 0x58) { // "#EXTM3U" in UTF-16LE
                encoding = 1;
            }

            if (encoding != 2) {
                list = new List("", List.IMPLICIT);
                count = 0;

                while (position < length) {
                    String line = readLine();
                    if (!line.equals("")) {
                        if (!line.startsWith("#EXT")) {
                            if (fileExists(line)) {
                                list.append(line, null);
                            }
                            count = list.size();
                        }
                    }
                }
            }
        }

        buffer = null;
    }

    /**
     * Builds the whole file in memory: the '#EXTM3U' header, then for each entry an '#EXTINF:-1,'
     * line titled with the file name minus its extension, followed by the path. For example,
     * 'e:/Music/song.mp3' gives the title 'song', and a name without a dot is used whole.
     */
    public final void saveM3u(String path) {
        FileConnection conn = null;
        OutputStream os = null;

        buffer = new byte[200000];
        length = 0;
        position = 0;

        writeLine("#EXTM3U");

        for (int i = 0; i < list.size(); i++) {
            int index = list.getString(i).lastIndexOf(0x2F);
            String trackName = list.getString(i).substring(index + 1);
            index = trackName.lastIndexOf(0x2E);
            String trackTitle = index < 0 ? trackName : trackName.substring(0, index);

            writeLine("#EXTINF:-1," + trackTitle);
            writeLine(list.getString(i));
        }

        // An existing file is deleted first because FileConnection.create fails when the file
        // already exists.
        try {
            conn = (FileConnection) Connector.open("file:///" + path);
            if (conn.exists()) {
                if (!conn.canWrite()) {
                    conn.setWritable(true);
                }
                conn.delete();
            }
        } catch (Exception ignored) {
        }

        try {
            if (conn != null) {
                conn.close();
            }
        } catch (Exception ignored) {
        }

        // Failures while creating or writing the file are ignored, and nothing reports them to the
        // caller.
        try {
            conn = (FileConnection) Connector.open("file:///" + path);
            conn.create();
            os = conn.openOutputStream();
            os.write(buffer, 0, length);
            os.close();
        } catch (Exception ignored) {
        }

        try {
            if (conn != null) {
                conn.close();
            }
        } catch (Exception ignored) {
        }

        buffer = null;
    }

    /**
     * Loads the saved playlist right away, so list is never null after construction.
     */
    public PlaylistManager() {
        loadPlaylist();
    }
}
