/*
 * Builds, navigates and draws menu pages whose layout is read from a resource into a static table.
 * navigateTo loads one page's items and soft-key commands into an instance, customizeScreen
 * adjusts them for the page id, and activate measures every item and fixes the viewport. Key,
 * pointer and drag handlers move the selection and the scroll target, or change option, slider and
 * stepper values and store them through HG. The paint methods draw a background, the visible items
 * and an overlay, and paintItems eases the scroll position toward its target on each call. A stack
 * of saved id, parameter, selection and data lets goBack restore the previous page.
 */
package unnamed;

import app.engine.HG;

import java.io.DataInputStream;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Holds one menu page's items, soft-key commands, viewport and scroll state. Static members hold
 * the shared screen table, the background animation timers and the drawing values passed from
 * paintItems to paintItem.
 */
public final class MenuScreen {

    /**
     * Layout kinds, read from element 0 of a screen definition. activate and the paint methods
     * pick margins and backgrounds by them, and any value not handled falls into the default
     * framed layout.
     */
    private static final int LAYOUT_FULLSCREEN  = 1;
    private static final int LAYOUT_CHAR_SELECT = 2;
    public static final int LAYOUT_GAMEPLAY     = 3;
    private static final int LAYOUT_INTRO       = 4;
    private static final int LAYOUT_GAME_OVER   = 5;
    /**
     * -1 means the page was built by hand rather than from the table, so deactivate re-activates
     * it in place instead of navigating.
     */
    public int screenId = -1;
    public int layoutType = -1;
    /**
     * The parameter given to navigate. It is kept only so that a history entry can restore it.
     */
    private int screenParam = -1;
    /**
     * Opaque per-page object. It is saved with each history entry and put back by goBack.
     */
    private Object screenData = null;
    /**
     * Set by activate: true for the default and intro layouts, false for the gameplay layout.
     */
    public boolean centered = true;
    /**
     * Pixel margins above and below the list. viewTop and viewBottom are derived from them in
     * activate.
     */
    public int topBound;
    public int bottomBound;
    /**
     * Used as the right margin: viewRight is screenWidth - itemWidth - 3.
     */
    public int itemWidth;
    /**
     * Number of used slots in items. The array itself may be longer, since it grows in steps of
     * four.
     */
    public int itemCount;
    /**
     * Each entry is an int array: [0] type, [1] height in pixels filled by activate, [2] flags
     * (bit 1 disables activation and draws the item dimmed), and from [3] on, fields that depend
     * on the type.
     */
    private int[][] items;
    /**
     * Top y of each item within the whole content, plus a final slot holding contentHeight.
     * activate sizes it to itemCount + 1.
     */
    private int[] itemOffsets;
    /**
     * Sum of all item heights, kept current by recomputeOffsets.
     */
    private int contentHeight;
    /**
     * True while scrollPos is still easing toward scrollTarget. Set by paintItems, it keeps
     * drawWrappedText from starting a marquee mid-scroll.
     */
    private boolean scrolling;
    /**
     * Drive the up and down arrows drawn by paintOverlay. paintItems sets them again on every
     * call.
     */
    private boolean canScrollDown;
    private boolean canScrollUp;
    /**
     * The list's drawing rectangle, inset from the bounds. activate computes it once per build.
     */
    private int viewLeft;
    private int viewTop;
    private int viewRight;
    private int viewBottom;
    private int viewWidth;
    public int viewHeight;
    public int leftBound;
    /**
     * Soft-key and fire commands with their parameters, passed to HG.handleCommand. -1 means no
     * command.
     */
    public int leftCommand;
    public int leftParam;
    public int rightCommand;
    public int rightParam;
    /**
     * Frame ids of sprite 150 that paintOverlay draws as soft-key captions.
     */
    public int leftCommandLabel;
    public int rightCommandLabel;
    /**
     * When set, the fire key runs this command instead of activating the current item.
     */
    public int fireCommand;
    public int fireParam;
    /**
     * Index of the focused item. It stays -1 until activate picks the first focusable item.
     */
    public int currentItem;
    /**
     * Content y that is drawn at the vertical middle of the view. It is kept between viewHeight/2
     * and contentHeight - viewHeight/2, so the content's top or bottom edge never moves inward
     * past the view's edge.
     */
    private int scrollPos;
    /**
     * Value that scrollPos eases toward. Key, pointer and drag handling set it, and paintItems
     * halves the gap each frame.
     */
    private int scrollTarget;
    /**
     * Set once activate has run. Only deactivate clears it, to force a rebuild.
     */
    private boolean built;
    /**
     * For text items, an Object[2] holding the source string and its wrapped lines. For every
     * other type the entry is null.
     */
    private Object[] itemCache;
    /**
     * Created on first use. Each entry is the Object[4] pushed by navigateTo.
     */
    private Stack history = null;
    /**
     * Screen size captured at reset and activate. paintOverlay anchors the soft-key captions to
     * these values.
     */
    public int origWidth;
    public int origHeight;
    public int bottomLimitHeight;
    
    /**
     * Drawing values that paintItems sets before each paintItem call and the text helpers read.
     * They are static, so they describe only the item being painted now.
     */
    private static int clipX;
    private static int drawY;
    private static int textY;
    private static int clipWidth;
    private static int itemHeight;
    /**
     * One row per screen: row 0 holds {layout}, and rows 1 onward hold item arrays (type 100 and
     * above) or soft-key definitions (types 1 and 2).
     */
    private static int[][][] screenTable = null;
    /**
     * Marquee layout buffer that Device.layoutMarquee reuses from call to call.
     */
    private static int[] wrappedLines = null;
    /**
     * Set once the marquee for the focused item has been laid out. Every change of selection,
     * scroll or page clears it, so the next draw lays it out again.
     */
    private static boolean layoutDirty = false;
    

    /**
     * Frame index for sprite 8, advanced in bursts whose length animPhaseTimer counts down.
     */
    private static int animFrame = 0;
    private static int animFrameTimer = 0;
    private static int animPhaseTimer = 0;
    /**
     * blinkOn alternates as blinkCount counts down. onItemEnter starts the count when a labelled
     * item gains focus.
     */
    private static boolean blinkOn = false;
    private static int blinkTimer = 0;
    private static int blinkCount = 0;
    /**
     * Flips every 50 to 100 ticks. While it is false, each bob step advances three frames instead
     * of one.
     */
    private static boolean flagToggle = false;
    private static int toggleTimer = 0;
    /**
     * Frame index for sprite 5, stepped after waits that alternate between short and long.
     */
    private static boolean bobUp = true;
    private static int bobOffset = 0;
    private static int bobTimer = 0;
    /**
     * Current x of images 10 and 11, which move on time-based loops.
     */
    private static int leftSparkX = 0;
    private static int rightSparkX = 0;
    private static int leftTargetX = 0;
    private static int rightTargetX = 0;
    /**
     * Both equal at all times, so the art drawn with them moves left and down by the same amount.
     */
    private static int scrollOffset = 0;
    private static int scrollOffsetCopy = 0;

    
    /**
     * Builds a fresh eight-byte array with elements 1 and 6 set to 1 and the rest 0. Each call
     * returns a new array, so a caller may change its copy freely.
     */
    public static byte[] createDefaultFlags() {
        byte[] flags = new byte[8];
        flags[0] = 0;
        flags[1] = 1;
        flags[2] = 0;
        flags[3] = 0;
        flags[4] = 0;
        flags[5] = 0;
        flags[6] = 1;
        flags[7] = 0;
        return flags;
    }

    /**
     * Item types above 200 (201 to 207) take focus and get the automatic select soft key. Types
     * 101 to 109 are display only.
     */
    private static boolean isSelectable(int type) {
        return type > 200;
    }

    /**
     * Loads the table once; later calls return at once. Layout: a count byte, then for each screen
     * a layout byte and an item-count byte, then for each item a length byte, a type byte and
     * length-3 ints. A read error is printed and leaves the table filled only as far as it got.
     */
    public static void loadScreenTable() {
        if (screenTable != null) return;
        DataInputStream in = null;
        try {
            in = new DataInputStream(Device.openResource("/mt"));
            // The count sets the number of screen ids that navigateTo can index.
            int count = in.readByte();
            screenTable = new int[count][][];
            for (int i = 0; i < count; i++) {
                int menuType = in.readByte();
                int itemCnt = in.readByte();
                // One extra row so that row 0 can hold the layout.
                screenTable[i] = new int[itemCnt + 1][];
                screenTable[i][0] = new int[]{ menuType };
                for (int j = 1; j <= itemCnt; j++) {
                    int len = in.readByte();
                    screenTable[i][j] = new int[len];
                    // Read unsigned so that item types above 127 survive. For example, 201 stored
                    // as a signed byte would read as -55.
                    screenTable[i][j][0] = in.readByte() & 0xFF;
                    // Slots 1 and 2 are not stored in the stream and stay 0. activate later fills
                    // slot 1 with the height, and slot 2 holds the flags. A length of 6 therefore
                    // reads three ints, into slots 3, 4 and 5.
                    for (int k = 3; k < len; k++) {
                        screenTable[i][j][k] = in.readInt();
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (Throwable t) {
            }
        }
    }
    
    /**
     * Builds an empty page with the default layout and no table lookup. Callers add items and then
     * call activate.
     */
    public MenuScreen() {
        resetState();
    }
    
    /**
     * Builds a page from its table entry without recording history, since a new instance has
     * nothing to go back to.
     */
    public MenuScreen(int screenId) {
        navigateTo(screenId, -1, false);
    }
    
    /**
     * Clears commands, margins, scroll and items back to their defaults. It leaves screenId,
     * screenParam and history untouched, so navigateTo sets the id afterward and the history
     * survives.
     */
    private void resetState() {
        leftCommand = -1;
        rightCommand = -1;
        fireCommand = -1;
        leftParam = -1;
        rightParam = -1;
        fireParam = -1;
        currentItem = -1;
        layoutType = LAYOUT_FULLSCREEN;
        built = false;
        canScrollDown = false;
        canScrollUp = false;
        leftBound = 0;
        topBound = 0;
        itemWidth = 0;
        bottomBound = 0;
        viewHeight = 0;
        viewWidth = 0;
        scrollTarget = 0;
        scrollPos = 0;
        leftCommandLabel = 0;
        rightCommandLabel = 0;
        saveScreenSize(this);
        itemCount = 0;
        // A fresh array with eight slots. addItem and insertItem grow it four slots at a time.
        items = new int[8][];
        layoutDirty = false;
    }
    
    // prepares the screen for drawing; does nothing once built
    public final void activate(boolean redraw) {
        // Sets the margins per layout, measures each item into item[1] (wrapping text into
        // itemCache), adds a back key when history exists, and picks and scrolls to a selection.
        // It must run after every item has been added, because itemCache and itemOffsets are sized
        // to itemCount here.
        if (built) return;
        itemCache = new Object[itemCount];
        itemOffsets = new int[itemCount + 1];
        contentHeight = 0;
        saveScreenSize(this);
        switch (layoutType) {
            default:
                // Subtraction binds tighter than the shift, so the margin is half the spare width.
                // For example, screenWidth 240 with an image 13 width of 200 gives 20 on each
                // side.
                leftBound = itemWidth = Device.screenWidth - Device.imageWidth(13) >> 1;
                topBound = Device.imageHeight(12) + Device.imageHeight(13);
                // With corner art present, the bottom margin is the height of image 1; otherwise
                // it is the height of the soft-key image 150.
                if (Device.hasImage(1) || Device.hasImage(3)) {
                    bottomBound = Device.imageHeight(1);
                    centered = true;
                } else {
                    bottomBound = Device.imageHeight(150);
                    centered = true;
                }
                break;
            
            // Gameplay leaves two border widths of image 113 on each side and a quarter of the
            // screen above and below, which is the frame paintItems draws with Device.drawPanel.
            case LAYOUT_GAMEPLAY:
                leftBound = itemWidth = 2 * Device.imageWidth(113);
                topBound = bottomBound = Device.screenHeight / 4;
                centered = false;
                break;
            
            // Intro uses a single border width of image 113 at the sides and quarter-screen
            // margins.
            case LAYOUT_INTRO:
                leftBound = itemWidth = Device.imageWidth(113);
                topBound = Device.screenHeight / 4;
                bottomBound = Device.screenHeight / 4;
                centered = true;
                break;
            // Game over uses tenth-of-screen margins at top and bottom. leftBound and itemWidth
            // keep their current values, which are 0 after resetState.
            case LAYOUT_GAME_OVER:
                viewTop = bottomBound = topBound = bottomBound = Device.screenHeight / 10;
                
        }
        
        // The view sits 4 pixels inside the top margin and 3 inside each side. For example,
        // screenHeight 320 with topBound 40 and bottomBound 30 gives viewTop 44, viewBottom 290
        // and viewHeight 246.
        viewTop = topBound + 4;
        viewLeft = leftBound + 3;
        viewRight = Device.screenWidth - itemWidth - 3;
        viewBottom = Device.screenHeight - bottomBound;
        viewWidth = viewRight - viewLeft;
        viewHeight = viewBottom - viewTop;

        // Fills item[1] with each item's height. recomputeOffsets, the scrolling rules and the
        // painter all rely on it.
        for (int i = 0; i < itemCount; i++) {
            int[] item = items[i];
            int type = item[0];
            Object result = null;
            switch (type) {
                // Plain text from string id item[3], wrapped to viewWidth. The height is the line
                // count times the font 1 height, so 3 lines of 14 pixels make 42.
                case 101:
                case 102:
                    result = loadItemText(i, Device.text(item[3]));
                    item[1] = linesOf(result).length * Device.fontHeight(1);
                    break;
                
                case 103:
                    // The text is built by HG.formatCodes from item[5] and item[3] before
                    // wrapping.
                    result = loadItemText(i, HG.formatCodes(item[5], item[3]));
                    item[1] = linesOf(result).length * Device.fontHeight(1);
                    break;
                
                case 104:
                    // Icon item[3] sits above the wrapped text item[5], so the height adds the
                    // icon's height to the text rows.
                    result = prepareItemText(i, Device.text(item[5]), 1, viewWidth);
                    item[1] = linesOf(result).length * Device.fontHeight(1) + Device.imageHeight(item[3]);
                    break;
                
                case 105:
                    item[1] = Device.imageHeight(item[3]);
                    break;
                
                // Up to three images in slots 3, 5 and 7. The row is as tall as the tallest, and
                // ids of 0 or less are skipped.
                case 106:
                    item[1] = Device.imageHeight(item[3]);
                    if (item[5] > 0) {
                        item[1] = Math.max(item[1], Device.imageHeight(item[5]));
                    }

                    if (item[7] > 0) {
                        item[1] = Math.max(item[1], Device.imageHeight(item[7]));
                    }
                    
                    break;

                // A fixed 24 pixels, matching the 24-pixel cells that paintItem draws for this
                // type.
                case 107:
                    item[1] = 24;
                    break;
                
                // Sprite item. Kind 43 stacks two frames, kind 41 takes the height of image 25,
                // and other kinds add an optional second frame. The absolute frame and image
                // offsets make room for the shift applied when drawing.
                case 108: {
                    int kind = item[3];
                    int image = item[4];
                    int subImg = item[5];
                    if (kind == 43) {
                        item[1] = (Device.frameHeight(kind, image) << 1) + Math.abs(Device.frameInfo(image, 5)) + Math.abs(Device.imageInfo(kind, 6));
                    }
                    else if (kind == 41) {
                        item[1] = Device.imageHeight(25);
                    }
                    else {
                        item[1] = Device.frameHeight(kind, image) + (subImg > 0 ? Device.frameHeight(kind, subImg) : 0) + Math.abs(Device.frameInfo(image, 5)) + Math.abs(Device.imageInfo(kind, 6));
                    }
                    break;
                }

                // Spacer whose height is given directly in item[3].
                case 109:
                    item[1] = item[3];
                    break;
                
                // Selectable rows must fit both a line of font 2 and the arrow frames of image 164
                // that are drawn beside the focused label.
                case 201:
                case 203:
                    item[1] = Math.max(Device.fontHeight(2), Device.imageHeight(164));
                    
                    break;
                
                case 202:
                    item[1] = Math.max(Device.fontHeight(2), Device.imageHeight(164));
                    
                    // When the tile's status is 0, the item is marked (item[6] = 1, which
                    // paintItem uses for its colour) and given command 2. Otherwise its command is
                    // -1.
                    if (MapScreen.tileStatus(item[5]) == 0) {
                        item[6] = 1;
                        item[4] = 2;
                    } else {
                        item[4] = -1;
                    }
                    
                    break;
                
                case 205:
                    item[1] = Device.fontHeight(2);
                    // Toggle: item[5] is a save slot (-1 for none) and item[6] its on/off value,
                    // loaded from the saved options.
                    if (item[5] != -1) {
                        item[6] = HG.fetchSavedOptions(item[5]);
                    }
                    
                    break;
                
                // Slider two font rows tall (percent text, then tick bar): [3] min, [4] max, [5]
                // value, [6] save slot, [8] step, [9] slot count. Whichever of step and count is
                // zero is derived from the other: min 0, max 100, step 10 and count 0 give 10
                // slots.
                case 206:
                    item[1] = Device.fontHeight(2);
                    item[1] += Device.fontHeight(2);
                    item[5] = HG.fetchSavedOptions(item[6]);
                    if (item[9] == 0) {
                        item[9] = (item[4] - item[3]) / item[8];
                    } else {
                        item[8] = (item[4] - item[3]) / item[9];
                    }
                    
                    break;
                
                case 207:
                    // Stepper, as tall as image 104. paintItem and the handlers use [4] as its
                    // maximum and [5] as its value.
                    item[1] = Device.imageHeight(104);
            }
            // Non-text types store null here, which is why getItemLines returns null for them.
            itemCache[i] = result;
        }
        
        // When the right key is unused and there is somewhere to go back to, it gets the built-in
        // command 4101 with caption 16516.
        if (rightCommand == -1 && history != null && history.size() > 0) {
            rightCommand = 4101;
            rightCommandLabel = 16516;
        }
        
        // Offsets must exist before the scroll flags and the selection logic read them.
        recomputeOffsets();
        // Starts with only the down arrow when the content is taller than the view.
        if (contentHeight > viewHeight) {
            canScrollDown = true;
            canScrollUp = false;
        }
        
        // Keeps a selection that was set before activate, for example by goBack.
        if (currentItem == -1) {
            currentItem = findTopIndex();
        }
        
        // Passing currentItem as both the old and the new selection makes onItemEnter see the same
        // item leave and enter, and sets scrollTarget for it.
        selectItem(currentItem, -1);
        // Jumps straight to the target so that a newly opened page does not visibly scroll into
        // place.
        scrollPos = scrollTarget;
        built = true;
    }
    
    // rebuilds the screen, keeping the selection and scroll position
    public final void deactivate(boolean redraw) {
        // Saves the selection and scroll, rebuilds, then restores both. Pages from the table are
        // rebuilt through navigateTo, which reruns customizeScreen and keeps the history because
        // nothing is pushed.
        int saveItem = currentItem;
        int saveScroll = scrollPos;
        // Hand-built pages keep their item list and are only re-measured.
        if (screenId == -1) {
            built = false;
            activate(false);
        } else {
            navigateTo(screenId, -1, false);
        }
        // selectItem clamps the saved index if the rebuilt page has fewer focusable items.
        selectItem(saveItem, -1);
        scrollPos = saveScroll;
    }

    /**
     * Opens screen 39 without recording the current page.
     */
    public final void openRoot() {
        navigateTo(39, -1, false);
    }

    /**
     * Opens a page and records the current one, so goBack can return to it.
     */
    public final void navigate(int screenId, int param) {
        navigateTo(screenId, param, true);
    }

    /**
     * Pushes history when asked, resets, copies the table entry's items and soft keys, customizes
     * and activates. Any exception, such as an unloaded table or an id out of range, is swallowed
     * and leaves the page as far as it was built.
     */
    public final void navigateTo(int screenId, int param, boolean saveHistory) {
        try {
            int prev = this.screenId;
            // Nothing is pushed for a page with id -1, because it could not be rebuilt.
            if (saveHistory && prev != -1) {
                if (history == null) {
                    history = new Stack();
                }

                // The order id, parameter, selection, data is the order goBack reads the entries
                // back by index.
                history.push( new Object[] {
                    new Integer(this.screenId),
                    new Integer(screenParam),
                    new Integer(currentItem),
                    screenData
                });
            }

            resetState();
            this.screenId = screenId;
            this.screenParam = param;
            if (screenId != -1) {
                // screenTable must have been loaded by loadScreenTable, or this throws and is
                // caught below.
                int[][] def = screenTable[screenId];
                if (def != null) {
                    layoutType = def[0][0];
                    for (int i = 1; i < def.length; i++) {
                        int[] item;
                        // addItem stores the table's own array, not a copy. Heights and values
                        // written later therefore persist in screenTable across visits. Entries
                        // below 100 define soft keys (1 left, 2 right), and other small types are
                        // ignored.
                        if ((item = def[i])[0] >= 100) {
                            addItem(item);
                        } else {
                            switch (item[0]) {
                                case 1:
                                    leftCommand = item[3];
                                    leftCommandLabel = item[4];
                                    break;
                                case 2:
                                    rightCommand = item[3];
                                    rightCommandLabel = item[4];
                                    break;
                            }
                        }
                    }
                }
            }

            // Customization runs before activate, so removed or inserted items are measured and
            // laid out as final.
            customizeScreen(this, screenId);
            activate(false);
        }
        catch (Exception e) {
        }
    }

    /**
     * Restores the previous page from history, or asks HG to pop the whole menu screen when there
     * is none.
     */
    public final void goBack() {
        if (history != null && history.size() > 0) {
            Object[] saved = (Object[]) history.pop();
            navigateTo(((Integer) saved[0]).intValue(), ((Integer) saved[1]).intValue(), false);
            // This overrides the first-focusable choice that activate just made, and scrollPos
            // then jumps to the resulting target.
            selectItem(((Integer) saved[2]).intValue(), -1);
            screenData = saved[3];
            scrollPos = scrollTarget;
        } else {
            HG.popMenuScreen();
        }
    }

    /**
     * Ignores indexes outside the array instead of throwing. It is used by customizeScreen on
     * fixed positions that may have been removed.
     */
    private void setItemField(int itemIdx, int fieldIdx, int value) {
        if (itemIdx < 0 || itemIdx >= items.length) return;
        if (fieldIdx < 0 || fieldIdx >= items[itemIdx].length) return;
        items[itemIdx][fieldIdx] = value;
    }

    /**
     * Appends an item, growing the array by four slots when it is full.
     */
    public final void addItem(int[] item) {
        if (itemCount >= items.length) {
            int[][] bigger = new int[items.length + 4][];
            System.arraycopy(items, 0, bigger, 0, items.length);
            items = bigger;
        }

        items[itemCount] = item;
        itemCount++;
    }

    /**
     * Shifts the items at and after atIndex up one slot. atIndex must be between 0 and itemCount.
     * For example, with 3 items, inserting at 0 moves slots 2, 1 and 0 to 3, 2 and 1, then stores
     * the new item in 0.
     */
    public final void insertItem(int[] item, int atIndex) {
        if (itemCount >= items.length) {
            int[][] bigger = new int[items.length + 4][];
            System.arraycopy(items, 0, bigger, 0, items.length);
            items = bigger;
        }

        // The post-increment starts the loop at the old count, which is the first free slot.
        for (int i = itemCount++; i > atIndex; i--) {
            items[i] = items[i - 1];
        }

        items[atIndex] = item;
    }
    
    /**
     * Shifts later items down over the removed one. The index is not checked, and the old last
     * slot keeps its reference but lies beyond itemCount.
     */
    private void removeItem(int index) {
        itemCount--;
        for (int i = index; i < itemCount; i++) {
            items[i] = items[i + 1];
        }
    }

    /**
     * Returns the live array, so changes made by the caller show in the page.
     */
    public final int[] getItem(int index) {
        return items[index];
    }
    
    /**
     * Wrapped lines of a text item, or null for items without text.
     */
    private String[] getItemLines(int index) {
        if (itemCache[index] == null) {
            return null;
        }

        return (String[]) ((Object[]) itemCache[index])[1];
    }
    
    /**
     * Same as getItemLines but for a cache entry that has not been stored yet, as activate needs
     * while it measures.
     */
    private static String[] linesOf(Object cached) {
        if (cached == null) return null;
        return (String[]) ((Object[]) cached)[1];
    }
    
    /**
     * Wraps the text to the full view width.
     */
    private Object loadItemText(int index, String text) {
        return prepareItemText(index, text, 1, viewWidth);
    }
    
    /**
     * Keeps the source text in slot 0 and its wrapped lines in slot 1. If a source is already
     * cached it is re-wrapped and the new text is ignored. Null text with nothing cached gives
     * zero lines, and so a height of zero.
     */
    private Object prepareItemText(int index, String text, int font, int availWidth) {
        Object[] cached = (Object[]) itemCache[index];
        if (cached == null) {
            cached = new Object[2];
        }

        if (text == null && cached[0] == null) {
            cached[0] = null;
            cached[1] = new String[0];
            return cached;
        }
        
        if (cached[0] != null) {
            cached[1] = Device.wrapText((String) cached[0], Device.getFont(1), availWidth);
        } else {
            cached[0] = text;
            cached[1] = Device.wrapText(text, Device.getFont(1), availWidth);
        }
        
        return cached;
    }
    
    /**
     * Selectable items can take focus. So can display items taller than a third of the view when
     * the content overflows, which lets long text be stepped through. With viewHeight 240, any
     * item over 80 pixels qualifies once contentHeight exceeds 240.
     */
    private boolean isItemFocusable(int index) {
        return isSelectable(items[index][0]) || items[index][1] > viewHeight / 3 && contentHeight > viewHeight;
    }
    
    /**
     * Returns the first focusable item, or the first item whose running bottom passes a third of
     * the view on an overflowing page, or 0.
     */
    private int findTopIndex() {
        int y = 0;
        for (int i = 0; i < itemCount; i++) {
            y += items[i][1];
            if (isItemFocusable(i) || y > viewHeight / 3 && contentHeight > viewHeight) {
                return i;
            }
        }

        return 0;
    }
    
    /**
     * Clamps the index between the first and last focusable items, moves focus, updates the
     * automatic select key and sets scrollTarget. An index of itemCount or more is ignored, and a
     * negative index clamps to the first.
     */
    private void selectItem(int index, int dir) {
        if (itemCount <= 0 || index >= itemCount) return;
        int minIdx = findTopIndex();
        int y = 0;
        int maxIdx = itemCount - 1;
        // Mirrors findTopIndex from the bottom to find the last index that may hold focus.
        for (int i = itemCount - 1; i >= 0; i--) {
            y += items[i][1];
            if (isItemFocusable(i) || y > viewHeight / 3 && contentHeight > viewHeight) {
                maxIdx = i;
                break;
            }
        }

        if (index < minIdx) {
            index = minIdx;
        }

        if (index >= maxIdx) {
            index = maxIdx;
        }

        // Relies on currentItem being a valid index, which activate sets up before the first call.
        int[] prevItem = items[currentItem];
        int[] newItem = items[index];
        int prevType = prevItem[0];
        int newType = newItem[0];
        int prevIdx = currentItem;
        currentItem = index;
        // Selectable items get the built-in command 4102 on the left key, which handleKey treats
        // as activating the current item. Moving onto a display item removes it again.
        if (leftCommand == -1 && isSelectable(newType)) {
            leftCommand = 4102;
            leftCommandLabel = 16515;
        }
        else if (leftCommand == 4102 && !isSelectable(newType)) {
            leftCommand = -1;
        }
        // Leaving is reported before entering, so blink state set for the new item is not undone.
        onItemEnter(prevType, prevItem, false);
        onItemEnter(newType, newItem, true);
        recomputeOffsets();
        // A selectable item is centred: with offset 100 and height 20 the target is 110. Leaving a
        // selectable item for a display item aligns that item's top at the middle.
        if (isSelectable(newType)) {
            scrollTarget = itemOffsets[index] + newItem[1] / 2;
        } else if (isSelectable(prevType)) {
            scrollTarget = itemOffsets[index];
            // Moving up from the next item, the bottom of the display item is targeted, so
            // scrolling goes on from where it stood. Between two display items the target is left
            // as it is.
            if (prevIdx == index + 1 && dir == 2) {
                scrollTarget += newItem[1];
            }
        }

        // With contentHeight 300 and viewHeight 200, the target stays within 100 to 200. On a page
        // shorter than the view, the lower bound applies last, so the target becomes viewHeight/2
        // and the content's top lines up with viewTop.
        if (scrollTarget > contentHeight - viewHeight / 2) {
            scrollTarget = contentHeight - viewHeight / 2;
        }

        if (scrollTarget < viewHeight / 2) {
            scrollTarget = viewHeight / 2;
        }

        // Forces the marquee for the new selection to be laid out again.
        layoutDirty = false;
    }
    
    /**
     * Runs the item's action and reports whether the key was used. Disabled items (flag bit 1)
     * consume the key and do nothing. Command items call HG with [4] and [5], and other types go
     * to applyItemEffect.
     */
    private boolean activateItem(int index) {
        int[] item = items[index];
        if ((item[2] & 1) != 0) {
            return true;
        }

        switch (item[0]) {
            case 201:
            case 202:
            case 203:
                HG.handleCommand(item[4], item[5]);
                break;
            
            case 205: {
                int group;
                // Group 0 is a plain toggle. Any other group acts like radio buttons: pressing an
                // item that is already on does nothing.
                if ((group = item[4]) == 0) {
                    item[6] = 1 - item[6];
                    applyItemEffect(item[0], item);
                } else if (item[6] == 0) {
                    // Turns every other toggle in the same group off and stores each change, then
                    // turns this one on.
                    for (int i = 0; i < itemCount; i++) {
                        int[] other;
                        if (i != index && (other = items[i])[0] == 205 && other[4] == group) {
                            other[6] = 0;
                            applyItemEffect(item[0], other);
                        }
                    }
                    item[6] = 1;
                    applyItemEffect(item[0], item);
                }
                
                break;
            }
            
            default:
                return applyItemEffect(item[0], item);
        }

        return true;
    }
    
    /**
     * Rebuilds the item offsets and contentHeight from the heights. Null slots are skipped and
     * keep their old offset. itemOffsets must hold itemCount + 1 entries, as activate allocates.
     */
    private void recomputeOffsets() {
        contentHeight = 0;
        for (int i = 0; i < itemCount; i++) {
            int[] item;
            if ((item = items[i]) != null) {
                itemOffsets[i] = contentHeight;
                contentHeight += item[1];
            }
        }

        // The extra slot lets the down-scroll check read the bottom of the last item.
        itemOffsets[itemCount] = contentHeight;
    }
    
    /**
     * Key 2 moves up, 5 down, 3 and 4 decrease and increase sliders and steppers, 6 is fire, and 7
     * and 8 run the left and right soft commands. Returns true when the key was used. Held presses
     * do not move the focus between items.
     */
    public final boolean handleKey(int key, boolean repeat, boolean held) {
        boolean handled = false;
        int type = itemCount == 0 ? 0 : items[currentItem][0];
        int[] item = items[currentItem];
        switch (type) {
            case 206: {
                int newVal;
                int otherSaveIndex;
                switch (key) {
                    case 3:
                        // Steps down from the saved value, not item[5], and stops at the minimum
                        // [3].
                        if ((newVal = HG.fetchSavedOptions(item[6]) - item[8]) < item[3]) {
                            newVal = item[3];
                        }

                        item[5] = newVal;
                        // Slots 4 and 5 are linked: changing the slider for slot 4 resets the
                        // slider for slot 5 to its minimum, and changing any other slider resets
                        // the slider for slot 4. A slider never resets itself.
                        otherSaveIndex = 4;
                        if (item[6] == 4) {
                            otherSaveIndex = 5;
                        }

                        for (int i = 0;; i++) {
                            int[] other;
                            if (i >= itemCount) {
                                break;
                            }

                            if ((other = items[i])[0] == 206 && other[6] == otherSaveIndex) {
                                HG.setSave(other[6], other[3]);
                                other[5] = other[3];
                                break;
                            }
                        }

                        // Stores the new value, then plays a sound through SoundManager: slot 4
                        // plays an event with a random value during a session and 0 otherwise,
                        // while other slots first stop the current sound.
                        HG.setSave(item[6], newVal);
                        if (item[6] == 4) {
                            if (GameState.session != null) {
                                SoundManager.handleEvent(item[6], Device.random(2, 7));
                            } else {
                                SoundManager.handleEvent(item[6], 0);
                            }
                        } else {
                            Device.stopSound();
                            SoundManager.handleEvent(item[6], 30);
                        }
                        
                        handled = true;
                        break;
                    
                    case 4: {
                        if ((newVal = HG.fetchSavedOptions(item[6]) + item[8]) > item[4]) {
                            newVal = item[4];
                        }

                        item[5] = newVal;
                        otherSaveIndex = 4;
                        if (item[6] == 4) {
                            otherSaveIndex = 5;
                        }

                        for (int i = 0;; i++) {
                            int[] other;
                            if (i >= itemCount) {
                                break;
                            }

                            if ((other = items[i])[0] == 206 && other[6] == otherSaveIndex) {
                                HG.setSave(other[6], other[3]);
                                other[5] = other[3];
                                break;
                            }
                        }

                        HG.setSave(item[6], newVal);
                        if (item[6] == 4) {
                            if (GameState.session != null) {
                                SoundManager.handleEvent(item[6], Device.random(2, 7));
                            } else {
                                SoundManager.handleEvent(item[6], 0);
                            }
                        } else {
                            Device.stopSound();
                            SoundManager.handleEvent(item[6], 30);
                        }
                        
                        handled = true;
                    }
                }
                
                break;
            }
            
            // Stepper from 0 to the maximum item[4], one unit per press.
            case 207:
                switch (key) {
                    case 3:
                        if (--item[5] < 0) {
                            item[5] = 0;
                        }
                        
                        handled = true;
                        break;

                    case 4:
                        if (++item[5] > item[4]) {
                            item[5] = item[4];
                        }
                        
                        handled = true;
                }
        }
        
        // Focus movement and commands run only when the item itself did not use the key.
        if (!handled) {
            switch (key) {
                case 2: {
                    int newIdx;
                    layoutDirty = false;
                    if (itemCount == 0) {
                        break;
                    }

                    // On a selectable item, focus jumps to the nearest focusable item above.
                    // Holding the key does nothing here.
                    if (isSelectable(items[currentItem][0])) {
                        if (!held) {
                            if ((newIdx = currentItem - 1) >= 0) {
                                // nearest selectable item above, else the one just above
                                int start = newIdx;
                                int i = start;
                                while (i >= 0 && !isItemFocusable(i)) {
                                    i--;
                                }
                                newIdx = i >= 0 ? i : start;
                            }

                            // Passing the first focusable item wraps to the last index, which
                            // selectItem then clamps. For example, with the top at 1, pressing up
                            // from 1 gives 0 < 1, so the last item.
                            if (newIdx < 0 || newIdx < findTopIndex()) {
                                newIdx = itemCount - 1;
                            }

                            selectItem(newIdx, key);
                            break;
                        }
                    } else {
                        // On a display item the view scrolls 16 pixels per press. It stays on the
                        // item while the target is still inside it and not above the top limit,
                        // then moves to the previous item, or clamps at the top.
                        scrollTarget -= 16;
                        if (viewHeight > contentHeight) {
                            scrollTarget = viewHeight / 2;
                            return true;
                        }

                        if (scrollTarget >= itemOffsets[currentItem] && scrollTarget >= viewHeight / 2) {
                            break;
                        }

                        // Focus cannot move above findTopIndex, so the target is clamped at the
                        // top instead.
                        if (currentItem > 0 && currentItem > findTopIndex()) {
                            selectItem(currentItem - 1, key);
                            break;
                        }

                        scrollTarget = viewHeight / 2;
                    }
                    
                    break;
                }
                
                case 5: {
                    int newIdx;
                    layoutDirty = false;
                    if (itemCount == 0) {
                        break;
                    }

                    // The same as the up key, mirrored: the next focusable item below, wrapping to
                    // index 0.
                    if (isSelectable(items[currentItem][0])) {
                        if (!held) {
                            if ((newIdx = currentItem + 1) < itemCount) {
                                // nearest selectable item below, else the one just below
                                int start = newIdx;
                                int i = start;
                                while (i < itemCount && !isItemFocusable(i)) {
                                    i++;
                                }
                                newIdx = i < itemCount ? i : start;
                            }

                            if (newIdx >= itemCount) {
                                newIdx = 0;
                            }

                            selectItem(newIdx, key);
                            return true;
                        }
                    } else {
                        scrollTarget += 16;
                        if (viewHeight > contentHeight) {
                            scrollTarget = viewHeight / 2;
                            return true;
                        }

                        // Stays on the current display item until the target passes its bottom or
                        // the bottom limit.
                        if (scrollTarget < itemOffsets[currentItem + 1]
                                && scrollTarget <= contentHeight - viewHeight / 2) {
                            break;
                        }

                        if (currentItem < itemCount - 1) {
                            selectItem(currentItem + 1, key);
                            break;
                        }

                        scrollTarget = contentHeight - viewHeight / 2;
                    }
                    
                    break;
                }
                
                // The page's own fire command wins over activating the focused item, and held
                // presses are ignored in both cases.
                case 6:
                    if (fireCommand != -1 && !held) {
                        HG.handleCommand(fireCommand, fireParam);
                        handled = true;
                    } else if (itemCount != 0 && !held) {
                        handled = activateItem(currentItem);
                    }
                    
                    break;
                
                // The built-in select key activates only on a fresh press. Other left commands run
                // even while the key is held, and the key always counts as used.
                case 7:
                    if (leftCommand == 4102) {
                        if (!held) {
                            activateItem(currentItem);
                        }
                    } else if (leftCommand != -1) {
                        HG.handleCommand(leftCommand, leftParam);
                    }
                    
                    handled = true;
                    break;
                
                // The right command is sent whatever its value, and the key always counts as used.
                case 8:
                    HG.handleCommand(rightCommand, rightParam);
                    handled = true;
            }
        }
        
        return handled != false;
    }
    
    /**
     * Only taps inside the list area count. A first tap selects the item under the finger, and a
     * tap on the already focused item sets slider or stepper values from x and activates it.
     * Returns true only in that second case.
     */
    public final boolean handlePointer(int x, int y, boolean pressed) {
        if (x > leftBound && x < viewRight && y > topBound && y < viewBottom) {
            // Converts screen y into content y. With viewTop 40, viewHeight 200 and scrollPos 150,
            // a tap at y 100 gives 100 + 150 - 100 - 40 = 110.
            y += scrollPos - viewHeight / 2 - viewTop;
            int hitIdx = -1;
            for (int i = 0; i < itemCount; i++) {
                int[] item = items[i];
                int oy = itemOffsets[i];
                // Both ends are inclusive, so a tap exactly on a border goes to the upper item,
                // which the loop reaches first.
                if (y >= oy && y <= oy + item[1]) {
                    hitIdx = i;
                    break;
                }
            }

            if (hitIdx != -1 && pressed) {
                if (hitIdx == currentItem) {
                    int newVal;
                    int[] item = items[currentItem];
                    int[] other;

                    switch (item[0]) {
                        case 206: {
                            int otherSaveIndex;
                            int step = item[8];
                            int nSlots = item[9];
                            int pad = Device.imageWidth(164);
                            int sliderX = viewLeft + pad;
                            // The track is inset by the arrow width on both sides and split into
                            // nSlots parts, and the value is (slot + 1) * step. With viewLeft 10,
                            // viewWidth 200 and pad 10, the slot width is 18: x 65 gives slot 2,
                            // so 30.
                            int slotWidth = (viewWidth - (pad << 1)) / nSlots;
                            // A tap in the left half of the first slot, or to the left of the
                            // track, gives 0. For example, x 25 gives 10 ≤ step, and 25 is below
                            // 20 + 9.
                            if ((newVal = ((x - sliderX) / slotWidth + 1) * step) <= step && x < sliderX + slotWidth
                                    / 2) {
                                newVal = 0;
                            }

                            // The result is clamped to [min, max] before it is saved.
                            item[5] = Math.max(item[3], Math.min(newVal, item[4]));
                            otherSaveIndex = 4;
                            if (item[6] == 4) {
                                otherSaveIndex = 5;
                            }

                            for (int i = 0;; i++) {
                                if (i >= itemCount) {
                                    break;
                                }

                                if ((other = items[i])[0] == 206 && other[6] == otherSaveIndex) {
                                    HG.setSave(other[6], other[3]);
                                    other[5] = other[3];
                                    break;
                                }
                            }

                            HG.setSave(item[6], item[5]);
                            if (item[6] == 4) {
                                if (GameState.session != null) {
                                    SoundManager.handleEvent(item[6], Device.random(2, 7));
                                } else {
                                    SoundManager.handleEvent(item[6], 0);
                                }
                            } else {
                                Device.stopSound();
                                SoundManager.handleEvent(item[6], 30);
                            }
                            
                            break;
                        }
                        
                        case 207: {
                            int iconWidth = Device.imageWidth(item[8]);
                            int minX = viewLeft + iconWidth + 2;
                            int slotWidth = (viewWidth - iconWidth - 2) / item[4];
                            // The stepper's track starts 2 pixels after its icon. A tap in the
                            // left half of the first slot gives 0, and the value is capped at the
                            // maximum.
                            if ((newVal = (x - minX) / slotWidth + 1) == 1 && x < minX + slotWidth / 2) {
                                newVal = 0;
                            }

                            item[5] = Math.min(newVal, item[4]);
                            break;
                        }
                    }
                    
                    // Runs for any focused item that is tapped again, so command items fire from a
                    // second tap too.
                    activateItem(hitIdx);
                    return true;
                }

                // A tap on another item only moves the focus, and no action runs.
                selectItem(hitIdx, -1);
            }

            return false;
        }

        return false;
    }
    
    /**
     * The hit test uses the second coordinate pair, sliders and steppers take the first pair's x,
     * and mostly vertical drags scroll by lastY - y. It always returns false.
     */
    public final boolean handleDrag(int x, int y, int lastX, int lastY) {
        int dxAbs = Math.abs(lastX - x);
        int dyAbs = Math.abs(lastY - y);
        if (itemCount != 0 && lastX > leftBound && lastX < viewRight && lastY > topBound && lastY < viewBottom) {
            int newVal;
            int[] item = items[currentItem];
            switch (item[0]) {
                case 206: {
                    int otherSaveIndex;
                    int step = item[8];
                    // Maps x to a 0 to 100 percentage of the view width, clamped at both ends,
                    // then to [min, max] rounded down to a multiple of step. With viewLeft 10,
                    // width 200 and x 110, 50% of 0 to 100 is 50, and step 20 gives 40.
                    if ((newVal = (x - viewLeft) * 100 / viewWidth) < 0) {
                        newVal = 0;
                    } else if (newVal > 100) {
                        newVal = 100;
                    }

                    int lowVal = item[3];
                    newVal = (item[4] - lowVal) * newVal / 100 + lowVal;
                    if (step > 1) {
                        newVal = newVal / step * step;
                    }

                    item[5] = newVal;
                    otherSaveIndex = 4;
                    if (item[6] == 4) {
                        otherSaveIndex = 5;
                    }

                    for (int i = 0;; i++) {
                        int[] other;
                        if (i >= itemCount) {
                            break;
                        }

                        if ((other = items[i])[0] == 206 && other[6] == otherSaveIndex) {
                            HG.setSave(other[6], other[3]);
                            other[5] = other[3];
                            break;
                        }
                    }

                    HG.setSave(item[6], newVal);
                    if (item[6] == 4) {
                        if (GameState.session != null) {
                            SoundManager.handleEvent(item[6], Device.random(2, 7));
                        } else {
                            SoundManager.handleEvent(item[6], 0);
                        }
                    } else {
                        Device.stopSound();
                        SoundManager.handleEvent(item[6], 30);
                    }
                    
                    break;
                }
                
                case 207: {
                    int iconWidth = Device.imageWidth(item[8]);
                    int minX = viewLeft + iconWidth + 2;
                    int barWidth = viewWidth - iconWidth - 2;
                    int slotCount = item[4];
                    // The value is proportional to x along the bar right of the icon, clamped to 0
                    // to slotCount.
                    if ((newVal = (x - minX) * slotCount / barWidth) < 0) {
                        newVal = 0;
                    } else if (newVal > slotCount) {
                        newVal = slotCount;
                    }

                    item[5] = slotCount * newVal / slotCount;
                }
            }
        }

        // Horizontal movement is left to the sliders above. scrollPos and scrollTarget are both
        // set, so paintItems does not ease back.
        if (dyAbs > dxAbs) {
            scrollPos += lastY - y;
            if (scrollPos > contentHeight - viewHeight / 2) {
                scrollPos = contentHeight - viewHeight / 2;
            }

            if (scrollPos < viewHeight / 2) {
                scrollPos = viewHeight / 2;
            }

            // Clearing the flag makes the marquee follow the new scroll position.
            scrollTarget = scrollPos;
            layoutDirty = false;
        }

        return false;
    }
    
    /**
     * The focused item on the top menu page, once scrolling has stopped, is drawn as a marquee
     * that is laid out once per selection. Otherwise the text is drawn still, centred when align
     * bit 1 is set and it fits.
     */
    private void drawWrappedText(Graphics g, String text, int align, int colorFill, int colorEdge, boolean selected) {
        // HG.getTopMenuScreen() == this keeps lower pages in the stack from resetting the shared
        // marquee buffer.
        if (selected && !scrolling && HG.getTopMenuScreen() == this) {
            if (!layoutDirty) {
                layoutDirty = true;
                wrappedLines = Device.layoutMarquee(wrappedLines, text, clipX, textY, clipWidth, itemHeight, align, colorFill, colorEdge);
            }

            g.setClip(clipX, viewTop, clipWidth, viewHeight);
            Device.drawMarquee(g, wrappedLines, text, 2);
            Device.resetClip(g);
            return;
        }
        
        g.setClip(clipX, viewTop, clipWidth, viewHeight);
        // Text narrower than the item is centred at clipX + clipWidth/2 when asked.
        if (Device.stringWidth(text, Device.getFont(2)) < clipWidth) {
            Device.drawText(g, clipX + ((align & 1) != 0 ? clipWidth / 2 : 0), textY, text, 2, align, 1, colorFill, colorEdge);
        } else {
            // Text that is too wide has bits 1, 4 and 8 cleared and 4 set, so it is drawn from
            // clipX and cut by the clip instead of overflowing both sides.
            Device.drawText(g, clipX, textY, text, 2, align & 0xFFFFFFF2 | 4, 1, colorFill, colorEdge);
        }
    }
    
    /**
     * Draws the text as one font 2 line centred between viewLeft and viewRight, with its top at
     * offsetY.
     */
    private void drawCenteredLines(Graphics gfx, String text, int color1, int flags,
            int font, int colorFill, int colorEdge, int offsetY) {

        String[] lines;
        (lines = new String[1])[0] = text;

        int align = 17;
        int lineH = Device.fontHeight(2);
        int centerX = (viewLeft + viewRight) / 2;
        
        for (int line = 0; line < lines.length; line++) {
            Device.drawText(gfx, centerX, offsetY + line * lineH, lines[line], 2, align, 1, colorFill, colorEdge);
        }
    }
    
    /**
     * Draws the lines downward from drawY, one font 1 row each. Bit 1 of align centres x in the
     * view and bit 8 anchors it at viewRight. Lines above viewTop are skipped, and drawing stops
     * once a row passes viewBottom.
     */
    private void drawLines(Graphics g, String[] lines, int startIdx, int align, int clipFlags, int colorFill, int colorEdge) {
        int lineH = Device.fontHeight(1);
        int x = clipX;
        int y = drawY;
        if ((align & 1) != 0) {
            x = (viewLeft + viewRight) / 2;
        } else if ((align & 8) != 0) {
            x = viewRight;
        }
        
        // Keeps the current horizontal clip but limits drawing vertically to the view.
        g.setClip(g.getClipX(), viewTop, g.getClipWidth(), viewHeight);
        for (int i = 0; i < lines.length; i++) {
            if (y + lineH > viewTop) {
                Device.drawText(g, x, y, lines[i], 1, align, 0, colorFill, 0);
            }

            if ((y += lineH) > viewBottom) {
                return;
            }
        }
    }
    
    /**
     * Advances the shared background animation by one tick. Character-select pages slide the
     * character art out by 2 pixels a tick. Gameplay and intro pages stop at once. Other pages
     * slide the art back, then advance the spark, frame, blink and bob timers.
     */
    public static void updateAnimation(MenuScreen scr) {
        if (scr == null) return;
        switch (scr.layoutType) {
            case LAYOUT_CHAR_SELECT:
                if (Device.hasImage(6)) {
                    int limit = Device.imageWidth(8) - scr.leftBound;
                    // Grows toward imageWidth(8) - leftBound. A page with a wider margin slides
                    // less.
                    if (scrollOffset < limit) {
                        scrollOffset += 2;
                        scrollOffsetCopy = scrollOffset;
                    }
                }
                break;
            
            case LAYOUT_GAMEPLAY:
                return;
            
            case LAYOUT_INTRO:
                return;
        }

        if (Device.hasImage(6)) {
            if (scr.layoutType != LAYOUT_CHAR_SELECT) {
                int limit = Device.imageWidth(8) - scr.leftBound;
                if (scrollOffset > 0 && limit > 0) {
                    scrollOffset -= 2;
                    scrollOffsetCopy = scrollOffset;
                }
            }
            
            // Targets lie one image width past the screen's right edge, and the positions follow
            // HG.timeMs modulo 6500 and 6000, so the two images loop on different periods.
            leftTargetX = Device.screenWidth + Device.imageWidth(10);
            rightTargetX = Device.screenWidth + Device.imageWidth(11);
            leftSparkX = Device.screenWidth - Device.interpolate(0, 0, leftTargetX, HG.timeMs % 6500, 6500);
            rightSparkX = Device.screenWidth - Device.interpolate(0, 0, rightTargetX, HG.timeMs % 6000, 6000);
            int frameCount = Device.imageInfo(8, 2);
            // Frames advance in bursts. While animPhaseTimer ≥ 0, a frame step comes every 3 to 5
            // ticks, and each step uses up one phase. When the phase runs out, a new burst of 5 to
            // 10 steps is chosen, and a frame timer of -1 makes its first step come on the next
            // tick.
            if (animPhaseTimer >= 0) {
                if (--animFrameTimer <= 0) {
                    animPhaseTimer--;
                    animFrameTimer = Device.random(3, 5);
                    animFrame++;
                    if (animFrame >= frameCount) {
                        animFrame = 0;
                    }
                }
            } else {
                animPhaseTimer = Device.random(5, 10);
                animFrameTimer = -1;
            }
            // Odd counts show the blink image and even counts hide it. A label of 5 characters
            // gives on, off, on, off, on as the count falls, one change every 5 to 15 ticks, and
            // ends hidden.
            blinkOn = false;
            if (blinkCount > 0) {
                if (--blinkTimer <= 0) {
                    blinkTimer = Device.random(5, 15);
                    blinkCount--;
                }

                if (blinkCount % 2 == 0) {
                    blinkOn = false;
                } else {
                    blinkOn = true;
                }
            }

            if (--toggleTimer <= 0) {
                toggleTimer = Device.random(50, 100);
                flagToggle = !flagToggle;
            }

            // Waits alternate between 12 to 25 ticks and 200 to 300 ticks. Each step adds 1, or 3
            // while flagToggle is false, wrapping by the frame count: with 8 frames, offset 7 plus
            // 3 gives 2.
            if (--bobTimer <= 0) {
                if (bobUp) {
                    bobTimer = Device.random(12, 25);
                } else {
                    bobTimer = Device.random(200, 300);
                }

                bobUp = !bobUp;
                if (!flagToggle) {
                    bobOffset += 2;
                }

                if (++bobOffset >= Device.imageInfo(5, 2)) {
                    bobOffset -= Device.imageInfo(5, 2);
                }
            }
        }
    }
    
    /**
     * Adjusts a page after its table items are loaded and before activate measures it.
     * Navigation.prepare runs first for every page.
     */
    private static void customizeScreen(MenuScreen screen, int screenId) {
        Navigation.prepare(screen);
        switch (screenId) {
            case 39:
                // In trial mode, item 1 gets text id 50 and command 16433. Because items share the
                // table's arrays, the change persists.
                if (Device.trialMode) {
                    screen.setItemField(1, 3, 50);
                    screen.setItemField(1, 4, 16433);
                }
                
                Device.setMenuState(0);
                return;
            
            case 40: {
                // Item 2 is removed first, so indexes 0 and 1 below still mean the first two
                // items. Item 1 is removed before item 0 for the same reason.
                screen.removeItem(2);
                if (Device.saveExists(1)) {
                    screen.setItemField(0, 4, 16428);
                } else {
                    screen.setItemField(0, 4, 7);
                    GameState.clearProgress();
                }
                
                if (Device.saveExists(3)) {
                    screen.setItemField(1, 4, 16427);
                } else {
                    screen.setItemField(1, 4, 16431);
                }
                
                // In trial mode, entries are dropped when their remaining-time counters have run
                // out.
                if (Device.trialMode && Device.trialRemainingSecond <= 0) {
                    screen.removeItem(1);
                }
                
                if (Device.trialMode && Device.trialRemainingFirst <= 0) {
                    screen.removeItem(0);
                    return;
                }
                
                break;
            }
            
            case 48: {
                Vector languages;
                if ((languages = Device.getLanguages()) == null || languages.isEmpty()) return;
                // Appends one command-15 item per language, with the language's index as the
                // parameter and its name turned into a text id by Device.encodeText. Heights are
                // left 0 for activate.
                for (int i = 0; i < languages.size(); i++) {
                    screen.addItem(new int[] {
                        201,
                        0,
                        0,
                        Device.encodeText((String) languages.elementAt(i)),
                        15,
                        i
                    });
                }

                break;
            }
            
            case 49:
                Device.buildScreen(screen, 49);
                return;
                
            case 50:
                Device.buildScreen(screen, 50);
                return;
            
            case 51:
                // Item 2's command depends on trial mode and the current chapter.
                if (Device.trialMode) {
                    screen.setItemField(2, 4, 20530);
                } else if (HG.getCurrentChapter() == 2) {
                    screen.setItemField(2, 4, 20537);
                } else {
                    screen.setItemField(2, 4, 20536);
                }
                
                // Item 1 is dropped when there is no session, or its stage is -1 or 0.
                if (GameState.session == null || GameState.session.stage == -1 || GameState.session.stage == 0) {
                    screen.removeItem(1);
                    return;
                }
                
                break;
            
            case 54:
                // Only backs up the save data. The page keeps its table items.
                HG.backupSaveData();
                return;
            
            // inserts the copyright year and version lines
            case 55: {
                // The year is cut from this stamp with substring(6, 10). The inserts run in order,
                // so each index counts the lines already inserted, and index 3 needs at least two
                // table items.
                String date = "29-04-2009 15:14:28";
                screen.insertItem(new int[] {
                    101,
                    0,
                    0,
                    Device.encodeText(new StringBuffer().append("(c) ").append(date.substring(6, 10)).toString()),
                    20
                }, 0);
                // The version line uses the MIDlet-Version property; if it is missing,
                // StringBuffer appends the word null.
                String version = HG.midlet.getAppProperty("MIDlet-Version");
                screen.insertItem(new int[] {
                    101,
                    0,
                    0,
                    Device.encodeText(new StringBuffer().append(Device.text(263)).append(" ").append(version).toString()),
                    20
                }, 3);
                // A 10-pixel spacer between the version line and the text below it.
                screen.insertItem(new int[] {
                    109,
                    0,
                    0,
                    10
                }, 4);
                screen.insertItem(new int[] {
                    101,
                    0,
                    0,
                    Device.encodeText(Device.text(235)),
                    20
                }, 5);
                return;
            }
        }
    }

    /**
     * Stores the device's current screen size, which paintOverlay uses for the soft-key captions.
     */
    private static void saveScreenSize(MenuScreen screen) {
        screen.origHeight = Device.screenHeight;
        screen.origWidth = Device.screenWidth;
        screen.bottomLimitHeight = Device.screenHeight;
    }
    
    /**
     * Carries out an action id. screen is read by actions 14 and 16. Ids not handled do nothing.
     */
    public static void runAction(MenuScreen screen, int actionId, int param) {
        switch (actionId) {
            case 8:
                MapScreen.enter(true);
                break;
            
            case 10:
                Device.deleteRecord(1);
                Device.deleteRecord(2);
                GameState.clearProgress();
                HG.startLoading(4, 0, 12290);
                break;
            
            // Opens the custom-game setup page, then changes the right key on the page that is now
            // on top rather than on screen.
            case 11:
                Device.deleteRecord(3);
                HG.openCustomGameSetup();
                HG.getTopMenuScreen().rightCommand = 16423;
                HG.getTopMenuScreen().rightCommandLabel = 16516;
                break;
            
            // Starts a fresh game state in mode 3, then hands off through command 2 with parameter
            // -2.
            case 12: {
                GameState.reset();
                GameState.setMode(3);
                HG.handleCommand(2, -2);
                break;
            }
            
            case 13: {
                GameState.resume();
                break;
            }
            
            // Copies each stepper's value into the GameSession setting chosen by its item[3] (0, 1
            // or 2), then starts a new session. screen must be the setup page that holds those
            // steppers.
            case 14: {
                int count = screen.itemCount;
                for (int i = 0; i < count; i++) {
                    int[] item;
                    if ((item = screen.items[i])[0] == 207) {
                        switch (item[3]) {
                            case 0:
                                GameSession.customSettingFirst = item[5];
                                break;
                            case 1:
                                GameSession.customSettingSecond = item[5];
                                break;
                            case 2:
                                GameSession.customSettingThird = item[5];
                                break;
                        }
                    }
                }
                
                GameState.reset();
                GameState.session = new GameSession(-1);
                HG.startLoading(3, 0, 12289);
                break;
            }
            
            case 16:
                screen.navigateTo(40, -1, false);
                break;
            
            case 17:
                HG.startLoading(0, 0, 12288);
                break;
            
            // Passes param on unchanged with command 24577.
            case 18:
                HG.handleCommand(24577, param);
        }
    }
    
    /**
     * Focus change hook. Only command items on entry do anything: they start the background blink
     * with one change per character of their label. Leaving does nothing.
     */
    private static void onItemEnter(int type, int[] item, boolean entering) {
        switch (type) {
            case 201:
            case 202:
            case 203:
                if (entering) {
                    blinkCount = Device.text(item[3]).length();
                    blinkTimer = 0;
                }
                
                break;
            
            case 206:
        }
    }
    
    /**
     * For toggles, stores item[6] in save slot item[5] (unless -1) and reapplies the options. It
     * always returns false, so activateItem reports other types as unused.
     */
    private static boolean applyItemEffect(int type, int[] item) {
        switch (type) {
            case 205:
                if (item[5] != -1) {
                    HG.setSave(item[5], item[6]);
                }
                Device.applyOptions();
                
                break;
        }

        return false;
    }
    
    /**
     * Intro pages draw their own background and game-over pages fill a constant colour. Other
     * pages draw a bordered centre panel, corner art, moving sparks, the tiled header and the
     * animated character layer.
     */
    public static void paintBackground(Graphics g, MenuScreen scr) {
        switch (scr.layoutType) {
            case LAYOUT_INTRO:
                Device.paintIntroBackground(g);
                break;
            
            case LAYOUT_GAME_OVER: {
                Device.drawBackground(g, 16777215);
                break;
            }
            
            default: {
                Device.drawBackground(g, Device.color(9));
                int leftX = 0;
                int topY = 0;
                int barHeight = Device.imageHeight(12);
                int panelWidth;
                // The panel spans the view plus its 3-pixel insets, but is at least as wide as
                // header image 13 plus 6. viewWidth 194 gives 200, and a header 210 wide gives
                // 216.
                if ((panelWidth = scr.viewWidth + 3 + 3) < Device.imageWidth(13)) {
                    panelWidth = Device.imageWidth(13) + 3 + 3;
                }

                g.setColor(Device.color(10));
                // The panel is centred below the top bar, with a one-pixel line on each edge.
                g.fillRect((Device.screenWidth - panelWidth) / 2, barHeight, panelWidth, Device.screenHeight - barHeight);
                g.setColor(Device.color(11));
                g.drawLine((Device.screenWidth - panelWidth) / 2, barHeight, (Device.screenWidth - panelWidth) / 2, Device.screenHeight);
                g.drawLine(Device.screenWidth - (Device.screenWidth - panelWidth) / 2 - 1, barHeight, Device.screenWidth - (Device.screenWidth - panelWidth) / 2
                        - 1, Device.screenHeight);
                // Layers are drawn back to front, so the bottom-centre and corner images cover the
                // sparks.
                if (Device.hasImage(1)) {
                    Device.drawImage(g, Device.screenWidth >> 1, Device.screenHeight, 9);
                }

                if (Device.hasImage(10)) {
                    Device.drawImage(g, leftSparkX, Device.screenHeight / 3, 10);
                    Device.drawImage(g, rightSparkX, Device.screenHeight / 5 + Device.screenHeight / 2, 11);
                }

                if (Device.hasImage(1)) {
                    Device.drawImage(g, 0, Device.screenHeight, 1);
                    Device.drawImage(g, Device.screenWidth, Device.screenHeight, 3);
                }

                Device.drawImage(g, Device.screenWidth >> 1, 0, 12);
                Device.drawImage(g, Device.screenWidth >> 1, barHeight, 13);
                // When the panel is wider than the header, frame 16385 of image 13 is tiled
                // outward on both sides, mirrored about the screen centre, and capped with frames
                // 16384 and 16386.
                if (panelWidth > Device.imageWidth(13)) {
                    int halfW = panelWidth - Device.imageWidth(13) >> 1;
                    int ghost = Device.frameWidth(13, 16385);
                    for (int x = scr.viewLeft - 3; x < scr.leftBound + halfW + ghost; x += ghost) {
                        Device.drawFrameAnchored(g, x, barHeight, 13, 16385, 6);
                        Device.drawFrameAnchored(g, Device.screenWidth - x - 3 + 3, barHeight, 13, 16385, 10);
                    }

                    Device.drawFrameAnchored(g, scr.viewLeft - 3, barHeight, 13, 16384, 6);
                    Device.drawFrameAnchored(g, scr.viewLeft + panelWidth - 3, barHeight, 13, 16386, 10);
                }
                
                // Drawn with the static animation state, shifted left and down by the slide
                // offset, with the blink image and the current frame of sprite 8 on top.
                if (Device.hasImage(6)) {
                    Device.drawImage(g, Device.screenWidth, Device.screenHeight, 4);
                    Device.drawSprite(g, Device.screenWidth, Device.screenHeight, 5, bobOffset);
                    Device.drawImage(g, 0 - scrollOffset, Device.screenHeight + scrollOffsetCopy, 6);
                    if (blinkOn) {
                        Device.drawImage(g, 0 - scrollOffset, Device.screenHeight + scrollOffsetCopy, 7);
                    }

                    Device.drawSprite(g, 0 - scrollOffset, Device.screenHeight + scrollOffsetCopy, 8, animFrame);
                }
            }
        }
    }
    
    /**
     * Draws a backdrop that depends on the layout, eases scrollPos, updates the arrow flags, then
     * paints each visible item with its drawing values set.
     */
    public static void paintItems(Graphics g, MenuScreen scr) {
        switch (scr.layoutType) {
            case LAYOUT_GAMEPLAY:
                g.setColor(8421504);
                Device.fillArea(g, 0, 0, Device.screenWidth, Device.screenHeight);
                Device.drawPanel(g, scr.viewLeft - Device.imageWidth(113), scr.viewTop - Device.imageHeight(113), scr.viewWidth + 2 * Device.imageWidth(113),
                        scr.viewHeight + 2 * Device.imageHeight(113), 113);
                break;
            
            case LAYOUT_INTRO:
                Device.paintIntroItems(g, scr);
        }

        int y = scr.scrollTarget;
        // Halving never closes a gap of one pixel, so that last step is taken directly. Target 200
        // from 100 goes 150, 175, 187, 193, 196, 198, 199 and then 200.
        if (scr.scrollPos - y == 1) {
            scr.scrollPos--;
        }

        if (scr.scrollPos - y == -1) {
            scr.scrollPos++;
        }

        scr.scrollPos += (y - scr.scrollPos) / 2;
        // While still moving, the marquee is laid out again on each frame.
        if (scr.scrolling = scr.scrollPos != scr.scrollTarget) {
            layoutDirty = false;
        }

        // The up arrow hides at the top limit. The down arrow hides at the bottom limit or when
        // everything fits.
        scr.canScrollDown = scr.canScrollUp = true;
        if (scr.scrollPos <= scr.viewHeight / 2) {
            scr.canScrollUp = false;
        }

        if (scr.scrollPos >= scr.contentHeight - scr.viewHeight / 2 || scr.viewHeight > scr.contentHeight) {
            scr.canScrollDown = false;
        }

        // Screen y of the first item's top. Content y equal to scrollPos lands at the view's
        // middle.
        y = scr.viewTop + scr.viewHeight / 2 - scr.scrollPos;
        for (int i = 0; i < scr.itemCount; i++) {
            int[] item;
            int itemH;
            // Items whose bottom is above topBound are skipped, and the loop stops after an item's
            // bottom passes viewBottom.
            if (y + (itemH = (item = scr.items[i])[1]) > scr.topBound) {
                clipX = scr.viewLeft;
                drawY = y;
                textY = y + itemH / 2;
                clipWidth = scr.viewWidth;
                itemHeight = itemH;
                g.setClip(clipX, y < scr.viewTop ? scr.viewTop : y, clipWidth, itemHeight);
                // iconVisible is true when flag bit 1 is clear, meaning the item is enabled.
                paintItem(g, scr, y, i, item[0], (item[2] & 1) == 0, scr.currentItem == i, item);
            }

            if ((y += itemH) > scr.viewBottom) {
                break;
            }
        }

        // Restores the full-screen clip for the overlay.
        g.setClip(0, 0, Device.screenWidth, Device.screenHeight);
    }
    
    /**
     * Intro pages draw their own overlay. Others draw scroll arrows and the captions of the
     * commands in use. The pause frame is drawn on top for any layout.
     */
    public static void paintOverlay(Graphics g, MenuScreen scr) {
        Device.resetClip(g);
        switch (scr.layoutType) {
            case LAYOUT_INTRO:
                Device.paintIntroOverlay(g, scr);
                break;
            default:
                if (scr.canScrollDown) {
                    Device.drawFrameAnchored(g, Device.screenWidth / 2 + 2, Device.screenHeight, 164, 2,
                            36);
                }

                if (scr.canScrollUp) {
                    Device.drawFrameAnchored(g, Device.screenWidth / 2 - 2, Device.screenHeight, 164, 0,
                            40);
                }

                if (scr.leftCommand != -1) {
                    Device.drawSprite(g, 0, scr.origHeight, 150, scr.leftCommandLabel);
                }

                if (scr.rightCommand != -1) {
                    Device.drawSprite(g, scr.origWidth, scr.bottomLimitHeight, 150, scr.rightCommandLabel);
                }
        }

        if (HG.isPaused()) {
            MapScreen.drawFrame(g);
        }
    }
    
    /**
     * Draws one item by type at screen y, using clipX, drawY, textY and clipWidth as set by
     * paintItems. Some cases shift these values for the text that follows.
     */
    private static void paintItem(Graphics g, MenuScreen scr, int y, int index, int type,
            boolean iconVisible, boolean selected, int[] args) {

        // Any part of the item outside the view's vertical range is cut off.
        g.setClip(g.getClipX(), scr.viewTop, g.getClipWidth(), scr.viewHeight);
        switch (type) {
            case 101:
            case 103:
                // args[4] gives the line alignment. Type 102 differs only in using colour 0.
                scr.drawLines(g, scr.getItemLines(index), 1, args[4], 0, Device.color(15), 0);
                break;
            	
            case 102:
                scr.drawLines(g, scr.getItemLines(index), 1, args[4], 0, 0, 0);
                break;
            
            // The icon frame is centred at the item's top, and drawY moves down by its height so
            // the text starts below it.
            case 104: {
                int icon = args[3];
                int iconType = args[4];
                clipX += scr.viewWidth - scr.viewLeft >> 1;
                Device.drawFrameAnchored(g, (scr.viewLeft + scr.viewRight) / 2, y, icon, iconType, 17);
                drawY += Device.imageHeight(icon);
                scr.drawLines(g, scr.getItemLines(index), 1, 17, 0, Device.color(15), 0);
                break;
            }
            
            case 105: {
                int icon = args[3];
                int iconType = args[4];
                Device.drawSprite(g, scr.viewLeft, y, icon, iconType);
                break;
            }
            
            // up to three images in a row
            case 106:
            	// When args[9] ≥ 1, the images are centred by their total width plus a 2-pixel gap
            	// each. Otherwise all of them are drawn from the centre x. Widths 30 and 40 give
            	// 74, so drawing starts at centre + 37.
            	int centerX = (scr.viewLeft + (scr.viewWidth >> 1));
            	
            	int totalWidth = 0;
            	int j;

                j = 3;
                
                if (args[9] >= 1) {
	                while (--j >= 0) {
		                if (args[3 + (j << 1)] > 0) {
		                	totalWidth += (Device.imageWidth(args[3 + (j << 1)]) + 2);
		                }
	                }
                }
	            // Pairs (3,4), (5,6) and (7,8) are image and frame. They are drawn right to left,
	            // so pair (7,8) ends up rightmost.
	            int x = centerX + (totalWidth >> 1);
                
	          j = 3;
		        while (--j >= 0) {
		            if (args[3 + (j << 1)] > 0) {
		           	 if (args[9] >= 1) {
		           		 x -= (Device.imageWidth(args[3 + (j << 1)]) + 2);
		           	 }
		            	Device.drawFrameAnchored(g , x , y , args[3 + (j << 1)] , args[4 + (j << 1)] , 20);
		            }
		            
		            
		          
		        }
        	break;
            	
            // Like type 106, but every cell is 24 pixels wide.
            case 107:
            	// count total icons
            	
            	centerX = (scr.viewLeft + (scr.viewWidth >> 1));
            	
            	totalWidth = 0;

                j = 3;
	            while (--j >= 0) {
		            if (args[3 + (j << 1)] > 0) {
		            	totalWidth += 24;
		            }
	            }

	            x = centerX + (totalWidth >> 1);
	            j = 3;
		        while (--j >= 0) {
		            if (args[3 + (j << 1)] > 0) {
		            	x -= 24;
		            	
		            	// ids 1048576 and 983040 use the labelled form
		            	if ((args[3 + (j << 1)] == 1048576) || (args[3 + (j << 1)] == 983040)) {
		                	// Frame 16487 draws the cell 24 pixels further left, with a bar beside
		                	// it.
		                	MapScreen.drawCellWithIcon(g, x + (args[4 + (j << 1)] == 16487 ? -24 : 0), y, args[3 + (j << 1)], false, args[4 + (j << 1)], args[4 + (j << 1)] == 16487);
		                	if (args[4 + (j << 1)] == 16487) {
		                		MapScreen.drawBar(g, x + 12, y, 1048577, 2, iconVisible, 24);
		                	}
		            	} else {
		            		// Bit 1 is set on the id before any other id is drawn as a small cell.
		            		MapScreen.drawSmallCell( g, x, y, args[3 + (j << 1)] | 1, false);
		            	}
		            }
	            }
        	break;
            	
            // Sprites are anchored at the item's bottom centre. With a second frame, the pair is
            // raised 22 pixels and spread 44 apart horizontally, and kind 47 swaps their sides.
            case 108: {
                int kind = args[3];
                int image = args[4];
                int subImg = args[5];
                int cx = scr.viewLeft + (scr.viewWidth >> 1);
                int cy = y + args[1];
                if (subImg > 0) {
                    cy -= 22;
                    if (kind == 47) {
                        cx += 22;
                    } else {
                        cy -= 16;
                        cx -= 22;
                    }
                }
                
                // Kind 43 draws four copies in a diamond, each with an overlay frame from image
                // 44.
                if (kind == 43) {
                    Device.drawSprite(g, cx + (Device.imageWidth(43) >> 1), cy - (Device.imageHeight(43) >> 1), kind, image);
                    Device.drawSprite(g, cx - (Device.imageWidth(43) >> 1), cy - (Device.imageHeight(43) >> 1), kind, image);
                    Device.drawSprite(g, cx, cy - Device.imageHeight(43), kind, image);
                    Device.drawSprite(g, cx, cy, kind, image);
                    Device.drawSprite(g, cx + (Device.imageWidth(43) >> 1), cy - (Device.imageHeight(43) >> 1), 44, 16441);
                    Device.drawSprite(g, cx - (Device.imageWidth(43) >> 1), cy - (Device.imageHeight(43) >> 1), 44, 16440);
                    Device.drawSprite(g, cx, cy - Device.imageHeight(43), 44, 16439);
                    Device.drawSprite(g, cx, cy, 44, 16442);
                    break;
                }
                if (kind == 41) {
                    Device.drawImage(g, cx, cy, 25);
                    Device.drawSprite(g, cx, cy, kind, image);
                    break;
                }
                
                Device.drawSprite(g, cx, cy, kind, image);
                if (args[5] > 0) {
                    cy += 22;
                    Device.drawSprite(g, cx + (kind == 47 ? -44 : 44), cy, kind, subImg);
                }

                break;
            }
            
            // Toggles (205) draw a box frame (frame 1 when item[6] is 0, else frame 0) and narrow
            // the text area past it. Other selected labels leave room for an arrow on each side.
            case 201:
            case 203:
            case 205: {
                int padding;
                if (type == 205) {
                    padding = Device.imageWidth(150);
                    Device.drawFrameAnchored(g, clipX, textY, 0, args[6] == 0 ? 1 : 0, 6);
                    clipX += padding + 5;
                    clipWidth -= padding + 5;
                } else if (selected) {
                    padding = Device.imageWidth(164);
                    clipX += padding;
                    clipWidth -= padding << 1;
                }

                int colorFill;
                int colorEdge;
                // Enabled items are coloured by focus, and type 203 uses its own pair. Disabled
                // items always use colours 12 and 13.
                if (iconVisible) {
                    if (selected) {
                        if (type == 203) {
                            colorFill = Device.color(7);
                            colorEdge = Device.color(8);
                        } else {
                            colorFill = Device.color(16);
                            colorEdge = Device.color(17);
                        }
                    } else if (type == 203) {
                        colorFill = Device.color(5);
                        colorEdge = Device.color(6);
                    } else {
                        colorFill = Device.color(12);
                        colorEdge = Device.color(13);
                    }
                } else {
                    colorFill = Device.color(12);
                    colorEdge = Device.color(13);
                }
                
                // Toggles pass align 6, so their text follows the box. Others pass 3, which
                // centres text that fits.
                scr.drawWrappedText(g, Device.text(args[3]), type == 205 ? 6 : 3, colorFill, colorEdge, selected);
                if (selected) {
                    int txtHalf;
                    // Half the label width, capped to fit the area, places the arrows 5 pixels
                    // outside the text.
                    if ((txtHalf = Device.stringWidth(Device.text(args[3]), Device.getFont(2)) / 2) > clipWidth / 2) {
                        txtHalf = clipWidth / 2 - 2;
                    }

                    // Cycles 0 to 4 with HG.timeMs/100, pulling both arrows inward to make them
                    // pulse.
                    int bob = HG.timeMs / 100 % 5;
                    int iconY = y + (args[1] - Device.frameHeight(164, 3) >> 1);
                    g.setClip(scr.viewLeft, scr.viewTop, scr.viewWidth, scr.viewHeight);
                    if (type != 205) {
                        Device.drawFrameAnchored(g, clipX + clipWidth / 2 - txtHalf - 5 + bob, iconY, 164, 1, 24);
                        Device.drawFrameAnchored(g, clipX + clipWidth / 2 + txtHalf + 5 - bob, iconY, 164, 3, 20);
                    }
                }
                break;
            }
            
            // Colour 37 for marked items (item[6] > 0), else 35. The edge colour 34 is used only
            // when the item is also marked in GameState.levelFlags. Focus switches to colours 16
            // and 17.
            case 202: {
                int colorFill = args[6] > 0 ? Device.color(37) : Device.color(35);
                int colorEdge = args[6] > 0 && GameState.levelFlags[args[5]] ? Device.color(34) : colorFill;
                scr.drawWrappedText(g, Device.text(args[3]), 6, !selected ? colorEdge : Device.color(16),
                        !selected ? 16777215 : Device.color(17), selected);

                break;
            }
            
            case 206: {
                textY = y;
                // Percent of the range. Min 0, max 200 and value 50 give 25%, and 25% of 8 ticks
                // lights 2.
                int percent = (args[5] - args[3]) * 100 / (args[4] - args[3]);
                scr.drawCenteredLines(g, new StringBuffer().append(String.valueOf(percent)).append("%").toString(),
                        2, 17, 1, Device.color(selected ? 16 : 12),
                        Device.color(selected ? 17 : 13), textY);
                drawY += Device.fontHeight(2);
                int pad = Device.imageWidth(164);
                MapScreen.drawBarTicks(g, scr.viewLeft + pad, drawY, 0 | percent * args[9] / 100, args[9], selected,
                        scr.viewWidth - (pad << 1));

                // On the focused slider, an arrow shows only on a side where the value can still
                // move.
                if (selected) {
                    if (args[5] > args[3]) {
                        Device.drawFrameAnchored(g, scr.viewLeft, drawY, 164,
                                16534, 20);
                    }

                    if (args[5] < args[4]) {
                        Device.drawFrameAnchored(g, scr.viewLeft + scr.viewWidth, drawY, 164,
                                16535, 24);
                    }
                }
                break;
            }
            
            // Draws the stepper's icon and overlay at the left, end images at the right, and the
            // tick bar between them with the value in the low bits.
            case 207: {
                int iconWidth = Device.imageWidth(args[8]);
                Device.drawImage(g, scr.viewLeft, drawY, args[8]);
                Device.drawImage(g, scr.viewLeft, drawY, args[6]);
                Device.drawFrameAnchored(g, scr.viewRight, drawY, args[9],
                        0, 24);
                Device.drawFrameAnchored(g, scr.viewRight, drawY, args[7],
                        0, 24);

                // args[3] picks the high bits that are combined with the value for drawBarTicks.
                // Unlisted values leave 0.
                int typeBits = 0;
                switch (args[3]) {
                    case 0:
                        typeBits = 0;
                        break;
                    case 1:
                        typeBits = 524288;
                        break;
                    case 2:
                        typeBits = 1245184;
                        break;
                }

                MapScreen.drawBarTicks(g, scr.viewLeft + iconWidth + 2, drawY, typeBits | args[5], args[4],
                        selected, scr.viewWidth - (iconWidth << 1) - 4);

                break;
            }
        }
    }
}
