/*
 * Renders the match-detail screen as one RecyclerView list: each ItemDataProvider's integer type
 * picks a layout and view holder in onCreateViewHolder, and bind fills that holder from the
 * matching provider subclass. Some rows (the main score block, penalties and collapsible sections)
 * hold their own RecyclerView driven by a nested MatchDetailRecycleAdapter, which shares this
 * adapter's context and fragment. The fragment, when it is a MatchDetailRecycleFragment, is the
 * one shared store for which sections are expanded and which team's lineup the field shows, so the
 * state survives rebinding and recycling. The field view flips between home and away lineups with
 * animators, and the standings section loads its group tables over the network only when it is
 * expanded.
 */
package nl.renmelix.adapters;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.transition.ChangeBounds;
import android.transition.Fade;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import nl.renmelix.data.CommonDataManager;
import nl.renmelix.data.CompetitionsInfo;
import nl.renmelix.data.DataManager;
import nl.renmelix.data.TeamsInfo;
import nl.renmelix.decorators.SimpleItemDecoration;
import nl.renmelix.fragment.MatchDetailRecycleFragment;
import nl.renmelix.fragment.MatchDetailRecycleFragment.Side;
import nl.renmelix.fragment.StandingsGroupRecycleFragment;
import nl.renmelix.state.GroupState;
import nl.renmelix.utils.ImageLoaderUtils;
import nl.renmelix.utils.LogUtils;
import nl.renmelix.utils.UIUtils;
import nl.renmelix.wk2014_base.CommentaryActivity;
import nl.renmelix.wk2014_base.PlayerDetailActivity;
import nl.renmelix.wk2014_base.PlayersActivity;
import nl.renmelix.wk2014_base.R;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class MatchDetailRecycleAdapter
	extends AbstractRecycleAdapter<ItemDataProvider, AbstractRecycleAdapter.ViewHolder> {

	/**
	 * Length in milliseconds of the team-button alpha fade; the two halves of the field flip run
	 * 300 ms each, so together they match this 600 ms fade.
	 */
	private static final int ANIMATION_DURATION = 600;
	/**
	 * Column keys inside one lineup row: PlayerRowViewHolder looks each of its five slots up by
	 * these keys in the row's position-to-player map.
	 */
	private static final String POSITION_C = "C";
	private static final String POSITION_CL = "CL";
	private static final String POSITION_CR = "CR";
	private static final String POSITION_L = "L";
	private static final String POSITION_R = "R";
	/**
	 * Row keys into a team's lineup map (row key to position map). The values are compared by
	 * reference in PlayerRowViewHolder, so callers pass these constants themselves.
	 */
	private static final String ROW_A = "A";
	private static final String ROW_AM = "AM";
	private static final String ROW_D = "D1";
	private static final String ROW_DDM = "D2";
	private static final String ROW_DM = "DM";
	private static final String ROW_G = "GK";
	private static final String ROW_M = "M";
	/**
	 * View type codes stored in ItemDataProvider.type; onCreateViewHolder and bind switch on them
	 * and throw IllegalStateException for any other value.
	 */
	public static final int TYPE_SUB_CONTENT = 0;
	public static final int TYPE_MAIN = 1;
	public static final int TYPE_GOALS = 2;
	public static final int TYPE_CARDS_YELLOW = 3;
	public static final int TYPE_CARDS_YELLOW_RED = 4;
	public static final int TYPE_CARDS_RED = 5;
	public static final int TYPE_STATS = 6;
	public static final int TYPE_LINEUP = 7;
	public static final int TYPE_FOOTER = 8;
	public static final int TYPE_OFFICIAL = 9;
	public static final int TYPE_PENALTIES = 10;
	public static final int TYPE_ATTENDANCE = 11;
	public static final int TYPE_PENALTY = 13;
	public static final int TYPE_DATE_TIME = 14;
	public static final int TYPE_FIELD = 15;
	public static final int TYPE_STANDINGS = 16;
	public static final int TYPE_AGGREGATE = 17;
	public static final int TYPE_AD = 18;
	public static final int TYPE_VIDEO = 19;
	public static final int TYPE_COMMENTARY = 20;
	/**
	 * Log tag, also used by the standings fetch callback to report failures.
	 */
	private static final String TAG = LogUtils.makeLogTag(MatchDetailRecycleAdapter.class);
	/**
	 * Used to inflate drawables, start activities and resolve dimensions; nested adapters reuse
	 * the same instance through the private copy constructor.
	 */
	private Context context;

	public MatchDetailRecycleAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Builds the nested adapter for rows that hold a list of their own. Copying the fragment is
	 * what lets nested sub-sections read and write the same expanded and side state as the
	 * top-level list.
	 */
	private MatchDetailRecycleAdapter(MatchDetailRecycleAdapter matchDetailRecycleAdapter) {
		this(matchDetailRecycleAdapter.context);
		fragment = matchDetailRecycleAdapter.fragment;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		ViewHolder holder;
		View view;
		switch (viewType) {

			case TYPE_SUB_CONTENT:
				view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.match_detail_sub, parent, false);
				holder = new DropdownSubHolder(this, view);
				break;
			case TYPE_MAIN:
				view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.match_detail_main, parent, false);
				holder = new MainViewHolder(this, view);
				break;
			case TYPE_GOALS:
				view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.match_detail_players_goals_row, parent, false);
				holder = new PlayersViewHolder(view);
				break;
			case TYPE_CARDS_YELLOW_RED:
				view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.match_detail_players_row, parent, false);
				holder = new PlayersViewHolder(view);
				break;
			case TYPE_CARDS_RED:
				view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.match_detail_players_row, parent, false);
				holder = new PlayersViewHolder(view);
				break;
			case TYPE_CARDS_YELLOW:
				view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.match_detail_players_row, parent, false);
				holder = new PlayersViewHolder(view);
				break;
			case TYPE_STATS:
				view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.match_detail_stat_row, parent, false);
				holder = new StatsViewHolder(view);
				break;
			case TYPE_LINEUP:
				view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.match_detail_players_lineup_row, parent, false);
				holder = new PlayersLineupViewHolder(view);
				break;
			case TYPE_FOOTER:
				view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.match_detail_stadion, parent, false);
				holder = new FooterViewHolder(view);
				break;
			case TYPE_OFFICIAL:
				view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.match_detail_official_row, parent, false);
				holder = new LabelIconViewHolder(view);
				break;
			case TYPE_PENALTIES:
				view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.match_detail_penalties, parent, false);
				holder = new MainPenaltiesHolder(this, view);
				break;
			case TYPE_ATTENDANCE:
				view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.match_detail_attendance_row, parent, false);
				holder = new LabelValueViewHolder(view);
				break;
			case TYPE_PENALTY:
				view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.match_detail_penalty_row, parent, false);
				holder = new PenaltyViewHolder(view);
				break;
			case TYPE_DATE_TIME:
				view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.match_detail_header, parent, false);
				holder = new HeaderViewHolder(view);
				break;
			case TYPE_FIELD:
				view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.match_detail_field, parent, false);
				holder = new FieldViewHolder(view);
				break;
			case TYPE_STANDINGS:
				view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.match_detail_sub_viewpager, parent, false);
				holder = new StandingsViewHolder(this, view);
				break;
			case TYPE_AGGREGATE:
				view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.match_detail_aggregate_row, parent, false);
				holder = new LabelValueViewHolder(view);
				break;
			case TYPE_AD:
				view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.match_detail_ad_item, parent, false);
				holder = new AbstractRecycleAdapter.AdViewHolder(view);
				break;
			case TYPE_VIDEO:
				view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.match_detail_videos, parent, false);
				holder = new VideosViewHolder(view);
				break;
			case TYPE_COMMENTARY:
				view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.match_detail_commentary, parent, false);
				holder = new CommentaryLabelViewHolder(view);
				break;
			default:
				throw new IllegalStateException("Unexpected value: " + viewType);
		}
		return holder;
	}

	@Override
	public void setItems(List<ItemDataProvider> items) {
		super.setItems(items);
		for (int i = 0; i < items.size(); i++) {
			ItemDataProvider item = items.get(i);
			RecyclerView rv = getRecyclerView();
			if (rv == null) {
				continue;
			}
			// An expanded sub-section asks its ItemsProvider again, so its children reflect the
			// new data without collapsing it. Collapsed sections are left alone because their
			// nested list is empty.
			if (item.type == TYPE_SUB_CONTENT) {
				SubContentItemDataProvider dropDownItemDataProvider = (SubContentItemDataProvider) item;
				boolean selected = isSelected(dropDownItemDataProvider.key);
				if (selected) {
					if (dropDownItemDataProvider.itemsProvider != null) {
						List<ItemDataProvider> subItems = dropDownItemDataProvider.itemsProvider
							.getItems(dropDownItemDataProvider, dropDownItemDataProvider.m);
						RecyclerView.ViewHolder viewHolder = rv.findViewHolderForAdapterPosition(i);
						if (viewHolder instanceof MainItemsHolder) {
							MainItemsHolder mainItemsHolder = (MainItemsHolder) viewHolder;
							MatchDetailRecycleAdapter adapter = mainItemsHolder.mNestedAdapter;
							adapter.setItems(subItems);
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			// Main and penalty rows carry their child items directly through ItemsDataProvider, so
			// the provider's current list is copied into the nested adapter.
			if (item.type == TYPE_MAIN || item.type == TYPE_PENALTIES) {
				if (item instanceof ItemsDataProvider) {
					ItemsDataProvider mainContentItemDataProviderItem = (ItemsDataProvider) item;
					RecyclerView.ViewHolder viewHolder = rv.findViewHolderForAdapterPosition(i);
					if (viewHolder instanceof MainItemsHolder) {
						MainItemsHolder mainItemsHolder = (MainItemsHolder) viewHolder;
						MatchDetailRecycleAdapter adapter = mainItemsHolder.mNestedAdapter;
						adapter.setItems(mainContentItemDataProviderItem.getItems());
						adapter.notifyDataSetChanged();

					}
				}

			}
		}
	}

	/**
	 * Side, section and selection state live in the fragment; without a MatchDetailRecycleFragment
	 * these calls do nothing or fall back to defaults (LEFT side, nothing selected).
	 */
	private void setSide(MatchDetailRecycleFragment.Side side) {
		if (fragment instanceof MatchDetailRecycleFragment) {
			MatchDetailRecycleFragment fragment = (MatchDetailRecycleFragment) this.fragment;
			fragment.setSide(side);
		}
	}

	private MatchDetailRecycleFragment.Side getSide() {
		if (fragment instanceof MatchDetailRecycleFragment) {
			MatchDetailRecycleFragment fragment = (MatchDetailRecycleFragment) this.fragment;
			return fragment.getSide();
		}
		return MatchDetailRecycleFragment.Side.LEFT;
	}

	private boolean isSelected(String key) {
		if (fragment instanceof MatchDetailRecycleFragment) {
			MatchDetailRecycleFragment fragment = (MatchDetailRecycleFragment) this.fragment;
			return fragment.isSectionSelected(key);
		}
		return false;
	}

	private void setSelected(String key, boolean selected) {
		if (fragment instanceof MatchDetailRecycleFragment) {
			MatchDetailRecycleFragment fragment = (MatchDetailRecycleFragment) this.fragment;
			fragment.setSectionSelected(key, selected);
		}
	}

	@Override
	protected void onItemSelected(AbstractRecycleAdapter adapter, RecyclerView recyclerView, View itemView,
								  int position) {
		super.onItemSelected(adapter, recyclerView, itemView, position);

		RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(position);

		if (viewHolder instanceof Collapsable) {
			Collapsable dropDownHolder = (Collapsable) viewHolder;
			String key = dropDownHolder.getKey();
			if (key != null) {
				boolean selected = isSelected(key);
				boolean expand = !selected;
				dropDownHolder.setExpanded(recyclerView, expand, true);
				setSelected(key, expand);
			}
		}
	}

	@Override
	protected void bind(AbstractRecycleAdapter.ViewHolder viewHolder, ItemDataProvider item, int position) {

		switch (item.type) {

			case TYPE_AD:
				((AbstractRecycleAdapter.AdViewHolder) viewHolder)
					.bindAd((AbstractRecycleAdapter.AdItemDataProvider) item);
				break;
			case TYPE_MAIN: {
				MainViewHolder mainViewHolder = (MainViewHolder) viewHolder;
				MainContentItemDataProvider mainContentItemDataProvider = (MainContentItemDataProvider) item;
				mainViewHolder.bind(context, mainContentItemDataProvider);
				break;
			}
			case TYPE_PENALTIES: {
				MainPenaltiesHolder mainPenaltiesHolder = (MainPenaltiesHolder) viewHolder;
				MainPenaltiesItemDataProvider mainPenaltiesItemDataProvider = (MainPenaltiesItemDataProvider) item;
				mainPenaltiesHolder.bind(context, mainPenaltiesItemDataProvider);
				break;
			}
			case TYPE_SUB_CONTENT: {
				DropdownSubHolder dropdownHolder = (DropdownSubHolder) viewHolder;
				SubContentItemDataProvider dropDownItemDataProvider = (SubContentItemDataProvider) item;
				dropdownHolder.bind(context, dropDownItemDataProvider);
				boolean selected = isSelected(dropDownItemDataProvider.key);
				// getRecyclerView() may be null; DropdownSubHolder then just skips the transition
				// and still updates its nested list.
				dropdownHolder.setExpanded(getRecyclerView(), selected, false);
				break;
			}
			case TYPE_GOALS: {
				PlayersViewHolder playersViewHolder = (PlayersViewHolder) viewHolder;
				PlayersItemDataProvider playersItemDataProvider = (PlayersItemDataProvider) item;
				playersViewHolder.bind(context, playersItemDataProvider);
				break;
			}
			case TYPE_CARDS_YELLOW: {
				PlayersViewHolder playersViewHolder = (PlayersViewHolder) viewHolder;
				PlayersItemDataProvider playersItemDataProvider = (PlayersItemDataProvider) item;
				playersViewHolder.bind(context, playersItemDataProvider);
				break;
			}
			case TYPE_CARDS_YELLOW_RED: {
				PlayersViewHolder playersViewHolder = (PlayersViewHolder) viewHolder;
				PlayersItemDataProvider playersItemDataProvider = (PlayersItemDataProvider) item;
				playersViewHolder.bind(context, playersItemDataProvider);
				break;
			}
			case TYPE_CARDS_RED: {
				PlayersViewHolder playersViewHolder = (PlayersViewHolder) viewHolder;
				PlayersItemDataProvider playersItemDataProvider = (PlayersItemDataProvider) item;
				playersViewHolder.bind(context, playersItemDataProvider);
				break;
			}
			case TYPE_STATS: {
				StatsViewHolder statsViewHolder = (StatsViewHolder) viewHolder;
				StatItemDataProvider statItemDataProvider = (StatItemDataProvider) item;
				statsViewHolder.statLeftView.setText(statItemDataProvider.statLeft);
				statsViewHolder.statRightView.setText(statItemDataProvider.statRight);
				statsViewHolder.statLabel.setText(statItemDataProvider.label);
				break;
			}
			case TYPE_LINEUP: {
				// Each lineup row shows one home player on the left and one away player on the
				// right; either side may be null when one team has more players listed. Every view
				// is set or cleared on both paths because the holder may be recycled from a row
				// with different players.
				PlayersLineupViewHolder playersLineupViewHolder = (PlayersLineupViewHolder) viewHolder;
				PlayersLineupItemDataProvider playersLineupItemDataProvider = (PlayersLineupItemDataProvider) item;
				PlayerLineupItem left = playersLineupItemDataProvider.playerLeftLineup;
				PlayerLineupItem right = playersLineupItemDataProvider.playerRightLineup;
				playersLineupViewHolder.playerLeftView.setText(left == null ? null : left.nameMinute());
				playersLineupViewHolder.playerRightView.setText(right == null ? null : right.nameMinute());

				if (left != null) {
					setOutfitDrawable(left.outfit, playersLineupViewHolder.outfitLeftView);
					// The shirt number view is hidden when nr is null, and its colour is applied
					// only when it is shown.
					if (left.nr != null) {
						playersLineupViewHolder.nrLeftView.setText(left.nr);
						setNrColor(playersLineupViewHolder.nrLeftView, left);
						playersLineupViewHolder.nrLeftView.setVisibility(View.VISIBLE);
					}
					else {
						playersLineupViewHolder.nrLeftView.setVisibility(View.GONE);
					}

					setSubstituteIndicator(playersLineupViewHolder, left, Side.LEFT);

					// A player without pid gets no click listener, so the row can't open a detail
					// page with a null id.
					if (left.pid == null) {
						playersLineupViewHolder.leftView.setOnClickListener(null);
					}
					else {
						playersLineupViewHolder.leftView.setOnClickListener(view -> PlayerDetailActivity
							.showPlayer(context, left.pid, left.name));
					}
				}
				else {
					playersLineupViewHolder.outfitLeftView.setImageDrawable(null);
					playersLineupViewHolder.nrLeftView.setVisibility(View.GONE);
					if (playersLineupViewHolder.subIndicatorLeftView != null) {
						playersLineupViewHolder.subIndicatorLeftView.setVisibility(View.GONE);
					}
					playersLineupViewHolder.leftView.setOnClickListener(null);
					playersLineupViewHolder.rightView.setOnClickListener(null);
				}


				if (right != null) {
					setOutfitDrawable(right.outfit, playersLineupViewHolder.outfitRightView);
					if (right.nr != null) {
						playersLineupViewHolder.nrRightView.setText(right.nr);
						setNrColor(playersLineupViewHolder.nrRightView, right);
						playersLineupViewHolder.nrRightView.setVisibility(View.VISIBLE);
					}
					else {
						playersLineupViewHolder.nrRightView.setVisibility(View.GONE);
					}

					setSubstituteIndicator(playersLineupViewHolder, right, Side.RIGHT);

					if (right.pid == null) {
						playersLineupViewHolder.rightView.setOnClickListener(null);
					}
					else {
						playersLineupViewHolder.rightView.setOnClickListener(view -> PlayerDetailActivity
							.showPlayer(context, right.pid, right.name));
					}
				}
				else {
					playersLineupViewHolder.outfitRightView.setImageDrawable(null);
					playersLineupViewHolder.nrRightView.setVisibility(View.GONE);
					if (playersLineupViewHolder.subIndicatorRightView != null) {
						playersLineupViewHolder.subIndicatorRightView.setVisibility(View.GONE);
					}
					playersLineupViewHolder.rightView.setOnClickListener(null);
				}
				break;
			}
			case TYPE_FOOTER: {
				FooterViewHolder footerViewHolder = (FooterViewHolder) viewHolder;
				FooterItemDataProvider footerItemDataProvider = (FooterItemDataProvider) item;
				footerViewHolder.stadionLabelView.setText(footerItemDataProvider.stadionLabel);
				// The stadium image is shown only when a URL is present; otherwise the view is
				// GONE so the label row collapses to its own height.
				if (!StringUtils.isEmpty(footerItemDataProvider.stadionImage)) {
					Glide.with(context)
						.load(footerItemDataProvider.stadionImage)
						.transition(DrawableTransitionOptions.withCrossFade())
						.into(footerViewHolder.stadionImageView);
					footerViewHolder.stadionImageView.setVisibility(View.VISIBLE);
				}
				else {
					footerViewHolder.stadionImageView.setVisibility(View.GONE);
				}
				break;
			}
			case TYPE_OFFICIAL: {
				LabelIconViewHolder labelIconViewHolder = (LabelIconViewHolder) viewHolder;
				LabelIconItemDataProvider labelIconItemDataProvider = (LabelIconItemDataProvider) item;
				labelIconViewHolder.labelView.setText(labelIconItemDataProvider.label);
				// iconId must be a valid drawable resource; getDrawable is called unconditionally.
				labelIconViewHolder.imageView.setImageDrawable(context.getDrawable(labelIconItemDataProvider.iconId));
				break;
			}
			case TYPE_ATTENDANCE: {
				LabelValueViewHolder labelValueViewHolder = (LabelValueViewHolder) viewHolder;
				LabelValueItemDataProvider labelValueItemDataProvider = (LabelValueItemDataProvider) item;
				labelValueViewHolder.labelView.setText(labelValueItemDataProvider.label);
				labelValueViewHolder.valueView.setText(labelValueItemDataProvider.value);
				break;
			}
			case TYPE_AGGREGATE: {
				LabelValueViewHolder aggregateValueViewHolder = (LabelValueViewHolder) viewHolder;
				AggregateItemDataProvider aggregateItemDataProvider = (AggregateItemDataProvider) item;
				aggregateValueViewHolder.labelView.setText(aggregateItemDataProvider.label);
				aggregateValueViewHolder.valueView.setText(aggregateItemDataProvider.value);
				break;
			}
			case TYPE_PENALTY: {
				PenaltyViewHolder penaltyViewHolder = (PenaltyViewHolder) viewHolder;
				PenaltyItemDataProvider penaltyItemDataProvider = (PenaltyItemDataProvider) item;
				penaltyViewHolder.playerLeftView.setText(penaltyItemDataProvider.playerLeft);
				penaltyViewHolder.playerRightView.setText(penaltyItemDataProvider.playerRight);

				// Each penalty kick shows a success or miss icon per side from the boolean flags.
				penaltyViewHolder.scoreLeftView
					.setImageDrawable(context
						.getDrawable(penaltyItemDataProvider.leftScored ? R.drawable.ic_success : R.drawable.ic_miss));
				penaltyViewHolder.scoreRightView
					.setImageDrawable(context
						.getDrawable(penaltyItemDataProvider.rightScored ? R.drawable.ic_success : R.drawable.ic_miss));
				break;
			}
			case TYPE_DATE_TIME:
				HeaderViewHolder headerViewHolder = (HeaderViewHolder) viewHolder;
				HeaderItemDataProvider labelItemDataProvider = (HeaderItemDataProvider) item;
				headerViewHolder.labelView.setText(labelItemDataProvider.date);
				break;
			case TYPE_FIELD: {
				FieldViewHolder fieldViewHolder = (FieldViewHolder) viewHolder;
				FieldItemDataProvider fieldItemDataProvider = (FieldItemDataProvider) item;

				fieldViewHolder.bind(fieldItemDataProvider);
				break;
			}
			case TYPE_STANDINGS: {
				StandingsViewHolder standingsViewHolder = (StandingsViewHolder) viewHolder;
				StandingsItemDataProvider standingsItemDataProvider = (StandingsItemDataProvider) item;
				standingsViewHolder.bind(context, standingsItemDataProvider);
				// Standings share one fixed section key, so its expanded state is the same across
				// all rebinds.
				standingsViewHolder.setExpanded(getRecyclerView(), isSelected(StandingsViewHolder.STANDINGS_SECTION),
					false);
				break;
			}
			case TYPE_VIDEO: {
				VideosViewHolder videosViewHolder = (VideosViewHolder) viewHolder;
				VideoItemsDataProvider videoItemsDataProvider = (VideoItemsDataProvider) item;
				videosViewHolder.setVideos(videoItemsDataProvider.videoItemDataProviders);
				break;
			}
			case TYPE_COMMENTARY: {
				CommentaryLabelViewHolder commentaryLabelViewHolder = (CommentaryLabelViewHolder) viewHolder;
				CommentaryValueItemDataProvider commentaryValueItemDataProvider = (CommentaryValueItemDataProvider) item;
				commentaryLabelViewHolder.bind(context, commentaryValueItemDataProvider);
				break;
			}

			default: {

				throw new IllegalStateException("Unexpected value: " + item.type);
			}


		}
	}

	/**
	 * Shows or hides the substitution arrow for one side of a lineup row. The ImageView is created
	 * on first need, added to the row's root view and cached in the holder, so later binds reuse
	 * it. Placement uses RelativeLayout rules, so the row root must be a RelativeLayout. A
	 * substituteId of 0 means no substitution and hides any cached indicator.
	 */
	private void setSubstituteIndicator(PlayersLineupViewHolder playersLineupViewHolder, PlayerLineupItem player,
										Side side) {
		if (player.substituteId != 0) {
			ImageView imageView = null;

			if ((side == Side.LEFT && playersLineupViewHolder.subIndicatorLeftView == null) ||
				(side == Side.RIGHT && playersLineupViewHolder.subIndicatorRightView == null)) {

				imageView = new ImageView(context);
				((ViewGroup) playersLineupViewHolder.itemView).addView(imageView);
				if (side == Side.LEFT) {
					playersLineupViewHolder.subIndicatorLeftView = imageView;
				}
				if (side == Side.RIGHT) {
					playersLineupViewHolder.subIndicatorRightView = imageView;
				}
			}
			else {
				if (side == Side.LEFT) {
					imageView = playersLineupViewHolder.subIndicatorLeftView;
				}
				if (side == Side.RIGHT) {
					imageView = playersLineupViewHolder.subIndicatorRightView;
				}
			}
			if (imageView == null) {
				return;
			}

			imageView.setImageDrawable(context.getDrawable(player.substituteId));
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
			);
			// The "out" drawable sits at the top edge and the "in" drawable at the bottom; any
			// other resource gets no vertical rule and stays in the default position.
			if (player.substituteId == R.drawable.outhome) {
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			}
			else if (player.substituteId == R.drawable.inhome) {
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			}
			// The indicator hugs the outer edge of its side, padded by keyline_2 on that outer
			// edge only.
			if (side == Side.LEFT) {
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				imageView.setPadding(context.getResources().getDimensionPixelSize(R.dimen.keyline_2), 0, 0, 0);
			}
			if (side == Side.RIGHT) {
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				imageView.setPadding(0, 0, context.getResources().getDimensionPixelSize(R.dimen.keyline_2), 0);
			}
			imageView.setLayoutParams(layoutParams);
			imageView.setVisibility(View.VISIBLE);
		}
		else {
			if (side == Side.LEFT && playersLineupViewHolder.subIndicatorLeftView != null) {
				playersLineupViewHolder.subIndicatorLeftView.setVisibility(View.GONE);
			}
			if (side == Side.RIGHT && playersLineupViewHolder.subIndicatorRightView != null) {
				playersLineupViewHolder.subIndicatorRightView.setVisibility(View.GONE);
			}

		}
	}

	/**
	 * Goalkeepers always get white numbers; other players use nr_color, which must be a string
	 * Color.parseColor accepts, such as "#RRGGBB", or an IllegalArgumentException is thrown.
	 */
	private static void setNrColor(TextView textView, PlayerLineupItem playerLineup) {
		if (playerLineup.keeper) {
			textView.setTextColor(Color.WHITE);
		}
		else {
			textView.setTextColor(Color.parseColor(playerLineup.nr_color));
		}
	}

	/**
	 * Loads the shirt image through ImageLoaderUtils with no listener.
	 */
	private static void setOutfitDrawable(String url, ImageView imageView) {
		ImageLoaderUtils.displayImage(url, imageView, null);
	}

	/**
	 * Holds the views of one lineup row. The substitution indicators are not in the layout: they
	 * start null and are created lazily by setSubstituteIndicator.
	 */
	public static class PlayersLineupViewHolder extends AbstractRecycleAdapter.ViewHolder {

		ImageView subIndicatorLeftView;
		ImageView subIndicatorRightView;
		TextView playerLeftView;
		TextView playerRightView;
		ImageView outfitLeftView;
		ImageView outfitRightView;
		TextView nrLeftView;
		TextView nrRightView;
		View leftView;
		View rightView;

		PlayersLineupViewHolder(View itemView) {
			super(itemView);
			playerLeftView = itemView.findViewById(R.id.playerLeftView);
			playerRightView = itemView.findViewById(R.id.playerRightView);
			outfitLeftView = itemView.findViewById(R.id.outfitLeft);
			outfitRightView = itemView.findViewById(R.id.outfitRight);
			nrLeftView = itemView.findViewById(R.id.nrLeft);
			nrRightView = itemView.findViewById(R.id.nrRight);
			leftView = itemView.findViewById(R.id.left);
			rightView = itemView.findViewById(R.id.right);
		}
	}

	public static class FooterViewHolder extends AbstractRecycleAdapter.ViewHolder {

		TextView stadionLabelView;
		ImageView stadionImageView;

		FooterViewHolder(View itemView) {
			super(itemView);
			UIUtils.setAccessibilityIgnore(itemView);
			stadionLabelView = itemView.findViewById(R.id.stadion_label);
			stadionImageView = itemView.findViewById(R.id.stadion_image);
		}
	}

	/**
	 * Shared by goal and card rows; the two layouts differ, which is why the indicator-type views
	 * are null-checked in bind.
	 */
	public static class PlayersViewHolder extends AbstractRecycleAdapter.ViewHolder {


		TextView playerLeftView;
		TextView playerRightView;
		TextView playerLeftViewMin;
		TextView playerRightViewMin;
		TextView playerLeftViewType;
		TextView playerRightViewType;
		ImageView iconView;

		PlayersViewHolder(View itemView) {
			super(itemView);
			UIUtils.setAccessibilityIgnore(itemView);
			playerLeftView = itemView.findViewById(R.id.playerLeftView);
			playerRightView = itemView.findViewById(R.id.playerRightView);
			playerLeftViewMin = itemView.findViewById(R.id.playerLeftViewMin);
			playerRightViewMin = itemView.findViewById(R.id.playerRightViewMin);
			playerLeftViewType = itemView.findViewById(R.id.playerLeftViewType);
			playerRightViewType = itemView.findViewById(R.id.playerRightViewType);
			iconView = itemView.findViewById(R.id.icon);
		}

		private void bind(Context context, PlayersItemDataProvider playersItemDataProvider) {
			playerLeftView.setText(playersItemDataProvider.playerLeft);
			playerRightView.setText(playersItemDataProvider.playerRight);
			playerLeftViewMin.setText(playersItemDataProvider.playerLeftMin);
			playerRightViewMin.setText(playersItemDataProvider.playerRightMin);
			if (playerLeftViewType != null) {
				playerLeftViewType.setText(playersItemDataProvider.playerLeftIndicator);
			}
			if (playerRightViewType != null) {
				playerRightViewType.setText(playersItemDataProvider.playerRightIndicator);
			}
			// An iconResource of zero or less means no icon, and the view is cleared rather than
			// keeping the previous row's drawable.
			iconView.setImageDrawable(
				playersItemDataProvider.iconResource > 0 ? context.getDrawable(playersItemDataProvider.iconResource)
					: null);
		}
	}

	public static class LabelIconViewHolder extends AbstractRecycleAdapter.ViewHolder {

		TextView labelView;
		ImageView imageView;

		LabelIconViewHolder(View itemView) {
			super(itemView);
			UIUtils.setAccessibilityIgnore(itemView);
			labelView = itemView.findViewById(R.id.label);
			imageView = itemView.findViewById(R.id.image);
		}
	}

	public static class LabelValueViewHolder extends AbstractRecycleAdapter.ViewHolder {

		TextView labelView;
		TextView separatorView;
		TextView valueView;

		LabelValueViewHolder(View itemView) {
			super(itemView);
			UIUtils.setAccessibilityIgnore(itemView);
			labelView = itemView.findViewById(R.id.label);
			separatorView = itemView.findViewById(R.id.colon);
			valueView = itemView.findViewById(R.id.value);
		}
	}

	public static class PenaltyViewHolder extends AbstractRecycleAdapter.ViewHolder {

		TextView playerLeftView;
		TextView playerRightView;
		ImageView scoreLeftView;
		ImageView scoreRightView;

		PenaltyViewHolder(View itemView) {
			super(itemView);
			UIUtils.setAccessibilityIgnore(itemView);
			playerLeftView = itemView.findViewById(R.id.playerLeftView);
			playerRightView = itemView.findViewById(R.id.playerRightView);
			scoreLeftView = itemView.findViewById(R.id.iconLeft);
			scoreRightView = itemView.findViewById(R.id.iconRight);
		}
	}

	/**
	 * Top score block of the match: team names, logos, score, status and referee, plus a nested
	 * list of the items that belong under it. The sid and cid fields are captured on bind so the
	 * logo click handlers can open the team's player list.
	 */
	public static class MainViewHolder extends MainItemsHolder<MainContentItemDataProvider> {

		TextView standDelimiter;
		TextView label1;
		ImageView imageView1;

		TextView label2;
		ImageView imageView2;
		TextView stand1;
		TextView stand2;
		String sid;
		String cid;
		TextView minuteView;
		TextView ws;

		TextView refView;
		ImageView refImage;
		MainViewHolder(MatchDetailRecycleAdapter adapter, View itemView) {
			super(adapter, itemView);
			// The decoration spaces nested children by type: see
			// MainItemDecoration.getItemOffsets.
			MainItemDecoration itemDecoration = new MainItemDecoration(adapter.context, R.dimen.keyline_2,
				R.dimen.keyline_2);
			mRecyclerView.addItemDecoration(itemDecoration);
			UIUtils.setAccessibilityIgnore(itemView);
			standDelimiter = itemView.findViewById(R.id.standDelimiter);
			label1 = itemView.findViewById(R.id.label1);
			imageView1 = itemView.findViewById(R.id.icon1);

			label2 = itemView.findViewById(R.id.label2);
			imageView2 = itemView.findViewById(R.id.icon2);
			stand1 = itemView.findViewById(R.id.stand1);
			stand2 = itemView.findViewById(R.id.stand2);
			minuteView = itemView.findViewById(R.id.wsTime);
			ws = itemView.findViewById(R.id.wsLabel);
			refView = itemView.findViewById(R.id.ref);
			refImage = itemView.findViewById(R.id.refImage);
		}

		/**
		 * Opens the team's player list only when the team, season and competition ids are all
		 * known; otherwise the tap does nothing.
		 */
		private void showTeam(Context context, View icon, String teamId) {
			if (teamId != null && sid != null && cid != null) {
				Intent intent = PlayersActivity.newIntent(context, cid, sid, teamId);
				context.startActivity(intent);
			}
		}

		@Override
		void bind(Context context, MainContentItemDataProvider mainContentItemDataProvider) {
			label1.setText(mainContentItemDataProvider.m.t1_name);
			label2.setText(mainContentItemDataProvider.m.t2_name);

			boolean blurIcons = CommonDataManager.getInstance().shouldBlurIcons();
			TeamsInfo teamsInfo = CommonDataManager.getInstance().teamsInfo();

			// Logos are blurred only when blurring is on and the team is not a national team; with
			// no TeamsInfo loaded nothing is blurred.
			boolean blurT1 = blurIcons && teamsInfo != null &&
				!teamsInfo.isNational(teamsInfo.teamById(mainContentItemDataProvider.m.t1_id));
			boolean blurT2 = blurIcons && teamsInfo != null &&
				!teamsInfo.isNational(teamsInfo.teamById(mainContentItemDataProvider.m.t2_id));

			this.cid = mainContentItemDataProvider.m.cid;
			this.sid = mainContentItemDataProvider.m.sid;

			ImageLoaderUtils.displayTeamIcon(mainContentItemDataProvider.m.t1_logo, imageView1, blurT1);
			ImageLoaderUtils.displayTeamIcon(mainContentItemDataProvider.m.t2_logo, imageView2, blurT2);
			CompetitionsInfo competitionsInfo = CommonDataManager.getInstance().competitionsInfo();
			// Logo taps open the team view only for non-friendly competitions that have stats for
			// this season; otherwise no listener is attached here.
			if (!competitionsInfo.isFriendly(mainContentItemDataProvider.m.cid) &&
				competitionsInfo.hasStats(mainContentItemDataProvider.m.cid, mainContentItemDataProvider.m.sid)) {
				imageView1.setOnClickListener(view ->
					showTeam(context, imageView1, mainContentItemDataProvider.m.t1_id));
				imageView2.setOnClickListener(view ->
					showTeam(context, imageView2, mainContentItemDataProvider.m.t2_id));
			}

			String score1 = mainContentItemDataProvider.m.normalizedScore1();
			String score2 = mainContentItemDataProvider.m.normalizedScore2();
			stand1.setText(score1);
			stand2.setText(score2);
			// With no score on either side (for example before kick-off) both sides show the dash
			// string and the delimiter is made INVISIBLE, so the score row keeps its width.
			if (StringUtils.isEmpty(score1) && StringUtils.isEmpty(score2)) {
				standDelimiter.setVisibility(View.INVISIBLE);
				stand1.setText(context.getString(R.string.streepje));
				stand2.setText(context.getString(R.string.streepje));
			}
			else {
				standDelimiter.setVisibility(View.VISIBLE);
			}
			String win = mainContentItemDataProvider.m.win;
			// The winner marker is one shared drawable placed at the outer edge: left of the home
			// score when win is "t1", right of the away score when it is "t2". An empty win clears
			// both, and the 32 px padding is applied only to the side that shows the marker.
			Drawable icon = StringUtils.isEmpty(win)?null:context.getDrawable(R.drawable.ic_brightness_1_black_48dp);

			stand1.setCompoundDrawablesWithIntrinsicBounds(
				"t1".equals(win)?icon:null,null,null,null
			);
			stand2.setCompoundDrawablesWithIntrinsicBounds(
				null,null,"t2".equals(win)?icon:null,null
			);
			stand1.setCompoundDrawablePadding(
				"t1".equals(win)?32:0
			);
			stand2.setCompoundDrawablePadding(
				"t2".equals(win)?32:0
			);

			// Live matches switch all three score views to the live text appearance; both branches
			// set every view so recycled holders don't keep the wrong style.
			if (mainContentItemDataProvider.m.live) {
				stand1.setTextAppearance(R.style.TextAppearance_Football_MatchDetailLiveScoreLabel);
				stand2.setTextAppearance(R.style.TextAppearance_Football_MatchDetailLiveScoreLabel);
				standDelimiter.setTextAppearance(R.style.TextAppearance_Football_MatchDetailLiveScoreLabel);
			}
			else {
				stand1.setTextAppearance(R.style.TextAppearance_Football_MatchDetailScoreLabel);
				stand2.setTextAppearance(R.style.TextAppearance_Football_MatchDetailScoreLabel);
				standDelimiter.setTextAppearance(R.style.TextAppearance_Football_MatchDetailScoreLabel);
			}
			ws.setText(mainContentItemDataProvider.m.ws);
			ws.setVisibility(StringUtils.isEmpty(mainContentItemDataProvider.m.ws) ? View.GONE : View.VISIBLE);

			// INVISIBLE rather than GONE keeps the minute slot's space reserved, unlike the ws
			// label above which collapses.
			if (StringUtils.isEmpty(mainContentItemDataProvider.m.minuteInfo)) {
				minuteView.setVisibility(View.INVISIBLE);
			}
			else {
				minuteView.setText(mainContentItemDataProvider.m.minuteInfo);
				minuteView.setTextAppearance(R.style.TextAppearance_Football_MatchDetailLiveTimeLabel);
				minuteView.setVisibility(View.VISIBLE);
			}

			// The "sch" entry of matchInfo is cast to String; when it is empty, both the text and
			// its icon are hidden together.
			String sch = (String)mainContentItemDataProvider.m.matchInfo.get("sch");
			if (!StringUtils.isEmpty(sch)) {
				refView.setText(sch);
				refView.setVisibility(View.VISIBLE);
				refImage.setVisibility(View.VISIBLE);
			} else {
				refView.setVisibility(View.GONE);
				refImage.setVisibility(View.GONE);
			}


			if (mainContentItemDataProvider.items != null) {
				mNestedAdapter.setItems(mainContentItemDataProvider.items);
				mNestedAdapter.notifyDataSetChanged();
			}
		}

		/**
		 * Adds vertical space between runs of nested items of different types and draws a divider
		 * above the first one.
		 */
		static class MainItemDecoration extends SimpleItemDecoration {

			/**
			 * Gap in pixels from default_padding, resolved once in the constructor.
			 */
			int space = 0;

			MainItemDecoration(Context context, int leftInset, int rightInset) {
				super(context, leftInset, rightInset);
				Resources resources = context.getResources();
				space = resources.getDimensionPixelSize(R.dimen.default_padding);
			}

			@Override
			protected void drawOver(Canvas c, View view, RecyclerView parent, int left, int right, int childPosition, boolean last) {
				if (childPosition == 0) {
					// The divider above the first child is drawn with an offset of minus half the
					// gap; for a 16 px gap that is -8.
					drawInsetDivider(c, view, left, right, -space / 2, Location.Top);
				}
			}

			/**
			 * Puts the gap above an item only when its type differs from the item before it. For
			 * types [GOALS, GOALS, CARDS_YELLOW] only the third item gets space on top. Position 0
			 * and views with no adapter position get no gap. type is compared with equals because
			 * it is a boxed Integer.
			 */
			public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
				outRect.bottom = 0;
				outRect.left = 0;
				outRect.right = 0;
				int adapterPosition = parent.getChildAdapterPosition(view);
				if (adapterPosition > 0) {
					MatchDetailRecycleAdapter adapter = (MatchDetailRecycleAdapter) parent.getAdapter();
					if (adapter != null) {
						ItemDataProvider item = adapter.getItem(adapterPosition - 1);
						ItemDataProvider item2 = adapter.getItem(adapterPosition);
						if (!item2.type.equals(item.type)) {
							outRect.top = space;
							return;
						}
					}

				}
				outRect.top = 0;
			}
		}
	}

	public static class StatsViewHolder extends AbstractRecycleAdapter.ViewHolder {

		TextView statLeftView;
		TextView statRightView;
		TextView statLabel;

		StatsViewHolder(View itemView) {
			super(itemView);
			UIUtils.setAccessibilityIgnore(itemView);
			statLeftView = itemView.findViewById(R.id.statItemT1);
			statRightView = itemView.findViewById(R.id.statItemT2);
			statLabel = itemView.findViewById(R.id.statItemlabel);
		}
	}

	public static class HeaderViewHolder extends AbstractRecycleAdapter.ViewHolder {

		TextView labelView;

		HeaderViewHolder(View itemView) {
			super(itemView);
			labelView = itemView.findViewById(R.id.label);
		}
	}

	/**
	 * Collapsible section that shows league standings in a ViewPager, one page per group. Binding
	 * only stores the provider; data is fetched when the section is expanded. The constructor
	 * casts the adapter's fragment to MatchDetailRecycleFragment and uses its child
	 * FragmentManager for the pages, so this row needs that fragment.
	 */
	public static class StandingsViewHolder
		extends AbstractRecycleAdapter.ItemDataViewHolder<StandingsItemDataProvider>
		implements Collapsable {

		static final int EXPIRATION_INTERVAL = 60 * 1000; //expiration interval: 1 minuut

		Animation mAnimation;
		StandingsItemDataProvider standingsItemDataProvider;
		MatchDetailRecycleFragment fragment;
		TextView headerViewButton;
		ImageView imageView;
		ViewPager viewPager;
		boolean expanded;
		MatchDetailStandingsAdapter adapter;

		static final String STANDINGS_SECTION = "standings";

		StandingsViewHolder(MatchDetailRecycleAdapter adapter, View itemView) {
			super(itemView);
			fragment = (MatchDetailRecycleFragment) adapter.getFragment();
			headerViewButton = itemView.findViewById(R.id.section_button);
			imageView = itemView.findViewById(R.id.image);
			viewPager = itemView.findViewById(R.id.pager);
			viewPager.setClipToPadding(false);
			Resources resources = adapter.context.getResources();
			// The peek margin scales with xdpi relative to DisplayMetrics.DENSITY_DEFAULT (160):
			// at 320 xdpi that is 8 × 2 = 16 px for both the side padding and the page margin.
			// With clipToPadding off, the neighbouring pages show inside that padding.
			float xdpi = resources.getDisplayMetrics().xdpi;
			int page_margin = Math.round((xdpi / DisplayMetrics.DENSITY_DEFAULT) * 8f);
			viewPager.setPadding(page_margin, 0, page_margin, 0);
			int pageMargin = Math.round((xdpi / DisplayMetrics.DENSITY_DEFAULT) * 8f);
			viewPager.setPageMargin(pageMargin);
			this.adapter = new MatchDetailStandingsAdapter(fragment.getChildFragmentManager());
		}

		/**
		 * Fetches the standings data for the season, with results up to a minute old reused, and
		 * builds one GroupState per page. Nothing is fetched when sid is null. A round with
		 * "groups" gets one page per group key sorted by name; a round with a single "table" gets
		 * one page; any other shape gets no pages.
		 */
		void loadStandings() {
			if (standingsItemDataProvider.sid != null) {
				DataManager dataManager = DataManager.getInstance();
				dataManager.fetch(dataManager.constructUrl("tabledata", standingsItemDataProvider.sid),
					EXPIRATION_INTERVAL, (e, params) -> {
						if (e == null) {
							Map tabelData = ArrayUtils.isEmpty(params) ? null : (Map) params[0];
							Map rounds = tabelData != null ? (Map) tabelData.get("rounds") : null;
							// When there is no "rounds" map an empty map is used, which matches
							// neither branch below and yields no pages; a missing round key gives
							// null and the same result.
							Map roundData = rounds != null ? (Map) rounds.get(standingsItemDataProvider.roundKey) : Collections.emptyMap();
							List<GroupState> states = new ArrayList<>();
							final int currentItem;
							if (roundData != null) {
								if (roundData.containsKey("groups")) {
									Map groups = (Map) roundData.get("groups");
									List<String> keySet = new ArrayList<>(groups.keySet());
									Collections.sort(keySet);

									for (int i = 0; i < keySet.size(); i++) {
										states.add(new GroupState(standingsItemDataProvider.cid,
											standingsItemDataProvider.sid,
											standingsItemDataProvider.roundKey,
											keySet.get(i),
											i));
									}
									// The page to open is the index of groupKey among the sorted
									// keys: with groups "B", "A", "C" sorted to A, B, C and
									// groupKey "C", currentItem is 2. An unknown key gives -1.
									currentItem = standingsItemDataProvider.groupKey != null? keySet.indexOf(standingsItemDataProvider.groupKey) : -1;
								} else if (roundData.containsKey("table")) {
									states.add(new GroupState(standingsItemDataProvider.cid,
										standingsItemDataProvider.sid,
										standingsItemDataProvider.roundKey,
										"table",
										0));
									currentItem = -1;
								} else {
									currentItem = -1;
								}
							} else {
								currentItem = -1;
							}

							// The states are set before the adapter is attached, because getCount
							// and getItem read them; the explicit measure lets the pager size
							// itself inside the list row.
							adapter.states = states;
							viewPager.setAdapter(adapter);
							viewPager.measure(FrameLayout.LayoutParams.MATCH_PARENT,
								FrameLayout.LayoutParams.WRAP_CONTENT);

							// Page 0 is already current after setAdapter, so only a later page
							// needs selecting.
							if (currentItem > 0) {
								viewPager.setCurrentItem(currentItem);
							}
						}
						else {
							LogUtils.LOGE(TAG, e.getMessage(), e);
						}
					});
			}
		}

		@Override
		void bind(Context context, StandingsItemDataProvider standingsItemDataProvider) {
			this.standingsItemDataProvider = standingsItemDataProvider;
		}

		@Override
		public void setExpanded(RecyclerView recyclerView, boolean expand, boolean animate) {
			if (expand) {
				if (adapter.states == null) {
					loadStandings();
				}
				else {
					PagerAdapter adapter = viewPager.getAdapter();
					if (adapter != this.adapter) {
						viewPager.setAdapter(this.adapter);
					}
				}
			}
			else {
				viewPager.setAdapter(null);
				adapter.states = null;
			}

			if (expanded != expand) {
				if (mAnimation != null) {
					mAnimation.cancel();
				}
				if (expand) {
					mAnimation = AnimationUtils.loadAnimation(itemView.getContext(), R.anim.rotate_down);
				}
				else {
					mAnimation = AnimationUtils.loadAnimation(itemView.getContext(), R.anim.rotate_up);
				}
				mAnimation.setDuration(animate ? 300 : 0);
				mAnimation.setFillAfter(true);
				imageView.startAnimation(mAnimation);
			}
			this.expanded = expand;
		}



		@Override
		public String getKey() {
			return STANDINGS_SECTION;
		}

		/**
		 * Pages are built from the current states list; only the visible page's fragment is
		 * resumed because of BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT. getCount returns 0 while
		 * states is null, so an attached adapter with no data shows nothing.
		 */
		public static class MatchDetailStandingsAdapter extends FragmentStatePagerAdapter {

			private List<GroupState> states;

			MatchDetailStandingsAdapter(FragmentManager fm) {
				super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
			}

			@Override
			public Fragment getItem(int position) {
				return StandingsGroupRecycleFragment.newInstance(states.get(position));
			}

			public int getCount() {
				return states == null ? 0 : states.size();
			}
		}
	}

	/**
	 * Collapsible section header whose children are produced on demand by the provider's
	 * ItemsProvider and shown in the nested list. Key and subItems stay null until bind, and
	 * setExpanded does nothing before that.
	 */
	static class DropdownSubHolder
		extends MainItemsHolder<SubContentItemDataProvider>
		implements Collapsable {

		boolean expanded;
		Animation mAnimation;
		TextView headerViewButton;
		ImageView imageView;
		Items subItems;
		String key;

		DropdownSubHolder(MatchDetailRecycleAdapter adapter, View itemView) {
			super(adapter, itemView);
			headerViewButton = itemView.findViewById(R.id.section_button);
			imageView = itemView.findViewById(R.id.image);
		}

		@Override
		protected void bind(Context context, SubContentItemDataProvider dropDownItemDataProvider) {
			headerViewButton.setText(dropDownItemDataProvider.label);
			key = dropDownItemDataProvider.key;
			// A lambda rather than a list, so each expand asks the provider again and shows
			// current data.
			subItems = () ->
				dropDownItemDataProvider.itemsProvider.getItems(dropDownItemDataProvider, dropDownItemDataProvider.m);
		}

		@Override
		public String getKey() {
			return key;
		}

		@Override
		public void setExpanded(RecyclerView recyclerView, boolean expand, boolean animate) {
			if (subItems == null) {
				return;
			}
			if (animate && expand && recyclerView != null && expand != expanded) {
				TransitionSet transitionSet = new TransitionSet();
				ChangeBounds changeBounds = new ChangeBounds();
				Fade fade = new Fade();
				transitionSet.addTransition(changeBounds).addTransition(fade);
				transitionSet.setDuration(300);
				TransitionManager.beginDelayedTransition(recyclerView, transitionSet);
			}
			if (expand) {
				List<ItemDataProvider> items = subItems.subItems();
				mNestedAdapter.setItems(items);
				mNestedAdapter.notifyDataSetChanged();
			}
			else {
				mNestedAdapter.clear();
				mNestedAdapter.notifyDataSetChanged();
			}
			itemView.setSelected(expand);
			if (expand != expanded) {
				if (mAnimation != null) {
					mAnimation.cancel();
				}
				if (expand) {
					mAnimation = AnimationUtils.loadAnimation(itemView.getContext(), R.anim.rotate_down);
				}
				else {
					mAnimation = AnimationUtils.loadAnimation(itemView.getContext(), R.anim.rotate_up);
				}
				mAnimation.setFillAfter(true);
				mAnimation.setDuration(animate ? 300 : 0);
				imageView.startAnimation(mAnimation);
			}
			this.expanded = expand;
		}

		interface Items {

			List<ItemDataProvider> subItems();
		}


	}

	/**
	 * Gives the first item of a nested list default_padding above it and every other item no
	 * offsets.
	 */
	public static class MainItemsHoldermDecoration extends RecyclerView.ItemDecoration {

		int default_padding = 0;


		MainItemsHoldermDecoration(Context context) {
			default_padding = context.getResources().getDimensionPixelSize(R.dimen.default_padding);
		}


		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			outRect.bottom = 0;
			outRect.left = 0;
			outRect.right = 0;
			outRect.top = 0;
			int pos = parent.getChildAdapterPosition(view);
			if (pos == 0) {
				outRect.top = default_padding;
			}
		}
	}

	/**
	 * Resets all offsets to zero and pads ad rows above and below by default_padding. drawOver is
	 * overridden with an empty body, so this decoration draws nothing over the children.
	 */
	public static class MatchItemDecoration extends SimpleItemDecoration {

		int default_padding = 0;


		public MatchItemDecoration(Context context, int leftInset, int rightInset) {
			super(context, leftInset, rightInset);
			default_padding = context.getResources().getDimensionPixelSize(R.dimen.default_padding);
		}

		@Override
		protected void drawOver(Canvas c, View view, RecyclerView parent, int left, int right, int childPosition, boolean last) {

		}

		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			outRect.bottom = 0;
			outRect.left = 0;
			outRect.right = 0;
			outRect.top = 0;
			int pos = parent.getChildAdapterPosition(view);
			MatchDetailRecycleAdapter adapter = (MatchDetailRecycleAdapter) parent.getAdapter();
			if (adapter != null && adapter.getItem(pos).type == TYPE_AD) {
				outRect.top = default_padding;
				outRect.bottom = default_padding;
			}

		}
	}

	/**
	 * Base for rows that contain their own list: it builds a nested MatchDetailRecycleAdapter that
	 * shares the outer context and fragment, and attaches it to a vertical RecyclerView found
	 * under android.R.id.list in the row layout. Subclasses add their own decorations and fill
	 * mNestedAdapter in bind.
	 */
	abstract static class MainItemsHolder<T extends ItemDataProvider>
		extends AbstractRecycleAdapter.ItemDataViewHolder<T> {

		RecyclerView mRecyclerView;
		MatchDetailRecycleAdapter mNestedAdapter;

		MainItemsHolder(MatchDetailRecycleAdapter adapter, View itemView) {
			super(itemView);
			UIUtils.setAccessibilityIgnore(itemView);
			mNestedAdapter = new MatchDetailRecycleAdapter(adapter);
			mRecyclerView = itemView.findViewById(android.R.id.list);
			LinearLayoutManager layoutManager = new LinearLayoutManager(itemView.getContext());
			mRecyclerView.setLayoutManager(layoutManager);
			mRecyclerView.addItemDecoration(new MainItemsHoldermDecoration(adapter.context));
			mRecyclerView.setAdapter(mNestedAdapter);

		}
	}



	/**
	 * Rows that expand and collapse; getKey names the entry in the fragment's selection state, and
	 * a null key turns off tapping in onItemSelected.
	 */
	interface Collapsable {

		void setExpanded(RecyclerView recyclerView, boolean selected, boolean animate);

		String getKey();
	}

	/**
	 * One horizontal line of the pitch with five fixed slots, left to right. rowKey is used to find
	 * this row's players in a team lineup map.
	 */
	public static class PlayerRowViewHolder {

		ViewGroup rowView;

		List<PlayerFieldViewHolder> playerFieldViewHolders;

		protected String rowKey;

		PlayerRowViewHolder(ViewGroup rowView, String rowKey) {
			this.rowView = rowView;
			playerFieldViewHolders = new ArrayList<>();
			playerFieldViewHolders.add(new PlayerFieldViewHolder(rowView, R.id.labelL, R.id.L, POSITION_L));
			playerFieldViewHolders.add(new PlayerFieldViewHolder(rowView, R.id.labelLC, R.id.LC, POSITION_CL));
			playerFieldViewHolders.add(new PlayerFieldViewHolder(rowView, R.id.labelC, R.id.C, POSITION_C));
			playerFieldViewHolders.add(new PlayerFieldViewHolder(rowView, R.id.labelRC, R.id.RC, POSITION_CR));
			playerFieldViewHolders.add(new PlayerFieldViewHolder(rowView, R.id.labelR, R.id.R, POSITION_R));
			this.rowKey = rowKey;

			// The attack and attacking-midfield rows get extra horizontal padding from their own
			// dimensions, which pulls their slots toward the centre.
			if (rowKey == ROW_A) {
				int a_field_padding = rowView.getContext().getResources().getDimensionPixelSize(R.dimen.a_field_padding);
				rowView.setPadding(a_field_padding, 0, a_field_padding, 0);
			}

			if (rowKey == ROW_AM) {
				int a_field_padding = rowView.getContext().getResources().getDimensionPixelSize(R.dimen.am_field_padding);
				rowView.setPadding(a_field_padding, 0, a_field_padding, 0);
			}
		}

		/**
		 * Slots with no player in the map receive null and hide themselves.
		 */
		private void bind(Map<String, PlayerLineupItem> lineup) {
			for (PlayerFieldViewHolder playerFieldViewHolder : playerFieldViewHolders) {
				playerFieldViewHolder.bind(lineup.get(playerFieldViewHolder.positionKey));
			}
		}
	}

	public static class CommentaryLabelViewHolder extends AbstractRecycleAdapter.ViewHolder {

		MaterialButton commentaryButton;

		CommentaryLabelViewHolder(View itemView) {
			super(itemView);
			UIUtils.setAccessibilityIgnore(itemView);
			commentaryButton = itemView.findViewById(R.id.commentary_button);

		}

		/**
		 * Opens the commentary only when both the language and the match are set; otherwise the
		 * tap is ignored.
		 */
		private void showCommentary(Context context, CommentaryValueItemDataProvider provider) {

			if (provider.lang != null && provider.m != null) {
				CommentaryActivity.show(context, provider.lang, provider.m);
			}

		}

		void bind(Context context, CommentaryValueItemDataProvider item) {
			commentaryButton.setText(item.label);
			commentaryButton.setOnClickListener(clicked -> showCommentary(context, item));

		}
	}

	/**
	 * Team selector above the pitch (logo and label); taps on it switch which team's lineup is
	 * shown.
	 */
	public static class PlayerFieldTeamViewHolder {

		ImageView logoView;
		TextView labelView;

		View itemView;

		PlayerFieldTeamViewHolder(View itemView) {
			this.itemView = itemView;
			logoView = itemView.findViewById(R.id.logo);
			labelView = itemView.findViewById(R.id.label);
		}

		/**
		 * The logo takes the full 0 to 255 range, while the label text and its compound drawables
		 * are capped at 200. The label keeps its RGB and only replaces the alpha, so repeated
		 * calls don't drift.
		 */
		void setAlpha(int alpha) {
			if (logoView != null) {
				logoView.setImageAlpha(alpha);
			}
			if (labelView != null) {
				UIUtils.setAlphaCompoundDrawables(labelView, Math.min(alpha, 200));
				int color = labelView.getCurrentTextColor();
				labelView.setTextColor(Color.argb(
					Math.min(alpha, 200),
					Color.red(color),
					Color.green(color),
					Color.blue(color)
				));
			}
		}
	}

	/**
	 * Inner class rather than static because it uses the adapter's context and the fragment-backed
	 * side state. It shows one team's lineup on the pitch, cross-fades the team selectors and
	 * flips a ViewFlipper between the home and away bench lists.
	 */
	public class FieldViewHolder extends AbstractRecycleAdapter.ViewHolder {

		View players;

		List<PlayerRowViewHolder> playerRowViewHolders;
		PlayerFieldTeamViewHolder homeTeamViewHolder;
		PlayerFieldTeamViewHolder awayTeamViewHolder;

		ViewFlipper subsFlipper;

		ViewGroup homeSubs;
		ViewGroup awaySubs;

		private ValueAnimator mTeamAnimator;

		FieldViewHolder(View view) {
			super(view);
			players = view.findViewById(R.id.players);
			playerRowViewHolders = new ArrayList<>();
			// Row holders are listed for every row key; rows missing from a lineup are hidden
			// through the empty map in updatePlayers.
			playerRowViewHolders.add(new PlayerRowViewHolder(view.findViewById(R.id.G), ROW_G));
			playerRowViewHolders.add(new PlayerRowViewHolder(view.findViewById(R.id.D), ROW_D));
			playerRowViewHolders.add(new PlayerRowViewHolder(view.findViewById(R.id.M), ROW_M));
			playerRowViewHolders.add(new PlayerRowViewHolder(view.findViewById(R.id.A), ROW_A));
			playerRowViewHolders.add(new PlayerRowViewHolder(view.findViewById(R.id.AM), ROW_AM));
			playerRowViewHolders.add(new PlayerRowViewHolder(view.findViewById(R.id.DM), ROW_DM));
			playerRowViewHolders.add(new PlayerRowViewHolder(view.findViewById(R.id.DDM), ROW_DDM));
			homeTeamViewHolder = new PlayerFieldTeamViewHolder(view.findViewById(R.id.home));
			awayTeamViewHolder = new PlayerFieldTeamViewHolder(view.findViewById(R.id.away));


			subsFlipper = view.findViewById(R.id.subsFlipper);
			Animation animation = AnimationUtils.loadAnimation(view.getContext(), android.R.anim.fade_in);
			subsFlipper.setInAnimation(animation);
			homeSubs = view.findViewById(R.id.homeSubs);
			awaySubs = view.findViewById(R.id.awaySubs);
		}

		/**
		 * The side is stored first, because updateTeamButtons reads it back through getSide on
		 * every animation frame. Animated, the pitch flips out over 300 ms, its players are
		 * swapped at the midpoint in onAnimationEnd, and a second 300 ms animator flips it back,
		 * while the team alpha fades over 600 ms. Without animation players and buttons change at
		 * once. Any running alpha fade is cancelled first so two fades don't fight.
		 */
		private void togglePlayers(FieldItemDataProvider item, Side side, boolean animate) {
			setSide(side);
			Map<String, Map<String, PlayerLineupItem>> lineup = side == Side.LEFT ? item.playersHomeLineup
				: item.playersAwayLineup;

			if (mTeamAnimator != null) {
				mTeamAnimator.cancel();
			}

			if (animate) {
				mTeamAnimator = ValueAnimator.ofObject(new IntEvaluator(), 50, 255);
				mTeamAnimator.addUpdateListener(valueAnimator -> updateTeamButtons((Integer) valueAnimator.getAnimatedValue()));

				mTeamAnimator.setDuration(ANIMATION_DURATION);
				Animator animator = AnimatorInflater
					.loadAnimator(context, side == Side.LEFT ? R.animator.flip_field_first_half_right
						: R.animator.flip_field_first_half_left);
				animator.setTarget(players);
				animator.setDuration(300);

				animator.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						updatePlayers(lineup);

						Animator flipAnimator2 = AnimatorInflater
							.loadAnimator(context, side == Side.LEFT ? R.animator.flip_field_second_half_right
								: R.animator.flip_field_second_half_left);
						flipAnimator2.setDuration(300);

						flipAnimator2.setTarget(players);

						flipAnimator2.start();

					}
				});
				mTeamAnimator.start();
				animator.start();
			}
			else {
				updatePlayers(lineup);
				updateTeamButtons(0xff);
			}

			// Bench child 0 is the home list and 1 the away list, following the side.
			subsFlipper.setDisplayedChild(side == Side.LEFT ? 0 : 1);


		}

		/**
		 * Cross-fades the selectors: the active team gets alpha and the other gets 255 - alpha +
		 * 50. As alpha runs 50 to 255 the active team goes 50 to 255 and the other 255 to 50, so
		 * the inactive team never drops below 50.
		 */
		private void updateTeamButtons(Integer alpha) {

			if (getSide() == Side.LEFT) {
				homeTeamViewHolder.setAlpha(alpha);
				awayTeamViewHolder.setAlpha(0xff - alpha + 50);

			}
			else {
				awayTeamViewHolder.setAlpha(alpha);
				homeTeamViewHolder.setAlpha(0xff - alpha + 50);
			}
		}

		/**
		 * A row key absent from the lineup becomes an empty map, so every slot in that row hides
		 * instead of keeping old players.
		 */
		private void updatePlayers(Map<String, Map<String, PlayerLineupItem>> lineup) {
			for (PlayerRowViewHolder playerRowViewHolder : playerRowViewHolders) {
				Map<String, PlayerLineupItem> playerRowItem = lineup.get(playerRowViewHolder.rowKey);
				if (playerRowItem == null) {
					playerRowItem = Collections.emptyMap();
				}
				playerRowViewHolder.bind(playerRowItem);
			}
		}

		/**
		 * Shows the stored side without animation, then the logos and labels, then rebuilds both
		 * bench lists.
		 */
		private void bind(FieldItemDataProvider items) {
			togglePlayers(items, getSide(), false);

			boolean blurIcons = CommonDataManager.getInstance().shouldBlurIcons();
			TeamsInfo teamsInfo = CommonDataManager.getInstance().teamsInfo();
			boolean blurT1 = blurIcons && teamsInfo != null &&
				!teamsInfo.isNational(teamsInfo.teamById(items.homeTeamDataProvider.teamId));
			boolean blurT2 = blurIcons && teamsInfo != null &&
				!teamsInfo.isNational(teamsInfo.teamById(items.awayTeamDataProvider.teamId));

			ImageLoaderUtils.displayTeamIcon(items.homeTeamDataProvider.teamIdLogo, homeTeamViewHolder.logoView, blurT1);
			ImageLoaderUtils.displayTeamIcon(items.awayTeamDataProvider.teamIdLogo, awayTeamViewHolder.logoView, blurT2);
			homeTeamViewHolder.labelView.setText(items.homeTeamDataProvider.teamFormat);
			awayTeamViewHolder.labelView.setText(items.awayTeamDataProvider.teamFormat);


			// Both selectors switch to whichever side is not current, so tapping either one
			// toggles.
			homeTeamViewHolder.itemView.setOnClickListener(
				view -> togglePlayers(items,
					getSide() == Side.LEFT ? Side.RIGHT : Side.LEFT,
					true
				));
			awayTeamViewHolder.itemView.setOnClickListener(
				view -> togglePlayers(items,
					getSide() == Side.LEFT ? Side.RIGHT : Side.LEFT,
					true
				));

			// Bench child views are reused: extra ones are removed from the end and missing ones
			// are inflated. With 7 existing views and 5 substitutes, views 5 and 6 are removed and
			// 0 to 4 are rebound; with 3 views and 5 substitutes, two more are inflated.
			int awaySubCount = awaySubs.getChildCount();
			int subsAwayCount = items.subsAwayLineup.size();
			if (subsAwayCount < awaySubCount) {
				awaySubs.removeViewsInLayout(subsAwayCount, awaySubCount - subsAwayCount);
			}

			for (int i = 0; i < subsAwayCount; i++) {
				PlayerLineupItem playerLineupItem = items.subsAwayLineup.get(i);
				View subView = i < awaySubCount ? awaySubs.getChildAt(i) : null;
				if (subView == null) {
					subView = LayoutInflater.from(awaySubs.getContext())
						.inflate(R.layout.match_detail_field_sub_player, awaySubs, false);
					awaySubs.addView(subView);
				}
				new PlayerFieldSubOutfitViewHolder(subView).bind(playerLineupItem);
			}

			int homeSubCount = homeSubs.getChildCount();
			int subsHomeCount = items.subsHomeLineup.size();
			if (subsHomeCount < homeSubCount) {
				homeSubs.removeViewsInLayout(subsHomeCount, homeSubCount - subsHomeCount);
			}

			for (int i = 0; i < subsHomeCount; i++) {
				PlayerLineupItem playerLineupItem = items.subsHomeLineup.get(i);
				View subView = i < homeSubCount ? homeSubs.getChildAt(i) : null;
				if (subView == null) {
					subView = LayoutInflater.from(homeSubs.getContext())
						.inflate(R.layout.match_detail_field_sub_player, homeSubs, false);
					homeSubs.addView(subView);
				}
				new PlayerFieldSubOutfitViewHolder(subView).bind(playerLineupItem);
			}
		}
	}

	/**
	 * One slot on the pitch: a surname label and a shirt, found by id in the row view. positionKey
	 * is the slot's key in the row map.
	 */
	public static class PlayerFieldViewHolder {

		TextView labelView;
		PlayerFieldOutfitViewHolder outfitView;
		String positionKey;
		int secondaryTextColor;

		PlayerFieldViewHolder(View rowView, int lableId, int playerId, String positionKey) {
			labelView = rowView.findViewById(lableId);
			outfitView = new PlayerFieldOutfitViewHolder(rowView.findViewById(playerId));
			this.positionKey = positionKey;
			// Secondary text colour resolved from the theme once per slot.
			secondaryTextColor = UIUtils.getColorForAttribute(labelView.getContext(),
				android.R.attr.textColorSecondary);
		}

		private void bind(PlayerLineupItem playerLineupItem) {
			// An empty slot hides both views and clears the label text and click listener, so a
			// recycled slot doesn't show or open a previous player.
			if (playerLineupItem == null) {
				setVisible(false);
				Resources resources = labelView.getContext().getResources();
				int normal_field_label_min_width = resources.getDimensionPixelSize(R.dimen.normal_field_label_min_width);
				labelView.setMinWidth(normal_field_label_min_width);
				labelView.setText(null);
				outfitView.itemView.setOnClickListener(null);
			}
			else {
				setVisible(true);
				outfitView.bind(playerLineupItem);
				// Only the part after the last dot is shown, trimmed: "A. B. Name" becomes "Name".
				// A name without dots is shown whole.
				String name = playerLineupItem.name != null
					? StringUtils.split(playerLineupItem.name, ".")[StringUtils.split(playerLineupItem.name, ".").length - 1].trim()
					: null;
				int label_min_width = positionKey == POSITION_L || positionKey == POSITION_R || positionKey == POSITION_C ?
					labelView.getContext().getResources()
						.getDimensionPixelSize(R.dimen.large_field_label_min_width) :
					labelView.getContext().getResources()
						.getDimensionPixelSize(R.dimen.normal_field_label_min_width);
				labelView.setMinWidth(label_min_width);

				labelView.setText(name);


			}
		}

		protected void setVisible(boolean visible) {
			labelView.setVisibility(visible ? View.VISIBLE : View.GONE);
			outfitView.itemView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Bench variant of the shirt view that also shows the full name; indicators go into the inner
	 * player group instead of the item root.
	 */
	public static class PlayerFieldSubOutfitViewHolder extends PlayerFieldOutfitViewHolder {

		TextView labelView;
		ViewGroup playerOutfit;

		PlayerFieldSubOutfitViewHolder(View itemView) {
			super(itemView);
			playerOutfit = itemView.findViewById(R.id.player);
			labelView = itemView.findViewById(R.id.label);
		}

		@Override
		protected void addIndicator(ImageView indicatorView) {
			playerOutfit.addView(indicatorView);
		}

		@Override
		protected void bind(PlayerLineupItem playerLineupItem) {
			super.bind(playerLineupItem);
			labelView.setText(playerLineupItem.name);
		}
	}


	/**
	 * Shirt with its number, substitution minute, in/out marker and up to two event badges. The
	 * badges are not in the layout: they are created on first use and added through addIndicator,
	 * which subclasses can redirect.
	 */
	public static class PlayerFieldOutfitViewHolder {

		ImageView outfitView;
		TextView nrView;
		TextView minuteView;
		ImageView inOutIndicator;
		View itemView;

		ImageView leftIndicator;
		ImageView rightIndicator;

		PlayerFieldOutfitViewHolder(View itemView) {
			this.itemView = itemView;
			outfitView = itemView.findViewById(R.id.outfit);
			nrView = itemView.findViewById(R.id.nr);
			minuteView = itemView.findViewById(R.id.minute);
			inOutIndicator = itemView.findViewById(R.id.indicator);
		}

		/**
		 * Builds a badge of match_detail_indicator_size pixels in both directions, aligned to the
		 * bottom of the shirt and to the given side of it; this needs RelativeLayout parents and
		 * an outfit view with an id.
		 */
		ImageView createIndicator(int alignSide) {
			ImageView indicatorView = new ImageView(itemView.getContext());
			int indicator_size = itemView.getContext().getResources()
				.getDimensionPixelSize(R.dimen.match_detail_indicator_size);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(indicator_size, indicator_size);
			layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, outfitView.getId());
			layoutParams.addRule(alignSide, outfitView.getId());
			indicatorView.setLayoutParams(layoutParams);
			return indicatorView;
		}

		/**
		 * A resource id of 0 hides the badge; otherwise the badge is created or made visible again
		 * and given the drawable.
		 */
		private void setLeftIndicator(int resourceId) {
			if (resourceId == 0) {
				if (leftIndicator != null) {
					leftIndicator.setVisibility(View.GONE);
				}
			}
			else {
				if (leftIndicator == null) {
					leftIndicator = createIndicator(RelativeLayout.ALIGN_LEFT);
					addIndicator(leftIndicator);
				}
				else {
					leftIndicator.setVisibility(View.VISIBLE);
				}
				leftIndicator.setImageDrawable(itemView.getContext().getDrawable(resourceId));
			}
		}

		private void setRightIndicator(int resourceId) {
			if (resourceId == 0) {
				if (rightIndicator != null) {
					rightIndicator.setVisibility(View.GONE);
				}
			}
			else {
				if (rightIndicator == null) {
					rightIndicator = createIndicator(RelativeLayout.ALIGN_RIGHT);
					addIndicator(rightIndicator);
				}
				else {
					rightIndicator.setVisibility(View.VISIBLE);
				}
				rightIndicator.setImageDrawable(itemView.getContext().getDrawable(resourceId));
			}
		}

		/**
		 * Adds to itemView itself, which must therefore be a ViewGroup.
		 */
		protected void addIndicator(ImageView indicatorView) {
			ViewGroup viewGroup = (ViewGroup) this.itemView;
			viewGroup.addView(indicatorView);
		}

		/**
		 * Fills every view on each call so recycled shirts are reset. A scorer shows the ball on
		 * the right and any card on the left; otherwise the card moves to the right and the left
		 * badge is hidden. The minute and in/out marker are shown together, only when subMinute is
		 * not empty.
		 */
		protected void bind(PlayerLineupItem playerLineupItem) {
			setOutfitDrawable(playerLineupItem.outfit, outfitView);
			if (playerLineupItem.nr != null) {
				nrView.setText(playerLineupItem.nr);
				setNrColor(nrView, playerLineupItem);
				nrView.setVisibility(View.VISIBLE);
			}
			else {
				nrView.setVisibility(View.GONE);
			}

			if (playerLineupItem.scored) {
				setRightIndicator(R.drawable.football);
				setLeftIndicator(playerLineupItem.cardType);
			}
			else {
				setRightIndicator(playerLineupItem.cardType);
				setLeftIndicator(0);
			}

			if (StringUtils.isEmpty(playerLineupItem.subMinute)) {
				minuteView.setVisibility(View.GONE);
				inOutIndicator.setVisibility(View.GONE);
			}
			else {
				minuteView.setText(playerLineupItem.subMinute);
				minuteView.setVisibility(View.VISIBLE);
				inOutIndicator.setVisibility(View.VISIBLE);
			}

			itemView.setOnClickListener(view -> PlayerDetailActivity
				.showPlayer(itemView.getContext(), playerLineupItem.pid, playerLineupItem.name));
		}
	}

	public static class LabelItemDataProvider extends ItemDataProvider {

		public String label;
	}

	public static class HeaderItemDataProvider extends ItemDataProvider {

		public String date;
	}

	public static class FooterItemDataProvider extends ItemDataProvider {

		public String stadionLabel;
		public String stadionImage;
	}


	public static class LabelValueItemDataProvider extends LabelItemDataProvider {

		public String value;
	}

	public static class CommentaryValueItemDataProvider extends LabelItemDataProvider {

		public String lang;
		public MatchItemDataProvider m;
	}

	public static class AggregateItemDataProvider extends LabelValueItemDataProvider {

		public String awayMatchId;
	}

	public static class LabelIconItemDataProvider extends LabelItemDataProvider {

		public int iconId;
	}

	/**
	 * Rows whose children sit inside the row; setItems uses it to refresh nested lists of visible
	 * main and penalty rows.
	 */
	public interface ItemsDataProvider<T extends ItemDataProvider> {

		List<T> getItems();
	}

	public static class MainContentItemDataProvider extends ItemDataProvider
		implements ItemsDataProvider<ItemDataProvider> {

		public MatchItemDataProvider m;
		public List<ItemDataProvider> items;

		@Override
		public List<ItemDataProvider> getItems() {
			return items;
		}

	}

	public static class MainPenaltiesItemDataProvider extends LabelValueItemDataProvider
		implements ItemsDataProvider<ItemDataProvider> {

		public List<ItemDataProvider> items;

		@Override
		public List<ItemDataProvider> getItems() {
			return items;
		}

	}

	public static class SubContentItemDataProvider
		extends DropDownItemDataProvider {

	}

	/**
	 * Header of a collapsible section. key identifies its expanded state in the fragment;
	 * itemsProvider is called with this provider and its match each time the children are needed.
	 */
	public static class DropDownItemDataProvider
		extends ItemDataProvider {

		public String label;
		public String key;
		public ItemsProvider itemsProvider;
		public MatchItemDataProvider m;

		public interface ItemsProvider {

			List<ItemDataProvider> getItems(DropDownItemDataProvider dropDownItemDataProvider,
											MatchItemDataProvider matchItemDataProvider);
		}
	}

	public static class PlayersLineupItemDataProvider extends ItemDataProvider {

		public PlayerLineupItem playerLeftLineup;
		public PlayerLineupItem playerRightLineup;

	}

	/**
	 * Both lineup maps are keyed row key, then position key, as read by updatePlayers and
	 * PlayerRowViewHolder. The substitute lists must not be null, because bind reads their size.
	 */
	public static class FieldItemDataProvider extends ItemDataProvider {

		public Map<String, Map<String, PlayerLineupItem>> playersHomeLineup;
		public Map<String, Map<String, PlayerLineupItem>> playersAwayLineup;
		public List<PlayerLineupItem> subsHomeLineup;
		public List<PlayerLineupItem> subsAwayLineup;
		public TeamItemDataProvider homeTeamDataProvider;
		public TeamItemDataProvider awayTeamDataProvider;

		public FieldItemDataProvider(Integer type) {
			super(type);
		}
	}

	/**
	 * One player as shown in lineup rows, on the pitch and on the bench. cardType and substituteId
	 * hold drawable resource ids, with 0 meaning none.
	 */
	public static class PlayerLineupItem {

		public String nr_color;
		public String name;
		public String subMinute;
		public String nr;
		public String outfit;
		public String pp_x;
		public String pp_y;
		public String pid;
		public String teamId;
		public String cid;
		public boolean keeper;
		public int cardType;
		public boolean scored;
		public int substituteId;

		/**
		 * Appends the substitution minute in brackets when there is one: name "Name" with
		 * subMinute "67" gives "Name (67)". A null name gives null regardless of the minute.
		 */
		String nameMinute() {
			return name == null ? null : subMinute != null ? name + " (" + subMinute + ")" : name;
		}
	}

	public static class PlayersItemDataProvider extends ItemDataProvider {

		public String playerLeft;
		public String playerRight;
		public String playerLeftMin;
		public String playerRightMin;
		public int iconResource;
		public String playerRightIndicator;
		public String playerLeftIndicator;
	}

	public static class TeamItemDataProvider {


		public String teamName;
		public String teamFormat;
		public String teamIdLogo;
		public String teamId;

		public TeamItemDataProvider(String teamName, String teamFormat, String teamIdLogo, String teamId) {
			this.teamName = teamName;
			this.teamFormat = teamFormat;
			this.teamIdLogo = teamIdLogo;
			this.teamId = teamId;
		}
	}

	public static class VideoItemsDataProvider extends ItemDataProvider {

		public List<VideoItemDataProvider> videoItemDataProviders;

		public VideoItemsDataProvider(Integer type) {
			super(type);
		}
	}

	public static class StatItemDataProvider extends ItemDataProvider {

		public String label;
		public String statLeft;
		public String statRight;
	}

	public static class PenaltyItemDataProvider extends ItemDataProvider {

		public String playerLeft;
		public String playerRight;
		public boolean leftScored;
		public boolean rightScored;
	}

	public static class StandingsItemDataProvider extends ItemDataProvider {

		public String cid;
		public String sid;
		public String groupKey;
		public String roundKey;

	}


	/**
	 * Penalty shoot-out block: a label-and-value header over a nested list of penalty rows.
	 */
	public static class MainPenaltiesHolder extends MainItemsHolder<MainPenaltiesItemDataProvider> {

		TextView labelView;
		TextView separatorView;
		TextView valueView;

		MainPenaltiesHolder(MatchDetailRecycleAdapter adapter, View itemView) {
			super(adapter, itemView);
			UIUtils.setAccessibilityIgnore(itemView);
			PenaltiesItemDecoration itemDecoration = new PenaltiesItemDecoration(adapter.context, R.dimen.keyline_2,
				R.dimen.keyline_2);
			mRecyclerView.addItemDecoration(itemDecoration);
			labelView = itemView.findViewById(R.id.label);
			separatorView = itemView.findViewById(R.id.colon);
			valueView = itemView.findViewById(R.id.value);

		}


		@Override
		protected void bind(Context context, MainPenaltiesItemDataProvider mainPenaltiesItemDataProvider) {
			// An empty label hides the header with INVISIBLE, which keeps its space;
			// bindLableValueItem makes it visible again, which matters when a hidden holder is
			// recycled.
			if(StringUtils.isEmpty(mainPenaltiesItemDataProvider.label)){
				itemView.setVisibility(View.INVISIBLE);
			}else {
				bindLableValueItem(mainPenaltiesItemDataProvider);
			}

			if (mainPenaltiesItemDataProvider.items != null) {
				mNestedAdapter.setItems(mainPenaltiesItemDataProvider.items);
				mNestedAdapter.notifyDataSetChanged();
			}
		}


		private void bindLableValueItem(MainPenaltiesItemDataProvider mainPenaltiesItemDataProvider) {
			labelView.setText(mainPenaltiesItemDataProvider.label);
			valueView.setText(mainPenaltiesItemDataProvider.value);
			itemView.setVisibility(View.VISIBLE);
		}

		/**
		 * Draws a divider above the first penalty row only, with no inset offset.
		 */
		static class PenaltiesItemDecoration extends SimpleItemDecoration {

			PenaltiesItemDecoration(Context context, int leftInset, int rightInset) {
				super(context, leftInset, rightInset);
			}

			@Override
			protected void drawOver(Canvas c, View view, RecyclerView parent, int left, int right, int childPosition, boolean last) {
				if (childPosition == 0) {
					drawInsetDivider(c, view, left, right, 0, Location.Top);
				}
			}
		}
	}

	/**
	 * Horizontal strip of match videos; taps on items of type "youtube" open the video, and other
	 * types do nothing.
	 */
	public static class VideosViewHolder extends AbstractRecycleAdapter.ViewHolder {

		private VideoRecycleAdapter mAdapter;

		VideosViewHolder(View itemView) {
			super(itemView);
			RecyclerView recyclerView = itemView.findViewById(android.R.id.list);
			mAdapter = new VideoRecycleAdapter();
			recyclerView.setLayoutManager(new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false));
			recyclerView.setAdapter(mAdapter);
			mAdapter.setOnItemSelectedListener((adapter, recyclerView1, view, position) -> {
				if (mAdapter != null) {
					VideoItemDataProvider item = mAdapter.getItem(position);
					if ("youtube".equals(item.videoType)) {
						watchYoutubeVideo(item.id);

					}
				}
			});
		}

		/**
		 * Tries the app's vnd.youtube scheme first; when no activity handles it, an
		 * ActivityNotFoundException makes it fall back to the web watch page. The fallback
		 * startActivity is not guarded.
		 */
		void watchYoutubeVideo(String videoId) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
				intent.putExtra("force_fullscreen", true);
				this.itemView.getContext().startActivity(intent);
			}
			catch (ActivityNotFoundException ex) {
				Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://www.youtube.com/watch?v=" + videoId));
				intent.putExtra("force_fullscreen", true);
				this.itemView.getContext().startActivity(intent);
			}
		}

		void setVideos(List<VideoItemDataProvider> videoItemsDataProvider) {
			mAdapter.setItems(videoItemsDataProvider);
			mAdapter.notifyDataSetChanged();

		}

	}



}
