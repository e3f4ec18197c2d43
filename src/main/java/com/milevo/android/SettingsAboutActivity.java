/*
 * Shows an about screen whose index of rows either opens a legal page inside the same screen or
 * starts a feedback email. The terms, acceptable-use and privacy rows collapse the index scroll
 * view to zero height, stretch the web layout to fill the parent and load a page under the REST
 * client's base URL. The close button reverses that swap. The back text and section label take the
 * session's theme color, and resume and pause are reported to MilevoApp.
 */
package com.milevo.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.milevo.android.helpers.AppPreferences;
import com.milevo.android.helpers.Theme;
import com.milevo.android.models.Session;
import com.vellevan.restclient.RestClient;

public class SettingsAboutActivity extends Activity {

	AppPreferences _appPrefs = new AppPreferences(Session.currentSession()
			.getContext());

	/**
	 * Returning true after loadUrl keeps followed links inside this WebView instead of letting the
	 * system hand them to another app.
	 */
	private class SettingsWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		final ScrollView index = (ScrollView) findViewById(R.id.index);
		final LinearLayout web = (LinearLayout) findViewById(R.id.weblayout);
		final WebView wv = (WebView) findViewById(R.id.webview);

		// Read once in onCreate, so each page URL is the base plus a fixed path, for example base
		// + "/privacy.html".
		final String baseURL = RestClient.baseURL();

		wv.getSettings().setSupportMultipleWindows(false);
		wv.setWebViewClient(new SettingsWebViewClient());

		TextView back = (TextView) findViewById(R.id.settings_back);
		back.setTextColor(getResources().getColor(
				Theme.getThemeColor(Session.currentSession().getBackpeddler())));
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SettingsAboutActivity.this.finish();
			}
		});

		// Set the section label
		TextView label = (TextView) findViewById(R.id.about_label);
		label.setTextColor(getResources().getColor(
				Theme.getThemeColor(Session.currentSession().getBackpeddler())));

		LinearLayout terms = (LinearLayout) findViewById(R.id.terms);
		terms.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Giving the index a height of 0 while the web layout gets MATCH_PARENT leaves
				// only the web page visible; the close button swaps the two heights back.
				index.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 0));
				web.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT));
				wv.loadUrl(baseURL + "/terms_of_service.html");
			}
		});

		LinearLayout use = (LinearLayout) findViewById(R.id.use);
		use.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				index.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 0));
				web.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT));
				// Uses the same show-web-panel swap as the terms row; only the page path differs.
				wv.loadUrl(baseURL + "/acceptable_use.html");
			}
		});

		LinearLayout feedback = (LinearLayout) findViewById(R.id.feedback);
		feedback.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				// The message/rfc822 type asks for apps that handle email messages, and the
				// recipient and subject are prefilled.
				intent.setType("message/rfc822");
				intent.putExtra(Intent.EXTRA_EMAIL,
						new String[] { "feedback@support.example" });
				intent.putExtra(Intent.EXTRA_SUBJECT,
						"Mobile App Feedback");
				// Wrapping the intent in a chooser lets the user pick the mail app each time,
				// titled "Send Email".
				startActivity(Intent.createChooser(intent, "Send Email"));
			}
		});

		LinearLayout privacy = (LinearLayout) findViewById(R.id.privacy);
		privacy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				index.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 0));
				web.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT));
				wv.loadUrl(baseURL + "/privacy.html");
			}
		});

		Button close = (Button) findViewById(R.id.close);
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				web.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 0));
				index.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
				// Loading about:blank empties the WebView so the last legal page is not still
				// showing the next time a row opens it.
				wv.loadUrl("about:blank");
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with activityPaused in onPause, the same pair the followers screen reports.
		MilevoApp.activityResumed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MilevoApp.activityPaused();
	}

}
