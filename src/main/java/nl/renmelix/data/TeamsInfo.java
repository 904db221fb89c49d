/*
 * Answers questions about teams stored as loosely typed maps keyed by tid, read from the cached
 * body with keys such as type, team_type, division, cc, active and defunct. The filtering methods
 * combine isNational, teamSort and the division field to pick tids. translatedName builds display
 * names from NamesI18nData and TeamsI18nData. The logo and outfit methods turn flags on a team
 * into cloud image URLs or drawable names. Sorting and continent grouping reuse translatedName, so
 * they depend on the same translation data.
 */
package nl.renmelix.data;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

public class TeamsInfo extends CachedData<String, Map<String, Object>> {

    public TeamsInfo(String name) {
        super(name);
    }

    /**
     * Shrinks the given list in place. It keeps a tid only when its team exists and is not
     * defunct, is national if nationalTeams is set, has no division unless youth is set, and has a
     * selected sort. TeamSortDefault teams are never kept; with men only, a national m team stays
     * and a w team goes.
     */
    public void filterTids(List<String> tids, boolean nationalTeams, boolean men, boolean women, boolean youth) {

        List<String> retain = new ArrayList<>();

        for (String tid : tids) {
            Map<String, Object> team = teamByTid(tid);
            if (team == null) continue;
            String division = (String) team.get("division");
            boolean defunct = team.containsKey("defunct") && (Boolean) team.get("defunct");
            if (defunct) continue;
            if (nationalTeams && !isNational(team)) continue;
            if (!youth && !(division == null)) continue;
            TeamSort teamSort = teamSort(team);

            if ((men && teamSort == TeamSort.TeamSortMen) || (women && teamSort == TeamSort.TeamSortWomen) || (youth && teamSort == TeamSort.TeamSortYouth)) {
                retain.add(tid);
            }
        }
        // retainAll keeps the list order and any duplicate entries of kept tids.
        tids.retainAll(retain);

    }

    /**
     * Scans the whole body; a null cc matches every country. Inactive teams are skipped, and so
     * are teams with a division unless youth is set. Only selected m, w or y teams are added, and
     * the TreeSet returns them in tid string order.
     */
    public Set<String> teamTidsForCountryCode(String cc, boolean nationalTeams, boolean men, boolean women, boolean youth) {
        Map<String, Map<String, Object>> teams = body();
        Set<String> tids = new TreeSet<>();
        for (Map.Entry<String, Map<String, Object>> entry : teams.entrySet()) {
            Map<String, Object> team = entry.getValue();
            if (team == null) continue;
            if (nationalTeams && !isNational(team)) continue;
            String tcc = (String) team.get("cc");
            if (cc != null && !cc.equals(tcc)) continue;
            // A team without an active key counts as active; this overload checks active where
            // filterTids checks defunct.
            if ((team.containsKey("active") && !(Boolean) team.get("active")) || team.get("division") != null && !youth)
                continue;
            TeamSort teamSort = teamSort(team);

            if ((men && teamSort == TeamSort.TeamSortMen) || (women && teamSort == TeamSort.TeamSortWomen) || (youth && teamSort == TeamSort.TeamSortYouth)) {

                tids.add(entry.getKey());
            }
        }
        return tids;
    }

    public Set<String> teamTidsForCountryCode(boolean nationalTeams, boolean men, boolean women, boolean youth) {
        return teamTidsForCountryCode(null, nationalTeams, men, women, youth);
    }



    /**
     * Keeps the given tids whose cc equals cc, in string order; an empty or null cc gives an empty
     * immutable set. Each tid must resolve to a team, since containsKey is called on the lookup
     * result.
     */
    public Set<String> teamTidsForCountryCode(Collection<String> tids, String cc) {
        if (StringUtils.isEmpty(cc)) {
            return Collections.emptySet();
        }
        Set<String> result = new TreeSet<>();
        for (String tid : tids) {
            Map<String, Object> team = teamByTid(tid);
            if (team.containsKey("cc") && StringUtils.equals((String) team.get("cc"), cc)) {
                result.add(tid);
            }
        }
        return result;

    }


    public Set<String> teamIds() {
        return body().keySet();
    }

    public Map<String, Object> teamByTid(String tid) {
        return body().get(tid);
    }

    public Map<String, Object> teamById(String teamId) {
        // Adds the tid_ prefix, so id 42 looks up key tid_42.
        return body().get("tid_" + teamId);
    }

    /**
     * A national team is named by area, with the division appended unless the translated area
     * already ends with it: area Name with division B gives Name B, and a null area is returned as
     * null. A club team uses its per-tid translation, or else the translation of name plus
     * division. Without a team, unknownName is translated; with neither, the result is empty.
     */
    public String translatedName(NamesI18nData names, TeamsI18nData teamI18n, Map<String,Object> team, String tid, String unknownName) {
        if (team != null) {
            String teamName = (String) team.get("name");
            String division = (String) team.get("division");
            if (isNational(team)) {
                String areaName = names.translateArea(teamName);
                if (division != null && areaName != null && !areaName.endsWith(division)) {
                    // no localized mapping, so append DIV
                    return String.format("%s %s", areaName, division);
                } else {
                    return areaName;
                }
            } else {
                String translatedTeam = teamI18n.nameFor(tid);
                if (translatedTeam != null) {
                    return translatedTeam;
                } else {
                    return names.translate(division != null ? String.format("%s %s", teamName, division) : teamName);
                }
            }
        } else if (unknownName != null) {
            return names.translateUnknownTeamName(unknownName);
        }
        return "";
    }

    /**
     * Maps team_type m, w and y to the men, women and youth sorts; anything else, including a null
     * team, is TeamSortDefault.
     */
    public TeamSort teamSort(Map<String, Object> team) {
        String teamtype = team == null ? null : (String) team.get("team_type");
        if ("m".equals(teamtype)) {
            return TeamSort.TeamSortMen;
        } else if ("w".equals(teamtype)) {
            return TeamSort.TeamSortWomen;
        } else if ("y".equals(teamtype)) {
            return TeamSort.TeamSortYouth;
        }
        return TeamSort.TeamSortDefault;
    }

    private String teamLogoUrl(Map<String, Object> team) {
        String logo = null;
        if (team == null) {
            return logo;
        }

        // A missing logo key counts as true, and the image is then built from team_id under
        // countryimages for national teams or teamimages otherwise. With logo false, the team's
        // own team_img is used, which may be null.
        if (!team.containsKey("logo") || (Boolean) team.get("logo")) {
            String cloudUrl = CommonDataManager.getInstance().cloudUrl();
            if (isNational(team)) {
                logo = String.format("%s/countryimages/tid_%s.png", cloudUrl, team.get("team_id"));
            } else {
                logo = String.format("%s/teamimages/tid_%s.png", cloudUrl, team.get("team_id"));
            }
        } else {
            logo = (String) team.get("team_img");
        }
        return logo;
    }

    public String teamLogo(Map<String, Object> team) {
        String url = teamLogoUrl(team);
        // Falls back to the shield_logo.png name when no URL could be formed.
        url = url != null ? url : "shield_logo.png";
        return url;
    }

    public boolean isNational(Map<String, Object> team) {
        if (team == null) return false;
        String type = (String) team.get("type");
        return type != null && type.equals("n");
    }


    public String countryCode(Map<String, Object> team) {
        // Gives an empty string for no team or no cc, and groupByContinent passes that on as the
        // country code.
        if (team == null) return "";
        String cc = (String) team.get("cc");
        cc = cc != null ? cc : "";
        return cc;
    }

    public String outfitPlayer(Map<String, Object> team, String inPosition, String adapterPosition) {
        // An empty role or player gets a shirt, the goalkeeper one when the adapter position is
        // GK; every other role shows the coach icon.
        if (StringUtils.isEmpty(inPosition) || "player".equals(inPosition)) {
            boolean goalkeeper = "GK".equals(adapterPosition);
            return outfitNoNumberPlayer(team, goalkeeper);
        }
        return "ic_coach";
    }

    /**
     * Goalkeepers get the goalkeeper outfit. Otherwise sh_b true gives the cloud back-shirt image
     * for team_id, else the generic outfit; the team must be non-null in that case.
     */
    public String outfitWithNumberPlayer(Map<String, Object> team, boolean goalkeeper) {
        String drawable = null;
        if (goalkeeper) {
            drawable = "outfit_goalkeeper";
        } else if (team.containsKey("sh_b") && (Boolean) team.get("sh_b")) {  // has backshirtnumber
            String cloudUrl = CommonDataManager.getInstance().cloudUrl();
            drawable = String.format("%s/outfits_back/tid_%s.png", cloudUrl, team.get("team_id"));
        } else {
            drawable = "outfit_generic";
        }
        return drawable;
    }

    /**
     * Tries goalkeeper, then the front shirt when sh_f is true, then falls through to the back
     * shirt or generic outfit of outfitWithNumberPlayer.
     */
    public String outfitNoNumberPlayer(Map<String, Object> team, boolean goalkeeper) {
        String drawable = null;
        if (goalkeeper) {
            drawable = "outfit_goalkeeper";
        } else if (team.containsKey("sh_f") && (Boolean) team.get("sh_f")) { // has frontshirt
            String cloudUrl = CommonDataManager.getInstance().cloudUrl();
            drawable = String.format("%s/outfits_front/tid_%s.png", cloudUrl, team.get("team_id"));
        } else {
            // go to backshirt
            drawable = outfitWithNumberPlayer(team, goalkeeper);
        }
        return drawable;
    }

    /**
     * Removes tids whose team is unknown or whose translated name is empty. The rest are sorted in
     * place by name, ignoring case, using names computed once into translatedNames.
     */
    public void sortAndfFilterEmptyTeamIds(final NamesI18nData namesI18n, final TeamsI18nData teamsI18n, List<String> tids) {
        final Map<String, String> translatedNames = new HashMap<>();
        List<String> toBeRemoved = new ArrayList<>();

        for (String tid : tids) {
            Map<String, Object> team = teamByTid(tid);
            String name = team != null ? translatedName(namesI18n, teamsI18n, team, tid, "") : "";
            if (name.length() > 0) {
                translatedNames.put(tid, name);
            } else {
                toBeRemoved.add(tid);
            }
        }
        tids.removeAll(toBeRemoved);

        // Ties on name are broken by division: a team without one comes first. Two teams without a
        // division follow TeamSort order (Default, Men, Women, Youth). Two with divisions sort in
        // reverse, so division B precedes A.
        Collections.sort(tids, (tid1, tid2) -> {
            int rc = StringUtils.compareIgnoreCase(translatedNames.get(tid1), translatedNames.get(tid2));
            if (rc == 0) {
                Map<String, Object> team1 = teamByTid(tid1);
                Map<String, Object> team2 = teamByTid(tid2);
                String div1 = (String) team1.get("division");
                String div2 = (String) team2.get("division");
                if (div1 == null && div2 != null) {
                    return -1;
                } else if (div1 != null && div2 == null) {
                    return 1;
                } else if (div1 == null && div2 == null) {
                    return teamSort(team1).compareTo(teamSort(team2));
                } else {
                    rc = div2.compareToIgnoreCase(div1);
                }
            }
            return rc;
        });


    }


    /**
     * Builds lists of tids per continent, keeping input order within each list; teams without a cc
     * are looked up with an empty country code.
     */
    private Map<String, List<String>> groupByContinent(Collection<String> tids, ContinentsData continentsData) {
        Map<String, List<String>> groups = new HashMap<>();
        for (String tid : tids) {
            Map<String, Object> team = teamByTid(tid);
            String cc = this.countryCode(team);
            String continent = continentsData.continentForCountryCode(cc);
            List<String> group = groups.containsKey(continent) ? groups.get(continent) : null;
            if (group == null) {
                group = new ArrayList<>();
                groups.put(continent, group);
            }
            if (group != null) group.add(tid);
        }
        return groups;
    }

    /**
     * Returns the continents in the order set by worldSortedContinents, paired by index with each
     * continent's tids. Each list is sorted by translated name ignoring case, with names
     * recomputed on every comparison.
     */
    public Pair<List<String>, List<List<String>>> sortAndGroupByContinent(Collection<String> tids, final NamesI18nData namesI18n, final TeamsI18nData teamsI18n, ContinentsData continentsData) {
        Map<String, List<String>> groups = groupByContinent(tids, continentsData);

        List<String> sortedContinents = new ArrayList<>(groups.keySet());
        continentsData.worldSortedContinents(sortedContinents);
        List<List<String>> sortedGroups = new ArrayList<>();
        for (String continent : sortedContinents) {
            List<String> group = groups.get(continent);
            if (group != null) {
                Collections.sort(group, (tid1, tid2) -> {
                    String translatedName1 = translatedName(namesI18n, teamsI18n, teamByTid(tid1), tid1, "");
                    String translatedName2 = translatedName(namesI18n, teamsI18n, teamByTid(tid2), tid2, "");
                    return translatedName1.compareToIgnoreCase(translatedName2);
                });
                sortedGroups.add(group);
            }
        }
        return new Pair<>(sortedContinents, sortedGroups);
    }

}
