/*
 * Parses a DO tree of augmentation elements into AugData entries, each holding an id, a data id, a
 * result count and an absolute expiry time. While parsing, it sums all counts and records the
 * count of the entry whose id matches the video augmentation id. getNonVideoResults and
 * invalidateVideoData work from those two totals. isExpired and getExpiry read the entries' expiry
 * times, and callers can attach a video view and missing video data.
 */
package com.ralrara.browser.extension;

import android.view.View;

import com.ralrara.browser.utils.DO;
import com.ralrara.browser.utils.MLog;

import java.util.ArrayList;

public class CatalogResult {
	public interface ResultReceiver {
		public void onCatalogResult(String augid);
	}
	
	static final String ELEM_AUG = "augmentation";
	
	static final String TAG = "CResult";
	static final String ATTR_AUGID = "aug_id";
	static final String ATTR_DATAID = "data_id";
	static final String ATTR_NR = "qty";
	static final String ATTR_EXPIRY = "expiry";
	
	ArrayList<DO> mMissingVideoData;
	String mVideoAugId;
	ArrayList<AugData> mAugData;
	int totalResults = 0;
	int videoResults = 0;
	View mVideoView;

	public CatalogResult(DO data, String videoAugId) {
		mVideoAugId = videoAugId;
		parseData(data, videoAugId);
	}
	
	/**
	 * Example: 12 total with 5 from the video augmentation gives 7.
	 */
	public int getNonVideoResults() {
		return totalResults - videoResults;
	}
	
	public void setVideoView(View v) {
		mVideoView = v;
	}

	public View getVideoView() {
		return mVideoView;
	}
	
	public AugData getAugData(String augid) {
		for (AugData ad: mAugData) {
			if (ad.mAugId.equals(augid))
				return ad;
		}
		return null;
	}
	
	public boolean isExpired() {
		// A list that was never parsed counts as expired; otherwise a single expired entry expires
		// the whole result.
		if (mAugData != null)
			for (AugData ad: mAugData) {
				if (ad.isExpired()) {
					return true;
				}
			}
		else
			return true;
		return false;
	}

	public void setMissingVideoResult(ArrayList<DO> mvdata) {
		mMissingVideoData = mvdata;
	}

	public ArrayList<DO> getMissingVideoData() {
		return mMissingVideoData;
	}
	
	public static class AugData {
		static final String DUMMY = "dummy";
		public String mAugId;
		public String mDataId;
		public int mNResults;
		public long expiry;
		public AugData() {}
		/**
		 * Example: an expiry of 600 gives an absolute time 600000 ms after construction.
		 */
		public AugData(String augId, int n, String dataId, int expiry) {
			// null augid and dataid results in "dummy" values
			mAugId = augId != null ? augId : "dummyaugid";
			mDataId = dataId != null ? dataId : "dummyid";
			mNResults = n;
			// expiry is relative in response so convert absolute
			this.expiry = System.currentTimeMillis() + expiry * 1000L;
		}
		/**
		 * Strict comparison: at exactly the stored time the entry is not yet expired.
		 */
		public boolean isExpired() {
			MLog.i(TAG, "checking expired for ",this);
			long now = System.currentTimeMillis();
			MLog.i(TAG, "expires in ", (expiry - now) / 1000);
			return now > expiry;
		}
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("aug(").append(mAugId).
				append(",").append(mNResults).
				append(",").append(mDataId);
			sb.append(",").append((expiry - System.currentTimeMillis()) / 1000);
			sb.append(")");
			return sb.toString();
		}
	}
	
	public long getExpiry() {
		long exp = Long.MAX_VALUE;
		// Returns the earliest expiry among the entries; an empty list gives Long.MAX_VALUE.
		for (AugData ad :mAugData) {
			if (ad.expiry < exp)
				exp = ad.expiry;
		}
		return exp;
	}
	public boolean hasResults() {
		return totalResults > 0;
	}

	public int getVideoResults() {
		return videoResults;
	}
	
	public void invalidateVideoData() {
		// Takes the video count out of the total once; a second call subtracts nothing, since
		// videoResults is then 0.
		totalResults -= videoResults;
		videoResults = 0;
	}
	
	private void parseData(DO data, String videoAugId) {
		ArrayList<DO> augs = data.getElementsByName(ELEM_AUG);
		mAugData = new ArrayList<AugData>();
		if (augs.size() > 0) {
			for (DO aug: augs) {
				String augid = aug.get(ATTR_AUGID);
				String es = aug.get(ATTR_EXPIRY);
				MLog.i(TAG, "parsed expiry: ", es);
				String did = aug.get(ATTR_DATAID);
				if (did == null)
					did = "dummyid";
				// Integer.parseInt throws NumberFormatException for a missing or non-numeric
				// value, and it propagates out of the constructor.
				int exp = Integer.parseInt(es);
				if (exp == 0) {
					exp = 600; // 10 mins
				}
				int n = Integer.parseInt(aug.get(ATTR_NR));
				AugData adata = 
					new AugData(augid,
						Integer.parseInt(aug.get(ATTR_NR)),
						did, exp);
				totalResults += n;
				// If several entries match the video id, the last one's count is kept.
				if (augid.equals(videoAugId))
					videoResults = n;
				MLog.i(TAG, "augmentation data: ", adata.toString());
				MLog.i(TAG, "expires in ", exp, "sec");
				mAugData.add(adata);
			}
		}
		else
			MLog.i(TAG, "no aug results");
		addDummyCatalogData();
	}
	// hook for adding dummy results for testing
	public void addDummyCatalogData() {
	}
}
