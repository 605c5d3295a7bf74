import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows one stored picture, a photo or a collection object: the ground round
 * a unit and the unit with its moods and effects, as GameLevel.record wrote
 * them while painting it.
 */
public final class DetailScreen extends Component {
    public static int objectCount = 11;
    public static boolean[] objectEnabled = {true, true, true, true, true, true, true, true, true, true, true};

    // the picture's size, and its ground in cells
    public static final int WIDTH = 96, HEIGHT = 72, COLS = 7, ROWS = 6;

    public String title;
    public RecordStoreHelper reader;
    public Sprite preview;

    private int margin;
    private byte[] ground = new byte[COLS * ROWS];
    private int groundX;
    private int groundY;
    // the unit: its point, frame, facing and pose
    private short[] unit = new short[5];
    private boolean facing;
    // its moods: pose, x, y each
    private short[] moods;
    // its effects (Animal.drawEffects's flags) at a point, its badge, its flies
    private int flags;
    private short[] marks = new short[5];

    public DetailScreen() {
        rightCommand = 4;
    }

    // reads the record: the ground, then the unit's Animal.renderFrame, draw and drawEffects data
    public final void load() {
        try {
            // This is the marker byte GameLevel.record writes first. A record of one byte or less
            // counts as empty.
            reader.readByte();
            // This is how far the ground's first cell begins above and left of the picture, 0 to
            // 15 pixels.
            groundX = reader.readByte();
            groundY = reader.readByte();
            reader.readFully(ground);
            // The sprite is acquired for as long as the picture is shown.
            preview = Sprite.instances[reader.readByte()];
            preview.acquire();
            unit[0] = reader.readShort();
            unit[1] = reader.readShort();
            unit[2] = reader.readShort();
            facing = reader.readBoolean();
            unit[3] = reader.readShort();
            // Each mood takes three values: pose, x and y.
            moods = new short[3 * reader.readByte()];
            for(int i = 0; i < moods.length; i += 3) {
                moods[i] = reader.readByte();
                moods[i + 1] = reader.readShort();
                moods[i + 2] = reader.readShort();
            }
            flags = reader.readByte();
            for(int i = 0; i < 4; i++) marks[i] = reader.readShort();
            marks[4] = reader.readByte();
        } catch(IOException e) {
        }
        // The input is closed whether the read ended or failed. Fields not reached keep what they
        // held.
        reader.closeInput();
    }

    public final void reset() {
        moods = null;
        flags = 0;
    }

    public final void setMargin(int n) {
        margin = n;
    }

    // a photo (screen 21) may be deleted
    public final void setScreenId(int id) {
        // Other screens keep only Back.
        if(id == 21) leftCommand = 21;
    }

    public final void onCommand(int command) {
        if(command == 21) display.showMessage(null, GameResources.getString(222), 6, 5, 34, 24);
        else display.queueEvent(4, command);
    }

    public final void paint(Painter g) {
        int left = display.screenWidth - WIDTH >> 1;
        // The picture is centred in the screen less the 20 pixel title above it.
        int top = display.screenHeight - 20 - HEIGHT >> 1;
        g.setColor(0x393C39);
        g.fillRect(left - margin, top - margin - 20, WIDTH + 2 * margin, HEIGHT + 2 * margin + 20);
        g.drawTitle(0, top - margin - 20, display.screenWidth, title, -1);
        g.save();
        g.clipRect(left, top, WIDTH, HEIGHT);
        Image tiles = (Image)Painter.getImage(13);
        for(int i = 0; i < ground.length; i++) {
            int cx = left - groundX + (i % COLS << 4);
            int cy = top - groundY + (i / COLS << 4);
            // -1 marks a cell off the ground, which is drawn plain.
            if(ground[i] < 0) {
                g.setColor(0xC8B898);
                g.fillRect(cx, cy, Painter.TILE, Painter.TILE);
            } else {
                g.drawRegion(cx, cy, tiles, ground[i] << 4, 0, Painter.TILE, Painter.TILE, false);
            }
        }
        preview.draw(g, unit[2], left + unit[0], top + unit[1], facing, unit[3]);
        for(int i = 0; moods != null && i < moods.length; i += 3) {
            g.drawSprite(26, GameResources.layoutData, left + moods[i + 1], top + moods[i + 2], moods[i]);
        }
        // the effects, as Animal.drawEffects draws them: zzz, baby, dust, cross, bathe, flies
        int[] effects = {35, 28, 1, 27, 29};
        for(int i = 0; i < effects.length; i++) {
            // Bit i + 1 of flags is effect i, so 2 is the first and 32 the last.
            if((flags & 2 << i) != 0) g.drawImage(effects[i], left + marks[0], top + marks[1] - 20, Graphics.TOP | Graphics.HCENTER);
        }
        if((flags & 1) != 0) {
            // Bit 0 is the badge, cut to 24 by 19 pixels.
            g.clipRect(left + marks[2], top + marks[3], 24, 19);
            g.drawImage(0, left + marks[2], top + marks[3], Graphics.TOP | Graphics.LEFT);
        }
        g.restore(true);
        g.setColor(0xFFD95A);
        g.drawRect(left - 1, top - 1, WIDTH + 1, HEIGHT + 1);
    }
}
