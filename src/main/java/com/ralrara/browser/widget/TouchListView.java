package com.ralrara.browser.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralrara.browser.R;

/**
 * A ListView whose rows are reordered by dragging them by their grabber view (attribute grabber).
 * While a row is dragged, a picture of it follows the finger over dragndrop_background, and the row
 * under the finger opens to expanded_height to show where it will land; on release the
 * DropListener hears drop(from, to). With remove_mode set, a row dragged off to the right edge is
 * handed to the RemoveListener instead.
 */
public class TouchListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	/** remove_mode value: rows are not removed by dragging. */
	public static final int REMOVE_NONE = -1;

	private DropListener mDropListener;
	private RemoveListener mRemoveListener;

	private int mNormalHeight;
	private int mExpandedHeight;
	private int mGrabberId;
	private int mDragBackground;
	private int mRemoveMode = REMOVE_NONE;

	private Bitmap mDragBitmap;
	private final Paint mPaint = new Paint();
	private int mSrcPos = INVALID_POSITION;
	private int mDragPos = INVALID_POSITION;
	private int mDragX;
	private int mDragY;
	private int mDragPointOffset;
	private final Rect mTempRect = new Rect();

	public TouchListView(Context context) {
		super(context);
	}

	public TouchListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TouchListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TouchListView, 0, 0);
			mNormalHeight = a.getDimensionPixelSize(R.styleable.TouchListView_normal_height, 0);
			mExpandedHeight = a.getDimensionPixelSize(R.styleable.TouchListView_expanded_height, mNormalHeight);
			mGrabberId = a.getResourceId(R.styleable.TouchListView_grabber, -1);
			mDragBackground = a.getColor(R.styleable.TouchListView_dragndrop_background, 0x00000000);
			mRemoveMode = a.getInt(R.styleable.TouchListView_remove_mode, REMOVE_NONE);
			a.recycle();
		}
		// layoutRows reaches only the rows on screen: a row that scrolls off hidden or opened by a
		// drag would be reused so for another position, so it goes to the recycler plain.
		setRecyclerListener(new RecyclerListener() {
			@Override
			public void onMovedToScrapHeap(View row) {
				row.setVisibility(View.VISIBLE);
				ViewGroup.LayoutParams lp = row.getLayoutParams();
				if (mNormalHeight > 0 && lp != null && lp.height == mExpandedHeight && lp.height != mNormalHeight) {
					lp.height = mNormalHeight;
					row.setLayoutParams(lp);
				}
			}
		});
	}

	public void setDropListener(DropListener l) {
		mDropListener = l;
	}

	public void setRemoveListener(RemoveListener l) {
		mRemoveListener = l;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && (mDropListener != null || mRemoveListener != null)) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int pos = pointToPosition(x, y);
			if (pos != AdapterView.INVALID_POSITION) {
				View row = getChildAt(pos - getFirstVisiblePosition());
				View grabber = row.findViewById(mGrabberId);
				if (grabber != null) {
					grabber.getHitRect(mTempRect);
					// The grabber's rectangle is relative to the row.
					mTempRect.offset(row.getLeft(), row.getTop());
					if (mTempRect.contains(x, y)) {
						startDragging(row, pos, x, y);
						return true;
					}
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	private void startDragging(View row, int pos, int x, int y) {
		mDragBitmap = Bitmap.createBitmap(row.getWidth(), Math.max(1, row.getHeight()), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(mDragBitmap));
		mDragPointOffset = y - row.getTop();
		mSrcPos = pos;
		mDragPos = pos;
		mDragX = x;
		mDragY = y;
		layoutRows();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDragBitmap == null) {
			return super.onTouchEvent(ev);
		}
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			mDragX = x;
			mDragY = y;
			int pos = pointToPosition(x, y);
			if (pos != INVALID_POSITION && pos != mDragPos) {
				mDragPos = pos;
				layoutRows();
			}
			// Near the top or bottom edge the list scrolls on.
			int edge = getHeight() / 6;
			if (y < edge) {
				smoothScrollBy(-edge / 2, 50);
			} else if (y > getHeight() - edge) {
				smoothScrollBy(edge / 2, 50);
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			int from = mSrcPos;
			int to = mDragPos;
			stopDragging();
			if (ev.getAction() == MotionEvent.ACTION_UP) {
				if (mRemoveMode != REMOVE_NONE && mRemoveListener != null && x > getWidth() * 3 / 4) {
					mRemoveListener.remove(from);
				} else if (mDropListener != null && to != INVALID_POSITION && to != from) {
					mDropListener.drop(from, to);
				}
			}
			break;
		}
		return true;
	}

	private void stopDragging() {
		mDragBitmap = null;
		mSrcPos = INVALID_POSITION;
		mDragPos = INVALID_POSITION;
		layoutRows();
		invalidate();
	}

	/**
	 * The dragged row is hidden, the row under the finger opens to the expanded height, and every
	 * other row keeps the normal height.
	 */
	private void layoutRows() {
		if (mNormalHeight <= 0) {
			return;
		}
		int first = getFirstVisiblePosition();
		for (int i = 0; i < getChildCount(); i++) {
			View row = getChildAt(i);
			int pos = first + i;
			int height = mNormalHeight;
			int visibility = View.VISIBLE;
			if (mDragBitmap != null) {
				if (pos == mSrcPos) {
					visibility = (mDragPos == mSrcPos) ? View.INVISIBLE : View.GONE;
				} else if (pos == mDragPos) {
					height = mExpandedHeight;
				}
			}
			ViewGroup.LayoutParams lp = row.getLayoutParams();
			if (lp != null && lp.height != height) {
				lp.height = height;
				row.setLayoutParams(lp);
			}
			row.setVisibility(visibility);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mDragBitmap != null) {
			int top = mDragY - mDragPointOffset;
			int left = (mRemoveMode != REMOVE_NONE) ? Math.max(0, mDragX - getWidth() / 2) : 0;
			if (mDragBackground != 0) {
				mPaint.setColor(mDragBackground);
				canvas.drawRect(left, top, left + mDragBitmap.getWidth(), top + mDragBitmap.getHeight(), mPaint);
			}
			canvas.drawBitmap(mDragBitmap, left, top, null);
		}
	}
}
