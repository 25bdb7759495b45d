import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The save records the title menu's continue and the system menu rest on: the party with its heroes
 * (Party.save/load over Hero.writeState/readStateCompact), the permanent unlocks, and an empty slot. The game
 * waits in its title menu, which touches none of these.
 */
public class SaveLoadTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Game.startDirect();
        Game.until(() -> GameState.party != null && CharacterMenu.entries != null, 10000);
        Thread.sleep(300);
    }

    static Object gameState(String method, Object... args) throws Exception
    {
        for (Method m : GameState.class.getDeclaredMethods())
        {
            if (m.getName().equals(method))
            {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    @Test
    public void aPartyComesBackWithItsLevelledHeroesInTheirPlaces() throws Exception
    {
        Party party = GameState.party;
        Hero[] heroes = GameState.heroes;
        party.members = new Hero[] {heroes[2], heroes[0], heroes[3], heroes[1]};
        Hero h = heroes[2];
        for (int i = 0; i < 4; i++)
        {
            h.level++;
            h.applyGrowth();
        }
        h.setEquipSlot(0, -1);
        h.bonusMp = 7;
        h.refreshStats();
        h.experience = 321;
        h.hp = 0;
        h.mp = 3;
        h.rage = 2;
        h.inLineup = true;
        party.addItem(1, 2);
        party.addGood(25, 4);
        party.setGold(4321);
        int[] stats = h.getStats();
        int baseMaxHp = h.baseMaxHp, maxHp = h.maxHp, maxMp = h.maxMp, attack = h.attack, maxAttack = h.maxAttack;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        party.save(new DataOutputStream(bytes));

        // as a load does: the heroes fresh from their records, then the saved state over them
        gameState("loadHeroes");
        Party loaded = new Party();
        loaded.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertSame(GameState.heroes[2], loaded.members[0]);
        assertSame(GameState.heroes[1], loaded.members[3]);
        Hero r = loaded.members[0];
        assertEquals(h.level, r.level);
        // growth replayed for four levels; max HP (with its random part) as saved
        assertEquals(baseMaxHp, r.baseMaxHp);
        assertArrayEquals(stats, r.getStats());
        assertEquals(maxHp, r.maxHp);
        assertEquals(maxMp, r.maxMp);
        assertEquals(attack, r.attack);
        assertEquals(maxAttack, r.maxAttack);
        assertEquals(null, r.getEquipAt(0));
        assertEquals(321, r.experience);
        assertEquals(3, r.mp);
        assertEquals(2, r.rage);
        assertTrue(r.inLineup);
        // a hero saved at 0 HP stays down
        assertEquals(0, r.hp);
        assertFalse(r.canAct);
        assertEquals(GameState.heroes[0].maxHp, loaded.members[1].hp);
        assertEquals(4321, loaded.getGold());
        assertEquals(party.memberCount, loaded.memberCount);
        assertEquals(party.getCount(0, 25), loaded.getCount(0, 25));
        assertEquals(party.getCount(1, 1), loaded.getCount(1, 1));
    }

    @Test
    public void permanentUnlocksHaveTheirOwnRecordAndAnEmptySlotIsNoGame() throws Exception
    {
        GameState.flightUnlocked = true;
        GameState.maxLevel = 40;
        GameState.unlockMask = 3;
        assertEquals(1, GameState.saveData(2));
        GameState.flightUnlocked = false;
        GameState.maxLevel = 30;
        GameState.unlockMask = 0;
        assertEquals(true, gameState("readRecord", 1));
        assertTrue(GameState.flightUnlocked);
        assertEquals(40, GameState.maxLevel);
        assertEquals(3, GameState.unlockMask);

        // slot 1 (record 3) holds nothing: it reads as no game and the party stays
        Party party = GameState.party;
        assertEquals(false, gameState("readRecord", 3));
        assertSame(party, GameState.party);
    }
}
