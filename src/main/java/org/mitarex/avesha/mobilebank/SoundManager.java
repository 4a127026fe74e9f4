package org.mitarex.avesha.mobilebank;

import android.content.Context;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class SoundManager {
	private static final String  DEFAULT = "content://settings";
	
	private MediaPlayer  mediaplayer; 
	private Timer timer;
	private Context context;
	/**
	 * Delay in seconds; playDelayInThread multiplies it by 1000 because Timer.schedule takes
	 * milliseconds.
	 */
	private int DELAY_SECOND = 2;
	
	public SoundManager(Context context){
		this.context = context;
		timer = new Timer();
	}
	
	/**
	 * Releases and drops the player and cancels the timer, so a task still pending plays nothing.
	 */
	public void clearData(){
		if(mediaplayer !=  null){
			mediaplayer.release();
			mediaplayer = null;
		}
		timer.cancel();
	}
	
	public void playTypeOperationSound(Bank.ParsingSmsResult parsingSmsResult){
		
		// Operation types other than income and expense play nothing.
		if(parsingSmsResult.typeOperation == MbankDBAdapter.TABLE_JURNAL.TYPE_OPER_PRIHOD){
			playOfTypeOperation("ringtonePlusMoney", R.raw.money_plus);
		}else if(parsingSmsResult.typeOperation == MbankDBAdapter.TABLE_JURNAL.TYPE_OPER_RASHOD){
			playOfTypeOperation("ringtoneMinusMoney", R.raw.money_minus);
		}
	}
	
	public void stopPlaySound(){
		if(mediaplayer !=  null && mediaplayer.isPlaying()){
	    	mediaplayer.stop();
		}
	}
	
	private void playOfTypeOperation(String preferenceName, int ResSound){
		String PathToRingtone = PreferenceManager.getDefaultSharedPreferences(context).
				getString(preferenceName, "");
		    	
		// An empty string, also the default when the preference is unset, means no sound.
		if(PathToRingtone.length() > 0 ){
			if(PathToRingtone.contains(DEFAULT)){
				// MediaPlayer.create returns an already prepared player, so no prepare call is
				// needed on this path.
				mediaplayer = MediaPlayer.create(context, ResSound);
				playDelayInThread();
				
			}else{
				playExtSoundFile(PathToRingtone);
			}
		}
	}

	private void playExtSoundFile(String PathToRingtone){
		mediaplayer = new MediaPlayer();						
		try{
			mediaplayer.setDataSource(PathToRingtone);
			// prepare blocks until the source is ready; if any step throws, the error is printed
			// and no playback is scheduled.
			mediaplayer.prepare();
			playDelayInThread();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void playDelayInThread(){
		TimerTask task  = new TimerTask() {
			@Override
			public void run() {
				new Thread(new Runnable() {
					public void run() {
						// The field is read when the task runs, so the player assigned most
						// recently is the one started, and one still playing is stopped first.
						stopPlaySound();
						if(mediaplayer != null){
					    	mediaplayer.start();
					    }	
					}
				}).start();
			}
		};
	    
	    timer.schedule(task, DELAY_SECOND * 1000);
		
	}
	
}
