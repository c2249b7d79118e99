/*
 * Plays one MIDI resource at a time through a single shared Player. playMusic closes any current
 * player and creates a new one, startMusic realizes and starts it with a loop count, and stopMusic
 * releases and clears it. The class also holds the screen size that the canvas uses for clipping
 * and layout.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MusicPlayer
{
    public static int    screenWidth    = 240; 
    public static int    screenHeight   = 320; 
    public static int    boxLineLength  = 6; 
    public static int    pageLineLength = 8; 
    public static Player player         = null;

    public MusicPlayer() 
    {
    }

    public static  void playMusic(String s)
    {
        if (player != null)
        {
            stopMusic();
        }
        // The absolute path loads from the root of the jar, so "title" becomes "/title.mid".
        InputStream is = "a".getClass().getResourceAsStream("/" + s + ".mid");
        try
        {
            player = Manager.createPlayer(is, "audio/midi");
        }
        catch (MediaException e)
        {
            System.out.println("createPlayer " + e);
        }
        catch (IOException e)
        {
            System.out.println("IO " + e);
        }
    }

    public static  void stopMusic()
    {
        try
        {
            if (player != null)
            {
                // The player is stopped, deallocated and closed, then cleared, so startMusic does
                // nothing until the next playMusic.
                player.stop();
                player.deallocate();
                player.close();
                player = null;
            }
        }
        catch (MediaException e)
        {
            System.out.println("stop " + e);
        }
    }

    public static  void startMusic(int i)
    {
        // playMusic leaves the field null when the player could not be created.
        if (player == null)
        {
            return;
        }
        try
        {
            player.realize();
            player.setLoopCount(i);
            player.start();
        }
        catch (MediaException e)
        {
            System.out.println("start " + e);
        }
    }
}
