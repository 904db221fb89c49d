/*
 * Stand-in for the image cropper's crop screen: it shows the picked image and a crop button, built
 * in code. The crop takes the largest centred rectangle of the requested aspect ratio (the whole
 * image when the ratio is not fixed), scales it to fit the requested size, and writes it in the
 * requested format and quality to a new file in the cache dir. It returns RESULT_OK with the file's
 * Uri, or CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE with the exception; back returns RESULT_CANCELED.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Has no movable crop window: the crop is always the centred largest rectangle of the fixed ratio,
 * or the whole image, whereas the library's screen lets the user move, resize, rotate and flip the
 * crop area before saving.
 */
public class CropImageActivity extends Activity {
    private Bitmap image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent options = getIntent();
        try {
            image = decode((Uri) options.getParcelableExtra(CropImage.EXTRA_SOURCE),
                    options.getIntExtra(CropImage.EXTRA_WIDTH, 0), options.getIntExtra(CropImage.EXTRA_HEIGHT, 0));
        } catch (Exception e) {
            finishWithError(e);
            return;
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(image);
        layout.addView(imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        Button crop = new Button(this);
        CharSequence title = options.getCharSequenceExtra(CropImage.EXTRA_BUTTON_TITLE);
        crop.setText(title != null ? title : "Crop");
        crop.setOnClickListener(v -> crop());
        layout.addView(crop, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(layout);
    }

    /** Decodes the image, halving it while it stays at least the requested size, so big photos fit in memory. */
    private Bitmap decode(Uri source, int reqWidth, int reqHeight) throws IOException {
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(source)) {
            BitmapFactory.decodeStream(in, null, decodeOptions);
        }
        int sampleSize = 1;
        while (reqWidth > 0 && reqHeight > 0
                && decodeOptions.outWidth / (sampleSize * 2) >= reqWidth && decodeOptions.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        decodeOptions.inJustDecodeBounds = false;
        decodeOptions.inSampleSize = sampleSize;
        Bitmap bitmap;
        try (InputStream in = getContentResolver().openInputStream(source)) {
            bitmap = BitmapFactory.decodeStream(in, null, decodeOptions);
        }
        if (bitmap == null) {
            throw new IOException("Cannot decode image " + source);
        }
        return bitmap;
    }

    private void crop() {
        Intent options = getIntent();
        int aspectX = options.getIntExtra(CropImage.EXTRA_ASPECT_X, 0);
        int aspectY = options.getIntExtra(CropImage.EXTRA_ASPECT_Y, 0);
        int reqWidth = options.getIntExtra(CropImage.EXTRA_WIDTH, 0);
        int reqHeight = options.getIntExtra(CropImage.EXTRA_HEIGHT, 0);
        String formatName = options.getStringExtra(CropImage.EXTRA_FORMAT);
        Bitmap.CompressFormat format = formatName != null ? Bitmap.CompressFormat.valueOf(formatName) : Bitmap.CompressFormat.JPEG;
        int quality = options.getIntExtra(CropImage.EXTRA_QUALITY, 90);
        try {
            int width = image.getWidth();
            int height = image.getHeight();
            if (options.getBooleanExtra(CropImage.EXTRA_FIX_ASPECT, false) && aspectX > 0 && aspectY > 0) {
                if ((long) width * aspectY > (long) height * aspectX) {
                    width = Math.max(1, height * aspectX / aspectY);
                } else {
                    height = Math.max(1, width * aspectY / aspectX);
                }
            }
            Bitmap cropped = Bitmap.createBitmap(image, (image.getWidth() - width) / 2, (image.getHeight() - height) / 2, width, height);
            if (reqWidth > 0 && reqHeight > 0) {
                float scale = Math.min((float) reqWidth / width, (float) reqHeight / height);
                cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);
            }
            String suffix = format == Bitmap.CompressFormat.PNG ? ".png" : format == Bitmap.CompressFormat.JPEG ? ".jpg" : ".webp";
            File file = File.createTempFile("cropped", suffix, getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                if (!cropped.compress(format, quality, out)) {
                    throw new IOException("Cannot write " + file);
                }
            }
            // The Uri goes under this stub's own extra key, which only the stub
            // CropImage.getActivityResult reads back; the library instead returns a parcelable
            // result object.
            setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT_URI, Uri.fromFile(file)));
            finish();
        } catch (Exception e) {
            finishWithError(e);
        }
    }

    private void finishWithError(Exception error) {
        setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, new Intent().putExtra(CropImage.EXTRA_RESULT_ERROR, error));
        finish();
    }
}
