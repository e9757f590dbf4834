/*
 * Shows a countdown list of crew offers, one row per CrewInfo, with the crew, reject and accept
 * buttons, an arc animation and a timer in each row. Binding a row parses the offer and timeout
 * strings and shifts them and the current time through TimeProvider. From those three instants it
 * derives the arc's starting angle, the animation length and the timer's seconds. Button clicks
 * and the end of the arc animation go to the optional AuctionActionListener by position. Timer
 * subscriptions, and those made by each CrewInfoView, go into one shared CompositeDisposable that
 * clearDisposables disposes.
 */
package ru.zenrenix.taxophone.view.adapters;

import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.CompositeDisposable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Date;
import java.util.List;

import recycler.BaseRecyclerAdapter;
import ordertime.TimeProvider;
import app.format.DateUtils2;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.view.view.select_crew.ArcView;
import ru.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
import ru.zenrenix.taxophone.view.view.select_crew.TimerTextView;

public class AuctionDriversAdapter extends BaseRecyclerAdapter {
    /**
     * Shared by every row: CrewInfoView work and timer subscriptions are added here, so disposing
     * it stops them all at once.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Held by reference and null until setCrews runs; a null list gives zero rows.
     */
    private List<CrewInfo> crews;

    /**
     * Each callback site checks for null, so events that arrive before setListener are dropped.
     */
    @Nullable
    private AuctionActionListener listener;

    @Override
    public int getItemCount() {
        return crews != null ? crews.size() : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindAuctionItem((AuctionDriverViewHolder) holder, position);
    }

    /**
     * This uses dispose rather than clear, so under CompositeDisposable's rules any disposable
     * added later, such as a timer from a later bind, is disposed at once; call it only when the
     * list is finished with.
     */
    public void clearDisposables() {
        disposables.dispose();
    }

    public List<CrewInfo> getCrews() {
        return crews;
    }

	public interface AuctionActionListener {
		void onRejectClicked(int position);

		void onAcceptClicked(int position);

		void onTimeExpired(int position);
	}

	/**
	 * Rows are marked non-recyclable, so a holder with a running animation and timer is never
	 * handed to another position.
	 */
	public void bindAuctionItem(@NonNull AuctionDriverViewHolder holder, int position) {
        holder.setIsRecyclable(false);
        holder.bindPosition(position);
    }

    @Override
	@NonNull
    public AuctionDriverViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_auction_drivers, parent, false);
        return new AuctionDriverViewHolder(itemView);
    }

    /**
     * Only swaps the reference and does not notify, so the caller must trigger a notify call for
     * the rows to rebind.
     */
    public void setCrews(List<CrewInfo> crews) {
        this.crews = crews;
    }

    public void setListener(@NonNull AuctionActionListener listener) {
        this.listener = listener;
    }

    /**
     * Holds one row's views; its methods read the enclosing adapter's crews, listener and
     * disposables.
     */
    public class AuctionDriverViewHolder extends RecyclerView.ViewHolder {
        private final CrewInfoView crewInfoView;
        private final Button rejectButton;
        private final Button acceptButton;

        private final ArcView arcView;
        private final TimerTextView timerView;

		public AuctionDriverViewHolder(@NonNull View itemView) {
            super(itemView);

            crewInfoView = itemView.findViewById(R.id.auction_crews_info_view);

            rejectButton = itemView.findViewById(R.id.auction_crew_rejected);
            acceptButton = itemView.findViewById(R.id.auction_crew_accepted);

            arcView = itemView.findViewById(R.id.auction_process);
            timerView = itemView.findViewById(R.id.auction_process_value);
        }

        /**
         * Milliseconds left until the timeout, clamped at zero: a timeout of 10:00:30 with now at
         * 10:00:10 gives 20000. A past timeout gives 0, so the arc animation ends at once.
         */
        private long getRemainingTimeMs(CrewInfo crewInfo) {
            final Date timeout = DateUtils2.parseDate(crewInfo.getTimeout());
            final Date timeoutInTaxophoneTimezone = TimeProvider.getInstance().adjustServerDate(timeout);
            final Date nowInTaxophoneTimezone = TimeProvider.getInstance().adjustLocalDate(new Date());

            return Math.max(0, (timeoutInTaxophoneTimezone.getTime() - nowInTaxophoneTimezone.getTime()));
        }

        /**
         * Share of the offer window already used, in degrees: offer 10:00:00, timeout 10:01:00 and
         * now 10:00:15 give 15000 * 360 / 60000 = 90. Both spans are taken as absolute values and
         * the result is clamped to 0..360.
         */
        private float getArcAngle(@NonNull CrewInfo crewInfo) {
            final String offerTimeString = crewInfo.getOfferTime();
            final String timeoutString = crewInfo.getTimeout();

            final Date offerTime = DateUtils2.parseDate(offerTimeString);
            final Date timeout = DateUtils2.parseDate(timeoutString);

            final Date offerTimeInTaxophoneTimezone = TimeProvider.getInstance().adjustServerDate(offerTime);
            final Date timeoutInTaxophoneTimezone = TimeProvider.getInstance().adjustServerDate(timeout);
            final Date nowInTaxophoneTimezone = TimeProvider.getInstance().adjustLocalDate(new Date());

            long durationMs = Math.abs(timeoutInTaxophoneTimezone.getTime() - offerTimeInTaxophoneTimezone.getTime());
            long passedMs = Math.abs(nowInTaxophoneTimezone.getTime() - offerTimeInTaxophoneTimezone.getTime());

            float angle = passedMs * 360f / durationMs;

            return Math.max(0, Math.min(angle, 360));
        }

		/**
		 * Reports the layout position, the index this row shows on screen at the time of the
		 * click.
		 */
		private void onRejectClicked(@SuppressWarnings("unused") View view) {
            if (listener != null) {
                listener.onRejectClicked(getLayoutPosition());
            }
        }

        private void onAcceptClicked(@SuppressWarnings("unused") View view) {
            if (listener != null) {
                listener.onAcceptClicked(getLayoutPosition());
            }
        }

        private void animateArc(int position, CrewInfo crewInfo) {
            // The arc starts at the elapsed share of the window and animates to the full 360 over
            // the remaining time, so the arc and the deadline end together.
            arcView.setStartAngle(270f);
            arcView.setArcAngle(getArcAngle(crewInfo));

            final ArcView.ArcAngleAnimation animation = new ArcView.ArcAngleAnimation(arcView, 360f);
            animation.setDuration(getRemainingTimeMs(crewInfo));
            animation.setAnimationListener(new ArcView.EmptyAnimationListener() {
                @Override
				public void onAnimationEnd(Animation animation) {
                    super.onAnimationEnd(animation);
                    final int currentPosition = getAdapterPosition();
                    if (listener != null && currentPosition != RecyclerView.NO_POSITION) {
                        // Reports the holder's current adapter position, so the index follows
                        // list changes made while the animation ran.
                        listener.onTimeExpired(currentPosition);
                    }
                }
            });

            arcView.startAnimation(animation);
        }

        /**
         * Text and click listeners are set again on every bind; the method references route clicks
         * through the holder's position lookup.
         */
        private void setupButtons() {
            rejectButton.setText(R.string.auction_drivers_reject_btn);
            rejectButton.setOnClickListener(this::onRejectClicked);
            acceptButton.setText(R.string.auction_drivers_accept_btn);
            acceptButton.setOnClickListener(this::onAcceptClicked);
        }

        /**
         * CrewInfoView gets the adapter-wide disposables on every bind, so work it starts is ended
         * by clearDisposables.
         */
        private void bindCrew(@NonNull CrewInfo crewInfo) {
            crewInfoView.initAdapter(disposables);
            crewInfoView.setAvailableCrew(crewInfo);
            crewInfoView.setAuctionMode(true);
        }

        private void setupTimer(@NonNull CrewInfo crewInfo) {
            final String offerTimeString = crewInfo.getOfferTime();
            final String timeoutString = crewInfo.getTimeout();

            final Date offerTime = DateUtils2.parseDate(offerTimeString);
            final Date timeout = DateUtils2.parseDate(timeoutString);

            final Date offerTimeInTaxophoneTimezone = TimeProvider.getInstance().adjustServerDate(offerTime);
            final Date timeoutInTaxophoneTimezone = TimeProvider.getInstance().adjustServerDate(timeout);
            final Date nowInTaxophoneTimezone = TimeProvider.getInstance().adjustLocalDate(new Date());

            // Each span is cut to whole seconds before the subtraction: a 60000 ms window with
            // 15400 ms passed gives durationS 60, passedS 15 and remainingS 45.
            long durationS = Math.abs(timeoutInTaxophoneTimezone.getTime() - offerTimeInTaxophoneTimezone.getTime()) / 1000;
            long passedS = Math.abs(nowInTaxophoneTimezone.getTime() - offerTimeInTaxophoneTimezone.getTime()) / 1000;

            long remainingS = durationS - passedS;

            timerView.setActualDuration(remainingS);

            // startTimer may return null, so only a non-null subscription is tracked for disposal.
            Disposable disposable = timerView.startTimer();
            timerView.setVisibility(View.VISIBLE);

            if (disposable != null) {
                disposables.add(disposable);
            }
        }

        /**
         * Skips the row silently when the list is null, the position is out of range or the item
         * is null. Otherwise it binds the crew, buttons, arc and timer in that order.
         */
        void bindPosition(int position) {
            if (crews != null && position >= 0 && position < crews.size()) {
                final CrewInfo crewInfo = crews.get(position);
                if (crewInfo != null) {
                    bindCrew(crewInfo);
                    setupButtons();
                    animateArc(position, crewInfo);
                    setupTimer(crewInfo);
                }
            }
        }
    }
}
