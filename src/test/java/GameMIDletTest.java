/*
 * Starts the game once under MicroEmulator and checks that the MIDlet's display shows the game
 * screen, whose graphics clip is 240 by 320.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class GameMIDletTest
{
    @Test
    public void startShowsTheGameScreen() throws Exception
    {
        // Launches the emulator only on the first call in this JVM, then waits up to ten seconds
        // each for the MIDlet, its instance and the shown screen.
        Game.start();
        Object screen = Game.get("GameScreen.instance");
        // Both objects are read by name through the MIDlet's class loader, so assertSame checks
        // the very screen instance the display holds.
        assertSame(screen, Display.getDisplay((MIDlet) Game.get("GameMIDlet.instance")).getCurrent());
        assertEquals(240, Game.i("GameScreen.instance.getGraphics().getClipWidth()"));
        assertEquals(320, Game.i("GameScreen.instance.getGraphics().getClipHeight()"));
    }
}
