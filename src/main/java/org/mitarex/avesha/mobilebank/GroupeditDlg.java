/*
 * Dialog with one caption field for creating or renaming a group. With a null item it keeps the
 * add title; with an existing item it switches to the edit title and pre-fills the caption. OK
 * validates first: an empty caption shows a toast and keeps the dialog open. Otherwise OK creates
 * or updates the item and passes it to the listener with RESULT_OK. Cancel passes RESULT_CANCEL
 * and null, and the dialog then closes.
 */
package org.mitarex.avesha.mobilebank;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class GroupeditDlg extends Dialog {
	/**
	 * These fields are not final; listeners compare resultBtn against them.
	 */
	public static int RESULT_OK = 1;
	public static int RESULT_CANCEL = 0;
		
	public interface ReadyGroupDlgListener {
		public void ready(int resultBtn, GroupItem item);
	}
	
	Context context;
	private EditText etCaption;
	/**
	 * Null for a new group until OK passes validation, when ValuesOk creates it.
	 */
	GroupItem item = null;
	private ReadyGroupDlgListener readyGroupDlgListener;
		
	public GroupeditDlg(Context context, ReadyGroupDlgListener readyGroupDlgListener, GroupItem item) {
		super(context);
		this.context = context;
		this.readyGroupDlgListener = readyGroupDlgListener;
		this.item = item;
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window window = getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, 
						WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
				   
		// Default title, replaced below when an existing item is edited.
		setTitle(R.string.group_dlg_add);
		setContentView(R.layout.group_dlg);

		etCaption = (EditText)findViewById(R.id.etCaption);
		
		OnBtnListener btnListener = new OnBtnListener();
		Button btn = (Button)findViewById(R.id.btnOk);
		btn.setOnClickListener(btnListener);
		btn = (Button)findViewById(R.id.btnCancel);
		btn.setOnClickListener(btnListener);
		
	    if (item != null) {
	    	setTitle(R.string.group_dlg_edit);
	    	etCaption.setText(item.getCaption());
	    }
	}

	private class OnBtnListener implements View.OnClickListener {
		public void onClick(View v) {
			// The dialog stays open only when OK fails validation.
			boolean closeDlg = true;
 			if (v.getId() == R.id.btnOk) {
 				if (ValuesOk())
 					readyGroupDlgListener.ready(RESULT_OK, item);
 				else
 					closeDlg = false; 					
 			} else if (v.getId() == R.id.btnCancel) {
				readyGroupDlgListener.ready(RESULT_CANCEL, null);
			}
 			if (closeDlg)
 				dismiss();
		}
	}
	
	/**
	 * Also creates or updates item on success, so it must run before item is handed on. The
	 * caption is not trimmed, so one made only of spaces is accepted.
	 */
	public boolean ValuesOk() {
		boolean isOk = true;
		String strError = "";
		Resources res = context.getResources();
		String caption = etCaption.getText().toString();
		if (caption.length() == 0)
			strError = res.getString(R.string.group_dlg_noCaption);

		if (strError.length() > 0) {
			Toast.makeText(context, strError, Toast.LENGTH_LONG).show();
			isOk = false;
	    } else {
	    	if (item == null)
	    		item = new GroupItem(caption);
	    	else
	    		item.setCaption(caption);
	    }
		return isOk;
	}
	
}
