/*
 * Permission name constants for C2D messages and map receiving, each prefixed with the application
 * ID.
 */
package com.synero.report2gov;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.synero.report2gov.revere311.permission.C2D_MESSAGE";
    public static final String MAPS_RECEIVE = "com.synero.report2gov.revere311.permission.MAPS_RECEIVE";
  }
}
