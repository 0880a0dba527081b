/*
 * Shows the playlist held in store.list as a scrolling list of file names. The user can move a
 * cursor, mark items, play, delete and reorder tracks, and open a pop-up menu that hands off to
 * the Browser screen. makelist rebuilds the filez and selected arrays from store.list, and paint
 * draws from those arrays together with cursorpos and firstVisible. Key presses start background
 * threads that move the cursor and repaint while a key is held; keyReleased clears the held flags
 * that stop them. A marquee thread scrolls a long name under the cursor, and move mode previews a
 * reorder in paint until finishMove writes it to store.list or cancelMove drops it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlaylistCanvas extends Canvas implements CommandListener {

    /**
     * Marks per item, index-aligned with filez; the pound and star keys toggle them, and
     * deleteSelected removes every marked item.
     */
    public boolean[] selected;
    private Font F;
    private Font bF;
    private int h;
    public int count;
    /**
     * Display names: the part of each store.list entry after its last '/', at the same index as
     * the entry.
     */
    public String[] filez;
    public int cursorpos;
    public String plistname;
    /**
     * store, playback, player and modeScreen are not assigned by the constructor and must be set
     * before makelist, paint or any key event, since all of those dereference them.
     */
    public PlaylistManager store;
    public PlayerCanvas playback;
    public AudioPlayer player;
    public Browser modeScreen;
    public Display display;
    public Displayable previousScreen;
    public byte mode;
    private Image clockImage;
    private int bh;


    /**
     * moveFrom and moveFirstVisible are saved by startMove so that finishMove knows which entry to
     * take and cancelMove can restore the view.
     */
    private int moveFrom;
    private int moveFirstVisible;
    /**
     * Index of the item drawn on the top row; paint shows items firstVisible through firstVisible
     * + totvis - 1.
     */
    private int firstVisible;
    private boolean moving;

    /**
     * Name of the item being moved, drawn on the cursor row while moving.
     */
    private String displacedName;
    /**
     * Y position of the clock image; both key handlers ignore all input while it equals 60.
     */
    private int iY;
    private String[] menu = {"Добавить треки",
            "Удалить треки",
            "Открыть плейлист",
            "Сохранить плейлист",
            "Переместить"};
    private boolean menuOn;
    private int menuP;
    private int totvis;
    /**
     * starHeld, upHeld and downHeld are set when a repeat thread starts and cleared in
     * keyReleased; each thread checks its flag at the top of every step.
     */
    private boolean starHeld;
    private boolean upHeld;
    private boolean downHeld;
    private int titleHeight;
    /**
     * Steps taken by the current repeat thread; it drives the speed-up of repeatDelay, and each
     * new thread resets it.
     */
    private long repeatCount;
    /**
     * Width a name may take before it needs the marquee; paint recomputes it according to whether
     * a scrollbar is shown, so prepareScroll uses the value from the last paint.
     */
    private int maxNameWidth = 240;
    private double rat;
    private double thumbStep;
    private int thumbSize;
    private Thread selectThread;
    private Command backCommand = new Command("Назад", Command.BACK, 1);
    private Command saveCommand = new Command("Сохранить", Command.OK, 1);

    // Title of current playlist
    private String plTitle;

    /**
     * Rebuilds the display arrays from store.list, puts the cursor on the playing track, scrolls
     * it into view, recomputes the scrollbar and enables or disables menu items, then repaints.
     * Any marks are lost.
     */
    private void makelist() {
        count = 0;
        cursorpos = 0;
        firstVisible = 0;
        filez = new String[store.list.size()];
        selected = new boolean[store.list.size()];
        for(int i = 0; i < store.list.size(); i++)
        {
            // With no '/' in the entry, lastIndexOf gives -1 and the whole string is kept.
            filez[i] = store.list.getString(i).substring(1 + store.list.getString(i).lastIndexOf('/'));
            selected[i] = false;
            count++;
        }

        for(int i = 0; i < count; i++)
        {
            // Compares full paths; if several entries match, the last one wins, and with no match
            // the cursor stays on item 0.
            if(store.list.getString(i).equals(playback.currentTitle))
                cursorpos = i;
        }

        // Puts the cursor on the bottom row when it would be below the view; for example,
        // cursorpos 15 with totvis 10 gives firstVisible 6.
        if(cursorpos >= totvis)
            firstVisible = cursorpos - totvis + 1;
        // Scrollbar thumb size and step per scrolled line
        if(count > totvis)
        {
            int track = listHeight - 2;
            rat = (double)totvis / count;
            thumbSize = (int)(rat * track);
            // Example: listHeight 202, totvis 10 and count 40 give track 200, rat 0.25, thumbSize
            // 50 and thumbStep 150 / 30 = 5 pixels per line, so at the last firstVisible of 30 the
            // thumb ends at the bottom of the track. When the list fits, these values are left as
            // they were, but paint draws no scrollbar then.
            thumbStep = (double)(track - thumbSize) / (count - totvis);
        }
        // An unnamed playlist is shown under a default title.
        plTitle = plistname.equals("") ? "Текущий список" : plistname;
        iY = 297;
        // Items that need a non-empty list are greyed out
        if(count == 0)
        {
            // activateMenuItem acts on items 1, 3 and 4 only while their entry here is 0.
            menuColors[1] = 8421504;
            menuColors[3] = 8421504;
            menuColors[4] = 8421504;
        } else
        {
            menuColors[1] = 0;
            menuColors[3] = 0;
            menuColors[4] = 0;
        }
        repaint();
    }

    /**
     * Both commands make this canvas the current screen again.
     */
    public final void commandAction(Command cmd, Displayable dp) {
    {
    if(cmd == backCommand) {
        display.setCurrent(this);
    }

    if(cmd == saveCommand) {
        display.setCurrent(this);
    }
    }

    }

    /**
     * Sets up fonts and geometry and switches to full screen. The list is filled later by setMode.
     */
    public PlaylistCanvas(Display _display) {
        mode = 5;
        moving = false;
        iY = 297;
        menuOn = false;
        menuP = 0;
        starHeld = false;
        upHeld = false;
        downHeld = false;
        selected = null;
        filez = null;
        plistname = "";
        plTitle = "";
        cursorpos = 0;
        count = 0;
        try {
            Image.createImage("/mus.png");
        } catch(Exception _ex) { }
        try {
            clockImage = Image.createImage("/clock.png");
        } catch(Exception ex) {
            clockImage = null;
        }
        F = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        bF = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        bh = bF.getHeight();
        h = F.getHeight();
        // The title band holds two lines of the bold font, each with 4 pixels of padding.
        titleHeight = 2 * (bh + 4);
        // Height of the item list between title and status bar
        listHeight = 317 - (h + 4) - titleHeight;
        // Example: h 20 and bh 15 give titleHeight 38 and listHeight 317 - 24 - 38 = 255, so 17
        // rows fit.
        totvis = listHeight / bh;
        setFullScreenMode(true);
        display = _display;
    }

    /**
     * Number of leading characters cut from the cursor's name while the marquee runs.
     */
    private int mx;
    /**
     * Drawing colour of each menu item; a value of 0 also marks the item as enabled.
     */
    private int[] menuColors = {0, 8421504, 0, 8421504, 8421504};
    /**
     * Pause between repeat steps, shared by the three repeat threads; each thread sets it to 200
     * when it starts.
     */
    private int repeatDelay = 500;
    private Thread scrollUpThread;
    private Thread scrollDownThread;
    private Thread marqueeThread;
    private boolean marqueeRunning;

    /**
     * Scrolls the cursor's name one character every 300 ms after a first wait of 1 s. It stops
     * when marqueeOn is cleared, when move mode starts, or when an interrupt ends a sleep and the
     * exception is caught.
     */
    private void startMarquee() {
        marqueeThread = new Thread(new Runnable() {

            public final void run() {
                marqueeRunning = true;
                long l = 1000L;
                try
                {
                    while(true) {
                        Thread.sleep(l);
                        if(!marqueeOn || moving)
                            break;
                        repaint();
                        // Holds the start of the name for an extra 500 ms at the beginning of each
                        // pass.
                        if(mx == 0)
                            Thread.sleep(500L);
                        mx++;
                        String s = filez[cursorpos].substring(mx);
                        // Once the remaining text fits, it is shown for 400 ms and the next check
                        // sends mx back to 0, so the name starts over.
                        if(bF.stringWidth(s) < maxNameWidth) {
                            repaint();
                            Thread.sleep(400L);
                        }
                        if(bF.stringWidth(s) < maxNameWidth)
                            mx = 0;
                        l = 300L;
                    }

                }
                catch(Exception _ex) { }
                // Cleared so that a later prepareScroll can start a new thread.
                marqueeRunning = false;
            }

        });
        marqueeThread.start();
    }

    private int listHeight;
    private boolean marqueeOn;

    /**
     * Called when the cursor settles or the marks change. Outside move mode it resets mx and
     * starts the marquee only when the cursor's name is wider than maxNameWidth and no marquee
     * thread is running.
     */
    private void prepareScroll() {
    {
        while(iY == 60) 
            marqueeOn = false;
        if(!moving)
        {
            filez[cursorpos].length();
            if(bF.stringWidth(filez[cursorpos]) < maxNameWidth)
            {
                marqueeOn = false;
                mx = 0;
            } else
            {
                mx = 0;
                marqueeOn = true;
                if(!marqueeRunning)
                    startMarquee();
            }
        }
    }
    }

    /**
     * Stores the mode and always rebuilds the list, even when the mode is unchanged.
     */
    public final void setMode(byte bt) {
        if(bt != mode)
        {
            mode = bt;
        } else
            mode = bt;
        makelist();
    }

    /**
     * Draws the screen in layers, back to front: background, title band, rows, clock, cursor frame
     * and scrollbar, soft-key bar, and the menu last so it covers the list.
     */
    public final void paint(Graphics g) {
        int w = getWidth();
        int height = getHeight();
        g.setColor(0);
        g.fillRect(0, 0, w, height);

        //titulo
        g.setColor(255);
        g.fillRect(0, 0, w, (bh + 4) * 2);
        g.setFont(bF);
        g.setColor(16777215);
        g.drawString(plTitle, 16, 2, 20);

        if(store.list != null)
        {
            g.drawString("Общее количество треков: " + store.list.size(), 2, bh + 6, 20);
        }
        g.setColor(65280);
        if(filez != null) {
            // Draws at most totvis rows, starting from firstVisible.
            int i = count <= totvis ? count : totvis;
            int skip = 0;
            for(int y = 0; y < i; y++)
            {
                // The 1-based index is shown only for names ending in mp3, in any letter case,
                // right-aligned to x 27; the playing track's number gets its own colour except in
                // move mode.
                if(filez[firstVisible + y].toLowerCase().endsWith("mp3")) {
                    g.setColor(65535);
                    String s = "";
                    int num = firstVisible + y + 1;
                    s = s + num;
                    g.setColor(firstVisible + y == playback.currentIndex && !moving ? 255 : 65535);
                    g.drawString(s, 27 - bF.stringWidth(s), titleHeight + 2 + y * bh, 20);
                }
                g.setColor(selected[firstVisible + y] ? 0xff0000 : 65280);

                // Outside move mode skip stays 0, and only the cursor row is cut by mx while the
                // marquee runs.
                if(!moving)
                {
                    if(marqueeOn)
                    {
                        if(firstVisible + y == cursorpos)
                            g.drawString(filez[firstVisible + y + skip].substring(mx), 30, titleHeight + 2 + y * bh, 20);
                        else
                            g.drawString(filez[firstVisible + y + skip], 30, titleHeight + 2 + y * bh, 20);
                    } else
                    {
                        g.drawString(filez[firstVisible + y + skip], 30, titleHeight + 2 + y * bh, 20);
                    }
                    continue;
                }
                // While moving, rows between the old and the new position shift by one
                skip = 0;
                // Example: moving item 5 to cursor 2 makes rows 3 to 5 show filez 2 to 4, and row
                // 2 shows displacedName, previewing the list after the insert. From 2 to 5, rows 2
                // to 4 show the next item instead.
                if(cursorpos < moveFrom && firstVisible + y > cursorpos && firstVisible + y <= moveFrom)
                    skip--;
                else
                if(cursorpos > moveFrom && firstVisible + y < cursorpos && firstVisible + y >= moveFrom)
                    skip++;
                // In either marquee state, the cursor row shows the moved name in grey instead of
                // a list item.
                if(!marqueeOn)
                {
                    if(firstVisible + y == cursorpos)
                    {
                        g.setColor(0x808080);
                        g.drawString(displacedName, 30, titleHeight + 2 + y * bh, 20);
                        g.setColor(selected[firstVisible + y] ? 0xff0000 : 65280);
                        continue;
                    }
                } else
                if(firstVisible + y == cursorpos)
                {
                    g.setColor(0x808080);
                    g.drawString(displacedName, 30, titleHeight + 2 + y * bh, 20);
                    g.setColor(selected[firstVisible + y] ? 0xff0000 : 65280);
                    continue;
                }
                g.drawString(filez[firstVisible + y + skip], 30, titleHeight + 2 + y * bh, 20);
            }

        }
        g.drawImage(clockImage, 60, iY, 20);
        g.setColor(16776960);
        // The frame is drawn only when the list has items. A full-width frame is used when
        // everything fits; otherwise the frame is narrowed to leave room for a 10-pixel scrollbar
        // whose thumb is offset by thumbStep times firstVisible.
        if(count != 0) {
            if(count <= totvis) {
                g.drawRect(1, titleHeight + 3 + (cursorpos - firstVisible) * bh, w - 2, bh + 1);
                maxNameWidth = w - 32;
            } else {
                g.drawRect(1, titleHeight + 3 + (cursorpos - firstVisible) * bh, w - 12, bh + 1);
                g.setColor(8958463);
                g.fillRect(w - 10, titleHeight + 1, 10, listHeight);
                g.setColor(1468415);
                g.fillRect(w - 9, (titleHeight + 2) + (int)(thumbStep * firstVisible), 8, thumbSize);

                maxNameWidth = w - 39;
            }
        }

        // Soft-key bar at the bottom; in move mode the left label is hidden and the right one
        // changes.
        g.setFont(F);
        g.setColor(0x808080);
        g.fillRect(0, height - h - 4, w, h + 4);
        g.setColor(0xffffff);
        if(!moving)
            g.drawString("МЕНЮ", 2, height - h - 2, 20);
        if(!moving)
            g.drawString("НАЗАД", w - F.stringWidth("НАЗАД") - 2, height - h - 2, 20);
        else
            g.drawString("ОТМЕНА", w - F.stringWidth("ОТМЕНА") - 2, height - h - 2, 20);
        // The pop-up is sized from the text width of menu[3] and from the item count, and its
        // bottom edge is fixed near y 300. A highlight is drawn at menuP, and each item uses its
        // menuColors entry.
        if(menuOn)
        {
            int menuWidth = (bF.stringWidth(menu[3]) + 10);
            int menuHeight = menu.length * (bF.getHeight() + 6);
            g.setFont(bF);
            int col = 0x101010;
            g.setColor(col);
            g.fillRect(8, 301 - menuHeight, menuWidth, menuHeight + 1);
            col = 0xa0a0a0;
            g.setColor(col);
            g.drawRect(4, 297 - menuHeight, menuWidth + 1, menuHeight + 1);
            col = 0xffffff;
            g.setColor(col);
            g.fillRect(5, 298 - menuHeight, menuWidth, menuHeight + 1);
            col = 0x70e7fc;
            g.setColor(col);
            g.drawRect(6, 299 - menuHeight + menuP * (bF.getHeight() + 6), menuWidth - 3, bF.getHeight() + 4);
            col = 0xa8f0fd;
            g.setColor(col);
            g.fillRect(7, 300 - menuHeight + menuP * (bF.getHeight() + 6), menuWidth - 4, bF.getHeight() + 3);
            g.setColor(0);
            for(int item = 0; item < menu.length; item++)
            {
                g.setColor(menuColors[item]);
                g.drawString(menu[item], 10, 300 - menuHeight + item * (bF.getHeight() + 6), 20);
            }

            g.setFont(F);
        }

    }

    /**
     * Lets other screens request a repaint of this canvas.
     */
    public final void redraw() {
        repaint();
    }

    /**
     * Moves the cursor up on a background thread until upHeld is cleared. From the top it wraps to
     * the last item and scrolls the view to the end.
     */
    private void startScrollUp() {
        upHeld = true;
        repeatDelay = 200;
        repeatCount = 0L;
        scrollUpThread = new Thread(new Runnable() {

            public final void run() {
                try
                {
                    do
                    {
                        if(!upHeld)
                            break;
                        cursorpos--;
                        if(cursorpos < 0)
                        {
                            cursorpos = count - 1;
                            if(count > totvis)
                                firstVisible = count - totvis;
                        }
                        if(cursorpos < firstVisible)
                            firstVisible = cursorpos;
                        repaint();
                        Thread.sleep(100L);
                        // Step timing: the first two steps take 100 + 200 ms, the next two 100 +
                        // 50 ms, and the rest about 101 ms, so holding the key speeds the scroll
                        // up.
                        if(upHeld)
                            Thread.sleep(repeatDelay);
                        if(repeatCount == 1L)
                            repeatDelay = 50;
                        if(repeatCount == 3L)
                            repeatDelay = 1;
                        repeatCount++;
                    } while(true);
                    // Reached only when the key is released. An interrupt from keyPressed ends the
                    // thread through the catch instead, so prepareScroll is skipped.
                    prepareScroll();
                }
                catch(Exception _ex) { }
            }
        });
        scrollUpThread.start();
    }

    /**
     * Moves the cursor down the same way as startScrollUp. Past the last item it wraps to the top,
     * and firstVisible advances one step so the cursor stays on the bottom row.
     */
    private void startScrollDown() {
        downHeld = true;
        repeatDelay = 200;
        repeatCount = 0L;
        scrollDownThread = new Thread(new Runnable() {

            public final void run() {
                try
                {
                    do
                    {
                        if(!downHeld)
                            break;
                        cursorpos++;
                        if(cursorpos >= count)
                        {
                            cursorpos = 0;
                            firstVisible = 0;
                        }
                        if(cursorpos - firstVisible >= totvis)
                            firstVisible++;
                        repaint();
                        Thread.sleep(100L);
                        if(downHeld)
                            Thread.sleep(repeatDelay);
                        if(repeatCount == 1L)
                            repeatDelay = 50;
                        if(repeatCount == 3L)
                            repeatDelay = 1;
                        repeatCount++;
                        continue;
                    } while(true);
                    prepareScroll();
                }
                catch(Exception _ex) { }
            }
        });
        scrollDownThread.start();
    }

    /**
     * Inverts the mark of every item whose name does not end with '/', then lets the marquee
     * restart if it is needed.
     */
    private void toggleSelection() {
        for(int i = 0; i < count; i++) {
            if(!filez[i].endsWith("/"))
                selected[i] = !selected[i];
        }

        repaint();
        prepareScroll();
    }

    /**
     * Holding star toggles the mark on the cursor item and then moves down, marking a run of items
     * at the same accelerating pace as the scroll threads.
     */
    private void startSelectDown() {
        starHeld = true;
        repeatDelay = 200;
        repeatCount = 0L;
        selectThread = new Thread(new Runnable() {

            public final void run() {
                try
                {
                    do
                    {
                        if(!starHeld)
                            break;
                        if(!filez[cursorpos].endsWith("/"))
                            selected[cursorpos] = !selected[cursorpos];
                        cursorpos++;
                        if(cursorpos >= count)
                        {
                            cursorpos = 0;
                            firstVisible = 0;
                        }
                        if(cursorpos - firstVisible >= totvis)
                            firstVisible++;
                        repaint();
                        Thread.sleep(100L);
                        if(starHeld)
                            Thread.sleep(repeatDelay);
                        if(repeatCount == 1L)
                            repeatDelay = 50;
                        if(repeatCount == 3L)
                            repeatDelay = 1;
                        repeatCount++;
                        continue;
                    } while(true);
                    prepareScroll();
                }
                catch(Exception _ex) { }
            }
        });
        selectThread.start();
    }

    /**
     * Opens the cursor's full path first, because the duration shown is read from the player after
     * open; then copies title and index to the playback screen and starts it.
     */
    private void playSelected() {
        player.open(store.list.getString(cursorpos));
        playback.currentTitle = store.list.getString(cursorpos);
        playback.totalTime = PlayerCanvas.formatTime(player.duration);
        playback.currentIndex = cursorpos;
        playback.playCurrent();
        repaint();
    }

    /**
     * Deletes only the last entry whose path ends with s; matching is by suffix, not by the exact
     * name.
     */
    private void removeByName(String s) {
        int j = -1;
        for(int k = 0; k < store.list.size(); k++)
            if(store.list.getString(k).endsWith(s))
                j = k;

        if(j != -1)
            store.list.delete(j);
    }

    /**
     * Deletes the marked items, or only the cursor item when nothing is marked, then repairs the
     * playback state and rebuilds the list.
     */
    private void deleteSelected() {
        boolean anySelected = false;
        boolean currentRemoved = false;
        for(int i = 0; i < count; i++)
            if(selected[i])
                anySelected = true;

        // Without a selection only the item under the cursor is removed
        for(int i = 0; i < count; i++)
        {
            // Iterates over the filez and count taken before deletion. Removal goes by name, so
            // the shrinking store.list does not shift which item is meant.
            if(!(selected[i] && anySelected || !anySelected && i == cursorpos))
                continue;
            // Deleting the playing track stops the player and later loads the first remaining
            // track instead.
            if(playback.currentTitle.endsWith(filez[i]))
            {
                player.stop();
                currentRemoved = true;
            }
            removeByName(filez[i]);
        }

        store.count = store.list.size();
        // With an empty list, the playlist name and all playback fields are reset to blank values.
        if(store.count == 0)
        {
            plistname = "";
            playback.currentIndex = 0;
            playback.totalTime = "00:00";
            playback.elapsedTime = "00:00";
            player.trackArtist = " ";
            player.trackTitle = " ";
            playback.currentTitle = " ";
        } else
        if(currentRemoved)
        {
            playback.currentIndex = 0;
            // The first track is opened only to read its duration and is then stopped, so nothing
            // plays.
            player.open(store.list.getString(0));
            playback.currentTitle = store.list.getString(0);
            playback.totalTime = PlayerCanvas.formatTime(player.duration);
            player.stop();
        } else
        {
            // No track was removed from the player, but earlier deletions may have shifted its
            // index, so it is found again by full path.
            for(int i = 0; i < store.count; i++)
            {
                if(playback.currentTitle.equals(store.list.getString(i)))
                    playback.currentIndex = i;
            }

        }
        makelist();
    }

    /**
     * menuUp and menuDown wrap around both ends of the menu.
     */
    private void menuUp() {
        menuP--;
        if(menuP < 0)
            menuP = menu.length - 1;
        repaint();
    }

    private void menuDown() {
        menuP++;
        if(menuP > menu.length - 1)
            menuP = 0;
        repaint();
    }

    /**
     * Enters move mode for the cursor item. All marks are cleared, and the origin and view are
     * saved for cancelMove.
     */
    private void startMove() {
        for(int i = 0; i < count; i++)
            selected[i] = false;

        moveFrom = cursorpos;
        moveFirstVisible = firstVisible;
        displacedName = filez[cursorpos];
        moving = true;
        repaint();
    }

    /**
     * Removes the entry from moveFrom and inserts it at cursorpos, so the index refers to the list
     * without the item and it lands where paint previewed it. The arrays are then rebuilt without
     * resetting cursorpos, unlike makelist, so the cursor stays on the moved item.
     */
    private void finishMove() {
        String s = store.list.getString(moveFrom);
        store.list.delete(moveFrom);
        store.list.insert(cursorpos, s, null);
        for(int j = 0; j < count; j++)
            if(store.list.getString(j).equals(playback.currentTitle))
                playback.currentIndex = j;

        moving = false;
        filez = new String[store.list.size()];
        selected = new boolean[store.list.size()];
        for(int i = 0; i < store.list.size(); i++)
        {
            filez[i] = store.list.getString(i).substring(1 + store.list.getString(i).lastIndexOf('/'));
            selected[i] = false;
        }

        repaint();
    }

    /**
     * Leaves store.list untouched and only restores the cursor and view saved by startMove.
     */
    private void cancelMove() {
        cursorpos = moveFrom;
        firstVisible = moveFirstVisible;
        moving = false;
        repaint();
    }

    /**
     * Items 0, 2 and 3 stop playback, reset the progress fields and open the Browser with a start
     * folder and mode byte, setting previousScreen so it can return here. Items 1, 3 and 4 act
     * only while makelist has enabled them.
     */
    private void activateMenuItem() {
        switch(menuP) {
        case 0:
            menuOn = false;
            repaint();
            player.stop();
            playback.progress = 0.0D;
            playback.scrollPosA = playback.paddingLength - 1;
            playback.scrollPosB = playback.paddingLength - 1;
            playback.scrollPosC = playback.paddingLength - 1;
            playback.progressPixels = 0;
            player.mediaTime = 0L;

            playback.updateProgress();
            modeScreen.startFolder = playback.musicFolder;
            modeScreen.previousScreen = this;
            modeScreen.setMode((byte)0);
            display.setCurrent(modeScreen);
            break;

        case 4:
            if(menuColors[4] == 0) {
                menuOn = false;
                repaint();
                startMove();
            }
            break;

        case 3:
            if(menuColors[3] == 0) {
                menuOn = false;
                repaint();
                player.stop();
                playback.progress = 0.0D;
                playback.scrollPosA = playback.paddingLength - 1;
                playback.scrollPosB = playback.paddingLength - 1;
                playback.scrollPosC = playback.paddingLength - 1;
                playback.progressPixels = 0;
                player.mediaTime = 0L;
                playback.updateProgress();
                modeScreen.startFolder = playback.playlistFolder;
                modeScreen.previousScreen = this;
                modeScreen.setMode((byte)3);
                display.setCurrent(modeScreen);
            }
            break;

        case 2:
            menuOn = false;
            repaint();
            player.stop();
            playback.progress = 0.0D;
            playback.scrollPosA = playback.paddingLength - 1;
            playback.scrollPosB = playback.paddingLength - 1;
            playback.scrollPosC = playback.paddingLength - 1;
            playback.progressPixels = 0;
            player.mediaTime = 0L;
            playback.updateProgress();
            modeScreen.startFolder = playback.playlistFolder;
            modeScreen.previousScreen = this;
            modeScreen.setMode((byte)2);
            display.setCurrent(modeScreen);
            break;

        case 1:
            if(menuColors[1] == 0) {
                menuOn = false;
                repaint();
                deleteSelected();
            }
            break;
        }
    }

    /**
     * Does nothing while iY is 60. Otherwise every key first stops the marquee and resets the
     * playback idle counter.
     */
    protected final void keyPressed(int i) {
    {
        int j;
        if(iY != 60)
        {
            marqueeOn = false;
            if(marqueeThread != null)
                marqueeThread.interrupt();
            playback.idleTicks = 0L;
            switch(i)
            {
            // Key code -7 cancels a move; otherwise it closes an open menu or, with the menu
            // closed, returns to previousScreen.
            case -7: 
                if(!moving)
                {
                    if(menuOn)
                    {
                        menuOn = false;
                        repaint();
                        break;
                    }
                    display.setCurrent(previousScreen);
                } else
                {
                    cancelMove();
                }
                break;

            case -6: 
                if(!moving)
                {
                    menuOn = !menuOn;
                    repaint();
                }
                break;

            default:
                // Before a repeat thread starts, all three are interrupted, so only one thread
                // changes the cursor. UP and DOWN also work in move mode, where they choose the
                // target position.
                if((j = getGameAction(i)) == UP)
                {
                    if(!menuOn)
                    {
                        if(scrollUpThread != null)
                            scrollUpThread.interrupt();
                        if(scrollDownThread != null)
                            scrollDownThread.interrupt();
                        if(selectThread != null)
                            selectThread.interrupt();
                        startScrollUp();
                    } else
                    {
                        menuUp();
                    }
                } else
                if(j == DOWN)
                {
                    if(!menuOn)
                    {
                        if(scrollUpThread != null)
                            scrollUpThread.interrupt();
                        if(scrollDownThread != null)
                            scrollDownThread.interrupt();
                        if(selectThread != null)
                            selectThread.interrupt();
                        startScrollDown();
                    } else
                    {
                        menuDown();
                    }
                } else
                if(j == FIRE)
                {
                    if(!moving)
                    {
                        if(!menuOn)
                            playSelected();
                        else
                            activateMenuItem();
                    } else
                    {
                        finishMove();
                    }
                }
                break;

            // The pound and star keys act only outside move mode with the menu closed.
            case KEY_POUND:
                if(!moving && !menuOn)
                    toggleSelection();
                break;

            case KEY_STAR:
                if(!moving && !menuOn)
                {
                    if(scrollUpThread != null)
                        scrollUpThread.interrupt();
                    if(scrollDownThread != null)
                        scrollDownThread.interrupt();
                    if(selectThread != null)
                        selectThread.interrupt();
                    startSelectDown();
                }
                break;
            }
        }
    }
    }

    /**
     * Releasing a key clears its held flag. The matching thread then leaves its loop at the next
     * check and calls prepareScroll.
     */
    protected final void keyReleased(int i) {
        int j;
        if(iY != 60)
        {
            playback.idleTicks = 0L;
            switch(i)
            {
            default:
                if((j = getGameAction(i)) == UP)
                {
                    upHeld = false;
                } else
                if(j == DOWN)
                    downHeld = false;
                break;

            case KEY_STAR:
                starHeld = false;
                break;
            }
        }
    }
}
