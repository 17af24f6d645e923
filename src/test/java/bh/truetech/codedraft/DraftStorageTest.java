/*
 * Robolectric tests of DraftStorage persistence. The draft is written to a file in the app's files
 * directory and also kept as a copy in the SharedPreferences file "code_draft_prefs" under
 * "backup_json"; sort and view modes are stored as well. The tests corrupt or delete these copies
 * directly and then check what a fresh DraftStorage loads. Robolectric gives each test a new
 * application, so every test begins with nothing stored.
 */
package bh.truetech.codedraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import bh.truetech.codedraft.CodeDraftModels.DraftData;
import bh.truetech.codedraft.CodeDraftModels.SortMode;
import bh.truetech.codedraft.CodeDraftModels.ViewMode;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DraftStorageTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Must name the same file DraftStorage writes, since the tests overwrite and delete it behind
     * the storage's back.
     */
    private final File file = new File(context.getFilesDir(), "code_downloader_draft.json");

    /**
     * Out of the 20 starter programs, drops the first five and then everything after the new first
     * one, so only the starter's sixth program remains, which the assertions expect to be "Plex".
     */
    private static DraftData onlyPlex() {
        DraftData data = CodeDraftModels.createStarterDraft();
        data.programs.subList(0, 5).clear();
        data.programs.subList(1, data.programs.size()).clear();
        return data;
    }

    @Test
    public void aNewInstanceReadsBackTheSavedDraftAndModes() {
        DraftStorage storage = new DraftStorage(context);
        storage.save(onlyPlex());
        storage.saveSortMode(SortMode.MOST_USED);
        storage.saveViewMode(ViewMode.GRID);

        // A second instance proves the values came from storage, not from the first instance's
        // memory.
        DraftStorage reopened = new DraftStorage(context);
        assertEquals("Plex", reopened.load().programs.get(0).programName);
        assertEquals(SortMode.MOST_USED, reopened.loadSortMode());
        assertEquals(ViewMode.GRID, reopened.loadViewMode());
    }

    @Test
    public void thePreferencesCopyStandsInForAMissingOrUnreadableFile() throws IOException {
        new DraftStorage(context).save(onlyPlex());
        // The file holds invalid JSON, so the load falls back to the preferences copy.
        Files.write(file.toPath(), "{broken".getBytes(StandardCharsets.UTF_8));
        assertEquals("Plex", new DraftStorage(context).load().programs.get(0).programName);

        // With the file gone entirely, the preferences copy serves the same way.
        assertTrue(file.delete());
        assertEquals("Plex", new DraftStorage(context).load().programs.get(0).programName);
    }

    @Test
    public void unreadableCopiesGiveAnEmptyDraftAndAreNotOverwritten() throws IOException {
        Files.write(file.toPath(), "{broken".getBytes(StandardCharsets.UTF_8));
        context.getSharedPreferences("code_draft_prefs", Context.MODE_PRIVATE).edit().putString("backup_json", "[oops").commit();

        // Both copies are unreadable, so the load gives an empty draft with one category.
        DraftData data = new DraftStorage(context).load();
        assertTrue(data.programs.isEmpty());
        assertEquals(1, data.categories.size());
        // The broken file is left byte for byte as it was, so the bad text is not lost by the
        // load.
        assertEquals("{broken", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void theStarterIsStoredOnlyOnTheFirstStart() {
        // With nothing stored, the first load returns the 20-program starter draft and writes the
        // file.
        assertEquals(20, new DraftStorage(context).load().programs.size());
        assertTrue(file.exists());

        // After both copies are removed, the next load is empty rather than the starter again, so
        // seeding depends on more than the absence of both copies.
        assertTrue(file.delete());
        context.getSharedPreferences("code_draft_prefs", Context.MODE_PRIVATE).edit().remove("backup_json").commit();
        DraftData later = new DraftStorage(context).load();
        assertTrue(later.programs.isEmpty());
        assertEquals(1, later.categories.size());
    }
}
