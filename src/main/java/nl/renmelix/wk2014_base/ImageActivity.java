/*
 * Shows a single image full-screen as the target of a shared-element transition that opens it. The
 * image address, an optional cache signature and a flag for animating the outline corners arrive
 * as Intent extras and are saved again across recreation. onCreate postpones the enter transition
 * until Glide has either delivered the image or failed. When the flag is set, a nested Transition
 * animates the view's outline between rounded and square corners as the shared element changes
 * size.
 */
package nl.renmelix.wk2014_base;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.transition.Transition;
import android.transition.TransitionSet;
import android.transition.TransitionValues;
import android.util.AttributeSet;
import android.util.Property;
import android.util.Size;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;

import nl.renmelix.activity.StandardActivity;
import nl.renmelix.utils.LogUtils;

public class ImageActivity extends StandardActivity {
	private static final String TAG = LogUtils.makeLogTag(ImageActivity.class);

	private ImageView 					mDetailImageView;
	private String 						uri;
	private String 						signature;
	private boolean 					changeOutlineRadius;

	/**
	 * The extra keys "uri", "signature" and "changeOutlineRadius" must match those read in
	 * readBundle and written in onSaveInstanceState, or the values are lost.
	 */
	public static Intent newIntent(Context packageContext, String uri, String signature, boolean changeOutlineRadius) {
		final Intent intent = new Intent(packageContext, ImageActivity.class);
		intent.putExtra("uri", uri);
		intent.putExtra("signature", signature);
		intent.putExtra("changeOutlineRadius", changeOutlineRadius);
		return intent;
	}

	/**
	 * Writes the same keys as newIntent, so readBundle can restore the fields from a saved state
	 * exactly as from the launch extras.
	 */
	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("uri", uri);
		outState.putString("signature", signature);
		outState.putBoolean("changeOutlineRadius", changeOutlineRadius);
	}

	/**
	 * A missing "signature" leaves the field null, which onCreate treats as "load without
	 * signature"; a missing flag reads as false.
	 */
	@Override protected void readBundle(Bundle bundle) {
		super.readBundle(bundle);
		uri = bundle.getString("uri");
		signature = bundle.getString("signature");
		changeOutlineRadius = bundle.getBoolean("changeOutlineRadius");
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// findViewById needs the content view from setContentLayout, and the outline flag and uri
		// must already be read, so this has to follow super.onCreate.
		mDetailImageView = findViewById(R.id.detail_image);

		final Transition sharedElementEnterTransition = getWindow().getSharedElementEnterTransition();
		// The extra transition can only be added to a TransitionSet; any other enter transition is
		// left unchanged and no outline animation runs.
		if (changeOutlineRadius && sharedElementEnterTransition instanceof TransitionSet) {
			final TransitionSet set = (TransitionSet) sharedElementEnterTransition;
			final ChangeOutlineRadius transition = new ChangeOutlineRadius();
			set.addTransition(transition);
		}

		// Holds the shared-element animation back until the image is known, so it does not run on
		// an empty view; both listener callbacks below must release it.
		supportPostponeEnterTransition();
		RequestBuilder<Drawable>    requestBuilder;
		RequestManager              requestManager = Glide.with(mDetailImageView);
		if (signature == null) {
			requestBuilder = requestManager.load(uri);
		} else {
			// The signature is added both to the request address and as Glide's cache key, so a
			// changed signature misses the cache. Example: uri "a/p.png" and signature "7" load
			// "a/p.png?signature=7".
			String      signatureUri = uri + "?" + "signature=" + signature;
			requestBuilder =  requestManager.load(signatureUri).signature(new ObjectKey(signature));
		}
		// dontTransform keeps Glide from scaling or cropping the bitmap, leaving sizing to the
		// ImageView as laid out for the transition.
		requestBuilder
			.apply(new RequestOptions().dontTransform())
			.listener(new RequestListener<Drawable>() {
				// Starting the postponed transition on failure as well keeps the screen from
				// staying blocked; returning false lets Glide still apply its normal error
				// handling.
				@Override
				public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
					supportStartPostponedEnterTransition();
					return false;
				}

				// Returning false lets Glide set the drawable on the view itself after the
				// transition has been released.
				@Override
				public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
					supportStartPostponedEnterTransition();
					return false;
				}
			})
			.into(mDetailImageView);

	}

	@Override protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override protected void setContentLayout() {
		setContentView(R.layout.activity_image);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
			case android.R.id.home:
				// Finishing this way plays the shared-element transition in reverse instead of
				// closing at once.
				supportFinishAfterTransition();
				return true;
			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Records each visible ImageView's size at the start and end of the transition and uses the
	 * change in size to choose the direction of the corner animation.
	 */
	private static class ChangeOutlineRadius extends Transition {
		private final static String SIZE = "ChangeOutlineRadiusTransition:outlineSize";

		public ChangeOutlineRadius(){
			super();
		}
		public ChangeOutlineRadius(Context context, AttributeSet attrs){
			super(context, attrs);
		}

		@Override public String[] getTransitionProperties() {
			return new String[]{ SIZE };
		}

		/**
		 * Only visible ImageViews get a size entry; for other views nothing is recorded and
		 * isTransitionRequired can return false.
		 */
		@Override public void captureStartValues(TransitionValues transitionValues) {
			final View view = transitionValues.view;
			if (view instanceof ImageView && view.getVisibility() == View.VISIBLE) {
				transitionValues.values.put(SIZE, new Size(view.getWidth(), view.getHeight()));
			}
		}

		@Override public void captureEndValues(TransitionValues transitionValues) {
			final View view = transitionValues.view;
			if (view instanceof ImageView && view.getVisibility() == View.VISIBLE) {
				transitionValues.values.put(SIZE, new Size(view.getWidth(), view.getHeight()));
			}
		}

		/**
		 * Runs when either end has a size, so a view that appears or disappears still reaches
		 * createAnimator, which then returns null for the missing side.
		 */
		@Override public boolean isTransitionRequired(TransitionValues startValues, TransitionValues endValues) {
			return (startValues != null && startValues.values.containsKey(SIZE))
					|| (endValues != null && endValues.values.containsKey(SIZE));
		}

		@Override
		public Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues, TransitionValues endValues) {
			final View view = endValues.view;
			// Clipping to the outline is what makes the rounded corners set by
			// OutlineRadiusProperty visible.
			view.setClipToOutline(true);

			final Size startSize = (startValues != null && startValues.values.containsKey(SIZE) )? (Size) startValues.values.get(SIZE) : null;
			final Size endSize = (endValues != null && endValues.values.containsKey(SIZE) )? (Size) endValues.values.get(SIZE) : null;
			// Any missing or zero-sized end yields no animator, because the direction below cannot
			// be judged.
			if ( startSize != null && endSize != null && startSize.getWidth() != 0 && endSize.getWidth() != 0 && startSize.getHeight() != 0 && endSize.getHeight() != 0 ) {
				LogUtils.LOGI(TAG, "start size: "+startSize);
				LogUtils.LOGI(TAG, "end size: "+endSize);

				// Counts as smaller only if width and height both shrink. Example: 400x400 to
				// 100x100 animates 0 to 1, ending fully rounded; 100x100 to 400x400 goes 1 to 0,
				// back to square corners.
				boolean viewIsGettingSmaller = startSize.getWidth() > endSize.getWidth() && startSize.getHeight() > endSize.getHeight();
				return ObjectAnimator.ofFloat(view, new OutlineRadiusProperty(), viewIsGettingSmaller? 0f : 1f, viewIsGettingSmaller? 1f : 0f);
			}
			return null;
		}

		/**
		 * Maps the animated fraction to a corner radius by replacing the view's outline provider
		 * on every frame.
		 */
		private static class OutlineRadiusProperty extends Property<View, Float> {
			public OutlineRadiusProperty() {
				super(Float.class, "outlineRadius");
			}

			/**
			 * Reading always gives 0; the animator is always given explicit start and end values,
			 * so this value is not needed.
			 */
			@Override public Float get(View object) {
				return 0f;
			}

			@Override public void set(View object, final Float value) {
				object.setOutlineProvider(new ViewOutlineProvider() {
					@Override public void getOutline(View view, Outline outline) {
						// The radius is value times half the width, using integer division: width
						// 101 at value 1 gives 50. A zero width leaves the outline unset.
						int diameter = view.getWidth();
						if ( diameter > 0 ) {
							outline.setRoundRect(0,0, view.getWidth(), view.getHeight(), value*(diameter/2));
						}
					}
				});
			}

		}
	}

}
