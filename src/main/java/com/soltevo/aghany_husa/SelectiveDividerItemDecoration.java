/*
 * Adds spacing and dividers between the items of a linear RecyclerView. getItemOffsets reserves
 * space around each item: extra spacing before the first content item and after the last one, and
 * for items that get a divider, room for the divider plus padding before them. onDraw paints the
 * divider in the gap just before each decorated visible child. Both ask shouldDecorate, which lets
 * the item's view holder decide through DividerFilter and otherwise falls back to
 * includeByDefault. The orientation is fixed at construction and decides whether offsets and
 * dividers run vertically or horizontally.
 */
package com.soltevo.aghany_husa;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;
    private int spacing;

    private boolean includeByDefault;
    private int orientation;
    private int padding;
    private boolean hasHeader;

    /**
     * @param orientation define the divider orientation.
     */
    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // Reads the theme's listDivider drawable; index 0 is the only attribute requested, and the
        // TypedArray is recycled as soon as the drawable is taken.
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});

        divider = a.getDrawable(0);
        a.recycle();

        // Only the two LinearLayoutManager orientations are accepted, because every later step
        // branches on VERTICAL and treats any other value as horizontal.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation
                != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        // With a header, position 0 is the header, so the first content item is position 1.
        this.hasHeader = true;
        // The spacing at the list ends and the extra gap before divided items both come from the
        // same material_padding dimension.
        padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        spacing = padding;
    }

    /**
     * Check if the child at the position of <code>view</code> should be decorated with a divider.
     * <p/>
     * If the view holder of the item implements {@link DividerFilter}, its
     * {@link DividerFilter#isDividerEnabled()} decides; otherwise {@link #includeByDefault} is used.
     *
     * @return <code>true</code> if the child should have a divider rendered before it, <code>false</code> otherwise.
     */
    private boolean shouldDecorate(View view, RecyclerView parent) {

        // implement and check for interface
        RecyclerView.ViewHolder vh = parent.getChildViewHolder(view);
        // A view holder that implements the filter overrides includeByDefault for that item alone.
        if (vh instanceof DividerFilter) {
            return ((DividerFilter) vh).isDividerEnabled();
        }
        // return default value
        return includeByDefault;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);
        parent.getAdapter().getItemCount();
        int spacingTop = 0;
        int spacingBottom = 0;
        // The else-if means an item that is both first and last gets only top spacing; for
        // example, with a header and an item count of 2, position 1 gets spacingTop and no
        // spacingBottom.
        if (position == (hasHeader ? 1 : 0)) {
            spacingTop = spacing;
        } else if (position == parent.getAdapter().getItemCount() - 1) {
            spacingBottom = spacing;
        }

        // Don't offset the first item
        if (parent.getChildLayoutPosition(view) <= 0 || !shouldDecorate(view, parent))
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, spacingTop, 0, spacingBottom);
            } else {
                outRect.set(spacingTop, 0, spacingBottom, 0);
            }
        else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                // For example, with a divider 2 px tall and padding and spacing of 16 px, a
                // decorated first content item gets a top offset of 2+16+16=34 and a decorated
                // middle item gets 2+16=18.
                outRect.set(0, divider.getIntrinsicHeight() + (spacingTop + padding), 0, spacingBottom);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(divider.getIntrinsicWidth() + (spacingTop + padding), 0, spacingBottom, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int dividerHeight = divider.getIntrinsicHeight();

            // Starting at child index 1 means the first visible child never gets a divider drawn
            // before it, even when it is decorated.
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDecorate(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                    // Adds the child's rounded translation so the divider follows items while they
                    // animate.
                    final int childTop = (int) (child.getTranslationY() + 0.5f);
                    // The divider's bottom edge sits at the child's top edge, outside its top
                    // margin, and the divider extends dividerHeight above that into the reserved
                    // offset.
                    final int bottom = child.getTop() - params.topMargin + childTop;
                    final int top = bottom - dividerHeight;

                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            final int dividerWidth = divider.getIntrinsicWidth();

            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDecorate(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                    final int childLeft = (int) (child.getTranslationX() + 0.5f);
                    // In the horizontal case, the divider's right edge touches the child's left
                    // edge, outside its left margin.
                    final int left = child.getLeft() - params.leftMargin + childLeft - dividerWidth;
                    final int dividerRight = left + dividerWidth;

                    divider.setBounds(left, top, dividerRight, bottom);
                    divider.draw(c);
                }
            }
        }
    }

    /**
     * Implement this interface to customize whether this view holder needs a divider decoration before it or not.
     */
    public interface DividerFilter {

        /**
         * @return <code>true</code> if a divider should be drawn for this item.
         */
        boolean isDividerEnabled();
    }
}
