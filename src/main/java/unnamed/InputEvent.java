package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A drawing surface: the Graphics of the canvas or of a picture.
 */
public class InputEvent {

    public Graphics graphics;

    public void setColor(int color) {
        graphics.setColor(color);
    }

    public void setClip(int x, int y, int width, int height) {
        // This replaces the previous clip and does not narrow it.
        graphics.setClip(x, y, width, height);
    }

    public void fillRect(int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    public void drawImage(ImageLoader picture, int x, int y, int anchor) {
        graphics.drawImage(picture.image, x, y, anchor);
    }

    // Draws the part of the picture at (srcX, srcY) with its top left corner at (x, y).
    public void drawRegion(ImageLoader picture, int srcX, int srcY, int width, int height, int x, int y) {
        // Transform 0 means no mirroring; mirrored frames are drawn from a separate mirrored
        // picture.
        graphics.drawRegion(picture.image, srcX, srcY, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
