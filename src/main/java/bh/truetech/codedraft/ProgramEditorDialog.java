/*
 * Builds and shows a modal editor for creating or changing a program entry, with a category
 * spinner, a pin checkbox and a nested list of version blocks that each hold code rows. `show`
 * fills the form from an existing entry or from defaults, then wires handlers that call back into
 * `Callback`. `addVersionBlock` and `addCodeRow` create the nested rows and keep at least one of
 * each. At save time, `collectVersions` reads the rows back into model objects, and
 * `focusFirstEmptyCode` helps the user when nothing usable was entered.
 */
package bh.truetech.codedraft;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class ProgramEditorDialog {

    /**
     * Receives the dialog's outcomes: `onSave` only after the name and codes pass validation,
     * `onDelete` only after the user confirms in a second dialog, and `onCategoryCreated` when a
     * category is added inline.
     */
    public interface Callback {
        void onSave(CodeDraftModels.ProgramEntry program, boolean isNew);

        void onDelete(CodeDraftModels.ProgramEntry program);

        void onCategoryCreated(CodeDraftModels.CategoryEntry category);
    }

    private ProgramEditorDialog() {
    }

    /**
     * Passing a null `existing` opens the dialog in create mode, with no Delete button and a fresh
     * id on save. Otherwise the form is pre-filled and the saved entry keeps the existing id and
     * usage counters. `categories` is changed in place when a category is added inline, so it must
     * be a mutable list.
     */
    public static void show(
            Context context,
            List<CodeDraftModels.CategoryEntry> categories,
            String defaultCategoryId,
            CodeDraftModels.ProgramEntry existing,
            Callback callback) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View content = inflater.inflate(R.layout.dialog_edit_program, null);

        EditText etProgramName = content.findViewById(R.id.etProgramName);
        Spinner spinnerCategory = content.findViewById(R.id.spinnerCategory);
        Button btnInlineAddCategory = content.findViewById(R.id.btnInlineAddCategory);
        CheckBox cbPinnedProgram = content.findViewById(R.id.cbPinnedProgram);
        LinearLayout versionsContainer = content.findViewById(R.id.versionsContainer);
        Button btnAddVersion = content.findViewById(R.id.btnAddVersion);

        // One-element arrays let the lambdas below read and replace the current value, because
        // captured locals must be effectively final.
        String[] selectedCategoryIdHolder = new String[1];
        // The initial category comes from the existing program, then the default id if it is
        // non-empty, then the first category. If the list is empty, it falls back to
        // DEFAULT_CATEGORY_ID.
        selectedCategoryIdHolder[0] = existing != null ? existing.categoryId
                : (defaultCategoryId != null && !defaultCategoryId.isEmpty()
                    ? defaultCategoryId
                    : (categories.isEmpty() ? CodeDraftModels.DEFAULT_CATEGORY_ID : categories.get(0).id));

        // Kept in a holder so the inline add-category listener, created later, can rerun the same
        // binding after the list grows.
        Runnable[] bindSpinnerHolder = new Runnable[1];
        bindSpinnerHolder[0] = () -> {
            List<String> names = new ArrayList<>(categories.size());
            // Defaults to the first entry when the selected id matches no category. If ids repeat,
            // the last match wins.
            int selectIdx = 0;
            for (int i = 0; i < categories.size(); i++) {
                CodeDraftModels.CategoryEntry c = categories.get(i);
                names.add(c.name);
                if (c.id.equals(selectedCategoryIdHolder[0])) {
                    selectIdx = i;
                }
            }
            ArrayAdapter<String> spinnerAdapter =
                    new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, names);
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerCategory.setAdapter(spinnerAdapter);
            // An empty list leaves nothing to select, so the spinner reports no selection and save
            // falls back to the default id.
            if (!names.isEmpty()) {
                spinnerCategory.setSelection(selectIdx);
            }
        };
        bindSpinnerHolder[0].run();

        btnInlineAddCategory.setOnClickListener(v -> {
            EditText catInput = new EditText(context);
            catInput.setHint(R.string.hint_new_category);
            // Converts 18 dp to pixels. At density 2.0 this gives `Math.round(36.0)` = 36 px on
            // each side.
            int pad = Math.round(18 * context.getResources().getDisplayMetrics().density);
            catInput.setPadding(pad, pad, pad, pad);
            AlertDialog addCatDialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.manage_categories_title)
                    .setView(catInput)
                    .setPositiveButton(R.string.btn_add_category, null)
                    .setNegativeButton(R.string.btn_cancel, null)
                    .create();
            // The positive button's click handler is replaced after the dialog is shown, so a
            // blank name only shows an error and the dialog stays open instead of closing
            // automatically.
            addCatDialog.setOnShowListener(d -> addCatDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(btn -> {
                String catName = catInput.getText().toString().trim();
                if (catName.isEmpty()) {
                    catInput.setError(context.getString(R.string.error_category_name_required));
                    return;
                }
                CodeDraftModels.CategoryEntry created = new CodeDraftModels.CategoryEntry(null, catName);
                // Appending to the shared list and storing the new id before rebinding makes the
                // spinner select the new category.
                categories.add(created);
                selectedCategoryIdHolder[0] = created.id;
                callback.onCategoryCreated(created);
                bindSpinnerHolder[0].run();
                addCatDialog.dismiss();
            }));
            addCatDialog.show();
        });

        boolean isNew = (existing == null);
        // New programs start unpinned with one empty version block, so there is always a field to
        // type into.
        if (isNew) {
            cbPinnedProgram.setChecked(false);
            addVersionBlock(inflater, versionsContainer, "", null, false);
        } else {
            etProgramName.setText(existing.programName);
            cbPinnedProgram.setChecked(existing.pinned);
            // An existing entry with no versions still gets one blank block, so the form is never
            // empty.
            if (existing.versions.isEmpty()) {
                addVersionBlock(inflater, versionsContainer, "", null, false);
            } else {
                for (CodeDraftModels.VersionEntry version : existing.versions) {
                    addVersionBlock(inflater, versionsContainer, version.versionName, version.codes, false);
                }
            }
        }

        // Blocks added by the user take focus on their first code field. Blocks created while the
        // form is being filled do not.
        btnAddVersion.setOnClickListener(v ->
                addVersionBlock(inflater, versionsContainer, "", null, true));

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(isNew ? R.string.dialog_add_title : R.string.dialog_edit_title)
                .setView(content)
                .setPositiveButton(R.string.btn_save, null)
                .setNegativeButton(R.string.btn_cancel, null);

        if (!isNew) {
            builder.setNeutralButton(R.string.btn_delete, null);
        }

        AlertDialog dialog = builder.create();
        // The button handlers are attached in the show listener because `getButton` returns the
        // buttons only once the dialog is shown. Replacing the listeners keeps the dialog open
        // when validation fails.
        dialog.setOnShowListener(d -> {
            Button saveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            saveButton.setOnClickListener(v -> {
                String programName = etProgramName.getText().toString().trim();
                if (programName.isEmpty()) {
                    etProgramName.setError(context.getString(R.string.error_program_name_required));
                    etProgramName.requestFocus();
                    return;
                }
                // This list is empty when every code field is blank, even if version names were
                // typed.
                List<CodeDraftModels.VersionEntry> parsedVersions = collectVersions(versionsContainer);
                if (parsedVersions.isEmpty()) {
                    Toast.makeText(context, R.string.error_code_required, Toast.LENGTH_SHORT).show();
                    focusFirstEmptyCode(versionsContainer);
                    return;
                }

                // The position is -1 when nothing is selected, for example with no categories. In
                // that case the program is saved under DEFAULT_CATEGORY_ID.
                int catPos = spinnerCategory.getSelectedItemPosition();
                String chosenCatId = catPos >= 0 && catPos < categories.size()
                        ? categories.get(catPos).id
                        : CodeDraftModels.DEFAULT_CATEGORY_ID;

                // A new program gets a random UUID and zero usage counters. An edit keeps its id,
                // `copyCount` and `lastUsedAt`. The current time is passed in both cases.
                CodeDraftModels.ProgramEntry saved = new CodeDraftModels.ProgramEntry(
                        isNew ? UUID.randomUUID().toString() : existing.id,
                        chosenCatId,
                        programName,
                        parsedVersions,
                        System.currentTimeMillis(),
                        cbPinnedProgram.isChecked(),
                        isNew ? 0 : existing.copyCount,
                        isNew ? 0L : existing.lastUsedAt);
                callback.onSave(saved, isNew);
                dialog.dismiss();
            });

            // The neutral Delete button exists only in edit mode, so this lookup happens only when
            // it was added.
            if (!isNew) {
                Button deleteButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                deleteButton.setTextColor(ContextCompat.getColor(context, R.color.danger));
                // Deleting needs a second confirmation. On yes, the editor is closed as well, so
                // no save can follow the delete.
                deleteButton.setOnClickListener(v -> new AlertDialog.Builder(context)
                        .setTitle(R.string.delete_confirm_title)
                        .setMessage(context.getString(R.string.delete_confirm_message, existing.programName))
                        .setPositiveButton(R.string.delete_confirm_yes, (confirmDialog, which) -> {
                            callback.onDelete(existing);
                            dialog.dismiss();
                        })
                        .setNegativeButton(R.string.btn_cancel, null)
                        .show());
            }
        });
        dialog.show();
    }

    /**
     * Inflates one version editor, fills its name and code rows, and appends it to
     * `versionsContainer`. A null or empty `codes` yields one blank row, and `focusNewField`
     * applies only to that row.
     */
    private static void addVersionBlock(
            LayoutInflater inflater,
            LinearLayout versionsContainer,
            String versionName,
            List<String> codes,
            boolean focusNewField) {
        View versionView = inflater.inflate(R.layout.item_edit_version, versionsContainer, false);
        EditText etVersionName = versionView.findViewById(R.id.etVersionName);
        ImageButton btnRemoveVersion = versionView.findViewById(R.id.btnRemoveVersion);
        LinearLayout codesListContainer = versionView.findViewById(R.id.codesListContainer);
        TextView btnAddCode = versionView.findViewById(R.id.btnAddCodeToVersion);

        etVersionName.setText(versionName);

        if (codes != null && !codes.isEmpty()) {
            for (String code : codes) {
                addCodeRow(inflater, codesListContainer, code, false);
            }
        } else {
            addCodeRow(inflater, codesListContainer, "", focusNewField);
        }

        btnAddCode.setOnClickListener(v ->
                addCodeRow(inflater, codesListContainer, "", true));

        // The last remaining block is cleared and given one fresh focused code row instead of
        // being removed, so the container never becomes empty.
        btnRemoveVersion.setOnClickListener(v -> {
            if (versionsContainer.getChildCount() <= 1) {
                etVersionName.setText("");
                codesListContainer.removeAllViews();
                addCodeRow(inflater, codesListContainer, "", true);
            } else {
                versionsContainer.removeView(versionView);
            }
        });

        // Added after the handlers are wired. New blocks always go to the end, so the on-screen
        // order matches the order `collectVersions` reads.
        versionsContainer.addView(versionView);
    }

    /**
     * Appends one code input row to `codesListContainer`, prefilled with `codeValue`.
     */
    private static void addCodeRow(
            LayoutInflater inflater,
            LinearLayout codesListContainer,
            String codeValue,
            boolean focusField) {
        View codeRow = inflater.inflate(R.layout.item_edit_code, codesListContainer, false);
        EditText etCodeValue = codeRow.findViewById(R.id.etCodeValue);
        ImageButton btnRemoveCode = codeRow.findViewById(R.id.btnRemoveCode);

        etCodeValue.setText(codeValue);

        btnRemoveCode.setOnClickListener(v -> {
            // As with version blocks, the last row is cleared and focused rather than removed, so
            // each block keeps at least one code field.
            if (codesListContainer.getChildCount() <= 1) {
                etCodeValue.setText("");
                etCodeValue.requestFocus();
            } else {
                codesListContainer.removeView(codeRow);
            }
        });

        codesListContainer.addView(codeRow);
        // Focus is requested after `addView`, once the field belongs to the layout.
        if (focusField) {
            etCodeValue.requestFocus();
        }
    }

    /**
     * Walks the blocks in screen order, trims each field and drops blank codes, then drops
     * versions left with no codes. Empty version names are kept. Example: a block named " v1 "
     * with codes "  " and "abc" becomes ("v1", ["abc"]), while a block holding only blanks is
     * skipped.
     */
    private static List<CodeDraftModels.VersionEntry> collectVersions(LinearLayout versionsContainer) {
        List<CodeDraftModels.VersionEntry> versions = new ArrayList<>();
        for (int i = 0; i < versionsContainer.getChildCount(); i++) {
            View versionView = versionsContainer.getChildAt(i);
            EditText etVersionName = versionView.findViewById(R.id.etVersionName);
            LinearLayout codesListContainer = versionView.findViewById(R.id.codesListContainer);

            String versionName = etVersionName.getText().toString().trim();
            List<String> codes = new ArrayList<>();
            for (int j = 0; j < codesListContainer.getChildCount(); j++) {
                View codeRow = codesListContainer.getChildAt(j);
                EditText etCodeValue = codeRow.findViewById(R.id.etCodeValue);
                String code = etCodeValue.getText().toString().trim();
                if (!code.isEmpty()) {
                    codes.add(code);
                }
            }
            if (!codes.isEmpty()) {
                versions.add(new CodeDraftModels.VersionEntry(versionName, codes));
            }
        }
        return versions;
    }

    /**
     * Searches blocks and rows in screen order and focuses the first blank code field it finds,
     * then stops. If none is blank, focus does not change.
     */
    private static void focusFirstEmptyCode(LinearLayout versionsContainer) {
        for (int i = 0; i < versionsContainer.getChildCount(); i++) {
            View versionView = versionsContainer.getChildAt(i);
            LinearLayout codesListContainer = versionView.findViewById(R.id.codesListContainer);
            for (int j = 0; j < codesListContainer.getChildCount(); j++) {
                EditText etCodeValue = codesListContainer.getChildAt(j).findViewById(R.id.etCodeValue);
                if (etCodeValue.getText().toString().trim().isEmpty()) {
                    etCodeValue.requestFocus();
                    return;
                }
            }
        }
    }
}
