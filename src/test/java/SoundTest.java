import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Music and sound as the settings say, and the arts that shake the phone. */
public class SoundTest {

    static boolean playing(GameCanvas game, int sound) {
        for (int i = 0; i < game.slotCount; i++) {
            if (game.playerIds[i] == sound && game.players[i] != null && game.players[i].getState() == 400) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void musicAndSoundPlayAndStopAsTheSettingsSay() throws Exception {
        GameCanvas game = GameRunner.start();
        game.refreshListItem(game.cursorY2, true);
        game.refreshListItem(game.continueIndex, false);
        GameRunner.newGame(0);
        assertTrue(playing(game, 231));
        game.startPlayback(1, 230, 1, false);
        assertFalse(playing(game, 230));
        game.refreshListItem(game.cursorY2, false);
        assertFalse(playing(game, 231));
        game.startPlayback(0, 231, -1, false);
        assertFalse(playing(game, 231));

        game.refreshListItem(game.continueIndex, true);
        GameRunner.enter(9, 6);
        GameRunner.standAt(game.player.goalValues[2], game.player.goalValues[3]);
        assertTrue(playing(game, 230));
        game.refreshListItem(game.cursorY2, true);
    }

    @Test
    public void theShakingArtsVibrateThePhoneForAWhile() throws Exception {
        GameCanvas game = GameRunner.start();
        GameSession hero = GameRunner.newGame(0);
        hero.slots[2].levelUp();
        hero.selectedMap = hero.slots[2];
        GameRunner.press(GameRunner.FIRE);
        for (int i = 0; i < 40 && game.vibrateTime == 0; i++) {
            GameRunner.tick(1);
        }
        assertTrue(game.vibrateTime == 300);
        GameRunner.tick(9);
        assertTrue(game.vibrateTime > 0 && game.vibrateTime < 33);
        GameRunner.tick(1);
        assertTrue(game.vibrateTime <= 0);
    }
}
