/*
 * Lists the user's circles from CircleDatasource. Tapping or long-pressing a row opens a context
 * menu that starts either the location-sharing settings or the circle details for that circle. The
 * datasource stays open from onCreate to onDestroy, and the cursor is queried again on each
 * resume. The menu handler reads the chosen row from the adapter's current cursor. The back row
 * and the back key both finish with a reverse slide.
 */
package com.gallatro.gpstracker;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.gallatro.gpstracker.database.CircleDatasource;

public class CircleActivity extends Activity implements AdapterView.OnItemClickListener,View.OnClickListener{
	
	private CircleDatasource circleDatasource;
	private ListView listView;
	/**
	 * Tracks the adapter's current cursor so onDestroy can close it.
	 */
	private Cursor cursor;
	private SimpleCursorAdapter circleAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fragment_circle_option);
		
		listView=(ListView)findViewById(R.id.allcircle_list);
		LinearLayout backLayout=(LinearLayout)findViewById(R.id.setting_back_layout);
		
		circleDatasource=new CircleDatasource(this);
		circleDatasource.open();
		// onResume runs right after onCreate and queries again; changeCursor then closes this
		// first cursor.
		cursor=circleDatasource.getCircles();
		
		// SimpleCursorAdapter needs an _id column in the cursor; here it is also bound to
		// circle_id.
		String columns[]={
				"_id",
				"name"};
		
		circleAdapter=new SimpleCursorAdapter(
				this, R.layout.fragment_circle_list_item,cursor, columns, 
				new int[]{R.id.circle_id,R.id.circle_item},0);
		
		listView.setAdapter(circleAdapter);
		listView.setOnItemClickListener(this);
		backLayout.setOnClickListener(this);
		
		// Lets a long press open the menu; onItemClick opens the same menu on a plain tap.
		registerForContextMenu(listView);
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		cursor.close();
		circleDatasource.close();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Re-queried on every resume so changes made in the started activities show when
		// returning. changeCursor closes the cursor it replaces.
		this.cursor=circleDatasource.getCircles();
		circleAdapter.changeCursor(cursor);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		view.showContextMenu();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.setting_back_layout:
				finish();
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				break;
		}
	}
	
	@Override
	public void onBackPressed() {
		finish();
		// Called right after finish so the reverse slide applies to closing this activity.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Both items carry the list's id, so onContextItemSelected tells them apart by order: 0
		// for Location Settings, 1 for Leave group.
		menu.add(Menu.NONE, v.getId(), 0, "Location Settings");
		menu.add(Menu.NONE, v.getId(), 1, "Leave group");
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean isProcessed=true;
		// The menu info gives the row's position in the list; the cursor is moved there to read
		// that circle's id and name.
		AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		int itemPosition=info.position;
		
		Cursor cursor=circleAdapter.getCursor();
		
		int circleIdIndex=cursor.getColumnIndex("_id");
		int circleNameIndex=cursor.getColumnIndex("name");
		
		cursor.moveToPosition(itemPosition);
		
		int selectedCircleId=cursor.getInt(circleIdIndex);
		String selectedCircleName=cursor.getString(circleNameIndex);
		
		if(item.getOrder()==0){				
			Intent i=new Intent(this,SettingLocationSharing.class);
			i.putExtra("selectedCircleId", selectedCircleId);
			i.putExtra("selectedCircleName", selectedCircleName);
			startActivity(i);
			
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			
			}
			else if(item.getOrder()==1){
					Intent intent=new Intent(this,CircleDetailActivity.class);
					intent.putExtra("circleId", selectedCircleId);
					intent.putExtra("circleName", selectedCircleName);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}else{
				// Returning false leaves any other menu item to the default handling.
				isProcessed=false;
			}
		return isProcessed;
	}

}
