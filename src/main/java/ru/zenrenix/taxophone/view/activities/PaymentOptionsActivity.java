/*
 * Runs the balance screen: a container that shows the payment options and swaps in bonus and promo
 * sections, plus an invoice-amount sheet that the user can drag and that animates over them.
 * Touches on the sheet are split between the invoice view and the draggable container, and
 * InvoiceDragHelper moves the sheet and ends each move through setInvoiceVisible. The
 * transitioning and invoiceShown flags are shared by the drag callbacks and onBackPressed, so back
 * presses follow the sheet's state. Confirming an amount checks the client email, then sends an
 * invoice request through PaymentController while a wait overlay shows, and reports the outcome in
 * an OrderListener dialog whose answer comes back to onDialogResult.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import clientinfo.ClientInfoManager;
import app.format.ScreenUtils;
import app.map.model.ThemeColor;
import app.orders2.PaymentController;
import requirements.RequirementsRepository;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import app.tracking.CrewTypesCache;
import analytics.AnalyticsManager;
import screens.ScreenIds;
import dialogs.OrderListener;
import app.logging.Logger2;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.CreateInvoiceParam;
import ru.zenrenix.taxophone.ui.add_card.AddCardActivity;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.ui.family.FamilyActivity;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import ru.zenrenix.taxophone.utils.animation_utils.InvoiceDragHelper;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimation;
import ru.zenrenix.taxophone.view.activities.base.ConnectivityActivity;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.main_menu.MenuBonusView;
import ru.zenrenix.taxophone.view.view.main_menu.PaymentOptionsMenuView;
import ru.zenrenix.taxophone.view.view.main_menu.PromoCodeMenuView;
import ru.zenrenix.taxophone.view.view.main_menu.RequestAmountView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * Child views and dialogs drive this screen through the listener interfaces it implements, and
 * many of those callbacks are left empty on purpose.
 */
public class PaymentOptionsActivity extends ConnectivityActivity
    implements PaymentOptionsMenuView.MenuListener,
        MenuBonusView.MenuBonusListener,
        PromoCodeMenuView.Listener,
        InvoiceDragHelper.ScrollListener,
        RequestAmountView.AmountListener,
        OrderListener.Listener {

  private TopBarView topBarView;

  private PaymentOptionsMenuView paymentMethodsView;
  private PromoCodeMenuView promoView;
  private MenuBonusView bonusView;
  private RequestAmountView invoiceView;

  private View invoiceAmountBackground;
  private InterceptableFrameLayout invoiceAmountContainer;
  private FrameLayout draggableContainer;

  /**
   * Holds every invoice request subscription so that onDestroy can dispose them before their
   * callbacks reach views that are being torn down.
   */
  private final CompositeDisposable disposables = new CompositeDisposable();

  /**
   * invoiceShown changes only in setInvoiceVisible, when an animation ends. transitioning is true
   * from onInvoiceShow or hideInvoice until that same callback runs.
   */
  private boolean invoiceShown;
  private boolean transitioning;
  private PaymentOptionsActivity.ScreenSection currentSection =
      PaymentOptionsActivity.ScreenSection.PAYMENT;
  private final InvoiceDragHelper invoiceDragHelper = new InvoiceDragHelper();
  /**
   * Holds a copy of the last ACTION_DOWN until the first ACTION_MOVE, so the draggable container
   * gets the down event before any moves; a copy is kept because the framework reuses the original
   * event after dispatch.
   */
  private MotionEvent pendingTouchEvent;

  private View waitProgressShadow;
  private ProgressBar waitProgressBar;
  private TextView waitProgressTitle;
  private TextView waitProgressMessage;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_balance);

    // findViews must run first: it both looks up the containers and creates the payment, promo and
    // bonus views that setupTopBar and showPaymentMethods use.
    findViews();

    setupTopBar();

    showPaymentMethods();

    sendBalanceOpenEvent();

    // The invoice view has to exist before the touch listeners are set, because onDraggableTouch
    // passes invoiceView into the drag params.
    initInvoiceView();
    setTouchListeners();
    // The wait views must be found before any invoice request can show or hide the overlay.
    findWaitProgressViews();
  }

  @Override
  protected void onDestroy() {
    // Disposing first stops pending invoice results from reaching the UI; the menu view is then
    // reloaded and set to null, and the other callbacks check for that null.
    disposables.dispose();

    if (this.paymentMethodsView != null) {
      this.paymentMethodsView.reload();
      this.paymentMethodsView = null;
    }

    super.onDestroy();
  }

  @Override
  protected void onResume() {
    super.onResume();

    if (this.paymentMethodsView != null) {
      // The options are reloaded on every resume, including a return from the card, family or
      // funds screens.
      paymentMethodsView.loadPaymentOptions();

      // The pending flag is cleared right after the reset, so the reset happens once for each
      // pending state set in PaymentController.
      if (PaymentController.getInstance().isSberPayPending()) {
        paymentMethodsView.reset();
        PaymentController.getInstance().setSberPayPending(false);
      }
    }

    reportScreenOpened();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only a successful result for request code 421 resets the options view; every other result
    // goes only to the superclass.
    if (resultCode == RESULT_OK && requestCode == 421) {
      paymentMethodsView.reset();
    }
  }

  private void setupTopBar() {
    topBarView.setShouldShowTitle(true);
    topBarView.setBackButtonFlags(true, false);
    topBarView.setBackgroundType(ThemeColor.WHITE);
    topBarView.setBackBackgroundType(ThemeColor.WHITE);
    topBarView.setTitleSingleLine();
    topBarView.setClickListener(this::onTopBarBackClick);
  }

  /**
   * Forwards the event to the first child, which after attachView is the invoice view; nothing
   * happens while the container is empty, as it is after setInvoiceVisible(false) clears it.
   */
  private void dispatchToInvoiceContainer(MotionEvent event) {
    if (event != null && invoiceAmountContainer.getChildCount() > 0) {
      View child = invoiceAmountContainer.getChildAt(0);
      if (child != null) {
        child.dispatchTouchEvent(event);
      }
    }
  }

  private void dispatchToDraggableContainer(MotionEvent event) {
    if (event != null) {
      draggableContainer.dispatchTouchEvent(event);
    }
  }

  /**
   * Builds the move range from the flag: for show it runs from the screen height down to the top
   * margin, and for hide it runs back from the margin to the screen height. The end callback gets
   * the same flag.
   */
  private InvoiceDragHelper.DragParams createDragParams(MotionEvent event, boolean show) {
    // getDimension returns a float in pixels; the cast drops any fraction.
    int offsetFromTop = (int) getResources().getDimension(R.dimen.invoice_request_top_margin);
    return new InvoiceDragHelper.DragParams(
        invoiceAmountBackground,
        invoiceAmountContainer,
        invoiceView,
        draggableContainer,
        show
            ? ScreenUtils.getScreenHeight()
            : offsetFromTop,
        show
            ? offsetFromTop
            : ScreenUtils.getScreenHeight(),
        event,
        createAnimationCallback(show));
  }

  /**
   * The lambda keeps the flag it was made with, so the same callback type serves both the show and
   * the hide direction.
   */
  private PropertyAnimation.EndListener createAnimationCallback(boolean show) {
    return () -> setInvoiceVisible(show);
  }

  private void hideWaitProgress() {
    waitProgressShadow.setVisibility(View.GONE);
    waitProgressBar.setVisibility(View.GONE);
    waitProgressTitle.setVisibility(View.GONE);
    waitProgressMessage.setVisibility(View.GONE);
  }

  private void initBonusView() {
    bonusView = new MenuBonusView(this);
    bonusView.setDisplayMode(MenuBonusView.DisplayMode.UNCREATED_ORDER);
    bonusView.setListener(this);
  }

  private void initPromoView() {
    promoView = new PromoCodeMenuView(this);
    promoView.setListener(this);
  }

  private void setTouchListeners() {
    invoiceAmountContainer.setOnTouchListener(this::onContainerTouch);
    invoiceAmountBackground.setOnTouchListener(this::onAmountBackgroundTouch);
    draggableContainer.setOnTouchListener(this::onDraggableTouch);
  }

  private void initInvoiceView() {
    invoiceView = new RequestAmountView(this);
    invoiceView.setDisplayMode(RequestAmountView.DisplayMode.PAYMENT_SCREEN);
    invoiceView.setListener(this);
    invoiceView.bindDoneButton();
    invoiceView.refresh();

    // The sheet starts hidden; only onInvoiceShow makes these views visible again.
    invoiceAmountBackground.setVisibility(View.GONE);
    invoiceAmountContainer.setVisibility(View.GONE);

    invoiceAmountBackground.setOnClickListener(this::onInvoiceBackgroundClick);
    // setInvoiceVisible sets this flag back to true after every transition.
    invoiceAmountContainer.setInterceptable(true);
  }

  private void initPaymentMethodsView() {
    paymentMethodsView = new PaymentOptionsMenuView(this);
    paymentMethodsView.setListener(this);
  }

  private void findWaitProgressViews() {
    waitProgressShadow = findViewById(R.id.wait_progress_shadow);
    waitProgressBar = findViewById(R.id.wait_progress_transfer_progress);
    waitProgressTitle = findViewById(R.id.wait_progress_transfer_progress_title);
    waitProgressMessage = findViewById(R.id.wait_progress_transfer_progress_msg);
    waitProgressTitle.setText(R.string.work_in_progress_title);
    waitProgressMessage.setText(R.string.work_in_progress_msg);
  }

  private void findViews() {
    topBarView = findViewById(R.id.top_bar_view);

    invoiceAmountBackground = findViewById(R.id.invoice_amnt_background);
    invoiceAmountContainer = findViewById(R.id.invoice_amnt_container);
    draggableContainer = findViewById(R.id.draggable_container);

    // The payment view is created here, inside findViews, so it already exists when onCreate calls
    // showPaymentMethods.
    initPaymentMethodsView();
    initPromoView();
    initBonusView();
  }

  private boolean hasClientEmail() {
    return !TextUtils.isEmpty(ClientInfoManager.getInstance().getEmail());
  }

  private void onTopBarBackClick(View v) {
    onBackPressed();
  }

  /**
   * This is the end state for both directions. Both branches clear transitioning, which is what
   * lets back presses through again.
   */
  private void setInvoiceVisible(boolean isVisible) {
    if (isVisible) {
      invoiceAmountBackground.setAlpha(1f);
      invoiceAmountContainer.setAlpha(1f);
      invoiceView.setAlpha(1f);
      draggableContainer.setAlpha(1f);
      invoiceShown = true;
    } else {
      // Hiding drops focus and removes the invoice view from its container, so the next
      // onInvoiceShow can insert it again with attachView.
      invoiceView.resetFocus();
      clearContainer(invoiceAmountContainer);
      invoiceAmountBackground.setVisibility(View.GONE);
      invoiceAmountContainer.setVisibility(View.GONE);
      draggableContainer.setVisibility(View.GONE);
      invoiceAmountBackground.setAlpha(0f);
      invoiceAmountContainer.setAlpha(0f);
      invoiceView.setAlpha(0f);
      invoiceShown = false;
    }
    transitioning = false;
    invoiceAmountContainer.setInterceptable(true);
  }

  /**
   * Routes one gesture across two targets. ACTION_DOWN goes to the invoice view so taps reach its
   * fields, and is saved. The first ACTION_MOVE replays the saved down event to the draggable
   * container before the move, so a drag starts where the finger first landed. UP or CANCEL goes
   * to both, so each can finish the gesture. For a tap with no movement, the draggable container
   * gets only the UP. Returning true consumes every event.
   */
  private boolean onContainerTouch(View view, MotionEvent event) {
    int action = event.getAction();
    if (action == MotionEvent.ACTION_DOWN) {
      pendingTouchEvent = MotionEvent.obtain(event);
      dispatchToInvoiceContainer(event);
    } else if (action == MotionEvent.ACTION_MOVE) {
      if (pendingTouchEvent != null) {
        dispatchToDraggableContainer(pendingTouchEvent);
        pendingTouchEvent = null;
      }
      dispatchToDraggableContainer(event);
    } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
      dispatchToInvoiceContainer(event);
      dispatchToDraggableContainer(event);
      pendingTouchEvent = null;
    }
    return true;
  }

  /**
   * Touches on the dimmed background go straight to drag handling.
   */
  private boolean onAmountBackgroundTouch(View view, MotionEvent event) {
    dispatchToDraggableContainer(event);
    return true;
  }

  /**
   * Touch drags always build hide parameters, so the end callback they carry sets the sheet to
   * hidden.
   */
  private boolean onDraggableTouch(View view, MotionEvent event) {
    invoiceDragHelper.handleTouch(createDragParams(event, false), this);
    return true;
  }

  private void onInvoiceBackgroundClick(View v) {
    hideInvoice();
  }

  /**
   * Runs the hide end step directly; onInvoiceFadeOut posts it after the same 150 ms that its
   * fades last.
   */
  private void hideInvoiceAfterFade() {
    createAnimationCallback(false).onEnd();
  }

  private void onFundsFillingDone() {
    if (paymentMethodsView != null) {
      paymentMethodsView.refresh();
    }
  }

  @Override
  public void onAmountChanged(double amount) {
    // Nothing to do
  }

  private void onFamilyDone() {
    if (paymentMethodsView != null) {
      paymentMethodsView.refresh();
    }
  }

  @Override
  public void onCodesAvailabilityChanged(boolean hasCodes) {
    // Nothing to do
  }

  /**
   * Runs the show end step directly; onInvoiceFadeIn posts it after its 150 ms fades.
   */
  private void showInvoiceAfterFade() {
    createAnimationCallback(true).onEnd();
  }

  @Override
  public void onBack() {
    // Nothing to do
  }

  @Override
  public void onPaymentOptionsUpdated() {
    // Nothing to do
  }

  @Override
  public void onScrollPositionChanged(boolean atTop, boolean atBottom) {
    // Nothing to do
  }

  @Override
  public void onBonusOpened() {
    showBonusSection();
  }

  @Override
  public void onCodesOpened() {
    showPromoSection();
  }

  public void onInvoiceReset() {
    invoiceView.resetFocus();
  }

  @Override
  public void onChanged() {
    // Nothing to do
  }

  @Override
  public void onAuthorizationPath(String errorText) {
    AddCardActivity.start(this, errorText);
  }

  @Override
  public void onDialogResult(boolean confirmed, boolean authRequired) {
    // Answers every OrderListener dialog in this class (missing email, success and error). Auth
    // comes first; a confirmation re-checks the client and amount; any other answer closes the
    // sheet and clears the amount.
    if (invoiceView != null) {
      if (authRequired) {
        AuthActivity.startWithStartMode(this, false);
      } else if (confirmed) {
        double amount = invoiceView.getValue();
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        // Confirming the dialog applies the same rule as onDone: a client must exist and the
        // amount must be greater than zero.
        if (clientInfo != null && amount > 0) {
          // The client id and amount are read again here rather than reusing a value from onDone,
          // so the current input is what gets sent.
          createInvoice(new CreateInvoiceParam(clientInfo.getId(), amount));
        }
      } else {
        hideInvoice();
        invoiceView.clearAmount();
      }
    }
  }

  @Override
  public void onRefillRequested() {
    FundsFillingActivity.start(this, this::onFundsFillingDone);
  }

  @Override
  public void onFamilyEditRequested() {
    FamilyActivity.launch(this, this::onFamilyDone);
  }

  public void onPaymentMethodsHidden() {
    // Nothing to do
  }

  @Override
  public void onTouchStarted() {
    // Nothing to do
  }

  /**
   * Closes the sheet only when its container is visible, so no hide animation runs while the sheet
   * is already gone.
   */
  public void onBonusHidden() {
    if (invoiceAmountContainer.getVisibility() == View.VISIBLE) {
      hideInvoice();
    }
  }

  @Override
  public void onDone() {
    // Without an email, the dialog is shown and no request is made. With an email, a missing
    // client or an amount of zero or less does nothing and shows no message.
    if (!hasClientEmail()) {
      OrderListener dialog = new OrderListener(OrderListener.ResultType.NO_MAIL_ERROR);
      dialog.setListener(this);
      dialog.show(getSupportFragmentManager(), null, this);
      return;
    }

    double amount = invoiceView.getValue();
    ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
    if (clientInfo != null && amount > 0) {
      CreateInvoiceParam param = new CreateInvoiceParam(clientInfo.getId(), amount);
      createInvoice(param);
    }
  }

  @Override
  public void onInvoiceFadeIn() {
    // Only views that are not yet opaque are animated. The end step is posted after 150 ms, the
    // same as the fade duration, so setInvoiceVisible(true) runs once the fades have finished.
    if (invoiceAmountBackground.getAlpha() < 1) {
      invoiceAmountBackground.animate().alpha(1f).setDuration(150L).start();
    }
    if (invoiceAmountContainer.getAlpha() < 1) {
      invoiceAmountContainer.animate().alpha(1f).setDuration(150L).start();
    }
    if (invoiceView.getAlpha() < 1) {
      invoiceView.animate().alpha(1f).setDuration(150L).start();
    }
    if (draggableContainer.getAlpha() < 1) {
      draggableContainer.animate().alpha(1f).setDuration(150L).start();
    }
    // new Handler() uses the looper of the calling thread, which is the main thread for these UI
    // callbacks.
    new Handler().postDelayed(this::showInvoiceAfterFade, 150);
  }

  @Override
  public void onInvoiceFadeOut() {
    // This mirrors onInvoiceFadeIn: views already at zero alpha are skipped, and the hide step
    // follows 150 ms later.
    if (invoiceAmountBackground.getAlpha() > 0) {
      invoiceAmountBackground.animate().alpha(0f).setDuration(150L).start();
    }
    if (invoiceAmountContainer.getAlpha() > 0) {
      invoiceAmountContainer.animate().alpha(0f).setDuration(150L).start();
    }
    if (invoiceView.getAlpha() > 0) {
      invoiceView.animate().alpha(0f).setDuration(150L).start();
    }
    if (draggableContainer.getAlpha() > 0) {
      draggableContainer.animate().alpha(0f).setDuration(150L).start();
    }
    new Handler().postDelayed(this::hideInvoiceAfterFade, 150);
  }

  public void onInvoiceShow() {
    // The email check runs before any view changes, so without an email the sheet never starts to
    // open and transitioning stays false.
    if (!hasClientEmail()) {
      OrderListener dialog = new OrderListener(OrderListener.ResultType.NO_MAIL_ERROR);
      dialog.setListener(this);
      dialog.show(getSupportFragmentManager(), null, this);
      return;
    }

    // Every part is made visible at zero alpha, so the drag helper can bring them in from
    // invisible. attachView puts back the invoice view that the last hide removed.
    transitioning = true;
    invoiceAmountContainer.setAlpha(0f);
    invoiceAmountContainer.setVisibility(View.VISIBLE);
    invoiceAmountBackground.setAlpha(0f);
    invoiceAmountBackground.setVisibility(View.VISIBLE);
    draggableContainer.setAlpha(0f);
    draggableContainer.setVisibility(View.VISIBLE);
    invoiceView.setAlpha(0f);
    invoiceView.setVisibility(View.VISIBLE);
    attachView(R.id.invoice_amnt_container, invoiceView);
    invoiceDragHelper.show(createDragParams(null, true));
  }

  @Override
  public void onClientChanged() {
    // Changing the client refreshes the crew selection and drops cached requirements, so later
    // orders do not use the previous client's data.
    CrewTypesCache.getInstance().updateSelection();
    RequirementsRepository.getInstance().clearCache();
    RequirementsRepository.getInstance().clearCrewRequirements(null);
  }

  @Override
  public void onTouchEnded() {
    // Nothing to do
  }

  @Override
  public void onOptionsRefreshed() {
    // Nothing to do
  }

  @Override
  public void onLoadStart() {
    // Nothing to do
  }

  @Override
  public void onEntityRefillRequested() {
    // an entity's refill asks for an invoice
    onInvoiceShow();
  }

  @Override
  public void onCommit() {
    // Nothing to do
  }

  @Override
  public void onBackPressed() {
    // Checks run in order: back is ignored during an animation, then it closes an open sheet, then
    // it leaves a bonus or promo section; only on the payment section does it leave the screen.
    if (transitioning) {
      return;
    }
    if (invoiceShown) {
      hideInvoice();
      return;
    }
    if (currentSection != null
        && (currentSection == ScreenSection.BONUS
            || currentSection == ScreenSection.PROMO)) {
      showPaymentMethods();
      // The section is set back to PAYMENT and the title is reset before popView removes the
      // pushed bonus or promo view.
      popView(paymentMethodsView);
    } else {
      super.onBackPressed();
    }
  }

  public void hideInvoice() {
    // Setting transitioning here blocks back presses until the hide animation's callback calls
    // setInvoiceVisible(false).
    transitioning = true;
    invoiceDragHelper.hide(createDragParams(null, false));
  }

  public void showPaymentMethods() {
    // attachView is used here while the bonus and promo sections use pushView. That is why back
    // from those sections returns here.
    attachView(R.id.screen_container, paymentMethodsView);
    currentSection = ScreenSection.PAYMENT;
    setTitleRes(R.string.nav_item_payments_methods);
  }

  private void showBonusSection() {
    pushView(R.id.screen_container, bonusView);
    currentSection = ScreenSection.BONUS;
    setTitleRes(R.string.activity_balance_bonus_title);
  }

  private void showPromoSection() {
    // The promo list is refreshed each time the section opens, not only the first time.
    pushView(R.id.screen_container, promoView);
    promoView.refresh();
    currentSection = ScreenSection.PROMO;
    setTitleRes(R.string.link_to_payment_option_promo_title);
  }

  private void sendBalanceOpenEvent() {
    Bundle bundle = new Bundle();
    AnalyticsManager.getInstance().trackCustomEvent("on_balance_open", bundle);
  }

  private void reportScreenOpened() {
    AnalyticsManager.getInstance().setCurrentScreen(
        this,
        ScreenIds.BALANCE,
        getClass(),
        new Bundle());
  }

  private void createInvoice(CreateInvoiceParam param) {
    // The overlay goes up before subscribing, and both the success and the error path hide it
    // again.
    showWaitProgress();

    // The request runs on the io scheduler, and its result is delivered on the main thread, so the
    // handlers can update views directly.
    Disposable disposable =
        PaymentController.getInstance()
        .createInvoiceSingle(param)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(result -> showPaymentSuccess((Boolean) result),
            ex -> showPaymentError((Throwable) ex));
    disposables.add(disposable);
  }

  private void showPaymentSuccess(Boolean success) {
    hideWaitProgress();
    // A null or false result shows the error dialog, the same as a thrown error; only an explicit
    // true counts as success.
    OrderListener dialog = new OrderListener(Boolean.TRUE.equals(success)
        ? OrderListener.ResultType.REQUEST_SUCCESS
        : OrderListener.ResultType.REQUEST_ERROR);
    dialog.setListener(this);
    dialog.show(getSupportFragmentManager(), null, this);
  }

  private void showPaymentError(Throwable ex) {
    hideWaitProgress();
    OrderListener dialog = new OrderListener(OrderListener.ResultType.REQUEST_ERROR);
    dialog.setListener(this);
    dialog.show(getSupportFragmentManager(), null, this);
    // The exception is logged after the dialog has been shown to the user.
    Logger2.getInstance().logException(ex);
  }

  private void setTitleRes(int resMsg) {
    // updateViews is called after setTitle so the top bar shows the new title.
    topBarView.setTitle(getString(resMsg));
    topBarView.updateViews();
  }

  private void showWaitProgress() {
    waitProgressShadow.setVisibility(View.VISIBLE);
    waitProgressBar.setVisibility(View.VISIBLE);
    waitProgressTitle.setVisibility(View.VISIBLE);
    waitProgressMessage.setVisibility(View.VISIBLE);
  }

  /**
   * Opens the screen with a plain intent and no extras.
   */
  public static void start(Context context) {
    Intent intent = new Intent(context, PaymentOptionsActivity.class);
    context.startActivity(intent);
  }

  /**
   * The section that is showing, read by onBackPressed to choose between returning to payment
   * methods and closing the screen.
   */
  private enum ScreenSection {
    PAYMENT,
    PROMO,
    BONUS
  }
}
