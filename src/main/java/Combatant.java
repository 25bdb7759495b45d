import java.io.DataInputStream;
import java.io.IOException;

/**
 * An enemy battler. Enemy profile N ships as the resource /eN: one record in the order
 * BattleUnit.load reads it, then the loot that load reads here:
 * short goldReward, short expReward, short n, n x (short itemId, short chance %) for lootIds and
 * lootChances (category 1, into the party's items), short m, m x (short goodId, short chance %)
 * for goodIds and goodChances (category 0, into the party's goods). All big-endian, strings as
 * DataOutputStream.writeUTF.
 */
public class Combatant extends BattleUnit {
    public short[] lootIds;
    public short[] lootChances;
    public short[] goodIds;
    public short[] goodChances;
    public int goldReward;
    public int expReward;

    public Combatant() {
    }

    /**
     * The loot arrays are shared with the profile; nothing changes them.
     */
    public Combatant(Combatant other) {
        super(other);
        this.lootIds = other.lootIds;
        this.lootChances = other.lootChances;
        this.goodIds = other.goodIds;
        this.goodChances = other.goodChances;
        this.goldReward = other.goldReward;
        this.expReward = other.expReward;
    }

    public void load(DataInputStream in) {
        super.load(in);
        try {
            this.goldReward = in.readShort();
            this.expReward = in.readShort();
            this.lootIds = new short[in.readShort()];
            this.lootChances = new short[this.lootIds.length];
            for (int i = 0; i < this.lootIds.length; i++) {
                this.lootIds[i] = in.readShort();
                this.lootChances[i] = in.readShort();
            }
            this.goodIds = new short[in.readShort()];
            this.goodChances = new short[this.goodIds.length];
            for (int i = 0; i < this.goodIds.length; i++) {
                this.goodIds[i] = in.readShort();
                this.goodChances[i] = in.readShort();
            }
        } catch (IOException e) {
        }
    }

    /**
     * A fallen enemy always shows state 7. State 0 is the idle loop at the home position.
     */
    public void setAnimation(int anim) {
        if (!this.canAct) {
            anim = 7;
        }
        if (anim == 0) {
            this.sprite.setState(0, false, false, true, false, this.posX, this.posY);
        } else {
            this.sprite.setState(anim, false, false, false, false, this.sprite.posX, this.sprite.posY);
        }
    }

    /**
     * Runs on the victim after a hit. On death, once: the fallen pose, and the loot and
     * experience go to the party, the killing hero taking the leader's share.
     */
    public void checkFallen(Team allies, Team enemies, BattleUnit actor) {
        if (this.hp <= 0 && !this.dead) {
            this.dead = true;
            setAnimation(7);
            GameState.party.collectLoot(this, actor instanceof Hero ? (Hero) actor : null);
        }
    }

    /**
     * Attacks, now and then defends, and uses a skill it can pay for about half the time.
     */
    public int chooseAction(boolean auto) {
        CharacterMenu.setBannerText(this.name);
        int roll = ResourceLoader.random(99);
        if (roll < 50 && affordableSkill() != null) {
            return 3;
        }
        if (roll >= 90) {
            return 1;
        }
        return 0;
    }

    /**
     * A random skill that passes useSkill's cost check, or null. Enemies have no items.
     */
    public Unit chooseSkill(Team team, boolean auto, int mode) {
        if (mode != 2) {
            return null;
        }
        return affordableSkill();
    }

    private Unit affordableSkill() {
        Unit[] usable = new Unit[this.skillIds.length];
        int count = 0;
        for (int i = 0; i < this.skillIds.length; i++) {
            Unit skill = ItemRegistry.get(2, this.skillIds[i]);
            if (skill.costKind == 0 && (Math.abs((skill.mpCostPercent * this.mp) / 100) + Math.abs(skill.mpCost) > this.mp || this.mp == 0)) {
                continue;
            }
            if (skill.costKind == 1 && (Math.abs((skill.rageCostPercent * this.rage) / 100) + Math.abs(skill.rageCost) > this.rage || this.rage == 0)) {
                continue;
            }
            usable[count++] = skill;
        }
        return count == 0 ? null : usable[ResourceLoader.random(count - 1)];
    }
}
