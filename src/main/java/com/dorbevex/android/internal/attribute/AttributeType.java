package com.dorbevex.android.internal.attribute;

/**
 * The type of an attribute's value. The names are stored, so they must not change.
 */
public enum AttributeType {
    STRING,
    INTEGER,
    LONG,
    DOUBLE,
    FLOAT,
    BIG_DECIMAL,
    BOOLEAN
}
