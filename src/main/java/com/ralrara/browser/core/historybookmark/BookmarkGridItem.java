/*
 * Shows one bookmark as a grid cell: the inflated layout's title text is visible, while the URL
 * text and favicon are kept hidden and the page picture fills the parent layout's background,
 * defaulting to a thumbnail resource. Setters fill the views, getters read the title back from its
 * view, and copyTo copies title, URL text and favicon drawable into another item.
 */
package com.ralrara.browser.core.historybookmark;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrara.browser.R;

public class BookmarkGridItem extends BaseListItem
{
	protected Context mContext;
	protected String mUrl;

	private LinearLayout parentlayout;

	public BookmarkGridItem (Context context)
	{
		super (context);

		this.mContext = context;
		LayoutInflater factory = LayoutInflater.from (context);
		// Inflating into this view must come first, because every findViewById below searches the
		// children it adds.
		factory.inflate (R.layout.bookmark_item_grid, this);

		mTextView = (TextView) findViewById (R.id.title);
		mUrlText = (TextView) findViewById (R.id.url);
		mUrlText.setVisibility (GONE);

		mImageView = (ImageView) findViewById (R.id.favicon);
		// Hidden views still receive values from setUrl and setFavicon, so copyTo can pass them
		// on.
		mImageView.setVisibility (GONE);

		parentlayout = (LinearLayout) findViewById (R.id.parentLayout);

		parentlayout.setBackgroundResource (R.drawable.browser_thumbnail);
	}

	@Override
	public void copyTo (BaseListItem item)
	{
		item.mTextView.setText (mTextView.getText ());
		item.mUrlText.setText (mUrlText.getText ());
		item.mImageView.setImageDrawable (mImageView.getDrawable ());

	}

	/**
	 * @return The name of the bookmark.
	 */
	@Override
	public String getName ()
	{
		return mTextView.getText ().toString ();
	}

	@Override
	public TextView getNameTextView ()
	{
		return mTextView;
	}


	/**
	 * @return The url the item references.
	 */
	@Override
	public String getUrl ()
	{
		return mUrl;
	}

	/**
	 * Passing null brings back the default thumbnail, undoing any image set earlier.
	 */
	public void setURLImage (Drawable image)
	{
		if (image != null) {
			parentlayout.setBackgroundDrawable (image);
		} else {
			parentlayout.setBackgroundResource (R.drawable.browser_thumbnail);
		}
	}

	/**
	 * Set the favicon.
	 *
	 * @param b If b is null, set the favicon to the default browser icon.
	 *          Otherwise, set it to b.
	 */
	@Override
	public void setFavicon (Bitmap b)
	{
		if (b != null) {
			mImageView.setImageBitmap (b);
		} else {
			mImageView.setImageResource (R.drawable.app_web_browser_sm);
		}
	}

	/**
	 * Set the name.
	 */
	@Override
	public void setName (String name)
	{
		mTextView.setText (name);
	}

	/**
	 * Set the url.
	 */
	@Override
	public void setUrl (String url)
	{
		mUrlText.setText (url);
		// getUrl returns this field rather than reading the hidden URL view.
		mUrl = url;
	}
}
