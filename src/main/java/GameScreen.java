/*
 * Runs the game on one canvas with a single loop thread. run() pulls at most one queued event per
 * frame and hands it to the current component. It then advances a numbered state machine covering
 * startup loading, menus, dialogs and in-game play, and waits to keep an 80 ms frame period before
 * repainting. Key callbacks on the UI thread only add int pairs to a shared static queue under its
 * lock, so all game logic runs on the loop thread. Screens sit on a stack whose first entry is the
 * root; pushScreen and popScreen change it and reset the soft-key commands. Hiding the canvas sets
 * a pause flag that blocks the loop in sleep() until showNotify wakes it.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvasBase implements Runnable, CommandListener {
    /**
     * Built in state 2, one Command per entry of GameResources.commandLabelIds, so a command's
     * index here is also its label index. Entries 0 and 1 are the defaults used when a screen
     * gives a negative command. indexOfCommand matches by identity, so only these exact instances
     * are found.
     */
    public static Command[] commands;
    /**
     * Each element is an int[2] of {type, value}: 0 command index, 1 key press, 2 key release, 3
     * key repeat, 4 custom result. It is static and filled from both the UI thread and the loop
     * thread, so every access here locks on the vector itself.
     */
    public static Vector eventQueue = new Vector();

    public short screenWidth;
    public short screenHeight;

    /**
     * Slot 0 is the left soft key and slot 1 the right. paintCommands draws labels from here and
     * keyPressed maps soft keys through it.
     */
    public Command[] activeCommands = new Command[2];
    /**
     * Records the commands that updateCommands last accepted, so it can tell when activeCommands
     * changed since the previous paint.
     */
    public Command[] shownCommands = new Command[2];

    public boolean menuVisible;
    public boolean hideBackdrop;
    /**
     * While true, paintScreen draws image 17 centred over the frame and updateCommands takes its
     * separate branch. States 24, 46 and 47 set it; states 20, 34 and 36 clear it on entry.
     */
    public boolean busy;

    /**
     * paintScreen composes each frame into backBuffer and then copies it to the screen;
     * shiftBuffer swaps the two images after scrolling.
     */
    public Image backBuffer;
    public Image frontBuffer;

    /**
     * Text of the current popup after wrapping. showText fills it and also writes the wrapped
     * width and height into popupSize.
     */
    private String[] wrappedLines;
    private boolean rightAligned;
    private short[] popupPos = new short[2];
    private short[] popupSize = new short[2];
    /**
     * -1 means no popup. showPopup sets it, and paintScreen puts it back to -1 once the display
     * window has passed.
     */
    public byte popupType = -1;
    /**
     * Together with popupEnd this is the window, in milliseconds, in which paintScreen draws the
     * popup: from popupStart inclusive up to popupEnd exclusive.
     */
    private long popupStart;
    private long popupEnd;

    /**
     * Splash shown during startup. setPendingImage sets both fields; paint prefers the image and
     * falls back to drawing the text wrapped when no image loaded.
     */
    private Object pendingImage;
    private String pendingText;

    /**
     * Cached menu background, built once per menu visit and cleared when neither a splash nor the
     * menu is showing, so the next visit can pick a different one.
     */
    public Object backdropImage;

    /**
     * Set by hideNotify. The loop thread sees it in sleep() between frames and blocks on this
     * object's monitor until wakeUp.
     */
    private boolean paused;
    /**
     * savedState and savedSubState hold currentState and previousState across the pause message;
     * state 52 writes them back when that message is dismissed.
     */
    private int savedState;
    private int savedSubState;
    /**
     * True during startup states 0 to 13, which keeps sleep() from pushing the pause message while
     * resources are still loading.
     */
    private boolean loading;
    public boolean messageActive;

    public Vector screenStack = new Vector(3);
    public Component rootScreen;
    public Component currentScreen;

    /**
     * Earliest time the next frame may start. run sets it 80 ms after each frame's wait.
     */
    public static long nextFrameTime;
    
    /**
     * Set by each timed state on entry; hasElapsed measures from here.
     */
    private long stateStartTime;
    private int currentState;
    /**
     * Written by setState before every change. States 27 and 46 read it to return to where a
     * dialog was opened from.
     */
    private int previousState;
    
    /**
     * Cleared at the top of every loop iteration and set by setState, so it tells whether the
     * current frame changed state.
     */
    public boolean stateChanged;
    public int[] currentEvent;
    
    /**
     * Stays false until state 2 has built the commands array. keyPressed and commandAction ignore
     * input until then.
     */
    public boolean commandsReady = false;

    public int language;

    public GameResources logoScreen;
    public MenuScreen menuScreen;
    public GameLevel zooWorld;
    
    /**
     * Result of pollEvent for this frame. It is -1 unless a type-4 event was taken from the queue,
     * so the states below react only to custom results.
     */
    private int lastEvent;
    /**
     * States run their entry block once while this is false and then set it. setState clears it,
     * so any state entered through setState repeats its entry block.
     */
    private boolean stateEntered;
    /**
     * Entry flag for state 16. It is needed because state 10 jumps there by assigning currentState
     * directly, which leaves stateEntered untouched.
     */
    private boolean subStateDone;
    /**
     * stepIndex counts the outer loading steps in states 9, 10 and 16; elementIndex counts the
     * sprites within one group in state 16.
     */
    private int stepIndex;      
    private int elementIndex;   
    /**
     * Once true, run leaves its loop and the MIDlet is destroyed.
     */
    private boolean finished;
    public PagedList choiceList;

    /**
     * Linear search by reference; returns -1 when the command is not in the table, including for a
     * null argument.
     */
    public static final int indexOfCommand(Command command) {
        for(int index = 0; index < commands.length; index++) {
            if(commands[index] == command) return index;
        }
        return -1;
    }

    /**
     * Full-screen mode is set before reading the size, so the stored dimensions and both buffers
     * cover the whole display.
     */
    public GameScreen() {
        setFullScreenMode(true);
        screenWidth = (short)getWidth();
        screenHeight = (short)getHeight();
        createBuffers();
    }

    public final void createBuffers() {
        backBuffer = Painter.createImage(screenWidth, screenHeight, 0);
        frontBuffer = Painter.createImage(screenWidth, screenHeight, 1);
    }

    /**
     * Synchronized on this canvas, the same monitor that sleep() waits on, so notifyAll releases
     * the loop thread. That thread only continues once this method returns and frees the monitor.
     * Nothing happens when the game is not paused.
     */
    private final synchronized void wakeUp() {
        if(paused) {
            try { notifyAll(); } catch(Exception e) {}
            paused = false;
        }
    }

    /**
     * Called once per frame from run. If a pause is pending and the game is past loading, it saves
     * the two state fields before showing the message, because showMessage goes through
     * setState(52) and would overwrite them. State 52 restores them. It then blocks until wakeUp
     * calls notifyAll.
     */
    private final synchronized void sleep() {
        if(paused) {
            // the pause message is shown here, by the game's own thread, between two frames
            if(ZooMIDlet.needsRefresh && !loading) {
                GameResources.rememberTrack();
                savedState = currentState;
                savedSubState = previousState;
                showMessage(null, GameResources.getString(249), -1, 23, -1, 52);
            }
            try { wait(); } catch(Exception e) {}
        }
    }

    /**
     * Fired when the canvas becomes visible again; releases a loop blocked in sleep().
     */
    public final void showNotify() {
        wakeUp();
    }

    /**
     * Only sets the flag; the loop thread notices it at its next frame boundary and blocks there.
     */
    public final void hideNotify() {
        paused = true;
    }

    /**
     * Scrolls the composed image: backBuffer is drawn into frontBuffer offset by dx, dy (anchor 20
     * is TOP|LEFT) and the two are swapped, so backBuffer holds the shifted result. The strip that
     * the shift uncovers keeps whatever frontBuffer held before. For example dx = -4 moves content
     * 4 px left and leaves the rightmost 4 columns stale. A zero shift returns without swapping.
     */
    public final void shiftBuffer(int dx, int dy) {
        if(dx == 0 && dy == 0) return;
        Graphics gfx = frontBuffer.getGraphics();
        gfx.setClip(0, 0, frontBuffer.getWidth(), frontBuffer.getHeight());
        gfx.drawImage(backBuffer, dx, dy, 20);
        Image tmp = backBuffer;
        backBuffer = frontBuffer;
        frontBuffer = tmp;
    }

    public final void paintScreen(Graphics g) {
        // Clears any translation left by the platform or an earlier draw, so all coordinates below
        // are screen-absolute.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, screenWidth, screenHeight);
        Painter backPainter = Painter.forImage(backBuffer);

        // Full-screen backgrounds are drawn only when there is no root screen or the root is not
        // visible. The splash image wins over the splash text, which wins over the menu backdrop.
        if(rootScreen == null || !rootScreen.visible) {
            if(pendingImage != null) {
                backPainter.setColor(0xFFFFFF);
                backPainter.fillRect(0, 0, screenWidth, screenHeight);
                backPainter.drawImage(pendingImage, screenWidth >> 1, screenHeight >> 1, 3);
            } else if(pendingText != null) {
                backPainter.setColor(0xFFFFFF);
                backPainter.fillRect(0, 0, screenWidth, screenHeight);
                backPainter.setColor(0);
                backPainter.setFont(0);
                // Text is wrapped to the screen width minus 30 and centred as a block. For example
                // 3 lines of 16 px on a 208 px screen start at (208 - 48) / 2 = 80. Anchor 17 is
                // HCENTER|TOP.
                String[] lines = ZooMIDlet.wrapText(pendingText, 0, null, screenWidth - 30);
                int lineY = (screenHeight - lines.length * Painter.fontHeight(0)) >> 1;
                int centerX = screenWidth >> 1;
                for(int i = 0; i < lines.length; i++) {
                    backPainter.drawString(lines[i], centerX, lineY, 17);
                    lineY += Painter.fontHeight(0);
                }
            } else if(menuVisible) {
                // Without image 13 the menu gets a plain white fill; with it a backdrop is built
                // and cached. hideBackdrop suppresses the drawing in both cases.
                if(Painter.getImage(13) == null) {
                    if(!hideBackdrop) {
                        backPainter.setColor(0xFFFFFF);
                        backPainter.fillRect(0, 0, screenWidth, screenHeight);
                    }
                } else {
                    if(backdropImage == null) {
                        // Folds the random value onto three backdrop indices: 0 and 7 become 1, 4
                        // to 6 become 3, and 2 and 3 pass through. For results 0..7, index 1 gets
                        // three of the eight values, index 2 one and index 3 four; for example 5
                        // gives 3.
                        int idx = ZooMIDlet.randomInt(8);
                        if(idx == 0 || idx == 7) {
                            idx = 1;
                        } else if(idx == 4 || idx == 5 || idx == 6) {
                            idx = 3;
                        }
                        backdropImage = Painter.createBackdrop(idx, screenWidth, screenHeight, 1);
                    }
                    if(!hideBackdrop) {
                        backPainter.drawImage(backdropImage, 0, 0, 20);
                    }
                }
            } else {
                // Dropping the cache here means the next time the menu shows, a fresh random
                // backdrop is made.
                backdropImage = null;
            }
        }

        // When a modal component sits above the root, the root is redrawn into the back buffer
        // under it. The current component then draws its overlay there and its main layer directly
        // on the screen after the blit.
        if(currentScreen != null) {
            if(rootScreen != currentScreen) {
                rootScreen.draw(backPainter);
            }
            currentScreen.paintOverlay(backPainter);
        }

        Painter framePainter = Painter.forGraphics(g);
        framePainter.drawImage(backBuffer, 0, 0, 20);

        if(currentScreen != null) {
            currentScreen.paint(framePainter);
        }

        // Before popupStart nothing is drawn, which gives the delayed popups their delay. After
        // popupEnd the type is reset.
        long now = nowMillis();
        if(now >= popupStart) {
            if(now < popupEnd) {
                paintPopup(framePainter);
            } else {
                popupType = -1;
            }
        }

        if(busy && Painter.getImage(17) != null) {
            framePainter.drawImage(17, screenWidth >> 1, screenHeight >> 1, 17);
        }

        // Soft-key labels go last so they sit over everything. The translation and clip are reset
        // again so the next paint starts from a clean Graphics.
        paintCommands(g);
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public final void paint(Graphics g) {
        paintScreen(g);
        // Runs after every paint, so command changes made by the loop take effect at the next
        // frame.
        updateCommands();
    }

    /**
     * Draws nothing unless both soft keys have a command. A label is drawn only for indices above
     * 1, so the default entries 0 and 1 leave their key unlabelled. Labels sit 3 px from the
     * bottom corners; when image 2 exists, a frame is drawn behind each one first.
     */
    public final void paintCommands(Graphics g) {
        if(activeCommands[1] == null || activeCommands[0] == null) return;

        int rightCmdIdx = indexOfCommand(activeCommands[1]);
        int leftCmdIdx = indexOfCommand(activeCommands[0]);
        g.setFont(Painter.fonts[4]);
        int barH = Painter.fontHeight(4);
        int barY = screenHeight - 1;
        int yOffset = 0;
        g.setColor(0);

        if(rightCmdIdx > 1) {
            String label = GameResources.getString(GameResources.commandLabelIds[rightCmdIdx]);
            int drawY = yOffset + barY;
            int drawX = screenWidth - 3 + yOffset;
            if(Painter.images[2] != null) {
                paintSoftkeyLabel(g, 8, barH + 2 - yOffset, label);
            }
            g.drawString(label, drawX, drawY, Graphics.RIGHT | Graphics.BOTTOM);
        }
        if(leftCmdIdx > 1) {
            String label = GameResources.getString(GameResources.commandLabelIds[leftCmdIdx]);
            int drawY = yOffset + barY;
            int drawX = 3 + yOffset;
            if(Painter.images[2] != null) {
                paintSoftkeyLabel(g, 4, barH + 2 - yOffset, label);
            }
            g.drawString(label, drawX, drawY, Graphics.LEFT | Graphics.BOTTOM);
        }
    }

    /**
     * Builds a stretchable frame from image 2 in three clipped slices: a 3 px left cap, a middle
     * tiled from the image's inner columns, and a 3 px right cap. totalW is 9 plus the label width
     * plus 6. For a 30 px label that gives labelW 36 and totalW 45. Anchor 4 (LEFT) starts the
     * frame 9 px off the left edge; otherwise it ends 9 px past the right edge. With baseY = barH
     * + 2, y becomes screenHeight - barH.
     */
    public final void paintSoftkeyLabel(Graphics g, int anchor, int baseY, String label) {
        Image softkeyImg = (Image)Painter.images[2];
        int tilePad = 3;
        int tileStep = softkeyImg.getWidth() - tilePad - tilePad;
        int labelPad = 3;
        int labelW = g.getFont().stringWidth(label) + labelPad + labelPad;
        int totalW = 3 + 3 + 3 + labelW;
        baseY -= 2;
        int x;
        int y = screenHeight - baseY;
        if(anchor == 4) {
            x = -3 - 3 - 3;
        } else {
            x = screenWidth - totalW + 9;
        }

        // left cap
        g.setClip(x, 0, labelPad, screenHeight);
        g.drawImage(softkeyImg, x, y, 20);

        // tiled middle
        int tileEnd = totalW - 3;
        // Each tile shows tileStep columns and the last one is clipped short. With a 20 px image
        // (tileStep 14) and totalW 45 (tileEnd 42), tiles start at 3, 17 and 31 with widths 14, 14
        // and 11. Drawing at tileX - 3 lines the image's inner part up with the clip.
        for(int tileX = 3; tileX < tileEnd; tileX += tileStep) {
            g.setClip(x + tileX, 0, tileX <= tileEnd - tileStep ? tileStep : tileEnd - tileX, screenHeight);
            g.drawImage(softkeyImg, x + tileX - labelPad, y, 20);
        }

        // right cap
        g.setClip(x + totalW - labelPad, 0, labelPad, screenHeight);
        // Places the image so its right edge meets the frame's right edge (x + totalW - image
        // width), so the clip shows its last 3 columns.
        g.drawImage(softkeyImg, x + totalW - labelPad - tileStep - labelPad, y, 20);
        // Resets the clip so later drawing in paintCommands is not cut to the last slice.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public final void keyPressed(int keyCode) {
        if(!commandsReady) return;

        // Digits are kept out of the FIRE mapping so number keys are never read as a left soft-key
        // press.
        boolean isDigit = (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9);
        int commandIndex = -1;

        // The listed raw codes are treated as the left or right soft key; any other non-digit key
        // that maps to FIRE also triggers the left command.
        if(keyCode == -6 || keyCode == 6 || keyCode == 0) {
            commandIndex = indexOfCommand(activeCommands[0]);
        } else if(keyCode == -7 || keyCode == 7 || keyCode == 0) {
            commandIndex = indexOfCommand(activeCommands[1]);
        } else if(!isDigit) {
            if(mapKey(keyCode) == FIRE) {
                commandIndex = indexOfCommand(activeCommands[0]);
            }
        }

        // A key with no command goes to the queue as a press. A command index of 0 or 1, the
        // default entries, is dropped, so that key press produces no event at all.
        if(commandIndex == -1) {
            queueEvent(1, keyCode);
            return;
        } else if(commandIndex > 1) {
            queueEvent(0, commandIndex);
        }
    }

    /**
     * Queued as type 2, which pollEvent passes to onKeyRelease.
     */
    public final void keyReleased(int keyCode) {
        queueEvent(2, keyCode);
    }

    /**
     * Queued as type 3. pollEvent has no case for it, so repeats are taken off the queue without
     * being dispatched.
     */
    public final void keyRepeated(int keyCode) {
        queueEvent(3, keyCode);
    }

    public final void commandAction(Command cmd, Displayable displayable) {
        if(!commandsReady) return;
    }

    /**
     * The component becomes current and the state changes in that order. messageActive is set
     * after setState, which may clear it. The boolean only decides whether track 4 plays; it is
     * skipped for state 52, the pause message.
     */
    public final void pushScreen(Component comp, int newState, boolean clearStack) {
        setCurrentScreen(comp);
        setState(newState);
        messageActive = true;
        if(clearStack && newState != 52) {
            GameResources.playMidi(4);
        }
    }

    /**
     * The first component pushed onto an empty screen becomes the root; later ones stack above it.
     * Soft keys come from the component, and a negative command index falls back to default entry
     * 0 or 1. Its visible flag is cleared, which paintScreen checks for the root.
     */
    public final void setCurrentScreen(Component comp) {
        resetTimers();
        if(currentScreen == null) {
            currentScreen = comp;
            rootScreen = comp;
        } else {
            currentScreen = comp;
        }
        screenStack.addElement(comp);
        activeCommands[0] = commands[currentScreen.leftCommand >= 0 ? currentScreen.leftCommand : 0];
        activeCommands[1] = commands[currentScreen.rightCommand >= 0 ? currentScreen.rightCommand : 1];
        currentScreen.visible = false;
    }

    /**
     * Popping the root empties the whole stack and drops all queued events, so input meant for the
     * old screens never reaches the next one. Any other component is removed on its own and the
     * top of the stack becomes current. An empty stack leaves no root and restores the default
     * commands. Popup timers are reset even when comp is null.
     */
    public final void popScreen(Component comp) {
        resetTimers();

        if(comp == null) return;
        if(comp == rootScreen) {
            screenStack.removeAllElements();
            messageActive = false;
            synchronized(eventQueue) {
                eventQueue.removeAllElements();
            }
        } else {
            screenStack.removeElement(comp);
        }

        if(!screenStack.isEmpty()) {
            currentScreen = (Component)screenStack.lastElement();
        } else {
            currentScreen = null;
            rootScreen = null;
        }

        if(currentScreen == null) {
            activeCommands[0] = commands[0];
            activeCommands[1] = commands[1];
            return;
        } else {
            rootScreen.visible = false;
            currentScreen.visible = false;
            activeCommands[0] = commands[currentScreen.leftCommand >= 0 ? currentScreen.leftCommand : 0];
            activeCommands[1] = commands[currentScreen.rightCommand >= 0 ? currentScreen.rightCommand : 1];
        }
    }

    /**
     * Load errors are ignored, and the text is always kept, so paintScreen can draw the string
     * when no image came back. State 7 relies on this by passing a string resource.
     */
    public final void setPendingImage(String path) {
        try {
            pendingImage = RecordStoreHelper.loadImage(path);
        } catch(Exception e) {}
        pendingText = path;
    }

    public static final long nowMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Strictly greater: with stateStartTime 1000 and ms 2000 it becomes true from time 3001.
     */
    public final boolean hasElapsed(long ms) {
        return ms < nowMillis() - stateStartTime;
    }

    /**
     * Clearing stateEntered makes the new state run its entry block on the next frame.
     * messageActive is dropped only when the root is current, meaning no modal sits above it.
     */
    public final void setState(int state) {
        previousState = currentState;
        currentState = state;
        stateEntered = false;
        if(messageActive && rootScreen == currentScreen) {
            messageActive = false;
        }
        stateChanged = true;
    }

    /**
     * Removes only type-0 events, in place. The index advances only when an element is kept, so
     * adjacent command events are all removed. It runs whenever the soft keys change, so a queued
     * command from the old keys is not delivered to the new screen.
     */
    public final void removeCommandEvents() {
        synchronized(eventQueue) {
            int idx = 0;
            while(idx < eventQueue.size()) {
                int[] evt = (int[])eventQueue.elementAt(idx);
                if(evt[0] == 0) {
                    eventQueue.removeElementAt(idx);
                } else {
                    idx++;
                }
            }
        }
    }

    /**
     * An index of 0 or less removes the right soft key, which also hides both labels in
     * paintCommands. updateCommands later refills a null slot with default entry 1.
     */
    public final void setRightCommand(int cmdIdx) {
        if(cmdIdx <= 0) {
            activeCommands[1] = null;
        } else {
            activeCommands[1] = commands[cmdIdx];
        }
        removeCommandEvents();
    }

    /**
     * Same as setRightCommand for the left soft key; a null slot is refilled with default entry 0.
     */
    public final void setLeftCommand(int cmdIdx) {
        if(cmdIdx <= 0) {
            activeCommands[0] = null;
        } else {
            activeCommands[0] = commands[cmdIdx];
        }
        removeCommandEvents();
    }

    /**
     * Reports whether anything changed; paint ignores the result. While busy, it compares the
     * default entries with the shown ones and, when they differ, removes the shown commands from
     * the Displayable. shownCommands is not updated in this branch. Otherwise a null active slot
     * is filled with its default entry and the shown record follows the active one. Queued command
     * events are dropped whenever a change is seen.
     */
    private final boolean updateCommands() {
        if(busy) {
            if(commands[0] == shownCommands[0] && commands[1] == shownCommands[1]) {
                return false;
            }
            for(int i = 0; i < 2; i++) {
                if(shownCommands[i] != null) {
                    try { removeCommand(shownCommands[i]); } catch(Exception e) {}
                }
            }
            removeCommandEvents();
            return true;
        }
        if(activeCommands[0] == shownCommands[0] && activeCommands[1] == shownCommands[1]) {
            return false;
        }
        for(int i = 0; i < 2; i++) {
            if(activeCommands[i] != null) {
                shownCommands[i] = activeCommands[i];
            } else {
                activeCommands[i] = shownCommands[i] = commands[i];
            }
        }
        removeCommandEvents();
        return true;
    }

    public final void handleCheat(String code) {
        // An empty code returns with no message and no save.
        if(code.length() == 0) return;
        // cheat codes
        if(code.compareTo("centralon") == 0) {
            // Each recognised code clears bits in the unlock masks or edits level data. For
            // example &= ~0x02 clears only bit 1 of lockedTiers.
            ZooMIDlet.lockedTiers &= ~0x02;
        } else if(code.compareTo("zooty2go") == 0) {
            ZooMIDlet.lockedTiers &= ~0x04;
        } else if(code.compareTo("getithere") == 0) {
            ZooMIDlet.lockedTiers &= ~0x04;
            ZooMIDlet.lockedSlots[2] = 0;
        } else if(code.compareTo("Nhfdrf") == 0 && Animal.world != null) {
            GameLevel lvl = Animal.world;
            int i;
            for(i = 0; i < Animal.world.cellBytes.length; i++) lvl.cellBytes[i] = 0;
            lvl.tileCounts[0] = lvl.tileTotal;
            for(i = 1; i < lvl.tileCounts.length; i++) lvl.tileCounts[i] = 0;
        } else if(code.compareTo("Jnrhjq") == 0) {
            ZooMIDlet.lockedTiers = 0;
            ZooMIDlet.lockedSlots[2] = 0;
            ZooMIDlet.lockedSlots[1] = 0;
            ZooMIDlet.lockedSlots[0] = 0;
        } else {
            if(code.compareTo("Gjkexb") == 0) {
                Animal.world.wave = 0;
                // Sets money to 10 less than the goal stored for the current level and slot.
                Animal.world.money = GameLevel.cellGoals[ZooMIDlet.levelIndex][ZooMIDlet.slotIndex] - 10;
            } else {
                // Unknown codes show string 231 and skip the save. The message goes to state 27,
                // which returns to previousState; state 19 set that to 14 just before calling
                // here.
                showMessage(null, GameResources.getString(231), -1, 23, -1, 27);
                return;
            }
        }
        ZooMIDlet.saveGame();
        showMessage(null, GameResources.getString(230), -1, 23, -1, 27);
    }

    /**
     * Builds a modal container with a framed text list and centres the body vertically. colW is
     * the screen width minus 25.
     */
    public final void showMessage(String title, String body, int rightCommand, int leftCommand, int imgId, int nextState) {
        Container container = new Container(title, imgId);
        container.rightCommand = rightCommand;
        container.leftCommand = leftCommand;
        container.color = 0x393C39;

        TextList textList = new TextList();
        int colW = ZooMIDlet.mainCanvas.screenWidth - 4 - 2 - 11 - 2 - 4 - 2;
        textList.setItems(body, colW);

        // The shift binds after the subtraction, so this is half the free height. For example
        // extent 200 and 5 lines of 16 px give (200 - 80) >> 1 = 60, and the container gets 30 px
        // top and bottom. The value is floored at 2.
        int totalH = container.extent[1] - textList.items.length * Painter.fontHeight(textList.fontId) >> 1;
        if(totalH < 2) totalH = 2;
        container.setPadding(4, totalH >> 1, 4, totalH >> 1, false);

        // Recomputed from the container's extent after its padding is set; the result pads the
        // text list itself.
        totalH = container.extent[1] - textList.items.length * Painter.fontHeight(textList.fontId) >> 1;
        if(totalH < 2) totalH = 2;
        textList.dock = 4;
        textList.framed = true;
        textList.align = 2;
        textList.setPadding(2, totalH, 2, totalH, false);
        container.addChild(textList);

        // Zeroes the world cursor's direction and velocity so it does not keep moving while the
        // message is up.
        if(Animal.world != null) {
            Animal.world.cursorDirection[0] = 0;
            Animal.world.cursorVelocity[0] = 0;
            Animal.world.cursorDirection[1] = 0;
            Animal.world.cursorVelocity[1] = 0;
        }
        pushScreen(container, nextState, true);
    }

    /**
     * Like showMessage but without vertical centring or cursor reset. The text is wrapped to the
     * screen width minus 20 with fixed 2 px padding.
     */
    public final void showSimpleMessage(String title, String body, int rightCommand, int leftCommand, int imgId, int nextState) {
        Container container = new Container(title, imgId);
        container.rightCommand = rightCommand;
        container.leftCommand = leftCommand;
        container.color = 0x393C39;

        TextList textList = new TextList();
        textList.setItems(body, screenWidth - 10 - 10);

        textList.dock = 4;
        textList.framed = true;
        textList.align = 0;
        textList.setPadding(2, 2, 2, 2, false);
        container.addChild(textList);

        pushScreen(container, nextState, true);
    }

    /**
     * A type-4 custom result first clears the queue, so it is the next event pollEvent returns.
     * Called from the UI thread and from the loop thread (state 24), hence the lock.
     */
    public final void queueEvent(int type, int keyCode) {
        synchronized(eventQueue) {
            if(type == 4) {
                eventQueue.removeAllElements();
            }
            eventQueue.addElement(new int[] { type, keyCode });
        }
    }

    /**
     * Takes at most one event per frame. The current component's update runs every frame, even
     * with no event, before dispatch. Types 0 to 2 go to the component and give -1. Type 4 is not
     * dispatched; its value is returned and becomes lastEvent for the states in run.
     */
    public final int pollEvent() {
        currentEvent = null;
        synchronized(eventQueue) {
            if(eventQueue.size() != 0) {
                currentEvent = (int[])eventQueue.elementAt(0);
                eventQueue.removeElementAt(0);
            }
        }
        if(currentScreen != null) {
            currentScreen.update();
        }
        if(currentEvent == null || currentScreen == null) return -1;
        switch(currentEvent[0]) {
            case 0: // command
                currentScreen.onCommand(currentEvent[1]);
                break;
            case 1: // keyPressed
                currentScreen.onKey(currentEvent[1]);
                break;
            case 2: // keyReleased
                currentScreen.onKeyRelease(currentEvent[1]);
                break;
            case 4: // custom
                return currentEvent[1];
        }
        return -1;
    }

    /**
     * The box is the wrapped text size plus 4 wide and 2 tall. rightAligned makes popupPos[0] the
     * right edge. x is clamped to keep 4 px free on the right and at least 2 on the left; y only
     * against the bottom. For example width 80 at x 120 on a 176 px screen gives 120 + 84 > 176,
     * so x = 92.
     */
    public final void paintPopup(Painter p) {
        int width = popupSize[0] + 4;
        int height = popupSize[1] + 2;
        int x = popupPos[0];
        int y = popupPos[1];
        if(rightAligned) x -= width;

        if(x + width + 4 > screenWidth) x = screenWidth - width - 4;
        if(x < 2) x = 2;

        if(y + height + 4 > screenHeight) {
            y = screenHeight - height - 4;
        }
        int saveX = p.getTranslateX();
        int saveY = p.getTranslateY();
        p.translate(x - saveX, y - saveY);
        p.setFont(0);
        p.setColor(0x2E3B30);
        // Shadow first, offset by 3 px, then the fill and border on top so the shadow shows only
        // at the lower right.
        p.fillRect(3, 3, width, height);
        p.setColor(0x796832);
        p.fillRect(0, 0, width, height);
        p.setColor(0xFFD95A);
        p.drawRect(0, 0, width, height);
        p.setColor(0xFFFFFF);

        int lineH = Painter.fontHeight(0);
        int lineY = 2;
        for(int i = 0; i < wrappedLines.length; i++) {
            ZooMIDlet.drawText(p, wrappedLines[i], 2, lineY, Graphics.LEFT | Graphics.TOP);
            lineY += lineH;
        }
        // Translations add up, so the previous origin is restored by translating back by the
        // difference.
        p.translate(saveX - p.getTranslateX(), saveY - p.getTranslateY());
    }

    /**
     * With both at zero, any later time is past popupEnd, so the popup stops and paintScreen
     * resets popupType on its next frame.
     */
    public final void resetTimers() {
        popupEnd = 0L;
        popupStart = 0L;
    }

    /**
     * Rewraps the text to the screen width minus 15 and stores the size in popupSize. forceAppend
     * shows it now for 2 s. Otherwise only a popup already on screen gets 2 s more; showPopup sets
     * its own timing anyway.
     */
    public final void showText(String text, boolean forceAppend) {
        wrappedLines = ZooMIDlet.wrapText(text, 0, popupSize, screenWidth - 15);
        if(forceAppend) {
            popupStart = nowMillis();
            popupEnd = popupStart + 2000L;
        } else if(isPopupVisible()) {
            popupEnd = nowMillis() + 2000L;
        }
    }

    /**
     * Inclusive at both ends, unlike paintScreen, which stops drawing at popupEnd itself.
     */
    public final boolean isPopupVisible() {
        long now = nowMillis();
        return now >= popupStart && now <= popupEnd;
    }

    public final void showPopup(String text, int x, int y, boolean rightAlign, int type, int delay, int duration) {
        showText(text, false);
        popupPos[0] = (short)x;
        popupPos[1] = (short)y;
        int maxY = screenHeight - 20 - 4;
        // Keeps the popup above a 24 px band at the bottom. For example screenHeight 208, popup
        // height 30 and y 170: 200 > 184, so y becomes 208 - 20 - 30 - 4 = 154.
        if(y + popupSize[1] > maxY) {
            popupPos[1] = (short)(screenHeight - 20 - popupSize[1] - 4);
        }
        // The popup appears after delay ms and stays for duration ms; this overrides any extension
        // showText made above.
        popupStart = nowMillis() + delay;
        popupEnd = popupStart + duration;
        rightAligned = rightAlign;
        popupType = (byte)type;
    }

    public final void showPopupDefault(String text, int x, int y, boolean rightAlign, int type) {
        // Appears after 800 ms and stays 2 s.
        showPopup(text, x, y, rightAlign, type, 800, 2000);
    }

    public final void showPopupNoDelay(String text, int x, int y, boolean rightAlign, int type) {
        // Appears at once and stays 2 s.
        showPopup(text, x, y, rightAlign, type, 0, 2000);
    }

    public final void run() {
        String str;

        while(!finished) {
            // One event is consumed before the state runs, so every case sees this frame's result
            // in lastEvent.
            lastEvent = pollEvent();
            stateChanged = false;

            switch(currentState) {
                case 0:
                    // Marks startup so sleep() does not push the pause message until state 13
                    // clears this.
                    loading = true;
                    setPendingImage("/clock.png");
                    setState(1);
                    break;

                case 1:
                    GameResources.loadStrings(language);
                    // Load exhibit names
                    String prefix = GameResources.getString(117);
                    String base = GameResources.getString(23);
                    ZooMIDlet.exhibitNames = new String[][] {
                        { "", base, prefix + "1", prefix + "2", prefix + "3" },
                        { "", prefix + "1", prefix + "2", prefix + "3", prefix + "4" },
                        { "", prefix + "1", prefix + "2", prefix + "3", prefix + "4", prefix + "5" }
                    };
                    setState(2);
                    break;

                case 2:
                    // Entries with a negative label id get an empty label. Setting commandsReady
                    // afterwards lets key input through.
                    commands = new Command[GameResources.commandLabelIds.length];
                    for(int i = 0; i < commands.length; i++) {
                        String cmdName;
                        if(GameResources.commandLabelIds[i] >= 0) {
                            cmdName = GameResources.getString(GameResources.commandLabelIds[i]);
                        } else {
                            cmdName = "";
                        }
                        commands[i] = new Command(cmdName, GameResources.commandTypes[i], 1);
                    }
                    commandsReady = true;
                    setState(3);
                    break;

                case 3:
                    // States 3 to 7 each show a splash and switch after just over 2 s. In states 4
                    // to 6 the timer starts after that state's loading call, so the splash lasts
                    // at least 2 s after the work.
                    if(!stateEntered) {
                        stateEntered = true;
                        stateStartTime = nowMillis();
                        setPendingImage("/if.png");
                    }
                    if(hasElapsed(2000L)) setState(4);
                    break;

                case 4:
                    if(!stateEntered) {
                        stateEntered = true;
                        // For language 1 no new image is set, so the previous splash stays up for
                        // this step.
                        if(language != 1) {
                            setPendingImage("/cy.png");
                        }
                        ZooMIDlet.loadExhibitTemplates();
                        stateStartTime = nowMillis();
                    }
                    if(hasElapsed(2000L)) setState(5);
                    break;

                case 5:
                    if(!stateEntered) {
                        stateEntered = true;
                        setPendingImage("/bf.png");
                        ZooMIDlet.loadGame();
                        stateStartTime = nowMillis();
                    }
                    if(hasElapsed(2000L)) setState(6);
                    break;

                case 6:
                    if(!stateEntered) {
                        stateEntered = true;
                        setPendingImage("/ms.png");
                        ZooMIDlet.openRecordStores();
                        stateStartTime = nowMillis();
                    }
                    if(hasElapsed(2000L)) setState(7);
                    break;

                case 7:
                    if(!stateEntered) {
                        stateEntered = true;
                        setPendingImage(GameResources.getString(245));
                        stateStartTime = nowMillis();
                    }
                    if(hasElapsed(2000L)) setState(8);
                    break;

                case 8:
                    // Clears the splash so paintScreen stops drawing it, and the resource screen
                    // becomes the root.
                    pendingImage = null;
                    pendingText = null;
                    logoScreen = new GameResources();
                    setCurrentScreen(logoScreen);
                    GameResources.logo = RecordStoreHelper.loadImage("/newzoologo.png");
                    setState(9);
                    break;

                case 9:
                    if(!stateEntered) {
                        stateEntered = true;
                        menuVisible = true;
                        logoScreen.loadTotal = 80;
                        stepIndex = 0;
                    }
                    // Loads one image per frame, indices 0 to 40, so the screen repaints between
                    // loads.
                    if(stepIndex < 41) {
                        logoScreen.loadImage(stepIndex++);
                    } else {
                        stepIndex = 0;
                        setState(10);
                    }
                    break;

                case 10:
                    if(!stateEntered) {
                        stateEntered = true;
                        GameResources.sprites = new Sprite[GameResources.zooFiles.length][];
                        stepIndex = 0;
                    }
                    // Jumps to 16 by assigning currentState directly: setState would clear
                    // stateEntered and reallocate the sprites table when control comes back here.
                    if(stepIndex < GameResources.zooFiles.length) {
                        subStateDone = false;
                        currentState = 16;
                    } else {
                        stepIndex = 0;
                        setState(11);
                    }
                    break;

                case 11:
                    logoScreen.loadMidis();
                    setState(12);
                    break;

                case 12:
                    Painter.setScreenWidth(screenWidth);
                    zooWorld = new GameLevel();
                    menuScreen = new MenuScreen();
                    setState(13);
                    break;

                case 13:
                    // Drops the logo image and ends the loading phase, after which the pause
                    // message is allowed.
                    GameResources.logo = null;
                    loading = false;
                    setState(17);
                    break;

                case 14:
                    if(!stateEntered) {
                        stateEntered = true;
                        menuVisible = true;
                        GameResources.playMidi(0);
                    }
                    // In the main menu, any custom result leads to state 15 and shuts the game
                    // down.
                    if(lastEvent != -1) setState(15);
                    break;

                case 15:
                    // Stops the loop after this frame, closes every screen and saves; run then
                    // destroys the MIDlet.
                    finished = true;
                    GameResources.stopMidi();
                    popScreen(rootScreen);
                    ZooMIDlet.saveGame();
                    break;

                case 16:
                    // Allocates this group's sprite row once. The same frame already loads the
                    // first sprite, because the load check is not an else branch.
                    if(!subStateDone) {
                        subStateDone = true;
                        elementIndex = 0;
                        GameResources.sprites[stepIndex] = new Sprite[GameResources.zooFiles[stepIndex].length];
                    }
                    // One sprite per frame. For a group of 3 that is three loading frames and a
                    // fourth that advances stepIndex and returns to 10 without setState.
                    if(elementIndex < GameResources.zooFiles[stepIndex].length) {
                        GameResources.sprites[stepIndex][elementIndex] = logoScreen.loadSprite(
                            GameResources.zooFiles[stepIndex][elementIndex], stepIndex);
                        elementIndex++;
                    } else {
                        stepIndex++;
                        currentState = 10;
                    }
                    break;

                case 17:
                    // Puts the menu screen in its first state, clears every screen and makes the
                    // menu the new root.
                    menuScreen.setState(0);
                    menuScreen.start(zooWorld);
                    popScreen(rootScreen);
                    setCurrentScreen(menuScreen);
                    setState(14);
                    break;

                case 18:
                    if(lastEvent != -1) {
                        // Result 5 deletes both record stores and reloads defaults. Music and
                        // vibration settings are copied around the reload so they survive the
                        // reset.
                        if(lastEvent == 5) {
                            RecordStoreHelper.deleteStore("exhibits");
                            RecordStoreHelper.ensureRecordStore("exhibits", 18);
                            byte music = ZooMIDlet.musicOn;
                            byte vibration = ZooMIDlet.vibrationOn;
                            RecordStoreHelper.deleteStore("gamedata");
                            ZooMIDlet.loadGame();
                            ZooMIDlet.musicOn = music;
                            ZooMIDlet.vibrationOn = vibration;
                            ZooMIDlet.saveGame();
                        }
                        popScreen((Component)screenStack.lastElement());
                        setState(14);
                    }
                    break;

                case 19:
                    if(!stateEntered) {
                        stateEntered = true;
                        GameResources.playMidi(0);
                    }
                    if(lastEvent != -1) {
                        String val = null;
                        // Result 23 takes the typed text, or the default when it is empty; any
                        // other result uses the default. setState(14) comes before handleCheat, so
                        // its message returns to 14.
                        if(lastEvent == 23) {
                            val = ZooMIDlet.inputField.getText();
                            str = val.length() > 0 ? val : ZooMIDlet.defaultInput;
                        } else {
                            str = ZooMIDlet.defaultInput;
                        }
                        popScreen((Component)screenStack.lastElement());
                        setState(14);
                        handleCheat(str);
                    }
                    break;

                case 20:
                    if(!stateEntered) {
                        stateEntered = true;
                        busy = false;
                    }
                    if(lastEvent != -1) {
                        // Result 4 closes back to the menu; any other result opens the photo
                        // detail.
                        if(lastEvent == 4) {
                            popScreen((Component)screenStack.lastElement());
                            setState(14);
                        } else {
                            ZooMIDlet.showPhotoDetail();
                        }
                    }
                    break;

                case 21:
                    if(!stateEntered) {
                        stateEntered = true;
                        GameResources.playMidi(0);
                    }
                    if(lastEvent != -1) {
                        ZooMIDlet.detailScreen.reset();
                        ZooMIDlet.detailScreen.preview.release();
                        popScreen((Component)screenStack.lastElement());
                        // Result 21 closes two screens and reopens the photo list; any other
                        // result returns to state 20.
                        if(lastEvent == 21) {
                            popScreen((Component)screenStack.lastElement());
                            ZooMIDlet.showPhotoStoreList();
                        } else {
                            setState(20);
                        }
                    }
                    break;

                case 22:
                    if(!stateEntered) {
                        stateEntered = true;
                        GameResources.playMidi(0);
                    }
                    if(lastEvent != -1) {
                        popScreen((Component)screenStack.lastElement());
                        if(lastEvent == 4) {
                            setState(14);
                        } else {
                            ZooMIDlet.showObjectDetail();
                        }
                    }
                    break;

                case 23:
                    if(!stateEntered) {
                        stateEntered = true;
                        GameResources.playMidi(0);
                    }
                    if(lastEvent != -1) {
                        ZooMIDlet.detailScreen.reset();
                        ZooMIDlet.detailScreen.preview.release();
                        popScreen((Component)screenStack.lastElement());
                        ZooMIDlet.showObjectStore();
                    }
                    break;

                case 24:
                    if(lastEvent != -1) {
                        // Result 5 overwrites record selectedId of "photostore" with a single zero
                        // byte. It then queues custom result 21, so on the next frame state 21
                        // takes its reopen-the-list branch without waiting for input.
                        if(lastEvent == 5) {
                            RecordStoreHelper helper = new RecordStoreHelper();
                            helper.startWrite();
                            try { helper.writeByte(0); } catch(IOException e) {}
                            helper.flushToStore("photostore", ZooMIDlet.selectedId);
                            busy = true;
                            queueEvent(4, 21);
                            popScreen((Component)screenStack.lastElement());
                            setState(21);
                        } else {
                            popScreen((Component)screenStack.lastElement());
                            setState(21);
                        }
                    }
                    break;

                case 25:
                    // Saves the current level, then makes the menu, set to its state 5, the new
                    // root.
                    ZooMIDlet.saveLevel(zooWorld);
                    menuScreen.setState(5);
                    popScreen(rootScreen);
                    setCurrentScreen(menuScreen);
                    setState(26);
                    break;

                case 26:
                    if(!stateEntered) {
                        stateEntered = true;
                        menuVisible = true;
                        GameResources.playMidi(0);
                    }
                    // Any result leaves the menu for state 33, which returns to the world.
                    if(lastEvent != -1) setState(33);
                    break;

                case 27:
                    // Generic close for messages: previousState is the state that was current when
                    // the message was pushed.
                    if(lastEvent != -1) {
                        popScreen((Component)screenStack.lastElement());
                        setState(previousState);
                    }
                    break;

                case 29:
                    if(!stateEntered) {
                        stateEntered = true;
                        GameResources.playMidi(0);
                    }
                    // Result 4 goes back to the main menu; result 7 loads the level chosen in the
                    // item list.
                    if(lastEvent == 4) {
                        setState(17);
                    } else if(lastEvent == 7) {
                        ZooMIDlet.levelIndex = ZooMIDlet.itemList.selected;
                        ZooMIDlet.slotIndex = 0;
                        zooWorld.reset();
                        Animal.world = zooWorld;
                        zooWorld.hour = 9;
                        zooWorld.loadLevel(10, false);
                        // A set bit in the level's lock mask, selected by the focus unit's
                        // cooldown, shows message 199; its close returns here through state 27.
                        if((ZooMIDlet.lockedSlots[ZooMIDlet.levelIndex] & (1 << zooWorld.focusUnit.cooldown)) != 0) {
                            showMessage(null, GameResources.getString(199), -1, 23, -1, 27);
                            zooWorld.resetView();
                        } else {
                            popScreen((Component)screenStack.lastElement());
                            setState(30);
                        }
                    }
                    break;

                case 30:
                    menuVisible = false;
                    // While hints remain, each entry here uses one and asks the world to refresh.
                    if(ZooMIDlet.mapHintsLeft != 0) {
                        zooWorld.pendingRefresh = true;
                        ZooMIDlet.mapHintsLeft--;
                    }
                    popScreen(rootScreen);
                    setCurrentScreen(zooWorld);
                    setState(31);
                    break;

                case 31:
                    if(!stateEntered) {
                        stateEntered = true;
                        GameResources.playMidi(0);
                    }
                    if(lastEvent != -1) ZooMIDlet.showTierMenu();
                    break;

                case 32:
                    // Saves the current slot before switching to the selected one and loading it.
                    ZooMIDlet.saveLevel(zooWorld);
                    ZooMIDlet.slotIndex = zooWorld.selectedSlot;
                    ZooMIDlet.loadLevel(zooWorld);
                    popScreen(rootScreen);
                    setCurrentScreen(zooWorld);
                    setState(34);
                    break;

                case 33:
                    GameResources.stopMidi();
                    popScreen(rootScreen);
                    setCurrentScreen(zooWorld);
                    menuVisible = false;
                    setState(34);
                    break;

                case 34:
                    // In-world idle state: only the entry block runs; the world component handles
                    // input itself.
                    if(!stateEntered) {
                        stateEntered = true;
                        busy = false;
                        zooWorld.resetView();
                        GameResources.stopMidi();
                    }
                    break;

                case 36:
                    if(!stateEntered) {
                        stateEntered = true;
                        busy = false;
                    }
                    if(lastEvent != -1) {
                        // Result 19 starts the next day in the world; any other result goes to
                        // state 25, which saves and returns to the menu.
                        if(lastEvent == 19) {
                            popScreen((Component)screenStack.lastElement());
                            zooWorld.startNextDay();
                            setState(34);
                        } else {
                            popScreen((Component)screenStack.lastElement());
                            setState(25);
                        }
                        zooWorld.resetView();
                    }
                    break;

                case 37:
                    if(lastEvent != -1) {
                        // Copies money into wave and saves before closing.
                        zooWorld.wave = zooWorld.money;
                        zooWorld.resetView();
                        ZooMIDlet.saveGame();
                        popScreen((Component)screenStack.lastElement());
                        setState(34);
                    }
                    break;

                case 38:
                    if(lastEvent != -1) {
                        // Result 5 turns dragging on and 6 turns it off; any other result only
                        // closes.
                        if(lastEvent == 5) zooWorld.setDragging(true);
                        else if(lastEvent == 6) zooWorld.setDragging(false);
                        popScreen((Component)screenStack.lastElement());
                        setState(34);
                    }
                    break;

                case 40:
                    if(lastEvent != -1) {
                        System.out.println("Exiting objs message");
                        popScreen((Component)screenStack.lastElement());
                        setState(34);
                        // The completion message is pushed after setState(34), so its close
                        // through state 27 comes back to 34.
                        if(GameLevel.hasAllObjects()) {
                            System.out.println("All objs comp");
                            String enoughBody = GameResources.getString(225) + "\n#FFFFFF" + GameResources.getString(224) + "\n#FFF4B9" + GameResources.getString(226) + "\n#FFFFFF" + "396-344-120-893";
                            showMessage(GameResources.getString(220), enoughBody, -1, 23, 34, 27);
                        }
                    }
                    break;

                case 41:
                    if(lastEvent != -1) {
                        popScreen((Component)screenStack.lastElement());
                        setState(34);
                        // Result 7 applies the selected grid entry. In mode 2 with menu type 3 it
                        // opens the build choice next. Result 4 clears the view and selection.
                        if(lastEvent == 7) {
                            zooWorld.chooseTool(choiceList.selected);
                            if(zooWorld.mode == 2 && zooWorld.menuType == 3) {
                                zooWorld.openBuildChoice(GameResources.getString(45), 24);
                            }
                        } else if(lastEvent == 4) {
                            zooWorld.resetView();
                            zooWorld.resetSelection();
                        }
                    }
                    break;

                case 42:
                    if(lastEvent != -1) {
                        // Result 7 starts building the selected entry; any other result moves the
                        // focused unit instead.
                        if(lastEvent == 7) {
                            zooWorld.startBuild(choiceList.selected);
                        } else {
                            zooWorld.selectedUnit = zooWorld.focusUnit;
                            zooWorld.enterMove();
                        }
                        popScreen((Component)screenStack.lastElement());
                        setState(34);
                    }
                    break;

                case 43:
                    if(lastEvent != -1) {
                        if(lastEvent == 7) {
                            zooWorld.chooseUpgrade(choiceList.selected);
                        } else {
                            zooWorld.resetView();
                            zooWorld.resetSelection();
                        }
                        popScreen((Component)screenStack.lastElement());
                        setState(34);
                    }
                    break;

                case 44:
                    if(lastEvent != -1) {
                        zooWorld.resetView();
                        zooWorld.resetSelection();
                        if(lastEvent == 7) zooWorld.selectAnimal(choiceList.selected);
                        popScreen((Component)screenStack.lastElement());
                        setState(34);
                    }
                    break;

                case 45:
                    if(lastEvent != -1) {
                        // Result 22 opens rename with this dialog still on the stack; state 50
                        // returns here afterwards.
                        if(lastEvent == 22) {
                            zooWorld.openRename();
                        } else {
                            zooWorld.resetView();
                            zooWorld.resetSelection();
                            popScreen((Component)screenStack.lastElement());
                            setState(34);
                        }
                    }
                    break;

                case 46:
                    if(!stateEntered) {
                        stateEntered = true;
                        GameResources.playMidi(0);
                    }
                    // Result 6 returns to the main menu when the dialog came from there, otherwise
                    // to the world. Result 5 loads the focused unit's slot through state 32.
                    if(lastEvent == 6) {
                        popScreen((Component)screenStack.lastElement());
                        zooWorld.resetView();
                        if(previousState == 14) setState(14);
                        else setState(31);
                    } else if(lastEvent == 5) {
                        ZooMIDlet.slotIndex = zooWorld.focusUnit.cooldown;
                        menuVisible = false;
                        busy = true;
                        setState(32);
                    }
                    break;

                case 47:
                    // Unlike state 46, nothing is popped here; state 32 clears the stack when it
                    // reloads the world.
                    if(lastEvent == 5) {
                        busy = true;
                        setState(32);
                    } else if(lastEvent == 6) {
                        setState(31);
                    }
                    break;

                case 48:
                    if(lastEvent != -1) {
                        // Result 5 quits through state 15; any other result closes and resets the
                        // menu position.
                        if(lastEvent == 5) {
                            setState(15);
                        } else {
                            popScreen((Component)screenStack.lastElement());
                            setState(14);
                            menuScreen.resetPosition();
                        }
                    }
                    break;

                case 49:
                    if(lastEvent != -1) {
                        // Result 5 resets the world and restarts the menu; any other result saves
                        // through state 25.
                        if(lastEvent == 5) {
                            zooWorld.reset();
                            setState(17);
                        } else {
                            setState(25);
                        }
                    }
                    break;

                case 50:
                    if(lastEvent != -1) {
                        // Uses the typed name, or the default when empty, and copies it into the
                        // open dialog's title.
                        zooWorld.selectedUnit.name = ZooMIDlet.inputField.getText().length() > 0 ?
                            ZooMIDlet.inputField.getText() : ZooMIDlet.defaultInput;
                        zooWorld.dialog.title = zooWorld.selectedUnit.name;
                        popScreen((Component)screenStack.lastElement());
                        setState(45);
                    }
                    break;

                case 51:
                    if(!stateEntered) {
                        stateEntered = true;
                        GameResources.playMidi(0);
                    }
                    if(lastEvent != -1) {
                        // Result 5 starts level 0 at slot 1 through state 32; the screen is popped
                        // after either choice.
                        if(lastEvent == 5) {
                            ZooMIDlet.levelIndex = 0;
                            zooWorld.selectedSlot = 1;
                            ZooMIDlet.slotIndex = 1;
                            menuVisible = false;
                            setState(32);
                        } else {
                            setState(14);
                        }
                        popScreen((Component)screenStack.lastElement());
                    }
                    break;

                case 52:
                    if(lastEvent != -1) {
                        GameResources.playMidi(GameResources.savedTrack);
                        popScreen((Component)screenStack.lastElement());
                        // Restores both state fields directly rather than through setState.
                        // stateEntered is still false from entering 52, so the restored state runs
                        // its entry block again.
                        currentState = savedState;
                        previousState = savedSubState;
                    }
                    break;
            }

            if(!finished) {
                long now = nowMillis();
                // Waits out the rest of the frame, at most 80 ms, then schedules the next frame 80
                // ms from now. The pause check and a blocking repaint follow, so painting finishes
                // before the next event is taken.
                if(now < nextFrameTime) {
                    try {
                        long sleepMs = nextFrameTime - now > 80L ? 80L : nextFrameTime - now;
                        Thread.sleep(sleepMs);
                    } catch(Exception e) {}
                }
                nextFrameTime = nowMillis() + 80L;
                sleep();
                flushRepaint();
            }
        }

        ZooMIDlet.instance.notifyDestroyed();
    }

    /**
     * Digits, # and * are returned unchanged so they never turn into game actions. Codes that
     * getGameAction rejects are also returned as they are.
     */
    public final int mapKey(int keyCode) {
        if((keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) || keyCode == KEY_POUND || keyCode == KEY_STAR) {
            return keyCode;
        }
        try {
            return getGameAction(keyCode);
        } catch(Throwable t) {
            return keyCode;
        }
    }

    /**
     * serviceRepaints blocks until the pending paint has run, so each loop frame is painted before
     * the next begins.
     */
    public final void flushRepaint() {
        repaint();
        serviceRepaints();
    }

    /**
     * Cell size is the first image of the first page plus 4 px, so pages[0][0] must be an Image.
     * Left command 7 and right command 4 match the results states 41 to 44 test. pushScreen is
     * called with false, so no jingle plays.
     */
    public final void showChoiceGrid(int imgId, String title, Object[][] pages, byte layer, int nextState) {
        Container container = new Container(title, imgId);
        container.setPadding(4, 2, 4, 4, false);

        choiceList = new PagedList();
        choiceList.columnWidth = ((Image)pages[0][0]).getWidth() + 4;
        choiceList.rowHeight = ((Image)pages[0][0]).getHeight() + 4;
        choiceList.framed = true;
        choiceList.items = pages;
        choiceList.dock = 4;
        choiceList.setPadding(2, 2, 2, 2, false);
        container.addChild(choiceList);

        container.leftCommand = 7;
        container.rightCommand = 4;
        container.color = 0x393C39;
        container.layer = layer;
        pushScreen(container, nextState, false);
    }
}
