/*
 * Abstract base class for game canvases; it adds no members to Canvas.
 */
import javax.microedition.lcdui.Canvas;

public abstract class GameCanvasBase 
extends Canvas {
}
