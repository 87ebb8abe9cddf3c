import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements PlayerListener, Runnable, CommandListener {

    /** Reference to the parent MIDlet. */
    public DataReader helper;
    public short[] pixelBuffer;
    public short[] extraRow;
    public int viewWidth;
    public int viewHeight;
    public int viewX;
    public int viewY;
    public boolean dirty;
    public boolean hasExtraRow = true;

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
    private int frameDelay = 0;
    public static boolean paused;
    private boolean useExtendedKeys;
    public byte[] sineTable;
    private boolean firstPaint = true;
    private boolean firstRun = true;
    public boolean mixMusicAndSfx;
    Thread splashThread;
    public Image background = null;
    public Image progressImage;
    public Image backgroundImage;
    public int progress = 0;
    boolean splashLoaded;
    boolean autoLeaveSplash;
    int currentState = 7;
    /** State started by the back command. */
    int backState = 7;
    boolean resumable;
    boolean ready = true;
    private Display display;
    protected int fillColor = 0xFFFFFF;
    protected int progressX = getWidth() / 3;
    protected int progressY = getHeight() - 20;
    protected int progressWidth = getWidth() / 3;
    protected int progressHeight = 6;
    protected int outlineColor = 0;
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
    private int[] extraKeyBits = {8388608, 327680, 262144, 393216, 65536, 1048576, 131072, 589824, 524288, 655360, 4194304,
            16777216};
    Command backCommand;
    boolean actOnPress;
    protected boolean showSettingsItem;
    /** Place of the music setting in the settings list, or -1 when it is left out. */
    protected int musicIndex = -1;
    /** Place of the sound setting in the settings list, or -1 when it is left out. */
    protected int sfxIndex = -1;
    /** Place of the vibration setting in the settings list, or -1 when it is left out. */
    protected int vibrationIndex = -1;
    /** Place of the help setting in the settings list, or -1 when it is left out. */
    protected int helpIndex = -1;
    protected int settingsMask;
    /** Extra entries appended to the option list. */
    String[] bonusNames;
    /** The option flags. */
    boolean[] flags;
    private Vector queue = new Vector();
    long loopTime;
    boolean canvasShown;
    Displayable currentScreen;
    /** Key state bits while the user holds keys. */
    protected long keyState;
    protected long pressedKeys;
    int resumeState;
    // Sound types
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
    boolean[] releaseOnStop;
    int playerCapacity;
    int slotCount;
    public int maxPlayers;
    public int activePlayers;
    public int byteBudget;
    public int loadedBytes;
    boolean keepEvictedPlayers;
    /** Main menu labels, compared by identity when selected. */
    String mainListLabel;
    String newGameLabel;
    String continueLabel;
    String instructionsLabel;
    String aboutLabel;
    String scoresLabel;
    String settingsLabel;
    String exitLabel;
    /** The OK command of the forms and the settings list. */
    public Command okCommand;
    /** The command used as 'back'. */
    public Command menuBackCommand;
    public Command selectCommand;
    /** The 'About' screen form. */
    Form aboutForm;
    Form instructionsForm;
    /** The form that asks before a new game replaces the saved one. */
    Form newGameForm;
    /** The option list. */
    List settingsList;
    /** How OK and Back are surfaced. */
    int commandMode;
    /** The main application list. */
    public List mainList;
    Image[] icons;
    boolean showAboutItem = true;
    boolean showScoresItem = true;
    Thread secondaryThread;
    int nextState;

    public static byte TILE_VOID = 0;
    public static byte TILE_EMPTY = 1;
    public static byte TILE_WALL = 2;
    public static byte SIDE_IMAGE = 3;
    public static byte FRAME_TOP = 4;
    public static byte FRAME_BOTTOM = 5;
    public static byte FRAME_LEFT = 6;
    public static byte FRAME_RIGHT = 7;
    public static byte IMAGE_COUNT = 8;
    public static byte frameStyle = FRAME_LEFT;
    public static byte iconEdge = SIDE_IMAGE;
    /** Total elapsed time */
    public int elapsedTime = 0;
    /** Time elapsed since last animation frame */
    public int frameTime = 0;
    /** Remaining vibration time */
    public long vibrateTime = 0L;
    public int screenOffsetX = 0;
    public int screenOffsetY = 0;
    public int bonusCount = 0;
    public boolean levelStarted = false;
    /** Forces the next unchanged key state to be ignored once */
    public boolean ignoreHeldKeys = false;
    public boolean menuOpen = false;
    public boolean menuChosen;
    public int screenWidth = getWidth();
    public int screenHeight = getHeight();
    public boolean[] enabledTabs = null;
    // the hero
    public GameSession player;
    public byte gameMode = 2;  // game mode
    public byte zoneIndex = 0;
    public int areaDifficulty = 1;
    public int maxEnemies = 3;
    public byte currentLayer = -1;
    public byte[][] layerTiles = null;
    public int frameCounter;
    public byte blockBits = 0;
    public static byte[][] difficultyRegions = null;
    public static byte[][] difficultyThresholds = null;
    public static byte[][] weaponStats = null;
    /** Current screen. */
    public int screenState = 32;// screen mode
    public long lastInput = 0L;// last keyboard state (for key UP/DOWN)
    public long prevInput = 0L;// previous value
    public long keyHoldTicks = 0L;// number of frames the same keys have been held
    public Image hudBar = null;
    protected Image hudBottom = null;
    protected Image hudTop = null;
    /* ================= IMAGES ================= */
    protected Image loadingImage = null;
    protected Image menuBg = null;
    protected Image waypointImage = null;
    protected Image backgroundTile = null;
    public Image pauseImage = null;
    public Image leftArrow = null;
    public Image rightArrow = null;
    /** Number of point icons, loaded from POINT_ICON_BASE on. */
    public static byte POINT_ICON_COUNT = 2;
    protected Image[] pointIcons = null;
    public Image[] frameImages = null;
    public Image[] itemIcons = null;
    public Image floorImage = null;
    public Image houseTileImage = null;
    public Image worldMapTileImage = null;// tile image
    public Animation heroAnim = null;
    public String charset = null;
    protected Image fontImage;
    /** The status text. */
    public String statusText = "";
    public boolean useBitmapFont;// bitmap font in use
    public int glyphWidth;
    public int lineHeight;// line height
    public int cameraX = 0;         // X camera position
    public int cameraY = 0;         // Y camera position
    public int entranceX = -1;
    public int entranceY = -1;
    public int entranceCellX = -1;
    public int entranceCellY = -1;
    public int spawnCol = -1;
    public int spawnRow = -1;
    public int exitCellX = -1;
    public int exitCellY = -1;
    public byte leftTile = 0;
    public byte rightTile = 0;
    public int hitX = 0;
    public int hitY = 0;
    public boolean leaveAsked = false;
    public boolean loadPending = true;
    public boolean firstPlayTick = true;
    /** The cursor is on the page title. */
    public boolean cursorOnTitle = false;
    public boolean customTitleShown = false;
    public String customTitle = "";
    public boolean titleVisible = false;
    public byte[][] cellGrid = null;
    public ArmyState merchant = null;
    public byte[][] levelLayout = null;
    public byte[][] cellSeeds = null;
    /** The selected entry on the current page. */
    public byte cursor = 0;
    /** The current page. */
    public byte screenId = 1;
    public byte menuChoice = 0;
    /* ================= WORLD ================= */
    public TileMap backgroundLayer = null;
    public TileMap tileMap = null;
    public Vector sprites = null;
    // dynamic objects
    public Vector enemies = null;
    public Animation[] animations = null;
    public Sprite[] entities = null;
    public boolean[] pendingHints = new boolean[12];
    public boolean hintsQuestionOpen = false;

    public static final int[] IMAGE_IDS = {209, 210, 209, 213, 212};
    /** Current map width/height in tiles. */
    public static int MAP_COLS = 100; // 맵 사용 타일 갯수
    public static int mapRows = 100; // 맵 사용 타일 갯수
    /** Town size in tiles. */
    public static int townCols = 80;
    public static int townRows = 80;
    /** Tile pixel size. */
    public static int tileWidth = 32; // 이게 타일 하나 가로 픽셀 사이즈
    public static int tileHeight = 32;
    /**
     * Static initialisers run in order, so the derived sizes below use the tile sizes as first
     * declared; changing tileWidth or tileHeight later does not update them. With 32-pixel tiles
     * and 100 columns, mapPixelWidth is 3200.
     */
    public static int halfTile = tileHeight / 2;
    /**
     * These pixel sizes are computed once from the defaults. Changing MAP_COLS or the tile sizes
     * later does not update them.
     */
    public static int mapPixelWidth = MAP_COLS * tileWidth;
    public static int mapPixelHeight = mapRows * tileHeight;
    public static int townPixelWidth = townCols * tileWidth;
    public static int townPixelHeight = townRows * tileHeight;
    public static int seed = (int) System.currentTimeMillis();
    public static int LEVEL_BASE_ID = 7005;
    public static int levelCount = 3;
    public static int ITEM_ICON_COUNT = 13;
    public static int ITEM_ICON_BASE = 64;
    public static int OBJECT_MAX = 15;
    public static int merchantImageId = 34;
    public static int merchantFrameWidthId = 2000;
    public static int merchantFrameHeightId = 2001;
    public static int ENEMY_MAX = 10;
    public static int ANIM_BASE = 81; /// anim 스프라이트 불러올 때 값
    public static int POINT_ICON_BASE = 35;
    public static int ITEM_BASE = 36;
    public static int eventPause = 2002;
    public static int eventResume = 2003;
    public static int dungeonTileImageId = 217;
    public static int scoreLimit = 50;
    public static int proximity = 15;
    public static int ENTITY_MAX = 10;
    public static int actionRange = 15;
    public static int titleY = 0;
    public static int footerY = 0;

    /* ================= MENU / UI ================= */
    public boolean blinkState = false;
    public String[] townNames = null;
    public byte[][] townCells = {
        {1, 0}, {1, 7}, {2, 5}, {3, 0}, {3, 3},
        {4, 2}, {5, 6}, {6, 3}, {6, 9}, {8, 7},
        {9, 6}, {10, 4}, {10, 8}
    };
    public int[][] waypointPos = new int[13][2];
    public boolean[] visitedTowns = new boolean[13];
    public int currentTown = -1;
    public String[] labels = null;
    public String menuHeading = "";
    public static byte initCellX = 8;
    public static byte initCellY = 6;
    /**
     * Starts to the right of the map's horizontal centre: 32 * 50 + 150 = 1750 pixels with the
     * default sizes.
     */
    public static int initPixelX = tileWidth * (MAP_COLS / 2) + 150;
    public static int initPixelY = tileHeight * (mapRows / 2);
    public static byte spawnRate = 5;
    public static byte respawnDelay = 30;
    public static byte loadingBarWidth = 100;
    public static byte barHeight = 15;

    public int particleCount = 0;
    public short[] particleX = new short[50];
    public short[] particleY = new short[50];

    public short[] enemyX = new short[50];
    public short[] enemyY = new short[50];
    public byte[] particleKind = new byte[50];
    public byte[] enemyState = new byte[50];
    public byte[] particleAge = new byte[50];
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

    public boolean classChoicePending = false;
    /** Loading progress in percent. */
    public int loadingProgress = 0;

    boolean cheatCompleteGoal = false;
    boolean cheatStepCell = false;// move the hero by one cell
    boolean cheatGoToGoal = false;// move the hero to the quest's goal cell
    boolean cheatResetCooldowns = false;
    /** Recent key sequence used by the cheat detector (4 bits per key). */
    long keyHistory = 0L;
    public boolean leavePromptArmed = false;
    public boolean leavePromptSuppressed = false;
    public boolean dungeonEntryPending = false;
    int selectedRow = 0;
    int selectedCol = 0;
    boolean animating = true;
    public MenuState worldMapLayer = null;
    public int cameraOffsetX = 0;
    public int cameraOffsetY = 0;
    public static int OFFSET_X = 15;
    public static int OFFSET_Y = 22;
    public static int TILE_H = 8;
    public static int TILE_W = 8;
    boolean busy = false;
    public Vector objectList = null;
    public boolean gameEndPending = false;
    public boolean freePlay = false;
    int healingPotionCount = 0;
    int smallPotionCount = 0;
    /** Pending message text. */
    public String message = "";
    public int flashState = 0;
    public int answerIndex = 0;
    /** First visible line of the flash message */
    public int flashScroll = 0;
    /** Number of lines of text visible in the flash message scroll box */
    public int visibleRows = 13;
    public boolean flashScrollable = false;
    public boolean dirty3 = true;
    /** All the lines of text in the flash message */
    public Vector flashLines = new Vector();
    /** Index within message of the next character to be processed */
    public int charIndex = 0;
    /**
     * Fixed at construction from the empty initial message, so it stays 0 until reassigned.
     */
    public int textLength = message.length();
    public int lineHeight2 = 0;
    public int contentWidth = screenWidth;
    public int contentHeight = screenHeight;
    public int messageBoxWidth = 50;
    /**
     * Evaluated once at construction from contentWidth, so it centres the bar only for the screen
     * size known then; later changes to messageBoxWidth or contentWidth do not move it. The shift binds
     * looser than the subtraction, so this is (contentWidth - messageBoxWidth) / 2.
     */
    public int messageBoxX = contentWidth - messageBoxWidth >> 1;
    public int coinCount;
    /**
     * Copies lineHeight while it is still 0 during field initialisation, so messageLineHeight starts at 0.
     */
    public int messageLineHeight = lineHeight;
    String lineBuffer = "";    // buffer for accumulating text
    String wordBuffer = "";      // buffer for word in text processing
    char separator = ' ';
    public Font font = Font.getFont(0, 0, 8);   // current font
    /** Set once the work behind the loading screen has finished. */
    public boolean loadingDone = false;
    boolean textEntryActive = false;
    byte lastRaisedStat = -1;
    private int[][] gridBuffer = new int[IMAGE_COUNT][2];
    public String parseBuffer = null;
    long idleSince = 0L;
    // last cell indices that still count as inside the current map
    int maxCellX = 0;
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
     * when hasExtraRow is set. It does nothing while a buffer exists, so setViewport must drop the
     * buffer before a resize for a new size to take effect.
     */
    public void ensureBuffers() {
        if (pixelBuffer == null) {
            pixelBuffer = new short[viewWidth * viewHeight];
            if (hasExtraRow) {
                extraRow = new short[viewWidth];
            }
        }
    }

    public void setViewport(int x, int y, int w, int h) {
        viewX = x;
        viewY = y;
        // Dropping the buffers only on a size change keeps their contents across pure scrolls; the
        // next draw reallocates them at the new size.
        if (w != viewWidth || h != viewHeight) {
            extraRow = null;
            pixelBuffer = null;
        }
        viewWidth = w;
        viewHeight = h;
    }

    // Copies an indexed image (8-bit, or two 4-bit pixels per byte when fourBit is set)
    // into the 16-bit buffer through the palette, clipped to the given rectangle; 0 is transparent.
    public void drawTiles(Graphics g, byte[] tiles, boolean fourBit, int srcW, int srcH,
                                short[] palette, int destX, int destY, boolean mirror, boolean flipY,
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
        if (clipX2 > viewWidth) {
            clipX2 = viewWidth;
        }
        if (clipY1 < 0) {
            clipY1 = 0;
        }
        if (clipY2 > viewHeight) {
            clipY2 = viewHeight;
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
        int destOff = destY * viewWidth + destX;
        // Number of buffer cells to skip after each drawn row to reach the start of the next row.
        int destStride = viewWidth - w;
        ensureBuffers();
        // Flipping and mirroring read the source from the opposite end, so the skipped count is
        // measured back from the last row or column.
        if (flipY) {
            startY = srcH - 1 - startY;
        }
        if (mirror) {
            startX = srcW - 1 - startX;
        }
        int offset;
        boolean oddStart;
        boolean oddEnd;
        // Here each source byte holds two pixels, high nibble first, and each row takes (srcW + 1)
        // / 2 bytes. Odd start or end columns use a lone nibble before or after the whole-byte
        // loop.
        if (fourBit) {
            oddStart = (startX & 1) == 1;
            oddEnd = ((startX + w) & 1) == 1;
            int pairStride = (srcW + 1) >> 1;
            int srcStride;
            int skip;
            int rowStride;
            if (!mirror) {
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
                srcStride = flipY ? rowStride - pairStride : pairStride + rowStride;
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
            if (!mirror) {
                for (row = h; row > 0; --row) {
                    int col;
                    if (oddStart) {
                        // A palette value of 0 leaves the buffer pixel unchanged, so colour 0 acts
                        // as transparent.
                        if ((col = palette[tiles[offset++] & 15]) != 0) {
                            pixelBuffer[destOff] = (short) col;
                        }
                        ++destOff;
                    }
                    for (j = srcRowLen; j > 0; --j) {
                        byte b = tiles[offset++];
                        // The high nibble is masked but not shifted, so the palette is indexed
                        // with values 0, 16, ..., 240 and must have at least 241 entries, with
                        // high-nibble colours at multiples of 16.
                        if ((col = palette[b & 240]) != 0) {
                            pixelBuffer[destOff] = (short) col;
                        }
                        ++destOff;
                        if ((col = palette[b & 15]) != 0) {
                            pixelBuffer[destOff] = (short) col;
                        }
                        ++destOff;
                    }
                    if (oddEnd) {
                        if ((col = palette[tiles[offset++] & 240]) != 0) {
                            pixelBuffer[destOff] = (short) col;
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
                            pixelBuffer[destOff] = (short) col;
                        }
                        ++destOff;
                    }
                    for (j = srcRowLen; j > 0; --j) {
                        byte b = tiles[offset--];
                        if ((col = palette[b & 15]) != 0) {
                            pixelBuffer[destOff] = (short) col;
                        }
                        ++destOff;
                        if ((col = palette[b & 240]) != 0) {
                            pixelBuffer[destOff] = (short) col;
                        }
                        ++destOff;
                    }
                    if (oddEnd) {
                        if ((col = palette[tiles[offset--] & 15]) != 0) {
                            pixelBuffer[destOff] = (short) col;
                        }
                        ++destOff;
                    }
                    destOff += destStride;
                    offset += skip;
                }
            }
        } else {
            int srcStride;
            if (!mirror) {
                if (!flipY) {
                    srcStride = srcW - w;
                } else {
                    // For a vertical flip the offset moves back one source row plus the w bytes
                    // just read.
                    srcStride = -srcW - w;
                }
            } else {
                // When mirrored the offset falls by w during the row, so adding srcW + w moves it
                // to the end of the next row, and w - srcW to the end of the row above.
                srcStride = flipY ? w - srcW : srcW + w;
            }
            offset = startY * srcW + startX;
            if (!mirror) {
                for (int row = h; row > 0; --row) {
                    for (int col = w; col > 0; --col) {
                        int color;
                        // The byte is used as the index directly without masking, so source values
                        // must be non-negative and within the palette.
                        if ((color = palette[tiles[offset++]]) != 0) {
                            pixelBuffer[destOff] = (short) color;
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
                            pixelBuffer[destOff] = (short) color;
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
    public void drawScaledTiles(Graphics g, byte[] tiles, boolean fourBit, int srcW, int srcH,
                                   short[] palette, int destX, int destY, int destW, int destH,
                                   boolean mirror, boolean flipY, int clipX1, int clipY1,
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
            if (clipX2 > viewWidth) {
                clipX2 = viewWidth;
            }
            if (clipY1 < 0) {
                clipY1 = 0;
            }
            if (clipY2 > viewHeight) {
                clipY2 = viewHeight;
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
            int destOff = destY * viewWidth + destX;
            int destStride = viewWidth - destW;
            if (mirror) {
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
            if (fourBit) {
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
                            pixelBuffer[destOff] = (short) rc;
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
                            pixelBuffer[destOff] = (short) clr;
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
            if (helper.vibrationEnabled) {
                // Any exception from the vibration call is ignored, so a missing vibration motor
                // does not stop the game.
                DeviceControl.startVibra(50, duration);
            }
        } catch (Exception e) {
        }

    }

    public void onHelpChanged(int i, boolean b) {
    }

    /** Reads configuration values from DataReader resource slots. */
    public void loadSettings(DataReader reader) throws IOException {
        this.setMidlet(reader);

        int val;
        if ((val = this.getInt(5036 + 0)) != -1) {
            this.progressX = val;
        }

        if ((val = this.getInt(5036 + 1)) != -1) {
            this.progressY = val;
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
            this.fillColor = r << 16 | g << 8 | b;
        }

        r = this.getInt(5036 + 7);
        g = this.getInt(5036 + 8);
        b = this.getInt(5036 + 9);
        if (r != -1) {
            this.outlineColor = r << 16 | g << 8 | b;
        }

        if ((val = this.getInt(5036 + 10)) != -1) {
            this.ready = val == 1;
        }

        this.display = Display.getDisplay(reader);
        this.sineTable = DataReader.readResource(5);
        this.useExtendedKeys = this.getInt(5000) != 0;

        for (int i = 0; i < this.extraKeyBits.length; ++i) {
            if ((val = this.getInt(5001 + i)) != -1) {
                this.extraKeyBits[i] = val << 16;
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
        this.mixMusicAndSfx = this.getInt(5032) == 1;
        // The back command is created only when slot 5051 reads 1; command type 2 is Command.BACK,
        // with priority 0.
        if (reader.readInt(5051) == 1) {
            this.backCommand = new Command(reader.readText(43), Command.BACK, 0);
            this.setCommandListener(this);
        }

        this.autoLeaveSplash = this.getInt(5036 + 0x12) == 1;
        this.actOnPress = this.getInt(5036 + 0x13) != 0;
        // Runs last, after every field above has been read.
        this.setupFlagSlots();
    }


    /**
     * Bits 0..3 of the stored mask (default 15 when the value is absent, read as -1) enable music,
     * sfx, vibration and help, in that order. Each enabled bit takes the next flag index, and
     * bonus items follow. Example: mask 5 gives music 0, vibration 1, and sfx and help stay -1.
     */
    int setupFlagSlots() {
        settingsMask = getInt(0x13A6);
        if (settingsMask == -1) {
            settingsMask = 15;
        }

        // A zero mask hides the settings entry in the main list.
        showSettingsItem = settingsMask != 0;
        int flagCount = 0;
        if ((settingsMask & 1) != 0) {
            musicIndex = flagCount++;
        }

        if ((settingsMask & 2) != 0) {
            sfxIndex = flagCount++;
        }

        if ((settingsMask & 4) != 0) {
            vibrationIndex = flagCount++;
        }

        if ((settingsMask & 8) != 0) {
            helpIndex = flagCount++;
        }

        if (bonusNames != null) {
            flagCount += bonusNames.length;
        }

        flags = new boolean[flagCount];
        return flagCount;
    }

    public boolean[] getFlags() {
        return flags;
    }

    /**
     * Missing settings default to all on. A stored string shorter than flags leaves the later
     * flags false, and extra characters are ignored.
     */
    void loadFlags() {
        String storedFlags = helper.readSetting("cfg");
        if (storedFlags == null) {
            storedFlags = "1111";
        }

        for (int i = 0; i < Math.min(storedFlags.length(), flags.length); ++i) {
            flags[i] = storedFlags.charAt(i) == '1';
        }

        setFlags(flags);
    }

    void saveFlags() {
        String storedFlags = "";

        for (int i = 0; i < flags.length; ++i) {
            storedFlags = storedFlags + (flags[i] ? '1' : '0');
        }

        helper.writeSetting("cfg", storedFlags, true);
    }

    public void setFlags(boolean[] newFlags) {
        // Flags are applied from last to first, so music, at the lowest index, is applied last and
        // decides the music-versus-sfx conflict below.
        for (int i = newFlags.length - 1; i >= 0; --i) {
            refreshListItem(i, newFlags[i]);
        }

    }

    public void setFlag(int index, boolean value) {
        flags[index] = value;
        if (index == musicIndex) {
            helper.musicEnabled = value;
            // Unless mixMusicAndSfx is set, music and sfx exclude each other: turning one on turns the
            // other off.
            if (value && sfxIndex != -1 && !mixMusicAndSfx && helper.sfxEnabled) {
                refreshListItem(sfxIndex, false);
            }

            if (!value) {
                stopPlayers(1);
            }
        } else if (index == sfxIndex) {
            helper.sfxEnabled = value;
            if (value && musicIndex != -1 && !mixMusicAndSfx && helper.musicEnabled) {
                refreshListItem(musicIndex, false);
            }

            if (!value) {
                stopPlayers(0);
            }
        } else if (index == vibrationIndex) {
            helper.vibrationEnabled = value;
        } else if (index == helpIndex) {
            helper.helpEnabled = value;
            onHelpChanged(0, value);
        }

    }

    public boolean getFlag(int index) {
        return flags[index];
    }

    public Image loadImage(int id) throws IOException {
        try {
            return Image.createImage("/_" + Integer.toHexString(id).toUpperCase() + ".png");
        } catch (Exception e) {
            byte[] data = DataReader.readResource(id);
            if (data != null) {
                return Image.createImage(data, 0, data.length);
            }
        }

        throw new IOException();
    }

    public void setFrameDelay(int fps) {
        // fps must be non-zero. For example, 20 fps gives a 50 ms frame budget.
        frameDelay = 1000 / fps;
    }

    /**
     * One Runnable serves two threads, told apart by identity. The splash thread loads assets,
     * then blinks every 250 ms and opens the main menu after 20 ticks (5 s) once autoLeaveSplash is
     * set. The game thread frees the splash images before looping.
     */
    public void runThread() {
        Thread current = Thread.currentThread();
        if (current == splashThread) {
            if (!splashLoaded) {
                loadSplash();

                try {
                    loadAssets();
                    splashLoaded = true;
                } catch (Exception e) {
                }

                if (backCommand != null) {
                    addCommand(backCommand);
                }
            }

            int ticks = 0;
            // Loops end when changeState or stopThreads clears the thread field; threads are never
            // interrupted.
            while (Thread.currentThread() == splashThread) {
                try {
                    Thread.sleep(250L);
                } catch (Exception e) {
                }

                blinkOn = !blinkOn;
                refreshScreen();
                if (autoLeaveSplash && ++ticks == 20) {
                    changeState(1);
                    return;
                }
            }
        } else if (current == gameThread) {
            synchronized (this) {
                background = null;
                backgroundImage = null;
                progressImage = null;
                System.gc();
            }

            gameLoop();
        }

    }

    public void setSplashProgress(int progress) {
        this.progress = progress;
        refreshScreen();
    }

    public synchronized void paintSplash(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        if (currentState == 7) {
            if (background != null) {
                g.fillRect(0, 0, getWidth(), getHeight());
                g.drawImage(background, (getWidth() - background.getWidth()) / 2, (getHeight() - background.getHeight()) / 2, 20);
            }

            if (splashLoaded) {
                if (progressImage != null) {
                    g.drawImage(progressImage, progressX, progressY, 20);
                }

                paintSoftKey(g);
            } else if (progress > 0) {
                g.setColor(fillColor);
                // Fill width is scaled from percent: progress 51 with a width of 60 fills 30
                // pixels.
                g.fillRect(progressX, progressY, (progress - 1) * progressWidth / 100, progressHeight);
                g.setColor(outlineColor);
                g.drawRect(progressX, progressY, progressWidth - 1, progressHeight - 1);
            }
        }

    }

    public void paintSoftKey(Graphics g) {
        if (blinkOn && backCommand == null) {
            for (int i = 0; i < 5; ++i) {
                g.setColor(outlineColor);
                g.drawLine(rightEdge + i + 1, bottomEdge + i + 1, rightEdge + 10 - 1 - i, bottomEdge + i + 1);
                g.setColor(fillColor);
                g.drawLine(rightEdge + i, bottomEdge + i, rightEdge + 10 - 2 - i, bottomEdge + i);
            }
        } else if (backgroundImage != null) {
            g.drawImage(backgroundImage, rightEdge, bottomEdge, 20);
        }

    }

    public void loadSplash() {
        try {
            background = loadImage(0);
            refreshScreen();
            Thread.sleep(2000L);
        } catch (Exception e) {
        }

        try {
            background = loadImage(2);
            progressImage = Image.createImage(progressWidth, progressHeight);
            // Offsets copy exactly the part of the centred splash image that lies under the
            // progress bar, so later frames can restore it.
            progressImage.getGraphics().drawImage(background, (getWidth() - background.getWidth()) / 2 - progressX, (getHeight() - background.getHeight()) / 2 - progressY, 20);
            backgroundImage = Image.createImage(10, 10);
            backgroundImage.getGraphics().drawImage(background, (getWidth() - background.getWidth()) / 2 - rightEdge, (getHeight() - background.getHeight()) / 2 - bottomEdge, 20);
            refreshScreen();
        } catch (Exception e) {
        }

    }

    public void gameLoop() {
        long loopStart = System.currentTimeMillis();
        if (resumeState == 2) {
            resumeState = -1;
            changeState(8);
        } else {
            while (Thread.currentThread() == gameThread) {
                long now = System.currentTimeMillis();
                // The frame time is accumulated for the blink phase: 250 ms on, 250 ms off.
                long delta = (int) (now - loopStart);
                loopStart = now;
                loopTime += delta;
                blinkOn = (loopTime / 250L & 1L) == 0L;
                if (paused) {
                    paused = false;
                    // A pause request leaves the loop body and switches to the state chosen by the
                    // hero's health; the loop continues only if that state keeps this thread.
                    changeState(helper.mapState(getHeroHealth()));
                    backState = 1;
                    continue;
                }

                try {
                    tick(delta);
                } catch (Exception e) {
                    // Any exception from tick ends the game loop for good.
                    break;
                }

                pressedKeys = 0L;
                refreshScreen();
                try {
                    // Sleeps for the rest of the frame budget, but at least 5 ms so other threads
                    // get to run.
                    Thread.sleep(Math.max(5L, frameDelay - (System.currentTimeMillis() - now)));
                } catch (Exception e) {
                }
            }

        }
    }

    public int getCurrentState() {
        return currentState;
    }

    public void showScreen(Displayable screen) {
        Display display = Display.getDisplay(helper);
        currentScreen = screen;
        canvasShown = screen == this;
        if (display != null) {
            display.setCurrent(screen);
        }

    }

    public void changeState(int state) {
        // The state being left is remembered so restartState can return to it.
        backState = currentState;
        stopThreads();
        pressedKeys = 0L;
        keyState = 0L;
        // Set before the new screen shows, so the canvas being hidden records the state it goes to.
        currentState = state;
        switch (state) {
            case 1:
            case 8:
                background = null;
                buildMainList();
                showMainList();
                break;
            case 2:
                // A running game is resumed as it is; otherwise a saved game is resumed or a new
                // one is started.
                if (!resumable) {
                    if (!hasSavedGame()) {
                        initNewGame();
                    } else {
                        onResume();
                    }
                }

                backState = 8;
                showCanvas();
                resumable = true;
                gameThread = new Thread(this);
                gameThread.start();
                break;
            case 3:
                showHighScores();
                break;
            case 4:
                showInstructions();
                break;
            case 5:
                showAboutForm();
                break;
            case 6:
                showSettingsList();
                break;
            case 7:
                showScreen(this);
                splashThread = new Thread(this);
                splashThread.start();
        }

    }

    public void onResume() {
    }

    public void onKeyDown(long keys) {
        if (actOnPress) {
            handleKeys(keys);
        }
    }

    public void onKeyUp(long keys) {
        if (!actOnPress) {
            handleKeys(keys);
        }
    }

    public void handleKeys(long keys) {
        if (currentState == 7) {
            if (splashLoaded) {
                changeState(1);
            }
        } else if (currentState == 2 && (keys & 16384L) > 0L) {
            changeState(8);
        }
    }

    public long getKeyState() {
        return keyState;
    }

    int keyToBits(int keyCode) {
        int bits = 0;

        int i;
        // A key code can map to several bits; 42, 48 and 35 each appear twice, and -5 also appears
        // twice.
        for (i = 0; i < keyCodes.length; ++i) {
            if (keyCode == keyCodes[i]) {
                bits |= bitMasks[i];
            }
        }

        if (useExtendedKeys) {
            for (i = 0; i < extraKeyBits.length; ++i) {
                // extraKeyBits has 12 entries, so only the digits, * and # get extra bits.
                if (keyCode == keyCodes[i]) {
                    bits |= extraKeyBits[i];
                }
            }
        }

        return bits;
    }

    public void keyPressed(int key) {
        int bits = keyToBits(key);
        pressedKeys |= bits;
        keyState |= bits;
        if (bits != 0) {
            onKeyDown(bits);
            processKey(bits);
        }

    }

    public void keyReleased(int key) {
        int bits = keyToBits(key);
        keyState &= ~bits;
        if (bits != 0) {
            onKeyUp(bits);
        }

    }

    public void restartState() {
        changeState(backState);
    }

    public void stopThreads() {
        gameThread = null;
        splashThread = null;
    }

    public void showNotify() {
        // resumeState holds the state that was showing when the canvas was hidden, and the
        // matching thread is restarted when it is shown again.
        if (resumeState == 7) {
            splashThread = new Thread(this);
            splashThread.start();
            resumeState = -1;
        } else if (resumeState == 2) {
            gameThread = new Thread(this);
            gameThread.start();
        }

    }

    public void hideNotify() {
        // Only the canvas, not the forms and lists, stops its threads when hidden.
        if (canvasShown) {
            stopThreads();
            resumeState = currentState;
            canvasShown = false;
        }

    }

    public String getString(int id) {
        return helper.readText(id);
    }

    public int getInt(int id) {
        return helper.readInt(id);
    }

    public void onCommand(Command command, Displayable displayable) {
        if (command == backCommand) {
            handleKeys(16384L);
        }

    }

    public void init(DataReader reader) throws IOException {
        loadSettings(reader);
        helper = reader;
        growPlayerArrays(5);
        setFrameDelay(tickRate);
        // -1 means unset: one prefetched player and a budget of 32000 bytes. Otherwise the stored
        // budget is in KiB, so 40 gives 40960.
        int maxPlayers = reader.readInt(0x13C4);
        if (maxPlayers != -1) {
            this.maxPlayers = maxPlayers;
        } else {
            this.maxPlayers = 1;
        }

        keepEvictedPlayers = reader.readInt(0x13C5) != 0;
        int byteBudget = reader.readInt(0x13C6);
        if (byteBudget != -1) {
            this.byteBudget = byteBudget * 1024;
        } else {
            this.byteBudget = 32000;
        }

    }

    public void playSound(int channel, int soundId) {
        startPlayback(channel, soundId, 1, false);
    }

    /**
     * Channel 0 needs sfx enabled, channel 1 or above needs music enabled, and nothing plays if
     * both are off. Every failure in preparing or starting the player is swallowed, so a missing
     * sound is silent.
     */
    public void startPlayback(int channel, int soundId, int loopCount, boolean releaseOnEnd) {
        if ((channel != 0 || helper.sfxEnabled) && (channel < 1 || helper.musicEnabled) && (helper.sfxEnabled || helper.musicEnabled)) {
            try {
                // Only one sound plays at a time: all prepared players are stopped before this one
                // starts.
                stopAll();
                int slot = preparePlayer(soundId);
                releaseOnStop[slot] = releaseOnEnd;
                players[slot].setLoopCount(loopCount);

                try {
                    players[slot].setMediaTime(0L);
                } catch (MediaException e) {
                }

                players[slot].start();
                // The use count ranks slots for eviction in prefetchPlayer; frequently played
                // sounds are evicted last.
                playerUseCount[slot]++;
            } catch (Exception e) {
            }

        }
    }

    public void stopPlayers(int channel) {
        for (int i = 0; i < slotCount; ++i) {
            if (players[i] != null) {
                try {
                    players[i].stop();
                } catch (MediaException e) {
                }
            }
        }

    }

    public void stopAll() {
        stopPlayers(0);
    }

    /**
     * Players marked releaseOnEnd are released once they stop, end, lose the device or are closed;
     * other players stay cached.
     */
    public void playerUpdate(Player player, String event, Object eventData) {
        if (event.equals("endOfMedia") || event.equals("stopped") || event.equals("deviceUnavailable") || event.equals("closed")) {
            int slot;
            for (slot = 0; slot < slotCount && players[slot] != player; ++slot) {
            }

            if (slot < slotCount && releaseOnStop[slot]) {
                releaseOnStop[slot] = false;
                releasePlayer(playerIds[slot]);
            }
        }

    }

    /**
     * Reuses the slot already holding this sound id, or takes a free one. Data comes from the
     * packed resources first, then from loose files tried in audioExtensions order; the matching
     * index picks the MIME type in mimeTypes.
     */
    public int preparePlayer(int soundId) throws MediaException, IOException {
        int slot = findPlayerSlot(soundId);
        if (slot == -1) {
            slot = allocPlayerSlot();
            playerIds[slot] = (short) soundId;
            playerUseCount[slot] = 0;
        }

        if (streams[slot] == null) {
            byte[] data = DataReader.readResource(soundId);
            int typeIndex;
            if (data == null) {
                for (typeIndex = 0; typeIndex < audioExtensions.length; ++typeIndex) {
                    data = DataReader.readFile("/_" + Integer.toHexString(soundId).toUpperCase() + "." + audioExtensions[typeIndex]);
                    if (data != null) {
                        break;
                    }
                }

                if (data == null) {
                    throw new IOException();
                }
            } else {
                // Packed audio uses a type index derived from the reader's media type count. It
                // must stay within 0..5 to index mimeTypes.
                typeIndex = helper.getMediaTypeCount() - 3;
            }

            loadedBytes += data.length;
            streams[slot] = new ByteArrayInputStream(data);
            playerTypeIdx[slot] = typeIndex;
        }

        // The stream is rewound so a reused or recreated player reads the data from its start.
        streams[slot].reset();
        // The player is created only once per slot, so a stream kept in the slot is reused for
        // later playback.
        if (players[slot] == null) {
            players[slot] = Manager.createPlayer(streams[slot], mimeTypes[playerTypeIdx[slot]]);
            players[slot].addPlayerListener(this);
        }

        prefetchPlayer(slot);
        return slot;
    }

    /**
     * The slot keeps its position; only the last slot shrinks slotCount, and id 0 marks the others
     * as free for allocPlayerSlot.
     */
    public void releasePlayer(int soundId) {
        int slot = findPlayerSlot(soundId);
        if (slot != -1) {
            try {
                stopPlayer(slot, false);
                if (streams[slot] != null) {
                    streams[slot].reset();
                    loadedBytes -= streams[slot].available();
                }
                streams[slot] = null;
                playerIds[slot] = 0;
                if (slot == slotCount - 1) {
                    --slotCount;
                }
            } catch (Exception e) {
            }
        }

    }

    /**
     * Copies only the first slotCount entries; later entries start empty. Capacity grows by 5 at a
     * time.
     */
    private void growPlayerArrays(int capacity) {
        Player[] oldPlayers = players;
        boolean[] oldReleaseOnStop = releaseOnStop;
        short[] oldPlayerIds = playerIds;
        short[] oldUseCount = playerUseCount;
        InputStream[] oldStreams = streams;
        int[] oldTypeIdx = playerTypeIdx;
        players = new Player[capacity];
        playerIds = new short[capacity];
        releaseOnStop = new boolean[capacity];
        playerUseCount = new short[capacity];
        streams = new InputStream[capacity];
        playerTypeIdx = new int[capacity];
        if (oldPlayers != null) {
            System.arraycopy(oldPlayers, 0, players, 0, slotCount);
            System.arraycopy(oldReleaseOnStop, 0, releaseOnStop, 0, slotCount);
            System.arraycopy(oldPlayerIds, 0, playerIds, 0, slotCount);
            System.arraycopy(oldUseCount, 0, playerUseCount, 0, slotCount);
            System.arraycopy(oldStreams, 0, streams, 0, slotCount);
            System.arraycopy(oldTypeIdx, 0, playerTypeIdx, 0, slotCount);
        }

        playerCapacity = capacity;
    }

    private int findPlayerSlot(int soundId) {
        int slot;
        for (slot = 0; slot < slotCount && playerIds[slot] != soundId; ++slot) {
        }

        if (slot < slotCount) {
            return slot;
        } else {
            return -1;
        }
    }

    private int allocPlayerSlot() {
        int slot;
        // A slot whose id is 0 or negative counts as free, so sound ids must be positive to stay
        // allocated.
        for (slot = 0; slot < slotCount && playerIds[slot] > 0; ++slot) {
        }

        if (slot == slotCount) {
            if (slotCount == playerCapacity) {
                growPlayerArrays(playerCapacity + 5);
            }

            ++slotCount;
        }

        return slot;
    }

    // Frees the least used players until this one may be prefetched
    private void prefetchPlayer(int slot) {
        // A player already prefetched or started needs no new prefetch and is not counted again.
        int state = players[slot].getState();
        if (state != Player.PREFETCHED && state != Player.STARTED) {
            // Evicts until the number of prefetched players is below maxPlayers and the byte total
            // fits the budget. If no other slot qualifies, it returns without prefetching, and
            // start() will prefetch implicitly.
            while (activePlayers >= maxPlayers || loadedBytes > byteBudget) {
                int victim = -1;
                int minUse = Integer.MAX_VALUE;

                for (int i = 0; i < slotCount; ++i) {
                    if (slot != i && players[i] != null) {
                        int otherState = players[i].getState();
                        // While over the byte budget, any other slot with a player qualifies, not
                        // only prefetched ones, so memory can be freed from idle players too.
                        if ((otherState == Player.PREFETCHED || otherState == Player.STARTED || loadedBytes > byteBudget) && playerUseCount[i] < minUse) {
                            victim = i;
                            minUse = playerUseCount[i];
                        }
                    }
                }

                if (victim == -1) {
                    return;
                }

                stopPlayer(victim, keepEvictedPlayers);
            }

            try {
                players[slot].prefetch();
                ++activePlayers;
            } catch (Exception e) {
            }

        }
    }

    private void stopPlayer(int slot, boolean keepPlayer) {
        int state = players[slot].getState();
        if (state == Player.PREFETCHED || state == Player.STARTED) {
            --activePlayers;
        }

        // Over budget the player is always closed, and its stream is dropped as well, so its bytes
        // leave loadedBytes.
        if (loadedBytes > byteBudget) {
            keepPlayer = false;
        }

        if (keepPlayer) {
            try {
                players[slot].stop();
                players[slot].deallocate();
            } catch (Exception e) {
            }
        } else {
            players[slot].close();
            players[slot] = null;
        }

        if (loadedBytes > byteBudget) {
            try {
                // available() after reset() gives the full length of the in-memory stream, the
                // same amount that preparePlayer added to loadedBytes.
                streams[slot].reset();
                loadedBytes -= streams[slot].available();
                streams[slot] = null;
            } catch (Exception e) {
            }
        }

    }

    public void loadMenu(DataReader reader) throws IOException {
        init(reader);
        int optionSetting = getInt(0x13B7);
        if (optionSetting != -1) {
            showScoresItem = optionSetting == 1;
        }

        createCommands();
        continueLabel = reader.readText(0);
        instructionsLabel = reader.readText(2);
        settingsLabel = reader.readText(19);
        scoresLabel = reader.readText(1);
        aboutLabel = reader.readText(10);
        exitLabel = reader.readText(9);
        newGameLabel = reader.readText(40);
        buildNewGameForm();
        icons = new Image[7];

        for (int i = 0; i < icons.length; ++i) {
            icons[i] = loadImageSafe(6 + i);
        }

        commandMode = reader.readInt(0x13BD);
        buildInstructionsForm(reader.readText(200));
        aboutForm = new Form(reader.readText(10));
        aboutForm.append(reader.readText(42));
        aboutForm.setCommandListener(this);
        if (commandMode > 0) {
            aboutForm.addCommand(okCommand);
        } else {
            aboutForm.addCommand(menuBackCommand);
        }

        if (reader.readInt(0x13BC) == 1) {
            selectCommand = new Command(reader.readText(44), Command.OK, 0);
        }

    }

    public void buildNewGameForm() {
        newGameForm = new Form(helper.readText(40));
        newGameForm.append(helper.readText(41));
        newGameForm.addCommand(okCommand);
        newGameForm.addCommand(menuBackCommand);
        newGameForm.setCommandListener(this);
    }

    public void createCommands() {
        okCommand = new Command(helper.readText(35), Command.OK, 0);
        menuBackCommand = new Command(helper.readText(12), Command.BACK, 0);
    }

    public void buildMainList() {
        boolean hasSave = hasSavedGame();
        mainList = new List(helper.readText(201), List.IMPLICIT);
        // The first item reads continue, resume-saved or new game, depending on the game state.
        mainListLabel = helper.readText(resumable ? 0 : (hasSave ? 13 : 31));
        mainList.append(mainListLabel, icons[0]);
        if (hasSave || resumable) {
            mainList.append(newGameLabel, icons[0]);
        }

        // Extra items come in triples: label, icon, visibility mask
        Vector extraItems = getExtraItems();
        if (extraItems != null) {
            // The item count is the number of triples. Visibility bit 1 shows the item before a
            // game is running, and bit 2 shows it while one is resumable.
            for (int i = 0; i < extraItems.size() / 3; ++i) {
                int visibility = (Integer) extraItems.elementAt(i * 3 + 2);
                if (!resumable && (visibility & 1) == 1 || resumable && (visibility & 2) == 2) {
                    mainList.append((String) extraItems.elementAt(i * 3), (Image) extraItems.elementAt(i * 3 + 1));
                }
            }
        }

        mainList.append(instructionsLabel, icons[1]);
        if (showSettingsItem) {
            mainList.append(settingsLabel, icons[2]);
        }

        if (showScoresItem) {
            mainList.append(scoresLabel, icons[3]);
        }

        if (showAboutItem) {
            mainList.append(aboutLabel, icons[1]);
        }

        mainList.append(exitLabel, icons[4]);
        mainList.setCommandListener(this);
        if (selectCommand != null) {
            mainList.addCommand(selectCommand);
        }

    }

    public Vector getExtraItems() {
        return null;
    }

    Image loadImageSafe(int id) {
        try {
            return loadImage(id);
        } catch (Exception e) {
            return null;
        }
    }

    public void buildInstructionsForm(String text) {
        instructionsForm = new Form(helper.readText(2));
        instructionsForm.append(text);
        instructionsForm.setCommandListener(this);
        if (commandMode > 0) {
            instructionsForm.addCommand(okCommand);
        } else {
            instructionsForm.addCommand(menuBackCommand);
        }

    }

    public void appendMessage(String text) {
        if (instructionsForm != null) {
            instructionsForm.append(text);
        }

    }

    public void showHighScores() {
        Form form = new Form(helper.readText(1));
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < helper.entryCount; ++i) {
            buffer.append(i + 1);
            buffer.append(". ");
            buffer.append(helper.entryNames[i]);
            buffer.append(" ");
            buffer.append(helper.entryScores[i]);
            buffer.append("\n");
        }

        form.append(buffer.toString());
        if (commandMode > 0) {
            form.addCommand(okCommand);
        } else {
            form.addCommand(menuBackCommand);
        }

        form.setCommandListener(this);
        showScreen(form);
    }

    public void showMainList() {
        showScreen(mainList);
    }

    public void showCanvas() {
        showScreen(this);
    }

    public void showInstructions() {
        showScreen(instructionsForm);
    }

    public void showAboutForm() {
        showScreen(aboutForm);
    }


    /** Creates the option list if needed and shows it. */
    public void showSettingsList() {
        // The list is built only once, so later changes to the entry indices or bonus names do not
        // show; the flags are reapplied every time it is shown.
        if (settingsList == null) {
            settingsList = new List(helper.readText(19), List.IMPLICIT);
            if (musicIndex != -1) {
                settingsList.append(helper.readText(3), null);
            }
            if (sfxIndex != -1) {
                settingsList.append(helper.readText(4), null);
            }
            if (vibrationIndex != -1) {
                settingsList.append(helper.readText(5), null);
            }
            if (helpIndex != -1) {
                settingsList.append(helper.readText(6), null);
            }
            if (bonusNames != null) {
                for (int i = 0; i < bonusNames.length; i++) {
                    settingsList.append(bonusNames[i], null);
                }
            }
            settingsList.setCommandListener(this);
            // OK is added for any positive mode; Back only for modes -1 and 2.
            if (commandMode > 0) {
                settingsList.addCommand(okCommand);
            }
            if (commandMode == -1 || commandMode == 2) {
                settingsList.addCommand(menuBackCommand);
            }
        }
        setFlags(flags);
        showScreen(settingsList);
    }

    /**
     * Updates the checkbox state for an item.
     * @param index item index
     * @param checked new state
     */
    public void refreshListItem(int index, boolean checked) {
        setFlag(index, checked);
        if (settingsList != null) {
            String selected = settingsList.getString(index);
            // Icon 6 marks a checked item and icon 5 an unchecked one; the label text is kept.
            settingsList.set(index, selected, checked ? icons[6] : icons[5]);
        }
    }

    /**
     * Called for a main menu entry without its own handler.
     * @param label the label of the item pressed
     */
    public void showHint(String label) {}

    /**
     * Handles command button actions.
     * @param cmd the command pressed
     * @param disp the active displayable
     */
    public void handleMenuCommand(Command cmd, Displayable disp) {
        onCommand(cmd, disp);
        // Leaving the option list keeps the options for the next start.
        if (disp == settingsList && cmd != List.SELECT_COMMAND) {
            saveFlags();
        }
        // Back switches to the state held in backState, on a separate thread.
        if (cmd == menuBackCommand) {
            runInThread(backState);
        } else if (cmd == okCommand) {
            // OK on the new-game form starts a new game and overwrites any save before switching
            // state.
            if (disp == newGameForm) {
                initNewGame();
                runInThread(2);
            } else {
                changeState(1);
            }
        }
        if (disp == settingsList && cmd == List.SELECT_COMMAND) {
            // toggle the selected option
            int index = settingsList.getSelectedIndex();
            // Selecting an option flips its stored flag and its icon together.
            refreshListItem(index, !getFlag(index));
        } else if (disp == mainList) {
            String text = mainList.getString(mainList.getSelectedIndex());
            // Labels are compared with ==, so a match needs the very String instances that were
            // appended to the list, not equal text.
            if (text == mainListLabel) {
                runInThread(2);
            } else if (text == newGameLabel) {
                // Back from the form shown here then leads to state 1.
                backState = 1;
                showScreen(newGameForm);
            } else if (text == instructionsLabel) {
                runInThread(4);
            } else if (text == scoresLabel) {
                runInThread(3);
            } else if (text == aboutLabel) {
                runInThread(5);
            } else if (text == settingsLabel) {
                changeState(6);
            } else if (text == exitLabel) {
                helper.destroyApp(true);
            } else {
                showHint(text);
            }
        }
    }

    /**
     * Switches to the given state on a background thread.
     * @param state state to switch to
     */
    void runInThread(int state) {
        nextState = state;
        // Each call starts a new thread; nextState is shared, so a second call before the first
        // thread reads it replaces the target state.
        secondaryThread = new Thread(this);
        secondaryThread.start();
    }

    public void run() {
        // The same Runnable serves the main loop and short state changes, so the thread's identity
        // decides which one this call runs.
        if (Thread.currentThread() == secondaryThread) {
            changeState(nextState);
        } else {
            runThread();
        }
    }

    public void readState(DataReader source) throws IOException {
        loadMenu(source);
    }

    public void onMessage(String msg) {}

    public void readStateAgain(DataReader source) throws IOException {
        readState(source);
    }

    /** @return whether the save record store exists */
    public boolean hasSavedGame() {
        try {
            // The store is opened without creating it, so a missing store yields false through the
            // exception path.
            RecordStore store = RecordStore.openRecordStore("SacredSavedGameData3", false);
            if (store == null) {
                return false;
            }
            store.closeRecordStore();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /** Resets the game and overwrites the save. */
    public void initNewGame() {
        resetGame(true);
        // The fresh state is written without the progress screen.
        saveGame(false);
    }

    /** Loads the saved game, or starts a new one if there is none. */
    public void loadGame() {
        try {
            RecordStore store = RecordStore.openRecordStore("SacredSavedGameData3", false);
            if (store != null) {
                // A store with no records resets the game but does not write a save.
                if (store.getNumRecords() > 0) {
                    byte[] record = store.getRecord(1);
                    DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
                    // The read order follows saveGame; any change to one side must be made on the
                    // other.
                    for (int i = 0; i < visitedTowns.length; i++) {
                        visitedTowns[i] = stream.readBoolean();
                    }
                    for (int i = 0; i < pendingHints.length; i++) {
                        pendingHints[i] = stream.readBoolean();
                    }
                    int columns = 12;
                    int rows = 10;
                    cellSeeds = new byte[rows][columns];
                    for (int row = 0; row < cellSeeds.length; row++) {
                        for (int column = 0; column < cellSeeds[0].length; column++) {
                            cellSeeds[row][column] = stream.readByte();
                        }
                    }
                    areaDifficulty = stream.readByte();
                    player.readFrom(stream);
                    stream.close();
                } else {
                    resetGame(true);
                }
                store.closeRecordStore();
            } else {
                initNewGame();
            }
        } catch (Exception ex) {
            // Any failure, including a short or corrupt record, starts a new game and overwrites
            // the save.
            initNewGame();
        }
        // This runs after every path, whether a game was loaded, reset or created.
        enterCell(player.cellX, player.cellY, false);
    }

    /**
     * Writes the game to the record store.
     * @param showProgress whether to show the saving screen and its progress
     */
    public void saveGame(boolean showProgress) {
        try {
            if (showProgress) {
                statusText = getString(646);
                // The progress screen is shown before the store is opened so the user sees the
                // save start.
                setViewMode(32);
                setProgress(1);
            }
            RecordStore store = RecordStore.openRecordStore("SacredSavedGameData3", true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(stream);
            if (showProgress) {
                setProgress(5);
            }
            // The save layout must mirror loadGame exactly: 13 cell flags, the hint flags,
            // the map bytes row by row, the difficulty byte, then the player data.
            for (int i = 0; i < visitedTowns.length; i++) {
                output.writeBoolean(visitedTowns[i]);
            }
            if (showProgress) {
                setProgress(10);
            }
            for (int i = 0; i < pendingHints.length; i++) {
                output.writeBoolean(pendingHints[i]);
            }
            if (showProgress) {
                setProgress(20);
            }
            // The loader always reads back a 10 by 12 map, 120 bytes, so cellSeeds must be non-null
            // and have that shape here or the fields after it shift.
            for (int row = 0; row < cellSeeds.length; row++) {
                for (int column = 0; column < cellSeeds[0].length; column++) {
                    output.writeByte(cellSeeds[row][column]);
                }
            }
            if (showProgress) {
                setProgress(30);
            }
            output.writeByte(areaDifficulty);
            player.writeTo(output);
            if (showProgress) {
                setProgress(80);
            }
            byte[] bs = stream.toByteArray();
            // The first record added to a fresh store gets id 1, which is why later saves and
            // loads use record 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(bs, 0, bs.length);
            } else {
                store.setRecord(1, bs, 0, bs.length);
            }
            if (showProgress) {
                setProgress(90);
            }
            stream.close();
            output.close();
            store.closeRecordStore();
            if (showProgress) {
                setProgress(100);
                loadingDone = true;
            }
        } catch (Exception ex) {}
    }

    public void prepareMap() throws IOException {
        // Memory is reclaimed before the large layout buffer is allocated.
        System.gc();
        setProgress(10);
        // The buffer is sized before loading, and the map data is read into it in place.
        levelLayout = new byte[40][48];
        setProgress(12);
        readTileMap((byte) 2, 214, levelLayout);
        setProgress(15);
    }

    /**
     * Clears the connected cells under a pixel position.
     * @param x pixel x
     * @param y pixel y
     */
    public void clearAt(int x, int y) {
        int column = 0;
        int row = y / tileHeight;
        switch (gameMode) {
            case 0:
                // falls through
            case 2:
                // Modes 0 and 2 use double-width columns: x = 100 with tileWidth 32 gives column
                // 1, while mode 1 gives column 3. Other modes use column 0.
                column = x / (tileWidth * 2);
                break;
            case 1:
                column = x / tileWidth;
                break;
            default:
                break;
        }
        // The row is y / tileHeight in every mode, e.g. y = 70 gives row 2.
        floodClear(column, row);
    }

    /** Clears the cell and all non-empty cells connected to it. */
    public void floodClear(int x, int y) {
        // Recursion visits each connected non-empty cell once, since a cell is emptied before its
        // neighbours are tried; stack depth grows with the size of the region.
        if (tileMap != null) {
            if (tileMap.getCell(x, y) == 0) {
                return;
            }
            tileMap.setCell(x, y, 0, 0);
            // Neighbours are bounds-checked here; the starting cell is passed to the map as given.
            if (x + 1 < tileMap.getColumnCount() && tileMap.getCell(x + 1, y) != 0) {
                floodClear(x + 1, y);
            }
            if (x - 1 >= 0 && tileMap.getCell(x - 1, y) != 0) {
                floodClear(x - 1, y);
            }
            if (y + 1 < tileMap.getRowCount() && tileMap.getCell(x, y + 1) != 0) {
                floodClear(x, y + 1);
            }
            if (y - 1 >= 0 && tileMap.getCell(x, y - 1) != 0) {
                floodClear(x, y - 1);
            }
        }
    }

    /** @return the blocking flags of a tile listed in the current layer, 0 if it is not listed */
    public byte getBlockFlags(byte id) {
        // Entries match by absolute value; the sign of the entry chooses between the two returned
        // values.
        for (int i = 0; i < layerTiles[currentLayer].length; i++) {
            if (Math.abs(layerTiles[currentLayer][i]) == id) {
                if (layerTiles[currentLayer][i] < 0) {
                    return -64;
                }
                return -128;
            }
        }
        return 0;
    }

    public byte getBackgroundBlockFlag(byte value) {
        // Any odd value, negative ones included, gives 128, which the byte cast turns into -128.
        return (byte) (value % 2 == 0 ? 0 : 128);
    }

    /** Checks a cell and the one above it on both maps. */
    public boolean canPlace(TileMap ground, TileMap objects, int x, int y, byte kind) {
        byte offset = 0;
        boolean free;
        byte left;
        byte right;
        for (free = true; free && offset < 2; free = (byte) objects.getCell(x, y - offset) == 0 && left % 2 == 0
                && left != 0 && left <= 10 && right % 2 == 0 && right != 0 && right <= 10, offset++) {
            left = (byte) ground.getCell(x * 2, y - offset);
            if (x % 2 == 0) {
                right = (byte) ground.getCell(x * 2 - 1, y - offset);
            } else {
                right = (byte) ground.getCell(x * 2 + 1, y - offset);
            }
        }
        return free;
    }

    /** Clears the block that covers a cell. */
    public void clearTile(TileMap map, int x, int y) {
        int height = 0;
        byte cell = (byte) map.getCell(x, y);
        if (cell == 0) {
            return;
        }
        byte span;
        if (gameMode == 0 && (cell & 0x20) == 0) {
            height = 4;
            span = 2;
        } else {
            height = 2;
            // A value above 3 is taken as the lower cell of a block, so the position moves up a
            // row and the value drops by 3.
            if (cell > 3) {
                y--;
                cell -= 3;
            }
            // Value 3 is taken as the right half of a two-wide block, so the start moves one
            // column left.
            if (cell == 3) {
                span = 2;
                x--;
            } else {
                span = cell;
            }
        }
        for (int dx = 0; dx < span; dx++) {
            for (int dy = 0; dy < height; dy++) {
                map.setCell(x + dx, y + dy, 0, 0);
            }
        }
    }

    /** Raises the loading progress, up to 100, and redraws. */
    public void setProgress(int value) {
        // Progress only rises and stops at 100; a lower or out-of-range value is ignored, but the
        // screen is redrawn either way.
        if (this.loadingProgress < 100 && value <= 100 && value > this.loadingProgress) {
            this.loadingProgress = value;
        }
        refreshScreen();
    }

    /**
     * Records a key press and checks the cheat codes.
     * @param keyBits the key bits
     */
    public void processKey(long keyBits) {
        long translated = -1L;
        // The first set bit in this order wins when several keys are held.
        if ((keyBits & 0x20L) != 0L) {
            translated = 5L;
        } else if ((keyBits & 0x20L) != 0L) {
            translated = 5L;
        } else if ((keyBits & 2L) != 0L) {
            translated = 1L;
        } else if ((keyBits & 4L) != 0L) {
            translated = 2L;
        } else if ((keyBits & 8L) != 0L) {
            translated = 3L;
        } else if ((keyBits & 0x10L) != 0L) {
            translated = 4L;
        } else if ((keyBits & 0x40L) != 0L) {
            translated = 6L;
        } else if ((keyBits & 0x80L) != 0L) {
            translated = 7L;
        } else if ((keyBits & 0x100L) != 0L) {
            translated = 8L;
        } else if ((keyBits & 0x200L) != 0L) {
            translated = 9L;
        } else if ((keyBits & 1L) != 0L) {
            translated = 0L;
        }
        // Each key takes 4 bits. A press with no known bit ORs in -1, which fills every bit, so a
        // sequence in progress is lost and must be entered again.
        keyHistory = keyHistory << 4 | translated;
        // the last nine keys are compared
        if ((keyHistory & 0xfffffffffL) == 38174976L) {
            player.gold += 100;
            keyHistory = 0L;
        } else if ((keyHistory & 0xfffffffffL) == 38175232L) {
            cheatCompleteGoal = true;
            keyHistory = 0L;
        } else if ((keyHistory & 0xfffffffffL) == 38175488L) {
            player.experience += 10000;
            keyHistory = 0L;
        } else if ((keyHistory & 0xfffffffffL) == 610816002L
                || (keyHistory & 0xfffffffffL) == 610816004L
                || (keyHistory & 0xfffffffffL) == 610816006L
                || (keyHistory & 0xfffffffffL) == 610816008L) {
            cheatStepCell = true;
            keyHistory = 0L;
        } else if ((keyHistory & 0xfffffffffL) == 610816005L) {
            cheatGoToGoal = true;
            keyHistory = 0L;
        } else if ((keyHistory & 0xfffffffffL) == 38177024L) {
            cheatResetCooldowns = true;
            keyHistory = 0L;
        }
    }

    /** Handles a pending action press on the current screen. */
    public void handleMenuAction() {
        // The flag is cleared before dispatch so one press is handled only once.
        if (player.actionPressed) {
            player.actionPressed = false;
            switch (screenState) {
                case 0:
                    player.onSelect();
                    break;
                case 4:
                case 29:
                    switch (screenId) {
                        case 1:
                            if (cursorOnTitle) {
                                screenId = 3;
                                cursor = 0;
                                break;
                            }
                            // The bound check keeps elementAt within the inventory.
                            if (cursor < player.inventory.size()) {
                                String[] options = new String[4];
                                options[0] = getString(1107);
                                options[1] = "";
                                if (player.inventory.size() > 0 && cursor < player.inventory.size()
                                        && ((Sprite) player.inventory.elementAt(cursor)).kind == 8
                                        || ((Sprite) player.inventory.elementAt(cursor)).kind == 9) {
                                    options[1] = getString(1103);
                                } else {
                                    options[1] = getString(1101);
                                }
                                options[2] = getString(1100);
                                options[3] = getString(1102);
                                setMenu(options);
                            }
                            break;
                        case 2:
                            menuOpen = false;
                            break;
                        case 3:
                            {
                                if (cursorOnTitle) {
                                    screenId = 1;
                                    cursor = 0;
                                    break;
                                }
                                String[] options = new String[3];
                                options[0] = getString(1107);
                                options[1] = getString(1100);
                                options[2] = getString(1102);
                                setMenu(options);
                                break;
                            }
                        case 7:
                            if (cursor < player.slots.length && player.slots[cursor].level >= 0) {
                                String[] options = new String[4];
                                options[0] = getString(1101);
                                options[1] = getString(1206);
                                options[2] = getString(1107);
                                options[3] = getString(1102);
                                setMenu(options);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 26:
                    {
                        switch (screenId) {
                            case 21:
                                if (cursor < player.inventory.size()) {
                                    String[] options = new String[3];
                                    options[0] = getString(1107);
                                    options[1] = getString(802);
                                    options[2] = getString(1102);
                                    setMenu(options);
                                }
                                break;
                            case 22:
                                if (cursor < merchant.wares.size()) {
                                    String[] options = new String[3];
                                    options[0] = getString(1107);
                                    options[1] = getString(801);
                                    options[2] = getString(1102);
                                    setMenu(options);
                                }
                                break;
                            case 23:
                                if (cursor == 0) {
                                    screenId = 22;
                                    // fill half of the free places with new units
                                    if (merchant.wares.size() < GameSession.maxWares) {
                                        // Half of the free places, rounded down: with capacity 10
                                        // and 4 units, 3 are added.
                                        byte amount = (byte) ((GameSession.maxWares - merchant.wares.size()) / 2);
                                        for (int i = 0; i < amount; i++) {
                                            Sprite unit;
                                            // From difficulty 2 up the unit level is difficulty /
                                            // 2 plus a random part, e.g. difficulty 4 gives 2 plus
                                            // random(4).
                                            if (areaDifficulty >= 2) {
                                                unit = spawnItem(-1, (areaDifficulty >> 1) + DataReader.random(areaDifficulty), true);
                                            } else {
                                                unit = spawnItem(-1, 1 + DataReader.random(2), true);
                                            }
                                            merchant.wares.addElement(unit);
                                        }
                                        // Counters are reset only when units were actually added.
                                        resetCounters();
                                    }
                                    break;
                                }
                                if (cursor == 1) {
                                    screenId = 21;
                                    cursor = 0;
                                    break;
                                }
                                screenState = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                case 28:
                    switch (screenId) {
                        case 0:
                            switch (cursor) {
                                case 0:
                                    screenId = 5;
                                    cursor = 0;
                                    setViewMode(27);
                                    break;
                                case 1:
                                    screenId = 4;
                                    // A new allocation array starts each point distribution from
                                    // zero.
                                    player.statBonuses = new int[8];
                                    break;
                                case 2:
                                    message = player.infoLabels[2] + " " + player.infoValues[2]
                                            + " ^ " + getString(1035) + " " + player.nextLevelExperience + " ^ "
                                            + getString(1036) + " " + (player.nextLevelExperience - player.infoValues[2]);
                                    layoutFlashMessage();
                                    break;
                                case 4:
                                    if (player.companions[0] != null) {
                                        message = player.infoLabels[4] + "^^" + getString(676)
                                                + " " + player.companions[0].attack + "^" + getString(677)
                                                + " " + player.companions[0].defense + "^" + getString(678)
                                                + " " + player.companions[0].speed + "^" + getString(679)
                                                + " " + player.companions[0].luck + "^";
                                        layoutFlashMessage();
                                        break;
                                    }
                                    message = getString(1037);
                                    layoutFlashMessage();
                                    break;
                                case 5:
                                    flashState = 0;
                                    message = player.infoLabels[5] + "^^" + getString(676)
                                            + " " + player.basePower + "^" + getString(677) + " "
                                            + player.baseArmor + "^" + getString(678) + " " + player.baseSpeed
                                            + "^" + getString(679) + " " + player.baseLuck + "^";
                                    layoutFlashMessage();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 4:
                            if (player.confirmed) {
                                screenId = 0;
                                break;
                            }
                            screenId = 0;
                            break;
                        default:
                            break;
                    }
                    break;
                case 30:
                    if (player.level > 0) {
                        String[] options = new String[2];
                        options[0] = getString(1107);
                        options[1] = getString(1102);
                        setMenu(options);
                    }
                    break;
                default:
                    break;
            }
        }
    }


  public void tick(long tick_time)
    {
    // The first tick only starts the title music and loads the game; normal updates begin on the
    // next tick.
    if (loadPending)
      {
      loadPending = false;
      stopAll();
      startPlayback(0, 231, -1, false);
      loadGame();
      return;
      }

    if (cheatCompleteGoal)
      {
      cheatCompleteGoal = false;
      if (!freePlay)
        {
        advanceScript();
        }
      }

    if (cheatResetCooldowns)
      {
      cheatResetCooldowns = false;
      for (int i = 0; i < player.slots.length; i++)
        {
        player.slots[i].resetCooldown();
        }
      }

    // go to the quest's goal cell
    if (cheatGoToGoal && !freePlay)
      {
      cheatGoToGoal = false;
      player.cellX = (byte) player.goalValues[0];
      player.cellY = (byte) player.goalValues[1];
      enterCell(player.cellX, player.cellY, false);
      return;
      }

    // step one cell in the hero's direction
    if (cheatStepCell)
      {
      cheatStepCell = false;
      // Facings 0..3 are left, right, up, down; the hero stays inside columns 0..11 and rows 0..9.
      switch(player.facing)
        {
        case 0:
          player.cellX = (byte) Math.max(0, player.cellX-1);
          break;
        case 1:
          player.cellX = (byte) Math.min(11, player.cellX+1);
          break;
        case 2:
          player.cellY = (byte) Math.max(0, player.cellY-1);
          break;
        case 3:
          player.cellY = (byte) Math.min(9, player.cellY+1);
          break;
        default:
          break;
        }
      enterCell(player.cellX, player.cellY, false);
      return;
      }

    elapsedTime += (int)tick_time;
    frameTime += (int)tick_time;

    updateParticles(tick_time);
    if (vibrateTime > 0L)
      {
      vibrateTime -= tick_time;
      vibrate(50L);
      }

    long keys = getKeyState();

    // keyHoldTicks counts consecutive ticks with the same nonzero key state, and resets when keys
    // change or are released.
    if ((keys != 0L) && (keys == prevInput))
      {
      keyHoldTicks++;
      }
    else
      {
      keyHoldTicks = 0L;
      }

    prevInput = keys;

    // ignore an unchanged key state on screens that need single presses
    if ((screenState != 0 && screenState != 16 && message == "" || ignoreHeldKeys) && keys == lastInput)
      {
      keys = 0L;
      ignoreHeldKeys = false;
      }
    else
      {
      lastInput = keys;
      }

    if ((message != "") && screenState != 1)
      {
      scrollFlashMessage(keys);
      return;
      }

    handleMenuAction();
    // While a popup is open it takes the keys; on the other screens the action key picks the entry
    // from the next tick on. On the loading screen it only leaves for the game.
    if (menuOpen)
      {
      handleMenuKeys(pressedKeys);
      }
    else if (screenState != 0 && screenState != 32 && (keys & 0x100020L) != 0L)
      {
      player.actionPressed = true;
      }

    switch (screenState)
      {
      case 0:
        if (classChoicePending)
          {
          handleClassChoice(tick_time, keys);
          return;
          }
        if (pendingHints[0] && helper.helpEnabled)
          {
          message = getString(2000);
          layoutFlashMessage();
          flashState = 1;
          pendingHints[0] = false;
          hintsQuestionOpen = true;
          setViewMode(1);
          return;
          }
        if (pendingHints[8] && helper.helpEnabled)
          {
          message = getString(2008);
          layoutFlashMessage();
          pendingHints[8] = false;
          return;
          }
        if (pendingHints[1] && helper.helpEnabled)
          {
          message = getString(2001);
          layoutFlashMessage();
          dirty3 = true;
          pendingHints[1] = false;
          return;
          }
        // firstPlayTick is true only before the first play tick; that tick runs the hero with zero time
        // and no keys and shows the quest intro text, if any.
        if (firstPlayTick)
          {
          firstPlayTick = !firstPlayTick;
          player.update(0L, 0L);
          if ((player.goalTexts != null) && (player.goalTexts[1] != null))
            {
            message = player.goalTexts[1];
            layoutFlashMessage();
            }
          return;
          }

        if (player != null)
          {
          player.update(tick_time, keys);
          if (!freePlay)
            {
            checkQuestGoal();
            }
          centerCamera();
          }

        // Reset before the monster loop so each update can count itself again this frame.
        ArmyState.activeCount = 0;
        for (int index = 0; index < enemies.size(); index++)
          {
          ArmyState monster = (ArmyState) enemies.elementAt(index);
          monster.update(tick_time);
          monster.advance();
          }

        for (int i = 0; i < entities.length; i++)
          {
          Sprite sprite = entities[i];
          if (sprite != null)
            {
            sprite.update(tick_time);
            }
          }
        collectItems();

        if ((merchant != null) && (gameMode == 0))
          {
          merchant.update(tick_time, keys);
          }

        if (player.extraActor != null)
          {
          player.extraActor.update(tick_time, keys);
          }

        // Sorting the draw list every frame keeps it in depth order as objects move.
        sortByKey(objectList);
        checkAreaExit();
        break;
      case 1:
        scrollFlashMessage(keys);
        if (gameEndPending && (message == ""))
          {
          gameEndPending = false;
          if (answerIndex == 0)
            {
            resetGame(false);
            }
          else
            {
            freePlay = true;
            }
          }

        if (leaveAsked && (message == ""))
          {
          leaveArea(selectedCol, selectedRow);
          return;
          }
        // A No to the hints question clears every pending hint before saving so none shows again
        // after a reload; any answer to it ends the question.
        if (hintsQuestionOpen && (message == "") && answerIndex == 1)
          {
          for (int i = 0; i < pendingHints.length; i++)
            {
            pendingHints[i] = false;
            }
          saveGame(false);
          }

        if (message == "")
          {
          hintsQuestionOpen = false;
          setViewMode(0);
          }
        return;
      case 4:
        if (pendingHints[2] && helper.helpEnabled)
          {
          flashState = 0;
          message = getString(2002);
          layoutFlashMessage();
          answerIndex = 0;
          dirty3 = true;
          pendingHints[2] = false;
          return;
          }
        handleEditKeys(tick_time, keys);
        break;
      case 16:
        if (pendingHints[4] && helper.helpEnabled)
          {
          flashState = 0;
          message = getString(2004);
          layoutFlashMessage();
          answerIndex = 0;
          dirty3 = true;
          pendingHints[4] = false;
          return;
          }
        handleMapKeys(tick_time, keys);
        break;
      case 26:
        if (pendingHints[6] && helper.helpEnabled)
          {
          flashState = 0;
          message = getString(2006);
          answerIndex = 0;
          layoutFlashMessage();
          dirty3 = true;
          pendingHints[6] = false;
          return;
          }
        handleMerchantKeys(tick_time, keys);
        break;
      case 27:
        handleOptionKeys(tick_time, keys);
        break;
      case 28:
        handleListKeys(tick_time, keys);
        break;
      case 29:
        if (pendingHints[3] && helper.helpEnabled)
          {
          flashState = 0;
          message = getString(2003);
          answerIndex = 0;
          layoutFlashMessage();
          dirty3 = true;
          pendingHints[3] = false;
          return;
          }
        handleEditKeys(tick_time, keys);
        break;
      case 30:
        if (pendingHints[7] && helper.helpEnabled)
          {
          flashState = 0;
          message = getString(2007);
          layoutFlashMessage();
          answerIndex = 0;
          dirty3 = true;
          pendingHints[7] = false;
          return;
          }
        handleQuestLogKeys(tick_time, keys);
        break;
      case 32:
        // Once the work is done, a key leaves the loading screen for the game.
        if (loadingDone && keys != 0L)
          {
          loadingDone = false;
          loadingProgress = 0;
          setViewMode(0);
          }
        break;
      case 33:
        handleTravelChoice(tick_time, keys);
        break;
      default:
        break;
      }
    }

  private void handleClassChoice(long tick_time, long keys)
    {
    // offer the class choice
    if (classChoicePending && !menuChosen && !menuOpen)
      {
      String[] classNames = new String[3];
      classNames[0] = getString(1201);
      classNames[1] = getString(1202);
      classNames[2] = getString(1203);
      menuHeading = getString(1205);
      setMenu(classNames);
      return;
      }
    if (classChoicePending && menuOpen)
      {
      return;
      }
    if (classChoicePending && menuChosen)
      {
      player.heroClass = menuChoice;
      player.setStage(0);
      createArts(player);
      classChoicePending = false;
      menuChosen = false;
      // Class 1 starts with two permanent healing potions in the bag.
      if (player.heroClass == 1)
        {
        player.slots[2].resetCooldown();
        Sprite s = new Sprite(this);
        s.permanent = true;
        createHealingPotion(s);
        s.setActive(false);
        s = new Sprite(this);
        s.permanent = true;
        createHealingPotion(s);
        s.setActive(false);
        }
      player.checkpoint = player.startCheckpoint;
      saveGame(false);
      return;
      }
    }

  /** Fills the menu tile layer from the level cells; empty cells get tile 12. */
  public void buildMapLayer()
    {
      if (worldMapLayer == null)
        {
        worldMapLayer = new MenuState(48, 40, worldMapTileImage, TILE_W, TILE_H, null);
        }
      for (int row = 0; row < 40; row++)
        {
        for (int col = 0; col < 48; col++)
          {
          byte cell = levelLayout[row][col];
          if (cell != 0)
            {
            worldMapLayer.setCell(col, row, cell);
            }
          else
            {
            worldMapLayer.setCell(col, row, 12);
            }
          }
        }
    }

  /** Scrolls the tile view with the direction keys. */
  public void handleMapKeys(long tick_time, long keys)
    {
    if (message == "" && (keys & 0x8000L) != 0L)
      {
      setViewMode(0);
      }

    // left / right
    if ((keys & 0x10L) == 0L && (keys & 0x10000L) == 0L)
      {
      // The view scrolls one tile per tick and stays inside 0..48 tiles across and 0..40 down,
      // matching the 48x40 grid filled by buildMapLayer. A left or up key takes priority over
      // right or down.
      if (((keys & 0x40L) != 0L || (keys & 0x20000L) != 0L) && cameraOffsetX < 48 * TILE_W)
        {
        cameraOffsetX += TILE_W;
        }
      }
    else if (cameraOffsetX > 0)
      {
      cameraOffsetX -= TILE_W;
      }

    // up / down
    if ((keys & 4L) == 0L && (keys & 0x40000L) == 0L)
      {
      if (((keys & 0x100L) != 0L || (keys & 0x80000L) != 0L) && cameraOffsetY < 40 * TILE_H)
        {
        cameraOffsetY += TILE_H;
        }
      }
    else if (cameraOffsetY > 0)
      {
      cameraOffsetY -= TILE_H;
      }
    }

  /** Cocktail sort of the vector by depth. */
  public void sortByKey(Vector vector)
    {
    int i = 0;
    int high = vector.size();
    int low = -1;
    if (high != 0)
      {
      // Each pass bubbles the deepest element to the end, then the shallowest back to the front,
      // shrinking the range from both sides. A pass with no swap ends the sort. An object whose
      // depth cannot be read is left where it is.
      while (low < high)
        {
        boolean swapped = false;
        low++;
        high--;
        for (int n2 = low; n2 < high; n2++)
          {
          // i never changes from 0, so these checks never stop the sort.
          if (i != 0)
            {
            return;
            }
          Object object = vector.elementAt(n2);
          Object object2 = vector.elementAt(n2 + 1);
          try
            {
            if (depthOf(object) > depthOf(object2))
              {
              Object tmp = vector.elementAt(n2);
              vector.setElementAt(vector.elementAt(n2 + 1), n2);
              vector.setElementAt(tmp, n2 + 1);
              swapped = true;
              }
            }
          catch (Exception exception)
            {
            }
          }
        if (!swapped)
          {
          return;
          }
        int i2 = high;
        while (--i2 >= low)
          {
          if (i != 0)
            {
            return;
            }
          try
            {
            if (depthOf(vector.elementAt(i2)) > depthOf(vector.elementAt(i2 + 1)))
              {
              Object object = vector.elementAt(i2);
              vector.setElementAt(vector.elementAt(i2 + 1), i2);
              vector.setElementAt(object, i2 + 1);
              swapped = true;
              }
            }
          catch (Exception exception)
            {
            }
          }
        if (!swapped)
          {
          return;
          }
        }
      }
    }

  /** Centers the camera on the hero. [cameraX, cameraY] show
    * the upper left corner of the visible screen */
  public void centerCamera()
    {
    switch (gameMode)
      {
        case 0:
          cameraX = Math.min(townCols*tileWidth
                                   -getWidth(),
                Math.max(0, player.pixelX
                                   -getWidth()/2));
          cameraY = Math.min(townRows*tileHeight-getHeight(),
                Math.max(0, player.pixelY-getHeight()/2));
          break;
        // The dungeon's map is as large as the wilds'.
        case 1:
          cameraX = Math.min(MAP_COLS*tileWidth
                                   -getWidth(),
                Math.max(0, player.pixelX
                                   -getWidth()/2));
          cameraY = Math.min(mapRows*tileHeight-getHeight(),
                Math.max(0, player.pixelY-getHeight()/2));
          break;
        case 2:
          cameraX = Math.min(MAP_COLS*tileWidth
                                   -getWidth(),
                Math.max(0, player.pixelX
                                   -getWidth()/2));
          cameraY = Math.min(mapRows*tileHeight-getHeight(),
                Math.max(0, player.pixelY-getHeight()/2));
          break;
        default:
          break;
      }
    } // centerCamera

  /** Generates all lines of text for the flash message and puts them
    * in flashLines. */
  public void layoutFlashMessage()
    {
    flashLines = new Vector();
    char ch = ' ';
    dirty3 = false;
    if (textEntryActive)
      {
      busy = true;
      }
    answerIndex = 0;
    flashState = 0;
    textLength = message.length();
    lineHeight2 = 0;
    contentWidth = screenWidth;
    contentHeight = screenHeight;
    // The message box width comes from the data reader; lines wrap 25 pixels short of that width.
    messageBoxWidth = helper.readInt(1440);
    messageBoxX = (contentWidth - messageBoxWidth) >> 1;
    messageLineHeight       = useBitmapFont ?
                       lineHeight :
                       font.getHeight();
    charIndex = 0;
    wordBuffer = "";
    lineBuffer       = "";
    try
      {
      // Runs one step past the end so the last word is flushed: a space, '^' or the end closes a
      // word, and '^' also forces a line break.
      while (charIndex <= textLength)
        {
        if ((charIndex == textLength) ||
            ((ch = message.charAt(charIndex)) == ' ') || (ch == '^'))
          {
          if (measureText(lineBuffer + wordBuffer) < messageBoxWidth-25)
            {
            lineBuffer += (lineBuffer.equals("") ?
                           wordBuffer :
                           " " + wordBuffer);
            wordBuffer = "";
            }
          if (measureText(lineBuffer + wordBuffer) >= messageBoxWidth-25
              || ch == '^' || charIndex == textLength)
            {
            flashLines.addElement(lineBuffer);
            lineBuffer = wordBuffer;
            wordBuffer = "";
            // If the last word did not fit and was carried over, it gets its own line here.
            if (charIndex == textLength && !lineBuffer.equals(""))
              {flashLines.addElement(lineBuffer);}
            }
          }
        else
          {
          wordBuffer += ch;
          }
        charIndex++;
        }
      }
    catch(StringIndexOutOfBoundsException e)
      {
      showScreen(new Alert("STRING ERROR in calcFlashMsg" + e));
      }
    // Scrolling is enabled only when the lines fill the visible box; at exactly visibleRows lines
    // the limit below is zero, so it cannot move.
    flashScrollable = flashLines.size() >= visibleRows;
    flashScroll = 0;
    }//layoutFlashMessage

  /** Scrolls the flash message one line up or down when the matching key is pressed. */
  public void scrollFlashMessage(long keys)
    {
    if (message != null
        && message.length() > 0
       && !busy)
      {
      if (((keys & 4L) > 0L || (keys & 0x40000L) > 0L) && flashScrollable && flashScroll > 0)
        {
        flashScroll--;
        }
      else if (((keys & 0x100L) > 0L || (keys & 0x80000L) > 0L) && flashScrollable && flashScroll < flashLines.size() - visibleRows)
        {
        flashScroll++;
        }
      // The action key closes the message; in a question left and right choose the answer first.
      else if ((pressedKeys & 0x100020L) != 0L)
        {
        message = "";
        }
      else if (flashState == 1 && (pressedKeys & 0x30050L) != 0L)
        {
        answerIndex = 1 - answerIndex;
        }
      }
    }

  /** Reads a big-endian int from four unsigned bytes. */
  public int readInt(int offset)
    {
    int result = 0;
    int i = 4;
    // The first byte lands in bits 24..31, so bytes 01 02 03 04 give 0x01020304. A high first byte
    // gives a negative int.
    for (int j = 0, shift = (i - 1) * 8; j < i; j++, shift -= 8)
      {
      result |= (helper.readInt(offset + j))
          << shift;
      }
    return result;
    }
  public void addObject(Object ob)
    {
    if(objectList == null)
      {
      // The list holds at most OBJECT_MAX objects at its initial capacity; further adds are dropped
      // while it is full, and duplicates are never added.
      objectList = new Vector(OBJECT_MAX);
      }
      if (objectList.size() < (objectList.capacity()))
        {
        if (objectList.indexOf(ob) == -1)
          {
          objectList.addElement(ob);
          }
      }
    }
  public void removeObject(Object o)
    {
    if (objectList != null && objectList.indexOf(o) != -1)
      {
      objectList.removeElement(o);
      }
    // Repeats until every copy of the object is gone.
    if (objectList != null && objectList.indexOf(o) != -1)
      {
      removeObject(o);
      }
    }

  /** Applies the current goal's reward and advances to the next goal,
    * or shows the final message after the last one. */
  public void advanceScript()
    {
    Sprite reward = null;
    String completionText = player.goalTexts[3];
    flashState = 0;
    int[] goal = player.goalValues;
    // Saves the hero's cell and pixel position before the reward is applied.
    player.savedPos[0] = player.cellX;
    player.savedPos[1] = player.cellY;
    player.savedPos[2] = player.pixelX;
    player.savedPos[3] = player.pixelY;
        switch (goal[5])
          {
          case 1:
            player.gold += goal[6];
            break;
          case 2:
            // The reward value is scaled to 12%, so 50 gives 6.
            reward = spawnItem(7, goal[6]*12/100, false);
            break;
          case 3:
            reward = new Sprite(this);
            reward.setKind(goal[6]);
            break;
          default:
            break;
          }
        if (reward != null)
          {
          // The reward sprite is centred horizontally on the goal point by subtracting half a tile
          // width.
          reward.x = goal[2]
              - (tileMap.getCellWidth() >> 1);
          reward.y = goal[3];
          clearTile(tileMap, reward.x/tileMap.getCellWidth(),
              reward.y/tileMap.getCellHeight());
          addSprite2(reward);
          }
    // Clears the first seven goal values so the finished goal cannot fire again.
    for (int i = 0; i < 7; i++)
      {
      goal[i] = -1;
      }
    // Levels below 32 chain the next quest's intro onto the completion text, joined with '^' so it
    // starts on a new line. After the last level, gameEndPending ends the game once the message is closed.
    if (player.level < 32)
      {
      loadQuestText(++player.level, true);
      String introText = player.goalTexts[1];
      if (completionText != null)
        {
        if (introText != null)
          {
          completionText += "^" + introText;
          }
        }
      else if (introText != null)
        {
        completionText = introText;
        }
      if (completionText != null)
        {
        message = completionText;
        layoutFlashMessage();
        }
      startPlayback(1, 230, 1, false);
      player.dirtyFlag = false;
      saveGame(false);
      }
    else
      {
      message = completionText != null ? completionText : "";
      layoutFlashMessage();
      flashState = 1;
      gameEndPending = true;
      setViewMode(1);
      player.mark = (short) player.totalScore;
      helper.addEntry(player.messages[1], player.mark);
      }
    }

  /** Puts the sprite in the first free slot and returns its index, or -1. */
  public byte addSprite(Sprite sprite)
    {
    byte slot = -1;
    // Returns -1 when every slot is taken; the byte index limits the slot count to 127.
    for (byte i = 0; i < entities.length; ++i)
      {
      if (entities[i] == null)
        {
        entities[i] = sprite;
        slot = i;
        break;
        }
      slot = -1;
      }
    return slot;
    }

  /** Returns the width in pixels of the given text */
  public int measureText(String input)
    {
    int resultwidth = 0;
    // The bitmap font has capitals only, so widths are measured on the upper-cased text.
    if (this.useBitmapFont)
      {
      String textInCAPS = input.toUpperCase();
      char[] chars = textInCAPS.toCharArray();
      for (int i = 0; i < textInCAPS.length(); i++)
        {
        resultwidth+=charWidth(chars[i]);
        }
      } else
      {
      resultwidth = font.stringWidth(input);
      }
    return resultwidth;
    }

  /** Returns the number of pixels wide char is. */
  public byte charWidth(char ch)
    {
    // Default glyph width is 7; punctuation is 3 and narrow glyphs are 5, so "I." measures 8.
    byte result = 7;
    if ( (ch == '.')
         || (ch == ',')
         || (ch == ':')
         || (ch == '`') )
      {
      result = 3;
      }
    if (ch == '1'
        || ch == '<'
        || ch == '>'
        || ch == '('
        || ch == ')'
        || ch == '-'
        || ch == 'I')
      {
      result = 5;
      }
    return result;
    }

/** Wraps input (in CAPS) into width. Puts the result into output */
  public void wrapText(Vector output, String input, int width)
    {
    int inputlength = input.length(); // input string length
    int index = 0; // input string index
    // Stores break points for one line, up to 15 spaces or hyphens; more than that overflows the
    // array.
    int[] breakPoints = new int[15]; // line lengths up to each break point
    StringBuffer result = new StringBuffer(); // current line
    String upperInput = input.toUpperCase();
    output.removeAllElements();
    try
      {
      while (index < inputlength)
        {
        result.setLength(0);
        boolean atBreak = false; // line ends at a natural break
        int lastBreak = -1; // last break point
        int lineWidth = 0; // line width so far

        char tmp = upperInput.charAt(index);
        // One leading space or newline is dropped so a wrapped line never starts blank.
        if ((tmp == ' ') || (tmp == '\n'))
          {
          index++;
          }
        int lineStart = index; // line start
        int lineLength = 0; // characters in the line
        while (true)
          {
          fillindexes:
            {
            if (index < inputlength)
              {
              tmp = upperInput.charAt(index++);
              if ( (tmp != '\n')
                   && (tmp != '^')
                   && (index <= inputlength))
                {
                lineWidth += charWidth(tmp);
                if (lineWidth <= width)
                  {
                  if ( (tmp == ' ') || (tmp == '-'))
                    {
                    lastBreak++;
                    breakPoints[lastBreak] = lineLength + 1;
                    }
                  result.append(tmp);
                  break fillindexes;
                  }
                index--;
                }
              }
            else
              {
              if (lineLength <= 0)
                break fillindexes;
              atBreak = true;
              }
            if ( (tmp == ' ') || (tmp == '^') || (tmp == '-'))
              atBreak = true;
            if ( (index < inputlength)
                 && ( (upperInput.charAt(index) == ' ')
                      || (upperInput.charAt(index) == '^')))
              atBreak = true;
            // cut back to the last break point
            if ((!atBreak) && (lastBreak != -1))
              {
              result.setLength(breakPoints[lastBreak]);
              index = lineStart + breakPoints[lastBreak];
              }
            output.addElement(result.toString());
            break;
            }
          lineLength++;
          }
        }
      }
    catch(StringIndexOutOfBoundsException e)
      {
      showScreen(new Alert("STRING ERROR in wordWrap" + e));
      }
    }

  /** Reads a level of two 4-bit cells per byte into level and returns
   * the two header bytes. */
  public byte[] readTileMap(byte action, int levelNum,
                           byte[][] level)
      throws IOException
    {
    DataInputStream levels = new DataInputStream(DataReader.openStream(
        levelNum));
    byte tilecount = levels.readByte();
    byte tilecount2 = levels.readByte();
    byte packed;
    byte high;
    byte low;
    // The byte loop counters limit a level to 127 rows and columns; larger arrays would overflow
    // the counter and never end the loop.
    for (byte i = 0; i < level.length; i++)
      {
      // Steps two columns per byte, so level[0].length must be even or the j+1 write goes out of
      // bounds. Every row is assumed to be as wide as row 0.
      for (byte j = 0; j < level[0].length; j+=2)
        {
        packed = levels.readByte();
        // Splits one byte into two 4-bit cells, high nibble first: 0x3A gives cell 3 then cell 10.
        // Masking keeps both in 0..15, so the abs calls below never change a value.
        high = (byte) ((packed & 0xf0) >> 4);
        low = (byte) (packed & 0x0f);
        level[i][j] = (byte) Math.abs(high);
        level[i][j+1] = (byte) Math.abs(low);
        }
      }

    levels.close();
    return new byte[]{tilecount,tilecount2};
    }

  /** Translates map coordinates (x,y) to screen coordinates. */
  public int[] toScreenCoords(int x, int y)
    {
    int[] data = new int[2];
    data[0] = x - cameraX;
    data[1] = y - cameraY;
    return data;
    }//toScreenCoords(int, int)

  /** Returns the cells of both layers under the map point (sx, sy) and
   * its screen position. */
  public int[] computeTileOffsets(int sx, int sy, boolean center,
                                  Animation an)
    {
    int[] data = new int[6];
    if ((backgroundLayer != null)
        && (tileMap != null))
      {
      int bgCellHeight = backgroundLayer.getCellHeight();
      int bgCellWidth = backgroundLayer.getCellWidth();
      int cellHeight = tileMap.getCellHeight();
      int cellWidth = tileMap.getCellWidth();
      // Cell indices for the background layer come first, then for tileMap; both use integer
      // division, so negative points round toward zero.
      data[0] = sx / bgCellWidth;
      data[1] = sy / bgCellHeight;
      data[2] = sx / cellWidth;
      data[3] = sy / cellHeight;
      int bgCols = backgroundLayer.getColumnCount();
      int bgRows = backgroundLayer.getRowCount();
      // Centered mode keeps the point at screen centre, except near the map edges where the camera
      // stops. With a 240-pixel screen and a 100-column, 32-pixel-wide map, x = 3190 gives 240 +
      // (3190 - 3200) = 230.
      if (center)
        {
        if (sx < screenWidth / 2)
          data[4] = sx;
        else if (sx > bgCols * tileWidth - screenWidth / 2)
          data[4] = screenWidth + (sx - bgCols * tileWidth);
        else
          data[4] = screenWidth / 2;
        if (sy < screenHeight / 2)
          data[5] = sy;
        else if (sy > bgRows * tileHeight - screenHeight / 2)
          data[5] = screenHeight + (sy - bgRows * tileHeight);
        else
          data[5] = screenHeight / 2;
        }
      else
        {
        int[] screenPos = toScreenCoords(sx, sy);
        data[4] = screenPos[0];
        data[5] = screenPos[1];
        }
      }
    return data;
    }


    public boolean isBlocked(int x, int y) {
        int leftCol = 0;
        int rightCol = 0;
        int bgLeftCol = 0;
        int bgRightCol = 0;
        int row = y / tileHeight;
        int topY = 0;
        // Both tiles are cleared first, so a caller reading leftTile or rightTile after an early
        // return never sees the previous call's values.
        this.leftTile = this.rightTile = 0;
        switch (gameMode) {
            case 0:
            case 2:
                // In modes 0 and 2, tileMap columns are two tiles wide (64 px), while
                // backgroundLayer columns use the plain tile width. Both probes sit padding pixels
                // either side of x.
                leftCol = (x - wallThickness) / (tileWidth * 2);
                rightCol = (x + wallThickness) / (tileWidth * 2);
                bgLeftCol = (x - wallThickness) / tileWidth;
                bgRightCol = (x + wallThickness) / tileWidth;
                topY = row * tileHeight;
                break;
            case 1:
                topY = 32000;
                leftCol = bgLeftCol = (x - wallThickness) / tileWidth;
                rightCol = bgRightCol = (x + wallThickness) / tileWidth;
                break;
        }
        if (tileMap != null) {
            // Positions outside the map count as blocked, so the edges act as walls.
            if (row < 0 || row >= tileMap.getRowCount()) {
                return true;
            }
            if (leftCol < 0 || leftCol >= tileMap.getColumnCount()) {
                return true;
            }
            this.leftTile = (byte) tileMap.getCell(leftCol, row);
            // A tile blocks only when its top bit is set (the byte is negative). It then blocks if
            // the point is within maxGap pixels of the row's top edge, or anywhere in the row if
            // bit 0x40 is also set. In mode 1 topY is 32000, so y - topY is negative and any
            // top-bit tile blocks at every height.
            if ((this.leftTile & 0xffffff80) != 0 && (y - topY < maxGap || (this.leftTile & 0x40) != 0)) {
                hitX = leftCol;
                hitY = row;
                return true;
            }
            if (rightCol < 0 || rightCol >= tileMap.getColumnCount()) {
                return true;
            }
            this.rightTile = (byte) tileMap.getCell(rightCol, row);
            if ((this.rightTile & 0xffffff80) != 0 && (y - topY < maxGap || (this.rightTile & 0x40) != 0)) {
                hitX = rightCol;
                hitY = row;
                return true;
            }
        }
        // The background layer is checked with the same row but its own column indices. Any
        // top-bit tile there blocks at any height within the row.
        if (backgroundLayer != null) {
            if (row >= backgroundLayer.getRowCount()) {
                return true;
            }
            if (bgLeftCol < 0 || bgLeftCol >= backgroundLayer.getColumnCount()) {
                return true;
            }
            if (bgRightCol < 0 || bgRightCol >= backgroundLayer.getColumnCount()) {
                return true;
            }
            if ((backgroundLayer.getCell(bgLeftCol, row) & 0xffffff80) != 0) {
                return true;
            }
            if ((backgroundLayer.getCell(bgRightCol, row) & 0xffffff80) != 0) {
                return true;
            }
        }
        return false;
    }

    public void resetCounters() {
        // This resets the potion counters that cap forced spawns in spawnItem.
        healingPotionCount = smallPotionCount = 0;
    }

    public Sprite createArmor(Sprite s, int lvl) {
        if (lvl < 0) {
            lvl = areaDifficulty;
        }
        s.kind = 3;
        s = rollArmorStats(s, lvl);
        s.attrTypes = null;
        s.attrValues = null;
        s.icon = itemIcons[6];
        computePrice(s);
        return s;
    }

    public Sprite createWeapon(Sprite s, byte type, int lvl) {
        // Here a level of zero or below falls back to areaDifficulty. The other creators fall back
        // only on negative levels.
        if (lvl <= 0) {
            lvl = areaDifficulty;
        }
        s.kind = 1;
        s.subtype = type;
        if (type == -1) {
            // This draws random(13) and maps the upper ranges to the rarer subtypes: 12 and up
            // gives 3, 10 to 11 gives 4, 7 to 9 gives 0, 4 to 6 gives 2, and the rest gives 1.
            byte i = (byte) DataReader.random(13);
            if (i >= 12) {
                s.subtype = 3;
            } else if (i >= 10) {
                s.subtype = 4;
            } else if (i >= 7) {
                s.subtype = 0;
            } else if (i >= 4) {
                s.subtype = 2;
            } else {
                s.subtype = 1;
            }
        }
        s = rollWeaponStats(s, lvl);
        switch (s.subtype) {
            case 0:
                s.icon = itemIcons[0];
                break;
            case 1:
                s.icon = itemIcons[1];
                break;
            case 2:
                s.icon = itemIcons[2];
                break;
            case 3:
                s.icon = itemIcons[4];
                break;
            case 4:
                s.icon = itemIcons[3];
                break;
        }
        s.attrTypes = null;
        s.attrValues = null;
        computePrice(s);
        return s;
    }

    public Sprite createShield(Sprite s, int lvl) {
        if (lvl < 0) {
            lvl = areaDifficulty;
        }
        s.kind = 2;
        s = rollArmorStats(s, lvl);
        s.attrTypes = null;
        s.attrValues = null;
        s.icon = itemIcons[7];
        computePrice(s);
        return s;
    }

    public Sprite createHealingPotion(Sprite s) {
        s.kind = 8;
        s.attrTypes = new byte[]{18};
        // Potions take fixed prices and skip computePrice.
        s.attrValues = new int[]{player.maxEnergy};
        s.icon = itemIcons[11];
        s.price = 500;
        return s;
    }

    public Sprite createSmallPotion(Sprite s) {
        s.kind = 9;
        s.attrTypes = new byte[]{1};
        s.attrValues = new int[]{player.smallPotionHealing};
        s.icon = itemIcons[12];
        s.price = 300;
        return s;
    }

    public Sprite createRing(Sprite s, int lvl) {
        if (lvl < 0) {
            lvl = areaDifficulty;
        }
        s.kind = 4;
        // All base stats are zeroed, so the price comes only from the slots and the fixed terms.
        s.guard = s.armor = s.parry = s.dodge = 0;
        s.pierce = s.crush = s.cut = s.hit = 0;
        fillSlots(s, lvl, false);
        s.icon = itemIcons[8];
        computePrice(s);
        return s;
    }

    public void fillSlots(Sprite s, int l, boolean keep) {
        int count = 1;
        if (keep) {
            count = s.attrTypes.length;
        } else {
            // Without keep, there are 3 slots above level 15, 2 above level 5 and otherwise 1.
            // With keep, the existing types are kept and only the values are rolled again.
            if (l > 15) {
                count = 3;
            } else if (l > 5) {
                count = 2;
            }
            s.attrTypes = new byte[count];
        }
        s.attrValues = new int[count];
        int i = 0;
        // a slot only advances once its type is one of the handled ones; other types are rolled again
        while (i < count) {
            if (!keep) {
                s.attrTypes[i] = (byte) DataReader.random(18);
            }
            switch (s.attrTypes[i]) {
                case 2:
                case 3:
                case 4:
                case 5:
                    // Slot types 2 to 5 scale with the full level and are never below 1. Most
                    // other handled types use half the level, plus 1.
                    s.attrValues[i++] = Math.max((l >> 1) + DataReader.random(l), 1);
                    break;
                case 6:
                case 7:
                case 8:
                case 9:
                case 14:
                case 15:
                case 16:
                case 17:
                    s.attrValues[i++] = 1 + DataReader.random(l >> 1);
                    break;
                case 18:
                    s.attrValues[i++] = 1 + DataReader.random(l >> 1);
                    break;
                case 12:

                case 13:
                    s.attrValues[i++] = 1 + DataReader.random(l);
                    break;
            }
        }
    }

    public Sprite createAmulet(Sprite s, int l) {
        if (l <= 0) {
            l = areaDifficulty;
        }
        s.kind = 5;
        s.guard = s.armor = s.parry = s.dodge = 0;
        s.pierce = s.crush = s.cut = s.hit = 0;
        fillSlots(s, l, false);
        s.icon = itemIcons[9];
        s.requiredLevel = l;
        computePrice(s);
        return s;
    }

    public Sprite rollWeaponStats(Sprite s, int lvl) {
        int idx = 0;
        int k = ((lvl > 0) ? (lvl << 1) : (areaDifficulty << 1));
        byte rerolledStat = (byte) DataReader.random(4);

        // Subtypes 3 and 4 swap table rows here, just as they swap images in createWeapon.
        switch (s.subtype) {
            case 0:
                idx = 0;
                break;
            case 1:
                idx = 1;
                break;
            case 2:
                idx = 2;
                break;
            case 4:
                idx = 3;
                break;
            case 3:
                idx = 4;
                break;
        }
        int temp = 0;
        for (int i = 0; i < 4; i++) {
            temp += weaponStats[idx][i];
        }

        temp = temp >> 1;
        // k is twice the level, or twice areaDifficulty when the level is not positive. Each stat is
        // half its table entry plus random(temp)/10, scaled by k/3. For example, at level 3 (k =
        // 6) with an entry of 10 and a random part of 0, the stat is 5 * 6 / 3 = 10.
        s.hit = ((DataReader.random(temp) / 10 + (weaponStats[idx][0] >> 1)) * k) / 3;
        s.cut = ((DataReader.random(temp) / 10 + (weaponStats[idx][1] >> 1)) * k) / 3;
        s.pierce = ((DataReader.random(temp) / 10 + (weaponStats[idx][2] >> 1)) * k) / 3;
        s.crush = ((DataReader.random(temp) / 10 + (weaponStats[idx][3] >> 1)) * k) / 3;

        // One stat, picked at random, is rolled again using the wider random(7 * temp / 10) in
        // place of the divided-by-10 term.
        switch (rerolledStat) {
            case 0:
                s.hit = ((DataReader.random(7 * temp / 10) + (weaponStats[idx][0] >> 1)) * k) / 3;
                break;
            case 1:
                s.cut = ((DataReader.random(7 * temp / 10) + (weaponStats[idx][1] >> 1)) * k) / 3;
                break;
            case 2:
                s.crush = ((DataReader.random(7 * temp / 10) + (weaponStats[idx][3] >> 1)) * k) / 3;
                break;
            case 3:
                s.pierce = ((DataReader.random(7 * temp / 10) + (weaponStats[idx][2] >> 1)) * k) / 3;
                break;
        }

        s.armor = (s.guard = s.dodge = s.parry = 0);
        computePrice(s);
        return s;
    }

    public Sprite computePrice(Sprite s) {
        int k = s.pierce + s.crush + s.cut + s.hit;
        int t = s.guard + s.armor + s.parry + s.dodge;
        // Kinds 4 and 5 start at 250. Kind 6 starts at (subtype + 1) * 4000. Every other kind
        // starts at 0 before the slot and stat terms are added.
        if ((s.kind != 4) && (s.kind != 5)) {
            if (s.kind == 6) {
                s.price = ((s.subtype + 1) << 1) * 2000;
            } else {
                s.price = 0;
            }
        } else {
            s.price = 250;
        }
        if (s.attrTypes != null) {
            for (int i = 0; i < s.attrTypes.length; i++) {
                switch (s.attrTypes[i]) {
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        // Slot types 6 to 9 count toward the t total, and types 2 to 5 toward the
                        // k total. Both therefore go through the squared terms below, while the
                        // other slot types add a flat price per point.
                        t += 5 * s.attrValues[i];
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        k += 5 * s.attrValues[i];
                        break;
                    case 16:
                    case 17:
                        s.price += 350 * s.attrValues[i];
                        break;
                    case 14:
                    case 15:
                        s.price += 350 * s.attrValues[i];
                        break;
                    case 12:
                    case 13:
                        s.price += 500 / 5 * s.attrValues[i];
                        break;
                    case 18:
                        s.price += 500 / 10 * s.attrValues[i];
                        break;
                }
            }
        }
        // For example, k = 20 adds 300 + 200 + 0 * 0 = 500, since (20 >> 2) / 10 is 0.
        s.price += 300 + k * 10 + (k >> 2) / 10 * ((k >> 2) / 10);
        // For example, t = 10 adds 450 + 210 + 9 * 9 = 741, since 90 / 10 is 9.
        s.price += 3 * 3 * 50 + t * 7 * 3 + t * 3 * 3 / 10 * (t * 3 * 3 / 10);
        return s;
    }

    public int computeDamage(int nbFull1, int nbMult1, int nbHalf1, int nbWeak1, int nbFull2, int nbMult2, int nbHalf2, int nbWeak2) {
        // Each term is n1 weighted by its percentage share of n1 + n2. For example, n1 = 30 and n2
        // = 10 give 100 * 30 / 40 = 75, then 30 * 75 / 100 = 22. A zero n1 adds nothing.
        int mf = (nbFull1 != 0) ? (nbFull1 * (100 * nbFull1 / (nbFull1 + nbFull2)) / 100) : 0;
        mf += ((nbMult1 != 0) ? (nbMult1 * (100 * nbMult1 / (nbMult1 + nbMult2)) / 100) : 0);
        mf += ((nbHalf1 != 0) ? (nbHalf1 * (100 * nbHalf1 / (nbHalf1 + nbHalf2)) / 100) : 0);
        mf += ((nbWeak1 != 0) ? (nbWeak1 * (100 * nbWeak1 / (nbWeak1 + nbWeak2)) / 100) : 0);
        // The clamp applies the lower bound last, so the result is never below 6, even when
        // maxEnergy / 4 is smaller.
        return Math.max(Math.min(mf, player.maxEnergy / 4), 6);
    }

    public Sprite rollArmorStats(Sprite s, int lvl) {
        byte k = (byte) DataReader.random(4);
        int[] tmp = new int[4];
        if (lvl < 0) {
            lvl = areaDifficulty;
        }
        // For example, lvl 3 gives mx = 5, so a kind 3 first value of (7 + r) * 5 / 3 + 1 starts
        // at 12. Kinds other than 2 and 3 leave all four values at 0.
        int mx = (lvl << 1) - 1;
        switch (s.kind) {
            case 2:
                tmp[0] = (1 + DataReader.random(2)) * mx / 3 + 1;
                tmp[1] = DataReader.random(2) * mx / 3;
                tmp[2] = mx / 3;
                tmp[3] = mx / 3;
                break;
            case 3:
                tmp[0] = (7 + DataReader.random(5)) * mx / 3 + 1;
                tmp[1] = (3 + DataReader.random(3)) * mx / 3;
                tmp[2] = (1 + DataReader.random(2)) * mx / 3;
                tmp[3] = DataReader.random(2) * mx / 3;
                break;
        }
        // The random k chooses which of the four defensive stats receives each rolled value.
        switch (k) {
            case 0:
                s.guard = tmp[3];
                s.dodge = tmp[0];
                s.parry = tmp[1];
                s.armor = tmp[2];
                break;
            case 1:
                s.guard = tmp[1];
                s.dodge = tmp[3];
                s.parry = tmp[0];
                s.armor = tmp[2];
                break;
            case 2:
                s.guard = tmp[2];
                s.dodge = tmp[1];
                s.parry = tmp[3];
                s.armor = tmp[0];
                break;
            case 3:
                s.guard = tmp[0];
                s.dodge = tmp[1];
                s.parry = tmp[2];
                s.armor = tmp[3];
                break;
        }
        // These kinds carry only defensive stats; the offensive ones are always zeroed.
        s.pierce = (s.crush = s.cut = s.hit = 0);
        return s;
    }

    public Sprite spawnItem(int kind, int level, boolean forMerchant) {
        Sprite ret = new Sprite(this);
        // While stocks are low, an unspecified spawn (kind -1) yields a healing potion first, then a
        // small potion, at most twice each, until resetCounters clears the counts.
        if ((player.healingPotionStock < 2) && (healingPotionCount < 2) && (kind == -1)) {
            ret = createHealingPotion(ret);
            ret.special = true;
            healingPotionCount++;
        } else if ((player.smallPotionStock < 2) && (smallPotionCount < 2) && (kind == -1)) {
            ret = createSmallPotion(ret);
            ret.special = true;
            smallPotionCount++;
        } else {
            byte type = -1;
            byte rnd;
            // The loop repeats until a kind is picked. Rolls in the range 10 to 18 for enemies
            // pick nothing, and so does the second branch once its special limit is reached.
            while (kind == -1) {
                rnd = (byte) DataReader.random(85);
                if (((rnd < 84) && (player.specialCount * 3 >= player.level)) || forMerchant) {
                    if (rnd >= 81) {
                        kind = 4;
                    } else if (rnd >= 78) {
                        kind = 5;
                    } else if (rnd >= 72) {
                        kind = 3;
                    } else if (rnd >= 65) {
                        kind = 1;
                        type = 3;
                    } else if (rnd >= 58) {
                        kind = 8;

                    } else if (rnd >= 51) {
                        kind = 9;
                    } else if (rnd >= 44) {
                        kind = 2;
                    } else if (rnd >= 36) {
                        kind = 1;
                        type = 0;
                    } else if (rnd >= 28) {
                        kind = 1;
                        type = 4;
                    } else if (rnd >= 19) {
                        kind = 1;
                        type = 2;
                    } else if (rnd >= 10) {
                        if (!forMerchant) {
                            kind = 7;
                        }
                    } else {
                        kind = 1;
                        type = 1;
                    }
                } else if (player.specialCount * 10 < player.level * (10 + 2)) {
                    kind = 6;
                }
            }
            ret.kind = (byte) kind;
            ret.attrTypes = null;
            ret.attrValues = null;
            ret.requiredLevel = level;
            // Kinds 6 to 9 force level 0, so the level passed in affects only kinds 1 to 5 and
            // kind 7's value.
            switch (kind) {
                case 9:
                    ret.requiredLevel = 0;
                    ret = createSmallPotion(ret);
                    break;
                case 8:
                    ret.requiredLevel = 0;
                    ret = createHealingPotion(ret);
                    break;
                case 1:
                    ret = createWeapon(ret, type, level);
                    break;
                case 2:
                    ret = createShield(ret, level);
                    break;
                case 3:
                    ret = createArmor(ret, level);
                    break;
                case 4:
                    ret = createRing(ret, level);
                    break;
                case 5:
                    ret = createAmulet(ret, level);
                    break;
                case 6:
                    ret.requiredLevel = 0;
                    ret.icon = itemIcons[10];
                    // Subtype is random(level / 3), and the bound is fixed at 6 above level 18.
                    ret.subtype = (byte) DataReader.random(player.level <= 18 ? player.level / 3 : 6);
                    player.specialCount++;
                    break;
                case 7:
                    ret.requiredLevel = 0;
                    ret.attrTypes = new byte[]{11};
                    // For example, level 6 gives 100 * 6 / 12 = 50.
                    ret.attrValues = new int[]{100 * level / 12};
                    ret.icon = itemIcons[5];
                    break;
            }
        }
        return ret;
    }

    public boolean isNear(int x, int y, int size) {
        // A point counts as near when it lies within half the screen plus size of the player on
        // both axes.
        if ((Math.abs(x - player.pixelX) < (screenWidth / 2 + size))
                && (Math.abs(y - player.pixelY) < (screenHeight / 2 + size))) {
            return true;
        }
        return false;
    }

    public boolean isWithin(int x, int y, int size) {
        // This is a square test on each axis, not a distance circle.
        if ((Math.abs(x - player.pixelX) < size) && (Math.abs(y - player.pixelY) < size)) {
            return true;
        }
        return false;
    }

    public ArmyState spawnMonster(int requestedType, int lvl, ArmyState origin, boolean deadly) {
        byte type = (byte) requestedType;
        lvl = (lvl == -1) ? areaDifficulty : lvl;
        if (origin != null) {
            origin.elite = false;
            origin.marked = false;
            // When bonus charges remain, a reused piece has a random chance to become elite. This
            // consumes one charge and raises its level by 1 + random(1).
            if ((bonusCount > 0) && (DataReader.random(2) != 0)) {
                origin.elite = true;
                origin.hasBonus = true;
                origin.marked = true;
                lvl += 1 + DataReader.random(1);
                bonusCount--;
            }
        }
        // The type is rerolled until it is allowed. Mode 1 excludes type 4. Modes other than 0 and
        // 1 exclude types 1, 2 and 4 depending on zoneIndex.
        while (type == -1) {
            type = (byte) ((DataReader.random(50)) % 5);
            if (gameMode == 1) {
                if (type == 4) {
                    type = -1;
                }
                continue;
            }
            if (gameMode != 0) {
                switch (type) {
                    case 1:
                        if ((zoneIndex == 1) || (zoneIndex == 2)) {
                            break;
                        }
                        type = -1;
                        break;
                    case 2:
                        if ((zoneIndex != 0) && (zoneIndex != 3)) {
                            break;
                        }
                        type = -1;
                        break;
                    case 4:
                        if ((zoneIndex != 0) && (zoneIndex != 1)) {
                            break;
                        }
                        type = -1;
                        break;
                }
            }
        }
        if (player.atGoal && (player.actorKind != -1)) {
            type = (byte) player.actorKind;
        }
        // The animation is built for the final type, as a reused origin's is.
        Animation aa = new Animation(animations[type]);
        ArmyState monster = ((origin == null) ? new ArmyState(this, type, deadly, aa) : origin);
        if (origin != null) {
            monster.type = type;
            monster.animation = new Animation(animations[type]);
        }
        monster.level = lvl;
        byte weaponType = -1;
        int s1 = 10;
        int s2 = 1;
        int a1 = 1;
        switch (type) {
            case 0:
                if (DataReader.random(4) == 0) {
                    weaponType = 4;
                } else {
                    weaponType = (byte) ((DataReader.random(3) == 0) ? 3 : 0);
                }
                s1 = 73;
                s2 = 17;
                a1 = 15;
                break;
            case 1:
                if (DataReader.random(3) == 0) {
                    weaponType = 4;
                } else {
                    weaponType = (byte) ((DataReader.random(2) == 0) ? 3 : 0);
                }
                s1 = 105;
                s2 = 18;
                a1 = 16;
                break;
            case 2:
                weaponType = (byte) ((DataReader.random(3) == 0) ? 0 : 1);
                s1 = 64;
                s2 = 16;
                a1 = 14;
                break;
            case 3:
                weaponType = (byte) ((DataReader.random(3) == 0) ? 4 : 1);
                s1 = 48;
                s2 = 7;
                a1 = 120;
                break;
            case 4:
                weaponType = -1;
                s1 = 150;
                s2 = 20;
                a1 = 18;
                break;
        }
        // Precedence gives s1 + s2 + (a1 * lvl) / 45 * (lvl - 1). For example, type 0 at lvl 3
        // gives 73 + 17 + 1 * 2 = 92.
        monster.hp = (monster.maxHp = (s1 + (s2 + (a1 * lvl) / 45 * (lvl - 1))));
        monster.updateStats();
        monster.items = null;
        // Type 4 sets weaponType to -1, so it starts with no item.
        if (weaponType >= 0) {
            monster.addItem(createWeapon(new Sprite(this), weaponType, lvl));
        }
        monster.active = true;
        return monster;
    }

    public void spawnMonsters() throws IOException {
        // The list is emptied first, so the size check always passes and a fresh set of maxEnemies
        // pieces is spawned.
        enemies.removeAllElements();
        if (enemies.size() == 0) {
            titleY = screenHeight / 2 + 20;
            footerY = screenHeight / 2 + 100;
            for (int i = 0; i < maxEnemies; i++) {
                ArmyState m = spawnMonster(-1, -1, null, true);
                enemies.addElement(m);
                addObject(m);
            }
            player.actorList.removeAllElements();
            // Each piece becomes a player target and a rival of every other piece. Targets are
            // reset only after all links exist.
            for (int i = 0; i < enemies.size(); i++) {
                ArmyState m = (ArmyState) enemies.elementAt(i);
                m.rivals.removeAllElements();
                player.addActor(m);
                for (int k = 0; k < enemies.size(); k++) {
                    if (i != k) {
                        m.addRival((ArmyState) enemies.elementAt(k));
                    }
                }
            }
            for (int i = 0; i < enemies.size(); i++) {
                ((ArmyState) enemies.elementAt(i)).setTarget(-1);
            }
        }
    }

    public void drawYesNoChoice(Graphics g) {
        drawChoiceBox(g, helper.readText(210), helper.readText(212));
    }


	// Key handling for the trade screens (21, 22 and 23)
	public void handleMerchantKeys(long dT, long pressed)
	{
		// Every call starts with cursorOnTitle cleared, so the back position never carries over
		// between key events on the trade screens.
		cursorOnTitle=false;
		// The back key acts only when no message is showing. This compares references, so it works
		// only while every "no message" assignment uses the empty literal.
		if (message==""&&(pressed&0x8000L)!=0)
		{
			cursor=0;
			// While menuOpen is set, the back key only clears it and leaves the screen as it was.
			if (menuOpen)
			{
				menuOpen=false;
			}
			else
			{
				switch (screenId)
				{
					case 21:
					case 22:
						screenId=23;
						cursor=0;
						break;
					case 23:
						cursor=0;
						setViewMode(0);
						break;
				}
			}
		}
		
		// menuChosen marks a confirmed choice. menuChoice picks the action: 0 shows info, 1 trades, 3
		// switches to screen 23. menuChosen is flipped back off once the action has run.
		if (menuChosen)
		{
			switch (menuChoice)
			{
				case 0:
				{
					String m;
					if (screenId==22)
					{
						m=((Sprite)merchant.wares.elementAt(cursor)).getInfo(screenId==22);
					}
					else
						m=((Sprite)player.inventory.elementAt(cursor)).getInfo(screenId==22);
					message=m;
					layoutFlashMessage();
					break;
				}
				case 1:
				{
					switch (screenId)
					{
						case 21:
							if (cursor<player.inventory.size())
							{
								Sprite s=((Sprite)player.inventory.elementAt(cursor));
								// When selling, the price is credited before trade(true) runs. The
								// item leaves the inventory only when trade returns 2.
								player.gold+=s.getPrice(false);
								if (s.trade(true)==2)
								{
									player.inventory.removeElementAt(cursor);
								}
							}
							break;
						case 22:
							// A purchase needs free inventory space, a cursor inside the offer
							// list, and enough gold for the price.
							if (cursor<merchant.wares.size()&&player.inventory.size()<GameSession.maxItems)
							{
								Sprite s=((Sprite)merchant.wares.elementAt(cursor));
								if (player.gold-s.getPrice(true)>=0)
								{
									byte add=s.trade(false);
									// A zero from trade(false) cancels the purchase and no gold is
									// taken. Only a result of 2 puts the sprite into the player's
									// items; any other nonzero result still charges and removes
									// the offer.
									if (add!=0)
									{
										player.gold-=s.getPrice(true);
										merchant.wares.removeElementAt(cursor);
										if (add==2)
											player.inventory.addElement(s);
									}
								}
								else
								{
									message=getString(804);
									layoutFlashMessage();
								}
							}
							break;
					}
					break;
				}
				case 3:
					screenId=23;
					cursor=0;
					break;
			}
			menuChosen=!menuChosen;
		}
		else
		{
			// While menuOpen is set, cursor keys are ignored.
			if (menuOpen)
				return;
			// Each direction accepts either of two bits, for example 0x10 or 0x10000 for up.
			if ((pressed&0x10L)!=0||(pressed&0x10000L)!=0)
			{
				if (cursor>0)
					cursor--;
			}
			else if ((pressed&0x40L)!=0||(pressed&0x20000L)!=0)
			{
				switch (screenId)
				{
					case 21:
						if (cursor<GameSession.maxItems-1)
							cursor++;
						break;
					case 22:
						// On screen 22 the cursor stops one row short of the item limit: its top
						// is maxItems-1-itemsPerRow. The down move below is clamped to the same value.
						if (cursor<GameSession.maxItems-1-GameSession.itemsPerRow)
							cursor++;
						break;
					case 23:
						if (cursor<GameSession.optionCount-1)
							cursor++;
						break;
				}
			}
			else if ((pressed&4L)!=0||(pressed&0x40000L)!=0)
			{
				switch (screenId)
				{
					case 21:
					case 22:
						// Left and right step by a whole row of itemsPerRow and clamp at the ends.
						// Screen 23 wraps around instead.
						cursor=(byte)Math.max(0,cursor-GameSession.itemsPerRow);
						break;
					case 23:
						if (cursor>0)
							cursor--;
						else
							cursor=(byte)(GameSession.optionCount-1);
						break;
				}
			}
			else if ((pressed&0x100L)!=0||(pressed&0x80000L)!=0)
			{
				switch (screenId)
				{
					case 21:
						cursor=(byte)Math.min(GameSession.maxItems-1,cursor+GameSession.itemsPerRow);
						break;
					case 22:
						cursor=(byte)Math.min(GameSession.maxItems-1-GameSession.itemsPerRow,cursor+GameSession.itemsPerRow);
						break;
					case 23:
						if (cursor<GameSession.optionCount-1)
							cursor++;
						else
							cursor=0;
						break;
				}
			}
		}
	}
	
	public void handleEditKeys(long dT, long pressed)
	{
		if (message==""&&(pressed&0x8000L)!=0)
		{
			cursor=0;
			cursorOnTitle=false;
			if (menuOpen)
			{
				menuOpen=false;
			}
			else
				setViewMode(0);
		}
		// Opening this handler sets inventoryOpened on every key event.
		player.inventoryOpened=true;
		if (menuChosen)
		{
			switch (screenId)
			{
				case 1:
					switch (menuChoice)
					{
						case 0:
							message=((Sprite)player.inventory.elementAt(cursor)).getInfo(false);
							layoutFlashMessage();
							break;
						case 1:
							if (cursor<player.inventory.size())
							{
								((Sprite)player.inventory.elementAt(cursor)).use(cursor);
							}
							break;
						case 2:
							if (player.inventory.elementAt(cursor)!=null)
								player.dropItem((Sprite)player.inventory.elementAt(cursor));
							break;
					}
					break;
				case 3:
					switch (menuChoice)
					{
						case 0:
							if (player.slotSprites[cursor]!=null)
							{
								message=player.slotSprites[cursor].getInfo(false);
								layoutFlashMessage();
							}
							break;
						case 1:
							// When the inventory is full, the item taken off is dropped to the
							// ground. The slot is emptied in either case; an empty slot has
							// nothing to take off.
							if (player.slotSprites[cursor]==null)
								break;
							if (player.inventory.size()==GameSession.maxItems)
							{
								player.dropItem(player.slotSprites[cursor]);
							}
							else
								player.inventory.addElement(player.slotSprites[cursor]);
							player.slotSprites[cursor]=null;
							break;
					}
					break;
				case 7:
					switch (menuChoice)
					{
						case 0:
							// A map can be selected only if it exists and its status is not
							// negative.
							if (cursor<player.slots.length&&player.slots[cursor]!=null&&player.slots[cursor].level>=0)
								player.selectedArt=player.slots[cursor];
							break;
						case 1:
							if (player.slots[cursor].level>=0&&(message==""||message==null))
							{
								String description=player.slots[cursor].getDescription();
								if (player.slots[cursor]==player.selectedArt)
									description+="^ -"+getString(1032)+'-';
								message=description;
								layoutFlashMessage();
							}
							break;
						case 2:
							message=player.slots[cursor].getTypeName();
							layoutFlashMessage();
							break;
					}
					break;
			}
			menuChosen=false;
		}
		else
		{
			if (menuOpen)
				return;
			if ((pressed&0x10L)!=0||(pressed&0x10000L)!=0)
			{
				// On screen 3 the cursor moves over five fixed slots (0 to 4) by a hand-made map
				// rather than by arithmetic. Each direction below sends each slot to a fixed
				// neighbour or to the back position.
				if (screenId==3&&!cursorOnTitle)
				{
					switch (cursor)
					{
						case 0:
						case 1:
						case 4:
							cursor=2;
							return;
						case 2:
							cursorOnTitle=true;
							break;
						case 3:
							break;
						default:
							return;
					}
					cursor=4;
				}
				else if (cursor>0)
					cursor--;
				else if (cursorOnTitle)
				{
					switch (screenId)
					{
						case 1:
							screenId=3;
							break;
						case 3:
							screenId=1;
							break;
					}
				}
				else
				{
					switch (screenId)
					{
						case 1:
							cursorOnTitle=true;
							break;
						case 3:
							cursorOnTitle=true;
							break;
					}
				}
			}
			else if ((pressed&0x40L)!=0||(pressed&0x20000L)!=0)
			{
				if (cursorOnTitle)
				{
					switch (screenId)
					{
						case 1:
							screenId=3;
							break;
						case 3:
							screenId=1;
							break;
					}
				}
				else
				{
					switch (screenId)
					{
						case 1:
							if (cursor<GameSession.maxItems-1)
								cursor++;
							break;
						case 3:
							switch (cursor)
							{
								case 0:
								case 1:
								case 4:
									cursor=3;
									break;
								case 2:
									cursor=4;
									break;
								case 3:
									cursorOnTitle=true;
									break;
							}
							break;
						case 7:
							// On screen 7 the cursor is a grid index, row*gridColumns+column. Left
							// and right move by gridColumns.
							if (cursor<GameSession.gridRows*GameSession.gridColumns-1)
								cursor++;
							break;
					}
				}
			}
			else if ((pressed&4L)!=0||(pressed&0x40000L)!=0)
			{
				switch (screenId)
				{
					case 1:
						if (cursor==0)
							cursorOnTitle=true;
						else
							cursor=(byte)Math.max(0,cursor-GameSession.itemsPerRow);
						break;
					case 2:
						if (cursor==0)
							cursorOnTitle=true;
						else if (menuChoice>0)
							menuChoice--;
						break;
					case 3:
						switch (cursor)
						{
							case 0:
								cursor=4;
								break;
							case 1:
								cursorOnTitle=true;
								break;
							case 2:
							case 3:
							case 4:
								cursor=1;
								break;
						}
						break;
					case 7:
						cursor=(byte)Math.max(0,cursor-GameSession.gridColumns);
						break;
				}
			}
			else if ((pressed&0x100L)!=0||(pressed&0x80000L)!=0)
			{
				if (cursorOnTitle)
					cursorOnTitle=false;
				else
				{
					switch (screenId)
					{
						case 1:
							cursor=(byte)Math.min(GameSession.maxItems-1,cursor+GameSession.itemsPerRow);
							break;
						case 2:
							if (menuChoice<labels.length-1)
								menuChoice++;
							break;
						case 3:
							switch (cursor)
							{
								case 0:
									cursorOnTitle=true;
									break;
								case 1:
									cursor=4;
									break;
								case 2:
								case 3:
								case 4:
									cursor=0;
									break;
							}
							break;
						case 7:
							cursor=(byte)Math.min(GameSession.gridRows*GameSession.gridColumns-1,cursor+GameSession.gridColumns);
							break;
					}
				}
			}
		}
	}
	
	public void handleQuestLogKeys(long dT, long pressed)
	{
		if (menuChosen)
		{
			switch (menuChoice)
			{
				case 0:
				{
					String msg=null;
					int offset=0;
					// Walks back from lastEntryIndex until getEntryDetail returns a non-null
					// value. This needs some earlier entry to have details, otherwise the index
					// goes below zero.
					if (player.level>=1)
					{
						// walk back until an entry with details is found
						while (msg==null)
						{
							msg=getEntryDetail(player.level-offset);
							offset++;
						}
						flashState=0;
						message=msg;
						layoutFlashMessage();
					}
					break;
				}
			}
			menuChosen=false;
		}
		else if (menuOpen)
			return;
		// screenId is forced to 9 on every call that is not blocked by menuOpen, before the back key
		// is checked.
		screenId=9;
		if ((pressed&0x8000L)!=0)
		{
			cursor=0;
			if (menuOpen)
			{
				menuOpen=false;
			}
			else
				setViewMode(0);
		}
	}
	
	public void handleTravelChoice(long dT, long pressed)
	{
		if (menuChosen)
		{
			titleVisible=true;
			customTitleShown=false;
			menuChosen=false;
			menuOpen=false;
			// Choosing the tab that is already selected closes the view. Choosing another tab
			// moves the player to that tab's cell from townCells and to the pixel position in
			// waypointPos.
			if (menuChoice!=currentTown)
			{
				currentTown=menuChoice;
				player.cellX=townCells[menuChoice][0];
				player.cellY=townCells[menuChoice][1];
				enterCell(player.cellX,player.cellY,false);
				player.pixelX=waypointPos[menuChoice][0];
				player.pixelY=waypointPos[menuChoice][1];
			}
			else
				setViewMode(0);
		}
	}

	public void handleOptionKeys(long dT, long pressed)
	{
		if ((pressed&0x8000L)!=0)
		{
			cursor=0;
			// The first back press returns to menu 5. A second press from menu 5 switches to view
			// mode 28.
			if (screenId!=5)
			{
				screenId=5;
				cursor=0;
			}
			else
			{
				setViewMode(28);
				screenId=0;
				cursor=0;
			}
		}
		
		if ((pressed&4L)!=0||(pressed&0x40000L)!=0||(pressed&0x10L)!=0)
		{
			if (cursor>0)
				cursor--;
		}
		else if ((pressed&0x100L)!=0||(pressed&0x40L)!=0||(pressed&0x80000L)!=0)
		{
			switch (screenId)
			{
				case 5:
					if (cursor<GameSession.navItemCount-1)
						cursor++;
					break;
				case 6:
					// Screen 6 has 12 help entries, 0 to 11. Entry 0 uses string 1999 and entry n
					// uses 2000+n.
					if (cursor<11)
						cursor++;
					break;
			}
		}
		else if ((pressed&0x20L)!=0||(pressed&0x100000L)!=0)
		{
			switch (screenId)
			{
				case 5:
					switch (cursor)
					{
						case 0:
							screenId=6;
							cursor=0;
							break;
						case 1:
							saveGame(true);
							break;
						case 2:
							loadGame();
							break;
					}
					break;
				case 6:
					answerIndex=0;
					if (cursor==0)
						message=getString(1999);
					else
						message=getString(2000+cursor);
					layoutFlashMessage();
					break;
			}
		}
	}
	
	public void handleListKeys(long dT, long pressed)
	{
		// player.update() runs on every key event for these screens, before any input is handled.
		player.update();
		if (message==""&&(pressed&0x8000L)!=0)
		{
			cursor=0;
			if (menuOpen)
			{
				menuOpen=false;
			}
			else
			{
				switch (screenId)
				{
					case 0:
						setViewMode(0);
						break;
					case 4:
						// In level-up mode the back key leaves only after every skill point is
						// spent. Otherwise it returns to screen 0.
						if (player.levelUpMode&&player.skillPoints==0)
						{
							player.levelUpMode=!player.levelUpMode;
							setViewMode(0);
							break;
						}
						screenId=0;
						cursor=0;
						break;
				}
			}
		}
		
		// In level-up mode, up and down become the keys that remove and add points.
		if ((pressed&0x10L)!=0||((pressed&0x10000L)!=0&&player.levelUpMode))
		{
			// take back the point spent last on this entry
			if (screenId==4&&lastRaisedStat==cursor)
			{
				player.statValues[cursor]--;
				player.statBonuses[cursor]--;
				player.skillPoints++;
				lastRaisedStat=-1;
			}
		}
		else if ((pressed&0x40L)!=0||((pressed&0x20000L)!=0&&player.levelUpMode))
		{
			if (screenId==4&&player.skillPoints>0)
			{
				player.statValues[cursor]++;
				player.statBonuses[cursor]++;
				// Adding a point raises the value and the bonus together, so an undo must lower
				// both.
				lastRaisedStat=cursor;
				player.skillPoints--;
			}
		}
		else if ((pressed&4L)!=0||(pressed&0x40000L)!=0)
		{
			// Screens 0 and 4 wrap between 0 and 7, so they assume eight entries.
			if (cursor>0)
				cursor--;
			else
				switch (screenId)
				{
					case 0:
						cursor=7;
						break;
					case 4:
						cursor=7;
						break;
				}
		}
		else if ((pressed&0x100L)!=0||(pressed&0x80000L)!=0)
		{
			switch (screenId)
			{
				case 0:
					if (cursor<7)
						cursor++;
					else
						cursor=0;
					break;
				case 4:
					if (cursor<7)
						cursor++;
					else
						cursor=0;
					break;
			}
		}
	}
	
	public void paintList(Graphics g)
	{
		drawBackdrop(g,0);
		drawTitle(g,false,true);
		int len=8;
		if (screenId==0)
			len=(player.infoLabels).length;
		// Positions are doubled because each list entry takes two text lines.
		drawScrollBar(g,screenWidth-frameImages[FRAME_RIGHT].getWidth(),0,cursor<<1,visibleRows,len<<1,(screenHeight/frameImages[FRAME_LEFT].getHeight())*frameImages[FRAME_RIGHT].getHeight());
		switch (screenId)
		{
			case 0:
			{
				g.setColor(0);
				// The window keeps the cursor about a quarter of a screen from the top, and is
				// clamped so the list end stays at the bottom. With visibleRows=13 there are 6
				// rows; for cursor 5 in 8 entries, top=max(0,min(5-3,8-6))=2, so rows 2 to 7 are
				// shown.
				int top=Math.max(0,Math.min(cursor-(visibleRows>>2),(player.infoLabels).length-(visibleRows>>1)));
				int vis=Math.min((player.infoLabels).length,visibleRows>>1);
				for (int entry=top,row=0;entry<top+vis;row++,entry++)
				{
					int i=GameSession.marginX;
					int H=lineHeight+3;
					int y=row*(H<<1)+GameSession.listTop;
					String label=player.infoLabels[entry];
					if (cursor==entry)
						drawLabelWithArrows(g,label,i,y,true);
					String valueText=""+player.infoValues[entry];
					drawText(g,label,i,y,true);
					// A value of -1 means the entry is a label only, with no number.
					if (player.infoValues[entry]!=-1)
						drawText(g,valueText,screenWidth-GameSession.marginX-measureText(valueText),y+lineHeight+1,true);
				}
				break;
			}
			case 4:
			{
				g.setColor(0);
				int top=Math.max(0,Math.min(cursor-(visibleRows>>2),8-(visibleRows>>1)));
				int vis=Math.min(8,visibleRows>>1);
				for (int entry=top,row=0;entry<top+vis;row++,entry++)
				{
					// The divider's colour must not carry into the next entry's text.
					g.setColor(0);
					int i=GameSession.marginX;
					int H=lineHeight+12;
					int y=row*H+GameSession.listTop;
					String label=player.statNames[entry];
					if (cursor==entry)
						drawLabelWithArrows(g,label,i,y,true);
					String value=""+player.statValues[entry];
					drawText(g,label,i,y,true);
					i=screenWidth-GameSession.marginX-measureText(value);
					y+=(lineHeight+2);
					if (player.levelUpMode)
					{
						// In level-up mode the value moves 12 pixels left to make room for the
						// point icon.
						i-=12;
						g.drawImage(player.pointIcon,i+measureText(value)+2,y-2,Graphics.TOP|Graphics.LEFT);
					}
					drawText(g,value,i,y,true);
					
					g.setColor(140,130,90);
					g.drawLine(GameSession.marginX,y+lineHeight,screenWidth-GameSession.marginX,y+lineHeight+1);
				}
				if (player.levelUpMode)
				{
					g.setColor(0);
					int iconX=screenWidth-GameSession.marginX-10;
					String pointsText=""+player.skillPoints;
					
					drawText(g,pointsText,iconX-2-measureText(pointsText),GameSession.marginY+5,true);
					g.drawImage(player.pointIcon,iconX,GameSession.marginY+5,Graphics.TOP|Graphics.LEFT);
				}
				break;
			}
		}
		paintFooter(g);
	}
	
	public void paintFooter(Graphics g)
	{
		g.setColor(0);
		drawText(g,getString(803),0,screenHeight-(lineHeight+1),true);
	}
	
	public void paintGrid(Graphics g)
	{
		player.viewId=7;
		int i;
		int row;
		drawBackdrop(g,0);
		drawTitle(g,false,true);
		int Z=2;
		int W=Sprite.cellWidth;
		int H=Sprite.cellHeight;
		// Cells overlap by one pixel (W-1, H-1) so that neighbouring borders share a line. The
		// extra cell below the grid shows the selected map.
		int gridLeft=(screenWidth-((GameSession.gridColumns+1)*W))>>1;
		{
			for (i=0;i<GameSession.gridColumns;i++)
				for (row=0;row<GameSession.gridRows;row++)
				{
					int color=0x808080;
					// The highlight uses the same row*gridColumns+column index as the cursor.
					if (row*GameSession.gridColumns+i==cursor)
						color=0xD0D0D0;
					drawCell(g,gridLeft+i*(W-1)+GameSession.marginX,row*(H-1)+Z*GameSession.marginY,color);
				}
			int selectedX=gridLeft+W+GameSession.marginX;
			int selectedY=(GameSession.gridRows+1)*H+2*GameSession.marginY;
			drawCell(g,selectedX,selectedY,0);
		
			for (i=0;i<player.slots.length;i++)
				if (player.slots[i].level!=-1)
				{
					g.drawImage(itemIcons[10],gridLeft+((i%GameSession.gridColumns)*(W-1))+GameSession.marginX+(W>>1),(i/GameSession.gridColumns)*(H-1)+Z*GameSession.marginY+(H>>1),Graphics.HCENTER|Graphics.VCENTER);
				}
			if (player.selectedArt!=null)
				g.drawImage(itemIcons[10],selectedX+(W>>1),selectedY+(H>>1),Graphics.HCENTER|Graphics.VCENTER);
			if (player.slots[cursor].level>=0)
				drawText(g,player.slots[cursor].getTitle(),(screenWidth-measureText(player.slots[cursor].getTitle())>>1),selectedY+H+(H>>1),true);
			if (menuOpen)
				drawMenu(g);
			paintFooter(g);
		}
	}
	
	public void handleMenuKeys(long pressed)
	{
		// Select picks the current tab. The second select bit is honoured only when that tab is
		// enabled.
		if ((pressed&0x20L)!=0||((pressed&0x100000L)!=0&&enabledTabs[menuChoice]))
		{
			menuOpen=false;
			menuChosen=true;
			menuHeading="";
			ignoreHeldKeys=true;
			return;
		}
		if ((pressed&4L)!=0||(pressed&0x10L)!=0||(pressed&0x10000L)!=0||(pressed&0x40000L)!=0)
		{
			// step to the previous enabled tab, wrapping around
			do
			{
				if (menuChoice>0)
					menuChoice--;
				else
					menuChoice=(byte)(labels.length-1);
			}
			while (!enabledTabs[menuChoice]);
		}
		else if ((pressed&0x100L)!=0||(pressed&0x40L)!=0||(pressed&0x20000L)!=0||(pressed&0x80000L)!=0)
		{
			// step to the next enabled tab, wrapping around
			do
			{
				if (menuChoice<labels.length-1)
					menuChoice++;
				else
					menuChoice=0;
			}
			while (!enabledTabs[menuChoice]);
		}
	}


    public void drawMenu(Graphics g) {
        int itemWidth = measureText(menuHeading);
        for (int i = 0; i < labels.length; i++) {
            itemWidth = Math.max(itemWidth, measureText(labels[i]));
        }
        // This adds 24 pixels of padding to the widest of the labels and the heading text.
        itemWidth += 24;

        int itemCount = labels.length;
        // The height is two border-image heights plus the list body. The body is capped at
        // visibleRows + 2 lines, so long menus scroll instead of growing past the screen.
        int height = frameImages[FRAME_TOP].getHeight() * 2
            + Math.min((itemCount + 2) * (lineHeight + 1) + 5,
            (visibleRows + 2) * (lineHeight + 1) + 5);
        if ((menuHeading) != null && (menuHeading.length()) != 0)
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
            itemWidth / frameImages[FRAME_TOP].getWidth(), height / frameImages[FRAME_LEFT].getHeight());

        textY += frameImages[FRAME_TOP].getHeight() + 2;
        if ((menuHeading) != null && (menuHeading.length()) > 0) {
            drawText(g, menuHeading,
                screenWidth / 2 - measureText(menuHeading) / 2 + 2, textY, true);
            textY += lineHeight + 2;
        }

        // The window keeps the highlighted entry near the middle, clamped to the list. With 20
        // items, 13 visible rows and menuChoice 15, it starts at min(15-6, 20-13) = 7, so rows 7 to
        // 19 are shown. With fewer items than rows the start is 0.
        int iStart = Math.max(0, Math.min((menuChoice - (visibleRows >> 1)), itemCount - visibleRows));
        int rowCount = Math.min(itemCount, visibleRows);
        int k = 0;
        for (int i = iStart; i < (iStart + rowCount); i++) {
            // The highlighted entry is drawn only when frameCounter % 4 is 3, so it blinks on one
            // frame in four. Other enabled entries are always drawn.
            if ((enabledTabs[i]) && ((i == menuChoice && frameCounter % 4 > 2) || (i != menuChoice)))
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

        // A menu opened through setMenu sets menuOpen and keeps its labels. Otherwise labels and
        // menuHeading are cleared after one paint, so the next frame must set them again.
        if (!menuOpen) {
            labels = null;
            menuHeading = "";
        }
    }

    public void drawBackdrop(Graphics g, int dim) {
        drawTiledBackground(g);
        int totalCellX = screenWidth / frameImages[FRAME_TOP].getWidth();
        int totalCellY = screenHeight / frameImages[FRAME_LEFT].getHeight();

        drawFrame(g, 0, 0, screenWidth, screenHeight, totalCellX, totalCellY);
    }

    public void drawOptionMenu(Graphics g) {

        drawBackdrop(g, 0);
        drawTitle(g, false, true);

        int firstRowY = 40;

        switch (screenId) {
            case 5:
                for (int i = 0; i < GameSession.navItemCount; i++) {
                    int txtX = screenWidth / 2;
                    int offsetY = firstRowY + i * 20;
                    String label = getString(805 + i);
                    if (i == cursor)
                        drawLabelWithArrows(g, label, txtX - measureText(label) / 2, offsetY, false);
                    drawText(g, label, txtX - (measureText(label) >> 1), offsetY, true);
                }
                break;

            case 6: {
                // This uses the same centred scrolling window as drawMenu, over a fixed list of 12
                // entries starting at string 2099.
                int iStart = Math.max(0, Math.min((cursor - (visibleRows >> 1)), 12 - visibleRows));
                int rowCount = Math.min(12, visibleRows);
                int k = 0;
                for (int i = iStart; i < (iStart + rowCount); i++) {
                    int txtX = screenWidth / 2;
                    int offsetY = firstRowY + k * (lineHeight + 1);
                    String label = getString(2099 + i);
                    if (i == cursor)
                        drawLabelWithArrows(g, label, txtX - measureText(label) / 2, offsetY, false);
                    drawText(g, label, txtX - (measureText(label) >> 1), offsetY, true);
                    k++;
                }
                break;
            }
            default:
                break;
        }

        paintFooter(g);
    }

    public void drawQuestLog(Graphics g) {

        drawBackdrop(g, 0);
        drawTitle(g, false, true);

        g.setColor(0);
        if (player.level >= 1) {
            int stepsBack = 0;
            String title = getEntryTitle(player.level);
            // fall back to earlier entries until one has a title
            while ((title) == null) {
                if ((title = getEntryTitle(Math.max(1, player.level - stepsBack))) == null)
                    stepsBack++;
            }
            if (frameCounter % 4 > 2)
                drawText(g, title, (screenWidth >> 1) - (measureText(title) >> 1), (screenHeight >> 1), true);
        }

        if (menuOpen) drawMenu(g);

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
            int dx = player.pixelX - e.posX;
            int dy = player.pixelY - e.posY;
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
        return DataReader.random(120) < player.totalStats[6] + 20;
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

    public void drawItemGrid(Graphics g, Vector items, boolean goods) {
        drawBackdrop(g, 0);
        drawTitle(g, goods, true);
        g.setColor(255, 255, 255);
        // This is the left margin that centres gridColumns cells of Sprite.width horizontally.
        int gridLeft = (screenWidth - GameSession.itemsPerRow * Sprite.cellWidth) >> 1;
        if (screenId == 3) {
            for (int i = 0; i < player.slotPositions.length; i++) {
                int color = 0x808080;
                if ((!cursorOnTitle || goods) && i == cursor)
                    color = 0xd0d0d0;
                drawCell(g,
                    player.slotPositions[i][0] - (Sprite.cellWidth >> 1),
                    player.slotPositions[i][1] - (Sprite.cellHeight >> 1),
                    color);
            }

        } else if (screenId == 1 || screenId == 22 || screenId == 21) {
            int gridRows = GameSession.maxItems / GameSession.itemsPerRow;
            if (screenId == 22) {
                // Screen 22 gives up its last grid row to the score line drawn near the bottom.
                gridRows -= 1;
                String scoreText = getString(1046) + " " + player.gold;
                drawText(g, scoreText, (screenWidth >> 1) - (measureText(scoreText) >> 1), screenHeight - (lineHeight << 1), true);
            }
            for (int x = 0; x < GameSession.itemsPerRow; x++)
                for (int y = 0; y < gridRows; y++) {
                    int color = 0xc02020;
                    int color2 = 0x808080;
                    // Cells are numbered row by row. The cell at column x, row y has index y *
                    // gridColumns + x, matching the cursor and the items order.
                    int cellIndex = y * GameSession.itemsPerRow + x;
                    if ((!cursorOnTitle) && (cellIndex == cursor)) {
                        color = 0xf03030;
                        color2 = 0xd0d0d0;
                    }
                    int cellColor;
                    if ((cellIndex) < items.size()) {
                        Sprite sp = (Sprite) items.elementAt(cellIndex);
                        // An item whose requiredLevel is above the player's currentLevel is drawn
                        // in red. Empty cells and usable items use the grey tone.
                        cellColor = (sp.requiredLevel <= player.currentLevel ? color2 : color);
                    } else
                        cellColor = color2;
                    drawCell(g, gridLeft + (x * (Sprite.cellWidth - 1)),
                        (y * (Sprite.cellHeight - 1)) + GameSession.topPadding * 2, cellColor);
                }
        }

        if (screenId == 3) {
            for (int i = 0; i < player.slotPositions.length; i++) {
                Sprite sp = player.slotSprites[i];
                if (sp != null)
                    sp.draw(g,
                        player.slotPositions[i][0],
                        player.slotPositions[i][1],
                        Graphics.HCENTER | Graphics.VCENTER, true);
            }

        } else if (screenId == 1 || screenId == 22 || screenId == 21) {
            int itemCount = items.size();
            // On screen 22 the last gridColumns items are not drawn, matching the row removed from
            // the grid above.
            if (screenId == 22)
                itemCount -= GameSession.itemsPerRow;
            for (int i = 0; i < itemCount; i++) {
                Sprite sp = (Sprite) items.elementAt(i);
                // Sprites step by width - 1 and are centred in their cell, so neighbouring cells
                // share a one-pixel border.
                int x = gridLeft + (i % GameSession.itemsPerRow) * (Sprite.cellWidth - 1) + (Sprite.cellWidth / 2);
                int y = (i / GameSession.itemsPerRow) * (Sprite.cellHeight - 1)
                    + GameSession.topPadding * 2 + (Sprite.cellHeight / 2);
                sp.draw(g, x, y, Graphics.HCENTER | Graphics.VCENTER, (screenId != 22));
            }
        }

        if (menuOpen) drawMenu(g);
        paintFooter(g);
    }

    public void drawTitle(Graphics g, boolean goods, boolean center) {
        String bodyText = null;
        int centerX = screenWidth / 2;
        boolean inventoryTitle = true;
        // Cases that break out of the labelled block skip the arrow code and go straight to
        // drawing bodyText. Only cases 1, 21 and 3 reach it.
        title: {
            if (goods)
                bodyText = getString(1106);
            else if (customTitleShown) bodyText = customTitle;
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
                        inventoryTitle = false;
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
                if (inventoryTitle) bodyText = getString(1104);
                int labelX = centerX;
                if (center) labelX -= (measureText(bodyText) / 2);
                if (cursorOnTitle) drawLabelWithArrows(g, bodyText, labelX, GameSession.topPadding + 2, true);
            }
        }
        // The title is always drawn centred here, whatever the center flag was. That flag only
        // affects where the arrows are placed.
        drawText(g, bodyText, centerX - (measureText(bodyText) >> 1), GameSession.topPadding + 2, true);
    }

    public void drawLabelWithArrows(Graphics g, String label, int x, int y, boolean center) {
        int leftArrowX, rightArrowX;
        if (center) {
            leftArrowX = x - 10;
            rightArrowX = x + measureText(label) + 10;
            y = y + (lineHeight / 2);
        } else {
            leftArrowX = x - 10;
            rightArrowX = x + measureText(label) + 10;
            y = y + (lineHeight / 2);
        }
        // The arrows pulse by 3 pixels inward on frame 0 and outward on frame 2 of every four.
        if (frameCounter % 4 == 0) {
            leftArrowX += 3;
            rightArrowX -= 3;
        } else if (frameCounter % 4 == 2) {
            leftArrowX -= 3;
            rightArrowX += 3;
        }
        // Each arrow is centred on its point.
        g.drawImage(leftArrow, leftArrowX, y, Graphics.HCENTER | Graphics.VCENTER);
        g.drawImage(rightArrow, rightArrowX, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    public void drawMerchantScreen(Graphics g) {
        switch (screenId) {
            case 21:
                drawItemGrid(g, player.inventory, false);
                break;
            case 22:
                drawItemGrid(g, merchant.wares, true);
                break;
            case 23:
                drawBackdrop(g, 0);

                drawTitle(g, false, true);

                int firstRowY = 60;
                for (int i = 0; i < GameSession.optionCount; i++) {
                    int txtX = screenWidth / 2;
                    int offsetY = firstRowY + 2 * i * 20;
                    String label = getString(801 + i);
                    if (i == cursor)
                        drawLabelWithArrows(g, label, txtX - (measureText(label) >> 1), offsetY, true);
                    drawText(g, label, txtX - (measureText(label) >> 1), offsetY, true);
                }
                break;
            default:
                break;
        }
        if (menuOpen) drawMenu(g);
        paintFooter(g);
    }

    public void drawTravelMenu(Graphics g) {
        drawTitle(g, false, true);

        if (menuOpen) drawMenu(g);
    }

    public void setMenu(String[] items, boolean[] enabled) {
        // Opening a menu always resets the selection to the first entry.
        menuChoice = 0;
        labels = items;
        // enabledTabs is a new array with a length matching labels. enabled must be at least as long
        // as items.
        enabledTabs = new boolean[labels.length];
        for (int i = 0; i < labels.length; i++)
            enabledTabs[i]  = enabled[i];
        menuOpen = true;
    }

    public void setMenu(String[] items) {
        menuChoice = 0;
        labels = items;
        enabledTabs = new boolean[labels.length];
        for (int i = 0; i < labels.length; i++)
            enabledTabs[i] = true;
        menuOpen = true;
    }

    private void drawCell(Graphics g, int x, int y, int color) {
        g.setColor(color);
        // Each cell is filled, then outlined dark one pixel in, then outlined light at its edge.
        g.fillRect(x + 1, y + 1, Sprite.cellWidth - 1, Sprite.cellHeight - 1);
        g.setColor(0x333300);
        g.drawRect(x + 1, y + 1, Sprite.cellWidth - 1, Sprite.cellHeight - 1);
        g.setColor(0xffffcc);
        g.drawRect(x, y, Sprite.cellWidth - 1, Sprite.cellHeight - 1);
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

        if (player.actors != null) {
            for (int i = 0; i < player.actors.length; i++) {
                ArmyState e = player.actors[i];
                if (e == null) continue;
                int dx = player.pixelX - e.posX;
                int dy = player.pixelY - e.posY;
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
            int dx = player.pixelX - e.posX;
            int dy = player.pixelY - e.posY;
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
        if (displayable == mainList && mainList.getString(mainList.getSelectedIndex()) == getString(9)) {
            applyOption(false);
        }
        handleMenuCommand(command, displayable);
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
        Image img = loadImage(dungeonTileImageId);
        tileMap = new TileMap(MAP_COLS, mapRows,
                img, null,
                tileWidth, tileHeight, null);
        // The level is generated into tileMap before the player is placed, since placement reads
        // spawnCol and spawnRow.
        generateMaze(tileMap);
        setProgress(40);
        setProgress(60);

        // The player is placed horizontally centred in the spawn cell, and vertically at the cell
        // top plus baseY.
        player.pixelX = spawnCol * tileWidth + player.playerSprite.getWidth() / 2;
        player.pixelY = spawnRow * tileHeight + player.baseY;
        // update is called once with zero times, before the bounds are set.
        player.update(0L, 0L);
        // Bounds 2 and 3 hold the pixel position of the exit cell's top-left corner.
        player.goalValues[2] = exitCellX * tileWidth;
        player.goalValues[3] = exitCellY * tileHeight;

        spawnMonsters();
        placeEnemies(MAP_COLS, mapRows);
        setProgress(80);
    }

    public void drawTiledBackground(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // The icon is tiled from the top-left corner across the whole screen.
        for (int y = 0; y < screenHeight; y += backgroundTile.getHeight())
            for (int x = 0; x < screenWidth; x += backgroundTile.getWidth())
                g.drawImage(backgroundTile, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawLoadingScreen(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);

        // digitId cycles 0..14, so blinkState flips once every 15 frames.
        byte digitId = (byte) (frameCounter % 15);
        if (digitId == 9) blinkState = !blinkState;

        drawTiledBackground(g);
        g.drawImage(loadingImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);

        g.setColor(0);
        g.fillRect(screenWidth / 2 - loadingBarWidth / 2 - 1, screenHeight - barHeight - 10 - 1,
                (loadingProgress) * (100 / loadingBarWidth) + 2, barHeight + 2);
        g.setColor(0, 0, 255);
        g.fillRect(screenWidth / 2 - loadingBarWidth / 2, screenHeight - barHeight - 10,
                (loadingProgress) * (100 / loadingBarWidth), barHeight);
        String numberString = (loadingProgress) + "%";
        drawText(g, numberString, screenWidth / 2 - measureText(numberString) / 2,
                screenHeight - (barHeight >> 1) - 10 - (lineHeight >> 1), true);

        drawTextClipped(g, statusText, screenWidth / 2 - measureText(statusText) / 2,
                screenHeight / 3, true, getWidth());
        // The finished text blinks on two frames in four once progress reaches 100.
        if (loadingProgress == 100 && frameCounter % 4 >= 2) {
            String finishedText = getString(1031);
            drawTextClipped(g, finishedText, screenWidth / 2 - measureText(finishedText) / 2,
                    (screenHeight / 3) * 2, true, getWidth());
        }
    }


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
            if (map.getCell(scanX, scanY) == 29) {
                markerXs.addElement(new Integer(scanX));
                markerYs.addElement(new Integer(scanY));
            }
            for (int y = this.exitCellY; y != scanY; y += stepY) {
                if (map.getCell(scanX, y) == 29) {
                    markerXs.addElement(new Integer(scanX));
                    markerYs.addElement(new Integer(y));
                }
            }
            for (int x = this.exitCellX; x != scanX; x += stepX) {
                if (map.getCell(x, scanY) == 29) {
                    markerXs.addElement(new Integer(x));
                    markerYs.addElement(new Integer(scanY));
                }
            }
            // Growth halts on an edge cell rather than stepping past it, so scanX stays within
            // 0..MAP_COLS-1; if the exit sits on an edge, or in the spawn's column or row, that
            // axis never grows.
            if (stepX != 0 && scanX > 0 && scanX < MAP_COLS - 1) {
                scanX += stepX;
            } else {
                xDone = true;
            }
            if (stepY != 0 && scanY > 0 && scanY < mapRows - 1) {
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
                    if (map.getCell(fromX, y) != 0 && map.getCell(fromX, y) != 29) {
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
                    if (map.getCell(x, markerY) != 0 && map.getCell(x, markerY) != 29) {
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
                        if (map.getCell(x, fromY) != 0 && map.getCell(x, fromY) != 29) {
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
                        if (map.getCell(markerX, y) != 0 && map.getCell(markerX, y) != 29) {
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
                            if (map.getCell(x, fromY) != 0) {
                                breakWall(x, fromY, map);
                            }
                        }
                        for (int y = fromY; y != markerY && y != spawnRow; y += stepY) {
                            if (map.getCell(markerX, y) != 0) {
                                breakWall(markerX, y, map);
                            }
                        }
                    } else {
                        // 둘 다 막혔으면 벽을 아예 지움
                        for (int y = fromY; y != markerY && y != spawnRow; y += stepY) {
                            if (map.getCell(fromX, y) != 0) {
                                map.setCell(fromX, y, 0, 0);
                                if (y + 1 < mapRows) {
                                    map.setCell(fromX, y + 1, 0, 0);
                                }
                            }
                        }
                        for (int x = fromX; x != markerX && x != spawnCol; x += stepX) {
                            if (map.getCell(x, markerY) != 0) {
                                map.setCell(x, markerY, 0, 0);
                                if (markerY + 1 < mapRows) {
                                    map.setCell(x, markerY + 1, 0, 0);
                                }
                            }
                        }
                        int doneX = 1;
                        int doneY = 1;
                    }
                } else {
                    // Column-first is clear, so its wall tiles are broken along that L.
                    for (int y = fromY; y != markerY && y != spawnRow; y += stepY) {
                        if (map.getCell(fromX, y) != 0) {
                            breakWall(fromX, y, map);
                        }
                    }
                    for (int x = fromX; x != markerX && x != spawnCol; x += stepX) {
                        if (map.getCell(x, markerY) != 0) {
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
        if (map.getCell(x, y) == 1) {
            map.setCell(x, y, 3, 0);
        } else if (map.getCell(x, y) == 2) {
            map.setCell(x, y, 4, 0);
        }
    }

    /**
     * Rows 0 and mapRows-1 get tile 1 and columns 0 and MAP_COLS-1 get tile 2. The column loop
     * runs second, so the four corners end up as 2.
     */
    public void buildBorder(TileMap map) {
        for (int x = 0; x < MAP_COLS; x++) {
            map.setCell(x, 0, 1, 0);
            map.setCell(x, mapRows - 1, 1, 0);
        }
        for (int y = 0; y < mapRows; y++) {
            map.setCell(0, y, 2, 0);
            map.setCell(MAP_COLS - 1, y, 2, 0);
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
                if (map.getCell(x, y) == 2 || map.getCell(x, y) == 1) {
                    if (x - 1 >= 0 && map.getCell(x - 1, y) != 0) {
                        left = true;
                    }
                    if (x + 1 < MAP_COLS - 1 && map.getCell(x + 1, y) != 0) {
                        right = true;
                    }
                    if (y - 1 >= 0 && map.getCell(x, y - 1) != 0) {
                        up = true;
                    }
                    if (y + 1 < mapRows - 1 && map.getCell(x, y + 1) != 0) {
                        down = true;
                    }
                    // Only junctions of three or four neighbours are replaced. Straight runs and
                    // corners keep 1 or 2. With all four sides set, tile 9 wins because it is
                    // tested first.
                    if (up && down && right && left) {
                        map.setCell(x, y, 9, 0);
                    } else if (up && down && right) {
                        map.setCell(x, y, 8, 0);
                    } else if (up && down && left) {
                        map.setCell(x, y, 7, 0);
                    } else if (up && right && left) {
                        map.setCell(x, y, 10, 0);
                    } else if (down && right && left) {
                        map.setCell(x, y, 11, 0);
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
                if (map.getCell(x, y) == 2 && map.getCell(x, y - 1) == 2 && map.getCell(x, y + 1) == 2) {
                    if (DataReader.random(100) < 15) {
                        breakWall(x, y, map);
                    }
                } else if (map.getCell(x, y) == 1 && map.getCell(x - 1, y) == 1 && map.getCell(x + 1, y) == 1 && DataReader.random(100) < 15) {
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
            } while (map.getCell(col, row) != 0);
            map.setCell(col, row, 13, 0);
        }
    }

    public void breakTile(int col, int row, int dirX, int dirY) {
        int offset = 15;
        // The tile always becomes 14. A sprite is added only when random(100) is 60 or less, about
        // 61% of the time if random is uniform over 0..99.
        tileMap.setCell(col, row, 14, 0);
        if (DataReader.random(100) > 60) {
            return;
        }
        // The level is at least 1 even when random(areaDifficulty) gives 0.
        Sprite sprite = spawnItem(-1, Math.max(DataReader.random(areaDifficulty), 1), false);
        int centerX = col * tileWidth + tileWidth / 2;
        int centerY = row * tileHeight + tileHeight / 2;
        // 주어진 방향이 비어 있으면 그쪽, 아니면 비어 있는 이웃 칸에 놓음
        if (tileMap.getCell(col + sign(dirX), row + sign(dirY)) == 0) {
            sprite.x = centerX + 15 * sign(dirX);
            sprite.y = centerY + 15 * sign(dirY);
        } else if (tileMap.getCell(col + 1, row) == 0) {
            sprite.x = centerX + 15;
            sprite.y = centerY;
        } else if (tileMap.getCell(col - 1, row) == 0) {
            sprite.x = centerX - 15;
            sprite.y = centerY;
        } else if (tileMap.getCell(col, row + 1) == 0) {
            sprite.x = centerX;
            sprite.y = centerY + 15;
        } else if (tileMap.getCell(col, row - 1) == 0) {
            sprite.x = centerX;
            sprite.y = centerY - 15;
        }
        addSprite(sprite);
        refreshSprites();
    }

    public void paintMap(Graphics graphics) {
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (worldMapLayer == null) {
            buildMapLayer();
        }
        // Clamps the scroll between 0 and the far edge of a 48x40-cell map view. Both axes scale
        // by TILE_W. Example: TILE_W 8, width 240 gives an X maximum of 384 - 240 + 30 = 174.
        int scrollX = Math.min(48 * TILE_W - screenWidth + 2 * OFFSET_X, Math.max(0, cameraOffsetX - screenWidth / 2));
        int scrollY = Math.min(40 * TILE_H - screenHeight + 2 * OFFSET_Y, Math.max(0, cameraOffsetY - screenHeight / 2));
        worldMapLayer.setPosition(-scrollX + OFFSET_X, -scrollY + OFFSET_Y);
        worldMapLayer.paint(graphics);
        for (int i = 0; i < townNames.length; i++) {
            // townCells holds 13 entries and townNames holds 12, so the last position is
            // unused. Each label is centred, then shifted 10 px left.
            int labelX = (townCells[i][0] + 1) * 4 * TILE_W - scrollX;
            int labelY = (townCells[i][1] + 1) * 4 * TILE_H - scrollY;
            int textX = labelX - (measureText(townNames[i]) >> 1);
            drawText(graphics, townNames[i], textX - 10, labelY, true);
        }
        graphics.setColor(180, 180, 180);
        // 표시는 깜박이며 그려짐
        if (frameCounter % 4 > 2) {
            if (player.goalValues != null && player.goalValues.length > 3) {
                // Area index times 4 plus the sub-block within the area. Example: posX 800,
                // tileWidth 32, MAP_COLS 100 gives 800/32/25 = 1.
                int markX = (player.goalValues[0] * 4 + player.goalValues[2] / tileWidth / (MAP_COLS / 4)) * TILE_W - scrollX;
                int markY = (player.goalValues[1] * 4 + player.goalValues[3] / tileHeight / (mapRows / 4)) * TILE_H - scrollY;
                graphics.setColor(255, 0, 0);
                graphics.fillRect(markX + OFFSET_X, markY + OFFSET_Y, TILE_W, TILE_H);
            }
            // Uses the same area-and-block conversion as the marker, so both share one grid.
            int posX = (player.cellX * 4 + player.pixelX / tileWidth / (MAP_COLS / 4)) * TILE_W - scrollX;
            int posY = (player.cellY * 4 + player.pixelY / tileHeight / (mapRows / 4)) * TILE_H - scrollY;
            graphics.setColor(0);
            graphics.fillRect(posX + OFFSET_X, posY + OFFSET_Y, TILE_W, TILE_H);
        }
        int columns = screenWidth / frameImages[FRAME_TOP].getWidth();
        int rows = screenHeight / frameImages[FRAME_LEFT].getHeight();
        drawFrame(graphics, 0, 0, screenWidth, screenHeight, columns, rows);
        paintFooter(graphics);
    }

    public GameCanvas(DataReader reader) throws IOException {
        init(reader);
    }

    public void setViewMode(int state) {
        switch (state) {
            case 0x10:
                // The map view (0x10) centres on the player's area. Other states keep the last
                // camera offsets.
                cameraOffsetX = player.cellX * 4 * TILE_W;
                cameraOffsetY = player.cellY * 4 * TILE_H;
                break;
            default:
                break;
        }
        screenState = state;
        ignoreHeldKeys = true;
    }


    public void loadAssets() throws IOException {
        setSplashProgress(1);
        System.gc();

        setSplashProgress(2);
        getInt(5034);
        setSplashProgress(3);
        loadTables();
        setSplashProgress(8);

        charset = getString(9940);

        townNames = new String[12];
        for (int i = 0; i < townNames.length; i++) {
            townNames[i] = getString(9900 + i);
        }
        try { Thread.sleep(100); } catch (Exception e) { }

        loadFlags();
        setSplashProgress(9);

        frameImages = new Image[IMAGE_COUNT];
        pointIcons = new Image[POINT_ICON_COUNT];
        enemies = new Vector(ENEMY_MAX);
        animations = new Animation[5];
        entities = new Sprite[ENTITY_MAX];
        sprites = new Vector(5 * 5);

        // Config ints are read before the font image, because fontImage loads only when flag 6000
        // is set. A failed font load is ignored and leaves fontImage null.
        useBitmapFont = helper.readInt(6000) != 0;

        glyphWidth = helper.readInt(6003);
        lineHeight = helper.readInt(6004);

        try {
            if (useBitmapFont) {
                fontImage = loadImage(14);
            }
        } catch (Exception e) { }

        setSplashProgress(10);

        hudBar = loadImage(23);
        setSplashProgress(20);

        backgroundTile = loadImage(4);
        setSplashProgress(30);

        loadingImage = loadImage(15);
        floorImage = loadImage(208);
        houseTileImage = loadImage(216);
        worldMapTileImage = loadImage(211);
        setSplashProgress(40);

        heroAnim = Animation.load(this, 25);

        waypointImage = loadImage(31);
        pauseImage = loadImage(57);
        setSplashProgress(50);
        leftArrow = loadImage(19);

        rightArrow = loadImage(22);

        // Frame images are resources 49..49+IMAGE_COUNT-1, and point icons start at POINT_ICON_BASE.
        for (int i = 0; i < IMAGE_COUNT; i++) {
            frameImages[i] = loadImage(49 + i);
        }
        setSplashProgress(60);

        for (int i = 0; i < POINT_ICON_COUNT; i++) {
            pointIcons[i] = loadImage(POINT_ICON_BASE + i);
        }
        setSplashProgress(70);


        setSplashProgress(80);

        itemIcons = new Image[ITEM_ICON_COUNT];
        for (int i = 0; i < ITEM_ICON_COUNT; i++) {
            itemIcons[i] = loadImage(ITEM_ICON_BASE + i);
        }

        for (int i = 0; i < 5; i++) {
            // 1번은 0번 애니메이션을 같이 씀
            if (i == 1) {
                animations[i] = animations[i - 1];
            } else {
                animations[i] = Animation.load(this, ANIM_BASE + i);
            }
        }
        setSplashProgress(90);

        player = new GameSession(this);

        // All hint flags start set after loading.
        for (int i = 0; i < pendingHints.length; i++) {
            pendingHints[i] = true;
        }

        messageBoxWidth = helper.readInt(1440);

        setSplashProgress(100);
        startPlayback(-1, 228, -1, true);

    }

    public void paintKillsLeft(Graphics g) {
        // marker must have at least five entries here, or indexing [4] throws.
        if (player.goalValues[4] == 0 && player.atGoal) {
            String countText = "" + (player.goalCount - player.progress);

            int textX = screenWidth - measureText(countText);

            if (player.actorKind != -1) {
                int slot = player.actorKind;

                animations[slot].setState(2);

                animations[slot].setPosition(screenWidth - (animations[slot].getWidth() >> 1), screenHeight - hudBar.getHeight() + 12);
                // Icons 0..3 are clipped to the lower two thirds of their height. The clip is
                // reset before the text is drawn.
                if (player.actorKind < 4) {
                    g.setClip(screenWidth - animations[slot].getWidth(), screenHeight - hudBar.getHeight() - animations[slot].getHeight() / 3, animations[slot].getWidth(), animations[slot].getHeight() / 3 * 2);
                }
                animations[slot].paint(g);
                textX -= animations[slot].getWidth();
            }

            g.setClip(0, 0, screenWidth, screenHeight);
            drawText(g, countText, textX, screenHeight - hudBar.getHeight() - lineHeight, true);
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

            Image tileImage = loadImage(IMAGE_IDS[(zone / 2) - 1]); // 타일 이미지 (바닥) 로딩
            // The foreground map has half as many columns, each twice as wide, so it covers the
            // same pixel area as backgroundLayer.
            tileMap = new TileMap(MAP_COLS / 2, mapRows, tileImage, null, tileWidth * 2, tileHeight, null);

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
                            tileMap.setCell(col + j, row - i, ((4 + type - (i * 3))) | getBlockFlags((byte) (4 + type - (i * 3))), 0);
                        }
                    }

                    // Progress runs from 40 toward 80 with integer maths. Example: blockCount 100,
                    // placed 50 gives 40 + 50*50/100 = 65. A blockCount of 0 throws, which is
                    // silently caught.
                    setProgress(Math.min((40 + 5000 / blockCount * placed / 100), 80));
                }
            }

            spawnMonsters();

            placeEnemies(MAP_COLS, mapRows);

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
        // Example: a centre cell of 4 gives zoneIndex 1.
        zoneIndex = (byte) ((centerCell >> 1) - 1);

        // The first region (rows of x0,y0,x1,y1,level) containing the centre sets the base
        // difficulty. Threshold pairs in difficultyThresholds can override it, and a 0 threshold ends the
        // list. The first threshold met wins, so pairs should be listed in descending order.
        for (int i = 0; i < difficultyRegions.length; i++) {
            if (centerCol < difficultyRegions[i][0] || centerCol > difficultyRegions[i][2] || centerRow < difficultyRegions[i][1] || centerRow > difficultyRegions[i][3]) {
                continue;
            }

            areaDifficulty = difficultyRegions[i][4];

            for (int j = 0; j < difficultyThresholds.length; j++) {
                if (difficultyThresholds[j][0] == i) {
                    for (int k = 1; k < difficultyThresholds[j].length - 1 && difficultyThresholds[j][k] != 0; k += 2) {
                        if (player.level >= difficultyThresholds[j][k]) {
                            areaDifficulty = difficultyThresholds[j][k + 1];
                            break;
                        }
                    }
                }
            }

            break;
        }

        areaDifficulty += player.difficultyBonus;
        // maxEnemies grows linearly up to difficulty 30, then caps at ENEMY_MAX, with a
        // minimum of 2. Example: 12 gives 12*10/30 = 4.
        maxEnemies = areaDifficulty <= 30 ? areaDifficulty * ENEMY_MAX / 30 : ENEMY_MAX;
        maxEnemies = maxEnemies < 2 ? 2 : maxEnemies;

        int spawnRange = areaDifficulty >> 2;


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
                            backgroundLayer.setCell(baseCol + dx, baseRow + dy, cell | getBackgroundBlockFlag((byte) cell), 0);
                        } else {
                            backgroundLayer.setCell(baseCol + dx, baseRow + dy, centerCell | getBackgroundBlockFlag((byte) centerCell), 0);
                        }
                    }
                }
            }
        }
    }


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
        int cols = townCols / 2;
        int rows = townRows;
        Image tileImage = loadImage(imageId);
        tileMap = new TileMap(cols, rows, houseTileImage, tileImage, 2 * tileWidth,
                tileHeight, null);

        merchant = null;
        Image merchantImage = loadImage(merchantImageId);
        Animation merchantAnim = new Animation(merchantImage, getInt(merchantFrameWidthId),
                getInt(merchantFrameHeightId));
        merchant = new ArmyState(this, 5, merchantAnim,
                townPixelWidth / 2 + 100, townPixelHeight / 2 + 250, null);
        addObject(merchant);

        // Fills the merchant's wares to their capacity. At difficulty 2 or higher each
        // item rolls difficulty/2 plus 0..difficulty-1, so difficulty 4 gives 2 to 5.
        for (int k = 0; k < merchant.wares.capacity(); k++) {
            Sprite spr = null;
            if (areaDifficulty >= 2) {
                spr = spawnItem(-1, (areaDifficulty >> 1) + DataReader.random(areaDifficulty), true);
            } else {
                spr = spawnItem(-1, 1 + DataReader.random(2), true);
            }
            merchant.wares.addElement(spr);
        }

        setProgress(50);
        int m = -1;
        // setProgress(40) follows setProgress(50), so the progress bar briefly moves backwards at
        // this point.
        setProgress(40);
        int n = 100;
        int objectTries = 100;
        int scRows = tileMap.getRowCount() / 4;
        int scCols = tileMap.getColumnCount() / 4;

        // try to place 2x4 tile structures on the map
        while (m < n) {
            m++;

            int rand1 = DataReader.random(scCols - 5);
            // Placement uses 4-tile steps starting at tile 8 on each axis. With 40 map columns,
            // scCols is 10, so placeX is one of 8, 12, 16, 20 or 24.
            int placeX = 2 * 4 + rand1 * 4;
            int rand2 = DataReader.random(scRows - 5);
            int placeY = 8 + rand2 * 4;
            byte houseRows = 4;
            byte houseCols = 2;

            if (!canPlace(backgroundLayer, tileMap, placeX, placeY, (byte) 0)) {
                continue;
            }

            currentLayer = 4;

            for (byte i = 0; i < houseRows; i = (byte) (i + 1)) {
                for (byte j = 0; j < houseCols; j = (byte) (j + 1)) {
                    // Tile ids run from 1 to 8, row by row, across the 2-wide, 4-high block. For
                    // row i = 2 and column j = 1 the id is 6.
                    byte idxTile = (byte) (j + 1 + houseCols * i);
                    int tileId = idxTile | getBlockFlags(idxTile);
                    tileMap.setCell(placeX + j, placeY + i, tileId, 0);
                }
            }

            // The progress value works out to 40 + 25 * m / 100 with n + objectTries = 200, so it never
            // passes 60 during this loop.
            setProgress(Math.min(40 + 50 * 100 / (n + objectTries) * m / 100, 60));
        }

        // The currentLayer set here only takes effect after structure placement has ended, which
        // always runs with currentLayer 4.
        if (chunk == 2) {
            currentLayer = 0;
        } else if (chunk == 4) {
            currentLayer = 1;
        } else if (chunk == 6) {
            currentLayer = 0;
        } else if (chunk == 8) {
            currentLayer = 2;
        } else if (chunk == 10) {
            currentLayer = 3;
        } else {
            currentLayer = -1;
        }

        // scatter two-tile-high objects of three kinds
        int objectTry = -1;
        while (objectTry < objectTries) {
            objectTry++;
            int objectRows = 2;
            int objectCols = 1;
            // Positions are kept at least 3 columns from the side edges and 5 rows from the top
            // and bottom edges, so the second tile at objectY - 1 always stays on the map.
            int objectX = DataReader.random(tileMap.getColumnCount() - 6);
            int objectY = DataReader.random(tileMap.getRowCount() - 10);
            objectX += 3;
            objectY += 5;

            int typeRand = DataReader.random(100);
            // A roll of 0-49 gives kind 0, 50-84 gives kind 1 and 85-99 gives kind 2, which is a
            // 50/35/15 percent split.
            byte objectKind = (byte) (typeRand >= 50 ? typeRand >= 85 ? 2 : 1
                    : 0);

            if (!canPlace(backgroundLayer, tileMap, objectX, objectY, objectKind)) {
                continue;
            }

            for (byte b1 = 0; b1 < objectRows; b1++) {
                for (byte b2 = 0; b2 < objectCols; b2++) {
                    // The lower tile at b1 = 0 has value 4 + kind. The upper tile one row above
                    // has value 1 + kind, so kind 2 produces tiles 6 and 3.
                    int val = 4 + objectKind - b1 * 3;
                    int tileVal = val | getBlockFlags((byte) val);
                    tileMap.setCell(objectX + b2, objectY - b1, tileVal, 1);
                }
            }

            // Both counters go into the formula, so the value climbs from about 50 towards the cap
            // of 80.
            setProgress(Math.min(40 + 50 * 100 / (n + objectTries) * (m + objectTry) / 100,
                    80));
        }

        currentTown = -1;
        // If (cellX, cellY) is not one of the 13 label positions, currentTown stays -1 and the
        // next line throws ArrayIndexOutOfBoundsException.
        for (int l = 0; l < 13; l++) {
            if (townCells[l][0] == cellX && townCells[l][1] == cellY) {
                currentTown = l;
                break;
            }
        }
        visitedTowns[currentTown] = true;

        // pick a random cell whose background value is even
        do {
            int col = 4 + DataReader.random(townCols / 2 - 8);
            int row = 4 + DataReader.random(townRows - 8);

            if (backgroundLayer.getCell(col, row) % 2 != 0) {
                continue;
            }

            waypointPos[currentTown][0] = col * tileWidth;
            waypointPos[currentTown][1] = row * tileHeight;
            break;
        } while (true);
        clearAt(waypointPos[currentTown][0], waypointPos[currentTown][1]);
        // The merchant stands clear of the houses too.
        clearAt(merchant.posX, merchant.posY);
    }

    public void enterCell(byte cellX, byte cellY, boolean intoDungeon) {
        setProgress(0);

        player.actors = null;
        player.atGoal = false;

        // Seeding with this cell's stored value makes the same cell regenerate with the same
        // layout each time it is entered.
        DataReader.setSeed(cellSeeds[cellY][cellX]);
        statusText = getString(646);
        setViewMode(32);
        setProgress(1);

        if (objectList != null) {
            objectList.removeAllElements();
        }
        // Items and shots of the cell left behind stay there.
        sprites.removeAllElements();
        entities = new Sprite[ENTITY_MAX];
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

        // Any positive layout flag is turned into 2. After that, intoDungeon forces 1, so the
        // switch only ever sees 0, 1 or 2.
        byte flag = levelLayout[cellY * 4 + 1][cellX * 4 + 1];
        if (flag >= 1) {
            flag = 2;
        }

        if (intoDungeon) {
            int dx = player.pixelX - spawnCol;
            int dy = player.pixelY - spawnRow;
            // The results of these abs calls are thrown away, so dx and dy have no effect.
            Math.abs(dx);
            Math.abs(dy);
            flag = 1;
        }

        currentTown = -1;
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
        if (flag == 2 && tileMap.getCell(player.cellPos[2], player.cellPos[3]) != 0) {
            byte oldVal = (byte) tileMap.getCell(player.cellPos[2], player.cellPos[3]);
            tileMap.setCell(player.cellPos[2], player.cellPos[3], 0, 0);
            if (oldVal > 3) {
                tileMap.setCell(player.cellPos[2], player.cellPos[3] - 1, 0, 0);
            } else {
                tileMap.setCell(player.cellPos[2], player.cellPos[3], 0, 0);
            }
        }

        setProgress(90);
        spawnEntities();

        if (gameMode != 1) {
            clearAt(player.pixelX, player.pixelY);
        }

        setProgress(100);
        loadingDone = true;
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
        String valueText = getString(textIndex);

        Object o3 = null;
        int cControl = 0;

        // the last text holds ';'-separated quest values
        try {
            for (int gl = 0; gl < 7; gl++) {
                int value = Integer.parseInt(valueText.substring(0, valueText.indexOf(";")));
                if (gl == 2 || gl == 3) {
                    // Values 2 and 3 are cell quarters, which are turned into pixels with jitter
                    // added. With MAP_COLS 100 and tileWidth 32, a value of 1 gives 800 plus
                    // 0..349.
                    value = MAP_COLS / 4 * value * tileWidth
                            + DataReader.random(MAP_COLS / 4 * (tileWidth / 2) - 50);
                }
                goalValues[gl] = value;
                valueText = valueText.substring(valueText.indexOf(";") + 1, valueText.length());
            }

            int flag = Integer.parseInt(valueText.substring(0, valueText.indexOf(";")));
            player.hasTarget = (flag == 1);
            valueText = valueText.substring(valueText.indexOf(";") + 1, valueText.length());

            int kind = Integer.parseInt(valueText.substring(0, valueText.indexOf(";")));
            player.actorKind = kind;
            valueText = valueText.substring(valueText.indexOf(";") + 1, valueText.length());
        } catch (StringIndexOutOfBoundsException sie) {
            showScreen(new Alert(new StringBuffer().append("STRING ERROR in loadHauptQuest")
                    .append(sie).toString()));
        }

        if (player.hasTarget) {
            entranceCellX = goalValues[0];
            entranceCellY = goalValues[1];
            entranceX = goalValues[2];
            entranceY = goalValues[3];
        }

        switch (goalValues[4]) {
            case 0:
                if (valueText != null) {
                    // Whatever text is left after the last ';' must be an integer. The null branch
                    // is never taken because substring never returns null.
                    int goalCount = Integer.parseInt(valueText);
                    player.goalCount = goalCount;
                } else {
                    player.goalCount = -1;
                }
                player.progress = 0;
                break;
            case 3:
                if (valueText != null) {
                    int goalCount = Integer.parseInt(valueText);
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
            clearAt(player.goalValues[2], player.goalValues[3]);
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
                dist = tileMap.getCellWidth();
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

                    for (int j = 0; player.actors != null && j < player.actors.length; j++) {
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
            // The script is not advanced while freePlay is set.
            if (!freePlay) {
                advanceScript();
            }
        }
    }

    public void checkAreaExit() {
        if (leavePromptArmed) {
            leavePromptSuppressed = false;
        }

        switch (gameMode) {
            case 0:
            case 2:
                maxCellX = (tileMap.getColumnCount() - 1) - 1;
                maxCellY = tileMap.getRowCount() - 2 - 1;

                // leavePromptArmed is set once the player has been inside the bounds and away from
                // the entrance. A prompt fires only then, which stops it firing again straight after
                // arrival.
                if ((player.cellPos[2] < 1 || player.cellPos[3] < 1
                        || player.cellPos[2] > maxCellX || player.cellPos[3] > maxCellY)
                        && leavePromptArmed && !leavePromptSuppressed) {
                    screenState = 1;
                    message = getString(645);
                    layoutFlashMessage();
                    answerIndex = 0;
                    flashState = 1;
                    leavePromptArmed = false;
                    leaveAsked = true;
                    dungeonEntryPending = false;

                    break;
                }

                if (Math.abs(player.cellX - player.goalValues[0]) == 0
                        && Math.abs(player.cellY - player.goalValues[1]) == 0
                        && Math.abs(player.pixelX - entranceX) < 15
                        && Math.abs(player.pixelY - entranceY) < 15 && leavePromptArmed
                        && !leavePromptSuppressed) {
                    screenState = 1;
                    message = getString(645);
                    layoutFlashMessage();
                    dirty3 = true;
                    flashState = 1;
                    leavePromptArmed = false;
                    leaveAsked = true;
                    // dungeonEntryPending tells leaveArea to re-enter the current cell with
                    // intoDungeon instead of moving to a neighbouring cell.
                    dungeonEntryPending = true;

                    break;
                }

                if (!leavePromptArmed) {
                    leavePromptArmed = player.cellPos[2] >= 1
                            && player.cellPos[3] >= 1
                            && player.cellPos[2] <= maxCellX
                            && player.cellPos[3] <= maxCellY
                            && (Math.abs(player.pixelX - entranceX) > 15 || Math
                                    .abs(player.pixelY - entranceY) > 15);
                }

                break;
            case 1:
                int offsetX = spawnCol * tileWidth;
                int offsetY = spawnRow * tileHeight;

                if (Math.abs(player.pixelX - offsetX) < 40
                        && Math.abs(player.pixelY - offsetY) < 40 && leavePromptArmed
                        && !leavePromptSuppressed) {
                    screenState = 1;
                    message = getString(645);
                    layoutFlashMessage();
                    dirty3 = true;
                    flashState = 1;
                    leavePromptArmed = false;
                    leaveAsked = true;
                    break;
                }

                if (!leavePromptArmed) {
                    // The flag is armed only once the player is more than 50 pixels from the spawn
                    // point on both axes.
                    leavePromptArmed = Math.abs(player.pixelX - offsetX) > 50
                            && Math.abs(player.pixelY - offsetY) > 50;
                }
                break;
        }
    }

    public void leaveArea(int x, int y) {
        // The cell change only goes ahead when answerIndex is 0. Otherwise the request is cancelled
        // and the flags are reset.
        if (answerIndex == 0) {
            leavePromptArmed = false;
            leaveAsked = false;
            leavePromptSuppressed = true;
        } else {
            leavePromptArmed = false;
            leaveAsked = false;
            leavePromptSuppressed = true;
            return;
        }

        while (sprites.size() > 0) {
            sprites.removeElementAt(0);
        }

        while (enemies.size() > 0) {
            enemies.removeElementAt(0);
        }

        boolean intoDungeon = false;

        int endLimitY = (backgroundLayer.getRowCount() - 1) * tileHeight;
        int endLimitX = (backgroundLayer.getColumnCount() - 1) * tileWidth;

        switch (gameMode) {
            case 0:
            case 2:
                if (dungeonEntryPending) {
                    intoDungeon = true;
                    dungeonEntryPending = false;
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
                // cell given by entranceCellX and entranceCellY.
                int startX = entranceX + 33;
                int startY = entranceY + 33;

                player.pixelX = startX;
                player.pixelY = startY;
                player.cellX = (byte) entranceCellX;
                player.cellY = (byte) entranceCellY;
                break;
        }

        enterCell(player.cellX, player.cellY, intoDungeon);
    }

    public void createArts(GameSession session) {
        if (session.slots == null) {
            session.slots = new GameMidlet[6];
        }

        GameMidlet[] arts = session.slots;

        // This condition can never be true. Mode values outside 0-2 fall through to the last
        // branch.
        if (session.heroClass < 0 && session.heroClass > 2) {
            session.heroClass = 0;
        }

        if (session.heroClass == 0) {
            arts[0] = new GameMidlet((byte) 0, this);
            arts[1] = new GameMidlet((byte) 1, this);
            arts[2] = new GameMidlet((byte) 2, this);
            arts[3] = new GameMidlet((byte) 3, this);
            arts[4] = new GameMidlet((byte) 4, this);
            arts[5] = new GameMidlet((byte) 5, this);
        } else if (session.heroClass == 1) {
            arts[0] = new GameMidlet((byte) 11, this);
            arts[1] = new GameMidlet((byte) 7, this);
            arts[2] = new GameMidlet((byte) 6, this);
            arts[3] = new GameMidlet((byte) 8, this);
            arts[4] = new GameMidlet((byte) 9, this);
            arts[5] = new GameMidlet((byte) 10, this);
        } else {
            arts[0] = new GameMidlet((byte) 11, this);
            arts[1] = new GameMidlet((byte) 0, this);
            arts[2] = new GameMidlet((byte) 6, this);
            arts[3] = new GameMidlet((byte) 2, this);
            arts[4] = new GameMidlet((byte) 8, this);
            arts[5] = new GameMidlet((byte) 5, this);
        }
    }

    public void resetGame(boolean newHero) {
        if (newHero) {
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
        // cellSeeds has 10 rows and 12 columns and is indexed as [cellY][cellX].
        cellSeeds = new byte[rand2][rand1];

        if (newHero) {
            for (int i = 0; i < pendingHints.length; i++) {
                pendingHints[i] = true;
            }
        }

        // one random seed per map cell
        for (int i = 0; i < cellSeeds.length; i++) {
            for (int j = 0; j < cellSeeds[0].length; j++) {
                // nextInt(seed) needs a positive bound. seed comes from the clock cast to int and
                // may be negative or zero.
                cellSeeds[i][j] = (byte) DataReader.random(seed);
            }
        }

        if (newHero) {
            firstPlayTick = true;
            loadPending = true;
            classChoicePending = true;
            // Nothing of the last game's end, free play or open question carries into a new one.
            gameEndPending = false;
            freePlay = false;
            message = "";
            leaveAsked = false;
            menuOpen = false;
        } else {
            firstPlayTick = true;
            loadPending = true;
            gameEndPending = false;
            freePlay = false;
            saveGame(false);
        }

        for (int k = 0; k < 13; k++) {
            visitedTowns[k] = false;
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

        int goalX = player.goalValues[2];
        int goalY = player.goalValues[3];
        if (gameMode == 1) {
            goalX = exitCellX * tileWidth;
            goalY = exitCellY * tileHeight;
        }

        switch (player.goalValues[4]) {
            case 1:
                player.marker = spawnItem(-1, areaDifficulty, false);
                player.marker.x = goalX;
                player.marker.y = goalY;
                sprites.addElement(player.marker);
                break;
            case 2:
                removeObject(player.extraActor);
                player.extraActor = new ArmyState(this, player.actorKind, goalX, goalY);
                addObject(player.extraActor);
                break;
            case 3:
                // goalCount must be zero or more. A value of -1 would make this array allocation
                // throw.
                player.actors = new ArmyState[player.goalCount];
                DataReader.setSeed(System.currentTimeMillis());

                for (int n = 0; n < player.actors.length; n++) {
                    ArmyState npc = null;
                    if (areaDifficulty > 2) {
                        // Above difficulty 2, the first actor is created two levels stronger than
                        // the rest.
                        npc = spawnMonster(player.actorKind, n == 0 ? areaDifficulty + 2
                                : areaDifficulty, null, false);
                    } else {
                        npc = spawnMonster(player.actorKind, areaDifficulty, null, false);
                    }

                    // retry until the actor is not too close to an already placed one
                    boolean valid = false;
                    while (!valid) {
                        int range = 100;
                        npc.posX = goalX + DataReader.random(range);
                        npc.posY = goalY + DataReader.random(range);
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

                    clearAt(npc.posX, npc.posY);
                    npc.placed = true;
                    npc.solid = true;
                    npc.mode = -1;
                    npc.cell = computeTileOffsets(npc.posX, npc.posY, false, npc.animation);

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
                    npc.rivals.removeAllElements();
                    player.addActor(npc);

                    int w = 0;
                    while (w < enemies.size()) {
                        if (v != w) {
                            ArmyState other = (ArmyState) enemies.elementAt(w);
                            npc.addRival(other);
                        }
                        w++;
                    }
                    v++;
                }
                break;
        }
    }

    /** Paints the splash while it runs, else the current game screen, and any message over it. */
    public void renderState(Graphics g) {
        if (currentState == 7) {
            paintSplash(g);
            return;
        }
        frameCounter++;
        switch (screenState) {
            case 4:
            case 29:
                if (screenId == 7) {
                    paintGrid(g);
                } else {
                    drawItemGrid(g, player.inventory, false);
                }
                break;
            case 16:
                paintMap(g);
                break;
            case 26:
                drawMerchantScreen(g);
                break;
            case 27:
                drawOptionMenu(g);
                break;
            case 28:
                paintList(g);
                break;
            case 30:
                drawQuestLog(g);
                break;
            case 32:
                drawLoadingScreen(g);
                break;
            default:
                // Screens 0, 1 and 33 show the world under their box or popup.
                paintWorld(g);
                if (screenState == 33) {
                    drawTravelMenu(g);
                } else if (menuOpen) {
                    drawMenu(g);
                }
                break;
        }
        if (message != "") {
            paintMessage(g);
        }
    }

    /** The tile layers, the items on the ground, the objects in depth order, the effects and the HUD. */
    private void paintWorld(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        backgroundLayer.setPosition(-cameraX, -cameraY);
        backgroundLayer.paint(g);
        tileMap.setPosition(-cameraX, -cameraY);
        tileMap.paint(g);
        // A town's waypoint, where the action key opens the list of visited towns.
        if (gameMode == 0 && currentTown >= 0) {
            g.drawImage(waypointImage, waypointPos[currentTown][0] - cameraX, waypointPos[currentTown][1] - cameraY,
                    Graphics.HCENTER | Graphics.VCENTER);
        }
        for (int i = 0; i < sprites.size(); i++) {
            Sprite item = (Sprite) sprites.elementAt(i);
            item.draw(g, item.x - cameraX, item.y - cameraY, Graphics.HCENTER | Graphics.BOTTOM, false);
        }
        for (int i = 0; i < objectList.size(); i++) {
            Object object = objectList.elementAt(i);
            if (object instanceof Sprite) {
                Sprite item = (Sprite) object;
                item.draw(g, item.x - cameraX, item.y - cameraY, Graphics.HCENTER | Graphics.BOTTOM, false);
            } else if (object instanceof ArmyState) {
                ((ArmyState) object).draw(g);
            } else {
                ((GameSession) object).paint(g);
            }
        }
        for (int i = 0; i < particleCount; i++) {
            int size = 4 + particleAge[i] / 2;
            g.setColor(particleKind[i] == 7 ? 0xFF4040 : particleKind[i] == 8 ? 0x4080FF : 0x40FF40);
            g.fillArc(particleX[i] - cameraX - size / 2, particleY[i] - cameraY - size / 2, size, size, 0, 360);
        }
        int hudTop = screenHeight - hudBar.getHeight();
        g.drawImage(hudBar, 0, hudTop, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xC00000);
        g.fillRect(4, hudTop + 4, 60 * Math.max(player.energy, 0) / player.maxEnergy, 6);
        g.setColor(0xFFFF80);
        drawText(g, getString(1046) + " " + player.gold, 70, hudTop + 2, true);
        paintKillsLeft(g);
    }

    /** The message box: its lines from flashScroll, the scroll bar, and a question's two answers. */
    private void paintMessage(Graphics g) {
        int edge = frameImages[FRAME_LEFT].getHeight();
        int rows = Math.min(flashLines.size(), visibleRows);
        int height = rows * messageLineHeight + 2 * edge;
        int top = (screenHeight - height) / 2;
        g.setColor(readInt(1012));
        g.fillRect(messageBoxX, top, messageBoxWidth, height);
        drawFrame(g, messageBoxX, top, messageBoxX + messageBoxWidth, top + height, messageBoxWidth / frameImages[FRAME_TOP].getWidth(), height / edge);
        g.setColor(readInt(1000));
        for (int i = 0; i < rows && flashScroll + i < flashLines.size(); i++) {
            drawText(g, (String) flashLines.elementAt(flashScroll + i), messageBoxX + 10, top + edge + i * messageLineHeight, true);
        }
        drawScrollBar(g, messageBoxX + messageBoxWidth - edge - 4, top + edge, flashScroll, visibleRows, flashLines.size(), rows * messageLineHeight);
        if (flashState == 1) {
            drawYesNoChoice(g);
        }
    }

    /**
     * Draws text from its top-left corner: with the bitmap font, as measureText measures it, when
     * the font is on and bitmap is set, else with font.
     */
    public void drawText(Graphics g, String text, int x, int y, boolean bitmap) {
        if (!useBitmapFont || !bitmap) {
            g.setFont(font);
            g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        String caps = text.toUpperCase();
        for (int i = 0; i < caps.length(); i++) {
            int glyph = charset.indexOf(caps.charAt(i));
            if (glyph >= 0) {
                g.clipRect(x, y, glyphWidth, lineHeight);
                g.drawImage(fontImage, x - glyph * glyphWidth, y, Graphics.TOP | Graphics.LEFT);
                g.setClip(clipX, clipY, clipW, clipH);
            }
            x += charWidth(caps.charAt(i));
        }
    }

    /** drawText cut off at width pixels from x. */
    public void drawTextClipped(Graphics g, String text, int x, int y, boolean bitmap, int width) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, y, width, Math.max(lineHeight, font.getHeight()));
        drawText(g, text, x, y, bitmap);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Borders the rectangle with the frame pieces: corners 0 to 3 (top left, top right, bottom left,
     * bottom right), then the top, bottom, left and right edges 4 to 7, cellsX and cellsY pieces long.
     */
    public void drawFrame(Graphics g, int x1, int y1, int x2, int y2, int cellsX, int cellsY) {
        int w = frameImages[FRAME_TOP].getWidth();
        int h = frameImages[FRAME_LEFT].getHeight();
        for (int i = 1; i < cellsX - 1; i++) {
            g.drawImage(frameImages[FRAME_TOP], x1 + i * w, y1, Graphics.TOP | Graphics.LEFT);
            g.drawImage(frameImages[FRAME_BOTTOM], x1 + i * w, y2, Graphics.BOTTOM | Graphics.LEFT);
        }
        for (int i = 1; i < cellsY - 1; i++) {
            g.drawImage(frameImages[FRAME_LEFT], x1, y1 + i * h, Graphics.TOP | Graphics.LEFT);
            g.drawImage(frameImages[FRAME_RIGHT], x2, y1 + i * h, Graphics.TOP | Graphics.RIGHT);
        }
        g.drawImage(frameImages[0], x1, y1, Graphics.TOP | Graphics.LEFT);
        g.drawImage(frameImages[1], x2, y1, Graphics.TOP | Graphics.RIGHT);
        g.drawImage(frameImages[2], x1, y2, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(frameImages[3], x2, y2, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /** A question's two answers under its box; answerIndex is the one chosen. */
    public void drawChoiceBox(Graphics g, String first, String second) {
        String[] answers = {first, second};
        int y = screenHeight - 3 * lineHeight;
        for (int i = 0; i < answers.length; i++) {
            int width = measureText(answers[i]);
            int x = screenWidth * (1 + 2 * i) / 4 - width / 2;
            g.setColor(readInt(1012));
            g.fillRect(x - 4, y - 2, width + 8, lineHeight + 4);
            g.setColor(readInt(1000));
            if (i == answerIndex) {
                drawLabelWithArrows(g, answers[i], x, y, true);
            }
            drawText(g, answers[i], x, y, true);
        }
    }

    public int sign(int value) {
        return value > 0 ? 1 : value < 0 ? -1 : 0;
    }

    /** The life that decides where the game loop goes on a pause. */
    public int getHeroHealth() {
        return player.energy;
    }

    /** Leaving from the main list keeps a running game in the save. */
    public void applyOption(boolean showProgress) {
        if (resumable) {
            saveGame(showProgress);
        }
    }

    /** Objects are drawn from the top of the world down, by the row of their feet. */
    public int depthOf(Object object) {
        if (object instanceof ArmyState) {
            return ((ArmyState) object).posY;
        }
        if (object instanceof Sprite) {
            return ((Sprite) object).y;
        }
        return ((GameSession) object).pixelY;
    }

    /** The hero picks up the items he stands on while his bag has room. */
    public void collectItems() {
        for (int i = 0; i < entities.length; i++) {
            Sprite item = entities[i];
            if (item != null && item.kind > 0 && isWithin(item.x, item.y, proximity)
                    && player.inventory.size() < GameSession.maxItems) {
                entities[i] = null;
                removeObject(item);
                player.inventory.addElement(item);
            }
        }
        for (int i = sprites.size() - 1; i >= 0; i--) {
            Sprite item = (Sprite) sprites.elementAt(i);
            if (isWithin(item.x, item.y, proximity) && player.inventory.size() < GameSession.maxItems) {
                sprites.removeElementAt(i);
                player.inventory.addElement(item);
            }
        }
    }

    /** A quest reward lies on the ground of its cell. */
    public void addSprite2(Sprite sprite) {
        sprites.addElement(sprite);
    }

    /** Puts the slot sprites among the objects that are drawn. */
    public void refreshSprites() {
        for (int i = 0; i < entities.length; i++) {
            if (entities[i] != null) {
                addObject(entities[i]);
            }
        }
    }

    /** Puts each monster on a free spot of the cols x rows tile map, out of the hero's sight. */
    public void placeEnemies(int cols, int rows) {
        for (int i = 0; i < enemies.size(); i++) {
            ArmyState monster = (ArmyState) enemies.elementAt(i);
            do {
                monster.posX = tileWidth * (2 + DataReader.random(cols - 4));
                monster.posY = tileHeight * (2 + DataReader.random(rows - 4));
            } while (isBlocked(monster.posX, monster.posY) || isNear(monster.posX, monster.posY, 0));
        }
    }

    /** Starts an effect of kind 7 (spark), 8 (splash) or 11 (heal) at a world point. */
    public void spawnEffect(int x, int y, int kind) {
        if (particleCount < particleX.length) {
            particleX[particleCount] = (short) x;
            particleY[particleCount] = (short) y;
            particleKind[particleCount] = (byte) kind;
            particleAge[particleCount] = 0;
            particleCount++;
        }
    }

    /** Effects rise a pixel a tick and end after lifeLimit ticks. */
    public void updateParticles(long dt) {
        for (int i = particleCount - 1; i >= 0; i--) {
            particleY[i]--;
            if (++particleAge[i] > lifeLimit) {
                particleCount--;
                particleX[i] = particleX[particleCount];
                particleY[i] = particleY[particleCount];
                particleKind[i] = particleKind[particleCount];
                particleAge[i] = particleAge[particleCount];
            }
        }
    }

    /**
     * Reads the game's tables: the regions of difficulty (x0, y0, x1, y1, level in the layout), the
     * difficulty thresholds of each region, the weapon stat rows, and the tiles that block on each
     * tile layer (an id blocks near the top of its row, a negative id over the whole cell).
     */
    public void loadTables() {
        difficultyRegions = readTable(218);
        difficultyThresholds = readTable(219);
        weaponStats = readTable(220);
        layerTiles = readTable(221);
    }

    /** Reads "/_HEX.txt": a row a line, its values separated by ';'. */
    private byte[][] readTable(int id) {
        String text = new String(DataReader.readFile("/_" + Integer.toHexString(id).toUpperCase() + ".txt")).trim();
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            end = end == -1 ? text.length() : end;
            lines.addElement(text.substring(start, end).trim());
            start = end + 1;
        }
        byte[][] table = new byte[lines.size()][];
        for (int i = 0; i < table.length; i++) {
            parseBuffer = (String) lines.elementAt(i);
            int values = 1;
            for (int j = parseBuffer.indexOf(';'); j >= 0; j = parseBuffer.indexOf(';', j + 1)) {
                values++;
            }
            table[i] = new byte[values];
            for (int j = 0; j < table[i].length; j++) {
                table[i][j] = (byte) parseNextInt();
            }
        }
        return table;
    }

    /**
     * Lays out the dungeon's maze in map: a border, wall runs on an 8-tile grid, markers that the
     * path from the exit to the spawn passes through, broken walls, crates, and then the blocking
     * flags of the maze's tiles (tile layer 5).
     */
    public void generateMaze(TileMap map) {
        buildBorder(map);
        for (int y = 8; y < mapRows - 1; y += 8) {
            for (int x = 1; x < MAP_COLS - 1; x += 8) {
                if (DataReader.random(100) < 60) {
                    for (int i = 0; i < 8 && x + i < MAP_COLS - 1; i++) {
                        map.setCell(x + i, y, 1, 0);
                    }
                }
            }
        }
        for (int x = 8; x < MAP_COLS - 1; x += 8) {
            for (int y = 1; y < mapRows - 1; y += 8) {
                if (DataReader.random(100) < 60) {
                    for (int i = 0; i < 8 && y + i < mapRows - 1; i++) {
                        map.setCell(x, y + i, 2, 0);
                    }
                }
            }
        }
        for (int n = 0; n < 20; n++) {
            map.setCell(1 + DataReader.random(MAP_COLS - 2), 1 + DataReader.random(mapRows - 2), 29, 0);
        }
        // The spawn lies in the top-left quarter and the exit in the bottom-right one, off the grid lines.
        spawnCol = 2 + 8 * DataReader.random(MAP_COLS / 16) + 2;
        spawnRow = 2 + 8 * DataReader.random(mapRows / 16) + 2;
        exitCellX = MAP_COLS / 2 + 8 * DataReader.random(MAP_COLS / 16) + 4;
        exitCellY = mapRows / 2 + 8 * DataReader.random(mapRows / 16) + 4;
        map.setCell(spawnCol, spawnRow, 0, 0);
        map.setCell(exitCellX, exitCellY, 0, 0);
        carvePath(map);
        breakRandomWalls(map);
        joinWalls(map);
        scatterTiles(map);
        map.setCell(spawnCol, spawnRow, 0, 0);
        currentLayer = 5;
        for (int y = 0; y < mapRows; y++) {
            for (int x = 0; x < MAP_COLS; x++) {
                byte tile = (byte) map.getCell(x, y);
                map.setCell(x, y, tile | getBlockFlags(tile), 0);
            }
        }
    }
}
