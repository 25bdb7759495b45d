import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class GameMIDletTest
{
    /** Starts the MIDlet inside MicroEmulator as the README does, headless. */
    static void start() throws Exception
    {
        if (GameMIDlet.instance == null)
        {
            org.microemu.app.Headless.main(new String[] {"--propertiesjad", "game.jad", "--appclassloader", "system", "GameMIDlet"});
        }
        for (int i = 0; i < 100 && (GameMIDlet.instance == null || GameScreen.instance == null); i++)
        {
            Thread.sleep(50);
        }
        for (int i = 0; i < 100 && !GameScreen.instance.isShown(); i++)
        {
            Thread.sleep(50);
        }
    }

    @Test
    public void startShowsTheGameScreen() throws Exception
    {
        start();
        assertSame(GameScreen.instance, Display.getDisplay(GameMIDlet.instance).getCurrent());
        assertEquals(240, GameScreen.instance.getGraphics().getClipWidth());
        assertEquals(320, GameScreen.instance.getGraphics().getClipHeight());
    }
}
