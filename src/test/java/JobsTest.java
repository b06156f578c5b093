import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.Test;

/** One test a job of the game, through the running MIDlet. */
public class JobsTest {

    /** Starts the game and opens the main menu from the splash. */
    static Phone toMenu(Phone p) {
        p.waitState(4);
        p.press('5');
        p.waitFor(List.class);
        return p;
    }

    static String[] entries(List list) {
        String[] s = new String[list.size()];
        for (int i = 0; i < s.length; i++)
            s[i] = list.getString(i);
        return s;
    }

    @Test
    public void startShowsSplashThenMenu() {
        Phone p = new Phone();
        p.waitState(4);
        assertSame(p.game, p.current());
        assertNotNull(p.game.splashImage);
        p.press('5');
        List menu = (List) p.waitFor(List.class);
        assertArrayEquals(new String[] {"New game", "Settings", "High scores", "Help", "About", "Exit"}, entries(menu));
    }
}
