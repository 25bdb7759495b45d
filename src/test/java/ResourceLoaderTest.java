import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the loader's callers rest on, inside MicroEmulator. The map comes from the test resource /map900:
 * 4 x 4 tiles of 16 px, one empty tile layer, every cell open (-1) but column 3, which blocks (0).
 */
public class ResourceLoaderTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Game.startDirect();
    }
    
    @Test
    public void wrapperBreaksAtTheSeparatorAndAtTheWidth()
    {
        int w = GameScreen.smallFont.charWidth('一');
        assertArrayEquals(new String[] {"一二三", "四五", "六"}, ResourceLoader.splitText("一二三四五|六", '|', 3 * w));
        assertArrayEquals(new String[] {"#FF0000一二三"}, ResourceLoader.splitText("#FF0000一二三", '|', 3 * w));
        assertArrayEquals(new String[] {"10", "20", "30"}, ResourceLoader.splitText("10|20|30", '|', 20));
        assertEquals(0, ResourceLoader.splitText("", '|', 100).length);
        assertNull(ResourceLoader.splitText(null, '|', 100));
        assertArrayEquals(new String[] {"1|a", "2|b"}, ResourceLoader.splitText("1|a|#|2|b", "|#|", 10));
    }
    
    @Test
    public void clampAndWrapCopeWithReversedBounds()
    {
        assertEquals(-3, ResourceLoader.clamp(-5, 0, -3));
        assertEquals(0, ResourceLoader.clamp(4, 0, -3));
        assertEquals(-2, ResourceLoader.clamp(-2, 0, -3));
        assertEquals(3, ResourceLoader.clamp(9, 0, 3));
        assertEquals(4, ResourceLoader.wrapIndex(-1, 0, 4));
        assertEquals(0, ResourceLoader.wrapIndex(5, 0, 4));
        assertEquals(0, ResourceLoader.wrapIndex(1, 0, -1));
        for (int i = 0; i < 50; i++)
        {
            int r = ResourceLoader.randomRange(-1, -2);
            assertTrue(r == -1 || r == -2);
        }
    }
    
    @Test
    public void imageCacheHoldsOneImagePerPathUntilReleased()
    {
        Image image = ResourceLoader.loadImage("/u_014.png");
        assertSame(image, ResourceLoader.loadImage("/u_014.png"));
        ResourceLoader.collectGarbage(2);
        assertNotSame(image, ResourceLoader.loadImage("/u_014.png"));
        assertNull(ResourceLoader.loadImage("/missing.png"));
    }
    
    @Test
    public void frameTicksComeFromBits10To15()
    {
        Actor actor = new Actor("/a_stars", 0, true);
        actor.loop = false;
        actor.setAnimation(0, true);
        assertEquals(2, actor.totalDuration());
        actor.advanceFrame();
        assertFalse(actor.animFinished);
        actor.advanceFrame();
        assertTrue(actor.animFinished);
        actor.release();
        actor.release();
    }
    
    @Test
    public void collisionGridStopsAnActorMovingRight() throws Exception
    {
        Scene scene = new Scene();
        scene.map = MapData.load(900, 240, 320);
        Actor actor = new Actor(scene);
        actor.collisionBox = new short[] {-8, -8, 8, 0};
        actor.posX = 40;
        actor.posY = 30;
        actor.velX = 4;
        actor.resolveTileCollision();
        assertEquals(3 * 16 - 8 - 1, actor.posX);
        actor.posX = 20;
        actor.resolveTileCollision();
        assertEquals(20, actor.posX);
    }
}
