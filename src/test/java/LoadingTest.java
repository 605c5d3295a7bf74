/*
 * Starts the game, picks the fifth language in the list and follows loading until state 12. On the
 * way, it checks the text shown in state 7, the loading progress, and that every image, MIDI entry
 * and sprite slot is filled. It then checks a translated string.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 2: the splash pictures and the loading, in the chosen language. */
public class LoadingTest {
    @Test
    public void loadsEverythingInGerman() throws Exception {
        LanguageMenu menu = Phone.start();
        for(int i = 0; i < 4; i++) menu.keyPressed(Phone.DOWN);
        menu.keyPressed(Phone.FIRE);
        Phone.waitForState(7, 20000);
        // the game shows the text in its next frame
        for(int i = 0; i < 250 && "/ms.png".equals(Phone.field(ZooMIDlet.mainCanvas, "pendingText")); i++) Thread.sleep(20);
        assertEquals("Ein Zoo für die Tasche", Phone.field(ZooMIDlet.mainCanvas, "pendingText"));
        Phone.waitForState(12, 30000);
        GameResources loader = ZooMIDlet.mainCanvas.logoScreen;
        // Loading progress is 80 once state 12 is reached.
        assertEquals(80, Phone.field(loader, "loadProgress"));
        for(int i = 0; i < 41; i++) assertNotNull(GameResources.imagePaths[i], Painter.images[i]);
        for(int i = 0; i < 10; i++) assertNotNull(GameResources.midiData[i]);
        for(int i = 0; i < 29; i++) assertNotNull(Sprite.instances[i]);
        assertEquals("Lädt...", GameResources.getString(115));
    }
}
