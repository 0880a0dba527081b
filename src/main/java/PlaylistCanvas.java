import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlaylistCanvas extends Canvas implements CommandListener {

    public boolean[] selected;
    private Font F;
    private Font bF;
    private int h;
    public int count;
    public String[] filez;
    public int cursorpos;
    public String plistname;
    public PlaylistManager store;
    public PlayerCanvas playback;
    public AudioPlayer player;
    public Browser modeScreen;
    public Display display;
    public Displayable previousScreen;
    public byte mode;
    private Image img4; // clock image
    private int bh;


    private int startaddiy;
    private int startradius;
    private int firstVisible;
    private boolean moving;

    private String displacedName;
    private int iY;
    private String[] menu = {"Добавить треки",
            "Удалить треки",
            "Открыть плейлист",
            "Сохранить плейлист",
            "Переместить"};
    private boolean menuOn;
    private int menuP;
    private int totvis;
    private boolean tfold;
    private boolean fmu;
    private boolean imu;
    private int w4;
    private long difftm;
    private int mph = 240;
    private double rat;
    private double rat1;
    private int siby;
    private Thread fm4;
    private Command cmd2 = new Command("Назад", Command.BACK, 1);
    private Command cmd4 = new Command("Сохранить", Command.OK, 1);

    // Title of current playlist
    private String plTitle;

    private void makelist() {
        count = 0;
        cursorpos = 0;
        firstVisible = 0;
        filez = new String[store.list.size()];
        selected = new boolean[store.list.size()];
        for(int i = 0; i < store.list.size(); i++)
        {
            filez[i] = store.list.getString(i).substring(1 + store.list.getString(i).lastIndexOf('/'));
            selected[i] = false;
            count++;
        }

        for(int i = 0; i < count; i++)
        {
            if(store.list.getString(i).equals(playback.currentTitle))
                cursorpos = i;
        }

        if(cursorpos >= totvis)
            firstVisible = cursorpos - totvis + 1;
        // Scrollbar thumb size and step per scrolled line
        if(count > totvis)
        {
            int track = havhoj4 - 2;
            rat = (double)totvis / count;
            siby = (int)(rat * track);
            rat1 = (double)(track - siby) / (count - totvis);
        }
        plTitle = plistname.equals("") ? "Текущий список" : plistname;
        iY = 297;
        // Items that need a non-empty list are greyed out
        if(count == 0)
        {
            pma3[1] = 8421504;
            pma3[3] = 8421504;
            pma3[4] = 8421504;
        } else
        {
            pma3[1] = 0;
            pma3[3] = 0;
            pma3[4] = 0;
        }
        repaint();
    }

    public final void commandAction(Command cmd, Displayable dp) {
    {
    if(cmd == cmd2) {
        display.setCurrent(this);
    }

    if(cmd == cmd4) {
        display.setCurrent(this);
    }
    }

    }

    public PlaylistCanvas(Display _display) {
        mode = 5;
        moving = false;
        iY = 297;
        menuOn = false;
        menuP = 0;
        tfold = false;
        fmu = false;
        imu = false;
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
            img4 = Image.createImage("/clock.png");
        } catch(Exception ex) {
            img4 = null;
        }
        F = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        bF = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        bh = bF.getHeight();
        h = F.getHeight();
        w4 = 2 * (bh + 4);
        // Height of the item list between title and status bar
        havhoj4 = 317 - (h + 4) - w4;
        totvis = havhoj4 / bh;
        setFullScreenMode(true);
        display = _display;
    }

    private int mx;
    private int[] pma3 = {0, 8421504, 0, 8421504, 8421504};
    private int mph4 = 500;
    private Thread mf1;
    private Thread mf2;
    private Thread mf3;
    private boolean mble;

    private void startMarquee() {
        mf3 = new Thread(new Runnable() {

            public final void run() {
                mble = true;
                long l = 1000L;
                try
                {
                    while(true) {
                        Thread.sleep(l);
                        if(!havhoj5 || moving)
                            break;
                        repaint();
                        if(mx == 0)
                            Thread.sleep(500L);
                        mx++;
                        String s = filez[cursorpos].substring(mx);
                        if(bF.stringWidth(s) < mph) {
                            repaint();
                            Thread.sleep(400L);
                        }
                        if(bF.stringWidth(s) < mph)
                            mx = 0;
                        l = 300L;
                    }

                }
                catch(Exception _ex) { }
                mble = false;
            }

        });
        mf3.start();
    }

    private int havhoj4;
    private boolean havhoj5;

    private void prepareScroll() {
    {
        while(iY == 60) 
            havhoj5 = false;
        if(!moving)
        {
            filez[cursorpos].length();
            if(bF.stringWidth(filez[cursorpos]) < mph)
            {
                havhoj5 = false;
                mx = 0;
            } else
            {
                mx = 0;
                havhoj5 = true;
                if(!mble)
                    startMarquee();
            }
        }
    }
    }

    public final void setMode(byte bt) {
        if(bt != mode)
        {
            mode = bt;
        } else
            mode = bt;
        makelist();
    }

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
            int i = count <= totvis ? count : totvis;
            int skip = 0;
            for(int y = 0; y < i; y++)
            {
                if(filez[firstVisible + y].toLowerCase().endsWith("mp3")) {
                    g.setColor(65535);
                    String s = "";
                    int num = firstVisible + y + 1;
                    s = s + num;
                    g.setColor(firstVisible + y == playback.currentIndex && !moving ? 255 : 65535);
                    g.drawString(s, 27 - bF.stringWidth(s), w4 + 2 + y * bh, 20);
                }
                g.setColor(selected[firstVisible + y] ? 0xff0000 : 65280);

                if(!moving)
                {
                    if(havhoj5)
                    {
                        if(firstVisible + y == cursorpos)
                            g.drawString(filez[firstVisible + y + skip].substring(mx), 30, w4 + 2 + y * bh, 20);
                        else
                            g.drawString(filez[firstVisible + y + skip], 30, w4 + 2 + y * bh, 20);
                    } else
                    {
                        g.drawString(filez[firstVisible + y + skip], 30, w4 + 2 + y * bh, 20);
                    }
                    continue;
                }
                // While moving, rows between the old and the new position shift by one
                skip = 0;
                if(cursorpos < startaddiy && firstVisible + y > cursorpos && firstVisible + y <= startaddiy)
                    skip--;
                else
                if(cursorpos > startaddiy && firstVisible + y < cursorpos && firstVisible + y >= startaddiy)
                    skip++;
                if(!havhoj5)
                {
                    if(firstVisible + y == cursorpos)
                    {
                        g.setColor(0x808080);
                        g.drawString(displacedName, 30, w4 + 2 + y * bh, 20);
                        g.setColor(selected[firstVisible + y] ? 0xff0000 : 65280);
                        continue;
                    }
                } else
                if(firstVisible + y == cursorpos)
                {
                    g.setColor(0x808080);
                    g.drawString(displacedName, 30, w4 + 2 + y * bh, 20);
                    g.setColor(selected[firstVisible + y] ? 0xff0000 : 65280);
                    continue;
                }
                g.drawString(filez[firstVisible + y + skip], 30, w4 + 2 + y * bh, 20);
            }

        }
        g.drawImage(img4, 60, iY, 20);
        g.setColor(16776960);
        if(count != 0) {
            if(count <= totvis) {
                g.drawRect(1, w4 + 3 + (cursorpos - firstVisible) * bh, w - 2, bh + 1);
                mph = w - 32;
            } else {
                g.drawRect(1, w4 + 3 + (cursorpos - firstVisible) * bh, w - 12, bh + 1);
                g.setColor(8958463);
                g.fillRect(w - 10, w4 + 1, 10, havhoj4);
                g.setColor(1468415);
                g.fillRect(w - 9, (w4 + 2) + (int)(rat1 * firstVisible), 8, siby);

                mph = w - 39;
            }
        }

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
        if(menuOn)
        {
            int i2 = (bF.stringWidth(menu[3]) + 10);
            int j2 = menu.length * (bF.getHeight() + 6);
            g.setFont(bF);
            int col = 0x101010;
            g.setColor(col);
            g.fillRect(8, 301 - j2, i2, j2 + 1);
            col = 0xa0a0a0;
            g.setColor(col);
            g.drawRect(4, 297 - j2, i2 + 1, j2 + 1);
            col = 0xffffff;
            g.setColor(col);
            g.fillRect(5, 298 - j2, i2, j2 + 1);
            col = 0x70e7fc;
            g.setColor(col);
            g.drawRect(6, 299 - j2 + menuP * (bF.getHeight() + 6), i2 - 3, bF.getHeight() + 4);
            col = 0xa8f0fd;
            g.setColor(col);
            g.fillRect(7, 300 - j2 + menuP * (bF.getHeight() + 6), i2 - 4, bF.getHeight() + 3);
            g.setColor(0);
            for(int k2 = 0; k2 < menu.length; k2++)
            {
                g.setColor(pma3[k2]);
                g.drawString(menu[k2], 10, 300 - j2 + k2 * (bF.getHeight() + 6), 20);
            }

            g.setFont(F);
        }

    }

    public final void redraw() {
        repaint();
    }

    private void startScrollUp() {
        fmu = true;
        mph4 = 200;
        difftm = 0L;
        mf1 = new Thread(new Runnable() {

            public final void run() {
                try
                {
                    do
                    {
                        if(!fmu)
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
                        if(fmu)
                            Thread.sleep((long)mph4);
                        if(difftm == 1L)
                            mph4 = 50;
                        if(difftm == 3L)
                            mph4 = 1;
                        difftm++;
                    } while(true);
                    prepareScroll();
                }
                catch(Exception _ex) { }
            }
        });
        mf1.start();
    }

    private void startScrollDown() {
        imu = true;
        mph4 = 200;
        difftm = 0L;
        mf2 = new Thread(new Runnable() {

            public final void run() {
                try
                {
                    do
                    {
                        if(!imu)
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
                        if(imu)
                            Thread.sleep((long)mph4);
                        if(difftm == 1L)
                            mph4 = 50;
                        if(difftm == 3L)
                            mph4 = 1;
                        difftm++;
                        continue;
                    } while(true);
                    prepareScroll();
                }
                catch(Exception _ex) { }
            }
        });
        mf2.start();
    }

    private void toggleSelection() {
        for(int i = 0; i < count; i++) {
            if(!filez[i].endsWith("/"))
                selected[i] = !selected[i] ? true : false;
        }

        repaint();
        prepareScroll();
    }

    private void startSelectDown() {
        tfold = true;
        mph4 = 200;
        difftm = 0L;
        fm4 = new Thread(new Runnable() {

            public final void run() {
                try
                {
                    do
                    {
                        if(!tfold)
                            break;
                        if(!filez[cursorpos].endsWith("/"))
                            selected[cursorpos] = !selected[cursorpos] ? true : false;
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
                        if(tfold)
                            Thread.sleep((long)mph4);
                        if(difftm == 1L)
                            mph4 = 50;
                        if(difftm == 3L)
                            mph4 = 1;
                        difftm++;
                        continue;
                    } while(true);
                    prepareScroll();
                }
                catch(Exception _ex) { }
            }
        });
        fm4.start();
    }

    private void playSelected() {
        player.open(store.list.getString(cursorpos));
        playback.currentTitle = store.list.getString(cursorpos);
        playback.totalTime = PlayerCanvas.formatTime(player.duration);
        playback.currentIndex = cursorpos;
        playback.playCurrent();
        repaint();
    }

    private void removeByName(String s) {
        int j = -1;
        for(int k = 0; k < store.list.size(); k++)
            if(store.list.getString(k).endsWith(s))
                j = k;

        if(j != -1)
            store.list.delete(j);
    }

    private void deleteSelected() {
        boolean flag = false;
        boolean flag1 = false;
        for(int i = 0; i < count; i++)
            if(selected[i])
                flag = true;

        // Without a selection only the item under the cursor is removed
        for(int i = 0; i < count; i++)
        {
            if(!(selected[i] && flag || !flag && i == cursorpos))
                continue;
            if(playback.currentTitle.endsWith(filez[i]))
            {
                player.stop();
                flag1 = true;
            }
            removeByName(filez[i]);
        }

        store.count = store.list.size();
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
        if(flag1)
        {
            playback.currentIndex = 0;
            player.open(store.list.getString(0));
            playback.currentTitle = store.list.getString(0);
            playback.totalTime = PlayerCanvas.formatTime(player.duration);
            player.stop();
        } else
        {
            for(int i = 0; i < store.count; i++)
            {
                if(playback.currentTitle.equals(store.list.getString(i)))
                    playback.currentIndex = i;
            }

        }
        makelist();
    }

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

    private void startMove() {
        for(int i = 0; i < count; i++)
            selected[i] = false;

        startaddiy = cursorpos;
        startradius = firstVisible;
        displacedName = filez[cursorpos];
        moving = true;
        repaint();
    }

    private void finishMove() {
        String s = store.list.getString(startaddiy);
        store.list.delete(startaddiy);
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

    private void cancelMove() {
        cursorpos = startaddiy;
        firstVisible = startradius;
        moving = false;
        repaint();
    }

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
            display.setCurrent((Displayable)modeScreen);
            break;

        case 4:
            if(pma3[4] == 0) {
                menuOn = false;
                repaint();
                startMove();
            }
            break;

        case 3:
            if(pma3[3] == 0) {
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
                display.setCurrent((Displayable)modeScreen);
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
            display.setCurrent((Displayable)modeScreen);
            break;

        case 1:
            if(pma3[1] == 0) {
                menuOn = false;
                repaint();
                deleteSelected();
            }
            break;
        }
    }

    protected final void keyPressed(int i) {
    {
        int j;
        if(iY != 60)
        {
            havhoj5 = false;
            if(mf3 != null)
                mf3.interrupt();
            playback.idleTicks = 0L;
            switch(i)
            {
            case -7: 
                if(!moving)
                {
                    if(menuOn)
                    {
                        menuOn = false;
                        repaint();
                        break;
                    }
                    display.setCurrent((Displayable)previousScreen);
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
                if((j = getGameAction(i)) == 1)
                {
                    if(!menuOn)
                    {
                        if(mf1 != null)
                            mf1.interrupt();
                        if(mf2 != null)
                            mf2.interrupt();
                        if(fm4 != null)
                            fm4.interrupt();
                        startScrollUp();
                    } else
                    {
                        menuUp();
                    }
                } else
                if(j == 6)
                {
                    if(!menuOn)
                    {
                        if(mf1 != null)
                            mf1.interrupt();
                        if(mf2 != null)
                            mf2.interrupt();
                        if(fm4 != null)
                            fm4.interrupt();
                        startScrollDown();
                    } else
                    {
                        menuDown();
                    }
                } else
                if(j == 8)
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

            case 35: 
                if(!moving && !menuOn)
                    toggleSelection();
                break;

            case 42: 
                if(!moving && !menuOn)
                {
                    if(mf1 != null)
                        mf1.interrupt();
                    if(mf2 != null)
                        mf2.interrupt();
                    if(fm4 != null)
                        fm4.interrupt();
                    startSelectDown();
                }
                break;
            }
        }
    }
    }

    protected final void keyReleased(int i) {
        int j;
        if(iY != 60)
        {
            playback.idleTicks = 0L;
            switch(i)
            {
            default:
                if((j = getGameAction(i)) == 1)
                {
                    fmu = false;
                } else
                if(j == 6)
                    imu = false;
                break;

            case 42: // '*'
                tfold = false;
                break;
            }
        }
    }
}
