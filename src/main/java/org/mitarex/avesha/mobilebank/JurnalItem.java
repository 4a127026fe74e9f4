/*
 * Holds one journal entry in memory. The cursor constructor copies a row by the fixed column
 * indices of MbankDBAdapter.TABLE_JURNAL, and setters let JurnalEditDlg change the type, group,
 * text and place. The format methods build the strings the dialog shows. The Context is used only
 * to load the location label template from resources.
 */
package org.mitarex.avesha.mobilebank;

import android.content.Context;
import android.database.Cursor;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class JurnalItem
{
  private final SimpleDateFormat formatter = MobileBank.Constants.format_date;
  private DecimalFormat df = MobileBank.Constants.format_money;
  
  Context ctx;
  private int id;
  private String cardCaption;
  private long dt;
  private String operation;
  private int idGroup;
  private int type;
  private double summa;
  private String valutOper;
  private String mesto;
  private double lat;
  private double lng;
  private float accuracy;
  
  /**
   * Leaves every other field at its Java default, so dt is 0 and getFormatDt shows the start of
   * the epoch, while text fields stay null.
   */
  public JurnalItem( Context ctx )
  { this.ctx = ctx;
  }
  
  /**
   * The cursor must already be on the wanted row, because this constructor reads it without moving
   * it.
   */
  public JurnalItem( Context ctx, Cursor c )
  { this.ctx = ctx;
    this.id = c.getInt(MbankDBAdapter.TABLE_JURNAL.ID_COLUMN);
    this.cardCaption = c.getString(MbankDBAdapter.TABLE_JURNAL.CARD_CAPTION_COLUMN);
    this.dt = c.getLong(MbankDBAdapter.TABLE_JURNAL.DT_COLUMN);
    this.operation = c.getString(MbankDBAdapter.TABLE_JURNAL.OPERATION_COLUMN);
    this.idGroup = c.getInt(MbankDBAdapter.TABLE_JURNAL.ID_GROUP_OPERATION_COLUMN);
    this.type = c.getInt(MbankDBAdapter.TABLE_JURNAL.TYPE_COLUMN);
    this.summa = c.getDouble(MbankDBAdapter.TABLE_JURNAL.SUMMA_COLUMN);
    this.valutOper = c.getString(MbankDBAdapter.TABLE_JURNAL.VALUT_OPER_COLUMN);
    this.mesto = c.getString(MbankDBAdapter.TABLE_JURNAL.MESTO_COLUMN);
    this.lat = c.getDouble(MbankDBAdapter.TABLE_JURNAL.MESTO_LAT_COLUMN);
    this.lng = c.getDouble(MbankDBAdapter.TABLE_JURNAL.MESTO_LNG_COLUMN);
    this.accuracy = c.getFloat(MbankDBAdapter.TABLE_JURNAL.MESTO_ACCURACY_COLUMN);
  }
  
  public String getFormatDt() {
    return formatter.format( new Date( dt ) );
  }
  
  public int getId() {
    return id;
  }
  
  public String getCardCaption() {
    return cardCaption;
  }

  public int getType() {
    return type;
  }
  
  public void setType( int type ) {
    this.type = type;
  }

  public int getIdGroup() {
    return idGroup;
  }
  
  public void setIdGroup( int idGroup ) {
    this.idGroup = idGroup;
  }

  public String getOperation() {
    return operation;
  }

  public void setOperation( String operation ) {
    this.operation = operation;
  }
  
  public String getFormatLocation() {
    String template = ctx.getResources().getString( R.string.jurnal_dlg_MestoLocationTmp);
    // Accuracy is truncated to a whole number before formatting, so 12.8 becomes 12; the template
    // decides how lat and lng are shown.
    return String.format( template, lat, lng, (int)accuracy );
  }
  
  public String getMesto() {
    return mesto;
  }

  public void setMesto( String mesto ) {
    this.mesto = mesto;
  }

  public String getFormatSumma() {
    StringBuilder sb = new StringBuilder();
    sb.append( df.format( summa ) );
    // The amount is followed by a space and the operation's currency, in the same form as the
    // journal list rows.
    sb.append(" " + valutOper);
    return sb.toString();
  }

  public void setLocation( double lat, double lng ) {
    this.lat = lat;
    this.lng = lng;
    // A location set by hand has no measured accuracy, so 0 is stored, and getFormatLocation then
    // shows 0.
    accuracy = 0;
  }

  public double getLat()  {
    return lat;
  }
  
  public double getLng() {
    return lng;
  }
  
  public float getAccuracy() {
    return accuracy;
  }
  
}
