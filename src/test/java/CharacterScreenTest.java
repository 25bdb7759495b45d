import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The character screen as a player meets it: a new game from the title menu, the right soft key on the map, then the
 * tabs status, equipment, bag, tasks, achievements and system. Which screen is up is read from the game thread's calls.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CharacterScreenTest
{
    static final int LEFT = Game.LEFT, RIGHT = Game.RIGHT, UP = Game.UP, DOWN = Game.DOWN, FIRE = Game.FIRE, BACK = Game.RIGHT_SOFT;

    /** A new game from the title menu, its opening played through, then the map; a second hero joins. */
    @BeforeClass
    public static void toMap() throws Exception
    {
        Game.newGame();
        settle();
        Game.call("GameState.party", "addMember", 1);
    }

    /** Each test starts on the map: a test that failed may have left a screen open. */
    @Before
    public void back() throws Exception
    {
        for (int i = 0; i < 10 && !onMap(); i++)
        {
            Game.key(BACK);
            Game.until(() -> onMap(), 500);
        }
        settle();
    }

    /** Left/right between heroes (clamped at the last), confirm opens the hero's skill list. */
    @Test
    public void a_status() throws Exception
    {
        press(BACK, "openSystemMenu");
        press(FIRE, "runRoleSelect");
        Game.key(RIGHT);
        assertEquals(1, Game.i("CharacterMenu.currentRoleIndex"));
        Game.key(RIGHT);
        assertEquals(1, Game.i("CharacterMenu.currentRoleIndex"));
        press(FIRE, "runHeroMenu");
        press(BACK, "runRoleSelect");
        press(BACK, "openSystemMenu");
        press(BACK, null);
    }

    /** A slot with nothing to put on, two set pieces put on (the set bonus fills slot 5), the set view. */
    @Test
    public void b_equipment() throws Exception
    {
        // nothing worn; the first two pieces of the leader's set in the bag
        for (int slot = 0; slot < 6; slot++)
        {
            Game.call("GameState.party.members[0]", "setEquipSlot", slot, -1);
        }
        Game.call("GameState.party", "addGood", 1, 1);
        Game.call("GameState.party", "addGood", 2, 1);
        press(BACK, "openSystemMenu");
        Game.key(RIGHT);
        press(FIRE, "runHeroSelect");
        Game.keys(DOWN, DOWN, DOWN, DOWN);
        press(FIRE, "showDialog");
        press(FIRE, "runHeroSelect");
        assertEquals(-1, equip(3));
        Game.keys(UP, UP, UP);
        for (int slot = 0; slot < 2; slot++)
        {
            press(FIRE, "runEquipChange");
            Game.key(DOWN);
            press(FIRE, "showDialog");
            press(FIRE, "runHeroSelect");
            assertEquals(slot + 1, equip(slot));
            assertEquals(0, count(0, slot + 1));
            Game.key(DOWN);
        }
        // two pieces of the set: its first bonus in slot 5, which never reaches the bag
        assertEquals(6, equip(5));
        Game.keys(UP, UP, UP);
        press(FIRE, "runEquipView");
        press(BACK, "runHeroSelect");
        assertEquals(0, count(1, 6));
        press(BACK, "openSystemMenu");
        press(BACK, null);
    }

    /** Use a medicine, sell it, refuse to sell a special item, learn from a book, equip from the bag. */
    @Test
    public void c_bag() throws Exception
    {
        Game.call("GameState.party", "removeItem", 1, 1);
        Game.call("GameState.party", "addItem", 0, 2);
        Game.call("GameState.party", "addItem", 6, 1);
        Game.set("GameState.party.members[0].hp", 100);
        int gold = Game.i("GameState.party.getGold()");
        press(BACK, "openSystemMenu");
        Game.keys(RIGHT, RIGHT);
        press(FIRE, "runBrowse");
        press(FIRE, "runItemMenu");
        press(FIRE, "showItemActions");
        press(FIRE, "chooseHeroForItem");
        press(FIRE, "useItem");
        Thread.sleep(1000);
        // useItem's key wait spins without a frame, so a press can be lost between its reads and writes: press again
        for (int i = 0; i < 5 && !top().equals("runItemMenu"); i++)
        {
            Game.key(FIRE);
            Game.until(() -> top().equals("runItemMenu"), 1000);
        }
        assertEquals("runItemMenu", top());
        assertEquals(180, Game.i("GameState.party.members[0].hp"));
        assertEquals(1, count(1, 0));
        press(FIRE, "showItemActions");
        Game.key(DOWN);
        press(FIRE, "sellItemDialog");
        press(FIRE, "showDialog");
        press(FIRE, "runItemMenu");
        assertEquals(gold + 10, Game.i("GameState.party.getGold()"));
        assertEquals(0, count(1, 0));
        press(BACK, "runBrowse");

        Game.keys(RIGHT, RIGHT);
        press(FIRE, "runItemMenu");
        press(FIRE, "showItemActions");
        press(FIRE, "chooseHeroForItem");
        press(FIRE, "showDialog");
        press(FIRE, "runItemMenu");
        assertTrue(Arrays.toString(skills(0)), Arrays.binarySearch(skills(0), (short) 5) >= 0);
        assertEquals(0, count(1, 6));
        press(BACK, "runBrowse");

        // no special item lies in a tab, so the sword is priced 0 for this sale
        Game.key(LEFT);
        press(FIRE, "runItemMenu");
        Object sword = Game.call("ItemRegistry", "get", 0, 0);
        short price = setShort(sword, "sellPrice", (short) 0);
        press(FIRE, "showItemActions");
        Game.key(DOWN);
        press(FIRE, "showDialog");
        press(FIRE, "runItemMenu");
        setShort(sword, "sellPrice", price);
        assertEquals(3, count(0, 0));
        assertEquals(gold + 10, Game.i("GameState.party.getGold()"));
        press(FIRE, "showItemActions");
        press(FIRE, "chooseHeroForItem");
        press(FIRE, "showDialog");
        press(FIRE, "runItemMenu");
        // the sword leaves the goods; no medicine of the same id appears
        assertEquals(0, equip(2));
        assertEquals(2, count(0, 0));
        assertEquals(0, count(1, 0));
        press(BACK, "runBrowse");
        press(BACK, "openSystemMenu");
        press(BACK, null);
    }

    /** Main and side tasks: left/right changes the tab, up/down steps the side tasks. */
    @Test
    public void d_tasks() throws Exception
    {
        press(BACK, "openSystemMenu");
        Game.keys(RIGHT, RIGHT, RIGHT);
        press(FIRE, "runTabMenu");
        changes(RIGHT);
        changes(DOWN);
        press(BACK, "openSystemMenu");
        press(BACK, null);
    }

    /** The achievement categories (left/right) and their entries (up/down). */
    @Test
    public void e_achievements() throws Exception
    {
        press(BACK, "openSystemMenu");
        Game.keys(RIGHT, RIGHT, RIGHT, RIGHT);
        press(FIRE, "runCategoryMenu");
        changes(RIGHT);
        changes(DOWN);
        press(BACK, "openSystemMenu");
        press(BACK, null);
    }

    /** Saving refused at story stage 32, quick save, load, music off and on, back to the title menu. */
    @Test
    public void f_system() throws Exception
    {
        press(BACK, "openSystemMenu");
        Game.key(LEFT);
        press(FIRE, "runArchiveMenu");
        byte[] before = (byte[]) Game.call("GameState", "getRecord", 2);
        Game.set("GameState.storyStage", 32);
        press(FIRE, "showDialog");
        assertFalse(on("saveGame"));
        press(FIRE, "runArchiveMenu");
        assertArrayEquals(before, (byte[]) Game.call("GameState", "getRecord", 2));
        Game.set("GameState.storyStage", 0);
        Game.set("GameState.lastSaveSlot", 0);
        int gold = Game.i("GameState.party.getGold()");
        press(FIRE, "browseSlots");
        while (on("saveGame"))
        {
            Game.key(FIRE);
        }
        assertTrue(((byte[]) Game.call("GameState", "getRecord", 2)).length > 0);
        Game.call("GameState.party", "setGold", gold + 500);

        Game.key(DOWN);
        press(FIRE, "browseSlots");
        Game.key(FIRE);
        press(FIRE, "run");
        settle();
        assertEquals(gold, Game.i("GameState.party.getGold()"));

        press(BACK, "openSystemMenu");
        Game.key(LEFT);
        press(FIRE, "runArchiveMenu");
        Game.keys(DOWN, DOWN);
        press(FIRE, "askYesNo");
        press(BACK, "runArchiveMenu");
        assertFalse(Game.b("ResourceLoader.musicOn"));
        press(FIRE, "askYesNo");
        press(FIRE, "runArchiveMenu");
        assertTrue(Game.b("ResourceLoader.musicOn"));
        Game.key(DOWN);
        press(FIRE, "askYesNo");
        press(FIRE, "runCoverMenu");
    }

    private static int equip(int slot)
    {
        return ((short[]) Game.get("GameState.party.members[0].equipIds"))[slot];
    }

    private static short[] skills(int hero)
    {
        short[] s = ((short[]) Game.get("GameState.party.members[" + hero + "].skillIds")).clone();
        Arrays.sort(s);
        return s;
    }

    /** Count of id in the goods (0) or items (1) storage. */
    private static int count(int storage, int id)
    {
        return (Integer) Game.call("GameState.party", "getCount", storage, id);
    }

    private static short setShort(Object unit, String field, short value) throws Exception
    {
        java.lang.reflect.Field f = unit.getClass().getField(field);
        short old = f.getShort(unit);
        f.setShort(unit, value);
        return old;
    }

    /** Presses a key and checks that the screen changed. */
    private static void changes(int code) throws Exception
    {
        int[] before = Game.screen();
        Game.key(code);
        Thread.sleep(200);
        assertFalse(Arrays.equals(before, Game.screen()));
    }

    private static boolean on(String method)
    {
        return Game.stack().contains(method + " ");
    }

    private static final String LOOPS = " openSystemMenu runRoleSelect runHeroMenu runHeroSelect runEquipView runEquipChange showDialog"
        + " runBrowse runItemMenu showItemActions chooseHeroForItem useItem sellItemDialog runTabMenu runCategoryMenu runArchiveMenu"
        + " browseSlots showScrollableMessage askYesNo runCoverMenu run ";

    /** The innermost screen loop the game thread is in. */
    private static String top()
    {
        for (String frame : Game.stack().split(" "))
        {
            String method = frame.substring(frame.lastIndexOf('.') + 1);
            if (!frame.startsWith("java") && LOOPS.contains(" " + method + " "))
            {
                return method;
            }
        }
        return "";
    }

    private static boolean onMap()
    {
        String s = Game.stack();
        return s.contains("Scene.run ") && !s.contains("Scene.onStart ") && !s.contains("Scene.execute ") && !s.contains("CharacterMenu.");
    }

    /** Answers the scene's opening script with fire until the map stays idle. */
    private static void settle() throws Exception
    {
        long end = System.currentTimeMillis() + 60000;
        while (!(onMap() && !Game.until(() -> !onMap(), 1500)) && System.currentTimeMillis() < end)
        {
            if (!onMap())
            {
                Game.key(FIRE);
            }
        }
        assertTrue(Game.stack(), onMap());
    }

    /** Presses a key and waits for the screen the method draws (the map for null). */
    private static void press(int key, String method) throws Exception
    {
        Game.key(key);
        assertTrue(Game.stack(), Game.until(() -> method == null ? onMap() : top().equals(method), 3000));
    }
}
