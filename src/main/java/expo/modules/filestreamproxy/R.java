package expo.modules.filestreamproxy;

public final class R {
    private R() {}
}
