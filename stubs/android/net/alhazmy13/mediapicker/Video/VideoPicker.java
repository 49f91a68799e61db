/*
 * Builder keeps only the extension, which ends the copy's name.
 */
package net.alhazmy13.mediapicker.Video;

import android.app.Activity;

import net.alhazmy13.mediapicker.PickerActivity;

/**
 * Stand-in for the video picker of the media picker library, which no registry here serves: the
 * builder takes the options the app sets, and build() opens PickerActivity for a video, answering
 * under VIDEO_PICKER_REQUEST_CODE with the path list in EXTRA_VIDEO_PATH.
 */
public class VideoPicker {
    public static final int VIDEO_PICKER_REQUEST_CODE = 53213;
    public static final String EXTRA_VIDEO_PATH = "EXTRA_VIDEO_PATH";

    public enum Mode { CAMERA_AND_GALLERY }

    public enum Directory { DEFAULT }

    public enum Extension {
        MP4(".mp4");

        private final String value;

        Extension(String value) {
            this.value = value;
        }
    }

    public static class Builder {
        private final Activity activity;
        private Extension extension = Extension.MP4;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        /**
         * Ignored here, like directory and enableDebuggingMode, which the library applies; no
         * camera recording is offered.
         */
        public Builder mode(Mode mode) {
            return this;
        }

        public Builder directory(Directory directory) {
            return this;
        }

        public Builder extension(Extension extension) {
            this.extension = extension;
            return this;
        }

        public Builder enableDebuggingMode(boolean debug) {
            return this;
        }

        public void build() {
            PickerActivity.start(activity, "video/*", extension.value, EXTRA_VIDEO_PATH, VIDEO_PICKER_REQUEST_CODE);
        }
    }
}
