package com.ralrara.browser.license.video;

import android.content.Context;

public abstract class LicenceValidator {

	public enum ApplicationErrorCode {

		/** Package name does not match the installed package */
		INVALID_PACKAGE_NAME,
		
		/** Valid package signed by non-matching certificate */
		NON_MATCHING_UID,
		
		NOT_MARKET_MANAGED,
		
		CHECK_IN_PROGRESS, 
		
		/** Invalid public key */
		INVALID_PUBLIC_KEY, 
		
		/** Missing required permission */
		MISSING_PERMISSION
	};

	protected Context mContext;
	protected ValidationCallBack mCallBack;

	public interface ValidationCallBack {

		public void allow();

		public void dontAllow();

		public void applicationError(ApplicationErrorCode errorCode);
	}

	public LicenceValidator(Context context, ValidationCallBack callBack) {
		mContext = context;
		mCallBack = callBack;
	}

	public abstract void validate();
	
	public abstract void onDestroy();

	public abstract long getMaxRetries();

	public abstract long getRetryCount();

	public abstract long getValidityTimestamp();

	public abstract long getRetryUntil();
}
