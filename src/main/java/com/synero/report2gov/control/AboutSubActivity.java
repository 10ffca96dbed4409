/*
 * Builds the About screen: the toolbar with an up arrow, the about text, a fixed build string, and
 * the terms and privacy URLs, all read from stored app settings. The analytics checkbox starts at
 * the stored value, and each click writes the new state back through the settings database kept in
 * a field. Other handlers close the screen or open a web page in the browser.
 */
package com.synero.report2gov.control;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.synero.report2gov.R;
import com.synero.report2gov.Report2GoApp;
import com.synero.report2gov.model.AppSettings;
import com.synero.report2gov.model.AppSettingsDb;
import com.synero.report2gov.model.SessionManager;

public class AboutSubActivity extends AppCompatActivity{
	private Context context;
	private TextView build_version;
	private TextView about_text;
	private AppSettings appSettings;
	private AppSettingsDb appSettingsDb;
	private TextView termsOfUseUrl;
	private TextView privacyPolicyUrl;
	private CheckBox check_analytics;
	private ActionBar actionBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sub_about);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The toolbar is now the support action bar, so the action bar title set below, with a
		// space after "About", replaces this one.
		toolbar.setTitle("About" + getResources().getString(R.string.app_name));

		actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle("About " + getResources().getString(R.string.app_name));

		}

		// Must run before the settings are applied, because the views stay null until they are
		// found.
		initRefs();

		context = this;
		// Kept in a field because analytics_check writes through it later.
		appSettingsDb = SessionManager.getInstance(context).GetAppSettingsDb();
		appSettings = appSettingsDb.getSettings();
		termsOfUseUrl.setText(appSettings.terms_of_use);
		privacyPolicyUrl.setText(appSettings.privacy_policy);
		// Shows the stored analytics choice, so the box matches what was last saved.
		check_analytics.setChecked(appSettings.analytics_enabled);

		try {
			//set our About message text

			about_text.setText(appSettings.about_dialog_text);

			//set our build version
			String versionName = "Build Version 4.2.8-production";
			// The version text is fixed in code, not read from the installed package.
			build_version.setText(versionName);

		}catch (Exception e) {
			e.printStackTrace();
		}


		// Records a screen view under the name "About".
		Report2GoApp.trackScreen("About");

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The up arrow finishes this activity and returns to the one below it.
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}


	public void initRefs(){
		build_version = (TextView) findViewById(R.id.build_version);
		about_text = (TextView) findViewById(R.id.about_text);
		termsOfUseUrl = (TextView) findViewById(R.id.termofuseurlTextView);
		privacyPolicyUrl = (TextView) findViewById(R.id.privacypolicyurlTextView);
		check_analytics = (CheckBox)findViewById(R.id.cb_analytics);
	}

	/**
	 * Public with a single View parameter, the signature that a layout onClick attribute needs.
	 */
	public void aboutClick(View view) {
		Uri uriUrl = Uri.parse("http://www.civic-portal.example/");
		Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
		this.startActivity(launchBrowser);
	}
	
	public void analytics_check(View view){

		switch (view.getId()){
			case R.id.cb_analytics:
				// Saves the new checked state as soon as it is clicked. Other view ids are
				// ignored.
				appSettingsDb.setAnalyticsTracking(check_analytics.isChecked());
				break;
		}
	}
}
