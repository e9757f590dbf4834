/*
 * Two tests drive the favourites screen for a client whose history holds one saved trip. The
 * helper openSearch opens the screen from the menu, taps add, then opens the address search that
 * lists that trip. The first test saves an address found by typing, named Home and given an
 * entrance and a comment. It renames it twice, checking both in the local repository and in the
 * client info from the server that the two fields stay separate. It then stores a digits-only
 * comment with no entrance, renames that, and deletes it through the confirmation dialog. The
 * second test picks the trip before the typed results arrive and checks that the form keeps focus.
 * The helper idle advances the main looper; favouriteNames and serverFavouriteNames read the local
 * list and the server's list.
 */
package ru.zenrenix.taxophone.ui.favorite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import app.address_history.SavedAddressRepository;
import clientinfo.ClientInfoManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.Start;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import server.TaxiServer;

/** An address found by search is saved as a favourite under a name, renamed (its details kept apart), then deleted. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FavoriteAddressesTest {
    /**
     * Set before each test and stopped after it.
     */
    private TaxiServer server;

    @Before
    public void setUp() throws Exception {
        // Each test gets a new server, so favourites saved in one test are not seen by the next.
        server = Start.server(15_000);
    }

    @After
    public void tearDown() {
        Start.closeScreens();
        server.stop();
    }

    @Test
    public void addRenameDelete() throws Exception {
        // Each test signs in with its own phone number.
        FavoriteActivity activity = openSearch("+79001110016");
        RecyclerView found = activity.findViewById(R.id.suggested_recycler);
        ((EditText) activity.findViewById(R.id.address_name)).setText("Тверская улица, 7");
        // The first row must exist and contain the typed street. This tells the typed results
        // apart from the single history trip that was listed before.
        Start.until(() -> found.findViewHolderForAdapterPosition(0) != null
                && texts(found.findViewHolderForAdapterPosition(0).itemView).contains("Тверская"));
        Start.tap(found.findViewHolderForAdapterPosition(0).itemView);
        // Runs the main-thread tasks due in the next 3000 ms of the looper's clock before the form
        // is touched.
        idle(3000);
        EditText nameField = activity.findViewById(R.id.favorite_input_name);
        Start.tap(nameField);
        assertTrue(nameField.hasFocus()); // the form takes the touch: the search stays closed
        nameField.setText("Home");
        EditText entrance = activity.findViewById(R.id.favorite_input_entrance), comment = activity.findViewById(R.id.favorite_input_comment);
        entrance.setText("3");
        comment.setText("3rd floor");
        Start.tap(activity.findViewById(R.id.favorite_action_button)); // save
        Start.until(() -> favouriteNames().equals(List.of("Home")));
        // The test uses contains, not equals, so formatting around the stored digit still passes.
        assertTrue(SavedAddressRepository.getFavoriteAddresses().get(0).getEntranceNumber().contains("3")); // the typed entrance
        Start.until(() -> serverFavouriteNames().equals(List.of("Home"))); // the server's, in the client's info
        RecyclerView favourites = activity.findViewById(R.id.favorite_recycler);
        // The list is read only after both the local and the server names match, so exactly one
        // row is expected.
        Start.until(() -> favourites.getAdapter().getItemCount() == 1);

        for (String name : List.of("Work", "Gym")) { // edited twice: entrance and comment stay apart, here and on the server
            // Lets due tasks run before each reopen, so the previous save has settled.
            idle(500);
            Start.tap(favourites.findViewHolderForAdapterPosition(0).itemView); // edit
            // The same entrance and comment views are reused, so these checks read what the edit
            // form loaded for the tapped favourite.
            assertEquals("3", entrance.getText().toString());
            assertEquals("3rd floor", comment.getText().toString());
            ((EditText) activity.findViewById(R.id.favorite_input_name)).setText(name);
            Start.tap(activity.findViewById(R.id.favorite_action_button));
            Start.until(() -> favouriteNames().equals(List.of(name)) && serverFavouriteNames().equals(List.of(name)));
            // The server keeps entrance and comment in one entrance string. These two parsers must
            // split it back into "3" and "3rd floor" after each rename.
            String stored = ClientInfoManager.getInstance().getClientInfo().getFavourites().get(0).getEntrance();
            assertEquals("3", AddressBeforeCreating.parseEntrance(stored));
            assertEquals("3rd floor", AddressBeforeCreating.parseComment(stored));
        }

        idle(500); // a comment of digits alone, the entrance cleared: it comes back as the comment
        Start.tap(favourites.findViewHolderForAdapterPosition(0).itemView);
        // Clearing the entrance while the comment is only digits is the case where the two could
        // be confused in that single string.
        entrance.setText("");
        comment.setText("4512");
        Start.tap(activity.findViewById(R.id.favorite_action_button));
        // With no entrance, the server's entrance string is the comment alone: "4512".
        Start.until(() -> "4512".equals(ClientInfoManager.getInstance().getClientInfo().getFavourites().get(0).getEntrance()));
        idle(500);
        Start.tap(favourites.findViewHolderForAdapterPosition(0).itemView);
        assertEquals("", entrance.getText().toString());
        assertEquals("4512", comment.getText().toString());
        ((EditText) activity.findViewById(R.id.favorite_input_name)).setText("Club");
        Start.tap(activity.findViewById(R.id.favorite_action_button));
        Start.until(() -> serverFavouriteNames().equals(List.of("Club")));
        // After the rename to Club the string is still "4512", so renaming does not re-encode the
        // fields.
        assertEquals("4512", ClientInfoManager.getInstance().getClientInfo().getFavourites().get(0).getEntrance());

        idle(500);
        // The delete icon inside the row is tapped, not the row itself, which would open the edit
        // form.
        Start.tap(favourites.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.delete_icon));
        // The dialog is read through ShadowDialog as the latest one shown.
        assertTrue(Start.shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Club")); // the question names it
        // Answers the dialog by the text of its yes button.
        Start.answer(activity.getString(R.string.app_yes));
        Start.until(() -> favouriteNames().isEmpty());
        assertEquals(2, SavedAddressRepository.getHistoryAddresses().size()); // it goes back to the history, beside the trip
    }

    @Test
    public void aTripTakenBeforeTheTypedResultsStays() throws Exception {
        FavoriteActivity activity = openSearch("+79001110017");
        ((EditText) activity.findViewById(R.id.address_name)).setText("Тверская улица, 7");
        RecyclerView found = activity.findViewById(R.id.suggested_recycler);
        // Tapped right after typing, while position 0 still holds the trip that openSearch waited
        // for.
        Start.tap(found.findViewHolderForAdapterPosition(0).itemView); // the trip, before the typed search's results
        Start.frames(activity);
        Start.frames(activity); // the results have come
        EditText nameField = activity.findViewById(R.id.favorite_input_name);
        Start.tap(nameField);
        assertTrue(nameField.hasFocus()); // the results didn't open the search over the form
    }

    /** The favourites of a client with one recent trip, from the main screen's menu, with "add" and the address row tapped. */
    private FavoriteActivity openSearch(String phone) throws Exception {
        // Signing in comes first, so the trip below is saved for this client's session.
        MainActivity main = Start.mainScreen(server, phone);
        AddressBeforeCreating trip = new AddressBeforeCreating("Lenina 1");
        trip.setLatitude(56.85);
        trip.setLongitude(53.2);
        // blockingAwait makes sure the trip is stored before the screen opens and lists recent
        // trips.
        SavedAddressesProvider.getInstance().saveAddress(new HistoryAddress(trip)).blockingAwait();
        FavoriteActivity activity = Start.open(FavoriteActivity.class, Start.menuItem(main, R.id.nav_item_favorites_addresses));
        Start.tap(activity.findViewById(R.id.favorite_action_button)); // add
        // Runs the tasks due in the next second after add, before the address row is tapped.
        idle(1000);
        Start.tap(activity.findViewById(R.id.favorite_address_read_root)); // search: recent trips
        RecyclerView found = activity.findViewById(R.id.suggested_recycler);
        // Exactly one item, the trip, is awaited. Both tests rely on position 0 being that trip at
        // first.
        Start.until(() -> found.getAdapter().getItemCount() == 1); // the trip
        idle(200);
        return activity;
    }

    private static List<String> serverFavouriteNames() {
        // The server's favourites as held in the client info, which may be null before it loads.
        List<ClientInfo.Favourite> favourites = ClientInfoManager.getInstance().getClientInfo().getFavourites();
        // A null list becomes empty, so the equals checks can poll without throwing before the
        // info arrives.
        return favourites == null ? List.of()
                : favourites.stream().map(ClientInfo.Favourite::getName).collect(Collectors.toList());
    }

    private static List<String> favouriteNames() {
        // Names in the repository's order, which both tests compare against one-element lists.
        return SavedAddressRepository.getFavoriteAddresses().stream().map(HistoryAddress::getName).collect(Collectors.toList());
    }

    /** The texts a row shows. */
    private static String texts(View view) {
        // A TextView gives its text. A group joins its children's texts, each followed by a space.
        // Any other view gives an empty string, for example two labels "A" and "B" give "A B ".
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i))).append(' ');
        }
        return all.toString();
    }

    private static void idle(long millis) {
        // idleFor advances the main looper's clock by the given span and runs the tasks that fall
        // due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
