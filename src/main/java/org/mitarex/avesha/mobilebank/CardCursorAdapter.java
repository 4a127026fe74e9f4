/*
 * Binds each row of a card cursor to the row_card layout, showing caption, bank name, balance with
 * currency code and a card-type icon found by name. The balance colour depends on its sign and on
 * whether the row's id matches the card id last stored in the default shared preferences; that
 * match also makes the balance bold.
 */
package org.mitarex.avesha.mobilebank;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;

/**
 * adapetr for CursorList card
 * 
 *
 */
public class CardCursorAdapter extends CursorAdapter{

	private DecimalFormat df = MobileBank.Constants.format_money;
	
	public CardCursorAdapter(Context context, Cursor c) {
		super(context, c);	
	}	
	
	@Override
	public void bindView(View v, Context context, Cursor c) {
		Resources res = context.getResources();
		TextView tvCardCaption = (TextView)v.findViewById(R.id.tvCardCaption);
        TextView tvCardBank = (TextView)v.findViewById(R.id.tvCardBank);
        TextView tvBalans = (TextView)v.findViewById(R.id.tvBalans);
        ImageView ivCardType = (ImageView)v.findViewById(R.id.ivCardType);
        
        tvCardCaption.setText(c.getString(MbankDBAdapter.TABLE_CARDS.CAPTION_COLUMN));
        tvCardBank.setText(c.getString(MbankDBAdapter.TABLE_CARDS.BANK_COLUMN));
        StringBuilder sb = new StringBuilder();
        double balans = c.getDouble(MbankDBAdapter.TABLE_CARDS.BALANS_COLUMN);
        
        // Preferences are read on every bind, so a new LAST_UPDATE_IDCARD value shows on the next
        // rebind without a new adapter; -1 is used when nothing is stored.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);        
        int lastUpdateidCard = pref.getInt(MobileBank.Constants.LAST_UPDATE_IDCARD, -1);
        int idCard = c.getInt(MbankDBAdapter.TABLE_CARDS.ID_COLUMN);
        // A zero balance keeps this neutral colour in both branches, since only > 0 and < 0
        // replace it. Example: the last updated card with balance -20 gets
        // text_color_lastUpdateCardMinus in bold, while another card with -20 gets
        // text_color_minusMoney in normal weight.
        int iColor = res.getColor(R.color.text_color_NoneMoney);
        boolean bold = false;
		if(idCard == lastUpdateidCard){
			bold = true;
			if(balans > 0 ){
				iColor =  res.getColor(R.color.text_color_lastUpdateCardPlus);
			}else{
				if(balans < 0 ){
					iColor =  res.getColor(R.color.text_color_lastUpdateCardMinus);
				}
			}
		}else{
			if(balans > 0 ){
				iColor =  res.getColor(R.color.text_color_plusMoney);
			}else{
				if(balans < 0 ){
					iColor =  res.getColor(R.color.text_color_minusMoney);
				}
			}
		}			
        sb.append(df.format(balans));
        sb.append(" ").append (c.getString(MbankDBAdapter.TABLE_CARDS.VALUT_COLUMN)); // valut
        tvBalans.setText(sb.toString());
        tvBalans.setTextColor(iColor);
        // Both branches set the typeface because rows are recycled: a view once bound bold for the
        // last updated card would otherwise stay bold when reused for another card.
        if(bold){
        	tvBalans.setTypeface(Typeface.DEFAULT_BOLD);
        }else{
        	tvBalans.setTypeface(Typeface.DEFAULT);
        }
        
        // Builds a fully qualified name of the form package:drawable/iconName, so getIdentifier
        // needs no separate type or package arguments; it returns 0 when no drawable has that
        // name.
        String str_ToIcon =  new StringBuilder().append(context.getPackageName()).append(":drawable/").append (c.getString(MbankDBAdapter.TABLE_CARDS.CARD_ICON_COLUMN)).toString();
        int resIcon = context.getResources().getIdentifier(str_ToIcon, null, null);
        ivCardType.setImageResource(resIcon);
	}
	@Override
	public View newView(Context context, Cursor c, ViewGroup parent) {
		// attachToRoot is false because the ListView adds the row itself.
		return LayoutInflater.from(context).inflate(R.layout.row_card, parent, false);
	}	

}
