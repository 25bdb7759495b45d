import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The battle jobs as a player meets them: new game from the title menu, walk down and right into the wolves that
 * roam the first scene, then keys through the hero picker, the command wheel, the item grid, the skill list and the
 * target picker. The dice are loaded (a roll of random(99) comes up 0, any other its top) so every blow lands with
 * top damage and no crit, and each wolf drops its loot. The tests share the one battle and run in name order; the
 * last one meets the wolves again to run away.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleJobsTest
{
    static final String HERO = "GameState.party.members[0]";
    static final String WOLF = "Battle.instance.enemyTeam.members";
    /** The command wheel: from each cell, the cell reached with up, left, down, right (CharacterMenu.attributeLinks). */
    static final int[][] WHEEL = {{4, 3, 2, 1}, {4, 0, 2, 3}, {0, 3, 5, 1}, {4, 1, 2, 0}, {5, 3, 0, 1}, {2, 3, 4, 1}};
    static final int[] WHEEL_KEYS = {Game.UP, Game.LEFT, Game.DOWN, Game.RIGHT};
    static final int ATTACK = 0, DEFEND = 1, ITEM = 2, SKILL = 3, SHOP = 4, ANCIENT = 5;

    @BeforeClass
    public static void toBattle() throws Exception
    {
        Game.start();
        Game.set("ResourceLoader.random", new Random()
        {
            public int nextInt(int n)
            {
                return n == 100 ? 0 : n - 1;
            }
        });
        Game.newGame();
        for (int i = 0; i < 30 && !where().startsWith("Scene.run"); i++)
        {
            Game.key(Game.FIRE);
        }
        hold(Game.DOWN, () -> Game.i("GameState.currentScene.player.posY") >= 300);
        hold(Game.RIGHT, () -> Game.b("Battle.inBattle"));
        waitIn("selectHero");
    }

    @Test
    public void a_ancientPowerIsRefusedInTheTrial() throws Exception
    {
        command(ANCIENT);
        waitIn("showDialog");
        assertTrue(in("useAncientPower"));
        leave(Game.FIRE, "showDialog");
        waitIn("navigateGrid");
        // back on the wheel gives the hero back to the picker, no turn used
        leave(Game.RIGHT_SOFT, "navigateGrid");
        waitIn("selectHero");
        assertEquals(50, Game.i(WOLF + "[0].hp"));
        assertEquals(1, Game.i("Battle.instance.playerTeam.roundCount"));
    }

    @Test
    public void b_theShopSellsForGoldOnly() throws Exception
    {
        command(SHOP);
        waitIn("pickItem");
        press(Game.FIRE, "sellItemDialog");
        press(Game.FIRE, "showDialog");
        leave(Game.FIRE, "sellItemDialog");
        assertEquals(0, Game.call("GameState.party", "getCount", 1, 0));
        Game.call("GameState.party", "addGold", 100);
        press(Game.FIRE, "sellItemDialog");
        press(Game.FIRE, "showDialog");
        leave(Game.FIRE, "sellItemDialog");
        assertEquals(1, Game.call("GameState.party", "getCount", 1, 0));
        assertEquals(80, Game.call("GameState.party", "getGold"));
        // buying uses no turn
        leave(Game.RIGHT_SOFT, "pickItem");
        leave(Game.RIGHT_SOFT, "navigateGrid");
        waitIn("selectHero");
    }

    @Test
    public void c_aSkillCostsMpAndRage() throws Exception
    {
        command(SKILL);
        waitIn("chooseItem");
        Game.key(Game.DOWN);
        // 怒斩 needs 30 rage; the hero has none yet
        press(Game.FIRE, "showDialog");
        assertEquals(0, Game.i(HERO + ".rage"));
        leave(Game.FIRE, "showDialog");
        waitIn("navigateGrid");
        leave(Game.FIRE, "navigateGrid");
        waitIn("chooseItem");
        // 剑气 costs 10 mp and doubles the blow: the first wolf falls (frozen, as a skill's top roll misses)
        int mp = Game.i(HERO + ".mp");
        Game.set(WOLF + "[0].frozenTurns", 1);
        press(Game.FIRE, "selectTargets");
        leave(Game.FIRE, "selectTargets");
        assertTrue(Game.until(() -> Game.i(WOLF + "[0].hp") == 0, 5000));
        assertEquals(mp - 10, Game.i(HERO + ".mp"));
        waitIn("selectHero");
    }

    @Test
    public void d_theWolvesTakeTheirTurn() throws Exception
    {
        // the round after the skill: the two wolves left bit the hero, each for its top damage less his guard
        int bite = Game.i(WOLF + "[1].maxAttackValue") * (100 - Game.i(HERO + ".damageCutValue") - Game.i(HERO + ".defenseValue") / Game.i(HERO + ".defenseDivisor")) / 100;
        assertEquals(Game.i(HERO + ".maxHp") - 2 * bite, Game.i(HERO + ".hp"));
    }

    @Test
    public void e_defendingAddsTheGuardForOneRound() throws Exception
    {
        int hp = Game.i(HERO + ".hp");
        command(DEFEND);
        assertTrue(Game.until(() -> Game.i(HERO + ".buffCount") == 1, 5000));
        assertEquals("防御", Game.get(HERO + ".buffSlots[0].name"));
        waitIn("selectHero");
        assertEquals(0, Game.i(HERO + ".buffCount"));
        assertTrue(Game.i(HERO + ".hp") < hp);
    }

    @Test
    public void f_anItemHealsTheHero() throws Exception
    {
        int hp = Game.i(HERO + ".hp");
        command(ITEM);
        waitIn("pickItem");
        // back out of the bag: nothing used, the wheel again
        leave(Game.RIGHT_SOFT, "pickItem");
        waitIn("navigateGrid");
        leave(Game.FIRE, "navigateGrid");
        waitIn("pickItem");
        toItem(0);
        press(Game.FIRE, "selectTargets");
        leave(Game.FIRE, "selectTargets");
        // 金创药 heals 80
        assertTrue(Game.until(() -> Game.i(HERO + ".hp") == Math.min(hp + 80, Game.i(HERO + ".maxHp")), 5000));
        assertEquals(0, Game.call("GameState.party", "getCount", 1, 0));
        waitIn("selectHero");
    }

    @Test
    public void g_anAttackHitsTheChosenWolf() throws Exception
    {
        command(ATTACK);
        waitIn("selectTargets");
        // back in the target picker: the wheel again
        leave(Game.RIGHT_SOFT, "selectTargets");
        waitIn("navigateGrid");
        leave(Game.FIRE, "navigateGrid");
        waitIn("selectTargets");
        leave(Game.FIRE, "selectTargets");
        // 35, the top of the hero's damage (30, and 5 of his 铁剑)
        assertTrue(Game.until(() -> Game.i(WOLF + "[1].hp") == 15, 5000));
        waitIn("selectHero");
    }

    @Test
    public void h_aFallenHeroIsRevivedForFreeInTheTrial() throws Exception
    {
        int revived = Game.i("GameState.reviveCount");
        Game.set(HERO + ".hp", 1);
        command(DEFEND);
        assertTrue(Game.until(() -> Game.i("GameState.reviveCount") == revived + 1, 10000));
        waitIn("selectHero");
        // the round goes on: the wolf after the one that felled him bites the revived hero
        assertTrue(Game.i(HERO + ".hp") < Game.i(HERO + ".maxHp"));
        assertEquals(0, Game.i("Battle.battleResult"));
    }

    @Test
    public void i_victoryGivesExperienceLevelAndLoot() throws Exception
    {
        int level = Game.i(HERO + ".level");
        int gold = (Integer) Game.call("GameState.party", "getGold");
        int victories = Game.i("GameState.victories");
        int pills = (Integer) Game.call("GameState.party", "getCount", 1, 1);
        Game.set(HERO + ".experience", ((int[]) Game.get("GameState.expTable"))[level] - 5);
        while (Game.b("Battle.inBattle") && Game.until(() -> in("selectHero"), 5000))
        {
            command(ATTACK);
            waitIn("selectTargets");
            leave(Game.FIRE, "selectTargets");
            Game.until(() -> in("selectHero") || !Game.b("Battle.inBattle"), 5000);
        }
        for (int i = 0; i < 20 && !where().startsWith("Scene.run"); i++)
        {
            Game.key(Game.FIRE);
        }
        assertEquals(1, Game.i("Battle.battleResult"));
        assertEquals(victories + 1, Game.i("GameState.victories"));
        assertEquals(level + 1, Game.i(HERO + ".level"));
        // three wolves of level 1: 5 gold each, less 2 for the 4 levels between, and each drops a 回气丹 (30%)
        assertEquals(gold + 9, Game.call("GameState.party", "getGold"));
        assertEquals(pills + 3, Game.call("GameState.party", "getCount", 1, 1));
    }

    @Test
    public void j_theEscapeItemLeavesTheBattle() throws Exception
    {
        int escapes = Game.i("GameState.escapes");
        Game.call("GameState.party", "addItem", 5, 1);
        // the wolves wake up again
        Game.set("GameState.currentScene.sprites[11].idleTicks", 300);
        waitIn("selectHero");
        command(ITEM);
        waitIn("pickItem");
        toItem(5);
        leave(Game.FIRE, "pickItem");
        assertTrue(Game.until(() -> !Game.b("Battle.inBattle"), 10000));
        assertEquals(3, Game.i("Battle.battleResult"));
        assertEquals(escapes + 1, Game.i("GameState.escapes"));
        assertEquals(0, Game.call("GameState.party", "getCount", 1, 5));
    }

    /** Confirms the hero in the picker, then walks the wheel's marker to cell and confirms it. */
    private static void command(int cell) throws Exception
    {
        waitIn("selectHero");
        press(Game.FIRE, "navigateGrid");
        for (int at; (at = Game.i("Battle.instance.markerSprite.animIndex")) != cell;)
        {
            int[] dist = {9, 9, 9, 9, 9, 9};
            dist[cell] = 0;
            for (int round = 0; round < 6; round++)
                for (int c = 0; c < 6; c++)
                    for (int k = 0; k < 4; k++)
                        dist[c] = Math.min(dist[c], dist[WHEEL[c][k]] + 1);
            int key = 0;
            while (dist[WHEEL[at][key]] != dist[at] - 1)
                key++;
            Game.key(WHEEL_KEYS[key]);
        }
        leave(Game.FIRE, "navigateGrid");
    }

    /** Moves the bag's cursor to the item with this id (the bag lists the items in storage order). */
    private static void toItem(int id) throws Exception
    {
        short[] ids = (short[]) Game.get("GameState.party.itemIds");
        int at = 0;
        while (ids[at] != id)
            at++;
        for (int i = 0; i < at; i++)
            Game.key(Game.RIGHT);
    }

    /** The game thread's own frames, innermost first. */
    private static String where()
    {
        StringBuilder b = new StringBuilder();
        for (String s : Game.stack().split(" "))
            if (s.indexOf('.') == s.lastIndexOf('.'))
                b.append(s).append(' ');
        return b.toString();
    }

    private static boolean in(String method)
    {
        return where().contains(method + " ");
    }

    private static void waitIn(String method) throws Exception
    {
        assertTrue("waiting for " + method + " in " + where(), Game.until(() -> in(method), 10000));
    }

    /** Presses a key until the game thread enters method (a key can fall into the one-second cooldown after a box). */
    private static void press(int code, String method) throws Exception
    {
        press(code, () -> in(method));
        waitIn(method);
    }

    /** Presses a key until the game thread has left method. */
    private static void leave(int code, String method) throws Exception
    {
        press(code, () -> !in(method));
        assertTrue("leaving " + method, !in(method));
    }

    private static void press(int code, java.util.function.BooleanSupplier done) throws Exception
    {
        for (int i = 0; i < 4 && !done.getAsBoolean(); i++)
        {
            Game.key(code);
            Game.until(done, 1500);
        }
    }

    private static void hold(int code, java.util.function.BooleanSupplier until) throws Exception
    {
        Game.call("GameScreen.instance", "keyPressed", code);
        Game.until(until, 8000);
        Game.call("GameScreen.instance", "keyReleased", code);
    }
}
