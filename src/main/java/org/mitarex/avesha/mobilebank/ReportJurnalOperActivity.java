/*
 * Shows a report of operations grouped by type, for one card or all cards, over a date range. The
 * range defaults to the last three months. onCreate builds the card picker from the cards table
 * and selects its first entry. Taps on the card and date labels update idCard, dtBegin and dtEnd
 * through a context menu and a date dialog. Nothing is queried until Update is tapped. Then a
 * fresh ReportListAdapter reads distinct operation types as groups and currency/sum rows as
 * children, using the current card and range.
 */
package org.mitarex.avesha.mobilebank;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class ReportJurnalOperActivity extends Activity {

	/**
	 * Used as the popup id of the "all cards" entry and as the initial idCard, so it is passed to
	 * the journal queries like a real card id.
	 */
	public static final int ALL_CARDS = -1; // Признак "по всем картам"
	private MbankDBAdapter db;
	private TextView tvSelectCard;
	private TextView tvSelectDtBegin;
	private TextView tvSelectDtEnd;
	private TextView tvUpdate;
	private ExpandableListView elvReport;
	private Calendar dtBegin;
	private Calendar dtEnd;
	private DecimalFormat mf = MobileBank.Constants.format_money; 
	private MenuItems menuItemscard;
	private int idCard = ALL_CARDS;
	/**
	 * Records which date label opened the dialog, because one shared onDateSetListener serves both
	 * dates.
	 */
	private SelectDate curSelectDt;
	private static final SimpleDateFormat df = new SimpleDateFormat("dd.MM.yy");
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.report_jo_activity);
		initControl();
		// The database must be assigned before fillMenuItems, which reads the cards table;
		// initControl above does not use it.
		db = ((ApplicationEx) getApplication()).getDBAdapter();
		fillMenuItems();
		// The first popup item is the all-cards entry that fillMenuItems adds before any card, so
		// it becomes the initial selection.
		if (menuItemscard.getPopupMenuItems().size() > 0) {
			this.setSelectCard((MenuItems.PopupMenuItem) menuItemscard.getPopupMenuItems().get(0));
		}
	}	

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Items are added only while the menu is empty, so the card list is not appended a second
		// time to a menu that already holds it.
		if (menu.size() == 0) {
			menu.setHeaderTitle(R.string.title_cards);
			menuItemscard.copyToPopupMenu(menu);
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean rez = super.onContextItemSelected(item);
		// Item ids are the card ids given to addPopupMenu (-1 for all cards), so a match means a
		// card was picked.
		MenuItems.PopupMenuItem popupMenuItem = menuItemscard.findPopupMenuItem(item.getItemId());
		if (popupMenuItem != null) {
			rez = true;
			this.setSelectCard(popupMenuItem);
		}
		return rez;
	}
	
	private void initControl() {
		dtBegin = Calendar.getInstance();
		// Only the month is shifted; the time of day stays that of the current moment until a date
		// is picked.
		dtBegin.add(Calendar.MONTH, -3); // Диапазон за три месяца
		
		dtEnd = Calendar.getInstance();
		
		tvSelectCard = (TextView) findViewById(R.id.tvSelectCard);
		tvSelectCard.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				tvSelectCard.showContextMenu();				
			}
		});
		// Registering is required so that showContextMenu above produces the card menu built in
		// onCreateContextMenu.
		registerForContextMenu(tvSelectCard);
		
		tvSelectDtBegin = (TextView) findViewById(R.id.tvSelectDtBegin);
		tvSelectDtBegin.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				selectDate(SelectDate.BEGIN);				
			}
		});
		
		tvSelectDtEnd = (TextView) findViewById(R.id.tvSelectDtEnd);
		tvSelectDtEnd.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				selectDate(SelectDate.END);				
			}
		});
		
		tvUpdate = (TextView) findViewById(R.id.tvUpdate);
		tvUpdate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				updateReport();
			}
		});

		setFormatDateText(dtBegin, tvSelectDtBegin);
		setFormatDateText(dtEnd, tvSelectDtEnd);
		
		elvReport = (ExpandableListView) findViewById(R.id.elvReport);
	}
	
	private void fillMenuItems() {
		menuItemscard = new MenuItems();
		menuItemscard.addPopupMenu(ALL_CARDS, getResources().getString(R.string.r_label_allCards));
		Cursor c = db.tableCards.getAllRowsCursor();
		c.moveToFirst();
		while (!c.isAfterLast()) {
			int id = c.getInt(MbankDBAdapter.TABLE_CARDS.ID_COLUMN);
			String caption = c.getString(MbankDBAdapter.TABLE_CARDS.CAPTION_COLUMN);
			menuItemscard.addPopupMenu(id, caption);
			c.moveToNext();
		}
		c.close();
	}
	
	/**
	 * Changing the card only updates idCard and the label; the report keeps showing old data until
	 * Update is tapped.
	 */
	private void setSelectCard(MenuItems.PopupMenuItem popupMenuItem) {
		idCard = popupMenuItem.getId();
		tvSelectCard.setText(popupMenuItem.getCaption());
	}
    
    private enum SelectDate {
    	BEGIN, END
    }
    
	private void selectDate(SelectDate item) {
		Calendar calendar = dtBegin;
		curSelectDt = SelectDate.BEGIN;
		if (item == SelectDate.END) {
			calendar = dtEnd;
			curSelectDt = SelectDate.END;
		}
		// The dialog opens on the currently stored date of whichever bound was chosen; Calendar
		// months are zero-based, as DatePickerDialog expects.
		DatePickerDialog dlg = new DatePickerDialog(this, onDateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		dlg.setTitle(R.string.r_titleSelectDate);
		dlg.show();
	}
	
	DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {		
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			if (curSelectDt == SelectDate.BEGIN) {
				// Hours, minutes and seconds are reset to zero, so a picked end date becomes the
				// start of that day rather than the current time used by default.
				dtBegin.set(year, monthOfYear, dayOfMonth, 0, 0, 0);  
				setFormatDateText(dtBegin, tvSelectDtBegin);
			} else {
				dtEnd.set(year, monthOfYear, dayOfMonth, 0, 0, 0);  
				setFormatDateText(dtEnd, tvSelectDtEnd);
			}
		}
	};
	
	private void setFormatDateText(Calendar calendar, TextView tv) {
		String dateString = df.format(calendar.getTime());
		tv.setText(dateString);
	}

	/**
	 * A new adapter is built on each tap, which reruns both journal queries with the present
	 * idCard and range.
	 */
	private void updateReport() {
		elvReport.setAdapter(new ReportListAdapter());
	}
	
	/**
	 * Groups are the operation types returned for the range. Children are the (currency, sum) rows
	 * whose type id equals the group's id. Both lists are filled once, in the constructor.
	 */
	public class ReportListAdapter extends BaseExpandableListAdapter {
		
		private TypeOperations typeOperations;
		private ArrayList<TypeOperAndValues> typeOperAndValues;
		
		public ReportListAdapter() {
			fillValuesOfTypeOperations();
		}

		public TypeOperAndValues getChild(int groupPosition, int childPosition) {
			return  getChildItem(groupPosition, childPosition);
		}

		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			// convertView is not reused; each call makes a new TextView.
			TextView textView = getGenericView();
			TypeOperAndValues childItem = getChild(groupPosition, childPosition);
			if (childItem != null) {
				StringBuilder sb = new StringBuilder();
				// Text is the money-formatted sum, a space, then the currency, e.g. a sum
				// formatted as "1 250,00" in RUB gives "1 250,00 RUB" (the exact digits depend on
				// format_money).
				sb.append(mf.format(childItem.summa)).append(" ");
				sb.append(childItem.valutOper);
				textView.setText(sb.toString());
			}
			return textView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Counts matching rows by a linear scan. For row types [A, B, A], group A has 2
			// children and group B has 1.
			int idGroup = typeOperations.lstTypeOperation.get(groupPosition).id;
			int count = 0;
			for (int i = 0; i < typeOperAndValues.size(); i++) {
				if (typeOperAndValues.get(i).typeOperation.id == idGroup) {
					count++;
				}
			}
			return count;
		}

		@Override
		public TypeOperations.TypeOperation getGroup(int groupPosition) {
			return typeOperations.lstTypeOperation.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return typeOperations.lstTypeOperation.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return typeOperations.lstTypeOperation.get(groupPosition).id;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			TextView textView = getGenericView();
			textView.setText(getGroup(groupPosition).caption);
			return textView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		public TextView getGenericView() {
	        // Layout parameters for the ExpandableListView
	        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
	        		ViewGroup.LayoutParams.FILL_PARENT, 64);

	        TextView textView = new TextView(ReportJurnalOperActivity.this);
	        textView.setLayoutParams(lp);
	        // Center the text vertically
	        textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
	        // Set the text starting position
	        textView.setPadding(36, 0, 0, 0);
	        return textView;
		}
		
		private void fillValuesOfTypeOperations() {
			Cursor cTypes = db.tableJurnal.getRowDistinctType(idCard, dtBegin.getTimeInMillis(), dtEnd.getTimeInMillis());  
			typeOperations = new TypeOperations(ReportJurnalOperActivity.this, cTypes);
			typeOperAndValues = new ArrayList<TypeOperAndValues>();
			// This row query gets the same card and time bounds as the distinct-type query, so
			// groups and rows cover one selection.
			Cursor c = db.tableJurnal.getRowsReportJO(idCard, dtBegin.getTimeInMillis(), dtEnd.getTimeInMillis());			
			c.moveToFirst();
			while (!c.isAfterLast()) {
				// Columns are looked up by name on every row, so the query must return columns
				// named type, valutOper and summa.
				int idxType = c.getColumnIndex("type");
				int type = c.getInt(idxType);
				TypeOperations.TypeOperation typeOper = typeOperations.find(type);
				// Rows whose type is not among the distinct types are dropped. As a result every
				// kept child belongs to some group.
				if (typeOper != null) {
					int idxValutOper = c.getColumnIndex("valutOper");
					String valutOper = c.getString(idxValutOper);
					int idxSumma = c.getColumnIndex("summa");
					double summa = c.getDouble(idxSumma);
					typeOperAndValues.add(new TypeOperAndValues(typeOper, valutOper, summa));
				}
				c.moveToNext();
			}
			c.close();
		}
		
		/**
		 * Returns the childPosition-th row of the group, in query order. For types [A, B, A],
		 * group A child 1 is list index 2. It returns null when the position exceeds the group's
		 * rows; getChildView then leaves the text empty.
		 */
		private TypeOperAndValues getChildItem(int groupPosition, int childPosition) {
			int idGroup = typeOperations.lstTypeOperation.get(groupPosition).id;
			int currentChildPosition=-1;
			TypeOperAndValues child=null;
			for (int i = 0; i < typeOperAndValues.size(); i++) {
				if (typeOperAndValues.get(i).typeOperation.id == idGroup) {
					currentChildPosition++;
					if (currentChildPosition == childPosition) {
						child = typeOperAndValues.get(i);
						break;
					}
				}
			}
			return child;
		}
		
		/**
		 * One report row: its operation type, currency and sum.
		 */
		private class TypeOperAndValues {
			public TypeOperations.TypeOperation typeOperation;
			public String valutOper;
			public double summa;
			
			public TypeOperAndValues(TypeOperations.TypeOperation typeOperation, String valutOper, double summa) {
				this.typeOperation = typeOperation;
				this.valutOper = valutOper;
				this.summa = summa;
			}
		}
	}
}
