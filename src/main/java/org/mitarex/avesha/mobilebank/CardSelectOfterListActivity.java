/*
 * Shows, through CardCursorAdapter, the cards that getOfterCardsOfBank returns for the current
 * card and bank ids. Tapping one returns that card's number to the caller as the "cardNumber"
 * extra with RESULT_OK.
 */
package org.mitarex.avesha.mobilebank;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

/**
 * This Activity, to select the counterparty card on the same bank
 * 	
 *
 */
public class CardSelectOfterListActivity extends ListActivity{

	@Override
	  protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setTitle(R.string.card_SelectOfterCard);	    
	    setContentView(R.layout.card_select_ofter);
	    
	    Intent i = getIntent();
	    // Both ids are read as long extras; if the caller put no value, or stored an int under the
	    // key, 0 is used.
	    long currIdCard = i.getLongExtra("currIdCard", 0);
	    long currIdBank = i.getLongExtra("currIdBank", 0);
	     
	    MbankDBAdapter db = ((ApplicationEx) getApplication()).getDBAdapter();
	    Cursor c = db.tableCards.getOfterCardsOfBank(currIdCard,currIdBank);
	    // The activity manages the cursor's lifecycle, so it is not closed here.
	    startManagingCursor(c);
	    setListAdapter(new CardCursorAdapter(this, c));		    
	}
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	
    	// CursorAdapter.getItem returns the shared cursor moved to this row, so the number is read
    	// from the tapped card.
    	Cursor c = (Cursor)getListAdapter().getItem(position);
    	
    	String cardNumber = c.getString(MbankDBAdapter.TABLE_CARDS.CARD_NUMBER_COLUMN);
    	
    	Intent i = new Intent();
        i.putExtra("cardNumber", cardNumber);
        setResult(RESULT_OK, i);
        finish();
    }
	
}
