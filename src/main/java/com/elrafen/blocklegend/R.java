package com.elrafen.blocklegend;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher_background = 2131165431;

    private drawable() {}
  }

  public static final class mipmap {
    public static int app_icon = 2131558400;
    public static int app_icon_round = 2131558401;
    public static int ic_launcher = 2131558402;
    public static int ic_launcher_background = 2131558403;
    public static int ic_launcher_foreground = 2131558404;
    public static int ic_launcher_round = 2131558405;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131755044;
    public static int game_view_content_description = 2131755154;

    private string() {}
  }
}
