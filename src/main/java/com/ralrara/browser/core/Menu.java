/*
 * Extends the bottom menu bar with an extended list menu shown in a bottom-anchored dialog. Every
 * toolbar button and list entry is routed through onMenuItemSelected, which switches on the
 * resource id and calls into the main activity. While the extended menu is open mDialog is
 * non-null, and isMenuShowing, close and dismiss test that first. A list tap calls dismiss before
 * dispatching, so dismissFlag is set and the dialog's dismiss listener skips restoring the bars. A
 * back-key or outside-touch cancel leaves the flag false, so the listener restores the title and
 * bottom bars itself.
 */
package com.ralrara.browser.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrara.browser.R;
import com.ralrara.browser.utils.FlurryHelper;
import com.ralrara.browser.utils.MLog;
import com.ralrara.browser.utils.SendLogActivity;
import com.ralrara.browser.utils.WebViewUtil;
import com.ralrara.comms.PreferencesActivity;
import com.ralrara.mobile.util.DeviceInfoUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * @brief class to handle the menu system. This class will handle the menu item
 *        call backs.
 */
public class Menu extends MenuBar {

	/**
	 * Pairs a visible label with the resource id that onMenuItemSelected switches on; the id, not
	 * the list position, decides the action.
	 */
	class MenuItem {
		String title;
		int ID;
		public MenuItem(String t, int id) {
			title = t;
			ID = id;
		}
	}
	/**
	 * Supplies the rows of the extended menu. A new adapter is built each time the menu opens, so
	 * the debug entries follow mMain.isDebugEnabled at that moment.
	 */
	class MenuListAdapter extends BaseAdapter {
		ArrayList<MenuItem> items = new ArrayList<MenuItem>();
		public MenuListAdapter() {
			items.add(new MenuItem("Forward", R.id.forward_menu_id));
			items.add(new MenuItem("Find on page", R.id.find_menu_id));
			items.add(new MenuItem("Select text", R.id.select_text_id));
			items.add(new MenuItem("Add shortcut to home", R.id.shortcut_context_menu_id));
			items.add(new MenuItem("Share Page", R.id.share_page_menu_id));
			items.add(new MenuItem("Settings", R.id.settings_menu_id));
			items.add(new MenuItem("Downloads", R.id.view_downloads_menu_id));
			items.add(new MenuItem("Check For Updates", R.id.spread_the_word));
            // Debug and Send log appear only when debugging is enabled. The entries after them
            // shift position, which does not matter because clicks dispatch by ID.
            if (mMain.isDebugEnabled) {
                items.add(new MenuItem("Debug", R.id.preferences_menu_id));
                items.add(new MenuItem("Send log", R.id.sendlog_menu_id));
            }
            items.add(new MenuItem("Report video problem", R.id.reportvideo_menu_id));
            items.add(new MenuItem("Help", R.id.help_menu_id));
		}
		@Override
		public int getCount() {
			return items.size();
		}
		@Override
		public Object getItem(int position) {
			return items.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when the list passes one and inflates the layout only for new
			// rows. The title is set every time because a recycled row still holds its old text.
			if(convertView == null){
				convertView = LayoutInflater.from(mMain).inflate(R.layout.menu_item_default, null);
			}
			TextView title = (TextView) convertView.findViewById(R.id.title);
			title.setText(items.get(position).title);
			return convertView;
		}
	}
	
	private static final String TAG = Menu.class.getName();

    /**
     * Set by dismiss just before the dialog closes, so the dismiss listener can tell a menu
     * selection from a cancel; the listener clears it again.
     */
    private boolean dismissFlag = false;
	private Main mMain;
	private BrowserDialog mDialog;
	public Menu(Main main, ViewGroup barHost) {
		super(main, barHost);
		mMain = main;
	}
	
	@Override
	public void close() {
		MLog.i(TAG, "close");
		if (mDialog != null) {
			MLog.i(TAG, "close extended menu");
			mDialog.dismiss(); 
			mDialog = null;
			showBottomBar();
			mMain.getTitleBar().show();
		} else {
			super.close();
			mMain.getTitleBar().showOrHide();
		}

	}

	@Override
	public void dismiss() {
		MLog.i(TAG, "dismiss");
		if (mDialog != null) {
			dismissFlag = true;
			MLog.i(TAG, "dismiss extended menu");
			mDialog.dismiss(); 
			mDialog = null;
		} else {
			MLog.i(TAG, "dismiss menu bar");
			super.dismiss();
			mMain.getTitleBar().showOrHide();
		}

	}

	@Override
	public boolean isMenuShowing() {
		return (mDialog != null) || super.isMenuShowing();
	}

	public void showExtendedMenu() {
		MLog.i(TAG, "show extended Menu");
		mDialog = new BrowserDialog(mMain, BrowserDialog.BOTTOM, false);

		View menuv = LayoutInflater.from(mMain).inflate(R.layout.extended_menu, null);

		ListView mlist = (ListView) menuv.findViewById(R.id.menu_list);
		final MenuListAdapter adapter = new MenuListAdapter();
		mlist.setAdapter(adapter);
		mlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View v, int position, long l) {
				// Dismiss runs first so dismissFlag is set before the dialog closes; the chosen
				// action then runs with the extended menu gone and the bars still hidden.
				dismiss();
				onMenuItemSelected(v, ((MenuItem) adapter.getItem(position)).ID);
			}
		});

		mDialog.setContentView(menuv);
		mDialog.setCancelable(true);
		mDialog.setCanceledOnTouchOutside(true);
		
		mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
				WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

		mDialog.show();

		// Runs after every close of the dialog. For a cancel (back key or touch outside) it
		// restores zoom, the title bar and the bottom bar. For a selection it leaves them to the
		// chosen action. Either way it clears mDialog and resets the flag for the next opening.
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {	
			@Override
			public void onDismiss(DialogInterface dialog) {
				MLog.i(TAG, "on dismiss of extended menu");
				if (dismissFlag) {
                    MLog.i(TAG, "dismiss triggered by menu selection");
				} else {
                    MLog.i(TAG, "dismiss triggered by back key");
					mMain.hideZoom();
					mMain.getTitleBar().show();
					showBottomBar();
				}
				mDialog = null;
                dismissFlag = false;
			}
		});
		
		// The bottom bar, any open extensions and the title bar stay hidden while the dialog is
		// up; close or the dismiss listener brings them back.
		hideBottomBar();
		hideAllExtensions();
		mMain.getTitleBar().hide();
		
	}

	@Override
	public void show() {
		showBottomBar();
	}

	@Override
	protected void showBottomBar() {
		// Every path that shows the bar, including close and the dismiss listener, also hides the
		// web view's zoom controls through this override.
		super.showBottomBar();
		WebViewUtil.hideZoomController(mMain.getWebView());
	}

    public synchronized void onProgressReady() {
        MLog.i(TAG, "progress ready");
    }

	/**
	 * @brief handle the menu item selected.
	 */
	public void onMenuItemSelected(View v, final int id) {

		// With no current web view nothing is handled, including the toolbar buttons.
		if (mMain.getCurrentWebView() == null)
			return;
		
		if (mMain.isMenuDown()) {
			mMain.setMenuDown(false);
		}
		switch (id) {
		// BEGIN - TOOLBAR BUTTON ITEMS
        case R.id.menubar_back: {
            mMain.goBack();
            FlurryHelper.logEvent("BACK_FROM_TOOLBAR");
            break;
        }
		case R.id.menubar_home:
			mMain.loadHomePage();
			break;
		case R.id.menubar_bookmarks:
			MLog.i(TAG, "bookmarks selected");
			mMain.showBookmarks();
			break;
		case R.id.menubar_tabs:
			v.setEnabled(true);
			mMain.showTabList(v);
			break;
		case R.id.menubar_agent: {
			// Any user-agent dialog still tracked from an earlier press is dismissed first, so
			// only one stays open from this button.
			if (_dialog != null) {
				_dialog.dismiss();
				_dialog = null;
			}

			_dialog = showUserAgentDialog();
			_dialog.show();
			break;
        }
		case R.id.menubar_more:
			showExtendedMenu();
			break;
			// END - TOOLBAR BUTTON ITEMS
			
		// BEGIN - "EXTRA" MENU ITEMS

		case R.id.shortcut_context_menu_id:
			mMain.createShortcut();
			FlurryHelper.logEvent("ADD_SHORTCUT_TO_HOME");
			break;
		case R.id.stop_reload_menu_id:
			mMain.stopOrReload();
			break;
		case R.id.forward_menu_id:
			mMain.goForward();
			break;
		case R.id.load_page_as: {
			// This path shows a fresh dialog without storing it in _dialog, so the agent button's
			// cleanup does not reach it.
			showUserAgentDialog().show();
			break;
        }
		case R.id.find_menu_id: {
			// When the OS version number is above 10, the web view's showFindDialog(String,
			// boolean) is looked up by reflection and called with empty text, and any failure is
			// only printed. Otherwise the find bar is opened unless one already exists.
			if (DeviceInfoUtil.getOsVersionNumber() > 10) {
				WebView w = mMain.getCurrentWebView();
				try {
					Method findMethod = w.getClass().getMethod("showFindDialog", String.class, Boolean.TYPE);
					if (findMethod != null) {
						findMethod.invoke(w, "", true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				if (mMain.getFind() == null) {
					mMain.doFind();
				}
			}
			break;
		}

		case R.id.select_text_id:
			// Selection mode is entered by emulating a held shift key on the current web view.
			mMain.getCurrentWebView().emulateShiftHold();
			break;

		case R.id.share_page_menu_id: {
			mMain.showShareDialog(mMain.getPageTitle(), mMain.getPageURL());
			break;
		}
        case R.id.spread_the_word:
            mMain.showDialog(Main.SPREAD_THE_WORD_DIALOG);
            break;

		case R.id.view_downloads_menu_id:
			mMain.showDownloads();
			break;
		case R.id.settings_menu_id: {
			Intent intent = new Intent(mMain, SettingActivity.class);
			mMain.startActivity(intent);
			break;
        }
		case R.id.preferences_menu_id: {
				Intent intent = new Intent();
				intent.setClass(mMain, PreferencesActivity.class);
				mMain.startActivity(intent);
			} 
			break;
		case R.id.reportvideo_menu_id:
			mMain.sendMailForVideoProblem();
			break;
		case R.id.sendlog_menu_id:{
			Intent intent = new Intent();
			intent.setClass(mMain, SendLogActivity.class);
			mMain.startActivity(intent);
			break;
		}
		case R.id.help_menu_id:
			// Opens the help page through the tab manager rather than in the current page.
			mMain.getTabManager().openTabFromIntent("http://www.browser-help.example/support/faq/browser-faq-for-android/");
			break;
		// END - "EXTRA" MENU ITEMS
		
		}
	}

	/**
	 * Last user-agent dialog opened from the toolbar button, kept so the next press can dismiss
	 * it.
	 */
	private Dialog _dialog;

	/**
	 * Builds the user-agent chooser but does not show it; callers call show. The stored index is
	 * preselected. Picking a row saves the new index at once and closes the dialog, while Cancel
	 * closes it without saving.
	 */
	private Dialog showUserAgentDialog() {
		return new AlertDialog.Builder(mMain)
                .setTitle(R.string.pref_user_agent)
                .setSingleChoiceItems(R.array.pref_user_agent_choices,
                        Preferences.getInstance().getUserAgentIndex(),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Preferences.getInstance().setUserAgentIndex(whichButton);
                                dialog.cancel();
                            }
                        })
                .setNegativeButton(R.string.dialog_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                            }
                        }).create();
	}
}
