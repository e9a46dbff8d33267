/*
 * Holds one lcdui Image that loadImage fills from a resource path; getHeight reports 0 while no
 * image is set.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class SpriteImage {

    Image image;

    final int getHeight() {
        return image != null ? image.getHeight() : 0;
    }

    final void loadImage( final String name ) {
        try {
            image = Image.createImage( name );
        } catch ( IOException e ) {
        }
    }

}
