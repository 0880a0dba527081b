/*
 * Plays one audio file at a time through the MIDP media API and works around non-Latin path names.
 * Before opening a file, each folder or file name in its path that has a character above code 255
 * is renamed on disk to a Latin transliteration, and the player opens the renamed path. The
 * original and renamed paths, plus the volume, are saved to a record store right after renaming,
 * so the constructor can rename everything back if the previous session ended with names still
 * changed. Stopping, opening another file, reaching end of media and a failed open all call
 * restoreDirs to undo the renames. While playing is true, a background thread polls the media time
 * for the host canvas.
 */
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class AudioPlayer
implements PlayerListener, Runnable {

    /**
     * Canvas that receives progress updates and end-of-media callbacks. open reads host.platform
     * outside any try, so host must be assigned before open is called.
     */
    public static PlayerCanvas host;

    public Player player;
    public boolean playing = false;
    /**
     * Length reported by the player, in microseconds; open divides fileSize by it to derive
     * bitrate.
     */
    public long duration;
    public double bitrate = 0;
    public String bitrateLabel = "0kbps";
    /**
     * Last position read from the player, in microseconds. The progress thread and togglePause
     * refresh it before calling host.updateProgress.
     */
    public long mediaTime;

    private VolumeControl volumeControl;

    /**
     * 0 after a clean rename and open, 1 when any renameFile call threw, 2 when something after
     * reading the tags threw inside open.
     */
    public byte errorState = 0;
    /**
     * Player level from 0 to 100, changed in steps of 5 and stored as a single byte in record 3 of
     * the path store.
     */
    public int volume = 50;
    public boolean paused = false;
    public String inputPath = "";
    public String outputPath = "";
    private String currentPath;
    private long fileSize = 0;
    public String trackTitle = "";
    public String trackArtist = "";

    /**
     * Name a segment actually has after the latest renameFile call: the requested name on success,
     * otherwise what the connection reports.
     */
    private String lastName;
    /**
     * dirPaths, dirNames and dirTranslated are parallel arrays indexed by segment. dirPaths holds
     * each original segment, dirNames its transliterated or on-disk form, and dirTranslated
     * whether it had characters to transliterate. With ten slots, a path of more than ten segments
     * throws ArrayIndexOutOfBoundsException in splitPath.
     */
    private String[] dirNames = {"", "", "", "", "", "", "", "", "", ""};
    private String[] dirPaths = {"", "", "", "", "", "", "", "", "", ""};
    private boolean[] dirTranslated = {
        false, false, false, false, false,
        false, false, false, false, false
    };
    /**
     * Number of filled segment slots. Zero makes restoreDirs a no-op.
     */
    private byte depth;

    public Id3Tag metadata;

    /**
     * Maps one Cyrillic letter, including the Ukrainian Є, І and Ї, to a Latin string. The soft
     * sign and any character not listed map to the empty string, so they disappear from the
     * transliterated name.
     */
    private static String transliterate(char ch) {
        String result = "";
        switch (ch) {
            case 'А': result = "A";   break;
            case 'Б': result = "B";   break;
            case 'В': result = "V";   break;
            case 'Г': result = "G";   break;
            case 'Д': result = "D";   break;
            case 'Е': result = "E";   break;
            case 'Ё': result = "Yo";  break;
            case 'Ж': result = "J";   break;
            case 'З': result = "Z";   break;
            case 'И': result = "I";   break;
            case 'Й': result = "J";   break;
            case 'К': result = "K";   break;
            case 'Л': result = "L";   break;
            case 'М': result = "M";   break;
            case 'Н': result = "N";   break;
            case 'О': result = "O";   break;
            case 'П': result = "P";   break;
            case 'Р': result = "R";   break;
            case 'С': result = "S";   break;
            case 'Т': result = "T";   break;
            case 'У': result = "U";   break;
            case 'Ф': result = "F";   break;
            case 'Х': result = "Kh";  break;
            case 'Ц': result = "C";   break;
            case 'Ч': result = "Ch";  break;
            case 'Ш': result = "Sh";  break;
            case 'Щ': result = "Sch"; break;
            case 'Ъ': result = "Y";   break;
            case 'Ы': result = "Y";   break;
            case 'Ь': result = "";    break;
            case 'Э': result = "E";   break;
            case 'Ю': result = "Yu";  break;
            case 'Я': result = "Ya";  break;
            case 'Є': result = "E";   break;
            case 'І': result = "I";   break;
            case 'Ї': result = "Yi";  break;
            case 'а': result = "a";   break;
            case 'б': result = "b";   break;
            case 'в': result = "v";   break;
            case 'г': result = "g";   break;
            case 'д': result = "d";   break;
            case 'е': result = "e";   break;
            case 'ё': result = "yo";  break;
            case 'ж': result = "j";   break;
            case 'з': result = "z";   break;
            case 'и': result = "i";   break;
            case 'й': result = "j";   break;
            case 'к': result = "k";   break;
            case 'л': result = "l";   break;
            case 'м': result = "m";   break;
            case 'н': result = "n";   break;
            case 'о': result = "o";   break;
            case 'п': result = "p";   break;
            case 'р': result = "r";   break;
            case 'с': result = "s";   break;
            case 'т': result = "t";   break;
            case 'у': result = "u";   break;
            case 'ф': result = "f";   break;
            case 'х': result = "kh";  break;
            case 'ц': result = "c";   break;
            case 'ч': result = "ch";  break;
            case 'ш': result = "sh";  break;
            case 'щ': result = "sch"; break;
            case 'ъ': result = "y";   break;
            case 'ы': result = "y";   break;
            case 'ь': result = "";    break;
            case 'э': result = "e";   break;
            case 'ю': result = "yu";  break;
            case 'я': result = "ya";  break;
            case 'є': result = "e";   break;
            case 'і': result = "i";   break;
            case 'ї': result = "yi";  break;
            default: break;
        }
        return result;
    }

    // Splits inputPath into its segments, keeping each original segment and its transliterated form
    private void splitPath() {
        String name = "";
        String transName = "";
        depth = 0;
        // Set when the segment being built contains a character above 255, and cleared each time a
        // segment is stored.
        byte translations = 0;

        // throws for paths shorter than four characters
        inputPath.substring(inputPath.length() - 4);

        int inputLength = inputPath.length();
        int cp;
        // Each segment keeps its trailing slash. For example, 'e:/Музыка/a.mp3' becomes 'e:/',
        // 'Музыка/' and 'a.mp3' with depth 3, and only the middle segment is flagged, with
        // dirNames[1] = 'Muzyka/'.
        for (int i = 0; i < inputLength; i++) {
            cp = inputPath.charAt(i);
            name += (char) cp;
            if (cp > 255) {
                translations = 1;
                transName += transliterate((char) cp);
            } else {
                transName += (char) cp;
            }
            if (cp == 47) {
                dirPaths[depth] = name;
                dirNames[depth] = transName;
                if (translations != 0) {
                    dirTranslated[depth] = true;
                    translations = 0;
                } else {
                    dirTranslated[depth] = false;
                }
                transName = "";
                name = "";
                depth++;
            }
            // The last character also closes a segment, so a path ending in '/' stores one extra
            // empty segment after the slash-terminated one.
            if (i == inputLength - 1) {
                dirPaths[depth] = name;
                dirNames[depth] = transName;
                if (translations != 0) {
                    dirTranslated[depth] = true;
                    translations = 0;
                } else {
                    dirTranslated[depth] = false;
                }
                transName = "";
                name = "";
                depth++;
            }
        }
    }

    /**
     * Refills dirNames from the saved outputPath, one slash-terminated segment per slot, so the
     * constructor uses the names the segments really have on disk rather than fresh
     * transliterations. dirPaths and depth stay as splitPath set them.
     */
    private void splitOutputPath() {
        byte index = 0;
        int end = 0;
        String name = null;
        String remainingPath = outputPath;
        boolean finished = false;

        while (!finished) {
            if ((end = remainingPath.indexOf('/')) != -1) {
                name = remainingPath.substring(0, end + 1);
                remainingPath = remainingPath.substring(end + 1);
                dirNames[index] = name;
                index++;
            } else {
                finished = true;
                break;
            }
        }
        // Whatever follows the last slash, possibly empty, becomes the final segment.
        dirNames[index] = remainingPath;
    }

    public static boolean fileExists(String path) {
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
     * path is the full current path of the item. FileConnection.rename takes a bare name, so a
     * directory name given with a trailing slash has the slash stripped first.
     */
    private void renameFile(String path, String newName, boolean saveSize) {
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open("file:///" + path);
            try {
                if (!fc.canWrite()) {
                    fc.setWritable(true);
                }
            } catch (Exception ignored) {
            }
            if (newName.endsWith("/")) {
                // lastName is cleared before the rename and set to newName only after the rename
                // returns, so an empty value afterwards means the rename threw.
                lastName = "";
                fc.rename(newName.substring(0, newName.length() - 1));
            } else {
                lastName = "";
                fc.rename(newName);
                if (saveSize) {
                    fileSize = fc.fileSize();
                }
            }
            lastName = newName;
        } catch (Exception e) {
            errorState = 1;
        }
        try {
            // After a failed rename, the name the connection still reports is used instead. If
            // Connector.open itself threw, fc is null, this lookup is swallowed, and lastName
            // keeps the value it had before the call.
            if (lastName == "") lastName = fc.getName();
        } catch (Exception ignored) {
        }
        try {
            if (fc != null) {
                fc.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads records 1 to 3 as written by savePaths: the UTF-8 input path, the UTF-8 output path
     * and a volume byte. The store is opened without creating it, so on a first run the open
     * throws and both paths become empty. volume keeps its default of 50 when the store or any of
     * its three records cannot be read.
     */
    private void loadPaths() {
        byte[] inputBytes = null;
        byte[] outputBytes = null;
        byte[] volumeData = null;

        try {
            RecordStore rs = RecordStore.openRecordStore("FilePaths", false);
            inputBytes = rs.getRecord(1);
            outputBytes = rs.getRecord(2);
            volumeData = rs.getRecord(3);
            volume = volumeData[0];
            rs.closeRecordStore();
            inputPath = new String(inputBytes, "utf-8");
            outputPath = new String(outputBytes, "utf-8");
        } catch (Exception e) {
            inputPath = "";
            outputPath = "";
        }
    }

    /**
     * Deleting and recreating the store makes the three records added next get IDs 1, 2 and 3,
     * which are the IDs loadPaths reads. All failures are ignored.
     */
    public final void savePaths() {
        try {
            RecordStore.deleteRecordStore("FilePaths");
        } catch (Exception ignored) {
        }

        try {
            // The second byte is written but never read back by loadPaths.
            byte[] volumeData = new byte[]{0x00, 0x01};
            volumeData[0] = (byte) volume;

            RecordStore rs = RecordStore.openRecordStore("FilePaths", true);
            byte[] inputBytes = inputPath.getBytes("utf-8");
            byte[] outputBytes = outputPath.getBytes("utf-8");

            rs.addRecord(inputBytes, 0, inputBytes.length);
            rs.addRecord(outputBytes, 0, outputBytes.length);
            rs.addRecord(volumeData, 0, volumeData.length);
            rs.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    // Renames the relocated path segments back to their original names, deepest first
    private void restoreDirs() {
        // Deepest first matters because currentPath starts as the renamed outputPath, and each
        // parent is renamed only after the item inside it, so every rename is addressed by a path
        // that still exists. For 'e:/Muzyka/a.mp3', a.mp3 is renamed in place, then 'e:/Muzyka/'
        // back to 'Музыка', then 'e:/' is tried.
        int slashIndex = 0;
        String restoredPath = "";
        currentPath = outputPath;

        for (int i = depth - 1; i >= 0; i--) {
            if (dirTranslated[i]) {
                lastName = dirNames[i];
            }
            // Every segment is renamed to its original name, flagged or not. A failure only sets
            // errorState to 1, and the loop carries on.
            renameFile(currentPath, dirPaths[i], false);
            // Searching from length-2 skips a directory's trailing slash, so 'e:/Muzyka/' yields
            // index 2 and currentPath becomes 'e:/'. At the root no slash is found and currentPath
            // stays as it is.
            slashIndex = currentPath.lastIndexOf('/', currentPath.length() - 2);
            restoredPath = lastName + restoredPath;
            if (slashIndex >= 0) {
                currentPath = currentPath.substring(0, slashIndex + 1);
            }
        }
    }

    /**
     * Recovers from an earlier session that left transliterated names on disk. Restoration is
     * skipped when loadPaths fell back to empty paths, when the renamed output no longer exists,
     * or when it equals the input and so nothing was renamed.
     */
    public AudioPlayer() {
        loadPaths();
        metadata = new Id3Tag();
        if (inputPath == "" || outputPath == "" ||
                !fileExists(outputPath) || outputPath.equals(inputPath)) {
        } else {
            // splitPath rebuilds dirPaths and depth from the original path, then splitOutputPath
            // replaces dirNames with the saved on-disk names before restoreDirs walks them.
            splitPath();
            splitOutputPath();
            restoreDirs();
        }
    }

    // Renames path segments with non-Latin characters to their transliterated form
    private String relocate(String filePath) {
        // Works shallowest first because outputPath grows by each segment's current on-disk name,
        // so the next rename is addressed under the already renamed parent. lastName is used
        // rather than the requested name, so a failed rename leaves the real name in the path.
        // errorState is reset first so the caller can detect a rename failure (1).
        String updatedPath = "";

        inputPath = filePath;
        splitPath();
        outputPath = "";
        errorState = 0;

        for (int i = 0; i < depth; i++) {
            if (dirTranslated[i]) {
                renameFile(outputPath + dirPaths[i], dirNames[i], false);
                dirNames[i] = lastName;
                outputPath += dirNames[i];
            } else {
                dirNames[i] = dirPaths[i];
                outputPath += dirNames[i];
            }
        }
        updatedPath = outputPath;
        // Both paths are stored before the player opens the file, so the constructor can undo the
        // renames on a later start even if this session never reaches restoreDirs.
        savePaths();

        return updatedPath;
    }

    public final void run() {
    }

    /**
     * Starts a thread that, while playing stays true, copies the player's media time into
     * mediaTime and calls host.updateProgress roughly every 200 ms, using two 100 ms sleeps.
     * Clearing playing ends the loop. Exceptions are ignored, and each call starts a new thread.
     */
    private void startProgressThread() {
        new Thread(new Runnable() {
            public final void run() {
                while (playing) {
                    try {
                        Thread.sleep(1000 / 10);
                        if (host != null && player != null) {
                            mediaTime = player.getMediaTime();
                            host.updateProgress();
                        }
                        Thread.sleep(1000 / 10);
                    } catch (Exception ignored) {
                    }
                }
            }
        }).start();
    }

    /**
     * Order matters here. playing is cleared first so the progress thread exits, then the player
     * is stopped, released and closed, and only after that are the renamed folders restored. If
     * any player call throws, the remaining steps, including restoreDirs, are skipped.
     */
    public final void stop() {
        try {
            if (player != null) {
                playing = false;
                player.stop();
                player.deallocate();
                player.close();
                player = null;
                restoreDirs();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Rounds bitrate, in bits per second, down to the nearest listed rate; for example, 200000
     * gives '192kbps'. Below 16000 the previous label is left unchanged.
     */
    private void updateBitrate() {
        if (bitrate >= 640000)
            bitrateLabel = "640kbps";
        else if (bitrate >= 320000)
            bitrateLabel = "320kbps";
        else if (bitrate >= 256000)
            bitrateLabel = "256kbps";
        else if (bitrate >= 192000)
            bitrateLabel = "192kbps";
        else if (bitrate >= 128000)
            bitrateLabel = "128kbps";
        else if (bitrate >= 96000)
            bitrateLabel = "96kbps";
        else if (bitrate >= 80000)
            bitrateLabel = "80kbps";
        else if (bitrate >= 64000)
            bitrateLabel = "64kbps";
        else if (bitrate >= 32000)
            bitrateLabel = "32kbps";
        else if (bitrate >= 24000)
            bitrateLabel = "24kbps";
        else if (bitrate >= 16000)
            bitrateLabel = "16kbps";
    }

    /**
     * Does nothing until open has created a player. Each call also starts another progress thread
     * before starting playback.
     */
    public final void play() {
        if (this.player != null) {
            try {
                playing = true;
                startProgressThread();
                this.player.start();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Releases any current player and restores its renamed folders, then reads tags and file size
     * through metadata. It then relocates the path and builds a realized, prefetched player on the
     * renamed path without starting it, so play must be called afterwards.
     */
    public final void open(String path) {
        metadata.encoding = host.platform;

        try {
            errorState = 0;
            if (this.player != null) {
                playing = false;
                this.player.stop();
                this.player.deallocate();
                this.player.close();
                this.player = null;
                restoreDirs();
            }
        } catch (Exception ignored) {
        }
        // depth is reset after the restore, so the restoreDirs call at the end renames nothing
        // when the new file was never relocated.
        inputPath = "";
        outputPath = "";
        depth = 0;
        this.player = null;
        trackTitle = "   ";
        trackArtist = "   ";
        metadata.fileSize = 0;
        metadata.readFile(path);
        // A size of zero after readFile is treated as an unreadable file, and no player is
        // created.
        if (metadata.fileSize != 0) {
            fileSize = metadata.fileSize;
            try {
                trackTitle = metadata.title != null ? metadata.title : "     ";
                trackArtist = metadata.artist != null ? metadata.artist : "    ";

                String updatedPath = relocate(path);
                // A rename failure in relocate skips player creation and falls through to
                // restoreDirs, which undoes the renames that did succeed.
                if (errorState == 0) {
                    this.player = Manager.createPlayer("file:///" + updatedPath);
                    this.player.realize();
                    this.player.prefetch();
                    this.player.addPlayerListener(this);
                    paused = false;
                    if (this.player != null) {
                        volumeControl = (VolumeControl) player.getControl("VolumeControl");
                        playing = false;
                        duration = this.player.getDuration();
                        // Duration is in microseconds and is divided as a long into whole seconds.
                        // For example, 4,000,000 bytes over 200,000,000 us gives 32,000,000 / 200
                        // = 160000, shown as '128kbps'. Under one second, or with an unknown
                        // duration of -1, the divisor is 0, the double division gives Infinity,
                        // and the label becomes '640kbps'.
                        bitrate = (double) (fileSize * 8) / (duration / 1000000);
                        updateBitrate();
                        mediaTime = 0;
                    }
                    if (volumeControl != null) {
                        volumeControl.setLevel(volume);
                    }
                    // Success returns here, so the renamed folders stay in place while the player
                    // holds the file.
                    return;
                }
            } catch (Exception e) {
                // Any exception after the tags were read, whether from relocate or from building
                // the player, ends up here and is followed by restoreDirs.
                errorState = 2;
            }
        }
        restoreDirs();
    }

    /**
     * Raises volume by 5, up to 100, and applies it to the live player. The new level is stored
     * only when savePaths next runs.
     */
    public final void volumeUp() {
        volume += 5;
        if (volume > 100) {
            volume = 100;
        }
        if (this.player != null) {
            if (volumeControl != null) {
                volumeControl.setLevel(volume);
            }
        }
    }

    /**
     * Player.stop keeps the position, so start resumes where the pause began. The current time is
     * pushed to the host right away.
     */
    public final void togglePause() {
        try {
            if (this.player != null) {
                if (paused) {
                    paused = false;
                    this.player.start();
                } else {
                    paused = true;
                    this.player.stop();
                }
                playing = true;
                if (host != null) {
                    mediaTime = this.player.getMediaTime();
                    host.updateProgress();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Mirror of volumeUp, clamped at 0.
     */
    public final void volumeDown() {
        volume -= 5;
        if (volume < 0) {
            volume = 0;
        }
        if (this.player != null) {
            if (volumeControl != null) {
                volumeControl.setLevel(volume);
            }
        }
    }

    /**
     * Events from any player other than the current one are ignored. At end of media the player is
     * stopped, which also restores the renamed folders, and then the host's startPlayback is
     * called.
     */
    public final void playerUpdate(Player p, String event, Object eventData) {
        if (p == this.player) {
            if (this.player != null) {
                if (event == PlayerListener.END_OF_MEDIA) {
                    stop();
                    if (host != null) {
                        host.startPlayback();
                    }
                }
            }
        }
    }
}
