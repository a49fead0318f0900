/*
 * Splits a string into word placements (a word plus the spaces and newlines after it) and shows
 * each as a TextView inside horizontal row layouts that wrap to the view's width. Users select
 * words by tapping, or drag across words to select a range. Selection changes go to a
 * VoiceTextEditListener as indices into the placement list. The text and the placement list are
 * the model. The views are rebuilt from them in onMeasure, through layoutViews2, whenever
 * refresh() has set m_bForceRemakeViews or the width changes. In insert mode a placeholder view is
 * drawn before the selected word. Static helpers moveText and replaceTextInText edit plain strings
 * by character index and tidy the spacing and punctuation around the edit.
 */
package com.zaldanix.clusbsync;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

public class VoiceTextEditView extends LinearLayout
{

	/**
	 * In replace mode, layoutViews2 highlights the selected words and dragging builds a range. In
	 * insert mode only the placeholder view before the selected word is highlighted.
	 */
	public static final int WORDMODE_REPLACE = 1; //voice_box_edit_word_selected_replace
	public static final int WORDMODE_INSERT = 2;
	
	/**
	 * Text of both internal placeholder placements. buildText drops a final placement with this
	 * text, so it never reaches m_sText. Parsed words can never contain spaces, so a parsed word
	 * never equals it.
	 */
	public static final String END_ENTRY_SPACES = "   "; 
	
	public static final String TAG = "VoiceTextEditView";
	
	protected Paint m_cPaintText = null;
	protected Paint m_cPaintBorder = null;
	protected int m_iTextSizePixels = 20;
	/**
	 * Normalized text, or null before the first setText. rebuildText regenerates it from the
	 * placements without re-parsing, so their StartIndex and EndIndex then refer to the text as it
	 * was when last parsed.
	 */
	protected String m_sText = null;
	protected boolean m_bEditable = true;
	/**
	 * Words in text order. After each parse the list also ends with the shared
	 * m_cTextPlacementSpaceView. If the text is null the list stays empty, and if it is empty the
	 * list holds only that placeholder.
	 */
	protected ArrayList<TextPlacement> m_cArrayTextPlacements = new ArrayList<TextPlacement>();
	/**
	 * Filled once in initialize from m_cPaintText and read by layoutViews to space lines.
	 */
	protected Paint.FontMetrics m_cFontMetrics = new Paint.FontMetrics();
	/**
	 * Selected placements in text order. Entry 0 is the cursor that setText,
	 * onTextSelectionChanged and the insert placeholder position are based on. Lookups such as
	 * indexOf compare by identity, because TextPlacement does not override equals.
	 */
	protected ArrayList<TextPlacement> m_arrayTextPlacementsSelected = new ArrayList<TextPlacement>();
	protected Typeface m_cFont = null;
	protected int m_iTextColor = 0;
	protected VoiceTextEditListener m_cListener = null;
	protected float m_fTouchStartX = 0;
	protected float m_fTouchStartY = 0;
	/**
	 * Word view under the finger at ACTION_DOWN, or null when the touch landed in padding, a gap,
	 * or a spacer row.
	 */
	protected TextView m_textviewTouchStart = null;
	/**
	 * Views currently painted as selected. It is created lazily and replaced wholesale by
	 * selectingViewsBetweenViews. clearSelectingViews repaints these views but does not empty the
	 * list.
	 */
	protected ArrayList<TextView> m_arrayTouchViewsSelecting = null;
	protected boolean m_bLongPressing = false;
	/**
	 * Reset on every ACTION_DOWN and ACTION_UP. While true, ACTION_MOVE and ACTION_UP treat the
	 * gesture as dragging the selection towards deletion above or below the view.
	 */
	protected boolean m_bDraggingSelection = false;
	/**
	 * Drop target read by moveSelectedTextBeforeFocus. Its tag must be a TextPlacement.
	 */
	protected TextView m_textviewDragFocus = null;
	/**
	 * Set by refresh and consumed by the next onMeasure, which then rebuilds every child view.
	 */
	protected boolean m_bForceRemakeViews = false;
	/**
	 * One shared placement appended after the last word on every parse, so there is a tappable
	 * slot at the end of the text. Its StartIndex is set to the text length and its EndIndex stays
	 * 0.
	 */
	protected TextPlacement m_cTextPlacementSpaceView = null;
	/**
	 * Drawn in insert mode just before the placement at m_iTextPlacementInsertBeforeSpacePosition.
	 * It is never stored in m_cArrayTextPlacements. Its Spaces of 1 makes a space view follow it.
	 */
	protected TextPlacement m_cTextPlacementInsertBeforeSpace = null;
	protected TextView m_cViewInsertBeforeSpace = null;
	/**
	 * The view of the real word that the insert placeholder precedes. getViewsBetweenViews swaps
	 * it in when the placeholder itself is a range end. Both view fields are nulled wherever all
	 * views are removed.
	 */
	protected TextView m_cLinkedViewInsertBeforeSpace = null;
	/**
	 * Index of the first selected placement as last seen by onTextSelectionChanged. It is -1 until
	 * then, so no placeholder is drawn in insert mode before the first selection is reported.
	 */
	protected int m_iTextPlacementInsertBeforeSpacePosition = -1;
	/**
	 * Zero means use the default. getSelectedBackground resolves 0 to the default selected
	 * drawable, and the text colour falls back to m_iTextColor.
	 */
	protected int m_iSelectedBackground = 0;
	protected int m_iSelectedTextColor = 0;
	protected int m_iWordMode = VoiceTextEditView.WORDMODE_REPLACE;
	
	/**
	 * Forwards a click on a word view to onTextViewSelected. The cast assumes the clicked view is
	 * a TextView.
	 */
	private View.OnClickListener m_cTextViewClickable = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			onTextViewSelected((TextView)view);
		}
	};
	
    /**
     * Word and trailing whitespace. Text never contains ' ', '\r' or '\n'. StartIndex is the
     * word's first character in m_sText, and EndIndex is the index of the first whitespace after
     * it (exclusive end), or the text length. The fields x, y, width and height are written only
     * by layoutViews.
     */
    public static class TextPlacement
    {
        public String Text = null;
        public float x = 0;
        public float y = 0;
        public float width = 0;
        public float height = 0;
        public int NewLines = 0;
        public int Spaces = 0;
        public int StartIndex = 0;
        public int EndIndex = 0;
        
        public RectF getRectF()
        {
            return new RectF( x, y, x+width, y+height );
        }
        
        /**
         * Rebuilds the word with its trailing whitespace, newlines first and then spaces. For
         * example, Text "hi" with NewLines 1 and Spaces 2 gives "hi\n  ". Spaces that stood before
         * a newline are not kept, so "a \nb" round-trips as "a\nb".
         */
        public String getFullText()
        {
            String sReturn = Text;
            
            for ( int iCount = 0; iCount < NewLines; iCount++)
                sReturn += "\n";
            for ( int iCount = 0; iCount < Spaces; iCount++)
                sReturn += " ";
            
            return sReturn;
        }
    }
	
    /**
     * Each constructor calls initialize, so the paints, gesture detector and placeholder
     * placements exist before any other method runs.
     */
    public VoiceTextEditView(Context context) 
    {
        super(context);
        initialize();
    }
    public VoiceTextEditView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        initialize();
    }
    public VoiceTextEditView(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
        initialize();
    }
    
    /**
     * Only TextViews created afterwards pick up the font, so the views are rebuilt through
     * refresh. When the text is empty nothing is rebuilt, and the font is applied when text is set
     * later.
     */
    public void setTypeface(Typeface typeface)
    {
        m_cFont = typeface;
        
        if ( m_sText != null && m_sText.length() > 0 )
            refresh();
    }
    
    protected void refresh()
    {
        // The flag makes the next onMeasure rebuild the views even if the width is unchanged.
        // requestLayout schedules that measure pass.
        m_bForceRemakeViews = true;
        invalidate();
        requestLayout();
    }

    /**
     * CRLF is replaced before lone CR, so a Windows line end becomes one newline rather than two.
     * For example, "a\r\nb\rc" becomes "a\nb\nc". Null passes through unchanged.
     */
    public String normalizeText(String sText)
    {
        
        if ( sText != null )
        {
            sText = sText.replace("\r\n", "\n");
            sText = sText.replace("\r", "\n");
        }
        
        return sText;
    }

    public void setText( String sText )
    {
    	setText(sText, SET_ACTION_CLEAR);
    }
    
    /**
     * SET_ACTION_NONE is not tested by name in setText, so it behaves like SET_ACTION_REPLACE
     * there.
     */
    public static final int SET_ACTION_CLEAR = 0; // default, select the first word
    public static final int SET_ACTION_REPLACE = 1; // keep the selected word's index
    public static final int SET_ACTION_INSERT = 2; // keep the selected word's distance from the end
    public static final int SET_ACTION_NONE = 3;
    
    /**
     * Keeps the cursor across a text change. REPLACE reuses the old placement index, and INSERT
     * keeps the distance from the end. For example, with 6 old placements and the cursor at index
     * 4, INSERT stores 6-4=2. With 8 new placements it selects 8-2=6, and REPLACE would select 4.
     * If the stored index is out of range in the new list, nothing is selected, and layoutViews2
     * later selects the first placement.
     */
    public void setText( String sText, int iAction)
    {
    	boolean bWordCleared = false;
    	TextPlacement cUseTextPlacement = null;
    	int iTextCursorIndex = -1;
    	
    	// The old selection must be read before parsing replaces every placement object except the
    	// shared trailing placeholder.
    	if ( m_arrayTextPlacementsSelected.size() >= 1)
    		cUseTextPlacement = m_arrayTextPlacementsSelected.get(0);
    	
    	if ( cUseTextPlacement != null && iAction != SET_ACTION_CLEAR )
    	{
	    	iTextCursorIndex = m_cArrayTextPlacements.indexOf(cUseTextPlacement);
	    	
	    	if ( iTextCursorIndex >= 0 && iAction == SET_ACTION_INSERT )
	    		iTextCursorIndex = m_cArrayTextPlacements.size()-iTextCursorIndex ;
    	}
    	
    	// No usable old cursor: there was no selection, the action was CLEAR, or the selected
    	// placement was no longer in the list. The first word is chosen and the listener is told
    	// below.
    	if ( iTextCursorIndex == -1 )
    	{
    		bWordCleared = true;
    		iTextCursorIndex = 0;
    	}
    	
    	m_sText = normalizeText(sText);
        
        parseTextIntoTextPlacements();
        
        m_arrayTextPlacementsSelected.clear();
        
        if ( m_cArrayTextPlacements.size() > 0 )
        {
        	// A cleared cursor of 0 is used directly even for INSERT, so the first word is
        	// selected rather than the trailing placeholder.
        	if ( iAction == SET_ACTION_INSERT && bWordCleared == false )
        		iTextCursorIndex = m_cArrayTextPlacements.size()-iTextCursorIndex;
        	
        	if ( iTextCursorIndex < m_cArrayTextPlacements.size() && iTextCursorIndex >= 0 )
        		m_arrayTextPlacementsSelected.add(m_cArrayTextPlacements.get(iTextCursorIndex));
        }
        
        // Stale views still carry tags of the old placements, so they are dropped at once.
        // layoutViews2 creates the new ones on the next measure.
        removeAllViews();
        
        m_cLinkedViewInsertBeforeSpace = null;
        m_cViewInsertBeforeSpace = null;
        refresh();
        
        // When the previous cursor carried over, the listener is not called from here.
        if ( m_bEditable && bWordCleared )
        	onTextSelectionChanged();
    }
    
    /**
     * The base size of 20 is scaled by the display density, so density 2 gives 40 pixels.
     * m_cPaintText and m_cFontMetrics keep this size. setTextSize only changes the size of
     * TextViews created later.
     */
    protected void initialize()
    {
        m_iTextSizePixels = (int)(20 * App.getDisplayMetrics(getContext()).density);
        m_cPaintText = new Paint(Paint.ANTI_ALIAS_FLAG);
        m_cPaintText.setColor(Color.BLACK);
        m_cPaintText.setTextSize(m_iTextSizePixels);
        
        m_cPaintBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
        m_cPaintBorder.setColor(Color.CYAN);
        m_cPaintText.getFontMetrics(m_cFontMetrics);
        
        m_iTextColor = getContext().getResources().getColor(android.R.color.black);
        
        setOrientation(LinearLayout.VERTICAL);
        
        // A long press is reported to the listener through the detector that onTouchEvent feeds
        // with every event.
        m_gestureDetector = new GestureDetector(getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                	@Override
                    public void onLongPress(MotionEvent e) 
                    {
                		super.onLongPress(e);
                		
                		if ( m_cListener != null )
                			m_cListener.onLongPress(VoiceTextEditView.this);
                    }
               });
        
        // The insert placeholder gets Spaces 1 so a space view separates it from the word it
        // precedes. The end placeholder has no spaces and so gets no space view.
        m_cTextPlacementInsertBeforeSpace = new TextPlacement();
        m_cTextPlacementInsertBeforeSpace.Text = END_ENTRY_SPACES;
        m_cTextPlacementInsertBeforeSpace.Spaces = 1;

        m_cTextPlacementSpaceView = new TextPlacement();
        m_cTextPlacementSpaceView.Text = END_ENTRY_SPACES;
        
        // Runs while there are no child views yet, so it only stores the replace-mode background
        // and text colour for layoutViews2 to use.
        updateWordMode();
    }

    /**
     * Only ' ', '\r' and '\n' count, so a tab stays inside a word.
     */
    public static boolean isWhiteSpace(char cChar)
    {
        boolean bWhiteSpace = false;
        
        if ( isSpace(cChar) || isNewLine(cChar))
            bWhiteSpace = true;

        return bWhiteSpace;
    }
    public static boolean isNewLine(char cChar)
    {
        boolean bNewLine = false;
        
        switch ( cChar )
        {
            case '\r':
            case '\n':
                bNewLine = true;
                break;
        }
        
        return bNewLine;
    }
    
    /**
     * Only '.', '!' and '?' end a sentence here. Commas and other marks are treated as ordinary
     * characters.
     */
    public static boolean isPunctuation(char cChar)
    {
        boolean bPunctuation = false;
        
        switch ( cChar )
        {
            case '.':
            case '!':
            case '?':
                bPunctuation = true;
                break;
        }
        
        return bPunctuation;
    }

    public static boolean isSpace(char cChar)
    {
        boolean bSpace = false;
        
        switch ( cChar )
        {
            case ' ':
                bSpace = true;
                break;
        }
        
        return bSpace;
    }
    
    /**
     * Traced on "Hi  there\nyou". "Hi" has start 0, end 2 and Spaces 2. "there" has start 4, end 9
     * and NewLines 1. "you" has start 10, and its end 13 comes from the EndIndex==0 rule, with
     * Spaces 0+1. The end placeholder follows with StartIndex 13. Leading whitespace produces a
     * first placement with empty Text.
     */
    protected void parseTextIntoTextPlacements()
    {
        m_cArrayTextPlacements.clear();
        
        if ( m_sText == null )
            return;
        
        int iLength = m_sText.length();
        int iIndex = 0;
        TextPlacement cTextPlacementLast = null;
        
        while ( iIndex < iLength)
        {
            TextPlacement cTextPlacement = new TextPlacement();
            cTextPlacement.Text = "";
            
            while ( iIndex < iLength)
            {
                char cChar = m_sText.charAt(iIndex);
                
                if ( isWhiteSpace(cChar) )
                {
                    cTextPlacement.EndIndex = iIndex;
                    
                    // Entered only while iIndex < iLength, and the bounds check after each
                    // increment stops the scan at the end of the text.
                    while ( isWhiteSpace(m_sText.charAt(iIndex)))
                    {
                        if ( isSpace(m_sText.charAt(iIndex)) )
                            cTextPlacement.Spaces++;
                        else if ( isNewLine(m_sText.charAt(iIndex)) )
                        {
                            cTextPlacement.NewLines++;
                            // Only spaces after the last newline are counted. For example, "a \n
                            // b" gives "a" NewLines 1 and Spaces 2.
                            cTextPlacement.Spaces = 0; // only use the spaces after the new line.
                        }
                        
                        iIndex++;
                        
                        if ( iIndex >= iLength )
                            break;
                    }

                    // iIndex already points past the whitespace, so the outer loop's increment
                    // must be skipped.
                    break;
                }
                else
                {
                    if ( cTextPlacement.Text.length() == 0 )
                        cTextPlacement.StartIndex = iIndex;
                    
                    cTextPlacement.Text = cTextPlacement.Text + cChar;
                }
                
                iIndex++;
            }
            
            // EndIndex is still 0 when no whitespace followed, so the word runs to the end of the
            // text. For leading whitespace it becomes the index of the first character after that
            // whitespace.
            if ( cTextPlacement.EndIndex == 0 )
                cTextPlacement.EndIndex = iIndex;
            
            m_cArrayTextPlacements.add(cTextPlacement);
            cTextPlacementLast = cTextPlacement;
        }
        
        // The last word gets one more space so a gap is drawn before the end placeholder.
        // getFullText includes that space, so text rebuilt by rebuildText ends with it.
        if ( cTextPlacementLast != null )
            cTextPlacementLast.Spaces++;
        
        m_cTextPlacementSpaceView.StartIndex = m_sText.length();
        m_cArrayTextPlacements.add(m_cTextPlacementSpaceView);
    }
    
    /**
     * Rebuilds all child views. Each word view is measured at its natural width and appended to
     * the current row. A new row starts when the word would exceed the width inside the padding.
     * For example, with 300 available, a row at 250 and an 80-wide word, the word starts a new
     * row. Space views are added only where they fit, and newlines start new rows.
     */
    protected void layoutViews2(int iWidth)
    {
    	int iLeftRightPadding = getPaddingLeft()+getPaddingRight();
        float fLineWidth = 0;
        int iAvailableWidth = iWidth-iLeftRightPadding;
        float fSpaceWidth = m_cPaintText.measureText(" ");
        float fSpacing = m_cPaintText.getFontSpacing();
        
        Log.d(TAG, "layoutViews2()");
        
        removeAllViews();
        
        m_cLinkedViewInsertBeforeSpace = null;
        m_cViewInsertBeforeSpace = null;
        
        LinearLayout linearlayoutLine = createLineLayout();
        addView(linearlayoutLine);
        
        if ( m_arrayTouchViewsSelecting == null )
            m_arrayTouchViewsSelecting = new ArrayList<TextView>(); 
        
        boolean bSelectedFirst = false;
        // With nothing selected, the first placement becomes the selection and the listener is
        // told at the end of this method.
        if ( m_arrayTextPlacementsSelected.size() == 0 )
        {
        	bSelectedFirst = true;
        	m_arrayTextPlacementsSelected.add(m_cArrayTextPlacements.get(0));
            TextView textViewFirst = getTextView(m_cArrayTextPlacements.get(0));
            if ( textViewFirst != null )
                m_arrayTouchViewsSelecting.add(textViewFirst);
        }
            
        int iCount = m_cArrayTextPlacements.size();
        boolean bAddedInsertBeforeSpace = false;
        for ( int iIndex = 0; iIndex < iCount; iIndex++)
        {
            TextPlacement cTextPlacement;
            
            // In insert mode the placeholder is emitted once when the loop reaches the cursor
            // index. iIndex is then stepped back so the real placement at that index follows it.
            // With a cursor at 2 the order is p0, p1, placeholder, p2.
            if ( m_bEditable && m_iWordMode == VoiceTextEditView.WORDMODE_INSERT && iIndex == m_iTextPlacementInsertBeforeSpacePosition && bAddedInsertBeforeSpace == false )
            {
                cTextPlacement = m_cTextPlacementInsertBeforeSpace;
                iIndex--;
                bAddedInsertBeforeSpace = true;
            }
            else
                cTextPlacement = m_cArrayTextPlacements.get(iIndex);
            
            // A read-only view never shows the trailing end slot.
            if ( m_bEditable == false && cTextPlacement == m_cTextPlacementSpaceView )
            	continue;
            
            TextView textView = createTextView(cTextPlacement);
            // Unspecified mode lets each TextView report the natural width of its text for the
            // wrapping decision.
            textView.measure(MeasureSpec.makeMeasureSpec(LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED));
            float fViewWidth = textView.getMeasuredWidth();
            textView.invalidate();
            
            // The placeholder view and the word view it precedes are remembered so touches and
            // range selection can map one to the other.
            if ( cTextPlacement == m_cTextPlacementInsertBeforeSpace )
            {
                {
                    textView.setBackgroundResource(getSelectedBackground());
                    
                    if ( m_cViewInsertBeforeSpace == null )
                        m_cViewInsertBeforeSpace = textView;
                }
            }
            else
            {
                if ( iIndex == m_iTextPlacementInsertBeforeSpacePosition )
                    m_cLinkedViewInsertBeforeSpace = textView;
            }
            
            // The width check ignores whether the row is empty. A word wider than the whole row
            // therefore still moves to a fresh row, leaving the previous row without it.
            if ( fViewWidth + fLineWidth > iAvailableWidth )
            {
                linearlayoutLine = createLineLayout();
                addView(linearlayoutLine);

                fLineWidth = 0;
            }
            
            linearlayoutLine.addView(textView);
            fLineWidth += fViewWidth;
            
            // Words are painted selected only in replace mode. In insert mode only the placeholder
            // shows the cursor.
            if ( (m_bEditable && m_iWordMode == VoiceTextEditView.WORDMODE_REPLACE) && m_arrayTextPlacementsSelected.indexOf(cTextPlacement) >= 0 )
            {
            	textView.setBackgroundResource(getSelectedBackground());
	            if ( m_iSelectedTextColor != 0 )
	            	textView.setTextColor(m_iSelectedTextColor);
	            
                if ( m_arrayTouchViewsSelecting.indexOf(textView) < 0 )
                    m_arrayTouchViewsSelecting.add(textView);
            }
            
            // The first test uses the paint's space width, and the second uses the width the space
            // view actually measured. When the spaces don't fit, they are dropped and the next
            // word wraps.
            if ( cTextPlacement.Spaces > 0 && fLineWidth + (fSpaceWidth * cTextPlacement.Spaces ) < iAvailableWidth )
            {
                {
                    textView = createTextSpaceView(cTextPlacement);
                    textView.measure(MeasureSpec.makeMeasureSpec(LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED));
                    fViewWidth = textView.getMeasuredWidth();
                    textView.invalidate();
                    
                    if ( fLineWidth + fViewWidth <= iAvailableWidth )
                    {
                        linearlayoutLine.addView(textView);
                        fLineWidth += fViewWidth;
                    }
                }
            }
            
            // The last placement never opens new rows. For NewLines 3, a spacer row of height 2 ×
            // font spacing is added, then a fresh row for the next word.
            if ( cTextPlacement.NewLines > 0 )
            {
                if ( iIndex < iCount-1 )
                {
                    if ( cTextPlacement.NewLines > 1 )
                    {
                        linearlayoutLine = createLineLayout();

                        // The params are the object set in createLineLayout, so changing the
                        // height before addView takes effect.
                        LayoutParams layoutparams = (LayoutParams)linearlayoutLine.getLayoutParams();
                        layoutparams.height = (int)(fSpacing * (cTextPlacement.NewLines-1));
                        addView(linearlayoutLine);
                    }

                    linearlayoutLine = createLineLayout();
                    addView(linearlayoutLine);
                    fLineWidth = 0;
                }
            }
        }
        
        if ( m_bEditable && bSelectedFirst == true )
        	onTextSelectionChanged();
    }
    
    /**
     * Row container: one horizontal row sized to its content.
     */
    protected LinearLayout createLineLayout()
    {
        LinearLayout linearlayout = new LinearLayout(getContext());
        LayoutParams layoutparams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        linearlayout.setLayoutParams(layoutparams);
        linearlayout.setOrientation(LinearLayout.HORIZONTAL);
        
        return linearlayout;
    }
    
    /**
     * Holds the placement's trailing spaces. It has no tag and no typeface, and isTextSpaceView
     * identifies it by the missing tag and blank text.
     */
    protected TextView createTextSpaceView(TextPlacement cTextPlacement)
    {
        TextView textView = new TextView(getContext());
        LayoutParams layoutparams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(layoutparams);
        
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_iTextSizePixels);
        
        String sText = "";
        
        for ( int iIndex = 0; iIndex < cTextPlacement.Spaces; iIndex++)
            sText += " ";
        
        textView.setText(sText);
        
        return textView;
    }
    
    /**
     * The placement is stored as the tag, which links a view back to its word. getTextView and
     * getSelectedViews find views by this tag.
     */
    protected TextView createTextView(TextPlacement cTextPlacement)
    {
        TextView textView = new TextView(getContext());
        LayoutParams layoutparams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(layoutparams);
        
        textView.setText(cTextPlacement.Text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_iTextSizePixels);
        textView.setTag(cTextPlacement);
        textView.setTextColor(m_iTextColor);
        
        if ( m_cFont != null )
            textView.setTypeface(m_cFont);
        
        if ( m_bEditable == true )
        {
            textView.setBackgroundResource(R.drawable.voice_box_edit_word_selectable);
            
            layoutparams = (LayoutParams)textView.getLayoutParams();
            layoutparams.bottomMargin = 0;
            textView.setPadding(0,0,0,0);
        }
        
        return textView;
    }
    
    /**
     * Returns null when the views have not been built yet, or when a placement has no view, such
     * as the end slot in read-only mode.
     */
    protected TextView getTextView( TextPlacement cTextPlacement )
    {
        TextView textView = null;
        View view = findViewWithTag(cTextPlacement);
        
        if ( view instanceof TextView )
            textView = (TextView)view;
        
        return textView;
    }
    
    /**
     * Computes x and y for each placement as text drawn directly with m_cPaintText, without
     * creating views. y starts one font top below the top padding, so the first baseline sits
     * inside the padding. A word that overflows moves down one line unless it already starts the
     * line. Newlines move down NewLines × (height + leading).
     */
    protected void layoutViews(int iWidth)
    {
        Paint.FontMetricsInt metrics = m_cPaintText.getFontMetricsInt();
        m_cPaintText.getFontMetricsInt(metrics);
        
        float x = getPaddingLeft();
        int iWidthEnd = iWidth-getPaddingLeft()-getPaddingRight();
        float y = getPaddingTop()+(-m_cFontMetrics.top);
        float fSpaceWidth = m_cPaintText.measureText(" ");
        float fHeight = m_cFontMetrics.descent-m_cFontMetrics.ascent;
        float fHeightWithSpace = m_cFontMetrics.leading + fHeight;
        
        int iCount = m_cArrayTextPlacements.size();
        
        for ( int iIndex = 0; iIndex < iCount; iIndex++)
        {
            TextPlacement cTextPlacement = m_cArrayTextPlacements.get(iIndex); 

            cTextPlacement.width = m_cPaintText.measureText(cTextPlacement.Text);
            cTextPlacement.height = fHeight;
            
            if ( cTextPlacement.width+x > iWidthEnd )
            {
                if ( x > getPaddingLeft() )
                    y += fHeightWithSpace;
                
                x = getPaddingLeft();
            }
            
            cTextPlacement.x = x;
            cTextPlacement.y = y;
            
            x += cTextPlacement.width;
            
            if ( cTextPlacement.Spaces > 0 )
                x += cTextPlacement.Spaces * fSpaceWidth; 
            
            if ( cTextPlacement.NewLines > 0 )
            {
                y += cTextPlacement.NewLines * fHeightWithSpace;
                x = getPaddingLeft();
            }
        }
    }
    
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * The first super call yields the measured width. If it differs from the spec size, if text
     * exists but no views do, or if a rebuild was requested, the rows are rebuilt for the spec
     * width. The view is then measured again so the new children count.
     */
    protected void onMeasure  (int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        int iMeasuredWidth = getMeasuredWidth();
        int iMeasuredHeight = getMeasuredHeight();
        
        int iSizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        int iSizeHeight = MeasureSpec.getSize(heightMeasureSpec);
        int iModeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int iModeHeight = MeasureSpec.getMode(heightMeasureSpec);

        // Rebuild the views when the width changed, when text has no views yet, or when forced
        if ( iMeasuredWidth != iSizeWidth || (getChildCount() == 0 && m_sText != null && m_sText.length() > 0) || m_bForceRemakeViews == true )
        {
            m_bForceRemakeViews = false;
            layoutViews2(iSizeWidth);
            
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
    
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
    }
    
    /**
     * The first selected placement is the cursor. It is null when nothing is selected.
     */
    protected TextPlacement getSelectedTextPlacement()
    {
        if ( m_arrayTextPlacementsSelected.size() == 0 )
            return null;
        
        return m_arrayTextPlacementsSelected.get(0);
    }
    
    private GestureDetector m_gestureDetector = null;
    
    /**
     * Removes the selected placements and rebuilds m_sText from those left. The cursor then moves
     * to the first removed index, or one back when that index reaches the last entry. For example,
     * with 6 entries and index 4 deleted, 5 remain and index 3 is selected. Until the requested
     * rebuild runs, the old views are still attached, so selectWordByIndex finds the surviving
     * view by its tag.
     */
    protected void deleteSelectedText()
    {
        if ( m_arrayTextPlacementsSelected != null && m_arrayTextPlacementsSelected.size() > 0 )
        {
            int iIndexFirst = m_cArrayTextPlacements.indexOf(m_arrayTextPlacementsSelected.get(0));
            
            for ( TextPlacement cTextPlacement : m_arrayTextPlacementsSelected )
                m_cArrayTextPlacements.remove(cTextPlacement);
            
            deselectTextView();
            
            rebuildText();
            refresh();
            
            if ( iIndexFirst >= m_cArrayTextPlacements.size()-1 && iIndexFirst > 0 )
                iIndexFirst--;

            selectWordByIndex( iIndexFirst );
        }
    }
    
    protected boolean isTextSelected()
    {
        if ( m_arrayTextPlacementsSelected == null || m_arrayTextPlacementsSelected.size() == 0 )
            return false;

        return true;
    }
    
    /**
     * Repaints the selected words as unselected, empties the selection and reports -1,-1.
     * m_arrayTouchViewsSelecting is left as it was.
     */
    protected void deselectTextView()
    {
        if ( m_arrayTextPlacementsSelected == null || m_arrayTextPlacementsSelected.size() == 0 )
            return;

        for ( TextPlacement cTextPlacement : m_arrayTextPlacementsSelected )
        {
            TextView textView = getTextView(cTextPlacement);
            
            if ( textView != null )
            {
                textView.setBackgroundResource(R.drawable.voice_box_edit_word_selectable);
                textView.setTextColor(m_iTextColor);
            }
        }

        m_arrayTextPlacementsSelected.clear();
        onTextSelectionRemoved();
    }

    /**
     * deselectTextView first reports -1,-1, then selectViews reports the new one-word selection.
     * That report may call refresh and schedule a rebuild if the cursor index moved. The final add
     * is skipped because selectViews has already stored the tag.
     */
    protected void onTextViewSelected( TextView textView )
    {
        if ( textView == null )
            return;

        deselectTextView();
        
        ArrayList<TextView> arrayTextView = new ArrayList<TextView>();
        
        arrayTextView.add(textView);
        selectViews(arrayTextView);

        if ( m_bEditable )
            textView.setBackgroundResource(getSelectedBackground());
        
        if ( m_arrayTouchViewsSelecting == null )
            m_arrayTouchViewsSelecting = new ArrayList<TextView>();
        
        if ( m_arrayTouchViewsSelecting.indexOf(textView) < 0 )
            m_arrayTouchViewsSelecting.add(textView);
        
        if ( m_arrayTextPlacementsSelected.indexOf((TextPlacement)textView.getTag()) < 0 )
            m_arrayTextPlacementsSelected.add((TextPlacement)textView.getTag());
    }
    
    protected void rebuildText()
    {
        m_sText = buildText(m_cArrayTextPlacements);
    }
    
    /**
     * Joins each placement's getFullText. For example, "Hi" with Spaces 1 and "you" with NewLines
     * 1 give "Hi you\n". A final placeholder is skipped by its text, which covers both
     * placeholders.
     */
    protected String buildText( ArrayList<TextPlacement> arrayTextPlacement )
    {
        int iCount = arrayTextPlacement.size();
        String sText = "";

        for ( int iIndex = 0; iIndex < iCount; iIndex++)
        {
            TextPlacement cTextPlacement = arrayTextPlacement.get(iIndex);

            // Do not select end spaces if selected as last.
            if ( iIndex == iCount - 1 && cTextPlacement.Text.equals(END_ENTRY_SPACES) ) 
            	break; 
            
            sText += cTextPlacement.getFullText();
        }
        
        return sText;
    }
    
    // Returns the selected text but ignores end spaces.  Trims whitespace at the beginning and end. 
    public String getSelectedTextString()
    {
    	// For example, "Hi" with Spaces 2 and "there" with NewLines 1 build "Hi  there\n", which
    	// trims to "Hi  there".
    	String sText = buildText( m_arrayTextPlacementsSelected );
    	
    	return sText.trim();
    }
    
    protected void selectText( TextPlacement cTextPlacement )
    {
        TextView textView = getTextView(cTextPlacement);
        onTextViewSelected(textView);
    }
    
    /**
     * The last placement is normally the end placeholder, so this selects the slot after the last
     * word.
     */
    protected void selectEndText()
    {
        if ( m_cArrayTextPlacements.size() > 0 )
        {
            TextPlacement cTextPlacement = m_cArrayTextPlacements.get(m_cArrayTextPlacements.size()-1 );
            selectText(cTextPlacement);
        }
    }
    
    /**
     * The count includes the end placeholder.
     */
    protected int getWordCount()
    {
        return m_cArrayTextPlacements.size();
    }
    
    /**
     * An out-of-range index is ignored. If the placement has no view, onTextViewSelected returns
     * early and the selection is left unchanged.
     */
    protected void selectWordByIndex( int iIndex )
    {
        if ( iIndex < m_cArrayTextPlacements.size() && iIndex >= 0 )
            selectText( m_cArrayTextPlacements.get(iIndex));
    }

    /**
     * Always returns true so every later event of the gesture is delivered here. The gesture
     * detector sees each event after the switch, so long-press timing uses the same stream.
     */
    public boolean onTouchEvent (MotionEvent event)
    {
        super.onTouchEvent(event);
        
        int iAction = event.getAction();
        int iActionFiltered = iAction & MotionEvent.ACTION_MASK;
        
        switch ( iActionFiltered )
        {
            case MotionEvent.ACTION_DOWN:
            {
                // The start view is what ACTION_UP compares against to tell a tap on one word from
                // a range.
                m_fTouchStartX = event.getX();
                m_fTouchStartY = event.getY();
                
                m_textviewTouchStart = findTextViewByPosition((int)event.getX(), (int)event.getY());
            
                m_bLongPressing = false;
                m_bDraggingSelection = false;
                m_textviewDragFocus = null;
                
                break;
            }
            case MotionEvent.ACTION_UP:
            {
                if ( m_bDraggingSelection)
                {
                    // Releasing above or below the view deletes the selection and reports the new
                    // text as ACTION_DELETE.
                    if ( event.getY() < 0 || event.getY() > getBottom()-getTop())
                    {
                        deleteSelectedText();
                        
                        if ( m_cListener !=  null )
                            m_cListener.onTextUpdated(this, m_sText, VoiceTextEditListener.ACTION_DELETE);
                    }
                    else
                    {
                        TextView textView = findTextViewByPosition((int)event.getX(), (int)event.getY());
                        
                        // Released on a different view: only the word under the finger is
                        // selected. If there is no word there, selectingViewsBetweenViews does
                        // nothing and selectViews re-commits the current highlight list.
                        if ( textView != m_textviewTouchStart )
                        {
                            deselectTextView();
                            clearSelectingViews();
                            selectingViewsBetweenViews(textView, textView);
                            selectViews(m_arrayTouchViewsSelecting);
                        }
                        else
                        	onTextSelectionChanged();
                    }
                }
                else if ( m_bLongPressing == false )
                {
                    TextView textView = findTextViewByPosition((int)event.getX(), (int)event.getY());

                    if ( m_textviewTouchStart != null && textView != null )
                    {
                        // A tap that started and ended on the same word selects that word. A range
                        // built during ACTION_MOVE in replace mode is committed here instead.
                        if ( textView == m_textviewTouchStart && isTextSpaceView(m_textviewTouchStart) == false )
                        {
                            {
                                selectingViewsBetweenViews(textView, textView);
                                
                                if ( m_arrayTouchViewsSelecting.size() > 0 )
                                    selectViews(m_arrayTouchViewsSelecting);
                            }
                        }
                        else if ( m_iWordMode == VoiceTextEditView.WORDMODE_REPLACE ) 	
                        {
                        	if ( m_arrayTouchViewsSelecting.size() > 0 )
                                selectViews(m_arrayTouchViewsSelecting);
                        }
                    }
                    else 
                    {
                        // Released outside any word: the first real word of the first row is
                        // selected.
                        ArrayList<TextView> arrayTextView = new ArrayList<TextView>();
                        
                        arrayTextView.add(getFirstView());
                        
                        selectViews(arrayTextView);
                    }
                }
                
                m_bLongPressing = false;
                m_bDraggingSelection = false;
                break;
            }
            case MotionEvent.ACTION_MOVE:
            {
                if ( m_bDraggingSelection )
                {
                    int iColor = getSelectedBackground(); 
                    
                    // Inside the view's height, onTextDeleting(-1,-1) withdraws the delete
                    // preview. Outside it, the character range from the first selected StartIndex
                    // to the last selected EndIndex is reported and the views are painted with the
                    // deleting drawable.
                    if ( event.getY() >= 0 && event.getY() <= (getBottom()-getTop()) )
                    {
                        if ( m_cListener != null )
                        	m_cListener.onTextDeleting(this, -1, -1);
                    }
                    else
                    {
                        if ( m_cListener != null && m_arrayTextPlacementsSelected != null && m_arrayTextPlacementsSelected.size() > 0 )
                            m_cListener.onTextDeleting(this, m_arrayTextPlacementsSelected.get(0).StartIndex, m_arrayTextPlacementsSelected.get(m_arrayTextPlacementsSelected.size()-1).EndIndex);
                        iColor = R.drawable.voice_box_edit_word_selected_deleting;
                    }
                    
                    for ( View view : m_arrayTouchViewsSelecting )
                        view.setBackgroundResource(iColor);
                }
                else if ( m_iWordMode == VoiceTextEditView.WORDMODE_REPLACE )
                {
                    // The range from the start word to the word under the finger is repainted on
                    // every move. The placement selection is cleared, reporting -1,-1, and
                    // committed again only on ACTION_UP.
                    TextView textView = findTextViewByPosition((int)event.getX(), (int)event.getY());
                    
                    if ( m_textviewTouchStart != null && textView != null && m_textviewTouchStart != textView )
                    {
                        deselectTextView();
                        selectingViewsBetweenViews(m_textviewTouchStart, textView);
                    }
                }
                
                break;
            }
        }   
        
        m_gestureDetector.onTouchEvent(event);
        
        return true;
    }
    
    /**
     * Skips placeholder and space views at the start of the first row. For a row [placeholder,
     * space, "Hi"] it returns "Hi". It returns null when the row holds only those views.
     */
    protected TextView getFirstView()
    {
        if ( getChildCount() <= 0 )
            return null;
        
        LinearLayout linearlayoutLine = (LinearLayout)getChildAt(0);
        
        if ( linearlayoutLine.getChildCount() <= 0 )
            return null;
        
        TextView textView = (TextView)linearlayoutLine.getChildAt(0);
        
        int iCount = 0;
        
        while ( isTextInsertBeforeSpaceView(textView) || isTextSpaceView(textView))
        {
        	iCount++;
        	if ( iCount >= linearlayoutLine.getChildCount() )
        	{
        		textView = null;
        		break;
        	}
        	
        	textView = (TextView)linearlayoutLine.getChildAt(iCount);
        }
        
        return textView;
    }
    
    /**
     * x and y are in the parent's coordinates. Edges are inclusive, so a point on the border
     * between two adjacent children matches the earlier one.
     */
    protected static View findViewByPosition( ViewGroup viewparent, int x, int y )
    {
        int iCount = viewparent.getChildCount();
        
        for ( int iIndex = 0; iIndex < iCount; iIndex++)
        {
            View view = viewparent.getChildAt(iIndex);
            
            if ( view.getTop() <= y && (view.getBottom() >= y) )
                if ( view.getLeft() <= x && (view.getRight() >= x) )
                    return view;
        }
        
        return null;
    }
    
    /**
     * Two-level hit test: first the row under the point, then a child of that row, using
     * coordinates shifted into the row's space. It returns null for padding, gaps, spacer rows and
     * points past a row's last view.
     */
    protected TextView findTextViewByPosition( int x, int y )
    {
        TextView textView = null;
        
        View view = findViewByPosition( this, x, y );
        
        if ( view instanceof ViewGroup )
        {
            view = findViewByPosition( (ViewGroup)view, x-view.getLeft(), y-view.getTop() );
        
            if ( view instanceof TextView )
                textView = (TextView)view;
        }

        return textView;
    }
    
    /**
     * Only repaints and replaces the highlight list. The placement selection is unchanged until
     * selectViews commits the list.
     */
    protected void selectingViewsBetweenViews( TextView view1, TextView view2 )
    {
        if ( view1 == null )
            return;
        if ( view2 == null )
            return;

        clearSelectingViews();
        
        ArrayList<TextView> arrayViews = getViewsBetweenViews(view1, view2);
        if ( arrayViews != null )
        {
            int iCount = arrayViews.size();
            
            for ( int iIndex = 0; iIndex < iCount; iIndex++)
                arrayViews.get(iIndex).setBackgroundResource(getSelectedBackground());
        }
            
        m_arrayTouchViewsSelecting = arrayViews;
    }
    
    /**
     * Finds on-screen views whose tag is a selected placement, leaving out space and placeholder
     * views. indexOf compares by identity because TextPlacement does not override equals.
     */
    protected ArrayList<TextView> getSelectedViews()
    {
        ArrayList<TextView> arrayTextViews = new ArrayList<TextView>();
        
        {
            int iCountLines = getChildCount();
            
            for ( int iLineIndex = 0; iLineIndex < iCountLines; iLineIndex++)
            {
                LinearLayout linearlayout = (LinearLayout)getChildAt(iLineIndex);
                
                int iCount = linearlayout.getChildCount();
                for ( int iIndex = 0; iIndex < iCount; iIndex++)
                {
                    TextView textView = (TextView)linearlayout.getChildAt(iIndex);

                    if ( m_arrayTextPlacementsSelected.indexOf(textView.getTag()) >= 0 && isTextSpaceView(textView) == false && isTextInsertBeforeSpaceView(textView) == false )
                        arrayTextViews.add(textView);
                }
            }
        }
        
        return arrayTextViews;
    }
    
    /**
     * A placeholder end is replaced by the word it precedes. The ends are then put in order by
     * row, and by position within a row. The scan collects views from view1 to view2 inclusive,
     * leaving out space views. For example, rows [a, ␣, b, ␣] and [c, ␣, d], asked for d to b,
     * return [b, c, d]. If either view is not in a row of this layout, the list is empty.
     */
    protected ArrayList<TextView> getViewsBetweenViews( TextView view1, TextView view2 )
    {
        if ( view1 == null )
            return null;
        if ( view2 == null )
            return null;

        if ( isTextInsertBeforeSpaceView(view1) )
            view1 = m_cLinkedViewInsertBeforeSpace;
        if ( isTextInsertBeforeSpaceView(view2) )
            view2 = m_cLinkedViewInsertBeforeSpace;
        
        ArrayList<TextView> arrayTextViews = new ArrayList<TextView>();
        
        int iLineIndex1 = indexOfChild((View)(view1.getParent()));
        int iLineIndex2 = indexOfChild((View)(view2.getParent()));

        if ( iLineIndex1 > iLineIndex2 )
        {
            // Swaps the two row indices with XOR, keeping them paired with the swapped views
            // below.
            iLineIndex1 ^= iLineIndex2;
            iLineIndex2 ^= iLineIndex1;
            iLineIndex1 ^= iLineIndex2;

            TextView textViewTemp = view1;
            view1 = view2;
            view2 = textViewTemp;
        }
        else if ( iLineIndex1 == iLineIndex2 )
        {
            LinearLayout linearLayoutLine = (LinearLayout)getChildAt(iLineIndex1); 
            if ( linearLayoutLine.indexOfChild(view1) > linearLayoutLine.indexOfChild(view2) )
            {
                TextView textViewTemp = view1;
                view1 = view2;
                view2 = textViewTemp;
            }
        }

        if ( iLineIndex1 >= 0 && iLineIndex2 >= 0 )
        {
            boolean bFoundFirstTextView = false;
            int iLineCountEnd = iLineIndex2+1;
            
            for ( int iLineCountIndex = iLineIndex1; iLineCountIndex < iLineCountEnd; iLineCountIndex++)
            {
                LinearLayout linearlayout = (LinearLayout)getChildAt(iLineCountIndex);
               
                int iCount = linearlayout.getChildCount();
                for ( int iIndex = 0; iIndex < iCount; iIndex++)
                {
                    TextView textView = (TextView)linearlayout.getChildAt(iIndex);
                    
                    if ( bFoundFirstTextView == false && textView == view1 )
                        bFoundFirstTextView = true;

                    if ( bFoundFirstTextView == true )
                    {
                        if ( isTextSpaceView(textView) == false )
                            arrayTextViews.add(textView);
                        
                        if ( textView == view2 )
                            break;
                    }
                }
            }
        }
        
        return arrayTextViews;
    }
    
    protected boolean isTextSpaceView(TextView view)
    {
        // Word and placeholder views always carry a tag, so only views from createTextSpaceView
        // match.
        return (view.getTag() == null && view.getText().toString().trim().length() == 0);
    }

    protected boolean isTextEndView(TextView view)
    {
        // The last placement is normally the end placeholder, so this is true for the end slot's
        // view.
        int iIndex = m_cArrayTextPlacements.indexOf((TextPlacement)view.getTag());
        return ( iIndex == m_cArrayTextPlacements.size()-1 );
    }

    protected boolean isTextInsertBeforeSpaceView(TextView view)
    {
        return (view.getTag() == m_cTextPlacementInsertBeforeSpace);
    }
    
    protected void clearSelectingViews()
    {
        if ( m_arrayTouchViewsSelecting == null )
            return;

        int iCount = m_arrayTouchViewsSelecting.size(); 
        for ( int iIndex = 0; iIndex < iCount; iIndex++)
        {
            View view = m_arrayTouchViewsSelecting.get(iIndex);
            
            view.setBackgroundResource(R.drawable.voice_box_edit_word_selectable);
            ((TextView)view).setTextColor(m_iTextColor);
        }
    }
    
    /**
     * Replaces the placement selection with the views' tags in list order, so the first view
     * becomes the cursor. The views are merged into the highlight list and the change is reported.
     * A null list clears the selection without reporting.
     */
    protected void selectViews( ArrayList<TextView> arrayTextView )
    {
        if ( m_arrayTextPlacementsSelected == null )
            return;

        m_arrayTextPlacementsSelected.clear();
        
        if ( arrayTextView == null )
            return;

        int iCount = arrayTextView.size();
        
        for ( int iIndex = 0; iIndex < iCount; iIndex++)
        {
            m_arrayTextPlacementsSelected.add((TextPlacement)arrayTextView.get(iIndex).getTag());
            if ( m_arrayTouchViewsSelecting != null && m_arrayTouchViewsSelecting.indexOf(arrayTextView.get(iIndex)) < 0 )
                m_arrayTouchViewsSelecting.add(arrayTextView.get(iIndex));
        }
        
        onTextSelectionChanged();
    }
    
    /**
     * A long press counts only when the point lies on a highlighted view. Each view's bounds are
     * relative to its row, so the row's left and top are added to compare with the event's
     * coordinates. With nothing highlighted, the start view is used.
     */
    protected void onLongPressTextView( MotionEvent e )
    {
        if ( m_arrayTouchViewsSelecting == null )
            m_arrayTouchViewsSelecting = new ArrayList<TextView>();
        
        if ( m_textviewTouchStart != null && m_arrayTouchViewsSelecting.size() == 0 )
            m_arrayTouchViewsSelecting.add(m_textviewTouchStart);
        
        if ( m_arrayTouchViewsSelecting != null && m_arrayTouchViewsSelecting.size() > 0 )
        {
            for ( View viewLongPress : m_arrayTouchViewsSelecting )
            {
                int iLeft = ((View)viewLongPress.getParent()).getLeft();
                int iTop = ((View)viewLongPress.getParent()).getTop();
                
                if ( iTop + viewLongPress.getTop() <= e.getY() && iTop + viewLongPress.getBottom() >= e.getY() )
                {
                    if ( iLeft + viewLongPress.getLeft() <= e.getX() && iLeft + viewLongPress.getRight() >= e.getX() )
                    {
                        Log.d(TAG, "onLongPressTextView() Long pressing on selected text" );
                        
                        m_bLongPressing = true;
                        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                        
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Moves the characters from the first selected StartIndex to the last selected EndIndex so
     * they sit before the drag-focus word's StartIndex. A null or empty result leaves the text
     * unchanged, but the listener is still given that result as ACTION_UPDATE.
     */
    protected void moveSelectedTextBeforeFocus()
    {
        if ( m_arrayTextPlacementsSelected == null || m_arrayTextPlacementsSelected.size() == 0 )
            return;
        
        int iStartIndex = m_arrayTextPlacementsSelected.get(0).StartIndex;
        int iEndIndex = m_arrayTextPlacementsSelected.get(m_arrayTextPlacementsSelected.size()-1).EndIndex;
        int iStartIndexDropBefore = ((TextPlacement)m_textviewDragFocus.getTag()).StartIndex;
        
        String sText = getText();
        String sTextAfterRemoval = moveText(sText, iStartIndex, iEndIndex, iStartIndexDropBefore );
            
        if ( sTextAfterRemoval != null && sTextAfterRemoval.length() > 0 )
            setText(sTextAfterRemoval);
        
        if ( m_cListener != null )
            m_cListener.onTextUpdated(this, sTextAfterRemoval, VoiceTextEditListener.ACTION_UPDATE );
    }
    
    /**
     * Returns null when the drop point falls inside the moved range or an index is negative. The
     * edit at the later position is done first. For example, moving "three" (8..13) in "one two
     * three" before index 0 gives "one two" and then "three one two". Moving "one" (0..3) before
     * index 8 gives "one two one three" and then "two one three".
     */
    public static String moveText( String sText, int iStartIndex, int iEndIndex, int iStartIndexDropBefore )
    {
        if ( iEndIndex < iStartIndex )
            return null;
        if ( iStartIndexDropBefore >= iStartIndex && iStartIndexDropBefore < iEndIndex)
            return null;
        
        if ( iStartIndex < 0 )
            return null;
        if ( iEndIndex < 0 )
            return null;
        if ( iStartIndexDropBefore < 0 )
            return null;

        // Empty or null text is returned unchanged.
        if ( sText == null || sText.length() == 0 )
        	return sText;
        
        String sRemoved = sText.substring(iStartIndex, iEndIndex);
            
        if ( iStartIndexDropBefore < iStartIndex )
        {
            sText = replaceTextInText(sText, "", iStartIndex, iEndIndex);
            sText = replaceTextInText(sText, sRemoved, iStartIndexDropBefore, iStartIndexDropBefore );
        }
        else
        {
            sText = replaceTextInText(sText, sRemoved, iStartIndexDropBefore, iStartIndexDropBefore );
            sText = replaceTextInText(sText, "", iStartIndex, iEndIndex);
        }
        
        return sText;
    }
    
	public static String replaceTextInText( String sText, String sTextReplaceWith, int iSelectionStart, int iSelectionEnd )
	{
		return replaceTextInText(sText,  sTextReplaceWith,  iSelectionStart,  iSelectionEnd, false);
	}

  	public static String replaceTextInText( String sText, String sTextReplaceWith, int iSelectionStart, int iSelectionEnd, boolean bDontLowerFirstCharacter )
  	{
    	if ( sText == null || sText.length() == 0 )
    		return sText;
    	if ( iSelectionStart < 0 || iSelectionStart > sText.length() )
    		return sText;
    	if ( iSelectionEnd < 0 || iSelectionEnd > sText.length() )
    		return sText;
    	if ( iSelectionEnd < iSelectionStart )
    		return sText;
    	
    	if ( sTextReplaceWith == null )
    		sTextReplaceWith = "";
    	
    	sTextReplaceWith = sTextReplaceWith.trim();
    	String sTextBefore = sText.substring( 0, iSelectionStart ).trim();
    	String sTextAfter = sText.substring( iSelectionEnd ).trim();
    	String sTextReplace = sText.substring( iSelectionStart, iSelectionEnd ).trim();
    	String sEndPunctation = null;
    	
    	if ( iSelectionEnd > iSelectionStart && isPunctuation(sText.charAt(iSelectionEnd-1)) )
    		sEndPunctation = sText.substring( iSelectionEnd-1, iSelectionEnd );
    	
    	// "Mid-sentence" means the text before the range is non-empty and does not end in . ! or
    	// ?.
    	if ( sTextBefore.length() > 0 &&
    		 isPunctuation( sTextBefore.charAt(sTextBefore.length()-1) ) == false &&
    		 sTextReplaceWith.length() > 0 )
    	{
    		// Lower case the first character.
    		if ( bDontLowerFirstCharacter == false && sTextReplaceWith.equalsIgnoreCase(sTextReplace) == false )
    		{
    			// The case is kept when the word being replaced began with an upper-case letter,
    			// so a name stays capitalised. It is also kept when the replacement equals the old
    			// word ignoring case.
    			if ( sTextReplace.length() <= 0 || Character.isUpperCase(sTextReplace.charAt(0)) == false )
    				sTextReplaceWith = sTextReplaceWith.substring(0, 1).toLowerCase(Locale.getDefault()) + sTextReplaceWith.substring(1); 
    		}
    		
    		int iSymbol = sTextReplaceWith.length()-1;
    		
    		if ( isPunctuation(sTextReplaceWith.charAt(iSymbol) ) )
    			sTextReplaceWith = sTextReplaceWith.substring(0, iSymbol);
    		
    		sTextReplaceWith = sTextReplaceWith.trim();
    	}

    	sText = (sTextBefore + " " + sTextReplaceWith).trim();
    	
    	// For example, if the replaced range ended in "." but the result ends in "!", the "!" is
    	// swapped for the ".".
    	if ( sEndPunctation != null && sEndPunctation.length() > 0 )
    	{
    		if ( sText.length() > 0 && isPunctuation( sText.charAt(sText.length()-1)) == true )
    			sText = sText.substring(0, sText.length()-1);

    		sText += sEndPunctation;
    	}

    	if ( sTextAfter.length() > 0 )
    	{
			// No space is inserted before text that starts with . ! or ?, so a following mark
			// attaches directly.
			if ( isPunctuation( sTextAfter.charAt(0)) == false )
				sText += " ";
    	}
    	
    	sText = (sText + sTextAfter).trim();
    	
    	return sText;
  	}
    
    /**
     * Reports the first and last selected placement indices. It does nothing without a listener or
     * placements. A change of cursor index moves the insert-mode placeholder and schedules a
     * rebuild, so that placeholder only follows the cursor while a listener is set.
     */
    protected void onTextSelectionChanged()
    {
        if ( m_cListener != null && m_cArrayTextPlacements.size() > 0 )
        {
        	int iTextCursor = m_cArrayTextPlacements.indexOf(m_arrayTextPlacementsSelected.get(0));
        	
        	m_cListener.onTextSelected(this, m_cArrayTextPlacements.indexOf(m_arrayTextPlacementsSelected.get(0)), m_cArrayTextPlacements.indexOf(m_arrayTextPlacementsSelected.get(m_arrayTextPlacementsSelected.size()-1)));
        	
        	// Invalidate if the insert before has changed
        	if ( iTextCursor != m_iTextPlacementInsertBeforeSpacePosition )
        	{
        		m_iTextPlacementInsertBeforeSpacePosition = iTextCursor;
        		refresh();
        	}
        }
    }
    
    protected void onTextSelectionRemoved()
    {
        // -1,-1 is the listener's signal that nothing is selected.
        if ( m_cListener != null )
            m_cListener.onTextSelected(this, -1, -1);	
    }
    
    /**
     * Stores the drawable, with 0 meaning the default, and repaints the word views already
     * selected and the insert placeholder view. Views built later use getSelectedBackground.
     */
    public void setSelectedBackground( int iDrawable )
    {
        m_iSelectedBackground = iDrawable;
        
        ArrayList<TextView> arrayTextViews = getSelectedViews();
        
        if ( arrayTextViews != null )
        {
        	// Set the background resource for all the selected views.
            for ( TextView textView : arrayTextViews )
            {
            	int iBackResource = m_iSelectedBackground;
                if ( iBackResource == 0 )
                	iBackResource = R.drawable.voice_box_edit_word_selected;

                textView.setBackgroundResource(iBackResource);	
            }
        }
        
        // Set the background resource of the insert-before view
        if ( m_cViewInsertBeforeSpace != null )
        {
        	int iBackResource = m_iSelectedBackground;
            if ( iBackResource == 0 )
            	iBackResource = R.drawable.voice_box_edit_word_selected;
            
            m_cViewInsertBeforeSpace.setBackgroundResource(iBackResource);
        }
    }
    
    /**
     * Zero falls back to the normal text colour. Only currently selected word views are repainted
     * here.
     */
    public void setSelectedTextColor(int iColor)
    {
    	m_iSelectedTextColor = iColor;
    	
        ArrayList<TextView> arrayTextViews = getSelectedViews();
        
        if ( arrayTextViews != null )
        {
        	// Set the text color for all the selected views.
            for ( TextView textView : arrayTextViews )
            {
            	int iValue = m_iSelectedTextColor;
                if ( iValue == 0 )
                	iValue = m_iTextColor;
                
                textView.setTextColor(iValue);
            }
        }
    }
    
    public int getSelectedBackground()
    {
        int iValue = m_iSelectedBackground;
        if ( iValue == 0 )
            iValue = R.drawable.voice_box_edit_word_selected;

        return iValue;
    }

    // Trailing space placement added after the last word
    public boolean isTextSpacePlacement(TextPlacement cTextPlacement)
    {
    	// Identity test, so only the shared end placeholder matches, never a parsed word.
    	if ( cTextPlacement == m_cTextPlacementSpaceView )
    		return true;
    	
    	return false;
    }
    
    // Placement shown before the selected word in insert mode
    public boolean isTextInsertBeforeSpacePlacement(TextPlacement cTextPlacement)
	{
	    if ( cTextPlacement == m_cTextPlacementInsertBeforeSpace )
	    	return true;
	    
	    return false;
	}
    
    protected ArrayList<TextPlacement> getSelectedTextPlacements()
    {
        // Returns the live list, so changes made by a caller alter the selection directly.
        return m_arrayTextPlacementsSelected;
    }
    
    public int getWordMode()
    {
    	return m_iWordMode;
    }
    
    public String getText()
    {
    	return m_sText;
    }
    
    /**
     * A new mode recolours the current selection and then rebuilds the views, because the
     * placeholder and highlighting differ between modes.
     */
    public void setWordMode(int iMode)
    {
    	if ( m_iWordMode != iMode )
    	{
    		m_iWordMode = iMode;
    		updateWordMode();
    		refresh();
    	}
    }
    
    /**
     * Replace mode uses its own drawable and text colour. Insert mode stores 0 for both, which
     * falls back to the defaults.
     */
    protected void updateWordMode()
    {
    	if ( m_iWordMode == VoiceTextEditView.WORDMODE_REPLACE )
    		setSelectedBackground(R.drawable.voice_box_edit_word_selected_replace);
    	else
    		setSelectedBackground(0);	// Default selected background
    	
    	if ( m_iWordMode == VoiceTextEditView.WORDMODE_REPLACE )
    		setSelectedTextColor(getResources().getColor(R.color.voicebox_replace_selected_text));
        else
    		setSelectedTextColor(0);	// Default is the normal text color
    }
    
    /**
     * Both ends are inclusive, so the whitespace index right after a word still maps to it. In "Hi
     * there", index 2 gives "Hi", index 3 gives null, and index 4 gives "there". Because its
     * EndIndex stays 0, the end placeholder matches only index 0.
     */
    protected TextPlacement getTextPlacementAtStringIndex( int iStringIndex )
    {
        for ( TextPlacement cTextPlacement : m_cArrayTextPlacements )
        {
        	if ( cTextPlacement.StartIndex <= iStringIndex && cTextPlacement.EndIndex >= iStringIndex )
        		return cTextPlacement;
        }
        
        return null;
    }
    
    /**
     * Changes only the selection list, without repainting views. The listener is told when the
     * cursor placement changed, and views show the new selection after the next rebuild.
     */
    public void selectTextPlacementAtStringIndex( int iStringIndex )
    {
        TextPlacement cTextPlacement = getTextPlacementAtStringIndex(iStringIndex);
        
        if ( cTextPlacement != null )
        {
        	TextPlacement cTextPlacementLast = null;
        		
        	if ( m_arrayTextPlacementsSelected.size() > 0 )
        		cTextPlacementLast = m_arrayTextPlacementsSelected.get(0);
        	
	        m_arrayTextPlacementsSelected.clear();
	        m_arrayTextPlacementsSelected.add(cTextPlacement);

	        if ( cTextPlacementLast != cTextPlacement )
	        	onTextSelectionChanged();
        }
    }
    
    /**
     * Takes effect on the next rebuild of the views.
     */
    public void setEditable( boolean bEditable )
    {
    	m_bEditable = bEditable;
    }
    
    protected boolean isEditable()
    {
    	return m_bEditable;
    }
    
    protected void setListener( VoiceTextEditListener cListener )
    {
    	m_cListener = cListener;
    }
    
    /**
     * Applies only to TextViews created afterwards. The next rebuild, triggered for example by
     * refresh, picks it up.
     */
    public void setTextColor(int iColor)
    {
    	m_iTextColor = iColor;
    }
    
    public void setTextSize(int iPixels)
    {
    	m_iTextSizePixels = iPixels;
    }
    
    /**
     * In onTextSelected the indices point into the placement list, with -1,-1 meaning no
     * selection. In onTextDeleting they are character indices into the text, with -1,-1 cancelling
     * the delete preview.
     */
    public interface VoiceTextEditListener
    {
        public static final int ACTION_ADD = 1;
        public static final int ACTION_UPDATE = 2;
        public static final int ACTION_DELETE = 3;
        
        public void onTextSelected( VoiceTextEditView cView, int iTextIndexStart, int iTextIndexEnd );
        public void onLongPress( VoiceTextEditView cView );
        public void onTextUpdated( VoiceTextEditView cView, String sText, int iAction );
        public void onTextDeleting( VoiceTextEditView cView, int iTextIndexStart, int iTextIndexEnd );
    }
}
