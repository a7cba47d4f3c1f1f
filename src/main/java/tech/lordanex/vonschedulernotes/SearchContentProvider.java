/*
 * Builds search suggestions in memory when the search box asks for them, from the calendar items
 * that CalendarFragment holds at that moment. Only a query whose URI matches the suggestion path
 * yields rows; insert, update, delete and getType change nothing and return 0 or null. Each row
 * follows the column order set in the static block.
 */
package tech.lordanex.vonschedulernotes;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Objects;

/** Provides instances to information that should be presented as search suggestions when you type in the search box. */
public class SearchContentProvider extends ContentProvider {

    private static String[] matrixCursorColumns;
    private static final String STORES = "data/search_suggest_query/*"; // URI used to match the request.

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH); // Initializing UriMatcher.

    // Adding uris to the match.
    static {
        // Only URIs under this authority with a path of data/search_suggest_query/<term> map to
        // code 1.
        uriMatcher.addURI("com.example.devuser.vonscheduler", STORES, 1);
        // The column order fixes the index order used in temp: id, text, icon, intent data, and the
        // query a picked suggestion searches for.
        matrixCursorColumns = new String[] {
                BaseColumns._ID,
                SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_ICON_1,
                SearchManager.SUGGEST_COLUMN_INTENT_DATA,
                SearchManager.SUGGEST_COLUMN_QUERY
        };
    }

    public SearchContentProvider() {

    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Returns the matching Cursor content. */
    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (uriMatcher.match(uri)) {
            case 1:
                // The term is the last path segment, lowercased; for example,
                // .../search_suggest_query/Meet searches for "meet".
                return getSearchResultsCursor(uri.getLastPathSegment().toLowerCase());
        }
        // Any other URI returns no cursor.
        return null;
    }

    @SuppressWarnings("UnnecessaryLocalVariable")
    private MatrixCursor getSearchResultsCursor(String query) {
        MatrixCursor cursor = new MatrixCursor(matrixCursorColumns);

        Object[] temp = new Object[5];
        int i = 0;
        // A null term gives a cursor with columns but no rows.
        if (query != null)
            for (CalendarListItemClass cli : CalendarFragment.getItemList()) {
                for (CalendarListDateItemClass cl : cli.data) {
                    // Titles are matched case-insensitively anywhere in the title.
                    if (cl.getTitle().toLowerCase().contains(query.toLowerCase())) {
                        temp[0] = i + "";
                        // The item object itself fills the text column, and MatrixCursor reads it
                        // back through toString.
                        temp[1] = cl;
                        // The icon is the drawable whose resource name equals the title;
                        // getIdentifier gives 0 when none exists.
                        temp[2] = Objects.requireNonNull(getContext()).getResources().getIdentifier(cl.getTitle(), "drawable", getContext().getPackageName() );
                        temp[3] = (i+1)+"";
                        temp[4] = cl.getTitle();
                        // Because i steps by two, ids run 0, 2, 4 and intent data 1, 3, 5; the
                        // second match gets id "2" and data "3".
                        i += 2;
                        cursor.addRow(temp);
                    }
                }
            }
        return cursor;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }
}
