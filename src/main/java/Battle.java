/*
 * Runs one turn-based battle between the player party and an enemy army loaded by id, and returns
 * an int code for how it ended. runBattle loads and heals the enemy combatants, merges both teams
 * into units, loads their sprites and places them at fixed screen spots. It then shows the opening
 * message and loops turns until battleResult is nonzero, after which finishBattle updates counters
 * and frees everything. Static fields carry state between calls: battleFlags bits switch rules,
 * endAction sets battleResult through checkResult, and battleLoop polls it after each team turn.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public class Battle {
    /**
     * Set by the constructor so other code can reach the live battle; each new Battle replaces it.
     */
    public static Battle instance;
    private Graphics graphics = GameState.graphics;
    public Team playerTeam;
    public Team enemyTeam;
    public static int battleFlags;
    public static int maxRounds;
    public BattleUnit[] units;
    /**
     * Enemy group ids whose sprites buildUnitList flips horizontally.
     */
    private static final int[] mirroredGroups = {54, 82};
    /**
     * Positions are percentages of the screen, computed once when the class is initialized from
     * the screen size at that moment, with integer division rounding down: on a 240-pixel-wide
     * screen the first slot is 240*82/100 = 196. Player slots sit on the right, and the five enemy
     * slots on the left.
     */
    public static final int[][] playerPositions = {{GameScreen.screenWidth * 82 / 100, GameScreen.screenHeight * 53 / 100}, {GameScreen.screenWidth * 72 / 100, GameScreen.screenHeight * 61 / 100}, {GameScreen.screenWidth * 84 / 100, GameScreen.screenHeight * 74 / 100}};
    public static final int[][] enemyPositions = {{GameScreen.screenWidth * 16 / 100, GameScreen.screenHeight * 43 / 100}, {GameScreen.screenWidth * 23 / 100, GameScreen.screenHeight * 53 / 100}, {GameScreen.screenWidth * 16 / 100, GameScreen.screenHeight * 61 / 100}, {GameScreen.screenWidth * 23 / 100, GameScreen.screenHeight * 74 / 100}, {GameScreen.screenWidth * 16 / 100, GameScreen.screenHeight * 83 / 100}};
    public static boolean inBattle = false;
    int posX;
    int posY;
    String message = "";
    String caption = "";
    public Actor markerSprite = null;
    /**
     * 0 while fighting; 1 win, 2 party wiped, 3 party fled, 4 enemy fled. Being static, it keeps
     * its value after the battle ends.
     */
    public static int battleResult = 0;

    public Battle() {
        instance = this;
    }

    /**
     * Returns the final battleResult, and reports loading progress at fixed steps from 20 to 100.
     * buildUnitList must run before loadEffects, which walks units, and both must run before the
     * teams are placed and the units reset.
     */
    public int runBattle(int armyId, int flags, int rounds, boolean unused, int musicMode) {
        inBattle = true;
        battleFlags = flags;
        maxRounds = rounds;
        CharacterMenu.prepareBatSlots();
        CharacterMenu.setProgress(20);
        Army army = new Army(armyId);
        army.load();
        CharacterMenu.setProgress(30);
        // profiles is indexed by combatant id, so each member copies profiles[army.ids[idx]]; the
        // copy starts with no buffs and full hp.
        Combatant[] profiles = GameState.loadCombatants(ResourceLoader.loadProfiles(army.ids, true));
        for (int idx = 0; idx < army.ids.length; idx++) {
            army.members[idx] = new Combatant(profiles[army.ids[idx]]);
            army.members[idx].clearBuffs();
            army.members[idx].hp = army.members[idx].maxHp;
        }
        for (int idx = 0; idx < army.ids.length; idx++) {
            profiles[idx] = null;
        }
        CharacterMenu.setProgress(40);
        GameState.party.prepare();
        CharacterMenu.setProgress(50);
        playerTeam = GameState.party;
        enemyTeam = army;
        buildUnitList();
        CharacterMenu.setProgress(60);
        loadEffects();
        CharacterMenu.setProgress(70);
        GameState.party.placeAt(playerPositions);
        army.placeAt(enemyPositions);
        CharacterMenu.setProgress(80);
        for (int idx = 0; idx < units.length; idx++) {
            units[idx].clearBuffs();
            units[idx].setAnimation(0);
            units[idx].refreshStats();
        }
        CharacterMenu.resetState();
        CharacterMenu.setProgress(100);
        // A musicMode of -1 or above picks track 2; anything lower, such as -2, picks track 3.
        ResourceLoader.playMusic(musicMode >= -1 ? 2 : 3, true);
        // showMessage resets battleResult to 0 before the loop reads it.
        showMessage();
        battleLoop();
        finishBattle(battleResult);
        GameScreen.resetInput();
        inBattle = false;
        return battleResult;
    }

    /**
     * Stores the opening message; the next showMessage shows it once and then sets message to
     * null.
     */
    public void setMessage(String caption, int posX, int posY, String message) {
        this.message = message;
        this.caption = caption;
        this.posX = posX;
        this.posY = posY;
    }

    /**
     * Resets battleResult to 0 on every call, even with no message. Only when a message is present
     * does it show the dialog, black out the screen and apply the round flags: bit 0x20 gives the
     * player team maxRounds rounds, and bit 0x10 gives them to the enemy team.
     */
    public void showMessage() {
        battleResult = 0;
        if (message != null && message.length() != 0) {
            CharacterMenu.setBannerText(null);
            CharacterMenu.drawBackground(GameState.graphics);
            GameState.currentScene.showDialog(-1, -1, caption, message);
            ResourceLoader.playSound(2);
            GameState.graphics.setColor(0);
            GameState.graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            CharacterMenu.waitFrames(1);
            message = null;
            if ((battleFlags & 0x20) != 0) {
                playerTeam.rounds = maxRounds;
            }
            if ((battleFlags & 0x10) != 0) {
                enemyTeam.rounds = maxRounds;
            }
            return;
        }
    }

    /**
     * Clears buffs and the burning, confused, frozen and buff turn counters on every player
     * member, so status effects do not carry into later play. It then shows the outcome and frees
     * units, teams and images. Bit 64 or bit 1024 of battleFlags empties the party afterwards.
     */
    private void finishBattle(int result) {
        GameState.battleCount++;
        for (int idx = 0; idx < playerTeam.members.length; idx++) {
            BattleUnit unit = playerTeam.members[idx];
            unit.clearBuffs();
            unit.refreshStats();
            unit.burningTurns = 0;
            unit.confusedTurns = 0;
            unit.frozenTurns = 0;
            unit.buffTurns = 0;
        }
        CharacterMenu.waitFrames(6);
        // Result 4 shows its own box, then falls into the win branch; result 0 or any other value
        // goes straight to cleanup.
        switch (result) {
            case 4:
                CharacterMenu.drawMessageBox(graphics, "\u654c\u4eba\u9003\u8dd1", 10, 3);
                // falls through: an enemy escape is settled like a victory
            case 1:
                ((Party) playerTeam).settleBattle();
                GameState.victories++;
                break;
            case 2:
                CharacterMenu.drawMessageBox(graphics, "\u6211\u65b9\u6218\u8d25", 10, 3);
                break;
            case 3:
                GameState.escapes++;
                CharacterMenu.drawMessageBox(graphics, "\u6211\u65b9\u9003\u8dd1", 10, 3);
                break;
            default:
                break;
        }
        if ((64 & battleFlags) != 0 || (1024 & battleFlags) != 0) {
            playerTeam.clear();
        }
        ResourceLoader.releaseUnits(units);
        units = null;
        playerTeam.dispose();
        enemyTeam.dispose();
        playerTeam = null;
        enemyTeam = null;
        CharacterMenu.releaseImages();
        ResourceLoader.playMusic(1, true);
        GameState.screen.resetInput();
    }

    /**
     * Builds one effect template and one cursor template and gives each unit its own copy of both.
     * It also creates the marker sprite, centred horizontally at y 170, looping and left visible
     * at the end.
     */
    private void loadEffects() {
        Hashtable imageSets = new Hashtable();
        Actor effectSprite = new Actor("a_effect", 0, true);
        Actor cursorSprite = new Actor("a_xiaojian", 0, true);
        markerSprite = new Actor("/a_xz", 0, true);
        markerSprite.posX = GameScreen.screenWidth >> 1;
        markerSprite.posY = 170;
        markerSprite.hideAtEnd = false;
        markerSprite.loop = true;
        markerSprite.active = true;
        for (int i = 0; i < units.length; i++) {
            BattleUnit unit = units[i];
            if (units[i].sprite == null) {
                unit.sprite = new Actor();
            } else {
                unit.sprite = units[i].sprite;
            }
            // image sets are shared between units with the same sprite name and id
            String key = new StringBuffer().append(unit.spriteName).append(unit.spriteId).toString();
            // If ImageSet throws, the trace is printed and the key is not stored, so the next unit
            // with that key tries loading again.
            if (imageSets.containsKey(key)) {
                unit.sprite.sprite = (ImageSet) imageSets.get(key);
            } else {
                try {
                    unit.sprite.sprite = new ImageSet(unit.spriteName, unit.spriteId, true);
                    imageSets.put(key, unit.sprite.sprite);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            unit.effectSprite = effectSprite.copy();
            unit.cursorSprite = cursorSprite.copy();
            // Size is read from the sprite's current frame, after its image set has been assigned.
            unit.spriteWidth = (short) unit.sprite.getCurWidth();
            unit.spriteHeight = (short) unit.sprite.getCurHeight();
        }
    }

    /**
     * Bit 2 of battleFlags lets the player team flee; the enemy team is always allowed to.
     * Team.running is true during the player turn and false during the enemy turn.
     */
    private void battleLoop() {
        boolean fleeable = (battleFlags & 2) != 0;
        int looping = 1;
        while (looping != 0) {
            Team.running = true;
            playerTeam.runTurn(enemyTeam, fleeable);
            // With bit 0x80 set, reaching maxRounds player rounds ends the battle as a win with no
            // enemy turn; for example, with maxRounds 3 it stops after the third player round.
            if ((battleFlags & 0x80) != 0 && playerTeam.roundCount >= maxRounds) {
                battleResult = 1;
            } else if (battleResult == 0) {
                Team.running = false;
                enemyTeam.runTurn(playerTeam, true);
            }
            // While no result is set, the background is redrawn and one frame passes before the
            // next pair of turns.
            if (battleResult == 0) {
                CharacterMenu.drawBackground(graphics);
                GameScreen.instance.flush();
                GameState.waitFrame();
                continue;
            }
            System.err.println(new StringBuffer().append("\u6218\u6597\u5b8c\u6bd5 ").append(battleResult).toString());
            looping = 0;
        }
    }

    /**
     * Checks run in a fixed order, so if neither team has a living member the result is 2, a loss;
     * a wipe also outranks fleeing.
     */
    private void checkResult() {
        if (playerTeam.aliveCount() == 0) {
            battleResult = 2;
        } else if (enemyTeam.aliveCount() == 0) {
            battleResult = 1;
        } else if (playerTeam.fled) {
            battleResult = 3;
        } else if (enemyTeam.fled) {
            battleResult = 4;
        }
    }

    private void buildUnitList() {
        // Player members fill the front of units and enemies follow. Only player members get dead
        // cleared and both timers set to -1.
        units = new BattleUnit[playerTeam.memberCount + enemyTeam.memberCount];
        int i = 0;
        for (int idx = 0; idx < playerTeam.memberCount; idx++) {
            playerTeam.members[idx].dead = false;
            units[i++] = playerTeam.members[idx];
            playerTeam.members[idx].damageTimer = -1;
            playerTeam.members[idx].mpTimer = -1;
        }
        for (int idx = 0; idx < enemyTeam.memberCount; idx++) {
            units[i++] = enemyTeam.members[idx];
            // enemies of these groups are drawn mirrored
            if (ResourceLoader.contains(enemyTeam.groupId, mirroredGroups)) {
                for (int idx2 = 0; idx2 < enemyTeam.memberCount; idx2++) {
                    if (units[i - 1].sprite == null) {
                        units[i - 1].sprite = new Actor(units[i - 1].spriteName, units[i - 1].spriteId, true);
                    }
                    units[i - 1].sprite.flipX = true;
                }
            }
        }
    }

    /**
     * Sorts units in place by sprite.posY, smallest first, so units lower on screen are painted
     * last and overlap those above. Because this reorders units, players no longer sit at the
     * front of the array afterwards.
     */
    public void paintUnits() {
        for (int i = 0; i < units.length - 1; i++) {
            for (int idx = i + 1; idx < units.length; idx++) {
                if (units[i].sprite.posY > units[idx].sprite.posY) {
                    BattleUnit unit = units[i];
                    units[i] = units[idx];
                    units[idx] = unit;
                }
            }
        }
        for (int i = 0; i < units.length; i++) {
            units[i].paint(graphics);
        }
    }

    /**
     * Returns every unit that can act to its home spot and idle animation 0, undoing moves made
     * during an action.
     */
    public void resetUnits() {
        for (int i = 0; i < units.length; i++) {
            if (units[i].canAct) {
                units[i].sprite.active = true;
                units[i].setAnimation(0);
                units[i].sprite.posX = units[i].posX;
                units[i].sprite.posY = units[i].posY;
            }
        }
    }

    /**
     * Refreshes status and idle animation for units that can act, then sets battleResult through
     * checkResult, which battleLoop reads after the turn.
     */
    public void endAction() {
        for (int i = 0; i < units.length; i++) {
            if (units[i].canAct) {
                units[i].drawStatus();
                units[i].setAnimation(0);
            }
        }
        checkResult();
        CharacterMenu.setBannerText(null);
    }
}
