public final class Container extends Sprite2
{
    public long lastTick;
    public long deadline;
    public PagedList focusItem;
    public String title;
    public int titleMode;
    public int color = 0xff000000;

    public Sprite2 firstChild;
    public Sprite2 lastChild;
    
    public boolean modal;
    public boolean dirty;
    public boolean allowDigits = true;

    public static final void settle()
    {
        System.gc();
        try { Thread.sleep(300); }
        catch(InterruptedException e) { }
    }

    public Container(String title, int titleMode)
    {
        settle();
        Painter.startTime = deadline = GameScreen.nowMillis();
        this.title = title;
        
        if(display.screenHeight >= 120) this.titleMode = titleMode;
        else this.titleMode = -1;

        bounds[2] = display.screenWidth;
        bounds[3] = (short)(display.screenHeight - 20);

        refresh();
    }

    public final void update()
    {
        if(GameScreen.nowMillis() - deadline > 1000)
        {
            jumpFlag = false;
            deadline = GameScreen.nowMillis();
        }
    }

    public final void addChild(Sprite2 child)
    {
        if(visible2) child.visible2 = true;
        
        // last child in the container
        Sprite2 lastNode;
        for(lastNode = firstChild; lastNode != null && lastNode.parent != null; lastNode = lastNode.parent);
        child.parent = null;
        if(lastNode != null)
            lastNode.parent = child;
        else
        {
            firstChild = child;
            lastChild = firstChild;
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
        Sprite2 child = firstChild;
        do { 
         if(child == null) break;
         // only align which items need alignment
         int h = child.bounds[3] - child.bounds[1];
         switch(child.stepSize)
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
         child.refresh();
         child = child.parent;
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
                if(titleMode == -1)
                {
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
            rect[1] += gg.drawTitle(0, 0, innerSize[0], title, titleMode);
        }
        // update local size
        innerSize[0] = (short)(rect[2] - rect[0]);
        innerSize[1] = (short)(rect[3] - rect[1]);

        gg.resetOrigin();
        gg.translate(rect[0] - gg.getTranslateX(), rect[1] - gg.getTranslateY());
        gg.clipRect(0, 0, innerSize[0], innerSize[1]);

        super.paintScrollBar(gg);

        gg.restore(true);
    }
    
    public final void paintContents(Painter g)
    {
        if(!dirty) layoutChildren();
        for(Sprite2 child = firstChild; child != null; child = child.parent)
            child.draw(g);
    }

    // force a new layout on the next paint
    public final void update2()
    {
        dirty = false;
    }

    public final void onCommand(int command)
    {
        // don't do anything for bogus menu buttons
        if(command == 25)
            return;
            
        if(focusItem != null && command == 7 && (((1 << focusItem.selected) & lastTick) != 0))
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
        if((display.mapKey(key) == 8 || key == 53) && (allowDigits || key < 48 || key > 57))
        {
            onCommand(y);
            return;
        }
        lastChild.onKey(key);
    }

    public final void onKeyRelease(int key)
    {
        lastChild.onKeyRelease(key);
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
        for(Sprite2 child = firstChild; child != null; child = child.parent)
        {
            if(child.bounds[0] < minX) minX = child.bounds[0];
            if(child.bounds[1] < minY) minY = child.bounds[1];
            if(child.bounds[2] > maxX) maxX = child.bounds[2];
            if(child.bounds[3] > maxY) maxY = child.bounds[3];
        }

        // calculate offsets
        int offsetX = (extent[0] - (maxX - minX)) >> 1;
        int offsetY = (extent[1] - (maxY - minY)) >> 1;
        // apply
        setPadding(padding[0] + offsetX, padding[1] + offsetY, padding[2] + offsetX, padding[3] + offsetY, false);
    }
}
