/*
 * Shows one match opened from a notification, reusing the match pager with a single page.
 * newIntent turns a notification's key/value map into an intent, and readBundle reads those same
 * extras back after the parent class has read the bundle. It then builds one
 * MatchItemDataProvider, filling in team names and logos from the shared CommonDataManager data.
 * That provider becomes the only entry in the inherited states list.
 */
package nl.renmelix.wk2014_base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import nl.renmelix.adapters.MatchItemDataProvider;
import nl.renmelix.data.CommonDataManager;
import nl.renmelix.data.NamesI18nData;
import nl.renmelix.data.TeamsI18nData;
import nl.renmelix.data.TeamsInfo;
import nl.renmelix.fragment.MatchDetailRecycleFragment;
import nl.renmelix.utils.LogUtils;

public class MatchNotificationActivity extends MatchRecycleActivity
{
	private static final String TAG = LogUtils.makeLogTag(MatchNotificationActivity.class);

	/**
	 * Returns null unless mid, cid, sid, t1_id and t2_id are all present, so callers must check
	 * the result before starting it. The score keys t1_s and t2_s are optional and are copied only
	 * when set.
	 */
	public static Intent newIntent(final Context context, final Map<String, String> params) {
		final Intent intent = new Intent(context, MatchNotificationActivity.class);

		final String matchId = params.get("mid");
		final String cid = params.get("cid");
		final String sid = params.get("sid");
		final String t1_id = params.get("t1_id");
		final String t2_id = params.get("t2_id");
		final String t1_s = params.get("t1_s");
		final String t2_s = params.get("t2_s");

		// For example, a map holding every key except sid yields null, and nothing is put on the
		// intent.
		if (matchId != null && cid != null && sid != null && t1_id != null && t2_id != null) {
			intent.putExtra("mid", matchId);
			intent.putExtra("cid", cid);
			intent.putExtra("sid", sid);
			intent.putExtra("t1_id", t1_id);
			intent.putExtra("t2_id", t2_id);
			if (t1_s != null) {
				intent.putExtra("t1_s", t1_s);
			}
			if (t2_s != null) {
				intent.putExtra("t2_s", t2_s);
			}

			return intent;
		}

		return null;
	}
	
	@Override
	protected void readBundle(final Bundle bundle)
	{
		// The parent class reads the bundle first; the states list it may have set is then
		// replaced below.
		super.readBundle(bundle);
		
		final MatchItemDataProvider matchItemDataProvider = new MatchItemDataProvider();
		// The keys match the ones written by newIntent, so an absent score comes back as a null
		// t1_score or t2_score.
		matchItemDataProvider.matchId = bundle.getString("mid");
		matchItemDataProvider.cid = bundle.getString("cid");
		matchItemDataProvider.sid = bundle.getString("sid");
		matchItemDataProvider.t1_id = bundle.getString("t1_id");
		matchItemDataProvider.t2_id = bundle.getString("t2_id");
		matchItemDataProvider.t1_score = bundle.getString("t1_s");
		matchItemDataProvider.t2_score = bundle.getString("t2_s");

		// since we will show a single element only, index is set 0
		matchItemDataProvider.index = 0;	
		// Starts as an empty map because a notification carries no further match details.
		matchItemDataProvider.matchInfo = new HashMap<String, String>();
		final TeamsInfo teamsInfo = CommonDataManager.getInstance().teamsInfo();
		final NamesI18nData namesI18nData = CommonDataManager.getInstance().namesI18n();
		final TeamsI18nData teamsI18nData = CommonDataManager.getInstance().teamsI18n();
		// Team lookups use the raw ids, but the translation key below adds the "tid_" prefix, e.g.
		// t1_id "12" is looked up with "tid_12".
		Map<String, Object> t1 = teamsInfo.teamById(matchItemDataProvider.t1_id);
		Map<String, Object> t2 = teamsInfo.teamById(matchItemDataProvider.t2_id);
		matchItemDataProvider.t1_name = teamsInfo.translatedName(namesI18nData, teamsI18nData, t1, "tid_" + matchItemDataProvider.t1_id, "");
		matchItemDataProvider.t2_name = teamsInfo.translatedName(namesI18nData, teamsI18nData, t2, "tid_" + matchItemDataProvider.t2_id, "");
		matchItemDataProvider.t1_logo = teamsInfo.teamLogo(t1);
		matchItemDataProvider.t2_logo = teamsInfo.teamLogo(t2);
		// Replaces the states list with a list of one item, so the pager has exactly one page at
		// index 0.
		states = new ArrayList<MatchItemDataProvider>();
		states.add(matchItemDataProvider);
	}

	@Override
	protected MatchDetailRecycleFragment createFragment(final MatchItemDataProvider itemState) {
		// Every state, including the single one built above, is shown by a
		// MatchDetailRecycleFragment.
		return MatchDetailRecycleFragment.newInstance(itemState);
	}

}
