/**
 * Measures elapsed time that can be paused; resuming moves the start forward by the paused span,
 * so paused time is not counted. reset has to run first to set the start time.
 */
public final class Stopwatch
{
    private long    startTime;
    private boolean paused = false;
    private long    pauseTime;

    public Stopwatch()
    {
    }

    public final void reset()
    {
        startTime = System.currentTimeMillis();
        pauseTime = startTime;
        paused = false;
    }

    public final void pause()
    {
        if (paused)
        {
            return;
        }
        pauseTime = System.currentTimeMillis();
        paused = true;
    }

    public final void resume()
    {
        if (paused)
        {
            // Started at 1000, paused at 4000 and resumed at 9000, the start becomes 6000, so
            // elapsed time reads 3000 ms at the resume.
            startTime = System.currentTimeMillis() - (pauseTime - startTime);
            paused = false;
            return;
        }
    }

    private long  elapsedMillis()
    {
        if (paused)
        {
            return pauseTime - startTime;
        }
        return System.currentTimeMillis() - startTime;
    }

    public final int getElapsedSeconds()
    {
        return (int) (elapsedMillis() / 1000L);
    }
}
