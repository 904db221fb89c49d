/*
 * Translates competition keys. A null key yields null, and abbrFor falls back to the full name
 * when the "abbr_" lookup returns null or text starting with "abbr".
 */
package nl.renmelix.data;

public class CompsI18nData extends AbstractI18nData {

    public CompsI18nData(String name) {
        super(name);
    }

    public String abbrFor(String k) {
        String ret;
        if (k == null) {
            return null;
        }
        ret = translate("abbr_" + k);
        return (ret == null || ret.startsWith("abbr")) ? nameFor(k) : ret;
    }

    public String nameFor(String k) {
        return k == null ? null : translate(k);
    }
}
