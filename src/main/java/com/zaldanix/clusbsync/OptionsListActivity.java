/*
 * Builds the list of settings screens shown by this activity and opens the one the user taps.
 * onCreate runs loadOptionList before initializeView, because loadOptionList fills m_cOptionList
 * and creates the adapter that initializeView then binds to the ListView; in the other order the
 * list would be bound to a null adapter. The inner adapter reads the activity's list directly, and
 * which entries appear depends on the PlanPlus edition, native sync support, SDK level, a granted
 * permission and an installed accessibility component. A tapped entry starts its activity class;
 * an entry without a class shows an about dialog with the package version. Language changes
 * rebuild the list, and display size changes restyle the rows.
 */
package com.zaldanix.clusbsync;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * This class handles the options interface
 *
 */
public class OptionsListActivity extends BaseActivity {
	private final static String TAG = "OptionsListActivity";
	
	private ListView m_cListOptions = null;
	/**
	 * Backing list for the adapter, cleared and refilled in place by loadOptionList; the adapter
	 * indexes it directly for its count, items and rows.
	 */
	private ArrayList<OptionInfo> m_cOptionList = new ArrayList<OptionInfo>();
	/**
	 * Replaced by a new instance on each loadOptionList call, which is why onChangeLanguage binds
	 * it to the list view again.
	 */
	private OptionInfoAdapter m_cOptionsAdapter = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		  
		// Requested before initializeView calls setContentView, since a window feature has to be
		// set before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Must come before initializeView, which passes m_cOptionsAdapter to the list view; the
		// adapter stays null until this call creates it.
		loadOptionList();
		initializeView();
		fixThemeBackground();
	}
	
	@Override
	protected void initializeView() {
		super.initializeView();
		
		setContentView(R.layout.options_list);
		TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), null, TitleBarHelper.APPLICATION_OPTIONS);

		m_cListOptions = (ListView)findViewById(R.id.ListViewOptions);
		m_cListOptions.setAdapter(m_cOptionsAdapter);
		m_cListOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> listview, View view, int position, long id) {
            	// The adapter's getItem returns the m_cOptionList entry at the same index, so the
            	// clicked position maps straight to its entry.
            	OptionInfo cOptionInfo = (OptionInfo)m_cOptionsAdapter.getItem(position);
            	
            	// Start the options class if there is one
            	// Otherwise show the about dialog
            	if(cOptionInfo.m_cClass != null) {
            		Intent intent = new Intent(OptionsListActivity.this, cOptionInfo.m_cClass);
            		startActivity(intent);
            	} else {
	        		AlertDialog.Builder dlg = new AlertDialog.Builder(OptionsListActivity.this);
	        		PackageManager pm = getContext().getPackageManager();
	        		PackageInfo pi = null;
	    			
	        		try {
	    				// Flags of 0 request only the basic package info, which is enough to read
	    				// versionName.
	    				pi = pm.getPackageInfo(getPackageName(), 0);
	    			} catch (Exception e) {}
	    			
	        		String sMessage = getString(R.string.app_name) + " " + pi.versionName + "\n\n";
	        		sMessage += getString(R.string.copyright_android);
	        		
	        		dlg.setTitle(R.string.about);
	        		dlg.setMessage(sMessage);
	        		// The empty handler adds no action of its own; pressing OK just closes the
	        		// dialog.
	        		dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog, int which) {
	        			}
	        		});
	        		dlg.show();
            	}
            }
        });
		
		setupListItemContextMenu(m_cListOptions);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Stores this class name under the "lastScreen" preference each time the screen returns to
		// the foreground.
		App.setPrefStr("lastScreen", OptionsListActivity.class.getName());
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.optionslist, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		
		int itemId = item.getItemId();
		// The base handler runs first, then the id goes to onMenuItem, and true is returned for
		// every item so the event always counts as handled.
		onMenuItem(itemId);
		return true;
	}
	
	@Override
	protected void onChangeDisplaySize(int iDisplaySizeID) {
		int iOldSize;
		
		// Read before the base call so that the comparison below uses the size that was in effect
		// before this change.
		iOldSize = m_iDisplaySizeID;
		
		super.onChangeDisplaySize(iDisplaySizeID);

		// Only update the adapter when the display size changes
		if(iOldSize != iDisplaySizeID) {
			// The new style only reaches the rows when the list redraws, which
			// notifyDataSetChanged triggers.
			m_cOptionsAdapter.setStyle(getStyle());
			m_cOptionsAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	protected void onOptions() {
		super.onOptions();
		
		// If no context menu was assigned to the list then show the one for this activity
		if(m_arrayAlternateContextItems == null) {
			// Falls back to this activity's own context menu, anchored on the main layout, when
			// the list has no alternate items.
			openContextMenu(findViewById(R.id.LinearLayoutMain));
		}
	}
	
	/**
	 * Clears and refills the options in display order, pairing each label with an icon and the
	 * activity to open; the "_newinterface" icon is used whenever App.useNewInterface is true. In
	 * PlanPlus the tasks, expense, journal, DejaVoice, category and private-record entries are
	 * left out, and sync opens PlanPlusSyncSettingsActivity unless native sync is supported. A new
	 * adapter with the current style is created at the end.
	 */
	protected void loadOptionList()
	{
		boolean bNewInterface = App.useNewInterface(getContext());
				
		m_cOptionList.clear();
		m_cOptionList.add(new OptionInfo(getString(R.string.general_settings),       
				                         bNewInterface ? R.drawable.settings_general_newinterface : R.drawable.settings_general, 
				                         GeneralOptionsActivity.class));
		
		m_cOptionList.add(new OptionInfo(getString(R.string.contact_options), 
				                         bNewInterface ? R.drawable.settings_contacts_newinterface : R.drawable.settings_contacts,
				                         ContactsOptionsActivity.class));
		
		m_cOptionList.add(new OptionInfo(getString(R.string.calendar_options), 
				                         bNewInterface ? R.drawable.settings_calendar_newinterface : R.drawable.settings_calendar, 
				                         EventsOptionsActivity.class));
		
		if(!App.isPlanPlus(getContext()))
		{
			m_cOptionList.add(new OptionInfo(getString(R.string.task_options), 
                    		             bNewInterface ? R.drawable.settings_tasks_newinterface : R.drawable.settings_tasks, 
                    		             TasksOptionsActivity.class));
		}		
			
		m_cOptionList.add(new OptionInfo(getString(R.string.memo_options), 
				                         bNewInterface ? R.drawable.settings_notepad_newinterface : R.drawable.settings_notepad, 
				                         MemosOptionsActivity.class));
			
		if(!App.isPlanPlus(getContext()))
		{
			m_cOptionList.add(new OptionInfo(getString(R.string.expense_options), 
		                             		 bNewInterface ? R.drawable.settings_expense_newinterface : R.drawable.settings_expense, 
		                             		 ExpenseOptionsActivity.class));
		}
		
		m_cOptionList.add(new OptionInfo(getString(R.string.today_options), 
                                         bNewInterface ? R.drawable.settings_today_newinterface : R.drawable.settings_today, 
                                         TodayOptionsActivity.class));
		
		if(!App.isPlanPlus(getContext()))
		{
			m_cOptionList.add(new OptionInfo(getString(R.string.journal_options),
                    						 bNewInterface ? R.drawable.settings_journal_newinterface : R.drawable.settings_journal, 
                    						 JournalOptionsActivity.class));
		}
		
		// The DejaVoice entry needs all four conditions at once: SDK 14 or higher, RECORD_AUDIO
		// granted, the accessibility component installed, and not PlanPlus.
		if(App.GetSdkVersion() >= 14) {
			if(isPermissionEnabled(android.Manifest.permission.RECORD_AUDIO))
			{
				if(DejaVoiceOptionsActivity.isDejaOfficeAccessibilityInstalled(getContext()))
				{
					if(!App.isPlanPlus(getContext()))
					{
						m_cOptionList.add(new OptionInfo(getString(R.string.dejavoice_settings), 
									                 	 		                 R.drawable.settings_dejavoice, 
									                 	 		                 DejaVoiceOptionsActivity.class));
					}
				}
			}
		}
		
		if(!App.isPlanPlus(getContext()))
		{
			m_cOptionList.add(new OptionInfo(getString(R.string.category_options), 
                    						 bNewInterface ? R.drawable.settings_category_newinterface : R.drawable.settings_category, 
                    						 CategoryOptionsActivity.class));
		}
		
		m_cOptionList.add(new OptionInfo(getString(R.string.djo_alarms), 
                						 bNewInterface ? R.drawable.settings_alarms_newinterface : R.drawable.settings_alarms, 
                						 AlarmOptionsActivity.class));
		
		// Sync settings are only shown when native sync is supported, or for PlanPlus
		if(App.isNativeSyncSupported()) {
			m_cOptionList.add(new OptionInfo(getString(R.string.sync_settings), 
	                						 !bNewInterface ? R.drawable.settings_sync : R.drawable.settings_sync_newinterface, 
	                						 SyncSettingsActivity.class));
		} else if(App.isPlanPlus(getContext())) {
			m_cOptionList.add(new OptionInfo(getString(R.string.sync_settings), 
					 !bNewInterface ? R.drawable.settings_sync : R.drawable.settings_sync_newinterface, 
							 PlanPlusSyncSettingsActivity.class));
		}
		
		if (!App.isPlanPlus(getContext()))
		{
			m_cOptionList.add(new OptionInfo(getString(R.string.settings_private_records),
					 	bNewInterface ? R.drawable.settings_private_newinterface : R.drawable.settings_private,
						PrivateOptionsActivity.class));
		}
		
		// Logging reuses the general settings icons, with the same new-interface mapping as the
		// entries above.
		m_cOptionList.add(new OptionInfo(getString(R.string.logging_settings),
    			                         !bNewInterface ? R.drawable.settings_general : R.drawable.settings_general_newinterface, 
    			                         LoggingSettingsActivity.class));

		m_cOptionList.add(new OptionInfo(getString(R.string.about),                    
				                         R.drawable.settings_about, 
				                         AboutActivity.class));		
        // Built after the list is filled; the adapter has no copy of its own and reads
        // m_cOptionList on every getCount and getView.
        m_cOptionsAdapter = new OptionInfoAdapter(this, getStyle());
	}
	
	protected void onChangeLanguage()
	{
		// Skipped until initializeView has created both objects. Reloading gives the labels in the
		// new language, and setAdapter is needed because loadOptionList replaced the adapter.
		if(m_cListOptions != null && m_cOptionsAdapter != null)
		{
			loadOptionList();
			m_cListOptions.setAdapter(m_cOptionsAdapter);
		}
	}
	
	@Override
	protected int getStyle() {
		// PlanPlus uses the base activity's style; every other edition gets the fixed
		// DelightfulTheme.
		if (App.isPlanPlus(getContext()))
			return super.getStyle();
		else
		{
			return R.style.DelightfulTheme;
		}
	}
	
	/**
	 * Turns each m_cOptionList entry into an option_item row, with its label drawn in the text
	 * appearance held in m_iStyle.
	 */
	public class OptionInfoAdapter extends BaseAdapter {
		int m_iStyle = 0;
		
		/**
		 * Constructor
		 */
		public OptionInfoAdapter(Context context, int iStyle) {
			m_cContext = context;
			setStyle(iStyle);
		}
		
		@Override
		public int getCount() {
			return m_cOptionList.size();
		}
		
		@Override
		public Object getItem(int iPosition) {
			return m_cOptionList.get(iPosition);
		}
		
		@Override
		public long getItemId(int iPosition) {
			// The position doubles as the id, since entries have no other key.
			return iPosition;
		}
		
		@Override
		public View getView(int iPosition, View convertView, ViewGroup parent) {
			View v = convertView;
			OptionInfo cOptionInfo = m_cOptionList.get(iPosition);
			
			// Reuses a recycled row when one is offered and inflates only otherwise; the child
			// views are looked up again on each call.
			if (v == null) {
				v = View.inflate(m_cContext, R.layout.option_item, null);
			}
			
			TextView  textViewName = (TextView)v.findViewById(R.id.TextViewName);
			ImageView imageViewIcon = (ImageView)v.findViewById(R.id.ImageViewIcon);
			
			textViewName.setText(cOptionInfo.m_sName);
			// Applied on every bind, so a style changed through setStyle shows up on the next
			// redraw.
			textViewName.setTextAppearance(m_cContext, m_iStyle);
			updateFont(textViewName);

			// Rows are only given an icon when the layout contains the image view.
			if(imageViewIcon != null) {
				imageViewIcon.setImageDrawable(m_cContext.getResources().getDrawable(cOptionInfo.m_iImageID));
				imageViewIcon.setBackgroundColor(Color.TRANSPARENT);
			}
			
			return v;
		}
		
		public void setStyle(int iStyle) {
			m_iStyle = iStyle;
		}
		
		private Context m_cContext;
	}
	
	/**
	 * Holds the label, the drawable resource id and the activity class to start for one row; a
	 * null class makes a tap show the about dialog.
	 */
	private static class OptionInfo {
		public OptionInfo(String sName, int iImageID, Class<?> classOptions) {
			m_sName = sName;
			m_cClass = classOptions;
			m_iImageID = iImageID;
		}
		
		public String m_sName;
		public Class<?> m_cClass;
		public int m_iImageID;
	}
}
