/*
 * A TiledLayer that fills its cells from a row-major byte map and paints itself at a given
 * position.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

public class PixelTileLayer extends TiledLayer {

    int pixelWidth;
    int pixelHeight;

    /**
     * Each cell takes map entry row * columns + column; a null map leaves every cell empty.
     */
    public PixelTileLayer(int columns, int rows, Image tileset, int cellWidth, int cellHeight, byte[] map, int unused1, int unused2) {
        super(columns, rows, tileset, cellWidth, cellHeight);
        this.pixelWidth = cellWidth * columns;
        this.pixelHeight = cellHeight * rows;
        if (map != null) {
            for (int row = 0; row < rows; row++) {
                for (int column = 0; column < columns; column++) {
                    super.setCell(column, row, map[(row * columns) + column]);
                }
            }
        }
    }

    public int getPixelWidth() {
        return this.pixelWidth;
    }

    public int getPixelHeight() {
        return this.pixelHeight;
    }

    /**
     * Moves the layer before painting, so it stays at x, y afterwards.
     */
    public void paintAt(Graphics g, int x, int y) {
        super.setPosition(x, y);
        super.paint(g);
    }
}
