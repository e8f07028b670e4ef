/*
 * Wraps each row the caller's adapter supplies in a MenuRow that puts the row's view at full
 * width, with a strip of buttons from the SwipeMenuCreator past its right edge, and slides a row
 * by scrolling it sideways. dispatchTouchEvent sees every gesture before the ListView does. A
 * mostly horizontal move past the touch slop, on a row with a non-empty menu, takes the gesture
 * over, cancels the list's own handling and scrolls that row; on release the row snaps fully open
 * or shut. touchRow, startScroll and openRow carry state from the down event through the moves to
 * the release, and MenuAdapter.getView closes any row it rebinds.
 */
package com.bellalio.view.swipemenulist;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

/**
 * A ListView whose rows slide left under a horizontal swipe to show the menu that the
 * SwipeMenuCreator builds. A row opens when swiped past half its menu, else it closes; tapping a
 * menu item calls the OnMenuItemClickListener with the row position, the menu and the item index,
 * and the row closes unless the listener returns true. One row is open at a time.
 */
public class SwipeMenuListView extends ListView {

    /**
     * position is the adapter position the row was last bound to in getView; index counts from 0
     * in the order the creator added the items.
     */
    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener onMenuItemClickListener;
    /**
     * The platform's scaled distance a finger must travel before a move can count as a swipe; read
     * once at construction.
     */
    private final int touchSlop;
    /**
     * Point of the last ACTION_DOWN in this list's coordinates; every move measures its distance
     * from here.
     */
    private float downX, downY;
    /**
     * Scroll of the touched row at ACTION_DOWN, so dragging an already open row continues from its
     * open offset instead of jumping back to zero.
     */
    private int startScroll;
    /**
     * True from the move that claims the gesture until up or cancel; while it is set, moves and
     * the release are consumed here and never reach the ListView.
     */
    private boolean swiping;
    /**
     * touchRow is the row under the current gesture's down point, or null; openRow is the single
     * row left fully open, or null.
     */
    private MenuRow touchRow, openRow;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Read only when a MenuRow is built, so rows built before this call keep an empty menu; set it
     * before the adapter.
     */
    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.onMenuItemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Null passes through unwrapped so the list can still be cleared.
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downX = ev.getX();
            downY = ev.getY();
            swiping = false;
            // pointToPosition gives an adapter position, and subtracting the first visible
            // position turns it into a child index; off any row the index falls out of range,
            // getChildAt returns null and touchRow becomes null.
            View child = getChildAt(pointToPosition((int) downX, (int) downY) - getFirstVisiblePosition());
            touchRow = child instanceof MenuRow ? (MenuRow) child : null;
            // Touching anywhere but the open row closes it at once, which keeps at most one row
            // open.
            if (openRow != null && openRow != touchRow) {
                openRow.scrollTo(0, 0);
                openRow = null;
            }
            // For example, touching a row already open at 240 px gives startScroll 240, so the
            // drag continues from there.
            startScroll = touchRow == null ? 0 : touchRow.getScrollX();
            break;
        case MotionEvent.ACTION_MOVE:
            float dx = downX - ev.getX();
            // Claim only a mostly horizontal move: with a slop of 8, dx 12 and dy 5 claims the
            // gesture, while dx 12 and dy 20 stays with the list for vertical scrolling; a row
            // whose menu width is 0 never swipes.
            if (!swiping && touchRow != null && touchRow.menuWidth() > 0
                    && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                swiping = true;
                // A cancel copy sent to the ListView makes it drop its pressed state and its
                // pending click or long press, so a swipe never also clicks the row.
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
            }
            if (swiping) {
                // Clamped to 0..menuWidth. With a width of 240 and the row open at 240, moving the
                // finger 100 px right gives dx -100 and a scroll of 140; further left stops at
                // 240, and further right stops at 0.
                int x = (int) Math.max(0, Math.min(touchRow.menuWidth(), startScroll + dx));
                touchRow.scrollTo(x, 0);
                // Consuming the move keeps the list from scrolling vertically during the swipe.
                return true;
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (swiping) {
                swiping = false;
                // Strictly more than half opens: with a width of 240 (half 120), a scroll of 121
                // opens and 120 closes.
                boolean open = touchRow.getScrollX() > touchRow.menuWidth() / 2;
                touchRow.scrollTo(open ? touchRow.menuWidth() : 0, 0);
                // Recorded so the next touch on any other row closes this one.
                openRow = open ? touchRow : null;
                return true;
            }
            break;
        }
        // Down events, moves that were not claimed, and taps on menu buttons all reach the
        // ListView unchanged.
        return super.dispatchTouchEvent(ev);
    }

    /** A row: the adapter's view at full width with the menu laid out to its right. */
    private class MenuRow extends ViewGroup {
        final View content;
        final LinearLayout menuView;
        /**
         * Each row owns its own SwipeMenu, filled once by the creator when the row is built.
         */
        final SwipeMenu menu = new SwipeMenu();
        /**
         * Rewritten by getView on every bind, so a recycled row reports its current position when
         * a button is clicked.
         */
        int position;

        MenuRow(View content) {
            super(content.getContext());
            this.content = content;
            menuView = new LinearLayout(getContext());
            // Without a creator the menu stays empty, its width is 0 and the row can never be
            // swiped.
            if (menuCreator != null) {
                menuCreator.create(menu);
            }
            for (int i = 0; i < menu.getMenuItems().size(); i++) {
                final SwipeMenuItem item = menu.getMenuItems().get(i);
                final int index = i;
                TextView button = new TextView(getContext());
                button.setGravity(Gravity.CENTER);
                button.setText(item.getTitle());
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
                button.setTextColor(item.getTitleColor());
                button.setBackground(item.getBackground());
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With no listener the row always closes.
                        boolean keepOpen = onMenuItemClickListener != null
                                && onMenuItemClickListener.onMenuItemClick(position, menu, index);
                        if (!keepOpen) {
                            scrollTo(0, 0);
                            // openRow is cleared only when it is this row, so closing it never
                            // forgets a different open row.
                            if (openRow == MenuRow.this) {
                                openRow = null;
                            }
                        }
                    }
                });
                // Each button is the item's own width; its height fills the strip, which is
                // measured to the content's height.
                menuView.addView(button, new LinearLayout.LayoutParams(item.getWidth(),
                        LayoutParams.MATCH_PARENT));
            }
            addView(content);
            addView(menuView);
        }

        /**
         * Sum of the item widths, recomputed on every call; it bounds the swipe and sizes the
         * strip.
         */
        int menuWidth() {
            int width = 0;
            for (SwipeMenuItem item : menu.getMenuItems()) {
                width += item.getWidth();
            }
            return width;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Content takes the list's width spec and its own layout height, falling back to
            // wrap_content when it has no params, so the strip can then match its height.
            LayoutParams lp = content.getLayoutParams();
            content.measure(widthMeasureSpec, getChildMeasureSpec(heightMeasureSpec, 0,
                    lp == null ? LayoutParams.WRAP_CONTENT : lp.height));
            int height = content.getMeasuredHeight();
            menuView.measure(MeasureSpec.makeMeasureSpec(menuWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            // The row is only as wide as its content; the strip lies beyond the right edge and
            // comes into view only as the row scrolls left.
            setMeasuredDimension(content.getMeasuredWidth(), height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = content.getMeasuredWidth();
            content.layout(0, 0, width, content.getMeasuredHeight());
            // The strip starts at the content's right edge, so a scroll of exactly menuWidth shows
            // all of it.
            menuView.layout(width, 0, width + menuView.getMeasuredWidth(), menuView.getMeasuredHeight());
        }
    }

    /** Wraps each row of the caller's adapter in a MenuRow; everything else is the caller's. */
    private class MenuAdapter implements WrapperListAdapter {
        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The caller's adapter gets back its own view, unwrapped from the recycled row, as its
            // convertView.
            MenuRow row = convertView instanceof MenuRow ? (MenuRow) convertView : null;
            View content = adapter.getView(position, row == null ? null : row.content, parent);
            // When the caller's adapter returns a view other than the row's, a fresh MenuRow is
            // built, which also runs the creator again.
            if (row == null || row.content != content) {
                row = new MenuRow(content);
            }
            // A recycled row now shows another position, so it must not stay marked as open.
            if (openRow == row) {
                openRow = null;
            }
            row.scrollTo(0, 0);
            row.position = position;
            return row;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            // View types pass through, so a recycled MenuRow always comes back holding content of
            // the same type.
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }
}
