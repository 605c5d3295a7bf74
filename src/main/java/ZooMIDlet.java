/*
 * Runs the game's MIDlet lifecycle, keeps the player's overall progress in the "gamedata" record,
 * and builds the overlay screens that mainCanvas shows for earnings, tiers, exhibits, photos and
 * stored objects. Lifecycle calls start the language menu thread first and the canvas thread once
 * showCanvas is called. A level is saved by saveLevel, which updates slotEarnings, rewrites
 * gamedata through saveGame and then serialises the level with writeLevel and writeExhibit.
 * loadLevel reverses this through readLevel and readExhibit. The static itemList, recordIds,
 * recordSizes, listPositions and selectedId are filled by a list screen and read back by its
 * detail method, so a list must be shown before its detail is opened.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A single MIDlet instance whose static fields hold all shared game state; the constructor stores
 * itself in instance so the static helpers can reach the display and the canvas.
 */
public final class ZooMIDlet extends MIDlet implements CommandListener {
    /**
     * Slot count per tier: the first three entries size slotEarnings and fix how many ints the
     * gamedata record holds (5+5+6 = 16), and all four size the template tables in
     * loadExhibitTemplates. Changing one of the first three changes the saved record layout.
     */
    public static final int[] slotCounts = new int[]{5, 5, 6, 1};
    public static byte mapHintsLeft;
    public static byte musicOn;
    public static byte vibrationOn;
    public static byte saveFlagA;
    /**
     * Bitmask with one bit per locked tier; the default 6 sets bits 1 and 2, so only tier 0 starts
     * unlocked.
     */
    public static byte lockedTiers;
    public static byte[] lockedSlots;
    /**
     * Money per tier and slot, written by saveLevel from level.money; totalEarnings and
     * tierEarnings are sums of it, recomputed by loadGame and saveGame.
     */
    public static int[][] slotEarnings;
    public static int totalEarnings;
    public static int[] tierEarnings;
    public static String zooName = "";
    public static Display display;
    public static GameScreen mainCanvas;
    private LanguageMenu languageMenu;
    public static Displayable currentScreen;
    public static ZooMIDlet instance;
    /**
     * Running state of randomInt, first seeded from the clock in the static initialiser.
     */
    public static long randomSeed;
    public static int[] tierTitleIds;
    public static int[] tierDescriptionIds;
    public static String[][] exhibitNames;
    public static int[][] exhibitAreas;
    /**
     * slotIndex and levelIndex choose the level being played: slotEarnings[levelIndex][slotIndex]
     * and record levelIndex * 6 + slotIndex of "exhibits".
     */
    public static int slotIndex;
    public static int levelIndex;
    public static boolean needsRefresh = true;
    public static String defaultInput;
    public static TextField nameField;
    public static T9TextField inputField;
    public static PagedList itemList;
    /**
     * Maps a zero-based object index to its row in the object list, or -1 when the object is not
     * shown; built by showObjectStore and searched by showObjectDetail.
     */
    public static int[] listPositions;
    /**
     * Parallel arrays from the last listed record store: recordSizes[i] is the size of the record
     * whose id is recordIds[i].
     */
    public static int[] recordSizes;
    public static int[] recordIds;
    /**
     * In the photo screens this is a 1-based record id; in the object screens it is a zero-based
     * list row.
     */
    public static int selectedId;
    public static DetailScreen detailScreen;

    /**
     * Builds the canvas and the language menu up front so startApp only has to show one of them.
     */
    public ZooMIDlet() {
        instance = this;
        display = Display.getDisplay(this);
        mainCanvas = new GameScreen();
        languageMenu = new LanguageMenu(this);
    }

    /**
     * Sets every field to its default before reading, so when the record is missing the defaults
     * stay, and when a read fails partway the fields read so far keep their loaded values while
     * the rest keep their defaults. The fields are read in exactly the order saveGame writes them.
     */
    public static final void loadGame() {
        mapHintsLeft = 3;
        musicOn = 1;
        vibrationOn = 1;
        saveFlagA = 0;
        lockedTiers = 6;
        // Created with three entries, so readFully below consumes exactly three bytes.
        lockedSlots = new byte[]{24, 28, 60};
        // Only the first three tiers carry earnings; the fourth slotCounts entry is not used here.
        slotEarnings = new int[3][];

        int i;
        for(i = 0; i < 3; ++i) {
            slotEarnings[i] = new int[slotCounts[i]];
        }

        tierEarnings = new int[3];
        totalEarnings = 0;
        // This default name stays when there is no record or when reading stops before the name.
        zooName = GameResources.getString(236);
        RecordStoreHelper stream;
        // Only when readRecord reports success for record 1 of "gamedata" are the saved values
        // read over the defaults.
        if((stream = new RecordStoreHelper()).readRecord("gamedata", 1)) {
            try {
                mapHintsLeft = stream.readByte();
                musicOn = stream.readByte();
                vibrationOn = stream.readByte();
                saveFlagA = stream.readByte();
                lockedTiers = stream.readByte();
                stream.readFully(lockedSlots);

                // Tier-major, slot-minor order, the same as saveGame, so the 16 ints land in the
                // right slots; the sums are built as each value arrives.
                for(i = 0; i < 3; ++i) {
                    for(int j = 0; j < slotCounts[i]; ++j) {
                        slotEarnings[i][j] = stream.readInt();
                        totalEarnings += slotEarnings[i][j];
                        tierEarnings[i] += slotEarnings[i][j];
                    }
                }

                zooName = stream.readUTF();
            } catch (IOException e) {
            }

            // Reached after a failed read as well, because the IOException is swallowed.
            stream.closeInput();
        }
    }

    /**
     * Writes the layout loadGame reads: five flag bytes, the three lockedSlots bytes, 16 earnings
     * ints and the UTF name, into record 1. If a write throws, the flush is skipped but
     * closeOutput still runs.
     */
    public static final void saveGame() {
        RecordStoreHelper stream;
        (stream = new RecordStoreHelper()).startWrite();

        try {
            stream.writeByte(mapHintsLeft);
            stream.writeByte(musicOn);
            stream.writeByte(vibrationOn);
            stream.writeByte(saveFlagA);
            stream.writeByte(lockedTiers);
            stream.writeBytes(lockedSlots);

            for(int i = 0; i < 3; ++i) {
                for(int j = 0; j < slotCounts[i]; ++j) {
                    stream.writeInt(slotEarnings[i][j]);
                }
            }

            stream.writeUTF(zooName);
            // The sums are rebuilt because saveLevel changes one slotEarnings entry just before
            // calling this, and showTotals and showCategoryMenu display the cached totals.
            totalEarnings = 0;

            for(int i = 0; i < 3; ++i) {
                tierEarnings[i] = 0;

                for(int j = 0; j < slotCounts[i]; ++j) {
                    totalEarnings += slotEarnings[i][j];
                    tierEarnings[i] += slotEarnings[i][j];
                }
            }

            stream.flushToStore("gamedata", 1);
        } catch (IOException e) {
            ;
        }
        stream.closeOutput();
    }

    /**
     * Returns a value from 0 up to but not including the bound's magnitude; a bound of 0 returns 0
     * without moving the seed. Each call adds the current time before the step, so results depend
     * on timing. Example: seed 0 at time 0 gives 2531011, shifted right 16 is 38, and 38 % 2 is 0.
     */
    public static final int randomInt(int bound) {
        if(bound == 0) {
            return 0;
        }
        // linear congruential step, reseeded with the current time
        randomSeed = (randomSeed + GameScreen.nowMillis()) * 214013L + 2531011L;
        // Negating makes the value non-negative in the usual case; the 31-bit mask below then
        // guarantees a non-negative int before the modulo, so a negative bound still yields a
        // non-negative result.
        long magnitude = randomSeed < 0L ? -randomSeed : randomSeed;
        return (int)((magnitude >> 16 & 2147483647L) % bound);
    }

    public static final void openRecordStores() {
        // The twenty given for "photostore" matches the twenty rows built by showPhotoStoreList.
        RecordStoreHelper.ensureRecordStore("photostore", 20);
        RecordStoreHelper.ensureRecordStore("objstore", 11);
        RecordStoreHelper.ensureRecordStore("exhibits", 18);
    }

    /**
     * On the first call currentScreen is still null, so the language menu is shown and its thread
     * started; on later calls the already chosen screen is brought back.
     */
    public final void startApp() {
        if(currentScreen == null) {
            // The thread is started only after the menu is current and recorded in currentScreen.
            Thread thread = new Thread(languageMenu);
            display.setCurrent(languageMenu);
            currentScreen = languageMenu;
            thread.start();
        } else {
            if(currentScreen == languageMenu) {
                display.setCurrent(languageMenu);
            }

            if(currentScreen != languageMenu) {
                // setting the shown canvas again would hide it after showing it on this phone
                mainCanvas.showNotify();
            }
        }

    }

    public final void pauseApp() {
        // the phone pauses without hiding the canvas: hand the pause on to it
        if(currentScreen == mainCanvas) mainCanvas.hideNotify();
    }

    /**
     * Saves the level in play on exit; saveLevel itself skips tier 0 slot 1 and tiers from 3 on.
     */
    public final void destroyApp(boolean unconditional) {
        saveLevel(Animal.world);
    }

    /**
     * Once this runs languageMenu is null, so on a later startApp currentScreen no longer equals
     * it and the resume path notifies the canvas instead.
     */
    public final void showCanvas(int language) {
        languageMenu = null;
        mainCanvas.language = language;
        Thread thread = new Thread(mainCanvas);
        display.setCurrent(mainCanvas);
        currentScreen = mainCanvas;
        thread.start();
    }

    public final void quit() {
        this.notifyDestroyed();
    }

    /**
     * Every command delivered here sets needsRefresh, whichever command it is.
     */
    public final void commandAction(Command command, Displayable displayable) {
        String name = command == GameScreen.commands[23]?nameField.getString().trim():"";
        needsRefresh = true;
    }

    /**
     * Strips a leading "#RRGGBB" colour prefix and uses it as the drawing colour; the text must be
     * longer than seven characters, start with '#' and have a digit or an upper-case A to F next.
     * Example: "#FAD28AEarned" sets colour FAD28A and draws "Earned". A lower-case second
     * character leaves the prefix as text, and non-hex characters later in the prefix make
     * parseInt throw; without a prefix the painter's current colour is used.
     */
    public static final void drawText(Painter painter, String text, int x, int y, int anchor) {
        if(text.length() > 7 && text.charAt(0) == 35 && (text.charAt(1) >= 48 && text.charAt(1) <= 57 || text.charAt(1) >= 65 && text.charAt(1) <= 70)) {
            painter.setColor(Integer.parseInt(text.substring(1, 7), 16));
            text = text.substring(7);
        }

        painter.drawString(text, x, y, anchor);
    }

    /**
     * Splits text into lines no wider than maxWidth in the given font, preferring the last space,
     * then just after the last '.', '-', '\' or '/', else the character that overflowed; a newline
     * always ends a line. With a negative font nothing is measured, so only newlines split and
     * colour prefixes count as text. Returns null for empty text; sizes, when given, receives the
     * widest line's width and the total height.
     */
    public static final String[] wrapText(String text, int font, short[] sizes, int maxWidth) {
        Vector vector = new Vector();
        char[] chars = text.toCharArray();
        int lines = 0;
        int pos = 0;
        int maxW = 0;
        // Marks the start of a line, the only place a colour prefix is recognised; a newline sets
        // it again so "#FFF4B9Name\n#FAD28AEarned" gives each line its own colour.
        int start = 1;

        while(pos < chars.length) {
            int lineStart = pos;
            int width = 0;
            int breakAt = -1;
            int softBreak = -1;
            // The stored line keeps its seven-character prefix, so this flag makes the width
            // measurement below drop it.
            int hasColor = 0;

            while(width <= maxWidth) {
                // a "#RRGGBB" colour prefix at the start of a line is skipped
                if(font >= 0 && start != 0 && chars[pos] == 35 && pos + 1 < chars.length && chars[pos + 1] != 32) {
                    pos += 7;
                    hasColor = 1;
                } else {
                    if(font >= 0) {
                        width += Painter.charWidth(font, chars[pos]);
                    }

                    start = 0;
                    // A space is only remembered as a break point; scanning goes on so the line
                    // can take more words.
                    if(chars[pos] == 32) {
                        breakAt = pos;
                    } else if(".-\\/".indexOf(chars[pos]) >= 0) {
                        softBreak = pos;
                    } else if(chars[pos] == 10) {
                        breakAt = pos;
                        start = 1;
                        break;
                    }

                    // The break candidates are recorded before this check, so an overflowing space
                    // becomes the break itself and is left off both lines.
                    if(width > maxWidth) {
                        break;
                    }

                    // At the end of the text the whole rest becomes the last line; the extra
                    // increment that follows only moves pos past the end.
                    if(++pos >= chars.length) {
                        breakAt = pos;
                        break;
                    }
                }
            }

            int length;
            // A space or newline break stops before that character, a soft break keeps the
            // punctuation on the line, and otherwise the line ends before the character that
            // overflowed. Example: if "ab cd" fits but "ab cde" does not, scanning stops at 'e',
            // breakAt is 2, the line is "ab" and the next starts at "cde".
            String line = (length = (breakAt >= 0?breakAt:(softBreak >= 0?softBreak + 1:pos)) - lineStart) != 0?String.valueOf(chars, lineStart, length):"";
            vector.addElement(line);
            if(font >= 0) {
                maxW = Math.max(maxW, Painter.stringWidth(font, hasColor != 0?line.substring(7):line));
            }

            // Resumes right after the consumed text, stepping over the space or newline that broke
            // the line.
            pos = lineStart + length;
            ++lines;
            if(breakAt >= 0) {
                ++pos;
            }

            // Leading spaces of the next line are dropped only when measuring, so unmeasured text
            // keeps them.
            if(font >= 0) {
                while(pos < chars.length && chars[pos] == 32) {
                    ++pos;
                }
            }
        }

        String[] result = null;
        if(lines > 0) {
            result = new String[lines];

            for(int index = 0; index < lines; ++index) {
                result[index] = (String)vector.elementAt(index);
            }
        }

        // Width is the widest line without its colour prefix; height is the line count times the
        // font height.
        if(sizes != null) {
            sizes[0] = (short)maxW;
            sizes[1] = (short)(result.length * Painter.fontHeight(font));
        }

        return result;
    }

    /**
     * Three bands: below 30, 30 to 59, and 60 or more.
     */
    public static final String colorHexForScore(int score) {
        return score < 30 ? "FF0000" : (score < 60 ? "FFC020" : "20FF20");
    }

    /**
     * Uses the same three bands as colorHexForScore, returned as colour ints.
     */
    public static final int colorValueForScore(int score) {
        return score < 30 ? 16711680 : (score < 60 ? 16760864 : 2162464);
    }

    /**
     * Builds a dialog with a wrapped message and a T9 input field holding text, routes keys to the
     * field, and pushes it under screenId. inputField stays static so the code handling the
     * screen's commands can read what was typed, and defaultInput keeps the starting text.
     */
    public static final void showDialog(String title, String message, String text, int screenId) {
        defaultInput = text;
        Container dialog = new Container(title, 34);
        TextList messageList;
        (messageList = new TextList()).setItems(message, mainCanvas.screenWidth - 15);
        messageList.align = 2;
        messageList.dock = 1;
        dialog.addChild(messageList);
        inputField = new T9TextField(text, 10);
        inputField.dock = 1;
        dialog.addChild(inputField);
        messageList.setPadding(4, 2, 4, 0, true);
        inputField.setPadding(4, 4, 4, 4, true);
        dialog.setPadding(4, 0, 4, 0, false);
        dialog.centerChildren();
        dialog.color = 4803657;
        dialog.leftCommand = 23;
        dialog.rightCommand = 4;
        dialog.keyTarget = inputField;
        dialog.allowDigits = false;
        mainCanvas.pushScreen(dialog, screenId, false);
    }

    public static final String formatMoney(int amount) {
        // Values above 99999 are shown in thousands, truncated: 123456 gives "123k" while 99999
        // stays "99999"; negative amounts are never shortened.
        return amount > 99999?"" + amount / 1000 + "k":"" + amount;
    }

    /**
     * Shows one pre-rendered image row per tier with its title and earnings, a footer with
     * totalEarnings, and the list as key target, pushed under screenId.
     */
    public static final void showTotals(int screenId) {
        int row = 0;
        Container overlay = new Container(GameResources.getString(64), -1);
        itemList = new PagedList();
        itemList.columnWidth = mainCanvas.screenWidth - 16;
        // Two font lines plus 2 pixels, enough for the two wrapped lines drawn below starting at y
        // 1.
        itemList.rowHeight = 2 * Painter.fontHeight(3) + 2;
        itemList.items = new Object[3][];

        for(row = 0; row < 3; ++row) {
            int value = tierEarnings[row];
            Image image;
            Painter painter;
            (painter = Painter.forImage(image = Painter.createImage(itemList.columnWidth, itemList.rowHeight, 261))).setColor(7956530);
            painter.fillRect(0, 0, itemList.columnWidth, itemList.rowHeight);
            painter.setFont(3);
            // With Integer.MAX_VALUE as the width no line overflows, so the text splits only at
            // the newline into exactly two lines, each with its own colour prefix.
            String[] text = wrapText("#FFF4B9" + GameResources.getString(tierTitleIds[row]) + "\n#FAD28A" + GameResources.getString(119) + ": $" + formatMoney(value), 3, null, Integer.MAX_VALUE);

            for(int line = 0; line < text.length; ++line) {
                // drawText applies each line's colour; lines after the first are indented to x 10.
                drawText(painter, text[line], line > 0?10:2, Painter.fontHeight(3) * line + 1, 20);
            }

            itemList.items[row] = new Object[2];
            itemList.items[row][0] = image;
        }

        TextList totalList;
        (totalList = new TextList()).fontId = 0;
        totalList.setItems(GameResources.getString(237) + ": $" + formatMoney(totalEarnings));
        totalList.dock = 3;
        totalList.setPadding(0, 0, 0, 0, false);
        overlay.addChild(totalList);
        itemList.dock = 4;
        itemList.setPadding(2, 4, 2, 2, false);
        overlay.addChild(itemList);
        overlay.leftCommand = -1;
        overlay.rightCommand = 4;
        overlay.color = 4803657;
        overlay.keyTarget = itemList;
        mainCanvas.pushScreen(overlay, screenId, false);
    }

    /**
     * Builds a modal menu of the three tiers with a description panel linked as the list's
     * detailView, starting with tier 0's text; lockedTiers is passed to the menu and also decides
     * how each row is drawn.
     */
    public static final void showTierMenu() {
        Container menu;
        (menu = new Container(GameResources.getString(126), 8)).modal = true;
        itemList = new PagedList();
        itemList.columnWidth = mainCanvas.screenWidth - 16;
        itemList.rowHeight = Painter.fontHeight(3) + 2;
        menu.focusItem = itemList;
        menu.lockedItems = lockedTiers;
        Object[][] items = new Object[3][];
        Image indicator = (Image)Painter.getImage(37);

        for(int tier = 0; tier < 3; ++tier) {
            Image cell;
            Painter painter;
            (painter = Painter.forImage(cell = Painter.createImage(itemList.columnWidth, itemList.rowHeight, 259))).setColor(7956530);
            painter.fillRect(0, 0, itemList.columnWidth, itemList.rowHeight);
            // lockedTiers holds one bit per locked tier
            if((lockedTiers & 1 << tier) == 0) {
                painter.setColor(14479054);
            } else {
                // Centres the indicator vertically: subtraction binds tighter than the shift, so a
                // 14 pixel row and an 8 pixel image give an offset of 3.
                int offset = cell.getHeight() - indicator.getHeight() >> 1;
                painter.drawImage(indicator, 1, offset, 20);
                painter.drawImage(indicator, cell.getWidth() - 1, offset, 24);
                painter.setColor(9868950);
            }

            painter.setFont(3);
            painter.drawString(GameResources.getString(tierTitleIds[tier]), itemList.columnWidth >> 1, 1, 17);
            items[tier] = new Object[2];
            items[tier][0] = cell;
            // The second element holds the tier's description, the text the linked detailView can
            // show for a row.
            items[tier][1] = GameResources.getString(tierDescriptionIds[tier]);
        }

        itemList.items = items;
        itemList.dock = 1;
        menu.addChild(itemList);
        itemList.setPadding(2, 2, 2, 0, true);
        TextList description;
        (description = new TextList()).dock = 1;
        description.fontId = 0;
        description.align = 2;
        description.setItems(GameResources.getString(tierDescriptionIds[0]), mainCanvas.screenWidth - 30);
        menu.addChild(description);
        description.setPadding(4, 4, 4, 2, true);
        itemList.detailView = description;
        menu.leftCommand = 7;
        menu.rightCommand = 4;
        menu.color = 4803657;
        menu.setPadding(4, 0, 4, 0, false);
        menu.centerChildren();
        mainCanvas.pushScreen(menu, 29, false);
    }

    /**
     * Lists the exhibits of one tier, skipping slot 0 and, in tier 0, slot 1 as well, so row i
     * shows slot i + offset + 1. If exhibitNames[0] has five entries, tier 0 gets three rows for
     * slots 2 to 4; a tier with six names gets five rows for slots 1 to 5. category must be 0 to
     * 2, since slotEarnings and tierTitleIds have three entries.
     */
    public static final void showCategoryMenu(int category, int screenId) {
        int index = 0;
        Container overlay;
        (overlay = new Container(GameResources.getString(tierTitleIds[category]), -1)).modal = true;
        itemList = new PagedList();
        itemList.columnWidth = mainCanvas.screenWidth - 16;
        // Three lines per row: name, goal from cellGoals, and current earnings.
        itemList.rowHeight = 3 * Painter.fontHeight(3) + 2;
        int count = exhibitNames[category].length - 1;
        int offset = 0;
        if(category == 0) {
            --count;
            offset = 1;
        }

        itemList.items = new Object[count][];

        for(index = 0; index < count; ++index) {
            int value = slotEarnings[category][index + offset + 1];
            Image image;
            Painter painter;
            (painter = Painter.forImage(image = Painter.createImage(itemList.columnWidth, itemList.rowHeight, 261))).setColor(7956530);
            painter.fillRect(0, 0, itemList.columnWidth, itemList.rowHeight);
            painter.setFont(3);
            String[] text = wrapText("#FFF4B9" + exhibitNames[category][index + offset + 1] + "\n#FAD28A" + GameResources.getString(118) + ": $" + formatMoney(GameLevel.cellGoals[category][index + offset + 1]) + "\n" + GameResources.getString(119) + ": $" + formatMoney(value), 3, null, Integer.MAX_VALUE);

            for(int line = 0; line < text.length; ++line) {
                drawText(painter, text[line], line > 0?10:2, Painter.fontHeight(3) * line + 1, 20);
            }

            itemList.items[index] = new Object[2];
            itemList.items[index][0] = image;
        }

        TextList totalList;
        (totalList = new TextList()).fontId = 0;
        totalList.setItems(GameResources.getString(238) + ": $" + formatMoney(tierEarnings[category]));
        totalList.dock = 3;
        totalList.setPadding(0, 0, 0, 0, false);
        overlay.addChild(totalList);
        itemList.dock = 4;
        itemList.setPadding(2, 4, 2, 2, false);
        overlay.addChild(itemList);
        overlay.leftCommand = -1;
        overlay.rightCommand = 4;
        overlay.color = 4803657;
        overlay.keyTarget = itemList;
        overlay.layer = 8;
        mainCanvas.pushScreen(overlay, screenId, false);
    }

    /**
     * Shows one exhibit as a single pre-rendered row. Tier 0 slot 1 shows a fixed text; other
     * slots show area, goal, earnings, or the cellTimes value while earnings are still zero, and a
     * label chosen from the exhibit's first tile byte.
     */
    public static final void showItemDetail(int category, int slot, int screenId) {
        Container overlay;
        (overlay = new Container(GameResources.getString(41), 8)).modal = true;
        int lineHeight = Painter.fontHeight(3);
        int value = slotEarnings[category][slot];
        String header = "#FFF4B9" + exhibitNames[category][slot];
        String description;
        if(category == 0 && slot == 1) {
            description = header + "\n#FAD28A" + GameResources.getString(200);
        } else {
            String base = header + "\n#FAD28A";
            // Area from exhibitAreas, string 116 between the area and the goal, then the goal from
            // cellGoals.
            base = base + exhibitAreas[category][slot] + GameResources.getString(116) + GameLevel.cellGoals[category][slot] + "\n";
            if(value == 0) {
                base = base + GameResources.getString(120) + ": $" + formatMoney(GameLevel.cellTimes[category][slot]);
            } else {
                base = base + GameResources.getString(119) + ": $" + formatMoney(value);
            }

            int colorId = 123;
            int colorIndex;
            // Uses the low four bits of the first tile byte: 6 or 7 selects string 124, 0 or 5
            // selects 122, and anything else keeps 123; a byte of 0x25 gives 5 and so 122.
            if((colorIndex = GameLevel.cellTiles[category][slot][0] & 15) != 6 && colorIndex != 7) {
                if(colorIndex == 0 || colorIndex == 5) {
                    colorId = 122;
                }
            } else {
                colorId = 124;
            }

            description = base + "\n" + GameResources.getString(121) + GameResources.getString(colorId);
        }

        itemList = new PagedList();
        itemList.columnWidth = mainCanvas.screenWidth - 8;
        // Lines after the first are drawn at x 10, so wrapping 12 pixels narrower than the image
        // keeps them inside it.
        String[] text = wrapText(description, 3, null, itemList.columnWidth - 12);
        // The row is sized from the wrapped line count, so a long description makes a taller
        // image.
        itemList.rowHeight = text.length * lineHeight + 2;
        Image image;
        Painter painter;
        (painter = Painter.forImage(image = Painter.createImage(itemList.columnWidth, itemList.rowHeight, 11))).setColor(7956530);
        painter.fillRect(0, 0, itemList.columnWidth, itemList.rowHeight);
        painter.setFont(3);

        for(int line = 0; line < text.length; ++line) {
            drawText(painter, text[line], line > 0?10:2, lineHeight * line + 1, 20);
        }

        Object[][] items = new Object[1][];
        items[0] = new Object[2];
        items[0][0] = image;
        itemList.items = items;
        itemList.dock = 1;
        itemList.setPadding(2, 2, 2, 0, false);
        overlay.addChild(itemList);
        TextList detailList;
        (detailList = new TextList()).fontId = 0;
        detailList.align = 2;
        detailList.setItems(GameResources.getString(201), mainCanvas.screenWidth - 10);
        detailList.dock = 1;
        detailList.setPadding(2, 2, 2, 2, false);
        overlay.addChild(detailList);
        overlay.leftCommand = 5;
        overlay.rightCommand = 6;
        overlay.color = 4803657;
        overlay.keyTarget = itemList;
        overlay.centerChildren();
        overlay.layer = 8;
        mainCanvas.pushScreen(overlay, screenId, false);
    }

    /**
     * Pushes the photo grid first, then fills all twenty rows with the empty image and text and
     * overwrites the rows whose record holds data. Each record id must lie from 1 to 20, as row id
     * - 1 is written. The first row starts selected.
     */
    public static final void showPhotoStoreList() {
        Object selectedImage = Painter.getImage(39);
        Object bookImage = Painter.getImage(38);
        selectedId = 1;
        Container poem;
        (poem = new Container(GameResources.getString(42), -1)).modal = true;
        (itemList = new PagedList()).columnWidth = 34;
        itemList.rowHeight = 32;
        itemList.items = new Object[20][];
        itemList.dock = 4;
        itemList.setPadding(2, 2, 2, 2, false);
        poem.addChild(itemList);
        poem.leftCommand = 24;
        poem.rightCommand = 4;
        poem.color = 3750969;
        mainCanvas.pushScreen(poem, 20, false);
        recordSizes = RecordStoreHelper.listRecordSizes("photostore");
        recordIds = RecordStoreHelper.listRecordIds("photostore");

        int index;
        for(index = 0; index < 20; ++index) {
            itemList.items[index] = new Object[2];
            itemList.items[index][0] = bookImage;
            itemList.items[index][1] = GameResources.getString(128);
        }

        for(index = 0; index < recordIds.length; ++index) {
            // Records of one byte or less count as empty and keep the placeholder row.
            if(recordSizes[index] > 1) {
                int id = recordIds[index] - 1;
                itemList.items[id][0] = selectedImage;
                itemList.items[id][1] = GameResources.getString(127) + (id + 1);
            }
        }

        itemList.selected = selectedId - 1;
    }

    /**
     * Turns the selected row into record id row + 1 and finds its position in recordIds from the
     * last showPhotoStoreList, then opens the photo only when that record holds more than one
     * byte.
     */
    public static final void showPhotoDetail() {
        selectedId = itemList.selected + 1;
        int idx = 0;

        for(int i = 0; i < recordIds.length; ++i) {
            if(selectedId == recordIds[i]) {
                idx = i;
                break;
            }
        }

        if(recordSizes[idx] > 1) {
            detailScreen = new DetailScreen();
            detailScreen.title = GameResources.getString(127) + selectedId;
            detailScreen.reader = new RecordStoreHelper();
            detailScreen.reader.readRecord("photostore", selectedId);
            detailScreen.load();
            detailScreen.setMargin(4);
            detailScreen.setScreenId(21);
            mainCanvas.pushScreen(detailScreen, 21, false);
        }
    }

    /**
     * Shows only the enabled objects, packed into consecutive rows through listPositions, with a
     * plain row for an empty record and a row with text and a code for a stored one. When
     * GameLevel.hasAllObjects() is true every stored row shows the same fixed code instead of its
     * own entry in levelCodes.
     */
    public static final void showObjectStore() {
        Object selectedImage = Painter.getImage(39);
        Object boxImage = Painter.getImage(38);
        selectedId = 0;
        int count = DetailScreen.objectCount;
        Container poem;
        (poem = new Container(GameResources.getString(43), -1)).modal = true;
        (itemList = new PagedList()).tooltipDelay = 5000;
        itemList.columnWidth = 34;
        itemList.rowHeight = 32;
        itemList.items = new Object[count][];
        itemList.dock = 4;
        itemList.setPadding(2, 2, 2, 2, false);
        poem.addChild(itemList);
        poem.leftCommand = 24;
        poem.rightCommand = 4;
        poem.color = 3750969;
        mainCanvas.pushScreen(poem, 22, false);
        boolean full = GameLevel.hasAllObjects();
        recordSizes = RecordStoreHelper.listRecordSizes("objstore");
        recordIds = RecordStoreHelper.listRecordIds("objstore");
        listPositions = new int[recordSizes.length];
        int index = 0;

        int i;
        // Compacts the enabled flags into rows: flags {true, false, true} give positions {0, -1,
        // 1}. listPositions is sized by the record count, so the store needs at least as many
        // records as there are flags.
        for(i = 0; i != DetailScreen.objectEnabled.length; ++i) {
            if(DetailScreen.objectEnabled[i]) {
                listPositions[i] = index++;
            } else {
                listPositions[i] = -1;
            }
        }

        for(i = 0; i != DetailScreen.objectEnabled.length; ++i) {
            // Record ids are 1-based, so id - 1 indexes listPositions, levelIds and levelCodes.
            int id = recordIds[i] - 1;
            int pos;
            if((pos = listPositions[id]) != -1) {
                itemList.items[pos] = new Object[2];
                if(recordSizes[i] <= 1) {
                    itemList.items[pos][1] = GameResources.getString(GameLevel.levelIds[id]);
                    itemList.items[pos][0] = boxImage;
                } else {
                    String code = full?"396-344-120-893":GameLevel.levelCodes[id];
                    // Colour prefixes after each newline give the status and code lines their own
                    // colours.
                    itemList.items[pos][1] = GameResources.getString(GameLevel.levelIds[id]) + "\n#0000FF" + GameResources.getString(224) + "\n#FFFFFF" + GameResources.getString(140) + " " + code;
                    itemList.items[pos][0] = selectedImage;
                }
            }
        }

        itemList.selected = selectedId;
    }

    /**
     * Searches listPositions for the selected row to get the object index, adds 1 to get its
     * record id, then finds that id in recordIds. The object is opened only when its record holds
     * more than one byte.
     */
    public static final void showObjectDetail() {
        int id = -1;

        int index;
        for(index = 0; index != listPositions.length; ++index) {
            if(listPositions[index] == itemList.selected) {
                id = index + 1;
                break;
            }
        }

        int found = 0;
        for(index = 0; index < recordIds.length; ++index) {
            if(id == recordIds[index]) {
                found = index;
                break;
            }
        }

        // Unlike the photo screens, the object screens keep the list row here.
        selectedId = itemList.selected;
        if(recordSizes[found] > 1) {
            detailScreen = new DetailScreen();
            detailScreen.title = GameResources.getString(GameLevel.levelIds[id - 1]);
            detailScreen.reader = new RecordStoreHelper();
            detailScreen.reader.readRecord("objstore", id);
            detailScreen.load();
            detailScreen.setMargin(4);
            mainCanvas.pushScreen(detailScreen, 23, false);
        }
    }

    /**
     * Reads one exhibit in the order writeExhibit writes it: prototype index, packed position and,
     * for animals, name, herd, priority and stats. Animal.world must already be the level being
     * loaded, as its origin offsets place the object.
     */
    public static final Animal readExhibit(DataInputStream data) throws IOException {
        long now = GameScreen.nowMillis();
        GameLevel level = Animal.world;
        Sprite proto = Sprite.instances[data.readByte()];
        Animal obj;
        if(proto.flags == 1) {
            obj = new Animal2();
        } else {
            obj = new Animal();
        }

        obj.behavior = proto;
        // Flag values 1, 2, 3 and 5 choose the variant; any other flag leaves variant as the
        // constructor set it.
        switch(obj.behavior.flags) {
            case 1:
                obj.variant = 8;
                break;
            case 2:
                obj.variant = 10;
                break;
            case 3:
                obj.variant = 9;
                break;
            case 5:
                obj.variant = 21;
        }

        // position is packed as two nibbles relative to the level origin
        int xy;
        int x = (xy = data.readByte() & 255) >> 4;
        int y = xy & 15;
        // Adds the origin offsets and converts to 8.8 fixed point at the cell centre: byte 0x37
        // with offsets (2, 4) gives x (3+2) << 8 + 128 = 1408 and y (7+4) << 8 + 128 = 2944.
        obj.position[0] = (short)((x + level.originOffsets[0] << 8) + 128);
        obj.position[1] = (short)((y + level.originOffsets[1] << 8) + 128);
        // The animal fields are assigned after reset, so the stream's values are the ones that
        // remain.
        obj.reset();
        if(obj.isAnimal()) {
            Animal2 ai;
            (ai = (Animal2)obj).name = data.readUTF();
            ai.herdId = data.readByte();
            ai.priority = data.readByte();
            data.read(ai.statLevels);

            int sample;
            for(sample = 0; sample < ai.displayStats.length; ++sample) {
                // Both the shown and previous display stats start from the saved value.
                ai.prevDisplayStats[sample] = ai.displayStats[sample] = data.readByte();
            }

            for(sample = 0; sample < ai.statValues.length; ++sample) {
                // Stats are saved as whole percentages and restored to 16.16 fixed point: 50
                // becomes (50 << 16) / 100 = 32768.
                ai.statValues[sample] = (data.readByte() << 16) / 100;
            }

            for(sample = 0; sample < ai.statNextTime.length; ++sample) {
                for(x = 0; x < ai.statNextTime[sample].length; ++x) {
                    // Saved as seconds left and rebuilt from the current time, so 30 becomes now +
                    // 30000 ms and the time left carries over between sessions.
                    ai.statNextTime[sample][x] = now + (long)(data.readShort() * 1000);
                }
            }
        } else if(obj.isPoo()) {
            obj.flies = 100;
        }

        return obj;
    }

    /**
     * Writes an exhibit in the exact order readExhibit reads it, so both methods must change
     * together. The cell coordinates relative to the level origin must each lie from 0 to 15 to
     * fit their four bits; a larger y spills into the x bits.
     */
    public static final void writeExhibit(Animal obj, DataOutputStream data) throws IOException {
        long now = GameScreen.nowMillis();
        GameLevel level = Animal.world;
        // Shifting right by 8 drops the position inside the cell; readExhibit puts the object back
        // at the cell centre.
        int x = (obj.position[0] >> 8) - level.originOffsets[0];
        int y = (obj.position[1] >> 8) - level.originOffsets[1];
        int xy = x << 4 | y;
        // The prototype's index, which readExhibit uses to look the prototype up in
        // Sprite.instances.
        data.writeByte(obj.behavior.index);
        data.writeByte(xy);
        if(obj.isAnimal()) {
            Animal2 ai;
            data.writeUTF((ai = (Animal2)obj).name);
            data.writeByte(ai.herdId);
            data.writeByte(ai.priority);
            data.write(ai.statLevels);

            int sample;
            for(sample = 0; sample < ai.displayStats.length; ++sample) {
                data.writeByte(ai.displayStats[sample]);
            }

            for(sample = 0; sample < ai.statValues.length; ++sample) {
                // Converts 16.16 back to a whole percentage, truncating: 1000 gives 100 * 1000 >>
                // 16 = 1, which reads back as 655.
                data.writeByte(100 * ai.statValues[sample] >> 16);
            }

            for(sample = 0; sample < ai.statNextTime.length; ++sample) {
                for(x = 0; x < ai.statNextTime[sample].length; ++x) {
                    // Stores the seconds left, truncated toward zero; a time already passed gives
                    // a negative count.
                    data.writeShort((int)((ai.statNextTime[sample][x] - now) / 1000L));
                }
            }
        }

    }

    /**
     * Loads the fixed exhibit template for each of the four tiers and each slot from a resource
     * named by tier and slot, for example "/l2e3.exh" for tier 2 slot 3. When a resource cannot be
     * opened or read, that slot keeps null arrays and zero values and loading moves on to the next
     * slot.
     */
    public static final void loadExhibitTemplates() {
        GameLevel.cellTerrain = new byte[4][];
        GameLevel.cellSprites = new byte[4][][];
        GameLevel.cellTiles = new byte[4][][];
        GameLevel.cellPaths = new byte[4][][];
        GameLevel.cellHeights = new short[4][][];
        GameLevel.cellCounts = new byte[4][];
        GameLevel.cellDecor = new byte[4][][];
        GameLevel.cellMasks = new int[4][];
        GameLevel.cellUnlocks = new long[4][];
        GameLevel.cellTimes = new int[4][];
        GameLevel.cellGoals = new int[4][];

        for(int level = 0; level < 4; ++level) {
            int slotCount = slotCounts[level];
            GameLevel.cellTerrain[level] = new byte[slotCount];
            GameLevel.cellSprites[level] = new byte[slotCount][];
            GameLevel.cellTiles[level] = new byte[slotCount][];
            GameLevel.cellPaths[level] = new byte[slotCount][];
            GameLevel.cellHeights[level] = new short[slotCount][];
            GameLevel.cellCounts[level] = new byte[slotCount];
            GameLevel.cellDecor[level] = new byte[slotCount][];
            GameLevel.cellMasks[level] = new int[slotCount];
            GameLevel.cellUnlocks[level] = new long[slotCount];
            GameLevel.cellTimes[level] = new int[slotCount];
            GameLevel.cellGoals[level] = new int[slotCount];

            for(int slot = 0; slot < slotCount; ++slot) {
                String path = "/l" + level + "e" + slot + ".exh";
                RecordStoreHelper data = new RecordStoreHelper();

                try {
                    if(data.open(path)) {
                        // Layout: count byte, unlock int, mask int, time int, goal int, terrain
                        // byte, cell total short, then the path, decor, tile and sprite bytes,
                        // with decor twice as long as the others.
                        GameLevel.cellCounts[level][slot] = data.readByte();
                        // The shift is done on the int before it is widened to long.
                        GameLevel.cellUnlocks[level][slot] = (long)(data.readInt() << 1);
                        GameLevel.cellMasks[level][slot] = data.readInt();
                        GameLevel.cellTimes[level][slot] = data.readInt();
                        GameLevel.cellGoals[level][slot] = data.readInt();
                        GameLevel.cellTerrain[level][slot] = (byte)(data.readByte() + 18);
                        short cellTotal = data.readShort();
                        // The four cell arrays are sized from the cell total so readFully fills
                        // each exactly.
                        GameLevel.cellPaths[level][slot] = new byte[cellTotal];
                        GameLevel.cellDecor[level][slot] = new byte[cellTotal << 1];
                        GameLevel.cellHeights[level][slot] = new short[cellTotal];
                        GameLevel.cellTiles[level][slot] = new byte[cellTotal];
                        GameLevel.cellSprites[level][slot] = new byte[cellTotal];
                        data.readFully(GameLevel.cellPaths[level][slot]);
                        data.readFully(GameLevel.cellDecor[level][slot]);
                        data.readFully(GameLevel.cellTiles[level][slot]);
                        data.readFully(GameLevel.cellSprites[level][slot]);
                        int y = 0;

                        // cellHeights becomes a running offset: each cell starts where the
                        // previous cells end, each adding ((high + 2) / 2) * (low + 1) from its
                        // path byte's nibbles. A path byte with high 3 and low 1 adds 2 * 2 = 4,
                        // so the next cell starts 4 later.
                        for(int cell = 0; cell < cellTotal; ++cell) {
                            GameLevel.cellHeights[level][slot][cell] = (short)y;
                            int high = GameLevel.highNibble(GameLevel.cellPaths[level][slot][cell]);
                            int low = GameLevel.lowNibble(GameLevel.cellPaths[level][slot][cell]);
                            y += 2 * ((high + 2) / 2) * (low + 1) >> 1;
                        }

                        data.closeInput();
                    }
                } catch (Exception ex) {
                    ;
                }
            }
        }

    }

    /**
     * Resets the level, makes it the current world and restores it from record levelIndex * 6 +
     * slotIndex of "exhibits", so tier 1 slot 2 uses record 8. A RecordStoreException falls back
     * to a fresh level; any other exception leaves the level as far as it was read. The store is
     * closed in every case.
     */
    public static final void loadLevel(GameLevel level) {
        level.reset();
        // Must come before reading, as readExhibit places objects using Animal.world's origin
        // offsets.
        Animal.world = level;
        String name = "exhibits";
        RecordStore store = null;

        try {
            // Opened without creating, so a store that does not exist leads to the fresh-level
            // fallback.
            store = RecordStoreHelper.openStore(name, false);
            // one record per level and slot, six slots per level
            byte[] record = store.getRecord(levelIndex * 6 + slotIndex);
            readLevel(level, new DataInputStream(new ByteArrayInputStream(record)));
        } catch (RecordStoreException e) {
            level.loadLevel(0, false);
        } catch (Exception e) {
            System.out.println("Failed");
        }

        if(store != null) {
            try {
                RecordStoreHelper.closeStore(store);
            } catch (Exception e) {
                ;
            }
        }

    }

    /**
     * Restores a level saved by writeLevel when its first byte is 3; any other value gives a fresh
     * level. The rest is the cell bytes, money, score, fence frame and sprite, then the exhibits.
     */
    public static final void readLevel(GameLevel level, DataInputStream data) throws IOException {
        if(data.readByte() == 3) {
            level.loadLevel(0, true);

            for(int i = 0; i < level.cellBytes.length; ++i) {
                level.cellBytes[i] = data.readByte();
            }

            level.money = data.readInt();
            level.score = data.readInt();
            // Grid size comes from the two nibbles of gridInfo[0] plus one: 0x57 gives 6 columns
            // by 8 rows, 48 tiles, each counted under its cell type.
            int cols = GameLevel.highNibble(level.gridInfo[0]) + 1;
            int rows = GameLevel.lowNibble(level.gridInfo[0]) + 1;
            level.tileTotal = (short)(cols * rows);

            for(int row = 0; row < rows; ++row) {
                for(int col = 0; col < cols; ++col) {
                    level.tileCounts[level.cellType(0, col, row)]++;
                }
            }

            byte frameBase = data.readByte();
            byte spriteIndex = data.readByte();

            // Restores the fences of the freshly built level: each gets frameBase or frameBase + 1
            // at random, and when the saved sprite differs the type counts move from the old
            // sprite to the saved one.
            for(Animal obj = level.firstUnit; obj != null; obj = obj.next) {
                if(obj.isFence()) {
                    if(frameBase != 0) {
                        obj.frameIndex = (byte)(frameBase + randomInt(2));
                    }

                    if(spriteIndex != obj.behavior.index) {
                        level.types[obj.behavior.index]--;
                        obj.behavior.release();
                        Container.settle();
                        obj.behavior = Sprite.instances[spriteIndex];
                        obj.behavior.acquire();
                        level.types[obj.behavior.index]++;
                        Container.settle();
                    }
                }
            }

            // A saved frame base of 0 leaves the fence frames and the event time as loadLevel set
            // them.
            if(frameBase != 0) {
                level.nextEventTime = 0L;
            }

            byte exhibitCount = data.readByte();

            for(int i = 0; i < exhibitCount; ++i) {
                Animal obj = readExhibit(data);
                level.insertUnit(obj, obj);
                // Restored exhibits are inserted inactive.
                obj.active = false;
            }

            // Runs once every exhibit is in place, so each animal sees the whole restored level.
            for(Animal2 animal = level.firstAnimal; animal != null; animal = animal.nextAnimal) {
                animal.reactToNeighbor(null);
            }

            level.wave = level.money;
        } else {
            level.loadLevel(0, false);
        }

    }

    /**
     * Writes the layout readLevel reads: version 3, cell bytes, money, score, the average fence
     * frame, the fence sprite index, the exhibit count and the exhibits. Fences and signs are not
     * written as exhibits; for fences only their average frame and the last one's sprite are kept.
     * Frames 2, 3 and 3 save as 8 / 3 = 2, so on loading each fence gets 2 or 3.
     */
    public static final void writeLevel(GameLevel level, DataOutputStream data) throws IOException {
        int exhibitCount = 0;
        data.writeByte(3);

        for(int i = 0; i < level.cellBytes.length; ++i) {
            data.writeByte(level.cellBytes[i]);
        }

        data.writeInt(level.money);
        data.writeInt(level.score);
        int spriteIndex = 0;
        int frameSum = 0;
        int swimmerCount = 0;

        for(Animal obj = level.firstUnit; obj != null; obj = obj.next) {
            if(obj.isFence()) {
                spriteIndex = obj.behavior.index;
                frameSum += obj.frameIndex;
                ++swimmerCount;
            } else if(!obj.isSign()) {
                ++exhibitCount;
            }
        }

        data.writeByte(frameSum / swimmerCount);
        data.writeByte(spriteIndex);
        // The count is written before the entries, so both loops must skip the same objects.
        data.writeByte(exhibitCount);

        for(Animal obj = level.firstUnit; obj != null; obj = obj.next) {
            if(!obj.isFence() && !obj.isSign()) {
                writeExhibit(obj, data);
            }
        }

    }

    /**
     * Saves the level in play unless progress was never loaded, the slot is tier 0 slot 1, or the
     * tier index is 3 or more. Its money is stored as that slot's earnings and gamedata is saved
     * first, then the level is written to record levelIndex * 6 + slotIndex of "exhibits", the
     * record loadLevel reads. Failures are swallowed and the store is closed either way.
     */
    public static final void saveLevel(GameLevel level) {
        if(slotEarnings != null && (slotIndex != 1 || levelIndex != 0)) {
            if(levelIndex >= 3) {
                return;
            }

            slotEarnings[levelIndex][slotIndex] = level.money;
            // Runs before the level write, so the earnings are kept even when writing the level
            // fails.
            saveGame();
            String name = "exhibits";
            RecordStore store = null;

            try {
                // Opened with creation allowed, so the first save of a level also creates the
                // store.
                store = RecordStoreHelper.openStore(name, true);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                writeLevel(level, new DataOutputStream(stream));
                ByteArrayOutputStream moneyStream = new ByteArrayOutputStream();
                (new DataOutputStream(moneyStream)).writeInt(level.money);
                byte[] record = stream.toByteArray();
                RecordStoreHelper.writeRecord(store, levelIndex * 6 + slotIndex, record);
            } catch (Exception e) {
                ;
            }

            if(store != null) {
                try {
                    RecordStoreHelper.closeStore(store);
                } catch (Exception e) {
                    ;
                }
            }

        }
    }

    static {
        new Random(GameScreen.nowMillis());
        // Seeds randomInt from the clock.
        randomSeed = GameScreen.nowMillis();
        // String ids of each tier's title and description, used by the earnings, tier and category
        // screens.
        tierTitleIds = new int[]{239, 240, 241};
        tierDescriptionIds = new int[]{242, 243, 244};
        // Area per tier and slot shown by showItemDetail; the row lengths 5, 5 and 6 match the
        // first three slotCounts, and slot 0 of each tier holds 0.
        exhibitAreas = new int[][]{{0, 128, 160, 200, 240}, {0, 160, 200, 240, 288}, {0, 240, 288, 336, 392, 448}};
        slotIndex = 0;
        levelIndex = 0;
    }
}
