import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the Midlet in MicroEmulator without a window, the way its Headless launcher does. Each
 * key or tap is handed to the canvas and painted as one frame on the display's event thread,
 * between the frames of the game's own loop, so no frame sees half of it.
 */
final class Phone {

    static final String KEYPAD = "org/microemu/device/default/keypad.xml";
    static final String TOUCH = "org/microemu/device/default/device.xml";

    interface Condition {
        boolean holds() throws Exception;
    }

    final Midlet midlet;
    final Canvas canvas;
    private final Graphics screen;

    /** device: "--device" and a descriptor, or "--resizableDevice" with a width and a height. */
    Phone(String... device) throws Exception {
        String[] args = new String[device.length + 3];
        System.arraycopy(device, 0, args, 0, device.length);
        args[device.length] = "--appclassloader";
        args[device.length + 1] = "system";
        args[device.length + 2] = "Midlet";
        Headless.main(args);
        await(() -> MIDletBridge.getCurrentMIDlet() instanceof Midlet
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null);
        midlet = (Midlet) MIDletBridge.getCurrentMIDlet();
        canvas = (Canvas) Display.getDisplay(midlet).getCurrent();
        screen = Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics();
    }

    int mode() {
        return Midlet.getMode(midlet);
    }

    void key(int code) throws Exception {
        frame(() -> {
            if (canvas instanceof MainCanvas) {
                ((MainCanvas) canvas).keyPressed(code);
            } else {
                ((MealCanvas) canvas).keyPressed(code);
            }
        });
    }

    void tap(int x, int y) throws Exception {
        frame(() -> ((MealCanvas) canvas).pointerPressed(x, y));
    }

    /** A screen that is still loading drops keys and taps, so the input is repeated until done. */
    void key(int code, Condition done) throws Exception {
        repeat(() -> key(code), done);
    }

    void tap(int x, int y, Condition done) throws Exception {
        repeat(() -> tap(x, y), done);
    }

    void quit() {
        if (!Midlet.isFinished(midlet)) {
            Midlet.quit(midlet);
        }
    }

    private interface Input {
        void give() throws Exception;
    }

    private void repeat(Input input, Condition done) throws Exception {
        for (int i = 0; i < 20; i++) {
            input.give();
            if (within(1000, done)) {
                return;
            }
        }
        fail("the screen did not take the input");
    }

    private void frame(Runnable input) throws InterruptedException {
        CountDownLatch painted = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(() -> {
            input.run();
            if (canvas instanceof MainCanvas) {
                ((MainCanvas) canvas).paint(screen);
            } else {
                ((MealCanvas) canvas).paint(screen);
            }
            painted.countDown();
        });
        if (!painted.await(5, TimeUnit.SECONDS)) {
            fail("no frame was painted");
        }
    }

    static void await(Condition condition) throws Exception {
        if (!within(20000, condition)) {
            fail("condition not met within 20 s");
        }
    }

    private static boolean within(long millis, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
        return true;
    }

    /** Reads a private field; owner is an object, or a class for a static field. */
    static Object field(Object owner, String name) throws Exception {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }
}
