/*
 * Checks the card dialog and the card list on the main screen. Cards are added, edited and deleted
 * through the options and context menus; rows show caption, bank and balance; the service number
 * follows the chosen bank; and deleting a card also removes its payment templates and asks widgets
 * to update. Two smaller tests cover the bank help page inside the dialog and the key field that
 * only some banks show.
 */
package org.mitarex.avesha.mobilebank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mitarex.avesha.mobilebank.TestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.ShadowHost.class, RealTabHost.ShadowSpec.class})
public class CardsTest {

	@Test
	public void addEditDeleteCard() {
		MobileBank activity = startMain();
		clickMenu(activity, "Добавить");
		Dialog dlg = ShadowDialog.getLatestDialog();
		// Pressing OK on an empty form lists both missing fields in one toast, one per line, and
		// leaves the dialog open.
		click(dlg, R.id.btnOk);
		assertEquals("Не указано название карты\nНе указан номер карты", ShadowToast.getTextOfLatestToast());
		assertTrue(dlg.isShowing());

		type(dlg, R.id.etCardCaption, "Зарплатная");
		type(dlg, R.id.etCardNumber, "1234");
		type(dlg, R.id.etCardKI, "abc");
		type(dlg, R.id.etSumma, "1000");
		click(dlg, R.id.btnOk);
		assertFalse(dlg.isShowing());

		ListView cards = (ListView) activity.findViewById(R.id.lvCards);
		assertEquals(1, cards.getCount());
		View row = cards.getAdapter().getView(0, null, cards);
		assertEquals("Зарплатная", ((TextView) row.findViewById(R.id.tvCardCaption)).getText().toString());
		// Bank 0 is selected by default; the new card also gets type VISA and service number 900
		// without these being entered.
		assertEquals("Альфа Банк", ((TextView) row.findViewById(R.id.tvCardBank)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.tvBalans)).getText().toString().contains("RUR"));
		Card card = new Card((Cursor) cards.getItemAtPosition(0));
		assertEquals("VISA", card.getCardType());
		assertEquals("900", card.getServNumber());
		assertEquals("abc", card.getKI());

		clickContextMenu(activity, cards, 0, "Изменить");
		dlg = ShadowDialog.getLatestDialog();
		assertEquals("1234", ((TextView) dlg.findViewById(R.id.etCardNumber)).getText().toString());
		type(dlg, R.id.etCardCaption, "Основная");
		((android.widget.Spinner) dlg.findViewById(R.id.spinServNumber)).setSelection(1);
		click(dlg, R.id.btnOk);
		assertEquals("Основная", new Card((Cursor) cards.getItemAtPosition(0)).getCaption());
		clickContextMenu(activity, cards, 0, "Изменить");
		dlg = ShadowDialog.getLatestDialog();
		assertEquals("9000", ((android.widget.Spinner) dlg.findViewById(R.id.spinServNumber)).getSelectedItem());
		((android.widget.Spinner) dlg.findViewById(R.id.spinBank)).setSelection(1);
		// Idle lets the bank spinner's selection handler swap the service number list before OK,
		// so bank 1's "7000" is stored.
		idle();
		click(dlg, R.id.btnOk);
		assertEquals("7000", new Card((Cursor) cards.getItemAtPosition(0)).getServNumber());

		ApplicationEx app = (ApplicationEx) activity.getApplication();
		MbankDBAdapter db = app.getDBAdapter();
		TemplateItem template = new TemplateItem("Телефон", "MOB #CARD_NUMBER# #PPAY# #SUMMA#", "9161234567", 100);
		template.setIdCard(card.getId());
		db.tableTemplates.insertTemplate(template);
		// Earlier broadcasts are cleared, so the widget update found below can only come from the
		// delete.
		shadowOf(activity.getApplication()).clearBroadcastIntents();

		clickContextMenu(activity, cards, 0, "Удалить");
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, cards.getCount());
		Cursor templates = db.tableTemplates.getAllTemplateCursor();
		// A template tied to the deleted card must be removed together with it.
		assertEquals(0, templates.getCount());
		templates.close();
		boolean widgetTold = false;
		for (Intent sent : shadowOf(activity.getApplication()).getBroadcastIntents())
			widgetTold |= "android.appwidget.action.APPWIDGET_UPDATE".equals(sent.getAction());
		assertTrue(widgetTold);
	}

	@Test
	public void bankInfoOpensInsideTheDialogAndBackReturns() {
		MobileBank activity = startMain();
		clickMenu(activity, "Добавить");
		Dialog dlg = ShadowDialog.getLatestDialog();
		click(dlg, R.id.ibntInfo);
		assertEquals(View.VISIBLE, dlg.findViewById(R.id.llWebViewBankInfo).getVisibility());
		assertEquals("file:///android_asset/html/bank_alfa.html",
				shadowOf((android.webkit.WebView) dlg.findViewById(R.id.wvInfo)).getLastLoadedUrl());
		// Back while the help page is shown returns to the card form instead of closing the
		// dialog.
		dlg.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.VISIBLE, dlg.findViewById(R.id.llCardDlg).getVisibility());
		assertTrue(dlg.isShowing());
	}

	@Test
	public void keyFieldOnlyForBanksThatShowIt() {
		MobileBank activity = startMain();
		clickMenu(activity, "Добавить");
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertEquals(View.VISIBLE, dlg.findViewById(R.id.etCardKI).getVisibility());
		((android.widget.Spinner) dlg.findViewById(R.id.spinBank)).setSelection(1);
		idle();
		// Bank 1 hides the key field and switches the service number to "7000".
		assertEquals(View.GONE, dlg.findViewById(R.id.etCardKI).getVisibility());
		assertEquals("7000", ((android.widget.Spinner) dlg.findViewById(R.id.spinServNumber)).getSelectedItem());
	}
}
