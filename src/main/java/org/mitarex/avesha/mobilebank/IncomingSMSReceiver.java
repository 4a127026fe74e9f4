/*
 * Handles incoming SMS broadcasts. It joins the message parts and checks the sender against the
 * bank service numbers from SmsNumbersManager. For a match, it hands the full text to the
 * application's bank parser on a new thread. When the "autoCheckReadSms" preference is on (default
 * true), each part also schedules a delayed update that marks matching unread inbox messages as
 * read.
 */
package org.mitarex.avesha.mobilebank;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.gsm.SmsMessage;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class IncomingSMSReceiver extends BroadcastReceiver {
	public final static String SMS_RECEIVER = "android.provider.Telephony.SMS_RECEIVED";
	
	private final static Uri SMS_INBOX = Uri.parse("content://sms/inbox");

	private ApplicationEx app;
	private Context ctx;
	/**
	 * One Timer per receiver instance; scheduled tasks run on its thread.
	 */
	private Timer timer = new Timer();
	/**
	 * The mark-as-read update runs DELAY_SECOND * 1000 = 2000 ms after it is scheduled.
	 */
	private int DELAY_SECOND = 2;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		this.ctx = context;
		app = (ApplicationEx)context.getApplicationContext();
		
		if(intent.getAction().equals(SMS_RECEIVER)) {
			SmsNumbersManager.ServNumbersBanksList servNumbersBanks = (new SmsNumbersManager(context)).getServNumbers();
			
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			boolean autoCheckReadSms = pref.getBoolean("autoCheckReadSms", true);
			
			Bundle bundle = intent.getExtras();
            
			if (bundle != null) {
				try {
					// Each pdu is one part of the message; only the first part's sender address is
					// checked below.
					Object[] pdus = (Object[])bundle.get("pdus");
					SmsMessage[] messages = new SmsMessage[pdus.length];
					for (int i=0; i<pdus.length; i++)
						messages[i] = SmsMessage.createFromPdu((byte[])pdus[i]);

	            	if (messages.length > 0) {
	            		String fromNumber = messages[0].getOriginatingAddress();
						int idBank = servNumbersBanks.getIdBankOfIncommingNumber(fromNumber);

						// Messages from other senders are neither parsed nor marked as read.
						if (idBank != SmsNumbersManager.ServNumbersBanksList.NO_SERVICE_NUMBER) {
							final StringBuilder sb = new StringBuilder();
							for (SmsMessage message : messages) {
								sb.append(message.getMessageBody());
								if (autoCheckReadSms)
									markSmsAsReaded(message);
							}
							final String msg = sb.toString();
							
							ParseIncommingSms(idBank, msg, fromNumber);
						}
	            	}
				}
				catch(Throwable t) {
					// Any failure, such as a missing "pdus" extra or a bad PDU, is printed and
					// swallowed so onReceive still returns normally.
					t.printStackTrace();
	            }
			}
        }
	}

	/**
	 * Parsing runs on a new thread, and onReceive returns right after starting it.
	 */
	private void ParseIncommingSms(final int idBank, final String msg, final String fromNumber) {
		try {
			new Thread( new Runnable() {
					public void run() {
						app.getBanks().ParseIncommingSms(idBank, msg, fromNumber);
					}
				}
			).start();
		} catch(Throwable t) {
			t.printStackTrace();
		}

	}
	
	private void markSmsAsReaded(SmsMessage message) {
		final String address = message.getOriginatingAddress();
		Calendar calendar = Calendar.getInstance();
		// Limits the update to unread inbox messages from this address dated within the last 3
		// minutes: at time T the filter is date > T − 180000 ms.
		calendar.add(Calendar.MINUTE, -3);
		final String timeStamp = String.valueOf(calendar.getTimeInMillis());
		TimerTask task = new TimerTask() {
			public void run() {
				new Thread(new Runnable() {
					public void run() {
						ContentValues values = new ContentValues();
						values.put("read", 1);
						ctx.getContentResolver().update(SMS_INBOX, values, "read = 0 and address=? and date > ?", new String[] { address, timeStamp });
					}
				}).start();
			}
		};
		
		// With several parts, each part schedules its own identical update.
		timer.schedule(task, DELAY_SECOND*1000);
	}
}
