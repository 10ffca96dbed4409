/*
 * Builds a user agent string of the form "name version (Android; release; locale)" from the app
 * name, the package's version name, the Android release and the default locale.
 */
package com.synero.report2gov.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.synero.report2gov.R;

import java.util.Locale;

public class UserAgentString
{
    public static final String build(Context context)
    {
        String appVersion = "";
        String appName = context.getString(R.string.app_name);
        String platformVersion = Build.VERSION.RELEASE;
        String locale = Locale.getDefault().toString();

        try
        {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            appVersion = info.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // If the lookup fails, appVersion stays empty, so the output has two spaces between
            // the name and the opening parenthesis.
            Log.e("UserAgentString", e.toString());
        }

        return String.format("%s %s (Android; %s; %s)",
                appName,
                appVersion,
                platformVersion,
                locale);
    }
}
