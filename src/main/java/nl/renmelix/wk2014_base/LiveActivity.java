/*
 * Runs the live-matches screen as a view pager with one page per live area, built from the sorted
 * areas of the shared live result data. The application's selected area picks the starting page
 * and is updated whenever the page changes. A navigation drawer lists the same pages grouped by
 * section, and the item ids equal the page positions, so drawer taps, page changes and check marks
 * stay in line. When live data arrives, pages and drawer are rebuilt only if the set of areas
 * changed, while the live-game count badges on drawer items and tabs are refreshed every time.
 * Results from the competition pickers update the preferred competitions, select a newly added one
 * and reload.
 */
package nl.renmelix.wk2014_base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

import nl.renmelix.activity.StandardActivity;
import nl.renmelix.activity.StandardFragmentViewPagerActivity;
import nl.renmelix.data.CommonDataManager;
import nl.renmelix.data.CompetitionsInfo;
import nl.renmelix.data.CompsI18nData;
import nl.renmelix.data.I18nData;
import nl.renmelix.data.LiveDataManager;
import nl.renmelix.data.LiveResultData;
import nl.renmelix.data.NamesI18nData;
import nl.renmelix.fragment.SchemaRecycleFragment;
import nl.renmelix.state.LiveState;
import nl.renmelix.utils.ImageLoaderUtils;
import nl.renmelix.utils.ListUtils;
import nl.renmelix.utils.LogUtils;
import nl.renmelix.utils.UIUtils;

import org.apache.commons.lang3.StringUtils;

public class LiveActivity extends StandardFragmentViewPagerActivity<LiveState, SchemaRecycleFragment>
{
    /**
     * Group ids under which updateMenu adds its sections, so the next rebuild can remove exactly
     * those groups and keep the items from inflateMenu.
     */
    static final int                 MENU_COMPETITIONS = 1;
    static final int                 MENU_LIVE         = 2;
    /**
     * Item id of the "more" entry; far above any page position, so the page check in
     * navigationItemSelected never matches it.
     */
    private static final int         MENU_INDEX_MORE   = 9999;

    private static final String         TAG = LogUtils.makeLogTag(LiveActivity.class);

    /**
     * Filled in onCreateOptionsMenu and handed to the base class through getRefreshItem; it stays
     * null until the options menu exists.
     */
    private MenuItem                  refreshItem;
    /**
     * Drawer items whose ids are page positions, plus the "more" item; onPageSelected sets their
     * checked state.
     */
    private List<MenuItem>            menuItems;

    public static void show(Context context) {
        context.startActivity(newIntent(context));
    }

    public static Intent newIntent(Context packageContext) {
        return new Intent(packageContext, LiveActivity.class);
    }

    @Override protected int getBottomMenuItem() {
        return R.id.action_live;
    }

    @Override protected void setContentLayout() { setContentView(R.layout.activity_main_live); }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        emptyTitleResId         = R.string.empty_message_matches;
        emptyDescriptionResId   = R.string.empty_message_matches_detail;

        FootballApplication                 application = (FootballApplication) getApplicationContext();
        String                              cid;

        cid = application.getSelectedArea();

        LiveResultData liveResultData   = LiveDataManager.getInstance().getLiveResultData();
        List<String>                        areas   = new ArrayList<>(liveResultData.getSortedLiveAreas());
        // One state per area, in the same sorted order that updateMenu walks, so page positions
        // match drawer item ids.
        states	    = LiveState.createStates(areas);
        // indexOf returns -1 for an area not in the list, so the first page is chosen instead.
        // Example: areas [live, cid_1] with selected "cid_9" gives 0.
        selectedIndex = Math.max( 0, areas.indexOf(cid) );
    }

    @Override protected void updateHeader() {
        LiveState state = selectedState();
        // With no pages there is no state for the base header, so a fixed empty title is shown.
        if ( state == null ) {
            setToolbarTitle( LiveState.emptyTitle() );
        } else {
            super.updateHeader();
        }
    }

    @Override public void setEmptyVisibility(boolean hidden) {
        super.setEmptyVisibility(hidden);

        // A true argument comes with an empty state list here; the drawer icon is hidden only if
        // there are no pages and nothing more to choose, as there is then nowhere to navigate.
        if ( hidden ) {
            LiveResultData          liveResultData          = LiveDataManager.getInstance().getLiveResultData();
            if ( !liveResultData.hasMore() ) {
                hideNavigationDrawerIcon();
            }
        } else {
            showNavigationDrawerIcon();
        }
    }

    @Override protected void setupEmptyView(View emptyView) {
        super.setupEmptyView(emptyView);
        LiveResultData          liveResultData          = LiveDataManager.getInstance().getLiveResultData();
        // A "more" entry in the "#live" section means other competitions can still be added, so
        // the empty view offers the search button.
        List<String>            areas                   = liveResultData.areasForSection("#live");
        boolean                 hasMore                 = areas.contains("more");

        Button                  searchButton            = emptyView.findViewById(R.id.search_button);
        TextView                descriptionView         = emptyView.findViewById(R.id.empty_description);

        if ( hasMore ) {
            searchButton.setOnClickListener( (view) -> {
                SelectMoreLiveCompetitionActivity.show(this);
            });
            searchButton.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the description's space in the layout, while GONE for the button
            // below removes its space.
            descriptionView.setVisibility(View.INVISIBLE);
        } else {
            searchButton.setVisibility(View.GONE);
            descriptionView.setVisibility(View.VISIBLE);
        }
    }

    @Override protected void onPostCreate( Bundle savedInstanceState )
    {
        super.onPostCreate( savedInstanceState );
        // Menu and badges are built from the data already present before the refresh result
        // arrives.
        updateMenu();
        updateBadges();
        // After refresh the empty view follows whether any pages exist, and any error goes through
        // showMessageWhenError.
        doRefresh((error) -> {
            setEmptyVisibility(ListUtils.isEmpty(states));
            showMessageWhenError.onCallback(error);
        });
    }

    /**
     * Always calls the base handler first; pages and drawer are rebuilt only when the areas
     * changed, which keeps the current page and fragments when only scores change.
     */
    @Override
    protected void onUpdateLiveData(LiveResultData liveResultData, boolean userActionRequired)  {
        super.onUpdateLiveData(liveResultData, userActionRequired);

        List<String>                    areas   = new ArrayList<>(liveResultData.getSortedLiveAreas());
        List<LiveState>                 refState = LiveState.createStates(areas);
        // The lists are compared element by element with LiveState equality, so the same areas in
        // the same order count as no change.
        if ( !Objects.equals(refState, states) ) {
            FootballApplication         application = (FootballApplication) getApplicationContext();
            String                      cid         = application.getSelectedArea();
            // The selected area is looked up again because the page it sat on may have moved or
            // gone; if gone, the first page is selected.
            selectedIndex = Math.max( 0, areas.indexOf(cid) );
            updateStates(refState, selectedIndex, showMessageWhenError);
            setEmptyVisibility(ListUtils.isEmpty(states));
            updateMenu();
        }

        // Badges run even when the areas are unchanged, because live game counts can change on
        // their own.
        updateBadges();
    }

    @Override
    public boolean navigationItemSelected(MenuItem item)
    {
        int                 itemId      = item.getItemId();
        // Item ids below the page count are page positions assigned by updateMenu. The call still
        // goes on to the base handler, so it can react as well.
        if ( itemId < states.size() ) {
            setCurrentPage( itemId );
        }

        if ( itemId == MENU_INDEX_MORE ) {
        	SelectMoreLiveCompetitionActivity.show(this);
			return true;
		}

        return super.navigationItemSelected(item);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        FootballApplication             application = ((FootballApplication)getApplicationContext());
        LiveResultData                  liveResultData          = LiveDataManager.getInstance().getLiveResultData();

        // The live competition picker returns the full list of chosen live competitions under
        // RESULT_LIVE_CIDS; a missing list changes nothing.
        if (requestCode == SelectActivity.SELECT_LIVE_COMPETITION_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                switch (requestCode) {
                    case SelectActivity.SELECT_LIVE_COMPETITION_REQUEST:
                        ArrayList<String> liveCids = data.getStringArrayListExtra(SelectLiveCompetitionActivity.RESULT_LIVE_CIDS);
                        if (liveCids != null) {
                            List<String> oldCids = Preferences.getPreferredLiveCompetitions(this);
                            Preferences.setPreferredLiveCompetitions(this, liveCids);
                            List<String> newCids = new ArrayList<>(liveCids);
                            // Keeps only competitions that were not preferred before. Example: old
                            // [a, b] and new [b, c, d] leave [c, d], and c becomes the selected
                            // area.
                            newCids.removeAll(oldCids);
                            if ( newCids.size() > 0 ) {
                            	application.setSelectedArea(newCids.get(0));
							}
                            // Reloading before onUpdateLiveData makes the new preferences produce
                            // a new area list, which then rebuilds the pages and selects the
                            // chosen area.
                            liveResultData.reloadData();
                            onUpdateLiveData(liveResultData, true);
                        }
                        break;
                }
            }
        }

        // The more-competitions picker returns one competition id under RESULT_CID, which is added
        // to the preferences and selected straight away.
        if (requestCode == SelectActivity.SELECT_MORE_LIVE_COMPETITION_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                switch (requestCode) {
                    case SelectActivity.SELECT_MORE_LIVE_COMPETITION_REQUEST:
                        String cid = data.getStringExtra(SelectMoreLiveCompetitionActivity.RESULT_CID);
                        if (cid != null) {
                            Preferences.addPreferredLiveCompetition(this, cid);
                            application.setSelectedArea(cid);
                            liveResultData.reloadData();
                            onUpdateLiveData(liveResultData, true);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Badges start hidden and carry their area as tag; updateMenuBadges reads that tag to find the
     * count to show.
     */
    private TextView createMenuBadge(String area) {
        TextView badge = new TextView(this);
        badge.setGravity(Gravity.CENTER_VERTICAL);
        badge.setTypeface(null, Typeface.BOLD);
        badge.setTextColor(getColor(R.color.colorSecondary));
        badge.setVisibility(View.GONE);
        badge.setTag(area);
        return badge;
    }

    /**
     * Walks only the items inside submenus, which is where updateMenu puts the badges; items
     * without a TextView action view are skipped.
     */
    void updateMenuBadges() {
        NavigationView          view = getNavigationView();
        if ( view != null ) {
            LiveResultData liveResultData    = LiveDataManager.getInstance().getLiveResultData();

            Menu menu = view.getMenu();
            for (int i = 0; i < menu.size(); i++) {
                MenuItem                menuItem  = menu.getItem(i);
                if ( menuItem.hasSubMenu() ) {
                    SubMenu                 subMenu = menuItem.getSubMenu();
                    for (int j = 0; j < subMenu.size(); j++) {
                        MenuItem item = subMenu.getItem(j);
                        View actionView = item.getActionView();
                        if (actionView instanceof TextView) {
                            TextView label = (TextView)actionView;

                            String areaName      = (String)actionView.getTag();
                            List<String> liveGames = liveResultData.liveGameKeysForArea(areaName);
                            int number = liveGames.size();
                            label.setText(Integer.toString(number));
                            // A zero count hides the badge, so areas without live games show no
                            // "0".
                            actionView.setVisibility( number > 0 ? View.VISIBLE : View.GONE );
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the drawer sections from the live data's sorted main sections. Only areas that are
     * pages, "live" and those starting with "cid_", use up an index, so item ids equal page
     * positions. Example: sections [#live: live, more] and [X: cid_1, other] give live=0,
     * more=9999, cid_1=1, and "other" is left out.
     */
    void updateMenu() {
        NavigationView          view = getNavigationView();
        if ( view != null ) {
            Menu                    menu    = view.getMenu();
            // Removing both groups first keeps repeated calls from adding the sections twice.
            menu.removeGroup(MENU_COMPETITIONS);
            menu.removeGroup(MENU_LIVE);

            List<MenuItem>          menuItems   = new ArrayList<>();
            try {
                LiveResultData          liveResultData = LiveDataManager.getInstance().getLiveResultData();
                CompetitionsInfo        competitionsInfo    = CommonDataManager.getInstance().competitionsInfo();
                NamesI18nData           namesI18nData       = CommonDataManager.getInstance().namesI18n();
                I18nData                i18nData            = CommonDataManager.getInstance().i18n();
                CompsI18nData           compsI18nData       = CommonDataManager.getInstance().compsI18n();
                Drawable                placeHolderDrawable = FootballApplication.getApplication().getDefaultCometitionLogo();

                int                     textColor           = UIUtils.getColorForAttribute(this, android.R.attr.textColorSecondary);
                List<String>            sections            = liveResultData.getSortedMainSections();
                if ( sections != null ) {
                    // Counts page-bearing items across all sections; it must advance in the same
                    // order as the areas list behind states.
                    int                     globalIndex = 0;
                    for (int sectionIndex = 0; sectionIndex < sections.size(); sectionIndex++) {
                        String                  section         = sections.get(sectionIndex);
                        boolean                 isLiveSection   = "#live".equals(section);
                        List<String>            areas           = liveResultData.areasForSection(section);

                        // The "#live" section uses the today label, "%youth" a fixed string, other
                        // "%" keys the general translations, then continents and finally areas by
                        // their own name translations.
                        String title;
                        if ( isLiveSection ) {
                            title = getString(R.string.today_label);
                        } else  if (section.equals("%youth")) {
                            title = getString(R.string.youth);
                        } else if (section.startsWith("%")) {
                            title = i18nData.translate(section);
                        } else if (CommonDataManager.getInstance().continentsData().isContinent(section)) {
                            title = namesI18nData.translateContinent(section);
                        } else {
                            title = namesI18nData.translateArea(section);
                        }

                        if ( isLiveSection ) {
                            // The section index sets the submenu order, so sections appear in the
                            // sorted order.
                            SubMenu subMenu = menu.addSubMenu(MENU_LIVE, 0, sectionIndex, title);
                            for (int areaIndex = 0; areaIndex < areas.size(); areaIndex++) {
                                String area = areas.get(areaIndex);

                                boolean isLive = "live".equals(area);
                                boolean isMore = "more".equals(area);

                                if (isLive) {
                                    boolean selected = selectedIndex == globalIndex;

                                    Calendar calendar = Calendar.getInstance();
                                    long timeMilliSeconds = calendar.getTimeInMillis();
                                    // The current date with weekday, shown as the subtitle of the
                                    // matches entry.
                                    String today = DateUtils.formatDateTime(this, timeMilliSeconds, DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_SHOW_WEEKDAY);

                                    MenuItem menuItem = subMenu.add(0, globalIndex, globalIndex, UIUtils.createTitleWithSubTitle(getString(R.string.matches_label), today, textColor));

                                    menuItems.add(menuItem);
                                    globalIndex++;
                                    menuItem.setIcon(getDrawable(R.drawable.ic_action_live));
                                    menuItem.setCheckable(true);
                                    menuItem.setChecked(selected);
                                    menuItem.setActionView(createMenuBadge(area));
                                }
                                // "more" never uses up a page index; taps on it go to the
                                // competition picker through MENU_INDEX_MORE.
                                if (isMore) {
                                    MenuItem menuItem;
                                    // Beside a "live" entry "more" is a plain secondary item; the
                                    // transparent icon only keeps its text aligned.
                                    // appendIfMissing avoids "......" if the label already ends in
                                    // "...".
                                    if (areas.contains("live")) {
                                        menuItem = subMenu.add(0, MENU_INDEX_MORE, globalIndex, UIUtils.createTitleWithColor(StringUtils.appendIfMissing(getString(R.string.more_label), "..."), textColor, 0.8f));
                                        menuItem.setIcon(getDrawable(R.drawable.transparent));
                                        menuItem.setCheckable(false);
                                        menuItem.setActionView(createMenuBadge(area));
                                    } else {
                                        // Without a "live" entry, "more" takes the matches title
                                        // and live icon but still opens the picker, since its id
                                        // is MENU_INDEX_MORE.
                                        Calendar calendar = Calendar.getInstance();
                                        long timeMilliSeconds = calendar.getTimeInMillis();
                                        String today = DateUtils.formatDateTime(this, timeMilliSeconds, DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_SHOW_WEEKDAY);

                                        menuItem = subMenu.add(0, MENU_INDEX_MORE, globalIndex, UIUtils.createTitleWithSubTitle(getString(R.string.matches_label), today, textColor));
                                        menuItem.setIcon(getDrawable(R.drawable.ic_action_live));
                                        menuItem.setActionView(createMenuBadge(area));
                                        menuItem.setCheckable(false);
                                    }
                                    menuItems.add(menuItem);
                                }
                            }
                        } else {
                            SubMenu subMenu = menu.addSubMenu(MENU_COMPETITIONS, 0, sectionIndex, title);

                            for (int areaIndex = 0; areaIndex < areas.size(); areaIndex++) {
                                String area = areas.get(areaIndex);

                                // In other sections only competition ids become pages and drawer
                                // items; any other area is skipped and takes no index.
                                if (area.startsWith("cid_")) {
                                    boolean selected = selectedIndex == globalIndex;

                                    String sid = competitionsInfo.currentSid(area);
                                    String groupName = competitionsInfo.localizedNameForCid(area, namesI18nData, compsI18nData);
                                    String url = competitionsInfo.logoForCompetition(area, sid);
                                    // The subtitle comes from the competition info and the rounds
                                    // the live data has for this competition.
                                    MenuItem menuItem = subMenu.add(0, globalIndex, globalIndex, UIUtils.createTitleWithSubTitle(groupName, competitionsInfo.subTitleForCompetition(area, liveResultData.roundsForArea(area), false, namesI18nData), textColor));
                                    menuItems.add(menuItem);
                                    globalIndex++;

                                    int iconSize = getMenuIconSize();
                                    // With a logo address the icon is loaded at menu icon size
                                    // with the default logo as placeholder; otherwise a generic
                                    // competitions icon is used.
                                    if (url != null) {
                                        ImageLoaderUtils.displayIcon(this, iconSize, iconSize, url, null, placeHolderDrawable, menuItem);
                                    } else {
                                        menuItem.setIcon(getDrawable(R.drawable.ic_action_competitions));
                                    }
                                    menuItem.setCheckable(true);
                                    menuItem.setActionView(createMenuBadge(area));
                                    menuItem.setChecked(selected);
                                }
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                // Any failure while building is logged rather than thrown, so a partly built
                // drawer is kept.
                LogUtils.LOGE(TAG, e.getMessage(), e);
            } finally {
                // Set in finally so menuItems always matches what was actually added, even after a
                // failure.
                this.menuItems  = menuItems;
            }
        }
    }

    @Override
    protected void inflateMenu(NavigationView view) {
        super.inflateMenu(view);
        // The live navigation items come after those from the base menu and are not in the groups
        // that updateMenu removes.
        view.inflateMenu(R.menu.menu_live_navigation);
    }

    private void updateBadges() {
        updateMenuBadges();
        updateTabBadges();
    }

    /**
     * Tab i is paired with states.get(i), so the tabs are expected to follow the order of states.
     */
    private void updateTabBadges() {
        if ( mTabLayout != null ) {
            LiveResultData          liveResultData   = LiveDataManager.getInstance().getLiveResultData();
            for (int i = 0; i < states.size(); i++) {
                TabLayout.Tab           tab             = mTabLayout.getTabAt(i);
                if ( tab != null ) {
                    LiveState               state           = states.get(i);
                    int                     number          = liveResultData.liveGameKeysForArea(state.area).size();
                    // A badge is created only when there are live games; with none, an existing
                    // badge is cleared and hidden, and no new one is made.
                    if ( number > 0 ) {
                        BadgeDrawable           badge           = tab.getOrCreateBadge();
                        badge.setBadgeTextColor( getColor(R.color.colorOnSecondary) );
                        badge.setBackgroundColor( getColor(R.color.colorSecondary) );
                        badge.setVisible(true);
                        badge.setNumber(number);
                    } else {
                        BadgeDrawable           badge           = tab.getBadge();
                        if ( badge != null ) {
                            badge.clearNumber();
                            badge.setVisible(false);
                        }
                    }
                }
            }

            // A single page needs no tab strip, so the tabs show only from two pages up.
            mTabLayout.setVisibility( states.size() > 1 ? View.VISIBLE : View.GONE );
        }
    }

    /**
     * Saving the area as the selected area lets onCreate and onUpdateLiveData come back to this
     * page. The check marks follow the page because drawer item ids equal positions.
     */
    @Override
    protected void onPageSelected(int position) {
        super.onPageSelected(position);

        LiveState               state                   = selectedState();
        if ( state != null ) {
            ((FootballApplication)getApplicationContext()).setSelectedArea(state.area);
            if ( menuItems != null ) {
                for (int i = 0; i < menuItems.size() ; i++) {
                    MenuItem item = menuItems.get(i);
                    item.setChecked(item.getItemId() == position);
                }
            }
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_live, menu);
        // Kept for getRefreshItem so the base class can reach the refresh action.
        refreshItem         = menu.findItem(R.id.refresh);
        FootballApplication application = FootballApplication.getApplication();
        MenuItem item = menu.findItem(R.id.action_filter);
        if ( item != null ) {
            // The filter action is shown only when the include_live resource is true.
            item.setVisible(application.getResources().getBoolean(R.bool.include_live));
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override protected MenuItem getRefreshItem()
    {
        return refreshItem;
    }

    /**
     * Always returns true, so items not matched here are consumed and never reach the base
     * handler.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == R.id.refresh) {
            onRefresh(true, showMessageWhenError);
        } else if (itemId == android.R.id.home) {
            super.onBackPressed();
        } else if (itemId == R.id.action_filter) {
            SelectLiveCompetitionActivity.show(this);
        }

        return true;
    }

    @Override
    protected SchemaRecycleFragment createFragment(LiveState state) {
        // Each page fragment gets only the state's page index, wrapped in an ActivityState.
        return SchemaRecycleFragment.newInstance(new StandardActivity.ActivityState<>(state.pageIndex()));
    }

}
