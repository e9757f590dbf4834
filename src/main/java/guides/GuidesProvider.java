package guides;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * The guides the app can show (the start guide and the discounts guide) and the one shown now:
 * its title and the addresses of its pages. Pages shipped with the app are read from the assets
 * (guides/ folder) by their file name.
 */
public class GuidesProvider {
    private static final String ASSETS_FOLDER = "guides/";
    private static GuidesProvider instance;

    /** A guide: its pages (a string array of page addresses) and its title. */
    public enum Guide {
        MAIN(R.array.guide_main_pages, R.string.menu_bottom_item_guide),
        DISCOUNTS(R.array.guide_discounts_pages, R.string.menu_bottom_item_guide);

        final int pagesRes;
        final int titleRes;

        Guide(int pagesRes, int titleRes) {
            this.pagesRes = pagesRes;
            this.titleRes = titleRes;
        }
    }

    private Guide guide = Guide.MAIN;

    public static synchronized GuidesProvider getInstance() {
        if (instance == null) {
            instance = new GuidesProvider();
        }
        return instance;
    }

    public boolean hasGuides() {
        return !pages(Guide.MAIN).isEmpty();
    }

    public Guide getDiscountsGuide() {
        return Guide.DISCOUNTS;
    }

    /** The next guides screen shows this guide. */
    public void showGuide(Guide guide) {
        this.guide = guide;
    }

    /** Back to the start guide. */
    public void closeGuides() {
        guide = Guide.MAIN;
    }

    public void clear() {
        closeGuides();
    }

    public List<String> getPages() {
        return pages(guide);
    }

    public String getPageUrl(int page) {
        return getPages().get(page);
    }

    public String getTitle() {
        return TaxophoneApplication.instance().getString(guide.titleRes);
    }

    /** "https://host/guides/main_1.png" gives "main_1.png". */
    public String getFileName(String url) {
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /** The small copy of a page: "main_1.png" gives "main_1_thumb.png". */
    public String getThumbnailUrl(String url) {
        int dot = url.lastIndexOf('.');
        return dot > url.lastIndexOf('/') ? url.substring(0, dot) + "_thumb" + url.substring(dot) : url + "_thumb";
    }

    public String getAssetPath(String fileName) {
        return "file:///android_asset/" + ASSETS_FOLDER + fileName;
    }

    public boolean existsInAssets(String fileName, AssetManager assets) {
        try (InputStream ignored = assets.open(ASSETS_FOLDER + fileName)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static List<String> pages(Guide guide) {
        String[] pages = TaxophoneApplication.instance().getResources().getStringArray(guide.pagesRes);
        return pages.length == 0 ? Collections.emptyList() : Arrays.asList(pages);
    }
}
