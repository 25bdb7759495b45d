/*
 * Draws the game's shared interface pieces (framed and gradient panels, soft-key labels, scrolling
 * and marquee text, glyph-sheet numbers, scroll bars, paged lists, stat dialogs, hero and monster
 * gauges) and runs the online score board, opponent picker and challenge battle. Drawing methods
 * share static scratch state: alignOrigin leaves its answer in drawX and drawY for the caller to
 * read at once, and the scrolling-text routines keep their position in static fields from frame to
 * frame. The online part creates one listener instance and one MBoxClient in ensureClient. The
 * client reports back through notify, which fills replyMessage or a player array, while the
 * blocking loops in connectAndFetchRank, chooseOpponent and challengePlayer sleep and poll those
 * fields until they change or a try limit runs out.
 */
import com.tencent.mbox.MBoxClient;
import com.tencent.mbox.cp.InfoListener;
import com.tencent.mbox.cp.OppUserInfo;
import com.tencent.mbox.cp.PlayerInfo;
import com.tencent.mbox.cp.ResponseInfo;
import com.tencent.mbox.cp.UserInfo;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 论坛/战斗/排行相关界面绘制。
 */
public class ForumBattleScreen implements InfoListener {
    /** 所属游戏屏幕实例，提供布局API。 */
    public static GameScreen layout = GameState.screen;

    /**
     * The central panel is at most 176 wide and 220 high and is centred on screen. Example: a
     * 240x320 screen gives panelX 32 and panelY 50, so rightEdge is 208 and bottomEdge 270.
     */
    public static final int panelWidth = Math.min(176, GameScreen.screenWidth);
    public static final int panelHeight = GameScreen.screenHeight >= 220 ? 220 : GameScreen.screenHeight;
    public static final int panelX = (GameScreen.screenWidth - panelWidth) / 2;
    public static final int panelY = (GameScreen.screenHeight - panelHeight) / 2;
    /**
     * Height of the panel beyond 204 pixels: 16 for a full 220-pixel panel, and 0 once the screen
     * is 204 or shorter.
     */
    public static final int extraHeight = panelHeight > 204 ? panelHeight - 204 : 0;
    public static final int rightEdge = panelX + panelWidth;
    public static final int bottomEdge = panelY + panelHeight;
    public static int bgColor = 0xFAD7A5;

    /**
     * Two-colour sets used as nested border rings, outer colour first. The last four rows repeat
     * the first four, and the four arrays below hold the same pairs under names.
     */
    public static final int[][] gradientColors = {
            {0x000000, 0xFFFFFF},
            {0x000000, 0xF8B300},
            {0x000000, 0x8CD6D6},
            {0x401C0D, 0xFFF6E2},
            {0x000000, 0xFFFFFF},
            {0x000000, 0xF8B300},
            {0x000000, 0x8CD6D6},
            {0x401C0D, 0xFFF6E2}};
    public static final int[] gradientWhite = {0x000000, 0xFFFFFF};
    public static final int[] gradientGold = {0x000000, 0xF8B300};
    public static final int[] gradientBlue = {0x000000, 0x8CD6D6};
    public static final int[] gradientPink = {0x401C0D, 0xFFF6E2};

    /**
     * Bottom bar height: two small-font lines plus 12, but never under 49. Example: a font 20 high
     * gives 52, and a font 14 high gives the floor of 49.
     */
    public static final int titleHeight = GameScreen.smallFont.getHeight() * 2 + 12 > 49
            ? GameScreen.smallFont.getHeight() * 2 + 12 : 49;

    public static int rowHeight = 61;

    public static int iconSize = 21;

    public static int labelWidth = 128 + 9;

    public static int[] tipColors = {0x8D8A72, 0x8C2604, 0};

    public static int buttonHeight = 33;

    /**
     * Text and wrapped lines of the text being scrolled. drawScrollText and drawScrollTextCore
     * both use these fields, so a change of text in one resets the other.
     */
    public static String currentText;
    public static String[] currentLines;
    /**
     * textScroll is the pixel offset into drawScrollText's cycle, holdFrames counts frames spent
     * on a fully shown line, and scrollCycle is the cycle length in pixels.
     */
    public static int textTick = 0;
    public static int holdFrames = 0;
    public static int scrollCycle = 0;
    public static int textScroll = 0;
    /**
     * Page state for drawScrollTextCore: index of the first line on the current page, frames left
     * to hold the page, and the line count and width its wrapping was done for.
     */
    private static int firstLine = 0;
    private static int pauseFrames = 0;
    private static int lastViewLines = 0;
    private static int lastWidth = 0;
    /**
     * Pixels the page has slid upward during the current scroll step, from 0 up to the view
     * height.
     */
    private static int scrollPos = 0;
    /**
     * drawMarquee compares against this by reference, so any other String object restarts the
     * marquee, even one with equal contents.
     */
    public static String lastScrollText = "";
    public static int scrollCounter = 0;
    public static int scrollPeriod = 0;

    private static final String[] tabLabels = {"状态", "装备", "行囊", "任务"};

    public static final int[] typeCodes = {0, 99, 1, 4, 5};

    private static final int[] panelColors = {0x4F2A09, 0xFFFFFF, 0xC87A01};

    private static final int[] buttonColors = {0xFFFFFF, 0x6B0102};

    /**
     * Soft-key labels picked by drawButtonLabel's index. drawInfoCard uses 0 and 1, and
     * drawStatDialog uses 5 and 1.
     */
    private static final String[] buttonLabels = {
            "确定", "取消", "返回", "查看",
            "技能", "装备", "购买", "免费下载",
            "退出"};

    /** 单色平铺块缓存，首元素即当前颜色 */
    public static int[] tileCache;

    private static final int[] titleColors = {0xE1EBBE, 0x4F5E3C, 0xABBE6F};
    private static final int[] defaultBorderColors = {0xD29718, 0xF4D4BC};

    /**
     * State bytes. drawCheckArrows passes stateDisabled (2) as the icon column of the tab sheet,
     * so its arrows come from column 2 of that sheet.
     */
    public static byte stateNormal = 0;
    public static byte stateSelected = 1;
    public static byte stateDisabled = 2;
    public static byte stateHidden = 3;
    public static byte stateAll = 12;

    private static final int[] gradientPurple = {0x9D8B3C, 0xF9D686};
    private static int[] shadeColors = {0x080708, 0x191518, 0x261F23};

    public static final int[] highlightColors = {0xFF8800, 0xFFFFC1};

    /**
     * Glyph cell width and height for each glyph sheet, parallel to imagePaths: row i sizes the
     * glyphs in imagePaths[i]. Both tables have 12 entries.
     */
    public static final byte[][] slotSizes = {
            {6, 7}, {5, 7}, {6, 7}, {6, 7}, {5, 7}, {5, 7},
            {6, 8}, {16, 20}, {21, 40}, {16, 20}, {16, 20}, {17, 19}};

    private static final String[] imagePaths = {
            "/u_6.png", "/u_11.png", "/u_12.png", "/u_13.png", "/u_14.png",
            "/u_5.png", "/u_40.png", "/u_numlose.png", "/u_numbh.png",
            "/u_numadd.png", "/u_numaddmp.png", "/u_bat.png"
    };

    /**
     * Output of alignOrigin: the top-left corner of the last box aligned. Every call overwrites
     * it, so callers copy it into locals before the next call.
     */
    public static int drawX = 0;

    public static int drawY = 0;

    private static final int[] tabColorsA = {0x4F2A09, 0xF9D686, 0xD4B598, 0x9D8B3C};

    private static final int[] tabColorsB = {0x4F2A09, 0xF9D686, 0xD4B598, 0xFFDA9C};

    private static final int[] rowColors = {
            0xFFF66D, 0x541A05, 0x541A05, 0x541A05, 0x541A05, 0xB0904A};

    private static final int[][] headerColors = {
            {0xBC2C1E, 0xBC2C1E, 0x9C0E00, 0x9C0E00},
            {0x18B1C1, 0x18B1C1, 0x008D9C, 0x037B88},
            {0x7532C9, 0x7532C9, 0x5719A7, 0x381B5B}
    };

    public static final int[] progressColors = {0xC46503, 0x18090A};

    /**
     * Bounds of the list area, written by the three-row drawChoiceList and by chooseOpponent.
     */
    public static int listX = 0;

    public static int listY = 0;

    public static int listWidth = 0;

    public static int listHeight = 0;

    public static final String[] heroNames = {"端木袭", "叶媚儿", "陆小凤"};

    public static final String[] statNames = {"低攻", "高攻", "生命", "精气", "防御", "暴击", "闪避"};

    public static int shadowColor = 0x641B20;

    public static int lineGap = 18;

    public static int[] levelColors = {0x01261F, 0x9DE459};

    public static int dimColor = 0x18090A;

    public static int dialogIndex = 0;

    public static int dialogState = 0;

    private static final int[] statusColors = {0xFFFFFF, 0xFF0000, 0x00FF00};

    public static final int[] textColors = {0xFFFFFF, 0x73360E};

    public static final int[] selectedTextColors = {0xFFFFFF, 0xBB4A00};

    private static final int[] cardColors = {0xFFFFFF, 0xA1653D};

    private static final int[] tipBackColors = {0x000000, 0xA1653D};

    private static final int[] rankColors = {0x130701, 0xA1663D};

    private static final int[] hintBackColors = {0x8E1000, 0xFFDA9C};

    private static final int[] hintColors = {0x164046, 0xFFA425};

    private static final int[] barColors = {0x884702, 0x987356};

    private static final int[] borderColors = {0x884702, 0x673014};

    public static final int[] dividerColors = {0x1E0B01, 0x884702};

    private static final int[] focusColors = {0x884702, 0x1E0B01};

    private static final int[] listColors = {0x884702, 0x987456};

    private static final int[] menuColors = {0xEFC417, 0x1E0B01};

    private static final int[] menuTextColors = {0xEFC417, 0x673014};

    private static final int[] disabledColors = {0xD29718, 0x1E0B01};

    public static final int[] panelBorderColors = {0xC4A389, 0x987456};

    private static final int[] battleColors = {0x261102, 0x8A4500};

    public static final int[] windowColors = {0x281402, 0xC4A389, 0x884522};

    public static final int[] itemColors = {0x1E0B01, 0x884702, 0x1E0B01};

    public static final int[] pillColors = {0x281302, 0xF4D4BC, 0xD7BE93};

    public static final int[] iconColors = {0xEFC417, 0x884702, 0x987456};

    static final int[] allRankColors = {0x01261F, 0x9DE459, 0x18090A};

    private static final int[] goldColors = {0xC46503, 0x18090A};

    public static byte alignMode = 0;

    private static final int[] rareColors = {0x072B37, 0x294A53};

    private static final int[] sideColors = {0x06381D, 0x82CF4B};

    private static final int[] gradeColors = {0xEBFFA3, 0xA47400};

    /**
     * Set back to 1 by resetStateFlag.
     */
    private static byte stateFlag = 1;

    /**
     * Result of the last runBattle: true after a win. runUploadLoop sends result code 2 when it is
     * set and 1 otherwise.
     */
    public static boolean battleWon = false;

    /**
     * Opponent details copied by runBattle from the client's opponent info. hasOpponent is set
     * only when that info has a non-empty nickname.
     */
    public static boolean hasOpponent = false;
    public static String opponentName = "";
    public static int opponentScore = 0;
    public static String opponentUid = "";
    public static boolean inBattle = false;

    public static String myName = "";
    public static int myScore = 0;
    /**
     * opponentFarAhead and myFarAhead mean a score gap above 20 percent of the player's own score;
     * opponentStronger means any gap in the opponent's favour.
     */
    public static boolean opponentStronger = false;
    public static boolean opponentFarAhead = false;
    public static boolean myFarAhead = false;
    /**
     * Created once in ensureClient and reused by every online method.
     */
    public static MBoxClient mboxClient = null;
    /**
     * Response text set by notify for events 3, 4, 10 and 12 when they succeed. The waiting loops
     * clear it to null before a request and poll until it is filled.
     */
    public static String replyMessage = null;
    /**
     * Score board rows taken from the server reply. Each row is then split on '|', its first field
     * being the score and its second the nickname.
     */
    public static String[] rankRows = null;
    /**
     * The listener that the client calls back. notify runs on this object, but it writes only
     * static fields.
     */
    public static ForumBattleScreen instance = null;
    /**
     * Menu text for runUploadLoop, with items separated by '|'. Item 0 uploads the score and item
     * 1 opens the forum page.
     */
    public static String uploadMenuItems = "积分上传|查询积分";

    public static String lastNotice = "";
    /**
     * Login state read from the client. runUploadLoop compares it before and after an upload to
     * tell whether the upload logged the player in.
     */
    public static boolean loggedIn = false;
    public static int score = 0;
    public static boolean uploading = false;
    /**
     * Player lists, one per opponent tab. Each stays null until notify fills it, and that null is
     * what the polling loops wait on. currentPlayers points at the list on screen.
     */
    public static PlayerInfo[] nearPlayers = null;
    public static PlayerInfo[] friendPlayers = null;
    public static PlayerInfo[] enemyPlayers = null;
    public static PlayerInfo[] weekPlayers = null;
    public static PlayerInfo[] currentPlayers = null;
    /**
     * Tells notify which of the four player arrays the next player-info reply belongs in: 0 near,
     * 1 friends, 2 enemies, 3 weekly.
     */
    public static int rankTab = 0;

    /**
     * challenging is true while challengePlayer waits for the server. challengeAccepted is set by
     * notify on a successful event 9 and tells runUploadLoop a target was chosen.
     */
    public static boolean challenging = false;
    public static boolean challengeAccepted = false;

    private int lastEvent = -1;

    /**
     * Draws the current scene for this frame, advancing its sprite animations as it does.
     */
    public static void drawMain(Graphics g) {
        drawScene(g, GameState.currentScene);
    }

    public static void drawScene(Graphics g, Scene scene) {
        drawSceneUpdate(g, scene, true);
    }

    public static void drawSceneUpdate(Graphics g, Scene scene, boolean updateAnim) {
        // A scene missing its map or image sets is skipped without drawing. With updateAnim false, the
        // scene is redrawn without advancing any sprite.
        if (scene == null || scene.map == null || scene.imageSets == null) {
            return;
        }
        if (updateAnim) {
            scene.updateAnimations();
        }
        scene.render(g);
    }

    /**
     * Draws a one-line tip box at the left edge, directly above the bottom bar, and then the bar
     * itself. The width counts at least 3 characters. Example: a 5-character tip with cjkCharWidth
     * 12 gives a box 70 wide, and a 1-character tip still gets 46.
     */
    public static void drawTipBox(Graphics g, String tips) {
        int charCount = tips.length() < 3 ? 3 : tips.length();
        int boxWidth = charCount * layout.cjkCharWidth + 5 + 5;
        int boxHeight = layout.glyphHeight + 5 + 5;
        int boxX = 0;
        int boxY = GameScreen.screenHeight - titleHeight - boxHeight;
        layout.tileBackgroundB(g, boxX, boxY, boxWidth, boxHeight);
        CharacterMenu.drawRaisedBox(g, boxX, boxY, boxWidth, boxHeight);
        layout.drawMenuItemText(g, tips, boxX, boxY, boxWidth, boxHeight, 0xFFFFFF, true, false, -1);
        drawBottomBar(g);
    }

    /**
     * Outlines a rectangle whose corners are cut by diagonals offset + 1 pixels long. w and h drop
     * by one first, so x + w and y + h are the last pixel column and row inside the box, not one
     * past it.
     */
    public static void drawRoundRect(Graphics g, int color, int offset, int x, int y, int w, int h) {
        w -= 1;
        h -= 1;
        g.setColor(color);
        g.drawLine(x + offset + 1, y, x + w - offset - 1, y);
        g.drawLine(x + offset + 1, y + h, x + w - offset - 1, y + h);
        g.drawLine(x, y + offset + 1, x, y + h - offset - 1);
        g.drawLine(x + w, y + offset + 1, x + w, y + h - offset - 1);

        g.drawLine(x + offset + 1, y, x, y + offset + 1);
        g.drawLine(x + w - offset - 1, y, x + w, y + offset + 1);
        g.drawLine(x, y + h - offset - 1, x + offset + 1, y + h);
        g.drawLine(x + w, y + h - offset - 1, x + w - offset - 1, y + h);
    }

    /**
     * Draws one ring per colour, each inset one pixel more, with colors[0] outermost. When fill is
     * set, the last colour also fills the space inside the innermost ring. Example: 3 colours on a
     * 50x20 box fill 46x16 at (x + 2, y + 2).
     */
    public static void drawGradientRect(Graphics g, int[] colors, boolean fill, int x, int y, int w, int h) {
        int count = colors.length;
        if (fill) {
            g.setColor(colors[count - 1]);
            g.fillRect(x + count - 1, y + count - 1, w - 2 * (count - 1), h - 2 * (count - 1));
        }
        for (int i = 0; i < count; i++) {
            drawBorderBox(g, colors[i], x + i, y + i, w - 2 * i, h - 2 * i);
        }
    }

    /**
     * Drawing the outline with corner offsets 1 and 0 on top of each other doubles the diagonal at
     * each corner, so the rounded corner has no gaps.
     */
    public static void drawBorderBox(Graphics g, int color, int x, int y, int w, int h) {
        drawRoundRect(g, color, 1, x, y, w, h);
        drawRoundRect(g, color, 0, x, y, w, h);
    }

    /**
     * Tiles one more image than divides evenly on each axis so the remainder is covered, and the
     * clip trims the excess. Example: a 50-pixel width with a 16-pixel image draws 4 columns (64
     * pixels), clipped to 50.
     */
    private static void fillTiledImage(Graphics g, Image img, int rx, int ry, int rw, int rh) {
        int imgW = img.getWidth();
        int imgH = img.getHeight();
        int tilesX = rw / imgW + 1;
        int tilesY = rh / imgH + 1;
        layout.setClip(g, rx, ry, rw, rh);
        for (int i = 0; i < tilesX; i++) {
            for (int j = 0; j < tilesY; j++) {
                g.drawImage(img, rx + i * imgW, ry + j * imgH, 0);
            }
        }
        layout.restoreClip(g);
    }

    /**
     * Frames the full-width band titleHeight tall along the bottom of the screen.
     */
    public static void drawBottomBar(Graphics g) {
        CharacterMenu.drawDialogFrame(0, GameScreen.screenHeight - titleHeight, GameScreen.screenWidth, titleHeight);
    }

    /**
     * Restores the full-screen clip on the shared GameState.graphics, not on whatever Graphics the
     * caller drew with.
     */
    public static void resetClip() {
        layout.setClip(GameState.graphics, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * Shows one line at a time in a window h high and slides to the next line. Lines come from
     * splitting text on '|' and wrapping to w. Null text draws nothing.
     */
    public static void drawScrollText(Graphics g, String text, int x, int y, int w, int h, int color) {
        if (text == null) {
            return;
        }
        int holdLimit = 15;
        int scrollSpeed = 2;
        // With a 2-pixel step, textScroll is always even, so an odd h would never land on a
        // multiple of h and no line would be held. Dropping h to an even value makes the hold test
        // reachable.
        if (h % 2 == 1) {
            h -= 1;
        }
        g.setClip(x, y, w, h);
        // State is rebuilt only when the contents change, so passing the same text each frame
        // keeps the scroll position.
        if (!text.equals(currentText)) {
            currentText = new String(text);
            currentLines = ResourceLoader.splitText(currentText, '|', w);
            textScroll = 0;
            holdFrames = 0;
            // scrollCycle is the total scroll distance, h per line. textScroll is taken modulo
            // it, so after the last line it slides back to line 0. Example: 3 lines with h 16
            // gives a cycle of 48 pixels.
            scrollCycle = h * currentLines.length;
        }
        // A line that sits exactly in the window is held for holdLimit (15) frames before scrolling
        // resumes. Text with a single line is never scrolled.
        if (textScroll % h == 0) {
            g.setColor(color);

            int idx = textScroll / h;
            layout.drawStringAligned(g, currentLines[idx], x + w / 2, y + h / 2, layout.anchorCenter);
            holdFrames++;
            if (holdFrames >= holdLimit && currentLines.length > 1) {
                textScroll += scrollSpeed;
                textScroll %= scrollCycle;
                holdFrames = 0;
            }
        } else {
            int offset = textScroll % h;
            int idx = textScroll / h;
            int nextIdx = idx >= currentLines.length - 1 ? 0 : idx + 1;
            g.setColor(color);
            layout.drawStringAligned(g, currentLines[idx], x + w / 2, y + h / 2 - offset, layout.anchorCenter);
            layout.drawStringAligned(g, currentLines[nextIdx], x + w / 2, y + h / 2 - offset + h, layout.anchorCenter);
            textScroll += scrollSpeed;
            textScroll %= scrollCycle;
        }
        // The clip was set straight on g, but it is reset on the shared graphics.
        resetClip();
    }

    /**
     * The core routine draws in whatever colour the Graphics holds. This wrapper sets
     * highlightColor for it and puts the caller's colour back afterwards.
     */
    public static void drawScrollTextColored(Graphics g, String text, int x, int y, int w, int anchor, int lineCount,
            int highlightColor) {
        int origColor = g.getColor();
        g.setColor(highlightColor);
        drawScrollTextCore(g, text, x, y, w, anchor, lineCount);
        g.setColor(origColor);
    }

    public static void drawScrollTextCore(Graphics g, String text, int x, int y, int w, int anchor, int lineCount) {
        int holdLimit = 15;
        int scrollSpeed = 2;
        if (text == null || text.length() == 0) {
            return;
        }
        // A change of line count or width also rewraps and restarts, because the page boundaries
        // depend on both.
        if (lastViewLines != lineCount || lastWidth != w || !text.equals(currentText)) {
            currentText = text;
            currentLines = ResourceLoader.splitText(currentText, '|', w);
            lastViewLines = lineCount;
            lastWidth = w;
            firstLine = 0;
            scrollPos = 0;
            // Starting with a full hold keeps the first page still before it begins to move.
            pauseFrames = holdLimit;
        }
        // The view height comes from glyphHeight * lineCount. Example: glyphHeight 12 and 3 lines
        // give 36 pixels, which take 18 scrolling frames per page.
        int viewHeight = layout.glyphHeight * lineCount;
        // The anchor is resolved against the whole view box, so a centre anchor centres the block
        // of lines rather than each line.
        alignOrigin(x, y, w, viewHeight, anchor);
        int drawTargetX = drawX;
        int drawTargetY = drawY;
        // The clip covers the full screen width and only the text rows vertically. resetClip resets
        // it to the whole screen at the end.
        GameScreen.setClip(g, 0, drawTargetY, GameScreen.screenWidth, viewHeight);
        // When every line fits in the view, the text is drawn still and never pages.
        if (lineCount >= currentLines.length) {
            for (int i = 0; i < lineCount && i + firstLine < currentLines.length; i++) {
                layout.drawStringAligned(g, currentLines[i + firstLine], drawTargetX,
                        drawTargetY + (layout.glyphHeight - layout.glyphHeight) / 2 + i * layout.glyphHeight, 0);
            }
        } else if (pauseFrames > 0) {
            for (int i = 0; i < lineCount && i + firstLine < currentLines.length; i++) {
                layout.drawStringAligned(g, currentLines[i + firstLine], drawTargetX,
                        drawTargetY + i * layout.glyphHeight, 0);
            }
            pauseFrames--;
        } else {
            // Up to two pages are drawn while sliding, the current one moving out and the next one
            // coming in below it, all offset upward by scrollPos.
            for (int i = 0; i < lineCount * 2 && i + firstLine < currentLines.length; i++) {
                layout.drawStringAligned(g, currentLines[i + firstLine], drawTargetX,
                        drawTargetY - scrollPos + i * layout.glyphHeight, 0);
            }
            scrollPos += scrollSpeed;
            if (scrollPos >= viewHeight) {
                firstLine += lineCount;
                if (firstLine >= currentLines.length) {
                    firstLine = 0;
                }
                pauseFrames = holdLimit;
                scrollPos = 0;
            }
        }
        resetClip();
    }

    /**
     * Holds the text at x for the first 10 frames and then moves it left one pixel per frame. The
     * period is the text width plus 10, so it restarts after sliding its own width. Example: a
     * 60-pixel text has period 70, and at counter 40 it sits 30 pixels left of x.
     */
    public static void drawMarquee(Graphics g, String text, int x, int y, int w, int h) {
        int threshold = 10;
        if (lastScrollText != text) {
            lastScrollText = text;
            scrollCounter = 0;
            scrollPeriod = CharacterMenu.measureTextWidth(text) + threshold;
        }
        layout.setClip(g, x, y, w, h);
        // Anchor 2 | 4 is the MIDP VCENTER | LEFT pair, so the text's left edge and vertical
        // centre sit at the given point.
        layout.drawStringAligned(g, text, (scrollCounter < threshold ? 0 : threshold - scrollCounter) + x, y + h / 2,
                2 | 4);
        scrollCounter++;
        scrollCounter %= scrollPeriod;
        resetClip();
    }

    /**
     * Draws the two soft-key labels bottom-anchored at screenY and records their touch areas on
     * GameScreen: the left key at screenX, the right key 50 pixels in from the right end, both 30
     * pixels above screenY.
     */
    public static void drawTwoButtons(Graphics g, byte leftIdx, byte rightIdx, int screenX, int screenY, int screenW) {
        GameScreen.leftButtonX = screenX;
        GameScreen.rightButtonX = screenX + screenW - 50;
        GameScreen.buttonTopY = screenY - 30;
        drawButtonLabel(g, leftIdx, screenX, screenY, layout.anchorBottomLeft);
        drawButtonLabel(g, rightIdx, screenX + screenW, screenY, layout.anchorBottomRight);
    }

    /**
     * A negative index draws nothing, so a caller can show only one of the two keys. The label is
     * centred on the bar image one pixel below its middle.
     */
    public static void drawButtonLabel(Graphics g, byte idx, int screenX, int screenY, int anchor) {
        if (idx < 0) {
            return;
        }
        Image bar = ResourceLoader.loadImage("/u_26.png");
        int barW = bar.getWidth();
        int barH = bar.getHeight();
        alignOrigin(screenX, screenY, barW, barH, anchor);
        int barX = drawX;
        int barY = drawY;
        layout.drawImage(bar, GameScreen.buildFlags(false, false), barX, barY, layout.anchorTopLeft);
        layout.drawImageText(g, GameScreen.STYLE_PLAIN, buttonLabels[idx], barX + barW / 2, barY + barH / 2 + 1,
                3, textColors);
    }

    /**
     * Places the two soft-key labels at the bottom corners of the screen.
     */
    public static void drawDefaultButtons(Graphics g, byte leftIdx, byte rightIdx) {
        drawTwoButtons(g, leftIdx, rightIdx, 0, layout.screenHeight, layout.screenWidth);
    }

    /**
     * Fills a rectangle with one colour. When levelCounts[1] is 1, it tiles a cached 24x24 ARGB
     * block through drawRgb. Otherwise it does a plain fill with the alpha byte removed. Example:
     * 0x70000000 gives a tiled dark overlay in the first case and solid black in the second.
     */
    public static void fillTiledRect(Graphics g, int rx, int ry, int rw, int rh, int argbColor) {
        int tileSize = 24;
        // The block is rebuilt only when the colour changes. Checking element 0 is enough because
        // every element holds the same colour.
        if (tileCache == null || tileCache[0] != argbColor) {
            tileCache = new int[tileSize * tileSize];
            for (int i = 0; i < tileCache.length; i++) {
                tileCache[i] = argbColor;
            }
        }
        GameScreen.setClip(g, rx, ry, rw, rh);
        int tilesX = rw / tileSize + 1;
        int tilesY = rh / tileSize + 1;
        if (CharacterMenu.levelCounts[1] == 1) {
            for (int j = 0; j < tilesY; j++) {
                for (int i = 0; i < tilesX; i++) {
                    layout.drawRgb(tileCache, rx + i * tileSize, ry + j * tileSize, tileSize, tileSize, true);
                }
            }
        } else {
            g.setColor(argbColor & 0x00FFFFFF);
            g.fillRect(rx, ry, rw, rh);
        }
        resetClip();
    }

    public static void drawPanelDefault(Graphics g, int x, int y, int w, int h) {
        drawPanelWithColors(g, x, y, w, h, defaultBorderColors);
    }

    /**
     * Panels use the image u_1 as their background texture, and the border colours are chosen by
     * the caller.
     */
    public static void drawPanelWithColors(Graphics g, int x, int y, int w, int h, int[] borderColors) {
        Image panelBg = ResourceLoader.loadImage("/u_1.png");
        drawPanelWithImage(g, x, y, w, h, borderColors, panelBg);
    }

    /**
     * The texture is inset one pixel on each side, and the border rings are drawn over it
     * afterwards so they cover its edge.
     */
    public static void drawPanelWithImage(Graphics g, int x, int y, int w, int h, int[] borderColors, Image bgImg) {
        drawImageMiddleTiled(g, bgImg, x + 1, y + 1, w - 2, h - 2);
        drawGradientRect(g, borderColors, false, x, y, w, h);
    }

    /**
     * Cuts out the middle half of the source, a quarter inset from each side, and tiles that
     * cut-out over the target. Example: a 64x64 source gives the region (16, 16, 32, 32).
     */
    public static void drawImageMiddleTiled(Graphics g, Image source, int dx, int dy, int dw, int dh) {
        Image middle = null;
        int origW = source.getWidth();
        int origH = source.getHeight();
        int srcX = source.getWidth() / 4;
        int srcY = source.getHeight() / 4;
        int srcW = source.getWidth() / 2;
        int srcH = source.getHeight() / 2;
        // If the sub-image cannot be cut, the source size and the region asked for are logged.
        try {
            middle = Image.createImage(source, srcX, srcY, srcW, srcH, GameScreen.buildFlags(false, false));
        } catch (Exception e) {
            ResourceLoader.logError("srcW = " + origW + ", srcH = " + origH
                    + ", dx = " + srcX + ", dy = " + srcY
                    + ", dw = " + srcW + " dh = " + srcH, e);
        }
        fillTiledImage(g, middle, dx, dy, dw, dh);
    }

    /**
     * The tab sheet is split into 4 columns, each one pixel wider than a quarter. Example: a
     * 48-wide sheet gives 13-wide cells at x 0, 13, 26 and 39. Indexes outside 0 to 3 draw
     * nothing.
     */
    public static void drawTabIcon(Graphics g, byte iconIdx, int dx, int dy, int transform, int anchor) {
        if (iconIdx < 0 || iconIdx > 3) {
            return;
        }
        Image icons = ResourceLoader.loadImage("/u_4.png");
        int totalTabs = 4;
        int tabW = icons.getWidth() / totalTabs + 1;
        int tabH = icons.getHeight();
        layout.drawImageRegion(icons, tabW * iconIdx, 0, tabW, tabH, transform, dx, dy, anchor);
    }

    /**
     * Converts the label's characters to frame indexes in the glyph sheet and draws them as one
     * aligned row.
     */
    public static void drawTextIcon(Graphics g, byte iconIdx, int charGap, String label, int dx, int dy,
            byte anchor) {
        if (label != null && label.length() <= 0) {
        }
        byte[] charIndices = CharacterMenu.charsToFrameIndex(label);
        drawIconRow(g, iconIdx, charGap, charIndices, dx, dy, anchor);
    }

    /**
     * The row is aligned as one box of n glyphs with gaps between them. Example: 4 glyphs 6 wide
     * with gap 1 make a box 27 wide. A glyph whose cell would run past the sheet's right edge is
     * skipped and leaves an empty slot.
     */
    public static void drawIconRow(Graphics g, byte iconIdx, int charGap, byte[] charIndices, int anchorX,
            int anchorY, byte anchor) {
        if (charIndices == null || charIndices.length == 0) {
            return;
        }
        byte charW = slotSizes[iconIdx][0];
        byte charH = slotSizes[iconIdx][1];
        alignOrigin(anchorX, anchorY, charIndices.length * (charW + charGap) - charGap, charH, anchor);
        int startX = drawX;
        int startY = drawY;
        Image sheet = ResourceLoader.loadImage(imagePaths[iconIdx]);
        for (int i = 0; i < charIndices.length; i++) {
            if (charIndices[i] * charW + charW > sheet.getWidth()) {
                continue;
            }
            layout.drawImageRegion(sheet, charIndices[i] * charW, 0, charW, charH, 0,
                    startX + i * charW + charGap * i, startY, 0);
        }
    }

    /**
     * Draws a string in glyph sheet 0 with its top-left at (x, y). No Graphics is passed, and
     * drawIconRow draws through layout without using one.
     */
    public static void drawNumber(String text, int x, int y) {
        byte anchor = layout.anchorTopLeft;
        drawTextIcon(null, (byte) 0, 0, text, x, y, anchor);
    }

    /**
     * Turns an anchor point into a top-left corner using the MIDP anchor bits: 8 right, 1
     * horizontal centre, 32 bottom, 2 vertical centre. Right takes precedence over centre, and
     * bottom over middle. Example: anchor 3 on a 40x14 box at (100, 50) gives (80, 43).
     */
    public static void alignOrigin(int ax, int ay, int w, int h, int anchor) {
        int resultX = ax;
        int resultY = ay;
        if ((anchor & 8) != 0) {
            resultX -= w;
        } else if ((anchor & 1) != 0) {
            resultX -= w >> 1;
        }
        if ((anchor & 32) != 0) {
            resultY -= h;
        } else if ((anchor & 2) != 0) {
            resultY -= h >> 1;
        }
        drawX = resultX;
        drawY = resultY;
    }

    /**
     * The left arrow is drawn at the aligned x and the right arrow w pixels further on, flipped.
     */
    public static void drawCheckArrows(Graphics g, int cx, int cy, int w, int anchor, boolean drawLeft,
            boolean drawRight) {
        // Both arrows are drawn from column stateDisabled (2) of the tab sheet. The box is 12
        // high, the left arrow sits one pixel lower and the right arrow two pixels higher.
        int arrowSize = 12;
        alignOrigin(cx, cy, w, arrowSize, anchor);
        int resultX = drawX;
        int resultY = drawY;
        if (drawLeft) {
            drawTabIcon(g, stateDisabled, resultX, resultY + 1, GameScreen.buildFlags(false, false),
                    layout.anchorTopLeft);
        }
        if (drawRight) {
            drawTabIcon(g, stateDisabled, resultX + w, resultY - 2, GameScreen.buildFlags(false, true),
                    layout.anchorTopRight);
        }
    }

    /**
     * An 88-pixel card centred vertically in the panel, with the first two soft-key labels under
     * it. The text gets as many lines as fit in 51 pixels. Example: glyphHeight 12 gives 4 lines,
     * with any more paged by the scroller.
     */
    public static void drawInfoCard(Graphics g, String info) {
        int cardWidth = panelWidth;
        int cardHeight = 88;
        int cardX = panelX;
        int cardY = panelY + (panelHeight - cardHeight >> 1);
        layout.drawRoundedFrame(g, cardX, cardY, cardWidth, cardHeight, windowColors, true);
        drawTwoButtons(g, (byte) 0, (byte) 1, cardX, cardY + cardHeight, cardWidth);
        int textX = cardX + 5;
        int textY = cardY + 10;
        int textWidth = cardWidth - 10;
        int textLines = 51 / layout.glyphHeight;
        drawScrollTextColored(g, info, textX, textY, textWidth, layout.anchorTopLeft, textLines, 0xFFFFFF);
    }

    /**
     * The size comes from the longest item or title, in characters. Example: 3 items of at most 4
     * characters with cjkCharWidth 12 give width 66, rows 14 apart and height 54. When centred
     * is true, the list is centred and anchorX/anchorY are ignored.
     */
    public static void drawChoiceList(Graphics g, int selectedIdx, String title, String[] items, Scene scene,
            int anchorX, int anchorY, boolean centred) {
        int itemGap = 9;
        int highlightInsets = 6;
        int lineSpacing = layout.cjkCharWidth + 2;
        int maxTextLen = 0;
        for (int i = 0; i < items.length; i++) {
            if (items[i].length() > maxTextLen) {
                maxTextLen = items[i].length();
            }
        }
        if (title != null && title.length() > maxTextLen) {
            maxTextLen = title.length();
        }
        int listWidth = layout.cjkCharWidth * maxTextLen + itemGap * 2;
        int listHeight = (lineSpacing + 0) * items.length + 6 + 6;
        if (centred) {
            anchorX = (GameScreen.screenWidth - listWidth) / 2;
            anchorY = (GameScreen.screenHeight - listHeight) / 2;
        }
        layout.drawRoundedFrame(g, anchorX, anchorY, listWidth, listHeight, windowColors, true);
        for (int i = 0; i < items.length; i++) {
            boolean highlighted = selectedIdx == i;
            int textX = anchorX + (listWidth >> 1);
            // textY is the vertical centre of row i, below a 6-pixel top margin.
            int textY = anchorY + 6 + i * lineSpacing + (lineSpacing >> 1);
            int[] colors = highlighted ? selectedTextColors : textColors;
            if (highlighted) {
                // The highlight frame is inset 3 pixels on each side and fills exactly one row.
                layout.drawRoundedFrame(g, anchorX + highlightInsets / 2, anchorY + 6 + i * lineSpacing,
                        listWidth - highlightInsets, lineSpacing, panelBorderColors, true);
            }
            layout.drawOutlinedText(g, items[i], textX, textY, layout.anchorCenter, colors, false);
        }
    }

    /**
     * Normally the dialog sits 15 pixels from the left and 20 pixels above centre. Inside a
     * sub-screen it is centred instead. selling picks the first of the two labels on the left soft
     * key.
     */
    public static void drawPurchaseDialog(Graphics g, String itemName, int count, int maxCount, int price,
            boolean selling) {
        int panelWidth = 120;
        int panelHeight = 91;
        int panelX = 15;
        int panelY = (layout.screenHeight - panelHeight >> 1) - 20;
        // Inside a sub-screen, the centred position replaces the default one.
        if (CharacterMenu.inSubScreen) {
            panelX = layout.screenWidth - panelWidth >> 1;
            panelY = layout.screenHeight - panelHeight >> 1;
        }
        CharacterMenu.drawTopFrame(g, panelX, panelY, panelWidth, panelHeight);
        CharacterMenu.drawRaisedBox(g, panelX, panelY, panelWidth, panelHeight);
        // The left soft-key label depends on selling, and the right label is fixed. The pair sits
        // in a 20-pixel strip along the panel's bottom.
        CharacterMenu.drawLabelPair(selling ? "出售" : "购买", "返回", panelX, panelY + panelHeight - 20, panelWidth,
                20, 30, true);
        CharacterMenu.drawMoneyAmount(panelX + 40, panelY + 75);
        int labelX = panelX + 60;
        int labelY = panelY + 6;
        layout.drawOutlinedText(g, itemName, labelX, labelY, layout.anchorTopCenter, textColors, false);
        int buttonY = labelY + 23;
        int buttonWidth = 72;
        // The left arrow is shown only when count can still go down (count > 0), and the right
        // only when count is below maxCount.
        drawCheckArrows(g, labelX, buttonY, buttonWidth, layout.anchorTopCenter, count > 0, count < maxCount);
        int badgeWidth = 46;
        int badgeHeight = 14;
        // The 46-pixel badge starts 23 pixels left of labelX, so it is centred under the item
        // name, and the count/max text is centred inside it with the digit sheet.
        int badgeX = labelX - 23;
        int badgeY = buttonY - 2;
        layout.drawFramedBox(g, badgeX, badgeY, badgeWidth, badgeHeight, true, borderColors);
        drawTextIcon(g, (byte) 0, 0, count + "/" + maxCount, labelX, badgeY + 7, layout.anchorCenter);
        // The price is shown in a name badge 22 pixels below the arrows.
        drawLabelAt(g, String.valueOf(price), labelX, buttonY + 22, layout.anchorTopCenter);
    }

    /**
     * A framed badge with an icon and a glyph-sheet label. Its width allows 5 pixels per character
     * plus 40. Example: a 4-character name gives a badge 60 wide and 14 high.
     */
    public static void drawNameLabel(Graphics g, String name, int[] barColors, int x, int y, int anchor) {
        Image icon = ResourceLoader.loadImage("/u_18.png");
        int badgeHeight = 14;
        int badgeWidth = name.length() * 5 + 2 * 20;
        alignOrigin(x, y, badgeWidth, badgeHeight, anchor);
        int originX = drawX;
        int originY = drawY;
        layout.drawFramedBox(g, originX, originY, badgeWidth, badgeHeight, true, barColors);
        int offset = 4;
        int iconX = originX + offset;
        int iconY = originY + (badgeHeight >> 1);
        layout.drawImage(icon, GameScreen.buildFlags(false, false), iconX, iconY, layout.anchorLeftCenter);
        // The text starts 23 pixels right of the icon's left edge, clearing the icon.
        drawTextIcon(g, (byte) 0, 0, name, iconX + 23, iconY, layout.anchorLeftCenter);
    }

    public static void drawLabelAt(Graphics g, String label, int x, int y, int anchor) {
        drawNameLabel(g, label, borderColors, x, y, anchor);
    }

    /**
     * values must be parallel to the labels: 8 entries with fullStats, 7 without. Entries equal to
     * "0" are hidden and take no row. Example: glyphHeight 12 with 5 shown rows and withButtons
     * gives a panel 38 + 80 + 10 = 128 high.
     */
    public static void drawStatDialog(Graphics g, String title, String[] values, boolean extraInfo,
            boolean withButtons, boolean fullStats) {
        String[] statLabels;
        if (fullStats) {
            statLabels = new String[]{
                    "等级", "生命", "低攻", "高攻", "暴击", "精气", "防御", "闪避"};
        } else {
            statLabels = new String[]{
                    "生命", "低攻", "高攻", "暴击", "精气", "防御", "闪避"};
        }
        int visibleStats = 0;
        // Only values that are not "0" take a row, so the panel height counts just those.
        for (int i = 0; i < values.length; i++) {
            if (!values[i].equals("0")) {
                visibleStats++;
            }
        }
        int rowHeight = layout.glyphHeight + 4;
        int panelWidth = 120;
        int panelHeight = 38 + visibleStats * rowHeight + (withButtons ? 10 : 0);
        int panelX = (GameScreen.screenWidth - panelWidth) / 2;
        // Placing the panel two fifths of the way down the free space puts it above centre.
        // Example: screen height 320 and panel height 128 give panelY 76.
        int panelY = (GameScreen.screenHeight - panelHeight) * 2 / 5;
        CharacterMenu.drawTopFrame(g, panelX, panelY, panelWidth, panelHeight);
        CharacterMenu.drawRaisedBox(g, panelX, panelY, panelWidth, panelHeight);
        if (withButtons) {
            drawTwoButtons(g, (byte) 5, (byte) 1, panelX, panelY + panelHeight, panelWidth);
        }
        int contentMargin = 10;
        int titleX = panelX + contentMargin;
        int titleY = panelY + 6;
        int titleWidth = panelWidth - contentMargin * 2;
        int titleHeight = rowHeight;
        layout.tileBackgroundA(g, titleX, titleY, titleWidth, titleHeight);
        layout.drawMenuItem(g, title, titleX, titleY, titleWidth, titleHeight, gradientGold, true,
                false, -1);
        // The first stat row starts 30 pixels below the panel top, under the title bar.
        int statsY = panelY + 16 + 6 + 8;
        int statsX = panelX + 15;
        // The loop walks statLabels, so values needs at least as many entries as there are labels.
        for (int i = 0; i < statLabels.length; i++) {
            if (!values[i].equals("0")) {
                layout.drawOutlinedTextDefault(g, statLabels[i], statsX, statsY, 0, gradientWhite);
                layout.drawOutlinedTextDefault(g, "" + values[i], panelX + panelWidth - 15, statsY, layout.anchorTopRight,
                        gradientWhite);
                statsY += rowHeight;
            }
        }
    }

    /**
     * Draws a vertical tab list inside the icon panel. The selected row gets the alternate
     * background, gold text and the hand pointer, and a scroll bar stands to the right.
     */
    public static void drawTabBar(Graphics g, int[] tabs, String[] labels, int selected) {
        int rowHeight = 22;
        int barWidth = 125;
        CharacterMenu.drawIconPanel(g, (byte) 6);
        int areaX = CharacterMenu.panelX + 20;
        int contentWidth = barWidth;
        int spacerHeight = 30;
        // The leftover panel height is spread evenly between rows, so at least two tabs are
        // needed. Example: panelHeight 220 with 4 tabs gives (220 − 40 − 30 − 88) / 3 = 20.
        int gap = (CharacterMenu.panelHeight - 40 - spacerHeight - tabs.length * rowHeight) / (tabs.length - 1);
        int areaY = CharacterMenu.panelY + 40 + 10;

        int currentY = areaY;
        Image cursorIcon = ResourceLoader.loadImage("/a_hand.png");
        for (int i = 0; i < tabs.length; i++) {
            boolean selectedTab = selected == i;
            if (selectedTab) {
                layout.tileBackgroundB(g, areaX + 1, currentY + 1, contentWidth - 2, rowHeight - 2);
            } else {
                layout.tileBackgroundA(g, areaX + 1, currentY + 1, contentWidth - 2, rowHeight - 2);
            }
            CharacterMenu.drawBorderedBox(g, areaX, currentY, contentWidth, rowHeight, false, 0);
            // tabs is used only for its length.
            layout.drawImageText(g, GameScreen.STYLE_SHADOW, labels[i], areaX + contentWidth / 2,
                    currentY + rowHeight / 2, layout.anchorCenter, selectedTab ? gradientGold : gradientWhite);
            if (selectedTab) {
                int pointerOffset = 7;
                int pointerSize = 5;
                // The hand is right-anchored 7 pixels into the row, near its bottom edge.
                layout.drawImageAt(g, cursorIcon, areaX + pointerOffset,
                        currentY + rowHeight - pointerOffset - pointerSize, layout.anchorTopRight);
            }
            currentY += rowHeight + gap;
        }
        int barX = areaX + contentWidth + 10;
        int barY = areaY;
        // The scroll bar spans from the first row's top to the last row's bottom. Example: 4 rows
        // of 22 with gap 20 give 148.
        int barHeight = (rowHeight + gap) * tabs.length - gap;
        drawScrollBar(g, barX, barY, barHeight, selected, tabs.length);
    }

    /**
     * height is the panel height, centred vertically. side 0 starts from the left edge, and any
     * other value starts x pixels in from the right. offsetY is measured upward from the panel
     * bottom.
     */
    public static void drawModalPanel(Graphics g, int height, int side, int x, int[] spriteSlots, int[] offsetX,
            int[] offsetY) {
        int startX = side == 0 ? 0 : layout.screenWidth - x;
        int top = (GameScreen.screenHeight - height) / 2;
        int bottom = top + height;
        // Same two modes as fillTiledRect: a translucent overlay when levelCounts[1] is 1, or an
        // opaque dark fill otherwise.
        if (CharacterMenu.levelCounts[1] == 1) {
            fillTiledRect(g, 2, top + 2, layout.screenWidth - 4, height - 4, 0x70000000);
        } else {
            layout.drawRectColored(g, 2, top + 2, layout.screenWidth - 4, height - 4, true, 0);
        }
        int[] borderColors = {0xF1A957, 0xFF9933};
        layout.drawRoundedFrame(g, 0, top, layout.screenWidth, height, borderColors, false);
        for (int i = 0; i < spriteSlots.length; i++) {
            // A negative slot means there is no sprite in that position.
            if (spriteSlots[i] < 0) {
                continue;
            }
            // Each sprite is moved to its slot, rendered, and then set to x 10000. That leaves it
            // off screen, so the scene's own render does not also draw it in the panel position.
            // Example: side 1, x 80 and screen width 240 give startX 160.
            Actor spr = GameState.currentScene.sprites[spriteSlots[i]];
            spr.posX = startX + offsetX[i];
            spr.posY = bottom - offsetY[i];
            spr.render(g);
            spr.posX = 10000;
        }
    }

    /**
     * Draws a fixed three-row list in the icon panel and records the list bounds in listX to
     * listHeight. Rows are 36 high with 15 pixels between them, and each row reads only its
     * description and count string.
     */
    public static void drawChoiceList(Graphics g, String title, int selectedIndex, boolean[] focusFlags,
            Image[] icons, String[] countStrings, String[] descriptions, int unusedParam) {
        CharacterMenu.drawIconPanel(g, (byte) 6);
        listX = panelX + 4;
        listY = panelY + 22 + 5;
        listWidth = 168;
        listHeight = 174;
        int rowCount = 3;
        int rowWidth = 132;
        int rowHeight = 36;
        int startY = listY + 17;
        int startX = listX + 18;
        int currentY = startY;
        int pointerX = startX + 4;
        int startTextX = startX + 66;
        Image cursorIcon = ResourceLoader.loadImage("/a_hand.png");
        for (int i = 0; i < rowCount; i++) {
            boolean selected = i == selectedIndex;
            if (selected) {
                layout.tileBackgroundB(g, startX + 1, currentY + 1, rowWidth - 2, rowHeight - 2);
            } else {
                layout.tileBackgroundA(g, startX + 1, currentY + 1, rowWidth - 2, rowHeight - 2);
            }
            CharacterMenu.drawBorderedBox(g, startX, currentY, rowWidth, rowHeight, false, 0);
            if (selected) {
                layout.drawImageAt(g, cursorIcon, pointerX, currentY + 15, layout.anchorTopRight);
            }
            int[] colors = selected ? gradientGold : gradientPink;
            // The no-record marker is shown on its own, centred in the row. Other rows show the
            // description on top and the count in the digit sheet below it.
            if (descriptions[i].equals("无记录")) {
                layout.drawOutlinedTextDefault(g, descriptions[i], startTextX, currentY + rowHeight / 2,
                        layout.anchorCenter, colors);
            } else {
                int titleY = currentY + 4;
                int line2Y = titleY + layout.glyphHeight + 5;
                layout.drawOutlinedTextDefault(g, descriptions[i], startTextX, titleY, layout.anchorTopCenter, colors);
                drawTextIcon(g, (byte) 0, 0, countStrings[i], startTextX, line2Y, layout.anchorTopCenter);
            }
            currentY += rowHeight + 15;
        }
    }

    /**
     * Draws the battle marker sprite at its own position and moves it on one frame per call.
     */
    public static void drawHandFrame(Graphics g, int unusedA, int unusedB) {
        Battle.instance.markerSprite.draw(g, 0, 0);
        Battle.instance.markerSprite.advanceFrame();
    }

    /**
     * cols is the panel width in CJK characters, and rows is the rows per page. The page follows
     * the selection. Example: 7 items at 3 rows per page with index 4 selected gives
     * page 2 and the label "2/3".
     */
    public static void drawPagedItemList(Graphics g, int rows, int cols, int selectedIndex, Unit[] items,
            int valueMode, Hero player) {
        // The panel is cols CJK characters wide and centred horizontally.
        int panelLeft = GameScreen.screenWidth - layout.cjkCharWidth * cols >> 1;
        int panelBottom = layout.screenHeight - 50;
        // Subtraction binds tighter than the shift, so this is (panelBottom − glyphHeight × rows)
        // / 2. Example: screen height 320, glyphHeight 12 and 5 rows give (270 − 60) / 2 = 105.
        int panelTop = panelBottom - layout.glyphHeight * rows >> 1;
        int panelWidth = layout.cjkCharWidth * cols;
        int panelHeight = (layout.glyphHeight + 4) * rows + layout.glyphHeight + 20;
        int panelRight = panelLeft + panelWidth;
        int rowHeight = layout.glyphHeight + 4;
        int textLeft = panelLeft + 25;
        int page = selectedIndex / rows;
        // Rounds the page count up. Example: 7 items at 3 per page give 3 pages, and 6 items give
        // 2.
        int totalPages = items.length / rows + (items.length % rows > 0 ? 1 : 0);
        String pageInfo = (page + 1) + "/" + totalPages;
        Image cursorIcon = ResourceLoader.loadImage("/a_hand.png");
        CharacterMenu.drawTopFrame(g, panelLeft, panelTop, panelWidth, panelHeight);
        CharacterMenu.drawRaisedBox(g, panelLeft, panelTop, panelWidth, panelHeight);
        CharacterMenu.drawLabelPair("确认", "取消", panelLeft + 3, panelTop + panelHeight - 23, panelWidth - 6, 20,
                34, true);
        // Only rows that have an item are drawn, so the last page may show fewer than rows.
        for (int i = 0; i < rows; i++) {
            if (page * rows + i < items.length) {
                String name = items[page * rows + i].name;
                layout.drawOutlinedTextDefault(g, name, textLeft, panelTop + 6 + rowHeight * i, 0,
                        page * rows + i == selectedIndex ? gradientGold : gradientWhite);
                if (page * rows + i == selectedIndex) {
                    layout.drawImageAt(g, cursorIcon, textLeft - 5, panelTop + 6 + rowHeight * i + 5, layout.anchorTopRight);
                }
                // valueMode picks the right-hand column: 0 shows the gold price near the right
                // edge, 1 shows the count and 2 shows the skill cost, both 8 characters in. Anchor
                // 8 | 0x10 is MIDP RIGHT | TOP.
                switch (valueMode) {
                    case 0:
                        layout.drawOutlinedTextDefault(g, items[page * rows + i].goldPrice + "金", panelRight - 20,
                                panelTop + 6 + rowHeight * i, 8 | 0x10,
                                page * rows + i == selectedIndex ? gradientGold : gradientWhite);
                        break;
                    case 1:
                        layout.drawOutlinedTextDefault(g, items[page * rows + i].count + "个",
                                panelLeft + (layout.cjkCharWidth << 3) + 20,
                                panelTop + 6 + rowHeight * i, 8 | 0x10,
                                page * rows + i == selectedIndex ? gradientGold : gradientWhite);
                        break;
                    case 2:
                        // The value shown is a percentage of the hero's current value plus a flat
                        // amount. Example: 30 * 200 / 100 + 10 = 70. Only its absolute value is
                        // drawn, with the suffix chosen by costKind.
                        int mpCost = items[page * rows + i].mpCostPercent * player.mp / 100
                                + items[page * rows + i].mpCost;
                        int rageCost = items[page * rows + i].rageCostPercent * player.rage / 100
                                + items[page * rows + i].rageCost;
                        layout.drawOutlinedTextDefault(g, items[page * rows + i].costKind == 0
                                ? Math.abs(mpCost) + "精" : Math.abs(rageCost) + "怒",
                                panelLeft + (layout.cjkCharWidth << 3) + 20, panelTop + 6 + rowHeight * i,
                                8 | 0x10, page * rows + i == selectedIndex ? gradientGold : gradientWhite);
                        break;
                }
            }
        }
        drawTextIcon(g, (byte) 0, 0, pageInfo, panelLeft + (panelWidth >> 1), panelTop + panelHeight - 15,
                layout.anchorTopCenter);
        int scrollX = panelLeft + panelWidth - 15;
        int scrollY = panelTop + 5;
        int scrollHeight = panelHeight - 30;
        drawScrollBar(g, scrollX, scrollY, scrollHeight, selectedIndex, items.length);
    }

    /**
     * A count of zero or less is drawn as one item at index 0, which avoids dividing by zero.
     */
    public static void drawScrollBar(Graphics g, int x, int y, int h, int index, int count) {
        if (count <= 0) {
            index = 0;
            count = 1;
        }
        Image imgSbBar = ResourceLoader.loadImage("/ui_scrollBar.png");
        // The track is three nested outlines, 5 pixels in from each end. The top cap image is
        // drawn at the top, and a flipped 9x6 slice of it at the bottom.
        layout.drawRectColored(g, x, y + 5, 9, h - 5 * 2, false, 0x5C0F00);
        layout.drawRectColored(g, x + 1, y + 5 + 1, 7, h - 5 * 2 - 2, false, 0xAE703B);
        layout.drawRectColored(g, x + 2, y + 5 + 2, 5, h - 5 * 2 - 4, false, 0x5C0F00);
        layout.drawImageAt(g, imgSbBar, x, y, 0);
        layout.drawImageRegion(imgSbBar, 0, 0, 9, 6,
                GameScreen.buildFlags(false, true), x, y + h, layout.anchorBottomLeft);
        int arrowHeight = 6;
        // The thumb moves in steps of barHeight / count, and the remainder is added to its height
        // so the last position reaches the end of the track. Example: h 148 and 5 items give a bar
        // of 132, steps of 26 and a thumb 28 high; index 4 ends 132 pixels down.
        int barHeight = h - arrowHeight * 2 - 4;
        int unitHeight = barHeight / count;
        int remainder = barHeight % count;
        int thumbHeight = unitHeight + remainder;
        // The index is clamped so an index past the end still draws the thumb inside the track.
        index = ResourceLoader.clamp(index, 0, count - 1);
        layout.drawRectColored(g, x + 3, y + arrowHeight + 2 + index * unitHeight + 1, 3, thumbHeight - 1, false,
                0xCF9F46);
        layout.drawRectColored(g, x + 4, y + arrowHeight + 2 + index * unitHeight + 2, 2, thumbHeight - 3, false,
                0xAE703B);
        layout.drawRectColored(g, x + 2, y + arrowHeight + 2 + index * unitHeight, 5, thumbHeight, false,
                0x5C0F00);
    }

    /**
     * Draws a 60-pixel band along the bottom with its two decorations. Non-empty text is wrapped
     * to the screen width minus 50 and listed from x 45.
     */
    public static void drawMotionBar(Graphics g, String text) {
        Image imgMotiao1 = ResourceLoader.loadImage("/ui_motiao1.png");
        Image imgMotiao2 = ResourceLoader.loadImage("/ui_motiao2.png");
        layout.drawRectColored(g, 0, layout.screenHeight - 60, layout.screenWidth, 60, true, 0x6B5941);
        layout.drawImage(imgMotiao1, 0, 0, layout.screenHeight, 4 | 0x20);
        g.drawImage(imgMotiao2, 40, layout.screenHeight - 71, 0);
        if (text != null && !text.equals("")) {
            String[] lines = ResourceLoader.splitText(text, '|', layout.screenWidth - 50);
            layout.drawList(g, lines, 45, layout.screenHeight - 50, layout.screenWidth - 50, 50, true,
                    gradientWhite, false, -1, -1, null);
        }
    }

    /**
     * hero must be a Hero, and maxHp and maxMp must be nonzero. Each bar is 65 pixels at full.
     * Example: 30 of 120 draws 16 pixels.
     */
    public static void drawRoleCard(Graphics g, Hero hero) {
        drawMotionBar(g, null);
        Image imgHeadBg = ResourceLoader.loadImage("/ui_motiao3.png");
        int headBgW = imgHeadBg.getWidth();
        int headBgH = 18;
        int headBgX = 5;
        int headBgRight = layout.screenWidth - headBgX - headBgW;
        // The portrait path is "/role_head_0" followed by kind, so id 12 loads
        // "/role_head_012.png".
        Image imgHead = ResourceLoader.loadImage("/role_head_0" + hero.kind + ".png");
        int headBgY = layout.screenHeight - 50;
        layout.drawImageAt(g, imgHead, 30, layout.screenHeight - 125, 0);
        drawTextIcon(g, (byte) 0, 0, "" + hero.level, 17, layout.screenHeight - 10, layout.anchorTopCenter);
        layout.drawImageText(g, GameScreen.STYLE_PLAIN, "级", 30, layout.screenHeight - 14, 0, gradientGold);
        int barImgHeight = 13;
        for (int i = 0; i < 2; i++) {
            // Two gauges 28 pixels apart, first HP and then MP. Each takes its background from row
            // 13 of the sheet and a 13x13 icon from column i × 13.
            layout.drawImageRegion(imgHeadBg, 0, 13, headBgW, headBgH, 0, headBgRight, headBgY + i * 28, 0);
            layout.drawImageRegion(imgHeadBg, i * 13, 0, barImgHeight, barImgHeight, 0, headBgRight + 2,
                    headBgY + i * 28 + 2, 0);
            if (i == 0) {
                drawNumber("" + hero.hp, headBgRight + 17, headBgY + i * 28 + 3);
                // Each bar is three one-pixel rows, the top row in a lighter shade.
                for (int j = 0; j < 3; j++) {
                    layout.drawRectColored(g, headBgRight + 17, headBgY + i * 28 + 11 + j, 65
                            * hero.hp / hero.maxHp, 1, true, j == 0 ? 0xFF5555 : 0xFF0000);
                }
            } else {
                drawNumber("" + hero.mp, headBgRight + 17, headBgY + i * 28 + 3);
                for (int j = 0; j < 3; j++) {
                    layout.drawRectColored(g, headBgRight + 17, headBgY + i * 28 + 11 + j, 65
                            * hero.mp / hero.maxMp, 1, true, j == 0 ? 0x4444FF : 0x0000FF);
                }
            }
        }
        // The rage icon and value sit in the top-left corner.
        Image imgNuqi = ResourceLoader.loadImage("/ui_nuqi.png");
        layout.drawImage(imgNuqi, 0, 0, 10, 0);
        drawTextIcon(g, (byte) 0, 0, "" + hero.rage, 17, 1, layout.anchorTopCenter);
    }

    /**
     * Draws the monster frame in the bottom-right corner with an HP track 94 pixels long. maxHp
     * must be nonzero.
     */
    public static void drawMonsterHp(Graphics g, Combatant monster) {
        Image imgMonster = ResourceLoader.loadImage("/monster.png");
        layout.drawImageAt(g, imgMonster, layout.screenWidth, layout.screenHeight, layout.anchorBottomRight);
        int hpX = layout.screenWidth - 153;
        int hpY = layout.screenHeight - 9;
        int hpWidth = 94;
        int hpHeight = 5;
        layout.drawRectColored(g, hpX, hpY, hpWidth, hpHeight, true, 0x857857);
        hpX = layout.screenWidth - 60;
        hpY = layout.screenHeight - 9;
        hpWidth = layout.screenWidth - 59 - monster.hp * 94 / monster.maxHp;
        hpHeight = layout.screenHeight - 9;
        layout.drawLineColored(g, hpX, hpY, hpWidth, hpHeight, 0xCB0449);
        // The fill is right-aligned and ends at screenWidth − 59, so it shrinks toward the right.
        // Example: 50 of 100 HP gives 47 pixels starting at screenWidth − 106.
        hpX = layout.screenWidth - 59 - monster.hp * 94 / monster.maxHp;
        hpY = layout.screenHeight - 8;
        hpWidth = monster.hp * 94 / monster.maxHp;
        hpHeight = 4;
        layout.drawRectColored(g, hpX, hpY, hpWidth, hpHeight, true, 0x972424);
        String hpText = monster.hp + "/" + monster.maxHp;
        int textX = layout.screenWidth - 54 - 40;
        int textY = layout.screenHeight - 7 - 10;
        byte textAnchor = layout.anchorTopCenter;
        drawTextIcon(g, (byte) 0, 0, hpText, textX, textY, textAnchor);
    }

    public static void drawPanelDefaultBattle(Graphics g, int x, int y, int w, int h) {
        drawPanelWithColors(g, x, y, w, h, battleColors);
    }

    /**
     * Shows visibleItems rows starting at firstIndex. tabs maps each row to an index in labels and
     * descriptions. The description of the selected entry is wrapped into a box below the list.
     */
    public static void drawExtrasList(Graphics g, int[] tabs, String[] labels, String[] descriptions, int visibleItems,
            int firstIndex, int selectedIndex) {
        int barWidth = 125;
        int rowHeight = 22;
        int rowGap = 2;
        CharacterMenu.drawIconPanel(g, (byte) 7);
        int areaX = CharacterMenu.panelX + 20;
        int contentWidth = barWidth;
        int spacerHeightTop = 45;
        int startY = CharacterMenu.panelY + spacerHeightTop;
        int currentY = startY;
        // If the selected entry is not on screen, this stays 0 and the box shows the description
        // of tabs[0].
        int selectedTabIndex = 0;
        Image cursorIcon = ResourceLoader.loadImage("/a_hand.png");
        for (int i = 0; i < visibleItems; i++) {
            int tabIdx = i + firstIndex;
            boolean selectedTab = tabIdx == selectedIndex;
            if (selectedTab) {
                selectedTabIndex = tabIdx;
            }
            if (selectedTab) {
                layout.tileBackgroundB(g, areaX + 1, currentY + 1, contentWidth - 2, rowHeight - 2);
            } else {
                layout.tileBackgroundA(g, areaX + 1, currentY + 1, contentWidth - 2, rowHeight - 2);
            }
            CharacterMenu.drawBorderedBox(g, areaX, currentY, contentWidth, rowHeight, false, 0);
            String label = labels[tabs[tabIdx]];
            int labelX = areaX + contentWidth / 2;
            int labelY = currentY + rowHeight / 2;
            layout.drawImageText(g, GameScreen.STYLE_SHADOW, label, labelX, labelY, layout.anchorCenter,
                    selectedTab ? gradientGold : gradientWhite);
            if (selectedTab) {
                int pointerOffset = 7;
                int pointerY = currentY + rowHeight - pointerOffset - 5;
                layout.drawImageAt(g, cursorIcon, areaX + pointerOffset, pointerY, layout.anchorTopRight);
            }
            currentY += rowHeight + rowGap;
        }
        // The scroll bar follows selectedIndex over all tabs, not just the visible ones.
        drawScrollBar(g, contentWidth + 10 + areaX, startY, (rowHeight + rowGap) * visibleItems - rowGap,
                selectedIndex, tabs.length);
        int boxWidth = 157 - 12;
        int boxHeight = 54;
        int boxX = CharacterMenu.panelX + (CharacterMenu.panelWidth - boxWidth >> 1);
        int boxY = CharacterMenu.panelY + 147;
        layout.tileBackgroundA(g, boxX, boxY, boxWidth, boxHeight);
        String info = descriptions[tabs[selectedTabIndex]];
        int textMargin = 5;
        String[] infoLines = ResourceLoader.splitText(info, '|', boxWidth - textMargin * 2);
        layout.tileDirty = true;
        // The description box is clipped 2 pixels in at top and bottom so the wrapped lines stay
        // inside it.
        layout.setClip(g, boxX, boxY + 2, boxWidth, boxHeight - 4);
        layout.drawSelectableList(g, -1, infoLines, boxX, boxY, boxWidth, boxHeight, true, 0xFFFFFF,
                0xFFFFFF, false, -1);
        layout.restoreClip(g);
    }

    public static void resetStateFlag() {
        stateFlag = 1;
    }

    /**
     * Draws the actor and moves it on one animation frame. The actor's draw is called with a 0, 0
     * offset.
     */
    public static void drawActor(Graphics g, int unused, Actor actor) {
        actor.draw(g, 0, 0);
        actor.advanceFrame();
    }

    /**
     * The buttons stand on bottomY (anchor 36), starting at leftX. Each button is 9 + 14 pixels
     * per character wide, with a 2-pixel gap after it. Example: a 2-character key spans 37 pixels.
     */
    public static void drawChoiceRows(Graphics g, String[] buttons, int selectedIndex, int leftX, int bottomY,
            int width) {
        int btnOverlap = 2;
        int btnBaseWidth = 14;

        int totalWidth = 0;
        for (String button : buttons) {
            totalWidth += button.length();
        }
        // Both ends of a button come from u_13: the left half of the sheet when selected and the
        // right half otherwise. The right end is the same half mirrored.
        Image imgBtnL = ResourceLoader.loadImage("/u_13.png");
        int halfWidth = imgBtnL.getWidth() / 2;
        int imgHeight = imgBtnL.getHeight();
        int clipHeight = imgHeight - 3;
        Image imgPeople = ResourceLoader.loadImage("/u_11.png");
        Image imgPeopleSelected = ResourceLoader.loadImage("/u_12.png");
        Image imgIcons = ResourceLoader.loadImage("/u_19.png");
        int sectHeight = imgPeople.getHeight() / 3;
        int colWidth = imgIcons.getWidth() / 2;
        int itemHeight = imgIcons.getHeight() / 4;
        int textExtraPadding = 2;
        int threeLetterExtra = 14;
        int twoLetterCount = 0;
        int threeBtns = 0;
        int gap = 1;
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i].length() == 3) {
                threeBtns++;
            } else if (buttons[i].length() == 2) {
                twoLetterCount++;
            }
        }
        int letterBtnSize = (width - (buttons.length - 1) * gap - threeBtns * threeLetterExtra) / buttons.length;

        int xpos = leftX;
        for (int i = 0; i < buttons.length; i++) {
            String key = buttons[i];
            boolean twoLetter = key.length() == 2;
            boolean selected = i == selectedIndex;
            int btnWidth = letterBtnSize
                    + (selected ? textExtraPadding : 0)
                    + (twoLetter ? 0 : threeLetterExtra);
            int textWidth = 9 + key.length() * 14;
            // A key wider than the two caps together is stretched by repeating 20-pixel slices
            // from next to the sheet's centre between the caps.
            if (textWidth > halfWidth * 2) {
                for (int x2 = xpos + halfWidth; x2 < xpos + textWidth - halfWidth; x2 += 20) {
                    layout.drawImageRegion(imgBtnL, halfWidth + (selected ? -1 : 1) * 20, 0, 20, imgHeight,
                            GameScreen.buildFlags(false, false), x2, bottomY, layout.anchorBottomLeft);
                }
            }
            layout.drawImageRegion(imgBtnL, selected ? 0 : halfWidth, 0, halfWidth, imgHeight,
                    GameScreen.buildFlags(false, false), xpos, bottomY, layout.anchorBottomLeft);
            layout.drawImageRegion(imgBtnL, selected ? 0 : halfWidth, 0, halfWidth, imgHeight,
                    GameScreen.buildFlags(true, false), xpos + textWidth, bottomY, layout.anchorBottomRight);
            int typeIdx = 0;
            int rowIdx = 0;
            boolean isTextLabel = false;
            // Known names are shown as images. The three character names use rows of the people
            // sheet, in a selected or normal version. The four item categories use rows of the
            // icon sheet, whose left column is the selected version. Any other key is drawn as
            // text.
            if (key.equals("小鱼儿")) {
                typeIdx = 1;
                rowIdx = 0;
            } else if (key.equals("张菁")) {
                typeIdx = 1;
                rowIdx = 1;
            } else if (key.equals("苏樱")) {
                typeIdx = 1;
                rowIdx = 2;
            } else if (key.equals("装备")) {
                typeIdx = 0;
                rowIdx = 0;
            } else if (key.equals("药品")) {
                typeIdx = 0;
                rowIdx = 1;
            } else if (key.equals("秘籍")) {
                typeIdx = 0;
                rowIdx = 2;
            } else if (key.equals("百宝袋")) {
                typeIdx = 0;
                rowIdx = 3;
            } else {
                isTextLabel = true;
            }
            int centreX = xpos + textWidth / 2;
            // A selected button is drawn at full image height and an unselected one is 3 pixels
            // shorter, so the label centre moves to match.
            int centreY = bottomY - (selected ? imgHeight : clipHeight) / 2;
            if (!isTextLabel) {
                Image img;
                int srcX;
                int srcY;
                int srcW;
                int srcH;
                if (typeIdx == 0) {
                    img = imgIcons;
                    srcX = selected ? 0 : colWidth;
                    srcY = itemHeight * rowIdx;
                    srcW = colWidth;
                    srcH = itemHeight;
                } else {
                    img = selected ? imgPeopleSelected : imgPeople;
                    srcX = 0;
                    srcY = sectHeight * rowIdx;
                    srcW = imgPeople.getWidth();
                    srcH = sectHeight;
                }
                layout.drawImageRegion(img, srcX, srcY, srcW, srcH,
                        GameScreen.buildFlags(false, false), centreX, centreY, 3);
            } else {
                layout.drawStringColored(g, key, centreX, centreY, 3, 0);
            }
            // The next button starts 2 pixels after this one's full width.
            xpos += textWidth + 2;
        }
    }

    public static void drawChoiceRowsScroll(Graphics g, String[] buttons, int selectedIndex, int x, int y, int width,
            int height) {
        // The rows are bottom-anchored at y, so they sit just above the panel drawn from y downward.
        drawChoiceRows(g, buttons, selectedIndex, x, y, width);
        drawPanelDefault(g, x, y, width, height);
    }

    /**
     * Points an arrow toward actor A when it is off screen as seen from actor B. Nothing is drawn
     * while A lies within half a screen of B on both axes.
     */
    public static void drawArrowBetween(Actor actorA, Actor actorB) {
        int ax = actorA.posX;
        int ay = actorA.posY;
        int bx = actorB.posX;
        int by = actorB.posY;
        int dx = ax - bx;
        int dy = ay - by;
        int dir = ResourceLoader.directionIndex(ResourceLoader.angleOf(ax, ay, bx, by));
        Image arrow = ResourceLoader.loadImage("/u_jiantou.png");
        int frameW = arrow.getWidth() / 3;
        int frameH = arrow.getHeight();
        if (Math.abs(dx) < layout.screenWidth / 2 && Math.abs(dy) < layout.screenHeight / 2) {
            return;
        }
        // The arrow sits three quarters of the way from B to A in screen coordinates, clamped so
        // the whole frame stays on screen.
        int targetScreenX = ResourceLoader.clamp(
                dx * 3 / 4 + actorB.posX - GameState.currentScene.cameraX,
                frameW,
                layout.screenWidth - frameW);
        int targetScreenY = ResourceLoader.clamp(
                dy * 3 / 4 + actorB.posY - GameState.currentScene.cameraY,
                frameH,
                layout.screenHeight - frameH);
        // The eight direction indexes share three frames, with flips. Example: direction 2 uses
        // frame 0 unflipped, and direction 7 uses frame 2 flipped both ways.
        int[] frameIdx = {1, 2, 0, 2, 1, 2, 0, 2};
        boolean[][] flips = {
                {true, false}, {true, false}, {false, false},
                {false, false}, {false, false}, {false, true},
                {false, true}, {true, true}};
        int frame = frameIdx[dir];
        int flipH = flips[dir][0] ? 1 : 0;
        int flipV = flips[dir][1] ? 1 : 0;
        layout.drawImageRegion(arrow, frameW * frame, 0, frameW, frameH,
                GameScreen.buildFlags(flipH != 0, flipV != 0),
                targetScreenX - frameW / 2, targetScreenY - frameH / 2, 0);
    }

    /**
     * Runs its own modal loop. Confirm opens the URL in the Tj1Url property and stays on this
     * screen. Back returns mode when it is 0 or 1, and otherwise ends the loop and returns −1.
     */
    public static int runFreeDownloadScreen(int mode) {
        int spacing = 2;
        String[] links = {"/link1.png"};
        Image[] imgLinks = new Image[links.length];
        for (int i = 0; i < imgLinks.length; i++) {
            imgLinks[i] = ResourceLoader.loadImageUncached(links[i]);
        }
        ResourceLoader.splitText("让浪漫爆满格|《古剑奇缘-诛仙》|火爆下载|让你一步登仙", '|', 176);
        String noticeText = "温馨提示：免费下载（不含通信费）游戏过程中会收取部分功能费，具体资费游戏中会提示确认。";
        int xpos = layout.screenWidth + 5;
        int endX = -CharacterMenu.measureTextWidth(noticeText) - 10;
        int loops = 0;
        int loopCount = 20;
        int imageIndex = 0;
        int done = 0;
        while (done == 0) {
            layout.pollKeys();
            loops++;
            if (GameScreen.canAcceptInput()) {
                GameMIDlet.openUrl(GameMIDlet.getProperty("Tj1Url"), true);
                done = 0;
            } else if (GameScreen.isBackPressed()) {
                done = 1;
                if (mode == 0) {
                    return 0;
                }
                if (mode == 1) {
                    return 1;
                }
            }
            layout.releaseHeldKeys();
            // The notice scrolls left 2 pixels per frame and restarts at the right once it has
            // gone fully past the left edge.
            xpos -= spacing;
            if (xpos < endX) {
                xpos = layout.screenWidth + 5;
            }
            layout.drawRectColored(GameState.graphics, 0, 0, layout.screenWidth, layout.screenHeight, true, 0);
            layout.drawImageAt(GameState.graphics, imgLinks[imageIndex], 0, 0, layout.screenWidth,
                    layout.screenHeight - 20);
            layout.drawStringColored(GameState.graphics, noticeText, xpos, 5, 0, 0xFF0000);
            // 255 × 256 × 256 is 0xFF0000, pure red.
            GameState.graphics.setColor(255 * 256 * 256);
            CharacterMenu.drawLabelPair("免费下载", "退出", spacing, layout.screenHeight - 25,
                    layout.screenWidth - spacing * 2, 20, 50, false);
            // Every 21 frames the next link image is shown, clamped so it stays on the last image
            // once it gets there.
            if (loops > loopCount) {
                loops = 0;
                imageIndex++;
                imageIndex = ResourceLoader.clamp(imageIndex, 0, imgLinks.length - 1);
            }
            CharacterMenu.refreshScreen();
        }
        return -1;
    }

    /**
     * The listener is created first because the client takes it in its constructor, along with the
     * screen size and the soft-key codes. Later calls reuse both objects.
     */
    private static void ensureClient() {
        if (instance == null) {
            instance = new ForumBattleScreen();
        }
        if (mboxClient == null) {
            mboxClient = new MBoxClient(GameMIDlet.instance, GameMIDlet.appId, GameScreen.instance,
                    instance, layout.screenWidth, layout.screenHeight, layout.getSoftLeftKey(),
                    layout.getSoftRightKey(), 46, 53, "");
        }
    }

    /**
     * Opens the forum and blocks, checking once a second, until the client leaves it, and then
     * records the login state. Any error is logged and not rethrown.
     */
    public static void enterForum() {
        try {
            ensureClient();
            mboxClient.startMBox(1, 10);
            while (mboxClient.isInForum()) {
                Thread.sleep(1000);
            }
            loggedIn = mboxClient.isLogin();
        } catch (Throwable e) {
            ResourceLoader.logError("进入QQ论坛发生了错误。请重试。", e);
        }
    }

    /**
     * Shows a connecting message and requests the score board. It then waits in 100 ms steps until
     * notify sets replyMessage or pauseRequested is cleared.
     */
    public static void connectAndFetchRank() {
        layout.drawRectColored(GameState.graphics, 0, 0, layout.screenWidth, layout.screenHeight, true, 0);
        replyMessage = null;
        Graphics g = layout.getGraphics();
        layout.drawStringColored(g, "正在连接……", layout.screenWidth / 2, layout.screenHeight / 3, 16 | 1,
                0xffffff);
        CharacterMenu.refreshScreen();
        GameScreen.pauseRequested = true;
        ensureClient();
        mboxClient.requestData(2005);
        int tries = 0;
        while (GameScreen.pauseRequested && replyMessage == null && tries < 350) {
            tries++;
            GameState.sleep(100);
        }
        // After 350 tries (about 35 seconds) it gives up without showing anything.
        if (tries >= 350) {
            return;
        }
        if (replyMessage != null) {
            GameState.screen.setFullScreenMode(true);
            GameScreen.paused = false;
            GameScreen.pauseRequested = false;
            // Rows in the reply are separated by "|#|". An empty reply gives an empty board.
            if (replyMessage.length() != 0) {
                rankRows = ResourceLoader.splitText(replyMessage, "|#|", 10);
            } else {
                rankRows = new String[0];
            }
            showRankBoard();
            replyMessage = null;
        }
    }

    /**
     * Builds rank, score and nickname columns, each headed by a title cell, and shows them ten
     * rows at a time. Key 1 moves the window back one row, key 16 moves it forward, back exits and
     * confirm opens the forum.
     */
    public static void showRankBoard() {
        boolean running = true;
        String[] rankColumn = new String[rankRows.length + 1];
        rankColumn[0] = "排名";
        for (int i = 1; i < rankColumn.length; i++) {
            rankColumn[i] = String.valueOf(i);
        }
        String[] scoreColumn = null;
        scoreColumn = new String[rankRows.length + 1];
        scoreColumn[0] = "积分";
        for (int i = 1; i < scoreColumn.length; i++) {
            String[] cols = ResourceLoader.splitText(rankRows[i - 1], '|', 5555);
            if (cols != null) {
                scoreColumn[i] = cols[0];
            }
        }
        String[] nicknameColumn = null;
        nicknameColumn = new String[rankRows.length + 1];
        nicknameColumn[0] = "昵称";
        for (int i = 1; i < nicknameColumn.length; i++) {
            String[] cols = ResourceLoader.splitText(rankRows[i - 1], '|', 5555);
            if (cols != null) {
                nicknameColumn[i] = cols[1];
            }
        }
        int pageSize = 10;
        int startIdx = 0;
        String[] currentRank = new String[pageSize + 1];
        currentRank[0] = rankColumn[0];
        String[] currentScore = new String[pageSize + 1];
        currentScore[0] = scoreColumn[0];
        String[] currentNickname = new String[pageSize + 1];
        currentNickname[0] = nicknameColumn[0];
        // The copy happens only when there is at least one data row past the window start. With no
        // rows, the page keeps its empty slots.
        if (rankColumn.length > startIdx + 1) {
            ResourceLoader.copyRange(rankColumn, startIdx + 1, currentRank, 1, pageSize);
            ResourceLoader.copyRange(scoreColumn, startIdx + 1, currentScore, 1, pageSize);
            ResourceLoader.copyRange(nicknameColumn, startIdx + 1, currentNickname, 1, pageSize);
        }
        int frames = 0;
        while (running) {
            layout.pollKeys();
            frames++;
            drawRankTable("QQ积分榜单", currentRank, currentScore, currentNickname);
            if (GameScreen.isPressed(1)) {
                // The window start is clamped to 0 through rankRows.length − pageSize, so the last
                // page stays full.
                startIdx = ResourceLoader.clamp(startIdx - 1, 0, rankRows.length - pageSize);
                if (rankColumn.length > startIdx + 1) {
                    ResourceLoader.copyRange(rankColumn, startIdx + 1, currentRank, 1, pageSize);
                    ResourceLoader.copyRange(scoreColumn, startIdx + 1, currentScore, 1, pageSize);
                    ResourceLoader.copyRange(nicknameColumn, startIdx + 1, currentNickname, 1, pageSize);
                }
            } else if (GameScreen.isPressed(16)) {
                startIdx = ResourceLoader.clamp(startIdx + 1, 0, rankRows.length - pageSize);
                if (rankColumn.length > startIdx + 1) {
                    ResourceLoader.copyRange(rankColumn, startIdx + 1, currentRank, 1, pageSize);
                    ResourceLoader.copyRange(scoreColumn, startIdx + 1, currentScore, 1, pageSize);
                    ResourceLoader.copyRange(nicknameColumn, startIdx + 1, currentNickname, 1, pageSize);
                }
            } else if (GameScreen.isBackPressed()) {
                running = false;
            } else if (GameScreen.canAcceptInput()) {
                try {
                    ensureClient();
                    mboxClient.startMBox(1, 10);
                    while (mboxClient.isInForum()) {
                        Thread.sleep(1000);
                    }
                } catch (Throwable e) {
                    ResourceLoader.logError("进入QQ论坛发生了错误。请重试。", e);
                }
            }
            layout.releaseHeldKeys();
            CharacterMenu.refreshScreen();
        }
    }

    /**
     * Column positions scale with screen width, relative to 240. Example: at 240 wide the rank is
     * at 16, the score at 71 and the nickname at 126.
     */
    private static void drawRankTable(String title, String[] rankColumn, String[] scoreColumn,
            String[] nicknameColumn) {
        Graphics g = layout.getGraphics();
        layout.drawRectColored(g, 0, 0, layout.screenWidth, layout.screenHeight, true, 0x0E395E);
        int topPadding = 25;
        layout.drawOutlinedTextDefault(g, title, layout.screenWidth / 2, topPadding / 2, layout.anchorCenter, rankColors);
        int startX = 16;
        int rankColWidth = 70 * layout.screenWidth / 240;
        int scoreX = startX + rankColWidth - 15;
        int nicknameWidth = 50 * layout.screenWidth / 240;
        int nicknameX = scoreX + nicknameWidth + 5;
        int boxHeight = layout.glyphHeight + 1 + 1;
        g.setColor(0xFFFFFF);
        // Slots with no score are skipped, so a short page leaves the rest of the table blank.
        for (int i = 0; i < scoreColumn.length; i++) {
            if (scoreColumn[i] == null) {
                continue;
            }
            layout.drawStringAligned(g, rankColumn[i], startX, topPadding + i * boxHeight + boxHeight / 2,
                    layout.anchorLeftCenter);
            layout.drawStringAligned(g, scoreColumn[i], scoreX, topPadding + i * boxHeight + boxHeight / 2,
                    layout.anchorLeftCenter);
            layout.drawStringAligned(g, nicknameColumn[i], nicknameX, topPadding + i * boxHeight + boxHeight / 2,
                    layout.anchorLeftCenter);
        }
        int btnY = layout.screenHeight - 20;
        CharacterMenu.drawLabelPair("挑战", "返回", 0, btnY, layout.screenWidth, 20, 30, true);
    }

    public static boolean runBattle() {
        // Reads both profiles from the client. A missing profile of the player's own gets a fixed
        // fallback name.
        UserInfo myInfo = mboxClient.getUserInfo();
        OppUserInfo oppInfo = mboxClient.getOppUserInfo();
        if (oppInfo != null && oppInfo.nickName != null && !oppInfo.nickName.equals("")) {
            hasOpponent = true;
            opponentName = oppInfo.nickName;
            opponentScore = oppInfo.score;
            opponentUid = oppInfo.uid;
        }
        if (myInfo != null) {
            myName = myInfo.nickName;
            myScore = myInfo.score;
        } else {
            myName = "我";
        }
        if (!hasOpponent) {
            CharacterMenu.showInfo("没有对手");
            return false;
        }
        myScore = getScore();
        // Integer percentages of the player's score. Example: a score of 1000 against 1250 gives
        // 25, so opponentFarAhead is set. myScore must be nonzero.
        opponentFarAhead = (opponentScore - myScore) * 100 / myScore > 20;
        myFarAhead = (myScore - opponentScore) * 100 / myScore > 20;
        if (opponentFarAhead) {
            CharacterMenu.showInfo("对手非常强大");
        }
        if (myFarAhead) {
            CharacterMenu.showInfo("我方非常强大");
        }
        opponentStronger = myScore < opponentScore;
        inBattle = true;
        // Every party member is saved before the fight, and restoreState is called on every member
        // afterwards. A result of 1 is a win and 2 is a loss.
        for (int i = 0; i < GameState.party.memberCount; i++) {
            GameState.party.members[i].saveState();
        }
        // A result of 1 shows the win message and may grant threshold rewards. A result of 2 shows
        // the loss message.
        int battleResult = new Battle().runBattle(0, 0, 0, false, 0);
        if (battleResult == 1) {
            CharacterMenu.showInfo("挑战成功");
            rewardForWins();
        } else if (battleResult == 2) {
            CharacterMenu.showInfo("挑战失败");
        }
        battleWon = battleResult == 1;
        for (int i = 0; i < GameState.party.memberCount; i++) {
            GameState.party.members[i].restoreState();
        }
        inBattle = false;
        return false;
    }

    /**
     * Shows the current score and then loops over the upload menu until the player backs out,
     * which returns false, or opens the forum page, which returns true.
     */
    public static boolean runUploadLoop() {
        ensureClient();
        boolean exitFlag = false;
        int currentScore = getScore();
        int selection = 0;
        CharacterMenu.showDialog("当前积分：" + currentScore);
        while (!exitFlag) {
            drawMain(GameState.graphics);
            CharacterMenu.drawIconPanel(GameState.graphics, (byte) 6);
            selection = CharacterMenu.selectFromMenu(selection, null, uploadMenuItems);
            loggedIn = mboxClient.isLogin();
            if (selection == -1) {
                return false;
            }
            if (selection == 0) {
                if (getScore() <= 0) {
                    CharacterMenu.showInfo("积分为0,无法上传");
                    return false;
                }
                // An upload after failing to beat the chosen opponent needs confirmation.
                // Declining goes back to the menu.
                if (hasOpponent && !battleWon) {
                    if (!CharacterMenu.waitForConfirm(GameState.graphics, "你没有战胜选定的对手，是否上传战斗结果？")) {
                        continue;
                    }
                }
                uploading = true;
                ensureClient();
                replyMessage = null;
                // The result argument is 2 after a win and 1 otherwise. The loop then waits in
                // one-second steps while the client shows its forum page.
                mboxClient.uploadUserData(currentScore, "", 0, battleWon ? 2 : 1, "", "", "");
                int waitTicks = 0;
                while (mboxClient.isInForum()) {
                    waitTicks++;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // If the player was logged out before the upload and is logged in after it, a
                // login message is shown.
                if (!loggedIn && mboxClient.isLogin()) {
                    CharacterMenu.showDialog("登陆成功");
                }
                if (replyMessage != null) {
                    CharacterMenu.showInfo(replyMessage);
                }
            } else if (selection == 11111) {
                chooseOpponent(GameState.graphics);
                if (challengeAccepted) {
                    if (CharacterMenu.waitForConfirm(GameState.graphics, "你选定了对手，是否去挑战？")) {
                        selection = 2;
                    }
                }
            }
            if (selection == 222222) {
                runBattle();
                continue;
            }
            if (selection == 1) {
                startForumAndWait(false);
                return true;
            }
        }
        return true;
    }

    /**
     * passedBefore counts the thresholds below nextRewardScore, and passedNow counts those below the
     * opponent's score. Items are granted only when the opponent passes more thresholds than the
     * stored mark.
     */
    public static void rewardForWins() {
        int beatenScore = opponentScore;
        // Nothing is granted unless the beaten score reaches the stored mark.
        if (beatenScore < GameState.nextRewardScore) {
            return;
        }
        drawMain(GameState.graphics);
        int passedBefore = 0;
        int passedNow = 0;
        for (int i = 0; i < GameState.rewardScores.length; i++) {
            if (GameState.nextRewardScore > GameState.rewardScores[i]) {
                passedBefore++;
            }
            if (beatenScore > GameState.rewardScores[i]) {
                passedNow++;
            }
        }
        // Items are granted in threshold order, from the first threshold not yet passed up to the
        // last one passed now. Example: thresholds 1000, 2000 and 3000, mark 1001 and a beaten
        // score of 2500 grant the item for 2000 and set the mark to 2001.
        if (passedNow > passedBefore) {
            for (int i = passedBefore; i < passedNow; i++) {
                GameState.party.addItem(GameState.rewardItemIds[i], 1);
                Unit reward = ItemRegistry.get(1, GameState.rewardItemIds[i]);
                CharacterMenu.showInfo("战胜" + GameState.rewardScores[i] + "战斗力以上的对手,获得" + reward.name);
                CharacterMenu.drawIconPanel(GameState.graphics, (byte) 6);
                if (i == passedNow - 1) {
                    CharacterMenu.showInfo("已获得战胜对手奖励，请及时存档");
                    CharacterMenu.drawIconPanel(GameState.graphics, (byte) 6);
                    // The next mark becomes one above the highest threshold passed.
                    GameState.nextRewardScore = GameState.rewardScores[passedNow - 1] + 1;
                }
            }
        }
    }

    /**
     * Lets the player pick an opponent from four tabs of player lists. Each list is loaded the
     * first time its tab is shown. Returns true when a challenge is accepted and false on back, no
     * login or timeout.
     */
    public static boolean chooseOpponent(Graphics g) {
        // Clearing every list forces a fresh fetch each time the picker opens, and the nulls are
        // what the polling loops wait on.
        nearPlayers = null;
        friendPlayers = null;
        enemyPlayers = null;
        weekPlayers = null;
        int tab = 0;
        int[] requestTypes = {3, 1, 2, 4};
        rankTab = tab;
        ensureClient();
        if (!mboxClient.isLogin()) {
            CharacterMenu.showInfo("请先登录");
            return false;
        }
        CharacterMenu.drawMessageBox(g, "正在获取对手信息", 5, -20000);
        // The first fetch asks for type 0, and rankTab 0 makes notify store the reply as the near
        // list. It waits up to 80 × 500 ms, about 40 seconds.
        mboxClient.requestPlayerInfo(0, 15, 0);
        int polls = 0;
        while (nearPlayers == null && polls < 80) {
            polls++;
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                GameScreen.pauseRequested = false;
                e.printStackTrace();
            }
        }
        GameScreen.pauseRequested = false;
        if (polls >= 80) {
            CharacterMenu.showInfo("获取玩家信息失败");
            return false;
        }
        currentPlayers = nearPlayers;
        boolean exit = false;
        listX = panelX + 4;
        listY = panelY + 22 + 22;
        listWidth = panelWidth - 8;
        listHeight = 157;
        String[] tabTitles = {"相近", "好友", "仇家", "本周"};
        int cursor = 0;
        int firstRow = 0;
        int per_page = 5;
        while (!exit) {
            layout.pollKeys();
            // Keys 64 and 4 move between tabs, clamped at both ends. Each tab maps to a request
            // type through requestTypes, and changing tab resets the cursor to the top.
            if (GameScreen.isPressed(64) || GameScreen.isPressed(4)) {
                if (GameScreen.isTapped(64)) {
                    tab = ResourceLoader.clamp(tab - 1, 0, tabTitles.length - 1);
                } else if (GameScreen.isTapped(4)) {
                    tab = ResourceLoader.clamp(tab + 1, 0, tabTitles.length - 1);
                }
                if (tab == 0) {
                    currentPlayers = nearPlayers;
                } else if (tab == 1) {
                    currentPlayers = friendPlayers;
                } else if (tab == 2) {
                    currentPlayers = enemyPlayers;
                } else if (tab == 3) {
                    currentPlayers = weekPlayers;
                }
                // rankTab is set before the request so notify stores the reply in this tab's array
                // and points currentPlayers at it.
                if (currentPlayers == null) {
                    rankTab = tab;
                    CharacterMenu.drawMessageBox(g, "正在获取对手信息", 5, -20000);
                    mboxClient.requestPlayerInfo(requestTypes[tab], 15, 0);
                    polls = 0;
                    while (currentPlayers == null && polls < 80) {
                        polls++;
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (polls >= 80) {
                        CharacterMenu.showInfo("获取对手信息失败");
                        return false;
                    }
                }
                cursor = 0;
                firstRow = 0;
            }
            if (currentPlayers.length > 0) {
                if (GameScreen.isPressed(1)) {
                    cursor--;
                    cursor = Math.max(0, cursor);
                    if (cursor < firstRow) {
                        firstRow = cursor;
                    }
                } else if (GameScreen.isPressed(16)) {
                    cursor++;
                    cursor = Math.min(cursor, currentPlayers.length - 1);
                    // cursor is the selected row and firstRow the first visible row of five.
                    // Example: moving down to cursor 6 shifts firstRow to 2.
                    if (cursor - per_page >= firstRow) {
                        firstRow = cursor - per_page + 1;
                    }
                }
            }
            if (GameScreen.isBackPressed()) {
                return false;
            }
            // Confirm on a row asks to challenge that player. If the player declines or the
            // challenge fails, the picker stays open.
            if (GameScreen.canAcceptInput() && currentPlayers != null && currentPlayers.length > 0) {
                challengeAccepted = challengePlayer(currentPlayers[cursor]);
                if (challengeAccepted) {
                    return true;
                }
            }
            layout.releaseHeldKeys();
            CharacterMenu.drawIconPanel(GameState.graphics, (byte) 6);
            drawChoiceRowsScroll(g, tabTitles, tab, listX, listY, listWidth, listHeight);
            int rect_x = panelX + 4 + 4;
            int rect_y = panelY + 22 + 26;
            int rect_w = 149;
            int rect_h = 146;
            int rect_item_h = 25;
            int[] colors = {0xD29617, 0x1D0B01};
            layout.drawFramedBox(g, rect_x, rect_y, rect_w, rect_h, true, colors);
            int offset_x = 7;
            int offset_y = 8;
            if (currentPlayers != null && currentPlayers.length > 0) {
                // Five rows 25 pixels high. The selected nickname scrolls as a marquee in the
                // space left of its right-aligned score, and other nicknames are clipped to that
                // space.
                for (int i = firstRow; i < firstRow + per_page && i < currentPlayers.length; i++) {
                    int score_len = CharacterMenu.measureTextWidth("" + currentPlayers[i].score);
                    if (i == cursor) {
                        g.setColor(0xD2B98E);
                        drawMarquee(g, currentPlayers[i].nickName, rect_x + offset_x,
                                rect_y + offset_y + (i - firstRow) * rect_item_h, 130 - score_len, rect_item_h);
                        layout.drawStringAligned(g, "" + currentPlayers[i].score, rect_x + rect_w - offset_x,
                                rect_y + offset_y + (i - firstRow) * rect_item_h + 12, 8 | 2);
                    } else {
                        layout.setClip(g, rect_x + offset_x, rect_y + offset_y + (i - firstRow) * rect_item_h,
                                130 - score_len, layout.glyphHeight);
                        g.setColor(0x975C32);
                        layout.drawStringAligned(g, currentPlayers[i].nickName, rect_x + offset_x,
                                rect_y + offset_y + (i - firstRow) * rect_item_h + 12, layout.anchorLeftCenter);
                        resetClip();
                        layout.drawStringAligned(g, "" + currentPlayers[i].score, rect_x + rect_w - offset_x,
                                rect_y + offset_y + (i - firstRow) * rect_item_h + 12, 8 | 2);
                    }
                }
                drawScrollBar(g, rect_x + rect_w + 7, rect_y, rect_h, cursor, currentPlayers.length);
            }
            // The player's own score is shown in the glyph sheet along the panel's bottom edge.
            int px = panelX + 40;
            int py = bottomEdge - 8 - 1;
            layout.drawGlyphText(g, "总战斗力：", px, py, 0xFFFFFF, layout.anchorLeftCenter);
            drawTextIcon(g, (byte) 0, 0, String.valueOf(getScore()), px + 72, py, layout.anchorLeftCenter);
            CharacterMenu.refreshScreen();
        }
        return false;
    }

    /**
     * Asks for confirmation, with '|' breaking the message into lines, then sends the challenge
     * and waits up to 40 seconds for a reply. On a reply, replyMessage is set to "" and true is
     * returned. On timeout the result is whatever notify has left in challengeAccepted.
     */
    public static boolean challengePlayer(PlayerInfo p) {
        challengeAccepted = false;
        if (!CharacterMenu.waitForConfirm(GameState.graphics,
                "向" + p.nickName + "发起挑战？|对手积分:" + p.score + "|本方积分:" + getScore())) {
            return false;
        }
        replyMessage = null;
        challenging = true;
        mboxClient.joinChallenge(p.uid, "", p.score);
        int polls = 0;
        while (replyMessage == null && polls < 80) {
            polls++;
            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {
            }
        }
        challenging = false;
        if (polls >= 80) {
            CharacterMenu.showInfo("网络异常，挑战失败");
            return challengeAccepted;
        }
        replyMessage = "";
        return true;
    }

    /**
     * Opens forum page 12 when upload is set and page 10 otherwise. It blocks while the client
     * stays in the forum, clearing pauseRequested each second and once more at the end.
     */
    public static void startForumAndWait(boolean upload) {
        try {
            ensureClient();

            int pagetype = upload ? 12 : 10;
            mboxClient.startMBox(1, pagetype);
            while (mboxClient.isInForum()) {
                Thread.sleep(1000);
                GameScreen.pauseRequested = false;
            }
            GameScreen.pauseRequested = false;
        } catch (Throwable e) {
            ResourceLoader.logError("QQ积分操作发生了错误。请重试。", e);
        }
    }

    /**
     * Returns the static score field and does not query the server.
     */
    private static int getScore() {
        return score;
    }

    /**
     * Called by the client with an event code. Code 0 in the response means success, and any
     * failure is ignored, so a waiting loop simply runs to its timeout. Events 3, 4, 10 and 12
     * deliver replyMessage. Event 9 delivers a player list into the array chosen by rankTab and
     * marks the challenge as accepted.
     */
    public void notify(int evt, ResponseInfo res) {
        boolean success = res.getCode() == 0;
        switch (evt) {
            case 3:
            case 4:
            case 10:
            case 12:
                if (success) replyMessage = res.getMessage();
                break;
            case 9: {
                if (success) {
                    challengeAccepted = true;
                    switch (rankTab) {
                        case 0:
                            nearPlayers = mboxClient.getPlayersInfo();
                            currentPlayers = nearPlayers;
                            break;
                        case 1:
                            friendPlayers = mboxClient.getPlayersInfo();
                            currentPlayers = friendPlayers;
                            break;
                        case 2:
                            enemyPlayers = mboxClient.getPlayersInfo();
                            currentPlayers = enemyPlayers;
                            break;
                        case 3:
                            weekPlayers = mboxClient.getPlayersInfo();
                            currentPlayers = weekPlayers;
                            break;
                    }
                }
                break;
            }
        }
    }
}
