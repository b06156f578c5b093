import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: starts the real MIDlet in MicroEmulator's headless host, with the record store in
 * memory, presses keys for longer than a frame and waits for states and screens.
 */
class Phone {
    MainMidlet midlet;
    ArcadeGame game;
    RecordStoreManager store;

    /** Starts the MIDlet on a new, empty store. */
    Phone() {
        this(null);
    }

    /** Starts the MIDlet again on the store of an earlier run, as a phone does after an exit. */
    Phone(RecordStoreManager keep) {
        EmulatorContext context = new EmulatorContext() {
            DisplayComponent displayComponent = new NoUiDisplayComponent();
            InputMethod inputMethod = new J2SEInputMethod();
            DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public java.io.InputStream getResourceAsStream(String name) {
                // Resources are looked up from the classpath root, where the MIDlet's packed files
                // are.
                return getClass().getResourceAsStream("/" + name);
            }
            public boolean platformRequest(String url) { return false; }
        };
        Common common = new Common(context);
        List params = new ArrayList();
        // The system class loader lets the test see the same classes the MIDlet uses. "--rms
        // memory" keeps the record store in memory for the whole test run.
        params.add("--usesystemclassloader");
        params.add("--rms");
        params.add("memory");
        params.add("MainMidlet");
        params.add("--propertiesjad");
        // The MIDlet's properties come from the built manifest, so tests need a build first.
        params.add("target/classes/META-INF/MANIFEST.MF");
        common.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // Reusing an earlier store is what lets a second Phone find saved games, scores and
        // settings.
        if (keep != null)
            common.setRecordStoreManager(keep);
        store = common.getRecordStoreManager();
        common.initMIDlet(true);
        midlet = (MainMidlet) MIDletBridge.getCurrentMIDlet();
        game = midlet.gameScreen;
    }

    /** Opens the main menu from the splash. */
    Phone toMenu() {
        waitState(4);
        press('5');
        // Written in full because java.util.List is imported here.
        waitFor(javax.microedition.lcdui.List.class);
        return this;
    }

    /** Starts a new game of mode 1, 2 or 3 from the main menu and closes its help popup. */
    Phone play(int mode) {
        choose(midlet.getString(201));
        waitState(8);
        for (int i = 1; i < mode; i++)
            press('6');
        press('5');
        waitState(mode == 3 ? 5 : 1);
        dismiss();
        return this;
    }

    /** Closes a popup Alert, as the player does with its soft key. */
    void dismiss() {
        sleep(300);
        // Only an Alert is closed; any other screen is left as it is.
        if (current() instanceof javax.microedition.lcdui.Alert)
            midlet.display.setCurrent(game);
        sleep(300);
    }

    /** Opens the game's command list with the right soft key and picks an entry. */
    void command(String label) {
        press(-7);
        choose(label);
    }

    /** Answers the popup that the game shows with one of its commands. */
    void answer(javax.microedition.lcdui.Command c) {
        sleep(300);
        // Disaster news may open first and cover the popup the test wants to answer.
        confirmNews();
        game.commandAction(c, waitFor(MenuForm.class));
        sleep(300);
    }

    /** Confirms the disaster news (popup 5) that any turn may bring, as the player does. */
    void confirmNews() {
        Displayable d = current();
        if (d instanceof MenuForm && ((MenuForm) d).menuId == 5) {
            game.commandAction(game.confirmCommand, d);
            sleep(200);
        }
    }

    /** Closes the MIDlet as the phone does, so that the next start finds only its store. */
    void stop() {
        // A MIDlet that already ended through Exit is not destroyed a second time.
        if (MIDletBridge.getCurrentMIDlet() == midlet) {
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
        }
    }

    Displayable current() {
        return midlet.display.getCurrent();
    }

    /** Holds a key down for two frames, as a player does. */
    void press(int keyCode) {
        game.keyPressed(keyCode);
        // 300 ms down covers at least two frames, so the game loop sees the key. The 150 ms after
        // release lets it react.
        sleep(300);
        game.keyReleased(keyCode);
        sleep(150);
    }

    /** Picks the entry with this label on the List that is shown. */
    void choose(String label) {
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) waitFor(javax.microedition.lcdui.List.class);
        int found = -1;
        // If several entries share the label, the last one is picked.
        for (int i = 0; i < list.size(); i++)
            if (list.getString(i).equals(label))
                found = i;
        if (found < 0)
            throw new AssertionError("no entry " + label);
        list.setSelectedIndex(found, true);
        // The main menu list belongs to the MIDlet; every other list sends its commands to the
        // game.
        if (list == midlet.menuList)
            midlet.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list);
        else
            game.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list);
        sleep(300);
    }

    Displayable waitFor(Class type) {
        // Polls for up to about 10 s.
        for (int i = 0; i < 100; i++) {
            if (type.isInstance(current()))
                return current();
            sleep(100);
        }
        throw new AssertionError("no " + type.getName() + " but " + current());
    }

    void waitState(int state) {
        // Waits until both curState and nextState match, so a change of state still in progress
        // does not count. News popups are confirmed meanwhile so they cannot stall the turn.
        for (int i = 0; i < 100 && !(game.curState == state && game.nextState == state); i++) {
            confirmNews();
            sleep(100);
        }
        // After the timeout only curState is checked, so a pending nextState does not fail here.
        if (game.curState != state)
            throw new AssertionError("state " + game.curState + ", not " + state);
    }

    static String text(int id) {
        return ((MainMidlet) MIDletBridge.getCurrentMIDlet()).getString(id);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
