package expo.modules.messagecontextmenu;

public final class R {
    private R() {}
}
