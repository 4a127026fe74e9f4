/*
 * Binds SMS log cursor rows to the row_log layout, showing the message text, its time in the
 * shared date format and a direction icon. Columns are read by the fixed indexes from the table
 * definition, so the cursor must use that column order.
 */
package org.mitarex.avesha.mobilebank;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogSmsAdapter extends CursorAdapter {
	private final SimpleDateFormat formatter = MobileBank.Constants.format_date;

	public LogSmsAdapter(Context context, Cursor c) {
		super(context, c);
	}
	
	@Override
	public View newView(Context context, Cursor c, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.row_log, parent, false);
	}

	@Override
	public void bindView(View v, Context context, Cursor c) {
		TextView vtTextSms = (TextView)v.findViewById(R.id.tvTextSms);
		TextView tvDateSms = (TextView)v.findViewById(R.id.tvDateSms);
		ImageView ivTypeSms = (ImageView)v.findViewById(R.id.ivTypeSms);
		
		// Any type other than OUTGOING_SMS gets the incoming icon.
		int iType = c.getInt(MbankDBAdapter.TABLE_LOGSMS.TYPE_COLUMN);
		int id_icon = R.drawable.sms_incoming;
		if(iType == MbankDBAdapter.TABLE_LOGSMS.OUTGOING_SMS)
			id_icon = R.drawable.sms_outgoing;
		
		// The stored time is in milliseconds.
		long miliSec = c.getLong(MbankDBAdapter.TABLE_LOGSMS.DT_COLUMN);
		String dateString = formatter.format(new Date(miliSec));
		
		vtTextSms.setText(c.getString(MbankDBAdapter.TABLE_LOGSMS.LOG_COLUMN));
		tvDateSms.setText(dateString);
		ivTypeSms.setImageResource(id_icon);
	}
}
