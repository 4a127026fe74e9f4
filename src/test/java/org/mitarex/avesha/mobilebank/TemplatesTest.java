/*
 * Robolectric tests that drive the templates tab of MobileBank through its menus and dialogs as a
 * user would: creating, checking, editing, deleting and scheduling payment templates, stepping the
 * amount within limits, and paying by SMS. Each test starts the main activity through TestSupport,
 * adds cards on tab 0 and then works on tab 1, so every template depends on cards that already
 * exist. Phones answers the contacts queries that the phone picker's result leads to. The helpers
 * lay the list out before reading rows. Sent SMS are checked through the last message the shadow
 * SmsManager records.
 */
package org.mitarex.avesha.mobilebank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mitarex.avesha.mobilebank.TestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.ShadowHost.class, RealTabHost.ShadowSpec.class})
public class TemplatesTest {

	/** The contacts app's phone entries phones/1 and phones/2, as the picker hands them back. */
	public static class Phones extends ContentProvider {
		/**
		 * One number with a +7 prefix and one with an 8 prefix, spaces, brackets and dashes; the
		 * picker checks below expect both reduced to ten plain digits.
		 */
		private static final String[] NUMBERS = {"+79161234567", "8 (903) 123-45-67"};
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(new String[] {"number"});
			c.addRow(new Object[] {NUMBERS[Integer.parseInt(uri.getLastPathSegment()) - 1]});
			return c;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	// The activity under test, set at the start of each test; every helper below reads from it, so
	// they must run after startMain.
	private MobileBank main;

	// Joins the destination and text of the last SMS the shadow recorded, e.g. "900: MOB 1234
	// 9161234567 200", or gives null when none was sent; since only the last is kept, an unchanged
	// value is how a refused send shows.
	private String lastSms() {
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		return sms == null ? null : sms.getDestinationAddress() + ": " + sms.getText();
	}

	// ListView creates row views only on layout, so this measures and lays it out at 480x800
	// before callers use getChildAt, whose indices count from the first visible row.
	private ListView templates() {
		ListView list = (ListView) main.findViewById(R.id.lvTemplatesList);
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return list;
	}

	// Ticks the row's checkbox as a user would; position is a child index, equal to the template's
	// position only while the list is not scrolled.
	private void check(int position) {
		((CheckBox) templates().getChildAt(position).findViewById(R.id.cbTemplateCheck)).setChecked(true);
	}

	// Fills the templates tab's Add dialog without saving it, so callers can inspect it or press
	// OK themselves. card and payee are spinner positions. Spinner selections are reported through
	// the main looper, so idle after each lets the dialog react before the next field is set.
	private Dialog newTemplate(String caption, int card, int payee, String pPay, String summa) {
		clickMenu(main, "Добавить");
		Dialog dlg = ShadowDialog.getLatestDialog();
		((Spinner) dlg.findViewById(R.id.spinCard)).setSelection(card);
		idle();
		((Spinner) dlg.findViewById(R.id.spinPayeeCode)).setSelection(payee);
		idle();
		type(dlg, R.id.etCaption, caption);
		type(dlg, R.id.etPPay, pPay);
		type(dlg, R.id.etSumma, summa);
		return dlg;
	}

	@Test
	public void addEditDeleteTemplatesAndAddToCalendar() {
		main = startMain();
		main.tabHost.setCurrentTab(1);
		clickMenu(main, "Добавить");
		// With no cards yet, all three checks fail at once and their messages arrive joined by
		// newlines in one toast.
		click(ShadowDialog.getLatestDialog(), R.id.btOkAddTemplate);
		assertEquals("Не указано название шаблона\nНе выбрана карта\nНе выбран получатель",
				ShadowToast.getTextOfLatestToast());
		// A failed check leaves the dialog open, so it is closed here by hand.
		ShadowDialog.getLatestDialog().dismiss();

		main.tabHost.setCurrentTab(0);
		// The first two cards use bank 0 and the third bank 1; the card spinner below offers only
		// the two bank-0 cards.
		addCard(main, 0, "Зарплатная", "1234", "0");
		addCard(main, 0, "Кредитная", "5555", "0");
		addCard(main, 1, "Бета", "5678", "0");
		main.tabHost.setCurrentTab(1);

		Dialog dlg = newTemplate("", 0, 0, "", "150");
		assertEquals(2, ((Spinner) dlg.findViewById(R.id.spinCard)).getCount());
		assertEquals(3, ((Spinner) dlg.findViewById(R.id.spinPayeeCode)).getCount());
		// Card and payee are now set by the spinners, so only the missing name is reported.
		click(dlg, R.id.btOkAddTemplate);
		assertEquals("Не указано название шаблона", ShadowToast.getTextOfLatestToast());

		View pick = dlg.findViewById(R.id.ibtnSelectPhone);
		assertTrue(pick.isEnabled());
		ShadowContentResolver.registerProviderInternal("contacts", Robolectric.setupContentProvider(Phones.class));
		pick.performClick();
		Intent picker = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, picker.getAction());
		// Hands the picker's answer back as if the contacts app returned it; "8 (903) 123-45-67"
		// arrives in the field as the ten digits 9031234567.
		shadowOf(main).receiveResult(picker, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://contacts/phones/2")));
		assertEquals("9031234567", ((TextView) dlg.findViewById(R.id.etPPay)).getText().toString());
		// Picking again replaces the number rather than appending; "+79161234567" loses its +7 and
		// becomes 9161234567.
		pick.performClick();
		picker = shadowOf(main).getNextStartedActivity();
		shadowOf(main).receiveResult(picker, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://contacts/phones/1")));
		assertEquals("9161234567", ((TextView) dlg.findViewById(R.id.etPPay)).getText().toString());
		type(dlg, R.id.etCaption, "Телефон");
		click(dlg, R.id.btOkAddTemplate);
		assertFalse(dlg.isShowing());

		dlg = newTemplate("Перевод", 0, 1, "", "300");
		// For payee code 1 the same button starts a card chooser instead of the contacts picker.
		dlg.findViewById(R.id.ibtnSelectPhone).performClick();
		Intent selectCard = shadowOf(main).getNextStartedActivity();
		// Built from the started intent, so the chooser receives what the dialog sent; its result
		// code and intent are then passed to main by hand.
		CardSelectOfterListActivity other =
				Robolectric.buildActivity(CardSelectOfterListActivity.class, selectCard).setup().get();
		// With the first card chosen in the dialog, the chooser lists a single card, and its
		// number 5555 is the second card's.
		assertEquals(1, other.getListView().getCount());
		shadowOf(other.getListView()).performItemClick(0);
		shadowOf(main).receiveResult(selectCard, shadowOf(other).getResultCode(), shadowOf(other).getResultIntent());
		assertEquals("5555", ((TextView) dlg.findViewById(R.id.etPPay)).getText().toString());
		click(dlg, R.id.btOkAddTemplate);

		dlg = newTemplate("Интернет", 1, 2, "LS777", "500");
		// Payee code 2 disables the picker, so its field is typed.
		assertFalse(dlg.findViewById(R.id.ibtnSelectPhone).isEnabled());
		click(dlg, R.id.btOkAddTemplate);

		assertEquals(3, templates().getCount());
		View row = templates().getChildAt(0);
		assertEquals("Телефон", ((TextView) row.findViewById(R.id.tvTemplateCaption)).getText().toString());
		assertEquals("Зарплатная", ((TextView) row.findViewById(R.id.tvCardCaption)).getText().toString());
		// Only the leading digits are checked, so the text after the amount may take any form.
		assertTrue(((TextView) row.findViewById(R.id.tvTemplateSumma)).getText().toString().startsWith("150"));

		check(2);
		clickMenu(main, "Изменить");
		dlg = ShadowDialog.getLatestDialog();
		// Edit reloads the saved template, including both spinner positions.
		assertEquals("LS777", ((TextView) dlg.findViewById(R.id.etPPay)).getText().toString());
		assertEquals(1, ((Spinner) dlg.findViewById(R.id.spinCard)).getSelectedItemPosition());
		assertEquals(2, ((Spinner) dlg.findViewById(R.id.spinPayeeCode)).getSelectedItemPosition());
		type(dlg, R.id.etCaption, "Интернет дома");
		click(dlg, R.id.btOkAddTemplate);
		assertEquals("Интернет дома", ((TextView) templates().getChildAt(2).findViewById(R.id.tvTemplateCaption)).getText().toString());

		check(0);
		// Only row 0 is ticked here, and the calendar intent takes its title from that template's
		// name.
		clickMenu(main, "Добавить в календарь");
		Intent calendar = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, calendar.getAction());
		assertEquals("Телефон", calendar.getStringExtra("title"));

		check(1);
		clickMenu(main, "Удалить отмеченные");
		// A count of 2 means only rows 0 and 1 are ticked; the tick set on row 2 before editing no
		// longer counts.
		assertEquals("Удалено записей: 2", ShadowToast.getTextOfLatestToast());
		assertEquals(1, templates().getCount());

		main.tabHost.setCurrentTab(0);
		// Moves both bank-0 cards to bank 1, so the one remaining template, on the second card,
		// points at a card that takes no payments.
		for (int card = 0; card < 2; card++) {
			clickContextMenu(main, (ListView) main.findViewById(R.id.lvCards), card, "Изменить");
			dlg = ShadowDialog.getLatestDialog();
			((Spinner) dlg.findViewById(R.id.spinBank)).setSelection(1);
			idle();
			click(dlg, R.id.btnOk);
		}
		main.tabHost.setCurrentTab(1);
		check(0);
		clickMenu(main, "Изменить");
		click(ShadowDialog.getLatestDialog(), R.id.btOkAddTemplate);
		assertEquals("a template whose card takes no payments has no card",
				"Не выбрана карта\nНе выбран получатель", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sumStepsByTheSettingInsideTheBankLimits() {
		main = startMain();
		// With a step of 100, the minus and plus buttons move the amount by 100: 120 becomes 20,
		// then 20 - 100 = -80 is raised to the minimum 10.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("defSummaInterval", "100").commit();
		addCard(main, 0, "Зарплатная", "1234", "0");
		main.tabHost.setCurrentTab(1);
		Dialog dlg = newTemplate("Телефон", 0, 0, "9161234567", "120");
		TextView summa = (TextView) dlg.findViewById(R.id.etSumma);
		click(dlg, R.id.btnMin);
		assertEquals(20.0, Utils.getSumma((android.widget.EditText) summa), 0.001);
		click(dlg, R.id.btnMin);
		assertEquals("clamped to the bank's minimum", 10.0, Utils.getSumma((android.widget.EditText) summa), 0.001);
		// 14950 + 100 = 15050 is cut to 15000.
		type(dlg, R.id.etSumma, "14950");
		click(dlg, R.id.btnMax);
		assertEquals("clamped to the bank's maximum", 15000.0, Utils.getSumma((android.widget.EditText) summa), 0.001);

		// With the limit check off, the same step in a fresh dialog reaches 15050 unclamped.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("checkMaxMinSumma", false).commit();
		dlg = newTemplate("Телефон", 0, 0, "9161234567", "14950");
		click(dlg, R.id.btnMax);
		assertEquals(15050.0, Utils.getSumma((android.widget.EditText) dlg.findViewById(R.id.etSumma)), 0.001);
	}

	@Test
	public void payOneAndPayChecked() {
		main = startMain();
		// With the SMS journal on, each payment sent is logged; the log is counted further down.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("useSmsJurnal", true).commit();
		addCard(main, 0, "Зарплатная", "1234", "0");
		main.tabHost.setCurrentTab(1);
		click(newTemplate("Телефон", 0, 0, "9161234567", "150"), R.id.btOkAddTemplate);
		click(newTemplate("Перевод", 0, 1, "5555", "300"), R.id.btOkAddTemplate);

		// A long press on a row opens the pay dialog with the template's amount, which can be
		// changed before sending.
		templates().getChildAt(0).findViewById(R.id.llTemplateRow).performLongClick();
		idle();
		Dialog pay = ShadowDialog.getLatestDialog();
		assertEquals(150.0, Utils.getSumma((android.widget.EditText) pay.findViewById(R.id.etSumma)), 0.001);
		type(pay, R.id.etSumma, "200");
		click(pay, R.id.btnSend);
		// The text joins MOB, the card number 1234, the payee's phone and the typed amount, not
		// the saved 150.
		assertEquals("900: MOB 1234 9161234567 200", lastSms());

		// Delivers the sent report with RESULT_OK as its initial result code; the app's receiver
		// turns it into the toast.
		main.sendOrderedBroadcast(new Intent("SENT_SMS_ACTION"), null, null, null, Activity.RESULT_OK, null, null);
		idle();
		assertEquals("СМС отправлено", ShadowToast.getTextOfLatestToast());

		// The second template, payee code 1, needs a code word that the card was created without,
		// so sending is refused and lastSms keeps the earlier message.
		templates().getChildAt(1).findViewById(R.id.llTemplateRow).performLongClick();
		idle();
		click(ShadowDialog.getLatestDialog(), R.id.btnSend);
		assertEquals("a template needing a key the card lacks is refused",
				"900: MOB 1234 9161234567 200", lastSms());
		assertTrue(ShadowToast.showedToast("У карты не задано кодовое слово"));

		// Paying the ticked rows first asks for confirmation; with no row ticked, confirming only
		// shows a toast.
		clickMenu(main, "Оплатить отмеченные");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Нет отмеченных записей", ShadowToast.getTextOfLatestToast());

		check(0);
		clickMenu(main, "Оплатить отмеченные");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("900: MOB 1234 9161234567 150", lastSms());

		// Two entries, for the 200 and 150 payments, because the refused send left none. The first
		// row is the later 150 payment, so the cursor lists the newest first, and column 3 holds
		// the template name, a newline and the SMS text.
		Cursor log = ((ApplicationEx) main.getApplication()).getDBAdapter().tableLogSMS.getAllLogCursor();
		assertEquals(2, log.getCount());
		log.moveToFirst();
		assertEquals("Телефон\nMOB 1234 9161234567 150", log.getString(3));
		log.close();

		// Templates 3 to 16 bring the list to 16 rows; template n pays 100 + n to 9160000000 + n,
		// so template 16 pays 116 to 9160000016.
		for (int n = 3; n <= 16; n++)
			click(newTemplate("Шаблон " + n, 0, 0, String.valueOf(9160000000L + n), String.valueOf(100 + n)), R.id.btOkAddTemplate);
		ListView list = (ListView) main.findViewById(R.id.lvTemplatesList);
		// Position 15 is template 16; after scrolling, its child index is 15 minus the first
		// visible position, which check() would get wrong.
		list.setSelection(15);
		idle();
		assertTrue("the list is scrolled", list.getFirstVisiblePosition() > 0);
		((CheckBox) list.getChildAt(15 - list.getFirstVisiblePosition()).findViewById(R.id.cbTemplateCheck)).setChecked(true);
		clickMenu(main, "Оплатить отмеченные");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The SMS carries template 16's values, so the tick is tied to the template and not to the
		// child index.
		assertEquals("the ticked row of a scrolled list is paid", "900: MOB 1234 9160000016 116", lastSms());
	}
}
