import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The zoo world: an exhibit, a tier's map or the menu background. The
 * ground is layer 0 of a template, a grid of cells (a nibble each: 0 the
 * layer's ground, else the ground type painted there); the other layers are
 * patches stamped on it. Units stand on cells at 8.8 fixed-point positions.
 */
public final class GameLevel extends Component {
    public static final int STAT_FOOD = 0;

    // what loadLevel makes
    public static final int EXHIBIT = 0, MENU = 9, MAP = 10;

    // ground types that are not the layer's own: dirty ground and water
    public static final int DIRT = 1, WATER = 4;

    // a template's patch without a unit
    private static final int NONE = 255;

    // milliseconds of an hour of the zoo's day, open from 9 to 17
    public static final int HOUR = 10000;
    public static final int OPEN = 9, CLOSE = 17;

    // wear of a fence that needs repair
    public static final int WORN = 3;

    // what the player's hand does in an exhibit
    public static final int NORMAL = 0, MOVE = 1, BUILD = 2, PHOTO = 3, PAINT = 4;

    // the tools of state 41, their icons and names; menuType is a tool's index + 1
    private static final int[] TOOL_ICONS = {8, 10, 24, 11, 21, 6, 7, 9, 5, 25};
    private static final int[] TOOL_NAMES = {46, 47, 45, 48, 49, 50, 51, 52, 53, 54};
    public static final int TERRAIN = 6, KEEPER = 7, FENCES = 8, CARE = 11;

    // the sprites each building tool offers, by menuType
    private static final int[] FIRST = {0, 1, 9, 21, 16, 25};
    private static final int[] LAST = {0, 8, 15, 24, 17, 27};

    // the ground types of the terrain list (menu 7) and the price of a cell
    private static final int[] GROUNDS = {0, 2, 4, 8, 5, 3, 6, 7};
    private static final int GROUND_PRICE = 20;

    // the care of an animal (state 43): icons, names, prices
    private static final int[] CARE_ICONS = {21, 19, 22, 24, 20, 23, 7, 4};
    private static final int[] CARE_NAMES = {55, 56, 57, 58, 59, 60, 74, 75};
    private static final int[] CARE_PRICES = {30, 20, 100, 20, 10, 0, 0, 0};
    /**
     * Choices from INFO on cost nothing and open a screen, so they wait for the popup to close.
     */
    private static final int INFO = 5, CALL = 6, CARRY = 7;

    // the keeper's jobs (menu 8): feed, clean the ground, pick up the poo, wash, vet, play, repair the fence
    private static final int[] JOB_PRICES = {60, 80, 40, 60, 150, 60, 200};

    // exhibit templates by tier and slot, read by ZooMIDlet.loadExhibitTemplates
    public static byte[] cellCounts[];
    public static long[] cellUnlocks[];
    public static int[] cellMasks[];
    public static int[] cellTimes[];
    public static int[] cellGoals[];
    public static byte[] cellTerrain[];
    public static byte[][] cellPaths[];
    public static byte[][] cellDecor[];
    public static byte[][] cellTiles[];
    public static byte[][] cellSprites[];
    public static short[][] cellHeights[];

    // name string ids and codes of the collection's objects
    public static int[] levelIds = {202, 203, 204, 205, 206, 207, 208, 209, 210, 211, 212};
    public static String[] levelCodes = {"214-808-373-155", "527-119-640-382", "903-256-718-447", "361-482-095-726",
        "778-031-564-219", "645-907-282-813", "132-675-449-508", "859-240-916-371", "406-593-127-694",
        "290-764-851-036", "517-348-602-985"};

    // what gains the objects: the first animal, plant, toy, rock and food bought, the first photo,
    // a loving animal, a healed one, a new fence, a goal reached, a day rated 90 or more
    public static final int ANIMAL_BOUGHT = 0, PHOTO_TAKEN = 5, LOVE = 6, HEALED = 7, NEW_FENCE = 8, GOAL = 9, GOOD_DAY = 10;
    // the objects known to be gained
    private static int gainedObjects;

    public byte[] cellBytes;
    public byte[] gridInfo;
    public byte[] originOffsets;
    public short[] layerOffsets;
    public byte[] groundTypes;
    public short[] tileCounts;
    public short tileTotal;
    public byte[] types;
    public Animal firstUnit;
    public Animal2 firstAnimal;
    public int money;
    public int score;
    public int wave;
    public long nextEventTime;
    public RecordStoreHelper store;
    public int[] cursorDirection = new int[2];
    public int[] cursorVelocity = new int[2];
    public Container dialog;
    public Animal selectedUnit;
    public Animal focusUnit;
    public int selectedSlot;
    public byte menuIndex;
    public int menuType;
    public int mode;
    public int hour;
    public boolean pendingRefresh;

    public int kind;
    // the sprites offered by the open build choice, the animals of the open list
    private int[] choices;
    private Animal2[] listed;
    // the ground type the terrain tool paints
    private int paintType;
    // the price to pay when the carried unit is placed: 0 when it is moved
    private int price;
    // where a moved unit came from
    private short[] moveFrom = new short[2];
    // a care choice to act on once the popup is closed, and a word for the player
    private int pending = -1;
    private String notice;
    // an object gained and the unit it shows, recorded once the world is shown; frames of a photo's flash
    private int gained = -1;
    private Animal gainedBy;
    private int flash;
    // frames the world has been shown since its last popup
    private int steadyFrames;
    // what the visitors paid today
    public int dayEarnings;
    // the cell under the cursor
    public int[] cursor = new int[2];
    // world pixel at the screen's top left
    public int viewX;
    public int viewY;
    // the changed screen area: left, top, right, bottom
    private int[] dirty = new int[4];
    private boolean hasDirty;

    public static final int highNibble(int b) {
        return (b >> 4) & 15;
    }

    public static final int lowNibble(int b) {
        return b & 15;
    }

    // every object of the collection gained
    public static final boolean hasAllObjects() {
        // A record of one byte is an empty place, since record writes a byte before anything else.
        // With no records at all this returns true.
        int[] sizes = RecordStoreHelper.listRecordSizes("objstore");
        for(int i = 0; i < sizes.length; i++) {
            if(sizes[i] <= 1) return false;
        }
        return true;
    }

    // the scroll arrows of a list: 1 up, 3 down
    public static final void drawScrollArrow(Painter g, int x, int y, int dir) {
        // The arrows' strip has a 7 pixel image per direction. The down arrow is drawn so that it
        // ends at y.
        g.drawRegion(x - 3, dir == 3 ? y - 7 : y, (Image)Painter.getImage(31), dir * 7, 0, 7, 7, false);
    }

    public final synchronized void reset() {
        // Each unit's sprite is released before the list is dropped.
        for(Animal unit = firstUnit; unit != null; unit = unit.next) unit.behavior.release();
        firstUnit = null;
        firstAnimal = null;
        // This counts units per sprite index, kept by insertUnit, removeUnit and the fence change.
        types = new byte[Sprite.instances.length];
        selectedUnit = null;
        focusUnit = null;
        dialog = null;
        store = null;
        money = score = wave = 0;
        mode = NORMAL;
        pending = gained = -1;
        notice = null;
        pendingRefresh = false;
        hasDirty = false;
        visible = false;
    }

    public final synchronized void loadLevel(int kind, boolean restoring) {
        // The menu background is template 3, slot 0. A map is slot 0 of its tier.
        int tier = kind == MENU ? 3 : ZooMIDlet.levelIndex;
        int slot = kind == EXHIBIT ? ZooMIDlet.slotIndex : 0;
        this.kind = kind;
        // Animal2.mood checks mode for the menu, while change checks kind.
        if(kind == MENU) mode = MENU;
        gridInfo = cellPaths[tier][slot];
        originOffsets = cellDecor[tier][slot];
        layerOffsets = cellHeights[tier][slot];
        groundTypes = cellTiles[tier][slot];
        int layers = gridInfo.length;
        // The last layer ends the array: its offset plus its rows of rowBytes. A 7 by 6 last layer
        // at offset 100 gives 100 + 4 * 6 = 124 bytes.
        cellBytes = new byte[layerOffsets[layers - 1] + rowBytes(layers - 1) * (lowNibble(gridInfo[layers - 1]) + 1)];
        tileCounts = new short[16];
        int cols = highNibble(gridInfo[0]) + 1;
        int rows = lowNibble(gridInfo[0]) + 1;
        tileTotal = (short)(cols * rows);
        int ox = originOffsets[0];
        int oy = originOffsets[1];
        if(!restoring) {
            // All cells start as type 0, so the count setCell takes from the old type holds.
            tileCounts[0] = tileTotal;
            // stamp the patches on the ground
            for(int l = 1; l < layers; l++) {
                for(int y = 0; y <= lowNibble(gridInfo[l]); y++) {
                    for(int x = 0; x <= highNibble(gridInfo[l]); x++) {
                        // Patch origins are absolute, but setCell wants cells counted from the
                        // ground's origin.
                        setCell(originOffsets[2 * l] + x - ox, originOffsets[2 * l + 1] + y - oy, lowNibble(groundTypes[l]));
                    }
                }
            }
            // A restored world keeps its saved money and wave.
            money = wave = kind == EXHIBIT ? cellTimes[tier][slot] : 0;
        }
        // the fence round the ground
        Sprite fence = Sprite.instances[cellTerrain[tier][slot]];
        for(int x = 0; x < cols; x++) {
            // Fence units sit on the cell borders: first on the top and bottom lines at each
            // cell's middle, then on the left and right lines.
            addFence(fence, (ox + x << 8) + 128, oy << 8);
            addFence(fence, (ox + x << 8) + 128, oy + rows << 8);
        }
        for(int y = 0; y < rows; y++) {
            addFence(fence, ox << 8, (oy + y << 8) + 128);
            addFence(fence, ox + cols << 8, (oy + y << 8) + 128);
        }
        if(kind == EXHIBIT) addNew(Sprite.instances[28], ox + (cols >> 1), oy + rows, 0);
        nextEventTime = GameScreen.nowMillis() + HOUR;
        if(hour < OPEN) hour = OPEN;
        if(!restoring) {
            // the patches' units, on a map each the sign of the exhibit in that slot
            for(int l = 1; l < layers; l++) {
                int sprite = cellSprites[tier][slot][l] & 255;
                if(sprite != NONE) {
                    // The patch's unit goes to its middle. Its cooldown is its layer, which on a
                    // map is its slot, as unitAt, exhibitName and paint read it.
                    Animal unit = addNew(Sprite.instances[sprite], originOffsets[2 * l] + (highNibble(gridInfo[l]) + 1 >> 1),
                        originOffsets[2 * l + 1] + (lowNibble(gridInfo[l]) + 1 >> 1), l);
                    // The first of these units is the map's focus.
                    if(focusUnit == null) focusUnit = unit;
                }
            }
            // a pair of the exhibit's animals
            int species = cellSprites[tier][slot][0] & 255;
            if(species != NONE) {
                // One animal goes a cell left of the middle and one a cell right.
                addNew(Sprite.instances[species], ox + (cols >> 1) - 1, oy + (rows >> 1), 0);
                addNew(Sprite.instances[species], ox + (cols >> 1) + 1, oy + (rows >> 1), 0);
            }
            // Herds are set only once all the animals are in.
            for(Animal2 a = firstAnimal; a != null; a = a.nextAnimal) a.reactToNeighbor(null);
        }
        // the cursor on the middle of the ground, on a map on the first exhibit
        cursor[0] = ox + (cols >> 1);
        cursor[1] = oy + (rows >> 1);
        if(kind == MAP) {
            // A map needs a sign to start on.
            cursor[0] = focusUnit.position[0] >> 8;
            cursor[1] = focusUnit.position[1] >> 8;
        } else focusUnit = unitAt(cursor[0], cursor[1]);
        // This puts the cursor's cell in the middle of the screen: 16 pixels a cell, plus 8 to its
        // middle.
        viewX = (cursor[0] << 4) + 8 - (display.screenWidth >> 1);
        viewY = (cursor[1] << 4) + 8 - (display.screenHeight >> 1);
        if(kind == MENU) {
            viewX = (ox << 4) + (cols << 3) - (display.screenWidth >> 1);
            viewY = (oy << 4) + (rows << 3) - (display.screenHeight >> 1) + 6;
        }
        resetView();
    }

    // bytes of a row of a layer: two cells a byte
    private final int rowBytes(int layer) {
        // Columns less one are in the high nibble, so 7 columns take (6 + 2) / 2 = 4 bytes.
        return highNibble(gridInfo[layer]) + 2 >> 1;
    }

    private final void addFence(Sprite fence, int x, int y) {
        Animal unit = new Animal();
        unit.behavior = fence;
        unit.reset();
        unit.tryMoveTo(x, y);
        unit.action = (byte)(unit.facingRight ? 1 : 0);
        insertUnit(unit, unit);
    }

    // a new unit of a sprite in the middle of a cell
    public final Animal addNew(Sprite sprite, int x, int y, int cooldown) {
        Animal unit = sprite.flags == 1 ? new Animal2() : new Animal();
        unit.behavior = sprite;
        unit.position[0] = (short)((x << 8) + 128);
        unit.position[1] = (short)((y << 8) + 128);
        unit.reset();
        // The cooldown is set before addUnit, so insertUnit's bite count for food wins over it.
        unit.cooldown = (byte)cooldown;
        addUnit(unit);
        return unit;
    }

    public final void addUnit(Animal a) {
        insertUnit(a, a);
    }

    // puts the units first..last (linked by next) into the world, in depth order
    public final void insertUnit(Animal first, Animal last) {
        // This is read before link changes next, so only first..last are taken.
        Animal end = last.next;
        for(Animal unit = first, following; unit != end; unit = following) {
            // following is read first, because link rewrites next.
            following = unit.next;
            link(unit);
            types[unit.behavior.index]++;
            if(unit.isFood()) unit.cooldown = (byte)unit.behavior.getOffset(1);
            if(unit instanceof Animal2) {
                ((Animal2)unit).nextAnimal = firstAnimal;
                firstAnimal = (Animal2)unit;
            }
        }
    }

    // links a unit into the list, behind the units that stand above it
    private final void link(Animal unit) {
        // Units are sorted by y, top first, so lower units are drawn over higher ones. Of equal y,
        // the newer goes after.
        if(firstUnit == null || firstUnit.position[1] > unit.position[1]) {
            unit.next = firstUnit;
            firstUnit = unit;
            return;
        }
        Animal before = firstUnit;
        while(before.next != null && before.next.position[1] <= unit.position[1]) before = before.next;
        unit.next = before.next;
        before.next = unit;
    }

    // takes a unit out of the world
    public final void removeUnit(Animal unit) {
        unlink(unit);
        unit.flush();
        types[unit.behavior.index]--;
        if(unit instanceof Animal2) {
            if(firstAnimal == unit) firstAnimal = ((Animal2)unit).nextAnimal;
            for(Animal2 a = firstAnimal; a != null; a = a.nextAnimal) {
                // This unhooks the unit from whichever animal points at it.
                if(a.nextAnimal == unit) a.nextAnimal = ((Animal2)unit).nextAnimal;
            }
        }
        unit.behavior.release();
        // A removed unit is no longer selected.
        if(selectedUnit == unit) selectedUnit = null;
    }

    private final void unlink(Animal unit) {
        if(firstUnit == unit) {
            firstUnit = unit.next;
            return;
        }
        for(Animal a = firstUnit; a != null; a = a.next) {
            if(a.next == unit) {
                a.next = unit.next;
                return;
            }
        }
    }

    public final boolean contains(Animal unit) {
        for(Animal a = firstUnit; a != null; a = a.next) {
            if(a == unit) return true;
        }
        return false;
    }

    // an 8.8 position moved onto the ground
    public final void keepOnGround(short[] pos) {
        for(int axis = 0; axis < 2; axis++) {
            int low = originOffsets[axis] << 8;
            // This is the last 8.8 value of the last cell: origin 2 with 7 columns gives 512 to
            // 2303.
            int high = low + ((axis == 0 ? highNibble(gridInfo[0]) : lowNibble(gridInfo[0])) + 1 << 8) - 1;
            pos[axis] = (short)Math.min(Math.max(pos[axis], low), high);
        }
    }

    // an animal's mess: poo on its cell, and the ground there dirty
    public final void makeMess(Animal animal) {
        int x = animal.position[0] >> 8;
        int y = animal.position[1] >> 8;
        Animal poo = addNew(Sprite.instances[0], x, y, 0);
        poo.flies = 100;
        // Only the layer's own ground turns dirty. Painted cells keep their type.
        if(cellType(0, x - originOffsets[0], y - originOffsets[1]) == 0) setCell(x - originOffsets[0], y - originOffsets[1], DIRT);
    }

    // the exhibit's rating in percent: its animals' needs, less its mess and its fence's wear
    public final int rate() {
        int needs = 0;
        int animals = 0;
        for(Animal2 a = firstAnimal; a != null; a = a.nextAnimal, animals++) {
            for(int s = 0; s < Animal2.STATS; s++) needs += a.displayStats[s];
        }
        // This is the mean percent of all needs, or 0 with no animals.
        int rating = animals == 0 ? 0 : needs / (animals * Animal2.STATS);
        // Each poo (sprite 0, as makeMess adds it) counts as two dirty cells. The total is capped
        // at all cells so the factor below is not negative.
        int mess = Math.min(tileCounts[DIRT] + 2 * types[0], tileTotal);
        // For example, rating 80, 42 cells, 7 of mess and wear 1 give 80 * 35 / 42 - 5 = 61.
        rating = rating * (tileTotal - mess) / tileTotal - 5 * wear();
        return rating < 0 ? 0 : rating;
    }

    // the fence's average wear
    public final int wear() {
        int sum = 0;
        int count = 0;
        for(Animal a = firstUnit; a != null; a = a.next) {
            if(a.isFence()) {
                // A fence's frame is its wear, 0 to 4.
                sum += a.frameIndex;
                count++;
            }
        }
        return count == 0 ? 0 : sum / count;
    }

    // what the visitors pay an hour: the exhibit's appeal (animals, plants, rocks, toys) at its rating
    public final int income() {
        int appeal = 0;
        for(Animal a = firstUnit; a != null; a = a.next) {
            if(a instanceof Animal2) appeal += a.behavior.getOffset(3);
            else if(a.behavior.flags == 2 || a.isToy()) appeal += a.behavior.getOffset(1);
        }
        // An appeal of 30 at a score of 61 pays 183.
        return appeal * score / 10;
    }

    // an hour of the zoo's day: the visitors pay, the fence wears, the day may end
    private final void hourPassed() {
        nextEventTime = GameScreen.nowMillis() + HOUR;
        // The score comes first because income reads it.
        score = rate();
        int paid = income();
        money += paid;
        dayEarnings += paid;
        for(Animal a = firstUnit; a != null; a = a.next) {
            // Each fence wears a step with a chance of its sprite's offset 1 in 8, up to 4.
            if(a.isFence() && a.frameIndex < 4 && ZooMIDlet.randomInt(8) < a.behavior.getOffset(1)) {
                a.frameIndex++;
                a.flush();
            }
        }
        for(Animal2 a = firstAnimal; a != null; a = a.nextAnimal) {
            // The info screen shows the change since this copy.
            System.arraycopy(a.displayStats, 0, a.prevDisplayStats, 0, Animal2.STATS);
        }
        if(wear() >= WORN) display.showPopup(GameResources.getString(34), 4, 20, false, 2, 0, 3000);
        // The report shows at 17. startNextDay, after it, sets the hour back to 9.
        if(++hour >= CLOSE) {
            if(score >= 90 && firstAnimal != null) gain(GOOD_DAY, firstAnimal);
            String report = GameResources.getString(32) + ZooMIDlet.formatMoney(dayEarnings) + "\n" + GameResources.getString(33) + score + "%";
            display.showMessage(GameResources.getString(31), report, 9, 19, 34, 36);
        }
    }

    // the next day of the zoo, after its report
    public final void startNextDay() {
        hour = OPEN;
        dayEarnings = 0;
        nextEventTime = GameScreen.nowMillis() + HOUR;
    }

    // earnings past the goal open what the exhibit unlocks
    private final void reachGoal() {
        long unlocks = cellUnlocks[ZooMIDlet.levelIndex][ZooMIDlet.slotIndex];
        // The low byte opens slots of this tier; the rest opens tiers.
        ZooMIDlet.lockedSlots[ZooMIDlet.levelIndex] &= ~(int)(unlocks & 0xff);
        ZooMIDlet.lockedTiers &= ~(int)(unlocks >> 8);
        // The goal is reached only once, since update needs goal > wave.
        wave = money;
        if(firstAnimal != null) gain(GOAL, firstAnimal);
        display.showMessage(GameResources.getString(220), GameResources.getString(30), -1, 23, 34, 37);
    }

    // 8.8 fixed-point cell position -> screen point
    public final void toScreen(short[] out, short[] pos) {
        // 256 units a cell and 16 pixels a cell make 16 units a pixel.
        out[0] = (short)((pos[0] >> 4) - viewX);
        out[1] = (short)((pos[1] >> 4) - viewY);
    }

    // the ground type of a cell of a layer, x and y from the layer's origin
    public final int cellType(int layer, int x, int y) {
        // Two cells share a byte, the even one in the low nibble. So x 3, y 2 with 4 bytes a row
        // is the high nibble of byte 9.
        int b = cellBytes[layerOffsets[layer] + y * rowBytes(layer) + (x >> 1)];
        return (x & 1) == 0 ? lowNibble(b) : highNibble(b);
    }

    // sets a cell of the ground (layer 0), keeping the counts of ground types
    public final void setCell(int x, int y, int type) {
        // Layer 0 must start at byte 0.
        int i = y * rowBytes(0) + (x >> 1);
        // The old type is counted down before it is overwritten.
        tileCounts[cellType(0, x, y)]--;
        tileCounts[type]++;
        cellBytes[i] = (byte)((x & 1) == 0 ? (cellBytes[i] & 0xf0) | type : (cellBytes[i] & 0x0f) | type << 4);
        addCellDirty(x, y);
    }

    // 0 where a screen point lies on one of the first 'layers' layers, where a unit may stand
    public final int findCell(int x, int y, int layers) {
        // This turns a screen point into a cell through the view.
        int cx = x + viewX >> 4;
        int cy = y + viewY >> 4;
        for(int l = 0; l < layers; l++) {
            if(inLayer(l, cx, cy)) return 0;
        }
        return 1;
    }

    // an effect image over a unit at an 8.8 position, rising by up to amount / 10 pixels
    public final void drawEffect(Painter g, int imageId, int x, int y, int amount) {
        // The rise steps every 80 ms, so an amount of 30 rises 0 to 3 pixels and starts over.
        int rise = (int)(GameScreen.nextFrameTime / 80 % (amount / 10 + 1));
        g.drawImage(imageId, (x >> 4) - viewX, (y >> 4) - viewY - 20 - rise, Graphics.TOP | Graphics.HCENTER);
    }

    // a unit's screen bounds changed: with room above it for its moods and effects
    public final void addDirtyRect(int x0, int y0, int x1, int y1) {
        // The extra 32 pixels above are where moods and effects are drawn.
        markDirty(x0, y0 - 32, x1, y1);
    }

    private final void markDirty(int x0, int y0, int x1, int y1) {
        if(!hasDirty) {
            dirty[0] = x0;
            dirty[1] = y0;
            dirty[2] = x1;
            dirty[3] = y1;
            hasDirty = true;
            return;
        }
        if(x0 < dirty[0]) dirty[0] = x0;
        if(y0 < dirty[1]) dirty[1] = y0;
        if(x1 > dirty[2]) dirty[2] = x1;
        if(y1 > dirty[3]) dirty[3] = y1;
    }

    private final void addCellDirty(int x, int y) {
        int sx = (originOffsets[0] + x << 4) - viewX;
        int sy = (originOffsets[1] + y << 4) - viewY;
        markDirty(sx, sy, sx + Painter.TILE, sy + Painter.TILE);
    }

    // moves the view, keeping what the back buffer already shows
    private final void scrollTo(int x, int y) {
        int dx = x - viewX;
        int dy = y - viewY;
        if(dx == 0 && dy == 0) return;
        viewX = x;
        viewY = y;
        // If it is not drawn yet, or is under another screen, everything is redrawn later instead
        // of shifted.
        if(display.rootScreen != this || !visible) {
            visible = false;
            return;
        }
        // What was shown moves with the view, and only the strips that came in are redrawn.
        display.shiftBuffer(-dx, -dy);
        int w = display.screenWidth;
        int h = display.screenHeight;
        if(dx > 0) markDirty(w - dx, 0, w, h);
        if(dx < 0) markDirty(0, 0, -dx, h);
        if(dy > 0) markDirty(0, h - dy, w, h);
        if(dy < 0) markDirty(0, 0, w, -dy);
    }

    // after a popup: all redrawn, the cursor in view, the world's soft keys
    public final void resetView() {
        // The next paintOverlay redraws everything.
        visible = false;
        steadyFrames = 0;
        if(kind == MENU) return;
        followCursor();
        if(kind == MAP) {
            setLeftCommand(7);
            setRightCommand(4);
        } else if(mode == MOVE || mode == PAINT) {
            setLeftCommand(14);
            setRightCommand(12);
        } else if(mode == PHOTO) {
            setLeftCommand(18);
            setRightCommand(12);
        } else {
            setLeftCommand(7);
            setRightCommand(9);
        }
    }

    // scrolls so that the cursor's cell is on the screen, clear of the top line and the soft keys
    private final void followCursor() {
        int x = cursor[0] << 4;
        int y = cursor[1] << 4;
        int vx = viewX;
        int vy = viewY;
        // This leaves 16 pixels at the left and top for the top line, 32 at the right, and 40 at
        // the bottom for the soft keys.
        if(x - 16 < vx) vx = x - 16;
        if(x + 32 > vx + display.screenWidth) vx = x + 32 - display.screenWidth;
        if(y - 16 < vy) vy = y - 16;
        if(y + 40 > vy + display.screenHeight) vy = y + 40 - display.screenHeight;
        scrollTo(vx, vy);
    }

    // moves the cursor a cell, staying on the ground
    private final void moveCursor(int axis, int step) {
        int low = originOffsets[axis];
        int high = low + (axis == 0 ? highNibble(gridInfo[0]) : lowNibble(gridInfo[0]));
        int c = cursor[axis] + step;
        // A step off the ground is ignored.
        if(c < low || c > high) return;
        cursor[axis] = c;
        followCursor();
        // The carried unit follows the cursor.
        if(mode == MOVE) selectedUnit.tryMoveTo((cursor[0] << 8) + 128, (cursor[1] << 8) + 128);
        Animal old = focusUnit;
        focusUnit = unitAt(cursor[0], cursor[1]);
        if(focusUnit != null && focusUnit != old) {
            short[] p = Animal.scratch;
            toScreen(p, focusUnit.position);
            // On a map, a sign's cooldown is its slot.
            if(kind == MAP) display.showPopupNoDelay(exhibitName(focusUnit.cooldown), p[0] + 8, p[1] - 8, false, 1);
            else display.showPopupDefault(nameOf(focusUnit), p[0] + 8, p[1] - 8, false, 1);
        }
    }

    // the unit on a cell: on a map the sign of the exhibit there, else an animal before other things
    private final Animal unitAt(int x, int y) {
        Animal found = null;
        for(Animal unit = firstUnit; unit != null; unit = unit.next) {
            if(kind == MAP) {
                if(unit.isSign() && inLayer(unit.cooldown, x, y)) return unit;
            } else if(!unit.isFence() && !unit.isSign() && unit.position[0] >> 8 == x && unit.position[1] >> 8 == y) {
                // An animal wins; of the other units, the first in the list does.
                if(found == null || unit instanceof Animal2) found = unit;
            }
        }
        return found;
    }

    private final boolean inLayer(int l, int x, int y) {
        x -= originOffsets[2 * l];
        y -= originOffsets[2 * l + 1];
        return x >= 0 && y >= 0 && x <= highNibble(gridInfo[l]) && y <= lowNibble(gridInfo[l]);
    }

    private static final String exhibitName(int slot) {
        return ZooMIDlet.exhibitNames[ZooMIDlet.levelIndex][slot];
    }

    private final boolean locked(int slot) {
        return (ZooMIDlet.lockedSlots[ZooMIDlet.levelIndex] & 1 << slot) != 0;
    }

    public final void onKey(int key) {
        int action = display.mapKey(key);
        int axis = 1;
        int step = 1;
        // Key codes 50, 52, 53, 54 and 56 are Canvas KEY_NUM2, 4, 5, 6 and 8, and actions 1, 2, 5
        // and 6 match Canvas UP, LEFT, RIGHT and DOWN. 5 selects.
        if(key == 53) {
            onCommand(leftCommand);
            return;
        } else if(action == 2 || key == 52) {
            axis = 0;
            step = -1;
        } else if(action == 5 || key == 54) {
            axis = 0;
        } else if(action == 1 || key == 50) {
            step = -1;
        } else if(action != 6 && key != 56) {
            return;
        }
        // This stores the held direction for update's repeat; the first step is made now.
        cursorDirection[axis] = step;
        cursorVelocity[axis] = 0;
        moveCursor(axis, step);
    }

    public final void onKeyRelease(int key) {
        // Any release stops both axes.
        cursorDirection[0] = cursorDirection[1] = 0;
    }

    public final void onCommand(int command) {
        switch(command) {
            case 7:
                if(kind == MAP && focusUnit != null) {
                    if(locked(focusUnit.cooldown)) {
                        display.showMessage(null, GameResources.getString(199), -1, 23, -1, 27);
                        return;
                    }
                    // asked with the soft keys, see state 47
                    selectedSlot = focusUnit.cooldown;
                    setLeftCommand(5);
                    setRightCommand(6);
                    short[] p = Animal.scratch;
                    toScreen(p, focusUnit.position);
                    // A popup of 600000 ms stays until it is answered.
                    display.showPopup(GameResources.getString(29) + exhibitName(selectedSlot) + "?", p[0] + 8, p[1] - 8, false, 1, 0, 600000);
                    display.setState(47);
                } else if(kind == EXHIBIT) {
                    select();
                }
                break;
            case 12:
                cancel();
                break;
            case 18:
                snap();
                break;
            case 14:
                if(mode == PAINT) paint();
                else place();
                break;
            case 4:
            case 5:
            case 6:
                resetView();
                display.resetTimers();
                display.queueEvent(4, command);
                break;
            case 9:
                display.setState(25);
                break;
            case 13:
                display.setState(33);
                break;
        }
    }

    public final void resetSelection() {
        selectedUnit = null;
    }

    public final synchronized void update() {
        for(int axis = 0; axis < 2; axis++) {
            // a held arrow moves on after a moment, a cell every other frame
            if(cursorDirection[axis] != 0 && ++cursorVelocity[axis] > 4 && (cursorVelocity[axis] & 1) == 0) {
                moveCursor(axis, cursorDirection[axis]);
            }
        }
        // the world acts on its own once it has been shown for some frames: a state that
        // closes a popup and then goes elsewhere may show it for one frame
        boolean shown = display.currentScreen == this && ++steadyFrames > 2;
        if(kind == EXHIBIT && shown) {
            int goal = cellGoals[ZooMIDlet.levelIndex][ZooMIDlet.slotIndex];
            // Because goal > wave is required, a goal already reached is not reached again.
            if(money >= goal && goal > wave) {
                reachGoal();
            } else if(GameScreen.nowMillis() >= nextEventTime) {
                hourPassed();
            }
        }
        // one screen at a time: what opens a screen waits while another is shown
        if(shown && pending >= 0 && display.currentScreen == this) {
            int what = pending;
            // pending is cleared first so the care runs once.
            pending = -1;
            act(what);
        }
        if(shown && gained >= 0 && display.currentScreen == this) {
            int object = gained;
            gained = -1;
            // Record ids start at 1, so object 0 is record 1. A failed write leaves the object to
            // be gained again.
            if(record("objstore", object + 1, gainedBy) > 0) {
                gainedObjects |= 1 << object;
                String text = GameResources.getString(221) + "\n#FFF4B9" + GameResources.getString(levelIds[object]);
                display.showMessage(GameResources.getString(220), text, -1, 23, 34, 40);
            }
        }
        if(shown && notice != null) {
            display.showPopupNoDelay(notice, 4, 20, false, 2);
            notice = null;
        }
        if(pendingRefresh && shown) {
            pendingRefresh = false;
            display.showPopup(GameResources.getString(28), 4, 20, false, 2, 0, 6000);
        }
        for(Animal unit = firstUnit; unit != null; unit = unit.next) {
            unit.act();
            unit.updateMoods();
        }
        // Moves may break the order by y.
        sortUnits();
    }

    // keeps the units in depth order as they move
    private final void sortUnits() {
        Animal unit = firstUnit;
        firstUnit = null;
        while(unit != null) {
            Animal following = unit.next;
            // Each unit is relinked in turn, so units of equal y keep their order.
            link(unit);
            unit = following;
        }
    }

    // draws the world into the back buffer: all of it once, then what changed
    public final void paintOverlay(Painter g) {
        if(!visible) {
            render(g, 0, 0, display.screenWidth, display.screenHeight);
            // The world is drawn whole once after visible was cleared, then only what changed.
            visible = true;
        } else if(hasDirty) {
            render(g, dirty[0], dirty[1], dirty[2] - dirty[0], dirty[3] - dirty[1]);
        }
        hasDirty = false;
    }

    public final void paint(Painter g) {
        // As another screen's background, it is drawn whole on every paint.
        if(display.rootScreen != this) {
            // the background of another screen
            render(g, 0, 0, display.screenWidth, display.screenHeight);
            hasDirty = false;
            return;
        }
        short[] p = Animal.scratch;
        if(kind == MAP) {
            for(Animal unit = firstUnit; unit != null; unit = unit.next) {
                if(unit.isSign() && locked(unit.cooldown)) {
                    toScreen(p, unit.position);
                    g.drawImage(37, p[0], p[1], Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        } else {
            g.setColor(0x393C39);
            g.fillRect(0, 0, display.screenWidth, Painter.fontHeight(4) + 2);
            g.drawString(4, 0xFFF4B9, "$" + ZooMIDlet.formatMoney(money), 2, 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(hour + ":00  " + score + "%", display.screenWidth - 2, 1, Graphics.TOP | Graphics.RIGHT);
        }
        // A carried unit is out of the list, so it is drawn here.
        if(mode == MOVE) selectedUnit.renderFrame(g);
        int x = (cursor[0] << 4) - viewX;
        int y = (cursor[1] << 4) - viewY;
        if(flash > 0) {
            flash--;
            g.drawImage(36, x + 8, y, Graphics.HCENTER | Graphics.VCENTER);
        }
        g.setColor(0xFFD95A);
        g.drawRect(x, y, 15, 15);
        g.drawImage(16, x + 8, y + 8, Graphics.TOP | Graphics.LEFT);
    }

    // draws the ground and the units within a screen rectangle
    // synchronized: the phone may paint while the game thread changes the world
    private final synchronized void render(Painter g, int x, int y, int w, int h) {
        g.save();
        g.clipRect(x, y, w, h);
        if(kind != MENU) {
            g.setColor(0xC8B898);
            g.fillRect(x, y, w, h);
        }
        Image tiles = (Image)Painter.getImage(kind == MAP ? 14 : 13);
        int cols = highNibble(gridInfo[0]) + 1;
        int rows = lowNibble(gridInfo[0]) + 1;
        int left = (originOffsets[0] << 4) - viewX;
        int top = (originOffsets[1] << 4) - viewY;
        int base = lowNibble(groundTypes[0]);
        // Drawing starts from the first row the clip touches and never above the ground. The minus
        // binds before the shift.
        for(int cy = Math.max(0, y - top >> 4); cy < rows && top + (cy << 4) < y + h; cy++) {
            for(int cx = Math.max(0, x - left >> 4); cx < cols && left + (cx << 4) < x + w; cx++) {
                int type = cellType(0, cx, cy);
                g.drawRegion(left + (cx << 4), top + (cy << 4), tiles, (type == 0 ? base : type) << 4, 0, Painter.TILE, Painter.TILE, false);
            }
        }
        for(Animal unit = firstUnit; unit != null; unit = unit.next) {
            short[] b = unit.updateFrame();
            // The unit's top is extended 32 pixels for moods.
            if(b[0] < x + w && b[2] > x && b[1] - 32 < y + h && b[3] > y) {
                unit.renderFrame(g);
                unit.drawEffects(g);
            }
        }
        g.restore(true);
    }

    // the player gains an object of the collection, the first time only
    public final void gain(int object, Animal unit) {
        if((gainedObjects & 1 << object) != 0) return;
        int[] sizes = RecordStoreHelper.listRecordSizes("objstore");
        int[] ids = RecordStoreHelper.listRecordIds("objstore");
        for(int i = 0; i < ids.length; i++) {
            // A record longer than the marker byte means the object was gained in an earlier run.
            if(ids[i] == object + 1 && sizes[i] > 1) {
                gainedObjects |= 1 << object;
                return;
            }
        }
        // The gain is recorded in update once the world is shown.
        gained = object;
        gainedBy = unit;
    }

    // the photo tool: a picture of the animal under the cursor, in the album's first empty place
    private final void snap() {
        // the animal on the cursor's cell, or else next to it
        Animal2 subject = null;
        for(Animal2 a = firstAnimal; a != null; a = a.nextAnimal) {
            int dx = Math.abs((a.position[0] >> 8) - cursor[0]);
            int dy = Math.abs((a.position[1] >> 8) - cursor[1]);
            // An animal on the cursor's cell wins over one next to it.
            if(dx <= 1 && dy <= 1 && (subject == null || dx + dy == 0)) subject = a;
        }
        if(subject == null) return;
        int[] sizes = RecordStoreHelper.listRecordSizes("photostore");
        int[] ids = RecordStoreHelper.listRecordIds("photostore");
        int place = 0;
        for(int i = 0; i < ids.length; i++) {
            // This picks the lowest empty record id. Record store ids start at 1, so 0 means none.
            if(sizes[i] <= 1 && (place == 0 || ids[i] < place)) place = ids[i];
        }
        if(place == 0) {
            tell(94);
            return;
        }
        // A result of 0 or less means nothing was written.
        if(record("photostore", place, subject) <= 0) return;
        flash = 4;
        GameResources.playMidi(8);
        gain(PHOTO_TAKEN, subject);
    }

    // records a picture of a unit in a store's record: the ground round it, then
    // what Animal.renderFrame, draw and drawEffects write while it is painted
    public final synchronized int record(String name, int id, Animal unit) {
        int vx = viewX;
        int vy = viewY;
        // This puts the unit at 48 across and 54 down the 96 by 72 picture.
        viewX = (unit.position[0] >> 4) - DetailScreen.WIDTH / 2;
        viewY = (unit.position[1] >> 4) - DetailScreen.HEIGHT * 3 / 4;
        store = new RecordStoreHelper();
        store.startWrite();
        int done = -1;
        try {
            // The marker byte makes a written record longer than one byte.
            store.writeByte(1);
            // This is the picture's offset within its first cell, 0 to 15.
            store.writeByte(viewX & 15);
            store.writeByte(viewY & 15);
            int base = lowNibble(groundTypes[0]);
            for(int i = 0; i < DetailScreen.COLS * DetailScreen.ROWS; i++) {
                int x = (viewX >> 4) + i % DetailScreen.COLS;
                int y = (viewY >> 4) + i / DetailScreen.COLS;
                // inLayer takes world cells, but cellType wants cells from the origin. Cells off
                // the ground are -1.
                int type = inLayer(0, x, y) ? cellType(0, x - originOffsets[0], y - originOffsets[1]) : -1;
                store.writeByte(type == 0 ? base : type);
            }
            Painter g = Painter.forImage(Painter.createImage(DetailScreen.WIDTH, DetailScreen.HEIGHT, 0));
            unit.renderFrame(g);
            unit.drawEffects(g);
            done = store.flushToStore(name, id);
        } catch(java.io.IOException e) {
        }
        // The store is closed and the view put back whether the write worked or not.
        store.closeOutput();
        store = null;
        viewX = vx;
        viewY = vy;
        return done;
    }

    private static final String nameOf(Animal unit) {
        return unit instanceof Animal2 ? unit.name : unit.behavior.getName();
    }

    private final void tell(int text) {
        notice = GameResources.getString(text);
    }

    // takes the money for something, or says there is not enough
    private final boolean pay(int amount) {
        if(money < amount) {
            tell(38);
            return false;
        }
        money -= amount;
        return true;
    }

    private final int animals() {
        int count = 0;
        for(Animal2 a = firstAnimal; a != null; a = a.nextAnimal) count++;
        return count;
    }

    // the building tool that offers a unit (its index in state 41), also the object its first purchase gains
    private static final int toolOf(Animal unit) {
        int flags = unit.behavior.flags;
        // Animals give 0, plants before sprite 16 give 1 and later ones 3, flags 4 give 2, and the
        // rest give 4. The same numbers name the objects their first purchase gains.
        return flags == 1 ? ANIMAL_BOUGHT : (flags == 2 ? (unit.behavior.index < FIRST[4] ? 1 : 3) : (flags == 4 ? 2 : 4));
    }

    private static final boolean movable(Animal unit) {
        return unit != null && !unit.isFence() && !unit.isSign();
    }

    // an icon of a popup: an image in the middle of a 32 pixel square
    private static final Object square(Object image) {
        Image square = Painter.createImage(32, 32, 0);
        Painter g = Painter.forImage(square);
        g.setColor(0x393C39);
        g.fillRect(0, 0, 32, 32);
        g.drawImage(image, 16, 16, Graphics.HCENTER | Graphics.VCENTER);
        return square;
    }

    // Select in an exhibit: care for an animal, buy more of a thing (or move it), pick up poo, or the tools
    private final void select() {
        if(mode != NORMAL) return;
        selectedUnit = focusUnit;
        if(focusUnit instanceof Animal2) {
            menuType = CARE;
            Object[][] pages = new Object[CARE_ICONS.length][2];
            for(int i = 0; i < pages.length; i++) {
                pages[i][0] = square(Painter.getImage(CARE_ICONS[i]));
                pages[i][1] = GameResources.getString(CARE_NAMES[i]) + (CARE_PRICES[i] > 0 ? " $" + CARE_PRICES[i] : "");
            }
            display.showChoiceGrid(8, focusUnit.name, pages, (byte)0, 43);
        } else if(focusUnit != null && focusUnit.isPoo()) {
            removeUnit(focusUnit);
            focusUnit = null;
            GameResources.playMidi(6);
        } else if(movable(focusUnit)) {
            chooseTool(toolOf(focusUnit));
            // This opens the toys' choice, which chooseTool skips.
            if(menuType == 3) openBuildChoice(GameResources.getString(45), 24);
        } else {
            Object[][] pages = new Object[TOOL_ICONS.length][2];
            for(int i = 0; i < pages.length; i++) {
                pages[i][0] = square(Painter.getImage(TOOL_ICONS[i]));
                pages[i][1] = GameResources.getString(TOOL_NAMES[i]);
            }
            display.showChoiceGrid(7, GameResources.getString(35), pages, (byte)0, 41);
        }
    }

    // a tool of state 41 (its index): building opens its choice (the toys' is opened by GameScreen)
    public final void chooseTool(int tool) {
        menuType = tool + 1;
        mode = NORMAL;
        // Tools 1 to 5 build.
        if(menuType <= 5) {
            mode = BUILD;
            if(menuType != 3) openBuildChoice(GameResources.getString(TOOL_NAMES[tool]), TOOL_ICONS[tool]);
        } else if(menuType == TERRAIN || menuType == KEEPER) {
            // the world's lists are menus of the menu screen
            display.menuScreen.setState(menuType == TERRAIN ? 7 : 8);
            display.popScreen(display.rootScreen);
            display.setCurrentScreen(display.menuScreen);
            display.setState(26);
        } else if(menuType == FENCES) {
            Object[][] pages = new Object[3][2];
            for(int i = 0; i < 3; i++) {
                Sprite fence = Sprite.instances[18 + i];
                // Frame 2 shows a fence the player cannot pay for.
                pages[i][0] = square(fence.getFrameObject(money < fence.getOffset(0) ? 2 : 1));
                pages[i][1] = fence.getName() + " $" + fence.getOffset(0);
            }
            display.showChoiceGrid(9, GameResources.getString(52), pages, (byte)0, 43);
        } else if(menuType == 9) {
            mode = PHOTO;
            resetView();
        } else {
            listed = new Animal2[animals()];
            Object[][] pages = new Object[listed.length][2];
            int i = 0;
            for(Animal2 a = firstAnimal; a != null; a = a.nextAnimal, i++) {
                listed[i] = a;
                pages[i][0] = square(a.behavior.getFrameObject(0));
                pages[i][1] = a.name;
            }
            // With no animals, no list is shown.
            if(i > 0) display.showChoiceGrid(25, GameResources.getString(54), pages, (byte)0, 44);
        }
    }

    // the choice of what to buy (state 42): the things of the open building tool, animals only those the exhibit takes
    public final void openBuildChoice(String title, int icon) {
        int tier = ZooMIDlet.levelIndex;
        int slot = ZooMIDlet.slotIndex;
        int count = 0;
        // There is room for the longest range, sprites 1 to 8.
        choices = new int[9];
        for(int s = FIRST[menuType]; s <= LAST[menuType]; s++) {
            // Animals are offered only if the template's mask has the sprite's bit.
            if(menuType != 1 || (cellMasks[tier][slot] & 1 << s) != 0) choices[count++] = s;
        }
        boolean full = menuType == 1 && animals() >= cellCounts[tier][slot];
        Object[][] pages = new Object[count][2];
        for(int i = 0; i < count; i++) {
            Sprite sprite = Sprite.instances[choices[i]];
            int cost = sprite.getOffset(0);
            boolean can = money >= cost && !full;
            // Frame 0 is for the sprite of the thing under the cursor, 1 if it may be bought, and
            // 2 if not.
            int form = focusUnit != null && focusUnit.behavior == sprite ? 0 : (can ? 1 : 2);
            pages[i][0] = square(sprite.getFrameObject(form));
            pages[i][1] = sprite.getName() + " $" + cost + (can ? "" : "\n" + GameResources.getString(full ? 44 : 38));
        }
        display.showChoiceGrid(icon, title, pages, (byte)menuType, 42);
        // Back moves the thing under the cursor
        if(movable(focusUnit)) display.currentScreen.setRightCommand(20);
    }

    // buys a choice of state 42: it follows the cursor until placed
    public final void startBuild(int i) {
        Sprite sprite = Sprite.instances[choices[i]];
        mode = NORMAL;
        // This is checked again because money and animals may have changed since the choice was
        // shown.
        if(menuType == 1 && animals() >= cellCounts[ZooMIDlet.levelIndex][ZooMIDlet.slotIndex]) {
            tell(44);
        } else if(money < sprite.getOffset(0)) {
            tell(38);
        } else {
            Animal unit = sprite.flags == 1 ? new Animal2() : new Animal();
            unit.behavior = sprite;
            unit.reset();
            carry(unit, sprite.getOffset(0));
        }
        resetView();
    }

    // picks up the selected unit to move it
    public final void enterMove() {
        mode = NORMAL;
        if(movable(selectedUnit)) {
            selectedUnit.flush();
            // The unit leaves the unit list only. It stays counted and in the animal list, so
            // place only links it.
            unlink(selectedUnit);
            carry(selectedUnit, 0);
        }
        resetView();
    }

    // the player's hand holds a unit: out of the world until placed
    private final void carry(Animal unit, int cost) {
        selectedUnit = unit;
        price = cost;
        // This is where cancel puts it back.
        moveFrom[0] = unit.position[0];
        moveFrom[1] = unit.position[1];
        unit.active = true;
        unit.tryMoveTo((cursor[0] << 8) + 128, (cursor[1] << 8) + 128);
        mode = MOVE;
        resetView();
    }

    // puts the held unit down where it may stand, paying for it if bought
    private final void place() {
        Animal unit = selectedUnit;
        if(mode != MOVE) return;
        if(unit.action == -3) {
            tell(93);
            return;
        }
        // When the money is short, the unit stays in the hand.
        if(!pay(price)) return;
        unit.active = false;
        unit.action = -1;
        // A bought unit joins the world with its counts; a moved one only goes back in the list.
        if(price > 0) {
            addUnit(unit);
            gain(toolOf(unit), unit);
        } else {
            link(unit);
            // Being moved costs 10 percent fun.
            if(unit instanceof Animal2) ((Animal2)unit).change(Animal2.FUN, -10 * Animal2.ONE);
        }
        // Herds are set again, since the animals or their places changed.
        for(Animal2 a = firstAnimal; a != null; a = a.nextAnimal) a.reactToNeighbor(null);
        unit.flush();
        GameResources.playMidi(5);
        mode = NORMAL;
        selectedUnit = null;
        focusUnit = unitAt(cursor[0], cursor[1]);
        resetView();
    }

    // Cancel: a bought unit is not bought, a moved one goes back
    private final void cancel() {
        if(mode == MOVE && price == 0) {
            selectedUnit.position[0] = moveFrom[0];
            selectedUnit.position[1] = moveFrom[1];
            selectedUnit.active = false;
            selectedUnit.action = -1;
            link(selectedUnit);
            selectedUnit.flush();
        } else if(mode == MOVE) {
            // A bought unit is dropped and its sprite released.
            selectedUnit.behavior.release();
        }
        mode = NORMAL;
        selectedUnit = null;
        resetView();
    }

    // the terrain tool paints the cell under the cursor
    private final void paint() {
        int x = cursor[0] - originOffsets[0];
        int y = cursor[1] - originOffsets[1];
        // A cell already of that type is not charged.
        if(cellType(0, x, y) != paintType && pay(GROUND_PRICE)) {
            setCell(x, y, paintType);
            GameResources.playMidi(5);
        }
    }

    // a row of the world's lists: a ground type to paint, or a job of the keeper
    public final void applyMenuChoice() {
        if(menuType == TERRAIN) {
            paintType = GROUNDS[menuIndex];
            mode = PAINT;
        } else if(pay(JOB_PRICES[menuIndex])) {
            keeper(menuIndex);
        }
        display.setState(33);
    }

    private final void keeper(int job) {
        long now = GameScreen.nowMillis();
        // By job: 1 and 2 change no need, and 6 is past the end.
        int[] stats = {Animal2.FOOD, -1, -1, Animal2.CLEAN, Animal2.HEALTH, Animal2.FUN};
        for(Animal2 a = firstAnimal; a != null; a = a.nextAnimal) {
            if(job < stats.length && stats[job] >= 0) a.change(stats[job], 1 << 16);
            if(job == 3) a.bathedUntil = now + 3000;
            if(job == 4) a.healedUntil = now + 3000;
        }
        // following is read first because removeUnit unhooks a.
        for(Animal a = firstUnit, following; a != null; a = following) {
            following = a.next;
            if(job == 2 && a.isPoo()) removeUnit(a);
            if(job == 6 && a.isFence()) {
                a.frameIndex = 0;
                a.flush();
            }
        }
        int cols = highNibble(gridInfo[0]) + 1;
        // Only job 1 runs this loop, over all cells in row order.
        for(int c = 0; job == 1 && c < tileTotal; c++) {
            if(cellType(0, c % cols, c / cols) == DIRT) setCell(c % cols, c / cols, 0);
        }
        GameResources.playMidi(8);
    }

    // a choice of state 43: a fence type for the exhibit, or the care of the selected animal
    public final void chooseUpgrade(int i) {
        if(menuType == FENCES) {
            Sprite fence = Sprite.instances[18 + i];
            if(!pay(fence.getOffset(0))) return;
            for(Animal a = firstUnit; a != null; a = a.next) {
                if(a.isFence()) {
                    // The counts move from the old sprite to the new.
                    types[a.behavior.index]--;
                    a.behavior.release();
                    a.behavior = fence;
                    a.reset();
                    types[fence.index]++;
                    a.frameIndex = 0;
                    // The last fence changed shows the object.
                    gainedBy = a;
                }
            }
            gain(NEW_FENCE, gainedBy);
            visible = false;
            GameResources.playMidi(5);
        } else if(i >= INFO) {
            // opens a screen once the popup is closed
            pending = i;
        } else if(pay(CARE_PRICES[i])) {
            act(i);
        }
    }

    // the care of the selected animal
    private final void act(int what) {
        // The selected unit must be an animal.
        Animal2 a = (Animal2)selectedUnit;
        long now = GameScreen.nowMillis();
        switch(what) {
            case 0:
                a.change(Animal2.FOOD, 50 * Animal2.ONE);
                break;
            case 1:
                a.change(Animal2.CLEAN, 1 << 16);
                a.bathedUntil = now + 3000;
                break;
            case 2:
                a.change(Animal2.HEALTH, 1 << 16);
                a.healedUntil = now + 3000;
                gain(HEALED, a);
                break;
            case 3:
                a.change(Animal2.FUN, 50 * Animal2.ONE);
                break;
            case 4:
                // its ground and the cells round it, and the poo there
                for(Animal u = firstUnit, following; u != null; u = following) {
                    following = u.next;
                    // This removes poo on its cell or one of the eight round it.
                    if(u.isPoo() && Math.abs((u.position[0] >> 8) - (a.position[0] >> 8)) <= 1 && Math.abs((u.position[1] >> 8) - (a.position[1] >> 8)) <= 1) removeUnit(u);
                }
                for(int y = -1; y <= 1; y++) {
                    for(int x = -1; x <= 1; x++) {
                        int cx = (a.position[0] >> 8) + x - originOffsets[0];
                        int cy = (a.position[1] >> 8) + y - originOffsets[1];
                        // These are the cells round it, less those off the ground.
                        if(cx >= 0 && cy >= 0 && cx <= highNibble(gridInfo[0]) && cy <= lowNibble(gridInfo[0]) && cellType(0, cx, cy) == DIRT) setCell(cx, cy, 0);
                    }
                }
                break;
            case INFO:
                showInfo(a);
                return;
            case CALL:
                chooseTool(KEEPER - 1);
                return;
            case CARRY:
                display.showMessage(null, a.name + ": " + GameResources.getString(76), 6, 5, 34, 38);
                return;
        }
        GameResources.playMidi(8);
    }

    // the info screen of an animal (state 45): its needs, now and an hour ago, and its sex
    private final void showInfo(Animal2 a) {
        StringBuffer text = new StringBuffer();
        for(int s = 0; s < Animal2.STATS; s++) {
            int change = a.displayStats[s] - a.prevDisplayStats[s];
            text.append(GameResources.getString(77 + s)).append(": ").append(a.displayStats[s]).append("% (").append(change < 0 ? "" : "+").append(change).append(")\n");
        }
        // Even priority picks one icon, odd the other.
        display.showSimpleMessage(a.name, text.toString(), 4, 22, a.priority % 2 == 0 ? 32 : 33, 45);
        dialog = (Container)display.currentScreen;
    }

    // Rename on the info screen (state 45 -> 50)
    public final void openRename() {
        ZooMIDlet.showDialog(GameResources.getString(110), GameResources.getString(36), selectedUnit.name, 50);
    }

    // the animal list (state 44): the cursor jumps to an animal
    public final void selectAnimal(int i) {
        cursor[0] = listed[i].position[0] >> 8;
        cursor[1] = listed[i].position[1] >> 8;
        focusUnit = listed[i];
        followCursor();
    }

    // the answer to carrying an animal elsewhere (state 38)
    public final void setDragging(boolean carry) {
        if(carry) enterMove();
        else resetSelection();
    }
}
