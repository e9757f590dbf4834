/*
 * Shows the departure address from OrderProvider with entrance, apartment and comment inputs,
 * fills them from that address each time content is shown, and writes trimmed values back through
 * saveInputs. The provider's entrance and apartment flags decide which inputs are visible and
 * which values are stored. When AppSettings.isEntranceFieldTypeTwo() holds and the entrance input
 * is empty, the back and keyboard-done paths ask the listener whether to insist. If it does, a
 * dialog opens whose buttons either refocus the entrance field after a delay or clear the stored
 * entrance. The comment watcher and editor action listener are built once in initViews but are
 * only registered while the view is attached to a window.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.order.OrderProvider;

import app.format.NumberUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import analytics.AnalyticsManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;

import dialogs.ConfirmDialog;

import base.BaseView;
import views.CommentInputFilter;

/**
 * Edits entrance, apartment and comment of the departure address held in OrderProvider; values are
 * written back on done, and on detach.
 */
public class EntranceCommentView extends BaseView implements CompoundNumericTextView.ActionListener {

  private CompoundSimpleTextView addressView;
  private CompoundNumericTextView entranceView;
  private CompoundNumericTextView apartmentView;
  private TextInputEditText commentInput;
  private TextInputLayout commentLayout;
  private ImageView clearCommentButton;
  private EntranceCommentListener listener;
  /**
   * When false, onDoneAction and clearEntrance still save or clear the values but skip
   * onEntranceFinished; starts as true.
   */
  private boolean canSendFinishViewEvent = true;
  /**
   * Both listeners are kept as fields so that onDetachedFromWindow can remove the exact instances
   * that onAttachedToWindow added.
   */
  private TextWatcher commentWatcher;
  private TextView.OnEditorActionListener commentEditorActionListener;

  public EntranceCommentView(Context context) {
    super(context);
    // Inflation and view lookup happen here, so every field that later methods use is set before
    // any callback can fire.
    initViews();
  }

  /**
   * Reloads every input from the provider's current departure address each time content is shown,
   * so any unsaved text in the inputs is replaced. setupActions runs last and resets the IME
   * actions on all three inputs.
   */
  @Override
  protected void onShowContent() {
    updateAddress();
    updateEntranceView();
    updateApartmentView();
    loadComment();
    updateVisibility();
    setupActions();
  }

  /**
   * Consumes the press by returning true whenever the view is shown, isEntranceFieldTypeTwo holds
   * and the entrance is empty, even when the listener does not ask for the entrance and nothing
   * else happens. Otherwise it saves and may send onEntranceFinished, then returns whether the
   * view is still attached; if the listener detached the view in that callback, the press is
   * reported as not consumed.
   */
  public boolean onBackPressed() {
    if (app.orders.AppSettings.isEntranceFieldTypeTwo()
      && TextUtils.isEmpty(entranceView.getContent())
      && isShown()) {
      if (listener != null && listener.shouldAskEntrance()) {
        showEntranceRequiredDialog();
        hideKeyboard(entranceView);
      }
      return true;
    } else {
      onDoneAction();
    }
    return isAttachedToWindow();
  }

  private void addCommentWatcher() {
    commentInput.addTextChangedListener(commentWatcher);
  }

  private void setFocusListeners() {
    // When the comment gains focus, the cursor is moved to the end of the existing text.
    commentInput.setOnFocusChangeListener((view, hasFocus) -> onCommentFocusChanged(view, hasFocus));

    entranceView.getEditableView().setOnFocusChangeListener(
      (view, hasFocus) -> onEntranceFocusChanged(view, hasFocus)
    );
  }

  /**
   * Called by the dialog's positive button. The no-argument Handler binds to the calling thread's
   * Looper, so this must run on a thread that has one, such as the main thread where dialog clicks
   * arrive. The focus work is posted to run after the current message.
   */
  public void onEntranceMissingRetry() {
    Handler handler = new Handler();
    handler.post(() -> focusEntranceDelayed());
  }

  /**
   * Receives done actions from the entrance and apartment inputs and from the comment. It does
   * nothing while hidden or when there is no departure address, so the finish event is sent only
   * after a save was attempted.
   */
  @Override
  public void onDoneAction() {
    if (isShown() && OrderProvider.getInstance().getDepartureAddress() != null) {
      saveInputs();
      if (listener != null && canSendFinishViewEvent) {
        listener.onEntranceFinished();
      }
    }
  }

  private void removeCommentWatcher() {
    commentInput.removeTextChangedListener(commentWatcher);
  }

  /**
   * Negative dialog button. It clears only the stored entrance, not the input, and unlike
   * onDoneAction it notifies the listener without checking isShown or whether an address exists.
   */
  public void clearEntrance() {
    AddressBeforeCreating address = OrderProvider.getInstance().getDepartureAddress();
    if (address != null) {
      address.setEntranceNumber(null);
    }
    if (listener != null && canSendFinishViewEvent) {
      listener.onEntranceFinished();
    }
  }

  /**
   * Runs only while the view is shown and a departure address exists. Each input is trimmed, and a
   * null text stays null.
   */
  private void saveInputs() {
    if (isShown()) {
      AddressBeforeCreating address = OrderProvider.getInstance().getDepartureAddress();
      if (address != null) {
        String entrance;
        if (entranceView.getContent() != null) {
          entrance = entranceView.getContent().trim();
        } else {
          entrance = null;
        }

        String apartment;
        if (apartmentView.getContent() != null) {
          apartment = apartmentView.getContent().trim();
        } else {
          apartment = null;
        }

        String comment;
        if (commentInput.getText() != null) {
          comment = commentInput.getText().toString().trim();
        } else {
          comment = null;
        }
        // The trimmed entrance is stored only when the entrance field is enabled and
        // NumberUtils.parseNumber does not return -1 for it; otherwise it is cleared to null. For
        // example, " 12 " is trimmed to "12" before the check.
        if (NumberUtils.parseNumber(entrance) == -1 || !OrderProvider.getInstance().isEntranceFieldTypeTwoEnabled()) {
          address.setEntranceNumber(null);
        } else {
          address.setEntranceNumber(entrance);
        }
        // Same rule for the apartment, gated on the apartment field flag.
        if (NumberUtils.parseNumber(apartment) == -1 || !OrderProvider.getInstance().isApartmentFieldEnabled()) {
          address.setApartmentNumber(null);
        } else {
          address.setApartmentNumber(apartment);
        }
        // The comment is written only when at least one field is enabled, the same condition that
        // makes the comment layout visible in updateVisibility. Otherwise the stored comment is
        // left unchanged. An emptied input stores "" rather than null.
        if (OrderProvider.getInstance().isEntranceFieldTypeTwoEnabled()
          || OrderProvider.getInstance().isApartmentFieldEnabled()) {
          address.setComment(comment);
        }
      }
    }
  }

  private void initViews() {
    // Attaching to this view makes the layout's children its own, so the findViewById calls that
    // follow can find them.
    LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_entrance, this, true);
    setupAddressView();
    setupInputs();
    setupClearButton();
    // Must come after setupInputs, which assigns commentInput.
    setupCommentFilters();
    setFocusListeners();
    // The watcher is only created here; it starts receiving text changes in onAttachedToWindow.
    commentWatcher = getWatcher();
    commentEditorActionListener = getActionListener();
  }

  private void setupAddressView() {
    addressView = findViewById(R.id.address_view);
    addressView.setDisplayMode(CompoundSimpleTextView.DisplayMode.COMBO_ADDR);
    addressView.setWorkMode(MenuComboAddressesView.WorkMode.USUAL);
    addressView.setAddressType(AddressPresentationView.AddressType.DEPARTURE);
    addressView.setInteractable(true);
    addressView.refresh();
    addressView.setOnClickListener(view -> onAddressClicked(view));
  }

  private void setupInputs() {
    commentLayout = findViewById(R.id.order_comment_layout);
    commentInput = findViewById(R.id.order_comment);
    commentInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
    commentInput.setRawInputType(InputType.TYPE_CLASS_TEXT);
    clearCommentButton = findViewById(R.id.clear_comment);
    entranceView = findViewById(R.id.entrance_view);
    entranceView.setDisplayType(CompoundNumericTextView.DisplayType.ENTRANCE);
    // Registers this view for the inputs' ActionListener callbacks, which route to onDoneAction.
    entranceView.setListener(this);
    entranceView.setNumericInput();
    apartmentView = findViewById(R.id.apartment_view);
    apartmentView.setDisplayType(CompoundNumericTextView.DisplayType.APARTMENT);
    apartmentView.setListener(this);
    apartmentView.setNumericInput();
  }

  private void onCommentFocusChanged(View view, boolean hasFocus) {
    if (hasFocus && commentInput.getText() != null) {
      commentInput.setSelection(commentInput.getText().length());
    }
  }

  /**
   * Tracks an edit event when focus is gained. On focus loss it tracks a fill or a remove event,
   * depending on whether the entrance text is empty.
   */
  private void onEntranceFocusChanged(View view, boolean focused) {
    if (focused) {
      AnalyticsManager.getInstance().trackCustomEvent("on_entrance_edit", new Bundle());
    } else {
      if (!entranceView.getContent().isEmpty()) {
        AnalyticsManager.getInstance().trackCustomEvent("on_entrance_fill", new Bundle());
      } else {
        AnalyticsManager.getInstance().trackCustomEvent("on_entrance_remove", new Bundle());
      }
    }
  }

  /**
   * Follows the same entrance check as onBackPressed but without the isShown test. Returning false
   * leaves the action unconsumed, so the TextView's own handling of the done action still runs.
   */
  private boolean onCommentEditorAction(
    TextView textView,
    int imeAction,
    KeyEvent keyEvent
  ) {
    if (imeAction == EditorInfo.IME_ACTION_DONE) {
      if (app.orders.AppSettings.isEntranceFieldTypeTwo()
        && TextUtils.isEmpty(entranceView.getContent())) {
        if (listener != null && listener.shouldAskEntrance()) {
          showEntranceRequiredDialog();
          hideKeyboard(entranceView);
        }
      } else {
        onDoneAction();
      }
    }
    return false;
  }

  private void onAddressClicked(View view) {
    if (listener != null) {
      listener.onAddressClick();
    }
  }

  private void focusEntrance() {
    entranceView.requestFocus();
    showKeyboard();
  }

  /**
   * The listener hears onEntranceInputRequested at once; focus and the keyboard follow 750 ms
   * later through the entrance view's message queue.
   */
  private void focusEntranceDelayed() {
    if (listener != null) {
      listener.onEntranceInputRequested();
    }
    entranceView.postDelayed(
      () -> {
        focusEntrance();
      },
      750L
    );
  }

  /**
   * Same steps as focusEntrance, used by the posted path in focusEntranceDeferred.
   */
  private void focusEntranceNow() {
    entranceView.requestFocus();
    showKeyboard();
  }

  private void onClearCommentClick(View view) {
    // A null text leaves the input empty; while attached, the watcher then hides the clear button.
    commentInput.setText(null);
  }

  private TextView.OnEditorActionListener getActionListener() {
    return (textView, imeAction, keyEvent) -> onCommentEditorAction(
      textView,
      imeAction,
      keyEvent
    );
  }

  private TextWatcher getWatcher() {
    return new TextWatcher() {
      @Override
      public void beforeTextChanged(
        CharSequence text,
        int start,
        int before,
        int count
      ) { }

      @Override
      public void onTextChanged(CharSequence text, int start, int before, int count) {
        // Shows the clear button only for non-empty text.
        if (text != null && !text.toString().isEmpty()) {
          clearCommentButton.setVisibility(View.VISIBLE);
        } else {
          clearCommentButton.setVisibility(View.GONE);
        }
      }

      @Override
      public void afterTextChanged(Editable editable) { }
    };
  }

  private void clearEditorActionListener() {
    commentInput.setOnEditorActionListener(null);
  }

  /**
   * When the apartment field is disabled it is not refreshed; updateVisibility hides it instead.
   */
  private void updateApartmentView() {
    if (OrderProvider.getInstance().isApartmentFieldEnabled()) {
      apartmentView.refresh();
    }
  }

  private void setupClearButton() {
    clearCommentButton.setOnClickListener(view -> onClearCommentClick(view));
  }

  /**
   * The clear button is set here directly, because the watcher that normally toggles it is only
   * registered while the view is attached. Without an address, both the text and the button are
   * reset.
   */
  private void loadComment() {
    AddressBeforeCreating address = OrderProvider.getInstance().getDepartureAddress();
    if (address != null) {
      commentInput.setText(address.getComment());
      clearCommentButton.setVisibility(
        !TextUtils.isEmpty(address.getComment()) ? View.VISIBLE : View.GONE
      );
    } else {
      commentInput.setText(null);
      clearCommentButton.setVisibility(View.GONE);
    }
    commentLayout.setHint(R.string.order_comment_hint);
  }

  private void setEditorActionListener() {
    commentInput.setOnEditorActionListener(commentEditorActionListener);
  }

  private void updateEntranceView() {
    if (OrderProvider.getInstance().isEntranceFieldTypeTwoEnabled()) {
      entranceView.refresh();
    }
  }

  /**
   * Appending to the current filters instead of replacing them keeps any filters already set on
   * the input, such as a length limit from the layout.
   */
  private void setupCommentFilters() {
    //добавляем к существующим фильтрам фильтр комментария
    List<InputFilter> filters = new ArrayList<>(
      Arrays.asList(commentInput.getFilters())
    );
    filters.add(new CommentInputFilter());

    InputFilter[] inputFilters = new InputFilter[filters.size()];
    filters.toArray(inputFilters);
    commentInput.setFilters(inputFilters);
  }

  /**
   * Entrance and apartment advance with NEXT, and the comment ends with DONE, which triggers
   * onCommentEditorAction.
   */
  private void setupActions() {
    entranceView.setAction(EditorInfo.IME_ACTION_NEXT);
    apartmentView.setAction(EditorInfo.IME_ACTION_NEXT);
    commentInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
  }

  /**
   * Each input is hidden with GONE, so it takes no space. The comment layout stays visible when
   * either numeric field is enabled.
   */
  private void updateVisibility() {
    OrderProvider session = OrderProvider.getInstance();
    entranceView.setVisibility(session.isEntranceFieldTypeTwoEnabled() ? View.VISIBLE : View.GONE);
    apartmentView.setVisibility(
      session.isApartmentFieldEnabled() ? View.VISIBLE : View.GONE
    );

    commentLayout.setVisibility(
      session.isEntranceFieldTypeTwoEnabled() || session.isApartmentFieldEnabled() ?
        View.VISIBLE :
        View.GONE
    );
  }

  /**
   * Returns false only when isEntranceFieldTypeTwo holds, the entrance is empty and the listener
   * asks for it. Unlike onBackPressed, it neither checks isShown nor opens the dialog.
   */
  public boolean canLeave() {
    if (app.orders.AppSettings.isEntranceFieldTypeTwo()
      && TextUtils.isEmpty(entranceView.getContent())) {
      if (listener != null && listener.shouldAskEntrance())
        return false;
    }

    return true;
  }

  /**
   * Requires the view's context to be an AppCompatActivity, or the cast fails. The dialog cannot
   * be cancelled, so the user must either retry entry (onEntranceMissingRetry) or drop the
   * entrance (clearEntrance).
   */
  public void showEntranceRequiredDialog() {
    new ConfirmDialog.Builder((AppCompatActivity) (getContext())).setTitle(R.string.dialog_alert_title).setMessage(R.string.address_editable_entrance_required_dialog_msg).setPositiveButton(R.string.enter_entrance_msg, this::onEntranceMissingRetry).setNegativeButton(R.string.app_error_dialog_btn, this::clearEntrance).setCancelable(false).show(null);
  }

  /**
   * Posting to the entrance view delays focus and the keyboard until after the current message,
   * with no fixed wait.
   */
  public void focusEntranceDeferred() {
    entranceView.post(() -> {
      focusEntranceNow();
    });
  }

  /**
   * With no departure address, the address view keeps whatever it showed before.
   */
  public void updateAddress() {
    AddressBeforeCreating address = OrderProvider.getInstance().getDepartureAddress();
    if (address != null) {
      addressView.setInitialAddress(address);
      addressView.refresh();
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    addCommentWatcher();
    setEditorActionListener();
  }

  /**
   * Inputs are saved first, while the views still hold the typed text, and only then are the
   * listeners removed.
   */
  @Override
  protected void onDetachedFromWindow() {
    saveInputs();
    removeCommentWatcher();
    clearEditorActionListener();
    super.onDetachedFromWindow();
  }

  public void setCanSendFinishViewEvent(boolean canSendFinishViewEvent) {
    this.canSendFinishViewEvent = canSendFinishViewEvent;
  }

  public void setListener(EntranceCommentListener listener) {
    this.listener = listener;
  }

  /**
   * shouldAskEntrance decides whether an empty entrance blocks leaving. onEntranceFinished follows
   * a save or a clear, and onEntranceInputRequested comes just before the delayed refocus.
   */
  public interface EntranceCommentListener {

    void onEntranceFinished();

    boolean shouldAskEntrance();

    void onAddressClick();

    void onEntranceInputRequested();
  }
}
