import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CharacterMenu {
  public static int lightColor = 15654848;
  public static int darkColor = 4792320;
  public static int scrollX = 0;
  public static int scrollY = 0;
  public static long lastTime = 0L;
  /**
   * These are read once when the class initialises, so GameState.screen must already be set by
   * then. The Graphics is kept for every later draw.
   */
  public static GameScreen screen = GameState.screen;
  private static Graphics graphics = screen.getGraphics();

  /**
   * The panel is capped at 176x220 and centred. For example, a 240x320 screen gives panelX 32 and
   * panelY 50.
   */
  public static final int panelWidth = Math.min(176, GameScreen.screenWidth);
  public static final int panelHeight = GameScreen.screenHeight >= 220 ? 220 : GameScreen.screenHeight;
  public static final int panelX = (GameScreen.screenWidth - panelWidth) / 2;
  public static final int panelY = (GameScreen.screenHeight - panelHeight) / 2;
  private static Hashtable imageCache = new Hashtable();
  private static Image[] cachedImages;
  public static Hero[] heroes = null;
  // x, y pairs
  public static final int[] buttonPositions = new int[]{
    panelX + 45,
    panelY + 60,
    panelX + 20,
    panelY + 80,
    panelX + 70,
    panelY + 80,
    panelX + 20,
    panelY + 110,
    panelX + 70,
    panelY + 110
  };

  public static byte currentTab = 0;
  public static final String[] mainTabNames = new String[]{"主线", "支线"};
  public static final String[] achievementCategoryNames = new String[]{"成长", "收集", "对决", "其他"};
  public static int selectedRow = 0;
  public static int selectedColumn = 0;
  private static String pendingMessage;

  public static void selectTaskMenu(int mode, Unit item) {
    int boxWidth = GameScreen.cjkCharWidth * 3 + 60;
    // Each hero gets one row of glyphHeight + 2 plus 20 of padding. heroes must be set before this
    // runs.
    int count = heroes.length;
    int boxHeight = count * (GameScreen.glyphHeight + 2) + 20;
    // The shift binds looser than the minus, so this is (screenWidth - boxWidth) / 2, which
    // centres the box.
    int boxX = GameScreen.screenWidth - boxWidth >> 1;
    int boxY = GameScreen.screenHeight - boxHeight >> 1;
    String[] names = new String[heroes.length];

    for (int n = 0; n < names.length; ++n) {
      names[n] = ((PlayerHero) heroes[n]).name;
    }

    int selected = 0;
    int done = 0;

    while (done == 0) {
      GameScreen.pollKeys();
      if (GameScreen.isPressed(17)) {
        // Key 17 cycles through heroes with wrap-around, so a selection never leaves the list.
        selected = stepIndex(selected, heroes.length - 1, true);
      } else {
        if (GameScreen.canAcceptInput()) {
          switch (mode) {
            case 0:
              // One unit of the item is removed only when using it on the hero succeeded. Every
              // mode leaves the menu after a single confirm.
              if (GameState.party.useItem(heroes[selected], item)) {
                GameState.party.removeItem(item.defense, 1);
              }

              return;
            case 2:
              heroes[selected].replaceEquip(item.attack, item);
              showDialog(heroes[selected].pendingText);
              return;
            default:
              return;
          }
        }

        if (GameScreen.isBackPressed()) {
          done = 1;
        }
      }

      GameScreen.releaseHeldKeys();
      drawTopFrame(graphics, boxX, boxY, boxWidth, boxHeight);
      drawRaisedBox(graphics, boxX, boxY, boxWidth, boxHeight);
      screen.drawOptionBox(graphics, names, boxX, boxY, boxWidth, boxHeight, true, ForumBattleScreen.gradientDim, false, -1, selected, ForumBattleScreen.gradientGold, true, true, 8, 4);
      endFrame();
    }
  }

  public static void runTabMenu() {
    GameScreen.scrollingEnabled = false;
    GameScreen.scrollOffset = 0;
    int tab = 0;
    int taskIndex = 0;
    int boxWidth = 130;
    int boxHeight = 120;
    int boxX = panelX + (panelWidth - boxWidth >> 1);
    int listY = panelY + 75;
    String[] lines = Util.splitText(GameState.helpText, '|', boxWidth);
    int lineHeight = GameScreen.glyphHeight + 4;
    // Scrolling is enabled only when the wrapped help text is taller than the box.
    boolean scrollable = lines.length * lineHeight > boxHeight;
    int textY = listY;
    int done = 0;

    while (done == 0) {
      GameScreen.pollKeys();
      // A tab change clears the scroll state, so text scrolling does not carry over into the other
      // tab.
      if (GameScreen.isPressed(68)) {
        GameScreen.scrollingEnabled = false;
        GameScreen.scrollOffset = 0;
        tab = stepTab(tab, mainTabNames.length - 1, true);
      } else if (GameScreen.isHeld(17)) {
        if (scrollable && tab == 0) {
          // Holding key 1 with key 17 moves the text down; key 17 alone moves it up, 5 pixels per
          // frame.
          if (GameScreen.isHeld(1)) {
            textY += 5;
          } else {
            textY -= 5;
          }
          // The lowest allowed offset brings the last line up to listY. For example, 10 lines at
          // lineHeight 16 allow textY down to listY - 144.
          textY = Util.clamp(textY, listY - (lines.length - 1) * lineHeight, listY);
        } else if (tab == 1) {
          // On the second tab, key 17 steps through the tasks with wrap.
          taskIndex = stepIndex(taskIndex, GameState.taskIds.length - 1, true);
        }
      } else if (GameScreen.isBackPressed()) {
        GameScreen.scrollingEnabled = false;
        GameScreen.scrollOffset = 0;
        return;
      }

      GameScreen.releaseHeldKeys();
      drawTabBar(tab);
      if (tab == 0) {
        drawTaskListBox(textY, lines);
      } else {
        drawTaskPage(taskIndex);
      }
      endFrame();
    }
  }

  private static String[] buildTaskLabels(int kind) {
    String[] labels = new String[GameState.taskIds.length];

    for (int n = 0; n < labels.length; ++n) {
      // State is looked up through taskIds[n], but titles and descriptions are indexed by n
      // itself. States 1 and 2 show the title; 0 and any other value show the hidden placeholder.
      // A kind other than 1 or 2 leaves the entry null.
      if (GameState.taskStates[GameState.taskIds[n]] == 0) {
        if (kind == 1) {
          labels[n] = new StringBuffer().append(n + 1).append(".").append("？？？").toString();
        } else if (kind == 2) {
          labels[n] = "没有接任务";
        }
      } else if (GameState.taskStates[GameState.taskIds[n]] == 1) {
        if (kind == 1) {
          labels[n] = new StringBuffer().append(n + 1).append(".").append(GameState.taskTitles[n]).toString();
        } else if (kind == 2) {
          labels[n] = GameState.taskDescriptions[n];
        }
      } else if (GameState.taskStates[GameState.taskIds[n]] == 2) {
        if (kind == 1) {
          labels[n] = new StringBuffer().append(n + 1).append(".").append(GameState.taskTitles[n]).toString();
        } else if (kind == 2) {
          labels[n] = GameState.taskDescriptions[n];
        }
      } else if (kind == 1) {
        labels[n] = new StringBuffer().append(n + 1).append(".").append("？？？").toString();
      } else if (kind == 2) {
        labels[n] = "没有接任务";
      }
    }

    return labels;
  }

  private static boolean[] buildClaimedFlags() {
    boolean[] flags = new boolean[GameState.taskIds.length];

    for (int n = 0; n < flags.length; ++n) {
      // Only state 2 is flagged; these rows get the "got" mark on the task page.
      if (GameState.taskStates[GameState.taskIds[n]] == 2) {
        flags[n] = true;
      }
    }

    return flags;
  }

  private static int countActiveTasks() {
    int count = 0;

    for (int n = 0; n < GameState.taskIds.length; ++n) {
      // States 1 and 2 both count towards the active total shown as count/total.
      if (GameState.taskStates[GameState.taskIds[n]] == 1 || GameState.taskStates[GameState.taskIds[n]] == 2) {
        ++count;
      }
    }

    return count;
  }

  public static void drawTabBar(int selectedTab) {
    int barWidth = 145;
    int barHeight = 20;
    int barX = panelX + (panelWidth - barWidth >> 1);
    int barY = panelY + 44;
    int itemWidth = 30;
    drawIconPanel(graphics, (byte) 3);
    screen.tileBackgroundA(graphics, barX, barY, barWidth, barHeight);

    // There are only two tabs, placed 38 pixels left and 8 pixels right of the screen centre.
    for (int t = 0; t < mainTabNames.length; ++t) {
      screen.drawMenuItemText(graphics, mainTabNames[t], (GameScreen.screenWidth >> 1) + (t == 0 ? -38 : 8), barY, itemWidth, barHeight, t == selectedTab ? ForumBattleScreen.gradientGold : ForumBattleScreen.gradientWhite, true, true, 0);
    }

    drawHorizontalSign(barX, barY, barWidth, barHeight, true);
  }

  public static void drawTaskListBox(int textY, String[] lines) {
    int boxWidth = 130;
    int boxHeight = 120;
    int boxX = panelX + (panelWidth - boxWidth >> 1);
    int boxY = panelY + 75;
    int lineHeight = GameScreen.glyphHeight + 4;
    // The clip keeps scrolled lines inside the 130x120 box; it is restored before returning.
    GameScreen.setClip(graphics, boxX, boxY, boxWidth, boxHeight);

    for (int n = 0; n < lines.length; ++n) {
      screen.drawStringColored(graphics, lines[n], boxX + 2, textY + lineHeight * n + 2, 0, ForumBattleScreen.gradientWhite);
    }

    GameScreen.restoreClip(graphics);
  }

  public static void drawTaskPage(int index) {
    int perPage = 4;
    // Ceiling division. For example, 9 tasks at 4 per page give 2 + 1 = 3 pages, and 8 tasks give
    // 2.
    int pageCount = GameState.taskIds.length / perPage + (GameState.taskIds.length % perPage > 0 ? 1 : 0);
    // row is index mod 4. It places the 19-pixel highlight and selects the row inside the page
    // slice.
    int page = index / perPage;
    int row = index - page * perPage;
    String[] labels = buildTaskLabels(1);
    boolean[] claimed = buildClaimedFlags();
    String[] descriptions = buildTaskLabels(2);
    String activeCount = String.valueOf(countActiveTasks());
    String[] pageLabels = sliceStrings(labels, page * perPage, perPage);
    // Only the selected task's description is split, wrapping at 140 pixels.
    String[] descLines = Util.splitText(descriptions[index], '|', 140);
    String pageText = new StringBuffer().append(page + 1).append("/").append(pageCount).toString();
    int listX = panelX + 20;
    int listY = panelY + 70;
    int listWidth = 136;
    int listHeight = 78;
    Image highlight = Util.loadImage("/u_015.png");
    screen.drawImageCentered(graphics, highlight, panelX + 15, listY + 19 * row, listWidth, 19);
    GameScreen.scrollingEnabled = false;
    screen.drawSelectableList(graphics, row, pageLabels, listX, listY, listWidth, listHeight, false, 16761600, 16777215, true, 0);
    Image gotMark = Util.loadImage("/a_img_has_Got.png");

    for (int n = 0; n < perPage; ++n) {
      // The last page can be partial, so rows past the end of the task list are skipped before
      // indexing claimed.
      if (page * perPage + n < claimed.length && claimed[page * perPage + n]) {
        screen.drawImageAt(graphics, gotMark, listX + listWidth - 10, listY + 19 * n, 0);
      }
    }

    int descWidth = 145;
    int descHeight = 50;
    int descX = panelX + (panelWidth - descWidth >> 1);
    int descY = panelY + 155;
    screen.tileBackgroundA(graphics, descX, descY, descWidth, descHeight);
    GameScreen.setClip(graphics, descX, descY + 1, descWidth, 48);
    // Scrolling is on only for the description block and is turned off again before the next list
    // is drawn.
    GameScreen.scrollingEnabled = true;
    screen.drawSelectableList(graphics, row, descLines, descX, descY, descWidth, descHeight, false, 16777215, 16777215, false, -1);
    GameScreen.restoreClip(graphics);
    ForumBattleScreen.drawScrollBar(graphics, panelX + panelWidth - 17, listY + 5, 68, index, GameState.taskIds.length);
    ForumBattleScreen.drawTextIcon(graphics, (byte) 0, 0, pageText, GameScreen.screenWidth >> 1, descY + descHeight + 2, GameScreen.buttonHeight);
    ForumBattleScreen.drawTextIcon(graphics, (byte) 0, 0, new StringBuffer().append(activeCount).append("/").append(GameState.taskIds.length).toString(), panelX + 129, panelY + 53, GameScreen.lineGap);
  }

  public static void runCategoryMenu() {
    int index = 0;
    // The category always starts at 0, so the first count is the weapon count.
    int category = 0;
    int count = 0;
    switch (category) {
      case 0:
        count = GameState.weaponIds.length;
        break;
      case 1:
        count = GameState.armorIds.length;
        break;
      case 2:
        count = GameState.accessoryIds.length;
        break;
      case 3:
        count = GameState.consumableIds.length;
        break;
      default:
        break;
    }

    int done = 0;

    while (done == 0) {
      GameScreen.pollKeys();
      if (!GameScreen.canAcceptInput()) {
        if (GameScreen.isBackPressed()) {
          done = 1;
        } else if (GameScreen.isHeld(17)) {
          index = stepIndex(index, count - 1, true);
        } else if (GameScreen.isTapped(68)) {
          category = stepTab(category, achievementCategoryNames.length - 1, true);
          // The index goes back to 0 on a category change so it stays inside the new list.
          index = 0;
          switch (category) {
            case 0:
              count = GameState.weaponIds.length;
              break;
            case 1:
              count = GameState.armorIds.length;
              break;
            case 2:
              count = GameState.accessoryIds.length;
              break;
            case 3:
              count = GameState.consumableIds.length;
              break;
            default:
              break;
          }
        }
      }

      GameScreen.releaseHeldKeys();
      drawIconPanel(graphics, (byte) 4);
      drawCategoryPage(category, index);
      endFrame();
    }
  }

  public static void drawCategoryPage(int category, int index) {
    int perPage = 4;
    String[] names = null;
    String[] stats = null;
    String description = null;
    int itemCount = 0;
    int pageCount = 0;
    int page = index / perPage;
    int row = index - page * perPage;
    switch (category) {
      case 0:
        names = sliceStrings(GameState.weaponIds, page * perPage, perPage);
        stats = sliceStrings(GameState.weaponStats, page * perPage, perPage);
        // The description is taken by absolute index, while names and stats are the four-row slice
        // for the current page.
        description = GameState.weaponDescs[index];
        itemCount = GameState.weaponIds.length;
        // This is length / 4 + 1, so 10 weapons give 3 pages and 8 weapons also give 3.
        pageCount = GameState.weaponIds.length / perPage + 1;
        break;
      case 1:
        names = sliceStrings(GameState.armorIds, page * perPage, perPage);
        stats = sliceStrings(GameState.armorStats, page * perPage, perPage);
        description = GameState.armorDescs[index];
        itemCount = GameState.armorIds.length;
        pageCount = GameState.armorIds.length / perPage + 1;
        break;
      case 2:
        names = sliceStrings(GameState.accessoryIds, page * perPage, perPage);
        stats = sliceStrings(GameState.accessoryStats, page * perPage, perPage);
        description = GameState.accessoryDescs[index];
        itemCount = GameState.accessoryIds.length;
        pageCount = GameState.accessoryIds.length / perPage + 1;
        break;
      case 3:
        names = sliceStrings(GameState.consumableIds, page * perPage, perPage);
        stats = sliceStrings(GameState.consumableStats, page * perPage, perPage);
        description = GameState.consumableDescs[index];
        itemCount = GameState.consumableIds.length;
        pageCount = GameState.consumableIds.length / perPage + 1;
        break;
      default:
        break;
    }

    int barX = panelX + 10;
    int barY = panelY + 40;
    int barWidth = panelWidth - 20;
    int barHeight = 20;
    screen.tileBackgroundA(graphics, barX, barY, barWidth, barHeight);

    for (int t = 0; t < achievementCategoryNames.length; ++t) {
      // Each tab is a quarter of barWidth - 16. With a 176-wide panel, barWidth is 156 and each
      // tab is 35 pixels.
      screen.drawMenuItemText(graphics, achievementCategoryNames[t], barX + 8 + (barWidth - 16 >> 2) * t, barY, barWidth - 16 >> 2, barHeight, t == category ? ForumBattleScreen.gradientGold : ForumBattleScreen.gradientWhite, true, true, 0);
    }

    drawHorizontalSign(barX, barY, barWidth, barHeight, true);
    int listHeight = 80;
    int listX = panelX + 30;
    int listY = barY + 20 + 10;
    Image highlight = Util.loadImage("/u_015.png");
    screen.drawImageCentered(graphics, highlight, panelX + 5, listY + 20 * row, barWidth, 20);
    Image smallIcon = Util.loadImage("/chengjiu_img_small.png");
    Image claimedIcon = Util.loadImage("/chengjiu_img_1.png");
    Image openIcon = Util.loadImage("/chengjiu_img_2.png");

    for (int n = 0; n < names.length; ++n) {
      // Null slots in the slice get no icons.
      if (names[n] != null) {
        boolean claimed = false;

        switch (category) {
          case 0:
            // The claimed arrays are indexed by the absolute position page * perPage + n, so each
            // must be at least as long as its id list.
            claimed = GameState.claimedWeapons[page * perPage + n];
            break;
          case 1:
            claimed = GameState.claimedArmor[page * perPage + n];
            break;
          case 2:
            claimed = GameState.claimedAccessory[page * perPage + n];
            break;
          case 3:
            claimed = GameState.claimedConsumable[page * perPage + n];
            break;
          default:
            break;
        }

        screen.drawImageCentered(graphics, claimed ? claimedIcon : openIcon, listX + 101, listY + 20 * n, 20, 20);
        screen.drawImageCentered(graphics, smallIcon, listX - 20, listY + 20 * n, 20, 20);
      }
    }

    GameScreen.scrollingEnabled = false;
    screen.drawSelectableList(graphics, row, names, listX, listY, barWidth, listHeight, false, 16776960, 0, true, 0);
    screen.drawSelectableList(graphics, row, stats, listX + 100, listY, barWidth, listHeight, false, 16776960, 16777215, true, 0);
    int descY = panelY + panelHeight - 60;
    int descHeight = 50;
    screen.tileBackgroundA(graphics, barX, descY, barWidth, descHeight);
    String[] descLines = Util.splitText(description, '|', barWidth);
    screen.drawSelectableList(graphics, -1, descLines, barX, descY, barWidth, descHeight, true, 16777215, 16777215, false, -1);
    ForumBattleScreen.drawTextIcon(graphics, (byte) 0, 0, String.valueOf(GameState.currentGold), panelX + (panelWidth >> 1), panelY + panelHeight - 68, GameScreen.buttonHeight);
    ForumBattleScreen.drawScrollBar(graphics, panelX + panelWidth - 20, panelY + 75, 70, index, itemCount);
    drawConfirmCancel(panelX, panelY, panelWidth, panelHeight);
  }

  /**
   * range[1] is the cursor and range[0] is the first visible row. The window follows the cursor so
   * that range[0] <= range[1] < range[0] + visible. Returns true whenever up or down was tapped,
   * even if the cursor was already at an end.
   */
  public static boolean scrollRange(int[] range, int visible, int total) {
    if (GameScreen.isTapped(1)) {
      if (range[1] > 0) {
        --range[1];
        if (range[0] > range[1]) {
          --range[0];
        }
      }
    } else {
      if (!GameScreen.isTapped(16)) {
        return false;
      }

      if (range[1] < total - 1) {
        ++range[1];
        if (range[0] + visible <= range[1]) {
          ++range[0];
        }
      }
    }

    return true;
  }

  public static int selectOptionDefault(String title, String text) {
    return selectOptionWithText(0, title, text, true, null);
  }

  public static int selectOptionAt(int index, String title, String text) {
    return selectOptionWithText(index, title, text, true, null);
  }

  public static int selectOptionWithText(int index, String title, String text, boolean allowCancel, Scene scene) {
    String[] options = Util.splitText(text, '|', GameScreen.screenWidth);
    return selectFromList(index, title, options, allowCancel, scene, 0, 0, true);
  }

  public static int selectFromList(int index, String title, String[] options, boolean allowCancel, Scene scene, int x, int y, boolean framed) {
    // Input is reset first, so a key still down from the previous screen does not pick an option
    // at once.
    GameScreen.resetInput();
    int running = 1;

    while (running != 0) {
      GameScreen.pollKeys();
      if (GameScreen.isPressed(1)) {
        index = Util.clamp(index - 1, 0, options.length - 1);
      } else if (GameScreen.isPressed(16)) {
        index = Util.clamp(index + 1, 0, options.length - 1);
      } else if (GameScreen.canAcceptInput()) {
        running = 0;
      } else if (allowCancel && GameScreen.isBackPressed()) {
        // -1 means the list was cancelled; any other result is a valid index into options.
        index = -1;
        running = 0;
      }

      GameScreen.releaseHeldKeys();
      ForumBattleScreen.drawMenuList(GameState.graphics, index, title, options, scene, x, y, framed);
      endFrame();
    }

    return index;
  }

  public static boolean waitForConfirm(Graphics g, String text) {
    boolean confirmed = false;
    int running = 1;

    while (running != 0) {
      GameScreen.pollKeys();
      if (GameScreen.canAcceptInput()) {
        confirmed = true;
        running = 0;
      } else if (GameScreen.isBackPressed()) {
        confirmed = false;
        running = 0;
      }

      GameScreen.releaseHeldKeys();
      ForumBattleScreen.drawInfoCard(g, text);
      endFrame();
    }

    return confirmed;
  }

  public static boolean waitForAcknowledge(Graphics g, String title, String[] values, boolean flagA, boolean flagB, boolean drawOwnBackground, boolean flagC) {
    int nonZero = 0;

    for (int n = 0; n < values.length; ++n) {
      if (!values[n].equals("0")) {
        ++nonZero;
      }
    }

    // If every value is "0" there is nothing to show, and the call returns true without waiting.
    // No entry in values may be null.
    if (nonZero == 0) {
      return true;
    }

    int done = 0;

    while (done == 0) {
      GameScreen.pollKeys();
      if (GameScreen.canAcceptInput()) {
        return true;
      }

      if (GameScreen.isBackPressed()) {
        return false;
      }

      GameScreen.releaseHeldKeys();
      if (drawOwnBackground) {
        drawBackground(g);
      } else if (GameState.activeMenu != null) {
        GameState.activeMenu.draw(g);
      }

      ForumBattleScreen.drawStatDialog(g, title, values, flagA, flagB, flagC);
      endFrame();
    }

    return true;
  }

  public static boolean sellItemDialog(Unit item, boolean selling) {
    Party party = GameState.party;
    byte type = item.type;
    // Selling uses evasion as the unit price; buying uses accuracy divided by priceScale.
    int unitPrice = selling ? (int) item.evasion : item.accuracy / GameState.priceScale;
    int maxAmount = party.getAmount(item.defense, type, selling);
    if (maxAmount <= 0) {
      // The shown text says the maximum amount has been reached; the dialog ends with false.
      drawMessageBox(GameState.graphics, "已经达到最大数量", 10, 0);
      return false;
    }

    // An item with a non-positive accuracy or evasion cannot be sold, and the dialog ends with
    // false.
    if (selling && (item.accuracy <= 0 || item.evasion <= 0)) {
      showDialog("特殊物品|不能出售");
      return false;
    }

    String name = item.name;
    // The amount stays within 1..maxAmount, and maxAmount is known to be at least 1 here.
    int amount = 1;
    boolean result = false;
    int running = 1;

    while (running != 0) {
      GameScreen.pollKeys();
      if (GameScreen.isTapped(1)) {
        if (amount > 1) {
          --amount;
        }
      } else if (GameScreen.isTapped(16)) {
        if (amount < maxAmount) {
          ++amount;
        }
      } else if (GameScreen.canAcceptInput()) {
        result = party.trade(item, selling, amount);
        running = 0;
      } else if (GameScreen.isBackPressed()) {
        running = 0;
        result = false;
      }

      GameScreen.releaseHeldKeys();
      // After confirm or cancel the loop ends without drawing another frame.
      if (running != 0) {
        ForumBattleScreen.drawPurchaseDialog(graphics, name, amount, maxAmount, unitPrice * amount, selling);
        endFrame();
      }
    }

    return result;
  }

  /**
   * Returns null for a group outside 0..9. Groups 6 to 9 read itemTable from its end, so it needs
   * at least 5 rows.
   */
  private static Unit[] getTaskGroup(int group) {
    Unit[] items = null;
    switch (group) {
      case 0:
        items = GameState.party.getStockItems(new int[]{0, 2}, true, true);
        break;
      case 1:
        items = GameState.party.getMatchingItems(new int[]{2, 0, 4, 3, 1});
        break;
      case 2:
        items = GameState.party.getStockItems(new int[]{1}, true, true);
        break;
      case 3:
        items = GameState.party.getStockItems(new int[]{3, 4, 5, 6}, true, true);
        break;
      case 4:
        items = ItemRegistry.lookup(1, GameState.itemTable[0][1]);
        break;
      case 5:
        items = GameState.party.getStockItems(new int[]{0, 2}, true, true);
        break;
      case 6:
        items = ItemRegistry.lookup(0, GameState.itemTable[GameState.itemTable.length - 5][1]);
        break;
      case 7:
        items = ItemRegistry.lookup(0, GameState.itemTable[GameState.itemTable.length - 4][1]);
        break;
      case 8:
        items = ItemRegistry.lookup(1, GameState.itemTable[GameState.itemTable.length - 3][1]);
        break;
      case 9:
        items = ItemRegistry.lookup(1, GameState.itemTable[GameState.itemTable.length - 2][1]);
        break;
      default:
        break;
    }

    return items;
  }

  /**
   * Key 16 moves forward and key 1 moves back. With wrap the result wraps inside 0..max, otherwise
   * it is clamped. An empty list passes max -1.
   */
  public static int stepIndex(int value, int max, boolean wrap) {
    if (GameScreen.isTapped(16)) {
      ++value;
    } else if (GameScreen.isTapped(1)) {
      --value;
    }

    int result;
    if (wrap) {
      result = Util.wrapIndex(value, 0, max);
    } else {
      result = Util.clamp(value, 0, max);
    }

    return result;
  }
}
