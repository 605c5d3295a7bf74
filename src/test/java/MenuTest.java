/*
 * Drives the main menu of one game started in language 0, in test-name order. Each test returns to
 * the top menu so the next one starts there. The first test checks the zoo running behind the
 * menu. The others walk the sub-menus by the menu screen's currentState and the canvas state, and
 * change settings, codes and records. Some tests set ZooMIDlet fields directly before acting and
 * then read saved records back through RecordStoreHelper. The last test quits the game, so it has
 * to run last.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 3 to 10: the main menu over its zoo, its sub-menus and what they open. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    private static MenuScreen menu;

    @BeforeClass
    public static void start() throws Exception {
        Phone.startIn(0);
        menu = ZooMIDlet.mainCanvas.menuScreen;
    }

    /**
     * Reads the private selected row by reflection; menuState() below reads currentState the same
     * way.
     */
    private static int selected() throws Exception {
        return ((Integer)Phone.field(menu, "selected")).intValue();
    }

    private static int menuState() throws Exception {
        return ((Integer)Phone.field(menu, "currentState")).intValue();
    }

    @Test
    public void job03_menuOverLiveZoo() throws Exception {
        int animals = 0, plants = 0;
        short x = 0;
        // Walks the world's unit list, counting Animal2 units and units whose behavior flags equal
        // 2, and keeps the x of the last Animal2 found.
        for(Animal a = Animal.world.firstUnit; a != null; a = a.next) {
            if(a instanceof Animal2) {
                animals++;
                x = a.position[0];
            }
            if(a.behavior.flags == 2) plants++;
        }
        assertEquals(2, animals);
        assertEquals(5, plants);
        // the zoo lives on, frame by frame, however slow the machine
        boolean moved = false;
        // Settles up to 100 times until some Animal2 has an x that differs from the recorded one.
        for(int i = 0; i < 100 && !moved; i++) {
            Phone.settle();
            for(Animal a = Animal.world.firstUnit; a != null; a = a.next) moved |= a instanceof Animal2 && a.position[0] != x;
        }
        assertTrue(moved);
        Phone.press(Phone.DOWN);
        // After key '8', row 2 is selected.
        Phone.press('8');
        assertEquals(2, selected());
        Phone.press('2');
        // Then checks both ends: going up reaches the last row, and one step down from there wraps
        // to row 0.
        Phone.press(Phone.UP, 2);
        assertEquals(menu.itemTypes.length - 1, selected());
        Phone.press(Phone.DOWN);
        assertEquals(0, selected());
    }

    @Test
    public void job04_subMenusAndBack() throws Exception {
        // Row 5 opens menu state 1, and row 4 then row 1 open state 3. Each soft right steps back
        // one level, and row 8 opens state 4.
        Phone.choose(5);
        assertEquals(1, menuState());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, menuState());
        Phone.choose(4);
        Phone.choose(1);
        assertEquals(3, menuState());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(2, menuState());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.choose(8);
        assertEquals(4, menuState());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, menuState());
    }

    @Test
    public void job05_musicAndVibration() throws Exception {
        Phone.choose(5);
        // Row 0 turns music off, and row 1 toggles vibration off and back on. Music stays off for
        // the later tests.
        Phone.choose(0);
        assertEquals(0, ZooMIDlet.musicOn);
        Phone.choose(1);
        assertEquals(0, ZooMIDlet.vibrationOn);
        Phone.choose(1);
        assertEquals(1, ZooMIDlet.vibrationOn);
        Phone.press(Phone.SOFT_RIGHT);
    }

    @Test
    public void job06_aboutVersionHelp() throws Exception {
        // Key '*' opens state 27. Only the first ten characters of string 234 are compared,
        // because message() rebuilds the text from its lines joined by spaces.
        Phone.press('*');
        assertEquals(27, Phone.state());
        assertTrue(Phone.message().startsWith(GameResources.getString(234).substring(0, 10)));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(14, Phone.state());
        Phone.choose(8);
        Phone.choose(1);
        // The version comes from the jad file that Phone writes.
        assertTrue(Phone.message().indexOf(Phone.VERSION) > 0);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.choose(6);
        assertTrue(Phone.message().startsWith(GameResources.getString(235).substring(0, 10)));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, menuState());
    }

    @Test
    public void job07_resetKeepsMusicAndVibration() throws Exception {
        // Unlocks slot 0, gives slot 2 earnings and sets exhibit record 2 to 3, so the reset has
        // something to undo.
        ZooMIDlet.lockedSlots[0] = 0;
        ZooMIDlet.slotEarnings[0][2] = 700;
        ZooMIDlet.saveGame();
        RecordStoreHelper exhibit = new RecordStoreHelper();
        exhibit.startWrite();
        exhibit.writeByte(3);
        exhibit.flushToStore("exhibits", 2);
        Phone.choose(8);
        Phone.choose(2);
        assertEquals(18, Phone.state());
        // Soft right on the confirmation (state 18) declines and changes nothing.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(14, Phone.state());
        assertEquals(0, ZooMIDlet.lockedSlots[0]);
        Phone.choose(2);
        // Confirming sets lockedSlots[0] to 24 and clears the earnings and the exhibit record.
        // Music stays off from job05.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(24, ZooMIDlet.lockedSlots[0]);
        assertEquals(0, ZooMIDlet.slotEarnings[0][2]);
        assertEquals(0, ZooMIDlet.musicOn);
        assertTrue(exhibit.readRecord("exhibits", 2));
        assertEquals(0, exhibit.readByte());
        Phone.press(Phone.SOFT_RIGHT);
    }

    @Test
    public void job08_codes() throws Exception {
        Phone.choose(8);
        Phone.choose(0);
        assertEquals(19, Phone.state());
        // Soft left on empty entry returns to the menu. "ad" gives message 231, and the next code
        // gives 230 and unlocks every tier.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(14, Phone.state());
        Phone.choose(0);
        Phone.type("ad");
        Phone.press(Phone.SOFT_LEFT);

        assertEquals(GameResources.getString(231), Phone.message().trim());
        Phone.press(Phone.SOFT_LEFT);
        Phone.choose(0);
        Phone.type("Jnrhjq");
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(GameResources.getString(230), Phone.message().trim());
        assertEquals(0, ZooMIDlet.lockedTiers);
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.SOFT_RIGHT);
    }

    private static void cheat(String code, int message) throws Exception {
        // Calls the code handler directly instead of typing the code. It then settles, compares
        // the message and dismisses it with soft left.
        ZooMIDlet.mainCanvas.handleCheat(code);
        Phone.settle();
        assertEquals(GameResources.getString(message), Phone.message().trim());
        Phone.press(Phone.SOFT_LEFT);
    }

    @Test
    public void job08_codeRules() throws Exception {
        // From 6, the codes take lockedTiers to 4 and then 0; from 6 with lockedSlots[2] = 60,
        // another takes it to 2 and clears slot 2.
        ZooMIDlet.lockedTiers = 6;
        cheat("centralon", 230);
        assertEquals(4, ZooMIDlet.lockedTiers);
        cheat("zooty2go", 230);
        assertEquals(0, ZooMIDlet.lockedTiers);
        ZooMIDlet.lockedTiers = 6;
        ZooMIDlet.lockedSlots[2] = 60;
        cheat("getithere", 230);
        assertEquals(2, ZooMIDlet.lockedTiers);
        assertEquals(0, ZooMIDlet.lockedSlots[2]);
        // A capitalised variant gets message 231 and leaves lockedTiers unchanged, so matching is
        // case-sensitive.
        cheat("Centralon", 231);
        assertEquals(2, ZooMIDlet.lockedTiers);
        GameLevel world = Animal.world;
        // The DIRT cell placed at (0, 0) is cleared back to type 0.
        world.setCell(0, 0, GameLevel.DIRT);
        cheat("Nhfdrf", 230);
        assertEquals(world.tileTotal, world.tileCounts[0]);
        assertEquals(0, world.tileCounts[GameLevel.DIRT]);
        assertEquals(0, world.cellType(0, 0, 0));
        assertEquals(14, Phone.state());
    }

    @Test
    public void job09_records() throws Exception {
        // Earnings saved for slot 3 of tier 1 must appear in the second records list.
        ZooMIDlet.slotEarnings[1][3] = 1234;
        ZooMIDlet.saveGame();
        Phone.choose(4);
        Phone.choose(0);
        // The three lists opened hold 3, 4 and 5 items. Three soft-right presses then return to
        // the top menu.
        assertEquals(3, ZooMIDlet.itemList.items.length);
        assertTrue(Phone.message().indexOf("1234") > 0);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.choose(1);
        Phone.choose(1);
        assertEquals(4, ZooMIDlet.itemList.items.length);
        assertTrue(Phone.message().indexOf("1234") > 0);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.choose(2);
        assertEquals(5, ZooMIDlet.itemList.items.length);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, menuState());
    }

    @Test
    public void job10_quitNoThenYes() throws Exception {
        // The last row asks for confirmation in state 48: soft right stays in the menu, and soft
        // left ends the game.
        Phone.choose(menu.itemTypes.length - 1);
        assertEquals(48, Phone.state());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(14, Phone.state());
        Phone.choose(menu.itemTypes.length - 1);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForEnd();
        assertTrue(Phone.ended());
        RecordStoreHelper saved = new RecordStoreHelper();
        assertTrue(saved.readRecord("gamedata", 1));
        // Skips the first byte; the second byte of the saved gamedata record is 0.
        saved.readByte();
        assertEquals(0, saved.readByte());
    }
}
