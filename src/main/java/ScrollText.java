/*
 * Draws one line of outlined text clipped to maxWidth. Text wider than that swings back and forth
 * on a sine of the widget timer rather than being cut off. setText measures the string again and
 * decides whether it scrolls, so text must be changed through setText. Selection markers blink
 * beside the visible span.
 */
import javax.microedition.lcdui.Graphics;

public class ScrollText extends Widget {
    int align;
    int maxWidth, textWidth;
    int color;
    String text;
    boolean scrolling;
    ArcadeGame canvas;

    public ScrollText(ArcadeGame canvas, String text, int x, int y, int maxWidth, int color, int align, boolean focused) {
        super(x, y, false, focused);
        this.canvas = canvas;
        this.align = align;
        this.maxWidth = maxWidth;
        this.color = color;
        setText(text, color);
    }
    public void draw(Graphics g) {
        super.draw(g);
        if (!visible)
            return;
        // ww is the overflow in pixels. The offset swings between about -ww/2 and +ww/2,
        // completing a cycle every 256/7 ticks, about 37.
        int ww = Math.max(textWidth - maxWidth, 0);
        int offset = canvas.sineTable[(timer * 7) % 256] * (ww / 2) / 127;
        int ox = 0;
        // ox moves the clip and the markers left for centred or right-aligned text. Centred
        // scrolling text uses maxWidth, because that is the width actually shown.
        if ((align & Graphics.HCENTER) > 0)
            ox = -(scrolling ? maxWidth : textWidth) / 2;
        else if ((align & Graphics.RIGHT) > 0)
            ox = -maxWidth;
        g.setClip(x + ox - 1, y - canvas.textRaise - 1, maxWidth, canvas.labelFont.getHeight() + 3);
        if (scrolling)
            canvas.drawOutlinedText(g, text, x + maxWidth / 2 + offset + ox, y - canvas.textRaise, color, Graphics.HCENTER | Graphics.TOP);
        else
            canvas.drawOutlinedText(g, text, x, y - canvas.textRaise, color, align);
        // Restores a full-screen clip so that later drawing is not cut off.
        g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
        if (selected && timer % 6 < 3) {
            g.drawImage(canvas.icons[0], x - canvas.icons[0].getWidth() + ox - 2, y, Graphics.LEFT | Graphics.TOP);
            g.drawImage(canvas.icons[1], x + ox + (scrolling ? maxWidth : textWidth) - 1, y, Graphics.LEFT | Graphics.TOP);
        } else if (selected) {
            g.drawImage(canvas.icons[4], x - canvas.icons[4].getWidth() + ox - 2, y, Graphics.LEFT | Graphics.TOP);
            g.drawImage(canvas.icons[5], x + ox + (scrolling ? maxWidth : textWidth) - 1, y, Graphics.LEFT | Graphics.TOP);
        }
    }
    
    public void onKey(long c) {
    }
    public void setText(String s, int color) {
        // Two pixels are added for the outline, so a textWidth of 102 against a maxWidth of 100
        // turns scrolling on.
        textWidth = canvas.labelFont.stringWidth(s) + 2;
        text = s;
        scrolling = textWidth > maxWidth;
    }
}
