package org.mitarex.avesha.mobilebank;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives the app's screens as a user does: menus by their titles, dialogs by their views.
 */
public class TestSupport {

	public static MobileBank startMain() {
		MobileBank activity = Robolectric.buildActivity(MobileBank.class).setup().get();
		Dialog quickStart = ShadowDialog.getLatestDialog();
		if (quickStart != null)
			quickStart.dismiss();
		// A finger on the screen puts the window in touch mode, where lists keep no selection.
		activity.getWindow().getDecorView().getViewRootImpl().touchModeChanged(true);
		idle();
		return activity;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the options menu and taps the entry with this title. */
	public static void clickMenu(Activity activity, String title) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		activity.onOptionsItemSelected(find(menu, title));
		idle();
	}

	/** Long-presses a list row, which opens the context menu, and taps the entry with this title. */
	public static void clickContextMenu(Activity activity, ListView list, int position, String title) {
		longPress(list, position);
		openContextMenu(activity, list, title);
	}

	public static void openContextMenu(Activity activity, View view, String title) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		activity.onCreateContextMenu(menu, view, null);
		activity.onContextItemSelected(find(menu, title));
		idle();
	}

	public static boolean longPress(ListView list, int position) {
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		AdapterView.OnItemLongClickListener listener = list.getOnItemLongClickListener();
		boolean consumed = listener.onItemLongClick(list, list.getChildAt(position), position,
				list.getItemIdAtPosition(position));
		idle();
		return consumed;
	}

	private static MenuItem find(ContextMenu menu, String title) {
		for (int i = 0; i < menu.size(); i++)
			if (title.contentEquals(menu.getItem(i).getTitle()))
				return menu.getItem(i);
		throw new AssertionError("no menu entry " + title);
	}

	public static void type(Dialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	public static void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		idle();
	}

	/** Adds a card through the cards tab's Add dialog. */
	public static void addCard(MobileBank activity, int bank, String caption, String number, String balans) {
		clickMenu(activity, "Добавить");
		Dialog dlg = ShadowDialog.getLatestDialog();
		((android.widget.Spinner) dlg.findViewById(R.id.spinBank)).setSelection(bank);
		idle();
		type(dlg, R.id.etCardCaption, caption);
		type(dlg, R.id.etCardNumber, number);
		type(dlg, R.id.etSumma, balans);
		click(dlg, R.id.btnOk);
	}
}
