/*
 * Holds one bank's settings, read from a DOM element, and uses them to turn bank SMS text into
 * structured operation records. The constructor reads the bank's attributes and fills lists of
 * card type codes, card operations, payees, SMS splitter rules and recognition patterns. splitSms
 * cuts a message into segments with the splitter rules. ParseSms matches one text against the
 * patterns in order and fills a ParsingSmsResult field by field from the regex groups. The result
 * is then refined with outside data: currency codes, the card row found in the database, and the
 * stored balance, which updateTypeOperationOnCurrentBalans compares only after updateidCard has
 * loaded it.
 */
package org.mitarex.avesha.mobilebank;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The nested classes are non-static inner classes, so each instance belongs to one Bank.
 * ParsingSmsResult relies on this when it calls the enclosing bank's getDateFormats while parsing
 * a DATE field.
 */
public class Bank {
	
	/**
	 * Pairs a card type code with its template text; getCardTypeOnCode searches a list of these by
	 * code.
	 */
	private class CardType {
		
		private String code;
		private String template;
		
		public CardType(Element elCardType) {
			code = elCardType.getAttribute("code");
			template = elCardType.getAttribute("template");
		}
		public String getCode(){
			return code;
		}
		public String getTemplate(){
			return template;
		}
	}
	
	/**
	 * Describes one card operation offered by the bank. The attributes become caption, template
	 * and input prompt and default value. The info text is the element's first child node, so a
	 * card_operation element with no children fails with a NullPointerException.
	 */
	public class CardOperation {

		private String template;
		private String caption;
		private String inputMsg;
		private String inputDefValue;
		private String info;
		
		public CardOperation(Element elCardOperation) {
			template = elCardOperation.getAttribute("template");
			caption = elCardOperation.getAttribute("caption");
			inputMsg = elCardOperation.getAttribute("input_msg");
			inputDefValue = elCardOperation.getAttribute("input_defvalue");
			info  = elCardOperation.getFirstChild().getNodeValue();
		}
		public String getCaption() {
			return caption;
		}
		public String getInfo() {
			return info;
		}
		public String getTemplate(){
			return template;
		}
		public String getInputMsg(){
			return inputMsg;
		}
		public String getInputDefValue(){
			return inputDefValue;
		}
		
	}
	/**
	 * One payee entry for the bank. The dop_action attribute is kept as raw text; the DOPACTION_
	 * constants list the values compared against it.
	 */
	public class Payment {
		
		public static final String DOPACTION_SELECT_TEL = "SELECT_TEL";
		public static final String DOPACTION_SELECT_CARD = "SELECT_CARD";
		public static final String DOPACTION_NONE = "NONE";
		
		private String caption;
		private String template;
		private String dopAction;
		private String ppayHint;
		private int resIcon;
	    public Payment(Context context, Element elPayee) {
	    	template = elPayee.getAttribute("template");
	    	dopAction = elPayee.getAttribute("dop_action");
	    	ppayHint = elPayee.getAttribute("ppay_hint");
	    	// Builds a "package:drawable/name" resource name so getIdentifier can resolve the icon
	    	// by name at run time; getIdentifier returns 0 when no drawable has that name.
	    	String str_ToIcon = context.getPackageName()+":drawable/"+elPayee.getAttribute("icon");				
	    	resIcon = context.getResources().getIdentifier(str_ToIcon, null, null);
	    	// The payee caption is the element's first child node, so the payee element must have
	    	// text content.
	    	caption = elPayee.getFirstChild().getNodeValue();
		}
		public String getCaption() {
			return  caption;
		}
		public int getResIcon() {
			return resIcon;
		}
		public String getDopAction() {
			return dopAction;
		}
		public String getTemplate(){
			return template;
		}
		public String getPpayHint() {
			return ppayHint;
		}
		
	}
	
	/**
	 * Splitter rules for a multi-part SMS. Each rule has a whole-message regex, text fragments to
	 * delete, and the separator used to split what remains.
	 */
	private class SplitSmsList {
		
		private class SplitSms {
			
			private String replaceToEmpty;
			private String splitSymbol;
			private String template;
			private Pattern pattern = null;
			
			public SplitSms(Element elSplitter) {
				replaceToEmpty = elSplitter.getAttribute("replaceToEmpty");
				splitSymbol = elSplitter.getAttribute("split_symbol");
				template = elSplitter.getFirstChild().getNodeValue();
			}
			public Pattern getPattern(){
				if (pattern == null)
					pattern = Pattern.compile(template, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
				return pattern;
			}
			public String[] getReplacePatterns(){
				// Each '#'-separated piece is later used as a regex in replaceAll. An empty
				// attribute yields one empty piece, and replacing the empty pattern with "" leaves
				// the text unchanged.
				return replaceToEmpty.split("#");
			}
			public String getSplitSymbol(){
				return splitSymbol;
			}
		}

		
		private ArrayList<SplitSms> splitList = new ArrayList<SplitSms>();
		
		/**
		 * Only the first split_sms element is read. getElementsByTagName matches splitter elements
		 * at any depth below it, and an absent split_sms leaves the list empty.
		 */
		public SplitSmsList(NodeList nlSplitSms) {
			
			if (nlSplitSms.getLength()>0){
				Element elSplitSms = (Element) nlSplitSms.item(0);
				NodeList nlSplitter = elSplitSms.getElementsByTagName("splitter");
				if (nlSplitter != null){
					for (int i=0; i < nlSplitter.getLength(); i++) {
						Element elSplitter = (Element) nlSplitter.item(i);
						splitList.add(new SplitSms(elSplitter));
					}
				}						
			}
		}

		public int getCount() {
			return splitList.size();
		}

		public SplitSms getItem(int position) {			
			return splitList.get(position);
		}
	}
	
	/**
	 * Recognition patterns for one bank, plus the table that maps operation codes found in the SMS
	 * to captions and income or expense signs.
	 */
	private class PatternList {
		
		private class PatternTemplate {
			
			private String action;
			private String groups;
			private String template;
			private String replyTemplate;
			private String replyNumber;
			private Pattern pattern = null;

			public PatternTemplate(Element elPattern) {
				action = elPattern.getAttribute("action");
				groups = elPattern.getAttribute("groups");
				template = elPattern.getFirstChild().getNodeValue();
				// For reply patterns the regex comes from the first child node and the reply
				// template from the last child node. Both texts must therefore sit as separate
				// first and last children, or both read the same node.
				if (action.equals(ParsingSmsResult.ACTION_REPLY_SMS)) {
					replyTemplate = elPattern.getLastChild().getNodeValue();	
					replyNumber = elPattern.getAttribute("reply_number");
				}
			}
			
			public Pattern getPattern(){
				if (pattern == null)
					pattern = Pattern.compile(template, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
				return pattern;
			}
			public String getAction(){
				return action;
			}
			public String[] getGroups(){
				// Comma-separated field names, one per capturing group in order. "SUMMA,BALANS"
				// assigns group 1 to SUMMA and group 2 to BALANS.
				return groups.split(",");
			}
			public String getReplyTemplate(){
				return replyTemplate;
			}
			public String getReplyNumber(){
				return replyNumber;
			}
			
		}
		/**
		 * One operation-type row: code is the text matched against the SMS value, caption is the
		 * display name, and oper holds "+" or "-" or anything else.
		 */
		public class TypeOperation {
			private String caption;
			private String oper;
			private String code;

			public TypeOperation(Element elType) {
				caption = elType.getAttribute("caption");
				oper = elType.getAttribute("oper");
				code = elType.getFirstChild().getNodeValue();
			}
			public String getCaption() {
				return caption;
			}
			public String getCode() {
				return code;
			}
			public String getOper() {
				return oper;
			}
			
		}

		private ArrayList<TypeOperation> typeOperations = new ArrayList<TypeOperation>();
		private ArrayList<PatternTemplate> patterns = new ArrayList<PatternTemplate>();
		
		/**
		 * Reads only the first patterns element. The types_operation table is optional, and
		 * pattern elements keep document order, which decides which pattern ParseSms tries first.
		 */
		public PatternList(NodeList nlPatterns){
			
			if (nlPatterns.getLength()>0){
				Element elpatterns = (Element) nlPatterns.item(0);
				NodeList nlTypesOperation = elpatterns.getElementsByTagName("types_operation");
				if (nlTypesOperation != null && nlTypesOperation.getLength() > 0){
					Element elTypesOperation = (Element) nlTypesOperation.item(0);
					NodeList nlType = elTypesOperation.getElementsByTagName("type");
					for (int i=0; i < nlType.getLength(); i++) {
						Element elType = (Element) nlType.item(i);
						typeOperations.add(new TypeOperation(elType));
					}	
				}
				NodeList nlpattern = elpatterns.getElementsByTagName("pattern");
				for (int i=0; i < nlpattern.getLength(); i++) {
					Element elpattern = (Element) nlpattern.item(i);
					patterns.add(new PatternTemplate(elpattern));
				}
			}
		}
		public int getPatternsCount(){
			return patterns.size();
		}
		public PatternTemplate getPatternTemplate(int position){
			return patterns.get(position);
		}
		public ArrayList<TypeOperation> getTypeOperations(){
			return typeOperations;
		}
	}
	
	/**
	 * Outcome of parsing one SMS, filled by add from the regex groups and then adjusted by the
	 * update methods. NO_VALUE (-1) marks an int or double field that is still unset.
	 */
	public class ParsingSmsResult {
		
		public static final int 	NO_VALUE = -1;
		public int	 				idBank = NO_VALUE;				// код банка
		public int	 		 		idCard = NO_VALUE;				// код цифорового кошелька (счета)
		public boolean 				resultOperation = true;			// результат операции
		public int	 				typeOperation = NO_VALUE;		// тип операции (0- не определен, 1 - приход, 2 - расход)
		public String	 			typeOperationName = null;		// название операции из шаблона для этого банка
		public String	 			cardType = null;				// название цифорового кошелька
		public String	 			cardNumber = null;				// номер цифорового кошелька
		public String	 			key = null;						// ключ цифорового кошелька (например, номер лицевого счета в телефонном банке)
		public double 				summa = NO_VALUE;				// размер операции
		public String				valutOperation = null;			// валюта операции (шифр)
		public String	 			mesto = null;					// Дополнительные сведения об операции (пршта, магазин и т.п.)
		public double 	 			lat = 0;						// широта координат места где была совершена операция
		public double 	 			lng = 0;						// долгота координат места где была совершена операция
		public float 	 			accuracy = 0;					// точность
		/**
		 * Defaults to the moment the object is built, and a successfully parsed DATE field
		 * replaces it.
		 */
		public long 	 			dt = System.currentTimeMillis();// дата время операции
		public double 				balans = NO_VALUE;				// сумма остатка по счету после выполнения операции
		/**
		 * Filled only by updateidCard from the matched card row and compared with balans in
		 * updateTypeOperationOnCurrentBalans.
		 */
		public double 				dbBalans = NO_VALUE;				// запоминаем прежнее значение счета
		public String	   			dbValut = null;				// запоминаем прежнее значение валюты счета
		public String				dbServNumber = null;			// запоминаем прежнее значение обратного номера
				
		public String	 			valutAccount = null;			// валюта счета (шифр) 
		public String				sms;
		public String				replyCode = null;
		public String				replyNumber;					// номер телефона для ответной смс сообщения
		public String				fromNumber;						// номер телефона отправителя смс сообщения
		public String				action;							// определяет какое действие нужно совершить для шаблона
		public String 				replyTemplate = null;			// шаблон-заготовка для ответной смс сообщения
		public boolean 				isLoadFromStorage = false;		// признак загрузки из хранилища
		
		
		/**
		 * Matches amounts written with comma thousand separators and a dot decimal point, such as
		 * "1,234.56". For these the commas are removed before the generic comma-to-dot replacement
		 * runs.
		 */
		private static final String CheckDecimalSeparator = "[1-9,]{1,}\\d{3}\\.\\d{2}";
		/**
		 * SimpleDateFormat gives year 1970 when the pattern has no year field, so this year marks
		 * a date parsed without a year.
		 */
		private static final int EMPTY_YEAR = 1970; 


		public static final String ACTION_INSERT_TO_JURNAL = "INSERT_TO_JURNAL"; 	// СОХРАНИТЬ РЕЗУЛЬТАТ В ЖУРНАЛ, ОБНОВИТЬ ОСНАТОК В БД КАРТ-СЧЕТОВ, СОЗДАТЬ ТРАНЗИТНЫЙ ЭЛЕМЕНТ ДЛЯ ПОПУГОВ
		public static final String ACTION_UPDATE_BALANS = "UPDATE_BALANS";   		// ОБНОВИТЬ ОСНАТОК В БД КАРТ-СЧЕТОВ И НЕ СОХРАНЯТЬ В ЖУРНАЛ  
		public static final String ACTION_REPLY_SMS = "REPLY_SMS";			 		// ОТПРАВИТЬ ОБРАТНОЕ СМС СООБЩЕНИЕ И СОХРАНИТЬ РЕЗУЛЬТАТ В ЖУРНАЛ, ОБНОВИТЬ ОСНАТОК В БД КАРТ-СЧЕТОВ, СОЗДАТЬ ТРАНЗИТНЫЙ ЭЛЕМЕНТ ДЛЯ ПОПУГОВ
		
		
		private static final String FIELD_TYPE_OPERATION = "TYPE_OPERATION";
		private static final String FIELD_VALUT_OPERATION = "VALUT_OPERATION";
		private static final String FIELD_VALUT_ACCOUNT = "VALUT_ACCOUNT";
		private static final String FIELD_RESULT_OPERATION = "RESULT_OPERATION";
		private static final String FIELD_MESTO = "MESTO";
		private static final String FIELD_DATE = "DATE";
		private static final String FIELD_BALANS = "BALANS";
		private static final String FIELD_SUMMA = "SUMMA";
		private static final String FIELD_CARD_TYPE = "CARD_TYPE";
		private static final String FIELD_CARD_NUMBER = "CARD_NUMBER";
		private static final String FIELD_KEY = "KEY";
		private static final String FIELD_REPLY_CODE = "REPLY_CODE";
		
		private static final String RESULT_OPERATION_OK = "USPESHNO"; 

		/**
		 * Builds an extra expense entry derived from an existing result, using summOt as the sum
		 * and correctRowCaption as the operation name. Only the fields assigned here are copied:
		 * sms, action, key, mesto, valutAccount and the stored db values keep their defaults.
		 * Because typeOperation is already set, a later updateTypeOperation leaves it alone.
		 */
		public ParsingSmsResult(ParsingSmsResult itemCopy, String correctRowCaption, double summOt){
			
			idBank = itemCopy.idBank;
			idCard = itemCopy.idCard;
			resultOperation = true;
			typeOperation = MbankDBAdapter.TABLE_JURNAL.TYPE_OPER_RASHOD;
			typeOperationName = correctRowCaption;
			cardType = itemCopy.cardType;
			cardNumber = itemCopy.cardNumber;
			summa = summOt;
			valutOperation = itemCopy.valutOperation;
			dt = itemCopy.dt;
			balans = itemCopy.balans;
			
		}
		/**
		 * Starts an empty result for a matched pattern. Only action and the reply data are taken
		 * from the template, and replyNumber only for REPLY_SMS patterns.
		 */
		public ParsingSmsResult(String smsMsg, PatternList.PatternTemplate patternTemplate){
			
			sms = smsMsg;
			action = patternTemplate.getAction();
			replyTemplate = patternTemplate.getReplyTemplate();
			if (action.equals(ACTION_REPLY_SMS)) {
				replyNumber = patternTemplate.getReplyNumber();
			}
		}

		/**
		 * Stores one captured value under its field name, compared case-insensitively. It returns
		 * false for an unknown name, leaving every field unchanged. A KEY value is accepted
		 * (returns true) but is not kept, so key stays null here.
		 */
		public boolean add (String fieldName, String fieldValue){
			
			boolean ok = true;
			if (fieldName.equalsIgnoreCase(FIELD_CARD_TYPE)){
				cardType = fieldValue;
			} else 
				if (fieldName.equalsIgnoreCase(FIELD_CARD_NUMBER)){
					cardNumber = fieldValue;
				} else 
					if (fieldName.equalsIgnoreCase(FIELD_TYPE_OPERATION)){
						typeOperationName = fieldValue;
					} else 
						if (fieldName.equalsIgnoreCase(FIELD_KEY)){
							// значение ключа принимается, но не сохраняется
						} else 
							if (fieldName.equalsIgnoreCase(FIELD_RESULT_OPERATION)){
								// Any value other than RESULT_OPERATION_OK, compared
								// case-insensitively, marks the operation as failed.
								if (fieldValue.equalsIgnoreCase(RESULT_OPERATION_OK)){
									resultOperation = true;
								} else {
									resultOperation = false;
								}
							} else 
								if (fieldName.equalsIgnoreCase(FIELD_SUMMA)){
									// Normalizes number text before parsing. "1,234.56" loses its
									// commas and gives 1234.56. "1 234,56" does not match
									// CheckDecimalSeparator, so the comma becomes a dot and the
									// space is removed, giving 1234.56. Text that still fails to
									// parse sets summa to NO_VALUE.
									if (fieldValue.matches(CheckDecimalSeparator))
										fieldValue = fieldValue.replaceAll(",", "");
									fieldValue = fieldValue.replaceAll(",", "."); //на случай перед конверсией уберется разделитель
									fieldValue = fieldValue.replaceAll(" ", ""); //на случай перед конверсией уберется разделитель
									try {
										summa = Double.parseDouble(fieldValue);
									} catch (NumberFormatException e) {
										summa = NO_VALUE;
									}
								} else 
									if (fieldName.equalsIgnoreCase(FIELD_VALUT_OPERATION)){
										valutOperation = fieldValue;
									} else 
										if (fieldName.equalsIgnoreCase(FIELD_MESTO)){
											// Semicolons are removed from the place text, then
											// surrounding spaces are trimmed.
											mesto = fieldValue.replaceAll(";", "");
											mesto = mesto.trim();
										} else
											if (fieldName.equalsIgnoreCase(FIELD_DATE)){
												// Tries the bank's ';'-separated formats in order,
												// and the first one that parses wins. If none
												// parses, dt keeps its construction-time value and
												// each failure prints a stack trace.
												String[] dateFormats = getDateFormats();
												SimpleDateFormat formatter;
												Date dtParse = null;
												boolean formatDateOk = false; 
												for (String dateFormat : dateFormats) {
										            formatter = new SimpleDateFormat(dateFormat);
										            try {
														dtParse = formatter.parse(fieldValue);
														formatDateOk = true; 
													} catch (ParseException e) {
														e.printStackTrace();
													}
										            if (formatDateOk) break;
												}
												if (formatDateOk){
													Calendar dtNow = Calendar.getInstance();
													Calendar dtSMC = Calendar.getInstance();
													dtSMC.setTime(dtParse);
													// A date without a year takes the current year. For
													// example, a format with only day and month parses
													// "25.03" as 25 March 1970, which becomes 25 March
													// of this year.
													if (dtSMC.get(Calendar.YEAR) == EMPTY_YEAR){
														dtSMC.set(Calendar.YEAR, dtNow.get(Calendar.YEAR));
													}
													// A parsed time of exactly 00:00:00 is treated as
													// "no time in the SMS" and replaced by the current
													// time of day. A real midnight operation is
													// therefore stamped with the current time as well.
													if ((dtSMC.get(Calendar.HOUR_OF_DAY) == 0) && (dtSMC.get(Calendar.MINUTE) == 0) && (dtSMC.get(Calendar.SECOND) == 0)){
														dtSMC.set(Calendar.HOUR_OF_DAY, dtNow.get(Calendar.HOUR_OF_DAY));
														dtSMC.set(Calendar.MINUTE, dtNow.get(Calendar.MINUTE));
														dtSMC.set(Calendar.SECOND, dtNow.get(Calendar.SECOND));
														dtSMC.set(Calendar.MILLISECOND, dtNow.get(Calendar.MILLISECOND));
														
													}
													dt = dtSMC.getTimeInMillis();
												}
												
											} else
												if (fieldName.equalsIgnoreCase(FIELD_BALANS)){
													// Same normalization as SUMMA; an unparseable
													// balance becomes NO_VALUE.
													if (fieldValue.matches(CheckDecimalSeparator))
														fieldValue = fieldValue.replaceAll(",", "");
													fieldValue = fieldValue.replaceAll(",", "."); //на случай перед конверсией уберется разделитель
													fieldValue = fieldValue.replaceAll(" ", "");  //на случай перед конверсией уберется разделитель
													try {
														balans = Double.parseDouble(fieldValue);
													} catch (NumberFormatException e) {
														balans = NO_VALUE;
													}
												} else 
													if (fieldName.equalsIgnoreCase(FIELD_VALUT_ACCOUNT)){
														valutAccount = fieldValue;
													} else 
														if (fieldName.equalsIgnoreCase(FIELD_REPLY_CODE)){
															replyCode = fieldValue;
														} else
															ok = false;
			return ok;
		}
		/**
		 * Maps typeOperationName, as taken from the SMS, to a caption and a sign, but only while
		 * typeOperation is unset and a name exists. The first pass looks for a code equal to the
		 * name, ignoring case. If none is found, the second pass takes the first code contained in
		 * the name, and this check is case-sensitive. "+" gives PRIHOD, "-" gives RASHOD, and any
		 * other oper gives NONE. With no match at all, both fields stay as they were.
		 */
		public void updateTypeOperation(ArrayList<PatternList.TypeOperation> typeOperations){
			if (typeOperation == NO_VALUE && typeOperationName != null){
				boolean finded = false;
				for (int i = 0; i < typeOperations.size(); i++) {
					PatternList.TypeOperation typeOper = typeOperations.get(i);
					if (typeOper.getCode().equalsIgnoreCase(typeOperationName)){
						finded = true;
						typeOperationName = typeOper.getCaption();
						String oper = typeOper.getOper();
						typeOperation = MbankDBAdapter.TABLE_JURNAL.TYPE_OPER_NONE;
						if (oper.equals("+")) typeOperation = MbankDBAdapter.TABLE_JURNAL.TYPE_OPER_PRIHOD;
						else if (oper.equals("-")) typeOperation = MbankDBAdapter.TABLE_JURNAL.TYPE_OPER_RASHOD;
						break;
					}
				}
				// The substring pass runs only after the exact pass fails, so an exact code is
				// preferred over one that merely occurs inside the name. Among substring matches,
				// list order decides.
				if (!finded)
					for (int i = 0; i < typeOperations.size(); i++) {
						PatternList.TypeOperation typeOper = typeOperations.get(i);
						if (typeOperationName.contains(typeOper.getCode())){
							finded = true;
							typeOperationName = typeOper.getCaption();
							String oper = typeOper.getOper();
							typeOperation = MbankDBAdapter.TABLE_JURNAL.TYPE_OPER_NONE;
							if (oper.equals("+")) typeOperation = MbankDBAdapter.TABLE_JURNAL.TYPE_OPER_PRIHOD;
							else if (oper.equals("-")) typeOperation = MbankDBAdapter.TABLE_JURNAL.TYPE_OPER_RASHOD;
							break;
						}
					}
		
			}
		}
		/**
		 * Derives the operation type from the balance change and overwrites any type set earlier.
		 * Example: dbBalans 1000 and balans 850 give RASHOD; 850 to 1000 gives PRIHOD; equal
		 * balances give NONE. It does nothing unless both balances are known, so updateidCard must
		 * run first to load dbBalans.
		 */
		public void updateTypeOperationOnCurrentBalans(Context context){
			
			if (dbBalans != Bank.ParsingSmsResult.NO_VALUE && balans != Bank.ParsingSmsResult.NO_VALUE){
				Resources res = context.getResources();
				if (dbBalans > balans){
					typeOperation = MbankDBAdapter.TABLE_JURNAL.TYPE_OPER_RASHOD;
					typeOperationName = res.getString(R.string.jurnal_operation_DefTypeOperRashod);
				}else if(dbBalans < balans){
					typeOperation = MbankDBAdapter.TABLE_JURNAL.TYPE_OPER_PRIHOD;
					typeOperationName = res.getString(R.string.jurnal_operation_DefTypeOperPrihod);
				} else {
					typeOperation = MbankDBAdapter.TABLE_JURNAL.TYPE_OPER_NONE;
					typeOperationName = res.getString(R.string.jurnal_operation_DefTypeOperNone);					
				}
			}
			
		}
	     
		/**
		 * Replaces the currency text from the SMS with the code of the first Valut whose template
		 * equals it, ignoring case. Unknown currency text is left as it is.
		 */
		public void updateValutCaption(ArrayList<Banks.Valut> valuts){
			String code = null;
			if (valutOperation != null){
				code = getValutCodeOfTemplate(valuts, valutOperation);
				if (code!=null) valutOperation = code;
			}
			if (valutAccount != null){
				code = getValutCodeOfTemplate(valuts, valutAccount);
				if (code!=null) valutAccount = code;
			}
		}
		/**
		 * Finds the card row for this result only when idCard is still unset. It tries stricter
		 * queries first: card type and number, then number alone, then card type, then key, and
		 * finally any card of the bank. idBank is used as the filter in every query and is not
		 * assigned by the parsing constructor, so it must be set beforehand. On a match it loads
		 * the id together with the stored balance, currency and service number.
		 */
		public void updateidCard(Context context, MbankDBAdapter db){
			Cursor mCursor = null;
			boolean finded = false;
			if (idCard == NO_VALUE ){
				// поиск первой карты-счета с совпадением по кошельку-карте и номеру карты-счета
				if (cardType != null && cardNumber != null){
					mCursor = db.tableCards.getAllOfCardTypeAndCardNumber(idBank, cardType, cardNumber);
					if(mCursor.moveToFirst()) finded = true;
				}
				// поиск первой карты-счета с совпадением по номеру карты-счета
				if (!finded && cardNumber != null){ 
					// Each fallback closes the previous cursor before replacing it, so at most one
					// cursor stays open, and the last one is closed after the columns are read.
					if (mCursor != null) mCursor.close();
					mCursor = db.tableCards.getAllOfCardNumber(idBank, cardNumber);
					if(mCursor.moveToFirst()) finded = true;
				}
				// поиск первой карты-счета с совпадением по кошельку-карте
				if (!finded && cardType != null){
					if (mCursor != null) mCursor.close();
					mCursor = db.tableCards.getAllOfCardType(idBank, cardType);
					if(mCursor.moveToFirst()) finded = true;
				}
				// поиск первой карты-счета с совпадением по ключу карты-счета
				if (!finded && key != null){
					if (mCursor != null) mCursor.close();
					mCursor = db.tableCards.getAllOfCardType(idBank, key);
					if(mCursor.moveToFirst()) finded = true;
				}
				// поиск первой карты-счета банка без каких либо условий
				if (!finded) {
					if (mCursor != null) mCursor.close();
					mCursor = db.tableCards.getAllOfBank(idBank);
					if(mCursor.moveToFirst()) finded = true;
				}
				if (finded){
					int i_id = mCursor.getColumnIndex("_id");
					int i_balans = mCursor.getColumnIndex("balans");
					int i_valut = mCursor.getColumnIndex("valut");
					int i_servNumber = mCursor.getColumnIndex("serv_number");
					
					idCard = mCursor.getInt(i_id);
					dbBalans = mCursor.getDouble(i_balans);
					dbValut = mCursor.getString(i_valut);
					dbServNumber = mCursor.getString(i_servNumber);
				}else{
					// When even the bank-wide query finds no card, idCard stays NO_VALUE and the
					// user sees a toast instead of an exception.
					Toast.makeText(context, R.string.msg_parsing_noFindCard, Toast.LENGTH_LONG).show();
				}
				if (mCursor != null) mCursor.close();  
			}
		}
		/**
		 * Linear search by template, ignoring case; it returns null when no currency matches, and
		 * callers treat null as "keep the original text".
		 */
		private String getValutCodeOfTemplate(ArrayList<Banks.Valut> valuts, String template){
			String code = null;
			for (int i = 0; i < valuts.size(); i++) {
				Banks.Valut valut = valuts.get(i);
				if (valut.getTemplate().equalsIgnoreCase(template)){
					code = valut.getCode();
					break;
				}
			}
			return code;
		}
	   
	};

	private int id;
	private String caption;
	private String servNumbers;
	private String format_dt;
	private boolean visibleKey;
	private String keyHint;
	private String numberHint;
	private int resIcon;
	private String info;
	private int maxPaySumma;
	private int minPaySumma;
	
	private boolean existCardOper;
	private boolean existPayees;
	
	private ArrayList<CardType> cardTypes;
	private ArrayList<CardOperation> cardOperations;
	private ArrayList<Payment> payments;
	private SplitSmsList splitSmsList;
	private PatternList patternList;
	

	/**
	 * Reads the bank element. id, min_pay_summa and max_pay_summa go through Integer.parseInt, so
	 * a missing or non-numeric attribute (DOM returns "" for a missing one) throws
	 * NumberFormatException. Boolean attributes that are absent read as false. The info text is
	 * the first child node, so the bank element needs content.
	 */
	public Bank(Context context, Element elbank) {
		id = Integer.parseInt(elbank.getAttribute("id"));
		caption = elbank.getAttribute("caption");
		servNumbers = elbank.getAttribute("serv_numbers");
		existCardOper = Boolean.parseBoolean(elbank.getAttribute("exist_card_oper"));
		existPayees = Boolean.parseBoolean(elbank.getAttribute("exist_payees"));
		minPaySumma = Integer.parseInt(elbank.getAttribute("min_pay_summa"));
		maxPaySumma = Integer.parseInt(elbank.getAttribute("max_pay_summa"));
		format_dt = elbank.getAttribute("format_dt");
		visibleKey = Boolean.parseBoolean(elbank.getAttribute("visible_key"));
		keyHint = elbank.getAttribute("key_hint");
		numberHint = elbank.getAttribute("number_hint");
		String str_ToIcon = context.getPackageName()+":drawable/"+elbank.getAttribute("icon");				
		resIcon = context.getResources().getIdentifier(str_ToIcon, null, null);
		info  = elbank.getFirstChild().getNodeValue();
		
		cardTypes = new ArrayList<CardType>();
		NodeList nlCardTypes = elbank.getElementsByTagName("card_types_codes");
		if (nlCardTypes.getLength()>0){
			Element elCardtypes = (Element) nlCardTypes.item(0);
			NodeList nlCardtype = elCardtypes.getElementsByTagName("card_types_code");		
			for (int i=0; i < nlCardtype.getLength(); i++) {
				Element elCardType = (Element) nlCardtype.item(i);
				cardTypes.add(new CardType(elCardType));
			}			
		}

		cardOperations = new ArrayList<CardOperation>();
		// Card operations and payees are read only when their flag attribute is "true". Otherwise
		// the lists stay empty but non-null, so the count getters return 0.
		if (existCardOper){
			NodeList nlCardOperations = elbank.getElementsByTagName("card_operations");
			if (nlCardOperations.getLength()>0){
				Element elCardOperations = (Element) nlCardOperations.item(0);
				NodeList nlCardOperation = elCardOperations.getElementsByTagName("card_operation");		
				for (int i=0; i < nlCardOperation.getLength(); i++) {
					Element elCardOperation = (Element) nlCardOperation.item(i);
					cardOperations.add(new CardOperation(elCardOperation));
				}			
			}
		}

		payments = new ArrayList<Payment>();
		if (existPayees) {
			NodeList nlpayees = elbank.getElementsByTagName("payees");				
			if (nlpayees.getLength()>0){
				Element elPayees = (Element) nlpayees.item(0);
				NodeList nlPayee = elPayees.getElementsByTagName("payee");				
				for (int i=0; i < nlPayee.getLength(); i++) {
					Element elPayee = (Element) nlPayee.item(i);
					payments.add(new Payment(context, elPayee));
				}				
			}
		}
		
		// Загрузка шаблонов для разбиения входящего смс на отдельные сегменты 
		NodeList nlSplitSms = elbank.getElementsByTagName("split_sms");
		// Both lists are always created, even when the elements are absent, so splitSms and
		// ParseSms can loop over them without null checks.
		splitSmsList = new SplitSmsList(nlSplitSms); 
		
		// Загрузка шаблонов для рапознавания смс
		NodeList nlPatterns = elbank.getElementsByTagName("patterns");
		patternList = new PatternList(nlPatterns);
		

	}	

	public int getId() {
		return id;
	}

	public String getCaption() {
		return caption;
	}
	public int getResIcon() {
		return resIcon;
	}

	public int getMaxPaySumma(){
		return maxPaySumma;
	}
	
	public int getMinPaySumma(){
		return minPaySumma;
	}
	
	public String[] getServNumbers(){
		// Split on commas without trimming, so "900, 901" yields " 901" with a leading space,
		// which then fails equality checks elsewhere.
		return servNumbers.split(",");
	}
	
	public String[] getDateFormats(){ 
		return format_dt.split(";");
	}

	
	public boolean isVisibleFieldHint(){
		return visibleKey;
	}
	public String getKeyHint(){
		return keyHint;
	}
	public String getNumberHint(){
		return numberHint;
	}
	
	/**
	 * Returns the index of the matching service number, ignoring case, and 0 when nothing matches.
	 * An unknown number therefore looks the same as the first one.
	 */
	public int getPositionOfServNumber(String servNumber) {
		
		int position = 0;
		String[] servnumbers = getServNumbers();
		for (int i = 0; i < servnumbers.length; i++) {
			if (servnumbers[i].equalsIgnoreCase(servNumber)){
				position = i;
				break; 
			}
		}
		return position;
	}
	
	/**
	 * Returns the template for a card type code, or an empty string when the code is not listed;
	 * code must not be null.
	 */
	public String getCardTypeOnCode(String code){
		String template = "";
		for (int i=0; i < cardTypes.size(); i++) {
			CardType ct = cardTypes.get(i);
			if (code.equalsIgnoreCase(ct.getCode())) {
				template = ct.getTemplate();
				break;
			}
		}
		return template;
	}
	
	public String getInfo() {
		return info;
	}

	public int getCardOperationCount(){
		return cardOperations.size();
	}
	public CardOperation getCardOperation(int position){
		return cardOperations.get(position);
	}
	public long getCardOperationItemId(int position){
		return position;
	}
	public boolean isExistPayees(){
		return existPayees;
	}
	public boolean isExistCardOper(){
		return existCardOper;
	}

	public int getPaymentCount(){
		return payments.size();
	}
	public Payment getPayment(int position){
		return payments.get(position);
	}
	public long getPaymentItemId(int position){
		return position;
	}
	/**
	 * Index of the first payee with this template, ignoring case, or 0 when none matches, which is
	 * the same as the first payee.
	 */
	public int getPaymentPositionOfTemplate(String template) {
		
		int position = 0;
		for (int i=0; i < payments.size(); i++) {
			Payment p = payments.get(i);
			if (p.getTemplate().equalsIgnoreCase(template)){
				position = i;
				break; 
			}
		}
		return position;
	}

	public int getPaymentIconResOfTemplate(String template) {
			
			// Falls back to the generic pt_ofter icon when no payee has the template.
			int resIcon = R.drawable.pt_ofter;
			for (int i=0; i < payments.size(); i++) {
				Payment p = payments.get(i);
				if (p.getTemplate().equalsIgnoreCase(template)){
					resIcon = p.getResIcon();
					break; 
				}
			}
			return resIcon;
		}
	// возратить массив строк разбитного сообщения
	public String[] splitSms(String smsMsg){
		
		// Tries every splitter rule, and a later matching rule overwrites an earlier result, so
		// the last match in list order wins. On a match the fragments are deleted from the text,
		// then it is split on the split symbol, which String.split treats as a regex. With no
		// match the result is a one-element array holding the original message.
		String resultMsg[] = null; 
		String[] replacePatterns;
		String msg = smsMsg;
		Pattern pattern;
		for (int i = 0; i < splitSmsList.getCount(); i++) {
			SplitSmsList.SplitSms splitSms = splitSmsList.getItem(i);
			pattern = splitSms.getPattern();
			Matcher matcher = pattern.matcher(msg);
			if (matcher.matches()){
				replacePatterns = splitSms.getReplacePatterns();
				for (String string : replacePatterns) {
					// msg is reassigned here and carries over to later rules, so after one rule
					// matches, the following rules are tested against the already cleaned text.
					msg = msg.replaceAll(string, "");
				}
				resultMsg = msg.split(splitSms.getSplitSymbol());
			}
		}
		if (resultMsg == null) {
			resultMsg = new String[1];
			resultMsg[0] = smsMsg;
		}
				
		return resultMsg;
	}

	// возратить данные разобранного сообщения
	public ParsingSmsResult ParseSms(String smsMsg){
		
		// Tries patterns in list order and stops at the first full match (matches, not find).
		// Returns null when no pattern matches, so callers must check for null.
		ParsingSmsResult parsingSmsResult = null;
		Pattern pattern;
		int i = 0;
		while(i < patternList.getPatternsCount()) {
			PatternList.PatternTemplate patternTemplate = patternList.getPatternTemplate(i);
			pattern = patternTemplate.getPattern();
			Matcher matcher = pattern.matcher(smsMsg);
			if (matcher.matches()){
				parsingSmsResult = new ParsingSmsResult(smsMsg, patternTemplate);
				String[] groups = patternTemplate.getGroups();
				// Group numbers start at 1 and map to names at index g-1. The regex must have at
				// least as many groups as there are names, or matcher.group throws. Empty or
				// unmatched groups are skipped, so those fields keep their defaults.
				for (int g = 1; g <= groups.length; g++) {
					 String value = matcher.group(g);
					 if (value!=null && value.length()>0)
						 parsingSmsResult.add(groups[g-1], value.trim());
				}
				break;
			}
			i++;
		}
		if (parsingSmsResult != null){
			// Operation type is resolved here from the bank's type table. Balance-based typing and
			// card lookup need a Context and database, so they are left to the separate update
			// methods.
			parsingSmsResult.updateTypeOperation(patternList.getTypeOperations());
		}
				
		return parsingSmsResult;
	}
     
	/**
	 * Wraps the copy constructor, because the inner class needs an enclosing Bank instance to be
	 * created.
	 */
	public ParsingSmsResult createCorrectItem(ParsingSmsResult parsingSmsResult, String correctRowCaption, double summOt){
		return new ParsingSmsResult(parsingSmsResult, correctRowCaption, summOt);
	}
}
