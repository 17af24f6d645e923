/*
 * End-to-end Robolectric tests that build MainActivity and drive it the way a user would: clicking
 * views, choosing items from the latest popup menu, filling and pressing dialog buttons, then
 * reading back the adapter, the toasts, the clipboard and a fresh DraftStorage. The helpers run
 * the main looper after each action, so posted work such as list refreshes, dialogs and toasts is
 * visible before any assertion. Every test starts from the first-run starter draft of 20 programs
 * in four categories, so the positions and counts asserted below are traced from that data and
 * from earlier steps in the same test.
 */
package bh.truetech.codedraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import bh.truetech.codedraft.CodeDraftModels.DraftData;
import bh.truetech.codedraft.CodeDraftModels.ProgramEntry;
import bh.truetech.codedraft.CodeDraftModels.SortMode;
import bh.truetech.codedraft.CodeDraftModels.ViewMode;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Each job of the app, started from MainActivity and driven through its views, menus and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ListView list;

    @Before
    public void start() {
        // setup() drives create, start and resume, so the first load and list fill have already
        // happened when the test body runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.listPrograms);
    }

    /**
     * Tears the activity down and builds a new one; stored data survives, which lets tests check
     * what a cold start restores.
     */
    private void restart() {
        controller.pause().stop().destroy();
        start();
    }

    /**
     * Runs everything queued on the main looper so toasts, dialogs and adapter refreshes posted by
     * a click have taken effect.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String str(int id, Object... args) {
        return activity.getString(id, args);
    }

    private void click(int viewId) {
        activity.findViewById(viewId).performClick();
        idle();
    }

    /**
     * Acts on the most recent popup menu, matching items by their visible title. It fails the test
     * if no item matches, and performIdentifierAction invokes the activity's menu listener.
     */
    private void clickMenu(int titleId) {
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        MenuItem item = menuItem(menu, titleId);
        if (item == null) fail("no menu item " + str(titleId));
        menu.performIdentifierAction(item.getItemId(), 0);
        idle();
    }

    /**
     * Returns null rather than failing, so tests can also assert that an item is absent, such as
     * "move up" on the first row.
     */
    private MenuItem menuItem(Menu menu, int titleId) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(str(titleId))) return menu.getItem(i);
        }
        return null;
    }

    /**
     * Opens the overflow menu and picks an item from it.
     */
    private void more(int titleId) {
        click(R.id.btnMore);
        clickMenu(titleId);
    }

    /**
     * Idles first, because some dialogs are only shown by posted work.
     */
    private AlertDialog dialog() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    /**
     * Depth-first search that returns the first view of the type, starting with the root itself.
     * It is used for inputs in dialogs where no view id is looked up.
     */
    private static <T extends View> T first(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = first(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String dialogText(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private EditText dialogInput(AlertDialog dialog) {
        return first(dialog.getWindow().getDecorView(), EditText.class);
    }

    /**
     * Builds a fresh view for the position from the adapter instead of reading the on-screen
     * child, so clicks on it reach the listeners the adapter attaches.
     */
    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** The first code chip of a compact row. */
    private View firstChip(View row) {
        ViewGroup flow = (ViewGroup) ((ViewGroup) row.findViewById(R.id.colCodes)).getChildAt(0);
        return flow.getChildAt(0);
    }

    /**
     * Reads names straight from the adapter in shown order, so the result reflects filtering and
     * sorting; it assumes every item is a ProgramEntry.
     */
    private List<String> shownNames() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((ProgramEntry) list.getAdapter().getItem(i)).programName);
        }
        return names;
    }

    /**
     * A new DraftStorage reads what the activity saved, in the saved order rather than the shown
     * order.
     */
    private DraftData stored() {
        return new DraftStorage(activity).load();
    }

    private String clipboard() {
        ClipboardManager cm = activity.getSystemService(ClipboardManager.class);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * Chip 0 is the "all" chip, so chip i shows the category at index i − 1, as "name (count)".
     */
    private String chipText(int index) {
        LinearLayout chips = activity.findViewById(R.id.categoryChipsContainer);
        return ((TextView) chips.getChildAt(index)).getText().toString();
    }

    /**
     * Import goes through the overflow menu, a dialog with one text input, and its positive
     * button.
     */
    private void importJson(String json) {
        more(R.string.menu_import_json);
        AlertDialog dialog = dialog();
        dialogInput(dialog).setText(json);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void firstStartStoresAndShowsTheStarterDraft() {
        assertTrue(new File(activity.getFilesDir(), "code_downloader_draft.json").exists());
        assertEquals(20, list.getAdapter().getCount());
        assertEquals(str(R.string.summary_counts, 20, 20, str(R.string.sort_last_used)),
                ((TextView) activity.findViewById(R.id.tvSummary)).getText().toString());
        LinearLayout chips = activity.findViewById(R.id.categoryChipsContainer);
        assertEquals(5, chips.getChildCount());
        assertEquals(str(R.string.category_all) + " (20)", chipText(0));
        assertEquals("مشغلات الفيديو (8)", chipText(2));
        assertNotNull(row(0).findViewById(R.id.tvMetaCompact));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tableHeader).getVisibility());
    }

    @Test
    public void changesSortAndViewModeSurviveARestartWithoutTheFile() {
        // The pin, manual sort and standard view are all changed before the restart, so all three
        // must be restored together.
        row(3).findViewById(R.id.btnPinProgram).performClick();
        click(R.id.btnSort);
        clickMenu(R.string.sort_manual);
        click(R.id.btnViewMode);
        clickMenu(R.string.view_standard);
        restart();
        assertEquals("Background Apps & Process List", shownNames().get(0));
        // With the file deleted, the second restart can only get the pinned draft from the
        // preferences copy; tvCodeBadge exists only in standard rows, so it proves the view mode
        // survived too.
        assertTrue(new File(activity.getFilesDir(), "code_downloader_draft.json").delete());
        restart();

        assertEquals("Background Apps & Process List", shownNames().get(0));
        assertTrue(((ProgramEntry) list.getAdapter().getItem(0)).pinned);
        assertNotNull(row(0).findViewById(R.id.tvCodeBadge));
        assertTrue(((TextView) activity.findViewById(R.id.tvSummary)).getText().toString()
                .endsWith(str(R.string.sort_manual)));
    }

    @Test
    public void searchFoldsArabicAndClosesBackToTheFullList() {
        click(R.id.btnSearch);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.headerSearchContainer).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.headerNormalContainer).getVisibility());
        EditText search = activity.findViewById(R.id.etSearch);

        // The query carries diacritic marks and tatweel and still matches a category name after
        // folding, listing that category's three programs.
        search.setText("مُتَصفّـحات");
        assertEquals(List.of("Firefox", "Opera", "DuckDuckGo Browser"), shownNames());
        search.setText("عامه");
        assertEquals(5, shownNames().size());
        // A string of digits matches a program by its code alone.
        search.setText("2734024");
        assertEquals(List.of("Stremio"), shownNames());

        // The clear button empties the query but stays in search mode, and the full list returns.
        click(R.id.btnClearSearch);
        assertEquals("", search.getText().toString());
        assertEquals(20, shownNames().size());

        search.setText("لا شيء يطابق");
        // A search with no results shows the search-specific empty title, not the one for an empty
        // draft.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyStateContainer).getVisibility());
        assertEquals(str(R.string.empty_search_title),
                ((TextView) activity.findViewById(R.id.tvEmptyTitle)).getText().toString());

        // Back closes the search and restores the normal header and the full list, without
        // finishing the activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.headerNormalContainer).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.headerSearchContainer).getVisibility());
        assertEquals(20, shownNames().size());
        assertFalse(activity.isFinishing());

        click(R.id.btnSearch);
        search.setText("Kodi");
        // The close button also drops the query, so all 20 programs show again.
        click(R.id.btnCloseSearch);
        assertEquals(20, shownNames().size());

        // A back press outside search passes on, then Back must still close a later search.
        activity.getOnBackPressedDispatcher().onBackPressed();
        click(R.id.btnSearch);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.headerSearchContainer).getVisibility());
    }

    @Test
    public void categoryChipFiltersAndAQuerySearchesAllCategories() {
        LinearLayout chips = activity.findViewById(R.id.categoryChipsContainer);
        // Chip 3 is the third category, and filtering keeps the shown order of its four programs.
        chips.getChildAt(3).performClick();
        assertEquals(List.of("TiviMate", "IPTV Smarters Pro", "IPTV", "Smart IPTV"), shownNames());

        ((EditText) activity.findViewById(R.id.etSearch)).setText("Opera");
        assertEquals(List.of("Opera"), shownNames());
        ((EditText) activity.findViewById(R.id.etSearch)).setText("");
        assertEquals(4, shownNames().size());

        ((LinearLayout) activity.findViewById(R.id.categoryChipsContainer)).getChildAt(0).performClick();
        assertEquals(20, shownNames().size());
    }

    @Test
    public void sortMenuTicksTheModeKeepsItAndPutsPinnedFirst() {
        click(R.id.btnSort);
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        // The sort menu has three modes, and only the current one is checked.
        assertEquals(3, menu.size());
        assertTrue(menuItem(menu, R.string.sort_last_used).isChecked());
        assertFalse(menuItem(menu, R.string.sort_most_used).isChecked());

        // Row 2 (DefSquid) is copied twice and row 5 (Plex) once. The chips are taken from fresh
        // row views before the delayed refresh runs, and idling 500 ms lets that refresh and the
        // save finish.
        firstChip(row(2)).performClick();
        firstChip(row(2)).performClick();
        firstChip(row(5)).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        click(R.id.btnSort);
        clickMenu(R.string.sort_most_used);
        assertEquals(str(R.string.sort_changed_toast, str(R.string.sort_most_used)),
                ShadowToast.getTextOfLatestToast());
        // Most used gives DefSquid with 2 copies, Plex with 1, then the zero-use programs, where
        // AdGuard comes first in saved order.
        assertEquals(List.of("DefSquid", "Plex", "AdGuard for Android TV"), shownNames().subList(0, 3));
        assertEquals(SortMode.MOST_USED, new DraftStorage(activity).loadSortMode());

        // Row 19 is the last one shown; pinning it puts it first even under most-used order.
        row(19).findViewById(R.id.btnPinProgram).performClick();
        assertEquals("DuckDuckGo Browser", shownNames().get(0));
        click(R.id.btnSort);
        assertTrue(menuItem(ShadowPopupMenu.getLatestPopupMenu().getMenu(), R.string.sort_most_used).isChecked());
    }

    @Test
    public void viewMenuSwitchesBetweenCompactGridAndStandardRows() {
        click(R.id.btnViewMode);
        // Grid mode packs two programs into each adapter row, so 20 programs give 10 rows, and the
        // table header and its divider are hidden.
        clickMenu(R.string.view_grid);
        assertEquals(str(R.string.view_changed_toast, str(R.string.view_grid)), ShadowToast.getTextOfLatestToast());
        assertEquals(10, list.getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.tableHeader).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tableHeaderDivider).getVisibility());
        View pair = row(0);
        // Row 0's right tile holds the second program, Blokada.
        assertEquals("Blokada", ((TextView) pair.findViewById(R.id.tileRight)
                .findViewById(R.id.tvProgramName)).getText().toString());
        assertEquals(ViewMode.GRID, new DraftStorage(activity).loadViewMode());

        click(R.id.btnViewMode);
        assertTrue(menuItem(ShadowPopupMenu.getLatestPopupMenu().getMenu(), R.string.view_grid).isChecked());
        clickMenu(R.string.view_standard);
        assertEquals(20, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tableHeader).getVisibility());
        // Standard rows show a code-count badge, and each starter program's badge reads as one
        // code.
        assertEquals(str(R.string.badge_one_code),
                ((TextView) row(0).findViewById(R.id.tvCodeBadge)).getText().toString());

        click(R.id.btnViewMode);
        clickMenu(R.string.view_compact_list);
        assertNotNull(row(0).findViewById(R.id.tvMetaCompact));
    }

    @Test
    public void tappingACodeCopiesItFlashesItAndCountsTheUse() {
        // Row 1 is Blokada. Tapping its first chip copies the code, toasts it, and tints the chip
        // with the copied colour.
        firstChip(row(1)).performClick();
        assertEquals("15123", clipboard());
        assertEquals(str(R.string.toast_copied, "15123"), ShadowToast.getTextOfLatestToast());
        TextView code = firstChip(row(1)).findViewById(R.id.tvCodeValue);
        assertEquals(ContextCompat.getColor(activity, R.color.copied_text), code.getCurrentTextColor());

        // After the 1300 ms flash, the list is re-sorted by last use, so Blokada moves to the top
        // and its chip is back to the primary colour.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertEquals("Blokada", shownNames().get(0));
        code = firstChip(row(0)).findViewById(R.id.tvCodeValue);
        assertEquals(ContextCompat.getColor(activity, R.color.primary), code.getCurrentTextColor());
        // The compact meta line ends with the usage badge, now at one copy.
        assertTrue(((TextView) row(0).findViewById(R.id.tvMetaCompact)).getText().toString()
                .endsWith(str(R.string.usage_count_badge, 1)));
        // The saved order is untouched by the usage sort: Blokada is still at index 1 in storage,
        // with its count and time recorded.
        ProgramEntry saved = stored().programs.get(1);
        assertEquals(1, saved.copyCount);
        assertTrue(saved.lastUsedAt > 0);

        // A tap on the codes column outside a chip also copies, here the first code of row 4.
        row(4).findViewById(R.id.colCodes).performClick();
        assertEquals("872719", clipboard());
    }

    @Test
    public void pinButtonAndActionsMenuPinAndUnpin() {
        // Pinning Stremio lifts it to the top of the shown list, while storage keeps it at index 6
        // and only flips its flag.
        row(6).findViewById(R.id.btnPinProgram).performClick();
        assertEquals(str(R.string.pinned_toast, "Stremio"), ShadowToast.getTextOfLatestToast());
        assertEquals("Stremio", shownNames().get(0));
        assertTrue(stored().programs.get(6).pinned);

        // A long press on the program column opens the actions menu, whose item toggles to unpin;
        // Stremio then returns to position 6.
        row(0).findViewById(R.id.colProgram).performLongClick();
        clickMenu(R.string.unpin_program_action);
        assertEquals(str(R.string.unpinned_toast, "Stremio"), ShadowToast.getTextOfLatestToast());
        assertEquals("Stremio", shownNames().get(6));
    }

    @Test
    public void addingAProgramValidatesAndPutsItFirst() {
        click(R.id.fabAdd);
        AlertDialog editor = dialog();
        assertEquals(str(R.string.dialog_add_title), dialogText(editor, androidx.appcompat.R.id.alertTitle));
        // Saving with an empty name keeps the dialog open and sets an error on the name field.
        press(editor, AlertDialog.BUTTON_POSITIVE);
        EditText name = editor.findViewById(R.id.etProgramName);
        assertEquals(str(R.string.error_program_name_required), name.getError().toString());
        assertTrue(editor.isShowing());

        name.setText("Downloader");
        // With a name but no code, a toast explains instead and the dialog still stays open.
        press(editor, AlertDialog.BUTTON_POSITIVE);
        assertEquals(str(R.string.error_code_required), ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isShowing());

        // The editor starts with one version holding one code row. The add and remove buttons
        // change these containers directly.
        LinearLayout versions = editor.findViewById(R.id.versionsContainer);
        editor.findViewById(R.id.btnAddVersion).performClick();
        assertEquals(2, versions.getChildCount());
        versions.getChildAt(1).findViewById(R.id.btnRemoveVersion).performClick();
        assertEquals(1, versions.getChildCount());
        View version = versions.getChildAt(0);
        LinearLayout codes = version.findViewById(R.id.codesListContainer);
        version.findViewById(R.id.btnAddCodeToVersion).performClick();
        assertEquals(2, codes.getChildCount());
        codes.getChildAt(1).findViewById(R.id.btnRemoveCode).performClick();
        assertEquals(1, codes.getChildCount());

        ((EditText) version.findViewById(R.id.etVersionName)).setText("v2");
        ((EditText) codes.getChildAt(0).findViewById(R.id.etCodeValue)).setText(" 12345 ");
        ((Spinner) editor.findViewById(R.id.spinnerCategory)).setSelection(2);
        // The code is saved trimmed, and spinner index 2 is the third category, cat_iptv.
        press(editor, AlertDialog.BUTTON_POSITIVE);

        assertFalse(editor.isShowing());
        assertEquals("Downloader", shownNames().get(0));
        // A new program goes first in the saved order and raises the total to 21.
        ProgramEntry added = stored().programs.get(0);
        assertEquals("cat_iptv", added.categoryId);
        assertEquals("v2", added.versions.get(0).versionName);
        assertEquals(List.of("12345"), added.versions.get(0).codes);
        assertEquals(21, stored().programs.size());
    }

    @Test
    public void editorEditsInPlaceAndDeletesAfterConfirming() {
        // Tapping the program column opens the editor with the program's values, and saving keeps
        // its position and the total of 20.
        row(2).findViewById(R.id.colProgram).performClick();
        AlertDialog editor = dialog();
        EditText name = editor.findViewById(R.id.etProgramName);
        assertEquals("DefSquid", name.getText().toString());
        name.setText("DefSquid 2");
        press(editor, AlertDialog.BUTTON_POSITIVE);
        assertEquals("DefSquid 2", shownNames().get(2));
        assertEquals(20, stored().programs.size());

        // A long press on a code chip also opens the editor. Its neutral button asks for
        // confirmation before deleting, and confirming closes the editor as well.
        firstChip(row(2)).performLongClick();
        editor = dialog();
        press(editor, AlertDialog.BUTTON_NEUTRAL);
        AlertDialog confirm = dialog();
        assertEquals(str(R.string.delete_confirm_title), dialogText(confirm, androidx.appcompat.R.id.alertTitle));
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        assertFalse(editor.isShowing());
        assertFalse(shownNames().contains("DefSquid 2"));
        assertEquals(19, stored().programs.size());
    }

    @Test
    public void editorAddsACategoryAndSelectsIt() {
        click(R.id.fabAdd);
        AlertDialog editor = dialog();
        // The editor's inline button asks for a category name, and an empty name keeps that dialog
        // open with an error.
        editor.findViewById(R.id.btnInlineAddCategory).performClick();
        AlertDialog ask = dialog();
        press(ask, AlertDialog.BUTTON_POSITIVE);
        assertEquals(str(R.string.error_category_name_required), dialogInput(ask).getError().toString());
        assertTrue(ask.isShowing());

        dialogInput(ask).setText("ألعاب");
        press(ask, AlertDialog.BUTTON_POSITIVE);
        assertFalse(ask.isShowing());
        // The new category becomes the editor's selection, appears as the fifth category chip with
        // 0 programs, and is stored at index 4.
        assertEquals("ألعاب", ((Spinner) editor.findViewById(R.id.spinnerCategory)).getSelectedItem());
        assertEquals("ألعاب (0)", chipText(5));
        assertEquals("ألعاب", stored().categories.get(4).name);
    }

    @Test
    public void programActionsMoveToACategoryAndInTheSavedOrder() {
        row(0).findViewById(R.id.colProgram).performLongClick();
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        // The first row's menu has no "move up", but it does offer editing.
        assertNull(menuItem(menu, R.string.program_move_up));
        assertNotNull(menuItem(menu, R.string.cd_edit_program));
        // Move down swaps the first two programs in the saved order; because the list follows
        // saved order while nothing has been used, AdGuard then shows at row 1.
        clickMenu(R.string.program_move_down);
        assertEquals("AdGuard for Android TV", stored().programs.get(1).programName);

        row(1).findViewById(R.id.colProgram).performLongClick();
        clickMenu(R.string.program_move_up);
        assertEquals("AdGuard for Android TV", stored().programs.get(0).programName);

        row(0).findViewById(R.id.colProgram).performLongClick();
        clickMenu(R.string.program_move_to_category);
        AlertDialog choose = dialog();
        // Item 3 of the chooser is the fourth category, browsers. Its chip count rises from 3 to
        // 4.
        choose.getListView().performItemClick(null, 3, 3);
        idle();
        assertEquals(str(R.string.program_moved_toast, "AdGuard for Android TV", "متصفحات"),
                ShadowToast.getTextOfLatestToast());
        assertEquals("cat_browsers", stored().programs.get(0).categoryId);
        assertEquals("متصفحات (4)", chipText(4));

        row(0).findViewById(R.id.colProgram).performLongClick();
        clickMenu(R.string.cd_edit_program);
        assertEquals("AdGuard for Android TV",
                ((EditText) dialog().findViewById(R.id.etProgramName)).getText().toString());
    }

    @Test
    public void categoryManagerAddsRenamesMovesAndDeletes() {
        more(R.string.menu_manage_categories);
        AlertDialog manager = dialog();
        LinearLayout rows = manager.findViewById(R.id.categoriesManageContainer);
        EditText newName = manager.findViewById(R.id.etNewCategoryName);
        // Adding with an empty name sets an error on the input; the second add creates a fifth
        // row, and row 1's category still reports 8 programs.
        manager.findViewById(R.id.btnAddCategory).performClick();
        assertEquals(str(R.string.error_category_name_required), newName.getError().toString());
        newName.setText("ألعاب");
        manager.findViewById(R.id.btnAddCategory).performClick();
        assertEquals(5, rows.getChildCount());
        assertEquals(str(R.string.category_programs_count, 8),
                ((TextView) rows.getChildAt(1).findViewById(R.id.tvManageCategoryCount)).getText().toString());

        rows.getChildAt(0).findViewById(R.id.btnRenameCategory).performClick();
        AlertDialog rename = dialog();
        dialogInput(rename).setText(" ");
        // A blank rename is refused and the rename dialog stays open.
        press(rename, AlertDialog.BUTTON_POSITIVE);
        assertTrue(rename.isShowing());
        dialogInput(rename).setText("عام");
        press(rename, AlertDialog.BUTTON_POSITIVE);
        assertFalse(rename.isShowing());

        // Moving the first category down makes the old second category the first, whose up button
        // is disabled, and storage swaps them.
        rows.getChildAt(0).findViewById(R.id.btnMoveCategoryDown).performClick();
        assertFalse(rows.getChildAt(0).findViewById(R.id.btnMoveCategoryUp).isEnabled());
        assertEquals("مشغلات الفيديو", stored().categories.get(0).name);
        assertEquals("عام", stored().categories.get(1).name);

        rows.getChildAt(0).findViewById(R.id.btnDeleteCategory).performClick();
        AlertDialog confirm = dialog();
        // Deleting asks first and names the category, its 8 programs and the category they move
        // to, which is the first remaining one.
        assertEquals(str(R.string.delete_category_message, "مشغلات الفيديو", 8, "عام"),
                dialogText(confirm, android.R.id.message));
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        assertEquals(4, rows.getChildCount());
        // The 8 moved programs join that category's 5, so its chip reads 13.
        assertEquals("عام (13)", chipText(1));

        // Three more deletes leave one category. The last delete is refused with a toast, and all
        // 20 programs survive in the remaining category.
        for (int i = 0; i < 3; i++) {
            rows.getChildAt(0).findViewById(R.id.btnDeleteCategory).performClick();
            press(dialog(), AlertDialog.BUTTON_POSITIVE);
        }
        rows.getChildAt(0).findViewById(R.id.btnDeleteCategory).performClick();
        assertEquals(str(R.string.category_cannot_delete_last), ShadowToast.getTextOfLatestToast());
        assertEquals(1, stored().categories.size());
        assertEquals(20, stored().programs.size());
    }

    @Test
    public void categoryChipLongPressMovesRenamesAndOpensTheManager() {
        LinearLayout chips = activity.findViewById(R.id.categoryChipsContainer);
        // Chip 1 holds the first category, so its menu lacks "move up"; moving it down makes
        // cat_players first.
        chips.getChildAt(1).performLongClick();
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        assertNull(menuItem(menu, R.string.cd_move_up));
        clickMenu(R.string.cd_move_down);
        assertEquals(str(R.string.category_moved_toast), ShadowToast.getTextOfLatestToast());
        assertEquals("مشغلات الفيديو (8)", chipText(1));
        assertEquals("cat_players", stored().categories.get(0).id);

        // Moving the chip at the second position up restores cat_general to first place.
        chips.getChildAt(2).performLongClick();
        clickMenu(R.string.cd_move_up);
        assertEquals("cat_general", stored().categories.get(0).id);

        chips.getChildAt(3).performLongClick();
        clickMenu(R.string.rename_category_title);
        AlertDialog rename = dialog();
        dialogInput(rename).setText("بث مباشر");
        press(rename, AlertDialog.BUTTON_POSITIVE);
        // The rename shows at once in the chip, which keeps its count of 4.
        assertEquals("بث مباشر (4)", chipText(3));

        chips.getChildAt(3).performLongClick();
        clickMenu(R.string.manage_categories_title);
        assertNotNull(dialog().findViewById(R.id.categoriesManageContainer));
    }

    @Test
    public void resetUsageClearsCountsAndKeepsTheOrder() {
        // One copy from row 3 is saved as a count of 1 after the delayed save.
        firstChip(row(3)).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, stored().programs.get(3).copyCount);

        // Reset sets every count and last-used time to zero, but the saved order is left as it
        // was.
        more(R.string.menu_reset_usage);
        assertEquals(str(R.string.usage_reset_done), ShadowToast.getTextOfLatestToast());
        DraftData data = stored();
        assertEquals("Background Apps & Process List", data.programs.get(3).programName);
        for (ProgramEntry p : data.programs) {
            assertEquals(0, p.copyCount);
            assertEquals(0L, p.lastUsedAt);
        }
    }

    @Test
    public void copyAllCopiesReadableTextOrSaysThereIsNothing() {
        more(R.string.menu_copy_all);
        assertEquals(str(R.string.toast_all_copied), ShadowToast.getTextOfLatestToast());
        // Copy all puts the readable text export on the clipboard, starting with the first program
        // and its category.
        assertTrue(clipboard().startsWith("• AdGuard for Android TV (برامج عامة)\n  442768\n\n• Blokada"));

        // After importing an empty list there is nothing to copy, and a toast says so.
        importJson("[]");
        more(R.string.menu_copy_all);
        assertEquals(str(R.string.toast_nothing_to_copy), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportCopiesTheDraftAsJsonOrSaysThereIsNothing() {
        more(R.string.menu_export_json);
        assertEquals(str(R.string.toast_json_copied), ShadowToast.getTextOfLatestToast());
        String json = clipboard();
        // The export starts with schema 2 and the category list, and it reads back through the
        // import parser with every category and program.
        assertTrue(json.startsWith("{\"schema\":2,\"categories\":[{\"id\":\"cat_general\""));
        DraftData exported = CodeDraftModels.fromJsonDraft(json);
        assertEquals(4, exported.categories.size());
        assertEquals(20, exported.programs.size());

        importJson("[]");
        more(R.string.menu_export_json);
        assertEquals(str(R.string.toast_nothing_to_copy), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void importReplacesTheDraftOrRejectsTextThatIsNotJson() {
        // Text that is not JSON shows an error toast and leaves both the shown and the stored
        // draft unchanged.
        importJson("not json at all");
        assertEquals(str(R.string.import_error), ShadowToast.getTextOfLatestToast());
        assertEquals(20, shownNames().size());
        assertEquals(20, stored().programs.size());

        // A valid import replaces the whole draft. A bare program array leaves only the default
        // category, so the chips are "all" plus one.
        importJson("[{\"programName\":\"Aptoide TV\",\"versions\":[{\"versionName\":\"\",\"codes\":[\"11111\"]}]}]");
        assertEquals(str(R.string.import_success, 1), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Aptoide TV"), shownNames());
        assertEquals(2, ((LinearLayout) activity.findViewById(R.id.categoryChipsContainer)).getChildCount());
        assertEquals(1, stored().programs.size());
    }

    @Test
    public void restoreStarterAsksThenReplacesEverything() {
        // The draft is emptied first, so restoring the starter after confirmation must bring back
        // all 20 programs and 4 categories.
        importJson("[]");
        more(R.string.menu_restore_starter);
        AlertDialog confirm = dialog();
        assertEquals(str(R.string.restore_starter_confirm_message), dialogText(confirm, android.R.id.message));
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        assertEquals(str(R.string.restore_starter_done), ShadowToast.getTextOfLatestToast());
        assertEquals(20, shownNames().size());
        assertEquals(4, stored().categories.size());
    }

    @Test
    public void anEmptyDraftShowsTheEmptyState() {
        // With a draft that has no programs, the list is hidden and the empty state shows its own
        // title and subtitle, not the search ones.
        importJson("{\"programs\":[]}");
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyStateContainer).getVisibility());
        assertEquals(str(R.string.empty_title),
                ((TextView) activity.findViewById(R.id.tvEmptyTitle)).getText().toString());
        assertEquals(str(R.string.empty_subtitle),
                ((TextView) activity.findViewById(R.id.tvEmptySubtitle)).getText().toString());
    }
}
