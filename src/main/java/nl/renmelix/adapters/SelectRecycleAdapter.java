/*
 * Turns a list of item providers into the rows of a selection list of competitions, teams, country
 * groups, section titles and "more" links, picking a layout and view holder for each item type.
 * setItems flattens the list and splices the children of an already expanded drop-down right after
 * it. bind fills each holder from its provider and wires the clicks: a drop-down header inserts or
 * removes its child rows in place, and a "more" row pushes its state onto a SelectActivity.
 * onItemSelected toggles check items before the base class handles the selection, and
 * SelectDecoration reads item types back from the adapter to draw dividers above section titles.
 */
package nl.renmelix.adapters;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import nl.renmelix.data.CommonDataManager;
import nl.renmelix.data.NamesI18nData;
import nl.renmelix.data.TeamsInfo;
import nl.renmelix.decorators.SimpleItemDecoration;
import nl.renmelix.state.SelectState;
import nl.renmelix.utils.ImageLoaderUtils;
import nl.renmelix.utils.LogUtils;
import nl.renmelix.wk2014_base.FootballApplication;
import nl.renmelix.wk2014_base.R;
import nl.renmelix.wk2014_base.SelectActivity;

/**
 * Provides a binding from modeling data sets to recycle item views that are
 * presented within a RecycleView.
 * <p>
 * Produce views that are used for selecting competitions, teams and countries.
 * The views produced can contain drop down items and 'more' items to explore for more
 * content.
 *
 * @see RecyclerView
 */
public class SelectRecycleAdapter extends AbstractRecycleAdapter<ItemDataProvider, AbstractRecycleAdapter.ViewHolder> {
    /**
     * View type codes shared by onCreateViewHolder and bind; both throw IllegalStateException for
     * any value outside 0 to 8, and bind picks its provider cast from the same code, so an item's
     * type must match its provider class.
     */
    public static final int TYPE_COMPETITION_ITEM = 0;
    public static final int TYPE_TEAM_ITEM = 1;
    public static final int TYPE_MORE = 2;
    public static final int TYPE_MORE_COUNTRY = 3;
    public static final int TYPE_GROUP_COUNTRY = 4;
    public static final int TYPE_COUNTRY_DROP_DOWN = 5;
    public static final int TYPE_TITLE = 6;
    public static final int TYPE_CHECK_COMPETITION_ITEM = 7;
    public static final int TYPE_BADGE_COMPETITION_ITEM = 8;
    private static final String TAG = LogUtils.makeLogTag(SelectRecycleAdapter.class);
    private final Object mLock = new Object();
    /**
     * Used by bind to load the fallback teams icon when a team row has no logo.
     */
    private Context context;

    public SelectRecycleAdapter(Context context) {
        this.context = context;
    }

    @Override
    public AbstractRecycleAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        AbstractRecycleAdapter.ViewHolder vh = null;
        View v;
        // Several types share the select_item layout and differ only in holder class; bind casts
        // the holder by item type, so each pairing here must match its cast there, e.g.
        // TYPE_MORE_COUNTRY needs a GroupCountryItemViewHolder.
        switch (viewType) {
            case TYPE_COMPETITION_ITEM:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.select_item, parent, false);
                vh = new CompetitionItemViewHolder(v, viewType);
                break;
            case TYPE_CHECK_COMPETITION_ITEM:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.multi_select_item, parent, false);
                vh = new CompetitionItemViewHolder(v, viewType);
                break;
            case TYPE_BADGE_COMPETITION_ITEM:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.select_badge_item, parent, false);
                vh = new CompetitionItemViewHolder(v, viewType);
                break;
            case TYPE_TEAM_ITEM:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.select_item, parent, false);
                vh = new TeamItemViewHolder(v, viewType);
                break;
            case TYPE_GROUP_COUNTRY:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.select_item, parent, false);
                vh = new GroupCountryItemViewHolder(v, viewType);
                break;
            case TYPE_MORE_COUNTRY:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.select_item, parent, false);
                vh = new GroupCountryItemViewHolder(v, viewType);
                break;
            case TYPE_COUNTRY_DROP_DOWN:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.select_dropdown, parent, false);
                vh = new DropDownViewHolder(v, viewType);
                break;
            case TYPE_MORE:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.select_more_item, parent, false);
                vh = new MoreItemViewHolder(v, viewType);
                break;
            case TYPE_TITLE:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.select_section_title, parent, false);
                // Section titles reuse the base holder; ids that the title layout lacks stay null,
                // which bind tolerates because it only sets the label.
                vh = new SelectItemViewHolder(v, viewType);
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + viewType);
        }
        return vh;
    }

    @Override
    public void setItems(List<ItemDataProvider> items) {
        // Builds a flat list in input order, inserting after each selected drop-down that has an
        // itemsProvider the children freshly fetched from it. For example, [A, D (selected, 3
        // children), B] becomes [A, D, c1, c2, c3, B], while a collapsed D contributes only
        // itself.
        List<ItemDataProvider> newList = new ArrayList<>();
        for (ItemDataProvider item : items) {
            newList.add(item);

            if (item.type == TYPE_COUNTRY_DROP_DOWN) {
                // Relies on every TYPE_COUNTRY_DROP_DOWN item being a DropDownItemDataProvider;
                // any other class here throws ClassCastException.
                DropDownItemDataProvider dropDownItemDataProvider = (DropDownItemDataProvider) item;
                if (dropDownItemDataProvider.selected && dropDownItemDataProvider.itemsProvider != null) {
                    // Replaces any cached child list so that a later collapse click removes
                    // exactly the rows added here.
                    dropDownItemDataProvider.items = dropDownItemDataProvider.itemsProvider.getItems(dropDownItemDataProvider);
                    newList.addAll(dropDownItemDataProvider.items);
                }
            }
        }
        super.setItems(newList);
    }

    @Override
    protected void onItemSelected(AbstractRecycleAdapter adapter, RecyclerView recyclerView, View view, int position) {

        // Returns null when the row is not currently laid out, in which case nothing is toggled
        // but the base handler still runs.
        RecyclerView.ViewHolder vh = recyclerView.findViewHolderForAdapterPosition(position);
        if (vh instanceof SelectItemViewHolder) {
            ItemDataProvider item = adapter.getItem(position);
            if (item.type == TYPE_CHECK_COMPETITION_ITEM) {
                SelectItemViewHolder itemHolder = (SelectItemViewHolder) vh;
                // Flips the model flag and the checkbox in one step so the next bind of this row
                // shows the same state.
                itemHolder.setSelected(item.selected = !item.selected);
            }
        }
        super.onItemSelected(adapter, recyclerView, view, position);
    }

    @Override
    protected void bind(final AbstractRecycleAdapter.ViewHolder holder, ItemDataProvider item, int position) {
        // Each case casts the holder and provider to the classes created for that type, then
        // resets every view it touches so a recycled holder shows none of its previous row's
        // content.
        int type = item.type;
        NamesI18nData namesI18n = CommonDataManager.getInstance().namesI18n();
        switch (type) {
            case TYPE_CHECK_COMPETITION_ITEM:
            case TYPE_COMPETITION_ITEM:
            case TYPE_BADGE_COMPETITION_ITEM: {
                CompetitionItemViewHolder vh = (CompetitionItemViewHolder) holder;
                CompetitionItemDataProvider p = (CompetitionItemDataProvider) item;

                FootballApplication app = FootballApplication.getApplication();
                // With no logo the image is cleared to transparent, so a recycled view does not
                // keep another competition's logo.
                if (p.logoCompetition != null) {
                    ImageLoaderUtils.displayImage(p.logoCompetition, vh.imageView, app.getDefaultCometitionLogo(), null);
                } else {
                    vh.imageView.setImageResource(android.R.color.transparent);
                }
                vh.titleTextView.setText(p.name);
                vh.detailTextView.setText(p.detail);
                // Visibility is set on every bind, because a recycled holder may come from a row
                // whose detail was hidden.
                vh.detailTextView.setVisibility(p.detail == null ? View.GONE : View.VISIBLE);

                if (type == TYPE_CHECK_COMPETITION_ITEM) {
                    vh.setSelected(p.selected);
                }
                if (type == TYPE_BADGE_COMPETITION_ITEM) {
                    // badgeCount is an Integer unboxed into setBadgeCount's int, so badge items
                    // must carry a non-null count or this line throws NullPointerException.
                    vh.setBadgeCount(p.badgeCount);
                }
            }
            break;
            case TYPE_TEAM_ITEM: {
                TeamItemViewHolder vh = (TeamItemViewHolder) holder;
                TeamItemDataProvider p = (TeamItemDataProvider) item;
                vh.titleTextView.setText(p.name);
                vh.detailTextView.setText(p.detail);
                vh.detailTextView.setVisibility(p.detail == null ? View.GONE : View.VISIBLE);
                if (p.teamLogo != null) {
                    TeamsInfo teamsInfo = CommonDataManager.getInstance().teamsInfo();
                    // The team map is looked up only when teams info exists; a missing tid simply
                    // yields a team that isNational judges.
                    Map team = teamsInfo != null ? teamsInfo.teamByTid(p.tid) : null;
                    // The icon is blurred only when all three hold: teams info is loaded, the data
                    // manager asks for blurred icons, and the team is national.
                    ImageLoaderUtils.displayTeamIcon(p.teamLogo, vh.imageView, teamsInfo != null && CommonDataManager.getInstance().shouldBlurIcons() && teamsInfo.isNational(team));
                } else {
                    vh.imageView.setImageDrawable(this.context.getDrawable(R.drawable.ic_action_teams));
                }
            }
            break;
            case TYPE_MORE: {
                MoreItemViewHolder vh = (MoreItemViewHolder) holder;
                MoreItemDataProvider p = (MoreItemDataProvider) item;
                vh.titleTextView.setText(R.string.more_label);
                vh.imageView.setImageResource(R.drawable.ic_action_more);
                // The listener is rebound on each bind, so a recycled row always opens the state
                // of its current provider.
                vh.itemView.setOnClickListener(view -> p.open(this));
            }
            break;

            case TYPE_MORE_COUNTRY: {
                GroupCountryItemViewHolder vh = (GroupCountryItemViewHolder) holder;
                MoreItemDataProvider p = (MoreItemDataProvider) item;
                // The row title comes from the state that the click will push, not from the
                // provider itself.
                vh.titleTextView.setText(p.state.title);
                vh.detailTextView.setText(p.detail);
                vh.detailTextView.setVisibility(p.detail == null ? View.GONE : View.VISIBLE);
                // Loads the flag whose name is derived from the state key; see countryFlag.
                ImageLoaderUtils.displayImage(p.countryFlag(), vh.imageView, null);
                vh.itemView.setOnClickListener(view -> p.open(this));
            }
            break;

            case TYPE_GROUP_COUNTRY: {
                GroupCountryItemViewHolder vh = (GroupCountryItemViewHolder) holder;
                GroupCountryItemDataProvider p = (GroupCountryItemDataProvider) item;
                ImageLoaderUtils.displayImage(p.countryFlag(), vh.imageView, null);
                vh.titleTextView.setText(p.name);
            }
            break;

            case TYPE_COUNTRY_DROP_DOWN: {
                DropDownViewHolder vh = (DropDownViewHolder) holder;
                GroupCountryDropDownDataProvider p = (GroupCountryDropDownDataProvider) item;
                vh.headerViewButton.setText(namesI18n.translateArea(p.key));
                ImageLoaderUtils.displayImage(p.countryFlag(), vh.imageView, null);
                vh.headerViewButton.setSelected(p.selected);
                // Toggles the expansion in place without rebuilding the list: collapsing removes
                // the cached children but keeps them for reuse, and expanding fetches children
                // only on the first expansion (which needs a non-null itemsProvider) and inserts
                // them just after the header.
                vh.itemView.setOnClickListener(view -> {
                    if (p.selected) {
                        p.selected = false;
                        if (p.items != null) {
                            remove(p.items, true);
                        }
                    } else {
                        p.selected = true;
                        if (p.items == null) {
                            p.items = p.itemsProvider.getItems(p);
                        }
                        // The header's position is looked up at click time rather than taken from
                        // the bind position, since expanding or collapsing other headers shifts
                        // rows after bind. A header at 4 with 3 children puts them at 5, 6 and 7.
                        int itemPosition = this.getItemPosition(p);
                        insert(p.items, itemPosition + 1, true);
                    }
                    // Updates the header button to match the flag that was just flipped, since the
                    // holder is not rebound.
                    vh.setSelected(p.selected);
                });
            }
            break;

            case TYPE_TITLE: {
                SelectItemViewHolder vh = (SelectItemViewHolder) holder;
                TitleItemDataProvider p = (TitleItemDataProvider) item;
                vh.titleTextView.setText(p.title);
            }
            break;

            default:
                throw new IllegalStateException("Unexpected value: " + type);
        }
    }

    /**
     * Shared holder for layouts using the label, detail_label, image and checkbox ids; views a
     * layout lacks stay null, and setSelected and setBadgeCount both check for that.
     */
    static class SelectItemViewHolder extends AbstractRecycleAdapter.ViewHolder {
        TextView titleTextView;
        TextView detailTextView;
        ImageView imageView;
        CheckBox checkBox;
        TextView badge;

        SelectItemViewHolder(View itemView, int type) {
            super(itemView);
            titleTextView = this.itemView.findViewById(R.id.label);
            detailTextView = this.itemView.findViewById(R.id.detail_label);
            imageView = this.itemView.findViewById(R.id.image);
            checkBox = this.itemView.findViewById(R.id.checkbox);
        }

        void setSelected(final boolean value) {
            if (checkBox != null) {
                checkBox.setChecked(value);
            }
        }

        void setBadgeCount(final int count) {
            // The badge view is found lazily on the first call and then cached for the holder's
            // lifetime.
            if (this.badge == null)
                this.badge = this.itemView.findViewById(R.id.badge);
            if (this.badge != null) {
                this.badge.setText(Integer.toString(count));
                // A count of 0 or less hides the badge as INVISIBLE, so it keeps its space and the
                // row layout does not shift.
                this.badge.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    public static class CompetitionItemViewHolder extends SelectItemViewHolder {
        CompetitionItemViewHolder(View itemView, int type) {
            super(itemView, type);
        }
    }

    public static class GroupCountryItemViewHolder extends SelectItemViewHolder {
        GroupCountryItemViewHolder(View itemView, int type) {
            super(itemView, type);
        }
    }

    public static class TeamItemViewHolder extends SelectItemViewHolder {
        TeamItemViewHolder(View itemView, int type) {
            super(itemView, type);
            // Detail starts hidden; bind still sets its visibility from the provider's detail.
            if (detailTextView != null) {
                detailTextView.setVisibility(View.GONE);
            }
        }
    }

    public static class MoreItemViewHolder extends ViewHolder {
        TextView titleTextView;
        ImageView imageView;

        MoreItemViewHolder(View itemView, int viewType) {
            super(itemView);
            titleTextView = this.itemView.findViewById(R.id.label);
            imageView = this.itemView.findViewById(R.id.image);
        }
    }

    public static class DropDownViewHolder extends AbstractRecycleAdapter.ViewHolder {
        TextView headerViewButton;

        Animation mAnimation;
        ImageView imageView;

        DropDownViewHolder(View itemView, int type) {
            super(itemView);
            headerViewButton = this.itemView.findViewById(R.id.section_button);
            imageView = this.itemView.findViewById(R.id.image);
        }

        /**
         * Shows the expanded state on the header button, as bind does.
         */
        public void setSelected(final boolean value) {
            // Assumes the dropdown layout has a section_button; without it this throws
            // NullPointerException.
            headerViewButton.setSelected(value);
        }
    }

    public static class TitleItemDataProvider extends ItemDataProvider {
        public String title;

        public TitleItemDataProvider(Integer type, String title) {
            super(type);
            this.title = title;
        }
    }

    public static class CompetitionItemDataProvider extends ItemDataProvider {
        public String name;
        public String detail;
        public String cid;
        public String sid;
        public String logoCompetition;
        public Integer badgeCount;

        public CompetitionItemDataProvider(Integer type) {
            super(type);
        }

        @Override
        public String toString() {
            return name;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            CompetitionItemDataProvider that = (CompetitionItemDataProvider) o;
            // Equality and hashCode use only cid and sid, so two providers for the same
            // competition are equal whatever their name, detail, badge or selection; both ids must
            // be non-null.
            return cid.equals(that.cid) &&
                    sid.equals(that.sid);
        }

        @Override
        public int hashCode() {
            return cid.hashCode() * 31 + sid.hashCode();
        }
    }

    public static class TeamItemDataProvider extends ItemDataProvider {
        public String name;
        public String detail;
        public String tid;
        public String teamLogo;

        public TeamItemDataProvider(Integer type) {
            super(type);
        }

        @Override
        public String toString() {
            return name;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            TeamItemDataProvider that = (TeamItemDataProvider) o;
            // Equality and hashCode use only tid, which must be non-null.
            return tid.equals(that.tid);
        }

        @Override
        public int hashCode() {
            return tid.hashCode();
        }
    }

    /**
     * Row that leads to a further selection screen; state is what gets pushed when the row is
     * clicked.
     */
    static public class MoreItemDataProvider<S extends SelectState> extends ItemDataProvider {
        S state;
        public String detail;

        public MoreItemDataProvider(Integer type, S state) {
            super(type);
            this.state = state;
        }

        void open(SelectRecycleAdapter adapter) {
            // Pushes only when the hosting activity is a SelectActivity that reports itself
            // active; otherwise the click has no effect.
            FragmentActivity activity = adapter.getFragment().getActivity();
            if (activity instanceof SelectActivity) {
                SelectActivity sa = (SelectActivity) activity;
                if (sa.isActive()) {
                    sa.push(this.state);
                }
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            MoreItemDataProvider that = (MoreItemDataProvider) o;
            // Equality and hashCode depend only on the state, which must be non-null for equals.
            return state.equals(that.state);
        }

        public String countryFlag() {
            // Derives a flag name from the state key by lowercasing it and replacing spaces with
            // underscores, e.g. "South Africa" gives "flag_south_africa"; a null key gives null.
            return state.key == null ? null : "flag_" + state.key.toLowerCase().replace(" ", "_");
        }

        @Override
        public int hashCode() {
            return Objects.hash(state);
        }

        @Override
        public String toString() {
            return "MoreItemDataProvider{" +
                    "state=" + state +
                    '}';
        }
    }

    public static class GroupCountryItemDataProvider extends ItemDataProvider {
        public String countryCode;
        public String name;

        public GroupCountryItemDataProvider(Integer type, String countryCode, String name) {
            super(type);
            this.countryCode = countryCode;
            this.name = name;
        }

        public String countryFlag() {
            // Same flag derivation as in MoreItemDataProvider, applied to the country code.
            return countryCode == null ? null : "flag_" + countryCode.toLowerCase().replace(" ", "_");
        }

        @Override
        public String toString() {
            return name;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            GroupCountryItemDataProvider that = (GroupCountryItemDataProvider) o;
            // Equality and hashCode use only the country code, which must be non-null; the display
            // name is ignored.
            return countryCode.equals(that.countryCode);
        }

        @Override
        public int hashCode() {
            return countryCode.hashCode();
        }
    }

    public static class GroupCountryDropDownDataProvider extends DropDownItemDataProvider {
        public GroupCountryDropDownDataProvider(Integer type, String key) {
            super(type, key);
        }

        public String countryFlag() {
            // Same flag derivation, applied to the drop-down's key.
            return key == null ? null : "flag_" + key.toLowerCase().replace(" ", "_");
        }
    }

    /**
     * Header row whose child rows come from an ItemsProvider; the selected flag inherited from
     * ItemDataProvider records whether the header is expanded.
     */
    public static class DropDownItemDataProvider extends ItemDataProvider {
        public interface ItemsProvider {
            List<ItemDataProvider> getItems(DropDownItemDataProvider owner);
        }

        public String key;
        /**
         * Null until the first expansion, either by a header click or by setItems on a selected
         * header; once set, it is the exact list that a collapse removes.
         */
        List<ItemDataProvider> items;
        public ItemsProvider itemsProvider;

        DropDownItemDataProvider(Integer type, String key) {
            super(type);
            this.key = key;
        }

        @Override
        public String toString() {
            return key;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            DropDownItemDataProvider that = (DropDownItemDataProvider) o;
            // Equality and hashCode use only key, which must be non-null.
            return key.equals(that.key);
        }

        @Override
        public int hashCode() {
            return key.hashCode();
        }
    }

    /**
     * Draws a divider above each section title item.
     */
    public static class SelectDecoration extends SimpleItemDecoration {

        public SelectDecoration(Context context, int insetStart, int insetEnd) {
            super(context, insetStart, insetEnd);
        }

        @Override
        protected void drawOver(Canvas c, View view, RecyclerView parent, int left, int right, int index, boolean isLast) {
            // Skips position 0 and RecyclerView.NO_POSITION (-1), so no divider is drawn at the
            // top of the list or for a view that no longer has an adapter position.
            int adapterPosition = parent.getChildAdapterPosition(view);
            if (adapterPosition <= 0)
                return;

            SelectRecycleAdapter adapter = (SelectRecycleAdapter) parent.getAdapter();
            if (adapter == null)
                return;

            // Relies on the parent's adapter being a SelectRecycleAdapter; the cast above throws
            // otherwise.
            ItemDataProvider item = adapter.getItem(adapterPosition);
            if (item.type == TYPE_TITLE) {
                super.drawInsetDivider(c, view, left, right, 0.0F, Location.Top);
            }

        }
    }

}
