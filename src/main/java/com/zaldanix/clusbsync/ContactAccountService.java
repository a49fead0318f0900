/*
 * Bound service that exposes the account authenticator to the system. It creates one authenticator
 * on the first bind and reuses it for later binds through a static field.
 */
package com.zaldanix.clusbsync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ContactAccountService extends Service
{   
	protected static ContactAccountAuthenticator m_cAuthenticator;
	public static final String TAG = "ContactAccountService";

    @Override
    public IBinder onBind(Intent intent)
    {
		if (m_cAuthenticator == null)
			m_cAuthenticator = new ContactAccountAuthenticator(this);
		
        return m_cAuthenticator.getIBinder();
    }
}
