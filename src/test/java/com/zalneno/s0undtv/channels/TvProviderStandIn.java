/*
 * Keeps TV channels and preview programs in two insertion-ordered maps inside a ContentProvider
 * registered at the TV provider's authority. insert and delete use the channel map when the URI's
 * first path segment is channel and the program map otherwise; query turns the chosen rows into a
 * MatrixCursor. Tests read both maps directly, so insert, query and delete are synchronized and
 * readers lock the same instance. Channel logos are served as files from the cache directory.
 */
package com.zalneno.s0undtv.channels;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Test helper: the system's TV provider (authority android.media.tv) as a TV supplies it, kept in
 * memory: channel rows (new ones not browsable until the user allows them), their logo files and
 * preview programs, at the URIs of android.media.tv.TvContract.
 */
public class TvProviderStandIn extends ContentProvider {

    final Map<Long, ContentValues> channels = new LinkedHashMap<>();
    final Map<Long, ContentValues> programs = new LinkedHashMap<>();
    /**
     * One counter for both maps, starting at 1, so no channel and program share an id.
     */
    private long nextId = 1;

    static TvProviderStandIn install() {
        return Robolectric.setupContentProvider(TvProviderStandIn.class, TvContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        // Copies the caller's values before adding _ID, so the caller's ContentValues are left
        // unchanged.
        ContentValues row = new ContentValues(values);
        long id = nextId++;
        row.put(TvContract.Channels._ID, id);
        if (isChannels(uri)) {
            // Any incoming browsable value is overwritten with 0, so new channels stay hidden
            // until the user allows them.
            row.put(TvContract.Channels.COLUMN_BROWSABLE, 0);
            channels.put(id, row);
            return TvContract.buildChannelUri(id);
        }
        programs.put(id, row);
        return TvContract.buildPreviewProgramUri(id);
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<ContentValues> rows = isChannels(uri) ? new ArrayList<>(channels.values()) : programsOf(uri);
        // With no projection, the columns are the first row's keys; with no rows either, only _ID,
        // so the cursor still has a column. A row lacking a column gives null there.
        String[] columns = projection != null ? projection
                : rows.isEmpty() ? new String[]{TvContract.Channels._ID} : rows.get(0).keySet().toArray(new String[0]);
        MatrixCursor cursor = new MatrixCursor(columns);
        for (ContentValues row : rows) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) values[i] = row.get(columns[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        if (isChannels(uri)) {
            // The id is the second path segment: channel/7 first removes every program whose
            // channel id is 7, then channel 7 itself, and returns 1 if that channel existed, else
            // 0.
            long id = Long.parseLong(uri.getPathSegments().get(1));
            programs.values().removeIf(p -> p.getAsLong(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID) == id);
            return channels.remove(id) == null ? 0 : 1;
        }
        // Program URIs delete whatever programsOf selects and report how many rows went.
        List<ContentValues> gone = programsOf(uri);
        programs.values().removeAll(gone);
        return gone.size();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Updates change nothing and report zero rows.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** channel/<id>/logo: the logo file of that channel. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Segment 1 is the channel id, so channel/7/logo maps to channel-7-logo.png in the cache
        // directory; parseMode turns the mode string into open flags.
        File logo = new File(getContext().getCacheDir(), "channel-" + uri.getPathSegments().get(1) + "-logo.png");
        return ParcelFileDescriptor.open(logo, ParcelFileDescriptor.parseMode(mode));
    }

    private static boolean isChannels(Uri uri) {
        return uri.getPathSegments().get(0).equals("channel");
    }

    /** preview_program, optionally with ?channel=<id>. */
    private List<ContentValues> programsOf(Uri uri) {
        String channel = uri.getQueryParameter("channel");
        List<ContentValues> rows = new ArrayList<>();
        for (ContentValues program : programs.values()) {
            // Compares as strings, so a Long channel id of 7 matches ?channel=7; with no
            // parameter, every program is taken.
            if (channel == null || channel.equals(program.getAsString(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID))) rows.add(program);
        }
        return rows;
    }
}
