package app.platform;

/** The platform the SDK runs on; ServiceProvider keeps it. */
public class Platform {
    private static final Platform instance = new Platform();

    public static Platform getInstance() {
        return instance;
    }
}
