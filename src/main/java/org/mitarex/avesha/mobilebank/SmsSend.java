/*
 * Sends an SMS through the telephony SmsManager and reports the send outcome as a Toast. The
 * constructor builds broadcast PendingIntents for the sent and delivered actions, registers one
 * receiver for each on the given context, and loads the error texts the receivers later show.
 * sendSmsOnNumber hands both PendingIntents to the system, which broadcasts them back to these
 * receivers once the message is sent or delivered. unregisterReceiverSms removes both
 * registrations; a second call would unregister receivers that are no longer registered, which
 * Android rejects with an IllegalArgumentException.
 */
package org.mitarex.avesha.mobilebank;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.telephony.gsm.SmsManager;
import android.widget.Toast;

public class SmsSend {
	private String SENT_SMS_ACTION     = "SENT_SMS_ACTION";
	private String DELIVERED_SMS_ACTION = "DELIVERED_SMS_ACTION";

	Context context;
	SmsManager smsManager;
	PendingIntent sendPi, deliveryPi;
	sendSmsBroadcastReceiver sendSmsReceiver;
	deliverySmsBroadcastReceiver deliverySmsReceiver;
	String strNotel, strNoSms, strUnknown;

	public SmsSend(Context context) {
		this.context = context;

		smsManager = SmsManager.getDefault();

		Intent sendIntent = new Intent(SENT_SMS_ACTION);
		// The two PendingIntents share request code 0 and flags 0 but carry different actions, so
		// the system keeps them as separate intents.
		sendPi = PendingIntent.getBroadcast(context, 0, sendIntent,0);
		
		Intent deliveryIntent = new Intent(DELIVERED_SMS_ACTION);
		deliveryPi = PendingIntent.getBroadcast(context, 0, deliveryIntent,0);

		sendSmsReceiver = new sendSmsBroadcastReceiver();
		deliverySmsReceiver = new deliverySmsBroadcastReceiver();

		// The receivers stay registered from construction until unregisterReceiverSms, so they can
		// catch results of every message sent meanwhile.
		context.registerReceiver(sendSmsReceiver, new IntentFilter(SENT_SMS_ACTION));
		context.registerReceiver(deliverySmsReceiver, new IntentFilter(DELIVERED_SMS_ACTION));

		// The texts are resolved once here because the sent receiver reads these fields when each
		// result arrives.
		Resources res = context.getResources();
		strNotel   = res.getString(R.string.msg_err_sendSms_notel);
		strNoSms   = res.getString(R.string.msg_err_sendSms_noSms);
		strUnknown = res.getString(R.string.msg_err_sendSms_unknown);
	}
	/**
	 * Освобождает регистрацию бродкаст приемнинков
	 */
	public void unregisterReceiverSms(){
		context.unregisterReceiver(sendSmsReceiver);
		context.unregisterReceiver(deliverySmsReceiver);
	}
	public void sendSmsOnNumber(String servNumber, String smsText) {
		try{		
			// A failure here is printed and shown with the unknown-error Toast.
			smsManager.sendTextMessage(servNumber, null, smsText, sendPi, deliveryPi);
		}catch (Throwable e) {
			e.printStackTrace();
			Toast.makeText(context, strUnknown, Toast.LENGTH_LONG).show();
		}
	}

	private class sendSmsBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The result code is the one the system set on the sent broadcast: RESULT_OK on
			// success, otherwise an SmsManager error code.
			int result = getResultCode();
			if (result == Activity.RESULT_OK){
				Toast.makeText(context, R.string.msg_err_sendSms_successfull, Toast.LENGTH_LONG).show();
			} else {
				// Only radio-off and null-PDU get specific texts; any other error code, such as a
				// generic failure or no service, falls back to the unknown-error text.
				String strErr = strUnknown;
				if (result == SmsManager.RESULT_ERROR_RADIO_OFF){
					strErr = strNotel;
				} else if (result == SmsManager.RESULT_ERROR_NULL_PDU){
					strErr = strNoSms;
				}
				
				Toast.makeText(context, strErr, Toast.LENGTH_LONG).show();
			}
		}
	};

	private class deliverySmsBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};
}
