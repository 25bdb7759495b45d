import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules under the battle jobs, called directly: hit, dodge, crit and damage rolls, level-up and the level cap,
 * loot. The dice are loaded per case. The game thread is held while it sleeps in the title menu, so this thread owns
 * the screen; a helper keeps pressing fire (now and then back) to close the boxes a level-up or a settlement shows.
 */
public class BattleRulesTest
{
    static int[] rolls = {};
    static int rolled;
    Hero hero;

    @BeforeClass
    public static void start() throws Exception
    {
        Game.startDirect();
        Field f = ResourceLoader.class.getDeclaredField("random");
        f.setAccessible(true);
        f.set(null, new Random()
        {
            public int nextInt(int n)
            {
                return Math.min(rolled < rolls.length ? rolls[rolled++] : n - 1, n - 1);
            }
        });
        int[] presses = {0};
        Game.hold(() -> presses[0]++ % 5 == 4 ? -7 : Canvas.KEY_NUM5);
        CharacterMenu.prepareBatSlots();
    }

    @AfterClass
    public static void stop()
    {
        Game.release();
    }

    /** A new game's leader, no battle flags. */
    @Before
    public void reset()
    {
        GameState.resetGame();
        Battle.battleFlags = 0;
        hero = Game.fighter(GameState.party.members[0]);
        // the battle screen a level-up or a settlement draws on
        new Battle().units = new BattleUnit[] {hero};
    }

    /** The next rolls: random(n) gives each value in turn (at most n), then n. */
    static void dice(int... values)
    {
        rolls = values;
        rolled = 0;
    }

    /** A fresh 野狼 (profile 2): level 1, 50 hp, 5 gold, 10 experience, a 回气丹 at 30%. */
    static Combatant wolf()
    {
        return Game.enemy(2);
    }

    @Test
    public void theHitAndDodgeRollsDecideABlowAndTheGuardCutsIt()
    {
        Combatant wolf = wolf();
        int chance = wolf.hitChance + (wolf.agility - hero.agility) / 3;
        int hp = hero.hp;
        // a hit roll at the wolf's chance misses; one under it can still be dodged under the hero's evasion
        dice(chance);
        wolf.hitUnit(hero, 200, false);
        assertEquals(hp, hero.hp);
        dice(chance - 1, hero.dodgeValue - 1);
        wolf.hitUnit(hero, 200, false);
        assertEquals(hp, hero.hp);
        // a guard of 20% plus speed 30 over 10 in %: 200 * 77%
        guard(hero, 20, 30, 10);
        dice(chance - 1, hero.dodgeValue);
        wolf.hitUnit(hero, 200, false);
        assertEquals(hp - 154, hero.hp);
        // a frozen hero can't dodge, and a blow never does less than 1
        hero.frozenTurns = 2;
        dice(chance - 1, 0);
        wolf.hitUnit(hero, 1, false);
        assertEquals(hp - 155, hero.hp);
    }

    @Test
    public void underFlag64TheEnemyAlwaysLandsAndTakesNoHarm()
    {
        Combatant wolf = wolf();
        guard(hero, 0, 0, 1);
        guard(wolf, 0, 0, 1);
        Battle.battleFlags = 64;
        int hp = hero.hp;
        dice(99);
        wolf.hitUnit(hero, 100, false);
        assertEquals(hp - 100, hero.hp);
        dice(0, 9999);
        hero.hitUnit(wolf, 100, false);
        assertEquals(wolf.maxHp, wolf.hp);
        assertEquals(-100, wolf.lastDamage);
    }

    /** A skill's blow rolls its hit chance against the target's evasion: a top roll misses, unless the target is frozen. */
    @Test
    public void aSkillRollsToHitUnlessTheTargetIsFrozen()
    {
        Combatant wolf = wolf();
        Unit skill = ItemRegistry.get(2, 0);
        dice(9999);
        hero.skillHit(wolf, 100, false, skill);
        assertEquals(0, wolf.lastDamage);
        wolf.frozenTurns = 1;
        dice(9999);
        hero.skillHit(wolf, 100, false, skill);
        assertTrue(wolf.lastDamage < 0);
    }

    /** Every passive buff of a skill holds, whether it comes as a status effect or as support; a recast refreshes them. */
    @Test
    public void aSkillsPassiveBuffsAllHold()
    {
        Unit skill = ItemRegistry.create(2, 0);
        skill.passiveIds = new short[] {71, 6};
        skill.effectKind = 4;
        skill.effectTurns = 2;
        hero.applySkillEffects(skill, 0);
        hero.applySkillEffects(skill, 0);
        assertEquals(2, hero.buffCount);
        hero.clearBuffs();
        skill.buffMode = 1;
        skill.buffTurns = 2;
        hero.applySupportSkill(skill);
        assertEquals(2, hero.buffCount);
    }

    @Test
    public void aCritAddsTheTopDamageAgain()
    {
        Army army = new Army(4);
        army.load();
        Combatant boss = Game.enemy(army.ids[0]);
        army.members[0] = boss;
        guard(boss, 0, 0, 1);
        // crit roll under the crit rate, the lowest damage, a hit, no dodge
        dice(hero.critValue - 1, 0, 0, 9999);
        assertTrue(hero.attackTarget(GameState.party, army, true));
        assertEquals(boss.maxHp - Math.min(hero.attackValue, hero.maxAttackValue) - hero.maxAttackValue, boss.hp);
    }

    @Test
    public void anEnemyUsesASkillItCanPayForHalfTheTimeAndDefendsNowAndThen()
    {
        Combatant wolf = wolf();
        dice(0);
        assertEquals(0, wolf.chooseAction(true));
        dice(90);
        assertEquals(1, wolf.chooseAction(true));
        // 剑气 costs 10 mp, 怒斩 30 rage: with 10 mp and no rage only 剑气 is paid for
        wolf.skillIds = new short[] {0, 3};
        wolf.mp = 10;
        dice(49, 0);
        assertEquals(3, wolf.chooseAction(true));
        dice(50);
        assertEquals(0, wolf.chooseAction(true));
        dice(1);
        assertEquals("剑气", wolf.chooseSkill(null, true, 2).name);
    }

    /** The target's guard: damage cut in %, and speed over hpPct in % more. */
    static void guard(BattleUnit unit, int cut, int speed, int hpPct)
    {
        unit.damageCutValue = (short) cut;
        unit.defenseValue = speed;
        unit.defenseDivisor = (short) hpPct;
    }

    @Test
    public void aLevelUpSpendsTheThresholdGrowsAndTeachesTheLevelsSkill()
    {
        int level = hero.level;
        int maxHp = hero.maxHp;
        hero.experience = GameState.expTable[level] - 10;
        GameState.skillTable[hero.kind][level + 1] = 6;
        Battle.inBattle = true;
        try
        {
            hero.addExp(30);
        }
        finally
        {
            Battle.inBattle = false;
            GameState.skillTable[hero.kind][level + 1] = -1;
        }
        assertEquals(level + 1, hero.level);
        assertEquals(20, hero.experience);
        assertTrue(hero.maxHp > maxHp);
        // 剑气二重 takes the place of 剑气, the rank below
        assertEquals(6, hero.skillIds[0]);
    }

    @Test
    public void theLevelCapKeepsTheExperienceAndTheTablesEndPinsIt()
    {
        int level = hero.level;
        int cap = GameState.maxLevel;
        GameState.maxLevel = level;
        Battle.inBattle = true;
        try
        {
            // the cap can be lifted for 3000 gold; the party has none
            hero.addExp(GameState.expTable[level] + 5);
            assertEquals(level, hero.level);
            assertEquals(GameState.expTable[level] + 5, hero.experience);
            int last = GameState.expTable.length - 1;
            GameState.maxLevel = last;
            hero.level = (short) (last - 1);
            hero.experience = 0;
            hero.addExp(GameState.expTable[last - 1] + 100);
            assertEquals(last, hero.level);
            assertEquals(GameState.expTable[last], hero.experience);
            hero.addExp(100);
            assertEquals(GameState.expTable[last], hero.experience);
        }
        finally
        {
            Battle.inBattle = false;
            GameState.maxLevel = cap;
        }
    }

    @Test
    public void lootFallsByChanceAndItsGoldShrinksWithTheLevelGap()
    {
        Party party = GameState.party;
        Hero second = party.members[1];
        party.memberCount = 2;
        second.inLineup = true;
        party.computeAverageLevel();
        // two heroes of level 5 kill two wolves (level 1): 5 gold less 5 * 4 levels * 10% each; the 回气丹 (30%)
        // drops on a roll of 29, not of 30
        dice(29);
        party.collectLoot(wolf(), hero);
        dice(30);
        party.collectLoot(wolf(), hero);
        assertEquals(6, party.pendingGold);
        assertEquals(1, party.pendingItems.length);
        // 10 experience a wolf: the killer's 20% off the top, the rest split between the two
        assertEquals(12, hero.battleExp);
        assertEquals(8, second.battleExp);
        int pills = party.getCount(1, 1);
        int exp = hero.experience;
        Battle.inBattle = true;
        party.settleBattle();
        Battle.inBattle = false;
        assertEquals(6, party.getGold());
        assertEquals(pills + 1, party.getCount(1, 1));
        assertEquals(exp + 12, hero.experience);
        // far below the party a wolf's gold goes negative; the settlement still pays 1
        party.placeAt(new int[0][]);
        party.partyLevel = 100;
        dice(99);
        party.collectLoot(wolf(), hero);
        Battle.inBattle = true;
        party.settleBattle();
        Battle.inBattle = false;
        assertEquals(7, party.getGold());
    }
}
