/*
 * Shows a scrollable block of wrapped text. setItems wraps the text with wrapText at the given
 * width, keeping the lines in items and the wrapped size in size, which measure reports and
 * updateScrollLimits compares with the extent. paintContents draws only the lines that can fall in
 * the viewport, and the align bits choose left or centred lines and top-down, bottom-up or
 * vertically centred placement. onKey pages by whole screens of lines, clamps the position to the
 * text size and hands it to setTarget.
 */
import javax.microedition.lcdui.Canvas;

public final class TextList extends ScrollPane {

    public int fontId;
    public String[] items;
    public int color;
    /**
     * The low two bits choose left alignment (0) or centred (anything else); bits 2 and 3 choose
     * top-down (0), bottom-up (4) or a single vertically centred line (8 or 12).
     */
    public int align;
    /**
     * Receives the wrapped text's width and height from wrapText.
     */
    public short[] size;

    public TextList() {
        super();
        this.fontId = 4;
        this.color = 16774329;
        this.align = 0;
        this.size = new short[2];
    }

    public final void setItems(String text, int width) {
        this.items = ZooMIDlet.wrapText(text, this.fontId, this.size, width);
    }

    public final void setItems(String text) {
        // Wraps with no width limit, so lines break only where wrapText finds explicit breaks.
        this.setItems(text, Integer.MAX_VALUE);
    }

    public final void measure(short[] extent) {
        extent[0] = this.size[0];
        extent[1] = this.size[1];
    }

    public final void paintContents(Painter painter) {
        int start;
        int h = Painter.fontHeight(this.fontId);
        // Index of the line at the top of the viewport; one extra row covers lines cut off at both
        // edges.
        int startLine = super.scrollOffset[1] / h;
        int rows = 1 + (super.extent[1] + h - 1) / h;
        // Centring uses the wider of the viewport and the scroll width, so centred lines line up
        // across the whole content.
        short w = super.scrollLimit[0] < super.extent[0] ? super.extent[0] : super.scrollLimit[0];
        short dh = super.extent[1];
        int totalHeight = rows * h;
        int x = 0;
        int dx = 0;
        int anchor = 0;
        switch (this.align & 3) {
            case 0: {
                x = 0;
                anchor |= 4;
                break;
            }
            default: {
                x = w >> 1;
                anchor |= 1;
            }
        }
        switch (this.align & 12) {
            case 0: {
                start = startLine * h;
                dx = 1;
                anchor |= 0x10;
                break;
            }
            case 4: {
                // Bottom-up mode starts at the bottom of the drawn rows and steps upward with a
                // negative line height and a decreasing line index; for example, line height 12
                // and view height 50 give 6 rows starting at y 72.
                start = totalHeight;
                dx = -1;
                anchor |= 0x20;
                h = - h;
                startLine += rows - 1;
                break;
            }
            default: {
                // Centred mode places one line at (view height - line height) / 2, for example (50
                // - 12) / 2 = 19; with both steps at zero, every pass redraws the same line in the
                // same place.
                start = dh - h >> 1;
                anchor |= 0x10;
                dx = 0;
                h = 0;
            }
        }
        painter.setColor(this.color);
        painter.setFont(this.fontId);
        int numItems = this.items.length;
        while (--rows >= 0) {
            // The row count can run past either end of items, so out-of-range lines are skipped.
            if (startLine >= 0 && startLine < numItems) {
                ZooMIDlet.drawText(painter, this.items[startLine], x, start, anchor);
            }
            start += h;
            startLine += dx;
        }
    }

    public final void updateScrollLimits() {
        // The scroll limit is set to the text size only when the text overflows the viewport, and
        // noScroll forces both limits to 0.
        if (super.extent[0] < this.size[0]) {
            super.scrollLimit[0] = this.size[0];
        } else {
            super.scrollLimit[0] = 0;
        }
        if (super.extent[1] < this.size[1]) {
            super.scrollLimit[1] = this.size[1];
        } else {
            super.scrollLimit[1] = 0;
        }
        if (super.noScroll) {
            super.scrollLimit[0] = 0;
            super.scrollLimit[1] = 0;
        }
    }

    public final void onKey(int keyCode) {
        int dx = super.scrollOffset[0];
        int dy = super.scrollOffset[1];
        switch (this.display.mapKey(keyCode)) {
            case Canvas.UP: {
                keyCode = Canvas.KEY_NUM2;
                break;
            }
            case Canvas.DOWN: {
                keyCode = Canvas.KEY_NUM8;
                break;
            }
            case Canvas.LEFT: {
                keyCode = Canvas.KEY_NUM4;
                break;
            }
            case Canvas.RIGHT: {
                keyCode = Canvas.KEY_NUM6;
            }
        }
        int h = Painter.fontHeight(this.fontId);
        short pageX = super.extent[0];
        // Vertical paging moves by whole lines that fit the view, for example 12 * (50 / 12) = 48,
        // so lines stay aligned; horizontal paging moves by the full width.
        int pageY = h * (super.extent[1] / h);
        switch (keyCode) {
            case Canvas.KEY_NUM2: {
                dy -= pageY;
                break;
            }
            case Canvas.KEY_NUM8: {
                dy += pageY;
                break;
            }
            case Canvas.KEY_NUM4: {
                dx -= pageX;
                break;
            }
            case Canvas.KEY_NUM6: {
                dx += pageX;
            }
        }
        // Clamps to between 0 and the text size minus the view; when the text is smaller than the
        // view the upper bound is negative, so the position ends at 0.
        if (dx > this.size[0] - super.extent[0]) {
            dx = this.size[0] - super.extent[0];
        }
        if (dx < 0) {
            dx = 0;
        }
        if (dy > this.size[1] - super.extent[1]) {
            dy = this.size[1] - super.extent[1];
        }
        if (dy < 0) {
            dy = 0;
        }
        // setTarget is called only when the position actually changes.
        if (dx != super.scrollOffset[0] || dy != super.scrollOffset[1]) {
            this.setTarget(dx, dy);
        }
    }
}
