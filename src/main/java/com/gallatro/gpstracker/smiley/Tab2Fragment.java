/*
 * Supplies four drawables, in grid order, to EmoticonGridFragment, which shows them and reports
 * taps.
 */
package com.gallatro.gpstracker.smiley;

import com.gallatro.gpstracker.R;

/** Emoticon page: cars */
public class Tab2Fragment extends EmoticonGridFragment {

	public Tab2Fragment() {
		super(R.drawable.emo_car_1, R.drawable.emo_car_2, R.drawable.emo_car_3, R.drawable.emo_car_4);
	}
}
