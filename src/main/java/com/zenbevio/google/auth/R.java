package com.zenbevio.google.auth;

public final class R {
  private R() {}

  public static final class style {
    public static int Theme_Transparent = 2131821025;

    private style() {}
  }
}
