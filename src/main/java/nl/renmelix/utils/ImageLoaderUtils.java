/*
 * Loads logos and icons with Glide into an ImageView, into a MenuItem icon, or as a Bitmap
 * returned by a blocking call. Each public entry point resolves a logo string the same way. A
 * string with '#' after its first character is split into two asset names, which are loaded one
 * after the other and composited by merge. A string starting with http:, https:, drawable: or
 * content: is loaded as given. Any other string is mapped by assetLogoUri to a lower-case PNG
 * under the app's assets folder. Menu icons are circle-cropped and set from CustomTarget
 * callbacks, so they appear asynchronously after the call returns.
 */
package nl.renmelix.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;

import java.util.concurrent.ExecutionException;

import nl.renmelix.wk2014_base.FootballApplication;

public class ImageLoaderUtils {

    private static final String ASSETS = "file:///android_asset/";


    private static String assetLogoUri(String logo) {

        String logoUri;

        if (logo.startsWith("http:")) {

            logoUri = ASSETS + logo.replaceFirst(".*/([^/?]+).*", "$1").toLowerCase();

        } else {

            logoUri = ASSETS + logo;

        }

        logoUri = logoUri.replace(" ", "_").toLowerCase();

        if (!logoUri.endsWith(".png")) {

            logoUri += ".png";

        }
        return logoUri;
    }

    /**
     * Blocks the calling thread until Glide delivers the bitmap. A failed load surfaces from
     * future.get() as an ExecutionException. Names without a known scheme are resolved through
     * assetLogoUri.
     */
    public static Bitmap getImage(Context context, String logo) throws ExecutionException, InterruptedException {

        String logoUri;

        if (logo.startsWith("http:") || logo.startsWith("https:") || logo.startsWith("drawable:") || logo.startsWith("content:")) {
            logoUri = logo;
        } else {
            logoUri = assetLogoUri(logo);
        }

        FutureTarget<Bitmap> future = Glide.with(context)
                .asBitmap()
                .load(logoUri)
                .submit();

        return future.get();  // this will block until the image is loaded

    }

    private static void loadImage(String logoUri, ImageView view, DrawableTransitionOptions transitionOptions) {
        loadImage(logoUri, view, null, transitionOptions);
    }

    /**
     * Returns early without a view or context, because Glide.with(view) needs both. The transition
     * and error drawable are applied only when non-null.
     */
    private static void loadImage(String logoUri, ImageView view, Drawable error, DrawableTransitionOptions transitionOptions) {
        if (view == null || view.getContext() == null) {
            return;
        }
        RequestBuilder<Drawable> builder = Glide.with(view).load(logoUri);
        if (transitionOptions != null) {
            builder = builder.transition(transitionOptions);
        }
        if (error != null) {
            builder = builder.error(error);
        }
        builder.into(view);
    }


    /**
     * Arrays longer than two are ignored. The first name becomes the background and the second the
     * foreground, and both go through assetLogoUri whatever their scheme.
     */
    private static void loadImage(String[] icons, final ImageView imageView) {
        if (icons == null || imageView == null) {
            return;
        }
        if (icons.length > 2) {
            return;
        }
        final String logoUri1 = assetLogoUri(icons[0]);
        final String logoUri2 = assetLogoUri(icons[1]);
        loadImage(logoUri1, logoUri2, imageView);
    }

    /**
     * The second request starts only inside the first one's ready callback, so bitmap1 is
     * available when merge runs. No failure callback is overridden here, so if either load fails
     * the view keeps its old image.
     */
    private static void loadImage(final String logoUri1, final String logoUri2, final ImageView imageView) {

        if (imageView == null || imageView.getContext() == null) {
            return;
        }

        Glide.with(imageView)
                .asBitmap()
                .load(logoUri1)


                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(final Bitmap bitmap1, Transition<? super Bitmap> transition) {
                        Glide.with(imageView)
                                .asBitmap()
                                .load(logoUri2)
                                .into(new CustomTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(Bitmap bitmap2, Transition<? super Bitmap> transition) {
                                        imageView.setImageBitmap(merge(bitmap1, bitmap2));
                                    }

                                    @Override
                                    public void onLoadCleared(@Nullable Drawable placeholder) {
                                    }
                                });
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }
                });


    }

    private static void loadIcon(Context context, int width, int height, String logoUri, String hashCode, Drawable error, final MenuItem item) {
        RequestOptions options = RequestOptions.circleCropTransform();

        if (hashCode != null  && logoUri!=null) {
            options = options.signature(new ObjectKey(hashCode));
            logoUri += "?signature=" + hashCode;
        }

        RequestBuilder<Drawable> builder = Glide.with(context).load(logoUri).apply(options);

        if (error != null) {
            builder = builder.error(error);
        }

        // Width and height fix the size Glide decodes to, since a MenuItem has no view for Glide
        // to measure.
        builder.into(new CustomTarget<Drawable>(width, height) {
            @Override
            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                item.setIcon(resource);
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                // errorDrawable may be null when no error drawable was set, which leaves the item
                // without an icon.
                item.setIcon(errorDrawable);
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
            }
        });
    }

    private static void loadResIcon(Context context, int width, int height, final int id, final MenuItem item) {
        Glide.with(context).load(id).apply(RequestOptions.circleCropTransform()).into(new CustomTarget<Drawable>(width, height) {
            @Override
            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                item.setIcon(resource);
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
            }
        });
    }

    /**
     * Works like the ImageView version: more than two names are ignored, and both names are
     * resolved as assets.
     */
    private static void loadAssetIcons(Context context, int width, int height, String[] icons, MenuItem item) {
        if (icons == null || item == null) {
            return;
        }
        if (icons.length > 2) {
            return;
        }
        final String logoUri1 = assetLogoUri(icons[0]);
        final String logoUri2 = assetLogoUri(icons[1]);
        loadIcons(context, width, height, logoUri1, logoUri2, item);
    }

    /**
     * Chains two sized bitmap loads and sets the merged result as the icon. Unlike loadIcon, no
     * circle crop is applied.
     */
    private static void loadIcons(final Context context, final int width, final int height, final String logoUri1, final String logoUri2, final MenuItem item) {

        Glide.with(context)
                .asBitmap()
                .load(logoUri1).into(new CustomTarget<Bitmap>(width, height) {
            @Override
            public void onResourceReady(final Bitmap bitmap1, Transition<? super Bitmap> transition) {
                Glide.with(context)
                        .asBitmap()
                        .load(logoUri2)
                        .into(new CustomTarget<Bitmap>(width, height) {

                            @Override
                            public void onResourceReady(Bitmap bitmap2, Transition<? super Bitmap> transition) {

                                // The merged Bitmap is wrapped in a BitmapDrawable built with the
                                // application's resources, so it is density-aware.
                                item.setIcon(new BitmapDrawable(FootballApplication.getApplication().getResources(), merge(bitmap1, bitmap2)));

                            }

                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {
                            }
                        });
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
            }

        });

    }

    /**
     * Because of index > 0, a '#' in the first position does not trigger the two-image path, so
     * "#x" is treated as an asset name. For example, "nl#de" is split into ["nl", "de"].
     */
    public static void displayImage(String logo, ImageView view, Drawable error, DrawableTransitionOptions transitionOptions) {
        if (logo == null || view == null) {
            return;
        }
        int index = logo.indexOf('#');
        if (index > 0) {
            loadImage(logo.split("#"), view);
        } else if (logo.startsWith("http:") || logo.startsWith("https:") || logo.startsWith("drawable:") || logo.startsWith("content:")) {
            loadImage(logo, view, error, transitionOptions);
        } else {
            loadImage(assetLogoUri(logo), view, error, transitionOptions);
        }
    }

    public static void displayImage(String logo, ImageView view, DrawableTransitionOptions transitionOptions) {
        displayImage(logo, view, null, transitionOptions);
    }

    /**
     * With a null logo, a non-zero resource id is loaded instead, and with id 0 nothing happens.
     * Asset logos are loaded with a null hashCode, so they never get a signature.
     */
    public static void displayIcon(Context context, int width, int height, String logo, String hashCode, int id, Drawable error, MenuItem item) {
        if (logo == null) {
            if (id != 0) {
                loadResIcon(context, width, height, id, item);
            }
        } else {
            int index = logo.indexOf('#');
            if (index > 0) {
                loadAssetIcons(context, width, height, logo.split("#"), item);
            } else if (logo.startsWith("http:") || logo.startsWith("https:") || logo.startsWith("drawable:") || logo.startsWith("content:")) {
                loadIcon(context, width, height, logo, hashCode, error, item);
            } else {
                loadIcon(context, width, height, assetLogoUri(logo), null, error, item);
            }
        }
    }

    public static void displayIcon(Context context, int width, int height, String logo, String hashCode, int id, MenuItem item) {
        displayIcon(context, width, height, logo, hashCode, id, null, item);
    }

    public static void displayIcon(Context context, int width, int height, String logo, String hashCode, Drawable error, MenuItem item) {
        displayIcon(context, width, height, logo, hashCode, 0, error, item);
    }

    public static void displayIcon(Context context, int width, int height, String logo, String hashCode, MenuItem item) {
        displayIcon(context, width, height, logo, hashCode, 0, null, item);
    }

    public static void displayIcon(Context context, int width, int height, int id, MenuItem item) {
        loadResIcon(context, width, height, id, item);
    }

    /**
     * Uses a light grey tint, or clears it, so that a filter set earlier on the same view does not
     * carry over. The image then fades in over 1000 ms.
     */
    public static void displayTeamIcon(String logo, ImageView view, boolean doGray) {
        if (logo == null || view == null) {
            return;
        }
        if (doGray) {
            int grey = Color.argb(255, 0xE6, 0xE6, 0xE6);

            // setColorFilter(int) uses SRC_ATOP mode, so the visible pixels are tinted with the
            // grey.
            view.setColorFilter(grey);
        } else {
            view.setColorFilter(null);
        }
        displayImage(logo, view, new DrawableTransitionOptions().crossFade(1000));
    }

    /**
     * Draws the background at 60% scale in the top-left corner of a canvas the background's full
     * size. The foreground, also at 60%, goes in the bottom-right corner. With two 100×100 inputs,
     * the background covers 0–60 and the foreground covers 40–100, and the foreground is drawn on
     * top where they overlap.
     */
    private static Bitmap merge(Bitmap background,
                                Bitmap foreground) {
        int width = background.getWidth();
        int height = background.getHeight();
        Bitmap bmResult = Bitmap.createBitmap(width, height,
                background.getConfig());
        Canvas canvas = new Canvas(bmResult);
        Matrix matrix = new Matrix();
        matrix.postScale(0.6f, 0.6f);
        canvas.drawBitmap(background, matrix, null);
        // The division happens before the multiplication, so a width of 105 gives 60 while the
        // scaled image is 63 wide, and 3 pixels are clipped.
        int foregroundWidth = foreground.getWidth() / 10 * 6;
        int foregroundHeight = foreground.getHeight() / 10 * 6;
        Bitmap bmForeground = Bitmap.createBitmap(foregroundWidth, foregroundHeight, foreground.getConfig());
        Canvas foregroundCanvas = new Canvas(bmForeground);
        foregroundCanvas.drawBitmap(foreground, matrix, null);
        canvas.drawBitmap(bmForeground, width - foregroundWidth, height - foregroundHeight, null);
        return bmResult;
    }


    public static void displayImage(String[] icons, ImageView view) {
        loadImage(icons, view);
    }

    public static void displayImage(Context context, int width, int height, String[] icons, MenuItem item) {
        loadAssetIcons(context, width, height, icons, item);
    }


}
