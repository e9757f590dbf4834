/*
 * Shows an order's requirements in a RecyclerView as rows of different kinds: checkbox, number
 * stepper, picker-style value, date, free text, and two synthetic link rows for an order comment
 * (id -100) and another phone number (id -200). Callers are expected to call setOrder before
 * setRequirements, because the link rows are only inserted while requirements are being set.
 * setSubscriptions must also be called, or no subscription listens for changes. For each row,
 * getItemViewType picks a view type, onCreateViewHolder builds the matching attribute view, the
 * holder constructor finds its child views, and bind fills them according to the current mode. In
 * PARAMS mode, edits change the Requirement objects in place, write them back into the shared list
 * and emit them on a debounced stream, which calls the single listener on the main thread.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import events.AddressEventSubject;
import app.attributes.AttributeCheckboxView;
import app.attributes.AttributeListView;
import app.attributes.AttributeNumberView;
import app.attributes.AttributeTextView;
import auth.AuthManager;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import app.format.AmountFormatter;
import app.format.DecimalFormats;
import app.format.HtmlUtils;
import app.format.LocaleUtils;
import app.format.NumberUtils;
import app.format.ScreenUtils;
import app.language2.LanguageManager;
import app.logging.Logger2;
import io.reactivex.android.schedulers.AndroidSchedulers;
import phone.mask.DefaultPhoneSlots;
import app.maskedtext.MaskSequence;
import app.maskedtext.MaskedText;
import app.order.OrderProvider;
import ordertime.TimeProvider;
import parse.PhoneSlotParser;
import recycler.BaseRecyclerAdapter;
import io.reactivex.schedulers.Schedulers;
import widgets.AmountTextWatcher;
import base.BaseView;
import inputs.DecimalInputFilter;
import inputs.IntegerInputFilter;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.auth_provider.internal.PhoneNumberFormatter;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.adapters.RequirementAdapter.DisplayMode;
import ru.zenrenix.taxophone.view.adapters.RequirementAdapter.StepDirection;
import ru.zenrenix.taxophone.view.view.main_menu.LinkToOtherViewView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectRequirementsListView;

public class RequirementsAdapter2 extends BaseRecyclerAdapter {
    /**
     * Receives the last requirement of a burst of edits, on the main thread, after the 250 ms
     * debounce set up in subscribeToInput.
     */
    public interface RequirementsAdapterListener {
        void onRequirementChanged(Requirement requirement);
    }

    /**
     * Used to build row views, read resources and reach the window. updateLocale only acts when
     * this is an Application or an AppCompatActivity, and hideKeyboard needs an AppCompatActivity.
     */
    Context context;
    /**
     * Holds the same list object the caller passed in. The special link rows are inserted into it,
     * and edited requirements are written back into it, so the caller sees those changes.
     */
    private List requirements;
    /**
     * Read during every bind: PARAMS makes rows editable and clickable, STATUS and HISTORY make
     * value views flush right, and null behaves like a read-only mode.
     */
    private RequirementAdapter.DisplayMode mode;
    /**
     * Only in UNCREATED_ORDER mode are the comment and other-phone rows added. This field is read
     * when setRequirements runs, not later.
     */
    private MenuSelectRequirementsListView.WorkMode order = MenuSelectRequirementsListView.WorkMode.UNCREATED_ORDER;
    private RequirementsAdapterListener listener;
    private CompositeDisposable subscriptions;
    private RecyclerView recyclerView;

    /**
     * Both formats are shared by every row. setValueText changes decimalFormat's minimum fraction
     * digits, so the change affects later formatting in other rows as well.
     */
    private final DecimalFormat integerFormat = DecimalFormats.getIntegerFormat();
    private final DecimalFormat decimalFormat = DecimalFormats.getDecimalFormat();

    /**
     * Each edit is pushed here. subscribeToInput debounces the emissions before they reach the
     * listener.
     */
    private final AddressEventSubject<Requirement> repository = AddressEventSubject.create();

    /**
     * Dependencies are injected into this adapter as soon as it is constructed, before any setter
     * is called.
     */
    public RequirementsAdapter2() {
        TaxophoneApplication.instance().getAppComponent().injectRequirementsAdapter2(this);
    }

    /**
     * Creates the list if none was given. Then it inserts the comment row at index 0 and the
     * other-phone row right after it, or at 0 when comments are not allowed. With both allowed, a
     * list [A, B] becomes [comment, phone, A, B].
     */
    private void addSpecialRequirements() {
        if (requirements == null)
            requirements = new ArrayList<>();
        if (order == MenuSelectRequirementsListView.WorkMode.UNCREATED_ORDER) {
            if (OrderProvider.getInstance().isCommentAllowed()) {
                Requirement requirement = new Requirement();
                requirement.setRequirementId(-100);
                // The probe object holds only the id, so a row already present is skipped only as
                // far as Requirement.equals matches on that id. Calling setRequirements again with
                // the same list then does not duplicate the rows.
                if (!requirements.contains(requirement)) {
                    requirements.add(0, requirement);
                }
            }
            if (OrderProvider.getInstance().isFriendOrderAllowed()) {
                Requirement requirement = new Requirement();
                requirement.setRequirementId(-200);
                if (!requirements.contains(requirement)) {
                    // The index is computed from the same isCommentAllowed check as the first
                    // insert, so the phone row lands after the comment row when that row exists.
                    requirements.add(OrderProvider.getInstance().isCommentAllowed() ? 1 : 0, requirement);
                }
            }
        }
    }

    /**
     * Gets the list of requirements
     * @return list of requirements
     */
    public List getRequirements() {
        return requirements;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        // This reference is kept so onItemTouch can reach the layout manager and scroll the
        // touched row into place.
        this.recyclerView = recyclerView;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        bindItem((RequirementViewHolder) holder, position);
    }

    /**
     * Does nothing while no list is set, which matches getItemCount returning 0 in that state.
     */
    public void bindItem(final RequirementViewHolder holder, final int position) {
        if (requirements != null) {
            // Each bind adds text watchers and click and touch listeners that capture this
            // requirement and position. Marking the holder non-recyclable keeps RecyclerView from
            // reusing it for another position.
            holder.setIsRecyclable(false);

            holder.bind((Requirement) requirements.get(position), position);
        }
    }

    @Override
    public RequirementViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // The view type is either a ValueType ordinal or a special id. valueTypeOf returns null
        // for -100, -200 and -1, and those all get a link view.
        BaseView attr = null;
        final Requirement.ValueType valueType = valueTypeOf(viewType);

        if (valueType == null) {
            // The device locale is replaced by the app's chosen locale before the link text
            // resource is loaded, so the hint text comes out in that language.
            updateLocale();

            final LinkToOtherViewView linkView = new LinkToOtherViewView(context);
            attr = linkView;
            linkView.setDisplayMode(LinkToOtherViewView.DisplayMode.REQUIREMENT);
            // Any other negative type, such as -1 for a null entry, gets a link view with no text
            // set.
            if (viewType == -100) {
                linkView.setTextResource(R.string.finish_order_comment_hint);
            } else if (viewType == -200) {
                linkView.setTextResource(R.string.menu_select_other_phone_desc);
            }

            linkView.setArrowColor(R.color.accent);
        } else {
            // DATE, DATE_TIME, ENUM and NUM_LIST all share the list-style view. bind then tells
            // them apart by the requirement's value type.
            switch (valueType) {
                case BOOL:
                    attr = new AttributeCheckboxView(context);
                    break;
                case DATE:
                case DATE_TIME:
                case ENUM:
                case NUM_LIST:
                    attr = new AttributeListView(context);
                    break;
                case NUM:
                    attr = new AttributeNumberView(context);
                    break;
                case STR:
                    attr = new AttributeTextView(context);
                    break;
                default:
                    break;
            }
        }

        // Rows fill the list's width and size their height to their content.
        attr.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return new RequirementViewHolder(attr, viewType);
    }

    /**
     * Turns a view type back into a value type with fixed numbers 0 to 6. getItemViewType produces
     * those numbers from ValueType ordinals, so the two agree only while ValueType declares BOOL,
     * NUM, NUM_LIST, STR, ENUM, DATE, DATE_TIME in that order. Any other number, including the
     * special ids, gives null.
     */
    private Requirement.ValueType valueTypeOf(int viewType) {
        Requirement.ValueType valueType = null;

        switch (viewType) {
            case 0:
                valueType = Requirement.ValueType.BOOL;
                break;
            case 1:
                valueType = Requirement.ValueType.NUM;
                break;
            case 2:
                valueType = Requirement.ValueType.NUM_LIST;
                break;
            case 3:
                valueType = Requirement.ValueType.STR;
                break;
            case 4:
                valueType = Requirement.ValueType.ENUM;
                break;
            case 5:
                valueType = Requirement.ValueType.DATE;
                break;
            case 6:
                valueType = Requirement.ValueType.DATE_TIME;
        }

        return valueType;
    }

    public void setMode(RequirementAdapter.DisplayMode mode) {
        this.mode = mode;
    }

    /**
     * Storing the container and subscribing in the same call means this must be called once.
     * Calling it again adds a second debounced subscription, and each edit then reaches the
     * listener twice.
     */
    public void setSubscriptions(CompositeDisposable disposables) {
        this.subscriptions = disposables;

        subscribeToInput();
    }

    /**
     * Stores the caller's list and inserts the special rows into it, using the order mode set at
     * this moment.
     */
    public void setRequirements(List requirements) {
        this.requirements = requirements;

        addSpecialRequirements();
    }

    public void setListener(RequirementsAdapterListener listener) {
        this.listener = listener;
    }

    public void setOrder(MenuSelectRequirementsListView.WorkMode order) {
        this.order = order;
    }

    @Override
    public int getItemCount() {
        return requirements != null ? requirements.size() : 0;
    }

    /**
     * Real requirements use their value type's ordinal. Special rows use their id, so -100 and
     * -200 get their own view types, and a null entry gives -1.
     */
    @Override
    public int getItemViewType(final int position) {
        int type = -1;
        final Requirement requirement = requirements != null ? (Requirement) requirements.get(position) : null;
        if (requirement != null)
            type = requirement.isRequirement() ? requirement.getValue().getValueType().ordinal() : (int) requirement.getRequirementId();

        return type;
    }

    private boolean isSpecialId(int id) {
        return id == -100 || id == -200;
    }

    /**
     * Does nothing when no container has been set, so no emission reaches the listener until
     * setSubscriptions is called with a non-null container.
     */
    private void subscribeToInput() {
        if (subscriptions != null) {
            // Keeps only the last requirement from any burst of emissions that are less than 250
            // ms apart, so typing "123" quickly reports once. Results are delivered on the main
            // thread, and errors go to the logger instead of crashing the app.
            Disposable disposable = repository.debounce(250, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(requirement -> notifySelected(requirement),
                            Logger2.getInstance()::logException);

            subscriptions.add(disposable);
        }
    }

    /**
     * Checks the listener again at delivery time, since it may have been cleared during the
     * debounce window.
     */
    private void notifySelected(Requirement requirement) {
        if (requirement != null && listener != null) {
            listener.onRequirementChanged(requirement);
        }
    }

    /**
     * STATUS and HISTORY are the read-only layouts where value views get their right-hand spacing
     * removed.
     */
    private boolean isStatusOrHistory() {
        return mode == DisplayMode.STATUS || mode == DisplayMode.HISTORY;
    }

    private void alignTextEnd(EditText editText) {
        if (editText != null) {
            editText.setGravity(Gravity.END);
        }
    }

    /**
     * Assumes the view sits in a parent whose layout params are MarginLayoutParams, since the cast
     * is not checked.
     */
    private void clearRightMargin(View view) {
        if (view != null) {
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            margins.rightMargin = 0;
            view.setLayoutParams(margins);
            view.requestLayout();
        }
    }

    /**
     * Only TextViews, including EditTexts, are changed. Left, top and bottom padding are kept.
     */
    private void clearRightPadding(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            text.setPadding(text.getPaddingLeft(), text.getPaddingTop(), 0, text.getPaddingBottom());
        }
    }

    /**
     * Emits only when a listener is set, so edits made before setListener are never reported. The
     * value itself is still changed in the list.
     */
    private void notifyRequirementChanged(Requirement requirement) {
        if (listener != null) {
            repository.emit(requirement);
        }
    }

    /**
     * Builds a fresh Configuration that holds only the app locale. It also sets that locale as the
     * process default, which affects every later formatting call that uses the default locale.
     */
    private void updateLocale() {
        Configuration configuration = new Configuration();
        DisplayMetrics displayMetrics;
        android.content.ContextWrapper contextWrapper = null;
        Locale currentLocale;

        // Both accepted context kinds are ContextWrappers, which is what getBaseContext below
        // needs. Any other context leaves resources untouched.
        if (context instanceof Application) {
            contextWrapper = (Application) context;
            currentLocale = LanguageManager.getInstance().getCurrentLocale();
        }
        else if (context instanceof AppCompatActivity) {
            contextWrapper = (AppCompatActivity) context;
            currentLocale = LanguageManager.getInstance().getCurrentLocale();
        }
        else {
            return;
        }

        Locale.setDefault(currentLocale);
        configuration.locale = currentLocale;
        // The update is applied to the base context's Resources, so later resource lookups through
        // that context use the chosen locale.
        displayMetrics = contextWrapper.getBaseContext().getResources().getDisplayMetrics();
        contextWrapper.getBaseContext().getResources().updateConfiguration(configuration, displayMetrics);
    }

    /**
     * A negative position leaves the view without a touch listener.
     */
    private void setScrollOnTouch(View view, int position) {
        if (view != null && position >= 0) {
            view.setOnTouchListener((v, event) -> onItemTouch(position, v, event));
        }
    }

    /**
     * Schedules a scroll 500 ms later that puts the touched row at the top of the list. A layout
     * manager that is not a LinearLayoutManager would fail the cast.
     */
    private boolean onItemTouch(int position, View view, MotionEvent event) {
        if (recyclerView != null) {
            final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            if (layoutManager != null) {
                // A new Handler is bound to the current thread's looper. Touch events arrive on
                // the main thread, so the scroll runs there too.
                new Handler().postDelayed(() -> scrollToPosition(layoutManager, position), 500);
            }
        }

        // Returning false leaves the touch unconsumed, so the EditText still gets focus and cursor
        // placement.
        return false;
    }

    /**
     * Offset 0 aligns the row's top edge with the top of the list.
     */
    private static void scrollToPosition(LinearLayoutManager layoutManager, int position) {
        layoutManager.scrollToPositionWithOffset(position, 0);
    }

    /**
     * Holds the child views of one row. The constructor fills only the fields that match the row's
     * view type, and the others stay null.
     */
    public class RequirementViewHolder extends RecyclerView.ViewHolder {
        private final View rootView;
        private final TextView nameView;
        private ImageView checkImage;
        private TextView valueView;
        private TextView subtitleView;
        private ImageView arrowView;
        private View plusButton;
        private View minusButton;
        private EditText numberEdit;
        private EditText textEdit;
        /**
         * Set once by registerKeyboardListener and never cleared, so each holder registers at most
         * one keyboard listener.
         */
        private ViewTreeObserver.OnGlobalLayoutListener keyboardListener;

        /**
         * The view type decides which ids to look up. Special rows look up link_root, link_view
         * and sub_title, and value rows look up root and attr_name plus the controls for their
         * type.
         */
        RequirementViewHolder(final View itemView, final int viewType) {
            super(itemView);

            // Special rows get no value controls. Only these rows have subtitleView set, and bind
            // uses it only for them.
            if (isSpecialId(viewType)) {
                rootView = itemView.findViewById(R.id.link_root);
                nameView = itemView.findViewById(R.id.link_view);
                subtitleView = itemView.findViewById(R.id.sub_title);
            } else {
                rootView = itemView.findViewById(R.id.root);
                nameView = itemView.findViewById(R.id.attr_name);

                if (viewType == Requirement.ValueType.BOOL.ordinal()) {
                    checkImage = itemView.findViewById(R.id.image_view);
                } else if (viewType == Requirement.ValueType.NUM.ordinal()) {
                    minusButton = itemView.findViewById(R.id.value_minus);
                    numberEdit = itemView.findViewById(R.id.number_value);
                    plusButton = itemView.findViewById(R.id.value_plus);
                } else if (viewType == Requirement.ValueType.NUM_LIST.ordinal() ||
                        viewType == Requirement.ValueType.ENUM.ordinal() ||
                        viewType == Requirement.ValueType.DATE.ordinal() ||
                        viewType == Requirement.ValueType.DATE_TIME.ordinal()) {
                    valueView = itemView.findViewById(R.id.attr_value);
                    arrowView = itemView.findViewById(R.id.layout_attr_arrow);
                } else if (viewType == Requirement.ValueType.STR.ordinal()) {
                    textEdit = itemView.findViewById(R.id.attr_text);
                }
            }
        }

        /**
         * Styles the name first, then fills the value controls by type. Special rows, which have
         * no value, go through bindSpecialRequirement.
         */
        void bind(final Requirement requirement, final int position) {
            // Set name text color and typeface
            int textColor = resolveTextColor(requirement);
            Typeface typeface = createTypeface(textColor);

            nameView.setTextColor(textColor);
            if (typeface != null) {
                nameView.setTypeface(typeface);
            }

            // Non-requirement rows are the special link rows, and only they have a subtitle view.
            if (!requirement.isRequirement()) {
                subtitleView.setTextColor(textColor);
                subtitleView.setTypeface(typeface);
            }

            nameView.setText(requirement.getName());
            // The line limit comes from an integer resource. limitLines then cuts the name after
            // the next layout pass.
            int maxLines = context.getResources().getInteger(R.integer.sp_transport_attrs_max_lines);
            limitLines(nameView, maxLines);

            if (requirement.getValue() != null) {
                // Standard requirement. Has a proper type.
                switch (requirement.getValue().getValueType()) {
                    case BOOL:
                        bindCheckbox(requirement, position);
                        break;
                    case NUM:
                        bindNumberValue(requirement, position);
                        break;
                    case DATE:
                    case DATE_TIME:
                        // Only in PARAMS mode is the whole row wired up for item interaction, so
                        // date and list rows stay inert in read-only modes.
                        if (mode == DisplayMode.PARAMS) {
                            bindItemView(rootView, position);
                        }
                        bindDateValue(requirement);
                        break;
                    case NUM_LIST:
                    case ENUM:
                        if (mode == DisplayMode.PARAMS) {
                            bindItemView(rootView, position);
                        }
                        bindNumListValue(requirement);
                        break;
                    case STR:
                        bindStringValue(requirement, nameView, textEdit, position);
                        // Text rows also register a listener that clears focus once the soft
                        // keyboard closes. The check in registerKeyboardListener limits this to
                        // one per holder.
                        registerKeyboardListener(textEdit);
                        break;
                    default:
                        break;
                }
            } else {
                // Special requirement. Two types are currently supported:
                // - comment requirement (has -100 identifier)
                // - another phone number requirement (has -200 identifier)
                bindSpecialRequirement(requirement);
            }
        }

        /**
         * Skips rows without a checkbox image. A missing value hides the box but keeps its space,
         * and no click handler is set.
         */
        private void bindCheckbox(Requirement requirement, final int position) {
            if (checkImage != null) {
                if (requirement.getValue() == null || requirement.getValue().getCurrentValue() == null) {
                    checkImage.setVisibility(View.INVISIBLE);
                    return;
                }

                updateCheckbox(requirement);

                setCheckboxClick(requirement, position);
            }
        }

        /**
         * Read-only modes leave the checkbox without a click listener.
         */
        private void setCheckboxClick(final Requirement requirement, final int position) {
            if (mode == DisplayMode.PARAMS) {
                checkImage.setOnClickListener(view -> toggleBoolean(requirement, position, view));
            }
        }

        /**
         * Checked boxes use getCheckedDrawable, which depends on the mode. Unchecked boxes always
         * use the accent-tinted outline.
         */
        private void updateCheckbox(Requirement requirement) {
            Drawable drawable = requirement.getValue().getBooleanValue() ? getCheckedDrawable() :
                    BitmapUtils.getTintedDrawable(R.drawable.ic_checkbox_unchecked, R.color.accent);

            checkImage.setImageDrawable(drawable);
        }

        /**
         * Flips the value, stores it back at the same position and redraws the box. The name is
         * restyled only when its color actually changes, for example from muted to primary when a
         * box is first checked.
         */
        private void toggleBoolean(Requirement requirement, int position, View view) {
            // Toggle the value, then update the checkbox image and the name text style
            requirement.getValue().setCurrentValue(!requirement.getValue().getBooleanValue());
            if (requirements != null) {
                requirements.set(position, requirement);
            }
            Drawable drawable = requirement.getValue().getBooleanValue() ? getCheckedDrawable() :
                    BitmapUtils.getTintedDrawable(R.drawable.ic_checkbox_unchecked, R.color.accent);
            checkImage.setImageDrawable(drawable);
            int textColor = resolveTextColor(requirement);
            Typeface typeface = createTypeface(textColor);
            if (nameView.getCurrentTextColor() != textColor) {
                nameView.setTextColor(textColor);
                if (typeface != null) {
                    nameView.setTypeface(typeface);
                }
            }

            notifyRequirementChanged(requirement);
        }

        /**
         * PARAMS shows the plain checked icon. Other modes tint it with the disabled color.
         */
        private Drawable getCheckedDrawable() {
            if (mode == DisplayMode.PARAMS) {
                return BitmapUtils.getDrawable(R.drawable.ic_checkbox_checked);
            } else {
                return BitmapUtils.getTintedDrawable(R.drawable.ic_checkbox_checked, R.color.secondary_accent_disabled_color);
            }
        }

        /**
         * Returns early unless all three stepper views exist, which only happens for rows built as
         * NUM.
         */
        private void bindNumberValue(Requirement requirement, int position) {
            if (minusButton == null || numberEdit == null || plusButton == null) {
                return;
            }

            // Update text color and typeface
            int textColor = resolveTextColor(requirement);
            Typeface typeface = createTypeface(textColor);
            numberEdit.setTextColor(textColor);
            if (typeface != null) {
                nameView.setTypeface(typeface);
            }

            if (requirement.getValue() != null) {
                final String decimalSeparator = NumberUtils.getDecimalSeparator();
                final String negativeSign = NumberUtils.getMinusSign();

                // The minus and plus buttons are wired only in PARAMS mode, and are removed from
                // the layout otherwise.
                if (mode == DisplayMode.PARAMS) {
                    bindClickListener(minusButton, numberEdit, StepDirection.SUB, requirement, decimalSeparator);
                } else {
                    minusButton.setVisibility(View.GONE);
                }

                if (mode == DisplayMode.PARAMS) {
                    bindClickListener(plusButton, numberEdit, StepDirection.ADD, requirement, decimalSeparator);
                } else {
                    plusButton.setVisibility(View.GONE);
                }

                // Order matters here. The input filters and the amount watcher are attached before
                // the text is set, and the value watcher after it, so filling in the initial text
                // does not parse it back or report a change.
                setSelectOnFocus(numberEdit);
                limitWidth(numberEdit);
                addInputFilters(requirement, numberEdit, decimalSeparator, negativeSign);
                setValueText(requirement, numberEdit);
                addValueWatcher(requirement, position, numberEdit);
                // Read-only modes disable the field, which blocks typing.
                numberEdit.setEnabled(mode == DisplayMode.PARAMS);

                // Read-only numbers are right-aligned with no trailing margin or padding, so they
                // line up with the other value views.
                if (isStatusOrHistory()) {
                    alignTextEnd(numberEdit);

                    clearRightMargin(numberEdit);
                    clearRightPadding(numberEdit);
                }
            }

            // Runs even when the value is null, so any number field scrolls its row into place on
            // touch.
            setScrollOnTouch(numberEdit, position);
        }

        private void bindClickListener(View v, EditText e, RequirementAdapter.StepDirection direction, Requirement requirement, String decimalSeparator) {
            if (v != null && e != null && direction != null && requirement != null && requirement.getValue() != null) {
                v.setOnClickListener(view -> changeNumber(requirement, direction, e, decimalSeparator, view));
            }
        }

        /**
         * The field may take at most half the screen width minus two stepper buttons and four
         * small margins. For example, a 1080 px screen with 120 px buttons and 8 px margins gives
         * 540 - 240 - 32 = 268 px.
         */
        private void limitWidth(EditText numberEdit) {
            int buttonSize = (int) context.getResources().getDimension(R.dimen.attr_number_control_size);
            int smallMargin = (int) context.getResources().getDimension(R.dimen.small_margin);

            int maxWidth = (ScreenUtils.getScreenWidth() / 2) - (buttonSize * 2) - (smallMargin * 4);

            numberEdit.setMaxWidth(maxWidth);
        }

        /**
         * Decimal values are stepped as floats and integer values as longs. After each step the
         * result is shown again through setValueText or formatNumberText.
         */
        private void changeNumber(Requirement requirement, RequirementAdapter.StepDirection direction, EditText editText, String decimalSeparator, View view) {
            if (requirement.getValue().isDecimalValue()) {
                // Retrieve value and its limits and increment
                double number = requirement.getValue().getDecimalValue();
                double maxNumber = requirement.getValue().getTypeNumMaxValue();
                double minNumber = requirement.getValue().getTypeNumMinValue();
                double step = requirement.getValue().getTypeNumIncrement();

                // The sum is narrowed to float, so the stored value carries float precision. For
                // example, 0.1 + 0.2 is stored as the float nearest 0.3.
                float newValue = (float) (direction == StepDirection.ADD ? number + step : number - step);

                Number limitValue;
                // This comparison is strict. Any result at or beyond a bound is replaced by the
                // bound on the side of the step's direction. With max 5, value 4.5 and step 0.5,
                // adding gives 5.0, which is not below 5, so 5 (the max) is stored.
                if (newValue < maxNumber && newValue > minNumber) {
                    limitValue = newValue;
                } else {
                    if (direction == StepDirection.ADD) {
                        limitValue = maxNumber;
                    } else {
                        limitValue = minNumber;
                    }
                }
                requirement.getValue().setCurrentValue(limitValue);
                notifyRequirementChanged(requirement);

                setValueText(requirement, editText);
            } else {
                // Retrieve value and its limits and increment
                long number = requirement.getValue().getNumberValue();
                long maxNumber = (long) requirement.getValue().getTypeNumMaxValue();
                long minNumber = (long) requirement.getValue().getTypeNumMinValue();
                long step = (long) requirement.getValue().getTypeNumIncrement();

                long newValue = direction == StepDirection.ADD ? number + step : number - step;

                // Update order requirement
                long limitValue;
                // In the integer branch the bounds are inclusive. Only an in-range result is
                // reported. With max 10, value 9 and step 2, the result 11 is out of range, so 10
                // is stored and nothing is emitted.
                if (newValue <= maxNumber && newValue >= minNumber) {
                    requirement.getValue().setCurrentValue(newValue);
                    notifyRequirementChanged(requirement);
                } else {
                    if (direction == StepDirection.ADD) {
                        limitValue = maxNumber;
                    } else {
                        limitValue = minNumber;
                    }
                    requirement.getValue().setCurrentValue(limitValue);
                }

                // Update text view
                formatNumberText(requirement, editText, decimalSeparator);
            }
        }

        /**
         * Decimal fields get DecimalInputFilter, and integer fields get IntegerInputFilter with
         * extra allowed characters. In Latin locales an AmountTextWatcher is also added, with the
         * fraction length (0 for integers) and the value limits.
         */
        private void addInputFilters(Requirement requirement, EditText numberEdit, String decimalSeparator, String negativeSign) {
            if (requirement.getValue().isDecimalValue()) {
                numberEdit.setFilters(new InputFilter[]{new DecimalInputFilter()});
                // In non-Latin locales the watcher is not added, so only the filter limits input.
                if (!LocaleUtils.isLatinLocale()) {
                    return;
                }
                AmountTextWatcher watcher = new AmountTextWatcher(numberEdit, negativeSign, decimalSeparator,
                        requirement.getValue().getTypeNumFracLen(),
                        requirement.getValue().getTypeNumMaxValue(),
                        requirement.getValue().getTypeNumMinValue());
                numberEdit.addTextChangedListener(watcher);
            } else {
                // The allowed extra characters are the locale's minus sign, with an ASCII hyphen
                // added in front when the requirement allows negative values.
                String sign = requirement.getValue().negativeValuesAllowed() ? "-" + negativeSign : negativeSign;
                IntegerInputFilter filter = new IntegerInputFilter();
                filter.setAllowedChars(sign);
                numberEdit.setFilters(new InputFilter[]{filter});
                if (!LocaleUtils.isLatinLocale()) {
                    return;
                }

                AmountTextWatcher watcher = new AmountTextWatcher(numberEdit, negativeSign, decimalSeparator,
                        0,
                        requirement.getValue().getTypeNumMaxValue(),
                        requirement.getValue().getTypeNumMinValue());
                numberEdit.addTextChangedListener(watcher);
            }
        }

        /**
         * Together these select the whole number on focus or tap, so typing replaces the value
         * instead of adding digits to it.
         */
        private void setSelectOnFocus(EditText numberEdit) {
            numberEdit.setOnClickListener(v -> focusAndSelect(numberEdit, v));
            numberEdit.setOnFocusChangeListener((v, hasFocus) -> selectAllOnFocus(numberEdit, v, hasFocus));
        }

        private static void selectAllOnFocus(EditText numberEdit, View v, boolean hasFocus) {
            if (hasFocus && numberEdit.getText() != null)
                numberEdit.selectAll();
        }

        /**
         * Clearing and then requesting focus fires the focus listener again even when the field
         * was already focused, so a second tap still selects everything.
         */
        private static void focusAndSelect(EditText numberEdit, View v) {
            if (numberEdit.getText() != null) {
                numberEdit.clearFocus();
                numberEdit.requestFocus();
                numberEdit.selectAll();
            }
        }

        /**
         * Removes focus from the activity's decor view and from the field. The keyboard itself is
         * hidden separately by hideSoftInput.
         */
        private void hideKeyboard(EditText text) {
            if (text != null) {
                if (context instanceof AppCompatActivity) {
                    final Window window = ((AppCompatActivity) context).getWindow();
                    if (window != null) {
                        final View view = window.getDecorView();
                        if (view != null)
                            view.clearFocus();
                    }
                }

                // Turning focusability off drops the field's focus. Turning it back on lets the
                // user tap into it again.
                text.setFocusableInTouchMode(false);
                text.setFocusable(false);
                text.setFocusableInTouchMode(true);
                text.setFocusable(true);
            }
        }
        /**
         * Hides the soft keyboard for the window this view belongs to. Flag 0 means no extra hide
         * conditions.
         */
        private void hideSoftInput(View view) {
            if (view != null) {
                InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null)
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }

        /**
         * Writes the value into the field using grouping and the app's number formatting. Nothing
         * happens when the requirement has no value.
         */
        private void setValueText(Requirement requirement, EditText textEdit) {
            Requirement.Value value = requirement.getValue();
            if (value != null) {
                // For decimals, the number of fraction digits is taken from the float itself. 2.5
                // has 1 digit and is formatted by AmountFormatter with one digit, while 3.0 has
                // none and goes through integerFormat as 3.
                if (value.isDecimalValue()) {
                    String stringValue;
                    if (requirement.getValue().isDecimalValue()) {
                        float floatValue = (float) value.getDecimalValue();
                        stringValue = String.valueOf(floatValue);
                        int digits = NumberUtils.countFractionDigits(floatValue);
                        if (digits > 0) {
                            // This changes the shared decimalFormat field, so the setting persists
                            // for every row that formats with it afterwards.
                            decimalFormat.setMinimumFractionDigits(0);
                            AmountFormatter amountFormatter = new AmountFormatter(decimalFormat, digits);
                            stringValue = amountFormatter.format(stringValue, floatValue);
                        } else {
                            stringValue = integerFormat.format((int) floatValue);
                        }
                    } else {
                        stringValue = NumberUtils.formatNumber(String.valueOf(requirement.getValue().getNumberValue()));
                    }

                    stringValue = NumberUtils.formatNumber(stringValue);

                    textEdit.setText(stringValue);
                } else {
                    // For integer requirements a non-zero decimal value takes priority and is
                    // truncated toward zero, so 12.7 shows as 12. Only a zero decimal value falls
                    // back to getNumberValue.
                    double decimalValue = value.getDecimalValue();
                    long intValue;

                    if (decimalValue != 0) {
                        intValue = (long) decimalValue;
                        String valueString = String.valueOf(intValue);
                        valueString = NumberUtils.formatNumber(valueString);
                        textEdit.setText(valueString);
                    } else {
                        intValue = value.getNumberValue();
                        // Non-Latin locales also get their digits converted to the local digit set
                        // after grouping.
                        if (!LocaleUtils.isLatinLocale()) {
                            textEdit.setText(NumberUtils.localizeDigits(NumberUtils.formatNumber(String.valueOf(intValue))));
                        } else {
                            String valueString = String.valueOf(intValue);
                            valueString = NumberUtils.formatNumber(valueString);
                            textEdit.setText(valueString);
                        }
                    }
                }
            }
        }

        /**
         * Fills the value text for NUM_LIST and ENUM rows, colors it, and shows the arrow only
         * when the row is editable.
         */
        private void bindNumListValue(Requirement requirement) {
            if (requirement == null || requirement.getValue() == null) {
                return;
            }

            // Update text color and typeface
            int textColor = resolveTextColor(requirement);
            Typeface typeface = createTypeface(textColor);
            valueView.setTextColor(textColor);
            if (typeface != null) {
                nameView.setTypeface(typeface);
            }

            Requirement.Value value = requirement.getValue();
            if (value != null) {
                Requirement.ValueType valueType = value.getValueType();
                if (valueType == Requirement.ValueType.NUM_LIST) {
                        // Whole numbers are shown through integerFormat. Fractional numbers take
                        // their digit count from the decimal string.
                        double number = value.getDecimalValue();
                        int wholePart = (int) number;
                        double fractionalPart = number - wholePart;

                        if (fractionalPart == 0) {
                            String string = integerFormat.format(wholePart);
                            valueView.setText(string);
                        } else {
                            String string = String.valueOf(number);
                            if (!TextUtils.isEmpty(string)) {
                                // Trailing zeros are stripped before the scale is counted, and
                                // negative scales are raised to 0. A value of 2.50 prints as
                                // "2.5", which has scale 1, so one fraction digit is shown.
                                int digits = Math.max(0, new BigDecimal(string).stripTrailingZeros().scale());
                                AmountFormatter amountFormatter = new AmountFormatter(decimalFormat, digits);
                                string = amountFormatter.format(string, number);
                                valueView.setText(string);
                            }
                        }
                } else if (valueType == Requirement.ValueType.ENUM) {
                    // A translated value wins over the raw server string when one exists. An empty
                    // result is shown as an em dash.
                    String serverString = value.getStringValue();
                    String translatedString = value.getTranslatedCurrentValue();
                    if (translatedString != null) {
                        serverString = translatedString;
                    }
                    String stringValue = TextUtils.isEmpty(serverString) ? "—" : serverString;
                    valueView.setText(stringValue);
                }

                // The arrow shows only in PARAMS mode, since only then is the row interactive.
                arrowView.setVisibility(mode == DisplayMode.PARAMS ? View.VISIBLE : View.GONE);
            }

            if (isStatusOrHistory()) {
                clearRightMargin(valueView);
                clearRightPadding(valueView);
            }
        }

        /**
         * Rebuilds the field's text after a stepper click. Decimal values use the locale separator
         * padded to the required fraction length, and integers are grouped with localized digits
         * where needed.
         */
        private void formatNumberText(Requirement requirement, EditText textEdit, String decimalSeparator) {
            Requirement.Value value = requirement.getValue();
            if (value != null) {
                String resultString;
                if (value.isDecimalValue()) {
                    float number = (float) value.getDecimalValue();
                    resultString = String.valueOf(number);
                    // String.valueOf always writes a dot. The dot is swapped for the locale
                    // separator only when the separator is not a dot and is not already present.
                    if (!TextUtils.isEmpty(resultString) && !resultString.contains(decimalSeparator) && !decimalSeparator.equalsIgnoreCase(".")) {
                        resultString = resultString.replaceAll("[.]", decimalSeparator);
                        int dotPosition = resultString.indexOf(decimalSeparator);
                        String after = resultString.substring(dotPosition + 1);
                        int fractionalLength = after.length();
                        int requiredFractionalLength = value.getTypeNumFracLen();
                        // Pads with zeros up to the configured fraction length. With separator
                        // ",", fraction length 2 and value 2.5, "2.5" becomes "2,5" and then
                        // "2,50". With a dot separator no padding takes place.
                        if (fractionalLength < value.getTypeNumFracLen()) {
                            String zeros = HtmlUtils.repeat("0", requiredFractionalLength - fractionalLength);
                            resultString = resultString + zeros;
                        }
                    }
                    resultString = NumberUtils.formatNumber(resultString);
                } else {
                    long number = value.getNumberValue();

                    if (!LocaleUtils.isLatinLocale()) {
                        resultString = NumberUtils.localizeDigits(NumberUtils.formatNumber(String.valueOf(number)));
                    } else {
                        resultString = String.valueOf(number);
                        resultString = NumberUtils.formatNumber(resultString);
                    }
                }

                textEdit.setText(resultString);
            }
        }

        /**
         * Shows DATE and DATE_TIME values stored as epoch milliseconds, using fixed day-month-year
         * patterns.
         */
        private void bindDateValue(Requirement requirement) {
            if (requirement == null || requirement.getValue() == null) {
                return;
            }

            // Update text color and typeface
            int textColor = resolveTextColor(requirement);
            Typeface typeface = createTypeface(textColor);
            valueView.setTextColor(textColor);
            if (typeface != null) {
                nameView.setTypeface(typeface);
            }

            String strValue = null;
            Requirement.Value value = requirement.getValue();
            TimeProvider timeProvider = TimeProvider.getInstance();

            if (value != null) {
                Requirement.ValueType valueType = value.getValueType();
                if (valueType == Requirement.ValueType.DATE) {
                    long milliseconds = value.getNumberValue();
                    // Zero or negative milliseconds count as unset and show an em dash.
                    if (milliseconds <= 0) {
                        valueView.setText("—");
                    } else {
                        Date date = new Date();
                        date.setTime(milliseconds);
                        strValue = timeProvider.formatWithPattern(date, "dd.MM.yyyy");
                        valueView.setText(strValue);
                    }
                } else if (valueType == Requirement.ValueType.DATE_TIME) {
                    long milliseconds = value.getNumberValue();
                    if (milliseconds <= 0) {
                        valueView.setText("—");
                    } else {
                        Date date = new Date();
                        date.setTime(milliseconds);
                        // The seconds field is added only when the value asks for it, for example
                        // 05.03.2024 14:30:15 instead of 05.03.2024 14:30.
                        strValue = timeProvider.formatWithPattern(date, value.isUseSecondsForDateTime() ? "dd.MM.yyyy HH:mm:ss" : "dd.MM.yyyy HH:mm");
                        valueView.setText(strValue);
                    }
                }

                arrowView.setVisibility(mode == DisplayMode.PARAMS ? View.VISIBLE : View.GONE);
            }

            if (isStatusOrHistory()) {
                clearRightMargin(valueView);
                clearRightPadding(valueView);
            }
        }

        /**
         * Clears focus and hides the keyboard for the done action and for action id 5. It returns
         * true for every action, so all editor actions count as handled.
         */
        private boolean onEditorAction(EditText textView, TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == 5) {
                hideKeyboard(textView);
                hideSoftInput(v);
            }

            return true;
        }

        private void registerKeyboardListener(EditText text) {
            // This listener is registered once per holder and runs on every layout pass while the
            // field is attached. Whenever the keyboard is found closed, the field loses focus.
            if (keyboardListener != null) {
                return;
            }
            // The same listener object is used for adding and removing, since
            // removeOnGlobalLayoutListener needs the exact instance that was added.
            final ViewTreeObserver.OnGlobalLayoutListener layoutListener = () -> hideKeyboardIfHidden(text);
            keyboardListener = layoutListener;
            // The listener is tied to the field's attachment, so it is registered while the field
            // is in a window and removed once the field leaves it.
            text.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    v.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    v.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                }
            });
            // If the field is already attached, the attach callback will not fire for this
            // attachment, so the listener is added directly.
            if (ViewCompat.isAttachedToWindow(text)) {
                text.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            }
        }

        /**
         * Runs on every layout pass of the field's window and clears the field's focus whenever no
         * keyboard is detected.
         */
        private void hideKeyboardIfHidden(EditText text) {
            View view = text.getRootView();
            if (!isKeyboardShown(view)) {
                hideKeyboard(text);
            }
        }

        /**
         * Compares the root view's bottom with the bottom of the visible window frame. A gap of
         * more than 100 dp counts as an open keyboard. At density 2.75 the threshold is 275 px, so
         * an 800 px keyboard is detected and a 48 px navigation bar is not.
         */
        private boolean isKeyboardShown(View rootView) {
            final int MIN_KEYBOARD_HEIGHT_PX = 100;
            Rect visibleBounds = new Rect();
            rootView.getWindowVisibleDisplayFrame(visibleBounds);
            DisplayMetrics dm = rootView.getResources().getDisplayMetrics();
            int heightDiff = rootView.getBottom() - visibleBounds.bottom;
            int minKeyboardHeightPx = (int) (dm.density * MIN_KEYBOARD_HEIGHT_PX);
            return heightDiff > minKeyboardHeightPx;
        }

        /**
         * Fills a text row, then adds the edit watcher, the enabled state, a length filter, editor
         * actions and touch scrolling.
         */
        private void bindStringValue(Requirement requirement, TextView nameView, EditText textEdit, int position) {
            if (requirement == null || requirement.getValue() == null || textEdit == null) {
                return;
            }

            // Update text color and typeface
            int textColor = resolveTextColor(requirement);
            Typeface typeface = createTypeface(textColor);
            nameView.setTextColor(textColor);
            if (typeface != null) {
                nameView.setTypeface(typeface);
            }

            final String stringValue = requirement.getValue().getStringValue();
            // An empty value leaves the field's existing text in place instead of clearing it.
            if (!TextUtils.isEmpty(stringValue)) {
                textEdit.setText(stringValue);
            }

            // The watcher is added after the initial text is set, so filling the field does not
            // report a change.
            addStringWatcher(requirement, textEdit, position);

            textEdit.setEnabled(mode == DisplayMode.PARAMS);

            // setFilters replaces any earlier filters, so the maximum length comes only from the
            // requirement.
            textEdit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(requirement.getValue().getTypeStrMaxLen())});

            if (isStatusOrHistory()) {
                clearRightMargin(textEdit);
                clearRightPadding(textEdit);
            }

            textEdit.setOnEditorActionListener((v, id, event) -> onEditorAction(textEdit, v, id, event));

            setScrollOnTouch(textEdit, position);
        }

        /**
         * Every change stores the trimmed text, writes the requirement back to its position and
         * emits it. The debounce in subscribeToInput then reduces the emissions to one per pause
         * in typing.
         */
        private void addStringWatcher(Requirement requirement, EditText textEdit, int position) {
            textEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (requirements != null) {
                        // Trimming means leading or trailing spaces are never stored, even though
                        // they stay visible in the field.
                        String stringValue = s.toString().trim();
                        requirement.getValue().setCurrentValue(stringValue);
                        requirements.set(position, requirement);

                        notifyRequirementChanged(requirement);
                    }

                    // Update text color and typeface
                    int textColor = resolveTextColor(requirement);
                    Typeface typeface = createTypeface(textColor);
                    if (nameView.getCurrentTextColor() != textColor) {
                        nameView.setTextColor(textColor);
                        if (typeface != null) {
                            nameView.setTypeface(typeface);
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }

        /**
         * Parses the edited number after each change and stores it as a decimal or an integer
         * according to the requirement. It then writes the requirement back, restyles the name and
         * field, and emits the change.
         */
        private void addValueWatcher(Requirement requirement, int position, EditText textEdit) {
            textEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (requirements != null) {
                        // When input is localized, separators are normalized again after
                        // extractText has already turned commas into dots.
                        String text = LocaleUtils.isLocalizedInput() ?
                                NumberUtils.normalizeSeparators(extractText(s)) :
                                extractText(s);
                        if (requirement.getValue().isDecimalValue()) {
                            requirement.getValue().setCurrentValue(NumberUtils.parseDecimal(text));
                        } else {
                            requirement.getValue().setCurrentValue(NumberUtils.parseInteger(text));
                        }

                        // Writing back at the captured position relies on the list order staying
                        // the same while this row exists.
                        requirements.set(position, requirement);

                        // Update text color and typeface
                        int textColor = resolveTextColor(requirement);
                        Typeface typeface = createTypeface(textColor);
                        if (nameView.getCurrentTextColor() != textColor) {
                            nameView.setTextColor(textColor);
                        }
                        if (typeface != null) {
                            nameView.setTypeface(typeface);
                        }
                        if (textEdit.getCurrentTextColor() != textColor) {
                            textEdit.setTextColor(textColor);
                        }
                        notifyRequirementChanged(requirement);
                    }
                }
            });
        }

        /**
         * Trims, removes all whitespace, turns commas into dots and drops one trailing dot unless
         * it is the only character. For example, "1 234," becomes "1234." and then "1234", while a
         * lone "." is kept.
         */
        private String extractText(Editable editable) {
            String number = editable.toString().trim().replaceAll("[\\s]", "").replaceAll("[,]", ".");
            if ((number.length() > 1 && number.endsWith(".")) || number.endsWith(",")) {
                number = number.substring(0, number.length() - 1);
            }

            return number;
        }

        /**
         * The -200 row shows the masked phone number followed by the passenger name. The -100 row
         * shows the order comment.
         */
        private void bindSpecialRequirement(Requirement requirement) {
            if (requirement != null) {
                // It is a special requirement:
                // — comment requirement (has -100 identifier) or
                // — another phone requirement (has -200 identifier).

                String subText = null;
                // The passenger name is added only when there is a phone number. With no phone,
                // the subtitle shows the empty string from getPhoneOrEmpty.
                if (requirement.getRequirementId() == -200) {
                    String secondaryText = getSecondaryText();
                    subText = getPhoneOrEmpty();
                    if (!TextUtils.isEmpty(subText)) {
                        subText = formatHtmlText(subText);
                        if (!TextUtils.isEmpty(subText) && !TextUtils.isEmpty(secondaryText)) {
                            subText = subText + " " + secondaryText;
                        }
                    }
                    subtitleView.setText(subText);
                } else if (requirement.getRequirementId() == -100) {
                    subText = getCommentText();
                    subtitleView.setText(subText);
                }

                // The clickable child is wired with the requirement id, -100 or -200, in the
                // argument where value rows pass their adapter position.
                bindItemView(rootView.findViewById(R.id.clickable), (int) requirement.getRequirementId());
            }
        }

        /**
         * Returns the muted default color for rows that are editable but still unset, and the
         * primary color for everything else. Colors are read through the application context.
         */
        private int resolveTextColor(Requirement requirement) {
            Context context = TaxophoneApplication.instance();
            int colorId = R.color.attrs_default_text_color;

            if (requirement != null) {
                Requirement.Value value = requirement.getValue();
                if (value != null) {
                    Requirement.ValueType valueType = value.getValueType();

                    // In PARAMS mode a row counts as unset when it is an unchecked BOOL, an empty
                    // but non-null STR, or any other type whose value has not changed. A null
                    // string is not treated as empty here.
                    if (mode == DisplayMode.PARAMS &&
                            ((valueType == Requirement.ValueType.BOOL && !value.getBooleanValue())
                            || (valueType == Requirement.ValueType.STR && value.getStringValue() != null && value.getStringValue().isEmpty())
                            || ((valueType == Requirement.ValueType.NUM || valueType == Requirement.ValueType.NUM_LIST ||
                                 valueType == Requirement.ValueType.ENUM || valueType == Requirement.ValueType.DATE ||
                                 valueType == Requirement.ValueType.DATE_TIME)
                                    && !value.isValueChanged()))) {
                        colorId = R.color.attrs_default_text_color;
                    } else {
                        colorId = R.color.primary_text_color;
                    }
                } else {
                    // Special rows are the reverse: they turn primary only in PARAMS mode and only
                    // once the comment or phone text exists. In every other mode they stay muted.
                    if (mode == DisplayMode.PARAMS &&
                            ((isCommentRequirement(requirement) && !getCommentText().isEmpty())
                             || (isOtherPhoneRequirement(requirement) && !getPhoneOrEmpty().isEmpty()))) {
                        colorId = R.color.primary_text_color;
                    } else {
                        colorId = R.color.attrs_default_text_color;
                    }
                }
            }

            return ContextCompat.getColor(context, colorId);
        }

        private boolean isCommentRequirement(Requirement requirement) {
            return requirement.getRequirementId() == -100;
        }

        private boolean isOtherPhoneRequirement(Requirement requirement) {
            return requirement.getRequirementId() == -200;
        }

        /**
         * Muted text is drawn with the light font and primary text with the regular font. The
         * choice compares resolved color values, not resource ids.
         */
        private Typeface createTypeface(int textColor) {
            String fontName = (textColor == ContextCompat.getColor(context, R.color.attrs_default_text_color)) ? "sans-serif-light" : "sans-serif";
            return Typeface.create(fontName, Typeface.NORMAL);
        }

        /**
         * These three getters turn a null from OrderProvider into "", so callers can call isEmpty
         * on the result directly.
         */
        private String getPhoneOrEmpty() {
            String subText = OrderProvider.getInstance().getPhoneToDial();
            if (subText != null) {
                return subText;
            }

            return "";
        }

        private String getCommentText() {
            String subText = OrderProvider.getInstance().getUncreatedOrder().getComment();
            if (subText != null) {
                return subText;
            }

            return "";
        }

        private String getSecondaryText() {
            String subText = OrderProvider.getInstance().getPassengerName();
            if (subText != null) {
                return subText;
            }

            return "";
        }

        // Applies the phone mask (or an unrestricted mask when none is set) to the given text
        private String formatHtmlText(String text) {
            if (!TextUtils.isEmpty(text)) {
                String deviceId = AuthManager.getInstance().getDeviceId();
                PhoneSlotParser parser = new PhoneSlotParser();
                // The phone mask's slots come from parsing the device id with HASH replaced by
                // UNDERSCORE. When the device id is null, anySlot is used.
                final MaskSequence phoneSequence = MaskedText.fromSlots(deviceId == null ? DefaultPhoneSlots.anySlot : parser.parse(deviceId.replace(PhoneNumberFormatter.HASH, PhoneNumberFormatter.UNDERSCORE)));
                phoneSequence.appendText(text);
                return phoneSequence.toString();
            }

            return null;
        }

        /**
         * Waits for the first layout so line counts are known, then cuts the text to the given
         * number of lines with a trailing ellipsis.
         */
        private void limitLines(TextView textView, int lines) {
            textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself first, so it runs only once, and setting the
                    // shortened text does not trigger it again.
                    textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int lineCount;
                    if (textView.getLineCount() > lines) {
                        int lastCharShown = textView.getLayout().getLineEnd(lines - 1);
                        int diff = lines;
                        CharSequence charSequence = textView.getText().subSequence(0, lastCharShown - diff);
                        String string = charSequence.toString().trim() + "…";
                        textView.setText(string);
                        lineCount = lines;
                    } else {
                        lineCount = textView.getLineCount();
                    }
                    // The view is fixed at the final line count, so the row keeps that height.
                    textView.setLines(lineCount);
                }
            });
        }
    }
}
