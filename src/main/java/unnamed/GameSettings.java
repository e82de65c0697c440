package unnamed;

/**
 * The user's settings: who plays, and whether the user is signed in.
 */
public class GameSettings {

    public int ticks;
    /**
     * This is also the name of the default profile's record and store.
     */
    public String userName = "DEFAULTUSER";
    public String playerName = "DEFAULTUSER";
    public String userId = "";
    public String currentProfile;
    public boolean userChanged;
    public boolean signedIn;
    public boolean offline;

    private static GameSettings instance;

    private GameSettings() {
    }

    public static GameSettings getInstance() {
        if (instance == null) {
            instance = new GameSettings();
        }
        return instance;
    }

    // Flips the low bits of each char; the result stays within 8 bits, and scrambling twice gives
    // the name back.
    public String scramble(String name) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < name.length(); i++) {
            // Only chars 0 to 255 survive the round trip, because the mask drops higher bits. For
            // example, 'A' (65) becomes 'k' (107).
            result.append((char) ((name.charAt(i) ^ 0x2A) & 255));
        }
        return result.toString();
    }

    public String unscramble(String name) {
        // XOR with the same value is its own inverse.
        return scramble(name);
    }
}
