/*
 * Saves crash stack traces to files and later offers them for reporting. attach installs an
 * instance as the process-wide default handler and wraps the handler that was installed before it.
 * Each uncaught throwable is written to a timestamped ".stacktrace" file in
 * Constants.PATH_TO_CARD, then passed on to the wrapped handler. promtSendTraceToDeveloper lists
 * those files in a dialog; Send zips them, deletes the originals and hands the archive to an email
 * activity, while the other button only deletes them. Old ".zip" archives in that folder are
 * removed each time the prompt is built.
 */
package org.mitarex.avesha.mobilebank;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.mitarex.avesha.mobilebank.MobileBank.Constants;

public class CustomExceptionHandler implements java.lang.Thread.UncaughtExceptionHandler {
    
	/**
	 * The default handler that was in place when attach ran; every crash is passed on to it after
	 * the trace is saved, so the platform's normal crash handling still takes place.
	 */
	private Thread.UncaughtExceptionHandler defaultUEH;
	
	public static void attach() {
		Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
		java.lang.Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(currentHandler));
		  
	}

    public CustomExceptionHandler(Thread.UncaughtExceptionHandler pUEH) {
        this.defaultUEH = pUEH;
    }
    
    public void uncaughtException(Thread t, Throwable e) {
    	// The pattern stops at seconds, so two crashes in the same second get the same file name,
    	// and FileWriter replaces the earlier file.
    	SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HHmmss");
    	String timestamp = formatter.format(new Date(System.currentTimeMillis()));

        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        // The whole trace, including any "Caused by" chain, is rendered into memory before any
        // file I/O is done.
        e.printStackTrace(printWriter);
        String stacktrace = result.toString();
        printWriter.close();
        String filename = timestamp + ".stacktrace";

        // The file is written before delegating because the wrapped handler may end the process.
        writeToFile(stacktrace, filename);

        defaultUEH.uncaughtException(t, e);    
    }

    /**
     * Creates the folder if it is missing, then writes the text in one go; any failure is printed
     * and swallowed so the crash path still reaches the wrapped handler.
     */
    private void writeToFile(String stacktrace, String filename) {
        File sddir = new File(Constants.PATH_TO_CARD);
        if (!sddir.exists()) {
        	try {
        		sddir.mkdirs();
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        }
        try {
            BufferedWriter bos = new BufferedWriter(
            							new FileWriter(
            									Constants.PATH_TO_CARD + "/" +  filename));
            bos.write(stacktrace);
            bos.flush();
            bos.close(); 
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Integer division truncates the value, so 1536 bytes gives 1536/1024 = 1 with the kilobyte
     * suffix. Sizes under 1024 show the raw byte count; every branch formats with the shared
     * Constants.format_money.
     */
    private static String fileSizeToString(long fSize) {
    	String result = "";
    	DecimalFormat df = Constants.format_money;
    	
    	if (fSize < 1024)
    		result = df.format(fSize) + " байт";
    	else if (fSize < 1024*1024)
    		result = df.format(fSize / 1024) + " КБ";
    	else
    		result = df.format(fSize / (1024*1024)) + " МБ";
    	return result;
    }
    
    /**
     * Shows nothing when there are no ".stacktrace" files or the folder cannot be listed. The
     * files array is read once, and both buttons act on exactly that snapshot.
     */
    public static void promtSendTraceToDeveloper(final Context  ctx) {
    	File dir = new File (Constants.PATH_TO_CARD);
    	
        FilenameFilter filterZip = new FilenameFilter() {
	        public boolean accept(File dir, String name) {
	            return name.endsWith(".zip");
	        }
	    };
        // listFiles returns null when the folder is missing; DeleteFiles accepts null.
        File[] filesZip = dir.listFiles(filterZip);
        DeleteFiles(filesZip);

        FilenameFilter filter = new FilenameFilter() {
	        public boolean accept(File dir, String name) {
	            return name.endsWith(".stacktrace");
	        }
	    };
        final File[] files = dir.listFiles(filter);
        
        // Builds one line per trace in the form "name (size)" for the dialog.
        StringBuilder sb = new StringBuilder();
        if (files != null) {
	        for (File f : files) {
	        	sb.append(f.getName());
	        	long fsize = f.length();
	        	sb.append(" (").append(fileSizeToString(fsize)).append(")");
	        	sb.append("\n");
	        }
        }
        final String traceFiles = sb.toString();
        
    	
        // An empty string means no trace files were found, so no dialog is shown.
        if (traceFiles.length() > 0) {
	        final Resources res = ctx.getResources();
	        
	        
	    	LayoutInflater li = LayoutInflater.from(ctx);
			View view = li.inflate(R.layout.send_trace_to_defeloper, null);
        	
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setView(view);
            
            builder.setTitle(res.getString(R.string.td_DlgTitile));
            
        	TextView tvTracePath = (TextView) view.findViewById(R.id.tvTracePath);
        	tvTracePath.setText(Constants.PATH_TO_CARD);

        	TextView tvTraceFiles = (TextView) view.findViewById(R.id.tvTraceFiles);
        	tvTraceFiles.setText(traceFiles);

            builder.setPositiveButton(res.getString(R.string.td_btnSend), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichBut) {
                	
                    // The traces are deleted only after an archive path comes back. If zipping
                    // fails, they stay on disk for the next prompt.
                    String zipFile = createZipArchive(files);
	            	if (zipFile != null) {
	            		DeleteFiles(files);
	            		
	            		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	            		String[] extra = new String[]{ res.getString(R.string.ab_developer_email) };
	            		
	            		// If the package info lookup fails, the version stays empty and the mail
	            		// body is still built.
	            		String currVersionName = "";
	            		try {
	            			PackageInfo pInfo = Utils.getPackageInfo(ctx);
	            			currVersionName = pInfo.versionName;
	            		} catch (PackageManager.NameNotFoundException e) {
	            			e.printStackTrace();
	            		} 
	            		String msgBody = ctx.getString(R.string.td_mailBody, currVersionName);
	            		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, extra);
	            		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, res.getString(R.string.td_mailSubject));
	            		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, msgBody);
	            		// The attachment is a file URI built from the archive's absolute path.
	            		Uri uri = Uri.parse("file://" + zipFile);
	            		emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
	            		emailIntent.setType("application/zip");
	            		// If no activity can take the send intent, a toast reports the failure;
	            		// the zip stays until the next prompt deletes stale archives.
	            		try {
	            			ctx.startActivity(emailIntent);
	            		} catch (Throwable t) {
	            			Toast.makeText(ctx, R.string.td_errorSendTrace, Toast.LENGTH_LONG).show();
	            		}
	            	} 
	                dialog.cancel();
                }
            });
        	
            // Discards the same snapshot of trace files without sending them.
            builder.setNegativeButton(res.getString(R.string.td_btnDelTraceFile), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichBut) {
                	DeleteFiles(files);
                    dialog.cancel();
                }
            });
            
        	AlertDialog ad = builder.create();
        	ad.setCanceledOnTouchOutside(true);

        	ad.show();
        }
    }

    /**
     * Each entry is named by the source file's absolute path. The archive path is set only once at
     * least one entry has been written, so an empty array returns null.
     */
    protected static String createZipArchive(File[] files) {
        String pathToZipFile = null;
    	SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HHmmss");
        // A single 1 KB copy buffer is reused for every entry.
        byte[] buf = new byte[1024];
        try {
        	String timestamp = formatter.format(new Date(System.currentTimeMillis()));
        	String outFilename = Constants.PATH_TO_CARD + "/" + timestamp + ".zip";
        	ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outFilename));
 
        	for (File f : files) {
            	String pathToFile = f.getAbsolutePath();
                FileInputStream in = new FileInputStream(pathToFile);
                out.putNextEntry(new ZipEntry(pathToFile));
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                out.closeEntry();
                in.close();
                pathToZipFile = outFilename;
        	}
        	out.close();
        } catch (IOException e) {
        	pathToZipFile = null;
        }
        return pathToZipFile;
    }

    
    /**
     * Accepts null because listFiles can return it; the result of each delete is ignored.
     */
    private static void DeleteFiles(File[] files) {
    	if (files != null) {
	    	for (File f : files)  
	    		f.delete();
    	}
    } 
}
