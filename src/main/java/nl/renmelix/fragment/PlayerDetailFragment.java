/*
 * Shows one player's details. The PlayerState comes from newInstance or from the saved bundle, and
 * it is fetched again on every onResume. When that fetch succeeds, its data map goes to
 * updateView, which fills the views found in onCreateView and reveals the details block. Those
 * views must exist before fetch runs, since updateView writes to all of them except the image view
 * without null checks.
 */
package nl.renmelix.fragment;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import nl.renmelix.data.CommonDataManager;
import nl.renmelix.data.I18nData;
import nl.renmelix.data.NamesI18nData;
import nl.renmelix.state.PlayerState;
import nl.renmelix.utils.Callback;
import nl.renmelix.utils.ImageLoaderUtils;
import nl.renmelix.utils.LogUtils;
import nl.renmelix.wk2014_base.R;

import org.apache.commons.lang3.StringUtils;

public class PlayerDetailFragment extends StandardFragment implements Reloadable {

  public static final int EXPIRATION_INTERVAL = 1000 * 60 * 60; // One hour
  private static final String TAG = LogUtils.makeLogTag(PlayerDetailFragment.class);

  /**
   * Parcelled under "state" on save and restored by readBundle; fetch reads it without a null
   * check.
   */
  protected PlayerState state;
  private View playerDetails;
  private ScrollView scrollView;

  private TextView playerTextView;
  private TextView clubTextView;
  private TextView clubLabelTextView;
  private TextView birthDateTextView;
  private TextView birthDateLabelTextView;
  private TextView birthPlaceTextView;
  private TextView birthPlaceLabelTextView;
  private TextView positionTextView;
  private TextView positionLabelTextView;
  private TextView heightTextView;
  private TextView heightLabelTextView;
  private TextView careerTextView;
  private TextView careerLabelTextView;
  private ImageView playerImageView;

  public static PlayerDetailFragment newInstance(PlayerState state) {
    PlayerDetailFragment pf = new PlayerDetailFragment();
    pf.state = state;
    return pf;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putParcelable("state", state);
  }

  @Override
  protected void readBundle(Bundle bundle) {
    state = bundle.getParcelable("state");
  }

  @Override
  public boolean canViewScrollUp() {
    // Any vertical scroll offset above 0 counts as scrolled; before the view exists the result is
    // false.
    return scrollView != null && scrollView.getScrollY() > 0;
  }

  /**
   * Parses a yyyy-MM-dd string and formats it as a date for the current locale. Null input,
   * unparseable input and a null parse result all yield null, which clears the text view.
   */
  private String translateBirthdate(String birthDate) {
    if (birthDate != null) {
      try {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date d = sdf.parse(birthDate);
        if (d != null) return DateUtils.formatDateTime(getActivity(), d.getTime(), DateUtils.FORMAT_SHOW_DATE);
      } catch (ParseException e) {
        // Do nothing, date cannot be parsed
      }
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    // When the fragment UI is not active, null is returned and none of the view fields are
    // assigned.
    if (isFragmentUIActive()) {
      View result = inflater.inflate(R.layout.fragment_player_detail, null);
      playerDetails = result.findViewById(R.id.playerdetails);
      scrollView = result.findViewById(R.id.player_detail_scrollview);
      playerTextView = result.findViewById(R.id.player);
      clubTextView = result.findViewById(R.id.club);
      clubLabelTextView = result.findViewById(R.id.clubLabel);
      birthDateTextView = result.findViewById(R.id.birthDate);
      birthDateLabelTextView = result.findViewById(R.id.birthDateLabel);
      birthPlaceTextView = result.findViewById(R.id.birthPlace);
      birthPlaceLabelTextView = result.findViewById(R.id.birthPlaceLabel);
      positionTextView = result.findViewById(R.id.position);
      positionLabelTextView = result.findViewById(R.id.positionLabel);
      heightTextView = result.findViewById(R.id.height);
      heightLabelTextView = result.findViewById(R.id.heightLabel);
      careerTextView = result.findViewById(R.id.career);
      careerLabelTextView = result.findViewById(R.id.careerLabel);
      playerImageView = result.findViewById(R.id.playerImage);

      // Kept hidden until updateView receives a non-null player.
      playerDetails.setVisibility(View.GONE);
      return result;
    } else {
      return null;
    }
  }

  private void updateView(Map player) {

    // A null map hides the whole details block instead of clearing each field.
    if (player == null) {
      playerDetails.setVisibility(View.GONE);
    } else {
      I18nData i18n = CommonDataManager.getInstance().i18n();
      NamesI18nData namesI18n = CommonDataManager.getInstance().namesI18n();
      // Get objects
      String fullname = (String) player.get("voll_naam");
      String nickname = (String) player.get("naam");
      // The "voll_naam" value is shown unless it is null or "-", in which case "naam" is shown.
      if (fullname != null && !"-".equals(fullname)) {
        playerTextView.setText(fullname);
      } else {
        playerTextView.setText(nickname);
      }
      // A missing club clears the text instead of passing null to translate.
      String club = player.get("club") != null ? namesI18n.translate((String) player.get("club")) : null;
      clubTextView.setText(club);
      clubLabelTextView.setText(i18n.translate("%club"));

      String birthDate = (String) player.get("geb_datum");
      String birthCountry = namesI18n.translateArea((String) player.get("geb_land"));
      String birthPlace = (String) player.get("geb_plaats");
      birthDateTextView.setText(translateBirthdate(birthDate));
      birthDateLabelTextView.setText(i18n.translate("%geb_datum"));
      // Joins place and country with a comma, e.g. place "X" and country "Y" give "X, Y"; a null
      // or empty place shows the translated country alone.
      birthPlace = birthPlace != null && birthPlace.length() > 0 ? birthPlace + ", " + birthCountry : birthCountry;
      birthPlaceTextView.setText(birthPlace);
      birthPlaceLabelTextView.setText(i18n.translate("%geb_plaats"));

      String type = (String) player.get("type");
      String position = (String) player.get("positie");
      // Any non-empty type other than "player" replaces the position with the key "ST" before it
      // is translated.
      if (!StringUtils.isEmpty(type) && !"player".equals(type)) position = "ST";
      positionTextView.setText(i18n.translateKey(position));
      positionLabelTextView.setText(i18n.translate("%positie"));

      String height = (String) player.get("height");
      heightTextView.setText(height);
      heightLabelTextView.setText(i18n.translate("%height"));

      // A missing career list becomes empty and null entries are skipped; the translated names are
      // joined with ", ", so two entries give "A, B".
      List<String> original = player.get("career") != null ? (List<String>) player.get("career") : Collections.<String>emptyList();
      List<String> translatedClubs = new ArrayList<>();
      if (original != null) for (String s : original) if (s != null) translatedClubs.add(namesI18n.translate(s));
      String career = StringUtils.join(translatedClubs, ", ");
      careerTextView.setText(career);
      careerLabelTextView.setText(i18n.translate("%career"));

      String img = (String) player.get("img");
      if (playerImageView != null) {
        if (img != null) {
          // Only spaces are escaped, e.g. "a b.png" becomes "a%20b.png"; a null img hides the
          // image view instead.
          String url = img.replace(" ", "%20");
          ImageLoaderUtils.displayImage(url, playerImageView, DrawableTransitionOptions.withCrossFade());
          playerImageView.setVisibility(View.VISIBLE);
        } else {
          playerImageView.setVisibility(View.GONE);
        }
      }

      playerDetails.setVisibility(View.VISIBLE);
    }
  }

  public void fetch(Callback<Throwable> callback) {
    // The startLoading(true) here is paired with stopLoading(false) in the callback, which runs
    // for both outcomes before the caller's callback.
    startLoading(true);

    state.fetch(this, (err, args) -> {
      stopLoading(false);
      if (err == null) {
        // Data is read from the state with the args the fetch delivered, and the view is refreshed
        // before the caller learns of success.
        updateView(state.getData(this, args));
        callback.onCallback(null);
      } else {
        callback.onCallback(err);
      }
    });
  }

  @Override
  public void notifyRefetch(Callback<Throwable> callback) {
    fetch(callback);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Refetches on every resume and reports errors through showMessageWhenError.
    fetch(showMessageWhenError);
  }

}
