/**
 * One kind of building of a casino's island in the economy mode: each level makes value goods a
 * turn into stock[good], from its input good where it has one, and costs cost gold to build
 * and as upkeep every turn.
 */
public class Item {

    /**
     * Per building: the good it makes, the good it works up (-1 for none), its production stage,
     * its cost and upkeep per level, and its output per level and turn.
     */
    static final int[] goods = {0, 4, 5, 0, 3, 2, 7, 6, 1, 11, 8, 10, 9, 12};
    static final int[] inputs = {-1, -1, 4, 5, -1, 3, -1, 7, -1, -1, -1, 8, 10, -1};
    static final int[] groups = {0, 2, 1, 0, 1, 0, 1, 0, 0, 0, 2, 1, 0, 0};
    static final int[] costs = {120, 40, 60, 80, 60, 150, 80, 300, 80, 400, 100, 80, 200, 800};
    static final int[] values = {40, 30, 30, 30, 30, 20, 30, 15, 40, 10, 20, 20, 20, 5};
    public int level = 0;
    public int itemType;
    public int good;
    public int group;
    public int cost;
    public int value;
    /**
     * Yield in percent: soil-grown goods follow the island's maxTier (7 gives 100), work-ups
     * always yield 100.
     */
    public int yieldPercent;

    public Item(int itemType, int maxTier) {
        this.itemType = itemType;
        this.good = goods[itemType];
        this.group = groups[itemType];
        this.cost = costs[itemType];
        this.value = values[itemType];
        // Integer division: maxTier 5 gives 500 / 7 = 71 percent, maxTier 7 gives exactly 100.
        this.yieldPercent = inputs[itemType] == -1 ? maxTier * 100 / 7 : 100;
    }

    /**
     * The goods made this turn; a work-up makes no more than the stock of its input holds and
     * takes what it used out of that stock.
     */
    public int computeYield(Casino c) {
        // Truncates, so two fishery levels at 71 percent make 2 * 40 * 71 / 100 = 56, not 56.8.
        int made = this.level * this.value * this.yieldPercent / 100;
        int input = inputs[this.itemType];
        if (input != -1) {
            // The output is capped by the input stock, so that stock can never go below zero.
            made = Math.min(made, c.stock[input]);
            c.stock[input] -= made;
        }
        return made;
    }
}
