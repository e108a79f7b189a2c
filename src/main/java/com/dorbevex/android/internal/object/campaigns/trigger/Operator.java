package com.dorbevex.android.internal.object.campaigns.trigger;

/**
 * Compares an event's count with its threshold. The representation is the text of the campaign
 * JSON and of the database.
 */
public enum Operator {
    /**
     * The campaign JSON and the database hold these texts, so changing one makes stored rows parse
     * to null.
     */
    EQUAL("=="),
    NOT_EQUAL("!="),
    GREATER(">"),
    GREATER_OR_EQUAL(">="),
    LESS("<"),
    LESS_OR_EQUAL("<=");

    private final String representation;

    Operator(String representation) {
        this.representation = representation;
    }

    public String getRepresentation() {
        return representation;
    }

    public boolean compare(int count, int threshold) {
        switch (this) {
            case EQUAL:
                return count == threshold;
            case NOT_EQUAL:
                return count != threshold;
            case GREATER:
                return count > threshold;
            case GREATER_OR_EQUAL:
                return count >= threshold;
            case LESS:
                return count < threshold;
            // Only LESS_OR_EQUAL reaches this branch. A new constant without its own case would
            // compare as <=.
            default:
                return count <= threshold;
        }
    }

    /**
     * @return The operator with this text, or null.
     */
    public static Operator fromString(String text) {
        // The match is exact and case-sensitive, so " >=" or "=>" give null.
        for (Operator operator : values()) {
            if (operator.representation.equals(text)) {
                return operator;
            }
        }
        return null;
    }
}
