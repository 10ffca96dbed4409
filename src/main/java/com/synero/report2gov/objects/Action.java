/*
 * Defines two intent action strings, built when the class loads from the package name that Config
 * returns, so the application context must exist by then.
 */
package com.synero.report2gov.objects;

import com.synero.report2gov.Config;
import com.synero.report2gov.Report2GoApp;

public class Action {
    public static final String ACTION_MULTIPLE_PICK = "luminous."+ Config.instance(Report2GoApp.getAppContext()).getPackageName()+".ACTION_MULTIPLE_PICK";
    public static final String ACTION_PICK = "luminous."+ Config.instance(Report2GoApp.getAppContext()).getPackageName()+".ACTION_PICK";
}
