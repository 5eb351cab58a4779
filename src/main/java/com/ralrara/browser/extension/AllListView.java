/*
 * Shows every item of a ListAdapter at once inside a scroll view, building one child per item in a
 * VList and drawing a dark gray line at the top of each child. setAdapter only registers a data
 * observer, and each change or invalidation rebuilds all the child views through update. Rows
 * therefore appear only after the adapter reports a change. The click listener is attached during
 * a rebuild only if one is already set, so a listener set later takes effect at the next data
 * change.
 */
package com.ralrara.browser.extension;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ScrollView;

import com.ralrara.browser.utils.DO;
import com.ralrara.browser.utils.MLog;

import java.util.ArrayList;

public class AllListView extends ScrollView {
    static final String TAG = "dlview";
    ListAdapter mAdapter;
    LinearLayout mContentView;
    Context mContext;
    String _itemLayoutId;
    Extension mExtension;
    String _dataTypeName; // name of the list of data
    ArrayList<DO> _data;

    AdapterView.OnItemClickListener mOnItemClickListener;

    /**
     * A vertical container that draws a one-pixel separator line after its children, so the lines
     * are painted over them.
     */
    class VList extends LinearLayout {
        Paint lPaint = new Paint();

        public VList(Context context) {
            super(context);
            lPaint = new Paint();
            lPaint.setAntiAlias(true);
            lPaint.setColor(Color.DKGRAY);
            lPaint.setStrokeWidth(1);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);

            // draw a separator line at the top of each child
            int top, y;
            View child;
            for (int i = 0; i < getChildCount(); i++) {
                child = getChildAt(i);
                top = child.getTop();
                // The line sits at each child's top edge, so the first child also gets a line,
                // usually at y = 0, while the last child has none below it.
                y = top;
                canvas.drawLine(0, y, getWidth(), y, lPaint);
            }
        }
    }

    public void setOrientation(int orient) {
        mContentView.setOrientation(orient);
    }

    public void setItemLayoutId(String id) {
        _itemLayoutId = id;
    }

    public String getItemLayoutId() {
        return _itemLayoutId;
    }

    /**
     * Register a callback to be invoked when an item in this AdapterView has
     * been clicked.
     * 
     * @param listener
     *            The callback that will be invoked.
     */

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setAdapter(ListAdapter adapter) {
        mAdapter = adapter;
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                AllListView.this.update();
                postInvalidate();
            }

            @Override
            public void onInvalidated() {
                super.onInvalidated();
                AllListView.this.update();
                postInvalidate();
            }

        });
    }

    /**
     * Each row is built fresh with a null convertView and a null parent, so there is no recycling,
     * and an adapter with n items creates n views on every change.
     */
    private void update() {
        mContentView.removeAllViews();
        View v;
        for (int i = 0; i < mAdapter.getCount(); i++) {
            v = mAdapter.getView(i, null, null);
            // A final copy of the loop counter lets each click handler report its own row; for
            // example, tapping the third row reports position 2.
            final int position = i;
            if (mOnItemClickListener != null) {
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The AdapterView argument is null because this class is not an
                        // AdapterView, so listeners can use only the view, the position and the
                        // id.
                        mOnItemClickListener.onItemClick(null, view, position, mAdapter.getItemId(position));
                    }
                });
            }
            mContentView.addView(v);
        }
    }

    public void addListView(View v) {
        mContentView.addView(v);
    }

    public void setDataName(String lname) {
        _dataTypeName = lname;
    }

    public String getListDataName() {
        return _dataTypeName;
    }

    /**
     * Left empty so that pressing the clickable scroll view does not show every row as pressed.
     */
    @Override
    protected void dispatchSetPressed(boolean pressed) {

    }

    @Override
    public void dispatchSetSelected(boolean pressed) {
        super.dispatchSetSelected(pressed);
    }

    public AllListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public AllListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AllListView(Context context) {
        super(context);
        init(context);
    }

    /**
     * The content view fills the width and wraps its height, so the scroll view scrolls vertically
     * over it; it starts vertical until setOrientation changes it.
     */
    private void init(Context ctx) {
        MLog.disable(TAG);
        setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);

        mContext = ctx;
        mContentView = new VList(mContext);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        mContentView.setLayoutParams(lp);
        mContentView.setOrientation(LinearLayout.VERTICAL);
        addView(mContentView);
        setChildrenDrawingCacheEnabled(false);
        setFocusableInTouchMode(false);
        setFocusable(false);
        setClickable(true);
    }

}
