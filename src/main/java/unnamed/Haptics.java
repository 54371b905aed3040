/*
 * Static switches for the device backlight and vibration through the Nokia DeviceControl API;
 * vibrate calls are dropped while vibration is disabled.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;

public class Haptics {
  private static boolean vibrationEnabled = true;
  
  public static void lightsOn()
  {
    DeviceControl.setLights(0, 100);
  }
  
  public static void lightsOff()
  {
    DeviceControl.setLights(0, 0);
  }
  
  public static void setVibrationEnabled(boolean enabled)
  {
    vibrationEnabled = enabled;
  }
  
  public static void vibrate(int intensity, int duration)
  {
    try
    {
      if (vibrationEnabled) {
        DeviceControl.startVibra(intensity, duration);
      }
    }
    catch (IllegalStateException e)
    {
      vibrationEnabled = false;
    }
  }
  
  public static void stopVibration()
  {
    DeviceControl.stopVibra();
  }
}
