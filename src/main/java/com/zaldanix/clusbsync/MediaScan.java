package com.zaldanix.clusbsync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class MediaScan {
	public static final String TAG = "MediaScan";
	protected Context m_context = null;
	protected MediaScannerConnection m_scan = null;
	
	/**
	 * Convenience function, rescans a file.
	 */
	public static void scanFile(Context context, String sFile) {
		// A new instance per call, so each call has its own m_scan connection.
		MediaScan mediaScan = new MediaScan(context);
		
		scanFile(mediaScan, sFile);
	}
	
	/**
	 * Convenience function, rescans a bunch of files.
	 */
	public static void scanFile(Context context, ArrayList<String> arrayFiles) {
		MediaScan mediaScan = new MediaScan(context);
		
		mediaScan.scanNewFiles(arrayFiles);
	}

	/**
	 * Convenience function, rescans a file.
	 */
	private static void scanFile(MediaScan mediaScan, String sFile) {
		File fileSdcard;

		fileSdcard = new File(sFile);
		try {
			// If canonicalising fails, the path is used as it was passed in.
			sFile = fileSdcard.getCanonicalPath();
		} catch (IOException e) {
		}
		
		// A file that no longer exists on disk has its media store entry removed instead of being
		// scanned.
		if (!fileSdcard.exists())
			mediaScan.deleteExistingFile(sFile);
		else {
			long lId = mediaScan.getExistingId(sFile);
			if (lId >= 0)
				mediaScan.updateExistingFile(sFile, lId);
			else
				mediaScan.scanNewFile(sFile);
		}

		// A file under /storage/emulated/legacy is also handled at /storage/emulated/0
		if (sFile.startsWith("/storage/emulated/legacy"))
			MediaScan.scanFile(mediaScan, sFile.replace("/storage/emulated/legacy", "/storage/emulated/0"));
	}

	/**
	 * Convenience function, rescans a folder.
	 * @param bRecursive If true then recursively scan this folder
	 */
	public static void scanFolder(Context context, String sDir, boolean bRecursive) {
		MediaScan mediaScan = new MediaScan(context);
		
		scanFolder(mediaScan, sDir, null, bRecursive);
	}

	/**
	 * Convenience function, rescans a folder.  Only when the 'arrayDirs' parameter has not been
	 * passed in does the actual scan get started; in that case we create the array list and
	 * pass it to each scanFolder() recursion.
	 * @param arrayDirs The ArrayList of files to be scanned (so we can pass them in on each recursion)
	 * @param bRecursive If true then scan this folder recursively 
	 */
	private static void scanFolder(MediaScan mediaScan, String sDir, ArrayList<String> arrayDirs, boolean bRecursive) {
		File fileSdcard;
		long lId;
		int iFilesScanned = 0;
		boolean bScanHere = false;
		
		// A null list marks the top-level call. It collects unindexed files from every recursion
		// level so that they are all scanned over a single connection at the end.
		if (arrayDirs == null) {
			bScanHere = true;
			
			arrayDirs = new ArrayList<String>();
		}

		fileSdcard = new File(sDir);

		if (fileSdcard.exists() && fileSdcard.isDirectory()) {
			Log.d(TAG, "scanFolder(" + sDir + ")");

			File files[] = fileSdcard.listFiles();
			if (files != null) {
				for (File file : files) {
					try {
						if (file.isFile()) {
							lId = mediaScan.getExistingId(file.getPath());
							if (lId > 0) {
								mediaScan.updateExistingFile(file.getPath(), lId);
								
								// A file under /storage/emulated/legacy is also handled at /storage/emulated/0
								if (file.getCanonicalPath().startsWith("/storage/emulated/legacy")) {
									String sPath = file.getCanonicalPath().replace("/storage/emulated/legacy", "/storage/emulated/0");
									lId = mediaScan.getExistingId(sPath);
									if (lId > 0) 
										mediaScan.updateExistingFile(sPath, lId);
								}
							}
							else {
								// A file with no index entry is queued for scanning, not scanned
								// here, so a whole tree needs only one scanner connection.
								arrayDirs.add(file.getCanonicalPath());
								
								// A file under /storage/emulated/legacy is also handled at /storage/emulated/0
								if (file.getCanonicalPath().startsWith("/storage/emulated/legacy"))
									arrayDirs.add(file.getCanonicalPath().replace("/storage/emulated/legacy", "/storage/emulated/0"));
							}

							iFilesScanned++;
						}
						else if (file.isDirectory() && bRecursive) 
							scanFolder(mediaScan, file.getCanonicalPath(), arrayDirs, bRecursive);
							
					} catch (IOException e) {
					}					
				}
				
				Log.d(TAG, "scanFolder(" + sDir + ") scanned " + iFilesScanned + " files");
			}
		}
		
		if (bScanHere) {
			Log.d(TAG, "scanFolder() scanning " + arrayDirs.size() + " files");
			mediaScan.scanNewFiles(arrayDirs);
		}
	}
	
	/**
	 * Enumerate all Uri's for this content type and log them
	 */
	public static void logMediaFiles(Context context) {
		// MediaStore.Files only exists from Honeycomb on, so older systems are skipped.
		if (App.GetSdkVersion() < Build.VERSION_CODES.HONEYCOMB)
			return;

		Uri contentUri = MediaStore.Files.getContentUri("external");

		DejaLink.logUri(contentUri, context.getContentResolver());
	}

	
	public MediaScan(Context context) {
		m_context = context;
	}
	
	/**
	 * After adding a local file scan it.
	 */
	protected void scanNewFile(String sFile) {
		ArrayList<String> arrayFiles = new ArrayList<String>();
		
		arrayFiles.add(sFile);
		
		scanNewFiles(arrayFiles);
	}
	
	/**
	 * After adding a local file scan it.
	 * @param arrayFiles List of files to scan
	 */
	protected void scanNewFiles(final ArrayList<String> arrayFiles) {
		// An empty list returns here, before any connection is made; both callbacks below read the
		// last entry with get(size - 1), which needs at least one element.
		if (arrayFiles.size() == 0)
			return;
		
		try {
		    // The callbacks read the connection made by this call through a local holder, so they
		    // act only on that connection.
		    final MediaScannerConnection[] scan = new MediaScannerConnection[1];
		    scan[0] = new MediaScannerConnection(m_context, new MediaScannerConnection.MediaScannerConnectionClient() { 
		        public void onMediaScannerConnected() {
		        	Log.d(TAG, "onMediaScannerConnected() START");
		        	for(String sFile : arrayFiles) {
			            if (scan[0].isConnected())
			            	scan[0].scanFile(sFile, null);
		        	}
		        	
		        	Log.d(TAG, "Final file: " + arrayFiles.get(arrayFiles.size() -1));
		        	Log.d(TAG, "onMediaScannerConnected() END");
		        }
	
		        public void onScanCompleted(String path, Uri uri) {
		        	Log.d(TAG, "onMediaScannerCompleted(" + path + ") START");
		        	// The connection is closed only when the completed path equals the last list
		        	// entry exactly, so entries should be in the same path form the scanner
		        	// reports.
		        	if (arrayFiles.get(arrayFiles.size() -1).equals(path)) {
		        		Log.d(TAG, "Final file scanned");
		        		
			            scan[0].disconnect();
		        	}
		        	
		        	Log.d(TAG, "onMediaScannerCompleted() END");
		        }
		    });
		  
		    // connect() returns at once; the scans run later in the callbacks, so this method ends
		    // before any file is indexed.
		    m_scan = scan[0];
		    scan[0].connect();
		}
		catch(Exception e) {
			Log.e(TAG, "scanNewFiles()", e);
		}
	}

	/**
	 * Delete a file in the media store
	 * @return true if the file was found and deleted
	 */
	protected boolean deleteExistingFile(String sFile) {
		if (App.GetSdkVersion() < Build.VERSION_CODES.HONEYCOMB)
			return false;
		
		Uri contentUri = MediaStore.Files.getContentUri("external");
		ContentResolver resolver = m_context.getContentResolver();

		long lId = getExistingId(sFile);

		boolean bRet = false;
		
		if (lId >= 0){
			Uri uri = Uri.withAppendedPath(contentUri, Long.toString(lId));
			// The id is given both in the URI and in the _ID selection.
			resolver.delete(uri, MediaStore.Files.FileColumns._ID + "=?", new String[]{Long.toString(lId)});
			bRet = true;
		}
		
		// A file under /storage/emulated/legacy is also handled at /storage/emulated/0
		if (sFile.startsWith("/storage/emulated/legacy"))
			deleteExistingFile(sFile.replace("/storage/emulated/legacy", "/storage/emulated/0"));
		
		return bRet;
	}

	/**
	 * Delete a file in the media store
	 * @return true if a delete was issued
	 */
	protected boolean deleteExistingFile(long lId) {
		if (App.GetSdkVersion() < Build.VERSION_CODES.HONEYCOMB)
			return false;
		
		Uri contentUri = MediaStore.Files.getContentUri("external");
		ContentResolver resolver = m_context.getContentResolver();

		if (lId < 0)
			return false;
		
		Uri uri = Uri.withAppendedPath(contentUri, Long.toString(lId));
		resolver.delete(uri, MediaStore.Files.FileColumns._ID + "=?", new String[]{Long.toString(lId)});

		return true;
	}

	/**
	 * Look in the media store for this file.
	 * @return The id of the file if it exists in the media store
	 */
	protected long getExistingId(String sFile) {
		return getExistingId(m_context, sFile);
	}

	/**
	 * Look in the media store for this file.
	 * @return The id of the file if it exists in the media store
	 */
	protected static long getExistingId(Context context, String sFile) {
		if (App.GetSdkVersion() < Build.VERSION_CODES.HONEYCOMB)
			return -1;

		Uri contentUri = MediaStore.Files.getContentUri("external");
		ContentResolver resolver = context.getContentResolver();

		// Stays -1 when there is no match, no cursor, or the SDK is below Honeycomb. The query
		// uses only the first matching row.
		long lId = -1;

		// See if we already have a media store index
		Cursor media = resolver.query(contentUri, 
									  new String[]{MediaStore.Files.FileColumns._ID}, 
									  MediaStore.Files.FileColumns.DATA + "=?", 
									  new String[]{sFile}, null);
		if (media != null) {
			if (media.moveToFirst())
				lId = media.getLong(0);
			
			media.close();
		}
		
		return lId;
	}
	
	/**
	 * Update the media store index for this file.
	 */
	protected void updateExistingFile(String sFile, long lId) {
		// First try to update the date_modified and size fields
		try {
			// The in-place update needs a positive id and an existing file. On success it returns,
			// skipping the delete and rescan below.
			if (lId > 0) {
				ContentResolver resolver = m_context.getContentResolver();
				Uri contentUri = MediaStore.Files.getContentUri("external");
			    ContentValues values = new ContentValues();
			    File file = new File(sFile);
			    if (file.exists()){
				    values.put(MediaStore.Files.FileColumns.DATE_MODIFIED, file.lastModified() / 1000);
				    values.put(MediaStore.Files.FileColumns.SIZE, file.length());
				    
				    resolver.update(contentUri, values, MediaStore.Files.FileColumns.DATA + "=?", new String[]{sFile});
				    return;
			    }
			}
		}
		catch(Exception e) {
			Log.e(TAG, "updateExistingFile() trying to update uri", e);
		}
    
		// Reached when the update was skipped or threw. The entry is removed by id when one is
		// known, otherwise by path.
		if (lId >= 0) {
			deleteExistingFile(lId);

			// A file under /storage/emulated/legacy is also handled at /storage/emulated/0
			if ((sFile != null) && sFile.startsWith("/storage/emulated/legacy"))
				deleteExistingFile(sFile.replace("/storage/emulated/legacy", "/storage/emulated/0"));
		}
		else
			deleteExistingFile(sFile);

		try {
			// Short pause between removing the entry and requesting a fresh scan.
			Thread.sleep(100);
		} catch (InterruptedException e) {
		}
		scanNewFile(sFile);

		// Wait a little for the new scan to show up in the media store
		try {
			Thread.sleep(100);
			// Poll for the new entry: one 100 ms wait, then up to 10 more, at most about 1100 ms
			// in all. The found id is not returned, and an interrupt ends the wait silently.
			int iCount = 0;
			lId = getExistingId(sFile);
			while ((lId <= 0) && (iCount < 10)) {
				Thread.sleep(100);
				lId = getExistingId(sFile);

				iCount++;
			}
		} catch (InterruptedException e) {
		}
		
	}
}
