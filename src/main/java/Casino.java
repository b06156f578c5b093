/*
 * Holds one settlement's economy: stock, prices, ratings and trade modes for 13 goods, 14 levelled
 * items, and an inhabitant count whose peak picks a tier of slots, capacity and multiplier. settle
 * runs one turn in a fixed order: optional buying, a chance of stock growth in game mode 2, item
 * yields, optional selling, and consumption through the slots. It then caps stock, changes the
 * population, updates the tier and adds the turn's cashFlow to cash. serialize and deserialize
 * share one semicolon-separated field order and index all 14 items, so initItems must run first.
 */
import java.util.Vector;

/**
 * Economy state for one round: stock, prices and ratings per 13 goods, with inhabitants that grow
 * or shrink from how well slots are filled.
 */
public class Casino {

    /**
     * Maps slot positions to goods; only the first slots entries are used.
     */
    public static final int[] slotIndices = {0, 1, 2, 6, 9, 11, 12};
    /**
     * Peak-inhabitant tier boundaries; settle reads only the first four, e.g. a peak of 700 lies
     * below thresholds[2] and gives the 4-slot tier.
     */
    public static final int[] thresholds = {150, 500, 1000, 2500, 5000, 10000, 20000, 50000};
    /**
     * Average of the allocations over the active slots, recomputed by settle.
     */
    public int overallRate = 0;
    /**
     * Per-good stock ceiling and the base of the buy and sell amounts; set by the tier step of
     * settle.
     */
    public int capacity = 500;
    /**
     * Net money change of the last settle: purchases and item costs subtract, sales and slot
     * consumption add; reset at the start of settle and added to cash at its end.
     */
    public int cashFlow = 0;
    public int multiplier = 1;
    int id;
    int inhabitants;
    int peakInhabitants = 0;
    int slots;
    int ticks = 0;
    int cellX;
    int cellY;
    int reserve;
    int posX, posY;
    int bonus;
    int cash;
    int maxTier;
    /**
     * Indexed by good, 0 to 12; slotIndices maps slots onto these entries.
     */
    int[] stock = new int[13];
    int[] prices = null;
    /**
     * Reference price per good: it sets the starting prices, the off-island price bounds and the
     * slot revenue per unit.
     */
    int[] baseValues = {12, 7, 22, 6, 2, 3, 69, 12, 16, 31, 9, 63, 171};
    /**
     * Percent of capacity per good that settle treats as the target stock: own-island buying fills
     * up to it, and own-island selling only sells above it.
     */
    int[] ratings = new int[13];
    /**
     * Coverage percent per slot from the last settle, capped at 100; entries at or beyond slots
     * keep old values and are not read.
     */
    int[] allocations = {100, 100, 0, 0, 0, 0, 0};
    /**
     * Percent of inhabitants each slot demands per turn, e.g. 200 inhabitants want 80 units of
     * slot 0's good.
     */
    int[] targetShares = {40, 40, 20, 10, 5, 8, 1};
    /**
     * Per-good trade mode on the own island: 2 buys toward the rating target, 1 sells the surplus,
     * and other values do neither.
     */
    byte[] modes = new byte[13];
    Vector items = new Vector();
    ArcadeGame model;

    public Casino(ArcadeGame model, byte cellX, byte cellY, int id) {
        this.model = model;
        this.cellX = cellX;
        this.cellY = cellY;
        this.id = id;
        this.slots = 2;
        if (MainMidlet.random(2) == 0) {
            this.maxTier = 7;
        } else {
            this.maxTier = 5;
        }
        this.prices = new int[13];
        for (int i = 0; i < this.prices.length; i++) {
            // Prices start at 80 to 119 percent of the base value in game mode 2, otherwise 90 to
            // 109 percent.
            this.prices[i] = (this.baseValues[i] * ((model.gameMode == 2 ? 80 : 90) + MainMidlet.random(model.gameMode == 2 ? 40 : 20))) / 100;
        }
        if (model.gameMode == 2) {
            for (int i2 = 0; i2 < 13; i2++) {
                // randomBelow depends only on the clock, so goods filled within the same
                // millisecond get the same fraction of their 200 minus base range; a fraction of
                // 0.5 gives good 0 a stock of 94.
                this.stock[i2] = randomBelow(200 - this.baseValues[i2]);
                if (i2 == 12) {
                    // Good 12 has base 171, so its value is at most 28 before tripling.
                    this.stock[i2] = this.stock[i2] * 3;
                }
            }
        }
        this.peakInhabitants = 0;
    }

    /**
     * Must run before serialize, deserialize or any item accessor, which all read items by index 0
     * to 13.
     */
    public void initItems() {
        for (int i = 0; i < 14; i++) {
            this.items.addElement(new Item(i, this.maxTier));
        }
    }

    /**
     * Field order: cash, inhabitants, peak, maxTier, slots, multiplier, capacity, then 13 stock,
     * 13 prices, 13 ratings, 13 modes, 7 allocations and 14 item levels. That makes 80 values,
     * each followed by a semicolon; deserialize reads the same order, so both must change
     * together.
     */
    public String serialize() {
        String data = "" + this.cash + ";" + this.inhabitants + ";" + this.peakInhabitants + ";" + this.maxTier + ";" + this.slots + ";" + this.multiplier + ";" + this.capacity + ";";
        for (int i = 0; i < this.stock.length; i++) {
            data = data + this.stock[i] + ";";
        }
        for (int i2 = 0; i2 < this.prices.length; i2++) {
            data = data + this.prices[i2] + ";";
        }
        for (int i3 = 0; i3 < this.ratings.length; i3++) {
            data = data + this.ratings[i3] + ";";
        }
        for (int i4 = 0; i4 < this.modes.length; i4++) {
            data = data + this.modes[i4] + ";";
        }
        for (int i5 = 0; i5 < this.allocations.length; i5++) {
            data = data + this.allocations[i5] + ";";
        }
        for (int i6 = 0; i6 < 14; i6++) {
            data = data + ((Item) this.items.elementAt(i6)).level + ";";
        }
        return data;
    }

    /**
     * Parses the text before the first semicolon; with no semicolon, indexOf gives -1 and
     * substring throws, and a non-numeric piece throws NumberFormatException.
     */
    public int parseFirstInt(String data) {
        return Integer.valueOf(data.substring(0, data.indexOf(";"))).intValue();
    }

    /**
     * Each step parses the head value and cuts past its semicolon; the arrays are filled in place,
     * so prices must exist from the constructor and items from initItems.
     */
    public void deserialize(String data) {
        this.cash = parseFirstInt(data);
        String remaining = data.substring(data.indexOf(";") + 1);
        this.inhabitants = parseFirstInt(remaining);
        String remaining2 = remaining.substring(remaining.indexOf(";") + 1);
        this.peakInhabitants = parseFirstInt(remaining2);
        String remaining3 = remaining2.substring(remaining2.indexOf(";") + 1);
        this.maxTier = parseFirstInt(remaining3);
        String remaining4 = remaining3.substring(remaining3.indexOf(";") + 1);
        this.slots = parseFirstInt(remaining4);
        String remaining5 = remaining4.substring(remaining4.indexOf(";") + 1);
        this.multiplier = parseFirstInt(remaining5);
        String remaining6 = remaining5.substring(remaining5.indexOf(";") + 1);
        this.capacity = parseFirstInt(remaining6);
        String remaining7 = remaining6.substring(remaining6.indexOf(";") + 1);
        for (int i = 0; i < this.stock.length; i++) {
            this.stock[i] = parseFirstInt(remaining7);
            remaining7 = remaining7.substring(remaining7.indexOf(";") + 1);
        }
        for (int i2 = 0; i2 < this.prices.length; i2++) {
            this.prices[i2] = parseFirstInt(remaining7);
            remaining7 = remaining7.substring(remaining7.indexOf(";") + 1);
        }
        for (int i3 = 0; i3 < this.ratings.length; i3++) {
            this.ratings[i3] = parseFirstInt(remaining7);
            remaining7 = remaining7.substring(remaining7.indexOf(";") + 1);
        }
        for (int i4 = 0; i4 < this.modes.length; i4++) {
            this.modes[i4] = (byte) parseFirstInt(remaining7);
            remaining7 = remaining7.substring(remaining7.indexOf(";") + 1);
        }
        for (int i5 = 0; i5 < this.allocations.length; i5++) {
            this.allocations[i5] = parseFirstInt(remaining7);
            remaining7 = remaining7.substring(remaining7.indexOf(";") + 1);
        }
        for (int i6 = 0; i6 < 14; i6++) {
            ((Item) this.items.elementAt(i6)).level = parseFirstInt(remaining7);
            remaining7 = remaining7.substring(remaining7.indexOf(";") + 1);
        }
    }

    public void randomizeStock() {
        for (int i = 0; i < 13; i++) {
            this.stock[i] = MainMidlet.random(30);
        }
    }

    /**
     * Raises the level with no upper bound and returns the item so the caller can read it.
     */
    public Item upgradeItem(int index) {
        Item item = (Item) this.items.elementAt(index);
        item.level++;
        return item;
    }

    public void downgradeItem(int index) {
        ((Item) this.items.elementAt(index)).level = Math.max(0, ((Item) this.items.elementAt(index)).level - 1);
    }

    public int getItemYield(int index) {
        return ((Item) this.items.elementAt(index)).yieldPercent;
    }

    public int getItemLevel(byte index) {
        return ((Item) this.items.elementAt(index)).level;
    }

    // Time-seeded pseudo-random value in [0, bound)
    public int randomBelow(int bound) {
        // Bits 16 to 31 of a linear step on the current time give 0 to 65535, scaled to the bound;
        // e.g. 32768 with bound 20 yields 10, and a bound of 0 yields 0.
        return (int) (((System.currentTimeMillis() * 1091289595L + 2542161L) >> 16 & 0xffffL) * bound / 65536L);
    }

    /**
     * ownIsland chooses between mode-driven trade against average prices and open-market trade
     * that moves prices; trading enables both trading phases; turn sets the payout recovery;
     * locked blocks population growth.
     */
    public void settle(boolean ownIsland, boolean trading, int turn, boolean locked) {
        this.cashFlow = 0;
        if (trading) {
            // Covers all 13 goods when no unit is selected, otherwise only the first multiplier +
            // 1 goods.
            for (int i = 0; i < (this.model.selectedUnit == null ? 13 : this.model.selectedUnit.multiplier + 1); i++) {
                // The base purchase is 5 to 10 percent of capacity, e.g. 25 plus 0 to 24 at
                // capacity 500.
                int additional = ((this.capacity / 20) + randomBelow(this.capacity / 20));
                int success = 100;
                if (ownIsland) {
                    // On the own island, only mode-2 entries whose rating share of the capacity
                    // exceeds the stock receive more.
                    if (this.modes[i] != 2 || ((this.ratings[i] * this.capacity) / 100) <= this.stock[i]) {
                        success = 0;
                    } else {
                        // When this limit, 100 to 119 percent of the average, exceeds the own
                        // price, success drops by 6 per unit of difference: a limit of 22 over a
                        // price of 20 leaves 88 percent of the base amount, still capped at the
                        // gap to the target.
                        int effectiveLimit = (this.model.averagePrice(i) * (100 + randomBelow(20))) / 100;
                        if (effectiveLimit > this.prices[i]) {
                            success -= Math.min(100, (effectiveLimit - this.prices[i]) * 6);
                        }
                        int added = Math.min(Math.max(0, ((this.ratings[i] * this.capacity) / 100) - this.stock[i]), (additional * success) / 100);
                        additional = added;
                    }
                }
                // Own-island buys need mode 2 and positive success, while off the island every
                // looped good is bought; the cost is charged at the current price.
                if ((this.modes[i] == 2 && success > 0) || !ownIsland) {
                    this.stock[i] += additional;
                    this.cashFlow -= additional * this.prices[i];
                    int newLimit = this.prices[i] + MainMidlet.random(3);
                    if (!ownIsland) {
                        // On other islands, prices rise by up to 2 but are capped at 120 or 140
                        // percent of the base.
                        this.prices[i] = Math.min((this.baseValues[i] * (this.model.gameMode == 3 ? 120 : 140)) / 100, newLimit);
                    }
                }
            }
        }
        // randomBelow(10) below 2 is a 20 percent chance, and growth rounds down, e.g. 50 becomes
        // 55 but 9 stays 9.
        if (this.model.gameMode == 2 && randomBelow(10) < 2) {
            for (int i2 = 0; i2 < 13; i2++) {
                this.stock[i2] = (this.stock[i2] * 110) / 100;
            }
        }
        // Items are applied from group 4 down to 0, so higher groups feed stock before lower ones.
        for (int level = 4; level >= 0; level--) {
            for (int i3 = 0; i3 < this.items.size(); i3++) {
                Item entry = (Item) this.items.elementAt(i3);
                if (entry.group == level && entry.level > 0) {
                    // Each active item adds its computed yield to its good and charges its cost
                    // times its level.
                    this.stock[entry.good] += entry.computeYield(this);
                    this.cashFlow -= entry.cost * entry.level;
                }
            }
        }
        if (trading) {
            for (int i5 = 0; i5 < (this.model.selectedUnit == null ? 13 : this.model.selectedUnit.multiplier + 1); i5++) {
                // Own-island sales start from a fixed 10 percent of capacity, open-market sales
                // from the same 5 to 10 percent as buying.
                int additional2 = ownIsland ? this.capacity / 10 : (this.capacity / 20) + randomBelow(this.capacity / 20);
                int success2 = 100;
                if (ownIsland && this.modes[i5] == 1) {
                    int ceiling = (this.model.averagePrice(i5) * (100 + randomBelow(30))) / 100;
                    // Example: with an average of 100 and a random of 0, the ceiling is 100 and
                    // the floor 70, so a price of 85 gives (30 - 15) * 100 / 30 = 50 and half of
                    // the 50 units, 25, may sell.
                    int floor = (this.model.averagePrice(i5) * 70) / 100;
                    int range = ceiling - floor;
                    // Scales the amount by where the limit sits in the floor-to-ceiling range, and
                    // above the ceiling nothing sells; a zero range divides by zero.
                    int scaled = Math.max(0, additional2 * ((range - (this.prices[i5] - floor)) * 100 / range) / 100);
                    // Sales are also limited to the stock above the rating target, and the revenue
                    // is booked at the floor price, not the own price.
                    additional2 = Math.min(Math.max(0, this.stock[i5] - ((this.capacity * this.ratings[i5]) / 100)), scaled);
                    this.cashFlow += floor * additional2;
                }
                // success2 stays 100, so own-island sales depend on mode 1 alone.
                if ((this.modes[i5] == 1 && success2 > 0) || !ownIsland) {
                    this.stock[i5] = Math.max(this.stock[i5] - additional2, 0);
                    int newLimit2 = this.prices[i5] - MainMidlet.random(3);
                    if (!ownIsland) {
                        // On other islands, prices fall by up to 2 but not below 80 or 60 percent
                        // of the base.
                        this.prices[i5] = Math.max((this.baseValues[i5] * (this.model.gameMode == 3 ? 80 : 60)) / 100, newLimit2);
                    }
                }
            }
        }
        // Recovery ranges up to 7 percent and is negative for turns below 36, which raises payouts.
        int recovery = Math.min(7, (-3) + (turn / 12));
        // E.g. turn 0 gives -3, so good 0 pays 12 * 103 / 100 = 12 per unit; turn 60 gives 2, and
        // from turn 120 on it stays at 7.
        for (int i6 = 0; i6 < this.slots; i6++) {
            // Coverage is stock over demand, where demand is inhabitants times the slot's share:
            // 200 inhabitants with share 40 give demand 80, and a stock of 60 gives 75. With no
            // inhabitants the demand floors at 1, so any stock counts as full.
            this.allocations[i6] = Math.min(100, (this.stock[slotIndices[i6]] * 100) / Math.max(1, (this.inhabitants * this.targetShares[i6]) / 100));
            // Consumes the smaller of demand and stock, e.g. 60 of 80, and each unit pays the base
            // value adjusted by recovery.
            int allocation = Math.min((this.inhabitants * this.targetShares[i6]) / 100, this.stock[slotIndices[i6]]);
            this.cashFlow += allocation * ((this.baseValues[slotIndices[i6]] * (100 - recovery)) / 100);
            this.stock[slotIndices[i6]] -= allocation;
        }
        for (int i8 = 0; i8 < 13; i8++) {
            // Capping after consumption discards any surplus above capacity for all 13 goods.
            this.stock[i8] = Math.min(this.capacity, this.stock[i8]);
        }
        this.overallRate = 0;
        // status stays 1 only when slot 0 is fully covered and no active slot is at 0.
        int status = 1;
        for (int i9 = 0; i9 < this.slots; i9++) {
            this.overallRate += this.allocations[i9];
            if (this.allocations[i9] == 0 || this.allocations[0] < 100) {
                status = 0;
            }
        }
        this.overallRate /= Math.max(1, this.slots);
        // At a rate of 20 or more the population shrinks when slot 0 is short, holds when another
        // slot is empty or locked is set, and grows otherwise.
        if (this.overallRate >= 20) {
            if (status == 0 || locked) {
                if (this.allocations[0] < 100) {
                    // Inhabitants shrink by 50 percent plus half the slot-0 coverage, e.g. 80
                    // coverage keeps 90 percent.
                    this.inhabitants = (this.inhabitants * (50 + (this.allocations[0] / 2))) / 100;
                }
            } else {
                // Growth runs from 0 to 5 percent as the rate rises above 20, with at least one
                // more inhabitant, so a population of 0 can still start; a rate of 60 turns 1000
                // into 1025.
                this.inhabitants = Math.max((this.inhabitants * (10000 + (((this.overallRate - 20) * 500) / 80))) / 10000, this.inhabitants + 1);
            }
        } else if (this.allocations[0] < 100) {
            // Keeps 67 percent plus a third of the slot-0 coverage, e.g. 67 percent when slot 0
            // gets nothing.
            this.inhabitants = (this.inhabitants * (67 + (this.allocations[0] / 3))) / 100;
        } else {
            // Reached with slot 0 full but a rate under 20; it keeps 95 to under 100 percent, e.g.
            // with 7 slots and only slot 0 covered the rate is 14, which keeps 98.5 percent.
            this.inhabitants = (this.inhabitants * (9500 + ((this.overallRate * 500) / 20))) / 10000;
        }
        this.peakInhabitants = Math.max(this.inhabitants, this.peakInhabitants);
        // Tier follows peak inhabitants, so a later loss of inhabitants never lowers slots, capacity
        // or multiplier.
        if (this.peakInhabitants < thresholds[0]) {
            this.slots = 2;
            this.capacity = 500;
            this.multiplier = 1;
        } else if (this.peakInhabitants < thresholds[1]) {
            this.slots = 3;
            this.capacity = 1000;
            this.multiplier = 5;
        } else if (this.peakInhabitants < thresholds[2]) {
            this.slots = 4;
            this.capacity = 2000;
            this.multiplier = 7;
        } else if (this.peakInhabitants < thresholds[3]) {
            this.slots = 5;
            this.capacity = 5000;
            this.multiplier = 10;
        } else {
            this.slots = 7;
            this.capacity = 12000;
            this.multiplier = 12;
        }
        // Within settle, cash changes only here, by the whole turn's net flow.
        this.cash += this.cashFlow;
    }
}
