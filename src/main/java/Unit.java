/**
 * Plain stat record. Every field is public and stays zero, false or null until it is filled.
 */
public class Unit {
    public byte type = 0;
    public short level = 0;
    public int hp = 0;
    public int maxHp = 0;
    public boolean alive = true;
    /**
     * Static, so every unit shares this one offset pair.
     */
    public static int xOffset = 0;
    public static int yOffset = 0;
    public String name = null;
    /**
     * Byte fields such as attack, speed and range hold only -128 to 127. A larger int cast into
     * one wraps, so 200 becomes -56.
     */
    public byte attack = 0;
    public String description = null;
    public short defense = 0;
    public byte speed = 0;
    public short accuracy = 0;
    public short evasion = 0;
    public short critRate = 0;
    public short magic = 0;
    public byte magicDefense = 0;
    public byte range = 0;
    public boolean flying = false;
    public boolean ranged = false;
    public byte moveRange = 0;
    public short maxMp = 0;
    public byte elementType = 0;
    public short mp = 0;
    public byte rank = 0;
    public short exp = 0;
    public boolean isBoss = false;
    public boolean visible = false;
    public boolean blocked = false;
    public boolean dead = false;
    public short gold = 0;
    public short[] skillIds = null;
    public short[] itemIds = null;
    public short[] buffIds = null;
    public short[] statusIds = null;
    public short[] animFrames = null;
    public byte animSpeed = 0;
    public short hitCount = 0;
    public short spriteWidth = 0;
    public short spriteHeight = 0;
    public short frameCount = 0;
    public short offsetXTile = 0;
    public short offsetYTile = 0;
    public short startX = 0;
    public short startY = 0;
    public short[] weaponIds = null;
    public short[] armorIds = null;
    public byte weaponType = 0;
    public byte armorType = 0;
    public boolean canMove = false;
    public byte targetType = 0;
    public short turnOrder = 0;
    public short turnCount = 0;
    public byte cooldown = 0;
    public short bonusAttack = 0;
    public byte bonusDefense = 0;
    public byte bonusSpeed = 0;
    public short healAmount = 0;
    public byte poisonTurns = 0;
    public short regenAmount = 0;
    public byte stunTurns = 0;
    public short silenceTurns = 0;
    public short sleepTurns = 0;
    public short confuseTurns = 0;
    public byte frozenTurns = 0;
    public short[] passiveIds = null;
    public short fireResist = 0;
    public short iceResist = 0;
    public byte thunderResist = 0;
    public short lightResist = 0;
    public byte darkResist = 0;
    public short critDamage = 0;
    public byte counterChance = 0;
    public short dodgeChance = 0;
    public short blockChance = 0;
    public short lifeSteal = 0;
    public short manaSteal = 0;
    public short thornDamage = 0;
    public boolean canAttack = false;
    public boolean canSkill = false;
    public boolean canItem = false;
    public boolean canGuard = false;
    public boolean hidden = false;
    public byte promotion = 0;
    public byte tier = 0;
    public byte stars = 0;
    public short expGain = 0;
    public short goldGain = 0;
    public short dropRate = 0;
    public short bonusHp = 0;
    public byte weight = 0;
    public byte size = 0;
    public byte formation = 0;
    public boolean immune = false;
    public short[] statusEffects = null;
    public short posIndex = 0;
    public short gridX = 0;
    public short gridY = 0;
    /**
     * The map-sprite animation of a dropped item. The default -1 keeps the one its kind picks.
     */
    public short action = -1;

    /**
     * Returns the name as is, so a unit with no name yields null.
     */
    public String toString() {
        return this.name;
    }
}
