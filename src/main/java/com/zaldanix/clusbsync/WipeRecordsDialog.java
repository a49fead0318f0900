/*
 * Shows a confirmation dialog for wiping records, either all of them or those older than a chosen
 * date, and records the choice in a WipeResults object for the caller to read after dismissal.
 * show() resets the results to "delete all" with a default cutoff one year before today. The date
 * button opens a picker and switches the choice to the date option. OK confirms the wipe only when
 * the typed text is "WIPE" in any letter case. Title, message and input may be set before the
 * views exist; they are cached in fields and applied in onCreate.
 */
package com.zaldanix.clusbsync;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Calendar;

public class WipeRecordsDialog extends Dialog 
{
    public static final String TAG = "WipeRecordsDialog";
    
    protected TextView m_textTitle = null;
    protected TextView m_textMessage = null;
    protected EditText m_editInput = null;
    protected Button m_buttonDeleteDate = null;
    
    // Field values
    protected String m_sTitle = null;
    protected String m_sMessage = null;
    protected String m_sInput = null;
    
    protected int m_iThemeID = R.style.CLTheme_White_Dialog;
    
    /**
     * Wipe is the confirmation, and All chooses between deleting everything and deleting by date.
     * Year, Month and Day hold the cutoff, with Month zero-based as in Calendar. Year 0 means no
     * date is set.
     */
    public class WipeResults
    {
        public boolean Wipe = false;
        public boolean All = false;
        public int Year = 0;
        public int Month = 0;
        public int Day = 0;
    }
    /**
     * Null until the first show(), so getResults returns null before then; each show() replaces
     * it.
     */
    protected WipeResults m_results = null;
    
    public WipeRecordsDialog(Context context) 
    {
        super(context);
    }

    public WipeRecordsDialog(Context context, int iThemeResId) 
    {
        super(context, iThemeResId);
    }

    public WipeRecordsDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) 
    {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wipe_records_dialog);
        
        m_textTitle = (TextView)findViewById(R.id.textViewTitle);
        m_textMessage = (TextView)findViewById(R.id.textViewMessage);
        m_editInput = (EditText)findViewById(R.id.editTextInput);

        m_buttonDeleteDate = (Button)findViewById(R.id.buttonDeleteDate);
        
        ((Button)findViewById(R.id.buttonOK)).setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                onOK();
            }
        });

        ((Button)findViewById(R.id.buttonCancel)).setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                onCancel();
            }
        });
        
        m_buttonDeleteDate.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                onDeleteDate();
            }
        });
        
        ((RadioButton)findViewById(R.id.radioDeleteOld)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean bChecked) 
            {
                // The date button is usable only while the date-based option is selected.
                m_buttonDeleteDate.setEnabled(bChecked);
            }
        });
        
        // Update the values with what they are currently
        if (m_sTitle != null)
            setTitle(m_sTitle);

        if (m_sMessage != null)
            setMessage(m_sMessage);

        if (m_sInput != null)
            setInput(m_sInput);
    }
    
    @Override
    public void setTitle(CharSequence s)
    {
        // Null becomes empty text, so the cached title is never null after this call.
        if (s == null)
            s = "";
        
        super.setTitle(s);
        
        if (s != null)
        {
            m_sTitle = s.toString();
            
            if (m_textTitle != null)
                m_textTitle.setText(m_sTitle);
        }
    }

    @Override
    public void setTitle(int iTextResID) 
    {
        super.setTitle(iTextResID);

        // The resolved string is cached, so the custom title view shows it even when this runs
        // before onCreate.
        if (getContext() != null)
        {
            m_sTitle = getContext().getString(iTextResID);

            if (m_textTitle != null)
                m_textTitle.setText(m_sTitle);
        }
    }

    public void setMessage(String sMessage)
    {
        m_sMessage = sMessage;
        
        if (m_textMessage != null)
            m_textMessage.setText(sMessage);
    }
    
    public void setInput(String sInput)
    {
        m_sInput = sInput;
        
        if (m_editInput != null)
            m_editInput.setText(sInput);
    }
    
    @Override
    public void show()
    {
        // The base show() creates the dialog on its first call, which runs onCreate and finds the
        // views used below. The lines below therefore have to come after this call.
        super.show();
        
        // Default the dialog to the previous year
        Calendar calendar = Calendar.getInstance();
        // Subtracting a year keeps the day and month; Calendar pins a day the earlier year lacks,
        // so February 29 becomes February 28.
        calendar.add(Calendar.YEAR, -1);
        
        // Create the initial results
        m_results = new WipeResults();

        m_results.Year = calendar.get(Calendar.YEAR);
        m_results.Month = calendar.get(Calendar.MONTH);
        m_results.Day = calendar.get(Calendar.DAY_OF_MONTH);
        
        m_buttonDeleteDate.setEnabled(false);
        ((RadioButton)findViewById(R.id.radioDeleteAll)).setChecked(true);
        
        // The confirmation text is cleared on every show, so an earlier "WIPE" cannot carry over.
        m_editInput.setText("");
        updateDateButtonText();
    }

    protected String getInput()
    {
        return(m_editInput.getText().toString());
    }

    /**
     * The comparison ignores case, so "wipe" also confirms, while any other text, including empty,
     * leaves Wipe false. All is read from the radio button either way, and the dialog is dismissed
     * even when no results exist.
     */
    public void onOK()
    {
        if (m_results != null)
        {
            if (m_editInput.getText().toString().equalsIgnoreCase("WIPE"))
                m_results.Wipe = true;
            else
                m_results.Wipe = false;
            
            m_results.All = ((RadioButton)findViewById(R.id.radioDeleteAll)).isChecked();
        }
        
        dismiss();
    }

    /**
     * Only Wipe is reset; the date and All keep their values.
     */
    public void onCancel()
    {
        if (m_results != null)
            m_results.Wipe = false;
        
        dismiss();
    }

    /**
     * Opens the picker at the stored date when one is set. The date-based radio is checked right
     * after the picker is shown, without waiting for a choice, and its change listener enables the
     * date button.
     */
    private void onDeleteDate() 
    {
        ClxDatePickerDialog cDateDialog = new ClxDatePickerDialog(getContext(), m_iThemeID);

        if ( (m_results != null) && (m_results.Year != 0) )
            cDateDialog.initialize(m_results.Year, m_results.Month, m_results.Day);

        cDateDialog.setOnDateSelectedListener(new ClxDatePickerDialog.OnDateSelectedListener() 
        {
            @Override
            public void onDateSelected(int iYear, int iMonth, int iDay) 
            {
                // A chosen date is kept only if results exist, and the button label is refreshed
                // to match.
                if (m_results != null)
                {
                    m_results.Year = iYear;
                    m_results.Month = iMonth;
                    m_results.Day = iDay;
                    updateDateButtonText();
                }
            }
        });
        
        cDateDialog.show();
        
        ((RadioButton)findViewById(R.id.radioDeleteOld)).setChecked(true);
    }

    /**
     * With no stored date, the button shows today's date. Month is applied unchanged because it is
     * already zero-based.
     */
    private void updateDateButtonText()
    {
        Calendar calendar = Calendar.getInstance();
        if ( (m_results != null) && (m_results.Year != 0) )
        {
            calendar.set(Calendar.YEAR, m_results.Year);
            calendar.set(Calendar.MONTH, m_results.Month);
            calendar.set(Calendar.DAY_OF_MONTH, m_results.Day);
        }

        String sDateText = ClxSimpleDateFormat.getMediumDateFormat(getContext()).format(calendar);
        m_buttonDeleteDate.setText(sDateText);
    }
    
    public WipeResults getResults()
    {
        return(m_results);
    }

    /**
     * Used only for the date picker opened later; the dialog itself keeps the theme given at
     * construction.
     */
    public void setThemeID(int iThemeID)
    {
        m_iThemeID = iThemeID;
    }
}
