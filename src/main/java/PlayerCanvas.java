/*
 * Main player screen of a Java ME music player. It paints the skin with a clock, scrolling track
 * texts, a volume bar, times and a progress pin, and turns key presses into track changes, volume,
 * pause, seeking and a five-item pop-up menu. The constructor wires the shared AudioPlayer and
 * PlaylistManager into the Browser and PlaylistCanvas screens, loads preferences from a record
 * store and starts a half-second idle thread that repaints and dims the backlight. Seeking runs on
 * its own thread that moves the shared mediaTime field, while updateProgress refreshes progress
 * and scrolls texts only when no seek is under way.
 */
import com.nokia.mid.ui.DeviceControl;

import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

public final class PlayerCanvas extends Canvas implements CommandListener
{
	private Display display;
    private Form infoForm;
    private Form settingsForm;
    private StringBuffer textBuffer;
    private ChoiceGroup lightChoice;
    private ChoiceGroup encodingChoice;
    private Command backCommand = new Command("Назад", Command.BACK, 1);
    private Command saveCommand = new Command("Сохранить", Command.OK, 1);
    private boolean firstInfo = true;
    private boolean firstSettings = true;
    public Startup midlet;   
    public PlaylistManager playlist;
    public AudioPlayer player;
    public Browser browser;      
    private Image backgroundImage;
    private Image progressImage;
    private Image pinImage;      
    /**
     * Persisted option bytes, saved as record 4. Index 0 is the backlight mode (0 phone, 1
     * application, 2 always on) and index 1 the playlist encoding (0 Windows-1251, 1 UTF-16LE),
     * matching the choice order in showSettings.
     */
    public byte[] settings = { 1, 1, 0, 0, 0 };
    public String playlistFolder = "";
    public String musicFolder = "";
    public String genre = "";
    /**
     * While the menu is open, the arrow keys move menuIndex instead of changing track or volume,
     * and the idle thread keeps the light at full.
     */
    private boolean menuVisible = false;   
    public String totalTime = "00:00";
    public String elapsedTime = "00:00";
    public double progress = 0.0D;
    /**
     * Seek position in microseconds, shared between the seek threads and the stop methods through
     * the static accessors at the end of the class.
     */
    private long mediaTime;
    public int progressPixels = 0;
    private boolean seekingForward = false;
    private boolean seekingBackward = false;
    /**
     * Whether playback was already paused when seeking began, so releasing the key resumes only
     * what the seek itself paused.
     */
    private boolean wasPaused = false;
    /**
     * Sleep in milliseconds between seek steps. Each seek start resets it to 300, and the seek
     * thread halves it until it is 5 or less.
     */
    private long seekStep = 500L;      
    public String currentTitle = "";
    public int currentIndex = 0;      
    /**
     * While true, the menu key is ignored and the right key neither closes the menu nor exits,
     * though it still stops playback. The right label then reads НАЗАД instead of СТОП.
     */
    public boolean locked = false;
    /**
     * Set by playCurrent and startPlayback, and cleared when playback is stopped from the keys or
     * the menu. It decides whether a track change plays the new track or leaves it stopped.
     */
    private boolean autoPlay = false;      
    /**
     * Character offsets into padding + text for the scrolling playlist entry (A), artist (B) and
     * title (C). A value of paddingLength - 1 shows the text from its start.
     */
    public int scrollPosA = 0;
    public int scrollPosB = 0;
    public int scrollPosC = 0;      
    private PlaylistCanvas playlistScreen;
    /**
     * Half-second ticks since the last key press. The idle thread counts them, and keys and track
     * changes reset them.
     */
    public long idleTicks = 0L;
    /**
     * 0 for an unrecognised platform, or 1 or 2 depending on the prefix of microedition.platform.
     * DeviceControl light calls are made only when it is not 0.
     */
    public byte platform = 0;      
    /**
     * Spaces prepended to long texts before they scroll. paint builds them once, and paddingLength
     * holds their character count.
     */
    private boolean needsPadding = true;
    private String padding = "";
    public int paddingLength = 0;      
    /**
     * Kept so that a new seek can interrupt one that is still running.
     */
    private Thread forwardThread;
    private Thread backwardThread;
    private boolean running = false;
    private String[] menuItems = new String[] {
        "Добавить треки",
        "Плейлист",
        "Редактор тегов",
        "Настройки",
        "О программе"
    };
    private int menuIndex = 0;
    private Image iconImage;         

	/**
	 * Serves both forms. Back returns to the player. Save copies the selected indexes into
	 * settings[0] and settings[1], so the choice order must match the codes the idle thread and
	 * key handler test; it then persists everything through savePreferences before returning.
	 */
	public final void commandAction(Command command, Displayable displayable)
	{
		if(command == backCommand) display.setCurrent(this);
		if(command == saveCommand)
		{
			settings[0] = (byte) lightChoice.getSelectedIndex();
			settings[1] = (byte) encodingChoice.getSelectedIndex();
			if(settings[0] == 0) DeviceControl.setLights(0, 0);
			savePreferences();
			display.setCurrent(this);
		}
	}

	/**
	 * Formats a system property as  = "value" plus a newline, or  = <undefined> when the property
	 * is absent. It clears and reuses the shared textBuffer, which showInfo creates before its
	 * first call.
	 */
	private String readProperty(String prop)
    {
        String value = System.getProperty(prop);

        textBuffer.setLength(0);
        textBuffer.append(" = ");

        if (value == null)
        {
            textBuffer.append("<undefined>");
        }
        else
        {
            textBuffer.append('\"');
            textBuffer.append(value);
            textBuffer.append('\"');
        }

        textBuffer.append('\n');
        return textBuffer.toString();
    }

	/**
	 * Runs a garbage collection first so the free-memory figure leaves out collectable objects.
	 * The first call builds the form with the memory, configuration, profile and platform lines
	 * plus fixed credits and key help. Later calls only replace item 0, the free-memory line.
	 */
	private void showInfo()
    {
		Runtime runtime = Runtime.getRuntime();
		runtime.gc();
		long freeMemory = runtime.freeMemory();

		if (firstInfo)
		{
			infoForm = new Form("Информация");
			long totalMemory = runtime.totalMemory();

			textBuffer = new StringBuffer(50);

			infoForm.append((new StringBuffer()).append("Свободная память = ").append(freeMemory).append("\n").toString());
			infoForm.append((new StringBuffer()).append("Всего памяти = ").append(totalMemory).append("\n").toString());
			infoForm.append((new StringBuffer()).append("Конфигурация").append(readProperty("microedition.configuration")).toString());
			infoForm.append((new StringBuffer()).append("MIDP профиль").append(readProperty("microedition.profiles")).toString());
			infoForm.append((new StringBuffer()).append("Платформа").append(readProperty("microedition.platform")).toString());
			infoForm.append("JetPlayer версия 1.2 \n");
			infoForm.append("Автор Иван Петров \n");
			infoForm.append("author@mail.example \n");
			infoForm.append("Использована графика \n");
			infoForm.append("программы JetAudio \n");
			infoForm.append("www.cowonamerica.com \n");
			infoForm.append("Управление: \n");
			infoForm.append("1 - перемотка назад \n");
			infoForm.append("3 - перемотка вперед \n");
			infoForm.append("В браузере и плейлисте: \n");
			infoForm.append("*-выделить/снять \n");
			infoForm.append("#-инвертировать выделение \n");
			infoForm.addCommand(backCommand);
			infoForm.setCommandListener(this);
			display.setCurrent(infoForm);
			firstInfo = false;
		}
		else
		{
			infoForm.set(0, new StringItem("", (new StringBuffer()).append("Free Memory = ").append(freeMemory).append("\n").toString()));
		}
		display.setCurrent(infoForm);
    }

	/**
	 * Builds the settings form on the first call only. Every call then preselects the stored
	 * settings; a value outside a group's range leaves that group's selection as it was.
	 */
	private void showSettings()
	{
		if(firstSettings)
		{
			lightChoice = new ChoiceGroup("Подсветка", Choice.EXCLUSIVE);
			encodingChoice = new ChoiceGroup("Кодировка плейлиста", Choice.EXCLUSIVE);
			lightChoice.append("Телефон", null);
			lightChoice.append("Приложение", null);
			lightChoice.append("Все время", null);
			encodingChoice.append("Windows-1251", null);
			encodingChoice.append("UTF-16LE", null);
			settingsForm = new Form("Настройки");
			settingsForm.append(lightChoice);
			settingsForm.append(encodingChoice);
			settingsForm.addCommand(backCommand);
			settingsForm.addCommand(saveCommand);
			settingsForm.setCommandListener(this);
			firstSettings = false;
		}
		
		byte lightSetting = settings[0];
		byte encodingSetting = settings[1];
		if(lightSetting >= 0 && lightSetting < 3) lightChoice.setSelectedIndex(lightSetting, true);
		if(encodingSetting >= 0 && encodingSetting < 2) encodingChoice.setSelectedIndex(encodingSetting, true);
		display.setCurrent(settingsForm);
	}

	// Local wall-clock time as HH:MM:SS, built from the epoch time and the time zone's offset now (daylight saving time included)
	private static String currentClock()
	{		
		long totalMillis = System.currentTimeMillis();
		Calendar cal = Calendar.getInstance();
		TimeZone tz = cal.getTimeZone();
		// Era 1 is AD in getOffset. The last argument is milliseconds into the day in local
		// standard time. For example, a raw offset of +3 h at 22:00 UTC gives (22 + 3) mod 24 = 1
		// h, which is 3,600,000.
		int offset = tz.getOffset(1, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.DAY_OF_WEEK), (int) ((totalMillis + tz.getRawOffset()) % 86400000L));
		// Whole hours of the offset. For +5:30 (19,800,000 ms) this is 5, and the next line adds
		// the 1,800,000 ms remainder.
		int gmtOffsetHours = offset / 3600000;
		totalMillis += offset % 3600000; // the offset's minutes; its whole hours are added to the hour
		// Drops whole days so remainingMillis is the time of day. For example, 3,723,000 ms gives
		// totalSeconds 3723, totalMinutes 62 and totalHours 1.
		long daysSinceEpoch = totalMillis / 86400000L;
		long remainingMillis = totalMillis - daysSinceEpoch * 86400000L;
		int totalSeconds = (int) (remainingMillis / 1000L);
		int totalMinutes = totalSeconds / 60;
		int totalHours = totalMinutes / 60;
		int hour = totalHours + gmtOffsetHours;
		// Wraps the shifted hour back into 0..23. For example, 22 + 3 = 25 becomes 1 and -2
		// becomes 22, while 23 drops to -1 and the next line restores it.
		if(hour >= 23) hour -= 24;
		if(hour < 0) hour += 24;

		String timeString = "";
		if(hour < 10) timeString += '0';
		timeString += hour;
		timeString += ':';
		// Turns minutes since midnight into the minute of the hour, so 62 - 60 = 2 in the example.
		// From here on, totalMinutes holds that minute.
		if(totalMinutes >= 60) totalMinutes -= totalHours * 60;
		if(totalMinutes < 10) timeString += '0';
		timeString += totalMinutes;
		timeString += ':';
		int seconds = totalSeconds;
		// Seconds within the minute: 3723 - 3600 - 120 = 3, so the example reads 01:02:03 at zero
		// offset.
		if(totalSeconds >= 60) seconds = totalSeconds - totalHours * 3600 - totalMinutes * 60;
		if(seconds < 10) timeString += '0';
		timeString += seconds;

		return timeString;
	}

	// Dims and switches off the backlight after a period without key presses
	private void startIdleTimer()
	{
		(new Thread(new Runnable() {
			private final PlayerCanvas canvas;

			public final void run()
			{
				// Loops every 500 ms until running goes false. Tick 1 sets full light, tick 30
				// (about 15 s) half light and tick 60 (about 30 s) turns it off unless the mode is
				// 2. Nothing changes on platform 0 or in mode 0. While the menu is open the count
				// restarts each tick, and the repaint keeps the clock current.
				while(PlayerCanvas.isRunning(canvas))
				{
					try
					{
						if(PlayerCanvas.isMenuVisible(canvas)) canvas.idleTicks = 0L;
						++canvas.idleTicks;
						if(canvas.idleTicks == 1L && canvas.platform != 0 && canvas.settings[0] != 0) DeviceControl.setLights(0, 100);
						if(canvas.idleTicks == 30L && canvas.platform != 0 && canvas.settings[0] != 0) DeviceControl.setLights(0, 50);
						if(canvas.idleTicks == 60L && canvas.settings[0] != 2 && canvas.platform != 0 && canvas.settings[0] != 0) DeviceControl.setLights(0, 0);
						canvas.repaint();
						Thread.sleep(500L);
					}
					catch(Exception e) { }
				}

			}{
			// Captures the outer canvas for the static accessors used in run.
			canvas = PlayerCanvas.this;
			}
		})).start();
	}

	// Formats a media time given in microseconds as MM:SS
	public static String formatTime(long time)
	{
		// Converts microseconds to whole seconds through an int of milliseconds. For example,
		// 125,000,000 µs gives 125 s, minutes 2 and seconds 5, so the result is 02:05. Minutes are
		// never folded into hours, so 75 minutes prints as 75:00.
		int timeInMillis = (int) (time / 1000L);
		int seconds = timeInMillis / 1000;
		int minutes = seconds / 60;
		String timeString;
		if(minutes >= 10) timeString = minutes + ":";
		else if(minutes > 0) timeString = "0" + minutes + ":";
		else timeString = "00:";
		// Reduces total seconds to seconds within the minute, such as 125 - 120 = 5.
		if(seconds > 59) seconds -= minutes * 60;
		if(seconds >= 10) timeString += seconds;
		else if(seconds > 0) timeString += "0" + seconds;
		else timeString += "00";
		return timeString;
	}

	/**
	 * Builds the screen graph: Browser and PlaylistCanvas share this canvas's AudioPlayer,
	 * PlaylistManager and metadata, and point at each other for switching. It then loads
	 * preferences, detects the platform and loads the skin images, each left null when its
	 * resource fails to load. Finally it reselects the last opened file in the playlist and starts
	 * the idle thread.
	 */
	public PlayerCanvas(Display display)
	{
		setFullScreenMode(true);
		player = new AudioPlayer();
		playlist = new PlaylistManager();
		this.display = display;
		playlistScreen = new PlaylistCanvas(this.display);
		browser = new Browser(this.display);
		browser.playlist = playlist;
		browser.metadata = player.metadata;
		browser.canvas = this;
		browser.player = player;
		playlistScreen.player = player;
		playlistScreen.store = playlist;
		playlistScreen.playback = this;
		browser.playlistScreen = playlistScreen;
		playlistScreen.modeScreen = browser;
		loadPreferences();
		playlist.config = this;
		playlistScreen.setMode((byte) 0);
		String platformName = System.getProperty("microedition.platform");
		if(platformName != null)
		{
			if(platformName.startsWith("Nokia") || platformName.startsWith("nokia")) platform = 1;
			if(platformName.startsWith("Sony") || platformName.startsWith("se") || platformName.startsWith("SE") || platformName.startsWith("sony")) platform = 2;
		}
		AudioPlayer.host = this;
		try
		{
			backgroundImage = Image.createImage("/panel1.png");
		}
		catch(Exception e)
		{
			backgroundImage = null;
		}
		try
		{
			progressImage = Image.createImage("/pb.png");
		}
		catch(Exception e)
		{
			progressImage = null;
		}
		try
		{
			pinImage = Image.createImage("/pin.png");
		}
		catch(Exception e)
		{
			pinImage = null;
		}
		try
		{
			iconImage = Image.createImage("/iconbr.png");
		}
		catch(Exception e)
		{
			iconImage = null;
		}
		// Looks up player.inputPath in the playlist; when it appears more than once, the last
		// match sets currentIndex. If it is not found, currentTitle keeps its value.
		currentIndex = 0;
		String lastPath = player.inputPath;
		if(lastPath != "")
		{
			if(!(playlist.list == null || playlist.list.size() == 0))
			{
				for(int index = 0; index < playlist.list.size(); index++)
				{
					if(playlist.list.getString(index).equals(lastPath))
					{
						currentIndex = index;
						currentTitle = lastPath;
					}
				}
			}
		}
		if(currentTitle != "")
		{
			// Opens the track to read its duration for the total-time label. The stop below leaves
			// it idle until the user presses fire.
			player.open(currentTitle);
			totalTime = formatTime(player.duration);
		}
		player.stop();
		// running must be true before the idle thread starts, or its loop would end at once.
		running = true;
		startIdleTimer();
	}

	/**
	 * Reads records 1 to 4 of the Preferences store as music folder, playlist folder, genre and
	 * settings bytes, in the order savePreferences adds them. A missing store makes
	 * openRecordStore throw, and the catch falls back to empty paths and defaults. The fresh
	 * five-byte array exists first so those defaults have somewhere to go. Any path that
	 * AudioPlayer.fileExists rejects is cleared.
	 */
	private void loadPreferences()
	{
		settings = new byte[5];
		try
		{
			RecordStore recordStore = RecordStore.openRecordStore("Preferences", false);
			byte[] record1 = recordStore.getRecord(1);
			byte[] record2 = recordStore.getRecord(2);
			byte[] record3 = recordStore.getRecord(3);
			settings = recordStore.getRecord(4);
			recordStore.closeRecordStore();
			try
			{
				musicFolder = new String(record1, "utf-8");
			}
			catch(Exception e)
			{
				musicFolder = "";
			}
			try
			{
				playlistFolder = new String(record2, "utf-8");
			}
			catch(Exception e)
			{
				playlistFolder = "";
			}
			try
			{
				genre = new String(record3, "utf-8");
			}
			catch(Exception e)
			{
				genre = "";
			}
			if(!AudioPlayer.fileExists(musicFolder)) musicFolder = "";
			if(!AudioPlayer.fileExists(playlistFolder)) playlistFolder = "";
			if(!AudioPlayer.fileExists(genre)) genre = "";
		}
		catch(Exception e)
		{
			musicFolder = "";
			playlistFolder = "";
			genre = "";
			settings[0] = 1;
			settings[1] = 1;
			settings[2] = 0;
			settings[3] = 0;
			settings[4] = 0;
		}
	}

	/**
	 * Deletes the whole store first, ignoring any error, so the four addRecord calls on a new
	 * store get ids 1 to 4 in this order, which loadPreferences relies on. It then asks the player
	 * and the playlist to save their own state.
	 */
	public final void savePreferences()
	{
		try
		{
			RecordStore.deleteRecordStore("Preferences");
		}
		catch(Exception e) { }
		try
		{
			RecordStore recordStore = RecordStore.openRecordStore("Preferences", true);
			byte[] record1 = musicFolder.getBytes("utf-8");
			byte[] record2 = playlistFolder.getBytes("utf-8");
			byte[] record3 = genre.getBytes("utf-8");
			recordStore.addRecord(record1, 0, record1.length);
			recordStore.addRecord(record2, 0, record2.length);
			recordStore.addRecord(record3, 0, record3.length);
			recordStore.addRecord(settings, 0, settings.length);
			recordStore.closeRecordStore();
		}
		catch(Exception e) { }
		player.savePaths();
		playlist.savePlaylist();
	}

	public final void paint(Graphics graphics)
	{
        Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        graphics.setColor(0);
        graphics.setFont(boldFont);
        if(needsPadding)
        {
           // Leading spaces wide enough to scroll long texts in from the right edge
           while(boldFont.stringWidth(padding) < 210) padding += " ";
           paddingLength = padding.length();
           // Starting at paddingLength - 1 leaves one space, so a long text first shows from its
           // start. It then scrolls off and re-enters from the right after the padding.
           scrollPosA = paddingLength - 1;
           scrollPosB = paddingLength - 1;
           scrollPosC = paddingLength - 1;
           needsPadding = false;
        }
        // Anchor 20 is TOP|LEFT; the 24 used below is TOP|RIGHT, so the total time ends at x 222.
        if(backgroundImage != null) graphics.drawImage(backgroundImage, 0, 0, 20);
        if(iconImage != null) graphics.drawImage(iconImage, 78, 7, 20);
        if(!player.paused && player.playing) graphics.drawImage(progressImage, 108, 231, 20);
        graphics.setColor(11579568);
        graphics.drawString(currentClock(), 164, 12, 20);
        graphics.setColor(33023);
        // The volume bar grows upward from y 251. At volume 60 it is 30 px tall and starts at y
        // 221.
        graphics.fillRect(221, 201 + (50 - player.volume / 2), 6, player.volume / 2);
        // Clips to the text panel so scrolled strings are cut at its edges. The clip is reset to
        // the full 240x320 screen below.
        graphics.setClip(20, 43, 202, 129);
        // Text narrower than the 202 px panel is drawn still. Wider text is drawn from its scroll
        // offset into padding + text + a trailing space.
        if(boldFont.stringWidth(currentTitle) < 202) graphics.drawString(currentTitle, 22, 59, 20);
        else graphics.drawString((padding + currentTitle + " ").substring(scrollPosA), 22, 59, 20);
        if(boldFont.stringWidth(player.trackTitle) < 202) graphics.drawString(player.trackTitle, 22, 93, 20);
        else graphics.drawString((padding + player.trackTitle + " ").substring(scrollPosC), 23, 93, 20);
        if(boldFont.stringWidth(player.trackArtist) < 202) graphics.drawString(player.trackArtist, 22, 126, 20);
        else graphics.drawString((padding + player.trackArtist + " ").substring(scrollPosB), 22, 126, 20);
        if(playlist.list != null)
        {
        	// One-based position in the list, such as 3/12.
        	String position = (currentIndex + 1) + "/" + playlist.list.size();
        	graphics.drawString(position, 22, 145, 20);
        }
        graphics.setColor(16777215);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawString(player.bitrateLabel, 6, 233, 20);
        graphics.setFont(plainFont);
        graphics.drawString(totalTime, 222, 258, 24);
        graphics.drawString(elapsedTime, 16, 258, 20);
        // The pin moves from x 8 to x 213 as progressPixels goes from 0 to 205.
        graphics.drawImage(pinImage, 8 + progressPixels, 286, 20);
        graphics.drawString("МЕНЮ", 5, 298, 20);
        // Right label: СТОП while playing, НАЗАД when locked, ВЫХОД when stopped. This matches
        // keyPressed case -7.
        if(player.playing)
        {
        	if(!locked) graphics.drawString("СТОП", 190, 298, 20);
        	else graphics.drawString("НАЗАД", 175, 298, 20);
        }
        else graphics.drawString("ВЫХОД", 175, 298, 20);
        if(menuVisible)
        {
        	// The box is sized from the first item plus 10 px, with five rows of font height + 6.
        	// With a 14 px font each row is 20 px and the box spans y 198 to 298. It is drawn as a
        	// dark shadow, a grey border and a white body, then a highlighted frame on row
        	// menuIndex.
        	int menuWidth = boldFont.stringWidth(menuItems[0]) + 10;
        	int menuHeight = 5 * (boldFont.getHeight() + 6);
        	graphics.setFont(boldFont);
        	graphics.setColor(1052688);
        	graphics.fillRect(8, 301 - menuHeight, menuWidth, menuHeight + 1);
        	graphics.setColor(10526880);
        	graphics.drawRect(4, 297 - menuHeight, menuWidth + 1, menuHeight + 1);
        	graphics.setColor(16777215);
        	graphics.fillRect(5, 298 - menuHeight, menuWidth, menuHeight + 1);
        	graphics.setColor(7399420);
        	graphics.drawRect(6, 299 - menuHeight + menuIndex * (boldFont.getHeight() + 6), menuWidth - 3, boldFont.getHeight() + 4);
        	graphics.setColor(11071741);
        	graphics.fillRect(7, 300 - menuHeight + menuIndex * (boldFont.getHeight() + 6), menuWidth - 4, boldFont.getHeight() + 3);
        	graphics.setColor(0);
        	for(int item = 0; item < 5; item++) graphics.drawString(menuItems[item], 10, 300 - menuHeight + item * (boldFont.getHeight() + 6), 20);
        	graphics.setFont(plainFont);
        }
    }

	/**
	 * Steps forward, wrapping to index 0 at playlist.count. It resets progress and the scroll
	 * offsets, opens the new file for its duration, and plays it only when autoPlay is set. With
	 * an empty or null list it does nothing.
	 */
	private void nextTrack()
	{
		if(playlist.list != null && playlist.list.size() != 0)
		{
			player.stop();
			idleTicks = 0L;
			currentIndex++;
			progress = 0.0D;
			if(currentIndex >= playlist.count) currentIndex = 0;
			currentTitle = playlist.list.getString(currentIndex);
			scrollPosA = paddingLength - 1;
			scrollPosB = paddingLength - 1;
			scrollPosC = paddingLength - 1;
			player.open(currentTitle);
			totalTime = formatTime(player.duration);
			if(autoPlay) player.play();
			else
			{
				player.stop();
				repaint();
			}
		}
	}

	private void previousTrack()
	{
		if(playlist.list != null && playlist.list.size() != 0)
		{
			player.stop();
			idleTicks = 0L;
			currentIndex--;
			progress = 0.0D;
			// Stepping back from index 0 wraps to the last entry.
			if(currentIndex < 0) currentIndex = playlist.count - 1;
			currentTitle = playlist.list.getString(currentIndex);
			scrollPosA = paddingLength - 1;
			scrollPosB = paddingLength - 1;
			scrollPosC = paddingLength - 1;
			player.open(currentTitle);
			totalTime = formatTime(player.duration);
			if(autoPlay) player.play();
			else
			{
				player.stop();
				repaint();
			}
		}
	}

	/**
	 * Turns autoPlay on and advances, so playback starts at currentIndex + 1, not currentIndex. It
	 * then refreshes the playlist screen.
	 */
	public final void startPlayback()
	{
		autoPlay = true;
		nextTrack();
		playlistScreen.redraw();
	}

	/**
	 * Recomputes the elapsed time and pin; 90 s into a 180 s track gives progress 0.5 and
	 * progressPixels 102. It is skipped while a seek runs, since the seek thread writes the same
	 * fields. While playing, each call moves every scroll offset one character and wraps it to 0
	 * past text length plus padding, which keeps substring in range in paint.
	 */
	public final void updateProgress()
	{
		if(!seekingForward && !seekingBackward)
		{
			elapsedTime = formatTime(player.mediaTime);
			double duration = (double)player.duration;
			progress = (double)player.mediaTime / duration;
			progressPixels = (int)(progress * 205.0D);
			if(player.playing && !seekingForward && !seekingBackward)
			{
				if(scrollPosA < currentTitle.length() + paddingLength)
				{
					scrollPosA++;
				}
				else
				{
					scrollPosA = 0;
				}
				if(scrollPosB < player.trackArtist.length() + paddingLength)
				{
					scrollPosB++;
				}
				else
				{
					scrollPosB = 0;
				}
				if(scrollPosC < player.trackTitle.length() + paddingLength)
				{
					scrollPosC++;
				}
				else
				{
					scrollPosC = 0;
				}
			}
			repaint();
		}
	}

	/**
	 * Pauses playback unless it is already paused, records which in wasPaused, and starts a thread
	 * that runs until seekingForward is cleared. Each pass advances 1 s, clamps to the duration,
	 * seeks and reads back the position reached. The delay halves from 300 through 150, 75, 37, 18
	 * and 9 to 4 ms; from then on each pass adds 2 s more, so holding the key speeds up.
	 */
	private void startForwardSeek()
	{
		seekStep = 300L;
		scrollPosA = paddingLength - 1;
		scrollPosB = paddingLength - 1;
		scrollPosC = paddingLength - 1;
		seekingForward = true;
		mediaTime = player.player.getMediaTime();
		boolean paused;
		if(player.paused) paused = true;
		else
		{
			player.togglePause();
			paused = false;
		}

		wasPaused = paused;
		forwardThread = new Thread(new Runnable() {

			private final PlayerCanvas canvas;

			public final void run()
			{
				try
				{
					while(PlayerCanvas.isSeekingForward(canvas))
					{
						PlayerCanvas.setMediaTime(canvas, PlayerCanvas.getMediaTime(canvas) + 1000000L);
						if(PlayerCanvas.getSeekStep(canvas) <= 5L) PlayerCanvas.setMediaTime(canvas, PlayerCanvas.getMediaTime(canvas) + 2000000L);
						if(PlayerCanvas.getMediaTime(canvas) > canvas.player.duration) PlayerCanvas.setMediaTime(canvas, canvas.player.duration);
						// Reading the position back makes the label and the final restore use
						// where the player actually landed.
						canvas.player.player.setMediaTime(PlayerCanvas.getMediaTime(canvas));
						PlayerCanvas.setMediaTime(canvas, canvas.player.player.getMediaTime());
						canvas.elapsedTime = PlayerCanvas.formatTime(PlayerCanvas.getMediaTime(canvas));
						canvas.progress = (double)PlayerCanvas.getMediaTime(canvas) / canvas.player.duration;
						canvas.progressPixels = (int)(canvas.progress * 205.0D);
						canvas.repaint();
						Thread.sleep(PlayerCanvas.getSeekStep(canvas));
						if(PlayerCanvas.getSeekStep(canvas) > 5L) PlayerCanvas.setSeekStep(canvas, PlayerCanvas.getSeekStep(canvas) / 2L);
					}
				}
				catch(Exception e) { }
			}
			{
				canvas = PlayerCanvas.this;
			}
		});
		forwardThread.start();
	}

	/**
	 * Clearing the flag ends the thread's loop. It then reapplies the last seek position,
	 * refreshes the pin, and restarts the player only if the seek paused it. Player exceptions are
	 * ignored.
	 */
	private void stopForwardSeek()
	{
		try
		{
			seekingForward = false;
			player.player.setMediaTime(mediaTime);
			mediaTime = player.player.getMediaTime();
			double duration = (double)player.duration;
			progress = (double)mediaTime / duration;
			progressPixels = (int)(progress * 205.0D);
			repaint();
			if(!wasPaused)
			{
				player.paused = false;
				player.player.start();
			}
		}
		catch(Exception e) { }
	}

	/**
	 * Same scheme as startBackwardSeek's forward twin, but moving backward and clamping at 0.
	 */
	private void startBackwardSeek()
	{
		scrollPosA = paddingLength - 1;
		scrollPosB = paddingLength - 1;
		scrollPosC = paddingLength - 1;
		seekStep = 300L;
		seekingBackward = true;
		mediaTime = player.player.getMediaTime();
		boolean paused;
		if(player.paused) paused = true;
		else
		{
			player.togglePause();
			paused = false;
		}

		wasPaused = paused;
		backwardThread = new Thread(new Runnable() {

			private final PlayerCanvas canvas;

			public final void run()
			{
				try
				{
					while(PlayerCanvas.isSeekingBackward(canvas))
					{
						PlayerCanvas.setMediaTime(canvas, PlayerCanvas.getMediaTime(canvas) - 1000000L);
						if(PlayerCanvas.getSeekStep(canvas) <= 5L) PlayerCanvas.setMediaTime(canvas, PlayerCanvas.getMediaTime(canvas) - 2000000L);
						if(PlayerCanvas.getMediaTime(canvas) < 0L) PlayerCanvas.setMediaTime(canvas, 0L);
						canvas.player.player.setMediaTime(PlayerCanvas.getMediaTime(canvas));
						PlayerCanvas.setMediaTime(canvas, canvas.player.player.getMediaTime());
						canvas.elapsedTime = PlayerCanvas.formatTime(PlayerCanvas.getMediaTime(canvas));
						canvas.progress = (double)PlayerCanvas.getMediaTime(canvas) / canvas.player.duration;
						canvas.progressPixels = (int)(canvas.progress * 205.0D);
						canvas.repaint();
						Thread.sleep(PlayerCanvas.getSeekStep(canvas));
						if(PlayerCanvas.getSeekStep(canvas) > 5L) PlayerCanvas.setSeekStep(canvas, PlayerCanvas.getSeekStep(canvas) / 2L);
					}
				}
				catch(Exception e) { }
			}
			{
				canvas = PlayerCanvas.this;
			}
		});
		backwardThread.start();
	}

	/**
	 * Works like stopForwardSeek, and also refreshes the elapsed-time label from the final
	 * position.
	 */
	private void stopBackwardSeek()
	{
		try
		{
			seekingBackward = false;
			player.player.setMediaTime(mediaTime);
			mediaTime = player.player.getMediaTime();
			elapsedTime = formatTime(mediaTime);
			double duration = (double)player.duration;
			progress = (double)mediaTime / duration;
			progressPixels = (int)(progress * 205.0D);
			repaint();
			if(!wasPaused)
			{
				player.paused = false;
				player.player.start();
			}
		}
		catch(Exception e) { }
	}

	/**
	 * Plays the entry at currentIndex, opening it only when no player object exists yet. A file
	 * already opened by the constructor or a track change is reused.
	 */
	public final void playCurrent()
	{
		if(playlist.list != null && playlist.list.size() != 0)
		{
			progress = 0.0D;
			currentTitle = playlist.list.getString(currentIndex);
			if(player.player == null) player.open(currentTitle);
			totalTime = formatTime(player.duration);
			autoPlay = true;
			player.play();
		}
	}

	private void menuUp()
	{
		--menuIndex;
		// Wraps from the first of the five items to the last.
		if(menuIndex < 0) menuIndex = 4;
		repaint();
	}

	private void menuDown()
	{
		++menuIndex;
		// Wraps from the last item back to the first.
		if(menuIndex > 4) menuIndex = 0;
		repaint();
	}

	/**
	 * Items 0 (add tracks) and 2 (tag editor) stop playback, reset the display and open the
	 * browser at musicFolder in mode 0 or 1. Item 1 opens the playlist, item 3 the settings and
	 * item 4 the info form. The browser and playlist get this canvas as previousScreen.
	 */
	private void activateMenuItem()
	{
		switch(menuIndex)
		{
		case 0:
			player.stop();
			autoPlay = false;
			progress = 0.0D;
			scrollPosA = paddingLength - 1;
			scrollPosB = paddingLength - 1;
			scrollPosC = paddingLength - 1;
			progressPixels = 0;
			player.mediaTime = 0L;
			updateProgress();
			repaint();
			browser.startFolder = musicFolder;
			browser.previousScreen = this;
			browser.setMode((byte) 0);
			display.setCurrent(browser);
			return;
		case 1:
			playlistScreen.previousScreen = this;
			playlistScreen.setMode((byte) 0);
			display.setCurrent(playlistScreen);
			return;
		case 2:
			player.stop();
			autoPlay = false;
			progress = 0.0D;
			scrollPosA = paddingLength - 1;
			scrollPosB = paddingLength - 1;
			scrollPosC = paddingLength - 1;
			progressPixels = 0;
			player.mediaTime = 0L;
			updateProgress();
			repaint();
			browser.startFolder = musicFolder;
			browser.previousScreen = this;
			browser.setMode((byte) 1);
			display.setCurrent(browser);
			return;
		case 3:
			showSettings();
			return;
		case 4:
			showInfo();
			return;
		default:
			return;
		}
	}

	/**
	 * Any key resets the idle count and restores full light where light control applies. Keys 1
	 * and 3 start seeking; other keys go through game actions for track change, volume, pause or
	 * play, and menu navigation.
	 */
	protected final void keyPressed(int keyCode)
	{
		idleTicks = 0L;
		if(platform != 0 && settings[0] != 0) DeviceControl.setLights(0, 100);
		switch(keyCode)
		{
		// The right key closes an open menu first; otherwise it stops a playing track and resets
		// progress; otherwise it exits. midlet is never assigned in this class, so it must be set
		// from outside before exiting.
		case -7:
			if (!locked && menuVisible)
			{
				menuVisible = false;
				repaint();
				return;
			}
			if (player.playing && !menuVisible)
			{

				player.stop();
				
				autoPlay = false;
				progress = 0.0D;
				scrollPosA = paddingLength - 1;
				scrollPosB = paddingLength - 1;
				scrollPosC = paddingLength - 1;
				progressPixels = 0;
				player.mediaTime = 0L;
				updateProgress();
				repaint();
				return;

			}
			if(!locked && !menuVisible)
			{
				player.stop();

				midlet.destroyApp(true);
			}
			return;
		case -6:
			// The left key under the МЕНЮ label toggles the menu unless the screen is locked.
			if (!locked)
			{
				menuVisible = !menuVisible;
				repaint();
				return;
			}
			break;
		case KEY_NUM1:
			if(!menuVisible && player.player != null && player.playing)
			{
				// Interrupting a running seek thread makes its next sleep throw, which ends its
				// loop, so two threads never move mediaTime together.
				if(forwardThread != null) forwardThread.interrupt();
				if(backwardThread != null) backwardThread.interrupt();
				startBackwardSeek();
			}
			break;
		case KEY_NUM3:
			if(!menuVisible && player.player != null && player.playing)
			{
				if(forwardThread != null) forwardThread.interrupt();
				if(backwardThread != null) backwardThread.interrupt();
				startForwardSeek();
			}
			break;
		default:
			int gameAction;
			if((gameAction = getGameAction(keyCode)) == RIGHT)
			{
				if(!menuVisible)
				{
					nextTrack();
					return;
				}
			}
			else
			{
				if(gameAction == LEFT)
				{
					if(!menuVisible)
					{
						previousTrack();
						return;
					}
				}
				else
				{
					if(gameAction == UP)
					{
						if(!menuVisible)
						{
							player.volumeUp();
							// repaint with x, y, width and height redraws only the volume column.
							repaint(220, 201, 227, 251);
							return;
						}
						menuUp();
						return;
					}
					if(gameAction == DOWN)
					{
						if(!menuVisible)
						{
							player.volumeDown();
							repaint(220, 201, 227, 251);
							return;
						}
						menuDown();
						return;
					}
					// Fire pauses or resumes while playing and plays the current entry otherwise.
					// With the menu open, it closes the menu and runs the highlighted item.
					if(gameAction == FIRE)
					{
						if(!menuVisible)
						{
							if(player.playing)
							{
								player.togglePause();
								repaint();
								return;
							}
							playCurrent();
							return;
						}
						menuVisible = false;
						repaint();
						activateMenuItem();
					}
				}
			}
			break;
		}
	}

	  /**
	   * Ends a seek when its key is released; releases are ignored unless a seek is under way.
	   */
	  protected final void keyReleased(int keyCode)
	    {
	        if (seekingBackward || seekingForward)
	        {
	            switch (keyCode)
	            {
	                case KEY_NUM1:
	                	if (!menuVisible)
	                    {
	                        if (player.player != null)
	                        {
	                            stopBackwardSeek();
	                        }
	                    }
	                    break;
	                case KEY_NUM3:
	                	if (!menuVisible)
	                    {
	                        if (player.player != null)
	                        {
	                            stopForwardSeek();
	                        }
	                    }
	            }
	        }
	    }
	  
	 /**
	  * These static accessors let the anonymous threads read and write this canvas's private
	  * state. The setters return the value they store.
	  */
	 static boolean isRunning(PlayerCanvas canvas)
	  {
	    return canvas.running;
	  }
	 
	static boolean isMenuVisible(PlayerCanvas canvas)
	   {
	     return canvas.menuVisible;
	   }
	   static boolean isSeekingForward(PlayerCanvas canvas)
	   {
	     return canvas.seekingForward;
	   }
	   
	   static long setMediaTime(PlayerCanvas canvas, long time)
	   {
	     return canvas.mediaTime = time;
	   }
	   
	   static long getMediaTime(PlayerCanvas canvas)
	   {
	     return canvas.mediaTime;
	   }

	   static long getSeekStep(PlayerCanvas canvas)
	   {
	     return canvas.seekStep;
	   }
	   
	   static long setSeekStep(PlayerCanvas canvas, long step)
	   {
	     return canvas.seekStep = step;
	   }
	   
	   static boolean isSeekingBackward(PlayerCanvas canvas)
	   {
	     return canvas.seekingBackward;
	   }
	   
}
