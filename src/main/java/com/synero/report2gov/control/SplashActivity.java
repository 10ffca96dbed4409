/*
 * Splash entry screen that runs a timed delay, an app-settings refresh and, for a logged-in user,
 * a session check, all in parallel. InitTask always ends by starting MainFrameActivity and
 * finishing, after 3000 ms or at once in hidden mode, and it does not wait for the other tasks.
 * GetAppSettingsUpdate keeps the last settings JSON text in preferences so that unchanged settings
 * are not written again. GetSessionState hands off to LoginTask when the session is reported
 * invalid or the check throws. LoginTask retries with the stored credentials, then records the
 * login on SessionManager and the user profile.
 */
package com.synero.report2gov.control;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.am.api.ApiException;
import com.synero.report2gov.C2DMHelper;
import com.synero.report2gov.Config;
import com.synero.report2gov.R;
import com.synero.report2gov.Report2GoApp;
import com.synero.report2gov.api.AggregatorApiClient;
import com.synero.report2gov.api.ApiTask;
import com.synero.report2gov.model.AppFeaturesDB;
import com.synero.report2gov.model.AppSettings;
import com.synero.report2gov.model.AppSettingsDb;
import com.synero.report2gov.model.SessionManager;
import com.synero.report2gov.objects.UserProfile;
import com.synero.report2gov.utils.ApiExceptionUserReporter;

import org.json.JSONObject;

public class SplashActivity extends Activity {

	public static final String TAG = "SplashActivity";
	/**
	 * Milliseconds.
	 */
	private static final int SPLASH_DELAY = 3000;
	private InitTask init;
	/**
	 * Read from the intent only when there is no saved state; otherwise it stays false.
	 */
	private boolean isHidden = false;
	private SharedPreferences prefs;
	private String lastAppSettings = null;
	private AppSettings appSettings;
	private boolean useWelcome = false;
	
	public static final String EXTRA_HIDDEN = "hidden";

    /**
     * Starts this activity in hidden mode: no splash layout is shown and there is no splash
     * delay before forwarding to the main screen.
     */
    public static void startHidden(Context context) {
        Intent intent = new Intent(context, SplashActivity.class);
        intent.putExtra(EXTRA_HIDDEN, true);
        // CLEAR_TOP removes activities above an existing instance of this activity in the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		appSettings = SessionManager.getInstance(getApplicationContext()).GetAppSettings();

		// If the user is returning to this activity and is logged in, then
		// perform a session check.
		boolean loggedIn = SessionManager.getInstance(getApplicationContext()).isLoggedIn();
		// The session check and push registration run only for a logged-in user.
		if(loggedIn){
			new GetSessionState(this).execute();
			C2DMHelper.init(this);
		}

		if (savedInstanceState == null) {
	        isHidden = getIntent().getBooleanExtra(EXTRA_HIDDEN, false);
		}

	    this.useWelcome = appSettings.use_welcome_screen;
	    
        if(!isHidden) {
            setContentView(R.layout.ac_splash);
        }

		
		prefs=getPreferences(MODE_PRIVATE);
		lastAppSettings = prefs.getString("LAST_APP_SETTINGS", "");
		
	    // skip the app settings update if this is going to be the welcome screen
		if(!("".equals(lastAppSettings)) || !useWelcome)
		{
			GetAppSettingsUpdate update = new GetAppSettingsUpdate();
			update.execute();
		} 
		else 
		{
			if("".equals(lastAppSettings)) prefs.edit().putString("LAST_APP_SETTINGS","null").commit();
		}
		
		init = new InitTask();
		init.execute();
		
		Report2GoApp.trackScreen("Splash Screen");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reloads the splash layout on each configuration change, even in hidden mode.
		setContentView(R.layout.ac_splash);
	}






	/**
	 * Set on the main thread when InitTask and GetAppSettingsUpdate finish.
	 */
	boolean splashFinished = false;
	boolean requestFinished = false;

	private class InitTask extends AsyncTask<Void, Void, Void> {
		private Context context;
		public InitTask() {
			context = SplashActivity.this;
		}


        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (!isHidden) {
                    // Hidden mode skips the delay; an interruption is logged and forwarding still
                    // happens.
                    Thread.sleep(SPLASH_DELAY);
                }
            } catch (InterruptedException e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            splashFinished = true;
        	// Runs whatever state the settings and session tasks are in.
        	Intent intent = new Intent(context,  MainFrameActivity.class);
			startActivity(intent);
			finish();
        }
    };



	private class GetAppSettingsUpdate extends AsyncTask<Void, Void, Void> {
		
		Context context;
		AppSettingsDb settingsDb;
		AppFeaturesDB featuresDb;
		
		@Override
		public void onPreExecute(){
			super.onPreExecute();
			context = SplashActivity.this;
		}


		

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The brand id is sent as the customer id.
				long customer_id = Config.instance(getApplicationContext()).getBrandId();
				
				AggregatorApiClient apiClient = AggregatorApiClient.getInstance(getApplicationContext());

				JSONObject appSettings = apiClient.pullAppSettings(customer_id);
			
				// Compares the full JSON text; a first run's "" or "null" never equals real
				// settings, so they are written.
				if (!lastAppSettings.equals(appSettings.toString())){
					featuresDb = SessionManager.getInstance(getApplicationContext()).GetFeaturesDb();
					featuresDb.setButtons(appSettings);
					featuresDb.close();
					
					settingsDb = SessionManager.getInstance(getApplicationContext()).GetAppSettingsDb();
					settingsDb.updateSettings(appSettings);
					
					prefs.edit().putString("LAST_APP_SETTINGS", appSettings.toString()).commit();
				}
				
				int max_file_size = apiClient.pullMaxFileSize();
				int max_request_size = apiClient.pullMaxRequestSize();
				
				// Still null when the settings were unchanged, because the branch above was
				// skipped.
				if (settingsDb == null) {
					settingsDb = SessionManager.getInstance(getApplicationContext()).GetAppSettingsDb();
				}
				if (max_file_size > 0) settingsDb.setMaxFileSize(max_file_size);
				// Non-positive values are ignored; the request limit is stored 1024 below the
				// server value, e.g. 10485760 becomes 10484736.
				if (max_request_size > 0) settingsDb.setMaxRequestSize(max_request_size -1024);
				
				
			} catch (Exception ex) {
				// Any failure, such as network or JSON errors, is only logged; onPostExecute still
				// sets requestFinished.
				if (ex != null && ex.getMessage() != null) Log.e("AppSettings", ex.getMessage());
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			requestFinished = true;
		}
	};

	
	
    /**
     * Background task that checks whether the stored session is still valid. If it is not, the
     * local session is cleared and a new login with the stored credentials is attempted.
     */
    private class GetSessionState extends ApiTask<Boolean> {
        private Boolean isLoggedIn;

        public GetSessionState(Activity context) {
            super(context);
        }

        /**
         * Logs in again with the username and password stored on the profile, through LoginTask.
         */
        public void failedLogin(){
			UserProfile userProfile = SessionManager.getInstance(getContext()).getUserProfile();

			// Try to recover the session with a login
			String username = userProfile.getUserLogin();
			String password = userProfile.getPassword();

			LoginTask tryLogin = new LoginTask(getContext(), username, password);
			tryLogin.execute();
        }
        
        @Override
        protected Boolean asyncRunApiRequest() throws ApiException {
            Boolean result = false;
            // When not logged in, it returns false without a network call.
            if (isLoggedIn) {
                result = getApiClient().isSessionValid();
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
			// Read again at execute time rather than reused from onCreate.
			isLoggedIn = SessionManager.getInstance(getApplicationContext()).isLoggedIn();
        }

        @Override
        protected void onSuccess(Boolean result) {
            // Only an explicit false counts as an invalid session; a null result changes nothing.
            if (result != null && !result && isLoggedIn) {
				// Clear local login session id
				SessionManager.getInstance(getContext()).logout();
                failedLogin();
            }
        }

        @Override
        protected void onException(ApiException e) {
            // A failed check is treated like an invalid session and is then reported to the user.
            if (isLoggedIn) {
				// Clear local login session id
				SessionManager.getInstance(getContext()).logout();
                failedLogin();
            }
            Log.d("DEBUG", "Session Exception = "+e.getMessage());
            ApiExceptionUserReporter.report(getContext(), e);
        }
    }


	/**
	 * Static, so it holds no reference to the splash activity beyond the context passed to
	 * ApiTask.
	 */
	private static class LoginTask extends ApiTask<AggregatorApiClient.LoginStatus> {
		private String login;
		private String password;

		public LoginTask(Activity context, String login, String password) {
			super(context);
			this.login = login;
			this.password = password;
		}

        @Override
        protected void onPreExecute() {}

		@Override
		protected AggregatorApiClient.LoginStatus asyncRunApiRequest() throws ApiException {
            AggregatorApiClient.LoginStatus result;
            boolean success = false;
            result = AggregatorApiClient.LoginStatus.loginFailed;
            // Up to three attempts. An attempt counts only when the status is success or
            // notVerified and an auth cookie is present; a banned account is answered at once. An
            // ApiException from login ends the loop and goes to onException.
            for (int i = 0; i < 3; ++i) {
                result = getApiClient().login(login, password);
                if (result == AggregatorApiClient.LoginStatus.accountBanned) {
                    return result;
                }
                if ((result == AggregatorApiClient.LoginStatus.success ||
                    result == AggregatorApiClient.LoginStatus.notVerified) &&
                    SessionManager.getInstance(getContext()).hasAuthCookie()) {
                    success = true;
                    break;
                }
            }
            // If all three attempts fall short, the caller sees loginFailed, whatever the last
            // status was.
            if (success) {
                return result;
            } else {
                return AggregatorApiClient.LoginStatus.loginFailed;
            }
        }

		@Override
		protected void onSuccess(AggregatorApiClient.LoginStatus result) {
			switch (result) {
				case loginFailed:
					Toast.makeText(getContext(), "Unable to recover session.  Please log in.", Toast.LENGTH_LONG).show();
					break;
				case accountBanned:
					Toast.makeText(getContext(), R.string.toast_account_banned, Toast.LENGTH_LONG).show();
					break;
				case notVerified:
					// notVerified records the login too, with verified set to false.
					performLogin(false, login, password);
					break;
				case success:
					performLogin(true, login, password);
					break;
			}
		}

        @Override
        protected void onException(ApiException e) {
            ApiExceptionUserReporter.report(getContext(), e);
			Toast.makeText(getContext(), "Unable to recover session.  Please log in.", Toast.LENGTH_LONG).show();
			Report2GoApp.trackAction("user_account", "Login Failed", "Login Failed");
        }

        protected void performLogin(boolean verified, String login, String pwd) {
            Activity context = getContext();
            // The login and credentials are stored only if an auth cookie is present at this
            // point.
            if (SessionManager.getInstance(context).hasAuthCookie()) {
				SessionManager.getInstance(context).login(login);
				UserProfile userProfile = SessionManager.getInstance(getContext()).getUserProfile();
				userProfile.setUserLogin(login);
				userProfile.setPassword(pwd);
				userProfile.setVerified(verified);

				// Registers for push messages again once the login is restored.
				C2DMHelper.init(context);
            }
        }
	}

}
