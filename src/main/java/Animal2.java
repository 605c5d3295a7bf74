/**
 * An animal: a unit that walks about, with needs and moods. Its needs fall
 * with time and rise while it eats, bathes, plays or sleeps; what it does
 * next follows the lowest of them.
 */
public final class Animal2 extends Animal {
    // needs: food, cleanliness, health, fun, energy
    public static final int FOOD = 0, CLEAN = 1, HEALTH = 2, FUN = 3, ENERGY = 4, STATS = 5;

    // what it does, also the animation of its sprite
    public static final int STAND = 0, WALK = 1, EAT = 2, SLEEP = 3, PLAY = 4, BATHE = 5;

    // moods shown above it (GameResources.groupIndexes)
    public static final int LOVE = 0, SAD = 1, HUNGRY = 2, DIRTY = 3, ILL = 4, HAPPY = 5, BORED = 6;

    // one percent of a need, 16.16 fixed point
    public static final int ONE = (1 << 16) / 100;

    // milliseconds for a need to fall by one percent
    private static final int[] FALL = {1500, 2500, 2000, 2000, 2500};

    // the mood a low need shows (energy: none, it sleeps)
    private static final int[] LOW_MOOD = {HUNGRY, DIRTY, ILL, BORED, -1};

    /**
     * The herd it belongs to is its sprite's index, so one species is one herd.
     */
    public byte herdId;
    /**
     * This is how many of its herd come before it in the animal list. 0 leads, and any other
     * follows its partner in wander.
     */
    public byte priority;
    // per need: 0 fine, 1 low (under half), 2 critical (under a fifth)
    public byte[] statLevels = new byte[STATS];
    /**
     * These are percent copies of statValues for the screens. prevDisplayStats is the copy
     * GameLevel makes each hour, so the info screen can show the change.
     */
    public byte[] displayStats = new byte[STATS];
    public byte[] prevDisplayStats = new byte[STATS];
    // 16.16 fixed point, 1.0 is 100 percent
    public int[] statValues = new int[STATS];
    // per need: the time of its next fall, and until when it falls twice as fast
    public long[][] statNextTime = new long[STATS][2];
    /**
     * This links the world's list of animals, kept apart from its list of all units.
     */
    public Animal2 nextAnimal;

    // the cell it walks to, 8.8 fixed point
    private short[] goal = new short[2];
    // frames until it makes a mess, after eating
    private int digest;

    public void reset() {
        super.reset();
        // A name given before is kept over a reset.
        if(name == null) name = behavior.getName();
        herdId = (byte)behavior.index;
        for(int s = 0; s < STATS; s++) {
            statValues[s] = 1 << 16;
            displayStats[s] = prevDisplayStats[s] = 100;
        }
        pose = STAND;
        // It decides what to do on its first act.
        countdown = 1;
    }

    public final int percent(int stat) {
        // This rounds to the nearest percent. ONE is 655, so a full need of 65536 shows 100, and
        // one that has fallen 100 times by ONE keeps 36 and shows 0.
        return statValues[stat] * 100 + 32768 >> 16;
    }

    // changes a need; a need that gets low shows its mood, a critical one sadness
    public final void change(int stat, int delta) {
        int v = statValues[stat] + delta;
        // The need is kept between 0 and 1.0.
        statValues[stat] = v < 0 ? 0 : (v > 1 << 16 ? 1 << 16 : v);
        int p = percent(stat);
        displayStats[stat] = (byte)p;
        int level = p < 20 ? 2 : (p < 50 ? 1 : 0);
        // Only a rising level shows a mood, so a need that stays low shows it once. The level is
        // stored even when it falls, so a later drop shows it again.
        if(level > statLevels[stat] && world.kind != GameLevel.MENU) {
            if(LOW_MOOD[stat] >= 0) showMood(LOW_MOOD[stat]);
            if(level == 2) mood(SAD, 3);
        }
        statLevels[stat] = (byte)level;
    }

    // shows a mood once, with its tune
    private final void mood(int type, int tune) {
        // A mood already shown is not shown again, and none is shown on the menu's background.
        if(hasMood(type) || world.mode == GameLevel.MENU) return;
        showMood(type);
        if(world.display.currentScreen == world) GameResources.playMidi(tune);
    }

    public void act() {
        // A unit held by the player's hand is active and does nothing until it is placed.
        if(active) return;
        flush();
        if(world.kind != GameLevel.MENU) live();
        // Walking and the other poses set a countdown of 10000, so a new choice comes only when
        // they end it themselves.
        if(--countdown <= 0) decide();
        if(pose == WALK) {
            if(step()) arrive();
        } else if(pose != STAND) {
            meet();
        }
        animate();
        flush();
    }

    // the needs fall with time; dirt and bad company make them fall faster
    private final void live() {
        long now = GameScreen.nowMillis();
        for(int s = 0; s < STATS; s++) {
            if(now < statNextTime[s][0]) continue;
            int fall = FALL[s];
            // The fall time is halved for fun without a partner, for cleanliness on dirty ground,
            // and for any need in its fast window. Food then falls every 750 ms instead of 1500.
            if(s == FUN && partner == null || s == CLEAN && standsOn() == GameLevel.DIRT || now < statNextTime[s][1]) fall >>= 1;
            // The next fall is counted from now, so time the world did not run is not made up.
            statNextTime[s][0] = now + fall;
            // Health falls only once food or cleanliness is down to about 15 percent. Its timer
            // still moves on.
            if(s == HEALTH && statValues[FOOD] > 15 * ONE && statValues[CLEAN] > 15 * ONE) continue;
            // Energy does not fall while it sleeps, nor food while it eats.
            if(s == ENERGY && pose == SLEEP || s == FOOD && pose == EAT) continue;
            change(s, -ONE);
        }
        flies = (short)(percent(CLEAN) < 30 ? 100 : 0);
        // This is the countdown set after a meal. The mess comes once, when it reaches zero.
        if(digest > 0 && --digest == 0) world.makeMess(this);
        // Neighbours are looked for every 25 ticks. 125 is a multiple of 25, so the check below
        // always has them.
        Animal2 near = tick % 25 == 0 ? neighbour() : null;
        if(near != null) reactToNeighbor(near);
        if(tick % 125 == 0) {
            // Energy is not asked for happiness.
            if(percent(FOOD) > 80 && percent(CLEAN) > 80 && percent(HEALTH) > 80 && percent(FUN) > 80) {
                if(percent(FUN) > 95 && partner != null && near == partner) {
                    mood(LOVE, 9);
                    world.gain(GameLevel.LOVE, this);
                }
                else mood(HAPPY, percent(FUN) > 95 ? 2 : 1);
            }
        }
    }

    // the ground type of its cell
    private final int standsOn() {
        return world.cellType(0, (position[0] >> 8) - world.originOffsets[0], (position[1] >> 8) - world.originOffsets[1]);
    }

    // another animal on a cell next to its own
    private final Animal2 neighbour() {
        for(Animal2 a = world.firstAnimal; a != null; a = a.nextAnimal) {
            int dx = (a.position[0] >> 8) - (position[0] >> 8);
            int dy = (a.position[1] >> 8) - (position[1] >> 8);
            // It skips itself and returns the first animal of the list on its own cell or any of
            // the eight round it.
            if(a != this && dx >= -1 && dx <= 1 && dy >= -1 && dy <= 1) return a;
        }
        return null;
    }

    // what to do next: the lowest need first
    private final void decide() {
        scared = false;
        asleep = false;
        target = null;
        if(world.kind != GameLevel.MENU) {
            // Sleep comes before the lowest need. It lasts till energy is full, when meet ends it.
            if(percent(ENERGY) < 25) {
                pose = SLEEP;
                asleep = true;
                countdown = 10000;
                return;
            }
            // Food comes first, then cleanliness, then fun. When nothing to seek is found the next
            // need is tried, and at last it wanders.
            if(percent(FOOD) < 40 && seek(behavior.getOffset(1))) return;
            if(percent(CLEAN) < 40 && seekWater()) return;
            if(percent(FUN) < 40 && seek(-1)) return;
        }
        wander();
    }

    // walks to the nearest food of its kind (a sprite index), or to a toy (-1)
    private final boolean seek(int kind) {
        // The distance is in 8.8 units, with both axes added.
        int best = Integer.MAX_VALUE;
        for(Animal unit = world.firstUnit; unit != null; unit = unit.next) {
            if(kind < 0 ? unit.isToy() : unit.behavior.index == kind) {
                int d = Math.abs(unit.position[0] - position[0]) + Math.abs(unit.position[1] - position[1]);
                if(d < best) {
                    best = d;
                    target = unit;
                }
            }
        }
        // decide cleared the target, so a target still null means none was found.
        if(target == null) return false;
        walkTo(target.position[0] >> 8, target.position[1] >> 8);
        return true;
    }

    // walks to the nearest water of the ground
    private final boolean seekWater() {
        // The ground's size is in gridInfo: the high nibble is columns less one, the low nibble
        // rows less one, so 0x65 is 7 by 6.
        int cols = GameLevel.highNibble(world.gridInfo[0]) + 1;
        int rows = GameLevel.lowNibble(world.gridInfo[0]) + 1;
        int cx = (position[0] >> 8) - world.originOffsets[0];
        int cy = (position[1] >> 8) - world.originOffsets[1];
        int best = Integer.MAX_VALUE;
        for(int y = 0; y < rows; y++) {
            for(int x = 0; x < cols; x++) {
                int d = Math.abs(x - cx) + Math.abs(y - cy);
                // Of equally near cells, the first in row order wins.
                if(d < best && world.cellType(0, x, y) == GameLevel.WATER) {
                    best = d;
                    // For now the goal holds the cell; walkTo writes it as 8.8.
                    goal[0] = (short)x;
                    goal[1] = (short)y;
                }
            }
        }
        if(best == Integer.MAX_VALUE) return false;
        walkTo(goal[0] + world.originOffsets[0], goal[1] + world.originOffsets[1]);
        return true;
    }

    // walks to a cell of the ground; one that follows its herd keeps near the first of it
    private final void wander() {
        int cols = GameLevel.highNibble(world.gridInfo[0]) + 1;
        int rows = GameLevel.lowNibble(world.gridInfo[0]) + 1;
        int x = world.originOffsets[0] + ZooMIDlet.randomInt(cols);
        int y = world.originOffsets[1] + ZooMIDlet.randomInt(rows);
        // A follower goes near its partner half the time, and otherwise to any cell.
        if(priority > 0 && partner != null && ZooMIDlet.randomInt(2) == 0) {
            x = Math.min(Math.max((partner.position[0] >> 8) + ZooMIDlet.randomInt(3) - 1, world.originOffsets[0]), world.originOffsets[0] + cols - 1);
            y = Math.min(Math.max((partner.position[1] >> 8) + ZooMIDlet.randomInt(3) - 1, world.originOffsets[1]), world.originOffsets[1] + rows - 1);
        }
        walkTo(x, y);
    }

    private final void walkTo(int x, int y) {
        // This is the middle of the cell, so cell 3 is 3 * 256 + 128 = 896.
        goal[0] = (short)((x << 8) + 128);
        goal[1] = (short)((y << 8) + 128);
        pose = WALK;
        countdown = 10000;
    }

    // a step towards the goal; true when there
    private final boolean step() {
        int speed = behavior.getOffset(2);
        int dx = goal[0] - position[0];
        int dy = goal[1] - position[1];
        // Facing is kept when it moves only up or down.
        if(dx != 0) facingRight = dx > 0;
        // A step never goes past the goal, so the equality test below is met exactly.
        position[0] += dx > speed ? speed : (dx < -speed ? -speed : dx);
        position[1] += dy > speed ? speed : (dy < -speed ? -speed : dy);
        return position[0] == goal[0] && position[1] == goal[1];
    }

    // there: eats the food, plays with the toy, bathes in the water, or stands a while
    private final void arrive() {
        countdown = 10000;
        // The target may have been eaten up or taken away while it walked.
        if(target != null && world.contains(target)) {
            pose = (byte)(target.isToy() ? PLAY : EAT);
        } else if(standsOn() == GameLevel.WATER && percent(CLEAN) < 100) {
            pose = BATHE;
        } else {
            pose = STAND;
            countdown = 20 + ZooMIDlet.randomInt(40);
        }
    }

    // a frame of eating, playing, bathing or sleeping
    private final void meet() {
        if(target != null && !world.contains(target)) target = null;
        // STAND and WALK never come here, so any other pose is sleep.
        int stat = pose == EAT ? FOOD : (pose == PLAY ? FUN : (pose == BATHE ? CLEAN : ENERGY));
        // Sleep gives back 1 percent a frame, the rest 2.
        change(stat, pose == SLEEP ? ONE : 2 * ONE);
        if(pose == BATHE) bathedUntil = GameScreen.nowMillis() + 500;
        // A bite or a kick happens every 16 ticks.
        if(target != null && (tick & 15) == 0) {
            // A food's cooldown is its bites left, as set by GameLevel.insertUnit.
            if(pose == EAT && --target.cooldown <= 0) {
                world.removeUnit(target);
                target = null;
            } else if(pose == PLAY) {
                // kicks the toy along
                target.flush();
                // 48 in 8.8 is 3 pixels, so a kick moves the toy up to 3 pixels each way.
                target.tryMoveTo(target.position[0] + ZooMIDlet.randomInt(97) - 48, target.position[1] + ZooMIDlet.randomInt(97) - 48);
                world.keepOnGround(target.position);
            }
        }
        // It stops when the need is full, or when the food or toy is gone. A countdown of 0 makes
        // it decide on the next act.
        if(statValues[stat] == 1 << 16 || target == null && (pose == EAT || pose == PLAY)) {
            if(pose == EAT) digest = 100 + ZooMIDlet.randomInt(100);
            countdown = 0;
        }
    }

    // the frame of the animation of what it does
    private final void animate() {
        byte[] frames = behavior.getFrameImageData(pose);
        byte[] ticks = behavior.getFrameMaskData(pose);
        int total = 0;
        // The durations must add up to more than zero.
        for(int i = 0; i < ticks.length; i++) total += ticks[i];
        int t = tick % total;
        int i = 0;
        while(t >= ticks[i]) t -= ticks[i++];
        action = frames[i];
    }

    // null: finds its place in its herd; else meets another animal
    public final void reactToNeighbor(Animal other) {
        if(other == null) {
            // its herd is its species here: the first of it in the world leads, the others follow
            partner = null;
            priority = 0;
            boolean ahead = true;
            // The list is newest first, since GameLevel.insertUnit puts new animals at its head,
            // so the newest of a herd leads.
            for(Animal2 a = world.firstAnimal; a != null; a = a.nextAnimal) {
                if(a == this) {
                    ahead = false;
                } else if(a.herdId == herdId) {
                    // Its partner is the first other member of its herd in the list, whether ahead
                    // of it or behind.
                    if(partner == null) partner = a;
                    if(ahead) priority++;
                }
            }
            return;
        }
        Animal2 animal = (Animal2)other;
        if(animal.herdId == herdId) {
            change(FUN, ONE);
        } else if(animal.behavior.getOffset(1) == 25 && behavior.getOffset(1) != 25) {
            // a hunter next to it scares it
            scared = true;
            change(FUN, -5 * ONE);
            // Fun falls twice as fast for ten seconds.
            statNextTime[FUN][1] = GameScreen.nowMillis() + 10000;
        }
    }
}
