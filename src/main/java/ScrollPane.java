/**
 * Scrollable component with padding and a vertical scroll bar.
 */
public abstract class ScrollPane extends Component {

 	public byte dock = 4;
	public ScrollPane next;
	public byte[] padding = new byte[4];
	public short[] bounds = new short[4];
	public short[] extent = new short[2];
	public short[] scrollLimit = new short[2];
	public short[] scrollOffset = new short[2];
	public short[] rect = new short[4];
	public short[] innerSize = new short[2];
	public boolean alignRight;
	public boolean noScroll = false;
	public boolean framed;
	public short[] targetPosition = new short[2];

	public final void setTarget(int newX, int newY) {
		targetPosition[0] = (short)newX;
		targetPosition[1] = (short)newY;
	}

	 /**
	  * measure writes the ideal content size into extent, and bounds are sized to it. refresh then
	  * overwrites extent with the space left after padding and any scroll bar. With fill set,
	  * bounds grow by the shortfall and are refreshed again. For example, an ideal width of 100
	  * with 4 + 4 padding leaves 92, so the right edge moves out by 8.
	  */
	 public final void layout(boolean fill) {
		// Measure ideal size
		short[] size = extent;
		measure(size);
		int oldW = size[0];
		int oldH = size[1];
		bounds[2] = (short) (this.bounds[0] + oldW);
		bounds[3] = (short) (this.bounds[1] + oldH);

		refresh();

		
		if (fill) {
			boolean doUpdate = false;
			if (extent[0] < oldW) {
				bounds[2] += oldW - extent[0];
				doUpdate = true;
			}
			if (extent[1] < oldH) {
				bounds[3] += oldH - extent[1];
				doUpdate = true;
			}
			if (doUpdate) {
				refresh();
			}
		}
	}
	public abstract void paintContents(Painter lp);
	 public abstract void measure(short[] args);
	 public abstract void updateScrollLimits();
	
	public final void paint(Painter lp) {
		lp.save();
		// The translation is made absolute to rect's origin whatever translation was in effect,
		// then shifted back by the scroll offset so content can be drawn in its own coordinates.
		lp.translate(rect[0] - lp.getTranslateX(),  rect[1] - lp.getTranslateY());
		lp.clipRect(0, 0, extent[0], extent[1]);
		lp.translate( -scrollOffset[0],  -scrollOffset[1]);
		paintContents(lp);
		lp.restore(true);
	}
	 public final void paintOverlay(Painter lp) {
		lp.save();
					int diffX;
		// The scroll offset eases halfway to its target per call and snaps on a difference of 1.
		// For example, from 0 towards 10 it goes 5, 7, 8, 9, 10.
		if (((diffX = targetPosition[0] - scrollOffset[0]) == 1) 
		|| (diffX == -1)) {
			scrollOffset[0] += diffX;
		} else {
			scrollOffset[0] = (short) (scrollOffset[0] + (diffX >> 1));
		}
		int diffY;
		if (((diffY = targetPosition[1] - scrollOffset[1]) == 1) 
		|| (diffY == -1)) {
			scrollOffset[1] += diffY;
		} else {
			scrollOffset[1] = (short) (scrollOffset[1] + (diffY >> 1));
		}
		// rect is the padded inner area; paintScrollBar may narrow it further before extent takes
		// the final inner size.
		rect[0] = (short) (bounds[0] + padding[0]);
		rect[1] = (short) (bounds[1] + padding[1]);
		rect[2] = (short) (bounds[2] - padding[2]);
		rect[3] = (short) (bounds[3] - padding[3]);
		{
			innerSize[0] = (short) (rect[2] - rect[0]);
			innerSize[1] = (short) (rect[3] - rect[1]);
			lp.translate( rect[0] - lp.getTranslateX(), rect[1] - lp.getTranslateY());
			lp.clipRect(0, 0, innerSize[0], innerSize[1]);
			paintScrollBar(lp);
			extent[0] = (short) innerSize[0]; extent[1] = (short) innerSize[1];
		}
		lp.restore(true);
	}
	public void paintScrollBar(Painter lp) {
		final int sbarWidth = Painter.widthOf(15);
		final int sbarSize = Painter.heightOf(15);
		if (framed) {
			lp.setColor(0x796832);
			lp.drawRect(0, 0, innerSize[0] - 1, innerSize[1] - 1);
		}
		if (scrollLimit[1] != 0) {
			// When alignRight is set, the bar sits at the left edge and the inner area loses its
			// left strip; otherwise the bar and the lost strip are on the right.
			final int sbarAlign = alignRight ? sbarWidth >> 1 : innerSize[0] - (sbarWidth >> 1);
			final int sbarH = innerSize[1] - 1 - sbarSize;
			if (alignRight) {
				rect[0] += sbarWidth + 3;
			} else {
				rect[2] -= sbarWidth + 3;
			}
			//scr bar
			lp.setColor(2105376);
			lp.fillRect(sbarAlign - 1, sbarSize >> 1,1,sbarH );
			lp.setColor(12632256);
			lp.fillRect(sbarAlign,sbarSize >> 1,1,sbarH);
			//thumb
			lp.drawImage(15, sbarAlign, (sbarSize >> 1) + (scrollOffset[1] * sbarH / (scrollLimit[1] - extent[1])), 3);
		}
		innerSize[0] = (short) (rect[2] - rect[0]); innerSize[1] = (short) (rect[3] - rect[1]);
	}
	public final void setPadding(int left, int top, int right, int bottom, boolean relative) {
		padding[0] = (byte) left;
		padding[1] = (byte) top;
		padding[2] = (byte) right;
		padding[3] = (byte) bottom;
		// A non-relative call lays the pane out again. A relative call instead grows bounds
		// outward by the padding, which leaves the inner area where it was.
		if (!relative) {
			layout(false);
		} else {
			bounds[0] -= left;
			bounds[1] -= top;
			bounds[2] += right;
			bounds[3] += bottom;
		}
	}
	public final void refresh() {
		Painter lp = Painter.instance();
		// Limits are cleared so the first pass measures without a scroll bar. If any limit comes
		// out nonzero, a second pass reserves the bar's space and recomputes the limits. Each pass
		// also advances the scroll easing.
		scrollLimit[0] = scrollLimit[1] = 0;
		paintOverlay(lp);
		updateScrollLimits();
		if ((scrollLimit[0] != 0) || (scrollLimit[1] != 0)) {
			paintOverlay(lp);
			updateScrollLimits();
		}
	}
}
