package expo.modules.callscreen;

public final class R {
    private R() {}
}
