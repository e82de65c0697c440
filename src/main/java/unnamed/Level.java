package unnamed;

/**
 * Runs the screens of states 2, 5 and 6, each a row of itemTable: draws the open screen into the
 * game's picture, closes it on fire and leaves the game on the right soft key.
 */
public class Level {

    public boolean done;
    public boolean ready;
    public boolean blocked;
    public int stage;

    private GameScreen game;

    public Level(int item, GameScreen game) {
        this.game = game;
        start(item);
    }

    public void start(int item) {
        stage = item;
        ready = true;
        blocked = true;
        // done set to true makes the next update redraw the screen, and it happens only once per
        // start.
        done = true;
    }

    // Runs once a frame, after the game polled the keys.
    public void update() {
        if (done) {
            Draw font = game.fonts[0];
            int x = game.screenWidth / 2;
            int y = game.screenHeight / 2;
            game.assets.renderBackground(game.screenWidth, game.screenHeight, 0, game.nextScreenSurface);
            // -1 in column 0 means the screen has no title.
            if (game.itemTable[stage][0] != -1) {
                // 1 | 2 centres the text on (x, y): "T1" at 24x16 around (180, 320) starts at
                // (168, 312).
                game.assets.drawText(game.nextScreenSurface, font, x, y, game.labels[game.itemTable[stage][0]], 0, 0, 1 | 2);
            }
            // The result screen shows the score and the rank under its title.
            if (stage == 23) {
                for (int i = 6; i <= 7; i++) {
                    StringBuffer number = new StringBuffer();
                    game.assets.writeNumber(number, game.itemTable[23][i], 0, 0);
                    // Each line sits two font heights lower: centres 352 and 384 for a font 16
                    // high.
                    y += font.height * 2;
                    game.assets.drawText(game.nextScreenSurface, font, x, y, number, 0, 0, 1 | 2);
                }
            }
            done = false;
        }
        int keys = game.assets.keyStateSnapshot;
        // 65536 is the fire bit (key -5): the screen closes.
        if ((keys & 65536) != 0) {
            ready = false;
            blocked = false;
        }
        // 262144 is the right soft key (key -7); ending the loop ends the game.
        if ((keys & 262144) != 0) {
            game.loopRunning = false;
        }
    }
}
