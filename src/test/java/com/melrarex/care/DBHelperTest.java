/*
 * Feeds small center documents through DBHelper.initDatabase and reads the result back with
 * getCenters and the stored version preference. The bundled list is already in the table when a
 * test begins, as the expected Care Hub Dwarka row and stored version 2 show. So every expectation
 * includes the bundled Dwarka rows.
 */
package com.melrarex.care;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The import rules that DBHelper.initDatabase applies, on top of the bundled list. */
@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private final DBHelper dbHelper = new DBHelper(app);

	/**
	 * Wraps body in the centers root element so type, version and center tags can be written
	 * inline, then parses its UTF-8 bytes into the writable database.
	 */
	private void apply(String body) {
		dbHelper.initDatabase(dbHelper.getWritableDatabase(),
				new ByteArrayInputStream(("<centers>" + body + "</centers>").getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Every center built here has country India, code 404, state Delhi and city Dwarka, so only
	 * address, name and number vary. The tests treat the address with those four fields as the
	 * key, and name and number as values.
	 */
	static String center(String name, String address, String number) {
		return "<center><name>" + name + "</name><address>" + address + "</address><number>" + number
				+ "</number><country>India</country><code>404</code><state>Delhi</state><city>Dwarka</city></center>";
	}

	/** "name / phone" of each center in Delhi, Dwarka. */
	private List<String> dwarka() {
		List<String> rows = new ArrayList<>();
		Cursor c = dbHelper.getCenters("404", "Delhi", "Dwarka");
		while (c.moveToNext()) {
			rows.add(c.getString(1) + " / " + c.getString(3));
		}
		c.close();
		// Natural-order sorting makes the assertion independent of the row order getCenters
		// returns.
		rows.sort(null);
		return rows;
	}

	private int version() {
		return PreferenceUtils.getIntProperty(app, PreferenceUtils.VERSION_KEY);
	}

	@Test
	public void upsertsOnTheFiveValueKey() {
		// type 0 updates the row with the same key; type 2, carried to the next center, inserts
		apply("<type>0</type>" + center("Renamed", "Sector 6, Dwarka", "01140000000")
				+ "<type>2</type>" + center("Care Corner", "Sector 21, Dwarka", "01141111111")
				+ center("Care Corner Two", "Sector 22, Dwarka", "01142222222"));
		// Trace: the bundled Sector 6 row is renamed in place rather than duplicated, both type 2
		// centers are added, and Care Hub Dwarka is untouched, giving four rows.
		assertEquals(List.of("Care Corner / 01141111111", "Care Corner Two / 01142222222", "Care Hub Dwarka / 1800",
				"Renamed / 01140000000"), dwarka());
	}

	@Test
	public void typeOneDeletesAndOtherTypesChangeNothing() {
		// The delete matches on the key alone, with empty name and number, and removes the Sector
		// 6 row. Type 3 at Care Hub Dwarka's address leaves that row as it was.
		apply("<type>1</type>" + center("", "Sector 6, Dwarka", "")
				+ "<type>3</type>" + center("Ghost", "Sector 12, Dwarka", "0"));
		assertEquals(List.of("Care Hub Dwarka / 1800"), dwarka());
	}

	@Test
	public void storedVersionOnlyRises() {
		// Version 1 is below the bundled 2 and is ignored, the non-numeric x is ignored too, and 5
		// replaces 2.
		apply("<version>1</version>");
		assertEquals(2, version()); // the bundled list's
		apply("<version>x</version>");
		assertEquals(2, version());
		apply("<version>5</version>");
		assertEquals(5, version());
	}
}
