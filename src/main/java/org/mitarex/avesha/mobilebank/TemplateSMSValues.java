/*
 * Holds the values that fill an SMS text template and performs the substitution. formatTemplate
 * replaces each #NAME# placeholder with the matching value and skips values that are unset: null
 * for text, NO_VALUE for numbers. It then rejects the text if any '#' is still left. #KI# is
 * filled with a numeric code that KeyInfo derives from the key word, while #KEY# receives the word
 * itself. Problems are reported to the user with Toast messages, and the method then returns null
 * instead of a text.
 */
package org.mitarex.avesha.mobilebank;

import android.content.Context;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Matcher;

public class TemplateSMSValues {
	
	public static final String KEY_CARD_TYPE = "#CARD_TYPE#";
	public static final String KEY_CARDNUMBER = "#CARD_NUMBER#";
	public static final String KEY_PPAY = "#PPAY#";
	public static final String KEY_SUMMA = "#SUMMA#";
	public static final String KEY_BLOCKCODE = "#BLOCK_CODE#";
	public static final String KEY_KEYWORD = "#KEY#";
	public static final String KEY_KI = "#KI#";
	public static final String KEY_INPUTVALUE = "#INPUT_VALUE#";
	/**
	 * Marks "not set" for summa and blockCode, so an amount or code that is really -1 is treated
	 * as unset and not substituted.
	 */
	public static final int NO_VALUE = -1;
		
	private String cardType = null;
	private String cardNumber = null;
	private String servNumber = null;
	private String pPay = null;
	private double summa = NO_VALUE;
	private int blockCode = NO_VALUE;
	private String kiWord = "";
	private String inputValue = null;
	
	/**
	 * If this character is still present after all substitutions, formatTemplate rejects the
	 * result.
	 */
	public static final String isKey = "#";
	
	/**
	 * US symbols fix the decimal separator to '.' whatever the device locale, for amounts written
	 * into the SMS.
	 */
	public static final DecimalFormat format_moneySend = new DecimalFormat("###.00", new DecimalFormatSymbols(Locale.US));

	public TemplateSMSValues() {
		
	}

	/**
	 * Copies the card type, number, service number and key word from the card; pPay, summa,
	 * blockCode and inputValue stay unset until set explicitly.
	 */
	public TemplateSMSValues(final Card card) {
		
    	cardType = card.getCardType();
    	cardNumber = card.getCardNumber();
    	servNumber = card.getServNumber();
    	kiWord = card.getKI();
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

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public String getServNumber() {
		return servNumber;
	}

	public void setServNumber(String servNumber) {
		this.servNumber = servNumber;
	}

	public String getpPay() {
		return pPay;
	}

	public void setpPay(String pPay) {
		this.pPay = pPay;
	}

	public double getSumma() {
		return summa;
	}

	public void setSumma(double summa) {
		this.summa = summa;
	}

	public int getBlockCode() {
		return blockCode;
	}

	public void setBlockCode(int blockCode) {
		this.blockCode = blockCode;
	}

	public String getKiWord() {
		return kiWord;
	}

	public void setKiWord(String kiWord) {
		this.kiWord = kiWord;
	}

	public String getInputValue() {
		return inputValue;
	}

	public void setInputValue(String inputValue) {
		this.inputValue = inputValue;
	}
	
	/**
	 * The keys contain no regex metacharacters, so replaceAll matches them literally and replaces
	 * every occurrence. Values that may hold '$' or '\' go through Matcher.quoteReplacement. The
	 * method returns null, after a toast, whenever a placeholder is left unfilled or any other '#'
	 * remains in the text.
	 */
	public static String formatTemplate(final Context ctx, final String sourceStr, final TemplateSMSValues v) {

		String result = null;
		String rStr = sourceStr;
		
		if (v.getCardType() != null)
			if (rStr.contains(KEY_CARD_TYPE)) {
				rStr = rStr.replaceAll(KEY_CARD_TYPE, v.getCardType());				
			}
			
		if (v.getCardNumber() != null)
			if (rStr.contains(KEY_CARDNUMBER)) {
				rStr = rStr.replaceAll(KEY_CARDNUMBER, Matcher.quoteReplacement(v.getCardNumber()));				
			}
		
		if (v.getpPay() != null)
			if (rStr.contains(KEY_PPAY)) {
				rStr = rStr.replaceAll(KEY_PPAY, Matcher.quoteReplacement(v.getpPay()));				
			}
		
		if (v.getSumma() != NO_VALUE)
			if (rStr.contains(KEY_SUMMA)) {
				String strSumma;
				double dSumma = v.getSumma();
				// Whole amounts are sent without decimals, for example 100.0 becomes "100". Other
				// amounts go through format_moneySend, so 100.5 becomes "100.50".
				if (dSumma == (int) dSumma){
					strSumma = String.valueOf((int) dSumma);
				} else {
					strSumma = format_moneySend.format(dSumma);
				}

				rStr = rStr.replaceAll(KEY_SUMMA, strSumma);				
			}
		
		if (v.getBlockCode() != NO_VALUE)
			if (rStr.contains(KEY_BLOCKCODE)) {
				rStr = rStr.replaceAll(KEY_BLOCKCODE, String.valueOf(v.getBlockCode()));				
			}
		
		// If the key word is empty, the toast is shown and the placeholder stays in the text; the
		// same happens for #KEY# below. The final '#' check then fails, and null is returned.
		if (rStr.contains(KEY_KI)){
			
			final String word = v.getKiWord();
			
			if (word.length() == 0) {
				Toast.makeText(ctx, R.string.msg_noKeyInfo, Toast.LENGTH_LONG).show();
			} else {
				final String keyInfo = KeyInfo.make(word);				
				rStr = rStr.replaceAll(KEY_KI, keyInfo);
			}
		}
				
		if (rStr.contains(KEY_KEYWORD)){
			
			final String word = v.getKiWord();
			
			if (word.length() == 0) {
				Toast.makeText(ctx, R.string.msg_noKeyWord, Toast.LENGTH_LONG).show();
			} else {
				rStr = rStr.replaceAll(KEY_KEYWORD, Matcher.quoteReplacement(word));
			}
		}
		
		if (v.getInputValue() != null)
			if (rStr.contains(KEY_INPUTVALUE)) {
				rStr = rStr.replaceAll(KEY_INPUTVALUE, Matcher.quoteReplacement(v.getInputValue()));				
			}


		if (rStr.contains(isKey)){
			Toast.makeText(ctx, R.string.msg_err_sendSms_IncorrectTemplate, Toast.LENGTH_LONG).show();
		} else {
			result = rStr;
		}
		
		return result;
	}

	/**
	 * Turns up to the first three characters of the upper-cased key word into digits. A digit maps
	 * to itself, a Latin letter to its index in enSymbols and a Cyrillic letter to its index in
	 * ruSymbols, and any other character maps to "0". Letter indices count from 1 because '!'
	 * takes index 0. Letters past the ninth add two digits, so the code can be longer than three
	 * characters.
	 */
	private static class KeyInfo {
		
		private static final String numbers = "0123456789";
		private static final String ruSymbols = "!АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ"; 
		private static final String enSymbols = "!ABCDEFGHIJKLMNOPQRSTUVWXYZ";

		public static String make(final String key) {

			String result = "";
			
			String keys = key.toUpperCase();
			
			if (key.length() > 3) keys = keys.substring(0, 3);
			
			for (int i = 0; i < keys.length(); i++){
				char cr = keys.charAt(i);
				
				int index = numbers.indexOf(cr); 
				if (index != -1){
					result += Integer.toString(index); 
				} else {
					index = enSymbols.indexOf(cr);
					if (index != -1){
						result += Integer.toString(index); 
					} else {
						index = ruSymbols.indexOf(cr);
						if (index != -1){
							result += Integer.toString(index); 
						} else {
							result += "0";
						}
					}
				}				
			}
			
			// Pads short results to three digits. For example "ab1" becomes "AB1", which gives 1,
			// 2, 1 and so "121", while "7" gives "700".
			for (int len = result.length(); len < 3; len++) {
				result += "0";
			}
			
			return result;
		}			

	}
	
}
