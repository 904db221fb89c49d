/*
 * Base row item: a view type, defaulting to 0, and a selection flag.
 */
package nl.renmelix.adapters;

public abstract class ItemDataProvider {
    public Integer type = 0;
    public boolean selected;

    protected ItemDataProvider() {
    }

    protected ItemDataProvider(Integer type) {
        this.type = type;
    }
}
