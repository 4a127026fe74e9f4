/*
 * Checks per-card bank operations started from the card list's context menu. The operations screen
 * lists the bank's operations; a tap opens that bank's help page and a long press runs the
 * operation, whose dialog fills an SMS that goes to the card's service number. With the SMS
 * journal on, every sent message is also logged. A bank without operations only shows a toast.
 */
package org.mitarex.avesha.mobilebank;

import static org.junit.Assert.assertEquals;
import static org.mitarex.avesha.mobilebank.TestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.ShadowHost.class, RealTabHost.ShadowSpec.class})
public class CardOperationsTest {

	// Formats the last SMS sent through the shadow SmsManager as "number: text", so one assertion
	// covers both address and body.
	private String lastSms() {
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		return sms.getDestinationAddress() + ": " + sms.getText();
	}

	@Test
	public void operationsSendTheirSmsToTheServiceNumber() {
		MobileBank main = startMain();
		// The SMS journal is switched on so each sent operation is logged, which the check at 381
		// relies on.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("useSmsJurnal", true).commit();
		addCard(main, 0, "Зарплатная", "1234", "0");
		ListView cards = (ListView) main.findViewById(R.id.lvCards);
		clickContextMenu(main, cards, 0, "Операции по карте");
		Intent started = shadowOf(main).getNextStartedActivity();
		CardOperationListActivity ops = Robolectric.buildActivity(CardOperationListActivity.class, started).setup().get();
		ListView list = ops.getListView();
		// Bank 0 offers three operations: balance, block and limit change.
		assertEquals(3, list.getCount());

		shadowOf(list).performItemClick(0);
		Intent info = shadowOf(ops).getNextStartedActivity();
		assertEquals(ViewInfo.class.getName(), info.getComponent().getClassName());
		assertEquals("file:///android_asset/html/card_operations.html", info.getStringExtra("info"));
		Robolectric.buildActivity(ViewInfo.class, info).setup();

		longPress(list, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("900: VISA1234 BALANS", lastSms());

		longPress(list, 1);
		AlertDialog block = (AlertDialog) ShadowDialog.getLatestDialog();
		((RadioGroup) block.findViewById(R.id.rgIdCardBlock)).check(R.id.rbtnVBankomate);
		block.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("900: BLOCK 1234 2", lastSms());

		longPress(list, 2);
		AlertDialog value = (AlertDialog) ShadowDialog.getLatestDialog();
		// The limit dialog opens with 5000 filled in; the edited value 7000 is what gets sent.
		assertEquals("5000", ((EditText) value.findViewById(R.id.etInputValue)).getText().toString());
		((EditText) value.findViewById(R.id.etInputValue)).setText("7000");
		value.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("900: LIMIT 1234 7000", lastSms());

		android.database.Cursor log = ((ApplicationEx) ops.getApplication()).getDBAdapter().tableLogSMS.getAllLogCursor();
		assertEquals(3, log.getCount());
		log.moveToFirst();
		// The newest log row comes first, and column 3 holds the operation title and the sent text
		// joined by a newline.
		assertEquals("Смена лимита\nLIMIT 1234 7000", log.getString(3));
		log.close();
	}

	@Test
	public void bankWithoutOperationsGivesAToast() {
		MobileBank main = startMain();
		addCard(main, 1, "Бета", "5678", "0");
		clickContextMenu(main, (ListView) main.findViewById(R.id.lvCards), 0, "Операции по карте");
		assertEquals("У банка нет операций по карте", ShadowToast.getTextOfLatestToast());
	}
}
