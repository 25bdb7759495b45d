import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CharacterMenu {
	public static int backgroundColor = 0xEEDFC0;
	public static int colorRed = 0xFF0000;
	public static int borderColor =  0x492000;
	public static int whiteColor = 0xFFFFFF;
	public static int lineLeft = 0;
	public static int itemIndex = 0;
	public static int damageCap = 10000;
	public static long lastTickTime = 0L;
	/**
	 * This is read once, when the class loads, so GameState.screen must already be set before
	 * anything in this class is first touched.
	 */
	public static GameScreen screen = GameState.screen;
	/**
	 * Static fields initialise in source order, so screen above is already assigned when this
	 * runs.
	 */
	private static Graphics graphics = screen.getGraphics();
	/**
	 * The panel is at most 176x220 and centred. For example, a 240x320 screen gives panelX 32 and
	 * panelY 50.
	 */
	public static final int panelWidth = Math.min(176, GameScreen.screenWidth);
	public static final int panelHeight = GameScreen.screenHeight >= 220 ? 220 : GameScreen.screenHeight;
	public static final int panelX = (GameScreen.screenWidth - panelWidth) / 2;
	public static final int panelY = (GameScreen.screenHeight - panelHeight) / 2;
	private static Hashtable imageCache = new Hashtable();
	public static boolean isLoading = false;
	public static Actor activeMenu;
	public static boolean battleActive = false;
	public static int textColor = 0xFFFFFF;
	public static boolean enabled = true;
	private static byte[] dataBuffer;
	private static Image frameImage = null;
	private static Image[] frameImages;
	private static int[] menuItemIds = null;
	private static String[] pauseMenuItems = { "\u5373\u65f6\u5b58\u6863", "\u8bfb\u53d6\u8fdb\u5ea6", "\u6e38\u620f\u8bbe\u7f6e",
		"\u9000\u51fa\u6e38\u620f" };
	private static int[] pauseMenuIds = null;
	private static String[] extraItems = { "\u4e0a\u4f20\u79ef\u5206", "\u968f\u8eab\u5546\u5e97", "\u53cc\u500d\u7ecf\u9a8c",
		"\u98de\u884c\u6280\u80fd", "\u8d2d\u4e70\u91d1\u94b1", "\u8fde\u5347\u4e09\u7ea7",
		"\u6253\u6298\u5361\u7247", "\u804c\u4e1a\u8f6c\u6362" };
	private static String[] extraDescriptions = { "\u4e0a\u4f20\u79ef\u5206\uff0c\u6311\u6218\u5176\u4ed6\u73a9\u5bb6",
		"\u8fdb\u5165\u5546\u5e97\u7684\u5feb\u901f\u901a\u9053",
		"\u5f00\u542f\u53cc\u500d\u7ecf\u9a8c\uff0c\u6253\u602a\u5347\u7ea7\u723d\u6b6a\u6b6a",
		"\u98de\u884c\u6280\u80fd\uff0c\u4e16\u754c\u4efb\u6211\u6e38",
		"\u548c\u8c10\u793e\u4f1a\uff0c\u6709\u94b1\u624d\u662f\u738b\u9053",
		"\u7701\u53bb\u6253\u602a\u7684\u9ebb\u70e6\uff0c\u8fc5\u901f\u5347\u7ea7",
		"\u6253\u6298\u5361\u662f\u4e2a\u4ec0\u4e48\u4e1c\u4e1c",
		"\u6211\u662f\u81ea\u7531\u804c\u4e1a\uff0c\u60f3\u79fb\u6c11\u706b\u661f" };
	public static Entry[] entries = null;
	public static boolean listVisible = false;
	public static int listIndex = 0;
	public static final String[] statNames = { "\u653b\u51fb", "\u9632\u5fa1", "\u66b4\u51fb", "\u95ea\u907f" };
	public static boolean statPanelOpen = false;
	public static Actor statActor = null;
	public static int statIndex = 0;
	static final String[] attributeNames = { "\u751f\u547d", "\u653b\u51fb", "\u66b4\u51fb", "\u7cbe\u6c14", "\u9632\u5fa1",
		"\u95ea\u907f" };
	/**
	 * These are flat x,y pairs measured from the panel origin, five positions in all.
	 */
	public static final int[] attributePositions = { panelX + 45, panelY + 60, panelX + 20, panelY + 80,
		panelX + 70, panelY + 80, panelX + 20, panelY + 110, panelX + 70, panelY + 110 };
	public static String[] itemNames = null;
	public static int[] itemIds = null;
	public static String[] bagCategories = { "\u836f\u54c1", "\u88c5\u5907", "\u79d8\u7c4d", "\u5176\u4ed6" };
	public static int bagCategory = 0;
	public static int bagIndex = 0;
	public static byte bagRow = 0;
	public static byte bagColumn = 0;
	public static byte bagScroll = 0;
	public static byte bagPage = 0;
	public static byte selectedSlot = -1;
	public static byte markedSlot = -1;
	public static byte actionIndex = 0;
	public static byte actionCount = 0;
	public static boolean actionMenuOpen = false;
	public static boolean bagDirty = true;
	public static final String[] consumableActions = { "\u4f7f \u7528", "\u51fa \u552e" };
	public static final String[] equipmentActions = { "\u88c5 \u5907", "\u51fa \u552e" };
	public static String[] questNames = null;
	public static int[] questIds = null;
	static boolean questDetailOpen = false;
	static int questSelection = -1;
	public static final String[] questTypes = { "\u4e3b\u7ebf", "\u652f\u7ebf" };
	public static final String[] questCategories = { "\u6210\u957f", "\u6536\u96c6", "\u5bf9\u51b3", "\u5176\u4ed6" };
	public static int questTab = 0;
	public static int questIndex = 0;
	public static int questScroll = 0;
	public static int questCount = 0;
	private static Entry[] questEntries;
	private static Image panelImage;
	private static Image cursorImage;
	private static Image arrowImage;
	public static int animFrame = 0;
	public static int animTimer = 0;
	private static int blinkTimer = 0;
	private static String pendingMessage;
	public static boolean firstShow = true;
	/**
	 * There are six rows of four, and every value is an index from 0 to 5 into the six attribute
	 * names.
	 */
	private static final byte[][] attributeLinks = { { 4, 3, 2, 1 }, { 4, 0, 2, 3 }, { 0, 3, 5, 1 }, { 4, 1, 2, 0 },
		{ 5, 3, 0, 1 }, { 2, 3, 4, 1 } };
	public static int x = GameScreen.screenWidth / 2;
	/**
	 * This centres vertically in the screen minus 90 pixels of chrome. For example, a height of
	 * 320 gives 29 + 230 / 2 = 144.
	 */
	public static int y = 29 + (GameScreen.screenHeight - 25 - 65) / 2;
	private static boolean moving = false;
	public static int pointerIndex = 0;
	private static boolean pointerVisible = false;
	private static boolean pointerLocked = false;
	public static int pointerTarget = 0;
	private static int pointerTimer = 0;
	public static int pointerStep = 0;
	private static short viewMargin = 10;
	private static short viewLeft = 0;
	private static short viewTop = 0;
	private static short viewRight = (short) GameScreen.screenWidth;
	private static short viewBottom = (short) GameScreen.screenHeight;
	private static short[][] regionRects;
	private static final byte[][] chanceTable = { { 20, 10, 10, 10 }, { 30, 20, 10, 10 }, { 20, 30, 20, 10 },
		{ 0, 30, 20, 10 } };
	private static Image mapImage;
	private static int[] mapPixels = null;
	private static short[][] mapPoints;
	private static int tickDelay = 20;
	private static int tickCount = 0;
	private static int stepX = 0;
	private static int stepY = 0;
	private static int stepLimit = 6;
	public static Image screenshot;
	public static int offsetX = 0;
	public static int offsetY = 0;
	public static boolean showHints = true;
	public static String[] hintLines;
	public static int[] levelLimits = { 3, 1, 0, 0 };
	public static int[] levelCounts = { 0, 0, 0, 0 };
	public static int[] levelCaps = { 6, 1, 1, 1 };
	
	
	// '|' marks a line position, '#' followed by a digit picks a palette color
	private static int parseStyleTag(String text, int mode, int x, int y, int index) {
		// The return value is how many characters the tag took up: 1 for '|', 2 for '#' plus a
		// digit, and 0 for any other character.
		int consumed = 0;
		char ch = text.charAt(index);
		if(ch == '|') {
			if(mode == 0) {
				lineLeft = x - 1;
			} else {
				itemIndex = y - 1;
			}
			consumed = 1;
		} else if(ch == '#') {
			// There must be one more character after '#', and it must be a decimal digit that
			// indexes the palette. Otherwise substring or parseInt throws.
			int digit = Integer.parseInt(text.substring(index + 1, index + 2), 10);
			borderColor = GameState.palette[digit];
			consumed = 2;
		}
		return consumed;
	}

	public static final String[] menuItems = { 
		"\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e", 
		"\u9000\u51fa\u6e38\u620f", "\u66f4\u591a\u6e38\u620f", "X6\u4ff1\u4e50\u90e8", "QQ\u6e38\u620f\u4e2d\u5fc3", 
		"QQ\u79ef\u5206\u699c\u5355", "QQ\u6e38\u620f\u8bba\u575b" };

	/**
	 * Maps each character to a sprite frame index. Space maps to frame 0. Anything not listed is
	 * treated as a digit, so '7' gives 1 + (55 - 48) = 8.
	 */
	public static byte[] charsToFrameIndex(String s) {
		byte[] result = new byte[s.length()];
		for(int i = 0; i < result.length; ++i) {
			char c = s.charAt(i);
			switch(c) {
				case '\u4e4b':
					result[i] = 13;
					break;
				case '\u66b4':
					result[i] = 11;
					break;
				case '\u95ea':
					result[i] = 11;
					break;
				case '\u62b1':
					result[i] = 12;
					break;
				case '\u907f':
					result[i] = 12;
					break;
				case ' ':
					result[i] = 0;
					break;
				case '-':
					result[i] = 13;
					break;
				case '+':
					result[i] = 12;
					break;
				case '/':
					result[i] = 11;
					break;
				case ':':
					result[i] = 15;
					break;
				case 'B':
					result[i] = 16;
					break;
				case 'S':
					result[i] = 14;
					break;
				case '%':
					result[i] = 14;
					break;
				case 'H':
					result[i] = 15;
					break;
				default:
					// A character that is not a digit falls through here too and gets c - 47,
					// truncated to a byte.
					result[i] = (byte) (1 + (c - 48));
					break;
			}
		}
		return result;
	}

	public static void refreshScreen() {
		screen.flush();
		GameState.flush();
	}

	/**
	 * The fill is drawn last so it sits on top of the eight one-pixel offset copies. When the two
	 * colours match, those eight draws are skipped.
	 */
	public static void drawOutlinedText(Graphics g, String s, int x, int y, int outlineColor, int fillColor, int anchor) {
		if(outlineColor != fillColor) {
			g.setColor(outlineColor);
			GameState.screen.drawStringAligned(g, s, x + 1, y, anchor);
			GameState.screen.drawStringAligned(g, s, x - 1, y, anchor);
			GameState.screen.drawStringAligned(g, s, x, y + 1, anchor);
			GameState.screen.drawStringAligned(g, s, x, y - 1, anchor);
			GameState.screen.drawStringAligned(g, s, x - 1, y - 1, anchor);
			GameState.screen.drawStringAligned(g, s, x + 1, y - 1, anchor);
			GameState.screen.drawStringAligned(g, s, x - 1, y + 1, anchor);
			GameState.screen.drawStringAligned(g, s, x + 1, y + 1, anchor);
		}
		g.setColor(fillColor);
		GameState.screen.drawStringAligned(g, s, x, y, anchor);
	}

	/**
	 * This interpolates each channel linearly. Step 0 gives colorA and step == total gives colorB.
	 * Going from 0x000000 to 0xFF0000 at step 1 of 2 gives 255 * 1 / 2 = 127, so 0x7F0000. total
	 * must not be zero. Alpha bits are dropped.
	 */
	public static int blendColor(int step, int total, int colorA, int colorB) {
		int rA = colorA >> 16 & 255;
		int gA = colorA >> 8 & 255;
		int bA = colorA & 255;
		int rB = colorB >> 16 & 255;
		int gB = colorB >> 8 & 255;
		int bB = colorB & 255;
		int r = rA + (rB - rA) * step / total;
		int g = gA + (gB - gA) * step / total;
		int b = bA + (bB - bA) * step / total;
		return (r << 16) + (g << 8) + b;
	}

	/**
	 * i stops at count - 1, so the last entry is one step short of toColor. A count of 0 returns
	 * an empty array.
	 */
	public static int[] gradientColors(int count, int fromColor, int toColor) {
		int[] result = new int[count];
		for(int i = 0; i < count; ++i) {
			result[i] = blendColor(i, count, fromColor, toColor);
		}
		return result;
	}

	private static int[] cachedGradient(int steps, int fromColor, int toColor) {
		String key = new StringBuffer().append("").append(fromColor).append(toColor).append(steps).toString();
		// A cache hit returns the same array instance, so a caller that writes into it changes
		// what later callers get.
		if(imageCache.containsKey(key)) {
			return (int[]) (int[]) imageCache.get(key);
		} else {
			int[] result = gradientColors(steps, fromColor, toColor);
			imageCache.put(key, result);
			return result;
		}
	}

	public static void drawTitleBar(Graphics g, String title, int offsetY) {
		int titleH = 0;
		int scrollX = 0;
		int halfWidth = 22;
		int screenW = GameScreen.screenWidth;
		Image img1 = GameUtil.loadImage("/u_3.png");
		int cx = GameScreen.screenWidth / 2;
		int y = scrollX - halfWidth + offsetY;
		screen.drawImage(img1, GameScreen.buildFlags(false, true), cx, y, GameScreen.itemHeight);
		screen.drawImage(img1, GameScreen.buildFlags(true, true), cx, y, GameScreen.lineGap);
		screen.drawStringColored(g, title, cx, y + 11, GameScreen.iconGap, 16777213);
	}

	public static void drawNumberSprites(Graphics g, String s, int x, int y, boolean useAlt) {
		int altW = 13;
		int altH = 19;
		int altExtra = 39;
		Image normalAtlas = GameUtil.loadImage("/ui_60.png");
		Image altAtlas = GameUtil.loadImage("/ui_59.png");
		int normalH = 12;
		int normalW = 16;
		int normalExtra = 35;
		// With useAlt the cells are 12x16 from /ui_59.png with a 35-wide final frame. Otherwise
		// they are 13x19 from /ui_60.png with a 39-wide final frame.
		int baseW = useAlt ? normalH : altW;
		int baseH = useAlt ? normalW : altH;
		int extra = useAlt ? normalExtra : altExtra;
		Image atlas = useAlt ? altAtlas : normalAtlas;
		int sx = 0;
		int lastW;
		if(s.equals("\u95ea\u907f")) {
			lastW = extra;
		} else {
			// Centring always assumes 12 pixels per character, whichever atlas is used. For
			// example, "123" is taken as 36 wide and shifted left by 18.
			lastW = normalH * s.length();
		}
		x -= lastW / 2;
		lastW = 0;
		for(int i = 0; i < s.length(); ++i) {
			int col;
			if(s.charAt(i) == '-') {
				col = 13;
			} else if(s.charAt(i) == '+') {
				col = 12;
			} else if(s.charAt(i) == '/') {
				col = 11;
			} else if(s.charAt(i) == '\u95ea') {
				col = 14;
			} else {
				col = s.charAt(i) - 48 + 1;
			}
			// frame 14 is the wide "dodge" sprite that ends the string
			screen.drawImageRegion(atlas, col * baseW, 0, col == 14 ? extra : baseW, baseH, 0, x, y, 0);
			// Frame 14 is always the last thing drawn. Any characters after it are ignored.
			if(col == 14) {
				return;
			}
			x += baseW;
		}
	}

	private static void drawScrollList(Graphics g, int scrollY, String[] items, int x, int y, int w, int listH, int color, int shadowColor) {
		int lineH = GameScreen.glyphHeight + 5;
		int padding = 1;
		if(items == null) {
			return;
		}
		// The offset wraps with a period of lineH * items.length + listH and starts at -listH.
		// That makes the list enter from the bottom edge and leave fully off the top before it
		// repeats. listH must keep that period above zero.
		int offset = scrollY % ((lineH * items.length + listH) / padding) * padding - listH;
		GameScreen.setClip(g, x, y, w, listH);
		
		for(int j = 0; j < items.length; ++j) {
			int top = j * lineH - offset;
			// Only rows within half a line of the visible band are drawn. The clip trims any
			// partial rows.
			if(top > -lineH / 2 && top < listH + lineH / 2) {
				drawOutlinedText(g, items[j], x + w / 2, y - offset + j * lineH, color, shadowColor, 3);
			}
		}
		GameScreen.restoreClip(g);
	}

	public static void drawLoadingScreen(int progress) {
		Graphics g = GameState.graphics;
		g.setColor(0);
		g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		// The spinner is created once and then reused on every later call through the shared
		// activeMenu field.
		if(activeMenu == null) {
			activeMenu = new Actor("loadingquan", 0, true);
			activeMenu.setAnimation(0, true);
			activeMenu.loop = true;
			activeMenu.posX = GameScreen.screenWidth >> 1;
			activeMenu.posY = GameScreen.screenHeight >> 1;
		}
		activeMenu.draw(g, 0, 0);
		activeMenu.advanceFrame();
		g.setColor(0xFFFFFF);
		screen.drawTextCentered(g, (new StringBuffer()).append(progress).append("%").toString(), activeMenu.posX + 7, activeMenu.posY - 20, 3, 0);
		screen.drawStringAligned(g, GameState.stateLabels[GameState.stateIndex], GameScreen.screenWidth >> 1, activeMenu.posY - 20 + 50, 3);
		screen.flush();
		// Each call blocks the caller for 60 ms, which paces the spinner animation.
		GameState.sleep(60L);
	}

	/**
	 * This blocks until confirm (returns true) or back (returns false). Keys 1 and 16 move the
	 * first visible line by one.
	 */
	public static boolean showScrollableMessage(Graphics g, String text, boolean centered) {
		int marginX = 10;
		int marginY = 10;
		int textX = ForumBattleScreen.panelX + 10;
		int textW = ForumBattleScreen.panelWidth - 20;
		int textH = ForumBattleScreen.panelHeight - 22 - 20;
		String[] lines = GameUtil.wrapText(text, '|', textW);
		int areaY = ForumBattleScreen.panelY + 22;
		int areaH = panelHeight - 22;
		int lineCount = lines.length;
		int startY = areaY + (areaH - lineCount * (GameScreen.glyphHeight + 2) >> 1);
		int maxLines = textH / GameScreen.glyphHeight;
		int page = 0;
		int done = 0;
		
		while(done == 0) {
			GameScreen.pollKeys();
			if(GameScreen.isTapped(1) && page > 0) {
				--page;
			}
			if(GameScreen.isTapped(16) && page + maxLines < lines.length) {
				++page;
			}
			if(GameScreen.canAcceptInput()) {
				return true;
			}
			if(GameScreen.isBackPressed()) {
				return false;
			}
			GameScreen.releaseHeldKeys();
			drawBorderDefault(g, (byte) 6);
			
			for(int r = 0; r < maxLines; ++r) {
				g.setColor(0);
				if(page + r >= lines.length) {
					break;
				}
				if(centered) {
					screen.drawStringAligned(g, lines[page + r], GameScreen.screenWidth / 2, startY + r * GameScreen.glyphHeight, GameScreen.buttonHeight);
				} else {
					screen.drawStringAligned(g, lines[page + r], textX, startY + r * GameScreen.glyphHeight, GameScreen.lineGap);
				}
			}
			refreshScreen();
		}
		return false;
	}

	public static boolean showChoiceMenu(Graphics g, String title, String text) {
		int boxW = 160;
		int boxH = 20;
		String[] opts = GameUtil.wrapText(text, '|', 134);
		// If wrapping produces no lines, the method returns without ever showing the box.
		if(opts.length <= 0) {
			return false;
		}
		int visible = Math.min(4, opts.length);
		// The box height grows with up to four rows. For example, three options give 20 * 3 + 60 =
		// 120.
		int viewH = boxH * visible + 60;
		int vx = GameScreen.screenWidth - boxW >> 1;
		int vy = GameScreen.screenHeight - viewH >> 1;
		int scroll = 0;
		int padding = 1;
		boolean result = false;
		boolean running = true;
	
		while(running) {
			GameScreen.pollKeys();
			if(GameScreen.isTapped(1)) {
				if(scroll > 0) {
					--scroll;
				}
			} else if(GameScreen.isTapped(16)) {
				if(scroll + visible < opts.length) {
					++scroll;
				}
			} else if(GameScreen.canAcceptInput()) {
				running = false;
				result = true;
			} else if(GameScreen.isBackPressed()) {
				running = false;
				result = true;
			}
			GameScreen.releaseHeldKeys();
			drawBackground(GameState.graphics);
			drawTopFrame(g, vx, vy, boxW, viewH);
			blendFrame(g, vx, vy, boxW, viewH);
			if(title != null && title.length() > 0) {
				screen.drawStringColored(g, title, vx + boxW / 2, vy + 10, 17, ForumBattleScreen.battleWon);
			}
			g.setColor(0x854A00);
			for(int j = 0; j < visible; ++j) {
				// The first option is drawn in red only while the list is scrolled to the top and
				// that option equals this exact string.
				if(scroll == 0 && j == 0 && opts[0].equals("\uff08\u5df2\u5b8c\u6210\uff09")) {
					g.setColor(0xFF0000);
				} else {
					g.setColor(0xFFFFFF);
				}
				screen.drawStringAligned(g, opts[scroll + j], vx + boxW / 2, vy + boxH * j + 50, 3);
			}
			int bg = 1;
			refreshScreen();
		}
		screen.resetLayout();
		return result;
	}

	/**
	 * This blocks until confirm or back. The box height is lines * (glyphHeight + 2) + 20, centred
	 * within the panel.
	 */
	public static void showDialog(String message) {
		String[] dialogLines = GameUtil.wrapText(message, '|', panelWidth - 20);
		int lineCount = dialogLines.length;
		int padding = lineCount * (GameScreen.glyphHeight + 2) + 20;
		int h = panelHeight;
		int y = panelY + (h - padding >> 1);
		boolean done = false;
		
		while(!done) {
			GameScreen.pollKeys();
			if(GameScreen.canAcceptInput()) {
				done = true;
			} else {
				if(GameScreen.isBackPressed()) {
					done = true;
				}
			}
			GameScreen.releaseHeldKeys();
			drawTopFrame(graphics, panelX, y, panelWidth, padding);
			blendFrame(graphics, panelX, y, panelWidth, padding);
			screen.drawList(graphics, dialogLines, panelX, y + 5, panelWidth, padding - 10, true, ForumBattleScreen.gradientWhite, false, -1, -1, ForumBattleScreen.gradientWhite);
			refreshScreen();
		}
	}

	public static void showInfo(String text) {
		drawMessageBox(graphics, text, -1, 0);
	}

	public static void drawMessageBox(Graphics g, String message, int maxFrames, int progress) {
		// With sound muted or no text, the message goes only to stderr and nothing is drawn.
		if(GameUtil.muted || message == null || message.length() == 0) {
			System.err.println((new StringBuffer()).append("showMessage: ").append(message).toString());
			return;
		}
		// Any value below 1 becomes -1, which means keep showing the message until a key is
		// pressed.
		if(maxFrames < 1) {
			maxFrames = -1;
		}
		byte padding = 8;
		int innerW = GameScreen.screenWidth;
		String[] lines = GameUtil.wrapText(message, '|', innerW - 30);
		int margin = 4;
		int panelH = 8 + GameScreen.glyphHeight * lines.length;
		int boxX = GameScreen.screenWidth - innerW >> 1;
		int boxY = (GameScreen.screenHeight - panelH) * 2 / 5;
		int stages = 4;
		int drawn = 0;
		
		// grow the panel in steps before the text is shown
		for(int i = 2; i < 4; ++i) {
			ForumBattleScreen.drawPanelDefault(g, (GameScreen.screenWidth - innerW / 4 * i) / 2, (GameScreen.screenHeight - panelH / 4 * i) * 2 / 5, innerW / 4 * i, panelH / 4 * i);
			borderColor = GameState.palette[0];
			g.setColor(borderColor);
			refreshScreen();
		}
		borderColor = GameState.palette[0];
		int frame = 0;
		
		while(frame++ < maxFrames || maxFrames < 0) {
			// With a frame limit, keys are ignored for the first 8 frames, so a key still held
			// from earlier does not close the box at once.
			if(maxFrames <= 0 || frame > 8) {
				GameScreen.pollKeys();
				if(GameScreen.isAnyKeyPressed()) {
					break;
				}
				GameScreen.releaseHeldKeys();
			}
			// The world keeps rendering behind the box outside battle, and the active actor can
			// still pick up items meanwhile.
			if(GameState.activeActor != null && !Battle.inBattle) {
				GameState.activeActor.render(g);
				GameState.activeActor.pickUpItem();
			}
			ForumBattleScreen.drawPanelDefault(g, boxX, boxY, innerW, panelH);
		
			for(int row = 0; row < lines.length; ++row) {
				int rowTop = boxY;
				int msgX = (GameScreen.screenWidth - measureTextWidth(lines[row])) / 2;
				for(int i = 0; i < lines[row].length(); ++i) {
					// For a two-character colour tag, this skips the digit and the loop's own
					// increment skips the '#'. A '|' returns 1 and is still drawn as a glyph.
					if(parseStyleTag(lines[row], 0, 0, 0, i) == 2) {
						++i;
					} else {
						String glyph = (new StringBuffer()).append("").append(lines[row].charAt(i)).toString();
						screen.drawStringColored(g, glyph, msgX, rowTop + 4 + GameScreen.glyphHeight / 2 + row * GameScreen.glyphHeight, GameScreen.padding, borderColor);
						// Glyphs are placed one at a time so that a colour tag can change
						// borderColor partway through a line.
						msgX += GameScreen.smallFont.charWidth(lines[row].charAt(i));
					}
				}
			}
			screen.flush();
			GameState.flush();
		}
		screen.clearOverlay();
		// The flag is consumed once here: it starts the input cooldown and is then cleared.
		if(battleActive) {
			GameScreen.startInputCooldown();
			battleActive = false;
		}
	}

}
