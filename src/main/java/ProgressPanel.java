/*
 * Draws a selectable cell: the model's cell image with a black inset interior, a centred icon,
 * blinking side arrows while selected, and an optional progress bar below. update does nothing, so
 * the look depends on fields set by the constructor or callers and on the widget's timer.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ProgressPanel extends Widget {

    ArcadeGame model;
    Image icon;
    int progress = 0;
    boolean showProgress = false;

    public ProgressPanel(ArcadeGame model, int x, int y, Image icon, int progress, boolean showProgress, boolean visible, boolean active) {
        super(x, y, visible, active);
        this.model = model;
        this.icon = icon;
        this.progress = progress;
        this.showProgress = showProgress;
    }

    public void draw(Graphics g) {
        // The base widget draws first, even when this panel is hidden.
        super.draw(g);
        if (!this.visible) {
            return;
        }
        g.drawImage(this.model.cellImage, this.x, this.y, Graphics.TOP | Graphics.LEFT);
        g.setColor(0);
        g.fillRect(this.x + this.model.margin, this.y + this.model.margin, this.model.cellImage.getWidth() - (this.model.margin * 2), this.model.cellImage.getHeight() - (this.model.margin * 2));
        if (this.icon != null) {
            // The icon is centred using the size of model.cardIcons[0], not its own size.
            g.drawImage(this.icon, this.x + ((this.model.cellImage.getWidth() - this.model.cardIcons[0].getWidth()) / 2), this.y + ((this.model.cellImage.getHeight() - this.model.cardIcons[0].getHeight()) / 2), Graphics.TOP | Graphics.LEFT);
        }
        // timer % 6 below 3 alternates the arrow pair between icons 0/1 and icons 4/5 every three
        // ticks; each arrow sits one pixel inside its edge.
        if (this.selected && (this.timer % 6) < 3) {
            g.drawImage(this.model.icons[0], this.x + 1, this.y + ((this.model.cellImage.getHeight() - this.model.icons[0].getHeight()) / 2), Graphics.TOP | Graphics.RIGHT);
            g.drawImage(this.model.icons[1], (this.x - 1) + this.model.cellImage.getWidth(), this.y + ((this.model.cellImage.getHeight() - this.model.icons[0].getHeight()) / 2), Graphics.TOP | Graphics.LEFT);
        } else if (super.selected) {
            g.drawImage(this.model.icons[4], this.x + 1, this.y + ((this.model.cellImage.getHeight() - this.model.icons[4].getHeight()) / 2), Graphics.TOP | Graphics.RIGHT);
            g.drawImage(this.model.icons[5], (this.x - 1) + this.model.cellImage.getWidth(), this.y + ((this.model.cellImage.getHeight() - this.model.icons[4].getHeight()) / 2), Graphics.TOP | Graphics.LEFT);
        }
        if (this.showProgress) {
            g.setColor(0);
            g.fillRect(this.x, (this.y + this.model.cellImage.getHeight()) - 1, this.model.cellImage.getWidth(), 4);
            // Colour index is 49 - (progress / 2 % 50): progress 0 and 100 both pick 49, and
            // progress 60 picks 19.
            g.setColor(this.model.colorRamp[49 - ((this.progress / 2) % 50)]);
            // The bar fills (width - 2) * progress / 100 pixels inside a 4-pixel black strip that
            // overlaps the cell's bottom row.
            g.fillRect(this.x + 1, this.y + this.model.cellImage.getHeight(), ((this.model.cellImage.getWidth() - 2) * this.progress) / 100, 2);
        }
    }

    public void update(long elapsedTicks) {
    }
}
