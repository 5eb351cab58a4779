/*
 * Abstract contract for history and bookmark list rows, with name, URL and favicon accessors and
 * copyTo. Subclasses assign the protected views, which copyTo implementations may read on another
 * item.
 */
package com.ralrara.browser.core.historybookmark;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class BaseListItem extends LinearLayout
{
    public BaseListItem(Context context)
    {
       super(context);
    }
    
    abstract public TextView getNameTextView();

    /**
     * Transfers this row's displayed content into another list row.
     */
    abstract public void copyTo(BaseListItem item);

    abstract public String getName();
    abstract public void setName(String  name);

    abstract public String getUrl();
    abstract public void setUrl(String uri);

    abstract public void setFavicon(Bitmap icon);
    
    protected ImageView mImageView;
    protected TextView mTextView;
	 protected TextView mUrlText;
}
