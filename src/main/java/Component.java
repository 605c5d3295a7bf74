public abstract class Component
{
    
    public GameScreen display;
    
    // right command
    public int x;
    
    // left command
    public int y;
    
    public Component slot;
    
    public boolean jumpFlag;

    // false asks for a full redraw
    public boolean visible;

    // layer to draw this component in
    public byte layer;
    
    // standard initialisation
    public Component()
    {
        layer = -1;
        display = ZooMIDlet.mainCanvas;
    }

    // set the right command, update it if this screen is shown
    public final void setX(int i)
    {
        if(this.x == i) return;
        this.x = i;
        if(display.currentScreen == this) display.setRightCommand(i);
    }

    // set the left command, update it if this screen is shown
    public final void setY(int i)
    {
        if(this.y == i) return;
        this.y = i;
        if(display.currentScreen == this) display.setLeftCommand(i);
    }

    // handle recurrent actions
    public void update(){}
    
    // paint screen content
    public final void draw(Painter g)
    {
        paintOverlay(g);
        paint(g);
    }
    
    public abstract void paint(Painter g);
    public void paintOverlay(Painter overlay){}

    // key handler
    public void onKey(int i){}
    // release callback
    public void onKeyRelease(int i){}
    
    // handle left/right buttons
    public void onCommand(int command)
    {
        // default: ignore command
    }
}
