/*
 * Data holder for one payment template: caption, payee code, the pPay value, amount and card, plus
 * display-only card caption, bank id and a checked flag. id stays NEW_RECORD until setId, and
 * getFormatSumma formats the amount with the shared money format from MobileBank.Constants.
 */
package org.mitarex.avesha.mobilebank;

import java.text.DecimalFormat;

public class TemplateItem {
	public static final int NEW_RECORD = -1;
	
	private long id = NEW_RECORD;
	private String caption, payeeCode, cardCaption, pPay;
	private double summa;
	/**
	 * Refers to the format object in MobileBank.Constants, so every item formats amounts in the
	 * same way.
	 */
	private DecimalFormat df = MobileBank.Constants.format_money;
	private boolean checked;
	private int idCard, idBank;
	
	public TemplateItem(String caption, String payeeCode, String pPay,
			double summa) {
		super();
		setVal(caption, payeeCode, pPay, summa);
	}
	
	private void setVal(String caption, String payeeCode, String pPay,
			double summa){
		this.caption = caption;
		this.payeeCode = payeeCode;
		this.pPay = pPay;
		this.summa = summa;
	}
	
	/**
	 * Public entry for replacing the four editable values on an existing template; id, card and
	 * bank are left as they were.
	 */
	public void setValues(String caption, String payeeCode, String pPay,
			double summa){
		setVal(caption, payeeCode, pPay, summa);		
	}
	
	public void setId(long id){
		this.id = id;
	}

	public long getId(){
		return id;
	}
	
	public String getCaption() {
		return caption;
	}

	public String getPayeeCode() {
		return payeeCode;
	}

	public String getpPay() {
		return pPay;
	}

	public double getSumma() {
		return summa;
	}

	/**
	 * Example: 1500.5 is formatted by the shared DecimalFormat pattern, so the output depends on
	 * that pattern and the default locale.
	 */
	public String getFormatSumma(){
		return df.format(summa);
	}
	
	public void setCheck(boolean check) {
		this.checked = check;
	}
	public boolean getCheck(){
		return this.checked;
	}

	public void setIdCard(int idCard) {
		this.idCard = idCard;
	}
	
	public int getIdCard() {
		return idCard;
	}
	
	public void setCardCaption(String caption){
		this.cardCaption = caption;
	}
	
	public String getCardCaption(){
		return this.cardCaption;
	}

	public void setIdBank(int idBank) {
		this.idBank = idBank;
	}

	public int getIdBank() {
		return idBank;
	}
}
