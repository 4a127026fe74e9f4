/*
 * Fills each row of a journal list from a database cursor: newView inflates the row_jurnal layout
 * for a new row, and bindView then writes the current cursor row into it. Columns are read by the
 * fixed indices in MbankDBAdapter.TABLE_JURNAL, so the cursor passed in must return its columns in
 * that order. The operation type picks both an icon and a colour. Dates and amounts use the
 * formatters from MobileBank.Constants, which JurnalItem also uses.
 */
package org.mitarex.avesha.mobilebank;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class JurnalCursorAdapter extends CursorAdapter
{
  /**
   * These are the same formatter objects as in MobileBank.Constants, so list rows and JurnalItem
   * format dates and money identically.
   */
  private final SimpleDateFormat formatter = MobileBank.Constants.format_date;
  private DecimalFormat df = MobileBank.Constants.format_money;
  
  public JurnalCursorAdapter( Context context, Cursor c )  {
    super( context, c );
  }

  @Override
  public void bindView( View v, Context context, Cursor c )  
  {
    final Resources res = context.getResources();
    
    TextView tvDtOpearation = (TextView)v.findViewById(R.id.tvDtOpearation);
    TextView tvCardCaption = (TextView)v.findViewById(R.id.tvCardCaption);
    ImageView ivTypeOperation = (ImageView)v.findViewById(R.id.ivTypeOperation);
    TextView tvOperation = (TextView)v.findViewById(R.id.tvOperation);
    TextView tvSumma = (TextView)v.findViewById(R.id.tvSumma);
    TextView tvBalans = (TextView)v.findViewById(R.id.tvBalans);
    
    int iType = c.getInt( MbankDBAdapter.TABLE_JURNAL.TYPE_COLUMN );
    // Defaults for any type other than income or expense: the none icon and the neutral colour.
    int id_icon = R.drawable.none;
    int iColor = res.getColor(R.color.text_color_NoneMoney);
    // 1 = income, 2 = expense
    switch(iType)
    { case MbankDBAdapter.TABLE_JURNAL.TYPE_OPER_PRIHOD:
        id_icon = R.drawable.plus;
        iColor = res.getColor(R.color.text_color_plusMoney);
        break;
      case MbankDBAdapter.TABLE_JURNAL.TYPE_OPER_RASHOD:
        id_icon = R.drawable.minus;
        iColor = res.getColor(R.color.text_color_minusMoney);
        break;
    }
    ivTypeOperation.setImageResource(id_icon);
    
    // The date column holds epoch milliseconds, which Date takes directly.
    long milisec = c.getLong( MbankDBAdapter.TABLE_JURNAL.DT_COLUMN );
    Date dt = new Date( milisec );
    String dateString = formatter.format( dt );
    tvDtOpearation.setText( dateString );
    
    String cardCaption = c.getString(MbankDBAdapter.TABLE_JURNAL.CARD_CAPTION_COLUMN);
    tvCardCaption.setText( cardCaption);
    
    StringBuilder sb = new StringBuilder();
    // The amount is shown in the operation's currency and coloured by type. The balance below uses
    // the card's currency and keeps the layout's default colour.
    String sumFormat = df.format( c.getDouble(MbankDBAdapter.TABLE_JURNAL.SUMMA_COLUMN) );
    sumFormat = sumFormat + " " + c.getString(MbankDBAdapter.TABLE_JURNAL.VALUT_OPER_COLUMN);
    tvSumma.setText(sumFormat);
    tvSumma.setTextColor(iColor);
    
    sumFormat = df.format( c.getDouble(MbankDBAdapter.TABLE_JURNAL.BALANS_COLUMN) );
    sumFormat = sumFormat + " " + c.getString(MbankDBAdapter.TABLE_JURNAL.CARD_VALUT_COLUMN);
    tvBalans.setText(sumFormat);
    
    sb.setLength(0);
    sb.append( c.getString(MbankDBAdapter.TABLE_JURNAL.OPERATION_COLUMN) );
    String mesto = c.getString(MbankDBAdapter.TABLE_JURNAL.MESTO_COLUMN);
    // The place is optional: when its column is null only the operation text is shown, otherwise
    // the place goes on a second line.
    if ( mesto != null ) {
      sb.append( "\n" + mesto );
    }
    tvOperation.setText( sb.toString() );
    
  }
 
  @Override
  public View newView( Context context, Cursor c, ViewGroup parent )
  {  LayoutInflater li = LayoutInflater.from( context );
    // attachToRoot is false because the list attaches the returned row itself; the parent is
    // passed only so the layout's parameters resolve.
    return li.inflate( R.layout.row_jurnal, parent, false );
  }
}
