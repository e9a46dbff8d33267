import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class AssetLoader {

    private SpriteImage[] queueImage = new SpriteImage[ 20 ];
    private String[] queuePath = new String[ 20 ];
    /**
     * count is the number of queued entries and index the next one to load. Capacity is fixed at
     * 20, and slots are never reused.
     */
    int count = 0, index = 0;
    private boolean toggle = true;
    private boolean tail = false;

    public AssetLoader( boolean extraPending ) {
        tail = !extraPending;
    }

    public final void add( SpriteImage image, String path ) {
        if ( count < queuePath.length ) {
            queueImage[ count ] = image;
            queuePath[ count ] = path;
            count++;
        } else {
            throw new RuntimeException( "Unable to add for loading " + path );
        }
    }

    public final boolean hasPending() {
        if ( index < count ) {
            return true;
        }
        // With extraPending set, one extra true is reported after the queue drains.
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
        } else if ( index < count ) {
            System.gc();
            try {
                queueImage[ index ].image = Image.
                        createImage( queuePath[ index ] );
            } catch ( IOException e ) {
                e.printStackTrace();
            }
            index++;
            toggle = true;
        }
    }
}
