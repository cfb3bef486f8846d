/*
 * Plays the whole campaign and checks how saved progress is stored when the record store works and
 * when it fails. The first test finishes each level by moving the view to the map's last column.
 * It then waits for the next level to start at scrollX 0 and for SaveStore slot 1 to count the
 * levels done, and after level 6 checks the win screen and level select. The second test swaps in
 * an emulator whose record store can never be opened and then restores the real one.
 */
import java.lang.reflect.Proxy;

import javax.microedition.rms.RecordStoreFullException;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;

import static org.junit.Assert.*;

/** Finishing levels carries the battle on to the next, stores progress, and level 6 ends in the win screen. */
public class CampaignTest {
    @Test
    public void levelsOneToSixThenWinAndLevelSelectOpensUp() {
        GameScreen screen = Phone.start();
        BattleScreen b = Phone.battle();
        for (int done = 1; done <= 5; done++) {
            final int next = done + 1;
            // Puts the view on the map's last column, as walking there would.
            b.scrollX = (b.mainMap.mapWidth - b.mainMap.cols) * b.mainMap.tileWidth;
            Phone.await("level " + next + " from its start", () -> b.level == next && b.scrollX == 0);
            // After level 1 is done, slot 1 must read 1, and so on up to 5; a new SaveStore is
            // made on each check so the value is read from storage.
            Phone.await("progress " + done, () -> new SaveStore().numberSlots[1] == next - 1);
        }
        b.scrollX = 2201;
        Phone.await("win screen", () -> screen.menu != null && screen.menu.state == 8);
        assertNull(screen.battle);
        MenuScreen m = screen.menu;
        // The 5 key only works on the win screen once its timer has passed 30.
        Phone.await("win screen can be left", () -> m.stateTimer > 30);
        Phone.press('5');
        assertEquals(1, m.state);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        // Without progress, UP stays on level 1; with all levels stored, it reaches level 6.
        Phone.press(Phone.UP);
        assertEquals(6, m.levelIndex);
    }

    @Test
    public void aStoreThatCannotBeOpenedReadsAsNoProgressAndTakesWritesWithoutFailing() {
        MicroEmulator running = MIDletBridge.getMicroEmulator();
        // A phone whose storage is full: opening the record store always fails.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MicroEmulator.class, RecordStoreManager.class}, (proxy, method, args) -> {
                    // getRecordStoreManager returns the proxy itself, so every record store call
                    // reaches this same handler and fails.
                    if (method.getName().equals("getRecordStoreManager")) {
                        return proxy;
                    }
                    throw new RecordStoreFullException();
                }));
        // The finally block puts the running emulator back even if an assert fails, so later tests
        // get working storage.
        try {
            SaveStore save = new SaveStore();
            assertEquals(0, save.numberSlots[1]);
            // Neither writing nor flushing may throw while the store cannot be opened.
            save.setNumber(1, 3);
            save.flush();
        } finally {
            MIDletBridge.setMicroEmulator(running);
        }
    }
}
