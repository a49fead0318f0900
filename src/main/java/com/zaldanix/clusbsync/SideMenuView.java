/*
 * Builds an in-app navigation menu as a vertical layout. On construction it reads the stored
 * side-menu colour preference, inflates the side menu layout and adds one row per feature. The row
 * for the hosting activity is greyed and gets no click handling. Taps on other rows go first to an
 * optional registered listener. Only when that listener is absent or returns false does the view
 * open the database, start the matching screen itself and hide the menu. Long taps follow the same
 * listener-first rule and open insert screens for new records, and refresh and setSideMenuColor
 * rebuild the rows from a single background flag.
 */
package com.zaldanix.clusbsync;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SideMenuView extends LinearLayout {
	public static final String TAG = "SideMenuView";
	
	/**
	 * Entry IDs are stored as each row's tag and passed to the listener and to the built-in
	 * handlers. ENTRY_NONE matches no row, so while it is current every row stays clickable.
	 */
	public static final int ENTRY_NONE 			= 0;
	public static final int ENTRY_HOME			= 1;
	public static final int ENTRY_CONTACTS 		= 2;
	public static final int ENTRY_CALENDAR 		= 3;
	public static final int ENTRY_TASKS 		= 4;
	public static final int ENTRY_MEMOS 		= 5;
	public static final int ENTRY_TODAY 		= 6;
	public static final int ENTRY_EXPENSE 		= 7;
	public static final int ENTRY_JOURNAL 		= 8;
	public static final int ENTRY_OPTIONS 		= 9;
	public static final int ENTRY_CATEGORIES 	= 10;
	public static final int ENTRY_ALARMS		= 11;
	public static final int ENTRY_SEARCH		= 12;
	public static final int ENTRY_SYNC			= 13;
	public static final int ENTRY_TEMPLATES		= 14;
	public static final int ENTRY_EXIT          = 15;
	
	/**
	 * Optional; while null, every click and long click falls through to the built-in handlers.
	 */
	private SideMenuClickedListener m_cSideMenuClickedListener = null;
	
	/**
	 * Set by initializeCurrentEntry from the host activity's class; the row with this ID is greyed
	 * and gets no listeners.
	 */
	private int m_iCurrentEntry = ENTRY_NONE;
	/**
	 * Drives the background, text and separator colours in createViews and addMenuEntry; it is
	 * changed only by updateSideMenuColor.
	 */
	private boolean m_bWhiteBackground = false;
	
	/**
	 * Return true from either method to consume the event and skip the built-in navigation or
	 * insert action; return false to let it run.
	 */
	public interface SideMenuClickedListener {
		public boolean onEntryClicked(int iEntry);
		public boolean onEntryLongClicked(int iEntry);
	}

	/**
	 * Every constructor ends in initialize, which reads preferences and builds the rows; the
	 * attribute set is passed along but not read there.
	 */
	public SideMenuView(Context context) {
		super(context);
		initialize(null);
	}

	public SideMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(attrs);
	}

	public SideMenuView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(attrs);
	}
	
	/**
	 * Drops all children, including the inflated side menu layout, before re-inflating; without
	 * removeAllViews each call would append a second full menu.
	 */
	public void refresh() {
		removeAllViews();
		createViews();
	}
	
	public void setSideMenuColor(int iSideMenuColor) {
		// Holds the flag value from before the update so a change can be detected; the rows are
		// rebuilt only when the background actually flips. For example, a white background with
		// value 2 gives false and triggers refresh, while value 1 leaves it true and does nothing.
		boolean bBlackBackground = m_bWhiteBackground;
		
		updateSideMenuColor(iSideMenuColor);
		
		// If the background changed then update the views to reflect that
		if(bBlackBackground != m_bWhiteBackground) {
			refresh();
		}
	}
	
	/**
	 * Maps the stored setting to the background flag: 1 forces white, 2 forces not white, and any
	 * other value follows the theme, with the theme rule inverted between interfaces. Example:
	 * value 0 with the new interface and CLTheme_White gives true; with the old interface the same
	 * theme gives false, while CLTheme_Black gives true.
	 */
	private void updateSideMenuColor(int iSideMenuColor) {
		switch(iSideMenuColor) {
		case 2:
			m_bWhiteBackground = false;
			break;

		case 1:
			m_bWhiteBackground = true;
			break;
			
		default:
			if(App.useNewInterface(getContext())) {
				// If not the black theme then white background
				m_bWhiteBackground = (getThemeID() == R.style.CLTheme_Black ? false : true);
			} else {
				m_bWhiteBackground = (getThemeID() == R.style.CLTheme_Black ? true: false);
			}
			break;
		}
	}
	
	private void initialize(AttributeSet attrs) {
		// In the layout editor nothing is inflated, so the menu stays empty there.
		if(isInEditMode()) return;
		
		// The preference is read as a long and narrowed to int; the default 0 applies when it has
		// never been stored and takes the theme-based branch.
		updateSideMenuColor((int)App.getPrefLong(getContext(), "sideMenuColor", 0));
		
		createViews();
	}
	
	private void createViews() {
		View view = null;
		
		// Inflating with this view as root attaches the layout and returns this view, so the
		// lookups below search the whole menu.
		view = View.inflate(getContext(), R.layout.side_menu, this);
		
		LinearLayout linearLayoutSideMenuRoot = (LinearLayout)view.findViewById(R.id.linearLayoutSideMenuRoot);
		if(!m_bWhiteBackground) {
			linearLayoutSideMenuRoot.setBackgroundColor(getContext().getResources().getColor(R.color.black));
		} else {
			linearLayoutSideMenuRoot.setBackgroundColor(getContext().getResources().getColor(R.color.white));
		}
		
		LinearLayout linearLayoutEntries = (LinearLayout)view.findViewById(R.id.linearLayoutEntries);
		
		// The current entry must be known before rows are added, because addMenuEntry decides per
		// row whether to attach listeners.
		initializeCurrentEntry();
		
		// Read once so every row uses the same icon set. Rows appear in the order added here,
		// which is not the numeric order of the entry IDs; Search, for instance, comes second.
		boolean bNewInterface = App.useNewInterface(getContext());
		addMenuEntry(linearLayoutEntries, getContext().getString(R.string.home), bNewInterface ? R.drawable.icon_newinterface : R.drawable.icon, ENTRY_HOME);
		addMenuEntry(linearLayoutEntries, getContext().getString(R.string.Search), R.drawable.menu_search, ENTRY_SEARCH);
		addMenuEntry(linearLayoutEntries, getContext().getString(R.string.Contacts), bNewInterface ? R.drawable.main_contacts_newinterface : R.drawable.main_contacts, ENTRY_CONTACTS);
		addMenuEntry(linearLayoutEntries, getContext().getString(R.string.calendar), bNewInterface ? R.drawable.main_calendar_newinterface : R.drawable.main_calendar, ENTRY_CALENDAR);
		addMenuEntry(linearLayoutEntries, getContext().getString(R.string.Tasks), bNewInterface ? R.drawable.main_tasks_newinterface : R.drawable.main_tasks, ENTRY_TASKS);
		addMenuEntry(linearLayoutEntries, getContext().getString(R.string.Memos), bNewInterface ? R.drawable.main_notepad_newinterface : R.drawable.main_notepad, ENTRY_MEMOS);
		addMenuEntry(linearLayoutEntries, getContext().getString(R.string.app_name_Today), bNewInterface ? R.drawable.main_today_newinterface : R.drawable.main_today, ENTRY_TODAY);
		addMenuEntry(linearLayoutEntries, getContext().getString(R.string.app_name_alarms), bNewInterface ? R.drawable.main_alarms_newinterface : R.drawable.main_alarms, ENTRY_ALARMS);
		addMenuEntry(linearLayoutEntries, getContext().getString(R.string.app_name_Expense), bNewInterface ? R.drawable.main_expense_newinterface : R.drawable.main_expense, ENTRY_EXPENSE);
		addMenuEntry(linearLayoutEntries, getContext().getString(R.string.app_name_Journal), bNewInterface ? R.drawable.main_journal_newinterface : R.drawable.main_journal, ENTRY_JOURNAL);
		addMenuEntry(linearLayoutEntries, getContext().getString(R.string.options), bNewInterface ? R.drawable.main_settings_newinterface : R.drawable.main_settings, ENTRY_OPTIONS);
		addMenuEntry(linearLayoutEntries, getContext().getString(R.string.categories), bNewInterface ? R.drawable.main_categories_newinterface : R.drawable.main_categories, ENTRY_CATEGORIES);
		addMenuEntry(linearLayoutEntries, getContext().getString(R.string.app_name_templates), bNewInterface ? R.drawable.main_templates_newinterface : R.drawable.main_templates, ENTRY_TEMPLATES);
		addMenuEntry(linearLayoutEntries, getContext().getString(R.string.Sync), bNewInterface ? R.drawable.main_sync_newinterface : R.drawable.main_sync, ENTRY_SYNC);
		addMenuEntry(linearLayoutEntries, getContext().getString(R.string.exit), bNewInterface ? R.drawable.main_exit_newinterface : R.drawable.main_exit, ENTRY_EXIT);
	}
	
	private void initializeCurrentEntry() {
		// Only an activity context can be matched; otherwise the current entry keeps its value,
		// which is ENTRY_NONE on the first build. The first matching instanceof wins, and several
		// screens of one feature map to the same row; for example, any options sub-screen marks
		// the Options row.
		if(getContext() instanceof Activity) {
			Activity activity = (Activity)getContext();
			
			if(activity instanceof DejaLink)						m_iCurrentEntry = ENTRY_HOME;
			else if(activity instanceof ContactsListActivity)		m_iCurrentEntry = ENTRY_CONTACTS;
			else if(activity instanceof ContactViewActivity)		m_iCurrentEntry = ENTRY_CONTACTS;
			else if(activity instanceof ContactEditActivity)		m_iCurrentEntry = ENTRY_CONTACTS;
			else if(activity instanceof EventsListActivity)			m_iCurrentEntry = ENTRY_CALENDAR;
			else if(activity instanceof EventsWeekViewActivity)		m_iCurrentEntry = ENTRY_CALENDAR;
			else if(activity instanceof EventsWeekGridViewActivity)	m_iCurrentEntry = ENTRY_CALENDAR;
			else if(activity instanceof EventsMonthViewActivity)	m_iCurrentEntry = ENTRY_CALENDAR;
			else if(activity instanceof EventsYearActivity)			m_iCurrentEntry = ENTRY_CALENDAR;
			else if(activity instanceof TasksListActivity)			m_iCurrentEntry = ENTRY_TASKS;
			else if(activity instanceof TaskViewActivity)			m_iCurrentEntry = ENTRY_TASKS;
			else if(activity instanceof TaskActivity)				m_iCurrentEntry = ENTRY_TASKS;
			else if(activity instanceof MemosListActivity)			m_iCurrentEntry = ENTRY_MEMOS;
			else if(activity instanceof MemoViewActivity)			m_iCurrentEntry = ENTRY_MEMOS;
			else if(activity instanceof MemoActivity)				m_iCurrentEntry = ENTRY_MEMOS;
			else if(activity instanceof TodayListActivity)			m_iCurrentEntry = ENTRY_TODAY;
			else if(activity instanceof ExpensesListActivity)		m_iCurrentEntry = ENTRY_EXPENSE;
			else if(activity instanceof ExpenseViewActivity)		m_iCurrentEntry = ENTRY_EXPENSE;
			else if(activity instanceof ExpenseActivity)			m_iCurrentEntry = ENTRY_EXPENSE;
			else if(activity instanceof HistoryListActivity)		m_iCurrentEntry = ENTRY_JOURNAL;
			else if(activity instanceof HistoryViewActivity)		m_iCurrentEntry = ENTRY_JOURNAL;
			else if(activity instanceof HistoryEditActivity)		m_iCurrentEntry = ENTRY_JOURNAL;
			else if(activity instanceof OptionsListActivity)		m_iCurrentEntry = ENTRY_OPTIONS;
			else if(activity instanceof FontSettingsActivity)		m_iCurrentEntry = ENTRY_OPTIONS;
			else if(activity instanceof DisplaySizeActivity)		m_iCurrentEntry = ENTRY_OPTIONS;
			else if(activity instanceof UserFieldsActivity)			m_iCurrentEntry = ENTRY_OPTIONS;
			else if(activity instanceof EventsOptionsActivity)		m_iCurrentEntry = ENTRY_OPTIONS;
			else if(activity instanceof TasksOptionsActivity)		m_iCurrentEntry = ENTRY_OPTIONS;
			else if(activity instanceof MemosOptionsActivity)		m_iCurrentEntry = ENTRY_OPTIONS;
			else if(activity instanceof ExpenseOptionsActivity)		m_iCurrentEntry = ENTRY_OPTIONS;
			else if(activity instanceof ContactsOptionsActivity)	m_iCurrentEntry = ENTRY_OPTIONS;
			else if(activity instanceof ExpenseCurrencyList)		m_iCurrentEntry = ENTRY_OPTIONS;
			else if(activity instanceof ExpenseMethodList)			m_iCurrentEntry = ENTRY_OPTIONS;
			else if(activity instanceof ExpenseTypeList)			m_iCurrentEntry = ENTRY_OPTIONS;
			else if(activity instanceof TodayOptionsActivity)		m_iCurrentEntry = ENTRY_OPTIONS;
			else if(activity instanceof JournalOptionsActivity)		m_iCurrentEntry = ENTRY_OPTIONS;
			else if(activity instanceof CategoryOptionsActivity)	m_iCurrentEntry = ENTRY_OPTIONS;
			else if(activity instanceof AlarmOptionsActivity)		m_iCurrentEntry = ENTRY_OPTIONS;
			else if(activity instanceof SyncSettingsActivity)		m_iCurrentEntry = ENTRY_OPTIONS;
			else if(activity instanceof WirelessSettingsActivity)	m_iCurrentEntry = ENTRY_OPTIONS;
			else if(activity instanceof WifiSettingsActivity)		m_iCurrentEntry = ENTRY_OPTIONS;
			else if(activity instanceof PrivateOptionsActivity)		m_iCurrentEntry = ENTRY_OPTIONS;
			else if(activity instanceof LoggingSettingsActivity)	m_iCurrentEntry = ENTRY_OPTIONS;
			else if(activity instanceof AboutActivity)				m_iCurrentEntry = ENTRY_OPTIONS;
			else if(activity instanceof CategoryListActivity)		m_iCurrentEntry = ENTRY_CATEGORIES;
			else if(activity instanceof CategoryEditActivity)		m_iCurrentEntry = ENTRY_CATEGORIES;
			else if(activity instanceof AlarmAppListActivity)		m_iCurrentEntry = ENTRY_ALARMS;
			else if(activity instanceof SearchableActivity)			m_iCurrentEntry = ENTRY_SEARCH;
			else if(activity instanceof TemplateListActivity)		m_iCurrentEntry = ENTRY_TEMPLATES;
		}
	}
	
	/**
	 * Adds one row for a menu entry to the entries container and wires its click handling unless
	 * it is the current entry.
	 */
	private void addMenuEntry(LinearLayout linearLayoutEntries, String strName, int iIconResourceID, int iEntryID) {
		View entry = null;
		ImageView imageViewIcon = null;
		TextView textViewName = null;
		View viewSeperatorSideMenuItem = null;
		
		// Inflating with the container as root returns the container, not the new row, so the row
		// is fetched as the last child just added.
		View.inflate(getContext(), R.layout.side_menu_entry, linearLayoutEntries);
		entry = linearLayoutEntries.getChildAt(linearLayoutEntries.getChildCount() - 1);
		
		imageViewIcon = (ImageView)entry.findViewById(R.id.imageViewIcon);
		textViewName = (TextView)entry.findViewById(R.id.textViewName);
		viewSeperatorSideMenuItem = entry.findViewById(R.id.viewSeperatorSideMenuItem);
		
		imageViewIcon.setImageResource(iIconResourceID);
		textViewName.setText(strName);
		BaseActivity.updateFont(textViewName);

		// Only the black background recolours the text and separator to white; on a white
		// background the layout's own colours are kept.
		if(!m_bWhiteBackground) {
			textViewName.setTextColor(getContext().getResources().getColor(R.color.white));
			viewSeperatorSideMenuItem.setBackgroundColor(getContext().getResources().getColor(R.color.white));
		}

		// The ID is boxed to an Integer tag and read back in the listeners, so the anonymous
		// listeners do not need to capture it.
		entry.setTag(iEntryID);
		
		// The current screen's row gets no listeners and a grey background, so tapping it does
		// nothing.
		if(iEntryID != m_iCurrentEntry) {
			entry.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					int iEntry = (Integer)view.getTag();
					
					// The listener sees the click first; the built-in navigation runs only when
					// there is no listener or it returns false.
					if(m_cSideMenuClickedListener == null || m_cSideMenuClickedListener.onEntryClicked(iEntry) == false) {
						onSideMenuItemClicked(iEntry);
					}
				}
			});
			
			entry.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					int iEntry = (Integer)view.getTag();
					boolean bReturn = true;
					
					// The built-in long-click result is used only when the listener does not
					// consume the event; otherwise true is returned.
					if(m_cSideMenuClickedListener == null || m_cSideMenuClickedListener.onEntryLongClicked(iEntry) == false) {
						bReturn = onSideMenuItemLongClicked(iEntry);
					}
					
					return bReturn;
				}
			});
		} else {
			entry.setBackgroundColor(Color.GRAY);
		}
	}
	
	/**
	 * Shows the scroll view from the inflated layout. open, close and isOpen all look it up by ID
	 * on each call, so createViews must have run first.
	 */
	public void open() {
		View scrollViewSideMenu = null;
		
		scrollViewSideMenu = findViewById(R.id.scrollViewSideMenu);
		scrollViewSideMenu.setVisibility(View.VISIBLE);
	}
	
	public void close() {
		View scrollViewSideMenu = null;
		
		scrollViewSideMenu = findViewById(R.id.scrollViewSideMenu);
		scrollViewSideMenu.setVisibility(View.GONE);
	}
	
	/**
	 * Open means exactly VISIBLE; both GONE and INVISIBLE count as closed.
	 */
	public boolean isOpen() {
		View scrollViewSideMenu = null;
		
		scrollViewSideMenu = findViewById(R.id.scrollViewSideMenu);
		return (scrollViewSideMenu.getVisibility() == View.VISIBLE);
	}
	
	/**
	 * Does nothing, and leaves the menu open, when the database cannot be opened. Otherwise it
	 * acts on the entry and then closes the menu for every ID, including IDs with no case.
	 */
	private void onSideMenuItemClicked(int iEntryID) {
		Context context = getContext();
		
		if(App.openDatabase(context)) {
			switch(iEntryID) {
			case ENTRY_HOME:
				context.startActivity(new Intent(context, DejaLink.class));
				
				// Home finishes the current activity after starting the home screen, so the host
				// does not stay beneath it.
				if(context instanceof Activity) ((Activity)context).finish();
				break;
				
			case ENTRY_CONTACTS:
				context.startActivity(ContactsListActivity.getLaunchIntent(getContext()));
				break;
				
			case ENTRY_CALENDAR:
				// The calendar screen is chosen by DejaLink.getEventActivityIntent rather than by
				// a fixed class.
				context.startActivity(DejaLink.getEventActivityIntent(context));
				break;
				
			case ENTRY_TASKS:
				context.startActivity(TasksListActivity.getLaunchIntent(getContext()));
				break;
				
			case ENTRY_MEMOS:
				context.startActivity(MemosListActivity.getLaunchIntent(getContext()));
				break;
				
			case ENTRY_TODAY:
				context.startActivity(TodayListActivity.getLaunchIntent(getContext()));
				break;
				
			case ENTRY_EXPENSE:
				context.startActivity(ExpensesListActivity.getLaunchIntent(getContext()));
				break;
				
			case ENTRY_JOURNAL:
				context.startActivity(HistoryListActivity.getLaunchIntent(getContext()));
				break;
				
			case ENTRY_OPTIONS:
				context.startActivity(new Intent(context, OptionsListActivity.class));
				break;
				
			case ENTRY_CATEGORIES:
				context.startActivity(new Intent(context, CategoryListActivity.class));
				break;
				
			case ENTRY_ALARMS:
				context.startActivity(new Intent(context, AlarmAppListActivity.class));
				break;

			case ENTRY_TEMPLATES:
				context.startActivity(new Intent(context, TemplateListActivity.class));
				break;
				
			case ENTRY_SEARCH:
				// Search is handled in place by the host, and only when the host is a
				// BaseActivity; no activity is started.
				if(context instanceof BaseActivity) ((BaseActivity)context).onShowSearch();
				break;
				
			case ENTRY_SYNC:
				// Sync starts the home activity with the autosyncOnLaunch extra set to true. The
				// current activity is finished unless it is already DejaLink.
				Intent intent = new Intent(context, DejaLink.class);
				intent.putExtra("autosyncOnLaunch", true);
				context.startActivity(intent);

				if(!(context instanceof DejaLink) && (context instanceof Activity)) {
					((Activity)context).finish();
				}
				break;
				
			case ENTRY_EXIT:
			    // A BaseActivity handles exit through its own onExit; any other activity is simply
			    // finished, and a non-activity context does nothing.
			    if(getContext() instanceof BaseActivity) {
			        ((BaseActivity)getContext()).onExit();
			    } else if(getContext() instanceof Activity) {
			        ((Activity)getContext()).finish();
			    }
		        break;
			}
			
			close();
		}
	}
	
	/**
	 * Returns false, leaving the long press unconsumed, only when the database cannot be opened.
	 * Otherwise it returns true even for entries without a case, such as Home or Search, which
	 * then do nothing. Each case opens the feature's edit screen with ACTION_INSERT to create a
	 * new record, and the menu is not closed.
	 */
	private boolean onSideMenuItemLongClicked(int iEntryID) {
		Context context = getContext();
		
		if(!App.openDatabase(context)) {
			return false;
		}
		
		switch(iEntryID) {
		case ENTRY_CONTACTS:
			{
				Intent intent = new Intent(context, ContactEditActivity.class);
				intent.setAction(Intent.ACTION_INSERT);
				context.startActivity(intent);
			}
			break;
			
		case ENTRY_CALENDAR:
			{
				Intent intent = new Intent(context, EventActivity.class);
				intent.setAction(Intent.ACTION_INSERT);
				context.startActivity(intent);
			}
			break;
			
		case ENTRY_TASKS:
			{
				Intent intent = new Intent(context, TaskActivity.class);
				intent.setAction(Intent.ACTION_INSERT);
				context.startActivity(intent);
			}
			break;
			
		case ENTRY_MEMOS:
			{
				Intent intent = new Intent(context, MemoActivity.class);
				intent.setAction(Intent.ACTION_INSERT);
				context.startActivity(intent);
			}
			break;
			
		case ENTRY_EXPENSE:
			{
				Intent intent = new Intent(context, ExpenseActivity.class);
				intent.setAction(Intent.ACTION_INSERT);
				context.startActivity(intent);
			}
			break;
			
		case ENTRY_JOURNAL:
			{
				Intent intent = new Intent(context, HistoryEditActivity.class);
				intent.setAction(Intent.ACTION_INSERT);
				context.startActivity(intent);
			}
			break;
			
		case ENTRY_CATEGORIES:
			{
				Intent intent = new Intent(context, CategoryEditActivity.class);
				intent.setAction(Intent.ACTION_INSERT);
				context.startActivity(intent);
			}
			break;
		}
		
		return true;
	}
	
	/**
	 * Falls back to CLTheme_White when the context is not a BaseActivity. With the new interface
	 * and the default setting, that fallback yields a white background in updateSideMenuColor.
	 */
	private int getThemeID() {
		int iReturn = R.style.CLTheme_White;
		Context context = getContext();
		
		if(context instanceof BaseActivity) iReturn = ((BaseActivity)context).m_iThemeID; 
		
		return iReturn;
	}
	
	private boolean isWhiteBackground() {
		return (getThemeID() == R.style.CLTheme_Black);
	}
	
	private boolean isBlackBackground() {
		return !isWhiteBackground();
	}
	
	/**
	 * Passing null removes the listener and restores built-in handling for every row. The field is
	 * read at click time, so a new listener also applies to rows already built.
	 */
	public void setOnSideMenuClickedListener(SideMenuClickedListener cSideMenuClickedListener) {
		m_cSideMenuClickedListener = cSideMenuClickedListener;
	}
}
