/*
 * Indexes competition data kept in a cache keyed by competition id, where each value is a map of
 * fields such as "team_type", "type", "format", "area", "seasons" and "historical_seasons".
 * initData splits the known ids into men, women and youth sets and broadcasts an update; the
 * team-type accessors then narrow those sets by the configured competition list, and the visible,
 * live and app filters narrow them further by per-competition flags and the app's own competition
 * type. Season lookups search current seasons before historical ones. Display helpers build
 * localized names, subtitles, logo keys and header colors from the same maps. Several comparators
 * are chained to sort id lists by notification listing, relevance, local area and a numeric
 * "order" field.
 */
package nl.renmelix.data;

import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import nl.renmelix.utils.ListUtils;
import nl.renmelix.wk2014_base.FootballApplication;
import nl.renmelix.wk2014_base.R;

import org.apache.commons.lang3.StringUtils;

/**************************************************
 *   CompetitionsInfo Config
 **************************************************/
public class CompetitionsInfo extends CachedData<String,Map<String, Object>> {
    /**
     * Separator placed between detail parts, such as a translated area and a year, in subtitles
     * and year labels.
     */
    public static final String DETAIL_JOINER = "  \u2219  ";

    public CompetitionsInfo(String filename) {
        super(filename);
    }

    /**
     * These three sorted sets are filled only by initData, so they are null until it has run; the
     * all*Cids accessors read them directly.
     */
    private Set<String> menCids;
    private Set<String> womenCids;
    private Set<String> youthCids;

    @Override
    public void initData() {
        // Copies the ids so the three partition passes read one fixed list.
        List<String> allCompetitions = new ArrayList<>(allCids());
        menCids = cidsForCompetitionSort(allCompetitions, CompetitionSort.CompetitionSortMen);
        womenCids = cidsForCompetitionSort(allCompetitions, CompetitionSort.CompetitionSortWomen);
        youthCids = cidsForCompetitionSort(allCompetitions, CompetitionSort.CompetitionSortYouth);
        // The broadcast is sent only after all three sets are rebuilt, so a receiver that queries
        // them sees the new partition.
        LocalBroadcastManager.getInstance(FootballApplication.getContext()).sendBroadcast(new Intent("ON_UPDATE_COMP_FROM_COMPS_INFO"));
    }

    /**
     * All comps for all teams types
     */
    public Collection<String> allCids() {
        // A non-empty configured list takes precedence; only when it is null or empty are all
        // cached competition ids used.
        Collection<String> cids = CommonDataManager.getInstance().getConfigCompetitions();
        if ((cids != null) && (cids.size() > 0))
            return cids;
        return body().keySet();
    }

    /**
     * Keeps only ids present in the configured competition list; a null or empty list means no
     * filtering. The argument set itself is narrowed with retainAll and then returned, so passing
     * one of the cached sets narrows that cached set.
     */
    public Set<String> filterCids(Set<String> teamCompetitions) {
        Collection<String> allowedCompetitions = CommonDataManager.getInstance().getConfigCompetitions();
        if ((allowedCompetitions != null) && (allowedCompetitions.size() != 0)) {
            teamCompetitions.retainAll(allowedCompetitions);
        }
        return teamCompetitions;
    }

    /**
     * All comps for men teams
     */
    public Set<String> allMenCids() {
        CommonDataManager commonDataManager = CommonDataManager.getInstance();
        // A disabled team type yields an immutable empty set instead of the cached men set.
        if (commonDataManager.includeMen()) {
            return filterCids(menCids);
        } else {
            return Collections.emptySet();
        }
    }

    /**
     * All comps for women teams
     */
    public Set<String> allWomenCids() {
        CommonDataManager commonDataManager = CommonDataManager.getInstance();
        if (commonDataManager.includeWomen()) {
            return filterCids(womenCids);
        } else {
            return Collections.emptySet();
        }
    }

    /**
     * All comps for youth teams
     */
    public Set<String> allYouthCids() {
        CommonDataManager commonDataManager = CommonDataManager.getInstance();
        if (commonDataManager.includeYouth()) {
            return filterCids(youthCids);
        } else {
            return Collections.emptySet();
        }
    }

    /**
     * Visible comps for men teams
     */
    public Set<String> visibleMenCids() {
        return visibleCids(allMenCids());
    }

    /**
     * Visible comps for women teams
     */
    public Set<String> visibleWomenCids() {
        return visibleCids(allWomenCids());
    }

    /**
     * Visible comps for youth teams
     */
    public Set<String> visibleYouthCids() {
        return visibleCids(allYouthCids());
    }

    /**
     * Live comps for men teams
     */
    public Set<String> liveMenCids() {
        return liveCids(allMenCids());
    }

    /**
     * Live comps for women teams
     */
    public Set<String> liveWomenCids() {
        return liveCids(allWomenCids());
    }

    /**
     * Live comps for youth teams
     */
    public Set<String> liveYouthCids() {
        return liveCids(allYouthCids());
    }

    /**
     * Keeps an id only if it passes every check: not hidden when onlyVisible, flagged live when
     * onlyLive, not disabled, a team type that is unknown or switched on, and a competition type
     * matching the app's type unless that is unknown. An id with no data is dropped because
     * isDisabled treats it as disabled. For example, with the app set to international, a club
     * competition is skipped even if visible and enabled. The LinkedHashSet keeps the input order
     * and drops duplicates.
     */
    private Set<String> appCids(Collection<String> collection, boolean onlyVisible, boolean onlyLive) {
        Set<String> cids = new LinkedHashSet<>();
        CompetitionType compType = appCompetitionType();
        CommonDataManager commonDataManager = CommonDataManager.getInstance();
        boolean menEnabled = commonDataManager.includeMen();
        boolean womenEnabled = commonDataManager.includeWomen();
        boolean youthEnabled = commonDataManager.includeYouth();
        for (String cid : collection) {
            boolean visibleOK = !onlyVisible || !isHidden(cid);
            boolean liveOK = !onlyLive || isLive(cid);
            boolean enabledOK = !isDisabled(cid);
            if (visibleOK && liveOK && enabledOK) {
                CompetitionSort compSort = competitionSortForCid(cid);
                // An unknown team type always passes, so a competition without a recognized
                // "team_type" is not filtered by the men, women or youth switches.
                boolean sortOK = compSort == CompetitionSort.CompetitionSortUnknown ||
                                (menEnabled && compSort == CompetitionSort.CompetitionSortMen) ||
                                (womenEnabled && compSort == CompetitionSort.CompetitionSortWomen) ||
                                (youthEnabled && compSort == CompetitionSort.CompetitionSortYouth);
                if (sortOK) {
                    CompetitionType cidType = competitionTypeForCid(cid);
                    // An unknown app type, from an empty resource string, turns off type
                    // filtering.
                    boolean typeOK = compType == CompetitionType.CompetitionTypeUnknown ||
                            compType == cidType;
                    if (typeOK)
                        cids.add(cid);
                }
            }
        }
        return cids;
    }

    public Set<String> visibleCids(Collection<String> allCompetitions) {
        return appCids(allCompetitions, true, false);
    }
    public Set<String> liveCids(Collection<String> allCompetitions) {
        return appCids(allCompetitions, false, true);
    }
    public Set<String> appCids(Collection<String> allCompetitions) {
        return appCids(allCompetitions, false, false);
    }

    /**
     * Returns null for an id that has no cached entry; most helpers below treat that null as their
     * default case.
     */
    public Map<String, Object> competitionInfo(String cid) {
        return body().get(cid);
    }

    /**
     * All seasons ids for a given comp id
     */
    public Set<String> sidsForCid(String cid) {
        // Collects current season ids first, then historical ones; insertion order is kept and an
        // id in both maps appears once.
        Map<String, Object> compData = competitionInfo(cid);
        if (compData != null) {
            Set<String> nsids = new LinkedHashSet<>();
            // Current seasons data
            Map<String, Map> seasons = (Map) compData.get("seasons");
            if (seasons != null) {
                nsids.addAll(seasons.keySet());
            }
            // Historical seasons data
            Map<String, Map> historicalSeasons = (Map<String, Map>) compData.get("historical_seasons");
            if (historicalSeasons != null) {
                nsids.addAll(historicalSeasons.keySet());
            }
            return nsids;
        }
        return Collections.emptySet();
    }

    /**
     * All seasons ids for a given comp ids
     * @return sorted set
     */
    public Set<String> sidsForCids(Collection<String> cids) {
        // The TreeSet merges seasons of all given competitions into one set in natural string
        // order with no duplicates.
        Set<String> ssids = new TreeSet<>();
        for(String cid : cids) {
            Set<String> sids = sidsForCid(cid);
            ssids.addAll(sids);
        }
        return ssids;
    }

    /**
     * All current seasons ids for a given comp id
     */
    public Set<String> currentSidsForCid(String cid) {
        // Returns the seasons map's key set directly rather than building a new set as sidsForCid
        // does; historical seasons are left out.
        Map<String, Object> compData = competitionInfo(cid);
        if (compData != null) {
            Map<String, Map> seasons = (Map) compData.get("seasons");
            if (seasons != null) {
                return seasons.keySet();
            }
        }
        return Collections.emptySet();
    }

    /**
     * All current seasons ids for a given comp ids
     * @return sorted set
     */
    public Set<String> currentSidsForCids(Collection<String> cids) {
        Set<String> ssids = new TreeSet<>();
        for(String cid : cids) {
            Set<String> sids = currentSidsForCid(cid);
            ssids.addAll(sids);
        }
        return ssids;
    }

    /**
     * All seasons ids for a given comp id sorted
     */
    public List<String> sortedSidsForCid(String cid, boolean withHistoric) {
        Map<String, Object> compData = competitionInfo(cid);
        if (compData != null) {
            // Merges current and, if asked, historical seasons into one map; a sid present in both
            // keeps the historical entry because it is put second.
            final Map<String, Map> allSeasons = new HashMap<>();
            // Current seasons data
            Map<String, Map> seasons = (Map) compData.get("seasons");
            if (seasons != null) {
                allSeasons.putAll(seasons);
            }
            if (withHistoric) {
                // Historical seasons data
                Map<String, Map> historicalSeasons = (Map<String, Map>) compData.get("historical_seasons");
                if (historicalSeasons != null) {
                    allSeasons.putAll(historicalSeasons);
                }
            }
            List<String> nsids = new ArrayList<>(allSeasons.keySet());
            // Sorts by the season's "year" string in descending order, with seasons lacking a year
            // placed last. Years compare as strings, so "2022" sorts before "2018"; two seasons
            // with no year tie.
            Collections.sort(nsids, (String sid1, String sid2)-> {
                Map<String,Object> seasonInfo1 = allSeasons.get(sid1);
                Map<String,Object> seasonInfo2 = allSeasons.get(sid2);
                String year1 = seasonInfo1 == null ? null : (String)seasonInfo1.get("year");
                String year2 = seasonInfo2 == null ? null : (String)seasonInfo2.get("year");
                if (year1 == null)
                    return year2 == null ? 0 : 1;
                else if (year2 == null) {
                    return -1;
                } else {
                    return year2.compareTo(year1);
                }
            });
            return nsids;
        }
        return Collections.emptyList();
    }

    public static CompetitionType appCompetitionType() {
        // Without an application context the type string is taken as empty, which yields the
        // unknown type.
        String appType = FootballApplication.getContext() == null ? "" : FootballApplication.getContext().getString(R.string.competition_type);
        if (!StringUtils.isEmpty(appType)) {
            // Only "international", in any case, maps to the international type; any other
            // non-empty value counts as club.
            if ("international".equalsIgnoreCase(appType))
                return CompetitionType.CompetitionTypeInternational;
            else
                return CompetitionType.CompetitionTypeClub;
        } else {
            return CompetitionType.CompetitionTypeUnknown;
        }
    }


    /**
     * Relevant comps of the given collection
     */
    public Set<String> relevantCids(Collection<String> allCompetitions) {
        // Keeps input order; an id with no data is left out because isRelevant returns false for
        // it.
        Set<String> cids = new LinkedHashSet<>();
        for (String cid : allCompetitions) {
            if (isRelevant(cid))
                cids.add(cid);
        }
        return cids;
    }

    private boolean isRelevant(Map compData) {
        if (compData == null)
            return false;
        Boolean relevant = (Boolean)compData.get("relevant");
        // A missing "relevant" flag counts as relevant; only an explicit false excludes the
        // competition.
        return (relevant == null) || relevant;
    }

    public boolean isRelevant(String cid) {
        Map compData = competitionInfo(cid);
        if (compData == null)
            return false;
        return isRelevant(compData);
    }

    private boolean isHidden(String cid) {
        Map compData = competitionInfo(cid);
        if (compData == null)
            return false;
        // Hidden only when the flag is present and true, and an id with no data is not hidden.
        Boolean hidden = (Boolean)compData.get("hidden");
        return (hidden != null) && hidden;
    }

    public boolean isFriendly(String cid) {
        Map compData = competitionInfo(cid);
        if (compData == null)
            return false;
        Boolean friendly = (Boolean) compData.get("frndly");
        return (friendly != null) && friendly;
    }

    public boolean isLive(String cid) {
        Map compData = competitionInfo(cid);
        if (compData == null)
            return false;
        Boolean live = (Boolean)compData.get("live");
        return (live != null) && live;
    }

    public boolean isDisabled(String cid) {
        Map compData = competitionInfo(cid);
        // An id with no data counts as disabled, unlike isHidden and isLive, which return false
        // for it.
        if (compData == null)
            return true;
        Boolean disabled = (Boolean)compData.get("disabled");
        return (disabled != null) && disabled;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    public boolean isSuppressed(String cid) {
        Map compData = competitionInfo(cid);
        // As with isDisabled, an id with no data counts as suppressed.
        if (compData == null)
            return true;
        Boolean suppressed = (Boolean)compData.get("suppress");
        return (suppressed != null) && suppressed;
    }

    public boolean isQualification(String cid) {
        Map compData = competitionInfo(cid);
        String stage =  compData == null ? null : (String)compData.get("stage");
        // The "stage" value must equal "qualification" exactly; the comparison is case-sensitive
        // and a missing stage gives false.
        return "qualification".equals(stage);
    }

    public boolean isMain(String cid) {
        Map compData = competitionInfo(cid);
        if (compData == null)
            return false;
        Boolean main = (Boolean)compData.get("main");
        return (main != null) && main;
    }

    public boolean isLocal(String cid) {
        // An id is local when its area is "world", a continent the continents data marks as local,
        // or exactly the app's main country; no area means not local.
        if (cid == null)
            return false;
        String area = areaForCid(cid);
        if (area == null)
            return false;
        if ("world".equalsIgnoreCase(area))
            return true;
        ContinentsData continentsData = CommonDataManager.getInstance().continentsData();
        if (continentsData.isLocalContinent(area))
            return true;
        String mainCountry = FootballApplication.getApplication().getMainCountry();
        return area.equals(mainCountry);
    }

    /**
     * Keeps input order and duplicates; only isLocal decides inclusion.
     */
    public List<String> localCids(Collection<String> c) {
        List<String> cids = new ArrayList<>();
        for (String cid : c) {
            if (isLocal(cid))
                cids.add(cid);
        }
        return  cids;
    }

    public List<String> mainCids(Collection<String> c) {
        List<String> cids = new ArrayList<>();
        for (String cid : c) {
            if (isMain(cid))
                cids.add(cid);
        }
        return  cids;
    }

    /**
     * Includes an id that is main, local or both, each at most once per occurrence in the input.
     */
    public List<String> mainOrLocalCids(Collection<String> c) {
        List<String> cids = new ArrayList<>();
        for (String cid : c) {
            if (isMain(cid) || isLocal(cid))
                cids.add(cid);
        }
        return  cids;
    }

    public boolean hasStats(String cid, String sid) {
        // A season-level "stats" flag overrides the competition-level one; when neither is set, or
        // the competition has no data, stats are assumed present.
        Map<String,Object> seasonInfo = seasonInfo(cid, sid);
        if (seasonInfo != null) {
            Boolean seasonStats = (Boolean) seasonInfo.get("stats");
            if (seasonStats != null)
                return seasonStats;
        }
        Map<String,Object> compData = competitionInfo(cid);
        Boolean stats = compData == null ? null : (Boolean)compData.get("stats");
        return stats == null || stats;
    }

    public boolean hasTable(String cid, String sid) {
        // Resolves the same way as hasStats, with the season's "table" flag first and a default of
        // true.
        Map<String,Object> seasonInfo = seasonInfo(cid, sid);
        if (seasonInfo != null) {
            Boolean seasonTable = (Boolean) seasonInfo.get("table");
            if (seasonTable != null)
                return seasonTable;
        }
        Map<String,Object> compData = competitionInfo(cid);
        Boolean table = compData == null ? null : (Boolean)compData.get("table");
        return table == null || table;
    }

    /**
     * Current season id for a given competition
     */
    public String currentSid(String cid) {
        Map<String, Object> compData = competitionInfo(cid);
        if (compData != null) {
            Map<String, Map> seasons = (Map) compData.get("seasons");
            // Takes the first key in the seasons map's iteration order; null when there are no
            // current seasons or no data.
            if (seasons != null && !seasons.isEmpty()) {
                return seasons.keySet().iterator().next();
            }
        }
        return null;
    }

    /**
     * Season info for a given competition
     */
    public Map seasonInfo(String cid, String sid) {
        Map<String, Object> compData = competitionInfo(cid);
        if (compData != null) {
            Map<String, Map> currSeasons = (Map) compData.get("seasons");
            if (currSeasons != null) {
                // Current seasons are searched before historical ones, so a sid listed in both
                // returns the current entry.
                if (currSeasons.containsKey(sid))
                    return currSeasons.get(sid);
            }
            Map<String, Map> hstrSeasons = (Map<String, Map>) compData.get("historical_seasons");
            if (hstrSeasons != null) {
                if (hstrSeasons.containsKey(sid))
                    return hstrSeasons.get(sid);
            }
        }
        return null;
    }

    /**
     * Competition for a given season
     */
    public String cidForSid(String sid) {
        // Scans every cached competition in key order and returns the first whose current or
        // historical seasons contain the sid, or null if none do.
        for (String cid : body().keySet()) {
            Map<String, Object> compData = competitionInfo(cid);
            Map<String, Map> currSeasons = (Map) compData.get("seasons");
            if ((currSeasons != null) && currSeasons.containsKey(sid))
                return cid;
            Map<String, Map> hstrSeasons = (Map<String, Map>) compData.get("historical_seasons");
            if ((hstrSeasons != null) && hstrSeasons.containsKey(sid))
                return cid;
        }
        return null;
    }

    /**
     * Friendly competitions get a label from team type, format and type; every other case,
     * including a men's friendly whose format and type match none of the three pairs, falls back
     * to the translated area, or "" without an area.
     */
    public String getLocalizedSubtitleForCid(String cid, NamesI18nData namesI18nData) {
        if (cid == null)
            return "";
        // let's specialize of competition is friendly comp
        if (isFriendly(cid)) {
            CompetitionSort compSort = competitionSortForCid(cid);
            Context context = FootballApplication.getContext();
            if (compSort == CompetitionSort.CompetitionSortMen) {
                CompetitionFormat compFormat = competitionFormatForCid(cid);
                CompetitionType compType = competitionTypeForCid(cid);
                // For a men's friendly, international format with club type gives the
                // international club label and national format with club type gives the national
                // club label.
                if (compFormat == CompetitionFormat.CompetitionFormatInternational && compType == CompetitionType.CompetitionTypeClub)
                    return context.getString(R.string.international_club);
                if (compFormat == CompetitionFormat.CompetitionFormatNational && compType == CompetitionType.CompetitionTypeClub)
                    return context.getString(R.string.national_club);
                if (compFormat == CompetitionFormat.CompetitionFormatInternational && compType == CompetitionType.CompetitionTypeInternational)
                    return context.getString(R.string.men);
            }
            if (compSort == CompetitionSort.CompetitionSortWomen) {
                return context.getString(R.string.women);
            }
            if (compSort == CompetitionSort.CompetitionSortYouth) {
                return context.getString(R.string.youth);
            }
        }
        return getLocalizedAreaForCid(cid, namesI18nData);
    }

    /**
     * Same friendly rules as getLocalizedSubtitleForCid, except the men's international, women and
     * youth labels are prefixed with the national label and a space; other ids get the full
     * localized name.
     */
    public String localizedNameForCidInMenuSection(String cid, NamesI18nData namesI18nData, CompsI18nData compsI18nData) {
        // let's specialize of competition is friendly comp
        if (isFriendly(cid)) {
            CompetitionSort compSort = competitionSortForCid(cid);
            Context context = FootballApplication.getContext();
            String national = context.getString(R.string.national);
            if (compSort == CompetitionSort.CompetitionSortMen) {
                CompetitionFormat compFormat = competitionFormatForCid(cid);
                CompetitionType compType = competitionTypeForCid(cid);
                if (compFormat == CompetitionFormat.CompetitionFormatInternational && compType == CompetitionType.CompetitionTypeClub)
                    return context.getString(R.string.international_club);
                if (compFormat == CompetitionFormat.CompetitionFormatNational && compType == CompetitionType.CompetitionTypeClub)
                    return context.getString(R.string.national_club);
                if (compFormat == CompetitionFormat.CompetitionFormatInternational && compType == CompetitionType.CompetitionTypeInternational)
                    return national + " " + context.getString(R.string.men);
            }
            if (compSort == CompetitionSort.CompetitionSortWomen) {
                return national + " " +context.getString(R.string.women);
            }
            if (compSort == CompetitionSort.CompetitionSortYouth) {
                return national + " " +context.getString(R.string.youth);
            }
        }
        return localizedNameForCid(cid, namesI18nData, compsI18nData);
    }

    public String localizedNameForCid(String cid, NamesI18nData namesI18nData, CompsI18nData compsI18nData) {
        // Lookup order is the localized competition name, then the translated "name" field, then
        // the raw id.
        String localizedName = compsI18nData.nameFor(cid);
        if (localizedName != null)
            return localizedName;

        Map<String,Object> compData = competitionInfo(cid);
        if (compData != null) {
            String name = (String)compData.get("name");
            if (name != null)
                return namesI18nData.translate(name);
        }
        return cid;
    }

    public String localizedAbbrNameForCid(String cid, NamesI18nData namesI18nData, CompsI18nData compsI18nData) {
        // Same fallback chain as localizedNameForCid, but the first step asks for the
        // abbreviation; the second step still uses the full "name" field.
        String localizedName = compsI18nData.abbrFor(cid);
        if (localizedName != null)
            return localizedName;

        Map<String,Object> compData = competitionInfo(cid);
        if (compData != null) {
            String name = (String)compData.get("name");
            if (name != null)
                return namesI18nData.translate(name);
        }
        return cid;
    }

    private CompetitionSort competitionSortForCid(String cid) {
        if (cid == null)
            return CompetitionSort.CompetitionSortUnknown;
        Map<String, Object> compData = competitionInfo(cid);
        return competitionSort(compData);
    }

    @SuppressWarnings("WeakerAccess")
    CompetitionSort competitionSort(Map<String, Object> compData) {
        if (compData != null) {
            String teamType = (String) compData.get("team_type");
            if ("m".equalsIgnoreCase(teamType))
                return CompetitionSort.CompetitionSortMen;
            else if ("w".equalsIgnoreCase(teamType))
                return CompetitionSort.CompetitionSortWomen;
            else if ("y".equalsIgnoreCase(teamType))
                return CompetitionSort.CompetitionSortYouth;
            else
                return CompetitionSort.CompetitionSortUnknown;
        }
        return CompetitionSort.CompetitionSortUnknown;
    }

    private CompetitionType competitionTypeForCid(String cid) {
        // A null id or missing data defaults to club rather than unknown.
        if (cid == null)
            return CompetitionType.CompetitionTypeClub;
        Map compData = competitionInfo(cid);
        return competitionType(compData);
    }

    @SuppressWarnings("WeakerAccess")
    private CompetitionType competitionType(Map compData) {
        if (compData != null) {
            String type = (String) compData.get("type");
            if ("international".equalsIgnoreCase(type))
                return CompetitionType.CompetitionTypeInternational;
            else
                return CompetitionType.CompetitionTypeClub;
        }
        return CompetitionType.CompetitionTypeClub;
    }

    @SuppressWarnings("WeakerAccess")
    CompetitionFormat competitionFormat(Map compData) {
        if (compData != null) {
            String format = (String) compData.get("format");
            if ("international".equalsIgnoreCase(format))
                return CompetitionFormat.CompetitionFormatInternational;
            else
                return CompetitionFormat.CompetitionFormatNational;
        }
        return CompetitionFormat.CompetitionFormatInternational;
    }

    private CompetitionFormat competitionFormatForCid(String cid) {
        Map compData = competitionInfo(cid);
        return competitionFormat(compData);
    }

    public String logoForCompetition(final String cid, final String sid) {
        // An explicit "comp_img" wins; otherwise a season image, then the season's finals area,
        // then for national-format competitions the competition area become the logo; areas are
        // turned into flag keys below. Returns null when nothing applies.
        Map compData = competitionInfo(cid);
        if (compData != null) {
            String compImg = (String) compData.get("comp_img");
            if (compImg != null)
                return compImg;
        }
        String logo = null;
        if (compData != null) {
            // Season fields are consulted only when the competition has a current "seasons" map,
            // although seasonInfo itself also searches historical seasons.
            Map<String, Map> seasons = (Map<String, Map>) compData.get("seasons");
            if (seasons != null) {
                // A sid in neither map (e.g. none, between seasons) has no season image or area.
                Map seasonData = seasonInfo(cid, sid);
                if (seasonData == null)
                    seasonData = Collections.emptyMap();
                String seasonImg = (String) seasonData.get("season_img");
                if (seasonImg != null)
                    return seasonImg;
                String finalsArea = (String) seasonData.get("finals_area");
                if (finalsArea != null)
                    logo = finalsArea;
            }

            CompetitionFormat compFormat = competitionFormatForCid(cid);
            // Only national-format competitions fall back to their own area; an international one
            // without season data gets no flag.
            if (logo == null && compFormat == CompetitionFormat.CompetitionFormatNational) {
                String area = (String) compData.get("area");
                if (area != null)
                    logo = area;
            }
            // normalize string
            if (logo != null) {
                // A slash after the first character splits the value into several flags joined by
                // "#": for example "Aa Bb/Cc" becomes "flag_aa_bb#flag_cc". A value starting with
                // a slash is not split, because indexOf returns 0.
                if (logo.indexOf('/') > 0) {
                    String[] parts = logo.split("/");
                    List<String> items = new ArrayList<>();
                    for (String s : parts) {
                        items.add("flag_" + s.toLowerCase().replace(" ", "_"));
                    }
                    logo = StringUtils.join(items, "#");
                }
                else
                    logo = "flag_" + logo.toLowerCase().replace(" ", "_");
            }
        }
        return logo;
    }

    public String getSeasonYear(String cid, String sid) {
        // Null when the season is unknown or has no "year".
        Map seasonData = seasonInfo(cid, sid);
        if (seasonData != null) {
            return (String) seasonData.get("year");
        }
        return null;
    }

    public String getYearLocation(String cid, String sid, NamesI18nData namesI18nData) {
        Map seasonData = seasonInfo(cid, sid);
        if (seasonData != null) {
            // Joins the translated finals area and the year, skipping empty ones; a known season
            // with neither yields an empty string, while an unknown season yields null.
            List<String> items = new ArrayList<>();
            String location = (String) seasonData.get("finals_area");
            if (!StringUtils.isEmpty(location))
                items.add(namesI18nData.translateArea(location));
            String year = (String) seasonData.get("year");
            if (!StringUtils.isEmpty(year))
                items.add(year);
            // With only a year, e.g. "2018", no separator is added.
            return StringUtils.join(items, DETAIL_JOINER);
        }
        return null;
    }

    public String localizedAbbrNameYearForCid(String cid, String sid, NamesI18nData namesI18nData, CompsI18nData compsI18nData) {
        // Joins the abbreviated name and the season year with the detail separator, leaving out
        // either part when empty.
        List<String> items = new ArrayList<>();
        String abbrName = localizedAbbrNameForCid(cid, namesI18nData, compsI18nData);
        if (!StringUtils.isEmpty(abbrName))
            items.add(abbrName);
        String year = getSeasonYear(cid, sid);
        if (!StringUtils.isEmpty(year))
            items.add(year);
        return StringUtils.join(items, DETAIL_JOINER);
    }

    private String getLocalizedAreaForCid(String cid, NamesI18nData namesI18nData) {
        if (cid == null)
            return "";
        // Returns "" both for a null id and for a competition without an area, so callers can show
        // the result as is.
        Map<String,Object> compData = competitionInfo(cid);
        if (compData != null) {
            String area = (String)compData.get("area");
            if (area != null)
                return namesI18nData.translateArea(area);
        }
        return "";
    }

    private String areaForCid(String cid) {
        if (cid == null)
            return null;
        Map<String,Object> compData = competitionInfo(cid);
        if (compData != null) {
            return (String)compData.get("area");
        }
        return null;
    }

    private Set<String> cidsForCompetitionSort(Collection<String> c, CompetitionSort compSort) {
        // Collects ids whose team type equals the requested one, in natural string order; asking
        // for the unknown sort always gives an empty set.
        Set<String> cids = new TreeSet<>();
        for (String cid : c) {
            if (compSort != CompetitionSort.CompetitionSortUnknown) {
                CompetitionSort cidSort = competitionSortForCid(cid);
                if (compSort == cidSort) {
                    cids.add(cid);
                }
            }
        }
        return  cids;
    }

    /**
     * National-format competitions are grouped under the continent of their country area; others
     * are grouped under their own area value. A missing area or an unmatched continent groups
     * under "", and ids with no data are skipped.
     */
    private Map<String,List<String>> groupByContinent(Collection<String> cids) {
        Map<String,List<String>> result = new HashMap<>();
        ContinentsData continentsData = CommonDataManager.getInstance().continentsData();
        for (String cid : cids) {
            Map<String,Object> compData = competitionInfo(cid);
            if (compData != null) {
                CompetitionFormat compFormat = competitionFormat(compData);
                String area = (String) compData.get("area");
                if (compFormat == CompetitionFormat.CompetitionFormatNational)
                    area = continentsData.continentForCountryCode(area);
                if (area == null)
                    area = "";
                List<String> group;
                if (result.containsKey(area)) {
                    group = result.get(area);
                } else {
                    group = new ArrayList<>();
                    result.put(area, group);
                }
                if (group != null)
                    group.add(cid);
            }
        }
        return result;
    }

    /**
     * Groups by the raw "area" field; ids with no data or no area are left out, and each group
     * keeps the input order.
     */
    public Map<String, List<String>> groupByArea(Collection<String> cids) {
        Map<String,List<String>> result = new HashMap<>();
        for (String cid : cids) {
            Map<String,Object> compData = competitionInfo(cid);
            if (compData != null) {
                String area = (String) compData.get("area");
                if (area != null) {
                    List<String> group;
                    if (result.containsKey(area)) {
                        group = result.get(area);
                    } else {
                        group = new ArrayList<>();
                        result.put(area, group);
                    }
                    if (group != null)
                        group.add(cid);
                }
            }
        }
        return result;
    }


    /**
     * Returns the group keys in the order produced by worldSortedContinents and, at the same
     * positions, the lists of ids per key, so index i of both lists belongs together.
     */
    public Pair<List<String>, List<List<String>>>sortAndGroupByContinent(List<String> cids, ContinentsData continentsData) {
        Map<String,List<String>> mapResult = groupByContinent(cids);
        ArrayList<String> continents = new ArrayList<>(mapResult.keySet());
        continentsData.worldSortedContinents(continents);
        List<List<String>> fullData = new ArrayList<>();
        for (String continent : continents ) {
            List<String> group = mapResult.get(continent);
            if (group != null)
                fullData.add(group);
        }
        return new Pair<>(continents, fullData);
    }

    public String getTextColorForSid(String sid) {
        // Looks up the owning competition by scanning all competitions for the season id.
        String cid = cidForSid(sid);
        return getTextColorForCid(cid);
    }

    public String getHeaderColorForSid(String sid) {
        String cid = cidForSid(sid);
        return getHeaderColorForCid(cid);
    }

    public String getTextColorForCid(String cid) {
        // The text color is fixed and does not depend on the competition.
        return "#EEEEEE";
    }

    public String getHeaderColorForCid(String cid) {
        // Uses the competition's "hcolor" if set, else the app's header color resource, and
        // "#000000" when there is no context.
        String headerColor = null;
        Map compData = competitionInfo(cid);
        if (compData != null) {
            headerColor = (String)compData.get("hcolor");
        }
        if (headerColor == null) {
            Context context = FootballApplication.getContext();
            if (context == null)
                headerColor = "#000000";
            else
                headerColor = context.getResources().getString(R.string.h_color);
        }
        return headerColor;
    }

    // Competitions listed for notifications come first
    private final Comparator<String> compareOnBundleNotification = (cid1, cid2)-> {
        // The notification list is read from resources on every comparison.
        Context context = FootballApplication.getApplication();
        List<String> notificationCompetitions = Arrays.asList(context.getResources().getStringArray(R.array.notification_competitions));
        boolean listed1 = notificationCompetitions.contains(cid1);
        boolean listed2 = notificationCompetitions.contains(cid2);
        // Listed ids sort before unlisted ones; two listed or two unlisted ids tie.
        return Boolean.compare(listed2, listed1);
    };

    /**
     * Relevant entries sort first; missing data counts as not relevant.
     */
    private final Comparator<Map<String,Object>> compareOnRelevant = (info1, info2)-> {
        boolean relevant1 = isRelevant(info1);
        boolean relevant2 = isRelevant(info2);
        return Boolean.compare(relevant2, relevant1);
    };

    /**
     * Ascending by numeric "order", with missing order or missing data placed last. The values are
     * parsed as longs, so "10" sorts after "9"; a non-numeric order value makes parseLong throw
     * NumberFormatException.
     */
    private final Comparator<Map<String,Object>> compareOnOrder = (info1, info2)-> {
        String order1 = info1 == null ? null : (String)info1.get("order");
        String order2 = info2 == null ? null : (String)info2.get("order");
        if (order1 == null)
            return order2 == null ? 0 : 1;
        else if (order2 == null) {
            return -1;
        } else {
            Long number1 = Long.parseLong(order1);
            Long number2 = Long.parseLong(order2);
            return number1.compareTo(number2);
        }
    };

    private Comparator<Map<String,Object>> compareOnLocalArea(ContinentsData continentsData) {
        // The main country is read once when the comparator is built, not on every comparison.
        String mainCountry = FootballApplication.getApplication().getMainCountry();
        return (info1, info2)-> {
            String area1 = info1 == null ? null : (String) info1.get("area");
            String area2 = info2 == null ? null : (String) info2.get("area");
            // Missing areas are treated as empty strings so the equality and ordering checks below
            // never see null.
            area1 = area1 == null ? "" : area1;
            area2 = area2 == null ? "" : area2;
            int compare = 0;
            // The main country's own competitions sort ahead of any other area.
            if (mainCountry != null && !area1.equals(area2)) {
                if (mainCountry.equals(area1))
                    compare = -1;
                else if (mainCountry.equals(area2))
                    compare = 1;
            }
            String continent1 = info1 == null ? null : continentsData.continentForCountryCode(area1);
            String continent2 = info2 == null ? null : continentsData.continentForCountryCode(area2);
            // Then the continents' local order decides, then the areas' own local order, and last
            // a case-insensitive area name comparison that is used only when neither area is
            // itself a continent.
            if (compare == 0)
                compare = continentsData.localOrder(continent1).compareTo(continentsData.localOrder(continent2));
            if (compare == 0)
                compare = continentsData.localOrder(area1).compareTo(continentsData.localOrder(area2));
            if ((compare == 0) && !continentsData.isContinent(area1) && !continentsData.isContinent(area2))
                compare = area1.compareToIgnoreCase(area2);
            return compare;
        };
    }

    public List<String> sortedRelevantCidsOnAreaThanOrder(Collection<String> c) {
        List<String> sortedData = new ArrayList<>(c);
        ContinentsData continentsData = CommonDataManager.getInstance().continentsData();
        // Ties are broken in this order: notification listing, relevance, local area, numeric
        // order.
        Collections.sort(sortedData, (cid1, cid2)-> {
            Map<String, Object> info1 = competitionInfo(cid1);
            Map<String, Object> info2 = competitionInfo(cid2);
            int compare = compareOnBundleNotification.compare(cid1, cid2);
            if (compare == 0) {
                compare = compareOnRelevant.compare(info1, info2);
                if (compare == 0) {
                    compare = compareOnLocalArea(continentsData).compare(info1, info2);
                    if (compare == 0) {
                        compare = compareOnOrder.compare(info1, info2);
                    }
                }
            }
            return compare;
        });
        return sortedData;
    }

    /**
     * Sorts a copy by local area first and numeric order second; the input collection is left
     * unchanged.
     */
    public List<String> sortedCidsOnAreaThanOrder(Collection<String> c) {
        List<String> sortedData = new ArrayList<>(c);
        ContinentsData continentsData = CommonDataManager.getInstance().continentsData();
        Collections.sort(sortedData, (cid1, cid2)-> {
            Map<String,Object> info1 = competitionInfo(cid1);
            Map<String,Object> info2 = competitionInfo(cid2);
            int compare = compareOnLocalArea(continentsData).compare(info1, info2);
            if (compare == 0)
                compare = compareOnOrder.compare(info1, info2);
            return compare;
        });
        return sortedData;
    }

    /**
     * Reverses the priority of sortedCidsOnAreaThanOrder: numeric order first, local area only to
     * break ties.
     */
    public List<String> sortedCidsOnOrderThanArea(Collection<String> c) {
        List<String> sortedData = new ArrayList<>(c);
        ContinentsData continentsData = CommonDataManager.getInstance().continentsData();
        Collections.sort(sortedData, (cid1, cid2)-> {
            Map<String, Object> info1 = competitionInfo(cid1);
            Map<String, Object> info2 = competitionInfo(cid2);
            int compare = compareOnOrder.compare(info1, info2);
            if (compare == 0) {
                compare = compareOnLocalArea(continentsData).compare(info1, info2);
            }
            return compare;
        });
        return sortedData;
    }

    public List<String> sortedCidsOnOrder(List<String> c) {
        List<String> sortedData = new ArrayList<>(c);
        Collections.sort(sortedData, (cid1, cid2)-> {
            Map<String,Object> info1 = competitionInfo(cid1);
            Map<String,Object> info2 = competitionInfo(cid2);
            int compare = compareOnOrder.compare(info1, info2);
            // A cid without data has no area, so a tie on order stays a tie.
            if (compare == 0 && info1 != null && info2 != null) {
                String area1 = (String)info1.get("area");
                String area2 = (String) info2.get("area");
                if ((area1 != null) && (area2 != null)) {
                    return area1.compareToIgnoreCase(area2);
                }
            }
            return compare;
        });
        return sortedData;
    }

    /**
     * Sorts the given list in place by localized name, ignoring case; nothing is returned.
     */
    public void sortedCidsOnName(List<String> orderedData, NamesI18nData namesI18nData, CompsI18nData compsI18nData) {
        Collections.sort(orderedData, (cid1,cid2)-> {
            String cname1 = localizedNameForCid(cid1, namesI18nData, compsI18nData);
            String cname2 = localizedNameForCid(cid2, namesI18nData, compsI18nData);
            return cname1.compareToIgnoreCase(cname2);
        });
    }

    /**
     * A competition is national club when its format is national and its type is club.
     */
    public List<String> nationalClubCids(Collection<String> c) {
        List<String> cids = new ArrayList<>();
        for (String cid : c) {
            Map<String,Object> compData = competitionInfo(cid);
            CompetitionFormat format = competitionFormat(compData);
            CompetitionType type = competitionType(compData);
            if (format == CompetitionFormat.CompetitionFormatNational && type == CompetitionType.CompetitionTypeClub)
                cids.add(cid);
        }
        return cids;
    }

    /**
     * Keeps competitions whose format and type are both international.
     */
    public List<String> internationalNationalCids(Collection<String> c) {
        List<String> cids = new ArrayList<>();
        for (String cid : c) {
            Map<String, Object> compData = competitionInfo(cid);
            CompetitionFormat format = competitionFormat(compData);
            CompetitionType type = competitionType(compData);
            if (format == CompetitionFormat.CompetitionFormatInternational && type == CompetitionType.CompetitionTypeInternational)
                cids.add(cid);
        }
        return cids;
    }

    /**
     * An id with no data reads as international format and club type, so it is included here.
     */
    public List<String> internationalClubCids(Collection<String> c) {
        List<String> cids = new ArrayList<>();
        for (String cid : c) {
            Map<String,Object> compData = competitionInfo(cid);
            CompetitionFormat format = competitionFormat(compData);
            CompetitionType type = competitionType(compData);
            if (format == CompetitionFormat.CompetitionFormatInternational && type == CompetitionType.CompetitionTypeClub)
                cids.add(cid);
        }
        return cids;
    }

    public String subTitleForCompetition(String cid, List<String> subtitle, boolean hasFinals, NamesI18nData namesI18nData) {
        List<String> items = new ArrayList<>();

        // A friendly gets only its friendly subtitle and ignores both the subtitle list and
        // hasFinals.
        if (isFriendly(cid)) {
            String friendlySubtitle = getLocalizedSubtitleForCid(cid, namesI18nData);
            if (friendlySubtitle != null)
                items.add(friendlySubtitle);
        } else {
            // When a competition has finals and a national format, its translated area leads the
            // subtitle.
            if (hasFinals && competitionFormatForCid(cid) == CompetitionFormat.CompetitionFormatNational) {
                Map<String, Object> compData = competitionInfo(cid);
                String location = (String) compData.get("area");
                String localizedLocation = namesI18nData.translateArea(location);
                if (localizedLocation != null)
                    items.add(localizedLocation);
            }
            if (!ListUtils.isEmpty(subtitle)) {
                // The caller's subtitle list is sorted in place before being joined with ", "; for
                // example a translated area plus ["B", "A"] gives the area, the separator, then
                // "A, B".
                Collections.sort(subtitle);
                items.add(StringUtils.join(subtitle, ", "));
            }
        }
        // Returns null rather than an empty string when no part was added.
        return ListUtils.isEmpty(items) ? null : StringUtils.join(items, DETAIL_JOINER);
    }
}
