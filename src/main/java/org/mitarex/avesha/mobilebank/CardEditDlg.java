/*
 * Edits the given Card in a dialog, or builds a new one when none is passed, and reports the
 * result through ReadyCardDlgListener. The bank spinner drives the rest of the form: each
 * selection refills the service number list and shows or hides the KI field with the bank's hints.
 * On OK, ValuesOk checks caption and number, copies every field into the card and hands it to the
 * listener; Cancel hands over null. The info button swaps the form for a WebView showing the
 * bank's info URL, and Back, Enter or D-pad centre swap it back.
 */
package org.mitarex.avesha.mobilebank;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

/**
 * диалог ввода свойств карты.
 *
 */
public class CardEditDlg extends Dialog{
	
	/**
	 * Codes passed to ReadyCardDlgListener.ready: OK comes with the filled card, CANCEL with null.
	 */
	public static int RESULT_OK = 1;
	public static int RESULT_CANCEL = 0;
	
	/**
	 * Set while the bank spinner reports no selection; setAdapterForServNumber and switchBankInfo
	 * do nothing while it holds.
	 */
	private final static int  NOSELECT_ITEM = -1;
	
	private LinearLayout llCardDlg;
	private LinearLayout llWebViewBankInfo;
	private WebView wvInfo;
	private EditText etCardCaption;
	private Spinner spinBank;
	/**
	 * Position in the bank spinner, also used as the bank id: banks.getBank takes it and ValuesOk
	 * stores it through setIdBank.
	 */
	private int currSpinBankPosition = 0;
	private Spinner spinCardType;
	private Spinner spinServNumber;
	private EditText etCardNumber;
	private EditText etCardKI;
	private Spinner spinValut;	
	private EditText etSumma;	
	Context context;
	
	/**
	 * Service number position that setAdapterForServNumber applies once, to the card's own bank.
	 * Another bank's list starts at its first number.
	 */
	private int  currSpinServNumber = 0;
	
	
	private ReadyCardDlgListener readyCardDlgListener;	
	private Banks  banks;
	/** редактируемая карта*/
	private Card card = null; 
	
	/**
	 * The context must be an Activity whose application is ApplicationEx, since the cast reads the
	 * shared Banks list. A non-null card is changed in place by ValuesOk.
	 */
	public CardEditDlg(Context context,ReadyCardDlgListener readyCardDlgListener, Card card) {
		  super(context);	  
		this.context = context;	  
	 	   this.readyCardDlgListener = readyCardDlgListener;
	 	   this.card = card;
	 	   ApplicationEx app = (ApplicationEx)((Activity)context).getApplication();
		   banks = app.getBanks();
		   
	}
	@Override
	  protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    Window window = getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
				WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
	    setTitle(R.string.card_dlg_add);
	    setContentView(R.layout.card_dlg);   
	    
	    llCardDlg = (LinearLayout)findViewById(R.id.llCardDlg); 
	    llWebViewBankInfo = (LinearLayout)findViewById(R.id.llWebViewBankInfo); 
	    wvInfo = (WebView)findViewById(R.id.wvInfo); 
	    
	    etCardCaption = (EditText)findViewById(R.id.etCardCaption);
	    etCardNumber = (EditText)findViewById(R.id.etCardNumber);	    
	    etCardKI = (EditText)findViewById(R.id.etCardKI);
	    etSumma = (EditText)findViewById(R.id.etSumma);
	    
	    spinBank = (Spinner)findViewById(R.id.spinBank);
	    spinBank.setPromptId(R.string.title_bank);
	    spinBank.setOnItemSelectedListener(onSpinBankItemSelect);	    
	    
	    BankAdapter bankAdapter = new BankAdapter();
        spinBank.setAdapter(bankAdapter); 	    
	    
	    
	    /* spinner list cardType*/
	    spinCardType=(Spinner)findViewById(R.id.spinCardType);
	    spinCardType.setPromptId(R.string.title_cardType);
	    ArrayAdapter<String> aa = new ArrayAdapter<String>(context,android.R.layout.simple_spinner_item,banks.getCardsTypesCaption());
        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinCardType.setAdapter(aa);    
	    
	    /* spinner list Valuts*/
	    spinValut=(Spinner)findViewById(R.id.spinValut);
	    spinValut.setPromptId(R.string.title_valut);
	    ArrayAdapter<String> adapterValut = new ArrayAdapter<String>(context,android.R.layout.simple_spinner_item,banks.getValutsCaption());
        adapterValut.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinValut.setAdapter(adapterValut); 
	    
	    spinServNumber =(Spinner)findViewById( R.id.spinServNumber);
	    spinServNumber.setPromptId(R.string.title_servNumber);
	    // Fills the service numbers for currSpinBankPosition, still 0 here; the bank spinner's
	    // selection callback refills the list once it reports a position.
	    setAdapterForServNumber();
	    
	    /* кнопки внижу*/
	    OnBtnListener btnListener = new OnBtnListener();
	    Button btn = (Button)findViewById(R.id.btnOk); 
	    btn.setOnClickListener(btnListener);
	    
	    btn = (Button)findViewById(R.id.btnCancel);
	    btn.setOnClickListener(btnListener);
	    ImageButton ibntInfo = (ImageButton)findViewById(R.id.ibntInfo);
	    ibntInfo.setOnClickListener(btnListener);
	    
	    /* если пришел ендват в конструкторе,то заполняем поля*/
	    if(card != null){
	    	setTitle(R.string.card_dlg_edit);
	    	etCardCaption.setText(card.getCaption());
	    	// The card's bank id is used directly as the spinner position, so bank ids must match
	    	// their positions in Banks.
	    	currSpinBankPosition =  card.getIdBank();
	    	Bank bank = banks.getBank(currSpinBankPosition);
	    	spinBank.setSelection(currSpinBankPosition);
	    	// This position is stored before the bank selection callback runs. That callback calls
	    	// setAdapterForServNumber, which applies it.
	    	currSpinServNumber = bank.getPositionOfServNumber(card.getServNumber());    		    	
	    	// The card type position is found from the icon name, because ValuesOk derives both
	    	// icon and type from the same selected index.
	    	int posCardType = banks.getPositionCardTypeOfIconName(card.getCardIcon());
	    	spinCardType.setSelection(posCardType);
	    	etCardNumber.setText(card.getCardNumber());	    	
	    	etCardKI.setText(card.getKI());
	    	Utils.setSumma(etSumma, card.getBalans());	    	
	    	
	    	int posValut = banks.getPositionValutOfCode(card.getValut());
	    	spinValut.setSelection(posValut);
	    }
	}
	
	  @Override
	  public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retCode = false;
	   // While the bank page is shown, Back, Enter and D-pad centre return to the form and are
	   // consumed, and other keys return false. With the form shown, keys go to the Dialog's
	   // default handling, which never reaches readyCardDlgListener.
	   int visibility = llWebViewBankInfo.getVisibility();
	   if(visibility == View.VISIBLE){
		  // OnBack буду сбрасывать в обычное состояние.
		 if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER){
			 switchBankInfo(false);
			 retCode =  true;
		 }		 
	   }else{
		   retCode = super.onKeyDown(keyCode, event);
	   }
	    return retCode;
	  }	
	
	private void setAdapterForServNumber() {		
	 // The adapter is rebuilt on each bank change, so the previous bank's numbers never remain;
	 // resetting currSpinServNumber afterwards makes later banks start at their first number.
	 if(currSpinBankPosition != NOSELECT_ITEM){ 	  
		 Bank bank = banks.getBank(currSpinBankPosition);
	    ArrayAdapter<String> aa = new ArrayAdapter<String>(context,android.R.layout.simple_spinner_item,bank.getServNumbers());
        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinServNumber.setAdapter(aa); 
	    spinServNumber.setSelection(currSpinServNumber);
	    currSpinServNumber = 0;
	 }
	}	
	/**
	 * включение/отключения поля KI
	 */
	protected void switchKeyField() {
		// Visibility and hints come from the selected bank. ValuesOk uses the same
		// isVisibleFieldHint test, so a hidden KI field is saved as an empty string.
		Bank bank = banks.getBank(currSpinBankPosition);
		if(bank.isVisibleFieldHint()){
			etCardKI.setVisibility(View.VISIBLE);
			etCardKI.setHint(bank.getKeyHint());
		}else{
			etCardKI.setVisibility(View.GONE);		
		}
		// установим подсказку NumberHint
		etCardNumber.setHint(bank.getNumberHint());
	}
	/** Проверка на правильный ввод данных!
	 * @return	false если не правильно	*/ 
	public boolean ValuesOk() {
		// All missing-field messages go into one toast, joined by newlines: with both fields empty
		// it shows the caption message, a newline, then the number message. The card is written
		// only when both are filled.
		boolean isOk= true;
		String strError = "";
		Resources res = context.getResources();
		// проверка caption карты!
		String caption = etCardCaption.getText().toString();
		if(caption.length() == 0){
			strError = res.getString(R.string.card_dlg_noCaption);
		}
	    String cardNumber =etCardNumber.getText().toString();
	    if(cardNumber.length() == 0){
	    	strError = new StringBuilder().append(strError).append(strError.length() == 0 ? "" :  "\n").append(res.getString(R.string.card_dlg_noCardNumber)).toString();
	    }
	    
	    if(strError.length() > 0){
	    	Toast.makeText(context, strError, Toast.LENGTH_LONG).show();
	    	isOk = false;
	    }else{
			/*заполнение данных карты!*/
	    	if(card == null){
	    		// A new card keeps id NEW_RECORD from the default constructor. An existing card is
	    		// overwritten field by field, so the caller's object changes before the listener
	    		// runs.
	    		card = new Card();
	    	}
	    	Bank bank = banks.getBank(currSpinBankPosition);
	    	card.setIdBank(currSpinBankPosition);
	    	card.setBank(bank.getCaption());
	    	card.setCaption(caption);	    
	    	
	    	/*заполнение иконки*/
	    	int indexCardIcon = (int)spinCardType.getSelectedItemId();
	    	String cardIcon = banks.getCardTypeIconName(indexCardIcon);
	    	card.setCardIcon(cardIcon);
	    	
	    	// заполнение типа 
	    	int indexCardType = (int)spinCardType.getSelectedItemId();
	    	String cardTypeCode = banks.getCardTypeCode(indexCardType);
	    	card.setCardType(bank.getCardTypeOnCode(cardTypeCode));	    	
	    	
	    	card.setCardNumber(cardNumber);
	    	// Stores the selected service number text, which is null when the bank lists no
	    	// numbers.
	    	String servNumber = (String)spinServNumber.getSelectedItem();
			card.setServNumber(servNumber);
				    	  		
			card.setBalans(Utils.getSumma(etSumma));
			int indexValut = (int)spinValut.getSelectedItemId();
			card.setValut(banks.getValutCode(indexValut));	
	    	
	    	String KI= "";
	    	if(bank.isVisibleFieldHint()){
	    		 KI = etCardKI.getText().toString(); 
	    	}
	    	card.setKI(KI);
	    }
	    
		return isOk;
	}
	
	/** Если show = true, показать окно отображения информации по банку, 
	 * 	иначе окно редактирования карты 
	 * @param show	 */ 
	public void switchBankInfo( boolean show){		
		
		if(show ){
			 
			// Nothing changes when no bank is selected or the bank has no info URL, so the form
			// stays visible.
			if(currSpinBankPosition != NOSELECT_ITEM){
				
				Bank bank = banks.getBank(currSpinBankPosition);
				String urlInfo = bank.getInfo();
				if(urlInfo != null && urlInfo.length() > 0){
					setTitle(R.string.card_dlg_bankInfo);
					wvInfo.loadUrl(urlInfo);
					llCardDlg.setVisibility(View.GONE);
					llWebViewBankInfo.setVisibility(View.VISIBLE);
				}
			}		
		}else{
			if(card != null){
				setTitle(R.string.card_dlg_edit);
			}else{
				setTitle(R.string.card_dlg_add);
			}
			
			llWebViewBankInfo.setVisibility(View.GONE);
			llCardDlg.setVisibility(View.VISIBLE);
		}
	}
	
	AdapterView.OnItemSelectedListener onSpinBankItemSelect = new AdapterView.OnItemSelectedListener() {
		
		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int position,long id) {			
			// The position is stored first because setAdapterForServNumber and switchKeyField both
			// read currSpinBankPosition.
			currSpinBankPosition = position;
			setAdapterForServNumber();
			switchKeyField();
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			currSpinBankPosition = NOSELECT_ITEM;
		}
	};	
	
	private class OnBtnListener implements View.OnClickListener{		
		@Override
		public void onClick(View v) {
			// OK closes the dialog only after ValuesOk succeeds and the listener has the card; a
			// failed check keeps it open with the toast. Cancel reports null and closes, while the
			// info button keeps the dialog open and shows the bank page.
			boolean closeDlg = true;
			if(v.getId() == R.id.btnOk){
				if(ValuesOk()){
					readyCardDlgListener.ready(RESULT_OK, card);
				}else{
					closeDlg = false;
				}				
			}else{
				if(v.getId() == R.id.btnCancel){
					readyCardDlgListener.ready(RESULT_CANCEL, null);
				}else{
					if(v.getId() == R.id.ibntInfo){
						closeDlg = false;
						switchBankInfo(true);
					}
				}
			}
			if(closeDlg){			
				dismiss();
			}
		}		
	}		
	
	/**
	 * Callback интерфейс, 
	 *
	 */
	public  interface ReadyCardDlgListener {
	    void ready(int resultCode, Card card);
	}
	
	/**
	 * адаптер Spinner для объектов Bank отображает в картриках иконки и название банка.
	 *
	 */
	public class BankAdapter  extends BaseAdapter{	

		@Override
		public int getCount() {
			return banks.getCount();
		}
		@Override
		public Bank getItem(int index) {
			return banks.getBank(index);
		}
		@Override
		public long getItemId(int index) {
			// The item id is the bank's own id, while getItem and getView index by position.
			return banks.getBank(index).getId();
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is not reused; the caption is
			// forced to black text.
			View row = LayoutInflater.from(context).inflate(R.layout.bank_select, parent, false );			
			
			ImageView ivBankIcon = (ImageView)row.findViewById(R.id.ivBankIcon);
			TextView tvBankCaption = (TextView)row.findViewById(R.id.tvBankCaption);	
			
			tvBankCaption.setText(banks.getBank(position).getCaption());		
			tvBankCaption.setTextColor(Color.BLACK );
			ivBankIcon.setImageResource(banks.getBank(position).getResIcon());
			return row;
		}		
	} 	
}
