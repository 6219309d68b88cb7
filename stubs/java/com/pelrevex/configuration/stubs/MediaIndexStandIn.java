/*
 * Query turns the first selection argument's % and _ into a case-insensitive regex and lists
 * matching files under both roots.
 */
package com.pelrevex.configuration.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stand-in for Android's media index (MediaStore's provider, which Robolectric lacks): a Files
 * query is answered from the files in shared storage as they are now, with their display name and
 * path, filtered by "display name LIKE ?" and ordered by name.
 */
public class MediaIndexStandIn extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only selectionArgs[0] is read; the selection text, uri and sortOrder are ignored, unlike
        // MediaStore.
        Pattern like = Pattern.compile(selectionArgs[0].chars()
                .mapToObj(c -> c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf((char) c)))
                .collect(Collectors.joining()), Pattern.CASE_INSENSITIVE);
        Set<File> roots = new LinkedHashSet<>();
        roots.add(Environment.getExternalStorageDirectory());
        roots.add(Environment.getExternalStoragePublicDirectory(""));
        List<File> files = new ArrayList<>();
        for (File root : roots) {
            try (Stream<java.nio.file.Path> walk = Files.walk(root.toPath())) {
                walk.map(java.nio.file.Path::toFile)
                        .filter(f -> f.isFile() && like.matcher(f.getName()).matches()).forEach(files::add);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        files.sort(Comparator.comparing(File::getName));
        MatrixCursor cursor = new MatrixCursor(projection);
        for (File file : files) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = MediaStore.Files.FileColumns.DATA.equals(projection[i]) ? file.getAbsolutePath() : file.getName();
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Returns null, where MediaStore's insert returns the new row's Uri.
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
