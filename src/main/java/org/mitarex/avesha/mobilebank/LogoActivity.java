/*
 * Acts as a password gate: the stored password is read once from the default shared preferences,
 * and pressing Enter in the password field compares it with the typed text. A match sets RESULT_OK
 * and finishes the activity so the caller can continue; a mismatch vibrates the device and plays
 * the error animation on the field, leaving the user on this screen.
 */
package org.mitarex.avesha.mobilebank;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;

public class LogoActivity extends Activity {

	Animation errPass;
	
	private EditText etPassword;
	private String password;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.logo);
	    
	    //Читать пароль пользователя
	    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
	    // Read only in onCreate, so a password changed elsewhere is not seen until the activity is
	    // created again.
	    password = sharedPref.getString("password", "");
	    
	    etPassword = (EditText)findViewById(R.id.etPassword);
	    etPassword.setOnKeyListener(OnKeyPasswordListener);
	    
	    //загрузка анимации
	    errPass = AnimationUtils.loadAnimation(this, R.anim.err_pass);
	}
	
	private View.OnKeyListener OnKeyPasswordListener = new View.OnKeyListener() {
        public boolean onKey(View v, int keyCode, KeyEvent event) {
			    // Enter button: check the password
				boolean ret = false;
		        // Returning true only for Enter consumes that key; every other key returns false
		        // and reaches the EditText's normal input handling.
		        if (keyCode == KeyEvent.KEYCODE_ENTER) {
		        	ret = true;
		        	checkPassword();
		        }
		        return ret;
        }
	};
	
	private void checkPassword() {
		// Both sides are lowercased before comparing, so typing "Secret" matches a stored
		// "secret".
		String inputPass = etPassword.getText().toString().toLowerCase();
		if(inputPass.equals(password.toLowerCase())) {
			result(RESULT_OK);
		} else {
	        //виброзвонок
			vibrate();
			//анимация
			etPassword.startAnimation(errPass);
		}		
	}
	
	private void vibrate() {
		Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
		vibrator.vibrate(200);
	}
	
	private void result(int resultCode) {
		setResult(resultCode);
		finish();
	}

}
