/*
 * Compound view inflated from ppay_edit, holding a text field for a payment parameter and a pick
 * button. setPayment sets the field's hint and decides from the payment's extra action whether the
 * button is enabled and which image it shows. A click asks the hosting activity, which is cast to
 * MobileBank and supplied through setContextOfActivity, to pick either a contact phone or another
 * card of the bank. The chosen value comes back through one of the inner listeners and is written
 * into the text field.
 */
package org.mitarex.avesha.mobilebank;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class PPayLinearLayout extends LinearLayout {
	private Context contextMobileBank = null;
	
	private EditText etPPay;
	private ImageButton ibtnSelectPhone;
	
	Bank.Payment payment = null;
	
	/**
	 * Both ids stay -1 until setCurrIdForSelectCard is called and are passed unchanged to the card
	 * picker.
	 */
	private long currIdBank = -1;
	private long currIdCard = -1;
	
	public PPayLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}
	
	public PPayLinearLayout(Context context) {
		super(context);
		
		init(context);
	}
	
	private void init(Context context){
		LayoutInflater inflater =
				(LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.ppay_edit, this, true);
		
		etPPay = (EditText) findViewById(R.id.etPPay);
		ibtnSelectPhone = (ImageButton) findViewById(R.id.ibtnSelectPhone);
		ibtnSelectPhone.setOnClickListener(OnClickSelectPhoneListener);
	}
	
	/**
	 * Disables the button when there is no payment or its action is NONE. SELECT_CARD and
	 * SELECT_TEL swap the image and leave the button enabled, and any other action leaves it
	 * enabled with its current image.
	 */
	private void switchEnabledSelectButton(){
		boolean enabled = true;
		
		if((payment == null) || payment.getDopAction().equalsIgnoreCase(Bank.Payment.DOPACTION_NONE)){
			enabled = false;
		}else if(payment.getDopAction().equalsIgnoreCase(Bank.Payment.DOPACTION_SELECT_CARD)){
			ibtnSelectPhone.setImageResource(R.drawable.select_cards);
		}else if(payment.getDopAction().equalsIgnoreCase(Bank.Payment.DOPACTION_SELECT_TEL)){
			ibtnSelectPhone.setImageResource(R.drawable.select_phone);
		}
		
		ibtnSelectPhone.setEnabled(enabled);		
	}
	
	public void setContextOfActivity(Context context){
		contextMobileBank = context;
	}

	/**
	 * payment must be non-null because its hint is read at once; an empty hint falls back to the
	 * default template string.
	 */
	public void setPayment(Bank.Payment payment) {
		this.payment = payment;
		
		if(payment.getPpayHint().length() > 0){
			etPPay.setHint(payment.getPpayHint());
		}
		else{
			etPPay.setHint(R.string.hint_ppay_template);
		}
		
		switchEnabledSelectButton();
	}
	
	public void setCurrIdForSelectCard(long idCard, long idBank) {
		currIdCard = idCard;
		currIdBank = idBank;
	}

	public void setPPay(String pPay){
		etPPay.setText(pPay);
	}
	
	public String getPPay(){
		return etPPay.getText().toString();
	}
	
	private View.OnClickListener OnClickSelectPhoneListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Clicks do nothing until both the activity context and a payment have been set.
			if((contextMobileBank != null) && (payment != null)){
				
				if(payment.getDopAction().equalsIgnoreCase(Bank.Payment.DOPACTION_SELECT_TEL)){
					((MobileBank) contextMobileBank)
							.selectContactPhone(
									new readySelectPhoneNumberListener());
				}
				else if(payment.getDopAction().equalsIgnoreCase(Bank.Payment.DOPACTION_SELECT_CARD)){
					((MobileBank) contextMobileBank)
							.selectOfterCardOnBank(
									currIdCard, 
									currIdBank,
									new readySelectOfterCardOfListener());
				}
			}
			
		}
	};
	
	public class readySelectPhoneNumberListener implements
			MobileBank.ReadySelectPhoneNumberListener {

		@Override
		public void ready(String phoneNumber) {			
			// keep the last 10 digits, shorter numbers as they are
			String digits = phoneNumber.replaceAll("\\D", "");
			String s = digits.length() > 10
					? digits.substring(digits.length() - 10)
					: digits;
			setPPay(s);
		}

	}
	
	public class readySelectOfterCardOfListener implements
			MobileBank.ReadySelectOfterCardOfListener {

		@Override
		public void ready(String cardNumber) {			
			// The card number is written into the field exactly as the picker returns it.
			setPPay(cardNumber);
		}
	}

}
