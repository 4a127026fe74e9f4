/*
 * Robolectric end-to-end checks of app-wide behaviour: the password screen that guards startup,
 * the settings screen and the preference values the main screen reads, home-screen widget setup
 * and redraw after a balance change, and crash traces written by the default uncaught-exception
 * handler being offered by mail on the next start. Each test drives real activities, dialogs and
 * services through their shadows, using helpers such as startMain, addCard, clickMenu and idle
 * from TestSupport.
 */
package org.mitarex.avesha.mobilebank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mitarex.avesha.mobilebank.TestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.ShadowHost.class, RealTabHost.ShadowSpec.class})
public class AppTest {

	// Stores the password "Secret" but later enters "SECRET", so the accepted attempt also shows
	// that letter case is not compared.
	@Test
	public void passwordLock() {
		Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(ctx).edit()
				.putBoolean("useRassword", true).putString("password", "Secret").commit();
		// With the lock enabled, starting the main activity must first launch LogoActivity for a
		// result.
		MobileBank main = Robolectric.buildActivity(MobileBank.class).setup().get();
		Intent logoIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(LogoActivity.class.getName(), logoIntent.getComponent().getClassName());

		LogoActivity logo = Robolectric.buildActivity(LogoActivity.class, logoIntent).setup().get();
		EditText password = (EditText) logo.findViewById(R.id.etPassword);
		password.setText("wrong");
		// A wrong password keeps the screen open, starts an animation on the field and vibrates
		// for 200 ms.
		password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertFalse(logo.isFinishing());
		assertNotNull(password.getAnimation());
		assertEquals(200, shadowOf((Vibrator) logo.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		password.setText("SECRET");
		password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertTrue(logo.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(logo).getResultCode());
		// RESULT_OK lets the main screen stay open, while RESULT_CANCELED at 210 finishes it.
		shadowOf(main).receiveResult(logoIntent, Activity.RESULT_OK, null);
		assertFalse(main.isFinishing());

		shadowOf(main).receiveResult(logoIntent, Activity.RESULT_CANCELED, null);
		assertTrue("leaving the password screen closes the app", main.isFinishing());
	}

	@Test
	public void settingsHoldEveryKeyAndTheCodeSeesAChange() {
		// Tab 3 is the tab whose options menu holds the settings item.
		MobileBank main = startMain();
		main.tabHost.setCurrentTab(3);
		clickMenu(main, "Настройки");
		Intent intent = shadowOf(main).getNextStartedActivity();
		ActivityController<EditPreferences> controller = Robolectric.buildActivity(EditPreferences.class, intent).setup();
		EditPreferences settings = controller.get();
		String[] keys = {"useRassword", "password", "useSmsJurnal", "autoCheckReadSms", "useAnyServiseNumberBank",
				"defFilterJurnalDays", "defSummaInterval", "checkMaxMinSumma", "poiNearest",
				"ringtonePlusMoney", "ringtoneMinusMoney", "debugApp"};
		// Every listed key must exist on the screen, and the journal interval defaults to "60"
		// before anything is changed.
		for (String key : keys)
			assertNotNull(key, settings.findPreference(key));
		assertEquals("60", PreferenceManager.getDefaultSharedPreferences(main).getString("defFilterJurnalDays", null));

		Preference days = settings.findPreference("defFilterJurnalDays");
		((android.preference.EditTextPreference) days).setText("30");
		// Tearing down the settings activity and building a fresh main activity checks that the
		// new value "30" is read on start and shown as the journal interval label.
		controller.pause().stop().destroy();
		shadowOf(main).getNextStartedActivity();
		main = Robolectric.buildActivity(MobileBank.class).setup().get();
		assertEquals("За 30 дн.", ((TextView) main.findViewById(R.id.tvSetJurnalInterval)).getText().toString());
	}

	@Test
	public void widgetConfiguredAndRedrawnOnBalanceChange() {
		MobileBank main = startMain();
		addCard(main, 0, "Зарплатная", "1234", "1000");
		ApplicationEx app = (ApplicationEx) main.getApplication();
		// Gives the card a 900 RUR balance and a last operation, so the configure screen has
		// values to preview.
		app.getBanks().ParseIncommingSms(0, "VISA1234 Покупка 100 RUR; Кафе; Ост: 900 RUR", "900");
		AppWidgetManager manager = AppWidgetManager.getInstance(main);
		int widgetId = shadowOf(manager).createWidget(MbWidget.class, R.layout.widget1);
		// Clears earlier service starts, so runWidgetService later picks up only the update
		// service started for this widget.
		shadowOf(app).clearStartedServices();

		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		MbWidgetConfigure config = Robolectric.buildActivity(MbWidgetConfigure.class, configure).setup().get();
		// On the first of four widget views, Prev is disabled; two Next clicks reach view 3, which
		// shows the balance, and one more reaches view 4 and disables Next.
		assertEquals("Зарплатная", ((TextView) config.findViewById(R.id.tvSelectCard)).getText().toString());
		assertFalse(config.findViewById(R.id.btnPrev).isEnabled());
		assertTrue(((TextView) config.findViewById(R.id.tvLastOper1)).getText().toString().endsWith("Покупка (Кафе)"));
		config.findViewById(R.id.btnNext).performClick();
		config.findViewById(R.id.btnNext).performClick();
		assertEquals(View.VISIBLE, config.findViewById(R.id.llMbWidget3).getVisibility());
		assertEquals(View.GONE, config.findViewById(R.id.llMbWidget1).getVisibility());
		assertEquals("Вид 3 из 4", ((TextView) config.findViewById(R.id.tvCountWidgetCaption)).getText().toString());
		assertTrue(((TextView) config.findViewById(R.id.tvBalans3)).getText().toString().startsWith("900.00"));
		config.findViewById(R.id.btnNext).performClick();
		assertFalse(config.findViewById(R.id.btnNext).isEnabled());
		config.findViewById(R.id.btnPrev).performClick();
		// Steps back to view 3 and confirms it, which must set RESULT_OK and start the widget
		// update service.
		config.findViewById(R.id.btnSelectWidget).performClick();
		idle();
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());

		runWidgetService(app);
		View widget = shadowOf(manager).getViewFor(widgetId);
		assertEquals("Зарплатная", ((TextView) widget.findViewById(R.id.tvCardCaption)).getText().toString());
		assertTrue(((TextView) widget.findViewById(R.id.tvBalans)).getText().toString().startsWith("900.00 RUR"));

		// A balance-only SMS that changes the balance to 750 must start the update service again
		// and redraw the widget.
		app.getBanks().ParseIncommingSms(0, "VISA1234 Баланс: 750 RUR", "900");
		idle();
		runWidgetService(app);
		widget = shadowOf(manager).getViewFor(widgetId);
		assertTrue(((TextView) widget.findViewById(R.id.tvBalans)).getText().toString().startsWith("750.00 RUR"));
	}

	// Asserts that the next started service is the widget update service, then creates it and
	// delivers one start command so it redraws the widgets.
	private void runWidgetService(ApplicationEx app) {
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(MbWidget.UpdateWidjetService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(MbWidget.UpdateWidjetService.class, service).create().startCommand(0, 1);
		idle();
	}

	@Test
	public void crashTracesAreOfferedOnTheNextStart() {
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		try {
			// The handler may pass the exception on to another handler that throws, so the
			// Throwable is swallowed and only the written trace files are checked.
			handler.uncaughtException(Thread.currentThread(), new IllegalStateException("сбой"));
		} catch (Throwable delegated) {
		}
		File[] traces = new File(MobileBank.Constants.PATH_TO_CARD).listFiles((d, n) -> n.endsWith(".stacktrace"));
		assertTrue(traces.length > 0);

		// The next start must show a dialog listing the trace files; its positive button sends
		// them as one zip through ACTION_SEND.
		Robolectric.buildActivity(MobileBank.class).setup();
		AlertDialog offer = null;
		for (android.app.Dialog d : ShadowDialog.getShownDialogs())
			if (d.findViewById(R.id.tvTraceFiles) != null)
				offer = (AlertDialog) d;
		assertTrue(((TextView) offer.findViewById(R.id.tvTraceFiles)).getText().toString().contains(".stacktrace"));
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent mail = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(".zip"));
		// After sending, no .stacktrace file is left in the card folder.
		assertEquals(0, new File(MobileBank.Constants.PATH_TO_CARD).listFiles((d, n) -> n.endsWith(".stacktrace")).length);
	}
}
