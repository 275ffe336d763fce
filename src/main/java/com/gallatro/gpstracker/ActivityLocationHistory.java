/*
 * Shows the stored location history of one user, whose id and name come from the launching intent.
 * The datasource is opened in onCreate and closed in onDestroy, and the adapter starts with no
 * cursor until a background task hands it the query result. Tapping a row opens the map screen for
 * the same user. The delete icon removes that user's rows and empties the list, and both the back
 * area and the back key finish with a reverse slide.
 */
package com.gallatro.gpstracker;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gallatro.gpstracker.database.LocationHistoryDatasource;

public class ActivityLocationHistory extends Activity implements AdapterView.OnItemClickListener,View.OnClickListener
{
	private ListView listView;
	private SimpleCursorAdapter historyAdapter;
	private LocationHistoryDatasource locationHistoryDatasource;
	private int id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//hiding title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);


		setContentView(R.layout.activity_location_history);
		listView = (ListView) this.findViewById(R.id.lvLocationHistory);
		TextView textview = (TextView) this.findViewById(R.id.setting_edit_account_back);

		ImageView delete=(ImageView) this.findViewById(R.id.ivDeleteHistory);
		LinearLayout backLayout=(LinearLayout) this.findViewById(R.id.llbackHistory);

		/** CREATING DATABASE INSTANCE **/
		locationHistoryDatasource = new LocationHistoryDatasource(this);
		locationHistoryDatasource.open();

		Intent intent = getIntent();
		// Falls back to -1 when the extra is absent.
		id = intent.getIntExtra("user_id", -1);
		String name = intent.getStringExtra("name");
		textview.setText(name + "'s Location History");
		// Cursor columns map by position onto the view ids below, so the two arrays must stay the
		// same length and order.
		String[] fields = { "address1",
				"address2",
				"latitude",
				"longitude",
				"location_time" };
		/** Creating From - To */
		historyAdapter = new SimpleCursorAdapter(this,
				R.layout.custom_activiy_location_history, null, fields,
				new int[] { R.id.tvAddressOne, R.id.tvAddressTwo, R.id.tvLat,
						R.id.tvLong, R.id.tvTimeLocation }, 0);

		listView.setOnItemClickListener(this);
		delete.setOnClickListener(this);
		backLayout.setOnClickListener(this);

		listView.setAdapter(historyAdapter);
		new LoadLocationHistory().execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
		Intent i = new Intent(this,ActivityMapLocationHistory.class);
		i.putExtra("id", id);
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

	}


	private class LoadLocationHistory extends AsyncTask<Void, Void, Void>{
		private Cursor cursor;

		@Override
		protected Void doInBackground(Void... params) {
			// The query runs off the main thread, and its cursor is read back in onPostExecute.
			cursor=locationHistoryDatasource.get(id);
			return null;
		}


		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(cursor.getCount()==0){
				Toast.makeText(ActivityLocationHistory.this, "No History found.", Toast.LENGTH_SHORT).show();
			}
			// The cursor is attached even when it is empty, and the toast is shown as well.
			historyAdapter.swapCursor(cursor);
		}
	}



	@Override
	public void onClick(View view) {
		switch (view.getId()) {		
		case R.id.llbackHistory:
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			break;
		case R.id.ivDeleteHistory:
			deleteHistory();
			break;

		default:
			break;
		}
	}
	/**
	 * The list is cleared only when at least one row was removed; changeCursor(null) also closes
	 * the cursor it replaces.
	 */
	private void deleteHistory() {
		int rowDeleted=locationHistoryDatasource.delete(id);
		if(rowDeleted>0){
			historyAdapter.changeCursor(null);
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releasing the adapter's cursor comes before closing the datasource it was read from.
		historyAdapter.changeCursor(null);
		locationHistoryDatasource.close();
	}
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

}
