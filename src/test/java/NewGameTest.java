import org.junit.Before;

/** Tests that begin each with a new game, its hero of class 0 on the world screen. */
public abstract class NewGameTest {

    GameCanvas game;
    GameSession hero;

    @Before
    public void newGame() throws Exception {
        game = GameRunner.start();
        // Class 0. The canvas is shared, so each test begins from a new game on it.
        hero = GameRunner.newGame(0);
    }
}
