/*
 * Stores the draft data as JSON in an app-private file and keeps a copy of the same JSON in
 * SharedPreferences as a backup. The chosen sort and view modes are kept in those preferences too.
 * load reads the file first and falls back to the preference copy. If parsing fails, it tries the
 * backup and then returns an empty validated draft. save validates categories, writes the
 * preference backup and then writes the file through a temporary file. A seeded flag means the
 * starter draft is created only while nothing is stored and no earlier successful load or save has
 * set the flag.
 */
package bh.truetech.codedraft;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class DraftStorage {
    private static final String PREFS_NAME = "code_draft_prefs";
    private static final String KEY_BACKUP_JSON = "backup_json";
    private static final String KEY_SORT_MODE = "sort_mode";
    private static final String KEY_VIEW_MODE = "view_mode";
    /**
     * Once this flag is set, an empty store loads as an empty draft instead of the starter draft.
     */
    private static final String KEY_SEEDED = "starter_seeded_v2";
    private static final String FILE_NAME = "code_downloader_draft.json";
    private static final String TMP_FILE_NAME = "code_downloader_draft.tmp";

    private final SharedPreferences prefs;
    private final File storageFile;
    private final File tempFile;

    public DraftStorage(Context context) {
        // Holding the application context means the instance keeps no reference to the context
        // that was passed in.
        Context appContext = context.getApplicationContext();
        storageFile = new File(appContext.getFilesDir(), FILE_NAME);
        tempFile = new File(appContext.getFilesDir(), TMP_FILE_NAME);
        prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public CodeDraftModels.SortMode loadSortMode() {
        // When no mode has been saved, the LAST_USED key is passed to fromKey.
        return CodeDraftModels.SortMode.fromKey(prefs.getString(KEY_SORT_MODE, CodeDraftModels.SortMode.LAST_USED.key));
    }

    public void saveSortMode(CodeDraftModels.SortMode mode) {
        // apply commits to memory at once and writes to disk in the background.
        prefs.edit().putString(KEY_SORT_MODE, mode.key).apply();
    }

    public CodeDraftModels.ViewMode loadViewMode() {
        return CodeDraftModels.ViewMode.fromKey(prefs.getString(KEY_VIEW_MODE, CodeDraftModels.ViewMode.COMPACT_LIST.key));
    }

    public void saveViewMode(CodeDraftModels.ViewMode mode) {
        prefs.edit().putString(KEY_VIEW_MODE, mode.key).apply();
    }

    public CodeDraftModels.DraftData load() {
        String raw = readFileSafely(storageFile);
        // A missing, unreadable or blank file falls back to the preference copy.
        if (raw == null || raw.trim().isEmpty()) {
            raw = prefs.getString(KEY_BACKUP_JSON, "");
        }
        if (raw != null && !raw.trim().isEmpty()) {
            try {
                CodeDraftModels.DraftData data = CodeDraftModels.fromJsonDraft(raw);
                // A successful parse marks the store as seeded, so a later empty load never
                // recreates the starter draft.
                prefs.edit().putBoolean(KEY_SEEDED, true).apply();
                return data;
            } catch (RuntimeException error) {
                String backup = prefs.getString(KEY_BACKUP_JSON, "");
                // The equals check skips a retry when raw already was the backup text that just
                // failed to parse.
                if (backup != null && !backup.trim().isEmpty() && !backup.equals(raw)) {
                    try {
                        return CodeDraftModels.fromJsonDraft(backup);
                    } catch (RuntimeException ignored) {
                        // Keep user data untouched and start from a valid in-memory state.
                    }
                }
                // Nothing is written here, so the stored file and backup stay exactly as they
                // were.
                CodeDraftModels.DraftData data = new CodeDraftModels.DraftData(null, null);
                CodeDraftModels.ensureCategoriesValid(data);
                return data;
            }
        }
        if (!prefs.getBoolean(KEY_SEEDED, false)) {
            CodeDraftModels.DraftData starter = CodeDraftModels.createStarterDraft();
            prefs.edit().putBoolean(KEY_SEEDED, true).apply();
            // save also sets the seeded flag and writes the starter draft to the file.
            save(starter);
            return starter;
        }
        CodeDraftModels.DraftData data = new CodeDraftModels.DraftData(null, null);
        CodeDraftModels.ensureCategoriesValid(data);
        return data;
    }

    public void save(CodeDraftModels.DraftData data) {
        // This runs before serializing, so whatever it adjusts on data is part of the written
        // JSON.
        CodeDraftModels.ensureCategoriesValid(data);
        String value = CodeDraftModels.toJson(data);
        // The backup is written before the file, so if the file write fails, load can still read
        // the new value from preferences.
        prefs.edit().putString(KEY_BACKUP_JSON, value).putBoolean(KEY_SEEDED, true).apply();
        writeFileAtomically(value);
    }

    private void writeFileAtomically(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        try (FileOutputStream output = new FileOutputStream(tempFile, false)) {
            output.write(bytes);
            // sync forces the bytes to storage before the rename, so the renamed file holds the
            // complete contents.
            output.getFD().sync();
        } catch (IOException ignored) {
            // If the temp write fails, the existing file is left untouched while the preference
            // copy holds the new value.
            return;
        }
        // If the old file cannot be deleted, the new bytes are written straight into it and the
        // temp file is discarded.
        if (storageFile.exists() && !storageFile.delete()) {
            try (FileOutputStream output = new FileOutputStream(storageFile, false)) {
                output.write(bytes);
                output.getFD().sync();
            } catch (IOException ignored) {
                // Keep the draft in SharedPreferences as the backup copy.
            }
            //noinspection ResultOfMethodCallIgnored
            tempFile.delete();
            return;
        }
        // If the rename fails, the temp file stays in place and is overwritten on the next save.
        if (!tempFile.renameTo(storageFile)) {
            try (FileOutputStream output = new FileOutputStream(storageFile, false)) {
                output.write(bytes);
                output.getFD().sync();
            } catch (IOException ignored) {
                // Keep the draft in SharedPreferences as the backup copy.
            }
        }
    }

    private static String readFileSafely(File file) {
        // A missing path or a directory returns null, which load treats the same as empty content.
        if (!file.exists() || !file.isFile()) {
            return null;
        }
        try (FileInputStream input = new FileInputStream(file);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            return null;
        }
    }
}
