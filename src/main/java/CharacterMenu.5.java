import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Hero management panels: skill lists, skill upgrades, equipment and set bonuses.
public class CharacterMenu {

    public static int backgroundColor = 15654848;
    public static int borderColor = 4792320;
    public static long lastTickTime = 0L;
    /**
     * screen and graphics are read once when the class loads, so GameState.gameScreen must already
     * be set before CharacterMenu is first used.
     */
    public static GameScreen screen = GameState.gameScreen;
    private static Graphics graphics = screen.getGraphics();
    /**
     * The panel is at most 176 x 220 and centred on the screen. On a 240-wide screen panelX is
     * (240 - 176) / 2 = 32.
     */
    public static final int panelWidth = Math.min(176, GameScreen.screenWidth);
    public static final int panelHeight = GameScreen.screenHeight >= 220 ? 220 : GameScreen.screenHeight;
    public static final int panelX = (GameScreen.screenWidth - panelWidth) / 2;
    public static final int panelY = (GameScreen.screenHeight - panelHeight) / 2;
    private static Hashtable imageCache = new Hashtable();
    public static Actor currentSprite;
    private static byte[] dataBuffer;
    public static Hero[] heroes = null;
    public static int currentRoleIndex = 0;
    public static boolean hasAvailable = false;
    public static Actor hintSprite = null;
    // number of skills that can be upgraded right now, over all heroes
    public static int availableCount = 0;
    static final String[] statNames = {"\u751f\u547d", "\u653b\u51fb", "\u66b4\u51fb", "\u7cbe\u6c14", "\u9632\u5fa1", "\u95ea\u907f"};
    // x/y pairs of the five set-piece icons
    public static final int[] buttonPositions = {panelX + 45, panelY + 60, panelX + 20, panelY + 80,
            panelX + 70, panelY + 80, panelX + 20, panelY + 110, panelX + 70,
            panelY + 110};
    public static int actionCounter = 0;

    /**
     * Read-only skill list for one hero, four skills per page; the side keys switch hero. Every
     * hero needs at least one skill item, since skillItems[cursor] is read with cursor 0 on entry
     * and after each switch.
     */
    public static void runHeroMenu(int heroIndex) {
        int cursor = 0;
        Unit[] skillItems = heroes[heroIndex].getSkillItems();
        int itemsPerPage = 4;
        int currentPage = cursor / itemsPerPage;
        int selectedInPage = 0;
        String[] namesInPage = buildLabels(skillItems, currentPage * itemsPerPage, itemsPerPage, 0);
        // This stays null here, so this view draws no upgrade markers.
        boolean[] availabilityFlags = null;
        int[] starsInPage = extractIds(skillItems, currentPage * itemsPerPage, itemsPerPage);
        String[] description = ResourceLoader.splitText(skillItems[cursor].description, '|', 144);
        int totalSkills = skillItems.length;
        boolean exit = false;
        while (!exit) {
            screen.pollKeys();
            if (screen.isBackPressed()) {
                GameScreen.scrollingEnabled = false;
                exit = true;
            } else if (screen.isHeld(17)) {
                screen.scrollingEnabled = false;
                cursor = stepIndex(cursor, skillItems.length - 1, true);
                description = ResourceLoader.splitText(skillItems[cursor].description, '|', 144);
                int desiredPage = cursor / itemsPerPage;
                // Labels and icons are rebuilt only when the page changes.
                if (currentPage != desiredPage) {
                    currentPage = desiredPage;
                    namesInPage = buildLabels(skillItems, currentPage * itemsPerPage, itemsPerPage, 0);
                    starsInPage = extractIds(skillItems, currentPage * itemsPerPage, itemsPerPage);
                }
                // Example: cursor 6 gives page 1 and row 2 on that page.
                selectedInPage = cursor - currentPage * itemsPerPage;
            } else if (screen.isPressed(68)) {
                screen.scrollingEnabled = false;
                if (screen.isTapped(64)) {
                    heroIndex--;
                } else if (screen.isTapped(4)) {
                    heroIndex++;
                }
                // The index is clamped, not wrapped, so stepping past either end stays on the
                // first or last hero.
                heroIndex = ResourceLoader.clamp(heroIndex, 0, heroes.length - 1);
                currentRoleIndex = heroIndex;
                skillItems = heroes[currentRoleIndex].getSkillItems();
                totalSkills = skillItems.length;
                cursor = 0;
                currentPage = cursor / itemsPerPage;
                selectedInPage = 0;
                namesInPage = buildLabels(skillItems, currentPage * itemsPerPage, itemsPerPage, 0);
                starsInPage = extractIds(skillItems, currentPage * itemsPerPage, itemsPerPage);
                description = ResourceLoader.splitText(skillItems[cursor].description, '|', 144);
            }
            screen.releaseHeldKeys();
            drawIconPanel(graphics, (byte) 5);
            drawDetailPanel(namesInPage, starsInPage, currentPage, availabilityFlags, description, selectedInPage, heroIndex);
            ForumBattleScreen.drawScrollBar(graphics, panelX + panelWidth - 18, panelY + 78, 70, cursor, totalSkills);
            refreshScreen();
        }
    }

    public static void drawDetailPanel(String[] chartletNames, int[] numbers, int currentPage, boolean[] availabilityFlags, String[] description, int selectedInPage, int heroIndex) {
        screen.scrollingEnabled = false;
        int tagWidth = 146;
        int tagHeight = 20;
        int tagX = panelX + ((panelWidth - tagWidth) >> 1);
        int tagY = panelY + 43;
        screen.drawGradientBox(graphics, tagX, tagY, tagWidth, tagHeight);
        screen.drawTextItem(graphics, ((NamedEntity) heroes[heroIndex]).name, tagX, tagY, tagWidth, tagHeight, ForumBattleScreen.gradientBlue, true, true, 1);
        drawRibbon((GameScreen.screenWidth >> 1) - 30, tagY + 4, 60, 11, true);
        drawLevelText(heroes[heroIndex].level, tagX + tagWidth - 17, tagY + 8);
        int listWidth = 160;
        int listHeight = 80;
        int listX = panelX + ((panelWidth - listWidth) >> 1);
        int listY = panelY + 70;
        int paddingHeight = listY + listHeight + 5;
        int paddingWidth = 50;
        Image frameImage = ResourceLoader.loadImage("/u_015.png");
        // The highlight sits on 20 px rows, matching the icon and marker rows below.
        screen.drawImageCentered(graphics, frameImage, listX - 5, listY + 20 * selectedInPage, listWidth, 20);
        for (int i = 0; i < numbers.length; i++) {
            // Negative ids draw no icon.
            if (numbers[i] > -1) {
                drawIcon(numbers[i], panelX + 15, listY + 20 * i + 2, 0);
            }
        }
        // When given, availabilityFlags must be at least as long as chartletNames.
        if (availabilityFlags != null) {
            Image adIcon = ResourceLoader.loadImage("/u_jiahao.png");
            for (int i = 0; i < chartletNames.length; i++) {
                if (availabilityFlags[i]) {
                    screen.drawImageCentered(graphics, adIcon, panelX + panelWidth - 42, listY + 20 * i, 13, 20);
                }
            }
        }
        screen.drawSelectableList(graphics, selectedInPage, chartletNames, listX + 20, listY, listWidth, listHeight, false, 16776960, 0, true, 0);
        screen.drawGradientBox(graphics, tagX, paddingHeight, tagWidth, paddingWidth);
        // Scrolling is switched on only for the description box. It is drawn clipped 2 px inside
        // the box so the text stays within it.
        screen.scrollingEnabled = true;
        screen.setClip(graphics, listX, paddingHeight + 2, listWidth, paddingWidth - 4);
        screen.drawSelectableList(graphics, -1, description, listX, paddingHeight, listWidth, paddingWidth, true, 16777215, 16777215, false, -1);
        screen.restoreClip(graphics);
    }

    /**
     * Rebuilds heroes from the first heroCount entries of the main army. It then counts skills
     * whose gridX is above -1 and whose gridY is at most the hero's level.
     */
    public static void refreshAvailable() {
        heroes = new Hero[GameState.mainArmy.heroCount];
        for (int i = 0; i < heroes.length; i++) {
            heroes[i] = null;
            heroes[i] = GameState.mainArmy.heroList[i];
        }
        hasAvailable = false;
        availableCount = 0;
        for (int i = 0; i < heroes.length; i++) {
            Hero hero = heroes[i];
            Unit[] testSkills = hero.getSkillItems();
            if (testSkills.length > 0) {
                for (int j = 0; j < testSkills.length; j++) {
                    if (testSkills[j].gridX > -1 && hero.level >= testSkills[j].gridY) {
                        hasAvailable = true;
                        availableCount++;
                    }
                }
            }
        }
        // The hint sprite is created once and kept while anything is available, so later refreshes
        // do not restart its animation. It is dropped when nothing is available.
        if (hasAvailable && hintSprite == null) {
            hintSprite = new Actor("/a_jiaobiao", 0, true);
            hintSprite.posX = 2;
            hintSprite.setAnimation(0, true);
            hintSprite.posY = 2;
            hintSprite.active = true;
        } else if (!hasAvailable) {
            hintSprite = null;
        }
    }

    /**
     * Same list as runHeroMenu, plus confirm to upgrade the selected skill and a marker on each
     * skill that can be upgraded now.
     */
    public static void runSkillUpgrade(int heroIndex) {
        GameScreen.scrollingEnabled = false;
        GameScreen.scrollOffset = 0;
        int cursor = 0;
        Unit[] skillItems = heroes[heroIndex].getSkillItems();
        int itemsPerPage = 4;
        int currentPage = cursor / itemsPerPage;
        int selectedInPage = 0;
        String[] namesInPage = buildLabels(skillItems, currentPage * itemsPerPage, itemsPerPage, 0);
        boolean[] availabilityFlags = null;
        int[] starsInPage = extractIds(skillItems, currentPage * itemsPerPage, itemsPerPage);
        availabilityFlags = checkUnlocked(heroes[heroIndex], skillItems, currentPage * itemsPerPage, itemsPerPage, 4);
        String[] description = ResourceLoader.splitText(skillItems[cursor].description, '|', 144);
        int totalSkills = skillItems.length;
        boolean exit = false;
        while (!exit) {
            screen.pollKeys();
            if (screen.canAcceptInput()) {
                screen.scrollingEnabled = false;
                GameScreen.scrollOffset = 0;
                // This is the same test refreshAvailable counts: gridX above -1 and hero level at
                // least gridY.
                if (skillItems[cursor].gridX > -1 && heroes[heroIndex].level >= skillItems[cursor].gridY) {
                    if (heroes[heroIndex].upgradeSkill(skillItems[cursor])) {
                        // After a successful upgrade the list is fetched again and
                        // refreshAvailable recounts, so the hint badge and availableCount stay
                        // current.
                        skillItems = heroes[heroIndex].getSkillItems();
                        namesInPage = buildLabels(skillItems, currentPage * itemsPerPage, itemsPerPage, 0);
                        availabilityFlags = checkUnlocked(heroes[heroIndex], skillItems, currentPage * itemsPerPage, itemsPerPage, 4);
                        description = ResourceLoader.splitText(skillItems[cursor].description, '|', 144);
                        refreshAvailable();
                    }
                } else {
                    showDialog("\u6b64\u6280\u80fd\u73b0\u5728\u4e0d\u80fd\u5347\u7ea7");
                }
            } else if (screen.isBackPressed()) {
                GameScreen.scrollingEnabled = false;
                GameScreen.scrollOffset = 0;
                exit = true;
            } else if (screen.isHeld(17)) {
                GameScreen.scrollingEnabled = false;
                cursor = stepIndex(cursor, skillItems.length - 1, true);
                description = ResourceLoader.splitText(skillItems[cursor].description, '|', 144);
                int desiredPage = cursor / itemsPerPage;
                if (currentPage != desiredPage) {
                    currentPage = desiredPage;
                    namesInPage = buildLabels(skillItems, currentPage * itemsPerPage, itemsPerPage, 0);
                    availabilityFlags = checkUnlocked(heroes[heroIndex], skillItems, currentPage * itemsPerPage, itemsPerPage, 4);
                    starsInPage = extractIds(skillItems, currentPage * itemsPerPage, itemsPerPage);
                }
                selectedInPage = cursor - currentPage * itemsPerPage;
            } else if (screen.isPressed(68)) {
                GameScreen.scrollingEnabled = false;
                GameScreen.scrollOffset = 0;
                if (screen.isTapped(64)) {
                    heroIndex--;
                } else if (screen.isTapped(4)) {
                    heroIndex++;
                }
                heroIndex = ResourceLoader.clamp(heroIndex, 0, heroes.length - 1);
                skillItems = heroes[heroIndex].getSkillItems();
                totalSkills = skillItems.length;
                cursor = 0;
                currentPage = cursor / itemsPerPage;
                selectedInPage = 0;
                namesInPage = buildLabels(skillItems, currentPage * itemsPerPage, itemsPerPage, 0);
                starsInPage = extractIds(skillItems, currentPage * itemsPerPage, itemsPerPage);
                availabilityFlags = checkUnlocked(heroes[heroIndex], skillItems, currentPage * itemsPerPage, itemsPerPage, 4);
                description = ResourceLoader.splitText(skillItems[cursor].description, '|', 144);
            }
            screen.releaseHeldKeys();
            drawIconPanel(graphics, (byte) 5);
            drawDetailPanel(namesInPage, starsInPage, currentPage, availabilityFlags, description, selectedInPage, heroIndex);
            ForumBattleScreen.drawScrollBar(graphics, panelX + panelWidth - 18, panelY + 78, 70, cursor, totalSkills);
            refreshScreen();
        }
    }

    public static void drawInfoBox(String[] infoText, Unit unit) {
        int width = 146;
        int height = 80;
        int x = panelX + ((panelWidth - width) >> 1);
        int y = panelY + 70;
        screen.drawGradientBox(graphics, x, y, width, height);
        screen.drawSelectableList(graphics, -1, infoText, x, y, width, height, true, 16777215, 16777215, false, -1);
        int descY = y + height + 5;
        int descHeight = 50;
        String[] desc = ResourceLoader.splitText(unit.description, '|', width);
        screen.drawGradientBox(graphics, x, descY, width, descHeight);
        screen.drawSelectableList(graphics, -1, desc, x, descY, width, descHeight, true, 16777215, 16777215, false, -1);
    }

    public static void runHeroSelect() {
        int cursor = 0;
        int heroIndex = 0;
        screen.scrollingEnabled = false;
        int actionCode = 6;
        boolean exit = false;
        while (!exit) {
            screen.pollKeys();
            if (screen.canAcceptInput()) {
                int cost = 0;
                // Row 0 opens the set-bonus view. runEquipChange then gets -1 and returns, so only
                // rows 1-5 change equipment.
                if (cursor == 0) {
                    runEquipView(heroes[heroIndex]);
                }
                runEquipChange(heroes[heroIndex], cursor - 1);
                Unit[] equippedSnapshot = heroes[heroIndex].getEquippedItems();
                // The set bonus is re-evaluated after a swap so that slot 5 follows the new
                // pieces.
                autoEquip(heroes[heroIndex], equippedSnapshot);
            } else if (screen.isBackPressed()) {
                exit = true;
            } else if (screen.isHeld(17)) {
                // There are six rows: the header plus five equipment slots.
                cursor = stepIndex(cursor, 5, true);
            } else if (screen.isTapped(68)) {
                heroIndex = moveCursor(heroIndex, heroes.length - 1, true);
                currentRoleIndex = heroIndex;
            }
            screen.releaseHeldKeys();
            drawIconPanel(graphics, (byte) 1);
            drawEquipScreen(graphics, heroes[heroIndex], cursor, null);
            refreshScreen();
        }
    }

    /**
     * Shows the set-bonus card until confirm or back. Calling autoEquip here also refreshes slot 5
     * before the tier is shown.
     */
    public static void runEquipView(Hero hero) {
        Unit[] equipped = hero.getEquippedItems();
        int toEquip = autoEquip(hero, equipped);
        while (true) {
            screen.pollKeys();
            if (screen.canAcceptInput()) {
                return;
            }
            if (screen.isBackPressed()) {
                return;
            }
            screen.releaseHeldKeys();
            drawAttrCard(hero.role, toEquip);
            refreshScreen();
        }
    }

    public static void drawAttrCard(int heroIndex, int toEquip) {
        int padding = 18;
        int x = GameScreen.screenWidth >> 1;
        int y = panelY + 40;
        int boxWidth = 78;
        int boxHeight = 108;
        drawTopFrame(graphics, x, y, boxWidth, boxHeight);
        drawRaisedBox(graphics, x, y, boxWidth, boxHeight);
        // A negative tier means fewer than two set pieces, so a text message is drawn instead of
        // stats.
        if (toEquip < 0) {
            screen.drawImageText(graphics, 0, "\u65e0\u5957\u88c5\u5c5e\u6027", x + (boxWidth >> 1), y + (boxHeight >> 1) - 15, GameScreen.buttonHeight, ForumBattleScreen.gradientWhite);
        } else {
            Unit equip = ItemRegistry.getItem(0, GameState.equipmentTable[heroIndex][toEquip]);
            int[] yOffsets = {2, 13, 22, 32, 45, 59, 72};
            int[] statValues = {equip.spriteHeight, equip.spriteWidth, equip.hitCount, equip.offsetYTile, equip.frameCount, equip.offsetXTile, equip.startX};
            for (int i = 0; i < statNames.length; i++) {
                screen.drawImageText(graphics, 0, statNames[i], x + 6, y + 20 + 14 * i, 0, ForumBattleScreen.gradientPink);
            }
            graphics.setColor(0);
            screen.drawTextCentered(graphics, equip.name, x + (boxWidth >> 1), y + 5, 16 | 1, 0);
            for (int i = 0; i < yOffsets.length; i++) {
                ForumBattleScreen.drawNumberText(graphics, (byte) 0, 0, new StringBuffer().append("+").append(statValues[i]).toString(), x + (boxWidth >> 1) - 3, y + 20 + yOffsets[i], GameScreen.numberStyle);
            }
        }
    }

    public static void drawEquipScreen(Graphics g, Hero hero, int toEquip, String[] changes) {
        Unit[] equipped = hero.getEquippedItems();
        // The set bonus is re-evaluated before drawing, so slot 5 and the stats shown follow the
        // pieces worn now.
        autoEquip(hero, equipped);
        int padding = 18;
        int x = (GameScreen.screenWidth >> 1) - 2;
        int y = panelY + 40;
        int boxWidth = 82;
        int boxHeight = 108;
        screen.drawGradientBox(g, x, y, boxWidth, boxHeight);
        Image itemMenuStyle = ResourceLoader.loadImage("/ui_atticon.png");
        Image equipMenuStyle = ResourceLoader.loadImage("/ui_atticon_sel.png");
        Image equipTitle = ResourceLoader.loadImage(new StringBuffer().append("/ui_zhuangbei_ren_").append(hero.role).append(".png").toString());
        int selectableCount = 1;
        int frameWidth = itemMenuStyle.getWidth();
        // The row image holds six stacked frames, and list row i uses frame i.
        int frameHeight = itemMenuStyle.getHeight() / 6;
        // The shift applies to the whole difference, because subtraction binds tighter than >>.
        int topY = y + (boxHeight - itemMenuStyle.getHeight() >> 7) + 1;
        // Row 0 is the header with the role name, and rows 1 onward show the equipped slots offset
        // by selectableCount. Here toEquip is a row index, not a slot.
        for (int i = 0; i < equipped.length + selectableCount; i++) {
            boolean isTop = i == toEquip;
            screen.drawImageRegion(isTop ? equipMenuStyle : itemMenuStyle, 0, i * frameHeight, frameWidth, frameHeight, 0, x + 3, topY + i * 18, 0);
            if (i == 0) {
                g.setColor(16761600);
                screen.drawTextCentered(g, GameState.roleNames[hero.role], x + 20, topY + i * 18, 0, 0);
            } else {
                g.setColor(isTop ? 16761600 : 16777215);
                String name = equipped[i - selectableCount] == null ? "\u65e0" : equipped[i - selectableCount].name;
                screen.drawTextCentered(g, name, x + 20, topY + i * 18, 0, 0);
            }
        }
        int heroX = panelX + (panelWidth >> 2);
        int heroY = panelY + 45;
        g.setColor(16711680);
        if (toEquip == 0) {
            g.setColor(0);
            screen.drawTextCentered(g, GameState.roleNames[hero.role], heroX, heroY, 16 | 1, 0);
        }
        screen.drawImageAt(g, equipTitle, heroX, heroY + 30, 16 | 1);
        boolean[] setBonus = computeSetFlags(hero, equipped);
        drawSetBonus(setBonus);
        int nameY = y + boxHeight;
        screen.drawImageText(g, 1, ((NamedEntity) hero).name, heroX, nameY, 32 | 1, ForumBattleScreen.gradientBlue);
        drawRibbon(heroX - 30, nameY - 13, 60, 11, true);
        int statsX = panelX + 3;
        int statsY = panelY + 155;
        int statsWidth = panelWidth - 6;
        int statsHeight = 54;
        screen.drawGradientBox(g, statsX, statsY, statsWidth, statsHeight);
        int leftAttrX = statsX + 2;
        int rightAttrX = leftAttrX + 85;
        int rowHeight = 15;
        int textY = statsY + 4;
        for (int i = 0; i < statNames.length; i++) {
            screen.drawImageText(g, 0, statNames[i], i < 3 ? leftAttrX : rightAttrX, textY + rowHeight * (i < 3 ? i : i - 3), 0, ForumBattleScreen.gradientPink);
        }
        int[] attrs = hero.getStats();
        // These are offsets for the seven values: indices 0-3 go in the left column and 4-6 in the
        // right. The labels above split 3 and 3 instead.
        int[] yOffsets = {3, 15, 24, 35, 3, 18, 34};
        for (int i = 0; i < attrs.length; i++) {
            String numberText = new StringBuffer().append("").append(attrs[i]).toString();
            // Values 3 and 6 are percentages and get a trailing %.
            if (i == 3 || i == 6) {
                numberText = new StringBuffer().append(attrs[i]).append("%").toString();
            }
            ForumBattleScreen.drawNumberText(g, (byte) 0, 0, numberText, i < 4 ? leftAttrX + 28 : rightAttrX + 28, textY + yOffsets[i], GameScreen.numberStyle);
            // changes is aligned with attrs by index, and a null entry draws no delta.
            if (changes != null && changes[i] != null) {
                String changeText = changes[i];
                if (i == 3 || i == 6) {
                    changeText = new StringBuffer().append(changes[i]).append("%").toString();
                }
                ForumBattleScreen.drawNumberText(g, (byte) 0, 0, changeText, i < 4 ? leftAttrX + 55 : rightAttrX + 55, textY + yOffsets[i], GameScreen.numberStyle);
            }
        }
        drawConfirmCancel(panelX, panelY, panelWidth, panelHeight);
    }

    public static void drawSetBonus(boolean[] setBonus) {
        Image attrTitle = ResourceLoader.loadImage("/ui_taozhuang.png");
        Image attrTitleBg = ResourceLoader.loadImage("/ui_taozhuangback.png");
        // Both images are strips of five equal columns, one per set piece. Column i is the lit or
        // dim icon for slot i.
        int w = attrTitle.getWidth() / 5;
        int h = attrTitleBg.getHeight();
        for (int i = 0; i < 5; i++) {
            if (setBonus[i]) {
                // 17 is Graphics.TOP | Graphics.HCENTER. The position is the x/y pair at index 2i
                // in buttonPositions.
                screen.drawImageRegion(attrTitle, w * i, 0, w, h, GameScreen.buildFlags(false, false), buttonPositions[i << 1], buttonPositions[(i << 1) + 1], 17);
            } else {
                screen.drawImageRegion(attrTitleBg, w * i, 0, w, h, GameScreen.buildFlags(false, false), buttonPositions[i << 1], buttonPositions[(i << 1) + 1], 17);
            }
        }
    }

    // Marks each of the first five slots whose item belongs to the role's set.
    public static boolean[] computeSetFlags(Hero hero, Unit[] equipped) {
        boolean[] flags = new boolean[5];
        for (int i = 0; i < flags.length; i++) {
            if (equipped[i] == null) {
                flags[i] = false;
            } else if (i == 2) {
                if (ResourceLoader.indexOf((int) equipped[i].defense, GameState.armorTypes[hero.role]) >= 0) {
                    flags[i] = true;
                } else {
                    flags[i] = false;
                }
            } else if (ResourceLoader.indexOf((int) equipped[i].defense, GameState.weaponTypes[hero.role]) >= 0) {
                flags[i] = true;
            } else {
                flags[i] = false;
            }
        }
        return flags;
    }

    // Puts the set bonus item for the matching piece count into slot 5; returns its tier, negative if none.
    public static int autoEquip(Hero hero, Unit[] equipped) {
        boolean hasAll = true;
        // This starts at -2 and rises by one for each matching piece, so the result is matches
        // minus two. Two pieces give tier 0, five give tier 3, and fewer than two stay negative.
        // Example: slots 0, 1 and 2 match, slot 3 is empty and slot 4 is off-set, so -2 + 3 = 1.
        int toEquip = -2;
        for (int j = 0; j < 5; j++) {
            if (equipped[j] == null) {
                hasAll = false;
            } else if (j == 2) {
                if (ResourceLoader.indexOf((int) equipped[j].defense, GameState.armorTypes[hero.role]) < 0) {
                    hasAll = false;
                } else {
                    toEquip++;
                }
            } else if (ResourceLoader.indexOf((int) equipped[j].defense, GameState.weaponTypes[hero.role]) < 0) {
                hasAll = false;
            } else {
                toEquip++;
            }
        }
        if (toEquip == 2) {
            hasAll = true;
        }
        Unit skillItem = null;
        // The tier indexes the role's row of equipmentTable, the same table drawAttrCard reads.
        if (toEquip >= 0) {
            skillItem = ItemRegistry.getItem(0, GameState.equipmentTable[hero.role][toEquip]);
        }
        // Slot 5 is emptied before the new bonus item goes in, so a lower tier or no bonus never
        // leaves the previous item there.
        hero.setEquipSlot(5, -1);
        hero.replaceEquip(5, skillItem);
        if (skillItem != null) {
            // This runs on every call that finds a bonus, and drawEquipScreen calls autoEquip once
            // per frame.
            GameState.mainArmy.addItem(skillItem.defense, 1);
        }
        // Stats are rebuilt after slot 5 changes, so getStats reflects the current bonus.
        hero.recalculate();
        return toEquip;
    }

    public static void runEquipChange(Hero hero, int toEquip) {
        // Row 0 of the equip screen is the header, so callers pass -1 for it and nothing happens.
        if (toEquip < 0) {
            return;
        }
        Unit[] replaceCandidates = hero.getReplaceCandidates(toEquip);
        Unit replacTarget = hero.getEquippedIn(toEquip);
        if (replaceCandidates.length > 0 || replacTarget != null) {
            // Entry 0 is the unequip label and entry i is candidate i - 1, so the cursor maps onto
            // replaceCandidates[cursor - 1].
            String[] availableEquip = new String[replaceCandidates.length + 1];
            for (int i = 1; i < availableEquip.length; i++) {
                availableEquip[i] = replaceCandidates[i - 1].name;
            }
            availableEquip[0] = "\u5378\u4e0b";
            String[] menu = new String[7];
            Unit diff = null;
            // The first comparison is the current item against nothing. It is redone whenever the
            // cursor moves.
            String[] differ = Hero.describeDiff(replacTarget, null);
            int itemsPerPage = 5;
            int cursor = 0;
            int currentPage = cursor / itemsPerPage;
            // The page count includes the extra unequip entry. Four candidates make 5 entries and
            // "1/1", while five candidates make 6 entries and "1/2".
            String pages = new StringBuffer().append(currentPage + 1).append("/").append(replaceCandidates.length / itemsPerPage + 1).toString();
            int selectedInPage = 0;
            String[] namesInPage = new String[itemsPerPage];
            String[] chartlets = sliceLabels(availableEquip, currentPage * itemsPerPage, itemsPerPage);
            int targetPage = currentPage;
            boolean exit = false;
            while (!exit) {
                screen.pollKeys();
                if (screen.canAcceptInput()) {
                    // Confirm applies the choice and leaves at once. Back leaves with no change.
                    if (cursor == 0) {
                        hero.replaceEquip(toEquip, null);
                    } else if (cursor >= 1) {
                        hero.replaceEquip(toEquip, replaceCandidates[cursor - 1]);
                        showDialog(hero.lastMessage);
                    }
                    return;
                }
                if (screen.isBackPressed()) {
                    exit = true;
                } else if (screen.isHeld(17)) {
                    int oldPage = currentPage;
                    cursor = stepIndex(cursor, availableEquip.length - 1, true);
                    currentPage = cursor / itemsPerPage;
                    if (currentPage != oldPage) {
                        chartlets = sliceLabels(availableEquip, currentPage * itemsPerPage, itemsPerPage);
                        pages = new StringBuffer().append(currentPage + 1).append("/").append(replaceCandidates.length / itemsPerPage + 1).toString();
                    }
                    selectedInPage = cursor - currentPage * itemsPerPage;
                    diff = null;
                    if (cursor > 0) {
                        diff = replaceCandidates[cursor - 1];
                    }
                    differ = Hero.describeDiff(replacTarget, diff);
                } else if (screen.isTapped(68)) {
                    int oldPage = currentPage;
                    currentPage = moveCursor(currentPage, replaceCandidates.length / itemsPerPage, true);
                    if (oldPage != currentPage) {
                        pages = new StringBuffer().append(currentPage + 1).append("/").append(replaceCandidates.length / itemsPerPage + 1).toString();
                        chartlets = sliceLabels(availableEquip, currentPage * itemsPerPage, itemsPerPage);
                        int filled = 0;
                        for (int j = 0; j < chartlets.length; j++) {
                            if (chartlets[j] != null) {
                                filled++;
                            }
                        }
                        // Paging forward moves the cursor by one page, capped at the last entry:
                        // with 8 entries, cursor 4 goes to 7, not 9. Paging back moves it up by
                        // one page.
                        if (currentPage > oldPage) {
                            cursor = cursor + itemsPerPage >= availableEquip.length ? availableEquip.length - 1 : cursor + itemsPerPage;
                        } else {
                            cursor = cursor - itemsPerPage;
                        }
                        selectedInPage = cursor - currentPage * itemsPerPage;
                    }
                }
                screen.releaseHeldKeys();
                drawIconPanel(graphics, (byte) 1);
                drawEquipScreen(graphics, hero, toEquip + 1, differ);
                drawSelectionBox(graphics, chartlets, selectedInPage, pages);
                refreshScreen();
            }
        } else {
            showDialog("\u6ca1\u6709\u53ef\u66ff\u6362\u7684\u88c5\u5907");
        }
    }
}
