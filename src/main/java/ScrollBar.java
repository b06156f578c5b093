/*
 * Draws a vertical scroll track between two end-cap icons, with a coin marker placed according to
 * position out of max. The track is a white line between two black ones, centred on the cap icon's
 * width. It ignores keys.
 */
import javax.microedition.lcdui.Graphics;

public class ScrollBar extends Widget {
    int height, position, max;
    ArcadeGame canvas;

    public ScrollBar(ArcadeGame canvas, int x, int y, int height, int position, int max) {
        super(x, y, false, false);
        this.canvas = canvas;
        this.height = height;
        this.position = position;
        this.max = max;
    }

    public void draw(Graphics g) {
        // The track length is the total height minus the two cap heights.
        int sbh = height - 2 * canvas.icons[2].getHeight();
        g.setColor(0x000000);
        int zx = (canvas.icons[2].getWidth() - 3) / 2;
        g.drawLine(x + zx, y + canvas.icons[2].getHeight(), x + zx, y + canvas.icons[2].getHeight() + sbh);
        g.drawLine(x + zx + 2, y + canvas.icons[2].getHeight(), x + zx + 2, y + canvas.icons[2].getHeight() + sbh);
        g.setColor(0xFFFFFF);
        g.drawLine(x + zx + 1, y + canvas.icons[2].getHeight(), x + zx + 1, y + canvas.icons[2].getHeight() + sbh);
        g.drawImage(canvas.icons[2], x, y, Graphics.LEFT | Graphics.TOP);
        g.drawImage(canvas.icons[3], x, y + canvas.icons[2].getHeight() + sbh, Graphics.LEFT | Graphics.TOP);
        if (max > 0) {
            // The coin travels over the track length less its own height, so position 5 of max 10
            // puts it halfway down. A max of zero or less skips the marker, which also avoids
            // dividing by zero.
            g.drawImage(canvas.coinIcon, x, y + canvas.icons[2].getHeight() + (sbh - canvas.coinIcon.getHeight()) * position / max, Graphics.LEFT | Graphics.TOP);
        }
    }

    public void onKey(long c) {
    }
}
