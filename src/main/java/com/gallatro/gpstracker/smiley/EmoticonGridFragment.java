/*
 * Shows a fixed set of emoticon drawables as a grid and passes the tapped one's id to the host
 * activity. The host activity must implement Communicator. Subclasses choose the ids.
 */
package com.gallatro.gpstracker.smiley;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.gallatro.gpstracker.R;

/** A page of the emoticon keyboard: a grid of its emoticons; a tap hands the drawable id to the activity. */
public class EmoticonGridFragment extends Fragment {

	/**
	 * Drawable ids in grid order. The click listener uses a tap's position as an index into this
	 * same array, so what is shown and what is reported always agree.
	 */
	private Integer[] emoticons;

	public EmoticonGridFragment(Integer... emoticons) {
		this.emoticons = emoticons;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		GridView grid = (GridView) inflater.inflate(R.layout.smiley_grid, container, false);
		// Layout resource 0 is never inflated, because getView below builds each cell as a new
		// ImageView.
		grid.setAdapter(new ArrayAdapter<Integer>(getActivity(), 0, emoticons) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView image = new ImageView(getContext());
				image.setImageResource(getItem(position));
				return image;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				((Communicator) getActivity()).respond(emoticons[position]);
			}
		});
		return grid;
	}
}
