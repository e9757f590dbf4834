/*
 * Shows an order's route addresses as a reorderable RecyclerView list in one of two modes. For an
 * uncreated order the rows come from OrderProvider's uncreated order. For a created order they
 * come from the UpdatedOrder given to this view, and only titled addresses are kept. Callers
 * should set the display type, and for created orders the updated order, before calling
 * updateAddresses, because both pick the address source. Row clicks, drags and list edits become
 * selection indices on OrderProvider or the UpdatedOrder and calls on the MenuTrackListener.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.tracking.CrewTypesCache;

import decorations.TopMarginDecoration;

import java.util.ArrayList;
import java.util.List;

import app.order.OrderProvider;
import app.orders2.PaymentController;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import ru.zenrenix.taxophone.view.adapters.TrackListAdapter;

import touch.DragStartListener;
import tracks.TrackTouchCallback;

import base.BaseView;

public class MenuTrackListView extends BaseView
    implements TrackListAdapter.TrackListListener, DragStartListener
{
  /**
   * One decoration shared by every instance; the static block builds it at class load from a
   * dimension resource, so the application instance must already exist by then.
   */
  private static final TopMarginDecoration itemDecoration;
  private DisplayType displayType;
  private UpdatedOrder updatedOrder;
  private MenuTrackListener listener;
  private String orderState;
  /**
   * The rows handed to the adapter; updateAddresses replaces the whole list, and getAddresses
   * returns this same object.
   */
  private List<AddressBeforeCreating> addresses;
  private ItemTouchHelper itemTouchHelper;
  private ItemTouchHelper.Callback touchCallback;
  private TrackListAdapter adapter;

  public MenuTrackListView(Context context) {
    super(context);
    // Starts as an empty list, so getAddresses never returns null before the first updateAddresses
    // call.
    addresses = new ArrayList();

    initView();
  }


  public MenuTrackListView(Context context, AttributeSet attrs) {
    super(context, attrs);
    addresses = new ArrayList();

    initView();
  }

  private void initView() {
    // Inflating with attachToRoot true adds the layout under this view, so root is this view
    // itself.
    View root = LayoutInflater.from(getContext()).inflate(R.layout.
        layout_menu_track_list_view, this,
      true);

    adapter = new TrackListAdapter();
    adapter.setListener(this);
    adapter.setDragStartListener(this);

    RecyclerView recyclerView = root.findViewById(R.id.recycler);
    LinearLayoutManager linearLayoutManager =
      new LinearLayoutManager(getContext());
    recyclerView.setLayoutManager(linearLayoutManager);
    recyclerView.setAdapter(adapter);

    recyclerView.addItemDecoration(itemDecoration);
    adapter.setOnItemClickListener(this::onItemClicked);

    // setDisplayType later casts touchCallback back to TrackTouchCallback, so it must keep that
    // type.
    touchCallback = new TrackTouchCallback(adapter);
    itemTouchHelper = new ItemTouchHelper(touchCallback);
    itemTouchHelper.attachToRecyclerView(recyclerView);
  }

  /**
   * With an updated order, looks up the crew type by its group id, treating a null id as 0, and
   * reports false if no type is found; without one, it falls back to the cache's current delivery
   * selection.
   */
  private boolean isDeliveryCrew() {
    if (updatedOrder != null) {
      int crewGroupId = updatedOrder.getCrewGroupId() != null ?
        updatedOrder.getCrewGroupId() : 0;
      CrewType crewType =
        CrewTypesCache.getInstance().findCrewType(crewGroupId);
      return crewType != null && crewType.isDeliveryType();
    }

    return CrewTypesCache.getInstance().isDeliverySelected();
  }

  // True for addresses between the first and the last one
  private boolean isIntermediateIndex(int index) {
    if (addresses != null && !addresses.isEmpty()) {
      return index > 0 && index < addresses.size() - 1;
    }

    return false;
  }

  /**
   * Row 0 is the first address; other rows become selection indices. For example, with four rows
   * in a created order, a click on row 2 stores arrival index 1, sets current rating 2 and calls
   * onAddressEdit, while a click on row 3 calls onLastAddressSelected.
   */
  private void onItemClicked(int adapterPosition) {
    // In a created order that is not being edited, clicks on the first row do nothing.
    if (adapterPosition == 0 && displayType == DisplayType.CREATED_ORDER &&
      !adapter.isEditable()) {
      return;
    }

    if (adapterPosition == 0) {
      if (listener != null) {
        listener.clearSelection();
        listener.refreshView();
      }

      if (displayType == DisplayType.CREATED_ORDER &&
        adapter.isEditable()) {
        if (updatedOrder != null) {
          updatedOrder.setSelectedArrivalIndex(-1);
        }

        if (listener != null) {
          listener.refreshView();
        }
      }
    } else {

      if (displayType == DisplayType.UNCREATED_ORDER) {
        // Uncreated orders store position minus one here, while the created-order branch below
        // passes the raw position.
        OrderProvider.getInstance().setCurrentRating(adapterPosition - 1);
      } else if (displayType == DisplayType.CREATED_ORDER) {
        setSelectedIndex(adapterPosition);
      }

      if (listener != null) {
        listener.clearSelection();

        if (isIntermediateIndex(adapterPosition)) {
          if (displayType == DisplayType.CREATED_ORDER) {
            OrderProvider.getInstance().setCurrentRating(adapterPosition);
          }

          listener.onAddressEdit();
        } else {
          listener.onLastAddressSelected();
        }
      }
    }
  }

  private AddressBeforeCreating getEmptyDestAddress() {
    return new AddressBeforeCreating("");
  }

  /**
   * Returns null when no mode is set, when there is no order, or when a created order has a null
   * or empty address list; updateAddresses then leaves the shown rows unchanged.
   */
  private List<AddressBeforeCreating> getWorkingAddresses() {
    if (displayType == DisplayType.UNCREATED_ORDER) {
      UncreatedOrder uncreatedOrder =
        OrderProvider.getInstance().getUncreatedOrder();

      if (uncreatedOrder != null) {
        return uncreatedOrder.getAddresses();
      }
    } else if (displayType == DisplayType.CREATED_ORDER) {
      if (updatedOrder != null) {
        List<AddressAfterCreating> addrs =
          updatedOrder.getAddresses();
        List<AddressBeforeCreating> answer =
          new ArrayList<>();

        if (addrs != null && !addrs.isEmpty()) {
          // Addresses without a title are skipped
          for (AddressAfterCreating item : addrs) {
            if (item == null || item.getTitle() == null || item.getTitle().isEmpty()) {
              continue;
            }

            answer.add(new AddressBeforeCreating(item));
          }

          return answer;
        }
      }
    }

    return null;
  }

  /**
   * If there is no updated order yet, one is built from the active order's id; with no active
   * order nothing is stored. The stored arrival index is the row minus one, so row 1 gives 0, and
   * the order is then published back to OrderProvider.
   */
  private void setSelectedIndex(int index) {
    CreatedOrder order =
      OrderProvider.getInstance().getActiveOrder();

    if (updatedOrder == null) {
      if (order == null) {
        return;
      }

      updatedOrder = new UpdatedOrder(order.getOrderId());
    }

    updatedOrder.setSelectedArrivalIndex(index - 1);
    OrderProvider.getInstance().setUpdatedOrder(updatedOrder);
  }

  @Override
  public void onAddTrackClicked() {
    if (listener != null) {
      listener.onAddressesChanged();
    }
  }

  public void updateAddresses() {
    List<AddressBeforeCreating> workingAddresses =
      getWorkingAddresses();

    if (workingAddresses != null) {
      // Copies the list, so adding the empty destination row below does not change the source
      // order's list.
      addresses = new ArrayList<>(workingAddresses);

      // A created order with a single address gets an empty destination row
      if (displayType == DisplayType.CREATED_ORDER &&
        addresses.size() == 1 && PaymentController.getInstance()
        .isDestinationRequired() && !isDeliveryCrew()) {
        addresses.add(getEmptyDestAddress());
      }

      adapter.setTracks(addresses);
      // A full refresh, since the whole list object was replaced.
      adapter.notifyDataSetChanged();
    }
  }

  public boolean consumeBackPress() {
    // Handles the press only when a listener is set and the view is shown; returning true tells
    // the caller the press was used.
    if (listener != null && isShown()) {
      listener.onTrackListBackPressed();
      return true;
    }

    return false;
  }

  @Override
  public void onCreatedTrackChanged() {
    if (listener != null) {
      listener.onAddStop();
    }
  }

  @Override
  public void onTrackListChanged() {
    // The adapter holds this same list object, so the rows written back here reflect its current
    // order.
    List<AddressBeforeCreating> addrs = getAddresses();

    if (displayType == DisplayType.UNCREATED_ORDER) {
      OrderProvider.getInstance().getUncreatedOrder().setAddresses(addrs);
      // Uncreated orders also drop their stored track info after the change.
      OrderProvider.getInstance().clearTrackInfo();
    } else if (displayType == DisplayType.CREATED_ORDER) {
      if (updatedOrder != null) {
        updatedOrder.setOrderAddresses(addrs);
      }
    }

    // Emits false in both modes, even when a created order has no updated order to update.
    OrderProvider.getInstance().getUpdatedOrderSubject().onNext(false);
  }

  public List<AddressBeforeCreating> getAddresses() {
    return addresses;
  }

  public String getOrderState() {
    return orderState;
  }

  public UpdatedOrder getUpdatedOrder() {
    return updatedOrder;
  }

  /**
   * Keeps the adapter and the touch callback in the same mode as this view.
   */
  public void setDisplayType(DisplayType displayType) {
    this.displayType = displayType;

    if (adapter != null) {
      adapter.setMode(displayType);
    }

    if (touchCallback != null) {
      ((TrackTouchCallback) touchCallback).setDisplayType(displayType);
    }

  }

  public void setListener(MenuTrackListener listener) {
    this.listener = listener;
  }

  public void setOrderState(String orderState) {
    this.orderState = orderState;
  }

  public void setUpdatedOrder(UpdatedOrder updatedOrder) {
    this.updatedOrder = updatedOrder;
  }

  // The first row of a created order can only be dragged while editing
  @Override
  public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
    // Uncreated orders allow dragging any row; when no display type is set, no drag ever starts.
    if (displayType == DisplayType.UNCREATED_ORDER ||
      (displayType == DisplayType.CREATED_ORDER &&
        (viewHolder.getLayoutPosition() != 0 ||
          adapter.isEditable()))) {
      itemTouchHelper.startDrag(viewHolder);
    }

  }

  public enum DisplayType {
    UNCREATED_ORDER, CREATED_ORDER
  }

  public interface MenuTrackListener {
    void refreshView();

    void onAddressesChanged();

    void onAddressEdit();

    void onAddStop();

    void onLastAddressSelected();

    void clearSelection();

    void onTrackListBackPressed();
  }

  static {
    // getDimension returns pixels as a float, and the cast drops the fraction.
    int addressMarginTop =
      (int) TaxophoneApplication.instance().getResources()
        .getDimension(
          R.dimen.type_name_margin_top);
    itemDecoration = new TopMarginDecoration(addressMarginTop);
  }
}
