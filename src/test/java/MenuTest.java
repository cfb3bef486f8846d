/*
 * Steps through the menu screens, with all tests sharing one started screen and running in name
 * order.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** Menu screens with no saved progress; each test starts and ends on the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static GameScreen screen;

    @BeforeClass
    public static void start() {
        screen = Phone.start();
    }

    @Test
    public void a_menuWrapsAndOpensAboutHelpAndIntro() throws Exception {
        MenuScreen m = screen.menu;
        // The menu wraps both ways: UP from row 0 goes to row 4, and DOWN goes back to row 0.
        Phone.press(Phone.UP);
        assertEquals(4, m.menuIndex);
        Phone.press(Phone.DOWN);
        assertEquals(0, m.menuIndex);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(4, m.state);
        // Text scrolls 20 px per press, never above the top.
        Phone.press(Phone.DOWN);
        assertEquals(-20, Phone.get(m, "scrollY"));
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals(0, Phone.get(m, "scrollY"));
        // Going back leaves menuIndex where it was, so each DOWN and FIRE opens the next row:
        // state 5, then state 6.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, m.state);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(5, m.state);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(6, m.state);
        // The intro goes back by itself at 675 updates.
        m.stateTimer = 670;
        Phone.await("intro ends", () -> m.state == 1);
    }

    @Test
    public void b_characterCarouselWrapsBothWaysAndFivePicks() {
        MenuScreen m = screen.menu;
        // The earlier tests leave the cursor on another row, so it is moved back up to row 0.
        while (m.menuIndex != 0) {
            Phone.press(Phone.UP);
        }
        Phone.press(Phone.FIRE);
        assertEquals(2, m.state);
        assertEquals(1, m.currentIndex);
        // RIGHT counts down with wrap and LEFT counts up, so the steps run 1, 0, 2, 0; each turn
        // is awaited because it is not immediate.
        Phone.press(Phone.RIGHT);
        Phone.await("turn", () -> m.currentIndex == 0);
        Phone.press(Phone.RIGHT);
        Phone.await("turn", () -> m.currentIndex == 2);
        Phone.press(Phone.LEFT);
        Phone.await("turn", () -> m.currentIndex == 0);
        Phone.pause(200);
        // 5 picks the character, though it also counts as back.
        Phone.press('5');
        assertEquals(3, m.state);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, m.state);
    }

    @Test
    public void c_levelSelectOffersOnlyLevelOneWithoutProgress() {
        MenuScreen m = screen.menu;
        // From row 0, the first FIRE opens the character carousel and the second picks a character
        // and opens level select.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(3, m.state);
        // Without progress, neither DOWN nor UP moves off level 1.
        Phone.press(Phone.DOWN);
        assertEquals(1, m.levelIndex);
        Phone.press(Phone.UP);
        assertEquals(1, m.levelIndex);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, m.state);
    }
}
