/*
 * Holds one customer attribute change: the customer id and its type, a key, a raw value with a
 * declared AttributeType used to convert it, an Action telling what to do with it, and the time it
 * was added. Type and action are read back with defaults, so a missing type reads as STRING and a
 * missing action as NONE.
 */
package com.dorbevex.android.internal.attribute;

import java.math.BigDecimal;
import java.util.Date;

public class FAAttribute {

    private AttributeType   attributeType;
    private String          customerId;
    private String          customerIdType;
    private String          attributeKey;
    private Object          attributeValue;
    /**
     * Starts at NONE so hasActionType is false until an action is set.
     */
    private Action          actionType = Action.NONE;
    /**
     * Epoch milliseconds; 0 means no time was set, which getAddedTime reports as null.
     */
    private long            addedTime;

    public FAAttribute() { }

    public FAAttribute(String customerId, String customerIdType) {
        this.customerId = customerId;
        this.customerIdType = customerIdType;
    }

    public AttributeType getAttributeType() {
        // An unset type reads as STRING here, but getAttributeFormattedValue checks the raw field,
        // so with no type it returns the value unconverted.
        return attributeType == null ? AttributeType.STRING : attributeType;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getCustomerIdType() {
        return customerIdType;
    }

    public void setCustomerIdType(String customerIdType) {
        this.customerIdType = customerIdType;
    }

    public String getAttributeKey() {
        return attributeKey;
    }

    public void setAttributeKey(String attributeKey) {
        this.attributeKey = attributeKey;
    }

    public Object getAttributeValue() {
        return attributeValue;
    }

    /**
     * Return the attribute value based on its type.
     * @return The value as a formatted object.
     */
    public Object getAttributeFormattedValue() {
        // Each numeric or boolean type converts through the value's string form, so a Double 3.5
        // stored with type LONG throws NumberFormatException on "3.5", and for BOOLEAN any string
        // other than "true" in any case gives false. Example: value "42" with type INTEGER returns
        // Integer 42. Types without a branch, such as STRING, return the value as is.
        if (attributeValue != null && attributeType != null) {
            if (attributeType == AttributeType.DOUBLE) {
                return Double.valueOf(String.valueOf(attributeValue));
            } else if (attributeType == AttributeType.LONG) {
                return Long.valueOf(String.valueOf(attributeValue));
            } else if (attributeType == AttributeType.INTEGER) {
                return Integer.valueOf(String.valueOf(attributeValue));
            } else if (attributeType == AttributeType.BOOLEAN) {
                return Boolean.valueOf(String.valueOf(attributeValue));
            } else if (attributeType == AttributeType.FLOAT) {
                return Float.valueOf(String.valueOf(attributeValue));
            } else if (attributeType == AttributeType.BIG_DECIMAL) {
                return new BigDecimal(String.valueOf(attributeValue));
            }
        }

        return attributeValue;
    }

    public void setAttributeValue(Object attributeValue) {
        this.attributeValue = attributeValue;
    }

    public String getActionType() {
        // Returns the action string of the constant, NONE's when unset.
        return (actionType == null ? Action.NONE : actionType).action;
    }

    public void setActionType(String actionType) {
        this.actionType = Action.fromString(actionType);
    }

    public void setActionType(Action action) {
        this.actionType = action == null ? Action.NONE : action;
    }

    public boolean hasActionType() {
        return actionType != null && actionType != Action.NONE;
    }

    @Override
    public String toString() {
        return "FAAttribute {" +
                "id ='" + customerId + '\'' +
                ", id_type ='" + customerIdType + '\'' +
                ", key ='" + attributeKey + '\'' +
                ", value =" + attributeValue +
                ", action =" + actionType +
                '}';
    }

    public void setAttributeType(AttributeType type) {
        if (type == null) {
            attributeType = AttributeType.STRING;
        }

        this.attributeType = type;
    }

    public void setAttributeType(String type) {
        try {
            // valueOf needs the exact constant name; a null string or an unknown name throws and
            // is mapped to STRING, so this setter always leaves a type in place.
            attributeType = AttributeType.valueOf(type);
        } catch (Exception e) {
            attributeType = AttributeType.STRING;
        }
    }

    public boolean isSet() {
        // Only the two set actions count; every other action, NONE included, gives false.
        return actionType == Action.SET_ADD || actionType == Action.SET_REMOVE;
    }

    public Date getAddedTime() {
        return addedTime == 0 ? null : new Date(addedTime);
    }

    public void setAddedTime(long addedTime) {
        this.addedTime = addedTime;
    }
}
