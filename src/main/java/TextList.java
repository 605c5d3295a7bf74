public final class TextList extends Sprite2 {

    public int fontId;
    public String[] items;
    public int color;
    public int align;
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
        this.setItems(text, Integer.MAX_VALUE);
    }

    public final void measure(short[] extent) {
        extent[0] = this.size[0];
        extent[1] = this.size[1];
    }

    public final void paintContents(Painter painter) {
        int start;
        int h = Painter.fontHeight(this.fontId);
        int startLine = super.scrollOffset[1] / h;
        int rows = 1 + (super.extent[1] + h - 1) / h;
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
                start = (int) startLine * h;
                dx = 1;
                anchor |= 0x10;
                break;
            }
            case 4: {
                start = totalHeight;
                dx = -1;
                anchor |= 0x20;
                h = - h;
                startLine += rows - 1;
                break;
            }
            default: {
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
            if (startLine >= 0 && startLine < numItems) {
                ZooMIDlet.drawText(painter, this.items[startLine], x, start, anchor);
            }
            start += h;
            startLine += dx;
        }
    }

    public final void update2() {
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
        if (super.visible2) {
            super.scrollLimit[0] = 0;
            super.scrollLimit[1] = 0;
        }
    }

    public final void onKey(int keyCode) {
        int dx = super.scrollOffset[0];
        int dy = super.scrollOffset[1];
        switch (this.display.mapKey(keyCode)) {
            case 1: {
                keyCode = 50;
                break;
            }
            case 6: {
                keyCode = 56;
                break;
            }
            case 2: {
                keyCode = 52;
                break;
            }
            case 5: {
                keyCode = 54;
            }
        }
        int h = Painter.fontHeight(this.fontId);
        short pageX = super.extent[0];
        int pageY = h * (super.extent[1] / h);
        switch (keyCode) {
            case 50: {
                dy -= pageY;
                break;
            }
            case 56: {
                dy += pageY;
                break;
            }
            case 52: {
                dx -= pageX;
                break;
            }
            case 54: {
                dx += pageX;
            }
        }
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
        if (dx != super.scrollOffset[0] || dy != super.scrollOffset[1]) {
            this.setTarget(dx, dy);
        }
    }
}
