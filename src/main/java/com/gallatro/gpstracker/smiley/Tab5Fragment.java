/*
 * Hands four drawable ids, in display order, to EmoticonGridFragment, which draws the grid and
 * forwards taps.
 */
package com.gallatro.gpstracker.smiley;

import com.gallatro.gpstracker.R;

/** Emoticon page: symbols */
public class Tab5Fragment extends EmoticonGridFragment {

	public Tab5Fragment() {
		super(R.drawable.emo_symbol_1, R.drawable.emo_symbol_2, R.drawable.emo_symbol_3, R.drawable.emo_symbol_4);
	}
}
