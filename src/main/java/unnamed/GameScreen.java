/*
 * Runs a J2ME side-scrolling platform level and, once unlocked, a small turn-based chain-reaction
 * board game against the computer, both on one canvas. The host loop calls update with elapsed
 * milliseconds; update gathers them into ticks of at least 20 ms and dispatches on state, so
 * platform states move the player, enemies, platforms and camera while board states go to
 * updateMenu, and paintContent draws whichever side is active. loadLevel reads level.bin and the
 * tile map, and buildPlatforms turns it into platform, coin and door tables sorted by row, which
 * the per-tick code walks through a visible window. changeStage switches between the intro and
 * outro scripts, the main area, rooms behind doors and the timed boss stage, each a band of map
 * rows with its own camera limits, and the fades between them slide a snapshot kept in
 * backBuffer2. A one-byte record in the GameData record store, set by collecting every coin or by
 * entering a key sequence, makes start open the menu instead of the level.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public class GameScreen extends GameScreenBase {
    // the metrics of the game
    Metrics metrics;

    // cells turned into walls when the boss stage starts
    private short[] doorCells;
    // cells of the keys of the boss stage
    private short[] keyCells;
    /**
     * Keys picked up outside the boss stage; changeStage(1) turns that many door cells into walls.
     */
    private int keysCollected;
    /**
     * Index into keyCells of the boss key now shown; the HUD shows keyCells.length minus this as
     * keys left.
     */
    private int bossKeyIndex;
    /**
     * Reported by isDone; set when the game over, ending or board result has run its time, or when
     * the menu's back command is chosen.
     */
    private boolean finished = false;
    /**
     * Reported by isRunning; start sets it and the same end paths clear it.
     */
    private boolean running;
    /**
     * Tile map whose byte array is edited in place for coins, keys, the gate and the boss walls.
     */
    private TileMap levelMap;
    /**
     * Sweeps boxes against the solid tiles of the map array handed to it in loadLevelData.
     */
    private TileCollider collider;
    /**
     * Reloaded by initMenuAssets, whose board end screen shows its top half.
     */
    private Image gameOverImage;
    Image damageImage;
    /**
     * Size of one frame of itemsImage, which holds five frames side by side: the flying key uses
     * frames 1 and 2, enemies frames 3 and 4.
     */
    int itemWidth;
    int itemHeight;
    // image of the items
    Image itemsImage;
    /**
     * Frames are getLordWidth apart after a margin of twice getLordFrameOffset; lordFrame picks
     * the column.
     */
    Image lordImage;
    /**
     * Frames are viewWidth wide: 0 and 1 are used when moving left, 2 and 3 when moving right.
     */
    Image playerImage;
    private Image numbersImage;
    private Image timeImage;
    private Image tilesImage;
    private Image skyImage;
    private Image cloudsImage;
    private int tileWidth;
    private int tileHeight;

    // stages of the level
    private final byte STAGE_MAIN = 0;
    private final byte STAGE_ROOM = 1;
    private final byte STAGE_BOSS = 2;
    /**
     * Current area: -1 intro script, -2 outro script, 0 main area, 1 room, 2 boss stage; the
     * non-negative values match STAGE_MAIN, STAGE_ROOM and STAGE_BOSS.
     */
    private byte mode;
    /**
     * Argument handed to changeStage when a fade-out finishes: 0 main area, 1 boss stage, 2 + i
     * room i. This numbering differs from mode, where the boss stage is 2.
     */
    private byte pendingStage;
    /**
     * Ticks between enemy drops; the code uses the literal 35 in updatePlayerMovement and in the
     * lord throwing cycles.
     */
    private final int SPAWN_INTERVAL = 35;

    // platform flags
    public static final int PLATFORM_HIDDEN = 1;
    /**
     * Clears bit 0 (PLATFORM_HIDDEN); the lord sequences clear the same bit with 0xfffe to reveal
     * a platform.
     */
    public static final int PLATFORM_VISIBLE_MASK = 65534;
    /**
     * Bits 1 and 2 hold the movement type; animatePlatforms moves a platform only when they equal
     * exactly 2 or 4.
     */
    public static final int PLATFORM_MOVE_RIGHT = 2;
    public static final int PLATFORM_MOVE_LEFT = 4;
    public static final int PLATFORM_MOVE_MASK = 6;
    public static final int PLATFORM_TYPE_MASK = 6;
    /**
     * Bits 3 to 5 hold the travel range in tiles; a range of 0 makes a moving platform wrap across
     * the whole level width instead of swinging back and forth.
     */
    public static final int PLATFORM_RANGE_SHIFT = 3;
    public static final int PLATFORM_RANGE_MASK = 56;
    public static final int PLATFORM_RANGE_0 = 0;
    public static final int PLATFORM_RANGE_1 = 8;
    public static final int PLATFORM_RANGE_2 = 16;
    public static final int PLATFORM_RANGE_3 = 24;
    public static final int PLATFORM_RANGE_4 = 32;
    /**
     * Bits 6 and 7 hold the speed level; animatePlatforms uses level + 1, so PLATFORM_SPEED_1 is
     * the slowest.
     */
    public static final int PLATFORM_SPEED_SHIFT = 6;
    public static final int PLATFORM_SPEED_MASK = 192;
    public static final int PLATFORM_SPEEDS = 4;
    public static final int PLATFORM_SPEED_1 = 0;
    public static final int PLATFORM_SPEED_2 = 64;
    public static final int PLATFORM_SPEED_3 = 128;

    // tile types
    private final byte TILE_PLATFORM = 13;
    /**
     * A key occupies two cells, TILE_KEY with TILE_KEY_TOP above it; buildPlatforms adds the top
     * half and a pickup clears both.
     */
    private final byte TILE_KEY = 12;
    private final byte TILE_KEY_TOP = 21;
    /**
     * Coins and doors alternate between their two tile codes as animation frames; see the item
     * loop in update.
     */
    private final byte TILE_COIN = 6;
    private final byte TILE_COIN_ALT = 20;
    private final byte TILE_SWITCH = 7;
    private final byte TILE_DOOR = 15;
    private final byte TILE_DOOR_ALT = 22;
    /**
     * Tile written over door cells when the boss stage starts.
     */
    private final byte TILE_WALL = 23;
    private final byte TILE_BARRIER = 23;
    private final byte TILE_BLOCK = 1;
    private final byte TILE_GROUND = 1;

    /**
     * Milliseconds gathered across update calls; a tick runs only once it reaches 20, and the
     * whole amount is passed on as that tick's elapsed time.
     */
    private int frameAccumulator;

    /**
     * Width of one player sprite frame in pixels, also used as the player's body width for
     * collisions and centring.
     */
    int viewWidth;
    /**
     * Player sprite height, set in loadLevel; also the height of the collision box.
     */
    int viewHeight;
    /**
     * Half the span of the player's footprint on platforms, measured from the sprite centre; e.g.
     * a 14-pixel width gives 6.
     */
    private int halfViewWidth;
    /**
     * Player position in 1/16 pixel units (>> 4 gives pixels); playerX is the sprite's left edge
     * and playerY its feet line.
     */
    private int playerX;
    private int playerY;
    /**
     * Main-area position kept while inside a room so changeStage(0) puts the player back at the
     * door; -1 means none.
     */
    private int savedPlayerX = -1;
    private int savedPlayerY = -1;
    /**
     * Start points in 1/16 pixel units, from level.bin values multiplied by scaleX or scaleY.
     */
    private short startX;
    private short startY;
    private short bossStartX;
    private short bossStartY;
    /**
     * Start point of each room, indexed like roomDoors and roomRows.
     */
    private short[] roomStartX;
    private short[] roomStartY;

    // table storing the vertical offset depending on the jump frame
    private int[] jumpTable = new int[]{67, 64, 58, 48, 36, 23, 7, -7, -23, -36, -48, -58, -64, -67};
    /**
     * Index into jumpTable for the jump in progress; a jump lasts one tick per entry unless it
     * lands first.
     */
    private int animPhase;
    /**
     * Column of playerImage to draw; standing keeps 0 or 2 so the last facing is kept.
     */
    private int playerFrame;
    /**
     * Ticks a damage effect stays; updatePlayerMovement compares against the literal 21.
     */
    private final int HIT_DURATION = 21;
    /**
     * Per-tick horizontal speeds and fall speed in 1/16 pixel units, derived from scaleX and
     * scaleY in setupCommands.
     */
    private int airSpeed;
    private int walkSpeed;
    private int fallSpeed;
    private Random rng = new Random(System.currentTimeMillis());
    /**
     * Milliseconds spent in the game over, ending or decided board states; each ends the game
     * after its own limit.
     */
    private int stateTimer;
    /**
     * Current STATE_ value; update, paintContent and the key handler dispatch on it.
     */
    private int state;
    /**
     * State restored when a fade-in ends.
     */
    private int returnState;

    // game states
    private final int STATE_PLAY = 0;
    private final int STATE_GAME_OVER = 3;
    private final int STATE_LORD_FIRST = 4;
    private final int STATE_LORD_SECOND = 5;
    private final int STATE_NO_HUD = 7;
    private final int STATE_BOSS = 6;
    private final int STATE_FADE_IN = 10;
    private final int STATE_FADE_OUT = 11;
    private final int STATE_ENDING = 12;

    private Image endImage;
    /**
     * Current MOVE_ value: standing and walking accept new input, the jump modes run through
     * jumpTable, and MOVE_FALL adds fallSpeed each tick until the player lands.
     */
    private int moveMode;

    // movement modes of the player
    private final int MOVE_STAND = 0;
    private final int MOVE_LEFT = 1;
    private final int MOVE_RIGHT = 2;
    private final int MOVE_JUMP_LEFT = 3;
    private final int MOVE_JUMP_UP = 4;
    private final int MOVE_JUMP_RIGHT = 5;
    private final int MOVE_FALL = 6;

    /**
     * Coins collected; also the value getScore reports.
     */
    private int score;
    private int highScore;
    /**
     * Coins in the level, recounted from the map by buildPlatforms.
     */
    private short totalCoins = 55;
    /**
     * Snapshot of the world drawn before a fade-out and again after the stage change; paintContent
     * slides it across the screen during the fades.
     */
    private Image backBuffer2;
    /**
     * Boss countdown in milliseconds; changeStage(1) sets 67000, and the first 7000 of it are the
     * camera pan and warnings before the 60 playable seconds.
     */
    private int timeLeft;
    /**
     * Lives, raised by coins up to 6; reaching 0 means game over.
     */
    private int lives;
    /**
     * Held direction: -2 left, 2 right, 0 none; jumpInput is -1 while a jump key is held. Any key
     * release clears both.
     */
    private int walkInput;
    private int jumpInput;
    /**
     * Index of the first platform in the visible window; platformCount says how many follow it.
     * Set by updatePlatformRange and used by every platform loop.
     */
    private int platformFirst;
    // x, y, length and flags of every platform
    private short[][] platforms;
    // current x of every platform
    private short[] platformX;
    private int platformCount;
    /**
     * Platform the player stands on, or -1; while set, the player is carried by the platform's
     * horizontal motion.
     */
    private int platformIndex;
    /**
     * Tick counter driving all animation; reset to 0 when each fade starts, so during fades it
     * counts the 35 fade ticks.
     */
    private int frameTick;
    /**
     * x, y pairs in pixels for the three enemy slots; y is the feet line.
     */
    private short[] enemyPos;
    private final int MAX_ENEMIES = 3;
    /**
     * Next slot spawnEnemy fills; it advances only when that slot was free, so a busy slot blocks
     * new spawns.
     */
    private int enemyIndex;
    /**
     * Walking step per tick, 1 or -1.
     */
    private byte[] enemyDir;
    /**
     * -1 free, 0 falling, 1 walking.
     */
    private byte[] enemyState;
    /**
     * Damage effect position per enemy slot in pixels, -1 in the x entry meaning none; hitTime
     * holds the tick of each hit.
     */
    private short[] hitPos;
    private int[] hitTime;
    /**
     * Offsets from the player's position at which the damage effect is drawn.
     */
    private int damageOffsetX;
    private int damageOffsetY;
    private final int ENEMY_STEP = 1;
    /**
     * Pixel position of a picked-up key flying right across the level; -1 when none.
     */
    private int keyItemX;
    private int keyItemY;
    /**
     * Platform index whose landing starts the first lord sequence; secondLordPlatform does the
     * same for the second.
     */
    private short firstLordPlatform;
    // three packed 10-bit platform indices shown after the first lord
    private int firstHiddenPlatforms;
    private short secondLordPlatform;
    // three packed 10-bit platform indices shown after the second lord
    private int secondHiddenPlatforms;
    /**
     * Progress through the lord events: 0 before the first, 1 during it, 2 between them, 3 during
     * the second, 4 after.
     */
    private int levelStage;
    /**
     * Tick a lord sequence or the gate opening began; endTick advances once per tick in those
     * states, so endTick - startTick is the sequence's age.
     */
    private int startTick;
    /**
     * Where the lord is drawn; lordPosY is set to 0 on blink-off ticks and when the lord leaves.
     */
    private short lordPosX;
    private short lordPosY;
    private short firstLordX;
    private short firstLordY;
    private short secondLordX;
    private short secondLordY;
    private short bossLordX;
    private short bossLordY;
    /**
     * Lord sprite column: 1 is held during the ticks before a throw, 0 at and after it.
     */
    private byte lordFrame;
    /**
     * Row bounds of the stacked areas: the main area ends at mainAreaRows, the boss stage runs
     * from there to bossAreaRows, and room i runs from the previous bound to roomRows[i].
     */
    private short mainAreaRows;
    private short bossAreaRows;
    private short[] roomRows;
    /**
     * Top-left cell of the 2x2 gate, found at TILE_GATE_MARK in the map; the switch writes tiles
     * 16 to 19 there.
     */
    private short gateX;
    private short gateY;
    private final byte TILE_GATE_MARK = 8;
    private final byte TILE_GATE = 16;
    /**
     * Twice the tile size: a level.bin unit times it gives 1/16 pixels, and dividing that by 16
     * gives pixels; e.g. 16-pixel tiles give 32, so 24 units become 48 pixels, three tiles.
     */
    int scaleX;
    int scaleY;
    /**
     * Set by the down key while doorCell is set; updatePlayerMovement consumes it to start a fade.
     */
    private boolean actionPending;
    // door tile under the player, 65535 for the gate, -1 for none
    private int doorCell;
    /**
     * Milliseconds the door hint stays after stepping onto a door; held at 2000 while away from
     * doors.
     */
    private int messageTimer;
    /**
     * Map cell indices of door tiles in row order; door i leads to room i.
     */
    private short[] roomDoors;
    private int endTick;
    /**
     * Per-tile table handed to the collider with the map.
     */
    private byte[] solidTiles = new byte[]{0, 0, 22, 22, 22, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 22};
    /**
     * Coin and door cells as column, row, last animation frame triples in row order; frame -1
     * forces the first redraw.
     */
    private short[] items;
    /**
     * Offset of the first triple at or just above the visible top, kept by updatePlatformRange so
     * the item loop in update starts there.
     */
    private int itemSlot;
    /**
     * Set when the switch opens the gate; stops the second lord's throwing and starts its exit.
     */
    private boolean doorOpened;
    /**
     * While set, the camera is moving on that axis to bring the player back toward the middle.
     */
    private boolean lockX;
    private boolean lockY;
    /**
     * Distances from the screen edges that start and end camera movement; all four are half the
     * screen size minus 2.
     */
    private int deadzoneX;
    private int deadzoneY;
    private int deadW;
    private int deadH;
    /**
     * Top-left of the view in world pixels.
     */
    private int cameraX;
    private int cameraY;
    private int maxCameraX;
    /**
     * Vertical camera bounds for the current area, set by changeStage.
     */
    private int cameraMinY;
    private int cameraMaxY;
    /**
     * Pixels the camera moves per tick while catching up.
     */
    private int stepX;
    private int stepY;
    private final int STATE_DIALOG = 20;
    /**
     * Plays the begin and end scripts: draws their sprites and labels and supplies scrollX and
     * scrollY for the camera.
     */
    private ScriptedSprite dialog;
    /**
     * Set by the fire or 5 key to skip the running script.
     */
    private boolean dialogDone;
    /**
     * Key codes compared with the latest keys pressed; a full match unlocks the menu.
     */
    private int[] cheatCode;
    /**
     * Ring buffer of the last keys, as long as cheatCode; keyIndex is the next slot to write.
     */
    private int[] keyHistory;
    private int keyIndex;
    /**
     * Milliseconds the unlock label stays on screen.
     */
    private int unlockLabelTimer;
    /**
     * During a sideways jump, keeps adding walkSpeed in the jump's direction until a direction key
     * is pressed without the jump key.
     */
    boolean jumpCarry = false;

    // menu and board states
    private final int STATE_MENU = 21;
    private final int STATE_BOARD_PLAYER = 22;
    private final int STATE_BOARD_SPREAD = 23;
    private final int STATE_BOARD_COMPUTER = 24;
    private final int STATE_BOARD_COMPUTER_MOVE = 25;
    private final int STATE_BOARD_FIRST = 21;
    private final int STATE_BOARD_LAST = 25;
    /**
     * The board is 5 columns by 4 rows; the methods below use these sizes as literals.
     */
    private final int BOARD_COLS = 5;
    private final int BOARD_ROWS = 4;

    /**
     * Contents of record 1 of the GameData store; byte 0 set to 1 unlocks the menu.
     */
    private byte[] saveData = new byte[]{0};
    private int menuState;
    /**
     * Set from the list: 1 plays the level, 2 starts the board game, 0 waits.
     */
    private int menuChoice;
    /**
     * Panels the player and the lord stand on beside the board, built from bonusImage in
     * initMenuAssets.
     */
    private Image leftCloudLayer;
    private Image rightCloudLayer;
    private Image menuGridImage;
    private Image cursorImage;
    private Image bonusImage;
    /**
     * 20 cells in row order; the low 3 bits count pieces and bit 8 marks cells owned by the
     * computer.
     */
    private byte[] boardCells;
    /**
     * Ring buffer of cells to receive an overflow; applyTile writes at pendingHead, popPendingTile
     * reads at pendingTail, and equal indices mean empty.
     */
    private byte[] pendingQueue;
    private int pendingHead;
    private int pendingTail;
    /**
     * Cell confirmed by the player, or -1; updateMenu plays it on the next tick.
     */
    private int cursorX;
    private int cursorY;
    /**
     * Cell under the cursor.
     */
    private int cursorCol;
    private int cursorRow;
    private boolean boardReady;
    /**
     * Progress 0 to 10 of the overflow animation; spreadTick is the tick it began.
     */
    private int spreadPhase;
    private int spreadTick;
    /**
     * Cell whose overflow is being animated.
     */
    private int selectedCell;
    private final int SPREAD_FRAMES = 10;
    private boolean cursorValid;
    /**
     * Totals from the last countScores call; chooseComputerMove also runs it on trial boards, so
     * they describe boardCells only right after countScores or updateScores ran on it.
     */
    private int playerPieces;
    private int computerPieces;
    /**
     * Scratch board for the computer's trial moves.
     */
    private byte[] trialCells;
    /**
     * Preferred cells as column, row pairs: corners first, then the other border cells.
     */
    private int[] menuSlots;
    /**
     * Current and target vertical positions of the left panel; boardDrawX and targetX hold the
     * right panel's vertical position.
     */
    private int boardDrawY;
    private int targetY;
    private int boardDrawX;
    private int targetX;
    /**
     * 0 while the board game runs, 1 once the computer has no pieces, 2 once the player has none.
     */
    private int menuPhase;
    /**
     * Cell the computer will play.
     */
    private int computerCol;
    private int computerRow;
    private List levelMenu;
    /**
     * 0 for the player, 1 for the computer; also the owner passed to toggleTile.
     */
    private int turn = 0;

    /**
     * Takes the Metrics object: loads the shared images, sizes the enemy arrays, scales the
     * movement constants, reads the save record and builds the menu.
     */
    public void setupCommands(Object arg) throws Exception {
        super.setupCommands(arg);

        metrics = (Metrics) arg;
        backBuffer2 = Image.createImage(metrics.getScreenWidth(), metrics.getScreenHeight());

        tilesImage = Image.createImage("/tiles.png");
        tileWidth = metrics.getTileWidth();
        tileHeight = metrics.getTileHeight();
        skyImage = Image.createImage("/sky.png");
        cloudsImage = Image.createImage("/clouds.png");

        lordImage = Image.createImage("/lord.png");
        playerImage = Image.createImage("/player.png");
        itemsImage = Image.createImage("/items.png");
        // items.png holds five frames side by side.
        itemWidth = itemsImage.getWidth() / 5;
        itemHeight = itemsImage.getHeight();

        viewWidth = metrics.getPlayerWidth();

        numbersImage = Image.createImage("/numbers.png");
        timeImage = Image.createImage("/time.png");

        halfViewWidth = viewWidth * 3 / 7;

        // initialize the data arrays
        enemyPos = new short[6];
        enemyDir = new byte[3];
        enemyState = new byte[3];
        hitPos = new short[6];
        hitTime = new int[3];

        levelMap = new TileMap();
        collider = new TileCollider();

        // initialize the scaling constants
        scaleX = 16 * tileWidth / 8;
        scaleY = 16 * tileHeight / 8;
        for (int i = 0; i < jumpTable.length; i++)
            jumpTable[i] = (jumpTable[i] * scaleY) >> 4;
        // Speeds are in 1/16 pixel per tick: with 8-pixel tiles walkSpeed is 2 * 16 * 90 / 100 =
        // 28, about 1.75 pixels, airSpeed is 14, and fallSpeed 32, two pixels.
        airSpeed = 1 * scaleX * 90 / 100;
        walkSpeed = 2 * scaleX * 90 / 100;
        fallSpeed = 2 * scaleY;

        stepX = 1;
        stepY = 2;

        dialog = new ScriptedSprite(midlet, this);
        dialog.screenWidth = metrics.getScreenWidth();
        dialog.screenHeight = metrics.getScreenHeight();
        dialog.tileHeight = tileHeight;

        try {
            // Record IDs start at 1, so the first addRecord creates record 1, which onDestroy
            // later overwrites. A failure only prints the trace and leaves saveData as {0},
            // keeping the menu locked.
            RecordStore save = RecordStore.openRecordStore("GameData", true);

            if (save.getNumRecords() == 0)
                save.addRecord(saveData, 0, saveData.length);
            else
                saveData = save.getRecord(1);

            save.closeRecordStore();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Compared from its last entry backwards against the newest keys in keyHistory.
        cheatCode = new int[] {
            55, 55, 55, 55,
            51, 51, 50, 50,
            50, 55, 55, 55,
            51, 51, 56
        };
        keyHistory = new int[cheatCode.length];
        keyIndex = 0;

        buildMenu();
    }

    /**
     * Writes saveData back to record 1; the store is opened without creation, so this relies on
     * setupCommands having created it. Errors only print their trace.
     */
    public void onDestroy() {
        super.onDestroy();

        try {
            RecordStore save = RecordStore.openRecordStore("GameData", false);
            save.setRecord(1, saveData, 0, saveData.length);
            save.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getScore() {
        return score;
    }

    public void setHighScore(int highScore) {
        this.highScore = highScore;
    }

    /**
     * Formats a coin count as collected/total, e.g. 12/55.
     */
    public String toText(int score) {
        return score + "/" + totalCoins;
    }

    /**
     * Key codes are the Canvas keypad codes ('0' is 48, so 53 is the 5 key) and dir is the game
     * action (1 up, 2 left, 5 right, 6 down, 8 fire). The dialog consumes every key, and the
     * ending consumes fire or 5, before the cheat check.
     */
    public void onKeyPressed(int key, int dir) {

        if (state == STATE_DIALOG) {
            if (key == 53 || dir == 8) {
                dialogDone = true;
            }
            return;
        }
        if (state == STATE_ENDING && (key == 53 || dir == 8)) {
            // The first press jumps to the text page shown after 7000 ms; a press on that page
            // ends the game.
            if (stateTimer < 7000)
                stateTimer = 7000;
            else {
                running = false;
                finished = true;
            }
            return;
        }

        // Store the key, then walk backwards through the ring comparing with cheatCode from its
        // end; i reaches -1 only if the whole sequence matched the latest keys.
        keyHistory[keyIndex] = key;

        int ptr = keyIndex;

        int i;
        for (i = cheatCode.length - 1; i >= 0; i--) {
            if (keyHistory[ptr] != cheatCode[i])
                break;

            // Step to the previous slot; adding the length before % keeps the index non-negative.
            ptr = (ptr + keyHistory.length - 1) % keyHistory.length;
        }

        keyIndex = (keyIndex + 1) % keyHistory.length;

        if (i == -1) {
            saveData[0] = 1;
            unlockLabelTimer = 2000;
        }

        // Board and menu states get their own cursor handling; the key then still falls through to
        // the movement checks below.
        if (state >= STATE_BOARD_FIRST && state <= STATE_BOARD_LAST) {
            handleMenuKey(key, dir);
        }

        // Keypad 3 and 1 jump diagonally, 2 or up jumps straight, 6 or right and 4 or left walk;
        // walking sets ±2 and jumping -1.
        if (key == 51) {
            jumpInput = -1;
            walkInput = 2;
        } else if (key == 54 || dir == 5) {
            walkInput = 2;
        } else if (key == 49) {
            jumpInput = -1;
            walkInput = -2;
        } else if (key == 52 || dir == 2) {
            walkInput = -2;
        } else if (key == 50 || dir == 1) {
            jumpInput = -1;
        } else if (key == 56 || dir == 6) {
            // Down or 8 asks to enter the door or gate being touched; updatePlayerMovement acts on
            // it next tick.
            if (doorCell != -1)
                actionPending = true;
        }

    }

    /**
     * Releasing any key stops both walking and jumping input, even if another key is still held.
     */
    public void onKeyReleased(int key, int dir) {
        walkInput = 0;
        jumpInput = 0;
    }

    /**
     * Unlocked saves go to the level menu; otherwise the level loads and the intro script plays
     * through changeStage(-1), which sets state to STATE_DIALOG.
     */
    public void start() {
        finished = false;
        running = true;
        score = 0;
        if (saveData[0] == 1) {
            onLevelFinished();
            state = STATE_MENU;
        } else {
            loadLevel();

            dialogDone = false;
            dialog.load("begin.bin");

            changeStage(-1);
        }

        super.start();
    }

    /**
     * Resets the per-run state and reads level.bin in a fixed order: platform flag bytes, the two
     * lord events, start points, room starts, area row bounds, door and key cells, coin count,
     * boss lord position, then the tile map. buildPlatforms needs the map, so it runs last. A read
     * error prints its trace and the method carries on with what was read.
     */
    public void loadLevel() {
        stateTimer = 0;
        enemyIndex = 0;
        doorCell = -1;
        messageTimer = 0;
        actionPending = false;
        lives = 3;
        platformIndex = -1;
        doorOpened = false;
        platformFirst = 0;

        try {
            damageImage = Image.createImage("/damage.png");
            gameOverImage = Image.createImage("/gameover.png");
            endImage = Image.createImage("/end.png");
        } catch (Exception e) {}

        viewHeight = playerImage.getHeight();

        // Half the difference between one eighth of the player sheet's width and one frame of the
        // two-frame damage sheet, and the same for heights.
        damageOffsetX = (playerImage.getWidth() / 8 - damageImage.getWidth() / 2) / 2;
        damageOffsetY = (playerImage.getHeight() / 8 - damageImage.getHeight() / 2) / 2;

        levelStage = 0;
        moveMode = MOVE_STAND;
        keysCollected = 0;
        bossKeyIndex = 0;
        // Replaced by 67000 when the boss stage starts.
        timeLeft = 60000;

        DataInputStream dis = null;
        try {
            dis = new DataInputStream(this.getClass().getResourceAsStream("/level.bin"));

            // A length byte, then one flags byte per platform run in the map, in row order.
            byte[] data = new byte[dis.readByte()];

            for (int i = 0; i < data.length; i++)
                data[i] = dis.readByte();

            firstLordPlatform = dis.readByte();
            int n2 = dis.readByte();

            // Up to three platform indices packed 10 bits apart, the first read ending in the
            // highest group. Example: 4, 7, 9 pack as (4 << 20) | (7 << 10) | 9, and the reveals
            // at ticks 90, 110 and 130 use 9, then 7, then 4.
            for (int i = 0; i < n2; i++) {
                firstHiddenPlatforms <<= 10;
                firstHiddenPlatforms |= dis.readByte();
            }

            // Lord positions become pixels (/ 16); start positions below stay in 1/16 pixel units.
            firstLordX = (short) (dis.readShort() * scaleX / 16);
            firstLordY = (short) (dis.readShort() * scaleY / 16);
            secondLordPlatform = dis.readByte();

            n2 = dis.readByte();

            for (int i = 0; i < n2; i++) {
                secondHiddenPlatforms <<= 10;
                secondHiddenPlatforms |= dis.readByte();
            }

            secondLordX = (short) (dis.readShort() * scaleX / 16);
            secondLordY = (short) (dis.readShort() * scaleY / 16);
            startX = (short) (dis.readShort() * scaleX);
            startY = (short) (dis.readShort() * scaleY);
            bossStartX = (short) (dis.readShort() * scaleX);
            bossStartY = (short) (dis.readShort() * scaleY);

            // Room count; the same count sizes roomRows below.
            n2 = dis.readByte();
            roomStartX = new short[n2];
            roomStartY = new short[n2];

            for (int i = 0; i < n2; i++) {
                roomStartX[i] = (short) (dis.readShort() * scaleX);
                roomStartY[i] = (short) (dis.readShort() * scaleY);
            }

            // Absolute row where the main area and the boss stage end.
            mainAreaRows = dis.readShort();
            bossAreaRows = dis.readShort();

            roomRows = new short[n2];

            for (int i = 0; i < n2; i++)
                roomRows[i] = dis.readShort();

            doorCells = new short[dis.readByte()];

            for (int i = 0; i < doorCells.length; i++)
                doorCells[i] = dis.readShort();

            keyCells = new short[dis.readByte()];

            for (int i = 0; i < keyCells.length; i++)
                keyCells[i] = dis.readShort();

            // Replaced by the count buildPlatforms takes from the map.
            totalCoins = dis.readByte();
            bossLordX = (short) (dis.readShort() * scaleX / 16);
            bossLordY = (short) (dis.readShort() * scaleY / 16);

            loadLevelData(dis);

            buildPlatforms(data);
        } catch (Exception e) {  e.printStackTrace();}
        finally {
            try { if (dis != null) dis.close(); } catch (Exception e) {}
        }

        // No room to return from at the start of a level.
        savedPlayerX = -1;
        savedPlayerY = -1;

        // Places the player and camera in the main area before the platform window is computed
        // from cameraY.
        changeStage(0);

        keyItemX = -1;
        keyItemY = -1;

        // Windows for the first screen plus one tile below it.
        int n = cameraY + metrics.getScreenHeight() + tileHeight;
        updatePlatformRange(cameraY, n);

        // Starts above the 20 ms threshold so the first update call runs a tick.
        frameAccumulator = 40;
    }

    /**
     * Scans the map row by row, turning each horizontal run of platform tiles into an entry of
     * platforms and clearing those cells, so platforms are drawn and collided as moving objects
     * rather than tiles. It also records the gate, the door and coin cells, and adds the top half
     * of each key. Platform and item tables come out sorted by row, which updatePlatformRange
     * relies on; the i-th run gets data[i] as its flags.
     */
    private void buildPlatforms(byte[] data) {

        // coin and door cells
        Vector A = new Vector();
        // door cells
        Vector B = new Vector();
        // platform runs: column, row, length
        Vector C = new Vector();

        byte[] mm = levelMap.getData();
        int colBonus = levelMap.getColumns();
        int rowBonus = levelMap.getRows();

        // Map cell index, row * columns + col, kept in step with col.
        int count = 0;

        // Recount coins from the map, replacing the value read from level.bin.
        totalCoins = 0;

        for (int row = 0; row < rowBonus; row++) {
            int col = 0;

            for (; col < colBonus; col++, count++) {
                if (mm[count] == 13) {

                    // A run starts here: store its column and row, its length follows.
                    C.addElement(new Integer(col));
                    C.addElement(new Integer(row));

                    int length = 0;

                    // Consume the run, clearing each cell; col and count end one past it.
                    for (; col < colBonus && mm[count] == 13; count++, col++) {

                        mm[count] = 0;

                        length++;
                    }

                    // back onto the run's last cell, so the loop goes on with the cell after it
                    col--;
                    count--;

                    C.addElement(new Integer(length));
                } else if (mm[count] == 8) {
                    gateX = (short) col;
                    gateY = (short) row;
                } else if (mm[count] == 15) {
                    Integer idx = new Integer(count);
                    B.addElement(idx);
                    A.addElement(idx);
                } else if (mm[count] == 6) {
                    totalCoins++;
                    A.addElement(new Integer(count));
                } else if (mm[count] == 12) {
                    // Put the key's top half in the cell above.
                    levelMap.setTile(col, row - 1, (byte) 21);
                }
            }
        }

        roomDoors = new short[B.size()];

        for (int i = 0; i < B.size(); i++)
            roomDoors[i] = ((Integer) B.elementAt(i)).shortValue();

        // Doors and coins share the triple table so update animates both.
        items = new short[A.size() * 3];

        for (int i = 0; i < A.size(); i++) {
            int temp = ((Integer) A.elementAt(i)).intValue();

            items[i * 3] = (short) (temp % levelMap.getColumns());
            items[i * 3 + 1] = (short) (temp / levelMap.getColumns());
            items[i * 3 + 2] = -1;
        }

        itemSlot = 0;

        // One entry per flags byte: x and y in pixels, length in tiles, flags.
        platforms = new short[data.length][4];
        platformX = new short[data.length];

        for (int i = 0; i < data.length; i++) {
            short oldX = ((Integer) C.elementAt(i * 3)).shortValue();
            short row = ((Integer) C.elementAt(i * 3 + 1)).shortValue();
            short l = ((Integer) C.elementAt(i * 3 + 2)).shortValue();

            // Column and row to level units (8 per tile), then to pixels: x = col * 8 * scaleX /
            // 16 = col * tileWidth, e.g. column 3 with 16-pixel tiles gives 48.
            short px = (short) (oldX * 8);
            short py = (short) (row * 8);

            short flags = (short) (data[i] & 0xff);

            short x = (short) (px * scaleX / 16);
            short y = (short) (py * scaleY / 16);

            if (l == 0)
                l = (short) levelMap.getColumns();

            platforms[i][0] = x;
            platforms[i][1] = y;
            platforms[i][2] = l;
            platforms[i][3] = flags;

            // platformX starts at the resting x; animatePlatforms overwrites it for moving
            // platforms.
            platformX[i] = x;
        }
    }

    /**
     * Slides itemSlot and the platform window to the rows between visibleTop and visibleBottom.
     * Both tables are in row order, so each adjustment walks from the last position instead of
     * scanning from the start. The window runs from the first platform at or below visibleTop (or
     * one above it when moving back up) to the last one above visibleBottom.
     */
    private void updatePlatformRange(int visibleTop, int visibleBottom) {
        // Scrolled down: skip items whose row lies above the top, stopping at the last triple.
        if (items[itemSlot + 1] * tileHeight < visibleTop) {
            while (itemSlot < items.length - 3
                && items[itemSlot + 1] * tileHeight < visibleTop)
                itemSlot += 3;
        } else if (items[itemSlot + 1] * tileHeight > visibleTop) {
            // Scrolled up: back off while items are at or below the top, which leaves itemSlot on
            // the first item above it, or on 0.
            while (itemSlot > 0
                && items[itemSlot + 1] * tileHeight >= visibleTop)
                itemSlot -= 3;
        }

        // The view is below the first window platform: advance to the first at or below the top,
        // then count up to the first at or beyond the bottom; if none reaches the bottom the
        // window runs to the end.
        if (visibleTop > platforms[platformFirst][1]) {
            for (int temp = platformFirst; temp < platforms.length; temp++)
                if (platforms[temp][1] >= visibleTop) {
                    platformFirst = temp;
                    break;
                }

            int u = -1;

            for (int temp = platformFirst; temp < platforms.length; temp++)
                if (platforms[temp][1] >= visibleBottom) {
                    u = temp;
                    break;
                }

            if (u == -1)
                u = platforms.length;

            platformCount = u - platformFirst;
        } else {
            // Otherwise step back to the nearest platform above the top (or to 0) so platforms at
            // the top edge stay in the window, then recount.
            if (platformFirst < platforms.length) {
                for (int temp = platformFirst; temp >= 0; temp--)
                    if (platforms[temp][1] < visibleTop || temp == 0) {
                        platformFirst = temp;
                        break;
                    }

                int u = -1;

                for (int temp = platformFirst; temp < platforms.length; temp++)
                    if (platforms[temp][1] >= visibleBottom) {
                        u = temp;
                        break;
                    }

                if (u == -1)
                    u = platforms.length;

                platformCount = u - platformFirst;
            }

        }
    }

    /**
     * Releases the board and level data before the base class stops; start or a menu choice
     * reloads them through loadLevel or initMenuAssets.
     */
    public void stop() {
        releaseMenuAssets();

        dialog.closeStream();

        endImage = null;
        damageImage = null;
        gameOverImage = null;

        roomStartX = null;
        roomStartY = null;
        keyCells = null;
        doorCells = null;
        roomRows = null;
        roomDoors = null;
        platforms = null;
        platformX = null;
        items = null;

        super.stop();
    }

    /**
     * One tick of the platform game: handles a pending door action, spawns enemies, turns inputs
     * into a move mode and a delta in 1/16 pixels, carries the player with their platform, lands
     * on platforms, resolves the move against tiles, applies pickups, then moves the key item and
     * enemies and checks enemy hits. Landing on a lord platform starts that lord's sequence.
     */
    private void updatePlayerMovement(int elapsed, int step) {

        // The world is drawn into backBuffer2 before switching to STATE_FADE_OUT so the fade
        // slides out the last frame; frameTick restarts at 0 to count the 35 fade ticks.
        if (actionPending) {
            messageTimer = 0;

            // In a room any door leads back to the main area.
            if (mode == 1) {
                drawWorld(backBuffer2.getGraphics());

                frameTick = 0;

                returnState = state;
                state = STATE_FADE_OUT;

                pendingStage = 0;
            } else if (doorCell != 65535) {
                for (int i = 0; i < roomDoors.length; i++)
                    if (doorCell == roomDoors[i]) {
                        drawWorld(backBuffer2.getGraphics());

                        frameTick = 0;

                        returnState = state;
                        state = STATE_FADE_OUT;

                        pendingStage = (byte) (2 + i);

                        doorCell = -1;
                        break;
                    }
            } else {
                // doorCell 65535 is the gate: go to the boss stage and resume in STATE_BOSS.
                drawWorld(backBuffer2.getGraphics());

                frameTick = 0;

                returnState = STATE_BOSS;
                state = STATE_FADE_OUT;

                pendingStage = 1;

                doorCell = -1;
            }

            actionPending = false;
        }

        frameTick++;

        // After the first lord sequence ends and before the second begins, an enemy drops from the
        // top of the view every 35 ticks in the main area.
        if (levelStage == 2 && mode == 0 && frameTick % 35 == 0)
            spawnEnemy(-1, cameraY);

        // New moves start only from standing or walking; a jump or fall runs until it ends or
        // lands. Diagonal jumps set jumpCarry and the facing frame.
        if (moveMode == MOVE_STAND || moveMode == MOVE_LEFT
            || moveMode == MOVE_RIGHT) {
            if (jumpInput < 0 && walkInput < 0) {
                moveMode = MOVE_JUMP_LEFT;
                animPhase = 0;
                playerFrame = 1;
                jumpCarry = true;
            } else if (jumpInput < 0 && walkInput > 0) {
                moveMode = MOVE_JUMP_RIGHT;
                animPhase = 0;
                playerFrame = 3;
                jumpCarry = true;
            } else if (jumpInput < 0) {
                moveMode = MOVE_JUMP_UP;
                animPhase = 0;
            } else if (walkInput < 0) {
                moveMode = MOVE_LEFT;
            } else if (walkInput > 0) {
                moveMode = MOVE_RIGHT;
            }
        }

        // Releasing the direction stops walking at once.
        if (walkInput == 0 && (moveMode == MOVE_LEFT || moveMode == MOVE_RIGHT))
            moveMode = MOVE_STAND;

        int dx = 0;
        int dy = 0;

        switch (moveMode) {
            case MOVE_STAND:
                // Keep the facing of the last frame: left frames become 0, right frames 2.
                if (playerFrame >= 2)
                    playerFrame = 2;
                else
                    playerFrame = 0;
                break;

            case MOVE_LEFT:
                // Alternate the two walk frames every 3 ticks.
                playerFrame = frameTick / 3 % 2;
                dx -= walkSpeed;
                break;

            case MOVE_RIGHT:
                playerFrame = 2 + frameTick / 3 % 2;
                dx += walkSpeed;
                break;

            case MOVE_JUMP_LEFT:
                // jumpTable is subtracted, so its positive first half moves up and its negative
                // half down.
                dy -= jumpTable[animPhase];

                // A direction pressed without the jump key replaces the carried momentum with
                // airSpeed and cancels the carry.
                if (walkInput < 0 && jumpInput == 0) {
                    dx = -airSpeed;
                    jumpCarry = false;
                    playerFrame = 1;
                } else if (walkInput > 0 && jumpInput == 0) {
                    dx = airSpeed;
                    jumpCarry = false;
                    playerFrame = 3;
                } else if (jumpCarry) {
                    dx -= walkSpeed;
                }

                animPhase++;

                // After the last entry the jump ends; if nothing holds the player, the falling
                // check below switches to MOVE_FALL.
                if (animPhase == jumpTable.length) {
                    animPhase = 0;
                    moveMode = MOVE_STAND;
                }
                break;

            case MOVE_JUMP_UP:
                if (walkInput < 0) {
                    playerFrame = 1;
                    dx = -walkSpeed;
                } else if (walkInput > 0) {
                    playerFrame = 3;
                    dx = walkSpeed;
                }

                dy -= jumpTable[animPhase];

                animPhase++;

                if (animPhase == jumpTable.length) {
                    animPhase = 0;
                    moveMode = MOVE_STAND;
                }
                break;

            case MOVE_JUMP_RIGHT:
                // The carry is added first; a direction pressed without the jump key then replaces
                // it with walkSpeed.
                dy -= jumpTable[animPhase];

                if (jumpCarry) {
                    dx += walkSpeed;
                }

                if (walkInput < 0 && jumpInput == 0) {
                    dx = -walkSpeed;
                    jumpCarry = false;
                    playerFrame = 1;
                } else if (walkInput > 0 && jumpInput == 0) {
                    dx = walkSpeed;
                    jumpCarry = false;
                    playerFrame = 3;
                }

                animPhase++;

                if (animPhase == jumpTable.length) {
                    animPhase = 0;
                    moveMode = MOVE_STAND;
                }
                break;

            case MOVE_FALL:
                if (walkInput < 0) {
                    playerFrame = 1;
                    dx = -airSpeed;
                } else if (walkInput > 0) {
                    playerFrame = 3;
                    dx = airSpeed;
                }

                dy += fallSpeed;
                break;

            default:
                break;
        }

        // carry the player along with the platform he stands on
        short oldPlatformX = 0;
        // Remember the platform's x before animatePlatforms moves it, then add the difference in
        // 1/16 pixels; the subtraction binds before << 4.
        if (platformIndex != -1)
            oldPlatformX = platformX[platformIndex];

        animatePlatforms();

        if (platformIndex != -1) {
            dx += platformX[platformIndex] - oldPlatformX << 4;
        }

        // The platform footprint spans halfViewWidth either side of the sprite's centre.
        int playerPixelX = playerX >> 4;
        int playerPixelY = playerY >> 4;

        int playerLeft = playerPixelX + viewWidth / 2 - halfViewWidth;
        int edgeLeft = playerPixelX + viewWidth / 2 + halfViewWidth;

        boolean landed = false;

        // Only a player not on a platform and moving down can land, and only on visible platforms
        // in the window; collisionDistance returns less than dy when a platform line lies within
        // this tick's fall, and dy is cut to stop on it.
        if (platformIndex == -1 && dy > 0) {
            int feetY = playerPixelY + 1;

            for (int i = platformFirst; i < platformFirst + platformCount && !landed; i++) {
                if ((platforms[i][3] & 1) == 0) {
                    short platLeft = platformX[i];
                    short platY = platforms[i][1];

                    int collY = collisionDistance(playerLeft << 4, edgeLeft << 4,
                                                  feetY << 4, dy, platLeft << 4,
                                                  platLeft + tileWidth
                        * platforms[i][2] << 4, platY << 4);

                    if (collY < dy) {
                        landed = true;
                        platformIndex = i;
                        dy = collY;

                        // Landing on the first lord's platform starts its sequence; the second one
                        // needs levelStage 2, so it can only follow the first.
                        if (levelStage == 0 && platformIndex == firstLordPlatform) {
                            levelStage++;
                            startTick = frameTick;
                            lordFrame = 0;
                            endTick = frameTick;
                            lordPosX = firstLordX;
                            lordPosY = firstLordY;

                            SoundManager.playLord();

                            state = STATE_LORD_FIRST;
                        } else if (levelStage == 2
                            && platformIndex == secondLordPlatform) {
                            levelStage++;
                            startTick = frameTick;
                            lordFrame = 0;
                            endTick = frameTick;
                            lordPosX = secondLordX;
                            lordPosY = secondLordY;

                            SoundManager.playLord();

                            state = STATE_LORD_SECOND;
                        }
                    }
                }
            }
        } else if (platformIndex != -1) {
            // While standing: drop off when there is no horizontal overlap with the platform (the
            // three bracketed tests all true), when the feet are not exactly 1 pixel above its
            // line, or when it is hidden.
            short platLeft = platformX[platformIndex];
            short platY = platforms[platformIndex][1];

            int platRight = platLeft + tileWidth
                * platforms[platformIndex][2];

            if ((playerLeft < platLeft || playerLeft > platRight)
                && (edgeLeft < platLeft || edgeLeft > platRight)
                && (playerLeft > platLeft || edgeLeft < platRight)
                || platY - playerPixelY != 1
                || (platforms[platformIndex][3] & 1) != 0) {
                platformIndex = -1;
            }
        }

        // f is 35% of the sprite width; the box handed to the collider spans viewHeight above the
        // feet. When move reports a hit the collider's clipped deltas replace dx and dy, and the
        // hit counts as landed.
        int f = 70 * viewWidth / 200;

        if (collider.move(playerX + f, playerY - (viewHeight << 4), viewWidth - f << 4, viewHeight << 4, dx, dy)) {
            landed = true;

            dx = collider.getDeltaX();
            dy = collider.getDeltaY();
        }

        // start falling when nothing holds the player
        if (!landed && platformIndex == -1 && moveMode != MOVE_FALL && dy >= 0
            && moveMode != MOVE_JUMP_LEFT && moveMode != MOVE_JUMP_UP && moveMode != MOVE_JUMP_RIGHT) {
            moveMode = MOVE_FALL;
        }

        // stop the current jump or fall on landing
        if (landed && (moveMode == MOVE_FALL || moveMode == MOVE_JUMP_LEFT
            || moveMode == MOVE_JUMP_UP || moveMode == MOVE_JUMP_RIGHT)) {
            moveMode = MOVE_STAND;
        }

        // don't let the player go off the sides of the level
        if (playerPixelX <= 2 && dx < 0) {
            playerX = 32;
            dx = 0;
        } else if (playerPixelX + viewWidth + 2 >= levelMap.getColumns()
            * tileWidth
            && dx > 0) {
            playerX = levelMap.getColumns() * tileWidth - viewWidth - 2 << 4;
            dx = 0;
        }

        playerX += dx;
        playerY += dy;

        playerPixelX = playerX >> 4;
        playerPixelY = playerY >> 4;

        // Cells touched: rows from half the sprite height above the feet down to the feet row,
        // columns across the middle third of the sprite.
        int firstRow = (playerPixelY - viewHeight / 2) / tileHeight;
        int lastRow = playerPixelY / tileHeight;

        int firstCol = (playerPixelX + viewWidth / 3) / tileWidth;
        int lastCol = (playerPixelX + viewWidth - viewWidth / 3) / tileWidth;

        byte mm[] = levelMap.getData();

        // Away from doors the hint timer is held at 2000, so it counts down from 2000 once a door
        // is touched.
        if (doorCell == -1)
            messageTimer = 2000;

        // Cleared here and set again below if a door or gate cell is touched.
        doorCell = -1;

        for (int y = firstRow; y <= lastRow; y++) {
            int o = y * levelMap.getColumns() + firstCol;
            int i = firstCol;
            for (; i <= lastCol; i++, o++) {
                switch (mm[o]) {
                    case 6:
                    case 20:
                        levelMap.setTile(i, y, (byte) 0);
                        score++;

                        // if the player has collected every coin
                        if (score == totalCoins) {
                            // Collecting every coin unlocks the menu like the key sequence does.
                            saveData[0] = 1;
                            unlockLabelTimer = 2000;

                            SoundManager.playBonus();
                        } else {
                            SoundManager.playCoin();
                        }

                        // Every 15th coin gives a life, up to 6.
                        if (score % 15 == 0 && lives < 6)
                            lives++;
                        break;

                    case 7:
                        // The switch: remove it and write the four gate tiles at the gate mark;
                        // touching them later sets doorCell to 65535. The tick counters restart
                        // for the second lord's exit.
                        levelMap.setTile(i, y, (byte) 0);
                        levelMap.setTile(gateX, gateY, (byte) 16);
                        levelMap.setTile(gateX + 1, gateY, (byte) 17);
                        levelMap.setTile(gateX, gateY + 1, (byte) 18);
                        levelMap.setTile(gateX + 1, gateY + 1, (byte) 19);

                        doorOpened = true;

                        SoundManager.playCage();

                        endTick = frameTick;
                        startTick = frameTick;

                        break;

                    case 12:
                        // A key: clear both halves and launch the flying key from its position.
                        levelMap.setTile(i, y, (byte) 0);
                        levelMap.setTile(i, y - 1, (byte) 0);

                        keyItemX = i * tileWidth;
                        keyItemY = (y + 1) * tileHeight - itemHeight / 2 + 3;

                        SoundManager.playKey();

                        // In the boss stage keys come one at a time from keyCells; after the last
                        // one the outro script starts through changeStage(-2).
                        if (mode == 2) {
                            bossKeyIndex++;

                            // show the next key
                            if (bossKeyIndex < keyCells.length) {
                                int index = keyCells[bossKeyIndex];
                                int newX = index % levelMap.getColumns();
                                int newY = index / levelMap.getColumns();

                                levelMap.setTile(newX, newY, (byte) 12);
                                levelMap.setTile(newX, newY - 1, (byte) 21);
                                break;
                            }

                            SoundManager.playGameEnd();
                            dialogDone = false;
                            dialog.load("end.bin");

                            changeStage(-2);
                            break;
                        }

                        // Keys found outside the boss stage set how many door cells become walls
                        // there.
                        keysCollected++;

                        break;

                    case 15:
                    case 22:
                        // Door frames: remember the cell so the down key can enter it; roomDoors
                        // holds the same cell indices.
                        doorCell = o;
                        break;

                    case 16:
                    case 17:
                    case 18:
                    case 19:
                        // Gate tiles, marked with the value checked when the action key is used.
                        doorCell = 65535;
                        break;

                    default:
                        break;
                }
            }
        }

        // update the items such as the pickup key and the enemies
        updateKeyItem();
        updateEnemies();

        // collisions with the enemies
        int playerCenterX = playerPixelX + viewWidth / 2;

        // An enemy hits when its x is within 4 pixels of the player's centre and its feet are from
        // 4 pixels above to 1 pixel below the player's; the enemy is removed and its slot shows
        // the damage effect.
        for (int i = 0; i < 3; i++) {
            if (enemyState[i] != -1) {
                int distanceX = playerCenterX - enemyPos[i * 2];
                int distanceY = playerPixelY - enemyPos[i * 2 + 1];

                if (distanceX < 0)
                    distanceX = -distanceX;

                if (distanceX < 4 && distanceY < 5 && distanceY > -2) {
                    enemyState[i] = -1;

                    lives--;

                    SoundManager.playDamage();
                    Haptics.vibrate(100, 200);

                    hitPos[i * 2] = (short) (playerPixelX + damageOffsetX);
                    hitPos[i * 2 + 1] = (short) (playerPixelY + damageOffsetY);
                    hitTime[i] = frameTick;

                    if (lives <= 0) {
                        lives = 0;

                        stateTimer = 0;
                        state = STATE_GAME_OVER;
                    }
                }
            }

            // Damage effects disappear after 21 ticks.
            if (hitPos[i * 2] != -1 && frameTick - hitTime[i] > 21)
                hitPos[i * 2] = -1;
        }
    }

    /**
     * Keeps the world animating while the game-over sign shows; the sound plays on the first tick
     * because stateTimer is still 0, and after 3 seconds the game ends.
     */
    private void updateGameOver(int elapsed, int step) {

        frameTick++;

        animatePlatforms();

        updateKeyItem();

        updateEnemies();

        if (stateTimer == 0) {
            SoundManager.playGameOver();
        }

        stateTimer += elapsed;

        if (stateTimer > 3000) {
            running = false;
            finished = true;
        }
    }

    /**
     * The parameters shadow the fields: cameraX and cameraY here are the values passed in, and
     * results go to this.cameraX and this.cameraY. Example with a 176-pixel screen: deadzoneX and
     * deadW are 86, so following starts once the player is under 86 pixels from the left edge or
     * 86 + tileWidth from the right, and stops only when both distances are at least 86.
     */
    private void clampCamera(int playerPixelX, int playerPixelY, int cameraX,
                                int cameraY, int viewWidth, int viewHeight) {
        // start following when the player leaves the dead zone, keep following until he is back in the middle
        if (!lockX)

            lockX = playerPixelX - cameraX < deadzoneX
                || cameraX + viewWidth - playerPixelX < deadzoneX + tileWidth;

        if (!lockY)

            lockY = playerPixelY - cameraY < deadzoneY
                || cameraY + viewHeight - playerPixelY < deadzoneY + tileHeight;

        // While following: snap so the player is deadW / 3 from an edge if closer than that,
        // otherwise move stepX per tick toward the player.
        if (lockX) {
            if (playerPixelX - cameraX >= deadW
                && cameraX + viewWidth - playerPixelX >= deadW) {
                lockX = false;
            }
            else if (playerPixelX - cameraX < deadW / 3)
                this.cameraX = playerPixelX - deadW / 3;
            else if (cameraX + viewWidth - playerPixelX < deadW / 3)
                this.cameraX = playerPixelX + deadW / 3 - viewWidth;
            else if (playerPixelX - cameraX < deadW) {
                this.cameraX -= stepX;
            }

            else if (cameraX + viewWidth - playerPixelX < deadW)
                this.cameraX += stepX;
        }

        // The same rule vertically with deadH and stepY.
        if (lockY) {
            if (playerPixelY - cameraY >= deadH
                && cameraY + viewHeight - playerPixelY >= deadH) {
                lockY = false;
            }

            else if (playerPixelY - cameraY < deadH / 3)
                this.cameraY = playerPixelY - deadH / 3;
            else if (cameraY + viewHeight - playerPixelY < deadH / 3)
                this.cameraY = playerPixelY + deadH / 3 - viewHeight;
            else if (playerPixelY - cameraY < deadH) {
                this.cameraY -= stepY;
            } else if (cameraY + viewHeight - playerPixelY < deadH)
                this.cameraY += stepY;
        }

        // Hitting an area bound also ends following, so the camera does not keep pushing against
        // it.
        if (this.cameraX < 0) {
            this.cameraX = 0;
            lockX = false;
        } else if (this.cameraX > maxCameraX) {
            this.cameraX = maxCameraX;
            lockX = false;
        }

        if (this.cameraY < cameraMinY) {
            this.cameraY = cameraMinY;
            lockY = false;
        } else if (this.cameraY > cameraMaxY) {
            this.cameraY = cameraMaxY;
            lockY = false;
        }
    }

    /**
     * Runs a tick only once 20 ms have gathered, passing the gathered time as elapsed; board and
     * menu states leave for updateMenu before any level code. Fades take 35 ticks each and skip
     * all level updates.
     */
    public void update(int elapsed, int step) {
        frameAccumulator += elapsed;

        if (frameAccumulator >= 20) {
            elapsed = frameAccumulator;
            frameAccumulator = 0;

            messageTimer -= elapsed;
            unlockLabelTimer -= elapsed;

            if (state >= STATE_BOARD_FIRST && state <= STATE_BOARD_LAST) {
                updateMenu(elapsed, step);
                return;
            }

            boolean followPlayer = true;

            if (state == STATE_FADE_OUT) {
                // frameTick was set to 0 when the fade began, so the sound plays on the second
                // fade tick.
                if (frameTick == 1)
                    SoundManager.playTransportation();

                frameTick++;

                // At tick 35 switch stage. The nested update runs while the state is still the
                // fade-out, so it only lowers the timers once more and moves frameTick to 1, where
                // the fade-in starts; the new area is then drawn into backBuffer2 to slide in.
                if (frameTick == 35) {
                    changeStage(pendingStage);

                    frameAccumulator = 30;
                    frameTick = 0;

                    update(elapsed, step);

                    messageTimer = 0;

                    drawWorld(backBuffer2.getGraphics());

                    state = STATE_FADE_IN;
                }
                return;
            }

            if (state == STATE_FADE_IN) {
                frameTick++;

                if (frameTick == 35) {
                    frameTick = 0;

                    state = returnState;
                }
                return;
            }

            // Platform and item windows over the view plus one tile above and below.
            updatePlatformRange(cameraY - tileHeight, cameraY
                + metrics.getScreenHeight() + tileHeight);

            byte mm[] = levelMap.getData();

            int visibleBottom = cameraY + metrics.getScreenHeight();

            // animate the coins and doors
            for (int i = itemSlot; i < items.length; i += 3) {
                if (items[i + 1] * tileHeight >= visibleBottom)
                    break;

                short col = items[i];
                short row = items[i + 1];
                int cell = col + levelMap.getColumns() * row;

                int frame = frameTick / 10 + col + row;
                frame %= 3;

                if (frame > 1)
                    frame = 1;

                // Only rewrite tiles when the frame changed; switching on the current tile leaves
                // collected coins empty.
                if (items[i + 2] == frame)
                    continue;

                items[i + 2] = (short) frame;

                switch (mm[cell]) {
                    case TILE_COIN:
                    case TILE_COIN_ALT:
                        if (frame == 0)
                            levelMap.setTile(col, row, TILE_COIN);
                        else
                            levelMap.setTile(col, row, TILE_COIN_ALT);
                        break;

                    case TILE_DOOR:
                    case TILE_DOOR_ALT:
                        if (frame == 0)
                            levelMap.setTile(col, row, TILE_DOOR);
                        else
                            levelMap.setTile(col, row, TILE_DOOR_ALT);
                        break;

                    default:
                        break;
                }
            }

            switch (state) {
                case STATE_PLAY:
                    updatePlayerMovement(elapsed, step);
                    break;

                case STATE_GAME_OVER:
                    updateGameOver(elapsed, step);
                    break;

                case STATE_LORD_FIRST: {
                    // First lord: blinks for 30 ticks, shows frame 1, throws an enemy at tick 60,
                    // blinks again until 90, then reveals up to three hidden platforms at ticks
                    // 90, 110 and 130 and returns to play. The player keeps moving throughout.
                    int ticks = endTick - startTick;

                    endTick++;

                    if ((ticks >= 0 && ticks < 30)
                        || (ticks > 60 && ticks < 90)) {
                        // the lord blinks
                        if (ticks / 4 % 2 == 0)
                            lordPosY = firstLordY;
                        else
                            lordPosY = 0;
                    } else if (ticks == 30) {
                        lordPosY = firstLordY;

                        lordFrame = 1;
                    } else if (ticks == 60) {
                        lordFrame = 0;
                        // The thrown enemy's top starts 2 pixels below the top of the lord sprite.
                        int lift = lordImage.getHeight() - itemHeight - 2;

                        spawnEnemy(firstLordX, firstLordY - lift);
                    } else if (ticks == 90) {
                        lordPosY = 0;
                        // Index 0 means no platform; clearing bit 0 makes the platform drawn and
                        // landable.
                        int cc = firstHiddenPlatforms & 0x3ff;
                        if (cc != 0)
                            platforms[cc][3] &= 0xfffe;
                    } else if (ticks == 110) {
                        int cc = firstHiddenPlatforms >> 10 & 0x3ff;
                        if (cc != 0)
                            platforms[cc][3] &= 0xfffe;
                    } else if (ticks == 130) {
                        int cc = firstHiddenPlatforms >> 20 & 0x3ff;
                        if (cc != 0)
                            platforms[cc][3] &= 0xfffe;

                        // levelStage goes from 1 to 2, allowing enemy drops and the second lord.
                        levelStage++;

                        state = STATE_PLAY;
                    }

                    updatePlayerMovement(elapsed, step);
                    break;
                }

                case STATE_LORD_SECOND: {
                    int ticks = endTick - startTick;

                    endTick++;

                    // Until the switch opens the gate the lord keeps throwing: whenever the next
                    // spawn slot is free, ticks % 35 holds frame 1 for 23 ticks and throws at 23.
                    if (!doorOpened) {
                        if (enemyState[enemyIndex] == -1) {
                            int i = ticks % 35;

                            if (i < 23) {
                                lordFrame = 1;
                            } else if (i == 23) {
                                lordFrame = 0;
                                int lift = lordImage.getHeight() - itemHeight - 2;

                                spawnEnemy(secondLordX, secondLordY - lift);
                            }
                        }
                    } else if (ticks > 0 && ticks < 30) {
                        // Opening the gate reset startTick and endTick, so ticks count from the
                        // switch: blink, then reveal platforms at 30, 50 and 70.
                        lordFrame = 0;

                        if (ticks / 4 % 2 == 0)
                            lordPosY = secondLordY;
                        else
                            lordPosY = 0;
                    } else if (ticks == 30) {
                        lordPosY = 0;
                        int cc = secondHiddenPlatforms & 0x3ff;
                        if (cc != 0)
                            platforms[cc][3] &= 0xfffe;
                    } else if (ticks == 50) {
                        int cc = secondHiddenPlatforms >> 10 & 0x3ff;
                        if (cc != 0)
                            platforms[cc][3] &= 0xfffe;
                    } else if (ticks == 70) {
                        int cc = secondHiddenPlatforms >> 20 & 0x3ff;
                        if (cc != 0)
                            platforms[cc][3] &= 0xfffe;

                        // levelStage goes from 3 to 4; no later event checks it.
                        levelStage++;

                        state = STATE_PLAY;
                    }

                    updatePlayerMovement(elapsed, step);
                    break;
                }

                case STATE_BOSS:

                    // The countdown only runs in the boss stage; running out ends the game like
                    // losing the last life.
                    if (mode == 2) {
                        timeLeft -= elapsed;

                        if (timeLeft < 0) {
                            timeLeft = 0;

                            stateTimer = 0;
                            state = STATE_GAME_OVER;
                        }
                    }

                    // camera pans over the boss stage before the countdown starts
                    if (timeLeft >= 60000) {
                        // During the first 7 seconds the camera pans instead of following: it
                        // holds at the top for 2 seconds, then moves down by 115/500000 of the
                        // area height per millisecond, reaching the bottom after about 4350 ms.
                        // Player movement and enemies wait until the pan ends.
                        this.cameraX = (playerX >> 4) + viewWidth / 2 - deadzoneX;

                        if (timeLeft >= 65000) {
                            cameraY = cameraMinY;
                        } else {
                            this.cameraY = cameraMinY + (65000 - timeLeft) * 115
                                * (cameraMaxY - cameraMinY) / 500000;
                        }

                        if (this.cameraY >= cameraMaxY)
                            this.cameraY = cameraMaxY;

                        followPlayer = false;
                        break;
                    }

                    // The boss lord uses the same throwing cycle, driven by frameTick.
                    if (enemyState[enemyIndex] == -1) {
                        int i = frameTick % 35;

                        if (i < 23) {
                            lordFrame = 1;
                        } else if (i == 23) {
                            lordFrame = 0;
                            int lift = lordImage.getHeight() - itemHeight - 2;

                            spawnEnemy(bossLordX, bossLordY - lift);
                        }
                    }

                    updatePlayerMovement(elapsed, step);
                    break;

                case STATE_NO_HUD:
                    updatePlayerMovement(elapsed, step);
                    break;

                case STATE_ENDING:
                    // Ends 14 seconds into the ending; key presses can skip to the 7000 ms page or
                    // end it earlier.
                    stateTimer += elapsed;

                    if (stateTimer > 14000) {
                        running = false;
                        finished = true;
                        break;
                    }

                    updatePlayerMovement(elapsed, step);
                    break;

                case STATE_DIALOG:
                    // The player and the script run together until the script finishes or is
                    // skipped; the intro (mode -1) then starts the main area, the outro moves to
                    // STATE_ENDING.
                    updatePlayerMovement(elapsed, step);

                    dialog.update(elapsed, step);

                    if (!dialog.isFinished() && !dialogDone)
                        break;

                    dialogDone = false;

                    state = STATE_PLAY;

                    if (mode == -1) {

                        dialog.closeStream();

                        changeStage(0);

                        SoundManager.playGameStart();
                        break;
                    }

                    SoundManager.playOnceUponATime();

                    stateTimer = 0;
                    state = STATE_ENDING;

                    break;

                default:
                    break;
            }

            if (followPlayer) {
                int w = metrics.getScreenWidth();
                int h = metrics.getScreenHeight();

                // Follow the player's centre, half a sprite above the feet.
                clampCamera((playerX >> 4) + viewWidth / 2, (playerY >> 4) - viewHeight / 2, cameraX, cameraY, w, h);
            }

            if (state == STATE_DIALOG || state == STATE_ENDING) {
                // During scripts the script's scroll position replaces the camera.
                this.cameraX = dialog.scrollX;
                this.cameraY = dialog.scrollY;
            }
        }
    }

    public int collisionDistance(int pMin, int pMax, int y, int dy, int min,
                             int max, int newy) {

        // Horizontal overlap: either end of the mover inside the line, or the mover covering it.
        if ((pMin >= min && pMin <= max) || (pMax >= min && pMax <= max)
            || (pMin <= min && pMax >= max)) {
            int pMin2 = y;
            int pMax2 = y + dy;

            // Order the swept range when moving up.
            if (pMax2 < pMin2) {
                int temp = pMin2;

                pMin2 = pMax2;
                pMax2 = temp;
            }

            if (newy >= pMin2 && newy <= pMax2) {
                if (dy > 0)
                    return (newy - pMin2);
                else
                    return (newy - pMax2);
            }
        }
        return dy;
    }

    /**
     * Sets platformX for moving platforms in the window as a function of frameTick only, so
     * platforms outside the window need no updates and show the right position once they come into
     * view. Speed is (speed bits + 1) * scaleX >> 4 pixels per 4 ticks; e.g. 16-pixel tiles give 2
     * at the lowest level, half a pixel per tick.
     */
    private void animatePlatforms() {
        int temp;

        for (int i = platformFirst; i < platformFirst + platformCount; i++) {
            short flags = platforms[i][3];

            if ((flags & 6) == 2 || (flags & 6) == 4) {
                int extension = ((flags & 0x38) >> 3) * tileWidth;

                int speed = (((flags & 0xc0) >> 6) + 1) * scaleX >> 4;

                int position = 0;

                if (extension == 0) {
                    // wraps around the whole level width
                    int span = (levelMap.getColumns() + platforms[i][2])
                        * tileWidth;

                    if ((flags & 6) == 2) {
                        position = (frameTick * speed / 4
                            + platforms[i][0] + platforms[i][2] * tileWidth)
                            % span;
                    } else if ((flags & 6) == 4) {
                        // Leftward counts the same span down; adding span before % keeps the
                        // result non-negative.
                        position = (platforms[i][0] + span - frameTick
                            * speed / 4 % span)
                            % span;
                    }

                    position -= platforms[i][2] * tileWidth;

                    platformX[i] = (short) position;

                } else {
                    // moves back and forth within its range
                    temp = frameTick * speed / 4 % (extension * 2);

                    if (temp > extension)
                        temp = extension - (temp - extension);

                    if ((flags & 6) == 2)
                        platformX[i] = (short) (platforms[i][0] + temp);
                    else if ((flags & 6) == 4)
                        platformX[i] = (short) (platforms[i][0] - temp);
                }
            }
        }
    }

    // moves the picked key item until it leaves the level
    private void updateKeyItem() {
        // One pixel per tick; -1 stops drawing it.
        if (keyItemX != -1) {
            keyItemX++;

            if (keyItemX > levelMap.getColumns() * tileWidth)
                keyItemX = -1;
        }
    }

    /**
     * Moves each enemy one step: enemies more than half a screen below the view are freed, falling
     * enemies drop until a visible platform or the tile collider stops them and then walk in a
     * random direction, and walkers fall again when support goes and turn at the level edges.
     */
    private void updateEnemies() {
        int limitY = cameraY + metrics.getScreenHeight() * 3 / 2;
        int W1 = itemWidth;
        int j25 = itemHeight;

        for (int i = 0; i < 3; i++) {
            if (enemyState[i] == -1)
                continue;

            boolean collides = false;

            short enemyX = enemyPos[i * 2];
            int edgeRight = enemyX + W1;
            short enemyY = enemyPos[i * 2 + 1];

            if (enemyPos[i * 2 + 1] > limitY) {
                enemyState[i] = -1;
                continue;
            }

            int fall = 1;

            // checks if the enemy is on a platform
            for (int j = platformFirst; j < platformFirst + platformCount; j++) {
                if ((platforms[j][3] & 1) == 0) {
                    short platLeft = platformX[j];
                    short platY = platforms[j][1];

                    // A platform line within 2 pixels below the feet supports the enemy.
                    if (collisionDistance(enemyX, edgeRight, enemyY, 2,
                                          platLeft, platLeft + tileWidth * platforms[j][2], platY) < 2) {
                        collides = true;
                        break;
                    }
                }
            }

            // Probe one pixel down against the tiles; on a hit the collider's clipped delta
            // becomes the fall.
            if (collider.move(enemyX << 4, enemyY - j25 << 4,
                                    W1 << 4, j25 << 4, 0, fall << 4)) {
                collides = true;

                fall = collider.getDeltaY();
            }

            switch (enemyState[i]) {
                case 0:
                    if (!collides) {
                        enemyPos[i * 2 + 1] += fall;
                        break;
                    }
                    enemyState[i] = 1;
                    // nextInt() % 2 is -1, 0 or 1: 0 walks right, the others left.
                    if (rng.nextInt() % 2 == 0)
                        enemyDir[i] = 1;
                    else
                        enemyDir[i] = -1;
                    break;

                case 1:
                    if (!collides) {
                        enemyState[i] = 0;
                        enemyPos[i * 2 + 1] += fall;
                        break;
                    }

                    // walk and turn at the level borders
                    int newX = enemyPos[i * 2] + enemyDir[i];
                    // Turn back at either level edge, staying one pixel inside.
                    if (newX <= 0) {
                        newX = 1;
                        enemyDir[i] = (byte) (-enemyDir[i]);
                    } else if (newX + W1 >= levelMap.getColumns()
                        * tileWidth) {
                        newX = levelMap.getColumns() * tileWidth - W1 - 1;
                        enemyDir[i] = (byte) (-enemyDir[i]);
                    }

                    enemyPos[i * 2] = (short) newX;

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Fills the slot at enemyIndex only if it is free, then advances round-robin over the three
     * slots; a busy slot means no spawn this time. x == -1 picks a random x in the view: nextInt()
     * % n lies between -(n - 1) and n - 1, and negating a negative result gives 0 to n - 1 before
     * cameraX is added.
     */
    private void spawnEnemy(int x, int y) {
        if (enemyState[enemyIndex] == -1) {
            if (x == -1) {
                enemyPos[enemyIndex * 2] = (short) (rng
                    .nextInt() % (metrics.getVisibleColumns() * tileWidth - 8));

                if (enemyPos[enemyIndex * 2] < 0)
                    enemyPos[enemyIndex * 2] = (short) -enemyPos[enemyIndex * 2];

                enemyPos[enemyIndex * 2] += cameraX;
            } else {
                enemyPos[enemyIndex * 2] = (short) x;
            }

            enemyPos[enemyIndex * 2 + 1] = (short) y;
            enemyState[enemyIndex] = 0;

            enemyIndex = (enemyIndex + 1) % 3;
        }
    }

    /**
     * Centres the game area in the canvas, then draws the board game, a fade frame or the world,
     * and letterbox bars over scripted scenes.
     */
    public void paintContent(Graphics g) {
        g.translate((getWidth() - metrics.getScreenWidth()) / 2, (getHeight() - metrics.getScreenHeight()) / 2);

        if (state >= STATE_BOARD_FIRST && state <= STATE_BOARD_LAST) {
            drawGame(g);
            return;
        } else if (state == STATE_FADE_IN) {
            g.setClip(0, 0, metrics.getScreenWidth(), metrics.getScreenHeight());
            // Fade-in: the new area's snapshot slides in from the left with black to its right; at
            // tick 0 it sits a full screen to the left, at 35 in place.
            int xShift = -metrics.getScreenWidth() * (35 - frameTick) / 35;

            g.setColor(0, 0, 0);
            g.fillRect(xShift + metrics.getScreenWidth(), 0, -xShift, metrics.getScreenHeight());
            g.drawImage(backBuffer2, xShift, 0, Graphics.LEFT | Graphics.TOP);
        }
        else if (state == STATE_FADE_OUT) {
                g.setClip(0, 0, metrics.getScreenWidth(), metrics.getScreenHeight());

                // Fade-out: the old snapshot slides right with black behind it; e.g. width 176 at
                // tick 10 gives 50.
                int ax = metrics.getScreenWidth() * frameTick / 35;

                g.setColor(0, 0, 0);
                g.fillRect(0, 0, ax, metrics.getScreenHeight());
                g.drawImage(backBuffer2, ax, 0, Graphics.LEFT | Graphics.TOP);
            }
        else
            drawWorld(g);

        // if it is the intro or outro
        if (state == STATE_DIALOG || state == STATE_ENDING) {
            // draw black lines
            int barHeight = 15 * metrics.getScreenHeight() / 100;

            g.setClip(0, 0, metrics.getScreenWidth(), metrics.getScreenHeight());
            g.setColor(0, 0, 0);

            g.fillRect(0, 0, metrics.getScreenWidth(), barHeight);
            g.fillRect(0, metrics.getScreenHeight() - barHeight, metrics.getScreenWidth(), barHeight);

            if (state == STATE_ENDING) {
                // After 7 seconds of the ending the screen turns black with four centred lines
                // from the string bank, their bottoms starting one line above the middle.
                if (stateTimer > 7000) {
                    Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                                             Font.SIZE_MEDIUM);
                    g.setFont(font);

                    g.setClip(0, 0, metrics.getScreenWidth(), metrics.getScreenHeight());
                    g.setColor(0, 0, 0);

                    g.fillRect(0, 0, metrics.getScreenWidth(), metrics.getScreenHeight());
                    g.setColor(255, 255, 255);

                    int xx = metrics.getScreenWidth() / 2;
                    int yy = metrics.getScreenHeight() / 2 - font.getHeight();

                    g.drawString(GameMIDlet.getStringFromBank(4), xx, yy,
                                 Graphics.HCENTER | Graphics.BOTTOM);

                    yy += font.getHeight();

                    g.drawString(GameMIDlet.getStringFromBank(5), xx, yy,
                                 Graphics.HCENTER | Graphics.BOTTOM);

                    yy += font.getHeight();

                    g.drawString(GameMIDlet.getStringFromBank(6), xx, yy,
                                 Graphics.HCENTER | Graphics.BOTTOM);

                    yy += font.getHeight();

                    g.drawString(GameMIDlet.getStringFromBank(7), xx, yy,
                                 Graphics.HCENTER | Graphics.BOTTOM);
                } else {
                    // draw the end image
                    g.setClip(0, 0, metrics.getScreenWidth(), metrics.getScreenHeight());
                    g.drawImage(endImage, (metrics.getScreenWidth() - endImage
                        .getWidth()) / 2, (metrics.getScreenHeight() - endImage
                        .getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
    }

    /**
     * Draws the sky and two cloud strips that scroll with time and with cameraX at different
     * rates: the upper strip moves at a quarter of the camera's speed, the lower at half. Each
     * strip draws two more copies than fit the screen so the scrolled edges stay covered.
     */
    private void drawBackground(Graphics g) {
        int yy;
        int xx;
        int i;

        // draw sky background
        final int x = metrics.getScreenWidth();
        final int y = metrics.getScreenHeight();

        i = metrics.getScreenWidth() / skyImage.getWidth() + 2;

        // The sky drifts left one pixel every 32 ticks.
        xx = -(frameTick / 32) % skyImage.getWidth();

        for (int n = 0; n < i; n++) {
            g.drawImage(skyImage, xx, 0, Graphics.LEFT | Graphics.TOP);

            xx += skyImage.getWidth();
        }

        i = metrics.getScreenWidth() / 38 + 2;

        // Upper strip: the top 38 x 27 pixels of cloudsImage at a fixed y.
        yy = 99;

        xx = -(frameTick / 25 + cameraX / 4) % 38;

        for (int n = 0; n < i; n++) {
            g.setClip(0, 0, x, y);
            g.clipRect(xx, yy, 38, 27);

            g.drawImage(cloudsImage, xx, yy, Graphics.LEFT | Graphics.TOP);

            xx += 38;
        }

        i = metrics.getScreenWidth() / 45 + 2;

        yy = 114;

        xx = -(frameTick / 5 + cameraX / 2) % 45;

        for (int n = 0; n < i; n++) {
            g.setClip(0, 0, x, y);
            g.clipRect(xx, yy, 45, 30);

            // Lower strip: shifting by 27 shows cloudsImage from row 27 down, 45 x 30 pixels.
            g.drawImage(cloudsImage, xx, yy - 27, Graphics.LEFT | Graphics.TOP);

            xx += 45;
        }
    }

    /**
     * Draws the background, tiles, actors, then platforms over them, damage effects, the game-over
     * sign, the HUD and labels; world objects are placed relative to cameraX and cameraY. It also
     * fills backBuffer2 for fades.
     */
    private void drawWorld(Graphics g) {
        int x = metrics.getScreenWidth();
        int y = metrics.getScreenHeight();

        g.setClip(0, 0, x, y);

        drawBackground(g);

        g.setClip(0, 0, x, y);

        levelMap.draw(g, 0, 0, metrics.getScreenWidth(), metrics.getScreenHeight(), cameraX, cameraY);

        drawActors(g);

        for (int i = platformFirst; i < platformFirst + platformCount; i++) {
            int xx = platformX[i] - cameraX;
            int yy = platforms[i][1] - cameraY;

            if ((platforms[i][3] & 1) == 0) {
                // Platforms are drawn 4 pixels above their line. Each tile bobs 0 or 1 pixel with
                // a phase that advances per tile, and the tile under the player's centre sinks 2
                // pixels.
                yy -= 4;

                int phase = (frameTick + i * 3) / 32 % 4;

                int sheetWidth = tilesImage.getWidth();

                for (int j = 0; j < platforms[i][2]; j++) {
                    int press = 0;
                    // if the player is on this platform tile
                    if (platformIndex == i) {

                        int relPos = (playerX >> 4) - cameraX + viewWidth / 2
                            - xx;

                        if (relPos <= tileWidth && relPos >= 0)
                            press = 2;
                    }

                    g.setClip(0, 0, x, y);
                    g.clipRect(xx, yy + phase / 2 + press, tileWidth,
                               tileHeight);
                    // Tile 13 is found with Java's truncating / and %: with 16-pixel tiles and a
                    // 128-pixel sheet, -208 gives srcX -80 and srcY -16, so drawing at xx - 80, yy
                    // - 16 shows sheet pixel 80, 16 in the clip, tile 13 of an 8-column sheet.
                    int tileOffset = -13 * tileWidth;
                    int srcX = tileOffset % sheetWidth;
                    int srcY = tileOffset / sheetWidth * tileHeight;

                    g.drawImage(tilesImage, xx + srcX, yy + phase / 2 + srcY
                        + press, Graphics.LEFT | Graphics.TOP);

                    phase++;
                    phase %= 4;

                    xx += tileWidth;
                }

            }

            g.setClip(0, 0, x, y);
        }

        // draw damage effects
        int W1 = damageImage.getWidth() / 2;
        int j25 = damageImage.getHeight();
        for (int i = 0; i < hitPos.length; i += 2) {
            if (hitPos[i] != -1) {
                int hitX = hitPos[i] - cameraX;
                int hitY = hitPos[i + 1] - cameraY;

                g.setClip(0, 0, x, y);
                g.clipRect(hitX, hitY - j25, W1, j25);

                int damageOffset = (frameTick - hitTime[i / 2]) / 3 % 2 * W1;

                g.drawImage(damageImage, hitX - damageOffset, hitY, Graphics.LEFT | Graphics.BOTTOM);
            }
        }

        // the game over sign
        if (state == STATE_GAME_OVER) {
            // The top half of the image shows when lives ran out, the bottom half otherwise, which
            // is the boss timer running out.
            int xx = metrics.getGameOverX();
            int yy = metrics.getGameOverY();

            g.setClip(xx, yy, gameOverImage.getWidth(), gameOverImage
                .getHeight() / 2);

            if (lives != 0)
                yy -= gameOverImage.getHeight() / 2;

            g.drawImage(gameOverImage, xx, yy, Graphics.LEFT | Graphics.TOP);
        }

        // The HUD is hidden in STATE_NO_HUD and during scripts, where mode is negative.
        if (state != STATE_NO_HUD && mode >= 0) {
            g.setClip(0, 0, x, y);

            // Lives are drawn right to left from getLivesX as tile 24 of the sheet.
            int xx = metrics.getLivesX();
            int yy = metrics.getLivesY();

            // draw the lives
            for (int i = 0; i < lives; i++) {
                g.setClip(xx, yy, tileWidth, tileHeight);

                g.drawImage(tilesImage, xx - 24 * tileWidth
                    % tilesImage.getWidth(), yy - 24 * tileWidth
                    / tilesImage.getWidth()
                    * tileHeight, Graphics.LEFT | Graphics.TOP);

                xx -= tileWidth;
            }

            if (mode == 2) {
                // the warning labels before the countdown starts
                if (timeLeft >= 60000) {
                    // Warnings during the pan, from timeLeft - 60000, which counts down from 7000.
                    int i = timeLeft - 60000;

                    if (i > 3500 && i < 5000) {
                        dialog.drawLabel(g, GameMIDlet.getStringFromBank(1));
                    } else if (i > 2000 && i < 3400) {
                        dialog.drawLabel(g, GameMIDlet.getStringFromBank(2));
                    } else if (i > 0 && i < 1900 && timeLeft / 200 % 2 == 0)
                        dialog.drawLabel(g, GameMIDlet.getStringFromBank(3));
                }

                // remaining keys counter
                if (timeLeft < 60000 || (timeLeft / 500 % 2 == 0)) {
                    // Keys left, shown as the key's two tiles and one digit; it blinks every 500
                    // ms during the pan.
                    g.setClip(0, 0, x, y);

                    xx = metrics.getCounterX();
                    yy = metrics.getCounterY() - 2;

                    g.setClip(xx, yy, tileWidth, tileHeight);

                    g
                        .drawImage(tilesImage, xx - 12
                            * tileWidth % tilesImage.getWidth(), yy
                            - 12
                            * tileWidth
                            / tilesImage.getWidth() * tileHeight,
                                Graphics.LEFT | Graphics.TOP);

                    g.setClip(xx, yy - tileHeight, tileWidth, tileHeight);
                    g
                        .drawImage(tilesImage, xx - 21
                            * tileWidth % tilesImage.getWidth(), yy
                            - 21
                            * tileWidth
                            / tilesImage.getWidth() * tileHeight
                            - tileHeight,
                                Graphics.LEFT | Graphics.TOP);

                    drawNumber(g, xx + tileWidth + 3, yy + (tileHeight - numbersImage
                        .getHeight()) / 2, numbersImage, metrics.getDigitWidth(), 1, keyCells.length - bossKeyIndex, false);
                }

                // the countdown in seconds, blinking below ten seconds
                if (timeLeft > 10000 || frameTick / 15 % 2 == 0) {
                    // Capped at 60 because the pan time sits on top of the 60 seconds.
                    int i = timeLeft / 1000;
                    if (i > 60)
                        i = 60;

                    g.setClip(0, 0, x, y);

                    drawNumber(g, metrics.getTimerX(), metrics.getTimerY(), timeImage, metrics
                        .getTimerDigitWidth(), 2, i, false);
                }
            } else {
                // the remaining coins
                g.setClip(0, 0, x, y);

                // Coins left, in four cells with the icon leftmost.
                xx = metrics.getCounterX();
                yy = metrics.getCounterY();

                int i = totalCoins - score;

                if (i < 0)
                    i = 0;

                drawNumber(g, xx, yy, numbersImage, metrics.getDigitWidth(), 4, i, true);
            }
        }

        // draw the dialog
        if (state == STATE_DIALOG) {
            dialog.drawEnabledLabels(g);
        }

        // Door hint while standing on a door, for the first 2 seconds.
        if (doorCell != -1 && messageTimer > 0) {
            dialog.drawLabel(g, GameMIDlet.getStringFromBank(0));
        }

        if (unlockLabelTimer > 0) {
            dialog.drawLabel(g, GameMIDlet.getStringFromBank(12));
        }
    }

    /**
     * Draws the lord during its sequences and the boss stage, the flying key, enemies and the
     * player, each clipped to one frame of its sheet, with the sheet shifted left by that frame's
     * offset.
     */
    private void drawActors(Graphics g) {
        int x = metrics.getScreenWidth();
        int y = metrics.getScreenHeight();

        if (state == STATE_LORD_FIRST || state == STATE_LORD_SECOND || state == STATE_BOSS) {
            int lordScreenX = lordPosX - cameraX;
            int lordScreenY = lordPosY - cameraY;

            int frameOffset = metrics.getLordFrameOffset();
            int lordWidth = metrics.getLordWidth();
            int lordHeight = lordImage.getHeight();

            g.setClip(0, 0, x, y);
            g.clipRect(lordScreenX, lordScreenY - lordHeight, lordWidth,
                       lordHeight);
            lordScreenX -= (frameOffset * 2 + lordWidth * lordFrame);

            g.drawImage(lordImage, lordScreenX, lordScreenY, Graphics.LEFT | Graphics.BOTTOM);
        }

        if (keyItemX != -1) {
            int itemX = keyItemX - cameraX;
            int itemY = keyItemY - cameraY;
            int W = itemWidth;
            int j25 = itemHeight;

            g.setClip(0, 0, x, y);
            g.clipRect(itemX, itemY - j25, W, j25);

            // The flying key uses frames 1 and 2, switching every 6 ticks.
            itemX += -W * (1 + frameTick / 6 % 2);

            g.drawImage(itemsImage, itemX, itemY, Graphics.LEFT | Graphics.BOTTOM);
        }

        int W = itemWidth;
        int j25 = itemHeight;

        // draw enemies
        for (int i = 0; i < 3; i++) {
            if (enemyState[i] != -1) {
                int enemyX = enemyPos[i * 2] - cameraX;
                int enemyY = enemyPos[i * 2 + 1] - cameraY;

                g.setClip(0, 0, x, y);
                g.clipRect(enemyX, enemyY - j25, W, j25);

                // Enemies use frames 3 and 4, switching every 2 ticks.
                enemyX -= W * (3 + frameTick / 2 % 2);

                g.drawImage(itemsImage, enemyX, enemyY, Graphics.LEFT | Graphics.BOTTOM);
            }
        }

        // draw the player if it is not dying
        if (state != STATE_GAME_OVER) {
            // The sprite's bottom sits one pixel below the feet line.
            int playerFeetX = (playerX >> 4) - cameraX;
            int playerFeetY = (playerY >> 4) - cameraY + 1;

            int playerHeight = playerImage.getHeight();

            g.setClip(0, 0, x, y);
            g.clipRect(playerFeetX, playerFeetY - playerHeight, viewWidth,
                       playerHeight);

            playerFeetX -= viewWidth * playerFrame;

            g.drawImage(playerImage, playerFeetX, playerFeetY, Graphics.LEFT | Graphics.BOTTOM);
        }

        if (state == STATE_DIALOG) {
            dialog.drawSprites(g);
        }
    }

    /**
     * Draws n right to left in cells of the given width, starting at the rightmost cell. With
     * withIcon every cell is drawn, leading zeros included, and the leftmost shows glyph 10; e.g.
     * 37 in four cells shows icon, 0, 3, 7. Without it drawing stops after the highest non-zero
     * digit, so 0 shows one 0 and 7 in two cells shows only 7 on the right.
     */
    private void drawNumber(Graphics g, int x, int yy, Image numImg, int width,
                            int digits, int n, boolean withIcon) {
        int origin = x + (digits - 1) * width;

        for (int i = 0; i < digits; i++) {
            int digit = n % 10;
            n /= 10;

            // the last cell shows the icon
            if (i == digits - 1 && withIcon)
                digit = 10;

            g.setClip(0, 0, metrics.getScreenWidth(), metrics.getScreenHeight());
            g.clipRect(origin, yy, width, numImg.getHeight());

            g.drawImage(numImg, origin - digit * width, yy, Graphics.LEFT | Graphics.TOP);

            origin -= width;

            if (!withIcon && n == 0)
                break;
        }
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isDone() {
        return finished;
    }

    // load the width, height and data of the map
    private void loadLevelData(DataInputStream dis) throws Exception {
        // Also hands the map array to the collider and resets the camera parameters for the new
        // map.
        levelMap.setSource(tilesImage, tileWidth, tileHeight, metrics
            .getVisibleColumns(), metrics.getVisibleRows());
        levelMap.loadAt(dis, 0);

        collider.setMap(levelMap.getData(), levelMap.getColumns(),
                               levelMap.getRows(), tileWidth, tileHeight,
                               solidTiles);
        lockX = false;
        lockY = false;

        // Dead zones and recentring distances: half the screen minus 2 on each axis.
        deadzoneX = metrics.getScreenWidth() / 2 - 2;
        deadzoneY = metrics.getScreenHeight() / 2 - 2;
        deadW = metrics.getScreenWidth() / 2 - 2;
        deadH = metrics.getScreenHeight() / 2 - 2;

        // Maps narrower than the screen keep the camera at 0.
        maxCameraX = levelMap.getColumns() * tileWidth - metrics.getScreenWidth();

        if (maxCameraX < 0)
            maxCameraX = 0;
        // The same 4-bit shift as the 1/16 pixel positions passed to move.
        collider.setShift(4);
    }

    /**
     * Enters an area: negative values start a script (-1 intro, -2 outro) with the whole map as
     * camera range, 0 the main area, 1 the boss stage and 2 + i room i. Non-script areas place the
     * player and centre and clamp the camera; every call clears enemies and damage effects.
     */
    void changeStage(int s) {
        boolean setCamera = true;

        if (s < 0) {
            // dialog before or after the level
            setCamera = false;
            // The camera is left in place; the script's scroll takes over in update.
            cameraMinY = 0;
            cameraMaxY = levelMap.getRows() * tileHeight
                - metrics.getScreenHeight() - 1;

            mode = (byte) s;
            state = STATE_DIALOG;
            if (s == -1) {
                SoundManager.playOnceUponATime();
            } else if (s == -2) {
                SoundManager.playGameEnd();
            }
        } else if (s == 0) {
            // main area
            cameraMinY = 0;
            cameraMaxY = mainAreaRows * tileHeight - metrics.getScreenHeight() - 1;

            playerX = startX;
            playerY = startY;

            // Coming back from a room restores the spot the player left from.
            if (savedPlayerX != -1) {
                playerX = savedPlayerX;
                playerY = savedPlayerY;

                savedPlayerX = -1;
                savedPlayerY = -1;
            }

            mode = 0;
        } else if (s == 1) {
            // boss fight
            cameraMinY = mainAreaRows * tileHeight;
            cameraMaxY = bossAreaRows * tileHeight - metrics.getScreenHeight() - 1;

            playerX = bossStartX;
            playerY = bossStartY;

            timeLeft = 67000;

            lordPosX = bossLordX;
            lordPosY = bossLordY;

            byte[] mm = levelMap.getData();
            int cols = levelMap.getColumns();

            // One door cell and the cell to its right become wall for each key collected, in
            // doorCells order.
            for (int i = 0; i < keysCollected && i < doorCells.length; i++) {
                short cell = doorCells[i];
                mm[cell] = 23;
                mm[cell + 1] = 23;
            }

            // Hide every boss key but the first; collecting each key reveals the next.
            for (int i = 1; i < keyCells.length; i++) {
                short cell = keyCells[i];
                mm[cell] = 0;
                mm[cell - cols] = 0;
            }

            bossKeyIndex = 0;

            for (int i = 0; i < enemyState.length; i++)
                enemyState[i] = -1;

            state = STATE_BOSS;
            mode = 2;

            SoundManager.playLord();
        } else {
            // room behind a door
            if (s == 2) {
                // Rooms sit below the boss stage, each starting at the previous bound.
                cameraMinY = bossAreaRows * tileHeight;
            } else
                cameraMinY = roomRows[s - 3] * tileHeight;

            cameraMaxY = roomRows[s - 2] * tileHeight
                - metrics.getScreenHeight() - 1;

            // Keep the main-area position for the way back.
            savedPlayerX = playerX;
            savedPlayerY = playerY;

            playerX = roomStartX[s - 2];
            playerY = roomStartY[s - 2];

            mode = 1;
        }

        if (setCamera) {
            // Centre on the player; the vertical uses the canvas height.
            this.cameraX = (playerX >> 4) + viewWidth / 2 - deadzoneX;

            this.cameraY = (playerY >> 4) - getHeight() / 2;
        }

        if (this.cameraX < 0)
            this.cameraX = 0;

        if (this.cameraX > maxCameraX)
            this.cameraX = maxCameraX;

        if (this.cameraY < cameraMinY)
            this.cameraY = cameraMinY;

        if (this.cameraY > cameraMaxY)
            this.cameraY = cameraMaxY;

        // enemyPos and hitPos both have six entries.
        for (int i = 0; i < enemyPos.length; i++) {
            hitPos[i] = -1;
            enemyPos[i] = -1;
        }

        for (int i = 0; i < enemyDir.length; i++) {
            enemyDir[i] = 0;
            enemyState[i] = -1;
        }
    }

    /**
     * A two-entry implicit List: entry 0 plays the level, entry 1 the board game; this screen
     * handles its commands.
     */
    private void buildMenu() {
        levelMenu = new List(GameMIDlet.getStringFromBank(15),
                                  List.IMPLICIT);
        levelMenu.append(GameMIDlet
                    .getStringFromBank(13), null);
        levelMenu.append(GameMIDlet
                    .getStringFromBank(14), null);

        // add commands
        levelMenu.addCommand(GameLoopCanvas.backCommand);

        levelMenu.setCommandListener(this);

    }

    /**
     * Selecting an entry stores the choice and shows this canvas again; updateMenu acts on it next
     * tick. Back ends the game.
     */
    public void commandAction(Command cmd, Displayable dis) {
        if (cmd == List.SELECT_COMMAND && dis == levelMenu) {

            if (levelMenu.getSelectedIndex() == 0) {

                menuChoice = 1;
            }

            else {

                menuChoice = 2;
            }
            // change the screen to this screen
            Display.getDisplay(midlet).setCurrent(this);
        } else if (cmd == GameLoopCanvas.backCommand) {

            finished = true;
        } else
            super.commandAction(cmd, dis);
    }

    private void onLevelFinished() {
    }

    /**
     * Prepares a new board game: loads its images, builds the two panels, clears the board and
     * queue and fills the preferred cell list.
     */
    private void initMenuAssets() {
        menuState = 0;
        menuChoice = 0;

        turn = 0;

        try {
            menuGridImage = Image.createImage("/grid.png");
            bonusImage = Image.createImage("/bonus.png");
            cursorImage = Image.createImage("/cursor.png");
            gameOverImage = Image.createImage("/gameover.png");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Panels are columns of bonusImage starting 2 * pieceWidth and 2 * pieceWidth + panelWidth
        // from its left edge, each repeating the image's top getPanelStep rows down the screen.
        leftCloudLayer = Image.createImage(metrics.getPanelWidth(), metrics.getScreenHeight());
        rightCloudLayer = Image.createImage(metrics.getPanelWidth(), metrics.getScreenHeight());

        int left = metrics.getPieceWidth() * 2;
        Graphics g = leftCloudLayer.getGraphics();
        for (int y = 0; y < leftCloudLayer.getHeight(); y += metrics.getPanelStep()) {
            g.setClip(0, y, metrics.getPanelWidth(), metrics.getPanelStep());

            g.drawImage(bonusImage, -left, y, Graphics.LEFT | Graphics.TOP);
        }

        int right = left + metrics.getPanelWidth();
        Graphics g1 = rightCloudLayer.getGraphics();
        for (int y = 0; y < rightCloudLayer.getHeight(); y += metrics.getPanelStep()) {
            g1.setClip(0, y, metrics.getPanelWidth(), metrics.getPanelStep());

            g1.drawImage(bonusImage, -right, y, Graphics.LEFT | Graphics.TOP);
        }

        boardReady = true;
        cursorCol = 0;
        cursorRow = 0;
        cursorValid = true;
        cursorX = -1;
        cursorY = -1;
        lordPosY = 0;
        playerY = 0;
        stateTimer = 0;
        playerFrame = 3;
        boardCells = new byte[20];
        trialCells = new byte[20];
        pendingQueue = new byte[40];
        pendingHead = 0;
        pendingTail = 0;
        // Both panels start at half the screen height; updateScores then moves their targets.
        boardDrawY = metrics.getScreenHeight() / 2;
        targetY = metrics.getScreenHeight() / 2;
        boardDrawX = metrics.getScreenHeight() / 2;
        targetX = metrics.getScreenHeight() / 2;

        menuPhase = 0;

        // cells the computer prefers when it can't gain anything
        menuSlots = new int[28];

        // Four corner pairs, then the top and bottom edges, then the left and right edges: 14
        // pairs in 28 entries.
        menuSlots[0] = 0;
        menuSlots[1] = 0;
        menuSlots[2] = 4;
        menuSlots[3] = 0;
        menuSlots[4] = 0;
        menuSlots[5] = 3;
        menuSlots[6] = 4;
        menuSlots[7] = 3;

        int idx = 8;

        for (int i = 1; i < 4; i++) {
            menuSlots[idx] = i;
            menuSlots[idx + 1] = 0;
            menuSlots[idx + 2] = i;
            menuSlots[idx + 3] = 3;
            idx += 4;
        }

        for (int i = 1; i < 3; i++) {
            menuSlots[idx] = 0;
            menuSlots[idx + 1] = i;
            menuSlots[idx + 2] = 4;
            menuSlots[idx + 3] = i;
            idx += 4;
        }
    }

    private void releaseMenuAssets() {
        menuState = 0;
        menuChoice = 0;

        leftCloudLayer = null;
        rightCloudLayer = null;
        menuGridImage = null;
        bonusImage = null;
        cursorImage = null;
        menuSlots = null;
        gameOverImage = null;
        boardCells = null;
    }

    /**
     * Moves the cursor only on the player's turn while the game is undecided; keypad 1, 3, 7 and 9
     * move diagonally. Confirming with 5 or fire marks the cell for updateMenu only if the player
     * may play it.
     */
    private void handleMenuKey(int key, int direction) {
        switch (this.state) {
            case STATE_BOARD_PLAYER:
                // grid selection

                if (menuPhase != 0)
                    return;

                if ((key == 50 || direction == 1
                    || key == 49 || key == 51) && cursorRow > 0) {
                    cursorRow--;
                }
                if ((key == 56 || direction == 6
                    || key == 55 || key == 57) && cursorRow < 3) {
                    cursorRow++;
                }
                if ((key == 52 || direction == 2
                    || key == 49 || key == 55) && cursorCol > 0) {
                    cursorCol--;
                }
                if ((key == 54 || direction == 5
                    || key == 51 || key == 57) && cursorCol < 4) {
                    cursorCol++;
                }

                if (key != 53 && direction != 8)
                    break;

                // check if the spot is valid
                updateCursorValid();

                if (cursorValid) {
                    cursorX = cursorCol;
                    cursorY = cursorRow;
                }
                break;

            default:
                break;
        }
    }

    /**
     * A cell is playable when empty or owned by the side to move; bit 8 marks the computer.
     */
    private void updateCursorValid() {
        int idx = cursorCol + cursorRow * 5;
        cursorValid = boardCells[idx] == 0 || turn == 0 && (boardCells[idx] & 8) == 0 || turn == 1 && (boardCells[idx] & 8) != 0;
    }

    /**
     * Runs the menu and board game one tick at a time. A menu choice starts either the level, the
     * same way start does, or a fresh board game; the menu state shows the list and sleeps 10 ms.
     * Board states animate the panels every second tick and, once the game is decided, end after 5
     * seconds.
     */
    private void updateMenu(int elapsed, int step) {
        if (menuChoice == 1) {

            Display.getDisplay(midlet).setCurrent(this);

            loadLevel();

            dialogDone = false;
            dialog.load("begin.bin");

            changeStage(-1);

            menuChoice = 0;
        } else if (menuChoice == 2) {

            Display.getDisplay(midlet).setCurrent(this);

            initMenuAssets();

            state = STATE_BOARD_PLAYER;

            menuChoice = 0;
        } else if (state == STATE_MENU) {
            Display d = Display.getDisplay(midlet);

            if (d.getCurrent() != levelMenu) {
                d.setCurrent(levelMenu);
            }

            try {
                Thread.sleep(10L);
            } catch (Exception ex) {
            }
        } else {
            frameTick++;

            if (frameTick % 2 == 0) {
                animateCursorHud();
            }

            if (menuPhase != 0) {
                stateTimer += elapsed;

                if (stateTimer > 5000) {
                    running = false;
                    finished = true;
                }
            }

            switch (this.state) {
                case STATE_BOARD_PLAYER:
                    // Player move: add a piece; if that fills the cell, animate its overflow, else
                    // pass the turn.
                    updateCursorValid();

                    // the player moves
                    if (cursorX != -1) {

                        toggleTile(boardCells, cursorX, cursorY, turn);

                        if (applyTile(boardCells, cursorX, cursorY, turn)) {
                            selectedCell = cursorX + cursorY * 5;
                            spreadPhase = 0;
                            spreadTick = frameTick;
                            state = STATE_BOARD_SPREAD;
                        } else
                            nextTurn();

                        cursorX = -1;
                    }
                    break;

                case STATE_BOARD_SPREAD: {
                    // Overflow animation: after 10 ticks the neighbours each gain a piece of the
                    // mover's colour, then the next full cell in the queue overflows, so chains
                    // run one cell at a time.
                    int i = frameTick - spreadTick;

                    // A tick count outside 1 to 9 completes the step at once.
                    if (i <= 0 || i >= 10)
                        i = 10;

                    spreadPhase = i;

                    if (i == 10) {
                        int col = selectedCell % 5;
                        int row = selectedCell / 5;

                        flipNeighbors(boardCells, col, row);

                        int next = popPendingTile(boardCells);

                        updateScores();

                        // The first time a side has no pieces decides the game and moves the
                        // loser's panel down.
                        if (menuPhase == 0) {
                            countScores(boardCells);

                            // one side has no pieces left
                            if (playerPieces == 0 || computerPieces == 0) {
                                if (playerPieces == 0) {
                                    targetY += 20;
                                    menuPhase = 2;
                                    SoundManager.playLord();
                                } else {
                                    targetX += 20;
                                    menuPhase = 1;
                                    SoundManager.playGameEnd();
                                }
                            }
                        }

                        // Chain over: pass the turn.
                        if (next == -1) {
                            nextTurn();
                            break;
                        }

                        selectedCell = next;
                        spreadPhase = 0;
                        spreadTick = frameTick;
                    }

                    break;
                }

                case STATE_BOARD_COMPUTER:
                    // The computer picks its cell while the game is undecided.
                    if (menuPhase == 0) {
                        chooseComputerMove();
                        spreadTick = 0;
                        state = STATE_BOARD_COMPUTER_MOVE;
                    }
                    break;

                case STATE_BOARD_COMPUTER_MOVE:
                    // Hold lord frame 1 for 20 ticks, then play the chosen cell like the player's
                    // move.
                    lordFrame = 1;

                    spreadTick++;

                    if (spreadTick == 20) {
                        lordFrame = 0;

                        toggleTile(boardCells, computerCol, computerRow, turn);

                        if (applyTile(boardCells, computerCol, computerRow, turn)) {

                            selectedCell = computerCol + computerRow * 5;

                            spreadPhase = 0;
                            spreadTick = frameTick;

                            state = STATE_BOARD_SPREAD;
                            break;
                        }

                        nextTurn();
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Adds a piece of the current turn's colour to each orthogonal neighbour, converting it to
     * that owner.
     */
    private void flipNeighbors(byte[] lastBoardCells, int col, int row) {
        if (col > 0)
            toggleTile(lastBoardCells, col - 1, row, turn);

        if (col < 4)
            toggleTile(lastBoardCells, col + 1, row, turn);

        if (row > 0)
            toggleTile(lastBoardCells, col, row - 1, turn);

        if (row < 3)
            toggleTile(lastBoardCells, col, row + 1, turn);
    }

    /**
     * Pops queued cells until one overflows, which applyTile empties while queueing its own
     * neighbours, and returns that cell; cells that are not full are dropped. Returns -1 once the
     * queue runs out.
     */
    private int popPendingTile(byte[] lastBoardCells) {
        byte idx = 0;
        boolean okToPop = false;

        while (!okToPop && pendingHead != pendingTail) {
            idx = pendingQueue[pendingTail];

            okToPop = applyTile(lastBoardCells, idx % 5, idx / 5, turn);

            pendingTail = (pendingTail + 1) % pendingQueue.length;
        }

        if (okToPop)
            return idx;
        else
            return -1;
    }

    /**
     * Tries every cell the computer may play on a copy of the board, runs the chain, and keeps the
     * three moves giving the most computer pieces. If the best adds only one piece, preferred
     * empty border cells replace them. About 40% of the time a random kept move is chosen, else
     * the last one.
     */
    private void chooseComputerMove() {
        rng.nextInt();

        countScores(boardCells);

        int bestComputerScore = computerPieces;

        int[] bestMoveScores = new int[] { 0, 0, 0 };

        int[] bestMoveX = new int[] { 0, 0, 0 };
        int[] bestMoveY = new int[] { 0, 0, 0 };

        // try every cell on a copy of the board
        for (int y = 0; y < 4; y++)
            for (int x = 0; x < 5; x++) {

                System.arraycopy(boardCells, 0, trialCells, 0,
                                 boardCells.length);

                int idx = x + y * 5;

                // The computer may play empty cells and its own.
                boolean canPlay = trialCells[idx] == 0
                    || (trialCells[idx] & 8) != 0;

                if (!canPlay)
                    continue;

                // Add a computer piece directly, then overflow if full; turn is 1 here, so
                // flipNeighbors uses the computer's colour.
                trialCells[idx]++;
                trialCells[idx] |= 8;

                applyTile(trialCells, x, y, turn);

                int count = 0;

                // Run the chain, checking after every six steps whether a side has no pieces and
                // stopping then.
                while (pendingHead != pendingTail) {
                    int cellX = idx % 5;
                    int cellY = idx / 5;

                    flipNeighbors(trialCells, cellX, cellY);
                    idx = popPendingTile(trialCells);

                    if (++count <= 5)
                        continue;

                    count = 0;
                    countScores(trialCells);
                    if (playerPieces == 0 || computerPieces == 0)
                        break;
                }
                // drop the cells a wiped-out trial left queued
                pendingTail = pendingHead;

                countScores(trialCells);

                // keep the three best moves in ascending order
                if (bestMoveScores[0] < computerPieces) {
                    // Find the last slot with a lower score, shift the slots below it down,
                    // dropping slot 0, and insert. Example: [2, 5, 7] with 6 gives [5, 6, 7]; a
                    // score equal to slot 0 is not kept.
                    int i;
                    for (i = 0; i < bestMoveScores.length && computerPieces > bestMoveScores[i]; i++) {
                    }

                    i--;

                    int j = i;

                    for (i = 1; i <= j; i++) {
                        bestMoveScores[i - 1] = bestMoveScores[i];
                        bestMoveX[i - 1] = bestMoveX[i];
                        bestMoveY[i - 1] = bestMoveY[i];
                    }

                    bestMoveScores[j] = computerPieces;
                    bestMoveX[j] = x;
                    bestMoveY[j] = y;
                }

            }

        int best_count = bestMoveScores.length;

        // no move gains more than one piece: prefer the free preferred cells
        if (bestMoveScores[bestMoveScores.length - 1] == bestComputerScore + 1) {
            // Fill up to three entries from menuSlots in order with empty cells, corners first;
            // best_count then limits the random pick to them.
            int count = 0;
            for (int i = 0; i < menuSlots.length; i += 2) {
                int cell = menuSlots[i] + menuSlots[i + 1] * 5;

                if (boardCells[cell] == 0) {
                    bestMoveX[count] = menuSlots[i];
                    bestMoveY[count] = menuSlots[i + 1];
                    count++;

                    if (count == bestMoveScores.length)
                        break;
                }
            }

            if (count != 0)
                best_count = count;
        }

        int i = bestMoveX.length - 1;

        // n lies in -99 to 99, so 79 of 199 values, about 40%, pick randomly among best_count
        // entries; otherwise the last entry is used.
        int n = rng.nextInt() % 100;

        if (n < 40 && n > -40) {
            i = rng.nextInt() % best_count;

            if (i < 0)
                i = -i;
        }

        computerCol = bestMoveX[i];
        computerRow = bestMoveY[i];
    }

    /**
     * Moves both panels toward their targets one pixel per call, or two while more than 10 pixels
     * away.
     */
    private void animateCursorHud() {

        if (boardDrawY < targetY) {
            boardDrawY++;

            if (targetY - boardDrawY > 10)
                boardDrawY++;

        } else if (boardDrawY > targetY) {
            boardDrawY--;

            if (boardDrawY - targetY > 10)
                boardDrawY--;
        }

        if (boardDrawX < targetX) {
            boardDrawX++;

            if (targetX - boardDrawX > 10)
                boardDrawX++;
        } else if (boardDrawX > targetX) {
            boardDrawX--;

            if (boardDrawX - targetX > 10)
                boardDrawX--;
        }

    }

    /**
     * Sets each panel's target so more pieces raise it: height minus 70% of height times its
     * share. Example: height 208 with 6 of 10 pieces gives 208 - 87 = 121. Once decided, the
     * loser's panel sits 30 pixels lower.
     */
    private void updateScores() {
        countScores(boardCells);

        int total = playerPieces + computerPieces;

        if (total != 0) {

            targetY = metrics.getScreenHeight() - metrics.getScreenHeight() * 70 * playerPieces / total / 100;

            targetX = metrics.getScreenHeight() - metrics.getScreenHeight() * 70 * computerPieces / total / 100;

            if (menuPhase == 2)
                targetY += 30;
            else if (menuPhase == 1)
                targetX += 30;
        }
    }

    /**
     * Alternates sides; the computer's turn goes to STATE_BOARD_COMPUTER.
     */
    private void nextTurn() {
        turn = (turn + 1) % 2;

        if (turn == 1)
            state = STATE_BOARD_COMPUTER;
        else
            state = STATE_BOARD_PLAYER;
    }

    /**
     * A cell holds as many pieces as it has neighbours: 2 in corners, 3 on edges, 4 inside. At
     * that count it empties and queues each neighbour, returning true; otherwise false.
     */
    private boolean applyTile(byte[] lastBoardCells, int col, int row, int playerIdx) {
        int max = 4;

        // fewer neighbours on the borders
        if ((col == 0) || (col + 1 == 5))
            max--;

        if ((row == 0) || (row + 1 == 4))
            max--;

        int check = col + row * 5;

        // the cell is full: empty it and queue its neighbours
        if ((lastBoardCells[check] & 7) == max) {
            lastBoardCells[check] = 0;

            if (col > 0) {
                pendingQueue[pendingHead] = (byte) ((col - 1) + row * 5);
                pendingHead = (pendingHead + 1) % pendingQueue.length;
            }

            if (col < 4) {
                pendingQueue[pendingHead] = (byte) (col + 1 + row * 5);
                pendingHead = (pendingHead + 1) % pendingQueue.length;
            }

            if (row > 0) {
                pendingQueue[pendingHead] = (byte) (col + (row - 1) * 5);
                pendingHead = (pendingHead + 1) % pendingQueue.length;
            }

            if (row < 3) {
                pendingQueue[pendingHead] = (byte) (col + (row + 1) * 5);
                pendingHead = (pendingHead + 1) % pendingQueue.length;
            }

            return true;
        }

        return false;
    }

    /**
     * Adds a piece up to the cell's capacity and sets its owner to playerIdx, so a full cell stays
     * full until applyTile empties it.
     */
    private void toggleTile(byte[] lastBoardCells, int col, int row, int playerIdx) {

        int check = col + row * 5;
        int max = 4;

        // fewer neighbours on the borders
        if ((col == 0) || (col == 4))
            max--;

        if ((row == 0) || (row == 3))
            max--;

        if ((lastBoardCells[check] & 7) < max)
            lastBoardCells[check]++;

        // bit 8 marks the computer's pieces
        if (playerIdx == 0)
            lastBoardCells[check] &= 7;
        else if (playerIdx == 1)
            lastBoardCells[check] |= 8;
    }

    /**
     * Sums pieces per owner; player cells have bit 8 clear, so the whole byte is their count.
     */
    private void countScores(byte[] lastBoardCells) {
        playerPieces = 0;
        computerPieces = 0;

        int idx = 0;

        for (int y = 0; y < 4; y++)
            for (int x = 0; x < 5; x++, idx++) {
                if ((lastBoardCells[idx] & 8) == 0) {
                    playerPieces += lastBoardCells[idx];
                } else {
                    computerPieces += lastBoardCells[idx] & 7;
                }
            }
    }

    /**
     * Draws a board cell's pieces, up to four in a 2x2 grid, using bonusImage's first piece column
     * for the player and the next one over for the computer.
     */
    private void drawLives(Graphics g, int startx, int y, int bitmask) {
        int x = startx;

        x += 2;
        y += 2;

        int w = metrics.getPieceWidth();
        int h = metrics.getPieceHeight();

        int offx = 0;

        if ((bitmask & 8) != 0) {
            offx = w;
            bitmask &= 7;
        }

        if (bitmask > 0) {
            g.setClip(x, y, w, h);
            g.drawImage(bonusImage, x - offx, y, Graphics.LEFT | Graphics.TOP);
        }

        if (bitmask > 1) {
            g.setClip(x + w, y, w, h);
            g.drawImage(bonusImage, x + w - offx, y, Graphics.LEFT
                | Graphics.TOP);
        }

        if (bitmask > 2) {
            g.setClip(x, y + h, w, h);
            g.drawImage(bonusImage, x - offx, y + h, Graphics.LEFT
                | Graphics.TOP);
        }

        if (bitmask > 3) {
            g.setClip(x + w, y + h, w, h);

            g.drawImage(bonusImage, x + w - offx, y + h, Graphics.LEFT
                | Graphics.TOP);
        }
    }

    /**
     * Draws the four pieces of an overflowing cell sliding toward its neighbours by spreadPhase
     * tenths of a cell, skipping sides with no neighbour; idx picks the colour as turn does.
     */
    private void drawTileRow(Graphics g, int startx, int y, int col, int row, int idx,
                          int ann) {
        int origCol = col;
        int origRow = row;

        int x = startx + col * metrics.getCellWidth();
        int yy = y + row * metrics.getCellHeight();

        x += 2;
        yy += 2;

        int w = metrics.getPieceWidth();
        int h = metrics.getPieceHeight();

        int offx = 0;

        if (idx == 1)
            offx = w;

        int cellOffsetX = metrics.getCellWidth() * spreadPhase / 10;
        int cellOffsetY = metrics.getCellHeight() * spreadPhase / 10;

        if (origCol > 0) {
            g.setClip(x - cellOffsetX, yy, w, h);

            g.drawImage(bonusImage, x - offx - cellOffsetX, yy,
                Graphics.LEFT | Graphics.TOP);
        }

        if (origCol < 4) {
            g.setClip(x + cellOffsetX + w, yy, w, h);

            g.drawImage(bonusImage, x - offx + cellOffsetX + w, yy,
                Graphics.LEFT | Graphics.TOP);
        }

        if (origRow > 0) {
            g.setClip(x + w, yy - cellOffsetY, w, h);

            g.drawImage(bonusImage, x - offx + w, yy - cellOffsetY,
                Graphics.LEFT | Graphics.TOP);
        }

        if (origRow < 3) {
            g.setClip(x, yy + cellOffsetY + h, w, h);

            g.drawImage(bonusImage, x - offx, yy + cellOffsetY + h,
                Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Draws the board screen: the centred grid, each cell's pieces, the overflow animation, the
     * blinking cursor, the two panels with the player and the lord on them, the computer's chosen
     * cell, and the game-over image 1.5 s after the game is decided. The menu state only fills
     * white behind the list.
     */
    private void drawGame(Graphics g) {
        if (this.state != STATE_MENU) {
            int x = (metrics.getScreenWidth() - menuGridImage.getWidth()) / 2;
            int yy = (metrics.getScreenHeight() - menuGridImage.getHeight()) / 2 - 1;

            drawBackground(g);

            g.setClip(0, 0, getWidth(), getHeight());

            g.drawImage(menuGridImage, x, yy, Graphics.LEFT | Graphics.TOP);

            // Skip the grid's 1-pixel border.
            x++;
            yy++;

            int cw = metrics.getCellWidth();
            int ch = metrics.getCellHeight();


            int idx = 0;

            for (int y = 0; y < 4; y++) {
                for (int a = 0; a < 5; a++, idx++) {
                    drawLives(g, x + a * cw, yy + y * ch, boardCells[idx]);
                }
            }

            if (this.state == STATE_BOARD_SPREAD) {
                int origCol = selectedCell % 5;
                int origRow = selectedCell / 5;

                g.setClip(0, 0, getWidth(), getHeight());

                drawTileRow(g, x, yy, origCol, origRow, turn, spreadPhase);
            }

            if (state == STATE_BOARD_PLAYER && menuPhase == 0) {

                int cursorWidth = cursorImage.getWidth() / 2;
                int cursorHeight = cursorImage.getHeight();

                int cursorPosX = x + cursorCol * cw - (cursorWidth - cw) / 2;
                int cursorPosY = yy + cursorRow * ch - (cursorHeight - ch) / 2;

                g.setClip(cursorPosX, cursorPosY, cursorWidth, cursorHeight);

                // The cursor sheet has two frames; the second shows on alternate 16-tick periods
                // only when the cell is playable.
                if (cursorValid && frameTick / 16 % 2 == 0) {
                    cursorPosX -= cursorImage.getWidth() / 2;
                }

                g.drawImage(cursorImage, cursorPosX, cursorPosY, Graphics.LEFT | Graphics.TOP);
            }

            g.setClip(0, 0, metrics.getScreenWidth(), metrics.getScreenHeight());


            g.drawImage(leftCloudLayer, metrics.getPlayerPanelX(), this.boardDrawY,
                Graphics.LEFT | Graphics.TOP);

            g.drawImage(rightCloudLayer, metrics.getLordPanelX(), this.boardDrawX,
                Graphics.LEFT | Graphics.TOP);

            // the player
            int py = boardDrawY + playerY;
            // The player stands centred on the left panel.
            int px = metrics.getPlayerPanelX() - (viewWidth - leftCloudLayer.getWidth()) / 2;

            int ann = playerImage.getHeight();

            g.clipRect(px, py - ann, viewWidth, ann);
            px -= viewWidth * playerFrame;

            g.drawImage(playerImage, px, py, Graphics.LEFT | Graphics.BOTTOM);

            // the lord
            int lordWidth = metrics.getLordWidth();
            int ly = boardDrawX + lordPosY;
            int lx = metrics.getLordPanelX() - (lordWidth - rightCloudLayer.getWidth()) / 2 - 1;
            int lh = lordImage.getHeight();

            g.setClip(0, 0, metrics.getScreenWidth(), metrics.getScreenHeight());
            g.clipRect(lx, ly - lh, lordWidth, lh);

            lx -= (lordWidth * lordFrame + metrics.getLordFrameOffset() * 2);

            g.drawImage(lordImage, lx, ly, Graphics.LEFT | Graphics.BOTTOM);

            // the computer's chosen cell
            if (state == STATE_BOARD_COMPUTER_MOVE) {
                int cellX = computerCol * metrics.getCellWidth();
                int cellY = computerRow * metrics.getCellHeight();

                int gx = cellX + (metrics.getScreenWidth() - menuGridImage.getWidth()) / 2;
                int gy = cellY + ((metrics.getScreenHeight() - menuGridImage.getHeight()) / 2 - 1);

                int mhx = gx + (metrics.getCellWidth() - this.itemWidth) / 2;
                int mhy = gy + (metrics.getCellHeight() - itemHeight) / 2;

                int w = this.itemWidth;

                g.setClip(mhx, mhy, w, itemHeight);

                int drawX = mhx - w * (3 + frameTick / 2 % 2);

                g.drawImage(itemsImage, drawX, mhy, Graphics.LEFT | Graphics.TOP);
            }

            // stateTimer only grows once the game is decided.
            if (stateTimer > 1500) {
                int gx = metrics.getGameOverX();
                int gy = metrics.getGameOverY();

                g.setClip(gx, gy, gameOverImage.getWidth(),
                          gameOverImage.getHeight() / 2);

                g.drawImage(gameOverImage, gx, gy, Graphics.LEFT | Graphics.TOP);
            }
            return;
        }

        g.setColor(255, 255, 255);
        g.fillRect(0, 0, getWidth(), getHeight());
    }
}
