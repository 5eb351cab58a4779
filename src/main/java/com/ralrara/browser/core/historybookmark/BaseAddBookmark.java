/*
 * Abstract base for add-bookmark rows. Subclasses fill the protected views in their constructors,
 * and copyTo may read them on other instances.
 */
package com.ralrara.browser.core.historybookmark;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class BaseAddBookmark extends LinearLayout
{
    public BaseAddBookmark(Context context)
    {
       super(context);
    }
    abstract public void copyTo(BaseAddBookmark item);

    abstract public void setUrl(String url);
  
    protected ImageView mImageView;
    protected TextView mTextView;
	 protected TextView mUrlText;
}
