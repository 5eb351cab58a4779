/*
 * A menu extension whose button uses the config's image and label for its normal, disabled and
 * selected states. Showing it calls the base show, displays a fixed toast message and closes it
 * straight away.
 */
package com.ralrara.browser.toolbar;

import android.view.LayoutInflater;
import android.widget.Toast;

import com.ralrara.browser.core.MainActivity;
import com.ralrara.browser.utils.MLog;
import com.ralrara.browser.widget.HLTouchText;

public class NullExt extends MenuExtension {
	
	private static final String TAG = NullExt.class.getName();

	public NullExt(MainActivity context, ExtensionConfig extension) {
		super(context, extension);
		
		// Turns on logging for this class's tag.
		MLog.enable(TAG);
	}

	@Override
	void init() {
		button = (HLTouchText) LayoutInflater.from(context).inflate(ResourceMappings.layout.menubar_button, null);
		button.setImageAndText(extensionConfig.getButtonImage(), extensionConfig.getLabel());
		button.setDisabledImage(extensionConfig.getButtonImage());
		button.setSelectedImage(extensionConfig.getButtonImage(), 
				context.getResources().getDrawable(ResourceMappings.drawable.ic_menu_highlight), -1);
	}
	
	@Override
    protected void show(boolean isAuto) {
		super.show(isAuto);
		
		Toast.makeText(context, "Not implemented yet", Toast.LENGTH_LONG).show();
		
		// Closed right after showing, so this extension never stays open.
		close();
    }
}
