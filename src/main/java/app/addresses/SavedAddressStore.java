/*
 * Declares storage for saved history addresses: full read and clear, lookup by id or title, single
 * and bulk save, update, insert from separate fields, removal, and favourite, recent and search
 * lists. The lists are raw types, so callers cast their elements.
 */
package app.addresses;

import java.util.Date;
import java.util.List;

import ru.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;

public interface SavedAddressStore {
   List getAll();

   void clear();

   HistoryAddress getById(long addressId);

   void save(HistoryAddress address);

   void saveAll(List addresses);

   void update(HistoryAddress address);

   void insert(String name, String city, String address, double latitude, double longitud, String street, int building, Date updateTime, String entrance, String apartment, int housing, int house);

   void remove(HistoryAddress... addresses);

   void deleteById(long addressId);

   HistoryAddress findByTitle(String title);

   List getFavourites();

   List getRecent();

   List search(String query);
}
