/*
 * Provides a dialog preference in which the user picks one of seven initial zoom steps, using a
 * vertical seek bar or plus and minus buttons. When the dialog view is built, the stored zoom is
 * read from PreferencesSettings and mapped to a seek-bar position. Each drag or button press after
 * that is snapped to the nearest step and turned back into a ConfigConsts zoom value, which is
 * held in zoomLevel. Only the positive dialog button writes zoomLevel back to the settings and
 * refreshes the summary. The seek bar's height follows the screen orientation, both when the view
 * is created and through onConfigChanged.
 */
package com.ralrara.browser.core;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.ralrara.browser.R;
import com.ralrara.browser.widget.TouchButton;
import com.ralrara.browser.widget.VerticalSeekBar;

public class InitialZoomPreference extends DialogPreference {
	
	/**
	 * Seek-bar positions for the seven zoom steps on the 0..100 bar, spaced 16 or 17 apart;
	 * getProgress and getZoomLevel map them one-to-one onto the ConfigConsts zoom values.
	 */
	private static final int LEVEL_FAR              = 0;
	private static final int LEVEL_FAR_MEDIUM_1     = 17;
	private static final int LEVEL_FAR_MEDIUM_2     = 33;
	private static final int LEVEL_MEDIUM           = 50;
	private static final int LEVEL_MEDIUM_CLOSE_1   = 67;
	private static final int LEVEL_MEDIUM_CLOSE_2   = 83;
	private static final int LEVEL_CLOSE			= 100;
	
	private VerticalSeekBar  zoomBar;
	private TouchButton      zoomPlus;
	private TouchButton      zoomMinus;
	/**
	 * Pending zoom choice, a ConfigConsts value; it is reloaded from the settings each time the
	 * dialog view is built and saved only by the positive button.
	 */
	private int              zoomLevel;

	public InitialZoomPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public InitialZoomPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateDialogView() {
		View mainView = LayoutInflater.from(getContext()).inflate(R.layout.zoom_select_dialog, null);
		zoomBar = (VerticalSeekBar) mainView.findViewById(R.id.zoombar);
		zoomBar.setMax(100);
		// A key step of 16 is just under the smallest gap between stops, so after snapping one key
		// press moves exactly one stop.
		zoomBar.setKeyProgressIncrement(16);
		zoomLevel = PreferencesSettings.getInstance().getInitialZoom();
		// An unknown stored zoom maps to LEVEL_CLOSE, so the bar always starts on a stop.
		zoomBar.setProgress(getProgress(zoomLevel));
		zoomBar.setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(VerticalSeekBar seekBar) {				
			}
			
			@Override
			public void onStartTrackingTouch(VerticalSeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
				// Only user-originated changes are snapped and recorded; the setProgress call
				// below moves the bar to the snapped stop.
				if (fromUser) {
					int newProgress = adjustProgress(progress);
					seekBar.setProgress(newProgress);	
					zoomLevel = getZoomLevel(newProgress);
				}
			}
		});		
		
		// Both buttons share one listener, which tells them apart by comparing the clicked view
		// against these fields.
		zoomPlus = (TouchButton) mainView.findViewById(R.id.zoomPlus);
		zoomPlus.setPressedImage(getContext().getResources().getDrawable(R.drawable.zoom_plus_pressed));
		zoomPlus.setOnClickListener(clickListener);
		zoomMinus = (TouchButton) mainView.findViewById(R.id.zoomMinus);
		zoomMinus.setPressedImage(getContext().getResources().getDrawable(R.drawable.zoom_minus_pressed));
		zoomMinus.setOnClickListener(clickListener);
		
		// In portrait the bar gets a fixed 200 dp height, and in landscape it fills its parent;
		// onConfigChanged repeats this choice when the orientation changes while the dialog is
		// open.
		if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			ViewGroup.LayoutParams params = zoomBar.getLayoutParams();
			params.height = dip(200);
			zoomBar.setLayoutParams(params);	
		} else {
			ViewGroup.LayoutParams params = zoomBar.getLayoutParams();
			params.height = ViewGroup.LayoutParams.FILL_PARENT;
			zoomBar.setLayoutParams(params);	
		}
		
		return mainView;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// BUTTON1 is the legacy name of the positive button; cancel or dismissal leaves the stored
		// zoom unchanged.
		if (which == DialogInterface.BUTTON1) {
			PreferencesSettings.getInstance().setInitialZoom(zoomLevel);		
			// The summary is read back from the settings after saving, so it shows the text for
			// the value actually stored.
			this.setSummary(PreferencesSettings.getInstance().getInitialZoomString());
			Toast.makeText(getContext(), R.string.zoom_level_change_message, Toast.LENGTH_LONG).show();
		}
		super.onClick(dialog, which);
	}
		
	/**
	 * Snaps a raw seek-bar position to the nearest of the seven stops.
	 */
	private int adjustProgress(int progress) {
		int newProgress = progress;
		
		if (progress < 0) {
			progress = 0;
		} 
		if (progress > 100) {
			progress = 100;
		} 
		// Only values strictly between two adjacent stops are moved; a value that already sits on
		// a stop matches no branch and is returned unchanged. Example: 8 lies between 0 and 17, is
		// 8 from 0 and 9 from 17, so it becomes 0.
		if (0 < progress && progress < LEVEL_FAR_MEDIUM_1) {
			newProgress = getNearestValue(progress, LEVEL_FAR, LEVEL_FAR_MEDIUM_1);
		} else 
		if (LEVEL_FAR_MEDIUM_1 < progress && progress < LEVEL_FAR_MEDIUM_2) {
			newProgress = getNearestValue(progress, LEVEL_FAR_MEDIUM_1, LEVEL_FAR_MEDIUM_2);
		} else 
		if (LEVEL_FAR_MEDIUM_2 < progress && progress < LEVEL_MEDIUM) {
			newProgress = getNearestValue(progress, LEVEL_FAR_MEDIUM_2, LEVEL_MEDIUM);
		} else 
		if (LEVEL_MEDIUM < progress && progress < LEVEL_MEDIUM_CLOSE_1) {
			newProgress = getNearestValue(progress, LEVEL_MEDIUM, LEVEL_MEDIUM_CLOSE_1);
		} else 
		if (LEVEL_MEDIUM_CLOSE_1 < progress && progress < LEVEL_MEDIUM_CLOSE_2) {
			newProgress = getNearestValue(progress, LEVEL_MEDIUM_CLOSE_1, LEVEL_MEDIUM_CLOSE_2);
		} else 
		if (LEVEL_MEDIUM_CLOSE_2 < progress && progress < LEVEL_CLOSE) {
			newProgress = getNearestValue(progress, LEVEL_MEDIUM_CLOSE_2, LEVEL_CLOSE);
		}			
		
		return newProgress;
	}
	
	/**
	 * Maps a ConfigConsts zoom value to its stop; any value outside the seven known ones falls
	 * back to LEVEL_CLOSE.
	 */
	private int getProgress(int zoomLevel) {
		int result = LEVEL_CLOSE;
		
		if (zoomLevel == ConfigConsts.ZOOM_FAR) {
			result = LEVEL_FAR;
		} else if (zoomLevel == ConfigConsts.ZOOM_FAR_MEDIUM_1) {
			result = LEVEL_FAR_MEDIUM_1;
		} else if (zoomLevel == ConfigConsts.ZOOM_FAR_MEDIUM_2) {
			result = LEVEL_FAR_MEDIUM_2;
		} else if (zoomLevel == ConfigConsts.ZOOM_MEDIUM) {
			result = LEVEL_MEDIUM;
		} else if (zoomLevel == ConfigConsts.ZOOM_MEDIUM_CLOSE_1) {
			result = LEVEL_MEDIUM_CLOSE_1;
		} else if (zoomLevel == ConfigConsts.ZOOM_MEDIUM_CLOSE_2) {
			result = LEVEL_MEDIUM_CLOSE_2;
		} else if (zoomLevel == ConfigConsts.ZOOM_CLOSE) {
			result = LEVEL_CLOSE;
		}
		
		return result;
	}
	
	/**
	 * Inverse of getProgress; it expects a snapped stop, and any other position yields ZOOM_CLOSE.
	 */
	private int getZoomLevel(int progress) {
		int level = 0;
		
		switch (progress) {
			case  LEVEL_FAR:
				  level = ConfigConsts.ZOOM_FAR;
				  break;
			case  LEVEL_FAR_MEDIUM_1:
				  level = ConfigConsts.ZOOM_FAR_MEDIUM_1;
				  break;
			case  LEVEL_FAR_MEDIUM_2: 
					 level = ConfigConsts.ZOOM_FAR_MEDIUM_2;
					 break;
			case  LEVEL_MEDIUM:
				  level = ConfigConsts.ZOOM_MEDIUM;
				  break;
			case  LEVEL_MEDIUM_CLOSE_1:
				  level = ConfigConsts.ZOOM_MEDIUM_CLOSE_1;
				  break;
			case  LEVEL_MEDIUM_CLOSE_2:
				  level = ConfigConsts.ZOOM_MEDIUM_CLOSE_2;
				  break;
			case  LEVEL_CLOSE:
				  level = ConfigConsts.ZOOM_CLOSE;
				  break;
			default :
				  level = ConfigConsts.ZOOM_CLOSE;
				  break;
		}
		
		return level;
	}
	
	/**
	 * Returns whichever bound is closer to value; on a tie the second bound wins, so 25 between 17
	 * and 33 (8 from each) snaps up to 33.
	 */
	private int getNearestValue(int value, int value1, int value2) {
		return (Math.abs(value - value1) >= Math.abs(value - value2) ? value2 : value1);
	}
	
	
	/**
	 * Each press moves the bar 16 and snaps the result. Plus from 33 gives 49, which is 1 from 50,
	 * so it lands on 50; minus from 100 gives 84, which snaps to 83; plus from 0 gives 16, which
	 * snaps to 17.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			int newProgress = 0;
			if (v == zoomPlus) {
				zoomBar.incrementProgressBy(16);
				newProgress = adjustProgress(zoomBar.getProgress());	
				zoomBar.setProgress(newProgress);	
				zoomLevel = getZoomLevel(newProgress);
			} else if (v == zoomMinus) {
				zoomBar.incrementProgressBy(-16);
				newProgress = adjustProgress(zoomBar.getProgress());
				zoomBar.setProgress(newProgress);
				zoomLevel = getZoomLevel(newProgress);
			}
		}
	};
	
	/**
	 * Does nothing until onCreateDialogView has created the bar; after that it resizes the bar for
	 * the new orientation with the same rule used at creation.
	 */
	public void onConfigChanged(Configuration config) {
		if (zoomBar != null) {
			if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				ViewGroup.LayoutParams params = zoomBar.getLayoutParams();
				params.height = dip(200);
				zoomBar.setLayoutParams(params);	
			} else {
				ViewGroup.LayoutParams params = zoomBar.getLayoutParams();
				params.height = ViewGroup.LayoutParams.FILL_PARENT;
				zoomBar.setLayoutParams(params);	
			}
		}
	}
	
	/**
	 * Converts dp to pixels using the display density and rounds to the nearest pixel; for
	 * example, 200 dp at density 1.5 gives 300.5, which becomes 300.
	 */
	private int dip(int dips) {
		float scale = getContext().getResources().getDisplayMetrics().density;
		return (int) (dips * scale + 0.5f);
	}
}
