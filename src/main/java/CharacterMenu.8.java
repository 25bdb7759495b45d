import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 界面与战斗画面的公共类 - 物品菜单、目标选择、战斗背景、粒子和CG画面等
 */
public class CharacterMenu {

    /** 背景主色调 */
    public static int backgroundColor = 15654848;
    /** 边框色 */
    public static int borderColor = 4792320;
    /** 白色 */
    public static int whiteColor = 16777215;
    public static int 计数值 = 0;
    public static int 偏移值 = 0;
    /** 伤害上限 */
    public static int 伤害上限 = 10000;
    /** 当前屏幕 */
    public static GameScreen gameScreen = GameState.gameScreen;
    /** 画笔 */
    private static Graphics 画笔 = gameScreen.getGraphics();

    /** 面板宽度 */
    public static final int 面板宽度 = Math.min(176, GameScreen.screenWidth);
    /** 面板高度 */
    public static final int 面板高度 = GameScreen.screenHeight >= 220 ? 220 : GameScreen.screenHeight;
    /** 面板X坐标 */
    public static final int 面板X坐标 = (GameScreen.screenWidth - 面板宽度) / 2;
    /** 面板Y坐标 */
    public static final int 面板Y坐标 = (GameScreen.screenHeight - 面板高度) / 2;

    private static Hashtable 资源表 = new Hashtable<>();
    /** 战斗开始标志 */
    public static boolean 战斗开始 = false;
    /** 启用标志 */
    public static boolean 启用 = true;
    /** 二级菜单标志 */
    public static boolean 二级菜单 = false;
    /** 物品数量 */
    public static int 物品数量 = 0;
    /** 光标位置 */
    public static int 光标位置 = 0;
    /** 菜单开关 */
    public static boolean 菜单开关 = false;
    /** 显示数量标志 */
    public static boolean 显示数量 = true;
    /** 上次菜单位置 */
    static int 上次菜单位置 = -1;
    /** 选择数量 */
    public static int 选择数量 = 0;
    public static int 选择偏移 = 0;
    /** 参战角色 */
    private static Hero[] 角色槽位;
    /** 战场背景图 */
    private static Image 戰場圖防;
    private static Image 前景图;
    private static Image 背景图;
    /** 战场背景级别 */
    public static int 批小级别 = 0;
    public static int 退出级别 = 0;
    /** 战场底色 */
    private static int 戰場顏色 = 0;
    /** 横幅文字 */
    private static String 横幅文字;
    /** 横幅是否可见 */
    public static boolean 横幅可见 = true;
    /** 选择格子时按方向键的跳转表 */
    private static final byte[][] 网格移动表 = {{4, 3, 2, 1}, {4, 0, 2, 3}, {0, 3, 5, 1}, {4, 1, 2, 0}, {5, 3, 0, 1},
            {2, 3, 4, 1}};
    /** 黑屏标志 */
    private static boolean 黑屏;
    /** 剩余震动帧数 */
    public static int 循环次数;
    /** 纵向震动标志 */
    private static boolean 游泳;
    /** 横向震动标志 */
    private static boolean 现金标记;
    /** 闪烁计数 */
    public static int 速度;
    /** 闪烁颜色 */
    private static int 速度颜色;
    /** 粒子数量 */
    private static short 精灵1;
    private static short 粒子特效公共最小X坐标;
    private static short 粒子特效公共X坐标;
    private static short 粒子特效公共Y坐标;
    /** 粒子数据: x, y, 图块, 横向方向, 标志 */
    private static short[][] 精灵0;
    /** 粒子图块区域 */
    private static byte[][] 效果粒子坐标;
    /** 粒子图片 */
    private static Image 精灵位置;
    /** 粒子范围: x, y, 宽, 高 */
    private static int[] 根据;
    /** 粒子数据: x, y, dx, dy */
    private static short[][] 粒子数组;
    private static int 粒子数量;
    private static int 粒子类型;
    private static int 雪花初始高度Y坐标;
    private static int 飘雪偏移Y坐标;

    /**
     * 根据上下键移动光标，按是否循环回绕或限制在范围内
     */
    public static int 处理光标移动(int 当前位置, int 总项目数, boolean 是否循环) {
        if (gameScreen.isPressed(64)) {
            当前位置--;
        } else if (gameScreen.isPressed(4)) {
            当前位置++;
        }
        int 结果;
        if (是否循环) {
            // Wrapping moves past an end to the other end. Otherwise the index is held within the
            // range.
            结果 = ResourceLoader.wrapIndex(当前位置, 0, 总项目数);
        } else {
            结果 = ResourceLoader.clampIndex(当前位置, 0, 总项目数);
        }
        return 结果;
    }

    /**
     * 绘制物品菜单 - 显示关卡对应的物品列表并处理选择
     */
    public static void 绘制角色菜单(Graphics g, int A3, Scene A5) {
        GameState.currentScene.render(g);
        loadPartyRoles();
        short 类型ID = GameState.stageTable[A3][0][0];
        short[] 参数 = GameState.stageTable[A3][1];
        Unit[] 物品 = ItemRegistry.loadUnits(类型ID, 参数);
        boolean 退出 = false;
        gameScreen.resetScroll();
        initGrid(物品.length, 5, 7);
        菜单开关 = true;
        显示数量 = false;

        // 核心循环 - 处理用户输入和界面刷新
        while (!退出) {
            gameScreen.pollKeys();
            if (gameScreen.canAcceptInput()) {
                gameScreen.resetScroll();
                // The cursor must also be below the grid count set by initGrid, not just inside
                // the array.
                if (物品 != null && 物品.length > 0 && 光标位置 < 物品数量) {
                    二级菜单 = true;
                    selectUnit(物品[光标位置], false);
                }
            } else if (gameScreen.isBackPressed()) {
                退出 = true;
            } else if (gameScreen.isHeld(17)) {
                handleHorizontalKey();
                gameScreen.resetScroll();
            } else if (gameScreen.isHeld(68)) {
                handleVerticalKey();
                gameScreen.resetScroll();
            }
            gameScreen.releaseHeldKeys();
            drawPanel(g, (byte) 8);
            drawItemInfo(物品);
            refreshScreen();
        }
        gameScreen.resetScroll();
        // Releases the roles loaded before the loop on every exit path.
        releasePartyRoles();
    }

    /**
     * 绘制物品信息 - 显示物品详细属性和描述信息
     */
    public static void drawItemInfo(Unit[] units) {
        String infoText = "空";

        // A cursor past the end of the list leaves the "空" text.
        if (光标位置 < units.length) {
            StringBuffer sb = new StringBuffer();

            if (units[光标位置].spriteHeight > 0)
                sb.append("生命:").append(units[光标位置].spriteHeight).append(".");

            if (units[光标位置].hitCount > 0)
                sb.append("攻击:").append(units[光标位置].hitCount).append("-").append(units[光标位置].spriteWidth).append(".");

            if (units[光标位置].offsetXTile > 0)
                sb.append("防御:").append(units[光标位置].offsetXTile).append(".");

            // Stored in hundredths, so 1250 shows as 12%. Values below 100 are not listed.
            if (units[光标位置].startX / 100 > 0)
                sb.append("闪避:").append(units[光标位置].startX / 100).append("%.");

            if (units[光标位置].offsetYTile / 100 > 0)
                sb.append("暴击:").append(units[光标位置].offsetYTile / 100).append("%.");

            if (units[光标位置].frameCount > 0)
                sb.append("精气:").append(units[光标位置].frameCount).append(".");

            // 0 shows as no level limit. A negative value omits the line.
            if (units[光标位置].speed >= 0)
                sb.append("使用等级:").append(units[光标位置].speed == 0 ? "不限" : String.valueOf(units[光标位置].speed)).append(".");

            // Values outside the listed cases append nothing.
            switch (units[光标位置].weaponType) {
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

            switch (units[光标位置].armorType) {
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
        // Centres the 144 px box. On a 176 px panel it sits 16 px in.
        int x = 面板X坐标 + ((面板宽度 - width) >> 1);

        // 绘制物品格子
        int gridX = 面板X坐标 + 17;
        int gridY = 面板Y坐标 + 40;
        int gridWidth = 130;
        int gridHeight = 100;

        drawItemGrid(gridX, gridY, gridWidth, gridHeight, units);

        int y2 = 面板Y坐标 + 140;
        int height2 = 50;

        // 显示背景区域
        drawInsetBox(画笔, x, y2, width, height2);

        // 134 is the box width minus 5 px of padding on each side, matching the clip below.
        String[] lines = ResourceLoader.splitLines(infoText, '|', 134);

        // 绘制提示文字
        gameScreen.scrollingEnabled = true;
        gameScreen.setClip(画笔, x + 5, y2 + 5, 134, 40);
        gameScreen.drawSelectableList(画笔, -1, lines, x + 5, y2 + 5, 134, 40, true, 16777215, 16777215, false, -1);
        gameScreen.restoreClip(画笔);

        drawMoneyAmount(面板X坐标 + 66, 面板Y坐标 + 195);

        // 绘制确认取消按钮
        drawConfirmCancel(面板X坐标, 面板Y坐标, 面板宽度, 面板高度);
    }

    /**
     * 根据字符串前缀设置战场背景级别
     */
    public static void 难度级别(String adder) {
        // A "/000" prefix leaves both levels unchanged.
        if (adder.startsWith("/000")) {
            return;
        }
        if (adder.startsWith("/b_4")) {
            批小级别 = 4;
        } else if (adder.startsWith("/b_3")) {
            批小级别 = 3;
        } else if (adder.startsWith("/b_2")) {
            批小级别 = 2;
        } else {
            批小级别 = 1;
        }
        // 退出级别 always mirrors the level just set.
        退出级别 = 批小级别;
    }

    /**
     * 准备战斗槽位 - 取出最多四名出战角色，并加载战场背景
     */
    public static void 准备战斗槽位() {
        Party team = GameState.team;
        int s = 0;
        for (int i = 0; i < team.角色数; i++) {
            // Counts active heroes, capped at four. The fill loop below uses the same test, so the
            // array is filled exactly.
            if (GameState.team.角色[i].isActive && s <= 3) {
                s++;
            }
        }
        角色槽位 = new Hero[s];
        int index = 0;
        for (int i = 0; i < team.角色数; i++) {
            if (GameState.team.角色[i].isActive && index <= 3) {
                角色槽位[index++] = GameState.team.角色[i];
            }
        }

        int 级别 = 批小级别;
        // Levels outside 1..4 fall back to 1, so index 0 of the colour table is never read.
        if (级别 < 1 || 级别 > 4) 级别 = 1;

        戰場圖防 = ResourceLoader.loadImage("/b_bat" + 级别 + ".png");

        int[] background = {0, 5777943, 5600906, 14734686, 14734686};

        戰場顏色 = background[级别];
    }

    /**
     * 释放战斗图片资源
     */
    public static void 释放CG图片() {
        背景图 = null;
        戰場圖防 = null;
        前景图 = null;
        角色槽位 = null;
        ResourceLoader.releaseCache(2);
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
    public static BattleUnit[] 目标选择(BattleUnit[] targets, int targetCount, boolean 是否允许跳过) {
        // Returns an empty array when there is nothing to choose. Null is returned only when the
        // player cancels.
        if (targets.length == 0 || targetCount == 0) return new BattleUnit[0];
        gameScreen.resetInput();
        // The highlight width can never exceed the number of targets.
        targetCount = Math.min(targetCount, targets.length);
        Vector result = new Vector<>();
        int cur = 0;
        // If the first target is a Hero of kind 0 and others exist, the cursor starts on index 1.
        if (targets[cur] instanceof Hero && targets[cur].kind == 0 && targets.length > 1)
            cur = 1;
        setBannerText(targets[cur].name);
        boolean exit = false;
        while (!exit) {
            gameScreen.pollKeys();
            if (gameScreen.isTapped(128)) onTargetChosen(targets[cur]);

            if (gameScreen.isTapped(1)) {
                // Wraps backwards, so stepping back from index 0 lands on the last target.
                if (--cur < 0) cur += targets.length;
                setBannerText(targets[cur].name);
            } else if (gameScreen.isTapped(16)) {
                cur++;
                cur %= targets.length;
                setBannerText(targets[cur].name);
            } else if (gameScreen.canAcceptInput()) {
                // The result is built from the showEffect flags set by the highlight pass of the
                // previous frame, so that pass must stay after the input handling.
                for (int i = 0; i < targets.length; i++)
                    if (targets[i].showEffect) result.addElement(targets[i]);
                exit = true;
            } else if (是否允许跳过 && gameScreen.isBackPressed()) {
                for (int i = 0; i < targets.length; i++) targets[i].showEffect = false;
                gameScreen.releaseHeldKeys();
                return null;
            }
            gameScreen.releaseHeldKeys();

            // 高亮从当前目标开始的连续目标，超出末尾时从头回绕
            for (int i = 0; i < targets.length; i++)
                if (i >= targetCount - (targets.length - cur) && (i < cur || i >= cur + targetCount))
                    targets[i].showEffect = false;
                else
                    targets[i].showEffect = true;

            // 绘制战场和当前目标信息
            绘制背景(GameState.stateGraphics);
            if (targets[cur] instanceof Hero) {
                ForumBattleScreen.绘制英雄卡(画笔, (Hero) targets[cur]);
            } else {
                ForumBattleScreen.绘制怪物卡(画笔, (Monster) targets[cur]);
            }

            refreshScreen();
        }

        // Clears every highlight so no unit stays marked after the selection ends.
        for (int i = 0; i < targets.length; i++) targets[i].showEffect = false;

        BattleUnit[] 结果 = new BattleUnit[result.size()];
        for (int i = 0; i < result.size(); i++) 结果[i] = (BattleUnit) result.elementAt(i);
        return 结果;
    }

    /**
     * 格子选择 - 用方向键在格子间移动，返回所选格子，取消时为-1
     */
    public static int 英雄选择(Hero hero, int 最初) {
        // Negative starts become cell 0. Every table entry is in 0..5, so movement stays inside
        // the six rows.
        if (最初 <= 0) 最初 = 0;

        Graphics g = GameState.stateGraphics;
        int 移动 = 0;
        boolean 循环 = true;
        Battle.instance.markerSprite.setAnimation(最初, true);
        while (循环) {
            gameScreen.pollKeys();
            移动++;

            if (gameScreen.isPressed(128)) onTargetChosen(hero);

            // 85 is 1|4|16|64, all four direction bits. The table columns follow the same order:
            // 1, 64, 16, 4.
            if (gameScreen.isPressed(85)) {
                if (gameScreen.isPressed(1))
                    最初 = 网格移动表[最初][0];
                else if (gameScreen.isPressed(64))
                    最初 = 网格移动表[最初][1];
                else if (gameScreen.isPressed(16))
                    最初 = 网格移动表[最初][2];
                else if (gameScreen.isPressed(4))
                    最初 = 网格移动表[最初][3];
                Battle.instance.markerSprite.setAnimation(最初, true);
            } else if (gameScreen.canAcceptInput()) {
                循环 = false;
            } else if (gameScreen.isBackPressed()) {
                // -1 tells the caller the choice was cancelled.
                最初 = -1;
                循环 = false;
            }
            绘制背景(g);
            ForumBattleScreen.绘制英雄卡(g, hero);
            ForumBattleScreen.绘制横幅框(g, 最初, 移动);
            refreshScreen();
        }
        return 最初;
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
    public static Unit 物品选择(Unit[] 物品, int 选择类型, Hero 详细描述) {
        // An empty or null list shows a message for types 0–2. Any other type returns null
        // silently.
        if (物品 == null || 物品.length == 0) {
            switch (选择类型) {
                case 0:
                    显示信息("没有物品可购买");
                    return null;
                case 1:
                    显示信息("暂时没有物品可用");
                    return null;
                case 2:
                    显示信息("暂时没有技能可用");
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
            gameScreen.pollKeys();
            // The upper bound is the last valid index, not the length.
            当前选择 = stepIndex(当前选择, 物品.length - 1, true);

            if (gameScreen.canAcceptInput()) {
                选择 = 物品[当前选择];
                循环 = false;
            } else if (gameScreen.isBackPressed()) {
                选择 = null;
                循环 = false;
            }

            gameScreen.releaseHeldKeys();

            绘制背景(画笔);
            ForumBattleScreen.绘制带分页文字列表(画笔, 每页物品数, itemsPerRow, 当前选择, 物品, 选择类型, 详细描述);
            ForumBattleScreen.绘制描述框(画笔, 物品[当前选择].description);
            refreshScreen();
        }

        return 选择;
    }

    /**
     * 等待 - 只刷新背景若干帧
     * @param 次数 等待的帧数
     */
    public static void 等待(int 次数) {
        for (int i = 0; i < 次数; i++) {
            绘制背景(GameState.stateGraphics);
            refreshScreen();
        }
    }

    /**
     * 闲置 - 刷新背景若干帧
     * @param delay 等待的帧数
     * @param t 角色
     */
    public static void 闲置(int delay, Hero t) {
        for (int i = 0; i < delay; i++) {
            绘制背景(GameState.stateGraphics);
            if (Team.reloadPending) {
            }
            refreshScreen();
        }
    }

    /**
     * 绘制背景 - 绘制战场背景、黑屏或闪烁，并处理震动
     */
    public static void 绘制背景(Graphics g) {

        // Outside battle nothing is drawn, units are not sorted and the banner is skipped.
        if (!Battle.inBattle) return;

        if (黑屏 && Battle.battleResult != 1) {
            g.setColor(0);
            g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        } else if (速度-- > 0 && 速度 % 2 == 0 && Battle.battleResult != 1) {
            if (速度 < 3) {
            }

            g.setColor(速度颜色);
            g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        } else {
            // 背景颜色
            g.setColor(戰場顏色);
            g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

            int x = 0;
            int y = 0;
            // The pre-decrement with 循环次数 = 4 shakes on three frames (3, 2, 1) with offsets -3,
            // +3, -3. The counter only advances in this branch.
            if (--循环次数 > 0) {
                if (现金标记)
                    x = (循环次数 & 1) == 0 ? 3 : -3;
                if (游泳)
                    y = (循环次数 & 1) == 0 ? 3 : -3;
            }

            // 横向平铺背景图，奇数块镜像
            int width = 戰場圖防.getWidth();
            // Takes the ceiling of screen width / tile width. For example, a 176 px screen with 64
            // px tiles needs 2 + 1 = 3 columns. Odd columns are mirrored so neighbouring tiles
            // meet edge to edge.
            int 列数 = GameScreen.screenWidth / width + (GameScreen.screenWidth % width > 0 ? 1 : 0);
            for (int i = 0; i < 列数; i++) {
                gameScreen.drawImageRegion(戰場圖防, 0, 0, 戰場圖防.getWidth(), 戰場圖防.getHeight(),
                        (i % 2 == 0) ? 0 : gameScreen.buildFlags(true, false), x + i * width,
                        y + GameScreen.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
            }
        }

        // Runs after every branch, so units are sorted and the banner is drawn on top even during
        // a black screen or flash.
        Battle.instance.sortUnits();
        绘制横幅(g);
    }

    /**
     * 重置状态 - 清除震动和闪烁状态
     */
    public static void 重置状态() {
        循环次数 = 0;
        游泳 = false;
        现金标记 = false;
        速度颜色 = 0;
    }

    /**
     * 设置黑屏状态
     * @param 启用 为true时背景绘制为全黑
     */
    public static void 设置黑屏(boolean 启用) {
        黑屏 = 启用;
    }

    /**
     * 开始震动效果
     * @param xOffset 是否横向震动
     * @param yOffset 是否纵向震动
     */
    public static void 开始震动(boolean xOffset, boolean yOffset) {
        // The 500 ms pause runs before the shake is armed.
        ResourceLoader.pause(500);

        // Four here gives three shaking frames in 绘制背景.
        循环次数 = 4;
        游泳 = yOffset;
        现金标记 = xOffset;
    }

    /**
     * 开始闪烁效果
     * @param 次数 闪烁的次数
     * @param 颜色 闪烁的颜色
     */
    public static void 开始闪烁(int 次数, int 颜色) {
        速度颜色 = 颜色;
        // Doubled because only every second frame of the countdown paints the flash.
        速度 = 次数 * 2;
    }

    /**
     * 初始化粒子效果
     */
    public static void 初始化粒子效果() {
        // Particles are built only while 精灵0 is null. Later calls keep the existing positions.
        if (精灵0 == null) {
            精灵位置 = ResourceLoader.loadImage("/u_lizi.png");
            // 精灵1 must already hold the particle count. Each particle holds x, y, tile, horizontal
            // direction and flags.
            精灵0 = new short[精灵1][5];
            for (int i = 0; i < 精灵0.length; i++)
                重置粒子(i);
        }
    }

    /**
     * 重置粒子位置
     */
    private static void 重置粒子(int 序号) {
        // A respawn does not touch the flag field, so flags carry over to the new position.
        精灵0[序号][0] = (short) ResourceLoader.randomRange(0, 粒子特效公共X坐标);
        // New particles start above the top edge, up to one full height of the area.
        精灵0[序号][1] = (short) ResourceLoader.randomRange(-粒子特效公共Y坐标, 0);
        精灵0[序号][2] = (short) ResourceLoader.randomInt(3);
        精灵0[序号][3] = (short) ResourceLoader.randomRange(-1, 1);
    }

    /**
     * 更新并绘制粒子，超出范围的粒子重新放置
     * @param g 图形对象
     */
    public static void drawParticles(Graphics g) {

        for (int i = 0; i < 精灵0.length; i++) {
            // A higher tile number makes a direction flip slightly more likely.
            if (ResourceLoader.randomInt(30 - 精灵0[i][2]) == 0) {
                if ((精灵0[i][4] & 8) != 0) {
                    精灵0[i][4] &= 8;
                    精灵0[i][4] |= 0x10;
                } else {
                    精灵0[i][4] &= 0x10;
                    精灵0[i][4] |= 8;
                }
                // Reversing the sign of the step turns the particle around horizontally.
                精灵0[i][3] *= -1;
            } else if (ResourceLoader.randomInt(50) == 0) {
                if ((精灵0[i][4] & 2) != 0) {
                    精灵0[i][4] &= 2;
                    精灵0[i][4] |= 4;
                } else {
                    精灵0[i][4] &= 4;
                    精灵0[i][4] |= 2;
                }
            }
            精灵0[i][0] += 精灵0[i][3] * ResourceLoader.randomRange(1, 4);
            精灵0[i][1] += ResourceLoader.randomRange(2, 2);

            // Particles that drift more than 20 px past the left limit, or reach 20 px above the
            // bottom limit, are respawned instead of drawn.
            if (精灵0[i][0] + 20 < 粒子特效公共最小X坐标
                    || 精灵0[i][1] + 20 > 粒子特效公共Y坐标) {
                重置粒子(i);
                continue;
            }
            gameScreen.drawImageRegion(精灵位置, 效果粒子坐标[精灵0[i][2]][0], 效果粒子坐标[精灵0[i][2]][1], 效果粒子坐标[精灵0[i][2]][2], 效果粒子坐标[精灵0[i][2]][3], gameScreen.buildFlags(false, false), 精灵0[i][0], 精灵0[i][1], 0);
        }

    }

    /**
     * 设置忙碌状态
     * @param 启用 是否启用忙碌状态
     */
    public static void 设置忙碌(boolean 启用) {
        if (启用) {
            GameState.currentScene.effectFlags |= 1;
            GameState.currentScene.effectsActive = true;
            GameState.currentScene.render(GameState.stateGraphics);
            GameState.gameScreen.flush();
            // The effect is rendered and flushed, then held for 50 ms, so it is on screen before
            // the caller continues.
            GameState.delay(50L);
        } else {
            // Clears only bit 1 and leaves the other effect flags.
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
        int[] area = {0, 0, GameScreen.screenWidth, GameScreen.screenHeight};
        initSprites(backgroundFlag == -1 ? 6 : 7, 0, 20, area);
        Graphics g = GameState.stateGraphics;
        // 166 px on 320 px high screens, otherwise 122. The image sits a quarter of the spare
        // height down, e.g. (220 - 122) / 4 = 24.
        int imgHeight = GameScreen.screenHeight == 320 ? 166 : 122;
        int imgY = (GameScreen.screenHeight - imgHeight) / 4;
        // The negated flag is the image number, so -1 loads "/u_cg1.png".
        Image cgImage = ResourceLoader.loadImage("/u_cg" + (-backgroundFlag) + ".png");
        String[] lines = ResourceLoader.splitLines(cgText, '|', GameScreen.screenWidth - 60);

        // The counter starts at -20 and rises each frame, so the continue prompt and key polling
        // begin on the 31st frame (current 11).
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

            updateParticles(g, current);

            // 文字出现一段时间后才可继续
            if (current > maxSteps) {
                drawContinuePrompt(g);
                gameScreen.pollKeys();
                // Both confirm and back end the screen. After that, clearSprites drops the
                // particle data.
                if (gameScreen.canAcceptInput()) {
                    break;
                } else if (gameScreen.isBackPressed()) {
                    break;
                }
                gameScreen.releaseHeldKeys();
            }
            refreshScreen();
        }
        clearSprites();
    }

    private static void initSprite(int i) {

        switch (粒子类型) {

            case 0:
            case 1:
            case 2:
            case 6:
            case 7:
                粒子数组[i][0] = (short) (根据[0] + ResourceLoader.randomInt(根据[2]));
                粒子数组[i][2] = (short) ResourceLoader.randomRange(-1, 1);
                // Types 0, 6 and 7 start above the area and fall. Types 1 and 2 start below it and
                // rise.
                if (粒子类型 != 0 && 粒子类型 != 6 && 粒子类型 != 7) {
                    粒子数组[i][1] = (short) (根据[1] + 根据[3] + ResourceLoader.randomInt(根据[3]));
                    粒子数组[i][3] = (short) ResourceLoader.randomRange(-1, -2);
                    break;
                }
                粒子数组[i][1] = (short) (根据[1] - 根据[3] + ResourceLoader.randomInt(根据[3]));
                粒子数组[i][3] = (short) ResourceLoader.randomRange(1, 2);
                break;

            case 3:                //从区域中心向四周飞
                粒子数组[i][0] = (short) (根据[0] + 根据[2] / 2);
                粒子数组[i][1] = (short) (根据[1] + 根据[3] / 2);
                粒子数组[i][2] = (short) (ResourceLoader.randomRange(1, 4) * (ResourceLoader.randomInt(1) > 0 ? 1 : -1));
                粒子数组[i][3] = (short) (ResourceLoader.randomRange(1, 4) * (ResourceLoader.randomInt(1) > 0 ? 1 : -1));
                break;
        }

    }

    private static void initSprites(int particleType, int playerIndex, int maxC, int[] bound) {
        粒子类型 = particleType;
        粒子数量 = maxC;
        根据 = bound;
        // Turns the index into a 3-column grid of 10 px steps. For example, index 4 gives 10 and
        // 10.
        雪花初始高度Y坐标 = playerIndex % 3 * 10;
        飘雪偏移Y坐标 = playerIndex / 3 * 10;
        // Each particle holds x, y, dx, dy.
        粒子数组 = new short[粒子数量][4];
        for (int i = 0; i < 粒子数量; i++)
            initSprite(i);
    }

    private static void clearSprites() {
        根据 = null;
        粒子数组 = null;
    }

}
