/*
 * Plays a small timed script read from a resource. load() reads the object table (a count byte and
 * one draw-type byte per object) and the first delay. update() then runs commands, counting one
 * tick per call, whenever the tick counter reaches the next scheduled time. Commands show, hide,
 * move and re-frame objects, set the scroll, play sound events and toggle text labels; drawSprites
 * and drawEnabledLabels read the resulting arrays. The stream stays open between update calls
 * until closeStream releases it.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScriptedSprite {
	private GameMIDlet game;
	private int currentTime;
	private int nextTime;
	/**
	 * Parallel per-object arrays indexed by the script's object byte. frameType picks the image
	 * strip and drawing rule, and frameOffset picks the frame within that strip.
	 */
	boolean[] visible;
	byte[] frameType;
	byte[] frameOffset;
	short[] posX;
	short[] posY;
	private DataInputStream stream;
	/**
	 * One flag per string-bank entry; drawEnabledLabels draws the entries that are set.
	 */
	private boolean[] enabled;
	private Image symbolsImage;
	private int symbolWidth;
	private int symbolHeight;
	private Font font;
	/**
	 * Scroll in screen pixels, already scaled, subtracted from every object position.
	 */
	int scrollX;
	int scrollY;
	/**
	 * Read by drawLabel but not assigned in this class, so they must be set before labels are
	 * drawn.
	 */
	int screenWidth;
	int screenHeight;
	int tileHeight;
	private GameScreen layout;
	
	  public ScriptedSprite(GameMIDlet game, GameScreen layout) throws Exception
	  {
	    this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	    this.game = game;
	    this.layout = layout;
	    this.symbolsImage = Image.createImage("/symbols.png");
	    // symbols.png holds four equal-width cells side by side, chosen by frame types 7 to 10.
	    this.symbolWidth = (this.symbolsImage.getWidth() / 4);
	    this.symbolHeight = this.symbolsImage.getHeight();
	  }
	  
	  public void closeStream()
	  {
	    try
	    {
	      if (this.stream != null) {
	        this.stream.close();
	      }
	    }
	    catch (Exception ex) {}
	    this.stream = null;
	  }
	  
	  public void load(String name)
	  {
	    reset();
	    try
	    {
	      this.enabled = new boolean[GameMIDlet.getStringCount()];
	      this.stream = new DataInputStream(getClass().getResourceAsStream("/" + name));
	      
	      // Read as a signed byte, so the table holds at most 127 objects.
	      int objectCount = this.stream.readByte();
	      
	      this.visible = new boolean[objectCount];
	      this.frameType = new byte[objectCount];
	      this.frameOffset = new byte[objectCount];
	      this.posX = new short[objectCount];
	      this.posY = new short[objectCount];
	      for (int i = 0; i < objectCount; i++)
	      {
	        int frame = this.stream.readByte();
	        this.frameType[i] = ((byte)frame);
	      }
	      // Tick count until the first command.
	      this.nextTime = this.stream.readByte();
	    }
	    catch (Exception ex)
	    {
	      // On failure the stream is closed and nulled.
	      try
	      {
	        if (this.stream != null) {
	          this.stream.close();
	        }
	      }
	      catch (Exception closeEx) {}
	      this.stream = null;
	      ex.printStackTrace();
	    }
	  }
	  
	  public void reset()
	  {
	    this.currentTime = 0;
	    this.nextTime = 0;
	  }
	  
	  public boolean isFinished()
	  {
	    return this.nextTime == -1;
	  }
	  
	  public void update(int deltaTime, int elapsed)
	  {
	    // Advances one tick per call whatever deltaTime and elapsed hold, so script timing counts
	    // update calls, not milliseconds.
	    this.currentTime += 1;
	    try
	    {
	      // Loops so that every command due in this tick runs; a delay of 0 chains the next
	      // command into the same tick.
	      while ((this.nextTime != -1) && (this.currentTime >= this.nextTime))
	      {
	        int command = this.stream.readByte();
	        switch (command)
	        {
	        case 0: 
	        {
	          int index = this.stream.readByte();
	          short sx = this.stream.readShort();
	          short sy = this.stream.readShort();
	          this.posX[index] = sx;
	          this.posY[index] = sy;
	          this.visible[index] = true;
	          break;
	        }
	        case 1: 
	        {
	          int index = this.stream.readByte();
	          this.visible[index] = false;
	          break;
	        }
	        case 2: 
	          // Script coordinates are scaled by the layout scale over 16. With scaleX 24, a raw
	          // 100 becomes 100 * 24 >> 4 = 150, and a scale of 16 leaves values unchanged.
	          this.scrollX = (this.stream.readShort() * this.layout.scaleX >> 4);
	          this.scrollY = (this.stream.readShort() * this.layout.scaleY >> 4);
	          break;
	        case 3: 
	        {
	          int index = this.stream.readByte();
	          // dx and dy are signed bytes, so one move shifts by -128 to 127.
	          int dx = this.stream.readByte();
	          int dy = this.stream.readByte();
	          int frame = this.stream.readByte();
	          this.posX[index] = ((short)(this.posX[index] + dx));
	          this.posY[index] = ((short)(this.posY[index] + dy));
	          this.frameOffset[index] = ((byte)frame);
	          break;
	        }
	        case 4: 
	        {
	          byte event = this.stream.readByte();
	          SoundManager.playEvent(event);
	          break;
	        }
	        case 5: 
	          // Reads and discards one argument byte so the stream stays aligned.
	          this.stream.readByte();
	          break;
	        case 6: 
	        {
	          int index = this.stream.readByte();
	          this.enabled[index] = true;
	          break;
	        }
	        case 7: 
	        {
	          int index = this.stream.readByte();
	          this.enabled[index] = false;
	        }
	        }
	        // Snapping to nextTime keeps later delays relative to the scheduled time rather than
	        // the counter.
	        this.currentTime = this.nextTime;
	        // Delays are signed bytes: 0 to 127 ticks until the next command. Any negative value
	        // ends the script, and isFinished then returns true.
	        int delay = this.stream.readByte();
	        if (delay >= 0) {
	          this.nextTime += delay;
	        } else {
	          this.nextTime = -1;
	        }
	      }
	    }
	    catch (Exception ex)
	    {
	      ex.printStackTrace();
	    }
	  }
	  
	  public void drawSprites(Graphics g)
	  {
	    // Each object is clipped to one frame-sized box whose bottom-left corner is its scaled,
	    // scrolled position. The whole strip is then drawn shifted left so the wanted frame lands
	    // inside that box.
	    for (int i = 0; i < this.frameType.length; i++) {
	      if (this.visible[i])
	      {
	        int x = this.posX[i] * this.layout.scaleX >> 4;
	        int y = this.posY[i] * this.layout.scaleY >> 4;
	        x -= this.scrollX;
	        y -= this.scrollY;
	        switch (this.frameType[i])
	        {
	        case 0: 
	          // Types 0 and 1 share the player strip of viewWidth-wide frames. Type 1 starts four
	          // frames in, so frame 2 of type 1 draws strip frame 6.
	          g.setClip(x, y - this.layout.viewHeight, this.layout.viewWidth, this.layout.viewHeight);
	          g.drawImage(this.layout.playerImage, x - this.frameOffset[i] * this.layout.viewWidth, y, Graphics.LEFT | Graphics.BOTTOM);
	          break;
	        case 1: 
	          g.setClip(x, y - this.layout.viewHeight, this.layout.viewWidth, this.layout.viewHeight);
	          g.drawImage(this.layout.playerImage, x - (4 + this.frameOffset[i]) * this.layout.viewWidth, y, Graphics.LEFT | Graphics.BOTTOM);
	          break;
	        case 2: 
	          int lordFrameOffset = this.layout.metrics.getLordFrameOffset();
	          int lordWidth = this.layout.metrics.getLordWidth();
	          int lordHeight = this.layout.lordImage.getHeight();
	          // Type 2 uses frames of getLordFrameOffset width from the start of the strip. Type 3
	          // skips two of those frames and then steps by getLordWidth, so its frame 1 starts at
	          // 2 * offset + width.
	          g.setClip(x, y - lordHeight, lordFrameOffset, lordHeight);
	          x -= lordFrameOffset * this.frameOffset[i];
	          g.drawImage(this.layout.lordImage, x, y, Graphics.LEFT | Graphics.BOTTOM);
	          break;
	        case 3: 
	          lordFrameOffset = this.layout.metrics.getLordFrameOffset();
	          lordWidth = this.layout.metrics.getLordWidth();
	          lordHeight = this.layout.lordImage.getHeight();
	          g.setClip(x, y - lordHeight, lordWidth, lordHeight);
	          x -= lordFrameOffset * 2 + lordWidth * this.frameOffset[i];
	          g.drawImage(this.layout.lordImage, x, y, Graphics.LEFT | Graphics.BOTTOM);
	          break;
	        case 4: 
	          int itemFrameW = this.layout.itemWidth;
	          int itemFrameH = this.layout.itemHeight;
	          g.setClip(x, y - itemFrameH, itemFrameW, itemFrameH);
	          // Item frame n sits at cell n + 1 of the strip. Cell 0 is drawn only by type 5 with
	          // frame 0; type 5 with any other frame draws nothing.
	          x += -itemFrameW * (1 + this.frameOffset[i]);
	          g.drawImage(this.layout.itemsImage, x, y, Graphics.LEFT | Graphics.BOTTOM);
	          break;
	        case 5: 
	          if (this.frameOffset[i] == 0)
	          {
	            itemFrameW = this.layout.itemWidth;
	            itemFrameH = this.layout.itemHeight;
	            g.setClip(x, y - itemFrameH, itemFrameW, itemFrameH);
	            g.drawImage(this.layout.itemsImage, x, y, Graphics.LEFT | Graphics.BOTTOM);
	          }
	          break;
	        case 6: 
	          // The damage image holds two frames side by side.
	          int damageFrameW = this.layout.damageImage.getWidth() / 2;
	          int damageImageH = this.layout.damageImage.getHeight();
	          g.setClip(x, y - damageImageH, damageFrameW, damageImageH);
	          x -= damageFrameW * this.frameOffset[i];
	          g.drawImage(this.layout.damageImage, x, y, Graphics.LEFT | Graphics.BOTTOM);
	          break;
	        case 7: 
	        case 8: 
	        case 9: 
	        case 10: 
	          g.setClip(x, y - this.symbolHeight, this.symbolWidth, this.symbolHeight);
	          // Type 7 draws cell 0 of symbols.png and type 10 draws cell 3; frameOffset is not
	          // used.
	          g.drawImage(this.symbolsImage, x - this.symbolWidth * (this.frameType[i] - 7), y, Graphics.LEFT | Graphics.BOTTOM);
	        }
	      }
	    }
	  }
	  
	  /**
	   * All labels share one centred position, so a later enabled entry paints over earlier ones.
	   */
	  public void drawEnabledLabels(Graphics g)
	  {
	    for (int i = 0; i < this.enabled.length; i++) {
	      if (this.enabled[i]) {
	        drawLabel(g, GameMIDlet.getStringFromBank(i));
	      }
	    }
	  }
	  
	  public void drawLabel(Graphics g, String text)
	  {
	    // Resets the clip to the full screen because drawSprites leaves a small clip set. It then
	    // draws a padded brown box with a white border, centred horizontally, with the text bottom
	    // three pixels below mid-screen. With screenWidth 176 and a 40-pixel string, the box
	    // starts at 88 - 22 - 1 = 65 and is 46 wide.
	    g.setClip(0, 0, this.screenWidth, this.screenHeight);
	    g.setFont(this.font);
	    int textWidth = this.font.stringWidth(text) + 4;
	    int textHeight = this.font.getHeight() + 4;
	    int textY = this.screenHeight / 2 + 3;
	    g.setColor(99, 48, 0);
	    g.fillRect(this.screenWidth / 2 - textWidth / 2 - 1, textY - textHeight + 2 - 1, textWidth + 2, textHeight + 2);
	    g.setColor(255, 255, 255);
	    g.drawRect(this.screenWidth / 2 - textWidth / 2 - 1, textY - textHeight + 2 - 1, textWidth + 2, textHeight + 2);
	    g.drawString(text, this.screenWidth / 2, textY, Graphics.HCENTER | Graphics.BOTTOM);
	  }
}
