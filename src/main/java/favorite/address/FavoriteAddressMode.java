/*
 * Four screen modes, set, read and applied through FavoriteView.
 */
package favorite.address;

public enum FavoriteAddressMode {
    ADDRESSES_LIST,
    SEARCH_MANUAL,
    SEARCH_ON_MAP,
    EDIT_ADDRESS
}
