/*
 * Drives the character page, the spending of level-up points and the options menu through
 * simulated key presses, checking the screen state, the screen id and the hero's fields after each
 * step. The game and hero fields come from NewGameTest, so each test starts from its new game at
 * screen state 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The character page, level-up points, and the options: help topics, save and load. */
public class CharacterTest extends NewGameTest {

    @Test
    public void theCharacterPageShowsTheHeroAndItsEntries() {
        // The left soft key opens the page (state 28) from play and later leads back to state 0.
        GameRunner.press(GameRunner.LEFT_SOFT);
        assertEquals(28, game.screenState);
        assertEquals(game.getString(1041), hero.infoLabels[2]);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.FIRE);
        // indexOf above 0 needs the label and value after the message's first character, not just
        // anywhere in it.
        assertTrue(game.message.indexOf(game.getString(1035) + " " + hero.nextLevelExperience) > 0);
        GameRunner.closeMessages();
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.FIRE);
        assertTrue(game.message.indexOf(game.getString(676) + " " + hero.basePower) > 0);
        GameRunner.closeMessages();
        GameRunner.press(GameRunner.LEFT_SOFT);
        assertEquals(0, game.screenState);
    }

    @Test
    public void aLevelUpOpensThePointsWhichAreSpentBeforeLeaving() {
        // Experience exactly at the threshold is enough for one tick to raise the level and open
        // the points screen (id 4).
        hero.experience = hero.nextLevelExperience;
        GameRunner.tick(1);
        assertEquals(2, hero.currentLevel);
        assertEquals(28, game.screenState);
        assertEquals(4, game.screenId);
        assertTrue(hero.levelUpMode);
        int strength = hero.statValues[0];
        GameRunner.press(GameRunner.RIGHT);
        GameRunner.press(GameRunner.RIGHT);
        assertEquals(strength + 2, hero.statValues[0]);
        // Left takes a point back, so two rights and one left leave strength one up and four
        // points unspent.
        GameRunner.press(GameRunner.LEFT);
        assertEquals(strength + 1, hero.statValues[0]);
        assertEquals(4, hero.skillPoints);
        GameRunner.press(GameRunner.LEFT_SOFT);
        assertEquals(28, game.screenState);
        assertEquals(0, game.screenId);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.FIRE);
        assertEquals(4, game.screenId);
        // Each pass moves to the next entry and spends one point on it, so four passes use up the
        // four points left.
        for (int i = 0; i < 4; i++) {
            GameRunner.press(GameRunner.DOWN);
            GameRunner.press(GameRunner.RIGHT);
        }
        assertEquals(0, hero.skillPoints);
        GameRunner.press(GameRunner.LEFT_SOFT);
        assertEquals(0, game.screenState);
        assertFalse(hero.levelUpMode);
        // With strength 5 before the level-up, the expected power is 10 + 2 × 6 + 2 × 2 = 26.
        assertEquals(10 + 2 * (strength + 1) + 2 * 2, hero.basePower);
    }

    @Test
    public void theOptionsShowHelpTopicsAndSaveAndLoadTheGame() {
        GameRunner.press(GameRunner.LEFT_SOFT);
        GameRunner.press(GameRunner.FIRE);
        assertEquals(27, game.screenState);
        assertEquals(5, game.screenId);
        GameRunner.press(GameRunner.FIRE);
        assertEquals(6, game.screenId);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.FIRE);
        assertEquals(game.getString(2002), game.message);
        GameRunner.closeMessages();
        GameRunner.press(GameRunner.LEFT_SOFT);
        assertEquals(5, game.screenId);

        // Saving at 77 gold and dropping to 5 afterwards shows that the load, two entries below
        // help, brings back the saved value.
        hero.gold = 77;
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.FIRE);
        assertEquals(32, game.screenState);
        GameRunner.press(GameRunner.FIRE);
        assertEquals(0, game.screenState);
        hero.gold = 5;
        GameRunner.press(GameRunner.LEFT_SOFT);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.FIRE);
        assertEquals(77, hero.gold);
        assertEquals(32, game.screenState);
    }
}
