/*
 * Models a player hero in battle and on menus, on top of BattleUnit. Its stats are rebuilt in
 * applyBaseStats from base values, which grow per level, plus the permanent bonus fields, equipped
 * items and passive skills. addExp turns experience into level-ups, applying growth and teaching
 * skills from GameState.skillTable, while equip, skill and item methods move goods in and out of
 * GameState.party and show results through CharacterMenu. readState loads a hero's starting data;
 * writeState and readStateCompact save and restore progress in one shared field order, and
 * readStateCompact needs readState to have run first for the growth values and baseLevel.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class Hero extends BattleUnit {
   /**
    * Written last by writeState and read back by readStateCompact.
    */
   boolean inLineup;
   /**
    * Points a script gives a hero (opcodes 53 and 54 read and add them).
    */
   public short rank;
   /**
    * Added to by script opcode 61; nothing reads it.
    */
   public short bonusPoints;
   private short gender;
   private short growthHp;
   private short growthMp;
   private short growthRage;
   private short growthAttack;
   private short growthMaxAttack;
   private short growthDefense;
   private short growthDodge;
   private short growthCrit;
   /**
    * Permanent stat additions from trait books; applyBaseStats adds them on each rebuild and
    * writeState saves them.
    */
   public short bonusHp = 0;
   public short bonusMp = 0;
   public short bonusRage = 0;
   public short bonusAttack = 0;
   public short bonusMaxAttack = 0;
   public short bonusDefense = 0;
   public short bonusDodge = 0;
   public short bonusCrit = 0;
   /**
    * Reset to zero by restoreFully and recover.
    */
   public int battleExp = 0;
   /**
    * One item id per equipment slot, looked up in ItemRegistry category 0; -1 marks an empty slot.
    */
   private short[] equipIds;
   public boolean active = true;
   public boolean savedAlive = false;
   public int savedHp = 0;
   public int savedMp = 0;
   public int savedRage = 0;
   /**
    * Kept between calls so the manual grid starts on the previous choice.
    */
   int lastChoice = 0;

   /**
    * Takes a snapshot of canAct, hp, mp and rage for restoreState to restore. Without a prior
    * call, restoreState restores the field defaults: false and zeros.
    */
   public void saveState() {
      this.savedAlive = super.canAct;
      this.savedHp = super.hp;
      this.savedMp = super.mp;
      this.savedRage = super.rage;
   }

   public void restoreState() {
      super.canAct = this.savedAlive;
      super.hp = this.savedHp;
      super.mp = this.savedMp;
      super.rage = this.savedRage;
   }

   /**
    * Only hp is checked; the teams and actor are not used here.
    */
   public void checkFallen(Team allies, Team enemies, BattleUnit actor) {
      if(super.hp <= 0) {
         this.setAnimation(7);
      }

   }

   /**
    * Does nothing for a hero who cannot act or whose level is already at or past the last expTable
    * index. Each level-up spends expTable[level] from experience, so the loop can climb several
    * levels at once. Example with expTable {10, 20, 30}, level 0, experience 0 and amount 25:
    * experience becomes 15 and level 1, then 15 < 20 ends the loop.
    */
   public void addExp(int amount) {
      if(super.canAct && super.level < GameState.expTable.length - 1) {
         super.experience += amount;
         StringBuffer learned = new StringBuffer();
         int[] statsBefore = this.getStats();
         short oldLevel = super.level;

         while(super.experience >= GameState.expTable[super.level]) {
            // At maxLevel, confirmUpgrade runs and the level check is repeated; if maxLevel is
            // then above level the loop tries again, otherwise a message box is drawn and the loop
            // breaks.
            if(super.level >= GameState.maxLevel) {
               CharacterMenu.confirmUpgrade(GameState.graphics, 9);
               if(super.level < GameState.maxLevel) {
                  continue;
               }

               CharacterMenu.drawMessageBox(GameState.graphics, "\u7b49\u7ea7\u9650\u5236\u65e0\u6cd5\u5347\u7ea7", 0, 0);
            } else {
               super.experience -= GameState.expTable[super.level];
               ++super.level;
               CharacterMenu.showCgScreen(0, ResourceLoader.getLevelName(GameState.party.members[0].level, GameState.levelNames));
               // Growth, a full restore and the level's skill from skillTable[kind][level] apply
               // only below the last table index. Reaching that index sets experience to the last
               // table entry and stops.
               if(super.level < GameState.expTable.length - 1) {
                  this.applyGrowth();
                  this.refreshStats();
                  this.restoreFully();
                  short skillId = GameState.skillTable[super.kind][super.level];
                  if(skillId != -1) {
                     this.learnSkill(skillId);
                     // Each learned-skill message is joined with '|' for the level-up box.
                     learned.append(super.message).append('|');
                  }

                  continue;
               }

               super.experience = GameState.expTable[GameState.expTable.length - 1];
            }

            break;
         }

         if(super.level > oldLevel) {
            CharacterMenu.showChoiceMenu(GameState.graphics, (new StringBuffer()).append(super.name).append("\u5347\u7ea7\u4e86").toString(), (new StringBuffer()).append(oldLevel).append("\u7ea7->").append(super.level).append("\u7ea7|").append(learned.toString()).toString());
            CharacterMenu.refreshAvailable();
            CharacterMenu.waitFrames(1);
            // Turns after-minus-before stats into texts, with "+" only on gains. Example: attack
            // 40 to 46 gives "+6", and no change gives "0".
            int[] statsAfter = this.getStats();
            String[] changes = new String[statsAfter.length];

            for(int i = 0; i < statsAfter.length; ++i) {
               statsAfter[i] -= statsBefore[i];
               changes[i] = (new StringBuffer()).append(statsAfter[i] > 0?"+":"").append(statsAfter[i]).toString();
            }

            if(!Battle.inBattle) {
               GameState.currentScene.render(GameState.graphics);
            }

            CharacterMenu.waitForAcknowledge(GameState.graphics, super.name, changes, true, false, true, false);
         }

         CharacterMenu.waitFrames(1);
      }
   }

   /**
    * Sums expTable entries from the current level onward, skipping indices past the table.
    * Example: level 3 and levels 2 add expTable[3] + expTable[4]; a hero with no stored experience
    * then gains exactly two levels, unless a cap stops it.
    */
   public boolean levelUpBy(int levels) {
      boolean result = false;
      int total = 0;

      for(int i = 0; i < levels; ++i) {
         int index = super.level + i;
         if(index < GameState.expTable.length) {
            total += GameState.expTable[index];
         }
      }

      GameState.currentScene.render(GameState.graphics);
      this.addExp(total);
      return result;
   }

   public void applyGrowth() {
      // Only HP growth has a random term, from ResourceLoader.randomRange(-1, 1).
      super.baseMaxHp += this.growthHp + ResourceLoader.randomRange(-1, 1);
      super.baseMaxMp += this.growthMp;
      super.baseMaxRage += this.growthRage;
      super.baseAttack += this.growthAttack;
      super.baseMaxAttack += this.growthMaxAttack;
      super.baseDefense += this.growthDefense;
      super.baseDodge += this.growthDodge;
      super.baseCrit += this.growthCrit;
   }

   /**
    * Applies the same growth as applyGrowth, times times at once, with no random HP term. Example:
    * times 3 and growthHp 12 add 36.
    */
   public void applyGrowthTimes(int times) {
      super.baseMaxHp += times * this.growthHp;
      super.baseMaxMp += times * this.growthMp;
      super.baseMaxRage += times * this.growthRage;
      super.baseAttack += times * this.growthAttack;
      super.baseMaxAttack += times * this.growthMaxAttack;
      super.baseDefense += times * this.growthDefense;
      super.baseDodge += times * this.growthDodge;
      super.baseCrit += times * this.growthCrit;
   }

   /**
    * Called on top of the stats built in applyBaseStats. Percent bonuses use the base maximum, not
    * the running total, so the order of items does not change them. Example: hpBonus 20, hpPercent
    * 10 and baseMaxHp 300 add 20 + 30 = 50.
    */
   public void addEquipBonus(Unit item) {
      super.maxHp += item.hpBonus + item.hpPercent * super.baseMaxHp / 100;
      super.maxMp += item.mpBonus + item.mpPercent * super.baseMaxMp / 100;
      super.attack += item.attackBonus;
      super.maxAttack += item.maxAttackBonus;
      super.defense += item.defenseBonus;
      super.dodge += item.dodgeBonus;
      super.crit += item.critBonus;
      super.hitChance += item.hitChanceBonus;
      // These three bonuses apply only when resistBonuses holds at least three entries.
      if(item.resistBonuses != null && item.resistBonuses.length >= 3) {
         super.freezeResist += item.resistBonuses[0];
         super.burnResist += item.resistBonuses[1];
         super.confuseResist += item.resistBonuses[2];
      }

      // For type 0, kind 2 items, rank 1, 2 or 3 picks freeze, burn or confuse. Chances add up
      // across items, but the duration is overwritten, so the last such item applied sets it.
      if(item.type == 0 && item.kind == 2) {
         if(item.rank == 1) {
            super.freezeChance += item.effectChance;
            super.freezeDuration = item.effectTurns;
         } else if(item.rank == 2) {
            super.burnChance += item.effectChance;
            super.burnDuration = item.effectTurns;
         } else if(item.rank == 3) {
            super.confuseChance += item.effectChance;
            super.confuseDuration = item.effectTurns;
         }
      }

   }

   /**
    * Rebuild order is base stats from BattleUnit, then bonus fields, then each equipped slot, then
    * each passive skill. Empty slots and skill entries below zero are skipped.
    */
   public void applyBaseStats() {
      super.applyBaseStats();
      super.maxHp += this.bonusHp;
      super.maxMp += this.bonusMp;
      super.maxRage += this.bonusRage;
      super.attack += this.bonusAttack;
      super.maxAttack += this.bonusMaxAttack;
      super.defense += this.bonusDefense;
      super.dodge += this.bonusDodge;
      super.crit += this.bonusCrit;

      int i;
      for(i = 0; i < this.equipIds.length; ++i) {
         if(this.equipIds[i] > -1) {
            this.addEquipBonus(ItemRegistry.get(0, this.equipIds[i]));
         }
      }

      for(i = 0; i < super.skillIds.length; ++i) {
         if(super.skillIds[i] > -1) {
            Unit skill = ItemRegistry.get(2, super.skillIds[i]);
            // passive skills add their bonuses like equipment
            if(skill.kind == 2) {
               this.addEquipBonus(skill);
            }
         }
      }

   }

   public void restoreFully() {
      super.restoreFully();
      this.battleExp = 0;
   }

   public void recover() {
      super.recover();
      this.battleExp = 0;
   }

   /**
    * Reads a hero's starting record in a fixed field order. An IOException is swallowed, so fields
    * read before it keep their new values and later ones keep their old ones.
    */
   public void readState(DataInputStream in) {
      try {
         super.name = in.readUTF();
         super.description = in.readUTF();
         super.kind = in.readShort();
         super.level = in.readShort();
         // baseLevel records the starting level so readStateCompact can tell how many levels of
         // growth to apply.
         super.baseLevel = super.level;
         this.growthAttack = in.readShort();
         this.growthMaxAttack = in.readShort();
         this.growthHp = in.readShort();
         this.growthMp = in.readShort();
         this.growthDefense = in.readShort();
         this.growthDodge = in.readShort();
         this.growthCrit = in.readShort();
         super.baseAttack = in.readShort();
         super.baseMaxAttack = in.readShort();
         // baseMaxHp is an int in this record, while the save format in writeState stores it as a
         // short.
         super.baseMaxHp = in.readInt();
         super.baseMaxMp = in.readShort();
         super.baseDefense = in.readShort();
         super.baseDodge = in.readShort();
         super.baseCrit = in.readShort();
         super.baseMaxRage = in.readShort();
         super.baseHitChance = in.readShort();
         super.baseDamageCut = in.readShort();
         super.defenseDivisor = in.readShort();
         super.baseFreezeResist = in.readShort();
         super.baseBurnResist = in.readShort();
         super.baseConfuseResist = in.readShort();
         super.baseFreezeChance = in.readShort();
         super.baseFreezeDuration = in.readShort();
         super.baseBurnChance = in.readShort();
         super.baseBurnDuration = in.readShort();
         // Skill and equipment arrays are sized by a one-byte count that comes before their
         // entries.
         super.skillIds = new short[in.readByte()];

         int i;
         for(i = 0; i < super.skillIds.length; ++i) {
            super.skillIds[i] = in.readShort();
         }

         this.equipIds = new short[in.readByte()];

         for(i = 0; i < this.equipIds.length; ++i) {
            this.equipIds[i] = in.readShort();
         }

         super.spriteName = in.readUTF();
         super.spriteId = in.readByte();
         this.gender = in.readByte();
         super.spriteWidth = in.readShort();
         super.spriteHeight = in.readShort();
      } catch (IOException e) {
      }

   }

   /**
    * Save format: equipment, skills, level, experience, bonus fields, baseMaxHp, current hp, mp
    * and rage, then inLineup. readStateCompact must read exactly this order and these widths.
    */
   public void writeState(DataOutputStream out) {
      try {
         out.writeByte(this.equipIds.length);

         int i;
         for(i = 0; i < this.equipIds.length; ++i) {
            out.writeShort(this.equipIds[i]);
         }

         out.writeByte(super.skillIds.length);

         for(i = 0; i < super.skillIds.length; ++i) {
            out.writeShort(super.skillIds[i]);
         }

         // Level is written as a single byte.
         out.writeByte(super.level);
         out.writeInt(super.experience);
         out.writeShort(this.bonusAttack);
         out.writeShort(this.bonusMaxAttack);
         out.writeShort(this.bonusDefense);
         out.writeShort(this.bonusCrit);
         out.writeShort(this.bonusDodge);
         out.writeShort(this.bonusHp);
         out.writeShort(this.bonusMp);
         out.writeShort(this.bonusRage);
         out.writeShort(super.baseMaxHp);
         out.writeShort(super.hp);
         out.writeShort(super.mp);
         out.writeShort(super.rage);
         out.writeBoolean(this.inLineup);
      } catch (IOException e) {
      }

   }

   /**
    * Reads what writeState wrote. Stat growth is not saved; it is rebuilt from the level gap.
    * Example: baseLevel 1 and a saved level 5 apply growth four times.
    */
   public void readStateCompact(DataInputStream in) {
      try {
         this.equipIds = new short[in.readByte()];

         int i;
         for(i = 0; i < this.equipIds.length; ++i) {
            this.equipIds[i] = in.readShort();
         }

         super.skillIds = new short[in.readByte()];

         for(i = 0; i < super.skillIds.length; ++i) {
            super.skillIds[i] = in.readShort();
         }

         super.level = in.readByte();
         this.applyGrowthTimes(super.level - super.baseLevel);
         super.experience = in.readInt();
         this.bonusAttack = in.readShort();
         this.bonusMaxAttack = in.readShort();
         this.bonusDefense = in.readShort();
         this.bonusCrit = in.readShort();
         this.bonusDodge = in.readShort();
         this.bonusHp = in.readShort();
         this.bonusMp = in.readShort();
         this.bonusRage = in.readShort();
         // The saved baseMaxHp replaces the rebuilt one, so earlier random HP growth is kept.
         super.baseMaxHp = in.readShort();
         this.refreshStats();
         this.restoreFully();
         // These are read after refreshStats and restoreFully, so whatever those calls set for hp,
         // mp and rage is replaced by the saved values.
         super.hp = in.readShort();
         super.mp = in.readShort();
         super.rage = in.readShort();
         // A hero saved with zero hp is restored as unable to act.
         if(super.hp == 0) {
            super.canAct = false;
         }

         this.inLineup = in.readBoolean();
      } catch (IOException e) {
      }

   }

   /**
    * In auto mode the choice is 2 or 0, each picked by ResourceLoader.random(99) < 50.
    */
   public int chooseAction(boolean auto) {
      CharacterMenu.setBannerText(super.name);
      if(auto) {
         if(ResourceLoader.random(99) < 50) {
            this.lastChoice = 2;
         } else {
            this.lastChoice = 0;
         }
      } else {
         this.lastChoice = CharacterMenu.navigateGrid(this, this.lastChoice);
      }

      return this.lastChoice;
   }

   /**
    * A hero who cannot act is always shown in state 7, whatever state is asked for.
    */
   public void setAnimation(int state) {
      if(!super.canAct) {
         state = 7;
      }

      switch(state) {
      case 0:
         // State 0 uses the unit's own position. Below a third of maxHp it is replaced by state 6;
         // for example, maxHp 300 and hp 99 gives 6.
         super.sprite.setState(state, false, false, true, false, super.posX, super.posY);
         if(super.hp < super.maxHp / 3) {
            super.sprite.setState(6, false, false, true, false, super.posX, super.posY);
         }
         break;
      case 1:
      case 2:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      default:
         // Every other state keeps the sprite's current position.
         super.sprite.setState(state, false, false, false, false, super.sprite.posX, super.sprite.posY);
         break;
      case 3:
      case 13:
         super.sprite.setState(state, false, false, false, false, super.sprite.posX, super.sprite.posY);
      }

   }

   /**
    * Returns false only when the skill is already known. Otherwise it either replaces the earlier
    * rank in place or appends a new entry, then calls refreshStats so passive bonuses apply.
    * Example: skillIds {5, 9} and a new skill 12 with sourceId 9 give {5, 12}.
    */
   public boolean learnSkill(int skillId) {
      Unit skill = ItemRegistry.get(2, skillId);
      if(ResourceLoader.contains((short)skillId, super.skillIds)) {
         super.message = (new StringBuffer()).append("\u5df2\u7ecf\u9886\u609f").append(skill.name).toString();
         return false;
      } else {
         // a higher rank replaces its previous rank in place
         for(int i = 0; i < super.skillIds.length; ++i) {
            // Only the first known skill whose id equals the new skill's sourceId is replaced.
            if(super.skillIds[i] == skill.sourceId) {
               super.message = (new StringBuffer()).append(skill.name).append("\u7b49\u7ea7\u63d0\u5347").toString();
               super.skillIds[i] = (short)skillId;
               this.refreshStats();
               return true;
            }
         }

         super.message = (new StringBuffer()).append("\u4e60\u5f97").append(skill.name).toString();
         // Grows the array by one, since skill arrays have no spare slots.
         short[] grown = new short[super.skillIds.length + 1];
         System.arraycopy(super.skillIds, 0, grown, 0, super.skillIds.length);
         grown[super.skillIds.length] = (short)skillId;
         super.skillIds = grown;
         this.refreshStats();
         return true;
      }
   }

   /**
    * Runs its own input loop: a confirm key ends it in every case, back ends it with false, and
    * each pass redraws the info box and refreshes the screen.
    */
   public boolean upgradeSkill(Unit skill) {
      boolean result = false;
      // upgradeId holds the id of the next skill and goldPrice its cost in gold.
      Unit nextSkill = ItemRegistry.get(2, skill.upgradeId);
      StringBuffer prompt = new StringBuffer();
      prompt.append("\u662f\u5426\u613f\u610f\u82b1\u8d39");
      prompt.append((new StringBuffer()).append(skill.goldPrice).append("\u91d1").toString());
      prompt.append("\u5347\u7ea7\u6280\u80fd\uff1f");
      prompt.append("\u53ef\u5347\u7ea7\u5230|");
      prompt.append(nextSkill.name);
      String[] lines = ResourceLoader.splitText(prompt.toString(), '|', 150);

      boolean done;
      for(done = false; !done; CharacterMenu.refreshScreen()) {
         GameState.screen.pollKeys();
         if(GameState.screen.canAcceptInput()) {
            // The skill is learned before the gold is spent.
            if(GameState.party.getGold() >= skill.goldPrice) {
               this.learnSkill(skill.upgradeId);
               GameState.party.trySpendGold(skill.goldPrice);
               CharacterMenu.showDialog((new StringBuffer()).append("\u6280\u80fd\u5347\u7ea7\u6210\u529f|\u5b66\u4f1a").append(nextSkill.name).toString());
               CharacterMenu.refreshAvailable();
               return true;
            }

            // No gold shows a dialog. Some gold, but too little, redraws the screen and returns
            // false with no dialog.
            if(GameState.party.getGold() == 0) {
               CharacterMenu.showDialog("\u91d1\u94b1\u4e0d\u8db3");
               return false;
            }

            CharacterMenu.drawIfAvailable(GameState.graphics, 2);
            GameState.currentScene.render(GameState.graphics);
            return false;
         }

         if(GameState.screen.isBackPressed()) {
            return false;
         }

         GameState.screen.releaseHeldKeys();
         CharacterMenu.drawInfoBox(lines, nextSkill);
      }

      return result;
   }

   /**
    * Entries of -1 stay null, so indices line up with skillIds.
    */
   public Unit[] getSkillItems() {
      Unit[] skills = new Unit[super.skillIds.length];

      for(int i = 0; i < super.skillIds.length; ++i) {
         if(super.skillIds[i] != -1) {
            skills[i] = ItemRegistry.get(2, super.skillIds[i]);
         }
      }

      return skills;
   }

   /**
    * Mode 1 lists party stock from GameState.party.getStockItems, mode 2 lists the hero's skills
    * with nulls for -1 entries, and any other mode passes null to chooseItem.
    */
   public Unit chooseSkill(Team team, boolean auto, int mode) {
      Unit[] items = null;
      switch(mode) {
      case 1:
         items = GameState.party.getStockItems(new int[]{0, 2}, true, false);
         break;
      case 2:
         items = new Unit[super.skillIds.length];

         for(int i = 0; i < super.skillIds.length; ++i) {
            if(super.skillIds[i] != -1) {
               items[i] = ItemRegistry.get(2, super.skillIds[i]);
            }
         }
      }

      return CharacterMenu.chooseItem(items, mode, this);
   }

   /**
    * Non-book items (kind other than 1) go through useItemOn, and a bar animation runs when no
    * tracked change is negative. Books are checked here against kind, level and trait order.
    * refreshStats runs at the end on every path.
    */
   public boolean useItem(Party party, Unit item) {
      int state = 0;
      boolean success;
      if(item.kind != 1) {
         int hpBefore = super.hp;
         int mpBefore = super.mp;
         int rageBefore = super.rage;
         success = super.useItemOn(party, item);
         if(super.lastDamage >= 0 && super.lastMpChange >= 0 && super.lastRageChange >= 0) {
            // Each value moves by a tenth of its change per frame over 11 frames, clamped with
            // ResourceLoader.clamp between the old and new value. Example: hp 50 to 150 steps by
            // 10 and reaches 150 on the tenth frame.
            int steps = 10;
            int shownHp = hpBefore;
            int shownMp = mpBefore;
            int shownRage = rageBefore;
            int hpStep = super.lastDamage / steps;
            int mpStep = super.lastMpChange / steps;
            int rageStep = super.lastRageChange / steps;
            Image icons = ResourceLoader.loadImage("/u_014.png");
            int boxWidth = 100;
            int boxX = GameScreen.screenWidth - boxWidth >> 1;
            int boxY = CharacterMenu.panelY + 65;
            int boxHeight = 80;
            int rowX = boxX + 10;
            int rowY = boxY + 10 + GameScreen.glyphHeight + 5;
            int border = 1;
            int iconsWidth = icons.getWidth();
            int rowHeight = 15;
            int iconWidth = 13;
            int iconHeight = 13;
            int rowSpacing = 16;
            int textOffset = 10;
            int barWidth = 53;

            while(true) {
               // animate the bars from the old values to the new ones
               for(int frame = 0; frame < 11; ++frame) {
                  CharacterMenu.drawTopFrame(GameState.graphics, boxX, boxY, boxWidth, boxHeight);
                  CharacterMenu.drawRaisedBox(GameState.graphics, boxX, boxY, boxWidth, boxHeight);
                  GameState.screen.drawStringColored(GameState.graphics, super.name, GameScreen.screenWidth >> 1, boxY + 10, GameScreen.anchorTopCenter, 16777215);

                  for(int row = 0; row < 3; ++row) {
                     GameState.screen.drawImageRegion(icons, 0, iconHeight, iconsWidth, rowHeight, 0, rowX, rowY + rowSpacing * row, 0);
                     if(row == 0) {
                        shownHp = ResourceLoader.clamp(shownHp + hpStep, hpBefore, super.hp);
                        if(super.hp > 0) {
                           // Bar lengths scale to the 53-pixel bar width. Example: 75 of 150 hp
                           // draws 26 pixels.
                           GameState.screen.drawRectColored(GameState.graphics, rowX + 16, rowY + 10, shownHp * barWidth / super.maxHp, 3, false, 16711680);
                        }

                        ForumBattleScreen.drawTextIcon(GameState.graphics, (byte)0, 0, (new StringBuffer()).append(shownHp).append("/").append(super.maxHp).toString(), rowX + 16 + 2, rowY + 10 - 1, GameScreen.anchorBottomLeft);
                     } else if(row == 1) {
                        shownMp = ResourceLoader.clamp(shownMp + mpStep, mpBefore, super.mp);
                        if(super.mp > 0) {
                           GameState.screen.drawRectColored(GameState.graphics, rowX + 16, rowY + rowSpacing * row + 10, shownMp * barWidth / super.maxMp, 3, false, 30960);
                        }

                        ForumBattleScreen.drawTextIcon(GameState.graphics, (byte)0, 0, (new StringBuffer()).append(shownMp).append("/").append(super.maxMp).toString(), rowX + 16 + 2, rowY + rowSpacing * row + 10 - 1, GameScreen.anchorBottomLeft);
                     } else if(row == 2) {
                        shownRage = ResourceLoader.clamp(shownRage + rageStep, rageBefore, super.rage);
                        if(super.rage > 0) {
                           GameState.screen.drawRectColored(GameState.graphics, rowX + 16, rowY + rowSpacing * row + 10, shownRage * barWidth / super.maxRage, 3, false, 16726015);
                        }

                        ForumBattleScreen.drawTextIcon(GameState.graphics, (byte)0, 0, (new StringBuffer()).append(shownRage).append("/").append(super.maxRage).toString(), rowX + 16 + 2, rowY + rowSpacing * row + 10 - 1, GameScreen.anchorBottomLeft);
                     }

                     GameState.screen.drawImageRegion(icons, row * iconWidth, 0, iconWidth, iconHeight, 0, rowX + border, rowY + rowSpacing * row + border, 0);
                  }

                  CharacterMenu.refreshScreen();
               }

               // Holds the result on screen until any key is pressed.
               while(true) {
                  GameState.screen.pollKeys();
                  if(GameState.screen.isAnyKeyPressed()) {
                     break;
                  }

                  GameState.screen.releaseHeldKeys();
               }

               break;
            }
         }

         // message is cleared after using a non-book item.
         super.message = null;
      } else {
         // A book requires a matching kind, where heroKind 4 accepts any kind, and a level of at
         // least item.levelNeeded.
         if((super.kind == item.heroKind || item.heroKind == 4) && super.level >= item.levelNeeded) {
            // traitIds lists the trait books in the order they must be learned, and
            // GameState.traitsLearned counts how many are done. That count is shared game state,
            // not per hero.
            int traitIndex = ResourceLoader.indexOf(item.id, GameState.traitIds);
            if(traitIndex > -1) {
               // trait books must be learned in order
               if(traitIndex == GameState.traitsLearned) {
                  ++GameState.traitsLearned;
                  // Trait gains go into the bonus fields, so later rebuilds keep them and
                  // writeState saves them.
                  this.bonusHp += GameState.traitHp[traitIndex];
                  this.bonusAttack += GameState.traitAttack[traitIndex];
                  this.bonusMaxAttack += GameState.traitMaxAttack[traitIndex];
                  this.bonusCrit += GameState.traitCrit[traitIndex];
                  this.bonusMp += GameState.traitMp[traitIndex];
                  this.bonusDefense += GameState.traitDefense[traitIndex];
                  this.bonusDodge += GameState.traitDodge[traitIndex];
                  this.refreshStats();
                  success = true;
                  super.message = "\u5c5e\u6027\u63d0\u5347";
               } else if(traitIndex < GameState.traitsLearned) {
                  super.message = "\u5df2\u7ecf\u5b66\u8fc7|\u4e0d\u80fd\u91cd\u590d\u5b66\u4e60";
                  success = false;
               } else {
                  super.message = (new StringBuffer()).append("\u8bf7\u5148\u5b66\u7b2c").append(GameState.traitsLearned + 1).append("\u672c\u201c\u900d\u9065\u51b3\u201d").toString();
                  success = false;
               }
            } else {
               // A book not listed in traitIds teaches the skill whose id is item.taughtSkillId.
               success = this.learnSkill(item.taughtSkillId);
            }
         } else if(super.level < item.levelNeeded) {
            super.message = "\u4eba\u7269\u7b49\u7ea7\u4e0d\u591f";
            success = false;
         } else {
            super.message = "\u4e13\u5c5e\u4e0d\u5bf9";
            success = false;
         }

         CharacterMenu.showDialog(super.message);
      }

      this.refreshStats();
      return success;
   }

   public int[] getStats() {
      // Returns seven stats in a fixed order, with crit and dodge divided by 100. describeDiff and
      // the level-up summary rely on this order.
      return new int[]{super.maxHp, super.attack, super.maxAttack, super.crit / 100, super.maxMp, super.defense, super.dodge / 100};
   }

   /**
    * Sized to one less than equipIds, so the last slot is not included.
    */
   public Unit[] getEquippedItems() {
      Unit[] items = new Unit[this.equipIds.length - 1];

      for(int i = 0; i < items.length; ++i) {
         items[i] = this.getEquipAt(i);
      }

      return items;
   }

   /**
    * Any negative id reads as empty here, while getEquippedIn treats only -1 as empty.
    */
   public Unit getEquipAt(int slot) {
      return this.equipIds[slot] < 0?null:ItemRegistry.get(0, this.equipIds[slot]);
   }

   public Unit getEquippedIn(int slot) {
      return this.equipIds[slot] == -1?null:ItemRegistry.get(0, this.equipIds[slot]);
   }

   /**
    * Uses the same seven-stat order as getStats, with crit and dodge divided by 100. A null item
    * counts as a new blank Unit. Example: old attack 10 and new 15 give "+5". Entries with no
    * change stay null.
    */
   public static String[] describeDiff(Unit oldItem, Unit newItem) {
      if(oldItem == null) {
         oldItem = new Unit();
      }

      if(newItem == null) {
         newItem = new Unit();
      }

      int[] oldStats = new int[]{oldItem.hpBonus, oldItem.attackBonus, oldItem.maxAttackBonus, oldItem.critBonus / 100, oldItem.mpBonus, oldItem.defenseBonus, oldItem.dodgeBonus / 100};
      int[] newStats = new int[]{newItem.hpBonus, newItem.attackBonus, newItem.maxAttackBonus, newItem.critBonus / 100, newItem.mpBonus, newItem.defenseBonus, newItem.dodgeBonus / 100};
      int[] diff = new int[newStats.length];

      int i;
      for(i = 0; i < diff.length; ++i) {
         diff[i] = newStats[i] - oldStats[i];
      }

      String[] texts = new String[diff.length];

      for(i = 0; i < texts.length; ++i) {
         if(diff[i] > 0) {
            texts[i] = (new StringBuffer()).append("+").append(diff[i]).toString();
         } else if(diff[i] < 0) {
            texts[i] = (new StringBuffer()).append("").append(diff[i]).toString();
         }
      }

      return texts;
   }

   public Unit[] getReplaceCandidates(int slot) {
      Unit[] items = GameState.party.getMatchingItems(new int[]{slot});
      Vector candidates = new Vector();
      Unit current = this.getEquippedIn(slot);

      int i;
      for(i = 0; i < items.length; ++i) {
         // Skips the item already equipped, matched by the same id, and any item the hero
         // cannot use. canAfford leaves its reason in message.
         if((current == null || current.id != items[i].id) && this.canAfford(0, items[i])) {
            candidates.addElement(items[i]);
         }
      }

      Unit[] result = new Unit[candidates.size()];

      for(i = 0; i < result.length; ++i) {
         result[i] = (Unit)candidates.elementAt(i);
      }

      return result;
   }

   /**
    * Returns after-minus-before stats. Example: removing an item that gives attack 12 puts -12 in
    * the attack entry. Only an id of zero or more goes back to party stock.
    */
   public int[] unequipSlot(int slot) {
      int[] before = this.getStats();
      short oldId = this.equipIds[slot];
      this.equipIds[slot] = -1;
      if(oldId >= 0) {
         GameState.party.addGood(oldId, 1);
      }
      this.refreshStats();
      int[] after = this.getStats();

      for(int i = 0; i < before.length; ++i) {
         after[i] -= before[i];
      }

      return after;
   }

   /**
    * Writes the id only; party stock is not changed and stats are not rebuilt until refreshStats
    * runs.
    */
   public void setEquipSlot(int slot, int itemId) {
      this.equipIds[slot] = (short)itemId;
   }

   /**
    * A null item or one with the given special name empties the slot. If canAfford refuses the
    * item, the method returns null with nothing changed and canAfford's reason left in message.
    */
   public int[] replaceEquip(int slot, Unit item) {
      int[] before = this.getStats();
      short oldId = this.equipIds[slot];
      if(item != null && !item.name.equals("\u5378\u4e0b")) {
         if(!this.canAfford(0, item)) {
            return null;
         }

         // The new item leaves party stock and the old one, if any, goes back. The return value is
         // the stat change, as in unequipSlot.
         this.equipIds[slot] = item.id;
         GameState.party.removeGood(item.id, 1);
         if(oldId > -1) {
            GameState.party.addGood(oldId, 1);
         }

         super.message = "\u66f4\u6362\u6210\u529f";
      } else {
         if(this.equipIds[slot] >= 0) {
            GameState.party.addGood(this.equipIds[slot], 1);
         }

         this.equipIds[slot] = -1;
      }

      this.refreshStats();
      int[] after = this.getStats();

      for(int i = 0; i < before.length; ++i) {
         after[i] -= before[i];
      }

      return after;
   }

   /**
    * Each refusal sets message before returning false. The BattleUnit check runs first, then the
    * equipment checks for category 0, then the checks for every category.
    */
   public boolean canAfford(int category, Unit item) {
      if(!super.canAfford(category, item)) {
         return false;
      }

      if(category == 0) {
         // Gender 2 items fit any hero. Items with ownerKind 4 fit any kind; otherwise the message
         // names the party member at that index.
         if(item.gender != 2 && this.gender != item.gender) {
            super.message = "\u4f7f\u7528\u6027\u522b\u4e0d\u5bf9";
            return false;
         }

         // ownerKind is used as an index into party.members to name the owner in the message.
         if(item.ownerKind != 4 && item.ownerKind != super.kind) {
            super.message = (new StringBuffer()).append("\u4e0d\u80fd\u4f7f\u7528\uff0c").append(GameState.party.members[item.ownerKind].name).append("\u4e13\u5c5e").toString();
            return false;
         }
      } else if(category == 1 && item.kind == 1) {
         ItemRegistry.get(2, item.taughtSkillId);
         super.message = "\u4f7f\u7528\u7ea7\u522b\u4e0d\u591f";
         return false;
      }

      // A hero who cannot act may use only items that revive.
      if(!super.canAct && !item.revives) {
         super.message = "\u89d2\u8272\u5df2\u7ecf\u6b7b\u4ea1";
         return false;
      }

      // levelNeeded is checked for every category, including equipment.
      if(super.level < item.levelNeeded) {
         super.message = "\u4f7f\u7528\u7ea7\u522b\u4e0d\u591f";
         return false;
      }

      return true;
   }
}
