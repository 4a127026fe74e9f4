/*
 * Shows two modal prompts built with AlertDialog. One asks which block type applies to a card and
 * reports it as an int code, and the other asks for a free-text value prefilled with a default.
 * Each prompt stores its caller's callback in a static field before showing, and the button
 * handlers read that field when the user confirms, so a newer prompt replaces the callback of any
 * dialog of the same kind still open. Cancel, the back key or a touch outside closes either dialog
 * without calling back.
 */
package org.mitarex.avesha.mobilebank;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

public class AlertDialogBlockCard
{
	/**
	 * Read only by AlertDialogBlockCardListener on the positive button; when it is null the choice
	 * is dropped with no callback.
	 */
	static SelectTypeBlockCardListener selectTypeBlockCardListener;
	static SelectValueListener selectValueListener;
	
	public interface SelectTypeBlockCardListener
	{
		void select(int type_block);
	}
	public interface SelectValueListener
	{
		void select(String value);
	}

	
	/**
	 * The card_oper_bloc layout must contain tvPromtMess and the rgIdCardBlock group with its
	 * radio buttons, because the listener looks the group up in its constructor.
	 */
	public static void prompt(int idResTitle, int idResMessage, Context ctx, 
			SelectTypeBlockCardListener BlockCardListener)
	{
		selectTypeBlockCardListener = BlockCardListener;
		
		View view = LayoutInflater.from(ctx)
				.inflate(R.layout.card_oper_bloc, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(idResTitle);
		builder.setView(view);

		TextView tvPromtMess = (TextView) view.findViewById(R.id.tvPromtMess);
		tvPromtMess.setText(idResMessage);

		// One listener instance serves both buttons and keeps the radio group it found in this
		// inflated view.
		AlertDialogBlockCardListener pl = new AlertDialogBlockCardListener(view);

		builder.setPositiveButton(R.string.btnOk, pl);
		builder.setNegativeButton(R.string.btnCancel, pl);

		AlertDialog ad = builder.create();
		ad.setCanceledOnTouchOutside(true);
		ad.show();
	}
	
	public static void promptValue(int idResTitle, String promtMsg, String defValue, Context ctx,
			SelectValueListener ValueListener)
	{
		selectValueListener = ValueListener;
		//show dialog input value
		View view = LayoutInflater.from(ctx).inflate(R.layout.input_value_dlg, null);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(idResTitle);
		builder.setView(view);
		
		TextView tvPromtMess = (TextView) view.findViewById(R.id.tvPromtMess);
		tvPromtMess.setText(promtMsg);
		// Final so the anonymous OK handler can read what the user typed at the moment of the
		// click.
		final EditText etInputValue = (EditText) view.findViewById(R.id.etInputValue);
		etInputValue.setText(defValue);
		
		builder.setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				selectValueListener.select(etInputValue.getText().toString());
			}
		});
		
		builder.setNegativeButton(R.string.btnCancel, null);
		
		AlertDialog ad = builder.create();
		ad.setCanceledOnTouchOutside(true);
		ad.show();
	}
	
	
	private static class AlertDialogBlockCardListener implements DialogInterface.OnClickListener
	{
		private View DialogView = null;
		private int type_blok = 0;
		private RadioGroup rgIdCardBlock;

		public AlertDialogBlockCardListener(View v)
		{
			DialogView = v;
			rgIdCardBlock = (RadioGroup) DialogView.findViewById(R.id.rgIdCardBlock);
			// Preselects rbtnUterena, so pressing OK without touching the group reports type 0.
			rgIdCardBlock.check(R.id.rbtnUterena);
		}

		@Override
		public void onClick(DialogInterface v, int buttonId)
		{
			// BUTTON1 is the older name of the positive button constant, so only OK reaches the
			// callback.
			if (buttonId == DialogInterface.BUTTON1)
			{
				//positive Button
				type_blok = getIdBlock();
				if(selectTypeBlockCardListener != null)
				{
					//call select listener
					selectTypeBlockCardListener.select(type_blok);
				}
			}
			else
			{
				//negative Button or back key
				type_blok = -1;
			}

		}

		/**
		 * Maps the checked button to a code: rbtnUkradena gives 1, rbtnVBankomate 2, rbtnDrugoe 3,
		 * and rbtnUterena or no selection falls through to 0.
		 */
		private int getIdBlock()
		{
			int type = 0;
			
			int id = rgIdCardBlock.getCheckedRadioButtonId();
			if(id == R.id.rbtnUkradena)
			{
				type = 1;
			}
			else if(id ==R.id.rbtnVBankomate)
			{
				type = 2;
			}
			else if(id ==R.id.rbtnDrugoe)
			{
				type = 3;
				
			}
			return type;
		}
		
	}
}
