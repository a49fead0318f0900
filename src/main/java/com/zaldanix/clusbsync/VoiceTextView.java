/*
 * Shows one numbered voice entry as a list row that swaps between a read-only TextView (bold label
 * followed by text) and an editable VoiceTextEditView, kept as the single child of
 * linearLayoutTextView. Selection drives the row background and toolbar. Toolbar clicks go to an
 * OnToolbarOptionListener, and the capitalize and period icons then refresh from the edit view's
 * selected text. A tap on the plain view is mapped to a character offset and widened to a word;
 * the row then switches to edit mode and places the edit selection at that word, less the label
 * length. Edit events pass through an internal listener that refreshes the menu and forwards them
 * to the listener given to setVoiceTextEditListener.
 */
package com.zaldanix.clusbsync;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.BreakIterator;
import java.util.Locale;

public class VoiceTextView extends LinearLayout {
	public final static String TAG = "VoiceTextView";

	/**
	 * Holds one entry. Which of Text or Translation is shown as the main text depends on
	 * m_bSourceToTarget in the view.
	 */
	public static class VoiceEntry {
		public long ID = 0;
		public String Text = null;
		public String Translation = null;
	}

	/**
	 * Each callback receives the row that raised it. setListeners wires ten of these to toolbar
	 * image buttons by view id.
	 */
	public interface OnToolbarOptionListener {
		public void onVoiceTextEdit(VoiceTextView cEntry);
		public void onVoiceTextDelete(VoiceTextView cEntry);
	    public void onVoiceTextEditSelection(VoiceTextView cEntry);		
	    public void onVoiceTextHelp(VoiceTextView cEntry);
	    public void onVoiceTextPeriod(VoiceTextView cEntry);
	    public void onVoiceTextJoinPrevious(VoiceTextView cEntry);
	    public void onVoiceTextJoinNext(VoiceTextView cEntry);
	    public void onVoiceTextCapitalize(VoiceTextView cEntry);
	    public void onVoiceTextShare(VoiceTextView cEntry);
	    public void onVoiceTextDeleteEntry(VoiceTextView cEntry);
	    public void onVoiceTextTextToVoice(VoiceTextView cEntry);
	    public void onVoiceTextAdd(VoiceTextView cEntry);
	}

	protected int m_iNumber = 0;
	protected boolean m_bEditMode = false;
	protected VoiceEntry m_cEntry = null;
	protected VoiceTextEditView.VoiceTextEditListener m_cVoiceTextEditListener = null;
	protected boolean m_bDragging = false;
	protected Drawable m_drawableTextViewBackground = null;
	protected OnToolbarOptionListener m_cToolbarOptionListener = null;
	protected boolean m_bListenersSet = false;
	protected boolean m_bWordsClickable = true;
	/**
	 * Applied with COMPLEX_UNIT_PX to the plain text view and the translation view, so it is a
	 * pixel size, not scaled sp.
	 */
	protected int m_iTextSizePixels = 20;
	/**
	 * When true, Text is the main text and Translation the secondary one; when false the two are
	 * swapped in updateVoiceEntryDisplay.
	 */
	protected boolean m_bSourceToTarget = true;
	/**
	 * Normalized by setLabel to end in a colon. It is drawn in bold ahead of the text only in the
	 * plain view; the edit view holds the bare text.
	 */
	protected String m_sLabel = null;

	public VoiceTextView(Context context) {
		super(context);

		initialize();
	}
    
	public VoiceTextView(Context context, AttributeSet attrs) {
	    super(context, attrs);

		initialize();
	}

	public VoiceTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initialize();
	}

	/**
	 * Inflating with this as the root attaches the layout's children directly to this row. Every
	 * constructor calls it, so the findViewById lookups elsewhere work right after construction.
	 */
	protected void initialize() {
		setOrientation(HORIZONTAL);

		LayoutInflater li = (LayoutInflater)getContext().getSystemService (Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.voicetextview, this);
	}

	public void setNumber(int iNumber) {
		// Skips the redraw when the number is unchanged.
		if (m_iNumber != iNumber) {
			m_iNumber = iNumber;

			updateNumberDisplay();
		}
	}

	protected void updateNumberDisplay() {
		((TextView) findViewById(R.id.textViewNumber)).setText(Long.toString(m_iNumber));
	}

	public void setEditMode(boolean bEditMode) {
		if (m_bEditMode != bEditMode) {
			m_bEditMode = bEditMode;

			// Rebuilds the text area for the new mode and passes a selection start of 3 to the
			// edit view. It reads m_cEntry, so setVoiceEntry must have been called first.
			updateVoiceEntryDisplay(3);
			
			// Selecting the row already shows the toolbar, but it is shown again here when a
			// selected row enters edit mode.
			if (isSelected() && bEditMode)
				setToolbarVisibility(true);
		}
	}
	
	public void setVoiceEntry(VoiceEntry cEntry) {
		// The entry must not be null, because the redraw reads its Text and Translation fields
		// directly.
		m_cEntry = cEntry;

		updateVoiceEntryDisplay(0);
	}
	
	public void setVoiceEntry(VoiceEntry cEntry, int iSelectStart) {
		m_cEntry = cEntry;

		updateVoiceEntryDisplay(iSelectStart);
	}

	/**
	 * Picks main and secondary strings by direction, then makes sure linearLayoutTextView holds
	 * one child of the right kind for the current mode. When the mode changed, the lookup for the
	 * wanted kind finds the other kind and returns null. All children are then removed and a new
	 * view is built. For example, going from plain to edit, getVoiceTextEditView sees a TextView,
	 * returns null, and the TextView is replaced by a new VoiceTextEditView.
	 */
	protected void updateVoiceEntryDisplay(int iSelectStart) {
		LinearLayout linearTextView = (LinearLayout) findViewById(R.id.linearLayoutTextView);
		String sText = null;
		String sTranslation = null;
		
        if (m_bSourceToTarget) {
    		sText = m_cEntry.Text;
            sTranslation = m_cEntry.Translation;
        }
        else {
		    sText = m_cEntry.Translation;
			sTranslation = m_cEntry.Text;
        }
		
		if (m_bEditMode) {
			// Attempt to get a VoiceTextEditView. Our layout should already have one created, if not then create one
			VoiceTextEditView textEdit = getVoiceTextEditView();
			
			if (textEdit == null) {
				linearTextView.removeAllViews();

				textEdit = new VoiceTextEditView(getContext());
				textEdit.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				textEdit.setTypeface(BaseActivity.FontNormal);
				textEdit.setTextColor(getResources().getColor(R.color.voicebox_text));
				textEdit.setListener(m_cVoiceTextEditListener);
				textEdit.setTextSize(m_iTextSizePixels);
				
				linearTextView.addView(textEdit);
				
				// Setup a listener so that we can get events such as text being selected
				textEdit.setListener(m_cSelectionListener);
			}

			// Update the display
			textEdit.setEditable(m_bEditMode);
			// iSelectStart goes through unchanged to the edit view, so callers of
			// setVoiceEntry(entry, start) control where the selection lands.
			textEdit.setText(sText, iSelectStart);
		}
		else {
			// Attempt to find a TextView in the LinearLayout without having it be our edit text box
			TextView textView = getVoiceTextView();
			
			if (textView == null) {
				linearTextView.removeAllViews();

				textView = new TextView(getContext());
				textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				textView.setText(getTextViewSpannable(m_sLabel, m_cEntry.Text));
				textView.setTextColor(getResources().getColor(R.color.voicebox_text));
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_iTextSizePixels);

				// Font comes from BaseActivity's shared helper here, while the edit view gets
				// BaseActivity.FontNormal directly.
				BaseActivity.updateFont(textView);
				
				linearTextView.addView(textView);
			}

			// Update the display
			textView.setText(getTextViewSpannable(m_sLabel, sText));
		}

		// Shows the secondary string under the main text with the same color, pixel size and font
		// as the plain view.
		if (isDejaTranslate()) {
			TextView view = (TextView) findViewById(R.id.textViewTranslation);

			view.setText(sTranslation);
			// A null or empty translation hides the view with GONE, so it takes no space in the
			// row.
			if (sTranslation != null && sTranslation.length() > 0)
				view.setVisibility(View.VISIBLE);
			else
				view.setVisibility(View.GONE);

			view.setTextColor(getResources().getColor(R.color.voicebox_text));
			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_iTextSizePixels);

			BaseActivity.updateFont(view);
		}
	}

	// Based on the Label and the Text this will return the appropriate span for the text based on the label
	protected Spannable getTextViewSpannable(String sLabel, String sText) {
		// With label "Note: " and text "hi", the result is "Note: hi" with a bold span over [0,
		// 6). A null or empty label yields the text alone with no span.
		Spannable s = null;
		
		if (sLabel != null && sLabel.length() > 0) {
			// Create the string label with the following text
			s = new SpannableString(sLabel+sText);

			// Style the label
			s.setSpan(new StyleSpan(Typeface.BOLD), 0, sLabel.length(), 0);
		}
		else {
			s = new SpannableString(sText);
		}
		
		return s;
	}
	
	/**
	 * Sits between the edit view and the outside listener. It forwards every event unchanged when
	 * m_cVoiceTextEditListener is set, and it also refreshes the menu icons on selection.
	 */
	protected VoiceTextEditView.VoiceTextEditListener m_cSelectionListener = new VoiceTextEditView.VoiceTextEditListener() {
		@Override
		public void onTextUpdated(VoiceTextEditView view, String s, int iSelection) {
			// Just pass along the event
			if (m_cVoiceTextEditListener != null)
			    m_cVoiceTextEditListener.onTextUpdated(view, s, iSelection);			
		}

		@Override
		public void onTextSelected(VoiceTextEditView view, int iStartIndex, int iEndIndex) {
			// The row updates its own icons before forwarding, so the outer listener sees the menu
			// already matching the new selection.
			VoiceTextView.this.onTextSelected(view, iStartIndex, iEndIndex);

			// Just pass along the event
			if (m_cVoiceTextEditListener != null)
			    m_cVoiceTextEditListener.onTextSelected(view, iStartIndex, iEndIndex);
		}

		@Override
        public void onTextDeleting(VoiceTextEditView view, int iStartIndex, int iEndIndex) {
			// Just pass along the event
			if (m_cVoiceTextEditListener != null)
			    m_cVoiceTextEditListener.onTextDeleting(view, iStartIndex, iEndIndex);
        }

        @Override
		public void onLongPress(VoiceTextEditView view) {
			// Just pass along the event
			if (m_cVoiceTextEditListener != null)
			    m_cVoiceTextEditListener.onLongPress(view);			
		}
	};
	
	public VoiceTextEditView getVoiceTextEditView() {
		// This should always be a editable view, only return it if it is actually a VoiceTextEditView
		LinearLayout linearTextView = (LinearLayout) findViewById(R.id.linearLayoutTextView);
		// Only child 0 is checked; updateVoiceEntryDisplay keeps a single child by clearing the
		// layout before adding one.
		if (linearTextView.getChildCount() > 0) {
			View cView = linearTextView.getChildAt(0);
			
			// If the child of the linear layout is a VoiceTextEditView, this should always be the case
			if (cView instanceof VoiceTextEditView) 
				return (VoiceTextEditView)cView;
		}

		return null;
	}

	// For editable boxes this will return the embedded TextView ONLY when not in edit mode. Otherwise
	//   you should use the method getVoiceTextEditView() to get the edit view.
	public TextView getVoiceTextView() {
		LinearLayout linearTextView = (LinearLayout) findViewById(R.id.linearLayoutTextView);
		if (linearTextView.getChildCount() > 0) {

			View cView = linearTextView.getChildAt(0);
			// It can't be a VoiceTextEditView. If it is then don't return it
			if (cView instanceof TextView && !(cView instanceof VoiceTextEditView)) 
				return (TextView)cView;
		}

		return null;
	}

	/**
	 * Returns whichever child is present, in either mode, or null when the layout is empty.
	 */
	public View getVoiceView() {
		LinearLayout linearTextView = (LinearLayout) findViewById(R.id.linearLayoutTextView);
		if (linearTextView.getChildCount() > 0) {

			View cView = linearTextView.getChildAt(0);
			
			if (cView instanceof TextView || cView instanceof VoiceTextEditView)
				return cView;
		}

		return null;
	}

	public void updateBackground() {
        // Order of precedence: a drawable set with setTextViewBackgroundDrawable overrides
        // everything, then dragging, then selected, then the plain box. A row that is both
        // dragging and selected shows the dragging background.
        if (m_drawableTextViewBackground != null)
            findViewById(R.id.linearLayoutEntry).setBackgroundDrawable(m_drawableTextViewBackground);
        else if (m_bDragging)
        	findViewById(R.id.linearLayoutEntry).setBackgroundResource(R.drawable.voice_box_dragging);
        else if (this.isSelected())
        	findViewById(R.id.linearLayoutEntry).setBackgroundResource(R.drawable.voice_box_selected);
        else
        	findViewById(R.id.linearLayoutEntry).setBackgroundResource(R.drawable.voice_box);
	}
	
	@Override
	public void setSelected(boolean bSelected) {
		// super runs first so that isSelected(), read inside updateBackground, already returns the
		// new state.
		super.setSelected(bSelected);

		updateBackground();
		// Selecting shows the toolbar and deselecting hides it; the delete-entry and text-to-voice
		// icons lose any selected state either way.
		setToolbarVisibility(bSelected);
		
		// Reset the icons
		findViewById(R.id.imageViewDeleteEntry).setSelected(false);
		findViewById(R.id.imageViewTextToVoice).setSelected(false);

		// Update the editable state of the text
		VoiceTextEditView textEdit = this.getVoiceTextEditView();
		// Editability follows selection, and the edit view is refreshed only when that flag
		// actually changes.
		if (textEdit != null && textEdit.isEditable() != bSelected) {
			textEdit.setEditable(bSelected);
			textEdit.refresh();
		}
	}
	
	public void setDragging(boolean bDragging) {
		if (m_bDragging != bDragging) {
			m_bDragging = bDragging;

			updateBackground();
		}
	}

	public void setTextViewBackgroundDrawable(Drawable cDrawable) {
		m_drawableTextViewBackground = cDrawable;
		
		updateBackground();
	}

	public void setToolbarVisibility(boolean bVisible) {
		findViewById(R.id.linearLayoutToolbar).setVisibility(bVisible?VISIBLE:GONE);
		// Clears any selected state on the toolbar container whenever its visibility is set.
		findViewById(R.id.linearLayoutToolbar).setSelected(false);
	}
	
	public void setOnToolbarOptionListener(OnToolbarOptionListener cListener) {
		m_cToolbarOptionListener = cListener;
		
		setListeners();
	}
	
	/**
	 * One shared listener dispatches on the clicked view's id, so adding a toolbar button needs
	 * both a case in the switch and a setOnClickListener call below.
	 */
	protected void setListeners() {
		OnClickListener clickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener set, a click does nothing, not even the icon refresh at the
				// end.
				if (m_cToolbarOptionListener == null)
					return;
				
				switch (v.getId()) {
		        case R.id.imageViewCapitalize:
		        	m_cToolbarOptionListener.onVoiceTextCapitalize(VoiceTextView.this);
		            break;

		        case R.id.imageViewDelete:
		        	m_cToolbarOptionListener.onVoiceTextDelete(VoiceTextView.this);
		        	break;

		        case R.id.imageViewDeleteEntry:
		        	m_cToolbarOptionListener.onVoiceTextDeleteEntry(VoiceTextView.this);
		        	break;

		        case R.id.imageViewHelp:
		        	m_cToolbarOptionListener.onVoiceTextHelp(VoiceTextView.this);
		            break;

		        case R.id.imageViewJoinNext:
		        	m_cToolbarOptionListener.onVoiceTextJoinNext(VoiceTextView.this);
		            break;

		        case R.id.imageViewJoinPrevious:
		        	m_cToolbarOptionListener.onVoiceTextJoinPrevious(VoiceTextView.this);
		            break;

		        case R.id.imageViewPeriod:
		        	m_cToolbarOptionListener.onVoiceTextPeriod(VoiceTextView.this);
		            break;

		        case R.id.imageViewShare:
		        	m_cToolbarOptionListener.onVoiceTextShare(VoiceTextView.this);
		            break;

		        case R.id.imageViewTextEditSelection:
		        	m_cToolbarOptionListener.onVoiceTextEditSelection(VoiceTextView.this);
		            break;

		        case R.id.imageViewTextToVoice:
		        	m_cToolbarOptionListener.onVoiceTextTextToVoice(VoiceTextView.this);
		            break;
				}

				// Force an update, this is needed because otherwise texts selected in the VoiceTextEditView
				//   the menu icons will not be updated
				updateImageMenu();
			}
		};
		
		findViewById(R.id.imageViewDeleteEntry).setOnClickListener(clickListener);
		findViewById(R.id.imageViewDelete).setOnClickListener(clickListener);
		findViewById(R.id.imageViewTextToVoice).setOnClickListener(clickListener);
		findViewById(R.id.imageViewShare).setOnClickListener(clickListener);
		findViewById(R.id.imageViewTextEditSelection).setOnClickListener(clickListener);
		findViewById(R.id.imageViewPeriod).setOnClickListener(clickListener);
		findViewById(R.id.imageViewJoinPrevious).setOnClickListener(clickListener);
		findViewById(R.id.imageViewJoinNext).setOnClickListener(clickListener);
		findViewById(R.id.imageViewCapitalize).setOnClickListener(clickListener);
		findViewById(R.id.imageViewHelp).setOnClickListener(clickListener);
        
		m_bListenersSet = true;
	}
	
	/**
	 * Turns each word of the view's current text into a clickable span. The text is re-set as a
	 * spannable buffer, and LinkMovementMethod is needed so touches on those spans reach
	 * ClickableSpan.onClick.
	 */
	protected void addClickableWords(TextView textView) {
	    if (textView == null)
	    	return;
	    
	    // Get the text to process
	    String text = textView.getText().toString();
	    
	    // Find words in text
	    BreakIterator iterator = BreakIterator.getWordInstance(Locale.getDefault());
	    iterator.setText(text);
	    
	    // Setup the TextView
	    textView.setMovementMethod(LinkMovementMethod.getInstance());
	    // BufferType.SPANNABLE makes getText return a Spannable, which the cast on the next line
	    // relies on.
	    textView.setText(text, TextView.BufferType.SPANNABLE);
	    Spannable spannable = (Spannable) textView.getText();
	    
	    // Walk through each word in the text
	    int start = 0;
	    // BreakIterator returns boundaries one by one. For "Hi, you" the segments are "Hi", ",", "
	    // ", "you", and only those starting with a letter or digit get spans: [0,2) and [4,7).
	    int end = iterator.next();
	    while (end != BreakIterator.DONE) {
	        String word = text.substring(start, end);
            if (Character.isLetterOrDigit(word.charAt(0))) {
                spannable.setSpan(getClickableSpan(word, start, end), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
	        
	        start = end;
	        end = iterator.next();
	    }
	}
	
    /**
     * Each span shows a short toast with the word it covers when tapped.
     */
    protected ClickableSpan getClickableSpan(final String sWord, final int iStart, final int iEnd) {
        return new ClickableSpan() {
            final String Word = sWord;
            final int Start = iStart;
            final int End = iEnd;
            
            @Override
            public void onClick(View widget) {
                Toast.makeText(VoiceTextView.this.getContext(), sWord, Toast.LENGTH_SHORT).show();
            }
        };
    }

    protected void setWordMode(int iMode) {
    	VoiceTextEditView textEdit = getVoiceTextEditView();
    	
    	if (textEdit != null) {
    		textEdit.setWordMode(iMode);
    	}
    }
    
    /**
     * Returns 0 when no edit view is present, so in plain mode the word mode is always reported as
     * 0.
     */
    protected int getWordMode() {
    	int iMode = 0;
    	
    	VoiceTextEditView textEdit = getVoiceTextEditView();
    	if (textEdit != null) {
    		iMode = textEdit.getWordMode();
    	}
    	
    	return iMode;
    }
    
   /**
     * Get the character offset closest to the specified position.
     *
     * @param The specified x-coordinate in pixels, relative to this TextView.
     * @param The specified y-coordinate in pixels, relative to this TextView.
     *
     * @return The character offset for the character whose edges are closest to the specified
     *  position.
     */
    public int getOffsetForPosition(TextView textView, float x, float y) {
        // Without a layout, which is the case before the view's first layout pass, there is no
        // offset and -1 is returned; the touch handler clamps that to 0.
        if (textView.getLayout() == null) {
            return -1;
        }
        final int line = getLineAtCoordinate(textView, y);
        final int offset = getOffsetAtCoordinate(textView, line, x);
        return offset;
    }

    /**
     * Get the offset character closest to the specified horizontal position.
     *
     * @param The line to consider.
     * @param The horizontal x-coordinate in pixels, relative to this TextView.
     *
     * @return The character offset for the character whose edges are closest to the specified
     *  horizontal position.
     */
    private int getOffsetAtCoordinate(TextView textView, int line, float x) {
    	x = convertToLocalHorizontalCoordinate(textView, x);
        return textView.getLayout().getOffsetForHorizontal(line, x);
    }

    /**
     * Convert the position to a coordinate in the horizontal axis of the text.
     */
    private float convertToLocalHorizontalCoordinate(TextView textView, float x) {
        // For width 200 with 8 pixels of padding on each side, x = 5 becomes -3 and is clamped to
        // 0, and x = 300 becomes 292 and is clamped to 183. The horizontal scroll is then added,
        // so scrolled text still maps to the right character.
        x -= textView.getTotalPaddingLeft();
        // Clamp the position to inside of the view.
        x = Math.max(0.0f, x);
        x = Math.min(textView.getWidth() - textView.getTotalPaddingRight() - 1, x);
        x += textView.getScrollX();
        return x;
    }

    /**
     * Get the line at the specified coordinate in the text.
     */
    private int getLineAtCoordinate(TextView textView, float y) {
        // Same clamp as the horizontal case, using top and bottom padding and the vertical scroll,
        // before Layout picks the line holding that y.
        y -= textView.getTotalPaddingTop();
        // Clamp the position to inside of the view.
        y = Math.max(0.0f, y);
        y = Math.min(textView.getHeight() - textView.getTotalPaddingBottom() - 1, y);
        y += textView.getScrollY();

        return textView.getLayout().getLineForVertical((int)y);
    }
    
    /**
     * Adds each ancestor's left edge up to, but not including, this row. A text view at left 10
     * inside a container at left 40 gives 50. getViewY does the same with top edges.
     */
    private int getViewX(View view) {
    	float x = view.getLeft();
    	
    	while (view != this && view != null) {
    		view = (View) view.getParent();
    		if (view != this)
    		    x += view.getLeft();
    	}
    	
    	return (int)x;
    }

    private int getViewY(View view) {
    	float y = view.getTop();
    	
    	while (view != this && view != null) {
    		view = (View) view.getParent();
    		if (view != this)
    		    y += view.getTop();
    	}
    	
    	return (int)y;
    }
    
    @Override
	public boolean onTouchEvent(MotionEvent event) {    	
    	// The base handling runs first, and its result is returned unchanged; the word lookup
    	// below only adds behavior on ACTION_UP.
    	boolean bReturn = super.onTouchEvent(event);
    	
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
	        case MotionEvent.ACTION_UP:
	    	    TextView textView = getVoiceTextView();
	    	    
	        	if (textView != null) {
		    	    String sText = textView.getText().toString();
		    	    int iStart = 0;
		    	    int iEnd = 0;
		    	    int iTextLength = sText.length();

		    	    // Event coordinates are relative to this row, so the text view's summed
		    	    // offsets are subtracted to make them relative to the text view before the
		    	    // lookup.
		    	    iStart = getOffsetForPosition(textView, event.getX()-getViewX(textView), event.getY()-getViewY(textView));
		    	    // An offset at or past the end moves to the last character. An empty string
		    	    // gives -1, which the next check lifts to 0, and the scans below then still
		    	    // end at 0.
		    	    if (iStart >= iTextLength)
		    	    	iStart = iTextLength-1;
		    	    if (iStart < 0)
		    	    	iStart = 0;

		    	    // Skip back over any non letters
		    	    while (iStart >= 0 && (iStart >= iTextLength || !Character.isLetterOrDigit(sText.charAt(iStart))))
		    	        iStart--;

		    	    // Find the beginning of the word
		    	    while (iStart >= 0 && Character.isLetterOrDigit(sText.charAt(iStart)))
		    	        iStart--;
		    	    // The backward scan stops one before the word's first character, so this step
		    	    // lands on it. In "Note: hello" a tap on index 8 scans back to the space at 5
		    	    // and yields 6.
		    	    iStart++;
		    	    
		    	    // Find the end of the word
		    	    iEnd = iStart;
		    	    while (iEnd < iTextLength && Character.isLetterOrDigit(sText.charAt(iEnd)))
		    	        iEnd++;
		    	    
		    	    // Entering edit mode replaces the plain text view with an edit view, so
		    	    // getVoiceTextEditView returns non-null on the next line.
		    	    if (!isInEditMode())
		    	        setEditMode(true);
		    	    
		    	    // The plain view shows the label before the text; the edit view holds only the text
		    	    int iLabelLength = (m_sLabel != null) ? m_sLabel.length() : 0;
		    	    // The label is subtracted to convert a plain-view index to an edit-view index.
		    	    // With label "Note: " (6 chars) index 6 becomes 0, and a tap inside the label
		    	    // clamps to 0.
		    	    getVoiceTextEditView().selectTextPlacementAtStringIndex(Math.max(0, iStart - iLabelLength));
		    	}
		    	
	            break;

	        default:
	        	break;
        }
        
        return bReturn;
    }
    
	public void setTextSize(int iPixels) {
		// Applies the new size to whichever child exists; the other kind picks it up from
		// m_iTextSizePixels when it is next built.
		if (iPixels != m_iTextSizePixels) {
			m_iTextSizePixels = iPixels;
			
			TextView textView = getVoiceTextView();
			if (textView != null)
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_iTextSizePixels);

			VoiceTextEditView textEdit  = getVoiceTextEditView();
			if (textEdit != null)
				textEdit.setTextSize(m_iTextSizePixels);
		}
	}

	protected void onTextSelected(VoiceTextEditView textEdit, int iStartIndex, int iEndIndex) {
		// Based on the text selected, update the menu with the correct options
		updateImageMenu();
	}
	
	/**
	 * Bases both toggle icons on the edit view's selected placement and leaves them unchanged when
	 * no edit view exists.
	 */
	protected void updateImageMenu() {
	    VoiceTextEditView textEdit = getVoiceTextEditView();
    	if (textEdit == null)
    		return;

	    VoiceTextEditView.TextPlacement text = textEdit.getSelectedTextPlacement();
		// A selection starting with an uppercase letter offers un-capitalize; a null selection or
		// a lowercase start offers capitalize.
		if (text != null && Character.isUpperCase(text.Text.charAt(0)))
			((ImageButton)findViewById(R.id.imageViewCapitalize)).setImageResource(R.drawable.menu_uncap_light);
		else
        	((ImageButton)findViewById(R.id.imageViewCapitalize)).setImageResource(R.drawable.menu_cap_light);

		// If the selection ends in punctuation as judged by VoiceTextEditView.isPunctuation, the
		// take-out icon is shown; otherwise the period icon is.
		if (text != null && VoiceTextEditView.isPunctuation(text.Text.charAt(text.Text.length()-1)))
			((ImageButton)findViewById(R.id.imageViewPeriod)).setImageResource(R.drawable.menu_takeout_light);
		else
        	((ImageButton)findViewById(R.id.imageViewPeriod)).setImageResource(R.drawable.menu_period_light);	    
	}

    public void setLabel(String sLabel) {
    	m_sLabel = sLabel;
    	
    	// "Name" and " Name " both become "Name: ". A label whose trimmed form already ends in ":"
    	// is stored as given, so "Name:" gets no trailing space. Null and empty are stored
    	// unchanged.
    	if (m_sLabel != null && m_sLabel.length() > 0)
    		if (!m_sLabel.trim().endsWith(":"))
    			m_sLabel = m_sLabel.trim() + ": ";
    }

    private boolean isDejaTranslate() {
    	return false;
    }
    
    public String getLabel() {
		return m_sLabel;
	}

	public int getNumber() {
	    return m_iNumber;
	}

	public VoiceEntry getVoiceEntry() {
		return m_cEntry;
	}

	@Override
	public boolean isInEditMode() {
		return m_bEditMode;
	}

	public boolean isWordsClickable() {
		return m_bWordsClickable;
	}

	public void setTranslationMode(boolean bSourceToTarget) {
		// Only stores the direction; the display follows it on the next updateVoiceEntryDisplay,
		// from setVoiceEntry or a mode change.
		m_bSourceToTarget = bSourceToTarget;
	}
	
	protected void setVoiceTextEditListener(VoiceTextEditView.VoiceTextEditListener cListener) {
		// The edit view itself is given m_cSelectionListener, which forwards events here, so this
		// listener may be set before or after the edit view is built.
		m_cVoiceTextEditListener = cListener;
	}
}
