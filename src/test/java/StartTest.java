/*
 * Starts the program at its language menu and reads its private fields by reflection. It checks
 * that the menu lists five languages, that moving the selection relabels both soft-key commands in
 * the selected language, and that the left soft key ends the program without creating a logo
 * screen.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;

import org.junit.Test;

/** Job 1: the language menu. */
public class StartTest {
    private static String label(LanguageMenu menu, int i) throws Exception {
        return ((Command[])Phone.field(menu, "commands"))[i].getLabel();
    }

    @Test
    public void languageMenuMovesRelabelsAndExits() throws Exception {
        LanguageMenu menu = Phone.start();
        assertEquals(5, ((String[])Phone.field(menu, "languageNames")).length);
        assertEquals("EXIT", label(menu, 0));
        menu.keyPressed(Phone.DOWN);
        menu.keyPressed(Phone.DOWN);
        assertEquals(2, Phone.field(menu, "selected"));
        assertEquals("ESCI", label(menu, 0));
        assertEquals("SELEZIONA", label(menu, 1));
        menu.keyPressed(Phone.UP);
        assertEquals("SORTIR", label(menu, 0));
        menu.keyPressed(Phone.SOFT_LEFT);
        Phone.waitForEnd();
        assertTrue(Phone.ended());
        assertNull(ZooMIDlet.mainCanvas.logoScreen);
    }
}
