/*
 * Serializable record of a result count, a data id, an aug id and an absolute expiry time in epoch
 * milliseconds. The no-argument constructor leaves expiry at 0, so such an instance reports itself
 * as expired at once.
 */
package com.ralrara.browser.extension;

import java.io.Serializable;

public class AugStatusData implements Serializable {
    public int mNResults;
    public String mDataId;
    public String mAugId;
    public long expiry;

    static final String DUMMY = "dummy";

    public AugStatusData() {
    }

    /**
     * Null ids are replaced with fixed placeholder strings, so the getters and toString never
     * return or print null after this constructor.
     */
    public AugStatusData(String augid, int nres, String dataid, int expsecs) {
        mAugId = (augid != null) ? augid : "dummyaugid";
        mDataId = (dataid != null) ? dataid : "dummyid";
        mNResults = nres;

        // The 1000L makes the multiplication long, so large second counts do not overflow int; for
        // example, 3600 seconds gives now plus 3,600,000 ms.
        expiry = System.currentTimeMillis() + expsecs * 1000L; // expiry
                                                              // seconds in
                                                              // msecs
    }

    public int getNResults() {
        return mNResults;
    }

    public String getDataId() {
        return mDataId;
    }

    public String getAugId() {
        return mAugId;
    }

    /**
     * The comparison is strict, so at exactly the expiry millisecond the data still counts as
     * valid.
     */
    public boolean isExpired() {
        return System.currentTimeMillis() > expiry;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("aug(").append(mAugId).append(",");
        sb.append(mNResults).append(",");
        sb.append(mDataId);
        sb.append(",").append(expiry);
        sb.append(")");
        return sb.toString();
    }
}
