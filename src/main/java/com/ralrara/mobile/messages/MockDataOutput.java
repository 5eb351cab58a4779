package com.ralrara.mobile.messages;

import java.io.DataOutputStream;
import java.io.OutputStream;

/**
 * A DataOutput that writes nothing and counts the bytes written to it.
 */
public class MockDataOutput extends DataOutputStream
{
	public MockDataOutput()
	{
		super(OutputStream.nullOutputStream());
	}

	public int count()
	{
		return size();
	}
}
