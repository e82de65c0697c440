package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * A picture: a resource image, a decoded PNG or a mutable image to draw into.
 */
public class ImageLoader {

    public Image image;

    private ImageLoader(Image image) {
        this.image = image;
    }

    // Throws when the resource is missing or is no image.
    public static ImageLoader load(String path) throws IOException {
        return new ImageLoader(Image.createImage(path));
    }

    public static ImageLoader create(byte[] data, int offset, int length) {
        // Image.createImage throws IllegalArgumentException if the bytes do not decode.
        return new ImageLoader(Image.createImage(data, offset, length));
    }

    public static ImageLoader create(int width, int height) {
        // The result is a mutable image that starts all white and can be drawn into through
        // getSurface.
        return new ImageLoader(Image.createImage(width, height));
    }

    // A drawing surface for this picture, which must be mutable.
    public InputEvent getSurface() {
        InputEvent surface = new InputEvent();
        // Each call gives a new surface. getGraphics throws IllegalStateException on an immutable
        // image.
        surface.graphics = image.getGraphics();
        return surface;
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }
}
