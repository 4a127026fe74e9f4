/*
 * Lists the operations of the bank that owns the card passed as the "card" extra, and sends a
 * chosen operation as an SMS. A tap opens ViewInfo with the operation's info text when there is
 * any. A long press picks a prompt from the template's keys; formatAndSendQuery then fills the
 * template from the card and the prompt's answer, sends it to the service number and, if the
 * preference is on, logs it.
 */
package org.mitarex.avesha.mobilebank;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Список операций на карточке заданного банка.
 */
public class CardOperationListActivity extends ListActivity {
	
	
	private boolean useSmsJurnal;
	private Card card = null;
	private Bank bank = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.menu_card_operation);
		setContentView(R.layout.card_operations_list);
		// Read once here, so a change to the preference takes effect only when the activity is
		// created again.
		useSmsJurnal=PreferenceManager.getDefaultSharedPreferences(this).getBoolean("useSmsJurnal", false);
		
		// The caller must put a Card parcel under "card"; its bank id selects the Bank whose
		// operations fill the list.
		card = getIntent().getParcelableExtra("card");
		ApplicationEx app = (ApplicationEx)getApplication();
		bank =app.getBanks().getBank(card.getIdBank());		
		
		CardOperations aa = new CardOperations();
		setListAdapter(aa);		
		getListView().setOnItemLongClickListener(onItemLongClickListener);
	}
	@Override
	protected void onListItemClick(ListView parent, View v, int position, long id) {
		String info = bank.getCardOperation(position).getInfo();
		if(info != null && info.length() > 0){
			Intent i  = new Intent(this, ViewInfo.class); 
			i.putExtra("info",info);
			 startActivity( i );
		}
	}
	
	AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				final Bank.CardOperation co = bank.getCardOperation(position);					
				final String template  = co.getTemplate();
				final String caption = co.getCaption();
				
				// A block code takes precedence over an input value: a template holding both keys
				// gets only the block type prompt, and inputValue stays null.
				if(template.contains(TemplateSMSValues.KEY_BLOCKCODE)){
					AlertDialogBlockCard.prompt(	R.string.title_card, R.string.msg_select_cardblockType,	
						CardOperationListActivity.this, new AlertDialogBlockCard.SelectTypeBlockCardListener() {				
							@Override
							public void select( int typeBlock) {
								formatAndSendQuery( caption, template, typeBlock, null);
							}
						});
				}else{	
					if(template.contains(TemplateSMSValues.KEY_INPUTVALUE)){	
					
						AlertDialogBlockCard.promptValue(R.string.title_card,co.getInputMsg(), co.getInputDefValue(),
							CardOperationListActivity.this, new AlertDialogBlockCard.SelectValueListener() {								
								@Override
								public void select(String value) {
									formatAndSendQuery( caption, template, TemplateSMSValues.NO_VALUE, value);									
								}
							});
					
					
					}else{
						// Templates with neither key only ask for confirmation; the negative
						// button has no listener, so cancelling sends nothing.
						new AlertDialog.Builder(CardOperationListActivity.this)
					    .setTitle(R.string.title_card)
					    .setMessage(R.string.msg_send_query)
					    .setNegativeButton(R.string.btnCancel, null)
					    .setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {				
						  	@Override
							public void onClick(DialogInterface dlg, int which) {									
						  		formatAndSendQuery(caption,template, TemplateSMSValues.NO_VALUE, null);
							}
						}) .show();
					}
				}
				// Returning true consumes the long press, so onListItemClick does not also fire
				// for it.
				return true;
			}			
		};
		
		protected void formatAndSendQuery(String caption, String template, int blockcode, String inputValue) {
			// Values are built from the card, and the SMS goes to their getServNumber. A null
			// result from formatTemplate means nothing is sent or logged.
			TemplateSMSValues tempValues = new TemplateSMSValues(card);
			tempValues.setBlockCode(blockcode);
			tempValues.setInputValue(inputValue);
			String smsText = TemplateSMSValues.formatTemplate(this, template, tempValues);
			if(smsText != null){	
	
				ApplicationEx app = (ApplicationEx)getApplication();
				app.getSmsSendManager().sendSmsOnNumber(tempValues.getServNumber(), smsText);	
				if( useSmsJurnal ){
					MbankDBAdapter dbAdapter = app.getDBAdapter();
					// The outgoing text is logged with the current time and the operation caption,
					// after sendSmsOnNumber returns.
					dbAdapter.tableLogSMS.insertOutgoingLog(System.currentTimeMillis(), caption, smsText);		 				         	
				}	
			}
		}		
		
	public class CardOperations extends BaseAdapter{
		@Override
		public int getCount() {
			return bank.getCardOperationCount();
		}
		@Override
		public Bank.CardOperation getItem(int position) {
			return  bank.getCardOperation(position);
		}
		@Override
		public long getItemId(int position) {				
			// Item ids come from the bank's own mapping, while getItem and getView index by
			// position.
			return bank.getCardOperationItemId(position);	
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView row = (TextView)LayoutInflater.from(CardOperationListActivity.this).inflate(android.R.layout.simple_list_item_1, parent, false );			
			Bank.CardOperation co =	bank.getCardOperation(position);
			row.setText(co.getCaption());			
			return row;
		}
    }	
}
