package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import com.mellato.JewelTowersDeluxe;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;
import org.microemu.app.Main;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * MicroEmulator's headless host with the built jar. The host's start stops at the splash, so a run
 * begins behind it: a MIDlet of the test's own, then xConst() and xCont() as the splash would.
 */
class Host {

    static JewelTowersDeluxe start(int width, int height) {
        Headless.main(arguments(width, height));
        return behindTheSplash();
    }

    // A try in MicroEmulator's window: the same start, then the game behind the splash.
    public static void main(String[] args) {
        Main.main(arguments(360, 640));
        JewelTowersDeluxe midlet = behindTheSplash();
        midlet.xConst();
        midlet.xCont();
    }

    static String[] arguments(int width, int height) {
        // The jar path comes from the midlet.jar system property; the size follows
        // --resizableDevice.
        return new String[] {"--resizableDevice", "" + width, "" + height, System.getProperty("midlet.jar")};
    }

    static JewelTowersDeluxe behindTheSplash() {
        // The thread gets a fresh context before the record stores and the MIDlet are set up.
        // Tests then watch that context to see when the MIDlet has ended.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
        JewelTowersDeluxe midlet = new JewelTowersDeluxe();
        MIDletBridge.setCurrentMIDlet(midlet);
        return midlet;
    }

    // Starts the game behind the splash and waits for its first screen.
    static GameScreen run(int width, int height) {
        JewelTowersDeluxe midlet = start(width, height);
        midlet.xConst();
        midlet.xCont();
        final GameScreen game = GameScreen.getInstance();
        // State 2 alone is not enough; levelData must also exist before tests use it.
        waitFor(() -> game.currentState == 2 && game.levelData != null);
        return game;
    }

    static void waitFor(BooleanSupplier condition) {
        // A condition gets 20 s, polled every 10 ms, before the test fails with "timed out".
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // The deadline is checked only after a false condition, so a condition that comes true
            // late still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static int pixel(Image picture, int x, int y) {
        int[] rgb = new int[1];
        picture.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is dropped so results compare to 0xRRGGBB constants; black reads 0.
        return rgb[0] & 0xFFFFFF;
    }

    static int pixel(ImageLoader picture, int x, int y) {
        return pixel(picture.image, x, y);
    }

    // A pixel of what the host's display shows; -1 before its first paint.
    static int shown(int x, int y) {
        Image display = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
        // -1 matches none of the tests' colours, so waits go on until the first paint.
        return display == null ? -1 : pixel(display, x, y);
    }
}
