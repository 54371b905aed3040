/*
 * Stand-in for the screen-size converter's base canvas, which is served by no
 * registry. It is a plain MIDP Canvas that hands its painting over to pai_m().
 */
package javay.microedition.lcdui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class encode extends Canvas {

	protected void paint(Graphics g) {
		pai_m(g);
	}

	public abstract void pai_m(Graphics g);
}
