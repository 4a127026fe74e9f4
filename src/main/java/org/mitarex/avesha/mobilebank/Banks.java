/*
 * Loads the catalogue of card types, currencies and banks from banks.xml, taking the copy in the
 * card folder when it exists and the bundled raw resource otherwise, and turns bank SMS into
 * database changes. An incoming message is logged, split by its bank, and each part parsed into a
 * ParsingSmsResult; successful results are routed by action to a reply notification, a card
 * balance update or a journal entry. Messages read back from storage take a narrower path on a
 * worker thread: only journal entries are made, and the journal and balance broadcasts and widget
 * update are sent once at the end. The db field is fetched from the application at the start of
 * each parsing entry point and used by every helper after it.
 */
package org.mitarex.avesha.mobilebank;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Banks
{
	/**
	 * Sent with no extras after card balances or journal rows change.
	 */
	public static final String BROADCAST_ACTION_UPDATE_BALANS = 
			"org.mitarex.avesha.mobilebank.UpdateBalansEvent";
	public static final String BROADCAST_ACTION_INSERT_JURNAL = 
			"org.mitarex.avesha.mobilebank.InsertJurnalEvent";
	private final static String fileName = "banks.xml";
	private Context context;
	private Intent broadcastUpdateBalans = new Intent(BROADCAST_ACTION_UPDATE_BALANS);
	private Intent broadcastInsertJurnal = new Intent(BROADCAST_ACTION_INSERT_JURNAL);
	private ArrayList<Bank> banks;
	private ArrayList<BankCardsType> bankCardsTypes;
	private ArrayList<Valut> valuts;
	private MbankDBAdapter db;
	/**
	 * Set only while ParseIncommingSms runs and cleared at its end; createCorrectItem in
	 * insertToDataBase is called on it.
	 */
	Bank curentParsingBank = null;
	/**
	 * Counts reply notifications for the life of this object; nothing here resets it, and it
	 * becomes the number shown on the notification.
	 */
	private int countShowNotification = 0;
	
	public Banks(Context context)
	{
		this.context = context;
		readFromXml();
	}
	
	private void readFromXml()
	{
		bankCardsTypes = new ArrayList<BankCardsType>();
		valuts = new ArrayList<Valut>();
		banks = new  ArrayList<Bank>();
		
		Resources res = context.getResources();
		try
		{
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();

			Document doc;
			
			// A file in the card folder takes priority; without it the raw resource banks is
			// parsed.
			File pathToFile = new File(MobileBank.Constants.PATH_TO_CARD + "/" + fileName);
			if(pathToFile.exists())
			{
				doc = builder.parse(pathToFile);
			}
			else
			{
				doc = builder.parse(new InputSource(res.openRawResource(R.raw.banks)));
			}
			
			// getElementsByTagName searches the whole document, so nesting does not matter and
			// list order follows document order.
			NodeList nlCardsTypes = doc.getElementsByTagName("card_type");
			Element elCardType;
			for (int i = 0; i < nlCardsTypes.getLength(); i++)
			{
				elCardType = (Element) nlCardsTypes.item(i);
				bankCardsTypes.add(new BankCardsType(elCardType));
			}
			
			NodeList nlValut = doc.getElementsByTagName("valut");
			Element elValut;
			for (int i = 0; i < nlValut.getLength(); i++)
			{
				elValut = (Element) nlValut.item(i);
				valuts.add(new Valut(elValut));
			}
			
			NodeList banksItems = doc.getElementsByTagName("bank");
			Element bankItem;
			for (int i = 0; i < banksItems.getLength(); i++)
			{
				bankItem = (Element) banksItems.item(i);
				banks.add(new Bank(context, bankItem));
			}

		}
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
			// Every parse or IO failure is rethrown unchecked, so the constructor, and
			// ApplicationEx.getBanks with it, fails instead of leaving partly filled lists.
			throw new RuntimeException(e);
		}
		catch (FactoryConfigurationError e)
		{
			e.printStackTrace();
			throw new RuntimeException(e);

		}
		catch (Resources.NotFoundException e)
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		catch (SAXException e)
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
	public int getCount()
	{
		return banks.size();
	}
	
	/**
	 * Looks a bank up by its id, not by list position. If no id matches, the loop ends on the last
	 * bank and that is returned; only an empty list yields null.
	 */
	public Bank getBank(int index)
	{
		Bank bank = null;
		for(int i = 0; i< banks.size(); i++)
		{
			bank =banks.get(i);
			if (bank.getId() == index)
				break;
		}
		return bank;
	}
	
	public String[] getCardsTypesCaption()
	{
		String[] strCaption = new String[bankCardsTypes.size()];
		for (int i = 0; i < bankCardsTypes.size(); i++)
		{
			strCaption[i] = bankCardsTypes.get(i).getCaption();
		}
		return strCaption;
	}
	
	public String getCardTypeIconName(int index)
	{
		return bankCardsTypes.get(index).getIconName();
	}
	
	public String getCardTypeCode(int index)
	{
		return bankCardsTypes.get(index).getCode();
	}

	/**
	 * Matches the icon name ignoring case; an unknown name returns 0, the same as a match on the
	 * first entry.
	 */
	public int getPositionCardTypeOfIconName(String iconName)
	{
		int position = 0;
		BankCardsType bct;
		for (int i = 0; i < bankCardsTypes.size(); i++)
		{
			bct = bankCardsTypes.get(i);
			if (bct.getIconName().equalsIgnoreCase(iconName))
			{
				position = i;
				break;
			}
		}
		return position;
	}
	
	/**
	 * Joins the captions of visible currencies with commas and splits them back, so the array
	 * holds only visible currencies, in catalogue order.
	 */
	public String[] getValutsCaption()
	{
		StringBuilder sb = new StringBuilder();
		int count = valuts.size();
		for (int i = 0; i < count; i++)
		{
			if (valuts.get(i).getVisible())
			{
				if (sb.length() > 0)
					sb.append(",");

				sb.append(valuts.get(i).getCaption());
			}
		}
		
		return sb.toString().split(",");
	}
	
	public String getValutCode(int index)
	{
		return valuts.get(index).getCode();
	}
	
	/**
	 * Returns the catalogue index of the code, matched ignoring case, or 0 when absent; this index
	 * counts hidden currencies too, unlike positions in getValutsCaption.
	 */
	public int getPositionValutOfCode(String code)
	{
		int position = 0;
		for (int i = 0; i < valuts.size(); i++)
		{
			if (valuts.get(i).getCode().equalsIgnoreCase(code))
			{
				position = i;
				break;
			}
		}
		return position;
	}

	
	/**
	 * Synchronized, so two live messages never share curentParsingBank or the db field at once.
	 * The raw text is logged first, so it is kept even when no part parses. Example: a message
	 * split into two parts, one with resultOperation true and one returning null, yields one
	 * processed result.
	 */
	public synchronized void ParseIncommingSms(int idBank, String msg, String fromNumber)
	{
		ApplicationEx app = (ApplicationEx)context.getApplicationContext();
		db = app.getDBAdapter();
		db.tableLogSMS.insertIncomingLog(System.currentTimeMillis(), msg);
		
		curentParsingBank = getBank(idBank);
		
		Bank.ParsingSmsResult parsingSmsResult;
		String[] splitSms = curentParsingBank.splitSms(msg);
		for(String splitMsg : splitSms)
		{
			parsingSmsResult = curentParsingBank.ParseSms(splitMsg);
			if (parsingSmsResult != null)
			{
				if (parsingSmsResult.resultOperation)
				{
					// Currency captions are filled from the catalogue, and sender and bank id are
					// copied in for the handlers, which use them for the reply number and the
					// notification icon.
					parsingSmsResult.updateValutCaption(valuts);
					parsingSmsResult.fromNumber = fromNumber;
					parsingSmsResult.idBank = idBank;
					processResultParsing(parsingSmsResult);
				}
			}
		}
		curentParsingBank = null;
	}
	
	//logic processing incomming sms from storage
	public void ParseIncommingSmsFromStorage(Activity activity, final ArrayList<SmsNumbersManager.IncommingSmsFromBank> incommingSmsFromBank)
	{
		final String msg = context.getResources().getString(R.string.msg_loadSmsPrpgress);
		final ProgressDialog dlg = new ProgressDialog(activity);
		dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dlg.setMessage(msg);
		dlg.setMax(incommingSmsFromBank.size());
		dlg.setCancelable(false);
		dlg.show();
		
		new Thread(new Runnable()
		{
			// The Handler is built in a field initializer, which runs when the Runnable is
			// constructed on the calling thread, so progress messages are handled on that thread's
			// looper.
			private Handler handler = new Handler(){
				@Override
				public void handleMessage(Message msg) 
				{
					dlg.incrementProgressBy(1);
				}
			};
			@Override
			public void run() {
				try
				{
					ApplicationEx app = (ApplicationEx)context.getApplicationContext();
					db = app.getDBAdapter();
					
					Bank curentLoadBank;
					String[] splitSms ;
					Bank.ParsingSmsResult parsingSmsResult;
					SmsNumbersManager.IncommingSmsFromBank item;
					
					for(int i = 0; i< incommingSmsFromBank.size(); i++)
					{
						item = incommingSmsFromBank.get(i);
						
						curentLoadBank = getBank(item.idBank);
						splitSms = curentLoadBank.splitSms(item.body);
						for(String splitMsg : splitSms)
						{
							parsingSmsResult = curentLoadBank.ParseSms(splitMsg);
							if (parsingSmsResult != null)
							{
								if (parsingSmsResult.resultOperation)
								{
									parsingSmsResult.updateValutCaption(valuts);
									parsingSmsResult.fromNumber = item.address;
									parsingSmsResult.idBank = item.idBank;
									parsingSmsResult.isLoadFromStorage = true;
									processResultParsingFromStorage(parsingSmsResult);
								}
							}
						}
						// One progress step per stored message, whatever its number of parts,
						// matching setMax above.
						handler.sendMessage(handler.obtainMessage());
					}
					// Broadcasts happen once after the whole batch, because storage results skip
					// the per-row broadcasts in insertToDataBase and updateBalans.
					context.sendBroadcast(broadcastInsertJurnal);
					context.sendBroadcast(broadcastUpdateBalans);
					Utils.broadcastOnUpdateWidget(context);
				}
				finally
				{
					// The finally block dismisses the non-cancelable dialog even when parsing
					// throws.
					dlg.dismiss();
				}
			}
		}).start();
	}
	
	private void processResultParsing(Bank.ParsingSmsResult parsingSmsResult)
	{
		// A replyNumber of "0" means reply to the sender, "1" means the service number stored for
		// the matched card, and anything else is used as the number itself; null, empty or an
		// unmatched card falls back to the sender.
		if(parsingSmsResult.action.equals(Bank.ParsingSmsResult.ACTION_REPLY_SMS))
		{
			if(parsingSmsResult.replyCode != null)
			{
				String servNumber = null;
				if(parsingSmsResult.replyNumber != null && parsingSmsResult.replyNumber.length() > 0)
				{
					if(parsingSmsResult.replyNumber.equalsIgnoreCase("0"))
					{
						servNumber = parsingSmsResult.fromNumber;
					}
					else if (parsingSmsResult.replyNumber.equalsIgnoreCase("1"))
					{
						parsingSmsResult.updateidCard(context, db);
						
						if (parsingSmsResult.idCard != Bank.ParsingSmsResult.NO_VALUE)
							servNumber = parsingSmsResult.dbServNumber;
					}
					else
					{
						servNumber = parsingSmsResult.replyNumber; 
					}
				}
				
				
				if (servNumber == null)
					servNumber = parsingSmsResult.fromNumber;
				
				
				// The intent carries the reply code, template, target number and original text to
				// ReplySendSms when the notification is tapped.
				Intent i = new Intent(context, ReplySendSms.class);
				i.putExtra("replyCode", parsingSmsResult.replyCode);
				i.putExtra("replyTemplate", parsingSmsResult.replyTemplate);
				i.putExtra("servNumber", servNumber);
				i.putExtra("smsText", parsingSmsResult.sms);
				i.putExtra("id_notify", ReplySendSms.NOTIFY_MOBILEBANK_REPLYSENDSMS_ID);
				showNotify(i, getBank(parsingSmsResult.idBank).getResIcon());
			}
		}
		else
			if(parsingSmsResult.action.equals(Bank.ParsingSmsResult.ACTION_UPDATE_BALANS))
			{
				// A balance action without a parsed balance, or whose card updateidCard cannot
				// match, is ignored.
				if(parsingSmsResult.balans != Bank.ParsingSmsResult.NO_VALUE)
				{
					parsingSmsResult.updateidCard(context, db);
					if(parsingSmsResult.idCard != Bank.ParsingSmsResult.NO_VALUE)
					{
						updateBalans(parsingSmsResult);
						Utils.broadcastOnUpdateWidget(context);
					}
				}
			}
			else
				if(parsingSmsResult.action.equals(Bank.ParsingSmsResult.ACTION_INSERT_TO_JURNAL))
				{
					if(parsingSmsResult.summa != Bank.ParsingSmsResult.NO_VALUE)
					{
						parsingSmsResult.updateidCard(context, db);
						
						if(parsingSmsResult.idCard != Bank.ParsingSmsResult.NO_VALUE)
						{
							// When the SMS gives no operation type, it is taken from the bank's
							// current journal view; if that also fails the row is stored as
							// TYPE_OPER_NONE.
							if(parsingSmsResult.typeOperation == Bank.ParsingSmsResult.NO_VALUE)
							{
								//Get type operation on current grid "Jurnal" of selected Bank 
								parsingSmsResult.updateTypeOperationOnCurrentBalans(context);
								if(parsingSmsResult.typeOperation == Bank.ParsingSmsResult.NO_VALUE)
									parsingSmsResult.typeOperation = MbankDBAdapter.TABLE_JURNAL.TYPE_OPER_NONE;
							}
							insertToDataBase(parsingSmsResult);
							Utils.broadcastOnUpdateWidget(context);
							
							ApplicationEx app = (ApplicationEx)context.getApplicationContext();
							// The operation sound plays only here; the storage path never calls
							// it.
							app.getSoundManager().playTypeOperationSound(parsingSmsResult);
						}
					}
				}
	}
	
	/**
	 * Stored messages only create journal rows; reply and balance actions are ignored here, so a
	 * batch import sends no reply notifications and sets no balance directly.
	 */
	private void processResultParsingFromStorage(Bank.ParsingSmsResult parsingSmsResult)
	{
		if (parsingSmsResult.action.equals(Bank.ParsingSmsResult.ACTION_INSERT_TO_JURNAL))
		{
			if (parsingSmsResult.summa != Bank.ParsingSmsResult.NO_VALUE)
			{
				parsingSmsResult.updateidCard(context, db);
				if(parsingSmsResult.idCard != Bank.ParsingSmsResult.NO_VALUE)
				{
					if(parsingSmsResult.typeOperation == Bank.ParsingSmsResult.NO_VALUE)
					{
						//Get type operation on current grid "Jurnal" of selected Bank
						parsingSmsResult.updateTypeOperationOnCurrentBalans(context);
						if(parsingSmsResult.typeOperation == Bank.ParsingSmsResult.NO_VALUE)
							parsingSmsResult.typeOperation = MbankDBAdapter.TABLE_JURNAL.TYPE_OPER_NONE;
					}
					insertToDataBase(parsingSmsResult);
				}
			}
		}
	}
	
	private void updateBalans(Bank.ParsingSmsResult parsingSmsResult)
	{
		// Both branches write the same balance; only live results also broadcast and record the
		// card as last updated.
		if(parsingSmsResult.isLoadFromStorage)
		{
			db.tableCards.updateBalans(parsingSmsResult.idCard, parsingSmsResult.balans);
		}
		else
		{
			db.tableCards.updateBalans(parsingSmsResult.idCard, parsingSmsResult.balans);
			context.sendBroadcast(broadcastUpdateBalans); //force event update 
			
			//save last updating balans
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt(MobileBank.Constants.LAST_UPDATE_IDCARD, parsingSmsResult.idCard);
			// commit writes synchronously, so LAST_UPDATE_IDCARD is stored before this method
			// returns.
			editor.commit();
		}
	}

	private void insertToDataBase(Bank.ParsingSmsResult parsingSmsResult)
	{
		if (!parsingSmsResult.isLoadFromStorage)
		{
			// Location is recorded only for live messages.
			Utils.PositionManager.getCurrentLocation(context, parsingSmsResult);
		}
		
		boolean checkCorrectRows = true;
		// When the SMS has no balance but the card has one in the same currency, the balance is
		// computed: income adds summa, expense subtracts it. Example: dbBalans 500 with income 200
		// gives balans 700, written to the card at once. Correction rows are then skipped.
		if (parsingSmsResult.typeOperation != MbankDBAdapter.TABLE_JURNAL.TYPE_OPER_NONE)
		{
			if (parsingSmsResult.balans == Bank.ParsingSmsResult.NO_VALUE)
			{
				if (parsingSmsResult.dbBalans != Bank.ParsingSmsResult.NO_VALUE)
				{
					if (parsingSmsResult.valutOperation != null && parsingSmsResult.dbValut != null
							&& parsingSmsResult.valutOperation.equalsIgnoreCase(parsingSmsResult.dbValut))
					{
						//No corect rows if computing balans!
						checkCorrectRows = false;
						
						if (parsingSmsResult.typeOperation == MbankDBAdapter.TABLE_JURNAL.TYPE_OPER_PRIHOD)
							parsingSmsResult.balans = parsingSmsResult.dbBalans + parsingSmsResult.summa;
						if (parsingSmsResult.typeOperation == MbankDBAdapter.TABLE_JURNAL.TYPE_OPER_RASHOD)
							parsingSmsResult.balans = parsingSmsResult.dbBalans - parsingSmsResult.summa;

						//update dbBalans assing balans for correct next values in jurnal for TYPE_BALANS
						parsingSmsResult.dbBalans = parsingSmsResult.balans;

						updateBalans(parsingSmsResult);
					}
				}
			}
		}
		
		db.tableJurnal.insert(parsingSmsResult);
		
		// Only for balances reported by the SMS. The inner !isLoadFromStorage test guarantees
		// curentParsingBank is set for createCorrectItem.
		if(checkCorrectRows && parsingSmsResult.dbBalans != Bank.ParsingSmsResult.NO_VALUE && parsingSmsResult.balans != Bank.ParsingSmsResult.NO_VALUE)
		{
			//correct rows
			if (!parsingSmsResult.isLoadFromStorage 
					&& parsingSmsResult.valutOperation != null && parsingSmsResult.dbValut != null
					&& parsingSmsResult.valutOperation.equalsIgnoreCase(parsingSmsResult.dbValut))
			{
				// The part of the drop from the previous balance that this operation does not
				// account for becomes a correction row. Example: dbBalans 1000, summa 100 and
				// reported balans 850 give summaOt 1000 - (850 + 100) = 50, so a row of 50 is
				// inserted; a result of 0 or less adds nothing.
				double summaOt = parsingSmsResult.dbBalans
						- (parsingSmsResult.balans + parsingSmsResult.summa);
				
				if (summaOt > 0)
				{
					String correctRowCaption = context.getResources().getString(
							R.string.jurnal_operation_corretRow);

					// create item jurnal for insert to database
					Bank.ParsingSmsResult item = curentParsingBank
							.createCorrectItem(parsingSmsResult, correctRowCaption,
									summaOt);
					
					//insert to bd correct rows
					db.tableJurnal.insert(item);
				}
			}
				
			// Stores the reported balance on the card whenever both values are present, even when
			// currencies differ or the row came from storage.
			updateBalans(parsingSmsResult);
		}
		
		if(!parsingSmsResult.isLoadFromStorage)
			context.sendBroadcast(broadcastInsertJurnal);
	}
	
	private void showNotify(Intent i, int idIconTray)
	{
		// From the second notification on, the running count is shown as the number on the
		// notification.
		countShowNotification++;
		
		NotificationManager mgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Resources res = context.getResources();
		String title = res.getString(R.string.app_name);
		String message = res.getString(R.string.notify_mst_replySms);
		Notification note = new Notification(idIconTray, title, System.currentTimeMillis());
		i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent, so a tap opens ReplySendSms
		// with the latest reply's extras.
		PendingIntent pi = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
		note.setLatestEventInfo(context, title, message, pi);
		
		//show count sms
		if (countShowNotification > 1)
		{
			note.number = countShowNotification;
		}
		
		//vibrate
		note.vibrate = new long[] {200, 200, 200 };
		
		
		//-- LED colors --//
		note.ledOffMS = 2; 
		note.ledOnMS = 5;

		// FLAG_SHOW_LIGHTS makes the LED use the on and off times above; every reply notification
		// uses one id, so each replaces the previous one.
		note.flags |= Notification.FLAG_SHOW_LIGHTS;
		
		//-- /LED colors --//
		
		mgr.notify(ReplySendSms.NOTIFY_MOBILEBANK_REPLYSENDSMS_ID, note);
	}
	
	
	
	/**
	 * Card type read from a card_type element's code, caption and icon attributes; an absent
	 * attribute gives an empty string.
	 */
	private class BankCardsType
	{
		private String caption;
		private String iconName;
		private String code;
		
		public BankCardsType(Element elCardType)
		{
			this.code = elCardType.getAttribute("code");
			this.caption = elCardType.getAttribute("caption");
			this.iconName = elCardType.getAttribute("icon");
		}
		
		public String getCaption()
		{
			return caption;
		}
		
		public String getIconName()
		{
			return iconName;
		}
		
		public String getCode()
		{
			return code;
		}
	}
	
	public class Valut
	{
		private String code;
		private String template;
		private String caption;
		private boolean visible;
		
		public Valut(Element elValut)
		{
			this.template = elValut.getAttribute("template");
			this.caption = elValut.getAttribute("caption");
			this.code = elValut.getAttribute("code");
			// parseBoolean is true only for "true" in any case, so a missing or other value hides
			// the currency from getValutsCaption.
			this.visible = Boolean.parseBoolean(elValut.getAttribute("visible"));
		}
		
		public String getCaption()
		{
			return caption;
		}
		
		public String getCode()
		{
			return code;
		}
		
		public String getTemplate()
		{
			return template;
		}
		
		public boolean getVisible()
		{
			return visible;
		}
	}
	
}
