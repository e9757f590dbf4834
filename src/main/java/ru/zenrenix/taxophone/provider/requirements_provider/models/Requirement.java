/*
 * Models an additional requirement read from Gson-annotated JSON, with per-language names
 * inherited from Translatable. The nested Value holds the typed setting: its ValueType decides
 * which getters apply, and each typed getter returns a neutral 0, false or null when the type or
 * the runtime class of currentValue or defaultValue does not match. EnumValue entries pair integer
 * codes with names that getName translates for the selected language, and Value uses them to map
 * between translated display text and the untranslated name. Requirement adds flags for orders,
 * bundles, crew groups, client feedback per rating and a feedback icon, and restoreDefault resets
 * currentValue to defaultValue, which isValueChanged compares against.
 */
package ru.zenrenix.taxophone.provider.requirements_provider.models;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ordertime.TimeProvider;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.core.models.Translatable;
import ru.zenrenix.taxophone.provider.core.models.Translation;

import app.logging.Logger2;

@SuppressWarnings("unused")
@Keep
public class Requirement extends Translatable {
    /**
     * Format for the drawable name of a feedback icon; getImageForFeedback fills in iconIndex, so
     * index 3 gives "ic_feedback_3".
     */
    private static final String FILE_NAME_PREFIX = "ic_feedback_%d";

    /**
     * One option of an ENUM value: the integer code sent in value, the untranslated name and
     * optional per-language names.
     */
    @SuppressWarnings("WeakerAccess")
    @Keep
    public static class EnumValue {
        @SuppressWarnings("unused")
        @SerializedName("name")
        private String name;

        @SuppressWarnings("unused")
        @SerializedName("value")
        public int value;

        @Nullable
        @SuppressWarnings("unused")
        @SerializedName("translations")
        private List<Translation> translations;

        /**
         * Returns the first non-empty translated name whose language code equals the selected code
         * exactly (case-sensitive); with no translations, an empty selected code or no usable
         * match, it falls back to the untranslated name, which may itself be null.
         */
        public String getName() {
            if (translations != null) {
                String languageCode = Translatable.getSelectedLanguageCode();

                if(!languageCode.isEmpty()) {
                    for (Translation trans : translations) {
                        if (trans.languageCode.equals(languageCode)) {
                            if (trans.name != null && !trans.name.isEmpty()) {
                                return trans.name;
                            }
                        }
                    }
                }
            }

            return name;
        }
    }

    /**
     * Typed value of a requirement: the JSON settings describe the allowed range or options,
     * defaultValue comes from JSON, and currentValue holds what is set at run time.
     */
    @Keep
    @SuppressWarnings("WeakerAccess")
    public static class Value {
        public static final int INTEGER = 0;
        public static final String EMPTY_STRING_LIST_VALUE = "—";
        public static final int GROUP_SIZE = 3;
        /**
         * Step returned by getTypeNumIncrement when the JSON increment is 0 or absent.
         */
        private static final double MINIMUM_INCREMENT = 1.0;

        @SerializedName("value_type")
        private ValueType valueType;

        @SerializedName("type_date_time_use_seconds")
        private boolean useSecondsForDateTime;

        @SerializedName("type_num_min_value")
        private double typeNumMinValue;

        @SerializedName("type_num_max_value")
        private double typeNumMaxValue;

        @SerializedName("type_num_increment")
        private double typeNumIncrement;

        @SerializedName("type_num_frac_len")
        private int typeNumFracLen;

        @SerializedName("type_numlist_values")
        private List<Double> typeNumListValues;

        @SerializedName("type_str_max_len")
        private int typeStrMaxLen;

        @SerializedName("type_enum_values")
        private List<EnumValue> typeStrListValues;

        /**
         * Can hold any JSON type, so every typed getter checks both valueType and the runtime
         * class before casting.
         */
        @SerializedName("default_value")
        private Object defaultValue;

        /**
         * Has no SerializedName, so Gson maps it by its field name; it stays null until
         * setCurrentValue or restoreDefault assigns it.
         */
        private Object currentValue;

        /**
         * Numeric, length and type settings are copied; typeStrListValues gets a new list holding
         * the same EnumValue objects, while typeNumListValues, currentValue and defaultValue keep
         * the same references. Calling setCurrentValue on the copy therefore leaves the original's
         * currentValue untouched.
         */
        Value(Value value) {
            valueType = value.valueType;
            typeNumFracLen = value.typeNumFracLen;
            typeNumIncrement = value.typeNumIncrement;
            typeNumMinValue = value.typeNumMinValue;
            typeNumMaxValue = value.typeNumMaxValue;
            typeNumListValues = value.typeNumListValues;
            typeStrMaxLen = value.typeStrMaxLen;
            if (value.typeStrListValues != null) {
                typeStrListValues = new ArrayList<>(value.typeStrListValues);
            }
            currentValue = value.currentValue;
            defaultValue = value.defaultValue;
            useSecondsForDateTime = value.useSecondsForDateTime;
        }

        /**
         * Maps a translated current value back to the untranslated enum name: it looks for an
         * entry whose translation has the selected language code (ignoring case) and whose name
         * equals currentValue.toString() exactly. Entries with no translations never match,
         * valueType is not checked, and null means no match or no current value.
         */
        private Object getInnerCurrentValue() {
            if (typeStrListValues != null && !typeStrListValues.isEmpty()) {
                String languageCode = Translatable.getSelectedLanguageCode();

                for (EnumValue enumValue : typeStrListValues) {
                    if (enumValue.translations != null && !enumValue.translations.isEmpty()) {
                        for (Translation trans : enumValue.translations) {
                            if (trans.languageCode.equalsIgnoreCase(languageCode) && currentValue != null && currentValue.toString().equals(trans.name)) {
                                return enumValue.name;
                            }
                        }
                    }
                }
            }

            return null;
        }

        /**
         * Returns the default only when the type is BOOL and the default is a Boolean; anything
         * else gives false.
         */
        public boolean getBooleanDefaultValue() {
            try {
                if (valueType == ValueType.BOOL && defaultValue instanceof Boolean) {
                    return (boolean) defaultValue;
                }
            } catch (ClassCastException e) {
                Logger2.getInstance().logException(e);
            }

            return false;
        }

        public boolean getBooleanValue() {
            try {
                if (valueType == ValueType.BOOL && currentValue instanceof Boolean) {
                    return (boolean) currentValue;
                }
            } catch (ClassCastException e) {
                Logger2.getInstance().logException(e);
            }

            return false;
        }

        public Object getCurrentValue() {
            return currentValue;
        }

        /**
         * Accepts a Double or Float default for NUM and NUM_LIST only; a Long or any other class
         * gives 0.
         */
        public double getDecimalDefaultValue() {
            try {
                if (valueType == ValueType.NUM || valueType == ValueType.NUM_LIST) {
                    if (defaultValue instanceof Double) {
                        return (Double) defaultValue;
                    } else if (defaultValue instanceof Float) {
                        return (float) defaultValue;
                    }
                }
            } catch (ClassCastException e) {
                Logger2.getInstance().logException(e);
            }

            return 0;
        }

        public double getDecimalValue() {
            try {
                if (valueType == ValueType.NUM || valueType == ValueType.NUM_LIST) {
                    if (currentValue instanceof Double) {
                        return (Double) currentValue;
                    } else if (currentValue instanceof Float) {
                        return (float) currentValue;
                    }
                }
            } catch (ClassCastException e) {
                Logger2.getInstance().logException(e);
            }

            return 0;
        }

        public Object getDefaultValue() {
            return defaultValue;
        }

        /**
         * Resolves the trimmed default string to its enum integer by comparing against getName(),
         * which is the translated name, or the untranslated name, ignoring case; 0 when nothing
         * matches.
         */
        public int getDefaultValueByName() {
            if (valueType == ValueType.ENUM && typeStrListValues != null && !typeStrListValues.isEmpty()) {
                // Null when the default is not a String or the type differs;
                // equalsIgnoreCase(null) is false, so such a default matches no entry and the
                // method returns 0.
                String currentName = this.getStringDefaultValue();

                for (EnumValue enumeratedItem : typeStrListValues) {
                    if (enumeratedItem != null && (enumeratedItem.getName().equalsIgnoreCase(currentName)
                            || (enumeratedItem.name != null && enumeratedItem.name.equalsIgnoreCase(currentName)))) {
                        // The first matching entry wins, so duplicate names resolve to the earlier
                        // code.
                        return enumeratedItem.value;
                    }
                }
            }

            return 0;
        }

        /**
         * Only a Long default counts here; a Double default of a NUM type gives 0, so callers
         * needing fractions use getDecimalDefaultValue.
         */
        public long getNumberDefaultValue() {
            try {
                if ((valueType == ValueType.NUM || valueType == ValueType.NUM_LIST)
                        && defaultValue instanceof Long) {
                    return (Long) defaultValue;
                }
            } catch (ClassCastException e) {
                Logger2.getInstance().logException(e);
            }

            return 0;
        }

        /**
         * DATE and DATE_TIME also accept any Number, converted with longValue().
         */
        public long getNumberValue() {
            try {
                if (valueType == ValueType.NUM
                        || valueType == ValueType.NUM_LIST
                        || valueType == ValueType.DATE
                        || valueType == ValueType.DATE_TIME) {
                    // For NUM and NUM_LIST only a Long counts; for dates any Number is truncated,
                    // e.g. a Double 1.7E9 for DATE gives 1700000000, while a Double 5.0 for NUM
                    // gives 0.
                    if (currentValue instanceof Long) {
                        return (Long) currentValue;
                    } else if (currentValue instanceof Number
                            && (valueType == ValueType.DATE || valueType == ValueType.DATE_TIME)) {
                        return ((Number) currentValue).longValue();
                    }
                }
            } catch (ClassCastException e) {
                Logger2.getInstance().logException(e);
            }

            return 0;
        }

        /**
         * Returns the trimmed default for STR and ENUM, so " A " yields "A"; any other type or
         * class gives null.
         */
        public String getStringDefaultValue() {
            try {
                if ((valueType == ValueType.STR || valueType == ValueType.ENUM)
                        && defaultValue instanceof String) {
                    return ((String) defaultValue).trim();
                }
            } catch (ClassCastException e) {
                Logger2.getInstance().logException(e);
            }

            return null;
        }

        public String getStringValue() {
            try {
                if ((valueType == ValueType.STR || valueType == ValueType.ENUM)
                        && currentValue instanceof String) {
                    return ((String) currentValue).trim();
                }
            } catch (ClassCastException e) {
                Logger2.getInstance().logException(e);
            }

            return null;
        }

        /**
         * Passes getNumberValue to Date.setTime, which reads it as milliseconds, adds the
         * TimeProvider offset in seconds and returns the result divided by 1000. Example: value
         * 1000000 with an offset of 60 gives 1000000 + 60000 = 1060000 ms, returned as 1060. Zero
         * or negative values return 0 without applying the offset.
         */
        public long getTimeStampValue() {
            long seconds = getNumberValue();

            if (seconds > 0) {
                Date thisDate = new Date();
                thisDate.setTime(seconds);

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(thisDate);
                calendar.add(Calendar.SECOND, TimeProvider.getInstance().getTimeOffsetSeconds());

                return calendar.getTimeInMillis() / 1000;
            }

            return 0;
        }

        @Nullable
        public String getTranslatedCurrentValue() {
            if (typeStrListValues != null && !typeStrListValues.isEmpty()) {
                String languageCode = Translatable.getSelectedLanguageCode();

                for (EnumValue enumValue : typeStrListValues) {
                    if (enumValue.translations != null && !enumValue.translations.isEmpty()) {
                        for (Translation trans : enumValue.translations) {
                            if (trans.languageCode.equalsIgnoreCase(languageCode) && currentValue != null && enumValue.name.equals(currentValue.toString())) {
                                return trans.name;
                            }
                        }

                    } else {
                        if (currentValue instanceof String) {
                            return currentValue.toString();
                        }

                    }
                }
            }

            return null;
        }

        public List<EnumValue> getTypeEnumValues() {
            return typeStrListValues;
        }

        public int getTypeNumFracLen() {
            return typeNumFracLen;
        }

        /**
         * A zero increment means unset, so steppers fall back to 1.0 instead of never moving.
         */
        public double getTypeNumIncrement() {
            if (typeNumIncrement != 0) {
                return typeNumIncrement;
            }

            return MINIMUM_INCREMENT;
        }

        public List<Double> getTypeNumListValues() {
            return typeNumListValues;
        }

        /**
         * Both bounds at 0 means no range was given, so this and getTypeNumMinValue widen it to
         * the int limits: min 0 and max 0 give 2147483647 here, while min -5 and max 0 keep 0.
         */
        public double getTypeNumMaxValue() {
            if (typeNumMaxValue == 0 && typeNumMinValue == 0) {
                return Integer.MAX_VALUE;
            }

            return typeNumMaxValue;
        }

        public double getTypeNumMinValue() {
            if (typeNumMaxValue == 0 && typeNumMinValue == 0) {
                return Integer.MIN_VALUE;
            }

            return typeNumMinValue;
        }

        /**
         * Lists the display names from EnumValue.getName for ENUM values. Null entries are
         * skipped, so positions can differ from getTypeEnumValues. A non-ENUM type or empty list
         * gives null, not an empty list.
         */
        @Nullable
        public List<String> getTypeStrListValues() {
            List<String> strings = null;
            if (valueType == ValueType.ENUM && typeStrListValues != null && !typeStrListValues.isEmpty()) {
                strings = new ArrayList<>(typeStrListValues.size());
                for (EnumValue enumeratedItem : typeStrListValues) {
                    if (enumeratedItem != null) {
                        strings.add(enumeratedItem.getName());
                    }
                }
            }

            return strings;
        }

        /**
         * Zero means no limit was sent, so the length is unbounded.
         */
        public int getTypeStrMaxLen() {
            if (typeStrMaxLen != 0) {
                return typeStrMaxLen;
            }

            return Integer.MAX_VALUE;
        }

        /**
         * Trims the current string, then returns the code of the first entry whose translated or
         * untranslated name matches it ignoring case. Example: entries "low"=1 and "high"=2 with
         * current " HIGH " give 2; no match, a non-ENUM type or a non-String current gives 0.
         */
        public int getValueByName() {
            if (valueType == ValueType.ENUM && typeStrListValues != null && !typeStrListValues.isEmpty()) {
                String currentName = this.getStringValue();

                for (EnumValue enumeratedItem : typeStrListValues) {
                    if (enumeratedItem != null && (enumeratedItem.getName().equalsIgnoreCase(currentName)
                            || (enumeratedItem.name != null && enumeratedItem.name.equalsIgnoreCase(currentName)))) {
                        return enumeratedItem.value;
                    }
                }

            }

            return 0;
        }

        public ValueType getValueType() {
            return valueType;
        }

        /**
         * A positive fraction length or a non-zero Double or Float current value marks it as
         * decimal. Example: fraction length 0 with current Double 2.5 gives true, but a Long 3 or
         * Double 0.0 gives false. For non-numeric types getDecimalValue is 0, so only the fraction
         * length decides.
         */
        public boolean isDecimalValue() {
            return typeNumFracLen > 0 || getDecimalValue() != 0;
        }

        public boolean isLogicalValue() {
            return valueType == ValueType.BOOL;
        }

        /**
         * Both current and default must be set. NUM, NUM_LIST and ENUM are then always shown, even
         * at 0; dates need getNumberValue above 0, BOOL must be true and STR must have non-empty
         * trimmed text.
         */
        public boolean isNeedToShowAttr() {
            if (valueType == null) {
                return false;
            }

            if (currentValue == null || defaultValue == null) {
                return false;
            }

            switch (valueType) {
                case NUM:
                case NUM_LIST:
                case ENUM:
                    return true;

                case DATE:
                case DATE_TIME:
                    return getNumberValue() > 0;

                case BOOL:
                    return getBooleanValue();

                case STR:
                    return !TextUtils.isEmpty(getStringValue());

                default:
                    return false;
            }
        }

        public boolean isUseSecondsForDateTime() {
            return useSecondsForDateTime;
        }

        /**
         * Numbers are compared by value across Long and Double, so current Long 5 against default
         * Double 5.0 is unchanged, while Double 2.5 against 2.0 is changed. Null type, current or
         * default reports no change.
         */
        public boolean isValueChanged() {
            if (valueType == null) {
                return false;
            }

            if (currentValue == null || defaultValue == null) {
                return false;
            }

            switch (valueType) {
                case BOOL:
                    return (boolean) currentValue != (boolean) defaultValue;

                case NUM:
                case NUM_LIST:
                case DATE:
                case DATE_TIME:
                    if (currentValue instanceof Double && defaultValue instanceof Double) {
                        return (double) currentValue != (double) defaultValue;
                    }

                    if (currentValue instanceof Long && defaultValue instanceof Long) {
                        return (long) currentValue != (long) defaultValue;
                    }

                    if (currentValue instanceof Long && defaultValue instanceof Double) {
                        return (long) currentValue != (double) defaultValue;
                    }

                    if (currentValue instanceof Double && defaultValue instanceof Long) {
                        return (double) currentValue != (long) defaultValue;
                    }

                case ENUM:
                case STR:
                    // A translated enum text is mapped back to its untranslated name before
                    // comparing, so a translated current value and an untranslated default count
                    // as equal; the comparison ignores case either way.
                    Object tempValue = getInnerCurrentValue();

                    if (tempValue != null) {
                        if (tempValue instanceof String && defaultValue instanceof String) {
                            return !((String) tempValue).equalsIgnoreCase((String) defaultValue);
                        }
                    } else {
                        if (currentValue instanceof String && defaultValue instanceof String) {
                            return !((String) currentValue).equalsIgnoreCase((String) defaultValue);
                        }
                    }

                default:
                    return false;
            }
        }

        /**
         * Uses the widened bounds, so an unset range (both 0) yields a min of -2147483648 and
         * allows negatives. In integer mode the bounds are truncated first: min -0.5 becomes 0 and
         * gives false, while in decimal mode the same -0.5 gives true.
         */
        public boolean negativeValuesAllowed() {
            if (valueType == ValueType.NUM || valueType == ValueType.NUM_LIST) {
                boolean decimalValue = isDecimalValue();
                double minValue = getTypeNumMinValue();

                if (decimalValue) {
                    double maxValue = getTypeNumMaxValue();
                    return minValue < 0 || maxValue < 0;
                } else {
                    long maxLongValue = (long) getTypeNumMaxValue();
                    long minLongValue = (long) minValue;
                    return minLongValue < 0 || maxLongValue < 0;
                }
            } else {
                return false;
            }
        }

        public void setCurrentValue(Object currentValue) {
            this.currentValue = currentValue;
        }

        public void setDefaultValue(Object defaultValue) {
            this.defaultValue = defaultValue;
        }

        public void setUseSecondsForDateTime(boolean useSecondsForDateTime) {
            this.useSecondsForDateTime = useSecondsForDateTime;
        }

        @SuppressWarnings("StringBufferMayBeStringBuilder")
        @NonNull
        @Override
        public String toString() {
            // Produces the type and current value separated by a space, with empty text for either
            // when null.
            StringBuilder sb = new StringBuilder();

            sb.append(getValueType() != null ? getValueType() : "").append(" ");
            sb.append(getCurrentValue() != null ? getCurrentValue() : "");

            return sb.toString();
        }
    }

    @SuppressWarnings({"SpellCheckingInspection"})
    @Keep
    public enum ValueType {
        @SerializedName("bool")
        BOOL,

        @SerializedName("num")
        NUM,

        @SerializedName("num_list")
        NUM_LIST,

        @SerializedName("str")
        STR,

        @SerializedName("enum")
        ENUM,

        @SerializedName("date")
        DATE,

        @SerializedName("date_time")
        DATE_TIME
    }


    /**
     * Идентификатор доп. требования
     **/
    @SuppressWarnings("unused")
    @SerializedName("id")
    private long requirementId;

    /**
     * Ускорение поиска машины
     **/
    @SuppressWarnings("unused")
    @SerializedName("car_search_acceleration")
    private boolean acceleration;

    /**
     * Можно использовать в отзыве клиента
     **/
    @SuppressWarnings("unused")
    @SerializedName("can_use_for_client_feedback")
    private boolean canUseForFeedback;

    /**
     * Можно использовать в заказах
     **/
    @SuppressWarnings("unused")
    @SerializedName("can_use_in_orders")
    private boolean canUseInOrders;

    @SerializedName("can_use_for_order_bundles")
    private boolean canUseForOrderBundles;

    /**
     * Коды групп экипажей
     **/
    @SuppressWarnings("unused")
    @SerializedName("crew_groups")
    private List<Integer> crewGroups;

    /**
     * May be absent in JSON; getCrewGroupsForFeedback substitutes an empty list and the copy
     * constructor copies it into a new list.
     */
    @SerializedName("crew_groups_for_client_feedback")
    private List<Integer> crewGroupsForFeedback;

    /**
     * Значение (и тип значения) доп. требования
     **/
    @SuppressWarnings("unused")
    @SerializedName("value")
    private Value value;

    @SerializedName("index")
    private int index;

    /**
     * Идет ли речь о чаевых
     */
    @SuppressWarnings("unused")
    @SerializedName("tips")
    private boolean tips;


    /**
     * These six flags are read only through isUseAttrForRating, one per Rating constant.
     */
    @SerializedName("use_for_client_feedback_rating_0")
    private boolean useForRating0;

    @SerializedName("use_for_client_feedback_rating_1")
    private boolean useForRating1;

    @SerializedName("use_for_client_feedback_rating_2")
    private boolean useForRating2;

    @SerializedName("use_for_client_feedback_rating_3")
    private boolean useForRating3;

    @SerializedName("use_for_client_feedback_rating_4")
    private boolean useForRating4;

    @SerializedName("use_for_client_feedback_rating_5")
    private boolean useForRating5;

    /**
     * Has no SerializedName, so Gson maps it by its field name; it is set through
     * setSelectedFeedback and carried over by the copy constructor.
     */
    private boolean selectedFeedback;

    /**
     * Number formatted into FILE_NAME_PREFIX to find the icon drawable in getImageForFeedback.
     */
    @SerializedName("icon_index")
    private int iconIndex;


    public Requirement() {
    }

    /**
     * Copy constructor. Value is rebuilt and the feedback crew groups and translations get new
     * lists; crewGroups stays shared. A null other.value stays null. Null translations become an
     * empty list.
     */
    public Requirement(Requirement otherRequirement) {
        requirementId = otherRequirement.requirementId;
        name = otherRequirement.name;
        crewGroups = otherRequirement.crewGroups;
        acceleration = otherRequirement.acceleration;
        canUseInOrders = otherRequirement.canUseInOrders;
        canUseForOrderBundles = otherRequirement.canUseForOrderBundles;
        canUseForFeedback = otherRequirement.canUseForFeedback;
        if (otherRequirement.crewGroupsForFeedback != null) {
            crewGroupsForFeedback = new ArrayList<>(otherRequirement.crewGroupsForFeedback);
        }
        value = otherRequirement.value != null ? new Value(otherRequirement.value) : null;
        index = otherRequirement.index;
        tips = otherRequirement.tips;

        useForRating0 = otherRequirement.useForRating0;
        useForRating1 = otherRequirement.useForRating1;
        useForRating2 = otherRequirement.useForRating2;
        useForRating3 = otherRequirement.useForRating3;
        useForRating4 = otherRequirement.useForRating4;
        useForRating5 = otherRequirement.useForRating5;

        selectedFeedback = otherRequirement.selectedFeedback;
        iconIndex = otherRequirement.iconIndex;

        if (otherRequirement.translations != null) {
            translations = new ArrayList<>(otherRequirement.translations);

        } else {
            translations = new ArrayList<>();

        }
    }

    /**
     * Looks the drawable up by name at run time through the application context. Locale.US keeps
     * the digits ASCII so the name matches the resource. Resources.getIdentifier returns 0 when no
     * drawable has that name, so a missing "ic_feedback_N" falls back to ic_answer_default.
     */
    public static int getImageForFeedback(Requirement requirement) {
        Context context = TaxophoneApplication.instance();

        String uri = String.format(Locale.US, FILE_NAME_PREFIX, requirement.iconIndex);
        String packageName = context.getPackageName();

        int image = context.getResources().getIdentifier(uri, "drawable", packageName);
        if (image <= 0) {
            image = R.drawable.ic_answer_default;
        }

        return image;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Requirement) {
            Requirement o = (Requirement) obj;
            return o.requirementId == requirementId && o.getName().equals(getName());
        }

        return false;
    }

    public List<Integer> getCrewGroups() {
        return crewGroups;
    }

    /**
     * A null field yields a fresh empty list that is not stored, so items added to it are lost.
     */
    public List<Integer> getCrewGroupsForFeedback() {
        if (crewGroupsForFeedback == null) {
            return new ArrayList<>();
        } else {
            return crewGroupsForFeedback;
        }
    }

    public int getIndex() {
        return index;
    }

    public long getRequirementId() {
        return requirementId;
    }

    public Value getValue() {
        return value;
    }

    @Override
    public int hashCode() {
        return (int) requirementId;
    }

    public boolean isAcceleration() {
        return acceleration;
    }

    public boolean isCanUseForFeedback() {
        return canUseForFeedback;
    }

    public boolean isCanUseForOrderBundles() {
        return canUseForOrderBundles;
    }

    public boolean isCanUseInOrders() {
        return canUseInOrders;
    }

    /**
     * Only a positive id counts; a default 0 or a negative id gives false.
     */
    public boolean isRequirement() {
        return requirementId > 0;
    }

    public boolean isSelectedFeedback() {
        return selectedFeedback;
    }

    public boolean isTips() {
        return tips;
    }

    /**
     * Returns the flag matching the rating; a null rating gives false.
     */
    public boolean isUseAttrForRating(Rating rating) {
        if (rating == null) {
            return false;
        }

        switch (rating) {
            case RATING_0:
                return useForRating0;

            case RATING_1:
                return useForRating1;

            case RATING_2:
                return useForRating2;

            case RATING_3:
                return useForRating3;

            case RATING_4:
                return useForRating4;

            case RATING_5:
                return useForRating5;
        }

        return false;
    }

    /**
     * Assigns the same default object, after which isValueChanged reports no change for matching
     * types; it does nothing when value is null.
     */
    public void restoreDefault() {
        if (value != null) {
            value.currentValue = value.defaultValue;
        }
    }

    public void setRequirementId(long value) {
        this.requirementId = value;
    }

    public void setSelectedFeedback(boolean selectedFeedback) {
        this.selectedFeedback = selectedFeedback;
    }

    public void setValue(Value value) {
        this.value = value;
    }

    @NonNull
    @Override
    public String toString() {
        return requirementId + " " + getName() + " " + (value != null ? value : "");
    }

    @Keep
    public enum Rating {
        RATING_0,
        RATING_1,
        RATING_2,
        RATING_3,
        RATING_4,
        RATING_5;

        /**
         * Values 1 to 5 map to their constants; every other number, including 0, negatives and 7,
         * gives RATING_0.
         */
        public static Rating fromInteger(int rating) {
            switch (rating) {
                case 1:
                    return RATING_1;
                case 2:
                    return RATING_2;
                case 3:
                    return RATING_3;
                case 4:
                    return RATING_4;
                case 5:
                    return RATING_5;
                default:
                    return RATING_0;
            }
        }
    }
}
