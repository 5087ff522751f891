/*
 * Shows one service center passed in the launching intent as a parcelable extra. onCreate binds
 * the views and reads the center, and onResume fills in the name, address and phone text.
 * Comma-separated phone numbers go on separate lines and become tel: links. A filter keeps only
 * matches with at least five digits, and each kept match is rewritten to digits and plus signs.
 */
package com.melrarex.care;

import android.app.Activity;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.regex.Matcher;

public class DetailedView extends Activity {

	ServiceCenter mInfo;
	TextView mName, mAddress, mPhone;
	LinearLayout outerLayout;
	RelativeLayout innerLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detailed_view);
		// The key must match the one used by the code that starts this activity.
		mInfo = getIntent().getExtras().getParcelable("center_details");
		mName = findViewById(R.id.centerName);
		mAddress = findViewById(R.id.centerAddress);
		mPhone = findViewById(R.id.phoneNumbers);
		outerLayout = findViewById(R.id.outerLayout);
		innerLayout = findViewById(R.id.innerLayout);

		outerLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d("Detailed View", "OuterView : onClick");
			}
		});

		// Without a center there is nothing to show, so the activity closes.
		if (mInfo == null) {
			Log.e("Detailed View", "No Object received");
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		mName.setText(mInfo.name);
		mAddress.setText(mInfo.address);
		mPhone.setText(getPhoneNumbers(mInfo.phone));

		// Linkify scans the text already displayed, so it must run after setText.
		Linkify.addLinks(mPhone, Patterns.PHONE, "tel:",
				sPhoneNumberMatchFilter, sPhoneNumberTransformFilter);
	}

	private String getPhoneNumbers(String phone) {
		// Example: "123,456" becomes "123\n456". The escaped comma matches a plain comma.
		return phone.replaceAll("\\,", "\n");
	}

	/**
	 * Filters out a phone match. Accepts the match only if it contains at
	 * least five digits.
	 */
	public static final Linkify.MatchFilter sPhoneNumberMatchFilter = new Linkify.MatchFilter() {
		// Example: "911" has three digits and is rejected, while "12345" is accepted as soon as
		// its fifth digit is counted.
		public final boolean acceptMatch(CharSequence s, int start, int end) {
			int digitCount = 0;

			for (int i = start; i < end; i++) {
				if (Character.isDigit(s.charAt(i))) {
					digitCount++;
					if (digitCount >= 5) {
						return true;
					}
				}
			}
			return false;
		}
	};

	/**
	 * Transforms matched phone number text into something suitable to be used
	 * in a 'tel:' intent. In particular, keep only digits and plus signs.
	 */
	public static final Linkify.TransformFilter sPhoneNumberTransformFilter = new Linkify.TransformFilter() {
		public final String transformUrl(final Matcher match, String url) {
			// The passed url text is ignored and the number is rebuilt from the match, so "+1
			// (555) 010" becomes "+1555010".
			return Patterns.digitsAndPlusOnly(match);
		}
	};

}
