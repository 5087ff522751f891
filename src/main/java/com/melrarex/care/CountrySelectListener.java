/*
 * Callback that receives the name of a chosen country as a string.
 */
package com.melrarex.care;

interface CountrySelectListener {
	void onCountrySelected(String code);
}
