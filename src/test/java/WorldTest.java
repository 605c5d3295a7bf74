/*
 * Checks the static data and the rules of the world outside the key-driven flow. load starts the
 * program and loads strings, exhibit templates, the saved game, every image and every sprite
 * group. world(tier, slot) then builds a fresh GameLevel for any template: the map for slot 0, an
 * exhibit otherwise. Tests call the level's and units' methods directly (rating, income, needs,
 * herds, writing and reading, photo records) and step time with live, which updates the level
 * frame by frame until a condition holds.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The data and rules the world rests on: templates, sprites, the ground, the menus. */
public class WorldTest {
    @BeforeClass
    public static void load() throws Exception {
        Phone.start();
        GameResources.loadStrings(0);
        ZooMIDlet.loadExhibitTemplates();
        ZooMIDlet.loadGame();
        GameResources loader = new GameResources();
        for(int i = 0; i < GameResources.imagePaths.length; i++) loader.loadImage(i);
        // Rebuilds the sprite table with one array per group in zooFiles, each sprite loaded with
        // its group index.
        GameResources.sprites = new Sprite[GameResources.zooFiles.length][];
        for(int group = 0; group < GameResources.zooFiles.length; group++) {
            GameResources.sprites[group] = new Sprite[GameResources.zooFiles[group].length];
            for(int i = 0; i < GameResources.zooFiles[group].length; i++) {
                GameResources.sprites[group][i] = loader.loadSprite(GameResources.zooFiles[group][i], group);
            }
        }
    }

    // a fresh world showing template tier/slot
    static GameLevel world(int tier, int slot) {
        // The static world, tier and slot are all set before loadLevel so the load runs against
        // this level and this template.
        GameLevel level = new GameLevel();
        level.reset();
        Animal.world = level;
        ZooMIDlet.levelIndex = tier;
        ZooMIDlet.slotIndex = slot;
        level.loadLevel(slot == 0 ? GameLevel.MAP : GameLevel.EXHIBIT, false);
        return level;
    }

    @Test
    public void exhibitsAgreeWithSizesAndUnlockEveryTier() {
        int flags = ZooMIDlet.lockedTiers;
        byte[] locked = (byte[])ZooMIDlet.lockedSlots.clone();
        for(int tier = 0; tier < 3; tier++) {
            // Each tier's slot-0 path list holds one entry per slot.
            assertEquals(ZooMIDlet.slotCounts[tier] - 1, GameLevel.cellPaths[tier][0].length - 1);
            int goal = 0;
            for(int slot = 1; slot < ZooMIDlet.slotCounts[tier]; slot++) {
                // The first path byte packs one side minus one in each nibble, and the area is
                // twice the cell count: nibbles 3 and 4 give 4 × 5 = 20 cells, area 40.
                byte size = GameLevel.cellPaths[tier][slot][0];
                int cells = (GameLevel.highNibble(size) + 1) * (GameLevel.lowNibble(size) + 1);
                assertEquals(ZooMIDlet.exhibitAreas[tier][slot], 2 * cells);
                // Goals rise strictly from slot to slot, and each slot's cellTimes value stays
                // below its goal.
                assertTrue(GameLevel.cellGoals[tier][slot] > goal);
                assertTrue(GameLevel.cellTimes[tier][slot] < GameLevel.cellGoals[tier][slot]);
                goal = GameLevel.cellGoals[tier][slot];
                // Each slot's unlock mask clears its low bits from the tier's locked-slot byte and
                // the bits from 8 up from lockedTiers. Once every slot is applied, nothing may
                // stay locked.
                long unlocks = GameLevel.cellUnlocks[tier][slot];
                locked[tier] &= ~unlocks;
                flags &= ~(unlocks >> 8);
            }
        }
        assertEquals(0, flags);
        assertArrayEquals(new byte[3], locked);
    }

    @Test
    public void spritesReadTheirParametersAndFrames() throws Exception {
        // 29 instances, each holding its own index. Sprite 1 has flags 1, which add treats as an
        // animal.
        assertEquals(29, Sprite.instances.length);
        for(int i = 0; i < 29; i++) assertEquals(i, Sprite.instances[i].index);
        Sprite tiger = Sprite.instances[1];
        assertEquals(1, tiger.flags);
        assertEquals(25, tiger.getOffset(1));
        // Frame data is read between acquire and release; the WALK frame has two images.
        tiger.acquire();
        assertTrue(tiger.hasFrame(Animal2.WALK));
        assertEquals(2, tiger.getFrameImageData(Animal2.WALK).length);
        // With 100, 100 passed as the middle arguments, the box's bottom [3] is 100 and its width
        // [2] − [0] is 22.
        short[] feet = tiger.computeBounds(0, 100, 100, 0);
        assertEquals(100, feet[3]);
        assertEquals(22, feet[2] - feet[0]);
        tiger.release();
        assertEquals(GameResources.getString(82), tiger.getName());
        assertEquals(3, Sprite.instances[18].flags);
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masks off alpha so colours compare as 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void theBuildChoicesTintTheWholePalette() throws Exception {
        // the tiger is 0xE08020: its grey is (224 + 128 + 32) / 9 = 42 when bright, / 6 = 64 when dark
        Sprite tiger = Sprite.instances[1];
        // Frames 1 and 2 are the two tinted variants, compared at their first pixel.
        assertEquals(0xD42A2A, pixel((Image)tiger.getFrameObject(1), 0, 0));
        assertEquals(0x4040BF, pixel((Image)tiger.getFrameObject(2), 0, 0));
    }

    @Test
    public void anAnimalInWaterIsDrawnFromTheTopOfItsCroppedBounds() {
        // Tier 0 slot 2 has water at cell (1, 1), so the chimp is set one cell in from the origin,
        // at the cell centre. Drawing there picks frame 4.
        GameLevel level = world(0, 2);
        Animal2 chimp = level.firstAnimal;
        chimp.position[0] = (short)((level.originOffsets[0] + 1 << 8) + 128);
        chimp.position[1] = (short)((level.originOffsets[1] + 1 << 8) + 128);
        Image screen = Painter.createImage(176, 220, 0);
        chimp.renderFrame(Painter.forImage(screen));
        assertEquals(4, chimp.frameIndex);
        // the bounds the world repaints, cropped by the pose
        short[] box = chimp.updateFrame();
        // The box's top row holds the animal's colour while the row above is still 0xFFFFFF, so
        // drawing starts exactly at the cropped top.
        assertEquals(0x604030, pixel(screen, box[0] + 1, box[1]));
        assertEquals(0xFFFFFF, pixel(screen, box[0] + 1, box[1] - 1));
    }

    @Test
    public void readFullyWaitsForEveryByteAndAMissingStoreHasNoRecords() throws Exception {
        RecordStoreHelper reader = new RecordStoreHelper();
        // a stream may give fewer bytes at a time than are asked for, as a jar's does
        InputStream trickle = new ByteArrayInputStream(new byte[] {1, 2, 3, 4}) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        };
        // input is private, so reflection swaps in the trickling stream, which yields one byte per
        // read. readFully has to keep reading until all four bytes arrive.
        Field input = RecordStoreHelper.class.getDeclaredField("input");
        input.setAccessible(true);
        input.set(reader, new DataInputStream(trickle));
        byte[] read = new byte[4];
        reader.readFully(read);
        assertArrayEquals(new byte[] {1, 2, 3, 4}, read);
        // A store that does not exist lists no record ids.
        assertEquals(0, RecordStoreHelper.listRecordIds("nostore").length);
    }

    @Test
    public void aGridNarrowerThanAColumnPaintsAndMovesInOneColumn() {
        // Three image items fill a 20 by 64 area, so the grid has one column and KEY_NUM8 moves
        // the selection from 0 to 1.
        PagedList list = new PagedList();
        list.items = new Object[3][2];
        for(int i = 0; i < 3; i++) list.items[i][0] = Painter.images[0];
        list.extent[0] = 20;
        list.extent[1] = 64;
        list.paintContents(Painter.forImage(Painter.createImage(20, 64, 0)));
        list.onKey(Canvas.KEY_NUM8);
        assertEquals(1, list.selected);
    }

    @Test
    public void groundCountsFollowItsCells() {
        // Tier 0 slot 2 has 80 cells: 4 water, 4 of type 8 and 72 plain. setCell moves a single
        // cell's count from type 0 to DIRT and leaves the neighbouring water as it was.
        GameLevel level = world(0, 2);
        assertEquals(80, level.tileTotal);
        assertEquals(4, level.tileCounts[GameLevel.WATER]);
        assertEquals(4, level.tileCounts[8]);
        assertEquals(72, level.tileCounts[0]);
        assertEquals(GameLevel.WATER, level.cellType(0, 1, 1));
        assertEquals(GameLevel.WATER, level.cellType(0, 2, 2));
        assertEquals(0, level.cellType(0, 3, 2));
        level.setCell(3, 2, GameLevel.DIRT);
        assertEquals(GameLevel.DIRT, level.cellType(0, 3, 2));
        assertEquals(GameLevel.WATER, level.cellType(0, 2, 2));
        assertEquals(71, level.tileCounts[0]);
        assertEquals(1, level.tileCounts[GameLevel.DIRT]);
    }

    @Test
    public void exhibitsHaveTheirFenceSignAndAnimals() {
        // Tier 1 slot 3 holds 2 × (12 + 10) = 44 fences of the slot's cellTerrain sprite, two
        // animals, one sprite-28 unit and one sprite-17 unit. Its starting money equals the slot's
        // cellTimes value.
        GameLevel level = world(1, 3);
        int fences = 0, animals = 0;
        for(Animal a = level.firstUnit; a != null; a = a.next) {
            if(a.isFence()) {
                fences++;
                assertEquals(GameLevel.cellTerrain[1][3], a.behavior.index);
            }
            if(a instanceof Animal2) animals++;
        }
        assertEquals(2 * (12 + 10), fences);
        assertEquals(2, animals);
        assertEquals(1, level.types[28]);
        assertEquals(1, level.types[17]);
        assertEquals(GameLevel.cellTimes[1][3], level.money);
        // the units stand in depth order
        for(Animal a = level.firstUnit; a.next != null; a = a.next) assertTrue(a.position[1] <= a.next.position[1]);
    }

    @Test
    public void aTierMapHasASignForEachExhibit() {
        // The tier 2 map has five sprite-28 units. Each sign's cooldown holds its slot, and
        // setting bit 1 << cooldown for each must give 62, bits 1 to 5. The focus unit's cooldown
        // is 1.
        GameLevel level = world(2, 0);
        assertEquals(5, level.types[28]);
        assertEquals(1, level.focusUnit.cooldown);
        int slots = 0;
        for(Animal a = level.firstUnit; a != null; a = a.next) if(a.isSign()) slots |= 1 << a.cooldown;
        assertEquals(62, slots);
    }

    /**
     * Builds a unit of the given sprite at the centre of cell (x, y): flags 1 makes an Animal2,
     * anything else a plain Animal. reset runs only after behavior and position are set, then
     * addUnit links the unit into the level.
     */
    static Animal add(GameLevel level, int sprite, int x, int y) {
        Animal unit = Sprite.instances[sprite].flags == 1 ? new Animal2() : new Animal();
        unit.behavior = Sprite.instances[sprite];
        unit.position[0] = (short)((x << 8) + 128);
        unit.position[1] = (short)((y << 8) + 128);
        unit.reset();
        level.addUnit(unit);
        return unit;
    }

    @Test
    public void anExhibitSurvivesWritingAndReading() throws Exception {
        GameLevel level = world(0, 1);
        // Six units of sprites 9, 16, 21, 25, 0 and 1 go along row 8, columns 2 to 7.
        int[] saved = {9, 16, 21, 25, 0, 1};
        for(int i = 0; i < saved.length; i++) add(level, saved[i], 2 + i, 8);
        Animal2 animal = level.firstAnimal;
        animal.name = "Kiki";
        animal.herdId = 2;
        animal.priority = 3;
        // Stats are 16-bit fractions: 40% is (40 << 16) / 100 = 26214, and the value read back
        // must be 39%, (39 << 16) / 100 = 25559.
        animal.statValues[Animal2.FOOD] = (40 << 16) / 100;
        animal.displayStats[Animal2.CLEAN] = 70;
        animal.statLevels[Animal2.FUN] = 1;
        long due = GameScreen.nowMillis() + 50000;
        animal.statNextTime[Animal2.HEALTH][1] = due;
        // Every fence becomes sprite 18 at frame 4, and types is kept in step so per-sprite counts
        // can be compared after reading.
        for(Animal a = level.firstUnit; a != null; a = a.next) {
            if(a.isFence()) {
                level.types[a.behavior.index]--;
                a.behavior = Sprite.instances[18];
                level.types[18]++;
                a.frameIndex = 4;
            }
        }
        level.money = 4321;
        level.score = 55;
        level.setCell(2, 3, GameLevel.DIRT);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZooMIDlet.writeLevel(level, new DataOutputStream(bytes));
        // the time left is kept in whole seconds, truncated, as it was when written
        long written = GameScreen.nowMillis();

        GameLevel copy = new GameLevel();
        copy.reset();
        Animal.world = copy;
        // read and readEnd bracket the read, bounding the restored due time from both sides.
        long read = GameScreen.nowMillis();
        ZooMIDlet.readLevel(copy, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        long readEnd = GameScreen.nowMillis();
        assertEquals(4321, copy.money);
        assertEquals(55, copy.score);
        // wave comes back equal to the money written.
        assertEquals(4321, copy.wave);
        assertEquals(GameLevel.DIRT, copy.cellType(0, 2, 3));
        assertEquals(1, copy.tileCounts[GameLevel.DIRT]);
        // Tile counts are rebuilt from the cells read: one DIRT and six WATER.
        assertEquals(6, copy.tileCounts[GameLevel.WATER]);
        for(int i = 0; i < 29; i++) assertEquals("sprite " + i, level.types[i], copy.types[i]);
        int fences = 0;
        for(Animal a = copy.firstUnit; a != null; a = a.next) {
            if(a.isFence()) {
                fences++;
                assertEquals(18, a.behavior.index);
                // A fence returns as sprite 18 at frame 4 or 5.
                assertTrue(a.frameIndex == 4 || a.frameIndex == 5);
            } else if(!a.isSign()) {
                // Every unit other than fences and signs must match an original unit with the same
                // sprite and exact position. Mess units come back with flies at 100.
                Animal same = null;
                for(Animal b = level.firstUnit; b != null; b = b.next) {
                    if(b.behavior == a.behavior && b.position[0] == a.position[0] && b.position[1] == a.position[1]) same = b;
                }
                assertNotNull(a.behavior.getName(), same);
                if(a.isPoo()) assertEquals(100, a.flies);
            }
        }
        // 2 × (8 + 8) = 32 fences.
        assertEquals(2 * (8 + 8), fences);
        // Kiki is searched for by name rather than taken as the first animal.
        Animal2 kiki = copy.firstAnimal;
        while(!"Kiki".equals(kiki.name)) kiki = kiki.nextAnimal;
        assertEquals(2, kiki.herdId);
        assertEquals((39 << 16) / 100, kiki.statValues[Animal2.FOOD]);
        assertEquals(70, kiki.displayStats[Animal2.CLEAN]);
        assertEquals(1, kiki.statLevels[Animal2.FUN]);
        long restored = kiki.statNextTime[Animal2.HEALTH][1];
        // The due time was 50000 ms ahead when set and is kept as whole seconds left at writing:
        // 1234 ms later, 48766 becomes 48000. After reading it lies between read plus that amount
        // and readEnd plus 50000.
        assertTrue(restored >= read + (due - written) / 1000 * 1000);
        assertTrue(restored <= readEnd + 50000);
    }

    // lets the world live until a condition holds, at most a number of frames
    interface Until {
        boolean met();
    }

    /**
     * Updates at most frames times, stopping early once the condition holds, and fails if it still
     * does not hold.
     */
    static void live(GameLevel level, int frames, Until until) {
        for(int i = 0; i < frames && !until.met(); i++) level.update();
        assertTrue(until.met());
    }

    @Test
    public void needsFallWithTimeHealthWithNeglect() {
        GameLevel level = world(0, 2);
        Animal2 chimp = level.firstAnimal;
        // Zeroing every stat's next time makes all of them due. One act lowers food and energy to
        // 99 while health stays at 100.
        for(int s = 0; s < Animal2.STATS; s++) chimp.statNextTime[s][0] = 0;
        chimp.act();
        assertEquals(99, chimp.displayStats[Animal2.FOOD]);
        assertEquals(99, chimp.displayStats[Animal2.ENERGY]);
        assertEquals(100, chimp.displayStats[Animal2.HEALTH]);
        // Cutting food by 90 percent puts its level at 2, and the next health check then lowers
        // health to 99.
        chimp.change(Animal2.FOOD, -90 * Animal2.ONE);
        assertEquals(2, chimp.statLevels[Animal2.FOOD]);
        chimp.statNextTime[Animal2.HEALTH][0] = 0;
        chimp.act();
        assertEquals(99, chimp.displayStats[Animal2.HEALTH]);
    }

    @Test
    public void eachLowNeedIsMet() {
        final GameLevel level = world(0, 2);
        final Animal2 chimp = level.firstAnimal;
        // hungry: it eats its fill of the fruit, then makes a mess, which dirties plain ground:
        // all of it is plain until then, wherever the chimpanzee wanders
        for(int c = 0; c < level.tileTotal; c++) level.setCell(c % 10, c / 10, 0);
        // The fruit is the first unit of sprite 26. Each phase below lowers one need, zeroes
        // countdown, waits up to 400 frames for the matching action, then checks its result.
        Animal fruit = level.firstUnit;
        while(fruit.behavior.index != 26) fruit = fruit.next;
        chimp.change(Animal2.FOOD, -70 * Animal2.ONE);
        chimp.countdown = 0;
        live(level, 400, new Until() { public boolean met() { return chimp.percent(Animal2.FOOD) == 100; } });
        // Eating leaves the fruit's cooldown below 3.
        assertTrue(fruit.cooldown < 3);
        // The mess is a sprite-0 unit and turns one plain cell to DIRT.
        live(level, 400, new Until() { public boolean met() { return level.types[0] == 1; } });
        assertEquals(1, level.tileCounts[GameLevel.DIRT]);
        // The loop above made all ground plain, so four water cells at (1, 1) to (2, 2) are put
        // back for the bath.
        for(int c = 0; c < 4; c++) level.setCell(1 + c % 2, 1 + c / 2, GameLevel.WATER);
        // dirty: it bathes
        chimp.change(Animal2.CLEAN, -70 * Animal2.ONE);
        chimp.countdown = 0;
        live(level, 400, new Until() { public boolean met() { return chimp.pose == Animal2.BATHE; } });
        live(level, 100, new Until() { public boolean met() { return chimp.percent(Animal2.CLEAN) == 100; } });
        // bored: it plays with the ball and kicks it along
        Animal ball = level.firstUnit;
        while(ball.behavior.index != 21) ball = ball.next;
        // The ball's position is copied before play so any kick shows as a change.
        final short[] at = {ball.position[0], ball.position[1]};
        final Animal kicked = ball;
        chimp.change(Animal2.FUN, -70 * Animal2.ONE);
        chimp.countdown = 0;
        live(level, 400, new Until() { public boolean met() { return chimp.pose == Animal2.PLAY; } });
        live(level, 100, new Until() { public boolean met() { return kicked.position[0] != at[0] || kicked.position[1] != at[1]; } });
        // tired: it sleeps until rested
        chimp.change(Animal2.ENERGY, -80 * Animal2.ONE);
        chimp.countdown = 0;
        live(level, 400, new Until() { public boolean met() { return chimp.pose == Animal2.SLEEP && chimp.asleep; } });
        live(level, 200, new Until() { public boolean met() { return chimp.pose != Animal2.SLEEP; } });
        // It wakes only with energy back at 100.
        assertEquals(100, chimp.percent(Animal2.ENERGY));
    }

    @Test
    public void visitorsPayForAppealAtTheRating() {
        GameLevel level = world(0, 2);
        // two chimpanzees (6 each), small rocks (1), a ball (3)
        level.score = level.rate();
        assertEquals(100, level.score);
        // Appeal 16 × score 100 / 10 gives income 160.
        assertEquals(16 * 100 / 10, level.income());
        // Eight DIRT cells leave 72 of 80 plain, and fences at frame 2 cost 10, so the rating is
        // 100 × 72 / 80 − 10 = 80. With one animal's fun down 50, it is 95 × 72 / 80 − 10 = 75.
        for(int x = 0; x < 8; x++) level.setCell(x, 0, GameLevel.DIRT);
        for(Animal a = level.firstUnit; a != null; a = a.next) if(a.isFence()) a.frameIndex = 2;
        assertEquals(100 * 72 / 80 - 5 * 2, level.rate());
        level.firstAnimal.change(Animal2.FUN, -50 * Animal2.ONE);
        assertEquals(95 * 72 / 80 - 10, level.rate());
    }

    @Test
    public void herdsFollowTheirFirstAndHuntersScareOthers() {
        GameLevel level = world(1, 3);
        // A giraffe (sprite 4) and a tiger (sprite 1) join the slot's two animals. One
        // reactToNeighbor(null) pass gives each animal but the giraffe a partner in its own herd,
        // with exactly one of them leading at priority 0.
        Animal2 giraffe = (Animal2)add(level, 4, 2, 2);
        add(level, 1, 3, 3);
        for(Animal2 a = level.firstAnimal; a != null; a = a.nextAnimal) a.reactToNeighbor(null);
        assertNull(giraffe.partner);
        int leaders = 0;
        for(Animal2 a = level.firstAnimal; a != null; a = a.nextAnimal) {
            if(a != giraffe && a.priority == 0) leaders++;
            if(a != giraffe) assertEquals(a.herdId, ((Animal2)a.partner).herdId);
        }
        assertEquals(1, leaders);
        Animal2 tiger = level.firstAnimal;
        giraffe.change(Animal2.FUN, -10 * Animal2.ONE);
        long scared = GameScreen.nowMillis();
        // Near the tiger the giraffe is scared: fun goes from 90 to 85 and its next fun time moves
        // at least 10000 ms on. The tiger meeting its own partner gains fun from 90 to 91 instead
        // and is not scared.
        giraffe.reactToNeighbor(tiger);
        assertTrue(giraffe.scared);
        assertEquals(85, giraffe.percent(Animal2.FUN));
        assertTrue(giraffe.statNextTime[Animal2.FUN][1] >= scared + 10000);
        tiger.change(Animal2.FUN, -10 * Animal2.ONE);
        tiger.reactToNeighbor(tiger.partner);
        assertEquals(91, tiger.percent(Animal2.FUN));
        assertFalse(tiger.scared);
    }

    @Test
    public void aRecordedPictureIsReadBack() throws Exception {
        GameLevel level = world(0, 2);
        Animal2 chimp = level.firstAnimal;
        // Sleep, long healing and a happy mood go into the record. Reading it back must give flags
        // with bits 1 and 8 set and three mood entries.
        chimp.asleep = true;
        chimp.healedUntil = Long.MAX_VALUE;
        chimp.showMood(Animal2.HAPPY);
        chimp.updateMoods();
        // record writes photo 5 and must return a positive value.
        assertTrue(level.record("photostore", 5, chimp) > 0);
        DetailScreen screen = new DetailScreen();
        screen.reader = new RecordStoreHelper();
        assertTrue(screen.reader.readRecord("photostore", 5));
        screen.load();
        assertEquals(chimp.behavior, screen.preview);
        short[] unit = (short[])Phone.field(screen, "unit");
        // The unit is placed at the centre column, three quarters down the picture.
        assertEquals(DetailScreen.WIDTH / 2, unit[0]);
        assertEquals(DetailScreen.HEIGHT * 3 / 4, unit[1]);
        assertEquals(3, ((short[])Phone.field(screen, "moods")).length);
        assertEquals(1 | 8, ((Integer)Phone.field(screen, "flags")).intValue() & (1 | 8));
        // ground[0] is the cell three columns left and three rows up from the animal, relative to
        // the origin. Off the level it is −1, and plain ground (type 0) is stored as the low
        // nibble of groundTypes[0].
        byte[] ground = (byte[])Phone.field(screen, "ground");
        int x = (chimp.position[0] >> 8) - 3 - level.originOffsets[0];
        int y = (chimp.position[1] >> 8) - 3 - level.originOffsets[1];
        int type = x < 0 || y < 0 ? -1 : level.cellType(0, x, y);
        assertEquals(type == 0 ? GameLevel.lowNibble(level.groundTypes[0]) : type, ground[0]);
        screen.preview.release();
    }

    @Test
    public void findCellTellsWhereAUnitMayStand() {
        GameLevel level = world(0, 1);
        short[] p = new short[2];
        // toScreen converts an 8.8 fixed-point cell position to screen pixels. One pixel inside
        // it, findCell gives 0 at cell (2, 2) and 1 at cell (12, 2).
        level.toScreen(p, new short[] {(short)(2 << 8), (short)(2 << 8)});
        assertEquals(0, level.findCell(p[0] + 1, p[1] + 1, 1));
        level.toScreen(p, new short[] {(short)(12 << 8), (short)(2 << 8)});
        assertEquals(1, level.findCell(p[0] + 1, p[1] + 1, 1));
    }

    @Test
    public void menusHoldEveryItemTypeTheyHandle() {
        // For each of the 9 states, every item's text must exist. Types below 29 appear only in
        // states 0 to 6, and types 29 and up only in states 7 and 8.
        MenuScreen menu = new MenuScreen();
        int types = 0;
        long worldTypes = 0;
        for(int state = 0; state < 9; state++) {
            menu.setState(state);
            for(int i = 0; i < menu.itemTypes.length; i++) {
                assertNotNull(GameResources.getString(menu.textIds[i]));
                // Types below 29 fit an int mask; the rest need a long.
                if(menu.itemTypes[i] < 29) types |= 1 << menu.itemTypes[i];
                else worldTypes |= 1L << menu.itemTypes[i];
                assertEquals(state >= 7, menu.itemTypes[i] >= 29);
            }
        }
        // 1-4 and 6 open menus, 9 and 11-28 act
        assertEquals(0x1ffffa5e, types);
        // World types cover exactly 29 to 43.
        assertEquals(0xfffe0000000L, worldTypes);
    }
}
