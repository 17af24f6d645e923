/*
 * Builds a dialog for managing the categories in a DraftData, with one row per category for
 * reordering, renaming and deleting, plus a field for adding new ones. Each edit changes
 * draftData.categories at once, calls the listener's onCategoriesChanged, then reruns the row
 * rebuild. The rebuild is needed because each row's buttons hold the list index the row had when
 * it was built. The rename dialog can also be opened on its own and reports success through a
 * Runnable.
 */
package bh.truetech.codedraft;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import bh.truetech.codedraft.CodeDraftModels.CategoryEntry;
import bh.truetech.codedraft.CodeDraftModels.DraftData;

public final class CategoryManagerDialog {
    /**
     * Callback fired after each add, move, rename or delete, before the rows are rebuilt.
     */
    public interface Listener {
        void onCategoriesChanged();
    }

    /**
     * Only static methods are used, so no instances are made.
     */
    private CategoryManagerDialog() {
    }

    public static void show(Context context, DraftData draftData, Listener listener) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.dialog_manage_categories, null);
        EditText etNewCategoryName = dialogView.findViewById(R.id.etNewCategoryName);
        Button btnAddCategory = dialogView.findViewById(R.id.btnAddCategory);
        LinearLayout categoriesContainer = dialogView.findViewById(R.id.categoriesManageContainer);

        // Holder so the row listeners can re-run the list rebuild they belong to.
        Runnable[] rebuild = new Runnable[1];
        rebuild[0] = () -> {
            // Rows are rebuilt from scratch because their listeners hold indexes that go stale
            // after any reorder, insert or removal.
            categoriesContainer.removeAllViews();
            int total = draftData.categories.size();
            for (int i = 0; i < total; i++) {
                // Captured by the row's click handlers and valid only until the next rebuild.
                final int index = i;
                CategoryEntry category = draftData.categories.get(i);
                View row = inflater.inflate(R.layout.item_manage_category, categoriesContainer, false);
                TextView tvName = row.findViewById(R.id.tvManageCategoryName);
                TextView tvCount = row.findViewById(R.id.tvManageCategoryCount);
                ImageButton btnUp = row.findViewById(R.id.btnMoveCategoryUp);
                ImageButton btnDown = row.findViewById(R.id.btnMoveCategoryDown);
                ImageButton btnRename = row.findViewById(R.id.btnRenameCategory);
                ImageButton btnDelete = row.findViewById(R.id.btnDeleteCategory);

                // This count is shown in the row and also picks which delete message is used.
                int programCount = CodeDraftModels.countProgramsInCategory(draftData.programs, category.id);
                tvName.setText(category.name);
                tvCount.setText(context.getString(R.string.category_programs_count, programCount));

                // With 3 categories, row 0 can only move down, row 2 only up, and row 1 either
                // way.
                boolean canMoveUp = index > 0;
                boolean canMoveDown = index < total - 1;
                btnUp.setEnabled(canMoveUp);
                btnUp.setAlpha(canMoveUp ? 1f : 0.3f);
                btnDown.setEnabled(canMoveDown);
                btnDown.setAlpha(canMoveDown ? 1f : 0.3f);

                btnUp.setOnClickListener(v -> {
                    // The listener and rebuild run only when moveCategory returns true.
                    if (CodeDraftModels.moveCategory(draftData.categories, index, index - 1)) {
                        listener.onCategoriesChanged();
                        rebuild[0].run();
                    }
                });
                btnDown.setOnClickListener(v -> {
                    if (CodeDraftModels.moveCategory(draftData.categories, index, index + 1)) {
                        listener.onCategoriesChanged();
                        rebuild[0].run();
                    }
                });
                btnRename.setOnClickListener(v -> showRenameDialog(context, draftData, index, () -> {
                    listener.onCategoriesChanged();
                    rebuild[0].run();
                }));
                // With one category the delete button is only dimmed, not disabled, so a tap still
                // reaches the check below.
                btnDelete.setAlpha(total <= 1 ? 0.35f : 1f);
                btnDelete.setOnClickListener(v -> {
                    // Checks the live list size rather than the total captured at build time.
                    if (draftData.categories.size() <= 1) {
                        Toast.makeText(context, R.string.category_cannot_delete_last, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Names the category that will be first after the removal: index 1 when
                    // deleting row 0, otherwise index 0. It is used only in the message text here.
                    CategoryEntry target = index == 0 ? draftData.categories.get(1) : draftData.categories.get(0);
                    String message = programCount > 0
                            ? context.getString(R.string.delete_category_message, category.name, programCount, target.name)
                            : context.getString(R.string.delete_category_empty_message, category.name);
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.delete_category_title)
                            .setMessage(message)
                            .setPositiveButton(R.string.delete_confirm_yes, (d, which) -> {
                                // Removes by the index captured at build time, then
                                // ensureCategoriesValid runs on the whole draft.
                                draftData.categories.remove(index);
                                CodeDraftModels.ensureCategoriesValid(draftData);
                                listener.onCategoriesChanged();
                                rebuild[0].run();
                            })
                            .setNegativeButton(R.string.btn_cancel, null)
                            .show();
                });
                categoriesContainer.addView(row);
            }
        };

        btnAddCategory.setOnClickListener(v -> {
            // Trimmed, so a name of only spaces is rejected as empty.
            String name = etNewCategoryName.getText().toString().trim();
            if (name.isEmpty()) {
                etNewCategoryName.setError(context.getString(R.string.error_category_name_required));
                etNewCategoryName.requestFocus();
                return;
            }
            // The entry is created with a null id.
            draftData.categories.add(new CategoryEntry(null, name));
            etNewCategoryName.setText("");
            listener.onCategoriesChanged();
            rebuild[0].run();
        });

        // The first build happens before the dialog is shown, so the list is filled when it opens.
        rebuild[0].run();
        // Close just dismisses, since every change was already applied and reported as it
        // happened.
        new AlertDialog.Builder(context)
                .setTitle(R.string.manage_categories_title)
                .setView(dialogView)
                .setPositiveButton(R.string.btn_close, null)
                .show();
    }

    public static void showRenameDialog(Context context, DraftData draftData, int categoryIndex, Runnable onUpdated) {
        // An out-of-range index returns silently and shows no dialog.
        if (categoryIndex < 0 || categoryIndex >= draftData.categories.size()) {
            return;
        }
        CategoryEntry current = draftData.categories.get(categoryIndex);
        EditText input = new EditText(context);
        input.setText(current.name);
        // Places the cursor at the end of the current name.
        input.setSelection(current.name.length());
        input.setHint(R.string.hint_category_name);
        // Converts 18 dp to pixels; at density 2.0 this gives 36 px.
        int padding = Math.round(18 * context.getResources().getDisplayMetrics().density);
        input.setPadding(padding, padding, padding, padding);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.rename_category_title)
                .setView(input)
                .setPositiveButton(R.string.btn_save, null)
                .setNegativeButton(R.string.btn_cancel, null)
                .create();
        // The Save handler is attached after showing, because getButton needs a shown dialog.
        // Replacing the button listener keeps the dialog open when the name is empty.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String newName = input.getText().toString().trim();
            if (newName.isEmpty()) {
                input.setError(context.getString(R.string.error_category_name_required));
                return;
            }
            // Replaces the entry at the same index with a renamed copy, so its position is kept.
            draftData.categories.set(categoryIndex, current.withName(newName));
            onUpdated.run();
            dialog.dismiss();
        }));
        dialog.show();
    }
}
