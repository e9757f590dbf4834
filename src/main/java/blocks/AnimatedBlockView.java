package blocks;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import ru.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderStatusView;

/**
 * The views and order state one bottom-sheet animation works on: filled in by the screen, read by
 * the drag animator and the queue builders.
 */
public class AnimatedBlockView {

    // The screen's containers
    public ViewGroup rootLayout;
    public ViewGroup topContainer;
    public ViewGroup bottomSheetLayout;
    public ViewGroup bottomContainer;
    public View placeholderView;
    public View alphaAnimatedView;
    public OrderContentView orderContentView;
    public OrderStatusView orderStatusView;
    public MotionEvent motionEvent;

    // The order and screen state
    public boolean hasActiveOrder;
    public boolean crewSelected;
    public String orderState;
    public int bottomHeight;
    public int pendingCount;
    public int bottomContainerHeight;
    public boolean hasOrders;
    public boolean crewGroupEditing;
    public boolean layoutLocked;
    public boolean apiVersionOk;
    public boolean priorOrder;
    public Point screenSize;
    public int screenHeight;

    // The drag animator's elements
    public View dimView;
    public View cornerView;
    public View overlay;
    public boolean itemShown;
    public boolean stateShown;
    public boolean keepHeight;
    public boolean roundedCorners;
    public boolean withMargin;
    public int fullHeight;
    public int offset;
    public int minBottomHeight;

    // The queue builders' blocks
    public View extraBlock;
    public View overlayView;
    public boolean hasExtraBlock;
    public boolean fastAnimation;
    public boolean addNormalMargin;
    public boolean hideDriverPhoto;

    // What the screen's own transitions ask for
    public boolean focus;
    public boolean inAuction;
    public boolean crewAccepted;
    public boolean auctionOnly;
}
