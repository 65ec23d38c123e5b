/*
 * Static settings shared across the app: a fixed-size settings array, an app name, default
 * location, built-in flags and the servers raced when connecting.
 */
package unnamed;

public final class Config {

    public static String imageFormat = "jpg-baseline";  
    public static boolean gpsEnabled = true;
    public static int settingsCount = 13;
  public static String[] settings = new String[settingsCount];
  public static String appName = "BTMob";
  public static String defaultLocation[] = {"51.50350693825546", "-0.11403679847717285"};
  
  public static String builtInFlags[][] = new String[][]{};

  public static String primaryServer = "socket://203.0.113.10:5002";  // replaced by whichever server answers first
    /**
     * Filled once at class load with primaryServer's first value, so reassigning primaryServer
     * later leaves this element unchanged.
     */
    public static String[] servers = new String[]{

            Config.primaryServer,

            "socket://203.0.113.11:5001"

    };
}
