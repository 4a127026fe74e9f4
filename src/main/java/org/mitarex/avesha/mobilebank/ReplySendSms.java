/*
 * Shows a reply prompt built from an HTML template and, when confirmed, sends the reply code by
 * SMS to the service number and logs it as outgoing. On start it cancels the notification whose id
 * came with the intent. The template is read from a file when its path starts with "/sdcard" and
 * from assets otherwise, and its placeholders are replaced with HTML-encoded values. The code and
 * service number are kept in fields for the send button.
 */
package org.mitarex.avesha.mobilebank;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

public class ReplySendSms
		extends Activity
{
	public static final int		NOTIFY_MOBILEBANK_REPLYSENDSMS_ID	= 34001;

	private WebView				wvReplyInfo	= null;
	private Button				btnSendReply= null;
	private Button				btnCancel	= null;
	private String code = null;
	private String servNumber = null;
	
	private static final String	TEMPLATE_INFO			= "#CODE#";
	private static final String	TEMPLATE_SMS_TEXT		= "#SMS_TEXT#";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reply_send_sms);

		wvReplyInfo = (WebView) findViewById(R.id.wvReplyInfo);

		// Take intent
		Intent intent = getIntent();
		// A missing extra gives 0, so only positive ids cancel a notification.
		int id_close_notify = intent.getIntExtra("id_notify", 0);
		if (id_close_notify > 0) {
			NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			mgr.cancel(id_close_notify);
		}

		code = intent.getStringExtra("replyCode");
		servNumber = intent.getStringExtra("servNumber");
		String replyTemplate = intent.getStringExtra("replyTemplate");
		String htmTemplate = null;
		// The "replyTemplate" extra must be present; a null value would throw here.
		if (replyTemplate.startsWith("/sdcard")) {
			htmTemplate = Utils.getFileData(this, replyTemplate);
		}
		else {
			htmTemplate = Utils.getAssetsData(this, replyTemplate);
		}
		// If the template cannot be read the page stays blank, but both buttons still work.
		if (htmTemplate != null) {
			// Encoding keeps characters such as < or & in the code from being read as markup.
			String body = htmTemplate.replace(TEMPLATE_INFO, TextUtils.htmlEncode(code));
			// The SMS text extra is read only when the template contains its placeholder.
			if (body.contains(TEMPLATE_SMS_TEXT)) {
				String smsText = intent.getStringExtra("smsText");
				body = body.replace(TEMPLATE_SMS_TEXT, TextUtils.htmlEncode(smsText));
			}
			wvReplyInfo.loadDataWithBaseURL("x-data://base", body, "text/html", "UTF-8", null);
		}
		
		btnSendReply = (Button) findViewById(R.id.btnSendReply);
		btnSendReply.setOnClickListener(onOkClicListener);
		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Sends the code to the service number, logs the send with the current time, then closes the
	 * screen.
	 */
	private View.OnClickListener	onOkClicListener = new View.OnClickListener()
											{
												@Override
												public void onClick(View v) {
													// send the reply SMS and log it
													ApplicationEx app = (ApplicationEx)getApplicationContext();
													app.getSmsSendManager().sendSmsOnNumber(servNumber, code);
													
													MbankDBAdapter db = app.getDBAdapter(); 
													String title = getResources().getString(R.string.send_replyOk);
													db.tableLogSMS.insertOutgoingLog(System.currentTimeMillis(), title, code);
													
													finish();
												}	
											};
}
