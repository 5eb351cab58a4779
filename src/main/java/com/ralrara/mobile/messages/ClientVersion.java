/*
 * Holds a four-part client version as short fields and moves it to and from a stream through the
 * shared Serializer helpers. deserialize and serialize handle the parts in the same order (major,
 * minor, revision, build), so a value written by one is read back by the other, and
 * serializedLength asks Serializer to measure the message.
 */
package com.ralrara.mobile.messages;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

public class ClientVersion implements NetworkMessage {

	private short m_major;
	private short m_minor;
	private short m_revision;
	private short m_build;

	/**
	 * Leaves all four parts at zero until deserialize or the setters fill them in.
	 */
	public ClientVersion() {
	}
	
	public ClientVersion(short m_major, short m_minor, short m_revision,
			short m_build) {
		this.m_major = m_major;
		this.m_minor = m_minor;
		this.m_revision = m_revision;
		this.m_build = m_build;
	}

	public final String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append(" Major Version Value is : "+m_major);
		sb.append(" Minor Version Value is : "+m_minor);
		sb.append(" Revision is : "+m_revision);
		sb.append(" Build is : "+m_build);

		return sb.toString();
	}

	public short getM_major() {
		return m_major;
	}

	public void setM_major(short m_major) {
		this.m_major = m_major;
	}

	public short getM_minor() {
		return m_minor;
	}

	public void setM_minor(short m_minor) {
		this.m_minor = m_minor;
	}

	public short getM_revision() {
		return m_revision;
	}

	public void setM_revision(short m_revision) {
		this.m_revision = m_revision;
	}

	public short getM_build() {
		return m_build;
	}

	public void setM_build(short m_build) {
		this.m_build = m_build;
	}

	/**
	 * The read order must match the write order in serialize; swapping two parts in only one
	 * method would silently exchange them on every round trip.
	 */
	public void deserialize(DataInputStream in) throws IOException {
		m_major = Serializer.deserializeShort(in);
		m_minor = Serializer.deserializeShort(in);
		m_revision = Serializer.deserializeShort(in);
		m_build = Serializer.deserializeShort(in);
	}

	public void serialize(DataOutput out) throws IOException {
		Serializer.serialize(out, m_major);
		Serializer.serialize(out, m_minor);
		Serializer.serialize(out, m_revision);
		Serializer.serialize(out, m_build);
	}

	public int serializedLength() {
		return Serializer.serializedLength(this);
	}

}
