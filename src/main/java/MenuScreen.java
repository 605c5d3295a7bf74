/**
 * Draws a title and a vertically centred list of text rows over an animated level, and turns keys
 * and commands into menu navigation. The rows for up to nine states sit in menus as pairs of
 * string ids and item types. setState swaps a pair into textIds and itemTypes and keeps each
 * state's selected row in savedSelections. onKey moves the selection with wrap-around, and the
 * select command dispatches on the row's item type: a submenu state, a dialog, a setting toggle or
 * a choice forwarded to the level. start fills the level behind the menu with randomly placed
 * animals, and update and paint run that level except in states 5 to 8.
 */
public final class MenuScreen extends Component
{ 

    // selected row
    private int selected;
    
    // current menu state (index into menus)
    private int currentState;
    /**
     * Holds one saved row per menu state, indexed like menus.
     */
    private int[] savedSelections = new int[9];

    // string indices of the rows and action codes of the rows
    public int[] textIds;
    public byte[] itemTypes;
    /**
     * For each state, slot 0 holds the int[] of string ids and slot 1 the byte[] of item types;
     * setState casts them back to those types.
     */
    public Object[][] menus = new Object[9][2];

    public final void setMenu(int state, int[] ids, byte[] types)
    {
        menus[state][0] = ids;
        menus[state][1] = types;
    }

    public MenuScreen()
    {
        // left command
        this.leftCommand = 7;
        // set layer
        this.layer = 10;
        // load menu data
        GameResources.loadMenuData(this);
    }

    /**
     * goBack sets selected to 0 before calling this. Example: at row 2 of state 0, opening state 2
     * saves row 2; backing out then saves 0 for state 2 and restores row 2 of state 0.
     */
    public final void setState(int i)
    {
        // save selection for current state
        savedSelections[currentState] = selected;
        // set state
        currentState = i;
        
        // restore selection
        selected = savedSelections[currentState];
        
        textIds = (int[])menus[currentState][0];
        itemTypes = (byte[])menus[currentState][1];
        resetPosition();
    }

    public final void resetPosition()
    {
        // right command: 8 in state 0, 4 otherwise
        setRightCommand(currentState == 0 ? 8 : 4);
    }

    /**
     * Resets the given level and makes it the world that all animals share. It then loads level 9
     * as the backdrop with slot 0 and level index 3, the same indices showScore uses to look up
     * its goal.
     */
    public final void start(GameLevel level)
    {
        level.reset();
        Animal.world = level;
        ZooMIDlet.slotIndex = 0;
        ZooMIDlet.levelIndex = 3;
        // level shown behind the menu
        level.loadLevel(9, false);
                       
        // The nibbles of gridInfo[0], each plus one, give the map size in cells; positions carry 8
        // fractional bits, so one cell is 256 units.
        int mapRangeX = GameLevel.highNibble(Animal.world.gridInfo[0]) + 1;
        int mapRangeY = GameLevel.lowNibble(Animal.world.gridInfo[0]) + 1;
        
        int spawnOriginX = Animal.world.originOffsets[0] << 8;
        int spawnOriginY = Animal.world.originOffsets[1] << 8;
        // create animals
        for(int group = 1; group <= 2; group++)
        {
            // get # of possible species
            int animalCount = GameResources.sprites[group].length;
            // create 2 or 5 animals
            int spawnCount = group == 1 ? 2 : 5;

            // Group 1 spawns 2 Animal2 objects and group 2 spawns 5 Animal objects, each drawn
            // from two randomly chosen species.
            int[] speciesToUse = new int[2];
            // the last species of the second group is left out
            if(group == 2) animalCount--;

            for(int i = 0; i < speciesToUse.length; i++)
            {
                // Retries until the chosen species has a sprite, so the range needs at least one
                // non-null entry or this loops forever.
                do
                    // pick a species that exists
                    speciesToUse[i] = ZooMIDlet.randomInt(animalCount);
                while(GameResources.sprites[group][speciesToUse[i]] == null);
            }
            for(int j = 0; j < spawnCount; j++)
            {
                int cellX = mapRangeX >> 1, cellY = mapRangeY >> 1;

                // Scatters the animals around the map centre. Example: with mapRangeX 16, cellX
                // becomes 8 + 4 - randomInt(8).
                cellX = cellX + ((cellX >> 1) - ZooMIDlet.randomInt(cellX));
                cellY = cellY + ((cellY >> 1) - ZooMIDlet.randomInt(cellY));
                // alternate between the two chosen species
                Animal animal = group == 1 ? new Animal2() : new Animal();
                // j & 1 alternates the species: spawns 0, 2 and 4 use the first pick, and spawns 1
                // and 3 use the second.
                animal.behavior = GameResources.sprites[group][speciesToUse[j & 1]];
                // Adding 128 puts the animal in the middle of its cell, and the sum must fit in a
                // short.
                animal.position[0] = (short)(spawnOriginX + (cellX << 8) + 128);
                animal.position[1] = (short)(spawnOriginY + (cellY << 8) + 128);
                animal.reset();
                Animal.world.addUnit(animal);
            }
        }
    }

    // move the animals behind the menu (not in states 5 to 8)
    public final void update()
    {
        if(currentState != 7 && currentState != 8 && currentState != 5 && currentState != 6) 
            Animal.world.update();
        
    }

    public final void paint(Painter g)
    {
        g.resetOrigin();
        if(currentState != 7 && currentState != 8 && currentState != 5 && currentState != 6) 
            Animal.world.paint(g);
            
        // -20 for the command bar at the bottom
        int bottom = display.screenHeight - 1;
        // bottom is the last pixel row above the 20-pixel command bar.
        bottom -= 20;

        // offset for title at top
        int titleHeight = Painter.heightOf(12) + 2;
        // space left for the rows
        int height = bottom - titleHeight;

        // height of a single line/item
        int lineHeight = Painter.lineHeight(1);

        int spaceX = display.screenWidth >> 1;
        // When the rows fit, they are centred in the space between the title and bottom.
        int spaceY = titleHeight + ((height - (itemTypes.length * lineHeight)) >> 1);

        // draw title at top
        g.drawImage(12, spaceX, 2, 17);

        // rows don't fit: scroll to the selected row
        if(height < (itemTypes.length * lineHeight))
        {
            // Centres the selected row, then clamps the offset so the first row never sits below
            // the title and the last row never ends above bottom. Example: height 100, lineHeight
            // 20, 8 rows, selected 7 gives titleHeight + 40 - 140 = titleHeight - 100. The last
            // row would then end at titleHeight + 60, so spaceY becomes bottom - 160.
            spaceY = titleHeight + (height - lineHeight) / 2 - this.selected * lineHeight;
            if(spaceY > titleHeight) spaceY = titleHeight;
            if(spaceY + itemTypes.length * lineHeight < bottom)
                spaceY = bottom - itemTypes.length * lineHeight;

            g.clipRect(0, titleHeight, display.screenWidth, height);
        }

        // draw rows with text
        g.setFont(1);
        int selX = spaceX, selY = spaceY;
        String s2 = null;
        for(int i = 0; i < textIds.length; i++)
        {
            // Item types 24 and 25 get the ON or OFF string (39 or 40) appended, chosen by the
            // music and vibration flags.
            String menuText = GameResources.getString(textIds[i]);
            // add ON/OFF to menu item
            if(itemTypes[i] == 24)
                menuText = menuText + GameResources.getString(ZooMIDlet.musicOn != 0 ? 39 : 40);
            if(itemTypes[i] == 25)
                menuText = menuText + GameResources.getString(ZooMIDlet.vibrationOn != 0 ? 39 : 40);
            // draw selected text later
            if(i != selected)
                g.drawString(1, 0xdceece, menuText, spaceX, spaceY, 17);
            else
            {
                // The selected row is held back and drawn after the loop in 0xFFD95A rather than
                // 0xdceece.
                s2 = menuText;
                selX = spaceX;
                selY = spaceY;
            }
            // next row
            spaceY += lineHeight;
        }
        
        g.setColor(0xFFD95A);
        g.drawString(s2, selX, selY, 17);
        if(height < (itemTypes.length * lineHeight))
        {
            // The arrows use the unclamped offset: an offset past titleHeight means the first row
            // is visible, so no up arrow is drawn, and rows reaching bottom get a down arrow.
            g.save();
            // draw arrows to signal more content is available
            int top = titleHeight + (height - lineHeight) / 2 - this.selected * lineHeight;
            // draw up arrow
            if(top > titleHeight) top = titleHeight;
            else GameLevel.drawScrollArrow(g, display.screenWidth - 10, titleHeight + 1, 1);
            // draw down arrow
            if(top + itemTypes.length * lineHeight >= bottom)
                GameLevel.drawScrollArrow(g, display.screenWidth - 10, bottom - 1, 3);
        }
        g.restore(true);
    }

    // handle keypad
    public final void onKey(int key)
    {
        // Maps the UP, DOWN and FIRE game actions onto the codes for keys 2, 8 and 5, so both
        // kinds of input reach the same cases.
        switch(display.mapKey(key))
        {
            case 1:
                key = 50;
                break;
 
            case 6:
                key = 56;
                break;

            case 8:
                key = 53;
                break;
        }

        switch(key)
        {
            case 50: // '2' - up
                selected--;
                break;

            case 56: // '8' - down
                selected++;
                break;

            case 53: // '5'
                // same behaviour as select button
                onCommand(7);
                return;

            case 42: // '*'
                showAbout();
                return;
        }
        // Selection wraps: up from row 0 goes to the last row and down from the last row goes to
        // row 0; other keys leave the selection unchanged.
        int len = itemTypes.length;
        if(selected < 0) selected = len - 1;
        else
            if(selected >= len) selected = 0;
    }

    /**
     * Maps each state to its parent: 1, 2 and 4 return to 0, 3 returns to 2 and 6 returns to 5.
     * States 0, 5, 7 and 8 keep currentState and act on the display or the level instead.
     */
    public final void goBack()
    {
        // start at top of menu
        selected = 0;
        // go back from the current menu
        switch(currentState)
        {
            case 0:
                // show confirmation dialog
                display.showMessage(GameResources.getString(161), GameResources.getString(185), 6, 5, 34, 48);
                break;

            case 1:
            case 2:
            case 4:
                setState(0);
                break;

            case 3:
                setState(2);
                break;

            case 5:
                showMenu();
                resetPosition();
                break;

            case 6:
                setState(5);
                break;

            case 7:
            case 8:
                Animal.world.onCommand(13);
                Animal.world.onCommand(GameLevel.STAT_FOOD);
                Animal.world.mode = 0;
                resetPosition();
                break;
        }
    }

    public final void showConfirm()
    {
        // show confirmation dialog
        display.showMessage(GameResources.getString(161), GameResources.getString(184), 6, 5, 34, 49);
    }

    // display scores
    public final void showScore()
    {
        // scores
        int need = GameLevel.cellGoals[ZooMIDlet.levelIndex][ZooMIDlet.slotIndex];
        // need is the goal for the current level and slot; money at or above it shows in green,
        // below it in red. Example: need 500 and money 300 give "#FF0000$300".
        int have = Animal.world.money;
        String sScores = GameResources.getString(118) + ":\n";
        sScores = sScores + "#C0C0C0$" + need + "\n";
        sScores = sScores + "#FFFFFF" + GameResources.getString(125) + ":\n";
        sScores = sScores + (need > have ? "#FF0000$" : "#00FF00$");
        sScores = sScores + have;
        
        // draw scores
        display.showMessage(GameResources.getString(227), sScores, -1, 23, 34, 27);
    }

    public final void showMenu()
    {
        display.setState(33);
    }

    public final void showAbout()
    {
        display.showSimpleMessage(GameResources.getString(62), GameResources.getString(234), 4, -1, -1, 27);
    }

    // handle left/right buttons
    public final void onCommand(int command)
    {
        // don't do anything for bogus menu buttons
        if(command == 25)
            return;

        switch(command)
        {
        // Every command other than 7 and 25, including the right commands 8 and 4, goes back.
        default:
            // "back" command
            goBack();
            break;

        case 7: // select
            // Select dispatches on the selected row's item type; item types not listed here do
            // nothing.
            switch(itemTypes[selected])
            {
            default:
                return;

            case 11:
                goBack();
                return;

            case 27:
                showAbout();
                return;

            // open a submenu
            case 1:
            // These item types double as state numbers, so a row of type 3 opens state 3.
            case 2:
            case 3:
            case 4:
            case 6:
                setState(itemTypes[selected]);
                
                return;

            case 14:
                showMenu();
                return;

            case 15: // score
                showScore();
                return;

            case 16: // confirmation dialog
                showConfirm();
                return;

            case 23:
                display.showMessage(null, GameResources.getString(162), 6, 5, 34, 18);

                return;

            case 21:
                ZooMIDlet.showDialog(GameResources.getString(63), GameResources.getString(228), "", 19);
                break;

            case 28:
                ZooMIDlet.showItemDetail(0, 1, 51);
                break;

            case 20:
                ZooMIDlet.showTotals(27);
                break;

            case 17:
                ZooMIDlet.showCategoryMenu(0, 27);
                break;

            case 18:
                ZooMIDlet.showCategoryMenu(1, 27);
                break;

            case 19:
                ZooMIDlet.showCategoryMenu(2, 27);
                break;

            case 12:
                ZooMIDlet.showPhotoStoreList();
                break;

            case 13:
                ZooMIDlet.showObjectStore();
                break;

            case 9:
                ZooMIDlet.showTierMenu();

                break;

            case 24: // background music on/off
                // XOR flips the flag between 0 and 1; turning it off stops the MIDI, and turning
                // it on calls playMidi(0).
                ZooMIDlet.musicOn ^= 1;
                if(ZooMIDlet.musicOn == 0) GameResources.stopMidi();
                else GameResources.playMidi(0);
                break;

            case 25: // second ON/OFF setting
                ZooMIDlet.vibrationOn ^= 1;
                break;

            case 22: // version info
                // MIDlet-Version is the standard application descriptor attribute, and the message
                // places it between strings 232 and 233.
                String sVersion = ZooMIDlet.instance.getAppProperty("MIDlet-Version");
                String sVersionMsg = GameResources.getString(232) + sVersion + GameResources.getString(233);
                display.showSimpleMessage(GameResources.getString(61), sVersionMsg, 4, -1, -1, 27);
                return;
                
            case 26:
                display.showSimpleMessage(GameResources.getString(7), GameResources.getString(235), 4, -1, -1, 27);
                return;

            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
                // forward the choice to the game level
                Animal.world.menuIndex = (byte)selected;
                Animal.world.applyMenuChoice();
                return;
            }

        }
    }
}
