/*
 * Extends a match schedule adapter so that pool match cells let the user pick a predicted score
 * and, on a predicted draw outside table matches, a winner. Edits that differ from a match's
 * stored prediction are kept in a map keyed by match id, and the listener receives the map's
 * values after each change, for later submission. While the adapter is editable and a match's pool
 * is open, tapping a cell opens its pickers and first ends editing on the cell that was open;
 * selectedPosition, shared with the base class, records the open cell so bind can reopen it. A
 * pool closes 15 minutes before kickoff, or once live data gives the match any status other than
 * an empty one or "lineup"; closed cells show the points earned and the real result.
 */
package nl.renmelix.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.transition.ChangeBounds;
import android.transition.Fade;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.radiobutton.MaterialRadioButton;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import nl.renmelix.data.CommonDataManager;
import nl.renmelix.data.I18nData;
import nl.renmelix.data.LiveDataManager;
import nl.renmelix.data.LiveResultData;
import nl.renmelix.utils.LogUtils;
import nl.renmelix.utils.PoolUtils;
import nl.renmelix.utils.UIUtils;
import nl.renmelix.wk2014_base.FootballApplication;
import nl.renmelix.wk2014_base.R;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

public class PoolSchemaRecycleAdapter extends SchemaRecycleAdapter
{
  /**
   * View type of pool match cells; bind and onCreateViewHolder handle this type here and pass
   * every other type to the base class.
   */
  public final static int TYPE_POOL_MATCH_CELL = 100;
  private final static String TAG = LogUtils.makeLogTag(PoolSchemaRecycleAdapter.class);
  private boolean editable;
  /**
   * Held around each put, remove and clear on updatedPredictions together with the listener call
   * that follows it.
   */
  private final Object pLock = new Object();
  /**
   * Pending edits keyed by match id, so a second edit of the same match replaces the first instead
   * of adding a duplicate.
   */
  private Map<String, MatchPrediction> updatedPredictions = new HashMap<>();
  private OnUpdatedPredictionsChangedListener mOnUpdatedPredictionsChangedListener;

  public PoolSchemaRecycleAdapter(Context context)
  {
    super(context);
  }

  @Override
  public void setItems(List<ItemDataProvider> items)
  {
    super.setItems(items);
  }

  /**
   * Returns the map's values view, so edits made after the call show through in the returned
   * collection.
   */
  public Collection<MatchPrediction> getUpdatedPredictions()
  {
    return updatedPredictions.values();
  }

  /**
   * A prediction with a null id is neither stored nor announced to the listener.
   */
  private void setUpdatedPrediction(MatchPrediction prediction)
  {
    synchronized (pLock)
    {
      String key = prediction.getId();
      if (key != null)
      {
        updatedPredictions.put(key, prediction);
        onUpdatedPredictionsChanged();
      }
    }
  }

  private void removeUpdatedPrediction(MatchPrediction prediction)
  {
    synchronized (pLock)
    {
      String key = prediction.getId();
      if (key != null)
      {
        updatedPredictions.remove(key);
        onUpdatedPredictionsChanged();
      }
    }
  }

  /**
   * The listener receives the live values view, not a snapshot.
   */
  private void onUpdatedPredictionsChanged()
  {
    if (mOnUpdatedPredictionsChangedListener != null && updatedPredictions != null)
      mOnUpdatedPredictionsChangedListener.onUpdatedPredictionsChanged(updatedPredictions.values());
  }

  public OnUpdatedPredictionsChangedListener getOnUpdatedPredictionsChangedListener()
  {
    return mOnUpdatedPredictionsChangedListener;
  }

  public void setOnUpdatedPredictionsChangedListener(OnUpdatedPredictionsChangedListener listener)
  {
    mOnUpdatedPredictionsChangedListener = listener;
  }

  /**
   * Empties the pending edits and tells the listener with an empty collection; selection and bound
   * cells are left as they are.
   */
  public void clearUpdatedPredictions()
  {
    synchronized (pLock)
    {
      updatedPredictions.clear();
      onUpdatedPredictionsChanged();
    }
  }

  @Override
  protected void bind(AbstractRecycleAdapter.ViewHolder holder, ItemDataProvider item, int position)
  {
    if (item.type != TYPE_POOL_MATCH_CELL)
    {
      super.bind(holder, item, position);
    }
    else
    {
      PoolMatchViewHolder cvh = (PoolMatchViewHolder) holder;
      SchemaMatchItemDataProvider dp = (SchemaMatchItemDataProvider) item;

      // A pending edit takes precedence over the stored prediction, so a cell scrolled away and
      // rebound keeps its unsent values; otherwise a fresh copy is built from the match data.
      MatchPrediction update = updatedPredictions.get(dp.matchId);
      cvh.bind(this, update != null ? update : new PredictionItemDataProvider(dp), dp, position == selectedPosition);
    }
  }

  @Override
  public AbstractRecycleAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
  {
    AbstractRecycleAdapter.ViewHolder holder;
    if (viewType != TYPE_POOL_MATCH_CELL)
    {
      holder = super.onCreateViewHolder(parent, viewType);
    }
    else
    {
      // attachToRoot is false because the RecyclerView adds the view itself.
      View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.match_pool_cell, parent, false);
      holder = new PoolMatchViewHolder(v, viewType);
    }
    return holder;
  }

  /**
   * With a start of 20:00 the pool closes at any moment after 19:45; a null start time skips this
   * check. Otherwise the live status decides: missing live data, an empty status or "lineup" keep
   * it open, and any other status closes it.
   */
  public static boolean isPoolClosedForMid(Date startTime, String mid)
  {
    Date now = new Date();
    Date endBet = startTime != null ? DateUtils.addMinutes(startTime, -15) : null;
    if (endBet != null && now.after(endBet))
    {
      return true;
    }
    LiveResultData data = LiveDataManager.getInstance().getLiveResultData();
    String status = data == null ? null : data.statusForGame(mid);
    return !StringUtils.isEmpty(status) && !"lineup".equals(status);
  }

  /**
   * Cancels without rewriting the cell's labels. If the open cell is not laid out the holder is
   * null, but the selection is still reset.
   */
  public void clearSelection(RecyclerView parent, boolean withAnimation)
  {

    if (selectedPosition >= 0)
    {
      PoolMatchViewHolder vh = (PoolMatchViewHolder) parent.findViewHolderForAdapterPosition(selectedPosition);
      if (vh != null)
      {
        vh.cancelEditing(this, parent, withAnimation);
      }
      selectedPosition = -1;
    }
  }

  public boolean isEditable()
  {
    return editable;
  }

  public void setEditable(boolean editable)
  {
    this.editable = editable;
  }

  /**
   * Tapping the open cell again ends its editing and clears the selection; tapping another
   * open-pool cell ends the old one and opens the new one. Cells of closed pools get only the base
   * class behaviour.
   */
  @Override
  protected void onItemSelected(AbstractRecycleAdapter adapter, RecyclerView parent, View v, int position)
  {
    super.onItemSelected(adapter, parent, v, position);

    if (editable)
    {
      ItemDataProvider item = adapter.getItem(position);
      if (item != null && item.type == TYPE_POOL_MATCH_CELL)
      {
        MatchItemDataProvider dp = (MatchItemDataProvider) item;
        if (isPoolClosedForMid(dp.dateTime, dp.matchId) == false)
        {
          if (selectedPosition >= 0)
          {
            PoolMatchViewHolder vh = (PoolMatchViewHolder) parent.findViewHolderForAdapterPosition(selectedPosition);
            if (vh != null)
            {
              vh.endEditing(this, parent, true);
            }
          }

          if (position != selectedPosition)
          {
            PoolMatchViewHolder vh = (PoolMatchViewHolder) parent.getChildViewHolder(v);
            vh.startEditing(this, parent, true);
            selectedPosition = position;
          }
          else
          {
            selectedPosition = -1;
          }
        }
      }
    }
  }

  public interface OnUpdatedPredictionsChangedListener
  {
    void onUpdatedPredictionsChanged(Collection<MatchPrediction> predictions);
  }

  public static class PredictionItemDataProvider extends ItemDataProvider implements Parcelable, MatchPrediction
  {
    public static final Creator<PredictionItemDataProvider> CREATOR = new Creator<PredictionItemDataProvider>()
    {
      @Override
      public PredictionItemDataProvider createFromParcel(Parcel source)
      {
        return new PredictionItemDataProvider(source);
      }

      @Override
      public PredictionItemDataProvider[] newArray(int size)
      {
        return new PredictionItemDataProvider[size];
      }
    };
    /**
     * pred_win is set by this class to "t1", "t2" or "draw", or keeps whatever value came from the
     * match data.
     */
    String matchId;
    Integer pred_t1_score;
    Integer pred_t2_score;
    String pred_win;
    Integer pred_score;
    Date startDateTime;
    /**
     * When true, a predicted draw needs no winner and equalsPrediction ignores the winner.
     */
    boolean table;

    /**
     * Keys are match_id, t1, t2 and win; the match id goes through PoolUtils.removePrefixMid, and
     * the points and start time are not included.
     */
    @Override
    public Map toMap()
    {
      Map map = new HashMap();
      map.put("match_id", PoolUtils.removePrefixMid(matchId));
      map.put("t1", pred_t1_score);
      map.put("t2", pred_t2_score);
      map.put("win", pred_win);
      return map;
    }

    PredictionItemDataProvider(MatchItemDataProvider dp)
    {
      matchId = dp.matchId;
      pred_t1_score = dp.pred_t1_score;
      pred_t2_score = dp.pred_t2_score;
      pred_win = dp.pred_win;
      pred_score = dp.pred_score;
      startDateTime = dp.dateTime;
      table = dp.table;
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them; the start time comes
     * back from a millisecond string and the table flag from "true" or "false".
     */
    PredictionItemDataProvider(Parcel source)
    {
      matchId = source.readString();
      // The scores travel as values, so an open match's null scores survive the parcel.
      pred_t1_score = (Integer) source.readValue(Integer.class.getClassLoader());
      pred_t2_score = (Integer) source.readValue(Integer.class.getClassLoader());
      pred_win = source.readString();
      pred_score = (Integer) source.readValue(Integer.class.getClassLoader());
      String startMillis = source.readString();
      startDateTime = startMillis == null ? null : new Date(Long.parseLong(startMillis));
      table = Boolean.parseBoolean(source.readString());
    }

    @Override
    public int describeContents()
    {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
      dest.writeString(matchId);
      dest.writeValue(pred_t1_score);
      dest.writeValue(pred_t2_score);
      dest.writeString(pred_win);
      dest.writeValue(pred_score);
      // The start time is written as a millisecond string so that a null date stays null after the
      // round trip.
      dest.writeString(startDateTime == null ? null : Long.toString(startDateTime.getTime()));
      dest.writeString(Boolean.toString(table));
    }

    @Override
    public String getId()
    {
      return matchId;
    }

    public void setPredictionT1(int value)
    {
      pred_t1_score = value;
    }

    public void setPredictionT2(int value)
    {
      pred_t2_score = value;
    }

    public void setPredictionWinT1()
    {
      pred_win = "t1";
    }

    public void setPredictionWinT2()
    {
      pred_win = "t2";
    }

    @Override
    public String getPredictionWinner()
    {
      return pred_win;
    }

    @Override
    public Integer getPredictionScore()
    {
      return pred_score;
    }

    @Override
    public boolean isPredictionWinT1()
    {
      return Objects.equals(pred_win, "t1");
    }

    @Override
    public boolean isPredictionWinT2()
    {
      return Objects.equals(pred_win, "t2");
    }

    @Override
    public Integer getPredictionT1()
    {
      return pred_t1_score;
    }

    @Override
    public Integer getPredictionT2()
    {
      return pred_t2_score;
    }

    /**
     * True only when both scores are set and equal: 2-2 gives true, while null-null gives false.
     */
    @Override
    public boolean equalsPredictionScore()
    {
      return Objects.equals(pred_t1_score, pred_t2_score) && pred_t1_score != null;
    }

    @Override
    public boolean hasPredictionWinner()
    {
      return isPredictionWinT1() || isPredictionWinT2();
    }

    /**
     * A non-table 1-1 needs a winner; 2-1, or 1-1 in a table match, does not.
     */
    @Override
    public boolean shouldHavePredictionWinner()
    {
      return !table && equalsPredictionScore();
    }

    @Override
    public boolean equalsPrediction(MatchPrediction o)
    {
      // This returns true only when the id, both scores and, outside table matches, the winner are
      // all equal.
      return getId().equals(o.getId())
          && Objects.equals(getPredictionT1(), o.getPredictionT1())
          && Objects.equals(getPredictionT2(), o.getPredictionT2())
          && (table || Objects.equals(getPredictionWinner(), o.getPredictionWinner()));
    }

    /**
     * Compares unboxed scores, so both must be set first; startEditing turns null scores into 0
     * before any call. 2-1 gives "t1", 1-3 gives "t2", 1-1 gives "draw".
     */
    @Override
    public void determineWinner()
    {
      if (pred_t1_score > pred_t2_score)
      {
        setPredictionWinT1();
      }
      else if (pred_t2_score > pred_t1_score)
      {
        setPredictionWinT2();
      }
      else
      {
        pred_win = "draw";
      }
    }

    @Override
    public boolean isPoolClosed()
    {
      return PoolSchemaRecycleAdapter.isPoolClosedForMid(startDateTime, matchId);
    }

    /**
     * Compares match id, both scores, winner and points, but not the start time or table flag.
     */
    @Override
    public boolean equals(Object o)
    {
      if (this == o)
      {
        return true;
      }
      if (o == null || getClass() != o.getClass())
      {
        return false;
      }
      PredictionItemDataProvider that = (PredictionItemDataProvider) o;
      return matchId.equals(that.matchId)
          && Objects.equals(pred_t1_score, that.pred_t1_score)
          && Objects.equals(pred_t2_score, that.pred_t2_score)
          && Objects.equals(pred_win, that.pred_win)
          && Objects.equals(pred_score, that.pred_score);
    }

    @Override
    public int hashCode()
    {
      // Uses only the match id, which equal instances always share.
      return matchId != null ? matchId.hashCode() : 0;
    }

    @Override
    public String toString()
    {
      final StringBuilder sb = new StringBuilder("PredictionItemDataProvider{");
      sb.append("matchId='").append(matchId).append('\'');
      sb.append(", pred_t1_score=").append(pred_t1_score);
      sb.append(", pred_t2_score=").append(pred_t2_score);
      sb.append(", pred_win='").append(pred_win).append('\'');
      sb.append(", pred_score=").append(pred_score);
      sb.append('}');
      return sb.toString();
    }
  }

  public interface MatchPrediction
  {
    String getId();

    Map toMap();

    Integer getPredictionScore();

    boolean isPredictionWinT1();

    boolean isPredictionWinT2();

    String getPredictionWinner();

    Integer getPredictionT1();

    Integer getPredictionT2();

    boolean equalsPredictionScore();

    boolean hasPredictionWinner();

    boolean shouldHavePredictionWinner();

    boolean equalsPrediction(MatchPrediction o);

    void setPredictionT1(int value);

    void setPredictionT2(int value);

    void setPredictionWinT1();

    void setPredictionWinT2();

    void determineWinner();

    boolean isPoolClosed();
  }

  /**
   * prediction is the working copy being edited, possibly the same object held in the adapter's
   * pending map; originalPrediction is rebuilt from the match data on each bind and is what edits
   * are compared against.
   */
  public static class PoolMatchViewHolder extends SchemaRecycleAdapter.MatchViewHolder
  {
    ViewGroup picker;
    NumberPicker numberPicker1;
    NumberPicker numberPicker2;

    MaterialRadioButton winT1;
    MaterialRadioButton winT2;
    ImageView errorIcon;

    MaterialCardView poolScoreGroup;
    TextView poolScoreView;
    MaterialCardView matchPool;

    TextView matchStand1;
    TextView matchStand2;
    TextView matchWs;

    boolean editing;

    MatchPrediction prediction;
    MatchPrediction originalPrediction;

    /**
     * Gives the real result labels of a pool cell their own live and non-live text appearances.
     */
    @Override
    protected void setLiveColors(Context context, boolean live)
    {
      if (live)
      {
        int scoreStyle = R.style.TextAppearance_Football_MatchLiveScoreLabelPool;
        int wsStyle = R.style.TextAppearance_Football_MatchLiveWsLabelPool;
        matchStand1.setTextAppearance(context, scoreStyle);
        matchStand2.setTextAppearance(context, scoreStyle);
        matchWs.setTextAppearance(context, wsStyle);
      }
      else
      {
        int scoreStyle = R.style.TextAppearance_Football_MatchScoreLabelPool;
        int wsStyle = R.style.TextAppearance_Football_MatchWsLabelPool;
        matchStand1.setTextAppearance(context, scoreStyle);
        matchStand2.setTextAppearance(context, scoreStyle);
        matchWs.setTextAppearance(context, wsStyle);
      }
    }

    /**
     * The own-prediction labels go INVISIBLE rather than GONE while editing, so they keep their
     * space. The winner buttons show only on an open pool with a draw that needs a winner. The
     * error icon then shows if no winner is set and either the cell is not editing or the stored
     * scores were already a draw; for example, editing a stored 1-0 into 1-1 shows no icon, while
     * a non-editing 1-1 without a winner does.
     */
    void updateCell()
    {
      picker.setVisibility(editing ? View.VISIBLE : View.GONE);
      stand1.setVisibility(!editing ? View.VISIBLE : View.INVISIBLE);
      stand2.setVisibility(!editing ? View.VISIBLE : View.INVISIBLE);
      errorIcon.setVisibility(View.INVISIBLE);
      if (prediction != null && !prediction.isPoolClosed() && prediction.shouldHavePredictionWinner())
      {
        winT1.setVisibility(View.VISIBLE);
        winT2.setVisibility(View.VISIBLE);
        if (!prediction.hasPredictionWinner() && (!editing || originalPrediction.equalsPredictionScore()))
        {
          errorIcon.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        winT1.setVisibility(View.INVISIBLE);
        winT2.setVisibility(View.INVISIBLE);
      }
    }

    String intToString(Integer value)
    {
      return value != null ? Integer.toString(value) : null;
    }

    PoolMatchViewHolder(View v, int viewType)
    {
      super(v, viewType);

      picker = v.findViewById(R.id.picker_layout);

      winT1 = v.findViewById(R.id.winT1);
      winT2 = v.findViewById(R.id.winT2);
      // Hidden until updateCell decides from the prediction.
      winT1.setVisibility(View.INVISIBLE);
      winT2.setVisibility(View.INVISIBLE);

      errorIcon = v.findViewById(R.id.error_icon);
      errorIcon.setVisibility(View.GONE);
      // Tapping the icon shows the translated explanation; OK clicks the cell itself when its
      // picker is hidden, so the cell opens for choosing a winner.
      errorIcon.setOnClickListener(view -> {
        I18nData i18n = CommonDataManager.getInstance().i18n();
        String title = i18n.translateKey("choose_winner");
        String message = i18n.translateKey("choose_winner_desc");

        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
          // Open the cell's picker so a winner can be chosen
          if (picker != null && picker.getVisibility() == View.GONE)
          {
            v.performClick();
          }
          dialogInterface.dismiss();
        });
        AlertDialog alertDialog = builder.create();
        // A touch outside the dialog does not dismiss it.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
      });

      numberPicker1 = v.findViewById(R.id.numberPicker1);
      numberPicker2 = v.findViewById(R.id.numberPicker2);
      // Score choices run from 0 to 19 and do not wrap, so scrolling stops at either end.
      numberPicker1.setMinValue(0);
      numberPicker1.setMaxValue(19);
      numberPicker2.setMinValue(0);
      numberPicker2.setMaxValue(19);
      numberPicker1.setWrapSelectorWheel(false);
      numberPicker2.setWrapSelectorWheel(false);

      poolScoreGroup = v.findViewById(R.id.pool_score);
      poolScoreView = v.findViewById(R.id.score);

      matchPool = v.findViewById(R.id.pool_match);
      matchStand1 = matchPool.findViewById(R.id.matchStand1);
      matchStand2 = matchPool.findViewById(R.id.matchStand2);
      matchWs = matchPool.findViewById(R.id.matchWs);
    }

    /**
     * Overridden with an empty body, so pool cells skip whatever the base class does here.
     */
    @Override
    protected void setMatchMinute(Context context, SchemaMatchItemDataProvider dp, LayoutInflater inflater, boolean show)
    {
    }

    void bind(PoolSchemaRecycleAdapter adapter, MatchPrediction prediction, SchemaMatchItemDataProvider dp, boolean selected)
    {
      // Order matters: the base fields are bound first, then points or kickoff time, the real
      // result, the prediction labels, the visibility pass, and last the reopening of an open
      // cell.
      super.bind(adapter, dp);
      Context context = adapter.context;
      editing = selected;
      this.prediction = prediction;
      // Built from the match data rather than from a pending edit, so an edit changed back to the
      // stored value can be detected and dropped.
      originalPrediction = new PredictionItemDataProvider(dp);

      boolean poolClosed = prediction.isPoolClosed();
      // Card colours: 0 points uses the pool background attribute with primary text; 10 or more,
      // for example 12, uses dark gold with white; 1 to 9 uses the secondary colour with white.
      if (poolClosed && dp.pred_score != null)
      {
        poolScoreGroup.setVisibility(View.VISIBLE);
        if (dp.pred_score == 0)
        {
          int bgColor = UIUtils.getColorForAttribute(context, R.attr.colorBackgroundPoolMatch);
          poolScoreGroup.setCardBackgroundColor(bgColor);
          int txtColor = UIUtils.getColorForAttribute(context, android.R.attr.textColorPrimary);
          poolScoreView.setTextColor(txtColor);
        }
        else if (dp.pred_score >= 10)
        {
          int bgColor = context.getResources().getColor(R.color.gold_color_dark);
          poolScoreGroup.setCardBackgroundColor(bgColor);
          int txtColor = Color.WHITE;
          poolScoreView.setTextColor(txtColor);
        }
        else
        {
          int bgColor = context.getResources().getColor(R.color.colorSecondary);
          poolScoreGroup.setCardBackgroundColor(bgColor);
          int txtColor = Color.WHITE;
          poolScoreView.setTextColor(txtColor);
        }
        poolScoreView.setText(intToString(dp.pred_score));
        ws.setText(CommonDataManager.getInstance().i18n().translateKey("points"));
      }
      else
      {
        // An open match, or one with no points yet, shows its kickoff time in the slot where
        // "points" would go; one without a start time leaves the slot empty.
        String date = dp.dateTime == null ? null : android.text.format.DateUtils.formatDateTime(FootballApplication.getContext(), dp.dateTime.getTime(), android.text.format.DateUtils.FORMAT_SHOW_TIME);
        ws.setText(date);
        poolScoreGroup.setVisibility(View.GONE);
      }

      // The real result shows only on a closed pool whose scores are non-empty after stripping
      // dashes, so "-" hides the result while "2" shows it.
      if (poolClosed && !StringUtils.isEmpty(StringUtils.strip(dp.t1_score, "-")) && !StringUtils.isEmpty(StringUtils.strip(dp.t2_score, "-")))
      {
        matchPool.setVisibility(View.VISIBLE);
        setMatch(adapter, dp);
      }
      else
      {
        matchPool.setVisibility(View.GONE);
      }

      setPrediction(adapter, prediction);

      updateCell();

      // A rebound editing cell, maybe in a holder of another match, gets its pickers and their
      // listeners again.
      if (selected)
      {
        startEditing(adapter, null, false);
      }
    }

    void setMatch(SchemaRecycleAdapter adapter, SchemaMatchItemDataProvider dp)
    {
      matchStand1.setText(dp.t1_score);
      matchStand2.setText(dp.t2_score);
      matchWs.setText(dp.ws);
      boolean t1win = "t1".equals(dp.win);
      boolean t2win = "t2".equals(dp.win);
      setMatchWin(adapter, t1win, t2win);
    }

    /**
     * The winner dot goes left of team one's score or right of team two's; with no winner, or no
     * dot drawable, both labels are cleared.
     */
    void setMatchWin(SchemaRecycleAdapter adapter, boolean t1win, boolean t2win)
    {
      boolean hasWinner = t1win || t2win;
      Drawable dot = hasWinner ? adapter.dot : null;
      if (dot != null)
      {
        matchStand1.setCompoundDrawablesWithIntrinsicBounds(t1win ? dot : null, null, null, null);
        matchStand2.setCompoundDrawablesWithIntrinsicBounds(null, null, t2win ? dot : null, null);
      }
      else
      {
        matchStand1.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        matchStand2.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
      }
    }

    /**
     * A null score shows the streepje string. Winner flags are passed as true only when a winner
     * is required, so a 2-1 prediction whose pred_win is "t1" still passes both as false.
     */
    void setPrediction(PoolSchemaRecycleAdapter adapter, MatchPrediction prediction)
    {
      String t1 = intToString(prediction.getPredictionT1());
      String t2 = intToString(prediction.getPredictionT2());
      stand1.setText(t1 == null ? adapter.context.getResources().getString(R.string.streepje) : t1);
      stand2.setText(t2 == null ? adapter.context.getResources().getString(R.string.streepje) : t2);

      boolean shouldHaveAWinner = prediction.shouldHavePredictionWinner();
      setWin(adapter, shouldHaveAWinner && prediction.isPredictionWinT1(), shouldHaveAWinner && prediction.isPredictionWinT2());
    }

    /**
     * determineWinner first sets the winner from the scores, for example 3-1 gives "t1". On a draw
     * that needs a winner, the checked radio button replaces "draw"; with neither checked it stays
     * "draw", so hasPredictionWinner is false and the error icon can show. The result is then
     * stored in or removed from the pending map, and visibility is refreshed.
     */
    void onChangedPrediction(PoolSchemaRecycleAdapter adapter)
    {

      prediction.determineWinner();
      if (prediction.shouldHavePredictionWinner() && prediction.equalsPredictionScore())
      {
        if (winT1.isChecked())
        {
          prediction.setPredictionWinT1();
        }
        else if (winT2.isChecked())
        {
          prediction.setPredictionWinT2();
        }
      }

      // A prediction that is back to its bound value is dropped from the pending map. Only a real
      // difference is kept for submission.
      if (prediction.equalsPrediction(originalPrediction))
      {
        adapter.removeUpdatedPrediction(prediction);
      }
      else
      {
        adapter.setUpdatedPrediction(prediction);
      }

      updateCell();
    }

    /**
     * Null scores become 0-0, so opening a cell with no prediction already yields a 0-0 edit that
     * differs from the stored nulls and is put in the pending map by onChangedPrediction.
     */
    void startEditing(PoolSchemaRecycleAdapter adapter, RecyclerView parent, boolean withAnimation)
    {
      if (prediction.getPredictionT1() == null)
      {
        prediction.setPredictionT1(0);
      }
      if (prediction.getPredictionT2() == null)
      {
        prediction.setPredictionT2(0);
      }
      numberPicker1.setValue(prediction.getPredictionT1());

      // Listeners are removed before restoring the checked state, so restoring does not flip the
      // other button or record a change.
      winT1.setOnCheckedChangeListener(null);
      winT2.setOnCheckedChangeListener(null);

      winT1.setChecked(prediction.isPredictionWinT1());
      winT2.setChecked(prediction.isPredictionWinT2());

      numberPicker2.setValue(prediction.getPredictionT2());

      // A 300 ms bounds and fade transition on the parent, which must be non-null here; scrolling
      // and recording the prediction wait for the transition to end.
      if (withAnimation)
      {
        TransitionSet tset = new TransitionSet();
        ChangeBounds bounds = new ChangeBounds();
        Fade fade = new Fade();
        tset.addTransition(bounds).addTransition(fade);
        tset.setDuration(300);

        tset.addListener(new Transition.TransitionListener()
        {
          @Override
          public void onTransitionStart(Transition transition)
          {
          }

          @Override
          public void onTransitionEnd(Transition transition)
          {
            adapter.scrollToPosition(getAdapterPosition());
            onChangedPrediction(adapter);
          }

          @Override
          public void onTransitionCancel(Transition transition)
          {
          }

          @Override
          public void onTransitionPause(Transition transition)
          {
          }

          @Override
          public void onTransitionResume(Transition transition)
          {
          }
        });


        TransitionManager.beginDelayedTransition(parent, tset);
      }
      else
      {
        // Without a parent, as when bind restores the editing cell, the list is not scrolled.
        if (parent != null)
        {
          adapter.scrollToPosition(getAdapterPosition());
        }
        onChangedPrediction(adapter);
      }

      numberPicker1.setOnValueChangedListener((view, oldVal, newVal) -> {
        if (prediction != null)
        {
          prediction.setPredictionT1(newVal);
        }
        onChangedPrediction(adapter);
      });

      numberPicker2.setOnValueChangedListener((view, oldVal, newVal) -> {
        if (prediction != null)
        {
          prediction.setPredictionT2(newVal);
        }
        onChangedPrediction(adapter);
      });

      // Checking one button unchecks the other, and unchecking one checks the other; the nested
      // listener call stops there because setChecked with an unchanged state does not notify.
      winT1.setOnCheckedChangeListener((compoundButton, isChecked) -> {
        winT2.setChecked(!isChecked);
        onChangedPrediction(adapter);
      });

      winT2.setOnCheckedChangeListener((compoundButton, isChecked) -> {
        winT1.setChecked(!isChecked);
        onChangedPrediction(adapter);
      });

      // Set after the listeners are in place, so updateCell shows the pickers and hides the
      // own-prediction labels.
      editing = true;
      updateCell();
    }

    /**
     * Rewrites the labels from the edited prediction before closing. cancelEditing skips that
     * step, so its labels keep what bind last set; neither removes the pending edit.
     */
    void endEditing(PoolSchemaRecycleAdapter adapter, RecyclerView parent, boolean withAnimation)
    {
      if (prediction != null)
      {
        setPrediction(adapter, prediction);
      }
      finishEditing(adapter, parent, withAnimation);
    }

    void cancelEditing(PoolSchemaRecycleAdapter adapter, RecyclerView parent, boolean withAnimation)
    {
      finishEditing(adapter, parent, withAnimation);
    }

    /**
     * With animation the parent must be non-null, since the transition runs on it.
     */
    void finishEditing(PoolSchemaRecycleAdapter adapter, RecyclerView parent, boolean withAnimation)
    {
      if (withAnimation)
      {
        TransitionSet tset = new TransitionSet();
        ChangeBounds bounds = new ChangeBounds();
        Fade fade = new Fade();
        tset.addTransition(bounds).addTransition(fade);
        tset.setDuration(300);
        TransitionManager.beginDelayedTransition(parent, tset);
      }

      if (prediction != null)
      {
        if (prediction.equalsPredictionScore())
        {
          errorIcon.setVisibility(View.VISIBLE);
        }
      }

      // Cleared before updateCell so the pickers hide and the prediction labels return.
      editing = false;
      updateCell();
    }
  }

}
