package com.zaldanix.clusbsync;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that remembers its size and reports size changes to a listener.
 */
public class ClxGridView extends GridView
{
	//Public Variables
	public int WIDTH = 0;
	public int HEIGHT = 0;
	
	//Protected Variables
    protected OnSizeChangedListener m_cOnSizeChangedListener = null;
    
    // Constructors
    public ClxGridView(Context context) 
    {
        super(context);
    }//End Constructor(Context)

    public ClxGridView(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
    }//End Constructor(Context, AttributeSet, int)
    
    public ClxGridView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }//End Constructor (Context, AttributeSet)
    
    /**
     * The fields are updated before the listener runs, so the listener can read them.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
    	WIDTH = w;
    	HEIGHT = h;
    	
    	//Pass the event along if someone wants it
    	if ( m_cOnSizeChangedListener != null )
    		m_cOnSizeChangedListener.onSizeChanged(w, h, oldw, oldh);
    }//End onSizeChanged(int, int, int, int)
    
    /**
     * Notified when the size of the view changes.
     *
     */
    public interface OnSizeChangedListener
    {
    	public void onSizeChanged(int w, int h, int oldw, int oldh);
    }//End OnSizeChangedListener
    
    /**
     * Only one listener is kept. A later call replaces the earlier one, and null removes it.
     */
    public void setOnSizeChangedListener(OnSizeChangedListener cOnSizeChangedListener)
    {
    	m_cOnSizeChangedListener = cOnSizeChangedListener;
    }//End setOnSizeChangedListener(OnSizeChangedListener)
}//End ClxGridView
