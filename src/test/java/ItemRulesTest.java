import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules under the bag and the equipment screen, called directly: item use per kind, equipment swap and the set
 * bonus, selling and buying prices. The game thread is held while it sleeps between title-menu frames, so this thread
 * owns the screen; a helper keeps pressing fire to close the messages.
 */
public class ItemRulesTest
{
    static Party party;
    static Hero hero;

    @BeforeClass
    public static void start() throws Exception
    {
        Game.startDirect();
        Game.hold(() -> Canvas.KEY_NUM5);
    }

    @AfterClass
    public static void stop()
    {
        Game.release();
    }

    /** The leader (level 5) unhurt, with nothing worn, nothing in the bag and no gold. */
    @Before
    public void reset()
    {
        party = GameState.party;
        hero = party.members[0];
        for (int slot = 0; slot < 6; slot++)
        {
            hero.setEquipSlot(slot, -1);
        }
        hero.level = 5;
        hero.canAct = true;
        hero.refreshStats();
        hero.hp = hero.maxHp;
        hero.mp = hero.maxMp;
        while (party.itemIds.length > 0)
        {
            party.removeItem(party.itemIds[0], 999);
        }
        while (party.goodIds.length > 0)
        {
            party.removeGood(party.goodIds[0], 999);
        }
        party.setGold(0);
        GameState.priceDivisor = 1;
    }

    @Test
    public void eachKindOfItemActsOnlyWhereItHelps()
    {
        Unit potion = ItemRegistry.get(1, 0), revive = ItemRegistry.get(1, 3), book = ItemRegistry.get(1, 6), trait = ItemRegistry.get(1, 60);
        hero.hp = 100;
        assertTrue(party.useItem(hero, potion));
        assertEquals(180, hero.hp);
        hero.hp = hero.maxHp - 10;
        assertTrue(party.useItem(hero, potion));
        assertEquals(hero.maxHp, hero.hp);
        // nothing to restore: refused
        assertFalse(party.useItem(hero, potion));

        hero.hp = 0;
        hero.canAct = false;
        assertFalse(party.useItem(hero, potion));
        assertEquals(0, hero.hp);
        assertTrue(party.useItem(hero, revive));
        assertTrue(hero.canAct);
        assertEquals(hero.maxHp * 30 / 100, hero.hp);

        // a book: level 5 needed, learned once
        hero.level = 4;
        assertFalse(party.useItem(hero, book));
        hero.level = 5;
        assertTrue(party.useItem(hero, book));
        assertEquals(5, hero.skillIds[hero.skillIds.length - 1]);
        int skills = hero.skillIds.length;
        assertFalse(party.useItem(hero, book));
        assertEquals(skills, hero.skillIds.length);

        // the first trait book raises the stats, once
        GameState.traitsLearned = 0;
        int maxHp = hero.maxHp;
        assertTrue(party.useItem(hero, trait));
        assertEquals(maxHp + GameState.traitHp[0], hero.maxHp);
        assertFalse(party.useItem(hero, trait));
        assertEquals(1, GameState.traitsLearned);
    }

    @Test
    public void aSwapMovesPiecesBetweenBagAndHeroAndTheSetBonusFollowsThePieces()
    {
        Unit cap = ItemRegistry.get(0, 10), setCap = ItemRegistry.get(0, 1);
        party.addGood(10, 1);
        party.addGood(1, 1);
        assertEquals(10, hero.replaceEquip(0, cap)[0]);
        assertSame(cap, hero.getEquippedIn(0));
        assertEquals(0, party.getCount(0, 10));
        // the set cap (hp 30) replaces the cloth cap (hp 10), which goes back to the bag
        assertEquals(20, hero.replaceEquip(0, setCap)[0]);
        assertEquals(1, party.getCount(0, 10));
        assertEquals(0, party.getCount(0, 1));
        assertEquals(0, party.itemIds.length);
        hero.replaceEquip(0, null);
        assertNull(hero.getEquippedIn(0));
        assertEquals(1, party.getCount(0, 1));
        // the set belongs to the leader: another hero can't wear it
        assertNull(GameState.heroes[1].replaceEquip(0, setCap));
        assertEquals(1, party.getCount(0, 1));

        // 1 set piece: no bonus; 2: tier 0; an off-set weapon among 4: tier 2; 5: tier 3, its stats added
        int[] tiers = {-1, 0, 1, 2, 3};
        for (int id = 1; id <= 5; id++)
        {
            party.addGood(id, 1);
            hero.replaceEquip(id - 1, ItemRegistry.get(0, id));
            assertEquals(tiers[id - 1], CharacterMenu.autoEquip(hero, hero.getEquippedItems()));
            Unit bonus = hero.getEquippedIn(5);
            assertEquals(id < 2 ? -1 : GameState.equipmentTable[0][id - 2], bonus == null ? -1 : bonus.id);
        }
        int maxHp = hero.maxHp;
        hero.setEquipSlot(5, -1);
        hero.refreshStats();
        assertEquals(maxHp - ItemRegistry.get(0, 9).hpBonus, hero.maxHp);
        party.addGood(0, 1);
        hero.replaceEquip(2, ItemRegistry.get(0, 0));
        assertEquals(2, CharacterMenu.autoEquip(hero, hero.getEquippedItems()));
        // bonus pieces never reach the bag
        for (int id = 6; id <= 9; id++)
        {
            assertEquals(0, party.getCount(0, id) + party.getCount(1, id));
        }
    }

    @Test
    public void sellingPaysTheSellPriceAndBuyingCostsTheBuyPriceOverTheDivisor()
    {
        Unit potion = ItemRegistry.get(1, 0), sword = ItemRegistry.get(0, 0);
        party.addItem(0, 5);
        party.addGood(0, 2);
        assertTrue(party.trade(potion, true, 3));
        assertEquals(30, party.getGold());
        assertEquals(2, party.getCount(1, 0));
        assertTrue(party.trade(sword, true, 2));
        assertEquals(50, party.getGold());
        assertEquals(0, party.getCount(0, 0));
        // buying: 20 each, 10 with the half-price divisor
        assertTrue(party.trade(potion, false, 2));
        assertEquals(10, party.getGold());
        GameState.priceDivisor = 2;
        assertTrue(party.trade(potion, false, 1));
        assertEquals(0, party.getGold());
        assertFalse(party.trade(potion, false, 1));
        assertEquals(5, party.getCount(1, 0));
        // the buying dialog's room: 99 less the count held
        assertEquals(94, party.getAmount(0, 1, false));
        assertEquals(5, party.getAmount(0, 1, true));
    }
}
