import javax.microedition.lcdui.Image;

/** The tile layer of the world map screen: one tile per cell of the level layout, all from one image. */
public class MenuState extends TileMap {

    public MenuState(int cols, int rows, Image image, int cellWidth, int cellHeight, byte[] cells) {
        super(cols, rows, image, null, cellWidth, cellHeight, cells);
    }

    public void setCell(int col, int row, int value) {
        // Map cells always take their tile from the one image, set 0.
        setCell(col, row, value, 0);
    }
}
