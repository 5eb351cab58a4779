/*
 * Finds UI skins stored as subdirectories of "skins" through the FileManager and applies the
 * chosen one to view trees. The constructor runs init, which lists the skin directories;
 * loadSkin(name) must then succeed before apply is used, because the current skin and its name
 * start out null. Loading parses skins/<name>/skin.xml into a map keyed by widget id name or by
 * class name, each entry a SkinElement holding attribute name to value. Applying walks the view
 * tree, matches each view by its resource entry name or else by class, and calls the view's public
 * methods named by the attributes with a color, number or drawable built from each value.
 */
package com.ralrara.browser.core;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.ralrara.browser.utils.MLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Skins
{
  static final String TAG = Skins.class.getName();
  static final String XML_ID = "id";
  static final String XML_TEXTCOLOR = "text-color";
  static final String XML_BACKGROUND = "background";
  static final String XML_BACKCOLOR = "background-color";
  static final String XML_TEXTSIZE = "text-size";
  static final String XML_WIDGET = "widget";
  static final String XML_CLASS = "class";
  static final String SKINS_DIR = "skins";
  static final String SKIN_FILE = "skin.xml";
  ArrayList<String> _skins;
  /**
   * Ids of views that apply treats as already skinned and skips; cleared whenever a new skin is
   * loaded, and only created when the skins directory exists.
   */
  ArrayList<Integer> _views;
  /**
   * Current skin entries, keyed by widget id name or by a fully qualified class name.
   */
  HashMap<String, SkinElement> _currentSkin;
  String _currentSkinName;
  Main _main;
  FileManager _files;
  static final int BUF_SIZE = 4096;
  
  class SkinElement {
	  
	  /**
	   * Raw attribute values by attribute name, the name doubling as the view method to call.
	   */
	  HashMap<String, String> _values;
	  
	  public SkinElement(String skname, XmlPullParser xpp) 
	  {
		  _values = new HashMap<String, String>(7);
		  parse(skname, xpp);
	  }

	  /**
	   * For each attribute: a value starting with '#' becomes an Integer color, a leading digit
	   * gives a Float, and anything else is loaded as a BitmapDrawable from skindir if that file
	   * exists (otherwise the argument stays null). The first public method with the attribute's
	   * name is invoked with that argument, e.g. setBackgroundColor="#FF0000" calls
	   * setBackgroundColor with the parsed color. A reflection error or a missing drawable stops
	   * the loop and returns false.
	   */
	  public boolean apply(View v, String skindir) {
		  Method[] methods = v.getClass().getMethods();
		  File f;
		  for (String name: _values.keySet()) {
			  // find view's method 
			  String value = _values.get(name);
			  int c;
			  Object o = null;
			  Float floatValue;
			  
			  if (value.startsWith("#")) {
				  c = Color.parseColor(value);
				  o = new Integer(c);
			  }
			  else if (Character.isDigit(value.charAt(0))) {
				  floatValue = Float.parseFloat(value);
				  o = floatValue;
			  } else {
				  f = new File(skindir + File.separator + value);
				  if (f.exists()) {
					  try {
						  FileInputStream in = new FileInputStream(f);
						  o = new BitmapDrawable(in);
						  in.close();
					  }
					  catch (FileNotFoundException e) {
						  MLog.e(TAG, "drawable not found: "+ value);
						  return false;
					  }
					  catch (IOException e) {
						  MLog.e(TAG, "closing drawable failed: "+ value);
					  }
				  }
			  }
			  
			  for (Method m : methods) {
				  if (m.getName().equals(name)) {
					  try {
						m.invoke(v, o);
					    break;
					} catch (IllegalArgumentException e) {
						MLog.e(TAG, "applying skin failed: "+name+"("+value+")");
						e.printStackTrace();
						return false;
					} catch (IllegalAccessException e) {
						MLog.e(TAG, "applying skin failed: "+name+"("+value+")");
						e.printStackTrace();
						return false;
					} catch (InvocationTargetException e) {
						MLog.e(TAG, "applying skin failed: "+name+"("+value+")");
						e.printStackTrace();
						return false;
					}
				  }
			  }
		  }
		  return true;
	  }
	  
	  private void parse(String skinname, XmlPullParser xpp)
	  {
		  // An empty attribute value makes charAt(0) throw StringIndexOutOfBoundsException.
		  int count = xpp.getAttributeCount();
		  File f;
		  for (int i = 0; i < count; i++) {
			  String name = xpp.getAttributeName(i);
			  String value = xpp.getAttributeValue(i);
			  _values.put(name, value);
			  char c = value.charAt(0);
			  // Colors, numbers, ids and classes need no file. Every other value must name an
			  // existing file under skins/<skin>, or loading fails.
			  if (Character.isDigit(c) || c == '#' || name.equals(XML_ID) || name.equals(XML_CLASS))
				  continue;
			  // A missing file throws out of the SkinElement constructor and through loadSkin,
			  // since loadSkin does not catch RuntimeException.
			  f = _files.getFile("skins"+File.separator + skinname + File.separator + value);
			  if (f.exists() == false) {
				  throw new RuntimeException("unknown file " + value);
			  }
		  }
	  }
  }

  
  public Skins(Main ctx) 
  {
	  _main = ctx;
	  _files = _main.getFileManager();
	  init();
	  
	  String name = "com.ralrara.browser.core:id/handle_br";
	  // getIdentifier returns 0 when no such resource exists; the result is only logged.
	  int id = _main.getResources().getIdentifier(name, null, null);
	  MLog.i(TAG, "resource name: "+name+" id: "+ id);
  }
  
  public boolean apply(View v) 
  {
	  return apply(v, SKINS_DIR+File.separator+_currentSkinName);
  }

  /**
   * Skins the view itself, then each child depth-first; the first failure stops the walk and false
   * is returned, leaving earlier views already changed.
   */
  private boolean apply(View v, String dir)
  {
	  boolean res = applyToView(v, dir);
	  if (res == false) return res;
	  View child;
	  if (v instanceof ViewGroup) {
		  ViewGroup vg = (ViewGroup)v; 
		  for (int i = 0; i < vg.getChildCount(); i++) {
			  child = vg.getChildAt(i);
			  res = res && apply(child, dir);
			  if (res == false) break;
		  }
	  }
	  return res;
  }
  

  private boolean applyToView(View view, String dir) 
  {
	  int id = view.getId();
	  // A view without an id cannot be matched to a skin entry.
	  if (id == View.NO_ID) {
		  MLog.e(TAG, "skinnable view needs ID");
		  return false;
	  }
	  // Ids listed in _views are treated as done and count as success.
	  if (_views.contains(new Integer(id)))
		  return true;
	  
	  String idName = null;
	  try {
		  idName = _main.getResources().getResourceEntryName(id);
	  } catch (Resources.NotFoundException e) {
		  MLog.e(TAG, "no resource name for id: " + id);
	  }
	  // If the id has no entry name, idName stays null and the lookup finds nothing, so only class
	  // matching can apply.
	  SkinElement skin = _currentSkin.get(idName);
	  if (skin == null) {
		  //try classes
		  for (String key : _currentSkin.keySet()) {
			  // Keys with a dot are taken as class names; the first one, in HashMap iteration
			  // order, that the view is an instance of is applied, so with several matching
			  // classes the choice is not fixed.
			  if (key.indexOf(".") != -1) {
				  try {
					  Class c = Class.forName(key);
					  if (c.isInstance(view)) {
						  skin = _currentSkin.get(key);
						  if (skin != null)
							  return skin.apply(view, dir);
					  }
				  } catch (ClassNotFoundException e) {
					MLog.e(TAG, "skin element class not found: " + key);
					e.printStackTrace();
				}
			  }
		  }
		  return false;
	  }
	  return skin.apply(view, dir);
  }

  public void loadSkin(String name) 
  {
	  FileInputStream in;
	  // Expects skins/<name>/skin.xml; a null file throws, while a file that cannot be opened or
	  // parsed leaves the current skin unchanged.
	  File skinFile =  _files.getFile(SKINS_DIR+File.separator+name+File.separator+SKIN_FILE);
	  if (skinFile != null) {
		  try {
			  in = new FileInputStream(skinFile);
			  HashMap<String, SkinElement> loaded = loadSkin(name, in);
			  if (loaded == null)
				  return;
			  _currentSkin = loaded;
			  _currentSkinName = name;
			  // A new skin invalidates the record of skinned views.
			  _views.clear();
		  }
		  catch (FileNotFoundException e) {
			  e.printStackTrace();
			  //don't change
			  return;
		  }
	  } else {
		  throw new RuntimeException("unknown skin: "+ name);
	  }
  }

  public void init()
  {
	  _skins = new ArrayList<String>();
	  File skinsDir = _files.getDir(SKINS_DIR);
	  
	  if (skinsDir != null) {
		  // Only subdirectories count as skins; plain files in the skins directory are ignored.
		  for (File skin : skinsDir.listFiles()) {
			  if (skin.isDirectory()) {
				  MLog.i(TAG, "adding skin: " +skin.getName());
				  _skins.add(skin.getName());
			  }
		  }
		  _views = new ArrayList<Integer>(20);
	  }
  }
  
  public HashMap<String, SkinElement>loadSkin(String skname, FileInputStream in)
  {
	  if (in != null) {
		  try {
			  BufferedReader bmfile = 
				  new BufferedReader(new InputStreamReader(in), BUF_SIZE);
			  
			  // A widget tag is stored under its id attribute and skipped without one. Every other
			  // start tag, the root included, must carry a class attribute or the whole load
			  // returns null.
			  HashMap<String, SkinElement> res = new HashMap<String, SkinElement>(29);
			  XmlPullParser xpp;
			  XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			  factory.setNamespaceAware(false);
			  xpp = factory.newPullParser();
			  xpp.setInput(bmfile);
			  SkinElement se;
			  
			  
			  for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {
		
				  if (eventType == XmlPullParser.START_DOCUMENT) {
					  //do nothing
				  }
				  else if (eventType == XmlPullParser.END_DOCUMENT){
					  //do nothing
				  } else if (eventType == XmlPullParser.START_TAG)	{
					  if (xpp.getName().equals(XML_WIDGET)) {
						  
						  String id = xpp.getAttributeValue(null, XML_ID);
						  if (id != null) {
							  se  = new SkinElement(skname, xpp);
							  res.put(id, se);
						  }
					  }
					  else {
						  String cl = xpp.getAttributeValue(null, XML_CLASS);
						  if (cl != null) {
							  se  = new SkinElement(skname, xpp);
							  res.put(cl, se);
						  } else
							  return null;
						  
					  }
				  }
				  else if (eventType == XmlPullParser.END_TAG)	{
					 //dont care
				  }
			  }
			  // The stream is closed here and again in finally; errors are logged and give null,
			  // keeping the previous skin.
			  in.close();
			  return res;
			  
			  
			  
		  } catch (XmlPullParserException x) {
			  MLog.e(TAG, "parse exception "+x);
		  } catch (IOException e) {
			  MLog.e(TAG, "io exception "+e);
			  e.printStackTrace();
		  } finally {
			  try {
				  in.close();
			  } catch (IOException e2) {
				  MLog.e(TAG, "io exception "+e2);
			  }
		  }
	  }
	  return null;
  }
}
