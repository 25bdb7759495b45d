/*
 * Draws the game through a fixed 240×320 off-screen image that paint copies to the display, either
 * shaken sideways or replaced by a pause screen while paused is set. Key events from the event
 * thread set bits in heldKeys and releasedKeys. Once per tick the game thread calls pollKeys to
 * derive pressedKeys, then clearReleasedKeys or releaseHeldKeys to apply deferred releases, and
 * reads the result through isPressed, isHeld and isTapped. Text is drawn with the platform font,
 * aligned to rows measured by measureFont, or with bitmap fonts that loadFontData reads from a
 * resource and buildGlyphImage renders into cached ARGB images. Lists, menus, frames and tiled
 * backgrounds are built on these text and image helpers, and setLayout/restoreLayout keep one
 * saved panel rectangle.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends Canvas
{
    /**
     * The constructor stores the newest GameScreen here; releaseHeldKeys dereferences it, so it
     * must only be called after a screen has been constructed.
     */
    public static GameScreen instance;
    
    public static int frameCounter = 0;
    
    // Basic Graphics Properties
    public static int screenHeightBuffer = 0;
    /**
     * Initial values only: the constructor overwrites both with 240×320. Instance field
     * initializers such as panelRightX and panelY run before the constructor body, so on the first
     * construction they still see these numbers (panelRightX 176 − 50 = 126, panelY 208 − 30 =
     * 178).
     */
    public static int screenWidth = 176;
    public static int screenHeight = 208;
    
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    
    /**
     * Every helper that uses backGraphics paints into this image; the display changes only when
     * paint copies it, typically after flush.
     */
    private Image backBuffer;
    private Graphics backGraphics;
    
    /**
     * Evaluated once when the class initializes, so GameMIDlet.instance must already be set by
     * then; more than two alpha levels means the device blends partial transparency rather than
     * only on and off.
     */
    public static final boolean alphaSupported = (Display.getDisplay(GameMIDlet.instance).numAlphaLevels() > 2);
    
    
    /**
     * Number of shaken paints left; paint decrements it once per call and alternates the image ±3
     * px horizontally. Setting 4 gives offsets −3, +3, −3, +3 and then a still frame.
     */
    public static int shakeFrames = 0;
    public static int shakeOffset = 0;
    
    
    /**
     * A single saved clip: each setClip overwrites it, so nested setClip calls lose the outer clip
     * and restoreClip brings back only the most recent one.
     */
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    
    
    public static boolean isKeepTryingDialogPaused = false;
    
    private int defaultHeight = 320;
    
    /**
     * Set by hideNotify and cleared only by the right soft key in keyPressed; while true, paint
     * shows the pause screen and keyPressed keeps keys out of heldKeys.
     */
    public static boolean paused = false;
    public static boolean pauseRequested = false;
    
//>> Start User Input Handling

    private static int tickCount = 0;

    // Set by the key events and read by the game thread's loops, some of which never sleep.
    public static volatile int heldKeys = 0;
    /**
     * Bits of keys that became held since the previous poll; valid for the tick after pollKeys
     * computed them.
     */
    public static int pressedKeys = 0;
    /**
     * heldKeys as seen by the last poll; keyReleased checks it to decide whether a release can
     * apply at once.
     */
    private static int prevKeys = 0;
    /**
     * Releases waiting for a poll: a key pressed and released between two polls stays in heldKeys
     * until clearReleasedKeys or releaseHeldKeys, so pollKeys still reports that tap once.
     */
    private static int releasedKeys = 0;
    
    public static long lastTimeStamp = 0L;
    
    // Counts number of times the same tap was repeated
    public static int tapRepeatCount = 0;
    
    public static int[] pageOffsets = new int[14];
    public static boolean[] pageEnabled = new boolean[14];
    public static int[] pageHeights = new int[14];
    
    /**
     * Full-screen mode is requested, but the logical size is then fixed at 240×320 and the back
     * buffer sized to match, whatever the real display is. instance is assigned last, after
     * backGraphics exists.
     */
    public GameScreen()
    {
        setFullScreenMode(true);
        
        screenWidth = 240;
        screenHeight = 320;
        screenHeightBuffer = screenHeight;
        
        backBuffer = Image.createImage(screenWidth, screenHeight);
        backGraphics = backBuffer.getGraphics();
        backGraphics.setFont(smallFont);
        
        instance = this;
    }
    
    /**
     * Returns the back-buffer graphics, not the display's; anything drawn with it shows up only at
     * the next paint.
     */
    public Graphics getGraphics()
    {
        return backGraphics;
    }
    
    /**
     * The pause screen is drawn straight onto the display graphics and leaves the back buffer
     * alone, so the last game frame is still there when paused clears. The second label is
     * anchored at the bottom-right corner, 26 px above the bottom edge.
     */
    public void paint(Graphics g)
    {
        if (paused)
        {
            g.setFont(smallFont);
            g.setColor(0x000000);
            g.fillRect(0, 0, screenWidth, screenHeight);
            
            g.setColor(0xFFFFFF);
            g.drawString("游戏已暂停", screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
            g.drawString("返回游戏", screenWidth, screenHeight - 26, Graphics.RIGHT | Graphics.TOP);
        }
        else if (shakeFrames > 0)
        {
            shakeFrames--;
            shakeOffset = (shakeFrames & 0x1) == 0 ? 3 : -3;
            g.drawImage(backBuffer, 0 + shakeOffset, 0, 0);
        }
        else
        {
            g.drawImage(backBuffer, 0, 0, 0);
        }
    }
    
    /**
     * Saves the current clip into the static clip fields before replacing it; clipRect with the
     * same rectangle leaves the clip at exactly (x, y, width, height). Pair each call with
     * restoreClip before the next setClip.
     */
    public static void setClip(Graphics g, int x, int y, int width, int height)
    {
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
        
        g.setClip(x, y, width, height);
        g.clipRect(x, y, width, height);
    }
    
    public static void restoreClip(Graphics g)
    {
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.clipRect(clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * serviceRepaints blocks until the requested paint has run, so the finished back buffer
     * reaches the display before the caller starts drawing the next frame into it.
     */
    public void flush()
    {
        repaint();
        serviceRepaints();
    }
    
    public static void exitGame()
    {
        // Ends the MIDlet through notifyDestroyed at once; the platform does not call destroyApp
        // in response.
        GameMIDlet.instance.notifyDestroyed();
    }
    
    /**
     * Compares two rectangles given as corner pairs (x1,y1)-(x2,y2) and (x3,y3)-(x4,y4) with
     * inclusive edges: x spans 0..10 and 10..20 share x = 10 and count as overlapping.
     */
    public static boolean rectsOverlap(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4)
    {
        return (x1 <= x4) && (x2 >= x3) && (y1 <= y4) && (y2 >= y3);
    }
    
    /**
     * Packs the booleans into two bits, left as 2 and top as 1: left and top give 3, neither gives
     * 0.
     */
    public static int buildFlags(boolean left, boolean top)
    {
        if (left)
        {
            if (top)
            {
                return 3;
            }
            else
            {
                return 2;       
            }
        }
        else if (top)
        {
            return 1;
        }
        else
        {
            return 0;    
        }
    }
    
    /**
     * Copies an ARGB array into the back buffer with a scan length of width, so data must hold at
     * least width × height values from index 0.
     */
    public void drawRgb(int[] data, int x, int y, int width, int height, boolean processAlpha)
    {
        backGraphics.drawRGB(data, 0, width, x, y, width, height, processAlpha);
    }
    
    /**
     * Left empty: the screen size and back buffer stay at the constructor's 240×320 whatever size
     * the device reports.
     */
    protected void sizeChanged(int w, int h)
    {
    }
    
    public void drawImage(Image image, int transform, int x, int y, int anchor)
    {
        drawImageRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }
    
    /**
     * The region is trimmed to the image's right and bottom edges before drawing. Example: on a 32
     * px wide image, imgX1 = 24 with imgWidth = 16 becomes a width of 8.
     */
    public void drawImageRegion(Image image,
                                int imgX1, int imgY1, int imgWidth, int imgHeight, int transform,
                                int x, int y, int anchor)
    {
        if (imgX1 + imgWidth > image.getWidth()) imgWidth = image.getWidth() - imgX1;
        if (imgY1 + imgHeight > image.getHeight()) imgHeight = image.getHeight() - imgY1;
        
        backGraphics.drawRegion(image, imgX1, imgY1, imgWidth, imgHeight, transform, x, y, anchor);
    }
    
    /**
     * Going to the background pauses the game and stops music; showNotify restarts music but
     * leaves paused set, so the pause screen stays until the right soft key resumes.
     */
    protected void hideNotify()
    {
        paused = true;
        
        ResourceLoader.stopMusic();
        repaint();
    }
    
    protected void showNotify()
    {
        // Restarts whatever track and loop flag ResourceLoader last recorded, even though the game
        // itself is still paused.
        ResourceLoader.playMusic(ResourceLoader.musicId, ResourceLoader.musicLoop);
        repaint();
    }
    
    /**
     * These codes are negative; mapKeyCode folds them to 6 and 7, which become bits 4096 and 8192.
     */
    public static int getSoftLeftKey()
    {
        return -6;
    }
    
    public static int getSoftRightKey()
    {
        return -7;
    }
    
    /**
     * After this, a key still down produces no press until it is released and pressed again,
     * because heldKeys no longer contains it and no new keyPressed arrives.
     */
    public static void resetInput()
    {
        tickCount = 0;
        heldKeys = pressedKeys = prevKeys = releasedKeys = tapRepeatCount = 0;
    }
    
    /**
     * Must run once per tick before any isPressed check: a bit counts as pressed only if it is
     * held now and was not held at the previous poll. Example: prevKeys = 1 and heldKeys = 5 give
     * pressedKeys = 4.
     */
    public static void pollKeys()
    {
        pressedKeys = ((~prevKeys) & heldKeys);
        
        prevKeys = heldKeys;
        
        tickCount++;
    }
    
    /**
     * Same as clearReleasedKeys, plus resetTileMap, which marks every tileMap cell and clears the
     * last tile position; call it after pollKeys so a quick tap has been seen before its release
     * applies.
     */
    public static void releaseHeldKeys()
    {
        heldKeys &= ~releasedKeys;
        // A key released before a poll saw it held resets the tap repeat here, not in keyReleased.
        if (releasedKeys != 0) tapRepeatCount = 0;
        releasedKeys = 0;
        
        instance.resetTileMap();
    }
    
    /**
     * Identical in effect to pollKeys and shares prevKeys and tickCount with it, so calling both
     * in one tick makes the second report no presses, since prevKeys already equals heldKeys.
     */
    public static void pollKeysAlt()
    {
        pressedKeys = ((~prevKeys) & heldKeys);
        
        prevKeys = heldKeys;
        
        tickCount++;
    }
    
    /**
     * Call after pollKeys: a key pressed and released between two polls is then reported as
     * pressed for exactly one tick and removed from heldKeys here.
     */
    public static void clearReleasedKeys()
    {
        heldKeys &= ~releasedKeys;
        // A key released before a poll saw it held resets the tap repeat here, not in keyReleased.
        if (releasedKeys != 0) tapRepeatCount = 0;
        releasedKeys = 0;
    }
    
    /**
     * Runs on the event thread; mapKeyCode gives 0 for an unmapped key, so such a key changes
     * nothing.
     */
    protected void keyPressed(int keyCode)
    {
        int key = mapKeyCode(keyCode);
        // When not paused only heldKeys changes; pressedKeys is derived at the next pollKeys. A key
        // pressed while paused is never held, so the game thread can't see it before resetInput.
        if (!paused)
        {
            heldKeys |= key;
        }

        if (paused)
        {
            switch (key)
            {
                // Left soft key: ignored while paused
                case 4096:
                {
                    break;
                }
                
                // Right soft key: resumes the game
                case 8192:
                {
                    paused = false;
                    pauseRequested = false;
                    
                    ResourceLoader.playMusic(ResourceLoader.musicId, ResourceLoader.musicLoop);
                    
                    break;
                }
            }
            
            // Clears all key state, so no key held from before the pause counts as a press in the
            // game.
            resetInput();
            
            return;
        }
    }
    
    /**
     * An unmapped key maps to 0 and falls into the deferred branch, where OR-ing 0 leaves
     * releasedKeys unchanged.
     */
    protected void keyReleased(int keyCode)
    {
        int key = mapKeyCode(keyCode);
        
        // If the key was already seen by the last poll, it can be released at once
        if ((prevKeys & key) != 0)
        {
            heldKeys &= ~key;
            
            // Resets repeat counter (for tap simulation)
            tapRepeatCount = 0;
        }
        
        // Otherwise the release is deferred until the next poll has seen the key
        else
        {
            releasedKeys |= key;
        }
    }
    
    /**
     * Reads heldKeys directly, so it needs no poll; a mask of several bits returns true if any of
     * them is down.
     */
    public static boolean isHeld(int key)
    {
        return (heldKeys & key) != 0;
    }
    
    /**
     * A mask of several bits returns true if any of them was pressed. The cooldown applies only
     * when key is exactly 0x100, so a combined mask such as isAnyKeyPressed's bypasses it.
     */
    public static boolean isPressed(int key)
    {
        if (key != 0x100 || System.currentTimeMillis() >= inputCooldownUntil)
        {
			return (pressedKeys & key) != 0;
		}
        else return false;
    }
    
    /**
     * tapRepeatCount is shared by all keys. The first call while the key is held returns true; the
     * next ten calls return false whatever is held; after that each call returns true while the
     * key stays held. Only resetInput or an applied release sets the count back to 0.
     */
    public static boolean isTapped(int key)
    {
        // First poll of a tap: reports it once if the key is held
        if (tapRepeatCount == 0)
        {
            if ((heldKeys & key) == 0)
            {
                return false;
            }
            
            // Otherwise, it will consider this is the first "tap" we have received
            tapRepeatCount++;
            
            return true;
        }
        
        // Otherwise, checks our state
        else
        {
            // After the repeat delay, the key repeats while held
            if (tapRepeatCount > 10)
            {
                return ((heldKeys & key) != 0);
            }
            
            // Otherwise, we progressively wait until that time
            else
            {
                tapRepeatCount++;
            }
        }
        
        return false;
    }
	
	/**
	 * 0x3FFF covers every bit mapKeyCode can return, 1 through 8192.
	 */
	public static boolean isAnyKeyPressed() {
		return isPressed(0x3FFF);
	}
    
    // Maps device key codes (game keys, digits and letters) to input bits
    private static int mapKeyCode(int keyCode)
    {
        // Negative codes are folded to positive ones, so -6 and 6 give the same bit; any code not
        // listed below yields 0.
        if (keyCode < 0)
        {
            keyCode = -keyCode;
        }
        
        // Several codes share a bit: KEY_STAR, KEY_NUM1 and 'r' all return 128, so callers cannot
        // tell them apart.
        switch (keyCode)
        {
            case 1:
            case Canvas.KEY_NUM2:
            case 't':
                return 1;
            
            case 2:
            case Canvas.KEY_NUM8:
            case 'b':
                return 16;
            
            case 3:
            case Canvas.KEY_NUM4:
            case 'f':
                return 64;
            
            case 4:
            case Canvas.KEY_NUM6:
            case 'h':
                return 4;
            
            case 5:
            case Canvas.KEY_NUM5:
            case 'g':
                return 256;
            
            case 6:
                return 4096;
            
            case 7:
                return 8192;
            
            case Canvas.KEY_POUND:
                return 512;
            
            case Canvas.KEY_STAR:
                return 128;
            
            case Canvas.KEY_NUM0:
            case 'm':
                return 1024;
            
            case Canvas.KEY_NUM1:
            case 'r':
                return 128;
            
            case Canvas.KEY_NUM3:
            case 'y':
                return 2;
            
            case Canvas.KEY_NUM7:
            case 'v':
                return 32;
            
            case Canvas.KEY_NUM9:
            case 'n':
                return 8;
            
            default:
                return 0;
        }
    }
    
    /**
     * Bit 8192 is what the right soft key code -7 maps to.
     */
    public static boolean isBackPressed()
    {
        return isPressed(8192);
    }
	
	/**
	 * A System.currentTimeMillis time before which isPressed(0x100) stays false; the initial 0
	 * lies in the past, so no cooldown is active.
	 */
	public static long inputCooldownUntil = 0L;
	
	/**
	 * Blocks bit 0x100 for 1000 ms from now; other bits are not affected.
	 */
	public static void startInputCooldown() {
		inputCooldownUntil = System.currentTimeMillis() + 1000L;
	}
	
	/**
	 * True only once the cooldown has ended and bit 0x1000 or 0x100 was pressed this tick; the
	 * combined mask means isPressed applies no cooldown of its own here.
	 */
	public static boolean canAcceptInput() {
		return System.currentTimeMillis() >= inputCooldownUntil && isPressed(0x1000 | 0x100);
	}
    
    /**
     * Bit 4096 is what the left soft key code -6 maps to.
     */
    public static boolean isSelectPressed()
    {
        return isPressed(4096);
    }

//>> Start Variable Declaration
    
    public static byte anchorTopLeft = 20;
    /**
     * Each value is a sum of the MIDP Graphics anchor constants: 24 is TOP (16) plus RIGHT (8), 20
     * is TOP plus LEFT (4), and 3 is HCENTER (1) plus VCENTER (2).
     */
    public static byte anchorTopRight = 24;
    public static byte anchorBottomLeft = 36;
    public static byte anchorLeftCenter = 6;
    public static byte anchorBottomRight = 40;
    public static byte anchorRightCenter = 10;
    public static byte anchorCenter = 3;
    public static byte anchorTopCenter = 17;
    public static byte anchorBottomCenter = 33;     
    
    /**
     * The first and last pixel rows the visible glyphs occupy below the drawing top; measureFont
     * replaces these defaults.
     */
    public static int glyphTop = 0;
    public static int glyphBottom = 11;
    public static int glyphHeight = GameScreen.glyphBottom - GameScreen.glyphTop + 1;
    public static int cjkCharWidth = GameScreen.smallFont.charWidth('哈');
    /**
     * Computed once at class initialization from the default glyphHeight (12 + 2 = 14);
     * measureFont changes glyphHeight but not this field.
     */
    public static int rowSpacing = GameScreen.glyphHeight + 2;
    /**
     * Pixel values measureFont read from a blank image and from drawn text; glyphFgColor keeps the
     * last non-background pixel found in scan order.
     */
    public static int glyphBgColor;
    public static int glyphFgColor;
    
    
    
    /**
     * Shared by drawList and drawSelectableList; scrollOffset only becomes more negative until a
     * list wraps it back to 0, and resetScroll clears all of it.
     */
    public static int scrollOffset = 0;
    public static int scrollTimer = 0;
    public static boolean scrollingEnabled = false;
    public static int scrollSpeed = 1;
//>> Start Font Handling
    
    private String[] glyphChars;
    /**
     * Per-font glyph cell size, indexed by fontIndex and filled by loadFontData; every bitmap-font
     * routine reads them, so loadFontData must have run first.
     */
    public int[]  glyphWidths;
    public int[]  glyphHeights;
    /**
     * Packed one-bit glyph rows per font; only fonts named in the most recent loadFontData call
     * hold a bitmap.
     */
    private byte[][] glyphBitmaps;
    
    /**
     * Rendered glyph images keyed by buildGlyphImage's string; static, so shared by every
     * GameScreen, and emptied only by clearGlyph.
     */
    private static Hashtable imageCache = new Hashtable();
    
    public static int STYLE_PLAIN = 0;
    public static int STYLE_OUTLINE = 1;
    public static int STYLE_SHADOW = 2;
	
	/**
	 * One-level copy of the panel fields, written by setLayout and read back by restoreLayout.
	 */
	int savedPanelX;
	int savedPanelRightX;
	int savedPanelY;
	int savedPanelWidth;
	int savedPanelHeight;
	
	int panelWidth = 50;
	int panelHeight = 30;
	
	int panelX = 0;
	int panelRightX = screenWidth - panelWidth;
	int panelY = screenHeight - panelHeight;

	public static int leftButtonX = 0;
	public static int rightButtonX = 0;
	
	public static int buttonTopY = 0;
    
    /**
     * 4 × 60 cells of four shorts each; resetTileMap writes only the first short of every cell.
     */
    private static short[][][] tileMap = new short[4][60][4];
    private static short lastTileX = -1;
    private static short lastTileY = -1;
    
    private static short[] tileRow = new short[4];
    public static boolean tileDirty = false;
    
    private static short cursorX = -1;
    private static short cursorY = -1;
    
//>> Start Font Drawing
    
    // Measures the vertical extent of glyphs drawn with the given font
    public void measureFont(Font font)
    {
        // Ink outside this 50×30 scratch image is not measured.
        int width = 50, height = 30;
        int topPos = height;
        int bottomPos = 0;
        int[] data = new int[width * height];

        // Retrieves the background color of a blank image
        Image image = Image.createImage(width, height);
        // The blank image is read before drawing so the comparison uses whatever value the device
        // reports for an untouched pixel.
        image.getRGB(data, 0, width, 0, 0, width, height);
        
        final int bgColor = data[0];
        glyphBgColor = bgColor;

        Graphics g = image.getGraphics();
        g.setFont(font);
        g.setColor(0xFF0000);
        // Drawn at (0,0) with anchor 0, which is top-left; any pixel that differs from the blank
        // value counts as ink, including blended edge pixels.
        g.drawString("字体", 0, 0, 0);
        image.getRGB(data, 0, width, 0, 0, width, height);

        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                if (data[y * width + x] != bgColor)
                {
                    glyphFgColor = data[y * width + x];
                    
                    if (y < topPos)
                    {
                        topPos = y;
                    }
                    
                    if (y > bottomPos)
                    {
                        bottomPos = y;
                    }
                }
            }
        }

        // Falls back to rows 0..17 when fewer than two ink rows were found, for example when
        // nothing was drawn and topPos stayed at 30 while bottomPos stayed at 0.
        if (topPos >= bottomPos)
        {
            topPos = 0;
            bottomPos = 17;
        }

        // Example: ink found on rows 3 to 15 gives glyphTop 3, glyphBottom 15 and glyphHeight 13.
        glyphTop = topPos;
        glyphBottom = bottomPos;
        glyphHeight = glyphBottom - glyphTop + 1;

        cjkCharWidth = font.charWidth('高');
    }

    /**
     * Lays the text out one character at a time through drawGlyph, stepping right, or down when
     * vertical, by charWidth + spacingPx. The anchor is resolved once for the whole run from
     * totalLen, then each glyph is drawn top-left. Example: width 12, spacing 1 and 4 characters
     * give totalLen 13 × 4 − 1 = 51, so HCENTER starts 25 px left of x.
     */
    public void drawGlyphRun(Graphics g, String text, int x, int y, int anchor, boolean useFixedGlyph, boolean vertical, int spacingPx, int fontIndex) {
        int charWidth = useFixedGlyph ? glyphWidths[fontIndex] : cjkCharWidth;
        int stepX = vertical ? 0 : charWidth + spacingPx;
        int stepY = vertical ? charWidth + spacingPx : 0;
        int totalLen = (charWidth + spacingPx) * text.length() - spacingPx;
        int charHeight = useFixedGlyph ? glyphHeights[fontIndex] : glyphHeight;
        int destX = x;
        
        if ((anchor & Graphics.RIGHT) != 0) {
            destX = x - totalLen;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            destX = x - (totalLen >> 1);
        }

        // Platform-font text is raised by glyphTop so its first ink row lands on y; bitmap glyphs
        // start at y directly.
        int destY = useFixedGlyph ? y : y - glyphTop;
        if ((anchor & Graphics.BOTTOM) != 0) {
            destY -= charHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            destY -= charHeight >> 1;
        }

        int i = 0;
        int kerning;
        // kerning accumulates: in bitmap mode every character after an ASCII character sits a
        // further 6 px left. Example with width 12 and spacing 1: "AB中" puts A at 0, B at 13 − 6 =
        // 7 and 中 at 26 − 12 = 14.
        for(kerning = 0; i < text.length(); ++i) {
            // Characters following an ASCII character are pulled closer
            if (useFixedGlyph && i - 1 < text.length() && i > 0) {
                if (text.charAt(i - 1) < 128) {
                    kerning -= 6;
                }
            }

            this.drawGlyph(g, text.charAt(i), destX + stepX * i + kerning, destY + stepY * i, 0, useFixedGlyph, fontIndex);
        }

    }
    
    /**
     * Resolves the anchor for one character, then draws it top-left: bitmap glyphs through
     * drawCharAligned in the current color, platform glyphs through drawChar. The platform width
     * comes from the Graphics' current font, which need not be the font measureFont measured.
     */
    public void drawGlyph(Graphics g, char ch, int x, int y, int anchor, boolean useFixedGlyph, int fontIndex) {
        int charWidth = useFixedGlyph ? glyphWidths[fontIndex] : g.getFont().charWidth(ch);
        int charHeight = useFixedGlyph ? glyphHeights[fontIndex] : glyphHeight;
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= charWidth;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= charWidth >> 1;
        }
        
        y = useFixedGlyph ? y : y - glyphTop;
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= charHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= charHeight >> 1;
        }

        if (useFixedGlyph) {
            this.drawCharAligned(g, ch, x, y, 0, fontIndex);
        } else {
            g.drawChar(ch, x, y, Graphics.TOP | Graphics.LEFT);
        }

    }
    
    /**
     * Layers the text with colors[0] under the final pass in the last color, so colors needs at
     * least two entries. With three or more, colors[0] paints both the 2 px and the 1 px ring and
     * the middle entries are never painted; colors[1] only decides whether the 1 px ring is drawn.
     */
    public void drawOutlinedText(Graphics g, String text, 
            int x, int y, int anchor, 
            int[] colors, boolean useImageFont)
    {
        if ((text == null) || ((text.length() <= 0)))
        {
            return;
        }

        // The image-font path ignores these color rules and draws with font 0 through
        // drawTextWithFont.
        if (useImageFont)
        {
            this.drawTextWithFont(g, text, x, y, anchor, colors);
            return;
        }

        // With three or more colors, draws a two-pixel wide outline
        if (colors.length >= 3)
        {
            g.setColor(colors[0]);
            // For i from −2 to 2 the four calls trace the top and bottom rows and the left and
            // right columns of a 5×5 square around (x, y): 20 draws, with the corners repeated.
            for (int i = -2; i <= 2; i++)
            {
                this.drawStringAligned(g, text, x + i, y - 2, anchor);
                this.drawStringAligned(g, text, x + i, y + 2, anchor);
                this.drawStringAligned(g, text, x - 2, y + i, anchor);
                this.drawStringAligned(g, text, x + 2, y + i, anchor);
            }
        }

        // Draws the one-pixel outline
        if (colors[0] != colors[1])
        {
            g.setColor(colors[0]);

            this.drawStringAligned(g, text, x + 1, y, anchor);
            this.drawStringAligned(g, text, x - 1, y, anchor);
            this.drawStringAligned(g, text, x, y + 1, anchor);
            this.drawStringAligned(g, text, x, y - 1, anchor);

            this.drawStringAligned(g, text, x - 1, y - 1, anchor);
            this.drawStringAligned(g, text, x + 1, y - 1, anchor);
            this.drawStringAligned(g, text, x - 1, y + 1, anchor);
            this.drawStringAligned(g, text, x + 1, y + 1, anchor);
        }

        // Draws the text itself with the last color in the array
        g.setColor(colors[colors.length - 1]);
        drawStringAligned(g, text, x, y, anchor);
    }

    public void drawOutlinedTextDefault(Graphics g, String s, int x, int y, int anchor, int[] colors)
    {
        this.drawOutlinedText(g, s, x, y, anchor, colors, false);
    }
    
    
    /**
     * Call when a list changes so it starts unscrolled and waits the full delay again.
     */
    public static void resetScroll()
    {
        scrollOffset = 0;
        scrollTimer = 0;
        scrollingEnabled = false;
    }
    
    /**
     * Rows use the platform glyph height, or the bitmap font's height when useImageFont. items
     * must be non-empty and areaHeight at least one row tall (glyph height + 2), otherwise one of
     * the divisions below throws ArithmeticException. Each call advances the shared scroll one
     * step, so the scroll speed depends on how often the list is drawn.
     */
    public void drawList(Graphics g, String[] items, int x, int y,
                         int itemWidth, int areaHeight, boolean centered, int[] colors,
                         boolean useImageFont, int fontIndex, int selectedIndex, int[] selectedColors)
    {
        // Return quickly in case there are no items
        if (items == null)
        {
            return;
        }
        
        
        int visibleRows = (areaHeight / (GameScreen.glyphHeight + 2));
        if (useImageFont)
        {
            visibleRows = (areaHeight / (this.glyphHeights[fontIndex] + 2));
        }
        
        // Example: areaHeight 70 and glyphHeight 12 give 5 visible rows of 14 px.
        int rowHeight = areaHeight / visibleRows;    // Row height
        
        // If the menu scrolls
        if (visibleRows < items.length && GameScreen.scrollingEnabled)
        {
            // Advances the scroll timer
            GameScreen.scrollTimer++;
            
            // Once the timer passes 10 calls, the list moves up scrollSpeed pixels per call; after
            // moving past the top of the last item it jumps back to 0 and waits again. Example: 5
            // items of 14 px at speed 1 wrap when scrollOffset reaches −57.
            if (GameScreen.scrollTimer > 10)
            {
                GameScreen.scrollOffset -= GameScreen.scrollSpeed;
            }
            
            if (-(scrollOffset)
                     > (items.length - 1) * rowHeight)
            {
                GameScreen.scrollOffset = 0;
                GameScreen.scrollTimer = 0;
            }
        }
        else
        {
            // When everything fits, rows spread over the whole area, each getting areaHeight /
            // count plus half the remainder. Example: 100 px and 6 items give 16 + 2 = 18 px rows.
            rowHeight = areaHeight / items.length + ((areaHeight % items.length) >> 1);
        }
        
        for (int index = 0; index < items.length; index++)
        {
            if (GameScreen.scrollingEnabled)
            {
                // An out-of-range selectedIndex draws every item with colors.
                if (selectedIndex < 0 || selectedIndex >= items.length)
                {
                    this.drawMenuItem(g, items[index], x, y + index * rowHeight + GameScreen.scrollOffset, itemWidth, rowHeight, colors, centered, useImageFont, fontIndex);
                }
                else if (index == selectedIndex)
                {
                    this.drawMenuItem(g, items[index], x, y + index * rowHeight + GameScreen.scrollOffset, itemWidth, rowHeight, selectedColors, centered, useImageFont, fontIndex);
                }
                else
                {
                    this.drawMenuItem(g, items[index], x, y + index * rowHeight + GameScreen.scrollOffset, itemWidth, rowHeight, colors, centered, useImageFont, fontIndex);
                }
            }
            else
            {
                if (selectedIndex < 0 || selectedIndex >= items.length)
                {
                    this.drawMenuItem(g, items[index], x, y + index * rowHeight, itemWidth, rowHeight, colors, centered, useImageFont, fontIndex);
                }
                else if (index == selectedIndex)
                {
                    this.drawMenuItem(g, items[index], x, y + index * rowHeight, itemWidth, rowHeight, selectedColors, centered, useImageFont, fontIndex);
                }
                else
                {
                    this.drawMenuItem(g, items[index], x, y + index * rowHeight, itemWidth, rowHeight, colors, centered, useImageFont, fontIndex);
                }
            }
        }
    }
	
    /*
     * Like drawList, but each item is drawn in a single color,
     * with a separate color for the selected item.
     */
    public void drawSelectableList(Graphics g, int selectedIndex, String[] items, int x, int y, int areaWidth, int areaHeight, boolean centered, int selectedColor, int textColor, boolean useImageFont, int fontIndex)
    {
       
        // Return quickly in case there are no items
        if (items == null)
        {
            return;
        }
        
        // Same row arithmetic and the same non-empty and minimum-height requirements as drawList.
        int visibleRows = (areaHeight / (GameScreen.glyphHeight + 2));
        if (useImageFont)
        {
            visibleRows = (areaHeight / (this.glyphHeights[fontIndex] + 2));
        }
        
        int rowHeight = areaHeight / visibleRows;    // Row height
        
        // If the menu scrolls
        if (visibleRows < items.length && GameScreen.scrollingEnabled)
        {
            // Advances the scroll timer
            GameScreen.scrollTimer++;
            
            // Waits 30 calls before scrolling, against drawList's 10. Both advance the same
            // scrollTimer and scrollOffset, so drawing both in one frame moves the scroll twice.
            if (GameScreen.scrollTimer > 30)
            {
                GameScreen.scrollOffset -= GameScreen.scrollSpeed;
            }
            
            if (-(scrollOffset)
                     > (items.length - 1) * rowHeight)
            {
                GameScreen.scrollOffset = 0;
                GameScreen.scrollTimer = 0;
            }
        }
        else
        {
            rowHeight = areaHeight / items.length + ((areaHeight % items.length) >> 1);
        }
        
        for (int index = 0; index < items.length; index++)
        {
            if (GameScreen.scrollingEnabled)
            {
                
                // useImageFont selects the bitmap font and row height. Unselected items use
                // textColor.
                this.drawMenuItemText(g, items[index], x, y + index * rowHeight + GameScreen.scrollOffset, areaWidth, rowHeight, index == selectedIndex ? selectedColor : textColor, centered, useImageFont, fontIndex);
                
            }
            else
            {
                
                this.drawMenuItemText(g, items[index], x, y + index * rowHeight, areaWidth, rowHeight, index == selectedIndex ? selectedColor : textColor, centered, useImageFont, fontIndex);
               
            }
        }
        
    }
    
    /**
     * Draws one row in a single color: text starts 5 px in from x, or is centered on the row when
     * centered, and is centered vertically by its glyph height. Example: a 20 px row with
     * glyphHeight 12 puts the text top 4 px below y. A gravity of 0 is handled as top-left by both
     * text routines.
     */
    public void drawMenuItemText(Graphics g, String item, 
                             int x, int y, int itemWidth, int itemHeight,
                             int textColor, boolean centered, boolean useImageFont, 
							 int fontIndex)
    {
        if (item == null)
        {
            return;
        }
        
        int gravity = 0;
        int textX = x + 5;
        int textY = y + ((itemHeight - GameScreen.glyphHeight) >> 1);
        if (useImageFont)
        {
            textY = y + ((itemHeight - this.glyphHeights[fontIndex]) >> 1);
        }
        
        if (centered)
        {
            gravity = Graphics.HCENTER | Graphics.TOP;
            textX = x + (itemWidth >> 1);
        }
        
        

        g.setColor(textColor);
        if (useImageFont)
        {
            drawGlyphText(g, item, textX, textY, gravity, fontIndex);
        }
        else
        {
            drawStringAligned(g, item, textX, textY, gravity);
        }

  
    }

  
    /**
     * Same placement as drawMenuItemText, but it first stamps the text in colors[0] at all nine
     * offsets of the 3×3 block around it, the center included, then draws it again in colors[1] on
     * top, giving a 1 px outline; colors needs two entries.
     */
    public void drawMenuItem(Graphics g, String item,
                             int x, int y, int itemWidth, int itemHeight,
                             int[] colors, boolean centered, boolean useImageFont, 
							 int fontIndex)
    {
        if (item == null)
        {
            return;
        }
        
        int gravity = 0;
        int textX = x + 5;
        int textY = y + ((itemHeight - GameScreen.glyphHeight) >> 1);
        if (useImageFont)
        {
            textY = y + ((itemHeight - this.glyphHeights[fontIndex]) >> 1);
        }
        
        if (centered)
        {
            gravity = Graphics.HCENTER | Graphics.TOP;
            textX = x + (itemWidth >> 1);
        }

        g.setColor(colors[0]);

        // Outline: the text shifted by one pixel in every direction
        for (int dx = -1; dx < 2; dx++)
        {
            for (int dy = -1; dy < 2; dy++)
            {
                if (useImageFont)
                {
                    drawGlyphText(g, item, textX + dx, textY + dy, gravity, fontIndex);
                }
                else
                {
                    drawStringAligned(g, item, textX + dx, textY + dy, gravity);
                }
            }
        }

        g.setColor(colors[1]);
        if (useImageFont)
        {
            drawGlyphText(g, item, textX, textY, gravity, fontIndex);
        }
        else
        {
            drawStringAligned(g, item, textX, textY, gravity);
        }

  
    }
 
    /**
     * Lays out one line per item from the top, row i starting at y + topPadding + (lineHeight +
     * rowGap) × i. Example: topPadding 10, lineHeight 14 and rowGap 4 put item 2 at y + 46. Only
     * the item at selectedIndex gets selectedColors, the highlight and the hand; an out-of-range
     * selectedIndex highlights nothing.
     */
    public void drawMenu(Graphics g, String[] items,  
						 int x, int y, int menuWidth, int menuHeight, 
						 boolean centered, int[] colors, boolean useImageFont, int fontIndex,
						 int selectedIndex, int[] selectedColors, boolean showHand, 
						 boolean showBackground, int topPadding, int rowGap)
    {
        if (items == null)
        {
            return;
        }
        
        Image handImage = null;
        int align = (Graphics.HCENTER | Graphics.TOP);
        int lineHeight = glyphHeight + 2;
        if (showHand)
        {
            // The hand image is requested from ResourceLoader on every call that shows it.
            handImage = ResourceLoader.loadImage("/a_hand.png");
        }
        
        if (centered)
        {
            align = (Graphics.HCENTER | Graphics.TOP);
        }
        
        if (useImageFont)
        {
            lineHeight = this.glyphHeights[fontIndex] + 2;
        }
        
        
        
        // A single item ignores selectedIndex, lineHeight and rowGap: it is always drawn with
        // selectedColors through drawMenuItem, centered vertically in the whole menuHeight, over a
        // background inset 10 px at each side and topPadding at top and bottom.
        if (items.length == 1)    // A single item is drawn directly
        {
            if (showBackground)
            {
                tileBackgroundA(g, x + 10, y + topPadding, menuWidth - 20, menuHeight - topPadding * 2);
            }
            
            if (showHand)
            {
                this.drawImageAt(g, handImage, x + 20, y + topPadding + 8, Graphics.TOP | Graphics.RIGHT);
            }
            
            if (centered)
            {
                this.drawMenuItem(g, items[0], x, y, menuWidth, menuHeight, selectedColors, centered, useImageFont, fontIndex);
            }
            else
            {
                this.drawMenuItem(g, items[0], x, y, menuWidth, menuHeight, selectedColors, centered, useImageFont, fontIndex);
            }
            
            return;
        }
        
        for (int index = 0; index < items.length; index++)
        {
            // Image-font rows use drawImageText, whose glyphs are ring outlines built from the
            // colors array, with the highlight inset 5 px and the hand at x + 10; platform-font
            // rows use drawOutlinedTextDefault with the highlight inset 10 px and the hand at x +
            // 20.
            if (useImageFont)
            {
                if (index == selectedIndex)
                {
                    if (showBackground)
                    {
                        // The background extends 3 px above and below the row, which is
                        // lineHeight + rowGap pixels tall.
                        tileBackgroundA(g, x + 5, y + topPadding + (lineHeight + rowGap) * index - 3, menuWidth - 10, lineHeight + 6);
                    }
                    
                    if (showHand)
                    {
                        this.drawImageAt(g, handImage, x + 10, y + topPadding + (lineHeight + rowGap) * index + 3, Graphics.TOP | Graphics.RIGHT);
                    }
                    
                    if (centered)
                    {
                        this.drawImageText(g, fontIndex, items[index], x + (menuWidth >> 1), y + topPadding + (lineHeight + rowGap) * index, Graphics.HCENTER | Graphics.TOP, selectedColors);
                    }
                    else
                    {
                        this.drawImageText(g, fontIndex, items[index], x + 20, y + topPadding + (lineHeight + rowGap) * index, 0, selectedColors);
                    }
                }
                else
                {
                    if (centered)
                    {
                        this.drawImageText(g, fontIndex, items[index], x + (menuWidth >> 1), y + topPadding + (lineHeight + rowGap) * index, align, colors);
                    }
                    else
                    {
                        this.drawImageText(g, fontIndex, items[index], x + 20, y + topPadding + (lineHeight + rowGap) * index, 0, colors);
                    }
                }
            }
            else if (index == selectedIndex)
            {
                if (showBackground)
                {
                    tileBackgroundA(g, x + 10, y + topPadding + (lineHeight + rowGap) * index - 3, menuWidth - 20, lineHeight + 6);
                }
                
                if (showHand)
                {
                    this.drawImageAt(g, handImage, x + 20, y + topPadding + (lineHeight + rowGap) * index + 3, Graphics.TOP | Graphics.RIGHT);
                }
                
                if (centered)
                {
                    this.drawOutlinedTextDefault(g, items[index], x + (menuWidth >> 1), y + topPadding + (lineHeight + rowGap) * index, Graphics.HCENTER | Graphics.TOP, selectedColors);
                }
                else
                {
                    this.drawOutlinedTextDefault(g, items[index], x + 20, y + topPadding + (lineHeight + rowGap) * index, 0, selectedColors);
                }
            }
            else if (centered)
            {
                this.drawOutlinedTextDefault(g, items[index], x + (menuWidth >> 1), y + topPadding + (lineHeight + rowGap) * index, align, colors);
            }
            else
            {
                this.drawOutlinedTextDefault(g, items[index], x + 20, y + topPadding + (lineHeight + rowGap) * index, 0, colors);
            }
        }


    }

    /**
     * Centers img in the given area; subtraction binds tighter than the shift, so the offset is
     * (areaWidth − width) / 2. Example: a 40 px image in a 100 px area is drawn at x + 30.
     */
    public void drawImageAt(Graphics g, Image img, int x, int y,
    						int areaWidth, int areaHeight)
    {
        if (img == null)
        {
            return;
        }
        this.drawImageAt(g, img, x + (areaWidth - img.getWidth() >> 1), y + (areaHeight - img.getHeight()  >> 1), 0);
    }

    /**
     * A null image is skipped, so a resource that failed to load just draws nothing.
     */
    public void drawImageAt(Graphics g, Image image,
    						int x, int y, int anchor)
    {
        if (image == null)
        {
            return;
        }

        g.drawImage(image, x, y, anchor);
    }

    /**
     * Covers the area with copies starting at its top-left corner; one extra row and column cover
     * a partial tile and the clip trims the overflow. Example: 16 px tiles over 50 px need 4 rows,
     * the last cut to 2 px. The clip is then set to the full screen, not back to its earlier
     * value, so a caller's own clip is lost.
     */
    public void tileImage(Graphics g, Image image,
    					  int x, int y, int areaWidth, int areaHeight)
    {
        if (image == null)
        {
            return;
        }
        
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        int rows = (areaHeight / imageHeight) + 1;
        int cols = (areaWidth / imageWidth) + 1;

        g.setClip(x, y, areaWidth, areaHeight);
        
        for (int row = 0; row < rows; row++)
        {
            for (int col = 0; col < cols; col++)
            {
            	g.drawImage(image, x + col * imageWidth, y + row * imageHeight, 0);
            }
        }

        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * Same tiling and full-screen clip reset as tileImage, with a fixed image from ResourceLoader;
     * drawMenu tiles it behind the selected row.
     */
    public void tileBackgroundA(Graphics g, int x, int y,
                                int areaWidth, int areaHeight)
    {
        Image image = ResourceLoader.loadImage("/u_010.png");
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        int rows = (areaHeight / imageHeight) + 1;
        int cols = (areaWidth / imageWidth) + 1;

        g.setClip(x, y, areaWidth, areaHeight);
        
        for (int iy = 0; iy < rows; iy++)
        {
            for (int ix = 0; ix < cols; ix++)
            {
                g.drawImage(image, x + ix * imageWidth, y + iy * imageHeight, 0);
            }
        }
        
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * Identical to tileBackgroundA apart from the image resource.
     */
    public void tileBackgroundB(Graphics g, int x, int y,
    							int areaWidth, int areaHeight)
    {
        Image image = ResourceLoader.loadImage("/u_016.png");
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        int rows = (areaHeight / imageHeight) + 1;
        int cols = (areaWidth / imageWidth) + 1;

        g.setClip(x, y, areaWidth, areaHeight);

        for (int iy = 0; iy < rows; iy++)
        {
            for (int ix = 0; ix < cols; ix++)
            {
                g.drawImage(image, x + ix * imageWidth, y + iy * imageHeight, 0);
            }
        }
      
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * Resolves the anchor itself and always draws TOP|LEFT: horizontal placement uses the current
     * font's stringWidth, vertical placement the measured glyphTop and glyphHeight instead of the
     * font's full height.
     */
    public void drawStringAligned(Graphics g, String text,
    							  int x, int y, int anchor)
    {
        int left = x;

        if ((anchor & Graphics.RIGHT) != 0)
        {
            left -= g.getFont().stringWidth(text);
        }
        else if ((anchor & Graphics.HCENTER) != 0)
        {
            left -= g.getFont().stringWidth(text) >> 1;
        }
        
        // Aligns the visible glyph top, not the font's ascent, to y
        int top = y - glyphTop;
        // Example: glyphTop 2, glyphHeight 13 and y = 50 with BOTTOM give top 35, so ink covers
        // rows 37 to 49, ending just above y.
        if ((anchor & Graphics.BOTTOM) != 0)
        {
            top -= glyphHeight;
        }
        else if ((anchor & Graphics.VCENTER) != 0)
        {
            top -= glyphHeight >> 1;
        }

        g.drawString(text, left, top, Graphics.TOP | Graphics.LEFT);
    }

    public void drawStringColored(Graphics g, String s, int x, int y,
    							  int anchor, int color)
    {
        g.setColor(color);
        this.drawStringAligned(g, s, x, y, anchor);
    }

    public void drawPoint(Graphics g, int x, int y, int color)
    {
        g.setColor(color);
        g.drawLine(x, y, x, y);
    }

    public void drawLineColored(Graphics g, int x1, int y1, int x2, int y2, int color)
    {
        g.setColor(color);
        g.drawLine(x1, y1, x2, y2);
    }

    /**
     * drawRect covers one pixel more than its width and height, so the outline uses width − 1 and
     * height − 1 and both modes cover exactly width × height pixels.
     */
    public void drawRectColored(Graphics g, int x, int y, int width, int height,
    							boolean filled,
    							int color)
    {
        g.setColor(color);
        if (filled)
        {
            g.fillRect(x, y, width, height);
        }
        else
        {
            g.drawRect(x, y, width - 1, height - 1);
        }
    }

    /**
     * Outline in colors[0], optional fill in colors[1] one pixel inside, then a colors[0] pixel
     * just inside each corner, drawn after the fill so it shows on top and rounds the corners;
     * colors needs two entries when filled.
     */
    public void drawFramedBox(Graphics g, int x, int y, int width, int height,
                              boolean filled, int[] colors)
    {
        this.drawRectColored(g, x, y, width, height, false, colors[0]);
        if (filled)
        {
            this.drawRectColored(g, x + 1, y + 1, width - 2, height - 2, true, colors[1]);
        }

        // Draws bevel corners
        this.drawPoint(g, x + 1, y + 1, colors[0]);
        this.drawPoint(g, x + width - 2, y + 1, colors[0]);
        this.drawPoint(g, x + 1, y + height - 2, colors[0]);
        this.drawPoint(g, x + width - 2, y + height - 2, colors[0]);
    }

    /**
     * layers[0] is the outermost ring and each later layer sits one pixel further in; rings are
     * drawn from the inside out. The fill starts inside the innermost ring, in the last layer's
     * color. Example: three layers on a 40×20 frame give rings at insets 0, 1 and 2 and a 34×14
     * fill at inset 3.
     */
    public void drawRoundedFrame(Graphics g, int x, int y,
    							 int frameWidth, int frameHeight,
    							 int[] layers, boolean filled)
    {
        // A layer color of 1 leaves that ring undrawn
        for (int i = layers.length - 1; i >= 0; i--)
        {
            if (layers[i] != 1)
            {
                drawBevelBox(g, x + i, y + i,
                			 frameWidth - (i << 1), frameHeight - (i << 1), layers[i]);
            }
        }

        if (filled)
        {
            drawRectColored(g, x + layers.length, y + layers.length,
            			    frameWidth - (layers.length << 1), frameHeight - (layers.length << 1),
            			    true, layers[layers.length - 1]);
        }
    }

    /**
     * Each edge stops one pixel short of the corners, and the four single-pixel lines put a dot
     * diagonally inside each corner, so the outline forms a box with cut corners.
     */
    public void drawBevelBox(Graphics g, int x, int y,
                             int width, int height,
                             int color)
    {
        g.setColor(color);
        int rightOff = width - 1;
        int bottomOff = height - 1;

        // Bevel outline
        g.drawLine(x + 1, y, x + rightOff - 1, y);
        g.drawLine(x + rightOff, y + 1, x + rightOff, y + bottomOff - 1);
        g.drawLine(x + rightOff - 1, y + bottomOff, x + 1, y + bottomOff);
        g.drawLine(x, y + bottomOff - 1, x, y + 1);

        // Inner corner points
        g.drawLine(x + 1, y + 1, x + 1, y + 1);
        g.drawLine(x + width - 2, y + 1, x + width - 2, y + 1);
        g.drawLine(x + 1, y + height - 2, x + 1, y + height - 2);
        g.drawLine(x + width - 2, y + height - 2, x + width - 2, y + height - 2);
    }

//>> Start Specific Image-Based Drawing Functions
    
    public void drawCharImage(Graphics g, int fontIndex, char ch,
    						  int[] colors, int style, int x, int y, int anchor)
    {
        // getGlyphImage gives null for a character not in the font, in which case nothing is
        // drawn.
        Image img = this.getGlyphImage(fontIndex, ch, colors, style);
        if (img != null)
        {
            g.drawImage(img, x, y, anchor);
        }
    }

    /**
     * Bitmap-font text laid out horizontally with 1 px between cells and the ASCII kerning of
     * drawGlyphRun.
     */
    public void drawGlyphText(Graphics g, String text,
    						     int x, int y, int anchor, int fontIndex)
    {
        this.drawGlyphRun(g, text, x, y, anchor, true, false, 1, fontIndex);
    }
    
    /**
     * Renders in the Graphics' current color with style 0; the cache key includes the color, so
     * each new color adds another image per character.
     */
    public void drawCharAligned(Graphics g, char ch, int x, int y, int anchor,
    						    int fontIndex)
    {
        this.drawCharImage(g, fontIndex, ch, new int[]{g.getColor()}, 0, x, y, anchor);
    }

    /**
     * loadFontData recreates every font array, so this leaves only fontIndex's bitmap loaded and
     * drops any font loaded before.
     */
    public void loadFont(int fontIndex)
    {
        this.loadFontData(new int[]{fontIndex});
    }
    
    public void drawTextWithFont(Graphics g, String s, int x, int y,
                                 int anchor, int[] colors)
    {
        // STYLE_PLAIN is passed in the fontIndex position, so this always draws with font 0,
        // rendered in the style 2 of drawImageTextLayout.
        this.drawImageTextWrapped(g, STYLE_PLAIN, s, x, y, anchor, colors, false);
    }

    public void drawImageText(Graphics g, int fontIndex, String text,
                              int x, int y, int anchor, int[] colors)
    {
        this.drawImageTextWrapped(g, fontIndex, text, x, y, anchor, colors, false);
    }
    
    /**
     * Each cell is the glyph size plus 2 × colors.length − 1, one pixel more than the style-2
     * image, which grows by 2 × (colors.length − 1); the extra pixel spaces the characters.
     * Example: 12 px glyphs with two colors give 14 px images in 15 px cells.
     */
    public void drawImageTextWrapped(Graphics g, int fontIndex, String text,
                                     int x, int y, int anchor,
                                     int[] colors, boolean vertical)
    {
        this.drawImageTextLayout(g, fontIndex,
                                 glyphWidths[fontIndex] + (colors.length << 1) - 1,
                                 glyphHeights[fontIndex] + (colors.length << 1) - 1,
                                 text, x, y, anchor, colors, vertical);
    }
    
    /**
     * Anchors the run using text.length() × charWidth horizontally, even in vertical mode, and
     * renders each character with style 2. A character missing from the font gives a null image,
     * which Graphics.drawImage rejects with NullPointerException, so text may only use characters
     * the font contains.
     */
    public void drawImageTextLayout(Graphics g, int fontIndex, int charWidth, int charHeight,
                                    String text, int x, int y, int anchor,
                                    int[] colors, boolean vertical)
    {
        int offsetX = 0;
        int offsetY = 0;
        if ((anchor & Graphics.HCENTER) != 0)
        {
            offsetX -= (text.length() * charWidth) >> 1;
        }
        else if ((anchor & Graphics.RIGHT) != 0)
        {
            offsetX -= text.length() * charWidth;
        }
        
        if ((anchor & Graphics.VCENTER) != 0)
        {
            offsetY -= charHeight >> 1;
        }
        else if ((anchor & Graphics.BOTTOM) != 0)
        {
            offsetY -= charHeight;
        }
        
        int extraX = 0;
        for (int i = 0; i < text.length(); i++)
        {
            Image img = this.getGlyphImage(fontIndex, text.charAt(i), colors, 2);

            // Characters following an ASCII character are pulled closer
            if (i > 0 && i - 1 < text.length())
            {
                // Example with 15 px cells: "A1中" puts A at 0, 1 at 15 − 6 = 9 and 中 at 30 − 12 =
                // 18; the shift applies in vertical mode too.
                if (text.charAt(i - 1) < 128)
                {
                    offsetX -= (6);
                }
            }
            
            if (vertical)
            {
                g.drawImage(img, x + offsetX + extraX, y + offsetY + i * charHeight, 0);
            }
            else
            {
                g.drawImage(img, x + offsetX + i * charWidth + extraX, y + offsetY, 0);
            }
        }
    }
    
    //>> Start Font Loading Functions
    public void loadFontData(int[] fontIndices)
    {
        // Reads the resource in sequence: a UTF header, a font count, then per font its character
        // list, glyph width, glyph height, bitmap byte count and the bitmap bytes. All four arrays
        // are recreated first, so only fonts listed in fontIndices keep bitmaps and the rest are
        // skipped. An IOException stops reading silently, leaving later fonts with zero sizes and
        // no bitmap.
        try
        {
            DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream("/ui.x6f"));
            
            input.readUTF(); // Header string, not used
            int fontCount = input.readInt();
            
            glyphChars = new String[fontCount];
            glyphWidths = new int[fontCount];
            glyphHeights = new int[fontCount];
            glyphBitmaps = new byte[fontCount][];
            
            for (int i = 0; i < fontCount; ++i)
            {
                glyphChars[i] = input.readUTF();
                glyphWidths[i] = input.readInt();
                glyphHeights[i] = input.readInt();

                int bitmapSize = input.readInt();
                if (glyphBitmaps[i] == null || glyphBitmaps.length == 0)
                {
                    if (ResourceLoader.contains(i, fontIndices))
                    {
                        glyphBitmaps[i] = new byte[bitmapSize];
                        input.readFully(glyphBitmaps[i]);

                        continue;
                    }
                }
                
                // Otherwise, skips bytes
                input.skipBytes(bitmapSize);
            }
            
            input.close();
        }
        catch (IOException ex)
        {
        }
    }
    
    /**
     * Frees one font's bitmap but empties the whole image cache, so glyphs of every font are
     * rebuilt on next use; extractGlyphPixels reloads this font if it is drawn again.
     */
    public void clearGlyph(int fontIndex)
    {
        glyphBitmaps[fontIndex] = null;
        
        imageCache.clear();
        ResourceLoader.collectGarbage(50);
    }
    
    /**
     * Unpacks one character into an ARGB array of width × height, with 0, fully transparent, for
     * clear bits and color for set ones. Calls loadFont when the bitmap is absent, which unloads
     * other fonts, and returns an empty array when the character is not in glyphChars.
     */
    public int[] extractGlyphPixels(int fontIndex,
    								char ch, int color)
    {
        if (glyphBitmaps[fontIndex] == null || glyphBitmaps[fontIndex].length == 0)
        {
            loadFont(fontIndex);
        }

        int glyphWidth = glyphWidths[fontIndex];
        int glyphHeight = glyphHeights[fontIndex];
        // Each glyph row is padded to whole bytes: width 12 needs 1 + 1 = 2 bytes per row, and a
        // character's bytes start at charIndex × rowBytes × height.
        int rowBytes = (glyphWidth / 8) + ((glyphWidth % 8) == 0 ? 0 : 1);
        int charIndex = glyphChars[fontIndex].indexOf(ch);

        // The character is not in this font
        if (charIndex < 0)
        {
            return new int[0];
        }
        
        byte[] glyphBytes = new byte[rowBytes * glyphHeight];
        for (int i = 0; i < glyphBytes.length; ++i)
        {
            glyphBytes[i] = glyphBitmaps[fontIndex][charIndex * rowBytes * glyphHeight + i];
        }

        int[] pixels = new int[glyphWidth * glyphHeight];
        for (int py = 0; py < glyphHeight; ++py)
        {
            for (int px = 0; px < glyphWidth; ++px)
            {
                // Bit px % 8 of byte px / 8 holds pixel px, least significant bit first: pixel 9
                // is mask 0x02 of the row's second byte.
                pixels[py * glyphWidth + px]
                = ((glyphBytes[py * rowBytes + px / 8] & (1 << (px % 8))) == 0) ? 0 : color;
            }
        }

        return pixels;
    }

    /**
     * Full-opacity form of buildGlyphImage, passing 100.
     */
    public Image getGlyphImage(int fontIndex, char ch,
    						   int[] colors, int style)
    {
        return buildGlyphImage(fontIndex, ch, colors, style, 100);
    }
    
    /**
     * Cached per font, character, style, opacity and colors. The cache is emptied only by
     * clearGlyph. style must be 0 to 4; any other value leaves combinedPixels null.
     */
    public Image buildGlyphImage(int fontIndex, char ch,
    							 int[] colors, int style, int opacity)
    {
        StringBuffer buf = new StringBuffer();
        buf.append(fontIndex);
        buf.append(ch);
        buf.append(style);
        buf.append(opacity);

        // Appends color numbers, forcing colors without alpha to be opaque
        for (int i = 0; i < colors.length; ++i)
        {
            // Only colors whose top byte is exactly 0 are made opaque, so 0x00FF0000 becomes
            // 0xFFFF0000; the change is written back into the caller's colors array.
            colors[i] = ((colors[i] >> 24) == 0) ? colors[i] |= 0xFF000000 : colors[i];
            buf.append(colors[i]);
        }
        
        // Prepares an unique key for the letter
        String key = buf.toString();
        
        // Quickly returns already generated glyphs
        if (imageCache.containsKey(key))
        {
            return (Image) imageCache.get(key);
        }
        
        int[] combinedPixels = null;
        int glyphWidth = glyphWidths[fontIndex];
        int glyphHeight = glyphHeights[fontIndex];

        int width = glyphWidth;
        int height = glyphHeight;

        switch (style)
        {
            case 0:
            {
                glyphWidth = glyphWidths[fontIndex];
                glyphHeight = glyphHeights[fontIndex];

                width = glyphWidth;
                height = glyphHeight;
                
                combinedPixels = extractGlyphPixels(fontIndex, ch, colors[0]);
                break;
            }
            
            case 1:
            {
                // Each color is a full glyph copy shifted one pixel further right and down: with
                // three colors and 12×12 glyphs the image is 14×14, with the last color at (0,0),
                // the middle at (1,1) and colors[0] at (2,2), copied last.
                width = glyphWidth + (colors.length - 1);
                height = glyphHeight + (colors.length - 1);

                combinedPixels = new int[width * height];
                    
                int[][]  glyphPixels = new int[colors.length][];
                for (int i = 0; i < glyphPixels.length; ++i)
                {
                    glyphPixels[i] = extractGlyphPixels(fontIndex, ch, colors[i]);
                }
                    

                for (int i = 0; i < glyphPixels.length; ++i)
                {
                    ResourceLoader.copyPixels(combinedPixels, width, 
                    	glyphPixels[glyphPixels.length - i - 1], glyphWidths[fontIndex], i, i, true);
                }
                    
                break;
            }

            case 2:
            {
                // Each layer is stamped over a square of offsets: colors[0] over (2n − 1)²
                // positions from (0,0), each later color over a square two pixels narrower and one
                // pixel further in, so the last color lands once at (n − 1, n − 1) on top. With
                // two colors and 12 px glyphs the image is 14 px, colors[0] stamped 9 times around
                // colors[1].
                width = glyphWidth + (colors.length - 1) * 2;
                height = glyphHeight + (colors.length - 1) * 2;

                combinedPixels = new int[width * height];
                 
                for (int ring = colors.length - 1; ring >= 0; --ring)
                {
                    int[]  layerPixels = extractGlyphPixels(fontIndex, ch, colors[colors.length - 1 - ring]);
                    int layerOffset = colors.length - ring - 1;

                    for (int ly = 0; ly < ring * 2 + 1; ++ly)
                    {
                        for (int lx = 0; lx < ring * 2 + 1; ++lx)
                        {
                            ResourceLoader.copyPixels(combinedPixels, width,
                                layerPixels, glyphWidths[fontIndex],
                                layerOffset + lx, layerOffset + ly, true);
                        }
                    }
                }
                    
                break;
            }

            case 3:
            case 4:
            {
                // Both the outline and the gradient use the last color's pixel mask: the outline
                // is stamped at the nine offsets 0..2 in that color before the mask is recolored,
                // and the gradient copy then goes on top at (1,1). colors needs at least two
                // entries; with fewer than three there is no outline and no border.
                int[] layerPixels = extractGlyphPixels(fontIndex, ch, colors[colors.length - 1]);
                width = glyphWidth + ((colors.length >= 3) ? 2 : 0);
                height = glyphHeight + ((colors.length >= 3) ? 2 : 0);
                combinedPixels = new int[width * height];
                    
                int startX = 0;
                    
                // With three or more colors, an outline is drawn first
                if (colors.length >= 3)
                {
                    for (int dy = 0; dy < 3; ++dy)
                    {
                        for (int dx = 0; dx < 3; ++dx)
                        {
                            ResourceLoader.copyPixels(combinedPixels, width,
                                layerPixels, glyphWidths[fontIndex],
                                dx, dy, true);
                        }
                    }
                    
                    ++startX;
                }
                    
                // Gradient fill: horizontal for style 3, vertical for style 4
                for (int gx = 0; gx < glyphWidths[fontIndex]; ++gx)
                {
                    for (int gy = 0; gy < glyphHeights[fontIndex]; ++gy)
                    {
                        int pixelIndex = gx + gy * glyphWidths[fontIndex];
                        if (layerPixels[pixelIndex] != 0)
                        {
                            if (style == 3)
                            {
                                layerPixels[pixelIndex] = ResourceLoader.gradientColor(gx, glyphWidths[fontIndex], colors[0], colors[1]);
                            }
                            else
                            {
                                layerPixels[pixelIndex] = ResourceLoader.gradientColor(gy, glyphHeights[fontIndex], colors[0], colors[1]);
                            }
                        }
                    }
                }
                    
                ResourceLoader.copyPixels(combinedPixels, width,
                    layerPixels, glyphWidths[fontIndex],
                    startX, startX, true);
                    
                break;
            }

            default:
                break;
        }
        
        // Does not return null images
        if (combinedPixels.length == 0)
        {
            return null;
        }
        
        // Generates alpha transparent images
        Image image = GameState.applyAlpha(Image.createRGBImage(combinedPixels, width, height, true), opacity);
        imageCache.put(key, image);
        
        return image;
    }
    
//>> Start Layout Control Functions
    
    public void resetLayout()
    {
        // Example on a 240×320 screen: after setLayout's 10 px margins and 20 px box growth,
        // panels are 52×37 with panelX −11, panelRightX 199 and panelY 294.
        this.setLayout(0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 30, 15);
    }

    /**
     * Widens the area by 10 px on every side and the box by 20 px each way, then places panels two
     * pixels larger than the box at the area's bottom-left (panelX) and bottom-right
     * (panelRightX). Only one earlier layout is saved, so a second setLayout before restoreLayout
     * loses the first.
     */
    public void setLayout(int x, int y, int width, int height, int boxWidth,
    					  int boxHeight)
    {
        x -= 10;
        width += 20;
        y -= 10;
        height += 20;
        boxWidth += 20;
        boxHeight += 20;
        
        // Saves the current layout so restoreLayout can bring it back
        savedPanelX = panelX;
        savedPanelRightX = panelRightX;
        savedPanelY = panelY;
        savedPanelWidth = panelWidth;
        savedPanelHeight = panelHeight;
        
        panelWidth = boxWidth + 2;
        panelHeight = boxHeight + 2;

        panelX = x - 1;
        panelRightX = x + width - panelWidth + 1;
        panelY = y + height - boxHeight - 1;
    }

    public void restoreLayout()
    {
        panelWidth = savedPanelWidth;
        panelHeight = savedPanelHeight;
        
        panelX = savedPanelX;
        panelRightX = savedPanelRightX;
        panelY = savedPanelY;
    }
    
    /**
     * Marks all 4 × 60 = 240 cells by writing 0x8000, which is −32768 as a short, into slot 0,
     * leaving slots 1 to 3 untouched, and sets the last tile position back to −1.
     */
    private static void resetTileMap()
    {
        lastTileX = lastTileY = -1;
        
        for (int y = 0; y < GameScreen.tileMap.length; ++y)
        {
            for (int x = 0; x < GameScreen.tileMap[y].length; ++x)
            {
                GameScreen.tileMap[y][x][0] = (short) 0x8000;
            }
        }   
    }

   
	
	protected void pointerPressed(int x, int y)
	{
		
	}

	/**
	 * Any pointer release wipes all key state, including keys still held down.
	 */
	protected void pointerReleased(int x, int y)
	{
		GameScreen.resetInput();
	}

    protected void pointerDragged(int x, int y)
	{
		
    }

}
