/*
 * Supplies four drawables, in grid order, to EmoticonGridFragment, which lays them out and reports
 * taps.
 */
package com.gallatro.gpstracker.smiley;

import com.gallatro.gpstracker.R;

/** Emoticon page: bells */
public class Tab1Fragment extends EmoticonGridFragment {

	public Tab1Fragment() {
		super(R.drawable.emo_bell_1, R.drawable.emo_bell_2, R.drawable.emo_bell_3, R.drawable.emo_bell_4);
	}
}
