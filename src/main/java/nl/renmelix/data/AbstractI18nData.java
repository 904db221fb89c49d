/*
 * Looks up translations in a cached string body whose keys have the form key_language.
 */
package nl.renmelix.data;

import java.util.Locale;
import java.util.Map;

class AbstractI18nData extends CachedData<String,String> {
    AbstractI18nData(final String fileNamePath) {
        super(fileNamePath);
    }

    private String locale() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * For example, "coaches" under Dutch tries "coaches_nl", then "coaches_en", else null; a null
     * key returns null.
     */
    String translate(final String key) {
        if( null == key ) {
            return null;
        }
        final String locale = locale();
        // get the data from cache
        final String localeKey = key + "_" + locale;
        // body() creates an empty body map when none is cached, so lookups then simply miss.
        final Map<String, String> body = body();
        String translation = body.get(localeKey);
        if( null == translation ) {
            translation = body.get(key + "_en");
        }
        return translation;
    }

}
