/*
 * Mutable holder for one gallery image: storage path, selection state and orientation.
 */
package com.synero.report2gov.objects;

public class CustomGallery {
    public String sdcardPath;
    public boolean isSeleted = false;
    public int orientation = 0;
}
