import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CharacterMenu {
    public static int backgroundColor = 15654848;
    public static int borderColor = 4792320;
    public static int remainingWidth = 0;
    public static int remainingHeight = 0;
    public static long lastTickTime = 0L;
    public static GameScreen screen;
    private static Graphics graphics;
    public static final int panelHeight;

    static {
        // These are read once, when the class loads, so GameState.gameScreen must already exist
        // before this class is first used.
        screen = GameState.gameScreen;
        graphics = screen.getGraphics();
        // The height is capped at 220. A 240-pixel screen gives 220, and a 176-pixel screen gives
        // 176.
        panelHeight = GameScreen.screenHeight >= 220 ? 220 : GameScreen.screenHeight;
    }

    public static int textColor = 0xFFFFFF;
    private static byte[] dataBuffer;
    private static int[] archiveMenuItems = null;
    private static int[] largeIndices = null;
    public static int actionCounter = 0;
    public static int offsetY = 0;

    // 奖励窗口：显示获得的物品和积分，按任意键关闭
    public static void showRewardDialog(int firstItemId, int firstCount, int secondItemId, int secondCount, int bonus) {
        // One row is always kept for the bonus line, and each item that is shown adds a row.
        int rows = 1;
        int boxWidth = 100;
        Item firstItem = null;
        // An item is shown only when its id is non-negative and its count is positive. Otherwise
        // it stays null and adds no row.
        if (firstItemId >= 0 && firstCount > 0) {
            firstItem = ItemTable.get(0, firstItemId);
            // The three extra characters make room for " x N", and the 30 pixels cover the left
            // indent. With a 12-pixel char and a 4-char name: 12 * 7 + 30 = 114, which is wider
            // than the default 100.
            int needed = GameScreen.cjkCharWidth * (firstItem.name.length() + 3) + 30;
            boxWidth = needed > boxWidth ? needed : boxWidth;
            rows++;
        }
        Item secondItem = null;
        if (secondItemId >= 0 && secondCount > 0) {
            secondItem = ItemTable.get(1, secondItemId);
            int needed = GameScreen.cjkCharWidth * (secondItem.name.length() + 3) + 30;
            boxWidth = needed > boxWidth ? needed : boxWidth;
            rows++;
        }
        String bonusText;
        if (bonus > 0) {
            bonusText = "+" + String.valueOf(bonus);
        } else {
            bonusText = "+0";
        }
        int width = boxWidth;
        int height = GameScreen.glyphHeight * rows + 35;
        // Shift binds looser than subtraction, so this centres the box. A 240 screen with a 114
        // box gives (240 - 114) >> 1 = 63.
        int x = GameScreen.screenWidth - width >> 1;
        // The box sits 30 pixels above the vertical centre.
        int y = (GameScreen.screenHeight - height >> 1) - 30;
        Image bonusIcon = ResourceLoader.loadImage("/ui_21.png");
        Image boxIcon = ResourceLoader.loadImage("/a_boxtubiao.png");
        AnimatedSprite stars = new AnimatedSprite("/a_stars", 0, true);
        stars.x = x + width + 0;
        stars.y = y + height - 20;
        stars.looping = true;
        boolean done = false;
        // Each pass redraws the underlying screen first so the panel is drawn on top. Any key
        // closes the window.
        while (!done) {
            screen.pollKeys();
            if (screen.hasAnyPressed()) {
                done = true;
            }
            screen.releaseHeldKeys();
            GameState.currentScreen.render(graphics);
            drawPanelFrame(graphics, x, y, width, height);
            drawPanelDecor(graphics, x, y, width, height);
            if (firstItem != null) {
                screen.drawColoredString(graphics, firstItem.name + " x " + firstCount, x + 30, y + 10, 0,
                        Unit.nameColor);
            }
            if (secondItem != null) {
                screen.drawColoredString(graphics, secondItem.name + " x " + secondCount, x + 30,
                        y + 10 + (firstItem != null ? GameScreen.glyphHeight + 5 : 0), 0, Unit.nameColor);
            }
            // The bonus row moves down by glyphHeight + 5 for each item shown. These three calls
            // must keep the same offset so they stay aligned.
            screen.drawHighlightBox(graphics, x + 10,
                    y + 10 + 5 + (firstItem != null ? GameScreen.glyphHeight + 5 : 0)
                            + (secondItem != null ? GameScreen.glyphHeight + 5 : 0),
                    width - 20, GameScreen.glyphHeight + 4);
            screen.drawImage(graphics, boxIcon, x + width - 20, y + height - 40, 0);
            stars.draw(graphics, 0, 0);
            stars.nextFrame();
            screen.drawImageCentered(graphics, bonusIcon, x + 20,
                    y + 10 + 5 + (firstItem != null ? GameScreen.glyphHeight + 5 : 0)
                            + (secondItem != null ? GameScreen.glyphHeight + 5 : 0),
                    40, GameScreen.glyphHeight + 4);
            screen.drawMenuItem(graphics, bonusText, x + 40,
                    y + 10 + 5 + (firstItem != null ? GameScreen.glyphHeight + 5 : 0)
                            + (secondItem != null ? GameScreen.glyphHeight + 5 : 0),
                    60, GameScreen.glyphHeight + 4, Unit.valueColor, true, false, -1);
            refreshScreen();
        }
    }

    // 成就达成窗口：每个成就只发放一次
    public static void showAchievement(int category, int index) {
        // A negative index returns at once, with no window and no points.
        if (index < 0) {
            return;
        }
        String title = null;
        String reward = null;
        switch (category) {
            case 0:
                // An already unlocked achievement returns before any drawing, so its points are
                // added only once.
                if (GameState.firstUnlocked[index]) {
                    return;
                }
                title = GameState.firstTitles[index];
                reward = "\u6210\u5c31\u503c\uff1a+" + GameState.firstPoints[index];
                GameState.achievementScore += GameState.firstPoints[index];
                GameState.firstUnlocked[index] = true;
                break;
            case 1:
                if (GameState.secondUnlocked[index]) {
                    return;
                }
                title = GameState.secondTitles[index];
                reward = "\u6210\u5c31\u503c\uff1a+" + GameState.secondPoints[index];
                GameState.achievementScore += GameState.secondPoints[index];
                GameState.secondUnlocked[index] = true;
                break;
            case 2:
                if (GameState.thirdUnlocked[index]) {
                    return;
                }
                title = GameState.thirdTitles[index];
                reward = "\u6210\u5c31\u503c\uff1a+" + GameState.thirdPoints[index];
                GameState.achievementScore += GameState.thirdPoints[index];
                GameState.thirdUnlocked[index] = true;
                break;
            case 3:
                if (GameState.fourthUnlocked[index]) {
                    return;
                }
                title = GameState.fourthTitles[index];
                reward = "\u6210\u5c31\u503c\uff1a+" + GameState.fourthPoints[index];
                GameState.achievementScore += GameState.fourthPoints[index];
                GameState.fourthUnlocked[index] = true;
                break;
            default:
                break;
        }
        int boxWidth;
        // Screens up to 176 pixels wide get the screen width minus 20, which is 156 on a 176
        // screen. Wider screens get a fixed 220.
        if (GameScreen.screenWidth <= 176) {
            boxWidth = GameScreen.screenWidth - 20;
        } else {
            boxWidth = 220;
        }
        int boxHeight = (GameScreen.glyphHeight + 4) * 2 + 30;
        int x = GameScreen.screenWidth - boxWidth >> 1;
        int y = (GameScreen.screenHeight - boxHeight >> 1) - 30;
        Image icon = ResourceLoader.loadImage("/a_cjtubiao.png");
        int width = icon.getWidth();
        int height = icon.getHeight();
        int iconX = x + 15;
        int iconY = y + (boxHeight - height >> 1);
        int textX = iconX + width + 10;
        int textY = y + 10;
        // The 50 pixels are the 15-pixel left margin, the 10-pixel gap after the icon, and 25
        // pixels on the right.
        int textWidth = boxWidth - width - 50;
        int lineHeight = GameScreen.glyphHeight + 4;
        AnimatedSprite stars = new AnimatedSprite("/a_stars", 0, true);
        stars.x = x + 40;
        stars.y = y + 40;
        stars.looping = true;
        boolean done = false;
        while (!done) {
            screen.pollKeys();
            if (screen.hasAnyPressed()) {
                done = true;
            }
            screen.releaseHeldKeys();
            // During a battle, the backdrop comes from drawBackground rather than from the current
            // screen.
            if (Battle.instance != null) {
                drawBackground(graphics);
            } else {
                GameState.currentScreen.render(graphics);
            }
            drawPanelFrame(graphics, x, y, boxWidth, boxHeight);
            screen.drawHighlightBox(graphics, textX, textY - 1, textWidth, lineHeight + 2);
            screen.drawMenuItem(graphics, title, textX, textY, textWidth, lineHeight, Unit.valueColor, true, false, -1);
            screen.drawMenuItem(graphics, reward, textX, textY + lineHeight + 5, textWidth, lineHeight, Unit.nameColor,
                    true, false, -1);
            screen.drawImage(graphics, icon, iconX, iconY, 0);
            stars.draw(graphics, 0, 0);
            stars.nextFrame();
            refreshScreen();
        }
        // The 10 points are granted only after the window is closed, followed by a second dialog.
        Unit.bonusPoints += 10;
        showDialog("\u606d\u559c\u83b7\u5f9710\u4e2a\u79ef\u5206");
        // Repainting the background and flushing once clears the last popup frame from the screen.
        if (Battle.instance != null) {
            drawBackground(graphics);
        } else {
            GameState.currentScreen.render(graphics);
        }
        screen.flush();
    }

    // '#' 后跟颜色代码，不计入宽度
    public static int measureTextWidth(String str) {
        int textWidth = 0;
        int i = 0;
        while (i < str.length()) {
            char c = str.charAt(i);
            // A '#' skips itself and the one character after it, and neither adds width.
            if (c == '#') {
                i += 2;
            } else {
                textWidth += GameScreen.smallFont.charWidth(c);
                i++;
            }
        }
        return textWidth;
    }

    public static void drawDialog(Graphics g, String name, String text, int mode, int imageId) {
        // With assets off or no text, nothing is drawn and no keys are read.
        if (ResourceLoader.noAssets || text == null || text.length() == 0) {
            return;
        }

        // 加载角色头像
        Image portrait = null;
        // A portrait is loaded only for non-negative ids other than 3. Otherwise null is passed
        // on.
        if (imageId >= 0 && imageId != 3) {
            portrait = ResourceLoader.loadHeadImage("/role_head_0" + imageId + ".png");
        }

        // 文本预处理（自动换行）
        String[] lines = ResourceLoader.splitLines(text, '|', GameScreen.screenWidth - 10 - 20);

        // 分页逻辑
        int currentPage = 0;
        // A page holds two lines.
        int totalLines = 2;
        String[] currentLines = new String[totalLines];
        ResourceLoader.copyStrings(
                lines,
                currentPage * totalLines,
                currentLines,
                0,
                (currentPage * totalLines + totalLines) > lines.length ? 1 : totalLines
        );
        // This is ceiling division by the page size, so 5 lines at 2 per page gives 2 + 1 = 3
        // pages.
        int totalPages = (lines.length / totalLines) + ((lines.length % totalLines) > 0 ? 1 : 0);
        boolean hasNextPage = false;
        int frame = 0;

        // 主循环
        for (; ; ) {
            screen.pollKeys();

            // Either key turns the page. Turning past the last page leaves the loop and ends the
            // dialog.
            if (screen.isPressed(12544) || screen.isPressed(16)) {
                currentPage++;

                if (currentPage > totalPages - 1) {
                    break;
                }

                // Each page gets a new array so that slots not copied stay null, and
                // drawDialogPage skips null lines.
                currentLines = new String[totalLines];
                ResourceLoader.copyStrings(
                        lines,
                        (currentPage * totalLines),
                        currentLines,
                        0,
                        (currentPage * totalLines + totalLines) > lines.length ? 1 : totalLines
                );
            }

            screen.releaseHeldKeys();

            frame++;

            // The arrow appears only when a later page exists.
            hasNextPage = totalPages >= 2 && currentPage < totalPages - 1;

            // 渲染界面
            if (GameState.currentScreen != null) {
                // The scene behind the dialog is redrawn and its sprites stepped every frame, so
                // it keeps animating.
                GameState.currentScreen.render(g);
                GameState.currentScreen.updateSprites();
            }

            drawDialogPage(name, currentLines, portrait, hasNextPage, frame);
            refreshScreen();
        }
    }

    public static void drawDialogPage(String name, String[] lines, Image portrait, boolean hasNextPage, int animFrame) {
        int portraitY = GameScreen.screenHeight - 27 - GameScreen.glyphHeight - 2;
        screen.drawImage(graphics, portrait, GameScreen.screenWidth - 1, portraitY, GameScreen.menuWidth);
        Unit.drawNameTitle(graphics, name);
        int boxTop = GameScreen.screenHeight - Unit.dialogHeight;
        int boxWidth = GameScreen.screenWidth;
        int boxHeight = Unit.dialogHeight;
        b(0, boxTop, boxWidth, boxHeight);
        // The leftover height is split into three equal gaps: above, between and below the two
        // lines. A height of 50 with 12-pixel glyphs gives (50 - 6 - 24) / 3 = 6.
        int lineGap = (boxHeight - 6 - GameScreen.glyphHeight * 2) / 3;
        int textX = 0;
        int textY = boxTop + 3 + lineGap;
        // textColor is static, so a colour set by '#' carries over to later lines, pages and calls
        // until an '@' resets it to white.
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
                        j += 7;
                    } else if (current == '@') {
                        // '@' 恢复白色
                        textColor = 16777215;
                        graphics.setColor(textColor);
                        j++;
                    }
                    // The first character is indented 15 pixels. After that, x advances by the
                    // width of the previous character.
                    if (j == 0) {
                        textX += 15;
                    } else {
                        textX += graphics.getFont().charWidth(previous);
                    }
                    // After a colour code is skipped, j may already be past the end of the line.
                    if (j < lines[i].length()) {
                        graphics.drawChar(current, textX, textY + i * (lineGap + GameScreen.glyphHeight), 0);
                    }
                    previous = current;
                }
                textX = 0;
            }
        }
        if (hasNextPage) {
            // The arrow bobs by 2 pixels on a 10-frame cycle: frames 0 to 4 are lowered and frames
            // 5 to 9 are not.
            int arrowY = GameScreen.screenHeight - 5 + (animFrame % 10 > 4 ? 0 : 2);
            Unit.drawTabIcon(graphics, Unit.arrowType, GameScreen.screenWidth - 8, arrowY,
                    GameScreen.buildFlags(false, false), GameScreen.menuWidth);
        }
    }

    // 逐字显示文字，direction 为 0 时横排，否则竖排；按键可跳过渐显
    public static void typeText(TextSource source, Graphics g, String text, int mode, int direction, int x, int y,
            int width, int height, int charWidth, int charHeight) {
        if (!ResourceLoader.noAssets && text != null) {
            remainingWidth = width;
            remainingHeight = height;
            int curX = x;
            int curY = y;
            // Direction 1 starts in the rightmost column.
            if (direction == 1) {
                curX = x + width - charWidth;
            }
            int fillColor = 16777215;
            int outlineColor = 10577213;
            int[] fillFade = cachedGradient(5, 0, fillColor);
            int[] outlineFade = cachedGradient(5, 0, outlineColor);
            boolean skipFade = false;
            for (int i = 0; i < text.length(); i++) {
                // A nonzero result is the number of characters a control code took up. One is
                // subtracted because the loop adds one itself.
                int consumed = handleControlCode(text, direction, charWidth, charHeight, i);
                if (consumed != 0) {
                    i += consumed - 1;
                } else {
                    if (direction == 0) {
                        // In horizontal mode, a row that can't fit one more character wraps to the
                        // next row.
                        if (remainingWidth < charWidth) {
                            remainingHeight -= charHeight;
                            remainingWidth = width;
                            curX = x;
                            curY += charHeight;
                        }
                        // When the area is full, the page is flushed, the game state is updated,
                        // the screen is redrawn, and writing restarts at the top left. The fade is
                        // turned back on for the new page.
                        if (remainingHeight < charHeight) {
                            skipFade = false;
                            screen.flush();
                            GameState.update();
                            GameState.currentScreen.redraw();
                            remainingHeight = height;
                            remainingWidth = width;
                            curX = x;
                            curY = y;
                        }
                    } else {
                        // In vertical mode, columns run top to bottom and move from right to left.
                        if (remainingHeight < charHeight) {
                            remainingWidth -= charWidth;
                            remainingHeight = height;
                            curY = y;
                            curX -= charWidth;
                        }
                        if (remainingWidth < charWidth) {
                            skipFade = false;
                            screen.flush();
                            GameState.update();
                            GameState.currentScreen.redraw();
                            remainingHeight = height;
                            remainingWidth = width;
                            curX = x + width - charWidth;
                            curY = y;
                        }
                    }
                    if (!skipFade) {
                        // Both fade arrays are indexed by the same step, so outlineFade must be at
                        // least as long as fillFade.
                        for (int step = 0; step < fillFade.length; step++) {
                            drawOutlinedText(g, text.substring(i, i + 1), curX, curY, outlineFade[step], fillFade[step], 0);
                            screen.pollKeys();
                            // A key press during a fade draws the rest of the page at once, until
                            // the next page reset.
                            if (screen.hasAnyPressed()) {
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
            drawTextEnd(g);
            screen.flush();
            GameState.update();
        }
    }

    // 全屏滚动文本，上下键翻行
    public static void showTextPage(Graphics g, String text, boolean centered) {
        g.setFont(GameScreen.smallFont);
        String[] lines = ResourceLoader.splitLines(text, '|', GameScreen.screenWidth - 25);
        // A 208-pixel screen with 12-pixel glyphs gives (208 - 29) / 17 = 10 lines.
        int visibleLines = (GameScreen.screenHeight - 6 - 23) / (GameScreen.glyphHeight + 5);
        int topLine = 0;
        boolean done = false;
        while (!done) {
            screen.pollKeys();
            // Keys 1 and 16 scroll one line per frame while held. Forward scrolling stops once the
            // last line is visible.
            if (screen.isHeld(1) && topLine > 0) {
                topLine--;
            }
            if (screen.isHeld(16)) {
                if (topLine + visibleLines < lines.length) {
                    topLine++;
                }
            } else if (screen.isSoftKeyPressed()) {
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
                    screen.drawString(g, lines[topLine + i], GameScreen.screenWidth / 2,
                            10 + i * (GameScreen.glyphHeight + 5), 1);
                } else {
                    screen.drawString(g, lines[topLine + i], 10, 10 + i * (GameScreen.glyphHeight + 5), 0);
                }
            }
            drawLabelPair(null, "\u8fd4\u56de", 2, GameScreen.screenHeight - 22, GameScreen.screenWidth - 4, 20, 30,
                    true);
            refreshScreen();
        }
    }

    // 侧边面板文字，按键后整页向上滚动
    public static void showSideText(int height, int side, int panelWidth, int[] spriteIds, int[] spriteX,
            int[] spriteY, String text) {
        int top = (GameScreen.screenHeight - height) / 2;
        int margin = 5;
        int spacing = 2;
        // Side 0 puts the text to the right of the panel; any other side puts it at the margin.
        int textX = side == 0 ? panelWidth : margin;
        int textY = top + margin;
        String[] lines = ResourceLoader.splitLines(text, '|', GameScreen.screenWidth - panelWidth - margin);
        // A height of 100 with 12-pixel glyphs gives (100 - 5 + 2) / 14 = 6 lines per page.
        int linesPerPage = (height - margin + spacing) / (GameScreen.glyphHeight + spacing);
        int firstLine = 0;
        // Each page waits for a key. If lines remain, the old page then scrolls up as the next one
        // comes in.
        while (firstLine < lines.length) {
            Unit.drawBackdrop(graphics);
            Unit.drawSidePanel(graphics, height, side, panelWidth, spriteIds, spriteX, spriteY);
            boolean waiting = true;
            while (waiting) {
                screen.pollKeys();
                if (screen.hasAnyPressed()) {
                    waiting = false;
                }
                screen.releaseHeldKeys();
                Unit.drawBackdrop(graphics);
                Unit.drawSidePanel(graphics, height, side, panelWidth, spriteIds, spriteX, spriteY);
                for (int line = firstLine; line - firstLine < linesPerPage && line < lines.length; line++) {
                    graphics.setColor(16777215);
                    screen.drawString(graphics, lines[line], textX,
                            textY + (line - firstLine) * (GameScreen.glyphHeight + spacing), 4 | 0x10);
                }
                if (!waiting) {
                    // The value is clamped so the outer loop ends after the last page.
                    firstLine = Math.min(firstLine + linesPerPage, lines.length);
                }
                if (waiting) {
                    Unit.drawDefaultButtons(graphics, (byte) -1, (byte) 15);
                }
                refreshScreen();
            }
            if (firstLine < lines.length) {
                int stepsPerLine = 4;
                // The scroll takes linesPerPage * 4 + 1 frames and draws the old and new pages
                // together, clipped to the text area.
                for (int step = 0; step <= linesPerPage * stepsPerLine; step++) {
                    Unit.drawBackdrop(graphics);
                    Unit.drawSidePanel(graphics, height, side, panelWidth, spriteIds, spriteX, spriteY);
                    for (int line = firstLine - linesPerPage; line < lines.length && line < firstLine + linesPerPage; line++) {
                        graphics.setColor(16777215);
                        GameScreen.setClip(graphics, 0, textY, GameScreen.screenWidth,
                                (GameScreen.glyphHeight + spacing) * linesPerPage - spacing);
                        // Multiplying before dividing gives 3 pixels per step for 12-pixel glyphs.
                        int scrolledY = textY - step * GameScreen.glyphHeight / stepsPerLine;
                        int lineY = scrolledY + (line - (firstLine - linesPerPage)) * (GameScreen.glyphHeight + spacing);
                        screen.drawString(graphics, lines[line], textX, lineY, 4 | 0x10);
                        // The full-screen clip is restored after every line so later drawing is
                        // not cut off.
                        GameScreen.setClip(graphics, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    }
                    refreshScreen();
                }
            }
        }
    }

    /**
     * Each call replaces all three arrays with new ones.
     */
    public static void b() {
        dataBuffer = new byte[]{0, 1, 2, 3, 8, 7, 9, 4};
        archiveMenuItems = new int[]{0, 1, 2, 3};
        largeIndices = new int[]{0, 1, 2, 3, 4, 5};
    }

    public static boolean drawIfAvailable(Graphics g, int i) {
        boolean bl2;
        // A consumed key is also cleared in GameState. The screen is redrawn whether or not key i
        // was pending.
        bl2 = GameState.keyInput.consume(i);
        if (bl2) {
            GameState.clearKey(i);
        }
        if (Battle.inBattle) {
            drawBackground(g);
        } else if (GameState.currentScreen != null) {
            GameState.currentScreen.render(g);
        }
        return bl2;
    }
}
