/*
 * Runs the MIDlet lifecycle and switches the display between a menu canvas and a game canvas. The
 * constructor loads a locale-picked string table and help text, the high-score table, both screens
 * and all sounds. startApp shows the menu and starts one worker thread whose run loop ticks
 * whichever screen state selects (0 menu, 1 game). When that screen reports done, dispatchState
 * swaps to the other screen. A quit request from requestQuit or destroyApp ends the loop, which
 * stops the current screen, destroys both and notifies the platform.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {
    private Display display;
    private GameScreen gameScreen;
    private MenuScreen menuScreen;
    /**
     * Stays true until the game screen is first shown, so startApp repeats its first-run branch
     * until a game has been entered.
     */
    private boolean firstRun = true;
    /**
     * -1 before startApp, 0 while the menu is current, 1 while the game is current. The worker
     * thread reads it each pass to pick the screen to tick.
     */
    private int state = -1;
    /**
     * Set by requestQuit or destroyApp and checked once per pass of the run loop.
     */
    private boolean quitRequested = false;
    private boolean stopped = false;
    private boolean newGame;
    private Thread gameThread;
    private ScoreTable highScores;
    /**
     * Static so the static accessors below can read it; filled once by the constructor.
     */
    private static String[] strings;

    public String getString( int index ) {
        return strings[index];
    }

    /**
     * Bank entries follow the first 16 fixed strings, so getStringFromBank(0) returns strings[16].
     */
    public static String getStringFromBank( int index ) {
        return strings[16 + index];
    }

    public static int getStringCount() {
        // Counts bank entries only, e.g. a table of 20 strings gives 4.
        return strings.length - 16;
    }

    public GameMIDlet() {
        try {
            // Load strings
            String lang = null;

            try {
                // Keeps only the language part, e.g. "en-US" gives "en". A null property makes
                // length() throw, and the empty catch leaves lang null so "/en" is used.
                lang = System.getProperty( "microedition.locale" );
                if( lang.length() > 2 ) lang = lang.substring( 0, 2 );
            } catch( Exception e ) {
            }

            String name;
            if( lang != null ) {
                name = "/" + lang.toLowerCase();
            } else {
                name = "/en";
            }
            InputStream is = getClass().getResourceAsStream( name );
            // A missing locale resource falls back to English.
            if( is == null ) {
                is = getClass().getResourceAsStream( "/en" );
            }
            DataInputStream dis = new DataInputStream( is );
            // Resource layout: one count byte, then that many readUTF strings.
            strings = new String[dis.readByte()];
            for( int i = 0; i < strings.length; i++ ) {
                strings[i] = dis.readUTF();
            }
            is.close();
            is = null;

            // Load help
            is = getClass().getResourceAsStream( name + ".hlp" );
            // The help lookup falls back on its own, so a locale with a string table but no help
            // file still gets English help.
            if( is == null ) {
                is = getClass().getResourceAsStream( "/en.hlp" );
            }
            dis = new DataInputStream( is );
            String helpText = dis.readUTF();
            is.close();
            is = null;

            // Load high scores
            try {
                highScores = new ScoreTable( "HallOfFame", "aaa", 0, 1, 10, true );
            } catch( Exception e ) {
                // A null table switches off the high-score check and leaves the game's high score
                // at 0, since both screen switches test for null.
                highScores = null;
            }

            // Create screens
            display = Display.getDisplay( this );

            ScreenMetrics menuLayout = new ScreenMetrics();
            menuScreen = new MenuScreen();
            menuScreen.setHelpText( helpText );
            menuScreen.setScores( highScores );
            menuScreen.setMidlet( this );
            menuScreen.setupCommands( menuLayout );
            menuScreen.setCommandListener( menuScreen );

            Metrics gameLayout = new Metrics();
            gameScreen = new GameScreen();
            gameScreen.setMidlet( this );
            gameScreen.setupCommands( gameLayout );
            // The game screen's commands also go to the menu, so a single commandAction handles
            // commands from both canvases.
            gameScreen.setCommandListener( menuScreen );

            SoundManager.loadAll( this );

            menuScreen.setGameScreen( gameScreen );

            // Continue is offered from the start only if the game screen reports it is already
            // running.
            GameLoopCanvas.setContinueEnabled( gameScreen.isRunning() );

        } catch( Exception e ) {
            e.printStackTrace();
            // Any loading failure ends the MIDlet.
            notifyDestroyed();
        }
    }

    public void startApp() {
        try {
            if( firstRun ) {
                menuScreen.start();
                Haptics.lightsOn();
                display.setCurrent( menuScreen );
                state = 0;
            } else if( state == 0 ) {
                menuScreen.resume();
            } else {
                gameScreen.resume();
            }

            // Start game thread, once: a resume finds it still running
            if( gameThread == null ) {
                gameThread = new Thread( this );
                gameThread.start();
            }

        } catch( Exception e ) {
            e.printStackTrace();
            notifyDestroyed();
        }
    }

    public void pauseApp() {
        if( state == 0 ) {
            menuScreen.pause();
        } else {
            gameScreen.pause();
        }
    }

    public void destroyApp( boolean unconditional ) {
        quitRequested = true;

        try {
            if( gameThread != null ) {
                // Waits until the run loop sees quitRequested, stops the screens and finishes its
                // cleanup.
                gameThread.join();
            }
        } catch( Exception e ) {
        }
    }

    public void setNewGame( boolean newGame ) {
        this.newGame = newGame;
        // Marks the menu as current, so when the menu then reports done, dispatchState opens the
        // game screen.
        state = 0;
    }

    private void showMenuScreen() {
        // Already on the menu: nothing to switch.
        if( state == 0 ) {
            return;
        }
        state = 0;
        boolean isHighScore = false;

        // Three cases. A finished game is stopped and continue is disabled. A running game is
        // paused and continue is allowed. An already paused game just keeps continue allowed.
        if( gameScreen.isDone() && !gameScreen.isRunning() ) {
            // Game finished: stop it and check for a new high score
            gameScreen.stop();
            GameLoopCanvas.setContinueEnabled( false );
            if( ( highScores != null ) && ( highScores.isBetter( 0, gameScreen.getScore() ) ) ) {
                isHighScore = true;
            }
        } else if( !gameScreen.isPaused() ) {
            // Pause the game before returning to the menu
            gameScreen.pause();
            GameLoopCanvas.setContinueEnabled( true );
        } else {
            GameLoopCanvas.setContinueEnabled( true );
        }
        menuScreen.start();
        display.setCurrent( menuScreen );
        // Runs after the menu is made current, so the name form replaces it; its OK command saves
        // the entry and shows the score list.
        if( isHighScore ) {
            menuScreen.showNameEntry( 0, gameScreen.getScore() );
        }
        menuScreen.onTick();
    }

    private void dispatchState() {
        // state names the screen being left: 0 (menu) opens the game, 1 (game) opens the menu.
        switch( state ) {
            case 0:
                showGameScreen();
                break;
            case 1:
                showMenuScreen();
                break;
        }
    }

    public void requestQuit() {
        quitRequested = true;
    }

    private void showGameScreen() {
        if( state == 1 ) {
            return;
        }

        GameLoopCanvas.setContinueEnabled( true );
        menuScreen.stop();
        state = 1;

        // If we want to start a new game...
        if( newGame ) {
            // An unfinished game is stopped before a new one starts. On the first run there is
            // nothing to stop yet.
            if( ( !gameScreen.isDone() ) && ( !firstRun ) ) {
                gameScreen.stop();
            }
            gameScreen.repaint();
            if( highScores != null ) {
                // Seeds the game with the top entry of row 0 of the table.
                gameScreen.setHighScore( highScores.getScore( 0, 0 ) );
            } else {
                gameScreen.setHighScore( 0 );
            }
            // Start and switch to game screen
            gameScreen.start();
            display.setCurrent( gameScreen );
        } else { // If we want to resume the current game...
            // A finished game cannot be resumed, so continue restarts it.
            if( gameScreen.isDone() ) {
                gameScreen.start();
            } else {
                gameScreen.resume();
            }
            // Switch to game screen
            display.setCurrent( gameScreen );
        }

        firstRun = false;
    }

    public void run() {
        // Polling loop with no wait of its own; any pacing comes from the screens' run methods.
        while( !stopped ) {
            boolean done = false;

            // Update and switch state
            if( state == 0 ) {
                menuScreen.run();
                done = menuScreen.isDone();
            } else if( state == 1 ) {
                gameScreen.run();
                done = gameScreen.isDone();
            }
            // Checked right after the tick, so a screen that finishes in this pass is switched
            // away from in the same pass.
            if( done ) {
                dispatchState();
            }

            // Handle quit request
            if( quitRequested ) {
                // Stops whichever screen is current before both are destroyed.
                if( state == 0 ) {
                    menuScreen.stop();
                } else {
                    gameScreen.stop();
                }
                stopped = true;
            }
        }
        gameScreen.onDestroy();
        menuScreen.onDestroy();
        notifyDestroyed();
    }
}
