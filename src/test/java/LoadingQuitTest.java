import static org.junit.Assert.*;

import org.junit.Test;

/** Job 2: the right soft key ends the game while it loads. */
public class LoadingQuitTest {
    @Test
    public void rightSoftKeyQuitsWhileLoading() throws Exception {
        Phone.start().keyPressed(Phone.FIRE);
        Phone.waitForState(16, 20000);
        // Sent straight to the canvas while state 16 shows; the world must never have been made.
        ZooMIDlet.mainCanvas.keyPressed(Phone.SOFT_RIGHT);
        Phone.waitForEnd();
        assertTrue(Phone.ended());
        assertNull(ZooMIDlet.mainCanvas.zooWorld);
    }
}
