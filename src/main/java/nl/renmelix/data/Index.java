/*
 * Names index positions, read through value(), with several names sharing positions 1 and 2.
 */
package nl.renmelix.data;

enum Index {
    ACTION(0),
    NAME(1),
    INDEX(1),
    VALUE_INDEX(2),
    DIFF(2),
    VALUE_ADD(1),
    NEW_VALUE(1),
    SET_VALUE(1),
    DIFF_DIFF(1)
    ;

    private final int value;

    Index(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
