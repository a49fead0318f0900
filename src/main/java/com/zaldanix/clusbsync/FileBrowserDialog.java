/*
 * Shows a full-screen folder browser rooted at the app's storage location and reports the file the
 * user picks. setPath normalizes and records the current folder in m_sPath. While the dialog is
 * showing, setPath also starts a background scan (updateFileList calling getFileList) whose result
 * is posted back through m_cHandler into FileListAdapter, and it rebuilds the breadcrumb bar
 * (updatePathDisplay). List taps, breadcrumb taps, the ".." row and Back all navigate through
 * setPath. Picking a file passes its full path to the listener and dismisses; cancel reports false
 * with a null path.
 */
package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;

public class FileBrowserDialog extends Dialog
{
	public static final String      TAG                                = "FileBrowserDialog";
    /**
     * Created in initialize, so posted work runs on the thread that constructed the dialog; it
     * carries scan results and the breadcrumb scroll back to that thread.
     */
    private Handler                 m_cHandler                         = null;
    /**
     * Current folder; once set, it starts and ends with a single slash.
     */
    private String 					m_sPath                            = null;
    /**
     * Upper limit for Back navigation, stored exactly as App.getStorageLocation returns it,
     * without setPath's normalization.
     */
    private String					m_sRootPath						   = null;
    private OnFileBrowserDialogResult m_cOnFileBrowserDialogResultListener = null;

	public FileBrowserDialog(Context context, boolean cancelable, OnCancelListener cancelListener)
	{
		super(context, cancelable, cancelListener);
		initialize();
	}

	public FileBrowserDialog(Context context, int theme)
	{
		super(context, theme);
		initialize();
	}

	public FileBrowserDialog(Context context)
	{
		super(context);
		initialize();
	}

	/**
	 * Every constructor calls this; setPath runs before the dialog is showing, so it only records
	 * the path and the first scan waits for onStart.
	 */
	private void initialize()
	{
    	m_cHandler = new Handler();
    	setPath(App.getStorageLocation(getContext()));
    	m_sRootPath = App.getStorageLocation(getContext());
	}
	
    /** Called when the dialog is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Include the no-title window feature
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // set the layout for this dialog        
        setContentView(R.layout.file_browser_dialog);
        getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        
        ListView listView = getListView();
        // The adapter starts with no data, so getCount returns 0 until the first scan result
        // arrives.
        listView.setAdapter(new FileListAdapter(getContext()));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> paramAdapterView,
					View paramView, int index, long paramLong) {
				onFileInfoClicked(index);
			}

		});
        
        updatePathDisplay(m_sPath);
        findViewById(R.id.linearLayoutTitle).setBackgroundColor(App.Colors.ColorDejaBlue);
    }
    
    /**
     * Snapshot of one directory entry; a null or missing file leaves every field at its default,
     * and folders keep Size 0.
     */
    private static class FileInfo implements Comparable<FileInfo>
    {
    	public String Name = null;
    	public boolean Folder = false;
    	public long Size = 0;
    	public long ModifiedTime = 0;
    	
    	public FileInfo() { }
    	
    	public FileInfo(File cFile)
    	{
    		if(cFile != null && cFile.exists())
    		{
    			Name = cFile.getName();
    			Folder = cFile.isDirectory();
    			if(!Folder) Size = cFile.length();
    			ModifiedTime = cFile.lastModified();
    		}
    	}
    	
    	/**
    	 * Orders folders before files, then by name ignoring case; for folder "b", file "A.txt"
    	 * and folder "a" the order is a, b, A.txt. If either name is null, two entries of the same
    	 * kind compare equal.
    	 */
    	public int compareTo(FileInfo cFileInfo)
    	{
    		int iReturn = 0;
    		
    		// A null argument compares equal instead of throwing.
    		if(cFileInfo == null) return 0;
    		
    		if(Folder && cFileInfo.Folder == false)
    			iReturn = -1;
    		else if(Folder == false && cFileInfo.Folder == true)
    			iReturn = 1;
    		else if(Name != null && cFileInfo.Name != null)
    			iReturn = Name.compareToIgnoreCase(cFileInfo.Name);
    		
    		return iReturn;
    	}
    }
    
    /**
     * Runs on the scan thread. Returns null for a null or empty path, and an empty list when the
     * folder is missing or is not a directory. Otherwise returns the sorted entries, with a ".."
     * row first unless the folder matches the storage location.
     */
    private ArrayList<FileInfo> getFileList(String sFolder)
    {
    	if(sFolder == null || sFolder.length() == 0) return null;
    	
    	Log.d(TAG, "getFileList("+sFolder+") START");
    	
    	ArrayList<FileInfo> arrayFileList = new ArrayList<FileInfo>();
    	
    	// Get a file object for the folder we are scanning for files
    	File cFileRoot = new File(sFolder);
    	
    	// Make sure the root folder exists and is a directory
    	if(cFileRoot.exists() && cFileRoot.isDirectory())
    	{
    		// Get a list of all files/folders in this root directory and loop 
    		// through there
    		File[] arrayFiles = cFileRoot.listFiles();
    		// listFiles returns null when the directory cannot be read, so that case is shown as
    		// an empty folder.
    		if(arrayFiles == null) arrayFiles = new File[0];
    		int i=0;
    		Log.d(TAG, "getFileList() " + arrayFiles.length + " files");
    		for(File cFile: arrayFiles)
    		{
    			i++;
    			arrayFileList.add(new FileInfo(cFile));
    			if(cFile.isDirectory())
    				Log.d(TAG, "getFileList() found directory " + i + ": " + cFile.getName());
    			else
    				Log.d(TAG, "getFileList() found file " + i + ": " + cFile.getName());
    		}
    		
    		Log.d(TAG, "getFileList() Sorting file list");
    		// Sorting happens before ".." is inserted so that ".." stays in first place whatever
    		// the comparator would do with it.
    		Collections.sort(arrayFileList);    		
    		
    		// If this path isn't at the root level add a .. entry to navigate up
    		if(sFolder.equalsIgnoreCase(App.getStorageLocation(getContext())) == false)
    		{
    			Log.d(TAG, "getFileList() Adding '..' folder to list");
    			FileInfo cFileInfo = new FileInfo();
    			cFileInfo.Name = "..";
    			cFileInfo.Folder = true;
    			arrayFileList.add(0, cFileInfo);
    		}
    	}
    	
    	Log.d(TAG, "getFileList() END");
    	
    	return arrayFileList;
    }
    
    /**
     * Each call starts its own thread, so scans can finish out of order. The posted runnable drops
     * any result whose sPath no longer equals m_sPath. For example, if the user opens A and then B
     * and A's scan finishes last, A's list is discarded.
     */
    private void updateFileList(final String sPath)
    {
    	Log.d(TAG, "updateFileList(" + sPath + ")");
    	
		// Thread used to retrieve the file list in the background so we can display the UI immediately
    	new Thread()
    	{
    		public void run() 
    		{
    			try
    			{
	    			// A null result for an empty path reaches updateData unchanged, and the
	    			// adapter shows it as zero rows.
	    			final ArrayList<FileInfo> arrayFiles = getFileList(sPath);
	    			m_cHandler.post(new Runnable()
	    			{
	    	            public void run()
	    	            {
	    	            	// Only the scan for the current path updates the list.
	    	            	if(sPath == null ? m_sPath != null : sPath.equals(m_sPath) == false) return;
	    	            	((FileListAdapter)getListViewAdapter()).updateData(arrayFiles);
	    	            	// Jumps back to the top so a new folder is not shown at the old scroll
	    	            	// position.
	    	            	getListView().setSelection(0);
	    	            }
	    	        });
    			} catch(Exception e) {
    				// A failure is only logged, and the list keeps showing the previous folder.
    				Log.e(TAG, "updateFileList()", e);
    			}
    		}
    	}.start();    	
    }
    
    private ListView getListView()
    {
    	// Looked up on each call, so it works only after setContentView in onCreate.
    	return (ListView)findViewById(R.id.listViewFiles);
    }
    
    private ListAdapter getListViewAdapter()
    {
    	return getListView().getAdapter();
    }
    
    @Override
    protected void onStart()
	{
    	super.onStart();
    	// setPath skips the scan and the breadcrumb while the dialog is hidden, so both are done
    	// here each time it is shown.
    	updateFileList(m_sPath);
    	updatePathDisplay(m_sPath);
	}
    
    @Override
    protected void onStop()
	{
		super.onStop();		
	}
    
    /**
     * Adds a leading and a trailing slash, turns backslashes into slashes and collapses repeats,
     * so "sdcard\Music" becomes "/sdcard/Music/". A null path changes nothing, and a path equal to
     * the current one apart from letter case is ignored.
     */
    public void setPath(String sPath)
    {
    	// Make sure the path always starts with a slash
    	if(sPath != null && sPath.startsWith("/") == false)
    		sPath = "/" + sPath;
    	
    	// Make sure the path always ends with a slash
    	if(sPath != null && sPath.endsWith("/") == false)
    		sPath = sPath + "/";

    	// Clean up any double slashes
    	if(sPath != null)
    	{
	    	sPath = sPath.replace("\\", "/");
	    	while(sPath.indexOf("//") >=0) sPath = sPath.replace("//", "/");
    	}
            	
    	if(sPath != null && sPath.length() > 0 && sPath.equalsIgnoreCase(m_sPath) == false)
    	{
    		m_sPath = sPath;
    		
	    	// While hidden, only the path is stored; onStart performs the scan and the display
	    	// update later.
	    	if(isShowing())
	    	{
	    		updateFileList(m_sPath);
	    		updatePathDisplay(m_sPath);
	    	}
    	}
    }
    
	private void onFileInfoClicked(int iIndex)
    {
    	FileInfo cFileInfo = ((FileInfo)(getListViewAdapter()).getItem(iIndex));
    	
    	if(cFileInfo.Folder)
    	{
    		// Trailing slashes are stripped and the last segment is cut off, so "/sdcard/Music/"
    		// gives "/sdcard" and then "/sdcard/". For a one-level path such as "/sdcard/", the
    		// only slash is at index 0 and nothing happens.
    		if(cFileInfo.Name.equalsIgnoreCase(".."))
    		{
    			String sNewPath = m_sPath;
    			
    			// Remove any trailing slashes we may have
    			while(sNewPath.endsWith("/"))
    				sNewPath = sNewPath.substring(0, sNewPath.length() - 1); 
    			
    			// Remove up to the previous directory
    			if(sNewPath.lastIndexOf("/") > 0)
    			{
	    			sNewPath = sNewPath.substring(0, sNewPath.lastIndexOf("/"));
	    			setPath(sNewPath);
    			}
    		} else {
	    		String sNewPath = m_sPath;
	    		if(sNewPath.endsWith("/") == false) sNewPath += "/";
	    		// setPath adds the trailing slash to the joined path.
	    		sNewPath += cFileInfo.Name;
	    		
	    		setPath(sNewPath);
    		}
    	} else {
    		
    		// The listener gets the full file path with bOk true; dismiss does not go through
    		// cancel, so the listener is not called a second time.
    		String sPath = m_sPath ;
    		if(sPath.endsWith("/") == false)
    			sPath += "/";
    		sPath += cFileInfo.Name;
    		
    		if(m_cOnFileBrowserDialogResultListener != null)
    			m_cOnFileBrowserDialogResultListener.onResult(true, sPath);
    		dismiss();
    	}
    }
    
    /**
     * Rebuilds the breadcrumb with one tappable label per segment from Utility.splitString. Each
     * label's target is the path up to and including that segment, so segments "a" then "b" lead
     * to "/a" and "/a/b".
     */
    @SuppressLint("DefaultLocale")
	private void updatePathDisplay(String sNewPath)
    {
    	LinearLayout cLinearLayoutPath = (LinearLayout)findViewById(R.id.linearLayoutPath);

    	// 5 dp in pixels; with a density of 2.0 the padding is 10 px.
    	int iPadding = (int)(App.getDisplayMetrics(getContext()).density * 5.0f);
    	
    	// Cleared first so that repeated calls replace the labels rather than add to them.
    	cLinearLayoutPath.removeAllViews();
    	
    	sNewPath = sNewPath.replace("\\", "/");
    	while(sNewPath.indexOf("//") >=0) sNewPath = sNewPath.replace("//", "/");
    	
    	// Split our path up on the / characters
    	String [] arrayFolder = Utility.splitString(sNewPath, "/");
    	if(arrayFolder != null && arrayFolder.length > 0)
    	{
    		String sTextPath = null;
    		for(String sFolder: arrayFolder)
    		{
    			// With the first entry on Android we need to start with a / 
        		if(sTextPath == null)
        			sTextPath = "/" + sFolder;
        		else
        			sTextPath += "/" + sFolder;
        		
    			TextView cTextView = new TextView(getContext());
    			cTextView.setText(sFolder);
    			cTextView.setBackgroundResource(R.drawable.folder_button);
    			cTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
    			cTextView.setPadding(iPadding, iPadding, iPadding, iPadding);
    			cTextView.setTextColor(Color.WHITE);
    			
    			// A final copy is taken because sTextPath keeps changing during the loop and the
    			// click listener needs this step's value.
    			final String sTextPath2 = sTextPath;
    	        cTextView.setOnClickListener(new View.OnClickListener()
	            {
	                public void onClick(View arg0)
	                {
	                	onPathClicked(sTextPath2);
	                }
	            });
    	        
    	        cLinearLayoutPath.addView(cTextView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    		}
    		
    		// Posted so the scroll runs after the new labels are laid out; scrolling right keeps
    		// the deepest folder in view.
    		m_cHandler.post(new Runnable()
            {
                public void run()
                {
                	((HorizontalScrollView)findViewById(R.id.horizontalScrollViewPath)).fullScroll(View.FOCUS_RIGHT);
                }
            });
    	}
    }
    
    /**
     * Breadcrumb targets have no trailing slash; setPath adds it.
     */
    private void onPathClicked(String sPath)
    {
    	// Set the path to the folder that was passed in.
    	setPath(sPath);
    }
    
    /**
     * The listener is told (false, null) after the normal cancel, which also covers Back at the
     * root when the dialog is cancelable.
     */
    @Override
    public void cancel()
    {
        super.cancel();
        
        if(m_cOnFileBrowserDialogResultListener != null)
        	m_cOnFileBrowserDialogResultListener.onResult(false, null);
    }
    
    /**
     * Back goes up one level instead of closing, until the root or a one-level path is reached;
     * after that the default Back behavior applies.
     */
    @Override
	public void onBackPressed()
    {    	
    	String sNewPath = m_sPath;
    			
		// Remove any trailing slashes we may have
		while(sNewPath.endsWith("/"))
			sNewPath = sNewPath.substring(0, sNewPath.length() - 1); 
		
		// Requiring a slash past index 0 stops "/sdcard" from being cut down to an empty string.
		if(m_sPath != null && m_sRootPath != null && m_sPath.equalsIgnoreCase(m_sRootPath) == false && sNewPath.lastIndexOf("/") > 0)
		{
			// Remove up to the previous directory
			sNewPath = sNewPath.substring(0, sNewPath.lastIndexOf("/"));
			setPath(sNewPath);
		} else {
			super.onBackPressed(); 
		}    	
    }
    
    /**
     * Only one listener is held; a new call replaces the previous one, and null turns off the
     * reports.
     */
    public void setOnFileBrowserDialogResultListener(OnFileBrowserDialogResult cOnFileBrowserDialogResult)
    {
    	m_cOnFileBrowserDialogResultListener = cOnFileBrowserDialogResult;
    }
    
    /**
     * bOk is true with the chosen file's full path, or false with null when the dialog is
     * canceled.
     */
    public interface OnFileBrowserDialogResult
    {
    	public void onResult(boolean bOk, String sFilePath);
    }
    
    private static class FileListAdapter extends BaseAdapter
    {
        private ArrayList<FileInfo> m_arrayData      = null;
        private Context             m_cContext       = null;
        private ClxSimpleDateFormat m_dtFmtDate	     = null;
        private ClxSimpleDateFormat m_dtFmtTime      = null;

        public FileListAdapter(Context cContext)
        {
            m_cContext = cContext;
            m_dtFmtDate = ClxSimpleDateFormat.getDateFormat(cContext);
            m_dtFmtTime = ClxSimpleDateFormat.getTimeFormat(cContext);
        }

        @Override
        public int getCount()
        {
        	return (m_arrayData != null) ? m_arrayData.size() : 0;
        }

        @Override
        public Object getItem(int iIndex)
        {
        	// An index past the end returns null rather than throwing.
        	return m_arrayData != null && iIndex < m_arrayData.size() ? m_arrayData.get(iIndex) : null;
        }

        @Override
        public long getItemId(int iPosition)
        {
            // The position is used as the id, so ids are not stable when the folder changes.
            return iPosition;
        }

        @SuppressLint("DefaultLocale")
		@Override
        public View getView(int iIndex, View cConvertView, ViewGroup cParent)
        {
        	FileInfo cFileInfo = (FileInfo)getItem(iIndex);
        	
        	View cView = cConvertView;        	
        	// Recycled rows are reused and every field is overwritten below, so no data from an
        	// earlier row remains.
        	if(cView == null)
        	{
                // They didn't supply a view for us, let's create one
        		cView = View.inflate(m_cContext, R.layout.file_browser_entry, null);
        	}
        	
        	((TextView)cView.findViewById(R.id.textViewName)).setText(cFileInfo.Name);
        	
        	TextView cTextViewModifiedTime = ((TextView)cView.findViewById(R.id.textViewModified));
        	// Times below this threshold, including the 0 of the ".." row and of files with no
        	// known time, are shown blank.
        	if(cFileInfo.ModifiedTime < 100000000000L)
        	{
        		cTextViewModifiedTime.setText("");
        	} else {
        		cTextViewModifiedTime.setText(m_dtFmtDate.format(cFileInfo.ModifiedTime) + " " + m_dtFmtTime.format(cFileInfo.ModifiedTime));
        	}
        	
        	TextView cTextViewSize = ((TextView)cView.findViewById(R.id.textViewSize));
        	if(cFileInfo.Folder)
        	{
        		cTextViewSize.setText(m_cContext.getString(R.string.folder));
        	} else {
        		// Sizes under 1024 bytes are shown in bytes; larger sizes are shown in whole
        		// kilobytes, rounded down, so 1536 bytes shows as 1.
        		if(cFileInfo.Size < 1024)
        		{
                	cTextViewSize.setText(Utility.getString(
                			m_cContext.getString(R.string.size_bytes),
        					NumberFormat.getNumberInstance().format(cFileInfo.Size)));
        		} else {
                	cTextViewSize.setText(Utility.getString(
                			m_cContext.getString(R.string.size_kilobytes),
        					NumberFormat.getNumberInstance().format(cFileInfo.Size / 1024L)));        			
        		}
        	}
        	
        	// Set the icon for this attachment
        	((ImageView)cView.findViewById(R.id.imageViewAttachmentIcon)).setImageResource(
					AttachmentListControl.getDrawableResourceByFileName(cFileInfo.Name, cFileInfo.Folder));
        	
        	return cView;
        }
        
        public void updateData(ArrayList<FileInfo> arrayData)
        {
        	// The list passed in is kept and shown as it is, and null means zero rows;
        	// notifyDataSetChanged redraws the ListView.
        	m_arrayData = arrayData;
            notifyDataSetChanged();
        }
    }
}
