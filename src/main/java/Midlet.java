/*
 * Chooses a touch or keypad canvas at start and drives its repaints from the display thread,
 * sleeping up to one frame before each repaint. Game state such as key code, mode, running flag,
 * frame timestamp and slot table lives in instance fields. Other classes reach these fields
 * through static accessors that take the Midlet as their first argument. initSlots fills the
 * 256-entry slot table using two generators with fixed seeds.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet whose frame loop runs on the display event thread: each run() repaints and then queues
 * the next run() with callSerially until finished is set or the MIDlet is paused.
 */
public class Midlet extends MIDlet implements Runnable {

    // frame rate
    private int          frameRate;
    static int                   screenWidth           = 240, screenHeight = 320;

    // paskutinio kadro laikas
    private long         lastFrameTime         = -1;

    private boolean      finished              = false;
    // Set while the system has the MIDlet paused: the frame loop stops until startApp.
    private boolean      paused                = false;
    // gijai skirta vėliava
    private boolean      running               = true;
    private Canvas       canvas;


    public Midlet() {
        // Five frames per second gives run() a target frame time of 1000 / 5 = 200 ms.
        frameRate = 5;
        
        // Builds SoundManager's duration table and hands it this instance for resource loading,
        // which playSound and isPlaying both need.
        SoundManager.init( this );
    
        
    }

    public void startApp() {
        // Called again when the MIDlet resumes after pauseApp: the game goes on with its canvas.
        if ( canvas == null ) {
            // A device that reports pointer events gets the touch version, any other the keypad one.
            Canvas probe = new Canvas() {
                protected void paint( Graphics g ) {
                }
            };
            if ( probe.hasPointerEvents() ) {
                canvas = new MealCanvas( this );
            } else {
                canvas = new MainCanvas( this );
            }
        }
        paused = false;
        Display display = Display.getDisplay( this );
        display.setCurrent( canvas );
        display.callSerially( this );
    }

    public void pauseApp() {
        paused = true;
    }

    public void destroyApp( boolean unconditional ) {
        finished = true;
    }

    public void run() {

        int targetFrameTime = ( int ) ( 1000.0 / frameRate );
        if ( running ) {
            long time = System.currentTimeMillis();
            if ( lastFrameTime < 0 ) {
                lastFrameTime = time;
            }
            // run() sets lastFrameTime only while it is negative; otherwise it changes only
            // through setLastFrameTime.
            long deltaTime = time - lastFrameTime;
            if ( deltaTime < 0 ) {
                deltaTime = 0;
            }
            // Clamping to 0..targetFrameTime-1 keeps the sleep between 1 ms and a full frame: 50
            // ms elapsed gives a 150 ms sleep, and 300 ms elapsed gives 1 ms.
            if ( deltaTime > targetFrameTime ) {
                deltaTime = targetFrameTime - 1;
            }
            try {
                Thread.sleep( targetFrameTime - deltaTime );
            } catch ( InterruptedException e ) {
            }
        } else {
            try {
                Thread.sleep( 1 );
            } catch ( InterruptedException e ) {
            }
        }

        canvas.repaint();
        // Once finished or paused is set, no further run() is queued and the loop stops.
        if ( !finished && !paused ) {
            Display.getDisplay( this ).callSerially( this );
        }
    }

    private byte[]               slotTable;

    private int                  seed                  = 611879;

    private int                  probeCount;

    // tiesinis kongruentinis generatorius: skaičius nuo 0 iki max-1
    private int nextRandom( int max ) {
        // The product may wrap past int range, but the remainder stays below Integer.MAX_VALUE in
        // magnitude, so Math.abs yields a value in 0..max-1. From the starting seed,
        // nextRandom(256) first returns 126.
        seed = ( seed * 16807 + 13 ) % Integer.MAX_VALUE;
        return Math.abs( seed ) % max;
    }

    // randa neužimtą slotą
    private int pickFreeSlot() {
        int slot = nextRandom( 256 );
        int skip = 7;
        // skip starts in 0..6, and the walk wraps from 255 to 0, counting down on each free slot.
        // It stops on a free slot once skip is 0, so it returns the skip-th free slot after the
        // start, or the start itself if that slot is free and skip is 0. At least one zero entry
        // is required or the loop never ends.
        for ( skip = nextRandom( skip );  skip > 0 || ( skip <= 0 && slotTable[ slot ] != 0 ); ) {
            slot++;
            if ( slot >= 256 ) {
                slot = 0;
            }
            if ( slotTable[ slot ] == 0 ) {
                skip--;
            }
            probeCount++;
        }
        return slot;
    }

     public static boolean isSoundPlaying() {
        return ( SoundManager.isPlaying() );
    }
    
    /**
     * Returns 0 for an unmapped key; number keys 2, 8, 4, 6 and 5 share actions 2, 3, 4, 5 and 1
     * with codes -1, -2, -3, -4 and -5, and -6 and -7 give 6 and 7.
     */
    protected static int keyToAction( int keyCode ) {
        int action = 0;
        switch ( keyCode ) {

            case -7:
                action = 7;
                break;
            case -6:
                action = 6;
                break;

            case Canvas.KEY_NUM2:
            case -1:
                action = 2;
                break;
            case -2:
            case Canvas.KEY_NUM8:
                action = 3;
                break;
                
            case Canvas.KEY_NUM4:
            case -3:
                action = 4;
                break;
                
            case -4:
            case Canvas.KEY_NUM6:
                action = 5;
                break;
                
            case -5:
            case Canvas.KEY_NUM5:
                action = 1;
                break;
        }
        return action;
    }

    private int                  mode                  = 2;
    private int                  keyCode;

    
    
    /**
     * The i-th of 106 picked slots gets 10 + i*90/106, rising from 10 at i=1 to 100 at i=106. The
     * other 150 slots get a value from -10 to -100.
     */
    static void initSlots( Midlet midlet ) {
        midlet.slotTable = new byte[ 256 ];
        Random rand = new Random( 627371 );
        int likedSlots = 106;
         for ( int i = 1; i <= likedSlots; i++  ) {
            int slot = midlet.pickFreeSlot();
            if ( midlet.slotTable[ slot ] != 0 ) {
               System.out.println( "bug" );
            }
            midlet.slotTable[ slot ] = (byte)(10 + i * 90 / likedSlots );
         }
        for ( int i = 0; i < 256; i++ ) {
                if ( midlet.slotTable[ i ] == 0 )
                        midlet.slotTable[ i ] = (byte)(-10 - rand.nextInt( 91 ));
        }
    }

    static int setKeyCode( Midlet midlet, int keyCode ) {
        midlet.keyCode = keyCode;
        return midlet.keyCode;
    }
    
    static int setMode( Midlet midlet, int mode ) {
        midlet.mode = mode;
        return midlet.mode;
    }
    
    static int getKeyCode( Midlet midlet ) {
        return midlet.keyCode;
    }
    /**
     * finished is set first so the frame loop queues no run() after the current one.
     */
    static void quit( Midlet midlet ) {
        midlet.finished = true;
        midlet.notifyDestroyed();
    }

    /**
     * Clearing running makes run() sleep only 1 ms per pass instead of pacing frames.
     */
    static boolean setRunning( Midlet midlet, boolean running ) {
        return midlet.running = running;
    }


    static byte[] getSlotTable( Midlet midlet ) {
        return midlet.slotTable;
    }

    static boolean isRunning( Midlet midlet ) {
        return midlet.running;
    }

    static long setLastFrameTime( Midlet midlet, long lastFrameTime ) {
        return midlet.lastFrameTime = lastFrameTime;
    }

    static boolean isFinished( Midlet midlet ) {
        return midlet.finished;
    }

    static void adjustVolume( Midlet midlet ) {
        // Key codes -1 and -4 raise the volume by 10, and -2 and -3 lower it. Any other key leaves
        // it unchanged.
        if ( midlet.keyCode == -1 || midlet.keyCode == -4 )
            SoundManager.volumeUp();
        else if ( midlet.keyCode == -2 || midlet.keyCode == -3 )
            SoundManager.volumeDown();
    }
    
    static int getMode( Midlet midlet ) {
        return midlet.mode;
    }

}
