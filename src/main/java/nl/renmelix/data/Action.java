package nl.renmelix.data;

/**
 * Diff Actions
 */
enum Action {
    // Arrays
    ARRAY_ADD("+"),
    /**
     * Several actions share a symbol ("/", "=", "-", "+"), so the symbol alone does not identify
     * the action without knowing whether it applies to an array, dictionary or root.
     */
    ARRAY_APPLY("/"),
    ARRAY_REMOVE("-"),
    ARRAY_REPLACE("="),
    // Dictionary
    DICTIONARY_APPLY("/"),
    DICTIONARY_SET("="),
    DICTIONARY_UNSET("-"),
    // ROOT
    ROOT_NEW("+"),
    ROOT_DIFF("/"),
    ROOT_EQUAL(".");

    /**
     * String value of the action
     */
    private final String value;

    /**
     * Simple constructor
     * @param value_ Value of the action
     */
    private Action(final String value_) {
        value = value_;
    }

    /**
     * Returns the string value of the action
     * @return String value
     */
    public String value() {
        return value;
    }
}
