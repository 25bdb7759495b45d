import java.util.Vector;

/**
 * One side of a battle: the Party (the player's line-up) or an Army (the enemies). members is the
 * battle line-up; Party keeps its own hero list under the same name, which hides this one in code
 * typed Party.
 */
public abstract class Team {
    public BattleUnit[] members;
    public int memberCount;
    /**
     * The count from Party's last getActiveMembers call.
     */
    public short activeCount;
    /**
     * Integer average level of the line-up, compared with an enemy's level to cut its loot gold.
     */
    public int partyLevel;
    /**
     * Set by an escape item; checkResult then ends the battle as fled.
     */
    public boolean fled;
    /**
     * Rounds played this battle, one per runTurn.
     */
    public int roundCount;
    public int rounds;
    public int groupId;
    public int state;
    public static boolean running;
    public static boolean reloadPending;

    /**
     * Readies the side for a new battle: the subclass builds its line-up and level, and the
     * escape flag and round count start again.
     */
    public void prepare() {
        refreshRoster();
        computeAverageLevel();
        memberCount = members.length;
        fled = false;
        roundCount = 0;
    }

    public void refreshRoster() {
    }

    public void computeAverageLevel() {
    }

    /**
     * Member i gets home position positions[i], where setAnimation(0) puts its sprite.
     */
    public void placeAt(int[][] positions) {
        for (int i = 0; i < memberCount; i++) {
            members[i].posX = (short) positions[i][0];
            members[i].posY = (short) positions[i][1];
        }
    }

    /**
     * One round of this side. Every member's status ticks, then each member takes its turn until
     * all have acted or the battle has a result. Members that cannot choose (down, confused or
     * frozen) go first so that their counters still tick; of the others the player picks who acts
     * through selectHero, unless the side plays automatically, which goes in order.
     */
    public void runTurn(Team foe, boolean auto) {
        roundCount++;
        for (int i = 0; i < members.length; i++) {
            members[i].updateStatus();
        }
        while (Battle.battleResult == 0 && !fled) {
            BattleUnit actor = null;
            for (int i = members.length - 1; i >= 0; i--) {
                if (!members[i].acted && (auto || !members[i].canAct(22))) {
                    actor = members[i];
                }
            }
            if (actor == null && !auto) {
                actor = selectHero(22);
            }
            // A lost battle ends the round; a party revived by handleDefeat plays on.
            if (actor == null || actor.takeTurn(this, foe, auto) == 2) {
                return;
            }
        }
    }

    /**
     * The next member to act: the first that has not acted and passes canAct(flags). Party asks
     * the player instead.
     */
    public BattleUnit selectHero(int flags) {
        for (int i = 0; i < members.length; i++) {
            if (!members[i].acted && members[i].canAct(flags)) {
                return members[i];
            }
        }
        return null;
    }

    public int aliveCount() {
        int count = 0;
        for (int i = 0; i < members.length; i++) {
            if (members[i].canAct) {
                count++;
            }
        }
        return count;
    }

    private BattleUnit[] candidates(int flags) {
        Vector v = new Vector();
        for (int i = 0; i < members.length; i++) {
            if (members[i].canAct(flags)) {
                v.addElement(members[i]);
            }
        }
        BattleUnit[] result = new BattleUnit[v.size()];
        v.copyInto(result);
        return result;
    }

    /**
     * The player picks count adjacent members among those passing canAct(flags). Null means
     * cancelled.
     */
    public BattleUnit[] pickTargets(int flags, BattleUnit actor, int count) {
        return CharacterMenu.selectTargets(candidates(flags), count, true);
    }

    /**
     * Like pickTargets, but picks count adjacent members from a random start. Never null; empty
     * when nobody qualifies.
     */
    public BattleUnit[] autoPickTargets(int flags, BattleUnit actor, int count) {
        BattleUnit[] all = candidates(flags);
        if (count >= all.length) {
            return all;
        }
        BattleUnit[] picked = new BattleUnit[count];
        int start = ResourceLoader.random(all.length - 1);
        for (int i = 0; i < count; i++) {
            picked[i] = all[(start + i) % all.length];
        }
        return picked;
    }

    /**
     * Defeats every standing member at once (the "kill all" power), with the usual death
     * handling and loot.
     */
    public void trigger(BattleUnit user) {
        for (int i = 0; i < members.length; i++) {
            if (members[i].canAct) {
                members[i].gainHp(-members[i].hp);
                members[i].checkFallen(this, null, user);
            }
        }
    }

    /**
     * Every member back on its feet with full HP and MP.
     */
    public void revive() {
        for (int i = 0; i < members.length; i++) {
            members[i].restoreFully();
        }
    }

    /**
     * No member is counted until the next prepare. The line-up itself stays for revive.
     */
    public void clear() {
        memberCount = 0;
    }

    /**
     * Battle has already released the units; the side holds nothing else for the battle.
     */
    public void dispose() {
    }
}
