/*
 * Runs one combat unit through a battle turn by turn: it keeps the unit's stats, resolves its
 * chosen action against the two teams, and plays the matching sprite animations by waiting frame
 * by frame. Stats live in three layers: load fills the base fields, recalcStats copies base into
 * the effective fields and then applies every buff slot in order, and clampStats copies the
 * effective values into the ...Value fields that hit math reads. A round calls updateStatus on
 * each unit first, then takeTurn, which calls performAction and the attack, defend, item or skill
 * handler picked by the subclass's chooseAction. Battle.battleFlags, Battle.battleResult and the
 * static burnDamage are shared across all units.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Subclasses supply four methods: action choice, skill choice, animation switching and the fallen
 * check. All the combat rules live here. In canAct(int), the field canAct goes false only when hp
 * reaches 0, and a revive sets it true again.
 */
public abstract class BattleUnit {
    public short kind;
    public String name;
    public String description;
    /**
     * hp stays within 0..maxHp because gainHp caps it and clampStats clamps it.
     */
    public int baseMaxHp;
    public int hp;
    public int maxHp;
    public int baseMaxMp;
    public int mp;
    public int maxMp;
    public int baseMaxRage;
    public int rage;
    public int maxRage;
    /**
     * attack and maxAttack bound the damage roll made in attackTarget and useSkill: a uniform pick
     * from attackValue..maxAttackValue.
     */
    public int baseAttack;
    public int attackValue;
    public int attack;
    public int baseMaxAttack;
    public int maxAttackValue;
    public int maxAttack;
    public int baseDefense;
    public int defenseValue;
    public int defense;
    /**
     * dodge and crit are compared with random(9999), so they count in hundredths of a percent. A
     * dodgeValue of 2500 lets a normal attack through when the roll reaches 2500.
     */
    public int baseDodge;
    public int dodgeValue;
    public int dodge;
    public int baseCrit;
    public int critValue;
    public int crit;
    /**
     * hitChance counts in whole percent and is compared with random(99). hitUnit overwrites
     * hitChanceValue on every attack.
     */
    public short baseHitChance;
    public short hitChanceValue;
    public short hitChance;
    /**
     * damageCut is a flat percent taken off incoming damage, next to the defense share given by
     * defenseValue/defenseDivisor.
     */
    public short baseDamageCut;
    public short damageCutValue;
    public short damageCut;
    public short defenseDivisor;
    public short baseCost;
    /**
     * applyBaseStats uses actionCost only as the divisor that adds defense to critRate.
     */
    public short actionCost;
    public short baseCritRate;
    public short critRate;
    /**
     * Freeze, burn and confusion each have a chance in percent, a duration in turns and a resist.
     * In applyStatusEffects the freeze and confuse resists are subtracted from the attacker's
     * chance. In applySkillEffects every resist must first be beaten by a separate roll.
     */
    public short baseFreezeChance;
    public short freezeChanceValue;
    public short freezeChance;
    public short baseFreezeDuration;
    public short freezeDurationValue;
    public short freezeDuration;
    public short baseFreezeResist;
    public short freezeResistValue;
    public short freezeResist;
    public short baseBurnChance;
    public short burnChanceValue;
    public short burnChance;
    public short baseBurnDuration;
    public short burnDurationValue;
    public short burnDuration;
    public short baseBurnResist;
    public short burnResistValue;
    public short burnResist;
    public short baseConfuseChance;
    public short confuseChanceValue;
    public short confuseChance;
    public short baseConfuseDuration;
    public short confuseDurationValue;
    public short confuseDuration;
    public short baseConfuseResist;
    public short confuseResistValue;
    public short confuseResist;
    /**
     * In hitUnit, a third of the agility gap between attacker and target is added to the
     * attacker's hit chance. applyBaseStats never resets agility.
     */
    public short baseAgility;
    public short agility;
    public int experience = 0;
    public short[] skillIds = new short[0];
    public String spriteName;
    public short spriteId = -1;
    public short spriteWidth;
    public short spriteHeight;
    /**
     * posX and posY are the unit's home spot. Moves during attacks and spotlights change only
     * sprite.posX and posY.
     */
    public short posX = 20;
    public short posY = 20;
    public String icon;
    public short level;
    /**
     * The level read from the hero data file. The base stats hold this level's values until a
     * save is read.
     */
    public short baseLevel;
    public short exp;
    public boolean dead;
    /**
     * sprite is the body, effectSprite plays hit, buff and status effects over it, and
     * cursorSprite is the selection marker that paint draws while highlighted is set.
     */
    public Actor sprite;
    public Actor effectSprite;
    public Actor cursorSprite;
    /**
     * takeTurn sets acted. updateStatus clears it, and so does a reviving item whose endsTurn is
     * false, for every team member.
     */
    public boolean acted;
    public boolean highlighted;
    public boolean canAct = true;
    public boolean blocked = false;
    /**
     * Turn counters for the three statuses. A positive value means the status is active. takeTurn
     * counts each one down at its own point.
     */
    public short confusedTurns;
    public short burningTurns;
    public short frozenTurns;
    public short buffTurns;
    /**
     * Set on a target when a hit lands and cleared by updateStatus. The holder's own flag doubles
     * rage gains, and the flag also picks the number style paint uses.
     */
    public boolean tookCrit;
    private boolean missed;
    /**
     * Signed hp change from the last gainHp, positive for healing. Between skillHit and the end of
     * useSkill it holds the pending skill damage instead.
     */
    public int lastDamage;
    public int lastMpChange;
    public int lastRageChange;
    /**
     * Number of frames the hp number stays up. paint draws it offset by the timer and counts it
     * down, so the text rises one pixel a frame.
     */
    public int damageTimer;
    public int mpTimer;
    /**
     * Holds the reason canAfford last refused.
     */
    public String message;
    /**
     * Static, so all units share one per-tick burn amount. The most recent burn applied to any
     * unit sets it.
     */
    public static int burnDamage = 0;
    public final byte levelOne = 1;
    public final byte levelTwo = 2;
    public final byte levelThree = 3;
    public final byte levelMax = 3;
    /**
     * Slots 0..buffCount-1 are always filled, with no gaps, and hold at most 24 entries. A buff's
     * turnsLeft is its remaining turns. tickBuffs only counts down positive values, and
     * removeBuffsOfKind only removes positive ones. A buff added with a negative duration
     * therefore stays until clearBuffs.
     */
    Unit[] buffSlots = new Unit[24];
    public int buffCount = 0;

    /**
     * useSkill passes mode 2 and reads a null return as a cancel.
     */
    public abstract Unit chooseSkill(Team team, boolean auto, int mode);

    public abstract void setAnimation(int anim);

    /**
     * Leaves every field at its default so that load can fill the unit from a data stream.
     */
    public BattleUnit() {
    }

    /**
     * Copies identity and base stats only. The copy starts with no buffs and hp, mp and rage at 0
     * until refreshStats or restoreFully runs.
     */
    public BattleUnit(BattleUnit other) {
        this.name = other.name;
        this.description = other.description;
        this.kind = other.kind;
        this.spriteName = other.spriteName;
        this.spriteId = other.spriteId;
        // The skill list is cloned, so later edits to either unit's skills stay separate.
        this.skillIds = ResourceLoader.cloneShorts(other.skillIds);
        if (other.sprite != null) {
            // effectSprite and cursorSprite are not copied and stay null, so they must be set
            // before takeTurn, drawStatus or paint runs on the copy.
            this.sprite = other.sprite.copy();
        }
        this.agility = other.agility;
        this.experience = other.experience;
        this.icon = other.icon;
        this.level = other.level;
        this.exp = other.exp;
        this.spriteWidth = other.spriteWidth;
        this.spriteHeight = other.spriteHeight;
        this.posX = other.posX;
        this.posY = other.posY;
        this.baseAttack = other.baseAttack;
        this.baseMaxAttack = other.baseMaxAttack;
        this.baseDefense = other.baseDefense;
        this.baseDodge = other.baseDodge;
        this.baseCrit = other.baseCrit;
        this.baseMaxHp = other.baseMaxHp;
        this.baseMaxMp = other.baseMaxMp;
        this.baseMaxRage = other.baseMaxRage;
        this.baseHitChance = other.baseHitChance;
        this.baseDamageCut = other.baseDamageCut;
        this.defenseDivisor = other.defenseDivisor;
        this.baseCritRate = other.baseCritRate;
        this.baseCost = other.baseCost;
        this.baseFreezeChance = other.baseFreezeChance;
        this.baseFreezeDuration = other.baseFreezeDuration;
        this.baseFreezeResist = other.baseFreezeResist;
        this.baseBurnChance = other.baseBurnChance;
        this.baseBurnDuration = other.baseBurnDuration;
        this.baseBurnResist = other.baseBurnResist;
        this.baseConfuseChance = other.baseConfuseChance;
        this.baseConfuseDuration = other.baseConfuseDuration;
        this.baseConfuseResist = other.baseConfuseResist;
    }

    /**
     * Reads one record in a fixed field order, which is the file layout. baseMaxMp and baseMaxRage
     * are not part of this record.
     */
    public void load(DataInputStream in) {
        try {
            this.name = in.readUTF();
            this.description = in.readUTF();
            this.kind = in.readShort();
            // Two shorts in the record, here and below, are read and discarded so the stream stays
            // aligned.
            in.readShort();
            this.baseAttack = in.readInt();
            this.baseMaxAttack = in.readInt();
            this.baseDefense = in.readInt();
            this.baseDodge = in.readInt();
            this.baseCrit = in.readInt();
            this.baseMaxHp = in.readInt();
            in.readShort();
            this.baseHitChance = in.readShort();
            this.baseDamageCut = in.readShort();
            this.defenseDivisor = in.readShort();
            this.baseCritRate = in.readShort();
            this.baseCost = in.readShort();
            this.baseFreezeResist = in.readShort();
            this.baseFreezeChance = in.readShort();
            this.baseFreezeDuration = in.readShort();
            this.baseBurnResist = in.readShort();
            this.baseBurnChance = in.readShort();
            this.baseBurnDuration = in.readShort();
            this.baseConfuseResist = in.readShort();
            this.baseConfuseChance = in.readShort();
            this.baseConfuseDuration = in.readShort();
            this.baseAgility = in.readShort();
            // agility is set here because applyBaseStats does not reset it.
            this.agility = this.baseAgility;
            this.experience = in.readUnsignedShort();
            this.spriteName = in.readUTF();
            this.spriteId = in.readShort();
            this.icon = in.readUTF();
            this.level = in.readShort();
            this.exp = in.readShort();
            this.spriteWidth = in.readShort();
            this.spriteHeight = in.readShort();
            // A count short comes first, then that many skill ids. A count of 0 gives an empty
            // array.
            this.skillIds = new short[in.readShort()];
            for (int i = 0; i < this.skillIds.length; i++) {
                this.skillIds[i] = in.readShort();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Resets every effective stat to its base value and so drops all buff effects. hp, mp, rage
     * and agility are left as they are. recalcStats calls this before it applies the buffs again.
     */
    public void applyBaseStats() {
        this.maxHp = this.baseMaxHp;
        this.maxMp = this.baseMaxMp;
        this.maxRage = this.baseMaxRage;
        this.attack = this.baseAttack;
        this.maxAttack = this.baseMaxAttack;
        this.defense = this.baseDefense;
        this.dodge = this.baseDodge;
        this.crit = this.baseCrit;
        this.hitChance = this.baseHitChance;
        this.damageCut = this.baseDamageCut;
        this.actionCost = this.baseCost;
        this.critRate = this.baseCritRate;
        // Adds defense/actionCost to critRate; the guard avoids dividing by zero or by a negative
        // cost. Defense 50 with cost 20 adds 2.
        if (this.actionCost > 0) {
            this.critRate = (short) (this.critRate + (this.defense / this.actionCost));
        }
        this.freezeChance = this.baseFreezeChance;
        this.freezeDuration = this.baseFreezeDuration;
        this.freezeResist = this.baseFreezeResist;
        this.burnChance = this.baseBurnChance;
        this.burnDuration = this.baseBurnDuration;
        this.burnResist = this.baseBurnResist;
        this.confuseChance = this.baseConfuseChance;
        this.confuseDuration = this.baseConfuseDuration;
        this.confuseResist = this.baseConfuseResist;
    }

    /**
     * Copies effective stats into the ...Value fields that hit, dodge and status rolls read.
     * Lowering maxHp here also lowers hp to the new cap.
     */
    public void clampStats() {
        this.hp = ResourceLoader.clamp(this.hp, 0, this.maxHp);
        this.mp = ResourceLoader.clamp(this.mp, 0, this.maxMp);
        this.rage = ResourceLoader.clamp(this.rage, 0, this.maxRage);
        this.attackValue = this.attack;
        this.maxAttackValue = this.maxAttack;
        this.defenseValue = this.defense;
        this.dodgeValue = this.dodge;
        this.critValue = this.crit;
        this.hitChanceValue = this.hitChance;
        this.damageCutValue = this.damageCut;
        this.freezeChanceValue = this.freezeChance;
        this.freezeDurationValue = this.freezeDuration;
        this.freezeResistValue = this.freezeResist;
        this.burnChanceValue = this.burnChance;
        this.burnDurationValue = this.burnDuration;
        this.burnResistValue = this.burnResist;
        this.confuseChanceValue = this.confuseChance;
        this.confuseDurationValue = this.confuseDuration;
        this.confuseResistValue = this.confuseResist;
    }

    /**
     * Each buff adds a flat part plus a percent of the value as it stands, so slot order matters.
     * With maxHp 100, a +10 flat buff and then a 10% buff give 110 and then 121. In the other
     * order they give 110 and then 120. attack and maxAttack both take their percent from
     * buff.buffAttackPercent.
     */
    public void applyEffect(Unit buff) {
        // Integer division truncates the percent part. A 10% buff on maxHp 105 adds 10.
        this.maxHp += (buff.hpBonus + ((buff.buffHpPercent * this.maxHp) / 100));
        this.maxMp += (buff.mpBonus + ((buff.buffMpPercent * this.maxMp) / 100));
        this.attack += (buff.attackBonus + ((buff.buffAttackPercent * this.attack) / 100));
        this.maxAttack += (buff.maxAttackBonus + ((buff.buffAttackPercent * this.maxAttack) / 100));
        this.defense += buff.buffDefense;
        this.dodge += buff.buffDodge;
        this.crit += buff.buffCrit;
        this.hitChance = (short) (this.hitChance + buff.hitChanceBonus);
        // The resist bonus array is read in freeze, burn, confuse order. An array shorter than 3
        // adds nothing.
        if (buff.resistBonuses != null && buff.resistBonuses.length >= 3) {
            this.freezeResist += buff.resistBonuses[0];
            this.burnResist += buff.resistBonuses[1];
            this.confuseResist += buff.resistBonuses[2];
        }
    }

    /**
     * Fills hp and mp to their current maxima, so recalcStats or refreshStats should run first.
     * Rage and buff slots are left as they are.
     */
    public void restoreFully() {
        this.canAct = true;
        this.hp = this.maxHp;
        this.mp = this.maxMp;
        this.buffTurns = -1;
        this.confusedTurns = 0;
        this.frozenTurns = 0;
        this.burningTurns = 0;
        clampStats();
    }

    /**
     * A downed unit comes back with a tenth of its maxima, so maxHp 250 gives hp 25. A standing
     * unit keeps its hp and mp, and only its statuses are cleared.
     */
    public void recover() {
        if (!this.canAct) {
            this.hp = this.maxHp / 10;
            this.mp = this.maxMp / 10;
        }
        this.canAct = true;
        this.buffTurns = -1;
        this.confusedTurns = 0;
        this.frozenTurns = 0;
        this.burningTurns = 0;
        clampStats();
    }

    /**
     * Resets stats to base without clearing buffSlots, so a later recalcStats brings the buff
     * effects back.
     */
    public void refreshStats() {
        applyBaseStats();
        clampStats();
    }

    /**
     * Each flag bit adds one veto: 2 when down, 4 when confused (confusedTurns), 8 when burning
     * (burningTurns), 16 when frozen. With flags 0 the result is always true.
     */
    public boolean canAct(int flags) {
        // This overload shares its name with the field canAct. Bit 2 checks that field.
        if (!this.canAct && (flags & 2) != 0) {
            return false;
        }
        if (this.confusedTurns > 0 && (flags & 4) != 0) {
            return false;
        }
        if (this.burningTurns > 0 && (flags & 8) != 0) {
            return false;
        }
        if (this.frozenTurns <= 0 || (flags & 16) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Runs once per round. Downed units are skipped, so their buffs do not tick. tickBuffs runs
     * before recalcStats so that expired buffs no longer count.
     */
    public void updateStatus() {
        if (this.canAct) {
            this.acted = false;
            this.highlighted = false;
            setAnimation(0);
            this.tookCrit = false;
            tickBuffs();
            recalcStats();
        }
    }

    /**
     * Returns 0 when the action was cancelled, 2 when the battle was lost, and 1 otherwise. A
     * downed or frozen unit skips its action but still has its status counters ticked.
     */
    public int takeTurn(Team ownTeam, Team foeTeam, boolean auto) {
        if (this.canAct && this.frozenTurns <= 0) {
            // A confused unit acts automatically against its own side.
            if (this.confusedTurns > 0) {
                auto = true;
                Team allies = ownTeam;
                ownTeam = foeTeam;
                foeTeam = allies;
            }
            // Hides any status overlay before the action animation plays.
            this.effectSprite.setPending(false);
            int result = performAction(ownTeam, foeTeam, auto);
            if (result != 1) {
                return result;
            }
            this.highlighted = false;
        }
        // A team that fled, for example through an escape item, skips all status ticking this
        // turn.
        if (ownTeam.fled) {
            this.acted = true;
            return 1;
        }
        // Confusion counts down after the action, so confusedTurns 2 covers two actions against
        // the unit's own side.
        if (this.confusedTurns > 0) {
            this.confusedTurns = (short) (this.confusedTurns - 1);
        }
        // Burn only ticks while the foe team has someone alive. The counter drops before the
        // damage check, so a burningTurns of 3 deals damage on 2 ticks.
        if (this.burningTurns > 0 && foeTeam.aliveCount() > 0) {
            this.burningTurns = (short) (this.burningTurns - 1);
            if (this.burningTurns > 0) {
                this.effectSprite.setState(2, true, false, true, false, this.posX, this.posY - this.spriteHeight);
                gainHp(-burnDamage);
                CharacterMenu.waitFrames(8);
                this.effectSprite.setPending(false);
                checkFallen(ownTeam, foeTeam, null);
                CharacterMenu.waitFrames(5);
            }
            // endAction runs after the burn damage, so a burn kill can end the battle, and a loss
            // goes through the same revive check as in performAction.
            Battle.instance.endAction();
            if (Battle.battleResult == 2) {
                handleDefeat();
            }
            if (Battle.battleResult == 2) {
                return 2;
            }
        }
        // Freeze counts down at the end of each skipped turn. frozenTurns 2 skips two turns, and
        // the unit acts on the third.
        if (this.frozenTurns > 0) {
            this.frozenTurns = (short) (this.frozenTurns - 1);
        }
        this.acted = true;
        return 1;
    }

    /**
     * Repeats the choose-and-act cycle until a handler returns true. A handler that returns false,
     * such as a cancelled target pick, a refused item or buyItems, brings the choice back. An
     * action number outside -1..6 also loops.
     */
    public int performAction(Team ownTeam, Team foeTeam, boolean auto) {
        boolean done = false;
        while (!done) {
            int action = chooseAction(auto);
            this.highlighted = false;
            switch (action) {
                case -1:
                    CharacterMenu.setBannerText("取消出手");
                    return 0;
                case 0:
                    CharacterMenu.setBannerText("普通攻击");
                    done = attackTarget(ownTeam, foeTeam, auto);
                    break;
                case 1:
                    CharacterMenu.setBannerText("防御状态");
                    done = defend();
                    break;
                case 2:
                    CharacterMenu.setBannerText("使用物品");
                    done = useItem(ownTeam, foeTeam, auto);
                    break;
                case 3:
                    CharacterMenu.setBannerText("释放技能");
                    done = useSkill(ownTeam, foeTeam, auto);
                    break;
                case 4:
                    CharacterMenu.setBannerText("商店购物");
                    done = buyItems(ownTeam);
                    break;
                case 5:
                    CharacterMenu.setBannerText("上古神力，破灭昆仑");
                    done = useAncientPower();
                    break;
                case 6:
                    CharacterMenu.setBannerText("未出手");
                    done = true;
                    break;
            }
            // endAction runs after every pass, including ones that did not finish the action.
            Battle.instance.endAction();
            if (Battle.battleResult == 2) {
                handleDefeat();
                // handleDefeat may have revived the party and reset battleResult to 0.
                if (Battle.battleResult == 2) {
                    return 2;
                }
            }
        }
        return 1;
    }

    /**
     * With licenseMode 1, a revive is offered only when battle flags 8, 64 and 512 are all clear
     * and confirmUpgrade returns true. Otherwise battleResult stays 2 and the loss stands. Any
     * other licenseMode always revives the party.
     */
    private void handleDefeat() {
        if (GameState.licenseMode == 1) {
            if ((Battle.battleFlags & 8) == 0 && (Battle.battleFlags & 64) == 0 && (Battle.battleFlags & 512) == 0 && CharacterMenu.confirmUpgrade(GameState.graphics, 7)) {
                GameState.reviveCount++;
                ((Team) GameState.party).state = 28;
                Battle.battleResult = 0;
            }
            return;
        }
        CharacterMenu.drawMessageBox(GameState.graphics, "试玩阶段，免费复活", 10, 3);
        GameState.party.revive();
        GameState.reviveCount++;
        ((Team) GameState.party).state = 28;
        Battle.battleResult = 0;
    }

    public abstract int chooseAction(boolean auto);

    /**
     * Only category 2 is checked. Costs are signed deltas, flat plus a percent of the current
     * value. hp 80 with -30 and -50% leaves 80 - 30 - 40 = 10, which is allowed.
     */
    public boolean canAfford(int category, Unit item) {
        if (category == 2) {
            if (this.hp + item.hpCost + ((item.hpCostPercent * this.hp) / 100) < 0) {
                this.message = "生命不足";
                return false;
            } else if (this.mp + item.mpCost + ((item.mpCostPercent * this.mp) / 100) < 0) {
                this.message = "精气不足";
                return false;
            } else if (this.rage + item.rageCost + ((item.rageCostPercent * this.rage) / 100) < 0) {
                this.message = "怒气不足";
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false only when target picking returns null, so performAction offers the choice
     * again. An empty target list returns true and uses up the turn with no attack.
     */
    public boolean attackTarget(Team ownTeam, Team foeTeam, boolean pickAuto) {
        CharacterMenu.setBannerText("选择被打的对象");
        BattleUnit[] targets;
        if (pickAuto) {
            targets = foeTeam.autoPickTargets(2, this, 1);
            CharacterMenu.waitFrames(8);
        } else {
            targets = foeTeam.pickTargets(2, this, 1);
        }
        if (targets == null) {
            return false;
        }
        if (targets.length > 0) {
            CharacterMenu.setBannerText(name + "开始攻击");
            // The facing is saved here and restored after the attack. A confused unit flips when
            // it stands closer to the screen's middle than its first target does.
            boolean facing = this.sprite.flipX;
            if (this.confusedTurns > 0) {
                int mid = GameScreen.screenWidth >> 1;
                if (Math.abs(this.posX - mid) < Math.abs(targets[0].posX - mid)) {
                    this.sprite.flipX = !this.sprite.flipX;
                }
            }
            setAnimation(12);
            animateApproach(targets[0]);
            // critValue is out of 10000, so 500 gives a 5% crit. Example: attack 40..60 rolls 50,
            // and a crit adds maxAttackValue 60 for 110.
            boolean crit = ResourceLoader.random(9999) < this.critValue;
            // Rolled once and shared by all targets. A crit adds maxAttackValue a second time.
            int amount = ResourceLoader.randomRange(this.attackValue, this.maxAttackValue) + (crit ? this.maxAttackValue : 0);
            setAnimation(crit ? 3 : 3);
            CharacterMenu.waitFrames(2);
            // The hit effect plays only on the first target, even when several are struck.
            targets[0].playEffect(crit ? 5 : 7);
            for (int i = 0; i < targets.length; i++) {
                targets[i].highlighted = false;
                hitUnit(targets[i], amount, crit);
            }
            // The crit flash plays only when the first target did not dodge.
            if (crit && !targets[0].missed) {
                CharacterMenu.startFlash(3, 16711680);
            }
            waitForAnimations(targets);
            CharacterMenu.setBannerText(null);
            // checkFallen runs only after the animations finish, so downed units fall after the
            // hit shows.
            for (int i = 0; i < targets.length; i++) {
                targets[i].checkFallen(foeTeam, ownTeam, this);
            }
            this.sprite.flipX = facing;
            CharacterMenu.waitFrames(5);
        }
        return true;
    }

    /**
     * Re-defending refreshes the one-turn buff rather than stacking it, because addBuff matches on
     * the id 71 and the key -1.
     */
    public boolean defend() {
        // A one-turn buff is counted to 0 by the next updateStatus and then removed.
        addBuff(71, 1, (short) -1);
        recalcStats();
        setAnimation(5);
        playEffect(12);
        CharacterMenu.waitFrames(5);
        return true;
    }

    /**
     * missed is set first. gainHp clears it on a hit, so only a miss leaves it set for paint
     * to show.
     */
    public void hitUnit(BattleUnit target, int amount, boolean crit) {
        target.missed = true;
        // damageTimer is set before the rolls so that a miss also shows its text for 5 frames.
        target.damageTimer = 5;
        // Hit chance in percent, compared against random(99): hitChance plus a third of the
        // agility gap. For example, 90 + (30 - 15)/3 = 95.
        this.hitChanceValue = (short) (this.hitChance + ((this.agility - target.agility) / 3));
        // Under battle flag 64 an attacker that is a Combatant gets 999. That passes the hit roll
        // and, through the >= 999 test below, skips the dodge roll too.
        if ((Battle.battleFlags & 64) != 0 && (this instanceof Combatant)) {
            this.hitChanceValue = 999;
        }
        if (ResourceLoader.random(99) < this.hitChanceValue) {
            // A frozen target is always hit. Otherwise the dodge roll must reach the target's
            // dodgeValue.
            if (this.hitChanceValue >= 999 || ResourceLoader.random(9999) >= target.dodgeValue || target.frozenTurns > 0) {
                // Reduction is damageCutValue plus defenseValue/defenseDivisor in percent, so
                // defenseDivisor must be non-zero. Amount 200 with 20, 30 and 10 gives
                // 200*(100-20-3)/100 = 154. The result is never below 1.
                int damage = (amount * (100 - target.damageCutValue - (target.defenseValue / target.defenseDivisor))) / 100;
                if (damage <= 0) {
                    damage = 1;
                }
                target.tookCrit = crit;
                target.gainHp(-damage);
                // The rage gain doubles to 10 when this unit's tookCrit flag, set by a crit it
                // took, is on.
                if (!this.tookCrit) {
                    gainRage(5);
                    target.gainRage(5);
                } else {
                    gainRage(10);
                    target.gainRage(10);
                }
                // Extra rage scales with the share of maxHp lost. With maxRage 100, damage 40 and
                // maxHp 200, it adds (20 × 50)/100 = 10 on top of the flat gain.
                target.gainRage(((target.maxRage * damage) / target.maxHp) * 50 / 100);
                // Statuses are rolled even when this hit downed the target.
                target.applyStatusEffects(this, damage);
                target.setAnimation(1);
                target.playEffect(6);
                return;
            }
            // A dodge shows a banner. A failed hit roll below shows no banner, only the miss text.
            target.setAnimation(2);
            CharacterMenu.setBannerText(target.name + "躲过攻击");
            return;
        }
        target.setAnimation(2);
    }

    /**
     * Only stores the damage in lastDamage. useSkill applies it later with gainHp, after the
     * animation has played.
     */
    public void skillHit(BattleUnit target, int amount, boolean crit, Unit skill) {
        target.playEffect(skill.targetEffect);
        // Under battle flag 64 a Combatant caster's hitChanceValue is raised past what any dodge
        // roll can beat. Otherwise the test uses whatever clampStats or hitUnit last stored.
        if ((Battle.battleFlags & 64) != 0 && (this instanceof Combatant)) {
            this.hitChanceValue = 999;
        }
        // Hits when the target is frozen, when the skill costs rage (costKind 1), or when
        // hitChanceValue × 100 − dodgeValue reaches the roll. For example, 90 and 1500 give 7500
        // out of 10000.
        if (target.frozenTurns > 0 || (this.hitChanceValue * 100) - target.dodgeValue >= ResourceLoader.random(9999) || skill.costKind == 1) {
            int damage = (amount * (100 - target.damageCutValue - (target.defenseValue / target.defenseDivisor))) / 100;
            if (damage <= 0) {
                damage = 1;
            }
            // Rage uses the same share-of-maxHp formula as hitUnit.
            target.gainRage(((target.maxRage * Math.abs(damage)) / target.maxHp) * 50 / 100);
            target.tookCrit = crit;
            target.lastDamage = -damage;
            target.applySkillEffects(skill, damage);
            return;
        }
        target.missed = true;
    }

    /**
     * Under battle flag 64 a Combatant takes no hp change, but lastDamage and the timer are still
     * set, so the number still shows.
     */
    public void gainHp(int amount) {
        if ((Battle.battleFlags & 64) == 0 || !(this instanceof Combatant)) {
            this.hp += amount;
        }
        this.lastDamage = amount;
        // Reaching 0 strips all timed buffs, clears every status and marks the unit down.
        if (this.hp <= 0) {
            this.hp = 0;
            removeBuffsOfKind(true);
            removeBuffsOfKind(false);
            this.canAct = false;
        } else if (this.hp > this.maxHp) {
            // On overheal, lastDamage shows the real gain. Healing 30 at hp 90 of 100 shows +10.
            this.lastDamage -= this.hp - this.maxHp;
            this.hp = this.maxHp;
        }
        this.missed = false;
        this.damageTimer = 5;
    }

    public abstract void checkFallen(Team allies, Team enemies, BattleUnit actor);

    /**
     * Runs on the victim, with the attacker as the argument. Freeze, burn and confusion are rolled
     * independently. Freeze chance is lowered by the victim's freezeResistValue, and confusion
     * chance by its confuseResistValue.
     */
    public void applyStatusEffects(BattleUnit attacker, int damage) {
        // With a freeze chance of 30 and a victim resist of 10, the roll must come under 20. Burn
        // below has no resist term.
        if (ResourceLoader.random(99) < attacker.freezeChanceValue - this.freezeResistValue) {
            this.frozenTurns = attacker.freezeDurationValue;
            CharacterMenu.setBannerText(this.name + "冰冻" + this.frozenTurns + "回合");
        }
        if (ResourceLoader.random(99) < attacker.burnChanceValue) {
            // Damage still owed from an earlier burn is carried over and spread across the new
            // duration. With 2 turns left at 10, 20 is owed. A new burn of 3 turns after 50 damage
            // gives (20 + 50×3×20/100)/3 = 50/3 = 16 per tick.
            int owedDamage = this.burningTurns * burnDamage;
            this.burningTurns = attacker.burnDurationValue;
            burnDamage = owedDamage + (((damage * attacker.burnDurationValue) * 20) / 100);
            burnDamage /= this.burningTurns;
            CharacterMenu.setBannerText(this.name + "灼烧" + this.burningTurns + "回合");
        }
        if (ResourceLoader.random(99) < attacker.confuseChanceValue - this.confuseResistValue) {
            this.confusedTurns = attacker.confuseDurationValue;
            CharacterMenu.setBannerText(this.name + "混乱" + this.confusedTurns + "回合");
        }
    }

    /**
     * skill.effectKind picks the effect: 1 freeze, 2 burn, 3 confuse, 4 add passive buffs, 5
     * strip buffs. effectTurns is the duration, and a value of 0 or less disables all of them.
     * Types 1 to 3 first need a resist roll above the victim's matching stat, then a success roll
     * under effectChance.
     */
    public void applySkillEffects(Unit skill, int damage) {
        if (skill.effectTurns <= 0) {
            return;
        }
        // Types 1 to 3 form an else-if chain, so a skill applies at most one of them.
        if (skill.effectKind == 1 && ResourceLoader.random(99) > this.freezeResistValue && ResourceLoader.random(99) < skill.effectChance) {
            this.frozenTurns = skill.effectTurns;
            CharacterMenu.setBannerText(this.name + "冰冻" + this.frozenTurns + "回合");
        } else if (skill.effectKind == 2 && ResourceLoader.random(99) > this.burnResistValue && ResourceLoader.random(99) < skill.effectChance) {
            int owedDamage = this.burningTurns * burnDamage;
            this.burningTurns = skill.effectTurns;
            burnDamage = owedDamage + (((damage * skill.effectTurns) * 20) / 100);
            burnDamage /= this.burningTurns;
            CharacterMenu.setBannerText(this.name + "灼烧" + this.burningTurns + "回合");
        } else if (skill.effectKind == 3 && ResourceLoader.random(99) > this.confuseResistValue && ResourceLoader.random(99) < skill.effectChance) {
            this.confusedTurns = skill.effectTurns;
            CharacterMenu.setBannerText(this.name + "混乱" + this.confusedTurns + "回合");
        }
        short duration = skill.effectTurns;
        if (skill.effectKind == 4) {
            for (int i = 0; i < skill.passiveIds.length; i++) {
                // The buff key is the skill's id, so recasting the same skill refreshes these
                // buffs instead of stacking them.
                addBuff(skill.passiveIds[i], duration, skill.id);
            }
            recalcStats();
        }
        if (skill.effectKind == 5) {
            // Type 5 removes only positive timed buffs, and statuses stay.
            removeBuffsOfKind(true);
            recalcStats();
        }
    }

    /**
     * Hides every sprite on a side and then shows only the caster or the main target. With
     * movesToSide, the caster moves aside, and so does the main target when spotlightTarget is
     * set.
     */
    public void setUpSpotlight(Unit skill, Team sourceTeam, Team targetTeam, BattleUnit mainTarget) {
        CharacterMenu.setBlackout(skill.blackout);
        if (skill.spotlightCaster) {
            for (int i = 0; i < sourceTeam.members.length; i++) {
                sourceTeam.members[i].sprite.setActive(false);
            }
            this.sprite.setActive(true);
        }
        if (skill.spotlightTarget) {
            for (int i = 0; i < targetTeam.members.length; i++) {
                targetTeam.members[i].sprite.setActive(false);
            }
            if (skill.movesToSide) {
                mainTarget.moveToSide();
            }
            mainTarget.sprite.setActive(true);
        }
        if (skill.movesToSide) {
            moveToSide();
        }
    }

    public void animateApproach(BattleUnit target) {
        if (target != null) {
            int dx = target.posX - this.posX;
            int dy = target.posY - this.posY;
            // The distance left between the two sprites' edges, minus 10 pixels. With dx 100 and
            // widths 30 and 20: 100 − 15 − 10 − 10 = 65.
            int adjustedX = (Math.abs(dx) - (target.spriteWidth / 2)) - (this.spriteWidth / 2);
            if (dx > 0) {
                adjustedX -= 10;
            } else {
                adjustedX = (adjustedX - 10) * -1;
            }
            // Three frames place the sprite at steps 0, 1 and 2 of half the distance. The last one
            // reaches 64 of 65 in the example. Only the sprite moves and the home position stays.
            int stepX = adjustedX >> 1;
            int stepY = dy >> 1;
            for (int i = 0; i < 3; i++) {
                this.sprite.posX = this.posX + ResourceLoader.clamp(stepX * i, 0, adjustedX);
                this.sprite.posY = this.posY + ResourceLoader.clamp(stepY * i, 0, dy) + 1;
                CharacterMenu.waitFrames(1);
            }
        }
    }

    /**
     * Units on the left half go to a quarter of the width, others to the mirrored spot, at 3/5 of
     * the height. The effectSprite follows, so effects play at the new spot.
     */
    private void moveToSide() {
        int sideX = GameScreen.screenWidth / 4;
        int sideY = (GameScreen.screenHeight * 3) / 5;
        if (this.posX < GameScreen.screenWidth / 2) {
            this.sprite.posX = sideX;
            this.sprite.posY = sideY;
            this.effectSprite.posX = this.sprite.posX;
            this.effectSprite.posY = this.sprite.posY;
            return;
        }
        this.sprite.posX = GameScreen.screenWidth - sideX;
        this.sprite.posY = sideY;
        this.effectSprite.posX = this.sprite.posX;
        this.effectSprite.posY = this.sprite.posY;
    }

    /**
     * Polls for at most 31 frames. It stops once the caster's animation has finished and no target
     * effect is still playing. Finished target bodies go back to animation 0 along the way.
     */
    private void waitForAnimations(BattleUnit[] targets) {
        int count = 0;
        boolean done = false;
        while (!done && count <= 30) {
            CharacterMenu.waitFrames(1);
            if (this.sprite.animFinished) {
                setAnimation(0);
                done = true;
            }
            for (int i = 0; i < targets.length; i++) {
                if (targets[i].sprite.animFinished) {
                    targets[i].setAnimation(0);
                }
                if (targets[i].effectSprite.pending && !targets[i].effectSprite.animFinished) {
                    done = false;
                }
            }
            count++;
        }
        // The wait is then extended by the first target's damageTimer so its number can finish.
        CharacterMenu.waitFrames(targets[0].damageTimer);
    }

    /**
     * Type 0 restores hp, mp and rage as a percent of max plus a flat amount, and only to standing
     * units unless revives is set. A revive also clears status and, unless endsTurn, lets
     * every team member act again. Type 2 cures the flagged statuses, and escapes sets the team's
     * escape flag.
     */
    public boolean useItemOn(Team ownTeam, Unit item) {
        // Returns false for item kinds other than 0 and 2. In kind 0, rank is the rage percent and
        // mp is the flat mp amount.
        boolean used = false;
        switch (item.kind) {
            case 0:
                if (item.revives || this.canAct) {
                    gainHp((this.maxHp * item.hpRestorePercent) / 100 + item.hpRestore);
                    gainMp((this.maxMp * item.mpRestorePercent) / 100 + item.mp);
                    gainRage((this.maxRage * item.rank) / 100 + item.rageRestore);
                }
                if (item.revives) {
                    this.canAct = true;
                    this.buffTurns = -1;
                    this.confusedTurns = 0;
                    this.frozenTurns = 0;
                    this.burningTurns = 0;
                    if (!item.endsTurn && ownTeam.members != null) {
                        for (int i = 0; i < ownTeam.members.length; i++) {
                            ownTeam.members[i].acted = false;
                        }
                    }
                }
                used = true;
                break;
            case 2:
                if (item.curesFreeze) {
                    this.frozenTurns = 0;
                }
                if (item.curesBurn) {
                    this.burningTurns = 0;
                }
                if (item.curesConfusion) {
                    this.confusedTurns = 0;
                }
                if (item.escapes) {
                    ownTeam.fled = true;
                }
                used = true;
                break;
        }
        return used;
    }

    /**
     * A drop to 0 keeps the requested amount in lastMpChange. An overflow cuts it to the real
     * gain, as gainHp does.
     */
    public void gainMp(int amount) {
        this.mp += amount;
        this.lastMpChange = amount;
        if (this.mp <= 0) {
            this.mp = 0;
        } else if (this.mp > this.maxMp) {
            this.lastMpChange -= this.mp - this.maxMp;
            this.mp = this.maxMp;
        }
        this.mp = ResourceLoader.clamp(this.mp, 0, this.maxMp);
        this.missed = false;
        this.mpTimer = 5;
    }

    /**
     * The rage delta is corrected only for overflow. A loss below 0 is clamped, but lastRageChange
     * still holds the full amount.
     */
    public void gainRage(int amount) {
        this.rage += amount;
        this.lastRageChange = amount;
        if (this.rage > this.maxRage) {
            this.lastRageChange -= this.rage - this.maxRage;
            this.rage = this.maxRage;
        }
        this.rage = ResourceLoader.clamp(this.rage, 0, this.maxRage);
    }

    /**
     * Items flagged escapes are escape items, refused under battle flag 4. Items with this name
     * prefix trigger the enemy team, refused under flag 64. Everything else is targeted. The item
     * is removed only after targets are confirmed, so cancelling does not use it up.
     */
    public boolean useItem(Team ownTeam, Team foeTeam, boolean pickAuto) {
        // pickItem(5) returning null counts as a cancel, and performAction asks again.
        CharacterMenu.setBannerText("选择物品");
        Unit item = CharacterMenu.pickItem(5);
        if (item == null) {
            return false;
        }
        CharacterMenu.setBannerText("使用物品" + item.name);
        if (item.escapes) {
            if ((Battle.battleFlags & 4) != 0) {
                CharacterMenu.drawMessageBox(GameState.graphics, "不允许逃跑", -1, 3);
                return false;
            }
            // useItemOn sets ownTeam.fled for an escape item, so takeTurn ends the turn without
            // ticking statuses.
            useItemOn(ownTeam, item);
            GameState.party.removeItem(item.id, 1);
            setAnimation(5);
            playEffect(9);
            // Waits out the full length of the effect just started before returning to idle.
            CharacterMenu.waitFrames(this.effectSprite.totalDuration());
            setAnimation(0);
            CharacterMenu.waitFrames(2);
            return true;
        } else if (item.name.startsWith("印度")) {
            if ((Battle.battleFlags & 64) != 0) {
                CharacterMenu.drawMessageBox(GameState.graphics, "本次战斗不可使用", 10, 0);
                return false;
            }
            CharacterMenu.drawMessageBox(GameState.graphics, "使用" + item.name, 10, 0);
            // The enemy team is triggered with this unit as the argument, and no targets are
            // picked.
            Battle.instance.enemyTeam.trigger(this);
            GameState.party.removeItem(item.id, 1);
            setAnimation(5);
            playEffect(9);
            CharacterMenu.waitFrames(this.effectSprite.totalDuration());
            setAnimation(0);
            CharacterMenu.waitFrames(5);
            return true;
        } else {
            BattleUnit[] targets = selectTargets(ownTeam, foeTeam, pickAuto, item);
            if (targets == null) {
                return false;
            }
            if (targets.length == 0) {
                return false;
            }
            GameState.party.removeItem(item.id, 1);
            setAnimation(5);
            for (int i = 0; i < targets.length; i++) {
                targets[i].useItemOn(ownTeam, item);
                // The hp and mp timers are set only for items that restore them, so other items
                // show no numbers.
                if (item.hpRestorePercent > 0 || item.hpRestore > 0) {
                    targets[i].damageTimer = 5;
                }
                if (item.mpRestorePercent > 0 || item.mp > 0) {
                    targets[i].mpTimer = 5;
                }
                targets[i].playEffect(9);
            }
            waitForAnimations(targets);
            // false lets performAction prompt again, so an item whose endsTurn is false does not
            // end the turn.
            return item.endsTurn;
        }
    }

    /**
     * Only one overlay is shown, with freeze first, then confusion, then burn. The freeze overlay
     * sits at the feet and the others above the head. Downed units are left untouched.
     */
    public void drawStatus() {
        if (this.canAct) {
            if (this.frozenTurns > 0) {
                this.effectSprite.setState(4, true, false, true, false, this.posX, this.posY);
            } else if (this.confusedTurns > 0) {
                this.effectSprite.setState(3, true, false, true, false, this.posX, this.posY - this.spriteHeight);
            } else if (this.burningTurns > 0) {
                this.effectSprite.setState(2, true, false, true, false, this.posX, this.posY - this.spriteHeight);
            } else {
                this.effectSprite.setPending(false);
            }
        }
    }

    /**
     * A revive on a downed unit strips its buffs before standing it up. buffMode 1 adds the
     * passive buffs for buffTurns turns, and 2 strips the buffs of kind false.
     */
    public void applySupportSkill(Unit skill) {
        // Heals first, then handles a revive, buffs, and stripping. On a downed unit without
        // revives, the heal raises hp but the unit stays down.
        gainHp((this.maxHp * skill.hpPercent) / 100 + skill.healHp);
        gainMp((this.maxMp * skill.mpPercent) / 100 + skill.healMp);
        if (skill.revives) {
            if (!this.canAct) {
                removeBuffsOfKind(true);
                removeBuffsOfKind(false);
                recalcStats();
            }
            this.canAct = true;
            this.buffTurns = -1;
            this.confusedTurns = 0;
            this.frozenTurns = 0;
            this.burningTurns = 0;
        }
        // Only buffMode 1 adds buffs. A negative skill.buffTurns makes them permanent until
        // clearBuffs.
        if (skill.buffMode > 0 && skill.buffMode < 2) {
            this.buffTurns = skill.buffTurns;
            for (int i = 0; i < skill.passiveIds.length; i++) {
                addBuff(skill.passiveIds[i], this.buffTurns, skill.id);
            }
            recalcStats();
        }
        if (skill.buffMode == 2) {
            removeBuffsOfKind(false);
            recalcStats();
        }
    }

    /**
     * Returns false on a cancel or an unaffordable cost, which sends performAction back to the
     * choice. Costs are charged only after targets are confirmed.
     */
    public boolean useSkill(Team ownTeam, Team foeTeam, boolean pickAuto) {
        CharacterMenu.setBannerText("选择技能");
        Unit skill = chooseSkill(ownTeam, pickAuto, 2);
        if (skill == null) {
            return false;
        }
        switch (skill.costKind) {
            case 0:
                // mp must be non-zero and cover the absolute percent and flat costs. With mp 50,
                // 20% and 10 need 10 + 10 = 20, which passes. A costKind outside 0 and 1 is not
                // checked.
                if (Math.abs((skill.mpCostPercent * this.mp) / 100) + Math.abs(skill.mpCost) <= this.mp && this.mp != 0) {
                    break;
                }
                CharacterMenu.showDialog("精气不够");
                return false;
            case 1:
                if (Math.abs((skill.rageCostPercent * this.rage) / 100) + Math.abs(skill.rageCost) <= this.rage && this.rage != 0) {
                    break;
                }
                CharacterMenu.showDialog("怒气不够");
                return false;
        }
        BattleUnit[] targets = selectTargets(ownTeam, foeTeam, pickAuto, skill);
        if (targets == null) {
            return false;
        }
        if (targets.length <= 0) {
            return false;
        }
        // The hp cost is skipped when zero so that gainHp does not reset the damage display.
        if (!(skill.hpCostPercent == 0 && skill.hpCost == 0)) {
            gainHp((skill.hpCostPercent * this.hp) / 100 + skill.hpCost);
        }
        // Costs are signed deltas applied like heals, so negative values spend.
        gainMp((skill.mpCostPercent * this.mp) / 100 + skill.mpCost);
        gainRage((skill.rageCostPercent * this.rage) / 100 + skill.rageCost);
        CharacterMenu.setBannerText("使用技能" + skill.name);
        for (int i = 0; i < targets.length; i++) {
            targets[i].highlighted = false;
        }
        setAnimation(8);
        playEffect(skill.casterEffect);
        // Waits half the caster's animation before the hit is resolved.
        CharacterMenu.waitFrames(this.sprite.totalDuration() / 2);
        // spotlightTiming 2 sets up the spotlight before the hit; spotlightTiming 1 sets it up
        // after the effects.
        if (skill.spotlightTiming == 2) {
            setUpSpotlight(skill, ownTeam, foeTeam, targets[0]);
        }
        if (skill.kind == 0) {
            boolean crit = ResourceLoader.random(9999) < this.critValue;
            int base = ResourceLoader.randomRange(this.attackValue, this.maxAttackValue) + (crit ? this.maxAttackValue : 0);
            // Scales the rolled base by (100 + damagePercent)% and adds damageBonus. Base 80 with
            // 50 and 10 gives 130.
            int amount = (((skill.damagePercent + 100) * base) / 100) + skill.damageBonus;
            // The caster gains rage only from skills that do not spend it.
            if (skill.rageCost >= 0 && skill.rageCostPercent >= 0) {
                if (!this.tookCrit) {
                    gainRage(5);
                } else {
                    gainRage(10);
                }
            }
            for (int i = 0; i < targets.length; i++) {
                skillHit(targets[i], amount, crit, skill);
                // The target's rage gain is doubled by the caster's tookCrit, not the target's.
                if (!this.tookCrit) {
                    targets[i].gainRage(5);
                } else {
                    targets[i].gainRage(10);
                }
            }
        } else if (skill.kind == 1) {
            // Support skills wait half the caster's effect before applying.
            CharacterMenu.waitFrames(this.effectSprite.totalDuration() / 2);
            for (int i = 0; i < targets.length; i++) {
                targets[i].applySupportSkill(skill);
                targets[i].playEffect(skill.targetEffect);
            }
        }
        // Read before the waits, so that the two waits together last the target's effect length:
        // effectDelay first, then duration minus effectDelay.
        int duration = targets[0].effectSprite.totalDuration();
        CharacterMenu.waitFrames(skill.effectDelay);
        if (skill.spotlightTiming == 1) {
            setUpSpotlight(skill, ownTeam, foeTeam, targets[0]);
        }
        // shakeMode 1 to 3 pass the flag pairs (true, false), (false, true) and (true, true). Any
        // other value does not shake.
        if (skill.shakeMode == 1) {
            CharacterMenu.startShake(true, false);
        } else if (skill.shakeMode == 2) {
            CharacterMenu.startShake(false, true);
        } else if (skill.shakeMode == 3) {
            CharacterMenu.startShake(true, true);
        }
        if (skill.flashMode == 1) {
            CharacterMenu.startFlash(1, 16711680);
        } else if (skill.flashMode == 2) {
            CharacterMenu.startFlash(1, 16711680);
        } else if (skill.flashMode == 3) {
            CharacterMenu.startFlash(2, 16711680);
            // Flash modes 3 and 4 store CharacterMenu.战场背景级别 in 退出级别 and then set it to 5.
            CharacterMenu.退出级别 = CharacterMenu.战场背景级别;
            CharacterMenu.战场背景级别 = 5;
        } else if (skill.flashMode == 4) {
            CharacterMenu.startFlash(2, 16711680);
            CharacterMenu.退出级别 = CharacterMenu.战场背景级别;
            CharacterMenu.战场背景级别 = 5;
        }
        CharacterMenu.waitFrames(duration - skill.effectDelay);
        // Skill damage lands only after the effect has played, by applying the negative lastDamage
        // that skillHit stored.
        if (skill.kind == 0) {
            for (int i = 0; i < targets.length; i++) {
                targets[i].gainHp(targets[i].lastDamage);
                targets[i].checkFallen(foeTeam, ownTeam, this);
            }
        }
        CharacterMenu.setBlackout(false);
        CharacterMenu.waitFrames(2);
        Battle.instance.resetUnits();
        return true;
    }

    /**
     * Refused under battle flag 64 or when licenseMode is not 1. Otherwise the enemy team is
     * triggered only when drawIfAvailable returns true.
     */
    public boolean useAncientPower() {
        if ((Battle.battleFlags & 64) != 0) {
            CharacterMenu.drawMessageBox(GameState.graphics, "上古神力使用无效", -1, 3);
            return false;
        } else if (GameState.licenseMode != 1) {
            CharacterMenu.showDialog("由于剧情需要|暂时无法使用");
            return false;
        } else if (CharacterMenu.drawIfAvailable(GameState.graphics, 5)) {
            Battle.instance.enemyTeam.trigger(this);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns false, so after the shop closes performAction offers the choice again and the turn
     * is not used.
     */
    public boolean buyItems(Team player) {
        CharacterMenu.pickItem(4);
        return false;
    }

    /**
     * The body and hp bar are drawn only while the sprite is pending and active. A hidden body
     * also hides its cursor.
     */
    public void paint(Graphics g) {
        if (this.sprite.pending && this.sprite.active) {
            this.sprite.draw(g, 0, 0);
            if (this instanceof Combatant) {
                int width = 20;
                // Graphics.setColor takes RGB values: 3355443 is 0x333333 for the outline and
                // 16711680 is 0xFF0000 for the fill. The fill is hp × 20 / maxHp wide, so hp 150
                // of 300 fills 10 pixels.
                g.setColor(3355443);
                g.drawRect((this.sprite.posX - (width / 2)) - 1, (this.sprite.posY - this.spriteHeight) - 5, width + 1, 3);
                g.setColor(16711680);
                g.fillRect(this.sprite.posX - (width / 2), (this.sprite.posY - this.spriteHeight) - 4, (this.hp * width) / this.maxHp, 2);
            }
        } else {
            this.cursorSprite.pending = false;
            this.cursorSprite.active = false;
        }
        if (this.effectSprite.pending) {
            this.effectSprite.draw(g, 0, 0);
            this.effectSprite.advanceFrame();
        }
        if (this.highlighted) {
            this.cursorSprite.pending = true;
            this.cursorSprite.active = true;
            this.cursorSprite.loop = true;
            this.cursorSprite.draw(g, 0, 0);
            this.cursorSprite.advanceFrame();
        }
        if (this.damageTimer > 0) {
            if (this.missed) {
                CharacterMenu.drawNumberSprites(g, "闪避", this.posX, ((this.posY - this.spriteHeight) - 30) + this.damageTimer, !this.tookCrit);
            } else if (this.lastDamage != 0) {
                String text = (this.lastDamage > 0 ? '+' : '-') + String.valueOf(Math.abs(this.lastDamage));
                CharacterMenu.drawNumberSprites(g, text, this.posX, ((this.posY - this.spriteHeight) - 20) + this.damageTimer, !this.tookCrit);
            }
            this.damageTimer--;
        }
        if (this.mpTimer > 0) {
            // mp numbers are shown only for gains. A loss still counts the timer down but draws
            // nothing.
            if (this.lastMpChange > 0) {
                String text = (this.lastMpChange > 0 ? '+' : '-') + String.valueOf(Math.abs(this.lastMpChange));
                CharacterMenu.drawNumberSprites(g, text, this.posX, ((this.posY - this.spriteHeight) - 20) + this.mpTimer, !this.tookCrit);
            }
            this.mpTimer--;
        }
        // A frozen body does not advance its frames, so its pose holds.
        if (this.frozenTurns <= 0) {
            this.sprite.advanceFrame();
        }
    }

    public void playEffect(int effect) {
        // The effect plays at the sprite's current spot, so it follows a unit that has moved aside
        // or stepped toward a target.
        this.effectSprite.setState(effect, true, true, false, false, this.sprite.posX, this.sprite.posY);
    }

    /**
     * Shifts later entries left so that slots stay without gaps. index must be below buffCount.
     */
    public void removeBuff(int index) {
        this.buffSlots[index] = null;
        for (int i = index; i < this.buffCount - 1; i++) {
            this.buffSlots[i] = this.buffSlots[i + 1];
        }
        this.buffCount--;
        this.buffSlots[this.buffCount] = null;
    }

    public void tickBuffs() {
        // Walks from the end so that the shift in removeBuff never skips an unvisited slot. A buff
        // added with 1 turn is removed on the next tick.
        for (int i = this.buffCount - 1; i >= 0; i--) {
            if (this.buffSlots[i].turnsLeft > 0) {
                this.buffSlots[i].turnsLeft--;
            }
            if (this.buffSlots[i].turnsLeft == 0) {
                removeBuff(i);
            }
        }
    }

    public void recalcStats() {
        // A rise in maxHp scales hp with it, so hp 50 of 100 becomes 75 of 150. A drop only caps
        // hp. A standing unit is never left at 0 by a recalculation.
        int oldMaxHp = this.maxHp;
        int oldHp = this.hp;
        applyBaseStats();
        for (int i = 0; i < this.buffCount; i++) {
            applyEffect(this.buffSlots[i]);
        }
        // maxHp and maxMp are kept at least 1, so the later divisions by maxHp in hitUnit,
        // skillHit and paint have a non-zero divisor.
        if (this.maxHp <= 1) {
            this.maxHp = 1;
        }
        if (this.maxHp > oldMaxHp && oldMaxHp > 0) {
            this.hp = (this.maxHp * oldHp) / oldMaxHp;
        }
        if (this.hp <= 0 && oldHp > 0) {
            this.hp = 1;
        }
        if (this.hp > this.maxHp) {
            this.hp = this.maxHp;
        }
        if (this.maxMp <= 1) {
            this.maxMp = 1;
        }
        if (this.mp > this.maxMp) {
            this.mp = this.maxMp;
        }
        clampStats();
    }

    /**
     * Removes only timed buffs whose positive matches the flag. Passing false also clears burn,
     * confusion and freeze.
     */
    public void removeBuffsOfKind(boolean positive) {
        // Walks backward for the same reason as tickBuffs. Buffs with a negative duration are
        // never removed here.
        for (int i = this.buffCount - 1; i >= 0; i--) {
            if (this.buffSlots[i].turnsLeft > 0 && positive == this.buffSlots[i].positive) {
                removeBuff(i);
            }
        }
        if (!positive) {
            this.burningTurns = 0;
            this.confusedTurns = 0;
            this.frozenTurns = 0;
        }
    }

    /**
     * Removes every buff, including permanent ones, and recomputes stats at once.
     */
    public void clearBuffs() {
        for (int i = 0; i < this.buffCount; i++) {
            this.buffSlots[i] = null;
        }
        this.buffCount = 0;
        recalcStats();
    }

    /**
     * Zero turns add nothing. A buff with the same id and the same key (the third argument,
     * kept in sourceId) replaces the old one with a fresh duration instead of stacking. When
     * all 24 slots are full, a new buff is dropped.
     */
    public void addBuff(int buffId, int turns, short key) {
        if (turns != 0) {
            // Category 2 of ItemRegistry.create produces the buff record. A match is replaced by
            // this fresh object, so nothing from the old buff carries over.
            Unit buff = ItemRegistry.create(2, buffId);
            buff.sourceId = key;
            for (int i = 0; i < this.buffCount; i++) {
                if (buff.sourceId == this.buffSlots[i].sourceId && buff.id == this.buffSlots[i].id) {
                    this.buffSlots[i] = buff;
                    this.buffSlots[i].turnsLeft = turns;
                    return;
                }
            }
            if (this.buffCount < 24) {
                this.buffSlots[this.buffCount] = buff;
                this.buffSlots[this.buffCount].turnsLeft = turns;
                this.buffCount++;
            }
        }
    }

    /**
     * targetScope 0 to 2 target the own team and 3 to 5 the enemy: one unit, skill.range units,
     * or the whole team picked automatically.
     */
    public BattleUnit[] selectTargets(Team ownTeam, Team enemyTeam, boolean auto, Unit skill) {
        // Items pass through here as well as skills. Bit 2 is set in the picking flags unless the
        // skill or item revives, the same bit that canAct(int) uses to veto downed units.
        int flags = 0;
        int count = 1;
        Team targetTeam = null;
        switch (skill.targetScope) {
            case 0:
                targetTeam = ownTeam;
                count = 1;
                break;
            case 1:
                targetTeam = ownTeam;
                count = skill.range;
                break;
            case 2:
                targetTeam = ownTeam;
                count = ownTeam.members.length;
                // Whole-team scopes always pick automatically, even when the player is choosing.
                auto = true;
                break;
            case 3:
                targetTeam = enemyTeam;
                count = 1;
                break;
            case 4:
                targetTeam = enemyTeam;
                count = skill.range;
                break;
            case 5:
                targetTeam = enemyTeam;
                count = enemyTeam.members.length;
                auto = true;
                break;
        }
        if (!skill.revives) {
            flags |= 2;
        }
        if (auto) {
            return targetTeam.autoPickTargets(flags, null, count);
        }
        return targetTeam.pickTargets(flags, null, count);
    }
}
