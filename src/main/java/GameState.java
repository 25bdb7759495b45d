/*
 * Keeps the whole game's state in static fields and drives it from one loop. run loads fonts,
 * menus and the permanent record, resets a new game, then shows the title menu and runs each Scene
 * that changeScene asks for. changeScene only records the request in nextScene, nextX, nextY and
 * nextAction and stops the running scene, and run's inner loop then loads it. Saves use one
 * RecordStore named "save" whose records 1..4 always exist: record 1 holds the permanent unlocks
 * and records 2..4 the three game slots. Each record is written by writeRecord and read back by
 * readRecord in the same field order. Purchases and paid upgrades change the static flags and
 * multipliers, then persist record 1.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game's state, tables and main loop, all static. GameMIDlet's thread calls run(), which
 * shows the title menu and then runs one Scene after another until the player quits.
 */
public class GameState {
    /** The GameScreen and the Graphics of its back buffer. */
    public static GameScreen screen;
    public static Graphics graphics;

    /** The running map scene, null while none runs. */
    public static Scene currentScene;

    /** 1 while the running scene is being left. */
    public static int state;

    /** The scene change asked for by changeScene, -1 for none. */
    private static int nextScene = -1, nextX, nextY, nextAction;
    /**
     * The id of the scene now running, or, right after a slot is read, the scene that save was
     * made in; writeRecord stores it and restoreState hands it back to changeScene.
     */
    private static int sceneId;
    /**
     * Set only by quitGame; both loops in run test it, so the scene loop and the title loop end
     * and the MIDlet is destroyed.
     */
    private static boolean quit;
    /**
     * When waitFrame last returned; it starts at 0, so the first waitFrame does not sleep.
     */
    private static long frameTime;

    /** First scene of a new game. */
    private static final int FIRST_SCENE = 1;

    // ---- party and progress ----
    public static Party party;
    /** All heroes by kind 0..3. */
    public static Hero[] heroes;
    /** Script variables. */
    public static int[] vars = new int[256];
    /**
     * Three script counters, cleared by resetGame and stored with every game save.
     */
    public static int[] counters = new int[3];
    /** Opened-chest bits, one word per scene id. */
    public static int[] flagBits = new int[256];
    /**
     * Set by run to the id of each scene it loads.
     */
    public static int slotIndex;
    /**
     * These statistics, with traitsLearned and achievementScore, are saved as one int array in the
     * fixed order chestsOpened, battleWins, victories, escapes, battleCount, reviveCount,
     * traitsLearned, achievementScore, and readRecord unpacks them by the same positions.
     */
    public static int chestsOpened, battleWins, victories, escapes, battleCount, reviveCount;
    public static int lossCount, totalCount, usedCount, reputation, difficulty, storyStage;
    /**
     * lastSaveSlot is the slot 0..2 chosen last; saveData writes the game into record 2 plus it.
     */
    public static int traitsLearned, achievementScore, nextRewardScore, lastSaveSlot;
    public static int noteCount;
    public static String[] notes = new String[0];
    public static String travelName, travelText;
    public static int travelId, travelStep;
    /**
     * Filled only by readRecord from a save's per-sprite block: one active flag and five shorts
     * (x, y, two args, animation) for each extra sprite of the saved scene; resetGame clears them.
     */
    public static int savedItemCount;
    public static boolean[] savedItemActive;
    public static short[][] savedItemData;
    /**
     * Stored with the permanent unlocks in record 1, length first.
     */
    public static int[] rewardStates = new int[0];

    // ---- purchases (unpaid defaults) ----
    /** The operator's billing. */
    public static Billing keyInput = new Billing();
    public static int licenseMode, payState, allowDebt;
    /** Bit 0 = purchase 6, bit 1 = purchase 15. */
    public static int unlockMask;
    public static boolean flightUnlocked, stealUnlocked;
    /**
     * Purchase 1 doubles expMultiplier, purchase 13 sets priceDivisor to 2 and upgrade 9 raises
     * maxLevel to 40; all three live in record 1 and survive a new game.
     */
    public static int expMultiplier = 1, priceDivisor = 1, maxLevel = 30;
    public static int[] prices = {1000, 3000};

    // ---- tables ----
    /** Experience for the next level, levels 0..40. */
    public static int[] expTable = new int[41];
    /** Skill learned at [kind][level], -1 for none. */
    public static short[][] skillTable = new short[4][41];
    public static String[] levelNames = {"初出茅庐", "小有名气", "声名鹊起", "名动江湖", "一代宗师"};
    public static String[] roleNames = {"谋士", "剑客", "医者", "侠盗"};
    public static int[][] weaponTypes = {{1, 2, 4, 5}, {11, 12, 14, 15}, {21, 22, 24, 25}, {31, 32, 34, 35}};
    public static int[][] armorTypes = {{3}, {13}, {23}, {33}};
    /** Set-bonus item per role for 2..5 matching pieces. */
    public static int[][] equipmentTable = {{6, 7, 8, 9}, {16, 17, 18, 19}, {26, 27, 28, 29}, {36, 37, 38, 39}};
    /**
     * Each trait array has three entries, indexed in parallel with traitIds.
     */
    public static int[] traitIds = {60, 61, 62};
    public static int[] traitHp = {50, 100, 200};
    public static int[] traitAttack = {2, 4, 8};
    public static int[] traitMaxAttack = {10, 20, 40};
    public static int[] traitCrit = {1, 2, 4};
    public static int[] traitMp = {5, 10, 20};
    public static int[] traitDefense = {1, 2, 4};
    public static int[] traitDodge = {1, 2, 4};
    /**
     * Ids and counts pair by index: the start goods are 3 of good 0 and 5 of good 25.
     */
    public static short[] startItemIds = {1};
    public static short[] startItemCounts = {1};
    public static short[] startGoodIds = {0, 25};
    public static short[] startGoodCounts = {3, 5};
    /**
     * Single-entry tables indexed in parallel with unitIds.
     */
    public static int[] unitIds = {70};
    public static int[] hpTable = {100};
    public static int[] attackMinTable = {10};
    public static int[] attackMaxTable = {20};
    public static int[] defenseTable = {5};
    public static int[] evadeTable = {500};
    public static int[] critTable = {500};
    public static int[] mpTable = {50};
    /** Shops: {{item kind}, {item ids}}. Row 0 is the battle shop, the last five the portable shop. */
    public static short[][][] itemTable = {{{1}, {0, 1}}, {{0}, {1, 2}}, {{0}, {3}}, {{1}, {60}}, {{1}, {0}}, {{1}, {25}}};
    /** Stage shops by script shop id. */
    public static short[][][] stageTable = {{{1}, {0}}, {{0}, {1, 2, 3}}};
    public static int levelPenaltyPercent = 10, goldRate = 1, leaderShare = 20;
    public static int[] taskIds = {100, 101, 102, 103};
    public static String[] taskTitles = {"寻人", "送信", "除害", "寻宝"};
    public static String[] taskDescriptions = {"找到失散的人。|回来复命。", "把信送到。", "除掉山中的恶人。", "找到藏宝。"};
    public static String helpText = "追查神秘案件的真相。|四处打听消息。";
    public static String[] noteTexts = {"记事"};
    public static String[] tips = {"按左软键进入商城", "按右软键打开角色菜单", "9键切换飞行"};
    public static int tipIndex;
    public static int[] palette = {0xffffff, 0xff0000, 0x00ff00, 0x0000ff, 0xffff00, 0xff00ff, 0x00ffff, 0xff8000, 0x808080, 0x000000};
    public static String[][] lightConfig = {};
    public static int[] bonusVars = {};
    public static short[] rewardItems = {};
    public static int[] rewardScores = {1000, 3000, 6000};
    public static short[] rewardItemIds = {1, 2, 3, 60};

    /** Achievements: names, points, shown stats, descriptions and flags for categories 0..3. */
    public static String[] firstNames, secondNames, thirdNames, fourthNames;
    public static String[] firstStats, secondStats, thirdStats, fourthStats;
    public static String[] firstDescs, secondDescs, thirdDescs, fourthDescs;
    public static int[] firstPoints, secondPoints, thirdPoints, fourthPoints;
    public static boolean[] firstUnlocked, secondUnlocked, thirdUnlocked, fourthUnlocked;
    /** Values that earn an achievement, by index (ResourceLoader.indexOf). */
    public static int[] levelTitles = {10, 20, 30, 40};
    public static int[] chestLimits = {1, 10, 30, 50};
    public static int[] winTitles = {1, 10, 50, 100};
    public static int[] battleTitles = {1, 2, 3, 4};
    public static int[] goldMilestones = {1000, 10000, 50000};
    public static int[] spentMilestones = {1000, 10000, 50000};

    static {
        // Level i needs 30 + 20 * i * i experience: level 0 needs 30, level 1 needs 50, level 5
        // needs 530 and level 40 needs 32030.
        for (int i = 0; i < expTable.length; i++) {
            expTable[i] = 30 + 20 * i * i;
        }
        // Every slot starts at -1, so no kind learns a skill at any level until something fills
        // the table.
        for (int k = 0; k < 4; k++) {
            for (int i = 0; i < skillTable[k].length; i++) {
                skillTable[k][i] = -1;
            }
        }
        // Names are the prefix followed by 1..n; the fourth category has 18 + 3 + 3 = 24 entries
        // because both milestone tables hold three values.
        firstNames = names("成长", 4);
        secondNames = names("收集", 4);
        thirdNames = names("对决", 4);
        fourthNames = names("其他", 18 + goldMilestones.length + spentMilestones.length);
        // The descriptions are the very same arrays as the names.
        firstDescs = firstNames;
        secondDescs = secondNames;
        thirdDescs = thirdNames;
        fourthDescs = fourthNames;
        // Points grow by 10 per entry: 10, 20, 30, 40 and so on.
        firstPoints = points(4);
        secondPoints = points(4);
        thirdPoints = points(4);
        fourthPoints = points(fourthNames.length);
        // The shown stats are the points as text.
        firstStats = stats(firstPoints);
        secondStats = stats(secondPoints);
        thirdStats = stats(thirdPoints);
        fourthStats = stats(fourthPoints);
        // Must come after the points arrays, because the unlocked arrays take their lengths.
        clearAchievements();
    }

    private static String[] names(String prefix, int n) {
        String[] s = new String[n];
        for (int i = 0; i < n; i++) {
            s[i] = prefix + (i + 1);
        }
        return s;
    }

    private static int[] points(int n) {
        int[] p = new int[n];
        for (int i = 0; i < n; i++) {
            p[i] = 10 * (i + 1);
        }
        return p;
    }

    private static String[] stats(int[] p) {
        String[] s = new String[p.length];
        for (int i = 0; i < p.length; i++) {
            s[i] = String.valueOf(p[i]);
        }
        return s;
    }

    /**
     * Fresh all-false arrays; the save format writes and reads exactly these lengths, with no
     * length prefix.
     */
    private static void clearAchievements() {
        firstUnlocked = new boolean[firstPoints.length];
        secondUnlocked = new boolean[secondPoints.length];
        thirdUnlocked = new boolean[thirdPoints.length];
        fourthUnlocked = new boolean[fourthPoints.length];
    }

    /**
     * The game thread: screen, fonts, menu rows and permanent data first, then the title menu and
     * the scenes it leads to, until the player quits.
     */
    public static void run() {
        // GameScreen.instance must exist here; GameMIDlet makes the screen current before it
        // starts this thread.
        screen = GameScreen.instance;
        graphics = screen.getGraphics();
        screen.loadFontData(new int[] {0});
        CharacterMenu.initMenus();
        // The permanent record is read before resetGame; when it is empty, reading fails before
        // any field is set and the defaults stay.
        readRecord(1);
        // resetGame queues the first scene, but the outer loop clears nextScene before the title
        // menu, so the menu alone decides what runs.
        resetGame();
        while (!quit) {
            nextScene = -1;
            // The title menu starts a game by calling changeScene (a new game or continueGame); if
            // it leaves nextScene at -1, the inner loop is skipped and the menu shows again.
            CharacterMenu.runCoverMenu(graphics);
            // Scene 0 with x == -1 is the request to go back to the title.
            while (!quit && nextScene >= 0 && !(nextScene == 0 && nextX == -1)) {
                int id = nextScene;
                // Cleared before the scene runs, so only a changeScene during the scene keeps this
                // loop going; a scene that ends without one leads back to the title.
                nextScene = -1;
                state = 0;
                slotIndex = id;
                Actor.bitIndex = 0;
                Scene scene = Scene.loadScene(id, GameScreen.screenWidth, GameScreen.screenHeight);
                sceneId = id;
                currentScene = scene;
                // x == -1 leaves the player where the scene places it; a loaded game passes the
                // saved position and animation.
                if (nextX != -1) {
                    scene.placeSprite(scene.player, nextAction, nextX, nextY);
                }
                scene.run();
                // Cleared so a changeScene made between scenes only records the request.
                currentScene = null;
            }
        }
        GameMIDlet.instance.notifyDestroyed();
    }

    /**
     * Asks for a scene change: the running label block and scene end, and the loop loads sceneId,
     * placing the player at x, y with action unless they are -1. Scene 0 with -1s goes back to the
     * title.
     */
    public static void changeScene(int sceneId, int x, int y, int action) {
        nextScene = sceneId;
        nextX = x;
        nextY = y;
        nextAction = action;
        // State 1 marks the running scene as being left.
        state = 1;
        // Without a running scene only the request is stored, and run picks it up on its next
        // pass.
        if (currentScene != null) {
            currentScene.running = false;
            currentScene.interrupted = true;
        }
    }

    /** Ends the game once the title menu closes. */
    public static void quitGame() {
        quit = true;
    }

    public static void setMode(int mode) {
        state = mode;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /** Waits out the rest of a 60 ms frame. */
    public static void waitFrame() {
        // Measured from the end of the previous wait: last frame at 1000 ms and now 1030 ms sleeps
        // 30 ms; work of 60 ms or more sleeps nothing.
        long wait = frameTime + 60 - System.currentTimeMillis();
        if (wait > 0) {
            sleep(wait);
        }
        frameTime = System.currentTimeMillis();
    }

    /** Glyph images are always drawn at 100 percent, so the image is returned as it is. */
    public static Image applyAlpha(Image img, int opacity) {
        return img;
    }

    public static void applySettings() {
        CharacterMenu.askYesNo(graphics, 0);
    }

    /** Nothing is kept about the old player. */
    public static void clearPlayer() {
    }

    /** A door's confirm; nothing in the game reads a value from it. */
    public static void nudgeValue(int v) {
    }

    public static Combatant[] loadCombatants(Combatant[] profiles) {
        return profiles;
    }

    /**
     * New game: heroes from their records /h0../h3, the start party and items, cleared progress;
     * the first scene follows. Permanent unlocks stay.
     */
    public static void resetGame() {
        // Heroes are rebuilt from their resources, so nothing of the previous game's heroes
        // carries over.
        loadHeroes();
        party = new Party();
        party.members = new Hero[4];
        for (int i = 0; i < 4; i++) {
            // The party holds all four heroes, but only the first is put in the lineup and only
            // its Entry is unlocked.
            party.members[i] = heroes[i];
        }
        party.initTeam();
        heroes[0].inLineup = true;
        CharacterMenu.entries = new Entry[4];
        for (int i = 0; i < 4; i++) {
            CharacterMenu.entries[i] = new Entry();
        }
        CharacterMenu.entries[0].unlocked = true;
        // New all-zero arrays of the same lengths.
        vars = new int[vars.length];
        counters = new int[3];
        flagBits = new int[flagBits.length];
        notes = new String[0];
        noteCount = chestsOpened = battleWins = victories = escapes = battleCount = reviveCount = 0;
        traitsLearned = achievementScore = 0;
        savedItemCount = 0;
        savedItemActive = null;
        savedItemData = null;
        clearAchievements();
        // Queues the first scene with the player at the scene's own start position.
        changeScene(FIRST_SCENE, -1, -1, -1);
    }

    private static void loadHeroes() {
        heroes = new Hero[4];
        for (int i = 0; i < 4; i++) {
            heroes[i] = new Hero();
            try {
                // A missing or short resource is ignored and leaves a default Hero; refreshStats
                // still runs.
                DataInputStream in = new DataInputStream(GameState.class.getResourceAsStream("/h" + i));
                heroes[i].readState(in);
                in.close();
            } catch (Exception e) {
            }
            // Stats are derived first, so hp and mp then start full at the derived maximums.
            heroes[i].refreshStats();
            heroes[i].hp = heroes[i].maxHp;
            heroes[i].mp = heroes[i].maxMp;
        }
    }

    /** Continue from the title: true once a saved game was chosen and loaded. */
    public static boolean continueGame() {
        if (!loadGame()) {
            return false;
        }
        restoreState();
        return true;
    }

    /** Lets the player pick a slot and loads it; true on success. */
    public static boolean loadGame() {
        // chooseSlot gives 0..2, or a negative value on cancel; slot n is record 2 + n.
        int slot = chooseSlot(true);
        if (slot < 0 || !readRecord(2 + slot)) {
            return false;
        }
        lastSaveSlot = slot;
        return true;
    }

    /** Goes to the scene and place of the game just loaded. */
    public static void restoreState() {
        // Uses the scene id and the position that readRecord just stored; the scene loop then
        // loads that scene.
        changeScene(sceneId, nextX, nextY, nextAction);
    }

    /** Lets the player pick a slot and saves the game into it. */
    public static void saveGame() {
        int slot = chooseSlot(false);
        if (slot >= 0) {
            lastSaveSlot = slot;
            writeRecord(2 + slot);
        }
    }

    /** Record 2: the permanent unlocks; any other: the game into the last slot. 1 if written. */
    public static int saveData(int kind) {
        // Kind 2 writes record 1; any other kind writes the last chosen slot, so lastSaveSlot 1
        // writes record 3.
        return writeRecord(kind == 2 ? 1 : 2 + lastSaveSlot) ? 1 : 0;
    }

    public static void saveRewards() {
        saveData(2);
    }

    /** Applies purchase id once it has been paid (keyInput.consume returned true). */
    public static void clearKey(int id) {
        // An id not listed changes nothing, but record 1 is still written.
        switch (id) {
            case 1:
                expMultiplier *= 2;
                break;
            case 2:
                party.addGold(5000);
                break;
            case 3:
                flightUnlocked = true;
                break;
            case 4:
                levelUpAll();
                break;
            case 6:
                unlockMask |= 1;
                break;
            case 13:
                priceDivisor = 2;
                break;
            case 15:
                unlockMask |= 2;
                break;
        }
        saveData(2);
    }

    /** Applies silver-paid action 4, 5, 7 or 9 after the wallet was charged. */
    public static void performUpgrade(int action) {
        switch (action) {
            case 4:
                levelUpAll();
                party.addGood(25, 5);
                break;
            case 5:
                Battle.instance.enemyTeam.trigger(party.members[0]);
                party.addGood(25, 5);
                break;
            case 7:
                party.revive();
                party.addGood(25, 5);
                break;
            case 9:
                // Upgrade 9 is permanent, so it is saved to record 1 at once; the other upgrades
                // change only the current game.
                maxLevel = expTable.length - 1;
                saveData(2);
                break;
        }
    }

    private static void levelUpAll() {
        // Each member counted by memberCount gains three levels.
        for (int i = 0; i < party.memberCount; i++) {
            party.members[i].levelUpBy(3);
        }
    }

    private static int chooseSlot(boolean loading) {
        boolean[] empty = new boolean[3];
        String[] levels = new String[3];
        String[] names = new String[3];
        // Each slot's header is the leader's name, then the level as text, as writeRecord puts
        // them first; an empty or unreadable slot keeps 无记录 and an empty level.
        for (int i = 0; i < 3; i++) {
            byte[] data = getRecord(2 + i);
            empty[i] = data == null || data.length == 0;
            levels[i] = "";
            names[i] = "无记录";
            try {
                // A null record makes the stream constructor throw; the catch keeps the defaults.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                names[i] = in.readUTF();
                levels[i] = in.readUTF();
            } catch (Exception e) {
            }
        }
        return CharacterMenu.chooseSaveSlot(loading, lastSaveSlot, null, empty, levels, names);
    }

    private static byte[] getRecord(int id) {
        try {
            // The store is opened and closed on each call; any failure gives null.
            RecordStore rs = openStore();
            byte[] data = rs.getRecord(id);
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    private static RecordStore openStore() throws Exception {
        // Created on first use; empty records are added until ids 1..4 exist (a new store starts
        // at id 1, so four adds), which lets setRecord and getRecord address any of them.
        RecordStore rs = RecordStore.openRecordStore("save", true);
        while (rs.getNextRecordID() <= 4) {
            rs.addRecord(null, 0, 0);
        }
        return rs;
    }

    /** Record 1 holds the permanent unlocks, records 2..4 the three save slots. */
    private static boolean writeRecord(int id) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            if (id == 1) {
                out.writeInt(unlockMask);
                out.writeBoolean(flightUnlocked);
                out.writeBoolean(stealUnlocked);
                out.writeInt(expMultiplier);
                out.writeInt(priceDivisor);
                out.writeInt(maxLevel);
                writeInts(out, rewardStates);
            } else {
                // The slot header comes first so chooseSlot can read name and level without
                // parsing the rest.
                Hero leader = party.members[0];
                out.writeUTF(leader.name);
                out.writeUTF(String.valueOf(leader.level));
                // Needs a running scene: the player's scene, position and animation are saved as
                // the place to resume; with no scene the write fails and returns false.
                Actor p = currentScene.player;
                out.writeInt(sceneId);
                out.writeInt(p.posX);
                out.writeInt(p.posY);
                out.writeInt(p.animIndex);
                party.save(out);
                writeInts(out, vars);
                writeInts(out, counters);
                writeInts(out, flagBits);
                int[] counts = {chestsOpened, battleWins, victories, escapes, battleCount, reviveCount, traitsLearned, achievementScore};
                writeInts(out, counts);
                // Only the flags are written, with no length; readRecord needs arrays of the sizes
                // clearAchievements gives them.
                boolean[][] unlocked = {firstUnlocked, secondUnlocked, thirdUnlocked, fourthUnlocked};
                for (int i = 0; i < 4; i++) {
                    for (int j = 0; j < unlocked[i].length; j++) {
                        out.writeBoolean(unlocked[i][j]);
                    }
                }
                out.writeInt(noteCount);
                for (int i = 0; i < noteCount; i++) {
                    out.writeUTF(notes[i]);
                }
                Scene s = currentScene;
                // Each extra sprite is its pending flag, then x, y, two args and animation as
                // 16-bit shorts; readRecord reads this block into savedItemActive and
                // savedItemData.
                out.writeInt(s.extraIndex);
                for (int i = 0; i < s.extraIndex; i++) {
                    Actor a = s.extraSprites[i];
                    out.writeBoolean(a.pending);
                    int[] row = {a.posX, a.posY, a.args[0], a.args[1], a.animIndex};
                    for (int j = 0; j < 5; j++) {
                        out.writeShort(row[j]);
                    }
                }
            }
            byte[] data = bytes.toByteArray();
            RecordStore rs = openStore();
            // Replaces the whole record; openStore has already made sure the id exists.
            rs.setRecord(id, data, 0, data.length);
            rs.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean readRecord(int id) {
        try {
            // A null or empty record throws and returns false before any field is assigned.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(getRecord(id)));
            if (id == 1) {
                unlockMask = in.readInt();
                flightUnlocked = in.readBoolean();
                stealUnlocked = in.readBoolean();
                expMultiplier = in.readInt();
                priceDivisor = in.readInt();
                maxLevel = in.readInt();
                rewardStates = readInts(in);
                return true;
            }
            // The slot header (name, level) is only used for the slot list and is skipped here.
            in.readUTF();
            in.readUTF();
            sceneId = in.readInt();
            nextX = in.readInt();
            nextY = in.readInt();
            nextAction = in.readInt();
            // Heroes are rebuilt from their resources, then a new Party reads its saved part of
            // the stream.
            loadHeroes();
            party = new Party();
            party.load(in);
            vars = readInts(in);
            counters = readInts(in);
            flagBits = readInts(in);
            int[] counts = readInts(in);
            chestsOpened = counts[0];
            battleWins = counts[1];
            victories = counts[2];
            escapes = counts[3];
            battleCount = counts[4];
            reviveCount = counts[5];
            traitsLearned = counts[6];
            achievementScore = counts[7];
            // The existing arrays are filled in place, so their lengths, not the stream, decide
            // how many flags are read.
            boolean[][] unlocked = {firstUnlocked, secondUnlocked, thirdUnlocked, fourthUnlocked};
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < unlocked[i].length; j++) {
                    unlocked[i][j] = in.readBoolean();
                }
            }
            noteCount = in.readInt();
            notes = new String[noteCount];
            for (int i = 0; i < noteCount; i++) {
                notes[i] = in.readUTF();
            }
            // A failure part way returns false with the fields read so far already replaced.
            savedItemCount = in.readInt();
            savedItemActive = new boolean[savedItemCount];
            savedItemData = new short[savedItemCount][5];
            for (int i = 0; i < savedItemCount; i++) {
                savedItemActive[i] = in.readBoolean();
                for (int j = 0; j < 5; j++) {
                    savedItemData[i][j] = in.readShort();
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Length first, then each value; readInts reverses this, so the two must stay in step.
     */
    private static void writeInts(DataOutputStream out, int[] a) throws IOException {
        out.writeInt(a.length);
        for (int i = 0; i < a.length; i++) {
            out.writeInt(a[i]);
        }
    }

    /**
     * The array is sized from the stream's length prefix; a negative prefix throws, and the
     * callers' catch turns that into a failed read.
     */
    private static int[] readInts(DataInputStream in) throws IOException {
        int[] a = new int[in.readInt()];
        for (int i = 0; i < a.length; i++) {
            a[i] = in.readInt();
        }
        return a;
    }
}
