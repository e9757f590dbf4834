/*
 * Shows the acceleration options for the active order and lets the user pick one before
 * confirming. It loads the crew type's requirements and derives a layout type from them. A boolean
 * list is shown in a RecyclerView; a single numeric value gets a stepper with an editable field; a
 * single numeric list value gets a row that opens a picker dialog. Edits go into a copy of the
 * first requirement or into the repository's requirement list, while saved choices are parsed as
 * JSON from the order key. The footer button shows the price and takes two presses: one applies
 * the pending change, the next finishes the acceleration. loadOnce (through isNumericAttr) must
 * set the layout type before onAttachedToWindow binds the views; until then nothing is bound.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import app.order.OrderProvider;
import app.orders.AppSettings;

import app.format.AmountFormatter;
import app.format.DecimalFormats;
import app.format.HtmlUtils;
import app.format.LocaleUtils;
import app.format.NumberUtils;
import app.format.ScreenUtils;

import io.reactivex.disposables.Disposable;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.orders2.PaymentController;

import app.attributes.AttributeListView;
import app.logging.Logger2;
import requirements.RequirementsRepository;
import app.tracking.CrewTypesCache;

import dialogs.AttributeListDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.view.adapters.RequirementAdapter;
import ru.zenrenix.taxophone.view.adapters.RequirementsAdapter;
import ru.zenrenix.taxophone.view.view.special_transport_attrs.AccelerationAttrNumber;

import clientinfo.ClientInfoManager;

import widgets.AmountTextWatcher;
import base.BaseView;
import inputs.DecimalInputFilter;
import inputs.IntegerInputFilter;

/**
 * Also serves as the AttributeListDialog listener, so the picker's choice comes back through
 * onValueSelected.
 */
public class OrderAccelerationsView extends BaseView implements AttributeListDialog.AttributeListDialogListener {
    /**
     * Normalized input uses this as its decimal separator before NumberUtils parses it.
     */
    private static final String VALUE_SEPARATOR = ".";
    private static final String REGEX_SPACE = "[\\s]";
    private static final String REGEX_COMMA = "[,]";
    /**
     * Captures the first run of digits, with any non-digits allowed before it, so the lowercased
     * name "boost 15 min" yields group 1 = "15".
     */
    private static final String REGEX_FIRST_INT_GROUP = "^(?:\\D+)?(\\d+).*$";
    /**
     * Text written into the number field when the user clears it.
     */
    private static final String ZERO_INTEGER = "0";

    /**
     * Only stored and returned by this view; setDisplayState does not change any visibility
     * itself.
     */
    public enum DisplayState {
        VISIBLE, HIDDEN
    }

    private AccelerationListener accelerationListener;
    private TextView accelerationTextView;
    private RecyclerView accelerationsRecycler;
    private FrameLayout attrsContainer;
    private FooterButtonView footerButton;
    private View minusBtn, addBtn, singleAttrView;
    private EditText accelerationNumber;
    private TextView attrNameView, attrValueView;
    private boolean listenOrderState;
    /**
     * Guards loadOnce so that requirements are fetched and cached a single time; reloadSavedValues
     * clears it to force a reload.
     */
    private boolean loaded;

    /**
     * Disposed by cancelPendingRequest, if still active, before the list dialog opens.
     */
    private Disposable pendingTask;
    /**
     * Array parsed from the order key; each element is an object with an "id" and either a
     * "bool_value" or a "num_value".
     */
    private JsonArray savedValues;
    private RequirementsAdapter adapter;

    private DisplayState displayState = DisplayState.HIDDEN;

    /**
     * Set just before the watcher replaces the text with its grouped form, so the nested
     * onTextChanged triggered by that setText returns at once and clears the flag.
     */
    private boolean reformatting;
    /**
     * Marks that afterTextChanged has just put "0" into an empty field; while it is set, that pass
     * does not commit a value.
     */
    private boolean resettingText;

    /**
     * Lower bound for committing: commitValueIfValid saves a value only when it is at or above
     * this.
     */
    private static final double accOff = 0;
    /**
     * Step used when a requirement name holds no number, and the floor returned by
     * getLastAccelerationValue.
     */
    private static final double ACCELERATION_FLAG_VALUE_ON = 1;

    /**
     * True once the user has changed a value and not yet confirmed it. The footer then shows the
     * apply message, and the next footer press finishes the acceleration instead of asking the
     * listener. Cleared on attach, on detach and in onApplyDone.
     */
    private boolean applyPending;
    /**
     * Gates the list dialog and boolean item clicks; setCanAccelerate mirrors it into the enabled
     * state and alpha of the controls.
     */
    private boolean canAccelerate = true;
    /**
     * Set in finishAcceleration only when a listener is registered; cleared by resetAccelerating.
     */
    private boolean accelerating;
    /**
     * -1 until a value is applied. applyCurrentValues (NUMBER) and setAcceleration (BOOLEAN)
     * update it, and commitValueIfValid compares against it to skip unchanged values.
     */
    private double lastAcceleration = -1;

    /**
     * Field instances shared across bind calls; bindValueText changes decimalFormatter's minimum
     * fraction digits, and later uses see that change.
     */
    private final DecimalFormat integerFormatter = DecimalFormats.getIntegerFormat();
    private final DecimalFormat decimalFormatter = DecimalFormats.getDecimalFormat();

    /* Data */
    private List<Requirement> requirements;
    /**
     * Copy of the first requirement. Stepper, text and dialog edits land here first, and
     * applyCurrentValues then writes them into the repository entry with the same requirement id.
     */
    private Requirement singleAccelerationAttr;

    private final Pattern firstIntegerRegexp = java.util.regex.Pattern.compile(REGEX_FIRST_INT_GROUP);
    /**
     * Null until updateAttrType finds a supported type; while it is null, bindAttrsByType binds
     * nothing.
     */
    private AttrType attrTypeToBind;

    /**
     * Inflates the layout and wires the fixed views at construction; requirement-specific controls
     * are bound later on attach.
     */
    public OrderAccelerationsView(Context context) {
        super(context);
        initView();
    }

    /**
     * Binds controls for attrTypeToBind, then enables input and refreshes the footer when the
     * provider reports acceleration enabled.
     */
    @Override
    public void onInitContent() {
        bindAttrsByType();

        if (OrderProvider.getInstance().isAccelerationEnabled()) {
            enableAcceleration();
        }
    }

    /**
     * Has side effects: when nothing is loaded yet it runs loadOnce, then it refreshes the type
     * and the footer. It returns true only for NUMBER or NUM_LIST, so a null type or BOOLEAN gives
     * false.
     */
    public boolean isNumericAttr() {
        if (requirements == null && singleAccelerationAttr == null)
            loadOnce();

        updateAttrType();
        updateAcceptButton();

        return attrTypeToBind == AttrType.NUM_LIST || attrTypeToBind == AttrType.NUMBER;
    }

    /**
     * With a pending change the footer shows only the apply message. Otherwise it shows the order
     * total minus bonuses, with the undiscounted total beside it. Example: total 500, bonus 120,
     * client max 100. When the order is paid, the bonus used is min(120, 100) = 100, giving 400;
     * otherwise all 120 is taken, giving 380. "500" becomes the without-discount price, each
     * prefixed "~" when the estimate isn't final.
     */
    public void updateAcceptButton() {
        if (applyPending) {
            footerButton.setText(R.string.accelearation_button_applay_msg);
            return;
        }

        PaymentController paymentController = PaymentController.getInstance();

        PaymentOptions paymentOptions = paymentController.getPaymentOptions();
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();

        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();

        // Missing payment options, client info or active order leave the footer with whatever
        // label it had.
        if (paymentOptions == null || clientInfo == null || order == null) {
            return;
        }

        CrewType crewType = CrewTypesCache.getInstance().findCrewType(order.getCrewGroupId());

        boolean isRunning = paymentController.hasOrderPaid();
        double bonusSum = paymentOptions.getBonusSum();
        double maxBonusSum = clientInfo.getBonusMax();

        // A negative total is shown as 0, and each bonus subtraction is clamped to 0 the same way.
        double orderSum = Math.max(getCurrentOrderAmnt(), 0.0);

        // The "~" prefix marks an approximate price whenever the crew type, or the app settings
        // when no crew type is found, says the estimate isn't final.
        String approx = isEstimateFinal(crewType)
                ? ""
                : "~";

        String withoutDiscountSum = String.format("%1$s%2$s", approx, paymentController.formatTotal(orderSum));

        if (bonusSum > 0) {
            String finalSum;
            if (isRunning) {
                double usedBonus = Math.min(bonusSum, maxBonusSum);
                orderSum = Math.max(orderSum - usedBonus, 0.0);
                finalSum = String.format("%1$s%2$s", approx, paymentController.formatTotal(orderSum));

                if (OrderProvider.getInstance().isAccelerationEnabled()){
                    footerButton.setLabel(finalSum, R.string.user_photo_select_dialog_negative, FooterButtonView.LineType.DOUBLE_WORD);
                }

            } else {
                orderSum = Math.max(orderSum - bonusSum, 0.0);
                finalSum = String.format("%1$s%2$s", approx, paymentController.formatTotal(orderSum));

                if (OrderProvider.getInstance().isAccelerationEnabled()){
                    footerButton.setLabel(finalSum, R.string.user_photo_select_dialog_negative, FooterButtonView.LineType.DOUBLE_WORD);
                }
            }

            footerButton.setWithoutDiscountPrice(withoutDiscountSum);
        } else {
            // Without bonuses, the price label appears only while acceleration is enabled;
            // otherwise the footer shows the plain default text.
            if (OrderProvider.getInstance().isAccelerationEnabled()) {
                footerButton.setLabel(withoutDiscountSum, R.string.user_photo_select_dialog_negative, FooterButtonView.LineType.DOUBLE_WORD);
                footerButton.setWithoutDiscountPrice(null);
            }else {
                footerButton.setWithoutDiscountPrice(null);
                footerButton.setText(getContext().getString(R.string.user_photo_select_dialog_negative));
            }
        }
    }

    /**
     * Re-enables every bound control and recomputes the footer label.
     */
    public void enableAcceleration() {
        setCanAccelerate(true);
        updateAcceptButton();
    }

    /**
     * Moves newView into parent. It is first detached from any current parent because
     * ViewGroup.addView throws IllegalStateException for a child that already has one. Removing it
     * from parent before adding keeps a single instance in the container when the same view is
     * bound again.
     */
    protected void replaceAttrView(ViewGroup parent, View newView) {
        ViewParent oldParent = newView.getParent();

        if (oldParent instanceof ViewGroup) {
            ViewGroup oldParentGr = (ViewGroup) oldParent;
            oldParentGr.removeView(newView);
        }

        parent.removeView(newView);
        parent.addView(newView);
        parent.requestLayout();
        parent.invalidate();
    }

    public void resetAccelerating() {
        accelerating = false;
    }

    /**
     * The crew type comes from the active order's group id when that id is positive and found in
     * the cache. Otherwise the cache's selected crew type is used, possibly null, and is passed on
     * to the repository.
     */
    public List<Requirement> getAccelerationsList() {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();

        CrewType currentCrewType = null;

        if (order != null) {
            int crewGroupId = order.getCrewGroupId();

            if (crewGroupId > 0)
                currentCrewType = CrewTypesCache.getInstance().findCrewType(crewGroupId);
        }

        if (currentCrewType == null) {
            currentCrewType = CrewTypesCache.getInstance().getSelectedCrewType();
        }

        return RequirementsRepository.getInstance().loadCrewRequirements(currentCrewType);
    }

    public DisplayState getDisplayState() {
        return displayState;
    }

    /**
     * Never below ACCELERATION_FLAG_VALUE_ON: an unset -1 gives 1, and an applied 15 gives 15.
     */
    public double getLastAccelerationValue() {
        return Math.max(lastAcceleration, ACCELERATION_FLAG_VALUE_ON);
    }

    /**
     * The order matters. It first fetches requirements and the single copy, then caches copies in
     * the repository for the boolean paths to edit, then derives the type that
     * restoreValuesFromJson branches on. It runs only once until reloadSavedValues clears loaded.
     */
    public void loadOnce() {
        if (!loaded) {
            loaded = true;
            loadRequirements();
            saveRequirements();
            updateAttrType();
            restoreValuesFromJson();
        }
    }

    public boolean isAccelerating() {
        return accelerating;
    }

    /**
     * Binding happens here, so the controls exist before the saved values are re-read from the
     * current order key and pushed into them.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        onInitContent();
        applyPending = false;

        restoreSavedValues();
        restoreValuesFromJson();
    }

    /**
     * Hides the keyboard for the number field, when one was bound, before the view leaves the
     * window.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (accelerationNumber != null)
            hideKeyboard(accelerationNumber);

        applyPending = false;
        super.onDetachedFromWindow();
    }

    public boolean isListeningOrderState() {
        return listenOrderState;
    }

    public void setAccelerationCompletedListener(AccelerationListener listener) {
        accelerationListener = listener;
    }

    /**
     * Disabled controls drop to 0.45 alpha. Each control is null-checked because only those of the
     * bound layout type exist. The recycler is only dimmed; setAcceleration checks canAccelerate
     * itself.
     */
    public void setCanAccelerate(boolean value) {
        canAccelerate = value;

        float alpha = value
                ? 1.0f
                : 0.45f;

        if (accelerationNumber != null) {
            accelerationNumber.setEnabled(value);
            accelerationNumber.setAlpha(alpha);
        }

        if (minusBtn != null) {
            minusBtn.setEnabled(value);
            minusBtn.setClickable(value);
            minusBtn.setAlpha(alpha);
        }

        if (addBtn != null) {
            addBtn.setEnabled(value);
            addBtn.setClickable(value);
            addBtn.setAlpha(alpha);
        }

        if (singleAttrView != null) {
            singleAttrView.setEnabled(value);
            singleAttrView.setClickable(value);
            singleAttrView.setAlpha(alpha);
        }

        if (accelerationsRecycler != null) {
            accelerationsRecycler.setAlpha(alpha);
        }
    }

    public void setDisplayState(DisplayState state) {
        this.displayState = state;
    }

    public void setListenOrderStateUpdate(boolean value) {
        listenOrderState = value;
    }

    /**
     * Called once the apply has been handled, so the footer leaves the apply message and shows the
     * price again.
     */
    public void onApplyDone() {
        applyPending = false;
        updateAcceptButton();
    }

    /**
     * Logs the failure and reports it to the listener using a fixed string resource.
     */
    public void onAccelerateError(Throwable throwable) {
        Logger2.getInstance().logException(throwable);
        if (accelerationListener != null) {
            accelerationListener.onError(R.string.dialog_about_unable_to_cancel_order_title);
        }
    }

    /**
     * Re-reads the order key, then clears loaded so that loadOnce fetches requirements again and
     * reapplies the parsed values.
     */
    public void reloadSavedValues() {
        loaded = false;
        restoreSavedValues();
        loadOnce();
    }

    public void enableFooterButton() {
        if (footerButton != null) {
            footerButton.setEnabled(true);
        }
    }

    /**
     * Applies the edited value only when it differs from lastAcceleration and is not negative.
     * Example: with lastAcceleration 15, an integer value of 15 is skipped, while 20 is applied.
     * Types other than NUMBER and NUM_LIST return without saving. singleAccelerationAttr must be
     * non-null here.
     */
    private void commitValueIfValid() {
        Requirement.Value attrValue = singleAccelerationAttr.getValue();

        if (attrValue == null) {
            return;
        }

        boolean shouldSave;

        if (attrTypeToBind == AttrType.NUMBER) {
            if (attrValue.isDecimalValue()) {
                double val = attrValue.getDecimalValue();

                shouldSave = val != lastAcceleration && val >= accOff;
            } else {
                long val = attrValue.getNumberValue();

                // The integer comparison casts lastAcceleration to long, so -1 before the first
                // apply compares as -1.
                shouldSave = val != (long) lastAcceleration && val >= accOff;
            }
        } else if (attrTypeToBind == AttrType.NUM_LIST) {
            double val = attrValue.getDecimalValue();
            // Whole list values are compared exactly. Fractional ones are compared after
            // truncating both sides, so 2.5 against a last value of 2.0 gives 2 == 2 and is not
            // saved.
            if (val - (int) val == 0) {
                shouldSave = val != lastAcceleration && val >= accOff;
            } else {
                shouldSave = (long) val != (long) lastAcceleration && val >= accOff;
            }
        } else {
            return;
        }

        if (shouldSave) {
            applyCurrentValues();
        }
    }

    /**
     * Writes the value into the field via its float string form. When the locale separator isn't
     * "." and the string lacks it, "." is swapped for that separator and zeros may be appended.
     * Example: "1.5" with "," gives "1,5"; separatorPos is 1 and fracLen is 3, so repeatCount is 3
     * - 1 = 2 and the result is "1,500".
     */
    private void setEditTextFromValue(
            Requirement attr,
            EditText et,
            String decimalSeparator) {

        Requirement.Value attrValue = attr.getValue();

        if (attrValue != null) {
            if (attrValue.isDecimalValue()) {
                String doubleVal = String.valueOf((float) attrValue.getDecimalValue());

                if (!TextUtils.isEmpty(doubleVal)
                        && !doubleVal.contains(decimalSeparator)
                        && !decimalSeparator.equalsIgnoreCase(VALUE_SEPARATOR)) {
                    doubleVal = doubleVal.replaceAll("[.]", decimalSeparator);

                    int separatorPos = doubleVal.indexOf(decimalSeparator);

                    int valueAfterSeparator = doubleVal.substring(separatorPos + 1).length();
                    int repeatCount = attrValue.getTypeNumFracLen();

                    if (valueAfterSeparator < attrValue.getTypeNumFracLen()) {
                        repeatCount -= separatorPos;
                        String toRepeat = "0";
                        doubleVal += HtmlUtils.repeatChars(toRepeat, repeatCount);
                    }
                }

                et.setText(doubleVal);
            } else {
                String integerVal = String.valueOf(attrValue.getNumberValue());

                et.setText(integerVal);
            }
        }
    }

    /**
     * Renders a value as display text, with grouping when the locale doesn't use the custom
     * format. The outer branch tests attr's value, but the decimal or integer choice inside reads
     * singleAccelerationAttr's value. Null values or a null text view leave the text untouched.
     */
    private void bindValueText(TextView text, Requirement attr) {
        Requirement.Value attrValue = attr.getValue();

        if (attrValue == null || text == null) {
            return;
        }

        String valueString;
        String valueWithGrouping;

        if (attrValue.isDecimalValue()) {
            if (singleAccelerationAttr.getValue().isDecimalValue()) {
                double val = attrValue.getDecimalValue();
                float floatVal = (float) val;
                valueString = String.valueOf(floatVal);
                // Values with fraction digits go through AmountFormatter with that digit count;
                // whole values are formatted as integers.
                int fractionDigits = NumberUtils.getFractionDigits(floatVal);
                if (fractionDigits > 0) {
                    decimalFormatter.setMinimumFractionDigits(0);
                    AmountFormatter formatter = new AmountFormatter(decimalFormatter, fractionDigits);
                    valueWithGrouping = formatter.format(valueString, floatVal);
                    if (!LocaleUtils.usesCustomFormat()) {
                        valueString = NumberUtils.removeGrouping(valueWithGrouping);
                        valueWithGrouping = NumberUtils.formatWithGrouping(valueString);
                    }

                } else {
                    if (LocaleUtils.usesCustomFormat()) {
                        valueWithGrouping = integerFormatter.format((int) floatVal);
                    } else {
                        valueString = NumberUtils.formatWithGrouping(integerFormatter.format((int) floatVal));
                        valueWithGrouping = NumberUtils.formatWithGrouping(valueString);
                    }
                }
            } else {
                if (!LocaleUtils.usesCustomFormat()) {
                    long val = singleAccelerationAttr.getValue().getNumberValue();
                    valueString = String.valueOf(val);
                    valueWithGrouping = NumberUtils.formatWithGrouping(valueString);
                } else {
                    long val = singleAccelerationAttr.getValue().getNumberValue();
                    valueWithGrouping = String.valueOf(val);
                }
            }
        } else {
            long val = attrValue.getNumberValue();

            if (!LocaleUtils.usesCustomFormat()) {
                valueWithGrouping = String.valueOf(val);
                valueWithGrouping = NumberUtils.formatWithGrouping(valueWithGrouping);
            } else {
                valueWithGrouping = String.valueOf(val);
            }
        }

        text.setText(valueWithGrouping);
    }

    /**
     * Decimal values get DecimalInputFilter. Integer values get IntegerInputFilter, allowing group
     * separators and also "-" when the value permits negatives. An AmountTextWatcher is added only
     * when the locale uses the custom format; it gets the fraction length (0 for integers) and the
     * max and min bounds.
     */
    private void setupNumberFilters(EditText et, String decimals, String groups) {
        if (singleAccelerationAttr.getValue().isDecimalValue()) {
            et.setFilters(new InputFilter[]{new DecimalInputFilter()});
            if (!LocaleUtils.usesCustomFormat()) {
                return;
            }
            AmountTextWatcher etWatcher = new AmountTextWatcher(et
                    , groups
                    , decimals
                    , singleAccelerationAttr.getValue().getTypeNumFracLen()
                    , singleAccelerationAttr.getValue().getTypeNumMaxValue()
                    , singleAccelerationAttr.getValue().getTypeNumMinValue());
            et.addTextChangedListener(etWatcher);
        } else {
            String groupsSeparators = groups;

            if (singleAccelerationAttr.getValue().negativeValuesAllowed()) {
                groupsSeparators = "-" + groupsSeparators;
            }

            IntegerInputFilter filter = new IntegerInputFilter();
            filter.setAllowedChars(groupsSeparators);
            et.setFilters(new InputFilter[]{filter});
            if (!LocaleUtils.usesCustomFormat()) {
                return;
            }
            AmountTextWatcher etWatcher = new AmountTextWatcher(et
                    , groups
                    , decimals
                    , 0
                    , singleAccelerationAttr.getValue().getTypeNumMaxValue()
                    , singleAccelerationAttr.getValue().getTypeNumMinValue());
            et.addTextChangedListener(etWatcher);
        }
    }

    /**
     * Fills the name and value of the list row. A nonzero decimal value takes precedence over the
     * integer value. Whole results use the integer formatter, so 3.0 shows as "3"; 2.5 goes
     * through AmountFormatter with its fraction digits.
     */
    private void bindTitleAndValue() {
        if (singleAccelerationAttr == null) {
            return;
        }

        if (attrNameView != null) {
            attrNameView.setText(singleAccelerationAttr.getName());
        }

        if (attrValueView == null) {
            return;
        }
        Requirement.Value value = singleAccelerationAttr.getValue();

        if (value == null) {
            return;
        }
        // A decimal value of exactly 0 falls through to the integer value.
        double valueFromEvents = 0;
        if (value.getDecimalValue() != 0) {
            valueFromEvents = value.getDecimalValue();
        } else
            valueFromEvents = value.getNumberValue();

        if (valueFromEvents - (int) valueFromEvents == 0) {
            attrValueView.setText(integerFormatter.format((int) valueFromEvents));
        } else {
            String valueString = String.valueOf(valueFromEvents);
            if (!valueString.isEmpty()) {
                int fractionDigits = NumberUtils.getFractionDigits((float) valueFromEvents);
                AmountFormatter formatter = new AmountFormatter(decimalFormatter, fractionDigits);
                valueString = formatter.format(valueString, valueFromEvents);
                attrValueView.setText(valueString);
            }
        }
    }

    /**
     * Wires the stepper buttons, touch handlers, width and filters, and writes the initial text.
     * The committing watcher is attached last, so writing the initial text does not trigger
     * commitValueIfValid.
     */
    private void bindNumberControls() {
        if (attrNameView != null) {
            attrNameView.setText(singleAccelerationAttr.getName());
        }

        if (minusBtn == null
                || accelerationNumber == null
                || addBtn == null
                || singleAccelerationAttr == null) {
            return;
        }

        String decimalSeparator = NumberUtils.getDecimalSeparator();
        String groupSeparator = NumberUtils.getGroupSeparator();

        setupNumberButton(minusBtn,
                accelerationNumber,
                RequirementAdapter.StepDirection.SUB,
                singleAccelerationAttr,
                decimalSeparator);

        setupNumberButton(addBtn,
                accelerationNumber,
                RequirementAdapter.StepDirection.ADD,
                singleAccelerationAttr,
                decimalSeparator);

        setNumberFieldTouchHandlers(accelerationNumber);
        setNumberFieldMaxWidth(accelerationNumber);

        setupNumberFilters(accelerationNumber, decimalSeparator, groupSeparator);
        bindValueText(accelerationNumber, singleAccelerationAttr);

        setNumberFieldTextWatcher(accelerationNumber);
    }

    /**
     * Wraps each non-null requirement in a new Requirement through the copy constructor and caches
     * the list in the repository. A null or empty list, or one with only nulls, skips the cache
     * call.
     */
    private void saveRequirements() {
        if (requirements == null || requirements.isEmpty())
            return;

        List<Requirement> newCopy = new ArrayList<>();

        for (Requirement req : requirements) {
            if (req != null) {
                newCopy.add(new Requirement(req));
            }
        }

        if (!newCopy.isEmpty()) {
            RequirementsRepository.getInstance().cacheCrewList(newCopy);
        }
    }

    private void setAccelerationTitle() {
        accelerationTextView.setText(R.string.acceleration_view_tab_title);
    }

    /**
     * Opens the picker only when the context is an AppCompatActivity, a single attribute exists
     * and input is enabled; the pick comes back through onValueSelected.
     */
    private void showAttributeListDialog() {
        if (getContext() instanceof AppCompatActivity
                && singleAccelerationAttr != null
                && canAccelerate) {
            cancelPendingRequest();
            FragmentActivity activity = (AppCompatActivity) getContext();
            AttributeListDialog dialog = new AttributeListDialog();
            dialog.setRequirement(singleAccelerationAttr);
            dialog.setListener(this);
            dialog.show(activity.getSupportFragmentManager(), "ATTRIBUTE_LIST_DIALOG_TAG");
        }
    }


    /**
     * Always disables input; the accelerating flag and the provider's accelerated mark are set
     * only when a listener is there to be told.
     */
    private void finishAcceleration() {
        setCanAccelerate(false);

        if (accelerationListener != null) {
            accelerating = true;
            OrderProvider.getInstance().setOrderAccelerated(true);
            accelerationListener.onAccelerated();
        }
    }

    /**
     * Copies the edited value into every repository entry with the same requirement id; the loop
     * does not stop at the first match. NUMBER writes a double or a long and records it in
     * lastAcceleration, while NUM_LIST writes the current value object. It does nothing when the
     * list is empty or the edited value is null.
     */
    private void applyCurrentValues() {
        Requirement.Value currentAttrValue = singleAccelerationAttr.getValue();
        List<Requirement> copy = RequirementsRepository.getInstance().getAllRequirements(false);

        if (copy == null || copy.isEmpty() || currentAttrValue == null) {
            return;
        }

        for (Requirement requirement : copy) {
            if (requirement == null || requirement.getRequirementId() != singleAccelerationAttr.getRequirementId()) {
                continue;
            }


            if (attrTypeToBind == AttrType.NUMBER) {
                if (currentAttrValue.isDecimalValue()) {
                    double accWithDecimalsValue = currentAttrValue.getDecimalValue();

                    requirement.getValue().setCurrentValue(accWithDecimalsValue);
                    lastAcceleration = accWithDecimalsValue;

                } else {
                    long accWithNumberValue = currentAttrValue.getNumberValue();

                    requirement.getValue().setCurrentValue(accWithNumberValue);
                    lastAcceleration = accWithNumberValue;
                }
            } else if (attrTypeToBind == AttrType.NUM_LIST) {
                requirement.getValue().setCurrentValue(currentAttrValue.getCurrentValue());
            }
        }
    }

    /**
     * Tells the listener where the list sits after each scroll. The first argument is
     * canScrollDown, or true when the list can't scroll at all; the second is canScrollUp. At the
     * top of a long list that gives (true, false), and at the bottom (false, true).
     */
    private void attachScrollListener() {
        accelerationsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                boolean canScrollDown = recyclerView.canScrollVertically(1);
                boolean canScrollUp = recyclerView.canScrollVertically(-1);

                if (accelerationListener != null) {
                    boolean scrollable = canScrollDown || canScrollUp;
                    accelerationListener.setPanelState(scrollable ? canScrollDown : true, canScrollUp);
                }
            }
        });
    }

    private void cancelPendingRequest() {
        if (pendingTask != null && !pendingTask.isDisposed()) {
            pendingTask.dispose();
        }
    }

    /**
     * 0 when payment options are not available yet.
     */
    private double getCurrentOrderAmnt() {
        double value = 0;
        PaymentOptions paymentOptions = PaymentController.getInstance().getPaymentOptions();

        if (paymentOptions != null) {
            value = paymentOptions.getTotalSum();
        }

        return value;
    }

    /**
     * Returns a fresh copy on each call, so edits never change the element held in requirements.
     */
    private Requirement getSingleAccelerationAttr() {
        if (requirements == null || requirements.isEmpty()) {
            return null;
        }

        //we support single special transport attribute
        return new Requirement(requirements.get(0));
    }

    private void loadRequirements() {
        requirements = getAccelerationsList();
        singleAccelerationAttr = getSingleAccelerationAttr();
    }

    /**
     * The click listener is set only when the requirement has a value; both buttons share
     * onNumberButtonClick and differ only in stepDirection.
     */
    private void setupNumberButton(
            View button,
            EditText et,
            RequirementAdapter.StepDirection stepDirection,
            Requirement attr,
            String decimalSeparator) {

        if (button == null ||
                et == null ||
                stepDirection == null ||
                attr == null) {
            return;
        }

        Requirement.Value attrValue = attr.getValue();

        if (attrValue != null) {
            button.setOnClickListener(v -> onNumberButtonClick(attr, stepDirection, et, decimalSeparator, v));
        }
    }

    /**
     * Parses the order key as a JSON array. A null or empty key, or a parse failure, leaves
     * savedValues as it was.
     */
    private void restoreSavedValues() {
        String orderKey = OrderProvider.getInstance().getOrderKey();

        if (orderKey != null && !orderKey.isEmpty()) {
            try {
                // getAsJsonArray throws IllegalStateException if the key parses to something other
                // than an array; it is logged like a parse failure.
                savedValues = JsonParser.parseString(orderKey).getAsJsonArray();
            } catch (JsonParseException | IllegalStateException ex) {
                Logger2.getInstance().logException(ex);
            }
        }
    }

    private void bindViews() {
        accelerationTextView = findViewById(R.id.view_title);
        attrsContainer = findViewById(R.id.atts_container);
        accelerationsRecycler = findViewById(R.id.accelerations_recycler);
        footerButton = findViewById(R.id.accelerate_button);
    }

    /**
     * With several requirements the type is BOOLEAN when every non-null one is an acceleration,
     * and it becomes null at the first one that isn't. So [accel, accel] gives BOOLEAN and [accel,
     * other] gives null. A single requirement maps NUM, NUM_LIST and BOOL directly. A null value
     * or another value type keeps the previous type.
     */
    private void updateAttrType() {
        if (requirements == null || requirements.isEmpty())
            return;

        AttrType type;

        if (requirements.size() > 1) {
            // Several attributes are shown as a list only if all of them are accelerations
            for (Requirement requirement : requirements) {
                if (requirement != null) {
                    if (requirement.isAcceleration()) {
                        attrTypeToBind = AttrType.BOOLEAN;
                    } else {
                        attrTypeToBind = null;
                        return;
                    }
                }
            }
            return;
        } else {
            Requirement.Value attrValue = requirements.get(0).getValue();

            if (attrValue == null)
                return;

            if (attrValue.getValueType() == Requirement.ValueType.NUM) {
                type = AttrType.NUMBER;
            } else if (attrValue.getValueType() == Requirement.ValueType.NUM_LIST) {
                type = AttrType.NUM_LIST;
            } else if (attrValue.getValueType() == Requirement.ValueType.BOOL) {
                type = AttrType.BOOLEAN;
            } else {
                return;
            }
        }

        attrTypeToBind = type;
    }

    /**
     * The crew type's own flag wins; without a crew type the app-wide setting decides.
     */
    private boolean isEstimateFinal(CrewType currentCrewType) {
        boolean estimateFinal;

        if (currentCrewType == null) {
            estimateFinal = AppSettings.isEstimateFinal();
        } else {
            estimateFinal = currentCrewType.isEstimateIsFinal();
        }

        return estimateFinal;
    }

    /**
     * With a pending change, the press disables the footer and controls and finishes the
     * acceleration; otherwise it only asks the listener to handle the accept.
     */
    private void onAcceptClick(View view) {
        if (applyPending) {
            footerButton.setEnabled(false);
            setCanAccelerate(false);
            finishAcceleration();
        } else if (accelerationListener != null) {
            accelerationListener.onAcceptRequested();
        }
    }

    private void onAttrClick(View view) {
        showAttributeListDialog();
    }

    /**
     * Steps the value by its increment, clamps it at 0, then pulls it into min..max. Decimal
     * example: 1.5 + 0.5 with max 2 gives 2.0, which is stored; another ADD gives 2.5 > 2, so 2 is
     * stored. Integer example: 0 - 5 gives 0 after the clamp, and with min 1 it becomes 1.
     * Rewriting the field fires the committing watcher.
     */
    private void onNumberButtonClick(
            Requirement attr,
            RequirementAdapter.StepDirection stepDirection,
            EditText et,
            String decimalSeparator,
            View view) {

        applyPending = true;

        Requirement.Value attrValue = attr.getValue();

        if (attrValue.isDecimalValue()) {
            double accWithDecimalsValue = attrValue.getDecimalValue();
            double accWithDecimalsMaxValue = attrValue.getTypeNumMaxValue();
            double accWithDecimalsMinValue = attrValue.getTypeNumMinValue();
            double accWithDecimalsIncrement = attrValue.getTypeNumIncrement();

            accWithDecimalsValue = stepDirection == RequirementAdapter.StepDirection.ADD
                    ? (accWithDecimalsValue + accWithDecimalsIncrement)
                    : accWithDecimalsValue - accWithDecimalsIncrement;

            // The stepped decimal passes through float before the bounds check.
            float steppedValue = Math.max(0.0f, (float) accWithDecimalsValue);

            if (steppedValue <= accWithDecimalsMaxValue && steppedValue >= accWithDecimalsMinValue) {
                attrValue.setCurrentValue(steppedValue);
            } else if (steppedValue > accWithDecimalsMaxValue) {
                attrValue.setCurrentValue(accWithDecimalsMaxValue);
            } else {
                attrValue.setCurrentValue(accWithDecimalsMinValue);
            }

            bindValueText(et, attr);
        } else {
            long accWithNumberValue = attrValue.getNumberValue();
            long accWithNumberMaxValue = (long) attrValue.getTypeNumMaxValue();
            long accWithNumberMinValue = (long) attrValue.getTypeNumMinValue();
            long accWithNumberIncrement = (long) attrValue.getTypeNumIncrement();

            accWithNumberValue = stepDirection == RequirementAdapter.StepDirection.ADD
                    ? (accWithNumberValue + accWithNumberIncrement)
                    : accWithNumberValue - accWithNumberIncrement;

            accWithNumberValue = Math.max(0, accWithNumberValue);

            if (accWithNumberValue <= accWithNumberMaxValue && accWithNumberValue >= accWithNumberMinValue) {
                attrValue.setCurrentValue(accWithNumberValue);
            } else if (accWithNumberValue > accWithNumberMaxValue) {
                attrValue.setCurrentValue(accWithNumberMaxValue);
            } else {
                attrValue.setCurrentValue(accWithNumberMinValue);
            }

            setEditTextFromValue(attr, et, decimalSeparator);
        }
        updateAcceptButton();
    }

    /**
     * Works like radio buttons. clickedPos indexes the same repository list given to the adapter
     * in bindBooleanAttrs, and only that BOOL entry becomes true while the others become false.
     * The chosen entry's name supplies lastAcceleration. Clicks are ignored while input is
     * disabled.
     */
    private void setAcceleration(int clickedPos) {
        if (canAccelerate) {
            applyPending = true;
            updateAcceptButton();
            List<Requirement> copy = RequirementsRepository.getInstance().getAllRequirements(false);

            if (copy != null && !copy.isEmpty()) {
                int size = copy.size();

                for (int index = 0; index < size; index++) {
                    Requirement requirement = copy.get(index);

                    if (requirement == null) continue;

                    Requirement.Value value = requirement.getValue();

                    if (value == null || value.getValueType() != Requirement.ValueType.BOOL)
                        continue;

                    boolean isCurrentPos = index == clickedPos;
                    value.setCurrentValue(isCurrentPos);

                    if (isCurrentPos) {
                        lastAcceleration = parseAccelerationStep(requirement);
                    }
                }
            }

            adapter.setRequirements(copy);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Caps the field at half the screen width minus the two stepper buttons and four small
     * margins. Example: a 1080 px screen gives 540; with 48 px buttons and 8 px margins, 540 - (96
     * + 32) = 412 px.
     */
    private void setNumberFieldMaxWidth(EditText et) {
        Context context = getContext();
        int width = (int) context.getResources().getDimension(R.dimen.attr_number_control_size) * 2
                + (int) context.getResources().getDimension(R.dimen.small_margin) * 4;
        int desiredWidth = ScreenUtils.getScreenWidth() / 2;

        et.setMaxWidth(desiredWidth - width);
    }

    /**
     * Reads the step from the requirement name. "Boost +10 min" is lowercased, and the regex
     * captures "10", giving 10.0. A null or empty name, or a name with no digits, gives
     * ACCELERATION_FLAG_VALUE_ON.
     */
    private double parseAccelerationStep(Requirement req) {
        if (req == null) {
            return ACCELERATION_FLAG_VALUE_ON;
        }

        String name = req.getName();

        if (name == null || name.isEmpty()) {
            return ACCELERATION_FLAG_VALUE_ON;
        }

        Matcher matcher = firstIntegerRegexp.matcher(name.toLowerCase());

        if (matcher.matches() && matcher.groupCount() != 0) {
            String result = matcher.group(1);

            if (result == null || result.isEmpty()) {
                return ACCELERATION_FLAG_VALUE_ON;
            }

            try {
                return Double.parseDouble(result);
            } catch (NumberFormatException ex) {
                Logger2.getInstance().logException(ex);
            }
        }

        return ACCELERATION_FLAG_VALUE_ON;
    }

    /**
     * Inflation must come first, because bindViews looks the children up and the scroll listener
     * and footer setup use the bound views.
     */
    private void initView() {
        Context context = getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.layout_order_accelerations_list, this, true);

        restoreSavedValues();
        bindViews();
        attachScrollListener();
        setupFooterButton();
        setAccelerationTitle();
    }

    /**
     * Starts with the default label; updateAcceptButton replaces it once prices are known.
     */
    private void setupFooterButton() {
        footerButton.setText(R.string.user_photo_select_dialog_negative);
        footerButton.setOnClickListener(this::onAcceptClick);
    }

    /**
     * Hides the recycler and moves a new list row into the container, bound to the current single
     * value; tapping the row opens the picker. With no requirements the container is hidden.
     */
    private void bindSingleListAttr() {
        Requirement firstAttr = getSingleAccelerationAttr();

        int visibility = View.GONE;

        if (firstAttr != null) {
            accelerationsRecycler.setVisibility(View.GONE);
            singleAttrView = new AttributeListView(getContext());

            attrNameView = singleAttrView.findViewById(R.id.attr_name);
            attrValueView = singleAttrView.findViewById(R.id.attr_value);

            replaceAttrView(attrsContainer, singleAttrView);
            bindTitleAndValue();
            singleAttrView.setOnClickListener(this::onAttrClick);
            visibility = View.VISIBLE;
        }

        attrsContainer.setVisibility(visibility);
    }

    /**
     * Builds the stepper layout, limits typed keys, then looks up its child controls before
     * bindNumberControls wires them. The lookups must follow replaceAttrView because the fields
     * are read from attrNumber itself.
     */
    private void bindNumberAttr() {
        int visibility = View.GONE;

        if (singleAccelerationAttr != null) {
            accelerationsRecycler.setVisibility(View.GONE);
            AccelerationAttrNumber attrNumber = new AccelerationAttrNumber(getContext());
            attrNumber.setAttrName(singleAccelerationAttr.getName());
            attrNumber.updateState();

            // Restricts keys to digits 0-9, plus the decimal separator for decimal values, so "-"
            // and group separators cannot be typed even where the input filter would allow them.
            String acceptedKeys = "0123456789";
            Requirement.Value singleValue = singleAccelerationAttr.getValue();
            if (singleValue != null && singleValue.isDecimalValue()) {
                acceptedKeys += NumberUtils.getDecimalSeparator();
            }
            attrNumber.getEditText().setKeyListener(DigitsKeyListener.getInstance(acceptedKeys));

            replaceAttrView(attrsContainer, attrNumber);

            attrNameView = attrNumber.findViewById(R.id.attr_name);
            minusBtn = attrNumber.findViewById(R.id.value_minus);
            accelerationNumber = attrNumber.findViewById(R.id.number_value);
            addBtn = attrNumber.findViewById(R.id.value_plus);

            bindNumberControls();

            visibility = View.VISIBLE;
        }

        attrsContainer.setVisibility(visibility);
    }

    /**
     * Hides the single-value container and shows every repository requirement in a new adapter;
     * item clicks go to setAcceleration.
     */
    private void bindBooleanAttrs() {
        attrsContainer.setVisibility(View.GONE);
        Context context = getContext();
        accelerationsRecycler.setLayoutManager(new LinearLayoutManager(context));
        adapter = new RequirementsAdapter();
        adapter.setOnItemClickListener(this::setAcceleration);
        List<Requirement> copy = RequirementsRepository.getInstance().getAllRequirements(false);
        adapter.setRequirements(copy);
        adapter.notifyDataSetChanged();
        accelerationsRecycler.setAdapter(adapter);
        accelerationsRecycler.setVisibility(View.VISIBLE);
    }

    /**
     * A null type leaves every view as it is.
     */
    private void bindAttrsByType() {
        if (attrTypeToBind == null) {
            return;
        }

        switch (attrTypeToBind) {
            case BOOLEAN:
                bindBooleanAttrs();
                break;

            case NUM_LIST:
                bindSingleListAttr();
                break;

            case NUMBER:
                bindNumberAttr();
                break;

            default:
                break;
        }
    }

    private void setNumberFieldTextWatcher(EditText et) {
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // When the locale wants reformatting, the text is replaced by its grouped form.
                // Example: "12345" becomes the grouped string, and the nested onTextChanged caused
                // by that setText is skipped through the reformatting flag.
                if (LocaleUtils.shouldReformatInput()) {
                    if (reformatting) {
                        reformatting = false;
                        return;
                    }
                    reformatting = true;
                    String groupedText = NumberUtils.formatWithGrouping(s.toString());
                    et.setText(groupedText);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An emptied field is refilled with "0", and the cursor is kept at the end after
                // every change.
                resettingText = false;
                String text = s.toString();
                if (text.equals("")) {
                    resettingText = true;
                    et.setText(ZERO_INTEGER);
                    et.setSelection(et.getText().length());
                }
                et.setSelection(et.getText().length());

                if (singleAccelerationAttr == null) return;
                Requirement.Value attrValue = singleAccelerationAttr.getValue();

                if (attrValue == null || resettingText) {
                    return;
                }

                // Normalizes input before parsing, so "1 234,5" becomes "1234.5".
                String input = TextUtils.isEmpty(text) ? ZERO_INTEGER : normalizeInput(s);

                if (singleAccelerationAttr.getValue().isDecimalValue()) {
                    attrValue.setCurrentValue(NumberUtils.parseDecimal(input));
                } else {
                    attrValue.setCurrentValue(NumberUtils.parseInteger(input));
                }
                // Values outside min..max stay in the attribute but are not committed.
                double accWithDecimalsValueNoRounding;
                if (singleAccelerationAttr.getValue().isDecimalValue()) {
                    accWithDecimalsValueNoRounding = singleAccelerationAttr.getValue().getDecimalValue();
                    double accWithDecimalsMaxValue = singleAccelerationAttr.getValue().getTypeNumMaxValue();
                    double accWithDecimalsMinValue = singleAccelerationAttr.getValue().getTypeNumMinValue();
                    if (!(accWithDecimalsValueNoRounding <= accWithDecimalsMaxValue) || !(accWithDecimalsValueNoRounding >= accWithDecimalsMinValue)) {
                        return;
                    }
                } else {
                    long accWithNumberValue = singleAccelerationAttr.getValue().getNumberValue();
                    long accWithNumberMaxValue = (long) singleAccelerationAttr.getValue().getTypeNumMaxValue();
                    long accWithNumberMinValue = (long) singleAccelerationAttr.getValue().getTypeNumMinValue();
                    if (accWithNumberValue > accWithNumberMaxValue || accWithNumberValue < accWithNumberMinValue) {
                        return;
                    }
                }
                commitValueIfValid();
            }
        });
    }

    /**
     * Removes whitespace, turns commas into ".", and drops a trailing separator when longer than
     * one character, so "12," becomes "12" before parsing.
     */
    private String normalizeInput(Editable s) {
        final String normalized = s.toString().trim()
                .replaceAll(REGEX_SPACE, "")
                .replaceAll(REGEX_COMMA, VALUE_SEPARATOR);
        if ((normalized.length() > 1) && (normalized.endsWith(VALUE_SEPARATOR)) || normalized.endsWith(",")) {
            return normalized.substring(0, normalized.length() - 1);
        } else
            return normalized;
    }

    /**
     * Selects the whole value on click and on focus, so typing replaces it.
     */
    private void setNumberFieldTouchHandlers(EditText et) {
        et.setOnClickListener(v -> selectAllOnClick(et, v));
        et.setOnFocusChangeListener((v, hasFocus) -> selectAllOnFocus(et, v, hasFocus));
    }

    /**
     * Clearing and re-requesting focus lets a click on an already focused field select everything
     * again.
     */
    private static void selectAllOnClick(EditText et, View v) {
        if (et.getText() != null) {
            et.clearFocus();
            et.requestFocus();
            et.selectAll();
        }
    }

    private static void selectAllOnFocus(EditText et, View v, boolean hasFocus) {
        if (hasFocus && et.getText() != null) {
            et.selectAll();
        }
    }

    /**
     * BOOLEAN restores every element: "id" picks the repository entry, and a missing or null
     * "bool_value" means false. Other types use only the first element, which needs both "id" and
     * "num_value" and must match singleAccelerationAttr's id. A decimal value is stored as is;
     * otherwise it is truncated, so 7.9 becomes 7.
     */
    private void restoreValuesFromJson() {
        if (savedValues != null && savedValues.size() > 0 && singleAccelerationAttr != null) {
            if (attrTypeToBind == AttrType.BOOLEAN) {
                for (JsonElement dataEl : savedValues) {
                    if (dataEl == null) continue;

                    JsonObject reqDataElJson = dataEl.getAsJsonObject();

                    if (reqDataElJson != null) {
                        try {
                            long requirementId = reqDataElJson.get("id").getAsLong();
                            JsonElement boolElement = reqDataElJson.get("bool_value");
                            boolean boolVal = boolElement == null
                                    || boolElement.isJsonNull()
                                    ? false : boolElement.getAsBoolean();

                            List<Requirement> copy = RequirementsRepository.getInstance().getAllRequirements(false);

                            if (copy == null || copy.isEmpty()) continue;

                            for (Requirement requirement : copy) {
                                if (requirement == null) continue;

                                if (requirement.getRequirementId() == requirementId) {
                                    Requirement.Value value = requirement.getValue();

                                    if (value != null) {
                                        value.setCurrentValue(boolVal);
                                        break;
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            Logger2.getInstance().logException(ex);
                        }
                    }
                }
            } else {
                JsonElement first = savedValues.get(0);

                if (first != null && first.isJsonObject()) {
                    JsonObject reqDataElJson = first.getAsJsonObject();

                    if (reqDataElJson != null) {
                        try {

                            JsonElement idElem = reqDataElJson.get("id");
                            JsonElement valueElem = reqDataElJson.get("num_value");

                            if (idElem != null && !idElem.isJsonNull() && valueElem != null && !valueElem.isJsonNull()) {
                                long requirementId = idElem.getAsLong();
                                double decimalValue = valueElem.getAsDouble();

                                if (singleAccelerationAttr.getRequirementId() == requirementId) {
                                    Requirement.Value value = singleAccelerationAttr.getValue();
                                    if (value != null) {
                                        // The Object cast keeps the ternary from promoting the
                                        // Long branch to double, so integer values are stored as
                                        // Long.
                                        value.setCurrentValue(value.isDecimalValue() ? (Object) decimalValue : Long.valueOf((long) decimalValue));
                                        if (attrTypeToBind == AttrType.NUMBER) {
                                            bindValueText(accelerationNumber, singleAccelerationAttr);
                                        } else if (attrTypeToBind == AttrType.NUM_LIST) {
                                            bindValueText(attrValueView, singleAccelerationAttr);
                                        }
                                        // Returning here skips the zero reset below; the BOOLEAN
                                        // path never returns early, so both value views always end
                                        // up showing 0 after it.
                                        return;
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            Logger2.getInstance().logException(ex);
                        }
                    }
                }
            }
        }

        // No single value was restored: show zero in the value views
        if (accelerationNumber != null) {
            accelerationNumber.setText(String.valueOf(0));
        }

        if (attrValueView != null) {
            attrValueView.setText(String.valueOf(0));
        }
    }

    /**
     * Layout chosen by updateAttrType: BOOLEAN for a list of flags, NUMBER for a stepper, NUM_LIST
     * for a picker row.
     */
    public enum AttrType {
        BOOLEAN, NUMBER, NUM_LIST
    }

    public interface ActionCallback {
        void invoke();
    }

    /**
     * Accepts only a pick for the single attribute. position indexes that value's list of allowed
     * numbers, and an empty or missing list changes nothing. The pick marks a pending change,
     * refreshes the row, commits through commitValueIfValid and updates the footer.
     */
    @Override
    public void onValueSelected(Requirement selectedValue, int position) {
        if (selectedValue != null && selectedValue.equals(singleAccelerationAttr)) {

            applyPending = true;

            Requirement.Value value = singleAccelerationAttr.getValue();
            List<Double> accWithDecimalsValues = selectedValue.getValue().getTypeNumListValues();
            if (accWithDecimalsValues != null && !accWithDecimalsValues.isEmpty()) {
                value.setCurrentValue(accWithDecimalsValues.get(position).doubleValue());
                bindTitleAndValue();
                commitValueIfValid();
                updateAcceptButton();
            }
        }
    }

    /**
     * Callbacks to the hosting screen: onAccelerated after the second footer press, setPanelState
     * on scroll, onError on failure, and onAcceptRequested on a footer press with no pending
     * change.
     */
    public interface AccelerationListener {
        void onAccelerated();

        void setPanelState(boolean onTop, boolean isScrollable);

        void onError(int msgIntRes);

        void onAcceptRequested();
    }
}
