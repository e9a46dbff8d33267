/*
 * Plays one bundled MP3 at a time through a single MMAPI Player, chosen by a sound index from 0 to
 * 12. It keeps a shared volume from 0 to 100 that is applied to each new player. init must run
 * before playSound or isPlaying, since both rely on the Midlet for resource loading and on the
 * duration table that init builds. isPlaying combines that table with the player state, so a sound
 * counts as playing for at least its listed length.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager {

    private static int volume = 60;
    private static int[] soundDurations;
    private static Player player;
    private static VolumeControl volumeControl;
    private static int currentSound = -1;
    private static long soundStartTime = -1;
    private static Midlet midlet;

    /**
     * Clamps to 0..100, so volumeUp at 95 stores 100. A failing setLevel is ignored, and the
     * stored level still applies to the next player.
     */
    private static void setVolume( int v ) {
        volume = v;
        if ( volume > 100 ) {
            volume = 100;
        }
        if ( volume < 0 ) {
            volume = 0;
        }
        try {
            if ( volumeControl != null ) {
                volumeControl.setLevel( volume );
            }
        } catch ( Throwable th ) {
        }
    }

    public static void volumeUp() {
        setVolume( volume + 10 );
    }

    public static void volumeDown() {
        setVolume( volume - 10 );
    }

    /**
     * Any current player is stopped and closed first, so an index outside 0..12 just silences
     * playback and leaves currentSound at -1.
     */
    public static void playSound( int sound ) {
        if ( player != null ) {
            try {
                currentSound = -1;
                player.stop();
                player.close();
                player = null;
            } catch ( Throwable th ) {
            }
        }
        if ( sound < 0 || sound >= 13 ) {
            return;
        }
        currentSound = sound;
        // The start time and index are set before the player is created, so even if loading fails
        // below, isPlaying reports true for the listed duration.
        soundStartTime = System.currentTimeMillis();
        String fileName = null;
        switch ( sound ) {
            case 0 /*soundMainTheme*/:
                fileName = "/intro.mp3";
                break;
            case 1 /*soundClick*/:
                fileName = "/click.mp3";
                break;
            case 2 /*soundLike1*/:
                fileName = "/like1.mp3";
                break;
            case 3 /*soundLike2*/:
                fileName = "/like2.mp3";
                break;
            case 4 /*soundLike3*/:
                fileName = "/like3.mp3";
                break;
            case 5 /*soundLike4*/:
                fileName = "/like4.mp3";
                break;
            case 6 /*soundLike5*/:
                fileName = "/like5.mp3";
                break;
            case 7 /*soundLike6*/:
                fileName = "/like6.mp3";
                break;
            case 8 /*soundNotLike1*/:
                fileName = "/notlike1.mp3";
                break;
            case 9 /*soundNotLike2*/:
                fileName = "/notlike2.mp3";
                break;
            case 10 /*soundNotLike3*/:
                fileName = "/notlike3.mp3";
                break;
            case 11 /*soundNotLike4*/:
                fileName = "/notlike4.mp3";
                break;
            case 12 /*soundEat*/:
                fileName = "/eat.mp3";
                break;
        }
        try {
            player = Manager.createPlayer( midlet.getClass().getResourceAsStream( fileName ), "audio/mp3" );
            player.realize();
            volumeControl = (VolumeControl)player.getControl( "VolumeControl" );
            if ( volumeControl != null ) {
                volumeControl.setLevel( volume );
            }
            player.prefetch();
            player.start();
        } catch ( Throwable e ) {
        }
    }

    /**
     * True within the sound's listed duration from its start, then only while the player is in the
     * STARTED state; for index 1, the first 653 ms always count.
     */
    public static boolean isPlaying() {
        if ( currentSound < 0 ) {
            return false;
        }
        if ( System.currentTimeMillis() - soundStartTime < soundDurations[ currentSound ] ) {
            return true;
        }
        if ( player == null ) {
            return false;
        }
        if ( player.getState() == Player.STARTED ) {
            return true;
        }
        return false;
    }

    public static void init( Midlet midlet ) {
        SoundManager.midlet = midlet;
        // Lengths in milliseconds, indexed like the cases in playSound.
        soundDurations = new int[ 13 ];
        soundDurations[ 0 ] = 4248;
        soundDurations[ 1 ] = 653;
        soundDurations[ 2 ] = 2016;
        soundDurations[ 3 ] = 2016;
        soundDurations[ 4 ] = 3132;
        soundDurations[ 5 ] = 5688;
        soundDurations[ 6 ] = 3744;
        soundDurations[ 7 ] = 2520;
        soundDurations[ 8 ] = 2448;
        soundDurations[ 9 ] = 2448;
        soundDurations[ 10 ] = 3636;
        soundDurations[ 11 ] = 3060;
        soundDurations[ 12 ] = 2448;
    }

}
