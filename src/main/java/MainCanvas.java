/*
 * Drives the game from one loop thread that runs a frame of at least 70 ms: it polls the shared
 * timer, then repaints and waits for the paint to finish. Paint both advances game logic and
 * draws. Until bootState turns negative, paint shows the logo for nine frames, then loads
 * ChessGame resources, then queues the first game state. After that, each paint applies the queued
 * state, passes the latest key and ticks the game before drawing it. Key callbacks only record
 * codes in fields, which the next frame consumes.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends FullCanvas implements Runnable
{
    private int     frameCounter  = 0;
    public String[] aboutLines    =
        { "示例游戏工作室", "网址：www.game.example", "客服电话：", "000-00000000", "客服邮箱：", "help@game.example" };

    /**
     * drawHelp shows eight entries per page, so these sixteen make two pages; the last four are
     * blank rows on the second page.
     */
    public String[] helpLines     =
        { "按2向上移动光标", "按8向下移动光标", "按4向左移动光标", "按6向右移动光标", "按5选择棋子", "按3取消选定", "故事模式里按5键对话", "和确定,", "每完成皇帝的一个任务",
            "游戏会自动保存。", "右软键:返回", "左软键：确定/调出菜单", "", "", "", "" };

    public int      helpPageCount;
    /**
     * Zero-based page for drawHelp; it must stay below helpPageCount or the line index runs past
     * helpLines.
     */
    public static int      helpPage         = 0;
    public static final Font smallFont       = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font mediumFont      = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM); 
    /**
     * 0x0FFFFFFF marks "no key" in all three key fields.
     */
    public int      pendingKey    = 0x0FFFFFFF;
    public int      lastKey       = 0x0FFFFFFF;
    public int      lastReleasedKey = 0x0FFFFFFF;
    public int      idleTicks      = 0;
    public boolean  finished       = false;
    private ChessGame game;
    /**
     * 0 shows the logo, 1 loads resources, 2 hands over to the game; any negative value means the
     * game is running.
     */
    private int  bootState;
    static Image                 logoImage;
    private static long          timerStart;
    private static long          timerEnd;
    private static boolean       timerCountsDown;
    /**
     * Mode 1 alternates counting and pause phases of equal length, and mode 2 repeats one-second
     * counting phases; any other value leaves the timer alone.
     */
    private static int           timerMode;
    public static boolean        vibrateEnabled = true;
    public static boolean        soundEnabled    = false;
    public static boolean        musicEnabled    = false;

    public MainCanvas()
    {
        bootState = 0;
        game = new ChessGame(this);
        pendingKey = 0x0FFFFFFF;
        lastKey = 0x0FFFFFFF;
        lastReleasedKey = 0x0FFFFFFF;
        idleTicks = 0;
        finished = false;
        loadLogo();
    }

    public final void run()
    {
        try
        {
            while (!this.finished)
            {
                updateTimer();
                // The deadline is set before painting, so the frame length includes paint time; a
                // 20 ms paint leaves 50 ms of yielding.
                long now = System.currentTimeMillis() + 70L;
                repaint();
                // This blocks until paint has run, so the game logic inside paint is finished
                // before the wait begins.
                serviceRepaints();
                while (now > System.currentTimeMillis())
                {
                    Thread.yield();
                }
            }
        }
        catch (Exception ex)
        {
        }
        // Reached when finished is set or an exception leaves the loop; once destroyApp has
        // cleared the instance, notifyDestroyed is skipped.
        if (ChineseChess.instance != null)
        {
            ChineseChess.instance.notifyDestroyed();
        }
    }

    /**
     * Game logic runs only after the boot screens set bootState negative. Pending state is
     * applied before keys, and keys before the tick.
     */
    private void processTurn()
    {
        if (bootState < 0)
        {
            this.game.applyNextState();
            handleInput();
            this.game.update();
        }
    }

    /**
     * ChessGame.keyPressed is called every frame, with the no-key marker when nothing was pressed.
     * Clearing pendingKey delivers each press once. idleTicks counts frames since the last press.
     */
    private void handleInput()
    {
        this.game.keyPressed(pendingKey);
        pendingKey = 0x0FFFFFFF;
        this.idleTicks++;
        // A release is acted on one frame later and clears lastKey too, so lastKey stays set while
        // the key is held.
        if (lastReleasedKey != 0x0FFFFFFF)
        {
            lastReleasedKey = 0x0FFFFFFF;
            lastKey = 0x0FFFFFFF;
        }
    }

    public final void paint(Graphics g)
    {
        if (this.game == null)
        {
            return;
        }
        g.setClip(0, 0, MusicPlayer.screenWidth, MusicPlayer.screenHeight);
        // Logic runs inside paint, so every frame draws the state it has just updated.
        processTurn();
        // In these screen states the background fills the screen and the origin moves to (32, 56),
        // so the game draws relative to that point.
        switch (ChessGame.screenState)
        {
        case 4: 
        case 12: 
        case 16: 
        case 29: 
        case 30: 
        case 31: 
        case 32: 
        case 34: 
        case 39: 
            g.drawImage(ChessGame.backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            g.translate(32, 56);
            break;
        default:
            break;
        }
        if (bootState < 0)
        {
            this.game.paint(g);
        }
        else
        {
            drawStateScreen(g);
        }
        switch (ChessGame.screenState)
        {
        case 4: 
        case 12: 
        case 16: 
        case 29: 
        case 30: 
        case 31: 
        case 32: 
        case 34: 
        case 39: 
            // Subtracting the current translation puts the origin back at (0, 0), including any
            // translation the game added while painting.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            break;
        default:
            break;
        }
    }

    private static   void loadLogo()
    {
        try
        {
            logoImage = Image.createImage("/logo.png");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private  void drawStateScreen(Graphics g)
    {
        switch (bootState)
        {
            case 0: 
            {
                // The logo is drawn on frames 1 to 9; on the tenth frame the state moves on and
                // nothing is drawn.
                frameCounter += 1;
                if (frameCounter < 10)
                {
                    g.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    bootState = 1;
                }
                return;
            }
            case 1: 
            {
                // Resources load within a single frame, and nothing is drawn in it.
                this.game.loadMenuResources();
                this.game.initGame();
                bootState = 2;
                return;
            }
            case 2: 
            {
                // State 0 is queued here, and applyNextState applies it at the start of the next
                // frame once bootState is negative.
                this.game.nextState = 0;
                bootState = -100;
                frameCounter = 0;
                return;
            }
            default:
            {
                return;
            }
        }
    }

    public final  void drawAbout(Graphics g)
    {
        g.drawImage(ChessGame.backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        g.setFont(smallFont);
        g.setColor(0xFFFFFF);
        g.drawString("关   于", MusicPlayer.screenWidth / 2, 10, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < aboutLines.length; i++)
        {
            // Rows are 20 px apart starting at y 30, so the six lines end at y 130.
            g.drawString(aboutLines[i], 20, 30 + i * 20, Graphics.LEFT | Graphics.TOP);
        }
    }

    public static  void drawLeftSoftkeyLabel(Graphics g, String label, int colour)
    {
        g.setColor(colour);
        // These positions are fixed and do not use the screen size fields.
        g.drawString(label, 6, 205, Graphics.BOTTOM | Graphics.LEFT);
    }

    public static  void drawRightSoftkeyLabel(Graphics g, String label, int colour)
    {
        g.setColor(colour);
        g.drawString(label, 170, 205, Graphics.BOTTOM | Graphics.RIGHT);
    }

    public final  void drawHelp(Graphics g)
    {
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.drawImage(ChessGame.backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        g.setFont(smallFont);
        g.setColor(0xFFFFFF);
        g.drawString("帮   助", MusicPlayer.screenWidth / 2, 10, Graphics.TOP | Graphics.HCENTER);
        helpPageCount = helpLines.length / 8;
        for (int i = 0; i < 8; ++i)
        {
            // Page p shows entries p*8 to p*8+7, so page 1 shows entries 8 to 15.
            g.drawString(helpLines[helpPage * 8 + i], 10, 20 * i + 30, Graphics.LEFT | Graphics.TOP);
        }
        g.drawString(helpPage + 1 + "/" + helpPageCount, MusicPlayer.screenWidth / 2 - 10, MusicPlayer.screenHeight - 16,
            Graphics.LEFT | Graphics.TOP);
    }

    public final void keyPressed(int keyCode)
    {
        // Only the latest press before a frame reaches the game; an earlier press in the same
        // frame is overwritten.
        pendingKey = keyCode;
        lastKey = keyCode;
        idleTicks = 0;
    }

    public final void keyReleased(int keyCode)
    {
        lastReleasedKey = keyCode;
    }

    public final  void hideNotify()
    {
        if (musicEnabled)
        {
            MusicPlayer.stopMusic();
        }
        if (soundEnabled)
        {
            MusicPlayer.stopMusic();
        }
    }

    public final  void showNotify()
    {
        if (ChessGame.screenState == 16)
        {
            ChessGame.screenState = 20;
        }
        // Title music restarts with loop count 100, but only in states 1 and 3, or in state 4 with
        // runMode 0.
        if (musicEnabled && (ChessGame.screenState == 1 || ChessGame.screenState == 3 || (ChessGame.screenState == 4 && ChessGame.runMode == 0)))
        {
            MusicPlayer.playMusic("title");
            MusicPlayer.startMusic(100);
        }
    }

    private static   void startTimedPhase(long duration)
    {
        // updateTimer reads the gap timerEnd - timerStart back as the length of the next phase.
        timerStart = System.currentTimeMillis();
        timerEnd = timerStart + duration;
        timerCountsDown = true;
    }

    private static   void startPausePhase(long duration)
    {
        timerStart = System.currentTimeMillis();
        timerEnd = timerStart + duration;
        timerCountsDown = false;
    }

    private static   void updateTimer()
    {
        // Polled once per frame by run, so a phase change is seen up to about one frame late, and
        // the next phase starts from that moment.
        switch (timerMode)
        {
            case 1: 
            {
                if (timerEnd > System.currentTimeMillis())
                {
                    return;
                }
                // With startTimer(500) the timer counts for 500 ms, pauses for 500 ms, counts
                // again, and so on.
                if (timerCountsDown)
                {
                    startPausePhase(timerEnd - timerStart);
                }
                else
                {
                    startTimedPhase(timerEnd - timerStart);
                }
                return;
            }
            case 2: 
            {
                // Mode 2 keeps restarting one-second counting phases, so timerCountsDown stays
                // true.
                if (timerEnd <= System.currentTimeMillis())
                {
                    startTimedPhase(1000L);
                }
                return;
            }
            default:
            {
                return;
            }
        }
    }

    public static   void startTimer(long duration)
    {
        timerMode = 1;
        startTimedPhase(duration);
    }

    public static   void startDelay()
    {
        timerMode = 2;
        startTimedPhase(1000L);
    }

    public static   void vibrate(int duration)
    {
        if (vibrateEnabled)
        {
            try
            {
                // Any exception here turns vibration off for the rest of the run.
                Display.getDisplay(ChineseChess.instance).vibrate(duration);
            }
            catch (Exception ex)
            {
                vibrateEnabled = false;
            }
        }
    }

}
