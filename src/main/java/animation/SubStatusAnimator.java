package animation;

import android.widget.TextView;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.logging.Logger2;
import app.order.OrderProvider;
import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;

/**
 * While the crew waits at the departure address: the status line says the crew has arrived, and
 * the sub-status line counts the free waiting time down once a second, then tells that waiting is
 * paid. The sub-status line fades in when bound.
 */
public class SubStatusAnimator {

    private TextView statusView;
    private TextView subStatusView;
    private Disposable ticks;

    public void bind(TextView statusView, TextView subStatusView) {
        release();
        this.statusView = statusView;
        this.subStatusView = subStatusView;
        statusView.setText(R.string.available_crews_status_crew_arrived_to_departure_address);
        subStatusView.setAlpha(0f);
        subStatusView.animate().alpha(1f).setDuration(300L).start();
        ticks = Flowable.interval(0L, 1L, TimeUnit.SECONDS)
                .onBackpressureDrop()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tick -> showWaiting(OrderProvider.getInstance().getActiveOrder(), new Date()),
                        Logger2.getInstance()::logException);
    }

    /** Shows the waiting line of the order at the given moment. */
    void showWaiting(CreatedOrder order, Date now) {
        if (subStatusView == null || order == null) {
            return;
        }
        Date start = order.getWaitingStartTimeInDateFormat();
        long elapsed = start != null ? Math.max(0L, now.getTime() - start.getTime()) : 0L;
        long freeLeft = TimeUnit.MINUTES.toMillis(order.getFreeWaitingTime()) - elapsed;
        if (freeLeft > 0) {
            long seconds = TimeUnit.MILLISECONDS.toSeconds(freeLeft);
            subStatusView.setText(String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
        } else if (order.getWaitingMinuteCost() > 0) {
            subStatusView.setText(R.string.paid_waiting_msg);
        } else {
            subStatusView.setText(R.string.paid_waiting_without_cost_msg);
        }
    }

    public void release() {
        if (ticks != null) {
            ticks.dispose();
            ticks = null;
        }
        if (subStatusView != null) {
            subStatusView.animate().cancel();
            subStatusView.setAlpha(1f);
        }
        statusView = null;
        subStatusView = null;
    }
}
