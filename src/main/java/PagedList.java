/*
 * Lays out item images in a grid of fixed-size cells, with as many columns as fit the width, and
 * moves a selection across the grid with keypad keys. measure sizes the grid from the display
 * width, while updateScrollLimits, paintContents and onKey use the pane's current extent. Painting
 * draws only the rows visible at the vertical scroll offset and outlines the selected cell. Once
 * scrolling has settled, it shows the selected item's text once per selection, either in an
 * attached TextList or as a popup. onKey moves and clamps the selection, then asks for a scroll
 * that brings the selected row into view.
 */
import javax.microedition.lcdui.Canvas;

public final class PagedList
extends ScrollPane {
    public int columnWidth = 32;
    public int rowHeight = 32;
    /**
     * Linear index into items; row is selected / columns and column is selected % columns.
     */
    public int selected;
    /**
     * Each entry holds the image to draw at [0] and optional text at [1], which is cast to String
     * when shown.
     */
    public Object[][] items;
    /**
     * Selection whose text was last shown; -1 means the current selection's text has not been
     * shown yet.
     */
    public int drawnSelection = -1;
    public int tooltipDelay = 2000;
    /**
     * When true, the last item can never be selected because onKey clamps the selection one short
     * of the end.
     */
    public boolean reserveLast = false;
    /**
     * When set, the selected item's text is written here instead of into a popup.
     */
    public TextList detailView;

    /**
     * Example: screen width 176 and cell width 32 give 5 columns, so 12 items need (12 + 4) / 5 =
     * 3 rows and the extent becomes 160 by 96.
     */
    public final void measure(short[] extent) {
        int columns = super.display.screenWidth / this.columnWidth;
        int rows = (this.items.length + columns - 1) / columns;
        extent[0] = (short)(columns * this.columnWidth);
        extent[1] = (short)(rows * this.rowHeight);
    }

    public final void updateScrollLimits() {
        int columns;
        // Nothing has been laid out yet, so the limits are left as they are.
        if (super.extent[0] == 0 || super.extent[1] == 0) {
            return;
        }
        if ((columns = super.extent[0] / this.columnWidth) < 1) {
            columns = 1;
        }
        int rows = (this.items.length + columns - 1) / columns;
        int boundsX = columns * this.columnWidth;
        int boundsY = rows * this.rowHeight;
        // The scroll limit is set to the full content size only when the content overflows the
        // viewport; otherwise 0 disables scrolling on that axis.
        if (super.extent[0] < boundsX) {
            super.scrollLimit[0] = (short)boundsX;
        } else {
            super.scrollLimit[0] = 0;
        }
        if (super.extent[1] < boundsY) {
            super.scrollLimit[1] = (short)boundsY;
        } else {
            super.scrollLimit[1] = 0;
        }
        if (super.noScroll) {
            super.scrollLimit[0] = 0;
            super.scrollLimit[1] = 0;
        }
    }

    public final void paintContents(Painter painter) {
        if (super.extent[0] <= 0) {
            return;
        }
        int columns = super.extent[0] / this.columnWidth;
        if (columns < 1) {
            columns = 1;
        }
        // Index of the first item in the row that contains the top of the viewport.
        int startIndex = columns * (super.scrollOffset[1] / this.rowHeight);
        // One extra row covers rows cut off at both the top and the bottom edge; for example, a
        // height of 100 with rows of 32 gives 1 + 131 / 32 = 5 rows.
        int rowsToDraw = 1 + (super.extent[1] + this.rowHeight - 1) / this.rowHeight;
        int halfColumn = this.columnWidth >> 1;
        int halfRow = this.rowHeight >> 1;
        int totalItems = this.items.length;
        // Leftover width is shared as equal gaps, and the first cell starts half a gap in to
        // centre the grid; for example, width 170 with 5 columns of 32 leaves 10, so gaps are 2
        // and the first x is 1.
        int padding = super.extent[0] - columns * this.columnWidth;
        int spacing = padding / columns;
        int xOffset = spacing >> 1;
        // Snaps the first row to a row boundary in content coordinates, so a partly scrolled row
        // is drawn partly off the top.
        int yOffset = this.rowHeight * (super.scrollOffset[1] / this.rowHeight);
        // The translation is captured before drawing so that cell positions can be turned into
        // screen positions for the popup.
        int clipStartX = painter.getTranslateX();
        int clipStartY = painter.getTranslateY();
        while (--rowsToDraw >= 0 && startIndex < totalItems) {
            painter.save();
            int col = 0;
            while (col < columns && startIndex < totalItems) {
                // The point passed is the centre of the cell.
                painter.drawImage(this.items[startIndex][0], xOffset + halfColumn, yOffset + halfRow, 3);
                if (startIndex == this.selected) {
                    painter.setColor(16767322);
                    painter.drawRect(xOffset, yOffset, this.columnWidth - 1, this.rowHeight - 1);
                    // Shows the text only if it exists, if the scroll has reached its target, and
                    // if it was not already shown for this selection, so it is not reissued every
                    // frame.
                    if (this.items[startIndex][1] != null && super.scrollOffset[1] == super.targetPosition[1] && this.drawnSelection != this.selected) {
                        if (this.detailView != null) {
                            this.detailView.setItems((String)this.items[startIndex][1], this.detailView.extent[0]);
                        } else {
                            // The popup is placed 4 pixels inside the cell's bottom-right corner.
                            super.display.showPopup((String)this.items[startIndex][1], clipStartX + xOffset + this.columnWidth - 4, clipStartY + yOffset + this.rowHeight - 4, false, 2, 800, this.tooltipDelay);
                        }
                        // Marks the text as shown so later frames skip it until the selection
                        // changes.
                        this.drawnSelection = this.selected;
                    }
                }
                ++col;
                xOffset += this.columnWidth + spacing;
                ++startIndex;
            }
            painter.restore(true);
            xOffset = spacing >> 1;
            yOffset += this.rowHeight;
        }
    }

    public final void onKey(int keyCode) {
        int y = super.scrollOffset[1];
        // Maps arrow directions onto keypad digits so that arrows and number keys share one switch
        // below.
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
        int columns = super.extent[0] / this.columnWidth;
        if (columns < 1) {
            columns = 1;
        }
        int rows = (this.items.length + columns - 1) / columns;
        int scaleY = 0;
        int scaleX = 0;
        int boundsY = rows * this.rowHeight;
        switch (keyCode) {
            case Canvas.KEY_NUM4: {
                --this.selected;
                break;
            }
            case Canvas.KEY_NUM2: {
                // Up moves one row back only when the selection is not already in the first row.
                if (this.selected >= columns) {
                    this.selected -= columns;
                    break;
                }
                break;
            }
            case Canvas.KEY_NUM6: {
                ++this.selected;
                break;
            }
            case Canvas.KEY_NUM8: {
                // Down moves only if an item exists a full row below; with 12 items and 5 columns,
                // index 6 moves to 11, but index 7 stays because 7 >= 12 - 5.
                if (this.selected >= this.items.length - columns) break;
                this.selected += columns;
            }
        }
        // Left and right step through the linear index, so they wrap between rows; this clamp
        // stops them at both ends, and with reserveLast and 12 items the last reachable index is
        // 10.
        int limit = this.items.length;
        if (this.reserveLast) {
            --limit;
        }
        if (this.selected < 0) {
            this.selected = 0;
        } else if (this.selected >= limit) {
            this.selected = limit - 1;
        }
        // A changed selection restarts the display timers and clears the shown marker, so its text
        // appears once scrolling settles.
        if (this.drawnSelection != this.selected) {
            this.display.resetTimers();
            this.drawnSelection = -1;
        }
        int top = this.rowHeight * (this.selected / columns);
        int bottom = top + this.rowHeight;
        // Scrolls up to align the row top if the row is above the view, or down to align its
        // bottom if it is below; with rows of 32 and a view height of 100, reaching the row at top
        // 128 from y 0 gives y = 160 - 100 = 60.
        y = top < y ? top : (bottom > y + super.extent[1] ? bottom - super.extent[1] : y);
        // Clamps y to between 0 and the content height minus the view height.
        if (y > boundsY - super.extent[1]) {
            y = boundsY - super.extent[1];
        }
        if (y < 0) {
            y = 0;
        }
        // setTarget is called only when the vertical position actually changes.
        if (y != super.scrollOffset[1]) {
            this.setTarget(super.scrollOffset[0], y);
        }
    }
}
