/*
 * Empty abstract class; it declares no fields or methods.
 */
package favorite.address;

public abstract class FavoriteListStub {
}
