/*
 * Carries one requirement's value for an order in the order state's form: a JSON id plus at most
 * one of three typed slots. It is built from a Requirement, whose value type picks the slot, or
 * copied from another state. Later it is matched back to a Requirement of a list by id alone.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request;

import androidx.annotation.Keep;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

/**
 * The value an order gives one requirement (attribute): a flag, a number (also list index, date
 * or time) or a text, by the requirement's value type.
 */
@Keep
public class RequirementState implements Serializable {

    @Expose
    @SerializedName("id")
    private long id;
    /**
     * Boxed, like the number and the text, so a slot that the value type does not use stays null
     * rather than false or 0.
     */
    @Expose
    @SerializedName("bool_value")
    private Boolean booleanValue;
    @Expose
    @SerializedName("num_value")
    private Double numberValue;
    @Expose
    @SerializedName("str_value")
    private String stringValue;

    /**
     * Copies field by field; the three values are immutable boxes and strings, so setters on the
     * copy leave the original as it was.
     */
    public RequirementState(RequirementState other) {
        id = other.id;
        booleanValue = other.booleanValue;
        numberValue = other.numberValue;
        stringValue = other.stringValue;
    }

    /** The requirement's current value, stored under the field of its type. */
    public RequirementState(Requirement requirement) {
        id = requirement.getRequirementId();
        Requirement.Value value = requirement.getValue();
        // Without a value or its type only the id is set; the guard is needed because a switch on
        // a null enum throws NullPointerException.
        if (value == null || value.getValueType() == null) return;
        switch (value.getValueType()) {
            case BOOL:
                booleanValue = value.getBooleanValue();
                break;
            case NUM:
            case NUM_LIST:
                // A nonzero decimal wins, otherwise the integer value is widened: decimal 0 and
                // number 3 give 3.0, while decimal 2.5 gives 2.5 whatever the number is.
                numberValue = value.getDecimalValue() != 0 ? value.getDecimalValue() : (double) value.getNumberValue();
                break;
            case ENUM:
                numberValue = (double) value.getValueByName();
                break;
            case DATE:
            case DATE_TIME:
                numberValue = (double) value.getNumberValue();
                break;
            case STR:
                stringValue = value.getStringValue();
                break;
        }
    }

    public long getId() {
        return id;
    }

    public Boolean getBooleanValue() {
        return booleanValue;
    }

    public void setBooleanValue(Boolean booleanValue) {
        this.booleanValue = booleanValue;
    }

    public Double getNumberValue() {
        return numberValue;
    }

    public void setNumberValue(Double numberValue) {
        this.numberValue = numberValue;
    }

    public String getStringValue() {
        return stringValue;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }

    public boolean isTheSameRequirement(Requirement requirement) {
        return requirement != null && requirement.getRequirementId() == id;
    }

    /** The requirement of the list this value is for, or null. */
    public Requirement getTheSameRequirement(List<Requirement> requirements) {
        // A null list gives null; with duplicate ids the first in list order wins.
        if (requirements == null) return null;
        for (Requirement requirement : requirements) {
            if (isTheSameRequirement(requirement)) return requirement;
        }
        return null;
    }
}
