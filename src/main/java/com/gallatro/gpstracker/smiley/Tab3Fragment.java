/*
 * Passes four drawable ids, in display order, to EmoticonGridFragment, which builds the grid and
 * reports taps.
 */
package com.gallatro.gpstracker.smiley;

import com.gallatro.gpstracker.R;

/** Emoticon page: smileys */
public class Tab3Fragment extends EmoticonGridFragment {

	public Tab3Fragment() {
		super(R.drawable.emo_smile_1, R.drawable.emo_smile_2, R.drawable.emo_smile_3, R.drawable.emo_smile_4);
	}
}
