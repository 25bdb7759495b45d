/**
 * The registry of everything kept as a Unit record: category 0 equipment and goods (the party's
 * goods storage), category 1 consumables and books (the party's items storage), category 2 skills
 * and buffs. Each category is a table indexed by id; row id is {name, description, numbers}, the
 * numbers separated by spaces in the column order given above the table. A returned Unit carries
 * type = category and id = id. Unused ids are null rows.
 */
public class ItemRegistry {
    /*
     * Columns of every category first: icon (frame in /u_icon.png), kind, level needed, sell
     * price, buy price, gold price.
     * Category 0 then: hp, hp %, mp, mp %, min damage, max damage, defence, evasion (1/100 %),
     * crit (1/100 %), hit %, gender (0 male, 1 female, 2 any), owner hero kind (4 any), and for
     * kind 2 (weapons) an on-hit status (1 freeze, 2 burn, 3 confuse), its chance % and turns.
     * The kind of a piece is its slot 0-4; kind 5 is a set bonus, kind 9 goods that are no
     * equipment.
     */
    public static String[][] itemTable = {
        {"铁剑", "普通的铁剑", "0 2 0 10 20 20 0 0 0 0 3 5 0 0 0 0 2 4"},
        {"青锋冠", "青锋套装之一", "1 0 0 20 40 40 30 0 0 0 0 0 2 0 0 0 2 0"},
        {"青锋甲", "青锋套装之一", "2 1 0 30 60 60 40 0 0 0 0 0 4 0 0 0 2 0"},
        {"青锋剑", "青锋套装之一|击中时可能灼烧敌人", "0 2 0 40 80 80 0 0 0 0 6 10 0 0 0 0 2 0 2 10 2"},
        {"青锋靴", "青锋套装之一", "3 3 0 20 40 40 0 0 0 0 0 0 1 300 0 0 2 0"},
        {"青锋佩", "青锋套装之一", "4 4 0 20 40 40 0 0 20 0 0 0 0 0 200 0 2 0"},
        {"青锋二件", "集齐两件青锋装备", "4 5 0 0 0 0 20 0 0 0 0 0 0 0 0 0 2 4"},
        {"青锋三件", "集齐三件青锋装备", "4 5 0 0 0 0 40 0 10 0 2 2 0 0 0 0 2 4"},
        {"青锋四件", "集齐四件青锋装备", "4 5 0 0 0 0 60 0 20 0 4 4 2 0 0 0 2 4"},
        {"青锋五件", "集齐全套青锋装备", "4 5 0 0 0 0 100 0 30 0 6 6 4 200 200 5 2 4"},
        {"布帽", "普通的布帽", "1 0 0 5 10 10 10 0 0 0 0 0 1 0 0 0 2 4"},
        null, null, null, null, null, null, null, null, null,
        {"布衣", "普通的布衣", "2 1 0 8 16 16 15 0 0 0 0 0 2 0 0 0 2 4"},
        null, null, null, null,
        {"英雄令", "英雄的信物", "5 9 0 0 0 0 0 0 0 0 0 0 0 0 0 0 2 4"},
        null, null, null, null,
        {"草鞋", "普通的草鞋", "3 3 0 5 10 10 0 0 0 0 0 0 0 100 0 0 2 4"},
        null, null, null, null, null, null, null, null, null,
        {"木佩", "普通的木佩", "4 4 0 5 10 10 0 0 10 0 0 0 0 0 100 0 2 4"},
    };

    /*
     * Category 1 after the common columns: target (0 one, 1 range, 2 all of the own side), range,
     * hp %, hp, mp %, mp, rage %, rage, revive, ends the turn, cures freeze, cures burn, cures
     * confusion, escape (flags 0/1), book for hero kind (4 any), skill id the book teaches.
     * Kind 0 restores, 1 is a book, 2 cures.
     */
    public static String[][] consumableTable = {
        {"金创药", "恢复80点生命", "6 0 0 10 20 20 0 0 0 80 0 0 0 0 0 1 0 0 0 0 0 0"},
        {"回气丹", "恢复40点精气", "6 0 0 10 20 20 0 0 0 0 0 40 0 0 0 1 0 0 0 0 0 0"},
        {"怒气丹", "增加50点怒气", "6 0 0 10 20 20 0 0 0 0 0 0 0 50 0 1 0 0 0 0 0 0"},
        {"还魂丹", "复活并恢复三成生命", "6 0 0 50 100 100 0 0 30 0 0 0 0 0 1 1 0 0 0 0 0 0"},
        {"清心散", "解除冰冻、灼烧和混乱", "6 2 0 10 20 20 0 0 0 0 0 0 0 0 0 1 1 1 1 0 0 0"},
        {"逃跑符", "从战斗中逃走", "7 2 0 10 20 20 0 0 0 0 0 0 0 0 0 1 0 0 0 1 0 0"},
        {"寒冰掌秘籍", "学会寒冰掌|需要5级", "7 1 5 50 100 100 0 0 0 0 0 0 0 0 0 1 0 0 0 0 4 5"},
        null, null, null, null, null,
        null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
        {"逍遥决", "提升各项属性", "7 1 0 50 100 100 0 0 0 0 0 0 0 0 0 1 0 0 0 0 4 -1"},
    };

    /*
     * Category 2 after the common columns (gold price = upgrade cost): cost kind (0 mp, 1 rage,
     * other free), mp cost %, mp cost, rage cost %, rage cost (costs negative), damage +%, damage +,
     * target (0-2 own side, 3-5 enemies: one, range, all), range, revives, status (1 freeze,
     * 2 burn, 3 confuse), its chance % and turns, hp healed, caster effect, target effect,
     * upgrade id (-1 none), level for the upgrade, id this rank replaces, buff defence, buff is
     * positive. Kind 0 damages, 1 supports.
     */
    private static String[][] skills = {
        {"剑气", "以剑气伤敌", "0 0 0 0 0 100 0 0 -10 0 0 50 0 3 1 0 0 0 0 0 9 6 6 5 -1 0 0"},
        {"横扫千军", "攻击全部敌人", "1 0 0 0 0 0 0 0 -20 0 0 0 0 5 5 0 0 0 0 0 9 6 -1 0 -1 0 0"},
        {"回春术", "为一名同伴恢复80点生命", "2 1 0 0 0 0 0 0 -15 0 0 0 0 0 1 0 0 0 0 80 9 9 -1 0 -1 0 0"},
        {"怒斩", "耗费怒气的重击", "3 0 0 0 0 0 1 0 0 0 -30 100 0 3 1 0 0 0 0 0 9 6 -1 0 -1 0 0"},
        {"猛击", "敌人的重击", "3 0 0 0 0 0 2 0 0 0 0 30 0 3 1 0 0 0 0 0 9 6 -1 0 -1 0 0"},
        {"寒冰掌", "可能冰冻敌人", "4 0 0 0 0 0 0 0 -15 0 0 0 0 3 1 0 1 50 2 0 9 6 -1 0 -1 0 0"},
        {"剑气二重", "更强的剑气", "0 0 0 0 0 0 0 0 -15 0 0 100 0 3 1 0 0 0 0 0 9 6 -1 0 0 0 0"},
        null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
        {"防御", "防御状态", "5 0 0 0 0 0 2 0 0 0 0 0 0 0 1 0 0 0 0 0 0 0 -1 0 -1 30 1"},
    };
    private static Unit[][] cache = new Unit[3][];

    /**
     * The registry's own record for id; callers may only write its level (a stack count).
     */
    public static Unit get(int category, int id) {
        if (cache[category] == null) {
            cache[category] = new Unit[table(category).length];
        }
        if (cache[category][id] == null) {
            cache[category][id] = create(category, id);
        }
        return cache[category][id];
    }

    public static Unit[] lookup(int category, short[] ids) {
        Unit[] units = new Unit[ids.length];
        for (int i = 0; i < ids.length; i++) {
            units[i] = get(category, ids[i]);
        }
        return units;
    }

    private static String[][] table(int category) {
        return category == 0 ? itemTable : category == 1 ? consumableTable : skills;
    }

    /**
     * A fresh record built from the table row.
     */
    public static Unit create(int category, int id) {
        String[] row = table(category)[id];
        int[] v = new int[27];
        String numbers = row[2] + ' ';
        int count = 0;
        int start = 0;
        for (int i = 0; i < numbers.length(); i++) {
            if (numbers.charAt(i) == ' ') {
                if (i > start) {
                    v[count++] = Integer.parseInt(numbers.substring(start, i));
                }
                start = i + 1;
            }
        }
        Unit u = new Unit();
        u.type = (byte) category;
        u.id = (short) id;
        u.name = row[0];
        u.description = row[1];
        u.icon = (short) v[0];
        u.kind = (byte) v[1];
        u.levelNeeded = (byte) v[2];
        u.sellPrice = (short) v[3];
        u.buyPrice = (short) v[4];
        u.goldPrice = (short) v[5];
        if (category == 0) {
            u.hpBonus = (short) v[6];
            u.hpPercent = (byte) v[7];
            u.mpBonus = (short) v[8];
            u.mpPercent = (byte) v[9];
            u.attackBonus = (short) v[10];
            u.maxAttackBonus = (short) v[11];
            u.defenseBonus = (short) v[12];
            u.dodgeBonus = (short) v[13];
            u.critBonus = (short) v[14];
            u.hitChanceBonus = (short) v[15];
            u.gender = (byte) v[16];
            u.ownerKind = (byte) v[17];
            u.rank = (byte) v[18];
            u.effectChance = (short) v[19];
            u.effectTurns = (short) v[20];
        } else if (category == 1) {
            u.targetScope = (byte) v[6];
            u.range = (byte) v[7];
            u.hpRestorePercent = (byte) v[8];
            u.hpRestore = (short) v[9];
            u.mpRestorePercent = (byte) v[10];
            u.mp = (short) v[11];
            u.rank = (byte) v[12];
            u.rageRestore = (short) v[13];
            u.revives = v[14] != 0;
            u.endsTurn = v[15] != 0;
            u.curesFreeze = v[16] != 0;
            u.curesBurn = v[17] != 0;
            u.curesConfusion = v[18] != 0;
            u.escapes = v[19] != 0;
            u.heroKind = (byte) v[20];
            u.taughtSkillId = (short) v[21];
        } else {
            u.costKind = (byte) v[6];
            u.mpCostPercent = (byte) v[7];
            u.mpCost = (short) v[8];
            u.rageCostPercent = (byte) v[9];
            u.rageCost = (short) v[10];
            u.damagePercent = (short) v[11];
            u.damageBonus = (short) v[12];
            u.targetScope = (byte) v[13];
            u.range = (byte) v[14];
            u.revives = v[15] != 0;
            u.effectKind = (byte) v[16];
            u.effectChance = (short) v[17];
            u.effectTurns = (short) v[18];
            u.healHp = (short) v[19];
            u.casterEffect = (short) v[20];
            u.targetEffect = (short) v[21];
            u.upgradeId = (short) v[22];
            u.upgradeLevel = (short) v[23];
            u.sourceId = (short) v[24];
            u.buffDefense = (short) v[25];
            u.positive = v[26] != 0;
        }
        return u;
    }
}
