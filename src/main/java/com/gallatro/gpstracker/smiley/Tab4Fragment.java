/*
 * Passes four drawable ids, in display order, to EmoticonGridFragment, which renders the grid and
 * handles taps.
 */
package com.gallatro.gpstracker.smiley;

import com.gallatro.gpstracker.R;

/** Emoticon page: animals */
public class Tab4Fragment extends EmoticonGridFragment {

	public Tab4Fragment() {
		super(R.drawable.emo_animal_1, R.drawable.emo_animal_2, R.drawable.emo_animal_3, R.drawable.emo_animal_4);
	}
}
