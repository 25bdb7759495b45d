/*
 * Keeps the player side's gold, its running total of spending, two storages kept as parallel short
 * arrays (equipment ids and counts, material ids and counts), the loot gathered during a battle,
 * and the hero roster. During a battle, collectLoot adds to pendingItems, pendingGoods and
 * pendingGold and banks exp on each hero's battleExp. settleBattle then moves all of it into the
 * heroes, gold and storage and shows the result, and placeAt clears the pending fields for the
 * next battle. The add, remove and count methods keep each id array and its count array the same
 * length and index-aligned, and trade uses them together with the gold methods. save and load must
 * write and read the fields in the same order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The members field declared here hides Team's own members: super.members is the line-up rebuilt
 * by refreshRoster, while this array holds every hero, with the unlocked ones in its first
 * memberCount slots.
 */
public class Party extends Team {
    /**
     * 当前持有金钱
     */
    private int gold = 0;

    /**
     * 累计花费金钱
     */
    private int totalSpent = 0;

    /**
     * 仓库装备id
     */
    public short[] itemIds;

    /**
     * 仓库装备数量
     */
    public short[] itemCounts;

    /**
     * 仓库材料id
     */
    public short[] goodIds;

    /**
     * 仓库材料数量
     */
    public short[] goodCounts;

    /**
     * 战斗中获取金钱
     */
    public short pendingGold;

    /**
     * 战斗中获取装备
     */
    public short[] pendingItems;

    /**
     * 战斗中获取材料
     */
    public short[] pendingGoods;

    /**
     * 阵容中的武将
     */
    public Hero[] members;

    /**
     * 已解锁武将数量
     */
    public int memberCount;

    /**
     * After Team's placement, the pending loot is cleared so that nothing from an earlier battle
     * carries into settleBattle; collectLoot and settleBattle both treat a null array as empty.
     */
    public void placeAt(int[][] ownerOfTile) {
        super.placeAt(ownerOfTile);
        // 清空战斗中获取金钱和装备
        pendingGold = 0;
        pendingItems = null;
        pendingGoods = null;
    }

    /**
     * 加金钱
     */
    public void addGold(int amount) {
        // amount may be negative. Gold changes first, so each milestone check sees the new total.
        // Gold milestone i requests reward id 18 + i, and the spending ids follow after all of
        // them.
        gold += amount;
        // 达成金钱成就
        for (int i = 0; i < GameState.goldMilestones.length; i++) {
            // On every gain, a reward is requested for each milestone at or below the new total,
            // not only the one just crossed. amount > 0 keeps a spend from requesting gold rewards.
            if (gold >= GameState.goldMilestones[i] && amount > 0) {
                // 显示金钱奖励
                CharacterMenu.showAchievementReward(3, 18 + i);
            }
        }
        // 累计花费
        if (amount < 0) {
            // A negative amount counts as spending, so addGold(-50) raises totalSpent by 50. With
            // three gold milestones, spending milestone 0 requests reward id 21.
            totalSpent += -amount;
            // 达成花费成就
            for (int i = 0; i < GameState.spentMilestones.length; i++) {
                if (totalSpent >= GameState.spentMilestones[i]) {
                    // 显示花费奖励
                    CharacterMenu.showAchievementReward(3, 18 + GameState.goldMilestones.length
                            + i);
                }
            }
        }
    }

    /**
     * 花费金钱，金钱不足时显示文字等对话框，允许操作直到金钱足够或者放弃此次花费
     */
    public boolean trySpendGold(int v) {
        // When gold is short and allowDebt is 0, the method returns false right after the dialog,
        // charges nothing and leaves CharacterMenu.enabled untouched.
        boolean success = false;
        // 如果金钱不够则显示提示对话框
        if (gold < v) {
            CharacterMenu.showDialog("您的金钱不足");
            // 停止操作
            if (GameState.allowDebt == 0) {
                return false;
            }
        }
        // Each pass opens the menu in mode 2 so the player can raise gold. A pass that returns
        // true rechecks the total, and a pass that returns false ends the wait.
        while (gold < v) {
            // enabled stays false while the menu runs and is set back to true at the end of the
            // method, whether or not the spend succeeds.
            CharacterMenu.enabled = false;
            // 操作菜单
            if (CharacterMenu.drawIfAvailable(GameState.graphics, 2)) {
                if (gold < v) {
                    CharacterMenu.showDialog("金钱还是不足");
                }
            } else {
                // Leaving the menu still short of gold falls through to the check below, which
                // fails, so the method returns false without charging.
                break;
            }
        }
        if (gold >= v) {
            // Gold is taken off directly rather than through addGold(-v), so spending is counted
            // only once, in the block below.
            gold -= v;
            // 完成花费
            success = true;
        }
        // 累计花费
        if (success && v >= 0) {
            // The v >= 0 guard keeps a negative v, which raises gold in the line above, from
            // counting toward spending milestones.
            totalSpent += v;
            // 达成花费成就
            for (int i = 0; i < GameState.spentMilestones.length; i++) {
                if (totalSpent >= GameState.spentMilestones[i]) {
                    // 显示花费奖励
                    CharacterMenu.showAchievementReward(3, 18 + GameState.goldMilestones.length
                            + i);
                }
            }
        }
        CharacterMenu.enabled = true;
        return success;
    }

    /**
     * 获取当前金钱
     */
    public int getGold() {
        return gold;
    }

    /**
     * 设置当前金钱
     */
    public void setGold(int amount) {
        // Gold is set directly, with no milestone rewards and no change to totalSpent.
        gold = amount;
    }

    /**
     * 用于战后获得经验等单位获得的装备,从敌方Combatant中随机选择物品(装备和材料),同时获得金钱和经验
     */
    public void collectLoot(Combatant enemy, Hero leader) {
        // Each loot entry is rolled on its own against its chance in lootChances. The temporary
        // array has room for every entry, and only the filled part is kept.
        if (pendingItems == null) {
            pendingItems = new short[0];
        }
        // Example: with 2 pending items and 3 loot ids of which one roll passes, the temporary
        // array holds 5 and pendingItems ends with 3.
        short[] tempItems = new short[pendingItems.length + enemy.lootIds.length];
        System.arraycopy(pendingItems, 0, tempItems, 0, pendingItems.length);
        short count = 0;
        for (int i = 0; i < enemy.lootIds.length; i++) {
            if (ResourceLoader.random(99) < enemy.lootChances[i]) {
                tempItems[pendingItems.length + count] = enemy.lootIds[i];
                count++;
            }
        }
        // The order is the earlier pending items followed by the new drops, in the enemy's list
        // order.
        int itemTotal = pendingItems.length + count;
        pendingItems = new short[itemTotal];
        System.arraycopy(tempItems, 0, pendingItems, 0, itemTotal);

        if (pendingGoods == null) {
            pendingGoods = new short[0];
        }
        // Materials follow the same roll-and-trim steps, using goodIds and goodChances.
        short[] tempGoods = new short[pendingGoods.length + enemy.goodIds.length];
        System.arraycopy(pendingGoods, 0, tempGoods, 0, pendingGoods.length);
        count = 0;
        for (int i = 0; i < enemy.goodIds.length; i++) {
            if (ResourceLoader.random(99) < enemy.goodChances[i]) {
                tempGoods[pendingGoods.length + count] = enemy.goodIds[i];
                count++;
            }
        }
        int goodTotal = pendingGoods.length + count;
        pendingGoods = new short[goodTotal];
        System.arraycopy(tempGoods, 0, pendingGoods, 0, goodTotal);

        // This local gold hides the field, so the party's gold is not changed here; the amount
        // only goes into pendingGold.
        int gold = enemy.goldReward;
        // 被打的敌方级别低时减少获得的钱的基础
        if (super.partyLevel > enemy.level) {
            // Example: a goldReward of 100, a party level of 5, an enemy level of 3 and a penalty
            // of 10 give 100 - 100*2*10/100 = 80, which is then multiplied by goldRate. A wide
            // level gap can make the amount negative.
            gold -= enemy.goldReward * (super.partyLevel - enemy.level) * GameState.levelPenaltyPercent
                    / 100;
        }
        gold *= GameState.goldRate;
        pendingGold += gold;
        // 所有参加战斗的武将产生经验，不只是死的那个
        Hero[] participants = getActiveMembers(true);
        int exp = enemy.expReward * GameState.expMultiplier;
        // 领队额外得到一部分经验
        if (leader != null) {
            // Example: an expReward of 10 with a multiplier of 2 gives 20. A leaderShare of 25
            // moves 5 to the leader and leaves 15 to share. If the leader is also a participant,
            // it gets both parts.
            int leaderExp = exp * GameState.leaderShare / 100;
            leader.battleExp += leaderExp;
            exp -= leaderExp;
        }
        // 其他武将平分余下的经验
        int expEach = exp / participants.length;
        for (int i = 0; i < participants.length; i++) {
            // battleExp holds banked exp until settleBattle turns it into real exp.
            participants[i].battleExp += expEach;
        }
    }

    /**
     * 战斗胜利后把在战斗中获得的金钱和经验加到可行动武将上
     */
    public void settleBattle() {
        // Null pending arrays become empty so the counting below runs on them when nothing
        // dropped.
        if (pendingGoods == null) {
            pendingGoods = new short[0];
        }
        if (pendingItems == null) {
            pendingItems = new short[0];
        }
        // The exp dialog lists each hero who can act with the exp banked on it. It is shown, and a
        // frame is waited, before any exp is applied, so level-up messages from addExp come after
        // it.
        Hero[] participants = getActiveMembers(true);
        StringBuffer expText = new StringBuffer();
        // 先显示经验变化，不显示武将升级信息
        for (int i = 0; i < participants.length; i++) {
            expText.append(participants[i].name);
            expText.append("获得:");
            expText.append(participants[i].battleExp);
            expText.append('|');

        }
        CharacterMenu.showChoiceMenu(GameState.graphics, "战斗获得经验", expText.toString());
        CharacterMenu.waitFrames(1);

        // 武将加经验，升级并显示升级信息
        for (int i = 0; i < participants.length; i++) {
            // addExp applies the banked amount and handles levelling.
            participants[i].addExp(participants[i].battleExp);
            // battleExp is zeroed once it has been converted, so another settle does not add the
            // same exp again.
            participants[i].battleExp = 0;
        }
        // 再显示获得的金钱、材料和装备
        StringBuffer rewardText = new StringBuffer();
        // A negative total, which the level penalty in collectLoot can produce, becomes 1, so
        // winning a battle never takes gold away.
        if (pendingGold < 0) {
            pendingGold = 1;
        }
        if (pendingGold > 0) {
            // Gold goes through addGold so that gold milestone rewards are checked.
            addGold(pendingGold);
            rewardText.append("获得金钱:");
            rewardText.append(pendingGold);
            rewardText.append('|');
        }
        // 加材料
        short[] allGoods = ResourceLoader.distinctShorts(pendingGoods, false);
        short[] goodCategories = ResourceLoader.distinctShorts(pendingGoods, true);
        short[] goodCounts = new short[goodCategories.length];
        // goodCounts[j] counts the entries of allGoods that equal category j. Example: with
        // allGoods 5,5,7 and categories 5,7, the counts are 2 and 1.
        for (int i = 0; i < allGoods.length; i++) {
            for (int j = 0; j < goodCategories.length; j++) {
                if (allGoods[i] == goodCategories[j]) {
                    goodCounts[j]++;
                }
            }
        }
        for (int i = 0; i < goodCategories.length; i++) {
            rewardText.append("获得:");
            // Material names come from itemTable and equipment names from consumableTable, using
            // column 0 of the row for that id.
            rewardText.append(ItemRegistry.itemTable[goodCategories[i]][0]);
            rewardText.append('X');
            rewardText.append(goodCounts[i]);
            rewardText.append('|');
            // addGood clamps each stored count to 999, so the amount shown can be more than what
            // is added.
            addGood(goodCategories[i], goodCounts[i]);
        }
        // 加装备
        short[] allItems = ResourceLoader.distinctShorts(pendingItems, false);
        short[] itemCategories = ResourceLoader.distinctShorts(pendingItems, true);
        short[] itemCounts = new short[itemCategories.length];
        // Equipment is counted the same way as materials above.
        for (int i = 0; i < allItems.length; i++) {
            for (int j = 0; j < itemCategories.length; j++) {
                if (allItems[i] == itemCategories[j]) {
                    itemCounts[j]++;
                }
            }
        }
        for (int i = 0; i < itemCategories.length; i++) {
            rewardText.append("获得:");
            rewardText.append(ItemRegistry.consumableTable[itemCategories[i]][0]);
            rewardText.append('X');
            rewardText.append(itemCounts[i]);
            rewardText.append('|');
            // addItem also clamps the stored count to 999.
            addItem(itemCategories[i], itemCounts[i]);
        }

        // The reward dialog is skipped when nothing was gained, while the exp dialog above always
        // appears.
        if (rewardText.length() > 0) {
            CharacterMenu.showChoiceMenu(GameState.graphics, "战斗奖励", rewardText.toString());
        }
        CharacterMenu.waitFrames(1);
    }

    /**
     * 计算己方武将的平均级数
     */
    public void computeAverageLevel() {
        // Fallen heroes on the line-up are counted too. With an empty line-up, partyLevel keeps
        // its old value. This call also updates activeCount as a side effect.
        Hero[] teamHeroes = getActiveMembers(false);
        // 防止除数为0的错误发生
        if (teamHeroes.length == 0) {
            return;
        }
        // 取平均值
        int total = 0;
        for (int i = 0; i < teamHeroes.length; i++) {
            total += teamHeroes[i].level;
            if (teamHeroes[i].kind != 0) {
            }
        }
        // Integer average, so levels 3, 4 and 4 give 3.
        super.partyLevel = total / teamHeroes.length;
    }

    /**
     * 获取己方阵容中的武将，onlyAble 为 true 时只取可行动的武将
     */
    public Hero[] getActiveMembers(boolean onlyAble) {
        // The roster is read through GameState.party rather than this instance's own fields.
        Vector found = new Vector(4);
        // Only the first memberCount slots are scanned. inLineup marks a hero as on the line-up, and
        // canAct filters only when onlyAble is true.
        for (int i = 0; i < memberCount; i++) {
            if (GameState.party.members[i].inLineup
                    && (!onlyAble || GameState.party.members[i].canAct)) {
                found.addElement(GameState.party.members[i]);
            }
        }
        Hero[] teamHeroes = new Hero[found.size()];
        for (int i = 0; i < found.size(); i++) {
            teamHeroes[i] = (Hero) found.elementAt(i);
        }
        // activeCount is rewritten on every call, so it reflects whichever filter the last caller
        // used.
        super.activeCount = (short) teamHeroes.length;
        // 交换前两名武将的位置
        if (super.activeCount >= 2) {
            Hero t = teamHeroes[0];
            teamHeroes[0] = teamHeroes[1];
            teamHeroes[1] = t;
        }
        return teamHeroes;
    }

    public void refreshRoster() {
        // Fallen heroes are kept, so selectHero filters them itself with acted and canAct.
        super.members = getActiveMembers(false);
    }

    /**
     * 初始化仓库和已解锁武将数量
     */
    public void initTeam() {
        // The storages start from the GameState start arrays. The members array is not set here.
        itemIds = ResourceLoader.cloneShorts(GameState.startItemIds);
        itemCounts = ResourceLoader.cloneShorts(GameState.startItemCounts);
        goodIds = ResourceLoader.cloneShorts(GameState.startGoodIds);
        goodCounts = ResourceLoader.cloneShorts(GameState.startGoodCounts);
        // 领队固定
        memberCount = 1;
    }

    /**
     * 提示玩家选择一个可行动武将
     */
    public BattleUnit selectHero(int fromTile) {
        // A hero is offered only if it has not acted and canAct accepts the given tile.
        Vector ready = new Vector(3);
        for (int i = 0; i < super.members.length; i++) {
            if (!super.members[i].acted && super.members[i].canAct(fromTile)) {
                ready.addElement(super.members[i]);
            }
        }
        BattleUnit[] teamHeroes = new BattleUnit[ready.size()];
        for (int i = 0; i < ready.size(); i++) {
            teamHeroes[i] = (BattleUnit) ready.elementAt(i);
        }
        // 无可行动时跳过行动
        if (ready.size() <= 0) {
            // With no hero able to act, the method returns null without opening the menu.
            return null;
        }
        CharacterMenu.setBannerText("选择出手人物");
        // 主人公一方阵容选择
        BattleUnit[] result = CharacterMenu.selectTargets(teamHeroes, 1, false);
        if (result == null) {
            return null;
        }
        // 选取第一个武将
        if (result.length > 0) {
            return result[0];
        }
        return null;
    }

    /**
     * 向己方仓库添加装备
     */
    public void addItem(int id, int amount) {
        // Amounts of zero or less are ignored, so addItem never lowers a count.
        if (amount <= 0) {
            return;
        }
        // 已经有该装备则增加可用数
        for (int i = 0; i < itemIds.length; i++) {
            if (id == itemIds[i]) {
                // The compound addition narrows to short, and clamp then caps the count: 990 + 20
                // gives 999.
                itemCounts[i] += amount;
                itemCounts[i] = (short) ResourceLoader
                        .clamp(itemCounts[i], 0, 999);
                return;
            }
        }
        // 新建
        short[] newIds = new short[itemIds.length + 1];
        short[] newCounts = new short[newIds.length];
        System.arraycopy(itemCounts, 0, newCounts, 0, itemCounts.length);
        newCounts[newIds.length - 1] = (short) amount;
        newCounts[newIds.length - 1] = (short) ResourceLoader.clamp(
                newCounts[newIds.length - 1], 0, 999);
        System.arraycopy(itemIds, 0, newIds, 0, itemIds.length);
        newIds[newIds.length - 1] = (short) id;
        itemIds = newIds;
        itemCounts = newCounts;
    }

    /**
     * 从己方仓库移除装备
     */
    public void removeItem(int id, int amount) {
        // An unknown id does nothing. The amount is not checked against what is held.
        for (int j = 0; j < itemIds.length; j++) {
            if (id == itemIds[j]) {
                itemCounts[j] -= amount;
                // At zero or below the entry is removed: later entries shift left by one and both
                // arrays shrink by one. Example: holding 3 and removing 5 drops the entry.
                if (itemCounts[j] <= 0) {
                    for (int k = j; k < itemIds.length - 1; k++) {
                        itemIds[k] = itemIds[k + 1];
                        itemCounts[k] = itemCounts[k + 1];
                    }
                    short[] newIds = new short[itemIds.length - 1];
                    short[] newCounts = new short[newIds.length];
                    System.arraycopy(itemCounts, 0, newCounts, 0, newCounts.length);
                    System.arraycopy(itemIds, 0, newIds, 0, newIds.length);
                    itemCounts = newCounts;
                    itemIds = newIds;
                }
                return;
            }
        }
    }

    /**
     * 向己方仓库添加材料
     */
    public void addGood(int id, int amount) {
        System.err.println("addArm: " + id + " " + amount);
        // Unlike addItem, this also ignores a negative id.
        if (amount <= 0 || id < 0) {
            return;
        }
        // 已经有该材料则增加可用数
        for (int i = 0; i < goodIds.length; i++) {
            if (id == goodIds[i]) {
                goodCounts[i] += amount;
                goodCounts[i] = (short) ResourceLoader
                        .clamp(goodCounts[i], 0, 999);
                return;
            }
        }
        // 新建
        short[] newIds = new short[goodIds.length + 1];
        short[] newCounts = new short[newIds.length];
        System.arraycopy(goodCounts, 0, newCounts, 0, goodCounts.length);
        newCounts[newIds.length - 1] = (short) amount;
        newCounts[newIds.length - 1] = (short) ResourceLoader.clamp(
                newCounts[newIds.length - 1], 0, 999);
        System.arraycopy(goodIds, 0, newIds, 0, goodIds.length);
        newIds[newIds.length - 1] = (short) id;
        goodIds = newIds;
        goodCounts = newCounts;
    }

    /**
     * 从己方仓库移除材料
     */
    public void removeGood(int id, int amount) {
        for (int j = 0; j < goodIds.length; j++) {
            if (id == goodIds[j]) {
                // Material removal works like removeItem: a count at or below zero removes the
                // entry and closes the gap.
                goodCounts[j] -= amount;
                if (goodCounts[j] <= 0) {
                    for (int k = j; k < goodIds.length - 1; k++) {
                        goodIds[k] = goodIds[k + 1];
                        goodCounts[k] = goodCounts[k + 1];
                    }
                    short[] newIds = new short[goodIds.length - 1];
                    short[] newCounts = new short[newIds.length];
                    System.arraycopy(goodCounts, 0, newCounts, 0, newCounts.length);
                    System.arraycopy(goodIds, 0, newIds, 0, newIds.length);
                    goodCounts = newCounts;
                    goodIds = newIds;
                }
                return;
            }
        }
    }

    /**
     * 获取己方仓库数量
     */
    public int getCount(int type, int id) {
        // type 0 reads materials and type 1 equipment. Any other type, or an id that is not
        // stored, gives 0.
        if (type == 0) {
            for (int i = 0; i < goodIds.length; i++) {
                if (goodIds[i] == id) {
                    return goodCounts[i];
                }
            }
        } else if (type == 1) {
            for (int i = 0; i < itemIds.length; i++) {
                if (itemIds[i] == id) {
                    return itemCounts[i];
                }
            }

        }
        return 0;
    }

    /**
     * The scripts number the storages the other way round: kind 0 counts equipment and kind 1
     * materials, as the script's add and remove opcodes use them.
     */
    public int countItem(int kind, int id) {
        return getCount(1 - kind, id);
    }

    /**
     * 获取仓库中某物品的数量，标记为 false 时返回 99 减去该数量
     */
    public int getAmount(int itemId, int storage, boolean countHeld) {
        int count = 0;
        // storage is 0 for materials and 1 for equipment. With countHeld false the result is the
        // room left under 99: holding 30 gives 69, holding none gives 99.
        switch (storage) {
            case 0:
                for (int i = 0; i < goodIds.length; i++) {
                    if (itemId == goodIds[i]) {
                        count = goodCounts[i];
                        return countHeld ? count : (99 - count);
                    }
                }
                break;
            case 1:
                for (int i = 0; i < itemIds.length; i++) {
                    if (itemId == itemIds[i]) {
                        count = itemCounts[i];
                        return countHeld ? count : (99 - count);
                    }
                }
                break;
        }

        return countHeld ? count : (99 - count);
    }

    /**
     * 存储己方阵营信息
     */
    public void save(DataOutputStream out) {
        try {
            // Layout: equipment count, then id and count pairs; material count, then pairs; gold,
            // then totalSpent as ints; memberCount as a byte; one kind byte per slot in members;
            // then each hero's own state.
            out.writeShort(itemIds.length);
            for (int i = 0; i < itemIds.length; i++) {
                out.writeShort(itemIds[i]);
                out.writeShort(itemCounts[i]);
            }
            out.writeShort(goodIds.length);
            for (int i = 0; i < goodIds.length; i++) {
                out.writeShort(goodIds[i]);
                out.writeShort(goodCounts[i]);
            }
            out.writeInt(gold);
            out.writeInt(totalSpent);
            // 保存武将
            out.writeByte(memberCount);
            for (int i = 0; i < members.length; i++) {
                out.writeByte(members[i].kind);
            }
            for (int i = 0; i < members.length; i++) {
                members[i].writeState(out);
            }
        } catch (IOException ex) {
        }
    }

    /**
     * 读取己方阵营信息
     */
    public void load(DataInputStream in) {
        try {
            // Reads in save's order. The member part reads exactly four kind bytes and four hero
            // states.
            itemIds = new short[in.readShort()];
            itemCounts = new short[itemIds.length];
            for (int i = 0; i < itemIds.length; i++) {
                itemIds[i] = in.readShort();
                itemCounts[i] = in.readShort();
            }
            goodIds = new short[in.readShort()];
            goodCounts = new short[goodIds.length];
            for (int i = 0; i < goodIds.length; i++) {
                goodIds[i] = in.readShort();
                goodCounts[i] = in.readShort();
            }
            gold = in.readInt();
            totalSpent = in.readInt();
            memberCount = in.readByte();

            short[] kinds = new short[4];
            for (int i = 0; i < kinds.length; i++) {
                kinds[i] = in.readByte();
            }
            members = new Hero[4];
            for (int i = 0; i < members.length; i++) {
                // Slots are filled with the shared GameState.heroes objects, so their state is
                // restored in those objects.
                members[i] = GameState.heroes[kinds[i]];
                members[i].readStateCompact(in);
            }
        } catch (IOException ex) {
        }
    }

    /**
     * 解锁己方阵容武将
     */
    public void addMember(int kind) {
        // A kind already among the unlocked heroes is ignored.
        for (int i = 0; i < memberCount; i++) {
            if (members[i].kind == kind) {
                return;
            }
        }
        // A new hero goes on the line-up only while fewer than three heroes are on it; otherwise
        // it is unlocked but stays off the line-up.
        if (getActiveMembers(false).length < 3) {
            GameState.heroes[kind].inLineup = true;
        } else {
            GameState.heroes[kind].inLineup = false;
        }
        int slot = kind;
        CharacterMenu.entries[kind].unlocked = true;
        // The hero for this kind is swapped into the first locked slot. The search starts at
        // memberCount, and if no locked slot holds the kind, slot keeps the value of kind itself.
        // memberCount must be below members.length for this index.
        if (kind != members[memberCount].kind) {
            for (int i = memberCount; i < members.length; i++) {
                if (kind == members[i].kind) {
                    slot = (byte) i;
                    break;
                }
            }
            Hero swap = members[memberCount];
            members[memberCount] = members[slot];
            members[slot] = swap;
        }
        memberCount++;
        // A bubble sort by kind over the unlocked slots. Example: unlocked kinds 0, 2 with 1 added
        // become 0, 2, 1 after the swap and 0, 1, 2 after sorting.
        for (int j = 0; j < memberCount; j++) {
            for (int i = memberCount - 1; i > j; i--) {
                if (members[i].kind < members[i - 1].kind) {
                    Hero swap = members[i];
                    members[i] = members[i - 1];
                    members[i - 1] = swap;
                }
            }
        }
        for (int i = 0; i < members.length; i++) {
            if (i < memberCount) {
            }
        }
    }

    /**
     * 从己方阵容移除武将
     */
    public void removeMember(short kind) {
        // The menu entry is locked and its assignment cleared even when the hero is not among the
        // unlocked ones.
        int slot = indexOfMember(kind);
        CharacterMenu.entries[kind].unlocked = false;
        CharacterMenu.entries[kind].assigned = null;
        if (slot < 0) {
            return;
        }
        Hero removed = members[slot];
        // Later heroes shift left, and the removed one goes just past the unlocked range. Example:
        // 0, 1, 2 with 1 removed become 0, 2, 1 with memberCount 2.
        for (int i = slot; i < memberCount - 1; i++) {
            members[i] = members[i + 1];
        }
        members[memberCount - 1] = removed;
        memberCount--;
        // The line-up is rebuilt so the removed hero no longer appears in super.members.
        refreshRoster();
    }

    /**
     * 返回己方阵容某个武将的位置，找不到返回-1
     */
    public int indexOfMember(short kind) {
        int slot = -1;
        // Only unlocked slots are searched, so a hero that is still locked gives -1.
        for (int i = 0; i < memberCount; i++) {
            if (members[i].kind == kind) {
                slot = i;
                break;
            }
        }
        return slot;
    }

    /**
     * 返回类型匹配的仓库材料
     */
    public Unit[] getMatchingItems(int[] types) {
        Vector found = new Vector();
        for (int i = 0; i < goodIds.length; i++) {
            // Each material is looked up in category 0 and given its stored count before its kind
            // is matched.
            Unit item = ItemRegistry.get(0, goodIds[i]);
            // count carries the stored count on the returned unit. A material matches when its
            // kind equals any entry in the list.
            item.count = goodCounts[i];
            for (int j = 0; j < types.length; j++) {
                if (types[j] == item.kind) {
                    found.addElement(item);
                    break;
                }
            }
        }
        return toArray(found);
    }

    /**
     * 将动态数组转成材料数组
     */
    private Unit[] toArray(Vector v) {
        Unit[] result = new Unit[v.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (Unit) v.elementAt(i);
        }
        return result;
    }

    /**
     * 购买/出售用，返回可操作的装备
     */
    public Unit[] getStockItems(int[] types, boolean showAll, boolean unlocked) {
        Vector found = new Vector();
        Unit item;
        for (int i = 0; i < itemIds.length; i++) {
            // Equipment is looked up in category 1.
            item = ItemRegistry.get(1, itemIds[i]);
            // With showAll false, a unit is kept only if its kind is neither 0 nor 2, or if it
            // ends the turn. It must then also have its kind listed in types.
            if (showAll || item.kind != 0 && item.kind != 2 || item.endsTurn) {
                item.count = itemCounts[i];
                if (ResourceLoader.indexOf(item.kind, types) >= 0) {
                    found.addElement(item);
                }
            }
        }
        return toArray(found);
    }

    /**
     * 买卖材料/装备
     *
     * @param selling true-卖出 false-购买
     */
    public boolean trade(Unit item, boolean selling, int amount) {
        // The sell price is sellPrice per unit and the buy price is buyPrice / priceDivisor, e.g.
        // 300 / 3 = 100. The total is that price times amount, the number traded.
        int cost = selling ? item.sellPrice : (item.buyPrice / GameState.priceDivisor);
        // type 0 means a material. Any other type uses the equipment storage.
        byte type = item.type;

        Party party = GameState.party;
        if (selling) {
            // When selling, gold is added first and the storage is lowered after. Neither step
            // checks that amount is held. The call goes through GameState.party, not this
            // instance.
            party.addGold(cost * amount);
            if (type == 0) {
                party.removeGood(item.id, amount);
            } else {
                party.removeItem(item.id, amount);
            }
            CharacterMenu.showDialog(new StringBuffer().append("售出").append(item.name).append(amount).append("个!|获得").append(cost * amount).append("钱!").toString());
        } else if (party.trySpendGold(cost * amount)) {
            if (type == 0) {
                party.addGood(item.id, amount);
            } else {
                party.addItem(item.id, amount);
            }
            CharacterMenu.showDialog("获得" + item.name + amount + "个!");
        } else {
            return false;
        }
        return true;
    }

    /**
     * 返回全部已解锁武将
     */
    public Hero[] getAllMembers() {
        // Copies the unlocked part of GameState.party's roster in its current order, without the
        // swap that getActiveMembers makes.
        Hero[] teamHeroes = new Hero[GameState.party.memberCount];
        for (int i = 0; i < teamHeroes.length; i++) {
            teamHeroes[i] = GameState.party.members[i];
        }
        return teamHeroes;
    }

    /**
     * After a lost battle: unlike revive, a downed hero comes back with a tenth of its pools.
     */
    public void healAll() {
        // Only the unlocked heroes are recovered.
        for (int i = 0; i < memberCount; i++) {
            members[i].recover();
        }
    }

    /**
     * 物品使用,带有对全己方标记的会应用在所有已解锁武将
     */
    public boolean useItem(Hero hero, Unit item) {
        Hero[] targets = null;
        // targetScope 2 applies the item to every unlocked hero. Otherwise there is one target,
        // and an item that does not revive refuses a fallen target.
        if (item.targetScope == 2) {
            targets = GameState.party.getAllMembers();
        } else {
            // With a null hero and a single-target item there are no targets, so the method
            // returns false.
            if (hero != null && !item.revives && !hero.canAct) {
                CharacterMenu.showDialog(hero.name + "已经阵亡");
                return false;
            }
            if (hero != null) {
                targets = new Hero[] {
                    hero
                };
            }
        }
        if (targets != null && targets.length > 0) {
            int[] hpsBefore = new int[targets.length];
            int[] mpsBefore = new int[targets.length];
            boolean changed = false;
            for (int i = 0; i < targets.length; i++) {
                hpsBefore[i] = targets[i].hp;
                mpsBefore[i] = targets[i].mp;

                // checkUsable may show its dialog once for each unsuited target. The result is
                // true if at least one target's useItem reports a change.
                if (!checkUsable(item, targets[i])) {
                } else if (targets[i].useItem(GameState.party, item)) {
                    changed = true;
                }
            }
            if (!changed) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    // 返回此消耗品是否对目标有效
    private boolean checkUsable(Unit item, Hero target) {
        boolean ret = false;
        // An item is usable when it restores something the target is missing (hp, mp or rage below
        // max), when it revives and the target is down, or always when its kind is 1.
        if ((item.hpRestorePercent > 0 || item.hpRestore > 0) && target.hp < target.maxHp) {
            ret = true;
        }
        if ((item.mpRestorePercent > 0 || item.mp > 0) && target.mp < target.maxMp) {
            ret = true;
        }
        if ((item.rank > 0 || item.rageRestore > 0) && target.rage < target.maxRage) {
            ret = true;
        }
        if (item.revives && !target.canAct) {
            ret = true;
        }
        // The checks can all add up, and the dialog appears only when none of them holds.
        if (item.kind == 1) {
            ret = true;
        }
        if (!ret) {
            CharacterMenu.showDialog("当前状态|不必使用");
        }
        return ret;
    }
}
