package org.mitarex.avesha.mobilebank;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A card as stored in the cards table. It is passed between screens as a Parcelable.
 */
public class Card implements Parcelable {
	 
	/**
	 * Id of a card that has not been saved yet. The default constructor assigns it.
	 */
	public static  final int NEW_RECORD = -1;
		
	
	private  int id;
	/** ИД банка */
	private int id_bank;
	/** название банка (выбирается из справочника banks.xml)*/
	private String bank;
	/** присвоеное имя карточке*/
	private String caption;
	/** название иконки из папки drawable*/
	private String cardIcon;
	/** тип карты*/
	private String cardType;
	/** номет карточки*/
	private String cardNumber;
	/** основной сервисный номер*/
	private String servNumber;
	/** остаток на карточке.*/
	private double balans;
	/**Код валюты*/
	private String valut;

	/** Уникальный идентификатор карты.*/
	private String KI;
	
	/**
	 * Reads columns by position, so the query must return them in this order: id, bank id, bank,
	 * caption, icon, type, number, service number, balance, currency code, KI. CardCursorAdapter
	 * reads the same indices.
	 */
	public Card(Cursor cardCursor){
		id = cardCursor.getInt(MbankDBAdapter.TABLE_CARDS.ID_COLUMN);
		id_bank = cardCursor.getInt(MbankDBAdapter.TABLE_CARDS.ID_BANK_COLUMN);
		bank = cardCursor.getString(MbankDBAdapter.TABLE_CARDS.BANK_COLUMN);
		caption = cardCursor.getString(MbankDBAdapter.TABLE_CARDS.CAPTION_COLUMN);
		cardIcon = cardCursor.getString(MbankDBAdapter.TABLE_CARDS.CARD_ICON_COLUMN);
		cardType = cardCursor.getString(MbankDBAdapter.TABLE_CARDS.CARD_TYPE_COLUMN);
		cardNumber = cardCursor.getString(MbankDBAdapter.TABLE_CARDS.CARD_NUMBER_COLUMN);
		servNumber = cardCursor.getString(MbankDBAdapter.TABLE_CARDS.SERV_NUMBER_COLUMN);
		balans= cardCursor.getDouble(MbankDBAdapter.TABLE_CARDS.BALANS_COLUMN);
		valut  = cardCursor.getString(MbankDBAdapter.TABLE_CARDS.VALUT_COLUMN);
		KI = cardCursor.getString(MbankDBAdapter.TABLE_CARDS.KI_COLUMN);
	}
	/** Конструктор по умолчанию*/
	public Card() {
		// All other fields keep their Java defaults: null strings, zero ids and a zero balance.
		id =  NEW_RECORD;
	}
		
	
	//--------------------- Parcelable ------------------//	
	public Card(Parcel source) {
		// Must read the same fields, in the same order and with the same types, as writeToParcel
		// writes them. Change both together or the fields will shift.
		id = source.readInt();
		id_bank = source.readInt();		
		bank = source.readString();
		caption = source.readString();
		cardIcon = source.readString();
		cardType = source.readString();
		cardNumber = source.readString();
		servNumber = source.readString();
		balans = source.readDouble();
		valut  = source.readString();
		KI = source.readString();
		
	}
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order mirrors Card(Parcel).
		dest.writeInt(id);
		dest.writeInt(id_bank);		
		dest.writeString(bank);
		dest.writeString(caption);
		dest.writeString(cardIcon);
		dest.writeString(cardType);
		dest.writeString(cardNumber);
		dest.writeString(servNumber);
		dest.writeDouble(balans);
		dest.writeString(valut);
		dest.writeString(KI);	
	}
	public static final Parcelable.Creator<Card> CREATOR = new Creator<Card>() {
		@Override
		public Card createFromParcel(Parcel source) {
			return new Card(source);
		}
		@Override
		public Card[] newArray(int size) {
			return new Card[size];
		}
	};
	//---------------------- Getter/Setter  --------------//
	public int getId() {
		return id;
	}	
	
	/**
	 * get id Bank (above dictionary)
	 * @return
	 */
	public int getIdBank() {
		return id_bank;
	}
	/**
	 * set ID Bank (above dictionary)
	 * @param idBank
	 */
	public void setIdBank(int idBank) {
		this.id_bank = idBank;
	}
	/**
	 * get Bank Name.
	 * @return
	 */
	public String getBank() {
		return bank;
	}
	/**
	 * set Bank Name
	 * @param bank
	 */
	public void setBank(String bank) {
		this.bank = bank;
	}
	/** get caption card */
	public String getCaption() {
		return caption;
	}
	/** set caption card*/
	public void setCaption(String caption) {
		this.caption = caption;
	}	
	/**
	 * get CartdIcon (file name on packname drawable)
	 * @return
	 */
	public String getCardIcon() {
		return cardIcon;
	}
	/**
	 * set CartdIcon (file name on packname drawable)
	 * @param cardIcon
	 */
	public void setCardIcon(String cardIcon) {
		this.cardIcon = cardIcon;
	}
	public String getCardType() {
		return cardType;
	}
	public void setCardType(String cardType) {
		this.cardType = cardType;
	}
	public String getCardNumber() {
		return cardNumber;
	}
	public void setCardNumber(String number) {
		this.cardNumber = number;
	}
	public String getServNumber() {
		return servNumber;
	}
	public void setServNumber(String servNumber) {
		this.servNumber = servNumber;
	}
	/**
	 * getting amount on card
	 * @return
	 */
	public double getBalans() {
		return balans;
	}
	/**
	 * setting amount on card
	 * @param balans
	 */
	public void setBalans(double balans) {
		this.balans = balans;
	}
	public String getValut() {
		return valut;
	}
	public void setValut(String valut) {
		this.valut = valut;
	}
	public String getKI() {
		return KI;
	}
	public void setKI(String ki) {
		KI = ki;
	}

}
