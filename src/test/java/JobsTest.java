/*
 * Drives the running MIDlet through Phone, one test per job: each test presses keys, picks list
 * entries or sends commands, then asserts on the shown List, Form, Alert or TextBox and on the
 * game's public fields. Each test keeps its Phone in the shared field p, so the After method stops
 * whichever MIDlet is still running when the test ends, even on a failed assertion. Helpers read
 * List entries and Form text, find the island side of the harbour, sink an enemy and force an
 * economy turn. A test that restarts stops the old Phone first and passes its record store to the
 * new one.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test a job of the game (../shared/JOBS.md), through the running MIDlet. */
public class JobsTest {
    /**
     * Tests that restart replace p, so the After method stops only the latest MIDlet.
     */
    Phone p;

    @After
    public void stop() {
        // p is null when a test fails before it starts a Phone; Phone.stop acts only while its
        // MIDlet is the current one, so a Phone that a test already stopped is passed over.
        if (p != null)
            p.stop();
    }

    /**
     * Copies the List labels in display order so that whole menus can be compared with
     * assertArrayEquals.
     */
    static String[] entries(List list) {
        String[] s = new String[list.size()];
        for (int i = 0; i < s.length; i++)
            s[i] = list.getString(i);
        return s;
    }

    /**
     * Joins the text of every Form item with no separator; each item is cast to StringItem, so a
     * Form holding any other item kind throws ClassCastException.
     */
    static String formText(Form f) {
        String s = "";
        for (int i = 0; i < f.size(); i++)
            s += ((StringItem) f.get(i)).getText();
        return s;
    }

    /** The heading (0 east, 64 north) from the ship's harbour cell towards its island. */
    static int landSide(ArcadeGame g) {
        // Turns the ship position from 1/64 pixel units into map cells; the map is read as 30
        // cells per row, so cell (cx, cy) is at index cx + cy * 30.
        int cx = g.hero.x / 64 / g.tileSize, cy = g.hero.y / 64 / g.tileSize;
        // The cell to the east is tested first, then the cell in the row above; the first with a
        // value below 13 gives heading 0 or 64, and if neither has one the result is 128, half a
        // turn from east.
        if (g.levelMap[cx + 1 + cy * 30] < 13)
            return 0;
        if (g.levelMap[cx + (cy - 1) * 30] < 13)
            return 64;
        return 128;
    }

    @Test
    public void job01StartShowsSplashThenMenu() {
        p = new Phone();
        // Waits until both curState and nextState are 4; the game canvas must be shown with its
        // splash image loaded before key 5 opens the main menu.
        p.waitState(4);
        assertSame(p.game, p.current());
        assertNotNull(p.game.splashImage);
        p.press('5');
        List menu = (List) p.waitFor(List.class);
        assertArrayEquals(new String[] {"New game", "Settings", "High scores", "Help", "About", "Exit"}, entries(menu));
    }

    @Test
    public void job02MenuOffersContinueOnlyWithSavedGame() {
        p = new Phone().toMenu();
        // Continue is missing from the menu while nothing is saved; after sendSaveState, key -6
        // leaves the game for a List that starts with Resume.
        assertFalse(java.util.Arrays.asList(entries(p.midlet.menuList)).contains("Continue"));
        p.play(3);
        p.game.sendSaveState();
        p.press(-6);
        List menu = (List) p.waitFor(List.class);
        assertEquals("Resume", menu.getString(0));
        // The old MIDlet is stopped before the new Phone starts on the same store object, which
        // must then offer Continue as the second entry.
        p.stop();
        p = new Phone(p.store).toMenu();
        assertArrayEquals(new String[] {"New game", "Continue", "Settings", "High scores", "Help", "About", "Exit"}, entries(p.midlet.menuList));
    }

    @Test
    public void job03ModeSelectionStartsEachMode() {
        // Each mode gets a fresh Phone on an empty store, and the loop stops it at the end of each
        // pass.
        for (int mode = 1; mode <= 3; mode++) {
            p = new Phone().toMenu();
            p.choose("New game");
            p.waitState(8);
            for (int i = 1; i < mode; i++) {
                // a tap released before the next frame still counts
                p.game.keyPressed('6');
                p.game.keyReleased('6');
                // The pause gives the game loop time to handle each tap before the next one.
                Phone.sleep(400);
            }
            // Label 1 must show string 230 + mode; for mode 2, one tap of 6 gives string 232.
            assertEquals(Phone.text(230 + mode), p.game.labels[1].text);
            p.press('5');
            // Mode 3 settles in state 5 instead of state 1, as Phone.play also expects.
            p.waitState(mode == 3 ? 5 : 1);
            assertEquals(mode, p.game.gameMode);
            p.stop();
        }
    }

    @Test
    public void job04SailingTurnsMovesStopsAtLandAndShowsMap() {
        p = new Phone().toMenu().play(1);
        ArcadeGame g = p.game;
        int land = landSide(g);
        p.press('4');
        // Headings count 256 steps to a full turn; after key 4 the heading must be a nonzero
        // multiple of 32.
        assertTrue("4 turns the ship", g.hero.heading > 0 && g.hero.heading % 32 == 0);
        // Pointing half a turn away from the island, for example 64 becoming 192, puts open water
        // ahead, so one second of sailing must change the position.
        g.hero.heading = (land + 128) % 256;
        int x = g.hero.x, y = g.hero.y;
        Phone.sleep(1000);
        assertTrue("the ship sails on open water", x != g.hero.x || y != g.hero.y);
        g.hero.heading = land;
        // Polls up to 300 times at 100 ms, about 30 seconds, until the moved flag drops; the
        // ship's cell must then hold a value of 13 or more.
        for (int i = 0; i < 300 && g.hero.moved; i++)
            Phone.sleep(100);
        assertFalse("the ship stops at the island", g.hero.moved);
        assertTrue(g.levelMap[g.hero.x / 64 / g.tileSize + g.hero.y / 64 / g.tileSize * 30] >= 13);
        // The first press of key 0 must switch to state 12 and the second must bring back state 1.
        p.press('0');
        p.waitState(12);
        p.press('0');
        p.waitState(1);
    }

    /** Waits for an enemy and hits it with the starboard cannons until it sinks. */
    static void sinkEnemy(Phone p) {
        ArcadeGame g = p.game;
        // Waits up to about a minute for g.enemy to appear.
        for (int i = 0; i < 600 && g.enemy == null; i++)
            Phone.sleep(100);
        Unit e = g.enemy;
        assertNotNull("an enemy ship comes", e);
        // Health is set one point above 15% of the type's maximum, so that a maximum of 200 gives
        // 31; armor and cash are fixed so that the reward can be checked exactly.
        e.health = ArcadeGame.maxHealth[e.typeId] * 15 / 100 + 1;
        e.armor = 3;
        e.cash = 700;
        for (int shot = 0; shot < 8 && e.unitId != 0; shot++) {
            // dir is the heading turned back by 64 steps, a quarter turn. sineTable[(dir + 64) %
            // 256] acts as the cosine of dir, and y is subtracted because screen y grows downward,
            // which places the enemy on the side where the key 9 shots land.
            int dir = (g.hero.heading + 256 - 64) % 256;
            e.x = g.hero.x + 4 * (g.sineTable[(dir + 64) % 256] * 180 / 127);
            e.y = g.hero.y - 4 * (g.sineTable[dir] * 180 / 127);
            p.press('9');
            // Each shot gets 2.5 seconds before the enemy is placed again; the loop stops once
            // unitId is 0, which marks a sunk unit.
            Phone.sleep(2500);
        }
        assertEquals("the enemy is sunk", 0, e.unitId);
        assertTrue(e.healthPercent < 100);
    }

    @Test
    public void job05FightSinksEnemyAndRewardsTheShip() {
        p = new Phone().toMenu().play(1);
        ArcadeGame g = p.game;
        // crew, cannons and gold are read from health, armor and cash; after Sink and state 11,
        // cash must have risen by exactly the enemy's 700 and both other values must be higher.
        int crew = g.hero.health, cannons = g.hero.armor, gold = g.hero.cash;
        sinkEnemy(p);
        p.command("Sink");
        p.waitState(11);
        assertEquals(gold + 700, g.hero.cash);
        assertTrue(g.hero.armor > cannons);
        assertTrue(g.hero.health > crew);
        p.press('5');
        p.waitState(1);
    }

    @Test
    public void job06HarbourTradesSwapsRepairsAndEnds() {
        p = new Phone().toMenu().play(2);
        ArcadeGame g = p.game;
        Casino harbour = g.targetUnit;
        p.command("Trade");
        p.waitState(3);
        // Key 6 must move the cursor to index 1, and key 5 opens state 9, a goods list whose first
        // id is read from choiceIds before key 5 checks that entry.
        p.press('6');
        assertEquals(1, g.cursorIdx);
        p.press('5');
        p.waitState(9);
        int good = ((Integer) g.choiceIds.elementAt(0)).intValue();
        p.press('5');
        assertTrue(g.listItems[0].checked);
        p.command("Back");
        p.waitState(3);
        p.press('6');
        // Back in state 3, key 6 must have put the checked good into cargo slot 1, and key 2 moves
        // focus up to the amount slider.
        assertEquals(good, g.hero.slotTypes[1]);
        p.press('2');
        assertSame(g.sliders[0], g.focused);
        // slotCosts[1] is read as the casino's stock of that good. With the hero's cash at 0, key
        // 6 buys nothing and leaves that stock alone; with the gold back, the same key buys, and
        // cash falls by price times amount, so 3 goods at 20 gold cost 60.
        int gold = g.hero.cash, stock = g.slotCosts[1];
        g.hero.cash = 0;
        p.press('6');
        assertEquals("no gold, no goods", 0, g.hero.slotCounts[1]);
        assertEquals("and the casino keeps its stock", stock, g.slotCosts[1]);
        g.hero.cash = gold;
        p.press('6');
        assertTrue(g.hero.slotCounts[1] > 0);
        assertEquals(gold - harbour.prices[good] * g.hero.slotCounts[1], g.hero.cash);
        p.command("Back");
        p.waitState(1);
        // Health percent is lowered to 80 so that Repair has damage to mend; after the Yes answer,
        // cash must be lower and health higher.
        g.hero.healthPercent = 80;
        gold = g.hero.cash;
        p.command("Repair");
        p.answer(g.yesCommand);
        assertTrue(g.hero.cash < gold);
        assertTrue(g.hero.healthPercent > 80);
        // The Yes answer to End game must lead to a TextBox.
        p.command("End game");
        p.answer(g.yesCommand);
        p.waitFor(TextBox.class);
    }

    @Test
    public void job07HelpShowsTheScreensText() {
        p = new Phone().toMenu().play(1);
        p.command("Help");
        Alert a = (Alert) p.waitFor(Alert.class);
        // The Alert text is strings 275 and 293 joined with nothing between them.
        assertEquals(Phone.text(275) + Phone.text(293), a.getString());
    }

    /** Lets the next turn of the economy mode come at once. */
    static void nextTurn(Phone p) {
        // turns is read first so that the loop can see it change; after 50 checks, about five
        // seconds, the loop gives up without failing, and the popups are closed in either case.
        int turns = p.game.turns;
        p.game.cashTicks = 44;
        for (int i = 0; i < 50 && p.game.turns == turns; i++)
            Phone.sleep(100);
        p.dismiss();
        p.confirmNews();
    }

    @Test
    public void job08EconomyTurnsTradesBuildsAndLevelsUp() throws Exception {
        p = new Phone().toMenu().play(3);
        ArcadeGame g = p.game;
        Casino c = g.selectedUnit;
        nextTurn(p);
        // After one forced turn, labels 2 and 3 must match the casino's inhabitants and cash
        // exactly.
        assertEquals("Feb 1503", g.labels[0].text);
        assertEquals(c.inhabitants + " inhabitants", g.labels[2].text);
        assertEquals(c.cash + " gold", g.labels[3].text);
        // trade settings: buy food up to a good price and keep a share of the stock
        p.command("Market");
        p.waitState(2);
        // Key 8 moves down and key 5 must set modes[0] to 2; after more moves, five presses of 6
        // must leave ratings[0] at 50.
        p.press('8');
        p.press('5');
        assertEquals(2, c.modes[0]);
        p.press('8');
        p.press('8');
        for (int i = 0; i < 10; i++)
            p.press('6');
        p.press('8');
        for (int i = 0; i < 5; i++)
            p.press('6');
        assertEquals(50, c.ratings[0]);
        p.command("Back");
        p.waitState(5);
        int food = c.stock[0], cash = c.cash;
        nextTurn(p);
        // The test takes inhabitants * 40 / 100 as one turn's food use; at 200 inhabitants that is
        // 80, so any stock above food - 80 shows that settle bought food.
        assertTrue("settle bought food", c.stock[0] > food - c.inhabitants * 40 / 100);
        // build a fishery, then pull it down
        p.command("Buildings");
        p.waitState(7);
        // Build on building 0 must raise its level to 1 and take exactly Item.costs[0] from cash;
        // Demolish must bring the level back to 0.
        cash = c.cash;
        p.command("Build");
        p.answer(g.yesCommand);
        assertEquals(1, c.getItemLevel((byte) 0));
        assertEquals(cash - Item.costs[0], c.cash);
        p.command("Demolish");
        assertEquals(0, c.getItemLevel((byte) 0));
        p.command("Back");
        p.waitState(5);
        // enough inhabitants for the next tier
        c.inhabitants = 200;
        nextTurn(p);
        p.waitState(6);
        assertEquals(g.hints[1], g.labels[1].text);
        // Key 2 is pressed on its own thread, so that a press that never returns fails the
        // assertion after the five-second join instead of hanging the whole test.
        Thread up = new Thread() {
            public void run() {
                p.press('2');
            }
        };
        up.start();
        up.join(5000);
        assertFalse("up with nothing to focus returns", up.isAlive());
        p.press('5');
        p.waitState(5);
    }

    @Test
    public void job09GameOverAsksANameAndEntersTheScore() {
        p = new Phone().toMenu().play(3);
        Casino c = p.game.selectedUnit;
        // With all 13 goods emptied, up to 20 turns are forced until the game schedules state 10.
        for (int i = 0; i < 13; i++)
            c.stock[i] = 0;
        for (int i = 0; i < 20 && p.game.nextState != 10; i++)
            nextTurn(p);
        p.waitState(10);
        p.press('5');
        TextBox box = (TextBox) p.waitFor(TextBox.class);
        // startCommand is sent straight to the MIDlet; a two-letter name must be refused with
        // string 23, and a longer name must come first in the Island table.
        box.setString("ab");
        p.midlet.commandAction(p.midlet.startCommand, box);
        Alert refused = (Alert) p.waitFor(Alert.class);
        assertEquals(Phone.text(23), refused.getString());
        box.setString("Tester");
        p.midlet.commandAction(p.midlet.startCommand, box);
        Form scores = (Form) p.waitFor(Form.class);
        assertEquals("High scores Island", scores.getTitle());
        assertTrue(formText(scores).startsWith("1. Tester "));
    }

    @Test
    public void job10SavedGamesComeBackAfterARestart() {
        // Each mode is changed, its state is written down as text, the MIDlet is restarted on the
        // same store, and Continue must give back the same text.
        for (int mode = 1; mode <= 3; mode++) {
            p = new Phone().toMenu().play(mode);
            ArcadeGame g = p.game;
            String saved;
            if (mode == 3) {
                // Mode 3 is not saved with sendSaveState here and relies on the turn that nextTurn
                // forces; it compares turns, total score and the casino's serialized form.
                nextTurn(p);
                saved = g.turns + " " + g.totalScore + " " + g.selectedUnit.serialize();
            } else {
                g.hero.slotTypes[2] = 7;
                g.hero.slotCounts[2] = 9;
                ((Casino) g.unitSlots.elementAt(1)).prices[1] = 99;
                g.sendSaveState();
                saved = g.hero.x + " " + g.hero.y + " " + g.hero.heading + " " + g.hero.slotTypes[2] + " " + g.hero.slotCounts[2];
            }
            p.stop();
            p = new Phone(p.store).toMenu();
            p.choose("Continue");
            g = p.game;
            p.waitState(mode == 3 ? 5 : 1);
            assertEquals(mode, g.gameMode);
            if (mode == 3) {
                assertEquals(saved, g.turns + " " + g.totalScore + " " + g.selectedUnit.serialize());
            } else {
                assertEquals(saved, g.hero.x + " " + g.hero.y + " " + g.hero.heading + " " + g.hero.slotTypes[2] + " " + g.hero.slotCounts[2]);
                // The price at unit slot 1 is set in both modes 1 and 2 but checked only in mode
                // 2.
                if (mode == 2)
                    assertEquals(99, ((Casino) g.unitSlots.elementAt(1)).prices[1]);
            }
            p.stop();
        }
    }

    @Test
    public void job11PauseAndResume() {
        p = new Phone().toMenu().play(2);
        p.command("Trade");
        p.waitState(3);
        // Key -6 must pause from the trade screen, and Resume must return to state 3 with the game
        // canvas shown.
        p.press(-6);
        List menu = (List) p.waitFor(List.class);
        assertEquals("Resume", menu.getString(0));
        p.choose("Resume");
        p.waitState(3);
        assertSame(p.game, p.current());
    }

    @Test
    public void job12SoundSettingIsKept() {
        p = new Phone().toMenu();
        p.choose("Settings");
        Form f = (Form) p.waitFor(Form.class);
        // Item 0 of the settings form is the sound choice, selected at first; clearing it and
        // pressing OK must set firstOption to false, and a new Phone on the same store must read
        // it as false again.
        ChoiceGroup sound = (ChoiceGroup) f.get(0);
        assertTrue(sound.isSelected(0));
        sound.setSelectedIndex(0, false);
        p.midlet.commandAction(p.midlet.okCommand, f);
        p.waitFor(List.class);
        assertFalse(p.midlet.firstOption);
        p.stop();
        p = new Phone(p.store);
        assertFalse(p.midlet.firstOption);
    }

    @Test
    public void job13HighScoreCommandsSwitchTables() {
        p = new Phone().toMenu();
        // A score is written straight into table 1. High scores opens the Sea battle table, whose
        // text is string 296, and tradeScoresCommand must switch to table 1.
        p.midlet.loadHighscores(1);
        p.midlet.insertScore(4321, "Trader");
        p.midlet.saveHighscores(1);
        p.choose("High scores");
        Form f = (Form) p.waitFor(Form.class);
        assertEquals("High scores Sea battle", f.getTitle());
        assertEquals(Phone.text(296), formText(f));
        p.midlet.commandAction(p.midlet.tradeScoresCommand, f);
        // A fixed pause is used instead of waitFor, because a Form is shown both before and after
        // the switch.
        Phone.sleep(300);
        f = (Form) p.current();
        assertEquals("High scores Sea trade", f.getTitle());
        assertEquals("1. Trader 4321\n", formText(f));
        p.midlet.commandAction(p.midlet.backCommand, f);
        p.waitFor(List.class);
    }

    @Test
    public void job14HelpAndAboutForms() {
        p = new Phone().toMenu();
        p.choose("Help");
        Form help = (Form) p.waitFor(Form.class);
        assertEquals(Phone.text(200), formText(help));
        p.midlet.commandAction(p.midlet.backCommand, help);
        p.waitFor(List.class);
        p.choose("About");
        Form about = (Form) p.waitFor(Form.class);
        assertTrue(formText(about).endsWith("Version: 1.0.3"));
        p.midlet.commandAction(p.midlet.backCommand, about);
        p.waitFor(List.class);
    }

    @Test
    public void job15ExitEndsTheMidletAndKeepsItsData() {
        p = new Phone().toMenu();
        p.midlet.loadHighscores(0);
        p.midlet.insertScore(77, "Keeper");
        p.midlet.saveHighscores(0);
        // A score is stored in table 0 and secondOption is cleared before Exit. Exit must clear
        // the game thread and make another MIDlet current, and a new Phone on the kept store must
        // read back both values.
        p.midlet.secondOption = false;
        MainMidlet old = p.midlet;
        p.choose("Exit");
        assertNull(p.game.gameThread);
        assertNotSame(old, MIDletBridge.getCurrentMIDlet());
        p = new Phone(p.store);
        assertFalse(p.midlet.secondOption);
        assertTrue(p.midlet.loadHighscores(0));
        assertEquals("Keeper", p.midlet.itemNames[0]);
    }
}
