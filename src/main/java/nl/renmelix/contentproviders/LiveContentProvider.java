/*
 * Builds the match list for a live-results area. Each section gets a date header followed by its
 * match rows. Sections and their games come from the live result data, and the match rows are made
 * by SchemaRecycleAdapter.matches with a footer that shows session info for non-friendly matches.
 * In the "live" area, a header with a known competition shows the competition name, the date, and
 * the competition logo when it loads. The name is tappable when the competition has a current
 * season.
 */
package nl.renmelix.contentproviders;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ClickableSpan;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.View;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import nl.renmelix.adapters.ItemDataProvider;
import nl.renmelix.adapters.SchemaRecycleAdapter;
import nl.renmelix.data.CommonDataManager;
import nl.renmelix.data.CompetitionsInfo;
import nl.renmelix.data.CompsI18nData;
import nl.renmelix.data.I18nData;
import nl.renmelix.data.LiveDataManager;
import nl.renmelix.data.LiveResultData;
import nl.renmelix.data.NamesI18nData;
import nl.renmelix.data.RoundsI18nData;
import nl.renmelix.data.SchemaData;
import nl.renmelix.state.LiveState;
import nl.renmelix.utils.ImageLoaderUtils;
import nl.renmelix.utils.LogUtils;
import nl.renmelix.wk2014_base.FootballApplication;
import nl.renmelix.wk2014_base.LiveActivity;
import nl.renmelix.wk2014_base.R;
import nl.renmelix.wk2014_base.SchemaActivity;

import org.apache.commons.lang3.StringUtils;

public class LiveContentProvider implements ContentProvider<LiveState, List<ItemDataProvider>> {

    private static final String TAG = LogUtils.makeLogTag(LiveContentProvider.class);

    /**
     * Parses the date with the given format and returns a day-granular relative phrase followed by
     * the formatted time of day. Returns null when the input is null or cannot be parsed.
     */
    public static String translateISODateTimeRelative(String matchDateTime, DateFormat dateFormat) {
        if (matchDateTime != null) {
            try {
                Date matchDate = dateFormat.parse(matchDateTime);
                if (matchDate != null) {
                    Calendar calendar = Calendar.getInstance();
                    long from = matchDate.getTime();
                    long now = calendar.getTimeInMillis();
                    // DAY_IN_MILLIS as the minimum resolution keeps the phrase at whole days, so
                    // two matches on the same day read alike and only the time differs.
                    String relativeDate = DateUtils.getRelativeTimeSpanString(from, now, DateUtils.DAY_IN_MILLIS).toString();

                    long time = matchDate.getTime();
                    String timeString = DateUtils.formatDateTime(FootballApplication.getApplication(), time, DateUtils.FORMAT_SHOW_TIME);

                    return String.format("%s %s", relativeDate, timeString);
                }
            } catch (ParseException ignore) {
            }
        }
        return null;
    }


    @Override
    public List<ItemDataProvider> getData(LiveState state, Object... params) {
        List<ItemDataProvider> items = new ArrayList<>();
        LiveResultData liveResultData = LiveDataManager.getInstance().getLiveResultData();

        // When there are no sections, the returned list is empty.
        List<String> sections = liveResultData.gameSections(state.area);
        NamesI18nData namesI18nData = CommonDataManager.getInstance().namesI18n();
        CompsI18nData compsI18nData = CommonDataManager.getInstance().compsI18n();

        // The pattern must match the section date strings; a mismatch makes the header date null
        // instead of failing.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        final Context context = FootballApplication.getApplication();
        if (sections != null) {
            int highlightColor = context.getColor(R.color.info_color);
            CompetitionsInfo competitionsInfo = CommonDataManager.getInstance().competitionsInfo();
            // The footer is empty for friendlies. Other matches join their session info with " -
            // ".
            SchemaRecycleAdapter.HeaderFooterDataAdapter headerFooter = new SchemaRecycleAdapter.HeaderFooterDataAdapter() {
                @Override
                public String footer(Map match, I18nData i18nData, RoundsI18nData roundsI18nData) {
                    String cid = (String)match.get("cid");
                    List<String> sessionItems = new ArrayList<>();
                    if(cid == null || !competitionsInfo.isFriendly(cid)) {
                        sessionItems.addAll(SchemaData.sessionInfo(match, i18nData, roundsI18nData));
                    }
                    return StringUtils.join(sessionItems, " - ");
                }
            };
            for (String section : sections) {
                List<String> gameKeys = liveResultData.gameKeysForSection(section, state.area);
                // LinkedHashMap keeps the games in the order gameKeysForSection returns them,
                // which is the order the rows are built in.
                Map<String, Map> results = new LinkedHashMap<>();
                for (String gameKey : gameKeys) {
                    Map fullgameData = liveResultData.result(gameKey);
                    results.put(gameKey, fullgameData);
                }

                List<SchemaRecycleAdapter.SchemaMatchItemDataProvider> matches = SchemaRecycleAdapter.matches(results, headerFooter, SchemaRecycleAdapter.TYPE_MATCH_CELL);
                SchemaRecycleAdapter.CustomHeaderItemDataProvider header = new SchemaRecycleAdapter.CustomHeaderItemDataProvider();
                String dateFragment = translateISODateTimeRelative(LiveResultData.dateStringForSection(section), dateFormat);
                String cid = LiveResultData.cidForSection(section);
                String competitionName = competitionsInfo.localizedAbbrNameForCid(cid, namesI18nData, compsI18nData);

                // Only the "live" area with a known competition name gets the composed header;
                // every other case falls through to a plain date title.
                if("live".equals(state.area) && competitionName != null) {
                    SpannableString dateSpannable = new SpannableString(dateFragment == null?"":dateFragment.toUpperCase());
                    SpannableString competitionNameSpannable = new SpannableString(competitionName.toUpperCase());

                    // The name becomes tappable only when the competition has a current sid to
                    // open.
                    final String selectedSid = competitionsInfo.currentSid(cid);
                    if(selectedSid != null) {
                        competitionNameSpannable.setSpan(new ClickableSpan() {
                            // Walks the ContextWrapper chain down to the hosting Activity,
                            // returning null if none is found.
                            public Activity getActivity(View view) {
                                Context context = view.getContext();
                                while(context instanceof ContextWrapper) {
                                    if(context instanceof Activity) {
                                        return (Activity)context;
                                    }
                                    context = ((ContextWrapper)context).getBaseContext();
                                }
                                return null;
                            }
                            @Override
                            public void onClick(View view) {
                                Activity activity = getActivity(view);
                                // A tap acts only inside LiveActivity. It stores the selected
                                // competition, opens the schedule screen with a slide transition
                                // and closes the live screen.
                                if(activity instanceof LiveActivity) {
                                    FootballApplication.getApplication().setSelectedCompetition(cid, selectedSid);
                                    SchemaActivity.show(activity);
                                    activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                                    activity.finish();
                                }
                            }
                            @Override
                            public void updateDrawState(TextPaint ds) {
                                super.updateDrawState(ds);
                                ds.setUnderlineText(false); // set to false to remove underline
                            }
                        }, 0, competitionName.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    header.title = TextUtils.concat(competitionNameSpannable, "  ", dateSpannable);

                    // A failed image load is logged and leaves the header as text only.
                    String logoUrl = competitionsInfo.logoForCompetition(cid, competitionsInfo.currentSid(cid));
                    if(logoUrl != null) {
                        Bitmap bitmap = null;
                        try {
                            bitmap = ImageLoaderUtils.getImage(context, logoUrl);
                        } catch(Exception e) {
                            LogUtils.LOGE(TAG, e.getMessage(), e);
                        }
                        if(bitmap != null) {
                            Drawable image = new BitmapDrawable(context.getResources(), bitmap);
                            float textSize = context.getResources().getDimension(R.dimen.text_size_header);
                            // The icon is a square 8 pixels larger than the header text size, so a
                            // 40 px text size gives a 48 by 48 icon.
                            int w = (int)textSize+8;
                            int h = (int)textSize+8;
                            image.setBounds(0,0,w,h);
                            int end = 1;
                            SpannableString imageString = new SpannableString(" ");
                            ImageSpan span = null;
                            // ALIGN_CENTER only exists from Android Q onward; older versions fall
                            // back to ALIGN_BOTTOM.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                span = new ImageSpan(image, DynamicDrawableSpan.ALIGN_CENTER);
                            } else {
                                span = new ImageSpan(image, DynamicDrawableSpan.ALIGN_BOTTOM);
                            }
                            // The image span covers a single space placeholder, which is then put
                            // in front of the title, separated by two spaces.
                            imageString.setSpan(span, 0, end, SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
                            header.title = TextUtils.concat(imageString, "  ", header.title);
                        }
                    }
                } else {
                    // Outside the composed case, the title is just the uppercased date, or null
                    // when the date could not be parsed.
                    header.title = dateFragment == null?null:dateFragment.toUpperCase();
                }
                header.type = SchemaRecycleAdapter.TYPE_DATE_HEADER;
                items.add(header);
                items.addAll(matches);
            }
        }
        return items;
    }
}
