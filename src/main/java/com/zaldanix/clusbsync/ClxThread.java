/*
 * A Thread with a volatile cancel flag; Cancel sets the flag only and does not interrupt the
 * thread.
 */
package com.zaldanix.clusbsync;

public class ClxThread extends Thread
{
	protected volatile boolean m_bCancel = false;
	public void Cancel()
	{
		m_bCancel = true;
	}
}
