/*
 * Compound view for entering an amount: it inflates summa_edit and wires its edit field and two
 * step buttons. The step size and whether limits are enforced come from preferences at
 * construction; the limits themselves come from setMinMaxSummOfBank. The buttons step the amount
 * by the interval and clamp it into the limits; losing focus only warns with a Toast and leaves
 * the text unchanged; getSumma returns the clamped value without writing it back.
 */
package org.mitarex.avesha.mobilebank;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

public class SummaLinearLayout extends LinearLayout{
	/**
	 * Used when the preference is missing or not an integer.
	 */
	public static final int DEF_INTERVAL = 50; 
	
	private EditText etSumma;
	private Context context;
	private Button btnMin, btnMax;
	private int interval;
	private int minSumma, maxSumma;
	private boolean isCheckMinMaxSumma = true;
	
	public SummaLinearLayout(Context context) {
		super(context);
		init(context);
	}
	
	public SummaLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context){
		this.context = context;
		setDefaultSettings();
		
	    LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    li.inflate(R.layout.summa_edit, this, true);
	    
	    etSumma = (EditText)findViewById(R.id.etSumma);
	    etSumma.setOnFocusChangeListener(onSummaFocusChangeListener);
	    
	    btnMin = (Button)findViewById(R.id.btnMin);
	    btnMin.setOnClickListener(onMinClickListener);
	    
	    btnMax = (Button)findViewById(R.id.btnMax);
	    btnMax.setOnClickListener(onMaxClickListener);
	}
	
	private void setDefaultSettings(){
	    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
	    interval = DEF_INTERVAL;
	    // The preference is stored as a string; a non-numeric value such as "abc" makes parseInt
	    // throw, and interval keeps DEF_INTERVAL, 50.
	    try{
	    	String strInterval = pref.getString("defSummaInterval", new Integer(DEF_INTERVAL).toString());
	    	interval = Integer.parseInt(strInterval);
	    }catch (Throwable e) {
		}
	    
	    this.isCheckMinMaxSumma = pref.getBoolean("checkMaxMinSumma", true);
	}
	
	private boolean isCheckMinMaxSumma(){
		// A limit of 0 turns checking off, and both limits are 0 until setMinMaxSummOfBank is
		// called, so a bank whose minimum is 0 is never checked.
		return this.isCheckMinMaxSumma && this.minSumma != 0 && this.maxSumma != 0;
	}
	
	private double convertSumma(){
		return Utils.getSumma(etSumma);
	}
	
	private OnFocusChangeListener onSummaFocusChangeListener = 
		new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(v.getId() == R.id.etSumma){
					if(!hasFocus){
						checkSumma();
					}
				}
			}
	};
	
	private OnClickListener onMinClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Example: text 120, interval 50, limits 100..1000: 120 - 50 = 70 is raised to 100 and
			// written back to the field.
			setSumma(getSummaOfInterval(convertSumma() - interval));
		}
	};
	
	private OnClickListener onMaxClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			setSumma(getSummaOfInterval(convertSumma() + interval));
		}
	};
	
	private void checkSumma(){
		if(isCheckMinMaxSumma()){
			double summa = convertSumma(); 
			String err = "";
			Resources myResources = context.getResources();
			
			// Only a warning: the entered text is not corrected here.
			if(summa < this.minSumma){
				err = String.format(
							myResources.getString(R.string.min_summa),
							this.minSumma
					  );
			}else if(summa > this.maxSumma){
				err = String.format(
							myResources.getString(R.string.max_summa), 
							this.maxSumma
					  );
			}
			
			if(err.length() > 0){
				Toast.makeText(context, err, Toast.LENGTH_SHORT).show();
			}
		}
	}
	private double getSummaOfInterval(double summa){
		
		if(isCheckMinMaxSumma()){
			if(summa < this.minSumma){
				summa = this.minSumma;
			}else if(summa > this.maxSumma){
				summa = this.maxSumma;
			}
		}
		
		// The floor at zero applies even with checking off: 30 - 50 = -20 returns 0.
		return summa < 0 ? 0 : summa;
	}
	
	public void setMinMaxSummOfBank(int minSumma, int maxSumma){
		this.minSumma = minSumma;
		this.maxSumma = maxSumma;
	}
	
	public double getSumma(){
		// Clamps the value read from the field but leaves the field's text as typed.
		return getSummaOfInterval(convertSumma());
	}
	
	public void setSumma(double summa){
        Utils.setSumma(etSumma, summa);
	}
}
