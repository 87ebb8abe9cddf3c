import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends FullCanvas
        implements PlayerListener, Runnable, CommandListener {

    public DataReader reader;
    public short[] shortTable;
    public short[] altShortValues;
    public static boolean paused = false;
    public byte[] byteBuffer;
    private boolean firstFrame = true;
    boolean ready = true;
    protected int color = 16777215;
    boolean switchFlag;
    protected boolean paused2 = false;
    static final String[] mediaExt = new String[] {
            "mid", "wav", "amr", "mmf", "spf", "mp3"
    };
    InputStream[] mediaStreams;

    Form aboutForm;
    int cCounter = 0;
    public int screenHeight = getHeight();

    public GameSession player = null;
    public byte gameMode = 2;
    public int difficulty3 = 1;
    public byte tileSymbol = -1;
    public static byte TILE_EMPTY = 1;
    public static byte SIDE_IMAGE = 3;
    public int screenState = 32;
    public long lastInput = 0;
    public long lastTime = 0;
    public Image overlay = null;
    public String statusText = "";
    public int cursorX = -1;
    public int cursorY = -1;
    public int hoverX = -1;
    public int hoverY = -1;
    public int spawnCol = -1;
    public int spawnRow = -1;
    public int exitCellX = -1;
    public int exitCellY = -1;
    public boolean flagR = false;
    public boolean active2 = true;
    public boolean active = true;
    public ArmyState army = null;
    public byte[][] levelLayout = (byte[][]) null;
    public byte[][] savedMap = (byte[][]) null;
    public TileMap backgroundLayer = null;
    public TileMap tileMap = null;
    public Vector sprites = null;
    public Vector enemies = null;
    public boolean[] achievements = new boolean[12];
    public static final int[] IMAGE_IDS = new int[] {
            209, 210, 209, 213, 212
    };
    public static int MAP_COLS = 100;
    public static int viewCols = 80;
    public static int viewRows = 80;
    public static int tileWidth = 32;
    public static int tileHeight = 32;
    public static int viewPixelWidth = viewCols * tileWidth;
    public static int viewHeightPx = viewRows * tileHeight;
    public static int seed = (int) System.currentTimeMillis();
    public static int itemImageId = 34;
    public static int eventStart = 2000;
    public static int eventStop = 2001;
    public byte[][] labelPositions = new byte[][] {
            {
            1, 0
    }, {
            1, 7
    }, {
            2, 5
    }, {
            3, 0
    }, {
            3, 3
    }, {
            4, 2
    }, {
            5, 6
    }, {
            6, 3
    }, {
            6, 9
    }, {
            8, 7
    }, {
            9, 6
    }, {
            10, 4
    }, {
            10, 8
    }
    };
    public int[][] cellPixelPos = new int[13][2];
    public boolean[] cellFlags = new boolean[13];
    public int selectedIndex = -1;

    public static byte initCellX = 8;
    public static byte initCellY = 6;
    /**
     * Starts the player just right of the horizontal map centre; initPixelY reads mapRows, which
     * must already be set when this static initializer runs.
     */
    public static int initPixelX = tileWidth * (MAP_COLS / 2) + 150;
    public static int initPixelY = tileHeight * (mapRows / 2);

    public boolean needsReset = false;
    public boolean gameOver = false;
    public boolean suppressMove = false;
    public boolean pendingSpawn = false;
    public Vector objectList = null;
    public boolean flagV = false;
    public boolean busy2 = false;
    public String message = "";
    public int flashState = 0;
    public int counter = 0;
    public boolean dirty3 = true;
    public boolean debugMode = false;
    // last cell indices that still count as inside the current map
    int maxCellX = 0;
    int maxCellY = 0;

    public void startLevel(byte cellX, byte cellY) throws IOException {
        setProgress(21);
        resetCounters();
        setProgress(25);
        buildChunk(cellX, cellY, 0);
        setProgress(30);
        // The chunk value is read from the centre of the 4x4 block in levelLayout that belongs to
        // this map cell; for cellX = 2, cellY = 1 that is row 6, column 10.
        byte chunk = levelLayout[cellY * 4 + 2][cellX * 4 + 2];

        // Chunk 2 gives index 0 and chunk 10 gives index 4. Any chunk below 2 or above 10 falls
        // outside IMAGE_IDS and throws.
        int idx = (byte) (chunk / 2 - 1);
        int imageId = IMAGE_IDS[idx];
        int cols = viewCols / 2;
        int rows = viewRows;
        Image tileImage = loadImage(imageId);
        tileMap = new TileMap(cols, rows, overlay, tileImage, 2 * tileWidth,
                tileHeight, null);

        army = null;
        Image tileImage2 = loadImage(itemImageId);
        Animation itemAnim = new Animation(tileImage2, getInt(eventStart),
                getInt(eventStop));
        army = new ArmyState(this, 5, itemAnim,
                viewPixelWidth / 2 + 100, viewHeightPx / 2 + 250, null);
        addObject(army);

        // Fills the army to the capacity of its members vector. At difficulty 2 or higher each
        // member rolls difficulty/2 plus 0..difficulty-1, so difficulty 4 gives 2 to 5.
        for (int k = 0; k < army.members.capacity(); k++) {
            Sprite spr = null;
            if (difficulty3 >= 2) {
                spr = spawnItem(-1, (difficulty3 >> 1) + DataReader.nextInt(difficulty3), true);
            } else {
                spr = spawnItem(-1, 1 + DataReader.nextInt(2), true);
            }
            army.members.addElement(spr);
        }

        setProgress(50);
        int m = -1;
        // setProgress(40) follows setProgress(50), so the progress bar briefly moves backwards at
        // this point.
        setProgress(40);
        int n = 100;
        int n1 = 100;
        int scRows = tileMap.height() / 4;
        int scCols = tileMap.width() / 4;

        // try to place 2x4 tile structures on the map
        while (m < n) {
            m++;

            int rand1 = DataReader.nextInt(scCols - 5);
            // Placement uses 4-tile steps starting at tile 8 on each axis. With 40 map columns,
            // scCols is 10, so placeX is one of 8, 12, 16, 20 or 24.
            int placeX = 2 * 4 + rand1 * 4;
            int rand2 = DataReader.nextInt(scRows - 5);
            int placeY = 8 + rand2 * 4;
            byte rows3 = 4;
            byte cols3 = 2;

            if (!canPlace(backgroundLayer, tileMap, placeX, placeY, (byte) 0)) {
                continue;
            }

            tileSymbol = 4;

            for (byte i = 0; i < rows3; i = (byte) (i + 1)) {
                for (byte j = 0; j < cols3; j = (byte) (j + 1)) {
                    // Tile ids run from 1 to 8, row by row, across the 2-wide, 4-high block. For
                    // row i = 2 and column j = 1 the id is 6.
                    byte idxTile = (byte) (j + 1 + cols3 * i);
                    int tileId = idxTile | tileKind(idxTile);
                    tileMap.setValue(placeX + j, placeY + i, tileId, 0);
                }
            }

            // The progress value works out to 40 + 25 * m / 100 with n + n1 = 200, so it never
            // passes 60 during this loop.
            setProgress(Math.min(40 + 50 * 100 / (n + n1) * m / 100, 60));
        }

        // The tileSymbol set here only takes effect after structure placement has ended, which
        // always runs with tileSymbol 4.
        if (chunk == 2) {
            tileSymbol = 0;
        } else if (chunk == 4) {
            tileSymbol = 1;
        } else if (chunk == 6) {
            tileSymbol = 0;
        } else if (chunk == 8) {
            tileSymbol = 2;
        } else if (chunk == 10) {
            tileSymbol = 3;
        } else {
            tileSymbol = -1;
        }

        // scatter two-tile-high objects of three kinds
        int idx2 = -1;
        while (idx2 < n1) {
            idx2++;
            int rows2 = 2;
            int cols2 = 1;
            // Positions are kept at least 3 columns from the side edges and 5 rows from the top
            // and bottom edges, so the second tile at placeY2 - 1 always stays on the map.
            int placeX2 = DataReader.nextInt(tileMap.width() - 6);
            int placeY2 = DataReader.nextInt(tileMap.height() - 10);
            placeX2 += 3;
            placeY2 += 5;

            int typeRand = DataReader.nextInt(100);
            // A roll of 0-49 gives kind 0, 50-84 gives kind 1 and 85-99 gives kind 2, which is a
            // 50/35/15 percent split.
            byte chunkSymbol = (byte) (typeRand >= 50 ? typeRand >= 85 ? 2 : 1
                    : 0);

            if (!canPlace(backgroundLayer, tileMap, placeX2, placeY2, chunkSymbol)) {
                continue;
            }

            for (byte b1 = 0; b1 < rows2; b1++) {
                for (byte b2 = 0; b2 < cols2; b2++) {
                    // The lower tile at b1 = 0 has value 4 + kind. The upper tile one row above
                    // has value 1 + kind, so kind 2 produces tiles 6 and 3.
                    int val = 4 + chunkSymbol - b1 * 3;
                    int tileVal = val | tileKind((byte) val);
                    tileMap.setValue(placeX2 + b2, placeY2 - b1, tileVal, 1);
                }
            }

            // Both counters go into the formula, so the value climbs from about 50 towards the cap
            // of 80.
            setProgress(Math.min(40 + 50 * 100 / (n + n1) * (m + idx2) / 100,
                    80));
        }

        selectedIndex = -1;
        // If (cellX, cellY) is not one of the 13 label positions, selectedIndex stays -1 and the
        // next line throws ArrayIndexOutOfBoundsException.
        for (int l = 0; l < 13; l++) {
            if (labelPositions[l][0] == cellX && labelPositions[l][1] == cellY) {
                selectedIndex = l;
                break;
            }
        }
        cellFlags[selectedIndex] = true;

        // pick a random cell whose background value is even
        do {
            int x1 = 4 + DataReader.nextInt(viewCols / 2 - 8);
            int y1 = 4 + DataReader.nextInt(viewRows - 8);

            if (backgroundLayer.valueAt(x1, y1) % 2 != 0) {
                continue;
            }

            cellPixelPos[selectedIndex][0] = x1 * tileWidth;
            cellPixelPos[selectedIndex][1] = y1 * tileHeight;
            break;
        } while (true);
        selectCell(cellPixelPos[selectedIndex][0], cellPixelPos[selectedIndex][1]);
    }

    public void enterCell(byte cellX, byte cellY, boolean allowReturn) {
        setProgress(0);

        player.actors = null;
        player.atGoal = false;

        // Seeding with this cell's stored value makes the same cell regenerate with the same
        // layout each time it is entered.
        DataReader.setSeed(savedMap[cellY][cellX]);
        statusText = getString(646);
        setViewMode(32);
        setProgress(1);

        if (objectList != null) {
            objectList.removeAllElements();
        }
        if (enemies != null) {
            enemies.removeAllElements();
        }
        if (player.extraActor != null) {
            player.extraActor = null;
        }

        int mode = 0;
        // If prepareMap throws an IOException, it is ignored and levelLayout may still be null,
        // which makes the next read throw NullPointerException.
        if (levelLayout == null) {
            try {
                prepareMap();
            } catch (IOException e) {
            }
        }
        setProgress(20);

        // Any positive layout flag is turned into 2. After that, allowReturn forces 1, so the
        // switch only ever sees 0, 1 or 2.
        byte flag = levelLayout[cellY * 4 + 1][cellX * 4 + 1];
        if (flag >= 1) {
            flag = 2;
        }

        if (allowReturn) {
            int dx = player.pixelX - spawnCol;
            int dy = player.pixelY - spawnRow;
            // The results of these abs calls are thrown away, so dx and dy have no effect.
            Math.abs(dx);
            Math.abs(dy);
            flag = 1;
        }

        selectedIndex = -1;
        // Exceptions from startLevel or loadLevel are swallowed, and entry continues with whatever
        // map state was left behind.
        switch (flag) {
            case 0:
                try {
                    gameMode = 0;
                    startLevel(cellX, cellY);
                    break;
                } catch (Exception ex) {
                }
                break;
            case 1:
                try {
                    gameMode = 1;
                    loadLevel();
                    break;
                } catch (Exception ex) {
                }
                break;
            case 2:
                gameMode = 2;
                generateLevel(cellX, cellY);
                break;
        }

        addObject(player);

        centerCamera();
        player.cellPos = computeTileOffsets(player.pixelX, player.pixelY, true, null);

        // clear whatever blocks the player's start cell
        if (flag == 2 && tileMap.valueAt(player.cellPos[2], player.cellPos[3]) != 0) {
            byte oldVal = (byte) tileMap.valueAt(player.cellPos[2], player.cellPos[3]);
            tileMap.setValue(player.cellPos[2], player.cellPos[3], 0, 0);
            if (oldVal > 3) {
                tileMap.setValue(player.cellPos[2], player.cellPos[3] - 1, 0, 0);
            } else {
                tileMap.setValue(player.cellPos[2], player.cellPos[3], 0, 0);
            }
        }

        setProgress(90);
        spawnEntities();

        if (gameMode != 1) {
            selectCell(player.pixelX, player.pixelY);
        }

        setProgress(100);
        debugMode = true;
    }

    public void loadQuestText(int questId, boolean reSpawn) {
        player.atGoal = false;

        Object o1 = null;
        Object o2 = null;

        int[] goalValues = player.goalValues;
        String[] goalTexts = player.goalTexts;

        for (int i = 0; i < 5; i++) {
            // Each quest has five texts starting at id 3015 + questId * 5. The fifth text is also
            // parsed below as values.
            goalTexts[i] = getString(3015 + questId * 5 + i);
        }

        int textIndex = 3015 + questId * 5 + 4;
        String summary = getString(textIndex);

        Object o3 = null;
        int cControl = 0;

        // the last text holds ';'-separated quest values
        try {
            for (int gl = 0; gl < 7; gl++) {
                int value = Integer.parseInt(summary.substring(0, summary.indexOf(";")));
                if (gl == 2 || gl == 3) {
                    // Values 2 and 3 are cell quarters, which are turned into pixels with jitter
                    // added. With MAP_COLS 100 and tileWidth 32, a value of 1 gives 800 plus
                    // 0..349.
                    value = MAP_COLS / 4 * value * tileWidth
                            + DataReader.nextInt(MAP_COLS / 4 * (tileWidth / 2) - 50);
                }
                goalValues[gl] = value;
                summary = summary.substring(summary.indexOf(";") + 1, summary.length());
            }

            int flag = Integer.parseInt(summary.substring(0, summary.indexOf(";")));
            player.hasTarget = (flag == 1);
            summary = summary.substring(summary.indexOf(";") + 1, summary.length());

            int kind = Integer.parseInt(summary.substring(0, summary.indexOf(";")));
            player.actorKind = kind;
            summary = summary.substring(summary.indexOf(";") + 1, summary.length());
        } catch (StringIndexOutOfBoundsException sie) {
            showScreen(new Alert(new StringBuffer().append("STRING ERROR in loadHauptQuest")
                    .append(sie).toString()));
        }

        if (player.hasTarget) {
            hoverX = goalValues[0];
            hoverY = goalValues[1];
            cursorX = goalValues[2];
            cursorY = goalValues[3];
        }

        switch (goalValues[4]) {
            case 0:
                if (summary != null) {
                    // Whatever text is left after the last ';' must be an integer. The null branch
                    // is never taken because substring never returns null.
                    int goalCount = Integer.parseInt(summary);
                    player.goalCount = goalCount;
                } else {
                    player.goalCount = -1;
                }
                player.progress = 0;
                break;
            case 3:
                if (summary != null) {
                    int goalCount = Integer.parseInt(summary);
                    player.goalCount = goalCount;
                } else {
                    player.goalCount = -1;
                }
                break;
        }

        if (reSpawn) {
            spawnEntities();
        }

        if (gameMode != 1) {
            selectCell(player.goalValues[2], player.goalValues[3]);
        }

    }

    public void checkQuestGoal() {
        int dist = 50;
        boolean completed = false;

        switch (player.goalValues[4]) {
            case 0:
            case 3:
                // Quest types 0 and 3 count as reached within two screen heights. Types 1, 2 and 4
                // require the player to be within one tile.
                dist = 2 * screenHeight;
                break;
            case 1:
            case 2:
            case 4:
                dist = tileMap.tileSize;
                break;
        }

        // A quest with a target is completed at the exit cell, and only in mode 1. A quest without
        // a target is completed at its goal cell and position, in any other mode.
        if ((player.cellX == player.goalValues[0]
                && player.cellY == player.goalValues[1] && Math.abs(player.pixelX
                        - player.goalValues[2]) <= dist
                && Math.abs(player.pixelY - player.goalValues[3]) <= dist
                && !player.hasTarget && gameMode != 1)
                || (player.hasTarget && gameMode == 1
                        && Math.abs(exitCellX * tileWidth - player.pixelX) < dist
                        && Math.abs(exitCellY * tileHeight - player.pixelY) < dist)) {
            switch (player.goalValues[4]) {
                case 0:
                    player.atGoal = true;
                    break;
                case 1:
                case 2:
                case 4:
                    completed = true;
                    break;
                case 3:
                    // Reaching a type 3 goal puts every unplaced enemy into mode 10 and wakes any
                    // spawned actor that is still in mode -1.
                    int count = 0;
                    for (Enumeration em = enemies.elements(); em
                            .hasMoreElements();) {
                        ArmyState sp = (ArmyState) em.nextElement();
                        if (!sp.placed) {
                            sp.mode = 10;
                        }
                    }

                    for (int j = 0; j < player.actors.length; j++) {
                        if (player.actors[j] != null
                                && player.actors[j].mode == -1) {
                            player.actors[j].mode = 0;
                        }
                    }
                    break;
            }
        }

        if ((player.cellX == player.goalValues[0] && player.cellY == player.goalValues[1])
                && !player.hasTarget
                || player.hasTarget && gameMode == 1) {
            switch (player.goalValues[4]) {
                case 0:
                    completed = false;

                    if (!player.atGoal) {
                        break;
                    }

                    if (player.progress >= player.goalCount) {
                        completed = true;
                    }
                    break;
                case 3:
                    int i = 0;
                    boolean clear = true;
                    if (player.actors == null) {
                        completed = clear;
                        break;
                    }

                    // remove defeated actors; stop at the first one still fighting
                    while (i < player.actors.length && clear) {
                        ArmyState actor = player.actors[i];
                        if (actor != null) {
                            if (actor.mode == 9) {
                                clear = true;
                                removeObject(actor);
                                enemies.removeElement(actor);
                                player.actors[i] = null;
                                player.actorList.removeElement(actor);
                                Object unused = null;
                            } else {
                                clear = false;
                            }
                        } else {
                            clear = true;
                        }
                        i++;
                    }

                    // When every actor is gone, the remaining enemies are reset to mode 0 and the
                    // actor array is dropped, so this branch finishes at once on the next call.
                    if (clear) {
                        for (Enumeration em = enemies.elements(); em
                                .hasMoreElements();) {
                            ((ArmyState) em.nextElement()).mode = 0;
                        }
                        player.actors = null;
                    }
                    completed = clear;
                    break;
            }
        }

        if (completed) {
            // The script is not advanced while busy2 is set.
            if (!busy2) {
                advanceScript();
            }
        }
    }

    public void updateMovement() {
        if (gameOver) {
            suppressMove = false;
        }

        switch (gameMode) {
            case 0:
            case 2:
                maxCellX = (tileMap.width() - 1) - 1;
                maxCellY = tileMap.height() - 2 - 1;

                // gameOver is used here as an armed flag. A prompt fires only after the player has
                // been inside the bounds and away from the cursor, which stops it firing again
                // straight after arrival.
                if ((player.cellPos[2] < 1 || player.cellPos[3] < 1
                        || player.cellPos[2] > maxCellX || player.cellPos[3] > maxCellY)
                        && gameOver && !suppressMove) {
                    screenState = 1;
                    message = getString(645);
                    layoutFlashMessage();
                    counter = 0;
                    flashState = 1;
                    gameOver = false;
                    flagR = true;
                    pendingSpawn = false;

                    break;
                }

                if (Math.abs(player.cellX - player.goalValues[0]) == 0
                        && Math.abs(player.cellY - player.goalValues[1]) == 0
                        && Math.abs(player.pixelX - cursorX) < 15
                        && Math.abs(player.pixelY - cursorY) < 15 && gameOver
                        && !suppressMove) {
                    screenState = 1;
                    message = getString(645);
                    layoutFlashMessage();
                    dirty3 = true;
                    flashState = 1;
                    gameOver = false;
                    flagR = true;
                    // pendingSpawn tells handlePointer to re-enter the current cell with
                    // allowReturn instead of moving to a neighbouring cell.
                    pendingSpawn = true;

                    break;
                }

                if (!gameOver) {
                    gameOver = player.cellPos[2] >= 1
                            && player.cellPos[3] >= 1
                            && player.cellPos[2] <= maxCellX
                            && player.cellPos[3] <= maxCellY
                            && (Math.abs(player.pixelX - cursorX) > 15 || Math
                                    .abs(player.pixelY - cursorY) > 15);
                }

                break;
            case 1:
                int offsetX = spawnCol * tileWidth;
                int offsetY = spawnRow * tileHeight;

                if (Math.abs(player.pixelX - offsetX) < 40
                        && Math.abs(player.pixelY - offsetY) < 40 && gameOver
                        && !suppressMove) {
                    screenState = 1;
                    message = getString(645);
                    layoutFlashMessage();
                    dirty3 = true;
                    flashState = 1;
                    gameOver = false;
                    flagR = true;
                    break;
                }

                if (!gameOver) {
                    // The flag is armed only once the player is more than 50 pixels from the spawn
                    // point on both axes.
                    gameOver = Math.abs(player.pixelX - offsetX) > 50
                            && Math.abs(player.pixelY - offsetY) > 50;
                }
                break;
        }
    }

    public void handlePointer(int x, int y) {
        // The cell change only goes ahead when counter is 0. Otherwise the request is cancelled
        // and the flags are reset.
        if (counter == 0) {
            gameOver = false;
            flagR = false;
            suppressMove = true;
        } else {
            gameOver = false;
            flagR = false;
            suppressMove = true;
            return;
        }

        while (sprites.size() > 0) {
            sprites.removeElementAt(0);
        }

        while (enemies.size() > 0) {
            enemies.removeElementAt(0);
        }

        boolean allowReturn = false;

        int endLimitY = (backgroundLayer.height() - 1) * tileHeight;
        int endLimitX = (backgroundLayer.width() - 1) * tileWidth;

        switch (gameMode) {
            case 0:
            case 2:
                if (pendingSpawn) {
                    allowReturn = true;
                    pendingSpawn = false;
                    break;
                }

                // move to the neighbouring map cell on the side the player left
                if (player.cellPos[2] == 0) {
                    player.cellX--;
                    player.pixelX = endLimitX - 3 * tileWidth;
                } else if (player.cellPos[3] == 0) {
                    player.cellY--;
                    player.pixelY = endLimitY - 3 * tileHeight;
                } else if (player.cellPos[2] > maxCellX) {
                    player.cellX += 1;
                    player.pixelX = 3 * tileWidth;
                } else if (player.cellPos[3] > maxCellY) {
                    player.cellY += 1;
                    player.pixelY = 3 * tileHeight;
                }

                break;

            case 1:
                // Mode 1 returns the player to the stored cursor position plus 33 pixels, in the
                // cell given by hoverX and hoverY.
                int startX = cursorX + 33;
                int startY = cursorY + 33;

                player.pixelX = startX;
                player.pixelY = startY;
                player.cellX = (byte) hoverX;
                player.cellY = (byte) hoverY;
                break;
        }

        enterCell(player.cellX, player.cellY, allowReturn);
    }

    public void createActors(GameSession session) {
        if (session.slots == null) {
            session.slots = new GameMidlet[6];
        }

        GameMidlet[] players = session.slots;

        // This condition can never be true. Mode values outside 0-2 fall through to the last
        // branch.
        if (session.mode < 0 && session.mode > 2) {
            session.mode = 0;
        }

        if (session.mode == 0) {
            players[0] = new GameMidlet((byte) 0, this);
            players[1] = new GameMidlet((byte) 1, this);
            players[2] = new GameMidlet((byte) 2, this);
            players[3] = new GameMidlet((byte) 3, this);
            players[4] = new GameMidlet((byte) 4, this);
            players[5] = new GameMidlet((byte) 5, this);
        } else if (session.mode == 1) {
            players[0] = new GameMidlet((byte) 11, this);
            players[1] = new GameMidlet((byte) 7, this);
            players[2] = new GameMidlet((byte) 6, this);
            players[3] = new GameMidlet((byte) 8, this);
            players[4] = new GameMidlet((byte) 9, this);
            players[5] = new GameMidlet((byte) 10, this);
        } else {
            players[0] = new GameMidlet((byte) 11, this);
            players[1] = new GameMidlet((byte) 0, this);
            players[2] = new GameMidlet((byte) 6, this);
            players[3] = new GameMidlet((byte) 2, this);
            players[4] = new GameMidlet((byte) 8, this);
            players[5] = new GameMidlet((byte) 5, this);
        }
    }

    public void resetGame(boolean release) {
        if (release) {
            player = new GameSession(this);
        }

        player.cellX = initCellX;
        player.cellY = initCellY;
        player.pixelX = initPixelX;
        player.pixelY = initPixelY;
        player.tick = 0;
        player.update(0L, 0L);
        player.moveLocked = false;

        int rand1 = 12;
        int rand2 = 10;
        DataReader.setSeed(System.currentTimeMillis());
        // savedMap has 10 rows and 12 columns and is indexed as [cellY][cellX].
        savedMap = new byte[rand2][rand1];

        if (release) {
            for (int i = 0; i < achievements.length; i++) {
                achievements[i] = true;
            }
        }

        // one random seed per map cell
        for (int i = 0; i < savedMap.length; i++) {
            for (int j = 0; j < savedMap[0].length; j++) {
                // nextInt(seed) needs a positive bound. seed comes from the clock cast to int and
                // may be negative or zero.
                savedMap[i][j] = (byte) DataReader.nextInt(seed);
            }
        }

        if (release) {
            active = true;
            active2 = true;
            needsReset = true;
        } else {
            active = true;
            active2 = true;
            flagV = false;
            busy2 = false;
            writeSave(false);
        }

        for (int k = 0; k < 13; k++) {
            cellFlags[k] = false;
        }
    }

    public void spawnEntities() {
        // Entities are spawned only at the goal cell of a quest without a target, or in mode 1 for
        // a quest with a target.
        if (!(player.cellX == player.goalValues[0]
                && player.cellY == player.goalValues[1] && !player.hasTarget)
                && (!player.hasTarget || gameMode != 1)) {
            return;
        }

        int cX = player.goalValues[2];
        int cY = player.goalValues[3];
        if (gameMode == 1) {
            cX = exitCellX * tileWidth;
            cY = exitCellY * tileHeight;
        }

        switch (player.goalValues[4]) {
            case 1:
                player.marker = spawnItem(-1, difficulty3, false);
                player.marker.x = cX;
                player.marker.y = cY;
                sprites.addElement(player.marker);
                break;
            case 2:
                removeObject(player.extraActor);
                player.extraActor = new ArmyState(this, player.actorKind, cX, cY);
                addObject(player.extraActor);
                break;
            case 3:
                // goalCount must be zero or more. A value of -1 would make this array allocation
                // throw.
                player.actors = new ArmyState[player.goalCount];
                DataReader.setSeed(System.currentTimeMillis());

                for (int n = 0; n < player.actors.length; n++) {
                    ArmyState npc = null;
                    if (difficulty3 > 2) {
                        // Above difficulty 2, the first actor is created two levels stronger than
                        // the rest.
                        npc = spawnPiece(player.actorKind, n == 0 ? difficulty3 + 2
                                : difficulty3, null, false);
                    } else {
                        npc = spawnPiece(player.actorKind, difficulty3, null, false);
                    }

                    // retry until the actor is not too close to an already placed one
                    boolean valid = false;
                    while (!valid) {
                        int range = 100;
                        npc.posX = cX + DataReader.nextInt(range);
                        npc.posY = cY + DataReader.nextInt(range);
                        int l = 0;
                        while (l < player.actors.length) {
                            if (player.actors[l] != null) {
                                int distance = 15;
                                if (Math.abs(npc.posX - player.actors[l].posX) < distance
                                        && Math.abs(npc.posY - player.actors[l].posY) < distance) {
                                    valid = false;
                                    break;
                                }
                            }
                            l++;
                        }

                        // Placement is accepted when the scan reaches the last or second-to-last
                        // slot, so a clash with the final slot can still be accepted. With a
                        // single actor, every position is accepted.
                        if (l >= player.actors.length - 1) {
                            valid = true;
                        }
                    }

                    selectCell(npc.posX, npc.posY);
                    npc.placed = true;
                    npc.solid = true;
                    npc.mode = -1;
                    npc.cell = computeTileOffsets(npc.posX, npc.posY, false, npc.anim);

                    player.actors[n] = npc;

                    enemies.addElement(npc);
                    addObject(npc);
                }

                player.actorList.removeAllElements();
                int v = 0;

                // Every enemy, including any left from earlier, is re-added to the actor list and
                // linked to every other enemy, which is n*(n-1) links.
                while (v < enemies.size()) {
                    ArmyState npc = (ArmyState) enemies.elementAt(v);
                    npc.links.removeAllElements();
                    player.addActor(npc);

                    int w = 0;
                    while (w < enemies.size()) {
                        if (v != w) {
                            ArmyState other = (ArmyState) enemies.elementAt(w);
                            npc.linkTo(other);
                        }
                        w++;
                    }
                    v++;
                }
                break;
        }
    }
}
