/*
 * Edits one journal entry in a dialog: it shows the entry's date, card and amount, and lets the
 * user change its operation type, group, description and place. The constructor opens a cursor
 * over all groups, onCreate fills the views from the JurnalItem and wires the spinners and
 * buttons, and onStop closes that cursor. Pressing OK copies the edited values back into the same
 * JurnalItem through ValuesOk and hands it to the ReadyJurnalDlgListener, while Cancel reports a
 * null item. The map button keeps the dialog open and passes the location to MobileBank, which
 * answers through OnSetLocationOnMapListener.
 */
package org.mitarex.avesha.mobilebank;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

public class JurnalEditDlg extends Dialog
{ public static int RESULT_OK = 1,
                    RESULT_CANCEL = 0;

  /**
   * Called only from the OK and Cancel buttons, with RESULT_OK and the edited item or
   * RESULT_CANCEL and null; closing the dialog any other way does not call it.
   */
  public interface ReadyJurnalDlgListener
  { public void ready(int resultDlg,JurnalItem jurnalItem);
  }

  private Spinner spinTypeOper,
                  spinGroup;
  private TextView tvSumma;
  private EditText etCaption;
  private EditText etMesto;
  private TextView tvLocationLabel;
  private TypeOperations typeOperations; 
  /**
   * This is the caller's own object: ValuesOk and map picks change it in place, so a location
   * chosen on the map stays in it even if the user then cancels.
   */
  JurnalItem jurnalItem = null;
  private ReadyJurnalDlgListener readyJurnalDlgListener;
  private Cursor allGroupsCursor = null;
  Context context;
  
  public JurnalEditDlg( Context context,
                        ReadyJurnalDlgListener readyJurnalDlgListener,
                        JurnalItem jurnalItem )
  { super( context );
    // context must be an Activity whose application is an ApplicationEx, and the map button later
    // also casts it to MobileBank; any other context throws ClassCastException.
    ApplicationEx app = (ApplicationEx)((Activity)context).getApplication();
    this.context = context;
    this.readyJurnalDlgListener = readyJurnalDlgListener;
    // Opened here, before onCreate runs, and closed in onStop; both the group spinner's adapter
    // and getPositionOfIdGroup read it.
    allGroupsCursor = app.getDBAdapter().tableGroups.getAllRowsCursor();
    this.jurnalItem = jurnalItem;
    typeOperations = new TypeOperations( context );
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          Window window = getWindow();
          window.setFlags( WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
                          WindowManager.LayoutParams.FLAG_BLUR_BEHIND );
          setTitle(R.string.jurnal_dlg_Title);
          setContentView(R.layout.jurnal_dlg);
          
          TextView tvDtOpearation = (TextView)findViewById(R.id.tvDtOpearation);
          tvDtOpearation.setText(jurnalItem.getFormatDt());
          
          TextView tvCardCaption = (TextView)findViewById(R.id.tvCardCaption);
          tvCardCaption.setText( jurnalItem.getCardCaption() );
          
          spinTypeOper = (Spinner)findViewById(R.id.spinTypeOper);
          spinTypeOper.setPromptId(R.string.type_oper_Promt);
          
          // The listener is attached before tvSumma is looked up, which is why changeSummaColor
          // checks tvSumma for null.
          spinTypeOper.setOnItemSelectedListener(onSpinTypeOperItemSelect);
          spinTypeOper.setAdapter( new TypeOperAdapter() );
          // The stored type is used here as a list position, while ValuesOk saves the selected
          // item id, so the two agree only when each type's id equals its position in
          // lstTypeOperation.
          spinTypeOper.setSelection( jurnalItem.getType() );
          
          spinGroup = (Spinner)findViewById(R.id.spinGroup);
          spinGroup.setPromptId(R.string.title_group);
          
          // Shows the caption column of each group; SimpleCursorAdapter also needs an _id column,
          // which getPositionOfIdGroup reads as well.
          SimpleCursorAdapter sa = new SimpleCursorAdapter( context,
                                    android.R.layout.simple_spinner_item, allGroupsCursor,
                                    new String[] { "caption" },
                                    new int[] { android.R.id.text1 } );
          sa.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
          spinGroup.setAdapter( sa );
          // An entry without a group leaves the spinner on its first row, so pressing OK without
          // touching the spinner stores that first group's id.
          if (jurnalItem.getIdGroup() != MbankDBAdapter.TABLE_GROUPS.NO_SET_ID_GROUP_OPERATION) {
            int position = getPositionOfIdGroup( jurnalItem.getIdGroup() );
            spinGroup.setSelection(position);
          }
          
          etCaption = (EditText)findViewById(R.id.etCaption);
          etCaption.setText( jurnalItem.getOperation() );
          
          tvLocationLabel = (TextView)findViewById(R.id.tvLocationLabel);
          tvLocationLabel.setText( jurnalItem.getFormatLocation() );
          
          etMesto = (EditText)findViewById(R.id.etMesto);
          etMesto.setText( jurnalItem.getMesto() );
          
          tvSumma = (TextView)findViewById(R.id.tvSumma);
          tvSumma.setText( jurnalItem.getFormatSumma() );
          // Colours the amount for the stored type immediately rather than waiting for the
          // spinner's selection callback.
          changeSummaColor( jurnalItem.getType() );
          
          OnBtnListener btnListener = new OnBtnListener(); 
          Button btn = (Button)findViewById(R.id.btnOk);
          btn.setOnClickListener( btnListener );
          
          btn = (Button)findViewById(R.id.btnCancel);
          btn.setOnClickListener( btnListener );
          
          ImageButton ibntShowInMap = (ImageButton)findViewById(R.id.ibntShowInMap);
          ibntShowInMap.setOnClickListener( btnListener );
    
  }  

  @Override
  protected  void onStop() {
    // Releases the cursor opened in the constructor; the group adapter still refers to it, so its
    // rows cannot be read after this.
    if (allGroupsCursor != null) {
      allGroupsCursor.close();
    }
    super.onStop();
  }
  
  // Returns the row position of the group with the given id, or Integer.MIN_VALUE if not found
  private int getPositionOfIdGroup( int idGroup ) {
    // Walks the groups cursor from its first row, counting rows until _id matches. For ids 4, 9, 2
    // and idGroup 9 it returns 1. With an empty cursor or no match it returns Integer.MIN_VALUE,
    // and it leaves the shared cursor moved.
    int position = 0,
        res_position = Integer.MIN_VALUE;
    if (allGroupsCursor.getCount() > 0) {
      allGroupsCursor.moveToFirst();
      while( !allGroupsCursor.isAfterLast() ) {
        int ciId = allGroupsCursor.getColumnIndex( "_id" );
        int iId = allGroupsCursor.getInt(ciId);
        if ( iId == idGroup ) {
          res_position = position;
          break;
        } 
        position++;
        allGroupsCursor.moveToNext();
      }
    }
    return res_position;
  }
  
  private class OnBtnListener implements View.OnClickListener {
    public void onClick(View v) {
      boolean closeDlg = true;
      // OK closes the dialog only when ValuesOk accepts the input; as written it returns true
      // every time.
      if (v.getId() == R.id.btnOk) {
        if ( ValuesOk() ) {
          readyJurnalDlgListener.ready( RESULT_OK , jurnalItem );
        } else {
          closeDlg =  false;
        }
      } else if (v.getId() == R.id.btnCancel) {
        readyJurnalDlgListener.ready( RESULT_CANCEL, null );
      } else if (v.getId() == R.id.ibntShowInMap) {
        // The dialog stays open while the map is used, so OnSetLocationOnMapListener can still
        // update its views when MobileBank reports back.
        closeDlg =  false;
        MobileBank mobileBank = (MobileBank)context; 
        mobileBank.setLocationOnMap( jurnalItem.getLat(), 
                                     jurnalItem.getLng(),
                                     jurnalItem.getMesto(),
                                     new OnSetLocationOnMapListener() );
      }
      
      if ( closeDlg ) {
        dismiss();
      }
    }
  } 
  
  /**
   * Writes the place picked on the map into both jurnalItem and the visible fields. ValuesOk later
   * reads etMesto again, so the text field must hold the new place for OK to keep it.
   */
  public class OnSetLocationOnMapListener implements MobileBank.ReadySetLocationOnMapListener
  {
    public void ready(double lat, double lng, String mesto) {
      // setLocation also resets accuracy to 0, so the refreshed label shows an accuracy of 0.
      jurnalItem.setLocation( lat, lng );
      jurnalItem.setMesto( mesto );
      tvLocationLabel.setText( jurnalItem.getFormatLocation() );
      etMesto.setText( mesto );
    }
  }
  
  // 1 = income, 2 = expense
  private void changeSummaColor( long iType ) {
    if (tvSumma != null) {
      Resources res = context.getResources();
      int iColor = res.getColor(R.color.text_color_NoneMoney);
      if ( iType == MbankDBAdapter.TABLE_JURNAL.TYPE_OPER_PRIHOD ) {
        iColor = res.getColor(R.color.text_color_plusMoney);
      } else if ( iType == MbankDBAdapter.TABLE_JURNAL.TYPE_OPER_RASHOD ) {
        iColor = res.getColor(R.color.text_color_minusMoney);
      }
      tvSumma.setTextColor( iColor );
    }
  }
  
  AdapterView.OnItemSelectedListener onSpinTypeOperItemSelect
                            = new AdapterView.OnItemSelectedListener() {
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
    {
      changeSummaColor( id );
    }
    public void onNothingSelected(AdapterView<?> parent)
    { 
    }
  };
  
  /**
   * Lists the entries of typeOperations.lstTypeOperation, using each entry's id as the row id and
   * its caption as the row text.
   */
  public class TypeOperAdapter extends BaseAdapter
  {
    public int getCount() {
      return typeOperations.lstTypeOperation.size();
    }

    public TypeOperations.TypeOperation getItem( int location ) {
      return typeOperations.lstTypeOperation.get( location );
    }

    public long getItemId( int location ) {
      return typeOperations.lstTypeOperation.get( location ).id;
    }

    /**
     * Inflates a fresh row on every call and ignores the recycled view; the layout argument is the
     * only difference between the closed spinner and its drop-down list.
     */
    private View getView( int resLayout, int position, View v, ViewGroup parent ) {
      LayoutInflater li = LayoutInflater.from( context );
      View row = li.inflate( resLayout, parent, false );
      TextView tvText = (TextView)row.findViewById( android.R.id.text1 );
      tvText.setText( typeOperations.lstTypeOperation.get( position ).caption );
      return row;
    }
    
    public View getView( int position, View v, ViewGroup parent ) {
      return getView(android.R.layout.simple_spinner_item, position, v, parent);
    }
    
    public View getDropDownView( int position, View convertView, ViewGroup parent ) {
      return getView( android.R.layout.simple_spinner_dropdown_item,
                          position, convertView, parent );
    }

  }
  
  public boolean  ValuesOk() {
    boolean isOk = true; 
    String caption = etCaption.getText().toString();
    String mesto = etMesto.getText().toString();
    // Stores spinner item ids, not positions. For groups the id is the cursor's _id column, or -1
    // when there is no group to select.
    jurnalItem.setType( (int)spinTypeOper.getSelectedItemId() );
    long idGroup = spinGroup.getSelectedItemId();
    // When nothing is selected, AdapterView.INVALID_ROW_ID is mapped to the no-group marker; any
    // other id is narrowed to int.
    jurnalItem.setIdGroup( idGroup == AdapterView.INVALID_ROW_ID ? MbankDBAdapter.TABLE_GROUPS.NO_SET_ID_GROUP_OPERATION : (int)idGroup );
    jurnalItem.setOperation( caption );
    jurnalItem.setMesto( mesto );
    return isOk;
  }  
}
