package com.pritarix;

public final class R {

  private R() {
    // Never instantiated
  }

  public static final class style {
    public static final int Theme_PritaRix = 2131755534;
    private style() {
      // Never instantiated
    }
  }

  public static final class string {
    public static final int app_name = 2131689500;
    private string() {
      // Never instantiated
    }
  }

  public static final class mipmap {
    public static final int ic_launcher = 2131558400;
    public static final int ic_launcher_round = 2131558401;
    private mipmap() {
      // Never instantiated
    }
  }

  public static final class layout {
    public static final int activity_main = 2131427356;
    private layout() {
      // Never instantiated
    }
  }

  public static final class id {
    public static final int loadingLayout = 2131230968;
    public static final int webView = 2131231200;
    private id() {
      // Never instantiated
    }
  }

  public static final class drawable {
    public static final int splash_screen = 2131165334;
    private drawable() {
      // Never instantiated
    }
  }

  public static final class color {
    public static final int colorAccent = 2131034158;
    public static final int colorAppBG = 2131034159;
    public static final int colorLoadingBG = 2131034160;
    public static final int colorPrimary = 2131034161;
    public static final int colorPrimaryDark = 2131034162;
    public static final int colorSplashBG = 2131034163;
    public static final int colorStatusBar = 2131034164;
    private color() {
      // Never instantiated
    }
  }
}
