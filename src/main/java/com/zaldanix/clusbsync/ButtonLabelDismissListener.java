/*
 * When a GenericOptionList dialog closes without being cancelled, copies the chosen option's label
 * and the option itself onto the activity's pending label button, then clears that reference so
 * later dismissals leave the button alone.
 */
package com.zaldanix.clusbsync;

import android.content.DialogInterface;

class ButtonLabelDismissListener implements DialogInterface.OnDismissListener
{
	final ContactEditActivity activity;

	ButtonLabelDismissListener(final ContactEditActivity _activity)
	{
		activity = _activity;
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		// Any dialog other than a GenericOptionList throws ClassCastException here.
		GenericOptionList list = (GenericOptionList) dialog;
		if (!list.m_bCanceled)
		{
			if (activity.m_cButtonLabel != null)
			{
				if (list.m_oResult != null)
				{
					GenericOptionList.GenericOption cResult = (GenericOptionList.GenericOption)list.m_oResult;
					activity.m_cButtonLabel.setText(cResult.m_sLabel);
					activity.m_cButtonLabel.setTag(cResult);
					
					// Reset the label once it has been filled in
					activity.m_cButtonLabel = null;
				}
			}
		}
	}
}
