import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules under the shops and the mall: Party.trade's buy price (buyPrice / GameState.priceDivisor per piece) and
 * sell price (sellPrice), Party.trySpendGold when gold is short, and CharacterMenu.confirmUpgrade's silver-paid
 * actions. The game thread is held while it sleeps between title-menu frames, so this thread calls them; a helper
 * presses fire to close their messages.
 */
public class MallPriceTest
{
    /** 还魂丹: buys at 100, sells at 50. */
    static Unit pill;
    static Party party;

    @BeforeClass
    public static void start() throws Exception
    {
        Game.startDirect();
        Game.hold(() -> Canvas.KEY_NUM5);
        pill = ItemRegistry.get(1, 3);
    }

    @AfterClass
    public static void stop()
    {
        GameState.keyInput = new Billing();
        Game.release();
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

        // allowDebt: offer the money purchase (id 2, 5000) while gold is short; unpaid, it is still refused and
        // nothing counts as spent
        GameState.allowDebt = 1;
        int before = Game.i("GameState.party.totalSpent");
        assertFalse(party.trade(pill, false, 1));
        assertEquals(before, Game.i("GameState.party.totalSpent"));
        GameState.keyInput = new Billing()
        {
            public boolean consume(int id)
            {
                return id == 2;
            }
        };
        assertTrue(party.trade(pill, false, 1));
        assertEquals(99 + 5000 - 100, party.getGold());
        assertEquals(before + 100, Game.i("GameState.party.totalSpent"));
        assertEquals(1, party.getCount(1, 3));
    }

    /**
     * CharacterMenu.confirmUpgrade's actions that a trial player doesn't reach (the level-cap unlock: MallTest): 7 revives
     * the party, 5 kills every enemy, 4 raises every hero three levels, each for its price in silver with 5 hero
     * tokens; a piece of silver short, nothing is spent or done.
     */
    @Test
    public void theSilverActionsAreDoneOnlyWhenTheSilverCoversThem()
    {
        Hero hero = Game.fighter(party.members[0]);
        Army army = new Army(2);
        army.load();
        for (int i = 0; i < army.ids.length; i++)
        {
            army.members[i] = Game.enemy(army.ids[i]);
        }
        // as Battle.runBattle readies both sides
        CharacterMenu.prepareBatSlots();
        party.prepare();
        Battle battle = new Battle();
        battle.enemyTeam = army;
        battle.units = new BattleUnit[] {hero};
        int level = hero.level;
        hero.hp = 0;
        hero.canAct = false;
        // the three levels redraw the map before the level-up: a map that draws nothing
        GameState.currentScene = new Scene()
        {
            public void render(Graphics g)
            {
            }
        };
        Battle.inBattle = true;
        try
        {
            silver(7, 700, () -> hero.canAct && hero.hp == hero.maxHp);
            silver(5, 500, () -> army.aliveCount() == 0);
            silver(4, 1000, () -> hero.level == level + 3);
        }
        finally
        {
            Battle.inBattle = false;
            GameState.currentScene = null;
        }
    }

    /** Action refused with cost - 1 in silver, then bought with cost. */
    static void silver(int action, int cost, java.util.function.BooleanSupplier done)
    {
        party.addGold(cost - 1 - party.getGold());
        int tokens = party.getCount(0, 25);
        assertFalse(CharacterMenu.confirmUpgrade(GameState.graphics, action));
        assertFalse(done.getAsBoolean());
        assertEquals(cost - 1, party.getGold());
        assertEquals(tokens, party.getCount(0, 25));
        party.addGold(1);
        assertTrue(CharacterMenu.confirmUpgrade(GameState.graphics, action));
        assertTrue(done.getAsBoolean());
        assertEquals(0, party.getGold());
        assertEquals(tokens + 5, party.getCount(0, 25));
    }
}
