/*
 * Translates team ids into localized names through the inherited translate, returning null for a
 * null team.
 */
package nl.renmelix.data;

public class TeamsI18nData extends AbstractI18nData {
    public TeamsI18nData(String language) {
        super(language);
    }

    public String nameFor(String team) {
        if (team == null) return null;
        return translate(team);
    }
}
