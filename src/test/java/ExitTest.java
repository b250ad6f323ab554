/*
 * Boots the emulated phone past the splash, opens the exit question from the main menu and answers
 * it with select. It then waits up to five seconds for the emulator to drop the MIDlet's context.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Exiting ends the MIDlet, so it runs alone in its own JVM (surefire reuseForks=false).
 */
public class ExitTest
{
    @Test
    public void yesOnTheExitQuestionEndsTheMidlet() throws Exception
    {
        Phone.start();
        Phone.passSplash();
        MIDlet game = (MIDlet)Phone.get("GloftOPSS.instance");
        assertNotNull(MIDletBridge.getMIDletContext(game));
        Phone.press(Phone.UP);
        Phone.press(Phone.SELECT);
        Phone.waitScreen(2, 5);
        Phone.press(Phone.SELECT);
        assertEquals(Boolean.TRUE, Phone.get("exitRequested"));
        long end = System.currentTimeMillis() + 5000;
        // A null context means the MIDlet was destroyed; the loop fails once the five seconds
        // pass.
        while(MIDletBridge.getMIDletContext(game) != null)
        {
            assertTrue("the MIDlet was not destroyed", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
