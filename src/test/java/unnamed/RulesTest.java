package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** The tile rules that the level rests on, with the game's own tile flags. */
public class RulesTest {
    // GameScreen's solidTiles: 2-4 and 23 are floors passable from below and sideways, 5 is solid
    private static final byte[] FLAGS = { 0, 0, 22, 22, 22, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 22 };

    /** A 4x4 map of 14-pixel tiles with a one-way floor at (1,2) and a solid block at (2,1); positions in 1/16 pixels. */
    private static TileCollider collider() {
        byte[] tiles = new byte[16];
        // Row-major, 4 per row: column 1, row 2 is index 2 * 4 + 1 = 9.
        tiles[2 * 4 + 1] = 2;
        tiles[1 * 4 + 2] = 5;
        TileCollider collider = new TileCollider();
        collider.setMap(tiles, 4, 4, 14, 14, FLAGS);
        // A shift of 4 makes 16 units a pixel.
        collider.setShift(4);
        return collider;
    }

    @Test
    public void oneWayFloorStopsAFallButNotAJumpOrAWalk() {
        TileCollider c = collider();
        // feet at y=25 above the floor's top (28) fall 8 pixels: stopped just above it
        assertTrue(c.move(15 << 4, 5 << 4, 10 << 4, 20 << 4, 0, 8 << 4));
        assertTrue(c.isHitY());
        // y 5 plus height 20 puts the feet at 25; they may go down to 27, one pixel above the
        // floor at 28.
        assertEquals((28 - 1 - 25) << 4, c.getDeltaY());
        // from below, the jump goes through
        assertFalse(c.move(15 << 4, 43 << 4, 10 << 4, 12 << 4, 0, -8 << 4));
        assertEquals(-8 << 4, c.getDeltaY());
        // sideways into the floor's cell, the walk goes on
        assertFalse(c.move(2 << 4, 30 << 4, 10 << 4, 6 << 4, 6 << 4, 0));
    }

    @Test
    public void solidTileStopsFromEverySide() {
        TileCollider c = collider();
        // walking right into the block at x=28: stopped before it
        assertTrue(c.move(14 << 4, 16 << 4, 10 << 4, 8 << 4, 8 << 4, 0));
        assertTrue(c.isHitX());
        // x 14 plus width 10 is 24, and the block at 28 leaves less than 4 pixels.
        assertTrue(c.getDeltaX() < 4 << 4);
        // jumping up into its bottom (y=28)
        assertTrue(c.move(30 << 4, 30 << 4, 8 << 4, 10 << 4, 0, -6 << 4));
        assertTrue(c.isHitY());
        // nothing in the way
        assertFalse(c.move(0, 0, 8 << 4, 8 << 4, 4 << 4, 4 << 4));
    }

    /** A map of 8-bit tiles as TileMap.loadAt reads it. */
    static DataInputStream mapStream(int columns, int rows, int... words) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        out.writeInt(5);
        out.writeShort(columns);
        out.writeShort(rows);
        // Bits per tile; 8 packs four tiles in each int, high byte first.
        out.writeByte(8);
        for (int word : words) {
            out.writeInt(word);
        }
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    public void tileMapUnpacksBothFormatsAndLoadsAMap() throws Exception {
        byte[] tiles = new byte[10];
        // 4-bit tiles: eight per int, high nibble first; 0x9A000000 gives the last two, 9 and 10.
        TileMap.unpack(tiles, new int[] { 0x12345678, 0x9A000000 }, TileMap.FORMAT_4BIT, 5, 2);
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 }, tiles);
        tiles = new byte[6];
        // The second int's bytes after the sixth tile are left unread.
        TileMap.unpack(tiles, new int[] { 0x0D170506, 0x0F160000 }, TileMap.FORMAT_8BIT, 3, 2);
        assertArrayEquals(new byte[] { 13, 23, 5, 6, 15, 22 }, tiles);

        TileMap map = new TileMap();
        map.loadAt(mapStream(3, 2, 0x0D170506, 0x0F160000), 0);
        assertEquals(3, map.getColumns());
        assertEquals(2, map.getRows());
        assertArrayEquals(tiles, map.getData());
        map.setTile(2, 1, (byte) 0);
        // Column 2, row 1 of 3 columns is index 1 * 3 + 2 = 5.
        assertEquals(0, map.getData()[5]);
    }

    @Test
    public void screenSizesAreReadFromTheSizeInfoResource() {
        assertEquals(176, get.getOriginalW());
        assertEquals(208, get.getOriginalH());
        assertEquals(128, get.getDistW());
        assertEquals(160, get.getDistH());
    }
}
