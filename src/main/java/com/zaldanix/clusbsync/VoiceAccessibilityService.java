package com.zaldanix.clusbsync;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * Keeps the query typed or spoken into one search app, then runs it as a voice command when a
 * results list or web view reports an event. m_sText holds the pending command.
 */
public class VoiceAccessibilityService extends AccessibilityService {
	public static final String TAG = "VoiceAccessibilityService";
	
	private boolean m_bProcessingText = false;
	private String m_sText = null;
	private long m_lLastTextTime = 0;
	
	private VoiceHelper m_cVoiceHelper = null;
	
	//------------------------------------------------------------------------------------------- onAccessibilityEvent -----------------------------------
	//* Process all accessibility events that occur, we only take text from the Google search app
	 
	//* @param event The Accessibility event
	//---------------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		AccessibilityNodeInfo cNodeInfo = null;
		
		if (event==null) {
			Log.d(TAG, "onAccessibilityEvent() event is null, skipping");
			return;
		}
		
		try {
			cNodeInfo = event.getSource();
			
			String strClassType = (cNodeInfo!=null) ? cNodeInfo.getClassName().toString() : null;

			String strPackage = (event!=null) ? event.getPackageName().toString() : null;
			
			String strText = null;
			// Text is taken only from the listed search text classes in that package, compared
			// ignoring case.
			if (event!=null && cNodeInfo!=null && strPackage.equalsIgnoreCase("com.google.android.googlequicksearchbox") && 
					(strClassType.equalsIgnoreCase("com.google.android.search.searchplate.SimpleSearchText") || 
					 strClassType.equalsIgnoreCase("com.google.android.apps.gsa.searchplate.SimpleSearchText") || 
					 strClassType.equalsIgnoreCase("com.google.android.apps.gsa.searchplate.StreamingTextView") )) {
				
				// Only take the text from text and content change events
				if (event.getEventType()==AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED || event.getEventType()==AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
					strText = (cNodeInfo.getText()!=null) ? cNodeInfo.getText().toString() : null;
				}
			}
			
			// If we are processing text and it has been too long, then go back to normal
			if (m_bProcessingText==true && System.currentTimeMillis()>m_lLastTextTime+(10*1000)) {
				Log.d(TAG, "Clearing processing flag");
				m_bProcessingText = false;
			}
			
			// Store off the text as long as the speech recognizer has not locked the screen yet
			if (strText!=null && m_bProcessingText==false) {
				m_sText = strText;
				Log.d(TAG, "Storing command: " + m_sText);
			}
			
			// Once we have text stored and a view gets focus, start processing
			if (m_sText!=null && m_sText.length()>0 && event!=null) {
				// A focus event with text pending starts processing and the timeout.
				if (event.getEventType()==AccessibilityEvent.TYPE_VIEW_FOCUSED) {
					m_bProcessingText = true;
					m_lLastTextTime = System.currentTimeMillis();
				}				
			}
			
			// See if we should process the stored text
			if (m_bProcessingText==true && (strClassType!=null && 
					(strClassType.equalsIgnoreCase("android.widget.ListView") || strClassType.equalsIgnoreCase("android.webkit.WebView")))) {
				// Process it
				Log.d(TAG, "Processing command: " + m_sText);

				if (processCommand(m_sText) == true) {
					// performGlobalAction exists only from API level 16.
					if (App.GetSdkVersion()>=16) { // This is not implemented before Jelly Bean 4.1
						goBack();
					}
				}
				// Cleared whether or not the command succeeded, so each stored text runs at most
				// once.
				m_bProcessingText = false;
				m_sText = null;				
			}			
		}
		catch (Exception ex) {
			// Any failure drops the pending command.
			Log.e(TAG, "onAccessibilityEvent()", ex);
			// Reset the state
			m_sText = null;
			m_bProcessingText = false;
		}

		// Recycled on every path, including after an exception.
		if (cNodeInfo!=null) {
			cNodeInfo.recycle();
		}
	}

	//--------------------------------------------------------------------------------------------------------------------------- onInterrupt -----------
	@Override
	public void onInterrupt() {
		Log.d(TAG, "onInterrupt()");
	}

	//------------------------------------------------------------------------------------------------------------- getContext ---------------
	//* @return The context, which is this service
	//----------------------------------------------------------------------------------------------------------------------------------------
	private Context getContext() {
		Context cReturn = this;
		
		return cReturn;
	}
	
	@Override
	protected void onServiceConnected() {
		super.onServiceConnected();
		// App state must be initialized before commands can run.
		App.initialize(getContext());

		Log.d(TAG, "onServiceConnected()");
	}
	
	protected void goBack() {
		performGlobalAction(GLOBAL_ACTION_BACK);
	}
	
	private String eventTypeToString(int eventType) {
	    StringBuilder sb=new StringBuilder();
	    
	    if ((eventType & AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED)>0) sb.append("TYPE_VIEW_TEXT_CHANGED ");
	    if ((eventType & AccessibilityEvent.TYPE_VIEW_CLICKED)>0) sb.append("TYPE_VIEW_CLICKED ");
	    if ((eventType & AccessibilityEvent.TYPE_VIEW_FOCUSED)>0) sb.append("TYPE_VIEW_FOCUSED ");
	    if ((eventType & AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)>0) sb.append("TYPE_WINDOW_CONTENT_CHANGED ");

	    return(sb.toString().trim());
	}
	
	private void logNodeInfoChildren(AccessibilityNodeInfo cNodeInfo) {
		int iChildren;
		
		if (cNodeInfo==null) {
			return;			
		}
		
		iChildren = cNodeInfo.getChildCount();
		Log.d(TAG, "Children count: " + iChildren);
		
		for (int i=0; i<iChildren; i++) {
			AccessibilityNodeInfo cNodeInfoChild = cNodeInfo.getChild(i);
			if (cNodeInfoChild!=null) {
				Log.d(TAG, "[" + i + " of " + iChildren + "] Child: " + cNodeInfoChild.getClassName() + ", Text: " + cNodeInfoChild.getText());

				// Go through recursively
				if (cNodeInfoChild.getChildCount()>0) {
					logNodeInfoChildren(cNodeInfoChild);
				}
				cNodeInfoChild.recycle();
			}
		}
	}
	
	/**
	 * Returns false for null or empty text, when parsing yields nothing, or when the app name
	 * keyword is missing.
	 */
	private boolean processCommand(String strCommand) {
		boolean bReturn = false;
		
		if (strCommand==null || strCommand.length()==0) {
			Log.d(TAG, "processCommand() failed, no data to process");
			return bReturn;
		}
		
		// Created on first use and reused afterwards.
		if (m_cVoiceHelper==null) {
			m_cVoiceHelper = new VoiceHelper(getContext());
		}
			
		// Create the voice command object and populate the data
		VoiceCommand cVoiceCommand = VoiceCommand.parse(strCommand);
		
		// In this context the DejaOffice name must be spoken
		if (cVoiceCommand!=null && cVoiceCommand.inDejaOffice()==false) {
			Log.d(TAG, "processCommand(" + strCommand + ") failed, user did not specify DejaOffice keyword");
			return false;
		}
		
		// Now that we have parsed out the original
		if (cVoiceCommand!=null) {
			bReturn = m_cVoiceHelper.processCommand(cVoiceCommand);
		}
		
		if (bReturn==true) {
			Log.d(TAG, "processCommand(" + strCommand + ") successful");
		}
		else {
			Log.d(TAG, "processCommand(" + strCommand + ") failed");
		}
		
		return bReturn;
	}
}
