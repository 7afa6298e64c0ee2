package com.ralvalor.sdwan;

public final class R {
  private R() {}

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f0d0000;
  }

  public static final class drawable {
    private drawable() {}
    public static int logo = 0x7f070099;
  }

  public static final class style {
    private style() {}
    public static int Theme_RalvalorSdwan = 0x7f11022a;
  }

  public static final class color {
    private color() {}
    public static int white        = 0x7f050314;
    public static int ralvalor_bg     = 0x7f05005d;
    public static int ralvalor_surface= 0x7f050068;
    public static int ralvalor_primary= 0x7f050066;
    public static int ralvalor_text   = 0x7f050069;
    public static int ralvalor_muted  = 0x7f050065;
    public static int ralvalor_hint   = 0x7f050064;
    public static int ralvalor_blue   = 0x7f05005e;
    public static int ralvalor_danger = 0x7f050060;
    public static int ralvalor_dark = 0x7f050061;
    public static int ralvalor_darker = 0x7f050062;
    public static int ralvalor_darkest = 0x7f050063;
    public static int ralvalor_blue_dark = 0x7f05005f;
    public static int ralvalor_success = 0x7f050067;
  }

  public static final class string {
    private string() {}
    public static int app_name           = 0x7f10001c;
    public static int connect            = 0x7f100032;
    public static int disconnect         = 0x7f100036;
    public static int session_name       = 0x7f1000fa;
    public static int notif_channel      = 0x7f1000e9;
    public static int notif_connecting   = 0x7f1000ea;
    public static int notif_running      = 0x7f1000eb;
  }

  public static final class xml {
    private xml() {}
    public static int network_security_config = 0x7f130000;
  }
}
