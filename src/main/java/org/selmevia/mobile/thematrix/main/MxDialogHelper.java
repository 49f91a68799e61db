/*
 * Builds and shows dialogs from layouts looked up by key, applying the shared default typeface to
 * each. One loading dialog and one login dialog are kept in static fields so later calls can
 * update or dismiss them. The alert, loading and hide methods post their work to the activity's UI
 * thread, while the confirm, login and plain creators touch views directly, so their callers must
 * already be on the UI thread.
 */
package org.selmevia.mobile.thematrix.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.selmevia.mobile.thematrix.R;
import org.selmevia.mobile.thematrix.SecureActivity;

public class MxDialogHelper {
	/**
	 * Every layout registered here, default or replacement, needs the view ids looked up below
	 * (text, OK and cancel buttons, image, sign-in button), or findViewById returns null and the
	 * next call on it throws.
	 */
	private static HashMap<String, Integer> layouts = new HashMap<String, Integer>() {
		{
			put("confirm", R.layout.dialog_confirm);
			put("loading", R.layout.dialog_loading);
			put("login", R.layout.dialog_login);
			put("alert", R.layout.dialog_custom);
		}
	};
	public static Dialog mProgressDialog;
	private static Dialog loginDialog;
	public static boolean AUTH = false;
	private static View.OnClickListener onLogin;

	/**
	 * Copies each entry in, overwriting defaults that share a key and adding new keys.
	 */
	public static void setup(HashMap<String, Integer> dialogLayouts) {
		for (Map.Entry<String, Integer> item : dialogLayouts.entrySet()) {

			layouts.put(item.getKey(), item.getValue());
		}
	}

	/**
	 * context must be an Activity or the cast throws. A resId of -1 leaves the image view
	 * untouched; after runs once, right after the OK button dismisses the dialog.
	 */
	public static void showAlert(final Context context, final String title,
			final String text, final int resId, final Runnable after) {
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final Dialog dialog = new Dialog(context);
				dialog.setContentView(layouts.get("alert"));
				MxAction.setFont((ViewGroup) dialog.getWindow().getDecorView()
						.getRootView(), MxAction.getDefaultTypeface(context));
				dialog.setTitle(title);
				TextView t = dialog.findViewById(R.id.text);
				t.setText(text);
				Button dialogButton = dialog
						.findViewById(R.id.dialogButtonOK);

				if (resId != -1) {
					ImageView view = dialog.findViewById(R.id.image);
					view.setImageResource(resId);
				}
				dialogButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						if (after != null) {
							after.run();
						}
					}
				});

				dialog.show();
			}
		});
	}

	/**
	 * context must be a SecureActivity; its byPassForever flag is raised here and lowered again by
	 * hideLoading.
	 */
	public static void showLoading(final Context context, final String title,
			final String text) {
		((SecureActivity) context).byPassForever = true;
		((SecureActivity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A missing or hidden dialog is rebuilt as non-cancelable; a showing one only gets
				// its title and text replaced, so repeated calls update one dialog instead of
				// stacking new ones.
				if (mProgressDialog == null
						|| !mProgressDialog.isShowing()) {
					try {
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
						}
					} catch (Exception ex) {
					}
					mProgressDialog = new Dialog(context);
					mProgressDialog.setContentView(layouts.get("loading"));
					MxAction.setFont(
							(ViewGroup) mProgressDialog.getWindow()
									.getDecorView().getRootView(),
							MxAction.getDefaultTypeface(context));
					mProgressDialog.setTitle(title);
					TextView t = mProgressDialog
							.findViewById(R.id.text);
					t.setText(text);
					Button dialogButton = mProgressDialog
							.findViewById(R.id.dialogButtonOK);
					mProgressDialog.setCancelable(false);
					mProgressDialog.show();
				} else {
					mProgressDialog.setTitle(title);
					TextView t = mProgressDialog
							.findViewById(R.id.text);
					t.setText(text);
					mProgressDialog.show();
				}
			}
		});
	}

	public static void hideLoading(Context context) {
		((SecureActivity) context).byPassForever = false;
		((SecureActivity) context).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The reference is kept after dismissal, so the next showLoading finds it not
				// showing and rebuilds it.
				if (mProgressDialog != null) {
					try {
						mProgressDialog.dismiss();
					} catch (Exception ex) {
					}
				}
			}
		});
	}

	public static void showConfirmDialog(final Context context,
			final String title, final String text, final Runnable onOk,
			final Runnable onCancel) {

		final Dialog dialog = new Dialog(context);
		dialog.setContentView(layouts.get("confirm"));
		MxAction.setFont(
				(ViewGroup) dialog.getWindow().getDecorView().getRootView(),
				MxAction.getDefaultTypeface(context));
		dialog.setTitle(title);
		TextView t = dialog.findViewById(R.id.text);
		t.setText(text);
		Button dialogButton = dialog.findViewById(R.id.dialogButtonOK);
		Button dialogCancel = dialog
				.findViewById(R.id.dialogButtonCancel);

		// Back or outside cancellation reaches onCancel through this listener; the Cancel button
		// calls onCancel itself, since dismiss does not fire the cancel listener.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog1) {
				if (onCancel != null) {
					onCancel.run();
				}
			}
		});

		dialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (onOk != null) {
					onOk.run();
				}
			}
		});

		dialogCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (onCancel != null) {
					onCancel.run();
				}
			}
		});

		dialog.show();
	}

	public static void hideLoginDialog(Context context) {
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (loginDialog != null)
					loginDialog.dismiss();
			}
		});
	}

	public static Dialog getLoginDialog() {
		return loginDialog;
	}

	public static void setLoginDialog(Dialog loginDialog) {
		MxDialogHelper.loginDialog = loginDialog;
	}

	public static void showLoginDialog(final Context context,
			View.OnClickListener onLogin) {
		// AUTH is cleared each time the login dialog is built; the new fullscreen dialog replaces
		// the stored reference.
		AUTH = false;
		loginDialog = new Dialog(context,
				android.R.style.Theme_Black_NoTitleBar_Fullscreen);

		loginDialog.setContentView(layouts.get("login"));
		ViewGroup root = (ViewGroup) loginDialog.getWindow().getDecorView()
				.getRootView();
		Button dialogButton = root
				.findViewById(R.id.email_sign_in_button);
		dialogButton.setOnClickListener(onLogin);
		MxAction.setFont(root, MxAction.getDefaultTypeface(context));

		loginDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// swallow the back key so the login dialog cannot be dismissed
				if (keyCode == KeyEvent.KEYCODE_BACK)
					return true;
				return false;
			}
		});

		loginDialog.show();
	}

	/**
	 * Returns the dialog unshown, so the caller must call show(); it also clears AUTH as
	 * showLoginDialog does.
	 */
	public static Dialog createDialog(final Context context, int layoutId) {
		AUTH = false;
		final Dialog dialog = new Dialog(context,
				android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.setContentView(layoutId);
		MxAction.setFont(
				(ViewGroup) dialog.getWindow().getDecorView().getRootView(),
				MxAction.getDefaultTypeface(context));

		return dialog;

	}
}
