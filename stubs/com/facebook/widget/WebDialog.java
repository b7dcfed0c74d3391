/*
 * Stand-in for the Facebook SDK 3.x WebDialog (com.facebook.widget), which no
 * package registry serves. Only the feed dialog the app builds. It loads no web
 * page and posts nothing: it is a plain Dialog that shows the post it was given
 * (the "name" and "description" texts of its parameters, in a TextView built in
 * code) with a Share button, and when it is dismissed, by that button or
 * otherwise, it reports completion with an empty Bundle (the callers only log
 * it).
 */
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog extends Dialog {

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private WebDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class FeedDialogBuilder {
		private final Context mContext;
		private final Bundle mParameters;
		private OnCompleteListener mListener;
		private int mTheme;

		/** The session is not used: the stand-in posts nothing. */
		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
			mContext = context;
			mParameters = (parameters == null) ? new Bundle() : parameters;
		}

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			mListener = listener;
			return this;
		}

		public FeedDialogBuilder setTheme(int theme) {
			mTheme = theme;
			return this;
		}

		public WebDialog build() {
			final WebDialog dialog = new WebDialog(mContext, mTheme);
			dialog.setTitle("Facebook");

			int padding = (int) (16 * mContext.getResources().getDisplayMetrics().density);
			LinearLayout layout = new LinearLayout(mContext);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setPadding(padding, padding, padding, padding);

			TextView post = new TextView(mContext);
			StringBuilder text = new StringBuilder();
			String name = mParameters.getString("name");
			String description = mParameters.getString("description");
			if (name != null) {
				text.append(name);
			}
			if (description != null) {
				if (text.length() > 0) {
					text.append("\n\n");
				}
				text.append(description);
			}
			post.setText(text);
			layout.addView(post);

			Button share = new Button(mContext);
			share.setText("Share");
			share.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			layout.addView(share);
			dialog.setContentView(layout);

			final OnCompleteListener listener = mListener;
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface d) {
					if (listener != null) {
						listener.onComplete(new Bundle(), null);
					}
				}
			});
			return dialog;
		}
	}
}
