/*
 * Starts the game once: the first startApp stores this MIDlet in instance, shows a new GameCanvas
 * and starts it, and later calls return at once.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftOPSS
    extends MIDlet
{
    static GloftOPSS instance;

    protected void startApp()
    {
        if(instance != null)
            return;
        instance = this;
        GameCanvas canvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(canvas);
        canvas.startGame();
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }
}
