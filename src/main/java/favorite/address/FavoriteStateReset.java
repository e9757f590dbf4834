/*
 * resetFavoriteState has an empty body, so a call changes nothing.
 */
package favorite.address;

public abstract class FavoriteStateReset {
    public static void resetFavoriteState() {
    }
}
