/*
 * JUnit tests drive the MIDlet inside MicroEmulator. GameRunner starts one shared canvas before
 * any test, and most tests reuse it, returning it to state 1 before they act. The helpers read
 * what the canvas's Display shows, poll until a given screen or title appears, and fire the main
 * list's select command for a label. Tests that build their own DataReader start a second MIDlet
 * and wait for its splash. They then hand the emulator's current MIDlet back to GameRunner.midlet
 * so that later tests act on the shared game again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Start, the main list and its screens, settings kept over a restart, exit. */
public class StartTest {

    /**
     * The canvas shared by every test in this class, so state left by one test is seen by the
     * next.
     */
    static GameCanvas game;

    @BeforeClass
    public static void start() throws Exception {
        game = GameRunner.start();
    }

    /**
     * Display.getDisplay is keyed by the canvas's helper field, so this returns what that MIDlet's
     * display currently shows.
     */
    static Displayable current(GameCanvas canvas) {
        return Display.getDisplay(canvas.helper).getCurrent();
    }

    /** Waits for a screen that the canvas shows from its own thread. */
    static Displayable waitFor(GameCanvas canvas, Displayable screen) throws InterruptedException {
        // Polls at most 100 times at 20 ms, so it gives up after about two seconds and returns
        // whatever is current, leaving the caller's assertion to report a mismatch.
        for (int i = 0; i < 100 && current(canvas) != screen; i++) {
            Thread.sleep(20);
        }
        return current(canvas);
    }

    /** Waits for the screen with this title, which the canvas shows from its own thread. */
    static Displayable waitFor(GameCanvas canvas, String title) throws InterruptedException {
        // Same two-second bound; a current screen with a null title never equals the wanted title,
        // so polling goes on.
        for (int i = 0; i < 100 && !title.equals(current(canvas).getTitle()); i++) {
            Thread.sleep(20);
        }
        return current(canvas);
    }

    static void select(GameCanvas canvas, String label) {
        List list = canvas.mainList;
        for (int i = 0; i < list.size(); i++) {
            // Compares with ==, so the label must be the very String the list was filled with,
            // such as a canvas label field; an equal but separate string selects nothing, and the
            // command still fires with the old selection.
            if (list.getString(i) == label) {
                list.setSelectedIndex(i, true);
            }
        }
        canvas.commandAction(List.SELECT_COMMAND, list);
    }

    @Test
    public void theSplashLoadsAndAKeyOrFiveSecondsOpenTheLabelledMainList() throws Exception {
        DataReader midlet = new DataReader();
        midlet.startApp();
        GameCanvas splash = midlet.canvas;
        // A freshly started MIDlet begins in state 7, which this test treats as the splash.
        assertEquals(7, splash.currentState);
        // Waits up to five seconds for progress to reach 10, so that the bar has a filled part to
        // sample.
        for (int i = 0; i < 500 && splash.progress < 10; i++) {
            Thread.sleep(10);
        }
        Image screen = Image.createImage(splash.getWidth(), splash.getHeight());
        splash.renderState(screen.getGraphics());
        int[] bar = new int[1];
        // Samples the pixel one in from the bar's top-left corner; the mask drops the alpha byte
        // before comparing with fillColor.
        screen.getRGB(bar, 0, 1, splash.progressX + 1, splash.progressY + 1, 1, 1);
        assertEquals(splash.fillColor, bar[0] & 0xFFFFFF);
        for (int i = 0; i < 100 && !splash.splashLoaded; i++) {
            Thread.sleep(100);
        }
        // The blink flag must flip within 300 ms once loading is done.
        boolean blink = splash.blinkOn;
        Thread.sleep(300);
        assertTrue(splash.blinkOn != blink);

        // FIRE switches the state at once, but the main list is shown later from the canvas
        // thread, hence the wait.
        splash.keyPressed(GameRunner.FIRE);
        assertEquals(1, splash.currentState);
        assertSame(splash.mainList, waitFor(splash, splash.mainList));
        // The exit label must be the last entry, and every entry must be non-empty.
        assertEquals(splash.exitLabel, splash.mainList.getString(splash.mainList.size() - 1));
        for (int i = 0; i < splash.mainList.size(); i++) {
            assertTrue(splash.mainList.getString(i).length() > 0);
        }

        // Back in state 7 with no key pressed, 5.6 seconds is just over the five seconds named in
        // the test, after which state 1 is expected.
        splash.changeState(7);
        Thread.sleep(5600);
        assertEquals(1, splash.currentState);
        // Starting a second DataReader changed the emulator's current MIDlet, so it is pointed
        // back at the shared one.
        MIDletBridge.setCurrentMIDlet(GameRunner.midlet);
    }

    @Test
    public void instructionsHighScoresAboutAndSettingsOpenAndGoBack() throws Exception {
        String[] labels = {game.instructionsLabel, game.scoresLabel, game.aboutLabel, game.settingsLabel};
        // Titles pair with labels by index: instructions with string 2, scores with 1, about with
        // 10, settings with 19.
        String[] titles = {game.getString(2), game.getString(1), game.getString(10), game.getString(19)};
        for (int i = 0; i < labels.length; i++) {
            game.changeState(1);
            waitFor(game, game.mainList);
            select(game, labels[i]);
            Displayable screen = waitFor(game, titles[i]);
            assertEquals(titles[i], screen.getTitle());
            game.commandAction(game.okCommand, screen);
            assertSame(game.mainList, waitFor(game, game.mainList));
        }
    }

    @Test
    public void aFinishedGamesScoreAppearsInTheHighScores() throws Exception {
        // With these values set, advanceScript is expected to enter the score 4321 into the
        // high-score table.
        GameSession hero = GameRunner.newGame(0);
        hero.level = 32;
        hero.totalScore = 4321;
        hero.goalValues[5] = -1;
        game.advanceScript();
        game.showHighScores();
        Form scores = (Form) waitFor(game, game.getString(1));
        // indexOf must be above 0, so the entry must follow some other text rather than start the
        // item.
        assertTrue(((StringItem) scores.get(0)).getText().indexOf(game.getString(1201) + " 4321") > 0);
    }

    @Test
    public void aChangedSettingOutlivesExitAndRestart() throws Exception {
        DataReader first = new DataReader();
        first.startApp();
        GameCanvas canvas = loaded(first);
        // Selecting the vibration index in the settings list flips the MIDlet's vibrationEnabled,
        // which is recorded first so that either starting value works.
        canvas.changeState(6);
        boolean vibration = first.vibrationEnabled;
        canvas.settingsList.setSelectedIndex(canvas.vibrationIndex, true);
        canvas.commandAction(List.SELECT_COMMAND, canvas.settingsList);
        assertEquals(!vibration, first.vibrationEnabled);
        canvas.commandAction(canvas.okCommand, canvas.settingsList);

        canvas.changeState(1);
        select(canvas, canvas.exitLabel);
        // Choosing exit removes this MIDlet's context from the bridge.
        assertNull(MIDletBridge.getMIDletContext(first));
        // The emulator shows its launcher now; the next start is ours again.
        MIDletBridge.setCurrentMIDlet(GameRunner.midlet);

        DataReader second = new DataReader();
        second.startApp();
        GameCanvas restarted = loaded(second);
        // The restarted canvas's flag and the new MIDlet's field must both hold the toggled value,
        // which shows that it outlived the exit.
        assertEquals(!vibration, restarted.getFlag(restarted.vibrationIndex));
        assertEquals(!vibration, second.vibrationEnabled);
        restarted.stopThreads();
    }

    /**
     * Waits up to ten seconds for the splash to load. It also requires a canvas distinct from the
     * shared one, and stops its threads so only the test drives it.
     */
    static GameCanvas loaded(DataReader midlet) throws InterruptedException {
        assertNotNull(midlet.canvas);
        for (int i = 0; i < 100 && !midlet.canvas.splashLoaded; i++) {
            Thread.sleep(100);
        }
        assertTrue(midlet.canvas.splashLoaded);
        assertFalse(midlet.canvas == game);
        midlet.canvas.stopThreads();
        return midlet.canvas;
    }

    @Test
    public void aNewGameIsConfirmedThenTheClassIsChosenAndTheFirstQuestTold() throws Exception {
        GameRunner.newGame(0);
        game.changeState(1);
        waitFor(game, game.mainList);
        select(game, game.newGameLabel);
        // New game first shows a confirmation form titled with string 40.
        Displayable confirm = waitFor(game, game.getString(40));
        assertSame(game.newGameForm, confirm);
        game.commandAction(game.okCommand, confirm);
        for (int i = 0; i < 100 && game.currentState != 2; i++) {
            Thread.sleep(20);
        }
        // After settling, the threads are stopped and a single tick is run by hand, so each later
        // step comes from the test alone.
        GameRunner.settle();
        GameRunner.stopThreads();
        GameRunner.tick(1);
        // Screen state 32 with heroClass -1: no class has been chosen yet.
        assertEquals(32, game.screenState);
        assertEquals(-1, game.player.heroClass);
        // The first FIRE shows heading string 1205; the second picks class 0.
        GameRunner.press(GameRunner.FIRE);
        assertEquals(game.getString(1205), game.menuHeading);
        GameRunner.press(GameRunner.FIRE);
        assertEquals(0, game.player.heroClass);
        GameRunner.closeMessages();
        // Once the messages are closed, goal text 1 holds string 3016.
        assertEquals(game.getString(3016), game.player.goalTexts[1]);
    }
}
