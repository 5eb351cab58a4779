/*
 * Keeps the context it was built with and looks up the system ActivityManager from it; the nested
 * MemoryMonitor holds no state.
 */
package com.ralrara.browser.utils;

import android.app.ActivityManager;
import android.content.Context;

public class MemoryLogger{
	
	Context _ctx;
	ActivityManager _aman;
	

	public MemoryLogger(Context ctx)
	{
		_ctx = ctx;
		_aman = (ActivityManager)_ctx.getSystemService(Context.ACTIVITY_SERVICE);
		
			
	}
	
	
	static class MemoryMonitor
	{
		public MemoryMonitor()
		{
			
		}
	}
	
}
