import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start();
    }

    @Test
    public void startsToTheMainMenu() throws Exception
    {
        Phone.waitScreen(0, 10);
        while(Phone.getInt("screenTicks") < 21)
            Phone.frames(1);
        Phone.press(Phone.SELECT);
        Phone.waitScreen(4, 5);
        assertEquals(Boolean.TRUE, Phone.get("soundOn"));
    }
}
