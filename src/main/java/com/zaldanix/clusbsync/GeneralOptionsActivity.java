/*
 * Provides the general options screen. initializeView builds the setting controls and fills each
 * spinner with labels and ids, loadSettings copies stored preferences into them, and saveSettings
 * writes them back, mostly inside one database transaction. Fields keep the values seen at load
 * time (theme, use phone local time mode and home time zone) so saveSettings can compare against
 * them, and it clears themes or rebuilds internal events only when they differ. Changing the
 * language saves, reapplies the locale, rebuilds the view and reloads settings, in that order. Two
 * click-driven dialog flows also live here: deleting unused categories one prompt at a time, and
 * choosing note link types stored as a bit mask.
 */
package com.zaldanix.clusbsync;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Overrides initializeView, loadSettings and saveSettings from BaseOptionsActivity, and each
 * override calls the base version before its own work.
 */
public class GeneralOptionsActivity extends BaseOptionsActivity  
{
	/**
	 * Tag passed to Log and AlarmDatabase.logAlarm entries written by this screen.
	 */
	public String TAG = "GeneralOptionsActivity";
	
	private SettingsSpinner m_spColorScheme = null;
	private SettingsSpinner m_spLanguage    = null;
	private SettingsSpinner m_spTabletMode  = null;
	private SettingsSpinner m_spTechTips  = null;
	private SettingsSpinner m_spUsePhoneLocalTime  = null;
	private SettingsSpinner m_spSearch  = null;
	private SettingsSpinner m_spSideMenuColor = null;
	private SettingsSpinner m_spLocationPicker = null;
	private SettingsClickable m_buttonFont = null;
	private SettingsCheckBox m_checkAutocomplete = null;
	private SettingsClickable m_clickableClearAutocomplete = null;
	private SettingsCheckBox m_checkTemplatePrompt = null;
	private SettingsClickable m_clickableNoteLinks = null;
	private SettingsCheckBox m_checkUseISODates = null;
	private SettingsCheckBox m_checkUseNewInterface = null;
	private SettingsCheckBox m_checkTaskPriorityUnique = null;
	/**
	 * Theme read in loadSettings; saveSettings clears and resaves themes only when the spinner
	 * selection differs from this value.
	 */
	private int              m_iOldThemeID = 0;
	private int              m_iOldDisplay = 0;
	/**
	 * Position of the current language entry, -1 until loadSettings finds a match; while it is -1
	 * the language listener ignores every selection, including the first one made while the
	 * spinner is filled, and it stays -1 if no stored code matches any entry.
	 */
	private int              m_iSelectedLanguageIndex = -1;
	
	/**
	 * Mode read in loadSettings (default -1, the not decided entry); saveSettings compares the
	 * selection against it to decide whether events must be rebuilt.
	 */
	private long	m_lOldUsePhoneLocalTime = 0;
	private boolean m_bUsePhoneLocalTimeChanged = false; 	// True once the selection differs from the saved use phone local time value
	/**
	 * Home time zone id as loaded; saveSettings turns null into an empty string before comparing
	 * it, ignoring case, with the current id.
	 */
	private String 	m_sOldUsePhoneLocalTimeHomeTimeZone = null;
	/**
	 * Home time zone id now chosen, read from preferences or set by the time zone dialog.
	 */
	private String 	m_sUsePhoneLocalTimeHomeTimeZone = null;
	
	/**
	 * Queue of unused categories still to prompt about; index 0 is the category on screen, and
	 * null means no pass is running.
	 */
	private ArrayList<ClSqlDatabase.CategoryInfo> 			 m_arrayUnusedCategories = null;
	/**
	 * Set from the dialog checkbox; when true the answer just given is applied to every remaining
	 * category without further prompts.
	 */
	private boolean 										 m_bDeleteAllUnusedCategories = false;
	/**
	 * Created on the first prompt and reused for every later category prompt.
	 */
	private DialogYesNoWithCheckbox.OnDialogResult           m_deleteUnusedCategoryPromptCallback = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setLanguage();
	}
	
	@Override
	protected void initializeView()
	{
		super.initializeView();
		
		setContentView(R.layout.general_options);
		
        TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 33);
       
        // Setup our color scheme option
        m_spColorScheme = (SettingsSpinner) findViewById(R.id.SpinnerColorScheme);
        // The color scheme spinner is optional in the layout; when it is absent, theme loading and
        // saving are skipped as well.
        if (m_spColorScheme != null)
        {
	        // These ids are the theme values that loadSettings selects through setOption and
	        // saveSettings passes to App.saveTheme.
	        m_spColorScheme.addOption(getString(R.string.colorscheme_dark),    2131558568L);
	        m_spColorScheme.addOption(getString(R.string.colorscheme_light),   2131558570L);
        }
        
        // Unlike color scheme, the tablet mode, tech tips, search, autocomplete and location
        // picker controls are used without null checks, so the layout must contain them.
        m_spTabletMode = (SettingsSpinner) findViewById(R.id.SpinnerTabletMode);
        m_spTechTips = (SettingsSpinner) findViewById(R.id.SpinnerTechTips);
        // Ids 0 to 3 are saved under the advertisements preference and restored with default 0,
        // the Never entry.
        m_spTechTips.addOption(getString(R.string.Never),              0L);
        m_spTechTips.addOption(getString(R.string.show_occasionally),  1L);
        m_spTechTips.addOption(getString(R.string.show_often),         2L);
        m_spTechTips.addOption(getString(R.string.show_always),        3L);
        
        // Ids 0 to 2 are saved under tabletMode and restored with default 0.
        m_spTabletMode.addOption(getString(R.string.Never),                            	0L);
        m_spTabletMode.addOption(getString(R.string.tabletmode_option_horizontal_vertical),  1L);
        m_spTabletMode.addOption(getString(R.string.tabletmode_option_horizontal),      2L);
        
        m_spSearch = (SettingsSpinner) findViewById(R.id.SpinnerSearch);
        m_spSearch.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_multiline);
        // Ids are saved under searchMode; loadSettings defaults to 1, the active application only
        // entry.
        m_spSearch.addOption(getString(R.string.search_all_apps),  0L);
        m_spSearch.addOption(getString(R.string.search_only_active_application),    1L);
        
        m_checkUseISODates = (SettingsCheckBox) findViewById(R.id.CheckBoxUseISODates);
        
        m_checkUseNewInterface = (SettingsCheckBox) findViewById(R.id.CheckBoxNewInterface);
        // When App.isPlanPlus is true the whole new interface row is hidden, but a checkbox found
        // above is still loaded and saved.
        if (App.isPlanPlus(getContext()) == true && findViewById(R.id.linearLayoutNewInterface) != null)
        	findViewById(R.id.linearLayoutNewInterface).setVisibility(View.GONE);
        
        m_spUsePhoneLocalTime = (SettingsSpinner) findViewById(R.id.SpinnerUsePhoneLocalTime);
        if (m_spUsePhoneLocalTime != null)
        {
        	// Ids do not follow list order: not decided is -1, No is 1, home time zone only is 2
        	// and Yes is 0. Id 2 triggers the time zone prompt and gets the zone name appended to
        	// its label.
        	m_spUsePhoneLocalTime.addOption(getString(R.string.notdecided), getString(R.string.timezoneshift_description_undecided), -1L);
        	m_spUsePhoneLocalTime.addOption(getString(R.string.No), getString(R.string.timezoneshift_description_no), 1L);
        	m_spUsePhoneLocalTime.addOption(getString(R.string.no_home_tz_only), getString(R.string.timezoneshift_description_no_hometzonly), 2L);
	        m_spUsePhoneLocalTime.addOption(getString(R.string.Yes), getString(R.string.timezoneshift_description_yes), 0L);
	        m_spUsePhoneLocalTime.setMultiLineMode(true);
	        m_spUsePhoneLocalTime.setTheme(m_iThemeID);
	        
	        m_spUsePhoneLocalTime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
			{
				public void onItemSelected(AdapterView<?> parent, View view, int iPosition, long lRowID) 
				{
					long lID = 0;
					
					// Reads the option's own id from the item at that position, so the handler
					// receives -1, 1, 2 or 0 whatever the entry's place in the list.
					SettingsSpinner.Option option = (SettingsSpinner.Option) m_spUsePhoneLocalTime.getItemAtPosition(iPosition);
					lID = option.m_id;
					
					onUsePhoneLocalTimeItemSelected(lID);
				}

				public void onNothingSelected(AdapterView<?> parent) 
				{
				}
			});
        }
        
        m_spLanguage = (SettingsSpinner) findViewById(R.id.SpinnerLanguage);
        if (m_spLanguage != null)
        {
	        // Each Language returned becomes one entry in the returned order; loadSettings matches
	        // these entries by code and country.
	        final Language lanuageArray[] = Language.getAll(this);
	        for (Language language : lanuageArray)
	        {
		        m_spLanguage.addOption(language);
	        }
	        
	        m_spLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
			{
				public void onItemSelected(AdapterView<?> parent, View view, int iPosition, long lRowID) 
				{
					// Ignores reselecting the current entry and any selection made before
					// loadSettings has set a valid index.
					if (iPosition != m_iSelectedLanguageIndex && m_iSelectedLanguageIndex >= 0)
					{
						m_iSelectedLanguageIndex = iPosition;
						// Saves first so other edits on this screen are stored before the rebuild,
						// then applies the new locale, recreates the controls with the new
						// strings, reloads stored values into them (which also resets the index
						// and the loaded comparison values) and finally updates category language.
						saveSettings();
						setLanguage();
						initializeView();
						loadSettings();
						updateCategoryLanguage();
					}
				}

				public void onNothingSelected(AdapterView<?> parent) 
				{
				}
			});
        }
        
        m_buttonFont = (SettingsClickable) findViewById(R.id.ButtonFont);
        if (m_buttonFont != null)
        {
            m_buttonFont.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					// Font and display size are edited on their own screen; this row only shows
					// their names, set in loadSettings.
					Intent intent = new Intent(GeneralOptionsActivity.this, FontSettingsActivity.class);
					startActivity(intent);
				}
			});
        }
        
        // Optional row; no field keeps a reference to it.
        if (findViewById(R.id.ClickableClearUnusedCategories) != null)
	        findViewById(R.id.ClickableClearUnusedCategories).setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					onClearUnusedCategories();
				}
			});
        
        m_checkAutocomplete = (SettingsCheckBox) findViewById(R.id.SettingsCheckBoxAutocomplete);
        m_checkTemplatePrompt = (SettingsCheckBox) findViewById(R.id.SettingsCheckBoxTemplatePrompt);
        m_spSideMenuColor = (SettingsSpinner)findViewById(R.id.SpinnerSideMenuColor);
        if (m_spSideMenuColor != null)
        {
	        // Ids are not in list order: automatic is 0, dark is 2 and light is 1. loadSettings
	        // defaults to 0.
	        m_spSideMenuColor.addOption(getString(R.string.option_automatic),            0L);
	        m_spSideMenuColor.addOption(getString(R.string.colorscheme_dark),            2L);
	        m_spSideMenuColor.addOption(getString(R.string.colorscheme_light),           1L);
	        m_spSideMenuColor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
			{
				public void onItemSelected(AdapterView<?> parent, View view, int iPosition, long lRowID) 
				{
					// Applies the chosen color to the side menu at once, before saveSettings
					// stores it.
					SideMenuView sideMenu = findSideMenuView();
					if (sideMenu != null)
						sideMenu.setSideMenuColor((int)m_spSideMenuColor.getSelectedItemLong());
				}

				public void onNothingSelected(AdapterView<?> parent) 
				{
				}
			});
        }

        // Required in the layout, as is the note links row below.
        m_clickableClearAutocomplete = (SettingsClickable) findViewById(R.id.ClickableClearAutocomplete);
        m_clickableClearAutocomplete.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				onClearAutocomplete();
			}
		});
        
        m_spLocationPicker = (SettingsSpinner)findViewById(R.id.SpinnerLocationPicker);
        // Ids 0 for always and 1 for manual are saved under locationPicker, default 0.
        m_spLocationPicker.addOption(getString(R.string.option_always),              0L);
        m_spLocationPicker.addOption(getString(R.string.option_manual),              1L);
        
        m_clickableNoteLinks = (SettingsClickable)findViewById(R.id.ClickableNoteLinks);
        m_clickableNoteLinks.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				onNoteLinks();
			}
		});

        // Plan Plus Options
        m_checkTaskPriorityUnique = (SettingsCheckBox)findViewById(R.id.SettingsCheckBoxTaskPriorityUnique);
	}
	
	@Override
	protected void saveSettings()
	{
		super.saveSettings();
		// Without a database nothing here is saved, though the base class save above has already
		// run.
		if (App.DB == null)
			return;
		
		if (m_spColorScheme != null)
		{
			int iColorScheme = (int)m_spColorScheme.getSelectedItemLong();
			
			// Themes are cleared and the scheme stored for all keys only when the choice differs
			// from the loaded theme; an unchanged choice leaves stored themes untouched.
			if (iColorScheme != m_iOldThemeID)
			{
				App.clearThemes(getContext());
				App.saveTheme(getContext(), App.THEME_KEY_ALL, iColorScheme);
			}
		}
		
		// Preference writes up to endTransaction are grouped in one database transaction; the
		// theme save above and the event rebuild below fall outside it.
		App.DB.beginTransaction();

        App.setPrefLong("tabletMode", m_spTabletMode.getSelectedItemLong());
        DejaLink.isTabletMode(this, true);
        
        //----- Save our language setting
        if (m_spLanguage != null)
        {
	        Language language = (Language)m_spLanguage.getSelectedItemObject();
	        if (language != null)
	        {
	        	// Code and country are stored separately so loadSettings can match them back to a
	        	// spinner entry.
	        	App.setPrefStr("languageCode", language.m_sLanguageCode);
	        	App.setPrefStr("languageCountry", language.m_sLanguageCountry);
	        }
        }
        
        App.setPrefLong("advertisements", m_spTechTips.getSelectedItemLong());
        
        if (m_spUsePhoneLocalTime != null)
	        App.setPrefLong(getContext(), "usePhoneLocalTime", m_spUsePhoneLocalTime.getSelectedItemLong());
        
        App.setPrefLong(getContext(), "searchMode", m_spSearch.getSelectedItemLong());
        
        //----- Save our auto complete checkbox
        App.setPrefLong(getContext(), "autoComplete", m_checkAutocomplete.isChecked() ? 1 : 0);
        
        if (m_spSideMenuColor != null)
	        App.setPrefLong(getContext(), "sideMenuColor", m_spSideMenuColor.getSelectedItemLong());
	        
        if (m_checkTemplatePrompt != null)
	        App.setPrefLong(getContext(), "templatePrompt", m_checkTemplatePrompt.isChecked() ? 1 : 0);
	        
        App.setPrefLong(getContext(), "locationPicker", m_spLocationPicker.getSelectedItemLong());
        
        // Stores the note link bit mask held by the row, or 7 when it holds no Integer.
        App.setPrefLong(getContext(), "noteLinks", getNoteLinks());
        
        // Saved even when the use phone local time spinner is missing
        App.setPrefStr(getContext(), "usePhoneLocalTimeHomeTimezone", m_sUsePhoneLocalTimeHomeTimeZone);
        
        if (m_checkUseISODates != null)
        {
        	App.setPrefLong("useISODates", m_checkUseISODates.isChecked() ? 1 : 0);
        	// Also sets the static flag on ClxSimpleDateFormat so date formatting follows the
        	// choice without a reload.
        	ClxSimpleDateFormat.m_bUseISODate = m_checkUseISODates.isChecked();
        }

        if (m_checkUseNewInterface != null)
        {
        	App.setPrefLong(getContext(), "newInterface", !m_checkUseNewInterface.isChecked() ? 0 : 1);
        	
        	// Compares App.useNewInterface before and after the call with true, and adjusts
        	// calendar color preferences only when that result changed.
        	boolean bOldBold = App.useNewInterface(getContext());
        	App.useNewInterface(getContext(), true);
        	if (bOldBold != App.useNewInterface(getContext()))
				fixNewInterfaceColors();
        }

        if (m_checkTaskPriorityUnique != null)
        	App.setPrefBool(getContext(), "planPlusForceTaskPriorityUnique", m_checkTaskPriorityUnique.isChecked());
        
        App.DB.endTransaction();
        
        //----- Did they change the Use Phone Local Time option? They will need to rebuild internal events
        if (m_spUsePhoneLocalTime != null)
        {
	        // Nulls become empty strings so a missing zone and an empty one compare equal and
	        // equalsIgnoreCase is never called on null.
	        if (m_sOldUsePhoneLocalTimeHomeTimeZone == null)
	        	m_sOldUsePhoneLocalTimeHomeTimeZone = "";
	        
	        if (m_sUsePhoneLocalTimeHomeTimeZone == null)
	        	m_sUsePhoneLocalTimeHomeTimeZone = "";

	        // Rebuilds when either the mode or the zone differs from the loaded values, for
	        // example loaded mode 1 with 2 selected, or mode 2 kept while the zone changed from
	        // one id to another.
	        if (m_lOldUsePhoneLocalTime != m_spUsePhoneLocalTime.getSelectedItemLong() ||
	        	m_sOldUsePhoneLocalTimeHomeTimeZone.equalsIgnoreCase(m_sUsePhoneLocalTimeHomeTimeZone) == false)
	        {
	        	AlarmDatabase.logAlarm(TAG, "Rebuilding internal events due to use phone local time setting changing");
	        	App.usePhoneLocalTime(true);
	        	App.DB.cleanFakeEvents();
	        	App.DB.updateEventLocalTimes();
	        	App.DB.rebuildInternalEvents(this);
	        }
        }
        
        App.DB.checkCommitPrefs(true);
        
        WidgetTodaySmall.updateWidgets(getContext());
        
        checkAndLaunchSpeechRecognition();
        
        App.Colors.initializeColors(getContext());
	}
	
	@Override
	protected void loadSettings()
	{
		super.loadSettings();
		if (App.DB == null)
			return;
		
		if (m_spColorScheme != null)
		{
			// Kept in m_iOldThemeID so saveSettings can tell whether the scheme changed.
			m_iOldThemeID = App.loadTheme(getContext(), App.THEME_KEY_ALL);
			m_spColorScheme.setOption(m_iOldThemeID);
		}
		
		// The display size is only used for the font row description below.
		int iDisplaySize = DejaLink.loadDisplaySize(DejaLink.DISPLAYSIZE_KEY_ALL);
		
		DejaLink.isTabletMode(this);
		long lTabletMode = App.getPrefLong("tabletMode", 0L);
		m_spTabletMode.setOption(lTabletMode);

        //----- Load our language setting
        if (m_spLanguage != null)
        {
	        // Falls back to the device locale when no language has been stored.
	        String sLanguageCodePref = App.getPrefStr("languageCode", Locale.getDefault().getLanguage());
	        String sLanguageCountryPref = App.getPrefStr("languageCountry", Locale.getDefault().getCountry());
	        
	        boolean bCountryMatch = false;
	        int iCodeMatchIndex = -1;
	        int iCount = m_spLanguage.getCount();
	        
	        // Picks the first entry matching both code and country, otherwise the first entry
	        // matching the code alone; comparisons ignore case and two null countries count as a
	        // match. For example, stored en with GB over entries en/US and en/GB selects en/GB,
	        // while en with AU selects en/US.
	        for (int iIndex = 0; iIndex < iCount; iIndex++)
	        {
	        	Language language = (Language)m_spLanguage.getItemObject(iIndex); 
	        	if (language.m_sLanguageCode.equalsIgnoreCase(sLanguageCodePref) == true)
	        	{
	        		if (iCodeMatchIndex < 0)
	        			iCodeMatchIndex = iIndex;
	        		
	        		if ((sLanguageCountryPref == null && language.m_sLanguageCountry == null) || 
	        			(sLanguageCountryPref != null && language.m_sLanguageCountry != null &&
        				 sLanguageCountryPref.equalsIgnoreCase(language.m_sLanguageCountry) == true))
	        		{
	        			bCountryMatch = true;
        				m_iSelectedLanguageIndex = iIndex;
        				m_spLanguage.setSelection(iIndex);
        				break;
	        		}
	        	}
	        }
	        // With no code match at all, the spinner keeps its position and
	        // m_iSelectedLanguageIndex keeps its previous value.
	        if (bCountryMatch == false && iCodeMatchIndex >= 0)
	        {
	        	m_iSelectedLanguageIndex = iCodeMatchIndex;
	        	m_spLanguage.setSelection(iCodeMatchIndex);
	        }
        }
        
        m_spTechTips.setOption(App.getPrefLong("advertisements", 0L));
        
        if (m_spUsePhoneLocalTime != null)
        {
	        // Default -1 selects the not decided entry when nothing is stored.
	        m_lOldUsePhoneLocalTime = App.getPrefLong(getContext(), "usePhoneLocalTime", -1L);
	        m_spUsePhoneLocalTime.setOption(m_lOldUsePhoneLocalTime);
        }
        
        // We will always use this regardless of if the spinner exists
        m_sUsePhoneLocalTimeHomeTimeZone = App.getPrefStr(getContext(), "usePhoneLocalTimeHomeTimezone");
        // Both copies start equal, so a save that leaves the zone alone does not trigger a rebuild
        // on its account.
        m_sOldUsePhoneLocalTimeHomeTimeZone = m_sUsePhoneLocalTimeHomeTimeZone;
        
        // Runs after the zone is read so the home time zone only label can include it.
        updateUsePhoneLocalTimeSpinnerNames();
        
        m_spSearch.setOption(App.getPrefLong("searchMode", 1L));
        
        //----- Show the current font and display size
        long lFontID = App.getPrefLong("font", 5L);
        // The system font name is the fallback for ids the switch does not list, such as 1; ids 5
        // and 6 share one name, and 5 is the default when nothing is stored.
        String sName = getString(R.string.font_system);
        
        switch ((int)lFontID)
        {
        	case 2:		sName = getString(R.string.font_monospace); break;
        	case 3:		sName = getString(R.string.font_serif); break;
	        case 4:		sName = getString(R.string.font_sansserif); break;
        	case 5:
        	case 6:
        		sName = getString(R.string.font_dejaoffice); break;
        	case 7:
        		sName = getString(R.string.font_open_sans); break;
        }
  
		String sDisplaySize = DisplaySize.getDisplaySizeName(getContext(), iDisplaySize);
        
		// The row reads as the font name, a comma and the display size name, for example the serif
		// name for font id 3 followed by the size name.
		if (m_buttonFont != null)
			m_buttonFont.setDescription(sName + ", " + sDisplaySize);
        
        // Autocomplete and template prompt default to checked (1) when unset; any stored value
        // other than 1 shows unchecked.
        m_checkAutocomplete.setChecked(App.getPrefLong("autoComplete", 1) == 1 ? true : false);
        
        if (m_spSideMenuColor != null)
	        m_spSideMenuColor.setOption(App.getPrefLong("sideMenuColor", 0L));
        
        if (m_checkTemplatePrompt != null)
	        m_checkTemplatePrompt.setChecked(App.getPrefLong("templatePrompt", 1) == 1 ? true : false);
        
		m_spLocationPicker.setOption(App.getPrefLong("locationPicker", 0L));
		
        if (m_checkUseISODates != null)
        	m_checkUseISODates.setChecked(App.getPrefLong("useISODates", 0) == 1 ? true : false);
        
        if (m_checkUseNewInterface != null)
        	m_checkUseNewInterface.setChecked(App.getPrefLong("newInterface") == 1 ? true : false);
        
        // Default 7 enables URL, email and phone numbers, the same value getNoteLinks falls back
        // to.
        setNoteLinks((int)App.getPrefLong("noteLinks", 7)); 
        
        if (m_checkTaskPriorityUnique != null)
        	m_checkTaskPriorityUnique.setChecked(App.getPrefBool("planPlusForceTaskPriorityUnique"));
	}
	
	@Override
	protected void onShake()
	{
		super.onShake();
		// Shows a short toast after the base shake handling.
		Toast.makeText(this, getString(R.string.shake_detected), Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Loads the unused categories and either reports that there are none or starts the
	 * per-category prompts; the delete-all flag is reset so a checkbox choice from an earlier pass
	 * does not carry over.
	 */
	protected void onClearUnusedCategories()
	{
		Log.d(TAG, "onClearUnusedCategories()");
		m_bDeleteAllUnusedCategories = false;
		m_arrayUnusedCategories = App.DB.getUnusedCategories();
		
		// An empty list is treated as null, so one check covers both cases.
		if (m_arrayUnusedCategories != null && m_arrayUnusedCategories.size() == 0)
			m_arrayUnusedCategories = null;
		if (m_arrayUnusedCategories == null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setTitle(R.string.app_name);
			builder.setMessage(R.string.no_unused_categories);
			builder.setPositiveButton(R.string.ok, null);
			builder.show();
		}
		else
		{
			clearUnusedCategoryPrompt();
		}
	}
	
	/**
	 * Shows a prompt for the head of the queue and is called again from each dialog result, moving
	 * through the queue until it is empty and set back to null.
	 */
	protected void clearUnusedCategoryPrompt()
	{
		if (m_deleteUnusedCategoryPromptCallback == null)
		{
			m_deleteUnusedCategoryPromptCallback = new DialogYesNoWithCheckbox.OnDialogResult()
			{
				public void onResult(int iButtonType, boolean bAllChecked)
				{
					// Each result handles the category at index 0, the one just shown, then
					// removes it from the queue.
					ClSqlDatabase.CategoryInfo categoryInfo = null;
					if (m_arrayUnusedCategories != null)
						categoryInfo = m_arrayUnusedCategories.get(0);
					
					m_bDeleteAllUnusedCategories = bAllChecked;
					
					// Button type 0 confirms the delete
					if (iButtonType == 0)
					{
						Log.d(TAG, "Deleting category: " + categoryInfo.m_sName);
						App.DB.deleteCategory(categoryInfo.m_lID);
					}
					
					if (m_arrayUnusedCategories != null)
						m_arrayUnusedCategories.remove(0);
					
					// With the checkbox ticked the same answer covers the rest: with three queued,
					// Yes and the box ticked deletes the shown one above and the other two in this
					// loop, while any other button just empties the queue.
					if (m_bDeleteAllUnusedCategories == true)
					{
						Log.d(TAG, "Applying action to all categories");
						while (m_arrayUnusedCategories != null && m_arrayUnusedCategories.size() > 0)
						{
							categoryInfo = m_arrayUnusedCategories.get(0); 
							m_arrayUnusedCategories.remove(0);
							
							if (iButtonType == 0)
							{
								Log.d(TAG, "Deleting category: " + categoryInfo.m_sName);
								App.DB.deleteCategory(categoryInfo.m_lID);
							}
						}
					}
					
					// Re-enters the prompt step, which shows the next category or ends the pass
					// when nothing is left.
					clearUnusedCategoryPrompt();
				}
			};
		}
		
		if (m_arrayUnusedCategories != null && m_arrayUnusedCategories.size() > 0)
		{
			// Show the prompt for the next category through the handler
			m_handler.post(new Runnable()
			{
				public void run()
				{
					ClSqlDatabase.CategoryInfo categoryInfo = m_arrayUnusedCategories.get(0);
					// Inserts the category name into the confirm_delete_item text through
					// Utility.getString.
					String sMessage = Utility.getString(getContext().getString(R.string.confirm_delete_item), categoryInfo.m_sName); 
					showPromptYesNoWithCheckbox(sMessage, m_deleteUnusedCategoryPromptCallback);
				}
			});
		}
		else
		{
			// Marks the pass finished; the callback object is kept for later passes.
			m_arrayUnusedCategories = null;
		}
	}
	
	/**
	 * Deletes every autocomplete entry when a database exists, then shows the confirmation dialog
	 * in either case.
	 */
	protected void onClearAutocomplete()
	{
		Log.d(TAG, "onClearAutocomplete()");
		if (App.DB != null)
			App.DB.deleteAllAutocompletes();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getDialogContext());
	    builder.setTitle(R.string.app_name);
	    builder.setMessage(com.zaldanix.clusbsync.R.string.autocompletes_cleared);
	    builder.setPositiveButton(R.string.ok, null);
	    builder.show();		
	}
	
	/**
	 * Turns the bit mask into a comma separated list of labels in bit order (1 URL, 2 email, 4
	 * phone numbers, 8 map), shows None when no bit is set and stores the raw mask on the row for
	 * getNoteLinks. For example 5 lists the URL and phone number labels, and 0 shows None.
	 */
	protected void setNoteLinks(int iValue)
	{
		ArrayList<String>arrayValues = new ArrayList<String>();
		
		if ((iValue & 1) != 0)
			arrayValues.add(getString(R.string.label_contact_url));
		
		if ((iValue & 2) != 0)
			arrayValues.add(getString(R.string.label_contact_email));
		
		if ((iValue & 4) != 0)
			arrayValues.add(getString(R.string.label_contact_phonenumbers));
		
		// Bit 8 is shown here, but onNoteLinks offers only the first three bits, so confirming
		// that dialog drops it.
		if ((iValue & 8) != 0)
			arrayValues.add(getString(R.string.map));
		
		String sValue = "";
		int iCount = arrayValues.size();
		for (int iIndex = 0; iIndex < iCount; iIndex++)
		{
			if (iIndex > 0)
				sValue += ", ";
			
			sValue += arrayValues.get(iIndex);
		}
		
		if (sValue.length() == 0)
			sValue = getString(R.string.None);
		
		m_clickableNoteLinks.setDescription(sValue);
		m_clickableNoteLinks.setValue(iValue);
	}

	/**
	 * Returns the mask stored by setNoteLinks, or 7 when the row is missing or holds no Integer.
	 */
	protected int getNoteLinks()
	{
		if (m_clickableNoteLinks != null)
		{
			Object value = m_clickableNoteLinks.getValue();
			if (value != null)
			{
				if (value instanceof Integer)
				{
					return (Integer)value;
				}
			}
		}

		// Web, email and phone numbers
		return 7;
	}

    /**
     * Builds one checkable option per bit whose id equals the bit value, pre-checks the bits set
     * in the current mask, and on confirm ORs the ids of the chosen options into a new mask;
     * choosing email and phone numbers gives 2 | 4 = 6. Cancel leaves the mask as it was.
     */
    protected void onNoteLinks()
    {
		ArrayList<GenericOptionList.GenericOption>arrayOptions = new ArrayList<GenericOptionList.GenericOption>();
		
		int iSetting = getNoteLinks();
		
		arrayOptions.add(new GenericOptionList.GenericOption(1L, getString(R.string.label_contact_url)));
		arrayOptions.add(new GenericOptionList.GenericOption(2L, getString(R.string.label_contact_email)));
		arrayOptions.add(new GenericOptionList.GenericOption(4L, getString(R.string.label_contact_phonenumbers)));
		
		arrayOptions.get(0).m_bChecked = (iSetting & 1) != 0 ? true : false;
		arrayOptions.get(1).m_bChecked = (iSetting & 2) != 0 ? true : false;
		arrayOptions.get(2).m_bChecked = (iSetting & 4) != 0 ? true : false;
		
		BaseActivity.SelectionDlgCallback callback = new BaseActivity.SelectionDlgCallback()
		{
			public void onResult(ArrayList<Object> arraySelectedItems, boolean[] checkedState, int iRequestCode)
			{
				int iValue = 0;
				
				// The cast relies on the selected items being the GenericOption objects passed in,
				// so each m_lID is a single bit.
				for (GenericOptionList.GenericOption option : (ArrayList<GenericOptionList.GenericOption>)(ArrayList)arraySelectedItems)
					iValue |= option.m_lID;
				
				setNoteLinks(iValue);
			}
			
			public void onCancel()
			{	
			}
		};
		
		showGenericSelection(arrayOptions, null, true, callback);
    }
    
    /**
     * Called by the spinner listener with the chosen option id. Once any id other than the loaded
     * one is seen the changed flag stays set, so the initial selection of a stored 2 during
     * loading opens no dialog unless wasClicked reports a click.
     */
    protected void onUsePhoneLocalTimeItemSelected(long lNewItemID)
    {
		if (m_spUsePhoneLocalTime == null)
			return;
		
		if (m_lOldUsePhoneLocalTime != lNewItemID)
			m_bUsePhoneLocalTimeChanged = true;
		
		// Prompt for the home time zone when the home time zone only option is picked
		if (lNewItemID == 2L && 
			(m_bUsePhoneLocalTimeChanged || m_spUsePhoneLocalTime.wasClicked() == true))
		{
			showTimeZoneSelectionDialog(m_sUsePhoneLocalTimeHomeTimeZone, new BaseActivity.TimeZoneSelectionDialogCallback()
			{
				public void onSelected(TimeZone timezone)
				{
					// A null result falls back to the device's default zone, so this callback
					// always stores a zone id.
					if (timezone == null)
						timezone = TimeZone.getDefault();
					
					m_sUsePhoneLocalTimeHomeTimeZone = timezone.getID();
					
					// Refreshes the spinner label so the new zone name appears.
					updateUsePhoneLocalTimeSpinnerNames();
				}
			});
		}
    }
    
    /**
     * Appends the home zone's display name to the home time zone only entry through
     * m_sNameOverride, then notifies the spinner to redraw; with no zone stored the override is
     * left as it was. TimeZone.getTimeZone returns GMT for an id it does not know, so that name
     * would be shown.
     */
    protected void updateUsePhoneLocalTimeSpinnerNames()
    {
		if (m_spUsePhoneLocalTime == null)
			return;
    	
        int iCount = m_spUsePhoneLocalTime.getCount();
        for (int iIndex = 0; iIndex < iCount; iIndex++)
        {
            SettingsSpinner.Option option = (SettingsSpinner.Option) m_spUsePhoneLocalTime.getItemAtPosition(iIndex); 
            if (option == null)
            	continue;
            
            if (option.m_id == 2L)
            {
	            if (m_sUsePhoneLocalTimeHomeTimeZone != null && m_sUsePhoneLocalTimeHomeTimeZone.length() > 0)
	            {
		            TimeZone tz = TimeZone.getTimeZone(m_sUsePhoneLocalTimeHomeTimeZone);
		            if (tz != null)
		            	option.m_sNameOverride = option.m_sName + " " + tz.getDisplayName();
	            }
            }
        }
        
        m_spUsePhoneLocalTime.notifyDataSetChanged();
    }
    
    // Switches the calendar color choice between 0 and 3 to match the interface setting
    private void fixNewInterfaceColors()
    {
    	// Only the values 0 and 3 are swapped in each preference: light 0 with the new interface
    	// becomes 3, light 3 without it becomes 0, and a stored 1 stays 1 either way.
    	boolean bNewInterface = App.useNewInterface(getContext());
    	
    	long lCalendarColorsLight = App.getPrefLong(getContext(), "calendarColorsLight");
    	if (lCalendarColorsLight == 0L && bNewInterface)
    		App.setPrefLong(getContext(), "calendarColorsLight", 3L);
    	else if (lCalendarColorsLight == 3L && bNewInterface == false)
    		App.setPrefLong(getContext(), "calendarColorsLight", 0L);
    	
    	long lCalendarColorsDark = App.getPrefLong(getContext(), "calendarColorsDark");
    	if (lCalendarColorsDark == 0L && bNewInterface)
    		App.setPrefLong(getContext(), "calendarColorsDark", 3L);
    	else if (lCalendarColorsDark == 3L && bNewInterface == false)
    		App.setPrefLong(getContext(), "calendarColorsDark", 0L);
    }    
}
