/*
 * Prompts for a password and, in change mode, for a second entry that must match, then reports the
 * result through public fields once the dialog closes. onStart clears the fields and flags on
 * every show. OK dismisses only when verifyMinLength passes, and onStop, which runs as the dialog
 * closes, copies the text into m_sPassword or leaves it null when the dialog was cancelled or the
 * two entries differ. Cancel paths set m_bCanceled before dismissing so that onStop discards the
 * input. setSnoozeListener can show snooze and dismiss controls, and the spinner selection sets
 * the duration that getSnoozeTime returns.
 */
package com.zaldanix.clusbsync;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Dialog that prompts for a password, with optional snooze alarm controls
 */
public class PasswordDialog extends Dialog {
	public static final String TAG = "PasswordDialog";
    protected Context m_cContext;
	protected boolean m_bChangePrompt;
    /**
     * A value of 0 or less turns off the length check; callers set it through setMinLength.
     */
    protected int m_iMinLength = 0;
    
    protected EditText m_editPassword = null;
    protected EditText m_editPasswordVerify = null;
    protected TextView m_textPassword = null;
    protected TextView m_textPasswordVerify = null;
    protected Button m_buttonOK = null;
    protected Button m_buttonCancel = null;
    protected CheckBox m_checkShowPassword = null;
    protected Spinner m_spinnerSnooze = null;
    
    /**
     * Null after a cancel or a mismatch in change mode; otherwise the text entered.
     */
    public String m_sPassword = null;
    /**
     * Becomes false only when the two entries differ in change mode, and is reset to true on each
     * onStart.
     */
    public boolean m_bVerifyResult = true;
    public boolean m_bCanceled = false;
    protected boolean m_bSnoozed = false;
    protected boolean m_bShowSnooze = false;
    /**
     * Taken from the selected spinner item's id, or set directly through setSnoozeTime.
     */
    protected long m_lSnoozeMilliseconds = 0;
    
	public PasswordDialog(Context context, boolean bChangePrompt) {
		super(context);
		m_cContext = context;
		m_bChangePrompt = bChangePrompt;
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.set_password_dialog);

      m_editPassword = (EditText)findViewById(R.id.EditTextPassword);
      m_editPasswordVerify = (EditText)findViewById(R.id.EditTextReenterPassword);
      m_textPassword = (TextView)findViewById(R.id.TextViewPassword);
      m_textPasswordVerify = (TextView)findViewById(R.id.TextViewReenterPassword);
      m_buttonOK = (Button)findViewById(R.id.ButtonOK);
      m_buttonCancel = (Button)findViewById(R.id.ButtonCancel);
      m_checkShowPassword = (CheckBox)findViewById(R.id.checkBoxShowPassword);
      m_spinnerSnooze = (Spinner)findViewById(R.id.SpinnerSnoozeTime);
      
      m_buttonOK.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
        	  // Stays open when the input is too short so the user can correct it; dismissing
        	  // leads to onStop, which reads the fields.
        	  if(verifyMinLength())
        		  dismiss();
          }
      });
        
      m_buttonCancel.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
        	  // Set before dismiss so that onStop, which runs as the dialog closes, treats this as
        	  // a cancel and clears m_sPassword.
        	  m_bCanceled = true;
              dismiss();
          }
      });
      
      m_checkShowPassword.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton cButton, boolean bIsChecked) {
        	  updatePasswordInputType();
          }
      });

      // In landscape the root is laid out horizontally, the snooze and dismiss buttons are
      // stacked, and each is stretched to full width.
      if(App.isLandscape(getContext())) {
    	  ((LinearLayout)findViewById(R.id.LinearLayoutRoot)).setOrientation(LinearLayout.HORIZONTAL);
    	  ((LinearLayout)findViewById(R.id.LinearLayoutSnoozeDismiss)).setOrientation(LinearLayout.VERTICAL);
    	  
    	  View view = findViewById(R.id.ButtonSnoozeAlarm);
	      view.getLayoutParams().width = ViewGroup.LayoutParams.FILL_PARENT;
	      view = findViewById(R.id.ButtonDismissAlarm);
	      view.getLayoutParams().width = ViewGroup.LayoutParams.FILL_PARENT;		      
      }
      
      Utility.fillSpinner(m_spinnerSnooze, getContext(), AlarmOptionsActivity.getSnoozeOptions(getContext(), false), false);
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	
    	// Cleared on every show so that a reused dialog never shows the previous input.
    	m_editPassword.setText("");
    	m_editPasswordVerify.setText("");
    	m_bCanceled = false;
    	m_bVerifyResult = true;
    	
    	// Only the change prompt asks for the password a second time.
    	if(!m_bChangePrompt) {
    		m_editPasswordVerify.setVisibility(View.GONE);
    		m_textPasswordVerify.setVisibility(View.GONE);
    	} else {
    		m_editPasswordVerify.setVisibility(View.VISIBLE);
    		m_textPasswordVerify.setVisibility(View.VISIBLE);
    	}
    	
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    protected void onStop() {
    	super.onStop();
    	
    	if(!m_bCanceled) {
	    	String sPassword1 = m_editPassword.getText().toString();
	    	
	    	if(m_bChangePrompt) {
		    	String sPassword2 = m_editPasswordVerify.getText().toString();
		    	
		    	if(sPassword1 == null) sPassword1 = "";
		    	if(sPassword2 == null) sPassword2 = "";

		    	// For example, "abc" and "abd" set m_bVerifyResult to false and leave m_sPassword
		    	// null, while "abc" twice gives "abc".
		    	if(sPassword1.equals(sPassword2)) {
		    		m_sPassword = sPassword1;
		    	} else {
		    		m_bVerifyResult = false;
		    		m_sPassword = null;
		    	}
	    	} else {
	    		m_sPassword = sPassword1;
	    	}
    	}
    	else
    		m_sPassword = null;
    }
    
    /**
     * Routes back-key and similar cancels through the same flag as the Cancel button, so onStop
     * discards the input.
     */
    public void cancel() {
    	m_bCanceled = true;
    	super.cancel();
    }
    
    /**
     * With m_iMinLength at 6, "secret" passes and "pass" fails with a toast. In change mode both
     * fields must reach the length; whether they match is checked later, in onStop.
     */
    protected boolean verifyMinLength() {
    	boolean bValid = true;
    	
    	if(m_iMinLength > 0) {
    		if(m_editPassword.getText().length() < m_iMinLength ||
    		   (m_bChangePrompt && m_editPasswordVerify.getText().length() < m_iMinLength))
    		   bValid = false;
    	}
    	
		if(!bValid)
		{
            DejaLink.toastMessage(getContext(), getContext().getString(R.string.encryption_password_min_length));
		}
    	
    	return bValid;
    }
    
    protected void updatePasswordInputType() {
    	if(m_checkShowPassword.isChecked()) {
  		   // The visible-password variation shows plain text; both fields are switched together so
  		   // they always match.
  		   m_editPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
  		   m_editPasswordVerify.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
  	   } else {
  		   m_editPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
  		   m_editPasswordVerify.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
  	   }
    }
    
	/**
	 * Needs the content view and m_spinnerSnooze from onCreate, so it must be called after the
	 * dialog has been created. Each button runs its listener, skipping a null one, then dismisses;
	 * m_bCanceled stays false, so onStop still records the password.
	 */
	public void setSnoozeListener(boolean bShowSnooze, final View.OnClickListener listenerSnooze, final View.OnClickListener listenerDismiss) {
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.LinearLayoutAlarmControls);
		Button buttonDismiss = (Button) findViewById(R.id.ButtonDismissAlarm);
		Button buttonSnooze = (Button) findViewById(R.id.ButtonSnoozeAlarm);

		m_bShowSnooze = bShowSnooze;
		if (bShowSnooze)
			linearLayout.setVisibility(LinearLayout.VISIBLE);
		else
			linearLayout.setVisibility(LinearLayout.GONE);

		buttonSnooze.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listenerSnooze != null) {
					listenerSnooze.onClick(v);
				}

				dismiss();
			}
		});

		buttonDismiss.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listenerDismiss != null) {
					listenerDismiss.onClick(v);
				}

				dismiss();
			}
		});

		m_spinnerSnooze.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Utility.SpinnerItem cItem = (Utility.SpinnerItem) m_spinnerSnooze.getItemAtPosition(position);
				// Each snooze item's id holds the duration in milliseconds.
				m_lSnoozeMilliseconds = cItem.m_lId;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
	
	/**
	 * Selects the item whose id equals lTime and appends a labelled item when none matches. For
	 * example, 7,200,000 ms is 120 minutes, which is not a multiple of 10080 or 1440 but is a
	 * multiple of 60, so it becomes a 2-hour label.
	 */
	protected void setSpinnerTime(long lTime, Spinner spinnerTime) {
		int iMinutes = (int)(lTime / 60000L);
		boolean bFound = false;
		int iSelectedPosition = -1;

		ArrayAdapter spinAdapter = (ArrayAdapter)spinnerTime.getAdapter();
		if(spinAdapter == null)
			return;
		
		int iCount = spinnerTime.getCount();

		for (int i = 0; i < iCount; i++) {
			Utility.SpinnerItem cItem = (Utility.SpinnerItem) spinnerTime.getItemAtPosition(i);
			// The loop does not break, so when ids repeat the last match is selected.
			if (cItem.m_lId == lTime) {
				bFound = true;
				iSelectedPosition = i;
			}
		}

		if (!bFound) {
			String sText;

			// The largest unit is checked first, so 10080 minutes is labelled 1 week rather than 7
			// days.
			if (iMinutes % 10080 == 0) { // this is the special case of 0
											// minutes
				sText = getContext().getString(R.string.alarm_x_weeks);
				iMinutes /= 10080;
			} else if (iMinutes % 1440 == 0) {
				sText = getContext().getString(R.string.alarm_x_days);
				iMinutes /= 1440;
			} else if (iMinutes % 60 == 0) {
				sText = getContext().getString(R.string.alarm_x_hours);
				iMinutes /= 60;
			} else {
				sText = getContext().getString(R.string.alarm_x_minutes);
			}

			// The count is substituted with a plain replace of "%d" instead of a format call.
			sText = sText.replace("%d", Integer.toString(iMinutes));

			spinAdapter.add(new Utility.SpinnerItem(sText, lTime));
			// The new item is appended to the end of the adapter, so its position is the count
			// minus one.
			iSelectedPosition = spinnerTime.getCount() - 1;
		}

		if (iSelectedPosition >= 0)
			spinnerTime.setSelection(iSelectedPosition);

	}
	
	public long getSnoozeTime() {
		return m_lSnoozeMilliseconds;
	}
	
	public void setMinLength(int iMinLength) {
		m_iMinLength = iMinLength;
	}
	
	public void setSnoozeTime(long lTimeMilliseconds) {
		m_lSnoozeMilliseconds = lTimeMilliseconds;
	}
}
