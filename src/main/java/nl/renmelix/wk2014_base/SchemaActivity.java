/*
 * Displays the match schedule of one competition season as a pager with one page per round, and
 * keeps it in step with the data layer. fetchSeason loads the season's SchemaData through
 * SchemaDataManager and turns it into SchemaState pages. It then rebuilds the navigation drawer,
 * which holds a seasons group and a rounds group that the header banner toggles between, and the
 * statistics/standings button bar. The fetch and the update handlers call updateStates before
 * updateMenu and updateButtonBarHeader, because both of those read the page that selectedState()
 * now returns. Two local broadcasts, registered only while resumed, and background live-data
 * updates refresh the pages or switch to the competition's current season.
 */
package nl.renmelix.wk2014_base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import nl.renmelix.activity.StandardActivity;
import nl.renmelix.activity.StandardFragmentViewPagerActivity;
import nl.renmelix.adapters.AbstractRecycleAdapter;
import nl.renmelix.adapters.SheetRecycleAdapter;
import nl.renmelix.data.CommonDataManager;
import nl.renmelix.data.CompetitionsInfo;
import nl.renmelix.data.CompsI18nData;
import nl.renmelix.data.I18nData;
import nl.renmelix.data.LiveResultData;
import nl.renmelix.data.NamesI18nData;
import nl.renmelix.data.RoundsI18nData;
import nl.renmelix.data.SchemaData;
import nl.renmelix.data.SchemaDataManager;
import nl.renmelix.fragment.SchemaRecycleFragment;
import nl.renmelix.state.SchemaState;
import nl.renmelix.utils.Callback;
import nl.renmelix.utils.ImageLoaderUtils;
import nl.renmelix.utils.ListUtils;
import nl.renmelix.utils.LogUtils;
import nl.renmelix.utils.UIUtils;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Shows the match schedule of the selected competition season, one page per round,
 * with the seasons and rounds listed in the navigation drawer.
 */
public class SchemaActivity
        extends StandardFragmentViewPagerActivity<SchemaState,SchemaRecycleFragment>
  {
    @SuppressWarnings("unused")
    private static final String TAG = LogUtils.makeLogTag(SchemaActivity.class);

    /**
     * Static list of country codes; nothing shown in this class reads it.
     */
    private static String[] SCREENGRAB_LANGUAGES = new String[] {
        "NL",
        "DE",
        "FR",
        "IT",
        "GB",
        "ES",
        "SE",
        "DK",
        "PT",
        "US",
        "AU",
        "CA",
        "BR"
        };


    private SchemaBanner banner;
    /**
     * Menu group id of the season items; it is also passed as their sort order, so season items
     * sort before the round items of group 2.
     */
    private static int MENU_SEASONS = 1;
    private static int MENU_ROUNDS = 2;
    /**
     * First item id of the round entries: the round at position i gets id 1000 + i. Season items
     * use ids 0..n-1, so navigationItemSelected tells the two groups apart by comparing an id
     * against this value.
     */
    private static int MENU_ROUNDS_START_INDEX = 1000;
    /**
     * Round keys in the order their drawer items were added, so index (itemId - 1000) gives back
     * the round key. updateMenu clears and refills it on each rebuild.
     */
    private List<String> roundMenu;

    /**
     * Behavior of the persistent bottom sheet in the layout; showBottomSheetDialog collapses it
     * before opening the statistics dialog.
     */
    BottomSheetBehavior behavior;

    protected ViewGroup buttonBar;
    private TextView statisticsButton;
    private TextView standingsButton;
    /**
     * Open statistics dialog, or null; its dismiss listener clears this field.
     */
    private BottomSheetDialog mBottomSheetDialog;

    /**
     * True from the start of fetchSeason until its callback applies the result; while set,
     * onUpdateSchemaData ignores broadcasts.
     */
    private boolean fetching;
    /**
     * Whether the drawer shows the seasons group (true) or the rounds group (false). It drives
     * both the group visibility and the banner's up/down arrow.
     */
    private boolean menuSeasonsOpen;

    @Override
    protected int getBottomMenuItem()
      {
        return R.id.action_competitions;
      }

    public static void show(Context context)
      {
        context.startActivity(newIntent(context));
      }

    public static Intent newIntent(Context context)
      {
        return new Intent(context,SchemaActivity.class);
      }



    @Override
    protected void setContentLayout()
      {
        setContentView(R.layout.activity_main_schema);
      }

    @Override
    protected void readBundle(Bundle bundle)
      {
        super.readBundle(bundle);
      }


    /**
     * The button views must be looked up before createStatisticsMenu and createStandingsMenu,
     * because those attach click listeners to the fields. The empty-message resources set here are
     * used when a fetch leaves no pages.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
      {
        super.onCreate(savedInstanceState);
        this.emptyTitleResId = R.string.empty_message_matches;
        this.emptyDescriptionResId = R.string.empty_message_matches_detail;
        buttonBar = findViewById(R.id.button_bar);
        statisticsButton  = findViewById(R.id.statistics_button);
        standingsButton = findViewById(R.id.standings_button);
        createStatisticsMenu();
        createStandingsMenu();
        CoordinatorLayout coordinatorLayout = findViewById(R.id.main_content);
        View bottomSheet = coordinatorLayout.findViewById(R.id.bottom_sheet);
        behavior = BottomSheetBehavior.from(bottomSheet);
        handleDynamicLink(getIntent());
      }

    @Override
    protected void onPoolInvitation(String url)
      {
        super.onPoolInvitation(url);
        // After the base handling, a pool invitation link opens WelcomeActivity with the same url.
        startActivity(WelcomeActivity.newIntent(this,url));
      }

    /**
     * Receivers are registered here and removed in onPause, so broadcasts only touch the UI while
     * the activity is in the foreground.
     */
    @Override
    protected void onResume()
      {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(onUpdateSchemaData, new IntentFilter(
                "ON_UPDATE_SCHEMADATA"));
        LocalBroadcastManager.getInstance(this).registerReceiver(onUpdateCompetitionFromCompsInfo, new IntentFilter(
                "ON_UPDATE_COMP_FROM_COMPS_INFO"));

      }

    @Override
    protected void onPause()
      {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.onUpdateSchemaData);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.onUpdateCompetitionFromCompsInfo);
      }

    /**
     * The first load uses the competition and season stored in the application. If either is null,
     * fetchSeason returns at once and the pages stay empty.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
      {
        super.onPostCreate(savedInstanceState);
        FootballApplication app = (FootballApplication) getApplicationContext();
        fetchSeason(app.getSelectedCompetition(), app.getSelectedSeason(), showMessageWhenError);

      }

    /**
     * Switches to another competition or season. The application's selection is stored only when
     * the fetch succeeds, so a failed switch keeps the previous choice for the next launch. The
     * caller's callback always receives the fetch result.
     */
    protected void changeCompetition(final String cid, final String sid, final Callback<Throwable> callback)
      {
        fetchSeason(cid, sid, throwable -> {
            if(throwable == null)
                {
                    FootballApplication.getApplication().setSelectedCompetition(cid, sid);
                }
            callback.onCallback(throwable);
        });
      }

    /**
     * Loads the schema of season sid and replaces the pages, drawer and button bar with it. If cid
     * or sid is null, nothing is loaded and callback is never called. The competition is added to
     * the preferred list even when the fetch fails. Results that arrive after the activity is no
     * longer active are not applied, but the callback still runs.
     */
    protected void fetchSeason(final String cid, final String sid, final Callback<Throwable> callback)
      {
        if ((cid == null) || (sid == null))
          {
            return;
          }
        SchemaDataManager dataManager = SchemaDataManager.getInstance();
        startLoading(true);
        // This flag holds off onUpdateSchemaData until the fetch finishes. It is cleared in the
        // callback, also when applying the result throws.
        this.fetching = true;
        dataManager.fetchSchemas(Collections.singletonList(sid), (throwable, objects) ->
          {
            stopLoading(true);
            try
              {
                Preferences.addPreferredCompetition(SchemaActivity.this,cid);
                if (isActive())
                  {
                    if (throwable == null)
                      {
                        // The manager returns an array of results for the requested sids; only the
                        // first element is used, since one sid was requested.
                        SchemaData schemaData = ArrayUtils.isEmpty(objects) ? null : (SchemaData) objects[0];
                        if (schemaData != null)
                          {
                            List<SchemaState> states = SchemaState.createStates(schemaData, null);
                            // The selected page index comes from the round that createStates
                            // marked as selected, for example the current round. An empty state
                            // list falls back to page 0.
                            updateStates(states, states.isEmpty() ? 0 : SchemaState.selectedIndex(schemaData,states.get(0).selectedRound), callback);
                            // A fresh season always opens the drawer on the rounds group.
                            // updateMenu must run after updateStates, because it reads the new
                            // selectedState().
                            menuSeasonsOpen = false;
                            updateMenu(schemaData);
                            updateButtonBarHeader(schemaData);
                          }
                      }
                    else
                      {
                        LogUtils.LOGE(TAG, throwable.getMessage(), throwable);
                      }
                  }
                this.fetching = false;
                // The empty message is shown when no pages exist after the fetch, which covers a
                // failed fetch, a null schema and an inactive activity.
                setEmptyVisibility(ListUtils.isEmpty(this.states));
                callback.onCallback(throwable);
              }
            catch(Exception e)
              {
                this.fetching = false;
                callback.onCallback(e);
              }
          });
      }

    /**
     * When no pages are loaded yet, the season is fetched instead of a base refresh. If that fetch
     * fails, the application's live refresh is run with the caller's callback; otherwise the
     * callback gets null. When pages exist, the base refresh runs.
     */
    @Override
    public void doRefresh(Callback<Throwable> callback)
      {
        FootballApplication application = (FootballApplication) getApplication();
        if (this.states == null)
          {
            fetchSeason(application.getSelectedCompetition(), application.getSelectedSeason(), throwable -> {
                if(throwable != null)
                    {
                        application.refreshLive(false, callback);
                    }
                else
                    {
                        callback.onCallback(throwable);
                    }
            });
          }
        else
          {
            super.doRefresh(callback);
          }
      }



    /**
     * Only background live updates change the pages. When the competition's current season differs
     * from the shown one, the new season is fetched. Otherwise the pages are rebuilt from the
     * cached schema and compared with the shown ones.
     */
    @Override
    protected void onUpdateLiveData(LiveResultData liveResultData, boolean fromBackground)
      {
        super.onUpdateLiveData(liveResultData, fromBackground);
        if (fromBackground)
          {
            SchemaState state = selectedState();
            if (state == null)
                {
                    return;
                }
            String cid = state.cid;
            String sid = state.sid;
            String newSid = CommonDataManager.getInstance().competitionsInfo().currentSid(cid);
            if (!Objects.equals(sid, newSid))
              {
                fetchSeason(cid, newSid, showMessageWhenError);
              }
            else
              {
                SchemaData schemaData = SchemaDataManager.getInstance().getSchemaForSid(sid);
                if (schemaData == null)
                    {
                        return;
                    }
                List<SchemaState> states = SchemaState.createStates(schemaData, null);
                int idx = states.isEmpty() ? 0 : SchemaState.selectedIndex(schemaData,states.get(0).selectedRound);
                // A change in either the page list or the selected index counts as an update. If
                // the newly selected round is the one already shown, only the pager moves to idx.
                // Any other case replaces the pages and rebuilds the drawer and button bar.
                if (!Objects.equals(states,this.states) || (idx != this.selectedIndex))
                  {
                    String currentKey = state.selectedRound;
                    String key = states.isEmpty() ? null : states.get(0).selectedRound;
                    if ((currentKey != null) && Objects.equals(currentKey,key))
                      {
                        setCurrentPage(idx);
                      }
                    else
                      {
                        updateStates(states, idx, showMessageWhenError);
                        updateMenu(schemaData);
                        updateButtonBarHeader(schemaData);
                      }
                  }
              }
          }
      }


    @Override
    protected SchemaRecycleFragment createFragment(SchemaState state)
      {
        // Each page fragment gets only its page index; it presumably fetches its SchemaState from
        // the activity by that index.
        SchemaRecycleFragment f = SchemaRecycleFragment.newInstance(new StandardActivity.ActivityState<>(state.pageIndex()));
        f.setScrollDeltaWeeks(1);
        return f;
      }


    /**
     * Handles drawer clicks for this screen's dynamic items. Round ids (1000 and up) map through
     * roundMenu. For example, id 1003 gives roundMenu.get(3). Lower ids below the season count
     * index the sorted sids list. Any other item, or no selected page, goes to the base class.
     */
    @Override
    public boolean navigationItemSelected(MenuItem menuItem)
      {
        SchemaState state = selectedState();
        if (state == null)
            {
                return super.navigationItemSelected(menuItem);
            }
        String cid = state.cid;
        String sid = state.sid;
        String round = state.selectedRound;
        if (sid != null)
          {
            int id = menuItem.getItemId();
            if (id >= MENU_ROUNDS_START_INDEX)
              {
                String roundKey = null;
                int idx = id - MENU_ROUNDS_START_INDEX;
                if ((this.roundMenu != null) && (idx < this.roundMenu.size()))
                  {
                    roundKey = this.roundMenu.get(idx);
                  }
                if (roundKey != null)
                  {
                    // Picking the round already shown does nothing but still consumes the click.
                    // Another round re-fetches the season schema and rebuilds the pages with that
                    // round selected. The drawer and button bar are not rebuilt on this path.
                    if (!roundKey.equals(round))
                      {
                        SchemaDataManager dataManager = SchemaDataManager.getInstance();
                        startLoading(true);
                        String selectedKey = roundKey;
                        dataManager.fetchSchemas(Collections.singletonList(sid), (throwable, objects) ->
                          {
                            stopLoading(true);
                            SchemaData schemaData = ArrayUtils.isEmpty(objects) ? null : (SchemaData) objects[0];
                            if (schemaData != null)
                              {
                                updateStates(SchemaState.createStates(schemaData,selectedKey),SchemaState.selectedIndex(schemaData,selectedKey), showMessageWhenError);
                              }
                          });

                    }
                    return true;
                  }
              }
            else if (id < CommonDataManager.getInstance().competitionsInfo().sortedSidsForCid(cid, true).size())
              {
                String newSid = CommonDataManager.getInstance().competitionsInfo().sortedSidsForCid(cid, true).get(id);
                if ((cid != null) && (newSid != null))
                  {
                    changeCompetition(cid, newSid, showMessageWhenError);
                    return true;
                  }
             }
          }


        return super.navigationItemSelected(menuItem);
      }

    /**
     * Reuses the existing list so that roundMenu is never null once a menu has been built.
     */
    void clearMenuMap()
      {
        if (this.roundMenu == null)
          {
            this.roundMenu = new ArrayList<>();
          }
        else
          {
            this.roundMenu.clear();
          }
      }

    /**
     * Rebuilds the drawer for the current page's competition. It updates the banner, removes both
     * dynamic groups, adds one checkable item per season and one per round, and then shows one of
     * the two groups. Nothing happens when no page is selected or schemaData is null. The
     * navigation view may be missing, in which case only the banner is updated.
     */
    protected void updateMenu(SchemaData schemaData)
      {
        SchemaState state = selectedState();
        if ((state == null) || (schemaData == null))
            {
                return;
            }
        String cid = state.cid;
        if (banner != null)
          {
            banner.update(state);
            setSeasonsVisible(banner,menuSeasonsOpen);
          }
        NavigationView navigationView = getNavigationView();
        if (navigationView != null)
          {
            RoundsI18nData roundsIi8n = CommonDataManager.getInstance().roundsI18n();
            NamesI18nData namesI18n = CommonDataManager.getInstance().namesI18n();
            CompetitionsInfo info = CommonDataManager.getInstance().competitionsInfo();
            Drawable defaultLogo = FootballApplication.getApplication().getDefaultCometitionLogo();
            int color = UIUtils.getColorForAttribute(this, android.R.attr.textColorSecondary);
            Menu menu = navigationView.getMenu();
            menu.removeGroup(MENU_SEASONS);
            menu.removeGroup(MENU_ROUNDS);
            clearMenuMap();
            // Locations are collected first so that subtitles can be decided across all seasons. A
            // missing location is stored as "" so that the list stays aligned with sids.
            List<String> sids = info.sortedSidsForCid(cid, true);
            List<String> locations = new ArrayList<>(sids.size());
            MenuItem item;
            String area;
            for (int i = 0; i < sids.size(); i++)
              {
                area = getSeasonLocation(info.seasonInfo(cid, sids.get(i)));
                locations.add(area != null ? area : "");
              }
            // Season subtitles only show when the seasons are held in different areas
            boolean allEqualMenu = false;
            if (locations.isEmpty()
                    || (Collections.frequency(locations,locations.get(0)) == locations.size()))
              {
                allEqualMenu = true;
              }
            for (int i = 0; i < sids.size(); i++)
                {
                String thisSid = sids.get(i);
                String iconUrl = info.logoForCompetition(cid, thisSid);
                String title = (String) info.seasonInfo(cid, thisSid).get("year");
                CharSequence itemTitle = title;
                area = locations.get(i);
                area = StringUtils.trimToNull(area);
                if (!allEqualMenu)
                {
                    itemTitle = UIUtils.createTitleWithSubTitle(title, namesI18n.translateArea(area), color);
                }
                // The item id is the season's position in sids, which is what
                // navigationItemSelected and onSeasonsClicked rely on.
                item = menu.add(MENU_SEASONS, i, MENU_SEASONS, itemTitle);
                item.setTitleCondensed(itemTitle);
                item.setCheckable(true);
                int size = getMenuIconSize();
                if (allEqualMenu)
                  {
                    item.setIcon(null);
                  }
                else
                  {
                    if (iconUrl != null)
                      {
                        ImageLoaderUtils.displayIcon(this, size, size, iconUrl, null, defaultLogo, item);
                      }
                    else
                      {
                        item.setIcon(getDrawable(R.drawable.ic_action_competitions));
                      }
                  }
              }
            List<String> roundKeys = schemaData.sortedRoundKeys();

            String title;
            if (roundKeys.size() > 0)
              {
                for (int i = 0; i < roundKeys.size(); i++)
                  {
                    String roundKey = roundKeys.get(i);
                    title = roundsIi8n.localizedRoundName(roundKey);
                    // The id 1000 + i and the roundMenu entry added below are kept at the same
                    // position, so the click handler can map the id back to the key.
                    item = menu.add(MENU_ROUNDS, MENU_ROUNDS_START_INDEX + i, MENU_ROUNDS, title);
                    item.setTitleCondensed(title);
                    item.setCheckable(true);
                    item.setChecked(roundKey.equals(state.selectedRound));
                    this.roundMenu.add(roundKey);
                  }
              }
            menu.setGroupVisible(MENU_SEASONS, this.menuSeasonsOpen);
            menu.setGroupVisible(MENU_ROUNDS, !this.menuSeasonsOpen);
          }
      }


    /**
     * Toggles the drawer between the season and round groups and flips the banner arrow. It then
     * checks the item of the shown season or round in the group that is now visible. With no
     * selected page, the flag is reset to the rounds view instead.
     */
    void onSeasonsClicked(SchemaBanner banner)
      {
        SchemaState state = selectedState();
        int j;
        if (state != null)
          {
            this.menuSeasonsOpen = (!this.menuSeasonsOpen);
            NavigationView navigationView = getNavigationView();
            if (navigationView == null)
                {
                    return;
                }
            Menu menu = navigationView.getMenu();
            setSeasonsVisible(banner, this.menuSeasonsOpen);
            menu.setGroupVisible(MENU_SEASONS, this.menuSeasonsOpen);
            menu.setGroupVisible(MENU_ROUNDS, !this.menuSeasonsOpen);
            if (this.menuSeasonsOpen)
              {
                List<String> sids = CommonDataManager.getInstance().competitionsInfo().sortedSidsForCid(state.cid, true);
                j = sids.indexOf(state.sid);
                if (j >= 0)
                  {
                    MenuItem item = menu.findItem(j);
                    if (item != null)
                        {
                            item.setChecked(true);
                        }
                  }
              }
            else
              {
                String roundKey = state.selectedRound;
                if (roundKey != null)
                  {
                    j = this.roundMenu.indexOf(roundKey);
                    if (j >= 0)
                      {
                        MenuItem item = menu.findItem(MENU_ROUNDS_START_INDEX + j);
                        if (item != null)
                            {
                                item.setChecked(true);
                            }
                      }
                  }
              }
          }
        else
          {
            this.menuSeasonsOpen = false;
          }
      }

    /**
     * An up arrow means the season list is open; a down arrow means the round list is shown.
     */
    void setSeasonsVisible(SchemaBanner banner, boolean visible)
      {
        if (banner != null)
          {
            if (visible)
              {
                banner.seasonsButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_action_drop_up));
              }
            else
              {
                banner.seasonsButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_action_drop_down));
              }
          }
      }

    /**
     * Prefers the "finals_area" entry of the season map and falls back to "area", so a season with
     * a separate finals location shows that location.
     */
    static String getSeasonLocation(Map seasonInfo)
      {
        String location = (String) seasonInfo.get("finals_area");
        return location == null ? (String) seasonInfo.get("area") : location;
      }

    /**
     * The header view is inflated before the menu resource, and the banner wraps it. Tapping the
     * seasons row toggles the two drawer groups.
     */
    @Override
    protected void inflateMenu(NavigationView navigationView)
    {
      super.inflateMenu(navigationView);
      View view = navigationView.inflateHeaderView(R.layout.navigation_header_schema);
      this.banner = new SchemaBanner(view);
      this.banner.seasonsView.setOnClickListener(view1 -> onSeasonsClicked(SchemaActivity.this.banner));
      navigationView.inflateMenu(R.menu.menu_schema_navigation);
    }

    /**
     * The favorite is stored per competition id in the notification preferences, not per season.
     * With no selected page, nothing changes.
     */
    @Override
    protected void toggleCurrentAsFavorite()
      {
        SchemaState state = selectedState();
        if ((state != null))
            {
                if (isFavorite())
                    {
                        Preferences.removeNotificationCid(this, state.cid);
                    }
                else
                    {
                        Preferences.addNotificationCid(this, state.cid);
                    }
            }
      }

    @Override
    protected boolean isFavorite()
      {
        SchemaState state = selectedState();
        return (state != null) && (Preferences.containsNotificationCid(this, state.cid));
      }

    protected void updateButtonBarHeader(SchemaData schemaData)
      {
        SchemaState state = selectedState();
        if (state == null)
            {
                return;
            }
        CompetitionsInfo compInfo = CommonDataManager.getInstance().competitionsInfo();
        String cid = state.cid;
        String sid = state.sid;
        String selectedRound = state.selectedRound;

        boolean showStatisticsButton = compInfo.hasStats(cid, sid) && (selectedRound != null);
        boolean showStandingsButton = compInfo.hasTable(cid, sid) && (selectedRound != null);
        if ((schemaData != null) && (selectedRound != null))
          {
            Boolean tableFlag = (Boolean)schemaData.round(selectedRound).get("table");
            showStandingsButton = (showStandingsButton) || ((tableFlag != null) && (tableFlag.booleanValue()));
          }
        this.statisticsButton.setVisibility(showStatisticsButton ? View.VISIBLE : View.GONE);
        this.standingsButton.setVisibility(showStandingsButton ? View.VISIBLE : View.GONE);
        this.buttonBar.setVisibility((showStatisticsButton) || (showStandingsButton) ? View.VISIBLE : View.GONE);
      }

    /**
     * Qualification competitions and the no-page state offer no favorite toggle.
     */
    @Override
    protected boolean hasFavorite()
      {
        SchemaState state = selectedState();
        if (state != null)
          {
            return (!CommonDataManager.getInstance().competitionsInfo().isQualification(state.cid));
          }
        return false;
      }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
      int id = item.getItemId();
      // Refresh reloads with error messages shown; search opens the competition picker, whose
      // result arrives in onActivityResult.
      if (id == R.id.refresh)
        {
          onRefresh(true,showMessageWhenError);
          return true;
        }
      if (id == R.id.search)
        {
          SelectCompetitionActivity.show(this);
          return true;
        }
      return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
      {
        super.onActivityResult(requestCode, resultCode, data);
        // The competition is only switched when a different one was picked. Picking the same
        // competition with another season does nothing here.
        if ((requestCode == SelectActivity.SELECT_COMPETITION_REQUEST) && (resultCode == RESULT_OK))
          {
            String cid = data.getStringExtra("cid");
            String sid = data.getStringExtra("sid");
            if (cid != null)
                {
                    SchemaState state = selectedState();
                    if ((state == null) || (!cid.equals(state.cid)))
                      {
                        // A null sid from the picker makes fetchSeason return at once, so nothing
                        // changes and the selection is not stored.
                        changeCompetition(cid, sid, showMessageWhenError);
                      }
                }
          }
      }
    /**
     * Opens the standings for the competition, season and round of the page shown when the button
     * is tapped.
     */
    public void createStandingsMenu()
      {
        this.standingsButton.setOnClickListener(view ->
          {
            SchemaState state = selectedState();
            if (state == null)
                {
                    return;
                }
            StandingsActivity.show(SchemaActivity.this,state.cid, state.sid, state.selectedRound);
          });
      }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
      MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(R.menu.menu_main_search, menu);
      return super.onCreateOptionsMenu(menu);
    }

    /**
     * The order of these five entries defines the sheet positions: 0–3 are statistics kinds that
     * are passed on as the position, and 4 opens the teams list.
     */
    public void createStatisticsMenu()
      {
        List<SheetRecycleAdapter.SheetItemDataProvider> statisticsProviders = new ArrayList<>();
        I18nData i18n = CommonDataManager.getInstance().i18n();
        statisticsProviders.add(new SheetRecycleAdapter.SheetItemDataProvider(R.drawable.topscorer,i18n.translateKey("topscorer")));
        statisticsProviders.add(new SheetRecycleAdapter.SheetItemDataProvider(R.drawable.assist,i18n.translateKey("assists")));
        statisticsProviders.add(new SheetRecycleAdapter.SheetItemDataProvider(R.drawable.ic_card_yellow,i18n.translateKey("yellows")));
        statisticsProviders.add(new SheetRecycleAdapter.SheetItemDataProvider(R.drawable.ic_card_red,i18n.translateKey("reds")));
        statisticsProviders.add(new SheetRecycleAdapter.SheetItemDataProvider(R.drawable.ic_action_teams,getString(R.string.teams_menu_label)));
        // The providers are built once with the i18n data available at creation, and the same list
        // is reused for each dialog.
        this.statisticsButton.setOnClickListener(view -> showBottomSheetDialog(statisticsProviders));
      }

    /**
     * Builds a new dialog on each tap, listing the providers in a RecyclerView. The page selected
     * when the dialog opens is captured, so a pick always refers to that competition and season
     * even if the pager moves.
     */
    private void showBottomSheetDialog(List<SheetRecycleAdapter.SheetItemDataProvider> providers)
    {
      SchemaState selectedState = selectedState();
      if (selectedState == null)
          {
              return;
          }
      if (behavior.getState() == BottomSheetBehavior.STATE_EXPANDED)
          {
              behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
          }
      this.mBottomSheetDialog = new BottomSheetDialog(this);
      View view = getLayoutInflater().inflate(R.layout.statistics_sheet, null);
      RecyclerView list = view.findViewById(android.R.id.list);
      list.setHasFixedSize(true);
      list.setLayoutManager(new LinearLayoutManager(this));
      SheetRecycleAdapter adapter = new SheetRecycleAdapter();
      adapter.setItems(providers);
      adapter.setOnItemSelectedListener((AbstractRecycleAdapter.OnItemSelectedListener<SheetRecycleAdapter>) (abstractRecycleAdapter, v, holder, positon) -> {
        if (SchemaActivity.this.mBottomSheetDialog != null)
          {
            SchemaActivity.this.mBottomSheetDialog.dismiss();
          }
        String sid = selectedState.sid;
        String cid = selectedState.cid;
         // the first four items are statistics pages, the last one opens the teams
         if (positon < 4)
           {
             StatisticsActivity.show(SchemaActivity.this,cid, sid, positon);
           }
         else
           {
             TeamsActivity.show(SchemaActivity.this,cid, sid);
           }

      });
      list.setAdapter(adapter);
      this.mBottomSheetDialog.setContentView(view);
      this.mBottomSheetDialog.show();
      // Clearing the field on dismiss ensures the selection handler only dismisses a dialog that
      // is still open.
      this.mBottomSheetDialog.setOnDismissListener(dialog -> mBottomSheetDialog = null);
    }

    /**
     * Holds the drawer header views and fills them from the competition info for one page:
     * localized competition name, season year, translated location and logo.
     */
    static class SchemaBanner
      {
        TextView titleTextView;
        TextView detailTextView;
        ImageView imageView;
        TextView detailSeason;
        ImageView seasonsButton;
        ViewGroup seasonsView;

        SchemaBanner(View view)
          {
            this.titleTextView = view.findViewById(R.id.label);
            this.detailTextView = view.findViewById(R.id.detail_label);
            this.imageView = view.findViewById(R.id.image);
            this.detailSeason = view.findViewById(R.id.detail_season);
            this.seasonsButton = view.findViewById(R.id.seasons_button);
            this.seasonsView = view.findViewById(R.id.seasons_view);
          }

        static String getYear(Map src)
          {
            return (String) src.get("year");
          }

        /**
         * A season without a logo gets a transparent image, so a logo from a previously shown
         * competition is not left visible.
         */
        void update(SchemaState state)
          {
            String cid = state.cid;
            String sid = state.sid;
            NamesI18nData namesI18nData = CommonDataManager.getInstance().namesI18n();
            CompsI18nData compsI18nData = CommonDataManager.getInstance().compsI18n();
            CompetitionsInfo info = CommonDataManager.getInstance().competitionsInfo();
            Map seasonInfo = info.seasonInfo(cid,sid);
            String imageUrl = info.logoForCompetition(cid,sid);
            this.titleTextView.setText(CommonDataManager.getInstance().competitionsInfo().localizedNameForCid(cid, namesI18nData, compsI18nData));
            this.detailSeason.setText(getYear(seasonInfo));
            this.detailTextView.setText(namesI18nData.translateArea(SchemaActivity.getSeasonLocation(seasonInfo)));
            if (imageUrl != null)
              {
                ImageLoaderUtils.displayImage(imageUrl,this.imageView,null);
              }
            else
              {
                this.imageView.setImageResource(android.R.color.transparent);
              }
          }
      }
    /**
     * When the competitions info is updated and names a different current season for the shown
     * competition, that season is fetched. Broadcasts for the same season are ignored.
     */
    private BroadcastReceiver onUpdateCompetitionFromCompsInfo = new BroadcastReceiver()
      {
        @Override
        public void onReceive(Context context, Intent intent)
          {
            SchemaState state = selectedState();
            if (state != null)
              {
                String cid = state.cid;
                String sid = state.sid;
                String newSid = CommonDataManager.getInstance().competitionsInfo().currentSid(cid);
                if (!Objects.equals(sid,newSid))
                  {
                    fetchSeason(cid,newSid,showMessageWhenError);
                  }
              }
          }
      };

    /**
     * Applies a schema update broadcast for the shown season while no fetch is running. Pages are
     * rebuilt with the user's selected round kept, and the pager, drawer and button bar are
     * replaced only when the rebuilt pages differ. Broadcasts for other sids, or for a schema not
     * in the cache, are ignored.
     */
    private final BroadcastReceiver onUpdateSchemaData = new BroadcastReceiver()
      {
        @Override
        public void onReceive(Context context, Intent intent)
          {
            if (fetching)
                {
                    return;
                }
            String sid = intent.getStringExtra("sid");
            SchemaState state = selectedState();
            if ((state == null) || (!Objects.equals(state.sid,sid)))
                {
                    return;
                }
            SchemaData schemaData = SchemaDataManager.getInstance().getSchemaForSid(sid);
            if (schemaData == null)
                {
                    return;
                }
            List<SchemaState> states = SchemaState.createStates(schemaData,state.selectedRound);
            if (!Objects.equals(states,SchemaActivity.this.states))
              {
                int idx = states.isEmpty() ? 0 : SchemaState.selectedIndex(schemaData,states.get(0).selectedRound);
                updateStates(states, idx, showMessageWhenError);
                updateMenu(schemaData);
                updateButtonBarHeader(schemaData);
              }
          }
      };

  }
