/*
 * Runs a MIDP game as one shared canvas object and game thread. run waits for the canvas to
 * initialise, loads resources and then loops, updating at most about every 50 ms until loopRunning
 * clears, after which it shows an ErrorScreen for a nonzero exitCode or destroys the MIDlet.
 * Control moves through numbered states: setState does each state's entry work and drops pending
 * input, and updateState does the per-pass work of the current state. Splash images and record
 * loading lead to initLevel, which computes board, sprite and button layout, builds the off-screen
 * image that paint draws from then on, and starts a Level.
 */
package unnamed;

import com.mellato.JewelTowersDeluxe;

import javax.microedition.lcdui.Graphics;

/**
 * Fields used here without a declaration, such as screen, stage, assets and canvas, are inherited
 * from MobileGame or its supertypes, and run is the body of the game thread.
 */
public class GameScreen extends MobileGame implements Runnable {

    /**
     * Holds the instance handed out by getInstance; it stays null until the first call.
     */
    private static GameScreen instance;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static GameScreen getInstance() {
        if (instance == null) {
            instance = new GameScreen();
        }
        return instance;
    }

    /**
     * Enters a state, then stores it in currentState, which updateState switches on, and clears key
     * bits and touch positions. Those steps run after the switch, so any input left over from the
     * previous state is dropped.
     */
    public void setState(int state) {
        // visible starts true for every state; only case 0 (when the load succeeds), case 1 and
        // case 2 turn it off.
        visible = true;
        switch(state) {
            case 0:
                // A splash image that fails to load gives splashTime an offset of 1500 ms, so
                // updateState moves to the next image on its very next check.
                try {
                    // The old image reference is dropped and the collector requested before
                    // loading, so the old and new splash images are not both referenced during the
                    // load.
                    screen = null;
                    System.gc();
                    screen = ImageLoader.load(pathPrefix + iconPaths[splashIndex]);
                    splashTime = System.currentTimeMillis();
                    visible = false;
                } catch(Exception e) {
                    screen = null;
                    splashTime = System.currentTimeMillis() - 1500;
                }
                break;
            case 1:
                // Starts reading the resource for the current stage; advanceLoading then calls
                // readNextRecord each update and moves stage on.
                assets.loadRecords(resourceNames[stage], resourceSizes[stage]);
                visible = false;
                break;
            case 2:
                visible = false;
                // Entering state 2 marks the current Level done, so levelData must already exist;
                // initLevel creates it and showResult starts it before calling here.
                levelData.done = true;
                break;
            case 3:
                onStateThreeStart();
                break;
            case 4:
                // Column 0 of animTable row 16 picks activeId: exactly 1 gives 1, any other value
                // gives 0.
                if(animTable[16][0] != 1)
                    activeId = 0;
                else
                    activeId = 1;
                break;
            case 5:
                levelData.start(19);
                break;
            case 6:
                // State 6 restores label 104 from configString, empties label 117 and zeroes
                // elapsed and cursorX before starting Level screen 22.
                labels[104] = configString;
                labels[117].setLength(0);
                elapsed = 0;
                cursorX = 0;
                levelData.start(22);
                break;
            case 7:
                lastPage = -1;
                // startTime here counts update passes, not milliseconds: updateState lowers it
                // once per pass, so 3000 lasts 3001 passes, at least about 150 seconds at 50 ms
                // each.
                startTime = 3000L;
                break;
        }
        currentState = state;
        assets.keyStateSnapshot = 0;
        assets.keyState = 0;
        resetInput();
    }

    protected void updateState() {
        // Input is polled once per pass before the state work, so every state reads this pass's
        // keys.
        assets.updateInput();
        switch (currentState) {
            case 0:
                // Each splash image stays up for 1500 ms. With n iconPaths, index n shows
                // "/t.png", and the pre-aged splashTime makes it advance at once. Index n+1 begins
                // loading in state 1.
                if(System.currentTimeMillis() - splashTime > 1500L) {
                    splashIndex++;
                    // At the end of iconPaths setState is not called: the state stays 0, input is
                    // not reset, and only the image and timer change.
                    if(splashIndex == iconPaths.length) {
                        screen = null;
                        System.gc();
                        splashTime = System.currentTimeMillis() - 1500L;
                        visible = true;
                        try {
                            screen = ImageLoader.load(pathPrefix + "/t.png");
                        } catch(Exception e) {
                            screen = null;
                        }
                    } else if(splashIndex > iconPaths.length)
                        setState(1);
                    else
                        setState(0);
                }
                break;
            case 1:
                advanceLoading();
                break;
            case 2:
            case 5:
                levelData.update();
                break;
            case 3:
                updateStateThree();
                break;
            case 4:
                updateStateFour();
                break;
            case 6:
                updateStateSix();
                levelData.update();
                break;
            case 7:
                visible = true;
                // The post-decrement tests the value before lowering it, so from 3000 the branch
                // is taken on the 3001st pass, when it reads 0.
                if(startTime-- <= 0L) {
                    lastPage = 1;
                    settings.ticks = 0;
                }
                // A lastPage of 1 from the timeout, or 0 set outside this method, returns to the
                // state in menuIndex and calls tickTimer, which is empty in this class.
                if(lastPage == 1) {
                    setState(menuIndex);
                    tickTimer();
                }
                if(lastPage == 0) {
                    setState(menuIndex);
                    tickTimer();
                }
                break;
        }
    }

    /**
     * A screen that does not fit shows its wr or wo picture on black; until the first screen is
     * built, the splash picture shows on its background colour; then the built screen.
     */
    public void paint(Graphics g) {
        // Storing g first makes renderBackground and drawImage below draw onto the Graphics of
        // this paint call.
        canvasSurface.graphics = g;
        if (canvas.layout != 0) {
            assets.renderBackground(screenWidth, screenHeight, 0, canvasSurface);
            ImageLoader picture = canvas.layout == 1 ? canvas.wrImage : canvas.layout == 2 ? canvas.woImage : null;
            if (picture != null)
                canvasSurface.drawImage(picture, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        } else if (nextScreen == null) {
            // A splashIndex past the end of bgColors falls back to colour 0 instead of reading out
            // of range.
            assets.renderBackground(screenWidth, screenHeight, splashIndex < bgColors.length ? bgColors[splashIndex] : 0, canvasSurface);
            if (screen != null)
                canvasSurface.drawImage(screen, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            // initLevel creates nextScreen at full screen size, so it is drawn from the top-left
            // corner with no centring.
            canvasSurface.drawImage(nextScreen, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    protected void advanceLoading() {
        // While readNextRecord returns false, stage stays the same and the next update calls it
        // again.
        archiveLoaded = assets.readNextRecord();
        if(archiveLoaded) {
            stage++;
            if(stage < resourceNames.length)
                assets.loadRecords(resourceNames[stage], resourceSizes[stage]);
            else {
                // Once stage passes the last resource name, labels takes row selectedIndex of
                // labelText and initLevel builds the level, ending in state 2.
                labels = labelText[selectedIndex];
                initLevel();
            }
        }
    }

    private void initLevel() {
        // The first two resource data blocks become sineTable and cosineTable; the collector is
        // then requested before the allocations below.
        sineTable = resourceData[0];
        cosineTable = resourceData[1];
        System.gc();
        spriteGrid = (new Draw[][] {
                new Draw[] {
                        sprites[80], sprites[81], sprites[82], sprites[83], sprites[84], sprites[88], sprites[90], null
                }, new Draw[] {
                        sprites[80], sprites[81], sprites[82], sprites[83], sprites[84], sprites[88], null, null
                }, new Draw[] {
                        sprites[71], sprites[72], sprites[73], null, sprites[84], sprites[88], sprites[90], null
                }, new Draw[] {
                        null, null, null, null, sprites[84], null, sprites[90], sprites[93]
                }
        });
        // Halving value (6, 0) of sprites 86 and 87 changes them in place, so each further call of
        // initLevel would halve them again; fonts 0 and 1 are these same sprites.
        sprites[86].set(6, 0, sprites[86].get(6, 0) / 2);
        sprites[87].set(6, 0, sprites[87].get(6, 0) / 2);
        fonts = (new Draw[] {
                sprites[86], sprites[87], sprites[60], sprites[94]
        });
        // Only column 0 of each animState row is reset, copied from the matching animTable row, so
        // animState needs at least as many rows as animTable.
        for(int i = 0; i < animTable.length; i++)
            animState[i][0] = animTable[i][0];

        active = effectManager.loadProfile(null);
        // charsetRows is the ceiling of the upperCharset length over 6: 26 characters give 26 / 6
        // = 4, plus 1 for the remainder, so 5 rows.
        charsetRows = upperCharset.length() / 6 + (upperCharset.length() % 6 != 0 ? 1 : 0);
        // The horizontal step reads values (6, 45) and (6, 46) of fonts[0], the vertical step (6,
        // 45) and (7, 46); values 10 and 8 give 10 * 3 + 8 / 2 = 34.
        boardWidth2 = fonts[0].get(6, 45) * 3 + fonts[0].get(6, 46) / 2;
        boardHeight2 = fonts[0].get(6, 45) * 3 + fonts[0].get(7, 46) / 2;
        // The board is 6 columns wide (5 steps plus one cell) and charsetRows rows high, centred on
        // screen. viewport 6 to 9 add a margin of one step on each side around it.
        int boardWidth1 = 5 * boardWidth2 + fonts[0].width;
        int boardHeight1 = (charsetRows - 1) * boardHeight2 + fonts[0].height;
        // The shift binds after the subtraction, so this halves (screenWidth - boardWidth1): 240
        // and 200 give boardX = 20.
        boardX = screenWidth - boardWidth1 >> 1;
        boardY = screenHeight - boardHeight1 >> 1;
        viewport[6] = boardX - boardWidth2;
        // The top margin is one and a half steps: a step of 20 puts viewport[7] 30 pixels above
        // boardY.
        viewport[7] = boardY - boardHeight2 - boardHeight2 / 2;
        viewport[8] = boardWidth1 + boardWidth2 * 2;
        viewport[9] = boardHeight1 + boardHeight2 * 2;
        // level sits three quarters of a step above the board: a step of 20 gives (20 + 10) / 2 =
        // 15, so level = boardY - 15.
        level = boardY - (boardHeight2 + boardHeight2 / 2) / 2;
        // Only labelText row 0 is filled: the outer loop runs once, entries 114 and 115 are
        // rebuilt from the user name and id on each inner pass, and each channel timer is written
        // one-based into entry 20 + j.
        for(int i = 0; i < 1; i++) {
            for(int j = 0; j < channelTimers.length; j++) {
                labelText[i][114] = new StringBuffer(settings.userName);
                labelText[i][115] = new StringBuffer(settings.userId);
                assets.writeNumber(labelText[i][20 + j], channelTimers[j] + 1, 0, 0);
            }
        }

        // Any user name not ending in DEFAULTUSER marks the user as changed and clears option flag
        // 6.
        if(!settings.userName.endsWith("DEFAULTUSER")) {
            settings.userChanged = true;
            optionFlags[6] = 0;
        }
        // width2 and height2 become the centre of sprite 66 inset from the left and top by a
        // twentieth of its width and a tenth of its height, width1 the mirrored centre from the
        // right, and height1 screenHeight less half of sprite 65's height and a tenth of sprite
        // 66's. A 40-wide sprite 66 on a 240-wide screen gives width2 = 2 + 20 = 22 and width1 =
        // 240 - 2 - 20 = 218.
        int width2 = sprites[66].width;
        int width1 = screenWidth;
        int height2 = sprites[66].height;
        int height1 = screenHeight;
        width2 /= 20;
        width1 -= sprites[66].width / 20;
        height2 /= 10;
        height1 -= sprites[65].height / 2;
        height1 -= sprites[66].height / 10;
        width2 += sprites[66].width / 2;
        width1 -= sprites[66].width / 2;
        height2 += sprites[66].height / 2;
        // layoutPoints holds x, y pairs. Entries 4 to 5 and 8 to 9 are top-left corners of sprites
        // 66 and 67 centred on the points above, and 16 to 19 are sprite 67's centre;
        // layoutButtons reads 8 and 9, so they must be set before it runs.
        layoutPoints[0] = width2 - sprites[64].width - (sprites[65].width - sprites[64].width) / 2;
        layoutPoints[1] = height1 - sprites[64].height / 2;
        layoutPoints[2] = width1;
        layoutPoints[3] = height1 - sprites[65].height / 2;
        layoutPoints[4] = width2 - sprites[66].width / 2;
        layoutPoints[5] = height2 - sprites[66].height / 2;
        // These lie 17 pixels up and left of the centre of sprite 66.
        layoutPoints[6] = layoutPoints[4] + sprites[66].width / 2 - 17;
        layoutPoints[7] = layoutPoints[5] + sprites[66].height / 2 - 17;
        layoutPoints[8] = width1 - sprites[67].width / 2;
        layoutPoints[9] = height2 - sprites[67].height / 2;
        layoutPoints[10] = layoutPoints[8];
        layoutPoints[11] = layoutPoints[9];
        layoutPoints[16] = layoutPoints[10] + sprites[67].width / 2;
        layoutPoints[17] = layoutPoints[11] + sprites[67].height / 2;
        layoutPoints[12] = layoutPoints[8];
        layoutPoints[13] = layoutPoints[9];
        layoutPoints[18] = layoutPoints[16];
        layoutPoints[19] = layoutPoints[17];
        layoutPoints[14] = width2 - sprites[69].width;
        layoutPoints[15] = height1 - sprites[69].height / 2;
        layoutPoints[20] = width2 + sprites[69].width / 3;
        layoutPoints[21] = height1;
        layoutPoints[22] = screenWidth >> 1;
        layoutPoints[23] = height2;
        // Once nextScreen exists, paint stops drawing the splash and draws this full-screen
        // off-screen image, whose surface is kept in nextScreenSurface.
        nextScreen = ImageLoader.create(screenWidth, screenHeight);
        nextScreenSurface = nextScreen.getSurface();
        // A bar is one and a sixth of sprite 89's height: 36 gives 36 + 6 = 42.
        barHeight = sprites[89].height + sprites[89].height / 6;
        layoutButtons();
        spawnTable = (new int[][] {
                new int[] {
                        0, 0, 34, 9, 10, 10, 10, 40, 0, 30
                }, new int[] {
                        0, 0, 34, 9, 10, 10, 10, 40, 0, 0
                }, new int[] {
                        43, 16, 28, 4, 4, 6, 14, 6, 1, 0
                }
        });
        sprites[92].setVisible(true);
        sprites[91].setVisible(true);
        // Insertion runs from the last of ten 15-character segments to the first, so each offset i
        // * 15 still points at text not yet shifted; within a segment the later offset is filled
        // first for the same reason.
        for(int i = 9; i >= 0; i--) {
            for(int j = 0; j < 1; j++) {
                labelText[j][55].insert(i * 15 + 14, "#P0910000V00");
                labelText[j][55].insert(i * 15, "#P0920000V00");
            }

        }
        itemTable[19][3] += sprites[92].get(6, 0) * 2;
        String version = "1.55.96";
        // The version comes from the MIDlet-Version application property; any exception while
        // reading it gives 0.0.0.
        try {
            version = JewelTowersDeluxe.getInstance().getAppProperty("MIDlet-Version");
        } catch(Exception ex) {
            version = "0.0.0";
        }
        for(int i = 0; i < 1; i++)
            labelText[i][6].append(version);

        // loadProfile's result picks Level 1; otherwise midi.play(0, -1) is called and Level 2 is
        // used, with item 25 columns 6 and 7 set to 1 and 3.
        if(active) {
            levelData = new Level(1, this);
        } else {
            midi.play(0, -1);
            levelData = new Level(2, this);
            itemTable[25][6] = 1;
            itemTable[25][7] = 3;
        }
        setState(2);
        assets.keyStateSnapshot = 0;
        assets.keyState = 0;
    }

    public void showResult(int stage, int score, int rank, boolean battle) {
        // Row 23 of itemTable is filled before Level screen 23 starts; in battle mode column 10
        // holds 26 and moveTable row 26 gets the same score and rank, otherwise column 10 is -1.
        itemTable[23][0] = stage;
        itemTable[23][6] = score;
        itemTable[23][7] = rank;
        if(battle) {
            itemTable[23][10] = 26;
            moveTable[26][1] = score;
            moveTable[26][2] = rank;
        } else {
            itemTable[23][10] = -1;
        }
        levelData.start(23);
        setState(2);
    }

    public void handleEvent(Level level, InputEvent event) {

    }

    public void onRelease(Level level, InputEvent event) {

    }

    public void tickTimer() {

    }

    /**
     * Button spacing depends on screen width: more than 400, from 320 to 400, or below 320.
     * buttons columns 1 and 2 hold each button's centre.
     */
    private void layoutButtons() {
        if(screenWidth > 400) {
            buttonSpacing = 90;
            stepY = 90;
            stepZ = 90;
            dirX = 140;
            buttonSize = 90;
        } else if(screenWidth >= 320) {
            buttonSpacing = 70;
            stepY = 30;
            stepZ = 70;
            dirX = 40;
            buttonSize = 70;
        } else {
            buttonSpacing = 50;
            stepY = 30;
            stepZ = 50;
            dirX = 40;
            buttonSize = 50;
        }
        // A 360-wide screen takes the middle case with spacing 70: buttons 1 to 3 sit 35 pixels
        // above the bottom at x 180, 110 and 250, and button 0 sits 105 above the bottom.
        buttons[0][1] = screenWidth / 2;
        buttons[0][2] = screenHeight - (buttonSpacing / 2 + buttonSpacing);
        buttons[1][1] = screenWidth / 2;
        buttons[1][2] = screenHeight - buttonSpacing / 2;
        buttons[2][1] = screenWidth / 2 - buttonSpacing;
        buttons[2][2] = screenHeight - buttonSpacing / 2;
        buttons[3][1] = screenWidth / 2 + buttonSpacing;
        buttons[3][2] = screenHeight - buttonSpacing / 2;
        // Buttons 4 to 6 sit 40 pixels in from the side edges; buttons 7 to 9 are anchored to the
        // top centre and the two bottom corners.
        buttons[4][1] = screenWidth - 40;
        buttons[4][2] = screenHeight - buttonSpacing * 2;
        buttons[5][1] = 40;
        buttons[5][2] = screenHeight - 40;
        buttons[6][1] = screenWidth - 40;
        buttons[6][2] = screenHeight - 40;
        buttons[7][1] = screenWidth / 2;
        buttons[7][2] = 0;
        buttons[8][1] = 0;
        buttons[8][2] = screenHeight;
        buttons[9][1] = screenWidth;
        buttons[9][2] = screenHeight;
        // Button 10 is centred on sprite 67 at layoutPoints 8 and 9 and takes sprite 67's size.
        buttons[10][1] = layoutPoints[8] + sprites[67].width / 2;
        buttons[10][2] = layoutPoints[9] + sprites[67].height / 2;
        buttonSizes[10][0] = sprites[67].width;
        buttonSizes[10][1] = sprites[67].height;
        // Only buttons whose column 9 is 0 get images. If loading fails, the size falls back to
        // buttonSize by buttonSize and the image slots stay as they were.
        for(int i = 0; i < 11; i++)
            if(buttons[i][9] == 0) {
                int dimW = buttonSize;
                int dimH = buttonSize;
                try {
                    // The bn image goes to slot i and the bp image to slot i + 11, so buttonImages
                    // needs 22 slots; sizes come from the bn image and are taken only after both
                    // loads succeed.
                    buttonImages[i] = ImageLoader.load((new StringBuffer()).append(pathPrefix).append("/bn").append(i).append(".png").toString());
                    buttonImages[i + 11] = ImageLoader.load((new StringBuffer()).append(pathPrefix).append("/bp").append(i).append(".png").toString());
                    dimW = buttonImages[i].getWidth();
                    dimH = buttonImages[i].getHeight();
                } catch(Exception e) { }
                buttonSizes[i][0] = dimW;
                buttonSizes[i][1] = dimH;
            }

        // Column 0 picks the buttonSizes row that gives the size. Column 4 is the squared
        // half-width, a radius squared for hit tests: a width of 70 gives 35*35 = 1225. Columns 5
        // to 8 are the top, bottom, left and right edges.
        for(int i = 0; i < buttons.length; i++) {
            // Halving by shift rounds down, so an odd height of 71 gives edges 35 above and below
            // the centre.
            int rh = buttonSizes[buttons[i][0]][1];
            int rw = buttonSizes[buttons[i][0]][0];
            buttons[i][4] = rw / 2 * (rw / 2);
            buttons[i][5] = buttons[i][2] - (rh >> 1);
            buttons[i][6] = buttons[i][2] + (rh >> 1);
            buttons[i][7] = buttons[i][1] - (rw >> 1);
            buttons[i][8] = buttons[i][1] + (rw >> 1);
        }

    }

    protected void onStateThreeStart() {

    }

    protected void updateStateThree() {

    }

    protected void updateStateFour() {

    }

    protected void onStateFive() {

    }

    protected void updateStateSix() {

    }

    /**
     * Every combination is allowed; the three arguments are not read.
     */
    public boolean isAllowed(int first, int second, int third) {
        return true;
    }

    /**
     * -999999 marks every touch position and timestamp as unset.
     */
    public void resetInput() {
        // setState calls this after every state change; needsSave is cleared along with the touch
        // state.
        gesture = gestureNone;
        pressX = -999999;
        pressY = -999999;
        pointerX = -999999;
        pointerY = -999999;
        originX = -999999;
        originY = -999999;
        needsSave = false;
        pressTime = -999999L;
    }

    public void run() {
        // Waits for initialized to be set from outside; after about ten thousand yields the flag
        // is forced on, canvas.sizeChanged(-1, -1) is called and the wait ends.
        int spins = 10000;
        while (!initialized) {
            Thread.yield();
            if (spins-- >= 0) continue;
            this.initialized = true;
            this.canvas.sizeChanged(-1, -1);
        }
        this.loadResources();
        // With stage still 0 the splash sequence starts from state 0; any other stage only sets
        // ready, so the loop resumes the current state.
        if (this.stage == 0) {
            this.setState(0);
        } else {
            this.ready = true;
        }
        long t1 = 0L;
        this.loopRunning = true;
        // Main loop: one update per pass, paced to at least 50 ms per frame (about 20 per second),
        // and runs while loopRunning is true, so setting loopRunning to false ends the game loop.
        do {
            t1 = System.currentTimeMillis();
            // ready guards the update: it is false while an update runs and true again afterwards,
            // and passes that find it false only yield.
            if (this.ready) {
                this.ready = false;
                // While the canvas's layout is nonzero, only input is polled: key bit 262144 or,
                // failing that, bit 32768 clears loopRunning and leaves the loop.
                if (this.canvas.layout == 0) {
                    this.updateState();
                } else {
                    this.assets.updateInput();
                    if ((this.assets.keyStateSnapshot & 262144) != 262144) {
                        if ((this.assets.keyStateSnapshot & 32768) == 32768) {
                            this.loopRunning = false;
                        }
                    } else {
                        this.loopRunning = false;
                    }
                }
                this.ready = true;
                this.canvas.refresh();
                // t1 becomes the time this pass took: a 20 ms pass sleeps 30 ms, and a pass of 50
                // ms or more only yields.
                t1 = System.currentTimeMillis() - t1;
                if (t1 < 50L) {
                    try {
                        Thread.sleep(50L - t1);
                    }
                    catch (Exception exception) {}
                } else {
                    Thread.yield();
                }
            } else {
                Thread.yield();
            }
        } while (this.loopRunning);
        // After the loop, a nonzero exitCode shows the ErrorScreen with that code; zero destroys
        // the MIDlet through destroyApp(false).
        if (this.exitCode != 0) {
            this.ready = false;
            new ErrorScreen(JewelTowersDeluxe.getInstance()).show(this.exitCode);
        } else {
            JewelTowersDeluxe.getInstance().destroyApp(false);
        }
    }

    public void loadResources() {
        super.loadResources();
    }
}
