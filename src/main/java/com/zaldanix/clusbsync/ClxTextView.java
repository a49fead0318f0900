/*
 * A TextView that records its latest size in WIDTH and HEIGHT and passes each size change on to
 * one optional listener.
 */
package com.zaldanix.clusbsync;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class ClxTextView extends TextView
{
	public int WIDTH=0;
	public int HEIGHT=0;
	
	public interface OnSizeChangedListener
	{
		public void onSizeChanged(int w, int h, int oldw, int oldh);
	}
	
	protected OnSizeChangedListener m_cOnSizeChangedListener=null;
	
	public ClxTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	public ClxTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ClxTextView(Context context)
	{
		super(context);
	}
	
	/**
	 * Stores the new size before calling the listener, so the listener reads the updated WIDTH and
	 * HEIGHT.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		WIDTH=w;
		HEIGHT=h;
		
		if (m_cOnSizeChangedListener!=null)
			this.m_cOnSizeChangedListener.onSizeChanged(w, h, oldw, oldh);
	}
	
	public void setOnSizeChangedListener(OnSizeChangedListener cOnSizeChangedListener)
	{
		m_cOnSizeChangedListener = cOnSizeChangedListener;
	}
}
