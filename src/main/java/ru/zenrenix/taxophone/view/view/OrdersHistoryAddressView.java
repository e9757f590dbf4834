/*
 * Shows one taxi order as a route card: a header, the pickup, any stops, the destination, the
 * driver-move time and the price. The data comes from a finished or cancelled history item or from
 * an order being updated, and it is drawn in one of three display modes. Callers store the mode
 * and the data through the setters, then call updateView, which runs a fixed sequence of update
 * steps. Every step reads the same three fields: displayType, ordersHistoryItem and updatedOrder.
 * Wherever a step checks both data sources, the history item takes precedence over the updated
 * order.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import app.order.OrderProvider;
import app.orders.AppSettings;

import app.format.LocaleUtils;
import app.format.DateUtils2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import app.orders2.PaymentController;

import ru.zenrenix.taxophone.provider.orders_history_provider.internal.OrdersHistoryFormatter;
import ru.zenrenix.taxophone.provider.orders_history_provider.internal.OrdersHistoryPreferences;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;

import app.language2.LanguageManager;

import ordertime.TimeProvider;

import base.BaseView;

/**
 * Both constructors inflate and bind the layout at once, so the view fields are already set when
 * any setter or updateView is called.
 */
public class OrdersHistoryAddressView extends BaseView {

  private ConstraintLayout rootLayout; // root
  private TextView orderItemHeader; // order_item_header
  private TextView orderItemId; // order_item_id
  private TextView consumerText; // order_consumer
  private ImageView destinationIcon; // destination_icon
  private ImageView departureIcon; // departure_icon
  private TextView departureTitle; // departure_title
  private TextView arrivalTitle; // arrival_title
  private TextView arrivalTime; // arrival_time
  private TextView departureTime; // departure_time
  private TextView departureSubtitle; // departure_subtitle
  private TextView departurePlaceholder; // departure_placeholder
  private TextView arrivalSubtitle; // arrival_subtitle
  private TextView arrivalPlaceholder; // arrival_placeholder
  private TextView totalAmount; // total_amount
  private TextView cancelLabel; // cancel_label
  private TextView driverMoveTitle; // driver_move_title
  private TextView driverMoveTime; // driver_move_time
  private ImageView driverMoveIcon; // driver_move_icon
  /**
   * Container for the stop rows; updateStops empties it and rebuilds one inflated row per stop on
   * each call.
   */
  private LinearLayout stopsBlock;

  /**
   * Stays null until setDisplayType is called; a null mode matches no case in updateIcons and
   * counts as neither LIST, DETAIL nor STATUS in the other steps.
   */
  private DisplayType displayType;
  /**
   * Preferred data source: when set, departure, arrival, stops, times and header come from it,
   * even if updatedOrder is also set.
   */
  private OrdersHistoryItem ordersHistoryItem;
  /**
   * Fallback data source, used only when ordersHistoryItem is null; its presence also adds padding
   * to icons in updateIcons and getSingleAddressView.
   */
  private UpdatedOrder updatedOrder;

  public OrdersHistoryAddressView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initView();
  }

  public OrdersHistoryAddressView(Context context) {
    super(context);
    initView();
  }

  /**
   * LIST shows the date header, order number and price; DETAIL gets a rounded background; STATUS
   * gets a white padded background and can hide the destination icon.
   */
  public enum DisplayType {
    LIST,
    DETAIL,
    STATUS
  }

  /**
   * Treats the gateway code returned by PaymentController as a String.format pattern, applied in
   * the system locale; a pattern such as "%.2f" with sum 150.5 would give "150.50", or "150,50" in
   * a comma-decimal locale.
   */
  private String formatPrice(double sum) {
    Locale locale = LanguageManager.getInstance().getSystemLocale();
    PaymentController paymentController = PaymentController.getInstance();
    String gateway = paymentController.getGatewayCode();
    return String.format(locale, gateway, sum);
  }

  private void initView() {
    // Passing this as parent with attachToRoot true makes the inflated children direct children of
    // this view, so the findViewById calls in bindViews can find them.
    LayoutInflater.from(getContext())
        .inflate(R.layout.layout_order_history_address_view, this, true);
    bindViews();
  }

  /**
   * Each id must exist in layout_order_history_address_view; findViewById returns null for a
   * missing id, and the later setText or setVisibility call on that field would then throw.
   */
  private void bindViews() {
    rootLayout = findViewById(R.id.root);
    consumerText = findViewById(R.id.order_consumer);
    driverMoveTitle = findViewById(R.id.driver_move_title);
    orderItemId = findViewById(R.id.order_item_id);
    orderItemHeader = findViewById(R.id.order_item_header);
    departureTitle = findViewById(R.id.departure_title);
    departureSubtitle = findViewById(R.id.departure_subtitle);
    departurePlaceholder = findViewById(R.id.departure_placeholder);
    arrivalTitle = findViewById(R.id.arrival_title);
    arrivalSubtitle = findViewById(R.id.arrival_subtitle);
    arrivalPlaceholder = findViewById(R.id.arrival_placeholder);
    totalAmount = findViewById(R.id.total_amount);
    stopsBlock = findViewById(R.id.stops_block);
    driverMoveTime = findViewById(R.id.driver_move_time);
    departureTime = findViewById(R.id.departure_time);
    arrivalTime = findViewById(R.id.arrival_time);
    departureIcon = findViewById(R.id.departure_icon);
    destinationIcon = findViewById(R.id.destination_icon);
    driverMoveIcon = findViewById(R.id.driver_move_icon);
    destinationIcon = findViewById(R.id.destination_icon);
    cancelLabel = findViewById(R.id.cancel_label);
  }

  private void hideDestinationIcon() {
    // Only a GONE to VISIBLE or non-GONE to GONE change is written, so an icon already in the
    // target state triggers no extra layout pass.
    if (destinationIcon.getVisibility() != GONE) {
      destinationIcon.setVisibility(GONE);
    }
  }

  private void showDestinationIcon() {
    // Only a GONE icon is made visible; an INVISIBLE icon stays INVISIBLE.
    if (destinationIcon.getVisibility() == GONE) {
      destinationIcon.setVisibility(VISIBLE);
    }
  }

  private void hideDestinationIconIfNeeded() {
    if (destinationIcon.getVisibility() != GONE) {
      destinationIcon.setVisibility(GONE);
    }
  }

  private void showDestinationIconIfNeeded() {
    if (destinationIcon.getVisibility() == GONE) {
      destinationIcon.setVisibility(VISIBLE);
    }
  }

  /**
   * Sets the drawables and the guideline offset for the icon column. It first decides
   * destination-icon visibility from the history item, then applies per-mode tints and spacing
   * through a ConstraintSet cloned from the root.
   */
  private void updateIcons() {
    departureIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_departure));
    if (ordersHistoryItem != null) {
      AddressAfterCreating arrivalAddress = ordersHistoryItem.getArrivalAddress();
      if (arrivalAddress != null) {
        final boolean isEmptyArrivalAddress =
            new AddressBeforeCreating(arrivalAddress).isEmptyAddress();
        // Only STATUS hides the icon for an empty arrival; in LIST and DETAIL the arrival icon is
        // set here and then replaced by the tinted version in the switch below.
        if (isEmptyArrivalAddress && (displayType == DisplayType.STATUS)) {
          destinationIcon.setImageDrawable(null);
          // The visibility change is posted, so it runs on a later pass of the UI message queue,
          // after the drawable change made in this call.
          destinationIcon.post(
              () -> {
                hideDestinationIcon();
              });
        } else {
          destinationIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_arrival));
          destinationIcon.post(
              () -> {
                showDestinationIcon();
              });
        }
      }
    }

    ConstraintLayout root = findViewById(R.id.root);

    // Cloning copies the root's current constraints, so the guideline offset is the only change
    // applied.
    ConstraintSet set = new ConstraintSet();
    set.clone(root);

    if (displayType != null) {
      switch (displayType) {
        case LIST:
          {
            // LIST and DETAIL both use accent-tinted icons and a small_margin guideline offset.
            departureIcon.setImageDrawable(
                BitmapUtils.getTintedDrawable(R.drawable.ic_departure, R.color.accent));
            destinationIcon.setImageDrawable(
                BitmapUtils.getTintedDrawable(R.drawable.ic_arrival, R.color.accent));
            set.setGuidelineBegin(
                R.id.guideline,
                (int) getResources().getDimension(R.dimen.small_margin));
            set.applyTo(root);
            break;
          }
        case STATUS:
          {
            departureIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_departure));
            // With only a history item in STATUS, this case just resets the departure drawable;
            // the destination icon was already handled above from the arrival address.
            if (updatedOrder != null) {

              int padding = (int) getResources().getDimension(R.dimen.small_margin);
              departureIcon.setScaleType(ScaleType.CENTER_INSIDE);
              departureIcon.setPaddingRelative(padding, padding, padding, padding);

              final AddressBeforeCreating destination = updatedOrder.getDestinationAddress();
              // A null or empty destination clears the drawable and hides the icon; the guideline
              // then keeps its current offset.
              if (destination == null || destination.isEmptyAddress()) {
                destinationIcon.setImageDrawable(null);
                destinationIcon.post(this::hideDestinationIconIfNeeded);
              } else {
                // показываем
                destinationIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_arrival));
                destinationIcon.setScaleType(ScaleType.CENTER_INSIDE);
                destinationIcon.setPaddingRelative(padding, padding, padding, padding);
                destinationIcon.post(this::showDestinationIconIfNeeded);
                // The tighter smallest_margin guideline is used only when a destination icon is
                // shown in STATUS.
                set.setGuidelineBegin(
                    R.id.guideline,
                    (int) getResources().getDimension(R.dimen.smallest_margin));
                set.applyTo(root);
              }
            }
            break;
          }
        case DETAIL:
          {
            departureIcon.setImageDrawable(
                BitmapUtils.getTintedDrawable(R.drawable.ic_departure, R.color.accent));
            destinationIcon.setImageDrawable(
                BitmapUtils.getTintedDrawable(R.drawable.ic_arrival, R.color.accent));
            set.setGuidelineBegin(
                R.id.guideline,
                (int) getResources().getDimension(R.dimen.small_margin));
            set.applyTo(root);

            break;
          }
      }
    }
    // Runs on every path, including a null displayType, and reapplies the cloned constraints to
    // the root.
    set.applyTo(root);
  }

  /**
   * Writes the start-side margin: rightMargin in right-to-left locales, leftMargin otherwise. The
   * value is applied as pixels; updateTotalAmount passes 0 or a getDimension result. A null view
   * is ignored.
   */
  private void setEndMargin(View view, int dp) {
    if (view == null) return;
    ViewGroup.MarginLayoutParams layoutParams = (MarginLayoutParams) view.getLayoutParams();
    if (LocaleUtils.isRightToLeft()) {
      layoutParams.rightMargin = dp;
    } else {
      layoutParams.leftMargin = dp;
    }
    view.setLayoutParams(layoutParams);
    view.requestLayout();
  }

  private void updateTotalAmount() {
    // Only LIST shows a price; every other mode hides the amount, adds a start margin to the
    // departure title and resets the root's bottom margin.
    if (displayType == DisplayType.LIST) {
      setEndMargin(departureTitle, 0);
      // INVISIBLE rather than GONE keeps the amount's space in the row when cost display is turned
      // off.
      if (!AppSettings.isShowTripCostOnCompletion()) {
        totalAmount.setText(null);
        totalAmount.setVisibility(INVISIBLE);
        return;
      }

      // When formatted prices are enabled, PaymentController builds the price string; otherwise
      // the local formatPrice pattern is used.
      if (PaymentController.getInstance().isFormattedPriceEnabled()) {
        // Without a history item the method returns early, leaving totalAmount's earlier text and
        // visibility unchanged.
        if (ordersHistoryItem == null) return;
        PaymentController paymentController = PaymentController.getInstance();
        String price = paymentController.formatPrice(ordersHistoryItem.getTotalSum());
        totalAmount.setText(price);
      } else {
        if (ordersHistoryItem == null) return;
        totalAmount.setText(formatPrice(ordersHistoryItem.getTotalSum()));
      }

      totalAmount.setVisibility(VISIBLE);
    } else {
      int margin = (int) getContext().getResources().getDimension(R.dimen.medium_margin);
      setEndMargin(departureTitle, margin);
      totalAmount.setText(null);
      totalAmount.setVisibility(GONE);
      updateBottomMargin();
    }
  }

  /**
   * Fills the arrival time and the arrival address. The time comes only from a finished history
   * item with a non-empty finish time, converted through TimeProvider to local time.
   */
  private void updateArrivalAddress() {
    if (ordersHistoryItem != null) {
      final String arrivalTimeStr = ordersHistoryItem.getFinishTimeIso();
      TimeProvider timeProvider = TimeProvider.getInstance();
      if ((arrivalTimeStr != null)
          && !arrivalTimeStr.isEmpty()
          && ordersHistoryItem.isFinished()) {
        final Calendar calendar = DateUtils2.parseCalendar(arrivalTimeStr);
        calendar.setTime(timeProvider.toLocalTime(calendar.getTime()));
        arrivalTime.setText(DateUtils2.formatTime(calendar));
      } else {
        arrivalTime.setText(null);
      }
    }

    if (ordersHistoryItem != null) {
      final AddressAfterCreating arrivalAddress = ordersHistoryItem.getArrivalAddress();
      if (arrivalAddress != null && !TextUtils.isEmpty(arrivalAddress.getAddressSubtitle())) {
        String arrivalTitleLocal =
            arrivalAddress.getAddressTitle(AddressAfterCreating.AddressTitleType.ARRIVAL, " ");
        arrivalTitleLocal =
            arrivalTitleLocal.isEmpty()
                ? AddressAfterCreating.getStrangeAddress(
                    arrivalAddress, AddressAfterCreating.AddressTitleType.ARRIVAL, ", ")
                : arrivalTitleLocal;

        arrivalPlaceholder.setText(null);
        arrivalTitle.setText(arrivalTitleLocal);
        arrivalSubtitle.setText(arrivalAddress.getAddressSubtitle());
      }
      // A subtitle selects the two-line form: title plus subtitle, with the placeholder cleared.
      // Without a subtitle, the title text goes into the single-line placeholder. In this
      // history-item path, visibility is not changed.
      if (arrivalAddress != null) {
        if (!TextUtils.isEmpty(arrivalAddress.getAddressSubtitle())) {
          String arrivalTitleLocal =
              arrivalAddress.getAddressTitle(AddressAfterCreating.AddressTitleType.ARRIVAL, " ");
          arrivalTitleLocal =
              arrivalTitleLocal.isEmpty()
                  ? AddressAfterCreating.getStrangeAddress(
                      arrivalAddress, AddressAfterCreating.AddressTitleType.ARRIVAL, ", ")
                  : arrivalTitleLocal;

          arrivalPlaceholder.setText(null);
          arrivalTitle.setText(arrivalTitleLocal);
          arrivalSubtitle.setText(
              arrivalAddress.getAddressSubtitle());
        } else {
          arrivalTitle.setText(null);
          arrivalSubtitle.setText(null);
          arrivalPlaceholder.setText(
              arrivalAddress.getAddressTitle(
                  AddressAfterCreating.AddressTitleType.ARRIVAL, " "));
        }
      }
    } else if (updatedOrder != null) {
      final AddressBeforeCreating destinationAddress = updatedOrder.getDestinationAddress();
      AddressAfterCreating arrivalAddress = null;
      if (destinationAddress != null) {
        arrivalAddress = new AddressAfterCreating(destinationAddress, true);
      }
      if ((arrivalAddress != null)
          && (arrivalAddress.getTitle() != null)
          && !arrivalAddress.getTitle().isEmpty()) {
        if (!TextUtils.isEmpty(arrivalAddress.getAddressSubtitle())) {
          arrivalPlaceholder.setText(null);
          arrivalPlaceholder.setVisibility(GONE);
          String arrivalTitleLocal =
              arrivalAddress.getAddressTitle(AddressAfterCreating.AddressTitleType.ARRIVAL, " ");
          String addressSubtitle = arrivalAddress.getAddressSubtitle();

          // An empty formatted title falls back to getStrangeAddress, joined with ", ".
          arrivalTitleLocal =
              arrivalTitleLocal.isEmpty()
                  ? AddressAfterCreating.getStrangeAddress(
                      arrivalAddress, AddressAfterCreating.AddressTitleType.ARRIVAL, ", ")
                  : arrivalTitleLocal;

          arrivalTitle.setText(arrivalTitleLocal);
          arrivalSubtitle.setText(
              addressSubtitle);
          arrivalTitle.setVisibility(VISIBLE);
          arrivalSubtitle.setVisibility(VISIBLE);
        } else {
          arrivalTitle.setText(null);
          arrivalSubtitle.setText(null);
          String arrivalTitleLocal =
              arrivalAddress.getAddressTitle(AddressAfterCreating.AddressTitleType.ARRIVAL, " ");
          arrivalTitleLocal =
              arrivalTitleLocal.isEmpty() ? arrivalAddress.getTitle() : arrivalTitleLocal;
          arrivalPlaceholder.setText(arrivalTitleLocal);
          arrivalPlaceholder.setVisibility(VISIBLE);
          // INVISIBLE keeps the two-line rows' space while the placeholder shows the address.
          arrivalTitle.setVisibility(INVISIBLE);
          arrivalSubtitle.setVisibility(INVISIBLE);
        }
      } else {
        // With no usable destination, all three arrival rows are cleared and collapsed.
        arrivalPlaceholder.setText(null);
        arrivalTitle.setText(null);
        arrivalSubtitle.setText(null);
        arrivalPlaceholder.setVisibility(GONE);
        arrivalTitle.setVisibility(GONE);
        arrivalSubtitle.setVisibility(GONE);
      }
    }
  }

  /**
   * Sets the pickup time and the cancel label from the history item, then fills the pickup address
   * from whichever source is set. For an order that is neither finished nor aborted, the time and
   * the label keep their earlier values.
   */
  private void updateDepartureAddress() {
    if (ordersHistoryItem != null) {
      TimeProvider timeProvider = TimeProvider.getInstance();
      // A finished order shows the client-inside time; an aborted order shows its finish time and
      // the cancelled label instead.
      if (ordersHistoryItem.isFinished()) {
        String clientInsideTime = ordersHistoryItem.getClientInsideTime();
        if ((clientInsideTime != null) && !clientInsideTime.isEmpty()) {
          final Calendar calendar = DateUtils2.parseCalendar(clientInsideTime);
          calendar.setTime(timeProvider.toLocalTime(calendar.getTime()));
          departureTime.setText(DateUtils2.formatTime(calendar));
        } else {
          departureTime.setText(null);
        }
        cancelLabel.setText(null);
        cancelLabel.setVisibility(GONE);
      } else if (ordersHistoryItem.isAborted()) {
        String finishTimeIso = ordersHistoryItem.getFinishTimeIso();
        if ((finishTimeIso != null) && !finishTimeIso.isEmpty()) {
          final Calendar calendar = DateUtils2.parseCalendar(finishTimeIso);
          calendar.setTime(timeProvider.toLocalTime(calendar.getTime()));
          departureTime.setText(DateUtils2.formatTime(calendar));
        } else {
          departureTime.setText(null);
        }
        cancelLabel.setVisibility(VISIBLE);
        cancelLabel.setText(R.string.order_history_item_canceled_label);
      }
    }

    // The history item takes precedence; the updated order's departure is used only when there is
    // no history item.
    AddressAfterCreating departureAddress = null;
    if (ordersHistoryItem != null) {
      departureAddress = ordersHistoryItem.getDepartureAddress();
    } else if (updatedOrder != null) {
      departureAddress = updatedOrder.getDeparture();
    }

    // With no departure address, the address rows keep whatever text they had.
    if (departureAddress == null) {
      return;
    }
    // Same two-line or placeholder choice as for arrival, but the title is joined with ", ". In
    // the placeholder case an empty title falls back to getTitle.
    if (!TextUtils.isEmpty(departureAddress.getAddressSubtitle())) {
      String departureTitleLocal =
          departureAddress.getAddressTitle(
              AddressAfterCreating.AddressTitleType.DEPARTURE, ", ");
      String departureSubtitleLocal = departureAddress.getAddressSubtitle();

      departureTitleLocal =
          departureTitleLocal.isEmpty()
              ? AddressAfterCreating.getStrangeAddress(
                  departureAddress, AddressAfterCreating.AddressTitleType.DEPARTURE, ", ")
              : departureTitleLocal;

      departurePlaceholder.setText(null);
      departureTitle.setText(departureTitleLocal);
      departureSubtitle.setText(departureSubtitleLocal);
    } else {
      String departureTitleLocal =
          departureAddress.getAddressTitle(
              AddressAfterCreating.AddressTitleType.DEPARTURE, ", ");

      departureTitleLocal =
          departureTitleLocal.isEmpty() ? departureAddress.getTitle() : departureTitleLocal;

      departureTitle.setText(null);
      departureSubtitle.setText(null);
      departurePlaceholder.setText(departureTitleLocal);
    }
  }

  /**
   * The driver-move row appears only in LIST or DETAIL, for a history item with a moving-source
   * time, which is converted to local time before formatting.
   */
  private void updateDriverMove() {
    if (((displayType == DisplayType.LIST) || (displayType == DisplayType.DETAIL))
        && (ordersHistoryItem != null)) {
      final String driverMoveTimeStr = ordersHistoryItem.getMovingSourceAddressTime();
      if ((driverMoveTimeStr != null) && !driverMoveTimeStr.isEmpty()) {
        TimeProvider timeProvider = TimeProvider.getInstance();
        final Calendar calendar = DateUtils2.parseCalendar(driverMoveTimeStr);
        calendar.setTime(timeProvider.toLocalTime(calendar.getTime()));
        driverMoveTime.setText(DateUtils2.formatTime(calendar));
        driverMoveTime.setVisibility(VISIBLE);
        driverMoveTitle.setText(R.string.driver_move_title);
        driverMoveTitle.setVisibility(VISIBLE);
        driverMoveIcon.setVisibility(VISIBLE);
      } else {
        driverMoveTime.setText(null);
        driverMoveTitle.setText(null);
        driverMoveTitle.setVisibility(GONE);
        driverMoveIcon.setVisibility(GONE);
      }
    } else {
      driverMoveTitle.setText(null);
      driverMoveTime.setText(null);
      driverMoveTitle.setVisibility(GONE);
      driverMoveTime.setVisibility(GONE);
      driverMoveIcon.setVisibility(GONE);
    }
  }

  /**
   * Builds the LIST header: the creation time parsed, converted to local time and formatted; the
   * order number; and the employee name. In all other cases the header, number and employee rows
   * are cleared and collapsed.
   */
  private void updateOrderHeader() {
    if ((ordersHistoryItem != null) && (displayType == DisplayType.LIST)) {
      OrdersHistoryFormatter app = new OrdersHistoryFormatter();
      String header =
          app.formatDateTime(
              TimeProvider.getInstance()
                  .toLocalTime(app.parseDate(ordersHistoryItem.getCreateTime())));
      orderItemHeader.setText(header);
      orderItemHeader.setVisibility(VISIBLE);

      orderItemId.setText(app.formatHistoryOrderNumber(ordersHistoryItem));

      final String employeeName = ordersHistoryItem.getEmployeeName();
      // The employee name is shown only when it is non-empty and the employee id is positive; an
      // id of 0 hides it even if a name is present.
      if (!TextUtils.isEmpty(employeeName) && (ordersHistoryItem.getEmployeeId() > 0)) {
        consumerText.setText(employeeName);
        consumerText.setVisibility(VISIBLE);
      } else {
        consumerText.setText(null);
        consumerText.setVisibility(GONE);
      }

      // OrdersHistoryPreferences decides whether the order number is visible; it is set again here
      // together with its visibility.
      if (new OrdersHistoryPreferences().isOrderIdShown()) {
        orderItemId.setText(app.formatHistoryOrderNumber(ordersHistoryItem));
        orderItemId.setVisibility(VISIBLE);
      } else {
        orderItemId.setText(null);
        orderItemId.setVisibility(GONE);
      }
    } else {
      consumerText.setText(null);
      consumerText.setVisibility(GONE);
      orderItemHeader.setText(null);
      orderItemId.setText(null);
      orderItemId.setVisibility(GONE);
      orderItemHeader.setVisibility(GONE);
    }
  }

  /**
   * Only STATUS and DETAIL change the root; LIST keeps whatever background and padding the root
   * already has.
   */
  private void updateBackground() {
    if (displayType == DisplayType.STATUS) {
      rootLayout.setPaddingRelative(
          0, (int) getResources().getDimension(R.dimen.small_margin), 0, 0);
      rootLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
    } else if (displayType == DisplayType.DETAIL) {
      rootLayout.setBackgroundResource(R.drawable.round_corners_background);
    }
  }

  /**
   * setMargins overwrites all four margins: left, top and right become 0 and bottom becomes
   * order_history_blocks_margin. Nothing is done if the root has no margin layout params yet.
   */
  private void updateBottomMargin() {
    final MarginLayoutParams layoutParams = (MarginLayoutParams) rootLayout.getLayoutParams();
    if (layoutParams != null) {
      layoutParams.setMargins(
          0,
          0,
          0,
          (int) (getResources().getDimension(R.dimen.order_history_blocks_margin)));
      rootLayout.setLayoutParams(layoutParams);
    }
  }

  /**
   * Collects the stops from the history item, or converts them from the updated order while
   * skipping null entries, then rebuilds one row per stop with its address and time window.
   */
  private void updateStops() {

    List<AddressAfterCreating> currentStops = null;
    if (ordersHistoryItem != null) {
      currentStops = ordersHistoryItem.getStopsAddress();
      // The history item's stop list is assumed non-null, since isEmpty is called on it directly.
      if (currentStops.isEmpty()) {
        stopsBlock.setVisibility(GONE);
        return;
      }
    } else if (updatedOrder != null) {
      List<AddressBeforeCreating> stops = updatedOrder.getStopsAddress();
      if (stops.isEmpty()) {
        stopsBlock.setVisibility(GONE);
        return;
      } else {
        currentStops = new ArrayList<>();
        for (AddressBeforeCreating addr : stops) {
          if (addr != null) {
            currentStops.add(new AddressAfterCreating(addr, true));
          }
        }
      }
    }

    if ((currentStops == null) || currentStops.isEmpty()) {
      stopsBlock.setVisibility(GONE);
    } else {
      stopsBlock.setVisibility(VISIBLE);
      // Clearing old rows first keeps repeated updateView calls from adding the same stops twice.
      if (stopsBlock.getChildCount() > 0) stopsBlock.removeAllViews();
      int size = currentStops.size();
      for (int i = 0; i < size; i++) {
        AddressAfterCreating item = currentStops.get(i);
        if (item == null) continue;
        View view = getSingleAddressView();
        if (view == null) continue;

        TextView placeholder = view.findViewById(R.id.address_placeholder);
        TextView addressName = view.findViewById(R.id.address_title);
        TextView addressInfo = view.findViewById(R.id.address_subtitle);

        TextView stopTimeBegin = view.findViewById(R.id.stop_time_start);
        TextView stopTimeEnd = view.findViewById(R.id.stop_time_end);

        String strAddress =
            item.getAddressTitle(AddressAfterCreating.AddressTitleType.ARRIVAL, " ").trim();
        // Drops one trailing comma, so "Main St 5," becomes "Main St 5"; the length check leaves a
        // lone "," as it is.
        if ((strAddress.length() > 1) && strAddress.endsWith(",")) {
          strAddress = strAddress.substring(0, strAddress.length() - 1);
        }

        if (!TextUtils.isEmpty(item.getAddressSubtitle())) {
          String address =
              strAddress.isEmpty()
                  ? AddressAfterCreating.getStrangeAddress(
                      item, AddressAfterCreating.AddressTitleType.ARRIVAL, ", ")
                  : strAddress;

          placeholder.setText(null);
          addressName.setText(address);
          addressInfo.setText(item.getAddressSubtitle());
        } else {
          String address =
              strAddress.isEmpty()
                  ? AddressAfterCreating.getStrangeAddress(
                      item, AddressAfterCreating.AddressTitleType.ARRIVAL, ", ")
                  : strAddress;

          addressName.setText(null);
          addressInfo.setText(null);
          placeholder.setText(address);
        }

        // The row is added before the margin code below, because a view inflated with a null
        // parent has no layout params until addView gives it LinearLayout.LayoutParams, which the
        // later cast needs.
        stopsBlock.addView(view);

        //  обновить  время в view
        final String stopTimeStr = item.getStopTimeIso8601();
        // The end time is the start plus getStopDuration seconds: a start of 14:05:00 with 600
        // seconds gives 14:15. These stop times are formatted without the TimeProvider local-time
        // conversion used for the other times.
        if ((stopTimeStr != null) && !stopTimeStr.isEmpty()) {
          final Calendar stopTimeBeginCal = DateUtils2.parseCalendar(stopTimeStr);
          final int duration = item.getStopDuration();
          Calendar stopTimeEndCal = Calendar.getInstance();
          stopTimeEndCal.setTime(stopTimeBeginCal.getTime());
          stopTimeEndCal.add(Calendar.SECOND, duration);

          stopTimeBegin.setText(DateUtils2.formatTime(stopTimeBeginCal));
          stopTimeEnd.setText(DateUtils2.formatTime(stopTimeEndCal));

          stopTimeEnd.setVisibility(VISIBLE);
          stopTimeBegin.setVisibility(VISIBLE);
        } else {
          stopTimeBegin.setText("00:00");
          stopTimeEnd.setText("00:00");
          // Rows without a stop time collapse the time views in STATUS but keep their space in the
          // other modes.
          int visibility = (displayType == DisplayType.STATUS) ? GONE : INVISIBLE;
          stopTimeEnd.setVisibility(visibility);
          stopTimeBegin.setVisibility(visibility);
        }

        // Every row except the last gets a smallest_margin bottom gap; with 3 stops, only the
        // first two are spaced.
        if (i < (size - 1)) {
          final LinearLayout.LayoutParams layoutParams =
              (LinearLayout.LayoutParams) view.getLayoutParams();
          layoutParams.setMargins(
              0, 0, 0, (int) (getResources().getDimension(R.dimen.smallest_margin)));
          view.setLayoutParams(layoutParams);
        }
      }
    }
  }

  /**
   * Inflates one stop row without a parent and gives its icon a small_margin start margin. The
   * extra icon padding is added only when an updated order is set. A null return, when no inflater
   * service is available, makes updateStops skip that stop.
   */
  private View getSingleAddressView() {
    LayoutInflater inflater =
        (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    if (inflater == null) return null;
    View view = inflater.inflate(R.layout.layout_order_history_detail_single_address, null);
    ImageView icon = view.findViewById(R.id.address_icon);
    int margin = (int) getResources().getDimension(R.dimen.small_margin);
    ViewAnimUtils.setMargin(icon, margin, ViewAnimUtils.Side.START);
    if (updatedOrder != null) {
      final int padding = (int) (getResources().getDimension(R.dimen.smallest_margin));
      icon.setScaleType(ScaleType.CENTER_INSIDE);
      icon.setPaddingRelative(padding, padding, padding, padding);
    }
    return view;
  }

  /** The views are bound once the layout is inflated. */
  private boolean isReady() {
    return rootLayout != null;
  }

  @Override
  public void updateView() {
    // Nothing is redrawn when neither data source is set; the previous contents then stay on
    // screen.
    if (isReady()) {
      if ((ordersHistoryItem != null) || (updatedOrder != null)) {
        // Each step writes only its own views from the shared fields; the icons and total amount
        // run last, after all address text is set.
        updateBackground();
        updateOrderHeader();
        updateDriverMove();
        updateDepartureAddress();
        updateStops();
        updateArrivalAddress();
        updateIcons();
        updateTotalAmount();
      }
    }
  }

  /**
   * Only stores the mode; the display changes on the next updateView call.
   */
  public void setDisplayType(DisplayType displayType) {
    this.displayType = displayType;
  }

  public void setOrdersHistoryItem(OrdersHistoryItem ordersHistoryItem) {
    this.ordersHistoryItem = ordersHistoryItem;
  }

  /**
   * Paints the root white immediately, before any updateView call; updateBackground may later
   * replace this with the rounded background in DETAIL.
   */
  public void setUpdatedOrder(UpdatedOrder updatedOrder) {
    this.updatedOrder = updatedOrder;
    rootLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
  }
}
