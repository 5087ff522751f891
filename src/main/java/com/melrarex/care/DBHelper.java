/*
 * Owns the SQLite database of service centers. When the database is first created, it builds the
 * centerlist table and fills it by streaming a bundled XML asset through a pull parser. The child
 * tags of each center element are gathered into one ContentValues. At the closing tag, the most
 * recent type value decides whether that row is upserted or deleted, keyed on country, code,
 * state, city and address. The query methods open one readable database lazily and return cursors
 * that narrow from country to state, city and center. Two listeners, one per instance and one
 * static, receive the number of center elements processed.
 */
package com.melrarex.care;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class DBHelper extends SQLiteOpenHelper {

	/* Constants for database create and update */
	private static final String TAG = "DBHelper";

	/**
	 * Latitude and longitude are the only nullable columns, so the not-null constraint rejects an
	 * insert of a center lacking any other field.
	 */
	private static final String CREATE_STATEMENT = "create table "
			+ "centerlist" + "( _id integer primary key autoincrement,"
			+ " name text not null," + " country text not null,"
			+ " code text not null," + " city text not null,"
			+ " state text not null," + " address text not null,"
			+ " phone text not null," + " latitude text null,"
			+ " longitude text null);";

	private final Context mContext;
	private SQLiteDatabase myDataBase;
	private boolean isLoading = false;
	private boolean isFirstLoaded = false;
	public static final String CENTER_TABLE = "centerlist";
	private OnLoadFinishListner listener = null;
	/**
	 * Static, so a UI listener set through any instance is shared by all instances and stays until
	 * it is unregistered.
	 */
	private static DBHelper.OnUILoadFinishListner uilistener = null;

	public DBHelper(Context context) {
		super(context, "centers.db", null, 1);
		this.mContext = context;
	}

	/**
	 * SQLiteOpenHelper calls this only when centers.db does not exist yet, during the first open,
	 * so the asset import runs once for a fresh database.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_STATEMENT);

		InputStream is = null;
		try {
			is = mContext.getAssets().open("centers.xml");
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			// If the asset cannot be opened, the table stays empty and neither listener is
			// notified.
			return;
		}
		initDatabase(db, is);
		try {
			is.close();
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * Public, so another stream can be applied later. The database passed in must be writable,
	 * because rows are inserted, updated and deleted.
	 */
	public void initDatabase(SQLiteDatabase db, InputStream is) {
		isLoading = true;
		int event;
		int centerCount = 0;
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance()
					.newPullParser();
			parser.setInput(new InputStreamReader(is));
			event = parser.getEventType();
			ContentValues cv = new ContentValues();
			// The stored version only rises: a version tag higher than it replaces it, and text
			// that cannot be parsed counts as zero. The version never decides whether rows are
			// applied.
			int version = PreferenceUtils.getIntProperty(mContext,
					PreferenceUtils.VERSION_KEY);

			// type carries across centers. A type tag sets the action for every following center
			// until the next type tag, and it starts at 0, which upserts.
			int type = 0;
			while (event != XmlPullParser.END_DOCUMENT) {
				String nodeName = parser.getName();
				switch (event) {
				case XmlPullParser.START_TAG:
					if ("version".equals(nodeName)) {
						int newVersion = 0;
						try {
							newVersion = Integer.parseInt(parser.nextText());
						} catch (Exception e) {
						}
						if (version < newVersion) {
							version = newVersion;
							PreferenceUtils.setProperty(mContext,
									PreferenceUtils.VERSION_KEY, version);
						}
					} else if ("type".equals(nodeName)) {
						try {
							type = Integer.parseInt(parser.nextText());
						} catch (Exception e) {
						}
					} else if ("center".equals(nodeName)) {
						// Clearing at each center start keeps one center's fields from leaking
						// into the next.
						cv.clear();
					} else if ("address".equals(nodeName)) {
						cv.put("address", parser.nextText());
					} else if ("name".equals(nodeName)) {
						cv.put("name", parser.nextText());
					} else if ("number".equals(nodeName)) {
						cv.put("phone", parser.nextText());
					} else if ("country".equals(nodeName)) {
						// Only country is trimmed, so whitespace around the other key fields
						// becomes part of the match.
						cv.put("country", parser.nextText().trim());
					} else if ("code".equals(nodeName)) {
						cv.put("code", parser.nextText());
					} else if ("state".equals(nodeName)) {
						cv.put("state", parser.nextText());
					} else if ("city".equals(nodeName)) {
						cv.put("city", parser.nextText());
					} else if ("latitude".equals(nodeName)) {
						cv.put("latitude", parser.nextText());
					} else if ("longitude".equals(nodeName)) {
						cv.put("longitude", parser.nextText());
					}
					break;
				case XmlPullParser.END_TAG:
					if ("center".equals(nodeName)) {
						// types 0 and 2 insert or update, type 1 deletes
						if (type == 0 || type == 2) {
							// When a row with the same five key values exists, the first match is
							// overwritten with all the gathered values; otherwise a new row is
							// inserted.
							Cursor cursor = db.query(CENTER_TABLE,
									new String[] { "_id" },
									"country=? and code=? and state=? and city=? and address=?",
									new String[] {
											cv.getAsString("country"),
											cv.getAsString("code"),
											cv.getAsString("state"),
											cv.getAsString("city"),
											cv.getAsString("address") },
									null, null, null);
							if (cursor.moveToFirst()) {
								db.update(CENTER_TABLE, cv, "_id=?",
										new String[] { cursor.getString(0) });
							} else {
								db.insert(CENTER_TABLE, null, cv);
							}
							cursor.close();
						} else if (type == 1) {
							// Type 1 removes every row matching the five-value key, so a delete
							// entry must carry those tags. Type values other than 0, 1 and 2
							// change nothing.
							db.execSQL(
									"delete from " + CENTER_TABLE
											+ " where country=? and code=? and state=? and city=? and address=?",
									new String[] {
											cv.getAsString("country"),
											cv.getAsString("code"),
											cv.getAsString("state"),
											cv.getAsString("city"),
											cv.getAsString("address") });
						}
						// Counted for every center element, including deletes and unknown types,
						// so the count reports elements seen, not rows changed.
						centerCount++;
					}
					break;
				}
				event = parser.next();
			}
			// The UI listener hears only after a parse without exceptions. The instance listener
			// below is called even after an exception, with the count reached so far.
			if(uilistener != null) {
				uilistener.finishedLoadingDatabase(centerCount);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		// These flags change once the import ends, whether it succeeded or not.
		isLoading = false;
		isFirstLoaded = true;
		if (listener != null)
			listener.finishedLoadingDatabase(centerCount);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * Each query opens the readable database once and reuses it through myDataBase. The returned
	 * cursors are left for the caller to close.
	 */
	public Cursor getCountry() {
		if (myDataBase == null) {
			myDataBase = getReadableDatabase();
		}
		// Returns names paired with codes, because the later queries filter by code, not by name.
		return myDataBase.rawQuery("select DISTINCT country,code from "
				+ CENTER_TABLE, null);
	}

	public Cursor getStates(String code) {
		if (myDataBase == null) {
			myDataBase = getReadableDatabase();
		}
		// States with the given code come back once each, sorted ascending, as do the cities in
		// the next query.
		return myDataBase.rawQuery("select  DISTINCT state from "
				+ CENTER_TABLE + " WHERE code=? group by state ORDER BY state ASC",
				new String[] { code });
	}

	public Cursor getCities(String code, String state) {
		if (myDataBase == null) {
			myDataBase = getReadableDatabase();
		}
		return myDataBase.rawQuery("select  DISTINCT city from "
				+ CENTER_TABLE + " where code=? and state = ? group by city ORDER BY city",
				new String[] { code, state });
	}

	public Cursor getCenters(String code, String state, String city) {
		if (myDataBase == null) {
			myDataBase = getReadableDatabase();
		}
		// With no ORDER BY, the query does not fix the order of the centers.
		return myDataBase.rawQuery("select _id , name , address,phone from "
				+ CENTER_TABLE + " where code=? and state = ? and city = ?",
				new String[] { code, state, city });
	}

	public boolean isLoading() {
		return isLoading;
	}

	public boolean isFirstLoaded() {
		return isFirstLoaded;
	}

	public interface OnLoadFinishListner {
		void finishedLoadingDatabase(int count);
	}

	public void setOnLoadFinishListner(OnLoadFinishListner listener) {
		this.listener = listener;
	}

	public interface OnUILoadFinishListner {
		void finishedLoadingDatabase(int count);
	}

	public void setOnUILoadFinishListner(OnUILoadFinishListner listener) {
		DBHelper.uilistener = listener;
	}
	
	public void unRegisterUILoadFinishListener() {
		DBHelper.uilistener = null;
	}
}
