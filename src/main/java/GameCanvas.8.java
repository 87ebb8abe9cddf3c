import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends FullCanvas implements PlayerListener, Runnable, CommandListener {

    public DataReader reader;
    public short[] shortTable;
    public short[] altShortValues;
    private boolean loaded;

    public byte[] byteData;
    boolean ready = true;

    boolean blinkOn;

    protected int continueIndex = -1;

    String[] bonusNames;
    // Sound types
    static final String[] audioExtensions
            = {"mid", "wav", "amr", "mmf", "spf", "mp3"};
    Player[] players;
    public int activePlayers;

    String mapName;

    Form optionsForm;
    Form aboutForm;

    public static byte TILE_EMPTY = 1;
    public static byte SIDE_IMAGE = 3;
    public static byte IMAGE_LEFT = 4;
    public static byte BORDER_IMAGE = 6;
    public static byte IMAGE_COUNT = 8;
    public int bonusCount = 0;
    public boolean flagA = false;

    public int screenWidth = getWidth();
    public int screenHeight = getHeight();
    public GameSession player;
    public byte enemyLevel = 0;
    public int difficulty3 = 1;
    public int maxEnemies = 3;
    public byte currentLayer = -1;

    public int frameCounter2;

    public static byte[][] digitGlyphs = null;
    public static byte[][] letterGlyphs = null;

    public int screenState = 0x20;
    public long lastTime = 0;

    public Image hudBar = null;
    protected Image backgroundImage2 = null;
    protected Image cursorImage = null;
    protected Image healthIcon = null;
    public Image pauseImage = null;
    public Image leftArrow = null;
    public Image logoImage = null;

    public static byte BLOCK_TYPES = 2;
    protected Image[] digitImages = null;
    public Image[] iconImages = null;
    public Image[] enemyImages = null;
    public Image floorImage = null;
    public Image overlay = null;
    public Image doorImage = null;

    public Animation bonusAnim = null;
    public String charset = null;
    protected Image fontImage;
    public boolean selected;
    public int glyphWidth;
    public int lineHeight;
    public int spawnCol = -1;
    public int spawnRow = -1;
    public int exitCellX = -1;
    public int exitCellY = -1;
    public byte[][] levelLayout = null;


    public TileMap backgroundLayer = null;
    public TileMap tileMap = null;
    public Vector sprites = null;
    public Vector enemies = null;
    public Animation[] animations = null;
    public Sprite[] entities = null;
    public boolean[] achievements = new boolean[12];

    public static final int IMAGE_IDS[] = {209, 210, 209, 213, 212};

    public static int MAP_COLS = 100; // 맵 사용 타일 갯수
    public static int mapRows = 100; // 맵 사용 타일 갯수

    public static int tileWidth = 32; // 이게 타일 하나 가로 픽셀 사이즈
    public static int tileHeight = 32;
    public static int LEVEL_BASE_ID = 7000 + 5;
    public static int ARCHER_COUNT = 13;
    public static int ENEMY_IMAGE_BASE = 64; // enemy이미지 불러올 때 쓰이는 값
    public static int PROJECTILE_MAX = 10;
    public static int ANIM_BASE = 81; /// anim 스프라이트 불러올 때 값
    public static int BLOCK_BASE = 35;
    public static int ENTITY_MAX = 10;
    public String[] labels2 = null;

    public byte[][] labelPositions = {{1, 0}, {1, 7}, {2, 5}, {3, 0}, {3, 3}, {4, 2}, {5, 6}, {6, 3}, {6, 9}, {8, 7}, {9, 6}, {10, 4}, {10, 8}};

    public MenuState activeMenu = null;
    public int cameraOffsetX = 0;
    public int cameraOffsetY = 0;
    public static int OFFSET_X = 15;
    public static int OFFSET_Y = 22;

    public static int TILE_H = 8;
    public static int TILE_W = 8;

    public int barWidth = 50;
    public int coinCount;

    // (exitCellX, exitCellY)에서 (spawnCol, spawnRow) 쪽으로 29번 타일들을 이어가며 통로를 뚫음
    public void carvePath(TileMap map) {
        int segmentX = 0;
        int segmentY = 0;
        int nextX = 0;
        int nextY = 0;
        int runX = 0;
        int runY = 0;
        int turnX = 0;
        int turnY = 0;
        boolean xDone = false;
        boolean yDone = false;
        Vector markerXs = new Vector();
        Vector markerYs = new Vector();
        int markerIndex = 0;
        int markerCount = 0;
        // Step direction from the exit toward the spawn on each axis; every later walk moves only
        // by these steps, so a marker behind the exit or beyond the spawn is never reached.
        int stepX = sign(spawnCol - this.exitCellX);
        int stepY = sign(spawnRow - this.exitCellY);
        int scanX = this.exitCellX;
        int scanY = this.exitCellY;
        // Scans an L-shaped band that grows one cell per pass from the exit, collecting every tile
        // 29 seen; the same cell can be added more than once. An axis stops growing when it
        // reaches a map edge.
        do {
            if (map.getTile(scanX, scanY) == 29) {
                markerXs.addElement(new Integer(scanX));
                markerYs.addElement(new Integer(scanY));
            }
            for (int y = this.exitCellY; y != scanY; y += stepY) {
                if (map.getTile(scanX, y) == 29) {
                    markerXs.addElement(new Integer(scanX));
                    markerYs.addElement(new Integer(y));
                }
            }
            for (int x = this.exitCellX; x != scanX; x += stepX) {
                if (map.getTile(x, scanY) == 29) {
                    markerXs.addElement(new Integer(x));
                    markerYs.addElement(new Integer(scanY));
                }
            }
            // Growth halts on an edge cell rather than stepping past it, so scanX stays within
            // 0..MAP_COLS-1; if the exit sits on an edge that axis never grows.
            if (scanX > 0 && scanX < MAP_COLS - 1) {
                scanX += stepX;
            } else {
                xDone = true;
            }
            if (scanY > 0 && scanY < mapRows - 1) {
                scanY += stepY;
            } else {
                yDone = true;
            }
        } while (!xDone || !yDone);
        // The spawn cell is always the last marker, so the carving walk has a final target even
        // when no tile 29 was found.
        markerXs.addElement(new Integer(spawnCol));
        markerYs.addElement(new Integer(spawnRow));
        int wallRun = 0;
        int wallRunX = 0;
        int wallRunY = 0;
        int verticalClear = 1;
        int horizontalClear = 1;
        int cornerRowClear = 1;
        int cornerColumnClear = 1;
        int carved = 0;
        int fromX = this.exitCellX;
        int fromY = this.exitCellY;
        int lastIndex = 0;
        boolean advanced;
        // Each pass picks the next marker after the last one used that lies between the current
        // point and the spawn, carves toward it and makes it the new start. The loop ends when no
        // later marker qualifies.
        do {
            advanced = false;
            // Index 0 is skipped on the first pass because, when the exit tile itself is 29, that
            // first entry is the exit.
            int index = lastIndex + 1;
            while (index < markerXs.size()) {
                int markerX = ((Integer) markerXs.elementAt(index)).intValue();
                int markerY = ((Integer) markerYs.elementAt(index)).intValue();
                int dirX = sign(markerX - fromX);
                int dirY = sign(markerY - fromY);
                // A marker is rejected if reaching it means stepping against stepX/stepY or if it
                // lies past the spawn on either axis. A direction of 0 is accepted, so markers on
                // the same row or column count.
                if (dirX != sign(stepX) && dirX != 0 || dirY != sign(stepY) && dirY != 0
                        || sign(spawnCol - markerX) != stepX && sign(spawnCol - markerX) != 0
                        || sign(spawnRow - markerY) != stepY && sign(spawnRow - markerY) != 0) {
                    index++;
                    continue;
                }
                lastIndex = index;
                int run = 0;
                boolean columnClear = true;
                boolean rowClear = true;
                boolean firstRowClear = true;
                boolean lastColumnClear = true;
                // Tries the column-first route: down fromX, then along markerY. A route is blocked
                // only by two or more non-empty, non-29 tiles in a row; a single wall tile is
                // allowed and is broken later.
                for (int y = fromY; y != markerY && y != spawnRow; y += stepY) {
                    if (map.getTile(fromX, y) != 0 && map.getTile(fromX, y) != 29) {
                        run++;
                    } else {
                        run = 0;
                    }
                    if (run > 1) {
                        columnClear = false;
                        break;
                    }
                }
                int rowRun = 0;
                // The stop condition x != spawnCol also ends the walk at the spawn column, so a
                // marker past the spawn cannot make the loop run off the map.
                for (int x = fromX; x != markerX && x != spawnCol; x += stepX) {
                    if (map.getTile(x, markerY) != 0 && map.getTile(x, markerY) != 29) {
                        rowRun++;
                    } else {
                        rowRun = 0;
                    }
                    if (rowRun > 1) {
                        rowClear = false;
                        break;
                    }
                }
                // If the column-first route is blocked, the row-first route is tested: along
                // fromY, then down markerX.
                if (!columnClear || !rowClear) {
                    // 세로 먼저 가는 길이 막혔으면 가로 먼저 가는 길을 검사
                    int firstRowRun = 0;
                    for (int x = fromX; x != markerX && x != spawnCol; x += stepX) {
                        if (map.getTile(x, fromY) != 0 && map.getTile(x, fromY) != 29) {
                            firstRowRun++;
                        } else {
                            firstRowRun = 0;
                        }
                        if (firstRowRun > 1) {
                            firstRowClear = false;
                            break;
                        }
                    }
                    int lastColumnRun = 0;
                    for (int y = fromY; y != markerY && y != spawnRow; y += stepY) {
                        if (map.getTile(markerX, y) != 0 && map.getTile(markerX, y) != 29) {
                            lastColumnRun++;
                        } else {
                            lastColumnRun = 0;
                        }
                        if (lastColumnRun > 1) {
                            lastColumnClear = false;
                            break;
                        }
                    }
                    // Row-first is clear, so its walls become broken tiles via breakWall. Tiles
                    // that are neither 1 nor 2 are left as they are.
                    if (firstRowClear && lastColumnClear) {
                        for (int x = fromX; x != markerX && x != spawnCol; x += stepX) {
                            if (map.getTile(x, fromY) != 0) {
                                breakWall(x, fromY, map);
                            }
                        }
                        for (int y = fromY; y != markerY && y != spawnRow; y += stepY) {
                            if (map.getTile(markerX, y) != 0) {
                                breakWall(markerX, y, map);
                            }
                        }
                    } else {
                        // 둘 다 막혔으면 벽을 아예 지움
                        for (int y = fromY; y != markerY && y != spawnRow; y += stepY) {
                            if (map.getTile(fromX, y) != 0) {
                                map.setTile(fromX, y, 0, 0);
                                if (y + 1 < mapRows) {
                                    map.setTile(fromX, y + 1, 0, 0);
                                }
                            }
                        }
                        for (int x = fromX; x != markerX && x != spawnCol; x += stepX) {
                            if (map.getTile(x, markerY) != 0) {
                                map.setTile(x, markerY, 0, 0);
                                if (markerY + 1 < mapRows) {
                                    map.setTile(x, markerY + 1, 0, 0);
                                }
                            }
                        }
                        int doneX = 1;
                        int doneY = 1;
                    }
                } else {
                    // Column-first is clear, so its wall tiles are broken along that L.
                    for (int y = fromY; y != markerY && y != spawnRow; y += stepY) {
                        if (map.getTile(fromX, y) != 0) {
                            breakWall(fromX, y, map);
                        }
                    }
                    for (int x = fromX; x != markerX && x != spawnCol; x += stepX) {
                        if (map.getTile(x, markerY) != 0) {
                            breakWall(x, markerY, map);
                        }
                    }
                }
                // The reached marker becomes the new start, and the index search resumes after it.
                fromX = markerX;
                fromY = markerY;
                advanced = true;
                break;
            }
        } while (advanced);
    }

    // 가로벽(1)은 3번, 세로벽(2)은 4번 타일로 바꿈
    public void breakWall(int x, int y, TileMap map) {
        if (map.getTile(x, y) == 1) {
            map.setTile(x, y, 3, 0);
        } else if (map.getTile(x, y) == 2) {
            map.setTile(x, y, 4, 0);
        }
    }

    /**
     * Rows 0 and mapRows-1 get tile 1 and columns 0 and MAP_COLS-1 get tile 2. The column loop
     * runs second, so the four corners end up as 2.
     */
    public void buildBorder(TileMap map) {
        for (int x = 0; x < MAP_COLS; x++) {
            map.setTile(x, 0, 1, 0);
            map.setTile(x, mapRows - 1, 1, 0);
        }
        for (int y = 0; y < mapRows; y++) {
            map.setTile(0, y, 2, 0);
            map.setTile(MAP_COLS - 1, y, 2, 0);
        }
    }

    // 벽이 만나는 곳을 이웃 벽 방향에 맞는 이음 타일로 바꿈
    public void joinWalls(TileMap map) {
        int countRight = 0;
        int countLeft = 0;
        int countDown = 0;
        int countUp = 0;
        for (int y = 0; y < mapRows; y++) {
            for (int x = 0; x < MAP_COLS; x++) {
                boolean right = false;
                boolean left = false;
                boolean down = false;
                boolean up = false;
                // Left and up allow index 0, but right and down stop one cell short of the last
                // column or row, so a neighbour on the outer border never counts as right or down.
                if (map.getTile(x, y) == 2 || map.getTile(x, y) == 1) {
                    if (x - 1 >= 0 && map.getTile(x - 1, y) != 0) {
                        left = true;
                    }
                    if (x + 1 < MAP_COLS - 1 && map.getTile(x + 1, y) != 0) {
                        right = true;
                    }
                    if (y - 1 >= 0 && map.getTile(x, y - 1) != 0) {
                        up = true;
                    }
                    if (y + 1 < mapRows - 1 && map.getTile(x, y + 1) != 0) {
                        down = true;
                    }
                    // Only junctions of three or four neighbours are replaced. Straight runs and
                    // corners keep 1 or 2. With all four sides set, tile 9 wins because it is
                    // tested first.
                    if (up && down && right && left) {
                        map.setTile(x, y, 9, 0);
                    } else if (up && down && right) {
                        map.setTile(x, y, 8, 0);
                    } else if (up && down && left) {
                        map.setTile(x, y, 7, 0);
                    } else if (up && right && left) {
                        map.setTile(x, y, 10, 0);
                    } else if (down && right && left) {
                        map.setTile(x, y, 11, 0);
                    }
                }
            }
        }
    }

    public void breakRandomWalls(TileMap map) {
        // Skips the outer ring so x±1 and y±1 stay inside the map. Only the middle of a straight
        // run of three identical walls can break, each with a 15% chance.
        for (int y = 1; y < mapRows - 1; y++) {
            for (int x = 1; x < MAP_COLS - 1; x++) {
                if (map.getTile(x, y) == 2 && map.getTile(x, y - 1) == 2 && map.getTile(x, y + 1) == 2) {
                    if (DataReader.random(100) < 15) {
                        breakWall(x, y, map);
                    }
                } else if (map.getTile(x, y) == 1 && map.getTile(x - 1, y) == 1 && map.getTile(x + 1, y) == 1 && DataReader.random(100) < 15) {
                    breakWall(x, y, map);
                }
            }
        }
    }

    // 빈 칸 300곳에 13번 타일을 흩뿌림
    public void scatterTiles(TileMap map) {
        int x = 0;
        int y = 0;
        // Each pick retries until it lands on a 0 tile. If fewer than 300 empty cells remain, this
        // loop never ends.
        for (int n = 0; n < 300; n++) {
            int col;
            int row;
            do {
                // random(MAP_COLS - 1) plus 1 gives columns 1..MAP_COLS-1, assuming random(n)
                // returns 0..n-1. Row 0 and column 0 are excluded, but the last row and column can
                // still be picked.
                col = 1 + DataReader.random(MAP_COLS - 1);
                row = 1 + DataReader.random(mapRows - 1);
            } while (map.getTile(col, row) != 0);
            map.setTile(col, row, 13, 0);
        }
    }

    public void breakTile(int col, int row, int dirX, int dirY) {
        int offset = 15;
        // The tile always becomes 14. A sprite is added only when random(100) is 60 or less, about
        // 61% of the time if random is uniform over 0..99.
        tileMap.setTile(col, row, 14, 0);
        if (DataReader.random(100) > 60) {
            return;
        }
        // The level is at least 1 even when random(difficulty3) gives 0.
        Sprite sprite = createSprite(-1, Math.max(DataReader.random(difficulty3), 1), false);
        int centerX = col * tileWidth + tileWidth / 2;
        int centerY = row * tileHeight + tileHeight / 2;
        // 주어진 방향이 비어 있으면 그쪽, 아니면 비어 있는 이웃 칸에 놓음
        if (tileMap.getTile(col + sign(dirX), row + sign(dirY)) == 0) {
            sprite.x = centerX + 15 * sign(dirX);
            sprite.y = centerY + 15 * sign(dirY);
        } else if (tileMap.getTile(col + 1, row) == 0) {
            sprite.x = centerX + 15;
            sprite.y = centerY;
        } else if (tileMap.getTile(col - 1, row) == 0) {
            sprite.x = centerX - 15;
            sprite.y = centerY;
        } else if (tileMap.getTile(col, row + 1) == 0) {
            sprite.x = centerX;
            sprite.y = centerY + 15;
        } else if (tileMap.getTile(col, row - 1) == 0) {
            sprite.x = centerX;
            sprite.y = centerY - 15;
        }
        addSprite(sprite);
        refreshSprites();
    }

    public void paintMap(Graphics graphics) {
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (activeMenu == null) {
            createMapView();
        }
        checkpoint("MAP1");
        // Clamps the scroll between 0 and the far edge of a 48x40-cell map view. Both axes scale
        // by TILE_W. Example: TILE_W 8, width 240 gives an X maximum of 384 - 240 + 30 = 174.
        int scrollX = Math.min(48 * TILE_W - screenWidth + 2 * OFFSET_X, Math.max(0, cameraOffsetX - screenWidth / 2));
        int scrollY = Math.min(40 * TILE_W - screenHeight + 2 * OFFSET_Y, Math.max(0, cameraOffsetY - screenHeight / 2));
        activeMenu.setPosition(-scrollX + OFFSET_X, -scrollY + OFFSET_Y);
        activeMenu.paint(graphics);
        for (int i = 0; i < labels2.length; i++) {
            // labelPositions holds 13 entries and labels2 holds 12, so the last position is
            // unused. Each label is centred, then shifted 10 px left.
            int labelX = (labelPositions[i][0] + 1) * 4 * TILE_W - scrollX;
            int labelY = (labelPositions[i][1] + 1) * 4 * TILE_H - scrollY;
            int textX = labelX - (measureText(labels2[i]) >> 1);
            drawText(graphics, labels2[i], textX - 10, labelY, true);
        }
        checkpoint("MAP4");
        graphics.setColor(180, 180, 180);
        // 표시는 깜박이며 그려짐
        if (frameCounter2 % 4 > 2) {
            if (player.marker != null && player.marker.length > 3) {
                // Area index times 4 plus the sub-block within the area. Example: posX 800,
                // tileWidth 32, MAP_COLS 100 gives 800/32/25 = 1.
                int markX = (player.marker[0] * 4 + player.marker[2] / tileWidth / (MAP_COLS / 4)) * TILE_W - scrollX;
                int markY = (player.marker[1] * 4 + player.marker[3] / tileHeight / (mapRows / 4)) * TILE_H - scrollY;
                graphics.setColor(255, 0, 0);
                graphics.fillRect(markX + OFFSET_X, markY + OFFSET_Y, TILE_W, TILE_H);
            }
            // Uses the same area-and-block conversion as the marker, so both share one grid.
            int posX = (player.areaX * 4 + player.posX / tileWidth / (MAP_COLS / 4)) * TILE_W - scrollX;
            int posY = (player.areaY * 4 + player.posY / tileHeight / (mapRows / 4)) * TILE_H - scrollY;
            graphics.setColor(0);
            graphics.fillRect(posX + OFFSET_X, posY + OFFSET_Y, TILE_W, TILE_H);
        }
        int columns = screenWidth / iconImages[IMAGE_LEFT].getWidth();
        int rows = screenHeight / iconImages[BORDER_IMAGE].getHeight();
        drawFrame(graphics, 0, 0, screenWidth, screenHeight, columns, rows);
        paintOverlay(graphics);
    }

    public GameCanvas(DataReader reader) throws IOException {
        init(reader);
    }

    public void setViewMode(int state) {
        switch (state) {
            case 0x10:
                // The map view (0x10) centres on the player's area. Other states keep the last
                // camera offsets.
                cameraOffsetX = player.areaX * 4 * TILE_W;
                cameraOffsetY = player.areaY * 4 * TILE_H;
                break;
            default:
                break;
        }
        screenState = state;
        flagA = true;
    }


    public void loadAssets() throws IOException {
        setProgress2(1);
        System.gc();

        setProgress2(2);
        getInt(5034);
        setProgress2(3);
        loadGlyphs();
        setProgress2(8);

        charset = getString(9940);

        labels2 = new String[12];
        for (int i = 0; i < labels2.length; i++) {
            labels2[i] = getString(9900 + i);
        }
        try { Thread.sleep(100); } catch (Exception e) { }

        loadConfig();
        setProgress2(9);

        iconImages = new Image[IMAGE_COUNT];
        digitImages = new Image[BLOCK_TYPES];
        enemies = new Vector(PROJECTILE_MAX);
        animations = new Animation[5];
        entities = new Sprite[ENTITY_MAX];
        sprites = new Vector(5 * 5);

        // Config ints are read before the font image, because fontImage loads only when flag 6000
        // is set. A failed font load is ignored and leaves fontImage null.
        selected = reader.readInt(6000) != 0;

        glyphWidth = reader.readInt(6003);
        lineHeight = reader.readInt(6004);

        try {
            if (selected) {
                fontImage = loadImage(14);
            }
        } catch (Exception e) { }

        setProgress2(10);

        hudBar = loadImage(23);
        setProgress2(20);

        healthIcon = loadImage(4);
        setProgress2(30);

        backgroundImage2 = loadImage(15);
        floorImage = loadImage(208);
        overlay = loadImage(216);
        doorImage = loadImage(211);
        setProgress2(40);

        bonusAnim = Animation.load(this, 25);

        cursorImage = loadImage(31);
        pauseImage = loadImage(57);
        setProgress2(50);
        leftArrow = loadImage(19);

        logoImage = loadImage(22);

        // Icon images are resources 49..49+IMAGE_COUNT-1, and digit images start at BLOCK_BASE.
        for (int i = 0; i < IMAGE_COUNT; i++) {
            iconImages[i] = loadImage(49 + i);
        }
        setProgress2(60);

        for (int i = 0; i < BLOCK_TYPES; i++) {
            digitImages[i] = loadImage(BLOCK_BASE + i);
        }
        setProgress2(70);


        setProgress2(80);

        enemyImages = new Image[ARCHER_COUNT];
        for (int i = 0; i < ARCHER_COUNT; i++) {
            enemyImages[i] = loadImage(ENEMY_IMAGE_BASE + i);
        }

        for (int i = 0; i < 5; i++) {
            // 1번은 0번 애니메이션을 같이 씀
            if (i == 1) {
                animations[i] = animations[i - 1];
            } else {
                animations[i] = Animation.load(this, ANIM_BASE + i);
            }
        }
        setProgress2(90);

        player = new GameSession(this);

        // All achievement flags start set after loading.
        for (int i = 0; i < achievements.length; i++) {
            achievements[i] = true;
        }

        barWidth = reader.readInt(1440);

        setProgress2(100);
        startPlayback(-1, 228, -1, true);

    }

    public void paintScore(Graphics g) {
        // marker must have at least five entries here, or indexing [4] throws.
        if (player.marker[4] == 0 && player.counterVisible) {
            String message = "" + (player.counterTotal - player.counterUsed);

            int textX = screenWidth - measureText(message);

            if (player.counterIcon != -1) {
                int slot = player.counterIcon;

                animations[slot].setState(2);

                animations[slot].setPosition(screenWidth - (animations[slot].getWidth() >> 1), screenHeight - hudBar.getHeight() + 12);
                // Icons 0..3 are clipped to the lower two thirds of their height. The clip is
                // reset before the text is drawn.
                if (player.counterIcon < 4) {
                    g.setClip(screenWidth - animations[slot].getWidth(), screenHeight - hudBar.getHeight() - animations[slot].getHeight() / 3, animations[slot].getWidth(), animations[slot].getHeight() / 3 * 2);
                }
                animations[slot].paint(g);
                textX -= animations[slot].getWidth();
            }

            g.setClip(0, 0, screenWidth, screenHeight);
            drawText(g, message, textX, screenHeight - hudBar.getHeight() - lineHeight, true);
        }
    }

    public void generateLevel(byte areaX, byte areaY) {

        try {
            setProgress(25); // 화면 로딩용 progress 관련

            buildChunk(areaX, areaY, 2);
            setProgress(30); // 화면 로딩용 progress 관련

            // Reads the centre cell of the 4x4 area, the same cell buildChunk uses.
            byte cell = levelLayout[(byte) (areaY * 4) + 2][(byte) (areaX * 4) + 2];
            int zone = cell;

            // Odd zone values round up to the next even value, so 1 and 2 both select
            // IMAGE_IDS[0]. A zone above 10, or 0 or below, indexes out of range, and the outer
            // catch swallows the error.
            if (zone % 2 != 0) {
                zone = zone + 1;
            }

            Image imgg = loadImage(IMAGE_IDS[(zone / 2) - 1]); // 타일 이미지 (바닥) 로딩
            // The foreground map has half as many columns, each twice as wide, so it covers the
            // same pixel area as backgroundLayer.
            tileMap = new TileMap(MAP_COLS / 2, mapRows, imgg, null, tileWidth * 2, tileHeight, null);

            int placed = -1;

            setProgress(40);
            int blockCount = getInt(LEVEL_BASE_ID + zone / 2 - 1);
            currentLayer = (byte) (zone == 2 ? 0 : zone == 4 ? 1 : zone == 6 ? 0 : zone == 8 ? 2 : zone == 10 ? 3 : -1);

            // placed starts at -1, so blockCount + 1 placement attempts are made. Failed canPlace
            // attempts still use up a turn.
            while (placed < blockCount) {
                placed++;

                // The column falls in 3..MAP_COLS/2-4 and the row in 5..mapRows-6, which keeps the
                // two-tall block (row and row-1) off the borders.
                int col = DataReader.random(MAP_COLS / 2 - 6);
                int row = DataReader.random(mapRows - 10);

                col += 3;
                row += 5;

                int width = 1;
                int type;

                int roll = DataReader.random(100);
                // Type probabilities are 50% for 0, 35% for 1 and 15% for 2.
                type = (byte) (roll < 50 ? 0 : roll < 85 ? 1 : 2);

                if (canPlace(backgroundLayer, tileMap, col, row, (byte) type)) {
                    int height = 2;
                    for (byte i = 0; i < height; i++) {
                        for (byte j = 0; j < width; j++) {
                            // The lower tile is 4+type and the upper one is 1+type, each ORed with
                            // its kind bits.
                            tileMap.setTile(col + j, row - i, ((4 + type - (i * 3))) | tileKind((byte) (4 + type - (i * 3))), 0);
                        }
                    }

                    // Progress runs from 40 toward 80 with integer maths. Example: blockCount 100,
                    // placed 50 gives 40 + 50*50/100 = 65. A blockCount of 0 throws, which is
                    // silently caught.
                    setProgress(Math.min((40 + 5000 / blockCount * placed / 100), 80));
                }
            }

            rebuildItems();

            spawnRandomEnemies(MAP_COLS, mapRows);

        } catch (IOException ioe) {    }
        catch (Exception ex) { }
    }

    public void buildChunk(byte areaX, byte areaY, int mode) {
        backgroundLayer = new TileMap(MAP_COLS, mapRows, floorImage, null, tileWidth, tileHeight, null);

        // areaX, areaY => levelLayout을 4x4 칸씩 나눈 구역의 index

        byte rowStart = (byte) (areaY * 4);
        byte colStart = (byte) (areaX * 4);

        int centerRow = areaY * 4 + 2;
        int centerCol = areaX * 4 + 2;

        byte centerCell = levelLayout[centerRow][centerCol];
        int limit = 100;

        int areaIndex = -1;
        // Example: a centre cell of 4 gives enemyLevel 1.
        enemyLevel = (byte) ((centerCell >> 1) - 1);

        // The first region (rows of x0,y0,x1,y1,level) containing the centre sets the base
        // difficulty. Threshold pairs in letterGlyphs can override it, and a 0 threshold ends the
        // list. The first threshold met wins, so pairs should be listed in descending order.
        for (int i = 0; i < digitGlyphs.length; i++) {
            if (centerCol < digitGlyphs[i][0] || centerCol > digitGlyphs[i][2] || centerRow < digitGlyphs[i][1] || centerRow > digitGlyphs[i][3]) {
                continue;
            }

            difficulty3 = digitGlyphs[i][4];

            for (int j = 0; j < letterGlyphs.length; j++) {
                if (letterGlyphs[j][0] == i) {
                    for (int k = 1; k < letterGlyphs[j].length - 1 && letterGlyphs[j][k] != 0; k += 2) {
                        if (player.progress >= letterGlyphs[j][k]) {
                            difficulty3 = letterGlyphs[j][k + 1];
                            break;
                        }
                    }
                }
            }

            break;
        }

        difficulty3 += player.difficultyBonus;
        // maxEnemies grows linearly up to difficulty 30, then caps at PROJECTILE_MAX, with a
        // minimum of 2. Example: 12 gives 12*10/30 = 4.
        maxEnemies = difficulty3 <= 30 ? difficulty3 * PROJECTILE_MAX / 30 : PROJECTILE_MAX;
        maxEnemies = maxEnemies < 2 ? 2 : maxEnemies;

        int spawnRange = difficulty3 >> 2;


        // The result is clamped to 1..4. A difficulty below 4 gives a spawnRange of 0 passed to
        // random.
        bonusCount = Math.max(1, Math.min((DataReader.random(spawnRange)), 4));
        // 구역의 각 칸을 타일맵의 (MAP_COLS / 4) x (mapRows / 4) 영역으로 채움, 빈 칸은 가운데 칸 값으로
        for (byte cellRow = rowStart, blockRow = 0; cellRow < rowStart + 4; cellRow++, blockRow++) {
            for (byte cellCol = colStart, blockCol = 0; cellCol < colStart + 4; cellCol++, blockCol++) {
                int baseRow = (mapRows / 4) * blockRow;
                for (int dy = 0; dy < mapRows / 4; dy++) {
                    int baseCol = (MAP_COLS / 4) * blockCol;
                    for (int dx = 0; dx < MAP_COLS / 4; dx++) {
                        byte cell = levelLayout[cellRow][cellCol];
                        if (cell != 0) {
                            backgroundLayer.setTile(baseCol + dx, baseRow + dy, cell | parityMask((byte) cell), 0);
                        } else {
                            backgroundLayer.setTile(baseCol + dx, baseRow + dy, centerCell | parityMask((byte) centerCell), 0);
                        }
                    }
                }
            }
        }
    }


}
