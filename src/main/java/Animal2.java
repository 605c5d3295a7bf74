/**
 * An animal: an Animal with needs.
 */
public final class Animal2 extends Animal {
    public byte herdId;
    public byte priority;
    public byte[] statLevels = new byte[4];
    public byte[] displayStats = new byte[4];
    public byte[] prevDisplayStats = new byte[4];
    public int[] statValues = new int[4];
    public long[][] statNextTime = new long[4][1];
    public Animal2 prevActor;

    public final void reactToNeighbor(Animal other) {
    }
}
