import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends FullCanvas
        implements PlayerListener, Runnable, CommandListener {

    /* ================= UI / STATE ================= */
    public DataReader helper;
    public short[] shortTable;
    public short[] extraShortTable;
    private boolean loaded;
    public byte[] resourceData;
    public boolean ended;
    boolean running = true;
    boolean soundEnabled;
    Command backCommand;
    boolean musicEnabled;
    protected boolean playing;
    protected int continueIndex = -1;

    /* ================= SOUND ================= */
    static final String[] AUDIO_TYPES = {"audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mp3"};
    Player[] players;
    String soundName;

    /* ================= MENUS ================= */
    public Command okCommand;
    List optionsList;
    public List currentList;
    public static byte IMAGE_TOP = 3;
    public static byte IMAGE_LEFT = 4;
    public static byte BORDER_IMAGE = 6;
    public boolean flagD = false;
    public int screenWidth  = getWidth();
    public int screenHeight = getHeight();
    public boolean[] enabledTabs = null;
    public GameSession player;
    public int frameCounter2;

    /* ================= TIMING ================= */
    public long lastInput = 0L;
    public long lastUpdate = 0L;

    /* ================= IMAGES ================= */
    protected Image backgroundImage2 = null;
    protected Image healthIcon       = null;
    public Image leftArrow = null;
    public Image logoImage = null;
    public Image[] iconImages = null;
    public Image[] extraImages = null;
    public Image floorImage = null;

    public Animation bonusAnim = null;
    public String statusText = "";
    public int lineHeight;

    /* ================= PROGRESS ================= */
    public int spawnCol = -1;
    public int spawnRow = -1;
    public int exitCellX = -1;
    public int exitCellY = -1;
    public boolean cursorAtBack = false;
    public boolean inputLocked2 = false;
    public String customTitle = "";
    public ArmyState army = null;
    public byte cursor = 0;
    public byte screenId = 1;
    public byte saveSlot = 0;

    /* ================= WORLD ================= */
    public TileMap backgroundLayer = null;
    public TileMap tileMap = null;
    public Vector enemies = null;

    public static int MAP_COLS = 100;
    public static int mapRows = 100;
    public static int tileWidth = 32;
    public static int tileHeight = 32;
    /**
     * These pixel sizes are computed once from the defaults. Changing MAP_COLS or the tile sizes
     * later does not update them.
     */
    public static int mapPixelWidth = MAP_COLS * tileWidth;
    public static int mapPixelHeight = mapRows * tileHeight;
    public static int loadingImageIndex = 217;

    /* ================= MENU / UI ================= */
    private boolean blinkState = false;
    public String[] labels = null;
    public String emptyText = "";
    public static byte barWidth2 = 100;
    public static byte barHeight = 15;
    public int comboCount = 0;
    public int visibleRows = 13;
    public boolean flashScrollable = false;
    public int counter;
    public String parseBuffer = null;

    public void drawMenu(Graphics g) {
        int itemWidth = measureText(emptyText);
        for (int i = 0; i < labels.length; i++) {
            itemWidth = Math.max(itemWidth, measureText(labels[i]));
        }
        // This adds 24 pixels of padding to the widest of the labels and the heading text.
        itemWidth += 24;

        int itemCount = labels.length;
        // The height is two border-image heights plus the list body. The body is capped at
        // visibleRows + 2 lines, so long menus scroll instead of growing past the screen.
        int height = iconImages[IMAGE_LEFT].getHeight() * 2
            + Math.min((itemCount + 2) * (lineHeight + 1) + 5,
            (visibleRows + 2) * (lineHeight + 1) + 5);
        if ((emptyText) != null && (emptyText.length()) != 0)
            height += lineHeight;

        // This centres the box on screen, then moves it 3 pixels down and right.
        int textY = (screenHeight >> 1) - (height >> 1) + 3;
        int textX = (screenWidth  >> 1) - (itemWidth >> 1) + 3;

        g.setColor(readInt(1012));
        g.setColor(120, 100, 100);
        g.fillRect(textX, textY, itemWidth, height);
        g.setColor(readInt(1008));
        g.drawRoundRect(textX + 2, textY + 2, itemWidth - 4, height - 4, 10, 10);
        g.setColor(readInt(1000));
        g.drawRoundRect(textX + 3, textY + 3, itemWidth - 6, height - 6, 10, 10);

        drawFrame(g, textX, textY, textX + itemWidth, textY + height,
            itemWidth / iconImages[IMAGE_LEFT].getWidth(), height / iconImages[BORDER_IMAGE].getHeight());

        textY += iconImages[IMAGE_LEFT].getHeight() + 2;
        if ((emptyText) != null && (emptyText.length()) > 0) {
            drawText(g, emptyText,
                screenWidth / 2 - measureText(emptyText) / 2 + 2, textY, true);
            textY += lineHeight + 2;
        }

        // The window keeps the highlighted entry near the middle, clamped to the list. With 20
        // items, 13 visible rows and saveSlot 15, it starts at min(15-6, 20-13) = 7, so rows 7 to
        // 19 are shown. With fewer items than rows the start is 0.
        int iStart = Math.max(0, Math.min((saveSlot - (visibleRows >> 1)), itemCount - visibleRows));
        // This is the number of rows drawn, not an end index. The loop runs from iStart to iStart
        // + iEnd.
        int iEnd = Math.min(itemCount, visibleRows);
        int k = 0;
        for (int i = iStart; i < (iStart + iEnd); i++) {
            // The highlighted entry is drawn only when frameCounter2 % 4 is 3, so it blinks on one
            // frame in four. Other enabled entries are always drawn.
            if ((enabledTabs[i]) && ((i == saveSlot && frameCounter2 % 4 > 2) || (i != saveSlot)))
                drawText(g, labels[i],
                    screenWidth / 2 - measureText(labels[i]) / 2 + 2, textY + k * (lineHeight + 1)
                    + lineHeight, true);
            else if (!enabledTabs[i]) {
                // disabled entries are blanked out
                g.setColor(0);
                g.fillRect(screenWidth / 2 - measureText(labels[i]) / 2 + 2,
                    textY + k * (lineHeight + 1) + lineHeight, measureText(labels[i]), lineHeight);
            }
            k++;
        }

        // A menu opened through setMenu sets flagD and keeps its labels. Otherwise labels and
        // emptyText are cleared after one paint, so the next frame must set them again.
        if (!flagD) {
            labels = null;
            emptyText = "";
        }
    }

    public void drawBackdrop(Graphics g, int dim) {
        drawTiledBackground(g);
        int totalCellX = screenWidth / iconImages[IMAGE_LEFT].getWidth();
        int totalCellY = screenHeight / iconImages[BORDER_IMAGE].getHeight();

        drawFrame(g, 0, 0, screenWidth, screenHeight, totalCellX, totalCellY);
    }

    public void drawOptionMenu(Graphics g) {
        int tabHeight = lineHeight + GameSession.tabPadding;

        drawBackdrop(g, 0);
        drawTitle(g, false, true);

        int desc = 40;

        switch (screenId) {
            case 5:
                for (int i = 0; i < GameSession.optionCount; i++) {
                    int txtX = screenWidth / 2;
                    int offsetY = desc + i * 20;
                    String stock = getString(805 + i);
                    if (i == cursor)
                        drawLabelWithArrows(g, stock, txtX - measureText(stock) / 2, offsetY, false);
                    drawText(g, stock, txtX - (measureText(stock) >> 1), offsetY, true);
                }
                break;

            case 6: {
                // This uses the same centred scrolling window as drawMenu, over a fixed list of 12
                // entries starting at string 2099.
                int iStart = Math.max(0, Math.min((cursor - (visibleRows >> 1)), 12 - visibleRows));
                int iEnd = Math.min(12, visibleRows);
                int k = 0;
                for (int i = iStart; i < (iStart + iEnd); i++) {
                    int txtX = screenWidth / 2;
                    int offsetY = desc + k * (lineHeight + 1);
                    String stock = getString(2099 + i);
                    if (i == cursor)
                        drawLabelWithArrows(g, stock, txtX - measureText(stock) / 2, offsetY, false);
                    drawText(g, stock, txtX - (measureText(stock) >> 1), offsetY, true);
                    k++;
                }
                break;
            }
            default:
                break;
        }

        paintFooter(g);
    }

    public void drawMessage(Graphics g) {
        int tabHeight = lineHeight + GameSession.tabPadding;

        drawBackdrop(g, 0);
        drawTitle(g, false, true);

        g.setColor(0);
        if (player.messageId >= 1) {
            int m = 0;
            String stock = getEntryTitle(player.messageId);
            // fall back to earlier entries until one has a title
            while ((stock) == null) {
                if ((stock = getEntryTitle(Math.max(1, player.messageId - m))) == null)
                    m++;
            }
            if (frameCounter2 % 4 > 2)
                drawText(g, stock, (screenWidth >> 1) - (measureText(stock) >> 1), (screenHeight >> 1), true);
        }

        if (flagD) drawMenu(g);

        paintFooter(g);
    }

    /**
     * Finds the closest target within {@code range} on both axes.
     * Direction 0..3 keeps only targets to the left, right, above or below the player;
     * any other value returns the first target in range.
     */
    public ArmyState findNearestInDirection(byte direction, int range) {
        ArmyState nearest = null;
        // This acts as an "infinity" start value, so the first qualifying target always replaces
        // it.
        long bestDistance = 999999999L;
        Enumeration enu = enemies.elements();
        while (enu.hasMoreElements()) {
            ArmyState e = (ArmyState) enu.nextElement();
            int dx = player.playerX - e.posX;
            int dy = player.playerY - e.posY;
            // Only targets closer than range on both axes count, so the search area is a square,
            // not a circle.
            if (Math.abs(dx) < range && Math.abs(dy) < range) {
                switch (direction) {
                    case 0:
                        if (dx > 0) {
                            // The products are computed in int before widening to long. The
                            // distance is squared, so no square root is needed for the comparison.
                            long distance = dx * dx + dy * dy;
                            if (distance < bestDistance) {
                                nearest = e;
                                bestDistance = distance;
                            }
                        }
                        continue;
                    case 1:
                        if (dx < 0) {
                            long distance = dx * dx + dy * dy;
                            if (distance < bestDistance) {
                                nearest = e;
                                bestDistance = distance;
                            }
                        }
                        continue;
                    case 2:
                        if (dy > 0) {
                            long distance = dx * dx + dy * dy;
                            if (distance < bestDistance) {
                                nearest = e;
                                bestDistance = distance;
                            }
                        }
                        continue;
                    case 3:
                        if (dy < 0) {
                            long distance = dx * dx + dy * dy;
                            if (distance < bestDistance) {
                                nearest = e;
                                bestDistance = distance;
                            }
                        }
                        continue;
                    default:
                        // For a direction outside 0..3, the first target in range is returned
                        // immediately, without comparing distances.
                        return e;
                }
            }
        }
        return nearest;
    }

    public boolean rollChance() {
        // This is true when a number from DataReader.random(120) is below attribute 6 plus 20.
        // With attribute 6 at 40, the check is random(120) < 60.
        return DataReader.random(120) < player.attributes[6] + 20;
    }

    public String getEntryTitle(int index) {
        // Entries take five consecutive strings each, starting at 3015. Entry 2 has its title at
        // 3025.
        return getString(3015 + index * 5);
    }

    public String getEntryDetail(int index) {
        // The detail string directly follows the entry's title in its five-string block.
        return getString(3015 + index * 5 + 1);
    }

    public void drawItemGrid(Graphics g, Vector items, boolean cls) {
        drawBackdrop(g, 0);
        drawTitle(g, cls, true);
        g.setColor(255, 255, 255);
        int thead = 0;
        if (cls) thead++;
        // This is the left margin that centres gridColumns cells of Sprite.width horizontally.
        int mbody = (screenWidth - GameSession.gridColumns * Sprite.width) >> 1;
        if (screenId == 3) {
            for (int i = 0; i < player.slotPositions.length; i++) {
                int color = 0x808080;
                if ((!cursorAtBack || cls) && i == cursor)
                    color = 0xd0d0d0;
                drawCell(g,
                    player.slotPositions[i][0] - (Sprite.width >> 1),
                    player.slotPositions[i][1] - (Sprite.height >> 1),
                    color);
            }

        } else if (screenId == 1 || screenId == 22 || screenId == 21) {
            int gridRows = GameSession.gridRows;
            if (screenId == 22) {
                // Screen 22 gives up its last grid row to the score line drawn near the bottom.
                gridRows -= 1;
                String scoreText = getString(1046) + " " + player.score;
                drawText(g, scoreText, (screenWidth >> 1) - (measureText(scoreText) >> 1), screenHeight - (lineHeight << 1), true);
            }
            for (int x = 0; x < GameSession.gridColumns; x++)
                for (int y = 0; y < gridRows; y++) {
                    int color = 0xc02020;
                    int color2 = 0x808080;
                    // Cells are numbered row by row. The cell at column x, row y has index y *
                    // gridColumns + x, matching the cursor and the items order.
                    int dx = y * GameSession.gridColumns + x;
                    if ((!cursorAtBack) && (dx == cursor)) {
                        color = 0xf03030;
                        color2 = 0xd0d0d0;
                    }
                    int cellColor;
                    if ((dx) < items.size()) {
                        Sprite sp = (Sprite) items.elementAt(dx);
                        // An item whose requiredLevel is above the player's currentLevel is drawn
                        // in red. Empty cells and usable items use the grey tone.
                        cellColor = (sp.requiredLevel <= player.currentLevel ? color2 : color);
                    } else
                        cellColor = color2;
                    drawCell(g, mbody + (x * Sprite.width),
                        (y * (Sprite.height - 1)) + GameSession.topPadding * 2, cellColor);
                }
        }

        if (screenId == 3) {
            for (int i = 0; i < player.slotPositions.length; i++) {
                Sprite sp = player.slotSprites[i];
                if (sp != null)
                    sp.draw(g,
                        player.slotPositions[i][0],
                        player.slotPositions[i][1],
                        0x3, true);
            }

        } else if (screenId == 1 || screenId == 22 || screenId == 21) {
            int itemCount = items.size();
            // On screen 22 the last gridColumns items are not drawn, matching the row removed from
            // the grid above.
            if (screenId == 22)
                itemCount -= GameSession.gridColumns;
            for (int i = 0; i < itemCount; i++) {
                Sprite sp = (Sprite) items.elementAt(i);
                // Sprites step by width - 1 and are centred in their cell, so neighbouring cells
                // share a one-pixel border.
                int x = mbody + (i % GameSession.gridColumns) * (Sprite.width - 1) + (Sprite.width / 2);
                int y = (i / GameSession.gridColumns) * (Sprite.height - 1)
                    + GameSession.topPadding * 2 + (Sprite.height / 2);
                sp.draw(g, x, y, (0x03), (screenId != 22));
            }
        }

        if (flagD) drawMenu(g);
        paintFooter(g);
    }

    public void drawTitle(Graphics g, boolean nd, boolean center) {
        String bodyText = null;
        int centerX = screenWidth / 2;
        boolean nat = true;
        // Cases that break out of the labelled block skip the arrow code and go straight to
        // drawing bodyText. Only cases 1, 21 and 3 reach it.
        title: {
            if (nd)
                bodyText = getString(1106);
            else if (inputLocked2) bodyText = customTitle;
            else {
                switch (screenId) {
                    case 0:
                        bodyText = player.messages[1];
                        break title;
                    case 1:
                    case 21:
                        break;
                    case 3:
                        bodyText = getString(1105);
                        nat = false;
                        break;
                    case 4:
                        bodyText = getString(700);
                        break title;
                    case 5:
                        bodyText = getString(1040);
                        break title;
                    case 6:
                        bodyText = getString(1109);
                        break title;
                    case 7:
                        bodyText = getString(1107);
                        break title;
                    case 9:
                        bodyText = getString(1108);
                        break title;
                    case 23:
                        bodyText = getString(800);
                        break title;
                    default:
                        break title;
                }
                // only the item screens show arrows around their title
                if (nat) bodyText = getString(1104);
                int labelX = centerX;
                if (center) labelX -= (measureText(bodyText) / 2);
                if (cursorAtBack) drawLabelWithArrows(g, bodyText, labelX, GameSession.topPadding + 2, true);
            }
        }
        // The title is always drawn centred here, whatever the center flag was. That flag only
        // affects where the arrows are placed.
        drawText(g, bodyText, centerX - (measureText(bodyText) >> 1), GameSession.topPadding + 2, true);
    }

    public void drawLabelWithArrows(Graphics g, String label, int x, int y, boolean center) {
        int arrowInset, arrOff;
        if (center) {
            arrowInset = x - 10;
            arrOff = x + measureText(label) + 10;
            y = y + (lineHeight / 2);
        } else {
            arrowInset = x - 10;
            arrOff = x + measureText(label) + 10;
            y = y + (lineHeight / 2);
        }
        // The arrows pulse by 3 pixels inward on frame 0 and outward on frame 2 of every four.
        if (frameCounter2 % 4 == 0) {
            arrowInset += 3;
            arrOff -= 3;
        } else if (frameCounter2 % 4 == 2) {
            arrowInset -= 3;
            arrOff += 3;
        }
        // Anchor 0x03 is HCENTER | VCENTER, so each arrow is centred on its point.
        g.drawImage(leftArrow, arrowInset, y, 0x03);
        g.drawImage(logoImage, arrOff, y, 0x03);
    }

    public void drawModeScreen(Graphics g) {
        switch (screenId) {
            case 21:
                drawItemGrid(g, player.inventory, false);
                break;
            case 22:
                drawItemGrid(g, army.units, true);
                break;
            case 23:
                drawBackdrop(g, 0);

                drawTitle(g, false, true);

                int p_y = 60;
                for (int i = 0; i < GameSession.settingCount; i++) {
                    int txtX = screenWidth / 2;
                    int offsetY = p_y + 2 * i * 20;
                    String stock = getString(801 + i);
                    if (i == cursor)
                        drawLabelWithArrows(g, stock, txtX - (measureText(stock) >> 1), offsetY, true);
                    drawText(g, stock, txtX - (measureText(stock) >> 1), offsetY, true);
                }
                break;
            default:
                break;
        }
        if (flagD) drawMenu(g);
        paintFooter(g);
    }

    public void drawPausedScreen(Graphics g) {
        drawTitle(g, false, true);

        if (flagD) drawMenu(g);
    }

    public void setMenu(String[] items, boolean[] enab) {
        // Opening a menu always resets the selection to the first entry.
        saveSlot = 0;
        labels = items;
        // enabledTabs is a new array with a length matching labels. enab must be at least as long
        // as items.
        enabledTabs = new boolean[labels.length];
        for (int i = 0; i < labels.length; i++)
            enabledTabs[i]  = enab[i];
        flagD = true;
    }

    public void setMenu(String[] items) {
        saveSlot = 0;
        labels = items;
        enabledTabs = new boolean[labels.length];
        for (int i = 0; i < labels.length; i++)
            enabledTabs[i] = true;
        flagD = true;
    }

    private void drawCell(Graphics g, int x, int y, int color) {
        g.setColor(color);
        // Each cell is filled, then outlined dark one pixel in, then outlined light at its edge.
        g.fillRect(x + 1, y + 1, Sprite.width - 1, Sprite.height - 1);
        g.setColor(0x333300);
        g.drawRect(x + 1, y + 1, Sprite.width - 1, Sprite.height - 1);
        g.setColor(0xffffcc);
        g.drawRect(x, y, Sprite.width - 1, Sprite.height - 1);
    }

    public int[] findNearestTarget() {
        int[] delta = new int[2];
        delta[0] = -1;
        delta[1] = -1;
        boolean found = false;
        ArmyState nearest = null;

        // The search starts from the full map size, so any target on the map is closer.
        int minDx = mapPixelWidth;
        int minDy = mapPixelHeight;

        if (player.enemyArray != null) {
            for (int i = 0; i < player.enemyArray.length; i++) {
                ArmyState e = player.enemyArray[i];
                if (e == null) continue;
                int dx = player.playerX - e.posX;
                int dy = player.playerY - e.posY;
                // A target replaces the current best only if it is strictly closer on both axes.
                // This is not a true distance test.
                if (Math.abs(dx) < Math.abs(minDx) && Math.abs(dy) < Math.abs(minDy)) {
                    found = true;
                    nearest = e;
                    minDx = dx;
                    minDy = dy;
                }
            }
        }

        // Targets in enemyArray take priority. The enemies vector is searched only when none of
        // them qualified.
        if (found) {
            delta[0] = minDx;
            delta[1] = minDy;
            return delta;
        }

        for (Enumeration enu = enemies.elements(); enu.hasMoreElements(); ) {
            ArmyState e = (ArmyState) enu.nextElement();
            int dx = player.playerX - e.posX;
            int dy = player.playerY - e.posY;
            if (Math.abs(dx) < Math.abs(minDx) && Math.abs(dy) < Math.abs(minDy)) {
                found = true;
                nearest = e;
                minDx = dx;
                minDy = dy;
            }
        }

        if (found) {
            delta[0] = minDx;
            delta[1] = minDy;
        }
        // When nothing qualifies, both components stay -1.
        return delta;
    }

    /** Reads the next ';'-separated integer from {@link #parseBuffer}. */
    public int parseNextInt() {
        // A null buffer yields 0 instead of throwing.
        if (parseBuffer == null) {
            return 0;
        }
        int value = 0;
        // The token runs to the next ';' or to the end of the buffer. The last token leaves
        // parseBuffer unchanged, so reading it again returns the same value.
        int indexOf = parseBuffer.indexOf(";");
        if (indexOf == -1) {
            indexOf = parseBuffer.length();
        }
        try {
            value = Integer.parseInt(parseBuffer.substring(0, indexOf));
            if (indexOf != parseBuffer.length()) {
                parseBuffer = parseBuffer.substring(parseBuffer.indexOf(";") + 1, parseBuffer.length());
            }
        } catch (StringIndexOutOfBoundsException e) {
            showScreen(new Alert("SUBSTRING ERROR in parseInt" + e));
        }
        return value;
    }

    /** Reads the next ';'-separated token from {@link #parseBuffer}. */
    public String parseNextString() {
        // A null buffer yields an empty string instead of throwing.
        if (parseBuffer == null) {
            return "";
        }
        int indexOf = parseBuffer.indexOf(";");
        if (indexOf == -1) {
            indexOf = parseBuffer.length();
        }
        String token = null;
        try {
            token = parseBuffer.substring(0, indexOf);
            if (indexOf != parseBuffer.length()) {
                parseBuffer = parseBuffer.substring(parseBuffer.indexOf(";") + 1, parseBuffer.length());
            }
        } catch (StringIndexOutOfBoundsException e) {
            showScreen(new Alert("SUBSTRING ERROR in parseStr" + e));
        }
        return token;
    }

    public void commandAction(Command command, Displayable displayable) {
        if (displayable == currentList && currentList.getString(currentList.getSelectedIndex()) == getString(9)) {
            applyOption(false);
        }
        handleCommand(command, displayable);
    }

    public void drawScrollBar(Graphics g, int x, int y, int offset, int visible, int total, int trackHeight) {
        if (flashScrollable) {
            // This scales the visible fraction to the track. With 13 of 26 rows visible on a
            // 100-pixel track, the bar is 50 pixels long. total must be non-zero.
            int barLength = trackHeight * visible / total;
            int barOffset = trackHeight * offset / total;
            g.setColor(readInt(1008));
            g.fillRect(x, y + barOffset, 4, barLength);
        }
    }

    public void loadLevel() throws IOException {
        setProgress(20);

        backgroundLayer = new TileMap(MAP_COLS, mapRows,
                floorImage, null,
                tileWidth, tileHeight, null);
        Image img = loadImage(loadingImageIndex);
        tileMap = new TileMap(MAP_COLS, mapRows,
                img, null,
                tileWidth, tileHeight, null);
        // The level is generated into tileMap before the player is placed, since placement reads
        // spawnCol and spawnRow.
        generateLevel(tileMap);
        setProgress(40);
        setProgress(60);

        // The player is placed horizontally centred in the spawn cell, and vertically at the cell
        // top plus baseY.
        player.playerX = spawnCol * tileWidth + player.playerSprite.getWidth() / 2;
        player.playerY = spawnRow * tileHeight + player.baseY;
        // update is called once with zero times, before the bounds are set.
        player.update(0L, 0L);
        // Bounds 2 and 3 hold the pixel position of the exit cell's top-left corner.
        player.bounds[2] = exitCellX * tileWidth;
        player.bounds[3] = exitCellY * tileHeight;

        rebuildItems();
        setProgress(80);
    }

    public void drawTiledBackground(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // The icon is tiled from the top-left corner across the whole screen.
        for (int y = 0; y < screenHeight; y += healthIcon.getHeight())
            for (int x = 0; x < screenWidth; x += healthIcon.getWidth())
                g.drawImage(healthIcon, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawLoadingScreen(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);

        // digitId cycles 0..14, so blinkState flips once every 15 frames.
        byte digitId = (byte) (frameCounter2 % 15);
        if (digitId == 9) blinkState = !blinkState;

        drawTiledBackground(g);
        g.drawImage(backgroundImage2, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);

        g.setColor(0);
        g.fillRect(screenWidth / 2 - barWidth2 / 2 - 1, screenHeight - barHeight - 10 - 1,
                (comboCount) * (100 / barWidth2) + 2, barHeight + 2);
        g.setColor(0, 0, 255);
        g.fillRect(screenWidth / 2 - barWidth2 / 2, screenHeight - barHeight - 10,
                (comboCount) * (100 / barWidth2), barHeight);
        String numberString = (comboCount) + "%";
        drawText(g, numberString, screenWidth / 2 - measureText(numberString) / 2,
                screenHeight - (barHeight >> 1) - 10 - (lineHeight >> 1), true);

        drawTextClipped(g, statusText, screenWidth / 2 - measureText(statusText) / 2,
                screenHeight / 3, true, getWidth());
        // The finished text blinks on two frames in four once progress reaches 100.
        if (comboCount == 100 && frameCounter2 % 4 >= 2) {
            String finishedText = getString(1031);
            drawTextClipped(g, finishedText, screenWidth / 2 - measureText(finishedText) / 2,
                    (screenHeight / 3) * 2, true, getWidth());
        }
    }
}
