// Stand-in for androidx.tvprovider.media.tv.Channel (androidx.tvprovider, not served by the
// registry): a row of the TV provider's channels table, built into or read from the column names
// of android.media.tv.TvContract.Channels.
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.tv.TvContract;

public final class Channel {
    private static final long INVALID_CHANNEL_ID = -1;

    private final ContentValues values;

    private Channel(ContentValues values) {
        this.values = values;
    }

    public long getId() {
        Long id = values.getAsLong(TvContract.Channels._ID);
        return id == null ? INVALID_CHANNEL_ID : id;
    }

    public String getDisplayName() {
        return values.getAsString(TvContract.Channels.COLUMN_DISPLAY_NAME);
    }

    public boolean isBrowsable() {
        Integer browsable = values.getAsInteger(TvContract.Channels.COLUMN_BROWSABLE);
        return browsable != null && browsable == 1;
    }

    /**
     * The values an app may insert or update. The id and the browsable flag belong to the
     * provider and the system, so they are left out.
     */
    public ContentValues toContentValues() {
        ContentValues result = new ContentValues(values);
        result.remove(TvContract.Channels._ID);
        result.remove(TvContract.Channels.COLUMN_BROWSABLE);
        return result;
    }

    /** Reads the id, display name and browsable flag of the cursor's current row, where present. */
    public static Channel fromCursor(Cursor cursor) {
        ContentValues values = new ContentValues();
        int index;
        if ((index = cursor.getColumnIndex(TvContract.Channels._ID)) >= 0 && !cursor.isNull(index)) {
            values.put(TvContract.Channels._ID, cursor.getLong(index));
        }
        if ((index = cursor.getColumnIndex(TvContract.Channels.COLUMN_DISPLAY_NAME)) >= 0 && !cursor.isNull(index)) {
            values.put(TvContract.Channels.COLUMN_DISPLAY_NAME, cursor.getString(index));
        }
        if ((index = cursor.getColumnIndex(TvContract.Channels.COLUMN_BROWSABLE)) >= 0 && !cursor.isNull(index)) {
            values.put(TvContract.Channels.COLUMN_BROWSABLE, cursor.getInt(index));
        }
        return new Channel(values);
    }

    public static final class Builder {
        private final ContentValues values = new ContentValues();

        public Builder setType(String type) {
            values.put(TvContract.Channels.COLUMN_TYPE, type);
            return this;
        }

        public Builder setDisplayName(String displayName) {
            values.put(TvContract.Channels.COLUMN_DISPLAY_NAME, displayName);
            return this;
        }

        public Builder setAppLinkColor(int color) {
            values.put(TvContract.Channels.COLUMN_APP_LINK_COLOR, color);
            return this;
        }

        /** Stored as the intent's intent: URI, which the launcher parses back into the intent. */
        public Builder setAppLinkIntent(Intent intent) {
            values.put(TvContract.Channels.COLUMN_APP_LINK_INTENT_URI, intent.toUri(Intent.URI_INTENT_SCHEME));
            return this;
        }

        public Channel build() {
            return new Channel(new ContentValues(values));
        }
    }
}
