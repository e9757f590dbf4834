/*
 * Compares a client's favourites with saved history addresses to decide whether the two lists
 * differ. It also keeps one selected shortcut address id in app preferences under a single key.
 * isChanged first handles nulls and sizes, then checks matches both ways through isSameAddress.
 * isSameAddress compares the name and the departure-style title case-insensitively, and the
 * coordinates after rounding to six places. The three shortcut methods read, write and remove that
 * same preference key.
 */
package app.addresses;

import app.format.NumberUtils;
import app.prefs.AppPrefs;

import java.util.Iterator;
import java.util.List;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;

public abstract class FavouriteAddressUtils {

   public static long getSelectedShortcut() {
      return AppPrefs.getLong("SelectedShortcutAddrId");
   }

   public static void clearSelectedShortcut() {
      AppPrefs.remove("SelectedShortcutAddrId");
   }

   /**
    * Linear scan that casts each element to HistoryAddress, so a list holding another type throws
    * ClassCastException. Because isSameAddress treats a null side as a match, a null element
    * matches every favourite.
    */
   private static boolean containsAddress(ClientInfo.Favourite favourite, List addresses) {
      Iterator it = addresses.iterator();

      while (it.hasNext()) {
         if (isSameAddress(favourite, (HistoryAddress) it.next())) {
            return true;
         }
      }

      return false;
   }

   /**
    * Mirror of containsAddress for the other direction, casting each element to
    * ClientInfo.Favourite.
    */
   private static boolean containsFavourite(List favourites, HistoryAddress address) {
      Iterator it = favourites.iterator();

      while (it.hasNext()) {
         if (isSameAddress((ClientInfo.Favourite) it.next(), address)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Both null gives false, and exactly one null gives true, even against an empty list. Equal
    * sizes still need every non-null favourite found among the addresses and every address found
    * among the favourites. Matches are not counted: favourites [A, A, B] against addresses [A, B,
    * B] pass both checks and return false.
    */
   public static boolean isChanged(List addresses, List favourites) {
      if (addresses == null && favourites != null) {
         return true;
      } else if (favourites == null && addresses != null) {
         return true;
      } else if (addresses == null && favourites == null) {
         return false;
      } else if (addresses.size() != favourites.size()) {
         return true;
      } else {
         Iterator favouriteIt = favourites.iterator();

         while (favouriteIt.hasNext()) {
            ClientInfo.Favourite favourite = (ClientInfo.Favourite) favouriteIt.next();
            // Null favourites are skipped here rather than reported as a change.
            if (favourite != null && !containsAddress(favourite, addresses)) {
               return true;
            }
         }

         Iterator addressIt = addresses.iterator();

         HistoryAddress address;
         // Returns false once every address has a matching favourite, and true at the first
         // address without one.
         do {
            if (!addressIt.hasNext()) {
               return false;
            }

            address = (HistoryAddress) addressIt.next();
         } while (containsFavourite(favourites, address));

         return true;
      }
   }

   /**
    * Both sides are turned into an AddressAfterCreating so their titles come from the same
    * formatter with the same separator; the history address goes through AddressBeforeCreating
    * first. A null name or title becomes "", so null and empty compare equal.
    */
   private static boolean isSameAddress(ClientInfo.Favourite favourite, HistoryAddress address) {
      if (favourite != null && address != null) {
         AddressAfterCreating favouriteAddr = new AddressAfterCreating(favourite);
         String favouriteAddrStr = favouriteAddr.getAddressTitle(AddressAfterCreating.AddressTitleType.DEPARTURE, ", ");
         String favouriteName = favourite.getName() != null ? favourite.getName() : "";
         favouriteAddrStr = favouriteAddrStr != null ? favouriteAddrStr : "";
         Double favouriteLatitude = NumberUtils.round(favourite.getLatitude(), 6);
         Double favouriteLongitude = NumberUtils.round(favourite.getLongitude(), 6);
         AddressBeforeCreating addressBC = new AddressBeforeCreating(address);
         AddressAfterCreating addressAC = new AddressAfterCreating(addressBC, true);
         String addressStr = addressAC.getAddressTitle(AddressAfterCreating.AddressTitleType.DEPARTURE, ", ");
         String addressName = address.getName() != null ? address.getName() : "";
         addressStr = addressStr != null ? addressStr : "";
         Double latitude = NumberUtils.round(address.getLatitude(), 6);
         Double longitude = NumberUtils.round(address.getLongitude(), 6);
         if (!favouriteName.equalsIgnoreCase(addressName) || !favouriteAddrStr.equalsIgnoreCase(addressStr) || !favouriteLatitude.equals(latitude) || !favouriteLongitude.equals(longitude)) {
            return false;
         }
      }

      // A missing side is not treated as a difference
      return true;
   }

   /**
    * Zero or a negative id is ignored, leaving any earlier selection stored.
    */
   public static void saveSelectedShortcut(long addressId) {
      if (addressId > 0L) {
         AppPrefs.putLong("SelectedShortcutAddrId", addressId);
      }

   }
}
