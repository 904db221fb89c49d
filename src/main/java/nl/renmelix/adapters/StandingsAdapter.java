/*
 * Shows one group's standings as a header row followed by one row per team, each with a rank, a
 * team name and logo, and result columns. onCreateViewHolder picks the layout from the view type.
 * bind casts the holder by the item's own type field, so for any position the two must agree.
 * StandingsDecoration draws the row dividers and adds top padding above the first row, reading
 * each row's type back through the list's adapter. At bind time, the cell and header holders pull
 * shared data (teams info, the blur setting, translations) from the CommonDataManager singleton.
 */
package nl.renmelix.adapters;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import nl.renmelix.data.CommonDataManager;
import nl.renmelix.data.I18nData;
import nl.renmelix.data.TeamsInfo;
import nl.renmelix.decorators.SimpleItemDecoration;
import nl.renmelix.utils.ImageLoaderUtils;
import nl.renmelix.utils.UIUtils;
import nl.renmelix.wk2014_base.R;

public class StandingsAdapter extends AbstractRecycleAdapter<StandingsItemDataProvider, AbstractRecycleAdapter.ViewHolder> {
    /**
     * Row types, matched against StandingsItemDataProvider.type both when holders are created and
     * when they are bound; a row of any other type cannot get a holder.
     */
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_CELL = 1;

    // Create new views (invoked by the layout manager)

    public ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        // The layout follows the requested view type. Each layout is inflated with attachToRoot
        // false because RecyclerView adds the row to the list itself.
        switch (type) {
            case TYPE_HEADER: {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.resultheader, parent, false);
                return new ViewHolderHeader(view);
            }
            case TYPE_CELL: {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.resultgroup, parent, false);

                return new ViewHolderCell(view);
            }
            default:
                throw new IllegalStateException("Unexpected value: " + type);
        }
    }

    /**
     * Dispatches on the item's type, not on the holder's class: a header item given a cell holder
     * would fail the cast with a ClassCastException. Items whose type is neither constant are left
     * unbound.
     */
    protected void bind(ViewHolder holder, StandingsItemDataProvider itemDataProvider, int i) {
        switch (itemDataProvider.type) {
            case TYPE_HEADER: {
                ((ViewHolderHeader) holder).bind(itemDataProvider);
                break;
            }
            case TYPE_CELL: {
                ((ViewHolderCell) holder).bind(itemDataProvider);
                break;
            }
        }
    }

    /**
     * Divider decoration for a standings list: cells use the base drawing, headers get one divider
     * at the Bottom location, and the first row is pushed down by default_padding.
     */
    public static class StandingsDecoration extends SimpleItemDecoration {
        int default_padding = 0;
        public StandingsDecoration(Context context, int leftInset, int rightInset) {
            super(context, leftInset, rightInset);

            // Converted to whole pixels once here, so getItemOffsets does no resource lookup per
            // row.
            default_padding = context.getResources().getDimensionPixelSize(R.dimen.default_padding);
        }

        protected void drawOver(Canvas c, View child, RecyclerView recyclerView, int left, int right, int index, boolean lastChild) {
            final int childAdapterPosition = recyclerView.getChildAdapterPosition(child);

            // The adapter can be absent while the view is detached, and a row being removed or
            // changed has no position; in both cases nothing is drawn.
            StandingsAdapter a = (StandingsAdapter) recyclerView.getAdapter();

            if (a != null && childAdapterPosition != RecyclerView.NO_POSITION) {
                StandingsItemDataProvider item = a.getItem(childAdapterPosition);

                // Cell rows go through the base drawOver with the same arguments. Header rows
                // instead get a single drawDivider call at Location.Bottom, with 0 as its fifth
                // argument.
                if (item.type == TYPE_CELL) {
                    super.drawOver(c, child, recyclerView, left, right, index, lastChild);
                } else {
                    super.drawDivider(c, child, left, right, 0, Location.Bottom);
                }
            }
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                                   @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {

            // All four sides are set on every call, so a value from an earlier row never carries
            // over; only the top side can end up non-zero.
            outRect.bottom = 0;
            outRect.left = 0;
            outRect.right = 0;
            outRect.top = 0;

            final int childAdapterPosition = parent.getChildAdapterPosition(view);

            // Only adapter position 0 gets top padding. For example, with a default_padding of 16
            // px the first row sits 16 px lower, while every later row, and a row at NO_POSITION
            // (-1), gets 0.
            if (childAdapterPosition == 0) {
                outRect.top = default_padding;
            }
        }
    }

    public static class ViewHolderCell extends ViewHolder {
        /**
         * The last logo id sent to the image loader, kept so that rebinding the same team does not
         * load its icon again.
         */
        String teamIdLogo;

        TextView rankView ;
        TextView labelView;
        ImageView imageView;

        TextView verlies;
        TextView win;
        TextView gelijk;
        TextView gespeeld;
        TextView goals;
        TextView against;
        TextView punten;
        TextView saldo;

        ViewHolderCell(View itemView) {

            super(itemView);

            imageView = itemView.findViewById(R.id.icon);
            rankView = itemView.findViewById(R.id.standing);
            labelView = itemView.findViewById(R.id.country);
            gespeeld = itemView.findViewById(R.id.gespeeld);
            win = itemView.findViewById(R.id.win);
            gelijk = itemView.findViewById(R.id.gelijk);
            verlies = itemView.findViewById(R.id.verlies);
            goals = itemView.findViewById(R.id.goals);
            against = itemView.findViewById(R.id.against);
            saldo = itemView.findViewById(R.id.saldo);
            punten = itemView.findViewById(R.id.punten);
        }

        void setTeamIdLogo(String teamIdLogo, boolean blurred) {
            String localTeamIdLogo = this.teamIdLogo;

            // The icon is loaded when nothing is cached yet, when the id differs from the cached
            // one, or when there is no image view. A null id never matches the cache, so it is
            // passed on at each call.
            if (localTeamIdLogo == null || !localTeamIdLogo.equals(teamIdLogo) || imageView == null) {
                this.teamIdLogo = teamIdLogo;

                ImageLoaderUtils.displayTeamIcon(teamIdLogo, imageView, blurred);
            }
        }

        void bind( StandingsItemDataProvider itemDataProvider) {
            TeamsInfo teamInfo = CommonDataManager.getInstance().teamsInfo();

            // Blurring needs all three: the global blur setting on, teams info loaded, and the
            // team looked up by teamId not being national. With no teams info, the icon is shown
            // unblurred.
            boolean shouldBlur = CommonDataManager.getInstance().shouldBlurIcons() && teamInfo != null && !teamInfo.isNational(teamInfo.teamById(itemDataProvider.teamId));

            setTeamIdLogo(itemDataProvider.teamIdLogo, shouldBlur);

            // The rank is printed as a whole number with a dot: a pos of 3.0 gives "3.", and a
            // missing pos gives "0.".
            rankView.setText(String.format("%d.", itemDataProvider.pos == null ? 0L : itemDataProvider.pos.longValue()));
            labelView.setText(itemDataProvider.teamName);

            // Each stat column gets its value only while the layout shows it. A hidden column gets
            // null, so a recycled row keeps no old numbers in it.
            gespeeld.setText(gespeeld.getVisibility() == View.VISIBLE ? itemDataProvider.played: null);
            win.setText(win.getVisibility() == View.VISIBLE ? itemDataProvider.win: null);
            gelijk.setText(gelijk.getVisibility() == View.VISIBLE ? itemDataProvider.draw: null);
            verlies.setText(verlies.getVisibility() == View.VISIBLE ? itemDataProvider.lost: null);
            saldo.setText(saldo.getVisibility() == View.VISIBLE ? itemDataProvider.saldo: null);
            goals.setText(goals.getVisibility() == View.VISIBLE ? itemDataProvider.voor: null);
            against.setText(against.getVisibility() == View.VISIBLE ? itemDataProvider.tegen: null);
            punten.setText(punten.getVisibility() == View.VISIBLE ? itemDataProvider.points: null);
        }
    }

    /**
     * Header row of a standings table: the label shows the header item's teamName, and the column
     * headings are translated short labels.
     */
    static class ViewHolderHeader<T extends StandingsItemDataProvider> extends ViewHolder {

        TextView labelView;
        TextView verlies;
        TextView win;
        TextView gelijk;
        TextView gespeeld;
        TextView goals;
        TextView against;
        TextView punten;
        TextView saldo;


        ViewHolderHeader(View itemView) {

            super(itemView);

            // Passed to UIUtils.setAccessibilityIgnore before its child views are looked up.
            UIUtils.setAccessibilityIgnore(itemView);

            labelView = itemView.findViewById(R.id.country);
            gespeeld = itemView.findViewById(R.id.gespeeld);
            win = itemView.findViewById(R.id.win);
            gelijk = itemView.findViewById(R.id.gelijk);
            verlies = itemView.findViewById(R.id.verlies);
            goals = itemView.findViewById(R.id.goals);
            against = itemView.findViewById(R.id.against);
            saldo = itemView.findViewById(R.id.saldo);
            punten = itemView.findViewById(R.id.punten);
        }

        void bind(T itemDataProvider) {
            I18nData i18nData = CommonDataManager.getInstance().i18n();

            labelView.setText(itemDataProvider.teamName);

            // Headings are looked up at every bind by keys that start with %, so a language change
            // in the shared I18nData shows up the next time the header is bound.
            gespeeld.setText(i18nData.translate("%gespeeld_kort"));
            win.setText(i18nData.translate("%win_kort"));
            gelijk.setText(i18nData.translate("%gelijk_kort"));
            verlies.setText(i18nData.translate("%verlies_kort"));
            punten.setText(i18nData.translate("%punten_kort"));
        }
    }
}
