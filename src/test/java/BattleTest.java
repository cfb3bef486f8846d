/*
 * Runs level 1 battles through GameScreen's real key handling and reads or writes the battle's
 * private state by reflection. All tests share the one screen that start() opens, and they run in
 * name order. Each test enters a battle from the main menu with Phone.battle(), which waits for
 * menu state 1, so each test must end back on that menu. Test e pauses the battle first and then
 * calls checkEnemyHits and updateEnemies by hand on values it set itself. Test f loads TileMap a
 * second time, with one-byte reads, and compares the result with a normal load.
 */
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** Level 1 battles, each started from the main menu and left again through the menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    static GameScreen screen;

    @BeforeClass
    public static void start() {
        screen = Phone.start();
    }

    /**
     * The right soft key pauses the battle and the left soft key leaves it from the pause screen,
     * the same steps test c checks; the await then waits for the menu to reach state 1 again.
     */
    static void backToMenu() {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        Phone.await("main menu", () -> screen.menu != null && screen.menu.state == 1);
    }

    @Test
    public void a_walkingRightScrollsToTheFirstWaveAndFiveAttacks() throws Exception {
        BattleScreen b = Phone.battle();
        assertEquals(1, b.level);
        assertEquals(12, b.ammo);
        // level_01 has types 1 and 2 together at column 38: low nibble 1, high nibble 2.
        assertEquals(0x21, b.mainMap.metadata[38]);
        // Holding right scrolls the map until the first wave starts; if it never starts, await
        // fails after its 20 second limit.
        Phone.hold(Phone.RIGHT, () -> b.waveActive);
        assertTrue(b.scrollX > 300);
        // The expected main type is the low nibble of the column 38 metadata checked above.
        assertEquals(1, Phone.get(b, "mainType"));
        assertTrue((Integer) Phone.get(b, "enemyCount") > 0);
        // The key stays down until the battle state becomes 1.
        Phone.hold('5', () -> b.state == 1);
        backToMenu();
    }

    @Test
    public void b_dyingOpensTheLoseScreenAndFiveGoesToLevelSelect() {
        BattleScreen b = Phone.battle();
        // Nothing attacks here, so the wave kills the player while right is held.
        Phone.hold(Phone.RIGHT, () -> b.waveActive);
        Phone.await("lose screen", () -> screen.menu != null && screen.menu.state == 7);
        // Losing drops the battle from the screen, not just its pause.
        assertNull(screen.battle);
        Phone.press('5');
        assertEquals(3, screen.menu.state);
        // Two right soft presses step back from level select (state 3) to the main menu, which is
        // where the next test expects to start.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, screen.menu.state);
    }

    @Test
    public void c_pauseStopsTheBattleUntilRightSoftAndLeftSoftLeaves() {
        BattleScreen b = Phone.battle();
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(b.paused);
        // While paused, a right press must leave playerX unchanged.
        int x = b.playerX;
        Phone.press(Phone.RIGHT);
        assertEquals(x, b.playerX);
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(b.paused);
        // Moving again after unpausing shows that updates have resumed.
        Phone.hold(Phone.RIGHT, () -> b.playerX > x);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(1, screen.menu.state);
    }

    @Test
    public void d_phoneInterruptionsPauseTheBattle() {
        BattleScreen b = Phone.battle();
        Phone.midlet.pauseApp();
        assertTrue(b.paused);
        Phone.midlet.startApp();
        assertFalse(b.paused);
        screen.hideNotify();
        assertTrue(b.paused);
        // Coming back shows the pause screen through the right soft key.
        screen.showNotify();
        // showNotify brings the battle back on the pause screen, so it must stay paused until the
        // right soft key is pressed.
        Phone.await("pause screen", () -> b.paused);
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(b.paused);
        backToMenu();
    }

    /** Rules checked on a paused battle, where update() no longer moves anything. */
    @Test
    public void e_groundHitsAndPickups() throws Exception {
        BattleScreen b = Phone.battle();
        // The wave is started first so the enemy arrays are in use; the pause then stops update()
        // from changing values between the hand-made calls below.
        Phone.hold(Phone.RIGHT, () -> b.waveActive);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(b.paused);

        // Level 1: nothing above y 13, the band 22..33 always open, below it tile row 7 decides.
        assertFalse(b.canStandAt(b.playerX, 12));
        assertTrue(b.canStandAt(b.playerX, 25));
        // Tiles are 36 px wide, so playerX 400 falls in column 11.
        int col = b.playerX / 36;
        assertTrue(b.canStandAt(b.playerX, 40));
        // The map data is stored row by row, so row 7 of that column sits at col + 7 * maxCols;
        // tile 70 there blocks y 40.
        b.mainMap.data[col + 7 * b.mainMap.maxCols] = 70;
        assertFalse(b.canStandAt(b.playerX, 40));

        int[] state = (int[]) Phone.get(b, "enemyState");
        int[] ex = (int[]) Phone.get(b, "enemyX");
        int[] ey = (int[]) Phone.get(b, "enemyY");
        int[] hp = (int[]) Phone.get(b, "enemyHp");
        int[] dir = (int[]) Phone.get(b, "enemyDir");
        int[] frame = (int[]) Phone.get(b, "enemyFrame");
        int[] side = (int[]) Phone.get(b, "enemySide");
        // With enemyCount 1, only slot 0 is checked, so the other slots' old values cannot change
        // the result.
        Phone.set(b, "enemyCount", 1);
        side[0] = 0;

        // The attack reaches only the side the player faces.
        b.facingLeft = false;
        state[0] = 2;
        hp[0] = 100;
        // The player faces right, so an enemy 5 px to the left is out of reach and keeps all 100
        // hp.
        ex[0] = b.playerX - 5;
        b.checkEnemyHits();
        assertEquals(100, hp[0]);
        ex[0] = b.playerX + 5;
        b.checkEnemyHits();
        assertEquals(100 - b.damage[b.attackType], hp[0]);
        // At 1 hp, one more hit ends the enemy, which shows as state 4.
        hp[0] = 1;
        b.checkEnemyHits();
        assertEquals(4, state[0]);

        // A heart adds one life and, as the last one left, ends the wave.
        int life = b.ammo;
        // The heart is put on the player so that the next update picks it up.
        ex[0] = b.playerX;
        ey[0] = b.playerY;
        state[0] = 7;
        dir[0] = 45;
        // With aliveCount 1, taking this last pickup is what ends the wave.
        Phone.set(b, "aliveCount", 1);
        b.waveActive = true;
        b.updateEnemies();
        assertEquals(life + 1, b.ammo);
        assertEquals(0, state[0]);
        assertFalse(b.waveActive);

        // An item swaps in the enemy's attack and its count; the old life comes back when it runs
        // out instead of the player dying.
        Phone.set(b, "enemyCount", 1);
        state[0] = 8;
        // Frame 2 chooses attack type 2, and ammo becomes that type's maxHealth entry.
        frame[0] = 2;
        dir[0] = 45;
        b.updateEnemies();
        assertEquals(2, b.attackType);
        assertEquals(b.maxHealth[2], b.ammo);
        // With ammo at 0 and the battle unpaused, the item runs out and attackType returns to 0.
        // The life count saved after the heart comes back, and the battle state must not become 2.
        b.ammo = 0;
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("item used up", () -> b.attackType == 0);
        assertEquals(life + 1, b.ammo);
        assertNotEquals(2, b.state);
        backToMenu();
    }

    @Test
    public void f_levelMapReadsTheSameWhenItsStreamHandsOverOneByteAtATime() throws Exception {
        ClassLoader app = BattleTest.class.getClassLoader();
        // The bytes of TileMap's class file are read from the test class path so a second copy can
        // be defined from them.
        byte[] code = Files.readAllBytes(Paths.get(app.getResource("TileMap.class").toURI()));
        // Loads TileMap afresh, with resource streams that return at most one byte per read, as a
        // stream from a compressed jar may.
        ClassLoader loader = new ClassLoader(app) {
            // Only TileMap is defined here; every other class goes to the parent loader, so the
            // two TileMap copies share the same Image and other types.
            protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals("TileMap")) {
                    return super.loadClass(name, resolve);
                }
                // A second define of the same name in one loader throws LinkageError, so an
                // already loaded copy is returned instead.
                Class<?> c = findLoadedClass(name);
                return c != null ? c : defineClass(name, code, 0, code.length);
            }

            public InputStream getResourceAsStream(String name) {
                // Each bulk read hands over at most one byte, and FilterInputStream's read(byte[])
                // also passes through this method; a request for 0 bytes stays 0.
                return new FilterInputStream(app.getResourceAsStream(name)) {
                    public int read(byte[] b, int off, int len) throws IOException {
                        return super.read(b, off, Math.min(len, 1));
                    }
                };
            }
        };
        Class<?> slow = loader.loadClass("TileMap");
        // Both map copies get the same nine 36x216 images.
        Image[] cache = new Image[9];
        for (int i = 0; i < 9; i++) {
            cache[i] = Image.createImage(36, 216);
        }
        // The reloaded TileMap is a separate class, so its own type is passed in as the parameter
        // type, and null goes in that place.
        Object read = slow.getConstructor(int.class, int.class, int.class, int.class, int.class, int.class, slow, Image[].class)
                .newInstance(8, 6, 2, 1, 36, 36, null, cache);
        TileMap whole = new TileMap(8, 6, 2, 1, 36, 36, null, cache);
        // The copy's fields are read by reflection because its class is not the TileMap this test
        // compiles against.
        assertEquals(whole.mapWidth, Phone.get(read, "mapWidth"));
        assertArrayEquals(whole.data, (byte[]) Phone.get(read, "data"));
        assertArrayEquals(whole.metadata, (byte[]) Phone.get(read, "metadata"));
    }
}
