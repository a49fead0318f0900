/*
 * A no-title dialog that edits six address strings and reports them to an optional listener when
 * it stops. Callers put values into the fields with setAddress or the single setters before
 * showing it, and onStart copies them into the EditTexts. OK saves the text and marks the result
 * true; Cancel marks it false. Either way onStop copies the EditTexts back into the fields and
 * passes them to the listener with that flag, so the fields are shared between the caller and the
 * views.
 */
package com.zaldanix.clusbsync;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;

public class LocationAddressDialog extends Dialog
{
    public static final String TAG = "LocationAddressDialog";

    protected int m_iThemeID;
    /**
     * Set true only by onOK, and reset to false in onStart. Any other way of closing, such as
     * Cancel or the back key, therefore reports false.
     */
    protected boolean m_bResult;
    
    protected String Company;
    protected String Street;
    protected String City;
    protected String State;
    protected String PostalCode;
    protected String Country;
    /**
     * Controls whether the company row is visible and whether the company or street box gets the
     * first focus.
     */
    protected boolean ShowCompany;
    
    public interface LocationAddressListener
    {
        public void onResults(boolean bOK, String sCompany, String sStreet, String sCity, String sState, String sPostalCode, String sCountry);
    }
    
    protected LocationAddressListener m_cLocationAddressListener;

    /**
     * All three constructors start with the same empty state. Only the (Context, int) form stores
     * a caller's theme ID; the other two store CLTheme_Black.
     */
    public LocationAddressDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
    {
        super(context, cancelable, cancelListener);
        m_bResult = false;
        m_iThemeID = R.style.CLTheme_Black;
        
        Company = null;
        Street = null;
        City = null;
        State = null;
        PostalCode = null;
        Country = null;
        ShowCompany = true;
        
        m_cLocationAddressListener = null;
    }
    
    public LocationAddressDialog(Context context, int iThemeID)
    {
        super(context);
        m_bResult = false;
        m_iThemeID = iThemeID;
        
        Company = null;
        Street = null;
        City = null;
        State = null;
        PostalCode = null;
        Country = null;
        ShowCompany = true;
        
        m_cLocationAddressListener = null;
    }
    
    public LocationAddressDialog(Context context)
    {
        super(context);
        m_bResult = false;
        m_iThemeID = R.style.CLTheme_Black;
        
        Company = null;
        Street = null;
        City = null;
        State = null;
        PostalCode = null;
        Country = null;
        ShowCompany = true;
        
        m_cLocationAddressListener = null;
    }

    /** Called when the dialog is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView adds content, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.location_address);
        // Called after setContentView so the dialog spans the screen width while its height fits
        // the content.
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        findViewById(R.id.buttonOK).setOnClickListener(new View.OnClickListener()
        {
           public void onClick(View view)
           {
               onOK();
           }
        });
        
        findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener()
        {
           public void onClick(View view)
           {
               onCancel();
           }
        });
        

        BaseActivity.updateAllFonts((LinearLayout)findViewById(R.id.linearLayoutMain));
        
        findViewById(R.id.linearLayoutTitle).setBackgroundColor(App.Colors.ColorDejaBlue);
    }
    
    protected void onOK()
    {
        // The flag is set before dismiss because dismiss leads to onStop, which reads it for the
        // listener.
        m_bResult = true;
        saveAddress();
        dismiss();
    }
    
    protected void onCancel()
    {
        m_bResult = false;
        dismiss();
    }
    
    protected void saveAddress()
    {
        // getText().toString() never yields null, so after any showing a field that started as
        // null comes back as an empty string.
        Company = ((EditText)findViewById(R.id.editTextCompany)).getText().toString();
        Street = ((EditText)findViewById(R.id.editTextStreet)).getText().toString();
        City = ((EditText)findViewById(R.id.editTextCity)).getText().toString();
        State = ((EditText)findViewById(R.id.editTextState)).getText().toString();
        PostalCode = ((EditText)findViewById(R.id.editTextZip)).getText().toString();
        Country = ((EditText)findViewById(R.id.editTextCountry)).getText().toString();
    }

    protected void loadAddress()
    {
        ((EditText)findViewById(R.id.editTextCompany)).setText(Company);
        ((EditText)findViewById(R.id.editTextStreet)).setText(Street);
        ((EditText)findViewById(R.id.editTextCity)).setText(City);
        ((EditText)findViewById(R.id.editTextState)).setText(State);
        ((EditText)findViewById(R.id.editTextZip)).setText(PostalCode);
        ((EditText)findViewById(R.id.editTextCountry)).setText(Country);
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        // Runs on every showing, so values set while the dialog was hidden appear when it opens.
        loadAddress();
        findViewById(R.id.linearLayoutCompany).setVisibility(ShowCompany == true ? View.VISIBLE : View.GONE);
        
        if(ShowCompany == true)
            findViewById(R.id.editTextCompany).requestFocus();
        else
            findViewById(R.id.editTextStreet).requestFocus();
        
        // Cleared here so a result from an earlier showing cannot carry over.
        m_bResult = false;
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        
        // Saving again here also captures text typed before a Cancel or back-key close, so the
        // listener gets the edited values even when bOK is false.
        saveAddress();

        // The listener is optional and is set through the protected setter.
        if(m_cLocationAddressListener != null)
            m_cLocationAddressListener.onResults(m_bResult, Company, Street, City, State, PostalCode, Country);
    }
    
    public void setShowCompany(boolean bShowCompany)
    {
        ShowCompany = bShowCompany;
        // While the dialog is showing, the row is updated at once; otherwise onStart applies the
        // flag on the next showing.
        if(isShowing() == true)
            findViewById(R.id.linearLayoutCompany).setVisibility(ShowCompany == true ? View.VISIBLE : View.GONE);
    }
    
    /**
     * Updates only the fields. If the dialog is already showing, the EditTexts keep their text
     * until the next onStart, and onStop will overwrite these values with whatever is in the
     * boxes.
     */
    public void setAddress(String sCompany, String sStreet, String sCity, String sState, String sPostalCode, String sCountry)
    {
        Company = sCompany;
        Street = sStreet;
        City = sCity;
        State = sState;
        PostalCode = sPostalCode;
        Country = sCountry;
    }
    public void setCity(String val) { City = val; }
    public void setCompany(String val) { Company = val; }
    public void setCountry(String val) { Country = val; }
    protected void setLocationAddressListener(LocationAddressListener cEvent) { m_cLocationAddressListener = cEvent; }
    public void setPostalCode(String val) { PostalCode = val; }
    public void setState(String val) { State = val; }
    public void setStreet(String val) { Street = val; }
}
