package org.mitarex.avesha.mobilebank;

import android.content.Context;
import android.database.Cursor;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Holds a copy of one journal row. Setters change only this object, not the database.
 */
public class JurnalItem
{
  private final SimpleDateFormat formatter = MobileBank.Constants.format_date;
  private DecimalFormat df = MobileBank.Constants.format_money;
  
  /**
   * Used only to load the location template string.
   */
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
   * Creates an empty item: numbers are 0 and strings are null.
   */
  public JurnalItem( Context ctx )
  { this.ctx = ctx;
  }
  
  /**
   * Column map: 0 id, 2 date in ms, 3 operation, 4 group id, 5 type, 6 amount, 7 currency, 8
   * place, 9/10 lat/lng, 11 accuracy, 13 card caption. Columns 12 and 14 hold the balance, which
   * is read only by the list adapter.
   */
  public JurnalItem( Context ctx, Cursor c )
  { this.ctx = ctx;
    this.id = c.getInt(0);
    this.cardCaption = c.getString(13);
    this.dt = c.getLong(2);
    this.operation = c.getString(3);
    this.idGroup = c.getInt(4);
    this.type = c.getInt(5);
    this.summa = c.getDouble(6);
    this.valutOper = c.getString(7);
    this.mesto = c.getString(8);
    this.lat = c.getDouble(9);
    this.lng = c.getDouble(10);
    this.accuracy = c.getFloat(11);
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

  public void setOpearation( String opearation ) {
    this.operation = opearation;
  }
  
  public String getFormatLocation() {
    String template = ctx.getResources().getString( R.string.jurnal_dlg_MestoLocationTmp);
    // Accuracy is cut to whole units before formatting, so 12.7 becomes 12.
    String s = String.format( template, lat, lng, (int)accuracy );
    return s;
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
    sb.append(" " + valutOper);
    return sb.toString();
  }

  public void setLocation( double lat, double lng ) {
    this.lat = lat;
    this.lng = lng;
    // A location set by hand has no measured accuracy, so it is reset to 0.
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
