/*
 * Drives whole rounds of the game through Phone, which boots the Midlet in MicroEmulator and hands
 * keys or taps to whichever canvas it shows. The keypad descriptor yields a MainCanvas and the
 * touch one a MealCanvas. Each test waits for mode 3, then repeats an input until the expected
 * mode or choices value appears, so a screen still loading cannot fail it. Results are read
 * through reflection on private fields and Midlet's static accessors.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Plays both versions in MicroEmulator. Tap positions are on its 176x220 screen, inside the
 * placeholder buttons.
 */
public class GameTest {

    /**
     * Raw negative key codes passed straight to keyPressed; the picks below use digit character
     * codes instead.
     */
    private static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private Phone phone;

    @After
    public void quit() {
        phone.quit();
    }

    /**
     * Quits any earlier phone first, so the new Phone's wait for the current MIDlet does not find
     * the old one; returns only once mode 3 is reached.
     */
    private Phone start(String... device) throws Exception {
        if (phone != null) {
            phone.quit();
        }
        phone = new Phone(device);
        Phone.await(() -> phone.mode() == 3);
        return phone;
    }

    private int choices() throws Exception {
        return ((Integer) Phone.field(phone.canvas, "choices")).intValue();
    }

    /**
     * True when slot 78 of the table is non-negative; 78 is the choices value the four picks below
     * end on.
     */
    private boolean likedByTable() {
        return Midlet.getSlotTable(phone.midlet)[78] >= 0;
    }

    @Test
    public void eachDeviceGetsItsVersionAndLoadsThroughTheSplashToTheTitle() throws Exception {
        phone = new Phone("--device", Phone.KEYPAD);
        assertTrue(phone.canvas instanceof MainCanvas);
        Phone.await(() -> phone.mode() == 2);
        Phone.await(() -> phone.mode() == 3);
        start("--device", Phone.TOUCH);
        assertTrue(phone.canvas instanceof MealCanvas);
    }

    @Test
    public void aRoundByKeys() throws Exception {
        Phone p = start("--device", Phone.KEYPAD);
        p.key(FIRE, () -> p.mode() == 4);
        // After each pick, choices must reach the code at the same index: picks 2, 1, 4, 3 give 1,
        // 4, 19, 78.
        int[] picks = { '2', '1', '4', '3' }, codes = { 1, 4, 19, 78 };
        for (int i = 0; i < 4; i++) {
            int code = codes[i];
            p.key(picks[i], () -> choices() == code);
        }
        // Minimizing the window pauses the MIDlet and restoring it starts it again: the round and
        // the frame loop, which alone moves eating on to the question, go on.
        MIDletBridge.getMIDletAccess().pauseApp();
        Thread.sleep(500);
        MIDletBridge.getMIDletAccess().startApp();
        p.key('1', () -> p.mode() == 6);
        Phone.await(() -> p.mode() == 7);
        p.key('1', () -> p.mode() == 8);
        // MainCanvas keeps its verdict in liked, and it must match the sign of slot 78.
        assertEquals(likedByTable(), Phone.field(p.canvas, "liked"));
        Phone.await(() -> p.mode() == 9);
        // Key 1 starts a new round, which must clear choices back to 0.
        p.key('1', () -> p.mode() == 4);
        assertEquals(0, choices());
    }

    @Test
    public void aRoundByTaps() throws Exception {
        Phone p = start("--device", Phone.TOUCH);
        p.tap(44, 193, () -> p.mode() == 4);
        // Dish titles stand at a fifth of the width apart, below the footer.
        int[] picks = { 2, 1, 4, 3 }, codes = { 1, 4, 19, 78 };
        for (int i = 0; i < 4; i++) {
            int code = codes[i];
            // Pick 2 taps x 70 and pick 4 taps x 140.
            p.tap(35 * picks[i], 205, () -> choices() == code);
        }
        p.tap(88, 197, () -> p.mode() == 6);
        Phone.await(() -> p.mode() == 7);
        p.tap(44, 168, () -> p.mode() == 8);
        // MealCanvas names the same verdict likes.
        assertEquals(likedByTable(), Phone.field(p.canvas, "likes"));
        Phone.await(() -> p.mode() == 9);
        p.tap(44, 192, () -> p.mode() == 4);
        assertEquals(0, choices());
    }

    @Test
    public void aTapOnAWideScreenIsTurnedIntoThePortraitFrame() throws Exception {
        Phone p = start("--resizableDevice", "220", "176");
        // Portrait (x, y) stands at (y, 176 - x): next at (44, 193), the second title at (70, 205).
        p.tap(193, 132, () -> p.mode() == 4);
        p.tap(205, 106, () -> choices() == 1);
    }

    @Test
    public void key9AndTheExitButtonEndTheMidlet() throws Exception {
        Phone p = start("--device", Phone.KEYPAD);
        // No done-condition here, since the MIDlet ends; quit and the next start skip a finished
        // one.
        p.key(Canvas.KEY_NUM9);
        assertTrue(Midlet.isFinished(p.midlet));
        assertNotSame(p.midlet, MIDletBridge.getCurrentMIDlet());
        Phone touch = start("--device", Phone.TOUCH);
        touch.tap(132, 193);
        assertTrue(Midlet.isFinished(touch.midlet));
        assertNotSame(touch.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void arrowKeysStepTheVolumeBetween0And100() throws Exception {
        Phone p = start("--device", Phone.KEYPAD);
        // Volume starts at 60: up and right each add 10, stopping at 100, while down and left take
        // 10 away.
        int[][] steps = { { UP, 70 }, { RIGHT, 80 }, { UP, 90 }, { RIGHT, 100 }, { UP, 100 },
                { DOWN, 90 }, { LEFT, 80 } };
        for (int[] step : steps) {
            p.key(step[0]);
            assertEquals(step[1], Phone.field(SoundManager.class, "volume"));
        }
        // From 80, eight steps reach 0 and the ninth checks that it stays there.
        for (int i = 0; i < 9; i++) {
            p.key(DOWN);
        }
        assertEquals(0, Phone.field(SoundManager.class, "volume"));
    }

    @Test
    public void aKeyThatIsNoPickOrActionChangesNothing() throws Exception {
        Phone p = start("--device", Phone.KEYPAD);
        p.key(Canvas.KEY_NUM7);
        assertEquals(3, p.mode());
        p.key(FIRE, () -> p.mode() == 4);
        // The final check repeats this wait, so keys 5 and 0 must not take the Midlet out of
        // running.
        Phone.await(() -> Midlet.isRunning(p.midlet));
        p.key(Canvas.KEY_NUM5);
        p.key(Canvas.KEY_NUM0);
        assertEquals(4, p.mode());
        assertEquals(0, choices());
        assertTrue("no next menu is loading", Midlet.isRunning(p.midlet));
    }
}
