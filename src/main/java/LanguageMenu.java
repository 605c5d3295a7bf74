/*
 * Runs a full-screen language picker before the game starts. Key presses move the highlighted row,
 * and each move relabels the two soft keys in the highlighted language. A separate thread runs
 * run(), which repaints once and then polls every 200 ms until commandAction or the fire key sets
 * finished. It then opens the canvas whose index matches the chosen row, or quits the MIDlet when
 * selected was set to -1 by the exit key.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class LanguageMenu extends GameCanvasBase implements Runnable, CommandListener {

    private ZooMIDlet midlet;
    private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private int selected = 0;
    private String[] languageNames = {"English", "Français", "Italiano", "Español", "Deutsch"};
    private String[][] menuLabels = {{"EXIT", "SELECT"}, {"SORTIR", "CHOISIR"}, {"ESCI", "SELEZIONA"}, {"SALIR", "ELEGIR"}, {"BEENDEN", " WÄHLEN"}};
    private boolean finished;
    private Command[] commands = new Command[2];

    /**
     * Both soft-key labels start in the language of row 0.
     */
    public LanguageMenu(ZooMIDlet midlet) {
        this.midlet = midlet;
        // full screen before it is shown: the phone must not resize it while painting it
        this.setFullScreenMode(true);
        this.setCommand(1, menuLabels[this.selected][0]);
        this.setCommand(2, menuLabels[this.selected][1]);
    }

    public final void run() {
        this.setFullScreenMode(true);
        this.repaint();
        this.serviceRepaints();

        // Only the key and command callbacks end this wait, by setting finished; the selection is
        // read after the loop exits.
        while (!this.finished) {
            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The soft keys are blanked before the next screen is shown.
        this.setCommand(1, " ");
        this.setCommand(2, " ");
        if (this.selected >= 0) {
            // Each name maps to its row index, so the canvas index equals the position in
            // languageNames.
            if (this.languageNames[this.selected].equals("English")) {
                this.midlet.showCanvas(0);
                return;
            }
            if (this.languageNames[this.selected].equals("Français")) {
                this.midlet.showCanvas(1);
                return;
            }
            if (this.languageNames[this.selected].equals("Italiano")) {
                this.midlet.showCanvas(2);
                return;
            }
            if (this.languageNames[this.selected].equals("Español")) {
                this.midlet.showCanvas(3);
                return;
            }
            if (this.languageNames[this.selected].equals("Deutsch")) {
                this.midlet.showCanvas(4);
                return;
            } 
        } else {
            this.midlet.quit();
        }
    }

    public final void paint(Graphics graphics) {
        graphics.setFont(this.font);
        graphics.setColor(128, 20, 0);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        int rowHeight = this.font.getHeight() + 2;

        int top;
        int highlightY;
        int index;

        // The list is centred in the height left after reserving one font height for the soft-key
        // bar. For example, with a 320-pixel screen, a 16-pixel font and five 18-pixel rows, top =
        // (320 - 90 - 16) / 2 = 107.
        top = (this.getHeight() - rowHeight * this.languageNames.length - this.font.getHeight()) / 2;
        highlightY = top + this.selected * rowHeight;
        graphics.setColor(255, 0, 0);
        graphics.fillRect(0, highlightY, this.getWidth(), rowHeight);

        for (index = 0; index < this.languageNames.length; ++index) {
            graphics.setColor(0, 0, 0);
            // A black copy drawn one pixel right and down gives each name a drop shadow under the
            // coloured text drawn next.
            graphics.drawString(this.languageNames[index], (this.getWidth() - this.font.stringWidth(this.languageNames[index])) / 2 + 1, top + rowHeight * index + 1, 0);
            if (this.selected == index) {
                graphics.setColor(255, 255, 255);
            } else {
                graphics.setColor(255, 160, 128);
            }

            graphics.drawString(this.languageNames[index], (this.getWidth() - this.font.stringWidth(this.languageNames[index])) / 2, top + rowHeight * index, 0);
        }

        this.paintSoftKeys(graphics);
    }

    /**
     * Any command ends the menu. Only a label that is the same String object as the current exit
     * label sets selected to -1, which makes run() quit; otherwise the highlighted language is
     * kept.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (!this.finished) {
            this.finished = true;

            try {
                if (command.getLabel() == this.menuLabels[this.selected][0]) {
                    this.selected = -1;
                    return;
                }
            } catch (Exception e) {
            }
        }
    }

    public final void keyPressed(int keyCode) {
        if (!this.finished) {
            // The codes -6 and -7 are routed to the left and right soft-key commands.
            if (keyCode == -6) {
                this.commandAction(this.commands[0], this);
            } else if (keyCode == -7) {
                this.commandAction(this.commands[1], this);
            }

            try {
                int gameAction = this.getGameAction(keyCode);
                // Key 2 or UP moves the highlight up and key 8 or DOWN moves it down, each clamped
                // to the list ends. Key 5 or FIRE confirms. A move relabels the soft keys and
                // repaints at once.
                if (keyCode != KEY_NUM2 && gameAction != UP) {
                    if (keyCode == KEY_NUM8 || gameAction == DOWN) {
                        if (this.selected < this.languageNames.length - 1) {
                            ++this.selected;
                            this.setCommand(1, this.menuLabels[this.selected][0]);
                            this.setCommand(2, this.menuLabels[this.selected][1]);
                            this.repaint();
                            this.serviceRepaints();
                        }
                    } else if (keyCode == KEY_NUM5 || gameAction == FIRE) {
                        this.finished = true;
                    }
                } else {
                    if (this.selected > 0) {
                        --this.selected;
                        this.setCommand(1, this.menuLabels[this.selected][0]);
                        this.setCommand(2, this.menuLabels[this.selected][1]);
                        this.repaint();
                        this.serviceRepaints();
                    }
                }

                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Slot 1 is the exit command and slot 2 the select command. Any previous command in the slot
     * is removed before its replacement is created and registered.
     */
    public final void setCommand(int slot, String label) {
        if (this.commands[slot - 1] != null) {
            this.removeCommand(this.commands[slot - 1]);
        }

        this.commands[slot - 1] = new Command(label, slot == 1 ? Command.CANCEL : Command.OK, 1);
        this.addCommand(this.commands[slot - 1]);
    }

    /**
     * Records a command in the soft-key array by its command type code: -7 goes to the right slot
     * and -6 to the left.
     */
    public final void addCommand(Command command) {
        if (command != null) {
            switch (command.getCommandType()) {
                case -7:
                    this.commands[1] = command;
                    break;
                case -6:
                    this.commands[0] = command;
            }
        }

    }

    /**
     * Clears whichever soft-key slot holds this exact command object.
     */
    public final void removeCommand(Command command) {
        if (command == this.commands[0]) {
            this.commands[0] = null;
        } else if (command == this.commands[1]) {
            this.commands[1] = null;
        }

    }

    public final void paintSoftKeys(Graphics graphics) {
        graphics.setColor(100, 15, 0);
        // The bar is one font height plus 3 pixels tall; the left label starts 2 pixels in and the
        // right label is right-aligned.
        graphics.fillRect(0, this.getHeight() - (this.font.getHeight() + 3), this.getWidth(), this.font.getHeight() + 3);
        if (this.commands[0] != null) {
            graphics.setColor(0, 0, 0);
            graphics.drawString(this.commands[0].getLabel(), 2, this.getHeight() - (this.font.getHeight() + 1), 0);
            graphics.setColor(255, 255, 255);
            graphics.drawString(this.commands[0].getLabel(), 2, this.getHeight() - (this.font.getHeight() + 1), 0);
        }

        if (this.commands[1] != null) {
            int labelWidth = this.font.stringWidth(this.commands[1].getLabel());
            graphics.setColor(0, 0, 0);
            graphics.drawString(this.commands[1].getLabel(), this.getWidth() - labelWidth, this.getHeight() - (this.font.getHeight() + 1), 0);
            graphics.setColor(255, 255, 255);
            graphics.drawString(this.commands[1].getLabel(), this.getWidth() - labelWidth, this.getHeight() - (this.font.getHeight() + 1), 0);
        }

    }
}
