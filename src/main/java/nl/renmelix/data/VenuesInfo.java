/*
 * Reads cached venue data as a map from venue key to its attributes and builds a display text for
 * a venue from its name, city and translated country. The style flags passed in choose which of
 * those parts appear.
 */
package nl.renmelix.data;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

public class VenuesInfo extends CachedData<String, Map<String, Object>> {

    /**
     * Bit flags 1, 2 and 4, combined with OR: NAME | CITY is 3 and ALL is 7.
     */
    public static int VENUES_STYLE_TEXT_NAME = 1;
    public static int VENUES_STYLE_TEXT_CITY = VENUES_STYLE_TEXT_NAME << 1;
    public static int VENUES_STYLE_TEXT_COUNTRY = VENUES_STYLE_TEXT_CITY << 1;
    public static int VENUES_STYLE_TEXT_ALL = VENUES_STYLE_TEXT_NAME | VENUES_STYLE_TEXT_CITY | VENUES_STYLE_TEXT_COUNTRY;

    public VenuesInfo(String venues) {
        super(venues);
    }

    /**
     * Missing data gives an empty map, so the lookups below return null or false instead of
     * failing.
     */
    public Map<String,Map<String, Object>> venues(){
        final Map<String, Map<String, Object>> map = body();
        return map == null ? Collections.emptyMap() : map;
    }

    public Set<String> venueIds(){
        return venues().keySet();
    }

    private Map venue(String vid){
        return venues().get(vid);
    }

    public boolean contains(String vid){
        return venueIds().contains(vid);
    }

    public Map venueByVid(String vid){ return venue(vid); }

    /**
     * Plain ids are turned into map keys by a "vid_" prefix: id "12" looks up "vid_12".
     */
    public Map venueById(String id){
        return venueByVid("vid_" + id);
    }

    public String infoTextByVid(NamesI18nData namesI18nData, String vid, int type){
        return infoText(namesI18nData, venueByVid(vid),type);
    }

    public String infoTextById(NamesI18nData namesI18nData, String id, int type){
        return infoText(namesI18nData, venueById(id),type);
    }

    /**
     * Parts go into a TreeSet, so they appear in alphabetical order and a duplicate such as a city
     * equal to the country shows once: name "Stadium", city "Berlin" gives "Berlin - Stadium".
     * Returns null for an unknown venue.
     */
    private String infoText(NamesI18nData namesI18nData, final Map venue, int type){
        if(venue != null){
            Set<String> values = new TreeSet<>();
            String country = namesI18nData.translateArea((String) venue.get("cc"));
            String area = (String) venue.get("city");
            String name = (String) venue.get("name");
            if (name != null && ((type & VENUES_STYLE_TEXT_NAME) == VENUES_STYLE_TEXT_NAME)) {
                values.add(name);
            }
            if (area != null && ((type & VENUES_STYLE_TEXT_CITY) == VENUES_STYLE_TEXT_CITY)) {
                values.add(area);
            }
            if (country != null && ((type & VENUES_STYLE_TEXT_COUNTRY) == VENUES_STYLE_TEXT_COUNTRY)) {
                values.add(country);
            }
            return StringUtils.join(values, " - ");
        }
        return null;
    }
}
