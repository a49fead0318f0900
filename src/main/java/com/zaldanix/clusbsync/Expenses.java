package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;

public class Expenses implements BaseColumns {
	private static final String TAG = "Expenses";

	// Create the constants used to differentiate between the different columns in the table
	public static final short COL_ID = 0;
	/**
	 * Each COL_ index is a position in EXPENSE_FIELDS_ALL, and cursors using that projection are
	 * read by these indexes. The two lists must change together.
	 */
	public static final short COL_CATEGORY = 1;
	public static final short COL_MULTICATEGORY = 2;
	public static final short COL_MODIFIED_PC = 3;
	public static final short COL_MODIFIED_HH = 4;
	public static final short COL_PRIVATE = 5;
	public static final short COL_AMOUNT = 6;
	public static final short COL_NOTE = 7;
	public static final short COL_DATETIME = 8;
	public static final short COL_TYPE = 9;
	public static final short COL_PAYMENT = 10;
	public static final short COL_CURRENCY = 11;
	public static final short COL_LOCATION = 12;
	public static final short COL_VENDOR = 13;
	public static final short COL_MULTICONTACTIDS = 14;
	public static final short COL_MULTICONTACTNAMES = 15;
	public static final short COL_WIRELESSID = 16;
	public static final short COL_TYPESTRING = 17;
	public static final short COL_LOCATION_LONGITUDE  = 18;
	public static final short COL_LOCATION_LATITUDE   = 19;
	public static final short COL_LOCATION_NAME       = 20;
	public static final short COL_LOCATION_COMPANY    = 21;
	public static final short COL_LOCATION_STREET     = 22;
	public static final short COL_LOCATION_CITY       = 23;
	public static final short COL_LOCATION_STATE      = 24;
	public static final short COL_LOCATION_ZIP        = 25;
	public static final short COL_LOCATION_COUNTRY    = 26;
	public static final short COL_LOCATION_MAPTYPE    = 27;
	public static final short COL_LOCATION_MAPFILE    = 28;
	public static final short COL_LOCATION_MAPFILE_OTHER = 29;
	public static final short COL_HASATTACHMENT       = 30;

	public static final String TABLE_NAME = "expenses";
	public static final String TABLE_METHODS_NAME = "expense_methods";
	public static final String TABLE_TYPES_NAME = "expense_types";
	public static final String TABLE_CURRENCY_NAME = "expense_currency";
	public static final Uri CONTENT_URI = Uri.parse("content://com.zaldanix.clusb/expenses");
	public static final String createCurrencyTableStr = "CREATE TABLE IF NOT EXISTS " + Expenses.TABLE_CURRENCY_NAME + "(" +
			Expenses._ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
			"name TEXT DEFAULT '', digits INTEGER DEFAULT 0, readOnly INTEGER DEFAULT 0);";
	public static final String createTypesTableStr = "CREATE TABLE IF NOT EXISTS " + Expenses.TABLE_TYPES_NAME + "(" +
			Expenses._ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
			"name TEXT DEFAULT '');";
	public static final String createMethodsTableStr = "CREATE TABLE IF NOT EXISTS " + Expenses.TABLE_METHODS_NAME + "(" +
			Expenses._ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
			"name TEXT DEFAULT '');";
	public static final String createTableStr = "CREATE TABLE IF NOT EXISTS " + Expenses.TABLE_NAME + " (" +
			Expenses.AUTOID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
			Expenses.ID + " TEXT, " +
			Expenses.EXTERNAL_ID + " TEXT, " +
			Expenses.CATEGORY + " TEXT DEFAULT '', " +
			Expenses.MULTICATEGORY + " TEXT DEFAULT '', " +
			Expenses.RECORD_TYPE + " INTEGER DEFAULT 6, " +
			Expenses.MODIFIED_PC + " INTEGER DEFAULT 0, " +
			Expenses.MODIFIED_HH + " INTEGER DEFAULT 0, " +
			Expenses.PRIVATE + " INTEGER DEFAULT 0, " +
			Expenses.AMOUNT + " INTEGER DEFAULT 0, " +
			Expenses.NOTE + " TEXT DEFAULT '', " +
			Expenses.DATETIME + " INTEGER DEFAULT 0, " +
			Expenses.TYPE + " INTEGER DEFAULT 0, " +
			Expenses.PAYMENT + " INTEGER DEFAULT 0, " +
			Expenses.CURRENCY + " INTEGER DEFAULT 0, " +
			Expenses.LOCATION + " TEXT DEFAULT '', " +
			Expenses.VENDOR + " TEXT DEFAULT '', " +
			Expenses.MULTICONTACTIDS + " TEXT DEFAULT '', " +
			Expenses.MULTICONTACTNAMES + " TEXT DEFAULT '', " +
			Expenses.WIRELESSID + " TEXT DEFAULT '', " +
			Expenses.TYPESTRING + " TEXT DEFAULT '', " +
			Expenses.LOCATION_LONGITUDE + " REAL DEFAULT 0, " +
			Expenses.LOCATION_LATITUDE + " REAL DEFAULT 0, " +
			Expenses.LOCATION_NAME + " TEXT DEFAULT '', " +
			Expenses.LOCATION_COMPANY + " TEXT DEFAULT '', " +
			Expenses.LOCATION_STREET + " TEXT DEFAULT '', " +
			Expenses.LOCATION_CITY + " TEXT DEFAULT '', " +
			Expenses.LOCATION_STATE + " TEXT DEFAULT '', " +
			Expenses.LOCATION_ZIP + " TEXT DEFAULT '', " +
			Expenses.LOCATION_COUNTRY + " TEXT DEFAULT '', " +
			Expenses.LOCATION_MAPTYPE + " INTEGER DEFAULT 0, " +
			Expenses.LOCATION_MAPFILE + " TEXT DEFAULT '', " +
			Expenses.LOCATION_MAPFILE_OTHER + " TEXT DEFAULT '', " +
			Expenses.HASATTACHMENT + " INTEGER DEFAULT 0)";

	// CL Expense column names
	public static final String ID = "id";
	public static final String AUTOID = "autoid";
	public static final String EXTERNAL_ID = "externalId";
	public static final String CATEGORY = "clxcategory";
	public static final String JOINED_CATEGORY = "categories.clxcategory";
	public static final String MULTICATEGORY = "multiCategory";
	public static final String RECORD_TYPE = "recordType";
	public static final String MODIFIED_PC = "modifiedPC";
	public static final String MODIFIED_HH = "modifiedHH";
	public static final String PRIVATE = "private";
	public static final String AMOUNT = "amount";
	public static final String NOTE = "note";
	public static final String DATETIME = "datetime";
	public static final String TYPE = "type";
	public static final String PAYMENT = "payment";
	public static final String CURRENCY = "currency";
	public static final String LOCATION = "location";
	public static final String VENDOR = "vendor";
	public static final String MULTICONTACTIDS = "multiContactIds";
	public static final String MULTICONTACTNAMES = "multiContactNames";
	public static final String WIRELESSID = "wirelessID";
	public static final String TYPESTRING = "typeString";
	public static final String JOINED_FULLNAME = "contacts.fullName";
	public static final String LOCATION_LONGITUDE = "locLong";
	public static final String LOCATION_LATITUDE = "locLat";
	public static final String LOCATION_NAME = "locName";
	public static final String LOCATION_COMPANY = "locCompany";
	public static final String LOCATION_STREET = "locStreet";
	public static final String LOCATION_CITY = "locCity";
	public static final String LOCATION_STATE = "locState";
	public static final String LOCATION_ZIP = "locZip";
	public static final String LOCATION_COUNTRY = "locCountry";
	public static final String LOCATION_MAPTYPE = "locMapType";
	public static final String LOCATION_MAPFILE = "locMapFile";
	public static final String LOCATION_MAPFILE_OTHER = "locMapFileOther";
	public static final String HASATTACHMENT = "hasAttachment";

	public static final String DEFAULT_SORTORDER = TYPESTRING;

	/**
	 * This order defines the COL_ indexes above and COL_JOINED_FULLNAME below. The first entry is
	 * _ID, not AUTOID.
	 */
	public static final String[] EXPENSE_FIELDS_ALL = { Expenses._ID, Expenses.CATEGORY, Expenses.MULTICATEGORY, Expenses.MODIFIED_PC, 
			Expenses.MODIFIED_HH, Expenses.PRIVATE, Expenses.AMOUNT, Expenses.NOTE, Expenses.DATETIME, Expenses.TYPE, Expenses.PAYMENT,
			Expenses.CURRENCY, Expenses.LOCATION, Expenses.VENDOR, Expenses.MULTICONTACTIDS, Expenses.MULTICONTACTNAMES, 
			Expenses.WIRELESSID, Expenses.TYPESTRING, Expenses.LOCATION_LONGITUDE , Expenses.LOCATION_LATITUDE, Expenses.LOCATION_NAME, 
			Expenses.LOCATION_COMPANY, Expenses.LOCATION_STREET, Expenses.LOCATION_CITY, Expenses.LOCATION_STATE, Expenses.LOCATION_ZIP, Expenses.LOCATION_COUNTRY, Expenses.LOCATION_MAPTYPE,
			Expenses.LOCATION_MAPFILE, Expenses.LOCATION_MAPFILE_OTHER, Expenses.HASATTACHMENT };

	// Index of the joined contact name column, which follows all expense fields
	public static final short COL_JOINED_FULLNAME = (short)Expenses.EXPENSE_FIELDS_ALL.length;

	/**
	 * All members are static, so no instances are made.
	 */
	private Expenses() {}

	/**
	 * Get a list of all the expense methods, likely from the Expense_Methods table.
	 * @param selection is the SQL Where clause
	 * @param selectionArgs is the SQL Value list for the where clause
	 * @param sortOrder is the sort order for the returned list
	 * @return A Cursor object, which is positioned before the first entry. Note that Cursors are not synchronized, 
	 * see the documentation for more details.
	 */
	public static Cursor getMethods(String selection, String[] selectionArgs, String sortOrder) {
		return getMethods(App.DB, selection, selectionArgs, sortOrder);
	}
	
	/**
	 * Get a list of all the expense methods, likely from the Expense_Methods table.
	 * @param database is the database to use
	 * @param selection is the SQL Where clause
	 * @param selectionArgs is the SQL Value list for the where clause
	 * @param sortOrder is the sort order for the returned list
	 * @return A Cursor object, which is positioned before the first entry. Note that Cursors are not synchronized, 
	 * see the documentation for more details.
	 */
	public static Cursor getMethods(ClSqlDatabase database, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;

		try {
			// Any query error is logged and null is returned, so callers must check for null
			// before use.
			cursor = database.mySqlDatabaseHelper.query(TABLE_METHODS_NAME, CL_Tables.ExpenseMethods.FIELDS_ALL,
					selection, selectionArgs, null, null, sortOrder);
		} catch (Exception ex) {
			Log.e(TAG, "getExpenseMethods()", ex);
		}
		return cursor;
	}

	/**
	 * Get a list of all the expense methods, likely from the Expense_Methods table, sorted by name.
	 * @return A Cursor object, which is positioned before the first entry. Note that Cursors are not synchronized, 
	 * see the documentation for more details.
	 */
	public static Cursor getMethods() {
		Cursor cursor = null;

		try {
			// Names are sorted with the locale's collation rules.
			cursor = getMethods(null, null, "name COLLATE LOCALIZED");
		} catch (Exception ex) {
			Log.e(TAG, "getExpenseMethods()", ex);
		}
		return cursor;
	}
	
	/**
	 * Gets an cursor set to the entry specified or null as result.
	 * @param rowID RowID of the expense method desired. 
	 * @return A cursor set to the entry specified or null as result. Note that Cursors are not synchronized, 
	 * see the documentation for more details.
	 */
	public static Cursor getMethod(long rowID) {
		return getMethods(_ID + "=?", 
				new String[] {Long.toString(rowID)}, null);
	}
	
	/**
	 * Get the name of the specified Expense Method ID, "Cash" for example.
	 * @param rowID ID of the expense method desired.
	 * @return Name of the expense method desired, null if no such ID exists.
	 */
	public static String getMethodName(long rowID) {
		String result = null;
		
		Cursor cursor = getMethod(rowID);
		if (cursor != null) {
			// An ID with no row leaves the result null. The cursor is closed whenever one was
			// returned.
			if (cursor.moveToFirst()) {
				// Column 1 holds the name, matching getMethod(Cursor), which reads the ID from
				// column 0 and the name from column 1.
				result = cursor.getString(1);
			}
			cursor.close();
		}
		return result;
	}
	
	/**
	 * Get the ExpenseMethodInfo at the current cursor location. The cursor must come from getMethods().
	 * @param cursor Cursor from getMethods() and is set to the location of the info desired.
	 * @return an ExpenseMethodInfo object for the entry at the current cursor location, or null if no such entry.
	 */
	public static ClSqlDatabase.ExpenseMethodInfo getMethod(Cursor cursor) {
		ClSqlDatabase.ExpenseMethodInfo methodInfo = null;
		
		// Make sure we have a valid cursor to work with
		if (cursor == null) {
			// A null cursor gives null. The cursor is not moved here, so the caller must position
			// it first.
			return methodInfo;
		}
		
		methodInfo = new ClSqlDatabase.ExpenseMethodInfo();
		methodInfo.ID = cursor.getLong(0);
		methodInfo.Name = cursor.getString(1);
		
		return methodInfo;
	}
	
	/**
	 * Set the Expense Method table to the default values
	 * @param context This is used to get the localized strings associated with the predefined methods
	 */

	public static void addDefaultMethods(Context context) {
		addDefaultMethods(App.DB, context);
	}
	
	/**
	 * Set the Expense Method table to the default values
	 * @param database the database to use
	 * @param context This is used to get the localized strings associated with the predefined methods
	 */
	public static void addDefaultMethods(ClSqlDatabase database, Context context) {
		// The numbers passed become each method's _ID. The payment column of an expense holds one
		// of these IDs, which is resolved to a name through getMethodName.
		addMethod(database, 0, context.getString(R.string.AmericanExpress));
		addMethod(database, 1, context.getString(R.string.Cash));
		addMethod(database, 2, context.getString(R.string.CreditCard));
		addMethod(database, 3, context.getString(R.string.MasterCard));
		addMethod(database, 4, context.getString(R.string.Prepaid));
		addMethod(database, 5, context.getString(R.string.VISA));
		addMethod(database, 6, context.getString(R.string.Other));
	}

	/**
	 * Adds the method passed into the Expense Methods table in the DB.  
	 * @param name Name of the method to be added.
	 * @param id This is used to set the _ID of the method.
	 */
	protected static void addMethod(long id, String name) {
		addMethod(App.DB, id, name);
	}

	/**
	 * Adds the method passed into the Expense Methods table in the DB.  
	 * @param database the database to use
	 * @param name Name of the method to be added.
	 * @param id This is used to set the _ID of the method.
	 */
	protected static void addMethod(ClSqlDatabase database, long id, String name) {
		ContentValues values = new ContentValues();

		// _ID is set explicitly so the default methods get these fixed IDs instead of generated
		// ones.
		values.put(_ID, id);
		values.put("name", name);
		
		insertMethod(database, values);
	}
	
	/**
	 * Insert a record into the EXPENSE_METHODS table
	 * @param values New values to add
	 * @return RowID of the inserted record or 0 on error
	 */
	public static long insertMethod(ContentValues values) {
		return insertMethod(App.DB, values);
	}
	
	/**
	 * Insert a record into the EXPENSE_METHODS table
	 * @param database the database to use
	 * @param values New values to add
	 * @return RowID of the inserted record or 0 on error
	 */
	public static long insertMethod(ClSqlDatabase database, ContentValues values) {
		// 0 signals failure, the same value documented for a failed insert.
		if (database == null) {
			return 0;
		}

		return database.insert(CL_Tables.ExpenseMethods.CONTENT_URI, values);
	}

	/**
	 * Format the display of an amount including any currency symbol and decimals
	 * @param currencySymbol Currency symbol to display, null is no symbol
	 * @param digits Digits to support, 2 would use 00.00 format for example
	 * @param value Value of the amount, 123 with 2 digits would display 1.23
	 * @return String containing the formatted value
	 */
	public static String getFormattedCurrency(String currencySymbol, int digits, long value) {
		String number;

		// Add the digits like 00.00 
		if (digits > 0) {
			double divisor = Math.pow(10, digits);
			double convertedValue = (double)value / divisor;
			
			DecimalFormat formater;
			
			String decimalMask = "";
			// The mask has one "0" per digit so trailing zeros always print. Digits 3 gives the
			// pattern "0.000", and value 5 shows as "0.005".
			for (int i = 0; i < digits; i++) {
				decimalMask += "0";
			}
			formater = new DecimalFormat("0." + decimalMask);
			number = formater.format(convertedValue);
		} else {
			// With zero or negative digits nothing is scaled, and the value prints as a whole
			// number after a cast to int.
			number = Integer.toString((int)value);
		}
		
		// Add the the currency symbol like $0.00
		if (currencySymbol != null && currencySymbol.length() > 0) {
			number = currencySymbol + number; 
		}

		return number;
	}
	
	/**
	 * Export all the expense records to a tab separated text file
	 * @param context used to get the localized strings and date formats
	 * @param where is the SQL WHERE clause
	 * @return Path of the file just exported
	 */
	public static String exportToFile(Context context, String where) {
		return exportToFile(App.DB, context, where);
	}
	
	/**
	 * Export all the expense records to a tab separated text file
	 * @param database the database to use
	 * @param context used to get the localized strings and date formats
	 * @param where is the SQL WHERE clause
	 * @return Path of the file just exported
	 */
	public static String exportToFile(ClSqlDatabase database, Context context, String where) {
		// Every export writes the same file name in the database storage location.
		String filepath = App.getStorageLocationDb() + "expenses.txt";
		ClxSimpleDateFormat df = ClxSimpleDateFormat.getDateFormat(context);
		ClxSimpleDateFormat tf = ClxSimpleDateFormat.getTimeFormat(context);
		Cursor cursor = null;
		new File(filepath).delete();

		try {
			Log.d(TAG, "exportExpenseDB() begin"); 

			HashMap<Long, ClSqlDatabase.ExpenseCurrencyInfo> currencies = database.getExpenseCurrencyInfoMap();
			
			// Create a cursor to get all the expenses
			if (database != null) {
				// The columns of this cursor are read with the COL_ indexes.
				cursor = database.getExpenses("", where, "", true);
			}

			// Write each record as a tab separated line
			if (cursor != null) {
				// The header row is built even when no record exists. The file is written only
				// when a cursor was returned.
				boolean entryExists = cursor.moveToFirst();
				
				String data = context.getString(R.string.ExpenseType) + "\t" + context.getString(R.string.Amount) + "\t" + 
						context.getString(R.string.ExpensePayment) + "\t" + context.getString(R.string.ExpenseVendor) + "\t" + 
						context.getString(R.string.Date) + "\t" + context.getString(R.string.categories) + "\t" + 
						context.getString(R.string.Location) + "\t" + context.getString(R.string.field_linking_info) + "\t" + context.getString(R.string.note);

				HashMap<Long, String> methods = new HashMap<Long, String>();
				Cursor methodCursor = getMethods(database, null, null, null);
				if (methodCursor != null) {
					while (methodCursor.moveToNext()) {
						methods.put(methodCursor.getLong(0), methodCursor.getString(1));
					}
					methodCursor.close();
				}

				while (entryExists) {
					// Every record starts with a CRLF line break, so rows follow the header and
					// there is no line break after the last row.
					data += "\r\n";
					
					// Type
					data += database.getExpenseTypeName(cursor.getInt(COL_TYPE)) + "\t";
					
					// Amount
					int currencyId = cursor.getInt(COL_CURRENCY);
					long value = cursor.getLong(COL_AMOUNT);
					// Currencies are keyed by long, so the int ID is widened before lookup. An
					// unknown currency exports the raw stored integer, with no symbol or decimal
					// point.
					ClSqlDatabase.ExpenseCurrencyInfo info = currencies.get((long) currencyId);
					
					if (info != null) {
						data += Expenses.getFormattedCurrency(info.Symbol, info.Digits, value) + "\t";
					} else {
						data += Long.toString(value) + "\t";
					}

					// Payment
					data += methods.get((long) cursor.getInt(COL_PAYMENT)) + "\t";
					
					// Vendor
					data += cursor.getString(COL_VENDOR) + "\t";

					// Date/time
					long dateTime = cursor.getLong(COL_DATETIME);
					// A datetime of 0 means none is set and leaves the field empty. The tab after
					// it is still written so the columns stay aligned.
					if (dateTime != 0) {
						data +=  df.format(dateTime) + " " + tf.format(dateTime);
					}
					data += "\t";
					
					// Categories
					data += CL_Tables.Categories.getFriendlyName(cursor.getString(COL_MULTICATEGORY)) + "\t";
					
					// Location
					data += cursor.getString(COL_LOCATION) + "\t";
					
					// Contact names are stored separated by ";". Arrays.toString joins them with
					// ", " and the brackets are stripped, so "Ann;Bob" exports as "Ann, Bob".
					String ids[] = Utility.splitString(cursor.getString(COL_MULTICONTACTNAMES), ";");
					String names = "";
					if (ids != null && ids.length > 0) {
						names = Arrays.toString(ids).replace("[", "").replace("]", "").trim();
					}
					data += names + "\t";
					
					// Each data line ends with a tab after the note, one more field separator than
					// the header has.
					data += cursor.getString(COL_NOTE) + "\t";

					entryExists = cursor.moveToNext();
				}

				// The file is written once, after all rows are collected. An exception at any
				// earlier point is logged and no file is written by this call.
				Utility.stringToFile(filepath, data);
			}
		} catch (Exception ex) {
			Log.e(TAG, "exportExpenseDB()", ex);
			new File(filepath).delete();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		// The path is returned whether or not the export succeeded.
		return filepath;
	}
	
	/**
	 * Send an email with the specified expense entries as a CSV attachment.
	 * @param context The context to launch the email client
	 * @param where is the SQL WHERE clause
	 */
	public static void emailExport(Context context, String where) {
		Log.d(TAG, "emailExpenseDB()");
		
		// The file is fully written before the share intent is built.
		String filepath = Expenses.exportToFile(context, where);
		if (!new File(filepath).exists()) {
			return;
		}

		// Then send it off to the correct app
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, "DejaOffice Expense Report");
		intent.putExtra(Intent.EXTRA_SUBJECT, "DejaOffice Expense Report");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filepath));
		intent.setType("text/csv");
		context.startActivity(intent);
	}
}
