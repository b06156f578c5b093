/*
 * Draws a check box with a text label beside it, and flips its checked state on one key code. The
 * label's position comes from the box image width and the canvas text raise, so setPosition has to
 * move the label along with the box. When the item is selected, arrow markers blink around the box
 * and the label.
 */
import javax.microedition.lcdui.Graphics;

public class CheckItem extends Widget {
    ScrollText label;
    public boolean checked = false;
    int width;
    ArcadeGame canvas;

    public CheckItem(ArcadeGame canvas, String text, int x, int y, int width, int color, boolean checked, boolean selectable, boolean focused) {
        super(x, y, selectable, focused);
        this.canvas = canvas;
        this.width = width;
        this.checked = checked;
        // The label sits right of the box image and is raised by textRaise, as ScrollText draws.
        label = new ScrollText(canvas, text, x + canvas.checkBoxImages[0].getWidth() + 2, y - canvas.textRaise, width - (canvas.checkBoxImages[0].getWidth() + 1), color, Graphics.LEFT | Graphics.TOP, false);
    }

    public void draw(Graphics g) {
        super.draw(g);
        if (!visible)
            return;
        // The empty box is always drawn, one pixel above y. The tick image at index 1 is drawn
        // over it only when checked is true.
        g.drawImage(canvas.checkBoxImages[0], x, y - 1, Graphics.LEFT | Graphics.TOP);
        if (checked) {
            g.drawImage(canvas.checkBoxImages[1], x, y - 1, Graphics.LEFT | Graphics.TOP);
        }
        label.draw(g);
        // timer % 6 < 3 swaps the marker pair every three ticks: timer 0–2 shows icons 0 and 1,
        // and timer 3–5 shows icons 4 and 5.
        if (selected && timer % 6 < 3) {
            g.drawImage(canvas.icons[0], x - canvas.icons[0].getWidth(), y, Graphics.LEFT | Graphics.TOP);
            // The right marker follows the label's visible width, capped at its maxWidth, so a
            // long scrolling label cannot push the marker past the item.
            g.drawImage(canvas.icons[1], canvas.checkBoxImages[0].getWidth() + Math.min(label.maxWidth, label.textWidth) + x + 2, y, Graphics.LEFT | Graphics.TOP);
        } else if (selected) {
            g.drawImage(canvas.icons[4], x - canvas.icons[4].getWidth(), y, Graphics.LEFT | Graphics.TOP);
            g.drawImage(canvas.icons[5], canvas.checkBoxImages[0].getWidth() + Math.min(label.maxWidth, label.textWidth) + x + 2, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    public void onKey(long c) {
        // Key code 32 toggles the state. Every other code is ignored.
        if (c == 32L) {
            checked = !checked;
        }
    }
    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        // Uses the same offsets as the constructor so the label stays aligned with the box.
        label.x = x + canvas.checkBoxImages[0].getWidth() + 2;
        label.y = y - canvas.textRaise;
    }
}
