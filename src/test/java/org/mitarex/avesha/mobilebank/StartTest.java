/*
 * Launches MobileBank as a normal start would and lays its window out at 480x800. It then checks
 * four tabs, the Карты and Журнал labels and the quick-start dialog. It prints the visible texts
 * and writes a PNG of the screen under target/screenshots. A second launch must not show a new
 * dialog. Native graphics mode makes root.draw produce real pixels.
 */
package org.mitarex.avesha.mobilebank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the launcher activity as Android does, prints what the first screen shows and saves a
 * PNG of it under target/ (the README's start command).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.ShadowHost.class, RealTabHost.ShadowSpec.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Test
	public void startShowsFourTabsAndQuickStartOnce() throws Exception {
		MobileBank activity = Robolectric.buildActivity(MobileBank.class).setup().get();
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);

		// The tab count comes from the real TabHost that the RealTabHost shadows leave in place.
		TabWidget tabs = activity.tabHost.getTabWidget();
		assertEquals(4, tabs.getTabCount());
		StringBuilder screen = new StringBuilder();
		collectTexts(root, screen);
		assertTrue(screen.toString(), screen.toString().contains("Карты"));
		assertTrue(screen.toString().contains("Журнал"));

		// The quick-start dialog is the latest dialog and must be showing.
		AlertDialog quickStart = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(quickStart.isShowing());
		System.out.println("Screen of MobileBank:" + screen + "\nDialog: Быстрый старт (html/quickstart.html)");

		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/screenshots/MobileBank.png");
		// mkdirs creates target/screenshots on the first run.
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + png.getAbsolutePath());

		// After dismissal, a second launch leaves the same dialog as the latest. So no new
		// quick-start dialog was shown, which means it appears only once.
		quickStart.dismiss();
		Robolectric.buildActivity(MobileBank.class).setup();
		assertEquals(quickStart, ShadowDialog.getLatestDialog());
	}

	// Walks the tree depth first and skips invisible views along with their children. Each
	// non-empty text is added on its own indented line.
	private static void collectTexts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append("\n  ").append(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectTexts(((ViewGroup) view).getChildAt(i), out);
	}
}
