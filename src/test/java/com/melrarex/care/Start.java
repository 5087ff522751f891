/*
 * Starts the app on Robolectric's phone as the launcher does and prints what the screen shows: the
 * country dialog, then, after the country named by -Dcountry (else the first) is tapped, the state
 * and city spinners and the center list. Left out of the test run; the README's start command runs it.
 */
package com.melrarex.care;

import static com.melrarex.care.MainActivityTest.*;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		MainActivity activity = launch().get();
		List<String> countries = items(countryDialog(activity).getListView().getAdapter());
		System.out.println("Select country: " + countries);
		String country = System.getProperty("country", countries.get(0));
		choose(activity, country);
		System.out.println("Country: " + country);
		System.out.println("States: " + spinner(activity, R.id.stateSelector));
		System.out.println("Cities: " + spinner(activity, R.id.citySelector));
		System.out.println("Centers: " + rows(activity));
	}
}
