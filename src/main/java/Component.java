public abstract class Component
{
    
    public GameScreen display;
    
    // right command
    public int rightCommand;
    
    // left command
    public int leftCommand;
    
    public Component slot;
    
    public boolean jumpFlag;

    // false asks for a full redraw
    public boolean visible;

    // layer to draw this component in
    public byte layer;
    
    // standard initialisation
    public Component()
    {
        // -1 until a subclass sets its own layer; MenuScreen uses 10.
        layer = -1;
        display = ZooMIDlet.mainCanvas;
    }

    // set the right command, update it if this screen is shown
    public final void setRightCommand(int i)
    {
        // Returns early when the value is unchanged, so the display is only told about real
        // changes, and only while this component is the current screen.
        if(this.rightCommand == i) return;
        this.rightCommand = i;
        if(display.currentScreen == this) display.setRightCommand(i);
    }

    // set the left command, update it if this screen is shown
    public final void setLeftCommand(int i)
    {
        if(this.leftCommand == i) return;
        this.leftCommand = i;
        if(display.currentScreen == this) display.setLeftCommand(i);
    }

    // handle recurrent actions
    public void update(){}
    
    // paint screen content
    public final void draw(Painter g)
    {
        // The overlay is painted first, so anything paint() draws ends up on top of it.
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
