/*
 * Keeps a local SQLite table of per-event counters and turns it into an XML report. The caller
 * must call open with a Context before insertData, getDataList or clearData, because they all use
 * the database handle that open sets. The caller calls close when done. insertData stamps each row
 * with a fresh random UUID and the current hour in UTC. getDataList sums the counters per hour,
 * type, aid and bf, and clearData empties the table.
 */
package com.alvelin;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

public class DataBackup {
	/**
	 * Column names used by insertData and getDataList; they must match the names in
	 * CREATE_MOGO_BACKUP.
	 */
	private String TABLE_MOGO_BACKUP = "mogo_backup";
	private String UID = "uuid";
	private String NID = "nid";
	private String AID = "aid";
	private String COUNTRY = "country";
	private String TYPE = "type";
	private String REQUEST = "request";
	private String IMPRESSION = "impression";
	private String CLICK = "click";
	private String BLANK = "blank";
	private String DATETIME = "datetime";
	private String ADTYPE = "adtype";
	private String BF="bf";

	/**
	 * Every data column is NOT NULL, so a row that lacks any of them is rejected by insert.
	 */
	private static final String CREATE_MOGO_BACKUP = "CREATE TABLE IF NOT EXISTS mogo_backup (_id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT NOT NULL, nid TEXT NOT NULL, aid TEXT NOT NULL, country TEXT NOT NULL, type INTEGER NOT NULL, request INTEGER NOT NULL, impression INTEGER NOT NULL, click INTEGER NOT NULL, blank INTEGER NOT NULL, datetime DATETIME NOT NULL, adtype INTEGER NOT NULL, bf INTEGER NOT NULL)";
	private static final String DROP_MOGO_BACKUP = "DROP TABLE IF EXISTS mogo_backup";
	
	private static final String DATABASE_NAME = "AdsMOGO";
	private static final int DATABASE_VERSION = 2;

	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_MOGO_BACKUP);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops the table and recreates it, so stored rows are lost
			// whenever DATABASE_VERSION goes up.
			db.execSQL(DROP_MOGO_BACKUP);
			db.execSQL(CREATE_MOGO_BACKUP);
		}
	}

	public void open(Context context) {
		mDbHelper = new DatabaseHelper(context);
		// getWritableDatabase creates the file and runs onCreate on first use; mDb stays null
		// until open runs.
		mDb = mDbHelper.getWritableDatabase();
	}

	public void close() {
		mDb.close();
		mDbHelper.close();
	}

	public long insertData(Object[] responseParams) {
		Calendar c = Calendar.getInstance();
		long utc = c.getTimeInMillis();
		// Subtracting the zone offset shifts the instant so that getStrTime, which formats in the
		// default zone, prints the UTC wall-clock hour: with an offset of +8 hours, a local time
		// of 14:xx is stored as 06:00:00.
		long gmt = utc - TimeZone.getDefault().getOffset(utc);
		String strGMT = getStrTime(gmt);

		UUID uid = UUID.randomUUID();

		ContentValues initialValues = new ContentValues();
		initialValues.put(UID, uid.toString());
		// responseParams is positional and needs at least ten elements: 0 aid, 1 nid, 2 type, 3
		// adtype, 4 bf, 5 country, 6 request, 7 impression, 8 click, 9 blank. A null element
		// throws on toString.
		initialValues.put(AID, responseParams[0].toString());
		initialValues.put(NID, responseParams[1].toString());
		initialValues.put(TYPE, responseParams[2].toString());
		initialValues.put(ADTYPE, responseParams[3].toString());
		initialValues.put(BF,responseParams[4].toString());
		initialValues.put(COUNTRY, responseParams[5].toString());
		initialValues.put(REQUEST, responseParams[6].toString());
		initialValues.put(IMPRESSION, responseParams[7].toString());
		initialValues.put(CLICK, responseParams[8].toString());
		initialValues.put(BLANK, responseParams[9].toString());
		initialValues.put(DATETIME, strGMT);

		// Returns the new row id, or -1 if SQLite rejects the row.
		return mDb.insert(TABLE_MOGO_BACKUP, null, initialValues);
	}

	public String getDataList() {
		String strxml="";
		// Rows are grouped by the hour prefix of datetime plus type, aid and bf, and the four
		// counters are summed. uuid, nid, country, datetime and adtype are not aggregated, so
		// SQLite takes them from one row of each group. The column order here fixes the cursor
		// indexes read below.
		Cursor cs = mDb.query(TABLE_MOGO_BACKUP, new String[] { UID, NID, AID, COUNTRY, TYPE, "SUM (" + REQUEST + ")", "SUM (" + IMPRESSION + ")", "SUM (" + CLICK + ")", "SUM (" + BLANK + ")", DATETIME, ADTYPE, BF }, null,
				null, "strftime('%Y-%m-%d %H'," + DATETIME + ")," + TYPE + "," + AID + "," + BF, null, null);

		// An empty table yields an empty string rather than an empty DocumentElement.
		if (cs.getCount() > 0) {
			String strHead = "<?xml version=\"1.0\" standalone=\"yes\"?><DocumentElement>";
			String strTail = "</DocumentElement>";
			if (cs.moveToFirst()) {
				do {
					String strId = "<HitTable><ID>" + cs.getString(0)
							+ "</ID>";
					String strNid = "<Nid>" + cs.getString(1) + "</Nid>";
					String strAid = "<Aid>" + cs.getString(2) + "</Aid>";
					String strCountry = "<Country>" + cs.getString(3)
							+ "</Country>";
					String strType = "<Type>" + cs.getString(4) + "</Type>";
					String strRequest = "<Requests>" + cs.getString(5)
							+ "</Requests>";
					String strImpression = "<Impressions>" + cs.getString(6)
							+ "</Impressions>";
					String strClick = "<Clicks>" + cs.getString(7) + "</Clicks>";
					String strBlank = "<Blanks>" + cs.getString(8) + "</Blanks>";
					String strDateTime = "<DateTime>"
							+ cs.getString(9).replace(" ", "T") + "</DateTime>";
					String strAdType = "<ADType>" + cs.getString(10)
							+ "</ADType>";
					String strBf = "<Bf>" + cs.getString(11) + "</Bf>";
					String strEnd = "</HitTable>";
					strxml += strId + strNid + strAid + strCountry + strType
							+ strRequest + strImpression + strClick + strBlank
							+ strDateTime +strAdType + strBf + strEnd;

				} while (cs.moveToNext());

			}
			strxml = strHead + strxml + strTail;
		}
		cs.close();
		return strxml;
	}

	public boolean clearData() {
		// Returns false when the table was already empty, since no rows were deleted.
		if (mDb.delete(TABLE_MOGO_BACKUP, null, null) > 0)
			return true;
		else
			return false;
	}

	public static String getStrTime(long time) {
		// Minutes and seconds are literal zeros in the pattern, so 14:37:05 formats as 14:00:00;
		// this hourly bucket is what getDataList groups on.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:00:00");
		return sdf.format(new Date(time));

	}
}
