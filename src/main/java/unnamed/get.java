/*
 * Reads four big-endian ints from the /SIZEINFO resource, once during class initialisation, into
 * ow, oh, dw and dh, which the getters return. If a read fails, the error is printed and the
 * fields not yet read stay 0.
 */
package unnamed;

import java.io.DataInputStream;

public class get {
	public static int ow;
	public static int oh;
	public static int dw;
	public static int dh;
	
	public static int getOriginalW(){
		return ow;
	}
	
	public static int getOriginalH(){
		return oh;
	}
	
	public static int getDistW(){
		return dw;
	}
	
	public static int getDistH(){
		return dh;
	}
	
	static {
    try
    {
      DataInputStream dis = new DataInputStream(get.class
        .getResourceAsStream("/SIZEINFO"));
      

      ow = dis.readInt();
      

      oh = dis.readInt();
      

      dw = dis.readInt();
      

      dh = dis.readInt();
      

      dis.close();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
	}
}
