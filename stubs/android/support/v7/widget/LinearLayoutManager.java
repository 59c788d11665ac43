/* Stand-in for the support library's LinearLayoutManager: finds and scrolls to rows of the RecyclerView stand-in. */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    /** The first row shown whole, or -1 when there is none. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView != null) {
            int top = recyclerView.getScrollY();
            int bottom = top + recyclerView.getHeight();
            for (int i = 0, count = recyclerView.rows.getChildCount(); i < count; i++) {
                View row = recyclerView.rows.getChildAt(i);
                if (row.getTop() >= top && row.getBottom() <= bottom) {
                    return i;
                }
            }
        }
        return -1;
    }

    public void scrollToPosition(final int position) {
        if (recyclerView != null) {
            // posted, so rows added just before are laid out first
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    View row = recyclerView.rows.getChildAt(position);
                    if (row != null) {
                        // This always brings the row's top to the top, unlike the library, which
                        // scrolls only until the row is visible.
                        recyclerView.scrollTo(0, row.getTop());
                    }
                }
            });
        }
    }
}
