import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CharacterMenu {

    public static int lightColor = 0xEEDFC0;
    public static int darkColor = 0x492000;
    public static int whiteColor = 0xFFFFFF;
    public static long timestamp = 0L;
    public static GameScreen screen = GameState.gameScreen;
    private static Graphics graphics = CharacterMenu.screen.getGraphics();
    /**
     * The panel is at most 176 x 220 and is centred on screen. On a 240 x 320 screen panelX is 32
     * and panelY is 50.
     */
    public static final int panelWidth = Math.min(176, GameScreen.screenWidth);
    public static final int panelHeight = GameScreen.screenHeight >= 220 ? 220 : GameScreen.screenHeight;
    public static final int panelX = (GameScreen.screenWidth - panelWidth) / 2;
    public static final int panelY = (GameScreen.screenHeight - panelHeight) / 2;

    private static Hashtable imageCache = new Hashtable();
    private static byte[] dataBuffer;
    private static Image bannerImage = null;
    private static Image[] cachedImages;
    public static int actionCounter = 0;


    /**
     * Asks the player to pay for action 4, 5, 7 or 9, charges the wallet and applies the upgrade.
     * It returns true only when the player confirmed and the wallet could cover the cost.
     */
    public static boolean drawConfirmDialog(Graphics graphics, int action) {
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

        // The loop body runs once per confirmation. A successful spend performs the upgrade and
        // shows its result. A failed spend sets confirmed to false, so the method reports that
        // nothing was bought.
        while (confirmed && state == 0) {
            // The wallet is charged before GameState.performUpgrade, so the upgrade is never
            // applied unless payment succeeded.
            if (GameState.wallet.spend(cost)) {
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
        // The dialog drew over the current screen, so the battle background or the open menu is
        // redrawn before returning.
        if (Battle.inBattle) {
            drawBackground(graphics);

        } else if (GameState.activeMenu != null) {
            GameState.activeMenu.draw(graphics);
        }

        return confirmed;
    }

    public static void runCoverMenu(Graphics graphics) {

        ResourceLoader.setScreenMode(0, true);

        Image coverImage = ResourceLoader.loadImage("/c_cover.png");

        Image textImage = bannerImage = ResourceLoader.loadCachedImage("/c_wenzi.png");


        // 定义每段文字高度
        int unitWidth = textImage.getWidth();
        // The text image holds 10 equal strips stacked vertically. For an image 200 px tall each
        // strip is 20 px.
        int unitHeight = textImage.getHeight() / 10;

        // 水平居中，靠近底部
        int posX = (GameScreen.screenWidth - textImage.getWidth()) / 2;
        int posY = GameScreen.screenHeight - unitHeight - 10;

        int index = 0;
        int timer = 0;



        boolean exit = false;
        while (!exit) {
            GameScreen.pollKeys();

            if (GameScreen.canAcceptInput()) {
                GameScreen.resetInput();
                // handleMenuAction returns true when the cover menu should close. Otherwise the
                // loop keeps polling and redrawing.
                exit = handleMenuAction(graphics, index);
            } else {


                if (GameScreen.isTapped(65)) {
                    // Moving up from entry 0 wraps to the last entry. With 4 entries, index 0
                    // becomes 4 here and then 3 after the decrement.
                    index = index > 0 ? index : dataBuffer.length;
                    index--;
                } else if (GameScreen.isTapped(20)) {
                    // Moving down from the last entry wraps back to 0.
                    index = index < dataBuffer.length - 1 ? index + 1 : 0;
                }

                GameScreen.releaseHeldKeys();


                graphics.setColor(0);
                graphics.fillRect(0, 0, CharacterMenu.screen.screenWidth, CharacterMenu.screen.screenHeight);


                drawCoverText(graphics, coverImage, unitWidth, unitHeight, posX, posY, index, timer);
                refreshScreen();
            }
        }

        // Cleanup runs only after the menu exits. The cached images and the banner reference are
        // dropped before level 2 resources are unloaded.
        GameState.setMode(0);
        ResourceLoader.releaseImages(cachedImages);
        cachedImages = null;
        bannerImage = null;
        ResourceLoader.unloadLevel(2);

    }


    private static void drawCoverText(Graphics graphics, Image image, int width, int height, int posX, int posY, int id, int counter) {
        screen.drawImageAt(graphics, image, 0, 0, 0);

        int startY = 0;

        // The banner y depends on the exact screen width. Widths above 240 other than 320 and 360
        // leave startY at 0, the top of the screen.
        if (GameScreen.screenWidth < 240) {
            startY = 180;
        } else if (GameScreen.screenWidth == 240) {
            startY = GameScreen.screenHeight - 60;
        } else if (GameScreen.screenWidth == 320) {
            startY = 204;
        } else if (GameScreen.screenWidth == 360) {
            startY = 286;
        }

        // The strip row comes from dataBuffer[id], not from id, so the menu order can differ from
        // the strip order. With 20 px strips, entry value 3 reads source y 60.
        screen.drawImageRegion(bannerImage, 0, 0 + dataBuffer[id] * height, width, height, 0, posX, startY, 0);
    }


    public static void drawBanner(Graphics graphics, byte type) {
        // 加载资源图片
        Image topLeftCorner = ResourceLoader.loadCachedImage("/u_001.png");
        Image topEdge = ResourceLoader.loadCachedImage("/u_002.png");
        Image topRightCorner = ResourceLoader.loadCachedImage("/u_003.png");
        Image bottomLeftCorner = ResourceLoader.loadCachedImage("/u_004.png");
        Image bottomEdge = ResourceLoader.loadCachedImage("/u_005.png");
        Image bottomRightCorner = ResourceLoader.loadCachedImage("/u_006.png");
        Image cornerDecor1 = ResourceLoader.loadCachedImage("/u_007.png");
        Image cornerDecor2 = ResourceLoader.loadCachedImage("/u_008.png");
        Image backgroundFill = ResourceLoader.loadCachedImage("/u_009.png");
        Image headerFill = ResourceLoader.loadCachedImage("/u_011.png");
        Image headerIcon = ResourceLoader.loadCachedImage("/u_012.png");

        // 绘制上边框
        drawFilledTiled(graphics, topEdge, panelX + topLeftCorner.getWidth(), panelY,
                176 - (topLeftCorner.getWidth() << 1), topEdge.getHeight(), 0, 0);

        drawFilledTiled(graphics, topRightCorner, panelX + topLeftCorner.getWidth(), panelY + topEdge.getHeight(),
                176 - (topLeftCorner.getWidth() << 1), topRightCorner.getHeight(), 0, 0);

        // 绘制上方两角
        graphics.drawImage(topLeftCorner, panelX, panelY, 0);

        // This is a mirrored copy of the left corner, right-anchored at panelX + 176. That edge
        // matches the panel's right edge whenever the screen is at least 176 px wide.
        screen.drawImageRegion(topLeftCorner, 0, 0, topLeftCorner.getWidth(), topLeftCorner.getHeight(),
                CharacterMenu.screen.buildFlags(true, false), panelX + 176, panelY,
                Graphics.RIGHT | Graphics.TOP);

        drawFilledTiled(graphics, bottomEdge, panelX + topLeftCorner.getWidth(), panelY + topLeftCorner.getHeight(),
                176 - (bottomLeftCorner.getWidth() << 1), bottomEdge.getHeight(), 0, 0);

        drawFilledTiled(graphics, cornerDecor2, panelX + topLeftCorner.getWidth(), panelY + panelHeight - cornerDecor2.getHeight(),
                176 - (bottomLeftCorner.getWidth() << 1), cornerDecor2.getHeight(), 0, 0);

        // 中间部分的背景
        drawFilledTiled(graphics, backgroundFill, panelX + topLeftCorner.getWidth(), panelY + topEdge.getHeight() * 3,
                176 - (topLeftCorner.getWidth() << 1), panelHeight - (topEdge.getHeight() << 2), 0, 0);

        graphics.drawImage(bottomLeftCorner, panelX, panelY + topLeftCorner.getHeight(), 0);

        screen.drawImageRegion(bottomLeftCorner, 0, 0, bottomLeftCorner.getWidth(), bottomLeftCorner.getHeight(),
                CharacterMenu.screen.buildFlags(true, false), panelX + 176, panelY + topLeftCorner.getHeight(),
                Graphics.RIGHT | Graphics.TOP);

        // 左右边框
        drawFilledTiled(graphics, bottomRightCorner, panelX, panelY + topEdge.getHeight() * 3,
                bottomRightCorner.getWidth(), panelHeight - (topEdge.getHeight() << 2), 0, 0);

        drawFilledTiled(graphics, bottomRightCorner, panelX + panelWidth - bottomRightCorner.getWidth(), panelY + topEdge.getHeight() * 3,
                bottomRightCorner.getWidth(), panelHeight - (topEdge.getHeight() << 2),
                CharacterMenu.screen.buildFlags(true, false), 0);

        // 底部角落
        graphics.drawImage(cornerDecor1, panelX, panelY + panelHeight,
                Graphics.BOTTOM | Graphics.LEFT);

        screen.drawImageRegion(cornerDecor1, 0, 0, cornerDecor1.getWidth(), cornerDecor1.getHeight(),
                CharacterMenu.screen.buildFlags(true, false), panelX + 176, panelY + panelHeight,
                Graphics.RIGHT | Graphics.BOTTOM);

        // 中央标题栏
        screen.drawImageCentered(graphics, headerFill, panelX, panelY, panelWidth, 32);

        // 标题图标
        int iconWidth = headerIcon.getWidth();
        // The header icon image holds 9 stacked icons, so type selects a row and must be between 0
        // and 8.
        int iconHeight = headerIcon.getHeight() / 9;

        screen.drawImageRegion(headerIcon, 0, type * iconHeight, iconWidth, iconHeight, 0,
                panelX + (panelWidth >> 1), panelY + 10, Graphics.TOP | Graphics.HCENTER);

        // 绘制确认和取消按钮
        drawPanelBorder(panelX, panelY, panelWidth, panelHeight);
    }

    public static void drawFilledTiled(Graphics graphics, Image image, int posX, int posY,
                                       int width, int height, int flipType, int anchor) {
        int imgWidth = image.getWidth();
        int imgHeight = image.getHeight();
        // One extra row and column of tiles covers any remainder, and the clip below trims the
        // overflow. A width of 50 with 16 px tiles draws 4 columns (64 px), clipped to 50. The
        // image width and height must be nonzero.
        int rows = height / imgHeight + 1;
        int cols = width / imgWidth + 1;

        graphics.setClip(posX, posY, width, height);

        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                screen.drawImage(image, flipType, posX + col * imgWidth, posY + row * imgHeight, anchor);
            }
        }

        // The clip is reset to the full screen, not to whatever clip was set before this call.
        graphics.setClip(0, 0, CharacterMenu.screen.screenWidth, CharacterMenu.screen.screenHeight);
    }

    public static void drawPanelBorder(int posX, int posY, int width, int height) {
        Image buttonImage = ResourceLoader.loadCachedImage("/ui_confirm.png");
        Image iconImage = ResourceLoader.loadCachedImage("/ui_cancel.png");

        screen.drawImageAt(graphics, buttonImage, posX, posY + height, Graphics.LEFT | Graphics.BOTTOM);
        screen.drawImageAt(graphics, iconImage, posX + width, posY + height,
                Graphics.BOTTOM | Graphics.RIGHT);
    }

    public static void drawMoneyAmount(int posX, int posY) {
        Image moneyIcon = ResourceLoader.loadCachedImage("/u_moneysign.png");

        CharacterMenu.screen.drawImageAt(graphics, moneyIcon, posX, posY, 0);

        // The balance text is drawn 8 px to the right of the money icon.
        ForumBattleScreen.drawTextIcon(graphics, (byte)0, 0, GameState.wallet.getBalance() + "", posX + 8, posY, CharacterMenu.screen.lineGap);
    }


    public static void drawBorderedBox(Graphics graphic, int x, int y, int w, int h, boolean flag, int bgColor) {
        Image img = ResourceLoader.loadCachedImage("/u_021.png");
        int borderColor = 0x5F1500;

        // The four border lines stop one pixel short of each corner. The corner images drawn next
        // cover those pixels.
        CharacterMenu.screen.drawLineColored(graphic, x + 1, y, x + w - 2, y, borderColor);
        CharacterMenu.screen.drawLineColored(graphic, x + 1, y + h - 1, x + w - 2, y + h - 1, borderColor);
        CharacterMenu.screen.drawLineColored(graphic, x, y + 1, x, y + h - 2, borderColor);
        CharacterMenu.screen.drawLineColored(graphic, x + w - 1, y + 1, x + w - 1, y + h - 2, borderColor);

        graphic.drawImage(img, x, y, 0);
        CharacterMenu.screen.drawImage(img, CharacterMenu.screen.buildFlags(true, false), x + w, y, Graphics.TOP | Graphics.RIGHT);
        CharacterMenu.screen.drawImage(img, CharacterMenu.screen.buildFlags(false, true), x, y + h, Graphics.BOTTOM | Graphics.LEFT);
        CharacterMenu.screen.drawImage(img, CharacterMenu.screen.buildFlags(true, true), x + w, y + h, Graphics.BOTTOM | Graphics.RIGHT);

        // The inside is filled only when flag is set. Otherwise whatever lies underneath shows
        // through the border.
        if (flag) {

            CharacterMenu.screen.drawRectColored(graphic, x + 1, y + 1, w - 2, h - 2, true, bgColor);
        }
    }

    public static void drawRaisedBox(Graphics graphics, int x, int y, int w, int h) {
        Image img = ResourceLoader.loadCachedImage("/u_020.png");

        int outerBorder = 0x571A00;
        int midFill = 0xAF713C;
        int innerFill = 0x571A00;

        // The three nested outlines shrink by one pixel on each side per ring, giving a 3 px
        // bevel.
        CharacterMenu.screen.drawRectColored(graphics, x, y, w, h, false, outerBorder);
        CharacterMenu.screen.drawRectColored(graphics, x + 1, y + 1, w - 2, h - 2, false, midFill);
        CharacterMenu.screen.drawRectColored(graphics, x + 2, y + 2, w - 4, h - 4, false, innerFill);

        graphics.drawImage(img, x, y, 0);
        CharacterMenu.screen.drawImage(img, CharacterMenu.screen.buildFlags(true, false), x + w, y, Graphics.TOP | Graphics.RIGHT);
        CharacterMenu.screen.drawImage(img, CharacterMenu.screen.buildFlags(false, true), x, y + h, Graphics.BOTTOM | Graphics.LEFT);
        CharacterMenu.screen.drawImage(img, CharacterMenu.screen.buildFlags(true, true), x + w, y + h, Graphics.BOTTOM | Graphics.RIGHT);
    }

    public static void drawRoundedPanel(Graphics graphics, int x, int y, int w, int h) {
        Image leftEdge = ResourceLoader.loadCachedImage("/u_004.png");
        Image rightEdge = ResourceLoader.loadCachedImage("/u_005.png");
        Image corner = ResourceLoader.loadCachedImage("/u_006.png");
        Image cornerBottom = ResourceLoader.loadCachedImage("/u_007.png");
        Image topFill = ResourceLoader.loadCachedImage("/u_008.png");
        Image bottomFill = ResourceLoader.loadCachedImage("/u_009.png");

        // The 16 px border strips and corners surround a centre fill inset by 16 px on every side,
        // so w and h should be at least 32.
        drawFilledTiled(graphics, bottomFill, x + 16, y + 16, w - 32, h - 32, 0, 0);
        drawFilledTiled(graphics, rightEdge, x + 16, y, w - 32, 16, 0, 0);
        drawFilledTiled(graphics, topFill, x + 16, y + h - 16, w - 32, 16, 0, 0);
        drawFilledTiled(graphics, corner, x, y + 16, 16, h - 32, 0, 0);
        drawFilledTiled(graphics, corner, x + w - 16, y + 16, 16, h - 32, CharacterMenu.screen.buildFlags(true, false), 0);

        // 绘制四角
        graphics.drawImage(leftEdge, x, y, 0);
        CharacterMenu.screen.drawImage(leftEdge, CharacterMenu.screen.buildFlags(true, false), x + w, y, Graphics.TOP | Graphics.RIGHT);
        CharacterMenu.screen.drawImage(cornerBottom, CharacterMenu.screen.buildFlags(false, false), x, y + h, Graphics.BOTTOM | Graphics.LEFT);
        CharacterMenu.screen.drawImage(cornerBottom, CharacterMenu.screen.buildFlags(true, false), x + w, y + h, Graphics.BOTTOM | Graphics.RIGHT);
    }

    public static void drawInsetBox(Graphics graphics, int x, int y, int w, int h) {
        Image leftEdge = ResourceLoader.loadCachedImage("/u_005.png");
        Image topEdge = ResourceLoader.loadCachedImage("/u_008.png");
        Image bottomEdge = ResourceLoader.loadCachedImage("/u_009.png");
        Image cornerLeft = ResourceLoader.loadCachedImage("/u_018.png");
        Image cornerRight = ResourceLoader.loadCachedImage("/u_019.png");

        // The centre and side strips start at y + 15 and are h - 30 tall, so w should be at least
        // 16 and h at least 30.
        drawFilledTiled(graphics, bottomEdge, x + 8, y + 15, w - 16, h - 30, 0, 0);
        drawFilledTiled(graphics, leftEdge, x + 8, y, w - 16, 16, 0, 0);
        drawFilledTiled(graphics, topEdge, x + 8, y + h - 16, w - 16, 16, 0, 0);
        drawFilledTiled(graphics, cornerRight, x, y + 15, 8, h - 30, 0, 0);
        drawFilledTiled(graphics, cornerRight, x + w - 8, y + 15, 8, h - 30, CharacterMenu.screen.buildFlags(true, false), 0);

        // 四角图标
        graphics.drawImage(cornerLeft, x, y, 0);
        CharacterMenu.screen.drawImage(cornerLeft, CharacterMenu.screen.buildFlags(true, false), x + w, y, Graphics.TOP | Graphics.RIGHT);
        CharacterMenu.screen.drawImage(cornerLeft, CharacterMenu.screen.buildFlags(false, true), x, y + h, Graphics.BOTTOM | Graphics.LEFT);
        CharacterMenu.screen.drawImage(cornerLeft, CharacterMenu.screen.buildFlags(true, true), x + w, y + h, Graphics.BOTTOM | Graphics.RIGHT);
    }

    public static void drawFilledRaisedBox(Graphics graphics, int x, int y, int w, int h) {
        Image img = ResourceLoader.loadCachedImage("/u_020.png");

        int outerBorder = 0x571A00;
        int midFill = 0xAF713C;
        int innerFill = 0x571A00;

        // 先用黑色填充内部
        CharacterMenu.screen.drawRectColored(graphics, x + 2, y + 2, w - 4, h - 4, true, 0);
        CharacterMenu.screen.drawRectColored(graphics, x, y, w, h, false, outerBorder);
        CharacterMenu.screen.drawRectColored(graphics, x + 1, y + 1, w - 2, h - 2, false, midFill);
        CharacterMenu.screen.drawRectColored(graphics, x + 2, y + 2, w - 4, h - 4, false, innerFill);

        graphics.drawImage(img, x, y, 0);
        CharacterMenu.screen.drawImage(img, CharacterMenu.screen.buildFlags(true, false), x + w, y, Graphics.TOP | Graphics.RIGHT);
        CharacterMenu.screen.drawImage(img, CharacterMenu.screen.buildFlags(false, true), x, y + h, Graphics.BOTTOM | Graphics.LEFT);
        CharacterMenu.screen.drawImage(img, CharacterMenu.screen.buildFlags(true, true), x + w, y + h, Graphics.BOTTOM | Graphics.RIGHT);
    }

    public static void drawDialogFrame(int x, int y, int w, int h) {
        Image frameImage = ResourceLoader.loadCachedImage("/u_dialog_frame.png");
        Image backgroundImage = ResourceLoader.loadCachedImage("/u_016.png");

        int imgW = frameImage.getWidth();
        int imgH = frameImage.getHeight();

        // The background is tiled first so the outlines and corner images drawn after it stay
        // visible.
        CharacterMenu.screen.tileImage(graphics, backgroundImage, x, y, w, h);

        // 绘制外边框
        CharacterMenu.screen.drawRectColored(graphics, x, y, w, h, false, 0x601500);
        CharacterMenu.screen.drawRectColored(graphics, x + 1, y + 1, w - 2, h - 2, false, 0xAD703A);
        CharacterMenu.screen.drawRectColored(graphics, x + 2, y + 2, w - 4, h - 4, false, 0x601500);

        // 绘制四角图标
        CharacterMenu.screen.drawImageRegion(frameImage, 0, 0, imgW, imgH, CharacterMenu.screen.buildFlags(true, false), x, y, 0);
        CharacterMenu.screen.drawImageAt(graphics, frameImage, x + w, y, CharacterMenu.screen.itemHeight);
        CharacterMenu.screen.drawImageRegion(frameImage, 0, 0, imgW, imgH, CharacterMenu.screen.buildFlags(true, true), x, y + h, CharacterMenu.screen.headerHeight);
        CharacterMenu.screen.drawImageRegion(frameImage, 0, 0, imgW, imgH, CharacterMenu.screen.buildFlags(false, true), x + w, y + h, CharacterMenu.screen.menuWidth);
    }


    private static boolean handleMenuAction(Graphics graphics, int selected) {
        boolean proceed = false;
        // Menu entries are looked up through dataBuffer, the same table that picks the banner
        // strip.
        switch (dataBuffer[selected]) {
            case 0:
                GameState.resetGame();
                proceed = true;
                break;
            case 1:

                // Continuing clears the screen to black first, and the menu exits only if
                // GameState reports a pending action.
                CharacterMenu.screen.drawRectColored(graphics, 0, 0, CharacterMenu.screen.screenWidth, CharacterMenu.screen.screenHeight, true, 0);

                if (GameState.hasPendingAction()) {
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
                // After the loading screen the menu closes. The portal prompt is offered only when
                // the network is available and wap is not blocked.
                ForumBattleScreen.runLoadingScreen(0);
                proceed = true;



                GameState.closeMenu();
                if (ResourceLoader.isNetworkAvailable() && !ResourceLoader.wapBlocked) {
                    if (showScrollableMessage(graphics, "更多游戏心得，|百万经典大作|尽在wap.gameportal.example|是否跳转星河官网？", false)) {
                        ResourceLoader.launchUrl(ResourceLoader.getText((byte)21), true);
                    }
                }
                break;
            case 5:
                // Cases 5 and 6 open a URL taken from the text table and then close the menu.
                ResourceLoader.launchUrl(ResourceLoader.getText((byte)22), true);


                GameState.closeMenu();
                proceed = true;
                break;
            case 6:
                ResourceLoader.launchUrl(ResourceLoader.getText((byte)21), true);


                GameState.closeMenu();
                proceed = true;
                break;
            case 7:
                proceed = false;
                GameMIDlet.launchRequest(ResourceLoader.getText((byte)20), false);

                if (proceed) {
                    GameScreen.resetInput();
                    GameState.closeMenu();
                }
                break;
            case 8:
                ForumBattleScreen.connectAndFetchRank();
                // The input cooldown after returning from the rank or forum screens stops a held
                // key from also triggering a cover menu entry.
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
     * Returns the chosen slot index, or -1 when the player backs out or declines to load.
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

            // A negative result from browseSlots means the player pressed back.
            if (result < 0) {
                break;
            }


            if (slotUsed[result]) {
                if (loading) {
                    showDialog("当前记录为空");
                    continue;
                }
            } else if (loading) {
                // Declining the load prompt returns -1 instead of the slot index.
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
     * Runs its own input loop until the player confirms, returning the highlighted slot, or
     * presses back, returning -1.
     */
    public static int browseSlots(String title, int selected, boolean[] slotUsed, Image[] icons, String[] labels, String[] info) {
        int frameCounter = 0;
        boolean active = true;
        int result = -1;


        while (active) {
            GameScreen.pollKeys();

            if (GameScreen.isTapped(1)) {
                // Up and down move through the slots via ResourceLoader.wrapIndex, with the last
                // slot index as the bound.
                selected = ResourceLoader.wrapIndex(selected - 1, slotUsed.length - 1);
            } else if (GameScreen.isTapped(16)) {
                selected = ResourceLoader.wrapIndex(selected + 1, slotUsed.length - 1);
            } else if (GameScreen.canAcceptInput()) {
                result = selected;
                active = false;
            } else if (GameScreen.isBackPressed()) {
                result = -1;
                active = false;
            }

            GameScreen.releaseHeldKeys();

            // frameCounter is passed to drawChoiceList each frame as the frame count.
            frameCounter++;

            ForumBattleScreen.drawChoiceList(graphics, title, selected, slotUsed, icons, labels, info, frameCounter);

            refreshScreen();
        }

        return result;

    }

}
