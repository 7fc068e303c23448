package com.mivorio.dev137436.app216467;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import shoutcast.ShoutcastStandIn;

/**
 * README's start: the host's part of starting the app as Android would. It starts the stream
 * stand-in, opens the launcher activity that the manifest names, lets the main looper and the
 * services run, then prints what the screen shows and writes it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		ShoutcastStandIn stream = new ShoutcastStandIn(ShoutcastStandIn.DEFAULT_PORT, "Morning Jazz", 32);
		try {
			Context context = RuntimeEnvironment.getApplication();
			// If the manifest names no launcher activity, launch is null and the next line throws.
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
			// setup() drives the activity through create, start and resume, so its views and
			// service bindings exist.
			Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
			// The lookup runs once; if the layout has no RecyclerView, list stays null, the
			// condition never holds and idleUntil fails after ten seconds.
			RecyclerView list = findFirst(activity.getWindow().getDecorView(), RecyclerView.class);
			// Waiting for at least one laid-out child, not just an adapter count, ensures the
			// printed rows exist.
			ServiceHost.idleUntil(() -> list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0
					&& list.getChildCount() > 0);

			View screen = activity.getWindow().getDecorView();
			// Exact specs of 1080 by 1920 match the bitmap below, so the drawing fills it.
			screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
			screen.layout(0, 0, 1080, 1920);
			if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
				System.out.println("Toolbar: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
			}
			print(screen, list);
			Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
				// PNG is lossless, so the quality argument of 100 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: target/screen.png");
		} finally {
			stream.stop();
		}
	}

	/**
	 * Walks the tree depth-first and skips invisible subtrees. The list's rows are printed in
	 * child order instead of recursing into them, and a TextView is printed only when it has an
	 * id, whose resource name serves as its label.
	 */
	private static void print(View view, RecyclerView list) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view == list) {
			for (int i = 0; i < list.getChildCount(); i++) {
				View row = list.getChildAt(i);
				System.out.println("Row " + (i + 1) + ": " + (row instanceof TextView ? ((TextView) row).getText() : row));
			}
			return;
		}
		if (view instanceof ImageButton) {
			System.out.println("Button: " + view.getContentDescription());
		} else if (view instanceof TextView && view.getId() != View.NO_ID) {
			System.out.println(view.getResources().getResourceEntryName(view.getId()) + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), list);
			}
		}
	}

	/**
	 * Depth-first search that checks the node before its children, returning the first match or
	 * null.
	 */
	private static <T extends View> T findFirst(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = findFirst(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
