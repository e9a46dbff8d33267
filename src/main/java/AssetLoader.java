import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class AssetLoader {

    private SpriteImage[] queueImage = new SpriteImage[ 20 ];
    private String[] queuePath = new String[ 20 ];
    /**
     * queueFront counts queued entries and queueEnd is the next one to load. Capacity is fixed at
     * 20, and slots are never reused.
     */
    int queueFront = 0, queueEnd = 0;
    private boolean toggle = true;
    private boolean tail = false;

    public AssetLoader( boolean noWindows ) {
        tail = !noWindows;
    }

    public final void add( SpriteImage image, String path ) {
        if ( queueFront < queuePath.length ) {
            queueImage[ queueFront ] = image;
            queuePath[ queueFront ] = path;
            queueFront++;
        } else {
            throw new RuntimeException( "Unable to add for loading " + path );
        }
    }

    public final boolean hasPending() {
        if ( queueEnd < queueFront ) {
            return true;
        }
        // With noWindows set, one extra true is reported after the queue drains.
        if ( !tail ) {
            tail = true;
            return true;
        }
        return false;
    }

    public final void loadNext() {
        // Only every second call loads an image. A failed load still counts as done.
        if ( toggle ) {
            toggle = false;
        } else if ( queueEnd < queueFront ) {
            System.gc();
            try {
                queueImage[ queueEnd ].image = Image.
                        createImage( queuePath[ queueEnd ] );
            } catch ( IOException e ) {
                e.printStackTrace();
            }
            queueEnd++;
            toggle = true;
        }
    }
}
