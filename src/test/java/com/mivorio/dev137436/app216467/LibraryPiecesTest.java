/*
 * Robolectric checks of library pieces the app uses: the decode format Glide ends up with, the
 * scrim that a ScrimInsetsLinearLayout draws over window insets, and XmlUtils reading attributes
 * and text. Native graphics mode makes drawn pixels readable from a bitmap.
 */
package com.mivorio.dev137436.app216467;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Xml;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryPiecesTest {
	private final Context context = RadioScreen.context();

	@Test
	public void glideTakesTheModuleThatTheManifestRegisters() throws Exception {
		// getDecodeFormat is not public, so it is reached by reflection.
		Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
		decodeFormat.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(context)));
	}

	@Test
	public void aScrimLayoutDrawsItsForegroundOverTheInsetStrips() {
		ScrimInsetsLinearLayout layout = new ScrimInsetsLinearLayout(context, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.insetForeground, "#FFFF0000").build());
		View child = new View(context);
		child.setBackgroundColor(Color.BLUE);
		layout.addView(child, 100, 100);
		// Insets are left 10, top 20, right 0 and bottom 30, so in the 100 by 100 layout red
		// covers y below 20, y from 70 on and x below 10.
		layout.fitSystemWindows(new Rect(10, 20, 0, 30));
		layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		layout.layout(0, 0, 100, 100);
		Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		layout.draw(new Canvas(bitmap));

		assertEquals(Color.RED, bitmap.getPixel(50, 10));
		assertEquals(Color.RED, bitmap.getPixel(50, 80));
		assertEquals(Color.RED, bitmap.getPixel(5, 50));
		// With a right inset of 0, the point (95, 50) shows the blue child.
		assertEquals(Color.BLUE, bitmap.getPixel(95, 50));
		assertNotEquals(Color.RED, bitmap.getPixel(50, 50));
	}

	@Test
	public void xmlUtilsFindsAttributesIgnoringCaseAndReadsText() throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader("<station Name=\"Local\"><title>Morning Jazz</title><next/></station>"));
		parser.nextTag();
		assertEquals("Local", XmlUtils.findAttribute(parser, "name"));
		// A missing attribute and an empty name both give an empty string, not null.
		assertEquals("", XmlUtils.findAttribute(parser, "genre"));
		assertEquals("", XmlUtils.findAttribute(parser, ""));

		parser.nextTag();
		assertEquals("Morning Jazz", XmlUtils.readText(parser));
		// readText leaves the parser on the closing title tag, so the next nextTag lands on next.
		assertEquals(XmlPullParser.END_TAG, parser.getEventType());
		parser.nextTag();
		assertEquals("next", parser.getName());
	}
}
