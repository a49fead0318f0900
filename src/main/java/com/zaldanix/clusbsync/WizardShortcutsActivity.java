/*
 * Lets the user toggle up to ten app screens and turns the chosen ones into desktop shortcuts.
 * Each button's on or off state is kept in m_mapIdsChecked by button id, and a matching check-mark
 * image shows that state. onNext() maps the checked ids to activity class names and joins them
 * with ";". In standalone mode, createShortcuts() builds the shortcuts at once and the activity
 * closes. Otherwise the joined string goes to the next wizard step under EXTRA_SHORTCUTS, along
 * with the incoming extras.
 */
package com.zaldanix.clusbsync;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import java.util.ArrayList;
import java.util.HashMap;

public class WizardShortcutsActivity extends BaseWizardActivity
{
    public final static String TAG = "WizardShortutsActivity";
    public final static String EXTRA_SHORTCUTS =  "extraDJOShortcuts";
    public final static String EXTRA_IS_STANDALONE =  "extraStandalone";
    /**
     * Maps a button id to whether it is toggled on; setupButton() seeds each entry as false.
     */
    protected HashMap<Integer, Boolean> m_mapIdsChecked = new HashMap<Integer, Boolean>();
    
    /**
     * Comes from EXTRA_IS_STANDALONE; when true, Skip is hidden, Next reads as done, and onNext()
     * creates shortcuts without going on to further wizard steps.
     */
    protected boolean m_bIsStandalone = false;
    
    @Override
    protected void initializeView()
    {
        super.initializeView();
        
        this.requestWindowFeature(Window.FEATURE_NO_TITLE); //no title bar (must be before call to setContentView)
        
        // setup the layout
        setContentView(R.layout.wizard_shortcuts);
        
        m_bIsStandalone = getIntent().getBooleanExtra(EXTRA_IS_STANDALONE, false);
        
        if(m_bIsStandalone)
        {
            ((Button)findViewById(R.id.ButtonSkip)).setVisibility(View.GONE);
            ((Button)findViewById(R.id.ButtonNext)).setText(R.string.wizard_done);
            ((Button)findViewById(R.id.ButtonNext)).setBackgroundDrawable(getResources().getDrawable(android.R.drawable.btn_default));
        }
        
        // A button missing from the layout comes back null; setupButton() returns early, so its id
        // never enters the map.
        setupButton((Button)findViewById(R.id.ButtonContacts), R.id.ImageViewContactsCheck);
        setupButton((Button)findViewById(R.id.ButtonCalendar), R.id.ImageViewCalendarCheck);
        setupButton((Button)findViewById(R.id.ButtonTasks), R.id.ImageViewTasksCheck);
        setupButton((Button)findViewById(R.id.ButtonNotes), R.id.ImageViewMemosCheck);
        setupButton((Button)findViewById(R.id.ButtonToday), R.id.ImageViewTodayCheck);
        setupButton((Button)findViewById(R.id.ButtonExpense), R.id.ImageViewExpenseCheck);
        setupButton((Button)findViewById(R.id.ButtonJournal), R.id.ImageViewJournalCheck);
        setupButton((Button)findViewById(R.id.ButtonAlarm), R.id.ImageViewAlarmCheck);
        setupButton((Button)findViewById(R.id.ButtonSync), R.id.ImageViewSyncCheck);
        setupButton((Button)findViewById(R.id.ButtonTemplate), R.id.ImageViewTemplateCheck);
        
        initializeWizardViews();
    }

    @Override
    protected void onNext() 
    {
        super.onNext();

        ArrayList<String> items = new ArrayList<String>();
        
        // The containsKey check avoids unboxing a null Boolean for a button that was never set up.
        if(m_mapIdsChecked.containsKey(R.id.ButtonContacts) && m_mapIdsChecked.get(R.id.ButtonContacts))
            items.add(ContactsListActivity.class.getName());
        
        if(m_mapIdsChecked.containsKey(R.id.ButtonCalendar) && m_mapIdsChecked.get(R.id.ButtonCalendar))
            items.add(EventsListActivity.class.getName());
        
        if(m_mapIdsChecked.containsKey(R.id.ButtonTasks) && m_mapIdsChecked.get(R.id.ButtonTasks))
            items.add(TasksListActivity.class.getName());
        
        if(m_mapIdsChecked.containsKey(R.id.ButtonNotes) && m_mapIdsChecked.get(R.id.ButtonNotes))
            items.add(MemosListActivity.class.getName());
        
        if(m_mapIdsChecked.containsKey(R.id.ButtonToday) && m_mapIdsChecked.get(R.id.ButtonToday))
            items.add(TodayListActivity.class.getName());
        
        if(m_mapIdsChecked.containsKey(R.id.ButtonExpense) && m_mapIdsChecked.get(R.id.ButtonExpense))
            items.add(ExpensesListActivity.class.getName());
        
        if(m_mapIdsChecked.containsKey(R.id.ButtonJournal) && m_mapIdsChecked.get(R.id.ButtonJournal))
            items.add(HistoryListActivity.class.getName());
        
        if(m_mapIdsChecked.containsKey(R.id.ButtonAlarm) && m_mapIdsChecked.get(R.id.ButtonAlarm))
            items.add(AlarmAppListActivity.class.getName());
        
        if(m_mapIdsChecked.containsKey(R.id.ButtonSync) && m_mapIdsChecked.get(R.id.ButtonSync))
            items.add(DejaLink.class.getName());
        
        if(m_mapIdsChecked.containsKey(R.id.ButtonTemplate) && m_mapIdsChecked.get(R.id.ButtonTemplate))
            items.add(TemplateListActivity.class.getName());
        
        // The list is joined with ";"; for two items A and B, the first pass sets "" + A and the
        // second adds ";B", giving "A;B". With no items, sExtra stays null.
        String sExtra = null;
        int nCount = items.size();
        for(int nPos = 0; nPos < nCount; nPos++)
        {
            if(nPos > 0)
                sExtra += ";";
            else
                sExtra = "";
            sExtra += items.get(nPos);
        }
        
        // In standalone mode the shortcuts are created right away and the screen closes.
        if(m_bIsStandalone)
        {
            createShortcuts(this, sExtra);
            finish();
        }
        else
        {
            Intent i = null;
            if(DejaLink.isDeviceTabletSized(this))
                i = new Intent(this, WizardTabletModeActivity.class);
            else
                i = new Intent(this, WizardFinishActivity.class);
            
            i.putExtra(EXTRA_SHORTCUTS, sExtra);

            if(getIntent().getExtras() != null)
                i.putExtras(getIntent().getExtras());

            this.startActivity(i);
        }
        
    }

    /**
     * Resize the images on a button to our std 40x40
     * @param button Button to resize
     */
    protected void resizeButtonImage(Button button)
    {
        // Index 0 of getCompoundDrawables() is the left drawable, the only one resized.
        Drawable drawable = button.getCompoundDrawables()[0];
        if(drawable != null && (drawable instanceof BitmapDrawable))
        {
            Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
            bitmap = Utility.resizeBitmap(bitmap, 40, 40);
            BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
            // setCompoundDrawables uses the drawable's own bounds, so without this the new bitmap
            // would not be sized to 40x40.
            bitmapDrawable.setBounds(new Rect(0, 0, 40, 40));
            // Passing null for top, right and bottom removes any drawables the button had in those
            // slots.
            button.setCompoundDrawables(bitmapDrawable, null, null, null);
        }
    }
    
    /**
     * Setup the click handlers for a button
     * @param button button to be setup
     * @param iImageIdCheckMark id of the checkmark for the button
     */
    protected void setupButton(final Button button, final int iImageIdCheckMark)
    {
        if(button == null)
            return;
        
        resizeButtonImage(button);
        
        // Click handler to show or hide the check mark
        m_mapIdsChecked.put(button.getId(), false);
        findViewById(iImageIdCheckMark).setVisibility(View.INVISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The state is looked up by the clicked view's id, so this is the same entry that
                // setupButton() seeded.
                Boolean checked = m_mapIdsChecked.get(view.getId());
                if(checked != null && checked == true)
                {
                    m_mapIdsChecked.put(view.getId(), false);
                    findViewById(iImageIdCheckMark).setVisibility(View.INVISIBLE);
                }
                else
                {
                    m_mapIdsChecked.put(view.getId(), true);
                    findViewById(iImageIdCheckMark).setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public static void createShortcuts(Context context, String sExtra)
    {
        // A null or empty string creates nothing, which is what a run with no checked buttons
        // passes in.
        if(sExtra != null && sExtra.length() > 0)
        {
            String[] shortcuts = sExtra.split(";");
            int nCount = shortcuts.length;
            for(int nPos = 0; nPos < nCount; nPos++)
            {
                try
                {
                    // Each entry must be a full class name, as written by onNext(); a name that
                    // fails to load, or a failing addDesktopShortcut call, is skipped and the loop
                    // goes on to the next entry.
                    Class cls = Class.forName(shortcuts[nPos]);
                    Shortcuts.addDesktopShortcut(context, cls);
                }
                catch(Exception ex) { /* do nothing */ }
            }
        }        
    }
}
