/*
 * Feeds a list view with service-center rows. Callers fill the backing list through add and clear,
 * and the list view asks for counts and rows. Each row is inflated once by newView, which stores
 * its two text views in a ViewHolder tag. bindView then copies the item's name and address into
 * them, whether the row is new or recycled.
 */
package com.melrarex.care;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class CenterAdapter extends BaseAdapter {
	private static final String TAG = "CenterAdapter";
	private ArrayList<ServiceCenter> mItems = new ArrayList<ServiceCenter>();
	final LayoutInflater mInflater;

	public CenterAdapter(Context context) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void add(ServiceCenter center) {
		mItems.add(center);
	}

	public void clear() {
		mItems.clear();
	}

	public int getCount() {
		App.Log(TAG, "getCount:" + mItems.size());
		return (mItems == null ? 0 : mItems.size());
	}

	public ServiceCenter getItem(int position) {
		App.Log(TAG, "getItem:" + getCount());
		// An empty list yields null instead of an element, and bindView skips rows whose item is
		// null.
		return (getCount() <= 0 ? null : mItems.get(position));
	}

	public long getItemId(int position) {
		// Every row reports id zero, so ids cannot tell rows apart.
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final View view;

		if (convertView == null) {
			view = newView(parent);
		} else {
			view = convertView;
		}

		bindView(view, position);

		return view;
	}

	private void bindView(View view, int position) {
		final ServiceCenter item = getItem(position);
		final ViewHolder holder = (ViewHolder) view.getTag();

		if (holder != null && item != null) {
			holder.centerAddress.setText(item.address);
			holder.centerName.setText(item.name);
		}
	}

	public View newView(ViewGroup parent) {
		final View view = mInflater.inflate(R.layout.center_row, parent, false);

		final ViewHolder holder = new ViewHolder();

		holder.centerName = view.findViewById(R.id.centerName);
		holder.centerAddress = view
				.findViewById(R.id.centerAddress);

		// bindView reads this tag back, and it leaves a view without the tag unfilled.
		view.setTag(holder);

		return view;
	}

	public static class ViewHolder {
		public TextView centerName;
		public TextView centerAddress;
	}

}
