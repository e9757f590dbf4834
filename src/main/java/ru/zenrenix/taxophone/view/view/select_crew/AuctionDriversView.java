/*
 * Shows the drivers bidding on an auction order as a list, plays a sound when a driver appears who
 * was not already listed, and passes accept, reject and expiry events to an AuctionListener.
 * refresh() rebuilds the list from the active order's auction drivers, keeping those whose timeout
 * is still ahead of server time and sorting them with the auction comparator. removeDriver and
 * onTimeExpired instead drop entries from the adapter's current list. The adapter's crew list is
 * the shared state: hasNewDrivers compares against it, so every update checks for new drivers
 * before setCrews replaces that list. The view also answers whether auction actions are allowed,
 * from the order, client info and crew type singletons.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.order.OrderProvider;

import app.format.LocaleUtils;
import app.format.DateUtils2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.orders2.PaymentController;

import ordertime.TimeProvider;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.internal.CrewComparators;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimation;
import ru.zenrenix.taxophone.utils.animation_utils.LayoutAnimations;
import ru.zenrenix.taxophone.view.adapters.AuctionDriversAdapter;

import app.tracking.CrewTypesCache;

import clientinfo.ClientInfoManager;

import app.logging.Logger2;

import base.BaseView;

public class AuctionDriversView extends BaseView implements AuctionDriversAdapter.AuctionActionListener {

    /**
     * Callbacks for the owner of this view. In onTimeExpired, onBeforeDriverRemoved fires before
     * the list changes and onDriverRemoved fires after the adapter has been updated.
     */
    public interface AuctionListener {
        void onAuctionClosed();
        void onAuctionSoundPlayed();
        void onDriverRemoved();

        void onDriverAccepted(int crewId);
        void onDriverSelected(int crewId);

        void onBeforeDriverRemoved();
    }

    private TextView titleView;
    private TextView messageView;

    private View progressView;
    private View progressBackView;
    private View blackBackground;

    private RecyclerView driversRecycler;

    /**
     * Holds the currently shown crews; hasNewDrivers, getCrewIdAt and onAcceptClicked all read
     * positions and entries from this list.
     */
    private final AuctionDriversAdapter driversAdapter = new AuctionDriversAdapter();

    private PropertyAnimation animator;

    /**
     * Stays false until the first list update, and playAuctionSoundIfNeeded plays nothing while it
     * is false, so the first fill of the list is silent.
     */
    private boolean driversLoaded = false;
    /**
     * Set by the owner through setActivityPaused; while true no auction sound is played.
     */
    private boolean activityPaused;

    /**
     * The crew taken from the list by the last in-range onAcceptClicked; it keeps that value until
     * another accept replaces it.
     */
    private CrewInfo acceptedCrew;

    private AuctionListener listener;

    public AuctionDriversView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_auction_drivers_view, this, true);

        findViews();
        setupViews();
        registerScrollableView(driversRecycler);
        // The progress bar starts its width animation as soon as the view is built and runs until
        // clear() stops it.
        showProgress();
    }

    public void setActivityPaused(boolean flag) {
        activityPaused = flag;
    }

    protected void setupViews() {
        titleView.setText(R.string.auction_drivers_title);
        driversAdapter.setListener(this);
        driversRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        driversRecycler.setAdapter(driversAdapter);

        float textScale = getContext().getResources().getConfiguration().fontScale;
        String msg = getContext().getString(R.string.auction_drivers_msg);
        // With enlarged fonts the line breaks in the message are replaced by spaces, so the text
        // wraps as one paragraph instead of at fixed points.
        if (textScale > 1) msg = msg.replaceAll("\\n", " ");
        messageView.setText(msg);

        blackBackground.setOnClickListener(this::onBlackBackgroundClick);
    }

    private void findViews() {
        titleView = findViewById(R.id.auction_drivers_title);
        progressView = findViewById(R.id.auction_drivers_progress);
        driversRecycler = findViewById(R.id.auction_drivers_recycler);
        messageView = findViewById(R.id.auction_drivers_msg);
        progressBackView = findViewById(R.id.auction_drivers_progress_back);
        blackBackground = findViewById(R.id.auction_drivers_black_background);
    }

    /**
     * Keeps every adapter entry whose id differs from the given one, so duplicates are all
     * removed; for ids [3, 7, 3] and id 3 the list becomes [7]. An unknown id leaves the list as
     * it was.
     */
    public void removeDriver(long id) {
        List<CrewInfo> oldDrivers = driversAdapter.getCrews();
        if (oldDrivers == null) {
            oldDrivers = new ArrayList<>();
        }

        List<CrewInfo> newDrivers = new ArrayList<>();
        for (int i = 0; i < oldDrivers.size(); i++) {
            CrewInfo crewInfo = oldDrivers.get(i);
            if (crewInfo.getId() != id) {
                newDrivers.add(crewInfo);
            }
        }

        if (!newDrivers.isEmpty()) {
            driversRecycler.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE, so the empty list still holds its place in the layout.
            driversRecycler.setVisibility(View.INVISIBLE);
        }

        if (hasNewDrivers(oldDrivers)) {
            playAuctionSoundIfNeeded();
        }

        driversAdapter.setCrews(newDrivers);
        driversAdapter.notifyDataSetChanged();
        driversLoaded = true;
    }

    private void onBlackBackgroundClick(View view) {
        if (listener != null) {
            listener.onAuctionClosed();
        }
    }

    /**
     * True only when auction mode is on, client info, crew type and preliminary info are all
     * present, and both the client and the crew type allow auction orders. The crew type comes
     * from the active order's crew group, or is the default type when there is no active order.
     */
    public boolean isAuctionAvailable() {
        boolean available = false;
        if (OrderProvider.getInstance().isAuctionMode()) {
            ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
            CrewType crewType = null;
            CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
            if (order != null) {
                crewType = CrewTypesCache.getInstance().findCrewType(order.getCrewGroupId());
            } else {
                crewType = CrewTypesCache.getInstance().getDefaultCrewType();
            }
            OrderPreliminaryInfo preliminaryInfo = OrderProvider.getInstance().getPreliminaryInfo();
            if (clientInfo != null && crewType != null && preliminaryInfo != null) {
                if (clientInfo.canUseAuctionOrders() && crewType.canUseAuctionOrders()) {
                    available = true;
                }
            }
        }
        return available;
    }

    /**
     * With an active order: it must be an auction, owned by this user, have no assigned crew, and
     * be in state "new" or "driver_refused". Without one: payment must be enabled or an auction
     * available, and the owner check then gives true.
     */
    public boolean isAuctionActionAvailable() {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        if (order != null) {
            CrewInfo crewInfo = order.getAssignedCrew();
            return (order.isAuction()
                    && isCurrentUserOrderOwner()
                    && crewInfo == null
                    && order.getState() != null
                    && (order.getState().equals("new")
                    || order.getState().equals("driver_refused")));
        } else {
            return (PaymentController.getInstance().isPaymentEnabled() || isAuctionAvailable()) && isCurrentUserOrderOwner();
        }
    }

    /**
     * Counts the user as owner when there is no active order.
     */
    private boolean isCurrentUserOrderOwner() {
        boolean orderOwner = true;
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        if (order != null) {
            orderOwner = order.isOrderOwner();
        }
        return orderOwner;
    }

    public View getBlackBackground() {
        return blackBackground;
    }

    public void setListener(AuctionListener listener) {
        this.listener = listener;
    }

    public CrewInfo getAcceptedCrew() {
        return acceptedCrew;
    }

    @Override
    public void refresh() {
        updateDrivers();
    }

    /**
     * Empties the adapter and stops the progress animation; driversLoaded is left as it was, so
     * later arrivals can still play the sound.
     */
    public void clear() {
        driversAdapter.setCrews(null);
        driversAdapter.notifyDataSetChanged();
        stopProgressAnimation();
    }

    /**
     * Returns null when there is no auction order or it has no drivers; it can return an empty
     * list when every driver has timed out. The result is sorted with the auction comparator.
     */
    private List<CrewInfo> getDrivers() {
        List<CrewInfo> newDrivers = null;
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        List<CrewInfo> drivers = null;
        if (order != null && order.isAuction()) {
            drivers = order.getAuctionDrivers();
            if (drivers != null && !drivers.isEmpty()) {
                newDrivers = new ArrayList<>();
                for (CrewInfo crewInfo : drivers) {
                    if (isDriverActive(crewInfo)) {
                        newDrivers.add(crewInfo);
                    }
                }
            }
        }
        if (newDrivers != null) {
            Collections.sort(newDrivers, CrewComparators.getAuctionComparator());
        }
        return newDrivers;
    }

    /**
     * Converts the device time to server time and keeps the driver only while that time is
     * strictly before the parsed timeout; for a timeout of 12:00:30 and a server time of 12:00:10
     * the driver is active.
     */
    private boolean isDriverActive(CrewInfo crewInfo) {
        Date timeout = DateUtils2.parseDate(crewInfo.getTimeout());
        Date currentTime = TimeProvider.getInstance().toServerTime(new Date());
        return currentTime.before(timeout);
    }

    private void updateDrivers() {
        List<CrewInfo> drivers = getDrivers();

        if (drivers == null || drivers.isEmpty()) {
            driversRecycler.setVisibility(View.INVISIBLE);
        } else {
            driversRecycler.setVisibility(View.VISIBLE);
        }

        // Must run before setCrews, since it compares the fresh list with the one the adapter
        // still shows.
        if (hasNewDrivers(drivers)) {
            playAuctionSoundIfNeeded();
        }

        // The adapter gets its own copy, so later changes to the list it holds do not touch the
        // sorted result.
        driversAdapter.setCrews(drivers != null ? new ArrayList<>(drivers) : null);
        driversAdapter.notifyDataSetChanged();

        driversLoaded = true;
    }

    /**
     * Plays nothing while the view is detached, the activity is paused, the ringer is not in
     * normal mode or the first list has not been loaded. Any exception from the checks or from
     * playback is logged and not thrown.
     */
    private void playAuctionSoundIfNeeded() {
        try {
            if (!isAttachedToWindow() || activityPaused || isSoundMuted()) return;
            if (driversLoaded) {
                playAuctionSound();
                if (listener != null) {
                    listener.onAuctionSoundPlayed();
                }
            }
        } catch (Exception e) {
            app.logging.Logger2.getInstance().logException(e);
        }
    }

    /**
     * True when any given driver is not contained, by CrewInfo equality, in the adapter's current
     * list; null on either side counts as empty. With [A, B] shown and [B, C] given it returns
     * true because of C.
     */
    private boolean hasNewDrivers(List<CrewInfo> drivers) {
        if (drivers == null) drivers = new ArrayList<>();
        List<CrewInfo> existingDrivers = driversAdapter.getCrews() != null ? driversAdapter.getCrews() : new ArrayList<>();
        for (CrewInfo crewInfo : drivers) {
            if (!existingDrivers.contains(crewInfo)) {
                return true;
            }
        }
        return false;
    }

    /** The phone is in silent or vibrate mode. */
    private boolean isSoundMuted() {
        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // A missing AudioManager counts as not muted.
        return audioManager != null && audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
    }

    /**
     * Looks up a raw resource named "auction" in this package and builds an android.resource URI
     * from its package, type and entry names; when the lookup returns 0 it uses the system's
     * default notification sound.
     */
    private void playAuctionSound() {
        Uri myUri = null;
        Resources resources = getContext().getResources();
        int myId = resources.getIdentifier("auction", "raw", getContext().getPackageName());
        if (myId != 0) {
            myUri = new Uri.Builder()
                    .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                    .authority(resources.getResourcePackageName(myId))
                    .appendPath(resources.getResourceTypeName(myId))
                    .appendPath(resources.getResourceEntryName(myId))
                    .build();
        } else {
            myUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        Ringtone ringtone = RingtoneManager.getRingtone(getContext(), myUri);
        ringtone.play();
    }

    private void showProgress() {
        startProgressAnimation();
        progressBackView.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.VISIBLE);
    }

    /**
     * Creates and starts the animation only once; it stays non-null until stopProgressAnimation,
     * so repeated calls do not restart it.
     */
    private void startProgressAnimation() {
        if (animator == null) {
            animator = LayoutAnimations.expandWidth(progressView);
            animator.animateForward();
        }
    }

    private void stopProgressAnimation() {
        if (animator != null) {
            // The end listener is cleared before cancelling so that cancelling runs no end
            // callback through it; the field is then nulled so a later start builds a new
            // animation.
            animator.setEndListener(null);
            animator.cancelAnimation();
            animator = null;
        }
    }

    /**
     * Passes the crew id at that position to onDriverSelected, or -1 when the position is outside
     * the current list.
     */
    @Override
    public void onRejectClicked(int position) {
        if (listener != null) {
            listener.onDriverSelected(getCrewIdAt(position));
        }
    }

    /**
     * Removes the entry at the given position rather than by id; a position outside the list
     * removes nothing, and the listener is still notified before and after.
     */
    @Override
    public void onTimeExpired(int position) {
        if (listener != null) {
            listener.onBeforeDriverRemoved();
        }

        List<CrewInfo> oldDrivers = driversAdapter.getCrews();
        if (oldDrivers == null) {
            oldDrivers = new ArrayList<>();
        }

        List<CrewInfo> newDrivers = new ArrayList<>();
        for (int i = 0; i < oldDrivers.size(); i++) {
            if (i != position) {
                newDrivers.add(oldDrivers.get(i));
            }
        }
        if (!newDrivers.isEmpty()) {
            driversRecycler.setVisibility(View.VISIBLE);
        } else {
            driversRecycler.setVisibility(View.INVISIBLE);
        }

        if (hasNewDrivers(oldDrivers)) {
            playAuctionSoundIfNeeded();
        }

        driversAdapter.setCrews(newDrivers);
        driversAdapter.notifyDataSetChanged();
        driversLoaded = true;

        if (listener != null) {
            listener.onDriverRemoved();
        }
    }

    /**
     * Returns -1 for a missing list or a position outside it, so callers always get an int.
     */
    private int getCrewIdAt(int position) {
        List<CrewInfo> drivers = driversAdapter.getCrews();
        if (drivers == null || position < 0 || position >= drivers.size()) return -1;
        return drivers.get(position).getId();
    }

    /**
     * Nothing happens without a listener, and acceptedCrew is then left unchanged. With a
     * listener, acceptedCrew is set only for an in-range position, yet onDriverAccepted is always
     * called, with -1 for an out-of-range position.
     */
    @Override
    public void onAcceptClicked(int position) {
        if (listener != null) {
            List<CrewInfo> drivers = driversAdapter.getCrews() != null ? new ArrayList<>(driversAdapter.getCrews()) : new ArrayList<>();
            if (position >= 0 && drivers.size() > position) {
                acceptedCrew = drivers.get(position);
            }
            listener.onDriverAccepted(getCrewIdAt(position));
        }
    }
}
