/*
 * List row for adding a new bookmark, showing a title, a URL and a favicon that can be copied into
 * another row.
 */
package com.ralrara.browser.core.historybookmark;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrara.browser.R;

public class AddNewBookmark extends BaseAddBookmark
{
    public AddNewBookmark(Context context)
    {
       super(context);
       setWillNotDraw(false);
       final LayoutInflater factory = LayoutInflater.from(context);
       factory.inflate(R.layout.add_new_bookmark, this);
       
       // These fields must be set here, because copyTo reads them both on this item and on the
       // target.
       mTextView = (TextView) findViewById(R.id.title);
       mUrlText = (TextView) findViewById(R.id.url);
       mImageView = (ImageView ) findViewById(R.id.favicon);
    }

    @Override
    public void copyTo(BaseAddBookmark item) 
    {
    	// The target's text views must already be assigned. The image is copied only when the
    	// target has an image view.
    	item.mTextView.setText(mTextView.getText());
    	item.mUrlText.setText(mUrlText.getText());
       if (item.mImageView != null)
       {
          item.mImageView.setImageDrawable(mImageView.getDrawable());
       }
    }

	@Override
	public void setUrl(String url) 
	{
 		mUrlText.setText(url);
	}

}
