/*
 * Builder keeps only the extension, which ends the copied file's name.
 */
package net.alhazmy13.mediapicker.Image;

import android.app.Activity;

import net.alhazmy13.mediapicker.PickerActivity;

/**
 * Stand-in for the image picker of the media picker library, which no registry here serves: the
 * builder takes the options the app sets, and build() opens PickerActivity for an image, answering
 * under IMAGE_PICKER_REQUEST_CODE with the path list in EXTRA_IMAGE_PATH.
 */
public class ImagePicker {
    public static final int IMAGE_PICKER_REQUEST_CODE = 42141;
    public static final String EXTRA_IMAGE_PATH = "EXTRA_IMAGE_PATH";

    public enum Mode { CAMERA_AND_GALLERY }

    public enum ComperesLevel { MEDIUM }

    public enum Directory { DEFAULT }

    public enum Extension {
        PNG(".png");

        private final String value;

        Extension(String value) {
            this.value = value;
        }
    }

    public static class Builder {
        private final Activity activity;
        private Extension extension = Extension.PNG;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        /**
         * Ignored here, like every setter but extension, which the library all applies: no
         * resizing, and one image per pick.
         */
        public Builder mode(Mode mode) {
            return this;
        }

        public Builder compressLevel(ComperesLevel level) {
            return this;
        }

        public Builder directory(Directory directory) {
            return this;
        }

        public Builder extension(Extension extension) {
            this.extension = extension;
            return this;
        }

        public Builder scale(int width, int height) {
            return this;
        }

        public Builder allowMultipleImages(boolean allow) {
            return this;
        }

        public Builder enableDebuggingMode(boolean debug) {
            return this;
        }

        public void build() {
            PickerActivity.start(activity, "image/*", extension.value, EXTRA_IMAGE_PATH, IMAGE_PICKER_REQUEST_CODE);
        }
    }
}
