package unnamed;

public final class MapScreen {

    public static int mode;

    public static int scrollX;
    public static int scrollY;

    private static MapScreen activeMenu;

    /** Center coordinates for several operations. */
    private static int centerX;
    private static int centerY;

    private static int lastMode;

    private static Panel ability;

    private static Effects effects;
    public static Hero selectedUnit;

    private static boolean busy;

    private static int[] choiceIndices;

    private static int baseY;

    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;

    private static int extraRows;
    private static int scrollOffset;

    /** Upper bound of the scroll offset. */
    private static int maxScroll;

    public static IntList itemList;

    private static IntList bufferC;

    private static int phase;

    private static int commandMax;

    /** This index is pointing to the selected row of the open panel. */
    private static int index;

    /** Distance scrolled per drag step. */
    private static int scrollStep;

    public static boolean handleClick(int x, int y, boolean touch, boolean viewport) {

        busy = false;

        effects = null;
        ability = null;

        if (bufferC.size > 0 && touch) {

            int first;

            if (bufferC.size != 1) {
                first = panelX + 20;
            } else {
                first = panelX + panelWidth - 20;
            }

            int offset = (panelWidth - 40) / Math.max(bufferC.size - 1, 1);

            int startX = first - Device.widthOf(160) / 2;

            for (int i = 0; i < bufferC.size; i++) {

                if (!MapScreen.isInside(x, y, startX + offset * i, baseY + Device.offsetOf(160, 6)
                        - Device.heightOf(bufferC.get(i)), Device.widthOf(bufferC.get(i)), Device.heightOf(bufferC.get(i)))) {
                    continue;
                }

                commandMax = i;

                phase = 3;

                return MapScreen.handleKey(6, false);
            }
        }

        switch (mode) {
            case 3:
            case 5:
            case 10:
            case 21:
            case 25:
            case 26:
            case 27:
                if (x < panelX && y > panelY && y < panelY + panelHeight && touch) {
                    return MapScreen.handleKey(3, false);
                }

                if (x > panelX + panelWidth && y > panelY && y < panelY + panelHeight && touch) {
                    return MapScreen.handleKey(4, false);
                }

                if (y < panelY && x > panelX && x < panelX + panelWidth && touch) {
                    return MapScreen.handleKey(2, false);
                }

                if (y > panelY + panelHeight && x > panelX && x < panelX + panelWidth && touch) {
                    return MapScreen.handleKey(5, false);
                }

                break;
            default:
                break;
        }

        switch (mode) {
            case -2:
                activeMenu.bar.setOffset(0, 0);

                if (touch) {
                    return activeMenu.handleMenuKey(6);
                }

                break;
            case 2: {
                int w = Device.widthOf(165);
                int h = Device.heightOf(165);

                // Top part...
                if (MapScreen.isInside(x, y, MapScreen.centerX - w / 2, MapScreen.centerY - h
                        + Device.gapOf(16542, 5) / 2, w, h)) {
                    MapScreen.handleKey(2, false);

                    return MapScreen.handleSpecialKey(2);
                }

                // Bottom part...
                if (MapScreen.isInside(x, y, MapScreen.centerX - w / 2,
                        MapScreen.centerY + Device.gapOf(16546, 5) / 2, w, h)) {
                    MapScreen.handleKey(5, false);

                    return MapScreen.handleSpecialKey(5);
                }

                // Left part...
                if (MapScreen.isInside(x, y, MapScreen.centerX - w + Device.gapOf(16543, 4) / 2,
                        MapScreen.centerY - h / 2, w, h)) {
                    MapScreen.handleKey(3, false);

                    return MapScreen.handleSpecialKey(3);
                }

                // Right part...
                if (MapScreen.isInside(x, y, MapScreen.centerX + Device.gapOf(16544, 5) / 2,
                        MapScreen.centerY - h / 2, w, h)) {
                    MapScreen.handleKey(4, false);

                    return MapScreen.handleSpecialKey(4);
                }

                // Reset if clicked anywhere else.
                MapScreen.setMode(0);

                break;
            }
            case 3:
            case 5:

                if (x > panelX && x < panelX + panelWidth && y > panelY && y < panelY + panelHeight && touch) {
                    return MapScreen.handleKey(6, false);
                }

                if (touch) {
                    MapScreen.setMode(0);
                }

                return true;
            case 10:
            case 26:
            case 27: {

                int startY = panelY;

                startY += drawLeftCap(null, panelX, startY, panelWidth);

                int max = drawRightCap(null, panelX, startY, panelWidth);

                // Top y values of the two rows.
                int firstMin = startY;
                int secondMin = startY + max;

                int oldIndex = MapScreen.index;

                if (touch && isInside(x, y, panelX, firstMin, panelWidth, max)) {
                    MapScreen.index = 0;
                } else if (touch && isInside(x, y, panelX, secondMin, panelWidth, max)) {
                    MapScreen.index = 1;
                }

                if (touch) {
                    int newValue;

                    int min = panelX + 10;

                    min += 26;

                    // Width of the draggable area.
                    int w = panelWidth - (min - panelX) - 6;

                    if (MapScreen.index != 0) {
                        w -= 24;
                    }

                    int distance = x - min;

                    if (MapScreen.index == 0 && oldIndex == MapScreen.index) {

                        int maxValue = MapScreen.selectedUnit.maxLevel();
                        int oldValue;
                        newValue = oldValue = MapScreen.selectedUnit.currentLevel();

                        if (x >= panelX + 10 && x <= min) {
                            MapScreen.selectedUnit.commit();

                            Device.requestRedraw(30);

                            return true;
                        }

                        if (x >= min + w && x <= min + w + 6) {
                            newValue = maxValue;
                        }

                        // Position on the slider picks the value.
                        if (x > min && x < min + w) {
                            newValue = (MapScreen.selectedUnit.maxLevel() + 1) * (w * distance / 100) / 100 + 1;
                        }

                        if (newValue == oldValue) {
                            return true; // No change in value...
                        }

                        if (newValue > oldValue) {
                            while (newValue-- > oldValue) {
                                MapScreen.selectedUnit.loseOne();
                                MapScreen.selectedUnit.gainOne();
                            }

                            Device.requestRedraw(30);

                            return true;
                        }

                        if (newValue < oldValue) {
                            while (newValue++ < oldValue) {
                                MapScreen.selectedUnit.refillOne();
                            }

                            Device.requestRedraw(30);

                            return true;
                        }
                    }

                    if (MapScreen.index == 1 && oldIndex == MapScreen.index) {

                        int level = MapScreen.selectedUnit.currentLevel();
                        int oldValue;
                        newValue = oldValue = MapScreen.selectedUnit.currentValue();

                        if (x >= panelX + 10 && x <= min) {
                            MapScreen.selectedUnit.setValues(Math.max(MapScreen.selectedUnit.currentValue()
                                    + MapScreen.selectedUnit.extraValue() - MapScreen.selectedUnit.capacity(), 0),
                                    MapScreen.selectedUnit.capacity());

                            return true;
                        }

                        if (x >= min + w && x <= min + w + 24 + 6) {
                            MapScreen.selectedUnit.setValues(MapScreen.selectedUnit.limit(), Math.min(
                                    MapScreen.selectedUnit.currentValue() + MapScreen.selectedUnit.extraValue()
                                            - MapScreen.selectedUnit.limit(), 0));

                            return true;
                        }

                        // Position on the slider picks the value.
                        if (x > min && x < min + w) {
                            newValue = distance / (w / level) + 1;
                        }

                        if (newValue == oldValue) {
                            return true; // No change.
                        }

                        if (newValue > oldValue) {

                            if (newValue > MapScreen.selectedUnit.limit()) {
                                newValue = MapScreen.selectedUnit.limit();
                            }

                            while (newValue-- > oldValue) {
                                MapScreen.selectedUnit.setValues(MapScreen.selectedUnit.currentValue() + 1,
                                        MapScreen.selectedUnit.extraValue() - 1);
                            }

                            Device.requestRedraw(30);

                            return true;
                        }
                        if (newValue < oldValue) {

                            if (level - newValue > MapScreen.selectedUnit.capacity()) {
                                newValue = level - MapScreen.selectedUnit.capacity();
                            }

                            while (newValue++ < oldValue) {
                                MapScreen.selectedUnit.setValues(MapScreen.selectedUnit.currentValue() - 1,
                                        MapScreen.selectedUnit.extraValue() + 1);
                            }

                            Device.requestRedraw(30);

                            return true;
                        }
                    }
                }

                break;
            }
            case 21: {

                int startY = panelY;

                startY += drawLeftCap(null, panelX, startY, panelWidth);

                int max = drawRightCap(null, panelX, startY, panelWidth);

                int firstMin = startY;
                int secondMin = startY + max;

                if (touch && isInside(x, y, panelX, firstMin, panelWidth, max)) {
                    MapScreen.index = 0;
                    break;
                }

                if (touch && isInside(x, y, panelX, secondMin, panelWidth, max)) {
                    MapScreen.index = 1;
                }

                break;
            }
            case 25:
                if (touch) {

                    int startY = panelY;

                    int h = drawRightCap(null, panelX, panelY, panelWidth);

                    startY += drawLeftCap(null, panelX, panelY, panelWidth);
                    startY += h;
                    startY += drawEndCap(null, panelX, panelY, panelWidth);

                    int first = MapScreen.scrollOffset / 26;
                    int min = Math.min(first + MapScreen.extraRows + 1, MapScreen.itemList.size);

                    int clicked = -1;

                    // Only handle visible items...
                    for (int row = first; row < min; row++) {
                        if (y >= startY - MapScreen.scrollOffset + row * 26
                                && y <= startY - MapScreen.scrollOffset + row * 26 + 26) {

                            clicked = row;
                        }
                    }

                    // A click on the already selected row adjusts its amount.
                    if (MapScreen.index == clicked) {
                        int left = panelX + 10;

                        left += 54;

                        int w = panelWidth - (left - panelX) - 6;

                        if (x >= panelX + 10 && x <= left) {
                            while (Bank.decrease(MapScreen.itemList.get(MapScreen.index))) {
                            }
                        }

                        if (x >= left + w && x <= left + w + 6) {
                            while (Bank.increase(MapScreen.itemList.get(MapScreen.index))) {
                            }
                        }

                        int distance = x - left;

                        if (x > left && x < left + w) {

                            // Amount proportional to the position on the slider.
                            int amount = Bank.maxAmount * (w * distance / 100) / 100;
                            int oldAmount = Bank.getAmount(MapScreen.itemList.get(MapScreen.index));

                            if (amount > oldAmount) {
                                while (amount != oldAmount
                                        && Bank.increase(MapScreen.itemList.get(MapScreen.index))) {

                                    oldAmount = Bank.getAmount(MapScreen.itemList.get(MapScreen.index));
                                }
                            } else if (amount < oldAmount) {
                                while (amount != oldAmount
                                        && Bank.decrease(MapScreen.itemList.get(MapScreen.index))) {

                                    oldAmount = Bank.getAmount(MapScreen.itemList.get(MapScreen.index));
                                }
                            }
                        }
                    } else {
                        MapScreen.index = clicked; // Menu item selected. Update index.
                    }
                }

                break;
            default:
                MapScreen.centerX = x;
                MapScreen.centerY = y;

                MapScreen.busy = false;

                updateDialog();

                if (viewport && touch) {
                    return MapScreen.handleKey(6, false);
                }

                break;
        }

        return false;
    }

    /**
     * Handles a drag from (oldX, oldY) to (x, y) according to the current mode.
     */
    public static boolean handleDrag(int x, int y, int oldX, int oldY) {

        busy = false;

        effects = null;
        ability = null;

        switch (mode) {
            case -2:
                activeMenu.bar.setOffset(0, oldY - y);

                return false;
            case -1:
                return true;
            case 3:
            case 5:
                return true;
            case 10:
            case 26:
            case 27:
                if (x < oldX) {

                    if (index == 0) {
                        selectedUnit.refillOne();
                        Device.requestRedraw(30);
                    } else if (selectedUnit.currentValue() > 0
                            && selectedUnit.extraValue() < selectedUnit.capacity()) {
                        selectedUnit.setValues(selectedUnit.currentValue() - 1, selectedUnit.extraValue() + 1);
                        Device.requestRedraw(30);
                    }

                    return true;
                }
                if (x > oldX) {

                    if (index == 0) {
                        selectedUnit.loseOne();
                        selectedUnit.gainOne();
                        Device.requestRedraw(30);
                    } else if (selectedUnit.extraValue() > 0
                            && selectedUnit.currentValue() < selectedUnit.limit()) {
                        selectedUnit.setValues(selectedUnit.currentValue() + 1, selectedUnit.extraValue() - 1);
                        Device.requestRedraw(30);
                    }

                    return true;
                }
                break;
            case 21:
                if (x > oldX) {
                    return handleKey(4, false);
                }
                if (x < oldX) {
                    return handleKey(3, false);
                }
                break;
            case 22:
                if (y < oldY) {
                    scrollOffset = Math.min(maxScroll, scrollOffset + scrollStep);
                    break;
                }
                if (y > oldY) {
                    scrollOffset = Math.max(0, scrollOffset - scrollStep);
                }
                break;
            case 25:
                if (x > oldX) {
                    return handleKey(4, true);
                }
                if (x < oldX) {
                    return handleKey(3, true);
                }
                break;
            default:
                if (y < oldY) {
                    scrollY += Math.abs(oldY - y);
                    centerY -= Math.abs(oldY - y);
                } else if (y > oldY) {
                    scrollY -= Math.abs(y - oldY);
                    centerY += Math.abs(y - oldY);
                }

                if (x > oldX) {
                    scrollX -= Math.abs(x - oldX);
                    centerX += Math.abs(oldX - x);
                    break;
                }
                if (x < oldX) {
                    scrollX += Math.abs(oldX - x);
                    centerX -= Math.abs(oldX - x);
                }

                break;
        }

        return false;
    }
}
