import javax.microedition.lcdui.Graphics;

/**
 * Base of the screen widgets: a position, visibility, focus and a frame timer for blinking.
 */
public class Widget {
    public int x, y;
    public boolean visible = true;
    public boolean selectable;
    public boolean selected;
    public int timer;

    public Widget(int x, int y, boolean selected, boolean selectable) {
        this.x = x;
        this.y = y;
        this.selected = selected;
        this.selectable = selectable;
    }

    public void draw(Graphics g) {
        // Counts one step per draw call, so blinking follows the frames drawn.
        timer++;
    }

    /**
     * Ignores every key; widgets that take input need their own version.
     */
    public void onKey(long c) {
    }
}
