package com.zaldanix.clusbsync;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

/******************************************************************************
 * UnlockDialog
 *
 * A dialog containing a pattern grid and text messages
 */
public class UnlockDialog extends Dialog
{
   /**
    * Unlock pattern dialog. Callers configure it through the setters before it is shown; onCreate
    * and onStart then apply the stored values to the views.
    */
   public static final String TAG = "UnlockDialog";

   protected UnlockControl m_unlockControl    = null;
   protected TextView      m_textLine1        = null;
   protected TextView      m_textTitle        = null;
   protected LinearLayout  m_linearLayoutMain = null;
   protected Spinner       m_spinnerSnooze    = null;
   
   protected String m_sTitle         = null; // String to use as the title at the top
   protected String m_sTextLine1     = null; // String to use for the info line
   protected boolean                                              m_bVerifyTwice             = false; // Does the user have to verify the code twice (when setting passcodes usually)
   protected int                                                  m_iMinPoints               = 0;     // If > 0, the user must have selected at least this number of points to consider it a success
   protected String                                               m_sMinPointsErrorText      = null;  // If < minPoint, display this error text if m_iMinPoints > 0
   protected UnlockControl.Point[]                                m_cVerifyPoints            = null;  // If m_bVerifyTwice, this will hold the first one user selects
   protected UnlockDialog.OnUnlockDialogResultListener            m_cOnUnlockDialogResultListener = null; // Add a listener for onVerify
   /**
    * 1000 * 60 * 5 = 300000 ms. onStart preselects this value in the spinner unless setSnoozeTime
    * replaces it first.
    */
   protected long m_lSnoozeMilliseconds = 1000l * 60l * 5l; // 5 minutes in milliseconds
   protected boolean m_bShowSnooze = false; // Show the snooze and dismiss buttons?
   
   protected int m_iThemeID = 0; // Theme ID currently used by the activity

   public UnlockDialog(Context context)
   {
      super(context);
   }

   /**
    * Setters may run before this method, so the title and info line are kept in fields and copied
    * into the views here.
    */
   @Override
   protected void onCreate( Bundle savedInstanceState )
   {
      super.onCreate( savedInstanceState );      
      App.getDisplayMetrics(this.getContext());  // Init out display info

      // A window feature has to be requested before setContentView, otherwise the dialog throws.
      this.requestWindowFeature(Window.FEATURE_NO_TITLE);
      this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);         
      this.setContentView(R.layout.unlock);
      m_unlockControl = (UnlockControl)this.findViewById(R.id.UnlockControlMain);
      m_textLine1 = (TextView)this.findViewById(R.id.textViewLine1);
      m_textTitle = (TextView)this.findViewById(R.id.textViewTitle);
      m_linearLayoutMain = ((LinearLayout)this.findViewById(R.id.LinearLayoutMain));
      m_spinnerSnooze = ((Spinner)this.findViewById(R.id.SpinnerSnoozeTime));
      
      // Override the theme
      m_iThemeID = App.getBaseTheme(this.getContext());
      
      if(App.useNewInterface(this.getContext()) == true)
      {
         m_linearLayoutMain.setBackgroundColor(App.Colors.ColorUnlockBackground);
         if(ColorSettings.isColorLight(App.Colors.ColorUnlockBackground))
         {
            m_textTitle.setTextColor(Color.BLACK);
            m_textLine1.setTextColor(Color.BLACK);
         }
         else
         {
            m_textTitle.setTextColor(Color.WHITE);
            m_textLine1.setTextColor(Color.WHITE);
         }
         // Same padding that getBorderPadding returns, so the border is drawn at about 4 dp.
         int iPadding = getBorderPadding();
         BorderDrawable cBd = new BorderDrawable(App.Colors.ColorUnlockBackground, App.Colors.ColorDejaBlue, iPadding);
         ((LinearLayout)this.findViewById(R.id.LinearLayoutMain)).setBackgroundDrawable(cBd);
      }
      
      // If landscape, move the layout of the snooze/dismss buttons to a vertical layout
      if(App.isLandscape(this.getContext()))
      {
         ((LinearLayout)this.findViewById(R.id.LinearLayoutControls)).setOrientation(LinearLayout.HORIZONTAL);
         ((LinearLayout)this.findViewById(R.id.LinearLayoutSnoozeDismiss)).setOrientation(LinearLayout.VERTICAL);
         this.findViewById(R.id.ButtonSnoozeAlarm).getLayoutParams().width = LinearLayout.LayoutParams.FILL_PARENT;
         this.findViewById(R.id.ButtonDismissAlarm).getLayoutParams().width = LinearLayout.LayoutParams.FILL_PARENT;
      }
      

      // A null or empty title leaves whatever text the layout already has.
      if(m_sTitle != null && m_sTitle.length() > 0)
         m_textTitle.setText(m_sTitle);
      if(m_sTextLine1 != null && m_sTextLine1.length() > 0)
         m_textLine1.setText(m_sTextLine1);

      // Register listener for the control when the user does something
      m_unlockControl.setOnUnlockControlResultListener( new UnlockControl.OnUnlockControlResultListener()
      {
         @Override
         public void onComplete( UnlockControl.Point[] cPoints )
         {
            // The minimum is checked before the verify-twice step. A short entry therefore also
            // discards a stored first entry, and the user starts over from the first step.
            if(m_iMinPoints > 0 && cPoints.length < m_iMinPoints)
            {
               // Not enough points, do not save as valid, and inform user
               m_cVerifyPoints = null;
               setTextLine1(m_sMinPointsErrorText);
               m_unlockControl.reset();
               return;
            }
            
            boolean bMatch = true;
            // With no listener set, a completed gesture does nothing: the control is not reset and
            // the dialog stays open.
            if(m_cOnUnlockDialogResultListener != null)
            {
               if(m_bVerifyTwice == true)
               {
                  // First pass of a two-step entry. It is stored, and onVerify is not called until
                  // a second entry matches it.
                  if(m_cVerifyPoints == null)
                  {
                     // First time through, save what was selected
                     m_cVerifyPoints = cPoints;
                     setTextLine1(getContext().getString(R.string.repeat_unlock_code));
                     m_unlockControl.reset();
                     return;
                  }
                  // Second time through, so compare to see if they match
                  bMatch = verifyPointsMatch(cPoints, m_cVerifyPoints);
                  if(bMatch == false)
                  {
                     setTextLine1(getContext().getString(R.string.unlock_code_does_not_match));
                     m_unlockControl.reset();
                     m_cVerifyPoints = null;
                  }
               }
               // If onVerify rejects a matched pair, m_cVerifyPoints stays set. The next attempt
               // is then compared against that same first entry.
               if(bMatch == true)
               {
                  // Make sure the callback confirmed the result
                  if(m_cOnUnlockDialogResultListener.onVerify(cPoints) == true)
                  {
                     // Close the dialog as we are verified, otherwise, wait until the user does something else
                     UnlockDialog.this.dismiss();
                  }
                  else
                  {
                     setTextLine1(getContext().getString(R.string.unlock_code_does_not_match));
                     m_unlockControl.reset();
                  }
               }
            }
         }
      });

      
      // Setup snooze spinner
      Utility.fillSpinner(m_spinnerSnooze, this.getContext(), AlarmOptionsActivity.getSnoozeOptions(this.getContext(), false), false);
   }

   /**
    * Runs every time the dialog is shown. Reopening it therefore always starts with an empty
    * control, no pending first entry and the current snooze value selected.
    */
   @Override
   protected void onStart()
   {
      super.onStart();
      
      // Reset our state
      m_unlockControl.reset();
      m_cVerifyPoints = null;

      // Init our snooze spinner with this alarm's snooze value
      setSpinnerTime(m_lSnoozeMilliseconds, m_spinnerSnooze);
      
      // Show or hide the snooze/dismiss controls
      LinearLayout linearLayout = (LinearLayout)findViewById(R.id.LinearLayoutAlarmControls);
      if(m_bShowSnooze == true)
         linearLayout.setVisibility(View.VISIBLE);
      else
         linearLayout.setVisibility(View.GONE);
   }

   @Override
   protected void onStop()
   {
      super.onStop();
   }

   /**
    * May be called before onCreate. The text is kept and applied there when it is non-empty. After
    * creation it also makes the line visible.
    */
   public void setTextLine1(String sText)
   {
      m_sTextLine1 = sText;
      if(m_textLine1 != null)
      {
         m_textLine1.setText(sText);
         m_textLine1.setVisibility(View.VISIBLE);
      }
   }


   /**
    * Only user cancellation reaches onCancel. Closing through dismiss(), after a verified entry or
    * a snooze or dismiss click, does not call it.
    */
   @Override
   public void cancel()
   {
      if(m_cOnUnlockDialogResultListener != null)
         m_cOnUnlockDialogResultListener.onCancel();
      super.cancel();
   }
   
   /***************************************************************************
    * verifyPointsMatch
    * 
    * This method is used to compare two arrays of points for a match.
    * 
    * Args:      cPoints1   - First array of points.
    *            cPoints2   - Second array of points.
    * 
    * Returns:   boolean true if they match, otherwise false.
    */
   protected boolean verifyPointsMatch( UnlockControl.Point[] cPoints1, UnlockControl.Point[] cPoints2 )
   {
      // Both null counts as a match, and one null as a mismatch.
      if(cPoints1 == null && cPoints2 == null)
         return true;
      
      if(cPoints1 == null || cPoints2 == null)
         return false;
      
      if(cPoints1.length != cPoints2.length)
         return false;
      
      int iCount = cPoints1.length;
      for(int iIndex = 0; iIndex < iCount; iIndex++)
      {
         // Compared position by position on x and y only. The same points in a different order do
         // not match.
         if(cPoints1[iIndex].x != cPoints2[iIndex].x || cPoints1[iIndex].y != cPoints2[iIndex].y)
            return false;
      }
      return true;
   }
   
   /****************************************************************************
    * setSnoozeListener
    * 
    * This method will add a listener for the snooze and dismiss buttons, as well as a
    * listener that stores the snooze time when the user changes it.
    * 
    * Args:      bShowSnooze    - True to turn on the snooze controls
    *            listenerSnooze - Called if the user clicks the snooze button, before the dialog is dismissed
    *            listenerDismiss - Called if the user clicks the dismiss button, before the dialog is dismissed
    * 
    * Returns:   nothing
    */
   public void setSnoozeListener( boolean bShowSnooze, final View.OnClickListener listenerSnooze, final View.OnClickListener listenerDismiss )
   {
      // These views come from the content view set in onCreate, so this method needs to run after
      // the dialog has been created.
      LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.LinearLayoutAlarmControls);
      final Button buttonDismiss = (Button)this.findViewById(R.id.ButtonDismissAlarm);
      final Button buttonSnooze  = (Button)this.findViewById(R.id.ButtonSnoozeAlarm);

      m_bShowSnooze = bShowSnooze;
      if(m_bShowSnooze == true)
         linearLayout.setVisibility(View.VISIBLE);
      else
         linearLayout.setVisibility(View.GONE);

      // Set the listeners to get the snooze time and allow them to call their own listeners
      buttonSnooze.setOnClickListener(new View.OnClickListener()
      {
         public void onClick(View v)
         {
            // The caller's listener runs first and can still read getSnoozeTime before the dialog
            // closes.
            if(listenerSnooze != null)
               listenerSnooze.onClick(v);
            UnlockDialog.this.dismiss();
         }
      });
      buttonDismiss.setOnClickListener(new View.OnClickListener()
      {
         public void onClick(View v)
         {
            if(listenerDismiss != null)
               listenerDismiss.onClick(v);
            UnlockDialog.this.dismiss();
         }
      });
      m_spinnerSnooze.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
      {
         public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
         {
            // The item id holds the snooze length in milliseconds. Until this listener is
            // installed, a spinner change does not update m_lSnoozeMilliseconds.
            Utility.SpinnerItem spinnerItem = (Utility.SpinnerItem)m_spinnerSnooze.getItemAtPosition(position);
            long lValue = spinnerItem.m_lId;
            m_lSnoozeMilliseconds = lValue;
         }
         public void onNothingSelected(AdapterView<?> arg0)
         {
         }
      });
   }
   
   /***************************************************************************
    * setSpinnerTime
    * 
    * This method will set the spinner item that matches the value given in
    * milliseconds, if none match, it will add an item with this value.
    * 
    * Args:      lSnoozeMilliseconds  - Time in milliseconds used by the alarm.
    *            spinner - Spinner to setup
    * 
    * Returns:   nothing
    */
   protected void setSpinnerTime( long lSnoozeMilliseconds, Spinner spinner )
   {
      int iIndex = -1;
      boolean bFound = false;

      // Whole minutes, truncated. For example, 7200000 ms gives 120.
      int iMinutes = (int)(lSnoozeMilliseconds / 60000);
      ArrayAdapter adapter = (ArrayAdapter)spinner.getAdapter();
      // With no adapter nothing is selected or added.
      if(adapter == null)
         return;
      int iCount = spinner.getCount();

      // See if this value is in the list
      for(int i=0; i<iCount; i++)
      {
         // There is no break, so if several items share the value, the last one is selected.
         Utility.SpinnerItem spinnerItem = (Utility.SpinnerItem)spinner.getItemAtPosition(i);
         long lValue = spinnerItem.m_lId;
         if(lValue == lSnoozeMilliseconds)
         {
            iIndex = i;
            bFound = true;
         }
      }

      // If not found, add to end of list
      if(bFound == false)
      {
         // Determine time format
         String sDisplay;
         // The largest unit that divides the value evenly wins: 10080 minutes per week, 1440 per
         // day, 60 per hour. For example, 2880 gives "2" days and 90 stays as 90 minutes. A value
         // of 0 falls into weeks and shows 0.
         if( (iMinutes % 10080) == 0)
         {
            sDisplay = this.getContext().getString(R.string.alarm_x_weeks);
            iMinutes = iMinutes / 10080;
         }
         else if( (iMinutes % 1440) == 0)
         {
            sDisplay = this.getContext().getString(R.string.alarm_x_days);
            iMinutes = iMinutes / 1440;
         }
         else if( (iMinutes % 60) == 0)
         {
            sDisplay = this.getContext().getString(R.string.alarm_x_hours);
            iMinutes = iMinutes / 60;
         }
         else
         {
            sDisplay = this.getContext().getString(R.string.alarm_x_minutes);
         }
         // The string resources carry a literal "%d" that is replaced here, not passed through
         // String.format.
         sDisplay = sDisplay.replace("%d", Integer.toString(iMinutes));
         adapter.add(new Utility.SpinnerItem(sDisplay, lSnoozeMilliseconds));
         // Appended at the end, so its index is the new count minus one. The item stays in the
         // adapter, so a later onStart finds it in the loop.
         iIndex = spinner.getCount() - 1;
      }

      // Set to item
      if(iIndex >= 0)
         spinner.setSelection(iIndex);
   }
   
   /*************************************************************************
    * getBorderPadding
    * 
    * This method returns the new border padding in pixels that should
    * be added between the paint area and the top/bottom of the screen.
    * 
    * Args: nothing
    */
   protected int getBorderPadding()
   {
      // 4 dp in pixels, truncated. For example, density 2.0 gives 8 and density 1.5 gives 6. The
      // old interface gets no border padding.
      if(App.useNewInterface(this.getContext()) == true)
         return (int)(App.getDisplayMetrics(this.getContext()).density * 4);
      return 0;
   }
   
   public long getSnoozeTime()
   {
      return m_lSnoozeMilliseconds;
   }
   
   /***************************************************************************
    * setMinPoints
    * 
    * This method can be called to set the minimum number of points the user
    * must select. So if set to 4, then the user would need to select at least 4
    * points.
    *
    * Args:      iMinPoints        - Set to > 0 to require minimum points, otherwise, let them do anything
    *            sMinPointsErrorText - Error message displayed if the user does not select enough points
    *
    * Returns: nothing
    */
   public void setMinPoints( int iMinPoints, String sMinPointsErrorText )
   {
      m_iMinPoints = iMinPoints;
      m_sMinPointsErrorText = sMinPointsErrorText;
   }
   
   /***************************************************************************
    * setOnUnlockDialogResultListener
    *
    * This method can be called to set a listener that will be called to verify
    * the sequence the user entered.  If verified, the dialog is closed.
    *
    * Args:      cListener - Listener to notify
    *
    * Returns: nothing
    */
   public void setOnUnlockDialogResultListener( OnUnlockDialogResultListener cListener )
   {
      m_cOnUnlockDialogResultListener = cListener;
   }

   public void setSnoozeTime(long lSnoozeTime)
   {
      m_lSnoozeMilliseconds = lSnoozeTime;
   }

   public void setUnlockTitle(String sTitle)
   {
      m_sTitle = sTitle;
   }
   public void setVerifyTwice(boolean bVerifyTwice)
   {
      m_bVerifyTwice = bVerifyTwice;
   }
   
   /***************************************************************************
    * OnUnlockDialogResultListener
    * 
    * Create one of these and call setOnUnlockDialogResultListener() in order to be
    * notified when onVerify() has been called. This is called after m_iMinPoints and
    * m_bVerifyTwice have been taken into account.
    *
    * See Also:  onVerify
    *
    */
   public interface OnUnlockDialogResultListener
   {
      /***************************************************************************
       * onVerify
       *
       * This method is called when the user completes a gesture on the control.
       *
       * Args: cPoints - Array of selected points in the order that the user touched them.
       *
       * Returns: boolean true if verified, which will close/dismiss the dialog, otherwise, false
       *             to clear the control so they can make another attempt.
       *
       */
      public boolean onVerify( UnlockControl.Point[] cPoints );

      /***************************************************************************
       * onCancel
       *
       * This method is called if the user cancelled the dialog.
       *
       * Args: nothing
       *
       * Returns: nothing
       *
       */
      public void onCancel();
   }
}
