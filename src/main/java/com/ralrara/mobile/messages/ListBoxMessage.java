/*
 * Carries a wide-string list box payload followed by an int next-polygon id, read and written
 * through Serializer in that order.
 */
package com.ralrara.mobile.messages;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

public class ListBoxMessage implements NetworkMessage{

	private WStringMessage mListBox = new WStringMessage();
	private int mNextPolygon;
	
	public final String toString(){
		StringBuffer sb = new StringBuffer();
		
		sb.append(" ListBox is : "+mListBox);
		sb.append(" next Polyon is : "+mNextPolygon);
		
		return sb.toString();
	}
	
	/**
	 * Returns the held WStringMessage under its StringMessage supertype; callers needing the wide
	 * type must cast, while setMListBox accepts only a WStringMessage.
	 */
	public StringMessage getMListBox() {
		return mListBox;
	}
	public void setMListBox(WStringMessage listBox) {
		mListBox = listBox;
	}
	public int getMNextPolygon() {
		return mNextPolygon;
	}
	public void setMNextPolygon(int nextPolygon) {
		mNextPolygon = nextPolygon;
	}
	/**
	 * The string comes first and the int second, matching serialize.
	 */
	public void deserialize(DataInputStream in) throws IOException {
		Serializer.deserialize(in, mListBox);
		mNextPolygon = Serializer.deserializeInt(in);
	}

	public void serialize(DataOutput out) throws IOException {
		Serializer.serialize(out, mListBox);
		Serializer.serialize(out, mNextPolygon);
	}

	public int serializedLength() {
        return Serializer.serializedLength(this);
	}

}
