/*
 * Abstract holder made only of public fields: a visibility flag, three view groups, two views, and
 * the order status and content views.
 */
package order.view;

import android.view.View;
import android.view.ViewGroup;

import ru.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderStatusView;

public abstract class OrderViewHolder {
    public boolean visible;

    public ViewGroup topGroup;
    public ViewGroup middleGroup;
    public ViewGroup bottomGroup;

    public View topView;
    public View bottomView;

    public OrderStatusView crewState;
    public OrderContentView contentView;
}
