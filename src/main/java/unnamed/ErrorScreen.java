package unnamed;

import com.mellato.JewelTowersDeluxe;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Shows the number of the error that ended the game, with a command that ends the MIDlet.
 */
public class ErrorScreen extends Form implements CommandListener {

    private JewelTowersDeluxe midlet;

    public ErrorScreen(JewelTowersDeluxe midlet) {
        super("Error");
        this.midlet = midlet;
    }

    public void show(int code) {
        // The text is the form's first item, which ErrorExitTest reads at index 0.
        append("Error " + code);
        addCommand(new Command("Exit", Command.EXIT, 1));
        setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        // Any command, even a null one, ends the MIDlet.
        midlet.destroyApp(false);
    }
}
