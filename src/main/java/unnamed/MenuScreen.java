/*
 * Shows the title canvas and the forms the menu opens: help, about and the score list share
 * scoresForm, while name entry has its own form. commandAction handles commands from this canvas
 * and from the game screen. New game and continue set pendingCommand, pass the choice to the
 * MIDlet and set actionDone, so isDone turns true and the MIDlet's loop switches to the game. The
 * sound and vibration toggles flip an entry of the inherited settings array, refresh both screens'
 * commands and save. update counts idle time and plays the title tune on the first frame.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class MenuScreen extends GameLoopCanvas {

    private TextField nameField;
    private ScoreTable scores;
    /**
     * Set by start and showNotify and cleared by paintContent after one full draw, so the title is
     * painted once per showing.
     */
    private boolean needsRedraw = true;
    private Image titleImage;
    
    private Form scoresForm;
    private Form nameForm;
    private ScreenMetrics layout;
    /**
     * Score kept between showNameEntry and the OK command.
     */
    private int pendingScore;
    private GameScreenBase gameScreen;
    private String helpText;
    private boolean firstFrame = true;
    private boolean actionDone;
    /**
     * Displayable that the back command returns to.
     */
    private Displayable returnScreen;
    /**
     * 0 none, 1 new game, 2 continue.
     */
    private int pendingCommand;

    public MenuScreen() {
    }

    public void setGameScreen( GameScreenBase gameScreen ) {
        this.gameScreen = gameScreen;
    }
    
    private void applyPendingCommand() {
        actionDone = true;
        // Only 1 means a new game; 2 resumes the current one.
        super.midlet.setNewGame( pendingCommand == 1 );
        pendingCommand = 0;
    }

    /**
     * Milliseconds since the last reset; crossing 5000 calls onLeave once.
     */
    private int idleTicks = 0;
    
    public void onEnter() {
        idleTicks = 0;
    }
    
    public void commandAction( Command c, Displayable d ) {
        super.commandAction( c, d );
        if( c == exitCommand ) {
            super.midlet.requestQuit();
        } else if( c == backCommand ) {
            Display display = Display.getDisplay( super.midlet );
            if( returnScreen == this ) {
                // Returning to the menu canvas restarts the idle count.
                idleTicks = 0;
            }
            display.setCurrent( returnScreen );
            returnScreen = null;
            // Empties the shared form so the next help, about or score view starts blank.
            while( scoresForm.size() > 0 ) {
                scoresForm.delete( 0 );
            }
        } else if( c == newGameCommand ) {
            pendingCommand = 1;
            applyPendingCommand();
        } else if( c == continueCommand ) {
            pendingCommand = 2;
            applyPendingCommand();
        } else if( c == helpCommand ) {
            scoresForm.setTitle( super.midlet.getString( 1 ) );
            scoresForm.append( helpText );
            Display display = Display.getDisplay( super.midlet );
            // Remembers the current displayable so back returns to the menu or game screen,
            // whichever opened help.
            returnScreen = display.getCurrent();
            display.setCurrent( scoresForm );
        } else if( c == highScoresCommand ) {
            showScores( Display.getDisplay( super.midlet ).getCurrent() );
        } else if( c == GameLoopCanvas.aboutCommand ) {
            scoresForm.setTitle( super.midlet.getString( 11 ) );
            scoresForm.append( "Miki's World 1: The Lost Tiara v1.1.2\nCopyright 2002 Northwind Games\nwww.northwind.example" );
            Display display = Display.getDisplay( super.midlet );
            returnScreen = display.getCurrent();
            display.setCurrent( scoresForm );
        } else if( ( c == soundOnCommand ) || ( c == soundOffCommand ) ) {
            // Flips between 0 and 1: 0 gives 1 and 1 gives 0.
            settings[1]++; settings[1] %= 2;
            refreshCommands();
            // Both screens refresh their commands so each shows the new setting.
            gameScreen.refreshCommands();
            SoundManager.setSoundEnabled( settings[1] == 1 );
            saveSettings();
        } else if( ( c == vibrateOnCommand ) || ( c == vibrateOffCommand ) ) {
            settings[2]++; settings[2] %= 2;
            refreshCommands();
            gameScreen.refreshCommands();
            Haptics.setVibrationEnabled( settings[2] == 1 );
            saveSettings();
        } else if( c == okCommand ) {
            // Adds the entry to row 0. A failed save is ignored, but the entry still stays in
            // memory.
            scores.insertEntry( 0, nameField.getString(), pendingScore );
            try {
                scores.save();
            } catch( Exception e ) {
            }
            // Back from this score list returns to the menu canvas.
            showScores( this );
        }
    }

    private void showScores( Displayable display ) {
        scoresForm.setTitle( super.midlet.getString( 2 ) );
        String scoresTxt = "";
        // Builds one line per entry, such as "1. name - score", with the score formatted by the
        // game screen. A failing entry is printed and the rest are still listed, though it may
        // leave a partial line.
        for( int counter = 0; counter < scores.getColumns(); counter++ ) {
            try {
                scoresTxt += "" + ( counter + 1 ) + ". ";
                scoresTxt += scores.getName( 0, counter ) + " - ";
                scoresTxt += gameScreen.toText( scores.getScore( 0, counter ) ) + "\n";
            } catch( Exception ex ) {
                ex.printStackTrace();
            }
        }
        scoresForm.append( scoresTxt );
        returnScreen = display;
        Display.getDisplay( super.midlet ).setCurrent( scoresForm );
    }

    public void setupCommands( Object layout ) throws Exception {
        super.setupCommands( layout );

        // The layout must be a ScreenMetrics or the cast throws.
        this.layout = (ScreenMetrics) layout;

        scoresForm = new Form( "" );
        scoresForm.addCommand( GameLoopCanvas.backCommand );
        scoresForm.setCommandListener( this );

        // The layout's name limit caps both the field's constructor size and its maximum size.
        nameField = new TextField( super.midlet.getString( 8 ), "", this.layout.getMaxNameLength(), TextField.ANY );
        nameField.setMaxSize( this.layout.getMaxNameLength() );

        nameForm = new Form( super.midlet.getString( 7 ) );
        nameForm.addCommand( GameLoopCanvas.okCommand );
        nameForm.setCommandListener( this );
        nameForm.append( nameField );
    }

    public void setScores( ScoreTable theScores ) {
        scores = theScores;
    }

    public void start() {
        try {
            // The image is loaded on every start because stop drops it. A failed load leaves it
            // null, and drawTitle then draws nothing.
            titleImage = Image.createImage( "/title.png" );
        } catch( Exception e ) {
            e.printStackTrace();
        }
        pendingCommand = 0;
        actionDone = false;
        needsRedraw = true;
        super.start();
    }

    public void onTick() {
    }

    public void update( int msElapsed, int unusedParam ) {
        try {
            idleTicks += msElapsed;
            // Fires only on the tick that crosses 5000: 4990 + 20 gives 5010 with 4990 below the
            // limit, and the next tick sees 5010 - 20 already at 5000 or more.
            if( ( idleTicks >= 5000 ) && ( idleTicks - msElapsed < 5000 ) ) {
                super.onLeave();
            }
            // Never set back to true, so the title tune plays once per MenuScreen object.
            if( firstFrame ) {
                firstFrame = false;
                SoundManager.playTitle();
            }
            // While a command is pending the sleep is skipped, so the switch to the game is not
            // delayed.
            switch( pendingCommand ) {
                case 1:
                case 2:
                    break;
                
                default:
                    Thread.sleep( 10 ); // 10 ms
            }
        } catch( Exception e ) {
        }
    }

    public void paintContent( Graphics g ) {
        // Clearing and drawing happen only when a redraw was requested, so later frames leave the
        // screen untouched.
        if( needsRedraw ) {
            g.setColor( 0xFFFFFF );
            g.fillRect( 0, 0, getWidth(), getHeight() );
        }
        if( needsRedraw ) {
            needsRedraw = false;
            drawTitle( g );
        }
    }

    private void drawTitle( Graphics g ) {
        if( titleImage == null ) return;

        // Centers the layout area in the canvas, then the image in that area. A 128x128 canvas, a
        // 120x100 layout and an 80x40 image give xStart 4 and yStart 14, so the image is drawn at
        // (24, 44).
        int xStart = ( getWidth() - layout.getScreenWidth() ) / 2;
        int yStart = ( getHeight() - layout.getScreenHeight() ) / 2;
        int x = xStart + ( layout.getScreenWidth() - titleImage.getWidth() ) / 2;
        int y = yStart + ( layout.getScreenHeight() - titleImage.getHeight() ) / 2;

        g.drawImage( titleImage, x, y, Graphics.TOP | Graphics.LEFT );
    }

    public void onKeyPressed( int keyCode, int gameAction ) {
        super.onLeave();
    }

    public void showNotify() {
        super.showNotify();
        // Force redraw
        needsRedraw = true;
    }

    public void stop() {
        super.stop();
        // A value far above 5000 keeps the crossing test in update false until onEnter or back
        // resets the count.
        idleTicks = 100000;
        titleImage = null;
    }

    public void setHelpText( String text ) {
        helpText = text;
    }

    public void showNameEntry( int index, int score ) {
        pendingScore = score;
        // Starts each entry with an empty name.
        nameField.setString( "" );
        Display.getDisplay( super.midlet ).setCurrent( nameForm );
    }

    public boolean isDone() {
        return actionDone;
    }

}
