/*
 * Fills a match item with display data and collects its detail rows. updateMatch merges a match
 * info map into the item: it translates the minute and ws values, parses the date only once, and
 * copies the score and a live flag. getData first applies an optional map passed in args[0], then
 * overlays the current live result, so live values win on shared keys. It then hands the item and
 * an empty list to MatchDetailContentProvider and returns that same list.
 */
package nl.renmelix.contentproviders;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import nl.renmelix.adapters.ItemDataProvider;
import nl.renmelix.adapters.MatchItemDataProvider;
import nl.renmelix.data.CommonDataManager;
import nl.renmelix.data.I18nData;
import nl.renmelix.data.LiveDataManager;
import nl.renmelix.data.LiveResultData;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class MatchContentProvider implements ContentProvider<MatchItemDataProvider, List<ItemDataProvider>> {

    /**
     * StringUtils.strip removes every leading and trailing '(' or ')', so "(3-1)" becomes "3-1"
     * and a null input stays null.
     */
    private static String removeParenthesis(String s) {
        return StringUtils.strip(s, "()");
    }

    /**
     * Looks the match up by matchId in the shared live results; when there is no result,
     * updateMatch receives null and leaves the item untouched.
     */
    public void updateLiveMatch(final MatchItemDataProvider matchItemDataProvider) {
        final LiveResultData resultData = LiveDataManager.getInstance().getLiveResultData();
        Map<String,Object> matchInfo = resultData.result(matchItemDataProvider.matchId);
        updateMatch(matchItemDataProvider, matchInfo);
    }

    private void updateMatch(final MatchItemDataProvider matchItemDataProvider, final Map<String,Object> matchInfo) {
        final I18nData i18n = CommonDataManager.getInstance().i18n();
        if (matchInfo != null) {
            // Merging rather than replacing keeps keys from earlier calls, while equal keys take
            // the newer value.
            if (matchItemDataProvider.matchInfo != null) {
                matchItemDataProvider.matchInfo.putAll(matchInfo);
            } else {
                matchItemDataProvider.matchInfo = matchInfo;
            }
            // minuteInfo is reassigned on every call from the latest map, even when that map has
            // no minute entry.
            matchItemDataProvider.minuteInfo = i18n.translate((String) matchInfo.get("minute"));
            final String ws = matchInfo.containsKey("ws") ? i18n.translate((String) matchInfo.get("ws")) : null;
            final String cleansed_ws = removeParenthesis(ws);
            // ws is only overwritten by a non-empty value, so a missing ws or a bare "()" keeps
            // the previous text.
            if (!StringUtils.isEmpty(cleansed_ws)) {
                matchItemDataProvider.ws = cleansed_ws;
            }
            // The date is parsed once and later updates never change it.
            if (matchItemDataProvider.dateTime == null) {
                final String datum = (String) matchInfo.get("datum");
                if (datum != null) {
                    final String tijd = (String) matchInfo.get("tijd");
                    final String dateTime = datum + ((tijd != null) ? " " + tijd : "");
                    try {
                        // With a time, the pattern needs a numeric zone offset after the minutes,
                        // such as "18:30+0200".
                        if (tijd != null) {
                            matchItemDataProvider.dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mmZ", Locale.getDefault())
                                    .parse(dateTime);
                        } else {
                            matchItemDataProvider.dateTime = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                                    .parse(dateTime);
                        }
                    } catch (ParseException e) {
                        // leave the date unset; no date is shown to the user
                    }
                }
            }
            // When a stand map is present, both scores are overwritten, with null for a missing
            // side.
            final Map stand = (Map) matchInfo.get("stand");
            if (stand != null) {
                final String t1_goals = (String) stand.get("t1");
                final String t2_goals = (String) stand.get("t2");
                matchItemDataProvider.t1_score = t1_goals;
                matchItemDataProvider.t2_score = t2_goals;
            }
            // True only for a status of exactly "live"; any other or missing status clears the
            // flag.
            matchItemDataProvider.live = "live".equals(matchInfo.get("status"));
        }

    }

    @Override
    public List<ItemDataProvider> getData(final MatchItemDataProvider matchItemDataProvider, final Object... args) {
        final List<ItemDataProvider> ret = new ArrayList<ItemDataProvider>();
        // ArrayUtils.isEmpty covers both null and zero-length args.
        final Map matchInfo = ArrayUtils.isEmpty(args) ? null : (Map) args[0];
        if (matchInfo != null) {
            updateMatch(matchItemDataProvider, matchInfo);
        }
        updateLiveMatch(matchItemDataProvider);
        // The detail provider gets ret itself, so whatever its execute adds to ret is what this
        // method returns.
        new MatchDetailContentProvider(matchItemDataProvider, ret).execute();

        return ret;
    }

}
