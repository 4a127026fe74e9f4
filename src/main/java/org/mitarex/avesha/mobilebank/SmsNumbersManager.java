/*
 * Finds bank service phone numbers and imports bank SMS. getServNumbers builds a list of (bank id,
 * number) pairs from the stored cards. When the "useAnyServiseNumberBank" preference is on, it
 * adds every service number each of those banks defines. loadIncommingSmsToJurnal reads the SMS
 * inbox ordered by date and keeps messages whose sender exactly matches a listed number. It tags
 * each with the bank id and passes them all to Banks for parsing. The context must be an Activity,
 * because it is cast for that final call.
 */
package org.mitarex.avesha.mobilebank;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.ArrayList;

public class SmsNumbersManager {
		
	private Context ctx;
	private static final Uri SMS_INBOX = Uri.parse("content://sms/inbox");

	//
	// Constructor
	//
	public SmsNumbersManager(Context ctx) {
		this.ctx = ctx;
	}
	
	//
	// Получить список сервисных номеров банков.
	// 
	public ServNumbersBanksList getServNumbers() {
		ServNumbersBanksList servNumbersBanksList = new ServNumbersBanksList();
		ApplicationEx app = (ApplicationEx) ctx.getApplicationContext();
		MbankDBAdapter db = app.getDBAdapter();
		// Defaults to false, so only the numbers stored on cards are matched unless the user
		// enables this preference.
		boolean useAnyServNumbers = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("useAnyServiseNumberBank", false);
		Cursor c = db.tableCards.getAllRowsCursor();
		c.moveToFirst();
		while (!c.isAfterLast()) {
			int idBank = c.getInt(MbankDBAdapter.TABLE_CARDS.ID_BANK_COLUMN);
			String servNumber = c.getString(MbankDBAdapter.TABLE_CARDS.SERV_NUMBER_COLUMN);
			servNumbersBanksList.add(idBank, servNumber);
			c.moveToNext();
		}
		c.close();
		if (useAnyServNumbers) {
			servNumbersBanksList.appendOfterServNumbersOfBanks(app.getBanks());
		}
		return servNumbersBanksList;
	}

	//
	// Загрузить из "Входящих СМС сообщений" в Журнал операций все сообщения от сервисных номеров банков.
	//
	public void loadIncommingSmsToJurnal() { 
		ServNumbersBanksList servNumbersBanks = getServNumbers();
		// Ordering by date hands messages to the parser in ascending date order, the SQL default.
		final String SORT_ORDER = "date";
		Cursor c = ctx.getContentResolver().query(
				SMS_INBOX,
				new String[] { "address", "body" },
				null, null, SORT_ORDER);

		if (c != null) {
			ArrayList<IncommingSmsFromBank> incommingSmsFromBank = new ArrayList<IncommingSmsFromBank>();
			c.moveToFirst();
			while (!c.isAfterLast()) {
				// Indexes 0 and 1 follow the projection order: address, then body.
				String address = c.getString(0);
				String body = c.getString(1);
				int idBank = servNumbersBanks.getIdBankOfIncommingNumber(address);
				if (idBank != ServNumbersBanksList.NO_SERVICE_NUMBER ) {
					incommingSmsFromBank.add(new IncommingSmsFromBank(idBank, address, body));
				}
				c.moveToNext();
			}
			c.close();			
			if (incommingSmsFromBank.size() > 0) {
				ApplicationEx app = (ApplicationEx) ctx.getApplicationContext();
				// Called only when at least one bank message was found; the cast requires ctx to
				// be an Activity.
				app.getBanks().ParseIncommingSmsFromStorage((Activity) ctx, incommingSmsFromBank);
			}
		}
	}	
	
	//
	// SMS-сообщение от сервисного номера банка
	//
	public class IncommingSmsFromBank {
		public int idBank;
		public String address;
		public String body;
		
		public IncommingSmsFromBank(int idBank, String address, String body) {
			this.idBank = idBank;
			this.address = address;
			this.body = body;
		}
	}
	
	//
	// Список сервисных номеров банков.
	//
	public class ServNumbersBanksList {
		
		public static final int NO_SERVICE_NUMBER = -1;
		
		/**
		 * Pairs are unique by bank id and number together, so the same number can appear once for
		 * each of two banks.
		 */
		private ArrayList<ServNumbersBanks> lsServNumbersBanks;
		
		public ServNumbersBanksList() {
			lsServNumbersBanks = new ArrayList<ServNumbersBanksList.ServNumbersBanks>();
		}
		
		private boolean inList(int idBank, String servNumber) {
			boolean inList = false;
			for (int i = 0; i < lsServNumbersBanks.size(); i++) {
				ServNumbersBanks snb = lsServNumbersBanks.get(i);
				if ((snb.getIdBank() == idBank) && (snb.getServNumber().equals(servNumber))) {
					inList = true;
					break;
				}
			}
			return inList;
		}
		
		public void add(int idBank, String servNumber) {
			// Duplicate pairs from several cards of one bank with the same number are stored once.
			if (!inList(idBank, servNumber)) {
				lsServNumbersBanks.add(new ServNumbersBanks(idBank, servNumber));				
			}
		}
		
		//
		// Расширить единичными номерами из сервисных номеров банка 
		//
		public void appendOfterServNumbersOfBanks(Banks banks) {
			// size() is re-read each pass, so newly appended pairs are visited too. Their bank's
			// numbers are all present by then, so inList blocks further additions and the loop
			// ends.
			for (int i = 0; i < lsServNumbersBanks.size(); i++) {
				ServNumbersBanks snb = lsServNumbersBanks.get(i);
				int idBank = snb.getIdBank();
				String[] servNumbers = banks.getBank(idBank).getServNumbers();
				for (String s : servNumbers) {
					if (!inList(idBank, s)) {
    					lsServNumbersBanks.add(new ServNumbersBanks(idBank, s));
					}
				}
			}
		}
		
		/**
		 *  Получить Id банка по из номеру
		 */
		public int getIdBankOfIncommingNumber(String fromNumber) {
			int idBank = ServNumbersBanksList.NO_SERVICE_NUMBER;
			for (int i = 0; i < lsServNumbersBanks.size(); i++) {
				ServNumbersBanks snb = lsServNumbersBanks.get(i);
				// Matching is exact string equality. The first pair in list order wins, which is
				// the card-derived entries before appended ones. An address written in another
				// format yields NO_SERVICE_NUMBER.
				if (snb.getServNumber().equals(fromNumber)) {
					idBank = snb.getIdBank();
					break;
				}
			}
			return idBank;
		}
		
		private class ServNumbersBanks {
			private int idBank;
			private String servNumber;
			
			public ServNumbersBanks(int idBank, String servNumber) {
				this.idBank = idBank;
				this.servNumber = servNumber;
			}
			
			public int getIdBank() {
				return idBank;
			}
			
			public String getServNumber() {
				return servNumber;
			}
			
		}		
	}
	

}
