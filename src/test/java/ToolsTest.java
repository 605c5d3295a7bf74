/*
 * Helpers and ordered tests for the in-world tools, all driven by key presses on a world entered
 * once in start. start owns the LOVE object, enters the map's sixth slot and parks the animals;
 * PhotoTest reuses start, park, moveTo and pick. Tests run in name order and share state. The
 * building bought in job14 stays, job16 renames the chosen animal Kiki, and job17 reloads the
 * world to check that name and the new fences survived.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 14, 16, 17 and 18: building, moving, caring, the animal list, info and rename, fences, a first goal. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ToolsTest {
    /**
     * Reassigned by start and park, because re-entering a level can leave the canvas holding a
     * different world object.
     */
    private static GameLevel world;

    @BeforeClass
    public static void start() throws Exception {
        world = Phone.startIn(0).zooWorld;
        // the animals may love at any time: no message of theirs between the steps here
        ExhibitTest.own(GameLevel.LOVE);
        ExhibitTest.openMap();
        Phone.press(Phone.RIGHT, 5);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_LEFT);
        Phone.settle();
        // 34 is the state the world shows between actions; each test returns to it.
        assertEquals(34, Phone.state());
        park();
    }

    // no hours pass, and the animals are held still on the bottom row, out of the way
    static void park() {
        world = ZooMIDlet.mainCanvas.zooWorld;
        // With the next event due at Long.MAX_VALUE no hour ever comes during the tests. job18
        // sets it to 0 to let one come.
        world.nextEventTime = Long.MAX_VALUE;
        int x = 3;
        for(Animal2 a = world.firstAnimal; a != null; a = a.nextAnimal) {
            a.active = true;
            // Animals take columns 3, 4, 5 and so on of row 8, each at its cell's centre, (x << 8)
            // + 128: column 3 gives 896, row 8 gives 2176.
            a.position[0] = (short)((x++ << 8) + 128);
            a.position[1] = (8 << 8) + 128;
        }
    }

    // moves the cursor to a cell with the arrows
    static void moveTo(int x, int y) throws Exception {
        // Each pass presses one arrow, fixing x before y. The 30-press bound fails the test and
        // reports the current state instead of looping forever when the cursor cannot reach the
        // cell.
        for(int n = 0; world.cursor[0] != x || world.cursor[1] != y; n++) {
            assertTrue("state " + Phone.state(), n < 30);
            if(world.cursor[0] != x) Phone.press(world.cursor[0] < x ? Phone.RIGHT : Phone.LEFT);
            else Phone.press(world.cursor[1] < y ? Phone.DOWN : Phone.UP);
        }
    }

    // picks item i of the open popup's grid
    static void pick(int i) throws Exception {
        // Presses RIGHT at most 12 times until the selection reaches i. It never presses LEFT, so
        // the selection must start at or before i.
        for(int n = 0; ZooMIDlet.mainCanvas.choiceList.selected < i; n++) {
            assertTrue("state " + Phone.state(), n < 12);
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
    }

    // the first time, an action gains an object of the collection, and the world says so
    static void gained(int object) throws Exception {
        // The message must contain the object's name, found through its string id in levelIds;
        // FIRE then dismisses it.
        assertEquals(40, Phone.state());
        assertTrue(Phone.message().indexOf(GameResources.getString(GameLevel.levelIds[object])) > 0);
        Phone.press(Phone.FIRE);
    }

    static int count(int sprite) {
        // The world's count of units using sprite index sprite.
        return world.types[sprite];
    }

    @Test
    public void job14_buildMoveAndWhereThingsCannotGo() throws Exception {
        // right after entering, Select on the unmoved cursor's empty ground opens the tools
        Phone.press(Phone.FIRE);
        assertEquals(41, Phone.state());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(34, Phone.state());
        // The empty ground at (6, 2) has no focus unit. Item 1 opens a second list, and its item 0
        // places a building of sprite 9 for 120, leaving 2380 of 2500 and gaining object 1.
        moveTo(6, 2);
        assertNull(world.focusUnit);
        Phone.press(Phone.FIRE);
        assertEquals(41, Phone.state());
        pick(1);
        assertEquals(42, Phone.state());
        pick(0);
        assertEquals(GameLevel.MOVE, world.mode);
        Phone.press(Phone.FIRE);
        assertEquals(1, count(9));
        assertEquals(2500 - 120, world.money);
        gained(1);
        // too dear: nothing is bought
        world.money = 10;
        Phone.press(Phone.FIRE);
        assertEquals(42, Phone.state());
        pick(0);
        assertEquals(GameLevel.NORMAL, world.mode);
        assertEquals(1, count(9));
        assertEquals(10, world.money);
        // moved, but not onto the fence's row
        Phone.press(Phone.FIRE);
        // FIRE on the new building and SOFT_RIGHT pick it up. One row up is refused and move mode
        // stays; LEFT and two DOWN then set it down at cell (5, 3) at no cost.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(GameLevel.MOVE, world.mode);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(GameLevel.MOVE, world.mode);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        assertEquals(GameLevel.NORMAL, world.mode);
        assertEquals(5, world.focusUnit.position[0] >> 8);
        assertEquals(3, world.focusUnit.position[1] >> 8);
        assertEquals(1, count(9));
        assertEquals(10, world.money);
    }

    @Test
    public void job14_terrainAndKeeperLists() throws Exception {
        world.money = 1000;
        moveTo(7, 3);
        Phone.press(Phone.FIRE);
        // Item 5 opens the terrain list; its second choice enters paint mode and FIRE paints water
        // for 20.
        pick(5);
        assertEquals(26, Phone.state());
        Phone.choose(2);
        assertEquals(34, Phone.state());
        assertEquals(GameLevel.PAINT, world.mode);
        Phone.press(Phone.FIRE);
        assertEquals(GameLevel.WATER, world.cellType(0, 6, 2));
        assertEquals(1000 - 20, world.money);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(GameLevel.NORMAL, world.mode);
        // makeMess adds one sprite-0 unit; the second choice of item 6's list removes it for 40.
        world.makeMess(world.firstAnimal);
        Phone.press(Phone.FIRE);
        pick(6);
        Phone.choose(2);
        assertEquals(34, Phone.state());
        assertEquals(0, count(0));
        assertEquals(1000 - 20 - 40, world.money);
        // leaving a list without a choice
        Phone.press(Phone.FIRE);
        pick(6);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.settle();
        assertEquals(34, Phone.state());
        assertEquals(1000 - 20 - 40, world.money);
    }

    @Test
    public void job16_careListInfoAndRename() throws Exception {
        world.money = 1000;
        moveTo(7, 3);
        Phone.press(Phone.FIRE);
        // Item 9 lists the animals; choosing one makes it the focus and moves the cursor to its
        // column.
        pick(9);
        assertEquals(44, Phone.state());
        Phone.press(Phone.FIRE);
        Animal2 animal = (Animal2)world.focusUnit;
        assertEquals(animal.position[0] >> 8, world.cursor[0]);
        // Food drops by 60 percent. The first care item adds 50 of it back, within 1, and costs
        // 30.
        animal.change(Animal2.FOOD, -60 * Animal2.ONE);
        int hunger = animal.percent(Animal2.FOOD);
        Phone.press(Phone.FIRE);
        assertEquals(43, Phone.state());
        pick(0);
        assertEquals(hunger + 50, animal.percent(Animal2.FOOD), 1);
        assertEquals(1000 - 30, world.money);
        Phone.press(Phone.FIRE);
        // The time is taken before the pick, so healing must set health to 100 and hold it until
        // at least 3000 ms after that moment.
        long healed = GameScreen.nowMillis();
        pick(2);
        assertEquals(100, animal.percent(Animal2.HEALTH));
        assertTrue(animal.healedUntil >= healed + 3000);
        gained(GameLevel.HEALED);
        Phone.press(Phone.FIRE);
        pick(5);
        assertEquals(45, Phone.state());
        String name = animal.name;
        assertEquals(name, world.dialog.title);
        // an empty name keeps the old one
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(50, Phone.state());
        // LEFT pressed name.length() times empties the text field, and confirming an empty name
        // keeps the old one.
        Phone.press(Phone.LEFT, name.length());
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(45, Phone.state());
        assertEquals(name, animal.name);
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.LEFT, name.length());
        // The new name shows in the dialog title at once.
        Phone.type("Kiki");
        Phone.press(Phone.SOFT_LEFT);
        assertEquals("Kiki", animal.name);
        assertEquals("Kiki", world.dialog.title);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(34, Phone.state());
    }

    @Test
    public void job17_aChangedFenceIsSaved() throws Exception {
        world.money = 2000;
        moveTo(7, 3);
        Phone.press(Phone.FIRE);
        // Item 7's first choice replaces every fence with sprite 18 for 900, so the slot's own
        // fence sprite, cellTerrain[0][2], has no units left.
        pick(7);
        assertEquals(43, Phone.state());
        pick(0);
        assertEquals(2000 - 900, world.money);
        gained(GameLevel.NEW_FENCE);
        for(Animal a = world.firstUnit; a != null; a = a.next) {
            if(a.isFence()) assertEquals(18, a.behavior.index);
        }
        assertEquals(0, count(GameLevel.cellTerrain[0][2]));
        // Leaving and re-entering reloads the exhibit, allowing up to 60 s. The 36 fences of
        // sprite 18 and the animal named Kiki must come back.
        ExhibitTest.leaveToMainMenu();
        ExhibitTest.openMap();
        Phone.press(Phone.RIGHT, 5);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForState(34, 60000);
        assertEquals(36, count(18));
        boolean named = false;
        for(Animal2 a = world.firstAnimal; a != null; a = a.nextAnimal) named |= a.name.equals("Kiki");
        assertTrue(named);
    }

    @Test
    public void job18_aFirstGoalAndItsObjectShowOneAfterTheOther() throws Exception {
        park();
        Phone.settle();
        // Money equal to the slot's goal meets it. The goal screen, state 37, comes first, and
        // only after it is dismissed does the goal object's message appear.
        world.money = GameLevel.cellGoals[0][2];
        Phone.settle();
        assertEquals(37, Phone.state());
        Phone.press(Phone.FIRE);
        Phone.settle();
        gained(GameLevel.GOAL);
        assertEquals(34, Phone.state());
        assertEquals(world, ZooMIDlet.mainCanvas.currentScreen);
        // the world lives on: its next hour comes
        world.nextEventTime = 0;
        // Settles at most 10 times, waiting for the world to schedule its next event in the
        // future.
        for(int i = 0; i < 10 && world.nextEventTime == 0; i++) Phone.settle();
        assertTrue(world.nextEventTime > 0);
    }
}
