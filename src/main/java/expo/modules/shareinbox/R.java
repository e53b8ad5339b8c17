package expo.modules.shareinbox;

public final class R {
    private R() {}
}
