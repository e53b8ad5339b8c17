package com.swmansion.audioapi;

public final class R {
  private R() {}

  public static final class drawable {
    public static int logo = 2131231591;

    public static int next = 2131231727;

    public static int pause = 2131231755;

    public static int play = 2131231759;

    public static int previous = 2131231761;

    public static int skip_backward_15 = 2131231777;

    public static int skip_forward_15 = 2131231778;

    public static int stop = 2131231781;

    private drawable() {}
  }
}
