/*
 * Shows several standings tables in one list; each outer row embeds its own RecyclerView, driven
 * by a StandingsAdapter. A TableItemsDataProvider carries one table's keys and its
 * StandingsItemDataProvider rows, and bind hands those rows to the nested adapter. setItems also
 * pushes new rows straight into the nested adapters of tables already on screen. Tapping a team
 * line in a nested table opens TeamSchemaActivity for that team; tapping a header line does
 * nothing.
 */
package nl.renmelix.adapters;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import nl.renmelix.state.TeamSchemaState;
import nl.renmelix.utils.UIUtils;
import nl.renmelix.wk2014_base.R;
import nl.renmelix.wk2014_base.TeamSchemaActivity;

public class TableStandingsAdapter extends AbstractRecycleAdapter<TableStandingsAdapter.TableItemsDataProvider, AbstractRecycleAdapter.ViewHolder> {
    private Context context;
    public static final int TYPE_TABLE = 0;

    /**
     * One table: cid, sid, roundKey and groupKey identify it, and items holds its header and team
     * rows in the order the nested list shows them.
     */
    public static class TableItemsDataProvider extends ItemDataProvider  implements Parcelable {
        /**
         * Starts empty rather than null so that the Parcel constructor can fill it with
         * readTypedList.
         */
        public List<StandingsItemDataProvider> items = new ArrayList<>();

        public String cid;
        public String sid;
        public String roundKey;
        public String groupKey;
        public TableItemsDataProvider(Integer type) {
            super(type);
        }

        /**
         * Reads the four keys first and the rows second, the same order writeToParcel writes them
         * in; each row is rebuilt through StandingsItemDataProvider.CREATOR.
         */
        public TableItemsDataProvider(Parcel in) {
            String[] strings = new String[4];
            in.readStringArray(strings);
            this.cid = strings[0];
            this.sid = strings[1];
            this.roundKey = strings[2];
            this.groupKey = strings[3];

            in.readTypedList(items, StandingsItemDataProvider.CREATOR);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            String[] strings = new String[4];
            strings[0] = this.cid;
            strings[1] = this.sid;
            strings[2] = this.roundKey;
            strings[3] = this.groupKey;

            dest.writeStringArray(strings);
            dest.writeTypedList(items);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Parcelable.Creator<TableItemsDataProvider> CREATOR = new Parcelable.Creator<TableItemsDataProvider>() {
            @Override
            public TableItemsDataProvider createFromParcel(Parcel in) {
                return new TableItemsDataProvider(in);
            }

            @Override
            public TableItemsDataProvider[] newArray(int size) {
                return new TableItemsDataProvider[size];
            }
        };

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            TableItemsDataProvider provider = (TableItemsDataProvider) o;

            // Tables are equal when their four keys match. The row list is ignored, so the same
            // table with updated results still counts as equal. cid, sid and roundKey must be
            // non-null on this side.
            return  this.cid.equals(provider.cid) &&
                    this.sid.equals(provider.sid) &&
                    this.roundKey.equals(provider.roundKey) &&
                    Objects.equals(this.groupKey, provider.groupKey);
        }

        @Override
        public int hashCode() {
            return  Objects.hash(cid, sid, roundKey, groupKey);
        }
    }

    public TableStandingsAdapter(Context activityContext) {
        this.context = activityContext;
    }

    @Override
    public void setItems(List<TableItemsDataProvider> items) {
        super.setItems(items);

        // The loop runs over the new list, so position is the adapter position of the table it
        // refreshes.
        for (int position = 0; position < items.size(); position++) {
            ItemDataProvider itemDataProvider = items.get(position);
            RecyclerView recyclerView = getRecyclerView();

            if (recyclerView != null && itemDataProvider.type == TYPE_TABLE) {
                TableItemsDataProvider tableItemsDataProvider = (TableItemsDataProvider) itemDataProvider;

                if (tableItemsDataProvider.items != null)  {
                    // Returns null for a table with no attached holder, such as one scrolled off
                    // screen, and that table is skipped. The instanceof check covers that null as
                    // well as any other holder class.
                    ViewHolder holder = (ViewHolder) recyclerView.findViewHolderForAdapterPosition(position);

                    if (holder instanceof TableItemsHolder) {
                        TableItemsHolder tableHolder = (TableItemsHolder) holder;
                        StandingsAdapter standingsAdapter = tableHolder.adapter;

                        standingsAdapter.setItems(tableItemsDataProvider.items);
                        standingsAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int type) {
        // Every outer row is a table. The result_table layout must contain a RecyclerView with the
        // id android.R.id.list for TableItemsHolder to find.
        switch (type) {
            case TYPE_TABLE: {
                View view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.result_table, viewGroup, false);
                return new TableItemsHolder(view);
            }
            default:
                throw new IllegalStateException("Unexpected value: " + type);
        }
    }

    @Override
    protected void bind(ViewHolder holder, TableItemsDataProvider tableItemsDataProvider, int position) {
        switch (tableItemsDataProvider.type) {
            case TYPE_TABLE: {
                ((TableItemsHolder)holder).bind(tableItemsDataProvider);

                break;
            }
        }
    }

    /**
     * Holder for one table row. It creates the nested list and its StandingsAdapter once, keeps
     * them for its whole life, and listens for taps on that adapter's rows.
     */
    static class TableItemsHolder extends ViewHolder implements OnItemSelectedListener<StandingsAdapter> {
        protected RecyclerView recyclerView;

        protected StandingsAdapter adapter;
        private TableItemsDataProvider itemDataProvider;

        TableItemsHolder(View itemView) {
            super(itemView);

            UIUtils.setAccessibilityIgnore(itemView);

            recyclerView = itemView.findViewById(android.R.id.list);

            // A fixed size lets the nested list skip measuring itself again when only its contents
            // change.
            recyclerView.setHasFixedSize(true);

            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(itemView.getContext());
            recyclerView.setLayoutManager(linearLayoutManager);
            adapter = new StandingsAdapter();
            // The holder registers itself, so taps reach onItemSelected together with this
            // holder's adapter.
            adapter.setOnItemSelectedListener(this);
            recyclerView.setAdapter(adapter);

            // Each holder creates its own decoration; it uses keyline_2 as the left inset and no
            // right inset.
            StandingsAdapter.StandingsDecoration itemDecoration = new StandingsAdapter.StandingsDecoration(itemView.getContext(), R.dimen.keyline_2, 0);
            recyclerView.addItemDecoration(itemDecoration);
        }

        /**
         * Replaces the nested rows and redraws the whole nested list; a null items list leaves the
         * nested adapter unchanged.
         */
        void bind(TableItemsDataProvider itemDataProvider) {
            this.itemDataProvider = itemDataProvider;

            if (itemDataProvider.items != null) {
                adapter.setItems(itemDataProvider.items);
                adapter.notifyDataSetChanged();
            }
        }

        public void onItemSelected(StandingsAdapter a, RecyclerView recyclerView, View view, int adapterPosition) {
            StandingsItemDataProvider item = a.getItem(adapterPosition);

            // Only team lines react: the tapped row's cid, sid, teamId, logo and name go into a
            // TeamSchemaState, which TeamSchemaActivity shows. Header rows are ignored.
            if (item.type == StandingsAdapter.TYPE_CELL) {
                TeamSchemaState detail = new TeamSchemaState(item.cid, item.sid, item.teamId, item.teamIdLogo, item.teamName);
                TeamSchemaActivity.show(itemView.getContext(), detail);
            }
        }
    }
}
