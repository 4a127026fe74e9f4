/*
 * Compound view that inflates a payee row layout into itself and shows a template's caption next
 * to a payment icon. init runs from both constructors, so the child views exist before
 * setPayeeData fills them. The icon resource is looked up through the bank registry held by the
 * application object.
 */
package org.mitarex.avesha.mobilebank;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PayeeLinearLayout extends LinearLayout{
	
	private TextView tvPaeeText;
	private ImageView ivPaeeIcon;
	
	public PayeeLinearLayout(Context context) {
		super(context);
		init(context);
	}

	public PayeeLinearLayout(Context context, AttributeSet attrs) {
		 super(context, attrs); 
		 init(context);
	} 
  
	private void init(Context context) {
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    li.inflate(R.layout.payee_layout, this, true);
	    tvPaeeText = (TextView)findViewById(R.id.tvPaeeText);
	    ivPaeeIcon = (ImageView)findViewById(R.id.ivPaeeIcon);
	}
	
	/**
	 * contextMobileBank must be an Activity whose application is an ApplicationEx, or the casts
	 * throw ClassCastException. The icon id comes from the template's bank and payee code.
	 */
	public void setPayeeData(Context contextMobileBank, TemplateItem item) {
		tvPaeeText.setText(item.getCaption());
		
		ApplicationEx app = (ApplicationEx)((Activity)contextMobileBank).getApplication(); // из контекста главной активити		        	        
		Banks banks = app.getBanks();
		int icon_id = banks.getBank(item.getIdBank()).getPaymentIconResOfTemplate(item.getPayeeCode());
		
		ivPaeeIcon.setImageResource(icon_id);
	}
}
