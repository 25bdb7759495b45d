/**
 * The enemy side of battle armyId. Its members are Combatants copied from the enemy profiles
 * whose ids the army table lists.
 */
public class Army extends Team {
    /**
     * Army id -> enemy profile ids in battle order, at most 5 (one per enemy position). Profile N
     * is the resource /eN (see Combatant).
     */
    private static final short[][] armies = {
        {0, 0},
        {0, 1, 0},
        {2, 2, 2},
        {1, 3, 1},
        {3},
    };
    public short[] ids;

    public Army(int armyId) {
        groupId = armyId;
    }

    public void load() {
        ids = armies[groupId];
        members = new BattleUnit[ids.length];
        memberCount = ids.length;
    }
}
