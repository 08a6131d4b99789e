package com.quavivia.android.http.common;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Matcher;

/**
 * Turns the web urls in a TextView's text into ASWUrlSpans, and flags a long press so that it
 * does not also open the link.
 */
public class QYXLinkify {

	/**
	 * True from a long press on a linked view until the next touch down.
	 */
	public static boolean mIsLongClick = false;

	public static void AddLinks(TextView textView){
		SpannableString text = SpannableString.valueOf(textView.getText());
		ArrayList<LinkSpec> links = new ArrayList<LinkSpec>();
		Matcher matcher = Patterns.WEB_URL.matcher(text);
		while(matcher.find()){
			LinkSpec spec = new LinkSpec();
			spec.url = matcher.group();
			// "www.a.com" gets a scheme, so the span opens it as a web page.
			if(spec.url.indexOf("://") < 0)
				spec.url = "http://" + spec.url;
			spec.start = matcher.start();
			spec.end = matcher.end();
			links.add(spec);
		}
		for(LinkSpec spec : links){
			text.setSpan(new ASWUrlSpan(spec.url), spec.start, spec.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		textView.setText(text);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		textView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				mIsLongClick = true;
				return false;
			}
		});
		textView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN)
					mIsLongClick = false;
				return false;
			}
		});
	}
}
