/*
 * Fills the database with random sample contacts, events and tasks through App.DB. Each generator
 * reuses one ContentValues, clearing and refilling it for every record, and makes all its inserts
 * between App.DB.beginTransaction and App.DB.endTransaction. Events and tasks read non-deleted
 * contacts through a cursor and link each new row to one randomly picked contact when any are
 * found. Each generator seeds its own Random from the current time and stores that same time as
 * modifiedHH on every row it creates.
 */
package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

public class GenerateData {
	/**
	 * Kept only for getContext, which supplies it when building event time zone info.
	 */
	private Context m_cContext = null;
	
	public GenerateData(Context cContext) {
		m_cContext = cContext;
	}
	
	/**
	 * Contacts are created first because events and tasks link to contacts read back from the
	 * database.
	 */
	public void generateRecords() {
		generateContacts(500);
		generateEvents(300);
		generateTasks(200);
	}

	public void generateContacts(int count) {
		// The nextInt bounds below (46, 45, 46) equal these array lengths, so adding or removing a
		// name means changing the matching bound too.
		String[] maleNames   = {"Bob", "Tom", "George", "James", "Robert", "Richard", "David", "Michael", "John", "Joseph", "Charles", "Thomas", "Christopher", "Daniel", "Paul", "Mark", "Donald", "Kenneth", "Steven", "Edward", "Brian", "Ronald", "Anthony", "Kevin", "Jason", "Matthew", "Gary", "Timothy", "Jose", "Larry", "Jeffery", "Frank", "Scott", "Eric", "Stephen", "Andrew", "Raymond", "Gregory", "Joshua", "Jerry", "Dennis", "Walter", "Patrick", "Peter", "Harold", "Douglas"};
		String[] femaleNames = {"Mary", "Patricia", "Linda", "Barbara", "Elizabeth", "Jennifer", "Maria", "Susan", "Margaret", "Dorothy", "Lisa", "Nancy", "Karen", "Betty", "Halen", "Sandra", "Donna", "Carol", "Ruth", "Sharon", "Michelle", "Laura", "Sarah", "Kimberly", "Deborah", "Jessica", "Shirley", "Cynthia", "Angela", "Melissa", "Brenda", "Amy", "Anna", "Rebecca", "Virginia", "Kathleen", "Pamela", "Martha", "Debra", "Amanda", "Stephanie", "Carolyn", "Christine", "Marie", "Janet"};
		String[] lastNames   = {"Smith", "Johnson", "Williams", "Brown", "Jones", "Miller", "Davis", "Garcia", "Rodriguez", "Wilson", "Martinez", "Anderson", "Taylor", "Thomas", "Hernandez", "Moore", "Martin", "Jackson", "Thompson", "White", "Lopez", "Lee", "Gonzalez", "Harris", "Clark", "Lewis", "Robinson", "Walker", "Perez", "Hall", "Young", "Allen", "Sanchez", "Wrist", "King", "Scott", "Green", "Baker", "Adams", "Nelson", "Hill", "Ramirez", "Campbell", "Mitchell", "Roberts", "Carter"};

		long timestamp = System.currentTimeMillis();
		Random random = new Random(timestamp);
		
		ContentValues contentValues = new ContentValues();
		
		App.DB.beginTransaction();
		for (int i=0; i<count; i++) {
			// Clearing is needed because the instance is reused; otherwise keys such as
			// multiContactIds from an earlier row would carry over.
			contentValues.clear();
			
			if ((random.nextInt(2) == 0))
				contentValues.put("firstName", maleNames[random.nextInt(46)]);
			else
				contentValues.put("firstName", femaleNames[random.nextInt(45)]);
				
			contentValues.put("lastName", lastNames[random.nextInt(46)]);
			
			// Both derived names use the chosen first and last names, with empty strings for the
			// other name parts.
			contentValues.put("fullName", CL_Tables.ClxContacts.createFullName(
					contentValues.getAsString("firstName"), 
					"", 
					contentValues.getAsString("lastName"), 
					"", 
					""));
			
			contentValues.put("displayText", CL_Tables.ClxContacts.createFileAs(
					contentValues.getAsString("firstName"), 
					"", 
					contentValues.getAsString("lastName"), 
					""));
			
			contentValues.put("emailValue1", contentValues.getAsString("firstName") + "@" + contentValues.getAsString("lastName") + ".com");
			contentValues.put("emailLabel1", 2);
			
			contentValues.put("phoneValue1", generatePhone(random));
			contentValues.put("phoneLabel1", 3);
			
			contentValues.put("phoneValue2", generatePhone(random));
			contentValues.put("phoneLabel2", 2);
			
			contentValues.put("modifiedHH", timestamp);
			App.DB.insertContact(contentValues);
		}
		App.DB.endTransaction();
	}
	
	protected void generateEvents(int count) {
		ContentValues contentValues = new ContentValues();
		long timestamp = System.currentTimeMillis();
		Random random = new Random(timestamp);
		Calendar calTimestamp = Calendar.getInstance();
		
		Cursor cursor = App.DB.getContacts(new String[] { "_id", "fullName"}, "clxdeleted=?", new String[] { "0" });
		// The range runs from local midnight 90 days ago to local midnight 90 days ahead, because
		// the later add of 180 days starts from the first date.
		calTimestamp.add(Calendar.DAY_OF_MONTH, -90);
		calTimestamp.set(Calendar.HOUR_OF_DAY, 0);
		calTimestamp.set(Calendar.MINUTE, 0);
		calTimestamp.set(Calendar.SECOND, 0);
		calTimestamp.set(Calendar.MILLISECOND, 0);
		long startRange = calTimestamp.getTimeInMillis();
		
		//+180 days
		calTimestamp.add(Calendar.DAY_OF_MONTH, 180);
		calTimestamp.set(Calendar.HOUR_OF_DAY, 0);
		calTimestamp.set(Calendar.MINUTE, 0);
		calTimestamp.set(Calendar.SECOND, 0);
		calTimestamp.set(Calendar.MILLISECOND, 0);
		long endRange = calTimestamp.getTimeInMillis();
		
		App.DB.beginTransaction();
		for (int i=0; i<count; i++) {
			contentValues.clear();

			contentValues.put("subject", generateSubject(random));
			
			//Generate a random date in the date range.
			calTimestamp.setTimeInMillis(Math.abs(random.nextLong()) % (endRange - startRange) + startRange);
			// The random long is mapped into [startRange, endRange) by taking its absolute value
			// modulo the span and adding startRange. Zeroing minutes, seconds and milliseconds
			// then puts the start on a whole hour, so the end is exactly one hour later.
			calTimestamp.set(Calendar.MINUTE, 0);
			calTimestamp.set(Calendar.SECOND, 0);
			calTimestamp.set(Calendar.MILLISECOND, 0);

			contentValues.put("startTimestampUTC", calTimestamp.getTimeInMillis());
			calTimestamp.add(Calendar.HOUR_OF_DAY, 1);
			contentValues.put("endTimestampUTC", calTimestamp.getTimeInMillis());
			// Local times add the default zone's offset at that instant; with an offset of -5
			// hours, a start of 1,000,000,000,000 ms becomes 999,982,000,000 ms.
			contentValues.put("startTimestampLocal", contentValues.getAsLong("startTimestampUTC") + TimeZone.getDefault().getOffset(contentValues.getAsLong("startTimestampUTC")));
			contentValues.put("endTimestampLocal", contentValues.getAsLong("endTimestampUTC") + TimeZone.getDefault().getOffset(contentValues.getAsLong("endTimestampUTC")));
			contentValues.put("allDay", 0);
			contentValues.put("eventTZ", TimeZone.getDefault().getID());
			contentValues.put("rruleTZ", TimeZone.getDefault().getID());
			contentValues.put("eventTZInfo", CL_Tables.Events.getTimeZoneInfo(getContext(), TimeZone.getTimeZone(contentValues.getAsString("eventTZ"))));
			
			// With no contacts found, the row is inserted without multiContactIds or
			// multiContactNames. Otherwise both hold the picked contact's _id and fullName wrapped
			// in semicolons, for example ";42;".
			if (moveToRandomContact(cursor, random)) {
				long li = cursor.getLong(0);
				String lookupKey = cursor.getString(1);
				
				contentValues.put("multiContactIds", ";" + li + ";");
				contentValues.put("multiContactNames", ";" + lookupKey + ";");
			}
			
			contentValues.put("modifiedHH", timestamp);
			App.DB.insertEvent(contentValues);
		}
		App.DB.endTransaction();
		
		// The same contact cursor served every row in the loop, so it is closed only after all
		// inserts.
		if (cursor != null)
			cursor.close();
	}

	protected void generateTasks(int count) {
		ContentValues contentValues = new ContentValues();
		long timestamp = System.currentTimeMillis();
		Random random = new Random(timestamp);
		// Tasks use a UTC calendar fixed at 12:00, unlike events, which use the default zone and
		// midnight bounds.
		Calendar calTimestamp = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		
		Cursor cursor = App.DB.getContacts(new String[] { "_id", "fullName"}, "clxdeleted=?", new String[] { "0" });
		calTimestamp.add(Calendar.DATE, -90);
		calTimestamp.set(Calendar.HOUR_OF_DAY, 12);
		calTimestamp.set(Calendar.MINUTE, 0);
		calTimestamp.set(Calendar.SECOND, 0);
		calTimestamp.set(Calendar.MILLISECOND, 0);
		long startRange = calTimestamp.getTimeInMillis();
		
		//+180 days
		calTimestamp.add(Calendar.DATE, 180);
		calTimestamp.set(Calendar.HOUR_OF_DAY, 12);
		calTimestamp.set(Calendar.MINUTE, 0);
		calTimestamp.set(Calendar.SECOND, 0);
		calTimestamp.set(Calendar.MILLISECOND, 0);
		long endRange = calTimestamp.getTimeInMillis();
		
		App.DB.beginTransaction();
		for (int i=0; i<count; i++) {
			contentValues.clear();

			contentValues.put("subject", generateSubject(random));
			
			//Generate a random date in the date range.
			calTimestamp.setTimeInMillis(Math.abs(random.nextLong()) % (endRange - startRange) + startRange);
			// Resetting the hour to 12 keeps every task start at noon UTC on its randomly chosen
			// day.
			calTimestamp.set(Calendar.HOUR_OF_DAY, 12);
			calTimestamp.set(Calendar.MINUTE, 0);
			calTimestamp.set(Calendar.SECOND, 0);
			calTimestamp.set(Calendar.MILLISECOND, 0);

			contentValues.put("startTimestamp", calTimestamp.getTimeInMillis());
			
			if (moveToRandomContact(cursor, random)) {
				long li = cursor.getLong(0);
				String lookupKey = cursor.getString(1);
				
				contentValues.put("multiContactIds", ";" + li + ";");
				contentValues.put("multiContactNames", ";" + lookupKey + ";");
			}
			
			contentValues.put("modifiedHH", timestamp);
			App.DB.insertTask(contentValues);
		}
		App.DB.endTransaction();
		
		if (cursor != null)
			cursor.close();
	}
	
	private String generateSubject(Random random) {
		//Generate a random string of chars A-Z between 4 and 8 characters.
		int len = random.nextInt(5) + 4;
		String subject = "";
		for (int i=0; i<len; i++)
			subject += (char)(random.nextInt(26) + 65);

		return subject;
	}
	
	private boolean moveToRandomContact(Cursor cursor, Random random) {
	boolean result = true;
	
		// Reports false for a null or empty cursor so callers skip linking a contact; otherwise
		// the result of moving to a random row in [0, count) is returned.
		if (cursor == null || cursor.getCount() <= 0)
			result = false;
		else {
			result = cursor.moveToPosition(random.nextInt(cursor.getCount()));
		}
		
		return result;
	}
	
	private String generatePhone(Random random) {
	String result = "";
	
		// Produces "(ABC) DEF-GHIJ", where A and D come from nextInt(8) + 2 and so range from 2 to
		// 9. All other digits range from 0 to 9, for example "(415) 732-0981".
		result = "(" + (random.nextInt(8) + 2);
		result += random.nextInt(10);
		result += random.nextInt(10);
		result += ") ";
		
		result += (random.nextInt(8) + 2);
		result += random.nextInt(10);
		result += random.nextInt(10);
		
		result += "-";

		result += random.nextInt(10);
		result += random.nextInt(10);
		result += random.nextInt(10);
		result += random.nextInt(10);
		
		return result;
	}
	
	/**
	 * Returns the Context given to the constructor, which may be null.
	 */
	private Context getContext() {
		return m_cContext;
	}
}
