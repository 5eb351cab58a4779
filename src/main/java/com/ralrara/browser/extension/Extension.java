/*
 * Loads an extension's definition from an XML file in the app assets and turns it into views and
 * behaviour. The constructor reads only the top-level attributes, such as the name, layout ids and
 * item count. setEnabled(true) creates the LayoutBuilder and reads the layout, action and
 * webservice elements; setEnabled(false) drops them again, so layout lookups and view building
 * need the extension to be enabled first. Card views are built from named layouts, and the
 * list-type views inside them are then filled with data. callWebService fetches and flattens XML
 * results, and item clicks come back through invokeAction, which finds an Action by id.
 */
package com.ralrara.browser.extension;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ralrara.browser.utils.DO;
import com.ralrara.browser.utils.MLog;
import com.ralrara.browser.utils.TimingLogger;
import com.ralrara.browser.utils.XMLParser;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class Extension
{

	String _name;
	String _shortName;
	String _augID;
	WebService _webService;
	String _dataHeaderLayout;
	String _cardDataLayout;
	String _cardStaticLayout;
	String _overviewLayout;
	String _titleLayoutId;
	String _altLayoutId;
	ArrayList<DO> _layouts;
	ArrayList<Action> _actions;
	LayoutBuilder _builder;
	Extensions _manager;
	View _overviewView;
	View _currentMainView;
	static final String TAG = Extension.class.getName();
        /**
         * Item count from the itemNumber attribute; it stays 1 when the attribute is absent.
         */
        int numberOfItems = 1;
	boolean _enabled = true;

	final String TYPE_EXT = "extension";
	final String TYPE_LAYOUT = "layout";
	final String TYPE_ACTION = "action";
	final String TYPE_WEBSERVICE = "webservice";
	final String TYPE_DATA = "data";
	final String ATTR_NITEMS = "itemNumber";
	final String ATTR_ALTERNATELAYOUT = "altLayout";
	final String ATTR_DATALAYOUT = "dataLayout";
	final String ATTR_DHEADERLAYOUT = "dataHeaderLayout";
	final String ATTR_STATICLAYOUT = "staticLayout";
	final String ATTR_OVERVIEWLAYOUT = "overviewLayout";
	final String ATTR_TITLELAYOUT = "titleLayout";
	final String ATTR_SHORTNAME = "shortName";
	final String ATTR_AUGID = "augId";
	final String ATTR_EXTNAME = "name";
	final String ATTR_PARANAME = "name";
	final String ATTR_METHOD = "method";
	final String VAL_METHOD_GET = "get";
	final String VAL_METHOD_POST = "post";

	Context _ctx;
	String _defFile;

	public Extension (Context c, Extensions manager, String defFilePath)
	{
		_ctx = c;
		_manager = manager;
		_defFile = defFilePath;
		MLog.enable (TAG);
		loadDefinition (_defFile, false);

	}
	public String getShortName() {
		return _shortName;
	}
	public String getAugId () {
		return _augID;
	}

	/**
	 * Returns null when the overview layout id is unset or unknown; a failed build is logged and
	 * also gives null.
	 */
	public View getOverviewView()
	{
		View ov = null;
		DO nl = getLayoutById (_overviewLayout);
		if (nl != null) {
			ov = _builder .build (nl);
			if (ov == null)
				MLog.e (TAG, "error building bar view: ", _overviewLayout);
		} 
		return ov;
	}

        public int getNumberOfItems()
        {
                return numberOfItems;
        }

	public View getTitleView() {
		View res = null;
		DO layout = getLayoutById (_titleLayoutId);
		if (layout != null)
			res = _builder .build (layout);

		return res;
	}

	public View getDataHeaderView() {
		View res = null;
		DO layout = getLayoutById (_dataHeaderLayout);
		if (layout != null)
			res = _builder .build (layout);

		return res;
	}


	public View getStaticCardView()
	{
		View sv = null;
		DO sl = getLayoutById (_cardStaticLayout);
		if (sl != null) {
			sv = _builder .build (sl);
			if (sv == null)
				MLog.e (TAG, "error building static card layout");
		}
		return sv;

	}

	/**
	 * A depth-first search that returns the click action id of the first list-type view found,
	 * trying children in order, or null when the tree has none. The specific types are tested
	 * before ViewGroup because DLView is itself a ViewGroup; otherwise the search would descend
	 * into its rows instead of reading its action id.
	 */
	public String getViewClickAction (View view) {

		if (view instanceof ImageGalleryDLView) {
			ImageGalleryDLView dgv = (ImageGalleryDLView)view;
			return dgv.getItemClickActionId ();
		}
		else if (view instanceof TableDataGrid) {
			TableDataGrid dgv = (TableDataGrid)view;
			return dgv.getItemClickActionId ();
		}
		else if (view instanceof DLView) {
			DLView dlv = (DLView)view;
			return dlv.getItemClickActionId ();
		}
		else if (view instanceof HorizontalDLView) {
			HorizontalDLView dlv = (HorizontalDLView)view;
			return dlv.getItemClickActionId ();
		}
		else if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup)view;
			for (int i = 0; i < vg .getChildCount(); i ++) {
				String action = getViewClickAction (vg .getChildAt (i));
				if (action != null)
					return action;
			}
		}
		return null;
	}

	/**
	 * Builds the data layout and passes data to every list-type view inside it; returns null if
	 * the layout id is unknown or the build fails.
	 */
	public View getCardView (ArrayList<DO> data)
	{

		DO ml = getLayoutById (_cardDataLayout);
		if (ml != null) {
			View mv = _builder .build (ml);
			if (mv != null) {
				setDynamicDataRecursive (mv, data);
				return mv;
			}
		}
		return null;
	}

	public void addDataToCardView (View cardview, ArrayList<DO> data) 
	{
		setDynamicDataRecursive (cardview, data);	
	}

	/**
	 * Gives the same data list to each list-type view found; those views are not searched further,
	 * so a list nested inside a list is not filled.
	 */
	private void setDynamicDataRecursive (View view, ArrayList<DO> data)
	{
		if (view instanceof ImageGalleryDLView) {
			ImageGalleryDLView dgv = (ImageGalleryDLView)view;
			dgv.addListData (this, data, dgv.getItemLayoutId (), dgv .getItemClickActionId ());
		}
		else if (view instanceof TableDataGrid) {
			TableDataGrid dgv = (TableDataGrid)view;
			dgv.addListData (this, data, dgv.getItemLayoutId (), dgv .getItemClickActionId ());
		}
		else if (view instanceof DLView) {
			DLView dlv = (DLView)view;
			dlv.addListData (this, data, dlv.getItemLayoutId (), dlv .getItemClickActionId ());
		}
		else if (view instanceof HorizontalDLView) {
			HorizontalDLView dlv = (HorizontalDLView)view;
			dlv.addListData (this, data, dlv.getItemLayoutId (), dlv .getItemClickActionId ());
		}
		else if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup)view;
			for (int i = 0; i < vg .getChildCount(); i ++) 
				setDynamicDataRecursive (vg .getChildAt (i), data);
		}
	}

	/**
	 * Adds child to each DLView in the tree; other list types are searched through like plain
	 * groups.
	 */
	public void addViewToCardView (View view, View child) 
	{
		if (view instanceof DLView) {
			DLView dlv = (DLView)view;
			dlv.addListView (child);
		}
		else if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup)view;
			for (int i = 0; i < vg .getChildCount(); i ++) 
				addViewToCardView (vg .getChildAt (i), child);
		}
	}

	/**
	 * Returns the entries of every data element in the response, flattened into one list in
	 * document order: data elements with 3 and 2 entries give 5. Returns null on an IOException, a
	 * null stream, a failed parse or a null data list, or when any data element holds exactly one
	 * entry named status.
	 */
	public ArrayList<DO> callWebService (String url, ArrayList<NameValuePair> args)
	{
		WebService ws = getWebService();
		// The given url replaces the service's configured url only when that url starts with
		// http:; otherwise the configured url is kept.
		if (ws._url.startsWith ("http:"))
			ws._url = url;
		
		TimingLogger timer = new TimingLogger (TAG, "ext web service call");
		try {
			InputStream is = ws .call (args);
			timer .addSplit ("after ws call");
			if (is != null) {
				DO result = new XMLParser(is) .parse();
				is .close ();
				timer .addSplit ("after parse");
				MLog.i (TAG, "ws result: \n", result);
				if (result == null) {
					return null;
				}
				// a data element holding only a status entry means no result
				final String TYPE_STATUS = "status"; // internal
				ArrayList<DO> list = result .getElementsByName (TYPE_DATA);
				if (list != null) {
                                	ArrayList<DO> dataToAdd = new ArrayList<DO>();
					for (DO v: list) {
						ArrayList<DO> entries = v .getElements();
						if (entries != null) {
							if (entries .size() == 1 &&
								entries .get (0) .getName() .equals (TYPE_STATUS)) {
								timer .dumpToLog ();
								return null;
							}else {
								
								for (DO entry : entries)
									dataToAdd .add (entry);
							
							}
						}
					}
                                 timer .dumpToLog ();
				 return dataToAdd;
				}
			}
			timer .dumpToLog ();
		} catch (IOException e) {
			e .printStackTrace ();
		}
		return null;
	}

	/**
	 * Enabling creates a new builder and empty action and layout lists before reloading the file,
	 * so enabling twice does not duplicate entries.
	 */
	public void setEnabled (boolean enabled) 
	{
		_enabled = enabled;
		if (enabled) {
			MLog.i (TAG, "enable extension ", _name);
			_builder = new LayoutBuilder (_ctx, this);
			_actions = new ArrayList<Action>();
			_layouts = new ArrayList<DO>();
			loadDefinition (_defFile, true);
		}
		else {
			MLog.i (TAG, "disable extension ", _name);
			onWorkerStopped ();
		}
	}

	public boolean isEnabled ()
	{
		return _enabled;
	}

	/**
	 * The builder and layout list become null, so getLayoutById, buildView and buildLayout must
	 * not be called until the extension is enabled again; invokeAction simply finds no action.
	 */
	private void onWorkerStopped ()
	{
		MLog.i (TAG, "worker stopped");
		_builder = null;
		_actions = null;
		_layouts = null;

	}
	public String getName() { return _name; }

	/**
	 * Reports a result count of 0 for this extension to the manager.
	 */
	public void onNoResult (WebView web)
	{
		_manager .onResult (this, 0, web);
	}

	public View buildView (DO layout, DO data)
	{
		return _builder .build (layout, data);
	}


	public void setValues (View view, DO layout, DO data)
	{
		_builder .setValues (view, layout, data);
	}

	/**
	 * The attributes are stored before the name and data layout checks, so a file missing either
	 * one still leaves the other fields set; only the child elements are skipped. When initialize
	 * is false, only the attributes are read.
	 */
	private void loadDefinition (String path, boolean initialize)
	{

		try {
			BufferedInputStream in = new BufferedInputStream (
					_ctx .getAssets() .open (path), Constants.BUFFER_SIZE);
			if (in == null) {
				MLog.e (TAG, "definition file ", path, " open error");
				return;
			}
			XMLParser parser = new XMLParser (in);
			DO root = parser .parse();
			in .close ();
			if (root == null) {
				MLog.e (TAG, "xml parse error in ", path);
				return;
			}

			// Only the first child of the root is used, and its name must be extension.
			DO ext = root .getElementAt (0);
			if (ext == null || !ext .getName() .equals (TYPE_EXT)) {
				MLog.e (TAG, "invalid XML: missing extension element");
				return;
			}
			_cardDataLayout = ext .get (ATTR_DATALAYOUT);
			_dataHeaderLayout = ext .get (ATTR_DHEADERLAYOUT);
			_cardStaticLayout = ext .get (ATTR_STATICLAYOUT);
			_overviewLayout = ext .get (ATTR_OVERVIEWLAYOUT);
			_titleLayoutId = ext .get (ATTR_TITLELAYOUT);
			_altLayoutId = ext .get (ATTR_ALTERNATELAYOUT);
			_name = ext .get (ATTR_EXTNAME);
			_shortName = ext .get (ATTR_SHORTNAME);
			_augID = ext .get (ATTR_AUGID);
                        String ni = ext .get (ATTR_NITEMS);
			if(ni != null) 
				numberOfItems = Integer .parseInt (ni);
			if (_name == null) {
				MLog.e (TAG, "extension name missing in ", path);
				return;
			}
			if (_cardDataLayout == null) {
				MLog.e (TAG, "invalid XML: no main layout defined in extension");
				return;
			}

			// Actions, layouts and the web service are appended only here, on the call from
			// setEnabled(true), which has just created empty lists.
			if (initialize) {
				addActions (ext);
				addLayouts (ext);
				addWebService (ext);
			}

		}
		catch (IOException e) { 
			MLog.e (TAG, "error loading def file: " + path);
			e .printStackTrace();
		}
	}

	/**
	 * Needs exactly one webservice element; otherwise _webService keeps its earlier value. m is
	 * METHOD_POST when method is absent or "post", and METHOD_GET for any other value such as "get".
	 */
	public void addWebService (DO ext)
	{
		ArrayList<DO> ls = ext .getElementsByName (TYPE_WEBSERVICE);
		if (ls != null && ls .size() == 1) {
			DO ws = ls .get (0);
			int m = WebService.METHOD_POST; 
			String method = ws .get (ATTR_METHOD);
			if (method != null && !method .equals (VAL_METHOD_POST))
				m = WebService.METHOD_GET;
			_webService = new WebService (ws, m);
		} else
			MLog .e (TAG, "must specify exactly one web service");
	}

	public WebService getWebService ()
	{
		return _webService;
	}

	/**
	 * Linear search for the first layout whose id equals id; layouts without an id are skipped,
	 * and a null id matches none.
	 */
	public DO getLayoutById (String id)
	{
		for (DO l: _layouts) {
			if (l .getId() != null && l .getId() .equals (id))
				return l;
		}
		return null;
	}

	private void addLayouts (DO root)
	{
		ArrayList<DO> ls = root .getElementsByName (TYPE_LAYOUT);
		if (ls != null) {
			for (DO l: ls) {
				_layouts .add (l);
			}
		}
	}

	public View buildLayout (DO layout)
	{
		return _builder .build (layout);
	}

	private void addActions (DO root)
	{
		ArrayList<DO> ls = root .getElementsByName (TYPE_ACTION);
		if (ls != null) {
			for (DO act: ls) {
				Action a = new Action (this, act);
				_actions .add (a);
			}
		}
	}

	/**
	 * Does nothing when no action has that id.
	 */
	public void invokeAction (String actionId, DO values)
	{
		MLog.i (TAG, "extension: ", getShortName(), " invoking action ", actionId, "values: ", values);
		Action act = getActionById (actionId);
		if (act != null)
			act .invoke (this, values);
	}

	public void invokeAction (String actionId, ArrayList<DO> data, int pos)
	{
		MLog.i (TAG, "extension: ", getShortName(), " invoking action ", actionId, "values: ", data);
		Action act = getActionById (actionId);
		if (act != null)
			act .invoke (this, data, pos);
	}

	/**
	 * Returns the first action whose _id equals id, or null when none matches or the extension is
	 * disabled.
	 */
	private Action getActionById (String id)
	{
		if (_actions != null) {
			for (Action a: _actions) {
				if (a ._id .equals (id))
					return a;
			}
		}
		return null;
	}
}
