/*
 * Holds the process-wide shared objects: the bank catalogue, the opened database adapter, the
 * sound manager and the SMS sender. Each is created on first need through its getter, or at
 * startup for the sound manager and database, and clearData releases them so a later getter call
 * builds a fresh one. Startup first reads the debugApp preference, defaulting to true, and
 * attaches the crash handler only when it is on.
 */
package org.mitarex.avesha.mobilebank;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ApplicationEx extends Application
{
	private Banks banks = null;
	private MbankDBAdapter db = null;
	private SoundManager soundManager = null;
	private SmsSend smsSend = null;
	
	private boolean useDebug = true;
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		init();
	}
	
	@Override
	public void onLowMemory() 
	{
		super.onLowMemory();
	}
	
	@Override
	public void onTerminate() 
	{
		super.onTerminate();
		clearData();
	}
	
	private void initSoundManager()
	{
		if(soundManager == null)
			soundManager = new SoundManager(this);
	}
	
	private void clearSoundManager()
	{
		if(soundManager != null)
		{
			soundManager.clearData();
			soundManager = null;
		}
	}
	
	private void initOpenDB()
	{
		if(db == null)
		{
			db = new MbankDBAdapter(this);
			// Opened right after creation, so getDBAdapter always hands out an open adapter.
			db.open();
		}
	}
	
	private void clearCloseDb()
	{
		if(db != null)
		{
			db.close();
			db = null;
		}
	}
	
	private void initSmsManager()
	{
		if(smsSend == null)
			smsSend = new SmsSend(this);
	}
	
	private void clearSmsManager()
	{
		if(smsSend != null)
		{
			// The SMS receiver is unregistered before the reference is dropped.
			smsSend.unregisterReceiverSms();
			smsSend = null;
		}
	}
	
	private void init()
	{
		loadIsUseDebug();
		
		if(useDebug)
			CustomExceptionHandler.attach();
		
		//initiolize components
		initSoundManager();
		initOpenDB();
	}
	
	public void clearData()
	{
		//Clear all privat area
		clearCloseDb();
		banks = null;
		clearSoundManager();
		clearSmsManager();
	}
	
	//Getters
	
	public synchronized Banks getBanks()
	{
		// The method is synchronized, so concurrent first calls share one Banks; its constructor
		// parses the whole XML catalogue.
		if(banks == null)
			banks = new Banks(this);
		
		return banks;
	}
	
	public SoundManager getSoundManager()
	{
		initSoundManager();
		return soundManager;
	}
	
	public synchronized MbankDBAdapter getDBAdapter()
	{
		// Synchronized as well, since Banks also fetches the adapter from its background import
		// thread.
		initOpenDB();
		return db;
	}
	public SmsSend getSmsSendManager()
	{
		initSmsManager();
		return smsSend;
	}
	
	public boolean isDebugApp()
	{
		return useDebug;
	}
	
	public void loadIsUseDebug()
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ApplicationEx.this);
		useDebug = pref.getBoolean("debugApp", true);
	}
}
