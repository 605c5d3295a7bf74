/*
 * Drives the photo feature through simulated key presses in three tests that share one running
 * world. job22 photographs the first animal until twenty records fill the photo store. job23
 * opens, cancels and then deletes photo 1 from the album. job24 checks the collection list, then
 * gains each object not yet stored until the world reports holding all of them. NAME_ASCENDING
 * order is required: each test starts from the screen the previous one left, and job23 expects the
 * twenty photos job22 wrote.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 22-24: photos, the album and the collection. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PhotoTest {
    /**
     * Set once in start and shared by all three tests; chimp is the world's first animal at setup
     * time.
     */
    private static GameLevel world;
    private static Animal2 chimp;

    @BeforeClass
    public static void start() throws Exception {
        // ToolsTest.start enters the world and parks the animals, so the chimp stands still on a
        // known cell before the camera is aimed at it.
        ToolsTest.start();
        world = ZooMIDlet.mainCanvas.zooWorld;
        chimp = world.firstAnimal;
    }

    /**
     * Scans the parallel id and size arrays for the record; 0 means it is absent. A stored photo
     * is checked with "> 1", and a deleted one is expected to leave a one-byte record.
     */
    static int size(String store, int id) {
        int[] ids = RecordStoreHelper.listRecordIds(store);
        int[] sizes = RecordStoreHelper.listRecordSizes(store);
        for(int i = 0; i < ids.length; i++) if(ids[i] == id) return sizes[i];
        return 0;
    }

    @Test
    public void job22_photosOfAnAnimalUntilTheAlbumIsFull() throws Exception {
        // Positions are fixed point with 8 fractional bits, so >> 8 gives the cell: parked at (3
        // << 8) + 128 = 896, the chimp is in column 3. The cursor goes to its cell first, then one
        // row up.
        ToolsTest.moveTo(chimp.position[0] >> 8, chimp.position[1] >> 8);
        ToolsTest.moveTo(chimp.position[0] >> 8, (chimp.position[1] >> 8) - 1);
        Phone.press(Phone.FIRE);
        // Item 8 of the tool popup puts the world into photo mode.
        ToolsTest.pick(8);
        assertEquals(GameLevel.PHOTO, world.mode);
        Phone.press(Phone.SOFT_LEFT);
        // The first shot becomes record 1 and gains an object whose name is string 207, the same
        // string job24 finds as the PHOTO_TAKEN entry's title.
        assertTrue(size("photostore", 1) > 1);
        assertEquals(40, Phone.state());
        assertTrue(Phone.message().indexOf(GameResources.getString(207)) > 0);
        Phone.press(Phone.FIRE);
        // Shots 2 to 20 fill records 2 to 20. With the store full, the next press opens a popup
        // instead, and SOFT_RIGHT closes it and returns to normal mode.
        for(int i = 2; i <= 20; i++) Phone.press(Phone.SOFT_LEFT);
        assertTrue(size("photostore", 20) > 1);
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(ZooMIDlet.mainCanvas.isPopupVisible());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(GameLevel.NORMAL, world.mode);
    }

    @Test
    public void job23_albumShowsAndDeletesPhotos() throws Exception {
        // The album lists all twenty photos. FIRE opens photo 1, titled string 127 with the number
        // appended and previewing the chimp's sprite.
        ExhibitTest.leaveToMainMenu();
        Phone.choose(2);
        assertEquals(20, Phone.state());
        assertEquals(20, ZooMIDlet.itemList.items.length);
        Phone.press(Phone.FIRE);
        assertEquals(21, Phone.state());
        assertEquals(GameResources.getString(127) + 1, ZooMIDlet.detailScreen.title);
        assertEquals(chimp.behavior, ZooMIDlet.detailScreen.preview);
        // SOFT_LEFT asks to delete and SOFT_RIGHT cancels, leaving the record whole. Two SOFT_LEFT
        // presses then confirm, and after settling the list returns with record 1 cut to one byte.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(24, Phone.state());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(21, Phone.state());
        assertTrue(size("photostore", 1) > 1);
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.SOFT_LEFT);
        Phone.settle();
        assertEquals(20, Phone.state());
        assertEquals(1, size("photostore", 1));
        // an empty place shows nothing
        Phone.press(Phone.FIRE);
        assertEquals(20, Phone.state());
        // RIGHT moves to photo 2, which still opens. The two SOFT_RIGHT presses close it and then
        // the album.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(21, Phone.state());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(20, Phone.state());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(14, Phone.state());
    }

    @Test
    public void job24_collectionUpToTheFinalCode() throws Exception {
        // The collection has 11 entries. The PHOTO_TAKEN entry's text contains that object's level
        // code, earned in job22, while entry 0 shows string 202.
        Phone.choose(3);
        assertEquals(22, Phone.state());
        assertEquals(11, ZooMIDlet.itemList.items.length);
        String camera = (String)ZooMIDlet.itemList.items[GameLevel.PHOTO_TAKEN][1];
        assertTrue(camera.indexOf(GameLevel.levelCodes[GameLevel.PHOTO_TAKEN]) > 0);
        assertEquals(GameResources.getString(202), ZooMIDlet.itemList.items[0][1]);
        // RIGHT pressed PHOTO_TAKEN times reaches that entry, and its detail screen is titled with
        // the object's name.
        Phone.press(Phone.RIGHT, GameLevel.PHOTO_TAKEN);
        Phone.press(Phone.FIRE);
        assertEquals(23, Phone.state());
        assertEquals(GameResources.getString(207), ZooMIDlet.detailScreen.title);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(22, Phone.state());
        Phone.press(Phone.SOFT_RIGHT);
        // gaining every other object, as the world does
        ExhibitTest.openMap();
        Phone.press(Phone.RIGHT, 5);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForState(34, 10000);
        ToolsTest.park();
        // Object i is stored as objstore record i + 1. Each one still at most one byte long is
        // gained here, checking first that the set is not yet complete and dismissing the message
        // each gain shows. After the last gain, the message carries the final code.
        for(int i = 0; i < 11; i++) {
            if(size("objstore", i + 1) > 1) continue;
            assertFalse(GameLevel.hasAllObjects());
            world.gain(i, world.firstAnimal);
            Phone.settle();
            assertEquals(40, Phone.state());
            Phone.press(Phone.FIRE);
        }
        assertTrue(GameLevel.hasAllObjects());
        assertTrue(Phone.message().indexOf("396-344-120-893") > 0);
        Phone.press(Phone.FIRE);
        assertEquals(34, Phone.state());
    }
}
