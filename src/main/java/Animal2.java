/**
 * An animal: a unit that walks about, with needs and moods.
 */
public final class Animal2 extends Animal {
    // needs, in percent: food, cleanliness, health, fun, energy
    public static final int FOOD = 0, CLEAN = 1, HEALTH = 2, FUN = 3, ENERGY = 4, STATS = 5;

    // what it does, also the animation of its sprite
    public static final int STAND = 0, WALK = 1, EAT = 2, SLEEP = 3, PLAY = 4, BATHE = 5;

    public byte herdId;
    public byte priority;
    public byte[] statLevels = new byte[STATS];
    public byte[] displayStats = new byte[STATS];
    public byte[] prevDisplayStats = new byte[STATS];
    // 16.16 fixed point, 1.0 is 100 percent
    public int[] statValues = new int[STATS];
    // per need: the time of its next fall, and until when it is being met
    public long[][] statNextTime = new long[STATS][2];
    public Animal2 prevActor;

    // the cell it walks to, 8.8 fixed point
    private short[] goal = new short[2];

    public void reset() {
        super.reset();
        if(name == null) name = behavior.getName();
        for(int s = 0; s < STATS; s++) {
            statValues[s] = 1 << 16;
            displayStats[s] = prevDisplayStats[s] = 100;
        }
        pose = STAND;
        countdown = 1;
    }

    public void act() {
        if(active) return;
        flush();
        if(--countdown <= 0) wander();
        if(pose == WALK) step();
        animate();
        flush();
    }

    // walks to a cell of the ground
    private final void wander() {
        GameLevel level = world;
        int cols = GameLevel.highNibble(level.gridInfo[0]) + 1;
        int rows = GameLevel.lowNibble(level.gridInfo[0]) + 1;
        goal[0] = (short)((level.originOffsets[0] + ZooMIDlet.randomInt(cols) << 8) + 128);
        goal[1] = (short)((level.originOffsets[1] + ZooMIDlet.randomInt(rows) << 8) + 128);
        pose = WALK;
        countdown = 1000;
    }

    // a step towards the goal; there it stands a while
    private final void step() {
        int speed = behavior.getOffset(2);
        int dx = goal[0] - position[0];
        int dy = goal[1] - position[1];
        if(dx == 0 && dy == 0) {
            pose = STAND;
            countdown = 20 + ZooMIDlet.randomInt(40);
            return;
        }
        if(dx != 0) facingRight = dx > 0;
        position[0] += dx > speed ? speed : (dx < -speed ? -speed : dx);
        position[1] += dy > speed ? speed : (dy < -speed ? -speed : dy);
    }

    // the frame of the animation of what it does
    private final void animate() {
        byte[] frames = behavior.getFrameImageData(pose);
        byte[] ticks = behavior.getFrameMaskData(pose);
        int total = 0;
        for(int i = 0; i < ticks.length; i++) total += ticks[i];
        int t = tick % total;
        int i = 0;
        while(t >= ticks[i]) t -= ticks[i++];
        action = frames[i];
    }

    public final void reactToNeighbor(Animal other) {
    }
}
