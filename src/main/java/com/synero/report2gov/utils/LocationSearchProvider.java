/*
 * Supplies place search suggestions. query lowercases the last URI path segment and searches the
 * user's saved favorites, then device contacts, and puts the matches into one MatrixCursor with
 * the SearchManager suggestion columns. Each row carries a title, an address, an icon and the
 * address as the query text used when the row is picked. When a place has a photo and a contact
 * id, getPhotoUriById supplies the contact's photo URI as the icon and falls back to a bundled
 * account drawable. insert, update, delete and getType change nothing and return null or 0.
 */
package com.synero.report2gov.utils;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.util.Log;

import com.synero.report2gov.R;
import com.synero.report2gov.Report2GoApp;
import com.synero.report2gov.model.MetaPlace;
import com.synero.report2gov.model.SessionManager;
import com.synero.report2gov.model.UserFavoritesDb;

import java.util.ArrayList;

public class LocationSearchProvider extends ContentProvider {

    private static final int METAPLACE_SEARCH = 1;
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI("com.synero.report2gov.locationSearchProvider", "search", METAPLACE_SEARCH);
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String s, String[] strings) {
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public Cursor query(final Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The last path segment holds the typed text; it is lowercased before both searches.
        String query = uri.getLastPathSegment().toLowerCase();
        ArrayList<MetaPlace> items = new ArrayList<>(), _favs=new ArrayList<>(), _contacts;
        // A failure reaching the favorites database is only logged and leaves _favs empty, so
        // contacts are still searched.
        try {
            UserFavoritesDb favDb = SessionManager.getInstance(Report2GoApp.getAppContext()).GetUserFavoritesDb();
            _favs = favDb.searchFavorites(query);
        } catch (Exception e) {
            Log.d("DEBUG", String.valueOf(e.getMessage()));
        }
        _contacts = UserFavoritesDb._searchContacts(query);


        // Compile results
        if (_favs.size() > 0) {
            items.addAll(_favs);
            _favs.clear();
        }
        if (_contacts.size() > 0) {
            items.addAll(_contacts);
            _contacts.clear();
        }



        MatrixCursor cursor = null;
        Context context = getContext();
        // With no matches the cursor stays null, and null is returned instead of an empty cursor.
        if (items.size() > 0) {
            cursor = new MatrixCursor(new String[] {
                    BaseColumns._ID,
                    SearchManager.SUGGEST_COLUMN_TEXT_1,
                    SearchManager.SUGGEST_COLUMN_TEXT_2,
                    SearchManager.SUGGEST_COLUMN_ICON_1,
                    SearchManager.SUGGEST_COLUMN_QUERY});
            int _index = 0;
            for (MetaPlace match : items) {
                // _ID counts rows from 0: two favorites and one contact give ids 0, 1 and 2.
                cursor.addRow(new Object[] {
                        _index++, match.title, match.address, (match.hasPhoto && match.contact_id != -1) ? getPhotoUriById(context, match.contact_id) : match.icon, match.address });
            }

        }

        return cursor;
    }


    @Override
    public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
        return 0;
    }


    //helper - get Android phone picture URI from Contact id
    public static Uri getPhotoUriById(Context context, long id) {
        // Starts from the app's account drawable as an android.resource URI and returns it when no
        // photo is found; the result is null only for a null context or id -1.
        Uri photoUri = null;
        if(context!=null && id != -1) {
            photoUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.drawable.ic_menu_account);
            Cursor cursor = null;
            try {
                ContentResolver cr = context.getContentResolver(); // cr represent the ContentResolver object
                // The selection matches the contact id and requires a non-zero PHOTO_ID, so a
                // contact with no photo yields an empty cursor.
                cursor = cr.query(ContactsContract.Contacts.CONTENT_URI,
                        new String[] {ContactsContract.Contacts.PHOTO_ID, ContactsContract.Contacts.PHOTO_URI},
                        ContactsContract.Contacts._ID + " = " + id + " AND " + ContactsContract.Contacts.PHOTO_ID + " != 0",
                        null,
                        null);
                if (cursor != null) {
                    if (!cursor.moveToFirst()) {
                        cursor.close();
                    } else {   // we have a PHOTO_ID and PHOTO_URI
                        // A null PHOTO_URI leaves the default icon in place.
                        String photoUriStr = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO_URI));
                        if (photoUriStr != null) {
                            cursor.close();
                            photoUri = Uri.parse(photoUriStr);
                        } else {
                            cursor.close();
                        }
                    }
                }
            } catch (Exception e) { // we don't have PHOTO_URI stored
                // use PHOTO_ID and build uri from scratch
                ContentResolver cr = context.getContentResolver(); // cr represent the ContentResolver object
                // Runs the same lookup with only PHOTO_ID and, on a hit, builds the URI by
                // appending the id and then the photo directory to the contacts content URI.
                cursor = cr.query(ContactsContract.Contacts.CONTENT_URI,
                        new String[] {ContactsContract.Contacts.PHOTO_ID},
                        ContactsContract.Contacts._ID + " = " + id + " AND " + ContactsContract.Contacts.PHOTO_ID + " != 0",
                        null,
                        null);
                if (cursor != null) {
                    if (!cursor.moveToFirst()) {
                        cursor.close();
                    } else {   // we have a PHOTO_ID, build URI
                        cursor.close();
                        Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
                        photoUri = Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
                    }
                }
            }
        }
        return(photoUri);
    }
}
