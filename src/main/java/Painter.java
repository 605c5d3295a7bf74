/*
 * Wraps one lcdui Graphics together with a shared table of loaded images and a fixed set of fonts,
 * so drawing code can refer to both by id. A painter is built for an image, for a canvas Graphics,
 * or as a 1×1 scratch used only for measuring. save() pushes the current translation and clip,
 * with the clip stored in absolute coordinates. restore() and resetClip() then rebuild them from
 * the stack whatever translation has been applied since. The static helpers measure fonts and
 * images without a painter, and report 0 for an image id that is still empty.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wraps a Graphics with the game's fonts and images, and keeps a stack of
 * saved translations and clips.
 */
public final class Painter {
    // images by id, see GameResources.imagePaths
    public static Object[] images = new Object[41];

    // fonts by id: 0 text, 1 menu rows, 2 titles, 3 lists, 4 soft keys
    public static Font[] fonts = {
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL),
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL)};

    // size of a ground tile in the tile images
    public static final int TILE = 16;

    public static long startTime;
    public static int screenWidth;
    /**
     * Blank 1×1 image behind instance(), made on first use and then reused for every later call.
     */
    private static Image scratch;

    private Graphics g;
    /**
     * Width and height of the whole drawable area from the absolute origin; resetClip() uses them
     * as the full clip when nothing is saved.
     */
    private int width;
    private int height;

    // saved states: translate x, y, then the clip in absolute coordinates
    private int[] stack = new int[6 * 16];
    /**
     * Number of saved states on the stack; entry k occupies stack[6k .. 6k+5], leaving room for 16
     * nested saves.
     */
    private int depth;

    private Painter(Graphics g, int width, int height) {
        this.g = g;
        this.width = width;
        this.height = height;
    }

    // a painter for measuring at layout time
    public static final Painter instance() {
        if(scratch == null) scratch = Image.createImage(1, 1);
        return forImage(scratch);
    }

    public static final Painter forImage(Image image) {
        return new Painter(image.getGraphics(), image.getWidth(), image.getHeight());
    }

    public static final Painter forGraphics(Graphics g) {
        // Graphics clip coordinates are relative to the current translation, so the area counts
        // from there. A clip of (0, 0, 176, 208) gives width 176 and height 208.
        return new Painter(g, g.getClipX() + g.getClipWidth(), g.getClipY() + g.getClipHeight());
    }

    public static final Image createImage(int w, int h, int flags) {
        return Image.createImage(w, h);
    }

    public static final Object createImage(byte[] data, int offset, int length) {
        return Image.createImage(data, offset, length);
    }

    // an image tiled with ground tile 'tile' of image 13
    public static final Image createBackdrop(int tile, int w, int h, int n) {
        // Tiles are copied from column tile * TILE, row 0 of image 13, stepping 16 px across and
        // down. When w or h is not a multiple of 16, the last tiles run past the edge and are cut
        // off by the image bounds. For example, w = 40 draws at x = 0, 16 and 32.
        Image image = Image.createImage(w, h);
        Graphics bg = image.getGraphics();
        Image tiles = (Image)images[13];
        for(int y = 0; y < h; y += TILE) {
            for(int x = 0; x < w; x += TILE) {
                bg.drawRegion(tiles, tile * TILE, 0, TILE, TILE, javax.microedition.lcdui.game.Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        return image;
    }

    public static final Object getImage(int id) {
        return images[id];
    }

    public static final int fontHeight(int id) {
        return fonts[id].getHeight();
    }

    // height of a menu row
    public static final int lineHeight(int id) {
        // Adds 4 px of padding to the font height.
        return fonts[id].getHeight() + 4;
    }

    public static final int charWidth(int id, char c) {
        return fonts[id].charWidth(c);
    }

    public static final int stringWidth(int id, String s) {
        return fonts[id].stringWidth(s);
    }

    public static final int widthOf(int id) {
        // An image not loaded yet measures 0 rather than failing, so layout can run before loading
        // ends.
        return images[id] == null ? 0 : ((Image)images[id]).getWidth();
    }

    public static final int heightOf(int id) {
        return images[id] == null ? 0 : ((Image)images[id]).getHeight();
    }

    public static final void setScreenWidth(int w) {
        screenWidth = w;
    }

    public final void save() {
        int tx = g.getTranslateX();
        int ty = g.getTranslateY();
        // Post-increment: the new state goes into the first free slot, and depth then counts it.
        int i = 6 * depth++;
        stack[i] = tx;
        stack[i + 1] = ty;
        // The clip is stored in absolute terms by adding the translation. With translate (10, 20)
        // and a clip at (5, 5), this stores (15, 25).
        stack[i + 2] = g.getClipX() + tx;
        stack[i + 3] = g.getClipY() + ty;
        stack[i + 4] = g.getClipWidth();
        stack[i + 5] = g.getClipHeight();
    }

    // back to the last saved state; from the first one, or with nothing saved,
    // to no translation and the full clip
    public final void restore(boolean clip) {
        // A single saved state is dropped rather than restored, as the existing comment says; the
        // depth then returns to zero.
        if(depth <= 1) {
            depth = 0;
            resetOrigin();
            resetClip();
            return;
        }
        // Pre-decrement pops the top state: at depth 3 this reads slot 2 and leaves depth 2.
        int i = 6 * --depth;
        // translate() adds to the current offset, so the difference between the saved and the
        // current translation is applied.
        g.translate(stack[i] - g.getTranslateX(), stack[i + 1] - g.getTranslateY());
        // Converts the absolute clip back into coordinates relative to the restored translation. A
        // saved tx of 10 and an absolute x of 15 give setClip x = 5.
        g.setClip(stack[i + 2] - stack[i], stack[i + 3] - stack[i + 1], stack[i + 4], stack[i + 5]);
    }

    public final void translate(int x, int y) {
        g.translate(x, y);
    }

    public final int getTranslateX() {
        return g.getTranslateX();
    }

    public final int getTranslateY() {
        return g.getTranslateY();
    }

    public final void resetOrigin() {
        // Translation accumulates, so subtracting the current offsets brings the origin back to
        // (0, 0).
        g.translate(-g.getTranslateX(), -g.getTranslateY());
    }

    public final void clipRect(int x, int y, int w, int h) {
        g.clipRect(x, y, w, h);
    }

    // back to the clip of the last saved state, or the full clip
    public final void resetClip() {
        if(depth == 0) {
            // Offsetting by minus the translation puts the clip at the absolute origin whatever
            // translation is in effect.
            g.setClip(-g.getTranslateX(), -g.getTranslateY(), width, height);
            return;
        }
        // Reads the top saved state without popping it, so depth stays the same.
        int i = 6 * (depth - 1);
        g.setClip(stack[i + 2] - g.getTranslateX(), stack[i + 3] - g.getTranslateY(), stack[i + 4], stack[i + 5]);
    }

    public final void setColor(int color) {
        g.setColor(color);
    }

    public final void setFont(int id) {
        g.setFont(fonts[id]);
    }

    public final void fillRect(int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public final void drawRect(int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    public final void drawString(String s, int x, int y, int anchor) {
        // A null string draws nothing.
        if(s != null) g.drawString(s, x, y, anchor);
    }

    public final void drawString(int font, int color, String s, int x, int y, int anchor) {
        setFont(font);
        setColor(color);
        drawString(s, x, y, anchor);
    }

    public final void drawImage(Object image, int x, int y, int anchor) {
        if(image != null) g.drawImage((Image)image, x, y, anchor);
    }

    public final void drawImage(int id, int x, int y, int anchor) {
        drawImage(images[id], x, y, anchor);
    }

    // draws entry 'index' of a layout table (srcX, srcY, w, h, ...) of image 'imageId'
    public final void drawSprite(int imageId, short[] layout, int x, int y, int index) {
        // Each layout entry spans six shorts, and only the first four are read here. Index 2 gives
        // base 12, which reads layout[12] to layout[15] as srcX, srcY, w and h.
        int base = index * 6;
        drawRegion(x, y, (Image)images[imageId], layout[base], layout[base + 1], layout[base + 2], layout[base + 3], false);
    }

    public final void drawRegion(int x, int y, Image image, int sx, int sy, int w, int h, boolean mirror) {
        // Skips a missing image and empty or negative regions before calling drawRegion.
        if(image == null || w <= 0 || h <= 0) return;
        g.drawRegion(image, sx, sy, w, h, mirror ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : javax.microedition.lcdui.game.Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // a title box centred on the top edge, with an optional icon; returns its height
    public final int drawTitle(int x, int y, int w, String title, int iconId) {
        Image icon = iconId >= 0 ? (Image)images[iconId] : null;
        // The icon width includes a 2 px gap before the text.
        int iconW = icon == null ? 0 : icon.getWidth() + 2;
        // The box is the taller of the title font plus 4 and the icon plus 4.
        int h = fontHeight(2) + 4;
        if(icon != null && icon.getHeight() + 4 > h) h = icon.getHeight() + 4;
        // The 8 px allow 4 px on each side of the contents.
        int boxW = stringWidth(2, title) + 8 + iconW;
        // Subtraction binds tighter than the shift, so this is (w - boxW) / 2. With w = 176 and
        // boxW = 60, left = x + 58.
        int left = x + (w - boxW >> 1);
        setColor(0x796832);
        fillRect(left, y, boxW, h);
        setColor(0xFFD95A);
        // One pixel less than the fill, so the outline stays inside the filled box.
        drawRect(left, y, boxW - 1, h - 1);
        drawImage(icon, left + 4, y + (h >> 1), Graphics.LEFT | Graphics.VCENTER);
        // Sets font 2 and white on the Graphics, then centres the text line vertically within h.
        drawString(2, 0xFFFFFF, title, left + 4 + iconW, y + (h - fontHeight(2) >> 1), Graphics.LEFT | Graphics.TOP);
        // The 2 px added leave a gap below the box for whatever follows.
        return h + 2;
    }
}
