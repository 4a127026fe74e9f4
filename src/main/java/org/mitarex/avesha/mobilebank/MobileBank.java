/*
 * Main screen of the app: a four-tab host for cards, templates, the operations journal and the SMS
 * log, each filled from the application's database adapter and each with its own options menu.
 * Cards, journal and log are shown through managed cursors; templates are copied into a list.
 * Dialogs, menu actions and broadcasts write to the tables and then set that tab's needRequery
 * flag. The refresh methods re-read only when the flag is set, and run on a tab switch or right
 * after a write. The journal is filtered by card, day interval and mode, and every filter change
 * rebuilds its cursor through reOpenQueryJurnal, which also drives the sliding balance panel.
 * Helper screens (password, contact picker, card selector, map) are started for a result, and
 * parseResult routes each result to a listener stored in a field just before the launch.
 */
package org.mitarex.avesha.mobilebank;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import org.mitarex.avesha.mobilebank.MenuItems.AllMenuAction;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MobileBank extends Activity {
	/**
	 * App-wide constants: display formats, the request codes that parseResult dispatches on, the
	 * default journal interval and the export folder.
	 */
	public static final class Constants {
		public static final String TAG = "MobileBank";
		/**
		 * Groups thousands and always prints two decimals, e.g. 1234.5 becomes 1,234.50; the
		 * separator symbols follow the default locale.
		 */
		public static final DecimalFormat format_money = new DecimalFormat("###,##0.00");
		/**
		 * Day.month.two-digit-year followed by 24-hour hours:minutes.
		 */
		public static final SimpleDateFormat format_date = new SimpleDateFormat("dd.MM.yy HH:mm");
		/**
		 * Request codes passed to startActivityForResult; they must differ from one another
		 * because parseResult routes every result by this code alone.
		 */
		public static final int MY_REQUESTCODE_SELECT_CONTACT_TEL = 32002;
		public static final int MY_REQUESTCODE_SHOW_LOGO = 32001;
		public static final int MY_REQUESTCODE_SELECT_SELECT_CARD = 32003;
		public static final int MY_REQUESTCODE_SET_OPERATION_LOCATON = 32004;
		public static final int MY_REQUESTCODE_SET_GPS_ON = 32005;
		public static final String LAST_UPDATE_IDCARD = "LAST_UPDATE_IDCARD";
		/**
		 * Default size of the journal's user interval, in days; onResume also falls back to it
		 * when the preference is missing or not a number.
		 */
		public static final int DEF_INTERVAL_FILTER_JURNAL = 60;

		public static final boolean DEBUG = false;
		/**
		 * Folder on external storage that exportToCsv writes into; computed once, when the class
		 * is loaded.
		 */
		public static final String PATH_TO_CARD = Environment.getExternalStorageDirectory() + "/MobileBank";
	}

	/**
	 * Callback for selectOfterCardOnBank; parseResult hands it the cardNumber extra returned by
	 * the card selector.
	 */
	public interface ReadySelectOfterCardOfListener {
		void ready(String cardNumber);
	}

	/**
	 * Marker for "no row"; it equals ListView's -1 for no selection, so getSelectedItemPosition
	 * results can be compared with it directly.
	 */
	static public final int NO_SELECT_ITEM = -1;
	/**
	 * Tab tags; onMainTabChanged, the menu builders and both menu handlers branch on these
	 * strings, so each must be unique.
	 */
	private static final String TABNAME_TEMPLATES = "Templates";
	private static final String TABNAME_LOGSMS = "LogSms";
	private static final String TABNAME_CARDS = "Cards";
	private static final String TABNAME_JURNAL = "Jurnal";

	/**
	 * Date format for the balance panel: day.month.four-digit year followed by a fixed suffix.
	 */
	public static final SimpleDateFormat fdRestInfoFloat = new SimpleDateFormat("dd.MM.yyyy г.");

	TabHost tabHost;
	private ListView lvTemplatesList;
	private ListView lvSmsLog;
	private ListView lvJurnalList;
	private Cursor templatesCursor;
	/**
	 * Rows copied from templatesCursor and shared with adapter aa; updateTemplateItemsArray clears
	 * and refills this same list, so the adapter keeps seeing it.
	 */
	private ArrayList<TemplateItem> templateItems;
	private TemplateItemAdapter aa;
	private Cursor logSmsCursor;

	private LogSmsAdapter logSmsAdapter;

	private ListView lvCards;
	private Cursor cardCursor;

	private MenuItems menuItemsCard;
	private MenuItems menuItemsCardContext;
	private MenuItems menuItemsTemplates;
	private MenuItems menuItemsSmsLog;
	private MenuItems menuItemsJurnal;
	private MenuItems menuItemsJurnalContext;
	private MenuItems menuItemsCardFilterJurnal;

	private CardCursorAdapter cardCursorAdapter;
	/**
	 * Dirty flags: any write that affects a tab sets its flag, and that tab's refresh method
	 * clears it after re-reading. With the flag clear a refresh does nothing, so a write that
	 * never sets the flag does not show until some other write sets it.
	 */
	private boolean needRequeryCardCursor;
	private boolean needRequeryLogSmsCursor;
	private boolean needRequeryJurnalCursor;
	private Cursor jurnalCursor;
	private JurnalCursorAdapter jurnalCursorAdapter = null;

	ApplicationEx app;
	private MbankDBAdapter db;
	private TextView tvSelectCard;
	private TextView tvSetJurnalInterval;
	private LinearLayout llFilterRest;
	/**
	 * Card id the journal is filtered by; -1 means all cards and matches the first entry added by
	 * fillContextMenuCardFilter.
	 */
	private int currentCardFilterInJurnal = -1;

	/**
	 * Journal date mode, passed to the journal query together with the day count. Its ordinal is
	 * stored in the instance state, so reordering the constants changes what a restored state
	 * means.
	 */
	public enum FilterDaysJurnalInterval {
		UserInterval,
		AllRows
	}

	private FilterDaysJurnalInterval currFilterDays = FilterDaysJurnalInterval.UserInterval;
	private int userIntervalCountDays = Constants.DEF_INTERVAL_FILTER_JURNAL;
	/**
	 * True while the sliding balance panel llFilterRest is open; reOpenQueryJurnal checks it to
	 * refresh or close the panel.
	 */
	private boolean showRestInfo = false;

	Animation animSlideLeft;
	Animation animSlideRight;
	private LinearLayout llAroowLeft;

	private Button btnShowRestInfo;
	/**
	 * Row positions recorded by the long-click listeners before a context menu opens; the context
	 * handlers act on these positions.
	 */
	private int currCardPosition = MobileBank.NO_SELECT_ITEM;
	private int currJurnalPosition = MobileBank.NO_SELECT_ITEM;
	Resources res;

	SharedPreferences pref;

	/**
	 * Pending callbacks for screens started for a result. Each is stored just before its launch
	 * and read in parseResult; a second launch of the same kind replaces the stored listener.
	 */
	private ReadySelectOfterCardOfListener readySelectOfterCardOfListener;
	private ReadySelectPhoneNumberListener readySelectPhoneNumberListener;
	private ReadySetLocationOnMapListener readySetLocationOnMapListener;

	/**
	 * The order matters here. requestWindowFeature must come before setContentView. init builds
	 * the tabs and menus. db must be set before the init* methods that open cursors, and
	 * restoreSavedInstanceState runs last because it needs the journal views and cursor.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		app = (ApplicationEx) getApplication();
		init();

		// Only on a fresh start: after a rotation or a restore the bundle is non-null, and the
		// password screen is not shown again.
		if (savedInstanceState == null) {
			showLogoActivity();
		}

		if (app.isDebugApp()) {
			CustomExceptionHandler.promtSendTraceToDeveloper(MobileBank.this);
		}

		WhatIsNew.checkVersionAndShowQuickStart(this);

		db = app.getDBAdapter();
		initCards();
		initTemplateLayout();
		initSmsLog();
		initJurnal();

		restoreSavedInstanceState(savedInstanceState);
	}

	/**
	 * Builds four tabs in the order cards, templates, journal, SMS log, each pointing at a layout
	 * inside main. fillMenuItems builds the fixed menu sets here; the card filter popup is built
	 * later in initJurnal because it needs db.
	 */
	private void init() {
		res = getResources();
		pref = PreferenceManager.getDefaultSharedPreferences(this);

		tabHost = (TabHost) findViewById(R.id.tabhost);
		tabHost.setup();

		TabHost.TabSpec spec;
		spec = tabHost.newTabSpec(TABNAME_CARDS);
		spec.setContent(R.id.llCards);
		spec.setIndicator(res.getString(R.string.title_cards),
				res.getDrawable(R.drawable.tab_cards));
		tabHost.addTab(spec);

		spec = tabHost.newTabSpec(TABNAME_TEMPLATES);
		spec.setContent(R.id.llTemplates);
		spec.setIndicator(res.getString(R.string.title_templates),
				res.getDrawable(R.drawable.tab_templates));
		tabHost.addTab(spec);

		spec = tabHost.newTabSpec(TABNAME_JURNAL);
		spec.setContent(R.id.flJurnal);
		spec.setIndicator(res.getString(R.string.title_jurnal),
				res.getDrawable(R.drawable.tab_jurnal));
		tabHost.addTab(spec);

		spec = tabHost.newTabSpec(TABNAME_LOGSMS);
		spec.setContent(R.id.llLog);
		spec.setIndicator(res.getString(R.string.title_log),
				res.getDrawable(R.drawable.tab_logsms));
		tabHost.addTab(spec);

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				onMainTabChanged(tabId);
			}
		});

		tabHost.setCurrentTab(0);

		fillMenuItems();
	}

	/**
	 * Refreshes the newly shown tab only if its dirty flag is set. The templates tab is skipped
	 * because updateTemplateItemsArray rebuilds its list directly after each change.
	 */
	protected void onMainTabChanged(String selectTabId) {
		if (!selectTabId.equals(TABNAME_TEMPLATES)) {
			if (selectTabId.equals(TABNAME_JURNAL)) {
				refreshJurnalCursor();
			} else if (selectTabId.equals(TABNAME_LOGSMS)) {
				refreshLogSmsCursor();
			} else if (selectTabId.equals(TABNAME_CARDS)) {
				refreshCardsCursor();
			}
		}
	}

	/**
	 * Opens the card cursor and hands it to the activity to manage, so its deactivation, requery
	 * and closing follow the activity lifecycle. The list is registered for a context menu, and
	 * its long click only records the position first.
	 */
	private void initCards() {
		lvCards = (ListView) findViewById(R.id.lvCards);

		cardCursor = db.tableCards.getAllRowsCursor();
		startManagingCursor(cardCursor);
		needRequeryCardCursor = false;

		cardCursorAdapter = new CardCursorAdapter(this, cardCursor);
		lvCards.setAdapter(cardCursorAdapter);
		registerForContextMenu(lvCards);

		lvCards.setOnItemLongClickListener(LongClickToCardsRowListener);
	}

	/**
	 * Returns false so the long click is not consumed and the registered context menu still opens;
	 * its only job is to record the row for onContextItemSelected.
	 */
	AdapterView.OnItemLongClickListener LongClickToCardsRowListener = new
			AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
											   int position, long id) {
					currCardPosition = position;
					return false;
				}
			};

	/**
	 * Template rows report long clicks through the adapter's own listener, which opens the payment
	 * dialog for that item; there is no context menu on this list.
	 */
	private void initTemplateLayout() {
		lvTemplatesList = (ListView) findViewById(R.id.lvTemplatesList);
		templateItems = new ArrayList<TemplateItem>();
		aa = new TemplateItemAdapter(this, templateItems);
		aa.setLongClickToRowListener(OnLongClickToRowListener);
		lvTemplatesList.setAdapter(aa);

		fillTemplates();
	}

	private TemplateItemAdapter.LongClickToRowListener OnLongClickToRowListener = new
			TemplateItemAdapter.LongClickToRowListener() {
				@Override
				public void onLongClickToRow(TemplateItemAdapter.ViewTemplateItemsWrapper wrapper,
											int position,
											TemplateItem item) {
					payTemplate(item);
				}
			};

	/**
	 * The activity manages the template cursor, but the list view reads templateItems, which
	 * updateTemplateItemsArray copies from the cursor.
	 */
	private void fillTemplates() {
		templatesCursor = db.tableTemplates.getAllTemplateCursor();

		startManagingCursor(templatesCursor);

		updateTemplateItemsArray();
	}

	/**
	 * Requeries the cursor and copies each row into a new TemplateItem, so the list mirrors the
	 * table in cursor order. On an empty result moveToFirst fails and the list stays empty. The
	 * adapter is still notified so that old rows disappear; without notifyDataSetChanged the view
	 * would keep showing stale rows.
	 */
	private void updateTemplateItemsArray() {
		templatesCursor.requery();
		templateItems.clear();
		if (templatesCursor.moveToFirst()) {
			do {
				long id = templatesCursor.getLong(MbankDBAdapter.TABLE_TEMPLATES.ID_COLUMN);
				String caption = templatesCursor.getString(MbankDBAdapter.TABLE_TEMPLATES.CAPTION_COLUMN);
				String payeeCode = templatesCursor.getString(MbankDBAdapter.TABLE_TEMPLATES.PAYEE_CODE_COLUMN);
				String pPay = templatesCursor.getString(MbankDBAdapter.TABLE_TEMPLATES.PPAY_COLUMN);
				double summa = templatesCursor.getDouble(MbankDBAdapter.TABLE_TEMPLATES.SUMMA_COLUMN);

				TemplateItem newItem = new TemplateItem(caption, payeeCode, pPay, summa);
				newItem.setId(id);
				// Stores the card id, card caption and bank id on the item; formatAndSendPayment
				// later looks the card up again by this id.
				newItem.setIdCard(templatesCursor.getInt(MbankDBAdapter.TABLE_TEMPLATES.ID_CARD_COLUMN));
				newItem.setCardCaption(templatesCursor.getString(MbankDBAdapter.TABLE_TEMPLATES.CARD_CAPTION_COLUMN));
				newItem.setIdBank(templatesCursor.getInt(MbankDBAdapter.TABLE_TEMPLATES.ID_BANK_COLUMN));
				templateItems.add(newItem);
			} while (templatesCursor.moveToNext());
		}
		aa.notifyDataSetChanged();
	}

	private void initSmsLog() {
		lvSmsLog = (ListView) findViewById(R.id.lvLogSmsList);

		// Like the card list, this cursor is managed by the activity and only requeried when
		// needRequeryLogSmsCursor is set.
		logSmsCursor = db.tableLogSMS.getAllLogCursor();
		startManagingCursor(logSmsCursor);
		needRequeryLogSmsCursor = false;

		logSmsAdapter = new LogSmsAdapter(this, logSmsCursor);
		lvSmsLog.setAdapter(logSmsAdapter);
		lvSmsLog.setOnItemLongClickListener(LongClickToSmsLogRowListener);
	}

	/**
	 * Sets up the journal header. Tapping the card label opens its context menu, the card filter
	 * popup. Tapping the interval label toggles the mode. The arrow and the button open the
	 * balance panel, and tapping the panel closes it.
	 */
	private void initJurnal() {
		tvSelectCard = (TextView) findViewById(R.id.tvSelectCard);
		tvSelectCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tvSelectCard.showContextMenu();
			}
		});
		registerForContextMenu(tvSelectCard);

		tvSetJurnalInterval = (TextView) findViewById(R.id.tvSetJurnalInterval);
		tvSetJurnalInterval.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchJurnalInterval();
			}
		});

		// Must exist before the card label's context menu opens, because onCreateContextMenu
		// copies from it; refreshCardsCursor rebuilds it whenever the card list changes.
		fillContextMenuCardFilter();
		llFilterRest = (LinearLayout) findViewById(R.id.llFilterRest);
		llFilterRest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideFilterRestInfo();
			}
		});
		animSlideLeft = AnimationUtils.loadAnimation(this, R.anim.slide_left);
		animSlideRight = AnimationUtils.loadAnimation(this, R.anim.slide_right);
		llAroowLeft = (LinearLayout) findViewById(R.id.llAroowLeft);
		llAroowLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFilterRestInfo();
			}
		});
		btnShowRestInfo = (Button) findViewById(R.id.btnShowRestInfo);
		btnShowRestInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFilterRestInfo();
			}
		});

		lvJurnalList = (ListView) findViewById(R.id.lvJurnalList);

		// The first cursor uses the starting filter: all cards (-1), UserInterval mode and the
		// default day count. restoreCardFilter and onResume may reopen it right afterwards.
		jurnalCursor = db.tableJurnal.getAllLogCursor(currentCardFilterInJurnal,
				userIntervalCountDays,
				currFilterDays);
		startManagingCursor(jurnalCursor);
		needRequeryJurnalCursor = false;
		jurnalCursorAdapter = new JurnalCursorAdapter(this, jurnalCursor);
		lvJurnalList.setAdapter(jurnalCursorAdapter);
		lvJurnalList.setOnItemLongClickListener(LongClickToJurnalRowListener);
		registerForContextMenu(lvJurnalList);
	}

	private static final String CURRENT_TAB = "CURRENT_TAB";
	private static final String FILTER_CURRENT_CARD = "FILTER_CURRENT_CARD";
	private static final String FILTER_CURRENT_CARDCAP = "FILTER_CURRENT_CARDCAP";
	private static final String FILTER_CURRENT_FILTER_DAYS = "FILTER_CURRENT_FILTER_DAYS";

	/**
	 * Saves the tab index and the journal filter: the card id, the label text (so the caption need
	 * not be looked up again on restore) and the mode as its ordinal.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt(CURRENT_TAB, tabHost.getCurrentTab());
		outState.putInt(FILTER_CURRENT_CARD, currentCardFilterInJurnal);
		outState.putString(FILTER_CURRENT_CARDCAP, tvSelectCard.getText().toString());
		outState.putInt(FILTER_CURRENT_FILTER_DAYS, currFilterDays.ordinal());
		super.onSaveInstanceState(outState);
	}

	private void restoreSavedInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// A missing key yields 0, the cards tab.
			int curent_tab = savedInstanceState.getInt(CURRENT_TAB);
			tabHost.setCurrentTab(curent_tab);
			restoreCardFilter(savedInstanceState);
		}
	}

	/**
	 * Stops any alert sound and registers the receiver for the visible lifetime; onPause
	 * unregisters it. The interval preference is read again because the preferences screen may
	 * have changed it while this activity was paused.
	 */
	@Override
	protected void onResume() {
		// A failure while stopping the sound is only printed, so resuming continues.
		try {
			((ApplicationEx) getApplication()).getSoundManager().stopPlaySound();
		} catch (Exception e) {
			e.printStackTrace();
		}

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Banks.BROADCAST_ACTION_INSERT_JURNAL);
		intentFilter.addAction(Banks.BROADCAST_ACTION_UPDATE_BALANS);
		registerReceiver(receiver, intentFilter);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		int newUserInterval = Constants.DEF_INTERVAL_FILTER_JURNAL;
		try {
			// The preference is stored as a string. A non-numeric value makes parseInt throw, and
			// the exception is swallowed, so newUserInterval keeps the default of 60.
			String strInterval = pref.getString("defFilterJurnalDays",
					new Integer(newUserInterval).toString());
			newUserInterval = Integer.parseInt(strInterval);
		} catch (Throwable t) {
		}

		// Reopens the journal only if the count changed and the interval mode is active; in
		// AllRows mode the new count is just kept for the next toggle. Example: the preference
		// goes from 60 to 30 in UserInterval mode, so the label is reformatted with 30 and the
		// cursor is rebuilt.
		if (newUserInterval != userIntervalCountDays) {
			userIntervalCountDays = newUserInterval;
			if (currFilterDays == FilterDaysJurnalInterval.UserInterval) {
				setTextOfUserInterval();
				reOpenQueryJurnal();
			}
		}

		app.loadIsUseDebug();
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Pairs with registerReceiver in onResume; while paused this activity gets no journal or
		// balance broadcasts.
		this.unregisterReceiver(this.receiver);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Runs on every destroy of this activity, including the destroy Android performs on a
		// rotation before it recreates the activity.
		if (app != null) {
			app.clearData();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Both create and prepare fill the menu from the current tab's MenuItems. onPrepareOptionsMenu
	 * clears it first, so each time the menu opens it matches the tab that is shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		selectMenuToCreate(menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		selectMenuToCreate(menu);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The card label gets the card filter entries. Every other registered view (card list, journal
	 * list) gets the context menu of the current tab.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (v.getId() == tvSelectCard.getId()) {
			menu.setHeaderTitle(R.string.title_cards);
			menuItemsCardFilterJurnal.copyToPopupMenu(menu);
		} else {
			menu.clear();
			selectContextMenuToCreate(menu);
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	/**
	 * Looks up the clicked id in the current tab's MenuItems and branches on its action; an id
	 * that is not found keeps the superclass result. The refresh actions set the dirty flag first,
	 * because the refresh methods do nothing while it is clear.
	 */
	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		boolean rez = super.onOptionsItemSelected(item);
		String tabTagName = tabHost.getCurrentTabTag();
		if (tabTagName.equals(TABNAME_CARDS)) {
			MenuItems.MItem mitem = menuItemsCard.findMItem(item.getItemId());
			if (mitem != null) {
				rez = true;
				AllMenuAction action = mitem.getAction();
				if (AllMenuAction.ADD == action) {
					showAddCardDlg();
				} else if (AllMenuAction.EDIT == action) {
					editSelectedCard();
				} else if (AllMenuAction.DELETE == action) {
					deleteSelectedCard();
				} else if (AllMenuAction.CARD_OPERATION == action) {
					showCardOperation();
				} else if (AllMenuAction.SETTINGS == action) {
					showPreferences();
				} else if (AllMenuAction.REPORTS == action) {
					showReports();
				} else if (AllMenuAction.POI_SETTINGS == action) {
					showPoiSettings();
				} else if (AllMenuAction.EXPORT_TO_CSV == action) {
					exportToCsv();
				}
			}
		} else if (tabTagName.equals(TABNAME_TEMPLATES)) {
			MenuItems.MItem mitem = menuItemsTemplates.findMItem(item.getItemId());
			if (mitem != null) {
				rez = true;
				AllMenuAction action = mitem.getAction();
				if (AllMenuAction.ADD == action) {
					showAddTemplateDlg();
				} else if (AllMenuAction.EDIT == action) {
					editSelectedTemplate();
				} else if (AllMenuAction.DELETE_SELECTED == action) {
					deleteCheckedTemplate();
				} else if (AllMenuAction.ADD_TO_CALENDAR == action) {
					addTemplateToCalandarHTC();
				} else if (AllMenuAction.PAY_SELECTED == action) {
					payCheckedTemplates();
				} else if (AllMenuAction.SETTINGS == action) {
					showPreferences();
				}
			}
		} else if (tabTagName.equals(TABNAME_LOGSMS)) {
			MenuItems.MItem mitem = menuItemsSmsLog.findMItem(item.getItemId());
			if (mitem != null) {
				rez = true;
				AllMenuAction action = mitem.getAction();
				if (AllMenuAction.REFRESH == action) {
					needRequeryLogSmsCursor = true;
					refreshLogSmsCursor();
				} else if (AllMenuAction.DELETE_OLD == action) {
					logSmsDeleteOldRows();
				} else if (AllMenuAction.SETTINGS == action) {
					showPreferences();
				}
			}
		} else if (tabTagName.equals(TABNAME_JURNAL)) {
			MenuItems.MItem mitem = menuItemsJurnal.findMItem(item.getItemId());
			if (mitem != null) {
				rez = true;
				AllMenuAction action = mitem.getAction();
				if (AllMenuAction.SETTINGS == action) {
					showPreferences();
				} else if (AllMenuAction.REFRESH == action) {
					needRequeryJurnalCursor = true;
					refreshJurnalCursor();
				} else if (AllMenuAction.EDIT_GROUP == action) {
					openGroups();
				} else if (AllMenuAction.DELETE_OLD == action) {
					JurnalDeleteOldRows();
				} else if (AllMenuAction.LOAD_SMS == action) {
					loadIncommingSmsToJurnal();
				} else if (AllMenuAction.SHOW_IN_MAP == action) {
					showOperationLocationsInMap();
				}
			}
		}
		return rez;
	}

	/**
	 * Card and journal actions use the position recorded by the long-click listener. On the
	 * journal tab, an id that is not a journal item is looked up among the card filter entries,
	 * since the card label's popup also reports here while that tab is shown.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean rez = super.onContextItemSelected(item);
		String tabTagName = tabHost.getCurrentTabTag();
		if (tabTagName.equals(TABNAME_CARDS)) {
			MenuItems.MItem mitem = menuItemsCardContext.findMItem(item.getItemId());
			if (mitem != null) {
				rez = true;
				AllMenuAction action = mitem.getAction();
				if (AllMenuAction.EDIT == action) {
					editCard(currCardPosition);
				} else if (AllMenuAction.DELETE == action) {
					deleteCard(currCardPosition);
				} else if (AllMenuAction.CARD_OPERATION == action) {
					showCardOperation(currCardPosition);
				}
			}
		} else if (tabTagName.equals(TABNAME_JURNAL)) {
			MenuItems.MItem mitem = menuItemsJurnalContext.findMItem(item.getItemId());
			if (mitem != null) {
				rez = true;
				AllMenuAction action = mitem.getAction();
				if (AllMenuAction.EDIT == action) {
					editJurnalRow(currJurnalPosition);
				} else if (AllMenuAction.DELETE == action) {
					deleteJurnalRow(currJurnalPosition);
				}
			} else {
				MenuItems.PopupMenuItem popupMenuItem =
						menuItemsCardFilterJurnal.findPopupMenuItem(item.getItemId());
				if (popupMenuItem != null) {
					rez = true;
					setSelectFilterCard(popupMenuItem);
				}
			}
		}
		return rez;
	}


	/**
	 * Показать стартовую формк с запросом пароля
	 */
	private void showLogoActivity() {
		// The password screen starts only when the useRassword preference is on; parseResult
		// finishes this activity if that screen returns anything other than RESULT_OK.
		boolean needCheckPassword = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean("useRassword", false);

		if (needCheckPassword) {
			Intent i = new Intent(this, LogoActivity.class);
			startActivityForResult(i, Constants.MY_REQUESTCODE_SHOW_LOGO);
		}
	}

	/**
	 * After a card change this rebuilds the card filter popup. If the journal was filtered by a
	 * card, it resets the filter to all cards and reopens the journal, so a deleted or renamed
	 * card never stays in the label.
	 */
	private void refreshCardsCursor() {
		if (needRequeryCardCursor) {
			cardCursor.requery();
			needRequeryCardCursor = false;
			fillContextMenuCardFilter();

			if(currentCardFilterInJurnal!=-1){
				currentCardFilterInJurnal=-1;
				tvSelectCard.setText(R.string.r_label_allCards);
				reOpenQueryJurnal();
			}
		}
	}

	private void showAddCardDlg() {
		CardEditDlg dlg = new CardEditDlg(this, new onReadyCardDlgListener(), null);
		dlg.show();
	}

	/**
	 * For a cursor adapter, getItemAtPosition returns the cursor moved to that row, and the Card
	 * constructor reads from it there.
	 */
	private void editCard(int position) {
		if (position != MobileBank.NO_SELECT_ITEM) {
			cardCursor = (Cursor) lvCards.getItemAtPosition(position);
			CardEditDlg dlg = new CardEditDlg(this,
					new onReadyCardDlgListener(),
					new Card(cardCursor));
			dlg.show();
		}
	}

	private void editSelectedCard() {
		// getSelectedItemPosition reports the keyboard or trackball selection, which is -1 in
		// touch mode; in that case the user sees the no-selection toast.
		int position = lvCards.getSelectedItemPosition();
		if (position != MobileBank.NO_SELECT_ITEM) {
			editCard(position);
		} else {
			Toast.makeText(this, R.string.card_noSelect, Toast.LENGTH_SHORT).show();
		}
	}

	private void showCardOperation(int position) {
		if (position != MobileBank.NO_SELECT_ITEM) {
			cardCursor = (Cursor) lvCards.getItemAtPosition(position);
			Card card = new Card(cardCursor);
			int idBank = card.getIdBank();
			// Opens the operations list only for banks that support card operations; the Card is
			// passed whole as the "card" extra.
			if (app.getBanks().getBank(idBank).isExistCardOper()) {
				Intent i = new Intent(this, CardOperationListActivity.class);
				i.putExtra("card", card);
				startActivity(i);
			} else {
				Toast.makeText(this, R.string.none_card_operation,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void showCardOperation() {
		int position = lvCards.getSelectedItemPosition();
		if (position != MobileBank.NO_SELECT_ITEM) {
			showCardOperation(position);
		} else {
			Toast.makeText(this, R.string.card_noSelect, Toast.LENGTH_SHORT).show();
		}
	}

	private void deleteSelectedCard() {
		int position = lvCards.getSelectedItemPosition();
		if (position != MobileBank.NO_SELECT_ITEM) {
			deleteCard(position);
		} else {
			Toast.makeText(this, R.string.card_noSelect, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * After confirmation, removes the card row and, by the same id, its templates and journal
	 * rows. It then refreshes cards and journal and rebuilds the template list so that no tab
	 * still shows the card's data. The position is copied to a final local because the click
	 * listener runs later.
	 */
	private void deleteCard(int position) {
		if (position != MobileBank.NO_SELECT_ITEM) {
			final int pos = position;
			new AlertDialog.Builder(this)
					.setTitle(R.string.msg_deleteCardTitle)
					.setMessage(R.string.msg_deleteCard)
					.setNegativeButton(R.string.btnCancel, null)
					.setPositiveButton(R.string.btnOk,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg, int which) {
									// The row is re-read at click time from the saved position, so
									// the list must still hold the same row when the user
									// confirms.
									cardCursor = (Cursor) lvCards.getItemAtPosition(pos);
									int row_id = cardCursor.getInt(MbankDBAdapter.TABLE_CARDS.ID_COLUMN);
									db.tableCards.removeLog(row_id);

									//Удаляем из других таблиц данные по карточкам.
									db.tableTemplates.removeRowsOnCard(row_id);
									db.tableJurnal.removeRowsOnCard(row_id);

									needRequeryCardCursor = true;
									needRequeryJurnalCursor = true;
									refreshCardsCursor();
									refreshJurnalCursor();
									updateTemplateItemsArray();
									// Tells home-screen widgets to redraw after the card data
									// changed.
									Utils.broadcastOnUpdateWidget(MobileBank.this);
								}
							})
					.show();
		}
	}

	private void showReports() {
		Intent i = new Intent(this, ReportJurnalOperActivity.class);
		startActivity(i);
	}

	private void showPoiSettings() {
		Intent i = new Intent(this, PoiSettings.class);
		startActivity(i);
	}

	/**
	 * After confirmation, shows a spinner that cannot be cancelled and writes the journal, then
	 * the SMS log, to CSV files on a background thread so the UI thread is not blocked. dismiss is
	 * in finally, so the spinner goes away even if an export throws.
	 */
	private void exportToCsv() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.menu_ExportToCsv)
				.setMessage(R.string.msg_ExportToCsv)
				.setNegativeButton(R.string.btnCancel, null)
				.setPositiveButton(R.string.btnOk,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								final Context ctx = MobileBank.this;
								final ProgressDialog dlg = new ProgressDialog(MobileBank.this);
								dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
								dlg.setMessage(ctx.getResources().getString(R.string.msg_Wait));
								dlg.setCancelable(false);
								dlg.show();

								new Thread(new Runnable() {
									public void run() {
										String fName;
										Cursor c;
										try {
											c = db.tableJurnal.getAllRowsToexport();
											// Fixed names under PATH_TO_CARD: jurnal.csv for the
											// journal and log.csv for the SMS log.
											fName = Constants.PATH_TO_CARD + "/jurnal.csv";
											ExportCSV.exportCursorToFile(c, fName);
											c = db.tableLogSMS.getAllRowsToexport();
											fName = Constants.PATH_TO_CARD + "/log.csv";
											ExportCSV.exportCursorToFile(c, fName);
										} finally {
											dlg.dismiss();
										}
									}
								}).start();
							}
						})
				.show();
	}

	private void showAddTemplateDlg() {
		TemplateEditDlg dlg = new TemplateEditDlg(this, new OnReadyTemplateDlgListener(), null);
		dlg.show();
	}

	/**
	 * Prefers the list's selected item, which in touch mode is usually null, and otherwise falls
	 * back to the first template whose row checkbox is ticked. Position i maps to child i minus
	 * firstVisiblePosition: with first visible 3, item 5 is child 2. Items above the screen give a
	 * negative index and items below give no child, so getChildAt returns null and only rows on
	 * screen are checked.
	 */
	private TemplateItem getSelectedTemplateItem() {
		TemplateItem item = (TemplateItem) lvTemplatesList.getSelectedItem();

		//если не выбран, потрому что не нажимали - пробуем взять отмеченнй.
		if (item == null) {
			for (int i = 0; i < templateItems.size(); i++) {
				TemplateItem rowItem = templateItems.get(i);
				View row = lvTemplatesList.getChildAt(i - lvTemplatesList.getFirstVisiblePosition());
				if (row != null) {
					TemplateItemAdapter.ViewTemplateItemsWrapper wrapper =
							(TemplateItemAdapter.ViewTemplateItemsWrapper) row.getTag();

					if (wrapper != null && wrapper.getCheckBox().isChecked()) {
						return rowItem;
					}
				}
			}
		}
		return item;
	}

	private void editSelectedTemplate() {
		TemplateItem item = getSelectedTemplateItem();
		if (item != null) {
			TemplateEditDlg dlg = new TemplateEditDlg(this, new OnReadyTemplateDlgListener(), item);
			dlg.show();
		} else {
			Toast.makeText(this, R.string.msg_no_select_template, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Opens a calendar edit screen named by an explicit package and class. The title is the
	 * template caption, and the description is a resource format string filled with the card
	 * caption and the formatted sum. Any failure, such as that screen not being installed, becomes
	 * a toast.
	 */
	private void addTemplateToCalandarHTC() {
		TemplateItem item = getSelectedTemplateItem();
		if (item != null) {
			try {
				String decTmp = getResources().getString(R.string.tmp_desc_exportHTCCanedar);
				Intent i = new Intent(Intent.ACTION_EDIT);
				i.setComponent(new ComponentName("com.htc.calendar", "com.htc.calendar.EditEvent"));
				i.putExtra("title", item.getCaption());
				String desc = String.format(decTmp, item.getCardCaption(), item.getFormatSumma());
				i.putExtra("description", desc);
				startActivity(i);
			} catch (Throwable e) {
				Toast.makeText(this, R.string.msg_errAddToCalandar, Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this, R.string.msg_no_select_template, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Deletes each template whose on-screen row is checked. Rebuilding happens after the loop, so
	 * positions stay aligned with templateItems while scanning. The result is reported by count,
	 * e.g. two checked rows give the count message formatted with 2; none checked gives the
	 * no-items message.
	 */
	private void deleteCheckedTemplate() {
		int count_del = 0;
		for (int i = 0; i < templateItems.size(); i++) {
			TemplateItem item = templateItems.get(i);
			View row = lvTemplatesList.getChildAt(i - lvTemplatesList.getFirstVisiblePosition());
			if (row != null) {
				TemplateItemAdapter.ViewTemplateItemsWrapper wrapper =
						(TemplateItemAdapter.ViewTemplateItemsWrapper) row.getTag();

				if (wrapper != null && wrapper.getCheckBox().isChecked()) {
					db.tableTemplates.removeTemplate(item.getId());
					count_del++;
				}
			}
		}

		String strMess = res.getString(R.string.msg_no_cheked_items);
		if (count_del > 0) {
			updateTemplateItemsArray();
			strMess = String.format(res.getString(R.string.msg_count_delete_items), count_del);
		}
		Toast.makeText(this, strMess, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Called by the payment dialog. On OK the SMS is sent and, if a text was produced, logged as
	 * outgoing.
	 */
	public class ReadySendListener implements SendPaymentDlg.ReadySendListener {
		@Override
		public void ready(int resultBtn, TemplateItem item) {
			if (resultBtn == SendPaymentDlg.RESULT_OK) {
				String smsText = formatAndSendPayment(item);
				if (smsText != null) {
					SaveOutgoingSmsToLog(item.getCaption(), smsText);
				}
			}
		}
	}

	private void payTemplate(TemplateItem item) {
		if (item != null) {
			SendPaymentDlg dlg = new SendPaymentDlg(this, new ReadySendListener(), item);
			dlg.show();
		}
	}

	/**
	 * Looks up the template's card and fills TemplateSMSValues from the card's type, number,
	 * service number and KI column plus the template's pPay and sum. The payee code is then
	 * formatted as the template. It sends to the card's service number only when formatting gives
	 * text, and returns that text, or null when the card row is missing or formatTemplate returned
	 * null, so callers log only actual sends. The cursor is closed on both paths.
	 */
	private String formatAndSendPayment(TemplateItem item) {
		String smsText = null;
		Cursor c = db.tableCards.getRowOfId(item.getIdCard());
		if (c.moveToFirst()) {
			TemplateSMSValues tempValues = new TemplateSMSValues();
			tempValues.setCardType(c.getString(MbankDBAdapter.TABLE_CARDS.CARD_TYPE_COLUMN));
			tempValues.setCardNumber(c.getString(MbankDBAdapter.TABLE_CARDS.CARD_NUMBER_COLUMN));
			tempValues.setServNumber(c.getString(MbankDBAdapter.TABLE_CARDS.SERV_NUMBER_COLUMN));
			tempValues.setKiWord(c.getString(MbankDBAdapter.TABLE_CARDS.KI_COLUMN));
			tempValues.setpPay(item.getpPay());
			tempValues.setSumma(item.getSumma());

			String template = item.getPayeeCode();
			smsText = TemplateSMSValues.formatTemplate(this, template, tempValues);
			if (smsText != null) {
				((ApplicationEx) getApplication())
						.getSmsSendManager()
						.sendSmsOnNumber(tempValues.getServNumber(), smsText);
			}
		}
		c.close();
		return smsText;
	}

	/**
	 * Uses the same on-screen checkbox scan as deleteCheckedTemplate. Each checked template is
	 * sent and counted even when formatting gave no text, and a toast appears only when nothing
	 * was checked.
	 */
	private void payCheckedTemplates() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.title_templates)
				.setMessage(R.string.msg_pay_templates)
				.setNegativeButton(R.string.btnCancel, null)
				.setPositiveButton(R.string.btnOk,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dlg, int which) {
								int count_pay = 0;
								for (int i = 0; i < templateItems.size(); i++) {
									TemplateItem item = templateItems.get(i);
									View row = lvTemplatesList.getChildAt(i - lvTemplatesList.getFirstVisiblePosition());
									if (row != null) {
										TemplateItemAdapter.ViewTemplateItemsWrapper wrapper =
												(TemplateItemAdapter.ViewTemplateItemsWrapper) row.getTag();

										if (wrapper != null && wrapper.getCheckBox().isChecked()) {
											String smsText = formatAndSendPayment(item);
											if (smsText != null) {
												SaveOutgoingSmsToLog(item.getCaption(), smsText);
											}
											count_pay++;
										}
									}
								}
								if (count_pay == 0) {
									Toast.makeText(MobileBank.this, R.string.msg_no_cheked_items,
											Toast.LENGTH_SHORT).show();
								}
							}
						})
				.show();
	}


	/**
	 * Writes only when the useSmsJurnal preference is on, stamped with the current time. It only
	 * marks the log dirty, so the SMS log tab shows the row the next time it is selected.
	 */
	private void SaveOutgoingSmsToLog(String title, String lastSmsText) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		boolean useSmsJurnal = pref.getBoolean("useSmsJurnal", false);
		if (useSmsJurnal) {
			long dateTime = System.currentTimeMillis();
			db.tableLogSMS.insertOutgoingLog(dateTime, title, lastSmsText);
			needRequeryLogSmsCursor = true;
		}
	}

	private void showPreferences() {
		startActivity(new Intent(this, EditPreferences.class));
	}

	public interface ReadySelectPhoneNumberListener {
		void ready(String phoneNumber);
	}

	/**
	 * Stores the listener, then opens the phone-number picker; parseResult reads the "number"
	 * column of the returned URI and passes it to the listener.
	 */
	public void selectContactPhone(ReadySelectPhoneNumberListener readySelectPhoneNumberListener) {
		this.readySelectPhoneNumberListener = readySelectPhoneNumberListener;
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("vnd.android.cursor.dir/phone");
		startActivityForResult(intent, Constants.MY_REQUESTCODE_SELECT_CONTACT_TEL);
	}


	/**
	 * Passes the current card and bank ids to the selector; the chosen number comes back in the
	 * cardNumber extra and goes to the stored listener.
	 */
	public void selectOfterCardOnBank(long currIdCard, long currIdBank,
									  ReadySelectOfterCardOfListener readySelectOfterCardOfListener) {
		this.readySelectOfterCardOfListener = readySelectOfterCardOfListener;
		Intent i = new Intent(this, CardSelectOfterListActivity.class);
		i.putExtra("currIdCard", currIdCard);
		i.putExtra("currIdBank", currIdBank);
		startActivityForResult(i, Constants.MY_REQUESTCODE_SELECT_SELECT_CARD);
	}

	public interface ReadySetLocationOnMapListener {
		void ready(double lat, double lng, String mesto);
	}

	/**
	 * Starts the map in set-location mode with the current point and place name; the edited values
	 * come back through parseResult to the stored listener.
	 */
	public void setLocationOnMap(double lat, double lng,
								 String mesto,
								 ReadySetLocationOnMapListener readySetLocationOnMapListener) {
		this.readySetLocationOnMapListener = readySetLocationOnMapListener;
		Intent i = new Intent(this, LocationMapActivity.class);
		i.putExtra(LocationMapActivity.EXTRA_NAME_ACTION, LocationMapActivity.ACTION_SET_OPERATION_LOCATON);
		i.putExtra(LocationMapActivity.EXTRA_NAME_LAT, lat);
		i.putExtra(LocationMapActivity.EXTRA_NAME_LNG, lng);
		i.putExtra(LocationMapActivity.EXTRA_NAME_MESTO, mesto);
		startActivityForResult(i, Constants.MY_REQUESTCODE_SET_OPERATION_LOCATON);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		parseResult(requestCode, resultCode, data);
	}

	/**
	 * Routes each result by request code. Results other than RESULT_OK are ignored, except from
	 * the password screen, where anything other than RESULT_OK finishes this activity. For the map
	 * result, lat and lng default to 0 if the extras are absent.
	 */
	private void parseResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == Constants.MY_REQUESTCODE_SELECT_CONTACT_TEL) {
			if (resultCode == RESULT_OK) {
				try {
					Uri contactURI = data.getData();
					// Any failure while reading the contact is printed and dropped, and then the
					// listener is not called.
					Cursor cursor = getContentResolver().query(contactURI,
							new String[]{"number"}, null, null, null);
					if (cursor.moveToFirst()) {
						readySelectPhoneNumberListener.ready(cursor.getString(0));
					}
					cursor.close();

				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		} else if (requestCode == Constants.MY_REQUESTCODE_SELECT_SELECT_CARD) {
			if (resultCode == RESULT_OK) {
				String cardNumber = data.getStringExtra("cardNumber");
				readySelectOfterCardOfListener.ready(cardNumber);
			}
		} else if (requestCode == Constants.MY_REQUESTCODE_SET_OPERATION_LOCATON) {
			if (resultCode == RESULT_OK) {
				double lat = data.getDoubleExtra(LocationMapActivity.EXTRA_NAME_LAT, 0);
				double lng = data.getDoubleExtra(LocationMapActivity.EXTRA_NAME_LNG, 0);
				String mesto = data.getStringExtra(LocationMapActivity.EXTRA_NAME_MESTO);
				readySetLocationOnMapListener.ready(lat, lng, mesto);
			}
		} else if (requestCode == Constants.MY_REQUESTCODE_SHOW_LOGO) {
			if (resultCode != RESULT_OK) {
				finish();
			}
		}
	}

	/**
	 * Builds the fixed menu sets: an options menu per tab plus context menus for card and journal
	 * rows. Each entry couples an action with a label and an icon. The handlers find entries by
	 * menu id and branch on the action, so a new entry needs a matching branch in
	 * onOptionsItemSelected or onContextItemSelected.
	 */
	private void fillMenuItems() {
		menuItemsCard = new MenuItems();
		menuItemsCard.add(AllMenuAction.ADD, R.string.menu_add,
				android.R.drawable.ic_menu_add);
		menuItemsCard.add(AllMenuAction.POI_SETTINGS, R.string.menu_poiData,
				R.drawable.ic_launcher_maps);
		menuItemsCard.add(AllMenuAction.REPORTS, R.string.menu_reports,
				R.drawable.ic_menu_chart);
		menuItemsCard.add(AllMenuAction.EXPORT_TO_CSV, R.string.menu_ExportToCsv,
				android.R.drawable.ic_menu_save);

		menuItemsCard.add(AllMenuAction.SETTINGS, R.string.menu_settings,
				android.R.drawable.ic_menu_preferences);

		menuItemsCardContext = new MenuItems();
		menuItemsCardContext.add(AllMenuAction.EDIT, R.string.menu_edit,
				android.R.drawable.ic_menu_edit);
		menuItemsCardContext.add(AllMenuAction.DELETE, R.string.menu_delete,
				android.R.drawable.ic_menu_close_clear_cancel);
		menuItemsCardContext.add(AllMenuAction.CARD_OPERATION, R.string.menu_card_operation,
				android.R.drawable.ic_menu_set_as);

		menuItemsTemplates = new MenuItems();
		menuItemsTemplates.add(AllMenuAction.ADD, R.string.menu_add,
				android.R.drawable.ic_menu_add);
		menuItemsTemplates.add(AllMenuAction.EDIT, R.string.menu_edit,
				android.R.drawable.ic_menu_edit);
		menuItemsTemplates.add(AllMenuAction.DELETE_SELECTED, R.string.menu_delete_selected,
				R.drawable.ic_menu_delete_selected);
		menuItemsTemplates.add(AllMenuAction.PAY_SELECTED, R.string.menu_payselect,
				R.drawable.ic_menu_pay_selected);
		menuItemsTemplates.add(AllMenuAction.ADD_TO_CALENDAR, R.string.menu_addToCalendar,
				android.R.drawable.ic_menu_my_calendar);
		menuItemsTemplates.add(AllMenuAction.SETTINGS, R.string.menu_settings,
				android.R.drawable.ic_menu_preferences);

		menuItemsSmsLog = new MenuItems();
		menuItemsSmsLog.add(AllMenuAction.REFRESH, R.string.menu_rows_refresh,
				R.drawable.ic_menu_refresh);
		menuItemsSmsLog.add(AllMenuAction.DELETE_OLD, R.string.menu_rows_delOld,
				android.R.drawable.ic_menu_month);
		menuItemsSmsLog.add(AllMenuAction.SETTINGS, R.string.menu_settings,
				android.R.drawable.ic_menu_preferences);

		menuItemsJurnal = new MenuItems();
		menuItemsJurnal.add(AllMenuAction.REFRESH, R.string.menu_rows_refresh,
				R.drawable.ic_menu_refresh);
		menuItemsJurnal.add(AllMenuAction.LOAD_SMS, R.string.menu_loadSms,
				R.drawable.ic_menu_load_sms);
		menuItemsJurnal.add(AllMenuAction.DELETE_OLD, R.string.menu_rows_delOld,
				android.R.drawable.ic_menu_month);

		menuItemsJurnal.add(AllMenuAction.EDIT_GROUP, R.string.title_groups,
				R.drawable.ic_tag);


		menuItemsJurnal.add(AllMenuAction.SHOW_IN_MAP, R.string.menu_showInMap,
				R.drawable.ic_launcher_maps);
		menuItemsJurnal.add(AllMenuAction.SETTINGS, R.string.menu_settings,
				android.R.drawable.ic_menu_preferences);

		menuItemsJurnalContext = new MenuItems();
		menuItemsJurnalContext.add(AllMenuAction.EDIT, R.string.menu_edit,
				android.R.drawable.ic_menu_edit);
		menuItemsJurnalContext.add(AllMenuAction.DELETE, R.string.menu_delete,
				android.R.drawable.ic_menu_close_clear_cancel);
	}

	/**
	 * Rebuilds the card filter popup from scratch: an all-cards entry with id -1, then one entry
	 * per card with its id and caption in cursor order. With no cards, moveToFirst fails and
	 * isAfterLast is true for an empty cursor, so only the all-cards entry remains.
	 */
	private void fillContextMenuCardFilter() {
		menuItemsCardFilterJurnal = new MenuItems();
		menuItemsCardFilterJurnal.addPopupMenu(-1, getResources().getString(R.string.r_label_allCards));
		Cursor c = db.tableCards.getAllRowsCursor();
		c.moveToFirst();
		while (!c.isAfterLast()) {
			int id = c.getInt(MbankDBAdapter.TABLE_CARDS.ID_COLUMN);
			String caption = c.getString(MbankDBAdapter.TABLE_CARDS.CAPTION_COLUMN);
			menuItemsCardFilterJurnal.addPopupMenu(id, caption);
			c.moveToNext();
		}
		c.close();
	}


	private void selectMenuToCreate(Menu menu) {
		String tabTagName = tabHost.getCurrentTabTag();
		if (tabTagName.equals(TABNAME_TEMPLATES)) {
			menuItemsTemplates.copyToMenu(menu);
		} else if (tabTagName.equals(TABNAME_LOGSMS)) {
			menuItemsSmsLog.copyToMenu(menu);
		} else if (tabTagName.equals(TABNAME_JURNAL)) {
			menuItemsJurnal.copyToMenu(menu);
		} else if (tabTagName.equals(TABNAME_CARDS)) {
			menuItemsCard.copyToMenu(menu);
		}
	}

	private void selectContextMenuToCreate(ContextMenu menu) {
		String tabTagName = tabHost.getCurrentTabTag();
		if (tabTagName.equals(TABNAME_CARDS)) {
			menu.setHeaderTitle(R.string.title_card);
			menuItemsCardContext.copyToMenu(menu);
		} else if (tabTagName.equals(TABNAME_JURNAL)) {
			menu.setHeaderTitle(R.string.title_jurnal);
			menuItemsJurnalContext.copyToMenu(menu);
		}
	}


	/**
	 * A new journal entry marks the journal dirty and refreshes it at once only when the journal
	 * tab is shown; otherwise onMainTabChanged refreshes it on the next switch. A balance update
	 * requeries the card cursor at once, whatever tab is shown.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(android.content.Context context,
							  android.content.Intent intent) {
			String action = intent.getAction();
			if (action.equals(Banks.BROADCAST_ACTION_INSERT_JURNAL)) {
				needRequeryJurnalCursor = true;
				if (tabHost.getCurrentTabTag().equals(TABNAME_JURNAL)) {
					refreshJurnalCursor();
				}
			} else if (action.equals(Banks.BROADCAST_ACTION_UPDATE_BALANS)) {
				cardCursor.requery();
			}
		}
	};


	/***********************************************************************************************
	 * Сообщения
	 */

	private void refreshLogSmsCursor() {
		// Requery happens only when something marked the log dirty; a tab switch with the flag
		// clear costs nothing.
		if (needRequeryLogSmsCursor) {
			logSmsCursor.requery();
			needRequeryLogSmsCursor = false;
		}
	}

	/**
	 * Builds local midnight at the start of the chosen day (DatePicker's month is zero-based, as
	 * Calendar expects) and deletes log rows dated before it, then refreshes the log.
	 */
	DatePickerDialog.OnDateSetListener onDateSetLogSmsListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			Calendar dateAndTime = Calendar.getInstance();
			dateAndTime.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
			long millisecond = dateAndTime.getTime().getTime();
			db.tableLogSMS.removeBeforeDt(millisecond);
			needRequeryLogSmsCursor = true;
			refreshLogSmsCursor();
			Toast.makeText(MobileBank.this, R.string.msg_allRors_delete, Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Opens a date picker preset to today; the deletion happens in onDateSetLogSmsListener once a
	 * date is set.
	 */
	private void logSmsDeleteOldRows() {
		Calendar dateAndTime = Calendar.getInstance();
		DatePickerDialog dlg = new DatePickerDialog(this, onDateSetLogSmsListener,
				dateAndTime.get(Calendar.YEAR),
				dateAndTime.get(Calendar.MONTH),
				dateAndTime.get(Calendar.DAY_OF_MONTH));
		dlg.setTitle(R.string.msg_Rows_deleteold_title);
		dlg.show();
	}

	/**
	 * Returns true to consume the long click, because the SMS log has no context menu. After
	 * confirmation, the row id is read at the saved position and that row is deleted.
	 */
	AdapterView.OnItemLongClickListener LongClickToSmsLogRowListener = new
			AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
											   final int position, long id) {
					new AlertDialog.Builder(MobileBank.this)
							.setTitle(R.string.title_log)
							.setMessage(R.string.msg_row_delete_item)
							.setNegativeButton(R.string.btnCancel, null)
							.setPositiveButton(R.string.btnOk,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dlg, int which) {
											logSmsCursor = (Cursor) lvSmsLog.getItemAtPosition(position);
											int row_id = logSmsCursor.getInt(MbankDBAdapter.TABLE_LOGSMS.ID_COLUMN);
											db.tableLogSMS.removeLog(row_id);
											needRequeryLogSmsCursor = true;
											refreshLogSmsCursor();
										}
									})
							.show();

					return true;
				}
			};


	/***********************************************************************************************
	 * Журнал операцый
	 */

	private void refreshJurnalCursor() {
		if (needRequeryJurnalCursor) {
			// Reopened, not requeried: the day window's end is fixed when the query is built.
			reOpenQueryJurnal();
		}
	}

	/**
	 * Builds a JurnalItem from the cursor row at the recorded position and opens the edit dialog;
	 * onReadyJurnalDlgListener saves the result.
	 */
	private void editJurnalRow(int position) {
		if (position != MobileBank.NO_SELECT_ITEM) {
			jurnalCursor = (Cursor) lvJurnalList.getItemAtPosition(position);
			JurnalItem jurnalItem = new JurnalItem(this, jurnalCursor);
			JurnalEditDlg dlg = new JurnalEditDlg(this, new onReadyJurnalDlgListener(), jurnalItem);
			dlg.show();
		}
	}

	/**
	 * Same confirm-then-delete flow as deleteCard, for a single journal row; the position is
	 * copied to a final local for the later click.
	 */
	private void deleteJurnalRow(int position) {
		if (position != MobileBank.NO_SELECT_ITEM) {
			final int pos = position;
			new AlertDialog.Builder(this)
					.setTitle(R.string.title_jurnal)
					.setMessage(R.string.msg_row_delete_item)
					.setNegativeButton(R.string.btnCancel, null)
					.setPositiveButton(R.string.btnOk,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg, int which) {
									jurnalCursor = (Cursor) lvJurnalList.getItemAtPosition(pos);
									int row_id = jurnalCursor.getInt(MbankDBAdapter.TABLE_JURNAL.ID_COLUMN);
									db.tableJurnal.removeLog(row_id);
									needRequeryJurnalCursor = true;
									refreshJurnalCursor();
								}
							})
					.show();
		}
	}

	/**
	 * Returns false so the registered context menu still opens after the position is recorded.
	 */
	AdapterView.OnItemLongClickListener LongClickToJurnalRowListener = new
			AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
											   final int position, long id) {
					currJurnalPosition = position;
					return false;
				}
			};

	/**
	 * Same midnight cutoff as the SMS log version, applied to the journal, followed by a rebuild
	 * of the journal cursor.
	 */
	DatePickerDialog.OnDateSetListener onDateSetJurnalListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			Calendar dateAndTime = Calendar.getInstance();
			dateAndTime.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
			long millisecond = dateAndTime.getTime().getTime();
			db.tableJurnal.removeBeforeDt(millisecond);
			needRequeryJurnalCursor = true;
			refreshJurnalCursor();
			Toast.makeText(MobileBank.this, R.string.msg_allRors_delete, Toast.LENGTH_LONG).show();
		}
	};

	private void JurnalDeleteOldRows() {
		Calendar dateAndTime = Calendar.getInstance();
		DatePickerDialog dlg = new DatePickerDialog(this, onDateSetJurnalListener,
				dateAndTime.get(Calendar.YEAR),
				dateAndTime.get(Calendar.MONTH),
				dateAndTime.get(Calendar.DAY_OF_MONTH));
		dlg.setTitle(R.string.msg_Rows_deleteold_title);
		dlg.show();
	}

	private void openGroups() {
		Intent i = new Intent(this, GroupListActivity.class);
		startActivity(i);
	}

	/**
	 * After confirmation, delegates the import to SmsNumbersManager; this method does not mark the
	 * journal dirty itself.
	 */
	private void loadIncommingSmsToJurnal() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.title_jurnal)
				.setMessage(R.string.msg_loadSmsMsg)
				.setNegativeButton(R.string.btnCancel, null)
				.setPositiveButton(R.string.btnOk,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dlg, int which) {
								SmsNumbersManager smsNumbersManager = new SmsNumbersManager(MobileBank.this);
								smsNumbersManager.loadIncommingSmsToJurnal();
							}
						})
				.show();
	}

	private void showOperationLocationsInMap() {
		Intent i = new Intent(this, LocationMapActivity.class);
		i.putExtra(LocationMapActivity.EXTRA_NAME_ACTION, LocationMapActivity.ACTION_SHOW_OPERATIONS_LOCATION);
		startActivity(i);
	}

	/**
	 * Toggles the mode, updates the label and always reopens the journal. Example: UserInterval
	 * with 60 days turns into the all-rows label and a cursor rebuilt with AllRows; tapping again
	 * restores the label formatted with 60.
	 */
	private void switchJurnalInterval() {
		if (currFilterDays == FilterDaysJurnalInterval.UserInterval) {
			currFilterDays = FilterDaysJurnalInterval.AllRows;
			tvSetJurnalInterval.setText(R.string.r_labelAllRows);
		} else {
			currFilterDays = FilterDaysJurnalInterval.UserInterval;
			setTextOfUserInterval();
		}
		reOpenQueryJurnal();
	}

	/**
	 * An id equal to Card.NEW_RECORD marks a card from the add dialog, so it is inserted; any
	 * other card is updated by id. The refresh also rebuilds the card filter popup, and the
	 * widgets are told to redraw.
	 */
	public class onReadyCardDlgListener implements CardEditDlg.ReadyCardDlgListener {
		public void ready(int resultBtn, Card card) {
			if (resultBtn == CardEditDlg.RESULT_OK) {
				if (card.getId() == Card.NEW_RECORD) {
					db.tableCards.insertItem(card);
				} else {
					db.tableCards.updateItem(card);
				}
				needRequeryCardCursor = true;
				refreshCardsCursor();
				Utils.broadcastOnUpdateWidget(MobileBank.this);
			}
		}
	}

	/**
	 * Saves the edited journal row, then rebuilds the journal cursor through the dirty flag.
	 */
	public class onReadyJurnalDlgListener implements JurnalEditDlg.ReadyJurnalDlgListener {
		public void ready(int resultBtn, JurnalItem jurnalItem) {
			if (resultBtn == JurnalEditDlg.RESULT_OK) {
				db.tableJurnal.updateRow(jurnalItem);
				needRequeryJurnalCursor = true;
				refreshJurnalCursor();
			}
		}
	}

	/**
	 * Inserts a new template or updates an existing one by id, then rebuilds the template list
	 * straight from the table.
	 */
	private class OnReadyTemplateDlgListener implements TemplateEditDlg.ReadyTemplateDlgListener {
		public void ready(int resultBtn, TemplateItem item) {
			if (resultBtn == TemplateEditDlg.RESULT_OK) {
				if (item.getId() == TemplateItem.NEW_RECORD) {
					db.tableTemplates.insertTemplate(item);
				} else {
					db.tableTemplates.updateTemplate(item);
				}
				updateTemplateItemsArray();
			}
		}
	}

	/**
	 * Stores the chosen card id (-1 for all cards) and its caption, then rebuilds the journal with
	 * the new filter.
	 */
	private void setSelectFilterCard(MenuItems.PopupMenuItem popupMenuItem) {
		currentCardFilterInJurnal = popupMenuItem.getId();
		tvSelectCard.setText(popupMenuItem.getCaption());
		reOpenQueryJurnal();
	}


	/**
	 * Opens a new cursor with the current card, interval and mode. changeCursor hands it to the
	 * adapter, which closes the previous cursor, so the activity stops managing that one.
	 */
	private void reOpenQueryJurnal() {
		stopManagingCursor(jurnalCursor);
		jurnalCursor = db.tableJurnal.getAllLogCursor(currentCardFilterInJurnal, userIntervalCountDays, currFilterDays);
		startManagingCursor(jurnalCursor);
		((JurnalCursorAdapter) lvJurnalList.getAdapter()).changeCursor(jurnalCursor);
		needRequeryJurnalCursor = false;

		// The panel and its arrow are offered only when one card is chosen. With -1 an open panel
		// is closed and the arrow hidden; with a card, the arrow shows unless the panel is already
		// open.
		if (currentCardFilterInJurnal == -1) {
			if (showRestInfo) {
				hideFilterRestInfo();
			}
			llAroowLeft.setVisibility(View.GONE);
		} else if (!showRestInfo) {
			llAroowLeft.setVisibility(View.VISIBLE);
		}

		// An open panel is refilled from the new cursor so its dates and balances follow the
		// filter.
		if (showRestInfo) {
			refreshRestInfoInFloatPanel(jurnalCursor);
		}
	}

	/**
	 * Applies the saved filter only if it differs from the starting filter set in initJurnal,
	 * which avoids a second query. The ordinal maps back through values(), and 0 (UserInterval) is
	 * used when the key is missing.
	 */
	private void restoreCardFilter(Bundle savedInstanceState) {
		int SaveCurrentCardFilterInJurnal = savedInstanceState.getInt(FILTER_CURRENT_CARD, -1);
		String cardCap = savedInstanceState.getString(FILTER_CURRENT_CARDCAP);
		int positionEnum = savedInstanceState.getInt(FILTER_CURRENT_FILTER_DAYS, 0);
		FilterDaysJurnalInterval saveCurrFilterDays = FilterDaysJurnalInterval.values()[positionEnum];
		if (SaveCurrentCardFilterInJurnal != currentCardFilterInJurnal
				|| saveCurrFilterDays != currFilterDays) {
			currentCardFilterInJurnal = SaveCurrentCardFilterInJurnal;
			currFilterDays = saveCurrFilterDays;
			tvSelectCard.setText(cardCap);
			if (currFilterDays == FilterDaysJurnalInterval.UserInterval) {
				setTextOfUserInterval();
			} else {
				tvSetJurnalInterval.setText(R.string.r_labelAllRows);
			}

			reOpenQueryJurnal();
		}
	}

	/**
	 * Fills the panel before it becomes visible, swaps the arrow for the panel and slides it in.
	 */
	protected void showFilterRestInfo() {
		refreshRestInfoInFloatPanel(jurnalCursor);
		llFilterRest.setVisibility(View.VISIBLE);
		llAroowLeft.setVisibility(View.GONE);
		llFilterRest.startAnimation(animSlideLeft);
		showRestInfo = true;
	}

	/**
	 * Slides the panel out, hides it and brings the arrow back; clearing showRestInfo stops
	 * reOpenQueryJurnal from refreshing a hidden panel.
	 */
	private void hideFilterRestInfo() {
		llFilterRest.startAnimation(animSlideRight);
		llFilterRest.setVisibility(View.GONE);
		llAroowLeft.setVisibility(View.VISIBLE);
		showRestInfo = false;
	}

	/**
	 * The label is the resource string formatted with the day count, e.g. 60.
	 */
	private void setTextOfUserInterval() {
		String message = getString(R.string.r_labelUserInterval, userIntervalCountDays);
		tvSetJurnalInterval.setText(message);

	}

	/**
	 * Panel views, looked up on the first refresh and kept.
	 */
	private TextView tvRDateBegin = null;
	private TextView tvRDateEnd = null;
	private TextView tvRRestBegin = null;
	private TextView tvRRestEnd = null;
	private TextView tvRRestResult = null;


	/**
	 * Takes the cursor's last row as the period start and its first row as the end. The start
	 * balance is passed into the second call, which writes the difference to tvRRestResult.
	 * Example: last row 1000.00, first row 1250.50, result "+ 250.50". An empty cursor blanks all
	 * five views. The cursor is left on the first row.
	 */
	private void refreshRestInfoInFloatPanel(Cursor c) {
		if (tvRDateBegin == null) {
			tvRDateBegin = (TextView) findViewById(R.id.tvRDateBegin);
		}
		if (tvRDateEnd == null) {
			tvRDateEnd = (TextView) findViewById(R.id.tvRDateEnd);
		}
		if (tvRRestBegin == null) {
			tvRRestBegin = (TextView) findViewById(R.id.tvRRestBegin);
		}
		if (tvRRestEnd == null) {
			tvRRestEnd = (TextView) findViewById(R.id.tvRRestEnd);
		}
		if (tvRRestResult == null) {
			tvRRestResult = (TextView) findViewById(R.id.tvRRestResult);
		}

		if (c.getCount() > 0) {
			double restBegin = 0;
			if (c.moveToLast()) {
				// NaN tells the helper to skip the difference for the start row.
				restBegin = setValuesOfDateToRestFloatInfo(c, tvRDateBegin, tvRRestBegin, Double.NaN);
			}
			if (c.moveToFirst()) {
				setValuesOfDateToRestFloatInfo(c, tvRDateEnd, tvRRestEnd, restBegin);
			}
		} else {
			tvRDateBegin.setText("");
			tvRDateEnd.setText("");
			tvRRestBegin.setText("");
			tvRRestEnd.setText("");
			tvRRestResult.setText("");
		}
	}


	/**
	 * Shows the row's date and balance with the row's currency column, colored by sign (negative,
	 * positive, zero). Unless summaBegin is NaN, it also shows rest minus summaBegin in
	 * tvRRestResult with the same coloring. It returns the row's balance so the caller can pass it
	 * as the start.
	 */
	private double setValuesOfDateToRestFloatInfo(Cursor c, TextView tvDt, TextView tvSumma,
												  double summaBegin) {
		long milisec = c.getLong(MbankDBAdapter.TABLE_JURNAL.DT_COLUMN);
		String dateString = fdRestInfoFloat.format(new Date(milisec));
		tvDt.setText(dateString);
		double rest = c.getDouble(MbankDBAdapter.TABLE_JURNAL.BALANS_COLUMN);
		StringBuilder sb = new StringBuilder();
		sb.append(Constants.format_money.format(rest));
		sb.append(" ").append(c.getString(MbankDBAdapter.TABLE_JURNAL.CARD_VALUT_COLUMN));

		tvSumma.setText(sb.toString());
		if (rest < 0.0d) {
			tvSumma.setTextColor(res.getColor(R.color.text_color_minusMoneyRow));
		} else if (rest > 0.0d) {
			tvSumma.setTextColor(res.getColor(R.color.text_color_plusMoneyRow));
		} else {
			tvSumma.setTextColor(res.getColor(R.color.text_color_NoneMoneyRow));
		}
		if (!Double.isNaN(summaBegin)) {
			double result = rest - summaBegin;
			if (result < 0.0d) {
				tvRRestResult.setTextColor(res.getColor(R.color.text_color_minusMoneyRow));
			} else if (result > 0.0d) {
				tvRRestResult.setTextColor(res.getColor(R.color.text_color_plusMoneyRow));
			} else {
				tvRRestResult.setTextColor(res.getColor(R.color.text_color_NoneMoneyRow));
			}

			StringBuilder sb1 = new StringBuilder();
			// Only a positive difference gets an explicit "+ " prefix; a negative one carries the
			// formatter's minus, e.g. -40 becomes -40.00, and zero has no sign.
			if (result > 0) sb1.append("+ ");
			sb1.append(Constants.format_money.format(result));
			sb1.append(" ").append(c.getString(MbankDBAdapter.TABLE_JURNAL.CARD_VALUT_COLUMN));
			tvRRestResult.setText(sb1.toString());
		}
		return rest;
	}
}
