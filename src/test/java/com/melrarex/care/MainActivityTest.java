/*
 * Drives MainActivity under Robolectric as a user would: launch from the manifest's launcher
 * intent, pick a country in the dialog fragment, then change the state and city spinners and tap
 * centers to open DetailedView. Queries run on the activity's threadPool and their results arrive
 * on the main looper. So every helper that starts a query ends with settle before it reads views.
 * Robolectric gives each test fresh app data, so a first launch asks for a country. The static
 * helpers are also imported by other test classes.
 */
package com.melrarex.care;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** Starts the activity that the launcher intent names, and waits until it is quiet. */
	static ActivityController<MainActivity> launch() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Fails early if the manifest's launcher entry stops naming MainActivity, since every test
		// enters through that intent.
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		// setup() runs create, start, postCreate, resume and visible, so the activity is laid out
		// before settle drains its queries.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		settle(controller.get());
		return controller;
	}

	/** Waits for the query worker and runs the main looper in turn until neither has work. */
	static void settle(MainActivity activity) throws Exception {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (;;) {
			// Waiting on an empty task lets queries queued ahead of it finish first when the
			// worker runs tasks in order. Idling the looper then applies their posted results,
			// which can queue further queries, so the loop stops only when a pass finds the looper
			// already idle.
			activity.threadPool.submit(() -> {}).get();
			if (looper.isIdle()) return;
			looper.idle();
		}
	}

	/** Cursors opened and not yet closed. */
	static int openCursors() {
		int open = 0;
		for (Throwable error : ShadowCloseGuard.getErrors()) {
			// The close guard keeps an entry for each guarded object opened and not closed; only
			// cursor entries are counted.
			if (error.getMessage().contains("AbstractCursor.close")) {
				open++;
			}
		}
		return open;
	}

	static AlertDialog countryDialog(MainActivity activity) {
		DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag("countrydialog");
		// null means the dialog fragment was never added or has been removed, which the tests read
		// as the country not being asked.
		return fragment == null ? null : (AlertDialog) fragment.getDialog();
	}

	static List<String> items(Adapter adapter) {
		List<String> items = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			items.add(adapter.getItem(i).toString());
		}
		// Sorted so assertions do not depend on the order in which the adapters are filled.
		Collections.sort(items);
		return items;
	}

	static List<String> spinner(MainActivity activity, int id) {
		return items(((Spinner) activity.findViewById(id)).getAdapter());
	}

	/** The rows the center list shows, as "name / address". */
	static List<String> rows(MainActivity activity) {
		ListView list = activity.findViewById(R.id.centerListView);
		List<String> rows = new ArrayList<>();
		// Only children the ListView has laid out are read, which covers every row for lists this
		// short.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			rows.add(((TextView) row.findViewById(R.id.centerName)).getText() + " / "
					+ ((TextView) row.findViewById(R.id.centerAddress)).getText());
		}
		Collections.sort(rows);
		return rows;
	}

	static void choose(MainActivity activity, String country) throws Exception {
		ListView list = countryDialog(activity).getListView();
		int position = 0;
		while (!country.equals(list.getAdapter().getItem(position).toString())) {
			position++;
		}
		// Clicks using a freshly built row view for the matched position, then settles so the
		// states, cities and centers that follow the choice are shown.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		settle(activity);
	}

	static MainActivity chosen(String country) throws Exception {
		MainActivity activity = launch().get();
		choose(activity, country);
		return activity;
	}

	static Menu menu(MainActivity activity) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// Calls both menu callbacks in the framework's order, so items shown or hidden in
		// onPrepareOptionsMenu match what the phone would show.
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	static DetailedView tap(MainActivity activity, String center) {
		ListView list = activity.findViewById(R.id.centerListView);
		int position = 0;
		// Finds the adapter position by center name; the click then uses the child at the same
		// index, which holds while the list is not scrolled.
		while (!center.equals(((ServiceCenter) list.getItemAtPosition(position)).name)) {
			position++;
		}
		list.performItemClick(list.getChildAt(position), position, 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// DetailedView is built from the exact intent the click started, so it sees the same
		// extras.
		return Robolectric.buildActivity(DetailedView.class, intent).setup().get();
	}

	@Test
	public void firstStartImportsTheListAndAsksForCountry() throws Exception {
		MainActivity activity = launch().get();
		AlertDialog dialog = countryDialog(activity);
		assertTrue(dialog.isShowing());
		assertEquals(List.of("India", "Nepal"), items(dialog.getListView().getAdapter()));
		// The launch's queries close every cursor they open.
		assertEquals(0, openCursors());
	}

	@Test
	public void soleCountryIsChosenWithoutAsking() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		DBHelper dbHelper = new DBHelper(app);
		// Removing every code 429 row leaves India as the only country.
		dbHelper.getWritableDatabase().delete(DBHelper.CENTER_TABLE, "code=?", new String[] { "429" });
		dbHelper.close();
		// Marks the first start as done, so this launch is a later start working on the edited
		// table.
		PreferenceUtils.setProperty(app, PreferenceUtils.FIRST_START, "false");

		MainActivity activity = launch().get();
		// With one country left, no dialog is added and that country's states are shown at once.
		assertNull(countryDialog(activity));
		assertEquals(List.of("Delhi", "Karnataka"), spinner(activity, R.id.stateSelector));
	}

	@Test
	public void choosingCountryFillsStatesCitiesAndCenters() throws Exception {
		MainActivity activity = chosen("India");
		assertNull(countryDialog(activity));
		// The stored country is the code 404, not the name the dialog listed.
		assertEquals("404", PreferenceUtils.getProperty(activity, PreferenceUtils.COUNTRY_KEY, ""));
		assertEquals(List.of("Delhi", "Karnataka"), spinner(activity, R.id.stateSelector));
		assertEquals(List.of("Dwarka", "New Delhi"), spinner(activity, R.id.citySelector));
		// Dwarka, the first city, is selected by default, so its two centers are listed.
		assertEquals(List.of("Care Hub Dwarka / Sector 12, Dwarka", "Care Point Dwarka / Sector 6, Dwarka"),
				rows(activity));
	}

	@Test
	public void citiesAndCentersFollowStateAndCity() throws Exception {
		MainActivity activity = chosen("India");
		((Spinner) activity.findViewById(R.id.stateSelector)).setSelection(1, false);
		// Position 1 of the state spinner is Karnataka; its cities load, and the one center listed
		// is in Bengaluru.
		settle(activity);
		assertEquals(List.of("Bengaluru", "Mysuru"), spinner(activity, R.id.citySelector));
		assertEquals(List.of("Care Point Indiranagar / 100 Feet Road, Indiranagar"), rows(activity));

		((Spinner) activity.findViewById(R.id.citySelector)).setSelection(1, false);
		settle(activity);
		assertEquals(List.of("Care Point Mysuru / Sayyaji Rao Road, Mysuru"), rows(activity));

		// city queries from the selection and the state list both answer before either is shown
		Spinner states = activity.findViewById(R.id.stateSelector);
		// Calling the listener twice directly queues two city queries for Delhi with no looper
		// pass between them.
		states.getOnItemSelectedListener().onItemSelected(states, null, 0, 0);
		states.getOnItemSelectedListener().onItemSelected(states, null, 0, 0);
		// Both results are posted before the looper runs; the spinner must end with Delhi's
		// cities, and the superseded result's cursor must still be closed.
		settle(activity);
		assertEquals(List.of("Dwarka", "New Delhi"), spinner(activity, R.id.citySelector));
		assertEquals(0, openCursors());

		// a row tapped while the center query runs opens the center that the row shows
		Spinner cities = activity.findViewById(R.id.citySelector);
		// Selecting city position 1, New Delhi, starts a center query.
		cities.getOnItemSelectedListener().onItemSelected(cities, null, 1, 1);
		// Waiting only for the worker leaves the new result posted but not applied, so the list
		// still shows Dwarka's rows.
		activity.threadPool.submit(() -> {}).get();
		ListView list = activity.findViewById(R.id.centerListView);
		list.performItemClick(list.getChildAt(1), 1, 0);
		ServiceCenter center = shadowOf(activity).getNextStartedActivity().getParcelableExtra("center_details");
		// The started center must match the name the row shows, not whatever the pending result
		// holds at position 1.
		assertEquals(((TextView) list.getChildAt(1).findViewById(R.id.centerName)).getText(), center.name);
		settle(activity);
		// Once the looper runs, New Delhi's one center replaces the Dwarka rows.
		assertEquals(List.of("Care Point Connaught Place / Block A, Connaught Place"), rows(activity));
	}

	@Test
	public void tappedCenterShowsNumbersLinkingLongOnes() throws Exception {
		MainActivity activity = chosen("India");
		DetailedView detail = tap(activity, "Care Point Dwarka");
		assertEquals("Care Point Dwarka", ((TextView) detail.findViewById(R.id.centerName)).getText().toString());
		assertEquals("Sector 6, Dwarka", ((TextView) detail.findViewById(R.id.centerAddress)).getText().toString());
		TextView phone = detail.findViewById(R.id.phoneNumbers);
		// Several numbers are joined with line breaks, and each becomes its own tel: link.
		assertEquals("01145678901\n01145678902", phone.getText().toString());
		URLSpan[] links = phone.getUrls();
		assertEquals(2, links.length);
		assertEquals("tel:01145678901", links[0].getURL());
		assertEquals("tel:01145678902", links[1].getURL());

		phone = tap(activity, "Care Hub Dwarka").findViewById(R.id.phoneNumbers);
		// The four-digit 1800 is shown without any link.
		assertEquals("1800", phone.getText().toString());
		assertEquals(0, phone.getUrls().length);
	}

	@Test
	public void menuChangesCountryWhenSeveralWereListed() throws Exception {
		// the phone prepares the menu once, before the countries are listed
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
		// The item is taken from a menu prepared after create only, before start lists the
		// countries. So the later visibility check shows that the activity updates that same item,
		// without a second prepare.
		MenuItem item = menu(controller.get()).findItem(R.id.change_country);
		controller.start().resume().visible();
		settle(controller.get());
		MainActivity activity = controller.get();
		choose(activity, "India");
		assertTrue(item.isVisible());
		// Choosing the item reopens the country dialog while a country is already saved.
		activity.onOptionsItemSelected(item);
		settle(activity);
		choose(activity, "Nepal");
		assertEquals(List.of("Bagmati"), spinner(activity, R.id.stateSelector));
		assertEquals(List.of("Kathmandu"), spinner(activity, R.id.citySelector));
		assertEquals(List.of("Care Point Kathmandu / New Road, Kathmandu"), rows(activity));

		// a later start goes to the saved country unasked, and still offers the change
		assertTrue(menu(launch().get()).findItem(R.id.change_country).isVisible());
	}

	@Test
	public void cancellingTheDialogClosesOnlyWithoutCountry() throws Exception {
		MainActivity activity = launch().get();
		// Cancelling with no country saved leaves the activity finishing.
		countryDialog(activity).cancel();
		settle(activity);
		assertTrue(activity.isFinishing());

		activity = chosen("India");
		shadowOf(activity).clickMenuItem(R.id.change_country);
		settle(activity);
		// Cancelling the dialog opened from the menu keeps the activity running and keeps the
		// country already shown.
		countryDialog(activity).cancel();
		settle(activity);
		assertFalse(activity.isFinishing());
		assertEquals(List.of("Delhi", "Karnataka"), spinner(activity, R.id.stateSelector));
	}

	@Test
	public void laterStartGoesToSavedCountryElseNetworkCountry() throws Exception {
		// Choosing Nepal saves its code, so the next launch goes to Bagmati without asking.
		chosen("Nepal");
		MainActivity activity = launch().get();
		assertNull(countryDialog(activity));
		assertEquals(List.of("Bagmati"), spinner(activity, R.id.stateSelector));

		Context app = RuntimeEnvironment.getApplication();
		// With the saved country cleared, the network operator set next decides the country; this
		// value leads to India's states with no dialog.
		PreferenceUtils.setProperty(app, PreferenceUtils.COUNTRY_KEY, "");
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("40445");
		activity = launch().get();
		assertNull(countryDialog(activity));
		assertEquals(List.of("Delhi", "Karnataka"), spinner(activity, R.id.stateSelector));
	}

	@Test
	public void rotationKeepsTheCountry() throws Exception {
		// the country dialog, rotated while it shows, still takes the choice
		ActivityController<MainActivity> controller = launch();
		// recreate() destroys the activity while the dialog shows and builds a new one; the
		// restored dialog fragment must deliver the choice to the new instance.
		controller.recreate();
		settle(controller.get());
		choose(controller.get(), "Nepal");
		controller.recreate();
		settle(controller.get());
		// After a second recreate, the saved Nepal is shown and no dialog is added again.
		assertNull(countryDialog(controller.get()));
		assertEquals(List.of("Bagmati"), spinner(controller.get(), R.id.stateSelector));

		// so does the dialog opened from the menu
		shadowOf(controller.get()).clickMenuItem(R.id.change_country);
		settle(controller.get());
		// Repeats the rotation check for the dialog opened from the menu item.
		controller.recreate();
		settle(controller.get());
		choose(controller.get(), "India");
		assertEquals(List.of("Delhi", "Karnataka"), spinner(controller.get(), R.id.stateSelector));
	}
}
