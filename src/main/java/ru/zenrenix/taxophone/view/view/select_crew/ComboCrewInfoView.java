/*
 * Shows the crew assigned to an order together with a status line, with a skeleton placeholder
 * until the crew details have loaded. setContent stores the order, its state and its assigned
 * crew, and may subscribe to the inner crew view's load signal. When that load completes, the
 * placeholder is swapped for the real views. refresh writes the stored state into the status text
 * and the crew view unless onOrderCancelled has frozen it, and resetState lifts that freeze.
 * release disposes the load subscription and the sub-status animator.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import animation.SubStatusAnimator;

import app.order.OrderProvider;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import app.logging.Logger2;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;

import base.BaseView;

public class ComboCrewInfoView extends BaseView {

    private CrewInfoView crewInfoView;
    private TextView statusMessage;
    private TextView subStatusMessage;

    private CrewSelectedViewPlaceholder crewInfoPlaceholder;

    private View statusContainer;

    private CreatedOrder order;

    private String state;
    private CrewInfo assignedCrew;

    private SubStatusAnimator hintHelper;

    /**
     * Cleared by onOrderCancelled, so that later refreshes do not overwrite the
     * cancellation text.
     */
    private boolean updatesEnabled = true;

    private Disposable loadSubscription;

    public ComboCrewInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_combo_crew_info_view, this, true);
        bindViews();
    }

    private void bindViews() {
        statusContainer = findViewById(R.id.status_container);

        crewInfoView = findViewById(R.id.crews_info_view);
        // The flag is set here and again in setContent before each new subscription, and it is
        // cleared in showCrewInfo after a load completes.
        crewInfoView.setSubscribeLoadEnd(true);

        statusMessage = findViewById(R.id.status_message);
        subStatusMessage = findViewById(R.id.sub_status_message);

        crewInfoPlaceholder = findViewById(R.id.crew_info_placeholder);
    }

    private void showCrewInfo() {
        crewInfoPlaceholder.setVisibility(GONE);
        statusMessage.setVisibility(VISIBLE);

        crewInfoView.setVisibility(VISIBLE);
        crewInfoView.setSubscribeLoadEnd(false);
    }

    /**
     * True only for a non-auction order whose state is exactly crew_at_place; a null state or a
     * null order gives false.
     */
    private boolean isCrewAtPlace() {
        return state != null
                && order != null
                && !order.isAuction()
                && state.equals("crew_at_place");
    }

    private void subscribeCrewInfoLoad() {
        // The subscription is made on the io scheduler, but the completion callback runs on the
        // main thread, which showCrewInfo needs because it changes view visibility. Errors are
        // only logged.
        loadSubscription = crewInfoView.getCrewInfoLoadSubject()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showCrewInfo, Logger2.getInstance()::logException);
    }

    private void applyAvailableCrew() {
        crewInfoView.setAvailableCrew(assignedCrew);
    }

    private void updateStatusMessage() {
        if (statusMessage != null) {
            if (isCrewAtPlace()) {
                // The animator is created once and then reused on later refreshes for as long as
                // the crew stays at place; it is bound to both text views.
                if (hintHelper == null && !TextUtils.isEmpty(state)) {
                    hintHelper = new SubStatusAnimator();
                    hintHelper.bind(statusMessage, subStatusMessage);
                }
                // Adds a micro_margin top padding in this state, and the other branch sets it back
                // to 0, so the padding follows each change of state.
                statusMessage.setPaddingRelative(
                        statusMessage.getPaddingStart(),
                        (int) getResources().getDimension(R.dimen.micro_margin),
                        statusMessage.getPaddingEnd(),
                        statusMessage.getPaddingBottom()
                );
            } else {
                // Leaving the crew-at-place state stops the animator before the plain status text
                // is written back.
                if (hintHelper != null) {
                    hintHelper.release();
                    hintHelper = null;
                }

                String stateString = getStateString();
                // With no state the status line is hidden and its text is set to null.
                statusMessage.setVisibility(stateString != null ? VISIBLE : GONE);
                subStatusMessage.setVisibility(GONE);
                statusMessage.setText(stateString);
                statusMessage.setTextColor(ContextCompat.getColor(getContext(), R.color.vtm_info_text_color));
                statusMessage.setPaddingRelative(
                        statusMessage.getPaddingStart(),
                        0,
                        statusMessage.getPaddingEnd(),
                        statusMessage.getPaddingBottom()
                );
            }
        }
    }

    private String getStateString() {
        if (state != null)
            return crewInfoView.getOrderStatusText(state, order, "%s %s");
        return null;
    }

    @Override
    public void refresh() {
        // The status is updated before the crew is passed to the crew view and its content is
        // refreshed.
        if (updatesEnabled) {
            updateStatusMessage();
            applyAvailableCrew();
            crewInfoView.refreshContent();
        }
    }

    public void setCrewInfoCallback(CompositeDisposable callback) {
        // The callback is passed on only when both the crew view and the callback exist; otherwise
        // the call does nothing.
        if (crewInfoView != null && callback != null)
            crewInfoView.initAdapter(callback);
    }

    public boolean isCrewInfoLoaded() {
        return crewInfoView.isAllCrewViewsHidden();
    }

    /**
     * Freezes the status text. Any later refresh skips updateStatusMessage, so this message
     * stays in place.
     */
    public void onOrderCancelled() {
        updatesEnabled = false;

        statusMessage.setText(R.string.finish_order_cancelled_warning_title);
    }

    /** Lets the status follow the order again after onOrderCancelled froze it. */
    public void resetState() {
        updatesEnabled = true;
    }

    public void release() {
        if (loadSubscription != null && !loadSubscription.isDisposed()) {
            loadSubscription.dispose();
            loadSubscription = null;
        }
        if (crewInfoView != null)
            crewInfoView.disposeLoad();
        if (hintHelper != null) {
            hintHelper.release();
            hintHelper = null;
        }
    }

    public View getComboStateView() {
        return null;
    }

    public int getInnerHeight() {
        // Sums the measured heights of the crew view, the status line and the sub-status line,
        // then adds one small_margin.
        return ViewAnimUtils.measureHeight(crewInfoView)
                + ViewAnimUtils.measureHeight(statusMessage)
                + ViewAnimUtils.measureHeight(subStatusMessage)
                + (int) getResources().getDimension(R.dimen.small_margin);
    }

    public View getStateView() {
        return statusContainer;
    }

    public void setContent(CreatedOrder order) {
        this.order = order;

        if (order != null) {
            this.state = order.getState();
            this.assignedCrew = order.getAssignedCrew();

            CrewInfo availableCrew = crewInfoView.getAvailableCrew();
            // && binds tighter than ||, so this resubscribes in three cases: there is no assigned
            // crew, the crew view already holds that same crew, or OrderProvider reports an
            // acceptable API version. In any other case no new subscription is made.
            if (this.assignedCrew == null || availableCrew != null && availableCrew.equals(this.assignedCrew) || OrderProvider.getInstance().isApiVersionOk()) {
                crewInfoView.setSubscribeLoadEnd(true);
                crewInfoView.resetLoadSubjects();

                subscribeCrewInfoLoad();
            }
        } else {
            // Without an order the skeleton is shown and the real views become INVISIBLE, so they
            // still keep their place in the layout.
            crewInfoPlaceholder.setVisibility(VISIBLE);
            statusMessage.setVisibility(INVISIBLE);
            subStatusMessage.setVisibility(INVISIBLE);
            crewInfoView.setVisibility(INVISIBLE);
        }
    }

}
