import javax.microedition.lcdui.Graphics;

/**
 * Something drawn on the sea at a position in 1/64 pixel units.
 */
public abstract class Positioned {
    /**
     * Divide by 64 for pixels, as in x / 64 / tileSize.
     */
    public int x, y;

    public Positioned(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public abstract void draw(Graphics g, int x, int y);
}
