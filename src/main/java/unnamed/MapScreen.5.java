package unnamed;

import app.engine.HG;

import java.util.Hashtable;
import java.util.Vector;

// Map screen: key handling for each screen mode, the scroll bounds of the map and the
// queued message windows.
public final class MapScreen {

    private int arrowDir = -1;
    private int autoCloseDelay = 0;
    public static int mode;
    private static int prevMode;
    public static int scrollX;
    public static int scrollY;
    private static Vector screenStack;
    private static MapScreen activeMenu;
    private static int centerX;
    private static int centerY;
    private static int layoutMode;
    private static int lastMode;
    private static int moveX;
    private static int moveY;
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
    private static Panel ability;
    private static Effects effects;
    public static Hero selectedUnit;
    private static TextScroller messageBox;
    private static boolean busy;
    private static Animator animator;
    private static Hero activeBoard;
    private static int[] choiceIndices;
    private static int choiceIndex;
    private static int extraRows;
    private static int scrollOffset;
    private static int maxScroll;
    public static IntList infoList;
    public static IntList itemList;
    private static IntList bufferC;
    private static IntList bufferD;
    private static int phase;
    private static int commandMax;
    private static int selectedIndex;
    private static int cursorMax;
    private static int visibleRows;
    private static int unitSize;
    private static int accelStep;
    private static int decel;
    private static int scrollStep;
    private static int selectedIndex2;
    public static int lastKey;
    public static int frame;
    private static int choice;
    private static boolean animating;
    private static boolean hasSaved;
    private static byte[] dataBuffer;
    private static MapScreen currentWindow;
    private static Hashtable cache;

    public static boolean handleKey(int key, boolean repeat) {
        moveX = 0;
        moveY = 0;
        // Held keys only repeat in these modes
        if (repeat && HG.getCommandElapsed(key) % 100 != 0) {
            switch (mode) {
                case 0:
                case 1:
                case 4:
                case 6:
                case 22:
                    break;
                default:
                    return false;
            }
        }
        modes: switch (mode) {
            case -2:
                return activeMenu.handleMenuKey(key);
            case -1:
                return false;
            case 2:
                switch (key) {
                    case 2:
                        if (Board.enabled && bgLayer.size > 0) {
                            actionMode = 1;
                        }
                        break;
                    case 3:
                        if (Hero.current != null) {
                            actionMode = 3;
                        }
                        break;
                    case 4:
                        if (Hero.current != null) {
                            actionMode = 2;
                        }
                        break;
                    case 5:
                        if (Hero.current != null) {
                            actionMode = 4;
                        }
                        break;
                    case 6:
                    case 8:
                        setMode(0);
                        return true;
                    case 7:
                        sendMessage(new MenuScreen(2));
                        return true;
                    default:
                        break;
                }
                break;
            case 3:
                switch (key) {
                    case 2:
                        if (--itemCount < 0) {
                            itemCount = auxList.get(itemIndex);
                        }
                        showMessage(Hero.createScreen(bgLayer.get(itemIndex), itemCount));
                        Device.playSfx(30);
                        return true;
                    case 3:
                        if (--itemIndex < 0) {
                            itemIndex += bgLayer.size;
                        }
                        itemCount = 0;
                        showMessage(Hero.createScreen(bgLayer.get(itemIndex), itemCount));
                        Device.playSfx(30);
                        return true;
                    case 4:
                        itemIndex = ++itemIndex % bgLayer.size;
                        itemCount = 0;
                        showMessage(Hero.createScreen(bgLayer.get(itemIndex), itemCount));
                        Device.playSfx(30);
                        return true;
                    case 5:
                        if (++itemCount > auxList.get(itemIndex)) {
                            itemCount = 0;
                        }
                        showMessage(Hero.createScreen(bgLayer.get(itemIndex), itemCount));
                        Device.playSfx(30);
                        return true;
                    case 6:
                    case 7:
                        animator = Hero.createAnimator(bgLayer.get(itemIndex), itemCount, 0, true);
                        setMode(4);
                        Device.playSfx(35);
                        return true;
                    case 8:
                        setMode(0);
                        return true;
                    default:
                        break;
                }
                break;
            case 4:
            case 6:
                switch (key) {
                    case 2:
                        moveY = -1;
                        return false;
                    case 3:
                        moveX = -1;
                        return false;
                    case 4:
                        moveX = 1;
                        return false;
                    case 5:
                        moveY = 1;
                        return false;
                    case 6:
                    case 7:
                        if (animator.isAt(animator.getX(), animator.getY())) {
                            boolean confirmed = animator.confirm();
                            Device.playSfx(29);
                            if (!confirmed) {
                                if (mode == 6) {
                                    activeBoard.confirm();
                                    activeBoard = null;
                                } else if (mode == 4) {
                                    setMode(0);
                                }
                            } else {
                                if (animator instanceof Hero) {
                                    activeBoard = (Hero) animator;
                                }
                                choiceIndices = activeBoard.getSlots();
                                setMode(5);
                            }
                        }
                        return true;
                    case 8:
                        if (activeBoard != null) {
                            activeBoard.cancel();
                        }
                        setMode(0);
                        return true;
                    default:
                        break;
                }
                break;
            case 5:
                if (HG.getCommandElapsed(key) % 100 != 0 && repeat) {
                    return false;
                }
                switch (key) {
                    case 3:
                        if (--choiceIndex < 0) {
                            choiceIndex += choiceIndices.length;
                        }
                        showMessage(Hero.createScreen(choiceIndices[choiceIndex], 0));
                        Device.playSfx(30);
                        return true;
                    case 4:
                        choiceIndex = (choiceIndex + 1) % choiceIndices.length;
                        showMessage(Hero.createScreen(choiceIndices[choiceIndex], 0));
                        Device.playSfx(30);
                        return true;
                    case 6:
                    case 7:
                        animator = activeBoard.getAnimator(choiceIndices[choiceIndex]);
                        setMode(6);
                        Device.playSfx(35);
                        return true;
                    case 8:
                        activeBoard.cancel();
                        setMode(0);
                        return true;
                    default:
                        break;
                }
                break;
            case 7:
                switch (key) {
                    case 7:
                        {
                            boolean activated = selectedUnit.activate();
                            Device.playSfx(29);
                            if (!activated) {
                                if (mode == 6) {
                                    activeBoard.confirm();
                                    activeBoard = null;
                                }
                                setMode(0);
                            } else {
                                if (mode != 6) {
                                    choiceIndex = 0;
                                }
                                choiceIndices = (activeBoard = selectedUnit).getSlots();
                                setMode(5);
                            }
                            return true;
                        }
                    case 8:
                        setMode(prevMode);
                        return true;
                    default:
                        break;
                }
                break;
            case 8:
                switch (key) {
                    case 7:
                        Device.playSfx(31);
                        selectedUnit.dismiss();
                        setMode(0);
                        return true;
                    case 8:
                        setMode(prevMode);
                        return true;
                    default:
                        break;
                }
                break;
            case 9:
                switch (key) {
                    case 7:
                        Device.playSfx(31);
                        selectedUnit.cancel();
                        setMode(0);
                        return true;
                    case 8:
                        setMode(prevMode);
                        return true;
                    default:
                        break;
                }
                break;
            case 10:
            case 26:
            case 27:
                switch (key) {
                    case 7:
                        sendMessage(new MenuScreen(getFrameIndex(selectedUnit.kind)));
                        break;
                    case 8:
                        setMode(0);
                        return true;
                    default:
                        break;
                }
                if (phase == 3) {
                    switch (key) {
                        case 2:
                            selectedIndex = cursorMax;
                            phase = 1;
                            showMessage(getModeTitle());
                            return true;
                        case 3:
                            selectPrevSlot();
                            return true;
                        case 4:
                            selectNextSlot();
                            return true;
                        case 5:
                            selectedIndex = 0;
                            phase = 1;
                            showMessage(getModeTitle());
                            return true;
                        case 6:
                            switch (getSelectedSlotValue()) {
                                case 0:
                                    setMode(7);
                                    break;
                                case 1:
                                    setMode(9);
                                    break;
                                case 2:
                                    setMode(8);
                                    break;
                                case 4:
                                    setMode(0);
                                    break;
                                case 5:
                                    setMode(29);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                switch (key) {
                    case 2:
                        if (selectedIndex > 0) {
                            selectedIndex--;
                            showMessage(getModeTitle());
                        } else {
                            phase = 3;
                            commandMax = bufferC.size - 1;
                            showMessage(getSlotHint());
                        }
                        return true;
                    case 3:
                        if (selectedIndex == 0) {
                            selectedUnit.prevOption();
                            Device.playSfx(30);
                        } else if (selectedUnit.getCount() > 0 && selectedUnit.getIndex() < selectedUnit.getCapacity()) {
                            selectedUnit.moveTo(selectedUnit.getCount() - 1, selectedUnit.getIndex() + 1);
                            Device.playSfx(30);
                        }
                        return true;
                    case 4:
                        if (selectedIndex == 0) {
                            selectedUnit.nextOption();
                            selectedUnit.refresh();
                            Device.playSfx(30);
                        } else if (selectedUnit.getIndex() > 0 && selectedUnit.getCount() < selectedUnit.getLimit()) {
                            selectedUnit.moveTo(selectedUnit.getCount() + 1, selectedUnit.getIndex() - 1);
                            Device.playSfx(30);
                        }
                        return true;
                    case 5:
                        if (selectedIndex < cursorMax) {
                            selectedIndex++;
                            showMessage(getModeTitle());
                        } else {
                            phase = 3;
                            commandMax = bufferC.size - 1;
                            showMessage(getSlotHint());
                        }
                        return true;
                    case 6:
                        phase = 3;
                        commandMax = bufferC.size - 1;
                        showMessage(getSlotHint());
                        return true;
                    default:
                        break;
                }
                break;
            case 21:
                switch (key) {
                    case 7:
                        sendMessage(new MenuScreen(19));
                        return true;
                    case 8:
                        setMode(0);
                        return true;
                    default:
                        if (phase == 3) {
                            switch (key) {
                                case 2:
                                    selectedIndex = cursorMax;
                                    phase = 1;
                                    showMessage(getModeTitle());
                                    return true;
                                case 3:
                                    selectPrevSlot();
                                    return true;
                                case 4:
                                    selectNextSlot();
                                    return true;
                                case 5:
                                    selectedIndex = 0;
                                    phase = 1;
                                    showMessage(getModeTitle());
                                    return true;
                                case 6:
                                    switch (getSelectedSlotValue()) {
                                        case 4:
                                            setMode(0);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        switch (key) {
                            case 2:
                                if (selectedIndex > 0) {
                                    selectedIndex--;
                                    showMessage(getModeTitle());
                                } else {
                                    phase = 3;
                                    commandMax = bufferC.size - 1;
                                    showMessage(getSlotHint());
                                }
                                return true;
                            case 3:
                                if (selectedIndex == 0) {
                                    if (selectedUnit.menu != null) {
                                        selectedUnit.menu.setEnabled(false);
                                        Device.playSfx(30);
                                    }
                                } else if (selectedUnit.menu != null) {
                                    selectedUnit.menu.setFocused(false);
                                    Device.playSfx(30);
                                }
                                return true;
                            case 4:
                                if (selectedIndex == 0) {
                                    if (Inventory.ownedItems.size() > 0) {
                                        if (selectedUnit.menu == null) {
                                            selectedUnit.menu = new Equipment(selectedUnit);
                                        }
                                        selectedUnit.menu.addAll();
                                        Device.playSfx(30);
                                    }
                                } else if (Inventory.equippedItems.size() > 0) {
                                    if (selectedUnit.menu == null) {
                                        selectedUnit.menu = new Equipment(selectedUnit);
                                        selectedUnit.menu.open();
                                        Device.playSfx(30);
                                        selectedIndex = 1;
                                        showMessage(getModeTitle());
                                    } else {
                                        selectedUnit.menu.open();
                                    }
                                }
                                return true;
                            case 5:
                                if (selectedIndex < cursorMax) {
                                    selectedIndex++;
                                    showMessage(getModeTitle());
                                } else {
                                    phase = 3;
                                    commandMax = bufferC.size - 1;
                                    showMessage(getSlotHint());
                                }
                                return true;
                            case 6:
                                phase = 3;
                                commandMax = bufferC.size - 1;
                                showMessage(getSlotHint());
                                return true;
                            default:
                                break modes;
                        }
                }
                break;
            case 22:
                switch (key) {
                    case 2:
                        scrollOffset = Math.max(0, scrollOffset - scrollStep);
                        break;
                    case 3:
                        selectPrevSlot();
                        return true;
                    case 4:
                        selectNextSlot();
                        return true;
                    case 5:
                        scrollOffset = Math.min(maxScroll, scrollOffset + scrollStep);
                        break;
                    case 6:
                        switch (getSelectedSlotValue()) {
                            case 0:
                                setMode(7);
                                break;
                            case 2:
                                setMode(8);
                                break;
                            case 5:
                                selectedUnit = null;
                                setMode(23);
                                commandMax = 0;
                                showMessage(getSlotHint());
                                break;
                            default:
                                setMode(0);
                                break;
                        }
                        return true;
                    case 7:
                        sendMessage(new MenuScreen(4));
                        return true;
                    case 8:
                        setMode(0);
                        return true;
                    default:
                        break;
                }
                break;
            case 23:
                switch (key) {
                    case 3:
                        selectPrevSlot();
                        return true;
                    case 4:
                        selectNextSlot();
                        return true;
                    case 6:
                        if (phase == 3) {
                            switch (getSelectedSlotValue()) {
                                case 0:
                                    selectedUnit = Hero.current;
                                    setMode(7);
                                    break;
                                case 5:
                                    selectedUnit = null;
                                    setMode(22);
                                    commandMax = 0;
                                    showMessage(getSlotHint());
                                    break;
                                default:
                                    setMode(0);
                                    break;
                            }
                        }
                        return true;
                    case 7:
                        sendMessage(new MenuScreen(6));
                        break;
                    case 8:
                        setMode(0);
                        return true;
                    default:
                        break;
                }
                break;
            case 24:
            case 28:
                switch (key) {
                    case 3:
                        selectPrevSlot();
                        return true;
                    case 4:
                        selectNextSlot();
                        return true;
                    case 6:
                        if (phase == 3) {
                            switch (getSelectedSlotValue()) {
                                case 0:
                                    setMode(7);
                                    break;
                                case 2:
                                    setMode(8);
                                    break;
                                default:
                                    setMode(0);
                                    break;
                            }
                        }
                        return true;
                    case 7:
                        sendMessage(new MenuScreen(getFrameIndex(selectedUnit.kind)));
                        break;
                    case 8:
                        setMode(0);
                        return true;
                    default:
                        break;
                }
                break;
            case 25:
                if (phase == 3) {
                    switch (key) {
                        case 2:
                            phase = 1;
                            selectedIndex = Math.min(itemList.size - 1, scrollOffset / 26 + extraRows / 2);
                            showMessage(getModeTitle());
                            break;
                        case 3:
                            selectPrevSlot();
                            return true;
                        case 4:
                            selectNextSlot();
                            return true;
                        case 6:
                            switch (getSelectedSlotValue()) {
                                case 2:
                                    setMode(8);
                                    break;
                                default:
                                    setMode(0);
                                    break;
                            }
                            return true;
                        case 7:
                            sendMessage(new MenuScreen(10));
                            return true;
                        case 8:
                            setMode(0);
                            return true;
                        default:
                            break;
                    }
                    break;
                }
                switch (key) {
                    case 2:
                        if (--selectedIndex < 0) {
                            selectedIndex = itemList.size - 1;
                        }
                        return false;
                    case 3:
                        Board.showInfo(itemList.get(selectedIndex));
                        return false;
                    case 4:
                        Board.showDetail(itemList.get(selectedIndex));
                        return false;
                    case 5:
                        if (++selectedIndex > itemList.size - 1) {
                            selectedIndex = 0;
                        }
                        return false;
                    case 6:
                        selectedIndex = -1;
                        phase = 3;
                        commandMax = bufferC.size - 1;
                        showMessage(getSlotHint());
                        return true;
                    case 7:
                        sendMessage(new MenuScreen(10));
                        return true;
                    case 8:
                        setMode(0);
                        return true;
                    default:
                        break;
                }
                break;
            case 29:
                switch (key) {
                    case 3:
                        selectPrevSlot();
                        return true;
                    case 4:
                        selectNextSlot();
                        return true;
                    case 6:
                        if (phase == 3) {
                            switch (getSelectedSlotValue()) {
                                case 0:
                                    setMode(7);
                                    break;
                                case 2:
                                    setMode(8);
                                    break;
                                case 5:
                                    updateScreen();
                                    phase = 3;
                                    commandMax = bufferC.size - 2;
                                    showMessage(getSlotHint());
                                    break;
                                default:
                                    setMode(0);
                                    break;
                            }
                        }
                        return true;
                    case 7:
                        sendMessage(new MenuScreen(getFrameIndex(selectedUnit.kind)));
                        break;
                    case 8:
                        setMode(0);
                        return true;
                    default:
                        break;
                }
                break;
            default:
                switch (key) {
                    case 2:
                        moveY = -1;
                        return false;
                    case 3:
                        moveX = -1;
                        return false;
                    case 4:
                        moveX = 1;
                        return false;
                    case 5:
                        moveY = 1;
                        return false;
                    case 6:
                        if (centerX < Device.imageWidth(107) && centerY < Device.imageHeight(107)) {
                            Board.showMenu();
                            return true;
                        }
                        resetMovement();
                        busy = false;
                        updateView();
                        if (effects != null && selectedUnit != null) {
                            if (selectedUnit != null) {
                                updateScreen();
                            }
                        } else {
                            setMode(2);
                        }
                        return true;
                    case 7:
                        if (Board.overlayMode != 0 && Board.overlayMode == 1) {
                            Board.overlayMode = 3;
                        } else {
                            Board.overlayMode = 1;
                        }
                        return true;
                    case 19:
                        Board.showMenu();
                        return true;
                    case 20:
                        if (Hero.current == null) {
                            scrollX = clampCount;
                            scrollY = corner4Y;
                        } else {
                            scrollX = Hero.current.col * 44 + Hero.current.row * 44 - Device.screenWidth / 2;
                            scrollY = Hero.current.row * 22 - Hero.current.col * 22 - Device.screenHeight / 2;
                        }
                        return true;
                    default:
                        break;
                }
                break;
        }
        return false;
    }

    public static boolean handleSpecialKey(int key) {
        moveX = 0;
        moveY = 0;
        switch (mode) {
            case -2:
                return activeMenu.handleMenuKeyRelease();
            case 2:
                switch (key) {
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        switch (actionMode) {
                            case 1:
                                setMode(3);
                                break;
                            case 2:
                                setMode(Board.isWide() ? 25 : 22);
                                break;
                            case 3:
                                setMode(23);
                                break;
                            case 4:
                                setMode(0);
                                Board.clearBoard();
                                break;
                            default:
                                break;
                        }
                        return true;
                    default:
                        return false;
                }
            default:
                break;
        }
        return false;
    }

    private static void sendMessage(MenuScreen menu) {
        menu.rightCommand = 4101;
        menu.rightCommandLabel = 16516;
        HG.pushScene(menu);
    }

    public static void updateScreen() {
        if (selectedUnit.state != 0 || selectedUnit.menu != null) {
            if (Hero.current != null) {
                setMode(21);
            }
        } else if (!selectedUnit.isReady()) {
            setMode(26);
            return;
        } else {
            switch (selectedUnit.kind) {
                case 0:
                    setMode(23);
                	return;

                case 1:
                    setMode(22);
                	return;

                case 12:
                    setMode(27);
                	return;

                case 2:
                    setMode(28);
                	return;

                case 3:
                    setMode(24);
                	return;
                case 11:
                    setMode(25);
                	return;
                default:
                    setMode(10);
                	return;
            }
        }
    }

    private static int getSpriteIndex(int i) {
        switch (i) {

            case 3: // '\003'
                i = 80;
                break;

            case 4: // '\004'
                i = 81;
                break;

            case 5: // '\005'
                i = 16;
                break;

            case 6: // '\006'
                i = 32;
                break;

            case 7: // '\007'
                i = 65;
                break;

            case 8: // '\b'
                i = 0;
                break;

            case 9: // '\t'
                i = 49;
            
                break;
            case 10: // '\n'
                i = 64;
                break;

            case 12: // '\f'
                i = 1;
                break;

            case 13: // '\r'
                i = 17;
                break;

            case 14: // '\016'
                i = 48;
                break;

            default:
                i = 48;
                break;
        }

        return i;
    }

    private static int getFrameIndex(int i) {
        switch (i) {
            case 0:
                i = 28;
                break;
            case 1:
                i = 27;
                break;
            case 2:
                i = 26;
                break;
            case 3:
                i = 32;
                break;
            case 4:
                i = 24;
                break;
            case 5:
                i = 35;
                break;
            case 6:
                i = 37;
                break;
            case 7:
                i = 33;
                break;
            case 8:
                i = 34;
                break;
            case 9:
            	i = 25;
                break;
            case 10:
            	i = 29;
                break;
            case 11:
            	i = 30;
                break;
            case 12:
            	i = 23;
                break;
            case 13:
                i = 36;
                break;
            case 14:
                i = 38;
                break;
            default:
            	i = 22;
                break;
        }

        return i;
    }

    public static void setBoard(Hero unit) {
        selectedUnit = unit;
        updateScreen();
    }

    public static boolean isActiveBoard(Hero unit) {
        if (mode == 0 || mode == 1 || mode == -1) {
            return false;
        }

        if (selectedUnit == unit)
        {
            return true;
        } else {
            return false;
        }
    }

    public static void updateLayout() {
        int totalRows = Board.level.tilesWide;
        int totalCols = Board.level.tilesHigh;

        // Isometric corners of the map, in scroll coordinates
        clampCount = totalRows * 88 / 2;
        corner1Y = totalRows * 44 / -2;
        corner2X = 0;
        corner2Y = 0;
        corner3X = totalCols * 88 / 2;
        corner3Y = totalCols * 44 / 2;
        corner4X = corner3X + clampCount;
        corner4Y = corner3Y + corner1Y;

        clampCount -= 44;
        corner1Y -= 44;
        corner2X -= 58;
        corner3X -= 44;
        corner3Y -= 11;
        corner4X -= 29;
        corner4Y -= 22;

        int f = corner3Y - Math.max(corner1Y, corner2Y);
        if (f < Device.screenHeight / 2) {
            int diff = Device.screenHeight / 2 - (corner3Y - Math.max(corner2Y, corner4Y));
            corner1Y -= diff;
            corner3Y += diff;
        }

        int g = corner4X - Math.max(clampCount, corner3X);
        if (g < Device.screenWidth / 2) {
            int diff = Device.screenWidth / 2 - (corner4X - Math.max(clampCount, corner3X));
            corner2X -= diff;
            corner4X += diff;
        }

        clampCount -= Device.screenWidth / 2;
        corner2Y -= Device.screenHeight / 2;
        corner3X -= Device.screenWidth / 2;
        corner3Y -= Device.screenHeight;
        corner4X -= Device.screenWidth;
        corner4Y -= Device.screenHeight / 2;

        animStartX = Math.sqrt(
                (clampCount - corner2X) * (clampCount - corner2X) + (corner1Y - corner2Y) * (corner1Y - corner2Y));
        animStartY = Math.sqrt(
                (corner3X - corner2X) * (corner3X - corner2X) + (corner3Y - corner2Y) * (corner3Y - corner2Y));
        animEndY = Math.sqrt(
                (corner3X - corner4X) * (corner3X - corner4X) + (corner3Y - corner4Y) * (corner3Y - corner4Y));
        animEndX = Math.sqrt(
                (clampCount - corner4X) * (clampCount - corner4X) + (corner1Y - corner4Y) * (corner1Y - corner4Y));

        centerX = Device.screenWidth / 4;
        centerY = Device.screenHeight / 4;

        unitSize = Math.max(1, Math.min(Device.screenWidth, Device.screenHeight) * 50 / 750);
        accelStep = Math.max(1, unitSize * 50 / 250);
        decel = Math.max(1, unitSize * 50 / 100);
        scrollStep = 13;
        visibleRows = Math.min((Device.screenHeight - (24 + (Device.imageHeight(107) << 1) + 52)) / 26, 6);
        visibleRows = Math.max(visibleRows, 3);

        if (Hero.current == null) {
            scrollX = clampCount;
            scrollY = corner4Y;
        } else {
            scrollX = Hero.current.col * 44 + Hero.current.row * 44 - Device.screenWidth / 2;
            scrollY = Hero.current.row * 22 - Hero.current.col * 22 - Device.screenHeight / 2;
        }
    }

    private static void resetMovement() {
        layoutMode = moveX = 0;
        lastMode = moveY = 0;
    }

    public static void reset() {
        mode = 0;
        screenStack.removeAllElements();
        activeMenu = null;
        setMode(0);
        effects = null;
        busy = false;
        ability = null;
        showMessage((String) null);
        infoList = null;
    }

    private static boolean processPendingAction() {
        if (frame < 0) {
            return false;
        }
        selectedIndex2 = -1;
        if (choice == -1 && frame == 1 && screenStack.size() == 0) {
            currentWindow = new MapScreen();
            currentWindow.arrowDir = 0;
            currentWindow.setText(Device.loadText(65591), 1, 0, 17, Device.scale(25), Device.scale(25));
            currentWindow.autoCloseDelay = 0;
            screenStack.addElement(currentWindow);
            setMode(36);
            return true;
        }

        if (hasSaved) {
            return false;
        } else if (choice == -1 && frame == 1 && screenStack.size() == 1) {
            enter(false);
            return false;
        }
        
        switch (frame) {
            case 0:
                currentWindow = new MapScreen();
                currentWindow.setText(Device.loadText(65544), 1, 0, 17, Device.scale(25), Device.scale(25));
                currentWindow.autoCloseDelay = 0;
                screenStack.addElement(currentWindow);
                setMode(36);
                return true;

            case 1:
                currentWindow = new MapScreen();
                currentWindow.arrowDir = 0;
                currentWindow.addText(Device.loadText(196623),
                        new int[]{17, -1, -1, 1, 0, Device.scale(25), Device.scale(25)},
                        new int[]{17, -1, -1, 1, 0, Device.scale(30), Device.scale(30)}, cache);
                currentWindow.autoCloseDelay = 0;
                screenStack.addElement(currentWindow);
                currentWindow = new MapScreen();
                currentWindow.arrowDir = 0;
                currentWindow.addText(Device.loadText(65593),
                        new int[]{17, -1, -1, 1, 0, Device.scale(25), Device.scale(25)},
                        new int[]{17, -1, -1, 1, 0, Device.scale(30), Device.scale(30)}, cache);
                
                currentWindow.autoCloseDelay = 0;
                screenStack.addElement(currentWindow);
                setMode(36);
                hasSaved = true;
                return true;

            case 5:
                currentWindow = new MapScreen();
                currentWindow.arrowDir = 2;
                currentWindow.setText(Device.loadText(65623), 1, 0, 17, Device.scale(25), Device.scale(25));
                currentWindow.autoCloseDelay = 0;
                screenStack.addElement(currentWindow);
                setMode(36);
                return true;

            default:
                break;
        }
        return false;
    }

}
