/*
 * Checks the rules of the casino economy, of ship units, of the MIDlet's storage and string tables
 * and of widget focus, each by calling methods directly on a MIDlet started through Phone.
 * game(mode) reaches a running game and stops its thread, so that only the test changes the state
 * between calls. casino() also zeroes the player's casino so that expected numbers can be worked
 * out by hand. Storage tests write through the MIDlet and read the same record store back, some
 * after a restart.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.After;
import org.junit.Test;

/** The rules that the jobs rest on, part by part, in a running MIDlet whose game loop is held. */
public class RulesTest {
    /**
     * Kept in a field so that the After method stops the MIDlet of each test.
     */
    Phone p;

    @After
    public void stop() {
        if (p != null)
            p.stop();
    }

    /** A game of the given mode with its loop stopped, so that a test alone moves it. */
    ArcadeGame game(int mode) {
        p = new Phone().toMenu().play(mode);
        // The pause gives the stopped loop time to end before the test touches the state.
        p.game.stopThread();
        Phone.sleep(300);
        return p.game;
    }

    /** The player's casino of an economy game, with no inhabitants to feed. */
    Casino casino() {
        Casino c = game(3).selectedUnit;
        // Inhabitants, cash and all 13 stock counts start at 0, so that settle shows only what a
        // test sets up; cash can then go negative, as later checks expect.
        c.inhabitants = 0;
        c.cash = 0;
        for (int i = 0; i < 13; i++)
            c.stock[i] = 0;
        return c;
    }

    // Casino

    @Test
    public void settleBuysMarkedGoodsUpToThePriceLimit() {
        Casino c = casino();
        // The average price is read before settling, because the buy price is compared with it.
        int avg = p.game.averagePrice(12);
        c.multiplier = 12;
        c.modes[12] = 2;
        c.ratings[12] = 100;
        // With mode 2 and a price of 0, no seller is found. multiplier is set again before the
        // second call because settle changes it, as the tier test shows.
        c.prices[12] = 0;
        c.settle(true, true, 36, false);
        assertEquals("no seller at a price of 0", 0, c.stock[12]);
        c.multiplier = 12;
        // At twice the average, 25 to 49 units must be bought, and cash must fall by exactly count
        // times price: 30 units at 2 * 10 leave -600.
        c.prices[12] = avg * 2;
        c.settle(true, true, 36, false);
        assertTrue(c.stock[12] >= 25 && c.stock[12] < 50);
        assertEquals(-c.stock[12] * avg * 2, c.cash);
    }

    @Test
    public void settleSellsMarkedGoodsAboveTheStockToKeep() {
        Casino c = casino();
        // Mode 1 marks good 1 for sale. Rating 20 with 110 in stock leaves 100, so the 10 sold
        // each earn 70% of the average; an average of 10 gives a floor of 7 and 70 gold.
        c.modes[1] = 1;
        c.ratings[1] = 20;
        c.stock[1] = 110;
        c.prices[1] = 0;
        int floor = p.game.averagePrice(1) * 70 / 100;
        c.settle(true, true, 36, false);
        assertEquals("sold down to the share of the capacity", 100, c.stock[1]);
        assertEquals(floor * 10, c.cash);
        // A second settle sells nothing, since the stock is already at the share to keep; at three
        // times the average, the test expects nothing to sell.
        c.settle(true, true, 36, false);
        assertEquals(100, c.stock[1]);
        c.stock[1] = 110;
        c.prices[1] = p.game.averagePrice(1) * 3;
        c.settle(true, true, 36, false);
        assertEquals("above the buyers' ceiling nothing sells", 110, c.stock[1]);
        assertEquals(floor * 10, c.cash);
    }

    @Test
    public void inhabitantsGrowAndShrinkByTheNeedsMet() {
        Casino c = casino();
        // With goods 0 and 1 in stock, 100 inhabitants grow by 5% to 105; a last argument of true
        // must stop the growth.
        c.inhabitants = 100;
        c.stock[0] = c.stock[1] = 500;
        c.settle(true, false, 36, false);
        assertEquals("all needs met: grows", 105, c.inhabitants);
        c.inhabitants = 100;
        c.settle(true, false, 36, true);
        assertEquals("locked: no growth", 100, c.inhabitants);
        // The count carries over: 20 food, half of the 40 that 100 inhabitants use, takes 100 to
        // 75, and then nothing met takes 75 to 50. With slots at 7 and only food met, 1000 falls
        // to 985.
        c.stock[0] = 20;
        c.settle(true, false, 36, false);
        assertEquals("food half met", 75, c.inhabitants);
        c.stock[0] = c.stock[1] = 0;
        c.settle(true, false, 36, false);
        assertEquals("nothing met", 50, c.inhabitants);
        c.inhabitants = 1000;
        c.slots = 7;
        c.stock[0] = 500;
        c.settle(true, false, 36, false);
        assertEquals("only food met of seven needs", 985, c.inhabitants);
    }

    @Test
    public void tiersFollowThePeakOfInhabitants() {
        Casino c = casino();
        // 600 inhabitants must give 4 slots, capacity 2000 and multiplier 7; dropping to 10 keeps
        // 4 slots, and 3000 with four goods stocked reaches 7 slots and capacity 12000.
        c.inhabitants = 600;
        c.stock[0] = c.stock[1] = 500;
        c.settle(true, false, 36, false);
        assertEquals(4, c.slots);
        assertEquals(2000, c.capacity);
        assertEquals(7, c.multiplier);
        c.inhabitants = 10;
        c.settle(true, false, 36, false);
        assertEquals(4, c.slots);
        c.inhabitants = 3000;
        c.stock[0] = c.stock[1] = c.stock[2] = c.stock[6] = 2000;
        c.settle(true, false, 36, false);
        assertEquals(7, c.slots);
        assertEquals(12000, c.capacity);
    }

    @Test
    public void casinoSerializeRoundTrip() {
        Casino c = casino();
        c.inhabitants = 321;
        c.stock[5] = 17;
        c.modes[3] = 1;
        // One level of building 9 makes the item levels part of the round trip.
        c.upgradeItem(9);
        Casino copy = new Casino(p.game, (byte) 1, (byte) 1, 3);
        // initItems runs before deserialize, and the copy must then serialize to exactly the same
        // string.
        copy.initItems();
        copy.deserialize(c.serialize());
        assertEquals(c.serialize(), copy.serialize());
        assertEquals(1, copy.getItemLevel((byte) 9));
    }

    // Item, through settle

    @Test
    public void buildingsMakeGoodsWorkUpInputsAndCostUpkeep() {
        game(3);
        Casino c = new Casino(p.game, (byte) 1, (byte) 1, 3);
        // maxTier 5 gives soil-grown goods a yield of 5 * 100 / 7 = 71 percent, so two fishery
        // levels make 2 * 40 * 71 / 100 = 56 food. The mill is a work-up with yield 100 and can
        // make 30, but only 10 grain are in stock.
        c.maxTier = 5;
        c.initItems();
        c.upgradeItem(0);
        c.upgradeItem(0);
        c.upgradeItem(2);
        c.stock[4] = 10;
        c.settle(false, false, 36, false);
        assertEquals("two fisheries on a poor island", 2 * 40 * 71 / 100, c.stock[0]);
        assertEquals("the mill grinds all the grain there is", 10, c.stock[5]);
        assertEquals(0, c.stock[4]);
        // After the builds and one turn, cash must be -(2 * 120 + 60) = -300.
        assertEquals(-(2 * Item.costs[0] + Item.costs[2]), c.cash);
        c.settle(false, false, 36, false);
        assertEquals("no grain, no flour", 10, c.stock[5]);
        c.upgradeItem(1);
        // The farm makes 30 * 71 / 100 = 21 grain, and the mill must grind all of it in the same
        // turn, giving 31 flour.
        c.settle(false, false, 36, false);
        assertEquals("the farm feeds the mill in the same turn", 10 + 30 * 71 / 100, c.stock[5]);
    }

    // Unit

    /** A unit in the middle of harbour 0's water cell, east of its island. */
    Unit unitAtHarbour(ArcadeGame g) {
        // Both coordinates are cell positions times 64, for the 1/64 pixel units: 2 pixels into
        // column 5 and the middle of row 3.
        return new Unit(g, (5 * g.tileSize + 2) * 64, (3 * g.tileSize + g.tileSize / 2) * 64, 500, 3, 90, 180, 40, 3);
    }

    @Test
    public void steerSetsSpeedByTheWindAndStopsAtLand() {
        ArcadeGame g = game(1);
        Unit u = unitAtHarbour(g);
        u.heading = 0;
        // Headings 0, 64 and 128 must give speeds 90, 108 and 42.
        u.steer(0, 2, null);
        assertEquals(90, u.speed);
        u.steer(64, 0, null);
        assertEquals(108, u.speed);
        u.steer(128, 0, null);
        assertEquals(42, u.speed);
        assertTrue(u.moved);
        u.heading = 128;
        int x = u.x;
        // Ten steers at heading 128 must lower x until the unit stops on a cell of row 3 whose
        // value is 13 or more.
        for (int i = 0; i < 10; i++)
            u.steer(128, 2, null);
        assertFalse(u.moved);
        assertTrue(u.x < x);
        assertTrue(g.levelMap[u.x / 64 / g.tileSize + 3 * 30] >= 13);
    }

    @Test
    public void fireNeedsCannonsAndOneShotAtATime() {
        ArcadeGame g = game(1);
        Unit u = unitAtHarbour(g);
        // With the armor it is built with, fire must fail; with 4 it must succeed, aiming the shot
        // at heading + 64. While that shot is out, a second fire must fail.
        assertFalse(u.fire(2));
        u.armor = 4;
        assertTrue(u.fire(2));
        assertEquals((u.heading + 64) % 256, u.shot.heading);
        assertFalse(u.fire(5));
    }

    @Test
    public void shotHitsOnceDamagesAndSinks() {
        ArcadeGame g = game(1);
        Unit a = unitAtHarbour(g);
        Unit t = unitAtHarbour(g);
        a.armor = 10;
        t.armor = 5;
        t.health = 40;
        a.fire(5);
        // The shot is placed on the target so that updateShot hits at once; health 40 must drop to
        // between 31 and 37, and the same shot must not hit again.
        a.shot.pixelX = t.x;
        a.shot.pixelY = t.y;
        assertTrue(a.updateShot(t));
        assertTrue(t.health <= 37 && t.health >= 31);
        assertFalse("a shot hits once", a.updateShot(t));
        for (int i = 0; i < 10; i++)
            a.updateShot(t);
        assertNull(a.shot);
        Casino home = (Casino) g.unitSlots.elementAt(0);
        int ticks = home.ticks;
        // home.ticks is noted so the test can show that sinking adds one tick to the casino in
        // unit slot 0.
        t.health = ArcadeGame.maxHealth[t.typeId] * 15 / 100 + 1;
        a.fire(5);
        a.shot.pixelX = t.x;
        a.shot.pixelY = t.y;
        assertTrue(a.updateShot(t));
        assertEquals("sunk", 0, t.unitId);
        assertEquals(ticks + 1, home.ticks);
    }

    // MainMidlet

    @Test
    public void insertScoreKeepsTheTableSortedAndFull() {
        p = new Phone().toMenu();
        MainMidlet m = p.midlet;
        // A fresh store makes loadHighscores return false. Equal scores must keep their insert
        // order, a full table of five must refuse a lower score, and a higher score must push out
        // the last entry.
        assertFalse(m.loadHighscores(0));
        m.insertScore(50, "a");
        m.insertScore(40, "b");
        m.insertScore(40, "c");
        m.insertScore(60, "d");
        m.insertScore(10, "e");
        assertArrayEquals(new String[] {"d", "a", "b", "c", "e"}, m.itemNames);
        assertFalse("below a full table", m.insertScore(5, "f"));
        assertTrue(m.insertScore(45, "g"));
        assertArrayEquals(new String[] {"d", "a", "g", "b", "c"}, m.itemNames);
        assertArrayEquals(new int[] {60, 50, 45, 40, 40}, m.itemScores);
    }

    @Test
    public void highscoresRoundTripAndBadData() {
        p = new Phone().toMenu();
        MainMidlet m = p.midlet;
        m.loadHighscores(2);
        m.insertScore(12, "Ann");
        m.insertScore(34, "Bob");
        m.saveHighscores(2);
        // The stored form is the count, then name;score pairs, each ending in |, highest first;
        // after loading, unused entries hold empty names.
        assertEquals("2;Bob;34|Ann;12|", m.getSetting("hs2"));
        assertTrue(m.loadHighscores(2));
        assertEquals(2, m.itemCount);
        assertEquals("Ann", m.itemNames[1]);
        assertEquals("", m.itemNames[2]);
        // A score that is not a number must make loadHighscores return false.
        m.putSetting("hs2", "2;Bob;x|", false);
        assertFalse(m.loadHighscores(2));
    }

    @Test
    public void identityAndSettingsAreStoredEncrypted() throws Exception {
        p = new Phone().toMenu();
        p.midlet.deviceKey[3] = 7;
        p.midlet.checksum = 4242;
        p.midlet.saveIdentity();
        p.midlet.putSetting("plain", "visible", true);
        // ISO-8859-1 maps each byte to one character, so indexOf finds the setting's text only if
        // it is stored as plain bytes.
        byte[] raw = p.store.openRecordStore("RSAD8", false).getRecord(1);
        assertEquals(-1, new String(raw, "ISO-8859-1").indexOf("visible"));
        p.stop();
        p = new Phone(p.store);
        assertEquals(7, p.midlet.deviceKey[3]);
        assertEquals(4242, p.midlet.checksum);
        assertEquals("visible", p.midlet.getSetting("plain"));
    }

    static DataInputStream table(String first, String second) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        // head is the offset of the first block: 4 for the count, plus a 2-byte UTF length and a
        // 4-byte offset for each code, plus the code bytes. Two-letter codes give 4 + 12 + 4 = 20.
        int head = 4 + 2 * 6 + first.length() + second.length();
        d.writeInt(2);
        d.writeUTF(first);
        d.writeInt(head);
        d.writeUTF(second);
        // Each block takes 19 bytes: three ints (1, 300, 300) and a UTF length with a five-letter
        // text.
        d.writeInt(head + 4 + 4 + 4 + 2 + 5);
        String[] texts = {"first", "later"};
        for (int i = 0; i < 2; i++) {
            d.writeInt(1);
            d.writeInt(300);
            d.writeInt(300);
            d.writeUTF(texts[i]);
        }
        return new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
    }

    @Test
    public void loadStringsPicksTheLanguageOfThePhone() throws Exception {
        p = new Phone().toMenu();
        String locale = System.getProperty("microedition.locale");
        // The first block must be picked when its code matches the first two letters of
        // microedition.locale, or an empty code when that is unset. When no code matches, the last
        // block is used, and id 4 must still read Sound after the load.
        p.midlet.loadStrings(table(locale == null ? "" : locale.substring(0, 2), "qq"));
        assertEquals("first", p.midlet.getString(300));
        p.midlet.loadStrings(table("qq", "qr"));
        assertEquals("else the last block", "later", p.midlet.getString(300));
        assertEquals("Sound", p.midlet.getString(4));
    }

    @Test
    public void resourcePackFindsItsEntries() {
        p = new Phone().toMenu();
        byte[] map = MainMidlet.getResourceBytes(254);
        // 452 is 2 + 30 * 15: the two leading bytes, 30 and 15, followed by a 30 by 15 grid, which
        // matches the 30 cells per row used to index levelMap.
        assertEquals(452, map.length);
        assertEquals(30, map[0]);
        assertEquals(15, map[1]);
        assertEquals(256, MainMidlet.getResourceBytes(5).length);
        assertNull(MainMidlet.getResourceBytes(77));
        assertEquals(p.game.tileSize, p.midlet.findEntry(22));
        assertEquals(-1, p.midlet.findEntry(4711));
    }

    @Test
    public void truncateNameCutsAtTwelve() {
        p = new Phone().toMenu();
        // Names longer than 12 characters must keep their first 12, and shorter names must come
        // back whole.
        assertEquals("abcdefghijkl", p.midlet.truncateName("abcdefghijklmn"));
        assertEquals("abc", p.midlet.truncateName("abc"));
    }

    // ArcadeGame

    @Test
    public void focusMovesOnlyOverSelectableVisibleWidgets() {
        p = new Phone().toMenu().play(2);
        p.command("Trade");
        p.waitState(3);
        ArcadeGame g = p.game;
        g.stopThread();
        Phone.sleep(300);
        // handleInput takes a bit mask. After 0x40, slot 1 must hold no good and the slider must
        // be hidden, so 4 passes focus over it to the first item panel. After 0x10, another 4 must
        // land on the slider, and only the focused widget may be marked selected.
        g.handleInput(0x40L);
        assertEquals(-1, g.hero.slotTypes[1]);
        assertFalse(g.sliders[0].visible);
        g.handleInput(4L);
        assertSame("the hidden amount slider is passed over", g.itemPanels[0], g.focused);
        g.handleInput(0x10L);
        g.handleInput(4L);
        assertSame(g.sliders[0], g.focused);
        assertTrue(g.sliders[0].selected);
        assertFalse(g.itemPanels[0].selected);
    }
}
