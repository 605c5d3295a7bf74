/*
 * Edits a single line of text with multi-tap keypad input. Keys 0 to 9, star and pound each select
 * a row of characters from a newline-separated table; pressing the same key again cycles the
 * pending character, and pressing a different key commits the pending one first. The pending
 * character is also committed by painting once more than a second has passed since the last key,
 * and by getText. LEFT cancels a pending character, or else deletes the last committed one. If a
 * commit happens while a digit key is still held, the digit itself is appended instead of the
 * cycled character.
 */
import javax.microedition.lcdui.Canvas;

public final class T9TextField extends ScrollPane {

    private int font = 4;
    private String text;
    private int maxLength;
    /**
     * One string of characters per key, indexed 0 to 11 by the key number that onKey computes.
     */
    private String[] keys;
    /**
     * Key whose character is pending, or -1 when none is pending.
     */
    private int currentKey = -1;
    private int keyIndex = 0;
    private long lastKeyTime;
    /**
     * True from a key press until its release, so a commit that happens during a long press
     * appends the digit.
     */
    private boolean keyPending;

    public T9TextField(String text, int maxLength) {
        this.keys = ZooMIDlet.wrapText(" 0\n.,-_'@:!?/1\nabcABC2\ndefDEF3\nghiGHI4\njklJKL5\nmnoMNO6\npqrsPQRS7\ntuvTUV8\nwxyzWXYZ9\n*\n#", -1, null, Integer.MAX_VALUE);
        this.text = text;
        this.maxLength = maxLength;
    }

    public final void measure(short[] extent) {
        extent[0] = (short)Painter.stringWidth(this.font, this.text);
        // The extra 2 pixels leave one pixel above and below the text, which is drawn at y 1.
        extent[1] = (short)(Painter.fontHeight(this.font) + 2);
    }

    public final void paintContents(Painter painter) {
        int lh = Painter.fontHeight(this.font);
        painter.setColor(19456);
        painter.fillRect(0, 0, super.extent[0], lh + 2);
        painter.setColor(48896);
        painter.setFont(this.font);
        int w = Painter.stringWidth(this.font, this.text);
        // Centres the committed text; the pending character or cursor follows right after it.
        int x = super.extent[0] - w >> 1;
        painter.drawString(this.text, x, 1, 20);
        x += w;
        if (this.currentKey >= 0) {
            String key = this.keys[this.currentKey].substring(this.keyIndex, this.keyIndex + 1);
            painter.setColor(13684944);
            painter.fillRect(x, 1, Painter.stringWidth(this.font, key), Painter.fontHeight(this.font));
            painter.setColor(0);
            painter.drawString(key, x, 1, 20);
        } else if ((GameScreen.nowMillis() - this.lastKeyTime) % 1000L < 500L) {
            painter.setColor(13684944);
            painter.fillRect(x, 1, 2, Painter.fontHeight(this.font));
        }
        // Paint drives the timeout, so a pending character is committed only by a repaint more
        // than a second after the last key.
        if (GameScreen.nowMillis() - this.lastKeyTime > 1000L) {
            this.commitPending();
        }
    }

    public final void updateScrollLimits() {
    }

    public final String getText() {
        this.commitPending();
        return this.text;
    }

    private final void commitPending() {
        if (this.currentKey >= 0) {
            // A commit during a long press on 0 to 9 appends the key number as a digit instead of
            // the selected character.
            if (this.keyPending && this.currentKey <= 9) {
                this.text = new StringBuffer().append(this.text).append(this.currentKey).toString();
            } else {
                this.text = new StringBuffer().append(this.text).append(this.keys[this.currentKey].charAt(this.keyIndex)).toString();
            }
            this.currentKey = -1;
        }
    }

    public final void onKey(int keyCode) {
        int newKey = -1;
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            newKey = keyCode - Canvas.KEY_NUM0;
        } else if (keyCode == Canvas.KEY_STAR) {
            newKey = 10;
        } else if (keyCode == Canvas.KEY_POUND) {
            newKey = 11;
        }
        if (newKey >= 0) {
            if (newKey == this.currentKey) {
                // For example, on key 2 with the row "abcABC2", the third press selects 'c' and
                // the eighth press wraps back to 'a'.
                if (++this.keyIndex >= this.keys[newKey].length()) {
                    this.keyIndex = 0;
                }
            } else if (this.text.length() + (this.currentKey >= 0 ? 1 : 0) < this.maxLength) {
                this.commitPending();
                this.currentKey = newKey;
                this.keyIndex = 0;
            }
            this.keyPending = true;
        } else if (this.display.mapKey(keyCode) == Canvas.LEFT) {
            if (this.currentKey >= 0) {
                this.currentKey = -1;
            } else if (this.text.length() > 0) {
                this.text = this.text.substring(0, this.text.length() - 1);
            }
        }
        this.lastKeyTime = GameScreen.nowMillis();
        // serviceRepaints forces the redraw at once so the pending character or deletion shows
        // without delay.
        this.display.repaint();
        this.display.serviceRepaints();
    }

    public final void onKeyRelease(int keyCode) {
        this.keyPending = false;
    }
}
