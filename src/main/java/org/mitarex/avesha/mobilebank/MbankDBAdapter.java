/*
 * Stores a mobile-bank app's data in one SQLite database with five tables: payment templates, an
 * SMS log, an operations journal, cards and groups. Each static nested class holds its table's
 * name, column keys, cursor column indexes and create/drop SQL. Each inner non-static subclass
 * inherits those constants and runs queries through the adapter's shared db field, so open() must
 * succeed before any table method is called. The private helper creates every table when the file
 * is first opened and drops and recreates them all whenever DATABASE_VERSION changes.
 */
package org.mitarex.avesha.mobilebank;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Calendar;

public class MbankDBAdapter {
	/**
	 * Changing this value triggers onUpgrade on the next open(), which drops and recreates all
	 * five tables and discards every stored row.
	 */
	private static final int DATABASE_VERSION = 4;
	private static final String DATABASE_NAME = "mobileBank.db";

	private mBankDBOpenHelper dbHelper;
	private final Context context;
	/**
	 * Stays null until open() succeeds, and every table object reads it, so any table method
	 * called earlier fails.
	 */
	private SQLiteDatabase db;

	/**
	 * The five table objects are created once in the constructor and all work through the same db
	 * connection.
	 */
	public TableTemplates tableTemplates;
	public TableLogSMS tableLogSMS;
	public TableJurnal tableJurnal;
	public TableCards tableCards;
	public TableGroups tableGroups; 
    

	/**
	 * Only builds the helper and table objects; the database file is not touched until open().
	 */
	public MbankDBAdapter(Context _context) {
		this.context = _context;
		dbHelper = new mBankDBOpenHelper(context, DATABASE_NAME, null,
				DATABASE_VERSION);
		tableTemplates = new TableTemplates();
		tableLogSMS = new TableLogSMS();
		tableJurnal = new TableJurnal();
		tableCards = new TableCards();
		tableGroups = new TableGroups();
	}

	/**
	 * Call only after open(), since db is assigned there.
	 */
	public void close() {
		db.close();
	}

	/**
	 * getWritableDatabase creates the file or upgrades it through the helper; a failure reaches
	 * the caller as a RuntimeException wrapping the SQLiteException.
	 */
	public void open() throws SQLiteException {
		try {
			db = dbHelper.getWritableDatabase();
		} catch (SQLiteException ex) {
			throw new RuntimeException(ex);
		}
	}

	private static class mBankDBOpenHelper extends SQLiteOpenHelper {
		public mBankDBOpenHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		/**
		 * Runs only when the database file does not exist yet, creating the five tables in this
		 * order.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			TABLE_TEMPLATES.onCreateTable(db);
			TABLE_LOGSMS.onCreateTable(db);
			TABLE_JURNAL.onCreateTable(db);
			TABLE_CARDS.onCreateTable(db);
			TABLE_GROUPS.onCreateTable(db);
		}

		/**
		 * The version numbers are ignored: every table is dropped with DROP TABLE IF EXISTS and
		 * then recreated empty by onCreate.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			TABLE_TEMPLATES.onUpgradeTable(db);
			TABLE_LOGSMS.onUpgradeTable(db);
			TABLE_JURNAL.onUpgradeTable(db);
			TABLE_CARDS.onUpgradeTable(db);
			TABLE_GROUPS.onUpgradeTable(db);
			onCreate(db);
		}

	}

	public static class TABLE_TEMPLATES {
		protected static final String TABLE_NAME = "templates";
		public static final String KEY_ID = "_id";
		public static final int ID_COLUMN = 0;

		public static final String KEY_CAPTION = "caption";
		public static final int CAPTION_COLUMN = ID_COLUMN + 1;

		public static final String KEY_PAYEE_CODE = "payee_code";
		public static final int PAYEE_CODE_COLUMN = CAPTION_COLUMN + 1;

		public static final String KEY_PPAY = "p_pay";
		public static final int PPAY_COLUMN = PAYEE_CODE_COLUMN + 1;

		public static final String KEY_SUMMA = "summa";
		public static final int SUMMA_COLUMN = PPAY_COLUMN + 1;

		public static final String KEY_ID_CARD = "id_card";
		public static final int ID_CARD_COLUMN = SUMMA_COLUMN + 1;

		/**
		 * These two indexes are not table columns; they address the aliases appended by
		 * getAllTemplateCursor after t.*. The six table columns fill 0..5, so card_caption lands
		 * at 6 and id_bank at 7, and adding a column to the table shifts both.
		 */
		public static final int CARD_CAPTION_COLUMN = ID_CARD_COLUMN + 1;
		public static final String KEY_CARD_CAPTION = "card_caption";

		public static final int ID_BANK_COLUMN = CARD_CAPTION_COLUMN + 1;
		
		/**
		 * Column order here must match the *_COLUMN indexes above; summa is the only nullable data
		 * column.
		 */
		private static void createTable(SQLiteDatabase db,
				String tableName) {
			String strExecSQL = "create table " + tableName + " ("
					+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ KEY_CAPTION + " TEXT NOT NULL, " + KEY_PAYEE_CODE
					+ " TEXT NOT NULL, " + KEY_PPAY + " TEXT NOT NULL, "
					+ KEY_SUMMA + " REAL, " + KEY_ID_CARD + " INTEGER NOT NULL);";
			db.execSQL(strExecSQL);
		}

		/**
		 * IF EXISTS makes the drop a no-op when the table is absent, so an upgrade cannot fail on
		 * a missing table.
		 */
		private static void deleteTable(SQLiteDatabase db,
				String tableName) {
            String strExecSQL = "DROP TABLE IF EXISTS " + tableName;
            db.execSQL(strExecSQL);
		}

		static void onCreateTable(SQLiteDatabase db) {
			createTable(db, TABLE_NAME);
		}

		static void onUpgradeTable(SQLiteDatabase db) {
			deleteTable(db, TABLE_NAME);
		}

	}

	public static class TABLE_LOGSMS {
		protected static final String TABLE_NAME = "logsms";

		public static final String KEY_ID = "_id";
		public static final int ID_COLUMN = 0;

		public static final String KEY_DT = "dt";
		/**
		 * An SQL expression, not a column name: SQLite datetime() with the unixepoch and localtime
		 * modifiers turns dt into local date-time text when used in a projection.
		 */
		public static final String KEY_DT_STR = "datetime(dt, 'unixepoch', 'localtime')"; 
 
		public static final int DT_COLUMN = ID_COLUMN + 1;
  
		public static final String KEY_TYPE = "type";
		public static final int TYPE_COLUMN = DT_COLUMN + 1;

		public static final String KEY_LOG = "log";
		public static final int LOG_COLUMN = TYPE_COLUMN + 1;

		/**
		 * Stored in the type column and mapped to readable labels by getAllRowsToexport; any other
		 * value exports as NULL there.
		 */
		public static final int INCOMING_SMS = 0;
		public static final int OUTGOING_SMS = 1;

		/**
		 * type is declared REAL, so these integer flags are stored with REAL affinity.
		 */
		static void onCreateTable(SQLiteDatabase db) {
			db.execSQL("create table " + TABLE_NAME + " (" + KEY_ID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_DT
					+ " REAL NOT NULL," + KEY_TYPE + " REAL NOT NULL," + KEY_LOG
					+ " TEXT NOT NULL); ");
		}

		static void onUpgradeTable(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		}

	}

	public static class TABLE_JURNAL {
		protected static final String TABLE_NAME = "jurnal";
		public static final String KEY_ID = "_id";
		public static final int ID_COLUMN = 0;

		public static final String KEY_ID_CARD = "id_card";
		public static final int ID_CARD_COLUMN = ID_COLUMN + 1;

		public static final String KEY_DT = "dt";
		public static final int DT_COLUMN = ID_CARD_COLUMN + 1;

		public static final String KEY_OPERATION = "operation";
		public static final int OPERATION_COLUMN = DT_COLUMN + 1;

		public static final String KEY_ID_GROUP_OPERATION = "id_group";
		public static final int ID_GROUP_OPERATION_COLUMN = OPERATION_COLUMN + 1;

		public static final String KEY_TYPE = "type";
		public static final int TYPE_COLUMN = ID_GROUP_OPERATION_COLUMN + 1;//5

		public static final String KEY_SUMMA = "summa";
		public static final int SUMMA_COLUMN = TYPE_COLUMN + 1;

		public static final String KEY_VALUT_OPER = "valutOper";
		public static final int VALUT_OPER_COLUMN = SUMMA_COLUMN + 1;

		public static final String KEY_MESTO = "mesto";
		public static final int MESTO_COLUMN = VALUT_OPER_COLUMN + 1;

		public static final String KEY_MESTO_LAT = "lat";
		public static final int MESTO_LAT_COLUMN = MESTO_COLUMN + 1;

		public static final String KEY_MESTO_LNG = "lng";
		public static final int MESTO_LNG_COLUMN = MESTO_LAT_COLUMN + 1;
		
		public static final String KEY_MESTO_ACCURACY = "accuracy";
		public static final int MESTO_ACCURACY_COLUMN = MESTO_LNG_COLUMN + 1;
		
		public static final String KEY_BALANS = "balans";
		public static final int BALANS_COLUMN = MESTO_ACCURACY_COLUMN + 1;//12
		
		/**
		 * getAllLogCursor selects j.* and then c.caption and c.valut; the thirteen journal columns
		 * fill 0..12, so the card caption is at 13 and its currency at 14.
		 */
		public static final int CARD_CAPTION_COLUMN = BALANS_COLUMN + 1;//13
		public static final int CARD_VALUT_COLUMN = CARD_CAPTION_COLUMN + 1;//14
		
		/**
		 * Export labels 1 and 2 separately, while 0 and any other value fall into the ELSE label.
		 */
		public static final int TYPE_OPER_NONE = 0;
		public static final int TYPE_OPER_PRIHOD = 1;
		public static final int TYPE_OPER_RASHOD = 2;

		/**
		 * id_group is NOT NULL, so insert writes NO_SET_ID_GROUP_OPERATION until a group is
		 * assigned; the location columns may stay NULL.
		 */
		static void onCreateTable(SQLiteDatabase db) {
			db.execSQL("create table " + TABLE_NAME + " (" + KEY_ID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_ID_CARD
					+ " INTEGER NOT NULL," + KEY_DT + " REAL NOT NULL,"
					+ KEY_OPERATION + " TEXT," + KEY_ID_GROUP_OPERATION + " INTEGER NOT NULL,"
					+ KEY_TYPE + " INTEGER NOT NULL," + KEY_SUMMA
					+ " REAL NOT NULL," + KEY_VALUT_OPER + " TEXT," 
					+ KEY_MESTO + " TEXT," + KEY_MESTO_LAT + " REAL," + KEY_MESTO_LNG + " REAL," + KEY_MESTO_ACCURACY + " REAL, "
					+ KEY_BALANS  + " REAL NOT NULL"
					+ ");");

		}

		static void onUpgradeTable(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		}

	}

	/**
	 * Schema for cards. Indexes 0..11 match the create order and the projection used by
	 * getAllRowsCursor, getRowOfId and getOfterCardsOfBank.
	 */
	public static class TABLE_CARDS {
		protected static final String TABLE_NAME = "cards";
		
		public static final String KEY_ID = "_id";
		public static final int ID_COLUMN = 0;

		public static final String KEY_ID_BANK = "id_bank";
		public static final int ID_BANK_COLUMN = ID_COLUMN + 1;
		
		public static final String KEY_BANK = "bank";
		public static final int BANK_COLUMN = ID_BANK_COLUMN + 1;
		
		public static final String KEY_CAPTION = "caption";
		public static final int CAPTION_COLUMN = BANK_COLUMN + 1;
		
		public static final String KEY_CARD_ICON = "card_icon";
		public static final int CARD_ICON_COLUMN = CAPTION_COLUMN + 1;
		
		public static final String KEY_CARD_TYPE = "card_type";
		public static final int CARD_TYPE_COLUMN = CARD_ICON_COLUMN + 1;

		public static final String KEY_CARD_NUMBER = "card_number";
		public static final int CARD_NUMBER_COLUMN = CARD_TYPE_COLUMN + 1;
		
		public static final String KEY_SERV_NUMBER = "serv_number";
		public static final int SERV_NUMBER_COLUMN = CARD_NUMBER_COLUMN + 1;

		public static final String KEY_BALANS = "balans";
		public static final int BALANS_COLUMN = SERV_NUMBER_COLUMN + 1;
		
		public static final String KEY_VALUT = "valut";
		public static final int VALUT_COLUMN = BALANS_COLUMN + 1;
		
		public static final String KEY_KI = "ki";
		public static final int KI_COLUMN = VALUT_COLUMN + 1;
		
		public static final String KEY_IS_PAYEES = "is_payees";
		public static final int IS_PAYEES_COLUMN = KI_COLUMN + 1;

		/**
		 * Column order must follow the *_COLUMN indexes because the full projections in TableCards
		 * list the keys in the same order; is_payees holds 0 or 1.
		 */
		static void onCreateTable(SQLiteDatabase db) {
			String strExecSQL = "create table " + TABLE_NAME + " (" +
	        		 KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
	        		 KEY_ID_BANK + " INTEGER NOT NULL," +
	        		 KEY_BANK + " TEXT," +
	        		 KEY_CAPTION + " TEXT," +
	        		 KEY_CARD_ICON + " TEXT," +
	        		 KEY_CARD_TYPE + " TEXT," +
	        		 KEY_CARD_NUMBER + " TEXT," +
	        		 KEY_SERV_NUMBER + " TEXT," +
	        		 KEY_BALANS + " REAL NOT NULL," +
	        		 KEY_VALUT + " TEXT,"  +
	        		 KEY_KI + " TEXT,"  +
	        		 KEY_IS_PAYEES + " INTEGER"  +
	        		 ");";
	        db.execSQL(strExecSQL);
		}

		static void onUpgradeTable(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		}

	}
	
	public static class TABLE_GROUPS {
		protected static final String TABLE_NAME = "groups";
		
		public static final String KEY_ID = "_id";
		public static final int ID_COLUMN = 0;
		
		public static final String KEY_CAPTION = "caption";
		public static final int CAPTION_COLUMN = ID_COLUMN + 1;
		
		/**
		 * AUTOINCREMENT ids start at 1, so -1 matches no groups row and the export's LEFT JOIN
		 * yields a NULL category for such journal rows.
		 */
		public static final int NO_SET_ID_GROUP_OPERATION = -1;

		static void onCreateTable(SQLiteDatabase db) {
			db.execSQL("create table " + TABLE_NAME + " (" + KEY_ID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_CAPTION
					+ " TEXT NOT NULL);");
		}

		static void onUpgradeTable(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		}

	}
	
	/**
	 * Inherits the template constants and uses the outer adapter's db; a template references a
	 * card only by id_card, with no foreign key.
	 */
	public class TableTemplates extends TABLE_TEMPLATES {

		/**
		 * Writes the new row id back into templateItem; SQLiteDatabase.insert returns -1 on
		 * failure, so the item then carries -1.
		 */
		public void insertTemplate(TemplateItem templateItem) {
			ContentValues newTaskValues = new ContentValues();
			newTaskValues.put(KEY_CAPTION, templateItem.getCaption());
			newTaskValues.put(KEY_PAYEE_CODE, templateItem.getPayeeCode());
			newTaskValues.put(KEY_PPAY, templateItem.getpPay());
			newTaskValues.put(KEY_SUMMA, templateItem.getSumma());
			newTaskValues.put(KEY_ID_CARD, templateItem.getIdCard());
			long id = db.insert(TABLE_NAME, null, newTaskValues);
			templateItem.setId(id);
		}

		/**
		 * True only when at least one row was deleted; an unknown id returns false.
		 */
		public boolean removeTemplate(long _rowIndex) {
			return db.delete(TABLE_NAME, KEY_ID + "=" + _rowIndex, null) > 0;
		}

		/**
		 * Removes every template pointing at the card, which the schema does not do by itself when
		 * a card is deleted.
		 */
		public boolean removeRowsOnCard(long _id_card) {
			return db.delete(TABLE_NAME, KEY_ID_CARD + "=" + _id_card, null) > 0;
		}
		
		/**
		 * Matches by Item.getId(), so an item never inserted or with id -1 updates nothing and
		 * returns false.
		 */
		public boolean updateTemplate(TemplateItem Item) {
			ContentValues newValue = new ContentValues();
			newValue.put(KEY_CAPTION, Item.getCaption());
			newValue.put(KEY_PAYEE_CODE, Item.getPayeeCode());
			newValue.put(KEY_PPAY, Item.getpPay());
			newValue.put(KEY_SUMMA, Item.getSumma());
			newValue.put(KEY_ID_CARD, Item.getIdCard());
			return db.update(TABLE_NAME, newValue, KEY_ID + "=" + Item.getId(),
					null) > 0;
		}

		/**
		 * LEFT JOIN keeps templates whose card no longer exists; their card_caption and id_bank
		 * are NULL.
		 */
		public Cursor getAllTemplateCursor() {
			return db.rawQuery("SELECT t.*, c.caption AS card_caption, c.id_bank AS id_bank FROM templates t "
						+ "LEFT JOIN cards c on t.id_card = c._id",
					null);
		}
	
	}

	public class TableLogSMS extends TABLE_LOGSMS {
		
		/**
		 * Shared by the two public insert methods; returns the new row id or -1.
		 */
		private long insert(long dt, int type, String log) {
			ContentValues newTaskValues = new ContentValues();
			newTaskValues.put(KEY_DT, dt);
			newTaskValues.put(KEY_TYPE, type);
			newTaskValues.put(KEY_LOG, log);
			return db.insert(TABLE_NAME, null, newTaskValues);
		}
		
		/**
		 * Title and body are joined with a newline, so title "Balance" and text "123" are stored
		 * as "Balance\n123".
		 */
		public long insertOutgoingLog(long millisecond, String title, String textSms) {
			String log = title + "\n" + textSms;
			return insert(millisecond, OUTGOING_SMS, log);
		}
		
		public long insertIncomingLog(long millisecond, String textSms) {
			return insert(millisecond, INCOMING_SMS, textSms);
		}
		
		public boolean removeLog(long _rowIndex) {
			return db.delete(TABLE_NAME, KEY_ID + "=" + _rowIndex, null) > 0;
		}

		/**
		 * The bound value is text, but comparing it with the REAL-affinity dt column makes SQLite
		 * compare numerically.
		 */
		public void removeBeforeDt(long millisecond) {
			final String DELETE_BEFOREDT_LOGSMS = "DELETE FROM logsms WHERE dt < ?";
			 
			db.execSQL(DELETE_BEFOREDT_LOGSMS, new String [] { String.valueOf(millisecond) } );
		}
		
		/**
		 * Clears rows without dropping the table, so the AUTOINCREMENT counter keeps going and new
		 * ids continue after the last one used.
		 */
		public void removeAll() {
			db.execSQL("DELETE FROM " + TABLE_NAME);
		}

		/**
		 * Newest entries come first because _id grows with each insert.
		 */
		public Cursor getAllLogCursor() {
			return db.query(TABLE_NAME, new String[] { KEY_ID, KEY_DT, KEY_TYPE, KEY_LOG },
					null, null, null, null, KEY_ID + " DESC");
		}
	
		/**
		 * Columns get Russian aliases used as export headers; ties on dt are broken by _id so
		 * equal timestamps keep insertion order, newest first.
		 */
		public Cursor getAllRowsToexport() {
	        return db.rawQuery("SELECT l.dt as Дата, " +
	        		"CASE WHEN  l.type = " + INCOMING_SMS +
						   " THEN  \"Входящее\"" +
						   " WHEN  l.type = " + OUTGOING_SMS +
						   " THEN  \"Исходящее\" " +
						   "END as Тип, " +
        		"l.log as Описание " +
        		" FROM logsms l " +
        		" ORDER BY l.dt DESC, l._id DESC ", null);
	    }	
	}

	public class TableJurnal extends TABLE_JURNAL {

		/**
		 * A missing amount is stored as 0 because summa is NOT NULL; the row starts with no group
		 * and the call returns the new id or -1.
		 */
		public long insert(Bank.ParsingSmsResult parsingSmsResult) {
			ContentValues newValues = new ContentValues();
			newValues.put(TABLE_JURNAL.KEY_ID_CARD, parsingSmsResult.idCard);
			newValues.put(TABLE_JURNAL.KEY_DT, parsingSmsResult.dt);
			newValues.put(TABLE_JURNAL.KEY_OPERATION, parsingSmsResult.typeOperationName);
			
			newValues.put(KEY_ID_GROUP_OPERATION, TABLE_GROUPS.NO_SET_ID_GROUP_OPERATION);
			
			newValues.put(TABLE_JURNAL.KEY_TYPE, parsingSmsResult.typeOperation);
			newValues.put(TABLE_JURNAL.KEY_SUMMA,
					parsingSmsResult.summa == Bank.ParsingSmsResult.NO_VALUE? 0 : parsingSmsResult.summa);
			newValues.put(TABLE_JURNAL.KEY_VALUT_OPER, parsingSmsResult.valutOperation);
			
			newValues.put(KEY_MESTO, parsingSmsResult.mesto);
			newValues.put(KEY_MESTO_LAT, parsingSmsResult.lat);
			newValues.put(KEY_MESTO_LNG, parsingSmsResult.lng);
			newValues.put(KEY_MESTO_ACCURACY, parsingSmsResult.accuracy);

			// if balans = -1 in message - use the balance from the DB, otherwise 0
			if (parsingSmsResult.balans != Bank.ParsingSmsResult.NO_VALUE) {
				newValues.put(KEY_BALANS, parsingSmsResult.balans);
			} else if (parsingSmsResult.dbBalans != Bank.ParsingSmsResult.NO_VALUE) {
				newValues.put(KEY_BALANS, parsingSmsResult.dbBalans);
			} else {
				newValues.put(KEY_BALANS, 0);
			}
			return db.insert(TABLE_NAME, null, newValues);
		} 
		
		public boolean removeLog(long _rowIndex) {
			return db.delete(TABLE_NAME, KEY_ID + "=" + _rowIndex, null) > 0;
		}

		public void removeBeforeDt(long millisecond) {
			db.execSQL("DELETE FROM " + TABLE_NAME + " WHERE " + KEY_DT + " < ?",
					new String[] { String.valueOf(millisecond) });
		}

		public void removeAll() {
			db.execSQL("DELETE FROM " + TABLE_NAME);
		}
		
		/**
		 * Deletes all journal rows of the card and reports whether any existed.
		 */
		public boolean removeRowsOnCard(int _id_card) {
			return db.delete(TABLE_NAME, KEY_ID_CARD + "=" + _id_card, null) > 0;
		}
		
		/**
		 * Only the descriptive fields are rewritten; id_card, dt, summa, valutOper and balans keep
		 * the values written at insert.
		 */
		public boolean updateRow(JurnalItem jurnalItem) {
			ContentValues values = new ContentValues();
			values.put(KEY_OPERATION, jurnalItem.getOperation());
			values.put(KEY_ID_GROUP_OPERATION, jurnalItem.getIdGroup());
			values.put(KEY_TYPE, jurnalItem.getType());
			
			values.put(KEY_MESTO, jurnalItem.getMesto());
			values.put(KEY_MESTO_LAT, jurnalItem.getLat());
			values.put(KEY_MESTO_LNG, jurnalItem.getLng());
			values.put(KEY_MESTO_ACCURACY, jurnalItem.getAccuracy());
			return db.update(TABLE_NAME, values, KEY_ID + "=" + jurnalItem.getId(), null) > 0;
		}
		
		/**
		 * Builds one of four queries. Without UserInterval and with card filter -1, all rows are
		 * returned newest first with _id as tie-breaker. UserInterval limits dt to the span from
		 * now minus userIntervalCountDays days to now, in milliseconds: with 7 and card 3, only
		 * card 3's rows from the last seven days. The filtered variants order by dt alone, and
		 * userIntervalCountDays is ignored for any other filter value.
		 */
		public Cursor getAllLogCursor(int currentCardFilterInJurnal, int userIntervalCountDays, MobileBank.FilterDaysJurnalInterval currFilterDays) {
	        String strQuery = "SELECT j.*, c.caption, c.valut FROM " + 
	        		TABLE_NAME + " AS j " +
        		"LEFT JOIN cards c ON j.id_card = c._id " +
        		"ORDER BY j.dt DESC, j._id DESC";
	        
	        if (currFilterDays == MobileBank.FilterDaysJurnalInterval.UserInterval) {
	        	final Calendar dtBegin = Calendar.getInstance();
				dtBegin.add(Calendar.DAY_OF_YEAR, -userIntervalCountDays);
				final Calendar dtEnd = Calendar.getInstance();
				if (currentCardFilterInJurnal != -1) {
					strQuery = "SELECT j.*, c.caption, c.valut FROM "
		        			+ TABLE_NAME + " AS j "
		        			+ "LEFT JOIN cards c ON j.id_card = c._id "
							+ "WHERE (dt BETWEEN " + String.valueOf(dtBegin.getTimeInMillis())
							+ " AND " + String.valueOf(dtEnd.getTimeInMillis()) + " )"
							+ " AND id_card = " + String.valueOf(currentCardFilterInJurnal)
							+ " ORDER BY j.dt DESC";
				} else{
					strQuery = "SELECT j.*, c.caption, c.valut FROM "
		        			+ TABLE_NAME + " AS j "
		        			+ "LEFT JOIN cards c ON j.id_card = c._id "
							+ "WHERE (dt BETWEEN " + String.valueOf(dtBegin.getTimeInMillis())
							+ " AND " + String.valueOf(dtEnd.getTimeInMillis()) + " )" 
							+ " ORDER BY j.dt DESC";
				}
			} else{
				if (currentCardFilterInJurnal != -1) {
					strQuery = "SELECT j.*, c.caption, c.valut FROM "
		        			+ TABLE_NAME + " AS j "
		        			+ "LEFT JOIN cards c ON j.id_card = c._id "
							+ "WHERE id_card = " + String.valueOf(currentCardFilterInJurnal)
							+ " ORDER BY j.dt DESC";
				}
			}
	        
	        return db.rawQuery(strQuery, null);
		}
		
		/**
		 * Two LEFT JOINs keep journal rows whose card or group is missing; rows with group -1
		 * export with a NULL category.
		 */
		public Cursor getAllRowsToexport() {
	        return db.rawQuery("" +
	        		" SELECT j.dt As Дата, c.caption as Карта, j.operation as Операция, " +
						" 	CASE WHEN  j.type = " + TYPE_OPER_PRIHOD +
						"		 THEN  \"Приход\"" +
						"		 WHEN  j.type = " + TYPE_OPER_RASHOD + 
						"		 THEN  \"Расход\" " +
						"		 ELSE  \"Прочее\" END  as Вид, " +
						" j.summa as Сумма, j.valutOper as Валюта, j.mesto as Место, " +	
						"g.caption as Категория, " +
						" j.balans as Остаток,c.valut as [Валюта остатка] " +
						" FROM jurnal AS j " +
						" LEFT JOIN cards c ON j.id_card = c._id " +
						" LEFT JOIN groups g ON j.id_group = g._id " +
						" ORDER BY j.dt DESC, j._id DESC ", null);
	    }
		
		/**
		 * Starts from cards, so an existing card with no journal rows still yields one row with
		 * NULL journal fields; ORDER BY j._id DESC LIMIT 1 keeps only the latest operation. An
		 * unknown card id yields no rows.
		 */
		public Cursor getRowsForWidget(int idCard) {
	        String strQuery = " SELECT c.id_bank,c.bank, c.caption, c.card_icon,c.balans, c.valut, " +
										" 	j.dt, j.operation, j.type, j.summa, j.valutOper, j.mesto " +
										" FROM cards c " +
										" LEFT JOIN jurnal j ON c._id = j.id_card " +
										" WHERE c._id = " + String.valueOf(idCard) +
										" ORDER BY j._id DESC LIMIT 1";
	        return db.rawQuery(strQuery, null);
	    }
		
		/**
		 * Sums summa per type and currency with dt between dtBegin and dtEnd inclusive; idCard -1
		 * covers every card. Two type-2 rows of 100 and 50 in one currency give a single row: 2,
		 * that currency, 150.
		 */
		public Cursor getRowsReportJO(int idCard, long dtBegin, long dtEnd) {
		    String strQuery = "SELECT type, valutOper, sum(summa) as summa FROM jurnal " +
								" WHERE (dt BETWEEN " + String.valueOf(dtBegin) +
								" AND " + String.valueOf(dtEnd) + " )" +
								(idCard != -1? "AND id_card = " + String.valueOf(idCard) : "") +
								" GROUP BY type, valutOper ORDER BY type";
		    return db.rawQuery(strQuery, null);
		}
		
		/**
		 * Same filter as getRowsReportJO, but returns only which operation types occur in the
		 * period, ascending.
		 */
		public Cursor getRowDistinctType(int idCard, long dtBegin, long dtEnd) {
		    String strQuery = "SELECT DISTINCT type FROM jurnal " +
							" WHERE (dt BETWEEN " + String.valueOf(dtBegin) +
							" AND " + String.valueOf(dtEnd) + " )" +
							(idCard != -1? "AND id_card = " + String.valueOf(idCard) : "") +
							" ORDER BY type";
		    return db.rawQuery(strQuery, null);
		}
		
		/**
		 * A NULL lat or lng makes the <> 0 test fail, so rows without a location are skipped, as
		 * are rows with a coordinate of exactly 0.
		 */
		public Cursor getRowsExistsLocation() {
			return db.rawQuery(" SELECT j.type, j.dt, j.operation,j.summa, j.valutOper, "+
					" j.mesto, j.lat, j.lng, c.caption FROM jurnal j "+
					" LEFT JOIN cards c ON j.id_card = c._id "+
					" WHERE j.lat <> 0 AND j.lng<> 0 ORDER BY j.dt DESC", null);
	    }
	}
	
	
	public class TableCards extends TABLE_CARDS {

	    /**
	     * is_payees is not taken from the card: it is looked up from the bank registry of the
	     * application object by the card's id_bank on every insert and update.
	     */
	    private ContentValues prepareValues(Card card) {
	        ContentValues newValue = new ContentValues();
	        newValue.put(KEY_ID_BANK, card.getIdBank());
	        newValue.put(KEY_BANK, card.getBank());
	        newValue.put(KEY_CAPTION, card.getCaption());
	        newValue.put(KEY_CARD_ICON, card.getCardIcon());
	        newValue.put(KEY_CARD_TYPE, card.getCardType());
	        newValue.put(KEY_CARD_NUMBER, card.getCardNumber());
	        newValue.put(KEY_SERV_NUMBER, card.getServNumber());
	        newValue.put(KEY_BALANS, card.getBalans());
	        newValue.put(KEY_VALUT, card.getValut());
	        newValue.put(KEY_KI, card.getKI());
	        
	        ApplicationEx app = (ApplicationEx) context.getApplicationContext();
	        newValue.put(KEY_IS_PAYEES, app.getBanks().getBank(card.getIdBank()).isExistPayees()? 1:0);
			return newValue;
	    }

	    /**
	     * Returns the new row id or -1; unlike insertTemplate it does not store the id back into
	     * the card.
	     */
	    public long insertItem(Card card) { 
	    	ContentValues newValues = prepareValues(card);
	        return db.insert(TABLE_NAME, null, newValues);
	    }

	    /**
	     * Rewrites every column, including a freshly computed is_payees, for the row whose id
	     * equals card.getId().
	     */
	    public boolean updateItem(Card card) {
	        ContentValues newValue = prepareValues(card);
	        return db.update(TABLE_NAME, newValue, KEY_ID + "=" + card.getId(), null) > 0;
	    }
	    
	    /**
	     * Touches only balans, leaving every other column of the card as it was.
	     */
	    public boolean updateBalans(int idCard, double balans) {
	        ContentValues newValue = new ContentValues();
	        newValue.put(KEY_BALANS, balans);
	        return db.update(TABLE_NAME, newValue, KEY_ID + "=" + idCard, null) > 0;
	    }

	    /**
	     * Deletes only the card row; its templates and journal rows need their own
	     * removeRowsOnCard calls.
	     */
	    public boolean removeLog(long _rowIndex) {
	        return db.delete(TABLE_NAME, KEY_ID + "=" + _rowIndex, null) > 0;
	    }
	    
	    /**
	     * No ORDER BY, so row order is whatever SQLite returns.
	     */
	    public Cursor getAllRowsCursor() {
			return db.query(TABLE_NAME, new String[] {KEY_ID, KEY_ID_BANK, KEY_BANK, KEY_CAPTION,
					KEY_CARD_ICON, KEY_CARD_TYPE, KEY_CARD_NUMBER, KEY_SERV_NUMBER, KEY_BALANS, KEY_VALUT, KEY_KI, KEY_IS_PAYEES },
					null,
					null, null, null, null);
		}

		public Cursor getRowOfId(int idCard) {
			return db.query(TABLE_NAME, new String[] {KEY_ID, KEY_ID_BANK, KEY_BANK, KEY_CAPTION,
					KEY_CARD_ICON, KEY_CARD_TYPE, KEY_CARD_NUMBER, KEY_SERV_NUMBER, KEY_BALANS, KEY_VALUT, KEY_KI, KEY_IS_PAYEES },
					KEY_ID + "= ?",
					new String[] {String.valueOf(idCard)}, null, null, null);
		}
		
		/**
		 * Projects only three columns, so read them at indexes 0..2, not with the *_COLUMN
		 * constants (CAPTION_COLUMN is 3 there).
		 */
		public Cursor getAllForPayees() {
			String strQuery = "SELECT " + KEY_ID + "," + KEY_ID_BANK + "," + KEY_CAPTION
						+ " FROM " + TABLE_NAME + " WHERE " + KEY_IS_PAYEES + " = 1"
						+ " ORDER BY " + KEY_ID;
			return db.rawQuery(strQuery, null);
		}
		
		public Cursor getAllForPayeesOfBank(int idBank) {
			String strQuery = "SELECT " + KEY_ID + "," + KEY_ID_BANK + "," + KEY_CAPTION
						+ " FROM " + TABLE_NAME + " WHERE " + KEY_IS_PAYEES + " = 1"
						+ " AND " + KEY_ID_BANK + "=" + String.valueOf(idBank)
						+ " ORDER BY " + KEY_ID;
			return db.rawQuery(strQuery, null);
		}
		
		/**
		 * This and the three following lookups return _id, balans, valut and serv_number at
		 * indexes 0..3. String.valueOf on a null argument binds the text "null", so it never
		 * matches NULL columns.
		 */
		public Cursor getAllOfCardTypeAndCardNumber(int _idBank, String _cardType, String _cardNumber) {
			String strQuery = "SELECT " + KEY_ID + "," + KEY_BALANS + "," + KEY_VALUT + "," + KEY_SERV_NUMBER
					+ " FROM " + TABLE_NAME
					+ " WHERE " + KEY_ID_BANK + "=" + String.valueOf(_idBank)
					+ " AND " + KEY_CARD_TYPE + " = ?"
					+ " AND " + KEY_CARD_NUMBER + "= ?"
					+ " ORDER BY " + KEY_ID;
			return db.rawQuery(strQuery, new String[] { String.valueOf(_cardType), String.valueOf(_cardNumber) });
		}
		
		public Cursor getAllOfCardNumber(int _idBank, String _cardNumber) {
			String strQuery = "SELECT " + KEY_ID + "," + KEY_BALANS + "," + KEY_VALUT + "," + KEY_SERV_NUMBER
					+ " FROM " + TABLE_NAME
					+ " WHERE " + KEY_ID_BANK + "=" + String.valueOf(_idBank)
					+ " AND " + KEY_CARD_NUMBER + "= ?"
					+ " ORDER BY " + KEY_ID;
			return db.rawQuery(strQuery, new String[] { String.valueOf(_cardNumber) });
		}

		public Cursor getAllOfCardType(int _idBank, String _cardType) {
			String strQuery = "SELECT " + KEY_ID + "," + KEY_BALANS + "," + KEY_VALUT + "," + KEY_SERV_NUMBER
								+ " FROM " + TABLE_NAME 
								+ " WHERE " + KEY_ID_BANK + "=" + String.valueOf(_idBank)
								+ " AND " + KEY_CARD_TYPE + " = ?"
								+ " ORDER BY " + KEY_ID;
				return db.rawQuery(strQuery, new String[] { String.valueOf(_cardType) });
			
		}
		

		public Cursor getAllOfKey(int _idBank, String _ki) {
			String strQuery = "SELECT " + KEY_ID + "," + KEY_BALANS + "," + KEY_VALUT + "," + KEY_SERV_NUMBER
								+ " FROM " + TABLE_NAME 
								+ " WHERE " + KEY_ID_BANK + "=" + String.valueOf(_idBank)
								+ " AND " + KEY_KI + " = ?"
								+ " ORDER BY " + KEY_ID;
				return db.rawQuery(strQuery, new String[] { String.valueOf(_ki) });
		}
		
		/**
		 * Same four-column projection as the lookups above, filtered only by bank.
		 */
		public Cursor getAllOfBank(int _idBank) {
			String strQuery = "SELECT " + KEY_ID + "," + KEY_BALANS + "," + KEY_VALUT + "," + KEY_SERV_NUMBER
								+ " FROM " + TABLE_NAME 
								+ " WHERE " + KEY_ID_BANK + "=" + String.valueOf(_idBank)
								+ " ORDER BY " + KEY_ID;
				return db.rawQuery(strQuery, null);
			
		}
		
		/**
		 * Returns every card of the bank except currIdCard, with the full projection matching the
		 * *_COLUMN indexes; both values are bound as text and compared against the integer
		 * columns.
		 */
		public Cursor getOfterCardsOfBank(long currIdCard, long currIdBank) {
			return db.query(TABLE_NAME, new String[] {KEY_ID, KEY_ID_BANK, KEY_BANK, KEY_CAPTION,
					KEY_CARD_ICON, KEY_CARD_TYPE, KEY_CARD_NUMBER, KEY_SERV_NUMBER, KEY_BALANS, KEY_VALUT, KEY_KI, KEY_IS_PAYEES },
					KEY_ID + "<>" + "? AND " + KEY_ID_BANK + " = ?",
					new String[] {String.valueOf(currIdCard), String.valueOf(currIdBank)}, null, null, null);
		}
	}
	
	public class TableGroups extends TABLE_GROUPS {
		private ContentValues prepareValues(GroupItem item) {
	        ContentValues newValue = new ContentValues();
	        newValue.put(KEY_CAPTION, item.getCaption());
			return newValue;
	    }

	    /**
	     * The long row id is narrowed to int; a failed insert still returns -1.
	     */
	    public int insertItem(GroupItem item) { 
	    	ContentValues newValues = prepareValues(item);
	        return (int)db.insert(TABLE_NAME, null, newValues);
	    }

	    public boolean updateItem(GroupItem item) {
	        ContentValues newValue = prepareValues(item);
	        return db.update(TABLE_NAME, newValue, KEY_ID + "=" + item.getId(), null) > 0;
	    }

	    /**
	     * Journal rows keep the removed group's id in id_group, so their category exports as NULL
	     * afterwards.
	     */
	    public boolean remove(int _rowIndex) {
	        return db.delete(TABLE_NAME, KEY_ID + "=" + _rowIndex, null) > 0;
	    }
	    
	    public Cursor getAllRowsCursor() {
			return db.query(TABLE_NAME, new String[] {KEY_ID, KEY_CAPTION },
					null,
					null, null, null, null);
		}
		
	}
}
