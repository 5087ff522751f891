/*
 * Lets the user pick a country, then a state, then a city, and lists the matching service centers
 * read through DBHelper. Each level is queried on one background executor. The Runnable posts a
 * message carrying its Cursor (for centers, the rows read from it) to mHandler, which copies the
 * rows into an adapter on the main thread and closes the cursor. Adapter change observers and
 * spinner selections each submit the next query, so picking a country cascades down to the center
 * list. Observers and the DBHelper load listener are registered in onResume and dropped in onPause,
 * except around a visit to DetailedView.
 */
package com.melrarex.care;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends Activity implements CountrySelectListener,DBHelper.OnUILoadFinishListner{

	private static final String TAG = "MainActivity";
	private Spinner mStateList;
	private Spinner mCityList;
	private ListView mCenterList;
	private ImageView lavaLogo;
	private RelativeLayout progressLayout;
	private ImageButton submitButton;
	private CenterAdapter mCenterAdapter;
	private ArrayAdapter<String> mStateAdapter;
	private ArrayAdapter<String> mCityAdapter;
	private ArrayAdapter<Country> mCountryAdapter;
	private String mState;
	private String mCity;
	private Cursor mStateCursor;
	private Cursor mCityCursor;
	private Cursor mCountryCursor;
	private DBHelper dbHelper;
	private String mCountryCode;
	/**
	 * Message codes for mHandler. Each loader posts MSG_SHOW_PROGRESS before its query and a
	 * matching show code after it, and each show case ends by posting MSG_HIDE_PROGRESS.
	 */
	private final static int MSG_SHOW_COUNTRY_DIALOG = 0;
	private final static int MSG_SHOW_STATE = 1;
	private final static int MSG_SHOW_CITY = 2;
	private final static int MSG_SHOW_CENTER = 3;
	private final static int MSG_HIDE_PROGRESS = 4;
	private final static int MSG_SHOW_PROGRESS =5;
	private final static int MSG_LOAD_DATABASE = 6;
	private final static int LOADER_COUNTRY = 0;
	/**
	 * Set when a center is tapped, so the following onPause and onResume skip their work.
	 * Listeners then stay registered, and the country-to-center chain is not rerun on return.
	 */
	private boolean detailedViewlaunched = false;
	/**
	 * A single worker runs the loaders strictly in submission order. They read mCountryCode,
	 * mState and mCity when they run, not when they are submitted, so the latest selection wins.
	 */
	ExecutorService threadPool = Executors.newSingleThreadExecutor(); 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		mStateList = findViewById(R.id.stateSelector);
		mCityList = findViewById(R.id.citySelector);
		submitButton = findViewById(R.id.findCenterButton);
		mCenterList = findViewById(R.id.centerListView);
		lavaLogo = findViewById(R.id.banner);
		progressLayout = findViewById(R.id.progressLayout);
		progressLayout.setVisibility(View.INVISIBLE);
		// The city spinner stays disabled until the first city list is shown in MSG_SHOW_CITY.
		mCityList.setEnabled(false);
		
		// Gives the saved country code, else the network MCC, else null.
		mCountryCode = getMCC();
		
		dbHelper = new DBHelper(this);
		mCenterAdapter = new CenterAdapter(this);
		
		mCenterList.setAdapter(mCenterAdapter);
		// Create ArrayAdapters using a default list item layout
		mCityAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1);
		mCityAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mCityList.setAdapter(mCityAdapter);

		mStateAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1);
		mStateAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mStateList.setAdapter(mStateAdapter);

		mStateList.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if(mStateAdapter!=null){
					mState = mStateAdapter.getItem(position);				
					// Writes mState on the main thread for cityLoader to read on the worker
					// thread.
					threadPool.submit(cityLoader);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		mCityList.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if(mCityAdapter!=null) {
					mCity = mCityAdapter.getItem(position);					
					threadPool.submit(centerLoader);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		//go directly to detailed view if user selected a service center
		mCenterList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ServiceCenter center = mCenterAdapter.getItem(position);
				detailedViewlaunched = true;
				Intent intent = new Intent(MainActivity.this, DetailedView.class);
				// The extra carries a new ServiceCenter built from name, address and phone only,
				// so its id is null.
				intent.putExtra("center_details", new ServiceCenter(center.name,
					center.address, center.phone));
				startActivity(intent);
			}
		});
		
		//restore the selected country on screen rotation
		if(savedInstanceState!=null) {
			// A code saved across rotation overrides the value from getMCC.
			mCountryCode = savedInstanceState.getString("country");			
		}		
		
		long now = System.currentTimeMillis();
		long last = PreferenceUtils.getLongProperty(this, PreferenceUtils.LAST_CHECK_TIME);
		//check for updates once a day
		if(now-last>=AlarmManager.INTERVAL_DAY) {
			ConnectivityManager cm =(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);  
			NetworkInfo wifiNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if(wifiNetInfo.isConnected()) {//check for updates on wifi
				Intent i = new Intent(this,UpdateService.class);
				startService(i);
				PreferenceUtils.setProperty(this, PreferenceUtils.LAST_CHECK_TIME, now);
			}
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Returning from DetailedView leaves the lists as they were, and onPause skipped its
		// unregistering to match this early return.
		if(detailedViewlaunched) {//do nothing if this activity is resumed from detailedViewlaunched
			detailedViewlaunched = false;
			return;
		}
		dbHelper.setOnUILoadFinishListner(this);		
		// The flag defaults to "true" and is flipped to "false" at once, so this branch runs only
		// on the first start after install. If the database is not loaded yet, MSG_LOAD_DATABASE
		// opens it; otherwise the country query is submitted directly.
		String first = PreferenceUtils.getProperty(this, PreferenceUtils.FIRST_START, "true");
		if(first==null||first.equals("true")) {			
				PreferenceUtils.setProperty(this, PreferenceUtils.FIRST_START, "false");
				if(!dbHelper.isFirstLoaded()){
					mHandler.sendEmptyMessage(MSG_LOAD_DATABASE);
				} else {
					threadPool.submit(countryLoader);
				}
		} else {
			// On later starts, a known code (from rotation, the preference or the network) goes
			// straight to loading states. Without one, the country dialog is shown.
			if(mCountryCode!=null&&!"".equals(mCountryCode))
			{
				onCountrySelected(mCountryCode);
				// A country dialog restored after rotation gets the countries again.
				if(getFragmentManager().findFragmentByTag("countrydialog")!=null)
					threadPool.submit(countryLoader);
			}
			else {
				threadPool.submit(countryLoader);
			}
		}		
		// The loaders above only post messages, so these observers are in place before mHandler
		// fills the adapters.
		mStateAdapter.registerDataSetObserver(stateObserver);
		mCityAdapter.registerDataSetObserver(cityObserver);		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(detailedViewlaunched)//do nothing
			return;
		
		dbHelper.unRegisterUILoadFinishListener();	
		mStateAdapter.unregisterDataSetObserver(stateObserver);
		mCityAdapter.unregisterDataSetObserver(cityObserver);
	}
	
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case MSG_LOAD_DATABASE:
				// Opens the database on the main thread. DBHelper reports back through the
				// finishedLoadingDatabase listener registered in onResume.
				dbHelper.getReadableDatabase();
				break;
			case MSG_SHOW_COUNTRY_DIALOG:
				Log.i(TAG,"handle MSG_SHOW_COUNTRY_DIALOG");
				// A new adapter is built each time. Column 0 gives the displayed name and column 1
				// the code passed to onCountrySelected.
				mCountryAdapter = new ArrayAdapter<MainActivity.Country>(MainActivity.this, android.R.layout.simple_list_item_1);				
				mCountryAdapter.setNotifyOnChange(false);
				mCountryCursor = (Cursor) msg.obj;
				try {
					if(!mCountryCursor.isClosed()&&mCountryCursor.moveToFirst()) {
						do {
							String country = mCountryCursor.getString(0);
							String code = mCountryCursor.getString(1);
							mCountryAdapter.add(new Country(country, code));
						} while (mCountryCursor.moveToNext());
					}
					
				} catch (Exception e) {
					// On a read error, break skips the dialog and the hide-progress message, while
					// finally still closes the cursor.
					Log.e(TAG, "load country err:"+e);					
					mCountryAdapter.setNotifyOnChange(true);
					break;
				} finally {
					mCountryCursor.close();
				}
				// With two or more countries the user chooses. An existing "countrydialog"
				// fragment just gets the new adapter and this listener, so repeated requests and
				// rotation do not stack dialogs.
				// With exactly one country it is selected without asking; with none, only the
				// progress is hidden.
				if(mCountryAdapter.getCount()>1) {			
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					CountryDialogFragment prev = (CountryDialogFragment) getFragmentManager().findFragmentByTag("countrydialog");
					if (prev != null) {
						prev.setAdapter(mCountryAdapter);
						prev.listener = MainActivity.this;
					} else {
						ft.addToBackStack(null);
						CountryDialogFragment newFragment = CountryDialogFragment.newInstance(R.string.selectCountry,MainActivity.this);
				        newFragment.setAdapter(mCountryAdapter);
				        newFragment.show(ft,"countrydialog");					        
					}
				} else if(mCountryAdapter.getCount()>0){
					onCountrySelected(mCountryAdapter.getItem(0).code);
				}
				mHandler.obtainMessage(MSG_HIDE_PROGRESS).sendToTarget();
				break;
			case MSG_SHOW_STATE:
				Log.i(TAG,"handle MSG_SHOW_STATE");
				// ArrayAdapter.notifyDataSetChanged turns notify-on-change back on, so it is
				// switched off again before each refill. That way clear and the adds raise a
				// single change.
				mStateAdapter.setNotifyOnChange(false);
				mStateAdapter.clear();
				mStateCursor = (Cursor) msg.obj;
				try {
					if(!mStateCursor.isClosed()&&mStateCursor.moveToFirst()) {
						do {
							mStateAdapter.add(mStateCursor.getString(0));
						} while (mStateCursor.moveToNext());
					} else {
						//no states loaded, show the country list again
						threadPool.submit(countryLoader);
					}
					
				} catch (Exception e) {
					Log.e(TAG, "load state err:"+e);
					mStateAdapter.setNotifyOnChange(true);					
					break;
				} finally {
					mStateCursor.close();
				}
				mStateCursor.close();
				// Fires stateObserver, which picks the first state and submits cityLoader.
				mStateAdapter.notifyDataSetChanged();
				mHandler.obtainMessage(MSG_HIDE_PROGRESS).sendToTarget();
				break;
			case MSG_SHOW_CITY:
				Log.i(TAG,"handle MSG_SHOW_CITY");
				mCityAdapter.setNotifyOnChange(false);
				mCityAdapter.clear();
				mCityCursor = (Cursor) msg.obj;
				try {
					if(!mCityCursor.isClosed()&&mCityCursor.moveToFirst()) {
						do {
							mCityAdapter.add(mCityCursor.getString(0));
						} while (mCityCursor.moveToNext());
					}
					
				} catch (Exception e) {
					Log.e(TAG, "load state err:"+e);
					mCityAdapter.setNotifyOnChange(true);					
					break;
				} finally {
					mCityCursor.close();
				}
				mCityAdapter.notifyDataSetChanged();
				// Picks the first city and submits the center query directly, so the centers
				// follow the new city list even when the spinner selection stays put.
				if(mCityAdapter.getCount()>0)
					mCity = mCityAdapter.getItem(0);
				
				threadPool.submit(centerLoader);
				mCityList.setEnabled(true);
				mHandler.obtainMessage(MSG_HIDE_PROGRESS).sendToTarget();
				break;
			case MSG_SHOW_CENTER:
				Log.i(TAG, "handle MSG_SHOW_CENTER");
				// The rows gathered by centerLoader replace the adapter's here, on the main thread,
				// so the list never sees them change behind its back.
				mCenterAdapter.clear();
				for(ServiceCenter center : (ArrayList<ServiceCenter>) msg.obj)
					mCenterAdapter.add(center);
				mCenterAdapter.notifyDataSetChanged();
				mCenterList.setVisibility(View.VISIBLE);
				mHandler.obtainMessage(MSG_HIDE_PROGRESS).sendToTarget();
				break;
			case MSG_HIDE_PROGRESS:
				Log.i(TAG, "handle MSG_HIDE_PROGRESS");
				progressLayout.setVisibility(View.GONE);
				mCenterList.setVisibility(View.VISIBLE);
				break;
			// Falls through into default, which only breaks.
			case MSG_SHOW_PROGRESS:
				Log.i(TAG, "handle MSG_SHOW_PROGRESS");
				progressLayout.setVisibility(View.VISIBLE);
				mCenterList.setVisibility(View.INVISIBLE);
			default:
				break;
			}
		}

	};
	/**
	 * Whenever the state list changes and is non-empty, the first state becomes current and its
	 * cities are queried.
	 */
	private DataSetObserver stateObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			if(mStateAdapter.getCount()>0){
				mState = mStateAdapter.getItem(0);
				threadPool.submit(cityLoader);				
			}
		}
	};
	
	/**
	 * Same rule one level down: the first city becomes current and its centers are queried.
	 */
	private DataSetObserver cityObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			if(mCityAdapter.getCount()>0){
				mCity = mCityAdapter.getItem(0);
				threadPool.submit(centerLoader);			
			}			
		}		
	};
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Of the three values, onCreate reads back only "country".
		outState.putString("country", mCountryCode);
		outState.putString("state", mState);
		outState.putString("city", mCity);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu 
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		//hide the change country menu if there are fewer than two countries
		Cursor countries = dbHelper.getCountry();
		menu.getItem(0).setVisible(countries.getCount()>1);
		countries.close();
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		switch (item.getItemId()) {		
		case R.id.change_country:
			Log.i(TAG,"change_country");
			// Unlike countryLoader, this query runs on the main thread before the same message
			// shows the dialog.
			mCountryCursor = dbHelper.getCountry();
			mHandler.obtainMessage(MSG_SHOW_COUNTRY_DIALOG, mCountryCursor).sendToTarget();
			ret = true;
			break;

		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}	
	
	/*
	 * Get MCC from the saved preference or from the current network operator
	 */
	public String getMCC() { 
		// The saved preference comes first. Otherwise the first three characters of the network
		// operator are used: "40445" gives "404". An operator string shorter than three
		// characters, or null, returns null.
		String ret = PreferenceUtils.getProperty(this, PreferenceUtils.COUNTRY_KEY, "");
		if(ret == null || ret.length()<=0){
			TelephonyManager tel = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
			String networkOperator = tel.getNetworkOperator();
			if(networkOperator != null &&networkOperator.length() >= 3)
				ret = networkOperator.substring(0,3);
			else
				ret = null;
		}
		return ret;
	}

	@Override
	public void onCountrySelected(String code) {
		// A non-empty code is saved, becomes current, and states are loaded for it. A null or
		// empty code, as sent when the dialog is cancelled, closes the activity only if no country
		// was ever known; otherwise the current country stays.
		if(code!=null&&code.length()>0) {
			PreferenceUtils.setProperty(this, PreferenceUtils.COUNTRY_KEY, code);
			mCountryCode = code;			
			threadPool.submit(stateLoader);
		} else if(mCountryCode==null||mCountryCode.length()<=0){//end if no country is selected and mccode is not provided		
			finish();
		}		
	}

	/**
	 * Each loader posts progress, runs its query on the worker thread, and posts the matching show
	 * message carrying the cursor for mHandler to read.
	 */
	private Runnable countryLoader = new Runnable() {
		@Override
		public void run() {
			Log.i(TAG,"running countryLoader");
			mHandler.obtainMessage(MSG_SHOW_PROGRESS).sendToTarget();
			Cursor c = dbHelper.getCountry();
			mHandler.obtainMessage(MSG_SHOW_COUNTRY_DIALOG, c).sendToTarget();
			
		}
	};
	
	private Runnable stateLoader = new Runnable() {
		@Override
		public void run() {
			Log.i(TAG,"running stateLoader");
			mHandler.obtainMessage(MSG_SHOW_PROGRESS).sendToTarget();
			Cursor c = dbHelper.getStates(mCountryCode);
			mHandler.obtainMessage(MSG_SHOW_STATE, c).sendToTarget();
			
		}
	};
	
	private Runnable cityLoader = new Runnable() {
		@Override
		public void run() {
			Log.i(TAG,"running cityLoader");
			mHandler.obtainMessage(MSG_SHOW_PROGRESS).sendToTarget();
			Cursor c = dbHelper.getCities(mCountryCode,mState);
			mHandler.obtainMessage(MSG_SHOW_CITY, c).sendToTarget();
		}
	};
	
	private Runnable centerLoader = new Runnable() {
		@Override
		public void run() {
			mHandler.obtainMessage(MSG_SHOW_PROGRESS).sendToTarget();				
			// Starts before the first row, so moveToNext visits every row, and an empty result
			// leaves the adapter cleared. Columns 0 to 3 are id, name, address and phone.
			Cursor c = dbHelper.getCenters(mCountryCode,mState,mCity);
			ArrayList<ServiceCenter> centers = new ArrayList<ServiceCenter>();
			while(c.moveToNext()) {
				ServiceCenter center = new ServiceCenter();
				center.id = c.getString(0);
				center.name = c.getString(1);				
				center.address = c.getString(2);
				center.phone = c.getString(3);
				
				centers.add(center);				
			}	
			mHandler.obtainMessage(MSG_SHOW_CENTER, centers).sendToTarget();
			c.close();
		}
	};
	
	
	/**
	 * toString returns the name, which is what ArrayAdapter shows in the dialog rows.
	 */
	class Country {
		public String country;
		public String code;
		public Country(String c,String code){
			this.country = c;
			this.code = code;					
		}
		
		public String toString(){
			return country;
		}
	}

	/**
	 * The listener is held in a field rather than in the arguments, so an instance restored after
	 * rotation reports choices only once MainActivity hands it the listener again; the null checks
	 * cover it until then. setAdapter fills the list, before or after onCreateDialog builds it.
	 */
	public static class CountryDialogFragment extends DialogFragment {

		ArrayAdapter<Country> adapter;
		CountrySelectListener listener;
		private AlertDialog dialog;

		public static CountryDialogFragment newInstance(int title, CountrySelectListener listener) {
			CountryDialogFragment frag = new CountryDialogFragment();
			Bundle args = new Bundle();
			args.putInt("title", title);
			frag.setArguments(args);
			frag.listener = listener;
			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			int title = getArguments().getInt("title");
			// A fragment restored after rotation has no adapter yet; an empty one keeps the list in
			// the dialog for setAdapter to fill.
			if(adapter==null)
				adapter = new ArrayAdapter<Country>(getActivity(), android.R.layout.simple_list_item_1);
			dialog = new AlertDialog.Builder(getActivity())
					.setTitle(title)
					.setAdapter(adapter, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(listener!=null)
								listener.onCountrySelected(adapter.getItem(which).code);
						}
					}).create();	

			return dialog;
		}
		
		@Override
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
			if(listener!= null)
				listener.onCountrySelected(null);			
		}
		
		/**
		 * Also swaps the adapter of a dialog already on screen, so a reused fragment shows the new
		 * countries.
		 */
		public void setAdapter(ArrayAdapter adapter){
			this.adapter = adapter;
			if(dialog!=null&&dialog.getListView()!=null)
				dialog.getListView().setAdapter(adapter);
		}

	}

	@Override
	public void finishedLoadingDatabase(int result) {
		// A negative result is ignored. Otherwise, with no country yet the dialog is shown, and
		// with a country but an empty state list the states are loaded.
		if(result>=0) {
			//mCountryCode is already set from saved instance on screen rotate. 
			if(mCountryCode == null||"".equals(mCountryCode))
				threadPool.submit(countryLoader);
			else if(mStateAdapter.getCount()<=0)//reload state only when it is not loaded
				threadPool.submit(stateLoader);			
		}
		
	}
}
