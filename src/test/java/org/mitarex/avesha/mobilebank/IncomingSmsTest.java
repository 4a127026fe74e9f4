/*
 * Checks bank SMS handling end to end: messages delivered as SMS_RECEIVED broadcasts, and older
 * ones loaded from a fake inbox provider. A message from one of the bank's numbers updates the
 * card balance and the journal, is logged, is marked read in the inbox and plays the money sound;
 * a reply code raises a notification that sends the code back. Processing finishes off the main
 * thread, so results are polled with waitFor. Inbox rows are static and shared by every test that
 * registers the provider.
 */
package org.mitarex.avesha.mobilebank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mitarex.avesha.mobilebank.TestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.ShadowHost.class, RealTabHost.ShadowSpec.class})
public class IncomingSmsTest {

	/** The host's SMS store (content://sms/inbox) with the messages a phone already holds. */
	public static class Inbox extends ContentProvider {
		/**
		 * Static, so rows filled by a test are returned by the instance Robolectric creates when
		 * the provider is registered.
		 */
		static final List<String[]> rows = new ArrayList<String[]>();
		static final List<ContentValues> updates = new ArrayList<ContentValues>();
		public boolean onCreate() { return true; }
		/**
		 * Ignores selection and order and returns every row under the projection passed in, so
		 * each row must list its values in that column order.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(projection);
			for (String[] row : rows)
				c.addRow(row);
			return c;
		}
		/**
		 * Records each update, such as marking a message read, and reports one changed row.
		 */
		public int update(Uri uri, ContentValues values, String s, String[] a) {
			updates.add(values);
			return 1;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
	}

	/** A GSM SMS-DELIVER PDU from this number, text in UCS-2. */
	static byte[] pdu(String from, String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0);
		out.write(0x04);
		out.write(from.length());
		out.write(0x81);
		// Phone digits are written two per byte with the nibbles swapped, padded with F when odd:
		// "900" becomes "900F" and is written as 0x09, 0xF0.
		String digits = from.length() % 2 == 0 ? from : from + "F";
		for (int i = 0; i < digits.length(); i += 2)
			out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		out.write(0);
		out.write(0x08);
		byte[] scts = {0x62, 0x30, 0x50, 0x41, 0x02, 0x00, 0x00};
		out.write(scts, 0, scts.length);
		// UTF-16BE uses two bytes per character, and the byte length is written as a single length
		// byte, so a part must stay short enough to fit.
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		out.write(body.length);
		out.write(body, 0, body.length);
		return out.toByteArray();
	}

	// Sends every part as its own PDU from one number in a single broadcast, which the receiver
	// reads as one message.
	static void deliver(Context ctx, String from, String... parts) {
		Object[] pdus = new Object[parts.length];
		for (int i = 0; i < parts.length; i++)
			pdus[i] = pdu(from, parts[i]);
		ctx.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", pdus));
		idle();
	}

	// Polls up to 200 times with 25 ms pauses, about 5 seconds, running the main looper each time,
	// then fails if the condition still does not hold.
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
			idle();
		}
		assertTrue(condition.getAsBoolean());
		idle();
	}

	private MbankDBAdapter db;

	private int count(Cursor c) {
		int n = c.getCount();
		c.close();
		return n;
	}

	private double balance(int row) {
		Cursor c = db.tableCards.getAllRowsCursor();
		c.moveToPosition(row);
		// Column 8 of the cards table holds the balance.
		double b = c.getDouble(8);
		c.close();
		return b;
	}

	private Cursor journal() {
		// Journal rows of every card over all days.
		return db.tableJurnal.getAllLogCursor(-1, 0, MobileBank.FilterDaysJurnalInterval.AllRows);
	}

	@Test
	public void bankSmsUpdatesBalanceAndJournal() throws Exception {
		MobileBank main = startMain();
		db = ((ApplicationEx) main.getApplication()).getDBAdapter();
		// Registered so the receiver has an inbox in which to mark the message read.
		ShadowContentResolver.registerProviderInternal("sms", Robolectric.setupContentProvider(Inbox.class));
		PreferenceManager.getDefaultSharedPreferences(main).edit()
				.putString("ringtoneMinusMoney", "content://settings/system/notification_sound").commit();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(55.75);
		here.setLongitude(37.62);
		LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).simulateLocation(here);
		addCard(main, 0, "Зарплатная", "1234", "1000");
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Media info is given for every source, so the shadow player can prepare and play the
		// sound for a spending operation.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

		// 901 is not one of the bank's numbers, so nothing is logged.
		deliver(main, "901", "VISA1234 Покупка 5 RUR; Чужой");
		assertEquals(0, count(db.tableLogSMS.getAllLogCursor()));

		// Split over two parts; "120,50" with a comma becomes 120.5, the place comes from the
		// text, the latitude from the simulated GPS fix, and the date from "05.03.26 14:20".
		deliver(main, "900", "VISA1234 Покупка 120,50 RUR; Магазин Ромашка; ", "Ост: 879,50 RUR; 05.03.26 14:20");
		waitFor(() -> count(journal()) == 1);
		Cursor c = journal();
		c.moveToFirst();
		assertEquals(2, c.getInt(MbankDBAdapter.TABLE_JURNAL.TYPE_COLUMN));
		assertEquals("Покупка", c.getString(MbankDBAdapter.TABLE_JURNAL.OPERATION_COLUMN));
		assertEquals(120.5, c.getDouble(MbankDBAdapter.TABLE_JURNAL.SUMMA_COLUMN), 0.001);
		assertEquals("Магазин Ромашка", c.getString(MbankDBAdapter.TABLE_JURNAL.MESTO_COLUMN));
		assertEquals(55.75, c.getDouble(MbankDBAdapter.TABLE_JURNAL.MESTO_LAT_COLUMN), 0.001);
		Calendar dt = Calendar.getInstance();
		dt.setTimeInMillis(c.getLong(MbankDBAdapter.TABLE_JURNAL.DT_COLUMN));
		assertEquals(2026, dt.get(Calendar.YEAR));
		assertEquals(14, dt.get(Calendar.HOUR_OF_DAY));
		c.close();
		assertEquals(879.5, balance(0), 0.001);
		assertEquals(1, count(db.tableLogSMS.getAllLogCursor()));
		waitFor(() -> Inbox.updates.size() > 0);
		assertEquals(1, (int) Inbox.updates.get(0).getAsInteger("read"));
		waitFor(() -> players.size() == 1 && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);

		deliver(main, "900", "VISA1234 Зачисление 1 000 RUR; Зарплата");
		waitFor(() -> count(journal()) == 2);
		// The credit has no balance in its text, so the new balance is the card's 879.5 plus 1000
		// = 1879.5.
		assertEquals("balance computed from the card's", 1879.5, balance(0), 0.001);

		deliver(main, "900", "VISA1234 Покупка 100 RUR; Кафе; Ост: 1 700 RUR");
		// The purchase of 100 leaves 1779.5 by calculation, but the SMS states 1700, so a second
		// journal row corrects the balance by 79.5.
		waitFor(() -> count(journal()) == 4);
		c = journal();
		c.moveToFirst();
		assertEquals("Корректировка остатка", c.getString(MbankDBAdapter.TABLE_JURNAL.OPERATION_COLUMN));
		assertEquals(79.5, c.getDouble(MbankDBAdapter.TABLE_JURNAL.SUMMA_COLUMN), 0.001);
		c.close();

		// A balance-only message sets the balance to 2000 and stores the card's id as the last
		// updated card.
		deliver(main, "900", "VISA1234 Баланс: 2 000,00 RUR");
		waitFor(() -> balance(0) == 2000);
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(main).getInt("LAST_UPDATE_IDCARD", -1));

		// Text the parser does not recognise is still logged (5 rows), but the journal stays at 4.
		deliver(main, "900", "Добро пожаловать");
		waitFor(() -> count(db.tableLogSMS.getAllLogCursor()) == 5);
		assertEquals(4, count(journal()));
	}

	@Test
	public void replyCodeRaisesANotificationThatSendsTheCode() throws Exception {
		MobileBank main = startMain();
		db = ((ApplicationEx) main.getApplication()).getDBAdapter();
		addCard(main, 0, "Зарплатная", "1234", "0");
		deliver(main, "900", "Код подтверждения: 4821. Никому не сообщайте");
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(nm).size() == 1);
		Notification note = shadowOf(nm).getAllNotifications().get(0);
		Intent open = shadowOf(note.contentIntent).getSavedIntent();
		ReplySendSms reply = Robolectric.buildActivity(ReplySendSms.class, open).setup().get();
		// Opening the reply screen cancels the notification and shows the code in bold.
		assertEquals(0, shadowOf(nm).size());
		String page = shadowOf((android.webkit.WebView) reply.findViewById(R.id.wvReplyInfo)).getLastLoadDataWithBaseURL().data;
		assertTrue(page, page.contains("<b>4821</b>"));
		reply.findViewById(R.id.btnSendReply).performClick();
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("900", sms.getDestinationAddress());
		assertEquals("4821", sms.getText());
		assertTrue(reply.isFinishing());
		Cursor log = db.tableLogSMS.getAllLogCursor();
		log.moveToFirst();
		assertEquals("Ответ банку\n4821", log.getString(3));
		log.close();
	}

	@Test
	public void loadSmsFromTheInbox() throws Exception {
		MobileBank main = startMain();
		db = ((ApplicationEx) main.getApplication()).getDBAdapter();
		Inbox.rows.clear();
		// Rows are added before the provider is registered, so the load sees all five.
		Inbox.rows.add(new String[] {"900", "VISA1234 Покупка 100 RUR; Кафе; Ост: 900 RUR; 01.02.26 10:00"});
		Inbox.rows.add(new String[] {"900", "VISA1234 Баланс: 5 RUR"});
		Inbox.rows.add(new String[] {"900", "Код подтверждения: 1111"});
		Inbox.rows.add(new String[] {"9000", "VISA1234 Зачисление 50 RUR; Возврат; Ост: 950 RUR"});
		Inbox.rows.add(new String[] {"123", "VISA1234 Покупка 1 RUR; Чужое"});
		ShadowContentResolver.registerProviderInternal("sms", Robolectric.setupContentProvider(Inbox.class));
		addCard(main, 0, "Зарплатная", "1234", "1000");
		// Tab 2 is the tab whose options menu holds the load command.
		main.tabHost.setCurrentTab(2);
		clickMenu(main, "Загрузить СМС");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		// With default settings only the purchase from 900 is taken: the balance-only text, the
		// code and the messages from 9000 and 123 add no journal row, and no notification is
		// raised.
		assertEquals(1, count(journal()));
		assertEquals("balance-only texts are skipped", 900, balance(0), 0.001);
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(nm).size());

		// With this setting, messages from the bank's other service numbers, such as 9000, are
		// also read, and the journal then holds 3 rows.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("useAnyServiseNumberBank", true).commit();
		clickMenu(main, "Загрузить СМС");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("all of the bank's numbers", 3, count(journal()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
