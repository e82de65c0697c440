/*
 * Shows a full-screen splash image on a black background while a separate thread waits, then hands
 * control back to the midlet. start2 starts that thread and makes the canvas current. paint
 * decodes the image from the midlet's byte array on every call and draws it at a position and
 * anchor derived from digits of the key string. run sleeps for a time parsed from the first
 * decoded string, then calls the midlet's two continuation methods. Failures in decoding or in run
 * destroy the midlet.
 */
package com.mellato;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends Canvas implements Runnable {

    private JewelTowersDeluxe midlet;
    // Constants used for decryption.
    private String key = strings[1];
    private static final String[] strings = {decodeString(stringToChars("")),
        decodeString(stringToChars(""))};

    public SplashCanvas(JewelTowersDeluxe midlet) {
        setFullScreenMode(true);
        this.midlet = midlet;
    }

    public void start2() {
        new Thread(this).start();
        Display.getDisplay(midlet).setCurrent(this);
    }

    protected void paint(Graphics g) {
        g.setColor(0x00000000);
        g.fillRect(0, 0, getWidth(), getHeight());
        int i = 0, j = 0, k = 0;
        Image image;
        // The chained || sets i, j and k only as far as evaluation gets, so drawImage is reached
        // only when every check passes: i and j are the shifted width and height, and k is the
        // shifted digit product used as the anchor.
        if ((image = decodeImage()) == null
                || (i = scale(getWidth())) <= digitValue(key.charAt(digitValue(key.charAt(0))))
                || (j = scale(getHeight())) <= digitValue(key.charAt(digitValue(key.charAt(0))))
                || (k = scale(digitValue(key.charAt(0))
                * digitValue(key.charAt(1))))
                != digitValue(key.charAt(digitValue(key.charAt(3))))) {
            quit();
        } else {
            g.drawImage(image, i, j, k);
        }
    }

    // Shifts the value right by a digit taken from the key.
    private int scale(int value) {
        // Every key character read this way must be a decimal digit, because paint has no catch
        // for the NumberFormatException that digitValue would throw.
        return value >> digitValue(key.charAt(digitValue(key.charAt(digitValue(key.charAt(3))))));
    }

    // Decodes the splash image from the midlet's obfuscated byte data.
    private Image decodeImage() {
        Image image = null;
        try {
            byte[] buffer = midlet.xBbt;
            byte[] decoded = new byte[buffer.length];
            for (int i = 0; i < decoded.length; i++) {
                // Each byte is bit-inverted and reduced by a key digit, and the cast wraps the
                // result into -128..127. A byte is then raised by one when its index modulo one
                // key digit equals another.
                byte b = (byte) (~buffer[i] - digitValue(key.charAt(1)));
                if (i % digitValue(key.charAt(0)) == digitValue(key.charAt(2))) {
                    b++;
                }
                decoded[i] = b;
            }
            image = Image.createImage(decoded, 0, decoded.length);
        } catch (Exception e) {
            // A failure here ends the midlet and returns null, which paint also treats as failure.
            quit();
        }
        return image;
    }

    // Returns the numeric value of a digit character.
    public int digitValue(char s) {
        // Parses a single character, so '7' gives 7 and a non-digit throws NumberFormatException.
        return Integer.parseInt(String.valueOf(s));
    }

    private void quit() {
        midlet.notifyDestroyed();
    }

    public void run() {
        try {
            // A parse failure or an interrupted sleep lands in the catch and ends the midlet.
            Thread.sleep(Long.parseLong(strings[0]));
            midlet.xConst();
            midlet.xCont();

        } catch (Exception e) {
            quit();
        }
    }

    private static char[] stringToChars(String s) {
        char[] cArray = s.toCharArray();
        // Strings shorter than two characters get an extra mask on the first character.
        if (cArray.length < 2) {
            cArray[0] ^= 'G';
        }
        return cArray;
    }

    private static String decodeString(char[] input) {
        int length = input.length;
        for (int i = 0; i < length; i++) {
            // The XOR mask repeats every five indices, and applying it twice restores the input.
            input[i] ^= (char) (i % 5 == 0 ? 'x' : i % 5 == 1 ? '9' : i % 5 == 2
                    ? '\u001a' : i % 5 == 3 ? 'O' : 'G');
        }
        return new String(input);
    }
}
