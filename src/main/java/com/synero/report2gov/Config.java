/*
 * Holds app settings loaded once from the app.config asset into a Properties object. The first
 * call to instance creates and loads the shared copy, and each getter reads one key with a
 * fallback default.
 */
package com.synero.report2gov;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Config {
	
	private static Config instance;
	
	private Properties prop = new Properties();
	
	private Config() {
	}
	
	public int getBrandId() {

		return Integer.valueOf(prop.getProperty("brand", "0"));
	}
	
	public String getSender() {

		return prop.getProperty("c2dm_sender", "YOUR_C2DM_SENDER_ID");
	}

	public String getApiUrl() {

		return prop.getProperty("api_url", "https://backend.example/api/v1/");
	}
	
	public String getPackageName() {

		return prop.getProperty("package_name");
	}
	
	public int getSchemaVersion()
	{
		return Integer.parseInt(prop.getProperty("schema_version", "1"));
	}

	private void load(Context context) {
		
		try (InputStream is = context.getAssets().open("app.config")) {
			prop.load(is);
			
		} catch (IOException e) {
			Log.e("Config", e.toString());
		}
	}
	
	public static Config instance(Context context) {
		
		if (instance == null) {
			instance = new Config();
			instance.load(context.getApplicationContext());
		}
		
		return instance;
	}
}
