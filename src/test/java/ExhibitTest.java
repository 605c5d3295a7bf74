/*
 * Drives one running game through the exhibit flows by pressing keys and reading the canvas state
 * and the zoo's fields. The tests run in name order and share a single game and world, so each one
 * starts on the screen where the previous one stopped. job11 ends on the main menu and job13 ends
 * inside exhibit 2, where job18 to job25 go on. Helpers move between the main menu, the map and
 * the in-game menu. endDay() forces the end of a day by editing the clock fields directly.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

/** Jobs 11-13 and 19-21: the tutorial, tier maps, entering, leaving and pausing exhibits. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExhibitTest {
    /**
     * The canvas's zoo world, shared by every test here and inspected directly between key
     * presses.
     */
    private static GameLevel world;

    @BeforeClass
    public static void start() throws Exception {
        // Language 0; startIn returns once the main menu (state 14) has settled.
        world = Phone.startIn(0).zooWorld;
        // the collection has what these exhibits could gain at any time: no object messages here
        own(GameLevel.LOVE);
        own(GameLevel.GOAL);
        own(GameLevel.GOOD_DAY);
    }

    // the collection has an object already
    static void own(int owned) throws Exception {
        // Writes a record holding a single byte 1 into store "objstore" under id owned + 1.
        RecordStoreHelper object = new RecordStoreHelper();
        object.startWrite();
        object.writeByte(1);
        object.flushToStore("objstore", owned + 1);
    }

    static void leaveToMainMenu() throws Exception {
        // Soft right from a running exhibit opens state 26. Row 5 there, confirmed with soft left,
        // goes back to state 14, which can take up to 5 s.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(26, Phone.state());
        Phone.choose(5);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForState(14, 5000);
        Phone.settle();
    }

    // from the main menu to the map of tier 0
    public static void openMap() throws Exception {
        // Row 0 opens state 29, where fire on the first row opens state 31.
        Phone.choose(0);
        assertEquals(29, Phone.state());
        Phone.press(Phone.FIRE);
        Phone.settle();
        assertEquals(31, Phone.state());
    }

    @Test
    public void job11_tutorialOpensItsExhibitAndIsNotSaved() throws Exception {
        // Row 1 opens state 51, and soft right returns to the menu. The second attempt, with fire
        // then soft left, enters the exhibit.
        Phone.choose(1);
        assertEquals(51, Phone.state());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(14, Phone.state());
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_LEFT);
        Phone.settle();
        assertEquals(34, Phone.state());
        assertEquals(GameLevel.EXHIBIT, world.kind);
        // Slot 1 is entered with the money held at cellTimes[0][1].
        assertEquals(1, ZooMIDlet.slotIndex);
        assertEquals(GameLevel.cellTimes[0][1], world.money);
        leaveToMainMenu();
        // After leaving, the first byte of record 1 in "exhibits" is still 0.
        RecordStoreHelper record = new RecordStoreHelper();
        assertTrue(record.readRecord("exhibits", 1));
        assertEquals(0, record.readByte());
    }

    @Test
    public void job12_playShowsTierMaps() throws Exception {
        Phone.choose(0);
        assertEquals(29, Phone.state());
        Phone.press(Phone.DOWN);
        // The second row only shows message 199. Fire dismisses it, and the first row then opens
        // the map.
        Phone.press(Phone.FIRE);
        assertEquals(GameResources.getString(199), Phone.message().trim());
        Phone.press(Phone.FIRE);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.settle();
        assertEquals(31, Phone.state());
        assertEquals(GameLevel.MAP, world.kind);
        assertEquals(world, ZooMIDlet.mainCanvas.currentScreen);
        assertEquals(1, world.focusUnit.cooldown);
        assertEquals(2, ZooMIDlet.mapHintsLeft);
        // Five presses to the right move the focus unit's cooldown from 1 to 2.
        Phone.press(Phone.RIGHT, 5);
        assertEquals(2, world.focusUnit.cooldown);
        // Two soft-right presses step back from the map to state 29 and then to the main menu.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(29, Phone.state());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.settle();
        assertEquals(14, Phone.state());
    }

    @Test
    public void job13_enterAnOpenExhibitNotALockedOne() throws Exception {
        openMap();
        // Five presses down reach cooldown 3, where fire only brings up state 27. Fire dismisses
        // it, and five presses up and five right reach cooldown 2.
        Phone.press(Phone.DOWN, 5);
        assertEquals(3, world.focusUnit.cooldown);
        Phone.press(Phone.FIRE);
        assertEquals(27, Phone.state());
        Phone.press(Phone.FIRE);
        Phone.press(Phone.UP, 5);
        Phone.press(Phone.RIGHT, 5);
        Phone.press(Phone.FIRE);
        assertEquals(47, Phone.state());
        // In state 47, soft right declines and returns to the map; fire followed by soft left
        // enters the exhibit.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(31, Phone.state());
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_LEFT);
        Phone.settle();
        assertEquals(34, Phone.state());
        assertEquals(2, ZooMIDlet.slotIndex);
        assertEquals(GameLevel.EXHIBIT, world.kind);
        assertEquals(GameLevel.cellTimes[0][2], world.money);
    }

    // the zoo's day ends now
    static void endDay() throws Exception {
        // Setting the hour one short of CLOSE and the event time to 0 makes the next frame close
        // the day, which brings up state 36.
        world.hour = GameLevel.CLOSE - 1;
        world.nextEventTime = 0;
        Phone.settle();
        assertEquals(36, Phone.state());
    }


    @Test
    public void job18_reportsAndGoal() throws Exception {
        endDay();
        // Leaving the report for the in-game menu and resuming does not end it: a forced event
        // reopens state 36 until soft left accepts the report.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.settle();
        assertEquals(26, Phone.state());
        Phone.choose(0);
        Phone.settle();
        // the day is over until the report goes on
        world.nextEventTime = 0;
        Phone.settle();
        assertEquals(36, Phone.state());
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(34, Phone.state());
        assertEquals(GameLevel.OPEN, world.hour);
        // Long.MAX_VALUE keeps further clock events from firing while money is set by hand.
        world.nextEventTime = Long.MAX_VALUE;
        assertEquals(8, ZooMIDlet.lockedSlots[0] & 8);
        // Reaching the goal for slot 2 brings up state 37 and clears bit 8 of lockedSlots[0]. The
        // saved gamedata record then has bit 8 of its sixth byte clear as well.
        world.money = GameLevel.cellGoals[0][2];
        Phone.settle();
        assertEquals(37, Phone.state());
        assertEquals(0, ZooMIDlet.lockedSlots[0] & 8);
        Phone.press(Phone.FIRE);
        assertEquals(34, Phone.state());
        assertEquals(world.money, world.wave);
        RecordStoreHelper saved = new RecordStoreHelper();
        saved.readRecord("gamedata", 1);
        byte[] head = new byte[6];
        saved.readFully(head);
        assertEquals(0, head[5] & 8);
    }

    @Test
    public void job19_inGameMenu() throws Exception {
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(26, Phone.state());
        Phone.choose(1);
        // Row 1 shows a message that quotes the goal amount with a dollar sign.
        assertTrue(Phone.message().indexOf("$" + GameLevel.cellGoals[0][2]) >= 0);
        Phone.press(Phone.FIRE);
        Phone.choose(2);
        // Row 2 switches the menu screen to its state 6. Soft right leaves it, and row 0 resumes
        // the exhibit.
        assertEquals(6, Phone.field(ZooMIDlet.mainCanvas.menuScreen, "currentState"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.choose(0);
        Phone.settle();
        assertEquals(34, Phone.state());
        Phone.press(Phone.SOFT_RIGHT);
        // Row 5 followed by soft right stays in the in-game menu (state 26) without leaving the
        // exhibit.
        Phone.choose(5);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.settle();
        assertEquals(26, Phone.state());
        Phone.choose(0);
        Phone.settle();
        assertEquals(34, Phone.state());
    }

    @Test
    public void job20_leavingAndComingBackKeepsTheExhibit() throws Exception {
        // Events are stopped so that the edited money and cells stay as set until the exhibit is
        // left.
        world.nextEventTime = Long.MAX_VALUE;
        world.setCell(1, 1, GameLevel.DIRT);
        world.money = 1234;
        world.firstAnimal.name = "Zed";
        leaveToMainMenu();
        // Leaving stores the exhibit's money in slotEarnings[0][2].
        assertEquals(1234, ZooMIDlet.slotEarnings[0][2]);
        openMap();
        // Five presses right focus slot 2 on the map again before entering it.
        Phone.press(Phone.RIGHT, 5);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_LEFT);
        Phone.settle();
        assertEquals(34, Phone.state());
        assertEquals(1234, world.money);
        assertEquals(GameLevel.DIRT, world.cellType(0, 1, 1));
        boolean named = false;
        // Walks the animal list to find the renamed animal, so its position in the list does not
        // matter.
        for(Animal2 a = world.firstAnimal; a != null; a = a.nextAnimal) named |= "Zed".equals(a.name);
        assertTrue(named);
    }

    @Test
    public void job21_pauseAndResume() throws Exception {
        // Pauses and resumes through MIDletBridge, as the platform would.
        MIDletBridge.getMIDletAccess(ZooMIDlet.instance).pauseApp();
        // the game shows the message between two frames, then waits
        Phone.waitForState(52, 5000);
        assertEquals(GameResources.getString(249), Phone.message().trim());
        MIDletBridge.getMIDletAccess(ZooMIDlet.instance).startApp();
        Phone.settle();
        // Fire dismisses message 249 and returns to the exhibit screen.
        Phone.press(Phone.FIRE);
        assertEquals(34, Phone.state());
        assertEquals(world, ZooMIDlet.mainCanvas.currentScreen);
    }

    @Test
    public void job25_codesActOnTheShownExhibit() throws Exception {
        world.setCell(2, 2, GameLevel.DIRT);
        Phone.press(Phone.SOFT_RIGHT);
        // Row 3 opens text entry (state 19), where the code is typed letter by letter on the
        // number keys.
        Phone.choose(3);
        assertEquals(19, Phone.state());
        Phone.type("Nhfdrf");
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(GameResources.getString(230), Phone.message().trim());
        Phone.press(Phone.FIRE);
        // After code message 230, no tile of the exhibit is DIRT and all tileTotal tiles count as
        // type 0.
        assertEquals(0, world.tileCounts[GameLevel.DIRT]);
        assertEquals(world.tileTotal, world.tileCounts[0]);
        Phone.choose(3);
        Phone.type("Gjkexb");
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.FIRE);
        // The second code leaves money at 10 below the goal and wave at 0.
        assertEquals(GameLevel.cellGoals[0][2] - 10, world.money);
        assertEquals(0, world.wave);
        Phone.choose(0);
        world.nextEventTime = 0;
        // Two settles give the forced event time to bring up state 37.
        Phone.settle();
        Phone.settle();
        assertEquals(37, Phone.state());
        Phone.press(Phone.FIRE);
        assertEquals(34, Phone.state());
    }
}
