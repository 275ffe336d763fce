// Stand-in for the Facebook SDK's com.facebook.share.widget.ShareButton: a plain Button that keeps
// the ShareLinkContent it is given; no Facebook dialog is shown.
package com.facebook.share.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.share.model.ShareLinkContent;

public class ShareButton extends Button {

	private ShareLinkContent shareContent;

	public ShareButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setShareContent(ShareLinkContent shareContent) {
		this.shareContent = shareContent;
	}

	public ShareLinkContent getShareContent() {
		return shareContent;
	}
}
