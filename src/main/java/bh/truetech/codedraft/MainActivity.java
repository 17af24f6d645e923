/*
 * Runs the main screen of a code list. It loads a DraftData draft and the saved sort and view
 * modes from DraftStorage, then draws category chips, a summary line and a filtered, sorted
 * program list through ProgramAdapter. Each editing path (editor dialog, category manager, row
 * menu, pin, copy, import and starter restore) changes the shared draftData in place or replaces
 * it. It then saves through storage and calls refreshUi, refreshCategoryChips or
 * refreshProgramsList, depending on how much of the screen changed. The list is rebuilt each time
 * from draftData, selectedCategoryId, currentQuery and the two modes. For that reason, onCreate
 * loads the data, binds the views and creates the adapter before the first refreshUi.
 */
package bh.truetech.codedraft;

import static bh.truetech.codedraft.CodeDraftModels.countAllCodes;
import static bh.truetech.codedraft.CodeDraftModels.countProgramsInCategory;
import static bh.truetech.codedraft.CodeDraftModels.createStarterDraft;
import static bh.truetech.codedraft.CodeDraftModels.filterPrograms;
import static bh.truetech.codedraft.CodeDraftModels.fromJsonDraft;
import static bh.truetech.codedraft.CodeDraftModels.moveCategory;
import static bh.truetech.codedraft.CodeDraftModels.moveProgram;
import static bh.truetech.codedraft.CodeDraftModels.sortPrograms;
import static bh.truetech.codedraft.CodeDraftModels.toJson;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import bh.truetech.codedraft.CodeDraftModels.CategoryEntry;
import bh.truetech.codedraft.CodeDraftModels.DraftData;
import bh.truetech.codedraft.CodeDraftModels.ProgramEntry;
import bh.truetech.codedraft.CodeDraftModels.SortMode;
import bh.truetech.codedraft.CodeDraftModels.ViewMode;

import java.util.List;

/**
 * Main screen with categories, search, view modes (compact / standard / grid) and sorting.
 * Sorting by usage affects display order, not the physical order saved by the user.
 */
public final class MainActivity extends AppCompatActivity implements ProgramAdapter.Listener {

    /**
     * Stores the draft and both display modes. Every change to draftData in this class is followed
     * by storage.save so the stored copy keeps up.
     */
    private DraftStorage storage;
    /**
     * The working copy of programs and categories. Most handlers change its lists in place; import
     * and starter restore replace the whole object.
     */
    private DraftData draftData;
    /**
     * Only read when building the displayed list and the summary label. It is loaded from storage
     * at startup and saved back whenever the sort menu changes it.
     */
    private SortMode currentSortMode;
    /**
     * Chooses the adapter's row layout, the view-mode icon, whether the column header shows and
     * the divider height.
     */
    private ViewMode currentViewMode;

    // Header
    private View headerNormalContainer;
    /**
     * Shown instead of headerNormalContainer while isSearchActive is true. openSearchBar and
     * closeSearchBar swap the two.
     */
    private View headerSearchContainer;
    private ImageButton btnViewMode;
    /**
     * Rebuilt in refreshUi from the program count, the total code count and the current sort
     * label.
     */
    private TextView tvSummary;
    private EditText etSearch;
    /**
     * The text watcher toggles this button, so it is visible only while the query is not empty.
     */
    private ImageButton btnClearSearch;

    // Category strip
    private LinearLayout categoryChipsContainer;

    // Table / grid
    private View tableHeader;
    /**
     * Hidden together with tableHeader in grid mode.
     */
    private View tableHeaderDivider;
    /**
     * Only one of listPrograms and emptyStateContainer is visible at a time, depending on whether
     * the filtered list is empty.
     */
    private ListView listPrograms;
    private View emptyStateContainer;
    /**
     * refreshProgramsList chooses these texts: search-miss wording or the general empty-draft
     * wording.
     */
    private TextView tvEmptyTitle;
    private TextView tvEmptySubtitle;

    /**
     * Created in onCreate after bindViews. refreshProgramsList calls it, so no refresh may run
     * before it exists.
     */
    private ProgramAdapter adapter;
    /**
     * Bound to the main looper, so the delayed re-sort runs on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance so removeCallbacks can find and cancel a pending re-sort. A fresh
     * method reference each time would not match the posted one.
     */
    private final Runnable delayedSortRefreshRunnable = this::refreshProgramsList;

    /**
     * An empty string stands for the All chip. Any other value must match a category id, and
     * ensureSelectedCategoryValid falls back to empty when it does not. The selection lives only
     * in this field and is not saved.
     */
    private String selectedCategoryId = "";
    /**
     * Mirrors the search field text and is empty whenever the search bar is closed.
     */
    private String currentQuery = "";
    /**
     * Decides whether a back press closes the search bar or leaves the screen.
     */
    private boolean isSearchActive = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        storage = new DraftStorage(this);
        // The draft and both modes are loaded first because the refreshUi call at the end reads
        // all of them.
        draftData = storage.load();
        currentSortMode = storage.loadSortMode();
        currentViewMode = storage.loadViewMode();

        // Base paddings are read from the layout here, before any insets have been added to them.
        applySystemBarInsets();
        bindViews();
        setupSearch();
        setupBackNavigation();

        // The activity is passed both as context and as the ProgramAdapter.Listener that receives
        // row actions such as onCopyCode and onProgramActions.
        adapter = new ProgramAdapter(this, this);
        listPrograms.setAdapter(adapter);

        // First full render. Nothing is shown until this runs.
        refreshUi();
    }

    @Override
    protected void onDestroy() {
        // Drops a re-sort still queued from a recent copy, so it does not run after the screen is
        // destroyed.
        mainHandler.removeCallbacks(delayedSortRefreshRunnable);
        super.onDestroy();
    }

    /** Keeps actions visible on devices with gesture navigation (gesture bar safe area). */
    private void applySystemBarInsets() {
        View rootLayout = findViewById(R.id.rootLayout);
        View topAppBar = findViewById(R.id.topAppBar);
        // The base values are captured once, outside the listener. If the listener added insets to
        // the live padding instead, each inset pass would stack. For example, an 8px base with a
        // 24px status bar must give 32px every time, not 32 and then 56.
        int baseTopPadding = topAppBar.getPaddingTop();
        int baseBottomPadding = rootLayout.getPaddingBottom();

        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            topAppBar.setPadding(
                    topAppBar.getPaddingLeft(),
                    bars.top + baseTopPadding,
                    topAppBar.getPaddingRight(),
                    topAppBar.getPaddingBottom()
            );
            // Side and bottom insets are applied to the root layout.
            v.setPadding(bars.left, v.getPaddingTop(), bars.right, bars.bottom + baseBottomPadding);
            // Returning CONSUMED keeps the insets from reaching child views, so only these two
            // paddings take them.
            return WindowInsetsCompat.CONSUMED;
        });
    }

    /**
     * Finds every view kept in a field and wires the header, menu and add-button clicks. Buttons
     * only needed for their listener stay local.
     */
    private void bindViews() {
        headerNormalContainer = findViewById(R.id.headerNormalContainer);
        headerSearchContainer = findViewById(R.id.headerSearchContainer);
        etSearch = findViewById(R.id.etSearch);
        btnClearSearch = findViewById(R.id.btnClearSearch);
        btnViewMode = findViewById(R.id.btnViewMode);
        tvSummary = findViewById(R.id.tvSummary);

        categoryChipsContainer = findViewById(R.id.categoryChipsContainer);

        tableHeader = findViewById(R.id.tableHeader);
        tableHeaderDivider = findViewById(R.id.tableHeaderDivider);
        listPrograms = findViewById(R.id.listPrograms);
        emptyStateContainer = findViewById(R.id.emptyStateContainer);
        tvEmptyTitle = findViewById(R.id.tvEmptyTitle);
        tvEmptySubtitle = findViewById(R.id.tvEmptySubtitle);

        ImageButton btnSort = findViewById(R.id.btnSort);
        ImageButton btnSearch = findViewById(R.id.btnSearch);
        ImageButton btnCloseSearch = findViewById(R.id.btnCloseSearch);
        ImageButton btnMore = findViewById(R.id.btnMore);
        ImageButton btnManageCategories = findViewById(R.id.btnManageCategories);

        View fabAdd = findViewById(R.id.fabAdd);

        btnViewMode.setOnClickListener(this::showViewModeMenu);
        btnSort.setOnClickListener(this::showSortMenu);
        btnSearch.setOnClickListener(v -> openSearchBar());
        btnCloseSearch.setOnClickListener(v -> closeSearchBar());
        // The text watcher picks up the emptied field, then resets currentQuery and refreshes the
        // list. Focus is kept so typing can continue.
        btnClearSearch.setOnClickListener(v -> {
            etSearch.setText("");
            etSearch.requestFocus();
        });
        btnMore.setOnClickListener(this::showMoreMenu);
        btnManageCategories.setOnClickListener(v -> openCategoryManager());
        // Passes no existing entry, so the editor is opened for a new program.
        fabAdd.setOnClickListener(v -> openEditor(null));
    }

    private void setupSearch() {
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke updates the query and refilters at once, with no debounce.
                currentQuery = s == null ? "" : s.toString();
                // For example, typing "a" shows the clear button, and deleting that last character
                // hides it again.
                btnClearSearch.setVisibility(currentQuery.isEmpty() ? View.GONE : View.VISIBLE);
                refreshProgramsList();
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            // Filtering has already happened as the text changed, so the search key only hides the
            // keyboard. Returning true consumes the action.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                hideKeyboard(etSearch);
                return true;
            }
            // Returning false leaves every other editor action to the default handling.
            return false;
        });
    }

    private void setupBackNavigation() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (isSearchActive) {
                    closeSearchBar();
                } else {
                    // The callback must be disabled before re-dispatching. Otherwise the
                    // dispatcher would hand the same back press straight back to this callback
                    // instead of running the default handling. It is enabled again after, since
                    // the screen may stay (moved to the background) and later close a search.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        });
    }

    /**
     * Item ids 1–3 belong to this popup only and are mapped back in the click listener. The order
     * argument lists compact, grid, standard.
     */
    private void showViewModeMenu(View anchor) {
        PopupMenu popup = new PopupMenu(this, anchor);
        MenuItem mCompact = popup.getMenu().add(Menu.NONE, 1, 0, R.string.view_compact_list);
        MenuItem mGrid = popup.getMenu().add(Menu.NONE, 2, 1, R.string.view_grid);
        MenuItem mStandard = popup.getMenu().add(Menu.NONE, 3, 2, R.string.view_standard);
        mCompact.setChecked(currentViewMode == ViewMode.COMPACT_LIST);
        mGrid.setChecked(currentViewMode == ViewMode.GRID);
        mStandard.setChecked(currentViewMode == ViewMode.STANDARD);

        // An exclusive checkable group makes the items behave like radio buttons, with one mode
        // ticked. It is set after the ticks, since in such a group setChecked(false) ticks too.
        popup.getMenu().setGroupCheckable(Menu.NONE, true, true);

        popup.setOnMenuItemClickListener(item -> {
            ViewMode nextMode;
            switch (item.getItemId()) {
                case 1: nextMode = ViewMode.COMPACT_LIST; break;
                case 2: nextMode = ViewMode.GRID;          break;
                case 3: nextMode = ViewMode.STANDARD;      break;
                default: return false;
            }
            // The mode is saved and then refreshUi runs, not just a list refresh, because the
            // icon, header visibility and divider height all depend on it.
            currentViewMode = nextMode;
            storage.saveViewMode(currentViewMode);
            refreshUi();
            Toast.makeText(this, getString(R.string.view_changed_toast,
                    getViewModeLabel(currentViewMode)), Toast.LENGTH_SHORT).show();
            return true;
        });
        popup.show();
    }

    private String getViewModeLabel(ViewMode mode) {
        switch (mode) {
            case GRID:     return getString(R.string.view_grid);
            case STANDARD: return getString(R.string.view_standard);
            // The default branch covers COMPACT_LIST.
            default:       return getString(R.string.view_compact_list);
        }
    }

    /**
     * Built the same way as the view menu: ticks first, then the exclusive checkable group.
     */
    private void showSortMenu(View anchor) {
        PopupMenu popup = new PopupMenu(this, anchor);
        MenuItem mLast = popup.getMenu().add(Menu.NONE, 1, 0, R.string.sort_last_used);
        MenuItem mMost = popup.getMenu().add(Menu.NONE, 2, 1, R.string.sort_most_used);
        MenuItem mManual = popup.getMenu().add(Menu.NONE, 3, 2, R.string.sort_manual);
        mLast.setChecked(currentSortMode == SortMode.LAST_USED);
        mMost.setChecked(currentSortMode == SortMode.MOST_USED);
        mManual.setChecked(currentSortMode == SortMode.MANUAL);
        popup.getMenu().setGroupCheckable(Menu.NONE, true, true);

        popup.setOnMenuItemClickListener(item -> {
            SortMode nextMode;
            switch (item.getItemId()) {
                case 1: nextMode = SortMode.LAST_USED;  break;
                case 2: nextMode = SortMode.MOST_USED;  break;
                case 3: nextMode = SortMode.MANUAL;     break;
                default: return false;
            }
            currentSortMode = nextMode;
            storage.saveSortMode(currentSortMode);
            // A full refresh is needed because the summary line includes the sort label.
            refreshUi();
            Toast.makeText(this, getString(R.string.sort_changed_toast,
                    getSortModeLabel(currentSortMode)), Toast.LENGTH_SHORT).show();
            return true;
        });
        popup.show();
    }

    private String getSortModeLabel(SortMode mode) {
        switch (mode) {
            case MOST_USED: return getString(R.string.sort_most_used);
            case MANUAL:    return getString(R.string.sort_manual);
            // The default branch covers LAST_USED.
            default:        return getString(R.string.sort_last_used);
        }
    }

    /**
     * Leaves currentQuery alone, since it is already empty at startup and after closeSearchBar.
     */
    private void openSearchBar() {
        isSearchActive = true;
        headerNormalContainer.setVisibility(View.GONE);
        headerSearchContainer.setVisibility(View.VISIBLE);
        etSearch.requestFocus();
        showKeyboard(etSearch);
    }

    private void closeSearchBar() {
        isSearchActive = false;
        currentQuery = "";
        // Clearing the field also reaches the text watcher. The refresh at the end keeps the list
        // in line with the empty query either way.
        etSearch.setText("");
        hideKeyboard(etSearch);
        headerSearchContainer.setVisibility(View.GONE);
        headerNormalContainer.setVisibility(View.VISIBLE);
        refreshProgramsList();
    }

    /**
     * The callback runs after the dialog has changed categories. The selected one may have been
     * deleted, so the selection is checked before saving and redrawing.
     */
    private void openCategoryManager() {
        CategoryManagerDialog.show(this, draftData, () -> {
            ensureSelectedCategoryValid();
            storage.save(draftData);
            refreshUi();
        });
    }

    /**
     * A null existing entry means a new program. The dialog gets the live category list and the
     * current chip selection, likely as a default category.
     */
    private void openEditor(ProgramEntry existing) {
        ProgramEditorDialog.show(
                this,
                draftData.categories,
                selectedCategoryId,
                existing,
                new ProgramEditorDialog.Callback() {
                    @Override
                    public void onSave(ProgramEntry entry, boolean isNew) {
                        // When an edited entry's id is no longer in the list, it is inserted at
                        // position 0 rather than dropped.
                        if (!isNew) {
                            boolean replaced = false;
                            for (int i = 0; i < draftData.programs.size(); i++) {
                                if (draftData.programs.get(i).id.equals(entry.id)) {
                                    draftData.programs.set(i, entry);
                                    replaced = true;
                                    break;
                                }
                            }
                            if (!replaced) {
                                draftData.programs.add(0, entry);
                            }
                        } else {
                            // New programs go to the front of the stored list.
                            draftData.programs.add(0, entry);
                        }
                        storage.save(draftData);
                        refreshUi();
                    }

                    @Override
                    public void onDelete(ProgramEntry entry) {
                        // Removes only the first entry with a matching id. If none matches, the
                        // list is unchanged but is still saved and redrawn.
                        for (int i = 0; i < draftData.programs.size(); i++) {
                            if (draftData.programs.get(i).id.equals(entry.id)) {
                                draftData.programs.remove(i);
                                break;
                            }
                        }
                        storage.save(draftData);
                        refreshUi();
                    }

                    @Override
                    public void onCategoryCreated(CategoryEntry created) {
                        // The dialog was given draftData.categories, so saving draftData stores
                        // the new category. Programs are unchanged, so only the chip strip is
                        // redrawn.
                        storage.save(draftData);
                        refreshCategoryChips();
                    }
                }
        );
    }

    /**
     * Redraws everything that depends on the data and both modes, then hands off to the chip and
     * list refreshes.
     */
    private void refreshUi() {
        // Runs first so the chips and the filter never use a category id that no longer exists.
        ensureSelectedCategoryValid();

        int totalPrograms = draftData.programs.size();
        int totalCodes = countAllCodes(draftData.programs);
        tvSummary.setText(getString(R.string.summary_counts,
                totalPrograms, totalCodes, getSortModeLabel(currentSortMode)));

        btnViewMode.setImageResource(currentViewMode == ViewMode.GRID
                ? R.drawable.ic_view_grid
                : R.drawable.ic_view_compact);

        // Show column labels only in list modes.
        boolean showTableHeader = currentViewMode != ViewMode.GRID;
        tableHeader.setVisibility(showTableHeader ? View.VISIBLE : View.GONE);
        tableHeaderDivider.setVisibility(showTableHeader ? View.VISIBLE : View.GONE);

        // Thinner dividers in compact mode.
        float density = getResources().getDisplayMetrics().density;
        // The divider height is converted from dp to px. At density 2.75, compact gives 4 × 2.75 =
        // 11px and the other modes give 8 × 2.75 = 22px.
        int dividerDp = (currentViewMode == ViewMode.COMPACT_LIST) ? 4 : 8;
        listPrograms.setDividerHeight(Math.round(dividerDp * density));

        refreshCategoryChips();
        refreshProgramsList();
    }

    /**
     * An empty id (All) always counts as valid. An id not found among the categories resets the
     * selection to All.
     */
    private void ensureSelectedCategoryValid() {
        if (selectedCategoryId.isEmpty()) return;
        for (CategoryEntry c : draftData.categories) {
            if (c.id.equals(selectedCategoryId)) return;
        }
        selectedCategoryId = "";
    }

    /**
     * Removes and re-inflates every chip on each call, so counts and selected styling always match
     * the current data.
     */
    private void refreshCategoryChips() {
        categoryChipsContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);

        // "All" chip.
        addCategoryChip(inflater, "", getString(R.string.category_all) + " (" + draftData.programs.size() + ")", -1);

        // User categories with count.
        for (int i = 0; i < draftData.categories.size(); i++) {
            CategoryEntry cat = draftData.categories.get(i);
            int count = countProgramsInCategory(draftData.programs, cat.id);
            // The list index i is passed so the long-press menu knows the chip's position. The All
            // chip gets -1.
            addCategoryChip(inflater, cat.id, cat.name + " (" + count + ")", i);
        }
    }

    private void addCategoryChip(LayoutInflater inflater, String categoryId, String label, int categoryIndex) {
        // Inflated with the container as parent for layout params but not attached; addView at the
        // end attaches it.
        TextView chip = (TextView) inflater.inflate(
                R.layout.item_category_chip, categoryChipsContainer, false);
        chip.setText(label);

        // The All chip's empty id matches when no category is selected, so exactly one chip is
        // highlighted.
        boolean isSelected = selectedCategoryId.equals(categoryId);
        if (isSelected) {
            chip.setBackgroundResource(R.drawable.bg_chip_selected);
            chip.setTextColor(ContextCompat.getColor(this, R.color.white));
        } else {
            chip.setBackgroundResource(R.drawable.bg_chip_unselected);
            chip.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
        }

        // Selecting a chip rebuilds the strip to move the highlight and refilters the list.
        // Nothing is saved.
        chip.setOnClickListener(v -> {
            selectedCategoryId = categoryId;
            refreshCategoryChips();
            refreshProgramsList();
        });

        // The All chip has no index, so it gets no long-press menu.
        if (categoryIndex >= 0) {
            chip.setOnLongClickListener(v -> {
                showCategoryChipMenu(v, categoryIndex);
                return true;
            });
        }

        categoryChipsContainer.addView(chip);
    }

    private void showCategoryChipMenu(View anchor, int categoryIndex) {
        // The index was captured when the chip was built, so it is checked against the current
        // list before use.
        if (categoryIndex < 0 || categoryIndex >= draftData.categories.size()) return;
        PopupMenu menu = new PopupMenu(this, anchor);

        // Move up is left out for the first category and move down for the last. With three
        // categories, index 2 offers no move down.
        if (categoryIndex > 0) menu.getMenu().add(Menu.NONE, 1, 0, R.string.cd_move_up);
        if (categoryIndex < draftData.categories.size() - 1) {
            menu.getMenu().add(Menu.NONE, 2, 1, R.string.cd_move_down);
        }
        menu.getMenu().add(Menu.NONE, 3, 2, R.string.rename_category_title);
        menu.getMenu().add(Menu.NONE, 4, 3, R.string.manage_categories_title);

        menu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case 1:
                    // moveCategory reports whether it moved anything. Only on success are the data
                    // saved and the chips redrawn.
                    if (moveCategory(draftData.categories, categoryIndex, categoryIndex - 1)) {
                        storage.save(draftData);
                        refreshCategoryChips();
                        Toast.makeText(this, R.string.category_moved_toast,
                                Toast.LENGTH_SHORT).show();
                    }
                    return true;
                case 2:
                    if (moveCategory(draftData.categories, categoryIndex, categoryIndex + 1)) {
                        storage.save(draftData);
                        refreshCategoryChips();
                        Toast.makeText(this, R.string.category_moved_toast,
                                Toast.LENGTH_SHORT).show();
                    }
                    return true;
                case 3:
                    // Renaming triggers a full refreshUi rather than just the chips, because the
                    // adapter is also given the categories for row labels.
                    CategoryManagerDialog.showRenameDialog(this, draftData, categoryIndex, () -> {
                        storage.save(draftData);
                        refreshUi();
                    });
                    return true;
                case 4:
                    openCategoryManager();
                    return true;
                default:
                    return false;
            }
        });
        menu.show();
    }

    /**
     * Filters by category and query, sorts the result by the current mode, hands it to the adapter
     * and switches between the list and the empty state.
     */
    private void refreshProgramsList() {
        List<ProgramEntry> filtered = filterPrograms(
                draftData.programs,
                draftData.categories,
                selectedCategoryId,
                currentQuery
        );
        List<ProgramEntry> sorted = sortPrograms(filtered, currentSortMode);

        // The category list is passed along with the programs, so the adapter can show each row's
        // category name.
        adapter.submitList(sorted, draftData.categories, currentViewMode);

        if (sorted.isEmpty()) {
            listPrograms.setVisibility(View.GONE);
            emptyStateContainer.setVisibility(View.VISIBLE);

            // Search-miss texts appear only when the query is not blank and the draft has
            // programs. An empty draft, or an empty category with no query, shows the general
            // texts.
            if (!currentQuery.trim().isEmpty() && !draftData.programs.isEmpty()) {
                tvEmptyTitle.setText(R.string.empty_search_title);
                tvEmptySubtitle.setText(R.string.empty_search_subtitle);
            } else {
                tvEmptyTitle.setText(R.string.empty_title);
                tvEmptySubtitle.setText(R.string.empty_subtitle);
            }
        } else {
            emptyStateContainer.setVisibility(View.GONE);
            listPrograms.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCopyCode(ProgramEntry program, String code) {
        // The first argument is only the clip's label; the code itself is the clip text.
        copyToClipboard("Downloader Code", code);
        Toast.makeText(this, getString(R.string.toast_copied, code),
                Toast.LENGTH_SHORT).show();

        // Update usage, but delay visual resorting so the tapped row stays in place.
        int idx = findProgramIndex(program.id);
        // If the program is no longer in the list, no usage is recorded and no re-sort is queued.
        if (idx >= 0) {
            // The entry returned by recordCopy replaces the old one at the same index.
            ProgramEntry updated = draftData.programs.get(idx).recordCopy(System.currentTimeMillis());
            draftData.programs.set(idx, updated);
            storage.save(draftData);

            // Each copy restarts the 420 ms timer. Three quick copies therefore give a single
            // re-sort 420 ms after the last one.
            mainHandler.removeCallbacks(delayedSortRefreshRunnable);
            mainHandler.postDelayed(delayedSortRefreshRunnable, 420);
        }
    }

    @Override
    public void onEditProgram(ProgramEntry program) {
        openEditor(program);
    }

    @Override
    public void onTogglePin(ProgramEntry program) {
        // Looked up by id because the adapter's entry may be an older object than the one stored.
        int idx = findProgramIndex(program.id);
        if (idx < 0) return;
        ProgramEntry current = draftData.programs.get(idx);
        boolean nextPinned = !current.pinned;
        draftData.programs.set(idx, current.withPinned(nextPinned));
        storage.save(draftData);
        // Only the list is refreshed, since the pinned state does not change the chip counts or
        // the summary.
        refreshProgramsList();
        // The name comes from the entry before the toggle; withPinned only changes the pinned
        // state.
        Toast.makeText(this,
                getString(nextPinned ? R.string.pinned_toast : R.string.unpinned_toast, current.programName),
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onProgramActions(View anchor, ProgramEntry program) {
        // pos is the program's index in draftData.programs, not its row on screen. The move items
        // shift it within that stored order.
        int pos = findProgramIndex(program.id);
        PopupMenu popup = new PopupMenu(this, anchor);

        // Ids do not follow display order: pin has id 5 but order 0, so it is listed first.
        popup.getMenu().add(Menu.NONE, 5, 0, program.pinned ? R.string.unpin_program_action : R.string.pin_program_action);
        popup.getMenu().add(Menu.NONE, 1, 1, R.string.cd_edit_program);
        popup.getMenu().add(Menu.NONE, 2, 2, R.string.program_move_to_category);
        // If the program was not found, pos is -1 and neither move item is added.
        if (pos > 0) {
            popup.getMenu().add(Menu.NONE, 3, 3, R.string.program_move_up);
        }
        if (pos >= 0 && pos < draftData.programs.size() - 1) {
            popup.getMenu().add(Menu.NONE, 4, 4, R.string.program_move_down);
        }

        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case 1:
                    openEditor(program);
                    return true;
                case 2:
                    showMoveProgramToCategoryDialog(program);
                    return true;
                case 3:
                    // moveProgram reports success. The data are only saved and redrawn when
                    // something actually moved.
                    if (moveProgram(draftData.programs, pos, pos - 1)) {
                        storage.save(draftData);
                        refreshProgramsList();
                    }
                    return true;
                case 4:
                    if (moveProgram(draftData.programs, pos, pos + 1)) {
                        storage.save(draftData);
                        refreshProgramsList();
                    }
                    return true;
                case 5:
                    onTogglePin(program);
                    return true;
                default:
                    return false;
            }
        });
        popup.show();
    }

    /**
     * Category names are listed in stored order, so the clicked position which indexes
     * draftData.categories directly. With no categories the list is empty.
     */
    private void showMoveProgramToCategoryDialog(ProgramEntry program) {
        String[] names = new String[draftData.categories.size()];
        for (int i = 0; i < draftData.categories.size(); i++) {
            names[i] = draftData.categories.get(i).name;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.program_move_to_category)
                .setItems(names, (dialog, which) -> {
                    CategoryEntry target = draftData.categories.get(which);
                    // Looked up again by id because the list may have changed while the dialog was
                    // open.
                    int idx = findProgramIndex(program.id);
                    if (idx >= 0) {
                        ProgramEntry moved = draftData.programs.get(idx).withCategoryId(target.id);
                        draftData.programs.set(idx, moved);
                        storage.save(draftData);
                        // A full refreshUi is needed because the chip counts for both categories
                        // change.
                        refreshUi();
                        Toast.makeText(this,
                                getString(R.string.program_moved_toast, program.programName, target.name),
                                Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .show();
    }

    /**
     * Linear scan that returns the first matching index, or -1 if no program has that id.
     */
    private int findProgramIndex(String programId) {
        for (int i = 0; i < draftData.programs.size(); i++) {
            if (draftData.programs.get(i).id.equals(programId)) return i;
        }
        return -1;
    }

    /**
     * Ids are not in display order: reset usage has id 6 but appears second.
     */
    private void showMoreMenu(View anchor) {
        PopupMenu popup = new PopupMenu(this, anchor);
        popup.getMenu().add(Menu.NONE, 1, 0, R.string.menu_manage_categories);
        popup.getMenu().add(Menu.NONE, 6, 1, R.string.menu_reset_usage);
        popup.getMenu().add(Menu.NONE, 2, 2, R.string.menu_copy_all);
        popup.getMenu().add(Menu.NONE, 3, 3, R.string.menu_export_json);
        popup.getMenu().add(Menu.NONE, 4, 4, R.string.menu_import_json);
        popup.getMenu().add(Menu.NONE, 5, 5, R.string.menu_restore_starter);

        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case 1:
                    openCategoryManager();
                    return true;
                case 6:
                    for (int i = 0; i < draftData.programs.size(); i++) {
                        // Each entry is replaced by its resetUsage result. Only the list needs
                        // redrawing afterwards.
                        draftData.programs.set(i, draftData.programs.get(i).resetUsage());
                    }
                    storage.save(draftData);
                    refreshProgramsList();
                    Toast.makeText(this, R.string.usage_reset_done, Toast.LENGTH_SHORT).show();
                    return true;
                case 2:
                    // Copying is refused whenever there are no programs, even if categories exist.
                    if (draftData.programs.isEmpty()) {
                        Toast.makeText(this, R.string.toast_nothing_to_copy, Toast.LENGTH_SHORT).show();
                    } else {
                        copyToClipboard(getString(R.string.app_name),
                                CodeDraftModels.formatAsReadableText(draftData));
                        Toast.makeText(this, R.string.toast_all_copied, Toast.LENGTH_SHORT).show();
                    }
                    return true;
                case 3:
                    if (draftData.programs.isEmpty()) {
                        Toast.makeText(this, R.string.toast_nothing_to_copy, Toast.LENGTH_SHORT).show();
                    } else {
                        // The JSON backup is copied to the clipboard as plain text, to be pasted
                        // back later through the import dialog.
                        copyToClipboard("CodeDraft Backup JSON", toJson(draftData));
                        Toast.makeText(this, R.string.toast_json_copied, Toast.LENGTH_SHORT).show();
                    }
                    return true;
                case 4:
                    showImportJsonDialog();
                    return true;
                case 5:
                    confirmRestoreStarter();
                    return true;
                default:
                    return false;
            }
        });
        popup.show();
    }

    private void showImportJsonDialog() {
        EditText input = new EditText(this);
        input.setHint(R.string.import_dialog_hint);
        input.setMinLines(4);
        input.setMaxLines(8);
        // 16dp of padding in pixels; at density 2.625 this is Math.round(42.0) = 42px.
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        input.setPadding(pad, pad, pad, pad);

        new AlertDialog.Builder(this)
                .setTitle(R.string.import_dialog_title)
                .setView(input)
                .setPositiveButton(R.string.import_action, (dialog, which) -> {
                    // The pasted text is trimmed before parsing. draftData is only replaced after
                    // fromJsonDraft returns, so a RuntimeException from parsing leaves the current
                    // data untouched.
                    String jsonText = input.getText().toString().trim();
                    try {
                        DraftData imported = fromJsonDraft(jsonText);
                        draftData = imported;
                        // Reset to All because the previous category id may not exist in the
                        // imported data.
                        selectedCategoryId = "";
                        storage.save(draftData);
                        refreshUi();
                        Toast.makeText(this,
                                getString(R.string.import_success, imported.programs.size()),
                                Toast.LENGTH_SHORT).show();
                    } catch (RuntimeException ex) {
                        Toast.makeText(this, R.string.import_error, Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .show();
    }

    /**
     * Asks for confirmation first because the starter draft replaces all current programs and
     * categories.
     */
    private void confirmRestoreStarter() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.restore_starter_confirm_title)
                .setMessage(R.string.restore_starter_confirm_message)
                .setPositiveButton(R.string.menu_restore_starter, (dialog, which) -> {
                    draftData = createStarterDraft();
                    // Reset to All because the starter categories may not include the old
                    // selection.
                    selectedCategoryId = "";
                    storage.save(draftData);
                    refreshUi();
                    Toast.makeText(this, R.string.restore_starter_done, Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .show();
    }

    private void copyToClipboard(String label, String value) {
        ClipboardManager cm =
                (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // If the clipboard service is unavailable, nothing is copied, yet callers still show their
        // "copied" toast.
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText(label, value));
        }
    }

    private void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks for the keyboard as a soft request, which the system may decline.
        if (imm != null) imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard using the field's window token. The flags value 0 adds no extra
        // options.
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
