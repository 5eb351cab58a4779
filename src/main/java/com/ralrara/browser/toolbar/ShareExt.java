/*
 * Adds a toolbar button that opens the activity's share dialog for the current page and closes the
 * extension when that dialog is dismissed. init builds the button from the extension config, and
 * show runs the base show step before opening the dialog.
 */
package com.ralrara.browser.toolbar;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;

import com.ralrara.browser.core.MainActivity;
import com.ralrara.browser.utils.MLog;
import com.ralrara.browser.widget.HLTouchText;

public class ShareExt extends MenuExtension {

	private static final String TAG = ShareExt.class.getName();
	private Dialog dialog;

	public ShareExt(MainActivity context, ExtensionConfig config) {
		super(context, config);
		MLog.enable(TAG);
	}

	@Override
	void init() {
		button = (HLTouchText) LayoutInflater.from(context).inflate(ResourceMappings.layout.menubar_share_button, null);
		button.setImageAndText(extensionConfig.getButtonImage(), extensionConfig.getLabel());
		button.setDisabledImage(extensionConfig.getButtonImage());
		button.setSelectedImage(extensionConfig.getButtonImage(), 
				context.getResources().getDrawable(ResourceMappings.drawable.ic_menu_highlight), -1);
	}

	@Override
	protected void show(boolean triggeredByConfigChange) {
		super.show(triggeredByConfigChange);
		// The page title and URL are read from the activity when show runs, so the dialog shares
		// whatever page is open at that moment.
		dialog = context.showShareDialog(context.getPageTitle(), context.getPageURL());
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface d) {
				close();
			}
		});
	}

	@Override
	protected String getClickEventId() {
		return "SHARE_BUTTON_PRESSED";
	}

}
