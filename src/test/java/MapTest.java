import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The map's jobs as a player meets them in the village (scene 1) after "new game" on the title menu, walking with
 * the arrow keys onto each actor and pressing fire: walls and the camera, a follower, the chests, the pick-up, the
 * sign, the door, the village head, the HUD and the quest arrow, flight (key 9), the warp to the town and back, and
 * last the walking enemy. The tests share the one game and run in name order; each ends on the map.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest
{
    static final String S = "GameState.currentScene", P = S + ".player", PARTY = "GameState.party";
    /** The village's actors (the data helper's generator). */
    static final int FOLLOWER = 1, PARTNER = 4, CHEST = 6, LOCKED = 7, PICKUP = 9, DOOR = 10, WALKER = 11;

    @BeforeClass
    public static void newGame() throws Exception
    {
        Game.newGame();
        onMap();
    }

    static void at(String calls) throws InterruptedException
    {
        assertTrue(Game.stack(), Game.until(() -> Game.stack().contains(calls), 5000));
    }

    /** Waits until the scene loop runs with no box, menu or script open. */
    static void onMap() throws InterruptedException
    {
        assertTrue(Game.stack(), Game.until(MapTest::roaming, 5000));
        Thread.sleep(200);
    }

    /** Answers the boxes that are open with fire until the map runs again. */
    static void toMap() throws InterruptedException
    {
        for (int i = 0; i < 10 && !Game.until(MapTest::roaming, 500); i++)
        {
            Game.key(Game.FIRE);
        }
        onMap();
    }

    static boolean roaming()
    {
        String s = Game.stack();
        return s.contains("Scene.run") && !s.contains("CharacterMenu.") && !s.contains("Scene.execute")
                && !s.contains("Battle.");
    }

    /** Presses fire until the game thread has left the calls (a key can fall into the second's cooldown after a box). */
    static void leave(String calls) throws InterruptedException
    {
        for (int i = 0; i < 5 && Game.stack().contains(calls); i++)
        {
            Game.key(Game.FIRE);
            Game.until(() -> !Game.stack().contains(calls), 1000);
        }
        assertFalse(Game.stack(), Game.stack().contains(calls));
    }

    static int x()
    {
        return Game.i(P + ".posX");
    }

    static int y()
    {
        return Game.i(P + ".posY");
    }

    static String actor(int i)
    {
        return S + ".sprites[" + i + "]";
    }

    /** Holds a key down until the condition holds or the time runs out. */
    static void press(int code, BooleanSupplier until, long ms) throws InterruptedException
    {
        Game.call("GameScreen.instance", "keyPressed", code);
        Game.until(until, ms);
        Game.call("GameScreen.instance", "keyReleased", code);
        Thread.sleep(100);
    }

    /** Walks along x, then along y, to the point or 4 px from it (8 px a frame: held keys, then single steps). */
    static void walkTo(int tx, int ty) throws InterruptedException
    {
        walk(true, tx);
        walk(false, ty);
    }

    static void walk(boolean alongX, int to) throws InterruptedException
    {
        BooleanSupplier there = () -> Math.abs((alongX ? x() : y()) - to) <= 4;
        for (int i = 0; i < 30 && !there.getAsBoolean(); i++)
        {
            int from = alongX ? x() : y();
            int key = alongX ? (to > from ? Game.RIGHT : Game.LEFT) : (to > from ? Game.DOWN : Game.UP);
            int near = Math.abs(to - from) > 24 ? 20 : 1000;
            press(key, () -> (alongX ? x() : y()) != from && Math.abs(to - (alongX ? x() : y())) <= near, 8000);
            assertNotEquals("blocked at " + x() + "," + y(), from, alongX ? x() : y());
        }
        assertTrue(x() + "," + y(), there.getAsBoolean());
    }

    static int gold()
    {
        return Game.i(PARTY + ".gold");
    }

    static int count(int type, int id)
    {
        return (Integer) Game.call(PARTY, "getCount", type, id);
    }

    static int anim(int i)
    {
        return Game.i(actor(i) + ".animIndex");
    }

    /** Pixels of one colour on the screen. */
    static int pixels(int rgb)
    {
        return Game.pixels(0, 0, 240, 320, rgb);
    }

    @Test
    public void a_walkStopsAtWallsAndTheCameraFollows() throws Exception
    {
        assertEquals(48, x());
        assertEquals(64, y());
        // the map's border (column 0, row 0) blocks: the box (-8,-12)-(7,2) stops at the 16 px tiles
        press(Game.LEFT, () -> false, 600);
        assertEquals(24, x());
        press(Game.UP, () -> false, 800);
        assertEquals(28, y());
        assertEquals(0, Game.i(S + ".cameraX"));
        assertEquals(0, Game.i(S + ".cameraY"));
        // down the map: the camera centres on the player, held inside the map on the left
        walkTo(48, 244);
        assertEquals(0, Game.i(S + ".cameraX"));
        assertEquals(244 - 160, Game.i(S + ".cameraY"));
        // idle again, facing down (walk animation 5 falls back to 1)
        assertEquals(1, Game.i(P + ".animIndex"));
    }

    @Test
    public void b_aNewMemberFollowsTheLeader() throws Exception
    {
        Game.call(PARTY, "addMember", 1);
        Game.call(S, "setupParty");
        String f = actor(FOLLOWER);
        assertTrue(Game.b(f + ".pending"));
        for (int i = 0; i < 6; i++)
        {
            int x0 = x();
            press(Game.RIGHT, () -> x() != x0, 2000);
        }
        Thread.sleep(300);
        assertEquals(96, x());
        // the follower replays the leader's steps two behind
        assertEquals(80, Game.i(f + ".posX"));
        assertEquals(244, Game.i(f + ".posY"));
    }

    @Test
    public void c_aChestGivesItsGoodsOnce() throws Exception
    {
        walk(false, 64);
        walk(true, 192);
        // args: good, count, item, count, gold
        short[] a = (short[]) Game.get(actor(CHEST) + ".args");
        int gold = gold(), goods = count(0, a[0]), items = count(1, a[2]);
        Game.key(Game.FIRE);
        at("CharacterMenu.showRewardPopup");
        // the goods, then the achievement for the first chest
        toMap();
        assertEquals(gold + a[4], gold());
        assertEquals(goods + a[1], count(0, a[0]));
        assertEquals(items + a[3], count(1, a[2]));
        assertEquals(1, anim(CHEST));
        // its bit in the scene's word keeps it open (the first chest: bit 0)
        assertEquals(1, Game.i("GameState.flagBits[1]") & 1);
        // the open chest gives nothing more
        Game.key(Game.FIRE);
        onMap();
        assertEquals(gold + a[4], gold());
    }

    @Test
    public void d_theLockedChestWantsTwelveTokens() throws Exception
    {
        walk(true, 240);
        int tokens = count(0, 25);
        assertTrue(tokens < 12);
        Game.key(Game.FIRE);
        // "箱子是锁着的", then "永久开启妙手空空，需支付12个英雄令。": confirmed, "英雄令不足"
        at("CharacterMenu.showScrollableMessage Scene.unlockSteal");
        leave("CharacterMenu.showScrollableMessage");
        at("CharacterMenu.drawMessageBox Scene.unlockSteal");
        onMap();
        assertFalse(Game.b("GameState.stealUnlocked"));
        assertEquals(tokens, count(0, 25));
        assertEquals(0, anim(LOCKED));

        Game.call(PARTY, "addGood", 25, 12 - tokens);
        Game.key(Game.FIRE);
        at("CharacterMenu.showScrollableMessage Scene.unlockSteal");
        leave("CharacterMenu.showScrollableMessage");
        // "学会妙手空空|请及时存档"
        at("CharacterMenu.drawMessageBox Scene.unlockSteal");
        onMap();
        assertTrue(Game.b("GameState.stealUnlocked"));
        assertEquals(0, count(0, 25));
        // now it opens
        short[] a = (short[]) Game.get(actor(LOCKED) + ".args");
        int gold = gold(), items = count(1, a[2]);
        Game.key(Game.FIRE);
        at("CharacterMenu.showRewardPopup");
        toMap();
        assertEquals(1, anim(LOCKED));
        assertEquals(gold + a[4], gold());
        assertEquals(items + a[3], count(1, a[2]));
        assertEquals(3, Game.i("GameState.flagBits[1]") & 3);
    }

    @Test
    public void e_aPickUpGivesItsGoldAndGoes() throws Exception
    {
        walk(false, 144);
        walk(true, 160);
        // args: kind 1 (gold), amount
        int gold = gold() + ((short[]) Game.get(actor(PICKUP) + ".args"))[1];
        assertTrue(Game.b(actor(PICKUP) + ".pending"));
        Game.key(Game.FIRE);
        // "获得 30 两银子"
        at("CharacterMenu.drawMessageBox Actor.pickUpItem");
        onMap();
        assertEquals(gold, gold());
        assertFalse(Game.b(actor(PICKUP) + ".pending"));
        Game.key(Game.FIRE);
        onMap();
        assertEquals(gold, gold());
    }

    @Test
    public void f_aSignShowsItsTextWhileStoodOn() throws Exception
    {
        // the caption's frame is /u_3.png, one colour
        assertEquals(0, pixels(0xC96AE4));
        walk(true, 96);
        assertTrue(Game.until(() -> pixels(0xC96AE4) > 0, 2000));
        walk(true, 120);
        Thread.sleep(300);
        assertEquals(0, pixels(0xC96AE4));
    }

    @Test
    public void g_theDoorShowsItsBubble() throws Exception
    {
        walk(true, 240);
        // the bubble (animation 3) 25 px above the door itself; its confirm (GameState.nudgeValue) does nothing yet
        String bubble = actor(PARTNER);
        assertTrue(Game.until(() -> Game.b(bubble + ".pending") && Game.i(bubble + ".posX") == Game.i(actor(DOOR) + ".posX")
                && Game.i(bubble + ".posY") == Game.i(actor(DOOR) + ".posY") - 25 && Game.i(bubble + ".animIndex") == 3, 4000));
    }

    @Test
    public void h_theVillageHeadTalksAndTheQuestArrowTurns() throws Exception
    {
        walk(false, 64);
        walk(true, 128);
        // standing by him starts nothing: his label waits for fire
        Thread.sleep(400);
        assertTrue(Game.stack(), roaming());
        // the arrow points at the first quest marker whose condition holds: the one here, too near to show
        assertEquals(12, Game.i(S + ".activeSpriteIndex"));
        assertEquals(0, pixels(0xCC5DEC));
        // "最近山里不太平。|你愿意帮忙吗？", "愿意|不愿意": no, "那就算了。"
        Game.key(Game.FIRE);
        at("CharacterMenu.showDialog Scene.showDialog");
        Game.key(Game.FIRE);
        at("CharacterMenu.selectFromList");
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        at("CharacterMenu.showDialog Scene.showDialog");
        toMap();
        assertEquals(1, Game.i("GameState.vars[12]"));
        assertEquals(0, Game.i("GameState.vars[0]"));
        assertEquals(12, Game.i(S + ".activeSpriteIndex"));
        // again, yes: items 0 x3 and goods 0, then the next quest marker (at the warp)
        int items = count(1, 0), goods = count(0, 0);
        Game.key(Game.FIRE);
        at("CharacterMenu.showDialog Scene.showDialog");
        Game.key(Game.FIRE);
        at("CharacterMenu.selectFromList");
        Game.key(Game.FIRE);
        toMap();
        assertEquals(0, Game.i("GameState.vars[12]"));
        assertEquals(1, Game.i("GameState.vars[13]"));
        assertEquals(1, Game.i("GameState.vars[0]"));
        assertEquals(items + 3, count(1, 0));
        assertEquals(goods + 1, count(0, 0));
        assertEquals(13, Game.i(S + ".activeSpriteIndex"));
        // far away now: the arrow (/u_jiantou.png, one colour) shows
        assertTrue(Game.until(() -> pixels(0xCC5DEC) > 0, 2000));
    }

    @Test
    public void i_theHudShowsTheTitleTheMallAndTheUpgradeBadge() throws Exception
    {
        // key 1's skill list finds an upgrade (the badge's cue), back to the map
        Game.key('1');
        at("CharacterMenu.openMenu");
        Game.key(Game.RIGHT_SOFT);
        onMap();
        assertTrue(Game.b("CharacterMenu.hasAvailable"));
        // the title at the top (white), /a_bao.png (bottom left) and /a_jiaobiao (top left), each one colour
        BooleanSupplier shown = () -> title() > 0 && pixels(0xD567C6) > 0 && pixels(0x6BEF4C) > 0;
        assertTrue(Game.until(shown, 2000));
        // a cutscene's hidden HUD
        Game.set("Scene.hudShown", false);
        Thread.sleep(300);
        assertEquals(0, title() + pixels(0xD567C6) + pixels(0x6BEF4C));
        Game.set("Scene.hudShown", true);
        assertTrue(Game.until(shown, 2000));
    }

    /** Light grey pixels in the top 16 rows between x 60 and 180 (the title's white; the wall there is darker). */
    static int title()
    {
        int n = 0;
        int[] screen = Game.screen();
        for (int i = 0; i < 240 * 16; i++)
        {
            int p = i % 240 >= 60 && i % 240 < 180 ? screen[i] : 0;
            int r = p >> 16 & 0xff;
            n += r >= 0xA0 && r == (p >> 8 & 0xff) && r == (p & 0xff) ? 1 : 0;
        }
        return n;
    }

    /** Presses a key and tells whether the game thread entered the calls while it was down. */
    static boolean seeing(int code, String calls) throws InterruptedException
    {
        Game.call("GameScreen.instance", "keyPressed", code);
        boolean seen = Game.until(() -> Game.stack().contains(calls), 1500);
        Game.call("GameScreen.instance", "keyReleased", code);
        return seen;
    }

    @Test
    public void j_key9FliesOnlyWhenBoughtAndLandsOnlyOnOpenGround() throws Exception
    {
        // unpaid: "请在商城中开启飞行功能"
        assertTrue(seeing('9', "CharacterMenu.drawMessageBox Scene.checkFlight"));
        onMap();
        assertEquals(0, Game.i(P + ".moveMode"));
        // as the mall's flight leaves it once paid
        Game.set("GameState.flightUnlocked", true);
        Game.key('9');
        assertEquals(8, Game.i(P + ".moveMode"));
        assertEquals(10, Game.i(P + ".speed"));
        assertTrue(Game.i(P + ".animIndex") >= 8);
        // a flyer crosses walls: into the block at (192-240, 192-224); the follower rides along
        press(Game.RIGHT, () -> x() >= 200, 3000);
        press(Game.DOWN, () -> y() >= 200, 5000);
        assertTrue(x() + "," + y(), y() < 230);
        assertEquals(x(), Game.i(actor(FOLLOWER) + ".posX"));
        assertEquals(y(), Game.i(actor(FOLLOWER) + ".posY"));
        // no landing on a wall
        Game.key('9');
        Thread.sleep(200);
        assertEquals(8, Game.i(P + ".moveMode"));
        press(Game.UP, () -> y() <= 170, 3000);
        Game.key('9');
        Thread.sleep(200);
        assertEquals(0, Game.i(P + ".moveMode"));
        assertEquals(8, Game.i(P + ".speed"));
        Game.set("GameState.flightUnlocked", false);
    }

    static int scene()
    {
        return Game.get(S) == null ? -1 : Game.i("GameState.sceneId");
    }

    @Test
    public void k_theWarpLeadsToTheTownAndBack() throws Exception
    {
        walk(true, 100);
        walk(false, 416);
        press(Game.RIGHT, () -> scene() == 2, 8000);
        onMap();
        assertEquals("落霞镇", Game.get(S + ".title"));
        assertEquals(48, x());
        assertEquals(224, y());
        // the town's warp, below, leads back to (384, 416); the chests stay open
        press(Game.DOWN, () -> scene() == 1, 8000);
        onMap();
        assertEquals(384, x());
        assertEquals(416, y());
        assertEquals(1, anim(CHEST));
        assertEquals(1, anim(LOCKED));
    }

    @Test
    public void l_theWalkingEnemyStartsABattle() throws Exception
    {
        assertTrue(Game.b(actor(WALKER) + ".active"));
        // given args[0] and args[1] alone, with no later army (args[2] and args[3])
        short[] args = (short[]) Game.get(actor(WALKER) + ".args");
        Game.set(actor(WALKER) + ".args", new short[] {args[0], args[1]});
        walk(true, 200);
        press(Game.UP, () -> Game.b("Battle.inBattle"), 8000);
        assertTrue(Game.b("Battle.inBattle"));
        // army args[1] (2); the walker sleeps meanwhile
        assertTrue(Game.until(() -> Game.get("Battle.instance.enemyTeam") != null, 5000));
        assertEquals(2, Game.i("Battle.instance.enemyTeam.groupId"));
        assertFalse(Game.b(actor(WALKER) + ".active"));
    }
}
