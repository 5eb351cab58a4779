/*
 * Describes a download as five nested message objects: URL, file name, post data, MIME type and an
 * exec-permission flag. Both deserialize and serialize pass these parts through Serializer in that
 * one fixed order, so the wire layout is simply the five parts back to back. The getters return
 * the held objects themselves, and toString joins each part's own string form.
 */
package com.ralrara.mobile.messages;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

public class DownloadMessage implements NetworkMessage{
    /**
     * Each part is created up front so deserialize can fill the existing objects in place rather
     * than building new ones.
     */
    private StringMessage downloadUrl = new StringMessage();
    private StringMessage filename = new StringMessage();
    private BinaryMessage postData = new BinaryMessage();
    private MimeTypeMessage MIMEType = new MimeTypeMessage();
    private BooleanMessage PermitClientExec = new BooleanMessage();
    
	public final String toString(){
		StringBuffer sb = new StringBuffer();
		
		sb.append(" Download URL is : ");
		sb.append(downloadUrl.toString());
		sb.append(" File Name is : ");
		sb.append(filename.toString());
		sb.append(" Post Data is : ");
		sb.append(postData.toString());
		sb.append(" MIME Type is : ");
		sb.append(MIMEType.toString());
		sb.append(" Permit Client Exec is : ");
		sb.append(PermitClientExec.toString());

		return sb.toString();
	}
	
    /**
     * The getters return the live part objects, so changing one through a getter changes what this
     * message later serializes.
     */
    public StringMessage getDownloadUrl() {
		return downloadUrl;
	}

	/**
	 * Setters replace the held part object outright; the new object is the one serialize writes
	 * from then on.
	 */
	public void setDownloadUrl(StringMessage downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public StringMessage getFilename() {
		return filename;
	}

	public void setFilename(StringMessage filename) {
		this.filename = filename;
	}

	public BinaryMessage getPostData() {
		return postData;
	}

	public void setPostData(BinaryMessage postData) {
		this.postData = postData;
	}

	public MimeTypeMessage getMimeType() {
		return MIMEType;
	}

	public void setMimeType(MimeTypeMessage MIMEType) {
		this.MIMEType = MIMEType;
	}

	public BooleanMessage getPermitClientExec() {
		return PermitClientExec;
	}

	public void setPermitClientExec(BooleanMessage PermitClientExec) {
		this.PermitClientExec = PermitClientExec;
	}

	/**
	 * Reads the five parts in the same order serialize writes them; adding or moving a field means
	 * changing both methods together.
	 */
	public void deserialize(DataInputStream in) throws IOException {
    	Serializer.deserialize(in, downloadUrl);
    	Serializer.deserialize(in, filename);
    	Serializer.deserialize(in, postData);
    	Serializer.deserialize(in, MIMEType);
    	Serializer.deserialize(in, PermitClientExec);
    }

    public void serialize(DataOutput out) throws IOException {
    	Serializer.serialize(out, downloadUrl);
    	Serializer.serialize(out, filename);
    	Serializer.serialize(out, postData);
    	Serializer.serialize(out, MIMEType);
    	Serializer.serialize(out, PermitClientExec);
    }

    public int serializedLength() {
        return Serializer.serializedLength(this);
	}

}
