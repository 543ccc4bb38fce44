package unnamed;

import app.engine.HG;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MapScreen {

    private static final int MODE_PLAY = 30;
    private static final int MODE_TYPE_SEL = 31;
    private static final int MODE_UPGRADE = 32;
    private static final int MODE_STORY = 33;
    private static final int MODE_CALLBACK = 34;
    private static final int MODE_TILE_PICK = 35;
    private static final int MODE_VICTORY = 36;

    public static int mode;
    public static int scrollX;
    public static int scrollY;
    private static Vector screenStack;
    private static int centerX;
    private static int centerY;
    private static int scrollStep;
    private static int moveX;
    private static int moveY;
    private static int scrollDelay;
    private static Sprite cursorSprite;
    private static Sprite frameSprite;
    private static double posX;
    private static double posY;
    private static MapView mapView;
    public static DynamicTileLayer tileLayer;
    private static TextScroller infoScroller;
    private static boolean autoScroll;
    private static DynamicTileLayer overlayLayer;
    private static Sprite arrowSprite;
    private static Sprite markerSprite;
    private static int selectedTile;
    private static String levelName;
    public static int chosenTile;
    public static int frame;
    public static boolean callbackDone;
    private static int storyState;
    private static int introStep;
    private static boolean introActive;
    private static int introLength;
    private static int introPage;
    private static int introTimer;
    private static boolean tutorialSeen;
    private static byte[] baseLevels;
    private static byte savedPoints;
    private static byte savedEnergy;
    private static byte savedType;
    private static int typeCursor;
    private static TextScroller storyScroller;

    private TextScroller bar;

    public static boolean onDrag(int x0, int y0, int x1, int y1) {
        switch (mode) {
            case MODE_PLAY:
                if (y0 < y1) {
                    scrollY += Math.abs(y1 - y0);
                } else if (y0 > y1) {
                    scrollY -= Math.abs(y0 - y1);
                }
                if (x0 > x1) {
                    scrollX -= Math.abs(x0 - x1);
                    break;
                }
                if (x0 < x1) {
                    scrollX += Math.abs(x1 - x0);
                }
                break;

            case MODE_UPGRADE: {
                int x_offs = Device.width / 12;
                int str_width = Device.width - 2 * (Device.width / 12);
                x_offs += 10;
                int track_width = Device.width - (x_offs << 1);
                int max_upgrade_exp = Math.min(baseLevels[selectedTile] + (savedPoints < savedEnergy ? savedPoints : savedEnergy), 5);
                Math.max(Device.spacing(1), Device.heightOf(113));
                if (str_width > 240) {
                    x_offs = Device.width / 2 - 120 + 10;
                    track_width = 220;
                }
                int available_exp;
                if ((available_exp = (x0 - x_offs) * max_upgrade_exp / track_width) < 0) {
                    available_exp = 0;
                } else if (available_exp > track_width) {
                    available_exp = track_width;
                }
                int drag_level;
                if ((byte) (drag_level = max_upgrade_exp * available_exp / max_upgrade_exp) < baseLevels[selectedTile]) {
                    drag_level = baseLevels[selectedTile];
                }
                if ((byte) drag_level >= 5 || (byte) drag_level > savedPoints) {
                    drag_level = Math.min(5, savedPoints);
                }
                int drag_delta = drag_level - baseLevels[selectedTile];
                if (savedEnergy >= drag_delta) {
                    Board.energy = (byte) (savedEnergy - drag_delta);
                    Board.upgradePoints = (byte) (savedPoints - drag_delta);
                    Board.levels[selectedTile] = (byte) (baseLevels[selectedTile] + drag_delta);
                }
                break;
            }

            case MODE_VICTORY:
                if (!screenStack.isEmpty()) {
                    MapScreen s = (MapScreen) screenStack.elementAt(0);
                    s.bar.setSpeed(0, y1 - y0);
                    screenStack.setElementAt(s, 0);
                }
                return false;

            default:
                break;
        }
        return false;
    }

    public static boolean onPress(int x, int y, boolean release, boolean tap) {
        switch (mode) {
            case MODE_PLAY: {
                autoScroll = false;
                centerX = x;
                centerY = y;
                int hitIndex = 0;
                checkTileSelection();
                if (tap) {
                    return handleAction(6);
                }
                break;
            }

            case MODE_TYPE_SEL: {
                int total_size = Device.widthOf(104) * LevelPack.options[selectedTile].length;
                total_size += 16;
                int x_offs = (Device.width >> 1) - (total_size >> 1);
                for (int i = 0; i < LevelPack.options[selectedTile].length; i++) {
                    if (isInside(x, y, x_offs + 10 + i * Device.heightOf(104) - Device.spriteOffset(104, 5), Device.height / 2 - Device.heightOf(104) / 2, Device.widthOf(104), Device.heightOf(104))) {
                        typeCursor = i;
                        return false;
                    }
                }
                break;
            }

            case MODE_STORY:
            case MODE_CALLBACK:
                return handleAction(6);

            case MODE_TILE_PICK: {
                // four arrow buttons around the selected tile
                int w = Device.widthOf(166);
                int h = Device.heightOf(166);
                if (isInside(x, y, centerX - w / 2, centerY + Device.spacing(16547, 5) / 2, w, h)) {
                    return handleAction(5);
                }
                if (isInside(x, y, centerX - w / 2, centerY - h + Device.spacing(16548, 5) / 2, w, h)) {
                    return handleAction(2);
                }
                if (isInside(x, y, centerX + Device.spacing(16549, 4) / 2, centerY - h / 2, w, h)) {
                    return handleAction(4);
                }
                if (isInside(x, y, centerX - w + Device.spacing(16550, 4) / 2, centerY - h / 2, w, h)) {
                    return handleAction(3);
                }
                setMode(MODE_PLAY);
                break;
            }

            case MODE_VICTORY:
                if (!screenStack.isEmpty()) {
                    MapScreen s = (MapScreen) screenStack.elementAt(0);
                    s.bar.setSpeed(0, 0);
                    screenStack.setElementAt(s, 0);
                }
                if (release) {
                    return handleAction(6);
                }
                break;

            default:
                break;
        }
        return false;
    }

    public static boolean handleAction(int action) {
        autoScroll = false;
        switch (action) {
            case 8:
                switch (mode) {
                    case MODE_TYPE_SEL:
                        Board.types[selectedTile] = savedType;
                        setMode(MODE_PLAY);
                        return true;
                    case MODE_UPGRADE:
                        restoreState(true);
                        setMode(MODE_PLAY);
                        return true;
                    case MODE_STORY:
                    case MODE_CALLBACK:
                        return true;
                    case MODE_TILE_PICK:
                        setMode(MODE_PLAY);
                        return true;
                    default:
                        HG.postCommand(51);
                        return true;
                }
            default:
                switch (mode) {
                    case MODE_TYPE_SEL:
                        switch (action) {
                            case 3:
                                if (--typeCursor < 0) {
                                    typeCursor = LevelPack.options[selectedTile].length - 1;
                                }
                                return true;
                            case 4:
                                if (++typeCursor > LevelPack.options[selectedTile].length - 1) {
                                    typeCursor = 0;
                                }
                                return true;
                            case 6:
                            case 7:
                                Board.types[selectedTile] = (byte) typeCursor;
                                if (savedType != Board.types[selectedTile]) {
                                    Board.energy--;
                                }
                                setMode(MODE_PLAY);
                                return true;
                            default:
                                break;
                        }
                        break;

                    case MODE_UPGRADE:
                        switch (action) {
                            case 3:
                                if (--Board.levels[selectedTile] >= baseLevels[selectedTile]) {
                                    Board.upgradePoints++;
                                    Board.energy++;
                                } else {
                                    Board.levels[selectedTile] = baseLevels[selectedTile];
                                }
                                return true;
                            case 4:
                                Board.upgradePoints--;
                                Board.energy--;
                                if (Board.upgradePoints >= 0 && Board.energy >= 0 && 5 >= Board.levels[selectedTile] + 1) {
                                    Board.levels[selectedTile]++;
                                } else {
                                    Board.upgradePoints++;
                                    Board.energy++;
                                }
                                return true;
                            case 6:
                            case 7:
                                restoreState(false);
                                setMode(MODE_PLAY);
                                return true;
                            default:
                                break;
                        }
                        break;

                    case MODE_STORY:
                        switch (action) {
                            case 6:
                            case 7:
                                storyScroller = null;
                                Device.playSound(39);
                                setMode(MODE_CALLBACK);
                                return true;
                            default:
                                break;
                        }
                        break;

                    case MODE_CALLBACK:
                        switch (action) {
                            case 6:
                            case 7:
                                if (introActive) {
                                    introStep = 0;
                                    introPage = 1;
                                    introTimer = 0;
                                    if (storyState == 0) {
                                        introLength = 9;
                                    } else {
                                        introLength = 4;
                                    }
                                } else {
                                    if (!Device.isLandscape()) {
                                        Board.reset();
                                    }
                                    if (frame == 1 && !tutorialSeen) {
                                        startTutorial();
                                    } else {
                                        setMode(MODE_PLAY);
                                    }
                                    callbackDone = true;
                                }
                                return true;
                            default:
                                break;
                        }
                        break;

                    case MODE_TILE_PICK:
                        switch (action) {
                            case 2:
                                if (selectedTile >= 0 && Board.upgradePoints > 0 && Board.energy > 0 && !Board.locked[selectedTile] && Board.levels[selectedTile] < 5) {
                                    saveState();
                                    showTitle(Device.getText(65543));
                                    setMode(MODE_UPGRADE);
                                }
                                return true;
                            case 3:
                                if (Board.energy > 0) {
                                    Vector v = new Vector(1);
                                    v.addElement(new int[]{101, 0, 0, 65538, 17});
                                    initOverlay(v, 8, -1, 16515, 4101, -1, 16516);
                                }
                                return true;
                            case 4:
                                if (Board.locked[selectedTile] && Board.energy > 0 && LevelPack.options[selectedTile].length > 1) {
                                    setMode(MODE_TYPE_SEL);
                                    savedType = Board.types[selectedTile];
                                    typeCursor = Board.types[selectedTile];
                                    showTitle(Device.getText(65542));
                                }
                                return true;
                            case 5: {
                                Vector v = new Vector(1);
                                int tileStat;
                                if ((tileStat = tileStatus(selectedTile)) >= 0) {
                                    chosenTile = selectedTile;
                                    String title = Device.getText(65539);
                                    Hashtable subs = new Hashtable(1);
                                    subs.put("level", levelName);
                                    String txt = Device.format(title, subs);
                                    v.addElement(new int[]{101, 0, 0, Device.encodeText(txt), 17});
                                    int n = -1;
                                    for (int i = 0; i < Board.locked.length; i++) {
                                        if (Board.locked[i]) {
                                            n++;
                                        }
                                    }
                                    if (!Device.hasSlots(n)) {
                                        HG.postCommand(50);
                                        return true;
                                    }
                                    initOverlay(v, 2, selectedTile, 16515, 4101, -1, 16516);
                                } else if (tileStat != -2) {
                                    if (tileStat == -4) {
                                        v.addElement(new int[]{101, 0, 0, 65541, 17});
                                        initOverlay(v, 4101, -1, 16515, -1, -1, -1);
                                    } else {
                                        String title = Device.getText(65540);
                                        Hashtable subs = new Hashtable(1);
                                        subs.put("count", String.valueOf(LevelPack.counts[selectedTile]));
                                        String txt = Device.format(title, subs);
                                        v.addElement(new int[]{101, 0, 0, Device.encodeText(txt), 17});
                                        initOverlay(v, 4101, -1, 16515, -1, -1, -1);
                                    }
                                }
                                return true;
                            }
                            default:
                                break;
                        }
                        break;

                    case MODE_VICTORY:
                        switch (action) {
                            case 6:
                            case 7:
                                if (screenStack.size() >= 1) {
                                    screenStack.removeElementAt(0);
                                    if (screenStack.size() != 0) {
                                        MapScreen s = (MapScreen) screenStack.elementAt(0);
                                        s.bar.setVisibleHeight(s.bar.height - Device.height / 4 > 32 ? Device.height / 4 : s.bar.height);
                                        screenStack.setElementAt(s, 0);
                                    }
                                    if (storyState == -1 && frame == 1 && screenStack.size() == 0) {
                                        enter(false);
                                        setMode(MODE_STORY);
                                    } else if (storyState == -1 && chosenTile == 5 && screenStack.size() == 0) {
                                        enter(false);
                                        setMode(MODE_STORY);
                                    } else if (screenStack.size() == 0) {
                                        if (LevelPack.gamePack()) {
                                            HG.startLoading(0, 0, 0x3000);
                                        } else if (frame == 0) {
                                            HG.handleCommand(2, 0);
                                        } else {
                                            setMode(MODE_PLAY);
                                        }
                                    }
                                }
                                return true;
                            default:
                                if (screenStack.isEmpty()) {
                                    return false;
                                }
                                return ((MapScreen) screenStack.elementAt(0)).handleKey(action);
                        }

                    default:
                        switch (action) {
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
                                if (canOpenTile() && selectedTile >= 0 && selectedTile + 56 != 71) {
                                    showTitle(Device.getText(53));
                                    setMode(MODE_TILE_PICK);
                                    return true;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                }
                return false;
        }
    }

    private static void drawCell(Graphics g, int x, int y, int cell, boolean flag) {
        int count = Board.countAt(cell);
        int index = Board.cellAt(cell) >> 16;
        int imageIdx = Board.hints[index];
        int spriteIdx = count > 0 ? Board.icons[index] : 106;
        int rowY = y;
        Device.drawFrame(g, x, y, 104);
        Device.drawFrame(g, x, y + Device.cellHeight(spriteIdx, 16481), 104);
        Device.drawSprite(g, x, rowY, spriteIdx, 16480);
        rowY += Device.cellHeight(spriteIdx, 16480);
        Device.drawSprite(g, x, rowY, spriteIdx, 16481);
        rowY += Device.cellHeight(spriteIdx, 16481);
        Device.drawSprite(g, x, rowY, spriteIdx, 16481);
        rowY += Device.cellHeight(spriteIdx, 16481);
        Device.drawSprite(g, x, rowY, spriteIdx, 16482);
        Device.drawNumber(g, x + Device.cellWidth(spriteIdx, 16481) / 2, rowY + 1, count, 33, 114);
        Device.drawFrame(g, x, y, imageIdx);
    }

    public static void drawSmallCell(Graphics g, int x, int y, int cell, boolean selected) {
        int count = Board.countAt(cell);
        int index = Board.cellAt(cell) >> 16;
        int imageIdx = Board.hints[index];
        int spriteIdx = count > 0 ? Board.icons[index] : 106;
        int frameIdx = selected ? 105 : 104;
        Device.drawFrame(g, x, y, frameIdx);
        Device.drawFrame(g, x, y, spriteIdx);
        Device.drawFrame(g, x, y, imageIdx);
    }

    public static void drawCellWithIcon(Graphics g, int x, int y, int cell, boolean flag, int iconFrame, boolean active) {
        int index = Board.cellAt(cell) >> 16;
        int imageIdx = Board.hints[index];
        int spriteIdx = active ? Board.icons[index] : 106;
        Device.drawFrame(g, x, y, 104);
        Device.drawFrame(g, x, y, spriteIdx);
        Device.drawFrame(g, x, y, imageIdx);
        Device.drawSprite(g, x + Device.widthOf(imageIdx) - Device.widthOf(111) / 2, y + (Device.widthOf(imageIdx) << 1) / 3 + 1, 111, iconFrame);
    }

    private static void drawGrid3(Graphics g, int x, int y, int cell, boolean selected, int length) {
        int count = Board.countAt(cell);
        int index = Board.cellAt(cell) >> 16;
        int imageIdx = Board.hints[index];
        int spriteIdx = count > 0 ? Board.icons[index] : 106;
        int frameIdx = selected ? 105 : 104;
        int cellWidth = Device.cellWidth(spriteIdx, 16478);
        for (int i = 0; i < length + 1; i++) {
            Device.drawFrame(g, x + cellWidth * i, y, frameIdx);
        }
        Device.drawSprite(g, x, y, spriteIdx, 16477);
        int px = x + Device.cellWidth(spriteIdx, 16477);
        for (int i = 0; i < length + 1; i++) {
            Device.drawSprite(g, px, y, spriteIdx, 16478);
            px += cellWidth;
        }
        Device.drawSprite(g, px, y, spriteIdx, 16479);
        Device.drawFrame(g, x, y, imageIdx);
        Device.drawNumber(g, x + (length * cellWidth / 2 + cellWidth) + Device.cellWidth(spriteIdx, 16477), y + Device.cellHeight(spriteIdx, 16478) / 2, count, 3, 114);
    }

    private static void drawGridRow(Graphics g, int x, int y, boolean flag, int length) {
        int cellWidth = Device.cellWidth(106, 16478);
        for (int i = 0; i < length + 1; i++) {
            Device.drawFrame(g, x + cellWidth * i, y, 104);
        }
        Device.drawSprite(g, x, y, 106, 16477);
        int px = x + Device.cellWidth(106, 16477);
        for (int i = 0; i < length + 1; i++) {
            Device.drawSprite(g, px, y, 106, 16478);
            px += cellWidth;
        }
        Device.drawSprite(g, px, y, 106, 16479);
    }

    // draws at the top of the target, the y argument is not used
    private static void drawGridRowAt(Graphics g, int x, int y, boolean flag, int length, int cell) {
        int index = Board.cellAt(cell) >> 16;
        int spriteIdx = Board.icons[index];
        int cellWidth = Device.cellWidth(spriteIdx, 16478);
        for (int i = 0; i < length + 1; i++) {
            Device.drawFrame(g, x + cellWidth * i, 0, 104);
        }
        Device.drawSprite(g, x, 0, spriteIdx, 16477);
        int px = x + Device.cellWidth(spriteIdx, 16477);
        for (int i = 0; i < length + 1; i++) {
            Device.drawSprite(g, px, 0, spriteIdx, 16478);
            px += cellWidth;
        }
        Device.drawSprite(g, px, 0, spriteIdx, 16479);
    }

    private static void drawGridCells(Graphics g, int x, int y, int cell, boolean flag, int length, int iconFrame, boolean flag2) {
        int count = Board.countAt(cell);
        int index = Board.cellAt(cell) >> 16;
        int imageIdx = Board.hints[index];
        int cellWidth = Device.cellWidth(106, 16478);
        for (int i = 0; i < length + 1; i++) {
            Device.drawFrame(g, x + cellWidth * i, y, 104);
        }
        Device.drawSprite(g, x, y, 106, 16477);
        int px = x + Device.cellWidth(106, 16477);
        for (int i = 0; i < length + 1; i++) {
            Device.drawSprite(g, px, y, 106, 16478);
            px += cellWidth;
        }
        Device.drawSprite(g, px, y, 106, 16479);
        Device.drawFrame(g, x, y, imageIdx);
        if (iconFrame != -1) {
            Device.drawSprite(g, x + Device.widthOf(imageIdx) - Device.widthOf(111) / 2, y + (Device.widthOf(imageIdx) << 1) / 3 + 1, 111, iconFrame);
        }
        Device.drawNumber(g, x + (length * cellWidth / 2 + cellWidth) + Device.cellWidth(106, 16477), y + Device.cellHeight(106, 16478) / 2, count, 3, 114);
    }

    private static void drawTripleCell(Graphics g, int x, int y, int cell, boolean flag, int length) {
        int count = Board.countAt(cell);
        int index = Board.cellAt(cell) >> 16;
        int imageIdx = Board.hints[index];
        int spriteIdx = count > 0 ? Board.icons[index] : 106;
        int cellWidth = Device.cellWidth(spriteIdx, 16478);
        for (int i = 0; i < 3; i++) {
            Device.drawFrame(g, x + cellWidth * i, y, 104);
        }
        Device.drawSprite(g, x, y, spriteIdx, 16477);
        int px = x + Device.cellWidth(spriteIdx, 16477);
        for (int i = 0; i < 3; i++) {
            Device.drawSprite(g, px, y, spriteIdx, 16478);
            px += cellWidth;
        }
        Device.drawSprite(g, px, y, spriteIdx, 16479);
        Device.drawNumber(g, x + (cellWidth << 1) / 2 + Device.cellWidth(spriteIdx, 16477), y + Device.cellHeight(spriteIdx, 16478) / 2, count, 3, 114);
        Device.drawFrame(g, x + (cellWidth << 1), y, imageIdx);
    }

    private static void drawTripleCellAlt(Graphics g, int x, int y, int cell, boolean flag, int length) {
        int count = Board.countAt(cell);
        int index = Board.cellAt(cell) >> 16;
        int imageIdx = Board.hints[17];
        int spriteIdx = count > 0 ? Board.icons[index] : 106;
        int cellWidth = Device.cellWidth(spriteIdx, 16478);
        for (int i = 0; i < 3; i++) {
            Device.drawFrame(g, x + cellWidth * i, y, 104);
        }
        Device.drawSprite(g, x, y, spriteIdx, 16477);
        int px = x + Device.cellWidth(spriteIdx, 16477);
        for (int i = 0; i < 3; i++) {
            Device.drawSprite(g, px, y, spriteIdx, 16478);
            px += cellWidth;
        }
        Device.drawSprite(g, px, y, spriteIdx, 16479);
        Device.drawNumber(g, x + (cellWidth << 1) / 2 + Device.cellWidth(spriteIdx, 16477), y + Device.cellHeight(spriteIdx, 16478) / 2, count, 3, 114);
        Device.drawFrame(g, x + (cellWidth << 1), y, imageIdx);
    }

    public static void drawBar(Graphics g, int x, int y, int cell, int max, boolean selected, int width) {
        if (max == 0) {
            return;
        }
        y += 3;
        int min = Math.min(Board.countAt(cell), max);
        int index = Board.cellAt(cell) >> 16;
        int color = Board.barColors[index];
        Device.drawFrameScaled(g, x, y, width, selected ? 95 : 94);
        width -= 4;
        int filled;
        if ((filled = min * width / max) == width) {
            drawRepeatedBar(g, x, y, width, color);
            return;
        }
        if (filled > 0) {
            drawRepeatedBar(g, x, y, filled, color);
            if (width - filled - 2 > 0) {
                drawRepeatedBar(g, x + filled + 2, y, width - filled - 2, 96);
                return;
            }
        } else {
            drawRepeatedBar(g, x, y, width, 96);
        }
    }

    public static void drawBarTicks(Graphics g, int x, int y, int cell, int max, boolean selected, int width) {
        y += 3;
        int min = Math.min(Board.countAt(cell), max);
        int index = Board.cellAt(cell) >> 16;
        int color = Board.barColors[index];
        Device.drawFrameScaled(g, x, y, width, selected ? 95 : 94);
        width -= 4;
        if (min == max) {
            drawRepeatedBar(g, x, y, width, color);
            for (int i = 1; i < min; i++) {
                Device.drawSprite(g, x + i * (width / min), y, color, 16476);
            }
            return;
        }
        if (min > 0) {
            int filled = min * width / max / min * min;
            drawRepeatedBar(g, x, y, filled, color);
            for (int i = 1; i < min; i++) {
                Device.drawSprite(g, x + i * (filled / min), y, color, 16476);
            }
            if (width - filled - 2 > 0) {
                drawRepeatedBar(g, x + filled + 2, y, width - filled - 2, 96);
            }
            for (int i = 1; i < max - min; i++) {
                Device.drawSprite(g, x + filled + i * (width / max), y, 96, 16476);
            }
            return;
        }
        drawRepeatedBar(g, x, y, width, 96);
        for (int i = 1; i < max; i++) {
            Device.drawSprite(g, x + i * (width / max), y, 96, 16476);
        }
    }
}
