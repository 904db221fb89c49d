/*
 * Builds a RecyclerView list of football matches made of date headers, match rows and ad rows. The
 * static matches method turns a map of raw match maps, keyed by match id, into
 * SchemaMatchItemDataProvider items. It reads team names, logos and translations from the shared
 * CommonDataManager data and parses the kick-off date. A caller-supplied HeaderFooterData decides
 * each row's header, footer and detail text. The adapter picks a holder and its layout from the
 * item type in onCreateViewHolder and bind. SchemaItemDecoration adds space above date headers.
 */
package nl.renmelix.adapters;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import nl.renmelix.data.CommonDataManager;
import nl.renmelix.data.I18nData;
import nl.renmelix.data.NamesI18nData;
import nl.renmelix.data.RoundsI18nData;
import nl.renmelix.data.SchemaData;
import nl.renmelix.data.TeamsI18nData;
import nl.renmelix.data.TeamsInfo;
import nl.renmelix.decorators.SimpleItemDecoration;
import nl.renmelix.utils.ImageLoaderUtils;
import nl.renmelix.utils.LogUtils;
import nl.renmelix.utils.UIUtils;
import nl.renmelix.wk2014_base.FootballApplication;
import nl.renmelix.wk2014_base.R;

import org.apache.commons.lang3.StringUtils;

public class SchemaRecycleAdapter extends AbstractRecycleAdapter<ItemDataProvider, AbstractRecycleAdapter.ViewHolder> {
    /**
     * Row type codes kept in ItemDataProvider.type; bind and onCreateViewHolder switch on them.
     * matches() takes the code to use for match rows as its section argument.
     */
    public static final int TYPE_DATE_HEADER = 1;
    public static final int TYPE_MATCH_CELL = 2;
    public static final int TYPE_AD = 3;
    private static final String TAG = LogUtils.makeLogTag(SchemaRecycleAdapter.class);
    protected Context context;
    /**
     * dot marks the winner's score, streepje stands in for a missing score, and lineupChar
     * replaces both scores while the status is "lineup".
     */
    protected Drawable dot;
    protected CharSequence streepje;
    protected CharSequence lineupChar;

    /**
     * Strips '(' and ')' from both ends only, so "(20:45)" becomes "20:45" and "a (b) c" is
     * unchanged; a null input stays null.
     */
    private static String removeParenthesis(String input) {
        return StringUtils.strip(input, "()");
    }

    public SchemaRecycleAdapter(Context context) {
        this.context = context;
        this.dot = context.getDrawable(R.drawable.ic_brightness_1_black_48dp);
        this.streepje = context.getResources().getString(R.string.streepje);
        this.lineupChar = context.getResources().getString(R.string.lineup);

        // The dot is tinted with the theme's primary text colour so it matches the score text; if
        // the drawable fails to load, setWin simply has nothing to show.
        if (this.dot != null)
            this.dot.setTint(UIUtils.getColorForAttribute(context, android.R.attr.textColorPrimary));
    }

    @Override
    protected void bind(ViewHolder holder, ItemDataProvider item, int position) {
        // The holder and item are cast by the item's type, so an item whose type does not match
        // its holder class throws ClassCastException; an unknown type throws
        // IllegalStateException.
        switch (item.type) {
            case TYPE_MATCH_CELL:
                ((MatchViewHolder) holder).bind(this, (SchemaMatchItemDataProvider) item);
                break;
            case TYPE_DATE_HEADER:
                ((HeaderViewHolder) holder).bind((HeaderItemDataProvider) item);
                break;
            case TYPE_AD:
                ((AdViewHolder) holder).bindAd((AdItemDataProvider) item);
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + item.type);
        }

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder;
        // Each case inflates with attachToRoot false, because RecyclerView attaches the item view
        // itself.
        switch (viewType) {
            case TYPE_MATCH_CELL:
                View match_cell = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.match_cell, parent, false);
                holder = new MatchViewHolder(match_cell, viewType);
                break;
            case TYPE_DATE_HEADER:
                View date_header = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.date_header, parent, false);
                holder = new HeaderViewHolder(date_header);
                break;
            case TYPE_AD:
                View schema_ad_item = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.schema_ad_item, parent, false);
                holder = new AdViewHolder(schema_ad_item);
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + viewType);

        }
        return holder;
    }


    /**
     * Renumbers index on the live items as a side effect, so each call rewrites it. For header,
     * match, ad, match the two matches get index 0 and 1.
     */
    public ArrayList<MatchItemDataProvider> getGroupItems() {
        int groupNo = 0;
        ArrayList<MatchItemDataProvider> groupItems = new ArrayList<>();

        for (int i = 0; i < getItemCount(); i++) {
            // Matches are numbered in adapter order, skipping headers and ads, so each returned
            // item's index is its position among match rows only. Pool match rows are counted here
            // too and must also be MatchItemDataProvider instances, or the cast throws.
            if (getItem(i).type == SchemaRecycleAdapter.TYPE_MATCH_CELL || getItem(i).type == PoolSchemaRecycleAdapter.TYPE_POOL_MATCH_CELL) {
                MatchItemDataProvider match = (MatchItemDataProvider) getItem(i);
                match.index = groupNo++;
                groupItems.add(match);
            }
        }
        return groupItems;
    }

    public static List<SchemaMatchItemDataProvider> matches(Map<String, Map> matchMap, HeaderFooterData headerFooter, int section) {
        // Keeps transient matches.
        return matches(matchMap, headerFooter, true, section);
    }

    /**
     * Returns matches in the iteration order of matchMap's entry set, and a null map gives an
     * empty list. An entry that throws, for example a field of the wrong type, is logged and
     * dropped while the other entries are kept.
     */
    public static List<SchemaMatchItemDataProvider> matches(Map<String, Map> matchMap, HeaderFooterData headerFooter, boolean loadTransient, int section) {
        List<SchemaMatchItemDataProvider> matches = new ArrayList<>();
        if (matchMap != null) {
            TeamsInfo teamsInfo = CommonDataManager.getInstance().teamsInfo();
            NamesI18nData nameTranslations = CommonDataManager.getInstance().namesI18n();
            TeamsI18nData teamTranslations = CommonDataManager.getInstance().teamsI18n();
            I18nData i18n = CommonDataManager.getInstance().i18n();
            RoundsI18nData roundsI18n = CommonDataManager.getInstance().roundsI18n();
            // The cache is keyed by the combined date and time string, so rows sharing a kick-off
            // parse it once. The formats are created per call because SimpleDateFormat is not
            // thread-safe.
            Map<String, Date> dateCache = new HashMap<>();
            // The pattern needs a zone offset straight after the minutes, so "2014-06-12" with
            // tijd "22:00+0200" parses but a bare "22:00" fails.
            SimpleDateFormat matchDateFmt = new SimpleDateFormat("yyyy-MM-dd HH:mmZ", Locale.getDefault());
            SimpleDateFormat dateOnlyFmt = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            for (Map.Entry<String, Map> mentry : matchMap.entrySet()) {
                try {
                    SchemaMatchItemDataProvider data = new SchemaMatchItemDataProvider();

                    // The caller chooses the row type, so other adapters can reuse this parser
                    // with their own match cell type.
                    data.type = section;
                    data.matchId = mentry.getKey();
                    Map<String, Object> m = mentry.getValue();


                    // A missing "transient" key means false; a non-Boolean value throws
                    // ClassCastException and drops the whole entry through the catch below.
                    Boolean transientAttribute = (Boolean) m.get("transient");
                    data.isTransient = transientAttribute != null ? transientAttribute.booleanValue() : false;

                    // Skipped matches are dropped before any translation or parsing work.
                    if (!loadTransient && data.isTransient) {
                        LogUtils.LOGD(TAG, "Skipping match:" + mentry.getKey());
                        continue;
                    }

                    // headerFooter must be non-null; otherwise every entry fails here and is only
                    // logged.
                    data.header = headerFooter.header(m, i18n, roundsI18n);
                    data.footer = headerFooter.footer(m, i18n, roundsI18n);
                    data.headerDetail = headerFooter.detail(m, i18n, roundsI18n);
                    data.matchInfo = m;

                    data.t1_id = (String) m.get("t1_id");
                    data.t2_id = (String) m.get("t2_id");
                    data.cid = (String) m.get("cid");
                    data.sid = (String) m.get("sid");
                    data.status = (String) m.get("status");

                    // The raw team maps are looked up by id. translatedName gets the key "tid_"
                    // plus the id and the match's own t1 or t2 string.
                    Map<String, Object> t1 = (Map) teamsInfo.teamById(data.t1_id);
                    Map<String, Object> t2 = (Map) teamsInfo.teamById(data.t2_id);

                    data.t1_name = teamsInfo.translatedName(nameTranslations, teamTranslations, t1, "tid_" + data.t1_id, (String) m.get("t1"));
                    data.t2_name = teamsInfo.translatedName(nameTranslations, teamTranslations, t2, "tid_" + data.t2_id, (String) m.get("t2"));
                    data.t1_logo = teamsInfo.teamLogo(t1);
                    data.t2_logo = teamsInfo.teamLogo(t2);

                    data.minuteInfo = i18n.translate((String) m.get("minute"));

                    // With a time the offset pattern is used, and without one the date-only
                    // pattern is used. A failed parse leaves dateTime null and caches nothing, so
                    // the same string is tried again on its next occurrence.
                    String datum = (String) m.get("datum");
                    if (datum != null) {
                        String tijd = (String) m.get("tijd");
                        if (tijd != null)
                            datum = datum + " " + tijd;

                        if (dateCache.containsKey(datum)) {
                            data.dateTime = dateCache.get(datum);
                        } else {
                            try {
                                if (tijd != null)
                                    data.dateTime = matchDateFmt.parse(datum);
                                else
                                    data.dateTime = dateOnlyFmt.parse(datum);
                                dateCache.put(datum, data.dateTime);
                            } catch (ParseException e) {}
                        }
                    }

                    // ws comes from the translated "ws" first, then the translated "fws". Failing
                    // both, it is the local kick-off time, but only when the status is set and is
                    // not "eindstand", the date parsed, and a tijd exists. Otherwise it stays
                    // null.
                    String ws = null;

                    if (m.containsKey("ws")) {
                        ws = i18n.translate((String) m.get("ws"));
                    }

                    if (StringUtils.isEmpty(ws)) {
                        String fws = (String) m.get("fws");
                        if (!StringUtils.isEmpty(fws))
                            ws = i18n.translate(fws);
                        else if (data.status != null && (!data.status.equals("eindstand")
                                && data.dateTime != null && m.get("tijd") != null))
                            ws = DateUtils.formatDateTime(FootballApplication.getContext(), data.dateTime.getTime(), DateUtils.FORMAT_SHOW_TIME);
                    }

                    // Without a "stand" map both scores stay null, and bind then shows streepje.
                    Map<String, Object> stand = (Map<String, Object>) m.get("stand");
                    if (stand != null) {
                        data.t1_score = (String) stand.get("t1");
                        data.t2_score = (String) stand.get("t2");
                    }

                    // All three flags derive from the one status string, so lineup and live can
                    // never both be true.
                    data.lineup = "lineup".equals(data.status);
                    data.win = (String) m.get("win");
                    data.live = "live".equals(data.status);

                    Boolean table = (Boolean) m.get("table");
                    // A missing or null "table" value counts as false.
                    data.table = (table != null && table);

                    // Parentheses are stripped after every branch above, so the formatted-time
                    // case passes through unchanged.
                    data.ws = removeParenthesis(ws);

                    // Gets the raw "prediction" map, which is null when the key is absent.
                    data.setPrediction((Map<String, Object>) m.get("prediction"));


                    matches.add(data);
                } catch (Exception e) {
                    Log.e(SchemaRecycleAdapter.class.getName(), e.getMessage(), e);
                }
            }

        }
        return matches;
    }

    /**
     * Per-match text strategy. A null header leaves the row without a header view, and an empty
     * footer hides the footer view.
     */
    public interface HeaderFooterData {
        public String header(Map<String, Object> m, I18nData i18nData, RoundsI18nData roundsI18nData);

        public String footer(Map<String, Object> m, I18nData i18nData, RoundsI18nData roundsI18nData);

        public String detail(Map<String, Object> m, I18nData i18nData, RoundsI18nData roundsI18nData);
    }

    /**
     * Default strategy: no header, and footer and detail both join the SchemaData.sessionInfo
     * parts with " - ", so parts "a" and "b" give "a - b".
     */
    public static class HeaderFooterDataAdapter implements HeaderFooterData {
        @Override
        public String header(Map<String, Object> m, I18nData i18nData, RoundsI18nData roundsI18nData) {
            return null;
        }

        @Override
        public String footer(Map<String, Object> m, I18nData i18nData, RoundsI18nData roundsI18nData) {
            return StringUtils.join(SchemaData.sessionInfo(m, i18nData, roundsI18nData), " - ");
        }

        @Override
        public String detail(Map<String, Object> m, I18nData i18nData, RoundsI18nData roundsI18nData) {
            return StringUtils.join(SchemaData.sessionInfo(m, i18nData, roundsI18nData), " - ");
        }
    }

    /**
     * headerView, minuteView and footerView start null and are inflated only on the first bind
     * that needs them. They then stay with the holder and are hidden rather than removed, because
     * recycled holders serve other rows.
     */
    static class MatchViewHolder extends ViewHolder {

        TextView headerView;
        ViewGroup mainContent;
        TextView label1;
        ImageView imageView1;
        TextView label2;
        ImageView imageView2;
        TextView stand1;
        TextView stand2;
        TextView ws;
        TextView footerView;
        TextView minuteView;
        ViewGroup wsGroup;

        MatchViewHolder(View itemView, int type) {
            super(itemView);
            mainContent = itemView.findViewById(R.id.main_content);
            label1 = itemView.findViewById(R.id.label);
            imageView1 = itemView.findViewById(R.id.icon);
            label2 = itemView.findViewById(R.id.label2);
            imageView2 = itemView.findViewById(R.id.icon2);
            stand1 = itemView.findViewById(R.id.stand1);
            stand2 = itemView.findViewById(R.id.stand2);
            ws = itemView.findViewById(R.id.ws);
            wsGroup = itemView.findViewById(R.id.wsGroup);
        }

        /**
         * The dot goes left of team 1's score or right of team 2's. For win "t1" only stand1 gets
         * it, and with no winner both drawables are cleared so a recycled row loses an old dot.
         */
        void setWin(SchemaRecycleAdapter adapter, boolean w1, boolean w2) {
            Drawable dot = (w1 || w2) ? adapter.dot : null;

            if (dot != null) {
                stand1.setCompoundDrawablesWithIntrinsicBounds(w1 ? dot : null, null, null, null);
                stand2.setCompoundDrawablesWithIntrinsicBounds(null, null, w2 ? dot : null, null);
            } else {
                stand1.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                stand2.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
        }

        /**
         * Both branches set a style, so a holder reused from a live row goes back to the normal
         * score look.
         */
        protected void setLiveColors(Context context, boolean live) {
            if (live) {
                stand1.setTextAppearance(context, R.style.TextAppearance_Football_MatchLiveScoreLabel);
                stand2.setTextAppearance(context, R.style.TextAppearance_Football_MatchLiveScoreLabel);
            } else {
                stand1.setTextAppearance(context, R.style.TextAppearance_Football_MatchScoreLabel);
                stand2.setTextAppearance(context, R.style.TextAppearance_Football_MatchScoreLabel);
            }
        }

        /**
         * The minute view is inflated without a parent and then added to wsGroup with weight 1.
         * Empty minute info hides it, and show false only hides a view that already exists.
         */
        protected void setMatchMinute(Context context, SchemaMatchItemDataProvider data, LayoutInflater inflater, boolean show) {
            if (show) {
                if (minuteView == null) {
                    minuteView = (TextView) inflater.inflate(R.layout.match_cell_minute, null);
                    wsGroup.addView(minuteView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                }

                if (StringUtils.isEmpty(data.minuteInfo)) {
                    minuteView.setText(null);
                    minuteView.setVisibility(View.GONE);
                } else {
                    minuteView.setText(data.minuteInfo);
                    minuteView.setVisibility(View.VISIBLE);
                }
            } else if (minuteView != null) {
                minuteView.setText(null);
                minuteView.setVisibility(View.GONE);
            }
        }


        /**
         * Order matters: the scores are written first so the lineup branch can overwrite them. The
         * header is inserted at index 0 of mainContent, and the footer is appended at the end.
         */
        void bind(SchemaRecycleAdapter adapter, SchemaMatchItemDataProvider data) {
            final Context context = adapter.context;

            LayoutInflater inflater = (LayoutInflater)
                    adapter.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (inflater == null)
                return;

            // header, always shown if the field is set
            if (data.header != null) {
                if (headerView == null) {
                    headerView = (TextView) inflater.inflate(R.layout.match_cell_header, null);
                    mainContent.addView(headerView, 0);
                }

                // The header is shown in upper case using the default locale.
                headerView.setText(data.header == null ? null : data.header.toUpperCase());
                headerView.setVisibility(View.VISIBLE);
            } else if (headerView != null) {
                headerView.setVisibility(View.GONE);
            }


            // A null score, or one that trims to "-" such as " - ", shows streepje. An empty
            // string is shown as it is.
            stand1.setText(data.t1_score != null && !"-".equals(data.t1_score.trim()) ? data.t1_score : adapter.streepje);
            stand2.setText(data.t2_score != null && !"-".equals(data.t2_score.trim()) ? data.t2_score : adapter.streepje);

            label1.setText(data.t1_name);
            label2.setText(data.t2_name);

            setWin(adapter, "t1".equals(data.win), "t2".equals(data.win));

            // Blurring applies only to non-national teams and only when the blur setting is on;
            // missing team data means no blur.
            boolean blurIcons = CommonDataManager.getInstance().shouldBlurIcons();
            TeamsInfo teamsInfo = CommonDataManager.getInstance().teamsInfo();
            boolean blur1 = blurIcons && teamsInfo != null && !teamsInfo.isNational(teamsInfo.teamById(data.t1_id));
            boolean blur2 = blurIcons && teamsInfo != null && !teamsInfo.isNational(teamsInfo.teamById(data.t2_id));
            ImageLoaderUtils.displayTeamIcon(data.t1_logo, imageView1, blur1);
            ImageLoaderUtils.displayTeamIcon(data.t2_logo, imageView2, blur2);

            ws.setText(data.ws);
            // Hidden when ws is null or empty so the row collapses the slot.
            ws.setVisibility(StringUtils.isEmpty(data.ws) ? View.GONE : View.VISIBLE);

            if (data.live) {
                setMatchMinute(context, data, inflater, true);
                setLiveColors(context, true);
            } else {
                setMatchMinute(context, data, inflater, false);
                setLiveColors(context, false);

                // Only non-live rows in lineup status replace both scores; this must stay after
                // the score lines above.
                if (data.lineup) {
                    stand1.setText(adapter.lineupChar);
                    stand2.setText(adapter.lineupChar);
                }
            }

            // footer
            if (!StringUtils.isEmpty(data.footer)) {
                if (footerView == null) {
                    footerView = (TextView) inflater.inflate(R.layout.match_cell_footer, null);
                    mainContent.addView(footerView);
                }

                // Shown only for non-empty footer text, in upper case.
                footerView.setText(data.footer == null ? null : data.footer.toUpperCase());
                footerView.setVisibility(View.VISIBLE);

            } else if (footerView != null) {
                footerView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The header row is skipped by accessibility. A transparent highlight keeps tapped links from
     * colouring the text, and the link movement method set in bind makes spans in the title
     * clickable.
     */
    public static class HeaderViewHolder extends ViewHolder {

        TextView titleTextView;

        HeaderViewHolder(View itemView) {
            super(itemView);
            UIUtils.setAccessibilityIgnore(itemView);
            titleTextView = itemView.findViewById(R.id.label);
            titleTextView.setHighlightColor(Color.TRANSPARENT);
        }

        void bind(HeaderItemDataProvider data) {
            titleTextView.setMovementMethod(LinkMovementMethod.getInstance());
            titleTextView.setText(data.getTitle());
        }
    }

    /**
     * The private constructor lets only nested subclasses extend this class, and every subclass
     * gets TYPE_DATE_HEADER.
     */
    private abstract static class HeaderItemDataProvider extends ItemDataProvider {

        private HeaderItemDataProvider() {
            super(TYPE_DATE_HEADER);
        }

        public abstract CharSequence getTitle();
    }

    /**
     * The title is the date formatted with the caller's DateUtils flags and upper-cased; a null
     * date gives an empty title. compareTo orders headers chronologically.
     */
    public static class DateHeaderItemDataProvider extends HeaderItemDataProvider implements Comparable<DateHeaderItemDataProvider> {
        private final int dateShowFlags;
        private final Date date;

        public DateHeaderItemDataProvider(Date date, final int dateShowFlags) {
            this.date = date;
            this.dateShowFlags = dateShowFlags;
        }

        @Override
        public CharSequence getTitle() {
            if (date == null) return "";
            final String headerTitle = DateUtils.formatDateTime(FootballApplication.getContext(),
                    date.getTime(), dateShowFlags);
            return headerTitle == null ? null : headerTitle.toUpperCase();
        }

        @Override
        public int compareTo(DateHeaderItemDataProvider o) {
            // Null dates sort before any real date.
            if (this.date == null) return o.date == null ? 0 : -1;
            // A real date sorts after a null one.
            if (o.date == null) return 1;
            return this.date.compareTo(o.date);
        }
    }

    /**
     * The title is used as given, so it can carry spans and links for the header's link movement.
     */
    public static class CustomHeaderItemDataProvider extends HeaderItemDataProvider {

        public CharSequence title;

        @Override
        public CharSequence getTitle() {
            return title;
        }
    }

    /**
     * header and footer are filled by matches() from the HeaderFooterData strategy and read by
     * MatchViewHolder.bind.
     */
    public static class SchemaMatchItemDataProvider extends MatchItemDataProvider {

        /**
         * Parcelable needs this CREATOR to rebuild this subclass rather than its parent.
         */
        public static final Parcelable.Creator<SchemaMatchItemDataProvider> CREATOR = new Parcelable.Creator<SchemaMatchItemDataProvider>() {
            @Override
            public SchemaMatchItemDataProvider createFromParcel(Parcel source) {
                return new SchemaMatchItemDataProvider(source);
            }

            @Override
            public SchemaMatchItemDataProvider[] newArray(int size) {
                return new SchemaMatchItemDataProvider[size];
            }
        };

        /**
         * Only calls the parent's parcel constructor; header and footer are not set here.
         */
        SchemaMatchItemDataProvider(Parcel source) {
            super(source);
        }

        SchemaMatchItemDataProvider() {

        }

        String header;
        String footer;
    }

    /**
     * Draws no dividers and only spaces items: every offset is zero except a gap above date
     * headers.
     */
    public static class SchemaItemDecoration extends SimpleItemDecoration {
        int space;
        public SchemaItemDecoration(Context context, int leftInset, int rightInset) {
            super(context, leftInset, rightInset);
            space = context.getResources().getDimensionPixelSize(R.dimen.default_padding);
        }

        @Override
        protected void drawOver(Canvas c, View view, RecyclerView parent, int left, int right, int index, boolean last) {
            // no dividers are drawn
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // All offsets are reset first, because outRect may hold values from a previous call.
            outRect.bottom = 0;
            outRect.top = 0;
            outRect.left = 0;
            outRect.right = 0;

            int pos = parent.getChildAdapterPosition(view);
            // getChildAdapterPosition returns a negative value for views with no adapter position,
            // such as ones being removed, so those keep zero offsets.
            if (pos >= 0) {
                // The cast assumes this decoration is only attached to a SchemaRecycleAdapter or a
                // subclass of it.
                SchemaRecycleAdapter adapter = (SchemaRecycleAdapter) parent.getAdapter();
                if (adapter != null) {
                    ItemDataProvider item = adapter.getItem(pos);

                    if (item.type == SchemaRecycleAdapter.TYPE_DATE_HEADER) {
                        // Twice default_padding, so a dimension of 16px gives a 32px gap above
                        // each date header.
                        outRect.top = 2 * space;
                    }
                }
            }
        }
    }

}
