/*
 * Applies one cached asset typeface across Android view trees and runs delayed tasks on background
 * threads. setDefaultFont gets the typeface, walks the window's views with setFont, then sets the
 * action bar title separately.
 */
package org.selmevia.mobile.thematrix.main;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class MxAction {

	/**
	 * Sleeps i milliseconds on a new thread, then runs the task on that same thread, not the UI
	 * thread; an interrupt during the sleep skips the task.
	 */
	public static void setTimeout(final Runnable runnable, final int i) {
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(i);
					runnable.run();
				} catch (InterruptedException e) {
				}
			}
		}).start();
	}

	public static void setDefaultFont(AppCompatActivity activity) {
		ViewGroup root = (ViewGroup) activity.getWindow().getDecorView()
				.getRootView();
		Typeface typeface = getDefaultTypeface(activity);
		setFont(root, typeface);
		TextView tv = activity.findViewById(activity.getResources()
				.getIdentifier("action_bar_title", "id", "android"));
		if (tv != null) {
			tv.setTypeface(typeface);
		}
	}

	private static Typeface defaultTypeface;

	/**
	 * Loaded once through the first caller's context, then returned from the static field whatever
	 * context later callers pass.
	 */
	public static Typeface getDefaultTypeface(Context activity) {
		if (defaultTypeface == null)
			defaultTypeface = Typeface.createFromAsset(activity.getAssets(),
					"ZawgyiOne.ttf");
		return defaultTypeface;
	}

	public static void setFont(ViewGroup root, Typeface font) {
		if (root != null) {
			int len = root.getChildCount();
			for (int i = 0; i < len; i++) {
				View v = root.getChildAt(i);

				try {
					TextView tv = (TextView) v;
					tv.setTypeface(font);
					continue;
				} catch (Exception e) {
				}

				try {
					TextView tv = (TextView) v;
					tv.setTypeface(font);
					continue;
				} catch (Exception e) {
				}

				// Views that are not text views are tried as groups and walked recursively;
				// anything else fails the cast and is skipped.
				try {
					ViewGroup viewgroup = (ViewGroup) v;
					setFont(viewgroup, font);
				} catch (Exception e) {
				}
			}
		}
	}
}
