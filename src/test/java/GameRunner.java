import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet once in MicroEmulator's headless mode, then drives its canvas tick by tick in
 * place of the game thread, and presses keys as a player does.
 */
public class GameRunner {

    /**
     * Key codes the canvas receives for these keys; digits and '*' are passed as their characters
     * instead.
     */
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;

    /**
     * Static, so every test class shares the one MIDlet and canvas started by the first call.
     */
    static DataReader midlet;
    static GameCanvas game;

    /** Starts the MIDlet the first time, waits for the splash's loading and stops the canvas's threads. */
    public static synchronized GameCanvas start() throws Exception {
        if (game == null) {
            Headless.main(new String[] {"--usesystemclassloader", "DataReader"});
            midlet = (DataReader) MIDletBridge.getCurrentMIDlet();
            game = midlet.canvas;
            // Waits at most 100 × 100 ms = 10 s for the splash; the run carries on even if it
            // never loads.
            for (int i = 0; i < 100 && !game.splashLoaded; i++) {
                Thread.sleep(100);
            }
            // With the threads stopped, the game moves only on the ticks the tests call.
            stopThreads();
        }
        return game;
    }

    /** Stops the splash and game threads and waits for them to end. */
    public static void stopThreads() throws InterruptedException {
        // The threads are read before the canvas is asked to stop them, so the joins wait on the
        // threads that were running.
        Thread[] threads = {game.splashThread, game.gameThread};
        game.stopThreads();
        for (int i = 0; i < threads.length; i++) {
            // A thread that was never made is null and is skipped.
            if (threads[i] != null) {
                threads[i].join();
            }
        }
    }

    /**
     * Waits until the emulator has shown and hidden the screens asked for so far: it hides the last
     * screen while it shows the next, so a runnable queued behind both runs after the hiding.
     */
    public static void settle() throws InterruptedException {
        final Display display = Display.getDisplay(game.helper);
        final boolean[] done = new boolean[1];
        display.callSerially(new Runnable() {
            public void run() {
                display.callSerially(new Runnable() {
                    public void run() {
                        done[0] = true;
                    }
                });
            }
        });
        // Waits at most 200 × 10 ms = 2 s and returns even if the inner runnable has not run.
        for (int i = 0; i < 200 && !done[0]; i++) {
            Thread.sleep(10);
        }
    }

    /** Enters the game from the main list as its first item does, without the game's thread. */
    public static GameSession enterGame() throws Exception {
        // Shows the main list, then the game, each settled before the next, the order a player
        // takes.
        game.changeState(8);
        settle();
        game.changeState(2);
        settle();
        // Entering the game can start its threads again, so they are stopped before any tick.
        stopThreads();
        tick(1);
        return game.player;
    }

    /** Starts a new game and chooses class turn, ending on the world screen with no message up. */
    public static GameSession newGame(int turn) throws Exception {
        closeMessages();
        game.resumable = false;
        game.initNewGame();
        enterGame();
        press(FIRE);
        for (int i = 0; i < turn; i++) {
            press(DOWN);
        }
        press(FIRE);
        closeMessages();
        return game.player;
    }

    /** Answers every message with the action key, the question of hints with no. */
    public static void closeMessages() {
        // At most 20 rounds, so a message that keeps coming back cannot hang a test. A screenState
        // of 1 also counts as a message being up.
        for (int i = 0; i < 20 && (game.message != "" || game.screenState == 1); i++) {
            // The question with its first answer chosen: RIGHT moves to the second, which is no.
            if (game.flashState == 1 && game.answerIndex == 0) {
                press(RIGHT);
            }
            press(FIRE);
        }
    }

    public static void tick(int n) {
        for (int i = 0; i < n; i++) {
            // Each tick stands for 33 ms, about 30 frames a second.
            game.tick(33);
            // Cleared after every tick, so a press counts in one tick only.
            game.pressedKeys = 0L;
        }
    }

    /** A press and release of a key, a tick each. */
    public static void press(int keyCode) {
        game.keyPressed(keyCode);
        // A tick while the key is down, so the game sees the press before the release.
        tick(1);
        game.keyReleased(keyCode);
        tick(1);
    }

    public static void keyDown(int keyCode) {
        game.keyPressed(keyCode);
    }

    public static void keyUp(int keyCode) {
        game.keyReleased(keyCode);
    }

    /** Holds a key down for n ticks. */
    public static void hold(int keyCode, int n) {
        game.keyPressed(keyCode);
        tick(n);
        game.keyReleased(keyCode);
    }

    /** Clears the tiles around a world point, and stands the hero there for a tick. */
    public static void standAt(int x, int y) {
        // Steps of 16 cover x±64 and y±32 closely enough to hit every cell there. With 64-wide
        // cells, x = 400 clears columns 5 to 7.
        for (int dx = -64; dx <= 64; dx += 16) {
            for (int dy = -32; dy <= 32; dy += 16) {
                game.tileMap.setCell((x + dx) / game.tileMap.getCellWidth(), (y + dy) / game.tileMap.getCellHeight(), 0, 0);
            }
        }
        game.player.pixelX = x;
        game.player.pixelY = y;
        tick(1);
    }

    /** Enters a map cell as travel does, and leaves its loading screen. */
    public static void enter(int cellX, int cellY) {
        // Stored as bytes, as enterCell takes them.
        game.player.cellX = (byte) cellX;
        game.player.cellY = (byte) cellY;
        game.enterCell((byte) cellX, (byte) cellY, false);
        // The cell is entered on its loading screen, and FIRE leaves it.
        press(FIRE);
    }

    /** Takes the second quest, whose dungeon lies in its goal cell, and walks into the dungeon. */
    public static void enterDungeon() {
        game.player.level = 2;
        game.loadQuestText(2, false);
        enter(game.player.goalValues[0], game.player.goalValues[1]);
        // Starts 40 px short of the entrance, so ten ticks of RIGHT walk through it. The two
        // presses close what the entry shows.
        standAt(game.entranceX - 40, game.entranceY);
        hold(RIGHT, 10);
        press(FIRE);
        press(FIRE);
    }

    /** Paints the canvas onto an image of the screen's size. */
    public static Image paint() {
        Image screen = Image.createImage(game.screenWidth, game.screenHeight);
        game.renderState(screen.getGraphics());
        return screen;
    }

    /** @return how many pixels of the image are not black */
    public static int litPixels(Image image) {
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        int lit = 0;
        for (int i = 0; i < pixels.length; i++) {
            // The alpha byte is masked off, so only the colour decides whether a pixel is lit.
            lit += (pixels[i] & 0xFFFFFF) != 0 ? 1 : 0;
        }
        return lit;
    }
}
