/*
 * Local request states, stored by their ordinal, so their order matters, plus the server status
 * labels.
 */
package com.synero.report2gov.model;

public class Request {

  public enum LocalStatus {
    pending,
    submitted,
    unread,
    archived;
  }

  public static String STATUS_OPEN = "Open";
  public static String STATUS_IN_PROGRESS = "In Progress";
  public static String STATUS_CLOSED = "Closed";

}
