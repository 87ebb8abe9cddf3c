/*
 * Checks that music and sound effects start and stop as their settings say, and that a shaking art
 * makes the phone vibrate while the canvas's vibrateTime counts down. A player counts as playing
 * only when one of the canvas's players holds that sound and is started. The device is wrapped in
 * a proxy for the second test and put back at its end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** Music and sound as the settings say, and the arts that shake the phone. */
public class SoundTest {

    static boolean playing(GameCanvas game, int sound) {
        for (int i = 0; i < game.slotCount; i++) {
            // 400 is the started state of a media Player, so a player that is loaded but stopped
            // does not count.
            if (game.playerIds[i] == sound && game.players[i] != null && game.players[i].getState() == 400) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void musicAndSoundPlayAndStopAsTheSettingsSay() throws Exception {
        GameCanvas game = GameRunner.start();
        // Sound effects are on and music is off, so the new game plays 231 but 230 is refused.
        // Turning effects off stops 231 and blocks it from starting again.
        game.refreshListItem(game.sfxIndex, true);
        game.refreshListItem(game.musicIndex, false);
        GameRunner.newGame(0);
        assertTrue(playing(game, 231));
        game.startPlayback(1, 230, 1, false);
        assertFalse(playing(game, 230));
        game.refreshListItem(game.sfxIndex, false);
        assertFalse(playing(game, 231));
        game.startPlayback(0, 231, -1, false);
        assertFalse(playing(game, 231));

        // With music back on, standing on the first quest's goal in cell 9,6 starts 230.
        game.refreshListItem(game.musicIndex, true);
        GameRunner.enter(9, 6);
        GameRunner.standAt(game.player.goalValues[2], game.player.goalValues[3]);
        assertTrue(playing(game, 230));
        game.refreshListItem(game.sfxIndex, true);
    }

    @Test
    public void theShakingArtsVibrateThePhoneForAWhile() throws Exception {
        GameCanvas game = GameRunner.start();
        GameSession hero = GameRunner.newGame(0);
        // The emulator's device, seen on its way: each vibration that reaches it is counted.
        final Device device = DeviceFactory.getDevice();
        final int[] vibrations = new int[1];
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                vibrations[0] += method.getName().equals("vibrate") ? 1 : 0;
                return method.invoke(device, args);
            }
        }));
        hero.slots[2].levelUp();
        hero.selectedArt = hero.slots[2];
        GameRunner.press(GameRunner.FIRE);
        // Ticks run until the art sets vibrateTime to 300. Each tick takes 33 off, so after nine
        // more ticks 3 remains, and one more tick takes it to -30.
        for (int i = 0; i < 40 && game.vibrateTime == 0; i++) {
            GameRunner.tick(1);
        }
        assertTrue(game.vibrateTime == 300);
        GameRunner.tick(9);
        assertTrue(game.vibrateTime > 0 && game.vibrateTime < 33);
        GameRunner.tick(1);
        assertTrue(game.vibrateTime <= 0);
        DeviceFactory.setDevice(device);
        // Ten vibrate calls are expected, as many as the ticks from the one that set 300 to the
        // one that left 3.
        assertEquals(10, vibrations[0]);
    }
}
