/*
 * Holds one preloaded tone Sound per game event in static fields and plays them on request.
 * loadAll must run before any play method; the MIDlet constructor calls it. Each loader reads a
 * resource through one shared scratch buffer into an array of exact size. Every play method checks
 * the shared soundEnabled flag, plays once and records the sound in currentSound, so switching
 * sound off can stop the one started last.
 */
package unnamed;

import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;

import javax.microedition.midlet.MIDlet;

public class SoundManager {

    private static boolean soundEnabled = true;
    private static Sound onceUponATimeSound;
    private static Sound bonusSound;
    private static Sound cageSound;
    private static Sound coinSound;
    private static Sound damageSound;
    private static Sound gameEndSound;
    private static Sound gameOverSound;
    private static Sound gameStartSound;
    private static Sound keySound;
    private static Sound lordSound;
    private static Sound titleSound;
    private static Sound transportationSound;

    /**
     * Last sound started; setSoundEnabled(false) stops only this one.
     */
    private static Sound currentSound = null;

    public static Sound loadSound( MIDlet midlet, String name, byte[] buffer ) throws Exception {
        DataInputStream dis = new DataInputStream( midlet.getClass().getResourceAsStream( name ) );
        int length = 0;
        int n;
        // Reads until end of stream (-1) or until the buffer is full, when the requested length is
        // 0 and read returns 0. So a resource must fit in the buffer.
        while( ( n = dis.read( buffer, length, buffer.length - length ) ) > 0 ) {
            length += n;
        }
        byte[] data = new byte[length];
        // Copies out just the bytes read, so the caller can reuse the same buffer for the next
        // sound.
        System.arraycopy( buffer, 0, data, 0, data.length );
        Sound retval = new Sound( data, Sound.FORMAT_TONE );
        dis.close();
        return retval;
    }

    public static void loadAll( MIDlet midlet ) {
        try {
            // One 1000-byte scratch buffer is shared by all loads, which limits each tone file to
            // that size.
            byte[] buffer = new byte[1000];
            onceUponATimeSound = loadSound( midlet, "/onceuponatime.ott", buffer );
            bonusSound = loadSound( midlet, "/bonus.ott", buffer );
            cageSound = loadSound( midlet, "/cage.ott", buffer );
            coinSound = loadSound( midlet, "/coin.ott", buffer );
            damageSound = loadSound( midlet, "/damage.ott", buffer );
            gameEndSound = loadSound( midlet, "/gameend.ott", buffer );
            gameOverSound = loadSound( midlet, "/gameover.ott", buffer );
            gameStartSound = loadSound( midlet, "/gamestart.ott", buffer );
            keySound = loadSound( midlet, "/key.ott", buffer );
            lordSound = loadSound( midlet, "/lord.ott", buffer );
            titleSound = loadSound( midlet, "/title.ott", buffer );
            transportationSound = loadSound( midlet, "/transportation.ott", buffer );
        } catch( Exception e ) {
            // A failure leaves that sound and every later one in the list unloaded.
            e.printStackTrace();
        }
    }

    public static void setSoundEnabled( boolean soundEnabled ) {
        SoundManager.soundEnabled = soundEnabled;
        if( !soundEnabled ) {
            if( currentSound != null ) {
                currentSound.stop();
            }
        }
    }

    public static void playEvent( int event ) {
        // 0 cage, 1 lord, 2 damage; any other value plays nothing.
        switch( event ) {
            case 0: {
                playCage();
                break;
            }
            case 1: {
                playLord();
                break;
            }
            case 2: {
                playDamage();
                break;
            }
        }
    }

    public static void playTitle() {
        if( soundEnabled ) {
            // Plays once; nothing is played and currentSound is left unchanged while sound is off.
            titleSound.play( 1 );
            currentSound = titleSound;
        }
    }

    public static void playLord() {
        if( soundEnabled ) {
            lordSound.play( 1 );
            currentSound = lordSound;
        }
    }

    public static void playCage() {
        if( soundEnabled ) {
            cageSound.play( 1 );
            currentSound = cageSound;
        }
    }

    public static void playCoin() {
        if( soundEnabled ) {
            coinSound.play( 1 );
            currentSound = coinSound;
        }
    }

    public static void playDamage() {
        if( soundEnabled ) {
            damageSound.play( 1 );
            currentSound = damageSound;
        }
    }

    public static void playOnceUponATime() {
        if( soundEnabled ) {
            onceUponATimeSound.play( 1 );
            currentSound = onceUponATimeSound;
        }
    }

    public static void playBonus() {
        if( soundEnabled ) {
            bonusSound.play( 1 );
            currentSound = bonusSound;
        }
    }

    public static void playGameStart() {
        if( soundEnabled ) {
            gameStartSound.play( 1 );
            currentSound = gameStartSound;
        }
    }

    public static void playKey() {
        if( soundEnabled ) {
            keySound.play( 1 );
            currentSound = keySound;
        }
    }

    public static void playTransportation() {
        if( soundEnabled ) {
            transportationSound.play( 1 );
            currentSound = transportationSound;
        }
    }

    public static void playGameOver() {
        if( soundEnabled ) {
            gameOverSound.play( 1 );
            currentSound = gameOverSound;
        }
    }

    public static void playGameEnd() {
        if( soundEnabled ) {
            gameEndSound.play( 1 );
            currentSound = gameEndSound;
        }
    }
}
