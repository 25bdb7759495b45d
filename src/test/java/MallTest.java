import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The map's keys as a player meets them after "new game" on the title menu: key 1 (skill upgrade), key 7 (task hint)
 * and the left soft key (the mall), last the level-cap unlock, the silver-paid action of CharacterMenu.confirmUpgrade
 * a player reaches in the trial (its other actions: MallPriceTest). The billing is unpaid unless a test sets
 * MallPaidBilling (below), which the MIDlet class loader loads beside the game. Each test starts and ends on the
 * map. What the game thread is showing is read from its stack (e.g. "CharacterMenu.showDialog Hero.upgradeSkill" is
 * the upgrade's "not enough money").
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MallTest
{
    static final int KEY_1 = '1', KEY_3 = '3', KEY_7 = '7';

    @BeforeClass
    public static void newGame() throws Exception
    {
        Game.newGame();
        assertTrue(Game.stack(), onMap());
    }

    /** On the map with no menu or script open (a frame's own calls come and go). */
    static boolean onMap() throws InterruptedException
    {
        return Game.until(() ->
        {
            String s = Game.stack();
            return s.contains("Scene.run") && !s.contains("Scene.handleInput") && !s.contains("Scene.execute")
                    && !s.contains("Actor.updateWalker");
        }, 300);
    }

    static void at(String calls) throws InterruptedException
    {
        assertTrue(Game.stack(), Game.until(() -> Game.stack().contains(calls), 5000));
    }

    /** Game.key for one key or several pressed together. */
    static void key(int... codes) throws InterruptedException
    {
        for (String m : new String[] {"keyPressed", "keyReleased"})
        {
            for (int code : codes)
            {
                Game.call("GameScreen.instance", m, code);
            }
            Thread.sleep(150);
        }
    }

    static int gold()
    {
        return Game.i("GameState.party.gold");
    }

    static int level()
    {
        return Game.i("GameState.party.members[0].level");
    }

    /** The mall's row picked with down and confirm. */
    static void mall(int row) throws Exception
    {
        key(Game.LEFT_SOFT);
        at("CharacterMenu.openMainMenu");
        for (int i = 0; i < row; i++)
        {
            key(Game.DOWN);
        }
        key(Game.FIRE);
    }

    /** Back out of the open menus to the map. */
    static void backToMap() throws Exception
    {
        for (int i = 0; i < 6 && !onMap(); i++)
        {
            key(Game.RIGHT_SOFT);
            Thread.sleep(200);
        }
        assertTrue(Game.stack(), onMap());
    }

    @Test
    public void a_key1UpgradesASkillForGoldAndRefusesAnEmptyPurse() throws Exception
    {
        // 剑气 (skill 0) becomes 剑气二重 (6) from level 5 for 100 gold
        Game.set("GameState.party.gold", 0);
        key(KEY_1);
        at("CharacterMenu.openMenu Scene.handleInput");
        key(Game.FIRE);
        at("Hero.upgradeSkill");
        key(Game.FIRE);
        at("CharacterMenu.showDialog Hero.upgradeSkill");
        key(Game.FIRE);
        assertEquals(0, ((short[]) Game.get("GameState.party.members[0].skillIds"))[0]);

        Game.set("GameState.party.gold", 100);
        key(Game.FIRE);
        at("Hero.upgradeSkill");
        key(Game.FIRE);
        at("CharacterMenu.showDialog Hero.upgradeSkill");
        key(Game.FIRE);
        assertEquals(0, gold());
        assertEquals(6, ((short[]) Game.get("GameState.party.members[0].skillIds"))[0]);
        backToMap();
    }

    @Test
    public void b_key7ShowsTheTaskHintButNotWithKey3() throws Exception
    {
        key(KEY_3, KEY_7);
        Thread.sleep(500);
        assertFalse(Game.stack().contains("runTabMenu"));

        int[] map = Game.screen();
        key(KEY_7);
        at("CharacterMenu.runTabMenu Scene.handleInput");
        Thread.sleep(300);
        int[] help = Game.screen();
        assertFalse(java.util.Arrays.equals(map, help));
        // right: the task page
        key(Game.RIGHT);
        Thread.sleep(300);
        assertFalse(java.util.Arrays.equals(help, Game.screen()));
        backToMap();
    }

    @Test
    public void c_mallUploadsTheScoreButNotAScoreOf0() throws Exception
    {
        Game.set("ForumBattleScreen.score", 0);
        Game.set("ForumBattleScreen.replyMessage", null);
        mall(0);
        // "当前积分：0", then the upload menu
        at("CharacterMenu.showDialog ForumBattleScreen.runUploadLoop");
        key(Game.FIRE);
        at("CharacterMenu.selectFromMenu ForumBattleScreen.runUploadLoop");
        key(Game.FIRE);
        // "积分为0,无法上传" ends the upload
        at("CharacterMenu.showInfo ForumBattleScreen.runUploadLoop");
        key(Game.FIRE);
        assertEquals(null, Game.get("ForumBattleScreen.replyMessage"));

        Game.set("ForumBattleScreen.score", 10);
        at("CharacterMenu.openMainMenu");
        key(Game.FIRE);
        at("CharacterMenu.showDialog ForumBattleScreen.runUploadLoop");
        key(Game.FIRE);
        at("CharacterMenu.selectFromMenu ForumBattleScreen.runUploadLoop");
        key(Game.FIRE);
        at("CharacterMenu.showInfo ForumBattleScreen.runUploadLoop");
        assertEquals("积分上传成功：10", Game.get("ForumBattleScreen.replyMessage"));
        key(Game.FIRE);
        backToMap();
    }

    @Test
    public void d_portableShopSellsForGoldButNotPast99() throws Exception
    {
        // tab 武器, first item: 青锋冠 (goods 1) at 40
        Game.set("GameState.party.gold", 1000);
        mall(1);
        at("CharacterMenu.runBrowse");
        key(Game.FIRE);
        at("CharacterMenu.runItemMenu");
        key(Game.FIRE);
        at("CharacterMenu.sellItemDialog");
        key(Game.FIRE);
        at("CharacterMenu.showDialog Party.trade");
        key(Game.FIRE);
        assertEquals(960, gold());
        assertEquals(1, Game.call("GameState.party", "getCount", 0, 1));

        Game.call("GameState.party", "addGood", 1, 98);
        key(Game.FIRE);
        // "已经达到最大数量" closes by itself
        at("CharacterMenu.drawMessageBox CharacterMenu.sellItemDialog");
        at("CharacterMenu.refreshScreen CharacterMenu.runItemMenu");
        assertEquals(99, Game.call("GameState.party", "getCount", 0, 1));
        assertEquals(960, gold());
        backToMap();
    }

    /** The billing as the test sets it: paid, or the game's own stand-in (unpaid). */
    static void billing(boolean paid) throws Exception
    {
        java.lang.reflect.Constructor<?> c = Game.type(paid ? "MallPaidBilling" : "Billing").getDeclaredConstructor();
        c.setAccessible(true);
        Game.set("GameState.keyInput", c.newInstance());
    }

    static int tokens()
    {
        return (Integer) Game.call("GameState.party", "getCount", 0, 25);
    }

    @Test
    public void e_doubleExperienceIsRefusedUnpaidAndBoughtTwiceAtMost() throws Exception
    {
        mall(2);
        at("CharacterMenu.openMainMenu");
        assertEquals(1, Game.i("GameState.expMultiplier"));
        billing(true);
        key(Game.FIRE);
        Thread.sleep(300);
        assertEquals(2, Game.i("GameState.expMultiplier"));
        key(Game.FIRE);
        Thread.sleep(300);
        assertEquals(4, Game.i("GameState.expMultiplier"));
        // "当前经验为4倍|已经达到上限|不能重复购买"
        key(Game.FIRE);
        at("CharacterMenu.showDialog CharacterMenu.handlePartyAction");
        key(Game.FIRE);
        assertEquals(4, Game.i("GameState.expMultiplier"));
        billing(false);
        Game.set("GameState.expMultiplier", 1);
        backToMap();
    }

    @Test
    public void f_flightIsRefusedUnpaidAndNotSoldTwice() throws Exception
    {
        mall(3);
        at("CharacterMenu.openMainMenu");
        assertFalse(Game.b("GameState.flightUnlocked"));
        billing(true);
        key(Game.FIRE);
        Thread.sleep(300);
        assertTrue(Game.b("GameState.flightUnlocked"));
        // "功能已经开启"
        key(Game.FIRE);
        at("CharacterMenu.showDialog CharacterMenu.handlePartyAction");
        key(Game.FIRE);
        billing(false);
        Game.set("GameState.flightUnlocked", false);
        backToMap();
    }

    @Test
    public void g_moneyIsRefusedUnpaidAndAddedPaid() throws Exception
    {
        Game.set("GameState.party.gold", 7);
        mall(4);
        at("CharacterMenu.openMainMenu");
        assertEquals(7, gold());
        billing(true);
        key(Game.FIRE);
        Thread.sleep(300);
        assertEquals(5007, gold());
        billing(false);
        backToMap();
    }

    @Test
    public void h_threeLevelsAreRefusedUnpaidAndAddedPaid() throws Exception
    {
        Game.set("GameState.party.members[0].level", 5);
        int tokens = tokens();
        mall(5);
        // unpaid: nothing happens, the mall stays
        at("CharacterMenu.openMainMenu");
        Thread.sleep(300);
        assertEquals(5, level());

        billing(true);
        key(Game.FIRE);
        at("Hero.addExp");
        for (int i = 0; i < 60 && Game.stack().contains("addExp"); i++)
        {
            key(Game.FIRE);
        }
        assertEquals(8, level());
        // the tokens come only with the silver-paid levels
        assertEquals(tokens, tokens());
        billing(false);
        backToMap();
    }

    @Test
    public void i_theLevelCapIsUnlockedForSilverAndRefusedWhenShort() throws Exception
    {
        Game.set("GameState.party.gold", 2999);
        Game.set("GameState.party.members[0].level", 28);
        mall(5);
        // "升级前需要打开30级等级限制，花费3000银。是否确认？", then "您的金钱不足"
        at("CharacterMenu.showScrollableMessage CharacterMenu.confirmUpgrade");
        key(Game.FIRE);
        at("CharacterMenu.showDialog Party.trySpendGold");
        key(Game.FIRE);
        at("CharacterMenu.refreshScreen CharacterMenu.openMainMenu");
        assertEquals(30, Game.i("GameState.maxLevel"));
        assertEquals(28, level());
        assertEquals(2999, gold());

        // three paid levels from the cap: the experience asks for the unlock
        Game.set("GameState.party.gold", 3000);
        Game.set("GameState.party.members[0].level", 30);
        billing(true);
        key(Game.FIRE);
        at("CharacterMenu.confirmUpgrade Hero.addExp");
        for (int i = 0; i < 60 && Game.stack().contains("addExp"); i++)
        {
            key(Game.FIRE);
        }
        assertEquals(40, Game.i("GameState.maxLevel"));
        assertEquals(33, level());
        assertEquals(0, gold());
        billing(false);
        backToMap();
    }
}

/** The operator's billing as if every purchase were paid; the MIDlet class loader loads it beside the game. */
class MallPaidBilling extends Billing
{
    public boolean consume(int id)
    {
        return true;
    }
}
