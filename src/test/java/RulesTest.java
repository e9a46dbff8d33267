/*
 * Checks the rules directly from the test thread, without going through Phone's input: the slot
 * table's contents and repeatability, AssetLoader's pacing and its handling of a missing file, and
 * SoundManager's timing and id range.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the screens, on the emulator's device with no game running. */
public class RulesTest {

    @BeforeClass
    public static void device() throws Exception {
        // Booting and quitting one Phone sets up the emulator device, so the image and sound calls
        // below run on it.
        new Phone("--device", Phone.KEYPAD).quit();
    }

    @Test
    public void slotTableHas106LikedAnd150DislikedEntriesTheSameOnEveryStart() {
        Midlet first = new Midlet(), second = new Midlet();
        Midlet.initSlots(first);
        Midlet.initSlots(second);
        int liked = 0, disliked = 0;
        for (byte entry : Midlet.getSlotTable(first)) {
            // Values from -9 to 9, and any beyond 100 either way, count as neither liked nor
            // disliked.
            if (entry >= 10 && entry <= 100) {
                liked++;
            } else if (entry <= -10 && entry >= -100) {
                disliked++;
            }
        }
        assertEquals(106, liked);
        assertEquals(150, disliked);
        // Two separate Midlets filled by initSlots must hold identical tables, so the table does
        // not vary between starts.
        assertArrayEquals(Midlet.getSlotTable(first), Midlet.getSlotTable(second));
    }

    @Test
    public void assetLoaderLoadsOnEverySecondCallAndCountsAFailedLoadAsDone() {
        SpriteImage dish = new SpriteImage(), missing = new SpriteImage();
        AssetLoader loader = new AssetLoader(false);
        loader.add(dish, "/d1.png");
        loader.add(missing, "/none.png");
        // Each item takes two calls: the first leaves the image null and the second loads it, so
        // the missing file's two calls end with null and nothing pending.
        loader.loadNext();
        assertNull(dish.image);
        loader.loadNext();
        assertNotNull(dish.image);
        loader.loadNext();
        loader.loadNext();
        assertNull(missing.image);
        assertFalse(loader.hasPending());
    }

    @Test
    public void assetLoaderWithNoWindowsReportsOneExtraPendingAfterItsQueueDrains() {
        AssetLoader loader = new AssetLoader(true);
        // With nothing queued, the first call still reports pending and the second does not.
        assertTrue(loader.hasPending());
        assertFalse(loader.hasPending());
    }

    @Test
    public void aSoundPlaysForItsListedDurationAndAnIdOutside0To12StartsNone() throws Exception {
        long start = System.currentTimeMillis();
        SoundManager.playSound(1);
        assertTrue(SoundManager.isPlaying());
        Phone.await(() -> !SoundManager.isPlaying());
        // Id 1 must last at least 653 ms; await polls every 10 ms.
        assertTrue(System.currentTimeMillis() - start >= 653);
        // The earlier sound has already ended, so false here means id 13 started nothing.
        SoundManager.playSound(13);
        assertFalse(SoundManager.isPlaying());
    }
}
