/*
 * Stand-in for the Facebook SDK's feed dialog (sign-in service): shows the post's text with Share
 * and Close; nothing reaches Facebook. Share completes with a new post_id, Close with
 * FacebookOperationCanceledException, and with no network it completes with a FacebookException.
 */
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

import java.util.UUID;

public class WebDialog extends Dialog {
	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private final Bundle params;
	private final OnCompleteListener listener;

	WebDialog(Context context, Bundle params, OnCompleteListener listener) {
		super(context);
		this.params = params;
		this.listener = listener;
	}

	/**
	 * Unlike the SDK's feed dialog, which loads Facebook's feed page in a WebView, this stub
	 * builds a local layout with the text, Share and Close.
	 */
	@Override
	public void show() {
		NetworkInfo ni = ((ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (ni == null || !ni.isConnected()) {
			listener.onComplete(null, new FacebookException("No network"));
			return;
		}
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView name = new TextView(getContext());
		name.setText(params.getString("name"));
		layout.addView(name);
		layout.addView(button("Share", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle values = new Bundle();
				values.putString("post_id", UUID.randomUUID().toString());
				complete(values, null);
			}
		}));
		layout.addView(button("Close", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				complete(null, new FacebookOperationCanceledException("Closed"));
			}
		}));
		setContentView(layout);
		super.show();
	}

	private Button button(String text, View.OnClickListener onClick) {
		Button button = new Button(getContext());
		button.setText(text);
		button.setOnClickListener(onClick);
		return button;
	}

	private void complete(Bundle values, FacebookException error) {
		dismiss();
		listener.onComplete(values, error);
	}

	public static class FeedDialogBuilder {
		private final Context context;
		private final Bundle params;
		private OnCompleteListener listener;

		/**
		 * The session is ignored here, while the SDK's builder takes the dialog's access token
		 * from it.
		 */
		public FeedDialogBuilder(Context context, Session session, Bundle params) {
			this.context = context;
			this.params = params;
		}

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(context, params, listener);
		}
	}
}
