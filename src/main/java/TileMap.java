import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A grid of tiles drawn from image strips. A cell holds a tile id (1 up, 0 is empty) in its low six
 * bits and the canvas's collision flags 0x80 and 0x40 in its high bits; a second byte per cell
 * chooses which of the two images the tile comes from.
 */
public class TileMap {

    private int cols;
    private int rows;
    private int cellWidth;
    private int cellHeight;
    private Image[] images;
    private byte[] cells;
    private byte[] sets;
    private int x;
    private int y;

    /**
     * @param cells the initial cells, row by row, or null for an empty map
     */
    public TileMap(int cols, int rows, Image image, Image secondImage, int cellWidth, int cellHeight, byte[] cells) {
        this.cols = cols;
        this.rows = rows;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        // Without a second image, set 1 draws from the first as well.
        images = new Image[] {image, secondImage != null ? secondImage : image};
        // The given array is kept as is; it must hold at least cols * rows cells.
        this.cells = cells != null ? cells : new byte[cols * rows];
        // Every cell starts in set 0.
        sets = new byte[cols * rows];
    }

    /** @return the cell with its flag bits, as a signed byte; 0 outside the map */
    public int getCell(int col, int row) {
        if (col < 0 || row < 0 || col >= cols || row >= rows) {
            return 0;
        }
        // Flag 0x80 makes the result negative: 0x8D reads as -115.
        return cells[row * cols + col];
    }

    /**
     * Sets a cell; set 0 draws the tile from the first image, 1 from the second. Cells outside the
     * map are ignored.
     */
    public void setCell(int col, int row, int value, int set) {
        if (col >= 0 && row >= 0 && col < cols && row < rows) {
            // Only the low eight bits of value are kept.
            cells[row * cols + col] = (byte) value;
            sets[row * cols + col] = (byte) set;
        }
    }

    public int getColumnCount() {
        return cols;
    }

    public int getRowCount() {
        return rows;
    }

    public int getCellWidth() {
        return cellWidth;
    }

    public int getCellHeight() {
        return cellHeight;
    }

    /** Places cell (0, 0)'s top-left corner at this screen point. */
    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** Draws the cells that lie in the clip; tile n is the n-th cell of its image, left to right, top to bottom. */
    public void paint(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // Clamping to 0 covers a clip left of or above the map.
        int firstCol = Math.max(0, (clipX - x) / cellWidth);
        int firstRow = Math.max(0, (clipY - y) / cellHeight);
        // Can take one column past the clip edge; the per-cell clip hides it.
        int lastCol = Math.min(cols - 1, (clipX + clipW - x) / cellWidth);
        int lastRow = Math.min(rows - 1, (clipY + clipH - y) / cellHeight);
        for (int row = firstRow; row <= lastRow; row++) {
            for (int col = firstCol; col <= lastCol; col++) {
                // Masking drops the flag bits, so ids run 0 to 63.
                int id = cells[row * cols + col] & 0x3F;
                Image image = images[sets[row * cols + col]];
                int perRow = image.getWidth() / cellWidth;
                // Empty cells and ids past the image's last tile are skipped.
                if (id == 0 || id > perRow * (image.getHeight() / cellHeight)) {
                    continue;
                }
                int cellX = x + col * cellWidth;
                int cellY = y + row * cellHeight;
                // The image is drawn whole, so the clip is narrowed to this cell within the
                // caller's clip.
                g.setClip(cellX, cellY, cellWidth, cellHeight);
                g.clipRect(clipX, clipY, clipW, clipH);
                // With 4 tiles a row, id 5 is column 0, row 1: the image is shifted up one cell
                // height.
                g.drawImage(image, cellX - (id - 1) % perRow * cellWidth, cellY - (id - 1) / perRow * cellHeight,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
        // Restores the caller's clip.
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
