/*
 * Map overlay used from chat, made of a top bar with a title, a finish button, a current-location
 * button and a pin. Each click is forwarded to a MapChatListener when one is set. The work mode
 * decides in refresh() whether the finish button and pin are shown: CHAT or no mode shows them and
 * DRIVER_LOCATION hides them. setWorkMode only stores the mode, so refresh() must follow for the
 * views to change, and the display state is only stored and returned.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import app.map.model.ThemeColor;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.OrderAccelerationsView;

import base.BaseView;

public class MapChatView extends BaseView {

    public interface MapChatListener {
        void onTopBarClicked();
        void onFinishClicked();
        void onCurrentLocationClicked();
    }

    public enum ChatWorkMode {
        CHAT, DRIVER_LOCATION
    }

    /**
     * Package-private, unlike the other view fields.
     */
    TopBarView topBar;

    private Button finishButton;
    private View currentLocationButton;
    private PinView pinView;

    private OrderAccelerationsView.DisplayState displayState;
    private ChatWorkMode workMode;

    private MapChatListener listener;

    public MapChatView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_map_chat_view, this, true);
        findViews();

        // These setup steps read the fields filled by findViews, so they must run after it.
        setupTopBar();
        setupFinishButton();
        setupCurrentLocationButton();
        setupPin();
    }

    private void setupTopBar() {
        topBar.setShouldShowTitle(true);
        topBar.setTitle(getResources().getString(R.string.chat_msg_map_header));
        topBar.setBackButtonFlags(true, false);
        topBar.setBackgroundType(ThemeColor.WHITE);
        topBar.setBackBackgroundType(ThemeColor.WHITE);
        topBar.setTitleSingleLine();
        topBar.setCloseByTouching(true);
        topBar.setClickListener(this::onTopBarClick);
        topBar.updateViews();
    }

    private void setupFinishButton() {
        finishButton.setText(R.string.fragment_referral_code_checked_button);
        finishButton.setOnClickListener(this::onFinishClick);
    }

    private void setupCurrentLocationButton() {
        currentLocationButton.setOnClickListener(this::onCurrentLocationClick);

        // The pointer icon is tinted with the map buttons color before it is set on the button
        // image.
        Drawable icon = BitmapUtils.getTintedDrawable(R.drawable.icon_pointer_active, R.color.map_buttons_color);
        ImageView currentLocationButtonImage = findViewById(R.id.current_location_button_image);
        currentLocationButtonImage.setImageDrawable(icon);
    }

    private void setupPin() {
        pinView.setPoint(0);
        pinView.hideAddress(false);
    }

    private void findViews() {
        topBar = findViewById(R.id.top_bar_view);
        finishButton = findViewById(R.id.geocoding_finish);
        currentLocationButton = findViewById(R.id.current_location_button_clickable);
        pinView = findViewById(R.id.pre_screen_position_pin);
    }

    private void onTopBarClick(View v) {
        if (listener != null) {
            listener.onTopBarClicked();
        }
    }

    private void onFinishClick(View v) {
        if (listener != null) {
            listener.onFinishClicked();
        }
    }

    private void onCurrentLocationClick(View v) {
        if (listener != null) {
            listener.onCurrentLocationClicked();
        }
    }

    @Override
    public void refresh() {
        // A mode that was never set is treated like CHAT.
        if ((workMode == null) || (workMode == ChatWorkMode.CHAT)) {
            finishButton.setVisibility(VISIBLE);
            pinView.setVisibility(View.VISIBLE);
        } else if (workMode == ChatWorkMode.DRIVER_LOCATION) {
            finishButton.setVisibility(GONE);
            pinView.setVisibility(View.GONE);
        }
    }

    /**
     * Only ever enables the button. A null location, or one with a latitude or longitude of
     * exactly 0, leaves it unchanged; for latitude 55.7 and longitude 0 nothing happens.
     */
    public void enableLocationButton(Location location) {
        if (location != null && location.getLongitude() != 0 && location.getLatitude() != 0) {
            currentLocationButton.setClickable(true);
            currentLocationButton.setFocusable(true);
        }
    }

    /**
     * Unlike enableLocationButton, this can also disable the button, by setting clickable and
     * focusable together.
     */
    public void setLocationButtonEnabled(boolean enabled) {
        currentLocationButton.setClickable(enabled);
        currentLocationButton.setFocusable(enabled);
    }

    //region Getters/Setters

    public OrderAccelerationsView.DisplayState getDisplayState() {
        return displayState;
    }

    public ChatWorkMode getWorkMode() {
        return workMode;
    }

    public void setDisplayState(OrderAccelerationsView.DisplayState displayState) {
        this.displayState = displayState;
    }

    public void setFinishButtonEnabled(boolean enabled) {
        finishButton.setEnabled(enabled);
    }

    public void setListener(MapChatListener listener) {
        this.listener = listener;
    }

    /**
     * updateViews is needed for the new title to appear on the top bar.
     */
    public void setTopBarTitle(int titleRes) {
        topBar.setTitle(getResources().getString(titleRes));
        topBar.updateViews();
    }

    /**
     * Stored only; the visible state changes on the next refresh().
     */
    public void setWorkMode(ChatWorkMode workMode) {
        this.workMode = workMode;
    }

    //endregion Getters/Setters
}
