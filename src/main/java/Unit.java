/**
 * Holds one record of public, freely writable fields that start at zero, false or null, except
 * alive at true and action at -1. Its only behaviour is toString, which returns name. The two
 * static offsets are shared by every instance rather than stored per record.
 */
public class Unit {
    public byte type = 0;
    /**
     * Short fields hold -32768 to 32767; a larger int cast into one wraps, so 40000 becomes
     * -25536.
     */
    public short count = 0;
    public int hp = 0;
    public int turnsLeft = 0;
    public boolean alive = true;
    /**
     * Static, so a change here is seen by every Unit at once.
     */
    public static int xOffset = 0;
    public static int yOffset = 0;
    public String name = null;
    /**
     * Byte fields such as kind, levelNeeded and range hold only -128 to 127. A larger int cast into
     * one wraps, so 200 becomes -56.
     */
    public byte kind = 0;
    public String description = null;
    public short id = 0;
    public byte levelNeeded = 0;
    public short buyPrice = 0;
    public short sellPrice = 0;
    public short icon = 0;
    public short magic = 0;
    public byte targetScope = 0;
    public byte range = 0;
    public boolean endsTurn = false;
    public boolean revives = false;
    /**
     * Being a byte, a percentage stored here can reach at most 127.
     */
    public byte hpRestorePercent = 0;
    public short hpRestore = 0;
    public byte mpRestorePercent = 0;
    public short mp = 0;
    public byte rank = 0;
    public short rageRestore = 0;
    public boolean curesFreeze = false;
    public boolean curesBurn = false;
    public boolean curesConfusion = false;
    public boolean escapes = false;
    public short taughtSkillId = 0;
    /**
     * Array fields start null, so code reading them must check for null before taking a length or
     * indexing.
     */
    public short[] skillIds = null;
    public short[] itemIds = null;
    public short[] buffIds = null;
    public short[] statusIds = null;
    public short[] animFrames = null;
    public byte heroKind = 0;
    public short attackBonus = 0;
    public short maxAttackBonus = 0;
    public short hpBonus = 0;
    public short mpBonus = 0;
    public short defenseBonus = 0;
    public short critBonus = 0;
    public short dodgeBonus = 0;
    public short hitChanceBonus = 0;
    public short[] resistBonuses = null;
    public short[] armorIds = null;
    public byte gender = 0;
    public byte ownerKind = 0;
    public boolean canMove = false;
    public byte targetType = 0;
    public short turnOrder = 0;
    public short turnCount = 0;
    public byte cooldown = 0;
    public short sourceId = 0;
    public byte costKind = 0;
    public byte mpCostPercent = 0;
    public short mpCost = 0;
    public byte rageCostPercent = 0;
    public short rageCost = 0;
    public byte hpCostPercent = 0;
    public short hpCost = 0;
    public short damageBonus = 0;
    public short damagePercent = 0;
    public byte effectKind = 0;
    public short[] passiveIds = null;
    public short effectChance = 0;
    public short effectTurns = 0;
    public byte hpPercent = 0;
    public short healHp = 0;
    public byte mpPercent = 0;
    public short healMp = 0;
    public byte buffMode = 0;
    public short dodgeChance = 0;
    public short buffTurns = 0;
    public short targetEffect = 0;
    public short casterEffect = 0;
    public short effectDelay = 0;
    public boolean blackout = false;
    public boolean spotlightCaster = false;
    public boolean spotlightTarget = false;
    public boolean movesToSide = false;
    public boolean hidden = false;
    public byte spotlightTiming = 0;
    public byte shakeMode = 0;
    public byte flashMode = 0;
    public short buffDefense = 0;
    public short buffCrit = 0;
    public short buffDodge = 0;
    public short bonusHp = 0;
    public byte buffAttackPercent = 0;
    public byte buffHpPercent = 0;
    public byte buffMpPercent = 0;
    public boolean positive = false;
    public short[] statusEffects = null;
    public short goldPrice = 0;
    public short upgradeId = 0;
    public short upgradeLevel = 0;
    /**
     * The map-sprite animation of a dropped item. The default -1 keeps the one its kind picks.
     */
    public short action = -1;

    /**
     * Returns name as it is, so a record with no name gives null, and appending such a Unit to a
     * string inserts the text "null".
     */
    public String toString() {
        return this.name;
    }
}
