/*
 * Limits a rectangle's intended move against a byte tile map, testing the x step and the y step
 * separately. Coordinates may carry shift fractional bits. move() stores the possibly shortened
 * deltas and the hit flags, and the caller reads them back through the getters after each call.
 * setMap must run before move.
 */
package unnamed;

public class TileCollider {
	private int deltaX;
	private int deltaY;
	private byte[] tiles;
	private int mapWidth;
	private int tileFlags;
	private int tileWidth;
	private int tileHeight;
	/**
	 * Indexed by the unsigned tile id. A nonzero entry blocks movement except in directions whose
	 * pass bit is set: 0x2 moving +x, 0x4 -x, 0x8 +y, 0x10 -y.
	 */
	private byte[] tileFlagTable;
	public static final byte FLAG_NONE = 0;
	public static final byte FLAG_SOLID = 1;
	public static final byte FLAG_BLOCK_POS_X = 2;
	public static final byte FLAG_BLOCK_NEG_X = 4;
	public static final byte FLAG_BLOCK_POS_Y = 8;
	public static final byte FLAG_BLOCK_NEG_Y = 16;
	private int shift = 0;
	private int mask = -1;

	private boolean hitX = false;
	private boolean hitY = false;
	
	public void setMap(byte[] tiles, int mapWidth, int tileFlags, int tileWidth, int tileHeight, byte[] tileFlagTable)
	  {
	    this.tiles = tiles;
	    this.mapWidth = mapWidth;
	    this.tileFlags = tileFlags;
	    this.tileWidth = tileWidth;
	    this.tileHeight = tileHeight;
	    this.tileFlagTable = tileFlagTable;
	  }
	  
	  public int getDeltaX()
	  {
	    return this.deltaX;
	  }
	  
	  public int getDeltaY()
	  {
	    return this.deltaY;
	  }
	  
	  /**
	   * Number of fractional bits in move() coordinates; cell lookups divide by the tile size and
	   * then shift these bits off.
	   */
	  public void setShift(int shift)
	  {
	    this.shift = shift;
	    this.mask = (-1 << shift);
	  }
	  
	  public boolean isHitY()
	  {
	    return this.hitY;
	  }
	  
	  public boolean isHitX()
	  {
	    return this.hitX;
	  }
	  
	  public boolean move(int rectX, int rectY, int rectWidth, int rectHeight, int deltaX, int deltaY)
	  {
	    this.deltaX = deltaX;
	    this.deltaY = deltaY;
	    this.hitX = false;
	    this.hitY = false;
	    if (deltaX != 0)
	    {
	      int pixelLeft = rectX;int pixelRight = rectX + deltaX;
	      if (deltaX > 0)
	      {
	        pixelLeft += rectWidth;
	        pixelRight += rectWidth;
	      }
	      // Only the leading edge is tested, and only when it crosses into a new column; a move
	      // that stays inside its cell passes unchecked.
	      int cellX = pixelLeft / this.tileWidth >> this.shift;
	      int cellRight = pixelRight / this.tileWidth >> this.shift;
	      if (cellX != cellRight)
	      {
	        // Checks rows from the top edge through the row holding y + height inclusive, so an
	        // edge resting exactly on a boundary also tests the row below.
	        int tileTop = rectY / this.tileHeight >> this.shift;
	        int tileBottom = (rectY + rectHeight) / this.tileHeight >> this.shift;
	        // Tiles are row-major with mapWidth tiles per row, so stepping down one row adds
	        // mapWidth.
	        int tileIndex = tileTop * this.mapWidth + cellRight;
	        for (int ty = tileTop; ty <= tileBottom; ty++)
	        {
	          int tile = this.tiles[tileIndex] & 0xFF;
	          int flags = this.tileFlagTable[tile];
	          if (flags != 0) {
	            if ((deltaX > 0) && ((flags & 0x2) == 0))
	            {
	              // Stops the right edge one pixel before the blocking column. With shift 0, tile
	              // width 14, x 20, width 10 and deltaX 13, the edge would reach column 3, so
	              // deltaX becomes 42 - 10 - 20 - 1 = 11.
	              this.deltaX = (cellRight * this.tileWidth - (rectWidth >> this.shift) - (rectX >> this.shift) - 1 << this.shift);
	              
	              this.hitX = true;
	              break;
	            }
	            if ((deltaX < 0) && ((flags & 0x4) == 0))
	            {
	              // Java's remainder keeps the dividend's sign, so this moves the left edge back
	              // to the start of its current cell: x 30 with tile width 14 gives -2.
	              this.deltaX = (-rectX % (this.tileWidth << this.shift));
	              this.hitX = true;
	              break;
	            }
	          }
	          tileIndex += this.mapWidth;
	        }
	      }
	    }
	    if (deltaY != 0)
	    {
	      // The vertical pass uses the original rectX, not x plus the adjusted deltaX.
	      int pixelTop = rectY;int pixelBottom = rectY + deltaY;
	      if (deltaY > 0)
	      {
	        pixelTop += rectHeight;
	        pixelBottom += rectHeight;
	      }
	      int cellY = pixelTop / this.tileHeight >> this.shift;
	      int cellBottom = pixelBottom / this.tileHeight >> this.shift;
	      if (cellY != cellBottom)
	      {
	        int tileLeft = rectX / this.tileWidth >> this.shift;
	        int tileRight = (rectX + rectWidth) / this.tileWidth >> this.shift;
	        int tileIndex = cellBottom * this.mapWidth + tileLeft;
	        for (int tx = tileLeft; tx <= tileRight; tx++)
	        {
	          int tile = this.tiles[tileIndex] & 0xFF;
	          int flags = this.tileFlagTable[tile];
	          if (flags != 0) {
	            if ((deltaY > 0) && ((flags & 0x8) == 0))
	            {
	              this.deltaY = (cellBottom * this.tileHeight - (rectHeight >> this.shift) - (rectY >> this.shift) - 1 << this.shift);
	              
	              this.hitY = true;
	              break;
	            }
	            if ((deltaY < 0) && ((flags & 0x10) == 0))
	            {
	              this.deltaY = (-rectY % (this.tileHeight << this.shift));
	              this.hitY = true;
	              break;
	            }
	          }
	          tileIndex++;
	        }
	      }
	    }
	    return (this.hitX) || (this.hitY);
	  }
}
