/*
 * Starts the game a single time: the first startApp records the running instance, builds the
 * canvas, shows it and runs its frame loop on a new thread, and destroyApp stops that loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class ChineseChess
    extends MIDlet
{
    public static ChineseChess instance = null;
    public MainCanvas canvas;

    public ChineseChess()
    {
    }

    public final void startApp() 
    {
        // When startApp runs again after a pause, the canvas already exists, so no second loop
        // thread is started.
        if (this.canvas != null)
        {
            return;
        }
        instance = this;
        this.canvas = new MainCanvas();
        Display.getDisplay(this).setCurrent(this.canvas);
        new Thread(this.canvas).start();
    }

    public final void pauseApp()
    {
    }

    public final void destroyApp(boolean flag)
    {
        // This ends the canvas loop thread, which then finds no instance to notify.
        if (this.canvas != null)
        {
            this.canvas.finished = true;
        }
        instance = null;
    }
}
