import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CharacterMenu {
	public static int normalFont = 15654848;

	public static int titleFont = 4792320;

	public static int normalFont2 = 16777215;

	public static GameScreen screen = GameState.screen;

	/**
	 * This is read once when the class loads, so GameState.screen must already exist by then.
	 */
	private static Graphics graphics = screen.getGraphics();

	/**
	 * The panel is at most 176 by 220 and centred. A 240-wide screen gives panelX = (240 - 176) /
	 * 2 = 32.
	 */
	public static final int panelWidth = Math.min(176, GameScreen.screenWidth);

	public static final int panelHeight = (GameScreen.screenHeight >= 220) ? 220 : GameScreen.screenHeight;

	public static final int panelX = (GameScreen.screenWidth - panelWidth) / 2;

	public static final int panelY = (GameScreen.screenHeight - panelHeight) / 2;

	private static Hashtable imageCache = new Hashtable();

	public static boolean battleActive = false;

	public static boolean inSubScreen = false;

	public static String[] detailLabels = null;

	public static int[] tabIds = null;

	public static int itemCount = 0;

	public static int cursor = 0;

	public static byte currentTab = 0;

	public static byte colCount = 0;

	public static byte rowCount = 0;

	public static byte stride = 0;

	public static byte cursorRow = -1;

	public static byte cursorCol = -1;

	public static byte scrollRow = 0;

	public static byte scrollSteps = 0;

	public static boolean menuOpen = false;

	public static boolean showCount = true;

	public static String[] actionNames = null;

	public static int[] actionIds = null;

	public static int actionCounter = 0;

	private static String bannerText;

	public static void drawSelectionBox(Graphics graphics, String[] items,int selected, String hint) {
		int w = 78;
		int h = 88 + 4 + 16;
		int x = GameScreen.screenWidth >> 1;
		int y = 5 + panelY + 30 + 5;

		drawTopFrame(graphics, x, y, w, h);
		drawRaisedBox(graphics, x, y, w, h);

		// The highlight row moves 16 pixels per entry below a 5-pixel inset. This matches the list
		// row height passed further down.
		screen.tileBackgroundA(graphics, x + 5 + 2, y + 5 + 16 * selected,
				64, 16);

		Image image = ResourceLoader
				.loadImage("/u_horMoveSign.png");
		screen.drawImage(image, GameScreen.buildFlags(true, false),
				x + 10, y + 5 + 16 * selected + 5 - 3, 0);

		screen.drawSelectableList(graphics, selected, items,
				x + 17, y + 5, w, 16 * 5, false, 16761600,
				16777215, true, 0);
		ForumBattleScreen.drawTextIcon(graphics, (byte) 0, 0, hint, x + w
				- 4, y + h - 4, GameScreen.menuWidth);
	}

	public static void initGrid(int itemCount0, int rowCount0, int colCount0) {
		CharacterMenu.itemCount = itemCount0;
		CharacterMenu.cursor = 0;

		// itemCount was assigned just above, so this uses the new count. It yields the number of
		// rows the items fill, rounded up: 17 items in 7 columns give 3 rows. A colCount0 of zero
		// throws ArithmeticException.
		CharacterMenu.currentTab = (byte) (itemCount / colCount0 + ((itemCount
				% colCount0 > 0) ? 1 : 0));
		CharacterMenu.colCount = (byte) colCount0;
		CharacterMenu.rowCount = (byte) rowCount0;

		// The row total is raised to at least the visible row count. This keeps the cursor range
		// colCount * currentTab able to cover every visible cell, even when the list is short or
		// empty.
		CharacterMenu.currentTab = (currentTab < rowCount) ? rowCount
				: currentTab;

		CharacterMenu.stride = (byte) colCount0;
		CharacterMenu.cursorRow = 0;
		CharacterMenu.cursorCol = 0;

		int l = 0;
		// The cursor was just set to 0, so l is negative whenever rowCount and stride are
		// positive, and scrollRow starts at 0.
		l = cursor - rowCount * stride + 1;
		CharacterMenu.scrollRow = (byte) ((l > 0) ? (l / stride + ((l
				% stride > 0) ? 1 : 0)) : 0);
		l = itemCount - rowCount * stride;

		// scrollSteps is the number of first-row positions the view can take. 30 items in 3 rows
		// of 7 leave 9 over, which need 2 more rows, so scrollSteps is 3 and scrollRow runs 0 to
		// 2.
		CharacterMenu.scrollSteps = (byte) (1 + ((l > 0) ? (l / stride + ((l
				% stride > 0) ? 1 : 0)) : 0));
	}

	public static void resetCursor() {
		// -1 means no highlighted cell: drawItemGrid skips the hand pointer, and no cell matches
		// the highlight colour.
		CharacterMenu.cursorRow = -1;
		CharacterMenu.cursorCol = -1;
		menuOpen = false;
	}

	public static void moveVertical() {
		int boolByte = cursor;
		if (screen.isTapped(16)) {
			CharacterMenu.cursorRow++;
			CharacterMenu.cursor += CharacterMenu.stride;
		} else if (screen.isTapped(1)) {
			CharacterMenu.cursorRow--;
			CharacterMenu.cursor -= CharacterMenu.stride;
		}

		// A move that would leave the grid puts the flat cursor back where it was. Row and scroll
		// are then clamped separately below.
		if (cursor < 0 || cursor > colCount * currentTab - 1) {
			cursor = boolByte;
		}
		
		// Pushing the row past the top or bottom of the view scrolls by one row. The clamps then
		// pull the row back inside the view.
		if (cursorRow < 0) {
			scrollRow--;
		} else if (cursorRow >= rowCount) {
			scrollRow++;
		}
		
		cursorRow = (byte) ResourceLoader.clamp(cursorRow, 0, rowCount - 1);
		scrollRow = (byte) ResourceLoader.clamp(scrollRow, 0,
				scrollSteps - 1);
	}

	public static void moveHorizontal() {
		if (screen.isTapped(64)) {
			CharacterMenu.cursorCol--;
		} else if (screen.isTapped(4)) {
			CharacterMenu.cursorCol++;
		}
		
		// Stepping past either edge of a row moves to the neighbouring row
		CharacterMenu.cursorRow = (byte) (CharacterMenu.cursorCol < 0 ? CharacterMenu.cursorRow - 1
				: CharacterMenu.cursorRow);
		CharacterMenu.cursorRow = (byte) (CharacterMenu.cursorCol >= colCount ? CharacterMenu.cursorRow + 1
				: CharacterMenu.cursorRow);
		
		CharacterMenu.scrollRow = (byte) (CharacterMenu.cursorRow >= rowCount ? CharacterMenu.scrollRow + 1
				: CharacterMenu.scrollRow);
		CharacterMenu.scrollRow = (byte) (CharacterMenu.cursorRow < 0 ? CharacterMenu.scrollRow - 1
				: CharacterMenu.scrollRow);
		CharacterMenu.scrollRow = (byte) ResourceLoader.clamp(CharacterMenu.scrollRow, 0,
				scrollSteps - 1);
		
		CharacterMenu.cursorRow = (byte) ResourceLoader.clamp(CharacterMenu.cursorRow, 0,
				rowCount - 1);
		// Columns wrap around rather than stop. The row step above has already been taken for
		// crossing an edge.
		CharacterMenu.cursorCol = (byte) ResourceLoader.wrap(CharacterMenu.cursorCol, 0,
				colCount - 1);
		
		// The flat index is rebuilt from the view offset and the cell in view. With scrollRow 1,
		// cursorRow 2, cursorCol 3 and stride 7 it is 7 + 14 + 3 = 24.
		cursor = CharacterMenu.scrollRow * CharacterMenu.stride + CharacterMenu.cursorRow
				* CharacterMenu.stride + CharacterMenu.cursorCol;
		// The range covers every grid cell, not only filled ones, so cursor may pass itemCount.
		// Callers check cursor < itemCount before indexing the item array.
		cursor = ResourceLoader.clamp(cursor, 0, colCount * currentTab - 1);
	}

	/**
	 * Only modes 0 and 1 are handled. Any other value keeps the previous labels and ids, which
	 * stay null until one of these runs.
	 */
	public static void loadTabs(int battleMode) {
		if (battleMode == 0) {
			inSubScreen = false;
			detailLabels = new String[] { "武器", "防具", "秘籍", "药品" };
			tabIds = new int[] { 6, 7, 8, 9 };
		} else if (battleMode == 1) {
			inSubScreen = true;
			detailLabels = new String[] { "药品", "装备", "秘籍", "其他" };
			tabIds = new int[] { 0, 1, 2, 3 };
		}
	}

	public static void runBrowse() {
		boolean exit = false;
		int i = 0;
		// tabIds must have been filled by loadTabs first, or this throws.
		int i1 = tabIds[i];

		Unit task0[] = getTaskGroup(i1);

		screen.resetScroll();
		initGrid(task0.length, 3, 7);
		resetCursor();
		while (!exit) {
			screen.pollKeys();
			
			if (screen.canAcceptInput()) {
				// Confirm opens the item grid for the current tab. On return the highlight is
				// hidden again for tab browsing.
				runItemMenu(i, i1);
				
				resetCursor();
			} else if (screen.isBackPressed()) {
				exit = true;
			} else if (screen.isTapped(4 | 64)) {
				i = moveTabCursor(i, tabIds.length - 1, true);
				i1 = tabIds[i];

				// A tab change rebuilds the grid for the new group, and the cursor and scroll
				// start over.
				task0 = getTaskGroup(i1);
				initGrid(task0.length, 3, 7);
				resetCursor();
				screen.resetScroll();
			}

			screen.releaseHeldKeys();
			
			if (showCount) {
				drawIconPanel(graphics, (byte) 2);
			} else {
				drawIconPanel(graphics, (byte) 7);
			}

			drawItemDetail(graphics, i, i1);
			refreshScreen();
		}

		screen.resetScroll();
	}

	public static void runItemMenu(int tabId, int taskGroup) {
		int i = 0;

		Unit task0[] = getTaskGroup(taskGroup);

		boolean exit = false;
		
		screen.resetScroll();
		initGrid(task0.length, 3, 7);
		menuOpen = true;
		
		while (!exit) {
			screen.pollKeys();

			if (screen.canAcceptInput()) {
				boolean flag = false;
				
				screen.scrollingEnabled = false;
				// The grid can have empty cells past the last item, so the action menu opens only
				// on a real item.
				if (task0 != null && task0.length > 0 && cursor < itemCount) {
					flag = showItemActions(graphics, taskGroup, task0[cursor],
							tabId);
				}
				// An action that changed the group, such as use or sale, means the list is fetched
				// again so the grid and count match.
				if (flag) {
					task0 = getTaskGroup(taskGroup);
					itemCount = task0.length;
				}
			} else if (screen.isBackPressed()) {
				exit = true;
			} else if (screen.isHeld(16 | 1)) {
				moveVertical();
				screen.resetScroll();
			} else if (screen.isHeld(4 | 64)) {
				moveHorizontal();
				screen.resetScroll();
			}

			screen.releaseHeldKeys();

			if (showCount) {
				drawIconPanel(graphics, (byte) 2);
			} else {
				drawIconPanel(graphics, (byte) 7);
			}

			drawItemDetail(graphics, tabId, taskGroup);
			refreshScreen();
		}
		screen.resetScroll();
	}

	public static void drawItemDetail(Graphics graphics, int item, int gap) {
		
		Unit task0[] = getTaskGroup(gap);
		// itemCount is refreshed from the group on every draw, so it follows any change made by an
		// action.
		itemCount = task0.length;
		String s = "空";
		if (cursor < task0.length) {
			switch (gap) {
				case 1:
				case 6:
				case 7:
					StringBuffer stringbuffer = new StringBuffer();
					if (task0[cursor].spriteHeight > 0) {
						stringbuffer.append((new StringBuffer()).append("生命:").append(task0[cursor].spriteHeight).append(".").toString());
					}
					if (task0[cursor].hitCount > 0) {
						stringbuffer.append((new StringBuffer()).append("攻击:").append(task0[cursor].hitCount).append("-").append(task0[cursor].spriteWidth).append(".").toString());
					}
					if (task0[cursor].offsetXTile > 0) {
						stringbuffer.append((new StringBuffer()).append("防御:").append(task0[cursor].offsetXTile).append(".").toString());
					}
					// Dodge and crit are stored in hundredths of a percent. A startX of 1250 shows
					// as 12%.
					if (task0[cursor].startX / 100 > 0) {
						stringbuffer.append((new StringBuffer()).append("闪避:").append(task0[cursor].startX / 100).append("%.").toString());
					}
					if (task0[cursor].offsetYTile / 100 > 0) {
						stringbuffer.append((new StringBuffer()).append("暴击:").append(task0[cursor].offsetYTile / 100).append("%.").toString());
					}
					if (task0[cursor].frameCount > 0) {
						stringbuffer.append((new StringBuffer()).append("精气:").append(task0[cursor].frameCount).append(".").toString());
					}
					// A level of 0 shows as no limit, and a negative level leaves the line out.
					if (task0[cursor].speed >= 0) {
						stringbuffer.append((new StringBuffer()).append("使用等级:").append(task0[cursor].speed == 0 ? "不限" : String.valueOf(task0[cursor].speed)).append(".").toString());
					}
					switch (task0[cursor].weaponType) {
						case 0:
							stringbuffer.append("性别:男.");
							break;
						case 1:
							stringbuffer.append("性别:女.");
							break;
						case 2:
							stringbuffer.append("性别:不限.");
							break;
					}
					switch (task0[cursor].armorType) {
						case 0:
							stringbuffer.append("专属:张仪");
							break;
						case 1:
							stringbuffer.append("专属:一点红");
							break;
						case 2:
							stringbuffer.append("专属:薛青青");
							break;
						case 3:
							stringbuffer.append("专属:楚留香");
							break;
						case 4:
							stringbuffer.append("专属:不限");
							break;
					}
					s = stringbuffer.toString();
					break;
				default:
					int i1 = ResourceLoader.indexOf(task0[cursor].defense,
							GameState.unitIds);

					// Group 2 shows the stats of the matching unit when its id is found in
					// GameState.unitIds. Otherwise it shows the plain description.
					if (gap == 2 && i1 > -1) {
						StringBuffer stringbuffer2 = new StringBuffer();
						stringbuffer2.append((new StringBuffer()).append("生命:").append(GameState.hpTable[i1]).append(".").toString());
						stringbuffer2.append((new StringBuffer()).append("攻击:").append(GameState.attackMinTable[i1]).append("-").append(GameState.attackMaxTable[i1]).append(".").toString());
						stringbuffer2.append((new StringBuffer()).append("防御:").append(GameState.defenseTable[i1]).append(".").toString());
						stringbuffer2.append((new StringBuffer()).append("闪避:").append(GameState.evadeTable[i1] / 100).append("%.").toString());
						stringbuffer2.append((new StringBuffer()).append("暴击:").append(GameState.critTable[i1] / 100).append("%.").toString());
						stringbuffer2.append((new StringBuffer()).append("精气:").append(GameState.mpTable[i1]).append(".").toString());

						s = stringbuffer2.toString();
					} else {
						s = task0[cursor].description;
					}
					break;
			}
		}
		int tabX = panelX + ((panelWidth - 144) >> 1);
		int tabY = panelY + 40;
		screen.tileBackgroundA(graphics, tabX, tabY, 144, 20);
		for (int j1 = 0; j1 < detailLabels.length; j1++) {
			screen.drawMenuItemText(
					graphics, detailLabels[j1], tabX + 8 + 32 * j1, tabY, 32, 20,
					j1 != item ? ForumBattleScreen.gradientWhite : ForumBattleScreen.gradientGold, true, true, 0);
		}

		drawHorizontalSign(tabX, tabY, 144, 20, true);

		int gridX = panelX + 17;
		int gridY = panelY + 70;

		drawItemGrid(gridX, gridY, 130, 62, task0);

		int descY = panelY + 140;
		drawInsetBox(graphics, tabX, descY, 144, 50);

		// The text is broken at '|' and wrapped to the 134-pixel clip width used below.
		String[] as = ResourceLoader.splitText(s, '|', 134);

		screen.scrollingEnabled = true;
		screen.setClip(graphics, tabX + 5, descY + 5, 134, 40);

		screen.drawSelectableList(graphics, -1, as,
				tabX + 5, descY + 5, 134, 40, true, 16777215,
				16777215, false, -1);
		screen.restoreClip(graphics);

		drawMoneyAmount(panelX + 66, panelY + 195);

		drawConfirmCancel(panelX, panelY, panelWidth, panelHeight);
	}

	public static Unit pickItem(int category) {
		Unit local = null;

		Unit task0[] = getTaskGroup(category);

		boolean exit = false;
		
		int width = 131;
		int height = 102;
		int x = 10;
		int y = ((GameScreen.screenHeight - 102) >> 1) - 20;
		// Only category 5 shows the count number beside each icon.
		if (category == 5) {
			showCount = true;
		} else {
			showCount = false;
		}
		
		screen.resetScroll();
		initGrid(task0.length, 3, 5);
		menuOpen = true;
		while (!exit) {
			screen.pollKeys();
			
			// In category 4, confirm opens the dialog and stays in the loop. Every other category
			// returns the chosen item at once. Leaving with back returns null.
			if (screen.canAcceptInput() && cursor < itemCount) {
				if (category != 4) {
					return task0[cursor];
				}
				sellItemDialog(task0[cursor], false);
			} else if (screen.isBackPressed()) {
				exit = true;
			} else if (screen.isHeld(16 | 1)) {
				moveVertical();
				screen.resetScroll();
			} else if (screen.isHeld(4 | 64)) {
				moveHorizontal();
				screen.resetScroll();
			}
			
			screen.releaseHeldKeys();
			drawItemPanel(category, x, y, width, height, task0);
			refreshScreen();
		}

		screen.resetScroll();
		return local;
	}

	public static void drawItemPanel(int i, int j, int k, int l, int i1, Unit aitem[]) {
		drawBackground(graphics);
		drawTopFrame(graphics, j, k, l, i1);
		drawRaisedBox(graphics, j, k, l, i1);
		drawLabelPair(i != 4 ? "使用" : "购买", "取消", j, k + i1 - 20, l, 20, 32, true);
		
		if (i == 4) {
			drawMoneyAmount(j + 45, k + 85);
		}
		
		drawItemGrid(j + 10, k + 10, l - 35, i1 - 40, aitem);
		if (cursor < itemCount) {
			ForumBattleScreen.drawMotionBar(graphics, aitem[cursor].description);
		} else {
			ForumBattleScreen.drawMotionBar(graphics, "空");
		}
	}

	public static void drawItemGrid(int i, int j, int j1, int k1, Unit aitem[]) {
		itemCount = aitem.length;

		Image image = ResourceLoader
				.loadImage("/u_icon.png");
		Image image0 = ResourceLoader
				.loadImage("/a_hand.png");

		byte byte0 = 14;
		byte byte2 = 14;
		screen.tileBackgroundA(graphics, i, j, j1, k1);
		screen.drawRectColored(graphics, i + 5, j + 5, j1 - 10, k1 - 10, true,
				4929034);
		for (int i2 = 0; i2 < CharacterMenu.rowCount; i2++) {
			for (int j2 = 0; j2 < CharacterMenu.stride; j2++) {
				// Cells past the end of the list draw only their frame, with no icon.
				if ((CharacterMenu.scrollRow + i2) * CharacterMenu.stride + j2 < aitem.length) {
					// The icon sheet is a strip of 14-pixel frames indexed by critRate. Cells sit
					// 17 pixels apart.
					screen.drawImageRegion(image, ((aitem[(CharacterMenu.scrollRow + i2) * CharacterMenu.stride + j2].critRate) * byte0),
							0, byte0, byte2, 0, i + 7 + j2 * 17, j + 7 + i2 * 17, 0);
					if (showCount) {
						ForumBattleScreen.drawTextIcon(graphics, (byte) 0, 0, String.valueOf(aitem[(CharacterMenu.scrollRow + i2) * CharacterMenu.stride + j2].level) , i + 7 + j2 * 17 + byte0, j + 7 + i2 * 17 + byte2, GameScreen.menuWidth);
					}
				}

				if (i2 == CharacterMenu.cursorRow && j2 == CharacterMenu.cursorCol) {
					screen.drawRectColored(graphics, i + 6 + j2 * 17, j + 6 + i2
							* 17, 16, 16, false, 16772608);
				} else {
					screen.drawRectColored(graphics, i + 6 + j2 * 17, j + 6 + i2
							* 17, 16, 16, false, 8931074);
				}
			}
		}
		if (CharacterMenu.cursorRow >= 0 && CharacterMenu.cursorCol >= 0) {
			screen.drawImageAt(graphics, image0, i + 6 + CharacterMenu.cursorCol
					* 17 + 3, j + 6 + CharacterMenu.cursorRow * 17 + byte2 - 4,
					GameScreen.itemHeight);
		}
		ForumBattleScreen.drawScrollBar(graphics, i + j1 + 5, j, k1, CharacterMenu.cursor, itemCount);
		if (menuOpen) {
			// The name tooltip is anchored on the side of the cursor that keeps it inside the grid
			if (CharacterMenu.cursorRow < CharacterMenu.rowCount - 1
					&& CharacterMenu.cursorCol < (CharacterMenu.stride >> 1) + 1) {
				if (cursor < itemCount) {
					screen.drawStringColored(graphics, aitem[cursor].name, i + 6 + 16 * (CharacterMenu.cursorCol + 1), j + 6 + 16
							* (CharacterMenu.cursorRow + 1), GameScreen.lineGap, ForumBattleScreen.gradientColors[aitem[cursor].attack]);
				}
			} else if (CharacterMenu.cursorRow < CharacterMenu.rowCount - 1
					&& CharacterMenu.cursorCol >= (CharacterMenu.stride >> 1) + 1) {
				if (cursor < itemCount) {
					screen.drawStringColored(graphics, aitem[cursor].name, i + 6 + 16 * CharacterMenu.cursorCol, j + 6 + 16
							* (CharacterMenu.cursorRow + 1), GameScreen.itemHeight, ForumBattleScreen.gradientColors[aitem[cursor].attack]);
				}
			} else if (CharacterMenu.cursorRow == CharacterMenu.rowCount - 1
					&& CharacterMenu.cursorCol < (CharacterMenu.stride >> 1) + 1) {

				if (cursor < itemCount) {
					screen.drawStringColored(graphics, aitem[cursor].name, i + 6 + 16 * (CharacterMenu.cursorCol + 1), j + 6 + 16
							* CharacterMenu.cursorRow, GameScreen.headerHeight, ForumBattleScreen.gradientColors[aitem[cursor].attack]);
				}
			} else if (CharacterMenu.cursorRow == CharacterMenu.rowCount - 1
					&& CharacterMenu.cursorCol >= (CharacterMenu.stride >> 1) + 1) {

				if (cursor < itemCount) {
					screen.drawStringColored(graphics, aitem[cursor].name, i + 6 + 16 * CharacterMenu.cursorCol, j + 6 + 16
							* CharacterMenu.cursorRow, GameScreen.menuWidth, ForumBattleScreen.gradientColors[aitem[cursor].attack]);
				}
			}
		}
	}

	public static void drawIcon(int i, int j, int k, int l) {
		Image image = ResourceLoader
				.loadImage("/u_icon.png");
		byte byte0 = 14;
		byte byte1 = 14;
		// Frame i starts at x = i * 14 in the icon strip.
		screen.drawImageRegion(image, i * byte0,
				0, byte0, byte1, 0, j, k, l);
	}

	public static boolean showItemActions(Graphics graphics, int category, Unit item, int category2) {
		if (item == null) {
			return false;
		}
		inSubScreen = true;

		switch (category) {
			case 0:
				actionNames = new String[] { "使用", "出售" };
				actionIds = new int[] { 0, 1 };
				break;
			case 1:
				actionNames = new String[] { "装备", "出售" };
				actionIds = new int[] { 2, 1 };
				break;
			case 2:
				actionNames = new String[] { "学习", "出售" };
				actionIds = new int[] { 0, 1 };
				break;
			case 3:
				actionNames = new String[] { "出售" };
				actionIds = new int[] { 1 };
				break;

			// These groups skip the action menu and go straight to the dialog.
			case 6:
			case 7:
			case 8:
			case 9:
				return sellItemDialog(item, false);
		}
		// Leaving with back also returns true, so runItemMenu fetches the group again.
		boolean flag = true;

		// The menu is sized for two CJK characters plus margins and two lines of text, then
		// centred on screen.
		int i = (GameScreen.cjkCharWidth << 1) + 30 * 2;
		int j = ((GameScreen.glyphHeight + 2) << 1) + 15 * 2;
		int k = (GameScreen.screenWidth - i) >> 1;
		int l = (GameScreen.screenHeight - j) >> 1;

		int boolByte0 = 0;
		int boolByte1 = actionIds[boolByte0];

		boolean exit = false;
		
		screen.resetScroll();
		while (!exit) {
			screen.pollKeys();
			
			if (screen.isPressed(16 | 1)) {
				boolByte0 = moveCursor(boolByte0, actionNames.length - 1, true);
				boolByte1 = actionIds[boolByte0];
			} else if (screen.canAcceptInput()) {
				// Actions 0 and 2 go to selectTaskMenu and action 1 to the dialog. Both end the
				// menu and report a change.
				switch (boolByte1) {
					case 0:
					case 2:
						selectTaskMenu(boolByte1, item);
						return true;
						
					case 1:
						return sellItemDialog(item, true);

					default:
						drawIconPanel(graphics, (byte) 2);
						drawItemDetail(graphics, category2, category);
						break;
				}
			} else if (screen.isBackPressed()) {
				exit = true;
			}

			screen.releaseHeldKeys();

			drawTopFrame(graphics, k, l, i, j);
			screen.drawMenu(graphics, actionNames, k, l, i, j, true,
					ForumBattleScreen.gradientPink, false, -1, boolByte0, ForumBattleScreen.gradientGold, true, true, 10, 10);
			drawRaisedBox(graphics, k, l, i, j);

			refreshScreen();
		}

		screen.resetScroll();
		return flag;
	}
}
