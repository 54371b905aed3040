/*
 * Stores a grid of tile indices and draws a window of it from a tile sheet image. Map data comes
 * either from an int array through the nine-argument load and unpack, or from a stream through
 * load and loadAt. Both formats pack 8 four-bit or 4 eight-bit indices per int, high bits first.
 * draw turns a pixel scroll position into a starting tile and an offset, clamps or wraps it by the
 * wrap flags, and then draws up to four rectangular blocks with drawTiles. That way a view
 * crossing the right or bottom edge continues from column or row 0.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {

    public static final int FORMAT_4BIT = 4;
    public static final int FORMAT_8BIT = 8;
    /**
     * Row-major grid, one byte per tile at column + row * columns, read back as unsigned 0..255.
     */
    private byte[] tiles;
    private int columns;
    private int rows;
    @SuppressWarnings("unused")
    private int gridPadding;
    private Image image;
    private int tileWidth;
    private int tileHeight;
    /**
     * Number of tile columns and rows draw covers per call.
     */
    private int visibleColumns;
    private int visibleRows;
    /**
     * When true, draw clamps the horizontal scroll to the map; when false it wraps a view past the
     * edge back to column 0.
     */
    private boolean wrapX = true;
    private boolean wrapY = true;

    public void setSource( Image image, int tileWidth, int tileHeight, int visibleColumns, int visibleRows ) {
        this.image = image;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.visibleColumns = visibleColumns;
        this.visibleRows = visibleRows;
    }

    public void load( Image image, int tileWidth, int tileHeight,
            int[] source, int dataFormat, int columns, int rows, int visibleColumns, int visibleRows ) {
        setSource( image, tileWidth, tileHeight, visibleColumns, visibleRows );
        this.image = image;
        this.columns = columns;
        this.rows = rows;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.visibleColumns = visibleColumns;
        this.visibleRows = visibleRows;
        // Reuses the existing array when the size is unchanged.
        if( tiles == null || tiles.length != this.columns * this.rows ) {
            tiles = new byte[this.columns * this.rows];
        }
        unpack( tiles, source, dataFormat, this.columns, this.rows );
        onDataChanged();
    }

    public byte[] getData() {
        return tiles;
    }
    
    public int getColumns() {
        return columns;
    }
    
    public int getRows() {
        return rows;
    }
    
    public void onDataChanged() {
    }

    public void setTile( int column, int row, byte tileIndex ) {
        tiles[column + row * columns] = tileIndex;
    }

    public void setWrapX( boolean flag ) {
        wrapX = flag;
    }

    public void setWrapY( boolean flag ) {
        wrapY = flag;
    }

    public void draw( Graphics g, int x, int y, int width, int height, int vx, int vy ) {
        if( wrapX ) {
            // Clamps to the last full view, e.g. 20 columns of 8 px with a 128 px view gives a
            // maximum of 32.
            if( vx < 0 ) vx = 0; else if( vx >= ( columns * tileWidth - width ) )
                vx = columns * tileWidth - width;
        } else {
            // A negative scroll wraps to the far side, e.g. -8 on a 160 px map gives 152.
            if( vx < 0 ) vx = ( vx % ( columns * tileWidth ) ) + ( columns * tileWidth );
        }
        if( wrapY ) {
            if( vy < 0 ) vy = 0; else if( vy >= ( rows * tileHeight - height ) )
                vy = rows * tileHeight - height;
        } else {
            if( vy < 0 ) vy = ( vy % ( rows * tileHeight ) ) + ( rows * tileHeight );
        }

        // The tile to start from plus a pixel offset into it, e.g. vx 37 with 8 px tiles gives
        // tile 4 and offset 5. Drawing then starts 5 px left so the partial tile shows.
        int tx = vx / tileWidth;
        int ty = vy / tileHeight;
        int ox = vx % tileWidth;
        int oy = vy % tileHeight;
        x -= ox;
        y -= oy;

        int rows1 = visibleRows;
        int rows2 = 0;
        // Splits the rows at the map bottom, e.g. 20 rows, ty 15 and 8 visible rows give 5 rows
        // here and 3 rows wrapped from row 0.
        if( ( ty + visibleRows ) > rows ) {
            rows1 = rows - ty;
            rows2 = visibleRows - rows1;
        }
        int cols1 = visibleColumns;
        int cols2 = 0;
        if( ( tx + visibleColumns ) > columns ) {
            cols1 = columns - tx;
            cols2 = visibleColumns - cols1;
        }

        // Saved because drawTiles narrows the clip for each tile; it is restored before each block
        // and at the end.
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipWidth = g.getClipWidth();
        int oldClipHeight = g.getClipHeight();

        drawTiles( g, x, y, tx, ty, cols1, rows1 );

        // The block wrapped from column 0 is drawn only in wrapping mode.
        if( ( !wrapX ) && ( cols2 > 0 ) ) {
            g.setClip( oldClipX, oldClipY, oldClipWidth, oldClipHeight );
            drawTiles( g, x + tileWidth * cols1, y, 0, ty, cols2, rows1 );
        }

        if( ( !wrapY ) && ( rows2 > 0 ) ) {
            g.setClip( oldClipX, oldClipY, oldClipWidth, oldClipHeight );
            drawTiles( g, x, y + tileHeight * rows1, tx, 0, cols1, rows2 );
        }

        // Corner block, wrapped in both directions.
        if( ( !wrapX ) && ( !wrapY ) && ( cols2 > 0 ) && ( rows2 > 0 ) ) {
            g.setClip( oldClipX, oldClipY, oldClipWidth, oldClipHeight );
            drawTiles( g, x + tileWidth * cols1, y + tileHeight * rows1, 0, 0, cols2, rows2 );
        }

        g.setClip( oldClipX, oldClipY, oldClipWidth, oldClipHeight );
    }

    private void drawTiles( Graphics g, int x, int y, int tx, int ty, int cols, int rows ) {
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipWidth = g.getClipWidth();
        int oldClipHeight = g.getClipHeight();
        int imageWidth = image.getWidth();

        int tileX;
        int tileY = y;
        int index = tx + ty * columns;
        for( int row = 0; row < rows; ++row ) {
            tileX = x;
            int index2 = index;
            for( int col = 0; col < cols; ++col ) {
                int tile = tiles[index2] & 0xFF;
                // Tile 0 is never drawn, so it leaves the background showing.
                if( tile != 0 ) {
                    // Resets the clip, then narrows it to this cell so only one tile of the sheet
                    // shows.
                    g.setClip( oldClipX, oldClipY, oldClipWidth, oldClipHeight );
                    g.clipRect( tileX, tileY, tileWidth, tileHeight );
                    // Shifts the sheet so the wanted tile lands on the cell. With a 64 px wide
                    // sheet, 8 px tiles and tile 10, offset -80 gives ox -16 and oy -tileHeight,
                    // i.e. sheet column 2 of row 1.
                    int offset = -tile * tileWidth;
                    int ox = offset % imageWidth;
                    int oy = ( offset / imageWidth ) * tileHeight;
                    g.drawImage( image, tileX + ox, tileY + oy, Graphics.TOP | Graphics.LEFT );
                }
                tileX += tileWidth;
                ++index2;
            }
            tileY += tileHeight;
            index += columns;
        }
    }

    public static void unpack( byte[] dest, int[] source, int format, int columns, int rows ) {
        // Use appropriate bit sizes and masks according to the format
        int tileCountPerCell = 8;
        int bitSize = 4;
        int bitMask = 0x0000000F;
        if( format == FORMAT_8BIT ) {
            tileCountPerCell = 4;
            bitSize = 8;
            bitMask = 0x000000FF;
        }
        
        // Unpack the map
        int sourceIndex = 0;
        int destIndex = 0;
        while( destIndex < columns * rows ) {
            int map = source[sourceIndex];
            // Stops at the end of dest, so extra entries in the last int are ignored.
            for( int i = 0; i < tileCountPerCell && destIndex < dest.length; ++i, ++destIndex ) {
                // Entry i comes from the high end down, e.g. 0x12345678 in 4-bit format gives 1,
                // 2, 3 and so on.
                dest[destIndex] = ( byte )( ( map >> ( 32 - ( ( i + 1 ) * bitSize ) ) ) & bitMask );
            }
            ++sourceIndex;
        }
    }

    public void loadAt( DataInputStream dis, int mapIndex ) throws Exception {
        // The stream starts with one byte, then a table of int offsets, one per map.
        dis.readByte();
        dis.skip( mapIndex * 4 );
        int mapOffset = dis.readInt();
        // Offsets count from the start of the stream: for map 2, 1 + 8 + 4 = 13 bytes are already
        // read, so the skip is offset - 13.
        dis.skip( mapOffset - ( mapIndex * 4 ) - 1 - 4 );
        load( dis );
    }

    public void load( DataInputStream dis ) throws Exception {
        // Map layout: short columns, short rows, a format byte, then the packed ints.
        this.columns = dis.readShort();
        this.rows = dis.readShort();
        int dataFormat = dis.readByte();
        if( tiles == null || tiles.length != columns * rows ) {
            tiles = new byte[columns * rows];
        }

        // Use appropriate bit sizes and masks according to the format
        int tileCountPerCell = 8;
        int bitSize = 4;
        int bitMask = 0x0000000F;
        if( dataFormat == FORMAT_8BIT ) {
            tileCountPerCell = 4;
            bitSize = 8;
            bitMask = 0x000000FF;
        }
        
        // Unpack the map
        int tileIndex = 0;
        while( tileIndex < this.columns * this.rows ) {
            int map = dis.readInt();
            for( int i = 0; i < tileCountPerCell && tileIndex < tiles.length; ++i, ++tileIndex ) {
                tiles[tileIndex] = ( byte )( ( map >> ( 32 - ( ( i + 1 ) * bitSize ) ) ) & bitMask );
            }
        }
        // Hook called after the grid is replaced; empty here.
        onDataChanged();
    }
}
