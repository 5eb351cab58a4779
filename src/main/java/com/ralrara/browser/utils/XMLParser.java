/*
 * Parses XML with a SAX reader created from the xmlpull Driver and nests one DO per element under
 * a DO named "_root". parse installs the anonymous content handler, makes a fresh stack and text
 * buffer, pushes the root, and runs the reader over the InputSource built by the constructor.
 * startElement pushes a DO holding the element's attributes. characters gathers text. endElement
 * pops the finished DO, hands it to addElement on the DO beneath it, and gives it the trimmed text
 * if any is left. The stack and buffer exist only while parse runs.
 */
package com.ralrara.browser.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;
import org.xmlpull.v1.sax2.Driver;

public class XMLParser {
  public static final String TYPE_KEY = ("_typ");
  public static final String VALUE_KEY = ("_val");

  static final String TAG = XMLParser.class.getName();

  InputSource _source;

  StringBuilder _buffer;

  XMLReader _reader;

  /**
   * Holds the open elements with "_root" at the bottom; it is non-null only during parse.
   */
  Stack<DO> _stack;

  InputStream mIn;

  ContentHandler _chandler = new ContentHandler() {

    @Override
    public void characters(char[] ch, int start, int length)
        throws SAXException {
      // One element's text can arrive in several chunks, so it is appended here and cleared only
      // by startElement and endElement.
      _buffer.append(ch, start, length);
      MLog.i(TAG, "txt so far <" + _buffer + ">");
    }

    @Override
    public void endDocument() throws SAXException {
      MLog.i(TAG, "end doc");
    }

    @Override
    public void endElement(String uri, String localName, String qName)
        throws SAXException {
      MLog.i(TAG, "ending " + localName);
      DO element = _stack.pop();
      element.getName();
      // peek always finds a DO for well-formed input, because "_root" is pushed before parsing and
      // each pop matches an earlier push.
      DO parent = _stack.peek();
      parent.addElement(element);
      // Whitespace-only text such as "\n  " trims to empty and sets nothing. Text read before a
      // child is cleared by the child's startElement, and the child's endElement clears the buffer
      // again, so a parent keeps only the text after its last child.
      String val = _buffer.toString().trim();
      if (val.length() > 0) {
        element.setText(val);
      }
      _buffer.delete(0, _buffer.length());
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length)
        throws SAXException {
    }

    @Override
    public void processingInstruction(String target, String data)
        throws SAXException {
    }

    @Override
    public void setDocumentLocator(Locator locator) {
    }

    @Override
    public void skippedEntity(String name) throws SAXException {
    }

    @Override
    public void startDocument() throws SAXException {
    }

    @Override
    public void startElement(String uri, String localName, String qName,
        Attributes atts) throws SAXException {
      MLog.i(TAG, "starting ", qName);
      DO element = new DO(qName );
      for (int i=0;i<atts.getLength();i++) {
        // Each attribute is stored under its qualified name, with its value as a string.
        element.put(atts.getQName(i), atts.getValue(i));
        MLog.i(TAG, "attribute: ", atts.getQName(i), " : ", atts.getValue(i));
      }
      _buffer.delete(0, _buffer.length());
      _stack.push(element);
    }

    @Override
    public void startPrefixMapping(String prefix, String uri)
        throws SAXException {
    }
  };

  public XMLParser(InputStream in) {
    mIn = in;
    _source = new InputSource(in);
    MLog.disable(TAG);
    init();
  }

  public XMLParser(String cdata) {
    mIn = new ByteArrayInputStream(cdata.getBytes());
    StringReader sr = new StringReader(cdata);
    _source = new InputSource(sr);
    MLog.disable(TAG);
    init();
  }

  private void init() {
    try {
      // The Driver class name picks the xmlpull-backed SAX2 reader; a SAXException is swallowed
      // and leaves _reader null.
      _reader = XMLReaderFactory.createXMLReader(Driver.class.getName());
    } catch (SAXException e) {
    }
  }

  public DO parse() {
    try {
      _reader.setContentHandler(_chandler);
      _stack = new Stack<DO>();
      _buffer = new StringBuilder();
      _stack.push(new DO("_root"));
      _reader.parse(_source);
      // After a full parse only "_root" is left, with the top-level element added to it; SAX or IO
      // errors end in the null return below.
      DO root = _stack.pop();
      _stack = null;
      _buffer = null;
      return root;
    } catch (SAXException e) {
      MLog.e(TAG,  "sax error: ", e);
      e.printStackTrace();
    } catch (IOException e) {
      MLog.e(TAG, "io error: ", e);
      e.printStackTrace();
    }
    return null;
  }

}
