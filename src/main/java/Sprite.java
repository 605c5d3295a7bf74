/*
 * Loads sprites from named resources opened through RecordStoreHelper. load reads only a header: a
 * byte block that is discarded, a table of int offsets, the raw bytes of a whole image and a
 * six-short default bounds record. On the first reference, acquire reopens the resource; loadData
 * then skips that header by setting the static loaded flag and reads the sprite-sheet image, the
 * frame table and the per-frame byte data. release drops that data when the count returns to zero.
 * draw takes a non-negative frame from the eight-short frame table records, or a negative frame
 * for the whole raw image or a red- or blue-tinted copy held in two static one-entry caches. A
 * sprite constructed by readSprite takes the next spriteCount as its index and registers in
 * instances, and a failed load still uses up an index.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Sprite {
    /**
     * Shared output of computeBounds; each call overwrites it, so callers must use or copy the
     * result before the next call.
     */
    private static short[] boundsBuffer;
    private static DataInputStream stream;
    private Object image;
    /**
     * Eight shorts per frame: left, top, width, height, x and y offsets, then the source x and y
     * in the sheet image.
     */
    private short[] frameTable;
    /**
     * Per frame, either null for an empty frame or two byte arrays returned by getFrameImageData
     * and getFrameMaskData.
     */
    private byte[][][] frameData;
    private int[] offsets;
    private byte[] rawData;
    private byte[] nameBytes;
    public byte flags;
    /**
     * Number of outstanding acquire calls; the sheet image and frame data exist only while it is
     * above zero.
     */
    private short refCount;
    // while set, the read helpers skip their data and return null
    private static boolean loaded;
    /**
     * Same first six fields as a frame table record, used when draw gets a negative frame.
     */
    private short[] frameBounds;
    private Object cachedObject;
    private static Object[] objectCache;
    private static Sprite[] loadedSprites;
    public static final int[] resourceIds;
    public static Sprite[] instances;
    /**
     * Assigned from the counter before the constructor body runs, so each new sprite takes the
     * next slot in instances and resourceIds, and the index must stay below 29.
     */
    public int index = spriteCount++;
    public static int spriteCount;

    private Sprite() {
        instances[(this.index)] = this;
    }

    private static final byte[] readBlock() throws IOException {
        if (loaded) {
            // Skipping consumes exactly the length-prefixed bytes, so the stream stays aligned for
            // the next field.
            stream.skip(stream.readInt());
            return null;
        }
        int len = stream.readInt();
        if (len == 0) {
            return null;
        }
        byte[] data = new byte[len];
        stream.readFully(data);
        return data;
    }

    private static final short[] readShortArray() throws IOException {
        short count = stream.readShort();
        if (count == 0) {
            return null;
        }
        if (loaded) {
            // Skips count shorts of two bytes each; a zero count has already returned without
            // skipping anything.
            stream.skip(count << 1);
            return null;
        }
        short[] data = new short[count];
        for (int i = 0; i < count; ++i) {
            data[i] = stream.readShort();
        }
        return data;
    }

    private static final int[] readIntArray() throws IOException {
        short count = stream.readShort();
        if (count == 0) {
            return null;
        }
        if (loaded) {
            stream.skip(count << 2);
            return null;
        }
        int[] data = new int[count];
        for (int i = 0; i < count; ++i) {
            data[i] = stream.readInt();
        }
        return data;
    }

    private static final byte[][][] readFrameData() throws IOException {
        short frameCount = stream.readShort();
        byte[][][] data = new byte[frameCount][][];
        for (int i = 0; i < frameCount; ++i) {
            short frameSize = stream.readShort();
            // Frames with a zero size read nothing more, so their entry stays null and hasFrame
            // reports false.
            if (frameSize == 0) continue;
            data[i] = new byte[2][];
            for (int j = 0; j < 2; ++j) {
                byte len = stream.readByte();
                if (len == 0) continue;
                data[i][j] = new byte[len];
                for (int k = 0; k < len; ++k) {
                    data[i][j][k] = stream.readByte();
                }
            }
        }
        return data;
    }

    private static final byte[] readByteArray() throws IOException {
        if (loaded) {
            stream.skip(stream.readByte());
            return null;
        }
        byte[] data = new byte[stream.readByte()];
        stream.readFully(data);
        return data;
    }

    private final void loadData() throws IOException {
        // Reads past the header fields that load already kept, in the same order readSprite reads
        // them, without allocating them again.
        loaded = true;
        
        readByteArray();
        readIntArray();
        readBlock();
        readShortArray();
        loaded = false;
        if (rawData != null) {
            // Decodes the raw image ahead of time so getFrameObject(0) can reuse it while the
            // sprite is acquired.
            this.cachedObject = Painter.createImage(rawData, 0, rawData.length);
        }
        byte[] data = Sprite.readBlock();
        if (data != null) {
            this.image = Painter.createImage(data, 0, data.length);
        }
        this.frameTable = readShortArray();
        this.frameData = Sprite.readFrameData();
    }

    private static final Sprite readSprite() throws IOException {
        Sprite sprite = new Sprite();
        // the leading byte-prefixed block is read but not kept
        Sprite.readByteArray();
        sprite.offsets = Sprite.readIntArray();
        sprite.rawData = Sprite.readBlock();
        sprite.frameBounds = Sprite.readShortArray();
        return sprite;
    }

    private static final boolean openStream(String name) {
        stream = RecordStoreHelper.openResource(name);
        return stream != null;
    }

    public static final Sprite load(String name, int flags) throws IOException {
        Sprite sprite;
        if (name == null || !Sprite.openStream(name)) {
            // A skipped or missing resource still uses up an index, so later sprites keep the same
            // positions in resourceIds.
            ++spriteCount;
            return null;
        }
        sprite = Sprite.readSprite();
        // The name is kept so acquire can reopen the same resource later.
        sprite.nameBytes = name.getBytes();
        sprite.flags = (byte) flags;
        stream.close();
        stream = null;
        return sprite;
    }

    public final int getOffset(int index) {
        return this.offsets[index];
    }

    public final String getName() {
        return GameResources.getString(resourceIds[(this.index)]);
    }

    public final boolean hasFrame(int frame) {
        return this.frameData[frame] != null;
    }

    public final byte[] getFrameImageData(int frame) {
        return this.frameData[frame][0];
    }

    public final byte[] getFrameMaskData(int frame) {
        return this.frameData[frame][1];
    }

    public final Object getFrameObject(int frame) {
        switch (frame) {
            case 0: {
                // When the sprite is not acquired, a new image is decoded on every call and not
                // cached, because release would not clear the cache.
                if (this.refCount == 0) {
                    return Painter.createImage(this.rawData, 0, this.rawData.length);
                }
                if (this.cachedObject == null) {
                    this.cachedObject = Painter.createImage(this.rawData, 0, this.rawData.length);
                }
                return this.cachedObject;
            }
            case 1: {
                // One red-tinted image is cached for whichever sprite asked last; on failure the
                // untinted image is used and the owner is not recorded, so the next call tries
                // again.
                if (loadedSprites[0] != this) {
                    try {
                        byte[] tinted = GameResources.tintRed(this.rawData);
                        Sprite.objectCache[0] = Painter.createImage(tinted, 0, tinted.length);
                        Sprite.loadedSprites[0] = this;
                    }
                    catch (Exception e) {
                        Sprite.objectCache[0] = this.getFrameObject(0);
                    }
                }
                return Sprite.objectCache[0];
            }
        }
        // Any frame other than 0 and 1 falls through to the single blue-tinted cache entry, which
        // follows the same rules as the red one.
        if (loadedSprites[1] != this) {
            try {
                byte[] tinted = GameResources.tintBlue(this.rawData);
                Sprite.objectCache[1] = Painter.createImage(tinted, 0, tinted.length);
                Sprite.loadedSprites[1] = this;
            }
            catch (Exception e) {
                Sprite.objectCache[1] = this.getFrameObject(0);
            }
        }
        return Sprite.objectCache[1];
    }

    public final void acquire() throws IOException {
        // Only the first reference opens the resource; the resource must still exist, or an
        // IOException is thrown.
        if (++this.refCount == 1) {
            if (!Sprite.openStream(new String(this.nameBytes))) {
                throw new IOException();
            }
            this.loadData();
            stream.close();
            stream = null;
        }
    }

    public final void release() {
        // Data is dropped only when the last reference is released, while the header fields from
        // load stay in place.
        if (--this.refCount == 0) {
            this.image = null;
            this.frameTable = null;
            this.frameData = null;
            this.cachedObject = null;
        }
    }

    public final short[] computeBounds(int frame, int x, int y, int cropTop) {
        short frameLeft;
        short frameTop;
        short frameWidth;
        short frameHeight;
        short offsetX;
        short offsetY;
        if (frame >= 0) {
            int idx = frame << 3;
            frameLeft = this.frameTable[idx + 0];
            frameTop = this.frameTable[idx + 1];
            frameWidth = this.frameTable[idx + 2];
            frameHeight = this.frameTable[idx + 3];
            offsetX = this.frameTable[idx + 4];
            offsetY = this.frameTable[idx + 5];
        } else {
            frameLeft = this.frameBounds[0];
            frameTop = this.frameBounds[1];
            frameWidth = this.frameBounds[2];
            frameHeight = this.frameBounds[3];
            offsetX = this.frameBounds[4];
            offsetY = this.frameBounds[5];
        }
        // The x and y offsets are halved before use; for example, x 100, offset 40 and frame left
        // 5 give a left edge of 85, and a width of 30 gives a right edge of 115.
        boundsBuffer[0] = (short) (x - (offsetX >> 1) + frameLeft);
        // cropTop moves the top edge down and shortens the height by the same amount, so the
        // bottom stays put; for example, y 50, offset 20, top 2, height 16 and crop 4 give 46 to
        // 58, the same bottom edge as with no crop.
        boundsBuffer[1] = (short) (y - (offsetY >> 1) + frameTop + cropTop);
        boundsBuffer[2] = (short) (boundsBuffer[0] + frameWidth);
        boundsBuffer[3] = (short) (boundsBuffer[1] + frameHeight - cropTop);
        return boundsBuffer;
    }

    public final void draw(Painter painter, int frame, int x, int y, boolean mirror, int cropTop) {
        painter.save();
        short[] bounds = this.computeBounds(frame, x, y, cropTop);
        // Frame -1 draws the raw image, -2 the red copy and -3 the blue copy, through -(frame +
        // 1); the source region starts at the image origin.
        if (frame < 0) {
            Image image = (Image) this.getFrameObject(-(frame + 1));
            int drawWidth = bounds[2] - bounds[0];
            int drawHeight = bounds[3] - bounds[1];
            painter.drawRegion(bounds[0], bounds[1], image, 0, 0, drawWidth, drawHeight, mirror);
        } else {
            int drawWidth = bounds[2] - bounds[0];
            int drawHeight = bounds[3] - bounds[1];
            int idx = frame << 3;
            // Frames from the table copy their region of the shared sheet image from the stored
            // source position.
            int srcX = this.frameTable[idx + 6];
            int srcY = this.frameTable[idx + 7];
            painter.drawRegion(bounds[0], bounds[1], (Image) this.image, srcX, srcY, drawWidth, drawHeight, mirror);
        }
        painter.restore(true);
    }

    static {
        resourceIds = new int[]{189, 82, 86, 84, 85, 89, 83, 88, 87, 73, 67, 68, 69, 65, 70, 66, 72, 71, 164, 165, 166, 154, 155, 156, 157, 90, 91, 92, 92};
        Sprite.instances = new Sprite[29];
        Sprite.boundsBuffer = new short[4];
        Sprite.objectCache = new Object[2];
        Sprite.loadedSprites = new Sprite[2];
    }
}
