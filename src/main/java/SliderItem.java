/*
 * Draws a labelled option that is a slider, or only a label when maxValue is -1. The coin thumb
 * sits along the bar in proportion to value between minValue and maxValue. Key codes 64 and 16
 * move value up or down by a tenth of maxValue, at least 1, clamped to the range. setValue keeps
 * the optional value label in step with value.
 */
import javax.microedition.lcdui.Graphics;

public class SliderItem extends Widget {
    int minValue, maxValue, width;
    public int value;
    int barWidth, barX;
    ScrollText minLabel, valueLabel;
    boolean showValue = false;
    ArcadeGame canvas;

    public SliderItem(ArcadeGame canvas, String text, int x, int y, int width, int color, int barWidth, int value, int maxValue, boolean selectable, boolean focused) {
        super(x, y, selectable, focused);
        this.canvas = canvas;
        // The label gets the width left of the bar, less one marker icon.
        minLabel = new ScrollText(canvas, text, x + 1, y, width - barWidth - canvas.icons[0].getWidth(), color, Graphics.LEFT | Graphics.TOP, focused);
        this.barWidth = barWidth;
        this.value = value;
        this.maxValue = maxValue;
        this.width = width;
        // The bar is right-aligned within the item's width.
        barX = x + width - barWidth;
        valueLabel = new ScrollText(canvas, "" + value, x, y, 30, 0xFFFFFF, Graphics.HCENTER | Graphics.TOP, false);
    }
    public void draw(Graphics g) {
        // Drawing errors are caught and printed along with the range size; a zero range reaching
        // the divisions below is one such error.
        try {
            super.draw(g);
            if (!visible)
                return;
            minLabel.draw(g);
            int hbw = 0;
            if (maxValue != -1) {// slider
                g.setColor(0x000000);
                // yy centres the three-pixel-high bar on the icon's height.
                int yy = (canvas.icons[0].getHeight() - 3) / 2;
                g.drawLine(barX + 1, y + yy, barX + barWidth - 2, y + yy);
                g.drawLine(barX + 1, y + yy + 2, barX + barWidth - 2, y + yy + 2);
                g.setColor(0xFFFFFF);
                g.drawLine(barX + 1, y + yy + 1, barX + barWidth - 2, y + yy + 1);
                // hbw is the travel left after the two end icons and the coin. Value 50 in 0..100
                // with an hbw of 40 puts the coin 20 pixels past the left icon.
                hbw = barWidth - 2 * canvas.icons[0].getWidth() - canvas.coinIcon.getWidth();
                g.drawImage(canvas.coinIcon, barX + canvas.icons[0].getWidth() + hbw * (value - minValue) / (maxValue - minValue), y, Graphics.LEFT | Graphics.TOP);
                g.drawImage(canvas.icons[0], barX, y, Graphics.LEFT | Graphics.TOP);
                g.drawImage(canvas.icons[1], x + width - canvas.icons[1].getWidth(), y, Graphics.LEFT | Graphics.TOP);
            }
            // Only the bright marker phase is drawn, so during the other three ticks no markers
            // show.
            if (selected && timer % 6 < 3) {
                g.drawImage(canvas.icons[0], x - canvas.icons[0].getWidth() - 1, y, Graphics.LEFT | Graphics.TOP);
                g.drawImage(canvas.icons[1], Math.min(minLabel.maxWidth, minLabel.textWidth) + x, y, Graphics.LEFT | Graphics.TOP);
            }
            if (showValue)
                canvas.drawOutlinedText(g, "" + value, barX + canvas.icons[0].getWidth() + hbw * (value - minValue) / (maxValue - minValue) + canvas.coinIcon.getWidth() / 2, y - 4, 0xFFFFFF, Graphics.HCENTER | Graphics.TOP);
        } catch (Exception ex) {
            System.out.println("ERR: " + (maxValue - minValue) + " " + ex);
        }
    }
    public void setValue(int value) {
        this.value = value;
        if (showValue)
            valueLabel.setText("" + this.value, 0xFFFFFF);
    }
    
    public void onKey(long c) {
        // A maxValue of -1 marks a label-only item, which ignores keys.
        if (maxValue == -1)
            return;
        // With maxValue 100 the step is 10, so 95 rises to 100, not 105.
        if (c == 64L) {
            if (value < maxValue)
                setValue(Math.min(maxValue, value + Math.max(maxValue / 10, 1)));
        } else if (c == 16L) {
            if (value > minValue)
                setValue(Math.max(minValue, value -= Math.max(maxValue / 10, 1)));
        }
    }
}
