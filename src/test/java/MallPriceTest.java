import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules under the shops: Party.trade's buy price (accuracy / GameState.priceDivisor per piece) and sell price
 * (evasion), and Party.trySpendGold when gold is short. The game thread is held while it sleeps between title-menu
 * frames, so this thread calls them; a helper presses fire to close their messages.
 */
public class MallPriceTest
{
    static Thread game;
    static Thread keys;
    static volatile boolean pressing = true;
    /** 还魂丹: buys at 100, sells at 50. */
    static Unit pill;
    static Party party;

    @BeforeClass
    public static void start() throws Exception
    {
        Game.startDirect();
        while (game == null)
        {
            Thread.sleep(50);
            for (Thread t : Thread.getAllStackTraces().keySet())
            {
                for (StackTraceElement e : t.getStackTrace())
                {
                    if ("GameState".equals(e.getClassName()) && "run".equals(e.getMethodName()) && GameState.party != null)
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
                while (pressing)
                {
                    GameScreen.instance.keyPressed(Canvas.KEY_NUM5);
                    GameState.sleep(90);
                    GameScreen.instance.keyReleased(Canvas.KEY_NUM5);
                    GameState.sleep(90);
                }
            }
        };
        keys.start();
        pill = ItemRegistry.get(1, 3);
    }

    @AfterClass
    public static void stop()
    {
        pressing = false;
        GameState.keyInput = new Billing();
        game.resume();
    }

    @Before
    public void reset()
    {
        party = GameState.party;
        party.removeItem(3, 999);
        GameState.priceDivisor = 1;
        GameState.allowDebt = 0;
        GameState.keyInput = new Billing();
        // the gold and spending achievements (they draw over a scene) are taken
        java.util.Arrays.fill(GameState.fourthUnlocked, true);
    }

    @Test
    public void theDivisorCutsTheBuyPricePerPieceButNotTheSellPrice()
    {
        party.addGold(1000 - party.getGold());
        assertTrue(party.trade(pill, false, 3));
        assertEquals(700, party.getGold());
        // the discount card's divisor: 100 / 3 = 33 a piece, 99 for three
        GameState.priceDivisor = 3;
        assertTrue(party.trade(pill, false, 3));
        assertEquals(601, party.getGold());
        assertTrue(party.trade(pill, true, 2));
        assertEquals(701, party.getGold());
        assertEquals(4, party.getCount(1, 3));
    }

    @Test
    public void shortGoldRefusesTheBuyUnlessMoneyIsBoughtWhenOffered()
    {
        party.addGold(99 - party.getGold());
        assertFalse(party.trade(pill, false, 1));
        assertEquals(99, party.getGold());
        assertEquals(0, party.getCount(1, 3));

        // allowDebt: offer the money purchase (id 2, 5000) while gold is short; unpaid, it is still refused
        GameState.allowDebt = 1;
        assertFalse(party.trade(pill, false, 1));
        GameState.keyInput = new Billing()
        {
            public boolean consume(int id)
            {
                return id == 2;
            }
        };
        assertTrue(party.trade(pill, false, 1));
        assertEquals(99 + 5000 - 100, party.getGold());
        assertEquals(1, party.getCount(1, 3));
    }
}
