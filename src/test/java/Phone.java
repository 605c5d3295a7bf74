import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless phone, presses its keys and
 * reads the game's state. Each test class runs in a JVM of its own.
 */
public final class Phone {
    /**
     * the key codes the emulated canvas gets for arrows, select and soft keys; they are negative,
     * so they never meet the digit codes '0' to '9' that type() sends
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    // the version the phone hands in, as a jad file would
    public static final String VERSION = "9.8.7";

    /**
     * writes a one-line jad so the game reads VERSION as its MIDlet-Version, then runs the MIDlet
     * in the system class loader, whose ZooMIDlet statics this class reads
     */
    public static LanguageMenu start() throws Exception {
        File jad = File.createTempFile("zoo", ".jad");
        jad.deleteOnExit();
        Writer out = new FileWriter(jad);
        out.write("MIDlet-Version: " + VERSION + "\n");
        out.close();
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad.getPath(), "ZooMIDlet"});
        // waits at most 100 × 100 ms = 10 s; if the menu never comes, the cast yields null for no
        // screen or throws for another one
        for(int i = 0; i < 100 && !(ZooMIDlet.currentScreen instanceof LanguageMenu); i++) Thread.sleep(100);
        return (LanguageMenu)ZooMIDlet.currentScreen;
    }

    // starts the game, chooses a language and waits for the main menu
    public static GameScreen startIn(int language) throws Exception {
        LanguageMenu menu = start();
        // the language is counted in DOWN presses from the top row, so 0 takes the first
        for(int i = 0; i < language; i++) menu.keyPressed(DOWN);
        menu.keyPressed(FIRE);
        waitForState(14, 60000);
        settle();
        return ZooMIDlet.mainCanvas;
    }

    /**
     * a Class as owner reads one of its static fields; only fields declared on the class itself
     * are found, and primitives come back boxed
     */
    public static Object field(Object owner, String name) throws Exception {
        Class type = owner instanceof Class ? (Class)owner : owner.getClass();
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }

    public static int state() throws Exception {
        // currentState must be an int field, since it is unboxed through Integer
        return ((Integer)field(ZooMIDlet.mainCanvas, "currentState")).intValue();
    }

    public static void waitForState(int state, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while(state() != state) {
            // the state is read again for the message, so it names the latest one seen
            if(System.currentTimeMillis() > end) throw new AssertionError("state " + state() + ", not " + state);
            Thread.sleep(20);
        }
    }

    // presses and releases a key of the game's canvas, then lets the game take it
    public static void press(int key) throws Exception {
        GameScreen screen = ZooMIDlet.mainCanvas;
        screen.keyPressed(key);
        screen.keyReleased(key);
        settle();
    }

    public static void press(int key, int times) throws Exception {
        for(int i = 0; i < times; i++) press(key);
    }

    // waits until the game has taken every queued event and run and painted two more frames
    public static void settle() throws Exception {
        // up to 200 × 10 ms = 2 s for the queue to drain, then up to 3 s for each frame
        for(int i = 0; i < 200 && !GameScreen.eventQueue.isEmpty(); i++) Thread.sleep(10);
        // three changes of nextFrameTime, since the first may only close a frame already under way
        for(int frames = 0; frames < 3; frames++) {
            long frame = GameScreen.nextFrameTime;
            for(int i = 0; i < 300 && frame == GameScreen.nextFrameTime; i++) Thread.sleep(10);
        }
        // the game drops a command pressed before its screen has drawn the soft keys it offers
        GameScreen screen = ZooMIDlet.mainCanvas;
        for(int i = 0; i < 300 && !screen.busy && (screen.activeCommands[0] != screen.shownCommands[0] || screen.activeCommands[1] != screen.shownCommands[1]); i++) Thread.sleep(10);
    }

    // the letters of the keys 0 to 9 of the game's text field
    private static final String[] T9 = {" 0", ".,-_'@:!?/1", "abcABC2", "defDEF3", "ghiGHI4", "jklJKL5", "mnoMNO6", "pqrsPQRS7", "tuvTUV8", "wxyzWXYZ9"};

    // types into the game's text field: a letter is its key pressed as often as it takes
    public static void type(String text) throws Exception {
        GameScreen screen = ZooMIDlet.mainCanvas;
        int last = -1;
        for(int c = 0; c < text.length(); c++) {
            // a character on no key runs past the end of T9 and throws
            // ArrayIndexOutOfBoundsException
            int key = 0;
            while(T9[key].indexOf(text.charAt(c)) < 0) key++;
            // the field takes a letter of the same key after a second
            if(key == last) {
                settle();
                // 1300 ms is more than the field's second, so the next presses start a new letter
                // instead of cycling this one
                Thread.sleep(1300);
            }
            // a letter's place in its key's string gives the presses: "Kiki" is key 5 five times,
            // 4 three times, 5 twice, 4 three times, with no pause
            for(int i = 0; i <= T9[key].indexOf(text.charAt(c)); i++) {
                screen.keyPressed('0' + key);
                screen.keyReleased('0' + key);
            }
            last = key;
        }
        // no settle between the presses of one letter, so they land within its second
        settle();
    }

    // moves the selection of the menu screen down to a row and selects it
    public static void choose(int row) throws Exception {
        MenuScreen menu = ZooMIDlet.mainCanvas.menuScreen;
        for(int i = 0; ((Integer)field(menu, "selected")).intValue() != row; i++) {
            // fails once DOWN has been pressed more times than the menu has rows
            if(i > menu.itemTypes.length) throw new AssertionError("state " + state());
            press(DOWN);
        }
        press(FIRE);
    }

    // the text of the first text list of the box the game shows
    public static String message() {
        // a box with no TextList runs off the chain of children and throws NullPointerException
        ScrollPane child = ((Container)ZooMIDlet.mainCanvas.currentScreen).firstChild;
        while(!(child instanceof TextList)) child = child.next;
        StringBuffer text = new StringBuffer();
        String[] lines = ((TextList)child).items;
        // each line is followed by a space, so the result ends in one
        for(int i = 0; i < lines.length; i++) text.append(lines[i]).append(' ');
        return text.toString();
    }

    // true once the emulator has gone back to its launcher
    public static boolean ended() {
        return !(MIDletBridge.getCurrentMIDlet() instanceof ZooMIDlet);
    }

    public static void waitForEnd() throws Exception {
        // gives up quietly after 10 s; callers check ended() themselves
        for(int i = 0; i < 100 && !ended(); i++) Thread.sleep(100);
    }
}
