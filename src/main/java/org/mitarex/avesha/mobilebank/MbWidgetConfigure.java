/*
 * Configuration screen that the widget host opens when a home-screen widget is placed. It reads
 * the widget id from the launching intent and lists every card from the cards table in a context
 * menu. The user pages through four preview layouts filled with the chosen card's data. On confirm
 * it stores the layout index and card id in shared preferences under keys built from the widget
 * id, returns RESULT_OK and broadcasts an update for that widget. The fields idCard and
 * currentIndex carry the user's choices from the menu and page buttons to selectWidget.
 */
package org.mitarex.avesha.mobilebank;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MbWidgetConfigure extends Activity {

	/**
	 * Value of idCard while no card is chosen; selectWidget and updateWidgetOfSelectedCard do nothing while it
	 * holds.
	 */
	private static final int NO_SELECT_ITEM = -1;
	/**
	 * Number of preview layouts; after the first switchWidgetLayout call, currentIndex stays
	 * within 1..COUNT_WIDGETS.
	 */
	private static final int COUNT_WIDGETS = 4;
	private static final DecimalFormat sf = MobileBank.Constants.format_money;
	/**
	 * Formats operation times as day/month and hours:minutes, without a year.
	 */
	private static final SimpleDateFormat df = new SimpleDateFormat("dd/MM HH:mm");

	private TextView tvCountWidgetCaption;
	/**
	 * Format string taking two ints, the current layout index and COUNT_WIDGETS;
	 * updateCountWidgetCaption fills it.
	 */
	private String CountWidgetTemplate;
	private LinearLayout llMbWidget1;
	private LinearLayout llMbWidget2;
	private LinearLayout llMbWidget3;
	private LinearLayout llMbWidget4;
	private TextView tvSelectCard;
	private Button btnPrev;
	private Button btnNext;

	private MenuItems menuItemscard;
	/**
	 * Starts at 0 so that the switchWidgetLayout(+1) call in onCreate lands on layout 1; the value
	 * 0 is never shown.
	 */
	private int currentIndex = 0;
	boolean needCloseDB = false;

	private MbankDBAdapter db;
	private Banks banks = null;

	private int idCard = NO_SELECT_ITEM;
	/**
	 * Widget id from the launching intent; it goes into the result intent, the update broadcast
	 * and the preference keys.
	 */
	private int mAppWidgetId = 0;

	// формы для вывода данных виджета
	private ImageView ivBankIcon1 = null;
	private TextView tvCardCaption1 = null;
	private TextView tvLastOper1 = null;
	private TextView tvLastSumma1 = null;

	private ImageView ivCardType2 = null;
	private TextView tvCardCaption2 = null;
	private TextView tvBankCaption2 = null;
	private TextView tvLastOper2 = null;
	private TextView tvLastSumma2 = null;

	private ImageView ivCardType3 = null;
	private TextView tvCardCaption3 = null;
	private TextView tvBalans3 = null;
	private TextView tvLastOper3 = null;
	private TextView tvLastSumma3 = null;

	private ImageView ivBankIcon4 = null;
	private TextView tvCardCaption4 = null;
	private TextView tvBalans4 = null;
	private TextView tvLastOper4 = null;
	private TextView tvLastSumma4 = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// set the result to CANCELED. This will cause the widget host to
		// cancel out of the widget placement if the user presses the
		// back button.
		setResult(RESULT_CANCELED);

		// Find the widget id from the intent.
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// If they gave us an intent without the widget id, just bail.
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}

		// requestWindowFeature has to run before setContentView, which Android enforces.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.widget_config);

		initControl();
		db = ((ApplicationEx) getApplication()).getDBAdapter();
		// db must be set before this call because fillMenuItems reads the cards table;
		// setSelectCard below needs tvSelectCard, which initControl sets.
		fillMenuItems();

		// Preselects the first card so that confirming works without opening the menu; with no
		// cards idCard stays NO_SELECT_ITEM and selectWidget does nothing.
		if (menuItemscard.getPopupMenuItems().size() > 0) {
			setSelectCard(menuItemscard.getPopupMenuItems().get(0));
		}

		// Moves currentIndex from 0 to 1, showing layout 1 with the previous button disabled.
		switchWidgetLayout(+1);

		updateWidgetOfSelectedCard();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Fills the menu only while it is empty, so the card entries are not added a second time.
		if (menu.size() == 0) {
			menu.setHeaderTitle(R.string.title_cards);
			menuItemscard.copyToPopupMenu(menu);
		}

		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean rez = super.onContextItemSelected(item);

		// Menu item ids are card row ids, so a match means a card was picked; other ids keep the
		// superclass result.
		MenuItems.PopupMenuItem popupMenuItem = menuItemscard
				.findPopupMenuItem(item.getItemId());

		if (popupMenuItem != null) {
			rez = true;
			setSelectCard(popupMenuItem);
			updateWidgetOfSelectedCard();
		}
		return rez;
	}

	private void initControl() {
		tvCountWidgetCaption = (TextView) findViewById(R.id.tvCountWidgetCaption);
		CountWidgetTemplate = getResources().getString(
				R.string.w_configCountWidgetTmp);

		llMbWidget1 = (LinearLayout) findViewById(R.id.llMbWidget1);
		llMbWidget2 = (LinearLayout) findViewById(R.id.llMbWidget2);
		llMbWidget3 = (LinearLayout) findViewById(R.id.llMbWidget3);
		llMbWidget4 = (LinearLayout) findViewById(R.id.llMbWidget4);

		tvSelectCard = (TextView) findViewById(R.id.tvSelectCard);

		tvSelectCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A plain tap opens the same context menu that registerForContextMenu attaches for
				// long press.
				tvSelectCard.showContextMenu();
			}
		});
		registerForContextMenu(tvSelectCard);

		btnPrev = (Button) findViewById(R.id.btnPrev);
		btnPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchWidgetLayout(-1);
			}
		});

		btnNext = (Button) findViewById(R.id.btnNext);
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchWidgetLayout(+1);
			}
		});

		Button btn = (Button) findViewById(R.id.btnSelectWidget);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectWidget();
			}
		});

	}

	/**
	 * Adds one popup entry per card row, in cursor order, using the card's row id as the entry id;
	 * onContextItemSelected relies on this to map a menu item back to a card.
	 */
	private void fillMenuItems() {
		menuItemscard = new MenuItems();
		Cursor c = db.tableCards.getAllRowsCursor();

		// On an empty cursor moveToFirst fails, isAfterLast is already true and the loop body
		// never runs.
		c.moveToFirst();
		while (!c.isAfterLast()) {
			int id = c.getInt(MbankDBAdapter.TABLE_CARDS.ID_COLUMN);
			String caption = c.getString(MbankDBAdapter.TABLE_CARDS.CAPTION_COLUMN);
			menuItemscard.addPopupMenu(id, caption);

			c.moveToNext();
		}
		c.close();
	}

	private void setSelectCard(MenuItems.PopupMenuItem popupMenuItem) {
		idCard = popupMenuItem.getId();
		tvSelectCard.setText(popupMenuItem.getCaption());
	}

	private void updateCountWidgetCaption() {
		String cap = String.format(CountWidgetTemplate, currentIndex,
				COUNT_WIDGETS);
		tvCountWidgetCaption.setText(cap);
	}

	/**
	 * Moves by step and refuses moves outside 1..COUNT_WIDGETS. Example: currentIndex 3 with step
	 * +1 gives nextIndex 4, so prev is enabled, next is disabled and only layout 4 is visible.
	 * Another +1 gives 5, which is out of range, so nothing changes. The button states come from
	 * the new index, not the old one.
	 */
	protected void switchWidgetLayout(int step) {
		int nextIndex = currentIndex + step;

		boolean prevEnabled = nextIndex > 1;
		boolean nextEnabled = nextIndex < COUNT_WIDGETS;

		if ((nextIndex > 0) && (nextIndex <= COUNT_WIDGETS)) {
			currentIndex = nextIndex;

			btnPrev.setEnabled(prevEnabled);
			int resDrawablePrev = (prevEnabled) ? R.drawable.w_arrow_left_on
					: R.drawable.w_arrow_left_off;
			btnPrev.setCompoundDrawablesWithIntrinsicBounds(resDrawablePrev, 0,
					0, 0);

			btnNext.setEnabled(nextEnabled);
			int resDrawableNext = (nextEnabled) ? R.drawable.w_arrow_right_on
					: R.drawable.w_arrow_right_off;
			btnNext.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					resDrawableNext, 0);

			// Exactly one of the four layouts is left visible.
			if (currentIndex == 1) {
				llMbWidget1.setVisibility(View.VISIBLE);
				llMbWidget2.setVisibility(View.GONE);
				llMbWidget3.setVisibility(View.GONE);
				llMbWidget4.setVisibility(View.GONE);

			} else if (currentIndex == 2) {
				llMbWidget1.setVisibility(View.GONE);
				llMbWidget2.setVisibility(View.VISIBLE);
				llMbWidget3.setVisibility(View.GONE);
				llMbWidget4.setVisibility(View.GONE);

			} else if (currentIndex == 3) {
				llMbWidget1.setVisibility(View.GONE);
				llMbWidget2.setVisibility(View.GONE);
				llMbWidget3.setVisibility(View.VISIBLE);
				llMbWidget4.setVisibility(View.GONE);

			} else if (currentIndex == 4) {
				llMbWidget1.setVisibility(View.GONE);
				llMbWidget2.setVisibility(View.GONE);
				llMbWidget3.setVisibility(View.GONE);
				llMbWidget4.setVisibility(View.VISIBLE);
			}

			updateCountWidgetCaption();
		}
	}

	private void updateWidgetOfSelectedCard() {
		if (idCard != NO_SELECT_ITEM) {
			updateWidget();
		}
	}

	/**
	 * Called on every updateWidget, but each lookup runs only while its field is still null, so
	 * views and banks are fetched once.
	 */
	private void initControlWidget() {
		if (banks == null) {
			banks = ((ApplicationEx) getApplication()).getBanks();
		}

		if (ivBankIcon1 == null) {
			ivBankIcon1 = (ImageView) findViewById(R.id.ivBankIcon1);
		}
		if (tvCardCaption1 == null) {
			tvCardCaption1 = (TextView) findViewById(R.id.tvCardCaption1);
		}
		if (tvLastOper1 == null) {
			tvLastOper1 = (TextView) findViewById(R.id.tvLastOper1);
		}
		if (tvLastSumma1 == null) {
			tvLastSumma1 = (TextView) findViewById(R.id.tvLastSumma1);
		}

		if (ivCardType2 == null) {
			ivCardType2 = (ImageView) findViewById(R.id.ivCardType2);
		}
		if (tvCardCaption2 == null) {
			tvCardCaption2 = (TextView) findViewById(R.id.tvCardCaption2);
		}
		if (tvBankCaption2 == null) {
			tvBankCaption2 = (TextView) findViewById(R.id.tvBankCaption2);
		}
		if (tvLastOper2 == null) {
			tvLastOper2 = (TextView) findViewById(R.id.tvLastOper2);
		}
		if (tvLastSumma2 == null) {
			tvLastSumma2 = (TextView) findViewById(R.id.tvLastSumma2);
		}

		if (ivCardType3 == null) {
			ivCardType3 = (ImageView) findViewById(R.id.ivCardType3);
		}
		if (tvCardCaption3 == null) {
			tvCardCaption3 = (TextView) findViewById(R.id.tvCardCaption3);
		}
		if (tvBalans3 == null) {
			tvBalans3 = (TextView) findViewById(R.id.tvBalans3);
		}
		if (tvLastOper3 == null) {
			tvLastOper3 = (TextView) findViewById(R.id.tvLastOper3);
		}
		if (tvLastSumma3 == null) {
			tvLastSumma3 = (TextView) findViewById(R.id.tvLastSumma3);
		}

		if (ivBankIcon4 == null) {
			ivBankIcon4 = (ImageView) findViewById(R.id.ivBankIcon4);
		}
		if (tvCardCaption4 == null) {
			tvCardCaption4 = (TextView) findViewById(R.id.tvCardCaption4);
		}
		if (tvBalans4 == null) {
			tvBalans4 = (TextView) findViewById(R.id.tvBalans4);
		}
		if (tvLastOper4 == null) {
			tvLastOper4 = (TextView) findViewById(R.id.tvLastOper4);
		}
		if (tvLastSumma4 == null) {
			tvLastSumma4 = (TextView) findViewById(R.id.tvLastSumma4);
		}
	}

	/**
	 * Reads the first row that getRowsForWidget returns for idCard and fills all four previews,
	 * not just the visible one, so switching layouts needs no reload. If the cursor has no row,
	 * the views keep whatever they showed before.
	 */
	private void updateWidget() {
		initControlWidget();

		Cursor c = db.tableJurnal.getRowsForWidget(idCard);

		if (c.moveToFirst()) {
			int idBank = c.getInt(c.getColumnIndex("id_bank"));
			// Layouts 1 and 4 show the bank icon, and layouts 2 and 3 show a small card-type image
			// resolved from the card_icon name.
			ivBankIcon1.setImageResource(banks.getBank(idBank).getResIcon());
			ivBankIcon4.setImageResource(banks.getBank(idBank).getResIcon());

			int idxCardIcon = c.getColumnIndex("card_icon");
			ivCardType2.setImageResource(MbWidget
					.getSmallImageBankOfName(c.getString(idxCardIcon)));
			ivCardType3.setImageResource(MbWidget
					.getSmallImageBankOfName(c.getString(idxCardIcon)));

			int idxCardCaption = c.getColumnIndex("caption");
			tvCardCaption1.setText(c.getString(idxCardCaption));
			tvCardCaption2.setText(c.getString(idxCardCaption));
			tvCardCaption3.setText(c.getString(idxCardCaption));
			tvCardCaption4.setText(c.getString(idxCardCaption));

			int idxBankCaption = c.getColumnIndex("bank");
			tvBankCaption2.setText(c.getString(idxBankCaption));

			int idxBalans = c.getColumnIndex("balans");
			int idxValut = c.getColumnIndex("valut");

			double balans = c.getDouble(idxBalans);
			String valut = c.getString(idxValut);

			StringBuilder sb = new StringBuilder();
			sb.append(sf.format(balans)).append(" ").append(valut);

			// Balance colour: above zero uses plusMoney, below zero uses minusMoney, and exactly
			// 0.0 keeps NoneMoney.
			Resources res = getResources();
			int iColor = res.getColor(R.color.text_color_NoneMoney);
			if (balans > 0.0) {
				iColor = res.getColor(R.color.text_color_plusMoney);
			} else if (balans < 0.0) {
				iColor = res.getColor(R.color.text_color_minusMoney);
			}

			tvBalans3.setText(sb.toString());
			tvBalans3.setTextColor(iColor);

			tvBalans4.setText(sb.toString());
			tvBalans4.setTextColor(iColor);

			// All four layouts read the same cursor row, so they show identical last-operation
			// text.
			updateInfoOnLastOperInView(c, tvLastOper1, tvLastSumma1);
			updateInfoOnLastOperInView(c, tvLastOper2, tvLastSumma2);
			updateInfoOnLastOperInView(c, tvLastOper3, tvLastSumma3);
			updateInfoOnLastOperInView(c, tvLastOper4, tvLastSumma4);
		}

		c.close();
	}

	/**
	 * A null dt column means the row carries no operation, and the placeholders are shown instead.
	 * Otherwise the text is "date operation" with " (mesto)" appended only when mesto is
	 * non-empty. The amount colour depends on type: PRIHOD uses plus, RASHOD uses minus, and
	 * anything else uses none.
	 */
	private void updateInfoOnLastOperInView(Cursor c, TextView tvLastOper,
			TextView tvLastSumma) {

		int idxDt = c.getColumnIndex("dt");

		if (!c.isNull(idxDt)) {
			long milisec = c.getLong(idxDt);

			StringBuilder sb = new StringBuilder();
			sb.append(df.format(new Date(milisec))).append(" ");

			int idxOperation = c.getColumnIndex("operation");
			sb.append(c.getString(idxOperation));

			int idxMesto = c.getColumnIndex("mesto");
			String mesto = c.getString(idxMesto);
			if ((mesto != null) && (mesto.length() > 0))
				sb.append(" (").append(mesto).append(")");

			tvLastOper.setText(sb.toString());

			int idxSumma = c.getColumnIndex("summa");
			int idxValutOper = c.getColumnIndex("valutOper");
			double summa = c.getDouble(idxSumma);
			String valutOper = c.getString(idxValutOper);

			sb = new StringBuilder();
			sb.append(sf.format(summa)).append(" ").append(valutOper);

			Resources res = getResources();
			int idxType = c.getColumnIndex("type");
			int type = c.getInt(idxType);

			int iColor = res.getColor(R.color.text_color_NoneMoney);
			if (type == MbankDBAdapter.TABLE_JURNAL.TYPE_OPER_PRIHOD) {
				iColor = res.getColor(R.color.text_color_plusMoney);
			} else if (type == MbankDBAdapter.TABLE_JURNAL.TYPE_OPER_RASHOD) {
				iColor = res.getColor(R.color.text_color_minusMoney);
			}

			tvLastSumma.setText(sb.toString());
			tvLastSumma.setTextColor(iColor);

		} else {
			// операций нет
			setNoneLastOper(tvLastOper, tvLastSumma);
		}
	}

	private void setNoneLastOper(TextView tvLastOper, TextView tvLastSumma) {
		Resources res = getResources();
		tvLastOper.setText(R.string.w_lastOperNone);
		tvLastSumma.setText(R.string.w_lastSummaNone);

		int iColor = res.getColor(R.color.text_color_NoneMoney);
		tvLastSumma.setTextColor(iColor);
	}

	/**
	 * Does nothing until a card is chosen. The preferences are committed before the update
	 * broadcast is sent, so they are already stored when the update goes out.
	 */
	protected void selectWidget() {
		if (idCard != NO_SELECT_ITEM) {
			savePreference(mAppWidgetId, currentIndex, idCard);

			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					mAppWidgetId);
			// RESULT_OK with the widget id replaces the RESULT_CANCELED set in onCreate, so the
			// host keeps the widget.
			setResult(RESULT_OK, resultValue);

			// Update broadcast naming only this widget id, sent through a PendingIntent.
			Intent widgetUpdate = new Intent();
			widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
					new int[] { mAppWidgetId });

			PendingIntent newPending = PendingIntent.getBroadcast(
					getApplicationContext(), 0, widgetUpdate,
					PendingIntent.FLAG_UPDATE_CURRENT);
			try {
				newPending.send(this, 0, widgetUpdate);
			} catch (PendingIntent.CanceledException e) {
				e.printStackTrace();
			}

			finish();
		}
	}

	/**
	 * Both keys are built by formatting the MbWidget templates with the widget id, so each placed
	 * widget has its own pair. idWidget is the layout index 1..4. commit writes synchronously
	 * before returning.
	 */
	public void savePreference(int mAppWidgetId, int idWidget, int idCard) {
		SharedPreferences.Editor prefs = getSharedPreferences(MbWidget.PREFS_NAME, MODE_PRIVATE).edit();

		String idWidgetName = String.format(MbWidget.PREFS_IDWIDGET, mAppWidgetId);
		prefs.putInt(idWidgetName, idWidget);

		String idCardName = String.format(MbWidget.PREFS_IDCARD, mAppWidgetId);
		prefs.putInt(idCardName, idCard);

		prefs.commit();
	}
}
