/*
 * Draws one cell of a sprite sheet in one of two ways, chosen by the animated flag. With it false,
 * frame selects an Image and tile a grid cell in it; the whole image is drawn shifted under a clip
 * that exposes just that cell, through drawRegion when flipped. With it true, tile selects raw
 * pixel data, a size and a palette, which the ArcadeGame model draws clamped to bounds and scaled
 * by scale / 256. Every draw overload ends in drawClipped, which restores the given clip after
 * image drawing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class SpriteSheet {

    /**
     * Indexes images, widths, heights and framesPerRow when animated is false.
     */
    int frame;
    /**
     * Cell index within the frame's grid when animated is false; index into pixelData, widths,
     * heights and palettes when it is true.
     */
    int tile;
    int offsetX;
    int offsetY;
    int[] widths;
    int[] heights;
    int[] framesPerRow;
    /**
     * Sub-position added to the draw point after scaling by scale / 256.
     */
    int subX;
    int subY;
    boolean animated;
    boolean shared;
    boolean flipX;
    boolean flipY;
    boolean visible = true;
    public Image[] images;
    public int timer;
    public int blinking;
    public int cellWidth;
    public int cellHeight;
    public int[] sharedPalette;
    public int[][] palettes;
    public byte[][] pixelData;
    /**
     * Fixed-point scale where 256 means 1.0; 128 halves both the animated size and the
     * sub-position.
     */
    int scale = 256;
    int sentinel = -1;
    boolean[] packed;

    public SpriteSheet() {
    }

    /**
     * Builds a one-frame sheet: a 64-pixel-wide image with 16-pixel cells gives 4 cells per row,
     * and tile 5 maps to source 16, 16.
     */
    public SpriteSheet(Image image, int cellWidth, int cellHeight) {
        images = new Image[1];
        images[0] = image;
        widths = new int[1];
        heights = new int[1];
        framesPerRow = new int[1];
        widths[0] = cellWidth;
        heights[0] = cellHeight;
        framesPerRow[0] = image.getWidth() / cellWidth;
        this.blinking = 0;
        this.timer = 0;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
    }

    public void setTile(int tile) {
        this.tile = tile;
    }

    public void setOffset(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Reads the same array entry that drawClipped uses in the current mode.
     */
    public int getFrameWidth() {
        if (!this.animated) {
            return this.widths[this.frame];
        } else {
            return this.widths[this.tile];
        }
    }

    public int getFrameHeight() {
        if (!this.animated) {
            return this.heights[this.frame];
        } else {
            return this.heights[this.tile];
        }
    }

    /**
     * The short overloads pass a null model, so they fit only sheets with animated false, where
     * the model is not used.
     */
    public void draw(Graphics graphics) {
        draw(null, graphics, 0, 0, false);
    }

    public void draw(Graphics graphics, int x, int y) {
        draw(null, graphics, x, y, false);
    }

    /**
     * The current clip serves both as the bound and as the clip restored after image drawing.
     */
    public void draw(ArcadeGame model, Graphics graphics, int x, int y, boolean bounded) {
        drawClipped(model, graphics, x, y, bounded, graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
    }

    public void drawClipped(ArcadeGame model, Graphics graphics, int x, int y, boolean bounded, int clipX, int clipY, int clipWidth, int clipHeight) {
        if (!this.visible) {
            return;
        }
        // E.g. subX 10 at scale 128 adds 5 pixels.
        int drawX = x + (this.offsetX + (((this.subX * this.scale) >> 8)));
        int drawY = y + (this.offsetY + (((this.subY * this.scale) >> 8)));
        if (!this.animated) {
            Image image = this.images[this.frame];
            int flip = 0;
            int regionWidth = this.widths[this.frame];
            int regionHeight = this.heights[this.frame];
            int srcX = (this.tile % this.framesPerRow[this.frame]) * regionWidth;
            int srcY = (this.tile / this.framesPerRow[this.frame]) * regionHeight;
            // bounded intersects the cell with the caller's clip; otherwise the cell replaces it
            // and may draw outside it.
            if (bounded) {
                graphics.clipRect(drawX, drawY, regionWidth, regionHeight);
            } else {
                graphics.setClip(drawX, drawY, regionWidth, regionHeight);
            }
            // The whole sheet is drawn transformed (TRANS_MIRROR mirrors, TRANS_MIRROR_ROT180 flips
            // vertically, both make a half turn), so the cell is found at its mirrored place.
            if (this.flipX) {
                // E.g. in a 64-pixel image with 16-pixel cells, source 16 mirrors to 32.
                srcX = (image.getWidth() - srcX) - regionWidth;
                flip = Sprite.TRANS_MIRROR;
            }
            if (this.flipY) {
                srcY = (image.getHeight() - srcY) - regionHeight;
                flip |= Sprite.TRANS_MIRROR_ROT180;
            }
            if (flip != 0) {
                // Offsetting the draw point by the source position puts the chosen cell exactly
                // inside the clip.
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), flip, drawX - srcX, drawY - srcY, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawImage(image, drawX - srcX, drawY - srcY, Graphics.TOP | Graphics.LEFT);
            }
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        } else {
            int regionWidth = this.widths[this.tile];
            int regionHeight = this.heights[this.tile];
            // E.g. width 20 at scale 384 draws 30 pixels wide.
            int scaledWidth = regionWidth * this.scale >> 8;
            int scaledHeight = regionHeight * this.scale >> 8;
            int left = drawX;
            int top = drawY;
            int right = drawX + scaledWidth;
            int bottom = drawY + scaledHeight;
            // Clamps the sprite rectangle to the clip and skips drawing when nothing is left; when
            // unbounded, the limits are the full scaled rectangle.
            if (bounded) {
                int boundRight = clipX + clipWidth;
                int boundBottom = clipY + clipHeight;
                if (left < clipX) {
                    left = clipX;
                }
                if (top < clipY) {
                    top = clipY;
                }
                if (right > boundRight) {
                    right = boundRight;
                }
                if (bottom > boundBottom) {
                    bottom = boundBottom;
                }
                if (left >= right || top >= bottom) {
                    return;
                }
            }
            if (this.scale == 256) {
                // A shared sheet uses palette and packed entry 0 for every tile.
                model.drawTileRegion(graphics, this.pixelData[this.tile], this.packed[this.shared ? 0 : this.tile], regionWidth, regionHeight, this.shared ? this.sharedPalette : this.palettes[this.tile], drawX, drawY, this.flipX, this.flipY, left, top, right, bottom);
            } else {
                model.drawScaledTileRegion(graphics, this.pixelData[this.tile], this.packed[this.shared ? 0 : this.tile], regionWidth, regionHeight, this.shared ? this.sharedPalette : this.palettes[this.tile], drawX, drawY, scaledWidth, scaledHeight, this.flipX, this.flipY, left, top, right, bottom);
            }
        }
    }
}
