/*
 * Turns one match's raw info map into the ordered list of row descriptors that the match-detail
 * list adapter shows. execute appends rows to the caller's list in a fixed order: date header,
 * main block, penalty block, expandable sections, standings, attendance, videos and stadium
 * footer. The main block holds nested aggregate, commentary, goal and card rows. The expandable
 * sections store lambdas, so their rows are built only when the adapter asks for them. While the
 * goal and card rows are built, player names are recorded in a shared CardGoals object, and the
 * formations lambda reads it later to mark scorers and cards. flattenGoals writes derived lists
 * back into the match info map, and several comparators order players by parsed minute strings,
 * shirt numbers or penalty order.
 */
package nl.renmelix.contentproviders;

import android.text.format.DateUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import nl.renmelix.adapters.ItemDataProvider;
import nl.renmelix.adapters.MatchDetailRecycleAdapter;
import nl.renmelix.adapters.MatchItemDataProvider;
import nl.renmelix.adapters.VideoItemDataProvider;
import nl.renmelix.data.CommonDataManager;
import nl.renmelix.data.I18nData;
import nl.renmelix.data.NamesI18nData;
import nl.renmelix.data.TeamsInfo;
import nl.renmelix.data.VenuesInfo;
import nl.renmelix.utils.ListUtils;
import nl.renmelix.wk2014_base.FootballApplication;
import nl.renmelix.wk2014_base.R;

import org.apache.commons.lang3.StringUtils;

/**
 * Content for the match details screen
 */
public class MatchDetailContentProvider {

    /**
     * Source match. Most methods read its matchInfo map without a null check, so matchInfo must be
     * set before execute runs; flattenGoals also writes the d1_flatten and d2_flatten lists into
     * that same map.
     */
    private MatchItemDataProvider matchItemData;
    /**
     * Caller-owned output list. It is stored by reference and only ever appended to, never
     * cleared, so every call to execute adds a complete new set of rows after whatever the list
     * already holds.
     */
    private List<ItemDataProvider> result;
    private I18nData i18n;
    private CardGoals cardGoals;

    public MatchDetailContentProvider(MatchItemDataProvider matchItemData, List<ItemDataProvider> result) {
        this.matchItemData = matchItemData;
        this.result = result;
        // The translation data is looked up once from the CommonDataManager singleton and reused
        // by every row and section builder, including the lambdas created later.
        i18n = CommonDataManager.getInstance().i18n();
        // One CardGoals per provider. It starts empty and fills only as setCardGoalsContent runs,
        // so it is shared state between the goal and card rows and the formations section.
        cardGoals = new CardGoals();
    }

    /**
     * Rows appear in the adapter in exactly this call order. setBasicContent fills cardGoals; the
     * formations items provider reads those maps when the adapter invokes it, which happens after
     * execute has returned.
     */
    public void execute() {

        setDateContent();

        // main content
        setBasicContent();

        // penalty score
        setPenaltyScoreContent();


        // sections that can be expanded
        setDropwDownSectionContent();

        // standings
        setStandingsContent();

        // attendance
        setAttendanceContent();

        // videos
        setVideosContent();

        // extra footer (stadion)
        setFooterContent();

    }

    /**
     * Emits at most one grouped video row. Each entry of the videos list becomes a
     * VideoItemDataProvider. A missing list, or a list with no entries, adds nothing to result.
     */
    private void setVideosContent() {

        MatchDetailRecycleAdapter.VideoItemsDataProvider videoList = new MatchDetailRecycleAdapter.VideoItemsDataProvider(MatchDetailRecycleAdapter.TYPE_VIDEO);
        // An unchecked cast: a non-list value under videos throws ClassCastException here, and
        // each element must be a Map for the loop below.
        List<Map> videos = (List<Map>) matchItemData.matchInfo.get("videos");
        List<VideoItemDataProvider> videoItems = new ArrayList<VideoItemDataProvider>();
        if (videos != null) {
            for (Map video : videos) {
                VideoItemDataProvider item = new VideoItemDataProvider();
                String thumbnail = (String) video.get("tn");
                String thumbnail16_9 = (String) video.get("tn_16_9");
                // The tn_16_9 thumbnail wins when present and sets the 16:9 ratio. Otherwise tn is
                // used with the 4:3 ratio, even if tn is itself null.
                if (thumbnail16_9 != null) {
                    item.thumbnail = thumbnail16_9;
                    item.ratio = VideoItemDataProvider.VIDEO_RATIO_16_9;
                } else {
                    item.thumbnail = thumbnail;
                    item.ratio = VideoItemDataProvider.VIDEO_RATIO_4_3;
                }
                item.id = (String) video.get("id");
                item.videoType = (String) video.get("type");
                videoItems.add(item);
            }
        }
        // The group row is added only when at least one video was collected, so an empty list
        // never produces an empty row.
        if (videoItems.size() > 0) {
            videoList.videoItemDataProviders = videoItems;
            result.add(videoList);
        }

    }

    /**
     * Adds a label/value attendance row only when att is neither null nor empty. The value string
     * is shown as given, with no number formatting.
     */
    private void setAttendanceContent() {

        String attendance = (String) matchItemData.matchInfo.get("att");
        if (!StringUtils.isEmpty(attendance)) {
            MatchDetailRecycleAdapter.LabelValueItemDataProvider data = new MatchDetailRecycleAdapter.LabelValueItemDataProvider();
            data.type = MatchDetailRecycleAdapter.TYPE_ATTENDANCE;
            data.value = attendance;
            data.label = i18n.translateKey("toeschouwers");
            result.add(data);
        }

    }

    /**
     * Returns an empty string when dateTime is null, which setDateContent treats as "no header".
     * Otherwise it formats the weekday and date for the application's locale.
     */
    private String getMatchDateString(MatchItemDataProvider item) {

        String result = "";
        if (item.dateTime != null) {
            result = DateUtils.formatDateTime(FootballApplication.getApplication(),
                    item.dateTime.getTime(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY);
            // The tijd entry only acts as a flag. The time that is appended is formatted from
            // dateTime itself, not from the tijd string.
            String time = item.matchInfo == null ? null : (String) item.matchInfo.get("tijd");
            if (!StringUtils.isEmpty(time)) {
                result += " " + DateUtils.formatDateTime(FootballApplication.getApplication(),
                        item.dateTime.getTime(), DateUtils.FORMAT_SHOW_TIME);
            }
        }
        return result;
    }

    /**
     * A match without dateTime yields an empty string, so no date header row is added at all.
     */
    private void setDateContent() {

        String dateTime = getMatchDateString(matchItemData);
        if (!StringUtils.isEmpty(dateTime)) {
            MatchDetailRecycleAdapter.HeaderItemDataProvider data = new MatchDetailRecycleAdapter.HeaderItemDataProvider();
            data.type = MatchDetailRecycleAdapter.TYPE_DATE_TIME;
            data.date = dateTime;
            result.add(data);
        }
    }

    /**
     * True only for a non-null session starting with game_week_. For example, game_week_3 gives
     * true, while null or a knockout-style value gives false.
     */
    private static boolean sessionIsGameWeek(String session) {
        return session != null && session.startsWith("game_week_");
    }

    /**
     * The standings row carries cid, sid and the group and round keys, presumably so the adapter
     * can find the right table. It is added only for sessions accepted by sessionIsGameWeek.
     */
    private void setStandingsContent() {

        String session = (String) matchItemData.matchInfo.get("session");
        if (sessionIsGameWeek(session)) {
            MatchDetailRecycleAdapter.StandingsItemDataProvider standingsHeaderDataProvider = new MatchDetailRecycleAdapter.StandingsItemDataProvider();
            standingsHeaderDataProvider.type = MatchDetailRecycleAdapter.TYPE_STANDINGS;
            standingsHeaderDataProvider.cid = matchItemData.cid;
            standingsHeaderDataProvider.sid = matchItemData.sid;
            standingsHeaderDataProvider.groupKey = (String) matchItemData.matchInfo.get("group");
            standingsHeaderDataProvider.roundKey = (String) matchItemData.matchInfo.get("round");
            result.add(standingsHeaderDataProvider);
        }
    }

    /**
     * The footer is added when either the venue id or the attendance is non-empty. With only
     * attendance present, the label is still built from the (possibly empty) venue id.
     */
    private void setFooterContent() {

        NamesI18nData namesI18nData = CommonDataManager.getInstance().namesI18n();
        VenuesInfo venuesInfo = CommonDataManager.getInstance().venuesInfo();

        String venue = (String) matchItemData.matchInfo.get("venue_id");
        String attendance = (String) matchItemData.matchInfo.get("att");
        List videos = (List) matchItemData.matchInfo.get("videos");
        if (!StringUtils.isEmpty(venue) || !StringUtils.isEmpty(attendance)) {
            MatchDetailRecycleAdapter.FooterItemDataProvider stadionDataProvider = new MatchDetailRecycleAdapter.FooterItemDataProvider();
            stadionDataProvider.type = MatchDetailRecycleAdapter.TYPE_FOOTER;
            // VENUES_STYLE_TEXT_ALL selects the text style that infoTextById builds for the
            // stadium label from the names data.
            stadionDataProvider.stadionLabel = venuesInfo.infoTextById(namesI18nData, venue, VenuesInfo.VENUES_STYLE_TEXT_ALL);
            // The image is optional: with no venue map, or an empty sd_img, stadionImage stays
            // unset.
            Map venues = venuesInfo.venueById(venue);
            if (venues != null) {
                String url = (String) venues.get("sd_img");
                if (!StringUtils.isEmpty(url)) {
                    // Only spaces are percent-encoded, so a value like a b.jpg becomes a%20b.jpg;
                    // every other character is left as it is.
                    stadionDataProvider.stadionImage = url.replace(" ", "%20");
                }
            }
            result.add(stadionDataProvider);
        }


    }

    /**
     * Section keys. addSection turns each into a label by translating % plus the key. LINEUP is
     * also compared inside getPlayerOutfitLeftRightItems to choose between the substituted-out and
     * substituted-in icon.
     */
    private static final String FIELD = "field";
    private static final String COACHES = "coaches";
    private static final String OFFICIALS = "officials";
    private static final String INJURIES = "injuries";
    private static final String SUSPENSIONS = "suspensions";
    private static final String SUBSTITUTES = "substitutes";
    private static final String LINEUP = "lineup";

    /**
     * The main row is added to result before its nested items list exists. This works because the
     * row keeps a reference to the list that is filled afterwards.
     */
    private void setBasicContent() {

        MatchDetailRecycleAdapter.MainContentItemDataProvider mainContent = new MatchDetailRecycleAdapter.MainContentItemDataProvider();
        mainContent.type = MatchDetailRecycleAdapter.TYPE_MAIN;
        mainContent.m = matchItemData;
        result.add(mainContent);
        // The nested rows keep this order: aggregate score, then commentary, then goals and cards.
        mainContent.items = new ArrayList<ItemDataProvider>();

        // aggregate score
        setAggregateScoreContent(mainContent.items);

        // commentary
        setCommentaryContent(mainContent.items);

        // goals
        setCardGoalsContent(mainContent.items);

    }

    /**
     * Goals must run before the card rows and before any formations view is built. Each getPlayer*
     * call records names into cardGoals, which getFieldData later reads to mark scorers and cards.
     * The red-yellow and red calls run after yellow. Because they share homeCards/awayCards, a
     * player's last card icon overwrites the earlier one.
     */
    private void setCardGoalsContent(List<ItemDataProvider> items) {

        // goals
        flattenGoals(matchItemData.matchInfo, "d1");
        // Both sides are flattened before any goal row is read, because getPlayerLeftRightGoals
        // looks up the d1_flatten and d2_flatten keys that flattenGoals writes.
        flattenGoals(matchItemData.matchInfo, "d2");
        // Goal rows record every scorer in homeGoals or awayGoals with the ball icon.
        items.addAll(getPlayerLeftRightGoals(matchItemData, MatchDetailRecycleAdapter.TYPE_GOALS, "d1_flatten", "d2_flatten",
                true, R.drawable.ic_ball_small, i18n, cardGoals.homeGoals, cardGoals.awayGoals));
        // Card rows read the g, gr and r maps directly (player to minutes), not flattened lists.
        // Each card type writes its icon into the same home and away card maps.
        items.addAll(getPlayerLeftRightData(matchItemData, MatchDetailRecycleAdapter.TYPE_CARDS_YELLOW, "g1", "g2",
                false, R.drawable.ic_card_yellow, i18n, cardGoals.homeCards, cardGoals.awayCards));
        items.addAll(getPlayerLeftRightData(matchItemData, MatchDetailRecycleAdapter.TYPE_CARDS_YELLOW_RED, "gr1", "gr2",
                false, R.drawable.ic_card_redyellow, i18n, cardGoals.homeCards, cardGoals.awayCards));
        items.addAll(getPlayerLeftRightData(matchItemData, MatchDetailRecycleAdapter.TYPE_CARDS_RED, "r1", "r2",
                false, R.drawable.ic_card_red, i18n, cardGoals.homeCards, cardGoals.awayCards));

    }

    /**
     * Expands a map of player to space-separated minutes into a list of (player, minute) pairs,
     * one per goal, stored under key plus _flatten. A token starting with % is joined to the
     * minute before it. For example, 12 45+2 %pen 80 becomes 12, 45+2 %pen and 80, which gives
     * three pairs for that player.
     */
    private void flattenGoals(Map matchInfo, String key) {

        // With a null key nothing is read or written.
        if (key == null) {
            return;
        }
        String newKey = key + "_flatten";
        // Any earlier flattened list is dropped, and both branches below store a fresh value, so
        // repeated calls never add to an old list.
        matchInfo.remove(newKey);
        Map playerMinutes = (Map) matchInfo.get(key);
        if (playerMinutes != null) {
            List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
            for (String player : (Set<String>) playerMinutes.keySet()) {
                String minutes = (String) playerMinutes.get(player);
                if (minutes != null) {
                    // StringUtils.split treats runs of spaces as one separator and yields no empty
                    // tokens, so 12  45 still gives two minutes.
                    String[] tokens = StringUtils.split(minutes, " ");
                    List<String> finalList = new ArrayList<String>();
                    for (String min : tokens) {
                        if (min != null) {
                            // A %-marker with no minute before it has nothing to attach to and is
                            // silently dropped.
                            if (StringUtils.startsWith(min, "%")) {
                                int size = finalList.size();
                                if (size > 0) {
                                    String s = finalList.get(size - 1);
                                    s = s + " " + min;
                                    finalList.set(size - 1, s);
                                }
                            } else {
                                finalList.add(min);
                            }
                        }
                    }
                    for (String min : finalList) {
                        result.add(new Pair<String, String>(player, min));
                    }
                }
            }
            // The pair list is put into the shared match info map, so the caller's map is
            // modified. getPlayerLeftRightPairItems later sorts this same list in place.
            matchInfo.put(newKey, result);
        } else {
            // A missing goals map still stores an empty list, so the _flatten key always holds a
            // list once this method has run with a non-null key.
            matchInfo.put(newKey, Collections.emptyList());
        }

    }

    /**
     * A minute token and an optional indicator. translateMinute fills type with a bracketed,
     * translated marker or leaves it null. toString joins the two with no space, so 45+2 with type
     * (x) prints as 45+2(x), and a null type prints as nothing.
     */
    static class Minute {
        String min;
        String type;

        @Override
        public String toString() {
            return min + StringUtils.defaultString(type);
        }

    }

    /**
     * Each expandable section is added only when its source data exists. The lambdas capture i18n,
     * teamsInfo, cid and cardGoals and build their rows only when the adapter invokes the items
     * provider with a match item.
     */
    private void setDropwDownSectionContent() {

        // Statistics
        FootballApplication application = FootballApplication.getApplication();
        TeamsInfo teamsInfo = CommonDataManager.getInstance().teamsInfo();
        String cid = matchItemData.cid;
        // In this three-argument form the second argument becomes the section key, and addSection
        // builds the label by translating % plus that resource string.
        addMapSection("stats", application.getResources().getString(R.string.statistics_menu_label), (dropDown, item) -> getStatsData(item, i18n));

        // Formations
        addFormationsSection("t1_lineup", "t2_lineup", application.getResources().getString(R.string.formation_menu_label), (dropDown, item) -> getFieldData(item, i18n, teamsInfo, MatchDetailRecycleAdapter.TYPE_FIELD, cid, FIELD, cardGoals));

        // players
        addMapSection("t1_lineup", "t2_lineup", LINEUP, (dropDown, item) ->
                getPlayerOutfitLeftRightData(item, i18n, teamsInfo, MatchDetailRecycleAdapter.TYPE_LINEUP, cid, LINEUP, "t1_lineup", "t2_lineup"));

        // substitutes
        addMapSection("t1_subs", "t2_subs", SUBSTITUTES, (dropDown, item) ->
                getPlayerOutfitLeftRightData(item, i18n, teamsInfo, MatchDetailRecycleAdapter.TYPE_LINEUP, cid, SUBSTITUTES, "t1_subs", "t2_subs"));

        // suspensions
        addMapSection("t1_sus", "t2_sus", SUSPENSIONS, (dropDown, item) ->
                getPlayerOutfitLeftRightInjSuspensionsData(item, i18n, teamsInfo, MatchDetailRecycleAdapter.TYPE_LINEUP, SUSPENSIONS, "t1_sus", "t2_sus"));

        // injuries
        addMapSection("t1_inj", "t2_inj", INJURIES, (dropDown, item) ->
                getPlayerOutfitLeftRightInjSuspensionsData(item, i18n, teamsInfo, MatchDetailRecycleAdapter.TYPE_LINEUP, INJURIES, "t1_inj", "t2_inj"));

        // Coaches
        addStringSection("t1_coach", "t2_coach", COACHES, (dropDown, item) -> getCoachOutfitLeftRightData(item, MatchDetailRecycleAdapter.TYPE_LINEUP));

        // Officials
        addStringSection("sch", "ass1", OFFICIALS, (dropDown, item) -> getOfficialsData(item, MatchDetailRecycleAdapter.TYPE_OFFICIAL));

    }

    /**
     * Produces a single row with up to two coach entries, both using the ic_coach outfit. A null
     * side is left unset. The check is against null, not emptiness, so an empty string still
     * creates an entry with an empty name.
     */
    private List<ItemDataProvider> getCoachOutfitLeftRightData(MatchItemDataProvider item, int type) {

        String t1coach = (String) item.matchInfo.get("t1_coach");
        String t2coach = (String) item.matchInfo.get("t2_coach");
        List<ItemDataProvider> items = new ArrayList<ItemDataProvider>();
        if (t1coach != null || t2coach != null) {
            MatchDetailRecycleAdapter.PlayersLineupItemDataProvider subItem = new MatchDetailRecycleAdapter.PlayersLineupItemDataProvider();
            subItem.type = type;
            if (t1coach != null) {
                MatchDetailRecycleAdapter.PlayerLineupItem playerLeft = new MatchDetailRecycleAdapter.PlayerLineupItem();
                playerLeft.name = t1coach;
                playerLeft.outfit = "ic_coach";
                subItem.playerLeftLineup = playerLeft;
            }
            if (t2coach != null) {
                MatchDetailRecycleAdapter.PlayerLineupItem playerRight = new MatchDetailRecycleAdapter.PlayerLineupItem();
                playerRight.name = t2coach;
                playerRight.outfit = "ic_coach";
                subItem.playerRightLineup = playerRight;
            }
            items.add(subItem);
        }
        return items;
    }

    /**
     * Builds one field row. The starters are placed on an x/y grid with scorer and card markers
     * taken from cardGoals. The substitutes that came on are listed separately, sorted by
     * substitution minute, and the team headers are taken from the match item.
     */
    private List<ItemDataProvider> getFieldData(MatchItemDataProvider item,
                                                I18nData i18n, TeamsInfo teamsInfo, int type, String cid, String section, CardGoals cardGoals) {

        Map t1_lineup = (Map) item.matchInfo.get("t1_lineup");
        Map t2_lineup = (Map) item.matchInfo.get("t2_lineup");
        List<ItemDataProvider> items = new ArrayList<ItemDataProvider>();
        MatchDetailRecycleAdapter.FieldItemDataProvider fieldDataProvider = new MatchDetailRecycleAdapter.FieldItemDataProvider(MatchDetailRecycleAdapter.TYPE_FIELD);
        // withPosition is true, so pp_x and pp_y are copied, and createPlayersPositionsLineup can
        // place each starter.
        fieldDataProvider.playersHomeLineup = createPlayersPositionsLineup(getPlayerOutfitLeftRightItems(cid, teamsInfo, section, t1_lineup, item.t1_id, true, false, cardGoals.homeGoals, cardGoals.homeCards));
        fieldDataProvider.playersAwayLineup = createPlayersPositionsLineup(getPlayerOutfitLeftRightItems(cid, teamsInfo, section, t2_lineup, item.t2_id, true, false, cardGoals.awayGoals, cardGoals.awayCards));
        Map t1_subs = (Map) item.matchInfo.get("t1_subs");
        Map t2_subs = (Map) item.matchInfo.get("t2_subs");
        // The substitutes flag is true, so any sub without a min entry is skipped. Every item that
        // remains then has a non-null subMinute, which CompareOnMinuteLineup needs because it
        // trims the value without a null check.
        fieldDataProvider.subsHomeLineup = getPlayerOutfitLeftRightItems(cid, teamsInfo, section, t1_subs, item.t1_id, false, true, cardGoals.homeGoals, cardGoals.homeCards);
        fieldDataProvider.subsAwayLineup = getPlayerOutfitLeftRightItems(cid, teamsInfo, section, t2_subs, item.t2_id, false, true, cardGoals.awayGoals, cardGoals.awayCards);
        // One comparator instance serves both lists because it keeps no state. The sorts reorder
        // the lists already stored on fieldDataProvider.
        CompareOnMinuteLineup compareOnMinute = new CompareOnMinuteLineup();
        Collections.sort(fieldDataProvider.subsHomeLineup, compareOnMinute);
        Collections.sort(fieldDataProvider.subsAwayLineup, compareOnMinute);
        // The t1_f and t2_f entries are passed straight from match info into the team headers,
        // next to the name, logo and id.
        fieldDataProvider.homeTeamDataProvider =
                new MatchDetailRecycleAdapter.TeamItemDataProvider(item.t1_name,
                        (String) item.matchInfo.get("t1_f"), item.t1_logo, item.t1_id);
        fieldDataProvider.awayTeamDataProvider =
                new MatchDetailRecycleAdapter.TeamItemDataProvider(item.t2_name,
                        (String) item.matchInfo.get("t2_f"), item.t2_logo, item.t2_id);
        items.add(fieldDataProvider);
        return items;
    }

    /**
     * Indexes players as x, then y, then player. Items missing either coordinate are left off the
     * grid. Two players with the same x and y collide: the later one in list order replaces the
     * earlier.
     */
    private Map<String, Map<String, MatchDetailRecycleAdapter.PlayerLineupItem>> createPlayersPositionsLineup(List<MatchDetailRecycleAdapter.PlayerLineupItem> items) {

        Map<String, Map<String, MatchDetailRecycleAdapter.PlayerLineupItem>> lineup = new HashMap<String, Map<String, MatchDetailRecycleAdapter.PlayerLineupItem>>();
        for (MatchDetailRecycleAdapter.PlayerLineupItem lineupItem : items) {
            if (lineupItem.pp_y == null || lineupItem.pp_x == null) {
                continue;
            }
            Map<String, MatchDetailRecycleAdapter.PlayerLineupItem> yMap = lineup.get((lineupItem.pp_x));
            if (yMap == null) {
                yMap = new HashMap<String, MatchDetailRecycleAdapter.PlayerLineupItem>();
                lineup.put(lineupItem.pp_x, yMap);
            }
            yMap.put(lineupItem.pp_y, lineupItem);
        }
        return lineup;
    }

    /**
     * The loop visits i = 0 to 3 and reads sch, ass1, ass2 and ass3 in that order, each with its
     * own icon. It adds a label/icon row for every value that is not empty, so absent officials
     * leave no gap.
     */
    private List<ItemDataProvider> getOfficialsData(MatchItemDataProvider item, int type) {

        List<ItemDataProvider> items = new ArrayList<ItemDataProvider>();
        String key = null;
        for (int i = 0; i <= 3; ++i) {
            int iconResource = 0;
            if (i == 0) {
                iconResource = R.drawable.ic_referee;
                key = "sch";
            } else if (i == 1) {
                iconResource = R.drawable.ic_assistant_referee;
                key = "ass1";
            } else if (i == 2) {
                iconResource = R.drawable.ic_assistant_referee;
                key = "ass2";
            } else if (i == 3) {
                iconResource = R.drawable.ic_fourth_referee;
                key = "ass3";
            } else if (i == 4) {
                iconResource = R.drawable.ic_assistant_referee_goal;
                key = "ass4";
            } else if (i == 5) {
                iconResource = R.drawable.ic_assistant_referee_goal;
                key = "ass5";
            }
            String value = (String) item.matchInfo.get(key);
            if (!StringUtils.isEmpty(value)) {
                MatchDetailRecycleAdapter.LabelIconItemDataProvider labelIconDataProvider = new MatchDetailRecycleAdapter.LabelIconItemDataProvider();
                labelIconDataProvider.label = value;
                labelIconDataProvider.iconId = iconResource;
                labelIconDataProvider.type = type;
                items.add(labelIconDataProvider);
            }
        }
        return items;
    }

    /**
     * Creates a collapsed section row. No items are computed here; the adapter calls itemsProvider
     * later. For example, the key lineup is translated as %lineup to get the label.
     */
    private void addSection(String key, MatchDetailRecycleAdapter.DropDownItemDataProvider.ItemsProvider itemsProvider) {

        MatchDetailRecycleAdapter.SubContentItemDataProvider section =
                new MatchDetailRecycleAdapter.SubContentItemDataProvider();
        section.type = MatchDetailRecycleAdapter.TYPE_SUB_CONTENT;
        section.label = i18n.translate("%" + key);
        section.itemsProvider = itemsProvider;
        section.key = key;
        section.m = matchItemData;
        result.add(section);

    }

    /**
     * The section is skipped only when both values are null or empty; one side is enough to show
     * it.
     */
    private void addStringSection(String leftKey, String rightKey, String key, MatchDetailRecycleAdapter.DropDownItemDataProvider.ItemsProvider itemsProvider) {

        String t1 = (String) matchItemData.matchInfo.get(leftKey);
        String t2 = (String) matchItemData.matchInfo.get(rightKey);
        if (StringUtils.isEmpty(t1) && StringUtils.isEmpty(t2)) {
            return;
        }
        addSection(key, itemsProvider);

    }

    /**
     * Single-key variant: the section is added only when that one value is non-empty.
     */
    private void addStringSection(String leftRightKey, String key, MatchDetailRecycleAdapter.DropDownItemDataProvider.ItemsProvider itemsProvider) {

        String t1 = (String) matchItemData.matchInfo.get(leftRightKey);
        if (StringUtils.isEmpty(t1)) {
            return;
        }
        addSection(key, itemsProvider);

    }

    /**
     * The section is skipped only when both maps are null or empty, so a lineup known for one team
     * still gets a section.
     */
    private void addMapSection(String leftKey, String rightKey, String key, MatchDetailRecycleAdapter.DropDownItemDataProvider.ItemsProvider itemsProvider) {

        Map t1_data = (Map) matchItemData.matchInfo.get(leftKey);
        Map t2_data = (Map) matchItemData.matchInfo.get(rightKey);
        if ((t1_data == null || t1_data.isEmpty()) && (t2_data == null || t2_data.isEmpty())) {
            return;
        }
        addSection(key, itemsProvider);

    }

    /**
     * All-or-nothing check. Both maps must be non-empty, and every player entry must be a map
     * holding a pp map with non-null x and y. The first player that fails returns without adding
     * the section. A non-map player value throws ClassCastException here.
     */
    private void addFormationsSection(String leftKey, String rightKey, String key, MatchDetailRecycleAdapter.DropDownItemDataProvider.ItemsProvider itemsProvider) {

        Map t1_data = (Map) matchItemData.matchInfo.get(leftKey);
        Map t2_data = (Map) matchItemData.matchInfo.get(rightKey);

        // Home-side check. The away map is read above but only checked after the home loop has
        // passed.
        if ((t1_data == null || t1_data.isEmpty())) {
            return;
        }
        Set<Map.Entry> entrySet = t1_data.entrySet();
        for (Map.Entry entry : entrySet) {
            Map pp = (Map) ((Map) entry.getValue()).get("pp");
            if (pp == null || pp.get("x") == null || pp.get("y") == null) {
                return;
            }
        }
        if ((t2_data == null || t2_data.isEmpty())) {
            return;
        }
        entrySet = t2_data.entrySet();
        for (Map.Entry entry : entrySet) {
            Map pp = (Map) ((Map) entry.getValue()).get("pp");
            if (pp == null || pp.get("x") == null || pp.get("y") == null) {
                return;
            }
        }
        // The final add goes through addMapSection, which repeats the emptiness check that has
        // already passed here.
        addMapSection(leftKey, rightKey, key, itemsProvider);

    }

    /**
     * Presence depends on the single map under key; itemsKey only names the section.
     */
    private void addMapSection(String key, String itemsKey, MatchDetailRecycleAdapter.DropDownItemDataProvider.ItemsProvider itemsProvider) {

        Map map = (Map) matchItemData.matchInfo.get(key);
        if ((map == null || map.isEmpty())) {
            return;
        }
        addSection(itemsKey, itemsProvider);

    }

    /**
     * Orders map entries by their key's position in STAT_SECTIONS, and unknown keys sort last. For
     * example, possession (0) against corners (1) gives -1. A known key against an unknown one
     * gives 0 minus MAX_VALUE, which cannot overflow because indexes are never negative.
     */
    private static class StatisticsComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            String key1 = (String) ((Map.Entry) o1).getKey();
            String key2 = (String) ((Map.Entry) o2).getKey();
            int sindex1 = STAT_SECTIONS.indexOf(key1);
            int sindex2 = STAT_SECTIONS.indexOf(key2);
            sindex1 = sindex1 < 0 ? Integer.MAX_VALUE : sindex1;
            sindex2 = sindex2 < 0 ? Integer.MAX_VALUE : sindex2;
            return sindex1 - sindex2;
        }
    }

    /**
     * The fixed display order of statistics. Any other stat key the feed sends is still shown,
     * after these.
     */
    private static List STAT_SECTIONS = Arrays.asList(new String[]{"possession", "corners", "offsides",
            "fouls", "free_kicks", "shots_target", "shots_wide", "shots_blocked", "shots_woodwork"});

    /**
     * Copies the stats entries into a list, sorts it, and emits one row per entry that has a
     * non-empty value map. Each label is the translation of % plus the stat key.
     */
    private List<ItemDataProvider> getStatsData(MatchItemDataProvider item, I18nData i18n) {

        Map stats = (Map) item.matchInfo.get("stats");
        List<ItemDataProvider> items = new ArrayList<ItemDataProvider>();
        if (stats != null && !stats.isEmpty()) {
            List<Map.Entry> list = new ArrayList<Map.Entry>(stats.entrySet());
            Collections.sort(list, new StatisticsComparator());
            for (Map.Entry entry : list) {
                String name = (String) entry.getKey();
                String statTitle = i18n.translate("%" + name);
                Map entryValue = (Map) entry.getValue();
                if (entryValue != null && entryValue.size() > 0) {
                    String statLeft = (String) entryValue.get("t1");
                    String statRight = (String) entryValue.get("t2");
                    // Only possession values get a percent sign, so a value of 55 is shown as 55%.
                    if ("possession".equals(name)) {
                        statLeft += "%";
                        statRight += "%";
                    }
                    MatchDetailRecycleAdapter.StatItemDataProvider statItem = new MatchDetailRecycleAdapter.StatItemDataProvider();
                    statItem.type = MatchDetailRecycleAdapter.TYPE_STATS;
                    statItem.label = statTitle;
                    statItem.statLeft = statLeft;
                    statItem.statRight = statRight;
                    items.add(statItem);
                }
            }
        }
        return items;
    }

    /**
     * Pairs the i-th left player with the i-th right player on each row. With 2 home and 3 away
     * entries there are 3 rows, and the third has only its right side set. Only the first row
     * carries the icon. Both sides null or empty returns an empty list.
     */
    private List<ItemDataProvider> getPlayerLeftRightData(MatchItemDataProvider item,
                                                          int type, String leftKey, String rightKey,
                                                          boolean isMap, int iconResource, I18nData i18n, Map leftIcons, Map rightIcons) {

        List<ItemDataProvider> items = new ArrayList<ItemDataProvider>();
        Map matchInfo = item.matchInfo;
        Object leftPlayers = matchInfo.get(leftKey);
        Object rightPlayers = matchInfo.get(rightKey);
        if (leftPlayers == null || (leftPlayers instanceof Map && ((Map) leftPlayers).isEmpty())) {
            if (rightPlayers == null || (rightPlayers instanceof Map && ((Map) rightPlayers).isEmpty())) {
                return items;
            }
        }
        // These calls also write every listed name into leftIcons and rightIcons. That is how
        // cardGoals gets filled.
        List<Pair<String, Minute>> playerLeftItems = getPlayerLeftRightItems((Map) leftPlayers, isMap, i18n, leftIcons, iconResource);
        List<Pair<String, Minute>> playerRightItems = getPlayerLeftRightItems((Map) rightPlayers, isMap, i18n, rightIcons, iconResource);
        int size = Math.max(playerLeftItems.size(), playerRightItems.size());
        for (int i = 0; i < size; ++i) {
            MatchDetailRecycleAdapter.PlayersItemDataProvider subItem = new MatchDetailRecycleAdapter.PlayersItemDataProvider();
            subItem.type = type;
            if (i == 0) {
                subItem.iconResource = iconResource;
            }
            if (i < playerLeftItems.size()) {
                subItem.playerLeft = playerLeftItems.get(i).first;
                subItem.playerLeftMin = playerLeftItems.get(i).second.min;
                subItem.playerLeftIndicator = playerLeftItems.get(i).second.type;
            }
            if (i < playerRightItems.size()) {
                subItem.playerRight = playerRightItems.get(i).first;
                subItem.playerRightMin = playerRightItems.get(i).second.min;
                subItem.playerRightIndicator = playerRightItems.get(i).second.type;
            }
            items.add(subItem);
        }
        return items;

    }

    /**
     * Same row layout as getPlayerLeftRightData, but its input is the flattened (player, minute)
     * lists. A player who scored twice therefore gets two rows.
     */
    private List<ItemDataProvider> getPlayerLeftRightGoals(MatchItemDataProvider item,
                                                           int type, String leftKey, String rightKey,
                                                           boolean isMap, int iconResource, I18nData i18n, Map leftIcons, Map rightIcons) {

        List<ItemDataProvider> items = new ArrayList<ItemDataProvider>();
        Map matchInfo = item.matchInfo;
        // In setCardGoalsContent these keys always hold a list, because flattenGoals stores one in
        // both of its branches.
        List<Pair<String, String>> leftPlayers = (List) matchInfo.get(leftKey);
        List<Pair<String, String>> rightPlayers = (List) matchInfo.get(rightKey);
        if (leftPlayers == null || leftPlayers.isEmpty()) {
            if (rightPlayers == null || rightPlayers.isEmpty()) {
                return items;
            }
        }
        // Sorting happens inside getPlayerLeftRightPairItems, on the lists stored in match info.
        List<Pair<String, Minute>> playerLeftItems = getPlayerLeftRightPairItems(leftPlayers, isMap, i18n, leftIcons, iconResource);
        List<Pair<String, Minute>> playerRightItems = getPlayerLeftRightPairItems(rightPlayers, isMap, i18n, rightIcons, iconResource);
        int size = Math.max(playerLeftItems.size(), playerRightItems.size());
        for (int i = 0; i < size; ++i) {
            MatchDetailRecycleAdapter.PlayersItemDataProvider subItem = new MatchDetailRecycleAdapter.PlayersItemDataProvider();
            subItem.type = type;
            if (i == 0) {
                subItem.iconResource = iconResource;
            }
            if (i < playerLeftItems.size()) {
                subItem.playerLeft = playerLeftItems.get(i).first;
                subItem.playerLeftMin = playerLeftItems.get(i).second.min;
                subItem.playerLeftIndicator = playerLeftItems.get(i).second.type;
            }
            if (i < playerRightItems.size()) {
                subItem.playerRight = playerRightItems.get(i).first;
                subItem.playerRightMin = playerRightItems.get(i).second.min;
                subItem.playerRightIndicator = playerRightItems.get(i).second.type;
            }
            items.add(subItem);
        }
        return items;

    }

    /**
     * Splits on single spaces. The first token becomes min. Only when there are exactly two tokens
     * is the second token's %pen and %own replaced by their translations and wrapped in
     * parentheses, so 45+2 %pen gives min 45+2 and a bracketed type. A null input leaves both
     * fields null.
     */
    private Minute translateMinute(String minute) {
        Minute result = new Minute();
        if (minute != null) {
            String[] split = minute.split(" ");
            result.min = split[0];
            if (split.length == 2) {
                result.type = split[1].replace("%pen", i18n.translate("%pen"))
                        .replace("%own", i18n.translate("%own"));
                // If the second token is empty after replacement, type stays null rather than
                // becoming empty brackets.
                result.type = StringUtils.isEmpty(result.type) ? null : "(" + result.type + ")";
            }
        }
        return result;
    }

    /**
     * Sorts goals in place by minute. It records each scorer in icons with iconResource, so lineup
     * items can later show a goal marker.
     */
    private List<Pair<String, Minute>> getPlayerLeftRightPairItems(List<Pair<String, String>> goals, boolean isMap, I18nData i18n, Map<String, Integer> icons, int iconResource) {

        // CompareOnMinutePair orders by minute, with stoppage parts added on; see its rules below.
        Collections.sort(goals, CompareOnMinutePair);
        List<Pair<String, Minute>> players = new ArrayList<Pair<String, Minute>>(goals.size());
        for (Pair<String, String> pair : goals) {
            String player = pair.first;
            // The map is keyed by name, so a player scoring twice is stored once. Every scorer
            // gets the same icon value.
            icons.put(player, iconResource);
            players.add(new Pair<String, Minute>(player, translateMinute(pair.second)));
        }
        return players;
    }

    /**
     * Players are ordered by their minute, and each name is recorded in icons with the row's icon.
     * A null minutes map yields an empty list.
     */
    private List<Pair<String, Minute>> getPlayerLeftRightItems(Map<String, String> minutes, boolean isMap,
                                                               I18nData i18n, Map<String, Integer> icons, int iconResource) {

        List<String> players;
        if (minutes == null || minutes.isEmpty()) {
            players = Collections.emptyList();
        } else {
            players = new ArrayList<String>(minutes.keySet());
        }
        // Sorting is skipped for an empty list, and the immutable empty list is never touched.
        if (!players.isEmpty()) {

            Collections.sort(players, new CompareOnMinute(minutes));
        }
        List<Pair<String, Minute>> result = new ArrayList<Pair<String, Minute>>(players.size());
        // If the minutes map is null the list is empty, so minutes.get below is never reached with
        // a null map.
        for (String player : players) {
            icons.put(player, iconResource);
            result.add(new Pair<String, Minute>(player, translateMinute(minutes.get(player))));
        }
        return result;
    }

    /**
     * Builds lineup items from a map of player id to player data. The list is sorted keeper first,
     * then by shirt number. Values that are not maps are skipped. Scored and card markers are
     * matched by player name against the goals and cards maps.
     */
    private List<MatchDetailRecycleAdapter.PlayerLineupItem> getPlayerOutfitLeftRightItems(String cid,
                                                                                           TeamsInfo teamsInfo, String section, Map<String, Object> lineup, String teamId,
                                                                                           boolean withPosition, boolean substitutes, Map<String, Integer> goals, Map<String, Integer> cards) {

        List<String> players;
        if (lineup == null || lineup.isEmpty()) {
            players = Collections.emptyList();
        } else {
            players = new ArrayList<String>(lineup.keySet());
        }
        if (!players.isEmpty()) {
            Collections.sort(players, new NumberComparator(lineup));
        }
        List<MatchDetailRecycleAdapter.PlayerLineupItem> result = new ArrayList<MatchDetailRecycleAdapter.PlayerLineupItem>();
        for (String pid : players) {
            Object value = lineup.get(pid);
            if (value instanceof Map) {
                MatchDetailRecycleAdapter.PlayerLineupItem playerLineupItem = new MatchDetailRecycleAdapter.PlayerLineupItem();
                Map player = (Map) value;
                playerLineupItem.substituteId = 0;
                playerLineupItem.subMinute = null;
                String min = (String) player.get("min");
                if (min != null) {
                    playerLineupItem.subMinute = min;
                    // A min entry marks a substitution: in the LINEUP section it means the player
                    // went off, and in any other section that the player came on.
                    playerLineupItem.substituteId = LINEUP.equals(section) ? R.drawable.outhome : R.drawable.inhome;
                } else if (substitutes) {
                    continue;
                }
                playerLineupItem.name = (String) player.get("name");
                Number gk = (Number) player.get("gk");
                playerLineupItem.keeper = gk != null && gk.intValue() == 1;
                // teamById must return a map for teamId. The containsKey call below would throw on
                // null. nr_c falls back to #000000 when the team has no number color.
                Map outfit = teamsInfo.teamById(teamId);
                playerLineupItem.outfit = teamsInfo.outfitWithNumberPlayer(outfit, playerLineupItem.keeper);
                playerLineupItem.nr_color = outfit.containsKey("nr_c") ? (String) outfit.get("nr_c") : "#000000";
                playerLineupItem.nr = (String) player.get("nr");
                playerLineupItem.pid = pid;
                if (withPosition) {
                    Map pp = (Map) player.get("pp");
                    if (pp != null) {
                        playerLineupItem.pp_x = (String) pp.get("x");
                        playerLineupItem.pp_y = (String) pp.get("y");
                    }
                }
                // Markers are looked up by the name string, not by pid, so they depend on the goal
                // and card feeds using the same spelling as the lineup.
                playerLineupItem.scored = goals != null && goals.containsKey(playerLineupItem.name);
                playerLineupItem.cardType = 0;
                if (cards != null && playerLineupItem.name != null && cards.containsKey(playerLineupItem.name)) {
                    playerLineupItem.cardType = cards.get(playerLineupItem.name);
                }
                playerLineupItem.teamId = teamId;
                playerLineupItem.cid = cid;
                result.add(playerLineupItem);
            }
        }
        return result;
    }

    /**
     * A simpler item with no shirt number, position, minute or markers. Players keep the map's key
     * order, and the keeper flag picks the number-less outfit.
     */
    private List<MatchDetailRecycleAdapter.PlayerLineupItem> getPlayerOutfitLeftRightNoNumberItems(TeamsInfo teamsInfo,
                                                                                                  Map<String, Object> lineup, String teamId) {

        List<MatchDetailRecycleAdapter.PlayerLineupItem> result = new ArrayList<MatchDetailRecycleAdapter.PlayerLineupItem>();
        if (lineup != null) {
            List<String> players = new ArrayList<String>(lineup.keySet());
            for (String pid : players) {
                Object value = lineup.get(pid);
                if (value instanceof Map) {
                    MatchDetailRecycleAdapter.PlayerLineupItem playerLineupItem = new MatchDetailRecycleAdapter.PlayerLineupItem();
                    Map player = (Map) value;
                    playerLineupItem.name = (String) player.get("name");
                    playerLineupItem.keeper = player.containsKey("gk") && (((Number) player.get("gk")).intValue() == 1);
                    Map outfit = teamsInfo.teamById(teamId);
                    playerLineupItem.outfit = teamsInfo.outfitNoNumberPlayer(outfit, playerLineupItem.keeper);
                    playerLineupItem.substituteId = 0;
                    playerLineupItem.pid = pid;
                    result.add(playerLineupItem);
                }
            }
        }
        return result;
    }

    /**
     * Zips two player lists into rows row by row. The longer list sets the row count, and a
     * missing side stays null.
     */
    private List<ItemDataProvider> createPlayerItemDataProviders(int type,
                                                                 List<MatchDetailRecycleAdapter.PlayerLineupItem> playerLeftItems,
                                                                 List<MatchDetailRecycleAdapter.PlayerLineupItem> playerRightItems) {

        List<ItemDataProvider> items = new ArrayList<ItemDataProvider>();
        int size = Math.max(playerLeftItems.size(), playerRightItems.size());
        for (int i = 0; i < size; ++i) {
            MatchDetailRecycleAdapter.PlayersLineupItemDataProvider subItem = new MatchDetailRecycleAdapter.PlayersLineupItemDataProvider();
            subItem.type = type;
            if (i < playerLeftItems.size()) {
                subItem.playerLeftLineup = playerLeftItems.get(i);
            }
            if (i < playerRightItems.size()) {
                subItem.playerRightLineup = playerRightItems.get(i);
            }
            items.add(subItem);
        }
        return items;
    }


    /**
     * Empty marker maps and withPosition false mean list sections never show goal or card icons or
     * positions.
     */
    private List<ItemDataProvider> getPlayerOutfitLeftRightData(
            MatchItemDataProvider item, I18nData i18n, TeamsInfo teamsInfo,
            int type, String cid, String section, String leftKey, String rightKey) {

        Map t1_lineup = (Map) item.matchInfo.get(leftKey);
        Map t2_lineup = (Map) item.matchInfo.get(rightKey);
        return createPlayerItemDataProviders(type, getPlayerOutfitLeftRightItems(cid, teamsInfo, section, t1_lineup,
                item.t1_id, false, false, Collections.EMPTY_MAP, Collections.EMPTY_MAP),
                getPlayerOutfitLeftRightItems(cid, teamsInfo, section, t2_lineup, item.t2_id, false, false, Collections.EMPTY_MAP, Collections.EMPTY_MAP));
    }

    /**
     * Both teams use the number-less items. The type and section arguments pass through unchanged.
     */
    private List<ItemDataProvider> getPlayerOutfitLeftRightInjSuspensionsData(
            MatchItemDataProvider item, I18nData i18n, TeamsInfo teamsInfo,
            int type, String section, String leftKey, String rightKey) {

        Map t1_lineup = (Map) item.matchInfo.get(leftKey);
        Map t2_lineup = (Map) item.matchInfo.get(rightKey);
        return createPlayerItemDataProviders(type, getPlayerOutfitLeftRightNoNumberItems(teamsInfo, t1_lineup, item.t1_id),
                getPlayerOutfitLeftRightNoNumberItems(teamsInfo, t2_lineup, item.t2_id));
    }

    /**
     * Picks the commentary language. It returns the device language if the commentary list holds
     * it, otherwise comm_dl if the list holds that, otherwise null. For example, with list nl and
     * en, device de and comm_dl en, the result is en. An empty or missing list returns null.
     */
    static String commentaryLanguage(Map matchInfo) {

        List commentaries = (List) matchInfo.get("commentary");
        if (ListUtils.isEmpty(commentaries)) {
            return null;
        }
        String currentLanguage = FootballApplication.getApplication().getResources().getConfiguration().locale.getLanguage();
        if (currentLanguage == null) {
            return null;
        }
        // Only the part before any dash is kept, so a value such as en-GB would match en.
        currentLanguage = StringUtils.substringBefore(currentLanguage, "-");
        if (commentaries.contains(currentLanguage)) {
            return currentLanguage;
        }
        String comm_dl = (String) matchInfo.get("comm_dl");
        return (comm_dl != null && commentaries.contains(comm_dl)) ? comm_dl : null;
    }

    /**
     * Matches every character except digits, plus and space. replaceAll removes them, so 45+2'
     * becomes 45+2.
     */
    private static final Pattern NUM_PATTERN = Pattern.compile("[^0-9+ ]");

    /**
     * Orders lineup items by subMinute reduced to a number. Characters other than digits, plus and
     * space are stripped, the first space-separated token is taken, and its plus-separated parts
     * are summed. For example, 45+2 gives 47 and 46 gives 46, so 46 sorts before 45+2.
     */
    private static class CompareOnMinuteLineup implements Comparator<MatchDetailRecycleAdapter.PlayerLineupItem> {

        /**
         * Each part is already digits only after the stripping and the split on plus, which drops
         * empty parts; null yields 0.
         */
        private int sumExtra(String[] parts) {
            if (parts == null) {
                return 0;
            }
            int sum = 0;
            for (String s : parts) {
                sum += Integer.parseInt(s);
            }
            return sum;
        }

        /**
         * A value that strips to nothing splits into an empty array and counts as minute 0, so it
         * sorts first.
         */
        private int first(String[] split) {
            if (split == null) {
                return 0;
            }
            if (split.length == 0) {
                return 0;
            }
            String[] parts = StringUtils.split(split[0], '+');
            return sumExtra(parts);
        }

        @Override
        public int compare(MatchDetailRecycleAdapter.PlayerLineupItem o1, MatchDetailRecycleAdapter.PlayerLineupItem o2) {

            String s1 = o1.subMinute;
            String s2 = o2.subMinute;
            return Integer.valueOf(first(StringUtils.split(NUM_PATTERN.matcher(
                    s1.trim()).replaceAll("").trim(), ' '))).
                    compareTo(Integer.valueOf(first(StringUtils.split(NUM_PATTERN.matcher(s2.trim()).
                            replaceAll("").trim(), ' '))));

        }
    }

    /**
     * Orders player names by their minutes string in the given map, using the same stripping and
     * summing as CompareOnMinuteLineup. A player whose minute is null sorts before others.
     */
    private static class CompareOnMinute implements Comparator<String> {

        /**
         * The name to minutes map that is sorted on; in getPlayerLeftRightItems it is the same map
         * whose keys are being sorted.
         */
        private Map<String, String> cards;

        public CompareOnMinute(Map<String, String> cards) {
            this.cards = cards;
        }

        private int sumExtra(String[] strings) {
            if (strings == null) {
                return 0;
            }
            int sum = 0;
            for (String s : strings) {
                sum += Integer.parseInt(s);
            }
            return sum;
        }

        private int first(String[] split) {
            if (split == null) {
                return 0;
            }
            if (split.length == 0) {
                return 0;
            }
            String[] strings = StringUtils.split(split[0], '+');
            return sumExtra(strings);
        }

        @Override
        public int compare(String o1, String o2) {

            // The null checks must come before trim, which would otherwise throw on a missing
            // minute.
            String s1 = cards.get(o1);
            String s2 = cards.get(o2);
            if (s1 == null) {
                return -1;
            }
            if (s2 == null) {
                return 1;
            }
            // Only the first minute is used, so a player listed with 30 and 70 sorts at 30.
            return Integer.valueOf(first(StringUtils.split(NUM_PATTERN.matcher(
                    s1.trim()).replaceAll("").trim(), ' '))).
                    compareTo(Integer.valueOf(first(StringUtils.split(NUM_PATTERN.matcher(s2.trim()).
                            replaceAll("").trim(), ' '))));

        }
    }

    /**
     * Same minute rules, applied to the minute string of a flattened goal pair. For example, 45+2
     * %pen strips to 45+2, which sums to 47. A null minute sorts first.
     */
    private static Comparator<Pair<String, String>> CompareOnMinutePair = new Comparator<Pair<String, String>>() {

        private int sumExtra(String[] strings) {
            if (strings == null) {
                return 0;
            }
            int sum = 0;
            for (String s : strings) {
                sum += Integer.parseInt(s);
            }
            return sum;
        }

        private int first(String[] split) {
            if (split == null) {
                return 0;
            }
            if (split.length == 0) {
                return 0;
            }
            String[] parts = StringUtils.split(split[0], '+');
            return sumExtra(parts);
        }

        @Override
        public int compare(Pair<String, String> o1, Pair<String, String> o2) {

            String s1 = o1.second;
            String s2 = o2.second;
            if (s1 == null) {
                return -1;
            }
            if (s2 == null) {
                return 1;
            }
            return Integer.valueOf(first(StringUtils.split(NUM_PATTERN.matcher(
                    s1.trim()).replaceAll("").trim(), ' '))).
                    compareTo(Integer.valueOf(first(StringUtils.split(NUM_PATTERN.matcher(s2.trim()).
                            replaceAll("").trim(), ' '))));

        }
    };

    /**
     * The commentary row goes into the main block's nested items only when a language is found,
     * and it carries that language code and the match.
     */
    private void setCommentaryContent(List<ItemDataProvider> items) {

        if (matchItemData.matchInfo != null) {
            String value = commentaryLanguage(matchItemData.matchInfo);
            if (value != null) {
                MatchDetailRecycleAdapter.CommentaryValueItemDataProvider data = new MatchDetailRecycleAdapter.CommentaryValueItemDataProvider();
                data.type = MatchDetailRecycleAdapter.TYPE_COMMENTARY;
                data.label = i18n.translateKey("commentary");
                data.lang = value;
                data.m = matchItemData;
                items.add(data);
            }
        }

    }

    /**
     * Needs both t1 and t2 in standagg. The value is joined as t1 - t2, so 3 and 2 give 3 - 2.
     */
    private void setAggregateScoreContent(List<ItemDataProvider> items) {

        Map standagg = (Map) matchItemData.matchInfo.get("standagg");
        if (standagg != null && !standagg.isEmpty()) {
            String t1_standagg = (String) standagg.get("t1");
            String t2_standagg = (String) standagg.get("t2");
            if (t1_standagg != null && t2_standagg != null) {
                MatchDetailRecycleAdapter.AggregateItemDataProvider data = new MatchDetailRecycleAdapter.AggregateItemDataProvider();
                data.type = MatchDetailRecycleAdapter.TYPE_AGGREGATE;
                data.label = i18n.translate("%aggregate");
                data.value = t1_standagg + " - " + t2_standagg;
                items.add(data);
            }
        }

    }

    /**
     * The penalty row is added directly to result after the main block. Its nested list is created
     * after the add, which works because the row keeps the list reference.
     */
    private void setPenaltyScoreContent() {

        Map pstand = (Map) matchItemData.matchInfo.get("pstand");
        if (pstand != null && !pstand.isEmpty()) {
            String t1_pstand = (String) pstand.get("t1");
            String t2_pstand = (String) pstand.get("t2");
            if (t1_pstand != null && t2_pstand != null) {
                MatchDetailRecycleAdapter.MainPenaltiesItemDataProvider data = new MatchDetailRecycleAdapter.MainPenaltiesItemDataProvider();
                data.type = MatchDetailRecycleAdapter.TYPE_PENALTIES;
                data.label = i18n.translate("%penalties");
                data.value = t1_pstand + " - " + t2_pstand;
                result.add(data);

                data.items = new ArrayList<ItemDataProvider>();
                setPenaltiesContent(data.items);


            }
        }
    }

    /**
     * Repeats the pstand check, then turns the pd1 and pd2 taker maps into rows paired by kick
     * order. Either side may be shorter.
     */
    private void setPenaltiesContent(List<ItemDataProvider> items) {
        Map pstand = (Map) matchItemData.matchInfo.get("pstand");
        if (pstand != null && !pstand.isEmpty()) {
            String t1_pstand = (String) pstand.get("t1");
            String t2_pstand = (String) pstand.get("t2");
            if (t1_pstand != null && t2_pstand != null) {
                Map pd1 = (Map) matchItemData.matchInfo.get("pd1");
                Map pd2 = (Map) matchItemData.matchInfo.get("pd2");
                List<Pair<String, Boolean>> playerLeftItems = getPenaltyLeftRightItems(pd1);
                List<Pair<String, Boolean>> playerRightItems = getPenaltyLeftRightItems(pd2);
                int size = Math.max(playerLeftItems.size(), playerRightItems.size());
                for (int i = 0; i < size; ++i) {
                    MatchDetailRecycleAdapter.PenaltyItemDataProvider subItem = new MatchDetailRecycleAdapter.PenaltyItemDataProvider();
                    subItem.type = MatchDetailRecycleAdapter.TYPE_PENALTY;
                    if (i < playerLeftItems.size()) {
                        subItem.playerLeft = playerLeftItems.get(i).first;
                        subItem.leftScored = playerLeftItems.get(i).second;
                    }
                    if (i < playerRightItems.size()) {
                        subItem.playerRight = playerRightItems.get(i).first;
                        subItem.rightScored = playerRightItems.get(i).second;
                    }
                    items.add(subItem);
                }
            }
        }
    }

    /**
     * Sorts takers by ord and returns (name, scored) pairs, skipping null entries. scored is true
     * only when miss is present and at most 0: miss 0 counts as scored, while miss 1 or a missing
     * miss counts as not scored.
     */
    private List<Pair<String, Boolean>> getPenaltyLeftRightItems(Map<String, Map> takers) {

        List<Pair<String, Boolean>> result = new ArrayList<Pair<String, Boolean>>();
        if (takers != null && !takers.isEmpty()) {
            List<String> keys = new ArrayList<String>(takers.keySet());
            Collections.sort(keys, new PenaltiesComparator(takers));
            for (String key : keys) {
                Map taker = takers.get(key);
                if (taker != null) {
                    String player = (String) taker.get("name");
                    Number miss = (Number) taker.get("miss");
                    boolean scored = miss != null && (miss.intValue() <= 0);
                    result.add(new Pair<>(player, scored));
                }
            }
        }
        return result;
    }

    /**
     * Name-keyed icon maps for each team (1 = home, 2 = away). Goals go in homeGoals/awayGoals and
     * cards in homeCards/awayCards. They are filled while the rows are built and read by the
     * formations view.
     */
    private static class CardGoals {
        private Map<String, Integer> homeCards;
        private Map<String, Integer> awayCards;
        private Map<String, Integer> homeGoals;
        private Map<String, Integer> awayGoals;

        public CardGoals() {
            homeCards = new HashMap<String, Integer>();
            awayCards = new HashMap<String, Integer>();
            homeGoals = new HashMap<String, Integer>();
            awayGoals = new HashMap<String, Integer>();
        }
    }

    /**
     * Keepers (gk equal to 1) sort first. Otherwise shirt numbers are compared as integers, so 9
     * comes before 10. If either number is not an integer, the strings are compared instead, so 10
     * against A uses string order.
     */
    private static class NumberComparator implements Comparator {

        private Map dict;

        NumberComparator(Map dict) {
            this.dict = dict;
        }

        @Override
        public int compare(Object o1, Object o2) {
            Map m1 = (Map) dict.get(o1);
            Map m2 = (Map) dict.get(o2);
            if (m1 != null && m1.containsKey("gk")) {
                Number gk = (Number) m1.get("gk");
                if (gk != null && gk.intValue() == 1) {
                    return -1;
                }
            }
            if (m2 != null && m2.containsKey("gk")) {
                Number gk = (Number) m2.get("gk");
                if (gk != null && gk.intValue() == 1) {
                    return 1;
                }
            }
            // A missing player map counts as an empty number, which makes the integer parse fail
            // and falls back to string comparison.
            String s1 = m1 == null ? "" : (String) m1.get("nr");
            String s2 = m2 == null ? "" : (String) m2.get("nr");
            try {
                Integer n1 = Integer.valueOf(s1);
                Integer n2 = Integer.valueOf(s2);
                return n1 - n2;
            } catch (NumberFormatException ignore) {
            }
            return s1.compareTo(s2);

        }
    }

    /**
     * Orders penalty takers by their ord number. A taker with no map or no ord counts as 0 and
     * sorts with the earliest.
     */
    private static class PenaltiesComparator implements Comparator {

        private Map<String, Map> items;

        PenaltiesComparator(Map<String, Map> items) {
            this.items = items;
        }

        @Override
        public int compare(Object o1, Object o2) {

            Map m1 = items.get(o1);
            Map m2 = items.get(o2);
            int ord1 = m1 != null && m1.containsKey("ord") ? (((Number) m1.get("ord")).intValue()) : 0;
            int ord2 = m2 != null && m2.containsKey("ord") ? (((Number) m2.get("ord")).intValue()) : 0;
            return ord1 - ord2;

        }
    }

}
