/*
 * Turns name strings into display text. A leading "%" marks a key for the base class's lookup, and
 * other strings are shown as they are. Country codes become display names in the default locale's
 * language, and "%{key}" placeholders inside team names are replaced one by one. The static
 * helpers convert between ISO country codes and display names, in the order of
 * Locale.getISOCountries.
 */
package nl.renmelix.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Scanner;

import org.apache.commons.lang3.StringUtils;

public class NamesI18nData extends AbstractI18nData {

	public NamesI18nData(String source) {
		super(source);
	}

	/**
	 * Only "%"-prefixed strings are looked up. A key without a translation falls back to the key
	 * without its "%", so "%Friendlies" becomes "Friendlies".
	 */
	@Override
	public String translate(String source) {
		if (source == null) return null;
		return source.startsWith("%") ? translateString(source.substring(1)) : source;
	}

	private String translateString(String source) {
		if (source == null) return null;
		String result = super.translate(source);
		return result != null ? result : source;
	}

	/**
	 * The two-letter country codes in a fixed order. allCountryNames and getCountryCode walk this
	 * same order.
	 */
	private static final List<String> ISO_CODES = Arrays.asList(Locale.getISOCountries());

	/**
	 * A leading "%" is dropped. A known ISO code becomes its display name, and anything else goes
	 * through the key lookup.
	 */
	private String translateCountry(String countryCode) {

		if (countryCode.startsWith("%")) countryCode = countryCode.substring(1);

		if (ISO_CODES.contains(countryCode)) {
			Locale country = new Locale(Locale.getDefault().getLanguage(), countryCode);
			return country.getDisplayCountry();
		} else {
			return translateString(countryCode);
		}
	}

	/**
	 * A value with '/' after the first character is translated part by part, so "NL/BE" gives two
	 * display names joined by '/'. A value starting with '/' is treated as one code.
	 */
	public String translateArea(String countryString) {
		if (countryString == null) return null;

		if (countryString.indexOf('/') > 0) {
			String[] parts = countryString.split("/");
			List<String> translatedParts = new ArrayList<String>();
			for (int i = 0; i < parts.length; i++) {
				translatedParts.add(translateCountry(parts[i]));
			}
			return StringUtils.join(translatedParts, '/');
		} else {
			return translateCountry(countryString);
		}
	}

	public String translateContinent(String continent) {
		return translateString(continent);
	}

	public List<String> translateContinents(List<String> continents) {
		List<String> result = new ArrayList<>();
		for (String continent: continents) {
			result.add(translateContinent(continent));
		}
		return result;
	}

	/**
	 * Collects the text inside each "%{...}" with a non-greedy match, so "Winner %{Group A}" gives
	 * ["Group A"]. findInLine searches only up to the first line break.
	 */
	private static List<String> parseString(String source) {
		List<String> matches = new ArrayList<>();
		Scanner sc = new Scanner(source);
		String content;
		while ((content = sc.findInLine("\\%\\{.*?\\}")) != null) {
			content = content.substring(2, content.length() - 1);
			matches.add(content);
		}
		return matches;
	}

	/**
	 * Each placeholder is replaced by its translation, or by its own key when there is none.
	 * Without placeholders, a leading "%" translates the whole string.
	 */
	public String translateUnknownTeamName(String unknownValue) {

		if (unknownValue.indexOf("%{") >= 0) {
			List<String> keys = parseString(unknownValue);
			for (String key: keys) {
				String translation = translateString(key);
				unknownValue = unknownValue.replace("%{" + key + "}", translation);
			}
		} else if (unknownValue.startsWith("%")) {
			unknownValue = translate(unknownValue);
		}
		return unknownValue;
	}

	/**
	 * Entry i is the display name of ISO_CODES entry i, in the default language.
	 */
	public static String[] allCountryNames() {
		String language = Locale.getDefault().getLanguage();

		String[] names = new String[ISO_CODES.size()];
		for (int i = 0; i < ISO_CODES.size(); i++) {
			String code = ISO_CODES.get(i);
			Locale country = new Locale(language, code);
			names[i] = country.getDisplayCountry();
		}
		return names;
	}

	public static String translateCountryCode(String countryCode) {
		if (countryCode == null) return null;
		String language = Locale.getDefault().getLanguage();
		return new Locale(language, countryCode).getDisplayCountry();
	}


	/**
	 * Does a linear reverse lookup, needing an exact match on the display name in the default
	 * language. Returns null when nothing matches.
	 */
	public static String getCountryCode(String displayCountry) {
		String language = Locale.getDefault().getLanguage();
		for (int i = 0; i < ISO_CODES.size(); i++) {
			String code = ISO_CODES.get(i);
			String name = new Locale(language, code).getDisplayCountry();
			if (Objects.equals(displayCountry, name)) {
				return code;
			}
		}
		return null;
	}


	/**
	 * Equality and hash use only the code. toString gives the country name, so the object shows as
	 * its name wherever toString is used for display.
	 */
	public static class CountryCode {
		private String code;
		private String countryName;

		public CountryCode(String countryCode, String countryName) {
			this.code = countryCode;
			this.countryName = countryName;
		}

		@Override
		public String toString() {
			return countryName;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			CountryCode that = (CountryCode) o;
			return code.equals(that.code);
		}

		@Override
		public int hashCode() {
			return Objects.hash(code);
		}
	}

}
