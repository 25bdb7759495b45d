import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Battles as the game starts them, Battle.runBattle, against Armies loaded from the shipped data, inside
 * MicroEmulator. The game thread is held while it sleeps between title-menu frames, so this thread owns the
 * screen; a helper keeps pressing fire (and now and then back) to answer the menus. The player side plays
 * automatically (battle flag 2) with the leader alone on the line-up.
 */
public class BattleTest
{
    static Thread game;
    static Thread keys;
    static volatile boolean pressing = true;
    static Hero hero;

    @BeforeClass
    public static void start() throws Exception
    {
        Game.startDirect();
        while (game == null)
        {
            Thread.sleep(50);
            for (java.util.Iterator it = Thread.getAllStackTraces().keySet().iterator(); it.hasNext();)
            {
                Thread t = (Thread) it.next();
                StackTraceElement[] st = t.getStackTrace();
                for (int i = 0; i < st.length; i++)
                {
                    if ("GameState".equals(st[i].getClassName()) && "run".equals(st[i].getMethodName()) && GameState.party != null)
                    {
                        game = t;
                    }
                }
            }
        }
        while (true)
        {
            game.suspend();
            if (game.getStackTrace()[0].getMethodName().startsWith("sleep"))
            {
                break;
            }
            game.resume();
            Thread.sleep(7);
        }
        keys = new Thread()
        {
            public void run()
            {
                for (int i = 0; pressing; i++)
                {
                    int code = i % 5 == 4 ? -7 : Canvas.KEY_NUM5;
                    GameScreen.instance.keyPressed(code);
                    GameState.sleep(90);
                    GameScreen.instance.keyReleased(code);
                    GameState.sleep(90);
                }
            }
        };
        keys.start();
    }

    @AfterClass
    public static void stop()
    {
        pressing = false;
        game.resume();
    }

    /** The leader at full health and no items in the bag. */
    @Before
    public void reset()
    {
        hero = GameState.party.members[0];
        hero.refreshStats();
        hero.beginTurn();
        Party party = GameState.party;
        while (party.itemIds.length > 0)
        {
            party.removeItem(party.itemIds[0], 999);
        }
    }

    static void setStats(int attack, int maxHp)
    {
        hero.baseAttack = attack;
        hero.baseDefense = attack;
        hero.baseMaxHp = maxHp;
        hero.refreshStats();
        hero.beginTurn();
    }

    @Test
    public void attackingUntilTheArmyFallsWinsExperienceLevelsAndLoot()
    {
        setStats(5000, 10000);
        int gold = GameState.party.getGold();
        int level = hero.level;
        hero.comboCount = GameState.expTable[level] - 1;
        assertEquals(1, new Battle().runBattle(4, 2, 0, false, 0));
        // the boss (profile 3): 200 gold, 200 experience, a revive pill every time
        assertEquals(gold + 200, GameState.party.getGold());
        assertTrue(hero.level > level);
        assertEquals(1, GameState.party.getCount(1, 3));
    }

    @Test
    public void aFallenPartyIsRevivedForFreeInTheTrial()
    {
        setStats(0, 1);
        hero.baseHit = 0;
        hero.hp = 1;
        int revived = GameState.reviveCount;
        // flag 0x80 ends the battle after 5 rounds of the player
        assertEquals(1, new Battle().runBattle(4, 2 | 0x80, 5, false, 0));
        assertTrue(GameState.reviveCount > revived);
    }

    @Test
    public void theEscapeItemEndsTheBattle()
    {
        setStats(0, 10000);
        GameState.party.addItem(5, 2);
        assertEquals(3, new Battle().runBattle(4, 2, 0, false, 0));
        assertEquals(1, GameState.party.getCount(1, 5));
    }

    @Test
    public void theEnemyTurnHitsTheHero()
    {
        setStats(0, 10000);
        hero.baseHit = 0;
        assertEquals(1, new Battle().runBattle(2, 2 | 0x80, 2, false, 0));
        assertTrue(hero.hp < hero.maxHp);
    }

    @Test
    public void aSkillThatCostsMpIsRefusedWhenMpIsShort()
    {
        hero.mp = 0;
        // fire picks the first skill, 剑气, which costs 10 mp
        assertFalse(hero.useSkill(GameState.party, null, false));
        assertEquals(0, hero.mp);
    }
}
