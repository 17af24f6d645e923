/*
 * A ViewGroup that lays out its visible children in rows, from left to right or from right to left
 * in RTL. It starts a new row when the next child would overflow the padded width, leaving fixed
 * gaps of 6dp between children and 5dp between rows. onMeasure runs the wrap pass to add up row
 * heights and find the widest row. onLayout repeats the same wrap rule on the measured sizes,
 * groups children into rows and then places each row. The two passes must wrap identically, or the
 * measured height will not match the laid-out rows.
 */
package bh.truetech.codedraft;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public final class FlowLayout extends ViewGroup {

    private final int horizontalSpacingPx;
    private final int verticalSpacingPx;

    public FlowLayout(Context context) {
        this(context, null);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // The density converts dp to pixels; at density 2.0 the gaps are 12px horizontally and
        // 10px vertically.
        horizontalSpacingPx = Math.round(6 * density);
        verticalSpacingPx = Math.round(5 * density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        // With an unspecified width, availableWidth is unbounded, so every child stays on a single
        // row.
        int availableWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE
                : Math.max(0, maxWidth - getPaddingLeft() - getPaddingRight());

        int lineWidth = 0;
        int lineHeight = 0;
        int totalHeight = getPaddingTop() + getPaddingBottom();
        int maxUsedWidth = 0;
        boolean hasChildren = false;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) continue;

            // Each child is capped at the available width so that one wide child cannot exceed the
            // row, and its height is left unbounded.
            measureChild(child,
                    MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                            ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                            : MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // The first child in a row adds no gap; a row 100px wide with a 12px gap and a 50px
            // child becomes 162px.
            int nextLineWidth = lineWidth == 0 ? childWidth : lineWidth + horizontalSpacingPx + childWidth;

            // A row wraps only when it already holds a child, so an over-wide child takes a row of
            // its own instead of leaving an empty row; with 150px available, 162px wraps.
            if (lineWidth > 0 && nextLineWidth > availableWidth) {
                // The finished row's height plus one vertical gap is added before the new row
                // starts.
                totalHeight += verticalSpacingPx + lineHeight;
                maxUsedWidth = Math.max(maxUsedWidth, lineWidth);
                lineWidth = childWidth;
                lineHeight = childHeight;
            } else {
                lineWidth = nextLineWidth;
                lineHeight = Math.max(lineHeight, childHeight);
            }
            hasChildren = true;
        }

        if (hasChildren) {
            // The last row is closed here with no gap after it; with no visible children, the
            // height is just the padding.
            totalHeight += lineHeight;
            maxUsedWidth = Math.max(maxUsedWidth, lineWidth);
        }
        // Without an exact width, the view shrinks to its widest row plus padding and never goes
        // past an at-most size. An unspecified width takes the widest row whatever its hint.
        int measuredWidth = resolveSize(getPaddingLeft() + maxUsedWidth + getPaddingRight(),
                widthMeasureSpec);
        setMeasuredDimension(measuredWidth, resolveSize(totalHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        // The width comes from the bounds actually assigned, which can differ from the measured
        // width.
        int availableWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;

        List<List<View>> lines = new ArrayList<>();
        List<Integer> lineHeights = new ArrayList<>();
        List<View> currentLine = new ArrayList<>();
        int lineWidth = 0;
        int lineHeight = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) continue;

            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            int nextLineWidth = lineWidth == 0 ? childWidth : lineWidth + horizontalSpacingPx + childWidth;

            // The wrap rule must match onMeasure so that rows and heights agree with the measured
            // size.
            if (!currentLine.isEmpty() && nextLineWidth > availableWidth) {
                lines.add(currentLine);
                lineHeights.add(lineHeight);
                currentLine = new ArrayList<>();
                lineWidth = childWidth;
                lineHeight = childHeight;
            } else {
                lineWidth = nextLineWidth;
                lineHeight = Math.max(lineHeight, childHeight);
            }
            currentLine.add(child);
        }

        if (!currentLine.isEmpty()) {
            lines.add(currentLine);
            lineHeights.add(lineHeight);
        }

        int y = getPaddingTop();
        for (int r = 0; r < lines.size(); r++) {
            List<View> line = lines.get(r);
            int rowHeight = lineHeights.get(r);
            // In RTL, x starts at the inner right edge and each child is placed to its left.
            int x = rtl ? width - getPaddingRight() : getPaddingLeft();
            for (View child : line) {
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();
                // Each child is centered vertically in its row; a 30px child in a 40px row sits
                // 5px below the row top.
                int childTop = y + (rowHeight - childHeight) / 2;
                if (rtl) {
                    child.layout(x - childWidth, childTop, x, childTop + childHeight);
                    x -= childWidth + horizontalSpacingPx;
                } else {
                    child.layout(x, childTop, x + childWidth, childTop + childHeight);
                    x += childWidth + horizontalSpacingPx;
                }
            }
            // A vertical gap follows every row; it goes unused after the last row.
            y += rowHeight + verticalSpacingPx;
        }
    }
}
