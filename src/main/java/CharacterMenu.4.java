import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CharacterMenu {
    public static int backgroundColor = 0xEEDFC0;
    public static int borderColor = 0x492000;
    public static int whiteColor = 0xFFFFFF;

    public static int panelRandomA = 0;

    public static int panelRandomB = 0;

    public static int damageCap = 10000;

    public static long panelLogicTime = 0L;

    // 游戏主界面引用
    public static GameScreen screen = GameState.battleScreen;

    /**
     * Static fields initialise in source order, so screen must be assigned above this line;
     * graphics is fetched once at class load and reused by every draw here.
     */
    private static Graphics graphics = screen.getGraphics();

    // 面板宽度
    public static final int panelWidth = Math.min(176, GameScreen.screenWidth);

    /**
     * The panel is capped at 176x220 and centred. A 240x320 screen gives panelX 32 and panelY 50;
     * a 176x208 screen gives 176x208 at 0,0.
     */
    public static final int panelHeight = GameScreen.screenHeight >= 220 ? 220 : GameScreen.screenHeight;

    public static final int panelX = (GameScreen.screenWidth - panelWidth) / 2;

    public static final int panelY = (GameScreen.screenHeight - panelHeight) / 2;

    public static boolean isLoading = false;

    public static Actor activeMenu;
    
    private static int[] archiveMenuItems = null;

    private static String[] mainMenuLabels = {"即时存档", "读取进度", "游戏设置", "退出游戏"
    };
    private static int[] largeIndices = null;
    
    // 角色数组
    public static BattleUnit[] heroes = null;

    public static boolean inSubScreen = false;
    
    // 选中的英雄索引
    public static int currentRoleIndex = 0;
    
    // 属性标签
    public static final String[] combatOptions = {"攻击", "防御", "暴击", "闪避"};

    public static String[] detailLabels = null;

    // 菜单选项ID数组
    public static int[] tabIds = null;

    // 当前选中的标签页索引
    public static byte currentTab = 0;

    public static int actionCounter = 0;
    
    // 系统菜单（存档、读档、设置、退出）
    public static boolean runArchiveMenu() {
        boolean saved = false;
        int rowHeight = 24;
        // archiveMenuItems must be assigned before this runs. With 4 items and panelHeight 220,
        // (220-96)/2 = 62 centres the rows.
        int startY = panelY + (panelHeight - 24 * archiveMenuItems.length) / 2, highlight;
        highlight=0;
        boolean running = true;
        while (running) {
        	GameScreen.pollKeys();
            if (GameScreen.isTapped(1)) {
                // Moving up from the first row wraps to the last.
                if (--highlight < 0)
                    highlight = archiveMenuItems.length - 1;
            } else if (GameScreen.isTapped(16)) {
            	// Moving down wraps by modulo: with 4 items, row 3 goes to 0.
            	highlight=(highlight+=1)%(archiveMenuItems.length);
            } else if (GameScreen.isBackPressed()) {
                running = false;
            } else if (GameScreen.canAcceptInput()) {
                // The menu closes and reports true only when the action succeeds, which is a load
                // or a confirmed exit. Back returns false, so the character screen stays open.
                running = !handleArchiveAction(graphics, archiveMenuItems[highlight]);
                saved = !running;
            }
            GameScreen.releaseHeldKeys();
    		ForumBattleScreen.drawChoiceRows(graphics, archiveMenuItems, mainMenuLabels, highlight);
    		CharacterMenu.refreshScreen();
        }
        return saved;
    }
    
    private static boolean handleArchiveAction(Graphics graphics, int action){
    	boolean success=false;
    	switch (action) {
        case 0: //即时存档
        	// Saving is refused at story stage 32.
        	if(GameState.storyStage==32)
        		showDialog("由于剧情原因|暂时不能存档");
        	else
        		GameState.saveGame(1);
            // A save leaves success false, so the menu stays open after saving.
            break;
        case 1://读取进度
        	if(GameState.loadGame()){
	    		// After a load, the state is restored and purchase availability is rebuilt before
	    		// the screen closes.
	    		GameState.restoreState();
	    		refreshAvailable();
	        	success=true;
	    	}
            break;
        case 2://游戏设置
        	checkItemAction(graphics, 0);
            break;
        case 3://退出游戏
        	if(checkItemAction(graphics, 1)){
        		GameState.switchState(0,-1,-1,-1);
        		success=true;
        	}
            break;
        }
        return success;
    }

    public static void runPartyMenu() {
        GameScreen.scrollingEnabled = false;
        GameScreen.scrollOffset = 0;
        boolean running = true;
        // Both values sit in an array so scrollRange can update them in place; element 1 indexes
        // largeIndices.
        int[] selectedIndex= new int[]{0,0};
        int listmax = 4;
        while (running) {
        	GameScreen.pollKeys();
        	// Any scroll step resets text scrolling so the newly highlighted entry starts
        	// unscrolled. largeIndices must be non-null.
        	if (scrollRange(selectedIndex,listmax,largeIndices.length)){
        		GameScreen.scrollingEnabled = false;
                GameScreen.scrollOffset = 0;
        	} else if (GameScreen.isBackPressed()) {
                running = false;
            } else if (GameScreen.canAcceptInput()) {
            	GameScreen.scrollingEnabled = false;
                GameScreen.scrollOffset = 0;
                handlePartyAction(graphics,largeIndices[selectedIndex[1]]);
            }
    		GameScreen.releaseHeldKeys();
    		ForumBattleScreen.drawRankList(graphics, largeIndices, upgradeTitles, upgradeDescriptions, listmax, selectedIndex[0], selectedIndex[1]);
    		CharacterMenu.refreshScreen();
        }
        GameScreen.scrollingEnabled = false;
    }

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
        	// A multiplier above 3 means the 4x limit is already bought.
        	if (GameState.expMultiplier > 3) {
                showDialog("当前经验为4倍|已经达到上限|不能重复购买");
                break;
            }
        	drawIfAvailable(graphics, 1);
        	break;
        case 3:
        	if(GameState.extraFeatureEnabled)
        		showDialog("功能已经开启");
        	else
        		drawIfAvailable(GameState.mainGraphics, 3);
        	break;
        case 4:
        	drawIfAvailable(graphics, 2);
        	break;
        case 5:
        	BattleUnit[] delPrompt=GameState.party.getMembers();
        	int delIndex;
            // This purchase is allowed only if no member is within 3 levels of the last expTable
            // index. With 31 entries, level 28 gives 31 > 30 and blocks it. A member at 28-30 with
            // gold below prices[1] must also pass confirmUpgrade, or the method returns at once.
            for ( delIndex = 0; delIndex < delPrompt.length; delIndex++) {
                if (delPrompt[delIndex].level >= 28 && delPrompt[delIndex].level <= 30 
                		&& GameState.gold < GameState.prices[1] && !confirmUpgrade(graphics, 9))
                    return false;
                if(delPrompt[delIndex].level+3>GameState.expTable.length-1) break;
            }
            // The loop ran to the end only if no member was blocked; otherwise delIndex points at
            // the first blocked member.
            if(delIndex>=delPrompt.length) drawIfAvailable(graphics, 4);
            else{
	            StringBuffer msgBuffer = new StringBuffer();
	            // The members are cast to Hero for the name.
	            msgBuffer.append(((Hero)delPrompt[delIndex]).name).append("已达到");
	            msgBuffer.append(delPrompt[delIndex].level).append("级，");
	            // Below the last expTable index the member is near max level; at it, the member is
	            // at max level.
	            if(delPrompt[delIndex].level<GameState.expTable.length-1) msgBuffer.append("接近满级");
	            else msgBuffer.append("已经满级");
	            msgBuffer.append("|不必购买");
	            
	            showDialog(msgBuffer.toString());
            }
            refreshAvailable();
            break;
        case 6:
        	// A level above 1 means the half-price discount is already active.
        	if (GameState.discountLevel > 1) 
                drawMessageBox(graphics, "当前折扣5折|不能重复购买",10, 0);
        	else drawIfAvailable(graphics, 13);
        	break;
        case 7:
        	// Either story flag 27 or 30 must be set; bit 2 of purchaseFlags means the feature is
        	// already on.
        	if(GameState.storyFlags[27]!=0||GameState.storyFlags[30]!=0){
        		if((GameState.purchaseFlags&2)!=0)
        			drawMessageBox(GameState.mainGraphics, "职业转换已开启", 15, 0);
        		else
        			drawIfAvailable(GameState.mainGraphics, 15);
        	}else{
        		drawMessageBox(GameState.mainGraphics, "还未转职", 15, 0);
        	}
        	break;
        }
        return success;
    }

    // 复制队伍成员
    public static void loadPartyRoles() {
        // This copies member references, not units, and only the first memberCount of them.
        heroes = new BattleUnit[GameState.party.memberCount];
        for (int i = 0; i < heroes.length; i++) {
            heroes[i] = GameState.party.members[i];
        }
        // These are tab ids in display order. Id 5 has no tab, and 6 is the system menu.
        tabIds = new int[] {0, 1, 2, 3, 4, 6};
    }

    // 释放队伍成员资源
    public static void savePartyRoles() {
        // After this heroes is null, so drawing roles needs loadPartyRoles again.
        ResourceLoader.releaseRoles(heroes);
        heroes = null;
        ResourceLoader.releaseGroup(2);
        screen.releaseStyle(GameScreen.STYLE_PLAIN);
        screen.releaseStyle(GameScreen.STYLE_OUTLINE);
        screen.releaseStyle(GameScreen.STYLE_SHADOW);
    }
    
    // 主循环
    public static void runCharacterScreen() {
        loadPartyRoles();
        int j = 0,
        	tabID=tabIds[j];
        Object menuImage = null;
        // The animation index follows the tab index j, so the actor's animation order must match
        // tabIds.
        Actor actThread=new Actor("/a_caidan",0,true);
        actThread.posX=GameScreen.screenWidth>>1;
        actThread.posY=0;
        actThread.loop=true;
        boolean running = true;
        while (running) {
        	GameScreen.pollKeys();
            if (GameScreen.canAcceptInput()) {
            	GameScreen.scrollingEnabled = false;
                GameScreen.scrollOffset = 0;
                inSubScreen = true;
                GameState.overlay.paint(graphics);
                switch(tabID) {
                    case 0:
                        runRoleSelect();
                        break;
                    case 6:
                    	// A successful load or exit in the system menu also ends this screen.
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
                // The tab list is rebuilt after every sub-screen, so the tab switch below indexes
                // the fixed six-entry order again.
                detailLabels = null;
                tabIds = null;
                tabIds = new int[] {0, 1, 2, 3, 4, 6};
            } else if (GameScreen.isBackPressed()) {
                inSubScreen = false;
                running = false;
            }else if (GameScreen.isKeyDown(68)||
            		GameScreen.isKeyDown(17)){
            	// j must stay within 0..5 because it indexes tabIds.
            	j=moveCursor(j, 5, true);      	
            	j=stepIndex(j, 5, true);
            	tabID=tabIds[j];
            	actThread.setAnimation(j, true);
                ForumBattleScreen.resetStateFlag();
            }
        	GameScreen.releaseHeldKeys();
        	ForumBattleScreen.drawMain(graphics);
        	ForumBattleScreen.drawActor(graphics,j,actThread);
            refreshScreen();
        }
    }

    public static void runRoleSelect() {
        int selectedSlot = 0,rowcount=5;
        String[] labels=new String[rowcount];
        // This needs at least one hero. The five rows hold equipped item names, with "无" for empty
        // slots.
        String[] detailtLabels=extractLabels(heroes[selectedSlot].getEquippedItems(),0,labels.length,0);
        // The flag is inverted: setting it true ends the loop.
        boolean running = false;
        while (!running) {
        	GameScreen.pollKeys();
        	if (GameScreen.canAcceptInput()) {
                handleMenuAction(selectedSlot);
            } else if (GameScreen.isBackPressed()) {
                running = true;
            } else if (GameScreen.isPressed(68)) {
            	// Switching heroes needs key 68 held. The index is clamped, not wrapped.
            	if(GameScreen.isTapped(64)) selectedSlot--;
            	else if(GameScreen.isTapped(4)) selectedSlot++;
            	selectedSlot = ResourceLoader.clamp(selectedSlot, 0, heroes.length - 1);
            	// currentRoleIndex is shared so other screens know the shown hero.
            	currentRoleIndex = selectedSlot;
                detailtLabels=extractLabels(heroes[selectedSlot].getEquippedItems(),0,detailtLabels.length,0);
            }
        	GameScreen.releaseHeldKeys();
            drawIconPanel(graphics, (byte) 0);
            drawRolePanel(selectedSlot,detailtLabels);
            refreshScreen();
        }
    }

    /**
     * label2 is right-aligned in the row. With x=10, width=150 and itemWidth=60 it starts at 100.
     */
    public static void drawLabelPair(String label1, String label2, int x, int y, int width, int rowHeight, int itemWidth, boolean hasBorder) {
        if (label1 != null) {
            if (hasBorder) {
                screen.tileBackgroundB(graphics, x, y, itemWidth, rowHeight);
                drawRaisedBox(graphics, x, y, itemWidth, rowHeight);
            }
            screen.drawMenuItemText(graphics, label1, x, y, itemWidth, rowHeight, ForumBattleScreen.gradientPink, true, true, 0);
        }
        if (label2 != null) {
            if (hasBorder) {
                screen.tileBackgroundB(graphics, x + width - itemWidth, y, itemWidth, rowHeight);
                drawRaisedBox(graphics, x + width - itemWidth, y, itemWidth, rowHeight);
            }
            screen.drawMenuItemText(graphics, label2, x + width - itemWidth, y, itemWidth, rowHeight, ForumBattleScreen.gradientPink, true, true, 0);
        }
    }
    
    public static void drawRolePanel(int index,String[] labels){
    	BattleUnit hero=heroes[index];
    	final byte hpIndex=0,mpIndex=1,energyIndex=2,expIndex=3;
        Image headImg = ResourceLoader.loadImage( "/ui_role_" + hero.portraitId + ".png");
        screen.drawImageAt(graphics, headImg, panelX + 15, panelY + 48, 0);
        //绘制名称
        screen.drawImageText(graphics, 1, ((Hero) hero).name, panelX + 18, panelY + 115, 0, ForumBattleScreen.gradientBlue);
        //绘制等级数值
        drawLevelText(hero.level,panelX + 71, panelY + 120);
        drawHorizontalSign(panelX + 5, panelY + 70, 80, 11, true);

        Image barImages= ResourceLoader.loadImage("/u_014.png");

        // Rows are 16 px apart. The fill length is value*53/max with integer division, so hp 50 of
        // 200 fills 13 px. Each max must be non-zero whenever its value is positive.
        int barSX=panelX+(panelWidth>>1), barSY=panelY+40, barsIndex=1,
        		indiW=barImages.getWidth(), indiH=15,
        		headerH=13,headerP=13, posOffsetX=16,
        		progressMargin=10,progressW=53,progressH=3;

        for (int i = 0; i < 4; i++) {
        	//绘制数值框
        	screen.drawImageRegion(barImages, 0, headerP, indiW, indiH, 0, barSX, barSY+posOffsetX*i, 0);
        	switch(i){
        	case hpIndex:
        		if(((Hero) hero).hp>0){
	        		// The line ends at start-1+fill, so it spans exactly fill pixels. The hp row
	        		// drops the i*16 offset because i is 0.
	        		screen.drawLineColored(graphics, barSX + posOffsetX, barSY+progressMargin, barSX + posOffsetX - barsIndex + ((Hero) hero).hp * progressW / hero.maxHp, barSY+progressMargin, 0xFF8080);
	        		screen.drawRectColored(graphics, barSX + posOffsetX, barSY+progressMargin+barsIndex, ((Hero) hero).hp * progressW / hero.maxHp, progressH - 1, false, 0xFF0000);
        		}
        		ForumBattleScreen.drawOutlinedText(graphics, (byte) 0, 0, ((Hero) hero).hp + "/" + hero.maxHp,barSX + posOffsetX + 2, barSY+progressMargin-barsIndex, GameScreen.barTextStyle);
        		break;
        	case mpIndex:
        		if(hero.mp>0){
	        		screen.drawLineColored(graphics, barSX + posOffsetX, barSY+posOffsetX*i+progressMargin, barSX + posOffsetX - barsIndex + hero.mp * progressW / hero.maxMp, barSY+posOffsetX*i+progressMargin, 0x4AA5FF);
	        		screen.drawRectColored(graphics, barSX + posOffsetX, barSY+posOffsetX*i+progressMargin+barsIndex, hero.mp * progressW / hero.maxMp, progressH - 1, false, 0x78F0);
        		}
        		ForumBattleScreen.drawOutlinedText(graphics, (byte) 0, 0, hero.mp+ "/" + hero.maxMp,barSX + posOffsetX + 2, barSY + posOffsetX*i+progressMargin-barsIndex, GameScreen.barTextStyle);
        		break;
        	case energyIndex:
        		if(hero.energy>0){
	        		screen.drawLineColored(graphics, barSX + posOffsetX, barSY+posOffsetX*i+progressMargin, barSX + posOffsetX - barsIndex + hero.energy * progressW / hero.maxEnergy, barSY+posOffsetX*i+progressMargin, 0xFF93FF);
	        		screen.drawRectColored(graphics, barSX + posOffsetX, barSY+posOffsetX*i+progressMargin+barsIndex, hero.energy * progressW / hero.maxEnergy, progressH - 1, false, 0xFF37FF);
        		}
        		ForumBattleScreen.drawOutlinedText(graphics, (byte) 0, 0, hero.energy+ "/" + hero.maxEnergy,barSX + posOffsetX + 2, barSY + posOffsetX*i+progressMargin-barsIndex, GameScreen.barTextStyle);
        		break;
        	case expIndex:
        		//绘制经验条
        		if(hero.exp>0){
        			// Exp above the current level's threshold is clamped so the bar never passes
        			// full width. hero.level must be a valid expTable index.
        			int currentExp = hero.exp >= GameState.expTable[hero.level] ? GameState.expTable[hero.level] : hero.exp;
	        		screen.drawLineColored(graphics, barSX + posOffsetX, barSY+posOffsetX*i+progressMargin, barSX + posOffsetX - barsIndex + currentExp * progressW / GameState.expTable[hero.level], barSY+posOffsetX*i+progressMargin, 0xD5D5D5);
	        		screen.drawRectColored(graphics, barSX + posOffsetX, barSY+posOffsetX*i+progressMargin+barsIndex, currentExp * progressW / GameState.expTable[hero.level], progressH - 1, false, 0x8C8C8C);
        		}
        		ForumBattleScreen.drawOutlinedText(graphics, (byte) 0, 0, "" + hero.exp,barSX + posOffsetX + 2, barSY + posOffsetX*i+progressMargin-barsIndex, GameScreen.barTextStyle);
        		break;
        	}
            // 绘制进度条图标
            screen.drawImageRegion(barImages, i * headerP, 0, headerP, headerH, 0, barSX + barsIndex, barSY + posOffsetX * i + barsIndex, 0);
        }

        //绘制属性描述框
        final int bonusSX=panelX+12,bonusSY=panelY+136,bonusDW=70,bonusDH=64,
                bonusInt=16,bonusLabelW=35,bonusIconW=bonusInt;
        screen.tileBackgroundA(graphics, bonusSX, bonusSY, bonusDW, bonusDH);
        screen.drawList(graphics, combatOptions, bonusSX, bonusSY, bonusDW, bonusDH, false, ForumBattleScreen.gradientWhite, true, 2,-1,null);
        //绘制属性数值
        ForumBattleScreen.drawOutlinedText(graphics, (byte) 0, 0, hero.attackPower + "",bonusSX+ bonusLabelW,bonusSY + 1, GameScreen.lineGap);
        ForumBattleScreen.drawOutlinedText(graphics, (byte) 0, 0, hero.magicPower + "",bonusSX+ bonusLabelW,bonusSY + bonusIconW/2+1, GameScreen.lineGap);
        ForumBattleScreen.drawOutlinedText(graphics, (byte) 0, 0, hero.defense + "",bonusSX+ bonusLabelW,bonusSY + bonusInt+4, GameScreen.lineGap);
        // These rates are stored at 100x the shown percent, so 1550 shows as "15%", truncated.
        ForumBattleScreen.drawOutlinedText(graphics, (byte) 0, 0, (hero.critRate / 100) + "%",bonusSX+ bonusLabelW,bonusSY + bonusInt*2+4, GameScreen.lineGap);
        ForumBattleScreen.drawOutlinedText(graphics, (byte) 0, 0, (hero.dodgeRate / 100) + "%",bonusSX+ bonusLabelW,bonusSY + bonusInt*3+4, GameScreen.lineGap); 
        
        //绘制装备面板
        final int attSX=panelX+90,maxItemW=75,boxY=panelY+110,rowMargin=90;
        screen.tileBackgroundA(graphics, attSX, boxY, maxItemW, rowMargin);
		Image imgAtticon=ResourceLoader.loadImage("/ui_atticon.png");
		// The icon sheet holds 6 equal frames stacked vertically. Frames 1-5 are drawn with 2 px
		// between rows, and frame 0 is skipped.
		int aticonW=imgAtticon.getWidth(),aticonH=imgAtticon.getHeight()/6;
		for(int a=0;a<5;a++)
			screen.drawImageRegion(imgAtticon, 0, (1+a)*aticonH, aticonW, aticonH, 0, attSX+1, boxY+aticonH*a+2*a+1, 0);
		screen.drawSelectableList(graphics, -1, labels, attSX+12, boxY, maxItemW, rowMargin, false, 0, 0xFFFFFF, true, 0);
        drawMoneyAmount(GameScreen.screenWidth/2-15, panelY + 200);
    }
    
    public static void drawLevelText(int level,int px, int py) {
    	ForumBattleScreen.drawOutlinedText(graphics, (byte) 0, 0,level+"",px - 1, py, GameScreen.itemHeight);
		screen.drawImageText(graphics, 0, "级", px + 1, py - 4, 0, ForumBattleScreen.gradientGold);
    }
    
    public static void drawHorizontalSign(int px, int py,int margin,int height, boolean ver) {
        Image front = ResourceLoader.loadImage("/u_horMoveSign.png");
        int frontW = front.getWidth(),frontH = front.getHeight();
        // This centres the sign vertically: height 11 and an image height of 7 shift it down 2 px.
        py += (height - frontH) >> 1;
        
    	if(ver){
    		screen.drawImageAt(graphics, front, px,py, 0);
    		// When ver is true, a mirrored copy is drawn margin pixels to the right.
    		screen.drawImageRegion(front, 0, 0, frontW, frontH, GameScreen.buildFlags(true, false), px + margin, py, GameScreen.itemHeight);
    	}else{
    		screen.drawImageRegion(front, 0, 0, frontW, frontH, GameScreen.buildFlags(true, false), px, py, GameScreen.itemHeight);
    	}
    }
    
    /**
     * This returns null for null or empty data. The result always has itemsPerRow entries, and
     * slots past the data end stay null. Type 1 reads level without a null check, and other types
     * leave every entry null.
     */
    public static String[] extractLabels(Unit[]data,int start, int itemsPerRow,int type){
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
                		labels[i] = data[start + i].level + "";
        	    		break;
                }
            }
        }
        return labels;
    }
    
    public static int[] extractIds(Unit[]data,int start, int itemsPerRow){
    	if(data==null||data.length==0) return null;
    	int[] labels = new int[itemsPerRow];
    	// Slots past the end of data keep -1.
    	for(int a=0;a<labels.length;a++)labels[a] = -1;
        for (int i = 0; i < itemsPerRow; i++) {
            if (start + i < data.length) {
            	labels[i] = data[start + i].id;
            }
        }
        return labels;
    }
    
    /**
     * Only type 4 sets entries. A slot is true when the unit's level reaches requiredLevel and
     * skillId is not negative.
     */
    public static boolean[] checkUnlocked(BattleUnit area,Unit[] delPrompt,int start, int itemsPerRow,int type){
    	if(delPrompt==null||delPrompt.length==0) return null;
    	boolean[] labels = new boolean[itemsPerRow];
        for (int i = 0; i < itemsPerRow; i++) {
            if (start + i < delPrompt.length&&delPrompt[start+i]!=null) {
                switch (type) {
                	case 4:
		        		if(area.level >= delPrompt[start+i].requiredLevel&&delPrompt[start+i].skillId>-1)
                            labels[i]=true;
        	    		break;
                }
            }
        }
        return labels;
    }
    
    /**
     * The source array must be non-null. Slots past its end, or over null entries, stay null.
     */
    public static String[] sliceStrings(String[]delPrompt,int start, int itemsPerRow){
    	String[] result = new String[itemsPerRow];
        for (int i = 0; i < itemsPerRow; i++) {
            if (start + i < delPrompt.length&&delPrompt[start+i]!=null) {
            	result[i]=delPrompt[start+i];
            }
        }
        return result;
    }
    
    public static String[] sliceNumbers(int[]delPrompt,int start, int itemsPerRow){
    	String[] result = new String[itemsPerRow];
        for (int i = 0; i < itemsPerRow; i++) {
            if (start + i < delPrompt.length) {
            	result[i]=""+delPrompt[start+i];
            }
        }
        return result;
    }
}
