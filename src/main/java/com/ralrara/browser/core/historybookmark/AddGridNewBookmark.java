/*
 * Grid tile for adding a new bookmark, with a label and a thumbnail.
 */
package com.ralrara.browser.core.historybookmark;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrara.browser.R;

public class AddGridNewBookmark extends BaseAddBookmark
{
	private ImageView thumb;
	private TextView tv;
	private LinearLayout parentlayout;
	private ImageView imgUrl;

    public AddGridNewBookmark(Context context) 
    {
       super(context);
       setWillNotDraw(false);
       final LayoutInflater factory = LayoutInflater.from(context);
       factory.inflate(R.layout.add_new_bookmarkgrid, this);
       
       findViewById(R.id.holder);
       thumb=(ImageView)findViewById(R.id.thumb);
       tv=(TextView)findViewById(R.id.label);
    }

	/**
	 * Does nothing, so copying from a grid tile leaves the target unchanged.
	 */
	@Override
	public void copyTo(final BaseAddBookmark item) {}

	@Override
	public void setUrl(String url) 
	{
 		tv.setText(url);
	}
	
	public void setImageBitmap(Bitmap image)
	{
		// A null bitmap shows the default browser thumbnail instead.
		if(image!=null)
	    thumb.setImageBitmap(image);
		else
	    thumb.setImageResource(R.drawable.browser_thumbnail);
	}
	

}
