/*
 * Shows the first wizard step, where the user picks one sync method from seven radio options, and
 * opens the setup screen for that method. The options are not grouped by the layout, so one shared
 * check listener keeps them exclusive by unchecking every other button in m_arrayRadioButtons.
 * Tapping a whole row also checks its button. load() restores the saved "syncType" preference as a
 * checked button, and getSyncTypeFromUI() turns the checked button back into that number. onNext()
 * uses the number to pick the next activity and passes it on as the "syncType" extra.
 */
package com.zaldanix.clusbsync;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import java.util.ArrayList;

public class WizardPCSyncActivity extends BaseWizardActivity
{
    public final static String TAG = "WizardPCSyncActivity";

    /**
     * Holds all seven option buttons so the check listener can uncheck every button except the one
     * just checked; a new option must be added here or it will not be kept exclusive.
     */
    protected ArrayList<RadioButton> m_arrayRadioButtons = new ArrayList<RadioButton>();
    
    @Override
    protected void initializeView()
    {
        super.initializeView();

        this.requestWindowFeature(Window.FEATURE_NO_TITLE); //no title bar (must be before call to setContentView)

        // setup the layout
        setContentView(R.layout.wizard_pcsync);

        // The order only matters for the unchecking loop; the sync type is read by
        // getSyncTypeFromUI's own if-chain, not by position here.
        m_arrayRadioButtons.add((RadioButton)findViewById(R.id.RadioButtonOptionUsb));
        m_arrayRadioButtons.add((RadioButton)findViewById(R.id.RadioButtonOptionWifi));
        m_arrayRadioButtons.add((RadioButton)findViewById(R.id.RadioButtonOptionWireless));
        m_arrayRadioButtons.add((RadioButton)findViewById(R.id.RadioButtonOptionDejaConnect));
        m_arrayRadioButtons.add((RadioButton)findViewById(R.id.RadioButtonOptionNoPC));
        m_arrayRadioButtons.add((RadioButton)findViewById(R.id.RadioButtonOptionBluetooth));
        m_arrayRadioButtons.add((RadioButton)findViewById(R.id.RadioButtonOptionDejaCloud));
        
        // Each row click only checks its radio button, so the shared check listener below does all
        // the follow-up work.
        findViewById(R.id.RelativeLayoutOptionUsb).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ((RadioButton)findViewById(R.id.RadioButtonOptionUsb)).setChecked(true);
            }
        });        
        findViewById(R.id.RelativeLayoutOptionWifi).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ((RadioButton)findViewById(R.id.RadioButtonOptionWifi)).setChecked(true);
            }
        });        
        findViewById(R.id.RelativeLayoutOptionWireless).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ((RadioButton)findViewById(R.id.RadioButtonOptionWireless)).setChecked(true);
            }
        });        
        findViewById(R.id.RelativeLayoutOptionDejaConnect).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ((RadioButton)findViewById(R.id.RadioButtonOptionDejaConnect)).setChecked(true);
            }
        });
        findViewById(R.id.RelativeLayoutOptionNoPC).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ((RadioButton)findViewById(R.id.RadioButtonOptionNoPC)).setChecked(true);
            }
        });
        findViewById(R.id.RelativeLayoutOptionBluetooth).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ((RadioButton)findViewById(R.id.RadioButtonOptionBluetooth)).setChecked(true);
            }
        });
        findViewById(R.id.RelativeLayoutOptionDejaCloud).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ((RadioButton)findViewById(R.id.RadioButtonOptionDejaCloud)).setChecked(true);
            }
        });
         
        // One listener serves all seven buttons; it runs on every check change, including the
        // programmatic unchecks it makes itself.
        CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // DejaConnect can be checked only when the app reports it supported; otherwise a
                // dialog is shown and the check is undone.
                if(button.getId() == R.id.RadioButtonOptionDejaConnect && App.isDejaConnectSupported() == false && isChecked)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext()); 
                    builder.setTitle(R.string.app_name);
                    builder.setMessage(R.string.dejaconnect_not_supported);
                    builder.setPositiveButton(R.string.ok, null);
                    builder.show();
                    // This uncheck re-enters the listener with isChecked false, which skips the
                    // unchecking loop and only re-runs verifyNextButton.
                    button.setChecked(false);
                    return;
                }
                
                // An uncheck needs no loop; each setChecked(false) below fires this listener again
                // with isChecked false, so the nesting stops one level down.
                if(isChecked)
                {
                    // uncheck all the other radio buttons
                    int nCount = m_arrayRadioButtons.size();
                    for(int nPos = 0; nPos < nCount; nPos++)
                    {
                        RadioButton radioButton = m_arrayRadioButtons.get(nPos);
                        // The reference comparison skips the button that raised the event, so it
                        // stays checked.
                        if(radioButton != button)
                            radioButton.setChecked(false);
                    }
                }
                
                // verify the next button
                verifyNextButton();
                
            }
        };
        ((RadioButton)findViewById(R.id.RadioButtonOptionUsb)).setOnCheckedChangeListener(checkedChangeListener);
        ((RadioButton)findViewById(R.id.RadioButtonOptionWifi)).setOnCheckedChangeListener(checkedChangeListener);
        ((RadioButton)findViewById(R.id.RadioButtonOptionWireless)).setOnCheckedChangeListener(checkedChangeListener);
        ((RadioButton)findViewById(R.id.RadioButtonOptionDejaConnect)).setOnCheckedChangeListener(checkedChangeListener);
        ((RadioButton)findViewById(R.id.RadioButtonOptionNoPC)).setOnCheckedChangeListener(checkedChangeListener);
        ((RadioButton)findViewById(R.id.RadioButtonOptionBluetooth)).setOnCheckedChangeListener(checkedChangeListener);
        ((RadioButton)findViewById(R.id.RadioButtonOptionDejaCloud)).setOnCheckedChangeListener(checkedChangeListener);

        // On BlackBerry the Bluetooth and DejaConnect rows are hidden, but their buttons keep
        // their listeners and can still be checked by load().
        if(App.isBlackBerry(getContext()))
        {
            findViewById(R.id.RelativeLayoutOptionBluetooth).setVisibility(View.GONE);
            findViewById(R.id.RelativeLayoutOptionDejaConnect).setVisibility(View.GONE);
        }

        // Runs after the BlackBerry hiding and before the new-interface hiding, so only the
        // BlackBerry changes are in place when it runs.
        initializeWizardViews();

        // the new interface only offers a subset of the sync options
        if(App.useNewInterface(this.getContext()))
        {
            // With the new interface only the USB, Wi-Fi and DejaCloud rows stay visible; on
            // BlackBerry this hides the same two rows a second time, which has no further effect.
            findViewById(R.id.RelativeLayoutOptionDejaConnect).setVisibility(View.GONE);
            findViewById(R.id.RelativeLayoutOptionWireless).setVisibility(View.GONE);
            findViewById(R.id.RelativeLayoutOptionBluetooth).setVisibility(View.GONE);
            findViewById(R.id.RelativeLayoutOptionNoPC).setVisibility(View.GONE);
        }
    }
 
    @Override
    protected void onNext() 
    {
        super.onNext();

        // The value is -1 when nothing is checked; no case matches it, so no activity is started.
        long nSyncType = getSyncTypeFromUI();
        
        Intent i = null;
        
        // The numbers follow getSyncTypeFromUI: 1 USB, 2 Wireless, 3 Wifi, 5 NoPC, 6 DejaConnect,
        // 7 Bluetooth, 8 DejaCloud.
        switch((int)nSyncType)        
        {
            case 1:
                i = new Intent(this, WizardUsbSyncActivity.class);
                break;
            case 2:
                i = new Intent(this, WizardWirelessSyncActivity.class);
                break;
            case 3:
                i = new Intent(this, WizardWifiSyncActivity.class);
                break;
            // With no PC there is no connection screen, so the first step that applies is chosen:
            // import contacts, then import events, then tablet mode on tablet-sized devices, else
            // the finish screen.
            case 5:
                if(WizardImportContactsActivity.isImportContactsNeeded(getContext()))
                    i = new Intent(this, WizardImportContactsActivity.class);
                else if(WizardImportEventsActivity.isImportEventsNeeded(getContext()))
                    i = new Intent(this, WizardImportEventsActivity.class);
                else if(DejaLink.isDeviceTabletSized(this))
                    i = new Intent(this, WizardTabletModeActivity.class);
                else
                    i = new Intent(this, WizardFinishActivity.class);
                break;
            case 6:
                i = new Intent(this, WizardDejaConnectSyncActivity.class);
                break;
            case 7:
                i = new Intent(this, WizardBluetoothSyncActivity.class);
                break;
            case 8:
                i = new Intent(this, WizardCloudSyncActivity.class);
                break;
        }
        
        if(i != null)
        {
            // Stored as a long, so later steps must read it with getLongExtra.
            i.putExtra("syncType", nSyncType);

            // Incoming extras are copied after syncType is set, so an incoming "syncType" extra
            // replaces the value just chosen.
            if(getIntent().getExtras() != null)
                i.putExtras(getIntent().getExtras());

            this.startActivity(i);
        }
    }

    /**
     * Get the sync type based on what the user has selected 
     * @return the selected sync type, or -1 if nothing is selected
     */
    protected long getSyncTypeFromUI()
    {
        // Stays -1 when no button is checked; verifyNextButton uses that to disable Next.
        long nSyncType = -1;
        
        // If more than one button were checked, the first match in this order would win, USB
        // before all others.
        if(((RadioButton)findViewById(R.id.RadioButtonOptionUsb)).isChecked())
            nSyncType = 1;
        else if(((RadioButton)findViewById(R.id.RadioButtonOptionWifi)).isChecked())
            nSyncType = 3;
        else if(((RadioButton)findViewById(R.id.RadioButtonOptionWireless)).isChecked())
            nSyncType = 2;
        else if(((RadioButton)findViewById(R.id.RadioButtonOptionDejaConnect)).isChecked())
            nSyncType = 6;
        else if(((RadioButton)findViewById(R.id.RadioButtonOptionBluetooth)).isChecked())
            nSyncType = 7;
        else if(((RadioButton)findViewById(R.id.RadioButtonOptionDejaCloud)).isChecked())
            nSyncType = 8;
        else if(((RadioButton)findViewById(R.id.RadioButtonOptionNoPC)).isChecked())
            nSyncType = 5;
        
        return(nSyncType);
    }
    
    @Override
    protected void verifyNextButton()
    {
        super.load();
        
        // Next is enabled only when getSyncTypeFromUI finds a checked button.
        if(getSyncTypeFromUI() == -1)
        {
            findViewById(R.id.ButtonNext).setEnabled(false);                
        }
        else
        {
            findViewById(R.id.ButtonNext).setEnabled(true);
        }
    }
    
    @Override
    protected void load()
    {
        super.load();
        
        // With no saved preference the value defaults to 8, so DejaCloud starts checked.
        long nSyncType = App.getPrefLong("syncType", 8L);
        // If the listeners are already attached when this runs, setChecked goes through them,
        // unchecking the others and updating the Next button; an unknown value leaves every button
        // unchecked.
        switch((int)nSyncType)        
        {
            case 1:
                ((RadioButton)findViewById(R.id.RadioButtonOptionUsb)).setChecked(true);
                break;
            case 2:
                ((RadioButton)findViewById(R.id.RadioButtonOptionWireless)).setChecked(true);
                break;
            case 7:
                ((RadioButton)findViewById(R.id.RadioButtonOptionBluetooth)).setChecked(true);
                break;
            case 3:
                ((RadioButton)findViewById(R.id.RadioButtonOptionWifi)).setChecked(true);
                break;
            case 6:
                ((RadioButton)findViewById(R.id.RadioButtonOptionDejaConnect)).setChecked(true);
                break;
            case 5:
                ((RadioButton)findViewById(R.id.RadioButtonOptionNoPC)).setChecked(true);
                break;
            case 8:
                ((RadioButton)findViewById(R.id.RadioButtonOptionDejaCloud)).setChecked(true);
                break;
        }
    }
}
