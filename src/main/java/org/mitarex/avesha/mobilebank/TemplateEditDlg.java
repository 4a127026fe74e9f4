/*
 * Dialog that creates or edits a payment template. The card spinner is backed by a cursor of
 * cards; selecting a card sets currIdBank from that row's id_bank column, which rebuilds the payee
 * spinner through PaymentAdapter and passes that bank's amount limits to the amount view. On OK,
 * ValuesOk validates the fields and writes them into item, creating one if the dialog was opened
 * without one, then the listener receives RESULT_OK; Cancel reports RESULT_CANCEL with null.
 * Invalid input shows a Toast and keeps the dialog open. The cursor is closed in onStop.
 */
package org.mitarex.avesha.mobilebank;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class TemplateEditDlg extends Dialog {
	public static int RESULT_OK     = 1;
	public static int RESULT_CANCEL = 0;
	
	private static final int NOSELECT_ITEM = -1;
	
	private ReadyTemplateDlgListener readyTemplateDlgListener = null;
	
	private EditText etCaption;
	private PPayLinearLayout llPPAy;
	private SummaLinearLayout llSumma;
	private Spinner spinCard;
	private Spinner spinPayeeCode;
	
	private TemplateItem item = null;
	private Context context;
	
	private Cursor allPayeesCursor = null;
	private int currCardPosition = NOSELECT_ITEM;
	private int currIdBank = NOSELECT_ITEM;
	private Banks banks;
	/**
	 * Starts at -2 so it differs from currIdBank's initial NOSELECT_ITEM; the first
	 * setAdapterForPayees that reads any bank id other than -2 installs a payee adapter.
	 */
	private int oldIdBank = -2;
	
	private int currPaymentPosition = NOSELECT_ITEM;
	
	AdapterView.OnItemSelectedListener onSpinCardItemSelect = new 
		AdapterView.OnItemSelectedListener() {
		
		@Override
		public void onItemSelected(AdapterView<?> parent, View v,
                int position, long id) {
			// The position is stored first because setAdapterForPayees reads it, and that call
			// updates currIdBank before it is passed to llPPAy.
			currCardPosition = position;
			setAdapterForPayees();
			llPPAy.setCurrIdForSelectCard(id, currIdBank);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			currCardPosition = NOSELECT_ITEM;
		}
	};
	
	AdapterView.OnItemSelectedListener onSpinPayeeCodeItemSelect = 
		new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View v,
				int position, long id) {			
			// The cast holds because the payee spinner's adapter is always a PaymentAdapter, whose
			// items are Bank.Payment.
			Bank.Payment payment = (Bank.Payment) 
					spinPayeeCode.getItemAtPosition(position);
			llPPAy.setPayment(payment);
			currPaymentPosition = position;
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			llPPAy.setPayment(null);
			currPaymentPosition = NOSELECT_ITEM;
		}
	};
	
	protected TemplateEditDlg(Context context, 
			ReadyTemplateDlgListener readyTemplateDlgListener,
			TemplateItem item) {
		
		super(context);
		// The context must be an Activity whose application is ApplicationEx; any other context
		// fails this cast.
		ApplicationEx app = (ApplicationEx)((Activity)context).getApplication();
		this.readyTemplateDlgListener = readyTemplateDlgListener;
		this.item = item;
		this.context = context;
		// The cursor is queried in the constructor, so it already exists when onCreate builds the
		// adapter and when getPositionOfIdCard scans it.
		allPayeesCursor = app.getDBAdapter().tableCards.getAllForPayees();
		banks = app.getBanks();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Window window = getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, 
				WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		this.setTitle(R.string.add_template);
		this.setContentView(R.layout.add_edit_template);
		
		spinCard = (Spinner) findViewById(R.id.spinCard);
		spinCard.setOnItemSelectedListener(onSpinCardItemSelect);
		spinCard.setPromptId(R.string.title_card); 

		// SimpleCursorAdapter uses the cursor's "_id" column as item id, which ValuesOk later
		// reads back as the card id.
		SimpleCursorAdapter sa = new SimpleCursorAdapter(
				context, android.R.layout.simple_spinner_item, allPayeesCursor,
				new String[] {"caption"}, new int[] { android.R.id.text1 } );
       	sa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
 		spinCard.setAdapter(sa);
 		
 		spinPayeeCode = (Spinner)findViewById(R.id.spinPayeeCode);
 		spinPayeeCode.setOnItemSelectedListener(this.onSpinPayeeCodeItemSelect);
 		spinPayeeCode.setPromptId(R.string.title_payment); 
 		
 		etCaption = (EditText)findViewById(R.id.etCaption);
 		llPPAy = (PPayLinearLayout)findViewById(R.id.llPPAy);
 		llPPAy.setContextOfActivity(context);
 		llSumma = (SummaLinearLayout)findViewById(R.id.llSumma);
 		
 		OnBtnListener btnListener = new OnBtnListener();
 		
 		Button btn = (Button)findViewById(R.id.btOkAddTemplate);
 		btn.setOnClickListener(btnListener);
 		
 		btn = (Button)findViewById(R.id.btCancelAddTemplate);
 		btn.setOnClickListener(btnListener);
       	
 		if(item != null){
 			this.setTitle(R.string.edit_template);
 			etCaption.setText(item.getCaption());
 			// Also sets currIdBank as a side effect, which the steps below rely on. Returns
 			// NOSELECT_ITEM if no card has this id.
 			currCardPosition = getPositionOfIdCard(item.getIdCard());
 			
 			// If no card matched, this passes NOSELECT_ITEM, -1, and the payee steps below are
 			// skipped.
 			spinCard.setSelection(currCardPosition);
 			if(currCardPosition != NOSELECT_ITEM){
 	 			setAdapterForPayees();
 	 			if(currIdBank != NOSELECT_ITEM){
 	 				Bank bank = banks.getBank(currIdBank);
 	 			    // The stored payee code is mapped back to its position in the bank's payment
 	 			    // list, which matches the PaymentAdapter order.
 	 			    currPaymentPosition = bank.getPaymentPositionOfTemplate(item.getPayeeCode());
 	 				spinPayeeCode.setSelection(currPaymentPosition);
 	 				setMinMaxSummaOfBank();
 	 			}
 			}
 				
 			llPPAy.setPPay(item.getpPay());
 			llSumma.setSumma(item.getSumma());
 		}
	
	}

	@Override
	protected void onStop() {
		if(allPayeesCursor != null)
			allPayeesCursor.close();
		super.onStop();
	}
	
	/**
	 * Устанавливает Адаптер для Спинера кодов платежей
	 * от банка текущей карты
	 */
	private void setAdapterForPayees(){
		if(currCardPosition != NOSELECT_ITEM){
       		
        	// A cursor adapter returns its own cursor moved to the requested row, so this reads
        	// the id_bank of the selected card.
        	allPayeesCursor = (Cursor)spinCard.getItemAtPosition(currCardPosition);
        	if(allPayeesCursor != null && allPayeesCursor.getCount() > 0){
        		int ci = allPayeesCursor.getColumnIndex("id_bank");
        		currIdBank = allPayeesCursor.getInt(ci);
        		
        		// The payee adapter is replaced only when the bank changes, so switching between
        		// two cards of the same bank keeps the chosen payee.
        		if(oldIdBank != currIdBank){
        			spinPayeeCode.setAdapter(new PaymentAdapter());
        			
        			oldIdBank = currIdBank;
        			
        			setMinMaxSummaOfBank();
        		}
        	}
        }
	}
	
	private void setMinMaxSummaOfBank(){
		Bank bank = banks.getBank(currIdBank);
		
		int minSumma = bank.getMinPaySumma();
		int maxSumma = bank.getMaxPaySumma();
		
		llSumma.setMinMaxSummOfBank(minSumma, maxSumma);
	}
	
	/**
	 * Возвращает позицию в спинере по idCard
	 * @param idCard - id банковской карты
	 * @return позицию в спинере
	 */
	private int getPositionOfIdCard(int idCard){
		// Walks the cursor in adapter order, counting positions, so the index found is the spinner
		// position; the cursor is left on the match or past the last row.
		int position = 0;
		int res_position = NOSELECT_ITEM;

		allPayeesCursor.moveToFirst();
		
		while(!allPayeesCursor.isAfterLast()){
			int ci = allPayeesCursor.getColumnIndex("_id");
			int ciIdBank = allPayeesCursor.getColumnIndex("id_bank");
		    if(allPayeesCursor.getInt(ci) == idCard){
		    	res_position = position;
		    	currIdBank = allPayeesCursor.getInt(ciIdBank);
		    	break;
		    }
		    
		    position++;
		    allPayeesCursor.moveToNext();
		}
		return res_position;
	}
	
	private boolean ValuesOk(){
		boolean isOk = true;
		String strError = "";
		int id_card;
		
		Resources res = context.getResources();
		String caption = etCaption.getText().toString();		
		if(caption.length() == 0){
			strError = res.getString(R.string.noCaption_template); 
		}
		
		id_card = 0;
		if(currCardPosition == NOSELECT_ITEM){
			// Errors are collected and joined with newlines so one Toast lists them all, for
			// example a missing caption and no card selected.
			strError += (strError.length() == 0 ? ""
											    : "\n") +  
					    res.getString(R.string.card_noSelect);
		}else{
			// The item id at this position is the card's "_id" value from the cursor.
			id_card = (int) spinCard.getItemIdAtPosition(currCardPosition); 
		}
		
		String payeeCode = "";
		if(currPaymentPosition == NOSELECT_ITEM){
			strError += (strError.length() == 0 ? ""
					   						    : "\n") + 
				  		res.getString(R.string.noSelectPayee_template);
		}else{
			Bank.Payment payment = (Bank.Payment)spinPayeeCode.getItemAtPosition(
					currPaymentPosition);
			if(payment != null){
				payeeCode = payment.getTemplate();
			}
		}
		
		String pPay = llPPAy.getPPay();
		double summa = llSumma.getSumma();
		
		if(strError.length() > 0){
			Toast.makeText(context, strError, Toast.LENGTH_LONG).show();
			isOk = false;
		}else{
			// A new template gets its id left at NEW_RECORD; an edited one keeps its id and is
			// updated in place.
			if(item == null){
				item = new TemplateItem(caption, payeeCode, pPay, summa);
			}else{
				item.setValues(caption, payeeCode, pPay, summa);
			}
			item.setIdCard(id_card);
		}
		
		return isOk;
	}
	
	/*************************************************************/
	/*************************** PaymentAdapter ******************/
	/*************************************************************/
	
	public class PaymentAdapter extends BaseAdapter {

		public PaymentAdapter() {
		}

		@Override
		public int getCount() {
			// Every method reads currIdBank at call time, so the adapter always follows the bank
			// currently selected.
			return banks.getBank(currIdBank).getPaymentCount();
		}

		@Override
		public Bank.Payment getItem(int position) {
			return banks.getBank(currIdBank).getPayment(position);
		}

		@Override
		public long getItemId(int position) {
			return banks.getBank(currIdBank).getPaymentItemId(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Bank.Payment payment = banks.getBank(currIdBank).getPayment(position);
			
			// A new row is inflated on each call; convertView is not reused.
			View row = LayoutInflater.from(context).inflate(R.layout.row_payee,
					parent, false);
			ImageView ivBankIcon = (ImageView) row.findViewById(R.id.ivPaeeIcon);
			TextView tvPaeeText = (TextView) row.findViewById(R.id.tvPaeeText);

            tvPaeeText.setText(payment.getCaption());
            tvPaeeText.setTextColor(Color.BLACK);
			ivBankIcon.setImageResource(payment.getResIcon());
			return row;
		}
	}
	

	/*************************************************************/
	/************************ Listener                 ***********/
	/*************************************************************/
	public interface ReadyTemplateDlgListener{
		/*
		 * @param result - RESULT_OK or RESULT_CANCEL
		 * @param item - для result = RESULT_CANCEL равен null
		 */
		void ready(int result, TemplateItem item);
	}
	
	private class OnBtnListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			boolean closeDlg = true; 
			// Any button other than OK is treated as Cancel.
			if(v.getId() == R.id.btOkAddTemplate){
				if(ValuesOk()){
					if(readyTemplateDlgListener != null){
						readyTemplateDlgListener.
						 ready(RESULT_OK, TemplateEditDlg.this.item);
					}
				}else{
					closeDlg = false;
				}
			}else{
				if(readyTemplateDlgListener != null){
					readyTemplateDlgListener.
					 ready(RESULT_CANCEL, null);
				}
			}
			if(closeDlg){
				TemplateEditDlg.this.dismiss();
			}
		}
	}
}
