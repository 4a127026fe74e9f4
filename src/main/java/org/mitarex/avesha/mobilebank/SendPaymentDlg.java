/*
 * Dialog that prepares one payment from a template. It lists the cards usable for the template's
 * bank in a spinner, preselecting the template's card. When a card is chosen, it sets the amount
 * field's limits from that card's bank. Send hands a new TemplateItem with the entered amount and
 * the spinner card id to the ReadySendListener; Cancel hands null. Either way the dialog closes.
 * The card cursor is opened in the constructor, backs the spinner, and is closed in onStop.
 */
package org.mitarex.avesha.mobilebank;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;

public class SendPaymentDlg extends Dialog {
	
	/**
	 * Result codes passed to ReadySendListener.ready; RESULT_OK comes with an item, RESULT_CANCEL
	 * with null.
	 */
	public static int RESULT_OK = 1;
	public static int RESULT_CANCEL = 0;	
	private PayeeLinearLayout llRowPayee;
	private SummaLinearLayout llSumma;
	private Spinner spinCard;
	private Cursor allPayeesCursor = null;
	private static final int NOSELECT_ITEM = -1;
	private int currIdBank = NOSELECT_ITEM;
	private int oldIdBank = -2;
	private ReadySendListener readySendListener;
	private TemplateItem item;
	Context context;
	
	public interface ReadySendListener {
		void ready(int resultCode, TemplateItem readyItem); 
	}	
	
	protected SendPaymentDlg(Context context, ReadySendListener readySendListener, TemplateItem item) {
		super(context);
		// The context must be an Activity, or this cast throws; setMinMaxSummaOfBank makes the
		// same cast.
		ApplicationEx app = (ApplicationEx) ((Activity) context).getApplication();
		this.readySendListener = readySendListener;
		this.item = item;
		this.context = context;
		allPayeesCursor = app.getDBAdapter().tableCards.getAllForPayeesOfBank(item.getIdBank());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window manager flags set here 
		Window window = getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		setCanceledOnTouchOutside(true);
		setTitle(R.string.title_sendpayment);
		setContentView(R.layout.send_payment);
		spinCard = (Spinner) findViewById(R.id.spinCard);		
		spinCard.setOnItemSelectedListener(onSpinCardItemSelect);
		spinCard.setPromptId(R.string.title_card);
		// The adapter wraps allPayeesCursor itself, so spinner positions are cursor row positions
		// and getPositionOfIdCard can map a card id to a position.
		SimpleCursorAdapter sa = new SimpleCursorAdapter(context, android.R.layout.simple_spinner_item, allPayeesCursor, new String[]{"caption"}, new int[]{android.R.id.text1});
		sa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinCard.setAdapter(sa);
		llRowPayee = (PayeeLinearLayout) findViewById(R.id.llRowPayee);
		llRowPayee.setPayeeData(context, item);
		llSumma = (SummaLinearLayout) findViewById(R.id.llSumma);
		llSumma.setSumma(item.getSumma());
		OnBtnListener btnListener = new OnBtnListener();
		Button btn = (Button) findViewById(R.id.btnSend);
		btn.setOnClickListener(btnListener);
		Button btn1 = (Button) findViewById(R.id.btnCancelSend);
		btn1.setOnClickListener(btnListener);
		// Selecting after the adapter is set also fires onSpinCardItemSelect, which applies the
		// bank limits for the preselected card.
		int currPosition = getPositionOfIdCard(item.getIdCard());
		spinCard.setSelection(currPosition);
	}

	@Override
	protected void onStop() {
		if (allPayeesCursor != null) {
			allPayeesCursor.close();			
		}
		super.onStop();
	}
	
	private AdapterView.OnItemSelectedListener onSpinCardItemSelect = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {			
			setMinMaxSummaOfBank(position);
		}
		public void onNothingSelected(AdapterView<?> parent) {
		}		
	};
	
	private void setMinMaxSummaOfBank(int position) {
		int minSumma;
		int maxSumma;
		if (position != NOSELECT_ITEM) {
			// A cursor adapter returns its cursor moved to the requested row, so the reads below
			// come from the selected card's row.
			allPayeesCursor = (Cursor) spinCard.getItemAtPosition(position);
			if (allPayeesCursor.getCount() > 0) {
				int ci = allPayeesCursor.getColumnIndex("id_bank");
				currIdBank = allPayeesCursor.getInt(ci);
				// Bank limits are fetched only when the row's id_bank differs from oldIdBank.
				if (oldIdBank != currIdBank) {
					ApplicationEx app = (ApplicationEx) ((Activity) context).getApplication();
					Banks banks = app.getBanks();
					Bank bank = banks.getBank(currIdBank);
					minSumma = bank.getMinPaySumma();
					maxSumma = bank.getMaxPaySumma();
					llSumma.setMinMaxSummOfBank(minSumma, maxSumma);
				}
			}			
		}
	}
	
	/**
	 * Walks the cursor from its first row and returns the zero-based position of the row whose _id
	 * equals idCard. It returns Integer.MIN_VALUE when none matches. It leaves the cursor moved as
	 * a side effect.
	 */
	private int getPositionOfIdCard(int idCard) {
		int position = 0;
		int res_position = Integer.MIN_VALUE;
		allPayeesCursor.moveToFirst();
		while (!allPayeesCursor.isAfterLast()) {
			int ci = allPayeesCursor.getColumnIndex("_id");
			if (allPayeesCursor.getInt(ci) == idCard) {
				res_position = position;
				break;
			}
			position++;
			allPayeesCursor.moveToNext();
		}
		return res_position;
	}
	
	
	private class OnBtnListener implements android.view.View.OnClickListener {	    
	    public void onClick(android.view.View v) {
	    	if (v.getId() == R.id.btnSend) {
	    		double summa = llSumma.getSumma();
	        	TemplateItem newItem = new TemplateItem(item.getCaption(), item.getPayeeCode(), item.getpPay(), summa);
	        	// For a cursor adapter the selected item id is the row's _id column, i.e. the
	        	// chosen card's id.
	        	int id_card = (int) spinCard.getSelectedItemId();
	        	newItem.setIdCard(id_card);
	    		readySendListener.ready(RESULT_OK, newItem);
	    	} else {
	    		readySendListener.ready(RESULT_CANCEL, null);
	    	}
	    	// Both buttons dismiss after notifying, so the listener receives exactly one call per
	    	// button press.
	    	dismiss();
	    }
	  }
	
}
