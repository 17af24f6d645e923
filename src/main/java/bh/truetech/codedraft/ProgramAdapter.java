/*
 * Renders a list of programs, each holding named or unnamed versions of codes, in one of three
 * layouts: compact rows, grid rows that pair two programs side by side, or standard rows.
 * submitList replaces the backing list, the category names and the mode, and getCount, getItem and
 * getView map list positions onto that list, with the grid packing two programs per row. Tapping a
 * code pill runs triggerCopy, which stores that pill's key as the highlight, asks every row to
 * rebind so the pill shows its copied style, then hands the code to the Listener. A delayed task
 * on the main looper clears the highlight 1300 ms later. Pin, edit and action gestures also go
 * straight to the Listener; the adapter itself copies or edits nothing.
 */
package bh.truetech.codedraft;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bh.truetech.codedraft.CodeDraftModels.CategoryEntry;
import bh.truetech.codedraft.CodeDraftModels.ProgramEntry;
import bh.truetech.codedraft.CodeDraftModels.VersionEntry;
import bh.truetech.codedraft.CodeDraftModels.ViewMode;

/**
 * Adapter for the program list, supporting compact, grid (two tiles per row) and standard rows.
 */
public final class ProgramAdapter extends BaseAdapter {

    /**
     * View type ids must stay within 0 to getViewTypeCount() - 1 so the list can pool recycled
     * rows by type.
     */
    private static final int VIEW_TYPE_COMPACT  = 0;
    private static final int VIEW_TYPE_GRID     = 1;
    private static final int VIEW_TYPE_STANDARD = 2;

    /**
     * Receives every user gesture from the rows; each callback gets the ProgramEntry bound to the
     * row that was touched.
     */
    public interface Listener {
        /**
         * Called after the highlight is set and a rebind requested, with the exact text of the
         * tapped pill or single-code column.
         */
        void onCopyCode(@NonNull ProgramEntry program, @NonNull String code);

        void onEditProgram(@NonNull ProgramEntry program);

        /**
         * The anchor is the program column that was long-pressed.
         */
        void onProgramActions(@NonNull View anchor, @NonNull ProgramEntry program);

        /**
         * Pin tap on a program.
         */
        void onTogglePin(@NonNull ProgramEntry program);
    }

    private final Context context;
    private final LayoutInflater inflater;
    private final Listener listener;
    /**
     * Main-looper handler used only to schedule and cancel the highlight reset.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Programs in display order; in grid mode display row n shows entries 2n and 2n + 1.
     */
    private final List<ProgramEntry>     items          = new ArrayList<>();
    /**
     * Category id to display name, rebuilt on each submitList; a program whose id has no entry
     * shows no category.
     */
    private final Map<String, String>    categoryNames  = new HashMap<>();

    /**
     * Compact until the first submitList supplies a mode.
     */
    private ViewMode viewMode = ViewMode.COMPACT_LIST;
    /**
     * Key of the one pill currently shown as copied, or null when none is; keys come from
     * buildPillKey.
     */
    private String highlightedPillKey = null;

    /**
     * Clears the highlight and rebinds all rows so the copied pill goes back to its normal style.
     */
    private final Runnable clearHighlightRunnable = () -> {
        highlightedPillKey = null;
        notifyDataSetChanged();
    };

    public ProgramAdapter(Context context, Listener listener) {
        this.context  = context;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    /**
     * Replaces everything at once: a null mode falls back to compact, null programs leave the list
     * empty, and the caller's list is copied into items, so later adds or removes on it only show
     * after the next submit.
     */
    public void submitList(List<ProgramEntry> programs, List<CategoryEntry> categories, ViewMode mode) {
        viewMode = mode == null ? ViewMode.COMPACT_LIST : mode;
        items.clear();
        if (programs != null) {
            items.addAll(programs);
        }
        categoryNames.clear();
        categoryNames.putAll(CodeDraftModels.buildCategoryNameMap(categories));
        notifyDataSetChanged();
    }

    /**
     * One type per layout, matching the three VIEW_TYPE constants.
     */
    @Override public int getViewTypeCount() { return 3; }

    @Override
    public int getItemViewType(int position) {
        // The type depends only on the mode, never on position, so every row has the same type at
        // a time and a recycled view handed to getView always came from the same layout.
        switch (viewMode) {
            case GRID:     return VIEW_TYPE_GRID;
            case STANDARD: return VIEW_TYPE_STANDARD;
            default:       return VIEW_TYPE_COMPACT;
        }
    }

    @Override public int getCount() {
        if (viewMode == ViewMode.GRID) {
            // Rounds up so an odd count still gets a last row: 5 programs give (5 + 1) / 2 = 3
            // rows, and the third row has only a left tile.
            return (items.size() + 1) / 2;
        }
        return items.size();
    }

    @Override public Object getItem(int position) {
        // Grid rows report their left program; position 2 gives index 4. Positions below getCount
        // always land inside the list.
        if (viewMode == ViewMode.GRID) {
            int left = position * 2;
            return left < items.size() ? items.get(left) : null;
        }
        return items.get(position);
    }

    /**
     * Ids are plain positions, so they are not stable across submitList or mode changes.
     */
    @Override public long getItemId(int position) { return position; }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        int viewType = getItemViewType(position);
        if (viewType == VIEW_TYPE_GRID) {
            return getGridRowView(position, convertView, parent);
        } else if (viewType == VIEW_TYPE_COMPACT) {
            return getCompactRowView(position, convertView, parent);
        } else {
            return getStandardRowView(position, convertView, parent);
        }
    }

    // ====================================================================
    // COMPACT / GRID
    // ====================================================================

    private View getCompactRowView(int position, View convertView, @NonNull ViewGroup parent) {
        // Holder pattern: views are looked up once when inflated and stored as the tag, and the
        // cast on reuse relies on recycled views sharing this row's type.
        CompactHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_program_compact, parent, false);
            holder = new CompactHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (CompactHolder) convertView.getTag();
        }
        // Compact rows let the whole code column copy when the program has one code.
        bindCompactOrTile(holder, items.get(position), /*allowFullCellSingleCopy=*/ true);
        return convertView;
    }

    private View getGridRowView(int position, View convertView, @NonNull ViewGroup parent) {
        GridPairHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_grid_pair_row, parent, false);
            holder = new GridPairHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (GridPairHolder) convertView.getTag();
        }

        // Display row 1 shows programs 2 and 3.
        int leftIdx  = position * 2;
        int rightIdx = leftIdx + 1;

        holder.left.rootCard.setVisibility(View.VISIBLE);
        bindCompactOrTile(holder.left, items.get(leftIdx), /*allowFullCellSingleCopy=*/ false);

        if (rightIdx < items.size()) {
            // Made visible again because a recycled row may last have been the short final row
            // with its right tile hidden.
            holder.right.rootCard.setVisibility(View.VISIBLE);
            bindCompactOrTile(holder.right, items.get(rightIdx), /*allowFullCellSingleCopy=*/ false);
        } else {
            // INVISIBLE rather than GONE keeps the empty tile's space reserved, and its stale
            // pills are dropped.
            holder.right.rootCard.setVisibility(View.INVISIBLE);
            holder.right.colCodes.removeAllViews();
        }
        return convertView;
    }

    /**
     * Binds the parts shared by compact rows and grid tiles. Every listener is set again on each
     * bind because holders are reused and each lambda captures the program of this bind.
     */
    private void bindCompactOrTile(CompactHolder holder, ProgramEntry program,
                                   boolean allowFullCellSingleCopy) {
        // Pinned programs get a distinct card background.
        holder.rootCard.setBackgroundResource(program.pinned
                ? R.drawable.bg_row_card_pinned
                : R.drawable.bg_row_card);

        holder.tvProgramName.setText(program.programName);

        holder.btnPinProgram.setImageResource(program.pinned
                ? R.drawable.ic_pin_filled
                : R.drawable.ic_pin);
        holder.btnPinProgram.setOnClickListener(v -> listener.onTogglePin(program));

        // Builds one meta line from the category name and usage badge, joined by " • " only when
        // both exist, and hides the line when both are missing.
        String catName = categoryNames.get(program.categoryId);
        StringBuilder meta = new StringBuilder();
        if (catName != null && !catName.isEmpty()) {
            meta.append(catName);
        }
        if (program.copyCount > 0) {
            if (meta.length() > 0) meta.append(" • ");
            meta.append(context.getString(R.string.usage_count_badge, program.copyCount));
        }
        if (meta.length() > 0) {
            holder.tvMetaCompact.setVisibility(View.VISIBLE);
            holder.tvMetaCompact.setText(meta.toString());
        } else {
            holder.tvMetaCompact.setVisibility(View.GONE);
        }

        // Tap edits; long press opens actions and returns true so the click listener does not also
        // fire.
        holder.colProgram.setOnClickListener(v -> listener.onEditProgram(program));
        holder.colProgram.setOnLongClickListener(v -> { listener.onProgramActions(v, program); return true;});

        bindCompactCodes(holder.colCodes, program, allowFullCellSingleCopy);
    }

    /**
     * Compact-mode pills, one flow of chips per version.
     */
    private void bindCompactCodes(LinearLayout colCodes, ProgramEntry program,
                                  boolean allowFullCellSingleCopy) {
        // Recycled columns still hold the previous program's pills, so they are removed before
        // rebuilding.
        colCodes.removeAllViews();

        // Single-code shortcut: taps anywhere in the column copy the code when totalCodeCount() is
        // 1 and the first version holds a code. If the lone code sits in a later version and the
        // first version is empty, this test fails and no shortcut is set.
        if (allowFullCellSingleCopy
                && program.totalCodeCount() == 1
                && !program.versions.isEmpty()
                && !program.versions.get(0).codes.isEmpty()) {
            String singleCode = program.versions.get(0).codes.get(0);
            // Uses the same key the first pill gets below, so a column tap highlights that pill.
            String singleKey  = buildPillKey(program.id, 0, 0);
            colCodes.setOnClickListener(v -> triggerCopy(program, singleCode, singleKey));
        } else {
            // Setting a click listener makes a view clickable, so clickability is turned off as
            // well, letting a recycled column stop taking taps once it no longer has the shortcut.
            colCodes.setOnClickListener(null);
            colCodes.setClickable(false);
        }

        // Converts dp to pixels; at density 2.0 the label gets a 6 px bottom margin and later
        // sections a 10 px top margin.
        float density = context.getResources().getDisplayMetrics().density;
        int labelBottomMargin = Math.round(3f * density);
        int sectionTopMargin  = Math.round(5f * density);

        for (int vIdx = 0; vIdx < program.versions.size(); vIdx++) {
            VersionEntry version = program.versions.get(vIdx);

            // Versions with an empty name get no label, only their flow of pills.
            if (!version.versionName.isEmpty()) {
                TextView versionLabel = new TextView(context);
                versionLabel.setText(version.versionName);
                versionLabel.setTextColor(ContextCompat.getColor(context, R.color.text_secondary));
                versionLabel.setTextSize(10.5f);
                versionLabel.setTypeface(versionLabel.getTypeface(), Typeface.BOLD);

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // The first label sits flush with the top of the column; later labels are spaced
                // from the section above.
                lp.topMargin    = (vIdx == 0) ? 0 : sectionTopMargin;
                lp.bottomMargin = labelBottomMargin;
                versionLabel.setLayoutParams(lp);
                colCodes.addView(versionLabel);
            }

            FlowLayout flow = new FlowLayout(context);
            LinearLayout.LayoutParams flowLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // An unnamed version after the first has no label to carry the section spacing, so its
            // flow takes it instead.
            if (version.versionName.isEmpty() && vIdx > 0) {
                flowLp.topMargin = sectionTopMargin;
            }
            flow.setLayoutParams(flowLp);

            for (int cIdx = 0; cIdx < version.codes.size(); cIdx++) {
                String code = version.codes.get(cIdx);
                // Keys use version and code indices, so reordering codes moves a current highlight
                // onto whichever pill now sits at that index.
                String pillKey = buildPillKey(program.id, vIdx, cIdx);
                // A null highlight never equals a built key, so nothing shows as copied when none
                // is set.
                boolean isCopied = pillKey.equals(highlightedPillKey);

                // Inflated against the flow but not attached, so it gets the flow's layout params;
                // it is added explicitly after binding.
                View pillView = inflater.inflate(R.layout.item_code_chip_compact, flow, false);

                TextView  tvCodeValue = pillView.findViewById(R.id.tvCodeValue);
                ImageView ivCopyIcon  = pillView.findViewById(R.id.ivCopyIcon);

                tvCodeValue.setText(code);

                if (isCopied) {
                    pillView.setBackgroundResource(R.drawable.bg_code_pill_copied);
                    tvCodeValue.setTextColor(ContextCompat.getColor(context, R.color.copied_text));
                    ivCopyIcon.setImageResource(R.drawable.ic_check);
                } else {
                    pillView.setBackgroundResource(R.drawable.bg_code_pill);
                    tvCodeValue.setTextColor(ContextCompat.getColor(context, R.color.primary));
                    ivCopyIcon.setImageResource(R.drawable.ic_copy);
                }

                // Each pill copies its own code and flashes its own key; long press edits the
                // program.
                pillView.setOnClickListener(v -> triggerCopy(program, code, pillKey));
                pillView.setOnLongClickListener(v -> { listener.onEditProgram(program); return true; });

                flow.addView(pillView);
            }
            colCodes.addView(flow);
        }
    }

    // ====================================================================
    // STANDARD LIST ROW
    // ====================================================================

    private View getStandardRowView(int position, View convertView, @NonNull ViewGroup parent) {
        StandardHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_program_row, parent, false);
            holder = new StandardHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (StandardHolder) convertView.getTag();
        }

        // Standard rows show one program per position, with no pairing.
        ProgramEntry program = items.get(position);

        holder.rowRootCard.setBackgroundResource(program.pinned
                ? R.drawable.bg_row_card_pinned
                : R.drawable.bg_row_card);

        holder.tvProgramName.setText(program.programName);

        holder.btnPinProgram.setImageResource(program.pinned
                ? R.drawable.ic_pin_filled
                : R.drawable.ic_pin);
        holder.btnPinProgram.setOnClickListener(v -> listener.onTogglePin(program));

        String catName = categoryNames.get(program.categoryId);
        if (catName != null && !catName.isEmpty()) {
            holder.tvCategoryTag.setVisibility(View.VISIBLE);
            holder.tvCategoryTag.setText(catName);
        } else {
            holder.tvCategoryTag.setVisibility(View.GONE);
        }

        if (program.copyCount > 0) {
            holder.tvUsageBadge.setVisibility(View.VISIBLE);
            holder.tvUsageBadge.setText(context.getString(
                    R.string.usage_count_badge, program.copyCount));
        } else {
            holder.tvUsageBadge.setVisibility(View.GONE);
        }

        // Exactly one code uses a fixed label; every other total, zero included, goes through the
        // count format.
        int totalCodes = program.totalCodeCount();
        if (totalCodes == 1) {
            holder.tvCodeBadge.setText(R.string.badge_one_code);
        } else {
            holder.tvCodeBadge.setText(context.getString(R.string.badge_codes_count, totalCodes));
        }

        holder.colProgram.setOnClickListener(v -> listener.onEditProgram(program));
        holder.colProgram.setOnLongClickListener(v -> {
            listener.onProgramActions(v, program);
            return true;
        });

        bindStandardCodesColumn(holder.colCodes, program);
        return convertView;
    }

    /**
     * Standard-mode codes column. Codes stack vertically; with a single code the whole
     * cell is a tap target.
     */
    private void bindStandardCodesColumn(LinearLayout colCodes, ProgramEntry program) {
        // Cleared because recycled rows keep the previous program's pills.
        colCodes.removeAllViews();

        // Same single-code shortcut as compact mode, keyed to the first pill so the highlight
        // lands on it.
        if (program.totalCodeCount() == 1
                && !program.versions.isEmpty()
                && !program.versions.get(0).codes.isEmpty()) {
            String singleCode = program.versions.get(0).codes.get(0);
            String singleKey  = buildPillKey(program.id, 0, 0);
            colCodes.setOnClickListener(v -> triggerCopy(program, singleCode, singleKey));
        } else {
            colCodes.setOnClickListener(null);
            colCodes.setClickable(false);
        }

        float density = context.getResources().getDisplayMetrics().density;
        // Spacing here is a little larger than in compact mode: 4 dp under labels and 6 dp above
        // later sections.
        int labelBottomMargin = Math.round(4f * density);
        int sectionTopMargin  = Math.round(6f * density);

        for (int vIdx = 0; vIdx < program.versions.size(); vIdx++) {
            VersionEntry version = program.versions.get(vIdx);

            if (!version.versionName.isEmpty()) {
                TextView versionLabel = new TextView(context);
                versionLabel.setText(version.versionName);
                versionLabel.setTextColor(ContextCompat.getColor(context, R.color.text_secondary));
                versionLabel.setTextSize(12f);
                versionLabel.setTypeface(versionLabel.getTypeface(), Typeface.BOLD);

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                // The first label starts flush with the column top.
                lp.topMargin    = (vIdx == 0) ? 0 : sectionTopMargin;
                lp.bottomMargin = labelBottomMargin;
                versionLabel.setLayoutParams(lp);
                colCodes.addView(versionLabel);
            }

            for (int cIdx = 0; cIdx < version.codes.size(); cIdx++) {
                String code = version.codes.get(cIdx);
                String pillKey = buildPillKey(program.id, vIdx, cIdx);
                boolean isCopied = pillKey.equals(highlightedPillKey);

                // Inflating with colCodes as parent gives the pill LinearLayout params, which the
                // cast below depends on.
                View pillView = inflater.inflate(R.layout.item_code_pill, colCodes, false);

                TextView  tvCodeValue = pillView.findViewById(R.id.tvCodeValue);
                TextView  tvCopyHint  = pillView.findViewById(R.id.tvCopyHint);
                ImageView ivCopyIcon  = pillView.findViewById(R.id.ivCopyIcon);

                tvCodeValue.setText(code);

                if (isCopied) {
                    pillView.setBackgroundResource(R.drawable.bg_code_pill_copied);
                    tvCodeValue.setTextColor(ContextCompat.getColor(context, R.color.copied_text));
                    tvCopyHint.setText(R.string.label_copied);
                    tvCopyHint.setTextColor(ContextCompat.getColor(context, R.color.copied_text));
                    ivCopyIcon.setImageResource(R.drawable.ic_check);
                } else {
                    pillView.setBackgroundResource(R.drawable.bg_code_pill);
                    tvCodeValue.setTextColor(ContextCompat.getColor(context, R.color.primary));
                    tvCopyHint.setText(R.string.tap_to_copy_hint);
                    tvCopyHint.setTextColor(ContextCompat.getColor(context, R.color.text_muted));
                    ivCopyIcon.setImageResource(R.drawable.ic_copy);
                }

                // True only for the final code of the final version; with versions holding 2 and 3
                // codes, only vIdx 1, cIdx 2 matches. If the last version has no codes, no pill
                // matches and every pill keeps its margin.
                boolean isLastOverall = (vIdx == program.versions.size() - 1)
                        && (cIdx == version.codes.size() - 1);
                if (isLastOverall) {
                    LinearLayout.LayoutParams pillLp = (LinearLayout.LayoutParams) pillView.getLayoutParams();
                    // Drops the trailing gap so the column ends flush with the row.
                    pillLp.bottomMargin = 0;
                    pillView.setLayoutParams(pillLp);
                }

                // Each pill copies its own code; long press edits the program.
                pillView.setOnClickListener(v -> triggerCopy(program, code, pillKey));
                pillView.setOnLongClickListener(v -> { listener.onEditProgram(program); return true; });

                colCodes.addView(pillView);
            }
        }
    }

    // ====================================================================
    // COPY TRIGGER & STATE FLASH
    // ====================================================================

    private void triggerCopy(ProgramEntry program, String code, String pillKey) {
        // Only one pill is highlighted at a time; a new copy replaces any earlier key.
        highlightedPillKey = pillKey;
        // Cancels any pending reset first, so a second copy within 1300 ms gets its full window
        // instead of being cleared early by the first one's task.
        mainHandler.removeCallbacks(clearHighlightRunnable);
        mainHandler.postDelayed(clearHighlightRunnable, 1300);
        // Requests a rebind so the tapped pill redraws in its copied style before the listener
        // runs.
        notifyDataSetChanged();
        listener.onCopyCode(program, code);
    }

    /**
     * Produces keys such as "p7|1|0" for program p7, version 1, code 0.
     */
    private static String buildPillKey(String programId, int versionIdx, int codeIdx) {
        return programId + "|" + versionIdx + "|" + codeIdx;
    }

    // ====================================================================
    // VIEW HOLDERS
    // ====================================================================

    private static final class CompactHolder {
        final View rootCard;
        final View colProgram;
        final TextView tvProgramName;
        final ImageButton btnPinProgram;
        final TextView tvMetaCompact;
        final LinearLayout colCodes;

        /**
         * Serves both compact rows and grid tiles: a tile uses tileRootCard, a compact row
         * rowRootCard, so the tile id is tried first and the row id is the fallback.
         */
        CompactHolder(View root) {
            View maybeTile = root.findViewById(R.id.tileRootCard);
            rootCard = (maybeTile != null) ? maybeTile : root.findViewById(R.id.rowRootCard);

            colProgram    = root.findViewById(R.id.colProgram);
            tvProgramName = root.findViewById(R.id.tvProgramName);
            btnPinProgram = root.findViewById(R.id.btnPinProgram);
            tvMetaCompact = root.findViewById(R.id.tvMetaCompact);
            colCodes      = root.findViewById(R.id.colCodes);
        }
    }

    private static final class GridPairHolder {
        final CompactHolder left;
        final CompactHolder right;

        GridPairHolder(View root) {
            // Each tile's holder searches only inside its own subtree, so the same child ids
            // resolve separately for the left and right tiles.
            left  = new CompactHolder(root.findViewById(R.id.tileLeft));
            right = new CompactHolder(root.findViewById(R.id.tileRight));
        }
    }

    private static final class StandardHolder {
        final View rowRootCard;
        final View colProgram;
        final TextView tvProgramName;
        final ImageButton btnPinProgram;
        final TextView tvCategoryTag;
        final TextView tvUsageBadge;
        final TextView tvCodeBadge;
        final LinearLayout colCodes;

        /**
         * Lookups run once per inflated row; later binds reuse these references.
         */
        StandardHolder(View root) {
            rowRootCard   = root.findViewById(R.id.rowRootCard);
            colProgram    = root.findViewById(R.id.colProgram);
            tvProgramName = root.findViewById(R.id.tvProgramName);
            btnPinProgram = root.findViewById(R.id.btnPinProgram);
            tvCategoryTag = root.findViewById(R.id.tvCategoryTag);
            tvUsageBadge  = root.findViewById(R.id.tvUsageBadge);
            tvCodeBadge   = root.findViewById(R.id.tvCodeBadge);
            colCodes      = root.findViewById(R.id.colCodes);
        }
    }
}
