/*
 * Translates round names through the base class. addRoundName collects distinct translated names,
 * skipping null rounds, "regular season" in any letter case, and empty results.
 */
package nl.renmelix.data;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class RoundsI18nData extends AbstractI18nData {

	public RoundsI18nData(String source) {
		super(source);
	}

	public String nameFor(String round) {
		if (round == null) return null;
		return translate(round);
	}


	public String localizedRoundName(String englishName) {
		return nameFor(englishName);
	}

	public void addRoundName(String round, List<String> allRoundNames) {
		if (round == null || "regular season".equals(round.toLowerCase())) return;
		String roundName = localizedRoundName(round);
		if (! StringUtils.isEmpty(roundName) && ! allRoundNames.contains(roundName))	allRoundNames.add(roundName);
	}
}
