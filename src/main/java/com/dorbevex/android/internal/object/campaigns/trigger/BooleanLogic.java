package com.dorbevex.android.internal.object.campaigns.trigger;

/**
 * How a list of conditions is combined. The representation is the text of the campaign JSON and of
 * the database.
 */
public enum BooleanLogic {
    AND("AND"),
    OR("OR");

    /**
     * Stored as text in the database, so changing it breaks reading existing rows.
     */
    private final String representation;

    BooleanLogic(String representation) {
        this.representation = representation;
    }

    public String getRepresentation() {
        return representation;
    }

    /**
     * @return The value a fold starts from: true for AND, false for OR.
     */
    public boolean getNeutral() {
        // With no conditions, AND gives true and OR gives false.
        return this == AND;
    }

    public boolean process(boolean accumulated, boolean value) {
        // No short-circuit across a list: the caller evaluates every condition before folding.
        return this == AND ? accumulated && value : accumulated || value;
    }

    /**
     * @return The logic with this text, whatever its case, or null.
     */
    public static BooleanLogic fromString(String text) {
        for (BooleanLogic logic : values()) {
            // A null or unknown text matches nothing, so the result is null.
            if (logic.representation.equalsIgnoreCase(text)) {
                return logic;
            }
        }
        return null;
    }
}
