/*
 * Checks that adding links to a text view turns two URL-like runs into clickable spans. A bare
 * host gets an http prefix, while its span still covers only the visible text. A click right after
 * a long press must start nothing, and a new touch-down clears that state so the span opens again.
 */
package com.quavivia.android.http.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

import com.quavivia.android.http.LibraryTest;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LinkTest extends LibraryTest {

	@Test
	public void UrlsBecomeSpansThatOpenExceptAfterALongPress() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TextView view = new TextView(activity);
		activity.setContentView(view);
		view.setText("see www.a.com and https://b.org/x now");
		QYXLinkify.AddLinks(view);
		Spanned text = (Spanned) view.getText();
		ASWUrlSpan[] spans = text.getSpans(0, text.length(), ASWUrlSpan.class);
		assertEquals(2, spans.length);
		assertEquals("http://www.a.com", spans[0].getURL());
		assertEquals("www.a.com", text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());
		assertEquals("https://b.org/x", spans[1].getURL());
		assertTrue(view.getMovementMethod() instanceof LinkMovementMethod);
		spans[1].onClick(view);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://b.org/x", intent.getDataString());
		// After a long press, the next span click is expected to queue no intent.
		view.performLongClick();
		spans[0].onClick(view);
		assertNull(shadowOf(activity).getNextStartedActivity());
		long now = SystemClock.uptimeMillis();
		// A fresh ACTION_DOWN at 0,0 must reset the long-press flag, after which the same span
		// opens its URL.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertFalse(QYXLinkify.mIsLongClick);
		spans[0].onClick(view);
		assertEquals("http://www.a.com", shadowOf(activity).getNextStartedActivity().getDataString());
	}
}
