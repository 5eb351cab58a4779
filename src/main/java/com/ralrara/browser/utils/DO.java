/*
 * Serializable tree node forming an XML-like structure: an element name, an optional id, string
 * attributes, text and ordered child nodes. The child list and the attribute map are created
 * lazily, so their getters return null until the first addElement or put. getPathData follows a
 * simple slash path through the children by name, getElementById searches depth-first, and
 * toString prints the subtree as indented markup.
 */
package com.ralrara.browser.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DO implements Serializable {

	public static final String ID = "android:id";

	/**
	 * ATT marks an attribute name inside a path; SEP separates the element steps.
	 */
	public static final String ATT = "#";
	public static final String SEP = "/";
	public String _name;
	public String _id;

	public Map<String, String> _attrs;
	public String _txt;

	public ArrayList<DO> _elements;

	public DO(String n) {
		_name = n;
	}

	/**
	 * Paths behave similarly to XPaths, but this isn't a complete
	 * implementation. Paths can be like: /response/120x160 to
	 * get the text inside of the element, or /response/120x160#src for the
	 * attribute inside the element. Paths are relative to this element,
	 * ie '/response', or '/response/...' but not '../'
	 */
	public String getPathData(String p) {
		String ret = null;
		// A leading "#" reads an attribute of this node itself, e.g. "#src".
		if (p.startsWith(ATT)) {
			String att = p.substring(1);
			ret = get(att);
		} else {
			if (p.startsWith(SEP)) {
				p = p.substring(1);
			}

			// If a separator remains, the first step names a child and the rest of the path is
			// resolved from it: "response/img#src" goes to child "response", which then resolves
			// "img#src".
			int i = p.indexOf(SEP);

			if (i != -1) {
				String el = p.substring(0, i);
				if (_elements != null) {
					for (DO dao : _elements) {
						// Only the first child with a matching name is followed; other children
						// with the same name are never tried.
						if (dao.getName().equals(el)) {
							ret = dao.getPathData(p.substring(i + 1));
							break;
						}
					}
				}
			} else {
				// Final step: "name" returns that child's text, and "name#attr" returns that
				// child's attribute.
				i = p.indexOf(ATT);
				String key;
				if (i != -1) {
					key = p.substring(0, i);

				} else {
					key = p;
				}
				DO elem = null;
				if (_elements != null) {
					for (DO dao : _elements) {
						if (dao.getName().equals(key)) {
							elem = dao;
							break;
						}
					}
					if (elem != null) {
						if (i == -1) {
							ret = elem.getText();
						} else {
							String att = p.substring(i + 1);
							ret = elem.get(att);
						}
					}
				}
			}
		}
		return ret;
	}

	public String getName() {
		return _name;
	}

	public void setId(String id) {
		_id = id;
	}

	public void addElement(DO o) {
		if (_elements == null) {
			_elements = new ArrayList<DO>();
		}
		_elements.add(o);
	}

	public ArrayList<DO> getElements() {
		return _elements;
	}

	public boolean hasElements() {
		return _elements != null;
	}

	public int getElementCount() {
		return _elements != null ? _elements.size() : 0;
	}

	public DO getElementAt(int ix) {
		return _elements != null ? _elements.get(ix) : null;
	}

	public ArrayList<DO> getElementsByName(String id) {
		ArrayList<DO> ret;
		if (_elements != null) {
			ret = new ArrayList<DO>();
			for (DO dao : _elements) {
				// Returns an empty list when nothing matches, but null when this node has no
				// children at all.
				if (dao._name.equals(id)) {
					ret.add(dao);
				}
			}
		} else {
			ret = null;
		}
		return ret;
	}

	/**
	 * Checks this node first, then each child subtree in order; the first match found is returned.
	 */
	public DO getElementById(String id) {
		DO ret = this;
		if (_id == null || !_id.equals(id)) {
			ret = null;
			if (_elements != null) {
				for (DO dao : _elements) {
					ret = dao.getElementById(id);
					if (ret != null) {
						break;
					}
				}
			}
		}
		return ret;
	}

	public boolean hasAttributes() {
		return _attrs != null;
	}

	public Map<String, String> getAttributes() {
		return _attrs;
	}

	public Set<String> getAttributeNames() {
		return _attrs != null ? _attrs.keySet() : null;
	}

	public String getId() {
		return _id;
	}

	public String get(String attr) {
		return _attrs != null ? _attrs.get(attr) : null;
	}

	public int getInt(String attr) {
		String v = get(attr);
		if (v == null) {
			// A missing attribute throws here, and a non-numeric value makes parseInt throw
			// NumberFormatException.
			throw new RuntimeException("unknown attribute: " + attr);
		}
		return Integer.parseInt(v);
	}

	public float getFloat(String attr) {
		String v = get(attr);
		if (v == null) {
			throw new RuntimeException("unknown attribute: " + attr);
		}
		return Float.parseFloat(v);
	}

	public void put(String key, String val) {
		if (_attrs == null) {
			_attrs = new HashMap<String, String>();
		}
		_attrs.put(key, val);
		// Setting the "android:id" attribute also sets _id, so getElementById can find this node.
		if (key.equals(ID)) {
			_id = val;
		}
	}

	public void setText(String s) {
		_txt = s;
	}

	public String getText() {
		return _txt;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return toString(new StringBuilder(), "").toString();
	}

	/**
	 * Attributes print in HashMap iteration order, each followed by a space. Children are indented
	 * two more spaces per level, and text comes after the children.
	 */
	private StringBuilder toString(StringBuilder b, String space) {
		b.append(space).append("<").append(_name);
		if (hasAttributes()) {
			Set<?> ks = _attrs.keySet();
			for (Object k : ks) {
				b.append(" ").append(k).append("=\"")
				.append(_attrs.get(k)).append("\" ");
			}
		}
		if (!hasElements() && _txt == null) {
			b.append("/>\n");
		} else {
			b.append(">\n");
			if (hasElements()) {
				for (DO dao : _elements) {
					dao.toString(b, space + "  ");
				}
			}
			if (_txt != null) {
				b.append(space).append("  ").append(_txt).append("\n");
			}
			b.append(space).append("</").append(_name).append(">\n");
		}
		return b;
	}

}
