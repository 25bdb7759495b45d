import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules under the map's jobs, called directly: what each collision cell does to a walker, a boat-like mode 2
 * and a flyer (Actor.resolveTileCollision on a MapData), sliding round a wall's corner, the layers drawn again over
 * an actor's frame box, and the quest markers' conditions (Actor.checkCondition). Each map is 4 x 4 cells of 16 px, open (-1) but for the cells given.
 */
public class MapRulesTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Game.startDirect();
    }

    /** An actor with the box (-8,-8)-(7,7) on a map whose cells {column, row, value} are set, the rest open. */
    static Actor on(int... cells)
    {
        Scene scene = new Scene();
        scene.map = new MapData();
        scene.map.columns = scene.map.rows = 4;
        scene.map.tileWidth = scene.map.tileHeight = 16;
        scene.map.collision = new MapData.Collision();
        scene.map.collision.cells = new byte[16];
        java.util.Arrays.fill(scene.map.collision.cells, (byte) -1);
        for (int i = 0; i < cells.length; i += 3)
        {
            scene.map.collision.cells[cells[i + 1] * 4 + cells[i]] = (byte) cells[i + 2];
        }
        Actor actor = new Actor(scene);
        actor.collisionBox = new short[] {-8, -8, 7, 7};
        actor.speed = 8;
        return actor;
    }

    /** Steps right from x 20 (right edge in column 1) to 28 (into column 2) in the mode; the x it ends at. */
    static int stepRight(Actor actor, int mode)
    {
        actor.moveMode = mode;
        actor.prevX = 20;
        actor.posX = 28;
        actor.posY = 24;
        actor.velX = 8;
        actor.resolveTileCollision();
        return actor.posX;
    }

    /** Steps left from x 36 to 28 at y 28 (its box over rows 1 and 2); the actor. */
    static Actor stepLeft(Actor actor)
    {
        actor.prevX = 36;
        actor.posX = 28;
        actor.posY = 28;
        actor.velX = -8;
        actor.resolveTileCollision();
        return actor;
    }

    @Test
    public void cell9StopsWalkersCell8StopsMode2Cell0AllButFlyers()
    {
        // stopped: the right edge a pixel short of column 2 (x 24)
        assertEquals(24, stepRight(on(2, 1, 9), 0));
        assertEquals(28, stepRight(on(2, 1, 9), 2));
        assertEquals(24, stepRight(on(2, 1, 8), 2));
        assertEquals(28, stepRight(on(2, 1, 8), 0));
        assertEquals(24, stepRight(on(2, 1, 0), 2));
        assertEquals(28, stepRight(on(2, 1, 0), 8));
    }

    @Test
    public void cells4To7SwitchTheModeBeforeBlocking()
    {
        // cell 5 under the actor gives mode 2, in which the 8 beside it blocks
        Actor actor = on(1, 1, 5, 2, 1, 8);
        assertEquals(24, stepRight(actor, 0));
        assertEquals(2, actor.moveMode);
    }

    @Test
    public void aWallCornerPushesBackAndSlidesRoundIt()
    {
        // left from x 36 to 28, over rows 1 and 2; the wall at column 1 row 2, row 1 open: back to x 40, up
        // by the step's unused 4 px so the box clears row 2
        Actor actor = stepLeft(on(1, 2, 0));
        assertEquals(40, actor.posX);
        assertEquals(24, actor.posY);
        // with row 1 walled as well, no slide
        actor = stepLeft(on(1, 2, 0, 1, 1, 0));
        assertEquals(40, actor.posX);
        assertEquals(28, actor.posY);
    }

    /** Whether a quest marker with the text shows for the value of variable 9. */
    static boolean marks(String text, int value)
    {
        Actor actor = on();
        actor.world.strings = new String[] {text};
        actor.args = new short[] {0, 9};
        GameState.vars[9] = value;
        return actor.checkCondition();
    }

    @Test
    public void questMarkersMatchAListThenRanges()
    {
        assertTrue(marks("(0)", 0));
        assertFalse(marks("(0)", 1));
        assertTrue(marks(" (1,3)", 3));
        assertFalse(marks("(1,3)", 2));
        assertFalse(marks("1,3", 1));
        // ranges after the list
        assertTrue(marks("(0)[3-5]", 4));
        assertFalse(marks("(0)[3-5]", 6));
        assertTrue(marks("(0)[35][79]", 8));
        assertFalse(marks("(0)[35][79]", 6));
        assertTrue(marks("(0)[3][5]", 5));
    }

    static Image solid(int size, int rgb)
    {
        Image image = Image.createImage(size, size);
        Graphics g = image.getGraphics();
        g.setColor(rgb);
        g.fillRect(0, 0, size, size);
        return image;
    }

    @Test
    public void layersAreDrawnAgainOverTheFramesBoxAlone() throws Exception
    {
        // the frame box (-8,-16)-(8,0) at (24,28): x 16 to 32, y 12 to 28, rows 0 and 1
        Actor actor = on();
        actor.sprite = new ImageSet("/a_stars", 0, true);
        actor.sprite.boxLeft = new short[] {-8};
        actor.sprite.boxRight = new short[] {8};
        actor.sprite.boxTop = new short[] {-16};
        actor.sprite.boxBottom = new short[] {0};
        actor.animIndex = 0;
        actor.posX = 24;
        actor.posY = 28;
        MapData map = actor.world.map;
        map.tileLayers = new MapData.Layer[] {map.new Layer(), map.new Layer()};
        // layer 0: one red tile, in row 2 below the box, which it doesn't cover
        map.tileLayers[0].kind = 2;
        map.tileLayers[0].image = solid(16, 0xFF0000);
        map.tileLayers[0].tiles = new short[16];
        java.util.Arrays.fill(map.tileLayers[0].tiles, (short) -1);
        map.tileLayers[0].tiles[2 * 4 + 1] = 0;
        map.layerCount = 1;
        Image screen = Image.createImage(64, 64);
        Graphics g = screen.getGraphics();
        actor.drawTileLayer(0, g);
        assertEquals(0, Game.pixels(screen, 0, 0, 64, 64, 0xFF0000));
        // layer 1: a green picture over the map, drawn again within the box alone
        map.tileLayers[1].image = solid(64, 0x00FF00);
        actor.drawClipped(1, g);
        assertEquals(16 * 16, Game.pixels(screen, 0, 0, 64, 64, 0x00FF00));
    }
}
