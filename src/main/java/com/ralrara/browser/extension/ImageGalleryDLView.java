/*
 * Shows one item of a DO list at a time inside the gallery layout, with left and right arrows to
 * step through the list. addListData stores the list, the Extension and the layout and action ids,
 * then resets to the first item. goLeft and goRight move mCurrentIndex and call updateView, which
 * rebuilds the item view through the Extension and enables each arrow only when there is an item
 * in that direction.
 */
package com.ralrara.browser.extension;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralrara.browser.R;
import com.ralrara.browser.utils.DO;
import com.ralrara.browser.utils.MLog;

import java.util.ArrayList;

public class ImageGalleryDLView extends RelativeLayout {

	static final String TAG = "ExGallery";
	
	Context				mContext;
	int					mCurrentIndex = 0;

	ImageView			mLeft;
	ImageView			mRight;
	LinearLayout 		mContentView;
	ArrayList<DO>		mData;
	
	View				mMainView;
	String				mAction;
	String				mDataName;
	String				mItemLayout;
	
	Extension mExtension;
	
	
	public ImageGalleryDLView(Context context) {
		super(context);
		init(context);
	}
	public ImageGalleryDLView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	public ImageGalleryDLView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	private void init(Context ctx) {
		mContext = ctx;
		
		MLog.enable(TAG);

		// Inflating with this view as root attaches the gallery layout directly beneath it; the
		// arrows and content area are then found through mMainView.
		mMainView = LayoutInflater.from(ctx).inflate(R.layout.explore_gallery, this);
			
		mLeft = (ImageView)mMainView.findViewById(R.id.exgallery_left);
		mRight = (ImageView)mMainView.findViewById(R.id.exgallery_right);
		mContentView = (LinearLayout)mMainView.findViewById(R.id.exgallery_content);
		
		mLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goLeft();
			}
		});
		mRight.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goRight();
			}
		});
	}
	
	public void setItemLayoutId(String id) {
		mItemLayout = id;
	}
	public String getItemLayoutId() {
		return mItemLayout;
	}
	public void setItemClickActionId(String id) {
		mAction = id;
	}
	public String getItemClickActionId() {
		return mAction;
	}
	public void setDataName(String n) {
		mDataName = n;
	}
	public String getListDataName() {
		return mDataName;
	}
	
	public void addListData(Extension ext, ArrayList<DO> data, String itemLayout, String itemAction) {
		MLog.i(TAG, "add list data ", data);
		mExtension = ext;
		// A null list is stored, but nothing is redrawn and the index is left unchanged.
		mData = data;
		mAction = itemAction;
		mItemLayout = itemLayout;
		
		if (mData != null) {
			mCurrentIndex = 0;
			updateView();
			refreshDrawableState();
			setSelected(true);
		}
	}
	private void updateView() {
		final DO data = mData.get(mCurrentIndex);
		
		View dataView = mExtension.buildView(mExtension.getLayoutById(mItemLayout), data);
		// If buildView returns null, the previous item stays on screen while the arrows still
		// follow the new index.
		if (dataView != null) {
			MLog.i(TAG, "data view built");
			mContentView.removeAllViews();
			mContentView.addView(dataView);
			dataView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MLog.i(TAG, "clicked on item ", mCurrentIndex);
				}
			});
		}

		// With four items, index 0 disables the left arrow and index 3 disables the right one.
		// With one item, both are disabled.
		mLeft.setEnabled(mCurrentIndex != 0);
		mRight.setEnabled(mCurrentIndex != mData.size() - 1);
	}

	public void goLeft() {
		if (mCurrentIndex > 0) {
			mCurrentIndex --;
			updateView();
		}
	}
	public void goRight() {
		if (mData != null && mCurrentIndex < (mData.size() - 1)) {
			mCurrentIndex ++;
			updateView();
		}
	}

}
