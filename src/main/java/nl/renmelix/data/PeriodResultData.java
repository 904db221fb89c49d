/*
 * Package-private cache of game maps by game key; LiveResultData merges its body into its own on
 * each reload.
 */
package nl.renmelix.data;

import java.util.Map;

class PeriodResultData extends CachedData<String, Map<String, Object>> {
	PeriodResultData(String url) {
		super(url);
	}
}
