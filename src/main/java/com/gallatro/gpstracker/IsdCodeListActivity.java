/*
 * Lets the user pick a country dial code from a searchable list and returns it to the caller. Two
 * parallel resource arrays, codes and country names, are copied into working lists that the
 * adapter displays. The adapter also keeps full copies of both arrays. Each text change rebuilds
 * the working lists from those copies. A tap returns the code at the tapped position and stores a
 * full-list index in the static pos.
 */
package com.gallatro.gpstracker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

public class IsdCodeListActivity extends Activity {
	private ListView isd_list;
	private CountryCodeList countryCodeListAdapter;
	private String[] country_arrays;
	private String[] countryCodes;
	private ArrayList<String> countryCodeArrayList;
	private ArrayList<String> country_arraysArrayList;
	/**
	 * Static, so it outlives this activity, and the list reopens at the last picked row. The value
	 * is a position in the full list.
	 */
	private static int pos = 0;
	private EditText et_search;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_activity);

		isd_list = (ListView) findViewById(R.id.isd_list);
		et_search = (EditText) findViewById(R.id.et_search);
		countryCodeArrayList = new ArrayList<String>();
		country_arraysArrayList = new ArrayList<String>();

		countryCodes = getResources().getStringArray(R.array.CountryCodes);
		country_arrays = getResources().getStringArray(R.array.country_arrays);

		// The loop length comes from the code array, so the name array needs at least as many
		// entries. Index i pairs a code with its country name.
		for (int i = 0; i < countryCodes.length; i++) {
			countryCodeArrayList.add(countryCodes[i]);
			country_arraysArrayList.add(country_arrays[i]);
		}

		addlist();
	}

	private void addlist() {
		countryCodeListAdapter = new CountryCodeList(getApplicationContext(),
				countryCodeArrayList, country_arraysArrayList);
		isd_list.setAdapter(countryCodeListAdapter);
		// pos is an index in the full list, and the lists are unfiltered at this point, so the
		// list opens at the last picked row.
		isd_list.setSelection(pos);
		et_search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Reads the field's current text instead of s; filter lower-cases the text again.
				String text = et_search.getText().toString()
						.toLowerCase(Locale.getDefault());
				countryCodeListAdapter.filter(text);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		isd_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// position is an index in the filtered working list, so the chosen name is looked
				// up in the full copy to get a full-list index. With full names A, B, C filtered
				// down to C alone, position 0 gives pos 2. A name that appears twice resolves to
				// its first occurrence.
				pos = countryCodeListAdapter.name_copy.indexOf(country_arraysArrayList.get(position));
				Intent intent = new Intent();
				// The code and name lists share indexes, so this is the code shown on the tapped
				// row.
				intent.putExtra("code", countryCodeArrayList.get(position));
				// The caller gets result code 1 with the dial code in the "code" extra.
				setResult(1, intent);
				finish();
				overridePendingTransition(R.anim.slide_in_left,
						R.anim.slide_out_right);
			}

		});

	}

	/**
	 * Keeps unfiltered copies of both arrays. The activity's working lists, which getCount and
	 * getView read, hold only the current matches.
	 */
	private class CountryCodeList extends BaseAdapter {
		private ArrayList<String> code_copy;
		private ArrayList<String> name_copy;
		LayoutInflater inflater = null;
		
		public CountryCodeList(Context context, ArrayList<String> code_arrays,
				ArrayList<String> country_arrays) {
			// The data is copied so that clearing the working lists in filter does not lose the
			// full set.
			code_copy = new ArrayList<String>();
			name_copy = new ArrayList<String>();
			code_copy.addAll(code_arrays);
			name_copy.addAll(country_arrays);
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {

			return country_arraysArrayList.size();
		}

		@Override
		public Object getItem(int position) {

			// Returns the position itself; rows are read by index, not by item.
			return position;
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null)
				v = inflater.inflate(R.layout.list_item, null);
			TextView tv1 = (TextView) v.findViewById(R.id.tv1);
			tv1.setText(countryCodeArrayList.get(position));

			TextView tv2 = (TextView) v.findViewById(R.id.tv2);
			tv2.setText(country_arraysArrayList.get(position));
			return v;
		}

		// Filters both lists by country name
		public void filter(String charText) {
			// Empty text restores every entry. Otherwise a name matches when it contains the text
			// anywhere, ignoring case; "an", for example, keeps every name with that substring.
			// The code at the same index is added alongside, so the two lists stay paired.
			charText = charText.toLowerCase(Locale.getDefault());
			country_arraysArrayList.clear();
			countryCodeArrayList.clear();
			if (charText.length() == 0) {
				country_arraysArrayList.addAll(name_copy);
				countryCodeArrayList.addAll(code_copy);
			} else // filtering
			{
				for (int i = 0; i < name_copy.size(); i++) {
					if (name_copy.get(i).toLowerCase(Locale.getDefault())
							.contains(charText)) {
						country_arraysArrayList.add(name_copy.get(i));
						countryCodeArrayList.add(code_copy.get(i));
					}
				}
			}
			// Redraws the list with the new count and rows.
			notifyDataSetChanged();
		}
	}
}
