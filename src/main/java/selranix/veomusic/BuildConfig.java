package selranix.veomusic;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
