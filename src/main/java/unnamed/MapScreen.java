package unnamed;

import app.engine.HG;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MapScreen
{
    public static int mode;
    private static int prevMode;
    public static int scrollX;
    public static int scrollY;
    private static Vector screenStack;
    private static MapScreen activeMenu;
    private static int centerX;
    private static int centerY;
    private static int velocityX;
    private static int velocityY;
    private static int moveX;
    private static int moveY;
    private static int cellX;
    private static int cellY;
    private static IntList bgLayer;
    private static IntList auxList;
    private static int clampCount;
    private static int corner1Y;
    private static int corner2X;
    private static int corner2Y;
    private static int corner3X;
    private static int corner3Y;
    private static int corner4X;
    private static int corner4Y;
    private static double animStartX;
    private static double animStartY;
    private static double animEndX;
    private static double animEndY;
    private static int itemIndex;
    private static int itemCount;
    private static int actionMode;
    private static Ability ability;
    private static UnitState effects;
    public static ItemIds selectedUnit;
    private static MessageBox messageBox;
    private static boolean busy;
    private static CursorSprite animator;
    private static ItemIds activeBoard;
    private static int[] choiceIndices;
    private static int choiceIndex;
    private static int baseY;
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;
    private static int extraRows;
    private static int scrollOffset;
    private static int maxScroll;
    public static IntList infoList;
    public static IntList itemList;
    private static IntList slotTypes;
    private static IntList slotValues;
    private static int phase;
    private static int selectedSlot;
    private static int selectedIndex;
    private static int cursorMax;
    public static int flagA;
    public static int flagB;
    public static int flagC;
    public static int flagD;
    private static int fullRowCount;
    private static int unitSize;
    private static int accelStep;
    private static int decel;
    private static int scrollStep;
    private static int minZoom;
    private static int selectedIndex2;
    private static String pendingText;
    private static int lastIndex;
    private static int highlightTimer;
    public static int lastKey;
    public static int frame;
    public static boolean needsRedraw;
    private static int choice;
    private static int tapCount;
    private static int animStep;
    private static boolean animating;
    private static int animTarget;
    private static int animSpeed;
    private static int barHeight;
    private static int barGap;
    private static int animDelay;
    private static int barIndex;
    private static int barCount;
    private static boolean hasSaved;
    private static byte[] dataBuffer;
    private static byte saveSlot;
    private static byte phase2;
    private static byte flag;
    private static int hitX;
    private static int hitY;
    private static int hitW;
    private static int hitH;
    private static int focusRow;
    private static MessageBox dialogBox;
    private static MapScreen currentWindow;
    private static Hashtable cache;
    private MessageBox textBox;
    private int targetId;
    public int menuFocus;
    private int startX;
    private int startY;
    private int endX;
    private int endY;
    private int openedAt;
    private int autoCloseDelay;
    private static int gridSize = 64;
    private static int defaultDelay = 1500;

    static
    {
        selectedIndex2 = -1;
        pendingText = "";
        lastIndex = -1;
        highlightTimer = 0;
        lastKey = 0;
        frame = 0;
        needsRedraw = false;
        choice = -1;
        tapCount = 0;
        animStep = 0;
        animating = false;
        animTarget = 0;
        animSpeed = 0;
        barHeight = 40;
        barGap = 2;
        animDelay = 0;
        barIndex = -1;
        barCount = 0;
        hasSaved = false;
        dataBuffer = null;
        saveSlot = 0;
        phase2 = 0;
        flag = 0;
        hitX = 0;
        hitY = 0;
        hitW = 0;
        hitH = 0;
        focusRow = 0;
        dialogBox = null;
        currentWindow = null;
        cache = null;
        screenStack = new Vector();
        bgLayer = new IntList();
        auxList = new IntList();
        ability = null;
        effects = null;
        selectedUnit = null;
        busy = false;
        animator = null;
        activeBoard = null;
        choiceIndices = null;
        choiceIndex = 0;
        baseY = 0;
        slotTypes = new IntList();
        slotValues = new IntList();
        minZoom = 1;
    }

    public MapScreen()
    {
        this.targetId = -1;
        this.startX = -1;
        this.startY = -1;
        this.endX = -1;
        this.endY = -1;
        this.autoCloseDelay = 0;
    }

    // Keeps the camera inside the quadrilateral spanned by the four corners.
    public static void clampToBounds()
    {
        switch (mode)
        {
            case -2:
            {
                MapScreen active = activeMenu;
                int elapsed = HG.currentTime - active.openedAt;
                scrollX = Device.interpolate(1, active.startX, active.endX, elapsed, active.autoCloseDelay);
                scrollY = Device.interpolate(1, active.startY, active.endY, elapsed, active.autoCloseDelay);
                if ((elapsed > active.autoCloseDelay) && (active.textBox == null))
                {
                    popScreen();
                }
                break;
            }
            case -1:
                return;
            case 0:
            case 1:
                if (!screenStack.isEmpty())
                {
                    popScreen();
                }
                break;
            default:
                break;
        }
        int side1 = (scrollY - corner1Y) * (corner2X - clampCount) - (scrollX - clampCount) * (corner2Y - corner1Y);
        int side2 = (scrollY - corner2Y) * (corner3X - corner2X) - (scrollX - corner2X) * (corner3Y - corner2Y);
        int side3 = (scrollY - corner3Y) * (corner4X - corner3X) - (scrollX - corner3X) * (corner4Y - corner3Y);
        int side4 = (scrollY - corner4Y) * (clampCount - corner4X) - (scrollX - corner4X) * (corner1Y - corner4Y);
        if ((side4 <= 0) && (side1 <= 0))
        {
            if ((side3 <= 0) && (side2 <= 0))
            {
                minZoom = 1;
            }
            else
            {
                minZoom = 4;
            }
        }
        else
        {
            minZoom = 3;
        }
        boolean snapped = false;
        if ((side1 > 0) && (side2 > 0))
        {
            side2 = (int) (side2 / animStartY);
            side1 = (int) (side1 / animStartX);
            if (side1 > side2)
            {
                side2 = 0;
            }
            else if (side2 > side1)
            {
                side1 = 0;
            }
            else
            {
                scrollX = corner2X;
                scrollY = corner2Y;
                snapped = true;
            }
        }
        else if ((side2 > 0) && (side3 > 0))
        {
            side2 = (int) (side2 / animStartY);
            side3 = (int) (side3 / animEndY);
            if (side2 > side3)
            {
                side3 = 0;
            }
            else if (side3 > side2)
            {
                side2 = 0;
            }
            else
            {
                scrollX = corner3X;
                scrollY = corner3Y;
                snapped = true;
            }
        }
        else if ((side3 > 0) && (side4 > 0))
        {
            side4 = (int) (side4 / animEndX);
            side3 = (int) (side3 / animEndY);
            if (side3 > side4)
            {
                side4 = 0;
            }
            else if (side4 > side3)
            {
                side3 = 0;
            }
            else
            {
                scrollX = corner4X;
                scrollY = corner4Y;
                snapped = true;
            }
        }
        else if ((side4 > 0) && (side1 > 0))
        {
            side4 = (int) (side4 / animEndX);
            side1 = (int) (side1 / animStartX);
            if (side4 > side1)
            {
                side1 = 0;
            }
            else if (side1 > side4)
            {
                side4 = 0;
            }
            else
            {
                scrollX = clampCount;
                scrollY = corner1Y;
                snapped = true;
            }
        }
        if (!snapped)
        {
            if (side1 > 0)
            {
                clampToEdge(clampCount, corner1Y, corner2X, corner2Y);
                return;
            }
            if (side2 > 0)
            {
                clampToEdge(corner2X, corner2Y, corner3X, corner3Y);
                scrollY--;
                return;
            }
            if (side3 > 0)
            {
                clampToEdge(corner3X, corner3Y, corner4X, corner4Y);
                return;
            }
            if (side4 > 0)
            {
                clampToEdge(corner4X, corner4Y, clampCount, corner1Y);
            }
        }
    }

    // Moves the camera to the nearest point on the segment (x1, y1)-(x2, y2).
    private static void clampToEdge(int x1, int y1, int x2, int y2)
    {
        double px = scrollX;
        double py = scrollY;
        double dx = x2 - x1;
        double dy = y2 - y1;
        double t = ((px - x1) * (x2 - x1) + (py - y1) * (y2 - y1)) / (dx * dx + dy * dy);
        if (t < 0.0)
        {
            t = 0.0;
        }
        if (t > 1.0)
        {
            t = 1.0;
        }
        scrollX = (int) (x1 + t * (x2 - x1));
        scrollY = (int) (y1 + t * (y2 - y1));
    }

    public static void updateMode()
    {
        switch (mode)
        {
            case 4:
                if (messageBox == null)
                {
                    showMessage(ItemIds.describe(bgLayer.get(itemIndex), itemCount));
                }
                break;
            case 6:
                if (messageBox == null)
                {
                    showMessage(ItemIds.describe(choiceIndices[choiceIndex], 0));
                }
                break;
            case 0:
            case 1:
                break;
            default:
                return;
        }
        drawTrackStep(centerX, centerY);
        if ((velocityX == 0) && (velocityY == 0))
        {
            if (!busy)
            {
                boolean drawn = false;
                busy = true;
                showMessage((String) null);
                if ((mode == 0) || (mode == 1))
                {
                    if ((centerX < Device.scaleX(107)) && (centerY < Device.scaleY(107)))
                    {
                        drawn = true;
                        showMessage(Device.text(63));
                    }
                    else if ((centerX > (Device.width - Device.scaleX(108))) && (centerY < Device.scaleY(108)))
                    {
                        drawn = true;
                        showMessage(Device.text(89));
                    }
                    else if (((centerX > Device.scaleX(107)) && (centerX < (Device.scaleX(107) + Device.scaleX(112))))
                            && (centerY < Device.scaleY(112)))
                    {
                        switch (GameState.stage)
                        {
                            case 0 :
                                drawn = true;
                                showMessage(Device.text(72));
                                break;
                            case 1 :
                                drawn = true;
                                showMessage(Device.text(69));
                                break;
                            case 2 :
                                drawn = true;
                                showMessage(Device.text(71));
                                break;
                        }
                    }
                    else if ((GameState.sideButtonVisible && (centerX < Device.scaleX(112)))
                            && ((centerY > Device.scaleY(107)) && (centerY < (Device.scaleY(107) + Device.scaleY(112)))))
                    {
                        drawn = true;
                        showMessage(Device.text(68));
                    }
                    else if (((Inventory.weapons.size() > 0) && (centerX > ((Device.width - Device.scaleX(108)) - Device.scaleX(112))))
                            && (centerY < Device.scaleY(112)))
                    {
                        if (GameState.health < 30)
                        {
                            drawn = true;
                            showMessage(Device.text(70));
                        }
                        else if (GameState.health >= 90)
                        {
                            drawn = true;
                            showMessage(Device.text(66));
                        }
                    }
                    else if (ItemIds.current != null)
                    {
                        if (((centerX > (Device.width - Device.scaleX(112))) && (centerY > Device.scaleY(108)))
                                && (centerY < (Device.scaleY(108) + Device.scaleY(112))))
                        {
                            if (Inventory.charms.size() > 0)
                            {
                                drawn = true;
                                showMessage(Device.text(67));
                            }
                            else if (ItemIds.pending.size() == 0)
                            {
                                drawn = true;
                                showMessage(Device.text(73));
                            }
                        }
                        else if (((centerX > (Device.width - Device.scaleX(112))) && (centerY > (Device.scaleY(108) + Device.scaleY(112))))
                                && (centerY < (Device.scaleY(108) + (Device.scaleY(112) << 1))))
                        {
                            if (ItemIds.pending.size() == 0)
                            {
                                drawn = true;
                                showMessage(Device.text(73));
                            }
                        }
                    }
                }
                if (drawn)
                {
                    selectedUnit = null;
                    return;
                }
                selectCell();
                if (mode == 0)
                {
                    setMode(1);
                    return;
                }
            }
        }
        else
        {
            busy = false;
            effects = null;
            selectedUnit = null;
            showMessage((String) null);
            if (mode == 1)
            {
                setMode(0);
            }
        }
    }

    public static void applyMotion()
    {
        if (moveX != 0)
        {
            velocityX += accelStep * moveX;
            if (Math.abs(velocityX) > unitSize)
            {
                velocityX = moveX * unitSize;
            }
        }
        else if (Math.abs(velocityX) > decel)
        {
            velocityX -= decel * Device.sign(velocityX);
        }
        else
        {
            velocityX = 0;
        }

        if (moveY != 0)
        {
            velocityY += (accelStep * minZoom) * moveY;
            if (Math.abs(velocityY) > (unitSize * minZoom))
            {
                velocityY = (moveY * unitSize) * minZoom;
            }
        }
        else if (Math.abs(velocityY) > decel)
        {
            velocityY -= decel * Device.sign(velocityY);
        }
        else
        {
            velocityY = 0;
        }

        centerX += velocityX;
        centerY += velocityY;

        if (mode >= 30)
        {
            if (centerX < (Device.width / 10))
            {
                scrollX -= (Device.width / 10) - centerX;
                centerX = Device.width / 10;
            }
            if (centerY < (Device.height / 10))
            {
                scrollY -= (Device.height / 10) - centerY;
                centerY = Device.height / 10;
            }
            if (centerX > ((Device.width - 2) - (Device.width / 10)))
            {
                scrollX += centerX - ((Device.width - 2) - (Device.width / 10));
                centerX = (Device.width - 2) - (Device.width / 10);
            }
            if (centerY > ((Device.height - 3) - (Device.height / 10)))
            {
                scrollY += centerY - ((Device.height - 3) - (Device.height / 10));
                centerY = (Device.height - 3) - (Device.height / 10);
            }
        }
        else
        {
            if (centerX < 0)
            {
                scrollX += centerX;
                centerX = 0;
            }
            if (centerY < 0)
            {
                scrollY += centerY;
                centerY = 0;
            }
            if (centerX > (Device.width - 2))
            {
                scrollX += centerX - (Device.width - 2);
                centerX = Device.width - 2;
            }
            if (centerY > (Device.height - 3))
            {
                scrollY += centerY - (Device.height - 3);
                centerY = Device.height - 3;
            }
        }
    }

    private static void clearSlots()
    {
        slotTypes.clear();
        slotValues.clear();
    }

    private static void addSlot(int type, int value)
    {
        slotTypes.add(type);
        slotValues.add(value);
        selectedSlot = slotTypes.size - 1;
    }

    private static void drawSlots(Graphics g, int y)
    {
        int startX;
        int spacing;
        int i;
        baseY = y;
        if (slotTypes.size > 0)
        {
            startX = (slotTypes.size == 1) ? ((panelX + panelWidth) - 20) : (panelX + 20);
            spacing = (panelWidth - 40) / Math.max(slotTypes.size - 1, 1);
            for (i = 0; i < slotTypes.size; i++)
            {
                Device.drawSprite(g, startX + (spacing * i), y, slotTypes.get(i), slotValues.get(i));
            }
            if (phase == 3)
            {
                Device.drawSprite(g, startX + (spacing * selectedSlot), y, 167, 16551);
            }
        }
    }

    private static void selectPrevSlot()
    {
        if (selectedSlot > 0)
        {
            selectedSlot--;
        }
        else
        {
            selectedSlot = slotTypes.size - 1;
        }
        showMessage(getSlotHint());
        Device.vibrate(30);
    }

    private static void selectNextSlot()
    {
        if (selectedSlot < (slotTypes.size - 1))
        {
            selectedSlot++;
        }
        else
        {
            selectedSlot = 0;
        }
        showMessage(getSlotHint());
        Device.vibrate(30);
    }

    private static int getSelectedSlotValue()
    {
        return (slotTypes.get(selectedSlot) == 160)
            ? slotValues.get(selectedSlot) : -1;
    }

    private static String getModeTitle()
    {
        switch (mode)
        {
            case 26 :
                return Device.text(81);
            case 10 :
                return (selectedIndex == 0) ? Device.text(87) : Device.text(83);
            case 21 :
                return (selectedIndex == 0) ? Device.text(60) : Device.text(61);
        }
        return null;
    }

    private static String getSlotHint()
    {
        switch (slotValues.get(selectedSlot))
        {
            case 0 :
                return Device.text(85);
            case 1 :
                return Device.text(76);
            case 2 :
                return Device.text(82);
            case 4 :
                if (selectedUnit != null)
                {
                    return ItemIds.describe(selectedUnit.kind, selectedUnit.value);
                }
                break;
            case 5 :
                if (((mode != 23) && (mode != 22))
                        && (mode != 29))
                {
                    if (selectedUnit != null)
                    {
                        return selectedUnit.isFlying() ? Device.text(84) : Device.text(75);
                    }
                }
                else
                {
                    return Device.text(86);
                }
                break;
        }
        return null;
    }

    private static void drawMessageBox(Graphics g)
    {
        if (((GameState.hintLevel < 1) || (ItemIds.current == null)) || (messageBox == null))
        {
            return;
        }

        int boxY = (Device.height - Math.max(messageBox.height, Device.scaleY(113))) - Device.scaleY(113);
        int boxHeight = Device.scaleY(113) + Math.max(messageBox.height, Device.scaleY(113));
        Device.drawFrameBox(g, 8 + Device.scaleX(150), boxY, (Device.width - (2 * Device.scaleX(150))) - 16,
                boxHeight, 113);
        messageBox.paint(g, Device.width / 2, boxY + (boxHeight / 2), 3);
    }

    private static void showMessage(String message)
    {
        if (message == null)
        {
            messageBox = null;
            return;
        }

        messageBox = new MessageBox((((Device.width - 20) - 20) - (2 * Device.scaleX(150))) - 16, Device.fontHeight(1), 5);
        messageBox.addText(message, new int[]
                {
                    17,
                    -1,
                    -1,
                    1,
                    0,
                    Device.scaleLength(25),
                    Device.scaleLength(25)
                });
        messageBox.setSpeed(2, 0);
        messageBox.resetDelay();
    }

    private static void drawSelectedUnit(Graphics g)
    {
        if (selectedUnit != null)
        {
            if (selectedUnit.bonusSet == null)
            {
                if (selectedUnit.state == 0)
                {
                    if (selectedUnit.isFlying())
                    {
                        switch (selectedUnit.kind)
                        {
                            case 2 :
                                drawItemSmall(g, centerX, centerY, 327681);
                                break;
                            case 3 :
                                drawIcon(g, centerX, centerY, 0x140000 | selectedUnit.spriteId(), 1);
                                break;
                            case 4 :
                            case 6 :
                            case 8 :
                            case 9 :
                            case 12 :
                                if (selectedUnit.primaryCount() > 0)
                                {
                                    drawPair(g, centerX, centerY, 0x120000 | selectedUnit.spriteId(), selectedUnit.primaryBonus());
                                }
                                else
                                {
                                    drawIcon(g, centerX, centerY, 1179648, 1);
                                }
                                break;
                            case 5 :
                                switch (effects.type)
                                {
                                    case 96 :
                                        drawItemSmall(g, centerX, centerY, 262145);
                                        break;
                                    case 112 :
                                        drawIcon(g, centerX, centerY, 0x30000 | Math.max(0, effects.count), 2);
                                        break;
                                    case 160 :
                                        int damageValue = selectedUnit.primaryCount();
                                        int specialValue = selectedUnit.secondaryCount();
                                        if ((damageValue > 0) && (specialValue > 0))
                                        {
                                            drawTriple(g, centerX, centerY, 0x120000 | selectedUnit.spriteId(), selectedUnit.primaryBonus(), selectedUnit.secondaryBonus());
                                        }
                                        else if (damageValue > 0)
                                        {
                                            drawPair(g, centerX, centerY, 0x120000 | selectedUnit.spriteId(), selectedUnit.primaryBonus());
                                        }
                                        else if (specialValue > 0)
                                        {
                                            drawPair(g, centerX, centerY, 0x120000 | selectedUnit.spriteId(), selectedUnit.secondaryBonus());
                                        }
                                        else
                                        {
                                            drawIcon(g, centerX, centerY, 1179648, 1);
                                        }
                                        break;
                                }
                                break;
                            case 7 :
                            case 10 :
                                int damageValue = selectedUnit.primaryCount();
                                int specialValue = selectedUnit.secondaryCount();
                                if ((damageValue > 0) && (specialValue > 0))
                                {
                                    drawTriple(g, centerX, centerY, 0x120000 | selectedUnit.spriteId(), selectedUnit.primaryBonus(), selectedUnit.secondaryBonus());
                                }
                                else if (damageValue > 0)
                                {
                                    drawPair(g, centerX, centerY, 0x120000 | selectedUnit.spriteId(), selectedUnit.primaryBonus());
                                }
                                else if (specialValue > 0)
                                {
                                    drawPair(g, centerX, centerY, 0x120000 | selectedUnit.spriteId(), selectedUnit.secondaryBonus());
                                }
                                else
                                {
                                    drawIcon(g, centerX, centerY, 1179648, 1);
                                }
                                break;
                            case 13 :
                                drawIcon(g, centerX, centerY, 0xc0000 | selectedUnit.extra, 1);
                                break;
                            case 14 :
                                drawIcon(g, centerX, centerY, 0xd0000 | selectedUnit.extra, 1);
                                break;
                        }

                    }
                    else
                    {
                        int levelIcon = 0x120000 | selectedUnit.spriteId();
                        int progressIcon = 0xf0000 | (selectedUnit.maxValue - selectedUnit.currentValue);
                        int levelX = centerX - 19;
                        int levelY = centerY - 51;
                        drawGrid3(g, levelX, levelY, levelIcon, false, 1);
                        drawBar(g, levelX, (levelY + 24) - 3, progressIcon, selectedUnit.maxValue, false, 38);
                    }

                }
                else if (selectedUnit.state == 1)
                {
                    drawItemSmall(g, centerX, centerY, 1245185);
                }
                else
                {
                    drawItemSmall(g, centerX, centerY, 983040);
                }
            }
            else
            {
                int itemCenterX = centerX;
                int itemCenterY = centerY;
                int topIcon = 0xc0000 | selectedUnit.bonusSet.iconIdA();
                int midIcon = 0xd0000 | selectedUnit.bonusSet.iconIdB();
                int bottomIcon = 0x130000 | selectedUnit.bonusSet.iconIdC();
                int gridYTop = itemCenterY - (24 * 3);
                drawGrid3(g, itemCenterX - 26, gridYTop, topIcon, false, 2);
                gridYTop += 24;
                drawGrid3(g, itemCenterX - 26, gridYTop, midIcon, false, 2);
                gridYTop += 24;
                drawTripleCell(g, itemCenterX - 26, gridYTop, bottomIcon, false, 2);
            }

        }
        else if (effects != null)
        {
            switch (effects.type)
            {
                case 16 :
                    drawIcon(g, centerX, centerY, 0 | effects.count, 2);
                    break;
                case 32 :
                    int itemCenterX = centerX;
                    int itemCenterY = centerY;
                    int leftIcon = 524289;
                    int rightIcon = 65537;
                    int gridY = itemCenterY - 24;
                    int gridX = itemCenterX - 24;
                    drawSmallCell(g, gridX, gridY, rightIcon, false);
                    drawSmallCell(g, gridX + 24, gridY, leftIcon, false);
                    break;
            }
        }
        else if ((ability != null) && ability.isReady())
        {
            drawItemSmall(g, centerX, centerY, 131073);
        }
    }

    private static void drawUnitPanel(Graphics g)
    {
        int x = panelX + 10;
        int y = panelY;

        // Draw panel background
        int row1Y = y + drawLeftCap(g, panelX, y, panelWidth);
        int row2Y = row1Y + drawRightCap(g, panelX, row1Y, panelWidth);
        int row3Y = row2Y + drawRightCap(g, panelX, row2Y, panelWidth);
        int row4Y = row3Y + drawRightCap(g, panelX, row3Y, panelWidth);
        int contentY;

        if (panelY > (Device.scaleY(113) * 3))
        {
            int row5Y = row4Y + drawEndCap(g, panelX, row4Y, panelWidth);
            int row6Y = row5Y + drawRightCap(g, panelX, row5Y, panelWidth);
            int row7Y = row6Y + drawRightCap(g, panelX, row6Y, panelWidth);
            contentY = row7Y + drawMiddle(g, panelX, row7Y, panelWidth);

            // Draw inventory counts
            drawGrid3(g, x, row5Y, 0xc0000 | Inventory.potions.size(), false, 2);
            drawGrid3(g, x, row6Y, 0xd0000 | Inventory.elixirs.size(), false, 2);

            int scrollStartX = x + 24 + 28 + 2;
            int scrollY = row5Y + ((row6Y - row5Y) / 2);
            drawTripleCell(g, scrollStartX, scrollY, 0x130000 | Inventory.scrolls.size(), false, 2);
        }
        else
        {
            contentY = row4Y + drawMiddle(g, panelX, row4Y, panelWidth);
        }

        // Draw header
        drawLabel(g, panelX, y, panelWidth, 48);
        drawTicks(g, panelX + panelWidth - 6, y, ItemIds.current.value, Icons.iconFor(0));

        // Draw weapons
        drawGrid3(g, x, row1Y, 0x120000 | Inventory.weapons.size(), false, 2);

        // Draw armor
        drawGridCells(g, x, row2Y, 0x120000 | Inventory.armor.size(), false, 2, 16, false);

        drawCellWithIcon(g, x, row3Y, 1048576, false, 16487, true);

        // Draw keys
        x += 54;
        drawGrid3(g, x, row1Y, 0x140000 | Inventory.keys.size(), false, 2);

        // Draw stock
        drawGridCells(g, x, row2Y, 0xf0000 | ItemIds.stock.size(), false, 2, 16, false);

        // Draw health bar
        int barPadding = 2 + 24;
        int barStartX = panelX + 10 + barPadding;
        int barMaxWidth = panelWidth - (barStartX - panelX) - 6;
        drawBar(g, barStartX, row3Y, 0x100000 | GameState.health, 100, false, barMaxWidth);

        drawSlots(g, contentY);
    }

    private static void drawTechPanel(Graphics g)
    {
        int x = panelX + 10;
        int y = panelY;

        // Draw panel background
        int row1Y = y + drawLeftCap(g, panelX, y, panelWidth);
        int row2Y = row1Y + drawRightCap(g, panelX, row1Y, panelWidth);
        int row4Y = row2Y + drawEndCap(g, panelX, row2Y, panelWidth);
        int row5Y = row4Y;

        // One row per visible list line
        if (fullRowCount == extraRows)
        {
            row5Y += drawRightCap(g, panelX, row5Y, panelWidth);
            row5Y -= 13;
            for (int i = 1; i < fullRowCount; i++)
            {
                row5Y += drawRightCap(g, panelX, row5Y, panelWidth);
            }
        }
        else
        {
            for (int i = 0; i < extraRows; i++)
            {
                row5Y += drawRightCap(g, panelX, row5Y, panelWidth);
            }
        }
        int scrollY = row5Y;
        row5Y += drawMiddle(g, panelX, row5Y, panelWidth);

        // Draw header
        drawLabel(g, panelX, y, panelWidth, 157);
        if (selectedUnit != null)
        {
            drawTicks(g, panelX + panelWidth - 6, y, selectedUnit.value, Icons.iconFor(selectedUnit.kind));
        }

        // Draw column labels
        drawGrid3(g, x, row1Y, GameState.colorOf(1114112), false, 3);
        int labelX = x + 68;
        drawGrid3(g, labelX, row1Y, GameState.colorOf(983040) | GameState.highlight, false, 2);

        // Draw tech entries with scrolling
        int listX = panelX + 10;

        // Clip drawing to scroll area
        Device.setClipRegion(g);
        g.setClip(0, row4Y - 1, Device.width, scrollY - row4Y + 1);

        // Calculate visible range
        int startIndex = scrollOffset / 26;
        int endIndex = Math.min(startIndex + extraRows + 1, infoList.size);

        // Draw tech level numbers
        for (int i = startIndex; i < endIndex; i++)
        {
            int techValue = infoList.get(i);
            int techColor = GameState.colorOf(techValue);
            int lineY = row4Y - scrollOffset + (i * 26);
            drawGrid3(g, listX, lineY, techColor, false, 2);
        }

        // Draw progress bars
        listX += 54;
        int barWidth = panelWidth - ((listX - panelX) + 6);
        for (int i = startIndex; i < endIndex; i++)
        {
            int techValue = infoList.get(i);
            int techColor = GameState.colorOf(techValue);
            int lineY = row4Y - scrollOffset + (i * 26);
            drawBar(g, listX, lineY, techColor, GameState.highlight, false, barWidth);
        }

        Device.resetClip(g);

        // Draw scroll bar
        drawTrack(g, panelX + panelWidth, row4Y, scrollY - row4Y, scrollOffset, maxScroll);

        drawSlots(g, row5Y);
    }

}
