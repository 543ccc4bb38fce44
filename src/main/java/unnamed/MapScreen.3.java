package unnamed;

import app.engine.HG;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MapScreen {
   public static int mode;
   private static int prevMode;
   public static int scrollX;
   public static int scrollY;
   private static Vector screenStack;
   private static MapScreen activeMenu;
   private static int centerX;
   private static int centerY;
   private static int moveX;
   private static int moveY;
   private static int pressX;
   private static int pressY;
   private static int cellX;
   private static int cellY;
   private static IntList bgLayer;
   private static IntList auxList;
   private static int scrollStep;
   private static double scrollVelX;
   private static double scrollVelY;
   private static double scrollPosX;
   private static double scrollPosY;
   private static int itemIndex;
   private static int itemCount;
   private static int actionMode;
   private static Tile ability;
   private static MapObject effects;
   public static Hero selectedUnit;
   private static TextPanel textPanel;
   private static boolean busy;
   private static Animator animator;
   private static Hero activeBoard;
   private static int[] choiceIndices;
   private static int choiceIndex;
   private static int panelX;
   private static int panelY;
   private static int panelWidth;
   private static int panelHeight;
   private static int extraRows;
   private static int scrollOffset;
   private static int maxScroll;
   public static IntList infoList;
   public static IntList itemList;
   private static IntList bufferC;
   private static IntList optionList;
   private static int phase;
   private static int commandMax;
   private static int selectedIndex;
   private static int cursorMax;
   public static int flagA;
   public static int flagB;
   public static int flagC;
   public static int flagD;
   private static int visibleRows;
   public static int frameCounter;
   public static boolean hudVisible;
   private static boolean pendingRedraw;
   private static byte[] stateData;
   private static byte stateVersion;
   private TextPanel bar;
   private int savedLeft = -1;
   private int savedTop = -1;
   private int anchorX = -1;
   private int anchorY = -1;
   private int openedAt;
   private int autoCloseDelay = 0;
   private static int defaultCloseDelay = 1500;

   public static void paint(Graphics g) {
      Device.drawImage(g, 0, 0, 107);
      Device.drawNumber(g, 15, 15, Board.day % 31 + 1, 3, 114);
      Device.drawImage(g, Device.screenWidth, 0, 108);
      Device.drawNumber(g, Device.screenWidth - 15, 15, Inventory.units.size(), 3, 114);
      if(Hero.current != null) {
         int iconY = Device.imageHeight(108);
         if(Inventory.notices.size() > 0) {
            Device.drawSprite(g, Device.screenWidth, iconY, 112, 80);
            iconY += Device.imageWidth(112);
         }

         if(Hero.queue.size() == 0) {
            Device.drawSprite(g, Device.screenWidth, iconY, 112, 112);
         }
      }

      int alertX = Device.screenWidth - Device.imageWidth(108);
      if(Inventory.alerts.size() > 0 && Board.progress < 30) {
         Device.drawSprite(g, alertX, 0, 112, 64);
      } else if(Inventory.alerts.size() > 0 && Board.progress >= 90) {
         Device.drawSprite(g, alertX, 0, 112, 48);
      }

      int levelX = Device.imageWidth(107) + Device.imageWidth(112);
      switch(Board.threatLevel) {
      case 0:
         Device.drawSprite(g, levelX, 0, 112, 32);
         break;
      case 1:
         Device.drawSprite(g, levelX, 0, 112, 16);
         break;
      case 2:
         Device.drawSprite(g, levelX, 0, 112, 0);
      }

      int warningX = Device.imageWidth(112);
      int warningY = Device.imageHeight(107);
      if(Board.warning) {
         Device.drawSprite(g, warningX, warningY, 112, 96);
      }

      int leftKeyY = Device.screenHeight;
      int rightKeyX = Device.screenWidth;
      int rightKeyY = Device.screenHeight;
      Device.drawSprite(g, 0, leftKeyY, 148, 0);
      Device.drawSprite(g, rightKeyX, rightKeyY, 148, 16511);
      // Soft key labels depend on the current mode.
      switch(mode) {
      case -2:
         Device.drawSprite(g, 0, leftKeyY, 150, 16515);
         Device.drawSprite(g, rightKeyX, rightKeyY, 150, 16516);
         break;
      case 2:
      case 10:
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
         Device.drawSprite(g, 0, leftKeyY, 150, 16519);
         Device.drawSprite(g, rightKeyX, rightKeyY, 150, 16516);
         break;
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
         Device.drawSprite(g, 0, leftKeyY, 150, 16515);
         Device.drawSprite(g, rightKeyX, rightKeyY, 150, 16514);
         break;
      default:
         if(Board.softKeyState < 2 || Board.softKeyState > 1 && HG.timeMs / 100 % 2 == 0) {
            Device.drawSprite(g, 0, leftKeyY, 150, 16520);
         }

         Device.drawSprite(g, rightKeyX, rightKeyY, 150, 16518);
         break;
      }

      drawFrame(g);
      switch(mode) {
      case -2:
         activeMenu.drawPanel(g);
         break;
      case -1:
         break;
      case 1:
         drawMessageBox(g);
         drawCursorMode(g);
         drawSelectedUnit(g);
         break;
      case 2:
         drawCursorIcon(g);
         drawMessageBox(g);
         break;
      case 3:
         drawPopup(g, Device.screenWidth / 2, Device.screenHeight / 2, bgLayer.get(itemIndex), itemCount, bgLayer.size > 1, auxList.get(itemIndex) > 0);
         int[] upgradeCosts = LevelPack.upgradeCost(bgLayer.get(itemIndex), itemCount);
         drawIconRowCompact(g, (Device.screenWidth - measureIconRow(upgradeCosts)) / 2, Device.screenHeight / 2 + 26, upgradeCosts);
         drawMessageBox(g);
         drawMessageBox(g);
         break;
      case 4:
      case 6:
         animator.setCell(cellX, cellY);
         animator.paint(g);
         drawFrame(g);
         drawCursorMode(g);
         drawMessageBox(g);
         break;
      case 5:
         drawPopup(g, Device.screenWidth / 2, Device.screenHeight / 2, choiceIndices[choiceIndex], 0, choiceIndices.length > 1, false);
         drawMessageBox(g);
         break;
      case 7:
         drawPopup(g, Device.screenWidth / 2, Device.screenHeight / 2, selectedUnit.type, selectedUnit.level + 1, false, false);
         int[] buildCosts = LevelPack.buildCost(selectedUnit.type, selectedUnit.level + 1);
         drawIconRowCompact(g, (Device.screenWidth - measureIconRow(buildCosts)) / 2, Device.screenHeight / 2 + 26, buildCosts);
         drawMessageBox(g);
         drawMessageBox(g);
         break;
      case 8:
         drawMessageBox(g);
         break;
      case 9:
         drawMessageBox(g);
         break;
      case 10:
         drawHeroDetail(g);
         drawMessageBox(g);
         break;
      case 21:
         drawHeroRank(g);
         drawMessageBox(g);
         break;
      case 22:
         drawTechPanel(g);
         drawMessageBox(g);
         break;
      case 23:
         drawUnitPanel(g);
         drawMessageBox(g);
         break;
      case 24:
         drawPortrait(g);
         break;
      case 25:
         drawItemList(g);
         drawMessageBox(g);
         break;
      case 26:
         drawHeroStats(g);
         drawMessageBox(g);
         break;
      case 27:
         drawEquipment(g);
         drawMessageBox(g);
         break;
      case 28: {
         int x = panelX + 10;
         int top = panelY;
         int row1 = top + drawLeftCap(g, panelX, top, panelWidth);
         int row2 = row1 + drawRightCap(g, panelX, row1, panelWidth);
         int bottom = row2 + drawMiddle(g, panelX, row2, panelWidth);
         drawLabel(g, panelX, top, panelWidth, getSpriteIndex(selectedUnit.type));
         if(selectedUnit != null) {
            drawTicks(g, panelX + panelWidth - 6, top, selectedUnit.level, LevelPack.maxLevel(selectedUnit.type));
         }

         drawCellWithIcon(g, x, row1, 1048576, false, 16487, true);
         x += 26;
         int barWidth = panelWidth - (x - panelX) - 6;
         drawBar(g, x, row1, 1048576 | Board.progress, 100, false, barWidth);
         drawSlots(g, bottom);
         if(phase == 1 && selectedIndex == 0) {
            drawDivider(g, panelX, row1, panelWidth);
         }

         drawMessageBox(g);
         break;
      }
      case 29:
         if(selectedUnit.outputCount() == 0) {
            int x = panelX + 10;
            int innerWidth = panelWidth - 16;
            int top = panelY;
            int row1 = top + drawLeftCap(g, panelX, top, panelWidth);
            int row2 = row1 + drawDoubleCap(g, panelX, row1, panelWidth);
            int bottom = row2 + drawMiddle(g, panelX, row2, panelWidth);
            drawLabel(g, panelX, panelY, panelWidth, getSpriteIndex(selectedUnit.type));
            if(selectedUnit != null) {
               drawTicks(g, panelX + panelWidth - 6, panelY, selectedUnit.level, LevelPack.maxLevel(selectedUnit.type));
            }

            if(selectedUnit.isFinished()) {
               drawIconRow(g, x + (innerWidth - measureIconRow(LevelPack.output(selectedUnit.type, selectedUnit.level, 0))) / 2, row1, LevelPack.output(selectedUnit.type, selectedUnit.level, 0));
            } else {
               drawIconRowCompact(g, x + (innerWidth - measureIconRow(selectedUnit.requirements)) / 2, row1, selectedUnit.requirements);
            }

            drawSlots(g, bottom);
         } else {
            int x = panelX + 10;
            int innerWidth = panelWidth - 16;
            int top = panelY;
            int row1 = top + drawLeftCap(g, panelX, top, panelWidth);
            int row2 = row1 + drawDoubleCap(g, panelX, row1, panelWidth);
            int row3 = row2 + drawEndCap(g, panelX, row2, panelWidth);
            int row4 = row3 + drawDoubleCap(g, panelX, row3, panelWidth);
            int bottom = row4 + drawMiddle(g, panelX, row4, panelWidth);
            drawLabel(g, panelX, panelY, panelWidth, getSpriteIndex(selectedUnit.type));
            if(selectedUnit != null) {
               drawTicks(g, panelX + panelWidth - 6, panelY, selectedUnit.level, LevelPack.maxLevel(selectedUnit.type));
            }

            drawIconRow(g, x + (innerWidth - measureIconRow(LevelPack.output(selectedUnit.type, selectedUnit.level, 0))) / 2, row1, LevelPack.output(selectedUnit.type, selectedUnit.level, 0));
            drawIconRow(g, panelX + 10 + (innerWidth - measureIconRow(LevelPack.output(selectedUnit.type, selectedUnit.level, 1))) / 2, row3, LevelPack.output(selectedUnit.type, selectedUnit.level, 1));
            drawSlots(g, bottom);
         }

         drawMessageBox(g);
         break;
      default:
         drawMessageBox(g);
         drawCursorMode(g);
         break;
      }

   }

   private static void resetSelection() {
      bgLayer.clear();
      auxList.clear();
      for(int kind = 0; kind < 15; ++kind) {
         for(int grade = 2; grade >= 0; --grade) {
            if(LevelPack.isUnlocked(kind, grade)) {
               bgLayer.add(kind);
               auxList.add(grade);
               break;
            }
         }
      }

      itemIndex = 0;
      itemCount = 0;
   }

   public static void setMode(int newMode) {
      prevMode = mode;
      mode = newMode;
      if(newMode != 0 && newMode != 1) {
         Board.softKeyState = 1;
      } else {
         Board.softKeyState = Math.max(1, Board.softKeyState);
      }

      if(newMode == -2 || newMode == 25) {
         Board.softKeyState = 0;
      }

      switch(newMode) {
      case -2:
         busy = false;
         selectedUnit = null;
         effects = null;
         ability = null;
         animator = null;
         activeBoard = null;
         break;
      case 0:
         busy = false;
         activeMenu = null;
         animator = null;
         activeBoard = null;
         showMessage((String)null);
         break;
      case 1:
         busy = false;
         activeMenu = null;
         animator = null;
         activeBoard = null;
         break;
      case 2:
         actionMode = 0;
         centerX = Math.max(Device.imageWidth(115), Math.min(centerX, Device.screenWidth - Device.imageWidth(115)));
         centerY = Math.max(Device.imageHeight(115), Math.min(centerY, Device.screenHeight - Device.imageHeight(115) - Device.imageHeight(113) - (Device.imageHeight(113) < Device.fontHeight(1)?Device.imageHeight(113):0)));
         showMessage(Device.text(53));
         resetSelection();
         Device.setSoftKeys(35);
         break;
      case 3:
         Device.setSoftKeys(37);
         resetSelection();
         showMessage(Hero.describe(bgLayer.get(itemIndex), itemCount));
         if(bgLayer.size == 0) {
            setMode(0);
         }
         break;
      case 5:
         Device.setSoftKeys(37);
         showMessage(Hero.describe(choiceIndices[choiceIndex], 0));
         break;
      case 7:
         Device.setSoftKeys(37);
         showMessage(Hero.describe(selectedUnit.type, selectedUnit.level + 1));
         break;
      case 8:
         Device.setSoftKeys(34);
         showMessage(Device.text(selectedUnit.isFinished()?78:77));
         break;
      case 9:
         Device.setSoftKeys(34);
         showMessage(Device.text(80));
         break;
      case 10:
         Device.setSoftKeys(37);
         panelWidth = 136;
         panelHeight = 112;
         panelX = (Device.screenWidth - panelWidth) / 2;
         panelY = (Device.screenHeight - panelHeight) / 2;
         clearSlots();
         addSlot(selectedUnit.isEnabled()?160:161, 2);
         if(selectedUnit.level < LevelPack.maxLevel(selectedUnit.type)) {
            addSlot(LevelPack.isAffordable(selectedUnit.type, selectedUnit.level + 1)?160:161, 0);
         }

         addSlot(160, 5);
         addSlot(160, 4);
         selectedIndex = 0;
         cursorMax = selectedUnit.inputCount() > 0 && selectedUnit.outputCount() > 0?1:0;
         phase = 1;
         showMessage(getModeTitle());
         break;
      case 21:
         Device.setSoftKeys(36);
         panelWidth = 136;
         panelHeight = 138;
         panelX = (Device.screenWidth - panelWidth) / 2;
         panelY = (Device.screenHeight - panelHeight) / 2;
         clearSlots();
         addSlot(160, 4);
         if(prevMode != 21) {
            selectedIndex = 0;
         }

         cursorMax = 1;
         phase = 1;
         showMessage(getModeTitle());
         break;
      case 22:
         Device.setSoftKeys(37);
         extraRows = Math.min(visibleRows, infoList.size);
         maxScroll = infoList.size * 26 - extraRows * 26;
         maxScroll += extraRows == visibleRows?13:0;
         panelWidth = 136;
         panelHeight = 60 + 26 * extraRows;
         panelX = (Device.screenWidth - panelWidth) / 2;
         panelY = (Device.screenHeight - panelHeight) / 2;
         scrollOffset = 0;
         clearSlots();
         if(selectedUnit != null) {
            addSlot(selectedUnit.isEnabled()?160:161, 2);
            if(selectedUnit.level < LevelPack.maxLevel(selectedUnit.type)) {
               addSlot(LevelPack.isAffordable(selectedUnit.type, selectedUnit.level + 1)?160:161, 0);
            }
         } else {
            addSlot(160, 5);
         }

         phase = 3;
         addSlot(160, 4);
         showMessage(getSlotHint());
         break;
      case 23:
         Device.setSoftKeys(37);
         panelWidth = 122;
         panelHeight = 138;
         panelX = (Device.screenWidth - panelWidth) / 2;
         panelY = (Device.screenHeight - panelHeight) / 2;
         clearSlots();
         if(selectedUnit != null) {
            if(selectedUnit.level < LevelPack.maxLevel(selectedUnit.type)) {
               addSlot(LevelPack.isAffordable(selectedUnit.type, selectedUnit.level + 1)?160:161, 0);
            }
         } else {
            addSlot(160, 5);
         }

         addSlot(160, 4);
         phase = 3;
         showMessage(getSlotHint());
         break;
      case 24:
         Device.setSoftKeys(37);
         panelWidth = 122;
         panelHeight = 60;
         panelX = (Device.screenWidth - panelWidth) / 2;
         panelY = (Device.screenHeight - panelHeight) / 2;
         clearSlots();
         addSlot(selectedUnit.isEnabled()?160:161, 2);
         if(selectedUnit.level < LevelPack.maxLevel(selectedUnit.type)) {
            addSlot(LevelPack.isAffordable(selectedUnit.type, selectedUnit.level + 1)?160:161, 0);
         }

         addSlot(160, 4);
         phase = 3;
         showMessage(getSlotHint());
         break;
      case 25:
         Device.setSoftKeys(37);
         extraRows = Math.min(visibleRows, infoList.size);
         maxScroll = itemList.size * 26 - extraRows * 26;
         maxScroll += extraRows == visibleRows?13:0;
         panelWidth = 180;
         if(panelWidth > Device.screenWidth - 48) {
            panelWidth = Device.screenWidth - 48;
         }

         panelHeight = 60 + 26 * extraRows;
         panelX = (Device.screenWidth - panelWidth) / 2;
         panelY = (Device.screenHeight - panelHeight) / 2;
         scrollOffset = 0;
         clearSlots();
         if(selectedUnit != null) {
            addSlot(selectedUnit.isEnabled()?160:161, 2);
            if(selectedUnit.level < LevelPack.maxLevel(selectedUnit.type)) {
               addSlot(LevelPack.isAffordable(selectedUnit.type, selectedUnit.level + 1)?160:161, 0);
            }
         }

         addSlot(160, 4);
         phase = 1;
         selectedIndex = Math.min(itemList.size - 1, scrollOffset / 26 + extraRows / 2);
         showMessage(getModeTitle());
         break;
      case 26:
         Device.setSoftKeys(37);
         panelWidth = 136;
         panelHeight = 112;
         panelX = (Device.screenWidth - panelWidth) / 2;
         panelY = (Device.screenHeight - panelHeight) / 2;
         clearSlots();
         if(selectedUnit.level == selectedUnit.builtLevel) {
            addSlot(selectedUnit.isEnabled()?160:161, 2);
         } else {
            addSlot(selectedUnit.isEnabled()?160:161, 1);
         }

         addSlot(160, 5);
         addSlot(160, 4);
         selectedIndex = 0;
         cursorMax = 0;
         phase = 1;
         showMessage(getModeTitle());
         break;
      case 27:
         Device.setSoftKeys(37);
         panelWidth = 136;
         panelHeight = 112;
         panelX = (Device.screenWidth - panelWidth) / 2;
         panelY = (Device.screenHeight - panelHeight) / 2;
         clearSlots();
         if(selectedUnit.level == selectedUnit.builtLevel) {
            addSlot(selectedUnit.isEnabled()?160:161, 2);
         } else {
            addSlot(selectedUnit.isEnabled()?160:161, 1);
         }

         addSlot(160, 5);
         addSlot(160, 4);
         selectedIndex = 0;
         cursorMax = 0;
         phase = 1;
         showMessage(getModeTitle());
         break;
      case 28:
         Device.setSoftKeys(37);
         panelWidth = 122;
         panelHeight = 60;
         panelX = (Device.screenWidth - panelWidth) / 2;
         panelY = (Device.screenHeight - panelHeight) / 2;
         clearSlots();
         addSlot(selectedUnit.isEnabled()?160:161, 2);
         if(selectedUnit.level < LevelPack.maxLevel(selectedUnit.type)) {
            addSlot(LevelPack.isAffordable(selectedUnit.type, selectedUnit.level + 1)?160:161, 0);
         }

         addSlot(160, 4);
         phase = 3;
         showMessage(getSlotHint());
         break;
      case 29:
         Device.setSoftKeys(37);
         maxScroll = infoList.size * 26 - extraRows * 26;
         panelWidth = 16;
         if(selectedUnit.outputCount() == 0) {
            panelHeight = 90;
            if(selectedUnit.isFinished()) {
               panelWidth += measureIconRow(LevelPack.output(selectedUnit.type, selectedUnit.level, 0));
            } else {
               panelWidth += measureIconRow(selectedUnit.requirements);
            }
         } else {
            panelHeight = 140;
            panelWidth += Math.max(measureIconRow(LevelPack.output(selectedUnit.type, selectedUnit.level, 0)), measureIconRow(LevelPack.output(selectedUnit.type, selectedUnit.level, 1)));
         }

         panelWidth = Math.max(Device.screenWidth / 2, panelWidth);
         panelX = (Device.screenWidth - panelWidth) / 2;
         panelY = (Device.screenHeight - panelHeight) / 2;
         clearSlots();
         if(selectedUnit != null) {
            addSlot(selectedUnit.isEnabled()?160:161, 2);
            if(selectedUnit.level < LevelPack.maxLevel(selectedUnit.type) && selectedUnit.isFinished()) {
               addSlot(LevelPack.isAffordable(selectedUnit.type, selectedUnit.level + 1)?160:161, 0);
            }
         }

         addSlot(160, 5);
         addSlot(160, 4);
         phase = 3;
         commandMax = bufferC.size - 2;
         showMessage(getSlotHint());
         break;
      case 35:
         centerX = Math.max(Device.imageWidth(115), Math.min(centerX, Device.screenWidth - Device.imageWidth(115)));
         centerY = Math.max(Device.imageHeight(115), Math.min(centerY, Device.screenHeight - Device.imageHeight(115) - (Device.imageHeight(113) << 1) - (Device.imageHeight(113) < Device.fontHeight(1)?Device.imageHeight(113):0)));
         break;
      case 36:
         if(screenStack.size() != 0) {
            MapScreen menu = (MapScreen)screenStack.elementAt(0);
            menu.bar.setVisibleHeight(menu.bar.contentHeight - Device.screenHeight / 4 > 32?Device.screenHeight / 4:menu.bar.contentHeight);
            screenStack.setElementAt(menu, 0);
         }
      }

   }

   // Converts a screen point to isometric cell coordinates.
   private static void computeCell(int x, int y) {
      x += scrollX + 44;
      y += scrollY + 22;
      int diagonalA = x / 2 - y;
      int diagonalB = x / 2 + y;
      cellX = diagonalA / 44;
      cellY = diagonalB / 44;
   }

   public static void updateViewBounds() {
      computeCell(Device.screenWidth, 0);
      flagA = Math.min(Math.max(cellX, 0), Board.map.width - 1);
      computeCell(0, 0);
      flagB = Math.min(Math.max(cellY, 0), Board.map.height - 1);
      computeCell(0, Device.screenHeight);
      flagC = Math.min(Math.max(cellX - 1, 0), Board.map.width - 1);
      computeCell(Device.screenWidth, Device.screenHeight);
      flagD = Math.min(Math.max(cellY + 1, 0), Board.map.height - 1);
   }

   private static void selectCell() {
      selectedUnit = null;
      effects = null;
      ability = null;
      int ownX = cellX;
      int ownY = cellY;
      int prevRowX = cellX - 1;
      int prevRowY = cellY;
      int nextColX = cellX;
      int nextColY = cellY + 1;
      int diagonalX = cellX - 1;
      int diagonalY = cellY + 1;
      if(cellX >= 0 && cellX < Board.map.width && cellY >= 0 && cellY < Board.map.height) {
         ability = Board.map.tiles[cellX][cellY];
      }

      switch(mode) {
      default:
         if(selectTileAt(diagonalX, diagonalY) || selectTileAt(nextColX, nextColY) || selectTileAt(prevRowX, prevRowY) || selectTileAt(ownX, ownY)) {
            return;
         }
      case 4:
      case 6:
         if(ability != null && (effects = Board.map.objects[cellX][cellY]) != null && !effects.isDestroyed()) {
            if(Board.map.objects[cellX][cellY].owner == null) {
               String text = Hero.describe(effects.kind, 0);
               showMessage(text);
            } else {
               selectedUnit = Board.map.objects[cellX][cellY].owner;
               if(selectedUnit.type == 5 && effects.kind != 160) {
                  String text = Hero.describe(effects.kind, 0);
                  showMessage(text);
               } else {
                  String text = Hero.describe(selectedUnit.type, selectedUnit.level);
                  showMessage(text);
               }
            }
         }
      }
   }

   private static boolean selectTileAt(int x, int y) {
      if(x < Board.map.width && x >= 0 && y < Board.map.height && y >= 0) {
         int offsetX = x * 44 + y * 44 - scrollX - centerX;
         int offsetY = y * 22 - x * 22 - scrollY - centerY;
         MapObject object;
         if((object = Board.map.objects[x][y]) != null && !object.isDestroyed() && Device.hitTest(object.sprite, object.frame, offsetX, offsetY)) {
            effects = Board.map.objects[x][y];
            if(Board.map.objects[x][y].owner == null) {
               String text = Hero.describe(effects.kind, 0);
               showMessage(text);
            } else {
               selectedUnit = Board.map.objects[x][y].owner;
               if(selectedUnit.type == 5 && effects.kind != 160) {
                  String text = Hero.describe(effects.kind, 0);
                  showMessage(text);
               } else {
                  String text = Hero.describe(selectedUnit.type, selectedUnit.level);
                  showMessage(text);
               }
            }

            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   private static void popScreen() {
      if(activeMenu != null) {
         LevelPack.release(activeMenu);
      }

      if(!screenStack.isEmpty()) {
         activeMenu = (MapScreen)screenStack.firstElement();
         screenStack.removeElementAt(0);
         if(activeMenu.bar != null) {
            activeMenu.bar.setVisibleHeight(activeMenu.bar.contentHeight - Device.screenHeight / 4 > 32?Device.screenHeight / 4:activeMenu.bar.contentHeight);
         }

         MapScreen menu = activeMenu;
         if(menu.autoCloseDelay == 0 && menu.savedLeft + menu.savedTop + menu.anchorX + menu.anchorY != -4) {
            menu.autoCloseDelay = defaultCloseDelay;
         }

         // Unset positions default to the current scroll.
         if(menu.savedLeft == -1) {
            menu.savedLeft = scrollX;
         }

         if(menu.savedTop == -1) {
            menu.savedTop = scrollY;
         }

         if(menu.anchorX == -1) {
            menu.anchorX = scrollX;
         }

         if(menu.anchorY == -1) {
            menu.anchorY = scrollY;
         }

         menu.openedAt = HG.timeMs;
         setMode(-2);
      }

   }

   public static void pushScreen(MapScreen menu) {
      screenStack.addElement(menu);
   }

   private static boolean isInside(int px, int py, int x, int y, int width, int height) {
      if(px >= x && px <= x + width && py >= y && py <= y + height) {
         return true;
      }

      return false;
   }
}
