/*
 * Hosts a full-screen chain of ScrollPane children, linked through next from firstChild, below an
 * optional title and above a 20-pixel command bar. addChild appends a child and clears dirty, so
 * the next paintContents runs layoutChildren, which docks each child to the top, the bottom or the
 * remaining space and then sets dirty back to true. Key presses go to keyTarget, the first child
 * added, except that select or '5' fire the left command. onCommand checks that command against
 * lockedItems before queueing it on the display as event 4.
 */
import javax.microedition.lcdui.Canvas;

public final class Container extends ScrollPane
{
    public long lockedItems;
    public long deadline;
    public PagedList focusItem;
    public String title;
    public int titleIcon;
    /**
     * A colour with a nonzero top byte, like this default, makes paintScrollBar skip the
     * background fill and border; a colour such as 0x00336699 gets both.
     */
    public int color = 0xff000000;

    public ScrollPane firstChild;
    public ScrollPane keyTarget;
    
    public boolean modal;
    /**
     * Inverted flag: false means the children need a new layout, which paintContents performs;
     * layoutChildren sets it back to true.
     */
    public boolean dirty;
    public boolean allowDigits = true;

    /**
     * Runs the garbage collector, then pauses 300 ms; an interrupt only ends the pause early.
     */
    public static final void settle()
    {
        System.gc();
        try { Thread.sleep(300); }
        catch(InterruptedException e) { }
    }

    public Container(String title, int titleIcon)
    {
        settle();
        Painter.startTime = deadline = GameScreen.nowMillis();
        this.title = title;
        
        // Screens shorter than 120 pixels drop the title icon, and the resulting -1 also selects
        // the smaller title font in paintScrollBar.
        if(display.screenHeight >= 120) this.titleIcon = titleIcon;
        else this.titleIcon = -1;

        // The height leaves 20 pixels for the command bar, the same size that measure reports.
        bounds[2] = display.screenWidth;
        bounds[3] = (short)(display.screenHeight - 20);

        refresh();
    }

    public final void update()
    {
        // Once more than 1000 ms have passed since deadline, jumpFlag is cleared and the
        // one-second window starts again.
        if(GameScreen.nowMillis() - deadline > 1000)
        {
            jumpFlag = false;
            deadline = GameScreen.nowMillis();
        }
    }

    public final void addChild(ScrollPane child)
    {
        if(noScroll) child.noScroll = true;
        
        // last child in the container
        ScrollPane lastNode;
        // Walks to the tail so children keep insertion order, which is also their layout and paint
        // order.
        for(lastNode = firstChild; lastNode != null && lastNode.next != null; lastNode = lastNode.next);
        child.next = null;
        if(lastNode != null)
            lastNode.next = child;
        else
        {
            firstChild = child;
            // keyTarget is set only here, so onKey and onKeyRelease need at least one child to
            // have been added.
            keyTarget = firstChild;
        }

        dirty = false;
        child.layout(true);
    }

    public final void measure(short[] ss)
    {
        ss[0] = display.screenWidth;
        ss[1] = (short)(display.screenHeight - 20);
    }
    
    public final void layoutChildren()
    {
        // start at top
        short left = rect[0];
        int top = rect[1];
        
        // end at bottom
        short right = rect[2];
        int bottom = rect[3];
        ScrollPane child = firstChild;
        do { 
         if(child == null) break;
         // only align which items need alignment
         int h = child.bounds[3] - child.bounds[1];
         // Each child's height comes from its bounds before this pass. Example: rect 0,0,176,188
         // with children docked 1 (height 20), 3 (height 30) and 4 gives 0..20, 158..188 and
         // 20..158. A fill child placed first would instead span 0..188, because it only sees the
         // space left so far. Other dock values leave bounds unchanged.
         switch(child.dock)
         {
             // stack from the top
             case 1:
                 child.bounds[0] = left;
                 child.bounds[1] = (short)top;
                 child.bounds[2] = right;
                 child.bounds[3] = (short)(top += h);
                 break;
                 
             // stack from the bottom
             case 3:
                 child.bounds[0] = left;
                 child.bounds[2] = right;
                 child.bounds[3] = (short)(bottom);
                 child.bounds[1] = (short)(bottom -= h);
                 break;

             // fill the remaining space
             case 4:
                 child.bounds[0] = left;
                 child.bounds[1] = (short)top;
                 child.bounds[2] = right;
                 child.bounds[3] = (short)(bottom);     
                 break;
         }
         // Docked or not, each child is refreshed.
         child.refresh();
         child = child.next;
        } while( true );
        dirty = true;
    }

    public final void paintScrollBar(Painter gg)
    {
        if((color & 0xff000000) == 0)
        {
            int offset = 0;
            // fill background and draw a 1px border
            gg.setColor(color);
            
            if(title != null) 
            {
                if(titleIcon == -1)
                {
                    // The frame starts half a title-font height down from the top, where drawTitle
                    // begins at y 0.
                    offset = Painter.fontHeight(2) >> 1;
                }
                else
                {
                    offset = Painter.fontHeight(3) >> 1;
                }
            }
            
            gg.fillRect(0, offset, innerSize[0], innerSize[1] - offset);
            gg.setColor(0);
            gg.drawRect(0, offset, innerSize[0] - 1, innerSize[1] - offset - 1);
        }
        // draw title, if present
        if(title != null) 
        {
            gg.setFont(2);
            // drawTitle returns the height it used, and the content rectangle's top moves down by
            // that amount before innerSize is recomputed from rect.
            rect[1] += gg.drawTitle(0, 0, innerSize[0], title, titleIcon);
        }
        // update local size
        innerSize[0] = (short)(rect[2] - rect[0]);
        innerSize[1] = (short)(rect[3] - rect[1]);

        gg.resetOrigin();
        // Moves the origin to the content rectangle's corner and clips to it, so the superclass
        // paints in local coordinates; restore undoes this afterwards.
        gg.translate(rect[0] - gg.getTranslateX(), rect[1] - gg.getTranslateY());
        gg.clipRect(0, 0, innerSize[0], innerSize[1]);

        super.paintScrollBar(gg);

        gg.restore(true);
    }
    
    public final void paintContents(Painter g)
    {
        if(!dirty) layoutChildren();
        for(ScrollPane child = firstChild; child != null; child = child.next)
            child.draw(g);
    }

    // force a new layout on the next paint
    public final void updateScrollLimits()
    {
        dirty = false;
    }

    public final void onCommand(int command)
    {
        // don't do anything for bogus menu buttons
        if(command == 25)
            return;
            
        // Selecting (7) a locked row is refused with a message. Example: with focusItem.selected
        // 3, bit 8 of lockedItems blocks the command.
        if(focusItem != null && command == 7 && (((1 << focusItem.selected) & lockedItems) != 0))
        {
            display.showMessage(null, GameResources.getString(199), -1, 23, -1, 27);
            return;
        }
        display.queueEvent(4, command);
    }

    public final void onKey(int key)
    {
        // select key or '5' triggers the left command,
        // unless digits are passed on to the child
        if((display.mapKey(key) == Canvas.FIRE || key == Canvas.KEY_NUM5) && (allowDigits || key < Canvas.KEY_NUM0 || key > Canvas.KEY_NUM9))
        {
            onCommand(leftCommand);
            return;
        }
        // With allowDigits false, '5' reaches the child, while a non-digit key mapped to FIRE
        // still triggers the left command.
        keyTarget.onKey(key);
    }

    public final void onKeyRelease(int key)
    {
        keyTarget.onKeyRelease(key);
    }

    /**
     * Lays out the children and shifts the paddings of this Container
     * so that the children are centered.
     */
    public final void centerChildren()
    {
        // do normal layout
        layoutChildren();
        // get child bounds
        short minX, minY, maxX, maxY;
        minX = display.screenWidth;
        minY = (short)(display.screenHeight - 20);
        maxX = maxY = 0;
        // The bounding box starts at the screen area and zero, so each child can only widen it.
        for(ScrollPane child = firstChild; child != null; child = child.next)
        {
            if(child.bounds[0] < minX) minX = child.bounds[0];
            if(child.bounds[1] < minY) minY = child.bounds[1];
            if(child.bounds[2] > maxX) maxX = child.bounds[2];
            if(child.bounds[3] > maxY) maxY = child.bounds[3];
        }

        // calculate offsets
        int offsetX = (extent[0] - (maxX - minX)) >> 1;
        // Half of the spare space goes on each side. Example: extent 176 and children spanning 120
        // add 28 to both the left and the right padding.
        int offsetY = (extent[1] - (maxY - minY)) >> 1;
        // apply
        setPadding(padding[0] + offsetX, padding[1] + offsetY, padding[2] + offsetX, padding[3] + offsetY, false);
    }
}
