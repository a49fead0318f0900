/*
 * A LinearLayout widget that keeps an ordered list of attachment records and shows one inflated
 * row per record. In edit mode a row is an editable name with a delete icon; in view mode it is a
 * tappable name with a thumbnail or a file-type icon. New entries start from a chooser dialog: the
 * file browser is handled here, while camera, gallery and documents requests go to a
 * GetAttachmentListener, and the host hands their results to the public addAttachmentFrom methods.
 * Every add ends in addAttachment(AttachmentInfo, boolean), which appends to m_arrayAttachments,
 * builds the row and fills in missing size, checksum and time, so the list and the row container
 * stay in step. Content URIs are copied into the attachments storage directory by uriToAttachment,
 * and the list survives view recreation as JSON strings in the saved-state bundle.
 */
package com.zaldanix.clusbsync;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldanix.clusbsync.GenericOptionList.GenericOption;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class AttachmentListControl extends LinearLayout
{
	public static final String TAG = "AttachmentListControl";
	
	/**
	 * Option IDs given to each GenericOption and matched in the dismiss switch of onAddAttachment,
	 * so they must stay distinct.
	 */
	private static final int ATTACHMENT_OPTION_CAMERA 		= 1;
	private static final int ATTACHMENT_OPTION_FILEBROWSER 	= 2;
	private static final int ATTACHMENT_OPTION_GALLERY 		= 3;
	private static final int ATTACHMENT_OPTION_DOCUMENTS 	= 4;
	
	/**
	 * Values read from the mode XML attribute: 0 gives editable rows and an add button, 1 gives
	 * read-only rows and hides the add button and its label.
	 */
	private static final int MODE_EDIT = 0;
	private static final int MODE_VIEW = 1;
	
	/**
	 * Theme for the chooser, the file browser and clickable rows, read when each of these is
	 * created.
	 */
	private int 										 m_iThemeID 			= R.style.CLTheme_Black;
	/**
	 * Attachments in display order; each entry is also the tag of its row in
	 * linearLayoutAttachmentList, and add, delete and clearAttachments change both together.
	 */
	private	ArrayList<CL_Tables.Attachment.AttachmentInfo> m_arrayAttachments 	= new ArrayList<CL_Tables.Attachment.AttachmentInfo>();
	private int										 	 m_iMode				= AttachmentListControl.MODE_EDIT;
	/**
	 * Used as a set of File values that were added with bFileCreated true; the delete icon removes
	 * a file from disk only when its File is a key here, and the map is not part of saved state.
	 */
	private HashMap<String, Boolean>					 m_arrayFilesCreated 	= new HashMap<String, Boolean>();
	/**
	 * Receives camera, gallery and document requests; while it is null those three chooser options
	 * do nothing.
	 */
	private GetAttachmentListener						 m_cGetAttachmentListener = null;
	
	/**
	 * Callbacks for the three sources this view does not fetch itself; each receives this control
	 * so the host can route the outcome back to it, for example through addAttachmentFromGallery.
	 */
	public interface GetAttachmentListener
	{
		void onGetAttachmentCamera(AttachmentListControl cControl);
		void onGetAttachmentGallery(AttachmentListControl cControl);
		void onGetAttachmentDocument(AttachmentListControl cControl);
	}
	
	/**
	 * All constructors end in initialize; this code-only constructor passes null attributes, so
	 * label width and mode fall back to their defaults.
	 */
	public AttachmentListControl(Context context) 
	{
		super(context);
		initialize(null);
	}
		
	public AttachmentListControl(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		initialize(attrs);
	}
		
	public AttachmentListControl(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		initialize(attrs);
	}
	
	/**
	 * Fills fresh metrics from the default display of the window service; initialize uses its
	 * density to scale the default label width.
	 */
	public static DisplayMetrics getDisplayMetrics(Context cContext)
    {
    	DisplayMetrics displayMetrics = new DisplayMetrics();
 		
    	((WindowManager) cContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
    	
    	return displayMetrics;
    }
	
	/**
	 * Runs once per construction: reads the styled attributes, inflates the layout into this view,
	 * wires the add button, then applies label width and mode. A later change to m_iMode is not
	 * reflected in the add button or label.
	 */
	private void initialize(AttributeSet attrs)
	{
		DisplayMetrics displayMetrics 	= getDisplayMetrics(getContext());
		TypedArray attributes  			= getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.AttachmentListControl, 0, 0);
        // Index AttachmentListControl_labelWidth of the styleable is the label width and index AttachmentListControl_mode is the mode, so their order must
        // match the declared attributes. The default is 80dp, which is 160 px at density 2.0.
        int iLabelWidth 				= attributes.getDimensionPixelSize(R.styleable.AttachmentListControl_labelWidth, (int)(80 * displayMetrics.density)); // default: 80dp width
        m_iMode 						= attributes.getInt(R.styleable.AttachmentListControl_mode, m_iMode);
        // The TypedArray must be recycled, and both values are read before this point because it
        // cannot be used afterwards.
        attributes.recycle();
        
		// Inflating with this view as root attaches the layout's children directly, so the
		// findViewById calls below reach them.
		inflate(getContext(), R.layout.attachment_list_control, this);
		findViewById(R.id.buttonAddAttachment).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) { onAddAttachment(); } 
		});

		// Overwrites whatever width the inflated layout gave the label with the attribute value.
		findViewById(R.id.textViewAttachmentLabel).getLayoutParams().width = iLabelWidth;
		
		// In view mode nothing can be added, so the add button and label use GONE and take no
		// space in the layout.
		if(m_iMode == MODE_VIEW)
		{
			findViewById(R.id.buttonAddAttachment).setVisibility(View.GONE);
			findViewById(R.id.textViewAttachmentLabel).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Builds the source chooser and acts on the choice only when the dialog is dismissed; the IDs
	 * given here are the ones the switch below tests.
	 */
	private void onAddAttachment()
	{
		ArrayList<GenericOption> 	colOptions 		= new ArrayList<GenericOption>();
		// Camera is offered only when the hosting context is a BaseActivity; gallery, documents
		// and file browser always follow, in that order.
		if(getContext() instanceof BaseActivity)
			colOptions.add(new GenericOption(ATTACHMENT_OPTION_CAMERA, getContext().getString(R.string.camera), R.drawable.menu_sortby));
		colOptions.add(new GenericOption(ATTACHMENT_OPTION_GALLERY, getContext().getString(R.string.gallery), R.drawable.menu_sortby));
		colOptions.add(new GenericOption(ATTACHMENT_OPTION_DOCUMENTS, getContext().getString(R.string.documents), R.drawable.menu_sortby));
		colOptions.add(new GenericOption(ATTACHMENT_OPTION_FILEBROWSER, getContext().getString(R.string.file_browser), R.drawable.menu_sortby));
		
		GenericOptionList optionList = new GenericOptionList(getContext(), colOptions.toArray(new GenericOption[colOptions.size()]), m_iThemeID);
		// Any way of closing the dialog ends up here; only a dismissal that was not canceled and
		// carries a result starts an add.
		optionList.setOnDismissListener( new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface cDialog) 
			{
				GenericOptionList 	cGenericOptionList 	= (GenericOptionList)cDialog;
				GenericOption 		cResult 			= (GenericOption)cGenericOptionList.m_oResult;
				
				if(cGenericOptionList.m_bCanceled == false && cResult != null)
				{
					// The long ID is cast back to int so it can match the option constants.
					switch((int)cResult.m_lID)
					{
						case ATTACHMENT_OPTION_CAMERA:
							onAddAttachmentCamera();
							break;

						case ATTACHMENT_OPTION_GALLERY:
							onAddAttachmentGallery();
							break;

						case ATTACHMENT_OPTION_FILEBROWSER:
							onAddAttachmentFileBrowser();
							break;

						case ATTACHMENT_OPTION_DOCUMENTS:
							onAddAttachmentDocument();
							break;
					}
				}
			}
		});
		optionList.show();
	}
	
	/**
	 * Adds the picked path exactly as returned with bFileCreated false, because the file already
	 * existed, so deleting its row never removes it from disk.
	 */
	private void onAddAttachmentFileBrowser()
	{
		FileBrowserDialog cFileBrowser = new FileBrowserDialog(getContext(), BaseActivity.getDialogTheme(m_iThemeID));
		cFileBrowser.setOnFileBrowserDialogResultListener(new FileBrowserDialog.OnFileBrowserDialogResult(){
			@Override
			public void onResult(boolean bSuccess, String sFile)
			{
				if(bSuccess)
					addAttachment(sFile, false);
			}
		});
		cFileBrowser.show();
	}
	
	/**
	 * Takes the path the capture was written to, for example one from getPictureFileNameForCamera;
	 * if no file exists there nothing is added. The record stores the path through
	 * getRelativePathFromFile and is marked as created, so its delete icon also removes the photo.
	 */
	public void addAttachmentFromCamera(Intent intent, String sFile)
	{
		Log.logIntent(intent, "onAddAttachmentCamera() result");
		if((new File(sFile)).exists())
		{
			CL_Tables.Attachment.AttachmentInfo cAttachment = new CL_Tables.Attachment.AttachmentInfo();
			
			cAttachment.File = CL_Tables.Attachment.getRelativePathFromFile(sFile);
			cAttachment.Name = CL_Tables.Attachment.getNameFromFile(cAttachment.File);
			
			addAttachment(cAttachment, true);
		}
	}
	
	/**
	 * The control does not start the camera itself; without a listener this call has no effect.
	 */
	private void onAddAttachmentCamera()
	{
		if(m_cGetAttachmentListener != null)
			m_cGetAttachmentListener.onGetAttachmentCamera(this);
	}
	
	/**
	 * Copies the picked content through uriToAttachment and marks the copy as created. A null
	 * record is ignored by addAttachment, and any exception, such as one from a null Intent, is
	 * logged and dropped.
	 */
	public void addAttachmentFromGallery(Intent data)
	{
		Log.logIntent(data, "addAttachmentFromGallery() result");

		try
		{
			Uri uri = data.getData();
			addAttachment(uriToAttachment(getContext(), uri), true);
		} 
		catch (Exception e) 
		{
			Log.e(TAG, "addAttachmentFromGallery()", e);
		}
	}
	
	/**
	 * Delegates to the listener; without one, choosing gallery has no effect.
	 */
	private void onAddAttachmentGallery()
	{
		if(m_cGetAttachmentListener != null)
			m_cGetAttachmentListener.onGetAttachmentGallery(this);
	}
	
	/**
	 * Same path as addAttachmentFromGallery, so gallery and document picks are copied and marked
	 * in the same way.
	 */
	public void addAttachmentFromDocuments(Intent data)
	{
		Log.logIntent(data, "addAttachmentFromDocuments() result");

		try
		{
			Uri uri = data.getData();
			addAttachment(uriToAttachment(getContext(), uri), true);
		} 
		catch (Exception e) 
		{
			Log.e(TAG, "addAttachmentFromDocuments()", e);
		}
	}
	
	private void onAddAttachmentDocument()
	{
		if(m_cGetAttachmentListener != null)
			m_cGetAttachmentListener.onGetAttachmentDocument(this);
	}
	
	/**
	 * Names the file after the current time to the second, as camera_ plus yyyyMMdd_HHmmss plus
	 * .png inside the attachments storage location; two calls within the same second return the
	 * same path.
	 */
	public static String getPictureFileNameForCamera(Context context) 
	{
		ClxSimpleDateFormat sdf  = new ClxSimpleDateFormat("yyyyMMdd_HHmmss");
    	long 				date = System.currentTimeMillis();
		return App.getStorageLocationAttachments(context) + "camera_" + sdf.format(date) + ".png";
	}
	
	/**
	 * Empties rows and list together so they stay in step; the created-file map and the files on
	 * disk are left unchanged.
	 */
	public void clearAttachments()
	{
		((LinearLayout)findViewById(R.id.linearLayoutAttachmentList)).removeAllViews();
		m_arrayAttachments.clear();
	}
	
	/**
	 * Adds each record with bFileCreated false, after any rows already shown.
	 */
	public void addAttachments(ArrayList<CL_Tables.Attachment.AttachmentInfo> arrayAttachments)
	{
		for(CL_Tables.Attachment.AttachmentInfo cAttachment : arrayAttachments)
			addAttachment(cAttachment);
	}

	public void addAttachment(String sFile)
	{
		addAttachment(sFile, false);
	}
	
	/**
	 * Only existing files are added. The path is stored as given, so a file-browser pick keeps its
	 * full path, while camera and URI imports store the result of getRelativePathFromFile.
	 */
	public void addAttachment(String sFile, boolean bFileCreated)
	{
		if((new File(sFile)).exists())
		{
			CL_Tables.Attachment.AttachmentInfo cAttachment = new CL_Tables.Attachment.AttachmentInfo();
			cAttachment.File = sFile;
			cAttachment.Name = CL_Tables.Attachment.getNameFromFile(sFile);
	
			addAttachment(cAttachment, bFileCreated);
		}
	}
	
	public void addAttachment(CL_Tables.Attachment.AttachmentInfo cAttachment)
	{
		addAttachment(cAttachment, false);
	}
	
	/**
	 * The single point where records enter the list: append, build the row, then fill in size,
	 * checksum and time only where they are zero, so records loaded with stored values keep them.
	 */
	public void addAttachment(CL_Tables.Attachment.AttachmentInfo cAttachment, boolean bFileCreated)
	{
		// A null record, for example from a failed uriToAttachment, is ignored.
		if(cAttachment == null)
			return;
		
		m_arrayAttachments.add(cAttachment);
		// The new row becomes the last child of the container, matching the record's position at
		// the end of the list.
		addAttachmentView(cAttachment);
		
		// Keyed by File exactly as stored, which is the value the delete listener looks up.
		if(bFileCreated)
			m_arrayFilesCreated.put(cAttachment.File, true);
		
		// Calculate the size for the file if we have never done it before
		if(cAttachment.Size == 0 || cAttachment.CRC == 0)
		{
			byte[] rgData = null;
			
			// File may be a full path or one relative to the attachments storage location, so the
			// stored value is tried first and the storage prefix second; camera_x.png, for
			// instance, is read from the storage path plus camera_x.png. If neither can be read,
			// Size and CRC stay zero and are computed again the next time the record is added.
			if((new File(cAttachment.File)).exists())
				rgData = Utility.fileToBinary(cAttachment.File);
			else
				rgData = Utility.fileToBinary(App.getStorageLocationAttachments(getContext()) + cAttachment.File);
			
			if(rgData != null)
			{
				// Size is the number of bytes read and CRC is what getCRC returns for those same
				// bytes.
				cAttachment.Size = rgData.length;
				cAttachment.CRC  = CL_Tables.Attachment.getCRC(rgData);
			}
		}
		
		// If we have no time set it to now
		if(cAttachment.ModifiedHH == 0)
			cAttachment.ModifiedHH = System.currentTimeMillis();
	}
	
	/**
	 * Appends one row for the record, choosing the layout by mode. Any exception while building
	 * the row is logged, and the record stays in m_arrayAttachments.
	 */
	public void addAttachmentView(CL_Tables.Attachment.AttachmentInfo cAttachment)
	{
	    LinearLayout linearLayoutAttachmentList = (LinearLayout)findViewById(R.id.linearLayoutAttachmentList);
	    
	    try
	    {
			// inflate with a root returns the root instead of the new row, so the row is fetched
			// below as the container's last child.
			if(m_iMode == MODE_VIEW)
			    inflate(getContext(), R.layout.attachment_list_item_view, linearLayoutAttachmentList);
			else
			    inflate(getContext(), R.layout.attachment_list_item_edit, linearLayoutAttachmentList);
		    
		    View viewAttachment = linearLayoutAttachmentList.getChildAt(linearLayoutAttachmentList.getChildCount() - 1);
		    // This tag links the row to its record; the delete and open handlers read it back from
		    // the view.
		    viewAttachment.setTag(cAttachment);

		    Log.d(TAG, "addAttachmentView() " + cAttachment.Name);
		    // Every row inflates the same layout, so the name field's id is cleared after its text
		    // is set, and later lookups by editTextAttachmentName no longer reach this row's
		    // field.
		    if(m_iMode == MODE_EDIT)
		    {
			    // Edit version
			    ((EditText)viewAttachment.findViewById(R.id.editTextAttachmentName)).setText(cAttachment.Name);
			    ((EditText)viewAttachment.findViewById(R.id.editTextAttachmentName)).setId(View.NO_ID);
			    viewAttachment.findViewById(R.id.ImageViewAttachmentDelete).setOnClickListener(new View.OnClickListener()
			    {
			    	@Override
			    	public void onClick(View view)
			    	{
			    		// The record is read as the tag of view.getParent(), so the delete icon
			    		// must stay a direct child of the row root.
			    		CL_Tables.Attachment.AttachmentInfo cAttachment = (CL_Tables.Attachment.AttachmentInfo)((View)view.getParent()).getTag();

			    		// Removes the first list entry equal to the record; the row is removed
			    		// from the container whether or not a record was found.
			    		if(cAttachment != null)
			    			m_arrayAttachments.remove(cAttachment);
			    		
			    		((LinearLayout)findViewById(R.id.linearLayoutAttachmentList)).removeView((View)view.getParent());
			    		
			    		// Delete the file if we just created it this session
			    		if(m_arrayFilesCreated.containsKey(cAttachment.File))
			    		{
			    			// Same two-step lookup as the size calculation: the stored path first,
			    			// then the storage location prefix.
			    			File fileAttachment = new File(cAttachment.File);
			    			if(fileAttachment.exists() == false)
			    				fileAttachment = new File(App.getStorageLocationAttachments(getContext()) + cAttachment.File);
			    			if(fileAttachment.exists())
			    				fileAttachment.delete();
			    			
			    			// Dropping the key means a repeated delete of the same path does not
			    			// touch the disk again.
			    			m_arrayFilesCreated.remove(cAttachment.File);
			    		}
			    	}
			    });
		    }
		    else
		    {
			    // View version
			    ((TextView)viewAttachment.findViewById(R.id.textViewAttachmentName)).setText(cAttachment.Name);

			    // The icon is filled below, either with a decoded thumbnail or with the drawable
			    // chosen by file extension.
			    ImageView imageViewAttachmentIcon = ((ImageView)viewAttachment.findViewById(R.id.imageViewAttachmentIcon));
			    // The handler expects the clicked view to carry the record tag, which is set on
			    // the row root passed here.
			    Utility.makeClickableView((TextView)viewAttachment.findViewById(R.id.textViewAttachmentName), viewAttachment, getContext(), m_iThemeID, new View.OnClickListener()
			    {
			    	@Override
					public void onClick(View view)
			    	{
			    		CL_Tables.Attachment.AttachmentInfo cAttachment = (CL_Tables.Attachment.AttachmentInfo)view.getTag();
			    		onOpenAttachment(cAttachment);
			    	}
			    });
			    
			    // Load the icon based on the file name
			    String sExtension = cAttachment.File.toLowerCase();
			    // Only these five extensions, checked on the lowercased File value, get a decoded
			    // thumbnail; other files, and images that fail to decode, get the extension icon
			    // chosen from the display name.
			    if(sExtension.endsWith(".png") || sExtension.endsWith(".bmp") || sExtension.endsWith(".gif") || sExtension.endsWith(".tiff") || sExtension.endsWith(".jpg"))
			    {
			    	// Decoding always puts the storage location in front of File; when nothing
			    	// decodes, the extension icon is used.
			    	Bitmap bitmap = BitmapFactory.decodeFile(App.getStorageLocationAttachments(getContext()) + cAttachment.File);
			    	if(bitmap != null)
			    	{
			    		DisplayMetrics displayMetrics = App.getDisplayMetrics(getContext());
	
			    		// Width bounds for the thumbnail: min and max both start at 48dp, which is
			    		// 96 px at density 2.0, so in a row that is not a LinearLayout any other
			    		// width is resized to 96.
			    		int iMaxWidth   = (int)(48 * displayMetrics.density); // Default to the icon size of 48dp
			    		int iMinWidth   = iMaxWidth;
			    		int iMaxHeight  = 0;
			    		
			    		// If this is on the mobile size then make it fill the screen
			    		if(viewAttachment instanceof LinearLayout)
			    		{
			    			((LinearLayout)viewAttachment).setOrientation(LinearLayout.VERTICAL);
			    			// A LinearLayout row turns vertical so the image sits below the name;
			    			// max becomes the screen width while min stays at 48dp.
			    			imageViewAttachmentIcon.getLayoutParams().width  = ViewGroup.LayoutParams.WRAP_CONTENT;
			    			imageViewAttachmentIcon.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			    			iMaxWidth = displayMetrics.widthPixels;
			    		}
			    			
			    		// At density 2.0 on a 1080 px screen in a LinearLayout row, a 2000 px wide
			    		// image is resized with 1080 as its width argument, a 50 px one too
			    		// because it is below 96, and a 600 px one is kept as it is.
			    		if(bitmap.getWidth() > iMaxWidth || bitmap.getWidth() < iMinWidth)
			    			bitmap = Utility.resizeBitmap(bitmap, iMaxWidth, iMaxHeight);
			    		
			    		imageViewAttachmentIcon.setImageBitmap(bitmap);
			    	}
			    	else
			    		imageViewAttachmentIcon.setImageResource(getDrawableResourceByFileName(cAttachment.Name, false));
			    }
			    else
			    	imageViewAttachmentIcon.setImageResource(getDrawableResourceByFileName(cAttachment.Name, false));
		    }
	    }
	    catch(Exception e)
	    {
	    	Log.e(TAG, "addAttachmentView()", e);
	    }
	}
	
	/**
	 * Builds a VIEW intent for the file under the storage location, with a MIME type guessed from
	 * its extension. NEW_TASK lets it start from a context that is not an Activity, and any
	 * failure, such as no app handling the type, is caught and logged.
	 */
	private void onOpenAttachment(CL_Tables.Attachment.AttachmentInfo cAttachment)
	{
		try 
		{
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			intent.setDataAndType
			(
				Uri.fromFile
				(
					new File
					(
						App.getStorageLocationAttachments(getContext()) + cAttachment.File
					)
				), 
				getIntentTypeFromFileExtension(cAttachment.File)
			);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(intent);
		} 
		catch (Exception e) 
		{
			Log.e(TAG, "onOpenAttachment()", e);
		}
	}

	/**
	 * Takes the text after the last dot, or the whole string when there is no dot, and looks it up
	 * in the platform MimeTypeMap; notes.txt gives the type for txt, and an unknown extension
	 * gives null.
	 */
	public static String getIntentTypeFromFileExtension(String sFile)
	{
		String sExtension;
		
		int iPosition = sFile.lastIndexOf(".");
		if(iPosition >= 0)
			sExtension = sFile.substring(iPosition + 1);
		else
			sExtension = sFile;
		
		return (android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(sExtension));
	}

	private boolean isDocumentUri(Uri uri) 
	{
	    return DocumentsContract.isDocumentUri(getContext(), uri);
	}
	
	public static CL_Tables.Attachment.AttachmentInfo uriToAttachment(Context context, Uri uri) 
	{
	    CL_Tables.Attachment.AttachmentInfo cResult 	= null;
	    Cursor 								cursor  	= null;
	    
	    try
	    {
	    	Log.d(TAG, "uriToAttachment()");
		    
		    String sAttachmentDirectory = App.getStorageLocationAttachments(context);  
		    
		    // Handle file:// URIs directly
		    if(uri.toString().toLowerCase().startsWith("file://"))
		    {
		    	File file = new File(uri.getPath());
		    	if(file.exists())
		    	{
		    		cResult 		= new CL_Tables.Attachment.AttachmentInfo();
		    		cResult.File	= CL_Tables.Attachment.getRelativePathFromFile(file.getPath());
					cResult.Name   	= CL_Tables.Attachment.getNameFromFile(file.getName());
		    	}
		    	
		    	Log.d(TAG, "uriToAttachment() end");
		    	return(cResult);
		    }
		    
		    // Queries all columns but reads only the first row. Each column below may be absent,
		    // which getColumnIndex reports as -1, so every read checks the index and null first.
		    cursor = context.getContentResolver().query(uri, null, null, null, null);
		    if(cursor == null)
		    	Log.d(TAG, "uriToAttachment() failed to find cursor");
		    else if(cursor.moveToFirst() == false)
		    	Log.d(TAG, "uriToAttachment() failed to move to first record in cursor");
		    else
		    {  
		        try 
		        {
		        	DejaLink.logCursor("document", cursor);

		        	cursor.moveToFirst();
		        	
		        	Log.d(TAG, "Retrieving column indexes");
		        	
		        	int iName        = cursor.getColumnIndex(android.provider.MediaStore.MediaColumns.DISPLAY_NAME);
		        	int iSize        = cursor.getColumnIndex(android.provider.MediaStore.MediaColumns.SIZE);
		        	int iData        = cursor.getColumnIndex(android.provider.MediaStore.MediaColumns.DATA);
		        	int iOrientation = cursor.getColumnIndex(android.provider.MediaStore.Images.ImageColumns.ORIENTATION);
		        	int iWidth       = cursor.getColumnIndex(android.provider.MediaStore.Images.ImageColumns.WIDTH);
		        	int iHeight      = cursor.getColumnIndex(android.provider.MediaStore.Images.ImageColumns.HEIGHT);
		        			
		        	long   lSize   = 0;
		        	// Keeps only the last path segment of the display name, so the copy is placed
		        	// directly in the attachments directory; see getFileNameOnly.
		        	String sName   = getFileNameOnly(cursor.getString(iName));
		        	File   cSource = null;
		        	
		        	// A limit on width times height, not on file size; bCompress is set against it
		        	// and appears only in the log line below.
		        	int iMaxBytes = 15872256;
		        	
		        	
		        	Matrix 	 cMatrix 	 = null;
		        	long 	 lWidth      = 0;
		        	long 	 lHeight     = 0;
		        	boolean  bCompress   = false;

		        	if(iSize >= 0 && cursor.isNull(iSize) == false)
		        	    lSize = cursor.getLong(iSize);
		        	
	        	    // DATA gives a direct file path when the provider offers one. It is kept only
	        	    // if it names an existing regular file, and it decides which copy branch runs.
	        	    if(iData >= 0 && cursor.isNull(iData) == false)
	        	    {
	        	    	String sData = cursor.getString(iData); 
	        	    	if(sData != null && sData.length() > 0)
	        	    	{
	        	    		cSource = new File(sData);
	        	    		if(cSource.exists() == false || cSource.isFile() == false)
	        	    			cSource = null;
	        	    	}
	        	    }

	        	    // Get the correct orientation in case the user rotated the image
		        	if(iOrientation >= 0 && cursor.isNull(iOrientation) == false)
		        	{
		        		// A nonzero ORIENTATION becomes a rotation matrix, for example 90 gives a
		        		// 90-degree turn; 0 or a missing column means no rotation.
		        		int iOrientationDegrees = cursor.getInt(iOrientation);

			        	if(iOrientationDegrees != 0)
			        	{
					        cMatrix = new Matrix();
					        cMatrix.setRotate(iOrientationDegrees);
			        	}
		        	}
		        	
		        	// Get the dimensions of the image
		        	if(iWidth >= 0 && cursor.isNull(iWidth) == false)
		        		lWidth = cursor.getInt(iWidth);
	        	
		        	if(iHeight >= 0 && cursor.isNull(iHeight) == false)
		        		lHeight = cursor.getInt(iHeight);
		        	
		        	// With missing dimensions both values are 0, and the product 0 is below the
		        	// limit; 4000x3000 gives 12,000,000, also below, while 4000x4000 gives
		        	// 16,000,000, above it.
		        	bCompress = (lWidth * lHeight < iMaxBytes);
					if(lWidth > 0 && lHeight > 0)
						Log.d(TAG, "Image dimensions: " + lWidth + "x" + lHeight + " Compress=" + bCompress);
		        	
		            Log.d(TAG, "Getting new attachment file name");
		            
		            InputStream inputStream = null;
	    	    	// The target path is built from the attachments directory and the display name
	    	    	// through getUniqueAttachmentFileName, and every copy below writes to it.
	    	    	String sFile  = ClSqlDatabase.getUniqueAttachmentFileName(sAttachmentDirectory + sName);
				    
	    	    	try
	    	    	{
			    	    if(cSource != null)
			    	    {
			    	    	Log.d(TAG, "Copying file");
			    	    	
			    	    	// The content-resolver stream is tried first, and the DATA path is
			    	    	// copied directly only when the stream copy reports failure.
			    	    	boolean bCopied = Utility.streamToFile(sFile, context.getContentResolver().openInputStream(uri));
			    	    	
			    	    	if(bCopied)
			    	    		Log.d(TAG, "Done copying file via stream (" + sFile + ")");
			    	    	
			    	    	if(bCopied == false)
			    	    	{
			    	    		if(Utility.copyFile(cSource.getPath(), sFile, false))
			    	    			Log.d(TAG, "Done copying file (" + sFile + ")");
			    	    		else
			    	    			Log.d(TAG, "Failed copying file (" + cSource.getPath() + ", " + sFile + ")");
			    	    	}
			    	    	
			    	    	File cTarget = new File(sFile);
			    	    	// Rotation runs only for copies under 10,000,000 bytes, so very large
			    	    	// images are never fully decoded here and keep their stored
			    	    	// orientation.
			    	    	if(cTarget.length() < 10000000) // only try decoding if not too large
			    	    	{
			    	    		if(cMatrix != null) // picture was rotated
			    	    		{
					    	    	Log.d(TAG, "Rotating image");
					    	    
					    		    Bitmap source = BitmapFactory.decodeFile(sFile);
					    		    
					    		    if(source != null)
					    		    {
					    		    	Log.d(TAG, "Decoded file (" + source.getWidth() + "x" + source.getHeight() + ")");
					    		    	
					    		    	// create a bitmap we can output to a stream
							            Bitmap outputBitmap      	= Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), cMatrix, false);
							            Log.d(TAG, "Created bitmap");
							            
							            // The rotated bitmap overwrites the copy in place at
							            // quality 100: JPEG only for names ending in .jpg and PNG
							            // for every other name, so the file size can change.
							            FileOutputStream outputStream   = new FileOutputStream(new File(sFile));
							            Log.d(TAG, "Created output stream");
							            
							            if(sFile.toLowerCase().endsWith(".jpg"))
							            	outputBitmap.compress(Bitmap.CompressFormat.JPEG , 100, outputStream);
							            else
							            	outputBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
							            
							            outputStream.close();
							            
							            Log.d(TAG, "Compressed file");
							            
							            // recycle the bitmap
							            outputBitmap.recycle();
							            
							            Log.d(TAG, "Done rotating image");
							            
							            Log.d(TAG, "New size: " + (new File(sFile)).length());
							            
							            source.recycle();
					    		    }
					    		    else
					    		    	Log.d(TAG, "uriToAttachment() failed to decode file (" + sFile + ")");
			    	    		}
			    	    		else
			    	    			Log.d(TAG, "No rotation needed, using original image");
			    	    	}
			    	    	else
			    	    	{
			    	    		if(cMatrix != null)
			    	    			Log.d(TAG, "Picture too large, not rotating");
			    	    		else
			    	    			Log.d(TAG, "Picture too large, using original image");
			    	    	}
			    	    }
			    	    else
			    	    {
			    	    	// Without a usable DATA path the content is streamed straight into the
			    	    	// target, and no rotation is applied on this branch.
			    	    	Log.d(TAG, "Copying stream");
			    	    	inputStream = context.getContentResolver().openInputStream(uri);
					        Utility.streamToFile(sFile, inputStream);
					        inputStream.close();
				    	    Log.d(TAG, "Done copying stream");
			    	    }
				        
						// Create the new attachment
				        cResult 		= new CL_Tables.Attachment.AttachmentInfo();
				        cResult.File	= CL_Tables.Attachment.getRelativePathFromFile(sFile);
				        cResult.Name   	= sName;
	    	    	}
			        catch(FileNotFoundException e)
			        {
				        // On FileNotFoundException with SDK level 8 or higher, the public
				        // Downloads folder is scanned for a file whose name starts with the
				        // display name's base, ends with its extension and has exactly the
				        // reported SIZE, and the first match is copied. For report.pdf of 2048
				        // bytes, report(1).pdf of 2048 bytes matches, but report.pdf of 3000 bytes
				        // does not; with SIZE missing, lSize stays 0 and only empty files match.
				        if(App.GetSdkVersion() >= 8)
				        {
				        	String sDownloadFolder = getDownloadFolder();
				        	
				        	File[] arrayFiles = (new File(sDownloadFolder)).listFiles(); 
				        	
				        	String sName2 = null;
				        	String sExtension = null;
				        	int iExtension = sName.lastIndexOf(".");
				        	// Splits at the last dot; a name without a dot is matched on its
				        	// prefix only.
				        	if(iExtension >= 0)
				        	{
				        		sName2 		= sName.substring(0, iExtension);
				        		sExtension	= sName.substring(iExtension + 1);
				        	}
				        	else
				        	{
				        		sName2 = sName;
				        	}
				        	
				        	for(File cFile : arrayFiles)
				        	{
				        		String sFile2 = cFile.getName();
				        		
				        		if(sFile2.startsWith(sName2))
				        		{
				        			if(sExtension == null || sFile2.endsWith(sExtension))
				        			{
				        				if(cFile.length() == lSize)
				        				{
				        					Utility.copyFile(cFile.getPath(), sFile, false);
				        					
									        cResult 		= new CL_Tables.Attachment.AttachmentInfo();
									        cResult.File	= CL_Tables.Attachment.getRelativePathFromFile(sFile);
									        cResult.Name   	= sName;
				        					break;
				        				}
				        			}
				        		}
				        	}
				        }
			        }
	    	    
		        }
		        catch(Exception e)
		        {
		        	Log.e(TAG, "uriToAttachment(" + uri.toString() + ")");	        	
		        }
		    }
	    }
	    catch(Exception e)
	    {
	    	Log.e(TAG, "uriToAttachment(" + uri.toString() + ")");
	    }
	    finally
	    {
	    	if(cursor != null)
	    		cursor.close();
	    }

	    Log.d(TAG, "uriToAttachment() end");
	    
	    return(cResult);
	}
	
	/**
	 * Keeps only the last path segment, so docs/a.txt gives a.txt, and a bare . or .. becomes _ or
	 * __ so the result is never a directory reference. null is passed through.
	 */
	private static String getFileNameOnly(String sName)
	{
		if(sName == null)
			return(null);
		
		String sResult = (new File(sName)).getName();
		if(sResult.equals("..") || sResult.equals("."))
			sResult = sResult.replace('.', '_');
		
		return(sResult);
	}
	
	/**
	 * Path of the platform's public Downloads directory, or null when the platform returns no
	 * directory.
	 */
	public static String getDownloadFolder()
	{
		String sDownloadFolder = null;
		
		File folderPublicDownloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		if(folderPublicDownloads != null)
		   sDownloadFolder = folderPublicDownloads.getPath();
		
		return(sDownloadFolder);
	}
	  
	/**
	 * Stores each record as JSON under attachment_0 through attachment_n-1, the count under
	 * attachment_count and the superclass state under parcelable; onRestoreInstanceState reads
	 * back exactly these keys.
	 */
	@Override
	protected Parcelable onSaveInstanceState()
	{
	   Parcelable parcelable = super.onSaveInstanceState();
	   Bundle bundle = new Bundle();
	    
	   int iAttachmentCount = m_arrayAttachments.size();
	   for(int i = 0; i < iAttachmentCount; i++)
	   {
		   CL_Tables.Attachment.AttachmentInfo cAttachment = m_arrayAttachments.get(i);
		   bundle.putString("attachment_" + i, attachmentInfoToString(cAttachment));
	   }
	    
	   bundle.putInt("attachment_count", iAttachmentCount);
	   bundle.putParcelable("parcelable", parcelable);
	   
	   return bundle;
	}
	  
	/**
	 * A state that is not a Bundle goes straight to the superclass. Otherwise the superclass state
	 * is restored first, then the rows are rebuilt by clearing and re-adding each record with
	 * bFileCreated false, so files created before recreation are no longer removed by the delete
	 * icon. Size and CRC are not saved, so they are computed again from disk.
	 */
	@Override
	protected void onRestoreInstanceState(Parcelable state)
	{
	   if((state instanceof Bundle) == false)
	       super.onRestoreInstanceState(state);
	   else
	   {
	       Bundle bundle = (Bundle)state;
	       Parcelable parcelable = bundle.getParcelable("parcelable");
	       super.onRestoreInstanceState(parcelable);
	        
	       clearAttachments();
		   
		   int iAttachmentCount = bundle.getInt("attachment_count");
		   for(int i = 0; i < iAttachmentCount; i++)
		   {
			   String sAttachment = bundle.getString("attachment_" + i);
			   addAttachment(attachmentInfoFromString(sAttachment));
		   }
	   }
	}
	  
	/**
	 * Writes the fields that survive recreation, without Size and CRC, and returns null if
	 * building the JSON throws.
	 */
	private static String attachmentInfoToString(CL_Tables.Attachment.AttachmentInfo cAttachment) 
	{
		String sResult = null;
		
		JSONObject jsonAttachment = new JSONObject();
		
		try 
		{
			jsonAttachment.put("ID", cAttachment.ID);
			jsonAttachment.put("ModifiedHH", cAttachment.ModifiedHH);
			jsonAttachment.put("RecordID", cAttachment.RecordID);
			jsonAttachment.put("RecordType", cAttachment.RecordType);
			jsonAttachment.put("File", cAttachment.File);
			jsonAttachment.put("Name", cAttachment.Name);
			jsonAttachment.put("WirelessID", cAttachment.WirelessID);

			sResult = jsonAttachment.toString();
		}
		catch (Exception e) 
		{
			Log.e(TAG, "attachmentInfoToString()", e);
		}
		
		return(sResult);
	}

	/**
	 * Reads back the fields written by attachmentInfoToString, with WirelessID optional. On a
	 * parse error the record is still returned, holding whatever fields were set before the
	 * failure.
	 */
	private static CL_Tables.Attachment.AttachmentInfo attachmentInfoFromString(String sAttachment) 
	{
		CL_Tables.Attachment.AttachmentInfo cAttachment = new CL_Tables.Attachment.AttachmentInfo();
		JSONObject jsonAttachment;
		try 
		{
			jsonAttachment = new JSONObject(sAttachment);
			cAttachment.ID			= jsonAttachment.getLong("ID");
			cAttachment.ModifiedHH	= jsonAttachment.getLong("ModifiedHH");
			cAttachment.RecordID	= jsonAttachment.getLong("RecordID");
			cAttachment.RecordType	= jsonAttachment.getInt("RecordType");
			cAttachment.File  		= jsonAttachment.getString("File");
			cAttachment.Name 		= jsonAttachment.getString("Name");
			if(jsonAttachment.has("WirelessID"))
				cAttachment.WirelessID = jsonAttachment.getString("WirelessID");
		}
		catch (Exception e) 
		{
			Log.e(TAG, "attachmentInfoFromString()", e);
		}
		
		return(cAttachment);
	}
	
	/**
	 * Deletes from disk the files of records with ID 0 whose File begins with the attachments
	 * storage location; relative paths and records with a nonzero ID are left alone. The list and
	 * rows are not changed.
	 */
	public void deleteTemporaryAttachments()
	{
		// Delete all the temporary created attachments
		String sAttachmentDirectory = App.getStorageLocationAttachments(getContext());
		for(CL_Tables.Attachment.AttachmentInfo cAttachment : m_arrayAttachments)
		{
			if(cAttachment.ID == 0 && cAttachment.File.startsWith(sAttachmentDirectory))
			{
				File fileAttachment = new File(cAttachment.File);
				
				if(fileAttachment.exists())
					fileAttachment.delete();
			}
		}
	}
	
	/**
	 * Chooses an icon from the text after the last dot: Photo.JPG maps to ext_jpg, a name without
	 * a dot gives the empty extension and ext_blank, and null gives 0.
	 */
	public static int getDrawableResourceByFileName(String sFileName, boolean bIsFolder)
	{
		int iResult = 0;
		
		if(sFileName != null)
		{
			String sExtension = "";
	        int iExt = sFileName.lastIndexOf(".");
	        if(iExt >= 0)
	        	sExtension = sFileName.substring(iExt+1);
	        iResult = getDrawableResourceByExtension(sExtension, bIsFolder);
		}
		
		return(iResult);
	}

	public static int getDrawableResourceByExtension(String sExtension, boolean bIsFolder)
	{
		int iResult = 0;
		
		if(sExtension != null)
		{
        	// document icons
        	sExtension = sExtension.toLowerCase();
        	// One leading dot is dropped after lowercasing, so .ZIP and zip both give ext_zip.
        	// bIsFolder takes priority over any extension, an unknown extension gives ext_blank,
        	// and null gives 0.
        	if(sExtension.startsWith("."))
        		sExtension = sExtension.substring(1);
    		if(bIsFolder)
    		{
    			iResult = R.drawable.ext_folder;
    		}
        	else if(sExtension.equalsIgnoreCase("aac"))
        	{
        		iResult = R.drawable.ext_aac;
        	}
        	else if(sExtension.equalsIgnoreCase("ai"))
        	{
        		iResult = R.drawable.ext_ai;
        	}
        	else if(sExtension.equalsIgnoreCase("aiff"))
        	{
        		iResult = R.drawable.ext_aiff;
        	}
        	else if(sExtension.equalsIgnoreCase("avi"))
        	{
        		iResult = R.drawable.ext_avi;
        	}
        	else if(sExtension.equalsIgnoreCase("bmp"))
        	{
        		iResult = R.drawable.ext_bmp;
        	}
        	else if(sExtension.equalsIgnoreCase("c"))
        	{
        		iResult = R.drawable.ext_c;
        	}
        	else if(sExtension.equalsIgnoreCase("cpp"))
        	{
        		iResult = R.drawable.ext_cpp;
        	}
        	else if(sExtension.equalsIgnoreCase("css"))
        	{
        		iResult = R.drawable.ext_css;
        	}
        	else if(sExtension.equalsIgnoreCase("dat"))
        	{
        		iResult = R.drawable.ext_dat;
        	}
        	else if(sExtension.equalsIgnoreCase("dmg"))
        	{
        		iResult = R.drawable.ext_dmg;
        	}
        	else if(sExtension.equalsIgnoreCase("doc"))
        	{
        		iResult = R.drawable.ext_doc;
        	}
        	else if(sExtension.equalsIgnoreCase("dotx"))
        	{
        		iResult = R.drawable.ext_dotx;
        	}
        	else if(sExtension.equalsIgnoreCase("dwg"))
        	{
        		iResult = R.drawable.ext_dwg;
        	}
        	else if(sExtension.equalsIgnoreCase("dxf"))
        	{
        		iResult = R.drawable.ext_dxf;
        	}
        	else if(sExtension.equalsIgnoreCase("eps"))
        	{
        		iResult = R.drawable.ext_eps;
        	}
        	else if(sExtension.equalsIgnoreCase("exe"))
        	{
        		iResult = R.drawable.ext_exe;
        	}
        	else if(sExtension.equalsIgnoreCase("flv"))
        	{
        		iResult = R.drawable.ext_flv;
        	}
        	else if(sExtension.equalsIgnoreCase("gif"))
        	{
        		iResult = R.drawable.ext_gif;
        	}
        	else if(sExtension.equalsIgnoreCase("h"))
        	{
        		iResult = R.drawable.ext_h;
        	}
        	else if(sExtension.equalsIgnoreCase("hpp"))
        	{
        		iResult = R.drawable.ext_hpp;
        	}
        	else if(sExtension.equalsIgnoreCase("html") || sExtension.equalsIgnoreCase("htm"))
        	{
        		// htm and html share one icon; every other branch maps a single extension to its
        		// own drawable.
        		iResult = R.drawable.ext_html;
        	}
        	else if(sExtension.equalsIgnoreCase("ics"))
        	{
        		iResult = R.drawable.ext_ics;
        	}
        	else if(sExtension.equalsIgnoreCase("iso"))
        	{
        		iResult = R.drawable.ext_iso;
        	}
        	else if(sExtension.equalsIgnoreCase("java"))
        	{
        		iResult = R.drawable.ext_java;
        	}
        	else if(sExtension.equalsIgnoreCase("jpg"))
        	{
        		iResult = R.drawable.ext_jpg;
        	}
        	else if(sExtension.equalsIgnoreCase("js"))
        	{
        		iResult = R.drawable.ext_js;
        	}
        	else if(sExtension.equalsIgnoreCase("key"))
        	{
        		iResult = R.drawable.ext_key;
        	}
        	else if(sExtension.equalsIgnoreCase("less"))
        	{
        		iResult = R.drawable.ext_less;
        	}
        	else if(sExtension.equalsIgnoreCase("mid"))
        	{
        		iResult = R.drawable.ext_mid;
        	}
        	else if(sExtension.equalsIgnoreCase("mp3"))
        	{
        		iResult = R.drawable.ext_mp3;
        	}
        	else if(sExtension.equalsIgnoreCase("mp4"))
        	{
        		iResult = R.drawable.ext_mp4;
        	}
        	else if(sExtension.equalsIgnoreCase("mpg"))
        	{
        		iResult = R.drawable.ext_mpg;
        	}
        	else if(sExtension.equalsIgnoreCase("odf"))
        	{
        		iResult = R.drawable.ext_odf;
        	}
        	else if(sExtension.equalsIgnoreCase("ods"))
        	{
        		iResult = R.drawable.ext_ods;
        	}
        	else if(sExtension.equalsIgnoreCase("odt"))
        	{
        		iResult = R.drawable.ext_odt;
        	}
        	else if(sExtension.equalsIgnoreCase("otp"))
        	{
        		iResult = R.drawable.ext_otp;
        	}
        	else if(sExtension.equalsIgnoreCase("ots"))
        	{
        		iResult = R.drawable.ext_ots;
        	}
        	else if(sExtension.equalsIgnoreCase("ott"))
        	{
        		iResult = R.drawable.ext_ott;
        	}
        	else if(sExtension.equalsIgnoreCase("pdf"))
        	{
        		iResult = R.drawable.ext_pdf;
        	}
        	else if(sExtension.equalsIgnoreCase("php"))
        	{
        		iResult = R.drawable.ext_php;
        	}
        	else if(sExtension.equalsIgnoreCase("png"))
        	{
        		iResult = R.drawable.ext_png;
        	}
        	else if(sExtension.equalsIgnoreCase("ppt"))
        	{
        		iResult = R.drawable.ext_ppt;
        	}
        	else if(sExtension.equalsIgnoreCase("psd"))
        	{
        		iResult = R.drawable.ext_psd;
        	}
        	else if(sExtension.equalsIgnoreCase("py"))
        	{
        		iResult = R.drawable.ext_py;
        	}
        	else if(sExtension.equalsIgnoreCase("qt"))
        	{
        		iResult = R.drawable.ext_qt;
        	}
        	else if(sExtension.equalsIgnoreCase("rar"))
        	{
        		iResult = R.drawable.ext_rar;
        	}
        	else if(sExtension.equalsIgnoreCase("rb"))
        	{
        		iResult = R.drawable.ext_rb;
        	}
        	else if(sExtension.equalsIgnoreCase("rtf"))
        	{
        		iResult = R.drawable.ext_rtf;
        	}
        	else if(sExtension.equalsIgnoreCase("sass"))
        	{
        		iResult = R.drawable.ext_sass;
        	}
        	else if(sExtension.equalsIgnoreCase("scss"))
        	{
        		iResult = R.drawable.ext_scss;
        	}
        	else if(sExtension.equalsIgnoreCase("sql"))
        	{
        		iResult = R.drawable.ext_sql;
        	}
        	else if(sExtension.equalsIgnoreCase("tga"))
        	{
        		iResult = R.drawable.ext_tga;
        	}
        	else if(sExtension.equalsIgnoreCase("tgz"))
        	{
        		iResult = R.drawable.ext_tgz;
        	}
        	else if(sExtension.equalsIgnoreCase("tiff"))
        	{
        		iResult = R.drawable.ext_tiff;
        	}
        	else if(sExtension.equalsIgnoreCase("txt"))
        	{
        		iResult = R.drawable.ext_txt;
        	}
        	else if(sExtension.equalsIgnoreCase("wav"))
        	{
        		iResult = R.drawable.ext_wav;
        	}
        	else if(sExtension.equalsIgnoreCase("xls"))
        	{
        		iResult = R.drawable.ext_xls;
        	}
        	else if(sExtension.equalsIgnoreCase("xlsx"))
        	{
        		iResult = R.drawable.ext_xlsx;
        	}
        	else if(sExtension.equalsIgnoreCase("xml"))
        	{
        		iResult = R.drawable.ext_xml;
        	}
        	else if(sExtension.equalsIgnoreCase("yml"))
        	{
        		iResult = R.drawable.ext_yml;
        	}
        	else if(sExtension.equalsIgnoreCase("zip"))
        	{
        		iResult = R.drawable.ext_zip;
        	}
        	else
        	{
            	iResult = R.drawable.ext_blank;
        	}
		}
        
        return(iResult);
	}
	
	/**
	 * Returns the live list rather than a copy, and changes made through it do not update the
	 * rows.
	 */
	public ArrayList<CL_Tables.Attachment.AttachmentInfo> getAttachments()
	{
		return(m_arrayAttachments);
	}
	
	/**
	 * The listener is read when an option is chosen, so it has to be set before the user picks
	 * from the chooser.
	 */
	public void setGetAttachmentListener(GetAttachmentListener listener)
	{
		m_cGetAttachmentListener = listener;
	}
	
	/**
	 * Applies only to dialogs opened and rows built after this call; existing rows keep the theme
	 * they were created with.
	 */
	public void setThemeID(int iThemeID)
	{
		m_iThemeID = iThemeID;
	}
}
