/*
 * Drives the journal, group, report, CSV-export and SMS-log screens of MobileBank under
 * Robolectric, using the TestSupport helpers to start the main activity, add cards, open menus and
 * click dialog buttons. Before every test, cardsAndRows builds the shared state: two cards, and
 * four journal rows produced by feeding SMS texts through Banks.ParseIncommingSms. The rows are
 * about one minute, 10, 20 and 100 days old, and those ages decide what each filter and cut-off
 * keeps. Each test then acts on the UI and checks list counts, shown texts or the rows read back
 * from the database.
 */
package org.mitarex.avesha.mobilebank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mitarex.avesha.mobilebank.TestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The RealTabHost shadows are installed so that tabHost.setCurrentTab switches the tabs of the
 * layout's own TabHost.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.ShadowHost.class, RealTabHost.ShadowSpec.class})
public class JournalTest {
	// Both fields are set afresh in cardsAndRows. db is the application's own adapter, so rows
	// inserted through it are seen by the screens.
	private MobileBank main;
	private MbankDBAdapter db;

	// Formats the moment days × 86400000 ms before now in the dd.MM.yy HH:mm form carried by the
	// first card's texts. The L suffix makes the product a long, so 100 days (8,640,000,000 ms)
	// does not overflow int.
	private static String daysAgo(int days) {
		return new SimpleDateFormat("dd.MM.yy HH:mm").format(new Date(System.currentTimeMillis() - days * 86400000L));
	}

	/** Two cards with rows made by the app's own parsing: 10, 20 and 100 days old. */
	@Before
	public void cardsAndRows() {
		main = startMain();
		ApplicationEx app = (ApplicationEx) main.getApplication();
		db = app.getDBAdapter();
		// The card numbers 1234 and 5678 match the prefixes VISA1234 and Карта *5678 in the texts
		// parsed below.
		addCard(main, 0, "Зарплатная", "1234", "1000");
		addCard(main, 1, "Бета", "5678", "500");
		// These three texts give explicit dates 100, 20 and 10 days back. The 7 USD row keeps its
		// own currency, which the report test totals separately from RUR.
		app.getBanks().ParseIncommingSms(0, "VISA1234 Покупка 100 RUR; Кафе; Ост: 900 RUR; " + daysAgo(100), "900");
		app.getBanks().ParseIncommingSms(0, "VISA1234 Зачисление 50 RUR; Возврат; Ост: 950 RUR; " + daysAgo(20), "900");
		app.getBanks().ParseIncommingSms(0, "VISA1234 Покупка 7 USD; Магазин; Ост: 943 RUR; " + daysAgo(10), "900");
		// The second card's text carries only day and month, so the parser adds the current year.
		// Stamping it one minute ago makes it the newest of the four rows.
		String now = new SimpleDateFormat("dd.MM HH:mm").format(new Date(System.currentTimeMillis() - 60000));
		app.getBanks().ParseIncommingSms(1, "Карта *5678: покупка 20.50 RUR, ост. 480.50 RUR, " + now + ", АЗС", "7000");
		db.tableJurnal.getAllLogCursor(-1, 0, MobileBank.FilterDaysJurnalInterval.AllRows).close();
		// Tab 2 holds the journal list. idle() runs the posted UI work before any test reads the
		// list.
		main.tabHost.setCurrentTab(2);
		idle();
	}

	// A ListView has no child views until it is laid out, so getChildAt would return null without
	// this measure and layout pass. getCount does not need it.
	private ListView rows() {
		ListView list = (ListView) main.findViewById(R.id.lvJurnalList);
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return list;
	}

	private String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void journalFiltersBalancePanelEditAndDelete() {
		// The default interval is 60 days, so the 100-day-old row is hidden: 4 rows minus 1 gives
		// 3.
		assertEquals("За 60 дн.", text(main.findViewById(R.id.flJurnal), R.id.tvSetJurnalInterval));
		assertEquals(3, rows().getCount());
		// Child 0 is the newest row, the second card's purchase from one minute ago.
		View newest = rows().getChildAt(0);
		assertEquals("Покупка\nАЗС", text(newest, R.id.tvOperation));
		assertEquals("Бета", text(newest, R.id.tvCardCaption));
		assertEquals("20.50 RUR", text(newest, R.id.tvSumma));
		assertEquals(main.getResources().getColor(R.color.text_color_minusMoney),
				((TextView) newest.findViewById(R.id.tvSumma)).getCurrentTextColor());

		// One click moves the interval label to all rows, which brings back the 100-day row and
		// gives 4.
		main.findViewById(R.id.tvSetJurnalInterval).performClick();
		assertEquals("Все записи", text(main.findViewById(R.id.flJurnal), R.id.tvSetJurnalInterval));
		assertEquals(4, rows().getCount());

		// Choosing the first card keeps its three rows, aged 10, 20 and 100 days, because the
		// all-rows interval is still on.
		openContextMenu(main, main.findViewById(R.id.tvSelectCard), "Зарплатная");
		assertEquals("Зарплатная", text(main.findViewById(R.id.flJurnal), R.id.tvSelectCard));
		assertEquals(3, rows().getCount());
		// The balance panel shows 900.00 and 943.00. These are the balances in this card's oldest
		// text (100 days) and newest text (10 days).
		main.findViewById(R.id.btnShowRestInfo).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.llFilterRest).getVisibility());
		assertEquals("900.00 RUR", text(main.findViewById(R.id.llFilterRest), R.id.tvRRestBegin));
		assertEquals("943.00 RUR", text(main.findViewById(R.id.llFilterRest), R.id.tvRRestEnd));

		// The group is inserted before the edit. The saved row is then expected to carry group id
		// 1, the id that this first group receives.
		db.tableGroups.insertItem(new GroupItem("Еда"));
		// Row 0 is now the 7 USD purchase. The type spinner opens at position 2, the same value
		// ParsingRulesTest expects for a purchase.
		clickContextMenu(main, rows(), 0, "Изменить");
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertEquals(2, ((Spinner) dlg.findViewById(R.id.spinTypeOper)).getSelectedItemPosition());
		((Spinner) dlg.findViewById(R.id.spinTypeOper)).setSelection(0);
		type(dlg, R.id.etCaption, "Обед");
		type(dlg, R.id.etMesto, "Столовая");
		click(dlg, R.id.btnOk);
		// The row is read back from the list's cursor, so the check covers what was written to the
		// database, not just the dialog fields.
		JurnalItem edited = new JurnalItem(main, (Cursor) rows().getItemAtPosition(0));
		assertEquals("Обед", edited.getOperation());
		assertEquals("Столовая", edited.getMesto());
		assertEquals(0, edited.getType());
		assertEquals(1, edited.getIdGroup());

		// Only the positive button of the confirmation deletes the row, leaving 2.
		clickContextMenu(main, rows(), 0, "Удалить");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(2, rows().getCount());

		// The remaining rows are 20 and 100 days old. A cut-off 50 days back removes only the
		// 100-day row, leaving 1.
		clickMenu(main, "Удалить старые");
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar cut = Calendar.getInstance();
		cut.add(Calendar.DAY_OF_YEAR, -50);
		picker.updateDate(cut.get(Calendar.YEAR), cut.get(Calendar.MONTH), cut.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("rows before the picked date are gone", 1, rows().getCount());
	}

	@Test
	public void groupsAddRenameDelete() {
		clickMenu(main, "Группы");
		// Robolectric only records the started intent, so the group screen is built by hand from
		// that intent.
		Intent intent = shadowOf(main).getNextStartedActivity();
		GroupListActivity groups = Robolectric.buildActivity(GroupListActivity.class, intent).setup().get();
		clickMenu(groups, "Добавить");
		Dialog dlg = ShadowDialog.getLatestDialog();
		// OK with an empty caption shows a toast and adds nothing. The dialog stays open for the
		// second try.
		click(dlg, R.id.btnOk);
		assertEquals("Не указано название группы", ShadowToast.getTextOfLatestToast());
		type(dlg, R.id.etCaption, "Еда");
		click(dlg, R.id.btnOk);
		ListView list = groups.getListView();
		assertEquals(1, list.getCount());

		clickContextMenu(groups, list, 0, "Изменить");
		dlg = ShadowDialog.getLatestDialog();
		type(dlg, R.id.etCaption, "Продукты");
		click(dlg, R.id.btnOk);
		// GroupItem reads the caption from the cursor row under position 0.
		assertEquals("Продукты", new GroupItem((Cursor) list.getItemAtPosition(0)).getCaption());

		clickContextMenu(groups, list, 0, "Удалить");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, list.getCount());
	}

	@Test
	public void reportTotalsPerTypeAndCurrency() {
		main.tabHost.setCurrentTab(0);
		// The reports menu is reached from tab 0.
		clickMenu(main, "Отчёты");
		ReportJurnalOperActivity report = Robolectric.buildActivity(ReportJurnalOperActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		ExpandableListView list = (ExpandableListView) report.findViewById(R.id.elvReport);
		// The report list is filled only when the update label is clicked.
		report.findViewById(R.id.tvUpdate).performClick();
		ExpandableListAdapter a = list.getExpandableListAdapter();
		// Flattens the tree into "group: child child;" text so the whole report is compared in one
		// assertion. Sums are kept per currency, and the 100-day-old 100 RUR purchase is not in
		// them.
		StringBuilder sb = new StringBuilder();
		for (int g = 0; g < a.getGroupCount(); g++) {
			sb.append(((TextView) a.getGroupView(g, true, null, list)).getText()).append(":");
			for (int c = 0; c < a.getChildrenCount(g); c++)
				sb.append(" ").append(((TextView) a.getChildView(g, c, false, null, list)).getText());
			sb.append(";");
		}
		assertEquals("Приход: 50.00 RUR;Расход: 20.50 RUR 7.00 USD;", sb.toString());

		// The second card has a single row, so only one group remains after the update.
		openContextMenu(report, report.findViewById(R.id.tvSelectCard), "Бета");
		report.findViewById(R.id.tvUpdate).performClick();
		assertEquals(1, list.getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void exportWritesTheJournalAndTheLogToTheCardFolder() throws Exception {
		File folder = new File(MobileBank.Constants.PATH_TO_CARD);
		// The files are deleted before the folder because File.delete removes only an empty
		// directory. This way the test proves the export creates the folder and both files.
		new File(folder, "jurnal.csv").delete();
		new File(folder, "log.csv").delete();
		folder.delete();
		main.tabHost.setCurrentTab(0);
		clickMenu(main, "Экспорт в CSV");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The loop waits at most 200 × 25 ms = 5 s. It keeps sleeping and idling while the latest
		// dialog is a showing dialog of another class, so the export work can finish and post its
		// result.
		File jurnal = new File(folder, "jurnal.csv");
		for (int i = 0; i < 200 && !ShadowDialog.getLatestDialog().getClass().equals(AlertDialog.class)
				&& ShadowDialog.getLatestDialog().isShowing(); i++) {
			Thread.sleep(25);
			idle();
		}
		String csv = new String(Files.readAllBytes(jurnal.toPath()), StandardCharsets.UTF_8);
		// The first character before the header is skipped. Splitting on CRLF gives the header
		// plus four rows, 5 lines in all.
		String[] lines = csv.substring(1).split("\r\n");
		assertEquals("Дата;Карта;Операция;Вид;Сумма;Валюта;Место;Категория;Остаток;Валюта остатка", lines[0]);
		assertEquals(5, lines.length);
		// The newest row comes first. It has a four-digit year, quoted sums with a decimal comma,
		// and an empty category field.
		assertTrue(lines[1], lines[1].matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d;Бета;Покупка;Расход;\"20,5\";RUR;АЗС;;\"480,5\";RUR"));
		String log = new String(Files.readAllBytes(new File(folder, "log.csv").toPath()), StandardCharsets.UTF_8);
		assertTrue(log.contains(";Входящее;\"Карта *5678: покупка 20.50 RUR, ост. 480.50 RUR, "));
	}

	@Test
	public void smsLogShowsDeletesOneAndDeletesOld() {
		// One outgoing entry is added now. Together with the four incoming texts that makes 5 log
		// rows, with this one shown first.
		db.tableLogSMS.insertOutgoingLog(System.currentTimeMillis(), "Телефон", "MOB 1234 9161234567 150");
		main.tabHost.setCurrentTab(3);
		clickMenu(main, "Обновить");
		ListView log = (ListView) main.findViewById(R.id.lvLogSmsList);
		log.measure(0, 0);
		log.layout(0, 0, 480, 800);
		assertEquals(5, log.getCount());
		assertEquals("Телефон\nMOB 1234 9161234567 150", text(log.getChildAt(0), R.id.tvTextSms));
		// A long press asks whether to delete the row, and the positive button removes it, leaving
		// 4.
		assertTrue(longPress(log, 0));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(4, log.getCount());

		clickMenu(main, "Удалить старые");
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Every remaining entry was logged before tomorrow, so a cut-off at tomorrow empties the
		// log.
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_YEAR, 1);
		picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, log.getCount());
	}
}
