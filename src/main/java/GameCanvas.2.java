import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends FullCanvas implements PlayerListener, Runnable, CommandListener {
    public DataReader helper;
    public short[] primaryTable;
    public short[] secondaryTable;
    // One bit per entry of keyCodes
    private static final int[] bitMasks = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768,
            65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216};
    protected Thread gameThread;
    private int frameDelay = 0;
    public static boolean paused;
    private boolean useExtendedKeys;
    public byte[] byteData;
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
    private int[] keyCodes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 0, 0, 0, 0, -3, -4, -1, -2, -5, -5, 42, 48, 35};
    // Extra bits for the first keyCodes entries when extended keys are on
    private int[] flagMasks = new int[]{0x800000, 0x50000, 0x40000, 0x60000, 0x10000, 0x100000, 0x20000, 0x90000, 0x80000, 0xa0000, 0x400000, 0x1000000};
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
    long lastTickTime;
    boolean inputLocked;
    Displayable currentScreen;
    protected long keyState;
    protected long pressedKeys;
    int resumeState;
    static final String[] audioExtensions = new String[]{"mid", "wav", "amr", "mmf", "spf", "mp3"};
    static final String[] mimeTypes = new String[]{"audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mp3"};
    Player[] players;
    InputStream[] streams;
    int[] playerTypeIdx;
    short[] playerIds;
    short[] playerUseCount;
    boolean[] enabledFlags;
    int playerCapacity;
    int slotCount;
    public int maxPlayers;
    public int activePlayers;
    public int byteBudget;
    public int loadedBytes;
    boolean prefetchEnabled;
    String mainListLabel;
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
    int commandMode;
    public List currentList;
    Image[] icons;
    boolean showExtraItem = true;
    boolean showOptionItem = true;
    public static byte TILE_EMPTY = 1;
    public static byte SIDE_IMAGE = 3;
    public static byte iconEdge = 3;
    public boolean flagB = false;
    public boolean flagA = false;
    public boolean flagD = false;
    public boolean flagE;
    public long lastTime = 0;
    public boolean active2 = true;
    public boolean flagJ = false;
    public boolean flagF = false;
    boolean flagL = false;

    /**
     * Bits 0..3 of the stored mask (default 15 when the value is absent, read as -1) enable music,
     * sfx, vibration and help, in that order. Each enabled bit takes the next flag index, and
     * bonus items follow. Example: mask 5 gives music 0, vibration 1, and sfx and help stay -1.
     */
    int setupFlagSlots() {
        soundFlagsMask = getInt(0x13A6);
        if (soundFlagsMask == -1) {
            soundFlagsMask = 15;
        }

        // A zero mask hides the settings entry in the main list.
        paused2 = soundFlagsMask != 0;
        int flagCount = 0;
        if ((soundFlagsMask & 1) != 0) {
            continueIndex = flagCount++;
        }

        if ((soundFlagsMask & 2) != 0) {
            cursorY2 = flagCount++;
        }

        if ((soundFlagsMask & 4) != 0) {
            loadIndex = flagCount++;
        }

        if ((soundFlagsMask & 8) != 0) {
            optionsIndex = flagCount++;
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
            updateFlag(i, newFlags[i]);
        }

    }

    public void setFlag(int index, boolean value) {
        flags[index] = value;
        if (index == continueIndex) {
            helper.musicEnabled = value;
            // Unless dirty2 is set, music and sfx exclude each other: turning one on turns the
            // other off.
            if (value && cursorY2 != -1 && !dirty2 && helper.sfxEnabled) {
                updateFlag(cursorY2, false);
            }

            if (!value) {
                stopPlayers(1);
            }
        } else if (index == cursorY2) {
            helper.sfxEnabled = value;
            if (value && continueIndex != -1 && !dirty2 && helper.musicEnabled) {
                updateFlag(continueIndex, false);
            }

            if (!value) {
                stopPlayers(0);
            }
        } else if (index == loadIndex) {
            helper.vibrationEnabled = value;
        } else if (index == optionsIndex) {
            helper.helpEnabled = value;
            onLayerChanged(0, value);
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
     * then blinks every 250 ms and opens the main menu after 20 ticks (5 s) once splashDone is
     * set. The game thread frees the splash images before looping.
     */
    public void runThread() {
        Thread current = Thread.currentThread();
        if (current == animThread) {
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
            while (Thread.currentThread() == animThread) {
                try {
                    Thread.sleep(250L);
                } catch (Exception e) {
                }

                blinkOn = !blinkOn;
                refreshScreen();
                if (splashDone && ++ticks == 20) {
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

    public void setProgress2(int progress) {
        this.progress = progress;
        refreshScreen();
    }

    public synchronized void paintSplash(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        if (soundIndex == 7) {
            if (background != null) {
                g.fillRect(0, 0, getWidth(), getHeight());
                g.drawImage(background, (getWidth() - background.getWidth()) / 2, (getHeight() - background.getHeight()) / 2, 20);
            }

            if (splashLoaded) {
                if (progressImage != null) {
                    g.drawImage(progressImage, leftMargin, bottomLine, 20);
                }

                paintSoftKey(g);
            } else if (progress > 0) {
                g.setColor(backColor);
                // Fill width is scaled from percent: progress 51 with a width of 60 fills 30
                // pixels.
                g.fillRect(leftMargin, bottomLine, (progress - 1) * progressWidth / 100, progressHeight);
                g.setColor(progressBg);
                g.drawRect(leftMargin, bottomLine, progressWidth - 1, progressHeight - 1);
            }
        }

    }

    public void paintSoftKey(Graphics g) {
        if (blinkOn && backCommand == null) {
            for (int i = 0; i < 5; ++i) {
                g.setColor(progressBg);
                g.drawLine(rightEdge + i + 1, bottomEdge + i + 1, rightEdge + 10 - 1 - i, bottomEdge + i + 1);
                g.setColor(backColor);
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
            progressImage.getGraphics().drawImage(background, (getWidth() - background.getWidth()) / 2 - leftMargin, (getHeight() - background.getHeight()) / 2 - bottomLine, 20);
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
                lastTickTime += delta;
                blinkOn = (lastTickTime / 250L & 1L) == 0L;
                if (paused) {
                    paused = false;
                    // A pause request leaves the loop body and switches to the state chosen by the
                    // hero's health; the loop continues only if that state keeps this thread.
                    changeState(helper.mapState(getHeroHealth()));
                    menuIndex = 1;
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
                    Thread.sleep(Math.max(5L, (long) frameDelay - (System.currentTimeMillis() - now)));
                } catch (Exception e) {
                }
            }

        }
    }

    public int getState2() {
        return soundIndex;
    }

    public void showScreen(Displayable screen) {
        Display display = Display.getDisplay(helper);
        currentScreen = screen;
        inputLocked = screen == this;
        if (display != null) {
            display.setCurrent(screen);
        }

    }

    public void changeState(int state) {
        // The state being left is remembered so restartState can return to it.
        menuIndex = soundIndex;
        stopThreads();
        pressedKeys = 0L;
        keyState = 0L;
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

                menuIndex = 8;
                showCanvas();
                resumable = true;
                gameThread = new Thread(this);
                gameThread.start();
                break;
            case 3:
                showInfoList();
                break;
            case 4:
                showAlertScreen();
                break;
            case 5:
                showMenu();
                break;
            case 6:
                buildMainMenu();
                break;
            case 7:
                showScreen(this);
                animThread = new Thread(this);
                animThread.start();
        }

        soundIndex = state;
    }

    public void onResume() {
    }

    public void onKeyHeld(long keys) {
        if (ended) {
            handleKeys(keys);
        }
    }

    public void onKeyIdle(long keys) {
        if (!ended) {
            handleKeys(keys);
        }
    }

    public void handleKeys(long keys) {
        if (soundIndex == 7) {
            if (splashLoaded) {
                changeState(1);
            }
        } else if (soundIndex == 2 && (keys & 16384L) > 0L) {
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
            for (i = 0; i < flagMasks.length; ++i) {
                // flagMasks has 12 entries, so only the digits, * and # get extra bits.
                if (keyCode == keyCodes[i]) {
                    bits |= flagMasks[i];
                }
            }
        }

        return bits;
    }

    public void keyPressed(int key) {
        int bits = keyToBits(key);
        pressedKeys |= (long) bits;
        keyState |= (long) bits;
        if (bits != 0) {
            keyReleased2((long) bits);
        }

    }

    public void keyReleased(int key) {
        int bits = keyToBits(key);
        keyState &= (long) ~bits;
        if (bits != 0) {
            handleKeys2((long) bits);
        }

    }

    public void restartState() {
        changeState(menuIndex);
    }

    public void stopThreads() {
        gameThread = null;
        animThread = null;
    }

    public void showNotify() {
        // resumeState holds the state that was showing when the canvas was hidden, and the
        // matching thread is restarted when it is shown again.
        if (resumeState == 7) {
            animThread = new Thread(this);
            animThread.start();
            resumeState = -1;
        } else if (resumeState == 2) {
            gameThread = new Thread(this);
            gameThread.start();
        }

    }

    public void hideNotify() {
        // Only the canvas, not the forms and lists, stops its threads when hidden.
        if (inputLocked) {
            stopThreads();
            resumeState = soundIndex;
            inputLocked = false;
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
        // -1 means unset: one prefetched player and a budget of 32000 bytes. Otherwise the stored
        // budget is in KiB, so 40 gives 40960.
        int maxPlayers = reader.readInt(0x13C4);
        if (maxPlayers != -1) {
            this.maxPlayers = maxPlayers;
        } else {
            this.maxPlayers = 1;
        }

        prefetchEnabled = reader.readInt(0x13C5) != 0;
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
                enabledFlags[slot] = releaseOnEnd;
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

            if (slot < slotCount && enabledFlags[slot]) {
                enabledFlags[slot] = false;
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
        boolean[] oldEnabledFlags = enabledFlags;
        short[] oldPlayerIds = playerIds;
        short[] oldUseCount = playerUseCount;
        InputStream[] oldStreams = streams;
        int[] oldTypeIdx = playerTypeIdx;
        players = new Player[capacity];
        playerIds = new short[capacity];
        enabledFlags = new boolean[capacity];
        playerUseCount = new short[capacity];
        streams = new InputStream[capacity];
        playerTypeIdx = new int[capacity];
        if (oldPlayers != null) {
            System.arraycopy(oldPlayers, 0, players, 0, slotCount);
            System.arraycopy(oldEnabledFlags, 0, enabledFlags, 0, slotCount);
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
        // 300 and 400 are the Player PREFETCHED and STARTED states; a player already in either
        // needs no new prefetch and is not counted again.
        int state = players[slot].getState();
        if (state != 300 && state != 400) {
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
                        if ((otherState == 300 || otherState == 400 || loadedBytes > byteBudget) && playerUseCount[i] < minUse) {
                            victim = i;
                            minUse = playerUseCount[i];
                        }
                    }
                }

                if (victim == -1) {
                    return;
                }

                stopPlayer(victim, prefetchEnabled);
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
        if (state == 300 || state == 400) {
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
            showOptionItem = optionSetting == 1;
        }

        createCommands();
        menuTitle = reader.readText(0);
        menuItem2 = reader.readText(2);
        menuItem5 = reader.readText(19);
        aboutLabel = reader.readText(1);
        mapName = reader.readText(10);
        exitLabel = reader.readText(9);
        currentSound = reader.readText(40);
        buildAboutForm();
        icons = new Image[7];

        for (int i = 0; i < icons.length; ++i) {
            icons[i] = loadImageSafe(6 + i);
        }

        commandMode = reader.readInt(0x13BD);
        showMessageForm(reader.readText(200));
        optionsForm = new Form(reader.readText(10));
        optionsForm.append(reader.readText(42));
        optionsForm.setCommandListener(this);
        if (commandMode > 0) {
            optionsForm.addCommand(okCommand);
        } else {
            optionsForm.addCommand(backCommand2);
        }

        if (reader.readInt(0x13BC) == 1) {
            exitCommand = new Command(reader.readText(44), 4, 0);
        }

    }

    public void buildAboutForm() {
        aboutForm = new Form(helper.readText(40));
        aboutForm.append(helper.readText(41));
        aboutForm.addCommand(okCommand);
        aboutForm.addCommand(backCommand2);
        aboutForm.setCommandListener(this);
    }

    public void createCommands() {
        okCommand = new Command(helper.readText(35), 4, 0);
        backCommand2 = new Command(helper.readText(12), 2, 0);
    }

    public void buildMainList() {
        boolean hasSave = hasSavedGame();
        currentList = new List(helper.readText(201), 3);
        // The first item reads continue, resume-saved or new game, depending on the game state.
        mainListLabel = helper.readText(resumable ? 0 : (hasSave ? 13 : 31));
        currentList.append(mainListLabel, icons[0]);
        if (hasSave || resumable) {
            currentList.append(currentSound, icons[0]);
        }

        // Extra items come in triples: label, icon, visibility mask
        Vector extraItems = getExtraItems();
        if (extraItems != null) {
            // The item count is the number of triples. Visibility bit 1 shows the item before a
            // game is running, and bit 2 shows it while one is resumable.
            for (int i = 0; i < extraItems.size() / 3; ++i) {
                int visibility = (Integer) extraItems.elementAt(i * 3 + 2);
                if (!resumable && (visibility & 1) == 1 || resumable && (visibility & 2) == 2) {
                    currentList.append((String) extraItems.elementAt(i * 3), (Image) extraItems.elementAt(i * 3 + 1));
                }
            }
        }

        currentList.append(menuItem2, icons[1]);
        if (paused2) {
            currentList.append(menuItem5, icons[2]);
        }

        if (showOptionItem) {
            currentList.append(aboutLabel, icons[3]);
        }

        if (showExtraItem) {
            currentList.append(mapName, icons[1]);
        }

        currentList.append(exitLabel, icons[4]);
        currentList.setCommandListener(this);
        if (exitCommand != null) {
            currentList.addCommand(exitCommand);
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

    public void showMessageForm(String text) {
        messageForm = new Form(helper.readText(2));
        messageForm.append(text);
        messageForm.setCommandListener(this);
        if (commandMode > 0) {
            messageForm.addCommand(okCommand);
        } else {
            messageForm.addCommand(backCommand2);
        }

    }

    public void appendMessage(String text) {
        if (messageForm != null) {
            messageForm.append(text);
        }

    }

    public void showInfoList() {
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
            form.addCommand(backCommand2);
        }

        form.setCommandListener(this);
        showScreen(form);
    }

    public void showMainList() {
        showScreen(currentList);
    }

    public void showCanvas() {
        showScreen(this);
    }

    public void showAlertScreen() {
        showScreen(messageForm);
    }

    public void showMenu() {
        showScreen(optionsForm);
    }
}
