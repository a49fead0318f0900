/*
 * Builds a list of the account types registered with the AccountManager and resolves each
 * authenticator's display label and icon from its own package's resources. Entries without a type
 * are logged and left out. Any failure returns whatever was collected so far, so the result is
 * never null.
 */
package com.zaldanix.clusbsync;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public class OS20Helper
{
    @SuppressWarnings("unused")
    public static final String TAG = "OS20Helper";
    
    /**
     * One account type, holding its label, type string and icon; Icon stays null if its resource
     * could not be loaded.
     */
    public static class AccountTypeInfo
    {
        public String   Name = null;
        public String   Type = null;
        public Drawable Icon = null;
    }

    /**
     * Lists the account types registered with the AccountManager
     */
    public static ArrayList<AccountTypeInfo> getAccountTypeInfo(Context context)
    {
        ArrayList<AccountTypeInfo> arrayAccountTypes = new ArrayList<AccountTypeInfo>();

        try
        {
            Log.d(TAG, "getAccountTypeInfo()");

            PackageManager pm = context.getPackageManager();
            AccountManager am = AccountManager.get(context);

            if (am != null)
            {
                AuthenticatorDescription[] authDescs = am.getAuthenticatorTypes();

                if (authDescs != null)
                {
                    Resources res = null;
                    
                    for (AuthenticatorDescription desc : authDescs)
                    {
                        // Authenticators with a null type are only logged and never added.
                        if(desc.type != null)
                        {
                            AccountTypeInfo info = new AccountTypeInfo();
                            
                            try
                            {
                                // Resources are loaded from the authenticator's package because
                                // labelId and iconId are ids inside that package, not in this app.
                                res = pm.getResourcesForApplication(desc.packageName);
                                info.Name = res.getString(desc.labelId);
                                info.Icon = res.getDrawable(desc.iconId);
                            }
                            catch (Exception ex)
                            {
                                // Any failure while loading resources sets the name to Unknown,
                                // even when the label loaded and only the icon failed; Icon is
                                // then null.
                                info.Name = "Unknown";
                            }
                            
                            // Type is set outside the try, so every added entry has its type.
                            info.Type = desc.type;
                            
                            arrayAccountTypes.add(info);
                            
                            Log.d(TAG, "getAccountTypeInfo() Name = " + info.Name + ", Type = " + info.Type);
                        }
                        else
                        {
                            Log.d(TAG, "getAccountTypeInfo() Name = " + res.getString(desc.labelId) + ", Type = " + desc.type);
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Log.e(TAG, "getAccountTypeInfo()", ex);
        }

        // The list is empty when the AccountManager or its authenticator array is null.
        return arrayAccountTypes;
    }
}
