/*
 * Turns keys into display text: a string starting with "%" is looked up through
 * AbstractI18nData.translate without the prefix, and any other string passes through. A missing
 * translation falls back to the key itself. Session names and ISO dates are turned into localized
 * text, with dates formatted by Android DateUtils.
 */
package nl.renmelix.data;

import android.text.format.DateUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import nl.renmelix.wk2014_base.FootballApplication;

import org.apache.commons.lang3.StringUtils;

public class I18nData extends AbstractI18nData {

    public I18nData(String name) {
        super(name);
    }

    /**
     * Example: "%goal" gives the translation of "goal", or "goal" when there is none; "goal" is
     * returned unchanged.
     */
    public String translate(String key) {
        String result;
        if (key == null) {
            result = null;
        } else {
            result = key.startsWith("%") ? translateString(key.substring(1)) : key;
        }
        return result;
    }

    private String translateString(String key) {
        String result;

        if (key == null) {
            result = null;
        } else {
            result = super.translate(key);

            if (result == null ) {
                result = key;
            }
        }

        return result;
    }

    /**
     * Unlike translate, this looks up the key without needing a "%" prefix.
     */
    public String translateKey(String key) {
        return translateString(key);
    }

    public String localizedSessionName(String name) {
        String result;

        if (name != null && name.startsWith("game_week_")) {
            // Example: "game_week_12" leaves "12" after the ten-character prefix, giving the
            // translated "playing_round" plus " 12".
            String round = name.substring(10);
            result = translateKey("playing_round")+" "+round;
        } else {
            result = translateKey(name);
        }

        return result;
    }

    /**
     * Skips null and "matches" in any letter case, and adds a non-empty localized name only once,
     * so the list keeps first-seen order.
     */
    public void addSessionName(String name, List<String> list) {
        if (name != null && !"matches".equals(name.toLowerCase())) {
            String localizedSessionName = localizedSessionName(name);

            if (!StringUtils.isEmpty(localizedSessionName)) {
                if (!list.contains(localizedSessionName)) {
                    list.add(localizedSessionName);
                }
            }
        }
    }

    /**
     * Returns "" for null or unparsable input, whereas the year variant below returns null in
     * those cases.
     */
    public String translateISODateWeekday(String isoDate, DateFormat isoDateFormat) {
        try {
            Date eventDate = isoDate != null ? isoDateFormat.parse(isoDate) : null;

            return eventDate != null ? DateUtils.formatDateTime(FootballApplication.getContext() ,
                    eventDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY) : "";
        } catch (ParseException e) {
            return "";
        }
    }

    public String translateISODateWeekdayYear(String isoDate, DateFormat isoDateFormat) {
        String result = null;

        if (isoDate != null) {
            try {
                Date eventDate = isoDateFormat.parse(isoDate);

                if (eventDate != null) {
                    result = DateUtils.formatDateTime(FootballApplication.getContext(),
                            eventDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY);
                }

            } catch (ParseException e) {
            }
        }

        return result;
    }


}
