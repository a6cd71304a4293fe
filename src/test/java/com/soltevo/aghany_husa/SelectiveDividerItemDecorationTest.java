package com.soltevo.aghany_husa;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SelectiveDividerItemDecorationTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Holder 1 asks for a divider, holder 2 refuses one, holder 0 does not say. */
    static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerFilter {
        boolean divider;

        Holder(View view) {
            super(view);
        }

        @Override
        public boolean isDividerEnabled() {
            return divider;
        }
    }

    /** A laid-out list of three 10x10 rows in the given orientation, decorated by decoration. */
    private RecyclerView list(int orientation, SelectiveDividerItemDecoration decoration) {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity, orientation, false));
        list.addItemDecoration(decoration);
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                View row = new View(parent.getContext());
                row.setLayoutParams(new RecyclerView.LayoutParams(10, 10));
                return type == 0 ? new RecyclerView.ViewHolder(row) { } : new Holder(row);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                if (holder instanceof Holder) {
                    ((Holder) holder).divider = position == 1;
                }
            }

            @Override
            public int getItemViewType(int position) {
                return position == 0 ? 0 : 1;
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 500, 500);
        return list;
    }

    private Drawable divider() {
        TypedArray a = activity.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        Drawable divider = a.getDrawable(0);
        a.recycle();
        return divider;
    }

    @Test
    public void offsetsFollowPositionAndFilter() {
        SelectiveDividerItemDecoration decoration =
                new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL);
        RecyclerView list = list(LinearLayoutManager.VERTICAL, decoration);
        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);

        Rect header = new Rect();
        decoration.getItemOffsets(header, list.getChildAt(0), list, null);
        assertEquals(new Rect(0, 0, 0, 0), header);
        Rect first = new Rect();
        decoration.getItemOffsets(first, list.getChildAt(1), list, null);
        assertEquals(new Rect(0, divider().getIntrinsicHeight() + 2 * padding, 0, 0), first);
        Rect last = new Rect();
        decoration.getItemOffsets(last, list.getChildAt(2), list, null);
        assertEquals(new Rect(0, 0, 0, padding), last);
    }

    /** The divider lies in the gap reserved before the decorated item, next to that item. */
    @Test
    public void drawsTheDividerInTheReservedGap() {
        for (int orientation : new int[]{LinearLayoutManager.VERTICAL, LinearLayoutManager.HORIZONTAL}) {
            SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, null, orientation);
            RecyclerView list = list(orientation, decoration);
            List<Rect> drawn = new ArrayList<>();
            decoration.onDraw(new Canvas() {
                @Override
                public void drawRect(RectF rect, Paint paint) {
                    drawn.add(new Rect((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom));
                }
            }, list, null);
            View item = list.getChildAt(1);
            Rect expected = orientation == LinearLayoutManager.VERTICAL
                    ? new Rect(0, item.getTop() - divider().getIntrinsicHeight(), 500, item.getTop())
                    : new Rect(item.getLeft() - divider().getIntrinsicWidth(), 0, item.getLeft(), 500);
            assertEquals(List.of(expected), drawn);
        }
    }
}
