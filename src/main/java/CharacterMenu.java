/*
 * Static UI layer of the game. It holds the modal screens (messages, dialogs, menus, item grids,
 * shop, equipment, skills, tasks, achievements, target pickers) and the framed-panel painters,
 * battle background, particle and cut-scene effects those screens draw with. Nearly every modal
 * method runs the same frame loop: GameScreen.pollKeys, react to one input, releaseHeldKeys,
 * redraw everything, then refreshScreen, which flushes and waits a frame. Input tests are
 * therefore only meaningful between pollKeys and releaseHeldKeys. State is shared through static
 * fields: heroes and tabIds set by loadPartyRoles and loadTabs, the grid cursor fields set by
 * initGrid and moved by moveVertical and moveHorizontal, and the particle arrays set by
 * initParticles. Panels are laid out from panelX and panelY, a box of at most 176 by 220 pixels
 * centred on the screen.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CharacterMenu {
	/**
	 * The static block near the end assigns this same colour again, written in decimal as
	 * 15654848.
	 */
	public static int backgroundColor = 0xEEDFC0;
	public static int colorRed = 0xFF0000;
	/**
	 * Besides borders, this is the text colour of drawMessageBox, and a '#digit' tag read by
	 * parseStyleTag overwrites it with a palette entry, so a tag changes the colour for the rest
	 * of that message.
	 */
	public static int borderColor =  0x492000;
	public static int whiteColor = 0xFFFFFF;
	/**
	 * Space left on the current row and column while typeText lays out characters; parseStyleTag
	 * lowers one of them to force a break.
	 */
	public static int remainingWidth = 0;
	public static int remainingHeight = 0;
	public static int damageCap = 10000;
	public static long lastTickTime = 0L;
	/**
	 * Captured when the class is first loaded, so GameState.screen must already be set by then;
	 * graphics below is taken from it once in the same way.
	 */
	public static GameScreen screen = GameState.screen;
	/**
	 * Most drawing helpers paint through this field rather than a Graphics parameter, so they
	 * always target the screen's buffer.
	 */
	private static Graphics graphics = screen.getGraphics();
	/**
	 * On a 240x320 screen these give panelWidth 176, panelHeight 220, panelX 32 and panelY 50;
	 * screens smaller than the panel shrink it to the screen size with a zero offset.
	 */
	public static final int panelWidth = Math.min(176, GameScreen.screenWidth);
	public static final int panelHeight = GameScreen.screenHeight >= 220 ? 220 : GameScreen.screenHeight;
	public static final int panelX = (GameScreen.screenWidth - panelWidth) / 2;
	public static final int panelY = (GameScreen.screenHeight - panelHeight) / 2;
	/**
	 * Holds the int[] colour ramps from cachedGradient, keyed by "from,to,steps"; nothing in this
	 * class removes entries.
	 */
	private static Hashtable imageCache = new Hashtable();
	public static boolean isLoading = false;
	/**
	 * Created on the first setProgress call and reused afterwards.
	 */
	public static Actor loadingSpinner;
	/**
	 * When set, the next drawMessageBox starts the input cooldown as it closes and clears this
	 * flag.
	 */
	public static boolean inputCooldownPending = false;
	/**
	 * drawDialogPage reads and writes this, so a colour chosen by a '#' code stays in effect
	 * across lines and later calls until an '@' resets it to white.
	 */
	public static int textColor = 0xFFFFFF;
	public static boolean enabled = true;
	/**
	 * Filled by initMenus. Each entry gives both the action number for handleMenuAction and the
	 * banner strip row for drawCoverText, for one cover-menu position.
	 */
	private static byte[] coverMenuEntries;
	private static Image frameImage = null;
	private static Image[] frameImages;
	private static int[] menuItemIds = null;
	/**
	 * Captions for the four archive actions; runArchiveMenu passes them with archiveMenuItems to
	 * ForumBattleScreen.drawTabBar.
	 */
	private static String[] pauseMenuItems = { "\u5373\u65f6\u5b58\u6863", "\u8bfb\u53d6\u8fdb\u5ea6", "\u6e38\u620f\u8bbe\u7f6e",
		"\u9000\u51fa\u6e38\u620f" };
	private static int[] pauseMenuIds = null;
	/**
	 * Captions and, below, descriptions for the extras list, indexed by the ids in extraMenuIds
	 * when openMainMenu draws it.
	 */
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
	/**
	 * Four labels drawn in the stat box of drawRolePanel, next to the numbers it writes at fixed
	 * offsets.
	 */
	public static final String[] statNames = { "\u653b\u51fb", "\u9632\u5fa1", "\u66b4\u51fb", "\u95ea\u907f" };
	public static boolean statPanelOpen = false;
	public static Actor statActor = null;
	public static int statIndex = 0;
	/**
	 * Six stat labels shared by drawAttrCard and drawEquipScreen; drawEquipScreen puts the first
	 * three in the left column and the rest in the right.
	 */
	static final String[] attributeNames = { "\u751f\u547d", "\u653b\u51fb", "\u66b4\u51fb", "\u7cbe\u6c14", "\u9632\u5fa1",
		"\u95ea\u907f" };
	/**
	 * Five x,y pairs, one per set-piece badge drawn by drawSetBonus; with panelX 32 and panelY 50
	 * the first badge is at (77, 110).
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
	/**
	 * The two task tabs of runTabMenu; its tab index is wrapped over this length.
	 */
	public static final String[] questTypes = { "\u4e3b\u7ebf", "\u652f\u7ebf" };
	/**
	 * The four achievement tabs of runCategoryMenu and drawCategoryPage.
	 */
	public static final String[] achievementCategories = { "\u6210\u957f", "\u6536\u96c6", "\u5bf9\u51b3", "\u5176\u4ed6" };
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
	 * Neighbour table for navigateGrid over six cells: each row lists the cell reached with key 1,
	 * key 64, key 16 and key 4, in that order.
	 */
	private static final byte[][] attributeLinks = { { 4, 3, 2, 1 }, { 4, 0, 2, 3 }, { 0, 3, 5, 1 }, { 4, 1, 2, 0 },
		{ 5, 3, 0, 1 }, { 2, 3, 4, 1 } };
	public static int x = GameScreen.screenWidth / 2;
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
		// Returns how many characters at index form a markup tag: 1 for '|', 2 for '#' plus one
		// digit, 0 otherwise. For '|' it sets remainingWidth (mode 0) or remainingHeight (other
		// modes) to one less than x or y. typeText passes its character size as x and y, so the
		// room left drops just below one character and the next one starts a new row or column.
		// The character after '#' is parsed as a decimal digit and indexes GameState.palette, so
		// it must exist and be 0 to 9.
		int consumed = 0;
		char ch = text.charAt(index);
		if(ch == '|') {
			if(mode == 0) {
				remainingWidth = x - 1;
			} else {
				remainingHeight = y - 1;
			}
			consumed = 1;
		} else if(ch == '#') {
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
	 * Maps each character to a frame number of a digit sprite strip. Space is 0, '0' to '9' become
	 * 1 to 10 through 1 + (c - 48), and the listed symbols and CJK characters get fixed frames 11
	 * to 16. Any other character also takes the default branch, so 'A' (65) would give 18.
	 * Example: "-12" gives {13, 2, 3}.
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
					result[i] = (byte) (1 + (c - 48));
					break;
			}
		}
		return result;
	}

	/**
	 * Ends one frame of a modal loop: the buffer is flushed and then GameState.waitFrame paces the
	 * loop, so everything drawn since the last call becomes visible together.
	 */
	public static void refreshScreen() {
		screen.flush();
		GameState.waitFrame();
	}

	/**
	 * Gives s a one-pixel outline by painting it in outlineColor at all eight neighbouring
	 * offsets, then once in fillColor at (x, y). The fill must come last or the outline copies
	 * would cover it. When both colours are equal, only the fill pass is drawn.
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
	 * Interpolates each 8-bit channel linearly from colorA toward colorB by step/total, using
	 * integer division. Example: step 2 of 5 from 0x000000 to 0xFFFFFF gives 255 * 2 / 5 = 102 per
	 * channel, 0x666666. step equal to total returns colorB, and total must not be zero.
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
	 * Builds count colours for steps 0 to count - 1 out of count, so the first is fromColor and
	 * the last stops one step short of toColor. Example: 5 steps from black to white give channels
	 * 0, 51, 102, 153, 204, ending at 0xCCCCCC.
	 */
	public static int[] gradientColors(int count, int fromColor, int toColor) {
		int[] result = new int[count];
		for(int i = 0; i < count; ++i) {
			result[i] = blendColor(i, count, fromColor, toColor);
		}
		return result;
	}

	/**
	 * Returns the ramp for the same (from, to, steps) from imageCache, building and storing it on
	 * the first request. The same array object goes to every caller, so callers must only read it.
	 */
	private static int[] cachedGradient(int steps, int fromColor, int toColor) {
		String key = new StringBuffer().append("").append(fromColor).append(',').append(toColor).append(',').append(steps).toString();
		if(imageCache.containsKey(key)) {
			return (int[]) imageCache.get(key);
		} else {
			int[] result = gradientColors(steps, fromColor, toColor);
			imageCache.put(key, result);
			return result;
		}
	}

	/**
	 * Draws a caption banner centred on the screen. u_3.png is drawn twice at cx, once anchored
	 * top-right and once top-left with different flip flags, so the two halves meet at the centre
	 * line. The title is drawn 11 pixels below the banner top, which is at offsetY - 22.
	 */
	public static void showCaption(Graphics g, String title, int offsetY) {
		int titleH = 0;
		int baseY = 0;
		int lift = 22;
		int screenW = GameScreen.screenWidth;
		Image captionImage = ResourceLoader.loadImage("/u_3.png");
		int cx = GameScreen.screenWidth / 2;
		int y = baseY - lift + offsetY;
		screen.drawImage(captionImage, GameScreen.buildFlags(false, true), cx, y, GameScreen.anchorTopRight);
		screen.drawImage(captionImage, GameScreen.buildFlags(true, true), cx, y, GameScreen.anchorTopLeft);
		screen.drawStringColored(g, title, cx, y + 11, GameScreen.anchorCenter, 16777213);
	}

	/**
	 * Draws s from a digit sprite atlas with 13x19 frames, or 12x16 frames when useAlt is set.
	 * Each character picks a column: digits '0' to '9' map to 1 to 10, '-' to 13, '+' to 12, '/'
	 * to 11, and one CJK character to the wide frame 14, which is drawn with the extra width. The
	 * string is first centred on x using 12 pixels per character, or the wide-frame width when s
	 * equals the two-character literal tested below.
	 */
	public static void drawNumberSprites(Graphics g, String s, int x, int y, boolean useAlt) {
		int normalW = 13;
		int normalH = 19;
		int normalExtra = 39;
		Image normalAtlas = ResourceLoader.loadImage("/ui_60.png");
		Image altAtlas = ResourceLoader.loadImage("/ui_59.png");
		int altW = 12;
		int altH = 16;
		int altExtra = 35;
		int baseW = useAlt ? altW : normalW;
		int baseH = useAlt ? altH : normalH;
		int extra = useAlt ? altExtra : normalExtra;
		Image atlas = useAlt ? altAtlas : normalAtlas;
		int sx = 0;
		int textWidth;
		if(s.equals("\u95ea\u907f")) {
			textWidth = extra;
		} else {
			textWidth = altW * s.length();
		}
		x -= textWidth / 2;
		textWidth = 0;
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
			if(col == 14) {
				return;
			}
			x += baseW;
		}
	}

	private static void drawScrollList(Graphics g, int scrollY, String[] items, int x, int y, int w, int listH, int color, int shadowColor) {
		int lineH = GameScreen.glyphHeight + 5;
		int step = 1;
		if(items == null) {
			return;
		}
		int offset = scrollY % ((lineH * items.length + listH) / step) * step - listH;
		GameScreen.setClip(g, x, y, w, listH);
		
		for(int j = 0; j < items.length; ++j) {
			int top = j * lineH - offset;
			// Only lines whose top lies within half a line of the window are drawn; the clip trims
			// the partly visible ones.
			if(top > -lineH / 2 && top < listH + lineH / 2) {
				// color goes in as the outline and shadowColor as the fill of drawOutlinedText.
				drawOutlinedText(g, items[j], x + w / 2, y - offset + j * lineH, color, shadowColor, 3);
			}
		}
		GameScreen.restoreClip(g);
	}

	/**
	 * Nothing more to set up: setProgress creates its spinner on first use.
	 */
	public static void startLoading() {
	}

	/**
	 * Nothing sets Scene.secondOverlayActive, so there is no second overlay to draw.
	 */
	public static void updateSecondOverlay() {
	}

	/**
	 * Draws one frame of the loading screen: black fill, the spinner at the screen centre, the
	 * percentage 20 pixels above it and the current tip 30 pixels below it. It flushes and sleeps
	 * 60 ms itself instead of calling refreshScreen, so the caller animates the spinner by calling
	 * this once per progress step.
	 */
	public static void setProgress(int progress) {
		Graphics g = GameState.graphics;
		g.setColor(0);
		g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		// The spinner is created once and then reused on every later call through the shared
		// loadingSpinner field.
		if(loadingSpinner == null) {
			loadingSpinner = new Actor("loadingquan", 0, true);
			loadingSpinner.setAnimation(0, true);
			loadingSpinner.loop = true;
			loadingSpinner.posX = GameScreen.screenWidth >> 1;
			loadingSpinner.posY = GameScreen.screenHeight >> 1;
		}
		loadingSpinner.draw(g, 0, 0);
		loadingSpinner.advanceFrame();
		g.setColor(0xFFFFFF);
		screen.drawGlyphText(g, (new StringBuffer()).append(progress).append("%").toString(), loadingSpinner.posX + 7, loadingSpinner.posY - 20, 3, 0);
		screen.drawStringAligned(g, GameState.tips[GameState.tipIndex], GameScreen.screenWidth >> 1, loadingSpinner.posY - 20 + 50, GameScreen.anchorCenter);
		screen.flush();
		GameState.sleep(60L);
	}

	/**
	 * Shows text wrapped to the ForumBattleScreen panel text width inside title panel frame 6, and
	 * blocks until confirm (true) or back (false). Keys 1 and 16 move the first visible line by
	 * one, limited so the window never passes the last line. For example, 12 lines with 8 visible
	 * allow firstLine 0 to 4.
	 */
	public static boolean showScrollableMessage(Graphics g, String text, boolean centered) {
		int marginX = 10;
		int marginY = 10;
		int textX = ForumBattleScreen.panelX + 10;
		int textW = ForumBattleScreen.panelWidth - 20;
		int textH = ForumBattleScreen.panelHeight - 22 - 20;
		String[] lines = ResourceLoader.splitText(text, '|', textW);
		int areaY = ForumBattleScreen.panelY + 22;
		int areaH = panelHeight - 22;
		int lineCount = Math.min(lines.length, textH / GameScreen.glyphHeight);
		// The block is centred vertically in the area below the 22-pixel header, counting
		// glyphHeight + 2 per line.
		int startY = areaY + (areaH - lineCount * (GameScreen.glyphHeight + 2) >> 1);
		int maxLines = textH / GameScreen.glyphHeight;
		int firstLine = 0;
		int done = 0;
		
		while(done == 0) {
			GameScreen.pollKeys();
			if(GameScreen.isTapped(1) && firstLine > 0) {
				--firstLine;
			}
			if(GameScreen.isTapped(16) && firstLine + maxLines < lines.length) {
				++firstLine;
			}
			// Confirm is tested before back, and both return before releaseHeldKeys is reached on
			// that frame.
			if(GameScreen.canAcceptInput()) {
				return true;
			}
			if(GameScreen.isBackPressed()) {
				return false;
			}
			GameScreen.releaseHeldKeys();
			drawIconPanel(g, (byte) 6);
			
			for(int r = 0; r < maxLines; ++r) {
				g.setColor(0);
				if(firstLine + r >= lines.length) {
					break;
				}
				if(centered) {
					screen.drawStringAligned(g, lines[firstLine + r], GameScreen.screenWidth / 2, startY + r * GameScreen.glyphHeight, GameScreen.anchorTopCenter);
				} else {
					screen.drawStringAligned(g, lines[firstLine + r], textX, startY + r * GameScreen.glyphHeight, GameScreen.anchorTopLeft);
				}
			}
			refreshScreen();
		}
		return false;
	}

	/**
	 * Shows a framed box with an optional title and up to four wrapped lines, scrolled one line
	 * per tap of 1 or 16, and blocks until confirm (true) or back (false). Text that wraps to no
	 * lines returns false at once. The box is 160 wide and 20 pixels per visible line plus 60
	 * tall, centred, so three lines make it 120 tall.
	 */
	public static boolean showChoiceMenu(Graphics g, String title, String text) {
		int boxW = 160;
		int rowH = 20;
		String[] lines = ResourceLoader.splitText(text, '|', 134);
		if(lines.length <= 0) {
			return false;
		}
		int visible = Math.min(4, lines.length);
		int boxH = rowH * visible + 60;
		int boxX = GameScreen.screenWidth - boxW >> 1;
		int boxY = GameScreen.screenHeight - boxH >> 1;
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
				if(scroll + visible < lines.length) {
					++scroll;
				}
			} else if(GameScreen.canAcceptInput()) {
				running = false;
				result = true;
			} else if(GameScreen.isBackPressed()) {
				running = false;
				result = false;
			}
			GameScreen.releaseHeldKeys();
			drawBackground(GameState.graphics);
			drawTopFrame(g, boxX, boxY, boxW, boxH);
			drawRaisedBox(g, boxX, boxY, boxW, boxH);
			if(title != null && title.length() > 0) {
				screen.drawOutlinedTextDefault(g, title, boxX + boxW / 2, boxY + 10, 17, ForumBattleScreen.gradientGold);
			}
			g.setColor(0x854A00);
			for(int j = 0; j < visible; ++j) {
				// Only the top line at scroll position 0 is tested: when it equals the fixed
				// marker literal it is drawn red, and every other line is drawn white.
				if(scroll == 0 && j == 0 && lines[0].equals("\uff08\u5df2\u5b8c\u6210\uff09")) {
					g.setColor(0xFF0000);
				} else {
					g.setColor(0xFFFFFF);
				}
				screen.drawStringAligned(g, lines[scroll + j], boxX + boxW / 2, boxY + rowH * j + 50, GameScreen.anchorCenter);
			}
			int bg = 1;
			refreshScreen();
		}
		screen.resetLayout();
		return result;
	}

	/**
	 * Modal message box centred in the panel area. The text is wrapped to panelWidth - 20, the box
	 * is lineCount * (glyphHeight + 2) + 20 tall, and confirm or back both close it. It draws over
	 * whatever is already on screen, without repainting the scene first.
	 */
	public static void showDialog(String message) {
		String[] dialogLines = ResourceLoader.splitText(message, '|', panelWidth - 20);
		int lineCount = dialogLines.length;
		int boxH = lineCount * (GameScreen.glyphHeight + 2) + 20;
		int y = panelY + (panelHeight - boxH >> 1);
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
			drawTopFrame(graphics, panelX, y, panelWidth, boxH);
			drawRaisedBox(graphics, panelX, y, panelWidth, boxH);
			screen.drawList(graphics, dialogLines, panelX, y + 5, panelWidth, boxH - 10, true, ForumBattleScreen.gradientWhite, false, -1, -1, ForumBattleScreen.gradientWhite);
			refreshScreen();
		}
	}

	/**
	 * Shortcut for drawMessageBox with maxFrames -1, which waits for a key instead of timing out.
	 */
	public static void showInfo(String text) {
		drawMessageBox(graphics, text, -1, 0);
	}

	/**
	 * Shows a full-width message box two fifths of the way down the screen, repainting the current
	 * scene behind it when one exists and no battle is running. maxFrames below 1 means wait for
	 * any key. A positive value closes after that many frames, and keys are only read after frame
	 * 8: maxFrames 10 ignores keys on frames 1 to 8 and closes by itself after frame 10. Without
	 * assets, or with a null or empty message, it only prints to System.err.
	 */
	public static void drawMessageBox(Graphics g, String message, int maxFrames, int progress) {
		if(ResourceLoader.noAssets || message == null || message.length() == 0) {
			System.err.println((new StringBuffer()).append("showMessage: ").append(message).toString());
			return;
		}
		if(maxFrames < 1) {
			maxFrames = -1;
		}
		byte padding = 8;
		int boxW = GameScreen.screenWidth;
		String[] lines = ResourceLoader.splitText(message, '|', boxW - 30);
		int margin = 4;
		int boxH = 8 + GameScreen.glyphHeight * lines.length;
		int boxX = GameScreen.screenWidth - boxW >> 1;
		int boxY = (GameScreen.screenHeight - boxH) * 2 / 5;
		int stages = 4;
		int drawn = 0;
		
		// grow the panel in steps before the text is shown
		for(int i = 2; i < 4; ++i) {
			// The two growth frames are 2/4 and 3/4 of the final size, each placed by the same
			// centring rule as the final box.
			ForumBattleScreen.drawPanelDefault(g, (GameScreen.screenWidth - boxW / 4 * i) / 2, (GameScreen.screenHeight - boxH / 4 * i) * 2 / 5, boxW / 4 * i, boxH / 4 * i);
			borderColor = GameState.palette[0];
			g.setColor(borderColor);
			refreshScreen();
		}
		// Reset so each message starts in palette colour 0; a '#digit' tag then changes it for the
		// rest of the message, later rows included.
		borderColor = GameState.palette[0];
		int frame = 0;
		
		while(frame++ < maxFrames || maxFrames < 0) {
			if(maxFrames <= 0 || frame > 8) {
				GameScreen.pollKeys();
				if(GameScreen.isAnyKeyPressed()) {
					break;
				}
				GameScreen.releaseHeldKeys();
			}
			if(GameState.currentScene != null && !Battle.inBattle) {
				GameState.currentScene.render(g);
				GameState.currentScene.updateAnimations();
			}
			ForumBattleScreen.drawPanelDefault(g, boxX, boxY, boxW, boxH);
		
			for(int row = 0; row < lines.length; ++row) {
				// Rows are centred with measureTextWidth, which skips '#' and its digit, the same
				// characters the inner loop does not draw.
				int msgX = (GameScreen.screenWidth - measureTextWidth(lines[row])) / 2;
				for(int i = 0; i < lines[row].length(); ++i) {
					// Characters are drawn one at a time so a colour tag can switch colour
					// mid-row; a result of 2 also skips the tag's digit.
					if(parseStyleTag(lines[row], 0, 0, 0, i) == 2) {
						++i;
					} else {
						String glyph = (new StringBuffer()).append("").append(lines[row].charAt(i)).toString();
						screen.drawStringColored(g, glyph, msgX, boxY + 4 + GameScreen.glyphHeight / 2 + row * GameScreen.glyphHeight, GameScreen.anchorLeftCenter, borderColor);
						msgX += GameScreen.smallFont.charWidth(lines[row].charAt(i));
					}
				}
			}
			screen.flush();
			GameState.waitFrame();
		}
		screen.resetLayout();
		// A pending cooldown request is honoured once and then cleared.
		if(inputCooldownPending) {
			GameScreen.startInputCooldown();
			inputCooldownPending = false;
		}
	}


    private static int[] archiveMenuItems = null;
    private static int[] extraMenuIds = null;
    public static int actionCounter = 0;

    // 奖励窗口：显示获得的物品和金钱，按任意键关闭
    public static void showRewardPopup(int firstItemId, int firstCount, int secondItemId, int secondCount, int gold) {
        // One row is always kept for the gold line, and each item that is shown adds a row.
        int rows = 1;
        // The box starts 100 pixels wide and widens to fit each item line: cjkCharWidth times the
        // name length plus three, plus 30. Example: with 12-pixel characters, a 4-character name
        // needs 12 * 7 + 30 = 114.
        int boxWidth = 100;
        Unit firstItem = null;
        if (firstItemId >= 0 && firstCount > 0) {
            // The first item is looked up in registry 0 and the second in registry 1, so the two
            // ids refer to different tables.
            firstItem = ItemRegistry.get(0, firstItemId);
            int needed = GameScreen.cjkCharWidth * (firstItem.name.length() + 3) + 30;
            boxWidth = needed > boxWidth ? needed : boxWidth;
            rows++;
        }
        Unit secondItem = null;
        if (secondItemId >= 0 && secondCount > 0) {
            secondItem = ItemRegistry.get(1, secondItemId);
            int needed = GameScreen.cjkCharWidth * (secondItem.name.length() + 3) + 30;
            boxWidth = needed > boxWidth ? needed : boxWidth;
            rows++;
        }
        String goldText;
        // Gold of zero or less is shown as "+0".
        if (gold > 0) {
            goldText = "+" + String.valueOf(gold);
        } else {
            goldText = "+0";
        }
        int width = boxWidth;
        // Height is glyphHeight per row plus 35, and the box sits 30 pixels above the screen
        // centre.
        int height = GameScreen.glyphHeight * rows + 35;
        int x = GameScreen.screenWidth - width >> 1;
        int y = (GameScreen.screenHeight - height >> 1) - 30;
        Image goldIcon = ResourceLoader.loadImage("/ui_21.png");
        Image boxIcon = ResourceLoader.loadImage("/a_boxtubiao.png");
        // The looping stars animation sits at the box's right edge, 20 pixels above its bottom.
        Actor stars = new Actor("/a_stars", 0, true);
        stars.posX = x + width + 0;
        stars.posY = y + height - 20;
        stars.loop = true;
        boolean done = false;
        while (!done) {
            screen.pollKeys();
            if (screen.isAnyKeyPressed()) {
                done = true;
            }
            screen.releaseHeldKeys();
            // Each frame is drawn over a fresh render of GameState.currentScene, so a scene must
            // be active while the popup is open.
            GameState.currentScene.render(graphics);
            drawTopFrame(graphics, x, y, width, height);
            drawRaisedBox(graphics, x, y, width, height);
            if (firstItem != null) {
                screen.drawOutlinedTextDefault(graphics, firstItem.name + " x " + firstCount, x + 30, y + 10, 0,
                        ForumBattleScreen.gradientWhite);
            }
            if (secondItem != null) {
                screen.drawOutlinedTextDefault(graphics, secondItem.name + " x " + secondCount, x + 30,
                        y + 10 + (firstItem != null ? GameScreen.glyphHeight + 5 : 0), 0, ForumBattleScreen.gradientWhite);
            }
            // The gold row moves down by glyphHeight + 5 for each item shown. These three calls
            // must keep the same offset so they stay aligned.
            screen.tileBackgroundB(graphics, x + 10,
                    y + 10 + 5 + (firstItem != null ? GameScreen.glyphHeight + 5 : 0)
                            + (secondItem != null ? GameScreen.glyphHeight + 5 : 0),
                    width - 20, GameScreen.glyphHeight + 4);
            screen.drawImageAt(graphics, boxIcon, x + width - 20, y + height - 40, 0);
            stars.draw(graphics, 0, 0);
            stars.advanceFrame();
            screen.drawImageAt(graphics, goldIcon, x + 20,
                    y + 10 + 5 + (firstItem != null ? GameScreen.glyphHeight + 5 : 0)
                            + (secondItem != null ? GameScreen.glyphHeight + 5 : 0),
                    40, GameScreen.glyphHeight + 4);
            screen.drawMenuItem(graphics, goldText, x + 40,
                    y + 10 + 5 + (firstItem != null ? GameScreen.glyphHeight + 5 : 0)
                            + (secondItem != null ? GameScreen.glyphHeight + 5 : 0),
                    60, GameScreen.glyphHeight + 4, ForumBattleScreen.gradientGold, true, false, -1);
            refreshScreen();
        }
    }

    // 成就达成窗口：每个成就只发放一次
    public static void showAchievementReward(int category, int index) {
        // Grants an achievement and shows its popup. A negative index, or one already marked
        // unlocked, returns with no change, so the points and the extra 10 forum score are added
        // only once. For categories 0 to 3 the score is added and the flag set before the popup
        // appears, so closing it early still keeps the reward.
        if (index < 0) {
            return;
        }
        String title = null;
        String reward = null;
        switch (category) {
            case 0:
                if (GameState.firstUnlocked[index]) {
                    return;
                }
                title = GameState.firstNames[index];
                reward = "\u6210\u5c31\u503c\uff1a+" + GameState.firstPoints[index];
                GameState.achievementScore += GameState.firstPoints[index];
                GameState.firstUnlocked[index] = true;
                break;
            case 1:
                if (GameState.secondUnlocked[index]) {
                    return;
                }
                title = GameState.secondNames[index];
                reward = "\u6210\u5c31\u503c\uff1a+" + GameState.secondPoints[index];
                GameState.achievementScore += GameState.secondPoints[index];
                GameState.secondUnlocked[index] = true;
                break;
            case 2:
                if (GameState.thirdUnlocked[index]) {
                    return;
                }
                title = GameState.thirdNames[index];
                reward = "\u6210\u5c31\u503c\uff1a+" + GameState.thirdPoints[index];
                GameState.achievementScore += GameState.thirdPoints[index];
                GameState.thirdUnlocked[index] = true;
                break;
            case 3:
                if (GameState.fourthUnlocked[index]) {
                    return;
                }
                title = GameState.fourthNames[index];
                reward = "\u6210\u5c31\u503c\uff1a+" + GameState.fourthPoints[index];
                GameState.achievementScore += GameState.fourthPoints[index];
                GameState.fourthUnlocked[index] = true;
                break;
            default:
                break;
        }
        int boxWidth;
        // Screens up to 176 wide use the screen width minus 20; wider screens use a fixed 220.
        if (GameScreen.screenWidth <= 176) {
            boxWidth = GameScreen.screenWidth - 20;
        } else {
            boxWidth = 220;
        }
        // Two text rows of glyphHeight + 4, plus 30 pixels of padding.
        int boxHeight = (GameScreen.glyphHeight + 4) * 2 + 30;
        int x = GameScreen.screenWidth - boxWidth >> 1;
        int y = (GameScreen.screenHeight - boxHeight >> 1) - 30;
        Image icon = ResourceLoader.loadImage("/a_cjtubiao.png");
        int width = icon.getWidth();
        int height = icon.getHeight();
        int iconX = x + 15;
        // The icon is centred vertically at the left, and the text column starts 10 pixels to its
        // right.
        int iconY = y + (boxHeight - height >> 1);
        int textX = iconX + width + 10;
        int textY = y + 10;
        int textWidth = boxWidth - width - 50;
        int lineHeight = GameScreen.glyphHeight + 4;
        Actor stars = new Actor("/a_stars", 0, true);
        stars.posX = x + 40;
        stars.posY = y + 40;
        stars.loop = true;
        boolean done = false;
        while (!done) {
            screen.pollKeys();
            if (screen.isAnyKeyPressed()) {
                done = true;
            }
            screen.releaseHeldKeys();
            // In battle the battle background is painted instead of the scene.
            if (Battle.instance != null) {
                drawBackground(graphics);
            } else {
                GameState.currentScene.render(graphics);
            }
            drawTopFrame(graphics, x, y, boxWidth, boxHeight);
            screen.tileBackgroundB(graphics, textX, textY - 1, textWidth, lineHeight + 2);
            screen.drawMenuItem(graphics, title, textX, textY, textWidth, lineHeight, ForumBattleScreen.gradientGold, true, false, -1);
            screen.drawMenuItem(graphics, reward, textX, textY + lineHeight + 5, textWidth, lineHeight, ForumBattleScreen.gradientWhite,
                    true, false, -1);
            screen.drawImageAt(graphics, icon, iconX, iconY, 0);
            stars.draw(graphics, 0, 0);
            stars.advanceFrame();
            refreshScreen();
        }
        // After the popup closes, 10 forum score is added and a confirmation dialog follows. The
        // screen is then repainted once so neither box remains.
        ForumBattleScreen.score += 10;
        showDialog("\u606d\u559c\u83b7\u5f9710\u4e2a\u79ef\u5206");
        if (Battle.instance != null) {
            drawBackground(graphics);
        } else {
            GameState.currentScene.render(graphics);
        }
        screen.flush();
    }

    // '#' 后跟颜色代码，不计入宽度
    public static int measureTextWidth(String str) {
        // Sums smallFont widths. A '#' tag counts as two characters, the form parseStyleTag reads,
        // not the seven-character form drawDialogPage reads.
        int textWidth = 0;
        int i = 0;
        while (i < str.length()) {
            char c = str.charAt(i);
            if (c == '#') {
                i += 2;
            } else {
                textWidth += GameScreen.smallFont.charWidth(c);
                i++;
            }
        }
        return textWidth;
    }

    public static void showDialog(Graphics g, String name, String text, int mode, int imageId) {
        // Shows text as a speech box of two lines per page at the bottom of the screen, over the
        // animating scene, with an optional portrait. Each press of key 16 or mask 12544 turns a
        // page, and a press on the last page returns; nothing else closes it. Without assets, or
        // with null or empty text, it returns at once.
        if (ResourceLoader.noAssets || text == null || text.length() == 0) {
            return;
        }

        // 加载角色头像
        Image portrait = null;
        // imageId 3 and negative ids draw no portrait; other ids load role_head_0 followed by the
        // id.
        if (imageId >= 0 && imageId != 3) {
            portrait = ResourceLoader.loadImage("/role_head_0" + imageId + ".png");
        }

        // 文本预处理（自动换行）
        String[] lines = ResourceLoader.splitText(text, '|', GameScreen.screenWidth - 10 - 20);

        // 分页逻辑
        int currentPage = 0;
        int linesPerPage = 2;
        String[] currentLines = new String[linesPerPage];
        System.arraycopy(
                lines,
                currentPage * linesPerPage,
                currentLines,
                0,
                (currentPage * linesPerPage + linesPerPage) > lines.length ? 1 : linesPerPage
        );
        // Ceiling division: 5 lines at 2 per page gives 2 + 1 = 3 pages.
        int totalPages = (lines.length / linesPerPage) + ((lines.length % linesPerPage) > 0 ? 1 : 0);
        boolean hasNextPage = false;
        int frame = 0;

        // 主循环
        for (; ; ) {
            screen.pollKeys();

            // Each press advances one page, and a press on the last page leaves the loop.
            if (screen.isPressed(12544) || screen.isPressed(16)) {
                currentPage++;

                if (currentPage > totalPages - 1) {
                    break;
                }

                currentLines = new String[linesPerPage];
                System.arraycopy(
                        lines,
                        (currentPage * linesPerPage),
                        currentLines,
                        0,
                        (currentPage * linesPerPage + linesPerPage) > lines.length ? 1 : linesPerPage
                );
            }

            screen.releaseHeldKeys();

            frame++;

            // The more-text arrow shows on every page except the last.
            hasNextPage = totalPages >= 2 && currentPage < totalPages - 1;

            // 渲染界面
            if (GameState.currentScene != null) {
                GameState.currentScene.render(g);
                GameState.currentScene.updateAnimations();
            }

            drawDialogPage(name, currentLines, portrait, hasNextPage, frame);
            refreshScreen();
        }
    }

    public static void drawDialogPage(String name, String[] lines, Image portrait, boolean hasNextPage, int animFrame) {
        int portraitY = GameScreen.screenHeight - 27 - GameScreen.glyphHeight - 2;
        screen.drawImageAt(graphics, portrait, GameScreen.screenWidth - 1, portraitY, GameScreen.anchorBottomRight);
        ForumBattleScreen.drawTipBox(graphics, name);
        int boxTop = GameScreen.screenHeight - ForumBattleScreen.titleHeight;
        int boxWidth = GameScreen.screenWidth;
        int boxHeight = ForumBattleScreen.titleHeight;
        drawDialogFrame(0, boxTop, boxWidth, boxHeight);
        int lineGap = (boxHeight - 6 - GameScreen.glyphHeight * 2) / 3;
        int textX = 0;
        int textY = boxTop + 3 + lineGap;
        graphics.setColor(textColor);
        for (int i = 0; i < lines.length; i++) {
            if (lines[i] != null && lines[i].length() > 0) {
                char previous = lines[i].charAt(0);
                for (int j = 0; j < lines[i].length(); j++) {
                    char current = lines[i].charAt(j);
                    if (current == '#') {
                        // '#' 后六位十六进制颜色
                        textColor = Integer.valueOf(lines[i].substring(j + 1, j + 7), 16).intValue();
                        graphics.setColor(textColor);
                        j += 6;
                        continue;
                    } else if (current == '@') {
                        // '@' 恢复白色
                        textColor = 16777215;
                        graphics.setColor(textColor);
                        continue;
                    }
                    // The first character drawn is indented 15 pixels. After that, x advances by
                    // the width of the previous character drawn.
                    if (textX == 0) {
                        textX += 15;
                    } else {
                        textX += graphics.getFont().charWidth(previous);
                    }
                    if (j < lines[i].length()) {
                        graphics.drawChar(current, textX, textY + i * (lineGap + GameScreen.glyphHeight), 0);
                    }
                    previous = current;
                }
                textX = 0;
            }
        }
        if (hasNextPage) {
            // The arrow bobs 2 pixels: frames 0 to 4 of every ten draw it lower, frames 5 to 9
            // higher.
            int arrowY = GameScreen.screenHeight - 5 + (animFrame % 10 > 4 ? 0 : 2);
            ForumBattleScreen.drawTabIcon(graphics, ForumBattleScreen.stateDisabled, GameScreen.screenWidth - 8, arrowY,
                    GameScreen.buildFlags(false, false), GameScreen.anchorBottomRight);
        }
    }

    // 逐字显示文字，direction 为 0 时横排，否则竖排；按键可跳过渐显
    public static void typeText(TextSource source, Graphics g, String text, int mode, int direction, int x, int y,
            int width, int height, int charWidth, int charHeight) {
        // Reveals text one character at a time in the box (x, y, width, height). Direction 0 fills
        // rows left to right; any other value fills columns from the right edge leftward. Each
        // character fades in over five flushed steps, and a key press during a fade skips fading
        // for the rest of the page. When the box is full, the frame is flushed, the scene redrawn
        // and the reveal restarts at the top with fading on again. Example: width 100 and
        // charWidth 12 fit 8 characters per row, since the 4 pixels left are less than one
        // character.
        if (!ResourceLoader.noAssets && text != null) {
            remainingWidth = width;
            remainingHeight = height;
            int curX = x;
            int curY = y;
            if (direction == 1) {
                // Vertical text starts in the rightmost column.
                curX = x + width - charWidth;
            }
            int fillColor = 16777215;
            int outlineColor = 10577213;
            // Both ramps come from the shared cache and stop one step short of the final colours,
            // which the full-colour draw after the fade supplies.
            int[] fillFade = cachedGradient(5, 0, fillColor);
            int[] outlineFade = cachedGradient(5, 0, outlineColor);
            boolean skipFade = false;
            for (int i = 0; i < text.length(); i++) {
                // Tags are consumed without drawing; a '|' leaves less than one character of room,
                // so the next character wraps.
                int consumed = parseStyleTag(text, direction, charWidth, charHeight, i);
                if (consumed != 0) {
                    i += consumed - 1;
                } else {
                    if (direction == 0) {
                        if (remainingWidth < charWidth) {
                            remainingHeight -= charHeight;
                            remainingWidth = width;
                            curX = x;
                            curY += charHeight;
                        }
                        // Running out of rows ends the page, with no wait for a key before the
                        // next one.
                        if (remainingHeight < charHeight) {
                            skipFade = false;
                            screen.flush();
                            GameState.waitFrame();
                            GameState.currentScene.redraw();
                            remainingHeight = height;
                            remainingWidth = width;
                            curX = x;
                            curY = y;
                        }
                    } else {
                        if (remainingHeight < charHeight) {
                            remainingWidth -= charWidth;
                            remainingHeight = height;
                            curY = y;
                            curX -= charWidth;
                        }
                        if (remainingWidth < charWidth) {
                            skipFade = false;
                            screen.flush();
                            GameState.waitFrame();
                            GameState.currentScene.redraw();
                            remainingHeight = height;
                            remainingWidth = width;
                            curX = x + width - charWidth;
                            curY = y;
                        }
                    }
                    if (!skipFade) {
                        for (int step = 0; step < fillFade.length; step++) {
                            drawOutlinedText(g, text.substring(i, i + 1), curX, curY, outlineFade[step], fillFade[step], 0);
                            screen.pollKeys();
                            if (screen.isAnyKeyPressed()) {
                                skipFade = true;
                                break;
                            }
                            screen.releaseHeldKeys();
                            screen.flush();
                        }
                        drawOutlinedText(g, text.substring(i, i + 1), curX, curY, outlineColor, fillColor, 0);
                        refreshScreen();
                    } else {
                        drawOutlinedText(g, text.substring(i, i + 1), curX, curY, outlineColor, fillColor, 0);
                    }
                    if (direction == 0) {
                        curX += charWidth;
                        remainingWidth -= charWidth;
                    } else {
                        curY += charHeight;
                        remainingHeight -= charHeight;
                    }
                }
            }
            // The continue prompt is drawn once after the last character; this method does not
            // wait for a key itself.
            drawContinuePrompt(g);
            screen.flush();
            GameState.waitFrame();
        }
    }

    // 全屏滚动文本，上下键翻行
    public static void drawTextPanel(Graphics g, String text, boolean centered) {
        // Full-screen scrolling text page with a back label. Holding 1 or 16 scrolls one line per
        // frame, limited so the last line stays on the final page, and back closes it. Back is
        // only checked on frames where 16 is not held, because it sits in the same else-if chain.
        // Example: a 320-pixel-high screen with glyphHeight 12 shows (320 - 29) / 17 = 17 lines.
        g.setFont(GameScreen.smallFont);
        String[] lines = ResourceLoader.splitText(text, '|', GameScreen.screenWidth - 25);
        int visibleLines = (GameScreen.screenHeight - 6 - 23) / (GameScreen.glyphHeight + 5);
        int topLine = 0;
        boolean done = false;
        while (!done) {
            screen.pollKeys();
            if (screen.isHeld(1) && topLine > 0) {
                topLine--;
            }
            if (screen.isHeld(16)) {
                if (topLine + visibleLines < lines.length) {
                    topLine++;
                }
            } else if (screen.isBackPressed()) {
                done = true;
            }
            screen.releaseHeldKeys();
            g.setColor(5267261);
            g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            g.setColor(16041818);
            g.setColor(4529415);
            g.drawRect(0, 0, GameScreen.screenWidth - 1, GameScreen.screenHeight - 1);
            g.setColor(16566161);
            g.drawRect(1, 1, GameScreen.screenWidth - 3, GameScreen.screenHeight - 3);
            g.setColor(16041818);
            for (int i = 0; i < visibleLines && topLine + i < lines.length; i++) {
                if (centered) {
                    screen.drawStringAligned(g, lines[topLine + i], GameScreen.screenWidth / 2,
                            10 + i * (GameScreen.glyphHeight + 5), 1);
                } else {
                    screen.drawStringAligned(g, lines[topLine + i], 10, 10 + i * (GameScreen.glyphHeight + 5), 0);
                }
            }
            // Only the second label is given, so only the back caption is drawn, inset 2 pixels
            // from the screen edges.
            drawLabelPair(null, "\u8fd4\u56de", 2, GameScreen.screenHeight - 22, GameScreen.screenWidth - 4, 20, 30,
                    true);
            refreshScreen();
        }
    }

    // 侧边面板文字，按键后整页向上滚动
    public static void showSelection(int height, int side, int panelWidth, int[] spriteIds, int[] spriteX,
            int[] spriteY, String text) {
        // Shows text beside a modal panel one page at a time. Each page waits for any key; if more
        // text remains, the old and new pages then scroll up together before the next wait. side 0
        // starts the text at panelWidth, and other values start it at the left margin. Example:
        // height 100 with glyphHeight 12 gives (100 - 5 + 2) / 14 = 6 lines per page.
        int top = (GameScreen.screenHeight - height) / 2;
        int margin = 5;
        int spacing = 2;
        int textX = side == 0 ? panelWidth : margin;
        int textY = top + margin;
        String[] lines = ResourceLoader.splitText(text, '|', GameScreen.screenWidth - panelWidth - margin);
        int linesPerPage = (height - margin + spacing) / (GameScreen.glyphHeight + spacing);
        int firstLine = 0;
        while (firstLine < lines.length) {
            ForumBattleScreen.drawMain(graphics);
            ForumBattleScreen.drawModalPanel(graphics, height, side, panelWidth, spriteIds, spriteX, spriteY);
            boolean waiting = true;
            while (waiting) {
                screen.pollKeys();
                if (screen.isAnyKeyPressed()) {
                    waiting = false;
                }
                screen.releaseHeldKeys();
                ForumBattleScreen.drawMain(graphics);
                ForumBattleScreen.drawModalPanel(graphics, height, side, panelWidth, spriteIds, spriteX, spriteY);
                for (int line = firstLine; line - firstLine < linesPerPage && line < lines.length; line++) {
                    graphics.setColor(16777215);
                    screen.drawStringAligned(graphics, lines[line], textX,
                            textY + (line - firstLine) * (GameScreen.glyphHeight + spacing), 4 | 0x10);
                }
                if (!waiting) {
                    // firstLine jumps a whole page on the key press, and the outer loop ends once
                    // it reaches the line count.
                    firstLine = Math.min(firstLine + linesPerPage, lines.length);
                }
                if (waiting) {
                    // "确定" (any key goes on); 15 was past the nine button labels and threw.
                    ForumBattleScreen.drawDefaultButtons(graphics, (byte) -1, (byte) 0);
                }
                refreshScreen();
            }
            if (firstLine < lines.length) {
                int stepsPerLine = 4;
                // The scroll takes linesPerPage * 4 + 1 frames, each moving the lines up
                // glyphHeight / 4 pixels, with lines from the old page's start onward drawn inside
                // the clipped text window.
                for (int step = 0; step <= linesPerPage * stepsPerLine; step++) {
                    ForumBattleScreen.drawMain(graphics);
                    ForumBattleScreen.drawModalPanel(graphics, height, side, panelWidth, spriteIds, spriteX, spriteY);
                    for (int line = firstLine - linesPerPage; line < lines.length && line < firstLine + linesPerPage; line++) {
                        graphics.setColor(16777215);
                        GameScreen.setClip(graphics, 0, textY, GameScreen.screenWidth,
                                (GameScreen.glyphHeight + spacing) * linesPerPage - spacing);
                        int scrolledY = textY - step * GameScreen.glyphHeight / stepsPerLine;
                        int lineY = scrolledY + (line - (firstLine - linesPerPage)) * (GameScreen.glyphHeight + spacing);
                        screen.drawStringAligned(graphics, lines[line], textX, lineY, 4 | 0x10);
                        GameScreen.setClip(graphics, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    }
                    refreshScreen();
                }
            }
        }
    }

    public static void initMenus() {
        // Fills the three menu tables. runCoverMenu, runArchiveMenu and openMainMenu read their
        // lengths, so this must run before any of them. Values 5 and 6 do not appear in
        // coverMenuEntries, so with this table those actions of handleMenuAction cannot be chosen
        // from the cover.
        coverMenuEntries = new byte[]{0, 1, 2, 3, 8, 7, 9, 4};
        archiveMenuItems = new int[]{0, 1, 2, 3};
        extraMenuIds = new int[]{0, 1, 2, 3, 4, 5};
    }

    public static boolean drawIfAvailable(Graphics g, int i) {
        boolean bl2;
        // Consumes key i from GameState.keyInput and clears it when that succeeds, then repaints
        // the battle background or the current scene whatever the result. Returns whether the key
        // was consumed. handlePartyAction passes numbers such as 1, 2, 3, 4, 13 and 15 here.
        bl2 = GameState.keyInput.consume(i);
        if (bl2) {
            GameState.clearKey(i);
        }
        if (Battle.inBattle) {
            drawBackground(g);
        } else if (GameState.currentScene != null) {
            GameState.currentScene.render(g);
        }
        return bl2;
    }


    private static Image bannerImage = null;
    private static Image[] cachedImages;


    public static boolean confirmUpgrade(Graphics graphics, int action) {
        // Offers a paid action after a confirmation page: actions 4, 5, 7 and 9 cost 1000, 500,
        // 700 and 3000. Confirming spends the gold through trySpendGold, runs
        // GameState.performUpgrade(action) and shows a result dialog; too little gold ends with no
        // message. Returns true only when the gold was spent, and the background is repainted
        // either way.
        int cost = 0;
        String message = "花费金钱";

        switch (action) {
            case 4:
                cost = 1000;
                message = "立刻让全体成员连升三级。" + "附赠5个英雄令。" + "\u9700\u82b1\u8d39" + cost + "\u94f6\u3002" + "\u662f\u5426\u786e\u8ba4\uff1f";
                break;
            case 5:
                cost = 500;
                message = "\u4f8d\u5251\u4e4b\u529b\uff0c\u5982\u706d\u5929\u8f6e\u56de\uff0c\u77ac\u95f4\u79d2\u6740\u5168\u90e8\u654c\u4eba\uff01\u4ec5\u9650\u672c\u6b21\uff0c\u63a8\u8350\u4ec5\u5bf9\u5f3a\u529b\u602a\u4f7f\u7528\u3002" + "附赠5个英雄令。" + "\u9700\u82b1\u8d39" + cost + "\u94f6\u3002" + "\u662f\u5426\u786e\u8ba4\uff1f";
                break;
            case 7:
                cost = 700;
                message = "复活全体队友，血精全满，附赠5个英雄令。" + "\u9700\u82b1\u8d39" + cost + "\u94f6\u3002" + "\u662f\u5426\u786e\u8ba4\uff1f";
                break;
            case 9:
                cost = 3000;
                message = "升级前需要打开30级等级限制，花费" + cost + "银。" + "是否确认？";
                break;
        }

        boolean confirmed = showScrollableMessage(graphics, message, true);
        int state = 0;

        // For the four listed actions both branches set state to 1, so the body runs at most once.
        while (confirmed && state == 0) {
            if (GameState.party.trySpendGold(cost)) {
                GameState.performUpgrade(action);
                switch (action) {
                    case 4:
                        showDialog("升级成功");
                        state = 1;
                        break;
                    case 5:
                        showDialog("秒杀敌人");
                        state = 1;
                        break;
                    case 7:
                        showDialog("成功复活");
                        state = 1;
                        break;
                    case 9:
                        showDialog("等级限制已经解除");
                        state = 1;
                        break;
                }
            } else {
                state = 1;
                confirmed = false;
            }
        }
        if (Battle.inBattle) {
            drawBackground(graphics);

        } else if (GameState.currentScene != null) {
            GameState.currentScene.render(graphics);
        }

        return confirmed;
    }

    public static void runCoverMenu(Graphics graphics) {

        ResourceLoader.setScreenMode(0, true);

        Image coverImage = ResourceLoader.loadImage("/c_cover.png");

        Image textImage = bannerImage = ResourceLoader.loadImage("/c_wenzi.png");


        // 定义每段文字高度
        int unitWidth = textImage.getWidth();
        // c_wenzi.png stacks ten banner strips vertically, so each strip is a tenth of its height;
        // a 200-pixel image gives 20-pixel strips.
        int unitHeight = textImage.getHeight() / 10;

        // 水平居中，靠近底部
        int posX = (GameScreen.screenWidth - textImage.getWidth()) / 2;
        int posY = GameScreen.screenHeight - unitHeight - 10;

        int index = 0;
        int timer = 0;



        boolean exit = false;
        while (!exit) {
            GameScreen.pollKeys();

            // Confirm runs the selected action, and only an action returning true leaves the loop.
            // Masks 65 and 20 combine the bits used elsewhere for up and left (1, 64) and for down
            // and right (16, 4), so either pair moves the selection, wrapping at both ends; moving
            // back from entry 0 selects entry 7 of 8.
            if (GameScreen.canAcceptInput()) {
                GameScreen.resetInput();
                exit = handleMenuAction(graphics, index);
            } else {


                if (GameScreen.isTapped(65)) {
                    index = index > 0 ? index : coverMenuEntries.length;
                    index--;
                } else if (GameScreen.isTapped(20)) {
                    index = index < coverMenuEntries.length - 1 ? index + 1 : 0;
                }

                GameScreen.releaseHeldKeys();


                graphics.setColor(0);
                graphics.fillRect(0, 0, CharacterMenu.screen.screenWidth, CharacterMenu.screen.screenHeight);


                drawCoverText(graphics, coverImage, unitWidth, unitHeight, posX, posY, index, timer);
                refreshScreen();
            }
        }

        // On exit the mode is reset and the cover images are dropped before a garbage-collection
        // pass.
        GameState.setMode(0);
        ResourceLoader.releaseImages(cachedImages);
        cachedImages = null;
        bannerImage = null;
        ResourceLoader.collectGarbage(2);

    }


    private static void drawCoverText(Graphics graphics, Image image, int width, int height, int posX, int posY, int id, int counter) {
        screen.drawImageAt(graphics, image, 0, 0, 0);

        int startY = 0;

        // The banner y is fixed per screen width: 180 below 240, height - 60 at exactly 240, 204
        // at 320 and 286 at 360. Any other width leaves it at 0, the top of the screen.
        if (GameScreen.screenWidth < 240) {
            startY = 180;
        } else if (GameScreen.screenWidth == 240) {
            startY = GameScreen.screenHeight - 60;
        } else if (GameScreen.screenWidth == 320) {
            startY = 204;
        } else if (GameScreen.screenWidth == 360) {
            startY = 286;
        }

        // The strip row comes from coverMenuEntries[id], not from id, so the menu order can differ from
        // the strip order. With 20 px strips, entry value 3 reads source y 60.
        screen.drawImageRegion(bannerImage, 0, 0 + coverMenuEntries[id] * height, width, height, 0, posX, startY, 0);
    }


    /**
     * Draws the large menu frame at (panelX, panelY) from tiled pieces: top edge and band, inner
     * row, bottom edge, centre fill, side strips, corners mirrored for the right side, a 32-pixel
     * header, one title icon, then the confirm and cancel buttons. Widths use a fixed 176 rather
     * than panelWidth, which matches it whenever the screen is at least 176 wide. type selects
     * frame 0 to 8 of the nine-frame title strip: 0 role, 1 equipment, 2 or 7 items, 3 tasks, 4
     * achievements, 5 skills, 6 settings and messages, 8 shop.
     */
    public static void drawIconPanel(Graphics graphics, byte type) {
        // 加载资源图片
        Image topCorner = ResourceLoader.loadImage("/u_001.png");
        Image topEdge = ResourceLoader.loadImage("/u_002.png");
        Image topBand = ResourceLoader.loadImage("/u_003.png");
        Image innerCorner = ResourceLoader.loadImage("/u_004.png");
        Image innerEdge = ResourceLoader.loadImage("/u_005.png");
        Image sideEdge = ResourceLoader.loadImage("/u_006.png");
        Image bottomCorner = ResourceLoader.loadImage("/u_007.png");
        Image bottomEdge = ResourceLoader.loadImage("/u_008.png");
        Image backgroundFill = ResourceLoader.loadImage("/u_009.png");
        Image headerFill = ResourceLoader.loadImage("/u_011.png");
        Image headerIcon = ResourceLoader.loadImage("/u_012.png");

        // 绘制上边框
        drawFilledTiled(graphics, topEdge, panelX + topCorner.getWidth(), panelY,
                176 - (topCorner.getWidth() << 1), topEdge.getHeight(), 0, 0);

        drawFilledTiled(graphics, topBand, panelX + topCorner.getWidth(), panelY + topEdge.getHeight(),
                176 - (topCorner.getWidth() << 1), topBand.getHeight(), 0, 0);

        // 绘制上方两角
        graphics.drawImage(topCorner, panelX, panelY, 0);

        screen.drawImageRegion(topCorner, 0, 0, topCorner.getWidth(), topCorner.getHeight(),
                CharacterMenu.screen.buildFlags(true, false), panelX + 176, panelY,
                Graphics.RIGHT | Graphics.TOP);

        drawFilledTiled(graphics, innerEdge, panelX + topCorner.getWidth(), panelY + topCorner.getHeight(),
                176 - (innerCorner.getWidth() << 1), innerEdge.getHeight(), 0, 0);

        drawFilledTiled(graphics, bottomEdge, panelX + topCorner.getWidth(), panelY + panelHeight - bottomEdge.getHeight(),
                176 - (innerCorner.getWidth() << 1), bottomEdge.getHeight(), 0, 0);

        // 中间部分的背景
        drawFilledTiled(graphics, backgroundFill, panelX + topCorner.getWidth(), panelY + topEdge.getHeight() * 3,
                176 - (topCorner.getWidth() << 1), panelHeight - (topEdge.getHeight() << 2), 0, 0);

        graphics.drawImage(innerCorner, panelX, panelY + topCorner.getHeight(), 0);

        screen.drawImageRegion(innerCorner, 0, 0, innerCorner.getWidth(), innerCorner.getHeight(),
                CharacterMenu.screen.buildFlags(true, false), panelX + 176, panelY + topCorner.getHeight(),
                Graphics.RIGHT | Graphics.TOP);

        // 左右边框
        drawFilledTiled(graphics, sideEdge, panelX, panelY + topEdge.getHeight() * 3,
                sideEdge.getWidth(), panelHeight - (topEdge.getHeight() << 2), 0, 0);

        drawFilledTiled(graphics, sideEdge, panelX + panelWidth - sideEdge.getWidth(), panelY + topEdge.getHeight() * 3,
                sideEdge.getWidth(), panelHeight - (topEdge.getHeight() << 2),
                CharacterMenu.screen.buildFlags(true, false), 0);

        // 底部角落
        graphics.drawImage(bottomCorner, panelX, panelY + panelHeight,
                Graphics.BOTTOM | Graphics.LEFT);

        screen.drawImageRegion(bottomCorner, 0, 0, bottomCorner.getWidth(), bottomCorner.getHeight(),
                CharacterMenu.screen.buildFlags(true, false), panelX + 176, panelY + panelHeight,
                Graphics.RIGHT | Graphics.BOTTOM);

        // 中央标题栏
        screen.drawImageAt(graphics, headerFill, panelX, panelY, panelWidth, 32);

        // 标题图标
        int iconWidth = headerIcon.getWidth();
        int iconHeight = headerIcon.getHeight() / 9;

        screen.drawImageRegion(headerIcon, 0, type * iconHeight, iconWidth, iconHeight, 0,
                panelX + (panelWidth >> 1), panelY + 10, Graphics.TOP | Graphics.HCENTER);

        // 绘制确认和取消按钮
        drawConfirmCancel(panelX, panelY, panelWidth, panelHeight);
    }

    /**
     * Tiles image over the rectangle with one extra row and column so a partial tile reaches each
     * edge, clipped to the rectangle. Example: width 100 with a 16-pixel tile draws 7 columns, 112
     * pixels, trimmed to 100. The clip is then reset to the whole screen, so any clip the caller
     * had set is lost.
     */
    public static void drawFilledTiled(Graphics graphics, Image image, int posX, int posY,
                                       int width, int height, int flipType, int anchor) {
        int imgWidth = image.getWidth();
        int imgHeight = image.getHeight();
        int rows = height / imgHeight + 1;
        int cols = width / imgWidth + 1;

        graphics.setClip(posX, posY, width, height);

        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                screen.drawImage(image, flipType, posX + col * imgWidth, posY + row * imgHeight, anchor);
            }
        }

        graphics.setClip(0, 0, CharacterMenu.screen.screenWidth, CharacterMenu.screen.screenHeight);
    }

    /**
     * Confirm is anchored at the bottom-left corner of the rectangle and cancel at the
     * bottom-right.
     */
    public static void drawConfirmCancel(int posX, int posY, int width, int height) {
        Image confirmImage = ResourceLoader.loadImage("/ui_confirm.png");
        Image cancelImage = ResourceLoader.loadImage("/ui_cancel.png");

        screen.drawImageAt(graphics, confirmImage, posX, posY + height, Graphics.LEFT | Graphics.BOTTOM);
        screen.drawImageAt(graphics, cancelImage, posX + width, posY + height,
                Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Money sign at (posX, posY) with the party's gold drawn 8 pixels to its right.
     */
    public static void drawMoneyAmount(int posX, int posY) {
        Image moneyIcon = ResourceLoader.loadImage("/u_moneysign.png");

        CharacterMenu.screen.drawImageAt(graphics, moneyIcon, posX, posY, 0);

        ForumBattleScreen.drawTextIcon(graphics, (byte)0, 0, GameState.party.getGold() + "", posX + 8, posY, CharacterMenu.screen.anchorTopLeft);
    }


    /**
     * The one-pixel border lines stop one pixel short of each corner, and the corner image,
     * flipped for each corner, covers the joins.
     */
    public static void drawBorderedBox(Graphics graphic, int x, int y, int w, int h, boolean filled, int bgColor) {
        Image cornerImage = ResourceLoader.loadImage("/u_021.png");
        int borderColor = 0x5F1500;

        CharacterMenu.screen.drawLineColored(graphic, x + 1, y, x + w - 2, y, borderColor);
        CharacterMenu.screen.drawLineColored(graphic, x + 1, y + h - 1, x + w - 2, y + h - 1, borderColor);
        CharacterMenu.screen.drawLineColored(graphic, x, y + 1, x, y + h - 2, borderColor);
        CharacterMenu.screen.drawLineColored(graphic, x + w - 1, y + 1, x + w - 1, y + h - 2, borderColor);

        graphic.drawImage(cornerImage, x, y, 0);
        CharacterMenu.screen.drawImage(cornerImage, CharacterMenu.screen.buildFlags(true, false), x + w, y, Graphics.TOP | Graphics.RIGHT);
        CharacterMenu.screen.drawImage(cornerImage, CharacterMenu.screen.buildFlags(false, true), x, y + h, Graphics.BOTTOM | Graphics.LEFT);
        CharacterMenu.screen.drawImage(cornerImage, CharacterMenu.screen.buildFlags(true, true), x + w, y + h, Graphics.BOTTOM | Graphics.RIGHT);

        // The inside is filled only when filled is set. Otherwise whatever lies underneath shows
        // through the border.
        if (filled) {

            CharacterMenu.screen.drawRectColored(graphic, x + 1, y + 1, w - 2, h - 2, true, bgColor);
        }
    }

    /**
     * Three nested one-pixel outlines, dark, light, dark, with flipped copies of one corner image.
     * The inside is not filled, so callers paint a background first, usually with drawTopFrame or
     * a tiled fill.
     */
    public static void drawRaisedBox(Graphics graphics, int x, int y, int w, int h) {
        Image cornerImage = ResourceLoader.loadImage("/u_020.png");

        int outerBorder = 0x571A00;
        int midBorder = 0xAF713C;
        int innerBorder = 0x571A00;

        CharacterMenu.screen.drawRectColored(graphics, x, y, w, h, false, outerBorder);
        CharacterMenu.screen.drawRectColored(graphics, x + 1, y + 1, w - 2, h - 2, false, midBorder);
        CharacterMenu.screen.drawRectColored(graphics, x + 2, y + 2, w - 4, h - 4, false, innerBorder);

        graphics.drawImage(cornerImage, x, y, 0);
        CharacterMenu.screen.drawImage(cornerImage, CharacterMenu.screen.buildFlags(true, false), x + w, y, Graphics.TOP | Graphics.RIGHT);
        CharacterMenu.screen.drawImage(cornerImage, CharacterMenu.screen.buildFlags(false, true), x, y + h, Graphics.BOTTOM | Graphics.LEFT);
        CharacterMenu.screen.drawImage(cornerImage, CharacterMenu.screen.buildFlags(true, true), x + w, y + h, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Frames a box with 16-pixel pieces: centre fill first, then the edges, then the corners on
     * top so they cover the edge ends. Edges are w - 32 and h - 32 long, so the box should be at
     * least 32 pixels each way.
     */
    public static void drawTopFrame(Graphics graphics, int x, int y, int w, int h) {
        Image topCorner = ResourceLoader.loadImage("/u_004.png");
        Image topEdge = ResourceLoader.loadImage("/u_005.png");
        Image sideEdge = ResourceLoader.loadImage("/u_006.png");
        Image bottomCorner = ResourceLoader.loadImage("/u_007.png");
        Image bottomEdge = ResourceLoader.loadImage("/u_008.png");
        Image centreFill = ResourceLoader.loadImage("/u_009.png");

        drawFilledTiled(graphics, centreFill, x + 16, y + 16, w - 32, h - 32, 0, 0);
        drawFilledTiled(graphics, topEdge, x + 16, y, w - 32, 16, 0, 0);
        drawFilledTiled(graphics, bottomEdge, x + 16, y + h - 16, w - 32, 16, 0, 0);
        drawFilledTiled(graphics, sideEdge, x, y + 16, 16, h - 32, 0, 0);
        drawFilledTiled(graphics, sideEdge, x + w - 16, y + 16, 16, h - 32, CharacterMenu.screen.buildFlags(true, false), 0);

        // 绘制四角
        graphics.drawImage(topCorner, x, y, 0);
        CharacterMenu.screen.drawImage(topCorner, CharacterMenu.screen.buildFlags(true, false), x + w, y, Graphics.TOP | Graphics.RIGHT);
        CharacterMenu.screen.drawImage(bottomCorner, CharacterMenu.screen.buildFlags(false, false), x, y + h, Graphics.BOTTOM | Graphics.LEFT);
        CharacterMenu.screen.drawImage(bottomCorner, CharacterMenu.screen.buildFlags(true, false), x + w, y + h, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Same layout as drawTopFrame but with 8-pixel side strips, and one corner image flipped for
     * all four corners.
     */
    public static void drawInsetBox(Graphics graphics, int x, int y, int w, int h) {
        Image topEdge = ResourceLoader.loadImage("/u_005.png");
        Image bottomEdge = ResourceLoader.loadImage("/u_008.png");
        Image centreFill = ResourceLoader.loadImage("/u_009.png");
        Image corner = ResourceLoader.loadImage("/u_018.png");
        Image sideEdge = ResourceLoader.loadImage("/u_019.png");

        drawFilledTiled(graphics, centreFill, x + 8, y + 15, w - 16, h - 30, 0, 0);
        drawFilledTiled(graphics, topEdge, x + 8, y, w - 16, 16, 0, 0);
        drawFilledTiled(graphics, bottomEdge, x + 8, y + h - 16, w - 16, 16, 0, 0);
        drawFilledTiled(graphics, sideEdge, x, y + 15, 8, h - 30, 0, 0);
        drawFilledTiled(graphics, sideEdge, x + w - 8, y + 15, 8, h - 30, CharacterMenu.screen.buildFlags(true, false), 0);

        // 四角图标
        graphics.drawImage(corner, x, y, 0);
        CharacterMenu.screen.drawImage(corner, CharacterMenu.screen.buildFlags(true, false), x + w, y, Graphics.TOP | Graphics.RIGHT);
        CharacterMenu.screen.drawImage(corner, CharacterMenu.screen.buildFlags(false, true), x, y + h, Graphics.BOTTOM | Graphics.LEFT);
        CharacterMenu.screen.drawImage(corner, CharacterMenu.screen.buildFlags(true, true), x + w, y + h, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * drawRaisedBox with the inside filled black first.
     */
    public static void drawFilledRaisedBox(Graphics graphics, int x, int y, int w, int h) {
        Image cornerImage = ResourceLoader.loadImage("/u_020.png");

        int outerBorder = 0x571A00;
        int midBorder = 0xAF713C;
        int innerBorder = 0x571A00;

        // 先用黑色填充内部
        CharacterMenu.screen.drawRectColored(graphics, x + 2, y + 2, w - 4, h - 4, true, 0);
        CharacterMenu.screen.drawRectColored(graphics, x, y, w, h, false, outerBorder);
        CharacterMenu.screen.drawRectColored(graphics, x + 1, y + 1, w - 2, h - 2, false, midBorder);
        CharacterMenu.screen.drawRectColored(graphics, x + 2, y + 2, w - 4, h - 4, false, innerBorder);

        graphics.drawImage(cornerImage, x, y, 0);
        CharacterMenu.screen.drawImage(cornerImage, CharacterMenu.screen.buildFlags(true, false), x + w, y, Graphics.TOP | Graphics.RIGHT);
        CharacterMenu.screen.drawImage(cornerImage, CharacterMenu.screen.buildFlags(false, true), x, y + h, Graphics.BOTTOM | Graphics.LEFT);
        CharacterMenu.screen.drawImage(cornerImage, CharacterMenu.screen.buildFlags(true, true), x + w, y + h, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Tiles u_016.png as the background, then draws three outlines and four corners from one
     * image: the top-right corner unflipped and the other three with different flips. Draws
     * through the graphics field.
     */
    public static void drawDialogFrame(int x, int y, int w, int h) {
        Image frameImage = ResourceLoader.loadImage("/u_dialog_frame.png");
        Image backgroundImage = ResourceLoader.loadImage("/u_016.png");

        int imgW = frameImage.getWidth();
        int imgH = frameImage.getHeight();

        CharacterMenu.screen.tileImage(graphics, backgroundImage, x, y, w, h);

        // 绘制外边框
        CharacterMenu.screen.drawRectColored(graphics, x, y, w, h, false, 0x601500);
        CharacterMenu.screen.drawRectColored(graphics, x + 1, y + 1, w - 2, h - 2, false, 0xAD703A);
        CharacterMenu.screen.drawRectColored(graphics, x + 2, y + 2, w - 4, h - 4, false, 0x601500);

        // 绘制四角图标
        CharacterMenu.screen.drawImageRegion(frameImage, 0, 0, imgW, imgH, CharacterMenu.screen.buildFlags(true, false), x, y, 0);
        CharacterMenu.screen.drawImageAt(graphics, frameImage, x + w, y, CharacterMenu.screen.anchorTopRight);
        CharacterMenu.screen.drawImageRegion(frameImage, 0, 0, imgW, imgH, CharacterMenu.screen.buildFlags(true, true), x, y + h, CharacterMenu.screen.anchorBottomLeft);
        CharacterMenu.screen.drawImageRegion(frameImage, 0, 0, imgW, imgH, CharacterMenu.screen.buildFlags(false, true), x + w, y + h, CharacterMenu.screen.anchorBottomRight);
    }


    /**
     * Runs the cover action chosen through coverMenuEntries and returns true when the cover menu
     * should close. That happens for a new game, a successful continue, and entries 4 to 6, which
     * open the download screen or a link and quit. Help and about show text pages and return to
     * the menu. Entries 8 and 9 open the network screens, then reset input and start the input
     * cooldown before the menu resumes.
     */
    private static boolean handleMenuAction(Graphics graphics, int selected) {
        boolean proceed = false;
        // Menu entries are looked up through coverMenuEntries, the same table that picks the banner
        // strip.
        switch (coverMenuEntries[selected]) {
            case 0:
                GameState.resetGame();
                proceed = true;
                break;
            case 1:

                // Continuing clears the screen to black first, and the menu exits only if
                // GameState.continueGame loads a saved game.
                CharacterMenu.screen.drawRectColored(graphics, 0, 0, CharacterMenu.screen.screenWidth, CharacterMenu.screen.screenHeight, true, 0);

                if (GameState.continueGame()) {
                    refreshAvailable();
                    proceed = true;
                }
                break;
            case 2:
                drawTextPanel(graphics, ResourceLoader.getText((byte)0), false);
                break;
            case 3:
                drawTextPanel(graphics, ResourceLoader.getText((byte)1), true);
                break;
            case 4:
                // After the free download screen the menu closes. The portal prompt is offered only when
                // the network is available and wap is not blocked.
                ForumBattleScreen.runFreeDownloadScreen(0);
                proceed = true;



                GameState.quitGame();
                if (ResourceLoader.isNetworkAvailable() && !ResourceLoader.wapBlocked) {
                    if (showScrollableMessage(graphics, "更多游戏心得，|百万经典大作|尽在wap.gameportal.example|是否跳转星河官网？", false)) {
                        GameMIDlet.openUrl(ResourceLoader.getText((byte)21), true);
                    }
                }
                break;
            case 5:
                GameMIDlet.openUrl(ResourceLoader.getText((byte)22), true);


                GameState.quitGame();
                proceed = true;
                break;
            case 6:
                GameMIDlet.openUrl(ResourceLoader.getText((byte)21), true);


                GameState.quitGame();
                proceed = true;
                break;
            case 7:
                proceed = false;
                GameMIDlet.openUrl(ResourceLoader.getText((byte)20), false);

                if (proceed) {
                    GameScreen.resetInput();
                    GameState.quitGame();
                }
                break;
            case 8:
                ForumBattleScreen.connectAndFetchRank();
                GameScreen.resetInput();
                GameScreen.startInputCooldown();
                break;
            case 9:
                ForumBattleScreen.enterForum();
                GameScreen.resetInput();
                GameScreen.startInputCooldown();
                break;
        }
        return proceed;
    }

    /**
     * Runs the save or load slot picker until a slot is accepted or the player backs out with -1.
     * A true slotUsed entry is treated as empty: loading from it shows a message and keeps
     * browsing, and saving into it is accepted at once. Loading from any other slot asks for
     * confirmation and returns -1 on refusal. Saving over another slot asks to overwrite and
     * browses again on refusal.
     */
    public static int chooseSaveSlot(boolean loading, int selected, Image[] slotIcons, boolean[] slotUsed, String[] slotLabels, String[] slotInfo) {
        String[] infoCache = new String[slotLabels.length];
        for (int i = 0; i < slotLabels.length; i++) {
            infoCache[i] = slotInfo[i];
        }

        int result = GameState.lastSaveSlot;
        boolean active = true;

        while (active) {
            result = browseSlots(loading ? "\u8f7d\u5165\u8fdb\u5ea6" : "\u5b58\u50a8\u8fdb\u5ea6", selected, slotUsed, slotIcons, slotLabels, slotInfo);

            if (result < 0) {
                break;
            }


            if (slotUsed[result]) {
                if (loading) {
                    showDialog("当前记录为空");
                    continue;
                }
            } else if (loading) {
                if (!showScrollableMessage(graphics, "是否读取此记录？", true)) {
                    result = -1;
                    break;
                }
                break;
            } else if (!showScrollableMessage(graphics, "是否覆盖当前记录？", true)) {
                continue;
            }
            break;
        }

        return result;
    }

    /**
     * Slot list loop: keys 1 and 16 move the selection with wrapping over slotUsed.length entries,
     * confirm returns it, and back returns -1. frameCounter only feeds the list's animation.
     */
    public static int browseSlots(String title, int selected, boolean[] slotUsed, Image[] icons, String[] labels, String[] info) {
        int frameCounter = 0;
        boolean active = true;
        int result = -1;


        while (active) {
            GameScreen.pollKeys();

            if (GameScreen.isTapped(1)) {
                selected = ResourceLoader.wrapIndex(selected - 1, 0, slotUsed.length - 1);
            } else if (GameScreen.isTapped(16)) {
                selected = ResourceLoader.wrapIndex(selected + 1, 0, slotUsed.length - 1);
            } else if (GameScreen.canAcceptInput()) {
                result = selected;
                active = false;
            } else if (GameScreen.isBackPressed()) {
                result = -1;
                active = false;
            }

            GameScreen.releaseHeldKeys();

            frameCounter++;

            ForumBattleScreen.drawChoiceList(graphics, title, selected, slotUsed, icons, labels, info, frameCounter);

            refreshScreen();
        }

        return result;

    }



    
    // 角色数组
    public static Hero[] heroes = null;

    /**
     * True while a sub-screen of the system or item menus is open.
     */
    public static boolean inSubScreen = false;
    
    // 选中的英雄索引
    public static int currentRoleIndex = 0;
    

    /**
     * detailLabels are the tab captions drawItemDetail draws, set by loadTabs together with
     * tabIds. tabIds is shared: openSystemMenu uses it for its six tabs and loadTabs replaces it
     * with item groups, so openSystemMenu rebuilds it after each sub-screen.
     */
    public static String[] detailLabels = null;

    // 菜单选项ID数组
    public static int[] tabIds = null;

    // 物品格子的总行数
    public static byte gridRows = 0;

    
    // 系统菜单（存档、读档、设置、退出）
    public static boolean runArchiveMenu() {
        // Settings sub-menu over archiveMenuItems, labelled by pauseMenuItems. Returns true when
        // an action closed it, which openSystemMenu uses to close as well; back returns false. Key
        // 1 wraps upward through a decrement and a reset, key 16 through the modulo, so from the
        // last of four entries it goes to 0.
        boolean closed = false;
        int rowHeight = 24;
        int startY = panelY + (panelHeight - rowHeight * archiveMenuItems.length) / 2, highlight;
        highlight=0;
        boolean running = true;
        while (running) {
        	GameScreen.pollKeys();
            if (GameScreen.isTapped(1)) {
                if (--highlight < 0)
                    highlight = archiveMenuItems.length - 1;
            } else if (GameScreen.isTapped(16)) {
            	highlight=(highlight+=1)%(archiveMenuItems.length);
            } else if (GameScreen.isBackPressed()) {
                running = false;
            } else if (GameScreen.canAcceptInput()) {
                running = !handleArchiveAction(graphics, archiveMenuItems[highlight]);
                closed = !running;
            }
            GameScreen.releaseHeldKeys();
    		ForumBattleScreen.drawTabBar(graphics, archiveMenuItems, pauseMenuItems, highlight);
    		CharacterMenu.refreshScreen();
        }
        return closed;
    }
    
    /**
     * Action 0 saves unless storyStage is 32, 1 loads and then restores state and the skill
     * counters, 2 asks about music, and 3 asks before changing to scene 0. Only a successful load
     * or a confirmed exit returns true.
     */
    private static boolean handleArchiveAction(Graphics graphics, int action){
    	boolean success=false;
    	switch (action) {
        case 0: //即时存档
        	if(GameState.storyStage==32)
        		showDialog("由于剧情原因|暂时不能存档");
        	else
        		GameState.saveGame();
            break;
        case 1://读取进度
        	if(GameState.loadGame()){
	    		GameState.restoreState();
	    		refreshAvailable();
	        	success=true;
	    	}
            break;
        case 2://游戏设置
        	askYesNo(graphics, 0);
            break;
        case 3://退出游戏
        	if(askYesNo(graphics, 1)){
        		GameState.changeScene(0,-1,-1,-1);
        		success=true;
        	}
            break;
        }
        return success;
    }

    /**
     * Extras list with four visible rows over extraMenuIds. Confirm runs handlePartyAction for the
     * highlighted entry and stays in the list; only back leaves, and text scrolling is switched
     * off on the way out.
     */
    public static void openMainMenu() {
        GameScreen.scrollingEnabled = false;
        GameScreen.scrollOffset = 0;
        boolean running = true;
        // Both values sit in an array so scrollRange can update them in place; element 1 indexes
        // extraMenuIds.
        int[] selectedIndex= new int[]{0,0};
        int listmax = 4;
        while (running) {
        	GameScreen.pollKeys();
        	// Any scroll step resets text scrolling so the newly highlighted entry starts
        	// unscrolled. extraMenuIds must be non-null.
        	if (scrollRange(selectedIndex,listmax,extraMenuIds.length)){
        		GameScreen.scrollingEnabled = false;
                GameScreen.scrollOffset = 0;
        	} else if (GameScreen.isBackPressed()) {
                running = false;
            } else if (GameScreen.canAcceptInput()) {
            	GameScreen.scrollingEnabled = false;
                GameScreen.scrollOffset = 0;
                handlePartyAction(graphics,extraMenuIds[selectedIndex[1]]);
            }
    		GameScreen.releaseHeldKeys();
    		ForumBattleScreen.drawExtrasList(graphics, extraMenuIds, extraItems, extraDescriptions, listmax, selectedIndex[0], selectedIndex[1]);
    		CharacterMenu.refreshScreen();
        }
        GameScreen.scrollingEnabled = false;
    }

    /**
     * Runs one extras action: 0 uploads the score, 1 opens the item browser with the tabs from
     * loadTabs(0), 2 to 4, 6 and 7 are purchases routed through drawIfAvailable, and 5 is the
     * triple level-up. Limits are checked first, and an experience multiplier above 3, flight
     * already unlocked, a price divisor above 1 or unmet class-change conditions show a message
     * instead. Returns false in every case.
     */
    private static boolean handlePartyAction(Graphics graphics,int action){
    	boolean success=false;
    	switch (action) {
        case 0:
        	ForumBattleScreen.runUploadLoop();
            break;
        case 1:
        	loadTabs(0);
			runBrowse();
            break;
        case 2:
        	if (GameState.expMultiplier > 3) {
                showDialog("当前经验为4倍|已经达到上限|不能重复购买");
                break;
            }
        	drawIfAvailable(graphics, 1);
        	break;
        case 3:
        	if(GameState.flightUnlocked)
        		showDialog("功能已经开启");
        	else
        		drawIfAvailable(GameState.graphics, 3);
        	break;
        case 4:
        	drawIfAvailable(graphics, 2);
        	break;
        case 5:
        	BattleUnit[] members=GameState.party.getAllMembers();
        	int memberIndex;
            // Members are checked in party order. A member at level 28 to 30 while gold is below
            // GameState.prices[1] triggers confirmUpgrade(graphics, 9), and declining or failing
            // it returns at once. The loop also stops at the first member for whom three more
            // levels would pass the last index of expTable. With 41 entries, a member at level 38
            // stops it, since 41 is above 40.
            for ( memberIndex = 0; memberIndex < members.length; memberIndex++) {
                if (members[memberIndex].level >= 28 && members[memberIndex].level <= 30 
                		&& GameState.party.getGold() < GameState.prices[1] && !confirmUpgrade(graphics, 9))
                    return false;
                if(members[memberIndex].level+3>GameState.expTable.length-1) break;
            }
            // The loop ran to the end only if no member was blocked; otherwise memberIndex points at
            // the first blocked member.
            if(memberIndex>=members.length) drawIfAvailable(graphics, 4);
            else{
	            StringBuffer msgBuffer = new StringBuffer();
	            msgBuffer.append(members[memberIndex].name).append("已达到");
	            msgBuffer.append(members[memberIndex].level).append("级，");
	            // The message says near the cap when the level is still below the last expTable
	            // index, and at the cap otherwise.
	            if(members[memberIndex].level<GameState.expTable.length-1) msgBuffer.append("接近满级");
	            else msgBuffer.append("已经满级");
	            msgBuffer.append("|不必购买");
	            
	            showDialog(msgBuffer.toString());
            }
            refreshAvailable();
            break;
        case 6:
        	if (GameState.priceDivisor > 1) 
                drawMessageBox(graphics, "当前折扣5折|不能重复购买",10, 0);
        	else drawIfAvailable(graphics, 13);
        	break;
        case 7:
        	if(GameState.vars[27]!=0||GameState.vars[30]!=0){
        		if((GameState.unlockMask&2)!=0)
        			drawMessageBox(GameState.graphics, "职业转换已开启", 15, 0);
        		else
        			drawIfAvailable(GameState.graphics, 15);
        	}else{
        		drawMessageBox(GameState.graphics, "还未转职", 15, 0);
        	}
        	break;
        }
        return success;
    }

    // 复制队伍成员
    public static void loadPartyRoles() {
        // heroes gets the first memberCount party members themselves, not copies, and tabIds is
        // reset to the six system tabs. Screens that index heroes need this to have run first.
        heroes = new Hero[GameState.party.memberCount];
        for (int i = 0; i < heroes.length; i++) {
            heroes[i] = GameState.party.members[i];
        }
        tabIds = new int[] {0, 1, 2, 3, 4, 6};
    }

    // 释放队伍成员资源
    public static void savePartyRoles() {
        // Releases the heroes array through ResourceLoader, drops it and clears three glyph
        // caches; runShop pairs this with loadPartyRoles.
        ResourceLoader.releaseUnits(heroes);
        heroes = null;
        ResourceLoader.collectGarbage(2);
        screen.clearGlyph(GameScreen.STYLE_PLAIN);
        screen.clearGlyph(GameScreen.STYLE_OUTLINE);
        screen.clearGlyph(GameScreen.STYLE_SHADOW);
    }
    
    // 主循环
    public static void openSystemMenu() {
        // System menu loop over six tabs, animated by the a_caidan actor. Confirm opens the
        // sub-screen for tabID; when it returns, the main screen is redrawn and detailLabels and
        // tabIds are reset, because loadTabs(1) in tab 2 replaces tabIds. Back leaves, and tab 6
        // leaves too when runArchiveMenu reports that it closed.
        loadPartyRoles();
        int tabIndex = 0,
        	tabID=tabIds[tabIndex];
        Object menuImage = null;
        // The animation index follows the tab index tabIndex, so the actor's animation order must match
        // tabIds.
        Actor menuActor=new Actor("/a_caidan",0,true);
        menuActor.posX=GameScreen.screenWidth>>1;
        menuActor.posY=0;
        menuActor.loop=true;
        boolean running = true;
        while (running) {
        	GameScreen.pollKeys();
            if (GameScreen.canAcceptInput()) {
            	GameScreen.scrollingEnabled = false;
                GameScreen.scrollOffset = 0;
                inSubScreen = true;
                GameState.currentScene.render(graphics);
                switch(tabID) {
                    case 0:
                        runRoleSelect();
                        break;
                    case 6:
                    	running = !runArchiveMenu();
                    	break;
                    case 1:
                        runHeroSelect();
                        break;
                    case 2:
                    	loadTabs(1);
                    	runBrowse();
                        break;
                    case 3:
                        runTabMenu();
                        break;
                    case 4:
                        runCategoryMenu();
                        break;
                }
                ForumBattleScreen.drawMain(graphics);
                detailLabels = null;
                tabIds = null;
                tabIds = new int[] {0, 1, 2, 3, 4, 6};
            } else if (GameScreen.isBackPressed()) {
                inSubScreen = false;
                running = false;
            }else if (GameScreen.isHeld(68)||
            		GameScreen.isHeld(17)){
            	// tabIndex must stay within 0..5 because it indexes tabIds.
            	tabIndex=moveCursor(tabIndex, 5, true);      	
            	// moveCursor applies keys 64 and 4 and stepIndex keys 16 and 1, both wrapping over
            	// 0 to 5, so a key from either held mask, 68 or 17, moves the tab.
            	tabIndex=stepIndex(tabIndex, 5, true);
            	tabID=tabIds[tabIndex];
            	menuActor.setAnimation(tabIndex, true);
                ForumBattleScreen.resetStateFlag();
            }
        	GameScreen.releaseHeldKeys();
        	ForumBattleScreen.drawMain(graphics);
        	ForumBattleScreen.drawActor(graphics,tabIndex,menuActor);
            refreshScreen();
        }
    }

    /**
     * Role overview: one hero's portrait, bars, stats and equipped item names. Confirm opens the
     * skill list for that hero. Holding a horizontal key and tapping 64 or 4 moves between heroes,
     * clamped at both ends, and rebuilds the five equipment labels. The chosen index is kept in
     * currentRoleIndex.
     */
    public static void runRoleSelect() {
        int heroIndex = 0,rowcount=5;
        String[] labels=new String[rowcount];
        // buildLabels with type 0 gives one name per slot for the first five equipped entries,
        // with a fixed placeholder for empty slots.
        String[] equipLabels=buildLabels(heroes[heroIndex].getEquippedItems(),0,labels.length,0);
        boolean exit = false;
        while (!exit) {
        	GameScreen.pollKeys();
        	if (GameScreen.canAcceptInput()) {
                runHeroMenu(heroIndex);
            } else if (GameScreen.isBackPressed()) {
                exit = true;
            } else if (GameScreen.isPressed(68)) {
            	if(GameScreen.isTapped(64)) heroIndex--;
            	else if(GameScreen.isTapped(4)) heroIndex++;
            	heroIndex = ResourceLoader.clamp(heroIndex, 0, heroes.length - 1);
            	currentRoleIndex = heroIndex;
                equipLabels=buildLabels(heroes[heroIndex].getEquippedItems(),0,equipLabels.length,0);
            }
        	GameScreen.releaseHeldKeys();
            drawIconPanel(graphics, (byte) 0);
            drawRolePanel(heroIndex,equipLabels);
            refreshScreen();
        }
    }

    /**
     * Draws up to two captions in boxes itemWidth wide, the first at x and the second flush with x
     * + width; a null label skips its box.
     */
    public static void drawLabelPair(String label1, String label2, int x, int y, int width, int rowHeight, int itemWidth, boolean hasBorder) {
        if (label1 != null) {
            if (hasBorder) {
                screen.tileBackgroundB(graphics, x, y, itemWidth, rowHeight);
                drawRaisedBox(graphics, x, y, itemWidth, rowHeight);
            }
            screen.drawMenuItem(graphics, label1, x, y, itemWidth, rowHeight, ForumBattleScreen.gradientPink, true, true, 0);
        }
        if (label2 != null) {
            if (hasBorder) {
                screen.tileBackgroundB(graphics, x + width - itemWidth, y, itemWidth, rowHeight);
                drawRaisedBox(graphics, x + width - itemWidth, y, itemWidth, rowHeight);
            }
            screen.drawMenuItem(graphics, label2, x + width - itemWidth, y, itemWidth, rowHeight, ForumBattleScreen.gradientPink, true, true, 0);
        }
    }
    
    /**
     * Role panel for heroes[index]: portrait, name, level, four bars with value text, a stat box,
     * the equipment list with slot icons, and the party gold. Each bar is value * 53 / max pixels
     * long, so hp 150 of 300 gives 26. Bars are only drawn for values above zero.
     */
    public static void drawRolePanel(int index,String[] labels){
    	BattleUnit hero=heroes[index];
    	final byte hpIndex=0,mpIndex=1,energyIndex=2,expIndex=3;
        Image headImg = ResourceLoader.loadImage( "/ui_role_" + hero.kind + ".png");
        screen.drawImageAt(graphics, headImg, panelX + 15, panelY + 48, 0);
        //绘制名称
        screen.drawImageText(graphics, 1, hero.name, panelX + 18, panelY + 115, 0, ForumBattleScreen.gradientBlue);
        //绘制等级数值
        drawLevelText(hero.level,panelX + 71, panelY + 120);
        drawHorizontalSign(panelX + 5, panelY + 70, 80, 11, true);

        Image barImages= ResourceLoader.loadImage("/u_014.png");

        int barSX=panelX+(panelWidth>>1), barSY=panelY+40, inset=1,
        		indiW=barImages.getWidth(), indiH=15,
        		headerH=13,headerP=13, posOffsetX=16,
        		progressMargin=10,progressW=53,progressH=3;

        // Rows are 16 pixels apart; despite its name, posOffsetX is the vertical row step.
        for (int i = 0; i < 4; i++) {
        	//绘制数值框
        	screen.drawImageRegion(barImages, 0, headerP, indiW, indiH, 0, barSX, barSY+posOffsetX*i, 0);
        	switch(i){
        	case hpIndex:
        		if(hero.hp>0){
	        		screen.drawLineColored(graphics, barSX + posOffsetX, barSY+progressMargin, barSX + posOffsetX - inset + hero.hp * progressW / hero.maxHp, barSY+progressMargin, 0xFF8080);
	        		screen.drawRectColored(graphics, barSX + posOffsetX, barSY+progressMargin+inset, hero.hp * progressW / hero.maxHp, progressH - 1, false, 0xFF0000);
        		}
        		ForumBattleScreen.drawTextIcon(graphics, (byte) 0, 0, hero.hp + "/" + hero.maxHp,barSX + posOffsetX + 2, barSY+progressMargin-inset, GameScreen.anchorBottomLeft);
        		break;
        	case mpIndex:
        		if(hero.mp>0){
	        		screen.drawLineColored(graphics, barSX + posOffsetX, barSY+posOffsetX*i+progressMargin, barSX + posOffsetX - inset + hero.mp * progressW / hero.maxMp, barSY+posOffsetX*i+progressMargin, 0x4AA5FF);
	        		screen.drawRectColored(graphics, barSX + posOffsetX, barSY+posOffsetX*i+progressMargin+inset, hero.mp * progressW / hero.maxMp, progressH - 1, false, 0x78F0);
        		}
        		ForumBattleScreen.drawTextIcon(graphics, (byte) 0, 0, hero.mp+ "/" + hero.maxMp,barSX + posOffsetX + 2, barSY + posOffsetX*i+progressMargin-inset, GameScreen.anchorBottomLeft);
        		break;
        	case energyIndex:
        		if(hero.rage>0){
	        		screen.drawLineColored(graphics, barSX + posOffsetX, barSY+posOffsetX*i+progressMargin, barSX + posOffsetX - inset + hero.rage * progressW / hero.maxRage, barSY+posOffsetX*i+progressMargin, 0xFF93FF);
	        		screen.drawRectColored(graphics, barSX + posOffsetX, barSY+posOffsetX*i+progressMargin+inset, hero.rage * progressW / hero.maxRage, progressH - 1, false, 0xFF37FF);
        		}
        		ForumBattleScreen.drawTextIcon(graphics, (byte) 0, 0, hero.rage+ "/" + hero.maxRage,barSX + posOffsetX + 2, barSY + posOffsetX*i+progressMargin-inset, GameScreen.anchorBottomLeft);
        		break;
        	case expIndex:
        		//绘制经验条
        		if(hero.exp>0){
        			// Experience is capped at the current level's expTable entry so the bar never
        			// passes full width, while the number beside it shows the raw value.
        			int currentExp = hero.exp >= GameState.expTable[hero.level] ? GameState.expTable[hero.level] : hero.exp;
	        		screen.drawLineColored(graphics, barSX + posOffsetX, barSY+posOffsetX*i+progressMargin, barSX + posOffsetX - inset + currentExp * progressW / GameState.expTable[hero.level], barSY+posOffsetX*i+progressMargin, 0xD5D5D5);
	        		screen.drawRectColored(graphics, barSX + posOffsetX, barSY+posOffsetX*i+progressMargin+inset, currentExp * progressW / GameState.expTable[hero.level], progressH - 1, false, 0x8C8C8C);
        		}
        		ForumBattleScreen.drawTextIcon(graphics, (byte) 0, 0, "" + hero.exp,barSX + posOffsetX + 2, barSY + posOffsetX*i+progressMargin-inset, GameScreen.anchorBottomLeft);
        		break;
        	}
            // 绘制进度条图标
            screen.drawImageRegion(barImages, i * headerP, 0, headerP, headerH, 0, barSX + inset, barSY + posOffsetX * i + inset, 0);
        }

        //绘制属性描述框
        final int statX=panelX+12,statY=panelY+136,statW=70,statH=64,
                statRowH=16,statLabelW=35;
        screen.tileBackgroundA(graphics, statX, statY, statW, statH);
        screen.drawList(graphics, statNames, statX, statY, statW, statH, false, ForumBattleScreen.gradientWhite, true, 2,-1,null);
        //绘制属性数值
        ForumBattleScreen.drawTextIcon(graphics, (byte) 0, 0, hero.hitChanceValue + "",statX+ statLabelW,statY + 1, GameScreen.anchorTopLeft);
        ForumBattleScreen.drawTextIcon(graphics, (byte) 0, 0, hero.damageCutValue + "",statX+ statLabelW,statY + statRowH/2+1, GameScreen.anchorTopLeft);
        ForumBattleScreen.drawTextIcon(graphics, (byte) 0, 0, hero.maxAttack + "",statX+ statLabelW,statY + statRowH+4, GameScreen.anchorTopLeft);
        // critRate and freezeChanceValue are in hundredths of a percent, so 1250 shows as 12%.
        ForumBattleScreen.drawTextIcon(graphics, (byte) 0, 0, (hero.critRate / 100) + "%",statX+ statLabelW,statY + statRowH*2+4, GameScreen.anchorTopLeft);
        ForumBattleScreen.drawTextIcon(graphics, (byte) 0, 0, (hero.freezeChanceValue / 100) + "%",statX+ statLabelW,statY + statRowH*3+4, GameScreen.anchorTopLeft); 
        
        //绘制装备面板
        final int equipX=panelX+90,equipW=75,equipY=panelY+110,equipH=90;
        screen.tileBackgroundA(graphics, equipX, equipY, equipW, equipH);
		Image imgAtticon=ResourceLoader.loadImage("/ui_atticon.png");
		// ui_atticon.png stacks six frames vertically, and frames 1 to 5 label the five slots, 2
		// pixels apart.
		int aticonW=imgAtticon.getWidth(),aticonH=imgAtticon.getHeight()/6;
		for(int a=0;a<5;a++)
			screen.drawImageRegion(imgAtticon, 0, (1+a)*aticonH, aticonW, aticonH, 0, equipX+1, equipY+aticonH*a+2*a+1, 0);
		screen.drawSelectableList(graphics, -1, labels, equipX+12, equipY, equipW, equipH, false, 0, 0xFFFFFF, true, 0);
        drawMoneyAmount(GameScreen.screenWidth/2-15, panelY + 200);
    }
    
    /**
     * The number is right-aligned to px - 1, and the level character is drawn just right of px.
     */
    public static void drawLevelText(int level,int px, int py) {
    	ForumBattleScreen.drawTextIcon(graphics, (byte) 0, 0,level+"",px - 1, py, GameScreen.anchorTopRight);
		screen.drawImageText(graphics, 0, "级", px + 1, py - 4, 0, ForumBattleScreen.gradientGold);
    }
    
    /**
     * Centres the sign vertically in height. With both set, the plain copy sits at px and a
     * mirrored copy ends at px + width.
     */
    public static void drawHorizontalSign(int px, int py,int width,int height, boolean both) {
        Image signImage = ResourceLoader.loadImage("/u_horMoveSign.png");
        int signW = signImage.getWidth(),signH = signImage.getHeight();
        py += (height - signH) >> 1;
        
    	if(both){
    		screen.drawImageAt(graphics, signImage, px,py, 0);
    		// When both is true, a mirrored copy is drawn width pixels to the right.
    		screen.drawImageRegion(signImage, 0, 0, signW, signH, GameScreen.buildFlags(true, false), px + width, py, GameScreen.anchorTopRight);
    	}else{
    		screen.drawImageRegion(signImage, 0, 0, signW, signH, GameScreen.buildFlags(true, false), px, py, GameScreen.anchorTopRight);
    	}
    }
    
    /**
     * This returns null for null or empty data. The result always has itemsPerRow entries, and
     * slots past the data end stay null. Type 1 reads count without a null check, and other types
     * leave every entry null.
     */
    public static String[] buildLabels(Unit[]data,int start, int itemsPerRow,int type){
    	if(data==null||data.length==0) return null;
    	String[] labels = new String[itemsPerRow];
        for (int i = 0; i < itemsPerRow; i++) {
            if (start + i < data.length) {
                switch (type) {
                	case 0:
                		if(data[start+i]!=null)
                			labels[i] = data[start + i].name;
                		else labels[i] = "无";
        	    		break;
                	case 1:
                		labels[i] = data[start + i].count + "";
        	    		break;
                }
            }
        }
        return labels;
    }
    
    /**
     * Returns the ids for one page of itemsPerRow entries from start, with -1 past the end of
     * data, or null for null or empty data. drawDetailPanel draws an icon only for ids above -1.
     */
    public static int[] extractIds(Unit[]data,int start, int itemsPerRow){
    	if(data==null||data.length==0) return null;
    	int[] ids = new int[itemsPerRow];
    	for(int a=0;a<ids.length;a++)ids[a] = -1;
        for (int i = 0; i < itemsPerRow; i++) {
            if (start + i < data.length) {
            	ids[i] = data[start + i].id;
            }
        }
        return ids;
    }
    
    /**
     * Only type 4 sets flags: true when the skill exists, upgradeId is above -1 and the unit's
     * level has reached upgradeLevel, the same test refreshAvailable counts. Other types leave
     * every flag false.
     */
    public static boolean[] checkUnlocked(BattleUnit unit,Unit[] skills,int start, int itemsPerRow,int type){
    	if(skills==null||skills.length==0) return null;
    	boolean[] flags = new boolean[itemsPerRow];
        for (int i = 0; i < itemsPerRow; i++) {
            if (start + i < skills.length&&skills[start+i]!=null) {
                switch (type) {
                	case 4:
		        		if(unit.level >= skills[start+i].upgradeLevel&&skills[start+i].upgradeId>-1)
                            flags[i]=true;
        	    		break;
                }
            }
        }
        return flags;
    }
    
    /**
     * Copies a page of itemsPerRow strings starting at start, leaving null where the source ends
     * or holds null; source must not be null.
     */
    public static String[] sliceStrings(String[]source,int start, int itemsPerRow){
    	String[] result = new String[itemsPerRow];
        for (int i = 0; i < itemsPerRow; i++) {
            if (start + i < source.length&&source[start+i]!=null) {
            	result[i]=source[start+i];
            }
        }
        return result;
    }
    
    /**
     * Same paging as sliceStrings for ints, converted to decimal strings.
     */
    public static String[] sliceNumbers(int[]values,int start, int itemsPerRow){
    	String[] result = new String[itemsPerRow];
        for (int i = 0; i < itemsPerRow; i++) {
            if (start + i < values.length) {
            	result[i]=""+values[start+i];
            }
        }
        return result;
    }

// Hero management panels: skill lists, skill upgrades, equipment and set bonuses.

    public static Actor currentSprite;
    /**
     * hasAvailable and hintSprite are kept by refreshAvailable; the sprite exists only while at
     * least one skill can be upgraded.
     */
    public static boolean hasAvailable = false;
    public static Actor hintSprite = null;
    // number of skills that can be upgraded right now, over all heroes
    public static int availableCount = 0;

    /**
     * Read-only skill list for one hero, four per page. Vertical keys wrap the cursor over all
     * skills and reload the page when it changes; a horizontal press switches hero, clamped, and
     * returns to the first skill. Example: cursor 5 is page 1, row 1. The hero needs at least one
     * skill, since skill 0's description is read at once. No availability flags are passed, so no
     * upgrade marks appear.
     */
    public static void runHeroMenu(int heroIndex) {
        int cursor = 0;
        Unit[] skillItems = heroes[heroIndex].getSkillItems();
        int itemsPerPage = 4;
        int currentPage = cursor / itemsPerPage;
        int selectedInPage = 0;
        String[] namesInPage = buildLabels(skillItems, currentPage * itemsPerPage, itemsPerPage, 0);
        boolean[] availabilityFlags = null;
        int[] iconsInPage = extractIds(skillItems, currentPage * itemsPerPage, itemsPerPage);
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
                if (currentPage != desiredPage) {
                    currentPage = desiredPage;
                    namesInPage = buildLabels(skillItems, currentPage * itemsPerPage, itemsPerPage, 0);
                    iconsInPage = extractIds(skillItems, currentPage * itemsPerPage, itemsPerPage);
                }
                selectedInPage = cursor - currentPage * itemsPerPage;
            } else if (screen.isPressed(68)) {
                screen.scrollingEnabled = false;
                if (screen.isTapped(64)) {
                    heroIndex--;
                } else if (screen.isTapped(4)) {
                    heroIndex++;
                }
                heroIndex = ResourceLoader.clamp(heroIndex, 0, heroes.length - 1);
                currentRoleIndex = heroIndex;
                skillItems = heroes[currentRoleIndex].getSkillItems();
                totalSkills = skillItems.length;
                cursor = 0;
                currentPage = cursor / itemsPerPage;
                selectedInPage = 0;
                namesInPage = buildLabels(skillItems, currentPage * itemsPerPage, itemsPerPage, 0);
                iconsInPage = extractIds(skillItems, currentPage * itemsPerPage, itemsPerPage);
                description = ResourceLoader.splitText(skillItems[cursor].description, '|', 144);
            }
            screen.releaseHeldKeys();
            drawIconPanel(graphics, (byte) 5);
            drawDetailPanel(namesInPage, iconsInPage, currentPage, availabilityFlags, description, selectedInPage, heroIndex);
            ForumBattleScreen.drawScrollBar(graphics, panelX + panelWidth - 18, panelY + 78, 70, cursor, totalSkills);
            refreshScreen();
        }
    }

    /**
     * Draws the hero tag with name and level, a highlight bar on the selected row, icons for ids
     * above -1, optional upgrade marks, the names and the description. Scrolling is off while the
     * names are drawn and switched on for the clipped description, so only the description
     * scrolls.
     */
    public static void drawDetailPanel(String[] names, int[] iconIds, int currentPage, boolean[] availabilityFlags, String[] description, int selectedInPage, int heroIndex) {
        screen.scrollingEnabled = false;
        int tagWidth = 146;
        int tagHeight = 20;
        int tagX = panelX + ((panelWidth - tagWidth) >> 1);
        int tagY = panelY + 43;
        screen.tileBackgroundA(graphics, tagX, tagY, tagWidth, tagHeight);
        screen.drawMenuItem(graphics, heroes[heroIndex].name, tagX, tagY, tagWidth, tagHeight, ForumBattleScreen.gradientBlue, true, true, 1);
        drawHorizontalSign((GameScreen.screenWidth >> 1) - 30, tagY + 4, 60, 11, true);
        drawLevelText(heroes[heroIndex].level, tagX + tagWidth - 17, tagY + 8);
        int listWidth = 160;
        int listHeight = 80;
        int listX = panelX + ((panelWidth - listWidth) >> 1);
        int listY = panelY + 70;
        int descY = listY + listHeight + 5;
        int descH = 50;
        Image highlightImage = ResourceLoader.loadImage("/u_015.png");
        screen.drawImageAt(graphics, highlightImage, listX - 5, listY + 20 * selectedInPage, listWidth, 20);
        for (int i = 0; i < iconIds.length; i++) {
            if (iconIds[i] > -1) {
                drawIcon(iconIds[i], panelX + 15, listY + 20 * i + 2, 0);
            }
        }
        // When given, availabilityFlags must be at least as long as names.
        if (availabilityFlags != null) {
            Image plusIcon = ResourceLoader.loadImage("/u_jiahao.png");
            for (int i = 0; i < names.length; i++) {
                if (availabilityFlags[i]) {
                    screen.drawImageAt(graphics, plusIcon, panelX + panelWidth - 42, listY + 20 * i, 13, 20);
                }
            }
        }
        screen.drawSelectableList(graphics, selectedInPage, names, listX + 20, listY, listWidth, listHeight, false, 16776960, 0, true, 0);
        screen.tileBackgroundA(graphics, tagX, descY, tagWidth, descH);
        screen.scrollingEnabled = true;
        screen.setClip(graphics, listX, descY + 2, listWidth, descH - 4);
        screen.drawSelectableList(graphics, -1, description, listX, descY, listWidth, descH, true, 16777215, 16777215, false, -1);
        screen.restoreClip(graphics);
    }

    /**
     * Rebuilds heroes from the first heroCount entries of the main army. It then counts skills
     * whose upgradeId is above -1 and whose upgradeLevel is at most the hero's level.
     */
    public static void refreshAvailable() {
        heroes = new Hero[GameState.party.memberCount];
        for (int i = 0; i < heroes.length; i++) {
            heroes[i] = null;
            heroes[i] = GameState.party.members[i];
        }
        hasAvailable = false;
        availableCount = 0;
        for (int i = 0; i < heroes.length; i++) {
            Hero hero = heroes[i];
            Unit[] skills = hero.getSkillItems();
            if (skills.length > 0) {
                for (int j = 0; j < skills.length; j++) {
                    if (skills[j].upgradeId > -1 && hero.level >= skills[j].upgradeLevel) {
                        hasAvailable = true;
                        availableCount++;
                    }
                }
            }
        }
        // The corner hint sprite is created once while upgrades exist and dropped when none
        // remain; an existing sprite keeps its animation state between calls.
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
     * Skill upgrade screen, laid out like runHeroMenu but with upgrade marks. Confirm on an
     * upgradable skill calls upgradeSkill; on success it rebuilds the page's names, marks and
     * description and recounts through refreshAvailable. On a skill that cannot be upgraded it
     * shows a message instead. Switching hero resets the cursor to the first skill.
     */
    public static void openMenu(int heroIndex) {
        GameScreen.scrollingEnabled = false;
        GameScreen.scrollOffset = 0;
        int cursor = 0;
        Unit[] skillItems = heroes[heroIndex].getSkillItems();
        int itemsPerPage = 4;
        int currentPage = cursor / itemsPerPage;
        int selectedInPage = 0;
        String[] namesInPage = buildLabels(skillItems, currentPage * itemsPerPage, itemsPerPage, 0);
        boolean[] availabilityFlags = null;
        int[] iconsInPage = extractIds(skillItems, currentPage * itemsPerPage, itemsPerPage);
        availabilityFlags = checkUnlocked(heroes[heroIndex], skillItems, currentPage * itemsPerPage, itemsPerPage, 4);
        String[] description = ResourceLoader.splitText(skillItems[cursor].description, '|', 144);
        int totalSkills = skillItems.length;
        boolean exit = false;
        while (!exit) {
            screen.pollKeys();
            if (screen.canAcceptInput()) {
                screen.scrollingEnabled = false;
                GameScreen.scrollOffset = 0;
                // This is the same test refreshAvailable counts: upgradeId above -1 and hero level
                // at least upgradeLevel.
                if (skillItems[cursor].upgradeId > -1 && heroes[heroIndex].level >= skillItems[cursor].upgradeLevel) {
                    if (heroes[heroIndex].upgradeSkill(skillItems[cursor])) {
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
                    iconsInPage = extractIds(skillItems, currentPage * itemsPerPage, itemsPerPage);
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
                iconsInPage = extractIds(skillItems, currentPage * itemsPerPage, itemsPerPage);
                availabilityFlags = checkUnlocked(heroes[heroIndex], skillItems, currentPage * itemsPerPage, itemsPerPage, 4);
                description = ResourceLoader.splitText(skillItems[cursor].description, '|', 144);
            }
            screen.releaseHeldKeys();
            drawIconPanel(graphics, (byte) 5);
            drawDetailPanel(namesInPage, iconsInPage, currentPage, availabilityFlags, description, selectedInPage, heroIndex);
            ForumBattleScreen.drawScrollBar(graphics, panelX + panelWidth - 18, panelY + 78, 70, cursor, totalSkills);
            refreshScreen();
        }
    }

    /**
     * Two stacked boxes: infoText in the upper 80 pixels, and the unit's wrapped description in a
     * 50-pixel box 5 pixels below.
     */
    public static void drawInfoBox(String[] infoText, Unit unit) {
        int width = 146;
        int height = 80;
        int x = panelX + ((panelWidth - width) >> 1);
        int y = panelY + 70;
        screen.tileBackgroundA(graphics, x, y, width, height);
        screen.drawSelectableList(graphics, -1, infoText, x, y, width, height, true, 16777215, 16777215, false, -1);
        int descY = y + height + 5;
        int descHeight = 50;
        String[] desc = ResourceLoader.splitText(unit.description, '|', width);
        screen.tileBackgroundA(graphics, x, descY, width, descHeight);
        screen.drawSelectableList(graphics, -1, desc, x, descY, width, descHeight, true, 16777215, 16777215, false, -1);
    }

    /**
     * Equipment screen with rows 0 to 5: row 0 is the hero and rows 1 to 5 the slots, moved with
     * wrapping by vertical keys; horizontal taps change hero with wrapping. Confirm on row 0 shows
     * the set-bonus card. On a slot row it opens runEquipChange for slot row - 1, which returns at
     * once for row 0. The set bonus is recomputed afterwards in both cases.
     */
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
                if (cursor == 0) {
                    runEquipView(heroes[heroIndex]);
                }
                runEquipChange(heroes[heroIndex], cursor - 1);
                Unit[] equippedSnapshot = heroes[heroIndex].getEquippedItems();
                autoEquip(heroes[heroIndex], equippedSnapshot);
            } else if (screen.isBackPressed()) {
                exit = true;
            } else if (screen.isHeld(17)) {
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
     * Recomputes the set bonus, then shows its card until confirm or back.
     */
    public static void runEquipView(Hero hero) {
        Unit[] equipped = hero.getEquippedItems();
        int tier = autoEquip(hero, equipped);
        while (true) {
            screen.pollKeys();
            if (screen.canAcceptInput()) {
                return;
            }
            if (screen.isBackPressed()) {
                return;
            }
            screen.releaseHeldKeys();
            drawAttrCard(hero.kind, tier);
            refreshScreen();
        }
    }

    /**
     * Card 78 by 108 pixels starting at the screen centre. A negative tier draws a fixed message.
     * Otherwise the bonus item equipmentTable[heroKind][tier] is shown with its name, the six
     * labels 14 pixels apart and seven '+' values at the yOffsets positions.
     */
    public static void drawAttrCard(int heroKind, int tier) {
        int padding = 18;
        int x = GameScreen.screenWidth >> 1;
        int y = panelY + 40;
        int boxWidth = 78;
        int boxHeight = 108;
        drawTopFrame(graphics, x, y, boxWidth, boxHeight);
        drawRaisedBox(graphics, x, y, boxWidth, boxHeight);
        if (tier < 0) {
            screen.drawImageText(graphics, 0, "\u65e0\u5957\u88c5\u5c5e\u6027", x + (boxWidth >> 1), y + (boxHeight >> 1) - 15, GameScreen.anchorTopCenter, ForumBattleScreen.gradientWhite);
        } else {
            Unit equip = ItemRegistry.get(0, GameState.equipmentTable[heroKind][tier]);
            int[] yOffsets = {2, 13, 22, 32, 45, 59, 72};
            int[] statValues = {equip.hpBonus, equip.maxAttackBonus, equip.attackBonus, equip.critBonus, equip.mpBonus, equip.defenseBonus, equip.dodgeBonus};
            for (int i = 0; i < attributeNames.length; i++) {
                screen.drawImageText(graphics, 0, attributeNames[i], x + 6, y + 20 + 14 * i, 0, ForumBattleScreen.gradientPink);
            }
            graphics.setColor(0);
            screen.drawGlyphText(graphics, equip.name, x + (boxWidth >> 1), y + 5, 16 | 1, 0);
            for (int i = 0; i < yOffsets.length; i++) {
                ForumBattleScreen.drawTextIcon(graphics, (byte) 0, 0, new StringBuffer().append("+").append(statValues[i]).toString(), x + (boxWidth >> 1) - 3, y + 20 + yOffsets[i], GameScreen.anchorTopLeft);
            }
        }
    }

    /**
     * Draws the equipment screen for hero. It calls autoEquip first, so every frame also rewrites
     * slot 5 and refreshes the hero's stats. Row images come from a six-frame strip, using the
     * highlighted strip for selectedRow. Stats put labels 0 to 2 left and 3 to 5 right, values 0
     * to 3 left and 4 to 6 right, with values 3 and 6 as percentages. changes, when given, holds
     * per-stat difference text drawn 27 pixels right of each value.
     */
    public static void drawEquipScreen(Graphics g, Hero hero, int selectedRow, String[] changes) {
        Unit[] equipped = hero.getEquippedItems();
        autoEquip(hero, equipped);
        int padding = 18;
        int x = (GameScreen.screenWidth >> 1) - 2;
        int y = panelY + 40;
        int boxWidth = 82;
        int boxHeight = 108;
        screen.tileBackgroundA(g, x, y, boxWidth, boxHeight);
        Image rowImage = ResourceLoader.loadImage("/ui_atticon.png");
        Image selectedRowImage = ResourceLoader.loadImage("/ui_atticon_sel.png");
        Image figureImage = ResourceLoader.loadImage(new StringBuffer().append("/ui_zhuangbei_ren_").append(hero.kind).append(".png").toString());
        int headerRows = 1;
        int frameWidth = rowImage.getWidth();
        int frameHeight = rowImage.getHeight() / 6;
        // The shift halves the whole difference, because subtraction binds tighter than >>.
        int topY = y + (boxHeight - rowImage.getHeight() >> 1) + 1;
        // Row 0 is the header with the role name, and rows 1 onward show the equipped slots offset
        // by headerRows. Here selectedRow is a row index, not a slot.
        for (int i = 0; i < equipped.length + headerRows; i++) {
            boolean selected = i == selectedRow;
            screen.drawImageRegion(selected ? selectedRowImage : rowImage, 0, i * frameHeight, frameWidth, frameHeight, 0, x + 3, topY + i * 18, 0);
            if (i == 0) {
                g.setColor(16761600);
                screen.drawGlyphText(g, GameState.roleNames[hero.kind], x + 20, topY + i * 18, 0, 0);
            } else {
                g.setColor(selected ? 16761600 : 16777215);
                String name = equipped[i - headerRows] == null ? "\u65e0" : equipped[i - headerRows].name;
                screen.drawGlyphText(g, name, x + 20, topY + i * 18, 0, 0);
            }
        }
        // The hero figure sits a quarter of the panel width in; the role name is drawn above it
        // only when row 0 is selected.
        int heroX = panelX + (panelWidth >> 2);
        int heroY = panelY + 45;
        g.setColor(16711680);
        if (selectedRow == 0) {
            g.setColor(0);
            screen.drawGlyphText(g, GameState.roleNames[hero.kind], heroX, heroY, 16 | 1, 0);
        }
        screen.drawImageAt(g, figureImage, heroX, heroY + 30, GameScreen.anchorTopCenter);
        boolean[] setBonus = computeSetFlags(hero, equipped);
        drawSetBonus(setBonus);
        int nameY = y + boxHeight;
        screen.drawImageText(g, 1, hero.name, heroX, nameY, 32 | 1, ForumBattleScreen.gradientBlue);
        drawHorizontalSign(heroX - 30, nameY - 13, 60, 11, true);
        int statsX = panelX + 3;
        int statsY = panelY + 155;
        int statsWidth = panelWidth - 6;
        int statsHeight = 54;
        screen.tileBackgroundA(g, statsX, statsY, statsWidth, statsHeight);
        int leftAttrX = statsX + 2;
        int rightAttrX = leftAttrX + 85;
        int rowHeight = 15;
        int textY = statsY + 4;
        for (int i = 0; i < attributeNames.length; i++) {
            screen.drawImageText(g, 0, attributeNames[i], i < 3 ? leftAttrX : rightAttrX, textY + rowHeight * (i < 3 ? i : i - 3), 0, ForumBattleScreen.gradientPink);
        }
        int[] attrs = hero.getStats();
        int[] yOffsets = {3, 15, 24, 35, 3, 18, 34};
        for (int i = 0; i < attrs.length; i++) {
            String numberText = new StringBuffer().append("").append(attrs[i]).toString();
            if (i == 3 || i == 6) {
                numberText = new StringBuffer().append(attrs[i]).append("%").toString();
            }
            ForumBattleScreen.drawTextIcon(g, (byte) 0, 0, numberText, i < 4 ? leftAttrX + 28 : rightAttrX + 28, textY + yOffsets[i], GameScreen.anchorTopLeft);
            if (changes != null && changes[i] != null) {
                String changeText = changes[i];
                if (i == 3 || i == 6) {
                    changeText = new StringBuffer().append(changes[i]).append("%").toString();
                }
                ForumBattleScreen.drawTextIcon(g, (byte) 0, 0, changeText, i < 4 ? leftAttrX + 55 : rightAttrX + 55, textY + yOffsets[i], GameScreen.anchorTopLeft);
            }
        }
        drawConfirmCancel(panelX, panelY, panelWidth, panelHeight);
    }

    /**
     * Draws five set-piece badges at the attributePositions pairs, frame i of a five-frame strip
     * each. The lit strip is used when setBonus[i] is true, the background strip otherwise, so
     * setBonus needs at least five entries.
     */
    public static void drawSetBonus(boolean[] setBonus) {
        Image attrTitle = ResourceLoader.loadImage("/ui_taozhuang.png");
        Image attrTitleBg = ResourceLoader.loadImage("/ui_taozhuangback.png");
        int w = attrTitle.getWidth() / 5;
        int h = attrTitleBg.getHeight();
        for (int i = 0; i < 5; i++) {
            if (setBonus[i]) {
                // 17 is Graphics.TOP | Graphics.HCENTER. The position is the x/y pair at index 2i
                // in attributePositions.
                screen.drawImageRegion(attrTitle, w * i, 0, w, h, GameScreen.buildFlags(false, false), attributePositions[i << 1], attributePositions[(i << 1) + 1], GameScreen.anchorTopCenter);
            } else {
                screen.drawImageRegion(attrTitleBg, w * i, 0, w, h, GameScreen.buildFlags(false, false), attributePositions[i << 1], attributePositions[(i << 1) + 1], GameScreen.anchorTopCenter);
            }
        }
    }

    // Marks each of the first five slots whose item belongs to the role's set.
    public static boolean[] computeSetFlags(Hero hero, Unit[] equipped) {
        boolean[] flags = new boolean[5];
        for (int i = 0; i < flags.length; i++) {
            // Slot 2 is matched against armorTypes for the hero's kind and every other slot
            // against weaponTypes; an empty slot is false.
            if (equipped[i] == null) {
                flags[i] = false;
            } else if (i == 2) {
                if (ResourceLoader.indexOf(equipped[i].id, GameState.armorTypes[hero.kind]) >= 0) {
                    flags[i] = true;
                } else {
                    flags[i] = false;
                }
            } else if (ResourceLoader.indexOf(equipped[i].id, GameState.weaponTypes[hero.kind]) >= 0) {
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
        // tier starts at -2 and goes up once per matching piece, so two pieces give tier 0 and
        // five give 3, and tier indexes equipmentTable[hero.kind]. Example: four matching pieces
        // give tier 2. With fewer than two, tier stays negative, no item is looked up and slot 5
        // is cleared.
        int tier = -2;
        for (int j = 0; j < 5; j++) {
            if (equipped[j] == null) {
                hasAll = false;
            } else if (j == 2) {
                if (ResourceLoader.indexOf(equipped[j].id, GameState.armorTypes[hero.kind]) < 0) {
                    hasAll = false;
                } else {
                    tier++;
                }
            } else if (ResourceLoader.indexOf(equipped[j].id, GameState.weaponTypes[hero.kind]) < 0) {
                hasAll = false;
            } else {
                tier++;
            }
        }
        if (tier == 2) {
            hasAll = true;
        }
        Unit bonusItem = null;
        if (tier >= 0) {
            bonusItem = ItemRegistry.get(0, GameState.equipmentTable[hero.kind][tier]);
        }
        // Slot 5 is emptied and refilled with the bonus item or null, then stats are refreshed, so
        // the bonus always follows the current pieces.
        hero.setEquipSlot(5, -1);
        hero.replaceEquip(5, bonusItem);
        hero.refreshStats();
        return tier;
    }

    public static void runEquipChange(Hero hero, int slot) {
        if (slot < 0) {
            return;
        }
        // Options are index 0, which unequips, followed by each candidate, in pages of five.
        // Confirm on 0 unequips; on any other index it equips that candidate, shows the hero's
        // message and returns. Back leaves with nothing changed. With no candidates and nothing
        // equipped, only a message is shown.
        Unit[] replaceCandidates = hero.getReplaceCandidates(slot);
        Unit currentItem = hero.getEquippedIn(slot);
        if (replaceCandidates.length > 0 || currentItem != null) {
            String[] availableEquip = new String[replaceCandidates.length + 1];
            for (int i = 1; i < availableEquip.length; i++) {
                availableEquip[i] = replaceCandidates[i - 1].name;
            }
            availableEquip[0] = "\u5378\u4e0b";
            String[] menu = new String[7];
            Unit candidate = null;
            String[] diffLines = Hero.describeDiff(currentItem, null);
            int itemsPerPage = 5;
            int cursor = 0;
            int currentPage = cursor / itemsPerPage;
            // The page label counts candidates / 5 + 1 pages, so 7 candidates give "1/2".
            String pages = new StringBuffer().append(currentPage + 1).append("/").append(replaceCandidates.length / itemsPerPage + 1).toString();
            int selectedInPage = 0;
            String[] namesInPage = new String[itemsPerPage];
            String[] pageNames = sliceStrings(availableEquip, currentPage * itemsPerPage, itemsPerPage);
            int targetPage = currentPage;
            boolean exit = false;
            while (!exit) {
                screen.pollKeys();
                if (screen.canAcceptInput()) {
                    if (cursor == 0) {
                        hero.replaceEquip(slot, null);
                    } else if (cursor >= 1) {
                        hero.replaceEquip(slot, replaceCandidates[cursor - 1]);
                        showDialog(hero.message);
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
                        pageNames = sliceStrings(availableEquip, currentPage * itemsPerPage, itemsPerPage);
                        pages = new StringBuffer().append(currentPage + 1).append("/").append(replaceCandidates.length / itemsPerPage + 1).toString();
                    }
                    selectedInPage = cursor - currentPage * itemsPerPage;
                    candidate = null;
                    if (cursor > 0) {
                        candidate = replaceCandidates[cursor - 1];
                    }
                    // The difference text compares the equipped item with the highlighted
                    // candidate, or with nothing while the unequip entry is highlighted.
                    diffLines = Hero.describeDiff(currentItem, candidate);
                } else if (screen.isTapped(68)) {
                    int oldPage = currentPage;
                    // Horizontal taps change page with wrapping and move the cursor five entries,
                    // stopping at the last entry when moving forward.
                    currentPage = moveCursor(currentPage, replaceCandidates.length / itemsPerPage, true);
                    if (oldPage != currentPage) {
                        pages = new StringBuffer().append(currentPage + 1).append("/").append(replaceCandidates.length / itemsPerPage + 1).toString();
                        pageNames = sliceStrings(availableEquip, currentPage * itemsPerPage, itemsPerPage);
                        int filled = 0;
                        for (int j = 0; j < pageNames.length; j++) {
                            if (pageNames[j] != null) {
                                filled++;
                            }
                        }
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
                drawEquipScreen(graphics, hero, slot + 1, diffLines);
                drawSelectionBox(graphics, pageNames, selectedInPage, pages);
                refreshScreen();
            }
        } else {
            showDialog("\u6ca1\u6709\u53ef\u66ff\u6362\u7684\u88c5\u5907");
        }
    }

	/**
	 * Grid state shared by initGrid, moveVertical, moveHorizontal and drawItemGrid. itemCount is
	 * the number of items, and cursor is the absolute index (scrollRow + cursorRow) * stride +
	 * cursorCol.
	 */
	public static int itemCount = 0;

	public static int cursor = 0;

	/**
	 * colCount and stride both hold the column count; rowCount is the number of visible rows.
	 */
	public static byte colCount = 0;

	public static byte rowCount = 0;

	public static byte stride = 0;

	/**
	 * cursorRow and cursorCol are positions within the visible window; resetCursor sets them to
	 * -1, which hides the hand and the cell highlight.
	 */
	public static byte cursorRow = -1;

	public static byte cursorCol = -1;

	/**
	 * scrollRow is the first visible row, kept within 0 to scrollSteps - 1.
	 */
	public static byte scrollRow = 0;

	public static byte scrollSteps = 0;

	/**
	 * Turns on the item name tooltip in drawItemGrid.
	 */
	public static boolean menuOpen = false;

	/**
	 * Draws stack counts on icons and picks title frame 2 instead of 7.
	 */
	public static boolean showCount = true;

	/**
	 * Captions and ids of the current item action menu, set per category by showItemActions.
	 */
	public static String[] actionNames = null;

	public static int[] actionIds = null;


	/**
	 * Pop-up list of five 16-pixel rows starting at the screen centre. A highlight and an arrow
	 * mark the selected row, and hint, the page label, sits at the bottom right.
	 */
	public static void drawSelectionBox(Graphics graphics, String[] items,int selected, String hint) {
		int w = 78;
		int h = 88 + 4 + 16;
		int x = GameScreen.screenWidth >> 1;
		int y = 5 + panelY + 30 + 5;

		drawTopFrame(graphics, x, y, w, h);
		drawRaisedBox(graphics, x, y, w, h);

		screen.tileBackgroundA(graphics, x + 5 + 2, y + 5 + 16 * selected,
				64, 16);

		Image signImage = ResourceLoader
				.loadImage("/u_horMoveSign.png");
		screen.drawImage(signImage, GameScreen.buildFlags(true, false),
				x + 10, y + 5 + 16 * selected + 5 - 3, 0);

		screen.drawSelectableList(graphics, selected, items,
				x + 17, y + 5, w, 16 * 5, false, 16761600,
				16777215, true, 0);
		ForumBattleScreen.drawTextIcon(graphics, (byte) 0, 0, hint, x + w
				- 4, y + h - 4, GameScreen.anchorBottomRight);
	}

	public static void initGrid(int itemCount0, int rowCount0, int colCount0) {
		// Resets the grid for itemCount0 items in rowCount0 visible rows of colCount0 columns.
		// Example: 30 items in 3 rows of 7 give gridRows 5 and an excess of 30 - 21 = 9 items,
		// which needs two more rows, so scrollSteps is 3. With 10 items gridRows becomes 3 and
		// scrollSteps 1. colCount0 must not be zero.
		CharacterMenu.itemCount = itemCount0;
		CharacterMenu.cursor = 0;

		CharacterMenu.gridRows = (byte) (itemCount / colCount0 + ((itemCount
				% colCount0 > 0) ? 1 : 0));
		CharacterMenu.colCount = (byte) colCount0;
		CharacterMenu.rowCount = (byte) rowCount0;

		// The row total is raised to at least the visible row count. This keeps the cursor range
		// colCount * gridRows able to cover every visible cell, even when the list is short or
		// empty.
		CharacterMenu.gridRows = (gridRows < rowCount) ? rowCount
				: gridRows;

		CharacterMenu.stride = (byte) colCount0;
		CharacterMenu.cursorRow = 0;
		CharacterMenu.cursorCol = 0;

		int excess = 0;
		// The cursor was just set to 0, so excess is negative whenever rowCount and stride are
		// positive, and scrollRow starts at 0.
		excess = cursor - rowCount * stride + 1;
		CharacterMenu.scrollRow = (byte) ((excess > 0) ? (excess / stride + ((excess
				% stride > 0) ? 1 : 0)) : 0);
		excess = itemCount - rowCount * stride;

		CharacterMenu.scrollSteps = (byte) (1 + ((excess > 0) ? (excess / stride + ((excess
				% stride > 0) ? 1 : 0)) : 0));
	}

	/**
	 * Hides the cursor and tooltip without changing the absolute cursor index.
	 */
	public static void resetCursor() {
		CharacterMenu.cursorRow = -1;
		CharacterMenu.cursorCol = -1;
		menuOpen = false;
	}

	/**
	 * Moves the cursor one row with keys 16 and 1. A move outside 0 to colCount * gridRows - 1
	 * restores the old index, but cursorRow still moves. Leaving the window scrolls one row and
	 * clamps cursorRow back. Example: with 3 visible rows at cursorRow 2, key 16 makes cursorRow
	 * 3, so scrollRow grows by one within its range and cursorRow returns to 2.
	 */
	public static void moveVertical() {
		int previousCursor = cursor;
		if (screen.isTapped(16)) {
			CharacterMenu.cursorRow++;
			CharacterMenu.cursor += CharacterMenu.stride;
		} else if (screen.isTapped(1)) {
			CharacterMenu.cursorRow--;
			CharacterMenu.cursor -= CharacterMenu.stride;
		}

		if (cursor < 0 || cursor > colCount * gridRows - 1) {
			cursor = previousCursor;
		}
		
		if (cursorRow < 0) {
			scrollRow--;
		} else if (cursorRow >= rowCount) {
			scrollRow++;
		}
		
		cursorRow = (byte) ResourceLoader.clamp(cursorRow, 0, rowCount - 1);
		scrollRow = (byte) ResourceLoader.clamp(scrollRow, 0,
				scrollSteps - 1);
	}

	/**
	 * Moves one column with keys 64 and 4. Passing the first or last column moves to the previous
	 * or next row, scrolling when that row leaves the window, and the column is wrapped into 0 to
	 * colCount - 1. The absolute cursor is then rebuilt from the window position and clamped to
	 * the grid. Example: stride 7, scrollRow 1, cursorRow 1 and cursorCol 2 give 7 + 7 + 2 = 16.
	 */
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
		CharacterMenu.cursorCol = (byte) ResourceLoader.wrapIndex(CharacterMenu.cursorCol, 0,
				colCount - 1);
		
		cursor = CharacterMenu.scrollRow * CharacterMenu.stride + CharacterMenu.cursorRow
				* CharacterMenu.stride + CharacterMenu.cursorCol;
		cursor = ResourceLoader.clamp(cursor, 0, colCount * gridRows - 1);
	}

	public static void loadTabs(int battleMode) {
		// Sets the tab captions and groups for runBrowse. Mode 0 uses groups 6 to 9, registry
		// lists bought through sellItemDialog in buy mode, and clears inSubScreen. Mode 1 uses the
		// party's groups 0 to 3 and sets inSubScreen. Other modes leave everything unchanged.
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

	/**
	 * Tab browser over tabIds. Horizontal taps change the tab with wrapping, reload its items and
	 * reset the 3-by-7 grid with the cursor hidden. Confirm enters runItemMenu for the current
	 * group, and the cursor is hidden again when it returns.
	 */
	public static void runBrowse() {
		boolean exit = false;
		int tabIndex = 0;
		int group = tabIds[tabIndex];

		Unit items[] = getItemGroup(group);

		screen.resetScroll();
		initGrid(items.length, 3, 7);
		resetCursor();
		while (!exit) {
			screen.pollKeys();
			
			if (screen.canAcceptInput()) {
				runItemMenu(tabIndex, group);
				
				resetCursor();
			} else if (screen.isBackPressed()) {
				exit = true;
			} else if (screen.isTapped(4 | 64)) {
				tabIndex = moveCursor(tabIndex, tabIds.length - 1, true);
				group = tabIds[tabIndex];

				items = getItemGroup(group);
				initGrid(items.length, 3, 7);
				resetCursor();
				screen.resetScroll();
			}

			screen.releaseHeldKeys();
			
			if (showCount) {
				drawIconPanel(graphics, (byte) 2);
			} else {
				drawIconPanel(graphics, (byte) 7);
			}

			drawItemDetail(graphics, tabIndex, group);
			refreshScreen();
		}

		screen.resetScroll();
	}

	/**
	 * Grid loop for one group with the cursor shown. Confirm on an occupied cell opens
	 * showItemActions, and when that reports a change the group is fetched again and itemCount
	 * updated. cursor < itemCount guards the empty cells, since initGrid gives the grid at least
	 * rowCount * colCount cells.
	 */
	public static void runItemMenu(int tabIndex, int group) {
		int i = 0;

		Unit items[] = getItemGroup(group);

		boolean exit = false;
		
		screen.resetScroll();
		initGrid(items.length, 3, 7);
		menuOpen = true;
		
		while (!exit) {
			screen.pollKeys();

			if (screen.canAcceptInput()) {
				boolean changed = false;
				
				screen.scrollingEnabled = false;
				if (items != null && items.length > 0 && cursor < itemCount) {
					changed = showItemActions(graphics, group, items[cursor],
							tabIndex);
				}
				if (changed) {
					items = getItemGroup(group);
					itemCount = items.length;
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

			drawItemDetail(graphics, tabIndex, group);
			refreshScreen();
		}
		screen.resetScroll();
	}

	/**
	 * Draws the browser page for group. It fetches the group again every frame and updates
	 * itemCount, builds the text for the cursor item, then draws the tabs, grid, wrapped
	 * description, gold and buttons. Groups 1, 6 and 7 list the item's non-zero bonuses. Group 2
	 * lists the stat tables at the item's index in GameState.unitIds when found. Every other case
	 * uses the item's own description.
	 */
	public static void drawItemDetail(Graphics graphics, int tabIndex, int group) {
		
		Unit items[] = getItemGroup(group);
		itemCount = items.length;
		String text = "空";
		if (cursor < items.length) {
			switch (group) {
				case 1:
				case 6:
				case 7:
					StringBuffer sb = new StringBuffer();
					if (items[cursor].hpBonus > 0) {
						sb.append((new StringBuffer()).append("生命:").append(items[cursor].hpBonus).append(".").toString());
					}
					if (items[cursor].attackBonus > 0) {
						sb.append((new StringBuffer()).append("攻击:").append(items[cursor].attackBonus).append("-").append(items[cursor].maxAttackBonus).append(".").toString());
					}
					if (items[cursor].defenseBonus > 0) {
						sb.append((new StringBuffer()).append("防御:").append(items[cursor].defenseBonus).append(".").toString());
					}
					// Dodge and crit are stored in hundredths of a percent. A dodgeBonus of 1250 shows
					// as 12%.
					if (items[cursor].dodgeBonus / 100 > 0) {
						sb.append((new StringBuffer()).append("闪避:").append(items[cursor].dodgeBonus / 100).append("%.").toString());
					}
					if (items[cursor].critBonus / 100 > 0) {
						sb.append((new StringBuffer()).append("暴击:").append(items[cursor].critBonus / 100).append("%.").toString());
					}
					if (items[cursor].mpBonus > 0) {
						sb.append((new StringBuffer()).append("精气:").append(items[cursor].mpBonus).append(".").toString());
					}
					// A level of 0 shows as unrestricted, and a negative level is left out.
					if (items[cursor].levelNeeded >= 0) {
						sb.append((new StringBuffer()).append("使用等级:").append(items[cursor].levelNeeded == 0 ? "不限" : String.valueOf(items[cursor].levelNeeded)).append(".").toString());
					}
					// Gender codes 0 to 2 and owner codes 0 to 4 each add a fixed phrase; other
					// codes add nothing.
					switch (items[cursor].gender) {
						case 0:
							sb.append("性别:男.");
							break;
						case 1:
							sb.append("性别:女.");
							break;
						case 2:
							sb.append("性别:不限.");
							break;
					}
					switch (items[cursor].ownerKind) {
						case 0:
							sb.append("专属:张仪");
							break;
						case 1:
							sb.append("专属:一点红");
							break;
						case 2:
							sb.append("专属:薛青青");
							break;
						case 3:
							sb.append("专属:楚留香");
							break;
						case 4:
							sb.append("专属:不限");
							break;
					}
					text = sb.toString();
					break;
				default:
					int unitIndex = ResourceLoader.indexOf(items[cursor].id,
							GameState.unitIds);

					if (group == 2 && unitIndex > -1) {
						StringBuffer stats = new StringBuffer();
						stats.append((new StringBuffer()).append("生命:").append(GameState.hpTable[unitIndex]).append(".").toString());
						stats.append((new StringBuffer()).append("攻击:").append(GameState.attackMinTable[unitIndex]).append("-").append(GameState.attackMaxTable[unitIndex]).append(".").toString());
						stats.append((new StringBuffer()).append("防御:").append(GameState.defenseTable[unitIndex]).append(".").toString());
						stats.append((new StringBuffer()).append("闪避:").append(GameState.evadeTable[unitIndex] / 100).append("%.").toString());
						stats.append((new StringBuffer()).append("暴击:").append(GameState.critTable[unitIndex] / 100).append("%.").toString());
						stats.append((new StringBuffer()).append("精气:").append(GameState.mpTable[unitIndex]).append(".").toString());

						text = stats.toString();
					} else {
						text = items[cursor].description;
					}
					break;
			}
		}
		int tabX = panelX + ((panelWidth - 144) >> 1);
		int tabY = panelY + 40;
		screen.tileBackgroundA(graphics, tabX, tabY, 144, 20);
		// Tabs are 32 pixels apart, gold for the selected one.
		for (int tab = 0; tab < detailLabels.length; tab++) {
			screen.drawMenuItem(
					graphics, detailLabels[tab], tabX + 8 + 32 * tab, tabY, 32, 20,
					tab != tabIndex ? ForumBattleScreen.gradientWhite : ForumBattleScreen.gradientGold, true, true, 0);
		}

		drawHorizontalSign(tabX, tabY, 144, 20, true);

		int gridX = panelX + 17;
		int gridY = panelY + 70;

		drawItemGrid(gridX, gridY, 130, 62, items);

		int descY = panelY + 140;
		drawInsetBox(graphics, tabX, descY, 144, 50);

		String[] lines = ResourceLoader.splitText(text, '|', 134);

		screen.scrollingEnabled = true;
		screen.setClip(graphics, tabX + 5, descY + 5, 134, 40);

		screen.drawSelectableList(graphics, -1, lines,
				tabX + 5, descY + 5, 134, 40, true, 16777215,
				16777215, false, -1);
		screen.restoreClip(graphics);

		drawMoneyAmount(panelX + 66, panelY + 195);

		drawConfirmCancel(panelX, panelY, panelWidth, panelHeight);
	}

	/**
	 * Modal item picker of 3 rows by 5 columns over group category, with a help bar. For category
	 * 4 confirm opens the buy dialog and stays; for any other category it returns the item under
	 * the cursor. Back returns null. Counts are drawn only for category 5.
	 */
	public static Unit pickItem(int category) {
		Unit items[] = getItemGroup(category);

		boolean exit = false;
		
		int width = 131;
		int height = 102;
		int x = 10;
		int y = ((GameScreen.screenHeight - 102) >> 1) - 20;
		if (category == 5) {
			showCount = true;
		} else {
			showCount = false;
		}
		
		screen.resetScroll();
		initGrid(items.length, 3, 5);
		menuOpen = true;
		while (!exit) {
			screen.pollKeys();
			
			if (screen.canAcceptInput() && cursor < itemCount) {
				if (category != 4) {
					return items[cursor];
				}
				sellItemDialog(items[cursor], false);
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
			drawItemPanel(category, x, y, width, height, items);
			refreshScreen();
		}

		screen.resetScroll();
		return null;
	}

	/**
	 * The left caption is the buy label for category 4 and the use label otherwise; gold is only
	 * shown when buying.
	 */
	public static void drawItemPanel(int category, int x, int y, int width, int height, Unit items[]) {
		drawBackground(graphics);
		drawTopFrame(graphics, x, y, width, height);
		drawRaisedBox(graphics, x, y, width, height);
		drawLabelPair(category != 4 ? "使用" : "购买", "取消", x, y + height - 20, width, 20, 32, true);
		
		if (category == 4) {
			drawMoneyAmount(x + 45, y + 85);
		}
		
		drawItemGrid(x + 10, y + 10, width - 35, height - 40, items);
		if (cursor < itemCount) {
			ForumBattleScreen.drawMotionBar(graphics, items[cursor].description);
		} else {
			ForumBattleScreen.drawMotionBar(graphics, "空");
		}
	}

	/**
	 * Draws the visible grid window: cells 17 pixels apart with 14-pixel icons cut from a strip at
	 * 14 * icon, counts when showCount is set, and a 16-pixel frame per cell, highlighted at the
	 * cursor. It reads rowCount, stride and scrollRow from the last initGrid, which must match
	 * items, and it sets itemCount from items.
	 */
	public static void drawItemGrid(int x, int y, int width, int height, Unit items[]) {
		itemCount = items.length;

		Image iconSheet = ResourceLoader
				.loadImage("/u_icon.png");
		Image handImage = ResourceLoader
				.loadImage("/a_hand.png");

		byte iconW = 14;
		byte iconH = 14;
		screen.tileBackgroundA(graphics, x, y, width, height);
		screen.drawRectColored(graphics, x + 5, y + 5, width - 10, height - 10, true,
				4929034);
		for (int row = 0; row < CharacterMenu.rowCount; row++) {
			for (int col = 0; col < CharacterMenu.stride; col++) {
				if ((CharacterMenu.scrollRow + row) * CharacterMenu.stride + col < items.length) {
					// The icon sheet is a strip of 14-pixel frames indexed by icon. Cells sit
					// 17 pixels apart.
					screen.drawImageRegion(iconSheet, ((items[(CharacterMenu.scrollRow + row) * CharacterMenu.stride + col].icon) * iconW),
							0, iconW, iconH, 0, x + 7 + col * 17, y + 7 + row * 17, 0);
					if (showCount) {
						ForumBattleScreen.drawTextIcon(graphics, (byte) 0, 0, String.valueOf(items[(CharacterMenu.scrollRow + row) * CharacterMenu.stride + col].count) , x + 7 + col * 17 + iconW, y + 7 + row * 17 + iconH, GameScreen.anchorBottomRight);
					}
				}

				if (row == CharacterMenu.cursorRow && col == CharacterMenu.cursorCol) {
					screen.drawRectColored(graphics, x + 6 + col * 17, y + 6 + row
							* 17, 16, 16, false, 16772608);
				} else {
					screen.drawRectColored(graphics, x + 6 + col * 17, y + 6 + row
							* 17, 16, 16, false, 8931074);
				}
			}
		}
		if (CharacterMenu.cursorRow >= 0 && CharacterMenu.cursorCol >= 0) {
			screen.drawImageAt(graphics, handImage, x + 6 + CharacterMenu.cursorCol
					* 17 + 3, y + 6 + CharacterMenu.cursorRow * 17 + iconH - 4,
					GameScreen.anchorTopRight);
		}
		ForumBattleScreen.drawScrollBar(graphics, x + width + 5, y, height, CharacterMenu.cursor, itemCount);
		// With stride 7 the column threshold is 4: columns 0 to 3 anchor the name to the right of
		// the cell, columns 4 to 6 to the left, and on the last visible row it is drawn above the
		// cell instead of below.
		if (menuOpen) {
			// The name tooltip is anchored on the side of the cursor that keeps it inside the grid
			if (CharacterMenu.cursorRow < CharacterMenu.rowCount - 1
					&& CharacterMenu.cursorCol < (CharacterMenu.stride >> 1) + 1) {
				if (cursor < itemCount) {
					screen.drawOutlinedTextDefault(graphics, items[cursor].name, x + 6 + 16 * (CharacterMenu.cursorCol + 1), y + 6 + 16
							* (CharacterMenu.cursorRow + 1), GameScreen.anchorTopLeft, ForumBattleScreen.gradientColors[items[cursor].kind]);
				}
			} else if (CharacterMenu.cursorRow < CharacterMenu.rowCount - 1
					&& CharacterMenu.cursorCol >= (CharacterMenu.stride >> 1) + 1) {
				if (cursor < itemCount) {
					screen.drawOutlinedTextDefault(graphics, items[cursor].name, x + 6 + 16 * CharacterMenu.cursorCol, y + 6 + 16
							* (CharacterMenu.cursorRow + 1), GameScreen.anchorTopRight, ForumBattleScreen.gradientColors[items[cursor].kind]);
				}
			} else if (CharacterMenu.cursorRow == CharacterMenu.rowCount - 1
					&& CharacterMenu.cursorCol < (CharacterMenu.stride >> 1) + 1) {

				if (cursor < itemCount) {
					screen.drawOutlinedTextDefault(graphics, items[cursor].name, x + 6 + 16 * (CharacterMenu.cursorCol + 1), y + 6 + 16
							* CharacterMenu.cursorRow, GameScreen.anchorBottomLeft, ForumBattleScreen.gradientColors[items[cursor].kind]);
				}
			} else if (CharacterMenu.cursorRow == CharacterMenu.rowCount - 1
					&& CharacterMenu.cursorCol >= (CharacterMenu.stride >> 1) + 1) {

				if (cursor < itemCount) {
					screen.drawOutlinedTextDefault(graphics, items[cursor].name, x + 6 + 16 * CharacterMenu.cursorCol, y + 6 + 16
							* CharacterMenu.cursorRow, GameScreen.anchorBottomRight, ForumBattleScreen.gradientColors[items[cursor].kind]);
				}
			}
		}
	}

	public static void drawIcon(int icon, int x, int y, int anchor) {
		Image iconSheet = ResourceLoader
				.loadImage("/u_icon.png");
		byte iconW = 14;
		byte iconH = 14;
		// Frame icon starts at x = icon * 14 in the icon strip.
		screen.drawImageRegion(iconSheet, icon * iconW,
				0, iconW, iconH, 0, x, y, anchor);
	}

	/**
	 * Item action menu. Categories 0 to 3 set the caption and action lists, and 6 to 9 go straight
	 * to the buy dialog. Vertical presses cycle the choice. Action 0 or 2 picks a hero, and action
	 * 1 opens the sell dialog. Back leaves and still returns true, so the caller reloads the
	 * group.
	 */
	public static boolean showItemActions(Graphics graphics, int category, Unit item, int tabIndex) {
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

			case 6:
			case 7:
			case 8:
			case 9:
				return sellItemDialog(item, false);
		}
		boolean changed = true;

		// Sized for two CJK characters plus 30 pixels each side, and two rows plus 15 pixels top
		// and bottom, centred on the screen.
		int menuW = (GameScreen.cjkCharWidth << 1) + 30 * 2;
		int menuH = ((GameScreen.glyphHeight + 2) << 1) + 15 * 2;
		int menuX = (GameScreen.screenWidth - menuW) >> 1;
		int menuY = (GameScreen.screenHeight - menuH) >> 1;

		int selected = 0;
		int actionId = actionIds[selected];

		boolean exit = false;
		
		screen.resetScroll();
		while (!exit) {
			screen.pollKeys();
			
			if (screen.isPressed(16 | 1)) {
				selected = stepIndex(selected, actionNames.length - 1, true);
				actionId = actionIds[selected];
			} else if (screen.canAcceptInput()) {
				// Actions 0 and 2 go to chooseHeroForItem and action 1 to the dialog. Both end the
				// menu and report a change.
				switch (actionId) {
					case 0:
					case 2:
						chooseHeroForItem(actionId, item);
						return true;
						
					case 1:
						return sellItemDialog(item, true);

					default:
						drawIconPanel(graphics, (byte) 2);
						drawItemDetail(graphics, tabIndex, category);
						break;
				}
			} else if (screen.isBackPressed()) {
				exit = true;
			}

			screen.releaseHeldKeys();

			drawTopFrame(graphics, menuX, menuY, menuW, menuH);
			screen.drawMenu(graphics, actionNames, menuX, menuY, menuW, menuH, true,
					ForumBattleScreen.gradientPink, false, -1, selected, ForumBattleScreen.gradientGold, true, true, 10, 10);
			drawRaisedBox(graphics, menuX, menuY, menuW, menuH);

			refreshScreen();
		}

		screen.resetScroll();
		return changed;
	}

  public static int selectedRow = 0;
  public static int selectedColumn = 0;

  /**
   * Lists the hero names in a centred box and applies item to the chosen hero. Mode 0 uses the
   * item and removes one from the party only when useItem succeeds. Mode 2 puts it in equipment
   * slot item.kind and shows the hero's message. Back closes with nothing applied.
   */
  public static void chooseHeroForItem(int mode, Unit item) {
    int boxWidth = GameScreen.cjkCharWidth * 3 + 60;
    int boxHeight = heroes.length * (GameScreen.glyphHeight + 2) + 20;
    int boxX = GameScreen.screenWidth - boxWidth >> 1;
    int boxY = GameScreen.screenHeight - boxHeight >> 1;
    String[] names = new String[heroes.length];

    for (int n = 0; n < names.length; ++n) {
      names[n] = heroes[n].name;
    }

    int selected = 0;
    int done = 0;

    while (done == 0) {
      GameScreen.pollKeys();
      if (GameScreen.isPressed(17)) {
        selected = stepIndex(selected, heroes.length - 1, true);
      } else {
        if (GameScreen.canAcceptInput()) {
          switch (mode) {
            case 0:
              if (GameState.party.useItem(heroes[selected], item)) {
                GameState.party.removeItem(item.id, 1);
              }

              return;
            case 2:
              heroes[selected].replaceEquip(item.kind, item);
              showDialog(heroes[selected].message);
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
      screen.drawMenu(graphics, names, boxX, boxY, boxWidth, boxHeight, true, ForumBattleScreen.gradientPink, false, -1, selected, ForumBattleScreen.gradientGold, true, true, 8, 4);
      refreshScreen();
    }
  }

  /**
   * Task screen with two tabs. Tab 0 shows GameState.helpText wrapped at 130 pixels, scrolled 5
   * pixels per held frame only when it is taller than the 120-pixel box. Tab 1 moves through the
   * task list with wrapping. Horizontal presses switch tab and reset text scrolling; back returns.
   */
  public static void runTabMenu() {
    GameScreen.scrollingEnabled = false;
    GameScreen.scrollOffset = 0;
    int tab = 0;
    int taskIndex = 0;
    int boxWidth = 130;
    int boxHeight = 120;
    int boxX = panelX + (panelWidth - boxWidth >> 1);
    int listY = panelY + 75;
    String[] lines = ResourceLoader.splitText(GameState.helpText, '|', boxWidth);
    int lineHeight = GameScreen.glyphHeight + 4;
    boolean scrollable = lines.length * lineHeight > boxHeight;
    int textY = listY;
    int done = 0;

    while (done == 0) {
      GameScreen.pollKeys();
      if (GameScreen.isPressed(68)) {
        GameScreen.scrollingEnabled = false;
        GameScreen.scrollOffset = 0;
        tab = moveCursor(tab, questTypes.length - 1, true);
      } else if (GameScreen.isHeld(17)) {
        if (scrollable && tab == 0) {
          if (GameScreen.isHeld(1)) {
            textY += 5;
          } else {
            textY -= 5;
          }
          // textY stays between listY and the point where the last line reaches the top; with 20
          // lines of 16 pixels the lowest value is listY - 304.
          textY = ResourceLoader.clamp(textY, listY - (lines.length - 1) * lineHeight, listY);
        } else if (tab == 1) {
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
      refreshScreen();
    }
  }

  /**
   * One label per task from its state in GameState.vars. States 1 and 2 show the task's title
   * (kind 1, numbered from 1) or its description (kind 2). State 0 and any other value show a
   * numbered placeholder or a fixed text instead. Other kinds leave null.
   */
  private static String[] buildTaskLabels(int kind) {
    String[] labels = new String[GameState.taskIds.length];

    for (int n = 0; n < labels.length; ++n) {
      if (GameState.vars[GameState.taskIds[n]] == 0) {
        if (kind == 1) {
          labels[n] = new StringBuffer().append(n + 1).append(".").append("？？？").toString();
        } else if (kind == 2) {
          labels[n] = "没有接任务";
        }
      } else if (GameState.vars[GameState.taskIds[n]] == 1) {
        if (kind == 1) {
          labels[n] = new StringBuffer().append(n + 1).append(".").append(GameState.taskTitles[n]).toString();
        } else if (kind == 2) {
          labels[n] = GameState.taskDescriptions[n];
        }
      } else if (GameState.vars[GameState.taskIds[n]] == 2) {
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

  /**
   * Marks tasks in state 2; drawTaskPage draws the got mark on them.
   */
  private static boolean[] buildClaimedFlags() {
    boolean[] flags = new boolean[GameState.taskIds.length];

    for (int n = 0; n < flags.length; ++n) {
      if (GameState.vars[GameState.taskIds[n]] == 2) {
        flags[n] = true;
      }
    }

    return flags;
  }

  /**
   * Counts tasks in state 1 or 2, shown as this count over the task total.
   */
  private static int countActiveTasks() {
    int count = 0;

    for (int n = 0; n < GameState.taskIds.length; ++n) {
      if (GameState.vars[GameState.taskIds[n]] == 1 || GameState.vars[GameState.taskIds[n]] == 2) {
        ++count;
      }
    }

    return count;
  }

  /**
   * Title panel frame 3 and the two task tabs, placed 38 pixels left of and 8 pixels right of the
   * screen centre, gold for the selected one.
   */
  public static void drawTabBar(int selectedTab) {
    int barWidth = 145;
    int barHeight = 20;
    int barX = panelX + (panelWidth - barWidth >> 1);
    int barY = panelY + 44;
    int itemWidth = 30;
    drawIconPanel(graphics, (byte) 3);
    screen.tileBackgroundA(graphics, barX, barY, barWidth, barHeight);

    for (int t = 0; t < questTypes.length; ++t) {
      screen.drawMenuItem(graphics, questTypes[t], (GameScreen.screenWidth >> 1) + (t == 0 ? -38 : 8), barY, itemWidth, barHeight, t == selectedTab ? ForumBattleScreen.gradientGold : ForumBattleScreen.gradientWhite, true, true, 0);
    }

    drawHorizontalSign(barX, barY, barWidth, barHeight, true);
  }

  /**
   * Draws every line from textY down, glyphHeight + 4 apart, clipped to the 130 by 120 box so
   * scrolled lines are cut at its edges.
   */
  public static void drawTaskListBox(int textY, String[] lines) {
    int boxWidth = 130;
    int boxHeight = 120;
    int boxX = panelX + (panelWidth - boxWidth >> 1);
    int boxY = panelY + 75;
    int lineHeight = GameScreen.glyphHeight + 4;
    GameScreen.setClip(graphics, boxX, boxY, boxWidth, boxHeight);

    for (int n = 0; n < lines.length; ++n) {
      screen.drawOutlinedTextDefault(graphics, lines[n], boxX + 2, textY + lineHeight * n + 2, 0, ForumBattleScreen.gradientWhite);
    }

    GameScreen.restoreClip(graphics);
  }

  /**
   * Task list page for index: four tasks per page with a ceiling page count, a highlight on the
   * row, got marks on state-2 tasks, the selected task's wrapped description, a scroll bar, the
   * page label and the active count. Example: 10 tasks give 3 pages, and index 9 is page 2, row 1.
   */
  public static void drawTaskPage(int index) {
    int perPage = 4;
    int pageCount = GameState.taskIds.length / perPage + (GameState.taskIds.length % perPage > 0 ? 1 : 0);
    int page = index / perPage;
    int row = index - page * perPage;
    String[] labels = buildTaskLabels(1);
    boolean[] claimed = buildClaimedFlags();
    String[] descriptions = buildTaskLabels(2);
    String activeCount = String.valueOf(countActiveTasks());
    String[] pageLabels = sliceStrings(labels, page * perPage, perPage);
    String[] descLines = ResourceLoader.splitText(descriptions[index], '|', 140);
    String pageText = new StringBuffer().append(page + 1).append("/").append(pageCount).toString();
    int listX = panelX + 20;
    int listY = panelY + 70;
    int listWidth = 136;
    int listHeight = 78;
    Image highlight = ResourceLoader.loadImage("/u_015.png");
    screen.drawImageAt(graphics, highlight, panelX + 15, listY + 19 * row, listWidth, 19);
    GameScreen.scrollingEnabled = false;
    screen.drawSelectableList(graphics, row, pageLabels, listX, listY, listWidth, listHeight, false, 16761600, 16777215, true, 0);
    Image gotMark = ResourceLoader.loadImage("/a_img_has_Got.png");

    for (int n = 0; n < perPage; ++n) {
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
    GameScreen.scrollingEnabled = true;
    screen.drawSelectableList(graphics, row, descLines, descX, descY, descWidth, descHeight, false, 16777215, 16777215, false, -1);
    GameScreen.restoreClip(graphics);
    ForumBattleScreen.drawScrollBar(graphics, panelX + panelWidth - 17, listY + 5, 68, index, GameState.taskIds.length);
    ForumBattleScreen.drawTextIcon(graphics, (byte) 0, 0, pageText, GameScreen.screenWidth >> 1, descY + descHeight + 2, GameScreen.anchorTopCenter);
    ForumBattleScreen.drawTextIcon(graphics, (byte) 0, 0, new StringBuffer().append(activeCount).append("/").append(GameState.taskIds.length).toString(), panelX + 129, panelY + 53, GameScreen.anchorTopLeft);
  }

  /**
   * Achievement browser over four categories. Vertical keys wrap index within the category's name
   * count, and horizontal taps change category, reset index to 0 and reload the count. Confirm
   * does nothing here because every branch runs only when canAcceptInput is false; back leaves.
   */
  public static void runCategoryMenu() {
    int index = 0;
    // The category always starts at 0, so the first count is that of category 0.
    int category = 0;
    int count = 0;
    switch (category) {
      case 0:
        count = GameState.firstNames.length;
        break;
      case 1:
        count = GameState.secondNames.length;
        break;
      case 2:
        count = GameState.thirdNames.length;
        break;
      case 3:
        count = GameState.fourthNames.length;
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
          category = moveCursor(category, achievementCategories.length - 1, true);
          index = 0;
          switch (category) {
            case 0:
              count = GameState.firstNames.length;
              break;
            case 1:
              count = GameState.secondNames.length;
              break;
            case 2:
              count = GameState.thirdNames.length;
              break;
            case 3:
              count = GameState.fourthNames.length;
              break;
            default:
              break;
          }
        }
      }

      GameScreen.releaseHeldKeys();
      drawIconPanel(graphics, (byte) 4);
      drawCategoryPage(category, index);
      refreshScreen();
    }
  }

  /**
   * Draws one achievement page: sliced names and stats for four rows, a claimed or open icon per
   * entry, the selected entry's description, the total achievement score and a scroll bar.
   * Category tabs are (barWidth - 16) / 4 wide each, so a 156-pixel bar gives 35.
   */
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
        names = sliceStrings(GameState.firstNames, page * perPage, perPage);
        stats = sliceStrings(GameState.firstStats, page * perPage, perPage);
        description = GameState.firstDescs[index];
        itemCount = GameState.firstNames.length;
        // This is length / 4 + 1, so 10 names give 3 pages and 8 names also give 3.
        pageCount = GameState.firstNames.length / perPage + 1;
        break;
      case 1:
        names = sliceStrings(GameState.secondNames, page * perPage, perPage);
        stats = sliceStrings(GameState.secondStats, page * perPage, perPage);
        description = GameState.secondDescs[index];
        itemCount = GameState.secondNames.length;
        pageCount = GameState.secondNames.length / perPage + 1;
        break;
      case 2:
        names = sliceStrings(GameState.thirdNames, page * perPage, perPage);
        stats = sliceStrings(GameState.thirdStats, page * perPage, perPage);
        description = GameState.thirdDescs[index];
        itemCount = GameState.thirdNames.length;
        pageCount = GameState.thirdNames.length / perPage + 1;
        break;
      case 3:
        names = sliceStrings(GameState.fourthNames, page * perPage, perPage);
        stats = sliceStrings(GameState.fourthStats, page * perPage, perPage);
        description = GameState.fourthDescs[index];
        itemCount = GameState.fourthNames.length;
        pageCount = GameState.fourthNames.length / perPage + 1;
        break;
      default:
        break;
    }

    int barX = panelX + 10;
    int barY = panelY + 40;
    int barWidth = panelWidth - 20;
    int barHeight = 20;
    screen.tileBackgroundA(graphics, barX, barY, barWidth, barHeight);

    for (int t = 0; t < achievementCategories.length; ++t) {
      screen.drawMenuItem(graphics, achievementCategories[t], barX + 8 + (barWidth - 16 >> 2) * t, barY, barWidth - 16 >> 2, barHeight, t == category ? ForumBattleScreen.gradientGold : ForumBattleScreen.gradientWhite, true, true, 0);
    }

    drawHorizontalSign(barX, barY, barWidth, barHeight, true);
    int listHeight = 80;
    int listX = panelX + 30;
    int listY = barY + 20 + 10;
    Image highlight = ResourceLoader.loadImage("/u_015.png");
    screen.drawImageAt(graphics, highlight, panelX + 5, listY + 20 * row, barWidth, 20);
    Image smallIcon = ResourceLoader.loadImage("/chengjiu_img_small.png");
    Image claimedIcon = ResourceLoader.loadImage("/chengjiu_img_1.png");
    Image openIcon = ResourceLoader.loadImage("/chengjiu_img_2.png");

    for (int n = 0; n < names.length; ++n) {
      if (names[n] != null) {
        boolean claimed = false;

        switch (category) {
          case 0:
            // The claimed arrays are indexed by the absolute position page * perPage + n, so each
            // must be at least as long as its name list.
            claimed = GameState.firstUnlocked[page * perPage + n];
            break;
          case 1:
            claimed = GameState.secondUnlocked[page * perPage + n];
            break;
          case 2:
            claimed = GameState.thirdUnlocked[page * perPage + n];
            break;
          case 3:
            claimed = GameState.fourthUnlocked[page * perPage + n];
            break;
          default:
            break;
        }

        screen.drawImageAt(graphics, claimed ? claimedIcon : openIcon, listX + 101, listY + 20 * n, 20, 20);
        screen.drawImageAt(graphics, smallIcon, listX - 20, listY + 20 * n, 20, 20);
      }
    }

    GameScreen.scrollingEnabled = false;
    screen.drawSelectableList(graphics, row, names, listX, listY, barWidth, listHeight, false, 16776960, 0, true, 0);
    screen.drawSelectableList(graphics, row, stats, listX + 100, listY, barWidth, listHeight, false, 16776960, 16777215, true, 0);
    int descY = panelY + panelHeight - 60;
    int descHeight = 50;
    screen.tileBackgroundA(graphics, barX, descY, barWidth, descHeight);
    String[] descLines = ResourceLoader.splitText(description, '|', barWidth);
    screen.drawSelectableList(graphics, -1, descLines, barX, descY, barWidth, descHeight, true, 16777215, 16777215, false, -1);
    ForumBattleScreen.drawTextIcon(graphics, (byte) 0, 0, String.valueOf(GameState.achievementScore), panelX + (panelWidth >> 1), panelY + panelHeight - 68, GameScreen.anchorTopCenter);
    ForumBattleScreen.drawScrollBar(graphics, panelX + panelWidth - 20, panelY + 75, 70, index, itemCount);
    drawConfirmCancel(panelX, panelY, panelWidth, panelHeight);
  }

  /**
   * Moves a windowed selection. range[1] is the selected index in 0 to total - 1, and range[0] the
   * first visible row, shifted so the selection stays within visible rows. Returns true whenever 1
   * or 16 was tapped, even at a limit, and false otherwise. Example: visible 4 and {0, 3} become
   * {1, 4} after key 16.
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

  /**
   * Both wrappers split text into options at screen width and allow cancel; choose starts at
   * option 0.
   */
  public static int choose(String title, String text) {
    return selectOptionWithText(0, title, text, true, null);
  }

  public static int selectFromMenu(int index, String title, String text) {
    return selectOptionWithText(index, title, text, true, null);
  }

  public static int selectOptionWithText(int index, String title, String text, boolean allowCancel, Scene scene) {
    String[] options = ResourceLoader.splitText(text, '|', GameScreen.screenWidth);
    return selectFromList(index, title, options, allowCancel, scene, 0, 0, true);
  }

  /**
   * Option list loop: keys 1 and 16 move with clamping, confirm returns the index, and back
   * returns -1 when allowCancel is set. Input is reset before the first poll.
   */
  public static int selectFromList(int index, String title, String[] options, boolean allowCancel, Scene scene, int x, int y, boolean framed) {
    GameScreen.resetInput();
    int running = 1;

    while (running != 0) {
      GameScreen.pollKeys();
      if (GameScreen.isPressed(1)) {
        index = ResourceLoader.clamp(index - 1, 0, options.length - 1);
      } else if (GameScreen.isPressed(16)) {
        index = ResourceLoader.clamp(index + 1, 0, options.length - 1);
      } else if (GameScreen.canAcceptInput()) {
        running = 0;
      } else if (allowCancel && GameScreen.isBackPressed()) {
        index = -1;
        running = 0;
      }

      GameScreen.releaseHeldKeys();
      ForumBattleScreen.drawChoiceList(GameState.graphics, index, title, options, scene, x, y, framed);
      refreshScreen();
    }

    return index;
  }

  /**
   * Info card loop: true on confirm, false on back.
   */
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
      refreshScreen();
    }

    return confirmed;
  }

  /**
   * Shows a stat dialog until confirm (true) or back (false). When every value is the string "0"
   * it returns true at once without drawing, and values must not hold null. With drawOwnBackground
   * the battle background is painted; otherwise the current scene is rendered when there is one.
   */
  public static boolean waitForAcknowledge(Graphics g, String title, String[] values, boolean extraInfo, boolean haveCounts, boolean drawOwnBackground, boolean fullStats) {
    int nonZero = 0;

    for (int n = 0; n < values.length; ++n) {
      if (!values[n].equals("0")) {
        ++nonZero;
      }
    }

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
      } else if (GameState.currentScene != null) {
        GameState.currentScene.render(g);
      }

      ForumBattleScreen.drawStatDialog(g, title, values, extraInfo, haveCounts, fullStats);
      refreshScreen();
    }

    return true;
  }

  /**
   * Quantity dialog for buying or selling one item. The maximum comes from party.getAmount, and at
   * zero a message is shown and false returned. Keys 1 and 16 change the amount within 1 to the
   * maximum, confirm returns the result of party.trade, and back returns false. Example: buyPrice
   * 300, divisor 2 and amount 3 show a total of 450.
   */
  public static boolean sellItemDialog(Unit item, boolean selling) {
    Party party = GameState.party;
    byte type = item.type;
    // Selling uses sellPrice as the unit price; buying uses buyPrice divided by priceScale.
    int unitPrice = selling ? item.sellPrice : item.buyPrice / GameState.priceDivisor;
    int maxAmount = party.getAmount(item.id, type, selling);
    if (maxAmount <= 0) {
      drawMessageBox(GameState.graphics, "已经达到最大数量", 10, 0);
      return false;
    }

    // An item with a non-positive buyPrice or sellPrice cannot be sold, and the dialog ends with
    // false.
    if (selling && (item.buyPrice <= 0 || item.sellPrice <= 0)) {
      showDialog("特殊物品|不能出售");
      return false;
    }

    String name = item.name;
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
      // The exit frame is not drawn, so the caller's next frame repaints the screen.
      if (running != 0) {
        ForumBattleScreen.drawPurchaseDialog(graphics, name, amount, maxAmount, unitPrice * amount, selling);
        refreshScreen();
      }
    }

    return result;
  }

  /**
   * Maps a group number to its item list. Groups 0 and 5 query party stock of types 0 and 2, 1 the
   * equipment types, 2 type 1, and 3 types 3 to 6. Groups 4 and 6 to 9 look up registry lists from
   * GameState.itemTable, 6 to 9 using its last rows. Any other group returns null, and callers
   * read its length, so only 0 to 9 may be passed.
   */
  private static Unit[] getItemGroup(int group) {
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
   * One vertical step: key 16 adds one and key 1 subtracts one, then the value is wrapped or
   * clamped into 0 to max.
   */
  public static int stepIndex(int value, int max, boolean wrap) {
    if (GameScreen.isTapped(16)) {
      ++value;
    } else if (GameScreen.isTapped(1)) {
      --value;
    }

    int result;
    if (wrap) {
      result = ResourceLoader.wrapIndex(value, 0, max);
    } else {
      result = ResourceLoader.clamp(value, 0, max);
    }

    return result;
  }

/**
 * 界面与战斗画面的公共类 - 物品菜单、目标选择、战斗背景、粒子和CG画面等
 */

    /** 上次菜单位置 */
    static int selectedIndex = -1;
    /** 选择数量 */
    public static int 选择数量 = 0;
    public static int 选择偏移 = 0;
    /** 参战角色 */
    private static Hero[] 角色槽位;
    /** 战场背景图 */
    private static Image 战场背景图;
    private static Image 前景图;
    private static Image 背景图;
    /** 战场背景级别 */
    public static int 战场背景级别 = 0;
    public static int 退出级别 = 0;
    /** 战场底色 */
    private static int 戰場顏色 = 0;
    /** 横幅文字 */
    private static String 横幅文字;
    /** 横幅是否可见 */
    public static boolean 横幅可见 = true;
    /** 黑屏标志 */
    private static boolean 黑屏;
    /** 剩余震动帧数 */
    public static int 震动帧数;
    /** 纵向震动标志 */
    private static boolean 纵向震动;
    /** 横向震动标志 */
    private static boolean 横向震动;
    /** 闪烁计数 */
    public static int 闪烁计数;
    /** 闪烁颜色 */
    private static int 闪烁颜色;
    /** 粒子数量 */
    private static short 粒子数量;
    /**
     * Fog bounds read by 重置粒子 and drawFog: the minimum x, the x range and the y range.
     */
    private static short 粒子特效公共最小X坐标;
    private static short 粒子特效公共X坐标;
    private static short 粒子特效公共Y坐标;
    /** 粒子数据: x, y, 图块, 横向方向, 标志 */
    private static short[][] 粒子数据;
    /** 粒子图块区域 */
    private static byte[][] 效果粒子坐标;
    /** 粒子图片 */
    private static Image 粒子图片;
    /** 粒子范围: x, y, 宽, 高 */
    private static int[] particleArea;
    /** 粒子数据: x, y, dx, dy */
    private static short[][] particles;
    /**
     * Cut-scene particle state set by initParticles: count, motion mode, and the 10-pixel cell of
     * u_lizi.png drawn for each particle.
     */
    private static int particleCount;
    private static int particleMode;
    private static int particleCellX;
    private static int particleCellY;

    /**
     * 根据上下键移动光标，按是否循环回绕或限制在范围内
     */
    public static int moveCursor(int 当前位置, int 总项目数, boolean 是否循环) {
        // Reads masks 64 and 4, the pair moveHorizontal uses for left and right, through
        // isPressed, then wraps or clamps the position into 0 to 总项目数.
        if (screen.isPressed(64)) {
            当前位置--;
        } else if (screen.isPressed(4)) {
            当前位置++;
        }
        int 结果;
        if (是否循环) {
            结果 = ResourceLoader.wrapIndex(当前位置, 0, 总项目数);
        } else {
            结果 = ResourceLoader.clamp(当前位置, 0, 总项目数);
        }
        return 结果;
    }

    /**
     * 商店 - 显示商店的物品列表并处理购买
     */
    public static void runShop(Graphics g, int shopId, Scene scene) {
        // Shop screen. stageTable[shopId][0][0] selects the registry and stageTable[shopId][1] the
        // item ids, shown in a 5-row by 7-column grid without counts. Confirm on an occupied cell
        // opens the buy dialog and stays in the shop; back leaves. heroes is loaded on entry and
        // released on exit through savePartyRoles.
        GameState.currentScene.render(g);
        loadPartyRoles();
        short 类型ID = GameState.stageTable[shopId][0][0];
        short[] 物品ID = GameState.stageTable[shopId][1];
        Unit[] 物品 = ItemRegistry.lookup(类型ID, 物品ID);
        boolean 退出 = false;
        screen.resetScroll();
        initGrid(物品.length, 5, 7);
        menuOpen = true;
        showCount = false;

        // 核心循环 - 处理用户输入和界面刷新
        while (!退出) {
            screen.pollKeys();
            if (screen.canAcceptInput()) {
                screen.resetScroll();
                if (物品 != null && 物品.length > 0 && cursor < itemCount) {
                    inSubScreen = true;
                    sellItemDialog(物品[cursor], false);
                }
            } else if (screen.isBackPressed()) {
                退出 = true;
            } else if (screen.isHeld(17)) {
                moveVertical();
                screen.resetScroll();
            } else if (screen.isHeld(68)) {
                moveHorizontal();
                screen.resetScroll();
            }
            screen.releaseHeldKeys();
            drawIconPanel(g, (byte) 8);
            drawItemInfo(物品);
            refreshScreen();
        }
        screen.resetScroll();
        savePartyRoles();
    }

    /**
     * 绘制物品信息 - 显示物品详细属性和描述信息
     */
    public static void drawItemInfo(Unit[] units) {
        String infoText = "空";

        if (cursor < units.length) {
            StringBuffer sb = new StringBuffer();

            if (units[cursor].hpBonus > 0)
                sb.append("生命:").append(units[cursor].hpBonus).append(".");

            if (units[cursor].attackBonus > 0)
                sb.append("攻击:").append(units[cursor].attackBonus).append("-").append(units[cursor].maxAttackBonus).append(".");

            if (units[cursor].defenseBonus > 0)
                sb.append("防御:").append(units[cursor].defenseBonus).append(".");

            if (units[cursor].dodgeBonus / 100 > 0)
                sb.append("闪避:").append(units[cursor].dodgeBonus / 100).append("%.");

            if (units[cursor].critBonus / 100 > 0)
                sb.append("暴击:").append(units[cursor].critBonus / 100).append("%.");

            if (units[cursor].mpBonus > 0)
                sb.append("精气:").append(units[cursor].mpBonus).append(".");

            if (units[cursor].levelNeeded >= 0)
                sb.append("使用等级:").append(units[cursor].levelNeeded == 0 ? "不限" : String.valueOf(units[cursor].levelNeeded)).append(".");

            switch (units[cursor].gender) {
                case 0:
                    sb.append("性别:男.");
                    break;
                case 1:
                    sb.append("性别:女.");
                    break;
                case 2:
                    sb.append("性别:不限.");
                    break;
            }

            switch (units[cursor].ownerKind) {
                case 0:
                    sb.append("专属:张仪");
                    break;
                case 1:
                    sb.append("专属:一点红");
                    break;
                case 2:
                    sb.append("专属:薛青青");
                    break;
                case 3:
                    sb.append("专属:楚留香");
                    break;
                case 4:
                    sb.append("专属:不限");
                    break;
            }

            infoText = sb.toString();
        }

        // 设置信息区域尺寸
        int width = 144;
        int x = panelX + ((panelWidth - width) >> 1);

        // 绘制物品格子
        int gridX = panelX + 17;
        int gridY = panelY + 40;
        int gridWidth = 130;
        int gridHeight = 100;

        drawItemGrid(gridX, gridY, gridWidth, gridHeight, units);

        int descY = panelY + 140;
        int descH = 50;

        // 显示背景区域
        drawInsetBox(graphics, x, descY, width, descH);

        String[] lines = ResourceLoader.splitText(infoText, '|', 134);

        // 绘制提示文字
        screen.scrollingEnabled = true;
        screen.setClip(graphics, x + 5, descY + 5, 134, 40);
        screen.drawSelectableList(graphics, -1, lines, x + 5, descY + 5, 134, 40, true, 16777215, 16777215, false, -1);
        screen.restoreClip(graphics);

        drawMoneyAmount(panelX + 66, panelY + 195);

        // 绘制确认取消按钮
        drawConfirmCancel(panelX, panelY, panelWidth, panelHeight);
    }

    /**
     * 根据字符串前缀设置战场背景级别
     */
    public static void 设置战场背景级别(String path) {
        // Derives the battle background level from an image path. A "/000" prefix leaves both
        // levels unchanged, "/b_4", "/b_3" and "/b_2" give 4, 3 and 2, and any other path gives 1;
        // "/b_3x" gives 3. 退出级别 copies the result.
        if (path.startsWith("/000")) {
            return;
        }
        if (path.startsWith("/b_4")) {
            战场背景级别 = 4;
        } else if (path.startsWith("/b_3")) {
            战场背景级别 = 3;
        } else if (path.startsWith("/b_2")) {
            战场背景级别 = 2;
        } else {
            战场背景级别 = 1;
        }
        退出级别 = 战场背景级别;
    }

    /**
     * prepareBatSlots - 取出最多四名出战角色，并加载战场背景
     */
    public static void prepareBatSlots() {
        // Takes at most four lineup members in party order into 角色槽位; the count test runs before
        // the increment, so a fifth is skipped. The level is forced into 1 to 4, choosing
        // /b_bat1.png to /b_bat4.png and the matching fill colour.
        Party team = GameState.party;
        int count = 0;
        for (int i = 0; i < team.memberCount; i++) {
            if (GameState.party.members[i].inLineup && count <= 3) {
                count++;
            }
        }
        角色槽位 = new Hero[count];
        int index = 0;
        for (int i = 0; i < team.memberCount; i++) {
            if (GameState.party.members[i].inLineup && index <= 3) {
                角色槽位[index++] = GameState.party.members[i];
            }
        }

        int 级别 = 战场背景级别;
        if (级别 < 1 || 级别 > 4) 级别 = 1;

        战场背景图 = ResourceLoader.loadImage("/b_bat" + 级别 + ".png");

        int[] background = {0, 5777943, 5600906, 14734686, 14734686};

        戰場顏色 = background[级别];
    }

    /**
     * 释放战斗图片资源
     */
    public static void releaseImages() {
        // Drops the battle images and slots, then asks for a garbage-collection pass.
        背景图 = null;
        战场背景图 = null;
        前景图 = null;
        角色槽位 = null;
        ResourceLoader.collectGarbage(2);
    }

    /**
     * 设置横幅文字 - 设置横幅显示的文字内容
     */
    public static void setBannerText(String text) {
        横幅文字 = text;
    }

    /**
     * 绘制横幅 - 绘制横幅背景和文字
     */
    public static void 绘制横幅(Graphics g) {
        // Drawn only while visible and with non-empty text: the bar image at the top-left and the
        // text scrolling in a band 20 pixels in from each side.
        if (横幅可见 && 横幅文字 != null && 横幅文字.length() > 0) {
            g.drawImage(ResourceLoader.loadImage("/ui_motiao0.png"), 0, 0, 0);
            int 文字X = 20;
            int 文字宽度 = GameScreen.screenWidth - 文字X * 2;
            int 文字Y = 22;
            ForumBattleScreen.drawScrollText(g, 横幅文字, 文字X, 1, 文字宽度, 文字Y, 14408667);
        }
    }

    /**
     * 选择目标 - 从连续的一段目标中选择
     * @param targets 可选目标列表
     * @param targetCount 需要选择的目标数量
     * @param 是否允许跳过 是否允许取消选择
     * @return 选择的目标数组，取消时为null
     */
    public static BattleUnit[] selectTargets(BattleUnit[] targets, int targetCount, boolean 是否允许跳过) {
        // Highlights a run of targetCount units starting at the current one, wrapping past the
        // end, and returns those units on confirm. No targets or a count of 0 returns an empty
        // array. Back, when allowed, clears the highlights and returns null. The start is index 1
        // when index 0 is a kind-0 Hero and there is more than one target.
        if (targets.length == 0 || targetCount == 0) return new BattleUnit[0];
        screen.resetInput();
        targetCount = Math.min(targetCount, targets.length);
        Vector result = new Vector<>();
        int cur = 0;
        if (targets[cur] instanceof Hero && targets[cur].kind == 0 && targets.length > 1)
            cur = 1;
        setBannerText(targets[cur].name);
        boolean exit = false;
        while (!exit) {
            screen.pollKeys();
            if (screen.isTapped(128)) onTargetChosen(targets[cur]);

            // Keys 1 and 16 move the start with wrapping and show the new unit's name in the
            // banner.
            if (screen.isTapped(1)) {
                if (--cur < 0) cur += targets.length;
                setBannerText(targets[cur].name);
            } else if (screen.isTapped(16)) {
                cur++;
                cur %= targets.length;
                setBannerText(targets[cur].name);
            } else if (screen.canAcceptInput()) {
                // The result is built from the highlighted flags set by the highlight pass of the
                // previous frame, so that pass must stay after the input handling.
                for (int i = 0; i < targets.length; i++)
                    if (targets[i].highlighted) result.addElement(targets[i]);
                exit = true;
            } else if (是否允许跳过 && screen.isBackPressed()) {
                for (int i = 0; i < targets.length; i++) targets[i].highlighted = false;
                screen.releaseHeldKeys();
                return null;
            }
            // The highlight pass after this clears a unit only when it is both outside cur to cur
            // + targetCount - 1 and at or after targetCount - (n - cur). Example: 5 targets, cur 3
            // and count 3 give a threshold of 1, so units 3, 4 and 0 stay lit and units 1 and 2
            // are cleared.
            screen.releaseHeldKeys();

            // 高亮从当前目标开始的连续目标，超出末尾时从头回绕
            for (int i = 0; i < targets.length; i++)
                if (i >= targetCount - (targets.length - cur) && (i < cur || i >= cur + targetCount))
                    targets[i].highlighted = false;
                else
                    targets[i].highlighted = true;

            // 绘制战场和当前目标信息
            drawBackground(GameState.graphics);
            // Heroes get a role card and any other unit a monster hp bar, so non-heroes must be
            // Combatant.
            if (targets[cur] instanceof Hero) {
                ForumBattleScreen.drawRoleCard(graphics, (Hero) targets[cur]);
            } else {
                ForumBattleScreen.drawMonsterHp(graphics, (Combatant) targets[cur]);
            }

            refreshScreen();
        }

        // Highlights are cleared before returning.
        for (int i = 0; i < targets.length; i++) targets[i].highlighted = false;

        BattleUnit[] 结果 = new BattleUnit[result.size()];
        for (int i = 0; i < result.size(); i++) 结果[i] = (BattleUnit) result.elementAt(i);
        return 结果;
    }

    /**
     * 格子选择 - 用方向键在格子间移动，返回所选格子，取消时为-1
     */
    public static int navigateGrid(Hero hero, int 格子) {
        if (格子 <= 0) 格子 = 0;

        Graphics g = GameState.graphics;
        int 帧数 = 0;
        boolean 循环 = true;
        Battle.instance.markerSprite.setAnimation(格子, true);
        while (循环) {
            screen.pollKeys();
            帧数++;

            if (screen.isPressed(128)) onTargetChosen(hero);

            if (screen.isPressed(85)) {
                if (screen.isPressed(1))
                    格子 = attributeLinks[格子][0];
                else if (screen.isPressed(64))
                    格子 = attributeLinks[格子][1];
                else if (screen.isPressed(16))
                    格子 = attributeLinks[格子][2];
                else if (screen.isPressed(4))
                    格子 = attributeLinks[格子][3];
                Battle.instance.markerSprite.setAnimation(格子, true);
            } else if (screen.canAcceptInput()) {
                循环 = false;
            } else if (screen.isBackPressed()) {
                格子 = -1;
                循环 = false;
            }
            drawBackground(g);
            ForumBattleScreen.drawRoleCard(g, hero);
            ForumBattleScreen.drawHandFrame(g, 格子, 帧数);
            refreshScreen();
        }
        return 格子;
    }

    /**
     * 目标选择时按下对应键的回调
     */
    public static void onTargetChosen(BattleUnit 目标) {
    }

    /**
     * 选择物品 - 从物品列表中选择物品
     * 显示物品列表，等待玩家选择，处理选择确认和取消
     */
    public static Unit chooseItem(Unit[] 物品, int 选择类型, Hero 角色) {
        // Vertical list picker over 物品, four per page. A null or empty list shows a message for
        // types 0 to 2 and returns null. The index wraps and is updated before the confirm test,
        // so confirm returns the item highlighted on that frame; back returns null.
        if (物品 == null || 物品.length == 0) {
            switch (选择类型) {
                case 0:
                    showInfo("没有物品可购买");
                    return null;
                case 1:
                    showInfo("暂时没有物品可用");
                    return null;
                case 2:
                    showInfo("暂时没有技能可用");
                    return null;
            }
            return null;
        }
        Unit 选择 = null;
        boolean 循环 = true;

        int 每页物品数 = 4;
        int itemsPerRow = 11;
        int 文字起始X = (GameScreen.screenWidth - GameScreen.cjkCharWidth * itemsPerRow) >> 1;
        int 文字起始Y = (GameScreen.screenHeight - 50 - GameScreen.glyphHeight * 每页物品数) >> 1;

        int 当前选择 = 0;
        while (循环) {
            screen.pollKeys();
            当前选择 = stepIndex(当前选择, 物品.length - 1, true);

            if (screen.canAcceptInput()) {
                选择 = 物品[当前选择];
                循环 = false;
            } else if (screen.isBackPressed()) {
                选择 = null;
                循环 = false;
            }

            screen.releaseHeldKeys();

            drawBackground(graphics);
            ForumBattleScreen.drawPagedItemList(graphics, 每页物品数, itemsPerRow, 当前选择, 物品, 选择类型, 角色);
            ForumBattleScreen.drawMotionBar(graphics, 物品[当前选择].description);
            refreshScreen();
        }

        return 选择;
    }

    /**
     * waitFrames - 只刷新背景若干帧
     * @param 次数 等待的帧数
     */
    public static void waitFrames(int 次数) {
        // Repaints the battle background for the given number of frames, reading no input.
        for (int i = 0; i < 次数; i++) {
            drawBackground(GameState.graphics);
            refreshScreen();
        }
    }

    /**
     * 闲置 - 刷新背景若干帧
     * @param delay 等待的帧数
     * @param hero 角色
     */
    public static void 闲置(int delay, Hero hero) {
        for (int i = 0; i < delay; i++) {
            drawBackground(GameState.graphics);
            if (Team.reloadPending) {
            }
            refreshScreen();
        }
    }

    /**
     * drawBackground - 绘制战场背景、黑屏或闪烁，并处理震动
     */
    public static void drawBackground(Graphics g) {

        // Paints the battle frame, and does nothing outside battle. Blackout fills black unless
        // battleResult is 1. Otherwise the flash counter decrements every call and fills the flash
        // colour on even remaining counts. Otherwise the background colour and mirrored tiles are
        // drawn, shaken while the shake counter runs. Units and the banner are drawn over all
        // three.
        if (!Battle.inBattle) return;

        if (黑屏 && Battle.battleResult != 1) {
            g.setColor(0);
            g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        } else if (闪烁计数-- > 0 && 闪烁计数 % 2 == 0 && Battle.battleResult != 1) {
            if (闪烁计数 < 3) {
            }

            // The counter is post-decremented: startFlash(2, c) sets 4, successive calls leave 3,
            // 2, 1 and 0 and flash on 2 and 0, giving two flash frames with a normal frame between
            // them.
            g.setColor(闪烁颜色);
            g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        } else {
            // 背景颜色
            g.setColor(戰場顏色);
            g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

            int x = 0;
            int y = 0;
            // The pre-decrement with 震动帧数 = 4 shakes on three frames (3, 2, 1) with offsets -3,
            // +3, -3. The counter only advances in this branch.
            if (--震动帧数 > 0) {
                if (横向震动)
                    x = (震动帧数 & 1) == 0 ? 3 : -3;
                if (纵向震动)
                    y = (震动帧数 & 1) == 0 ? 3 : -3;
            }

            // 横向平铺背景图，奇数块镜像
            int width = 战场背景图.getWidth();
            // The column count is a ceiling division. Every odd column is mirrored so neighbouring
            // tiles meet edge to edge, and tiles are anchored to the screen bottom.
            int 列数 = GameScreen.screenWidth / width + (GameScreen.screenWidth % width > 0 ? 1 : 0);
            for (int i = 0; i < 列数; i++) {
                screen.drawImageRegion(战场背景图, 0, 0, 战场背景图.getWidth(), 战场背景图.getHeight(),
                        (i % 2 == 0) ? 0 : screen.buildFlags(true, false), x + i * width,
                        y + GameScreen.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
            }
        }

        Battle.instance.paintUnits();
        绘制横幅(g);
    }

    /**
     * resetState - 清除震动和闪烁状态
     */
    public static void resetState() {
        // Clears shake and flash colour; the flash counter and the blackout flag keep their
        // values.
        震动帧数 = 0;
        纵向震动 = false;
        横向震动 = false;
        闪烁颜色 = 0;
    }

    /**
     * 设置黑屏状态
     * @param 启用 为true时背景绘制为全黑
     */
    public static void setBlackout(boolean 启用) {
        黑屏 = 启用;
    }

    /**
     * 开始震动效果
     * @param horizontal 是否横向震动
     * @param vertical 是否纵向震动
     */
    public static void startShake(boolean horizontal, boolean vertical) {
        // Blocks for 500 ms through ResourceLoader.pause before arming the shake.
        ResourceLoader.pause(500);

        // Four here gives three shaking frames in drawBackground.
        震动帧数 = 4;
        纵向震动 = vertical;
        横向震动 = horizontal;
    }

    /**
     * 开始闪烁效果
     * @param 次数 闪烁的次数
     * @param 颜色 闪烁的颜色
     */
    public static void startFlash(int 次数, int 颜色) {
        // Two counts per flash, since drawBackground only fills on even counts.
        闪烁颜色 = 颜色;
        闪烁计数 = 次数 * 2;
    }

    /**
     * initFog
     */
    public static void initFog() {
        // Particles are built only while 粒子数据 is null. Later calls keep the existing positions.
        if (粒子数据 == null) {
            粒子图片 = ResourceLoader.loadImage("/u_lizi.png");
            // 粒子数量 must already hold the particle count. Each particle holds x, y, tile, horizontal
            // direction and flags.
            粒子数据 = new short[粒子数量][5];
            for (int i = 0; i < 粒子数据.length; i++)
                重置粒子(i);
        }
    }

    /**
     * 重置粒子位置
     */
    private static void 重置粒子(int 序号) {
        // x is random across the area and y random within one area height above it, so particles
        // enter from the top; [3] holds a horizontal direction from randomRange(-1, 1).
        粒子数据[序号][0] = (short) ResourceLoader.randomRange(0, 粒子特效公共X坐标);
        粒子数据[序号][1] = (short) ResourceLoader.randomRange(-粒子特效公共Y坐标, 0);
        粒子数据[序号][2] = (short) ResourceLoader.random(3);
        粒子数据[序号][3] = (short) ResourceLoader.randomRange(-1, 1);
    }

    /**
     * 更新并绘制粒子，超出范围的粒子重新放置
     * @param g 图形对象
     */
    public static void drawFog(Graphics g) {

        // Each frame, a 1 in (30 - tile) chance reverses horizontal direction, and otherwise a 1
        // in 50 chance toggles another pair of flag bits. Then x moves by the direction times
        // randomRange(1, 4) and y by randomRange(2, 2). A particle past the left bound, or far
        // enough down to pass the y range, is re-placed instead of drawn. The rest draw their
        // tile's rectangle from 效果粒子坐标.
        for (int i = 0; i < 粒子数据.length; i++) {
            if (ResourceLoader.random(30 - 粒子数据[i][2]) == 0) {
                if ((粒子数据[i][4] & 8) != 0) {
                    粒子数据[i][4] &= 8;
                    粒子数据[i][4] |= 0x10;
                } else {
                    粒子数据[i][4] &= 0x10;
                    粒子数据[i][4] |= 8;
                }
                粒子数据[i][3] *= -1;
            } else if (ResourceLoader.random(50) == 0) {
                if ((粒子数据[i][4] & 2) != 0) {
                    粒子数据[i][4] &= 2;
                    粒子数据[i][4] |= 4;
                } else {
                    粒子数据[i][4] &= 4;
                    粒子数据[i][4] |= 2;
                }
            }
            粒子数据[i][0] += 粒子数据[i][3] * ResourceLoader.randomRange(1, 4);
            粒子数据[i][1] += ResourceLoader.randomRange(2, 2);

            if (粒子数据[i][0] + 20 < 粒子特效公共最小X坐标
                    || 粒子数据[i][1] + 20 > 粒子特效公共Y坐标) {
                重置粒子(i);
                continue;
            }
            screen.drawImageRegion(粒子图片, 效果粒子坐标[粒子数据[i][2]][0], 效果粒子坐标[粒子数据[i][2]][1], 效果粒子坐标[粒子数据[i][2]][2], 效果粒子坐标[粒子数据[i][2]][3], screen.buildFlags(false, false), 粒子数据[i][0], 粒子数据[i][1], 0);
        }

    }

    /**
     * 设置忙碌状态
     * @param 启用 是否启用忙碌状态
     */
    public static void setHudVisible(boolean 启用) {
        // Enabling sets bit 1 of effectFlags, redraws the scene once, flushes and sleeps 50 ms.
        // Disabling only clears the bit and the flag, without a redraw.
        if (启用) {
            GameState.currentScene.effectFlags |= 1;
            GameState.currentScene.effectsActive = true;
            GameState.currentScene.render(GameState.graphics);
            GameState.screen.flush();
            GameState.sleep(50L);
        } else {
            GameState.currentScene.effectFlags &= ~1;
            GameState.currentScene.effectsActive = false;
        }
    }

    /**
     * 绘制 "继续" 提示
     */
    private static void drawContinuePrompt(Graphics g) {
        drawOutlinedText(g, "继续", 10, GameScreen.screenHeight - 20, 12115, 1035179, 0);
    }

    /**
     * 显示CG画面
     * @param backgroundFlag CG图片编号的相反数，-1时使用另一套颜色和粒子
     * @param cgText CG对应的文字内容，以'|'分行
     */
    public static void showCgScreen(final int backgroundFlag, final String cgText) {
        // Full-screen cut-scene: the image is u_cg followed by -backgroundFlag, so flag -1 loads
        // u_cg1.png. Particles run in mode 6 for -1 and mode 7 otherwise, and the text scrolls up
        // beneath the image. current starts at -20 so the text enters late. After 31 frames
        // current passes 10, and from then on the continue prompt shows and confirm or back ends
        // the screen.
        int[] area = {0, 0, GameScreen.screenWidth, GameScreen.screenHeight};
        initParticles(backgroundFlag == -1 ? 6 : 7, 0, 20, area);
        Graphics g = GameState.graphics;
        // The image area is 166 pixels tall on 320-high screens and 122 otherwise, placed a
        // quarter of the spare height from the top.
        int imgHeight = GameScreen.screenHeight == 320 ? 166 : 122;
        int imgY = (GameScreen.screenHeight - imgHeight) / 4;
        Image cgImage = ResourceLoader.loadImage("/u_cg" + (-backgroundFlag) + ".png");
        String[] lines = ResourceLoader.splitText(cgText, '|', GameScreen.screenWidth - 60);

        int current = -20;
        int maxSteps = 10;
        int textColor = backgroundFlag == -1 ? 6957584 : 21491;
        int textShadowColor = backgroundFlag == -1 ? 16688933 : 6216446;

        // cg图片绘制循环
        while (true) {
            g.setColor(0);
            g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            g.drawImage(cgImage, GameScreen.screenWidth / 2, imgY, Graphics.HCENTER | Graphics.TOP);

            drawScrollList(g, current++, lines, 30, imgY + imgHeight,
                    GameScreen.screenWidth - 60, GameScreen.screenHeight - imgHeight,
                    textColor, textShadowColor);

            drawParticles(g, current);

            // 文字出现一段时间后才可继续
            if (current > maxSteps) {
                drawContinuePrompt(g);
                screen.pollKeys();
                // Both confirm and back end the screen. After that, clearParticles drops the
                // particle data.
                if (screen.canAcceptInput()) {
                    break;
                } else if (screen.isBackPressed()) {
                    break;
                }
                screen.releaseHeldKeys();
            }
            refreshScreen();
        }
        clearParticles();
    }

    /**
     * Re-spawns particle i for particleMode. Modes 0, 6 and 7 start within one area height above
     * the area and fall with dy from randomRange(1, 2). Modes 1 and 2 start within one height
     * below it and rise. Mode 3 starts at the area centre with random speeds. Modes 4 and 5 are
     * not spawned here; drawParticles places them.
     */
    private static void resetParticle(int i) {

        switch (particleMode) {

            case 0:
            case 1:
            case 2:
            case 6:
            case 7:
                particles[i][0] = (short) (particleArea[0] + ResourceLoader.random(particleArea[2]));
                particles[i][2] = (short) ResourceLoader.randomRange(-1, 1);
                if (particleMode != 0 && particleMode != 6 && particleMode != 7) {
                    particles[i][1] = (short) (particleArea[1] + particleArea[3] + ResourceLoader.random(particleArea[3]));
                    particles[i][3] = (short) ResourceLoader.randomRange(-1, -2);
                    break;
                }
                particles[i][1] = (short) (particleArea[1] - particleArea[3] + ResourceLoader.random(particleArea[3]));
                particles[i][3] = (short) ResourceLoader.randomRange(1, 2);
                break;

            case 3:                //从区域中心向四周飞
                particles[i][0] = (short) (particleArea[0] + particleArea[2] / 2);
                particles[i][1] = (short) (particleArea[1] + particleArea[3] / 2);
                particles[i][2] = (short) (ResourceLoader.randomRange(1, 4) * (ResourceLoader.random(1) > 0 ? 1 : -1));
                particles[i][3] = (short) (ResourceLoader.randomRange(1, 4) * (ResourceLoader.random(1) > 0 ? 1 : -1));
                break;
        }

    }

    /**
     * Sets the particle mode, count and area and spawns every particle. cellIndex picks a 10-pixel
     * cell in rows of three, so cellIndex 4 gives (10, 10). This must run before drawParticles,
     * which reads these fields.
     */
    private static void initParticles(int particleType, int cellIndex, int count, int[] area) {
        particleMode = particleType;
        particleCount = count;
        particleArea = area;
        particleCellX = cellIndex % 3 * 10;
        particleCellY = cellIndex / 3 * 10;
        particles = new short[particleCount][4];
        for (int i = 0; i < particleCount; i++)
            resetParticle(i);
    }

    private static void clearParticles() {
        particleArea = null;
        particles = null;
    }



    private static short particleCount2;
    private static int angle;

  /**
   * particleMode picks the motion. Mode 3 drifts and respawns on leaving the box. Modes 0, 1, 2, 6 and
   * 7 drift, each with its own respawn rules. Mode 4 is a rotating ring and mode 5 a mirrored
   * spiral. particles[i] holds x, y, dx and dy; particleArea holds x, y, width and height; a particle
   * counts as 10 pixels square.
   */
  private static void drawParticles(final Graphics g, final int baseAngle) {
      final Image particleImage = ResourceLoader.loadImage("/u_lizi.png");
      for (int i = 0; i < CharacterMenu.particleCount; ++i) {
          switch (CharacterMenu.particleMode) {
              case 3: {
                  CharacterMenu.particles[i][0] += CharacterMenu.particles[i][2];
                  CharacterMenu.particles[i][1] += CharacterMenu.particles[i][3];
                  if (CharacterMenu.particles[i][0] < CharacterMenu.particleArea[0] || CharacterMenu.particles[i][1] < CharacterMenu.particleArea[1] || CharacterMenu.particles[i][0] + 10 > CharacterMenu.particleArea[0] + CharacterMenu.particleArea[2] || CharacterMenu.particles[i][1] + 10 > CharacterMenu.particleArea[1] + CharacterMenu.particleArea[3]) {
                      resetParticle(i);
                      continue;
                  }
                  break;
              }
              case 0:
              case 1:
              case 2:
              case 6:
              case 7: {
                  CharacterMenu.particles[i][0] += CharacterMenu.particles[i][2];
                  // In mode 2 a particle below the area's middle rises 3 pixels instead of moving
                  // by its own dy.
                  if (2 == CharacterMenu.particleMode && CharacterMenu.particles[i][1] > CharacterMenu.particleArea[1] + CharacterMenu.particleArea[3] / 2) {
                      CharacterMenu.particles[i][1] -= 3;
                  } else {
                      CharacterMenu.particles[i][1] += CharacterMenu.particles[i][3];
                  }
                  if (CharacterMenu.particles[i][0] < CharacterMenu.particleArea[0] || CharacterMenu.particles[i][0] + 10 > CharacterMenu.particleArea[0] + CharacterMenu.particleArea[2]) {
                      resetParticle(i);
                      continue;
                  }
                  // particles outside the vertical bounds are not drawn
                  if (CharacterMenu.particles[i][1] < CharacterMenu.particleArea[1]) {
                      // Rising modes 1 and 2 re-spawn once above the top, and falling modes 0, 6
                      // and 7 once past the bottom. Falling particles start above the area, so
                      // they are skipped there until they drift in.
                      if (CharacterMenu.particleMode == 1 || CharacterMenu.particleMode == 2) {
                          resetParticle(i);
                          continue;
                      }
                      continue;
                  } else if (CharacterMenu.particles[i][1] + 10 > CharacterMenu.particleArea[1] + CharacterMenu.particleArea[3]) {
                      if (CharacterMenu.particleMode == 0 || CharacterMenu.particleMode == 6 || CharacterMenu.particleMode == 7) {
                          resetParticle(i);
                          continue;
                      }
                      continue;
                  } else {
                      // Modes 6 and 7 draw one of two fixed sprites chosen by particle parity and
                      // skip the common draw at the end.
                      if (CharacterMenu.particleMode == 6) {
                          if (i % 2 == 0) {
                              CharacterMenu.screen.drawImageRegion(particleImage, 29, 0, 10, 12, 0, CharacterMenu.particles[i][0], CharacterMenu.particles[i][1], 0);
                          } else {
                              CharacterMenu.screen.drawImageRegion(particleImage, 29, 11, 10, 10, 0, CharacterMenu.particles[i][0], CharacterMenu.particles[i][1], 0);
                          }
                          continue;
                      }
                      if (CharacterMenu.particleMode == 7) {
                          if (i % 2 == 0) {
                              CharacterMenu.screen.drawImageRegion(particleImage, 11, 22, 10, 10, 0, CharacterMenu.particles[i][0], CharacterMenu.particles[i][1], 0);
                          } else {
                              CharacterMenu.screen.drawImageRegion(particleImage, 21, 23, 10, 8, 0, CharacterMenu.particles[i][0], CharacterMenu.particles[i][1], 0);
                          }
                          continue;
                      }
                      break;
                  }
              }
              case 4: {
                  // Mode 4 spaces particles round a ring by angle / particleCount and divides the
                  // fixed-point sine and cosine by 6; angle grows each call, so the spacing widens
                  // and starts over after 359.
                  int offsetX = ResourceLoader.sinFixed(baseAngle + i * CharacterMenu.angle / CharacterMenu.particleCount);
                  int offsetY = ResourceLoader.cosFixed(baseAngle + i * CharacterMenu.angle / CharacterMenu.particleCount);
                  offsetX /= 6;
                  offsetY /= 6;
                  CharacterMenu.particles[i][0] = (short) (CharacterMenu.screen.screenWidth / 2 + offsetX - 6);
                  CharacterMenu.particles[i][1] = (short) (CharacterMenu.screen.screenHeight / 2 + offsetY - 6);
                  break;
              }
              case 5: {
                  // Mode 5 places particle i at radius 88 - 3i on a spiral and also draws a copy
                  // mirrored through the centre.
                  final int step = i * 3;
                  final int centerX = CharacterMenu.screen.screenWidth / 2 - 6;
                  final int centerY = CharacterMenu.screen.screenHeight / 2 - 6;
                  CharacterMenu.particles[i][0] = (short) (centerX + (ResourceLoader.sinFixed(baseAngle + step) * (88 - step) >> 8));
                  CharacterMenu.particles[i][1] = (short) (centerY + (ResourceLoader.cosFixed(baseAngle + step) * (88 - step) >> 8));
                  // mirrored copy on the opposite side of the centre
                  CharacterMenu.screen.drawImageRegion(particleImage, CharacterMenu.particleCellX, CharacterMenu.particleCellY, 10, 10, 0, 2 * centerX - CharacterMenu.particles[i][0], 2 * centerY - CharacterMenu.particles[i][1], 0);
                  break;
              }
          }
          CharacterMenu.screen.drawImageRegion(particleImage, CharacterMenu.particleCellX, CharacterMenu.particleCellY, 10, 10, 0, CharacterMenu.particles[i][0], CharacterMenu.particles[i][1], 0);
      }
      // angle cycles 1 to 359 and skips 0, which would put every ring particle on the same point.
      ++CharacterMenu.angle;
      CharacterMenu.angle %= 360;
      if (CharacterMenu.angle == 0) {
          CharacterMenu.angle = 1;
      }
  }


    /**
     * Fades text in over 20 frames, holds it, and fades it out over the last 20 of 60 frames
     * unless keepVisible is set, drawing on black and reading no input. Example: frame 45 uses
     * fade[14], and frame 59 uses fade[0], which is black. The held colour is fade[19], 19/20 of
     * color.
     */
    public static void showAlert(final Graphics g, final String text, final int color, final boolean centered, final boolean keepVisible) {
        final int lineHeight = 24;
        final String[] lines = ResourceLoader.splitText(text, '|', CharacterMenu.screen.screenWidth);
        final int top = (CharacterMenu.screen.screenHeight - lineHeight * lines.length) / 2;
        final int fadeSteps = 20;
        final int[] fade = gradientColors(fadeSteps, 0, color);
        final int frames = 60;
        for (int i = 0; i < frames; ++i) {
            g.setColor(0);
            g.fillRect(0, 0, CharacterMenu.screen.screenWidth, CharacterMenu.screen.screenHeight);
            int textColor;
            if (i < fadeSteps) {
                textColor = fade[i];
            } else if (keepVisible || i < frames - fadeSteps) {
                textColor = fade[fadeSteps - 1];
            } else {
                textColor = fade[frames - i - 1];
            }
            g.setColor(textColor);
            for (int j = 0; j < lines.length; ++j) {
                if (centered) {
                    CharacterMenu.screen.drawStringAligned(g, lines[j], CharacterMenu.screen.screenWidth / 2, top + lineHeight * j, GameScreen.anchorCenter);
                } else {
                    CharacterMenu.screen.drawStringAligned(g, lines[j], (CharacterMenu.screen.screenWidth - 100) / 2, top + lineHeight * j, GameScreen.anchorLeftCenter);
                }
            }
            refreshScreen();
        }
    }

    public static void drawQuake(final Graphics g) {
        // Screen-edge quake. While jitterTicks remain, the offset alternates 0 and 3. Then
        // shakeIndex steps through shakeCount frames with offset shakeStep * shakeIndex, and after
        // the last one every quake field is reset and the quake ends. Example: step 2 and count 3
        // give offsets 0, 2 and 4.
        if (GameState.currentScene.quakeActive) {
            int shake = 0;
            if (GameState.currentScene.jitterTicks > 0) {
                if (GameState.currentScene.jitterTicks % 2 == 0) {
                    shake = 0;
                } else {
                    shake = 3;
                }
                --GameState.currentScene.jitterTicks;
            } else if (GameState.currentScene.shakeIndex < GameState.currentScene.shakeCount) {
                shake = GameState.currentScene.shakeStep * GameState.currentScene.shakeIndex;
                ++GameState.currentScene.shakeIndex;
                if (GameState.currentScene.shakeIndex == GameState.currentScene.shakeCount) {
                    GameState.currentScene.shakeIndex = 0;
                    GameState.currentScene.shakeCount = 0;
                    GameState.currentScene.shakeStep = 0;
                    GameState.currentScene.jitterTicks = 0;
                    GameState.currentScene.quakeActive = false;
                }
            }
            drawCornerDecor(g, shake);
        }
    }

    /**
     * Draws four corner images pushed outward by offset and clipped to the band between the top
     * and bottom bars; when bars are present, the corners sit 10 pixels further out.
     */
    public static void drawCornerDecor(final Graphics g, final int offset) {
        final Image cornerImage = ResourceLoader.loadImage("/u_29.png");
        GameScreen.setClip(g, 0, GameState.currentScene.barHeight, CharacterMenu.screen.screenWidth, CharacterMenu.screen.screenHeight - 2 * GameState.currentScene.barHeight);
        int inset = 0;
        if (GameState.currentScene.barHeight != 0) {
            inset = 10;
        }
        final int top = 0 - offset + GameState.currentScene.barHeight - inset;
        final int right = CharacterMenu.screen.screenWidth + offset;
        final int bottom = CharacterMenu.screen.screenHeight + offset - GameState.currentScene.barHeight + inset;
        CharacterMenu.screen.drawImage(cornerImage, GameScreen.buildFlags(true, false), 0 - offset, top, GameScreen.anchorTopLeft);
        CharacterMenu.screen.drawImage(cornerImage, GameScreen.buildFlags(false, false), right, top, GameScreen.anchorTopRight);
        CharacterMenu.screen.drawImage(cornerImage, GameScreen.buildFlags(true, true), 0 - offset, bottom, GameScreen.anchorBottomLeft);
        CharacterMenu.screen.drawImage(cornerImage, GameScreen.buildFlags(false, true), right, bottom, GameScreen.anchorBottomRight);
        ForumBattleScreen.resetClip();
    }

    /**
     * Yes/no page. Question 0 turns music on with confirm or off with back and returns true either
     * way. Question 1 returns true on confirm and false on back. Only 0 and 1 are valid, since the
     * prompt comes from a two-entry array.
     */
    static boolean askYesNo(final Graphics g, final int question) {
        final String prompt = (new String[] { "\u6253\u5f00\u97f3\u4e50\uff1f", "\u56de\u4e3b\u83dc\u5355\uff1f" })[question];
        while (true) {
            GameScreen.pollKeys();
            if (CharacterMenu.screen.canAcceptInput()) {
                switch (question) {
                    case 0:
                        ResourceLoader.musicOn = true;
                        ResourceLoader.playMusic(ResourceLoader.musicId, ResourceLoader.musicLoop);
                        return true;
                    case 1:
                        return true;
                }
            } else if (CharacterMenu.screen.isBackPressed()) {
                switch (question) {
                    case 0:
                        ResourceLoader.musicOn = false;
                        ResourceLoader.stopMusic();
                        return true;
                    case 1:
                        return false;
                }
            }
            GameScreen.releaseHeldKeys();
            drawIconPanel(g, (byte) 6);
            CharacterMenu.screen.drawMenuItem(g, prompt, CharacterMenu.panelX, CharacterMenu.panelY + 40, CharacterMenu.panelWidth, CharacterMenu.panelHeight - 50, ForumBattleScreen.gradientGold, true, false, -1);
            refreshScreen();
        }
    }

    /**
     * Plays a two-actor cut-in. Each given scene sprite enters from side 0 (left) or 1 (right) to
     * a target near the centre over slideFrames, holds for holdFrames, then keeps moving at the
     * same speed until it passes the far edge, over a black 72-pixel band. A negative index or
     * null sprite counts as finished, and the loop ends when both are. Actors are parked at x
     * 10000 before each frame and at the end. Example: start -40, target 100 and 10 slide frames
     * give x 30 at frame 5.
     */
    public static void startEffect(final int actorIndex1, final int offsetY1, final int extraY1, final int side1, final int targetOffsetX1, final int animation1, final boolean mirrored1, final int enterStart1, final int slideFrames1, final int holdFrames1, final int actorIndex2, final int offsetY2, final int extraY2, final int side2, final int targetOffsetX2, final int animation2, final boolean mirrored2, final int enterStart2, final int slideFrames2, final int holdFrames2) {
        final int bandHeight = 72;
        int edgeX = 0;
        int startX1 = 0;
        int startX2 = 0;
        int targetX1 = 0;
        int targetX2 = 0;
        Actor actor = null;
        if (actorIndex1 >= 0) {
            actor = GameState.currentScene.sprites[actorIndex1];
        }
        if (actor != null) {
            actor.setAnimation(animation1, true);
            actor.flipX = mirrored1;
            actor.posY = CharacterMenu.screen.screenHeight / 2 + offsetY1 + extraY1;
            if (side1 == 0) {
                edgeX = 0 - actor.getCurRight();
            } else {
                edgeX = CharacterMenu.screen.screenWidth - actor.getCurLeft();
            }
            startX1 = edgeX;
            targetX1 = CharacterMenu.screen.screenWidth / 2 + targetOffsetX1;
            if (targetOffsetX1 > 0) {
                // A positive target offset that would push the actor's right edge past the screen
                // is pulled back by the overflow; otherwise the target is pushed right only when
                // the right edge would sit left of 0.
                if (targetX1 + actor.getCurRight() > CharacterMenu.screen.screenWidth) {
                    targetX1 -= targetX1 + actor.getCurRight() - CharacterMenu.screen.screenWidth;
                }
            } else if (targetX1 + actor.getCurRight() < 0) {
                targetX1 -= targetX1 + actor.getCurRight();
            }
        }
        Actor actor2 = null;
        if (actorIndex2 >= 0) {
            actor2 = GameState.currentScene.sprites[actorIndex2];
        }
        if (actor2 != null) {
            actor2.setAnimation(animation2, true);
            actor2.flipX = mirrored2;
            actor2.posY = CharacterMenu.screen.screenHeight / 2 + bandHeight + offsetY2 + extraY2;
            if (side2 == 0) {
                edgeX = 0 - actor2.getCurRight();
            } else {
                edgeX = CharacterMenu.screen.screenWidth - actor2.getCurLeft();
            }
            startX2 = edgeX;
            targetX2 = CharacterMenu.screen.screenWidth / 2 + targetOffsetX2;
            if (targetOffsetX2 > 0) {
                if (targetX2 + actor2.getCurRight() > CharacterMenu.screen.screenWidth) {
                    targetX2 -= targetX2 + actor2.getCurRight() - CharacterMenu.screen.screenWidth;
                }
            } else if (targetX2 + actor2.getCurRight() < 0) {
                targetX2 -= targetX2 + actor2.getCurRight();
            }
        }
        boolean firstDone = false;
        boolean secondDone = false;
        int frame = 0;
        // each actor slides in, holds, then slides out past the far edge
        while (true) {
            firstDone = true;
            secondDone = true;
            if (null != actor) {
                actor.posX = 10000;
            }
            if (null != actor2) {
                actor2.posX = 10000;
            }
            ForumBattleScreen.drawMain(CharacterMenu.graphics);
            if (null != actor) {
                firstDone = false;
                CharacterMenu.screen.drawRectColored(CharacterMenu.graphics, 0, CharacterMenu.screen.screenHeight / 2 + offsetY1 - bandHeight, CharacterMenu.screen.screenWidth, bandHeight, true, 0);
                if (frame >= enterStart1 && frame < enterStart1 + slideFrames1) {
                    actor.posX = startX1 + (targetX1 - startX1) * (frame - enterStart1) / slideFrames1;
                    actor.render(CharacterMenu.graphics);
                } else if (frame >= enterStart1 + slideFrames1 && frame < enterStart1 + slideFrames1 + holdFrames1) {
                    actor.posX = targetX1;
                    actor.render(CharacterMenu.graphics);
                } else if (frame >= enterStart1 + slideFrames1 + holdFrames1) {
                    // The exit reuses the slide's per-frame step, (target - start) / slideFrames
                    // with integer division.
                    actor.posX = targetX1 + (frame - (enterStart1 + slideFrames1 + holdFrames1)) * ((targetX1 - startX1) / slideFrames1);
                    actor.render(CharacterMenu.graphics);
                    if (side1 == 0) {
                        if (actor.posX + actor.getCurLeft() > CharacterMenu.screen.screenWidth) {
                            firstDone = true;
                        }
                    }
                    if (side1 == 1) {
                        if (actor.posX + actor.getCurRight() < 0) {
                            firstDone = true;
                        }
                    }
                }
            }
            if (null != actor2) {
                secondDone = false;
                CharacterMenu.screen.drawRectColored(CharacterMenu.graphics, 0, CharacterMenu.screen.screenHeight / 2 + offsetY2, CharacterMenu.screen.screenWidth, bandHeight, true, 0);
                if (frame >= enterStart2 && frame < enterStart2 + slideFrames2) {
                    actor2.posX = startX2 + (targetX2 - startX2) * (frame - enterStart2) / slideFrames2;
                    actor2.render(CharacterMenu.graphics);
                } else if (frame >= enterStart2 + slideFrames2 && frame < enterStart2 + slideFrames2 + holdFrames2) {
                    actor2.posX = targetX2;
                    actor2.render(CharacterMenu.graphics);
                } else if (frame >= enterStart2 + slideFrames2 + holdFrames2) {
                    actor2.posX = targetX2 + (frame - (enterStart2 + slideFrames2 + holdFrames2)) * ((targetX2 - startX2) / slideFrames2);
                    actor2.render(CharacterMenu.graphics);
                    if (side2 == 0) {
                        if (actor2.posX + actor2.getCurLeft() > CharacterMenu.screen.screenWidth) {
                            secondDone = true;
                        }
                    }
                    if (side2 == 1) {
                        if (actor2.posX + actor2.getCurRight() < 0) {
                            secondDone = true;
                        }
                    }
                }
            }
            refreshScreen();
            if (firstDone && secondDone) {
                break;
            }
            ++frame;
        }
        if (null != actor) {
            actor.posX = 10000;
        }
        if (null != actor2) {
            actor2.posX = 10000;
        }
    }

    /**
     * x and y go into overlayOffsetX and overlayOffsetY, which updateOverlay uses as offsets from the
     * screen centre. Call this first, because updateOverlay also reads overlayImage.
     */
    public static void startOverlay(final int x, final int y) {
        overlayImage = ResourceLoader.loadImage("/speedImg.png");
        overlayOffsetX = x;
        overlayOffsetY = y;
    }

    /**
     * Draws overlayImage four times at the offset centre point with MIDP anchors RIGHT|BOTTOM,
     * LEFT|BOTTOM, RIGHT|TOP and 0, so the four mirrored copies form quadrants meeting at that
     * point.
     */
    public static void updateOverlay() {
        CharacterMenu.screen.drawImage(CharacterMenu.overlayImage, GameScreen.buildFlags(true, false), CharacterMenu.screen.screenWidth / 2 + CharacterMenu.overlayOffsetX, CharacterMenu.screen.screenHeight / 2 + CharacterMenu.overlayOffsetY, 0x0 | 0x8 | 0x20);
        CharacterMenu.screen.drawImage(CharacterMenu.overlayImage, GameScreen.buildFlags(false, false), CharacterMenu.screen.screenWidth / 2 + CharacterMenu.overlayOffsetX, CharacterMenu.screen.screenHeight / 2 + CharacterMenu.overlayOffsetY, 0x0 | 0x4 | 0x20);
        CharacterMenu.screen.drawImage(CharacterMenu.overlayImage, GameScreen.buildFlags(true, true), CharacterMenu.screen.screenWidth / 2 + CharacterMenu.overlayOffsetX, CharacterMenu.screen.screenHeight / 2 + CharacterMenu.overlayOffsetY, 0x8 | 0x10);
        CharacterMenu.screen.drawImage(CharacterMenu.overlayImage, GameScreen.buildFlags(false, true), CharacterMenu.screen.screenWidth / 2 + CharacterMenu.overlayOffsetX, CharacterMenu.screen.screenHeight / 2 + CharacterMenu.overlayOffsetY, 0);
    }

    /**
     * Shows a control tip as a message box. tipIndex maps slots 0 to 11 to tip kinds, and kinds 0
     * to 4 pick tips 8, 9, 10, 16 and 17; slots mapped to -1 show the placeholder text. slot must
     * be 0 to 11.
     */
    public static void showPanel(final Graphics graphics, final int slot) {
        final String[] tips = { "\u70b9\u51fb\u6e38\u620f\u5c4f\u5e55\u5de6\u4e0a\u65b9\u2018\u6280\u80fd\u2019\uff1a\u6280\u80fd\u5347\u7ea7",
                "\u70b9\u51fb\u6e38\u620f\u5c4f\u5e55\u5de6\u4e0a\u89d2\uff1a\u4efb\u52a1\u63d0\u793a",
                "\u70b9\u51fb\u6e38\u620f\u5c4f\u5e55\u53f3\u4e0a\u89d2\uff1a\u5207\u6362\u98de\u884c\u72b6\u6001",
                "\u70b9\u51fb\u6e38\u620f\u5c4f\u5e55\u5de6\u4e0b\u89d2\uff1a\u8fdb\u5165\u5546\u57ce/\u786e\u5b9a\u64cd\u4f5c",
                "\u70b9\u51fb\u6e38\u620f\u5c4f\u5e55\u53f3\u4e0b\u89d2\uff1a\u89d2\u8272\u5c5e\u6027\u7cfb\u7edf/\u53d6\u6d88\u64cd\u4f5c",
                "A\u952e\u6216\u70b9\u51fb\u6e38\u620f\u5c4f\u5e55\u5de6\u4e0a\u89d2\uff1a\u4efb\u52a1\u63d0\u793a",
                "B\u952e\u6216\u70b9\u51fb\u6e38\u620f\u5c4f\u5e55\u53f3\u4e0a\u89d2\uff1a\u5207\u6362\u98de\u884c",
                "C\u952e\u6216\u70b9\u51fb\u6e38\u620f\u5c4f\u5e55\u5de6\u4e0a\u65b9\u2018\u6280\u80fd\u2019\uff1a\u6280\u80fd\u5347\u7ea7",
                "1\u952e\uff1a\u6280\u80fd\u5347\u7ea7", "7\u952e\uff1a\u4efb\u52a1\u63d0\u793a",
                "9\u952e\uff1a\u5207\u6362\u98de\u884c",
                "1\u952e\u6216\u70b9\u51fb\u6e38\u620f\u5c4f\u5e55\u5de6\u4e0a\u65b9\u2018\u6280\u80fd\u2019\uff1a\u6280\u80fd\u5347\u7ea7",
                "7\u952e\u6216\u70b9\u51fb\u6e38\u620f\u5c4f\u5e55\u5de6\u4e0a\u89d2\uff1a\u4efb\u52a1\u63d0\u793a",
                "9\u952e\u6216\u70b9\u51fb\u6e38\u620f\u5c4f\u5e55\u53f3\u4e0a\u89d2\uff1a\u5207\u6362\u98de\u884c",
                "\u5de6\u8f6f\u952e\u6216\u70b9\u51fb\u6e38\u620f\u5c4f\u5e55\u5de6\u4e0b\u89d2\uff1a\u8fdb\u5165\u5546\u57ce/\u786e\u5b9a\u64cd\u4f5c",
                "\u53f3\u8f6f\u952e\u6216\u70b9\u51fb\u5c4f\u5e55\u6e38\u620f\u5c4f\u5e55\u53f3\u4e0b\u89d2\uff1a\u89d2\u8272\u5c5e\u6027\u7cfb\u7edf/\u53d6\u6d88\u64cd\u4f5c",
                "\u5de6\u8f6f\u952e\uff1a\u8fdb\u5165\u5546\u57ce/\u786e\u5b9a\u64cd\u4f5c",
                "\u53f3\u8f6f\u952e\uff1a\u89d2\u8272\u5c5e\u6027\u7cfb\u7edf/\u53d6\u6d88\u64cd\u4f5c" };
        final int[] tipIndex = { -1, 0, -1, -1, -1, -1, -1, 1, -1, 2, 3, 4 };
        final int tipSkill = 0;
        final int tipTask = 1;
        final int tipFly = 2;
        final int tipShop = 3;
        final int tipStatus = 4;
        String tip = "空";
        switch (tipIndex[slot]) {
            case 0: {
                tip = tips[8];
                break;
            }
            case 1: {
                tip = tips[9];
                break;
            }
            case 2: {
                tip = tips[10];
                break;
            }
            case 3: {
                tip = tips[16];
                break;
            }
            case 4: {
                tip = tips[17];
                break;
            }
        }
        showInfo(tip);
    }

    static {
        // Static initialisers run in textual order, so rewardTotal and rewardBonus, set here, are
        // set to 0 again by their declarations that follow this block.
        CharacterMenu.backgroundColor = 15654848;
        CharacterMenu.remainingWidth = 0;
        CharacterMenu.remainingHeight = 0;
        CharacterMenu.damageCap = 10000;
        CharacterMenu.enabled = true;
        CharacterMenu.bannerImage = null;
        CharacterMenu.actionCounter = 0;
        rewardTotal = 0;
        rewardBonus = 0;
    }
    public static int rewardTotal   = 0;
      public static int rewardBonus   = 0;

    /**
     * Overlay image and centre offsets used by updateOverlay; helpTopAligned and helpLines are
     * read by drawHelpLines.
     */
    public static Image                        overlayImage;
    public static int                          overlayOffsetX;
    public static int                          overlayOffsetY;
    public static boolean                      helpTopAligned;
    public static String[]                     helpLines;

    /**
     * placement 0 puts the help in the top half, and 1 or any negative value puts it in the bottom half; 2
     * and above are ignored. A null text clears the lines.
     */
    public static void showTitle(int placement, String text) {
        if (placement < 2) {
            helpTopAligned = (placement == 0);

            if (text != null && text != "") {
                helpLines =
                    ResourceLoader.splitText(text, '|',
                        CharacterMenu.screen.screenWidth - 10);
            } else {
                helpLines = null;
            }

            // drawHelpLines blocks until every group has scrolled through.
            drawHelpLines();
        }
    }

  /**
   * Scrolls the lines upward in groups of four through a four-line window 10 pixels above or below
   * mid-screen, blocking for windowHeight frames per group.
   */
  public static void drawHelpLines() {
    if (helpLines == null) {
      return;
    }
    // startY is where the black half-screen backing starts; the four-line window sits 10 pixels
    // above or below mid-screen.
    int y = helpTopAligned ? 0 :
        CharacterMenu.screen.screenHeight / 2;
    final int startY = y;
    int windowY;
    if (helpTopAligned) {
      final int margin = 10;
      y = CharacterMenu.screen.screenHeight / 2 - margin - 4 * (CharacterMenu.screen.glyphHeight + 2);
    } else {
      final int margin = 10;
      y = CharacterMenu.screen.screenHeight / 2 + margin;
    }
    windowY = y;
    final int windowHeight = 4 * (CharacterMenu.screen.glyphHeight + 2) - 2;
    final int speed = 1;
    // Each group of four takes windowHeight frames. Lines i - 4 to i + 3 are drawn at windowY +
    // windowHeight - j plus their row offset, so group i rises from the window's bottom while the
    // previous group leaves through the top. Example: glyphHeight 12 gives a 54-pixel window and
    // 54 frames per group.
    for (int i = 0; i < helpLines.length; i=i+4) {
        if (i >= helpLines.length) {
            continue;
        }
        for (int j = 0; j < windowHeight / speed; ++j) {
            ForumBattleScreen.drawSceneUpdate(graphics,
                GameState.currentScene, false);
            CharacterMenu.screen.drawRectColored(graphics, 0,
                startY, CharacterMenu.screen.screenWidth,
                CharacterMenu.screen.screenHeight / 2, true, 0);

            for (int k = i - 4; k < (helpLines.length) &&
                k < i + 4; ++k) {
                graphics.setColor(0xdada);
                CharacterMenu.screen.setClip(graphics, 0, windowY,
                    CharacterMenu.screen.screenWidth, windowHeight);

                if (k >= 0) {
                  CharacterMenu.screen.drawStringAligned(graphics,
                      helpLines[k],
                      CharacterMenu.screen.screenWidth / 2,
                      windowY + windowHeight - j * speed +
                          (k - i) *
                              (CharacterMenu.screen
                                 .glyphHeight + 2),
                      1 | 16);
                }

                CharacterMenu.screen.setClip(graphics, 0, 0,
                    CharacterMenu.screen.screenWidth,
                    CharacterMenu.screen.screenHeight);
            }
            refreshScreen();
        }
    }
  }

}
