/*
 * Stand-in for the image cropper's crop view; here it only holds the option enums the crop screen
 * is configured with. CropImageActivity always makes a rectangular crop and draws no guidelines.
 */
package com.theartofdev.edmodo.cropper;

public final class CropImageView {
    private CropImageView() {
    }

    public enum CropShape {
        RECTANGLE,
        OVAL
    }

    public enum Guidelines {
        OFF,
        ON_TOUCH,
        ON
    }
}
