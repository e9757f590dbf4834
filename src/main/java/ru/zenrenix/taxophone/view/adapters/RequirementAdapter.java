/*
 * Shows a list of Requirement objects as RecyclerView rows, picks one row widget for each value
 * type and lets the user edit values in place. getItemViewType turns each item's ValueType into
 * its ordinal. onCreateViewHolder maps that ordinal back through valueTypeAt to build a checkbox,
 * number, list or text attribute view, and RequirementViewHolder looks up only the child views
 * that type uses. bind styles the name label and then hands off to a per-type binder. Clicks, step
 * buttons and text watchers update the Requirement's value, and toggles and typed text are also
 * stored back into items at the row's position. The DisplayMode from setMode is read at bind time:
 * PARAMS makes controls interactive, while STATUS and HISTORY show them read-only.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.attributes.AttributeCheckboxView;
import app.attributes.AttributeListView;
import app.attributes.AttributeNumberView;
import app.attributes.AttributeTextView;
import app.format.AmountFormatter;
import app.format.DecimalFormats;
import app.format.HtmlUtils;
import app.format.LocaleUtils;
import app.format.NumberUtils;
import app.format.ScreenUtils;
import widgets.AmountTextWatcher;
import inputs.DecimalInputFilter;
import inputs.IntegerInputFilter;

import recycler.BaseRecyclerAdapter;

import ordertime.TimeProvider;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.utils.BitmapUtils;

public class RequirementAdapter extends BaseRecyclerAdapter {

    /**
     * Only in PARAMS do checkboxes, step buttons and edit fields take input. STATUS and HISTORY
     * make isReadOnly true, which strips right margins and padding so values sit at the row's end.
     */
    public enum DisplayMode {
        PARAMS, STATUS, HISTORY;
    }

    /**
     * Decides whether stepValue adds or subtracts the value's increment. ADD is wired to the plus
     * button and SUB to the minus button.
     */
    public enum StepDirection {
        ADD, SUB;
    }

    /**
     * Null until setMode is called. With null, every PARAMS check fails, so controls behave as in
     * a non-PARAMS mode, yet isReadOnly still returns false.
     */
    private DisplayMode mode;

    /**
     * Application context, used to construct row views and to resolve integers, dimensions and
     * colors.
     */
    private final Context context;
    /**
     * integerFormat renders whole numbers. decimalFormat is handed to AmountFormatter for
     * fractional ones, and bindDisplayValue sets its minimum fraction digits, so that setting
     * stays in effect for later uses in bindList.
     */
    private final DecimalFormat integerFormat;
    private final DecimalFormat decimalFormat;

    /**
     * Raw list whose elements are cast to Requirement when read. setItems keeps the caller's
     * reference, so every items.set in the holder changes the caller's list as well.
     */
    private List items ;

    /**
     * The context comes from the application singleton, so all row views are built with the
     * application context.
     */
    public RequirementAdapter () {
        integerFormat = DecimalFormats.getIntegerFormat();
        decimalFormat = DecimalFormats.getDecimalFormat();
        context = TaxophoneApplication.instance();
    }


    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be attached before setItems is called.
        return items == null ? 0 : items.size();
    }


    @Override
    public int getItemViewType(int position) {

        if (items != null) {

            Requirement item = (Requirement) items.get(position);

            if (item != null) {
                // The view type is the value type's ordinal. For example, a view type of 1 is
                // turned back into NUM by valueTypeAt in onCreateViewHolder.
                return item.getValue().getValueType().ordinal();
            }
        }

        // A null list or a null item yields -1. valueTypeAt returns null for that, and
        // onCreateViewHolder then throws.
        return -1;
    }


    @Override
    public RequirementViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        Requirement.ValueType valueType = valueTypeAt(viewType);

        // Any view type that valueTypeAt does not recognise, including -1, stops holder creation
        // with a RuntimeException.
        if (valueType == null)
            throw  new RuntimeException();

        View viewRoot;

        // NUM_LIST, ENUM, DATE and DATE_TIME share AttributeListView. The holder looks up the
        // value text and arrow for exactly these four types.
        switch (valueType) {

            case BOOL:

                viewRoot = new AttributeCheckboxView(context);
                break;

            case NUM:

                viewRoot = new AttributeNumberView(context);
                break;

            case NUM_LIST:

            case ENUM:

            case DATE:

            case DATE_TIME:

                viewRoot = new AttributeListView(context);
                break;


            case STR:

                viewRoot = new AttributeTextView(context);
                break;

            default:

                viewRoot = null;
                break;
        }

        // Rows fill the list's width and take the height of their content.
        viewRoot.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                               ViewGroup.LayoutParams.WRAP_CONTENT));

        // viewType is passed on so the holder looks up only the children that exist in this
        // widget.
        return new RequirementViewHolder(viewRoot, viewType );

    }// конец: onCreateViewHolder


    /**
     * The cast holds because onCreateViewHolder only ever creates RequirementViewHolder instances.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        //  -----------------------------------------------   привязка аттрибутов  ----------------------

        bindItem((RequirementViewHolder) holder, position);

    }// конец: onBindViewHolder



    /**
     * Zeroes the right margin of a read-only value view and asks for a new layout. A null view is
     * ignored, and the layout params are cast to MarginLayoutParams.
     */
    private static void clearRightMargin( View view ) {

        if (view != null) {

            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

            layoutParams.rightMargin = 0;

            view.setLayoutParams( layoutParams );

            view.requestLayout();
        }
    }

    /**
     * Stores the list without copying it and without notifying the RecyclerView, so the caller
     * must trigger a refresh for changes to show.
     */
    public void setItems( List items ) {

        this.items = items;
    }

    public List getItems () {

        return items;
    }

    /**
     * Only rows bound after this call pick up the new mode. Rows already bound keep the listeners
     * and visibility set under the old mode until they are bound again.
     */
    public void setMode(DisplayMode mode) {
        this.mode = mode;
    }


    public void bindItem( RequirementViewHolder holder, int pos) {

        if (items != null) {

            // A non-recyclable holder is never reused for another position. The watchers and click
            // listeners attached during bind capture this item and position, and this keeps them
            // tied to this row.
            holder.setIsRecyclable(false);
            holder.bind((Requirement) items.get(pos), pos);
        }
    }


    // View types are the ordinals of Requirement.ValueType
    private Requirement.ValueType valueTypeAt(int viewType) {
        // Inverse of getItemViewType's ordinal: for example, 4 gives ENUM and 6 gives DATE_TIME.
        // Any value outside 0 to 6 gives null.
        switch (viewType) {
            case 0:
                return Requirement.ValueType.BOOL;
            case 1:
                return Requirement.ValueType.NUM;
            case 2:
                return Requirement.ValueType.NUM_LIST;
            case 3:
                return Requirement.ValueType.STR;
            case 4:
                return Requirement.ValueType.ENUM;
            case 5:
                return Requirement.ValueType.DATE;
            case 6:
                return Requirement.ValueType.DATE_TIME;
            default:
                return null;
        }

    }


    /**
     * Inner class, so it reads the adapter's mode, items, context and formatters directly. Only
     * the view fields for its own value type are filled; the rest stay null.
     */
    public class RequirementViewHolder extends RecyclerView.ViewHolder {

        private final View rootView;

        private final TextView nameView;

        private EditText textEdit;

        private TextView valueView;

        private ImageView checkBox;

        private EditText numberEdit;

        private View minusButton;

        private View plusButton;

        private ImageView arrowView;


        private RequirementViewHolder(View itemView, int viewType) {

            super(itemView);


            // The root and name label are looked up for every type. The name is styled for every
            // row, and the root is passed to bindItemView for list and date rows in PARAMS mode.
            rootView = itemView.findViewById(R.id.root);

            nameView = itemView.findViewById(R.id.attr_name);


            // Branches on the same ordinal as onCreateViewHolder. For example, a BOOL row finds
            // only its check image and leaves the number, list and text fields null.
            if (viewType == Requirement.ValueType.BOOL.ordinal())

                checkBox = itemView.findViewById(R.id.image_view);

            else if (viewType == Requirement.ValueType.NUM.ordinal()) {

                minusButton = itemView.findViewById(R.id.value_minus);
                numberEdit = itemView.findViewById(R.id.number_value);
                plusButton = itemView.findViewById(R.id.value_plus);


            } else if (viewType == Requirement.ValueType.NUM_LIST.ordinal() || viewType == Requirement.ValueType.ENUM.ordinal()
                    || viewType == Requirement.ValueType.DATE.ordinal() || viewType == Requirement.ValueType.DATE_TIME.ordinal()) {

                valueView = itemView.findViewById(R.id.attr_value);
                arrowView = itemView.findViewById(R.id.layout_attr_arrow);

            } else if (viewType == Requirement.ValueType.STR.ordinal()) {

                textEdit = itemView.findViewById(R.id.attr_text);

            }

        }

        /**
         * The item and its value must be non-null, because getValue().getValueType() is read here
         * without a check. The per-type binders then check their own fields.
         */
        private void bind(Requirement item, int position) {


            Typeface typeface;

            nameView.setTextColor(textColorFor(item));

            nameView.setText(item.getName());

            typeface = typefaceFor(item);

            nameView.setTypeface(typeface);


            // The maximum line count comes from an integer resource and is applied after layout by
            // limitLines.
            final int maxLines = context.getResources().getInteger(R.integer.sp_transport_attrs_max_lines);

            limitLines(nameView, maxLines);


            Requirement.ValueType valueType = item.getValue().getValueType();

            switch (valueType) {

                case BOOL:

                    bindBoolean(item, position);
                    break;


                case NUM:

                    bindNumber(item, position);
                    break;

                case NUM_LIST:

                case ENUM:

                    // In PARAMS mode the whole row is passed to bindItemView with its position. In
                    // other modes the row gets no such binding.
                    if (mode == DisplayMode.PARAMS) {
                        bindItemView(rootView, position);
                    }

                    bindList(item);

                    break;

                case DATE:

                case DATE_TIME:

                    // Same PARAMS-only row binding as for the list types.
                    if (mode == DisplayMode.PARAMS) {
                        bindItemView(rootView, position);
                    }

                    bindDate(item);

                    break;


                case STR:

                    // bindString is given the name label and text field explicitly, and it
                    // re-applies the name's color and typeface itself.
                    bindString(item, nameView, textEdit, position);
            }

        }


        /**
         * A missing value or current value hides the check image but keeps its space, since
         * INVISIBLE is used rather than GONE. Otherwise the icon shows the boolean, and a toggle
         * listener is set in PARAMS mode.
         */
        private void bindBoolean(final Requirement item, final int position) {

            if (this.checkBox != null) {

                if (item.getValue() == null || item.getValue().getCurrentValue() == null)
                    this.checkBox.setVisibility(View.INVISIBLE);

                else {

                    updateCheckIcon(item);
                    setBooleanClickListener(item, position);
                }
            }

        }

        private void setBooleanClickListener(Requirement item, int position) {

            // Outside PARAMS no listener is attached, so the check image only displays the value.
            if (mode == DisplayMode.PARAMS) {
                checkBox.setOnClickListener( view -> toggleBoolean( item, position, view ));
            }

        }

        /**
         * true shows the mode-dependent checked drawable, and false shows the unchecked drawable
         * tinted with the accent color. toggleBoolean repeats the same choice.
         */
        private void updateCheckIcon(Requirement item) {

            Drawable checkIcon;
            if (item.getValue().getBooleanValue()) {
                checkIcon = checkedDrawable();
            } else {
                checkIcon = BitmapUtils.getTintedDrawable(R.drawable.ic_checkbox_unchecked, R.color.accent);
            }
            checkBox.setImageDrawable(checkIcon);
        }


        private void bindNumber(final Requirement item, final int position) {

            // Does nothing unless all three number controls were found, that is, unless the row
            // was created as a NUM view.
            if (this.minusButton != null && this.numberEdit != null && this.plusButton != null) {

                this.numberEdit.setTextColor( textColorFor(item));
                this.numberEdit.setTypeface(typefaceFor(item));

                if (item.getValue() != null) {

                    final String decimalSeparator = NumberUtils.getDecimalSeparator();

                    final String groupSeparator = NumberUtils.getGroupSeparator();


                    // In PARAMS mode the minus and plus buttons step the value. In other modes
                    // they are removed from layout with GONE.
                    if (mode == DisplayMode.PARAMS) {
                        setStepClickListener(minusButton, numberEdit, StepDirection.SUB, item, decimalSeparator);

                    } else {
                        minusButton.setVisibility(View.GONE);
                    }


                    if (mode == DisplayMode.PARAMS) {
                        setStepClickListener(plusButton, numberEdit, StepDirection.ADD, item, decimalSeparator);
                    } else {
                        plusButton.setVisibility(View.GONE);
                    }

                    attachSelectionListeners(this.numberEdit);
                    limitMaxWidth(this.numberEdit);
                    installInputFilter(item, this.numberEdit, decimalSeparator, groupSeparator);

                    // Filters and the formatting watcher are installed before this setText, so the
                    // initial value passes through them. The saving watcher is added only
                    // afterwards, so this initial text does not trigger a write back into items.
                    bindDisplayValue(item, this.numberEdit);

                    addValueWatcher(item, position, this.numberEdit);

                    // The field is editable only in PARAMS mode.
                    this.numberEdit.setEnabled(mode == DisplayMode.PARAMS);


                    // In STATUS and HISTORY, where the step buttons are GONE, the number is
                    // aligned to the end with no right margin or padding.
                    if (isReadOnly()) {

                        setRightGravity(this.numberEdit);
                        clearRightMargin(this.numberEdit);
                        clearRightPadding(this.numberEdit);
                    }


                }
            }
        }


        private void attachSelectionListeners(final EditText editText) {

            // A tap or gaining focus both select the whole text, so typing replaces the value
            // instead of inserting into it.
            editText.setOnClickListener(view -> focusAndSelectAll(editText, view));
            editText.setOnFocusChangeListener(((view, hasFocus) -> selectAllOnFocus(editText, view, hasFocus)));
        }

        private static void focusAndSelectAll(final EditText editText, final View view) {

            if (editText.getText() != null) {

                // Clearing focus and requesting it again makes a tap on an already focused field
                // go through the focus path, and then selects everything.
                editText.clearFocus();
                editText.requestFocus();
                editText.selectAll();
            }
        }

        private static void selectAllOnFocus(final EditText editText, final View view, final boolean hasFocus) {

            if (hasFocus && editText.getText() != null)
                editText.selectAll();
        }


        /**
         * Caps the field at half the screen width minus two control sizes and four small margins.
         * For example, a 1080 px screen, 48 px controls and 8 px margins give 540 - 96 - 32 = 412
         * px.
         */
        private void limitMaxWidth(final EditText editText) {

            int controlSize = (int) context.getResources().getDimension(R.dimen.attr_number_control_size);
            int screenWidth = ScreenUtils.getScreenWidth();
            int padding = (int) context.getResources().getDimension(R.dimen.small_margin);

            editText.setMaxWidth((screenWidth / 2 - controlSize * 2 - padding * 4 ));
        }


        /**
         * setFilters replaces any earlier filters, while the AmountTextWatcher is added on top of
         * watchers already attached. The watcher gets the value's fraction length for decimals and
         * 0 for whole numbers, plus the value's max and min. It is attached only when locale
         * formatting is enabled.
         */
        private void installInputFilter(final Requirement item, EditText numberEdit, String decimalSeparator, String groupSeparator) {

            if (item.getValue().isDecimalValue()) {

                numberEdit.setFilters(new InputFilter[]{new DecimalInputFilter()});

                if (!LocaleUtils.isFormattingEnabled()) return;
                numberEdit.addTextChangedListener(new AmountTextWatcher(numberEdit, groupSeparator, decimalSeparator, item.getValue().getTypeNumFracLen(), item.getValue().getTypeNumMaxValue(), item.getValue().getTypeNumMinValue()));

            } else {
                // Whole numbers may contain the group separator, plus a leading minus when
                // negatives are allowed. For example, with a space as the group separator the
                // allowed characters are a minus and a space.
                String allowedSymbols = item.getValue().negativeValuesAllowed() ? "-" + groupSeparator : groupSeparator;

                IntegerInputFilter integerInputFilter = new IntegerInputFilter();
                integerInputFilter.setAllowedChars(allowedSymbols);
                numberEdit.setFilters(new InputFilter[]{integerInputFilter});
                if (!LocaleUtils.isFormattingEnabled()) return;
                numberEdit.addTextChangedListener(new AmountTextWatcher(numberEdit, groupSeparator, decimalSeparator, 0, item.getValue().getTypeNumMaxValue(), item.getValue().getTypeNumMinValue()));
            }
        }


        /**
         * Writes the value into the field in display form. Decimals are cast to float: if the
         * float has fractional places, AmountFormatter formats it with that many places; otherwise
         * integerFormat is used, so 12.0 shows as 12. The digits are then localized.
         */
        private void bindDisplayValue(final Requirement attribute, final EditText editText) {

            final Requirement.Value value = attribute.getValue();

            if (value != null) {

                String formattedValue;

                if (value.isDecimalValue()) {

                    if (attribute.getValue().isDecimalValue()) {

                        float floatValue = (float) value.getDecimalValue();

                        final String stringValue = String.valueOf(floatValue);

                        int decimalPlaces = NumberUtils.getDecimalPlaces(floatValue);

                        if (decimalPlaces > 0) {

                            // The minimum fraction digits are reset to 0 on this adapter's
                            // decimalFormat before AmountFormatter uses it.
                            decimalFormat.setMinimumFractionDigits(0);

                            formattedValue = new AmountFormatter(decimalFormat, decimalPlaces).format(stringValue, floatValue);
                        } else {

                            formattedValue = integerFormat.format((int) floatValue);
                        }
                    } else {

                        long longValue = attribute.getValue().getNumberValue();

                        formattedValue = String.valueOf(longValue);
                    }

                    formattedValue = NumberUtils.localizeDigits(formattedValue);


                } else {

                    // When locale formatting is disabled, whole numbers are localized and grouped
                    // here. When it is enabled they are only localized, and installInputFilter has
                    // attached an AmountTextWatcher for that case.
                    long longValue = value.getNumberValue();

                    if (!LocaleUtils.isFormattingEnabled()) {

                        formattedValue = NumberUtils.groupDigits(NumberUtils.localizeDigits(String.valueOf(longValue)));

                    } else {

                        formattedValue = String.valueOf(longValue);

                        formattedValue = NumberUtils.localizeDigits(formattedValue);
                    }
                }

                // setText also fires every text watcher already attached to the field, including
                // any value watcher from an earlier bind.
                editText.setText(formattedValue);

            }

        }


        /**
         * After each edit the text is normalized, delocalized if input is localized, and parsed as
         * a decimal or a whole number depending on the value's kind. The result is stored on the
         * item, and the item is written back into items at index. The name and field are restyled
         * only when the color textColorFor expects differs from the current one.
         */
        private void addValueWatcher(final Requirement item, final int index, EditText numberEdit) {

            numberEdit.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable editable) {

                    // Nothing is parsed or saved while items is null.
                    if (items != null) {

                        String value;

                        if (LocaleUtils.isLocalizedInput()) {
                            value = NumberUtils.delocalizeDigits(normalizeNumber(editable));
                        } else {
                            value = normalizeNumber(editable);
                        }

                        if (item.getValue().isDecimalValue()) {
                            item.getValue().setCurrentValue(NumberUtils.parseDecimal(value));
                        } else {
                            item.getValue().setCurrentValue(NumberUtils.parseNumber(value));
                        }

                        // index is the bind position captured when this watcher was added.
                        items.set(index, item);


                        if (nameView.getCurrentTextColor() != textColorFor(item)) {
                            nameView.setTextColor(textColorFor(item));
                            nameView.setTypeface(typefaceFor(item));
                        }
                        if (numberEdit.getCurrentTextColor() != textColorFor(item)) {
                            numberEdit.setTextColor(textColorFor(item));
                            numberEdit.setTypeface(typefaceFor(item));
                        }
                    }

                }
            });
        }

        // Strips whitespace, turns commas into dots and drops a trailing separator
        private String normalizeNumber(final Editable editable) {

            String value = editable.toString().trim();

            // For example, " 1 234,5 " is trimmed to "1 234,5", loses its inner space to become
            // "1234,5", and then becomes "1234.5".
            value = value.replaceAll("[\\s]", "");

            value = value.replaceAll("[,]", ".");

            if (value.length() > 1 && value.endsWith(".") || value.endsWith(","))
                value = value.substring(0, value.length() - 1);

            return value;
        }

        private void setStepClickListener(View view, EditText numberEdit, StepDirection stepDirection, final Requirement item, String decimalSeparator) {

            // If a view, the direction, the item or its value is missing, the button gets no
            // listener. The decimal separator is captured for bindEditedValue.
            if (view == null || numberEdit == null || stepDirection == null || item == null || item.getValue() == null)
                return;

            view.setOnClickListener(v -> stepValue( item, stepDirection, numberEdit, decimalSeparator, v ));
        }

        private void stepValue( Requirement attribute, StepDirection direction, EditText editText, String decimalSeparator, View view) {

            final Requirement.Value value = attribute.getValue();

            if (value.isDecimalValue()) {

                double curValue = attribute.getValue().getDecimalValue();

                double maxValue = value.getTypeNumMaxValue();

                double minValue = value.getTypeNumMinValue();

                double step = value.getTypeNumIncrement();


                // The stepped decimal is cast to float before it is compared with the bounds.
                float newValue = (float) (direction == StepDirection.ADD ? curValue + step : curValue - step);

                // Decimals are kept only strictly inside min and max; otherwise they are clamped.
                // For example, current 9.5, step 1 and max 10 give 10.5, and 10 is stored.
                if (newValue < maxValue && newValue > minValue) {

                    value.setCurrentValue(newValue);

                } else {

                    value.setCurrentValue(newValue >= maxValue ? maxValue : minValue);
                }

                // This setText passes through the value watcher added during bind, which parses
                // the text again and stores it on the value and in items.
                bindDisplayValue(attribute, editText);

            } else {

                long curValue = attribute.getValue().getNumberValue();

                final long maxValue = (long) value.getTypeNumMaxValue();

                final long minValue = (long) value.getTypeNumMinValue();

                final long step = (long) value.getTypeNumIncrement();


                curValue = direction == StepDirection.ADD ? curValue + step : curValue - step;

                // Whole-number bounds are inclusive. For example, current 5, step 2 and max 6 give
                // 7, which is above max, so 6 is stored; a result of exactly 6 would be kept as
                // is.
                if (curValue <= maxValue && curValue >= minValue) {

                    value.setCurrentValue(curValue);

                } else {

                    value.setCurrentValue(curValue > maxValue ? maxValue : minValue);
                }

                // Whole numbers are shown again through bindEditedValue, whose setText also
                // reaches the value watcher.
                bindEditedValue(attribute, editText, decimalSeparator);
            }

        }

        /**
         * Shows a stepped value again. Whole numbers are grouped only when locale formatting is
         * disabled, as in bindDisplayValue. Decimal digits are localized after any separator
         * change.
         */
        private void bindEditedValue(final Requirement item, final EditText editText, String decimalSeparator) {

            final Requirement.Value value = item.getValue();

            final String formattedValue;

            if (value != null) {

                if (value.isDecimalValue()) {

                    String stringValue = String.valueOf((float) value.getDecimalValue());

                    if (!TextUtils.isEmpty(stringValue)) {

                        // When the separator is not a dot, the float's dot is replaced by it; with
                        // a comma, 2.5 becomes 2,5. Zeros from HtmlUtils.repeat are then appended
                        // when the fraction is shorter than the value's fraction length.
                        if (!stringValue.contains(decimalSeparator) && !decimalSeparator.equalsIgnoreCase(".")) {

                            stringValue = stringValue.replaceAll("[.]", decimalSeparator);

                            int commaPos = stringValue.indexOf(decimalSeparator);

                            String fraction = stringValue.substring(commaPos + 1);

                            int currentPlaces = fraction.length();

                            int needPlaces = value.getTypeNumFracLen();

                            if (currentPlaces < value.getTypeNumFracLen()) {

                                String zeros = HtmlUtils.repeat("0", needPlaces - commaPos);

                                stringValue += zeros;
                            }
                        }
                    }

                    formattedValue = NumberUtils.localizeDigits(stringValue);

                } else {

                    String stringValue = String.valueOf(value.getNumberValue());

                    if (LocaleUtils.isFormattingEnabled()) {

                        formattedValue = NumberUtils.localizeDigits(stringValue);
                    } else {

                        formattedValue = NumberUtils.groupDigits(NumberUtils.localizeDigits(stringValue));
                    }
                }

                editText.setText(formattedValue);
            }
        }

        /**
         * Saves the trimmed text as the current value on every change, in onTextChanged rather
         * than afterTextChanged, and writes the item back into items at index. The name restyle
         * runs even when items is null.
         */
        private void addTextWatcher(final Requirement item, final EditText editText, final int index) {

            editText.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {


                    if (items != null) {

                        String value = charSequence.toString().trim();

                        item.getValue().setCurrentValue(value);

                        items.set(index, item );
                    }

                    if (nameView.getCurrentTextColor() != textColorFor(item)) {
                        nameView.setTextColor(textColorFor(item));
                        nameView.setTypeface(typefaceFor(item));
                    }

                }

                @Override
                public void afterTextChanged(Editable editable) {}
            });
        }


        /**
         * For NUM_LIST, a whole number goes through integerFormat, so 3.0 shows as 3. Otherwise
         * the place count is the scale of the double's string form with trailing zeros stripped,
         * so 0.125 gives 3, and AmountFormatter formats with that many places. ENUM shows its
         * string value, or a dash when that is empty.
         */
        private void bindList(final Requirement item) {


            if (item != null && item.getValue() != null) {

                Requirement.ValueType valueType;

                valueView.setTextColor(textColorFor(item));

                valueView.setTypeface(typefaceFor(item));


                final Requirement.Value value = item.getValue();

                if (value != null) {

                    valueType = value.getValueType();

                    if (valueType == Requirement.ValueType.NUM_LIST) {

                        double doubleValue = value.getDecimalValue();

                        int intValue = (int) doubleValue;

                        if (doubleValue - intValue != 0) {

                            final String stringValue = String.valueOf(doubleValue);

                            if (!TextUtils.isEmpty(stringValue)) {

                                // Math.max keeps the place count from going below zero when
                                // stripping leaves a negative scale.
                                int decimalPlaces = Math.max(0, new BigDecimal(stringValue).stripTrailingZeros().scale());

                                AmountFormatter formatter = new AmountFormatter(decimalFormat, decimalPlaces);

                                valueView.setText(formatter.format(stringValue, doubleValue));
                            }

                        } else {

                            valueView.setText(integerFormat.format(intValue));
                        }

                    } else if (valueType == Requirement.ValueType.ENUM) {

                        final String stringValue = value.getStringValue();

                        valueView.setText(!TextUtils.isEmpty(stringValue) ? stringValue : "—");

                    }


                    // The arrow is shown only in PARAMS mode, the only mode in which bind passes
                    // the row to bindItemView.
                    arrowView.setVisibility( (mode == DisplayMode.PARAMS) ? View.VISIBLE : View.GONE );

                }

                if (isReadOnly()) {

                    clearRightMargin(valueView);
                    clearRightPadding(valueView);
                }

            }

        }


        /**
         * A value of zero or less shows a dash. Otherwise TimeProvider formats it as
         * day.month.year; DATE_TIME adds hours and minutes, and seconds only when the value asks
         * for them.
         */
        private void bindDate(final Requirement item) {

            if (item != null && item.getValue() != null) {

                Requirement.ValueType valueType;

                int color = textColorFor(item);

                Typeface typeface = typefaceFor(item);

                valueView.setTextColor(color);

                // Here the typeface goes on the value view, as in bindList.
                if (typeface != null) valueView.setTypeface(typeface);


                final Requirement.Value value = item.getValue();

                final TimeProvider provider = TimeProvider.getInstance();

                if (value != null) {

                    valueType = value.getValueType();

                    if (valueType == Requirement.ValueType.DATE) {

                        long longValue = value.getNumberValue();

                        if (longValue <= 0) valueView.setText("—"); // longDash
                        else {

                            // The stored number is treated as epoch milliseconds through
                            // Date.setTime.
                            final Date date = new Date();

                            date.setTime(longValue);

                            String stringValue = provider.formatWithPattern(date, "dd.MM.yyyy");

                            valueView.setText(stringValue);
                        }


                    } else if (valueType == Requirement.ValueType.DATE_TIME) {

                        long longValue = value.getNumberValue();

                        if (longValue <= 0) valueView.setText("—");

                        else {


                            final Date date = new Date();

                            date.setTime(longValue);

                            String pattern = value.isUseSecondsForDateTime() ? "dd.MM.yyyy HH:mm:ss" : "dd.MM.yyyy HH:mm";

                            String stringValue = provider.formatWithPattern(date, pattern);

                            valueView.setText(stringValue);
                        }
                    }

                    arrowView.setVisibility((mode == DisplayMode.PARAMS) ? View.VISIBLE : View.GONE);

                }


                if (isReadOnly()) {

                    clearRightMargin(valueView);

                    clearRightPadding(valueView);
                }
            }

        }

        /**
         * Waits for a global layout, when the line count is known, and runs once. Text longer than
         * maxLines is cut to a prefix ending before the end of the last allowed line, given an
         * ellipsis, and the view is fixed at maxLines lines. Shorter text has its height fixed to
         * its own line count.
         */
        private void limitLines(final TextView textView, final int maxLines) {


            textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {

                    // The listener is removed first so that the setText and setLines calls below
                    // do not bring this callback back on the next layout.
                    textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    if (textView.getLineCount() > maxLines) {

                        int endPos = textView.getLayout().getLineEnd(maxLines - 1);

                        String partialText = textView.getText().subSequence(0, endPos - maxLines).toString().trim();

                        partialText = partialText + "…";

                        textView.setText(partialText);

                        textView.setLines(maxLines);

                    } else {
                        textView.setLines(textView.getLineCount());
                    }

                }
            });


        }

        /**
         * Flips the boolean, stores the item back at index, redraws the icon by the same rule as
         * updateCheckIcon, and restyles the name. For example, unchecking in PARAMS mode makes
         * isEmptyParam true, so the name switches to the history text color and the light
         * typeface.
         */
        private void toggleBoolean( Requirement item, int index, View view ) {

            Drawable checkIcon;

            item.getValue().setCurrentValue( !item.getValue().getBooleanValue() );

            if (items != null) {
                items.set(index, item);
            }

            if (item.getValue().getBooleanValue()) {
                checkIcon = checkedDrawable();
            } else {
                checkIcon = BitmapUtils.getTintedDrawable(R.drawable.ic_checkbox_unchecked, R.color.accent);
            }


            checkBox.setImageDrawable(checkIcon);

            if (nameView.getCurrentTextColor() != textColorFor(item)) {
                nameView.setTextColor(textColorFor(item));
                nameView.setTypeface(typefaceFor(item));
            }
        }

        /**
         * An empty or null string leaves the field's existing text as it is. The watcher and
         * length filter are added after setText, so the initial text is neither saved back nor cut
         * by the limit.
         */
        private void bindString(Requirement item, TextView nameView, final EditText editText, final int index) {

            if (item != null && item.getValue() != null && editText != null) {

                nameView.setTextColor(textColorFor(item));
                nameView.setTypeface(typefaceFor(item));

                final String value = item.getValue().getStringValue();

                if (!TextUtils.isEmpty(value)) {

                    editText.setText(value);
                }

                addTextWatcher(item, editText, index);
                editText.setEnabled(mode == DisplayMode.PARAMS);
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(item.getValue().getTypeStrMaxLen())});

                if (isReadOnly()) {

                    clearRightMargin(editText);
                    clearRightPadding(editText);
                }
            }

        }

        /**
         * Only TextViews, EditText included, are changed; their left, top and bottom padding are
         * kept.
         */
        private  void clearRightPadding(View v) {

            if (v instanceof TextView) {
                TextView textView = (TextView) v;
                textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(), 0, textView.getPaddingBottom());
            }
        }


        private void setRightGravity(EditText editText) {

            if (editText != null) {

                editText.setGravity(Gravity.END);
            }
        }


        /**
         * Null or empty-looking items get the light typeface and all others the regular one, both
         * taken from WorkTypeAdapter.
         */
        private Typeface typefaceFor(Requirement item) {


            if (item != null) {
                if (isEmptyParam(item)) return WorkTypeAdapter.LIGHT_TYPEFACE;
                return WorkTypeAdapter.REGULAR_TYPEFACE;
            }

            return WorkTypeAdapter.LIGHT_TYPEFACE;
        }

        /**
         * Only PARAMS mode can report an item as empty, and the item's value must be non-null.
         * BOOL is empty when false; STR, DATE and DATE_TIME are empty when their string value is
         * non-null and empty. For example, "" counts as empty and null does not. NUM, NUM_LIST and
         * ENUM are never empty.
         */
        private boolean isEmptyParam(Requirement item) {

            boolean isEmpty = false;

            if (item != null) {

                Requirement.Value value = item.getValue();

                Requirement.ValueType valueType = value.getValueType();

                isEmpty = mode == DisplayMode.PARAMS &&

                        ((valueType == Requirement.ValueType.BOOL && !value.getBooleanValue())

                                || ((valueType == Requirement.ValueType.STR || valueType == Requirement.ValueType.DATE || valueType == Requirement.ValueType.DATE_TIME)

                                && value.getStringValue() != null && value.getStringValue().isEmpty()));
            }
            return isEmpty;
        }

        private int textColorFor(Requirement item) {
            // Uses the same test as typefaceFor. Several listeners compare this color with the
            // current one to skip restyling when nothing changed.
            return item == null || isEmptyParam(item)
                    ? ContextCompat.getColor(context, R.color.order_history_text_color)
                    : ContextCompat.getColor(context, R.color.toolbar_title_text_color);
        }


        private Drawable checkedDrawable() {
            // In PARAMS mode the checked icon is used untinted. In other modes it is tinted with
            // the disabled secondary accent color.
            return mode == DisplayMode.PARAMS
                    ? BitmapUtils.getDrawable(R.drawable.ic_checkbox_checked)
                    : BitmapUtils.getTintedDrawable(R.drawable.ic_checkbox_checked, R.color.secondary_accent_disabled_color);
        }


    }// конец:  RequirementViewHolder


    private boolean isReadOnly() {

        // A null mode counts as neither STATUS nor HISTORY, so it is not read-only.
        return mode == DisplayMode.STATUS || mode == DisplayMode.HISTORY;
    }

}// конец:  RequirementAdapter
