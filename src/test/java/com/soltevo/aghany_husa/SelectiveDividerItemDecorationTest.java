package com.soltevo.aghany_husa;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectiveDividerItemDecorationTest {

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

    @Test
    public void offsetsFollowPositionAndFilter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                View row = new View(parent.getContext());
                row.setLayoutParams(new RecyclerView.LayoutParams(100, 10));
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
        list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 100, 500);

        SelectiveDividerItemDecoration decoration =
                new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL);
        TypedArray a = activity.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        int dividerHeight = a.getDrawable(0).getIntrinsicHeight();
        a.recycle();
        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);

        Rect header = new Rect();
        decoration.getItemOffsets(header, list.getChildAt(0), list, null);
        assertEquals(new Rect(0, 0, 0, 0), header);
        Rect first = new Rect();
        decoration.getItemOffsets(first, list.getChildAt(1), list, null);
        assertEquals(new Rect(0, dividerHeight + 2 * padding, 0, 0), first);
        Rect last = new Rect();
        decoration.getItemOffsets(last, list.getChildAt(2), list, null);
        assertEquals(new Rect(0, 0, 0, padding), last);
    }
}
