/*
 * Runs two map views and the windows shown over them, all through one static mode value. A level's
 * isometric map uses modes -2 through 29: paint draws it, and handleKey, handleKeyRelease,
 * handleClick, handleDrag and updateMode drive it. A campaign map of sixteen region images uses
 * modes 30 through 36: paintCampaign draws it, and update, onPress, onDrag and handleAction drive
 * it. All of these share static state: scroll offset, cursor position and speed, the selected
 * unit, object or tile, panel geometry and the slot row. setMode and drawPopup fill in that state,
 * and the draw and click code then read it. MapScreen instances are text windows queued in
 * screenStack, each with its own TextScroller, scroll target and close delay, and they are shown
 * front first.
 */
package unnamed;

import app.engine.HG;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MapScreen
{
    /**
     * Screen mode read by every draw and input method. -2 shows activeMenu; -1 makes clampToBounds
     * return early and handleKey ignore keys; 0 through 29 belong to the level map; 30 through 36
     * (the MODE_ constants) belong to the campaign map. Apart from reset, every write goes through
     * setMode, which also records prevMode and prepares the new mode.
     */
    public static int mode;
    /**
     * Mode before the last setMode call. The back key in modes 7, 8 and 9 returns to it, and
     * setMode(21) keeps selectedIndex when prevMode is already 21.
     */
    private static int prevMode;
    /**
     * Top-left of the view in map pixels. A map point appears on screen at its map position minus
     * scrollX and scrollY; computeCell and selectTileAt undo this by adding or subtracting them.
     */
    public static int scrollX;
    public static int scrollY;
    /**
     * Queue of MapScreen windows. pushScreen and the story code append to it; popScreen and the
     * MODE_WINDOWS fire action take element 0, so windows appear in the order they were added.
     */
    private static Vector screenStack;
    /**
     * Window shown in mode -2. popScreen takes it from the front of screenStack and hands the
     * previous one to LevelPack.release.
     */
    private static MapScreen activeMenu;
    /**
     * Cursor position in screen pixels. Clicks set it directly; applyMotion moves it by the
     * velocity.
     */
    private static int centerX;
    private static int centerY;
    /**
     * Cursor speed in pixels per applyMotion call, built up by accelStep and worn down by decel.
     */
    private static int velocityX;
    private static int velocityY;
    /**
     * Held direction on each axis, as -1, 0 or 1. Every handleKey and key-release call clears both
     * before setting the one the key asks for.
     */
    private static int moveX;
    private static int moveY;
    /**
     * Output of computeCell: the map column and row under the last point it was given.
     */
    private static int cellX;
    private static int cellY;
    /**
     * Parallel lists filled by resetSelection: a buildable kind, and at the same index the highest
     * grade unlocked for it.
     */
    private static IntList buildKinds;
    private static IntList buildTopGrades;
    /**
     * Four corners of the allowed scroll area in scroll coordinates. updateLayout sets them, and
     * clampToBounds walks them in the order 1, 2, 3, 4.
     */
    private static int corner1X;
    private static int corner1Y;
    private static int corner2X;
    private static int corner2Y;
    private static int corner3X;
    private static int corner3Y;
    private static int corner4X;
    private static int corner4Y;
    /**
     * Lengths of edges 1-2, 2-3, 3-4 and 4-1. clampToBounds uses them to turn a cross product into
     * a distance in pixels.
     */
    private static double edge1Length;
    private static double edge2Length;
    private static double edge3Length;
    private static double edge4Length;
    /**
     * Position in buildKinds and the grade chosen in the mode 3 build popup. The grade stays
     * between 0 and the kind's entry in buildTopGrades.
     */
    private static int buildKindIndex;
    private static int buildGrade;
    /**
     * Arm of the mode 2 radial menu picked by the last direction key: 1 up, 3 left, 2 right, 4
     * down, 0 none. handleKeyRelease turns it into a mode change.
     */
    private static int actionMode;
    /**
     * Selection made by selectCell, selectTileAt or a panel switch. drawSelectedUnit and the
     * panels read it, and most input handlers clear the tile and object first.
     */
    private static Tile selectedTile;
    private static MapObject selectedObject;
    public static Hero selectedUnit;
    /**
     * Hint text shown in the bottom box by drawMessageBox. showMessage(null) sets it to null,
     * which hides the box.
     */
    private static TextScroller messageBox;
    /**
     * Set once the cursor has stopped and the hint and selection for that spot are worked out, so
     * updateMode and checkSelection do that work once per stop. Movement, clicks, drags and the
     * fire key clear it.
     */
    private static boolean busy;
    /**
     * Placement preview that follows the cursor's cell in modes 4 and 6; the fire key confirms or
     * drops it.
     */
    private static Animator animator;
    /**
     * Hero whose getSlots filled choiceIndices. It is confirmed when the chain of placements ends
     * and cancelled on key 8.
     */
    private static Hero activeBoard;
    /**
     * Choices offered in mode 5 and the index of the one shown; left and right wrap around the
     * array.
     */
    private static int[] choiceIndices;
    private static int choiceIndex;
    /**
     * Y of the slot row as drawSlots last drew it, kept so handleClick can hit-test the slots in
     * the same place.
     */
    private static int baseY;
    /**
     * Panel rectangle. setMode sets it for the panel modes and drawPopup for the popups; the panel
     * drawers and handleClick read it back.
     */
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;
    /**
     * Rows the scrolled lists show, min(visibleRows, list size), set on entering modes 22 and 25.
     */
    private static int extraRows;
    /**
     * Scroll of the lists in pixels, from 0 to maxScroll, with rows 26 pixels apart.
     */
    private static int scrollOffset;
    private static int maxScroll;
    /**
     * Entries for the goods list (mode 22) and the trade list (mode 25). Each value goes through
     * GameState.getEntry before it is drawn.
     */
    public static IntList infoList;
    public static IntList itemList;
    /**
     * Parallel lists for the slot row under a panel: the icon (160 or 161) and the action value.
     * getSelectedSlotValue passes on the value only for icon 160.
     */
    private static IntList slotIcons;
    private static IntList slotValues;
    /**
     * Where the panel cursor is: 1 on the panel's rows, 3 on the slot row. drawSlots highlights a
     * slot only in phase 3.
     */
    private static int phase;
    /**
     * Slot under the cursor; addSlot moves it to each new slot.
     */
    private static int selectedSlot;
    /**
     * Row under the cursor in phase 1. The trade list sets it to -1 while the slot row is active.
     */
    private static int selectedIndex;
    /**
     * Last row index that can be selected in phase 1.
     */
    private static int cursorMax;
    /**
     * Cell bounds of the view, clamped to the board by updateViewBounds.
     */
    public static int lastVisibleCol;
    public static int firstVisibleRow;
    public static int firstVisibleCol;
    public static int lastVisibleRow;
    /**
     * Number of list rows that fit on screen, between 3 and 6, set by updateLayout.
     */
    private static int visibleRows;
    /**
     * Motion tuning derived from screen size, set by updateLayout and initMap. unitSize caps the
     * speed, accelStep is added per call while a key is held, and decel is removed per call once
     * it is released. scrollStep moves lists and window text.
     */
    private static int unitSize;
    private static int accelStep;
    private static int decel;
    private static int scrollStep;
    /**
     * Multiplier for vertical acceleration and top vertical speed: 1, 3 or 4. clampToBounds sets
     * it from where the view sits relative to the bounds.
     */
    private static int verticalSpeedFactor;
    /**
     * Campaign region under the cursor as an index 0 to 15 (image number minus 56), or -1 for
     * none.
     */
    private static int selectedRegion;
    /**
     * Name text of that region, used by the dialogs and by the enter menu.
     */
    private static String pendingText;
    /**
     * Region last hit by hitTestTile, and the lift timer. The timer resets to 10 on a new region
     * and is halved by update while a region is selected, so the tile rises over a few frames.
     */
    private static int lastRegion;
    private static int liftCountdown;
    /**
     * Region picked for entering in the tile pick menu. A value of 5 sends the end of the window
     * queue into the event.
     */
    public static int chosenTile;
    /**
     * Story progress, read by processPendingAction and the window queue. Steps 0, 1 and 5 have
     * windows.
     */
    public static int storyStep;
    /**
     * Set once the campaign event has finished; enter(true) clears it.
     */
    public static boolean eventDone;
    /**
     * Outcome of the event: -1 before one is rolled, then 0 or 1. It picks the final frame, the
     * dialog and the reward.
     */
    private static int choice;
    /**
     * Bounce state of the event sprite: offset from eventBaseY (negative is up), velocity,
     * gravity, and a frame counter that cycles 0 to 9 in steps that shrink at each landing.
     */
    private static int eventBaseY;
    private static int eventOffsetY;
    private static boolean eventBouncing;
    private static int eventFrame;
    private static int eventFrameStep;
    private static int jumpSpeed;
    private static int gravity;
    private static int jumpVelocity;
    /**
     * Region whose marker blinks after an event reward, and how many updates remain. update resets
     * barIndex to 0 when the count runs out.
     */
    private static int barIndex;
    private static int barCount;
    /**
     * Set once the step-1 story windows are queued, so processPendingAction does not queue them
     * again.
     */
    private static boolean hasSaved;
    /**
     * Snapshot of levels, moves and tokens taken by saveState before an upgrade and restored on
     * cancel. savedType holds the region's choice from before type selection.
     */
    private static byte[] savedLevels;
    private static byte savedTokens;
    private static byte savedMoves;
    private static byte savedType;
    /**
     * Campaign scroll bounds, set by initMap and enforced by clampScroll.
     */
    private static int scrollMinX;
    private static int scrollMaxX;
    private static int scrollMinY;
    private static int scrollMaxY;
    /**
     * Slot under the cursor in the type selection popup.
     */
    private static int typeCursor;
    /**
     * Message that paintMessage shows on the campaign map; hitTestTile clears it on every call.
     */
    private static TextScroller dialogBox;
    /**
     * Window the story code built most recently, before queueing it.
     */
    private static MapScreen currentWindow;
    /**
     * Dictionary from Device.createKeyNames. It is passed to addText so key entries in story texts
     * are substituted.
     */
    private static Hashtable keyNames;
    /**
     * The window's own text. It is created on the first showMessage, addText or fillPanel call, so
     * a window with no text has a null scroller.
     */
    private TextScroller scroller;
    /**
     * Arrow frame drawn on the window's top edge; -1 draws none.
     */
    private int arrowDir;
    /**
     * Scroll position where the window starts, and the anchor it moves to while shown. -1 means
     * unset, and popScreen replaces it with the current scroll.
     */
    private int savedLeft;
    private int savedTop;
    private int anchorX;
    private int anchorY;
    /**
     * Value of HG.timeMs when popScreen showed the window.
     */
    private int openedAt;
    /**
     * How long the window stays before keys or clampToBounds may close it. It is 0 until set or
     * until popScreen gives it defaultCloseDelay.
     */
    private int autoCloseDelay;
    /**
     * Second TextScroller argument used for windows; the hint box passes the font height in that
     * place.
     */
    private static int gridSize = 64;
    /**
     * Close delay that popScreen gives a window with a scroll position set but no delay of its
     * own.
     */
    private static int defaultCloseDelay = 1500;

    private static final int MODE_PLAY = 30;
    private static final int MODE_TYPE_SEL = 31;
    private static final int MODE_UPGRADE = 32;
    private static final int MODE_STORY = 33;
    private static final int MODE_EVENT = 34;
    private static final int MODE_TILE_PICK = 35;
    private static final int MODE_WINDOWS = 36;

    static
    {
        selectedRegion = -1;
        pendingText = "";
        lastRegion = -1;
        liftCountdown = 0;
        chosenTile = 0;
        storyStep = 0;
        eventDone = false;
        choice = -1;
        eventBaseY = 0;
        eventOffsetY = 0;
        eventBouncing = false;
        eventFrame = 0;
        eventFrameStep = 0;
        // Bounce start speed and pull per update; enter sets the speed to 30 before each event.
        jumpSpeed = 40;
        gravity = 2;
        jumpVelocity = 0;
        barIndex = -1;
        barCount = 0;
        hasSaved = false;
        savedLevels = null;
        savedTokens = 0;
        savedMoves = 0;
        savedType = 0;
        scrollMinX = 0;
        scrollMaxX = 0;
        scrollMinY = 0;
        scrollMaxY = 0;
        typeCursor = 0;
        dialogBox = null;
        currentWindow = null;
        keyNames = null;
        // The containers are created once here; the code below only clears and refills them, never
        // replaces them.
        screenStack = new Vector();
        buildKinds = new IntList();
        buildTopGrades = new IntList();
        selectedTile = null;
        selectedObject = null;
        selectedUnit = null;
        busy = false;
        animator = null;
        activeBoard = null;
        choiceIndices = null;
        choiceIndex = 0;
        baseY = 0;
        slotIcons = new IntList();
        slotValues = new IntList();
        verticalSpeedFactor = 1;
    }

    public MapScreen()
    {
        // All four positions start at -1, the unset marker. popScreen tests for it with a sum of
        // -4 and replaces it with the current scroll.
        this.arrowDir = -1;
        this.savedLeft = -1;
        this.savedTop = -1;
        this.anchorX = -1;
        this.anchorY = -1;
        this.autoCloseDelay = 0;
    }

    // Keeps the camera inside the quadrilateral spanned by the four corners.
    public static void clampToBounds()
    {
        switch (mode)
        {
            // In mode -2 the scroll glides from the window's start position to its anchor over
            // autoCloseDelay, using Device.interpolate with the elapsed time.
            case -2:
            {
                MapScreen active = activeMenu;
                int elapsed = HG.timeMs - active.openedAt;
                scrollX = Device.interpolate(1, active.savedLeft, active.anchorX, elapsed, active.autoCloseDelay);
                scrollY = Device.interpolate(1, active.savedTop, active.anchorY, elapsed, active.autoCloseDelay);
                // A window with no text closes itself once the delay has passed. A window with
                // text waits for a key in its own handleKey.
                if ((elapsed > active.autoCloseDelay) && (active.scroller == null))
                {
                    popScreen();
                }
                break;
            }
            // Mode -1 leaves the scroll unclamped.
            case -1:
                return;
            case 0:
            case 1:
                // In plain map modes, a queued window opens as soon as this runs.
                if (!screenStack.isEmpty())
                {
                    popScreen();
                }
                break;
            default:
                break;
        }
        // Each side value is the cross product of an edge with the vector from that edge's first
        // corner to the scroll point; a positive value counts as outside that edge. Example: with
        // corner 1 at (0,0), corner 2 at (10,0) and the point at (5,3), side1 = 3*10 - 5*0 = 30,
        // so the point is outside edge 1.
        int side1 = (scrollY - corner1Y) * (corner2X - corner1X) - (scrollX - corner1X) * (corner2Y - corner1Y);
        int side2 = (scrollY - corner2Y) * (corner3X - corner2X) - (scrollX - corner2X) * (corner3Y - corner2Y);
        int side3 = (scrollY - corner3Y) * (corner4X - corner3X) - (scrollX - corner3X) * (corner4Y - corner3Y);
        int side4 = (scrollY - corner4Y) * (corner1X - corner4X) - (scrollX - corner4X) * (corner1Y - corner4Y);
        // Sets the vertical speed multiplier used by applyMotion: 1 inside all four edges, 4 when
        // edge 2 or 3 is crossed but not 1 or 4, and 3 when edge 1 or 4 is crossed.
        if ((side4 <= 0) && (side1 <= 0))
        {
            if ((side3 <= 0) && (side2 <= 0))
            {
                verticalSpeedFactor = 1;
            }
            else
            {
                verticalSpeedFactor = 4;
            }
        }
        else
        {
            verticalSpeedFactor = 3;
        }
        // A point outside two neighbouring edges is in a corner region. The edge it is farther
        // beyond wins, and the other side is zeroed so only one edge gets clamped below. Equal
        // distances snap the scroll to the shared corner.
        boolean snapped = false;
        if ((side1 > 0) && (side2 > 0))
        {
            // Dividing by the edge length turns the cross product into a distance in whole pixels,
            // so the two sides compare fairly. For example, a cross product of 300 over an edge
            // 100 long is 3 pixels.
            side2 = (int) (side2 / edge2Length);
            side1 = (int) (side1 / edge1Length);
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
            side2 = (int) (side2 / edge2Length);
            side3 = (int) (side3 / edge3Length);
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
            side4 = (int) (side4 / edge4Length);
            side3 = (int) (side3 / edge3Length);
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
            side4 = (int) (side4 / edge4Length);
            side1 = (int) (side1 / edge1Length);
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
                scrollX = corner1X;
                scrollY = corner1Y;
                snapped = true;
            }
        }
        // At most one edge is clamped per call, tested in order 1 to 4.
        if (!snapped)
        {
            if (side1 > 0)
            {
                clampToEdge(corner1X, corner1Y, corner2X, corner2Y);
                return;
            }
            if (side2 > 0)
            {
                clampToEdge(corner2X, corner2Y, corner3X, corner3Y);
                // Only edge 2 moves the scroll one more pixel up after the projection.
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
                clampToEdge(corner4X, corner4Y, corner1X, corner1Y);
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
        // t is the projection of the scroll point onto the segment, as a fraction of its length;
        // clamping it to 0..1 keeps the result between the end points. Example: for the segment
        // (0,0)-(10,0) and the point (4,7), t = 40/100 = 0.4, giving (4,0). The point (-3,5) gives
        // t = -0.3, clamped to 0, giving (0,0).
        double t = ((px - x1) * (x2 - x1) + (py - y1) * (y2 - y1)) / (dx * dx + dy * dy);
        if (t < 0.0)
        {
            t = 0.0;
        }
        if (t > 1.0)
        {
            t = 1.0;
        }
        // The casts truncate toward zero.
        scrollX = (int) (x1 + t * (x2 - x1));
        scrollY = (int) (y1 + t * (y2 - y1));
    }

    /**
     * Works out the hint and the selection for the cursor's spot. Modes 4 and 6 first make sure a
     * description is showing; modes 0, 1, 4 and 6 go on; every other mode returns at once.
     */
    public static void updateMode()
    {
        switch (mode)
        {
            case 4:
                if (messageBox == null)
                {
                    // The build preview keeps describing the chosen kind and grade whenever the
                    // hint box is empty.
                    showMessage(Hero.describe(buildKinds.get(buildKindIndex), buildGrade));
                }
                break;
            case 6:
                if (messageBox == null)
                {
                    showMessage(Hero.describe(choiceIndices[choiceIndex], 0));
                }
                break;
            case 0:
            case 1:
                break;
            default:
                return;
        }
        // The cell is recomputed before the speed check, so cellX and cellY follow the cursor
        // while it moves too.
        computeCell(centerX, centerY);
        if ((velocityX == 0) && (velocityY == 0))
        {
            if (!busy)
            {
                // Runs once per stop: busy stays set until the cursor moves or an input handler
                // clears it.
                boolean drawn = false;
                busy = true;
                // Clears the previous hint, so a spot with nothing on it shows none.
                showMessage(null);
                if ((mode == 0) || (mode == 1))
                {
                    // In modes 0 and 1, the HUD icons that paint draws are checked first, in the
                    // same places. These are image 107 top left, image 108 top right, the food
                    // icon beside 107, the storage icon below 107, the mood icon left of 108, and
                    // the two icons below 108 when a town hall exists.
                    if ((centerX < Device.imageWidth(107)) && (centerY < Device.imageHeight(107)))
                    {
                        drawn = true;
                        showMessage(Device.text(63));
                    }
                    else if ((centerX > (Device.screenWidth - Device.imageWidth(108))) && (centerY < Device.imageHeight(108)))
                    {
                        drawn = true;
                        showMessage(Device.text(89));
                    }
                    else if (((centerX > Device.imageWidth(107)) && (centerX < (Device.imageWidth(107) + Device.imageWidth(112))))
                            && (centerY < Device.imageHeight(112)))
                    {
                        // foodShortage values 0, 1 and 2 each have a hint. Any other value matches
                        // nothing, leaves drawn false and falls through to selectCell.
                        switch (GameState.foodShortage)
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
                    else if ((GameState.storageFull && (centerX < Device.imageWidth(112)))
                            && ((centerY > Device.imageHeight(107)) && (centerY < (Device.imageHeight(107) + Device.imageHeight(112)))))
                    {
                        drawn = true;
                        showMessage(Device.text(68));
                    }
                    else if (((Inventory.employed.size() > 0) && (centerX > ((Device.screenWidth - Device.imageWidth(108)) - Device.imageWidth(112))))
                            && (centerY < Device.imageHeight(112)))
                    {
                        // Mood from 30 to 89 has no icon and no hint, so the spot goes on to
                        // select the map beneath it.
                        if (GameState.mood < 30)
                        {
                            drawn = true;
                            showMessage(Device.text(70));
                        }
                        else if (GameState.mood >= 90)
                        {
                            drawn = true;
                            showMessage(Device.text(66));
                        }
                    }
                    else if (Hero.townHall != null)
                    {
                        if (((centerX > (Device.screenWidth - Device.imageWidth(112))) && (centerY > Device.imageHeight(108)))
                                && (centerY < (Device.imageHeight(108) + Device.imageHeight(112))))
                        {
                            // The first slot below image 108 holds the notices icon when there are
                            // notices, and otherwise the icon for nothing under construction. This
                            // is the same order in which paint stacks them.
                            if (Inventory.notices.size() > 0)
                            {
                                drawn = true;
                                showMessage(Device.text(67));
                            }
                            else if (Hero.underConstruction.size() == 0)
                            {
                                drawn = true;
                                showMessage(Device.text(73));
                            }
                        }
                        else if (((centerX > (Device.screenWidth - Device.imageWidth(112))) && (centerY > (Device.imageHeight(108) + Device.imageHeight(112))))
                                && (centerY < (Device.imageHeight(108) + (Device.imageHeight(112) << 1))))
                        {
                            if (Hero.underConstruction.size() == 0)
                            {
                                drawn = true;
                                showMessage(Device.text(73));
                            }
                        }
                    }
                }
                // A HUD hint wins over the map; the unit is cleared so drawSelectedUnit draws
                // nothing.
                if (drawn)
                {
                    selectedUnit = null;
                    return;
                }
                selectCell();
                // Mode 0 becomes 1 after selectCell, even when nothing was found, so paint
                // switches to drawing the selection badge.
                if (mode == 0)
                {
                    setMode(1);
                    return;
                }
            }
        }
        else
        {
            // Movement drops the selection and hint and takes mode 1 back to 0, so the next stop
            // selects afresh.
            busy = false;
            selectedObject = null;
            selectedUnit = null;
            showMessage(null);
            if (mode == 1)
            {
                setMode(0);
            }
        }
    }

    /**
     * Moves the cursor at a speed that builds up while a direction is held and dies down when it
     * isn't; any overshoot past the screen margins becomes scrolling. Example on a 240x320 screen:
     * unitSize is 16, accelStep 3 and decel 8. Holding right gives speeds 3, 6, 9, 12 and 15, then
     * 18 is capped to 16. Releasing gives 8, then 0, because 8 is not above decel.
     */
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
            // Vertical acceleration and the vertical cap are scaled by verticalSpeedFactor, so
            // where clampToBounds set it to 3 a held key reaches 48 pixels per call instead of 16.
            velocityY += (accelStep * verticalSpeedFactor) * moveY;
            if (Math.abs(velocityY) > (unitSize * verticalSpeedFactor))
            {
                velocityY = (moveY * unitSize) * verticalSpeedFactor;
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

        // Campaign modes keep the cursor a tenth of the screen away from every edge. Level modes
        // let it reach the edges, stopping 2 pixels short on the right and 3 at the bottom. The
        // part of a step past the limit goes into the scroll, so the view pans instead. Example:
        // width 240, margin 24, cursor at 20 gives scrollX 4 lower and the cursor back at 24.
        if (mode >= 30)
        {
            if (centerX < (Device.screenWidth / 10))
            {
                scrollX -= (Device.screenWidth / 10) - centerX;
                centerX = Device.screenWidth / 10;
            }
            if (centerY < (Device.screenHeight / 10))
            {
                scrollY -= (Device.screenHeight / 10) - centerY;
                centerY = Device.screenHeight / 10;
            }
            if (centerX > ((Device.screenWidth - 2) - (Device.screenWidth / 10)))
            {
                scrollX += centerX - ((Device.screenWidth - 2) - (Device.screenWidth / 10));
                centerX = (Device.screenWidth - 2) - (Device.screenWidth / 10);
            }
            if (centerY > ((Device.screenHeight - 3) - (Device.screenHeight / 10)))
            {
                scrollY += centerY - ((Device.screenHeight - 3) - (Device.screenHeight / 10));
                centerY = (Device.screenHeight - 3) - (Device.screenHeight / 10);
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
            if (centerX > (Device.screenWidth - 2))
            {
                scrollX += centerX - (Device.screenWidth - 2);
                centerX = Device.screenWidth - 2;
            }
            if (centerY > (Device.screenHeight - 3))
            {
                scrollY += centerY - (Device.screenHeight - 3);
                centerY = Device.screenHeight - 3;
            }
        }
    }

    /**
     * Empties both slot lists together so their indexes stay paired.
     */
    private static void clearSlots()
    {
        slotIcons.clear();
        slotValues.clear();
    }

    /**
     * Appends a slot and makes it the selected one. After a setMode case, the last slot added is
     * therefore selected unless the case changes it.
     */
    private static void addSlot(int type, int value)
    {
        slotIcons.add(type);
        slotValues.add(value);
        selectedSlot = slotIcons.size - 1;
    }

    /**
     * Spreads the slots evenly from 20 pixels inside the panel's left edge to 20 inside its right
     * edge; a single slot goes on the right. The row y is recorded in baseY for handleClick.
     * Example: width 136 with three slots gives spacing (136-40)/2 = 48, so x is panelX+20, +68
     * and +116.
     */
    private static void drawSlots(Graphics g, int y)
    {
        int startX;
        int spacing;
        int i;
        baseY = y;
        if (slotIcons.size > 0)
        {
            startX = (slotIcons.size == 1) ? ((panelX + panelWidth) - 20) : (panelX + 20);
            spacing = (panelWidth - 40) / Math.max(slotIcons.size - 1, 1);
            for (i = 0; i < slotIcons.size; i++)
            {
                Device.drawSprite(g, startX + (spacing * i), y, slotIcons.get(i), slotValues.get(i));
            }
            // The highlight goes on the selected slot only while the cursor is on the slot row.
            if (phase == 3)
            {
                Device.drawSprite(g, startX + (spacing * selectedSlot), y, 167, 16551);
            }
        }
    }

    /**
     * Moves one slot left, wrapping round to the last slot, and shows that slot's hint with a
     * click sound.
     */
    private static void selectPrevSlot()
    {
        if (selectedSlot > 0)
        {
            selectedSlot--;
        }
        else
        {
            selectedSlot = slotIcons.size - 1;
        }
        showMessage(getSlotHint());
        Device.playSound(30);
    }

    /**
     * Moves one slot right, wrapping round to the first slot.
     */
    private static void selectNextSlot()
    {
        if (selectedSlot < (slotIcons.size - 1))
        {
            selectedSlot++;
        }
        else
        {
            selectedSlot = 0;
        }
        showMessage(getSlotHint());
        Device.playSound(30);
    }

    /**
     * Returns the action value of the selected slot, or -1 when its icon is not 160. Callers
     * switch on this value, and -1 matches none of their numbered cases.
     */
    private static int getSelectedSlotValue()
    {
        return (slotIcons.get(selectedSlot) == 160)
            ? slotValues.get(selectedSlot) : -1;
    }

    /**
     * Hint for the panel row under the cursor in modes 26, 10 and 21, chosen by selectedIndex.
     * Other modes get null, which clears the hint when passed to showMessage.
     */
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

    /**
     * Hint for the selected slot, chosen by its action value. Value 4 describes the selected unit.
     * Value 5 shows text 86 in modes 22, 23 and 29; in other modes it shows a text that depends on
     * whether the unit is finished. Values without a text give null.
     */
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
                    return Hero.describe(selectedUnit.kind, selectedUnit.level);
                }
                break;
            case 5 :
                if (((mode != 23) && (mode != 22))
                        && (mode != 29))
                {
                    if (selectedUnit != null)
                    {
                        return selectedUnit.isFinished() ? Device.text(84) : Device.text(75);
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

    /**
     * Draws the hint box along the bottom edge, leaving the width of image 150 plus 8 pixels free
     * on each side. It is at least one image-113 row tall plus a frame row. It stays hidden when
     * hintLevel is below 1, there is no town hall, or there is no hint.
     */
    private static void drawMessageBox(Graphics g)
    {
        if (((GameState.hintLevel < 1) || (Hero.townHall == null)) || (messageBox == null))
        {
            return;
        }

        int boxY = (Device.screenHeight - Math.max(messageBox.height, Device.imageHeight(113))) - Device.imageHeight(113);
        int boxHeight = Device.imageHeight(113) + Math.max(messageBox.height, Device.imageHeight(113));
        Device.drawPanel(g, 8 + Device.imageWidth(150), boxY, (Device.screenWidth - (2 * Device.imageWidth(150))) - 16,
                boxHeight, 113);
        messageBox.paint(g, Device.screenWidth / 2, boxY + (boxHeight / 2), 3);
    }

    /**
     * Replaces the hint with a new scroller holding the text, 40 pixels narrower than the box
     * drawMessageBox draws. null removes the hint. Each call restarts the text from its beginning.
     */
    private static void showMessage(String message)
    {
        if (message == null)
        {
            messageBox = null;
            return;
        }

        messageBox = new TextScroller((((Device.screenWidth - 20) - 20) - (2 * Device.imageWidth(150))) - 16, Device.fontHeight(1), 5);
        messageBox.addText(message, new int[]
                {
                    17,
                    -1,
                    -1,
                    1,
                    0,
                    Device.color(25),
                    Device.color(25)
                });
        messageBox.setSpeed(2, 0);
        messageBox.resetDelay();
    }

    /**
     * Draws the badge above the cursor for whatever selectCell picked. A unit with a repair kit
     * shows its three ratings. Otherwise the unit's state picks between fixed badges; a finished
     * building shows figures by kind, and an unfinished one shows its points and remaining work.
     * With no unit it falls back to the object, then to a ready tile.
     */
    private static void drawSelectedUnit(Graphics g)
    {
        if (selectedUnit != null)
        {
            if (selectedUnit.repairKit == null)
            {
                if (selectedUnit.state == 0)
                {
                    if (selectedUnit.isFinished())
                    {
                        // Cell codes combine a type in the bits from 16 up with a count in the low
                        // bits; the draw helpers below split them again with GameState.getTypeBits
                        // and getValue.
                        switch (selectedUnit.kind)
                        {
                            case 2 :
                                drawItemSmall(g, centerX, centerY, 327681);
                                break;
                            case 3 :
                                drawIcon(g, centerX, centerY, 0x140000 | selectedUnit.getPoints(), 1);
                                break;
                            case 4 :
                            case 6 :
                            case 8 :
                            case 9 :
                            case 12 :
                                if (selectedUnit.getPrimaryCount() > 0)
                                {
                                    drawPair(g, centerX, centerY, 0x120000 | selectedUnit.getPoints(), selectedUnit.primaryBonus());
                                }
                                else
                                {
                                    drawIcon(g, centerX, centerY, 1179648, 1);
                                }
                                break;
                            case 5 :
                                // Kind 5 also looks at the object. selectedObject is read without
                                // a check because selectTileAt and selectCell set it whenever they
                                // set selectedUnit from that object's owner.
                                switch (selectedObject.kind)
                                {
                                    case MapObject.FIELD :
                                        drawItemSmall(g, centerX, centerY, 262145);
                                        break;
                                    case MapObject.PEN :
                                        drawIcon(g, centerX, centerY, 0x30000 | Math.max(0, selectedObject.count), 2);
                                        break;
                                    case MapObject.YARD :
                                        int damageValue = selectedUnit.getPrimaryCount();
                                        int specialValue = selectedUnit.getSecondaryCount();
                                        // Both counts give a three-cell badge, one count gives a
                                        // pair with that bonus, and neither gives a single points
                                        // cell.
                                        if ((damageValue > 0) && (specialValue > 0))
                                        {
                                            drawTriple(g, centerX, centerY, 0x120000 | selectedUnit.getPoints(), selectedUnit.primaryBonus(), selectedUnit.secondaryBonus());
                                        }
                                        else if (damageValue > 0)
                                        {
                                            drawPair(g, centerX, centerY, 0x120000 | selectedUnit.getPoints(), selectedUnit.primaryBonus());
                                        }
                                        else if (specialValue > 0)
                                        {
                                            drawPair(g, centerX, centerY, 0x120000 | selectedUnit.getPoints(), selectedUnit.secondaryBonus());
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
                                int damageValue = selectedUnit.getPrimaryCount();
                                int specialValue = selectedUnit.getSecondaryCount();
                                if ((damageValue > 0) && (specialValue > 0))
                                {
                                    drawTriple(g, centerX, centerY, 0x120000 | selectedUnit.getPoints(), selectedUnit.primaryBonus(), selectedUnit.secondaryBonus());
                                }
                                else if (damageValue > 0)
                                {
                                    drawPair(g, centerX, centerY, 0x120000 | selectedUnit.getPoints(), selectedUnit.primaryBonus());
                                }
                                else if (specialValue > 0)
                                {
                                    drawPair(g, centerX, centerY, 0x120000 | selectedUnit.getPoints(), selectedUnit.secondaryBonus());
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
                        // Unfinished building: a points cell 51 pixels above the cursor, and under
                        // it a bar of the work still to do, capacity minus used, out of capacity.
                        int levelIcon = 0x120000 | selectedUnit.getPoints();
                        int progressIcon = 0xf0000 | (selectedUnit.capacity - selectedUnit.used);
                        int levelX = centerX - 19;
                        int levelY = centerY - 51;
                        drawWideCell(g, levelX, levelY, levelIcon, false, 1);
                        drawBar(g, levelX, (levelY + 24) - 3, progressIcon, selectedUnit.capacity, false, 38);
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
                // Three 24-pixel rows starting 72 pixels above the cursor: top and middle ratings
                // as wide cells, bottom rating as a triple cell.
                int itemCenterX = centerX;
                int itemCenterY = centerY;
                int topIcon = 0xc0000 | selectedUnit.repairKit.getTopRating();
                int midIcon = 0xd0000 | selectedUnit.repairKit.getMiddleRating();
                int bottomIcon = 0x130000 | selectedUnit.repairKit.getBottomRating();
                int gridYTop = itemCenterY - (24 * 3);
                drawWideCell(g, itemCenterX - 26, gridYTop, topIcon, false, 2);
                gridYTop += 24;
                drawWideCell(g, itemCenterX - 26, gridYTop, midIcon, false, 2);
                gridYTop += 24;
                drawTripleCell(g, itemCenterX - 26, gridYTop, bottomIcon);
            }

        }
        else if (selectedObject != null)
        {
            switch (selectedObject.kind)
            {
                // A bush shows its count; a tree shows two fixed cells side by side.
                case MapObject.BUSH :
                    drawIcon(g, centerX, centerY, 0 | selectedObject.count, 2);
                    break;
                case MapObject.TREE :
                    drawSmallCell(g, centerX - 24, centerY - 24, 65537, false);
                    drawSmallCell(g, centerX, centerY - 24, 524289, false);
                    break;
            }
        }
        else if ((selectedTile != null) && selectedTile.isReady())
        {
            drawItemSmall(g, centerX, centerY, 131073);
        }
    }

    /**
     * Draws the town panel. The background is stacked row by row, each row's y being the previous
     * y plus the height its segment method returns, and the cells are then drawn onto those rows.
     * The block with herbs, elixirs and damaged buildings is added only when panelY is more than
     * three image-113 heights. For a 320-pixel screen, panelY is (320-138)/2 = 91.
     */
    private static void drawTownPanel(Graphics g)
    {
        int x = panelX + 10;
        int y = panelY;

        // Draw panel background
        int row1Y = y + drawLeftCap(g, panelX, y, panelWidth);
        int row2Y = row1Y + drawRightCap(g, panelX, row1Y, panelWidth);
        int row3Y = row2Y + drawRightCap(g, panelX, row2Y, panelWidth);
        int row4Y = row3Y + drawRightCap(g, panelX, row3Y, panelWidth);
        int contentY;

        if (panelY > (Device.imageHeight(113) * 3))
        {
            int row5Y = row4Y + drawEndCap(g, panelX, row4Y, panelWidth);
            int row6Y = row5Y + drawRightCap(g, panelX, row5Y, panelWidth);
            int row7Y = row6Y + drawRightCap(g, panelX, row6Y, panelWidth);
            contentY = row7Y + drawMiddle(g, panelX, row7Y, panelWidth);

            // Herbs, elixirs and damaged buildings
            drawWideCell(g, x, row5Y, 0xc0000 | Inventory.herbs.size(), false, 2);
            drawWideCell(g, x, row6Y, 0xd0000 | Inventory.elixirs.size(), false, 2);

            // The damaged-buildings cell sits to the right of the two wide cells, centred between
            // rows 5 and 6.
            int damagedX = x + 24 + 28 + 2;
            int damagedY = row5Y + ((row6Y - row5Y) / 2);
            drawTripleCell(g, damagedX, damagedY, 0x130000 | Inventory.damaged.size());
        }
        else
        {
            contentY = row4Y + drawMiddle(g, panelX, row4Y, panelWidth);
        }

        // Draw header
        drawLabel(g, panelX, y, panelWidth, 48);
        // The ticks show the town hall's level against the maximum level of kind 0.
        drawTicks(g, panelX + panelWidth - 6, y, Hero.townHall.level, LevelPack.maxLevel(0));

        // Employed residents
        drawWideCell(g, x, row1Y, 0x120000 | Inventory.employed.size(), false, 2);

        // Idle residents
        drawGridCells(g, x, row2Y, 0x120000 | Inventory.idle.size(), 2, 16);

        drawCellWithIcon(g, x, row3Y, 1048576, false, 16487, true);

        // Places in houses
        x += 54;
        drawWideCell(g, x, row1Y, 0x140000 | Inventory.homes.size(), false, 2);

        // Storehouses
        drawGridCells(g, x, row2Y, 0xf0000 | Hero.storehouses.size(), 2, 16);

        // Mood bar
        int barPadding = 2 + 24;
        // The mood bar starts after the icon cell and runs to 6 pixels short of the panel's right
        // edge; mood is measured out of 100.
        int barStartX = panelX + 10 + barPadding;
        int barMaxWidth = panelWidth - (barStartX - panelX) - 6;
        drawBar(g, barStartX, row3Y, 0x100000 | GameState.mood, 100, false, barMaxWidth);

        // The slots go below the last segment drawn.
        drawSlots(g, contentY);
    }

    /**
     * Draws the goods list. A header of two cells comes first, then the infoList entries 26 pixels
     * apart, each a count and a bar against storageCapacity. The rows are clipped to the list area
     * and shifted up by scrollOffset, with a scroll bar beside them and the slots underneath.
     */
    private static void drawGoodsList(Graphics g)
    {
        int x = panelX + 10;
        int y = panelY;

        // Draw panel background
        int row1Y = y + drawLeftCap(g, panelX, y, panelWidth);
        int row2Y = row1Y + drawRightCap(g, panelX, row1Y, panelWidth);
        int listTop = row2Y + drawEndCap(g, panelX, row2Y, panelWidth);
        int rowY = listTop;

        // One row per visible list line
        if (visibleRows == extraRows)
        {
            // When the list fills every visible row, the area is cut 13 pixels short. This matches
            // the 13 that setMode adds to maxScroll in that case, so the last row can still be
            // scrolled fully into view.
            rowY += drawRightCap(g, panelX, rowY, panelWidth);
            rowY -= 13;
            for (int i = 1; i < visibleRows; i++)
            {
                rowY += drawRightCap(g, panelX, rowY, panelWidth);
            }
        }
        else
        {
            for (int i = 0; i < extraRows; i++)
            {
                rowY += drawRightCap(g, panelX, rowY, panelWidth);
            }
        }
        int listBottom = rowY;
        rowY += drawMiddle(g, panelX, rowY, panelWidth);

        // Draw header
        drawLabel(g, panelX, y, panelWidth, 157);
        if (selectedUnit != null)
        {
            drawTicks(g, panelX + panelWidth - 6, y, selectedUnit.level, LevelPack.maxLevel(selectedUnit.kind));
        }

        // Draw column labels
        drawWideCell(g, x, row1Y, GameState.getEntry(1114112), false, 3);
        int labelX = x + 68;
        drawWideCell(g, labelX, row1Y, GameState.getEntry(983040) | GameState.storageCapacity, false, 2);

        // Draw the goods, scrolled
        int listX = panelX + 10;

        // Clip drawing to scroll area
        Device.setClipRegion(g);
        // Clips to the list area, starting one pixel above its top, so rows scrolled past either
        // end are cut off.
        g.setClip(0, listTop - 1, Device.screenWidth, listBottom - listTop + 1);

        // Calculate visible range
        int startIndex = scrollOffset / 26;
        // Only rows that can show are drawn: the row scrollOffset points into and extraRows + 1
        // after it, the extra one covering the partial row. Example: scrollOffset 40 gives
        // startIndex 1, drawn at listTop - 14 with its top 14 pixels hidden by the clip.
        int endIndex = Math.min(startIndex + extraRows + 1, infoList.size);

        // Draw the stock numbers
        for (int i = startIndex; i < endIndex; i++)
        {
            int entry = GameState.getEntry(infoList.get(i));
            int lineY = listTop - scrollOffset + (i * 26);
            drawWideCell(g, listX, lineY, entry, false, 2);
        }

        // Draw progress bars
        listX += 54;
        int barWidth = panelWidth - ((listX - panelX) + 6);
        for (int i = startIndex; i < endIndex; i++)
        {
            int entry = GameState.getEntry(infoList.get(i));
            int lineY = listTop - scrollOffset + (i * 26);
            drawBar(g, listX, lineY, entry, GameState.storageCapacity, false, barWidth);
        }

        // The clip is lifted before the scroll bar and slots, which lie outside the list area.
        Device.resetClip(g);

        // Draw scroll bar
        drawTrack(g, panelX + panelWidth, listTop, listBottom - listTop, scrollOffset, maxScroll);

        drawSlots(g, rowY);
    }

    /**
     * Draws the trade list. Each paint first moves scrollOffset half the way toward keeping the
     * selected row in the middle of the visible rows, then clamps it to 0..maxScroll. Example:
     * selectedIndex 5 with extraRows 4 gives a target of 26*(5-2) = 78; from 0 the offset goes 39,
     * 58, 68, 73 and so on. While selectedIndex is -1 the list stays where it is.
     */
    private static void drawTradeList(Graphics g) {
        if (selectedIndex != -1) {
            scrollOffset += (-scrollOffset + 26 * (selectedIndex - extraRows / 2)) / 2;
        }

        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll));

        int y = panelY;
        y += drawLeftCap(g, panelX, y, panelWidth);
        int headerY = y;

        y += drawRightCap(g, panelX, y, panelWidth);

        y += drawEndCap(g, panelX, y, panelWidth);
        int listTop = y;
        if (extraRows == visibleRows) {
            y += drawRightCap(g, panelX, y, panelWidth);
            y -= 13;
            for (int row = 1; row < extraRows; row++)
                y += drawRightCap(g, panelX, y, panelWidth);
        } else {
            for (int row = 0; row < extraRows; row++)
                y += drawRightCap(g, panelX, y, panelWidth);
        }
        int listBottom = y;

        y += drawMiddle(g, panelX, y, panelWidth);
        int slotsY = y;
        int x = panelX + 10;
        Device.setClipRegion(g);

        g.setClip(0, listTop - 1, Device.screenWidth, listBottom - listTop + 1);
        // Same visible-row range as the goods list: from scrollOffset / 26, up to extraRows + 1
        // rows.
        int firstRow = scrollOffset / 26;
        int endRow = Math.min(firstRow + extraRows + 1, itemList.size);

        for (int row = firstRow; row < endRow; row++) {
            int entry = GameState.getEntry(itemList.get(row));

            drawWideCell(g, x, listTop - scrollOffset + row * 26, entry, selectedIndex == row, 2);
        }

        x += 54;
        int selectedBonus = 0;
        int selectedType = 0;
        int selectedValue = 0;

        for (int row = firstRow; row < endRow; row++) {
            int entry = GameState.getEntry(itemList.get(row));
            // Each row's bar marks the low and high values taken from the entry's deltas. The
            // selected row also records its type, value and bonus for the header, and gets the
            // divider arrows.
            int low = GameState.getValue(entry) - GameState.getLowDelta(entry);
            int high = GameState.getValue(entry) + GameState.getHighDelta(entry);
            int rowY = listTop - scrollOffset + row * 26;

            if (selectedIndex == row) {
                selectedType = GameState.getTypeBits(entry);
                selectedValue = GameState.getValue(entry);
                selectedBonus = GameState.getBonus(entry);
                drawBar(g, x, rowY, entry, low, high, GameState.storageCapacity, true, panelWidth - (x - panelX) - 6);
                drawDivider(g, panelX, rowY, panelWidth);
            } else {
                drawBar(g, x, rowY, entry, low, high, GameState.storageCapacity, false, panelWidth - (x - panelX) - 6);
            }
        }
        Device.resetClip(g);
        drawTrack(g, panelX + panelWidth, listTop, listBottom - listTop, scrollOffset, maxScroll);

        // Header: the selected good's value -> bonus, and the gold on the right
        if (panelWidth > 164) {
            // Panels wider than 164 pixels show a three-wide entry on the right, and the value, a
            // separator and the bonus on the left. Narrower panels show a two-wide entry and just
            // the bonus. Without a bonus, empty grid rows take the place of the cells.
            drawWideCell(g, panelX + panelWidth - 66 - 6, headerY, GameState.getEntry(1114112), false, 3);

            int headerX = panelX + 10;
            if (selectedBonus != 0) {
                drawSmallCell(g, headerX, headerY, selectedType | selectedValue, false);
                headerX += 26;
                Device.drawSprite(g, headerX, headerY + 12, 151, 0);
                drawTripleCellAlt(g, headerX + Device.imageWidth(151) + 2, headerY, selectedType | selectedBonus);
            } else {
                drawGridRow(g, headerX, headerY, 0);
                headerX += 26;
                Device.drawSprite(g, headerX, headerY + 12, 151, 0);
                drawGridRow(g, headerX + Device.imageWidth(151) + 2, headerY, 2);
            }
        } else {
            drawWideCell(g, panelX + panelWidth - 52 - 6, headerY, GameState.getEntry(1114112), false, 2);

            if (selectedBonus != 0)
                drawTripleCellAlt(g, panelX + 10, headerY, selectedType | selectedBonus);
            else {
                drawGridRow(g, panelX + 10, headerY, 2);
            }

        }

        drawLabel(g, panelX, panelY, panelWidth, 156);

        if (selectedUnit != null) {
            drawTicks(g, panelX + panelWidth - 6, panelY, selectedUnit.level, LevelPack.maxLevel(selectedUnit.kind));
        }

        drawSlots(g, slotsY);
    }

    /**
     * Draws a building's worker panel. It has a points slider against getMaxPoints, a split row
     * only when both primary and secondary counts are above zero, and a capacity row only when
     * LevelPack gives the kind and level a capacity. handleClick and the cursorMax set by setMode
     * assume the same row order.
     */
    private static void drawWorkersPanel(Graphics g) {
        boolean workersSelected = phase == 1 && selectedIndex == 0;
        boolean splitSelected = phase == 1 && selectedIndex == 1;
        int workersY = panelY + drawLeftCap(g, panelX, panelY, panelWidth);
        int splitY = workersY + drawRightCap(g, panelX, workersY, panelWidth);
        int y = splitY;

        if ((selectedUnit.getPrimaryCount() > 0) && (selectedUnit.getSecondaryCount() > 0)) {
            y += drawRightCap(g, panelX, y, panelWidth);
        }

        int capacityY = 0;
        if (LevelPack.getCapacity(selectedUnit.kind, selectedUnit.level) > 0) {
            capacityY = y + drawEndCap(g, panelX, y, panelWidth);
            y = capacityY + drawRightCap(g, panelX, capacityY, panelWidth);
        }
        int slotsY = y + drawMiddle(g, panelX, y, panelWidth);

        drawLabel(g, panelX, panelY, panelWidth, labelFrameFor(selectedUnit.kind));

        if (selectedUnit != null) {
            drawTicks(g, panelX + panelWidth - 6, panelY, selectedUnit.level, LevelPack.maxLevel(selectedUnit.kind));
        }

        int x = panelX + 10;
        drawSmallCell(g, x, workersY, 0x120000 | selectedUnit.getPoints(), workersSelected);
        x += 26;

        int barWidth = panelWidth - (x - panelX) - 6;
        drawBarTicks(g, x, workersY, 0x120000 | selectedUnit.getPoints(), selectedUnit.getMaxPoints(), workersSelected, barWidth);
        if ((selectedUnit.getPrimaryCount() > 0) && (selectedUnit.getSecondaryCount() > 0)) {
            int firstCell = GameState.getTypeBits(selectedUnit.getFirstEntry()) | selectedUnit.getFirstValue();
            int secondCell = GameState.getTypeBits(selectedUnit.getSecondEntry()) | selectedUnit.getSecondValue();
            int barX = panelX + 10;
            drawSmallCell(g, barX, splitY, firstCell | 0x1, splitSelected);
            barX += 26;
            int width = panelWidth - (barX - panelX) - 6 - 24 - 2;
            int workers = selectedUnit.getPoints();
            int barY = splitY + 3;

            // Segmented bar: filled part in the first entry's colour, rest in the second's
            int firstShare = Math.min(GameState.getValue(firstCell), workers);
            // The split bar shows how the points are divided: the first entry's value, capped at
            // the points, in its type's colour, and the rest in the second type's colour, with
            // ticks between units. Example: 4 points, first value 1 and inner width 80 give
            // firstWidth = 1*80/4/1*1 = 20. The first colour covers 0..20 and the second 22..80,
            // with ticks at 40 and 60.
            int firstColor = firstShare > 0 ? GameState.typeColors[GameState.getTypeBits(firstCell) >> 16] : 96;
            int secondColor = GameState.typeColors[GameState.getTypeBits(secondCell) >> 16];
            Device.drawBox(g, barX, barY, width, splitSelected ? 95 : 94);
            width -= 4;
            if (firstShare == workers) {
                drawRepeatedBar(g, barX, barY, width, firstColor);
                for (int tick = 1; tick < firstShare; tick++) {
                    Device.drawSprite(g, barX + tick * (width / firstShare), barY, firstColor, 16476);
                }
            } else if (firstShare > 0) {
                // Dividing by firstShare and multiplying back rounds the width down to a multiple
                // of the share, so the ticks fall evenly.
                int firstWidth = firstShare * width / workers / firstShare * firstShare;
                drawRepeatedBar(g, barX, barY, firstWidth, firstColor);
                for (int tick = 1; tick < firstShare; tick++) {
                    Device.drawSprite(g, barX + tick * (firstWidth / firstShare), barY, firstColor, 16476);
                }
                if (width - firstWidth - 2 > 0) {
                    drawRepeatedBar(g, barX + firstWidth + 2, barY, width - firstWidth - 2, secondColor);
                }
                for (int tick = 1; tick < workers - firstShare; tick++) {
                    Device.drawSprite(g, barX + firstWidth + tick * (width / workers), barY, secondColor, 16476);
                }
            } else {
                drawRepeatedBar(g, barX, barY, width, secondColor);
                for (int tick = 1; tick < workers; tick++) {
                    Device.drawSprite(g, barX + tick * (width / workers), barY, secondColor, 16476);
                }
            }
            drawSmallCell(g, panelX + panelWidth - 24 - 6, splitY, secondCell | 0x1, splitSelected);
        }

        if (LevelPack.getCapacity(selectedUnit.kind, selectedUnit.level) > 0) {
            int capacityX = panelX + 10;
            drawSmallCell(g, capacityX, capacityY, selectedUnit.getCapEntry(), false);
            capacityX += 26;
            int capacityWidth = panelWidth - (capacityX - panelX) - 6;
            drawBarTicks(g, capacityX, capacityY, selectedUnit.getCapEntry(),
                    LevelPack.getCapacity(selectedUnit.kind, selectedUnit.level), false, capacityWidth);
        }

        drawSlots(g, slotsY);

        // In phase 1 the arrows mark the selected row: row 0 is the points row, any other index
        // the split row.
        if (phase == 1) {
            if (selectedIndex == 0) {
                drawDivider(g, panelX, workersY, panelWidth);
            } else {
                drawDivider(g, panelX, splitY, panelWidth);
            }
        }
    }

    /**
     * Draws a construction site panel: the points slider, and below it the work still to do as a
     * bar out of the full capacity, next to the count of idle residents.
     */
    private static void drawSitePanel(Graphics g) {
        boolean workersSelected = phase == 1 && selectedIndex == 0;
        int workersY = panelY + drawLeftCap(g, panelX, panelY, panelWidth);
        int endCapY = workersY + drawRightCap(g, panelX, workersY, panelWidth);
        int progressY = endCapY + drawEndCap(g, panelX, endCapY, panelWidth);
        int footerY = progressY + drawRightCap(g, panelX, progressY, panelWidth);
        int slotsY = footerY + drawMiddle(g, panelX, footerY, panelWidth);

        drawLabel(g, panelX, panelY, panelWidth, labelFrameFor(selectedUnit.kind));

        if (selectedUnit != null) {
            drawTicks(g, panelX + panelWidth - 6, panelY, selectedUnit.level, LevelPack.maxLevel(selectedUnit.kind));
        }

        int x = panelX + 10;
        drawSmallCell(g, x, workersY, 0x120000 | selectedUnit.getPoints(), workersSelected);
        x += 26;

        int barWidth = panelWidth - (x - panelX) - 6;
        drawBarTicks(g, x, workersY, 0x120000 | selectedUnit.getPoints(), selectedUnit.getMaxPoints(), workersSelected, barWidth);

        // Construction: work still to do, out of the whole, and the idle residents
        int remaining = selectedUnit.capacity - selectedUnit.used;
        int progressX = panelX + 10;
        drawSmallCell(g, progressX, progressY, 0xf0000 | remaining, false);
        progressX += 26;

        // The count box is one digit wide, or two from 10 idle residents up, and each digit takes
        // 14 pixels from the bar.
        int digits = Inventory.idle.size() >= 10 ? 2 : 1;
        int progressWidth = panelWidth - (progressX - panelX) - 6 - 24 - digits * 14 - 2;

        drawBar(g, progressX, progressY, 0xf0000 | remaining, selectedUnit.capacity, false, progressWidth);
        int countX = panelX + panelWidth - 6 - 24 - digits * 14;

        drawGridCells(g, countX, progressY, 0x120000 | Inventory.idle.size(), digits, 16);
        drawSlots(g, slotsY);

        if ((phase == 1) && (selectedIndex == 0))
            drawDivider(g, panelX, workersY, panelWidth);
    }

    /**
     * Draws the repair panel with three ratings out of 5: top and middle as ticked bars the cursor
     * can select, bottom as a bar filled from the right. A unit without a repair kit shows zeros.
     */
    private static void drawRepairPanel(Graphics g) {
        boolean topSelected = phase == 1 && selectedIndex == 0;
        boolean middleSelected = phase == 1 && selectedIndex == 1;
        int topY = panelY + drawLeftCap(g, panelX, panelY, panelWidth);
        int middleY = topY + drawRightCap(g, panelX, topY, panelWidth);
        int endCapY = middleY + drawRightCap(g, panelX, middleY, panelWidth);
        int bottomY = endCapY + drawEndCap(g, panelX, endCapY, panelWidth);
        int footerY = bottomY + drawRightCap(g, panelX, bottomY, panelWidth);
        int slotsY = footerY + drawMiddle(g, panelX, footerY, panelWidth);

        drawLabel(g, panelX, panelY, panelWidth, 48);

        int topRating = selectedUnit.repairKit != null ? selectedUnit.repairKit.getTopRating() : 0;
        int middleRating = selectedUnit.repairKit != null ? selectedUnit.repairKit.getMiddleRating() : 0;
        int bottomRating = selectedUnit.repairKit != null ? selectedUnit.repairKit.getBottomRating() : 0;

        int x = panelX + 10;
        drawSmallCell(g, x, topY, 0xc0000 | topRating, topSelected);
        x += 26;

        int topWidth = panelWidth - (x - panelX) - 6;
        drawBarTicks(g, x, topY, 0xc0000 | topRating, 5, topSelected, topWidth);

        int middleX = panelX + 10;
        drawSmallCell(g, middleX, middleY, 0xd0000 | middleRating, middleSelected);
        middleX += 26;

        int middleWidth = panelWidth - (middleX - panelX) - 6;
        drawBarTicks(g, middleX, middleY, 0xd0000 | middleRating, 5, middleSelected, middleWidth);

        drawSmallCell(g, panelX + panelWidth - 24 - 6, bottomY, 0x130000 | bottomRating, false);

        int barX = panelX + 10;
        int width = panelWidth - 42;
        int bottomCell = 0x130000 | bottomRating;
        int barY = bottomY + 3;

        // Five-segment bar, filled from the right
        int filled = Math.min(GameState.getValue(bottomCell), 5);
        // Example: inner width 90 and a bottom rating of 2 give filledWidth = 2*90/5/2*2 = 36. The
        // colour covers 54..90 from the right, and grey covers 0..52 with ticks at 18 and 36.
        int color = GameState.typeColors[GameState.getTypeBits(bottomCell) >> 16];
        Device.drawBox(g, barX, barY, width, 94);
        width -= 4;
        if (filled == 5) {
            drawRepeatedBar(g, barX, barY, width, color);
            for (int tick = 1; tick < filled; tick++) {
                Device.drawSprite(g, barX + tick * (width / filled), barY, color, 16476);
            }
        } else if (filled > 0) {
            int filledWidth = filled * width / 5 / filled * filled;
            drawRepeatedBar(g, barX + (width - filledWidth), barY, filledWidth, color);
            for (int tick = 1; tick < filled; tick++) {
                Device.drawSprite(g, barX + (width - filledWidth) + tick * (filledWidth / filled), barY, color, 16476);
            }
            if (width - filledWidth - 2 > 0) {
                drawRepeatedBar(g, barX, barY, width - filledWidth - 2, 96);
            }
            for (int tick = 1; tick < 5 - filled; tick++) {
                Device.drawSprite(g, barX + tick * (width / 5), barY, 96, 16476);
            }
        } else {
            drawRepeatedBar(g, barX, barY, width, 96);
            for (int tick = 1; tick < 5; tick++) {
                Device.drawSprite(g, barX + tick * (width / 5), barY, 96, 16476);
            }
        }

        drawSlots(g, slotsY);

        if (phase == 1) {
            if (selectedIndex == 0) {
                drawDivider(g, panelX, topY, panelWidth);
            } else {
                drawDivider(g, panelX, middleY, panelWidth);
            }
        }
    }

    /**
     * Draws the school panel: the points slider, then experience as a bar against the threshold
     * for the current level, and the level in a one- or two-digit box.
     */
    private static void drawSchoolPanel(Graphics g) {
        boolean workersSelected = phase == 1 && selectedIndex == 0;
        int workersY = panelY + drawLeftCap(g, panelX, panelY, panelWidth);
        int endCapY = workersY + drawRightCap(g, panelX, workersY, panelWidth);
        int experienceY = endCapY + drawEndCap(g, panelX, endCapY, panelWidth);
        int footerY = experienceY + drawRightCap(g, panelX, experienceY, panelWidth);
        int slotsY = footerY + drawMiddle(g, panelX, footerY, panelWidth);
        drawLabel(g, panelX, panelY, panelWidth, labelFrameFor(selectedUnit.kind));

        if (selectedUnit != null) {
            drawTicks(g, panelX + panelWidth - 6, panelY, selectedUnit.level, LevelPack.maxLevel(selectedUnit.kind));
        }

        int x = panelX + 10;
        drawSmallCell(g, x, workersY, 0x120000 | selectedUnit.getPoints(), workersSelected);
        x += 26;

        int barWidth = panelWidth - (x - panelX) - 6;
        drawBarTicks(g, x, workersY, 0x120000 | selectedUnit.getPoints(), selectedUnit.getMaxPoints(), workersSelected, barWidth);

        // Experience towards the next school level, and the level reached
        int experienceX = panelX + 10;
        drawSmallCell(g, experienceX, experienceY, 0xe0000 | GameState.experience, false);
        experienceX += 26;

        int digits = Inventory.idle.size() >= 10 ? 2 : 1;
        int experienceWidth = panelWidth - (experienceX - panelX) - 6 - 24 - digits * 14 - 2;

        // The threshold index is capped at the last table entry, and the level shown is capped at
        // the table's length, so levels past the end reuse the last threshold.
        int threshold = LevelPack.levelThresholds[Math.min(LevelPack.levelThresholds.length - 1, GameState.level)];
        drawBar(g, experienceX, experienceY, 0xe0000 | GameState.experience, threshold, false, experienceWidth);
        int levelShown = Math.min(LevelPack.levelThresholds.length, GameState.level);

        int levelX = panelX + panelWidth - 6 - 24 - digits * 14;
        drawGridCells(g, levelX, experienceY, 0xe0000 | levelShown, digits, -1);
        drawSlots(g, slotsY);

        if ((phase == 1) && (selectedIndex == 0))
            drawDivider(g, panelX, workersY, panelWidth);
    }

    /**
     * Draws the house panel: one row with the rank value for the unit's level and its maximum
     * points.
     */
    private static void drawHousePanel(Graphics g) {
        int rowY = panelY + drawLeftCap(g, panelX, panelY, panelWidth);
        int footerY = rowY + drawRightCap(g, panelX, rowY, panelWidth);
        int slotsY = footerY + drawMiddle(g, panelX, footerY, panelWidth);

        drawLabel(g, panelX, panelY, panelWidth, labelFrameFor(selectedUnit.kind));

        if (selectedUnit != null) {
            drawTicks(g, panelX + panelWidth - 6, panelY, selectedUnit.level, LevelPack.maxLevel(selectedUnit.kind));
        }

        int x = panelX + 10;
        drawWideCell(g, x, rowY, 0x120000 | LevelPack.rankValues[selectedUnit.level], false, 2);
        x += 54;

        drawWideCell(g, x, rowY, 0x140000 | selectedUnit.getMaxPoints(), false, 2);

        drawSlots(g, slotsY);
    }

    /**
     * Draws the mode 2 radial menu around the cursor. With an arm chosen, only that arm is drawn,
     * its arrow shown while HG.timeMs / 100 is even. With no arm chosen, every arm on offer is
     * drawn: up only when building is enabled and buildKinds is not empty, the other three only
     * when a town hall exists. These are the same conditions handleKey uses to let a direction
     * pick an arm.
     */
    private static void drawCursorIcon(Graphics graphics) {
        switch (actionMode) {
            case 1:
                Device.drawSprite(graphics, centerX, centerY, 165, 16542);

                if ((HG.timeMs / 100) % 2 == 0) {
                    Device.drawSprite(graphics, centerX, centerY, 164, 16526);
                }
                break;

            case 2:
                // The right arm's frame depends on GameState.isWide, as does the list it opens.
                Device.drawSprite(graphics, centerX, centerY, 165, GameState.isWide() ? 16545 : 16544);

                if ((HG.timeMs / 100) % 2 == 0) {
                    Device.drawSprite(graphics, centerX, centerY, 164, 16529);
                }
                break;

            case 3:
                Device.drawSprite(graphics, centerX, centerY, 165, 16543);

                if ((HG.timeMs / 100) % 2 == 0) {
                    Device.drawSprite(graphics, centerX, centerY, 164, 16528);
                    return;
                }
                break;

            case 4:
                Device.drawSprite(graphics, centerX, centerY, 165, 16546);

                if ((HG.timeMs / 100) % 2 == 0) {
                    Device.drawSprite(graphics, centerX, centerY, 164, 16527);
                    return;
                }
                break;

            default:
                drawHeader(graphics, centerX, centerY);

                if (GameState.enabled && buildKinds.size > 0) {
                    Device.drawSprite(graphics, centerX, centerY, 165, 16542);
                }

                if (Hero.townHall != null) {
                    Device.drawSprite(graphics, centerX, centerY, 165, 16546);
                    Device.drawSprite(graphics, centerX, centerY, 165, GameState.isWide() ? 16545 : 16544);
                    Device.drawSprite(graphics, centerX, centerY, 165, 16543);
                }

                if (GameState.enabled && buildKinds.size > 0) {
                    Device.drawSprite(graphics, centerX, centerY, 164, 16526);
                }

                if (Hero.townHall != null) {
                    Device.drawSprite(graphics, centerX, centerY, 164, 16527);
                    Device.drawSprite(graphics, centerX, centerY, 164, 16528);
                    Device.drawSprite(graphics, centerX, centerY, 164, 16529);
                }

                Device.drawSprite(graphics, centerX, centerY, 167, 16551);
                break;
        }
    }

    /**
     * Modes 4 and 6 use a different frame of cursor sprite 167 from every other mode.
     */
    private static void drawCursorMode(Graphics graphics) {
        switch (mode) {
            case 4:
            case 6:
                Device.drawSprite(graphics, centerX, centerY, 167, 16552);
                return;

            default:
                Device.drawSprite(graphics, centerX, centerY, 167, 16551);
                break;
        }
    }

   // Draws the HUD, cursor, popups and panels over a level's map (modes -2..29); paintCampaign draws the campaign map.
   public static void paint(Graphics g) {
      // The HUD comes first. The day number wraps through 1 to 31 (day 31 shows 1), and the
      // Inventory.units count goes at the top right.
      Device.drawImage(g, 0, 0, 107);
      Device.drawNumber(g, 15, 15, GameState.day % 31 + 1, 3, 114);
      Device.drawImage(g, Device.screenWidth, 0, 108);
      Device.drawNumber(g, Device.screenWidth - 15, 15, Inventory.units.size(), 3, 114);
      if(Hero.townHall != null) {
         int iconY = Device.imageHeight(108);
         // The notices icon, when present, pushes the construction icon one place down.
         if(Inventory.notices.size() > 0) {
            Device.drawSprite(g, Device.screenWidth, iconY, 112, 80);
            iconY += Device.imageWidth(112);
         }

         if(Hero.underConstruction.size() == 0) {
            Device.drawSprite(g, Device.screenWidth, iconY, 112, 112);
         }
      }

      // The mood icons use the same 30 and 90 limits as updateMode's hints.
      int alertX = Device.screenWidth - Device.imageWidth(108);
      if(Inventory.employed.size() > 0 && GameState.mood < 30) {
         Device.drawSprite(g, alertX, 0, 112, 64);
      } else if(Inventory.employed.size() > 0 && GameState.mood >= 90) {
         Device.drawSprite(g, alertX, 0, 112, 48);
      }

      int levelX = Device.imageWidth(107) + Device.imageWidth(112);
      switch(GameState.foodShortage) {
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
      if(GameState.storageFull) {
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
         // In the remaining modes, a softKeyState of 2 or more makes the left label blink with
         // HG.timeMs / 100; below 2 it is always shown.
         if(GameState.softKeyState < 2 || GameState.softKeyState > 1 && HG.timeMs / 100 % 2 == 0) {
            Device.drawSprite(g, 0, leftKeyY, 150, 16520);
         }

         Device.drawSprite(g, rightKeyX, rightKeyY, 150, 16518);
         break;
      }

      // The side frame is drawn before the mode's content, so panels cover it.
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
         // The build popup shows kind arrows only when there is more than one kind, and grade
         // arrows only when the kind has a higher grade unlocked. The build cost row is centred 26
         // pixels below the middle.
         drawPopup(g, Device.screenWidth / 2, Device.screenHeight / 2, buildKinds.get(buildKindIndex), buildGrade, buildKinds.size > 1, buildTopGrades.get(buildKindIndex) > 0);
         int[] buildCosts = LevelPack.buildCost(buildKinds.get(buildKindIndex), buildGrade);
         drawIconRowCompact(g, (Device.screenWidth - measureIconRow(buildCosts)) / 2, Device.screenHeight / 2 + 26, buildCosts);
         drawMessageBox(g);
         break;
      case 4:
      case 6:
         // The preview moves to the cursor's cell every frame, and drawFrame runs again so the
         // preview does not cover it.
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
         // The upgrade popup shows the next level and its cost.
         drawPopup(g, Device.screenWidth / 2, Device.screenHeight / 2, selectedUnit.kind, selectedUnit.level + 1, false, false);
         int[] upgradeCosts = LevelPack.upgradeCost(selectedUnit.kind, selectedUnit.level + 1);
         drawIconRowCompact(g, (Device.screenWidth - measureIconRow(upgradeCosts)) / 2, Device.screenHeight / 2 + 26, upgradeCosts);
         drawMessageBox(g);
         break;
      case 8:
         drawMessageBox(g);
         break;
      case 9:
         drawMessageBox(g);
         break;
      case 10:
         drawWorkersPanel(g);
         drawMessageBox(g);
         break;
      case 21:
         drawRepairPanel(g);
         drawMessageBox(g);
         break;
      case 22:
         drawGoodsList(g);
         drawMessageBox(g);
         break;
      case 23:
         drawTownPanel(g);
         drawMessageBox(g);
         break;
      case 24:
         drawHousePanel(g);
         break;
      case 25:
         drawTradeList(g);
         drawMessageBox(g);
         break;
      case 26:
         drawSitePanel(g);
         drawMessageBox(g);
         break;
      case 27:
         drawSchoolPanel(g);
         drawMessageBox(g);
         break;
      // The mode 28 panel is drawn inline: one mood row out of 100 above the slots.
      case 28: {
         int x = panelX + 10;
         int top = panelY;
         int row1 = top + drawLeftCap(g, panelX, top, panelWidth);
         int row2 = row1 + drawRightCap(g, panelX, row1, panelWidth);
         int bottom = row2 + drawMiddle(g, panelX, row2, panelWidth);
         drawLabel(g, panelX, top, panelWidth, labelFrameFor(selectedUnit.kind));
         if(selectedUnit != null) {
            drawTicks(g, panelX + panelWidth - 6, top, selectedUnit.level, LevelPack.maxLevel(selectedUnit.kind));
         }

         drawCellWithIcon(g, x, row1, 1048576, false, 16487, true);
         x += 26;
         int barWidth = panelWidth - (x - panelX) - 6;
         drawBar(g, x, row1, 1048576 | GameState.mood, 100, false, barWidth);
         drawSlots(g, bottom);
         if(phase == 1 && selectedIndex == 0) {
            drawDivider(g, panelX, row1, panelWidth);
         }

         drawMessageBox(g);
         break;
      }
      case 29:
         // Without a secondary count, mode 29 shows one icon row: the output when finished,
         // otherwise the requirements. With a secondary count it shows both output rows. setMode
         // sized the panel to the wider row.
         if(selectedUnit.getSecondaryCount() == 0) {
            int x = panelX + 10;
            int innerWidth = panelWidth - 16;
            int top = panelY;
            int row1 = top + drawLeftCap(g, panelX, top, panelWidth);
            int row2 = row1 + drawDoubleCap(g, panelX, row1, panelWidth);
            int bottom = row2 + drawMiddle(g, panelX, row2, panelWidth);
            drawLabel(g, panelX, panelY, panelWidth, labelFrameFor(selectedUnit.kind));
            if(selectedUnit != null) {
               drawTicks(g, panelX + panelWidth - 6, panelY, selectedUnit.level, LevelPack.maxLevel(selectedUnit.kind));
            }

            if(selectedUnit.isFinished()) {
               drawIconRow(g, x + (innerWidth - measureIconRow(LevelPack.output(selectedUnit.kind, selectedUnit.level, 0))) / 2, row1, LevelPack.output(selectedUnit.kind, selectedUnit.level, 0));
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
            drawLabel(g, panelX, panelY, panelWidth, labelFrameFor(selectedUnit.kind));
            if(selectedUnit != null) {
               drawTicks(g, panelX + panelWidth - 6, panelY, selectedUnit.level, LevelPack.maxLevel(selectedUnit.kind));
            }

            drawIconRow(g, x + (innerWidth - measureIconRow(LevelPack.output(selectedUnit.kind, selectedUnit.level, 0))) / 2, row1, LevelPack.output(selectedUnit.kind, selectedUnit.level, 0));
            drawIconRow(g, panelX + 10 + (innerWidth - measureIconRow(LevelPack.output(selectedUnit.kind, selectedUnit.level, 1))) / 2, row3, LevelPack.output(selectedUnit.kind, selectedUnit.level, 1));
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

   /**
    * Refills buildKinds with each kind from 0 to 14 that has any unlocked grade, paired with its
    * highest unlocked grade (checking from 2 down), and restarts the choice at the first kind,
    * grade 0. Example: a kind unlocked at grades 0 and 1 is added with top grade 1; a kind with
    * nothing unlocked is left out.
    */
   private static void resetSelection() {
      buildKinds.clear();
      buildTopGrades.clear();
      for(int kind = 0; kind < 15; ++kind) {
         for(int grade = 2; grade >= 0; --grade) {
            if(LevelPack.isUnlocked(kind, grade)) {
               buildKinds.add(kind);
               buildTopGrades.add(grade);
               break;
            }
         }
      }

      buildKindIndex = 0;
      buildGrade = 0;
   }

   /**
    * Switches mode and prepares it: sets the soft key state, sets or clears the selection, sizes
    * and centres the panel, refills the slot row, and picks the starting row and hint. Modes 7, 8,
    * 10, 24, 26, 27, 28 and 29 read selectedUnit at once, so it must be set before calling.
    */
   public static void setMode(int newMode) {
      prevMode = mode;
      mode = newMode;
      // Every mode except 0 and 1 sets the soft key state to 1. Modes 0 and 1 raise it to at least
      // 1, keeping higher values. Modes -2 and 25 then force it to 0.
      if(newMode != 0 && newMode != 1) {
         GameState.softKeyState = 1;
      } else {
         GameState.softKeyState = Math.max(1, GameState.softKeyState);
      }

      if(newMode == -2 || newMode == 25) {
         GameState.softKeyState = 0;
      }

      switch(newMode) {
      // While a window is showing, the selection and any placement are dropped so nothing
      // underneath reacts.
      case -2:
         busy = false;
         selectedUnit = null;
         selectedObject = null;
         selectedTile = null;
         animator = null;
         activeBoard = null;
         break;
      case 0:
         busy = false;
         activeMenu = null;
         animator = null;
         activeBoard = null;
         // Mode 0 also empties the slot row, so handleClick stops testing slots, and clears the
         // hint.
         clearSlots();
         showMessage(null);
         break;
      case 1:
         busy = false;
         activeMenu = null;
         animator = null;
         activeBoard = null;
         break;
      case 2:
         actionMode = 0;
         // The cursor is pulled in so the radial menu image fits. It also stays clear of the
         // bottom image-113 row, plus one more such row when that image is shorter than the font.
         centerX = Math.max(Device.imageWidth(115), Math.min(centerX, Device.screenWidth - Device.imageWidth(115)));
         centerY = Math.max(Device.imageHeight(115), Math.min(centerY, Device.screenHeight - Device.imageHeight(115) - Device.imageHeight(113) - (Device.imageHeight(113) < Device.fontHeight(1)?Device.imageHeight(113):0)));
         showMessage(Device.text(53));
         resetSelection();
         Device.playSound(35);
         break;
      case 3:
         Device.playSound(37);
         resetSelection();
         showMessage(Hero.describe(buildKinds.get(buildKindIndex), buildGrade));
         // Mode 3 falls back to mode 0 when resetSelection found nothing to build.
         if(buildKinds.size == 0) {
            setMode(0);
         }
         break;
      case 5:
         Device.playSound(37);
         showMessage(Hero.describe(choiceIndices[choiceIndex], 0));
         break;
      case 7:
         Device.playSound(37);
         showMessage(Hero.describe(selectedUnit.kind, selectedUnit.level + 1));
         break;
      case 8:
         Device.playSound(34);
         showMessage(Device.text(selectedUnit.isFinished()?78:77));
         break;
      case 9:
         Device.playSound(34);
         showMessage(Device.text(80));
         break;
      case 10:
         Device.playSound(37);
         panelWidth = 136;
         panelHeight = 112;
         panelX = (Device.screenWidth - panelWidth) / 2;
         panelY = (Device.screenHeight - panelHeight) / 2;
         clearSlots();
         // Worker panel slots, in order: value 2 with icon 160 or 161 depending on isEnabled;
         // value 0 for the upgrade, only below the maximum level, with its icon depending on
         // affordability; then values 5 and 4. addSlot leaves value 4 selected.
         addSlot(selectedUnit.isEnabled()?160:161, 2);
         if(selectedUnit.level < LevelPack.maxLevel(selectedUnit.kind)) {
            addSlot(LevelPack.isAffordable(selectedUnit.kind, selectedUnit.level + 1)?160:161, 0);
         }

         addSlot(160, 5);
         addSlot(160, 4);
         selectedIndex = 0;
         // A second row can be selected only when the split row is drawn, using the same test as
         // drawWorkersPanel.
         cursorMax = selectedUnit.getPrimaryCount() > 0 && selectedUnit.getSecondaryCount() > 0?1:0;
         phase = 1;
         showMessage(getModeTitle());
         break;
      case 21:
         Device.playSound(36);
         panelWidth = 136;
         panelHeight = 138;
         panelX = (Device.screenWidth - panelWidth) / 2;
         panelY = (Device.screenHeight - panelHeight) / 2;
         clearSlots();
         addSlot(160, 4);
         // Re-entering mode 21 from itself, as repeated updateScreen calls do, keeps the selected
         // row.
         if(prevMode != 21) {
            selectedIndex = 0;
         }

         cursorMax = 1;
         phase = 1;
         showMessage(getModeTitle());
         break;
      case 22:
         Device.playSound(37);
         // Example: 10 entries with visibleRows 4 give extraRows 4 and maxScroll 10*26 - 4*26 =
         // 156, plus 13 because the list is full, so 169; panelHeight is 60 + 104 = 164.
         extraRows = Math.min(visibleRows, infoList.size);
         maxScroll = infoList.size * 26 - extraRows * 26;
         maxScroll += extraRows == visibleRows?13:0;
         panelWidth = 136;
         panelHeight = 60 + 26 * extraRows;
         panelX = (Device.screenWidth - panelWidth) / 2;
         panelY = (Device.screenHeight - panelHeight) / 2;
         scrollOffset = 0;
         clearSlots();
         // With no unit, as when opened from the town panel, slot value 5 leads back there; with a
         // unit, its own slots are offered.
         if(selectedUnit != null) {
            addSlot(selectedUnit.isEnabled()?160:161, 2);
            if(selectedUnit.level < LevelPack.maxLevel(selectedUnit.kind)) {
               addSlot(LevelPack.isAffordable(selectedUnit.kind, selectedUnit.level + 1)?160:161, 0);
            }
         } else {
            addSlot(160, 5);
         }

         phase = 3;
         addSlot(160, 4);
         showMessage(getSlotHint());
         break;
      case 23:
         Device.playSound(37);
         panelWidth = 122;
         panelHeight = 138;
         panelX = (Device.screenWidth - panelWidth) / 2;
         panelY = (Device.screenHeight - panelHeight) / 2;
         clearSlots();
         if(selectedUnit != null) {
            if(selectedUnit.level < LevelPack.maxLevel(selectedUnit.kind)) {
               addSlot(LevelPack.isAffordable(selectedUnit.kind, selectedUnit.level + 1)?160:161, 0);
            }
         } else {
            addSlot(160, 5);
         }

         addSlot(160, 4);
         phase = 3;
         showMessage(getSlotHint());
         break;
      case 24:
         Device.playSound(37);
         panelWidth = 122;
         panelHeight = 60;
         panelX = (Device.screenWidth - panelWidth) / 2;
         panelY = (Device.screenHeight - panelHeight) / 2;
         clearSlots();
         addSlot(selectedUnit.isEnabled()?160:161, 2);
         if(selectedUnit.level < LevelPack.maxLevel(selectedUnit.kind)) {
            addSlot(LevelPack.isAffordable(selectedUnit.kind, selectedUnit.level + 1)?160:161, 0);
         }

         addSlot(160, 4);
         phase = 3;
         showMessage(getSlotHint());
         break;
      case 25:
         Device.playSound(37);
         extraRows = Math.min(visibleRows, itemList.size);
         maxScroll = itemList.size * 26 - extraRows * 26;
         maxScroll += extraRows == visibleRows?13:0;
         panelWidth = 180;
         // The trade panel is 180 pixels wide, but keeps at least 24 pixels free on each side on
         // narrow screens.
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
            if(selectedUnit.level < LevelPack.maxLevel(selectedUnit.kind)) {
               addSlot(LevelPack.isAffordable(selectedUnit.kind, selectedUnit.level + 1)?160:161, 0);
            }
         }

         addSlot(160, 4);
         phase = 1;
         // The cursor starts on the middle visible row, capped at the last entry; extraRows 4, for
         // example, gives row 2.
         selectedIndex = Math.min(itemList.size - 1, scrollOffset / 26 + extraRows / 2);
         showMessage(getModeTitle());
         break;
      case 26:
         Device.playSound(37);
         panelWidth = 136;
         panelHeight = 112;
         panelX = (Device.screenWidth - panelWidth) / 2;
         panelY = (Device.screenHeight - panelHeight) / 2;
         clearSlots();
         // A site whose level equals its built level gets slot value 2, otherwise value 1. In
         // handleKey these lead to modes 8 and 9.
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
         Device.playSound(37);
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
         Device.playSound(37);
         panelWidth = 122;
         panelHeight = 60;
         panelX = (Device.screenWidth - panelWidth) / 2;
         panelY = (Device.screenHeight - panelHeight) / 2;
         clearSlots();
         addSlot(selectedUnit.isEnabled()?160:161, 2);
         if(selectedUnit.level < LevelPack.maxLevel(selectedUnit.kind)) {
            addSlot(LevelPack.isAffordable(selectedUnit.kind, selectedUnit.level + 1)?160:161, 0);
         }

         addSlot(160, 4);
         phase = 3;
         showMessage(getSlotHint());
         break;
      case 29:
         Device.playSound(37);
         // The mode 29 panel is 16 pixels plus the widest icon row, and at least half the screen
         // wide.
         maxScroll = infoList.size * 26 - extraRows * 26;
         panelWidth = 16;
         if(selectedUnit.getSecondaryCount() == 0) {
            panelHeight = 90;
            if(selectedUnit.isFinished()) {
               panelWidth += measureIconRow(LevelPack.output(selectedUnit.kind, selectedUnit.level, 0));
            } else {
               panelWidth += measureIconRow(selectedUnit.requirements);
            }
         } else {
            panelHeight = 140;
            panelWidth += Math.max(measureIconRow(LevelPack.output(selectedUnit.kind, selectedUnit.level, 0)), measureIconRow(LevelPack.output(selectedUnit.kind, selectedUnit.level, 1)));
         }

         panelWidth = Math.max(Device.screenWidth / 2, panelWidth);
         panelX = (Device.screenWidth - panelWidth) / 2;
         panelY = (Device.screenHeight - panelHeight) / 2;
         clearSlots();
         if(selectedUnit != null) {
            addSlot(selectedUnit.isEnabled()?160:161, 2);
            if(selectedUnit.level < LevelPack.maxLevel(selectedUnit.kind) && selectedUnit.isFinished()) {
               addSlot(LevelPack.isAffordable(selectedUnit.kind, selectedUnit.level + 1)?160:161, 0);
            }
         }

         addSlot(160, 5);
         addSlot(160, 4);
         phase = 3;
         // The cursor starts on the second-to-last slot, the one with value 5.
         selectedSlot = slotIcons.size - 2;
         showMessage(getSlotHint());
         break;
      case MODE_TILE_PICK:
         // Tile pick keeps the cursor clear of two image-113 heights at the bottom, where
         // paintCampaign puts the dialog.
         centerX = Math.max(Device.imageWidth(115), Math.min(centerX, Device.screenWidth - Device.imageWidth(115)));
         centerY = Math.max(Device.imageHeight(115), Math.min(centerY, Device.screenHeight - Device.imageHeight(115) - (Device.imageHeight(113) << 1) - (Device.imageHeight(113) < Device.fontHeight(1)?Device.imageHeight(113):0)));
         break;
      case MODE_WINDOWS:
         // The front window shows a quarter of the screen when its text is more than 32 pixels
         // taller than that, and all of its text otherwise. Example: a 320-pixel screen gives 80;
         // content 100 shows all 100, content 150 shows 80.
         if(screenStack.size() != 0) {
            MapScreen menu = (MapScreen)screenStack.elementAt(0);
            menu.scroller.setVisibleHeight(menu.scroller.contentHeight - Device.screenHeight / 4 > 32?Device.screenHeight / 4:menu.scroller.contentHeight);
            screenStack.setElementAt(menu, 0);
         }
      }

   }

   // Converts a screen point to isometric cell coordinates.
   private static void computeCell(int x, int y) {
      // Inverts the projection selectTileAt uses, in which cell (c, r) sits at map x 44(c+r) and y
      // 22(r-c): half of x minus y is 44c, and half of x plus y is 44r. Example with scroll 0:
      // screen point (176, 0) becomes (220, 22), so (110-22)/44 = 2 and (110+22)/44 = 3, giving
      // cell (2, 3).
      x += scrollX + 44;
      y += scrollY + 22;
      int diagonalA = x / 2 - y;
      int diagonalB = x / 2 + y;
      cellX = diagonalA / 44;
      cellY = diagonalB / 44;
   }

   /**
    * Finds the cells at the four screen corners and clamps them to the board. The column taken
    * from the bottom-left corner and the row from the bottom-right get one extra cell of margin.
    */
   public static void updateViewBounds() {
      computeCell(Device.screenWidth, 0);
      lastVisibleCol = Math.min(Math.max(cellX, 0), Board.current.width - 1);
      computeCell(0, 0);
      firstVisibleRow = Math.min(Math.max(cellY, 0), Board.current.height - 1);
      computeCell(0, Device.screenHeight);
      firstVisibleCol = Math.min(Math.max(cellX - 1, 0), Board.current.width - 1);
      computeCell(Device.screenWidth, Device.screenHeight);
      lastVisibleRow = Math.min(Math.max(cellY + 1, 0), Board.current.height - 1);
   }

   /**
    * Picks what is under the cursor. The cursor's own cell gives selectedTile. Outside modes 4 and
    * 6, the objects of the neighbouring cells in front of it are tested pixel by pixel against
    * their sprites first, so a tall object drawn in front wins over the one whose cell the point
    * is in.
    */
   private static void selectCell() {
      selectedUnit = null;
      selectedObject = null;
      selectedTile = null;
      int ownX = cellX;
      int ownY = cellY;
      // The three neighbours are (x-1, y+1), (x, y+1) and (x-1, y). In selectTileAt's projection
      // each lies lower on screen than the cursor's cell, so each is drawn over it.
      int prevRowX = cellX - 1;
      int prevRowY = cellY;
      int nextColX = cellX;
      int nextColY = cellY + 1;
      int diagonalX = cellX - 1;
      int diagonalY = cellY + 1;
      if(cellX >= 0 && cellX < Board.current.width && cellY >= 0 && cellY < Board.current.height) {
         selectedTile = Board.current.tiles[cellX][cellY];
      }

      switch(mode) {
      default:
         // Without a sprite hit, the default case falls through into the plain cell test that
         // modes 4 and 6 use.
         if(selectTileAt(diagonalX, diagonalY) || selectTileAt(nextColX, nextColY) || selectTileAt(prevRowX, prevRowY) || selectTileAt(ownX, ownY)) {
            return;
         }
      case 4:
      case 6:
         // The object is read only when the cell is on the board, since selectedTile is set only
         // then; a destroyed object is skipped.
         if(selectedTile != null && (selectedObject = Board.current.objects[cellX][cellY]) != null && !selectedObject.isDestroyed()) {
            if(Board.current.objects[cellX][cellY].owner == null) {
               String text = Hero.describe(selectedObject.kind, 0);
               showMessage(text);
            } else {
               selectedUnit = Board.current.objects[cellX][cellY].owner;
               // A kind 5 owner over anything other than its yard shows the object's own
               // description.
               if(selectedUnit.kind == 5 && selectedObject.kind != MapObject.YARD) {
                  String text = Hero.describe(selectedObject.kind, 0);
                  showMessage(text);
               } else {
                  String text = Hero.describe(selectedUnit.kind, selectedUnit.level);
                  showMessage(text);
               }
            }
         }
      }
   }

   /**
    * Tests the object on cell (x, y) with Device.hitTest, passing the cursor's offset from the
    * cell's screen origin. On a hit it selects the object and its owner, sets the hint as
    * selectCell does, and returns true. Off-board cells and empty or destroyed objects return
    * false.
    */
   private static boolean selectTileAt(int x, int y) {
      if(x < Board.current.width && x >= 0 && y < Board.current.height && y >= 0) {
         int offsetX = x * 44 + y * 44 - scrollX - centerX;
         int offsetY = y * 22 - x * 22 - scrollY - centerY;
         MapObject object;
         if((object = Board.current.objects[x][y]) != null && !object.isDestroyed() && Device.hitTest(object.sprite, object.frame, offsetX, offsetY)) {
            selectedObject = Board.current.objects[x][y];
            if(Board.current.objects[x][y].owner == null) {
               String text = Hero.describe(selectedObject.kind, 0);
               showMessage(text);
            } else {
               selectedUnit = Board.current.objects[x][y].owner;
               if(selectedUnit.kind == 5 && selectedObject.kind != MapObject.YARD) {
                  String text = Hero.describe(selectedObject.kind, 0);
                  showMessage(text);
               } else {
                  String text = Hero.describe(selectedUnit.kind, selectedUnit.level);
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

   /**
    * Closes the shown window and opens the next one in the queue, or moves from mode -2 to mode 0
    * when none is left. The new window gets a visible height as in setMode, default positions and
    * a start time; mode -2 then lets clampToBounds glide the view to it.
    */
   private static void popScreen() {
      if(activeMenu != null) {
         LevelPack.release(activeMenu);
      }

      if(!screenStack.isEmpty()) {
         activeMenu = (MapScreen)screenStack.firstElement();
         screenStack.removeElementAt(0);
         if(activeMenu.scroller != null) {
            activeMenu.scroller.setVisibleHeight(activeMenu.scroller.contentHeight - Device.screenHeight / 4 > 32?Device.screenHeight / 4:activeMenu.scroller.contentHeight);
         }

         MapScreen menu = activeMenu;
         // A sum of -4 means all four positions are unset. A window with any position set and no
         // delay gets defaultCloseDelay, which gives the view time to move.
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

         // openedAt marks the start of both the glide and the close delay.
         menu.openedAt = HG.timeMs;
         setMode(-2);
      } else if(mode == -2) {
         setMode(0);
      }

   }

   /**
    * Queues a window. It opens when clampToBounds next runs in mode 0 or 1, or when the window
    * currently shown closes.
    */
   public static void pushScreen(MapScreen menu) {
      screenStack.addElement(menu);
   }

   /**
    * True when the point lies inside the rectangle, edges included.
    */
   private static boolean isInside(int px, int py, int x, int y, int width, int height) {
      return px >= x && px <= x + width && py >= y && py <= y + height;
   }

    /**
     * Handles a tap or click at (x, y): touch marks a tap, and viewport asks for a fire after the
     * cursor moves. Returns true when the tap was used.
     */
    public static boolean handleClick(int x, int y, boolean touch, boolean viewport) {

        busy = false;

        selectedObject = null;
        selectedTile = null;

        // The slot row is tested first. Each slot's box is its own icon's width and height, with
        // its bottom at baseY plus field 6 of image 160's info. Hitting a slot selects it and
        // fires it as key 6.
        if (slotIcons.size > 0 && touch) {

            int first;

            if (slotIcons.size != 1) {
                first = panelX + 20;
            } else {
                first = panelX + panelWidth - 20;
            }

            int offset = (panelWidth - 40) / Math.max(slotIcons.size - 1, 1);

            int startX = first - Device.imageWidth(160) / 2;

            for (int i = 0; i < slotIcons.size; i++) {

                if (!isInside(x, y, startX + offset * i, baseY + Device.imageInfo(160, 6)
                        - Device.imageHeight(slotIcons.get(i)), Device.imageWidth(slotIcons.get(i)), Device.imageHeight(slotIcons.get(i)))) {
                    continue;
                }

                selectedSlot = i;

                phase = 3;

                return handleKey(6, false);
            }
        }

        // In popups and list panels, taps beside the panel act as direction keys: left of it as 3,
        // right as 4, above as 2, below as 5.
        switch (mode) {
            case 3:
            case 5:
            case 10:
            case 21:
            case 25:
            case 26:
            case 27:
                if (x < panelX && y > panelY && y < panelY + panelHeight && touch) {
                    return handleKey(3, false);
                }

                if (x > panelX + panelWidth && y > panelY && y < panelY + panelHeight && touch) {
                    return handleKey(4, false);
                }

                if (y < panelY && x > panelX && x < panelX + panelWidth && touch) {
                    return handleKey(2, false);
                }

                if (y > panelY + panelHeight && x > panelX && x < panelX + panelWidth && touch) {
                    return handleKey(5, false);
                }

                break;
            default:
                break;
        }

        switch (mode) {
            case -2:
                // In mode -2 a tap stops the window's scrolling, and with touch set it acts as the
                // window's fire key.
                activeMenu.resetScroll();

                if (touch) {
                    return activeMenu.handleKey(6);
                }

                break;
            // The radial menu arms are hit-tested where drawCursorIcon draws them. Each hit
            // presses and then releases the key, so handleKeyRelease runs the arm's action. A tap
            // anywhere else leaves the menu for mode 0.
            case 2: {
                int w = Device.imageWidth(165);
                int h = Device.imageHeight(165);

                // Top part...
                if (isInside(x, y, centerX - w / 2, centerY - h
                        + Device.frameInfo(16542, 5) / 2, w, h)) {
                    handleKey(2, false);

                    return handleKeyRelease(2);
                }

                // Bottom part...
                if (isInside(x, y, centerX - w / 2,
                        centerY + Device.frameInfo(16546, 5) / 2, w, h)) {
                    handleKey(5, false);

                    return handleKeyRelease(5);
                }

                // Left part...
                if (isInside(x, y, centerX - w + Device.frameInfo(16543, 4) / 2,
                        centerY - h / 2, w, h)) {
                    handleKey(3, false);

                    return handleKeyRelease(3);
                }

                // Right part...
                if (isInside(x, y, centerX + Device.frameInfo(16544, 4) / 2,
                        centerY - h / 2, w, h)) {
                    handleKey(4, false);

                    return handleKeyRelease(4);
                }

                // Reset if clicked anywhere else.
                setMode(0);

                break;
            }
            case 3:
            case 5:

                // A tap inside the build or choice popup fires it, and a tap outside closes it.
                // Both rely on drawPopup having set the panel rectangle during the last paint.
                if (x > panelX && x < panelX + panelWidth && y > panelY && y < panelY + panelHeight && touch) {
                    return handleKey(6, false);
                }

                if (touch) {
                    setMode(0);
                }

                return true;
            case 10:
            case 26:
            case 27: {

                int startY = panelY;

                // Segment heights come from the cap methods called with null, which measure
                // without drawing, so the row positions match the drawn rows.
                startY += drawLeftCap(null, panelX, startY, panelWidth);

                int max = drawRightCap(null, panelX, startY, panelWidth);

                // Top y values of the two rows.
                int firstMin = startY;
                int secondMin = startY + max;

                int oldIndex = selectedIndex;

                // A tap on a different row only moves the row cursor; slider changes need a tap on
                // the row that is already selected.
                if (touch && isInside(x, y, panelX, firstMin, panelWidth, max)) {
                    selectedIndex = 0;
                } else if (touch && isInside(x, y, panelX, secondMin, panelWidth, max)) {
                    selectedIndex = 1;
                }

                if (touch) {
                    int newValue;

                    int min = panelX + 10;

                    min += 26;

                    // Width of the draggable area.
                    int w = panelWidth - (min - panelX) - 6;

                    if (selectedIndex != 0) {
                        w -= 24;
                    }

                    int distance = x - min;

                    if (selectedIndex == 0 && oldIndex == selectedIndex) {

                        int maxValue = selectedUnit.getMaxPoints();
                        int oldValue;
                        newValue = oldValue = selectedUnit.getPoints();

                        // Tapping the icon column commits the points.
                        if (x >= panelX + 10 && x <= min) {
                            selectedUnit.commit();

                            Device.playSound(30);

                            return true;
                        }

                        if (x >= min + w && x <= min + w + 6) {
                            newValue = maxValue;
                        }

                        // Position on the slider picks the value.
                        if (x > min && x < min + w) {
                            // The slider maps the tap position to a value from 1 up. Example: w
                            // 94, a tap 47 pixels in and 5 maximum points give 94*47/100 = 44,
                            // then 6*44/100 = 2, plus 1 makes 3.
                            newValue = (selectedUnit.getMaxPoints() + 1) * (w * distance / 100) / 100 + 1;
                        }

                        if (newValue == oldValue) {
                            return true; // No change in value...
                        }

                        if (newValue > oldValue) {
                            // The value moves one option at a time, with a refresh after each step
                            // up, until it reaches the target.
                            while (newValue-- > oldValue) {
                                selectedUnit.nextOption();
                                selectedUnit.refresh();
                            }

                            Device.playSound(30);

                            return true;
                        }

                        if (newValue < oldValue) {
                            while (newValue++ < oldValue) {
                                selectedUnit.prevOption();
                            }

                            Device.playSound(30);

                            return true;
                        }
                    }

                    if (selectedIndex == 1 && oldIndex == selectedIndex) {

                        int level = selectedUnit.getPoints();
                        int oldValue;
                        newValue = oldValue = selectedUnit.getFirstValue();

                        // On the split row, the left cell moves as much as capacity allows to the
                        // second entry, and the right end moves as much as the limit allows to the
                        // first.
                        if (x >= panelX + 10 && x <= min) {
                            selectedUnit.moveTo(Math.max(selectedUnit.getFirstValue()
                                    + selectedUnit.getSecondValue() - selectedUnit.getCapacity(), 0),
                                    selectedUnit.getCapacity());

                            return true;
                        }

                        if (x >= min + w && x <= min + w + 24 + 6) {
                            selectedUnit.moveTo(selectedUnit.getLimit(), Math.max(
                                    selectedUnit.getFirstValue() + selectedUnit.getSecondValue()
                                            - selectedUnit.getLimit(), 0));

                            return true;
                        }

                        // Position on the slider picks the value.
                        if (x > min && x < min + w) {
                            // One slider step per point. Example: w 70 and 5 points give 14 pixels
                            // per point, so a tap 30 pixels in gives 30/14 + 1 = 3.
                            newValue = distance / (w / level) + 1;
                        }

                        if (newValue == oldValue) {
                            return true; // No change.
                        }

                        if (newValue > oldValue) {

                            // Upward targets are capped at getLimit, and downward ones so the
                            // second share stays within getCapacity. Each step moves one unit
                            // between the entries.
                            if (newValue > selectedUnit.getLimit()) {
                                newValue = selectedUnit.getLimit();
                            }

                            while (newValue-- > oldValue) {
                                selectedUnit.moveTo(selectedUnit.getFirstValue() + 1,
                                        selectedUnit.getSecondValue() - 1);
                            }

                            Device.playSound(30);

                            return true;
                        }
                        if (newValue < oldValue) {

                            if (level - newValue > selectedUnit.getCapacity()) {
                                newValue = level - selectedUnit.getCapacity();
                            }

                            while (newValue++ < oldValue) {
                                selectedUnit.moveTo(selectedUnit.getFirstValue() - 1,
                                        selectedUnit.getSecondValue() + 1);
                            }

                            Device.playSound(30);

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

                // In mode 21, taps only choose the herb row (0) or the elixir row (1).
                if (touch && isInside(x, y, panelX, firstMin, panelWidth, max)) {
                    selectedIndex = 0;
                    break;
                }

                if (touch && isInside(x, y, panelX, secondMin, panelWidth, max)) {
                    selectedIndex = 1;
                }

                break;
            }
            case 25:
                if (touch) {

                    int startY = panelY;

                    // The same measuring trick finds the list top: the header and end cap heights
                    // added to the panel top.
                    int h = drawRightCap(null, panelX, panelY, panelWidth);

                    startY += drawLeftCap(null, panelX, panelY, panelWidth);
                    startY += h;
                    startY += drawEndCap(null, panelX, panelY, panelWidth);

                    int first = scrollOffset / 26;
                    int min = Math.min(first + extraRows + 1, itemList.size);

                    // Among the visible rows, the last one whose 26-pixel band holds y wins. A tap
                    // outside all of them leaves -1, and the else branch then clears the
                    // selection.
                    int clicked = -1;

                    // Only handle visible items...
                    for (int row = first; row < min; row++) {
                        if (y >= startY - scrollOffset + row * 26
                                && y <= startY - scrollOffset + row * 26 + 26) {

                            clicked = row;
                        }
                    }

                    // A click on the already selected row adjusts its amount.
                    if (clicked != -1 && selectedIndex == clicked) {
                        int left = panelX + 10;

                        left += 54;

                        int w = panelWidth - (left - panelX) - 6;

                        // On the selected row, the left cell empties the amount and the right end
                        // fills it, calling Bank until it refuses.
                        if (x >= panelX + 10 && x <= left) {
                            while (Bank.decrease(itemList.get(selectedIndex))) {
                            }
                        }

                        if (x >= left + w && x <= left + w + 6) {
                            while (Bank.increase(itemList.get(selectedIndex))) {
                            }
                        }

                        int distance = x - left;

                        // The slider sets the amount in proportion to the tap position. Example: w
                        // 110, a tap 55 in and Bank.maxAmount 20 give 110*55/100 = 60, then
                        // 20*60/100 = 12. Bank is stepped until the amount reaches 12 or a step
                        // fails.
                        if (x > left && x < left + w) {

                            // Amount proportional to the position on the slider.
                            int amount = Bank.maxAmount * (w * distance / 100) / 100;
                            int oldAmount = Bank.getAmount(itemList.get(selectedIndex));

                            if (amount > oldAmount) {
                                while (amount != oldAmount
                                        && Bank.increase(itemList.get(selectedIndex))) {

                                    oldAmount = Bank.getAmount(itemList.get(selectedIndex));
                                }
                            } else if (amount < oldAmount) {
                                while (amount != oldAmount
                                        && Bank.decrease(itemList.get(selectedIndex))) {

                                    oldAmount = Bank.getAmount(itemList.get(selectedIndex));
                                }
                            }
                        }
                    } else {
                        selectedIndex = clicked; // Menu item selected. Update index.
                    }
                }

                break;
            default:
                // Elsewhere the tap moves the cursor and updateMode selects what is under it; with
                // viewport set, the tap also fires.
                centerX = x;
                centerY = y;

                busy = false;

                updateMode();

                if (viewport && touch) {
                    return handleKey(6, false);
                }

                break;
        }

        return false;
    }

    /**
     * Handles a drag from (oldX, oldY) to (x, y) according to the current mode.
     */
    public static boolean handleDrag(int x, int y, int oldX, int oldY) {

        // A drag clears the pending selection, as a click does.
        busy = false;

        selectedObject = null;
        selectedTile = null;

        switch (mode) {
            case -2:
                if (activeMenu.scroller != null) {
                    // In mode -2 the drag distance becomes the scroll speed of the window's text.
                    activeMenu.scroller.setSpeed(0, oldY - y);
                }

                return false;
            case -1:
                return true;
            case 3:
            case 5:
                return true;
            case 10:
            case 26:
            case 27:
                // Each drag event changes the value by one step, whatever its length. On the split
                // row a unit moves only if both entries stay in range.
                if (x < oldX) {

                    if (selectedIndex == 0) {
                        selectedUnit.prevOption();
                        Device.playSound(30);
                    } else if (selectedUnit.getFirstValue() > 0
                            && selectedUnit.getSecondValue() < selectedUnit.getCapacity()) {
                        selectedUnit.moveTo(selectedUnit.getFirstValue() - 1, selectedUnit.getSecondValue() + 1);
                        Device.playSound(30);
                    }

                    return true;
                }
                if (x > oldX) {

                    if (selectedIndex == 0) {
                        selectedUnit.nextOption();
                        selectedUnit.refresh();
                        Device.playSound(30);
                    } else if (selectedUnit.getSecondValue() > 0
                            && selectedUnit.getFirstValue() < selectedUnit.getLimit()) {
                        selectedUnit.moveTo(selectedUnit.getFirstValue() + 1, selectedUnit.getSecondValue() - 1);
                        Device.playSound(30);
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
                    // Mode 22 scrolls by one scrollStep per drag event, staying within
                    // 0..maxScroll.
                    scrollOffset = Math.min(maxScroll, scrollOffset + scrollStep);
                    break;
                }
                if (y > oldY) {
                    scrollOffset = Math.max(0, scrollOffset - scrollStep);
                }
                break;
            case 25:
                // Mode 25 passes repeat as true, so these steps go through handleKey's repeat
                // filter. They are dropped unless HG.getTimeSinceLastCommandIndex gives a multiple
                // of 100.
                if (x > oldX) {
                    return handleKey(4, true);
                }
                if (x < oldX) {
                    return handleKey(3, true);
                }
                break;
            default:
                // On the map a drag pans the view and moves the cursor the opposite way by the
                // same amount; scroll plus cursor stays the same, so the cursor stays over the
                // same map point.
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

    /**
     * Routes a key to the current mode. Keys 2, 3, 4 and 5 act as up, left, right and down, 6
     * selects or confirms, and 7 and 8 are the other two command keys, with 8 mostly going back.
     * Returns true when the key was used; plain movement returns false.
     */
    public static boolean handleKey(int key, boolean repeat) {
        // Movement is cleared first, so only the last key moves the cursor and any other key stops
        // it.
        moveX = 0;
        moveY = 0;
        // Held keys only repeat in these modes
        if (repeat && HG.getTimeSinceLastCommandIndex(key) % 100 != 0) {
            // A repeated key is dropped unless HG.getTimeSinceLastCommandIndex gives a multiple of
            // 100. The exceptions are modes 0, 1, 4, 6 and 22, where holding a key keeps moving or
            // scrolling.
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
        // The label lets the mode 21 branch leave both nested switches at once.
        modes: switch (mode) {
            case -2:
                return activeMenu.handleKey(key);
            case -1:
                return false;
            case 2:
                switch (key) {
                    // A direction only picks an arm that drawCursorIcon shows; the action itself
                    // runs on release.
                    case 2:
                        if (GameState.enabled && buildKinds.size > 0) {
                            actionMode = 1;
                        }
                        break;
                    case 3:
                        if (Hero.townHall != null) {
                            actionMode = 3;
                        }
                        break;
                    case 4:
                        if (Hero.townHall != null) {
                            actionMode = 2;
                        }
                        break;
                    case 5:
                        if (Hero.townHall != null) {
                            actionMode = 4;
                        }
                        break;
                    case 6:
                    case 8:
                        setMode(0);
                        return true;
                    case 7:
                        pushMenu(new MenuScreen(2));
                        return true;
                    default:
                        break;
                }
                break;
            case 3:
                switch (key) {
                    case 2:
                        // Up and down cycle the grade from 0 to the kind's top grade, wrapping, so
                        // with top grade 2, up from 0 gives 2. Left and right cycle the kind and
                        // reset the grade.
                        if (--buildGrade < 0) {
                            buildGrade = buildTopGrades.get(buildKindIndex);
                        }
                        showMessage(Hero.describe(buildKinds.get(buildKindIndex), buildGrade));
                        Device.playSound(30);
                        return true;
                    case 3:
                        if (--buildKindIndex < 0) {
                            buildKindIndex += buildKinds.size;
                        }
                        buildGrade = 0;
                        showMessage(Hero.describe(buildKinds.get(buildKindIndex), buildGrade));
                        Device.playSound(30);
                        return true;
                    case 4:
                        buildKindIndex = ++buildKindIndex % buildKinds.size;
                        buildGrade = 0;
                        showMessage(Hero.describe(buildKinds.get(buildKindIndex), buildGrade));
                        Device.playSound(30);
                        return true;
                    case 5:
                        if (++buildGrade > buildTopGrades.get(buildKindIndex)) {
                            buildGrade = 0;
                        }
                        showMessage(Hero.describe(buildKinds.get(buildKindIndex), buildGrade));
                        Device.playSound(30);
                        return true;
                    case 6:
                    case 7:
                        // Fire creates a placement preview for the kind and grade and moves to
                        // mode 4.
                        animator = Hero.createAnimator(buildKinds.get(buildKindIndex), buildGrade, 0, true);
                        setMode(4);
                        Device.playSound(35);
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
                        // Fire counts only when animator.isAt holds for its own position. If
                        // confirm returns false the placement ends; if it returns true, mode 5
                        // follows to choose among the placed Hero's slots.
                        if (animator.isAt(animator.getX(), animator.getY())) {
                            boolean confirmed = animator.confirm();
                            Device.playSound(29);
                            if (!confirmed) {
                                if (mode == 6) {
                                    activeBoard.confirm();
                                    activeBoard = null;
                                    setMode(0);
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
                if (HG.getTimeSinceLastCommandIndex(key) % 100 != 0 && repeat) {
                    return false;
                }
                switch (key) {
                    case 3:
                        // Left and right cycle through the choices, wrapping.
                        if (--choiceIndex < 0) {
                            choiceIndex += choiceIndices.length;
                        }
                        showMessage(Hero.describe(choiceIndices[choiceIndex], 0));
                        Device.playSound(30);
                        return true;
                    case 4:
                        choiceIndex = (choiceIndex + 1) % choiceIndices.length;
                        showMessage(Hero.describe(choiceIndices[choiceIndex], 0));
                        Device.playSound(30);
                        return true;
                    case 6:
                    case 7:
                        // The chosen slot gets its own preview in mode 6.
                        animator = activeBoard.getAnimator(choiceIndices[choiceIndex]);
                        setMode(6);
                        Device.playSound(35);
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
                            // Key 7 confirms the upgrade. If activate returns true, the slot
                            // choice of mode 5 follows, with this unit as activeBoard.
                            boolean activated = selectedUnit.activate();
                            Device.playSound(29);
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
                        // Back returns to whichever panel opened the confirmation.
                        setMode(prevMode);
                        return true;
                    default:
                        break;
                }
                break;
            case 8:
                switch (key) {
                    case 7:
                        // Key 7 confirms mode 8's dismiss (and mode 9's cancel below); both then
                        // return to mode 0.
                        Device.playSound(31);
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
                        Device.playSound(31);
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
                        // Key 7 opens the building's help menu, then continues into the row
                        // handling, which ignores it, and the method returns false.
                        pushMenu(new MenuScreen(helpMenuFor(selectedUnit.kind)));
                        break;
                    case 8:
                        setMode(0);
                        return true;
                    default:
                        break;
                }
                // On the slot row, up jumps to the last panel row, down to the first, and left and
                // right move between slots. Fire runs the slot: 0 upgrades (mode 7), 1 goes to
                // mode 9, 2 to mode 8, 4 closes, and 5 opens the output panel (mode 29).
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
                // On the panel rows, up and down move between rows and, past either end, onto the
                // slot row. Left and right change the selected row's value, and fire goes straight
                // to the slot row.
                switch (key) {
                    case 2:
                        if (selectedIndex > 0) {
                            selectedIndex--;
                            showMessage(getModeTitle());
                        } else {
                            phase = 3;
                            selectedSlot = slotIcons.size - 1;
                            showMessage(getSlotHint());
                        }
                        return true;
                    case 3:
                        if (selectedIndex == 0) {
                            selectedUnit.prevOption();
                            Device.playSound(30);
                        } else if (selectedUnit.getFirstValue() > 0 && selectedUnit.getSecondValue() < selectedUnit.getCapacity()) {
                            selectedUnit.moveTo(selectedUnit.getFirstValue() - 1, selectedUnit.getSecondValue() + 1);
                            Device.playSound(30);
                        }
                        return true;
                    case 4:
                        if (selectedIndex == 0) {
                            selectedUnit.nextOption();
                            selectedUnit.refresh();
                            Device.playSound(30);
                        } else if (selectedUnit.getSecondValue() > 0 && selectedUnit.getFirstValue() < selectedUnit.getLimit()) {
                            selectedUnit.moveTo(selectedUnit.getFirstValue() + 1, selectedUnit.getSecondValue() - 1);
                            Device.playSound(30);
                        }
                        return true;
                    case 5:
                        if (selectedIndex < cursorMax) {
                            selectedIndex++;
                            showMessage(getModeTitle());
                        } else {
                            phase = 3;
                            selectedSlot = slotIcons.size - 1;
                            showMessage(getSlotHint());
                        }
                        return true;
                    case 6:
                        phase = 3;
                        selectedSlot = slotIcons.size - 1;
                        showMessage(getSlotHint());
                        return true;
                    default:
                        break;
                }
                break;
            case 21:
                switch (key) {
                    case 7:
                        pushMenu(new MenuScreen(19));
                        return true;
                    case 8:
                        setMode(0);
                        return true;
                    default:
                        // Same slot-row handling as above, except that only value 4 does anything
                        // here.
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
                                    selectedSlot = slotIcons.size - 1;
                                    showMessage(getSlotHint());
                                }
                                return true;
                            case 3:
                                if (selectedIndex == 0) {
                                    // Left takes a herb or an elixir back from the repair kit;
                                    // right adds one from the inventory, creating the kit on first
                                    // use.
                                    if (selectedUnit.repairKit != null) {
                                        selectedUnit.repairKit.returnHerb(false);
                                        Device.playSound(30);
                                    }
                                } else if (selectedUnit.repairKit != null) {
                                    selectedUnit.repairKit.returnElixir(false);
                                    Device.playSound(30);
                                }
                                return true;
                            case 4:
                                if (selectedIndex == 0) {
                                    if (Inventory.herbs.size() > 0) {
                                        if (selectedUnit.repairKit == null) {
                                            selectedUnit.repairKit = new Equipment(selectedUnit);
                                        }
                                        selectedUnit.repairKit.addHerb();
                                        Device.playSound(30);
                                    }
                                } else if (Inventory.elixirs.size() > 0) {
                                    if (selectedUnit.repairKit == null) {
                                        selectedUnit.repairKit = new Equipment(selectedUnit);
                                        // The first elixir, which also creates the kit, moves the
                                        // cursor to the elixir row.
                                        selectedUnit.repairKit.addElixir();
                                        Device.playSound(30);
                                        selectedIndex = 1;
                                        showMessage(getModeTitle());
                                    } else {
                                        selectedUnit.repairKit.addElixir();
                                    }
                                }
                                return true;
                            case 5:
                                if (selectedIndex < cursorMax) {
                                    selectedIndex++;
                                    showMessage(getModeTitle());
                                } else {
                                    phase = 3;
                                    selectedSlot = slotIcons.size - 1;
                                    showMessage(getSlotHint());
                                }
                                return true;
                            case 6:
                                phase = 3;
                                selectedSlot = slotIcons.size - 1;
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
                        // Up and down scroll the goods list, while left and right always work on
                        // the slot row. Fire runs the slot: 0 upgrades, 2 goes to mode 8, 5
                        // switches to the town panel with no unit and its first slot chosen, and
                        // any other value closes.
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
                                selectedSlot = 0;
                                showMessage(getSlotHint());
                                break;
                            default:
                                setMode(0);
                                break;
                        }
                        return true;
                    case 7:
                        pushMenu(new MenuScreen(4));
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
                        // Slot 0 upgrades the town hall, slot 5 opens the goods list, and anything
                        // else closes.
                        if (phase == 3) {
                            switch (getSelectedSlotValue()) {
                                case 0:
                                    selectedUnit = Hero.townHall;
                                    setMode(7);
                                    break;
                                case 5:
                                    selectedUnit = null;
                                    setMode(22);
                                    selectedSlot = 0;
                                    showMessage(getSlotHint());
                                    break;
                                default:
                                    setMode(0);
                                    break;
                            }
                        }
                        return true;
                    case 7:
                        // Opens menu 6, after which the key returns false through the common end.
                        pushMenu(new MenuScreen(6));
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
                        pushMenu(new MenuScreen(helpMenuFor(selectedUnit.kind)));
                        break;
                    case 8:
                        setMode(0);
                        return true;
                    default:
                        break;
                }
                break;
            case 25:
                // From the slot row, up returns to the list with the cursor on its middle visible
                // row, as when the mode is entered.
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
                            pushMenu(new MenuScreen(10));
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
                        // Up and down move through the rows, wrapping at both ends; left and right
                        // trade one step through Bank. All of these return false.
                        if (--selectedIndex < 0) {
                            selectedIndex = itemList.size - 1;
                        }
                        return false;
                    case 3:
                        Bank.decrease(itemList.get(selectedIndex));
                        return false;
                    case 4:
                        Bank.increase(itemList.get(selectedIndex));
                        return false;
                    case 5:
                        if (++selectedIndex > itemList.size - 1) {
                            selectedIndex = 0;
                        }
                        return false;
                    case 6:
                        // Fire moves to the slot row and sets selectedIndex to -1, which stops
                        // drawTradeList's auto-scroll.
                        selectedIndex = -1;
                        phase = 3;
                        selectedSlot = slotIcons.size - 1;
                        showMessage(getSlotHint());
                        return true;
                    case 7:
                        pushMenu(new MenuScreen(10));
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
                                    // Slot 5 returns to the building's own panel through
                                    // updateScreen, then puts the cursor back on the
                                    // second-to-last slot of the new row.
                                    updateScreen();
                                    phase = 3;
                                    selectedSlot = slotIcons.size - 2;
                                    showMessage(getSlotHint());
                                    break;
                                default:
                                    setMode(0);
                                    break;
                            }
                        }
                        return true;
                    case 7:
                        pushMenu(new MenuScreen(helpMenuFor(selectedUnit.kind)));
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
                        // Fire over image 107 at the top left calls GameState.showMenu. Elsewhere
                        // the cursor stops and updateMode selects; a unit then opens its panel,
                        // and anything else opens the radial menu.
                        if (centerX < Device.imageWidth(107) && centerY < Device.imageHeight(107)) {
                            GameState.showMenu();
                            return true;
                        }
                        resetMovement();
                        busy = false;
                        updateMode();
                        if (selectedObject != null && selectedUnit != null) {
                            updateScreen();
                        } else {
                            setMode(2);
                        }
                        return true;
                    case 7:
                        // Key 7 switches overlayMode between 1 and 3; any other value becomes 1.
                        if (GameState.overlayMode == 1) {
                            GameState.overlayMode = 3;
                        } else {
                            GameState.overlayMode = 1;
                        }
                        return true;
                    case 19:
                        GameState.showMenu();
                        return true;
                    case 20:
                        // Key 20 centres the view on the town hall, or returns to the default
                        // corner without one. Example: a town hall at column 3, row 5 on a 240x320
                        // screen gives scrollX = 132 + 220 - 120 = 232 and scrollY = 110 - 66 -
                        // 160 = -116.
                        if (Hero.townHall == null) {
                            scrollX = corner1X;
                            scrollY = corner4Y;
                        } else {
                            scrollX = Hero.townHall.col * 44 + Hero.townHall.row * 44 - Device.screenWidth / 2;
                            scrollY = Hero.townHall.row * 22 - Hero.townHall.col * 22 - Device.screenHeight / 2;
                        }
                        return true;
                    default:
                        break;
                }
                break;
        }
        return false;
    }

    /**
     * Ends movement on any release. In mode 2, releasing a direction runs the chosen arm: 1 opens
     * the build popup, 2 the trade list or goods list depending on isWide, 3 the town panel, and 4
     * returns to mode 0 and calls GameState.clearBoard. With no arm chosen the menu stays as it
     * is.
     */
    public static boolean handleKeyRelease(int key) {
        moveX = 0;
        moveY = 0;
        switch (mode) {
            case -2:
                // In mode -2 a release only stops the window text from scrolling.
                return activeMenu.resetScroll();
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
                                setMode(GameState.isWide() ? 25 : 22);
                                break;
                            case 3:
                                setMode(23);
                                break;
                            case 4:
                                setMode(0);
                                GameState.clearBoard();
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

    /**
     * Gives every menu pushed from a panel the same right command and label before pushing it.
     */
    private static void pushMenu(MenuScreen menu) {
        menu.rightCommand = 4101;
        menu.rightCommandLabel = 16516;
        HG.pushMenuScreen(menu);
    }

    /**
     * Opens the panel for selectedUnit. A non-zero state or a repair kit gives the repair panel,
     * but only while a town hall exists; otherwise the mode is left unchanged. An unfinished unit
     * gets the site panel. A finished one gets a panel by kind, with mode 10 for kinds not listed.
     */
    public static void updateScreen() {
        if (selectedUnit.state != 0 || selectedUnit.repairKit != null) {
            if (Hero.townHall != null) {
                setMode(21);
            }
        } else if (!selectedUnit.isFinished()) {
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

    // Frame of sprite 159 that labels a panel of the building kind (see drawLabel).
    private static int labelFrameFor(int kind) {
        switch (kind) {
            case 3:
                return 80;
            case 4:
                return 81;
            case 5:
                return 16;
            case 6:
                return 32;
            case 7:
                return 65;
            case 8:
                return 0;
            case 9:
                return 49;
            case 10:
                return 64;
            case 12:
                return 1;
            case 13:
                return 17;
            case 14:
                return 48;
            default:
                return 48;
        }
    }

    // The help menu (MenuScreen id) of the building kind, opened by the left soft key.
    private static int helpMenuFor(int kind) {
        switch (kind) {
            case 0:
                return 28;
            case 1:
                return 27;
            case 2:
                return 26;
            case 3:
                return 32;
            case 4:
                return 24;
            case 5:
                return 35;
            case 6:
                return 37;
            case 7:
                return 33;
            case 8:
                return 34;
            case 9:
                return 25;
            case 10:
                return 29;
            case 11:
                return 30;
            case 12:
                return 23;
            case 13:
                return 36;
            case 14:
                return 38;
            default:
                return 22;
        }
    }

    /**
     * Selects the unit and opens its panel.
     */
    public static void setBoard(Hero unit) {
        selectedUnit = unit;
        updateScreen();
    }

    /**
     * True only when a panel or popup mode is showing and its unit is this one.
     */
    public static boolean isActiveBoard(Hero unit) {
        if (mode == 0 || mode == 1 || mode == -1) {
            return false;
        }

        return selectedUnit == unit;
    }

    /**
     * Builds the scroll bounds for the current board and resets motion and view. The raw corners
     * are the board's ends in map pixels. Fixed offsets trim them, spans that are too small are
     * widened, and subtracting screen sizes turns the map extremes into limits for the view's
     * top-left.
     */
    public static void updateLayout() {
        int cols = Board.current.width;
        int rows = Board.current.height;

        // Isometric corners of the map, in scroll coordinates
        corner1X = cols * 88 / 2;
        // Example: 10 columns and 8 rows give corner1 (440, -220), corner2 (0, 0), corner3 (352,
        // 176) and corner4 (792, -44).
        corner1Y = cols * 44 / -2;
        corner2X = 0;
        corner2Y = 0;
        corner3X = rows * 88 / 2;
        corner3Y = rows * 44 / 2;
        corner4X = corner3X + corner1X;
        corner4Y = corner3Y + corner1Y;

        corner1X -= 44;
        corner1Y -= 44;
        corner2X -= 58;
        corner3X -= 44;
        corner3Y -= 11;
        corner4X -= 29;
        corner4Y -= 22;

        // Bounds at least half a screen high and half a screen wide
        int mapHeight = corner3Y - Math.max(corner2Y, corner4Y);
        // A board less than half a screen tall or wide has its opposite bounds stretched by the
        // shortfall, so the view still has room to move.
        if (mapHeight < Device.screenHeight / 2) {
            int diff = Device.screenHeight / 2 - mapHeight;
            corner1Y -= diff;
            corner3Y += diff;
        }

        int mapWidth = corner4X - Math.max(corner1X, corner3X);
        if (mapWidth < Device.screenWidth / 2) {
            int diff = Device.screenWidth / 2 - mapWidth;
            corner2X -= diff;
            corner4X += diff;
        }

        corner1X -= Device.screenWidth / 2;
        corner2Y -= Device.screenHeight / 2;
        corner3X -= Device.screenWidth / 2;
        corner3Y -= Device.screenHeight;
        corner4X -= Device.screenWidth;
        corner4Y -= Device.screenHeight / 2;

        // Edge lengths for clampToBounds; they stay fixed until the next call.
        edge1Length = Math.sqrt(
                (corner1X - corner2X) * (corner1X - corner2X) + (corner1Y - corner2Y) * (corner1Y - corner2Y));
        edge2Length = Math.sqrt(
                (corner3X - corner2X) * (corner3X - corner2X) + (corner3Y - corner2Y) * (corner3Y - corner2Y));
        edge3Length = Math.sqrt(
                (corner3X - corner4X) * (corner3X - corner4X) + (corner3Y - corner4Y) * (corner3Y - corner4Y));
        edge4Length = Math.sqrt(
                (corner1X - corner4X) * (corner1X - corner4X) + (corner1Y - corner4Y) * (corner1Y - corner4Y));

        centerX = Device.screenWidth / 4;
        centerY = Device.screenHeight / 4;

        // Example on a 240x320 screen: unitSize = 240*50/750 = 16, accelStep = 16*50/250 = 3,
        // decel = 16*50/100 = 8.
        unitSize = Math.max(1, Math.min(Device.screenWidth, Device.screenHeight) * 50 / 750);
        accelStep = Math.max(1, unitSize * 50 / 250);
        decel = Math.max(1, unitSize * 50 / 100);
        scrollStep = 13;
        // Counts the 26-pixel rows that fit after removing 76 pixels and two image-107 heights
        // from the screen height, kept between 3 and 6.
        visibleRows = Math.min((Device.screenHeight - (24 + (Device.imageHeight(107) << 1) + 52)) / 26, 6);
        visibleRows = Math.max(visibleRows, 3);

        // The view starts centred on the town hall, or at corner1X, corner4Y without one.
        if (Hero.townHall == null) {
            scrollX = corner1X;
            scrollY = corner4Y;
        } else {
            scrollX = Hero.townHall.col * 44 + Hero.townHall.row * 44 - Device.screenWidth / 2;
            scrollY = Hero.townHall.row * 22 - Hero.townHall.col * 22 - Device.screenHeight / 2;
        }
    }

    /**
     * Stops the cursor dead, clearing both the held direction and the speed.
     */
    private static void resetMovement() {
        velocityX = moveX = 0;
        velocityY = moveY = 0;
    }

    /**
     * Returns the level view to mode 0 with an empty window queue, no selection and no hint.
     */
    public static void reset() {
        // mode is set to 0 before setMode so that prevMode is recorded as 0.
        mode = 0;
        screenStack.removeAllElements();
        activeMenu = null;
        setMode(0);
        selectedObject = null;
        busy = false;
        selectedTile = null;
        showMessage(null);
        // infoList is dropped, so a new list must be set before mode 22 is entered again.
        infoList = null;
    }

    /**
     * Queues the story windows due at the current storyStep and switches to MODE_WINDOWS,
     * returning true when it did so; a negative step does nothing.
     */
    private static boolean processPendingAction() {
        if (storyStep < 0) {
            return false;
        }
        selectedRegion = -1;
        // Step 1 with no outcome rolled and nothing queued gets a single window.
        if (choice == -1 && storyStep == 1 && screenStack.size() == 0) {
            currentWindow = new MapScreen();
            currentWindow.arrowDir = 0;
            currentWindow.showMessage(Device.text(65591), 1, 0, 17, Device.color(25), Device.color(25));
            currentWindow.autoCloseDelay = 0;
            screenStack.addElement(currentWindow);
            setMode(MODE_WINDOWS);
            return true;
        }

        // Once the step-1 pair has been queued, nothing more is queued. At step 1 with one window
        // left and no outcome, the event starts instead.
        if (hasSaved) {
            return false;
        } else if (choice == -1 && storyStep == 1 && screenStack.size() == 1) {
            enter(false);
            return false;
        }
        
        switch (storyStep) {
            case 0:
                currentWindow = new MapScreen();
                currentWindow.showMessage(Device.text(65544), 1, 0, 17, Device.color(25), Device.color(25));
                currentWindow.autoCloseDelay = 0;
                screenStack.addElement(currentWindow);
                setMode(MODE_WINDOWS);
                return true;

            // Step 1 queues two windows whose lines go through keyNames, and sets hasSaved so they
            // are not queued again.
            case 1:
                currentWindow = new MapScreen();
                currentWindow.arrowDir = 0;
                currentWindow.addText(Device.text(196623),
                        new int[]{17, -1, -1, 1, 0, Device.color(25), Device.color(25)},
                        new int[]{17, -1, -1, 1, 0, Device.color(30), Device.color(30)}, keyNames);
                currentWindow.autoCloseDelay = 0;
                screenStack.addElement(currentWindow);
                currentWindow = new MapScreen();
                currentWindow.arrowDir = 0;
                currentWindow.addText(Device.text(65593),
                        new int[]{17, -1, -1, 1, 0, Device.color(25), Device.color(25)},
                        new int[]{17, -1, -1, 1, 0, Device.color(30), Device.color(30)}, keyNames);
                
                currentWindow.autoCloseDelay = 0;
                screenStack.addElement(currentWindow);
                setMode(MODE_WINDOWS);
                hasSaved = true;
                return true;

            case 5:
                currentWindow = new MapScreen();
                currentWindow.arrowDir = 2;
                currentWindow.showMessage(Device.text(65623), 1, 0, 17, Device.color(25), Device.color(25));
                currentWindow.autoCloseDelay = 0;
                screenStack.addElement(currentWindow);
                setMode(MODE_WINDOWS);
                return true;

            default:
                break;
        }
        return false;
    }

	/**
	 * Sets up the campaign map: scroll bounds from the map images, the cursor in the middle,
	 * motion constants, the starting scroll and key names. Then it queues the tutorial windows,
	 * queues pending story windows or starts the event, or goes to plain play when the event is
	 * already done.
	 */
	public static void initMap()
	{
		choice = -1;
		hasSaved = false;
		
		Device.setPhase( 0 );
		setMode( MODE_PLAY );

		// The view may go an eighth of the screen past the top-left edge; the far limits come from
		// the positions and sizes of images 70 and 59.
		scrollMinX = -( Device.screenWidth >> 3 );
		scrollMinY = -( Device.screenHeight >> 3 );
		scrollMaxX = Device.imageInfo( 70,5 ) + Device.imageWidth( 70 ) * 3 / 2 - Device.screenWidth;
		scrollMaxY = Device.imageInfo( 59,6 ) +  ( Device.imageWidth( 70 ) << 1 ) - Device.screenHeight;

		centerX = Device.screenWidth >> 1;
		centerY = Device.screenHeight >> 1;
		// Same motion constants as in updateLayout.
		unitSize = Math.max(1, Math.min( Device.screenWidth, Device.screenHeight ) * 50 / 750 );
		accelStep = Math.max(1, unitSize * 50 / 250 );
		decel = Math.max(1, unitSize * 50 / 100 );
		scrollStep = 13;
		verticalSpeedFactor = 1;

		scrollX = Device.imageWidth( 66 ) >> 1;
		scrollY = 0;
		clampScroll();
		keyNames = Device.createKeyNames();
		
		// The queue is cleared before any window is added.
		screenStack.removeAllElements();	
		
		
		// The tutorial queues seven windows, each with its own arrow direction, shown one at a
		// time in MODE_WINDOWS.
		if (LevelPack.isTutorial()) {
			selectedRegion = -1;

			Device.setPhase( 1 );

			// tutorial pages, shown one after another
			currentWindow = new MapScreen();
			currentWindow.showMessage( Device.text( 65691 ), 1, 0, 1, 0, 0);
			currentWindow.arrowDir = 2;
			screenStack.addElement( currentWindow );
			
			currentWindow = new MapScreen();
			currentWindow.showMessage( Device.text( 65692 ), 1, 0, 1, 0, 0);
			currentWindow.arrowDir = 3;
			screenStack.addElement( currentWindow );
			
			currentWindow = new MapScreen();
			currentWindow.showMessage( Device.text( 65693 ), 1, 0, 1, 0, 0);
			currentWindow.arrowDir = 1;
			screenStack.addElement( currentWindow );
			
			currentWindow = new MapScreen();
			currentWindow.showMessage( Device.text( 65694 ), 1, 0, 1, 0, 0);
			currentWindow.arrowDir = 2;
			screenStack.addElement( currentWindow );
			
			currentWindow = new MapScreen();
			currentWindow.showMessage( Device.text( 65695 ), 1, 0, 1, 0, 0);
			currentWindow.arrowDir = 1;
			screenStack.addElement( currentWindow );
			
			currentWindow = new MapScreen();
			currentWindow.showMessage( Device.text( 65696 ), 1, 0, 1, 0, 0);
			currentWindow.arrowDir = 2;
			screenStack.addElement( currentWindow );
			
			currentWindow = new MapScreen();
			currentWindow.showMessage( Device.text( 65697 ), 1, 0, 1, 0, 0);
			currentWindow.arrowDir = 1;
			screenStack.addElement( currentWindow );
			
			setMode( MODE_WINDOWS );
		} else if (!eventDone) {
			// If story windows were queued, the front one is sized as elsewhere; otherwise the
			// event starts.
			if (processPendingAction()) {
				if (screenStack.size() == 0) {
					return;					
				}
				MapScreen lastWindow = (MapScreen) screenStack.elementAt(0);
				lastWindow.scroller.setVisibleHeight(lastWindow.scroller.contentHeight - Device.screenHeight / 4 > 32 ? Device.screenHeight / 4 : lastWindow.scroller.contentHeight);
				
				screenStack.setElementAt(lastWindow, 0);
				
			} else {
				enter( false );
			}
		} else {
			setMode( MODE_PLAY );
		}
		
	}

	/**
	 * Starts the campaign event. With step true, it clears eventDone and uses up a move. It shows
	 * the opening dialog, starts the bounce at speed 30, then rolls the outcome and goes to
	 * MODE_STORY, or to MODE_PLAY when the event is already done.
	 */
	public static void enter( boolean step )
	{
		if ( step )
		{
			eventDone = false;
			GameState.moves--;
		}
		
		lastRegion = -1;
		selectedRegion = -1;
		showDialog( Device.text( 65537 ) );
	
		// The sprite rests its own height plus three image-113 heights above the bottom of the
		// screen.
		eventBaseY = Device.screenHeight - Device.frameHeight( 72, 16470 ) - Device.imageHeight( 113 ) * 3;
		eventOffsetY = 0;
		jumpSpeed = 30;
		gravity = 2;
		jumpVelocity = jumpSpeed;

		eventBouncing = true;
		eventFrame = 0;
		eventFrameStep = 4;

		if ( !eventDone )
		{
			choice = Device.random( 0, 100 );
			// A roll of 70 or less gives outcome 1; anything higher gives 0.
			choice = choice <= 70 ? 1 : 0;
			setMode( MODE_STORY );
		} else
		{
			setMode( MODE_PLAY );
		}
	}

	/**
	 * Snapshots moves, tokens and every region level; the level array is allocated on first use
	 * and reused after that.
	 */
	private static void saveState()
	{
		if ( savedLevels == null )
			savedLevels = new byte[ GameState.levels.length ];
		savedMoves = GameState.moves;
		savedTokens = GameState.tokens;
		System.arraycopy( GameState.levels, 0, savedLevels, 0, GameState.levels.length );
	}
	/**
	 * With reset, copies the snapshot back into GameState; without it, takes a new snapshot so the
	 * current values become the baseline. Does nothing before the first snapshot.
	 */
	private static void restoreState( boolean reset )
	{
		if ( savedLevels == null )
			return;

		if ( !reset )
		{
			saveState();
			return;
		}

		GameState.moves = savedMoves;
		GameState.tokens = savedTokens;
		System.arraycopy( savedLevels, 0, GameState.levels, 0, GameState.levels.length );
	}
	/**
	 * Builds a gameplay MenuScreen from the option rows and pushes it after returning to
	 * MODE_PLAY. Fire and the left key share fireCommand and fireParam; a fireCommand of -1 makes
	 * fire use the right command instead.
	 */
	private static void pushChoiceMenu( Vector options, int fireCommand, int fireParam,int leftCommand, int rightCommand, int rightParam, int rightLabel )
	{
		MenuScreen mnu = new MenuScreen();
		mnu.layoutType = MenuScreen.LAYOUT_GAMEPLAY;

		for (int i = 0; i < options.size(); i++)
		{
			mnu.addItem((int[]) options.elementAt(i));
		}
		
		mnu.fireCommand = fireCommand;
		mnu.leftCommand = fireCommand;
		mnu.fireParam = fireParam;
		mnu.leftParam = fireParam;
		mnu.leftCommandLabel = 16515;
		mnu.rightCommand = rightCommand;
		if ( mnu.fireCommand == -1 )
		{
			mnu.fireCommand = mnu.rightCommand;
			mnu.fireParam = -1;
		}
		mnu.rightParam = -1;
		mnu.rightCommandLabel = rightLabel;
		setMode( MODE_PLAY );
		HG.pushMenuScreen( mnu ); 
	}
	/**
	 * Campaign message in the default colour.
	 */
	private static void showDialog( String msg )
	{
		showDialog( msg, Device.color( 34 ) );
	}
	/**
	 * Replaces the campaign message with the text, formatted by Device.format with GOLD mapped to
	 * "10", in a box the same width as a window's text.
	 */
	private static void showDialog( String msg, int color )
	{
		dialogBox = new TextScroller( Device.screenWidth - 40 - 2 * Device.imageWidth( 150 ) - 16, Device.fontHeight( 1 ), 5 );
		Hashtable data = new Hashtable( 1 );
		data.put( "GOLD", String.valueOf( 10 ) );
		String txt = Device.format( msg, data );
		dialogBox.addText( txt, new int[]{ 17, -1, -1, 1, 0, color, color } );
		dialogBox.setSpeed( 2, 0 );
		dialogBox.resetDelay();
	}
	
	/**
	 * Finds the region image under the cursor: a bounding-box test first, then Device.hitTest on
	 * the image's pixels; the first match in order 56 to 71 wins. A new region restarts the lift
	 * animation, and a match sets pendingText to the region's name. With no match, lastRegion goes
	 * back to -1. The message is cleared either way.
	 */
	private static boolean hitTestTile()
	{		
		selectedRegion = -1;
		dialogBox = null;

		for ( int i = 56; i <= 71; i++ )
		{
			int minY, maxY;
			int minX, maxX;
			minY = 0 - scrollY + Device.imageInfo( i, 6 );
			maxY = 0 - scrollY + Device.imageHeight( i ) + Device.imageInfo( i, 6 );
			minX = 0 - scrollX + Device.imageInfo( i, 5 );
			maxX = 0 - scrollX + Device.imageWidth( i ) + Device.imageInfo( i, 5 );
			
			if ( centerX >= minX && centerX <= maxX && centerY >= minY && centerY <= maxY && Device.hitTest( i, 0, 0 - ( scrollX + centerX ), 0 - ( scrollY + centerY ) ) )
			{
				selectedRegion = i - 56;
				if ( lastRegion != selectedRegion )
				{
					lastRegion = selectedRegion;
					liftCountdown = 10;
				}
				pendingText = Device.text( LevelPack.names[ selectedRegion ] );
				return true;
			}
		}

		lastRegion = -1;
		return false;
	}
	
	/**
	 * Classifies a region for entering: -1 for none, -2 when already unlocked, and -3 when fewer
	 * unlocked multi-slot regions exist than its cost. Otherwise it is 0 when some unlocked region
	 * i has requires[i][idx] set (i below requires[idx].length), or when idx is 0; anything else
	 * gives -4. Example: cost 2 with one unlocked multi-slot region gives -3.
	 */
	public static int tileStatus( int idx )
	{
		if ( idx == -1 )
			return -1;
		if ( GameState.unlocked[ idx ] )
		{
			return -2;
		}
		int count = 0;
		for ( int t = 0; t < GameState.unlocked.length; t++ )
			if ( GameState.unlocked[ t ] )
				if ( LevelPack.slots[ t ].length > 1 )
					count++;
		if ( count < LevelPack.costs[ idx ] )
			return -3;
		for ( int i = 0; i < LevelPack.requires[ idx ].length; i++ )
		{
			if ( LevelPack.requires[ i ][ idx ] )
				if ( GameState.unlocked[ i ] )
				{
					return 0;
				}			
		}
		if ( idx == 0 )
			return 0;
		else return -4;
	}
	/**
	 * Outcome 0 raises the count of a random region whose count is not negative and makes its
	 * marker blink for 50 updates; if no such region exists, nothing happens. Other outcomes add
	 * 10 gold.
	 */
	private static void applyEventResult( int type )
	{
		Vector v = new Vector();
		if ( type == 0 )
		{
			for ( int u = 0; u < GameState.counts.length; u++ )
				if ( GameState.counts[ u ] >= 0 )
					v.addElement( new Integer( u ) );
			if ( v.isEmpty() )
				return;
			int boost = ((Integer) v.elementAt( Device.random(v.size()))).intValue();
			GameState.counts[ boost ]++;
			
			barIndex = boost;
			barCount = 50;

		} else 
			GameState.gold += 10;
	}

	/**
	 * Once per stop, hit-tests the regions and shows the region's name coloured by its status. An
	 * unlocked or enterable region gets colour 36 when it has at most one slot and 34 otherwise;
	 * every other status gets 35.
	 */
	private static void checkSelection()
	{
		if ( velocityX == 0 && velocityY == 0 && !busy )
		{
			busy = true;
			if ( hitTestTile() )
			{
				switch ( tileStatus( selectedRegion ) )
				{
					case -2:
					case 0:
						if ( LevelPack.slots[ selectedRegion ].length <= 1 )
						{
							showDialog( pendingText, Device.color( 36 ) );
							return;
						}
						showDialog( pendingText, Device.color( 34 ) );
						return;
					default:
						showDialog( pendingText, Device.color( 35 ) );
						break;
				}
			}
		}
	}

	/**
	 * Advances the campaign map one step: counts down the blink, runs the event bounce in
	 * MODE_EVENT, moves the cursor and checks the selection in play, and clamps the scroll in
	 * every mode.
	 */
	public static void update()
	{
		if ( --barCount <= 0 )
		{
			barCount = 0;
			barIndex = 0;
		}
		switch ( mode )
		{
			case MODE_TYPE_SEL:
			case MODE_UPGRADE:
			case MODE_STORY:
			case MODE_TILE_PICK:
			case MODE_WINDOWS:
				break;
			case MODE_EVENT:
				// Each update lifts the sprite by the velocity, slows it by gravity and steps the
				// frame round 0 to 9. On landing, the velocity flips to 60% and the frame step
				// drops by one. After three landings the step stops at 1 and the sprite waits for
				// the outcome frame: 0 for outcome 0, 5 for outcome 1. Example: speed 30 and
				// gravity 2 carry it 30+28+...+2 = 240 pixels up on the first bounce.
				if ( eventBouncing )
				{
					// bouncing event sprite: move, apply gravity and advance the frame
					eventOffsetY -= jumpVelocity;
					jumpVelocity -= gravity;
					if ( ( eventFrame += eventFrameStep ) >= 10 )
						eventFrame -= 10;
					if ( eventOffsetY >= 0 )
					{
						jumpVelocity = Math.abs( jumpVelocity ) * 6 / 10;
						eventFrameStep--;
					}
					if ( eventFrameStep <= 1 )
					{
						eventFrameStep = 1;
						jumpVelocity = 0;
						if ( choice == 0 && eventFrame == 0 )
						{
							showDialog( Device.text( 65689 ) );
							eventBouncing = false;
							applyEventResult( choice );
							Device.playSound( 41 );
							break;
						}
						if ( choice == 1 && eventFrame == 5 )
						{
							showDialog( Device.text( 65688 ) );
							eventBouncing = false;
							applyEventResult( choice );
							Device.playSound( 40 );
						}
					}
					break;
				}
				// Once the bounce is over, MODE_EVENT just marks the event done on every update.
				eventDone = true;
				break;
			default:
				// While a region is selected, liftCountdown halves each update: 10, 5, 2, 1, 0.
				if ( selectedRegion > -1 )
					liftCountdown /= 2;
				applyMotion();
				checkSelection();
				break;
		}
		clampScroll();
	}

	// Draws the campaign map with its HUD and popups (modes 30..36); paint draws over a level's map.
	public static void paintCampaign( Graphics g )
	{
		// Three background bands, their width rounded up so they cover the screen: a width of 240
		// gives 80, 241 gives 81.
		int w = Device.screenWidth / 3;
		if ( Device.screenWidth % 3 != 0 )
			w++;
		
		int offsetX = 0 - scrollX;
		int offsetY = 0 - scrollY;
		g.setColor( Device.color( 31 ) );
		g.fillRect( 0, 0, w, Device.screenHeight );
		g.setColor( Device.color( 32 ) );
		g.fillRect( w, 0, w, Device.screenHeight );
		g.setColor( Device.color( 33 ) );
		g.fillRect( w << 1, 0, w, Device.screenHeight );
		// Every region image is drawn at the scroll offset; Device.imageInfo fields 5 and 6 serve
		// as each image's x and y here, as in hitTestTile.
		for ( int i = 56; i <= 71; i++ )
		{
			Device.drawImage( g, offsetX, offsetY, i );

			int region = i - 56;
			// The selected region's badge is drawn later with the lifted tile, and image 71 gets
			// no badge.
			if ( region == selectedRegion || i == 71 )
				continue;
			int ix = offsetX + Device.imageInfo( i, 5 ) + ( Device.imageWidth( i ) >> 1 );
			int iy = offsetY + Device.imageInfo( i, 6 ) + ( Device.imageHeight( i ) >> 1 );
			
			if ( i == 69 )
				ix -= 10;
			
			// An unlocked region with a choice shows its chosen slot, with the marker on top when
			// it has more than one slot. A locked region with a count shows icon 152, skipped on
			// blink frames while it is the blinking region.
			if ( GameState.unlocked[ region ] && GameState.choices[ region ] >= 0 )
			{
				paintTile( g, ix, iy, LevelPack.slots[ region ][ GameState.choices[ region ] ], (LevelPack.slots[ region ].length <= 1 ) );
				if ( LevelPack.slots[ region ].length > 1 )
				{
					Device.drawSprite( g, ix + 14, iy - 2 - 14, 163, 0 );
					Device.drawSprite( g, ix + 14, iy - 2 - 14, 163, 1 );
				}

			} else
			if ( GameState.counts[ region ] > 0 )
			{
				if ( region != barIndex || ( barCount % 5 == 0 && region == barIndex ) )
				{
					paintTile( g, ix, iy + 2, 152, false );
				}
			}
			// Regions that can be entered carry the plain marker.
			if ( tileStatus( region ) == 0 )
				Device.drawSprite( g, ix + 14, iy - 2 - 14, 163, 0 );
		}
		
		// the selected tile is drawn lifted above the map
		if ( liftCountdown < 10 && selectedRegion >= 0 && selectedRegion + 56 != 71 )
		{
			// The selected tile is redrawn once per pixel of lift to look raised, up to 10 pixels,
			// and its badge moves up by the same amount.
			for ( int i = 1; i <= ( 10 - liftCountdown ); i++ )
				Device.drawImage( g, offsetX, offsetY - i, selectedRegion + 56 );
			
			int i = selectedRegion + 56;
			int ix = offsetX + Device.imageInfo( i, 5 ) + ( Device.imageWidth( i ) >> 1 );
			int iy = offsetY + Device.imageInfo( i, 6 ) + ( Device.imageHeight( i ) >> 1 );
			
			if ( i == 69 )
				ix -= 10;

			iy = iy - ( 10 - liftCountdown );
			
			if ( GameState.unlocked[ selectedRegion ] && GameState.choices[ selectedRegion ] >= 0 )
			{
				paintTile( g, ix, iy, LevelPack.slots[ selectedRegion ][ GameState.choices[ selectedRegion ] ], LevelPack.slots[ selectedRegion ].length <= 1 );
				if ( LevelPack.slots[ selectedRegion ].length > 1 )
				{
					Device.drawSprite( g, ix + 14, iy - 2 - 14, 163, 0 );
					Device.drawSprite( g, ix + 14, iy - 2 - 14, 163, 1 );
				}
				
			} else
			if ( GameState.counts[ selectedRegion ] > 0 )
			{
				if ( selectedRegion != barIndex || ( barCount % 5 == 0 && selectedRegion == barIndex ) )
				{
					paintTile( g, ix, iy + 2, 152, false );
				}
			}
			if ( tileStatus( selectedRegion ) == 0 )
				Device.drawSprite( g, ix + 14, iy - 2 - 14, 163, 0 );

		}
		switch ( mode )
		{
			case MODE_TYPE_SEL:
			{
				// Type selection: the popup is measured with null graphics, then drawn centred
				// with one cell per slot of the region; the cell under the cursor is highlighted.
				int w2 = Device.imageWidth( 104 ) * LevelPack.slots[ selectedRegion ].length;
				w2 += 8 + 8;
				int startX = ( Device.screenWidth >> 1 ) - ( w2 >> 1 );
				int topH = drawLeftCap( null, ( Device.screenWidth >> 1 ) - ( w2 >> 1 ), Device.screenHeight >> 1, w2 );
				int midH = drawRightCap( null, ( Device.screenWidth >> 1 ) - ( w2 >> 1 ), Device.screenHeight >> 1, w2 );
				drawLeftCap( g, ( Device.screenWidth >> 1 ) - ( w2 >> 1 ), ( Device.screenHeight >> 1 ) - topH - midH / 2, w2 );
				drawRightCap( g, ( Device.screenWidth >> 1 ) - ( w2 >> 1 ), ( Device.screenHeight >> 1 ) - midH / 2, w2 );
				drawMiddle( g, ( Device.screenWidth >> 1 ) - ( w2 >> 1 ), ( Device.screenHeight >> 1 ) + midH / 2, w2 );
				
				for ( int s = 0; s < LevelPack.slots[ selectedRegion ].length; s++ )
					drawSmallCell( g, startX + 10 + s * Device.imageHeight( 104 ) - Device.imageInfo( 104, 5 ), ( Device.screenHeight >> 1 ) - midH / 2 - Device.imageInfo( 104, 6 ), LevelPack.slots[ selectedRegion ][ s ],	typeCursor == s);					
				
				paintHud( g );
				return;
			}
			case MODE_UPGRADE:
			{
				// Upgrade panel: inset a twelfth of the screen from each side, at most 240 wide,
				// and moved up by the overlap when its frames would run into the bottom h pixels.
				// The slider runs to the snapshot level plus the smaller of saved tokens and
				// moves, at most 5, the same limit onDrag uses.
				int startX = Device.screenWidth / 12;
				int startY = ( Device.screenHeight >> 1 ) - Device.screenWidth / 12;
				int w2 = Device.screenWidth - 2 * ( Device.screenWidth / 12 );
				int topY = startY;
				int butX = startX + 10;
				int butW = Device.screenWidth - ( butX << 1 );
				int h = ( Math.max( Device.fontHeight( 1 ), Device.imageHeight( 113 ) ) << 1 ) + ( Device.imageHeight( 113 ) << 1 );
				int maxY_; 
				if ( ( maxY_ = startY + ( Device.frameHeight( 115, 16492 ) << 2 ) - ( Device.screenHeight - h ) ) > 0 )
					topY = startY -= maxY_;
				
				if ( w2 > 240 )
				{
					w2 = 240;
					butX = ( startX = Device.screenWidth / 2 - 120 ) + 10;
					butW = 220;
				}
				
				int tokensY = topY + drawLeftCap( g, startX, startY, w2 );
				int levelY = tokensY + drawRightCap( g, startX, tokensY, w2 );
				drawMiddle( g, startX, levelY + drawRightCap( g, startX, levelY, w2 ), w2 );
				
				drawWideCell( g, butX, tokensY, 0xd0000 | GameState.tokens, false, 0x02 );
				drawBarTicks( g, butX, levelY, GameState.levels[ selectedRegion ], Math.min( savedLevels[ selectedRegion ] + ( savedTokens < savedMoves ? savedTokens : savedMoves ), 5 ), true, butW );
				break;
			}
			case MODE_STORY:
			case MODE_EVENT:
				// The event sprite's frame follows eventFrame.
				Device.drawFrameAnchored( g, Device.screenWidth >> 1, eventBaseY + eventOffsetY, 72, 16461 + eventFrame, 3 );
				paintHud( g );
				return;
			case MODE_TILE_PICK:
			{
				// Tile pick arms appear only when their action is possible: down unless the region
				// is unlocked, up when it can be upgraded, left while moves remain, and right for
				// an unlocked region with several types. handleAction checks the same conditions.
				drawHeader( g, centerX, centerY );
				Device.drawNumber( g, centerX, centerY, GameState.moves, 3, 114 );
				if ( tileStatus( selectedRegion ) != -2 )
				{
					Device.drawSprite( g, centerX, centerY, 166, 16547 );
					Device.drawSprite( g, centerX, centerY + 5, 164, 16527 );
				}
				if ( selectedRegion >= 0 && GameState.tokens > 0 && GameState.moves > 0 && !GameState.unlocked[ selectedRegion ] && GameState.levels[ selectedRegion ] < 5 )
				{
					Device.drawSprite( g, centerX, centerY, 166, 16548 );
					Device.drawSprite( g, centerX, centerY - 5, 164, 16526 );
				}
				if ( GameState.moves > 0 )
				{
					Device.drawSprite( g, centerX, centerY, 166, 16550 );
					Device.drawSprite( g, centerX - 5, centerY, 164, 16528 );
				}
				if ( GameState.unlocked[ selectedRegion ] && GameState.moves > 0 && LevelPack.slots[ selectedRegion ].length > 1 )
				{
					Device.drawSprite( g, centerX, centerY, 166, 16549 );
					Device.drawSprite( g, centerX + 5, centerY, 164, 16529 );
				}
				paintHud( g );
				paintMessage( g, 1 );
				return;
			}
			case MODE_WINDOWS:
				if ( screenStack.size() != 0 )
					( ( MapScreen ) screenStack.elementAt( 0 ) ).drawPanel( g );
				paintHud( g );
				return;
			default:
				break;
		}

		Device.drawSprite( g, centerX, centerY, 167, 16551 );
		paintHud( g );
	}

	
	/**
	 * Draws a region badge centred on (cx, cy). The value 152 is drawn as a sprite; any other
	 * value is drawn as a cell of that type with a count of 1 for scout and 0 otherwise.
	 */
	private static void paintTile( Graphics g, int cx, int cy, int data, boolean scout )
	{
		if ( data != 152 )
		{
			drawSmallCell( g, cx - ( Device.imageWidth( GameState.spriteIds[ data >> 16 & 0xff ] ) >> 1 ), cy - ( Device.imageHeight( GameState.spriteIds[ data >> 16 & 0xff ] ) >> 1), data & 0xff0000 | ( scout? 1: 0 ), false );
		} else
		{
			Device.drawSprite( g, cx - ( Device.imageWidth( data ) >> 1 ), cy - ( Device.imageHeight( data ) >> 1 ), data, 16524 );
		}
	}
	
	/**
	 * Draws the campaign message in a bottom panel as tall as maxRows text rows plus a frame row;
	 * the anchor passed to paint differs between one row and several.
	 */
	private static void paintMessage( Graphics g, int maxRows )
	{
		if ( dialogBox != null )
		{
			int pH = Device.imageHeight( 113 ) + Math.max( dialogBox.height, Device.imageHeight( 113 ) ) * maxRows;
			int pY = Device.screenHeight - pH;
			Device.drawPanel( g, Device.imageWidth( 150 ) + 8, pY, Device.screenWidth - ( ( Device.imageWidth( 150 ) << 1 ) + 16 ), pH, 113 );
			if ( maxRows == 1 )
				dialogBox.paint( g, Device.screenWidth / 2, pY + pH / 2, 3 );
			else 
				dialogBox.paint( g, Device.screenWidth / 2, pY + pH / 2, 17 );
		}
	}
	/**
	 * Draws the campaign HUD; draws nothing without a Graphics or while HG.hasMenuScreens() is
	 * true.
	 */
	private static void paintHud( Graphics g )
	{
		if ( g == null )
			return;
		if ( HG.hasMenuScreens() )
			return;

		int y = 0;
		int x = 0;
		// Outside the event, the top row shows tokens on the left, gold on the right and the
		// number of unlocked multi-slot regions in the middle.
		if ( mode != MODE_EVENT && mode != MODE_STORY )
		{
			int eventX = Device.screenWidth;
			drawGridRowAt( g, 0, y, 2, 0x010000 );
			Device.drawFrameAnchored( g, x, y + Device.frameHeight( 106, 16478 ) / 2,  85, 0, 6 );

			Device.drawNumber( g, x + Device.imageWidth( 85 ) + 2, y + Device.frameHeight( 106, 16478 ) / 2, GameState.tokens, 6, 114 );

			// Digit count for the gold box: 2 for values up to 99, then one per digit, so 123
			// gives 3 and 1234 gives 4.
			int n = 1;
			int s = GameState.gold;
			do
			{
				n++;
			} while ( (s /= 10) >= 10 );
			drawGridRowAt( g, eventX - 24 - n * 14 + 2, y, n, 0x010000 );
			Device.drawFrameAnchored( g, eventX + x, y + Device.frameHeight( 106, 16478 ) / 2,  79, 0, 10 );

			Device.drawNumber( g, eventX + x - 2 - Device.imageWidth( 79 ), y + Device.frameHeight( 106, 16478 ) / 2, GameState.gold, 10, 114 );
			
			int tcount = 0;

			for ( int t = 0; t < GameState.unlocked.length; t++ )
				if ( GameState.unlocked[ t ] )
					if ( LevelPack.slots[ t ].length > 1 )
						tcount++;

			drawGridRowAt( g, ( eventX >> 1 ) - 26, y, 2, 0x010000 );
			Device.drawNumber( g, eventX >> 1, y + Device.frameHeight( 106, 16478 ) / 2, tcount, 10, 114 );
			Device.drawFrameAnchored( g, eventX >> 1,	y + Device.frameHeight( 106, 16478 ) / 2, 163, 0, 6 );
			Device.drawFrameAnchored( g, eventX >> 1,	y + Device.frameHeight( 106, 16478 ) / 2, 163, 1, 6 );
		}

		switch ( mode )
		{
			case MODE_PLAY:
			case MODE_UPGRADE:
				// A locked region gets a second message row showing its cost.
				boolean showCost = ( selectedRegion >= 0 && ( selectedRegion + 56 ) != 71 ) && ! GameState.unlocked[ selectedRegion ];
					
				paintMessage( g, showCost ? 2 : 1 );
				if ( showCost )
				{
					int pH = Device.imageHeight( 113 ) + Math.max( dialogBox.height, Device.imageHeight( 113 ) );
					int pY = Device.screenHeight - pH;
					Device.drawNumber( g, ( Device.screenWidth >> 1 ) - 2, pY, LevelPack.costs[ selectedRegion ], 10, 114 );
					Device.drawFrameAnchored( g, Device.screenWidth >> 1,	pY, 163, 0, 6 );
					Device.drawFrameAnchored( g, Device.screenWidth >> 1,	pY, 163, 1, 6 );
				}
				
			break;
			case MODE_TYPE_SEL:
				paintMessage( g, 1 );
				break;
			case MODE_STORY:
			case MODE_EVENT:
				paintMessage( g, 1 ); 
			break;
			default:
				break;
		}
		// With a region other than 71 selected, and during an upgrade or when it has a count or a
		// level, badges beside the message show its level on the left and its count on the right.
		if ( selectedRegion > -1 && ( selectedRegion + 56 ) != 71 &&
				( mode == MODE_UPGRADE || ( GameState.counts[ selectedRegion ] > 0) || GameState.levels[ selectedRegion ] > 0 ) &&
				mode != MODE_TILE_PICK && mode != MODE_WINDOWS )
		{
			int pH = Device.imageHeight( 113 ) + ( Math.max( dialogBox.height, Device.imageHeight( 113 ) ) << 1 );
			Device.drawFrameAnchored( g, Device.imageWidth( 148 ) + Device.imageWidth( 113 ), Device.screenHeight - pH, 147, 1, 36 );
			Device.drawFrameAnchored( g, Device.screenWidth - Device.imageWidth( 148 ) - Device.imageWidth( 113 ), Device.screenHeight - pH, 147, 3, 40 );

			Device.drawFrameAnchored( g, Device.imageWidth( 148 ) + Device.imageWidth( 113 ), Device.screenHeight - pH, 73, 0, 40 );
			Device.drawFrameAnchored( g, Device.screenWidth - Device.imageWidth( 148 ) - Device.imageWidth( 113 ), Device.screenHeight - pH, 73, 0, 36 );

			Device.drawNumber( g, Device.imageWidth( 148 ) + Device.imageWidth( 113 ) - Device.imageWidth( 73 ) / 2, Device.screenHeight - pH - Device.imageHeight( 73 ) / 2, GameState.levels[ selectedRegion ] > 0 ? ( int ) GameState.levels[ selectedRegion ] : 0, 3, 114 );
			Device.drawNumber( g, Device.screenWidth - Device.imageWidth( 148 ) - Device.imageWidth( 113 ) + Device.imageWidth( 73 ) / 2, Device.screenHeight - pH - Device.imageHeight( 73 ) / 2, GameState.counts[ selectedRegion ] > 0 ? ( int ) GameState.counts[ selectedRegion ] : 0, 3, 114 );
		}
		// Soft keys: the right one is hidden in the event and its label depends on the mode; the
		// left one is hidden in tile pick.
		boolean showSelect = true; 
		boolean showMenu = true;
		if ( mode == MODE_STORY || mode == MODE_EVENT )
			showMenu = false;
		if ( mode == MODE_TILE_PICK )
			showSelect = false;
		int rightCommand = 16516; 
		if ( mode == MODE_PLAY || mode == MODE_WINDOWS )
			rightCommand = 16518;
		drawFrame( g );
		if ( showMenu )
		{
			Device.drawSprite( g, Device.screenWidth, Device.screenHeight, 148, 16511 );
			Device.drawSprite( g, Device.screenWidth, Device.screenHeight, 150, rightCommand );
		}
		if ( showSelect )
		{
			Device.drawFrameAnchored( g, 0, Device.screenHeight, 148, 0, 36 );
			Device.drawFrameAnchored( g, 0, Device.screenHeight, 150, 16515, 36 );
		}
	}
	/**
	 * Keeps the campaign scroll inside the bounds set by initMap.
	 */
	private static void clampScroll()
	{
		if ( scrollX < scrollMinX )
			scrollX = scrollMinX;
		if ( scrollX > scrollMaxX )
			scrollX = scrollMaxX;

		if ( scrollY > scrollMaxY )
			scrollY = scrollMaxY;
		if ( scrollY < scrollMinY )
			scrollY = scrollMinY;
	}
	/**
	 * Stops cursor movement, and in MODE_WINDOWS also stops the front window's text scrolling.
	 */
	public static boolean handleCampaignKeyRelease( )
	{
		moveX = 0;
		moveY = 0;
		switch ( mode )
		{
			case MODE_WINDOWS:
				if ( screenStack.isEmpty() )
					return false;
				return (( MapScreen ) screenStack.elementAt( 0 ) ).resetScroll();
			default:
				return false;
		}
	}

    /**
     * Handles a campaign drag between (x0, y0) and (x1, y1).
     */
    public static boolean onDrag(int x0, int y0, int x1, int y1) {
        switch (mode) {
            case MODE_PLAY:
                // In play, the scroll changes by x1 - x0 and y1 - y0.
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
                // The level under the finger on the slider paintCampaign draws, kept between the saved level and the affordable one
                int trackX = Device.screenWidth / 12;
                // Example on a 240-wide screen: the track starts at 30 and is 180 wide. With saved
                // level 1, 3 tokens and 2 moves, topLevel is 3, and x0 = 150 gives (150-30)*3/180
                // = 2. One level is added, and one move and one token are spent against the
                // snapshot.
                int boxWidth = Device.screenWidth - 2 * (Device.screenWidth / 12);
                trackX += 10;
                int trackWidth = Device.screenWidth - (trackX << 1);
                int topLevel = Math.min(savedLevels[selectedRegion] + (savedTokens < savedMoves ? savedTokens : savedMoves), 5);
                if (boxWidth > 240) {
                    trackX = Device.screenWidth / 2 - 120 + 10;
                    trackWidth = 220;
                }
                int dragLevel = (x0 - trackX) * topLevel / trackWidth;
                if (dragLevel < 0) {
                    dragLevel = 0;
                } else if (dragLevel > trackWidth) {
                    dragLevel = trackWidth;
                }
                if (dragLevel < savedLevels[selectedRegion]) {
                    dragLevel = savedLevels[selectedRegion];
                }
                if (dragLevel >= 5 || dragLevel > topLevel) {
                    dragLevel = Math.min(5, topLevel);
                }
                int delta = dragLevel - savedLevels[selectedRegion];
                // Values are always recomputed from the snapshot, so dragging back and forth never
                // spends twice.
                if (savedMoves >= delta) {
                    GameState.moves = (byte) (savedMoves - delta);
                    GameState.tokens = (byte) (savedTokens - delta);
                    GameState.levels[selectedRegion] = (byte) (savedLevels[selectedRegion] + delta);
                }
                break;
            }

            case MODE_WINDOWS:
                if (!screenStack.isEmpty()) {
                    // In windows, the drag length becomes the text's scroll speed.
                    MapScreen s = (MapScreen) screenStack.elementAt(0);
                    s.scroller.setSpeed(0, y1 - y0);
                    screenStack.setElementAt(s, 0);
                }
                return false;

            default:
                break;
        }
        return false;
    }

    /**
     * Handles a campaign press at (x, y); release marks the finger lifting and tap a short press.
     */
    public static boolean onPress(int x, int y, boolean release, boolean tap) {
        switch (mode) {
            case MODE_PLAY: {
                // In play the cursor jumps to the press and the region under it is selected; a tap
                // also fires.
                busy = false;
                centerX = x;
                centerY = y;
                checkSelection();
                if (tap) {
                    return handleAction(6);
                }
                break;
            }

            case MODE_TYPE_SEL: {
                // Type selection: a press on a cell moves the cursor there; confirming needs the
                // fire action.
                int total_size = Device.imageWidth(104) * LevelPack.slots[selectedRegion].length;
                total_size += 16;
                int x_offs = (Device.screenWidth >> 1) - (total_size >> 1);
                for (int i = 0; i < LevelPack.slots[selectedRegion].length; i++) {
                    if (isInside(x, y, x_offs + 10 + i * Device.imageHeight(104) - Device.imageInfo(104, 5), Device.screenHeight / 2 - Device.imageHeight(104) / 2, Device.imageWidth(104), Device.imageHeight(104))) {
                        typeCursor = i;
                        return false;
                    }
                }
                break;
            }

            case MODE_STORY:
            case MODE_EVENT:
                // In the story and the event, any press fires.
                return handleAction(6);

            case MODE_TILE_PICK: {
                // four arrow buttons around the selected tile
                int w = Device.imageWidth(166);
                // Tile pick: the arms map to actions as paintCampaign draws them: bottom arm 5,
                // top 2, right 4, left 3. A press anywhere else returns to play.
                int h = Device.imageHeight(166);
                if (isInside(x, y, centerX - w / 2, centerY + Device.frameInfo(16547, 5) / 2, w, h)) {
                    return handleAction(5);
                }
                if (isInside(x, y, centerX - w / 2, centerY - h + Device.frameInfo(16548, 5) / 2, w, h)) {
                    return handleAction(2);
                }
                if (isInside(x, y, centerX + Device.frameInfo(16549, 4) / 2, centerY - h / 2, w, h)) {
                    return handleAction(4);
                }
                if (isInside(x, y, centerX - w + Device.frameInfo(16550, 4) / 2, centerY - h / 2, w, h)) {
                    return handleAction(3);
                }
                setMode(MODE_PLAY);
                break;
            }

            case MODE_WINDOWS:
                // Windows: a press stops the text scrolling, and a release fires.
                if (!screenStack.isEmpty()) {
                    MapScreen s = (MapScreen) screenStack.elementAt(0);
                    s.scroller.setSpeed(0, 0);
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

    /**
     * Runs a campaign action. Action 8 backs out of the current mode, or selects menu item 51 in
     * play and windows. Directions 2 to 5 move or adjust, and 6 and 7 confirm.
     */
    public static boolean handleAction(int action) {
        busy = false;
        switch (action) {
            case 8:
                switch (mode) {
                    case MODE_TYPE_SEL:
                        // Cancelling type selection puts the saved type back.
                        GameState.choices[selectedRegion] = savedType;
                        setMode(MODE_PLAY);
                        return true;
                    case MODE_UPGRADE:
                        // Cancelling an upgrade restores the snapshot.
                        restoreState(true);
                        setMode(MODE_PLAY);
                        return true;
                    case MODE_STORY:
                    case MODE_EVENT:
                        return true;
                    case MODE_TILE_PICK:
                        setMode(MODE_PLAY);
                        return true;
                    default:
                        HG.selectMenuItem(51);
                        return true;
                }
            default:
                switch (mode) {
                    case MODE_TYPE_SEL:
                        switch (action) {
                            case 3:
                                if (--typeCursor < 0) {
                                    typeCursor = LevelPack.slots[selectedRegion].length - 1;
                                }
                                return true;
                            case 4:
                                if (++typeCursor > LevelPack.slots[selectedRegion].length - 1) {
                                    typeCursor = 0;
                                }
                                return true;
                            case 6:
                            case 7:
                                // Confirming spends a move only when the type differs from the
                                // saved one.
                                GameState.choices[selectedRegion] = (byte) typeCursor;
                                if (savedType != GameState.choices[selectedRegion]) {
                                    GameState.moves--;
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
                                // Down refunds a token and a move while the level is above the
                                // snapshot level; going below it snaps the level back without a
                                // refund. Example: with snapshot 2 and level 3, the first press
                                // goes to 2 with a refund, and the next tries 1 and is put back to
                                // 2.
                                if (--GameState.levels[selectedRegion] >= savedLevels[selectedRegion]) {
                                    GameState.tokens++;
                                    GameState.moves++;
                                } else {
                                    GameState.levels[selectedRegion] = savedLevels[selectedRegion];
                                }
                                return true;
                            case 4:
                                // Up spends first, then rolls back when tokens or moves would go
                                // negative or the level would pass 5.
                                GameState.tokens--;
                                GameState.moves--;
                                if (GameState.tokens >= 0 && GameState.moves >= 0 && 5 >= GameState.levels[selectedRegion] + 1) {
                                    GameState.levels[selectedRegion]++;
                                } else {
                                    GameState.tokens++;
                                    GameState.moves++;
                                }
                                return true;
                            case 6:
                            case 7:
                                // Confirming takes a new snapshot, so the new values stay.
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
                                // Fire in the story drops the dialog and starts the bounce.
                                dialogBox = null;
                                Device.playSound(39);
                                setMode(MODE_EVENT);
                                return true;
                            default:
                                break;
                        }
                        break;

                    case MODE_EVENT:
                        switch (action) {
                            case 6:
                            case 7:
                                // Fire during the bounce skips to the end: the frame is set one
                                // before the outcome frame, so the next update lands on it and
                                // finishes. Example: outcome 0 sets frame 9, and the next step
                                // goes to 10, which wraps to 0.
                                if (eventBouncing) {
                                    eventOffsetY = 0;
                                    eventFrameStep = 1;
                                    jumpVelocity = 0;
                                    if (choice == 0) {
                                        eventFrame = 9;
                                    } else {
                                        eventFrame = 4;
                                    }
                                } else {
                                    if (!Device.isLandscape()) {
                                        GameState.reset();
                                    }
                                    if (storyStep == 1 && !hasSaved) {
                                        processPendingAction();
                                    } else {
                                        setMode(MODE_PLAY);
                                    }
                                    eventDone = true;
                                }
                                return true;
                            default:
                                break;
                        }
                        break;

                    case MODE_TILE_PICK:
                        switch (action) {
                            case 2:
                                if (selectedRegion >= 0 && GameState.tokens > 0 && GameState.moves > 0 && !GameState.unlocked[selectedRegion] && GameState.levels[selectedRegion] < 5) {
                                    saveState();
                                    showDialog(Device.text(65543));
                                    setMode(MODE_UPGRADE);
                                }
                                return true;
                            case 3:
                                if (GameState.moves > 0) {
                                    Vector v = new Vector(1);
                                    v.addElement(new int[]{101, 0, 0, 65538, 17});
                                    pushChoiceMenu(v, 8, -1, 16515, 4101, -1, 16516);
                                }
                                return true;
                            case 4:
                                if (GameState.unlocked[selectedRegion] && GameState.moves > 0 && LevelPack.slots[selectedRegion].length > 1) {
                                    setMode(MODE_TYPE_SEL);
                                    savedType = GameState.choices[selectedRegion];
                                    typeCursor = GameState.choices[selectedRegion];
                                    showDialog(Device.text(65542));
                                }
                                return true;
                            case 5: {
                                Vector v = new Vector(1);
                                int tileStat;
                                if ((tileStat = tileStatus(selectedRegion)) >= 0) {
                                    chosenTile = selectedRegion;
                                    String title = Device.text(65539);
                                    Hashtable subs = new Hashtable(1);
                                    subs.put("level", pendingText);
                                    String txt = Device.format(title, subs);
                                    v.addElement(new int[]{101, 0, 0, Device.encodeText(txt), 17});
                                    int n = -1;
                                    for (int i = 0; i < GameState.unlocked.length; i++) {
                                        if (GameState.unlocked[i]) {
                                            n++;
                                        }
                                    }
                                    if (!Device.hasSlots(n)) {
                                        HG.selectMenuItem(50);
                                        return true;
                                    }
                                    pushChoiceMenu(v, 2, selectedRegion, 16515, 4101, -1, 16516);
                                } else if (tileStat != -2) {
                                    if (tileStat == -4) {
                                        v.addElement(new int[]{101, 0, 0, 65541, 17});
                                        pushChoiceMenu(v, 4101, -1, 16515, -1, -1, -1);
                                    } else {
                                        String title = Device.text(65540);
                                        Hashtable subs = new Hashtable(1);
                                        subs.put("count", String.valueOf(LevelPack.costs[selectedRegion]));
                                        String txt = Device.format(title, subs);
                                        v.addElement(new int[]{101, 0, 0, Device.encodeText(txt), 17});
                                        pushChoiceMenu(v, 4101, -1, 16515, -1, -1, -1);
                                    }
                                }
                                return true;
                            }
                            default:
                                break;
                        }
                        break;

                    case MODE_WINDOWS:
                        switch (action) {
                            case 6:
                            case 7:
                                if (screenStack.size() >= 1) {
                                    screenStack.removeElementAt(0);
                                    if (screenStack.size() != 0) {
                                        MapScreen s = (MapScreen) screenStack.elementAt(0);
                                        s.scroller.setVisibleHeight(s.scroller.contentHeight - Device.screenHeight / 4 > 32 ? Device.screenHeight / 4 : s.scroller.contentHeight);
                                        screenStack.setElementAt(s, 0);
                                    }
                                    if (choice == -1 && storyStep == 1 && screenStack.size() == 0) {
                                        enter(false);
                                        setMode(MODE_STORY);
                                    } else if (choice == -1 && chosenTile == 5 && screenStack.size() == 0) {
                                        enter(false);
                                        setMode(MODE_STORY);
                                    } else if (screenStack.size() == 0) {
                                        if (LevelPack.gamePack()) {
                                            HG.startLoading(0, 0, 0x3000);
                                        } else if (storyStep == 0) {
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
                                if (hitTestTile() && selectedRegion >= 0 && selectedRegion + 56 != 71) {
                                    showDialog(Device.text(53));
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

    private static void drawCell(Graphics g, int x, int y, int cell) {
        int count = GameState.getValue(cell);
        int index = GameState.getTypeBits(cell) >> 16;
        int imageIdx = GameState.iconImages[index];
        int spriteIdx = count > 0 ? GameState.cellSprites[index] : 106;
        int rowY = y;
        Device.drawImage(g, x, y, 104);
        Device.drawImage(g, x, y + Device.frameHeight(spriteIdx, 16481), 104);
        Device.drawSprite(g, x, rowY, spriteIdx, 16480);
        rowY += Device.frameHeight(spriteIdx, 16480);
        Device.drawSprite(g, x, rowY, spriteIdx, 16481);
        rowY += Device.frameHeight(spriteIdx, 16481);
        Device.drawSprite(g, x, rowY, spriteIdx, 16481);
        rowY += Device.frameHeight(spriteIdx, 16481);
        Device.drawSprite(g, x, rowY, spriteIdx, 16482);
        Device.drawNumber(g, x + Device.frameWidth(spriteIdx, 16481) / 2, rowY + 1, count, 33, 114);
        Device.drawImage(g, x, y, imageIdx);
    }

    public static void drawSmallCell(Graphics g, int x, int y, int cell, boolean selected) {
        int count = GameState.getValue(cell);
        int index = GameState.getTypeBits(cell) >> 16;
        int imageIdx = GameState.iconImages[index];
        int spriteIdx = count > 0 ? GameState.cellSprites[index] : 106;
        int frameIdx = selected ? 105 : 104;
        Device.drawImage(g, x, y, frameIdx);
        Device.drawImage(g, x, y, spriteIdx);
        Device.drawImage(g, x, y, imageIdx);
    }

    public static void drawCellWithIcon(Graphics g, int x, int y, int cell, boolean flag, int iconFrame, boolean active) {
        int index = GameState.getTypeBits(cell) >> 16;
        int imageIdx = GameState.iconImages[index];
        int spriteIdx = active ? GameState.cellSprites[index] : 106;
        Device.drawImage(g, x, y, 104);
        Device.drawImage(g, x, y, spriteIdx);
        Device.drawImage(g, x, y, imageIdx);
        Device.drawSprite(g, x + Device.imageWidth(imageIdx) - Device.imageWidth(111) / 2, y + (Device.imageWidth(imageIdx) << 1) / 3 + 1, 111, iconFrame);
    }

    private static void drawWideCell(Graphics g, int x, int y, int cell, boolean selected, int length) {
        int count = GameState.getValue(cell);
        int index = GameState.getTypeBits(cell) >> 16;
        int imageIdx = GameState.iconImages[index];
        int spriteIdx = count > 0 ? GameState.cellSprites[index] : 106;
        int frameIdx = selected ? 105 : 104;
        int cellWidth = Device.frameWidth(spriteIdx, 16478);
        for (int i = 0; i < length + 1; i++) {
            Device.drawImage(g, x + cellWidth * i, y, frameIdx);
        }
        Device.drawSprite(g, x, y, spriteIdx, 16477);
        int px = x + Device.frameWidth(spriteIdx, 16477);
        for (int i = 0; i < length + 1; i++) {
            Device.drawSprite(g, px, y, spriteIdx, 16478);
            px += cellWidth;
        }
        Device.drawSprite(g, px, y, spriteIdx, 16479);
        Device.drawImage(g, x, y, imageIdx);
        Device.drawNumber(g, x + (length * cellWidth / 2 + cellWidth) + Device.frameWidth(spriteIdx, 16477), y + Device.frameHeight(spriteIdx, 16478) / 2, count, 3, 114);
    }

    private static void drawGridRow(Graphics g, int x, int y, int length) {
        int cellWidth = Device.frameWidth(106, 16478);
        for (int i = 0; i < length + 1; i++) {
            Device.drawImage(g, x + cellWidth * i, y, 104);
        }
        Device.drawSprite(g, x, y, 106, 16477);
        int px = x + Device.frameWidth(106, 16477);
        for (int i = 0; i < length + 1; i++) {
            Device.drawSprite(g, px, y, 106, 16478);
            px += cellWidth;
        }
        Device.drawSprite(g, px, y, 106, 16479);
    }

    private static void drawGridRowAt(Graphics g, int x, int y, int length, int cell) {
        int index = GameState.getTypeBits(cell) >> 16;
        int spriteIdx = GameState.cellSprites[index];
        int cellWidth = Device.frameWidth(spriteIdx, 16478);
        for (int i = 0; i < length + 1; i++) {
            Device.drawImage(g, x + cellWidth * i, y, 104);
        }
        Device.drawSprite(g, x, y, spriteIdx, 16477);
        int px = x + Device.frameWidth(spriteIdx, 16477);
        for (int i = 0; i < length + 1; i++) {
            Device.drawSprite(g, px, y, spriteIdx, 16478);
            px += cellWidth;
        }
        Device.drawSprite(g, px, y, spriteIdx, 16479);
    }

    private static void drawGridCells(Graphics g, int x, int y, int cell, int length, int iconFrame) {
        int count = GameState.getValue(cell);
        int index = GameState.getTypeBits(cell) >> 16;
        int imageIdx = GameState.iconImages[index];
        int cellWidth = Device.frameWidth(106, 16478);
        for (int i = 0; i < length + 1; i++) {
            Device.drawImage(g, x + cellWidth * i, y, 104);
        }
        Device.drawSprite(g, x, y, 106, 16477);
        int px = x + Device.frameWidth(106, 16477);
        for (int i = 0; i < length + 1; i++) {
            Device.drawSprite(g, px, y, 106, 16478);
            px += cellWidth;
        }
        Device.drawSprite(g, px, y, 106, 16479);
        Device.drawImage(g, x, y, imageIdx);
        if (iconFrame != -1) {
            Device.drawSprite(g, x + Device.imageWidth(imageIdx) - Device.imageWidth(111) / 2, y + (Device.imageWidth(imageIdx) << 1) / 3 + 1, 111, iconFrame);
        }
        Device.drawNumber(g, x + (length * cellWidth / 2 + cellWidth) + Device.frameWidth(106, 16477), y + Device.frameHeight(106, 16478) / 2, count, 3, 114);
    }

    private static void drawTripleCell(Graphics g, int x, int y, int cell) {
        int count = GameState.getValue(cell);
        int index = GameState.getTypeBits(cell) >> 16;
        int imageIdx = GameState.iconImages[index];
        int spriteIdx = count > 0 ? GameState.cellSprites[index] : 106;
        int cellWidth = Device.frameWidth(spriteIdx, 16478);
        for (int i = 0; i < 3; i++) {
            Device.drawImage(g, x + cellWidth * i, y, 104);
        }
        Device.drawSprite(g, x, y, spriteIdx, 16477);
        int px = x + Device.frameWidth(spriteIdx, 16477);
        for (int i = 0; i < 3; i++) {
            Device.drawSprite(g, px, y, spriteIdx, 16478);
            px += cellWidth;
        }
        Device.drawSprite(g, px, y, spriteIdx, 16479);
        Device.drawNumber(g, x + (cellWidth << 1) / 2 + Device.frameWidth(spriteIdx, 16477), y + Device.frameHeight(spriteIdx, 16478) / 2, count, 3, 114);
        Device.drawImage(g, x + (cellWidth << 1), y, imageIdx);
    }

    private static void drawTripleCellAlt(Graphics g, int x, int y, int cell) {
        int count = GameState.getValue(cell);
        int index = GameState.getTypeBits(cell) >> 16;
        int imageIdx = GameState.iconImages[17];
        int spriteIdx = count > 0 ? GameState.cellSprites[index] : 106;
        int cellWidth = Device.frameWidth(spriteIdx, 16478);
        for (int i = 0; i < 3; i++) {
            Device.drawImage(g, x + cellWidth * i, y, 104);
        }
        Device.drawSprite(g, x, y, spriteIdx, 16477);
        int px = x + Device.frameWidth(spriteIdx, 16477);
        for (int i = 0; i < 3; i++) {
            Device.drawSprite(g, px, y, spriteIdx, 16478);
            px += cellWidth;
        }
        Device.drawSprite(g, px, y, spriteIdx, 16479);
        Device.drawNumber(g, x + (cellWidth << 1) / 2 + Device.frameWidth(spriteIdx, 16477), y + Device.frameHeight(spriteIdx, 16478) / 2, count, 3, 114);
        Device.drawImage(g, x + (cellWidth << 1), y, imageIdx);
    }

    public static void drawBar(Graphics g, int x, int y, int cell, int max, boolean selected, int width) {
        if (max == 0) {
            return;
        }
        y += 3;
        int min = Math.min(GameState.getValue(cell), max);
        int index = GameState.getTypeBits(cell) >> 16;
        int color = GameState.typeColors[index];
        Device.drawBox(g, x, y, width, selected ? 95 : 94);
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
        int min = Math.min(GameState.getValue(cell), max);
        int index = GameState.getTypeBits(cell) >> 16;
        int color = GameState.typeColors[index];
        Device.drawBox(g, x, y, width, selected ? 95 : 94);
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

  private static void drawBar(Graphics g, int x, int y, int type, int lvl, int maxLvl, int n, boolean first, int len) {
    y += 3;
    int src = Math.min(GameState.getValue(type), n);
    int w = GameState.getTypeBits(type) >> 16;
    w = GameState.typeColors[w];
    Device.drawBox(g, x, y, len, !first ? 94 : 95);
    len -= 4;
    int u = src * len / n;
    lvl = lvl < 0 ? 0 : lvl;
    maxLvl = maxLvl > n ? n : maxLvl;
    int x1 = lvl * len / n;
    int x2 = maxLvl * len / n;
    if (u == len) {
      drawRepeatedBar(g, x, y, len, w);
      if (x1 < u && x1 != 0) {
        Device.drawSprite(g, x + x1, y, w, 16476);
      }
    } else if (u > 0) {
      drawRepeatedBar(g, x, y, u, w);
      if (len - u - 2 > 0) {
        drawRepeatedBar(g, x + u + 2, y, len - u - 2, 96);
      }
      if (x1 < u && x1 != 0) {
        Device.drawSprite(g, x + x1, y, w, 16476);
      }
      if (x2 > u && x2 != len) {
        Device.drawSprite(g, x + x2, y, 96, 16476);
      }
    } else {
      drawRepeatedBar(g, x, y, len, 96);
      if (x2 > u && x2 != len) {
        Device.drawSprite(g, x + x2, y, 96, 16476);
      }
    }
  }

  private static void drawTrack(Graphics g, int x, int y, int len, int lvl, int maxLvl) {
    if (maxLvl == 0) {
      return;
    }
    int h1 = Device.frameHeight(162, 0);
    int h2 = Device.frameHeight(162, 16);
    int h3 = Device.frameHeight(162, 32);
    int h4 = Device.frameHeight(162, 48);
    int b = y + len - h2 - h3;
    int c = y + h1;
    Device.drawSprite(g, x, y, 162, 0);
    do {
      Device.drawSprite(g, x, c, 162, 16);
    } while ((c += h2) < b);
    Device.drawSprite(g, x, b, 162, 16);
    Device.drawSprite(g, x, y + len - h3, 162, 32);
    Device.drawSprite(g, x, y + (len - h4) * lvl / maxLvl, 162, 48);
  }

  private static void drawDivider(Graphics g, int x, int y, int len) {
    int bob = HG.timeMs / 100 % 5;
    Device.drawSprite(g, x - bob, y, 164, 16536);
    Device.drawSprite(g, x + bob + len, y, 164, 16537);
  }

  private static void drawHeader(Graphics g, int x, int y) {
    Device.drawSprite(g, x, y, 115, 16500);
    Device.drawSprite(g, x, y + Device.frameHeight(115, 16500), 115, 16501);
  }

  private static void drawTicks(Graphics g, int x, int y, int val, int max) {
    for (int i = 0; i <= max; i++) {
      Device.drawSprite(g, x - max * 11 + i * 11, y - 1, 163, 0);
      if (val >= i) {
        Device.drawSprite(g, x - max * 11 + i * 11, y - 1, 163, 1);
      }
    }
  }

  private static void drawLabel(Graphics g, int x, int y, int len, int type) {
    if (type != 156 && type != 157) {
      Device.drawImage(g, x + len / 2, y, 158);
      Device.drawSprite(g, x + len / 2, y, 159, type);
    } else {
      Device.drawImage(g, x + len / 2, y, type);
    }
  }

  private static int drawLeftCap(Graphics g, int x, int y, int len) {
    if (g != null) {
      drawPanelSegments(g, x, y, len, 115, 16488, 16489, 16490);
    }
    return Device.frameHeight(115, 16489);
  }

  private static int drawRightCap(Graphics g, int x, int y, int len) {
    if (g != null) {
      drawPanelSegments(g, x, y, len, 115, 16491, 16492, 16493);
    }
    return Device.frameHeight(115, 16492);
  }

  private static int drawDoubleCap(Graphics g, int x, int y, int len) {
    int h;
    h = Device.frameHeight(115, 16503);
    drawPanelSegments(g, x, y, len, 115, 16502, 16503, 16504);
    drawPanelSegments(g, x, y + h, len, 115, 16502, 16503, 16504);
    return h << 1;
  }

  private static int drawMiddle(Graphics g, int x, int y, int len) {
    drawPanelSegments(g, x, y, len, 115, 16494, 16495, 16496);
    return Device.frameHeight(115, 16495);
  }

  private static int drawEndCap(Graphics g, int x, int y, int len) {
    if (g != null) {
      drawPanelSegments(g, x, y, len, 115, 16497, 16498, 16499);
    }
    return Device.frameHeight(115, 16498);
  }

  private static void drawIcon(Graphics g, int x, int y, int type, int size) {
    x -= (24 + size * 14) / 2;
    y -= 24;
    drawWideCell(g, x, y, type, false, size);
  }

  private static void drawItemSmall(Graphics g, int x, int y, int type) {
    x -= 12;
    y -= 24;
    drawSmallCell(g, x, y, type, false);
  }

  private static void drawTriple(Graphics g, int x, int y, int t, int a, int b) {
    x -= 19;
    y -= 48;
    drawWideCell(g, x, y, t, false, 1);
    y += 24;
    x -= 5;
    drawSmallCell(g, x, y, a, false);
    drawSmallCell(g, x + 24, y, b, false);
  }

  private static void drawPair(Graphics g, int x, int y, int t, int o) {
    x -= 19;
    y -= 48;
    drawWideCell(g, x, y, t, false, 1);
    y += 24;
    x += 7;
    drawSmallCell(g, x, y, o, false);
  }

  private static void drawIconRow(Graphics g, int x, int y, int[] slots) {
    if (slots == null) {
      return;
    }
    boolean s = true;
    if (x < 0) {
      x += 9;
      s = false;
    }
    for (int i = 0; i < slots.length; i++) {
      if (GameState.slotStatus(slots[i]) != 0) {
        return;
      }
      if (i > 0) {
        if (s) {
          x += 2;
        }
        Device.drawSprite(g, x, y, 151, i == 1 ? 16522 : 16523);
        x += Device.imageWidth(151);
        if (s) {
          x += 2;
        }
      }
      drawCell(g, x, y, slots[i]);
      x += 24;
    }
  }

  private static void drawIconRowCompact(Graphics g, int x, int y, int[] slots) {
    if (slots == null) {
      return;
    }
    boolean s = true;
    int n = 0;
    if (x <= 0) {
      s = false;
      x += 9;
    }
    for (int i = 0; i < slots.length; i++) {
      if (slots[i] != -1) {
        if (n > 0) {
          if (s) {
            x += 2;
          }
          Device.drawSprite(g, x, y, 151, 16523);
          x += Device.imageWidth(151);
          if (s) {
            x += 2;
          }
        }
        drawCell(g, x, y, slots[i]);
        x += 24;
        n++;
      }
    }
  }

  private static int measureIconRow(int[] slots) {
    int w = 0;
    int n = 0;
    for (int i = 0; i < slots.length; i++) {
      if (slots[i] == -1 || GameState.slotStatus(slots[i]) == 0) {
        if (slots[i] != -1) {
          if (n > 0) {
            w += 4 + Device.imageWidth(151);
          }
          w += 24;
          n++;
        }
      } else {
        return w;
      }
    }
    return w;
  }

  private static void drawPopup(Graphics g, int x, int y, int kind, int level, boolean kindArrows, boolean levelArrows) {
    int rows = 2;
    if (kind == 0 || kind == 1) {
      rows++;
    }
    if (kind == 11 && Device.screenWidth * 10 / 88 > 25) {
      rows += 2;
    }
    int left = x - 96;
    int top = y - rows * 22 - 14;
    int rowY = top + drawLeftCap(g, left, top, 192);
    for (int i = 0; i < rows; i++) {
      drawPanelSegments(g, left, rowY, 192, 115, 16508, 16509, 16510);
      rowY += Device.frameHeight(115, 16509);
    }
    drawMiddle(g, left, rowY, 192);
    switch (kind) {
      case 0:
        Device.drawSprite(g, x - 22, y - 22, 16, 0);
        Device.drawSprite(g, x - 22 + 44, y, 16, 0);
        if (level < 2) {
          Device.drawSprite(g, x - 22, y - 22, 45, level + 16443);
          Device.drawSprite(g, x - 22 + 44, y, 45, level + 16445);
        } else {
          Device.drawSprite(g, x - 22, y - 22, 46, 16447);
          Device.drawSprite(g, x - 22 + 44, y, 46, 16448);
        }
        break;
      case 1:
        Device.drawSprite(g, x + 22, y - 22, 16, 0);
        Device.drawSprite(g, x + 22 - 44, y, 16, 0);
        Device.drawSprite(g, x + 22, y - 22, 47, level + 16449);
        Device.drawSprite(g, x + 22 - 44, y, 47, level + 16452);
        break;
      case 2:
        Device.drawSprite(g, x, y, 16, 0);
        Device.drawSprite(g, x, y, 48, level + 16455);
        break;
      case 3:
        Device.drawSprite(g, x, y, 16, 0);
        Device.drawSprite(g, x, y, 40, level + 16430);
        break;
      case 4:
        Device.drawSprite(g, x, y, 16, 0);
        Device.drawSprite(g, x, y, 30, 0);
        break;
      case 5:
        Device.drawSprite(g, x, y, 16, 0);
        Device.drawSprite(g, x, y, 31, level + 16406);
        break;
      case 6:
        Device.drawSprite(g, x, y, 16, 0);
        Device.drawSprite(g, x, y, 35, level + 16415);
        break;
      case 7:
        Device.drawSprite(g, x, y, 16, 0);
        Device.drawSprite(g, x, y, 42, level + 16436);
        break;
      case 8:
        Device.drawSprite(g, x, y, 16, 0);
        Device.drawSprite(g, x, y, 36, level + 16418);
        break;
      case 9:
        Device.drawSprite(g, x, y, 16, 0);
        Device.drawSprite(g, x, y, 37, level + 16421);
        break;
      case 10:
        Device.drawImage(g, x, y, 25);
        Device.drawSprite(g, x, y, 41, level + 16433);
        break;
      case 11:
        if (Device.screenWidth * 10 / 88 > 25) {
          Device.drawSprite(g, x, y - 44, 43, 0);
          Device.drawSprite(g, x - 44, y - 22, 43, 0);
          Device.drawSprite(g, x + 44, y - 22, 43, 0);
          Device.drawSprite(g, x, y, 43, 0);
          Device.drawSprite(g, x, y - 44, 44, 16439);
          Device.drawSprite(g, x - 44, y - 22, 44, 16440);
          Device.drawSprite(g, x + 44, y - 22, 44, 16441);
          Device.drawSprite(g, x, y, 44, 16442);
        } else {
          Device.drawSprite(g, x, y, 43, 0);
        }
        break;
      case 12:
        Device.drawSprite(g, x, y, 16, 0);
        Device.drawSprite(g, x, y, 49, 16458);
        break;
      case 13:
        Device.drawSprite(g, x, y, 16, 0);
        Device.drawSprite(g, x, y, 38, level + 16424);
        break;
      case 14:
        Device.drawSprite(g, x, y, 16, 0);
        Device.drawSprite(g, x, y, 39, level + 16427);
        break;
      case MapObject.FIELD:
        Device.drawSprite(g, x, y, 16, 0);
        Device.drawSprite(g, x, y, 34, 0);
        break;
      case MapObject.PEN:
        Device.drawSprite(g, x, y, 16, 0);
        Device.drawSprite(g, x, y, 32, 16412);
        break;
      default:
        break;
    }
    // only the kinds 0..14 show their level ticks
    if (kind >= 0 && kind <= 14) {
      drawTicks(g, x + 96 - 6, y - rows * 22 - 14, level, LevelPack.maxLevel(kind));
    }
    if (kindArrows) {
      int bob = HG.timeMs / 100 % 5;
      Device.drawSprite(g, x - 96 - bob, y - rows * 22 / 2, 164, 16540);
      Device.drawSprite(g, x + 96 + bob, y - rows * 22 / 2, 164, 16541);
    }
    if (levelArrows) {
      int bob = HG.timeMs / 100 % 5;
      Device.drawSprite(g, x, y - rows * 22 - bob, 164, 16525);
      Device.drawSprite(g, x, y + bob, 164, 16527);
    }
    panelX = x - 96;
    panelY = y - rows * 22;
    panelWidth = 192;
    panelHeight = rows * 22;
  }

  private static void drawPanelSegments(Graphics g, int x, int y, int len, int id, int a, int m, int b) {
    int la = Device.frameWidth(id, a);
    int lm = Device.frameWidth(id, m);
    int lb = Device.frameWidth(id, b);
    int e = x + len - lm - lb;
    int c = x + la;
    Device.drawSprite(g, x, y, id, a);
    do {
      Device.drawSprite(g, c, y, id, m);
    } while ((c += lm) < e);
    Device.drawSprite(g, e, y, id, m);
    Device.drawSprite(g, x + len - lb, y, id, b);
  }

  private static void drawRepeatedBar(Graphics g, int x, int y, int len, int id) {
    int la = Device.frameWidth(id, 16472);
    int lm = Device.frameWidth(id, 16473);
    int c = x + len - lm;
    int e = x;
    if (len >= la) {
      int b = x + len - la;
      do {
        Device.drawSprite(g, e, y, id, 16472);
      } while ((e += la) < b);
      Device.drawSprite(g, b, y, id, 16472);
    } else if (len >= lm) {
      int b = x + len - lm;
      do {
        Device.drawSprite(g, e, y, id, 16473);
      } while ((e += lm) < b);
      Device.drawSprite(g, b, y, id, 16473);
    } else {
      int l = Device.frameWidth(id, 16474);
      int b = x + len - l;
      do {
        Device.drawSprite(g, e, y, id, 16474);
      } while ((e += l) < b);
      Device.drawSprite(g, b, y, id, 16474);
      return;
    }
    Device.drawSprite(g, x, y, id, 16471);
    Device.drawSprite(g, c, y, id, 16475);
  }

  public static void drawFrame(Graphics g) {
    Device.drawFrameAnchored(g, Device.screenWidth, Device.screenHeight / 2 - 4, 149, 16513, 24);
    Device.drawFrameAnchored(g, Device.screenWidth + Device.imageWidth(149), Device.screenHeight / 2, 149, 16512, 40);
    Device.drawFrameAnchored(g, Device.screenWidth, Device.screenHeight / 2, 150, 16521, 32);
  }

  public final void showMessage(String text, int lines, int ticks, int font, int lineGap, int lineStep) {
    if (scroller == null) {
      scroller = new TextScroller(Device.screenWidth - 40 - 2 * Device.imageWidth(150) - 16, gridSize, 0);
    }
    scroller.addText(text, new int[]{font, -1, -1, lines, 0, lineGap, lineStep});
  }

  /**
   * Adds each line of the text; lines that the dictionary translates use
   * <code>params</code>, the others <code>altParams</code>.
   */
  public final void addText(String text, int[] altParams, int[] params, Hashtable dict) {
    if (scroller == null) {
      scroller = new TextScroller(Device.screenWidth - 40 - 2 * Device.imageWidth(150) - 16, gridSize, 0);
    }
    String[] lines = Device.splitLines(text);
    for (int i = 0; i < lines.length; i++) {
      String formatted = Device.format(lines[i], dict);
      if (lines[i].equals(formatted)) {
        scroller.addText(lines[i], altParams);
      } else {
        scroller.addText(formatted, params);
      }
    }
  }

  /**
   * Adds a text line for every slot of the grid that holds the empty code.
   */
  public final void fillPanel() {
    if (scroller == null) {
      scroller = new TextScroller(Device.screenWidth - 40 - 2 * Device.imageWidth(150) - 16, gridSize, 0);
    }
    for (int i = 0; i < LevelPack.slotGrid.length; i++) {
      for (int a = 0; a < LevelPack.slotGrid[i].length; a++) {
        if (LevelPack.slotGrid[i][a] == GameState.emptyCode) {
          scroller.addText(Hero.slotKey(i, a), new int[]{1, -1, -1, 2, 0, Device.color(28), Device.color(28)});
        }
      }
    }
  }

  public final void setTargetFrom(Animator mapNode) {
    if (mapNode == null) {
      return;
    }
    savedLeft = mapNode.getX() * 44 + mapNode.getY() * 44 - Device.screenWidth / 2;
    savedTop = mapNode.getY() * 22 - mapNode.getX() * 22 - Device.screenHeight / 2;
  }

  /**
   * Sets the anchor so that the given node is centred on the screen.
   */
  public final void setAnchorFrom(Animator mapNode) {
    if (mapNode == null) {
      return;
    }
    anchorX = mapNode.getX() * 44 + mapNode.getY() * 44 - Device.screenWidth / 2;
    anchorY = mapNode.getY() * 22 - mapNode.getX() * 22 - Device.screenHeight / 2;
  }

  public final void setAutoCloseDelay(int ms) {
    autoCloseDelay = ms;
  }

  public final void setArrowDir(int dir) {
    arrowDir = dir;
  }

  private void drawPanel(Graphics g) {
    if (scroller != null) {
      int top = Device.screenHeight - scroller.height - 30;
      Device.drawPanel(g, Device.screenWidth / 2 - scroller.width / 2 - 20, top, scroller.width + 40, scroller.height + 30, 113);
      int y = Device.screenHeight - 15 - scroller.height;
      if (scroller.contentHeight > scroller.height) {
        drawTrack(g, Device.screenWidth / 2 + scroller.width / 2 + 17, y, scroller.height, scroller.scrollY, scroller.contentHeight - scroller.height);
      }
      switch (arrowDir) {
        case 0:
        case 1:
          Device.drawSprite(g, Device.screenWidth / 2 - scroller.width / 3, top, 147, arrowDir);
          break;
        case 2:
        case 3:
          Device.drawSprite(g, Device.screenWidth / 2 + scroller.width / 3, top, 147, arrowDir);
          break;
        default:
          break;
      }
      scroller.paint(g, Device.screenWidth / 2, y, 17);
    }
  }

  private boolean handleKey(int key) {
    switch (key) {
      case 2:
        if (scroller != null) {
          scroller.setSpeed(0, -scrollStep);
        }
        return false;
      case 5:
        if (scroller != null) {
          scroller.setSpeed(0, scrollStep);
        }
        return false;
      case 6:
      case 7:
      case 8:
        if (HG.timeMs - openedAt > autoCloseDelay) {
          popScreen();
        }
        return true;
      default:
        return false;
    }
  }

  private boolean resetScroll() {
    if (scroller != null) {
      scroller.setSpeed(0, 0);
    }
    return true;
  }
}
