/*
 * Static helpers used across the app. They read the package info, assets, raw resources and plain
 * files, write resources and text out to files, and strip control characters. They also convert
 * amounts to and from EditText text with '.' as the decimal separator, ask every MbWidget instance
 * to refresh, and read the last known device location. The helpers hold no shared state.
 */
package org.mitarex.avesha.mobilebank;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;

public class Utils  {
	
	// ---------------------------------------------------------------------
	// - Получение результирующего пакета с информацией
	// ---------------------------------------------------------------------
	public static PackageInfo getPackageInfo(Context ctx) throws PackageManager.NameNotFoundException {
		// Flags 0 requests only the basic package fields; if the package is not found,
		// NameNotFoundException reaches the caller.
		PackageManager pm = ctx.getPackageManager();
		String packageName = ctx.getPackageName();
		int flags = 0;
		return pm.getPackageInfo(packageName, flags);
	}

	// ---------------------------------------------------------------------
	// - Получение данных из ресурсов asset'ов
	// ---------------------------------------------------------------------
	public static String getAssetsData(Context ctx, String fName) {
        try {
        	InputStream is = ctx.getAssets().open(fName);

            // The buffer size comes from available(), and the buffer is filled by a single read
            // call. The bytes are decoded with the platform default charset, and an IOException is
            // rethrown unchecked.
            int size = is.available();

            // Read the entire asset into a local byte buffer.
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            // Convert the buffer into a string.
            String text = new String(buffer);

            return text;

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
	}

	// ---------------------------------------------------------------------
	// - Получение данных из ресурсов res/raw
	// ---------------------------------------------------------------------
	public static boolean extractRawResourceToFile(Context ctx,int idRes,String fName){
		
	    // Copies the raw resource to fName, replacing any existing file. Returns true after the
	    // write completes, and false after printing the stack trace on any IOException.
	    boolean rez = false;
		try {
	            InputStream fIn = ctx.getResources().openRawResource(idRes);
	            int size = fIn.available();
	            byte[] buffer = new byte[size];
	            fIn.read(buffer);
	            fIn.close();
	            File rtNew = new File(fName);
	            if (rtNew.exists()) rtNew.delete();
	            FileOutputStream rtFOS = new FileOutputStream(rtNew);
	            rtFOS.write(buffer);
	            rtFOS.flush();
	            rtFOS.close();
	            rez = true;
	        } catch (IOException e) {
	            e.printStackTrace();
	            rez = false;
	        }

		return rez;
	}
	
	// ---------------------------------------------------------------------
	// - Получение данных из ресурсов res/drawable
	// ---------------------------------------------------------------------
	public static boolean extractDrawableResourceToFile(Context ctx,int idRes,String fName){
		
	    Bitmap bitmap;
	    boolean rez = false;
		try {
	            // Decodes the drawable to a bitmap and re-encodes it as PNG at quality 100, so the
	            // file holds PNG data whatever format the resource had. The result is compress's
	            // own success flag.
	            bitmap = BitmapFactory.decodeResource(ctx.getResources(), idRes);
	            File rtNew = new File(fName);
	            if (rtNew.exists()) rtNew.delete();
	            FileOutputStream rtFOS = new FileOutputStream(rtNew);
	            rez = bitmap.compress(Bitmap.CompressFormat.PNG,100, rtFOS);
	            rtFOS.flush();
	            rtFOS.close();
	        } catch (FileNotFoundException e) {
	            e.printStackTrace();
	            rez = false;
	        } catch (IOException e) {
				e.printStackTrace();
				rez = false;
			}

		return rez;
	}
	
	// ---------------------------------------------------------------------
	// - Загрузка изображения из файла
	// ---------------------------------------------------------------------	
	public static Drawable loadDrawableFromFile(Context ctx,String fName) throws IOException {

		Drawable drv = null;
		
		File fNew = new File(fName);
		
		// Returns null when the file does not exist or cannot be opened. The stream is closed in
		// finally, and an IOException from close reaches the caller.
		if (fNew.exists()){
			FileInputStream input = null;
	    	try {
	            input = new FileInputStream(fName);
	            drv = Drawable.createFromStream(input, "src");    	
			} catch (FileNotFoundException e) {
				e.printStackTrace();			
			} finally {
				if (input != null)
				    input.close();
	
	    	}
		}

		return drv;
	}	

	// ---------------------------------------------------------------------
	// - Получение данных из произвольного файла
	// ---------------------------------------------------------------------
	public static String getFileData( Context ctx, String fName) {
        try {
        	InputStream is = new FileInputStream (fName);

            // Works like getAssetsData but reads from a filesystem path; a missing file becomes a
            // RuntimeException rather than a null result.
            int size = is.available();

            // Read the entire file into a local byte buffer.
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            // Convert the buffer into a string.
            String text = new String(buffer);

            return text;

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
	}

	
	// ---------------------------------------------------------------------
	// - Запись данных в файл режиме UTF-8
	// ---------------------------------------------------------------------
	public static final boolean saveTextToFile(String text, String fName) {
		
		// The bom bytes are written before the text, and the text itself is encoded with
		// getBytes(), that is, the platform default charset.
		byte[] bom = {(byte) 0xEF,(byte) 0xBB, (byte) 0xBF};
		
	    boolean rez = false;
		try {
			File f = new File(fName);
			// Creates any missing parent directories. For a bare file name getParentFile() returns
			// null; the exception that follows is caught, so the method returns false.
			f.getParentFile().mkdirs();
			if (f.exists()) f.delete();
	        FileOutputStream fos = new FileOutputStream (f);
			fos.write(bom);
			fos.write(text.toString().getBytes());
			fos.flush();
			fos.close();
			rez = true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return rez;
	}
	
	// ---------------------------------------------------------------------
	// - Удаление всех спецсимволов из строки
	// ---------------------------------------------------------------------
	public final static String deleteSpecSymbol(String info){
		// Removes every newline, tab and carriage return; all other characters, including spaces,
		// are kept.
		String rez = (info.replaceAll("\n", "")).replaceAll("\t", "");
		rez = rez.replaceAll("\r", "");
		return rez;
	}

	// ---------------------------------------------------------------------
	// - Преобразование суммы к виду ##.##
	// ---------------------------------------------------------------------
	public static void setSumma(EditText et, double summa){
		    // Grouping is turned off so that no grouping separator appears; for example 1234.5 is
		    // shown as 1234.5.
		    DecimalFormat nf = getDecimalFormat();
		    nf.setGroupingUsed(false);

		    et.setText(nf.format(summa));
	}

	/**
	 * Parses with the same '.' separator. Text that cannot be parsed, such as an empty field,
	 * yields 0.0 after the stack trace is printed, so the result looks the same as a real zero.
	 */
	public static double getSumma(EditText et){

		DecimalFormat nf = getDecimalFormat();

		double out = 0.0;
	    try {
			out = nf.parse(et.getText().toString()).doubleValue();
		} catch (ParseException e) {
			e.printStackTrace();
		}

	    return out;
	}

	/**
	 * Starts from the default-locale number format and replaces only the decimal separator with
	 * '.', keeping the locale's other symbols.
	 */
	private static DecimalFormat getDecimalFormat() {

		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
	    dfs.setDecimalSeparator('.');

		DecimalFormat  nf = (DecimalFormat) DecimalFormat.getInstance();
	    nf.setDecimalFormatSymbols(dfs);
		return nf;
	}

	// ---------------------------------------------------------------------
	// - Броад каст на обновление виджетов
	// ---------------------------------------------------------------------
	public static void broadcastOnUpdateWidget(Context ctx) {
		
		// Collects the ids of every placed MbWidget, so the broadcast asks each of them to update.
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
		ComponentName thisWidget = new ComponentName(ctx, MbWidget.class);
		int[] iIds = appWidgetManager.getAppWidgetIds(thisWidget);

		Intent widgetUpdate = new Intent();
		widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, iIds);

		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes its
		// extras with the current id list. Sending it with widgetUpdate as the fill-in delivers
		// the update broadcast.
		PendingIntent p = PendingIntent.getBroadcast(ctx.getApplicationContext(), 0, widgetUpdate, PendingIntent.FLAG_UPDATE_CURRENT);

		try {
			p.send(ctx, 0, widgetUpdate);
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}
	
	// ---------------------------------------------------------------------
	// - Получение текущего местоположения
	// ---------------------------------------------------------------------
	public static class PositionManager {
		
		public static Location getLocation(Context ctx) {
			// Network is the default provider, and GPS replaces it whenever GPS is enabled. Only
			// the last known fix is returned and no new fix is requested, so the result can be
			// stale or null.
			String provider = LocationManager.NETWORK_PROVIDER;
			LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);

			Location location = null;
			if (lm != null) {
				if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					provider = LocationManager.GPS_PROVIDER;
				}
				location = lm.getLastKnownLocation(provider);
			}

			return location;
		}
		
		public static void getCurrentLocation(Context ctx, Bank.ParsingSmsResult result) {

			Location location = getLocation(ctx);
			
			// When no location is available, lat, lng and accuracy in result keep their previous
			// values.
			if (location != null) {
			    result.lat = location.getLatitude();
			    result.lng = location.getLongitude();
			    result.accuracy = location.getAccuracy();
			}
		}
	}

}
