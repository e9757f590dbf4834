/*
 * Static accessors for main-screen map and crew options. Each reads its key from
 * CustomizationCache on every call, with no local caching. Numbers that must not be negative are
 * clamped at zero, while the filter integers and boolean flags pass through unchanged.
 */
package app.cyvabex;

import app.customization.CustomizationCache;

/**
 * Being abstract, the class cannot be instantiated, and all of its members are static.
 */
public abstract class MainScreenSettings {

    /**
     * The stored value is in seconds: 5 becomes 5000 ms, and -3 becomes 0. The long literal is
     * multiplied first, so large values do not overflow int.
     */
    public static long getUpdateIntervalMillis() {
        return Math.max(1000L * CustomizationCache.getInstance().getInt("update_interval_coordinates_on_main_screen"), 0L);
    }

    public static int getCrewClassFilter() {
        return CustomizationCache.getInstance().getInt("crew_class_filter");
    }

    /**
     * A negative radius is returned as 0.0.
     */
    public static double getCrewDisplayRadius() {
        return Math.max(CustomizationCache.getInstance().getDouble("crew_display_radius"), 0.0d);
    }

    public static int getCrewStateFilter() {
        return CustomizationCache.getInstance().getInt("crew_state_filter");
    }

    /**
     * A negative limit is returned as 0, so callers always get a non-negative count.
     */
    public static int getMaxDriverMapCount() {
        return Math.max(CustomizationCache.getInstance().getInt("max_driver_map"), 0);
    }

    public static boolean isAddToBlacklistAllowed() {
        return CustomizationCache.getInstance().getBoolean("allow_add_drivers_to_blacklist");
    }

    public static boolean isAddToFavoritesAllowed() {
        return CustomizationCache.getInstance().getBoolean("allow_add_drivers_to_favorites");
    }

    public static boolean isChooseCrewAllowed() {
        return CustomizationCache.getInstance().getBoolean("allow_choose_crew");
    }

    public static boolean isCarPhotoAllowed() {
        return CustomizationCache.getInstance().getBoolean("car_photo_allowed");
    }

    public static boolean isDriverPhotoAllowed() {
        return CustomizationCache.getInstance().getBoolean("driver_photo_allowed");
    }

    public static boolean isVehicleListCollapsed() {
        return CustomizationCache.getInstance().getBoolean("collapse_vehicle_list");
    }

    public static boolean isHideCrewsOnAutosearch() {
        return CustomizationCache.getInstance().getBoolean("hide_crews_on_autosearch_screen");
    }

    public static boolean isShowCarsOnSelection() {
        return CustomizationCache.getInstance().getBoolean("show_cars_on_selection_screen");
    }

    public static boolean isShowAllCrewsOnMainScreen() {
        return CustomizationCache.getInstance().getBoolean("show_all_crews_on_main_screen");
    }

    public static boolean isShowDriversRating() {
        return CustomizationCache.getInstance().getBoolean("show_drivers_rating");
    }
}
