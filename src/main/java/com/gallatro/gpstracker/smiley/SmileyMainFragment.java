package com.gallatro.gpstracker.smiley;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.gallatro.gpstracker.R;

/**
 * The chat screen of ChatActivity: header, message list and the message field.
 * Emoticons sit in the field as ImageSpans whose source is the drawable's name,
 * so get_msg() gives them as <img src="name"> for the Html.fromHtml image getters.
 */
public class SmileyMainFragment extends Fragment {

	private EditText chatText;
	private int tabPosition;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.smiley_main_fragment, container, false);
		chatText = (EditText) v.findViewById(R.id.chatText);
		return v;
	}

	public String get_msg() {
		return Html.toHtml(chatText.getText());
	}

	// Puts the emoticon with this drawable id at the cursor
	public void ChangeText(Integer drawableId) {
		Drawable drawable = getResources().getDrawable(drawableId);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		SpannableString emoticon = new SpannableString("\uFFFC");
		emoticon.setSpan(new ImageSpan(drawable, getResources().getResourceEntryName(drawableId)),
				0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		int start = chatText.getSelectionStart();
		int end = chatText.getSelectionEnd();
		chatText.getText().replace(Math.min(start, end), Math.max(start, end), emoticon);
	}

	// The emoticon tab the pager shows
	public void Posi(Integer position) {
		tabPosition = position;
	}
}
