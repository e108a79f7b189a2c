package com.dorbevex.android.internal.attribute;

/**
 * What an attribute record does to the stored value: set it, or add to, remove from or empty a set.
 * The text is what is stored and sent.
 */
public enum Action {
    /**
     * The default when the stored or received text matches no other action.
     */
    NONE("none"),
    SET_ADD("add"),
    SET_REMOVE("remove"),
    SET_EMPTY("empty");

    /**
     * This text is stored and sent, so changing it breaks rows already stored.
     */
    final String action;

    Action(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }

    /**
     * @return The action with this text, or NONE.
     */
    public static Action fromString(String text) {
        for (Action value : values()) {
            if (value.action.equals(text)) {
                return value;
            }
        }
        return NONE;
    }
}
