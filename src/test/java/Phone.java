import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless phone, presses its keys and
 * reads the game's state. Each test class runs in a JVM of its own.
 */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public static LanguageMenu start() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "ZooMIDlet"});
        for(int i = 0; i < 100 && !(ZooMIDlet.currentScreen instanceof LanguageMenu); i++) Thread.sleep(100);
        return (LanguageMenu)ZooMIDlet.currentScreen;
    }

    // starts the game, chooses a language and waits for the main menu
    public static GameScreen startIn(int language) throws Exception {
        LanguageMenu menu = start();
        for(int i = 0; i < language; i++) menu.keyPressed(DOWN);
        menu.keyPressed(FIRE);
        waitForState(14, 60000);
        return ZooMIDlet.mainCanvas;
    }

    public static Object field(Object owner, String name) throws Exception {
        Class type = owner instanceof Class ? (Class)owner : owner.getClass();
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }

    public static int state() throws Exception {
        return ((Integer)field(ZooMIDlet.mainCanvas, "currentState")).intValue();
    }

    public static void waitForState(int state, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while(state() != state) {
            if(System.currentTimeMillis() > end) throw new AssertionError("state " + state() + ", not " + state);
            Thread.sleep(20);
        }
    }

    // true once the emulator has gone back to its launcher
    public static boolean ended() {
        return !(MIDletBridge.getCurrentMIDlet() instanceof ZooMIDlet);
    }

    public static void waitForEnd() throws Exception {
        for(int i = 0; i < 100 && !ended(); i++) Thread.sleep(100);
    }
}
