/*
 * Shows a list of TemplateItem rows. Each row has a check box, a caption, an operation text, an
 * amount with the currency label, a card caption and a bank-specific icon. getView inflates
 * row_template only for rows that have no view to reuse, and stores a ViewTemplateItemsWrapper as
 * that row's tag. The wrapper caches the row's child views and records which list position the row
 * currently shows. Two listeners are shared by all rows and read the wrapper back from a view tag
 * to find the item: toggling the check box writes the flag into the item, and a long click is
 * passed to the registered LongClickToRowListener.
 */
package org.mitarex.avesha.mobilebank;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.List;

public class TemplateItemAdapter  extends ArrayAdapter<TemplateItem>{
	
	private DecimalFormat df = MobileBank.Constants.format_money;
	
	private String def_valut;	
	
	private Banks banks = null;	
	
	public TemplateItemAdapter(Activity context, List<TemplateItem> _items) 
    {	    	
        super(context, R.layout.row_template, _items);        
        this.context = context;
        
        // Read once here so that every getView call reuses the same currency suffix instead of
        // looking up the resource for each row.
        def_valut = context.getResources().getString(R.string.def_valut);
        
        // The cast requires the hosting Activity's Application to be an ApplicationEx; the Banks
        // instance is kept for the icon lookups in getView.
        ApplicationEx app = (ApplicationEx) context.getApplication();
    	banks = app.getBanks();
    }
    
     /**
      * Holder kept as the row's tag. Each getter finds its child view on first use and returns the
      * cached reference afterwards, so findViewById runs at most once per child per inflated row.
      */
     public class ViewTemplateItemsWrapper
    {
    	private View base;    	
    	private TextView tvTemplateCaption = null;
    	private ImageView ivTemplateIconType = null;
    	private TextView  tvTemplateTypeOpertation = null;
    	private TextView  tvTemplateSumma = null;
    	private CheckBox cbChecked = null;
    	private LinearLayout llTemplateRow = null;
    	private TextView tvCardCaption = null;
    	/**
    	 * Position of the item this recycled row currently displays. It is overwritten on every
    	 * getView, so the listeners resolve the current item rather than the one the row showed
    	 * before it was recycled.
    	 */
    	private int position;
    	
    	ViewTemplateItemsWrapper(View base)
        {
    		this.base = base;
        }
    	
    	public void setPosition (int position){
    		this.position = position;
    	}
    	
    	public int getPosition(){
    		return this.position;
    	}
    	
    	TextView getTemplateCaption() 
    	{     		
    		if (tvTemplateCaption == null)
    		{
    			tvTemplateCaption = (TextView) base.findViewById(R.id.tvTemplateCaption);
    		}
			return (tvTemplateCaption); 
    	}
    	
    	ImageView getTemplateIconType()
    	{   
    		if (ivTemplateIconType == null)
    		{
    			ivTemplateIconType = (ImageView) base.findViewById(R.id.ivTemplateIconType);
    		}
    		return (ivTemplateIconType);    		
    	}
    	
    	TextView getTemplateTypeOpertation() 
    	{     		
    		if (tvTemplateTypeOpertation == null)
    		{
    			tvTemplateTypeOpertation = (TextView) base.findViewById(R.id.tvTemplateTypeOpertation);
    		}
			return (tvTemplateTypeOpertation); 
    	}
    	
    	TextView getTemplateSumma() 
    	{     		
    		if (tvTemplateSumma == null)
    		{
    			tvTemplateSumma = (TextView) base.findViewById(R.id.tvTemplateSumma);
    		}
			return (tvTemplateSumma); 
    	}
    	
    	CheckBox getCheckBox() 
    	{     		
    		if (cbChecked == null)
    		{
				cbChecked = (CheckBox) base.findViewById(R.id.cbTemplateCheck);				
    		}
    		return (cbChecked); 
    	}
    	
    	LinearLayout getRowLayout()
    	{
    		if (llTemplateRow == null)
    		{
    			llTemplateRow = (LinearLayout) base.findViewById(R.id.llTemplateRow);
    		}
    		return (llTemplateRow); 
    	}
    	
    	TextView getCardCaption()
    	{
    		if (tvCardCaption == null)
    		{
    			tvCardCaption = (TextView) base.findViewById(R.id.tvCardCaption);
    		}
    		return (tvCardCaption); 
    	}
}	
     
     /**
      * Shared by all rows. It reaches the wrapper through the tag of the check box's parent view,
      * so it only finds the item when that parent is the view holding the wrapper. Any failure,
      * including a missing tag, is swallowed, and the toggle is then simply not recorded.
      */
     private CompoundButton.OnCheckedChangeListener onCheckTemplateListener =
    	new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				try
				{
					ViewTemplateItemsWrapper vte = (ViewTemplateItemsWrapper) ((View)buttonView.getParent()).getTag();
					if ( vte != null )
					{
						TemplateItem template = getItem(vte.getPosition());
						if (template != null)
						{						
							template.setCheck(isChecked);
						}
					}
				}
				catch (Throwable t )
				{}				
			}
	};    
    
	 /**
	  * Also shared by all rows; v is the row layout, and its tag is read as the wrapper. It
	  * returns true, consuming the long click, only when an item was found and a listener is
	  * registered. Otherwise, or on any exception, it returns false.
	  */
	 private View.OnLongClickListener OnLongClickRowLayoutListener = new View.OnLongClickListener()
	 {
		 @Override
		 public boolean onLongClick(View v) 
		 {	
			 try
			 {
				 ViewTemplateItemsWrapper vte = (ViewTemplateItemsWrapper) v.getTag();
				 if ( vte != null )
				 {
					 int position = vte.getPosition();
					 TemplateItem template = getItem(position);
					 if ((template != null) && (longClickToRowListener != null))
					 {							
						longClickToRowListener.onLongClickToRow(vte,position,template);
						return true;
					 }
				 }
			 } 
			 catch (Throwable t)
			 {}
			 return false;
		}
	};	 
	
	 @Override
	 public View getView(int position, View convertView, ViewGroup parent) {
		 
		 View row = convertView;
		 ViewTemplateItemsWrapper wrapper = null;
    	 TemplateItem tmpl = null;   	 
		 
    	 // Listeners are attached only to newly inflated rows; recycled rows keep them, and only
    	 // the wrapper's position and the displayed data change.
    	 if (row == null) {

    		 row = context.getLayoutInflater().inflate(R.layout.row_template, null);    		
             wrapper = new ViewTemplateItemsWrapper(row);
             
             CheckBox cbCheck = wrapper.getCheckBox();
             cbCheck.setOnCheckedChangeListener(onCheckTemplateListener);
             
             LinearLayout rowLayout = wrapper.getRowLayout();
             rowLayout.setOnLongClickListener(OnLongClickRowLayoutListener);
             
             row.setTag(wrapper);
    		 
    	 } else {
             wrapper = (ViewTemplateItemsWrapper) row.getTag();
    	 }
    	 
    	 // This must come before setChecked below. setChecked on a recycled check box can fire
    	 // onCheckTemplateListener, which then writes the same value into the item at the new
    	 // position instead of into the item the row showed before.
    	 wrapper.setPosition(position);
    	     	 
		 tmpl = getItem(position);
		 
		 CheckBox cbCheck = wrapper.getCheckBox();
		 cbCheck.setChecked(tmpl.getCheck());
			 
		 TextView TemplateCaption = wrapper.getTemplateCaption();
		 TemplateCaption.setText(tmpl.getCaption());
		 	
		 TextView TemplateTypeOpertation = wrapper.getTemplateTypeOpertation();
		 TemplateTypeOpertation.setText(tmpl.getpPay());
		 
		 StringBuilder strSumma = new StringBuilder();			
		 // The amount text is df's rendering of the sum, a single space, and then the def_valut
		 // string.
		 strSumma.append(df.format(tmpl.getSumma())).append(" ").append(def_valut);			
		 TextView TemplateSumma = wrapper.getTemplateSumma();
		 TemplateSumma.setText(strSumma.toString());
		 
		 TextView CardCaption = wrapper.getCardCaption();
		 CardCaption.setText(tmpl.getCardCaption());
			 
		// The icon resource id is supplied by the bank that matches the template's bank id, and is
		// chosen by the template's payee code.
		int icon_id = banks.getBank(tmpl.getIdBank()).getPaymentIconResOfTemplate(tmpl.getPayeeCode());
			 
		 ImageView TemplateIconType = wrapper.getTemplateIconType();
		 TemplateIconType.setImageResource(icon_id);
		 
    	 return row;
	 }	 
		
	// ---------------------------------------------------------------------
	// - Обработчик Long Click
	// ---------------------------------------------------------------------
	
	   public interface LongClickToRowListener {

		   /**
		    * Implemented by the owner to react to a long-pressed row. It receives the row's
		    * wrapper, the row's position and the item at that position.
		    */
		   public void onLongClickToRow(TemplateItemAdapter.ViewTemplateItemsWrapper vte,
	    			int position,
	    			TemplateItem template);		    	
	   }    
		    
	   /**
	    * Assigned in the constructor; getView calls getLayoutInflater on it, which is why it is
	    * typed as an Activity.
	    */
	   Activity context = null;
	   
	   private LongClickToRowListener longClickToRowListener = null;

	   /**
	    * Only one listener is held, and a later call replaces the earlier one; with null, long
	    * clicks are never consumed.
	    */
	   public void setLongClickToRowListener(LongClickToRowListener lsn)
	   {
		   longClickToRowListener = lsn;
	   }
	   
}
