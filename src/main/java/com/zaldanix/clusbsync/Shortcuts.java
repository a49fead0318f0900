/*
 * Lists the app's launcher shortcuts and installs them, either by answering the launcher's
 * create-shortcut request or by broadcasting install requests from other code. ShortcutItem.getAll
 * builds the catalogue of labelled intents with icons that the other paths consult: the picker
 * dialog, the class check in onCreate and the class-based addDesktopShortcut. When started with
 * ACTION_CREATE_SHORTCUT, the activity shows the picker. The dismiss listener stores the choice in
 * m_cShortcutItem and may let the user rename it, then actionCreateShortcut returns it as the
 * activity result. When started with ACTION_MAIN, it checks the requested class against the
 * catalogue, starts that class and finishes.
 */
package com.zaldanix.clusbsync;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class Shortcuts extends Activity {
	/**
	 * Tag passed to every Log call in this class.
	 */
	public static final String TAG = "Shortcuts";
	private final static int ACTIVITY_SHORTLAUNCH = 1;
	/**
	 * Dialog id passed to showDialog in onCreate and matched in onCreateDialog.
	 */
	private static final int DIALOG_SHORTCUTS_LIST = 1;
	
	/**
	 * Boolean extra set to true on every shortcut intent built here, so the launched activity can
	 * tell it was opened from a shortcut.
	 */
	public final static String EXTRA_LAUNCHED_FROM_SHORTCUT = "extraLaunchedFromShortcut";
	/**
	 * Set to false only on the plain calendar entry and to true on the specific calendar views and
	 * the calendar search entry; the two list-view entries differ only in this flag and their
	 * label.
	 */
	public final static String EXTRA_NO_AUTOVIEW = "extraNoAutoView";
	
 	/**
 	 * Extra holding the fully qualified target class name; onCreate reads it and accepts it only
 	 * if some catalogue intent targets that class.
 	 */
 	public final static String INTENTEXTRA_CLASS = "class";
	/**
	 * When true on an incoming ACTION_MAIN intent, onCreate adds the autosyncOnLaunch extra to the
	 * intent it starts.
	 */
	public final static String INTENTEXTRA_SYNC = "sync";
	
	/**
	 * Item picked in the shortcut dialog. It is set by the dismiss listener and read by
	 * actionCreateShortcut and onLongClickShortcut. It stays null until a non-canceled pick, and
	 * then actionCreateShortcut reports RESULT_CANCELED.
	 */
	private ShortcutItem m_cShortcutItem = null;
	
	/**
	 * One catalogue entry: the intent to launch plus its icon, kept both as a resource reference
	 * for the launcher and as a decoded bitmap.
	 */
	public static class ShortcutItem extends GenericOptionList.GenericOption {
		public Intent m_cIntent = null;
		public Intent.ShortcutIconResource m_cIcon = null;
		public Bitmap m_cIconBitmap = null;
		
		/**
		 * Derives both icon forms from the same resource id, so every construction decodes a
		 * bitmap. Each getAll call therefore decodes one bitmap per entry.
		 */
		public ShortcutItem(Context cContext, String sLabel, Intent cIntent, int lResIDImage) {
			super(0, sLabel, lResIDImage);
			
			m_cIntent = cIntent;
			m_cIcon = Intent.ShortcutIconResource.fromContext(cContext, lResIDImage);
			m_cIconBitmap = BitmapFactory.decodeResource(cContext.getResources(), lResIDImage);
		}
		
		/**
		 * Builds a fresh catalogue on each call, in a fixed order that callers rely on for
		 * first-match lookups. Seventeen entries are always present. When App.isPlanPlus is false,
		 * seven more are added (expense, journal, alarms, templates, app search, expense search,
		 * history search), for 24 in all. The icon for each entry is picked by
		 * App.useNewInterface.
		 */
		public static ShortcutItem[] getAll(Context cContext) {
			List<ShortcutItem> list = new ArrayList<ShortcutItem>();
			Intent cIntent = null;
			// Read once so every entry in this call uses the same icon set.
			boolean bNewInterface = App.useNewInterface(cContext);
			
			// Each entry targets its activity directly through setClassName, and also repeats the
			// class name in INTENTEXTRA_CLASS.
			cIntent = new Intent(Intent.ACTION_MAIN);
			cIntent.setClassName(cContext, ContactsListActivity.class.getName());
			cIntent.putExtra(INTENTEXTRA_CLASS,ContactsListActivity.class.getName());
			list.add(new ShortcutItem(cContext, cContext.getString(R.string.Contacts), cIntent, (bNewInterface)?R.drawable.main_contacts_newinterface:R.drawable.main_contacts));
			
			cIntent = new Intent(Intent.ACTION_MAIN);
			cIntent.setClassName(cContext, EventsListActivity.class.getName());
			cIntent.putExtra(INTENTEXTRA_CLASS,EventsListActivity.class.getName());
			cIntent.putExtra(Shortcuts.EXTRA_NO_AUTOVIEW, false);
			list.add(new ShortcutItem(cContext, cContext.getString(R.string.calendar), cIntent, (bNewInterface)?R.drawable.main_calendar_newinterface:R.drawable.main_calendar));
			
			cIntent = new Intent(Intent.ACTION_MAIN);
			cIntent.setClassName(cContext, EventsWeekViewActivity.class.getName());
			cIntent.putExtra(INTENTEXTRA_CLASS,EventsWeekViewActivity.class.getName());
			cIntent.putExtra(Shortcuts.EXTRA_NO_AUTOVIEW, true);
			// The day and week view entries both target EventsWeekViewActivity. This DAYVIEW
			// extra, together with the label, is the only difference between them.
			cIntent.putExtra("DAYVIEW", true);
			list.add(new ShortcutItem(cContext, cContext.getString(R.string.calendar_dayview), cIntent, (bNewInterface)?R.drawable.main_calendar_newinterface:R.drawable.main_calendar));
			
			cIntent = new Intent(Intent.ACTION_MAIN);
			cIntent.setClassName(cContext, EventsWeekViewActivity.class.getName());
			cIntent.putExtra(INTENTEXTRA_CLASS,EventsWeekViewActivity.class.getName());
			cIntent.putExtra(Shortcuts.EXTRA_NO_AUTOVIEW, true);
			list.add(new ShortcutItem(cContext, cContext.getString(R.string.calendar_weekview), cIntent, (bNewInterface)?R.drawable.main_calendar_newinterface:R.drawable.main_calendar));
			
			cIntent = new Intent(Intent.ACTION_MAIN);
			cIntent.setClassName(cContext, EventsWeekGridViewActivity.class.getName());
			cIntent.putExtra(INTENTEXTRA_CLASS,EventsWeekGridViewActivity.class.getName());
			cIntent.putExtra(Shortcuts.EXTRA_NO_AUTOVIEW, true);
			list.add(new ShortcutItem(cContext, cContext.getString(R.string.calendar_weekgridview), cIntent, (bNewInterface)?R.drawable.main_calendar_newinterface:R.drawable.main_calendar));
			
			cIntent = new Intent(Intent.ACTION_MAIN);
			cIntent.setClassName(cContext, EventsMonthViewActivity.class.getName());
			cIntent.putExtra(INTENTEXTRA_CLASS,EventsMonthViewActivity.class.getName());
			cIntent.putExtra(Shortcuts.EXTRA_NO_AUTOVIEW, true);
			list.add(new ShortcutItem(cContext, cContext.getString(R.string.calendar_monthview), cIntent, (bNewInterface)?R.drawable.main_calendar_newinterface:R.drawable.main_calendar));
			
			cIntent = new Intent(Intent.ACTION_MAIN);
			cIntent.setClassName(cContext, EventsYearActivity.class.getName());
			cIntent.putExtra(INTENTEXTRA_CLASS,EventsYearActivity.class.getName());
			cIntent.putExtra(Shortcuts.EXTRA_NO_AUTOVIEW, true);
			list.add(new ShortcutItem(cContext, cContext.getString(R.string.calendar_yearview), cIntent, (bNewInterface)?R.drawable.main_calendar_newinterface:R.drawable.main_calendar));
			
			cIntent = new Intent(Intent.ACTION_MAIN);
			cIntent.setClassName(cContext, EventsListActivity.class.getName());
			cIntent.putExtra(INTENTEXTRA_CLASS,EventsListActivity.class.getName());
			cIntent.putExtra(Shortcuts.EXTRA_NO_AUTOVIEW, true);
			list.add(new ShortcutItem(cContext, cContext.getString(R.string.calendar_listview), cIntent, (bNewInterface)?R.drawable.main_calendar_newinterface:R.drawable.main_calendar));
			
			cIntent = new Intent(Intent.ACTION_MAIN);
			cIntent.setClassName(cContext, TasksListActivity.class.getName());
			cIntent.putExtra(INTENTEXTRA_CLASS,TasksListActivity.class.getName());
			list.add(new ShortcutItem(cContext, cContext.getString(R.string.Tasks), cIntent, (bNewInterface)?R.drawable.main_tasks_newinterface:R.drawable.main_tasks));

			cIntent = new Intent(Intent.ACTION_MAIN);
			cIntent.setClassName(cContext, MemosListActivity.class.getName());
			cIntent.putExtra(INTENTEXTRA_CLASS,MemosListActivity.class.getName());
			list.add(new ShortcutItem(cContext, cContext.getString(R.string.Memos), cIntent, (bNewInterface)?R.drawable.main_notepad_newinterface:R.drawable.main_notepad));
		
			cIntent = new Intent(Intent.ACTION_MAIN);
			cIntent.setClassName(cContext, TodayListActivity.class.getName());
			cIntent.putExtra(INTENTEXTRA_CLASS,TodayListActivity.class.getName());
			list.add(new ShortcutItem(cContext, cContext.getString(R.string.app_name_Today), cIntent, (bNewInterface)?R.drawable.main_today_newinterface:R.drawable.main_today));
			
			// This gate and the two below use the same App.isPlanPlus test, so the seven extra
			// entries are always added or skipped together.
			if(!App.isPlanPlus(cContext)) {
				cIntent = new Intent(Intent.ACTION_MAIN);
				cIntent.setClassName(cContext, ExpensesListActivity.class.getName());
				cIntent.putExtra(INTENTEXTRA_CLASS,ExpensesListActivity.class.getName());
				list.add(new ShortcutItem(cContext, cContext.getString(R.string.app_name_Expense), cIntent, (bNewInterface)?R.drawable.main_expense_newinterface:R.drawable.main_expense));
	
				cIntent = new Intent(Intent.ACTION_MAIN);
				cIntent.setClassName(cContext, HistoryListActivity.class.getName());
				cIntent.putExtra(INTENTEXTRA_CLASS,HistoryListActivity.class.getName());
				list.add(new ShortcutItem(cContext, cContext.getString(R.string.app_name_Journal), cIntent, (bNewInterface)?R.drawable.main_journal_newinterface:R.drawable.main_journal));
			
				cIntent = new Intent(Intent.ACTION_MAIN);
				cIntent.setClassName(cContext, AlarmAppListActivity.class.getName());
				cIntent.putExtra(INTENTEXTRA_CLASS,AlarmAppListActivity.class.getName());
				list.add(new ShortcutItem(cContext, cContext.getString(R.string.app_name_alarms), cIntent, (bNewInterface)?R.drawable.main_alarms_newinterface:R.drawable.main_alarms));
			}
			
			// The sync entry reopens the main class with CLEAR_TOP and asks for a sync on launch.
			// It is the first DejaLink entry, so class lookups for DejaLink resolve to it rather
			// than to the search entry.
			cIntent = new Intent(Intent.ACTION_MAIN);
			cIntent.setClassName(cContext, DejaLink.class.getName());
			cIntent.putExtra(INTENTEXTRA_CLASS,DejaLink.class.getName());
			cIntent.putExtra(INTENTEXTRA_SYNC, true);
			cIntent.putExtra("autosyncOnLaunch", true);
			cIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			list.add(new ShortcutItem(cContext, cContext.getString(R.string.Sync), cIntent, (bNewInterface)?R.drawable.main_sync_newinterface:R.drawable.main_sync));
			
			if(!App.isPlanPlus(cContext)) {	
				cIntent = new Intent(Intent.ACTION_MAIN);
				cIntent.setClassName(cContext, TemplateListActivity.class.getName());
				cIntent.putExtra(INTENTEXTRA_CLASS,TemplateListActivity.class.getName());
				list.add(new ShortcutItem(cContext, cContext.getString(R.string.app_name_templates), cIntent, (bNewInterface)?R.drawable.main_templates_newinterface:R.drawable.main_templates));
			
				// ======================= SEARCH FUNCTIONS =======================
				
				cIntent = new Intent(Intent.ACTION_MAIN);
				// Second DejaLink entry, told apart from the sync entry only by the
				// extraLaunchSearch flag and the label.
				cIntent.setClassName(cContext, DejaLink.class.getName());
				cIntent.putExtra(INTENTEXTRA_CLASS,DejaLink.class.getName());
				cIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				cIntent.putExtra("extraLaunchSearch", true);
				list.add(new ShortcutItem(cContext, cContext.getString(R.string.search_dejaoffice), cIntent, (bNewInterface)?R.drawable.icon_newinterface:R.drawable.icon));
			}
			
			cIntent = new Intent(Intent.ACTION_MAIN);
			cIntent.setClassName(cContext, ContactsListActivity.class.getName());
			cIntent.putExtra(INTENTEXTRA_CLASS,ContactsListActivity.class.getName());
			cIntent.putExtra("extraLaunchSearch", true);
			list.add(new ShortcutItem(cContext, cContext.getString(R.string.search_contacts), cIntent, (bNewInterface)?R.drawable.main_contacts_newinterface:R.drawable.main_contacts));
			
			cIntent = new Intent(Intent.ACTION_MAIN);
			cIntent.setClassName(cContext, EventsListActivity.class.getName());
			cIntent.putExtra(INTENTEXTRA_CLASS,EventsListActivity.class.getName());
			cIntent.putExtra("extraLaunchSearch", true);
			cIntent.putExtra(Shortcuts.EXTRA_NO_AUTOVIEW, true);
			// The ternary is written the other way round from the entries above, but it makes the
			// same choice: the new-interface icon when bNewInterface is true.
			list.add(new ShortcutItem(cContext, cContext.getString(R.string.search_calendar), cIntent, (!bNewInterface)?R.drawable.main_calendar:R.drawable.main_calendar_newinterface));
			
			cIntent = new Intent(Intent.ACTION_MAIN);
			cIntent.setClassName(cContext, TasksListActivity.class.getName());
			cIntent.putExtra(INTENTEXTRA_CLASS,TasksListActivity.class.getName());
			cIntent.putExtra("extraLaunchSearch", true);
			list.add(new ShortcutItem(cContext, cContext.getString(R.string.search_tasks), cIntent, (!bNewInterface)?R.drawable.main_tasks:R.drawable.main_tasks_newinterface));
			
			cIntent = new Intent(Intent.ACTION_MAIN);
			cIntent.setClassName(cContext, MemosListActivity.class.getName());
			cIntent.putExtra(INTENTEXTRA_CLASS,MemosListActivity.class.getName());
			cIntent.putExtra("extraLaunchSearch", true);
			list.add(new ShortcutItem(cContext, cContext.getString(R.string.search_memos), cIntent, (bNewInterface)?R.drawable.main_notepad_newinterface:R.drawable.main_notepad));

			cIntent = new Intent(Intent.ACTION_MAIN);
			cIntent.setClassName(cContext, TodayListActivity.class.getName());
			cIntent.putExtra(INTENTEXTRA_CLASS,TodayListActivity.class.getName());
			cIntent.putExtra("extraLaunchSearch", true);
			list.add(new ShortcutItem(cContext, cContext.getString(R.string.search_today), cIntent, (bNewInterface)?R.drawable.main_today_newinterface:R.drawable.main_today));

			if(!App.isPlanPlus(cContext)) {
				cIntent = new Intent(Intent.ACTION_MAIN);
				cIntent.setClassName(cContext, ExpensesListActivity.class.getName());
				cIntent.putExtra(INTENTEXTRA_CLASS,ExpensesListActivity.class.getName());
				cIntent.putExtra("extraLaunchSearch", true);
				list.add(new ShortcutItem(cContext, cContext.getString(R.string.search_expense), cIntent, (bNewInterface)?R.drawable.main_expense_newinterface:R.drawable.main_expense));
	
				cIntent = new Intent(Intent.ACTION_MAIN);
				cIntent.setClassName(cContext, HistoryListActivity.class.getName());
				cIntent.putExtra(INTENTEXTRA_CLASS,HistoryListActivity.class.getName());
				cIntent.putExtra("extraLaunchSearch", true);
				list.add(new ShortcutItem(cContext, cContext.getString(R.string.search_history), cIntent, (bNewInterface)?R.drawable.main_journal_newinterface:R.drawable.main_journal));
			}
			
			// Mark every shortcut intent as launched from a shortcut
			for(int x = 0, nSize = list.size(); x < nSize; x++)
				list.get(x).m_cIntent.putExtra(Shortcuts.EXTRA_LAUNCHED_FROM_SHORTCUT, true);
			
			// Order is kept. For example, a first-match lookup for EventsListActivity finds the
			// calendar entry before the list view and search entries.
			return list.toArray(new ShortcutItem[list.size()]);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent cIntent = null;
		String sClassName = "";
		
		Log.d(TAG, "onCreate() " + getClass().toString());
		
		cIntent = getIntent();
		// Two launch modes. The launcher's create-shortcut request opens the picker and leaves the
		// activity running until the dialog closes. ACTION_MAIN forwards to a target class and
		// always finishes, even when the class is rejected. Any other action does nothing.
		if(Intent.ACTION_CREATE_SHORTCUT.equals(cIntent.getAction())) {
			showDialog(Shortcuts.DIALOG_SHORTCUTS_LIST);
		} else if(Intent.ACTION_MAIN.equals(cIntent.getAction())) {
			// Initialization runs only on the forwarding path, before the catalogue is built by
			// isShortcutClass.
			App.initialize(Shortcuts.this);
			sClassName = cIntent.getStringExtra(Shortcuts.INTENTEXTRA_CLASS);
			// A missing or empty extra short-circuits before the catalogue lookup. The lookup
			// compares names case-sensitively.
			if(sClassName != null && sClassName.length() > 0 && isShortcutClass(sClassName)) {
				Intent cNewIntent;
	            boolean bSync = false;
	            	            
	            // Defaults to false when the extra is absent.
	            bSync = cIntent.getBooleanExtra(Shortcuts.INTENTEXTRA_SYNC, false);
	            
	            // This test is case-insensitive, unlike isShortcutClass. The intent for the event
	            // list comes from DejaLink.getEventActivityIntent, and none of the extras in the
	            // else branch are added to it.
	            if(sClassName.equalsIgnoreCase(EventsListActivity.class.getName())) // No need to startup a special class
	            	cNewIntent = DejaLink.getEventActivityIntent(Shortcuts.this);
	            else {
		            cNewIntent = new Intent(Intent.ACTION_MAIN);
					// setClassName on the next line replaces this component, so the started class
					// is sClassName.
					cNewIntent.setComponent(getComponentName());
	
					cNewIntent.setClassName(Shortcuts.this, sClassName);
				
					if (bSync)
						cNewIntent.putExtra("autosyncOnLaunch", true);
					cNewIntent.putExtra(Shortcuts.EXTRA_LAUNCHED_FROM_SHORTCUT, true);
	            }
				// Added on both branches, so an existing instance of the target is brought to the
				// top instead of stacked.
				cNewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Log.d(TAG, "Launching Shortcut: " + cNewIntent.toString() + " " + cNewIntent.getExtras().toString());
				startActivity(cNewIntent);
			}
			finish();
		}
	}
	
	/**
	 * Accepts a class name only if some catalogue intent targets exactly that class, so
	 * INTENTEXTRA_CLASS cannot start an arbitrary component. Each call builds the whole catalogue,
	 * including its bitmaps.
	 */
	private boolean isShortcutClass(String sClassName) {
		ShortcutItem[] oItems = ShortcutItem.getAll(getApplicationContext());
		for(int x = 0, nSize = oItems.length; x < nSize; x++) {
			if(oItems[x].m_cIntent.getComponent() != null && sClassName.equals(oItems[x].m_cIntent.getComponent().getClassName()))
				return true;
		}
		Log.d(TAG, "Shortcut class not recognized: " + sClassName);
		return false;
	}
	
	/**
	 * Only records the result for the launcher's create-shortcut request; callers finish the
	 * activity. The result carries the chosen intent, its current label (which may have been
	 * renamed) and its resource icon.
	 */
	private void actionCreateShortcut() {
		Intent cIntent;
		
		Log.d(TAG, "actionCreateShortcut()");

		if(m_cShortcutItem != null) {
			cIntent = new Intent();
			cIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, m_cShortcutItem.m_cIntent);
			cIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, m_cShortcutItem.m_sLabel);
			cIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, m_cShortcutItem.m_cIcon);
			setResult(RESULT_OK, cIntent);
		} else {
			setResult(RESULT_CANCELED);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// The base Activity returns null here, so the picker is built only for
		// DIALOG_SHORTCUTS_LIST. Other ids return whatever the superclass gives.
		Dialog cDialog = super.onCreateDialog(id);
		GenericOptionList oGenericOptionList;
		
		if(cDialog == null) {
			switch(id) {
				case DIALOG_SHORTCUTS_LIST:
					// Uses the application context for the catalogue, while the dialog itself is
					// bound to this activity.
					oGenericOptionList = new GenericOptionList(getContext(), ShortcutItem.getAll(getApplicationContext()), R.style.CLTheme_Black_Dialog);
					cDialog = oGenericOptionList;
					oGenericOptionList.setSize(GenericOptionList.SIZE_ICON);
					oGenericOptionList.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface cDialog) {
							// The listener reads the outcome from the dialog's own fields after it
							// closes, so it does not depend on click callbacks.
							GenericOptionList oGenericOptionList = (GenericOptionList)cDialog;
													
							// Canceling finishes without calling setResult, so the activity keeps
							// its default canceled result.
							if(oGenericOptionList.m_bCanceled)
								finish();
							else {
								m_cShortcutItem = (ShortcutItem)oGenericOptionList.m_oResult;
								
								// A long click defers both the result and finish to the rename
								// dialog. A normal click returns the shortcut as is and closes at
								// once.
								if(oGenericOptionList.m_bLongClick)
									onLongClickShortcut();								
								else {
									actionCreateShortcut();
									finish();
								}
							}						
						}});
					break;
			}
		}

		return cDialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Only logs. The activity is not re-routed for a new intent.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		Log.d(TAG, "onNewIntent() " + intent.toString());
	}
	
	/**
	 * Lets the user rename the picked shortcut before it is returned. The input is prefilled with
	 * the current label. Dismissing the dialog always finishes the activity, whatever the outcome.
	 */
	protected void onLongClickShortcut() {
		TextInputDialog oDialog = new TextInputDialog(getContext());
		oDialog.m_sTitle = getString(R.string.app_name);
		oDialog.m_sMessage = getString(R.string.shortcut_name);
		if(m_cShortcutItem != null)
			oDialog.m_sInput = m_cShortcutItem.m_sLabel;
		
		oDialog.setOnTextInputResult(new TextInputDialog.OnTextInputListener() {
			@Override
			public void onResult(String sInput, boolean bCanceled) {
				// Empty or null input, including a canceled dialog that reports no text, sets no
				// result, so the launcher gets the default canceled result. Non-empty input
				// overwrites the item's label before actionCreateShortcut reads it.
				if(sInput != null && sInput.length() > 0) {
					if(m_cShortcutItem != null)
						m_cShortcutItem.m_sLabel = sInput;
					
					actionCreateShortcut();
				}
			}
		});
		
		oDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		
		oDialog.show();
	}
	
	/**
	 * Convenience form with no extras, data or action override, so the shortcut opens the class
	 * with ACTION_MAIN.
	 */
	public static void addDesktopShortcut(Context cContext, String sAppPackageAndClass, String sLabel, int lResIDImage) {
		addDesktopShortcut(cContext, sAppPackageAndClass, sLabel, lResIDImage, null, null, null);
	}
	
	/**
	 * Sends the launcher's INSTALL_SHORTCUT broadcast for any class name, not just catalogue
	 * entries. The icon is given as a resource reference.
	 */
	public static void addDesktopShortcut(Context cContext, String sAppPackageAndClass, String sLabel, int lResIDImage, Bundle cExtras, Uri cUri, String sAction) {
		Intent cIntentShortcut = null;
		Intent cIntent = null;
		
		Log.d(TAG, "addDesktopShortcut()");
		
		cIntentShortcut = new Intent(Intent.ACTION_MAIN);
		cIntentShortcut.setClassName(cContext, sAppPackageAndClass);
		// The launcher category plus the from-shortcut flag are always set. Any extras passed in
		// are merged on top.
		cIntentShortcut.addCategory(Intent.CATEGORY_LAUNCHER);
		cIntentShortcut.putExtra(Shortcuts.EXTRA_LAUNCHED_FROM_SHORTCUT, true);
		
		cIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		cIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, cIntentShortcut);
		cIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, sLabel);
		cIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(cContext, lResIDImage));
		// The optional overrides are applied to the shortcut intent after it was put into the
		// broadcast, and before the broadcast is sent. A non-null sAction replaces ACTION_MAIN.
		if(cExtras != null)
			cIntentShortcut.putExtras(cExtras);
		if(cUri != null)
			cIntentShortcut.setData(cUri);
		if(sAction != null)
			cIntentShortcut.setAction(sAction);
		
		cContext.sendBroadcast(cIntent); 
	}
	
	/**
	 * Same as the resource-id overload, except the icon is sent as a bitmap through
	 * EXTRA_SHORTCUT_ICON.
	 */
	public static void addDesktopShortcut(Context cContext, String sAppPackageAndClass, String sLabel, Bitmap cButtonBitmap, Bundle cExtras, Uri cUri, String sAction) {
		Intent cIntentShortcut = null;
		Intent cIntent = null;
		
		Log.d(TAG, "addDesktopShortcut()");
		
		cIntentShortcut = new Intent(Intent.ACTION_MAIN);
		cIntentShortcut.setClassName(cContext, sAppPackageAndClass);
		cIntentShortcut.addCategory(Intent.CATEGORY_LAUNCHER);
		cIntentShortcut.putExtra(Shortcuts.EXTRA_LAUNCHED_FROM_SHORTCUT, true);
		
		cIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		cIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, cIntentShortcut);
		cIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, sLabel);
		cIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, cButtonBitmap);
		if(cExtras != null)
			cIntentShortcut.putExtras(cExtras);
		if(cUri != null)
			cIntentShortcut.setData(cUri);
		if(sAction != null)
			cIntentShortcut.setAction(sAction);
		
		cContext.sendBroadcast(cIntent); 
	}
	
	/**
	 * Convenience form that installs the catalogue entry for a class with no overrides.
	 */
	public static void addDesktopShortcut(Context cContext, Class<?> oClass) {
		addDesktopShortcut(cContext, oClass, null, null, null);
	}
	
	/**
	 * Installs the first catalogue entry whose target class matches oClass, ignoring case, with
	 * that entry's label and resource icon. For example, EventsWeekViewActivity yields the day
	 * view entry, because it precedes the week view entry. If no entry matches, only a log line is
	 * written. Any exception is caught and logged, so callers never see a failure.
	 */
	public static void addDesktopShortcut(Context cContext, Class<?> oClass, Bundle cExtras, Uri cUri, String sAction) {
		Shortcuts.ShortcutItem[] oItems;
		
		Log.d(TAG, "addDesktopShortcut()(2)");
		
		try {
			oItems = Shortcuts.ShortcutItem.getAll(cContext);
			for(int x = 0, nSize = oItems.length; x < nSize; x++) {
				if(oItems[x].m_cIntent.getComponent().getClassName().equalsIgnoreCase(oClass.getName())) {
					Intent cIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
					cIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, oItems[x].m_cIntent);
					cIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, oItems[x].m_sLabel);
					cIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, oItems[x].m_cIcon);
					// This flag goes on the broadcast intent. The catalogue intent already carries
					// the same flag from getAll.
					cIntent.putExtra(Shortcuts.EXTRA_LAUNCHED_FROM_SHORTCUT, true);
					// Overrides go onto the catalogue item's intent, which was already placed in
					// the broadcast. The catalogue is rebuilt on each call, so other callers are
					// not affected.
					if(cExtras != null)
						oItems[x].m_cIntent.putExtras(cExtras);
					if(cUri != null)
						oItems[x].m_cIntent.setData(cUri);
					if(sAction != null)
						oItems[x].m_cIntent.setAction(sAction);
					cContext.sendBroadcast(cIntent);
					Log.d(TAG, "Created shortcut for class: " + oClass.getName());
					// Returns after the first match, so only one shortcut is installed even when
					// several entries target the same class.
					return;
				}
			}
			
			Log.d(TAG, "Failed to create shortcut, class not found: " + oClass.getName());
		} catch(Exception ex) {
			Log.e(TAG, "addDesktopShortcut()", ex);
		}
	}
	
	/**
	 * Installs a shortcut to the main class under the app name and the standard icon. It carries
	 * the sync extra and CLEAR_TOP, like the sync catalogue entry, but without autosyncOnLaunch.
	 */
	public static void addMainDesktopShortcut(Context cContext) {
		Intent cIntentShortcut = null;
		Intent cIntent = null;

		Log.d(TAG, "addMainDesktopShortcut()");
		
		cIntentShortcut = new Intent(Intent.ACTION_MAIN);
		cIntentShortcut.setClassName(cContext, DejaLink.class.getName());
		cIntentShortcut.putExtra(INTENTEXTRA_CLASS,DejaLink.class.getName());
		cIntentShortcut.putExtra(INTENTEXTRA_SYNC, true);
		cIntentShortcut.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		cIntentShortcut.putExtra(Shortcuts.EXTRA_LAUNCHED_FROM_SHORTCUT, true);
		cIntentShortcut.addCategory(Intent.CATEGORY_LAUNCHER);
				
		cIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		cIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, cIntentShortcut);
		cIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, cContext.getString(R.string.app_name));
		cIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(cContext, R.drawable.icon));
		cIntent.putExtra(Shortcuts.EXTRA_LAUNCHED_FROM_SHORTCUT, true);
		
		cContext.sendBroadcast(cIntent); 
	}
	
	/**
	 * Returns the activity itself. Dialogs get an activity context, while catalogue building uses
	 * the application context.
	 */
	protected Context getContext() {
		return this;
	}
	
	/**
	 * Returning false reports that no search was started, so the search key does nothing while the
	 * picker is showing.
	 */
	@Override
	public boolean onSearchRequested() {		
		return false;
	}
}
