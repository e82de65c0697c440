/*
 * Runs a fixed pool of up to 100 on-screen effects and saves and restores the player profile and
 * board in record stores. spawnEffect claims a free slot and setupEffect seeds its motion.
 * updateEffects then advances each live slot once per call through stepEffect, and renderEffects
 * draws the slots whose start delay has run out. maxIndex bounds both loops and count tracks live
 * effects. Text effects draw labels from game.labels, where slots 104 to 113 hold short messages.
 * loadProfile and saveProfile read and write the same fixed sequence of records, so their field
 * order must stay in step.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * A lazily created singleton whose state lives in the effects table and in fields of the shared
 * GameScreen.
 */
public class EffectManager {

   /**
    * Shared game object, fetched once in the constructor; sprites, labels, sine and cosine tables
    * and every persisted field are read from and written to it.
    */
   private GameScreen game;
   // Per slot: [0] type, [1] flags, [2..3] base position, [4..5] drawn position,
   // [6..7] motion parameters, [8] clip region, [9] image or label index,
   // [10] frame or font, [11] width << 16 | height, [12] motion state,
   // [13] lifetime << 16 | start delay
   public int[][] effects;
   /**
    * Highest slot index that updateEffects found in use; updateEffects and renderEffects scan
    * slots 0 to maxIndex, and -1 means there is nothing to scan.
    */
   public int maxIndex;
   /**
    * Number of live effects: spawnEffect increments it, updateEffects decrements it once per freed
    * slot, and clearEffects and clearMessages reset it to 0.
    */
   public int count;
   private static EffectManager instance;

   private EffectManager() {
        // Each of the 100 slots holds the 14 ints described above; a 0 in element 0 marks the slot
        // free, so no effect type may be 0.
        this.effects = new int[100][14];
        this.maxIndex = 0;
        this.count = 0;
        this.game = GameScreen.getInstance();
    }

    /**
     * Creates the manager on the first call; GameScreen.getInstance must already be usable then,
     * because the constructor caches its result.
     */
    public static EffectManager getInstance() {
        if (instance == null) {
            instance = new EffectManager();
        }
        return instance;
    }

    /**
     * Treats game.pairTable[pendingCount] as flat key/value pairs and returns the value after the
     * first key equal to game.nextId, or -1 if no key matches. For pairs {3, 10, 5, 20} and nextId
     * 5 the loop stops at index 2 and returns 20.
     */
    public int lookupValue() {
        int[] pairs = game.pairTable[game.pendingCount];
        int result = -1;
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i] == game.nextId) {
                result = pairs[i + 1];
                break;
            }
        }
        return result;
    }


    /**
     * Nulls message slots 104 to 113 in row 0 of game.labelText and resets count to 0, the same
     * counter that tracks live effects.
     */
    public void clearMessages() {
        for (int i = 104; i <= 113; i++) {
            for (int j = 0; j < 1; j++) {
                game.labelText[j][i] = null;
            }
        }
        this.count = 0;
    }


    /**
     * Returns the first of slots 104 to 113 whose entry in game.labels is null, or -1 when all ten
     * are taken.
     */
    public int findFreeSlot() {
        for (int i = 104; i <= 113; i++) {
            if (game.labels[i] == null) {
                return i;
            }
        }
        return -1;
    }


    /**
     * Stores the buffer itself, not a copy, in the first free message slot and returns that index,
     * which can then be passed as a text effect's label index; -1 means nothing was stored.
     */
    public int addMessage(StringBuffer buffer) {
        int slot;
        slot = this.findFreeSlot();
        if (slot != -1) {
            game.labels[slot] = buffer;
        }
        return slot;

    }


    /**
     * Freeing a slot only needs element 0 set to 0, because the next spawnEffect overwrites the
     * other values. Setting maxIndex to -1 makes updateEffects return at once and renderEffects
     * draw nothing.
     */
    public void clearEffects() {
        for (int i = 0; i < effects.length; i++) {
            effects[i][0] = 0;
        }
        this.maxIndex = -1;
        this.count = 0;
    }


    /**
     * Claims the lowest free slot, fills it and returns its index, or -1 when all 100 slots are
     * used or a text effect names a missing label. x and y are pixels unless flag 64 is set, and
     * startA and startB seed [6] and [7]. imageIndex is a sprite index, or a label index for text
     * (flag 1), and may carry a frame or font in its upper 16 bits. extra is a lifetime used only
     * with flag 32, and delay is the number of updates before the effect moves or is drawn.
     */
    public int spawnEffect(int type, int flags, int x, int y, int startA, int startB, int region, int imageIndex, int extra, int delay) {
        int slot = -1;
        for (int i = 0; i < effects.length; i++) {
            if (effects[i][0] == 0) {
                slot = i;
                break;
            }
        }

        if (slot == -1) {
            return slot;
        }

        effects[slot][0] = type;
        effects[slot][1] = flags;
        // Only the low 16 bits are kept, so a delay of 65536 becomes 0.
        effects[slot][13] = 65535 & delay;

        // x and y are a grid cell here; use the centre of that cell
        if ((effects[slot][1] & 64) != 0) {
            // 34 / 2 is 17, added to the cell's stored coordinates cellGrid[y][x][0] and [1]; the
            // row index comes from y and the column from x.
            int cellX = game.cellGrid[y][x][0] + 34 / 2;
            int cellY = game.cellGrid[y][x][1] + 34 / 2;
            x = cellX;
            y = cellY;
        }

        int width = 0;
        int height = 0;
        int frame = 0;

        effects[slot][2] = x;
        effects[slot][3] = y;

        // Text branch: the label must exist, and 65535 in the low half is rejected before
        // game.labels is indexed.
        if ((effects[slot][1] & 1) != 0) {
            if ((imageIndex & 65535) == 65535 || game.labels[imageIndex & 65535] == null) {
                effects[slot][0] = 0;
                return -1;
            }
            // A non-zero upper half selects the font sprite, so 0x00030068 gives font 3 and label
            // 104. An empty upper half uses font 86.
            if ((imageIndex & -65536) != 0) {
                frame = imageIndex >> 16 & 65535;
                imageIndex &= 65535;
            } else {
                frame = 86;
            }
            // The text is measured with the chosen font so [11] holds its size for culling; unlike
            // the sprite branch, the base position is not shifted.
            width = game.assets.measureTextWidth(game.sprites[frame], game.labels[imageIndex], -1, false);
            height = game.assets.measureTextHeight(game.sprites[frame], game.labels[imageIndex]);
            // Flag 4 stops per-frame animation, and clearing flag 8 drops reverse play, because
            // [10] holds a font index for text rather than a frame.
            effects[slot][1] |= 4;
            effects[slot][1] &= -9;
        } else {
            // For sprites the upper half gives a starting frame and the low half the sprite; with
            // no upper half the frame stays 0.
            if ((imageIndex & -65536) != 0) {
                frame = imageIndex >> 16 & 65535;
                imageIndex &= 65535;
            }

            width = game.sprites[imageIndex].width;
            height = game.sprites[imageIndex].height;
            // Shifts the base position by half the sprite size so that x, y becomes the centre: a
            // 40x12 sprite spawned at (100, 50) gets its corner at (80, 44).
            effects[slot][2] = effects[slot][2] - (width >> 1);
            effects[slot][3] = effects[slot][3] - (height >> 1);

        }
        // Width goes in the high 16 bits and height in the low 16, so 40 and 12 pack to 2621452.
        effects[slot][11] = width << 16 & -65536 | height;
        effects[slot][8] = region;
        effects[slot][6] = startA;
        effects[slot][7] = startB;
        effects[slot][9] = imageIndex;
        effects[slot][12] = 0;

        // setupEffect runs after [11] and [12] are set because type 3 reads the packed size, and
        // types 3, 4 and 6 overwrite [6], [7] or [12] with their own values.
        this.setupEffect(slot);

        // The lifetime goes in the upper half of [13], beside the delay already in the lower half.
        if ((effects[slot][1] & 32) != 0) {
            effects[slot][13] |= extra << 16 & -65536;
        }

        // Flag 8 plays frames backwards, so the animation starts at the sprite's frameCount; the
        // caller can set flag 8, and setupEffect sets it for some type 6 effects.
        if ((effects[slot][1] & 8) != 0) {
            effects[slot][10] = game.sprites[effects[slot][9]].frameCount();
        } else {
            effects[slot][10] = frame;
        }

        // The drawn position starts at the base. A delayed effect is drawn here on the update
        // where its delay reaches 0, one update before stepEffect first moves it.
        effects[slot][4] = effects[slot][2];
        effects[slot][5] = effects[slot][3];

        // maxIndex must cover the new slot, or updateEffects and renderEffects would skip it.
        if (slot > this.maxIndex) {
            this.maxIndex = slot;
        }

        this.count++;
        return slot;

    }


    /**
     * Gives each type its starting motion state. Types 1 and 2 keep the caller's [6] and [7],
     * while type 5 replaces them with random velocities.
     */
    private void setupEffect(int index) {
        switch (effects[index][0]) {
            case 1:
            case 2:
                break;
            case 3:
                // Type 3 ignores the spawn position and centres the effect in a 9 * 34 = 306 pixel
                // square at game.offsetX, offsetY; the x formula also adds 17. A 40x12 label gives
                // x = (306 - 40 + 17) / 2 = 141 and y = (306 - 12) / 2 = 147, plus the offsets.
                effects[index][2] = (9 * 34 - (effects[index][11] >> 16 & 65535) + 34 / 2) / 2 + game.offsetX;
                effects[index][3] = (9 * 34 - (effects[index][11] & 65535)) / 2 + game.offsetY;
                int i = game.assets.nextRandom(899) / 400 + 2;
                int j = game.assets.nextRandom(899) / 400 + 2;
                int k = game.assets.nextRandom(999) / 500;
                int l = game.assets.nextRandom(999) / 500;
                // Packs four bytes into [6]. Bits 0-7 and 8-15 are the x and y amplitudes, and
                // bits 16-23 and 24-31 flip x or y when non-zero; stepEffect unpacks them in this
                // order.
                effects[index][6] = l << 24 & -16777216 | k << 16 & 16711680 | j << 8 & 65280 | i & 255;
                // [12] is the type 3 phase, starting at 1; stepEffect advances it by the caller's
                // [7] on each update.
                effects[index][12] = 1;
                break;
            case 4:
                // Type 4 phase [6] starts at 0 and [7] is a divisor of 7 plus a random amount.
                // [12] holds the phase step in its high half and mirror bits in its low half: 1
                // flips x, 2 flips y and 4 swaps the axes.
                effects[index][6] = 0;
                effects[index][7] = 7 + game.assets.nextRandom(30);
                effects[index][12] = 4 + game.assets.nextRandom(5) << 16 & -65536 | game.assets.nextRandom(7);
                break;
            case 5:
                // Each axis speed is 3 plus a random amount, with a sign chosen by comparing a
                // draw against 500; stepEffect adds it to the base on each update.
                effects[index][6] = (3 + game.assets.nextRandom(5)) * (game.assets.nextRandom(1000) <= 500 ? -1 : 1);
                effects[index][7] = (3 + game.assets.nextRandom(5)) * (game.assets.nextRandom(1000) <= 500 ? -1 : 1);
                break;
            case 6:
                // This equals 79 << 16 with 0 in the low half. Phase i2 starts at 79, which
                // matches the sineTable[79] baseline subtracted in stepEffect, so the vertical
                // offset starts at 0.
                effects[index][6] = 5177344;
                // [7] scales both the vertical and the horizontal offset in stepEffect.
                effects[index][7] = 2 + game.assets.nextRandom(3);
                int side = game.assets.nextRandom(1000) <= 500 ? 0 : 1;
                // The high half of [12] is the phase speed per update, and the low half is the
                // side; side 1 mirrors the horizontal motion.
                effects[index][12] = 7 + game.assets.nextRandom(3) << 16 & -65536 | side;
                // Mirrored sprite effects also play their frames backwards. Text effects are left
                // alone because their [10] is a font index.
                if (side == 1 && (effects[index][1] & 1) == 0) {
                    effects[index][1] |= 8;
                }
        }
    }


    /**
     * Advances every live slot up to maxIndex by one update and frees any that finished, timed out
     * or left their clip region. maxIndex is rewritten to each live slot in turn, so it ends as
     * the highest live index, or -1 when none remain.
     */
    public void updateEffects() {
        if (this.maxIndex < 0) {
            return;
        }
        boolean active = false;
        // The bound is fixed before the loop because maxIndex is reassigned inside it.
        int limit = maxIndex + 1;

        for (int i = 0; i < limit; i++) {
            if (effects[i][0] != 0) {
                active = true;
                this.maxIndex = i;
                // While the delay is above 0 it is only counted down: a delay of 3 is stored as 2,
                // 1, 0 over three updates, and the slot moves from the fourth.
                int delay = effects[i][13] & 65535;
                if (delay-- > 0) {
                    effects[i][13] = effects[i][13] & -65536 | delay;
                } else {
                    // stepEffect may free the slot itself, for types 3 and 6 once their phase
                    // passes 628; the frame, lifetime and bounds checks still run on that update.
                    this.stepEffect(i);
                    if ((effects[i][1] & 4) == 0) {
                        // nextFrame is asked for the next frame forwards, or backwards under flag
                        // 8.
                        effects[i][10] = game.sprites[effects[i][9]].nextFrame(effects[i][10], (effects[i][1] & 8) == 0 ? 1 : -1);
                        // With flag 16 the effect ends when nextFrame returns the value it started
                        // from: 0 going forwards, frameCount going backwards.
                        if ((effects[i][1] & 16) != 0 && effects[i][10] == ((effects[i][1] & 8) == 0 ? 0 : game.sprites[effects[i][9]].frameCount())) {
                            effects[i][0] = 0;
                        }
                    }
                    if ((effects[i][1] & 32) != 0) {
                        // The lifetime is tested before it drops, so a lifetime of 2 goes 2, 1, 0
                        // and the slot is freed on the third stepped update; the decremented value
                        // is written back even then.
                        int lifetime = effects[i][13] >> 16 & 65535;
                        if (lifetime-- == 0) {
                            effects[i][0] = 0;
                        }
                        effects[i][13] = effects[i][13] & 65535 | lifetime << 16 & -65536;
                    }
                    // The bounding box uses the drawn position and the packed size. The slot is
                    // freed only once the box lies entirely outside Draw.regions[region], with
                    // entries 0 and 1 compared as the low edges and 4 and 5 as the high edges.
                    int right = effects[i][4] + (effects[i][11] >> 16 & 65535);
                    int bottom = effects[i][5] + (effects[i][11] & 65535);
                    if (right < Draw.regions[effects[i][8]][0] || effects[i][4] > Draw.regions[effects[i][8]][4] || bottom < Draw.regions[effects[i][8]][1] || effects[i][5] > Draw.regions[effects[i][8]][5]) {
                        effects[i][0] = 0;
                    }
                    // This is the single place that handles every way a slot can end above, so
                    // count drops once per freed slot. With flag 2 the effect's label in row 0 of
                    // labelText is also released.
                    if (effects[i][0] == 0) {
                        if ((effects[i][1] & 2) != 0) {
                            for (int k = 0; k < 1; k++) {
                                game.labelText[k][effects[i][9]] = null;
                            }
                        }
                        this.count--;
                    }
                }
            }
        }
        // No live slot was seen, so later calls return at once until spawnEffect raises maxIndex.
        if (!active) {
            this.maxIndex = -1;
        }
    }


    /**
     * Computes an offset (i, j) for the current type, doubles it and adds it to the base [2], [3]
     * to get the drawn position [4], [5]. Types 1 and 5 instead move the base itself and leave the
     * offset at 0. Phases index the sine and cosine tables modulo 628 or 629.
     */
    private void stepEffect(int index) {
        int i = 0;
        int j = 0;
        switch (effects[index][0]) {
            case 1:
            case 5:
                effects[index][2] = effects[index][2] + effects[index][6];
                effects[index][3] = effects[index][3] + effects[index][7];
                break;
            case 2:
                // Type 2 keeps x fixed and moves y by the cosine of phase [6], which advances by
                // [7] on each update. A table value of 100 gives j = 0, and a value of 0 gives j =
                // -272 before doubling.
                int wave = game.cosineTable[effects[index][6] % 628];
                effects[index][6] += effects[index][7];
                j = -(34 * (9 - 1) - wave * (34 * (9 - 1)) / 100);
                break;
            case 3:
                int ampX = effects[index][6] & 255;
                int ampY = effects[index][6] >> 8 & 255;
                int negX = effects[index][6] >> 16 & 255;
                int negY = effects[index][6] >> 24 & 255;
                // Both axes are multiplied by the phase itself, so the offset grows as the phase
                // rises. At phase 100, with amplitude 3 and a table value of 50, the x offset is 3
                // * 50 * 100 / 1000 = 15 before doubling.
                i = (negX == 0 ? 1 : -1) * ampX * game.cosineTable[effects[index][12] % 628] * (effects[index][12] % 628) / 1000;
                j = (negY == 0 ? 1 : -1) * ampY * game.sineTable[effects[index][12] % 628] * (effects[index][12] % 628) / 1000;
                effects[index][12] = effects[index][12] + effects[index][7];
                // Once the phase passes 628 the slot is freed, and updateEffects then decrements
                // count for it.
                if (effects[index][12] > 628) {
                    effects[index][0] = 0;
                }
                break;
            case 4:
                // Type 4 adds a table term divided by [7] to the phase times the other table term
                // over 100 + [7], and x is then lowered by 10. The phase multiplies the second
                // term, so the offsets grow as it advances.
                i = game.cosineTable[effects[index][6] % 629] / effects[index][7] + effects[index][6] * game.sineTable[effects[index][6] % 629] / (100 + effects[index][7]) - 10;
                j = game.sineTable[effects[index][6] % 629] / effects[index][7] + effects[index][6] * game.cosineTable[effects[index][6] % 629] / (100 + effects[index][7]);
                int step = effects[index][12] >> 16 & 65535;
                int mirror = effects[index][12] & 65535;
                effects[index][6] = effects[index][6] + step;
                // The negations are applied first and the swap second, so bits 1 and 4 together
                // put the negated x value on the y axis.
                if ((mirror & 1) == 1) {
                    i *= -1;
                }
                if ((mirror & 2) == 2) {
                    j *= -1;
                }
                if ((mirror & 4) == 4) {
                    int swap = i;
                    i = j;
                    j = swap;
                }
                break;
            case 6:
                // [6] packs the vertical phase i2 in its high half and the horizontal phase j2 in
                // its low half. j2 starts at 0 and advances 4 less per update than i2.
                int i2 = effects[index][6] >> 16 & 65535;
                int j2 = effects[index][6] & 65535;
                i = 1000 * game.sineTable[j2 % 629] * (effects[index][7] - 1) / 2400;
                // The result is multiplied by [7], so larger values give larger vertical offsets.
                j = -1000 * (game.sineTable[i2 % 629] - game.sineTable[79]) / 1100 * effects[index][7];
                int speed = effects[index][12] >> 16 & 65535;
                int side = effects[index][12] & 65535;
                i2 += speed;
                j2 += speed - 4;
                // When i2 passes 628 the effect ends, but the packed phases are still written
                // back.
                if (i2 > 628) {
                    effects[index][0] = 0;
                }
                effects[index][6] = i2 << 16 & -65536 | j2;
                if (side == 1) {
                    i *= -1;
                }
        }
        // Doubles the offset, so 15 becomes 30. The base stays fixed for the offset types, so
        // offsets never accumulate between updates.
        i = i * 100 / 50;
        j = j * 100 / 50;
        effects[index][4] = effects[index][2] + i;
        effects[index][5] = effects[index][3] + j;
    }


    /**
     * Draws each live slot up to maxIndex whose start delay has reached 0, at its drawn position
     * and with region [8]. Sprites draw frame [10] of sprite [9]. Text draws label [9] with font
     * sprite [10] in colour 0xFFFFFF and flags 1 | 2.
     */
    public void renderEffects(InputEvent event) {
        int k = maxIndex + 1;

        for (int i = 0; i < k; i++) {
            if (effects[i][0] != 0) {
                if ((effects[i][13] & 65535) == 0) {
                    if ((effects[i][1] & 1) == 0) {
                        game.sprites[effects[i][9]].draw(event, effects[i][4], effects[i][5], effects[i][10], effects[i][8]);
                    } else {
                        game.assets.drawText(event, game.sprites[effects[i][10]], effects[i][4], effects[i][5], game.labels[effects[i][9]], effects[i][8], 16777215, 1 | 2);
                    }
                }
            }
        }
    }


    /**
     * Deducts cameraY times 10 percent before adding: 500 with cameraY 1 adds 500 - 500 * 1 * 10 /
     * 100 = 450. loadProfile sets cameraY to 2 - animTable[15][0], and the total is capped at
     * 9999999.
     */
    public void addScore(int i) {
        game.totalScore += i - i * game.cameraY * 10 / 100;
        if (game.totalScore > 9999999) {
            game.totalScore = 9999999;
        }
    }


    /**
     * Picks label 69, 70 or 71 for a 1-, 2- or 3-digit value, writes the digits into it and draws
     * it on game.canvasSurface with fonts[font] in colour 0xFFFFFF. 42 uses label 70 with 2
     * digits. Values of 100 or more all use 3 digits, and values below 10, negatives included, use
     * 1.
     */
    public void showNumber(int x, int y, int value, int font, int flags) {
        int labelIndex = 0;
        int digits = 0;
        if (value >= 100) {
            labelIndex = 71;
            digits = 3;
        } else if (value >= 10) {
            labelIndex = 70;
            digits = 2;
        } else {
            labelIndex = 69;
            digits = 1;
        }
        game.assets.writeNumber(game.labels[labelIndex], value, 0, digits);
        game.assets.drawText(game.canvasSurface, game.fonts[font], x, y, game.labels[labelIndex], 0, 16777215, flags);
    }


    /**
     * Loads the current profile into game fields and, when it is resumable, the saved board as
     * well. Returns true only when the PROFILES store was rebuilt with DEFAULTUSER. Any exception
     * outside the board block is swallowed and leaves whatever fields were already read.
     */
    public boolean loadProfile(String profileName) {
        boolean created = false;
        try {
            RecordStore profilesStore = RecordStore.openRecordStore("PROFILES", true);
            // PROFILES must hold exactly one record, the current profile name. Any other count
            // deletes and rebuilds it with DEFAULTUSER, which also replaces the name passed in.
            if (profilesStore.getNumRecords() != 1) {
                profilesStore.closeRecordStore();
                RecordStore.deleteRecordStore("PROFILES");
                profilesStore = RecordStore.openRecordStore("PROFILES", true);
                profilesStore.addRecord(game.assets.toBytes("DEFAULTUSER"), 0, "DEFAULTUSER".length());
                profileName = "DEFAULTUSER";
                created = true;
            }
            // A null name means the one stored in record 1 is used.
            if (profileName == null) {
                profileName = game.assets.bytesToString(profilesStore.getRecord(1));
            }
            profilesStore.closeRecordStore();
            RecordStore profileStore = RecordStore.openRecordStore(profileName, true);
            // A profile store without exactly 42 records is rebuilt with 42 empty ones, and
            // saveProfile with skipState true then writes default values. loaded becomes false and
            // the method returns before reading anything.
            if (profileStore.getNumRecords() != 42) {
                profileStore.closeRecordStore();
                RecordStore.deleteRecordStore(profileName);
                profileStore = RecordStore.openRecordStore(profileName, true);
                for (int i = 1; i <= 42; i++) {
                    profileStore.addRecord(null, 0, 0);
                }
                profileStore.closeRecordStore();
                saveProfile(profileName, true);
                GameSettings.getInstance().currentProfile = profileName;
                game.loaded = false;
                return created;
            }
            // Records are read in the order saveProfile writes them, with k counting from 1: the
            // names in records 1 and 2, then one 4-byte big-endian int per record. Adding or
            // moving a field needs the same change in both methods and in the record count.
            int k = 1;
            GameSettings.getInstance().userName = game.settings.unscramble(game.assets.bytesToString(profileStore.getRecord(k++)));
            GameSettings.getInstance().playerName = game.settings.unscramble(game.assets.bytesToString(profileStore.getRecord(k++)));
            game.nextId = game.assets.readIntBigEndian(profileStore.getRecord(k++), 0, 4);
            game.cameraX = game.assets.readIntBigEndian(profileStore.getRecord(k++), 0, 4);
            game.totalScore = game.assets.readIntBigEndian(profileStore.getRecord(k++), 0, 4);
            game.loaded = game.assets.readIntBigEndian(profileStore.getRecord(k++), 0, 4) == 1;
            game.pendingCount = game.assets.readIntBigEndian(profileStore.getRecord(k++), 0, 4);
            game.coins = game.assets.readIntBigEndian(profileStore.getRecord(k++), 0, 4);
            game.selectedIndex = game.assets.readIntBigEndian(profileStore.getRecord(k++), 0, 4);
            // game.labels is pointed at the labelText row of the saved selectedIndex, so label
            // lookups elsewhere follow the stored choice.
            game.labels = game.labelText[game.selectedIndex];
            for (int i = 0; i < game.animTable.length; i++) {
                game.animTable[i][0] = game.assets.readIntBigEndian(profileStore.getRecord(k++), 0, 4);
            }
            // pieceLimits copies from animTable starting at entry 6, so animTable must be read
            // first.
            for (int i = 0; i < game.pieceLimits.length; i++) {
                game.pieceLimits[i][2] = game.animTable[6 + i][0];
            }
            for (int i = 0; i < game.channelState.length; i++) {
                game.channelState[i] = game.assets.readIntBigEndian(profileStore.getRecord(k++), 0, 4);
            }
            game.depth = game.assets.readIntBigEndian(profileStore.getRecord(k++), 0, 4);
            game.optionFlags[8] = game.depth != 0 ? 1 : 0;
            for (int i = 0; i < game.channelVolume.length; i++) {
                game.channelVolume[i] = game.assets.readIntBigEndian(profileStore.getRecord(k++), 0, 4);
            }
            for (int i = 0; i < game.channelPan.length; i++) {
                game.channelPan[i] = game.assets.readIntBigEndian(profileStore.getRecord(k++), 0, 4);
            }
            for (int i = 0; i < game.channelTimers.length; i++) {
                game.channelTimers[i] = game.assets.readIntBigEndian(profileStore.getRecord(k++), 0, 4);
            }
            // MIDI is turned off only when animTable[0][0] is 0 and a player exists; otherwise it
            // is enabled.
            if (game.animTable[0][0] == 0 && game.midi != null) {
                MidiPlayer.enabled = false;
            } else {
                MidiPlayer.enabled = true;
            }
            game.cameraY = 2 - game.animTable[15][0];
            game.hasGameState = game.assets.readIntBigEndian(profileStore.getRecord(k++), 0, 4) == 1;
            game.checkpoint = game.assets.readIntBigEndian(profileStore.getRecord(k++), 0, 4);
            game.retries = game.assets.readIntBigEndian(profileStore.getRecord(k++), 0, 4);
            // A profile counts as having a game to resume only when loaded is set, cameraX is
            // positive and nextId is below 50. Otherwise the resume flags are cleared and the
            // board store is not read.
            if (!game.loaded || game.cameraX <= 0 || game.nextId >= 50) {
                game.optionFlags[0] = 0;
                game.loaded = false;
                game.dirty = false;
            } else {
                game.optionFlags[0] = 1;
                game.dirty = true;
                if (game.hasGameState) {
                    RecordStore stateStore = null;
                    try {
                        k = 1;
                        stateStore = RecordStore.openRecordStore(new StringBuffer().append("GAMESTATE_").append(profileName).toString(), true);
                        // The board store must have exactly 39 records: record 1 is the packed
                        // grid, records 2 to 24 hold the scalars below, and the rest hold the
                        // pieceCounts entries.
                        if (stateStore.getNumRecords() != 39) {
                            game.hasGameState = false;
                        } else {
                            byte[] gridData = stateStore.getRecord(k++);
                            System.out.println(new StringBuffer().append("gameFieldData.length:").append(gridData.length).toString());
                            for (int row = 0; row < 9; row++) {
                                for (int col = 0; col < 9; col++) {
                                    for (int cell = 0; cell < game.cellGrid[row][col].length; cell++) {
                                        // The offset formula uses a stride of 18 ints per cell, so
                                        // each column step is 72 bytes and a row spans 648 bytes.
                                        // Row 1, column 2, element 3 sits at 648 + (36 + 3) * 4 =
                                        // 804.
                                        game.cellGrid[row][col][cell] = game.assets.readIntBigEndian(gridData, row * 9 * 18 * 4 + (col * 18 + cell) * 4, 4);
                                    }
                                }
                            }
                            game.cursorCol = game.assets.readIntBigEndian(stateStore.getRecord(k++), 0, 4);
                            game.cursorRow = game.assets.readIntBigEndian(stateStore.getRecord(k++), 0, 4);
                            game.offsetX2 = game.assets.readIntBigEndian(stateStore.getRecord(k++), 0, 4);
                            game.offsetY2 = game.assets.readIntBigEndian(stateStore.getRecord(k++), 0, 4);
                            game.cursorDirY = game.assets.readIntBigEndian(stateStore.getRecord(k++), 0, 4);
                            game.cursorDirX = game.assets.readIntBigEndian(stateStore.getRecord(k++), 0, 4);
                            game.dirty2 = game.assets.readIntBigEndian(stateStore.getRecord(k++), 0, 4) == 1;
                            game.checkPending = game.assets.readIntBigEndian(stateStore.getRecord(k++), 0, 4) == 1;
                            game.stateFlag = game.assets.readIntBigEndian(stateStore.getRecord(k++), 0, 4) == 1;
                            game.pendingMove = game.assets.readIntBigEndian(stateStore.getRecord(k++), 0, 4) == 1;
                            game.comboCount = game.assets.readIntBigEndian(stateStore.getRecord(k++), 0, 4);
                            game.selectedGem = game.assets.readIntBigEndian(stateStore.getRecord(k++), 0, 4);
                            game.freezeTimer = game.assets.readIntBigEndian(stateStore.getRecord(k++), 0, 4);
                            game.strikeCount = game.assets.readIntBigEndian(stateStore.getRecord(k++), 0, 4);
                            game.bonusTimer = game.assets.readIntBigEndian(stateStore.getRecord(k++), 0, 4);
                            game.scoreAccum = game.assets.readIntBigEndian(stateStore.getRecord(k++), 0, 4);
                            game.scoreAccum2 = game.assets.readIntBigEndian(stateStore.getRecord(k++), 0, 4);
                            game.pieceCount = game.assets.readIntBigEndian(stateStore.getRecord(k++), 0, 4);
                            game.maxFuel = game.assets.readIntBigEndian(stateStore.getRecord(k++), 0, 4);
                            game.fuel = game.assets.readIntBigEndian(stateStore.getRecord(k++), 0, 4);
                            game.bonusThreshold = game.assets.readIntBigEndian(stateStore.getRecord(k++), 0, 4);
                            game.lives2 = game.assets.readIntBigEndian(stateStore.getRecord(k++), 0, 4);
                            game.autoDrop = game.assets.readIntBigEndian(stateStore.getRecord(k++), 0, 4) == 1;
                            // shuffleMask is not stored but drawn fresh. The first draw gives the
                            // low bits, and (4 << second draw) & 31 adds one bit, so draws of 1
                            // and 1 give 1 | 8 = 9. A result of 0 falls back to 17.
                            game.shuffleMask = game.assets.nextRandom(1499) / 500;
                            game.shuffleMask |= 4 << game.assets.nextRandom(1999) / 500 & 31;
                            if (game.shuffleMask == 0) {
                                game.shuffleMask = 17;
                            }
                            for (int i = 0; i < game.pieceCounts.length; i++) {
                                game.pieceCounts[i] = game.assets.readIntBigEndian(stateStore.getRecord(k++), 0, 4);
                            }
                        }
                    } catch (Exception e) {
                        game.hasGameState = false;
                    } finally {
                        if (stateStore != null) {
                            stateStore.closeRecordStore();
                        }
                    }
                }
            }
            profileStore.closeRecordStore();
        } catch (Exception e) {
        }
        return created;
    }


    /**
     * Writes the current profile name to PROFILES and the profile fields to the store of that
     * name, in the order loadProfile reads them. Nothing is stored when game.musicOn is false.
     * Exceptions are swallowed, so a failed write can leave some records updated and others not.
     */
    public void saveProfile(String profileName, boolean skipState) {
        try {
            if (!game.musicOn) {
                return;
            }
            RecordStore profilesStore = RecordStore.openRecordStore("PROFILES", true);
            // A null or empty name, or a player who is neither signed in nor offline, is saved as
            // DEFAULTUSER, and both stored names are overwritten to match.
            if (profileName == null || profileName.length() == 0 || !GameSettings.getInstance().signedIn && !GameSettings.getInstance().offline) {
                profileName = "DEFAULTUSER";
                GameSettings.getInstance().userName = "DEFAULTUSER";
                GameSettings.getInstance().playerName = "DEFAULTUSER";
            }
            byte[] data = game.assets.toBytes(profileName);
            // PROFILES is kept at exactly one record, which is what loadProfile checks for.
            if (profilesStore.getNumRecords() != 1) {
                profilesStore.closeRecordStore();
                RecordStore.deleteRecordStore("PROFILES");
                profilesStore = RecordStore.openRecordStore("PROFILES", true);
                profilesStore.addRecord(data, 0, data.length);
            } else {
                profilesStore.setRecord(1, data, 0, data.length);
            }
            profilesStore.closeRecordStore();
            // setRecord only replaces existing records, so this store must already hold every
            // record being written; loadProfile creates 42 empty ones before its first save.
            RecordStore profileStore = RecordStore.openRecordStore(profileName, true);
            // One 4-byte buffer is reused for every int field; setRecord stores the bytes at call
            // time, so later writes to the buffer leave earlier records unchanged.
            byte[] intBuffer = new byte[4];
            int k = 1;
            // Names are stored scrambled, and loadProfile unscrambles them.
            data = game.assets.toBytes(game.settings.scramble(GameSettings.getInstance().userName));
            profileStore.setRecord(k++, data, 0, data.length);
            data = game.assets.toBytes(game.settings.scramble(GameSettings.getInstance().playerName));
            profileStore.setRecord(k++, data, 0, data.length);
            // With skipState false the live values are written; the else branch writes defaults in
            // the same record order.
            if (!skipState) {
                game.assets.writeBigEndian(intBuffer, 0, game.nextId, 4);
                profileStore.setRecord(k++, intBuffer, 0, 4);
                game.assets.writeBigEndian(intBuffer, 0, game.cameraX, 4);
                profileStore.setRecord(k++, intBuffer, 0, 4);
                game.assets.writeBigEndian(intBuffer, 0, game.totalScore, 4);
                profileStore.setRecord(k++, intBuffer, 0, 4);
                game.assets.writeBigEndian(intBuffer, 0, game.loaded ? 1L : 0L, 4);
                profileStore.setRecord(k++, intBuffer, 0, 4);
                game.assets.writeBigEndian(intBuffer, 0, game.pendingCount, 4);
                profileStore.setRecord(k++, intBuffer, 0, 4);
                game.assets.writeBigEndian(intBuffer, 0, game.coins, 4);
                profileStore.setRecord(k++, intBuffer, 0, 4);
                game.assets.writeBigEndian(intBuffer, 0, game.selectedIndex, 4);
                profileStore.setRecord(k++, intBuffer, 0, 4);
                for (int i = 0; i < game.animTable.length; i++) {
                    game.assets.writeBigEndian(intBuffer, 0, game.animTable[i][0], 4);
                    profileStore.setRecord(k++, intBuffer, 0, 4);
                }
                for (int i = 0; i < game.channelState.length; i++) {
                    game.assets.writeBigEndian(intBuffer, 0, game.channelState[i], 4);
                    profileStore.setRecord(k++, intBuffer, 0, 4);
                }
                game.assets.writeBigEndian(intBuffer, 0, game.depth, 4);
                profileStore.setRecord(k++, intBuffer, 0, 4);
                for (int i = 0; i < game.channelVolume.length; i++) {
                    game.assets.writeBigEndian(intBuffer, 0, game.channelVolume[i], 4);
                    profileStore.setRecord(k++, intBuffer, 0, 4);
                }
                for (int i = 0; i < game.channelPan.length; i++) {
                    game.assets.writeBigEndian(intBuffer, 0, game.channelPan[i], 4);
                    profileStore.setRecord(k++, intBuffer, 0, 4);
                }
                for (int i = 0; i < game.channelTimers.length; i++) {
                    game.assets.writeBigEndian(intBuffer, 0, game.channelTimers[i], 4);
                    profileStore.setRecord(k++, intBuffer, 0, 4);
                }
                // The board is saved only when hasGameState is not already true. It becomes true
                // in game mode 0 unless levelData is ready and at stage 9.
                if (!game.hasGameState) {
                    game.hasGameState = game.gameMode == 0 ? (game.levelData.ready ? game.levelData.stage != 9 : true) : false;
                    if (game.hasGameState) {
                        try {
                            int stateIndex = 1;
                            RecordStore stateStore = RecordStore.openRecordStore(new StringBuffer().append("GAMESTATE_").append(profileName).toString(), true);
                            // A board store without exactly 39 records is rebuilt with 39 empty
                            // ones, so every setRecord below has a target.
                            if (stateStore.getNumRecords() != 39) {
                                stateStore.closeRecordStore();
                                RecordStore.deleteRecordStore(new StringBuffer().append("GAMESTATE_").append(profileName).toString());
                                stateStore = RecordStore.openRecordStore(new StringBuffer().append("GAMESTATE_").append(profileName).toString(), true);
                                for (int i = 1; i <= 39; i++) {
                                    stateStore.addRecord(null, 0, 0);
                                }
                            }
                            // 9 * 9 * 18 * 4 = 5832 bytes, one 4-byte int per cell element, at the
                            // offsets loadProfile reads back.
                            byte[] gridData = new byte[9 * 9 * 18 * 4];
                            for (int row = 0; row < 9; row++) {
                                for (int col = 0; col < 9; col++) {
                                    for (int cell = 0; cell < game.cellGrid[row][col].length; cell++) {
                                        game.assets.writeBigEndian(gridData, row * 9 * 18 * 4 + (col * 18 + cell) * 4, game.cellGrid[row][col][cell], 4);
                                    }
                                }
                            }
                            stateStore.setRecord(stateIndex++, gridData, 0, gridData.length);
                            game.assets.writeBigEndian(intBuffer, 0, game.cursorCol, 4);
                            stateStore.setRecord(stateIndex++, intBuffer, 0, 4);
                            game.assets.writeBigEndian(intBuffer, 0, game.cursorRow, 4);
                            stateStore.setRecord(stateIndex++, intBuffer, 0, 4);
                            game.assets.writeBigEndian(intBuffer, 0, game.offsetX2, 4);
                            stateStore.setRecord(stateIndex++, intBuffer, 0, 4);
                            game.assets.writeBigEndian(intBuffer, 0, game.offsetY2, 4);
                            stateStore.setRecord(stateIndex++, intBuffer, 0, 4);
                            game.assets.writeBigEndian(intBuffer, 0, game.cursorDirY, 4);
                            stateStore.setRecord(stateIndex++, intBuffer, 0, 4);
                            game.assets.writeBigEndian(intBuffer, 0, game.cursorDirX, 4);
                            stateStore.setRecord(stateIndex++, intBuffer, 0, 4);
                            game.assets.writeBigEndian(intBuffer, 0, game.dirty2 ? 1L : 0L, 4);
                            stateStore.setRecord(stateIndex++, intBuffer, 0, 4);
                            game.assets.writeBigEndian(intBuffer, 0, game.checkPending ? 1L : 0L, 4);
                            stateStore.setRecord(stateIndex++, intBuffer, 0, 4);
                            game.assets.writeBigEndian(intBuffer, 0, game.stateFlag ? 1L : 0L, 4);
                            stateStore.setRecord(stateIndex++, intBuffer, 0, 4);
                            game.assets.writeBigEndian(intBuffer, 0, game.pendingMove ? 1L : 0L, 4);
                            stateStore.setRecord(stateIndex++, intBuffer, 0, 4);
                            game.assets.writeBigEndian(intBuffer, 0, game.comboCount, 4);
                            stateStore.setRecord(stateIndex++, intBuffer, 0, 4);
                            game.assets.writeBigEndian(intBuffer, 0, game.selectedGem, 4);
                            stateStore.setRecord(stateIndex++, intBuffer, 0, 4);
                            game.assets.writeBigEndian(intBuffer, 0, game.freezeTimer, 4);
                            stateStore.setRecord(stateIndex++, intBuffer, 0, 4);
                            game.assets.writeBigEndian(intBuffer, 0, game.strikeCount, 4);
                            stateStore.setRecord(stateIndex++, intBuffer, 0, 4);
                            game.assets.writeBigEndian(intBuffer, 0, game.bonusTimer, 4);
                            stateStore.setRecord(stateIndex++, intBuffer, 0, 4);
                            game.assets.writeBigEndian(intBuffer, 0, game.scoreAccum, 4);
                            stateStore.setRecord(stateIndex++, intBuffer, 0, 4);
                            game.assets.writeBigEndian(intBuffer, 0, game.scoreAccum2, 4);
                            stateStore.setRecord(stateIndex++, intBuffer, 0, 4);
                            game.assets.writeBigEndian(intBuffer, 0, game.pieceCount, 4);
                            stateStore.setRecord(stateIndex++, intBuffer, 0, 4);
                            game.assets.writeBigEndian(intBuffer, 0, game.maxFuel, 4);
                            stateStore.setRecord(stateIndex++, intBuffer, 0, 4);
                            game.assets.writeBigEndian(intBuffer, 0, game.fuel, 4);
                            stateStore.setRecord(stateIndex++, intBuffer, 0, 4);
                            game.assets.writeBigEndian(intBuffer, 0, game.bonusThreshold, 4);
                            stateStore.setRecord(stateIndex++, intBuffer, 0, 4);
                            game.assets.writeBigEndian(intBuffer, 0, game.lives2, 4);
                            stateStore.setRecord(stateIndex++, intBuffer, 0, 4);
                            game.assets.writeBigEndian(intBuffer, 0, game.autoDrop ? 1L : 0L, 4);
                            stateStore.setRecord(stateIndex++, intBuffer, 0, 4);
                            for (int i = 0; i < game.pieceCounts.length; i++) {
                                game.assets.writeBigEndian(intBuffer, 0, game.pieceCounts[i], 4);
                                stateStore.setRecord(stateIndex++, intBuffer, 0, 4);
                            }
                            stateStore.closeRecordStore();
                        } catch (Exception e) {
                            game.hasGameState = false;
                        }
                    }
                }
                // These three records follow the channel records and come last in the profile
                // layout.
                game.assets.writeBigEndian(intBuffer, 0, game.hasGameState ? 1L : 0L, 4);
                profileStore.setRecord(k++, intBuffer, 0, 4);
                game.assets.writeBigEndian(intBuffer, 0, game.checkpoint, 4);
                profileStore.setRecord(k++, intBuffer, 0, 4);
                game.assets.writeBigEndian(intBuffer, 0, game.retries, 4);
                profileStore.setRecord(k++, intBuffer, 0, 4);
            } else {
                // Seven zeros fill records 3 to 9, nextId through selectedIndex. After them come
                // animState values where the full branch writes animTable, then zeros for
                // channelState, depth and channelVolume, the current channelPan, zeros for
                // channelTimers, and zeros for the last three records.
                for (int i = 0; i < 7; i++) {
                    game.assets.writeBigEndian(intBuffer, 0, 0L, 4);
                    profileStore.setRecord(k++, intBuffer, 0, 4);
                }
                for (int i = 0; i < game.animState.length; i++) {
                    game.assets.writeBigEndian(intBuffer, 0, game.animState[i][0], 4);
                    profileStore.setRecord(k++, intBuffer, 0, 4);
                }
                for (int i = 0; i < game.channelState.length; i++) {
                    game.assets.writeBigEndian(intBuffer, 0, 0L, 4);
                    profileStore.setRecord(k++, intBuffer, 0, 4);
                }
                game.assets.writeBigEndian(intBuffer, 0, 0L, 4);
                profileStore.setRecord(k++, intBuffer, 0, 4);
                for (int i = 0; i < game.channelVolume.length; i++) {
                    game.assets.writeBigEndian(intBuffer, 0, 0L, 4);
                    profileStore.setRecord(k++, intBuffer, 0, 4);
                }
                for (int i = 0; i < game.channelPan.length; i++) {
                    game.assets.writeBigEndian(intBuffer, 0, game.channelPan[i], 4);
                    profileStore.setRecord(k++, intBuffer, 0, 4);
                }
                for (int i = 0; i < game.channelTimers.length; i++) {
                    game.assets.writeBigEndian(intBuffer, 0, 0L, 4);
                    profileStore.setRecord(k++, intBuffer, 0, 4);
                }
                game.assets.writeBigEndian(intBuffer, 0, 0L, 4);
                profileStore.setRecord(k++, intBuffer, 0, 4);
                game.assets.writeBigEndian(intBuffer, 0, 0L, 4);
                profileStore.setRecord(k++, intBuffer, 0, 4);
                game.assets.writeBigEndian(intBuffer, 0, 0L, 4);
                profileStore.setRecord(k++, intBuffer, 0, 4);
            }
            profileStore.closeRecordStore();
        } catch (Exception e) {
        }
    }


}
