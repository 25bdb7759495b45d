import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The script events as a player meets them, in one game started from the title menu: the opening of scene 1 and its
 * village head, then the warp to scene 2 (落霞镇), whose people each run one kind of event when the player stands on
 * them and presses FIRE (label 4). The tests run in name order and walk from one person to the next.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest
{
    static final String SCENE = "GameState.currentScene", P = SCENE + ".player", PARTY = "GameState.party";

    @BeforeClass
    public static void start() throws Exception
    {
        Game.start();
        waitIn("runCoverMenu");
        Game.key(Game.FIRE);
        assertTrue(Game.until(() -> Game.get(SCENE) != null, 10000));
    }

    @Test
    public void a_theOpeningDialogueAndCutsceneRunOnce() throws Exception
    {
        // label 1: 林风's line, then cutscene 0 walks the village head up to (128,64) with a message box on its frame 0
        waitIn("showDialog");
        press(Game.FIRE, "playScript");
        assertEquals(0, Game.i("GameState.vars[10]"));
        waitIn("drawMessageBox");
        press(Game.FIRE, () -> roaming());
        assertEquals(1, Game.i("GameState.vars[10]"));
        assertEquals(128, Game.i(SCENE + ".sprites[5].posX"));
        assertEquals(64, Game.i(SCENE + ".sprites[5].posY"));
    }

    @Test
    public void b_theVillageHeadAsksAndRewardsTheYes() throws Exception
    {
        int pills = count(1, 0), swords = count(0, 0);
        walkTo(128, 64);
        // back in the choice is -1: "那就算了。", no reward
        press(Game.FIRE, "showDialog");
        // his portrait /role_head_01.png (one colour, 60x100) stands at the right, above the text box
        assertTrue(Game.until(() -> Game.pixels(190, 200, 40, 20, 0xD7DC47) == 800, 2000));
        press(Game.FIRE, "choose");
        press(Game.RIGHT_SOFT, "showDialog");
        assertEquals(-1, Game.i("GameState.vars[12]"));
        press(Game.FIRE, () -> roaming());
        assertEquals(pills, count(1, 0));
        assertEquals(0, Game.i("GameState.vars[13]"));
        // again, and "愿意": 金创药 x3 and 铁剑, the message box, the last line
        press(Game.FIRE, "showDialog");
        press(Game.FIRE, "choose");
        press(Game.FIRE, "drawMessageBox");
        assertEquals(0, Game.i("GameState.vars[12]"));
        assertEquals(pills + 3, count(1, 0));
        assertEquals(swords + 1, count(0, 0));
        press(Game.FIRE, "showDialog");
        press(Game.FIRE, () -> roaming());
        assertEquals(1, Game.i("GameState.vars[13]"));
        assertEquals(1, Game.i("GameState.vars[0]"));
    }

    @Test
    public void c_theWarpChangesTheScene() throws Exception
    {
        Game.set(P + ".posX", 400);
        Game.set(P + ".posY", 416);
        hold(Game.RIGHT, () -> Game.i("GameState.sceneId") == 2);
        assertTrue(Game.until(() -> in("Scene.run") && Game.get(SCENE) != null && Game.i("GameState.sceneId") == 2, 10000));
        assertTrue(Game.until(() -> roaming(), 5000));
        assertEquals("落霞镇", Game.get(SCENE + ".title"));
        assertEquals(48, Game.i(P + ".posX"));
        assertEquals(224, Game.i(P + ".posY"));
    }

    @Test
    public void d_theNoticePageClosesWithBack() throws Exception
    {
        walkTo(48, 160);
        walkTo(128, 160);
        press(Game.FIRE, "drawTextPanel");
        // FIRE and DOWN leave the page open; only back closes it
        Game.keys(Game.FIRE, Game.DOWN);
        assertTrue(in("drawTextPanel"));
        press(Game.RIGHT_SOFT, () -> roaming());
    }

    @Test
    public void e_theMerchantsPurchaseIsRefusedUnpaid() throws Exception
    {
        walkTo(192, 160);
        int mask = Game.i("GameState.unlockMask");
        press(Game.FIRE, "drawMessageBox");
        assertEquals(0, Game.i("GameState.vars[23]"));
        assertEquals(mask, Game.i("GameState.unlockMask"));
        press(Game.FIRE, () -> roaming());
    }

    @Test
    public void f_theFriendJoinsThenLeaves() throws Exception
    {
        walkTo(256, 160);
        assertEquals(1, Game.i(PARTY + ".memberCount"));
        press(Game.FIRE, "showDialog");
        press(Game.FIRE, () -> roaming());
        assertEquals(2, Game.i(PARTY + ".memberCount"));
        assertEquals(1, Game.i(PARTY + ".members[1].kind"));
        assertTrue(Game.b(SCENE + ".sprites[1].pending"));
        press(Game.FIRE, "showDialog");
        press(Game.FIRE, () -> roaming());
        assertEquals(1, Game.i("GameState.vars[24]"));
        assertEquals(1, Game.i(PARTY + ".memberCount"));
        assertFalse(Game.b(SCENE + ".sprites[1].pending"));
    }

    @Test
    public void g_theSageTypesShowsAPictureShakesAndRains() throws Exception
    {
        walkTo(320, 160);
        sage();
        assertEquals(2, Game.i(SCENE + ".effectFlags") & 2);
        assertEquals(1, Game.i("GameState.vars[25]"));
        // again: the rain stops
        sage();
        assertEquals(0, Game.i(SCENE + ".effectFlags") & 2);
        assertEquals(0, Game.i("GameState.vars[25]"));
    }

    /** The sage's events, one after another, then the scene again. */
    static void sage() throws Exception
    {
        press(Game.FIRE, "typeText");
        press(Game.FIRE, "showCg");
        // the picture waits until its text has risen: FIRE at once is ignored
        Game.key(Game.FIRE);
        assertTrue(in("showCg"));
        for (int i = 0; i < 60 && in("showCg"); i++)
        {
            Game.key(Game.FIRE);
            Thread.sleep(200);
        }
        // the quake runs some frames and stops by itself
        assertTrue(Game.until(() -> Game.b(SCENE + ".quakeActive"), 2000));
        assertTrue(Game.until(() -> !Game.b(SCENE + ".quakeActive"), 5000));
        assertTrue(Game.until(() -> roaming(), 3000));
    }

    @Test
    public void h_theSavePointSavesIntoTheChosenSlot() throws Exception
    {
        walkTo(320, 64);
        // back in the slot list saves nothing
        press(Game.FIRE, "browseSlots");
        press(Game.RIGHT_SOFT, () -> roaming());
        assertNull(Game.call("GameState", "getRecord", 2));
        press(Game.FIRE, "browseSlots");
        press(Game.FIRE, () -> roaming());
        assertNotNull(Game.call("GameState", "getRecord", 2));
        assertEquals(0, Game.i("GameState.lastSaveSlot"));
    }

    @Test
    public void i_theInnAsksThenHeals() throws Exception
    {
        walkTo(256, 64);
        String hero = PARTY + ".members[0]";
        Game.set(hero + ".hp", 10);
        // "no" (back) keeps the wound
        press(Game.FIRE, "showScrollableMessage");
        press(Game.RIGHT_SOFT, () -> roaming());
        assertEquals(0, Game.i("GameState.vars[22]"));
        assertEquals(10, Game.i(hero + ".hp"));
        press(Game.FIRE, "showScrollableMessage");
        press(Game.FIRE, "drawMessageBox");
        assertEquals(1, Game.i("GameState.vars[22]"));
        assertEquals(Game.i(hero + ".maxHp"), Game.i(hero + ".hp"));
        press(Game.FIRE, () -> roaming());
    }

    @Test
    public void j_theStageShopSellsForGold() throws Exception
    {
        walkTo(192, 64);
        int goods = count(0, 1);
        Game.call(PARTY, "setGold", 0);
        press(Game.FIRE, "showDialog");
        press(Game.FIRE, "runShop");
        // without gold: "您的金钱不足", nothing bought
        press(Game.FIRE, "sellItemDialog");
        press(Game.FIRE, "showDialog");
        press(Game.FIRE, () -> !in("sellItemDialog"));
        assertEquals(goods, count(0, 1));
        Game.call(PARTY, "setGold", 1000);
        press(Game.FIRE, "sellItemDialog");
        press(Game.FIRE, "showDialog");
        press(Game.FIRE, () -> !in("sellItemDialog"));
        assertEquals(goods + 1, count(0, 1));
        assertTrue((Integer) Game.call(PARTY, "getGold") < 1000);
        press(Game.RIGHT_SOFT, () -> roaming());
    }

    @Test
    public void k_theWolfTamersBattleIsWonForAToken() throws Exception
    {
        walkTo(128, 64);
        int tokens = count(0, 25);
        // a label 12 block, which opcode 63 runs after the battle inside his block, sets variable 30; his block goes on
        short[][] codes = (short[][]) Game.get(SCENE + ".labelCodes");
        codes = Arrays.copyOf(codes, codes.length + 1);
        codes[codes.length - 1] = new short[] {0, 0, 1, 0, 0, 1, 1, 11, 1, 2, 30, 0, 1};
        Game.set(SCENE + ".labelCodes", codes);
        byte[][] labels = (byte[][]) Game.get(SCENE + ".labels");
        labels = Arrays.copyOf(labels, labels.length + 1);
        labels[labels.length - 1] = new byte[] {12};
        Game.set(SCENE + ".labels", labels);
        press(Game.FIRE, "showDialog");
        press(Game.FIRE, () -> Game.b("Battle.inBattle"));
        // the wolves are left 1 hp each; the hero attacks until none stands
        for (int n = 0; n < 40 && Game.b("Battle.inBattle"); n++)
        {
            // the pre-battle lines and the victory screens take FIRE
            if (!Game.until(() -> in("selectHero"), 1000))
            {
                Game.key(Game.FIRE);
                continue;
            }
            Object[] wolves = (Object[]) Game.get("Battle.instance.enemyTeam.members");
            for (int i = 0; i < wolves.length; i++)
                if (wolves[i] != null && Game.i("Battle.instance.enemyTeam.members[" + i + "].hp") > 1)
                    Game.set("Battle.instance.enemyTeam.members[" + i + "].hp", 1);
            press(Game.FIRE, "navigateGrid");
            toAttack();
            press(Game.FIRE, "selectTargets");
            press(Game.FIRE, () -> !in("selectTargets"));
        }
        assertEquals(1, Game.i("Battle.battleResult"));
        for (int i = 0; i < 20 && !roaming(); i++)
            Game.key(Game.FIRE);
        assertEquals(1, Game.i("GameState.vars[20]"));
        assertEquals(tokens + 1, count(0, 25));
        assertEquals(1, Game.i("GameState.vars[30]"));
    }

    @Test
    public void l_theBardsSideTextSoundAndMusicThenHisSceneChange() throws Exception
    {
        walkTo(384, 160);
        press(Game.FIRE, "showSelection");
        // four lines, one page: any key ends it; then /sound2.wav, music 2 and scene 1 at (128,96)
        Game.key(Game.DOWN);
        // (the next scene's start plays music 1 again)
        assertTrue(Game.until(() -> Game.i("ResourceLoader.musicId") == 2, 3000));
        assertTrue(Game.until(() -> Game.i("GameState.sceneId") == 1 && roaming(), 10000));
        assertEquals(128, Game.i(P + ".posX"));
        assertEquals(96, Game.i(P + ".posY"));
    }

    /** The command wheel: from each cell, the cell reached with up, left, down, right (BattleJobsTest.WHEEL). */
    static final int[][] WHEEL = {{4, 3, 2, 1}, {4, 0, 2, 3}, {0, 3, 5, 1}, {4, 1, 2, 0}, {5, 3, 0, 1}, {2, 3, 4, 1}};

    /** Walks the wheel's marker to cell 0 (attack). */
    static void toAttack() throws Exception
    {
        int[] keys = {Game.UP, Game.LEFT, Game.DOWN, Game.RIGHT};
        for (int n = 0, at; n < 6 && (at = Game.i("Battle.instance.markerSprite.animIndex")) != 0; n++)
        {
            int k = 0;
            while (k < 3 && WHEEL[at][k] != 0 && WHEEL[WHEEL[at][k]][0] != 0 && WHEEL[WHEEL[at][k]][2] != 0)
                k++;
            Game.key(keys[k]);
        }
    }

    static int count(int type, int id)
    {
        return (Integer) Game.call(PARTY, "getCount", type, id);
    }

    /** Walks along one axis at a time, x first, to the spot. */
    static void walkTo(int x, int y) throws Exception
    {
        int px = Game.i(P + ".posX"), py = Game.i(P + ".posY");
        if (px != x)
            hold(px < x ? Game.RIGHT : Game.LEFT, () -> px < x ? Game.i(P + ".posX") >= x : Game.i(P + ".posX") <= x);
        if (py != y)
            hold(py < y ? Game.DOWN : Game.UP, () -> py < y ? Game.i(P + ".posY") >= y : Game.i(P + ".posY") <= y);
        assertEquals(x, Game.i(P + ".posX"));
        assertEquals(y, Game.i(P + ".posY"));
    }

    static void hold(int code, BooleanSupplier until) throws Exception
    {
        Game.call("GameScreen.instance", "keyPressed", code);
        Game.until(until, 8000);
        Game.call("GameScreen.instance", "keyReleased", code);
        Thread.sleep(200);
    }

    /** The scene's own loop runs: frames count up and no event holds the game thread. */
    static boolean roaming()
    {
        for (int i = 0; i < 4; i++)
        {
            String w = Game.stack();
            if (!w.contains("Scene.run ") || w.contains("execute ") || w.contains("playScript "))
                return false;
            try
            {
                Thread.sleep(60);
            }
            catch (InterruptedException e)
            {
                return false;
            }
        }
        return true;
    }

    /** Whether the game thread is in the method ("name" or "Class.name") now. */
    static boolean in(String method)
    {
        return Game.stack().contains((method.indexOf('.') < 0 ? "." : "") + method + " ");
    }

    static void waitIn(String method) throws Exception
    {
        assertTrue("waiting for " + method + " in " + Game.stack(), Game.until(() -> in(method), 10000));
    }

    /** Presses a key until the game thread enters method (a key can fall into the one-second cooldown after a box). */
    static void press(int code, String method) throws Exception
    {
        press(code, () -> in(method));
        waitIn(method);
    }

    static void press(int code, BooleanSupplier done) throws Exception
    {
        for (int i = 0; i < 5 && !done.getAsBoolean(); i++)
        {
            Game.key(code);
            Game.until(done, 1500);
        }
        assertTrue("pressed " + code + " in " + Game.stack(), done.getAsBoolean());
    }
}
