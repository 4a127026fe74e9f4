/*
 * Drives a home-screen widget that shows one card's name, balance and last operation. onUpdate
 * starts UpdateWidjetService once per widget id, passing the id as an extra. The service reads
 * that widget's style (1 to 4) and card id from private preferences keyed by the id, queries
 * journal rows for the card, and fills the matching layout. It then attaches a click that opens
 * MobileBank, pushes the views through AppWidgetManager and stops itself. onReceive routes
 * widget-deleted broadcasts to onDeleted itself and hands every other action to the base class.
 */
package org.mitarex.avesha.mobilebank;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.IBinder;
import android.widget.RemoteViews;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MbWidget extends AppWidgetProvider {
	
	public static final String PREFS_NAME = "org.mitarex.avesha.mobilebank.MbWidget";		//имя XML файла настроек
	/**
	 * Templates are formatted with the widget id, so widget 7 stores its style under
	 * WIDGET_ID_WIDGET_7 and its card under WIDGET_ID_CARD_7.
	 */
	public static final String PREFS_IDWIDGET = "WIDGET_ID_WIDGET_%d";		//ключ строка
	public static final String PREFS_IDCARD = "WIDGET_ID_CARD_%d";		//ключ строка

	/**
	 * Extra that carries a single widget id from onUpdate to the service.
	 */
	private static final String EXTRA_NAME_WIDGETIDS = "WidgetIds";
	
    private static final DecimalFormat sf = MobileBank.Constants.format_money;
    /**
     * Day/month and 24-hour time, with no year, for the last-operation line.
     */
    private static final SimpleDateFormat df = new SimpleDateFormat("dd/MM HH:mm");
    
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		final int N = appWidgetIds.length;

		// Each start request carries exactly one id, so the service builds the widgets one at a
		// time.
		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];
            Intent intent = new Intent(context, UpdateWidjetService.class);
            intent.putExtra(EXTRA_NAME_WIDGETIDS, appWidgetId);
            context.startService(intent);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
	    final String action = intent.getAction();
	    // A valid id is required before calling onDeleted; a deleted broadcast without one is
	    // ignored rather than passed to the base class.
	    if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
	        final int appWidgetId = intent.getExtras().getInt(
	                AppWidgetManager.EXTRA_APPWIDGET_ID,
	                AppWidgetManager.INVALID_APPWIDGET_ID);
	        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
	            this.onDeleted(context, new int[] { appWidgetId });
	        }
	    } else {
	        super.onReceive(context, intent);
	    }
	}
	
	/**
	 * Matches the icon name case-insensitively, so "CARD_VISA" gives w_card_visa; any unrecognised
	 * name falls back to pt_ofter.
	 */
	public static int getSmallImageBankOfName(String icon_name) {
		int resIcon = R.drawable.pt_ofter;
		if(icon_name.equalsIgnoreCase("card_visa"))
			resIcon = R.drawable.w_card_visa;
		else if(icon_name.equalsIgnoreCase("card_ecmc"))
			resIcon = R.drawable.w_card_mastercard;
		else if(icon_name.equalsIgnoreCase("card_maes"))
			resIcon = R.drawable.w_card_maestro;
		else if(icon_name.equalsIgnoreCase("card_visael"))
			resIcon = R.drawable.w_card_visael;		
		return resIcon;
	}
	

	
	public static class UpdateWidjetService extends Service {
		
		private ApplicationEx app;
		private MbankDBAdapter db;
		boolean needCloseDB = false;
		/**
		 * Filled lazily on the first updateWidget call and reused for later builds by this service
		 * instance.
		 */
		private Banks banks = null;

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}

		@Override
		public void onStart(Intent intent, int startId) {
			app = (ApplicationEx)getApplicationContext();
			db = app.getDBAdapter();
			
			// A missing extra yields widget id 0.
			int widgetId = intent.getIntExtra(EXTRA_NAME_WIDGETIDS, 0);
			
			RemoteViews updateViews = buildUpdate(this, widgetId);

			AppWidgetManager manager = AppWidgetManager.getInstance(this);
			
			manager.updateAppWidget(widgetId, updateViews);
			stopSelf(startId);
		}
		
		private RemoteViews buildUpdate(Context context, int widgetId) {
			RemoteViews updateViews = null;
			
			SharedPreferences prefs= context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			String idWidgetName = String.format(PREFS_IDWIDGET, widgetId);
			// Style defaults to 1; a card id of -1 means no card is stored for this widget, and
			// buildUpdate then returns null.
			int idWidget = prefs.getInt(idWidgetName,1);	//значение по умолчанию - стиль 1
			
			String idCardName = String.format(PREFS_IDCARD, widgetId);
			int idCard = prefs.getInt(idCardName,-1);
			
			if(idCard != -1) {	//карточка указана -> можно отрисовать виджет/иначе нужно указать карту
				
				updateViews = updateWidget(context, idWidget, idCard);
				//назначение виджетам события по нажатию
				int idResLayoutWidget = R.id.llMbWidget1;
				// The clickable root view must belong to the inflated layout, so it follows the
				// style; any style other than 2, 3 or 4 uses widget1's root.
				if(idWidget == 2) idResLayoutWidget = R.id.llMbWidget2;
				else if(idWidget == 3) idResLayoutWidget = R.id.llMbWidget3;
				else if(idWidget == 4) idResLayoutWidget = R.id.llMbWidget4;
				//Формируем Intent для перехода к программе
				Intent i = new Intent(getApplicationContext(), MobileBank.class);
				// Request code 0 and flags 0 are the same for every widget, so each widget's click
				// opens MobileBank the same way.
				PendingIntent pi = PendingIntent.getActivity(context, 0, i, 0);
				updateViews.setOnClickPendingIntent(idResLayoutWidget, pi);	//назначение обработчика события
				
			}
			
			return updateViews;
		}
		
		private RemoteViews updateWidget(Context context, int idWidget, int idCard) {
			RemoteViews updateViews = null;
			
			if(banks == null) banks = ((ApplicationEx)getApplication()).getBanks();	//инициализация основной таблицы
			
			if(idWidget == 1) updateViews = new RemoteViews(context.getPackageName(), R.layout.widget1);
			else
			if(idWidget == 2) updateViews = new RemoteViews(context.getPackageName(), R.layout.widget2);
			else
			if(idWidget == 3) updateViews = new RemoteViews(context.getPackageName(), R.layout.widget3);
			else
			if(idWidget == 4) updateViews = new RemoteViews(context.getPackageName(), R.layout.widget4);
			
			// Only the first row is read; an empty cursor means the card was not found and
			// switches to placeholder text.
			Cursor c = db.tableJurnal.getRowsForWidget(idCard);
			
			if(c.moveToFirst()) {
				//Иконка типа карточки / банка
				if(idWidget == 1 || idWidget == 4) {
					//найти банка / и установить его ресурс
					int idxBank = c.getColumnIndex("id_bank");
					int idBank = c.getInt(idxBank);
					//установка ресурса иконки банка в коллекции
					updateViews.setImageViewResource(R.id.ivBankIcon, banks.getBank(idBank).getResIcon());
				} else {
					//найти карту и установить ресурс типа
					int idxCardIcon = c.getColumnIndex("card_icon");
					updateViews.setImageViewResource(R.id.ivCardType, getSmallImageBankOfName(c.getString(idxCardIcon)));
				}
				
				//название карточки
				int idxCardCaption = c.getColumnIndex("caption");
				updateViews.setTextViewText(R.id.tvCardCaption, c.getString(idxCardCaption));
				
				//если стиль 2 -> вывести название банка
				if(idWidget == 2) {
					int idxBankCaption = c.getColumnIndex("bank");
					updateViews.setTextViewText(R.id.tvBankCaption, c.getString(idxBankCaption));
				}
				
				//если стиль 3,4 -> вывести остаток по карте
				if(idWidget == 3 || idWidget == 4) {
					int idxBalans = c.getColumnIndex("balans");
					int idxValut = c.getColumnIndex("valut");
					double balans = c.getDouble(idxBalans);
					String valut = c.getString(idxValut);
					
					StringBuilder sbBalans = new StringBuilder();
					sbBalans.append(sf.format(balans)).append(" ").append(valut);
					
					Resources res = getResources();
					int iColor = res.getColor(R.color.text_color_NoneMoney);
					// Colour follows the sign: for example, -12.5 gets the minus colour, 30 gets
					// the plus colour and 0 keeps the neutral colour.
					if(balans > 0)
						iColor = res.getColor(R.color.text_color_plusMoney);
					else
						if(balans < 0)
								iColor = res.getColor(R.color.text_color_minusMoney);
					
					updateViews.setTextViewText(R.id.tvBalans, sbBalans.toString());
					updateViews.setTextColor(R.id.tvBalans, iColor);
				}
				
				//инфо о послед операции
				updateInfoOnLastOperInView(c, updateViews);
				
			} else {	//курсор пустой -> карта не найдена
				// Each field the chosen style displays gets placeholder text, so none of it keeps
				// values from an earlier update.
				Resources res = getResources();
				updateViews.setTextViewText(R.id.tvCardCaption, res.getString(R.string.w_notFindCard));
				//если стиль 2 -> вывести сообщение о том, что банк не найден
				if(idWidget == 2) {
					updateViews.setTextViewText(R.id.tvBankCaption, res.getString(R.string.w_notFindBank));
				}
				//если стиль 3,4 -> вывести остаток по карте
				if(idWidget == 3 || idWidget == 4) {
					int iColor = res.getColor(R.color.text_color_NoneMoney);
					updateViews.setTextViewText(R.id.tvBalans, res.getString(R.string.w_lastSummaNone));
					updateViews.setTextColor(R.id.tvBalans, iColor);
				}
				//Последняя операция => нет данных по операции
				setLastOperNone(updateViews);
				
			}
			// The cursor is closed after both branches, once all values have been copied into the
			// RemoteViews.
			c.close();
			
			//Обновление информации на виджете
			return updateViews;
		}
		
		/**
		 * Builds "date operation (place)", omitting the bracketed place when it is null or empty.
		 * A null dt means the card has no operation, so placeholders are shown instead.
		 */
		private void updateInfoOnLastOperInView(Cursor c, RemoteViews updateViews) {
			//дата операции
			int idxDt = c.getColumnIndex("dt");
			if(!c.isNull(idxDt)) {
				long milisec = c.getLong(idxDt);
				StringBuilder sbLastOper = new StringBuilder();
				sbLastOper.append(df.format(new Date(milisec))).append(" ");
				//операция
				int idxOperation = c.getColumnIndex("operation");
				sbLastOper.append(c.getString(idxOperation));
				//место
				int idxMesto = c.getColumnIndex("mesto");
				String mesto = c.getString(idxMesto);
				if(mesto != null && mesto.length() > 0)	//есть значение
					sbLastOper.append(" (").append(mesto).append(")");
				
				//сумма операции
				int idxSumma = c.getColumnIndex("summa");
				int idxValutOper = c.getColumnIndex("valutOper");
				
				double summa = c.getDouble(idxSumma);
				String valutOper = c.getString(idxValutOper);
				
				StringBuilder sbSumma = new StringBuilder();
				sbSumma.append(sf.format(summa)).append(" ").append(valutOper);
				
				Resources res = getResources();
				
				int idxType = c.getColumnIndex("type");
				int type = c.getInt(idxType);
				
				int iColor = res.getColor(R.color.text_color_NoneMoney);
				// Income types get the plus colour, expense types get the minus colour, and any
				// other type keeps the neutral colour.
				if(type == MbankDBAdapter.TABLE_JURNAL.TYPE_OPER_PRIHOD)	//зачисление
					iColor = res.getColor(R.color.text_color_plusMoney);
				else
					if(type == MbankDBAdapter.TABLE_JURNAL.TYPE_OPER_RASHOD)	//расход
						iColor = res.getColor(R.color.text_color_minusMoney);
				
				updateViews.setTextViewText(R.id.tvLastOper, sbLastOper.toString());
				updateViews.setTextViewText(R.id.tvLastSumma, sbSumma.toString());
				updateViews.setTextColor(R.id.tvLastSumma, iColor);
				
			} else	//т.к. нет данных о последеней оперции
				setLastOperNone(updateViews);
		}
		
		/**
		 * Resets both last-operation fields and the sum colour to their no-data state.
		 */
		private void setLastOperNone(RemoteViews updateViews) {
			Resources res = getResources();
			updateViews.setTextViewText(R.id.tvLastOper, res.getString(R.string.w_lastOperNone));
			updateViews.setTextViewText(R.id.tvLastSumma, res.getString(R.string.w_lastSummaNone));
			updateViews.setTextColor(R.id.tvLastSumma, res.getColor(R.color.text_color_NoneMoney));
		}
		
	}

}
