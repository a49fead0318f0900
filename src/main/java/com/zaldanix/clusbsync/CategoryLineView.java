package com.zaldanix.clusbsync;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

/**
 * A thin bar split into up to four colored vertical bands. Its default width is 18dp on the new
 * interface and 12dp otherwise.
 */
public class CategoryLineView extends View
{
	public static final String TAG = "CategoryLineView";
	
	protected ArrayList<Integer> 	 	m_arrayColors = new ArrayList<Integer>();	
	protected float						m_fDensity = 1f;
	private int                         m_iDefaultWidth = 0;
	private boolean                     m_bNewInterface = false;
	protected Paint                     m_paint = new Paint();
    
	public CategoryLineView(Context context)
	{
		super(context);
		
		initialize();
	}

	public CategoryLineView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		initialize();
	}

	public CategoryLineView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		initialize();
	}
	
	protected void initialize()
	{
	    // In the layout editor App is not consulted, so the default width stays 0 and density 1.
	    if(isInEditMode() == false)
	    {
	        m_fDensity = App.getDisplayMetrics(getContext()).density;
	        
	        m_bNewInterface = App.useNewInterface(getContext());
	        
	        // Set our default width depending on if it's the new interface or not
	        if(m_bNewInterface == true)
	            m_iDefaultWidth = (int) (18 * m_fDensity); 
	        else
	            m_iDefaultWidth = (int) (12 * m_fDensity); 
	    }
	    
	    // Keeps onDraw() called even though the view has no background.
	    setWillNotDraw(false);
	}
	
	public void addColor(int iColor)
	{
		boolean bExists = false;
		
		for(Integer iExists: m_arrayColors)
		{
			// Unboxed value comparison. A repeat is skipped and causes no redraw.
			if(iExists == iColor)
				bExists = true;
		}
		
		// If it doesn't already exist then add it
		if(bExists == false)
		{
			m_arrayColors.add(iColor);
			
			invalidate();
		}	
	}
	
	public void clearColors()
	{
		// Only invalidates when something was actually removed.
		if(m_arrayColors.size() > 0)
		{
			m_arrayColors.clear();
			
			invalidate();
		}	
	}
	
	public void setColors(ArrayList<Integer> arrayColors)
	{
		// Null or empty clears every band.
		if(arrayColors == null || arrayColors.size() == 0)
		{
			clearColors();
			return;
		}
		
		boolean bChanged = false;
		
		// Compared by size, then element by element in order. Only a real difference causes a
		// rebuild and redraw.
		if(arrayColors.size() != m_arrayColors.size())
			bChanged = true;
		
		if(bChanged == false)
		{
		    int iCount = arrayColors.size();
		    for(int iIndex = 0; iIndex < iCount; iIndex++)
		    {
		        Integer iColor = arrayColors.get(iIndex);
		        if(iColor.intValue() != m_arrayColors.get(iIndex).intValue())
		        {
		            bChanged = true;
		            break;
		        }	
		    }	
		}
		
		if(bChanged == true)
		{
		    // Rebuilt through addColor(), which drops repeats within the new list.
		    clearColors();
		
    		for(Integer iColor: arrayColors)
    		{
    			addColor(iColor);
    		}	
		}	
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
	    super.onDraw(canvas);
	    
	    // our height and width of the full view
	    float iHeight = getMeasuredHeight();
	    float iWidth = getMeasuredWidth();
	    
	    // we only support drawing 4 lines currently
	    int iLineSegmentCount = m_arrayColors.size();
	    if(iLineSegmentCount > 4)
	        iLineSegmentCount = 4;
	    
	    // see if we have margins if the parent is a linear or relative layout
	    ViewGroup.LayoutParams layoutInfo = getLayoutParams();
	    // Margins come only from LinearLayout or RelativeLayout parameters. Any other parent
	    // counts as zero.
	    int iTopMargin = 0;
	    int iBottomMargin = 0;
	    if(layoutInfo instanceof android.widget.LinearLayout.LayoutParams)
	    {
	        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutInfo;
	        iTopMargin = params.topMargin;
	        iBottomMargin = params.bottomMargin;
	    }    
	    else if(layoutInfo instanceof android.widget.RelativeLayout.LayoutParams)
	    {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layoutInfo;
            iTopMargin = params.topMargin;
            iBottomMargin = params.bottomMargin;
        }    
        
        float iBarBottom = 0;
        float iBarTop = 0;
        
        // on the newer interface there is no top and bottom since we want most of the area
        if(m_bNewInterface == true)
        {
            iBarTop = 0;
            iBarBottom = iHeight - 0;
        }
        else
        {
            // On the older interface, height 40 with margins 4 and 6 gives a bar from 4 to 30.
            iBarTop = iTopMargin;
            iBarBottom = iHeight - iTopMargin - iBottomMargin;
        }
	    
        // do the drawing
        if(iLineSegmentCount > 0)
        {
            // Split the bar into as many segments as we have colors saved
            float iSegmentWidth = (int) (iWidth / iLineSegmentCount);
            float iBarLeft = 0;
            float iBarRight = 0;
            
            // The band width is truncated to whole pixels. Width 18 with 5 colors is capped at 4
            // bands of 4, leaving 2 pixels empty.
            for(int iIndex = 0; iIndex < iLineSegmentCount; iIndex++)
            {
                m_paint.setColor(m_arrayColors.get(iIndex));
                
                iBarLeft = (iIndex * iSegmentWidth);
                iBarRight = iBarLeft + iSegmentWidth;
                
                canvas.drawRect(iBarLeft, iBarTop, iBarRight, iBarBottom, m_paint);
            }
        }	
	}
	
	/**
	 * Width is the exact size, the smaller of default and limit, or the default. Height is the
	 * exact size. Under a limit it is square within that limit on the new interface, otherwise the
	 * parent's size. When unspecified it is square on the new interface, otherwise 0.
	 */
	@Override
    protected void onMeasure(int width, int height)
    {
        int widthMode = MeasureSpec.getMode(width);
        int widthSize = MeasureSpec.getSize(width);
        int heightMode = MeasureSpec.getMode(height);
        int heightSize = MeasureSpec.getSize(height);
        
        int measureWidth = widthSize;
        int measureHeight = heightSize;
         
        // Determine the width
        if (widthMode == MeasureSpec.EXACTLY) 
        {
            // Width set to a specific size in XML, or MATCH_PARENT?
            measureWidth = widthSize;
        } 
        else if (widthMode == MeasureSpec.AT_MOST) 
        {
            // Use the smaller of our requested size, and whatever the
            // parent will allow
            measureWidth = Math.min(m_iDefaultWidth, widthSize);
        } 
        else 
        {
            // Whatever we want, go for it! Or use getSuggestedMinimumWidth instead?
            measureWidth = m_iDefaultWidth;
        }      
       
        // Determine the height
        if (heightMode == MeasureSpec.EXACTLY) 
        {
            // Height set to a specific size in XML, or MATCH_PARENT
            measureHeight = heightSize;
        } 
        else if (heightMode == MeasureSpec.AT_MOST) 
        {
            // Use the smaller of our requested size, and whatever the
            // parent will allow
            
            if(m_bNewInterface == true)
                measureHeight = Math.min(measureWidth, heightSize);
        } 
        else 
        {
            // Whatever we want, go for it! Or use getSuggestedMinimumHeight instead?
            
            if(m_bNewInterface == true)
                measureHeight = measureWidth;
            else
                measureHeight = 0;
        }      
        
        setMeasuredDimension(measureWidth, measureHeight);
    }
}
