/*
 * Turns a DO tree that describes a screen layout into Android views, and later refreshes the
 * data-bound values of views built from it. build creates the single top element with buildView,
 * then walks its children through addView. addView builds each child, fills LayoutParams that
 * match the parent's type, attaches the child and recurses into its children. buildView picks the
 * view class from the element name, applies the general view attributes and then the type-specific
 * ones. Values come from a second DO: text, src or moviesrc values that start with "/" or "#" are
 * looked up there by path. setValues replays a description over the view tree that build produced
 * from it.
 */
package com.ralrara.browser.extension;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrara.browser.utils.DO;
import com.ralrara.browser.utils.MLog;
import com.ralrara.browser.widget.HLTouchTextButton;
import com.ralrara.browser.widget.StatusText;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.StringTokenizer;

/**
 *	Builds the view hierarchy based on the described layout, and the current values.
 */
public class LayoutBuilder {
	
	/**
	 * Used to construct every view, and read in dip for the display density that converts dp sizes
	 * to pixels.
	 */
	Context _ctx;
	Extension _extension;

	
	/**
	 * A leading "/" marks a text, src or moviesrc value as a path into the values DO.
	 * isRelativePath gives a leading "#" the same meaning.
	 */
	static final String REL_VALUE = "/";

	
	static final String TAG = LayoutBuilder.class.getName();
	
    /**
     * Strings compared exactly with element names and attribute keys, including the "android:"
     * prefix. For example, only "android:margin" is read as a margin key, so
     * "android:layout_margin" would be ignored.
     */
    static class Constant {
    	
    	/**
    	 * Children are attached only under these two containers. addView skips a child whose
    	 * parent is any other type.
    	 */
    	public static final String RELLAYOUT = "RelativeLayout";
		public static final String LINLAYOUT = "LinearLayout";

        /**
         * buildView creates a view for each of these names. setViewValues refreshes only Button,
         * TextView, ImageView, ThumbView and MovieImage.
         */
        public static final String TEXT = "TextView";
        public static final String IMAGE = "ImageView";
        public static final String THUMB = "ThumbView";
        public static final String DEFERREDTHUMB = "DeferredThumbView";
        public static final String MOVIE = "MovieImage";
        public static final String BUTTON = "Button";
        public static final String SPINNER = "Spinner";
        public static final String LIST = "DataListView";
        public static final String HLIST = "HorizontalDataListView";
        public static final String GRID = "DataGridView";
        public static final String IMAGEGALLERY = "ImageGalleryView";
        public static final String STATUSTEXT = "StatusText";
        public static final String STATUSCOMBOWIDGET = "StatusComboWidget";

		/**
		 * The id must be an integer string. It goes to View.setId, and the same numbers are used
		 * as anchors by the relative position rules.
		 */
		public static final String ATTR_ID = "android:id";	
		public static final String ATTR_SRC = "android:src";	
		/**
		 * Read by addMovieAttributes and setMovieValues. It is resolved against the values DO like
		 * text and src.
		 */
		public static final String ATTR_MOVIESRC = "moviesrc";	
		public static final String ATTR_BACKGROUND = "android:background";	
		public static final String ATTR_TEXT = "android:text";
		public static final String ATTR_TEXT_COLOR = "android:textColor";
		public static final String ATTR_TEXT_SIZE = "android:textSize";
		public static final String ATTR_TEXT_STYLE = "android:textStyle";
		public static final String ATTR_TEXT_ELLIPSIZE = "android:ellipsize";
		public static final String ATTR_TEXT_MAXLINES = "android:maxLines";
		public static final String ATTR_TEXT_SINGLELINE = "android:singleLine";
		public static final String ATTR_LAYOUT_WIDTH = "android:layout_width";
		public static final String ATTR_LAYOUT_HEIGHT = "android:layout_height";
		/**
		 * Margin keys are read only into RelativeLayout params. A child of a LinearLayout keeps
		 * zero margins.
		 */
		public static final String ATTR_MARGIN = "android:margin";
		public static final String ATTR_MARGIN_L = "android:marginLeft";
		public static final String ATTR_MARGIN_T = "android:marginTop";
		public static final String ATTR_MARGIN_R = "android:marginRight";
		public static final String ATTR_MARGIN_B = "android:marginBottom";
		public static final String ATTR_PADDING = "android:padding";
		public static final String ATTR_PADDING_L = "android:paddingLeft";
		public static final String ATTR_PADDING_T = "android:paddingTop";
		public static final String ATTR_PADDING_R = "android:paddingRight";
		public static final String ATTR_PADDING_B = "android:paddingBottom";
		
		/**
		 * Read in two places: as text gravity in addTextAttributes, and as lp.gravity when the
		 * parent is a LinearLayout.
		 */
		public static final String ATTR_GRAVITY = "android:gravity";
		
		public static final String ATTR_MIN_WIDTH = "android:minWidth";
		public static final String ATTR_MIN_HEIGHT = "android:minHeight";
		public static final String ATTR_SCALE = "android:scaleType";
		/**
		 * Each value is the numeric id of a sibling in the same RelativeLayout.
		 */
		public static final String ATTR_BELOW = "android:layout_below";
		public static final String ATTR_ABOVE = "android:layout_above";
		public static final String ATTR_TO_LEFT = "android:layout_toLeftOf";
		public static final String ATTR_TO_RIGHT = "android:layout_toRightOf";

		public static final String ATTR_CENTER_H = "android:layout_centerHorizontal";
		public static final String ATTR_CENTER_V = "android:layout_centerVertical";
		public static final String ATTR_CENTER_IN_PARENT = "android:layout_centerInParent";		
		
		public static final String ATTR_ALIGN_PARENT_TOP = "android:layout_alignParentTop";
		public static final String ATTR_ALIGN_PARENT_BOTTOM = "android:layout_alignParentBottom";
		public static final String ATTR_ALIGN_PARENT_LEFT = "android:layout_alignParentLeft";
		public static final String ATTR_ALIGN_PARENT_RIGHT = "android:layout_alignParentRight";
		public static final String ATTR_ALIGN_LEFT = "android:layout_alignLeft";
		public static final String ATTR_ALIGN_RIGHT = "android:layout_alignRight";
		public static final String ATTR_ALIGN_TOP = "android:layout_alignTop";
		public static final String ATTR_ALIGN_BOTTOM = "android:layout_alignBottom";
		public static final String ATTR_ALIGN_BASE = "android:layout_alignBaseline";
		
		/**
		 * The onItemClick value is passed as an action id string to the list, horizontal list and
		 * grid views.
		 */
		public static final String ATTR_EVT_ONITEMCLICK = "onItemClick";
		public static final String ATTR_EVT_CLICK = "onClick";
		
		public static final String ATTR_DYNAMIC = "dynamic";
		
		public static final String ATTR_CACHE_COLOR_HINT = "android:cacheColorHint";
				
		/**
		 * Read only for StatusComboWidget. Each value is a resource id that is loaded through
		 * getResourceBitmap.
		 */
		public static final String ATTR_IMAGE_NORMAL = "image_normal";	
		public static final String ATTR_IMAGE_DISABLED = "image_disabled";	
		public static final String ATTR_IMAGE_PRESSED = "image_pressed";	
		public static final String ATTR_IMAGE_HLIGHT = "image_hlight";	
		
		/**
		 * Image flags parsed with Boolean.parseBoolean, so any value other than "true" in any
		 * letter case gives false.
		 */
		public static final String ATTR_RECYCLABLE = "recyclable";
		public static final String ATTR_USESPINNER = "useSpinner";
		public static final String ATTR_USECACHE = "useCache";
		public static final String ATTR_ENABLE_MISSING = "enableMissing";
		
		/**
		 * Forwarded as plain strings to list, horizontal list, grid and gallery views.
		 */
		public static final String ATTR_ITEM_LAYOUT = "itemLayout";
		public static final String ATTR_ITEM_DATA = "itemData";
		
		public static final String ATTR_LIN_ORIENTATION = "android:orientation";
		
		
		/**
		 * Only these two words are special for layout_width and layout_height. Any other value
		 * must be an integer count of dp.
		 */
		public static final String VAL_FILL_PARENT = "fill_parent";
		public static final String VAL_WRAP_CONTENT = "wrap_content";

		/**
		 * These are the only scale types recognized. Any other value leaves the image's scale type
		 * unchanged.
		 */
		public static final String VAL_SCALE_CENTERCROP = "center_crop";
		public static final String VAL_SCALE_FITCENTER = "fit_center";
		
		public static final String VAL_ELLIPSIZE_START = "start";
		public static final String VAL_ELLIPSIZE_MIDDLE = "middle";
		public static final String VAL_ELLIPSIZE_END = "end";

		public static final String VAL_TEXT_BOLD = "bold";
				
		public static final String VAL_ORIENTATION_H = "horizontal";
		public static final String VAL_ORIENTATION_V = "vertical";
		
		/**
		 * Gravity tokens, combined in the layout value with "|", as in "left|center_vertical".
		 */
		public static final String VAL_GRAVITY_LEFT = "left";
		public static final String VAL_GRAVITY_RIGHT = "right";
		public static final String VAL_GRAVITY_CENTER_H = "center_horizontal";
		public static final String VAL_GRAVITY_TOP = "top";
		public static final String VAL_GRAVITY_BOTTOM = "bottom";
		public static final String VAL_GRAVITY_CENTER_V = "center_vertical";
		
    	
    }
    
    /**
     * Only stores its collaborators. No views exist until build is called.
     */
    public LayoutBuilder(Context c, Extension ext) {
    	_ctx = c;
    	_extension = ext;
    	MLog.disable(TAG);
    }
    
    /**
     * Builds with no values DO, so path-like text is shown literally and src values are used as
     * written.
     */
    public View build(DO layout) {
    	MLog.i(TAG, "trying to build layout: " + layout);
		return build(layout, null);
	}
	
	/**
	 * 	Builds the given layout into a view.
	 *	@param layout original description of the layout
	 *	@param values data model used for retrieving the values
	 *	@return built view
	 */
	public View build(DO layout, DO values) {
		// The description must hold exactly one element. Otherwise nothing is built and null is
		// returned.
		ArrayList<DO> elems = layout.getElements();
		View topView = null;
		if (elems.size() != 1) {
			MLog.i(TAG, "layout has more or less than one element");
		} 
		else {
			// The top view gets no LayoutParams here, so layout_width, layout_height, margins and
			// position rules on the top element are not applied by this class.
			topView = buildView( elems.get(0), values);
			MLog.i(TAG, "top view " + topView);
			ArrayList<DO> children = elems.get(0).getElements();
			if (children != null) {
				for (DO child:children) {
					MLog.i(TAG, "adding child: " + child);
					// This cast requires a top element that has children to be built as a
					// ViewGroup, or a ClassCastException is thrown.
					addView((ViewGroup)topView, child, values);
				}
			}
		}
		return topView;
	}

	/**
	 * 	Update the values of the view defined by the layout and values.
	 *	@param v view to be updated (same as was previously built by build method)
	 *	@param layout original description of the layout
	 *	@param values data model used for retrieving the values
	 */
	public void setValues (View v, DO layout, DO values) {
		// Unlike build, a count other than one is only logged. Element 0 is still used, so the
		// layout needs at least one element.
		ArrayList<DO> elems = layout.getElements();
		if (elems.size() != 1) {
			MLog.i(TAG, "layout has more or less than one element");
		} 

		setViewValues( v, elems.get(0), values);
		
		MLog.i(TAG, "top view " + v);
		// Only direct children are refreshed. Description child i is paired with view child i by
		// getChildAt, which holds only while the view's children are in the same order build added
		// them. Deeper descendants are not refreshed.
		ArrayList<DO> children = elems.get(0).getElements();
		if (children != null) {
			int ix = 0;
			// The view passed in must be a ViewGroup whenever the top element has children.
			ViewGroup vg = (ViewGroup)v;
			for (DO child:children) {
				MLog.i(TAG, "setting child: " + child);
				setViewValues(vg.getChildAt(ix), child, values);
				ix++;
			}
		}
	}
	
	
	/**
	 *	Recursive method building the individual views.
	 *	@param parent parent view for the currently built view
	 *	@param vobject layout model object to build the view from
	 *	@param vals current values model object for populating the view with values
	 */
	private void addView(ViewGroup parent, DO vobject, DO vals) {
		// A null parent ends this branch of the recursion with no error.
		if (parent == null) {
			return;
		}
		// Each supported parent type gets its own LayoutParams subtype. Under any other parent,
		// the child and its whole subtree are dropped.
		if (parent instanceof RelativeLayout) {
			MLog.i(TAG, "adding to relative");
			// Params start at 0 by 0, so an element without layout_width or layout_height has zero
			// size in that dimension. For example, only layout_width="fill_parent" gives full
			// width but zero height.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(0, 0);
			// The order is: the view is built with its own attributes, then the params are filled
			// and set, the view is attached, and only then are its children added. The element
			// name must be one buildView recognizes, since its result is used without a null
			// check.
			View current = buildView(vobject, vals);
			addLayoutAttributes(lp, vobject.getAttributes());
			current.setLayoutParams(lp);
			parent.addView(current);
			ArrayList<DO> children = vobject.getElements();
			if (children != null) {
				for (DO child:children) {
					// Recurses with the view just built as the parent. A child that has children
					// must therefore be built as a ViewGroup.
					addView((ViewGroup)current, child, vals);
				}
			}
		}
		else if (parent instanceof LinearLayout) {
			MLog.i(TAG, "adding to linear");
			// Only layout_width, layout_height and gravity are read into LinearLayout params.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 0);

			MLog.i(TAG, "build ", vobject);

			View current = buildView(vobject, vals);
			MLog.i(TAG, "built view ", current);
			addLayoutAttributes(lp, vobject.getAttributes());
			current.setLayoutParams(lp);
			parent.addView(current);
			ArrayList<DO> children = vobject.getElements();
			if (children != null) {
				for (DO child:children) {
					addView((ViewGroup)current, child, vals);
				}
			}
		}
	}
	
	/**
	 *	Creates a view from the view description and populates it with values from the values description.
	 *	@param vo view description model object 
	 *	@param vals values object, used to fill the newly built view
	 *	@return Newly built view
	 */
	private View buildView(DO vo, DO vals) {
		// Dispatches on the element name. A name matching no branch leaves view null, and null is
		// returned.
		String type = vo.getName();
		
		MLog.i(TAG, "building: ", type);

		View view = null;
		if (type.equals(Constant.SPINNER)) {
			ProgressBar pb = new ProgressBar(_ctx);
			pb.setIndeterminate(true);
			// An indeterminate ProgressBar that takes only the general view attributes.
			addViewAttributes(pb, vo.getAttributes());
			view = pb;
		}
		else if (type.equals(Constant.STATUSCOMBOWIDGET)) {
			MLog.i(TAG, "status combo");
			HLTouchTextButton but = new HLTouchTextButton(_ctx);
			addViewAttributes(but, vo.getAttributes());
			// The combo's text, colour and size come from the literal attribute values. They are
			// never resolved against the values DO.
			addStatusComboAttributes(but, vo.getAttributes());
			view = but;
		}
		else if (type.equals(Constant.STATUSTEXT)) {
			MLog.i(TAG, "status text");
			// StatusText goes through addTextAttributes, which takes a TextView, so its text is
			// resolved against the values like a plain TextView.
			StatusText but = new StatusText(_ctx);
			addViewAttributes(but, vo.getAttributes());
			addTextAttributes(but, vo.getAttributes(), vals);
			view = but;
		}
		else if (type.equals(Constant.BUTTON)) {
			MLog.i(TAG, "build button");
			Button but = new Button(_ctx);
			addViewAttributes(but, vo.getAttributes());
			addTextAttributes(but, vo.getAttributes(), vals);
			view = but;
		}
		else if (type.equals(Constant.TEXT)) {
			MLog.i(TAG, "build text");
			TextView txt = new TextView(_ctx);
			addViewAttributes(txt, vo.getAttributes());
			addTextAttributes(txt, vo.getAttributes(), vals);
			view = txt;
		}
		else if (type.equals(Constant.IMAGE)) {
			MLog.i(TAG, "build image");
			// ImageView, ThumbView and DeferredThumbView all pass through addImageAttributes,
			// which takes a DLImageView. The Java types therefore require the two thumbnail
			// classes to be DLImageView subtypes.
			DLImageView im = new DLImageView(_ctx);
			addViewAttributes(im, vo.getAttributes());
			addImageAttributes(im, vo.getAttributes(), vals);
			view = im;
		}
		else if (type.equals(Constant.THUMB)) {
			MLog.i(TAG, "build thumb");
			ThumbnailView im = new ThumbnailView(_ctx);
			addViewAttributes(im, vo.getAttributes());
			addImageAttributes(im, vo.getAttributes(), vals);
			view = im;
		}
		else if (type.equals(Constant.DEFERREDTHUMB)) {
			MLog.i(TAG, "build defthumb");
			DeferredThumbnailView im = new DeferredThumbnailView(_ctx);
			addViewAttributes(im, vo.getAttributes());
			addImageAttributes(im, vo.getAttributes(), vals);
			view = im;
		}
		else if (type.equals(Constant.MOVIE)) {
			MLog.i(TAG, "build movie");
			MovieImage im = new MovieImage(_ctx);
			addViewAttributes(im, vo.getAttributes());
			addMovieAttributes(im, vo.getAttributes(), vals);
			view = im;
		}
		else if (type.equals(Constant.GRID)) {
			MLog.i(TAG, "build grid view");
			TableDataGrid grid = new TableDataGrid(_ctx);
			// Drawing cache is switched off for the grid and both list views, but not for the
			// image gallery.
			grid.setDrawingCacheEnabled(false);
			Map<String,String> attrs = vo.getAttributes();
			addViewAttributes(grid, attrs);
			addGridAttributes(grid, attrs);
			addEvents(grid, attrs);
			view = grid;
		}
		else if (type.equals(Constant.LIST)) {
			MLog.i(TAG, "build list view");
			DLView list = new DLView(_ctx);
			list.setDrawingCacheEnabled(false);
			Map<String,String> attrs = vo.getAttributes();
			addViewAttributes(list, attrs);
			// The list's onItemClick is set here and again by addEvents, both times from the same
			// key and value.
			addListAttributes(list, attrs);
			addEvents(list, attrs);
			view = list;
		}
		else if (type.equals(Constant.IMAGEGALLERY)) {
			MLog.i(TAG, "build imagegallery view");
			ImageGalleryDLView gallery = new ImageGalleryDLView(_ctx);
			Map<String,String> attrs = vo.getAttributes();
			addViewAttributes(gallery, attrs);
			addGalleryAttributes(gallery, attrs);
			addEvents(gallery, attrs);
			view = gallery;
		}
		else if (type.equals(Constant.HLIST)) {
			MLog.i(TAG, "build list view");
			HorizontalDLView list = new HorizontalDLView(_ctx);
			list.setDrawingCacheEnabled(false);
			Map<String,String> attrs = vo.getAttributes();
			addViewAttributes(list, attrs);
			addHListAttributes(list, attrs);
			addEvents(list, attrs);
			view = list;
		}
		else if (type.equals(Constant.RELLAYOUT)) {
			MLog.i(TAG, "build relative");
			RelativeLayout rl = new RelativeLayout(_ctx);
			Map<String,String> attrs = vo.getAttributes();
			addViewAttributes(rl, attrs);
			view = rl;
		}
		else if (type.equals(Constant.LINLAYOUT)) {
			MLog.i(TAG, "build linear");
			LinearLayout rl = new LinearLayout(_ctx);
			Map<String,String> attrs = vo.getAttributes();
			addViewAttributes(rl, attrs);
			addLinearLayoutAttributes(rl, vo.getAttributes());
			view = rl;
		}
		// Null when no branch matched the element name.
		return view;
	}
	
	 /**
	 *	Updates the view with values from the values description.
	 *	@param view updated view
	 *	@param vo view description model object 
	 *	@param vals values object, used to fill the view
	 */
	private void setViewValues(View view, DO vo, DO vals) {
		// The checks are separate ifs, but the names are distinct, so at most one runs. Each cast
		// assumes the view was built from this same element. Other types, such as StatusText,
		// DeferredThumbView, containers and lists, are left as they are.
		String type = vo.getName();
		MLog.i(TAG, "set values: ", type);

		if (type.equals(Constant.BUTTON)) {
			MLog.i(TAG, "set button");
			Button but = (Button)view;
			// Only the text attribute is reapplied. Colour, size and the other text settings stay
			// as they were built.
			setTextValues(but, vo.getAttributes(), vals);
		}
		if (type.equals(Constant.TEXT)) {
			MLog.i(TAG, "build text");
			TextView txt = (TextView)view;
			setTextValues(txt, vo.getAttributes(), vals);
		}
		if (type.equals(Constant.IMAGE)) {
			MLog.i(TAG, "build image");
			DLImageView im = (DLImageView)view;
			// Reruns the full image setup. Scale type and flags are applied again, and src is set
			// again with setDownloaded(false) on every refresh.
			addImageAttributes(im, vo.getAttributes(), vals);
		}
		if (type.equals(Constant.THUMB)) {
			MLog.i(TAG, "build thumb");
			ThumbnailView im = (ThumbnailView)view;
			addImageAttributes(im, vo.getAttributes(), vals);
		}
		if (type.equals(Constant.MOVIE)) {
			MLog.i(TAG, "build movie");
			MovieImage im = (MovieImage)view;
			// The movie source is resolved again, and its stream is reopened and decoded on every
			// refresh.
			setMovieValues(im, vo.getAttributes(), vals);
		}
	}
	
	/**
	 *	Adds the click events to the view 
	 *	@param view View
	 *	@param attrs Attributes
	 */
	private void addEvents(View view, Map<String, String> attrs) {
		// Only onItemClick is handled, and only for DLView and HorizontalDLView instances. Any
		// other view or key is ignored.
		for (String at:attrs.keySet()) {
			if (view instanceof DLView) {
				if (at.equals(Constant.ATTR_EVT_ONITEMCLICK)) {
					String actionid = attrs.get(at);
					((DLView) view).setItemClickActionId(actionid);
				}
			}
			else if (view instanceof HorizontalDLView) {
				if (at.equals(Constant.ATTR_EVT_ONITEMCLICK)) {
					String actionid = attrs.get(at);
					((HorizontalDLView) view).setItemClickActionId(actionid);
				}
			}
		}
	}
	
	/**
	 *	Add additional attributes set on the view.
	 *	@param button Corresponding view for the attributes
	 *	@param attrs Attributes
	 */
	private void addStatusComboAttributes(HLTouchTextButton button, Map<String, String> attrs) {
		// Each image key loads a bitmap by resource id and installs it as a BitmapDrawable for one
		// button state. Text attributes are applied as given.
		String res;
		Bitmap bm;
		for (String at:attrs.keySet()) {
			if (at.equals(Constant.ATTR_IMAGE_NORMAL)) {
				res = attrs.get(at);
				bm = getResourceBitmap(res);
				button.setImage(new BitmapDrawable(bm));
			}			
			else if (at.equals(Constant.ATTR_IMAGE_DISABLED)) {
				res = attrs.get(at);
				bm = getResourceBitmap(res);
				button.setDisabledImage(new BitmapDrawable(bm));
			}			
			else if (at.equals(Constant.ATTR_IMAGE_PRESSED)) {
				res = attrs.get(at);
				bm = getResourceBitmap(res);
				button.setPressedImage(new BitmapDrawable(bm));
			}			
			else if (at.equals(Constant.ATTR_IMAGE_HLIGHT)) {
				res = attrs.get(at);
				bm = getResourceBitmap(res);
				button.setHighlightImage(new BitmapDrawable(bm));
			}			
			else if (at.equals(Constant.ATTR_TEXT)) {
				String val = attrs.get(at);
				button.setText(val);
			}			
			else if (at.equals(Constant.ATTR_TEXT_COLOR)) {
				// Color.parseColor throws IllegalArgumentException and Float.parseFloat throws
				// NumberFormatException on bad input. Neither is caught, so a malformed value
				// aborts the whole build.
				button.setTextColor(Color.parseColor(attrs.get(at)));
			}
			else if (at.equals(Constant.ATTR_TEXT_SIZE)) {
				button.setTextSize(Float.parseFloat(attrs.get(at)));
			}			
		}
	}
	
	/**
	 *	Add additional attributes set on the view.
	 *	@param grid Corresponding view for the attributes
	 *	@param attrs Attributes
	 */
	private void addGalleryAttributes(ImageGalleryDLView grid, Map<String, String> attrs) {
		// Only itemLayout and itemData are forwarded to the gallery.
		for (String at:attrs.keySet()) {
			if (at.equals(Constant.ATTR_ITEM_LAYOUT)) {
				grid.setItemLayoutId(attrs.get(at));
			}
			else if (at.equals(Constant.ATTR_ITEM_DATA)) {
				grid.setDataName(attrs.get(at));
			}
			
			else if (at.equals(Constant.ATTR_CACHE_COLOR_HINT)) {
			}
		}
	}

	/**
	 *	Add additional attributes set on the view.
	 *	@param grid Corresponding view for the attributes
	 *	@param attrs Attributes
	 */
	private void addGridAttributes(TableDataGrid grid, Map<String, String> attrs) {
		// The grid receives its item-click action id here.
		for (String at:attrs.keySet()) {
			if (at.equals(Constant.ATTR_EVT_ONITEMCLICK)) {
				grid.setItemClickActionId(attrs.get(at));
			}
			else if (at.equals(Constant.ATTR_ITEM_LAYOUT)) {
				grid.setItemLayoutId(attrs.get(at));
			}
			else if (at.equals(Constant.ATTR_ITEM_DATA)) {
				grid.setDataName(attrs.get(at));
			}
			
			else if (at.equals(Constant.ATTR_CACHE_COLOR_HINT)) {
			}
		}
	}

	
	/**
	 *	Add additional attributes set on the view.
	 *	@param list Corresponding view for the attributes
	 *	@param attrs Attributes
	 */
	private void addListAttributes(DLView list, Map<String, String> attrs) {
		for (String at:attrs.keySet()) {
			// Any orientation value other than "horizontal" gives VERTICAL.
			if (at.equals(Constant.ATTR_LIN_ORIENTATION)) {
				list.setOrientation(
						attrs.get(at).equals(Constant.VAL_ORIENTATION_H)
						? LinearLayout.HORIZONTAL
						: LinearLayout.VERTICAL);
					MLog.i(TAG, "set orientation");
			}
			else if (at.equals(Constant.ATTR_EVT_ONITEMCLICK)) {
				list.setItemClickActionId(attrs.get(at));
			}
			else if (at.equals(Constant.ATTR_ITEM_LAYOUT)) {
				list.setItemLayoutId(attrs.get(at));
			}
			else if (at.equals(Constant.ATTR_ITEM_DATA)) {
				list.setDataName(attrs.get(at));
			}
			
			else if (at.equals(Constant.ATTR_CACHE_COLOR_HINT)) {
			}
		}
	}

	/**
	 *	Add additional attributes set on the view.
	 *	@param list Corresponding view for the attributes
	 *	@param attrs Attributes
	 */
	private void addHListAttributes(HorizontalDLView list, Map<String, String> attrs) {
		for (String at:attrs.keySet()) {
			// Any orientation value other than "horizontal" gives VERTICAL.
			if (at.equals(Constant.ATTR_LIN_ORIENTATION)) {
				list.setOrientation(
						attrs.get(at).equals(Constant.VAL_ORIENTATION_H)
						? LinearLayout.HORIZONTAL
						: LinearLayout.VERTICAL);
					MLog.i(TAG, "set orientation");
			}
			else if (at.equals(Constant.ATTR_EVT_ONITEMCLICK)) {
				list.setItemClickActionId(attrs.get(at));
			}
			else if (at.equals(Constant.ATTR_ITEM_LAYOUT)) {
				list.setItemLayoutId(attrs.get(at));
			}
			else if (at.equals(Constant.ATTR_ITEM_DATA)) {
				list.setDataName(attrs.get(at));
			}
			
			else if (at.equals(Constant.ATTR_CACHE_COLOR_HINT)) {
			}
		}
	}

	
	/**
	 *	Add additional attributes set on the view.
	 *	@param txt Corresponding view for the attributes
	 *	@param attrs Attributes
	 *	@param vals values object used to resolve relative text values
	 */
	private void addTextAttributes(TextView txt, Map<String,String> attrs, DO vals) {
		// Example: text="/title" with a values DO shows vals.getPathData("/title"), but with vals
		// null it shows "/title" itself. A text starting with "#" is also treated as a path and
		// looked up.
		for (String at:attrs.keySet()) {
			if (at.equals(Constant.ATTR_TEXT)) {
				String val = attrs.get(at);
				if (vals != null && isRelativePath(val)) {
					txt.setText(getPathValue(vals, val));
				}
				else {
					txt.setText(val);
				}
			}			
			else if (at.equals(Constant.ATTR_TEXT_COLOR)) {
				// Accepts forms such as "#RRGGBB" or "#AARRGGBB". Anything unparseable throws.
				txt.setTextColor(Color.parseColor(attrs.get(at)));
			}
			else if (at.equals(Constant.ATTR_TEXT_SIZE)) {
				// TextView.setTextSize(float) reads the number as scaled pixels (sp), so "14"
				// means 14sp.
				txt.setTextSize(Float.parseFloat(attrs.get(at)));
			}			
			else if (at.equals(Constant.ATTR_TEXT_MAXLINES)) {
				// Must be an integer string, or NumberFormatException ends the build.
				txt.setMaxLines(Integer.parseInt(attrs.get(at)));
			}			
			else if (at.equals(Constant.ATTR_TEXT_SINGLELINE)) {
				// Any value other than "true" in any letter case turns single-line mode off.
				txt.setSingleLine(Boolean.parseBoolean(attrs.get(at)));
			}			
			else if (at.equals(Constant.ATTR_TEXT_ELLIPSIZE)) {
				String val = attrs.get(at);
				// An unknown ellipsize value leaves the truncation setting unchanged.
				if (val.equals(Constant.VAL_ELLIPSIZE_START)) {
					txt.setEllipsize(TextUtils.TruncateAt.START);
				}
				else if (val.equals(Constant.VAL_ELLIPSIZE_MIDDLE)) {
					txt.setEllipsize(TextUtils.TruncateAt.MIDDLE);
				}
				else if (val.equals(Constant.VAL_ELLIPSIZE_END)) {
					txt.setEllipsize(TextUtils.TruncateAt.END);
				}
			}			
			else if (at.equals(Constant.ATTR_GRAVITY)) {
				String val = attrs.get(at);
				StringTokenizer st = new StringTokenizer(val, "|");
				// Example: "left|center_vertical" gives Gravity.LEFT | Gravity.CENTER_VERTICAL. A
				// bare "center" is not one of the tokens, so it gives 0.
				int g = 0;
				while (st.hasMoreTokens()) {
					String v = st.nextToken();
					if (v.equals(Constant.VAL_GRAVITY_LEFT)) {
						// Each "|"-separated token is ORed into a combined gravity that replaces
						// the view's gravity once all tokens are read. Unrecognized
						// tokens are skipped.
						g |= Gravity.LEFT;
					}
					else if (v.equals(Constant.VAL_GRAVITY_RIGHT)) {
						g |= Gravity.RIGHT;
					}
					else if (v.equals(Constant.VAL_GRAVITY_RIGHT)) {
						g |= Gravity.RIGHT;
					}
					else if (v.equals(Constant.VAL_GRAVITY_CENTER_H)) {
						g |= Gravity.CENTER_HORIZONTAL;
					}
					else if (v.equals(Constant.VAL_GRAVITY_CENTER_V)) {
						g |= Gravity.CENTER_VERTICAL;
					}
					else if (v.equals(Constant.VAL_GRAVITY_TOP)) {
						g |= Gravity.TOP;
					}
					else if (v.equals(Constant.VAL_GRAVITY_BOTTOM)) {
						g |= Gravity.BOTTOM;
					}
				}
				// When no token matched, the view keeps its default gravity.
				if (g != 0) {
					txt.setGravity(g);
				}
			}			
			else if (at.equals(Constant.ATTR_TEXT_STYLE)) {
				String val = attrs.get(at);
				// Only the "bold" token has an effect. "italic" and other tokens are ignored, and
				// a style without bold never resets the typeface.
				StringTokenizer st = new StringTokenizer(val, "|");
				while (st.hasMoreTokens()) {
					String v = st.nextToken();
					if (v.equals(Constant.VAL_TEXT_BOLD)) {
						txt.setTypeface(Typeface.DEFAULT_BOLD);
					}
				}
			}			
		}
	}
	
	/**
	 *	Sets the changed values on the view.
	 *	@param txt Corresponding view for the attributes
	 *	@param attrs Attributes
	 *	@param vals values object used to resolve relative text values
	 */
	private void setTextValues(TextView txt, Map<String,String> attrs, DO vals) {
		// Uses the same path rule as addTextAttributes, but reapplies only the text. Every other
		// attribute key is skipped.
		for (String at:attrs.keySet()) {
			if (at.equals(Constant.ATTR_TEXT)) {
				String val = attrs.get(at);
				if (vals != null && isRelativePath(val)) {
					txt.setText(getPathValue(vals, val));
				}
				else {
					txt.setText(val);
				}
			}			
		}
	}
	
	/**
	 *	Add additional attributes set on the view.
	 *	@param image Corresponding view for the attributes
	 *	@param attrs Attributes
	 *	@param vals values object used to resolve a relative image source
	 */
	private void addImageAttributes(DLImageView image, Map<String,String> attrs, DO vals) {
		// Also runs on every setValues pass for ImageView and ThumbView, not only when the view is
		// first built.
		for (String at:attrs.keySet()) {
			if (at.equals(Constant.ATTR_SCALE)) {
				String val = attrs.get(at);
				if (val.equals(Constant.VAL_SCALE_FITCENTER)) {
					image.setScaleType(ImageView.ScaleType.FIT_CENTER);
				}
				else if (val.equals(Constant.VAL_SCALE_CENTERCROP)) {
					image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				}
			}
			else if (at.equals(Constant.ATTR_RECYCLABLE)) {
				String val = attrs.get(at);
				// Boolean.parseBoolean turns any value other than "true" into false, including a
				// misspelt "yes".
				boolean f = Boolean.parseBoolean(val);
				image.setRecyclable(f);
			}		
			else if (at.equals(Constant.ATTR_USESPINNER)) {
				String val = attrs.get(at);
				boolean f = Boolean.parseBoolean(val);
				image.setUseSpinner(f);
			}		
			else if (at.equals(Constant.ATTR_USECACHE)) {
				String val = attrs.get(at);
				boolean f = Boolean.parseBoolean(val);
				image.setUseCache(f);
			}	
			else if (at.equals(Constant.ATTR_ENABLE_MISSING)) {
				String val = attrs.get(at);
				boolean f = Boolean.parseBoolean(val);
				image.setEnableMissing(f);
			}		
			else if (at.equals(Constant.ATTR_SRC)) {
				// Example: src="/thumb" with values set gives the URL from
				// vals.getPathData("/thumb"). With null values the string is used as the URL.
				String val = attrs.get(at);
				String bgres;
				if (vals != null && isRelativePath(val)) {
					bgres = getPathValue(vals, val);
				}
				else {
					bgres = val;
				}
				// The downloaded flag is cleared before the new URL is given, on both first build
				// and refresh.
				image.setDownloaded(false);
				image.setURL(bgres);
			}	
		}
	}	
	/**
	 *	Add additional attributes set on the view.
	 *	@param image Corresponding view for the attributes
	 *	@param attrs Attributes
	 */
	private void addMovieAttributes(MovieImage image, Map<String,String> attrs, DO vals) {
		// For each moviesrc, one stream is opened, decoded into a Movie and installed. The finally
		// block closes the stream even if decoding or setMovie throws.
		for (String at:attrs.keySet()) {
			if (at.equals(Constant.ATTR_MOVIESRC)) {
				String val = attrs.get(at);
				String bgres;
				if (vals != null && isRelativePath(val)) {
					bgres = getPathValue(vals, val);
				}
				else {
					bgres = val;
				}
				
				try 
				{
					// A null stream is allowed here: only the close is guarded against it.
					InputStream is = DownloadManager.getResourceStream(bgres);
					try {
						Movie m = Movie.decodeStream(is);
						image.setMovie(m);
					}
					finally {
						if (is != null) {
							is.close();
						}
					}
				}
				catch(IOException e)
				{
					// On IOException the error is logged and the view keeps whatever movie it had
					// before.
					MLog.e(TAG, "error loading movie: ", bgres, " ", e);
				}
			}	
		}
	}
	
	/**
	 *	Sets the changed movie source on the view.
	 *	@param image Corresponding view for the attributes
	 *	@param attrs Attributes
	 */
	private void setMovieValues(MovieImage image, Map<String,String> attrs, DO vals) {
		// Same resolution and loading steps as addMovieAttributes. It is called from setViewValues
		// to pick up a new source.
		for (String at:attrs.keySet()) {
			if (at.equals(Constant.ATTR_MOVIESRC)) {
				String val = attrs.get(at);
				String bgres;
				if (vals != null && isRelativePath(val)) {
					bgres = getPathValue(vals, val);
				}
				else {
					bgres = val;
				}
				
				try 
				{
					InputStream is = DownloadManager.getResourceStream(bgres);
					try {
						Movie m = Movie.decodeStream(is);
						image.setMovie(m);
					}
					finally {
						if (is != null) {
							is.close();
						}
					}
				}
				catch(IOException e)
				{
					MLog.e(TAG, "error loading movie: ", bgres, " ", e);
				}
			}	
		}
	}


	/**
	 *	Add additional attributes set on the view.
	 *	@param ll Corresponding view for the attributes
	 *	@param attrs Attributes
	 */
	private void addLinearLayoutAttributes(LinearLayout ll, Map<String,String> attrs) {
		// Any orientation value other than "horizontal" gives a vertical LinearLayout.
		for (String at:attrs.keySet()) {
			if (at.equals(Constant.ATTR_LIN_ORIENTATION)) {
				ll.setOrientation(
					attrs.get(at).equals(Constant.VAL_ORIENTATION_H)
					? LinearLayout.HORIZONTAL
					: LinearLayout.VERTICAL);
			}			
		}
	}
	
	/**
	 *	Add additional attributes set on the view.
	 *	@param v Corresponding view for the attributes
	 *	@param attrs Attributes
	 */
	private void addViewAttributes(View v, Map<String,String> attrs) {
		// Sizes and paddings are dp values converted through dip. Each branch parses its value and
		// throws on non-numeric input.
		for (String at:attrs.keySet()) {
			if (at.equals(Constant.ATTR_ID)) {
				v.setId(Integer.parseInt(attrs.get(at)));
			}			
			else if (at.equals(Constant.ATTR_MIN_WIDTH)) {
				// Example: minWidth="48" at density 2.0 gives a minimum of 96 pixels.
				v.setMinimumWidth(dip(Integer.parseInt(attrs.get(at))));
			}			
			else if (at.equals(Constant.ATTR_MIN_HEIGHT)) {
				v.setMinimumHeight(dip(Integer.parseInt(attrs.get(at))));
			}			
			else if (at.equals(Constant.ATTR_BACKGROUND)) {
				String bgres = attrs.get(at);
				// A leading "#" means a literal colour. Any other value is a resource id loaded as
				// a bitmap.
				if (bgres.startsWith("#")) {
					v.setBackgroundColor(Color.parseColor(bgres));
				}
				else {
					MLog.i(TAG, "loading background bm");
					Bitmap bm = getResourceBitmap(bgres);
					// If no bitmap is returned, the view keeps its existing background.
					if (bm != null) {
						MLog.i(TAG, "found bm");
						v.setBackgroundDrawable(new BitmapDrawable(bm));
					}
				}
			}
			else if (at.equals(Constant.ATTR_PADDING)) {
				// The four-side padding and the per-side keys interact through map key order. With
				// padding="4" and paddingLeft="8" at density 2.0, the left padding is 16 if
				// padding is read first, but 8 if it is read last.
				int p = dip(Integer.parseInt(attrs.get(at)));
				v.setPadding(p, p, p, p);
			}			
				
			else if (at.equals(Constant.ATTR_PADDING_L)) {
				int p = dip(Integer.parseInt(attrs.get(at)));
				// Each per-side key replaces one side and carries the current value of the other
				// three.
				v.setPadding(p, v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom());
			}			
			else if (at.equals(Constant.ATTR_PADDING_R)) {
				int p = dip(Integer.parseInt(attrs.get(at)));
				v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), p, v.getPaddingBottom());
			}			
			else if (at.equals(Constant.ATTR_PADDING_T)) {
				int p = dip(Integer.parseInt(attrs.get(at)));
				v.setPadding(v.getPaddingLeft(), p, v.getPaddingRight(), v.getPaddingBottom());
			}			
			else if (at.equals(Constant.ATTR_PADDING_B)) {
				int p = dip(Integer.parseInt(attrs.get(at)));
				v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), p);
			}			
		}		
	}
	
	/**
	 *	Adds the attributes from the layout object into the linear layout parameters object. 
	 *	@param lp LinearLayout.LayoutParams  object to be filled with the attributes
	 *	@param attrs Attributes of the layout
	 */
	private void addLayoutAttributes(LinearLayout.LayoutParams lp, Map<String,String> attrs) {
		// width and height accept fill_parent, wrap_content or a dp integer. Margins are not read
		// for LinearLayout children.
		for (String at:attrs.keySet()) {
			if (at.equals(Constant.ATTR_LAYOUT_WIDTH)) {
				String w = attrs.get(at); 
				if (w.equals(Constant.VAL_FILL_PARENT)) {
					lp.width = LinearLayout.LayoutParams.FILL_PARENT;
				}
				else if (w.equals(Constant.VAL_WRAP_CONTENT)) {
					lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
				}
				else {
					// Example: "100" at density 1.5 gives (int)(150 + 0.5) = 150 pixels. A
					// non-numeric word throws NumberFormatException.
					lp.width = dip(Integer.parseInt(w)); 				
				}
			}
			else if (at.equals(Constant.ATTR_LAYOUT_HEIGHT)) {
				String h = attrs.get(at);
				if (h.equals(Constant.VAL_FILL_PARENT)) {
					lp.height = LinearLayout.LayoutParams.FILL_PARENT;
				}
				else if (h.equals(Constant.VAL_WRAP_CONTENT)) {
					lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
				}
				else {
					lp.height = dip(Integer.parseInt(h)); 				
				}
			}
			else if (at.equals(Constant.ATTR_GRAVITY)) {
				String val = attrs.get(at);
				// Tokens such as "left|top" are split on "|", ORed together and stored in lp.gravity.
				// Unrecognized tokens are skipped.
				StringTokenizer st = new StringTokenizer(val, "|");
				int g = 0;
				while (st.hasMoreTokens()) {
					String v = st.nextToken();
					if (v.equals(Constant.VAL_GRAVITY_LEFT)) {
						g |= Gravity.LEFT;
					}
					else if (v.equals(Constant.VAL_GRAVITY_RIGHT)) {
						g |= Gravity.RIGHT;
					}
					else if (v.equals(Constant.VAL_GRAVITY_RIGHT)) {
						g |= Gravity.RIGHT;
					}
					else if (v.equals(Constant.VAL_GRAVITY_CENTER_H)) {
						g |= Gravity.CENTER_HORIZONTAL;
					}
					else if (v.equals(Constant.VAL_GRAVITY_CENTER_V)) {
						g |= Gravity.CENTER_VERTICAL;
					}
					else if (v.equals(Constant.VAL_GRAVITY_TOP)) {
						g |= Gravity.TOP;
					}
					else if (v.equals(Constant.VAL_GRAVITY_BOTTOM)) {
						g |= Gravity.BOTTOM;
					}
				}
				// Only a nonzero combination is stored, so lp.gravity otherwise keeps the value it
				// was created with.
				if (g != 0) {
					lp.gravity = g;
				}
			}			
		}
	}

	/**
	 *	Adds the attributes from the layout object into the relative layout parameters object. 
	 *	@param lp RelativeLayout.LayoutParams  object to be filled with the attributes
	 *	@param attrs Attributes of the layout
	 */
	private void addLayoutAttributes(RelativeLayout.LayoutParams lp, Map<String,String> attrs) {
		// Fills size, margins and the RelativeLayout position rules. Gravity is not read for
		// RelativeLayout children.
		for (String at:attrs.keySet()) {
			if (at.equals(Constant.ATTR_LAYOUT_WIDTH)) {
				String w = attrs.get(at); 
				if (w.equals(Constant.VAL_FILL_PARENT)) {
					lp.width = RelativeLayout.LayoutParams.FILL_PARENT;
				}
				else if (w.equals(Constant.VAL_WRAP_CONTENT)) {
					lp.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
				}
				else {
					lp.width = dip(Integer.parseInt(w)); 				
				}
			}
			else if (at.equals(Constant.ATTR_LAYOUT_HEIGHT)) {
				String h = attrs.get(at);
				if (h.equals(Constant.VAL_FILL_PARENT)) {
					lp.height = RelativeLayout.LayoutParams.FILL_PARENT;
				}
				else if (h.equals(Constant.VAL_WRAP_CONTENT)) {
					lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
				}
				else {
					lp.height = dip(Integer.parseInt(h)); 				
				}
			}
			else if (at.equals(Constant.ATTR_MARGIN)) {
				// As with padding, mixing "android:margin" with per-side margin keys gives a
				// result that depends on the map's key order.
				int p = dip(Integer.parseInt(attrs.get(at)));
				lp.setMargins(p, p, p, p);
			}			
				
			else if (at.equals(Constant.ATTR_MARGIN_L)) {
				int p = dip(Integer.parseInt(attrs.get(at)));
				// Each per-side margin keeps the other three current margins.
				lp.setMargins(p, lp.topMargin, lp.rightMargin, lp.bottomMargin);
			}			
			else if (at.equals(Constant.ATTR_MARGIN_T)) {
				int p = dip(Integer.parseInt(attrs.get(at)));
				lp.setMargins(lp.leftMargin, p, lp.rightMargin, lp.bottomMargin);
			}			
			else if (at.equals(Constant.ATTR_MARGIN_R)) {
				int p = dip(Integer.parseInt(attrs.get(at)));
				lp.setMargins(lp.leftMargin, lp.topMargin, p, lp.bottomMargin);
			}			
			else if (at.equals(Constant.ATTR_MARGIN_B)) {
				int p = dip(Integer.parseInt(attrs.get(at)));
				lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin, p);
			}			
			

			// relative positions reference numeric view ids
			else if (at.equals(Constant.ATTR_BELOW)) {
				// The value must parse as an int, and it should match the android:id of a sibling
				// in the same RelativeLayout.
				lp.addRule(RelativeLayout.BELOW, Integer.parseInt(attrs.get(at)));
			}
			else if (at.equals(Constant.ATTR_ABOVE)) {
				lp.addRule(RelativeLayout.ABOVE, Integer.parseInt(attrs.get(at)));
			}			
			
			else if (at.equals(Constant.ATTR_TO_LEFT)) {
				lp.addRule(RelativeLayout.LEFT_OF, Integer.parseInt(attrs.get(at)));
			}
			else if (at.equals(Constant.ATTR_TO_RIGHT)) {
				lp.addRule(RelativeLayout.RIGHT_OF, Integer.parseInt(attrs.get(at)));
			}			
		
			else if (at.equals(Constant.ATTR_ALIGN_PARENT_TOP)) {
				// These rules take no anchor view, so the attribute's value is never read:
				// alignParentTop="false" still turns the rule on.
				lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			}
			else if (at.equals(Constant.ATTR_ALIGN_PARENT_BOTTOM)) {
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			}			
			else if (at.equals(Constant.ATTR_ALIGN_PARENT_LEFT)) {
				lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			}
			else if (at.equals(Constant.ATTR_ALIGN_PARENT_RIGHT)) {
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			}			

			else if (at.equals(Constant.ATTR_ALIGN_LEFT)) {
				lp.addRule(RelativeLayout.ALIGN_LEFT, Integer.parseInt(attrs.get(at)));
			}
			else if (at.equals(Constant.ATTR_ALIGN_RIGHT)) {
				lp.addRule(RelativeLayout.ALIGN_RIGHT, Integer.parseInt(attrs.get(at)));
			}			
			else if (at.equals(Constant.ATTR_ALIGN_TOP)) {
				lp.addRule(RelativeLayout.ALIGN_TOP, Integer.parseInt(attrs.get(at)));
			}
			else if (at.equals(Constant.ATTR_ALIGN_BOTTOM)) {
				lp.addRule(RelativeLayout.ALIGN_BOTTOM, Integer.parseInt(attrs.get(at)));
			}			
			else if (at.equals(Constant.ATTR_ALIGN_BASE)) {
				lp.addRule(RelativeLayout.ALIGN_BASELINE, Integer.parseInt(attrs.get(at)));
			}			
		
			else if (at.equals(Constant.ATTR_CENTER_IN_PARENT)) {
				// The three centring rules also take no anchor, and their attribute values are not
				// read.
				lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			}
			else if (at.equals(Constant.ATTR_CENTER_H)) {
				lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			}
			else if (at.equals(Constant.ATTR_CENTER_V)) {
				lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			}
		
		
		}
	}
	
	/**
	 * Every bitmap load in this class goes through this single call with the same fixed arguments.
	 */
	private Bitmap getResourceBitmap(String resid) {
		return DownloadManager.getResourceBitmap(resid, -1, -1, true);
	}
	
	/**
	 * The value must not be null. Example: "/a/b" and "#x" count as paths, but "a/b" does not.
	 */
	private boolean isRelativePath(String val) {
		return val.startsWith(REL_VALUE) || val.startsWith("#");
	}
	
	/**
	 * Path lookup is delegated entirely to the values DO.
	 */
	private String getPathValue(DO vals, String path) {
		return vals.getPathData(path);
	}
	
	/**
	 * Converts dp to pixels and rounds by adding 0.5 before truncating. Example: 3dp at density
	 * 1.5 gives (int)(4.5 + 0.5) = 5.
	 */
	private int dip(int dps) {
		 final float scale = _ctx.getResources().getDisplayMetrics().density;
		 return (int)(dps * scale + 0.5f);
	}
	
	
	
}
