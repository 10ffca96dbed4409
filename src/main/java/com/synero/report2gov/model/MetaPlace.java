/*
 * Holds one place entry for display: a title and an address, plus either an icon resource or a
 * thumbnail bitmap. hasPhoto tells which of the two applies, and contact_id stays -1 unless the
 * four-argument constructor supplies an id.
 */
package com.synero.report2gov.model;

import android.graphics.Bitmap;

public class MetaPlace {

  public boolean hasPhoto = false;
  public long contact_id;
  public Bitmap thumbnail;
  public int icon;
  public String title;
  public String address;

  /**
   * This constructor leaves hasPhoto false and contact_id at 0, not -1.
   */
  public MetaPlace() {
  }

  public MetaPlace(int icon, String title, String address) {
    this.icon = icon;
    this.title = title;
    this.address = address;
    this.contact_id = -1;
  }

  public MetaPlace(Bitmap thumbnail, String title, String address) {
    this.thumbnail = thumbnail;
    this.title = title;
    this.address = address;
    this.hasPhoto = true;
    this.contact_id = -1;
  }

  public MetaPlace(Bitmap thumbnail, String title, String address, long id) {
    this.thumbnail = thumbnail;
    this.title = title;
    this.address = address;
    this.hasPhoto = true;
    this.contact_id = id;
  }
}
