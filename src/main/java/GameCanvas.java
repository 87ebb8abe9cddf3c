import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends FullCanvas implements PlayerListener, Runnable, CommandListener {

    public DataReader helper;
    public short[] shortTable;
    public short[] altShortValues;
    public int mapWidth;
    public int mapHeight;
    public int viewX;
    public int viewY;
    public boolean dirty;
    public boolean hasAltRow = true;

    /**
     * Single-bit masks where entry i equals 1 << i, covering bits 0 through 24.
     */
    private static final int[] bitMasks = {
        0x0001, 0x0002, 0x0004, 0x0008, 0x0010,
        0x0020, 0x0040, 0x0080, 0x0100, 0x0200,
        0x0400, 0x0800, 0x1000, 0x2000, 0x4000,
        0x8000, 0x10000, 0x20000, 0x40000, 0x80000,
        0x100000, 0x200000, 0x400000, 0x800000, 0x1000000
    };

    protected Thread gameThread;
    private int pending = 0;
    public static boolean paused;
    private boolean loaded;
    public byte[] byteData;
    private boolean firstPaint = true;
    private boolean firstRun = true;
    public boolean dirty2;
    Thread animThread;
    public Image background = null;
    public Image progressImage;
    public Image backgroundImage;
    public int progress = 0;
    boolean splashLoaded;
    boolean splashDone;
    int soundIndex = 7;
    int menuIndex = 7;
    boolean resumable;
    boolean ready = true;
    private Display display;
    protected int backColor = 0xFFFFFF;
    protected int leftMargin = getWidth() / 3;
    protected int bottomLine = getHeight() - 20;
    protected int progressWidth = getWidth() / 3;
    protected int progressHeight = 6;
    protected int progressBg = 0;
    int rightEdge = getWidth() - 10;
    int bottomEdge = getHeight() - 7;
    boolean blinkOn;
    /**
     * Entries from index 12 on can be replaced from settings slots 5013 onward; entries 14 and 15
     * are always overwritten from slots 5015 and 5016, even with -1.
     */
    private int[] keyCodes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 0, 0, 0, 0, -3, -4, -1, -2, -5, -5, 42, 48, 35};
    /**
     * Each entry is a 16-bit value pre-shifted into the upper half of an int; loadSettings
     * overwrites entries with the configured value shifted left by 16, so configured values must
     * fit in the low bits before shifting.
     */
    private int[] flagMasks = {8388608, 327680, 262144, 393216, 65536, 1048576, 131072, 589824, 524288, 655360, 4194304,
            16777216};
    Command backCommand;
    boolean ended;
    protected boolean paused2;
    protected int continueIndex = -1;
    protected int cursorY2 = -1;
    protected int loadIndex = -1;
    protected int optionsIndex = -1;
    protected int soundFlagsMask;
    String[] bonusNames;
    boolean[] flags;
    private Vector queue = new Vector();
    long lastTickTime;
    boolean inputLocked;
    Displayable currentScreen;
    protected long lastKeyTime;
    protected long pressedKeys;
    int resumeState;
    static final String[] audioExtensions = {"mid", "wav", "amr", "mmf", "spf", "mp3"};
    /**
     * Parallel to audioExtensions: the entry at each index is the MIME type for the extension at
     * the same index, so both arrays must keep the same order and length.
     */
    static final String[] mimeTypes = {"audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mp3"};
    Player[] players;
    InputStream[] streams;
    int[] playerTypeIdx;
    short[] playerIds;
    short[] playerUseCount;
    boolean[] enabledFlags;
    int itemX;
    int streamCounter;
    public int itemCount;
    public int activePlayers;
    public int byteBudget;
    public int loadedBytes;
    boolean prefetchEnabled;
    String loadName;
    String currentSound;
    String menuTitle;
    String menuItem2;
    String mapName;
    String aboutLabel;
    String menuItem5;
    String exitLabel;
    public Command okCommand;
    public Command backCommand2;
    public Command exitCommand;
    Form optionsForm;
    Form messageForm;
    Form aboutForm;
    List listView;
    int commandMode;
    public List currentList;
    Image[] icons;
    boolean showExtraItem = true;
    boolean showOptionItem = true;
    Thread secondaryThread;
    int repeatDelay;

    public static byte TILE_VOID = 0;
    public static byte TILE_EMPTY = 1;
    public static byte TILE_WALL = 2;
    public static byte SIDE_IMAGE = 3;
    public static byte IMAGE_LEFT = 4;
    public static byte edgeBottom = 5;
    public static byte BORDER_IMAGE = 6;
    public static byte TILE_DOOR = 7;
    public static byte IMAGE_COUNT = 8;
    public static byte frameStyle = BORDER_IMAGE;
    public static byte iconEdge = SIDE_IMAGE;
    public int elapsedTime = 0;
    public int frameTime = 0;
    public long elapsedTime2 = 0L;
    public int screenOffsetX = 0;
    public int screenOffsetY = 0;
    public int bonusCount = 0;
    public boolean levelStarted = false;
    public boolean levelCleared = false;
    public boolean levelFailed = false;
    public boolean mapVisible;
    public int screenWidth = getWidth();
    public int screenHeight = getHeight();
    public boolean[] enabledTabs = null;
    public GameSession player;
    public byte gameMode = 2;
    public byte enemyLevel = 0;
    public int difficulty3 = 1;
    public int maxEnemies = 3;
    public byte currentLayer = -1;
    public byte[][] layerTiles = null;
    public int frameCounter2;
    public byte blockBits = 0;
    public static byte[][] digitGlyphs = null;
    public static byte[][] letterGlyphs = null;
    public static byte[][] symbolGlyphs = null;
    public int screenState = 32;
    public long lastInput = 0L;
    public long prevInput = 0L;
    public long lastTime = 0L;
    public Image hudBar = null;
    protected Image hudBottom = null;
    protected Image hudTop = null;
    protected Image backgroundImage2 = null;
    protected Image menuBg = null;
    protected Image cursorImage = null;
    protected Image healthIcon = null;
    public Image pauseImage = null;
    public Image leftArrow = null;
    public Image logoImage = null;
    /**
     * Shares the value 2 with TILE_WALL.
     */
    public static byte TILE_FLOOR = 2;
    protected Image[] digitImages = null;
    public Image[] iconImages = null;
    public Image[] enemyImages = null;
    public Image floorImage = null;
    public Image overlay = null;
    public Image doorImage = null;
    public Animation bonusAnim = null;
    public String charset = null;
    protected Image fontImage;
    public String statusText = "";
    public boolean selected;
    public int glyphWidth;
    public int lineHeight;
    public int cameraX = 0;
    public int cameraY = 0;
    public int cursorX = -1;
    public int cursorY = -1;
    public int hoverX = -1;
    public int hoverY = -1;
    public int spawnCol = -1;
    public int spawnRow = -1;
    public int exitCellX = -1;
    public int exitCellY = -1;
    public byte leftTile = 0;
    public byte rightTile = 0;
    public int hitX = 0;
    public int hitY = 0;
    public boolean redrawPending = false;
    public boolean active2 = true;
    public boolean active = true;
    public boolean cursorAtBack = false;
    public boolean inputLocked2 = false;
    public String customTitle = "";
    public boolean titleVisible = false;
    public byte[][] cellGrid = null;
    public ArmyState army = null;
    public byte[][] levelLayout = null;
    public byte[][] savedMap = null;
    public byte cursor = 0;
    public byte screenId = 1;
    public byte saveSlot = 0;
    public Layer backgroundLayer = null;
    public Layer tileMap = null;
    public Vector sprites = null;
    public Vector enemies = null;
    public Animation[] animations = null;
    public Entity[] entities = null;
    public boolean[] achievements = new boolean[12];
    public boolean achievementsChanged = false;

    public static final int[] IMAGE_IDS = {209, 210, 209, 213, 212};
    public static int MAP_COLS = 100;
    public static int mapRows = 100;
    public static int viewCols = 80;
    public static int viewRows = 80;
    public static int tileWidth = 32;
    public static int tileHeight = 32;
    /**
     * Static initialisers run in order, so the derived sizes below use the tile sizes as first
     * declared; changing tileWidth or tileHeight later does not update them. With 32-pixel tiles
     * and 100 columns, mapPixelWidth is 3200.
     */
    public static int halfTile = tileHeight / 2;
    public static int mapPixelWidth = MAP_COLS * tileWidth;
    public static int mapPixelHeight = mapRows * tileHeight;
    public static int viewPixelWidth = viewCols * tileWidth;
    public static int viewHeightPx = viewRows * tileHeight;
    public static int seed = (int) System.currentTimeMillis();
    public static int LEVEL_BASE_ID = 7005;
    public static int levelCount = 3;
    public static int ARCHER_COUNT = 13;
    public static int ENEMY_IMAGE_BASE = 64;
    public static int hitRadius = 15;
    public static int itemImageId = 34;
    public static int eventStart = 2000;
    public static int eventStop = 2001;
    public static int PROJECTILE_MAX = 10;
    public static int ANIM_BASE = 81;
    public static int BLOCK_BASE = 35;
    public static int ITEM_BASE = 36;
    public static int eventPause = 2002;
    public static int eventResume = 2003;
    public static int loadingImageIndex = 217;
    public static int scoreLimit = 50;
    public static int proximity = 15;
    public static int ENTITY_MAX = 10;
    public static int actionRange = 15;
    public static int MODE_DEFAULT = 0;
    public static int footerY = 0;

    public boolean blinkState = false;
    public String[] labels2 = null;
    public byte[][] labelPositions = {
        {1, 0}, {1, 7}, {2, 5}, {3, 0}, {3, 3},
        {4, 2}, {5, 6}, {6, 3}, {6, 9}, {8, 7},
        {9, 6}, {10, 4}, {10, 8}
    };
    public int[][] cellPixelPos = new int[13][2];
    public boolean[] cellFlags = new boolean[13];
    public int selectedIndex = -1;
    public String[] labels = null;
    public String emptyText = "";
    public static byte initCellX = 8;
    public static byte lineSpacing = 6;
    /**
     * Starts to the right of the map's horizontal centre: 32 * 50 + 150 = 1750 pixels with the
     * default sizes.
     */
    public static int initPixelX = tileWidth * (MAP_COLS / 2) + 150;
    public static int initPixelY = tileHeight * (mapRows / 2);
    public static byte spawnRate = 5;
    public static byte respawnDelay = 30;
    public static byte barWidth2 = 100;
    public static byte barHeight = 15;

    public int bulletCount = 0;
    public short[] bulletX = new short[50];
    public short[] bulletY = new short[50];

    public short[] enemyX = new short[50];
    public short[] enemyY = new short[50];
    public byte[] enemyType = new byte[50];
    public byte[] enemyState = new byte[50];
    public byte[] enemyFrame = new byte[50];
    public int[] enemyScore = new int[50];
    public byte[] enemyHits = new byte[50];

    public int lifeLimit = 15;

    static int wallThickness = 8;
    static int maxGap = 20;

    public static int speedStep = 10;
    public static int tickRate = 30;
    /**
     * With speedStep 10 this is 100 / 20 = 5.
     */
    public static int moveRate = 100 / (speedStep * 2);
    public static int stepSize = 1;

    public int menuRows = 10;

    public int jumpHeight = 25;

    public static int difficulty2 = 1;
    public static int soundMuted = 0;
    public static int fadeSteps = 20;
    public static int fadeDelay = 50;

    public boolean needsReset = false;
    public int comboCount = 0;

    boolean leftPressed = false;
    boolean rightPressed = false;
    boolean firePressed = false;
    boolean allUnlocked = false;
    long startTime = 0L;
    public boolean gameOver = false;
    public boolean suppressMove = false;
    public boolean pendingSpawn = false;
    int selectedRow = 0;
    int selectedCol = 0;
    boolean animating = true;
    public Menu activeMenu = null;
    public int cameraOffsetX = 0;
    public int cameraOffsetY = 0;
    public static int OFFSET_X = 15;
    public static int OFFSET_Y = 22;
    public static int TILE_H = 8;
    public static int TILE_W = 8;
    boolean busy = false;
    public Vector objectList = null;
    public boolean objectsVisible = false;
    public boolean busy2 = false;
    int idleFrames = 0;
    int prevState = 0;
    public String message = "";
    public int flashState = 0;
    public int counter = 0;
    public int flashScroll = 0;
    public int visibleRows = 13;
    public boolean flashScrollable = false;
    public boolean dirty3 = true;
    public Vector flashLines = new Vector();
    public int charIndex = 0;
    /**
     * Fixed at construction from the empty initial message, so it stays 0 until reassigned.
     */
    public int textLength = message.length();
    public int lineHeight2 = 0;
    public int contentWidth = screenWidth;
    public int contentHeight = screenHeight;
    public int barWidth = 50;
    /**
     * Evaluated once at construction from contentWidth, so it centres the bar only for the screen
     * size known then; later changes to barWidth or contentWidth do not move it. The shift binds
     * looser than the subtraction, so this is (contentWidth - barWidth) / 2.
     */
    public int barX = contentWidth - barWidth >> 1;
    public int coinCount;
    /**
     * Copies lineHeight while it is still 0 during field initialisation, so barY starts at 0.
     */
    public int barY = lineHeight;
    String inputText = "";
    String nameText = "";
    char separator = ' ';
    public Font font = Font.getFont(0, 0, 8);
    public boolean debugMode = false;
    boolean textEntryActive = false;
    byte heldIndex = -1;
    private int[][] gridBuffer = new int[IMAGE_COUNT][2];
    public String fileName = null;
    long idleSince = 0L;
    int frameCounter = 0;
    int maxCellY = 0;

    public void setMidlet(DataReader midlet) {
        helper = midlet;
    }

    public void refreshScreen() {
        repaint();
        serviceRepaints();
    }

    public void paint(Graphics g) {
        try {
            g.setClip(0, 0, this.getWidth(), this.getHeight());
            renderState(g);
        } catch (Exception e) {
            helper.log("paintFrame: " + e);
        }
    }

    /**
     * Allocates the 16-bit pixel buffer lazily, one short per viewport pixel, plus one extra row
     * when hasAltRow is set. It does nothing while a buffer exists, so setViewport must drop the
     * buffer before a resize for a new size to take effect.
     */
    public void ensureBuffers() {
        if (shortTable == null) {
            shortTable = new short[mapWidth * mapHeight];
            if (hasAltRow) {
                altShortValues = new short[mapWidth];
            }
        }
    }

    public void setViewport(int x, int y, int w, int h) {
        viewX = x;
        viewY = y;
        // Dropping the buffers only on a size change keeps their contents across pure scrolls; the
        // next draw reallocates them at the new size.
        if (w != mapWidth || h != mapHeight) {
            altShortValues = null;
            shortTable = null;
        }
        mapWidth = w;
        mapHeight = h;
    }

    // Copies an indexed image (8-bit, or two 4-bit pixels per byte when fullColor is set)
    // into the 16-bit buffer through the palette, clipped to the given rectangle; 0 is transparent.
    public void drawTiles(Graphics g, byte[] tiles, boolean fullColor, int srcW, int srcH,
                                short[] palette, int destX, int destY, boolean transpose, boolean flipY,
                                int clipX1, int clipY1, int clipX2, int clipY2) {
        int startY = 0;
        int startX = 0;
        int w = srcW;
        int h = srcH;
        // Converts destination and clip rectangle from map coordinates to buffer coordinates, then
        // clamps the clip to the buffer bounds.
        destX -= viewX;
        destY -= viewY;
        clipX1 -= viewX;
        clipY1 -= viewY;
        clipX2 -= viewX;
        clipY2 -= viewY;
        if (clipX1 < 0) {
            clipX1 = 0;
        }
        if (clipX2 > mapWidth) {
            clipX2 = mapWidth;
        }
        if (clipY1 < 0) {
            clipY1 = 0;
        }
        if (clipY2 > mapHeight) {
            clipY2 = mapHeight;
        }
        // Trims rows above the clip and starts that many rows into the source. For example, destY
        // -3 with clipY1 0 and h 10 leaves h 7, startY 3 and destY 0.
        if (destY < clipY1) {
            h += destY - clipY1;
            if (h <= 0) {
                return;
            }
            startY = -(destY - clipY1);
            destY = clipY1;
        }
        if (destY + h > clipY2) {
            h = clipY2 - destY;
            if (h <= 0) {
                return;
            }
        }
        // Same trim on the left edge; startX counts source pixels skipped.
        if (destX < clipX1) {
            w += destX - clipX1;
            if (w <= 0) {
                return;
            }
            startX = -(destX - clipX1);
            destX = clipX1;
        }
        if (destX + w > clipX2) {
            w = clipX2 - destX;
            if (w <= 0) {
                return;
            }
        }
        int destOff = destY * mapWidth + destX;
        // Number of buffer cells to skip after each drawn row to reach the start of the next row.
        int destStride = mapWidth - w;
        ensureBuffers();
        // Flipping and mirroring read the source from the opposite end, so the skipped count is
        // measured back from the last row or column.
        if (flipY) {
            startY = srcH - 1 - startY;
        }
        if (transpose) {
            startX = srcW - 1 - startX;
        }
        int offset;
        boolean oddStart;
        boolean oddEnd;
        // Here each source byte holds two pixels, high nibble first, and each row takes (srcW + 1)
        // / 2 bytes. Odd start or end columns use a lone nibble before or after the whole-byte
        // loop.
        if (fullColor) {
            oddStart = (startX & 1) == 1;
            oddEnd = ((startX + w) & 1) == 1;
            int pairStride = (srcW + 1) >> 1;
            int srcStride;
            int skip;
            int rowStride;
            if (!transpose) {
                rowStride = ((startX & 1) + w + 1) >> 1;
                srcStride = pairStride - rowStride;
                if (!flipY) {
                    skip = srcStride;
                } else {
                    // When flipped vertically, each row moves the offset back one full row plus
                    // the bytes just read, so reading walks upward.
                    skip = -pairStride - rowStride;
                }
            } else {
                rowStride = ((1 - (startX & 1)) + w + 1) >> 1;
                srcStride = pairStride + rowStride;
                skip = srcStride;
                // When mirrored, bytes are read backwards, so the low nibble comes first and the
                // odd-edge tests swap.
                oddStart = !oddStart;
                oddEnd = !oddEnd;
            }
            offset = startY * pairStride + (startX >> 1);
            int srcRowLen = rowStride;
            if (oddStart) {
                --srcRowLen;
            }
            if (oddEnd) {
                --srcRowLen;
            }
            int row;
            int j;
            if (!transpose) {
                for (row = h; row > 0; --row) {
                    int col;
                    if (oddStart) {
                        // A palette value of 0 leaves the buffer pixel unchanged, so colour 0 acts
                        // as transparent.
                        if ((col = palette[tiles[offset++] & 15]) != 0) {
                            shortTable[destOff] = (short) col;
                        }
                        ++destOff;
                    }
                    for (j = srcRowLen; j > 0; --j) {
                        byte b = tiles[offset++];
                        // The high nibble is masked but not shifted, so the palette is indexed
                        // with values 0, 16, ..., 240 and must have at least 241 entries, with
                        // high-nibble colours at multiples of 16.
                        if ((col = palette[b & 240]) != 0) {
                            shortTable[destOff] = (short) col;
                        }
                        ++destOff;
                        if ((col = palette[b & 15]) != 0) {
                            shortTable[destOff] = (short) col;
                        }
                        ++destOff;
                    }
                    if (oddEnd) {
                        if ((col = palette[tiles[offset++] & 240]) != 0) {
                            shortTable[destOff] = (short) col;
                        }
                        ++destOff;
                    }
                    destOff += destStride;
                    offset += skip;
                }
            } else {
                for (row = h; row > 0; --row) {
                    int col;
                    if (oddStart) {
                        if ((col = palette[tiles[offset--] & 240]) != 0) {
                            shortTable[destOff] = (short) col;
                        }
                        ++destOff;
                    }
                    for (j = srcRowLen; j > 0; --j) {
                        byte b = tiles[offset--];
                        if ((col = palette[b & 15]) != 0) {
                            shortTable[destOff] = (short) col;
                        }
                        ++destOff;
                        if ((col = palette[b & 240]) != 0) {
                            shortTable[destOff] = (short) col;
                        }
                        ++destOff;
                    }
                    if (oddEnd) {
                        if ((col = palette[tiles[offset--] & 15]) != 0) {
                            shortTable[destOff] = (short) col;
                        }
                        ++destOff;
                    }
                    destOff += destStride;
                    offset += skip;
                }
            }
        } else {
            int srcStride;
            if (!transpose) {
                if (!flipY) {
                    srcStride = srcW - w;
                } else {
                    // For a vertical flip the offset moves back one source row plus the w bytes
                    // just read.
                    srcStride = -srcW - w;
                }
            } else {
                // When mirrored the offset falls by w during the row, so adding srcW + w moves it
                // to the end of the next row.
                srcStride = srcW + w;
            }
            offset = startY * srcW + startX;
            if (!transpose) {
                for (int row = h; row > 0; --row) {
                    for (int col = w; col > 0; --col) {
                        int color;
                        // The byte is used as the index directly without masking, so source values
                        // must be non-negative and within the palette.
                        if ((color = palette[tiles[offset++]]) != 0) {
                            shortTable[destOff] = (short) color;
                        }
                        ++destOff;
                    }
                    destOff += destStride;
                    offset += srcStride;
                }
            } else {
                for (int row = h; row > 0; --row) {
                    for (int col = w; col > 0; --col) {
                        int color;
                        if ((color = palette[tiles[offset--]]) != 0) {
                            shortTable[destOff] = (short) color;
                        }
                        ++destOff;
                    }
                    destOff += destStride;
                    offset += srcStride;
                }
            }
        }
        // Marks the buffer as changed.
        dirty = true;
    }

    // Like drawTiles, but scales the image to destW x destH using 16.16 fixed-point steps.
    public void drawScaledTiles(Graphics g, byte[] tiles, boolean fullColor, int srcW, int srcH,
                                   short[] palette, int destX, int destY, int destW, int destH,
                                   boolean transpose, boolean flipY, int clipX1, int clipY1,
                                   int clipX2, int clipY2) {
        int startX = 0;
        int startY = 0;
        int offset = 0;
        // A zero target size would divide by zero in the step calculations, so nothing is drawn.
        if (destW != 0 && destH != 0) {
            // Step is source pixels per target pixel in 16.16 fixed point. For example, 16 source
            // pixels drawn at 32 gives 32768, half a pixel per step.
            int stepY = srcH * 65536 / destH;
            int stepX = srcW * 65536 / destW;
            destX -= viewX;
            destY -= viewY;
            clipX1 -= viewX;
            clipY1 -= viewY;
            clipX2 -= viewX;
            clipY2 -= viewY;
            if (clipX1 < 0) {
                clipX1 = 0;
            }
            if (clipX2 > mapWidth) {
                clipX2 = mapWidth;
            }
            if (clipY1 < 0) {
                clipY1 = 0;
            }
            if (clipY2 > mapHeight) {
                clipY2 = mapHeight;
            }
            if (destY < clipY1) {
                destH += destY - clipY1;
                if (destH <= 0) {
                    return;
                }
                // Advances the fixed-point source position by the clipped target rows, not by
                // whole source rows.
                offset += (clipY1 - destY) * stepY;
                destY = clipY1;
            }
            if (destY + destH > clipY2) {
                destH = clipY2 - destY;
                if (destH <= 0) {
                    return;
                }
            }
            if (destX < clipX1) {
                destW += destX - clipX1;
                if (destW <= 0) {
                    return;
                }
                startX += (clipX1 - destX) * stepX;
                destX = clipX1;
            }
            if (destX + destW > clipX2) {
                destW = clipX2 - destX;
                if (destW <= 0) {
                    return;
                }
            }
            int destOff = destY * mapWidth + destX;
            int destStride = mapWidth - destW;
            if (transpose) {
                // Mirroring starts at the last column plus the full fraction and steps backwards.
                // This branch is exclusive with flipY, so mirroring and a vertical flip are never
                // applied together here.
                startX = (srcW - 1 << 16) + 65535 - startX;
                stepX = -stepX;
            } else if (flipY) {
                offset = (srcH - 1 << 16) + 65535 - offset;
                stepY = -stepY;
            }
            ensureBuffers();
            int sx;
            int sy;
            int destSkip;
            int rowStride;
            if (fullColor) {
                rowStride = (srcW + 1) >> 1;
                for (int y = destH; y > 0; --y) {
                    destSkip = (offset >> 16) * rowStride;
                    sx = startX;
                    for (sy = destW; sy > 0; --sy) {
                        int rc;
                        // Bit 16 is the lowest bit of the integer column, which selects the
                        // nibble; shifting by 17 gives the byte index. Even columns use the high
                        // nibble.
                        if ((sx & 65536) == 0) {
                            rc = palette[tiles[destSkip + (sx >> 17)] & 240];
                        } else {
                            rc = palette[tiles[destSkip + (sx >> 17)] & 15];
                        }
                        if (rc != 0) {
                            shortTable[destOff] = (short) rc;
                        }
                        ++destOff;
                        sx += stepX;
                    }
                    offset += stepY;
                    destOff += destStride;
                }
            } else {
                for (int y = destH; y > 0; --y) {
                    rowStride = (offset >> 16) * srcW;
                    sx = startX;
                    for (sy = destW; sy > 0; --sy) {
                        int clr;
                        if ((clr = palette[tiles[rowStride + (sx >> 16)]]) != 0) {
                            shortTable[destOff] = (short) clr;
                        }
                        ++destOff;
                        sx += stepX;
                    }
                    offset += stepY;
                    destOff += destStride;
                }
            }
            dirty = true;
        }
    }

    /**
     * Fixed at 208 pixels no matter the device. Field initialisers that call getHeight use this
     * value.
     */
    public int getHeight() {
        return 208;
    }

    public void vibrate(long duration) {
        try {
            if (helper.vibration) {
                // Any exception from the vibration call is ignored, so a missing vibration motor
                // does not stop the game.
                DeviceControl.startVibra(50, duration);
            }
        } catch (Exception e) {
        }

    }

    public void onLayerChanged(int i, boolean b) {
    }

    /** Reads configuration values from DataReader resource slots. */
    public void loadSettings(DataReader m) throws IOException {
        this.setMidlet(m);

        int val;
        if ((val = this.getInt(5036 + 0)) != -1) {
            this.leftMargin = val;
        }

        if ((val = this.getInt(5036 + 1)) != -1) {
            this.bottomLine = val;
        }

        if ((val = this.getInt(5036 + 2)) != -1) {
            this.progressWidth = val;
        }

        if ((val = this.getInt(5036 + 3)) != -1) {
            this.progressHeight = val;
        }

        int r = this.getInt(5036 + 4);
        int g = this.getInt(5036 + 5);
        int b = this.getInt(5036 + 6);
        // Only the red slot is tested; if red is set but green or blue is -1, the OR fills the
        // colour with ones.
        if (r != -1) {
            this.backColor = r << 16 | g << 8 | b;
        }

        r = this.getInt(5036 + 7);
        g = this.getInt(5036 + 8);
        b = this.getInt(5036 + 9);
        if (r != -1) {
            this.progressBg = r << 16 | g << 8 | b;
        }

        if ((val = this.getInt(5036 + 10)) != -1) {
            this.ready = val == 1;
        }

        this.display = Display.getDisplay(m);
        this.byteData = DataReader.readBytes(5);
        this.loaded = this.getInt(5000) != 0;

        for (int i = 0; i < this.flagMasks.length; ++i) {
            if ((val = this.getInt(5001 + i)) != -1) {
                this.flagMasks[i] = val << 16;
            }
        }

        // Starts at 12 because the key slots follow the twelve flag slots, 5001 through 5012.
        for (int i = 12; i < this.keyCodes.length; ++i) {
            if ((val = this.getInt(5001 + i)) != -1) {
                this.keyCodes[i] = val;
            }
        }

        this.keyCodes[14] = this.getInt(5015);
        this.keyCodes[15] = this.getInt(5016);
        this.dirty2 = this.getInt(5032) == 1;
        // The back command is created only when slot 5051 reads 1; command type 4 is Command.BACK,
        // with priority 0.
        if (m.readValue(5051) == 1) {
            this.backCommand = new Command(m.readText(43), 4, 0);
            this.setCommandListener(this);
        }

        this.splashDone = this.getInt(5036 + 0x12) == 1;
        this.ended = this.getInt(5036 + 0x13) != 0;
        // Runs last, after every field above has been read.
        this.applySettings();
    }
}
