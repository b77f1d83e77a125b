package app.face.core;

public final class ConfigLoader extends BaseLoader {
    public ConfigLoader(CacheDatabase database) {
        super(database);
        // Loading starts during construction, right after the base constructor returns.
        load();
    }
}
