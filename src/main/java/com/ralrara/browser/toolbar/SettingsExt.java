/*
 * Adds a toolbar button that opens the extension settings dialog from MenuExtensionsPreference and
 * closes the extension when that dialog goes away. init builds the button from the extension
 * config, and show runs the base show step before opening the dialog.
 */
package com.ralrara.browser.toolbar;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;

import com.ralrara.browser.core.MainActivity;
import com.ralrara.browser.utils.MLog;
import com.ralrara.browser.widget.HLTouchText;

public class SettingsExt extends MenuExtension {

	private static final String TAG = SettingsExt.class.getName();
	private Dialog dialog;

	public SettingsExt(MainActivity context, ExtensionConfig config) {
		super(context, config);
		MLog.enable(TAG);
	}

	@Override
	void init() {
		button = (HLTouchText) LayoutInflater.from(context).inflate(ResourceMappings.layout.menubar_settings_button, null);
		button.setImageAndText(extensionConfig.getButtonImage(), extensionConfig.getLabel());
		button.setDisabledImage(extensionConfig.getButtonImage());
		button.setSelectedImage(extensionConfig.getButtonImage(), 
				context.getResources().getDrawable(ResourceMappings.drawable.ic_menu_highlight), -1);
	}

	@Override
	protected void show(boolean triggeredByConfigChange) {
		super.show(triggeredByConfigChange);
		// The dialog is kept in a field, and its dismiss listener closes the extension however the
		// dialog is dismissed, so button state and dialog stay in step.
		dialog = new MenuExtensionsPreference(context).showDialog();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface d) {
				close();
			}
		});
	}

	@Override
	protected String getClickEventId() {
		return "SETTINGS_BUTTON_PRESSED";
	}

}
