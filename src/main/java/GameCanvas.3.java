import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements PlayerListener, Runnable, CommandListener {

    /** Reference to the parent MIDlet. */
    public GameMidlet midlet;

    public short[] shortTable;

    private boolean loaded;

    public byte[] rawData;

    public boolean dirty2;

    /** State started by the back command. */
    int menuIndex = 7;

    boolean resumable;

    boolean ready = true;

    boolean ended;

    /** Main menu entry shown when not -1. */
    protected int continueIndex = -1;

    /** Main menu entry shown when not -1. */
    protected int cursorY2 = -1;

    /** Main menu entry shown when not -1. */
    protected int loadIndex = -1;

    /** Main menu entry shown when not -1. */
    protected int optionsIndex = -1;

    /** Extra entries appended to the option list. */
    protected String[] bonusNames;

    /** The option flags. */
    protected boolean[] flags;

    /** Key state bits while the user holds keys. */
    protected long keyState;

    int bsCounter;

    /** Main menu labels, compared by identity when selected. */
    String mainListLabel;
    String currentSound;
    String menuItem2;
    String mapName;
    String aboutLabel;
    String menuItem5;
    String exitLabel;

    /** The command used for selecting items. */
    public Command okCommand;

    /** The command used as 'back'. */
    public Command backCommand2;

    /** The 'About' screen form. */
    Form aboutForm;

    /** The option list. */
    List listView;

    /** How OK and Back are surfaced. */
    int commandMode;

    /** The main application list. */
    public List currentList;

    Image[] icons;

    private Thread secondaryThreadUnused;

    Thread secondaryThread;

    int state2;

    public static byte TILE_EMPTY = 1;
    public static byte SIDE_IMAGE = 3;
    public static byte iconEdge = 3;

    public boolean flagB = false;

    public boolean flagD = false;

    public GameSession player;
    public byte gameMode = 2;
    public int difficulty3 = 1;

    public byte currentLayer = -1;

    public byte[][] layerTiles = null;

    /** Current screen. */
    public int screenState = 32;

    /** The current frame time. */
    public long lastTime = 0L;
    /** The status text. */
    public String statusText = "";
    public boolean active2 = true;

    /** Indicates if we're on the back button. */
    public boolean cursorAtBack = false;

    public ArmyState army = null;

    public byte[][] levelLayout = null;

    public byte[][] savedMap = null;

    /** The selected entry on the current page. */
    public byte cursor = 0;

    /** The current page. */
    public byte screenId = 1;

    public TileMap tileMap = null;

    public boolean[] achievements = new boolean[12];

    /** Current map width/height in tiles. */
    public static int MAP_COLS = 100;
    public static int mapRows = 100;
    /** Viewport size in tiles. */
    public static int viewCols = 80;
    public static int viewRows = 80;
    /** Tile pixel size. */
    public static int tileWidth = 32;
    public static int tileHeight = 32;

    public boolean[] cellFlags = new boolean[13];

    public static byte initCellY = 6;

    /** Loading progress in percent. */
    public int comboCount = 0;

    boolean flagL = false;

    boolean flagY = false;

    boolean flagK = false;

    boolean allUnlocked = false;

    /** Recent key sequence used by the cheat detector (4 bits per key). */
    long keyHistory = 0L;

    /** Pending message text. */
    public String message = "";

    public int flashState = 0;

    /** Set once a save with progress display has finished. */
    public boolean saveComplete = false;

    /** Creates the option list if needed and shows it. */
    public void buildMainMenu() {
        // The list is built only once, so later changes to the entry indices or bonus names do not
        // show; the flags are reapplied every time it is shown.
        if (listView == null) {
            listView = new List(midlet.getLabel(19), List.IMPLICIT);
            if (continueIndex != -1) {
                listView.append(midlet.getLabel(3), null);
            }
            if (cursorY2 != -1) {
                listView.append(midlet.getLabel(4), null);
            }
            if (loadIndex != -1) {
                listView.append(midlet.getLabel(5), null);
            }
            if (optionsIndex != -1) {
                listView.append(midlet.getLabel(6), null);
            }
            if (bonusNames != null) {
                for (int i = 0; i < bonusNames.length; i++) {
                    listView.append(bonusNames[i], null);
                }
            }
            listView.setCommandListener(this);
            // OK is added for any positive mode; Back only for modes -1 and 2.
            if (commandMode > 0) {
                listView.addCommand(okCommand);
            }
            if (commandMode == -1 || commandMode == 2) {
                listView.addCommand(backCommand2);
            }
        }
        setFlags(flags);
        showScreen(listView);
    }

    /**
     * Updates the checkbox state for an item.
     * @param index item index
     * @param checked new state
     */
    public void refreshListItem(int index, boolean checked) {
        setFlag(index, checked);
        if (listView != null) {
            String selected = listView.getString(index);
            // Icon 6 marks a checked item and icon 5 an unchecked one; the label text is kept.
            listView.set(index, selected, checked ? icons[6] : icons[5]);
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
    public void commandAction2(Command cmd, Displayable disp) {
        onCommand(cmd, disp);
        // Back switches to the state held in menuIndex, on a separate thread.
        if (cmd == backCommand2) {
            runInThread(menuIndex);
        } else if (cmd == okCommand) {
            // OK on the About form starts a new game and overwrites any save before switching
            // state.
            if (disp == aboutForm) {
                initNewGame();
                runInThread(2);
            } else {
                changeState(1);
            }
        }
        if (disp == listView && cmd == List.SELECT_COMMAND) {
            // toggle the selected option
            int index = listView.getSelectedIndex();
            // Selecting an option flips its stored flag and its icon together.
            refreshListItem(index, !getFlag(index));
        } else if (disp == currentList) {
            String text = currentList.getString(currentList.getSelectedIndex());
            // Labels are compared with ==, so a match needs the very String instances that were
            // appended to the list, not equal text.
            if (text == mainListLabel) {
                runInThread(2);
            } else if (text == currentSound) {
                // Back from the form shown here then leads to state 1.
                menuIndex = 1;
                showScreen(aboutForm);
            } else if (text == menuItem2) {
                runInThread(4);
            } else if (text == aboutLabel) {
                runInThread(3);
            } else if (text == mapName) {
                runInThread(5);
            } else if (text == menuItem5) {
                changeState(6);
            } else if (text == exitLabel) {
                midlet.destroyApp(true);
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
        state2 = state;
        // Each call starts a new thread; state2 is shared, so a second call before the first
        // thread reads it replaces the target state.
        secondaryThread = new Thread(this);
        secondaryThread.start();
    }

    public void run() {
        // The same Runnable serves the main loop and short state changes, so the thread's identity
        // decides which one this call runs.
        if (Thread.currentThread() == secondaryThread) {
            changeState(state2);
        } else {
            runThread();
        }
    }

    public void readState(GameMidlet source) throws IOException {
        loadMenu(source);
    }

    public void onMessage(String msg) {}

    public void readStateAgain(GameMidlet source) throws IOException {
        readState(source);
    }

    /** @return whether the save record store exists */
    public boolean hasSavedGame() {
        try {
            // The store is opened without creating it, so a missing store yields false through the
            // exception path.
            if (RecordStore.openRecordStore("SacredSavedGameData3", false) == null) {
                return false;
            }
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
                    for (int i = 0; i < 13; i++) {
                        cellFlags[i] = stream.readBoolean();
                    }
                    for (int i = 0; i < achievements.length; i++) {
                        achievements[i] = stream.readBoolean();
                    }
                    int columns = 12;
                    int rows = 10;
                    savedMap = new byte[rows][columns];
                    savedMap = new byte[rows][columns];
                    for (int row = 0; row < savedMap.length; row++) {
                        for (int column = 0; column < savedMap[0].length; column++) {
                            savedMap[row][column] = stream.readByte();
                        }
                    }
                    difficulty3 = stream.readByte();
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
        spawnItem(player.spawnType, player.spawnLevel, false);
    }

    /**
     * Writes the game to the record store.
     * @param showProgress whether to show the saving screen and its progress
     */
    public void saveGame(boolean showProgress) {
        try {
            if (showProgress) {
                statusText = getText(646);
                // The progress screen is shown before the store is opened so the user sees the
                // save start.
                switchScreen(32);
                setProgress(1);
            }
            RecordStore store = RecordStore.openRecordStore("SacredSavedGameData3", true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(stream);
            int written = 0;
            if (showProgress) {
                setProgress(5);
            }
            // The save layout must mirror loadGame exactly: 13 cell flags, the achievement flags,
            // the map bytes row by row, the difficulty byte, then the player data.
            for (int i = 0; i < 13; i++) {
                output.writeBoolean(cellFlags[i]);
                written++;
            }
            if (showProgress) {
                setProgress(10);
            }
            for (int i = 0; i < achievements.length; i++) {
                output.writeBoolean(achievements[i]);
                written++;
            }
            if (showProgress) {
                setProgress(20);
            }
            // The loader always reads back a 10 by 12 map, 120 bytes, so savedMap must be non-null
            // and have that shape here or the fields after it shift.
            for (int row = 0; row < savedMap.length; row++) {
                for (int column = 0; column < savedMap[0].length; column++) {
                    output.writeByte(savedMap[row][column]);
                    written++;
                }
            }
            if (showProgress) {
                setProgress(30);
            }
            output.writeByte(difficulty3);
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
                saveComplete = true;
            }
        } catch (Exception ex) {}
    }

    public void loadLevel() throws IOException {
        // Memory is reclaimed before the large layout buffer is allocated.
        System.gc();
        setProgress(10);
        // The buffer is sized before loading, and the map data is read into it in place.
        levelLayout = new byte[40][48];
        setProgress(12);
        loadMapData((byte) 2, 214, levelLayout);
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
        int cols = MAP_COLS;
        int rows = mapRows;
        switch (gameMode) {
            case 0:
                {
                    int visibleCols = viewCols;
                    int visibleRows = viewRows;
                }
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
            if (x + 1 < tileMap.width && tileMap.getCell(x + 1, y) != 0) {
                floodClear(x + 1, y);
            }
            if (x - 1 >= 0 && tileMap.getCell(x - 1, y) != 0) {
                floodClear(x - 1, y);
            }
            if (y + 1 < tileMap.height && tileMap.getCell(x, y + 1) != 0) {
                floodClear(x, y + 1);
            }
            if (y - 1 >= 0 && tileMap.getCell(x, y - 1) != 0) {
                floodClear(x, y - 1);
            }
        }
    }

    /** @return the transform of a tile listed in the current layer, 0 if it is not listed */
    public byte getTransform(byte id) {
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

    public byte getMirror(byte value) {
        // Any odd value, negative ones included, gives 128, which the byte cast turns into -128.
        return (byte) (value % 2 == 0 ? 0 : 128);
    }

    /** Checks the two cells above a position on both maps. */
    public boolean canPlace(TileMap ground, TileMap objects, int x, int y, byte kind) {
        byte offset = 0;
        boolean free;
        byte left;
        byte right;
        for (free = true; free && offset < 2; free = (byte) objects.getCell(x, y - offset) == 0 && left % 2 == 0
                && left != 0 && left <= 10 && right % 2 == 0 && right != 0 && right <= 10, offset++) {
            left = (byte) ground.getCell(x * 2, y - offset);
            int step = 0;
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
        int start = 0;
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
        if (this.comboCount < 100 && value <= 100 && value > this.comboCount) {
            this.comboCount = value;
        }
        refresh();
    }

    /**
     * Records a key press and checks the cheat codes.
     * @param keyCode the key bits
     */
    public void processKey(long keyCode) {
        long translated = -1L;
        // The first set bit in this order wins when several keys are held.
        if ((keyCode & 0x20L) != 0L) {
            translated = 5L;
        } else if ((keyCode & 0x20L) != 0L) {
            translated = 5L;
        } else if ((keyCode & 2L) != 0L) {
            translated = 1L;
        } else if ((keyCode & 4L) != 0L) {
            translated = 2L;
        } else if ((keyCode & 8L) != 0L) {
            translated = 3L;
        } else if ((keyCode & 0x10L) != 0L) {
            translated = 4L;
        } else if ((keyCode & 0x40L) != 0L) {
            translated = 6L;
        } else if ((keyCode & 0x80L) != 0L) {
            translated = 7L;
        } else if ((keyCode & 0x100L) != 0L) {
            translated = 8L;
        } else if ((keyCode & 0x200L) != 0L) {
            translated = 9L;
        } else if ((keyCode & 1L) != 0L) {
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
            flagL = true;
            keyHistory = 0L;
        } else if ((keyHistory & 0xfffffffffL) == 38175488L) {
            player.experience += 10000;
            keyHistory = 0L;
        } else if ((keyHistory & 0xfffffffffL) == 610816002L
                || (keyHistory & 0xfffffffffL) == 610816004L
                || (keyHistory & 0xfffffffffL) == 610816006L
                || (keyHistory & 0xfffffffffL) == 610816008L) {
            flagY = true;
            keyHistory = 0L;
        } else if ((keyHistory & 0xfffffffffL) == 610816005L) {
            flagK = true;
            keyHistory = 0L;
        } else if ((keyHistory & 0xfffffffffL) == 38177024L) {
            allUnlocked = true;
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
                            if (cursorAtBack) {
                                screenId = 3;
                                cursor = 0;
                                break;
                            }
                            // The bound check keeps elementAt within the inventory.
                            if (cursor < player.inventory.size()) {
                                String[] options = new String[4];
                                options[0] = getText(1107);
                                options[1] = "";
                                if (player.inventory.size() > 0 && cursor < player.inventory.size()
                                        && ((Sprite) player.inventory.elementAt(cursor)).kind == 8
                                        || ((Sprite) player.inventory.elementAt(cursor)).kind == 9) {
                                    options[1] = getText(1103);
                                } else {
                                    options[1] = getText(1101);
                                }
                                options[2] = getText(1100);
                                options[3] = getText(1102);
                                setMenu(options);
                            }
                            break;
                        case 2:
                            flagD = false;
                            break;
                        case 3:
                            {
                                if (cursorAtBack) {
                                    screenId = 1;
                                    cursor = 0;
                                    break;
                                }
                                String[] options = new String[3];
                                options[0] = getText(1107);
                                options[1] = getText(1100);
                                options[2] = getText(1102);
                                setMenu(options);
                                break;
                            }
                        case 7:
                            if (cursor < player.slotItems.length && player.slotItems[cursor].kind >= 0) {
                                String[] options = new String[4];
                                options[0] = getText(1101);
                                options[1] = getText(1206);
                                options[2] = getText(1107);
                                options[3] = getText(1102);
                                setMenu(options);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 26:
                    {
                        Object selected = null;
                        switch (screenId) {
                            case 21:
                                if (cursor < player.inventory.size()) {
                                    String[] options = new String[3];
                                    options[0] = getText(1107);
                                    options[1] = getText(802);
                                    options[2] = getText(1102);
                                    setMenu(options);
                                }
                                break;
                            case 22:
                                if (cursor < army.units.size()) {
                                    String[] options = new String[3];
                                    options[0] = getText(1107);
                                    options[1] = getText(801);
                                    options[2] = getText(1102);
                                    setMenu(options);
                                }
                                break;
                            case 23:
                                if (cursor == 0) {
                                    screenId = 22;
                                    // fill half of the free places with new units
                                    if (army.units.size() < GameSession.armyCapacity) {
                                        // Half of the free places, rounded down: with capacity 10
                                        // and 4 units, 3 are added.
                                        byte amount = (byte) ((GameSession.armyCapacity - army.units.size()) / 2);
                                        for (int i = 0; i < amount; i++) {
                                            Sprite unit;
                                            // From difficulty 2 up the unit level is difficulty /
                                            // 2 plus a random part, e.g. difficulty 4 gives 2 plus
                                            // random(4).
                                            if (difficulty3 >= 2) {
                                                unit = spawnItem(-1, (difficulty3 >> 1) + GameMidlet.random(difficulty3), true);
                                            } else {
                                                unit = spawnItem(-1, 1 + GameMidlet.random(2), true);
                                            }
                                            army.units.addElement(unit);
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
                                    switchScreen(27);
                                    break;
                                case 1:
                                    screenId = 4;
                                    // A new allocation array starts each point distribution from
                                    // zero.
                                    player.allocation = new int[8];
                                    break;
                                case 2:
                                    message = player.titles[2] + " " + player.values[2]
                                            + " ^ " + getText(1035) + " " + player.maxValue + " ^ "
                                            + getText(1036) + " " + (player.maxValue - player.values[2]);
                                    showInfo();
                                    break;
                                case 4:
                                    if (player.companions[0] != null) {
                                        message = player.titles[4] + "^^" + getText(676)
                                                + " " + player.companions[0].power + "^" + getText(677)
                                                + " " + player.companions[0].armor + "^" + getText(678)
                                                + " " + player.companions[0].speed + "^" + getText(679)
                                                + " " + player.companions[0].luck + "^";
                                        showInfo();
                                        break;
                                    }
                                    message = getText(1037);
                                    showInfo();
                                    break;
                                case 5:
                                    flashState = 0;
                                    message = player.titles[5] + "^^" + getText(676)
                                            + " " + player.basePower + "^" + getText(677) + " "
                                            + player.baseArmor + "^" + getText(678) + " " + player.baseSpeed
                                            + "^" + getText(679) + " " + player.baseLuck + "^";
                                    showInfo();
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
                    if (player.lootCount > 0) {
                        String[] options = new String[2];
                        options[0] = getText(1107);
                        options[1] = getText(1102);
                        setMenu(options);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
