/**
 * The zoo world: an exhibit, a tier's map or the menu background.
 */
public final class GameLevel extends Component {
    public static final int STAT_FOOD = 0;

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
    public static int[] levelIds = new int[11];
    public static String[] levelCodes = new String[11];

    public byte[] cellBytes;
    public byte[] gridInfo;
    public byte[] originOffsets;
    public short[] tileCounts;
    public short tileTotal;
    public byte[] types;
    public Animal firstUnit;
    public Animal2 firstEnemy;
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
    public int selectedRank;
    public byte menuIndex;
    public int menuType;
    public int mode;
    public int phase;
    public boolean pendingRefresh;

    public static final int highNibble(int b) {
        return (b >> 4) & 15;
    }

    public static final int lowNibble(int b) {
        return b & 15;
    }

    public static final boolean hasEnoughStorage() {
        return false;
    }

    public static final void drawIcon(Painter g, int x, int y, int dir) {
    }

    public final void reset() {
    }

    public final void loadLevel(int kind, boolean restoring) {
    }

    public final void paint(Painter g) {
    }

    public final void applyMenuChoice() {
    }

    public final void addUnit(Animal a) {
    }

    public final void insertUnit(Animal a, Animal b) {
    }

    public final void toWorld(short[] out, short[] pos) {
    }

    public final int findCell(int x, int y, int layer) {
        return 0;
    }

    public final int cellType(int layer, int x, int y) {
        return 0;
    }

    public final void drawPath(Painter g, int imageId, int x, int y, int amount) {
    }

    public final void addDirtyRect(int x0, int y0, int x1, int y1) {
    }

    public final void resetView() {
    }

    public final void resetSelection() {
    }

    public final void chooseUnitType(int i) {
    }

    public final void openBuildChoice(String title, int icon) {
    }

    public final void startBuild(int i) {
    }

    public final void enterMove() {
    }

    public final void chooseUpgrade(int i) {
    }

    public final void selectEnemy(int i) {
    }

    public final void openInfo() {
    }

    public final void advanceTimer() {
    }

    public final void setDragging(boolean b) {
    }
}
