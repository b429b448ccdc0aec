package pics.waypoint.companion;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 0x7f050004;

    public static int wp_window = 0x7f05000e;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 0x7f070007;

    private drawable() {}
  }

  public static final class font {
    public static int hanken_grotesk_bold = 0x7f080000;

    public static int hanken_grotesk_extrabold = 0x7f080001;

    public static int hanken_grotesk_medium = 0x7f080002;

    public static int hanken_grotesk_regular = 0x7f080003;

    private font() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;

    public static int ic_launcher_round = 0x7f0c0001;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0d0003;

    private string() {}
  }

  public static final class style {
    public static int Theme_Waypoint = 0x7f0e0009;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 0x7f100000;

    private xml() {}
  }
}
