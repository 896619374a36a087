/*
 * ContentProvider used only as a call() endpoint. CALL_SET_DEBUG_CONFIG with extras sets the debug
 * log switch and the assert-in-debug flag. Every other call, and query, insert, update, delete and
 * getType, returns null or 0.
 */
package net.vallara.autopilot.core;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import net.vallara.autopilot.internal.DebugLog;
import net.vallara.autopilot.internal.TraceLog;

/**
 * Takes the SDK's settings through call(); it serves no data.
 */
public class AutopilotProvider extends ContentProvider {

    public static Uri getContentUri(Context context) {
        // The authority is the package name plus ".autopilot"; a resolver call reaches this
        // provider only if its manifest declaration uses the same authority.
        return Uri.parse("content://" + context.getPackageName() + ".autopilot");
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up; returning true reports that creation succeeded.
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // A missing extras bundle gets the same null result as an unknown method.
        if ("CALL_SET_DEBUG_CONFIG".equals(method) && extras != null) {
            // Bundle.getBoolean returns false for an absent key, so a key left out turns its flag
            // off.
            DebugLog.setEnabled(extras.getBoolean("EXTRA_KEY_ENABLE_LOG"));
            TraceLog.debugEnabled = extras.getBoolean("EXTRA_KEY_ENABLE_LOG");
            TraceLog.assertEnabled = extras.getBoolean("EXTRA_KEY_CRASH_IN_DEBUG");
            // An empty bundle, rather than null, tells the caller the call was handled.
            return new Bundle();
        }
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
