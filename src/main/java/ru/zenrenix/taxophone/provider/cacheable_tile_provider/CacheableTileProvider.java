package ru.zenrenix.taxophone.provider.cacheable_tile_provider;

import java.io.File;

import io.reactivex.Completable;
import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * The folders in the app's cache where map tiles are kept, one a map provider and tile size, and
 * their clearing.
 */
public class CacheableTileProvider {
    private final String providerName;
    private final int tileWidth;
    private final int tileHeight;

    public CacheableTileProvider(String providerName, int tileWidth, int tileHeight) {
        this.providerName = providerName;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
    }

    private static File root() {
        return new File(TaxophoneApplication.instance().getCacheDir(), "tiles");
    }

    public File getDirectory() {
        return new File(new File(root(), providerName), tileWidth + "x" + tileHeight);
    }

    /**
     * Makes the provider's tile folder ready.
     */
    public Completable prepare() {
        return Completable.fromAction(() -> getDirectory().mkdirs());
    }

    /**
     * Makes the tile cache ready for whichever provider the map uses.
     */
    public static Completable createTileSource() {
        return Completable.fromAction(() -> root().mkdirs());
    }

    public static Completable clearTileCache() {
        return Completable.fromAction(CacheableTileProvider::clearCache);
    }

    public static Completable cleanUp() {
        return clearTileCache();
    }

    /**
     * Deletes every cached tile.
     */
    public static void clearCache() {
        delete(root());
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
