package com.ralvodor.lib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.facebook.LoggingBehavior;
import com.ralvodor.lib.RalvodorApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;

/**
 * Wrapper for logging so we can use this interface to set a tag, and other logging functions
 *
 */
public class Log 
{
	/**
	 * Output is on only in debug builds unless checkForBackDoor turns it on. The main app must
	 * exist when this class loads.
	 */
	private static boolean sShowLogOutput = RalvodorApplication.getMainApp().debug();
	
	private static final String TAG = "Ralvodor";
	
	public static String getTag()
	{
		return TAG;
	}
	
	public static void error(String aTag, String aMsg)
	{
		if (sShowLogOutput)
		{
			// Every message uses the single tag "Ralvodor" with the caller's tag as a prefix. The
			// logcat filter below depends on that tag.
			android.util.Log.e(TAG, aTag + ": " +  aMsg);
		}
	}
	
	public static void error(String aTag, String aMsg, Object... userArgs)
	{
		if (sShowLogOutput)
		{
			// String.format runs only when output is enabled, so disabled logging skips the
			// formatting cost.
			android.util.Log.e(TAG, aTag + ": " +  String.format(aMsg, userArgs));
		}
	}
	
	public static void warning(String aTag, String aMsg)
	{
		if (sShowLogOutput)
		{
			android.util.Log.w(TAG, aTag + ": " + aMsg);
		}	
	}
	
	public static void warning(String aTag, String aMsg, Object... userArgs)
	{
		if (sShowLogOutput)
		{
			android.util.Log.w(TAG, aTag + ": " + String.format(aMsg, userArgs));
		}
	}
	
	public static void info(String aTag, String aMsg)
	{
		if (sShowLogOutput)
		{
			android.util.Log.i(TAG, aTag + ": " + aMsg);
		}
	}
	
	public static void info(String aTag, String aMsg, Object... userArgs)
	{
		if (sShowLogOutput)
		{
			android.util.Log.i(TAG, aTag + ": " + String.format(aMsg, userArgs));
		}
	}
	
	public static void debug(String aTag, String aMsg)
	{
		if (sShowLogOutput)
		{
			android.util.Log.d(TAG, aTag + ": " + aMsg);
		}
	}
	
	public static void debug(String aTag, String aMsg, Object... userArgs)
	{
		if (sShowLogOutput)
		{
			android.util.Log.d(TAG, aTag + ": " + String.format(aMsg, userArgs));
		}
	}
	
	public static void verbose(String aTag, String aMsg)
	{
		if (sShowLogOutput)
		{
			android.util.Log.v(TAG, aTag + ": " + aMsg);
		}
	}

	public static void verbose(String aTag, String aMsg, Object... userArgs)
	{
		if (sShowLogOutput)
		{
			android.util.Log.v(TAG, aTag + ": " + String.format(aMsg, userArgs));
		}
	}

	/**
	 * Log an Exception
	 * @param aTag logging tag
	 * @param ex exception to log
	 */
	public static void handleException(String aTag, Exception ex)
	{
		handleThrowable(aTag, ex);
	}
	
	/**
	 * Log anything thrown
	 */
	public static void handleThrowable(String aTag, Throwable ex) {
		if (sShowLogOutput) {
			Log.warning(aTag, "Caught %s - Msg: %s, Cause: %s", ex.getClass().getSimpleName(), ex.getMessage(),
						ex.getCause() == null ? null : ex.getCause().toString());

			// The stack trace is printed only in debug builds, even after logging was turned on at
			// runtime.
			if (RalvodorApplication.getMainApp().debug())
				Log.warning(aTag, "DEBUG stack: %s", android.util.Log.getStackTraceString(ex));
		}
	}
	
	public static boolean canShowLogOutput()
	{
		return sShowLogOutput;
	}
	
	/**
	 * Use this secret door to turn on logging if a specific code is given
	 * @param query a code that indicates the logs should be public facing
	 */
	public static void checkForBackDoor(String query)
	{
		// Only this exact query enables output. It also turns on the Facebook SDK's request, cache
		// and raw-response logging. Nothing in this class sets sShowLogOutput back to false.
		if ("PRINGLES".equals(query)) {
			sShowLogOutput = true;
			com.facebook.Settings.addLoggingBehavior(LoggingBehavior.REQUESTS);
			com.facebook.Settings.addLoggingBehavior(LoggingBehavior.CACHE);
			com.facebook.Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_RAW_RESPONSES);
			debug(TAG, "Logging enabled");
		}
	}
	
	/**
	 * Debugging function to help debug strange total failures of the JSONObject constructor.  Dumps response string
	 * to a temp file so we can attach the files to a bug fix.  This should only be happening during development.
	 * @param e exception thrown while parsing the response
	 * @param responseStr the string we were trying to use
	 */
	public static void handleJSONException(String tag, Exception e, String responseStr) {
		// Release builds return silently here and the caller continues.
		if (RalvodorApplication.getMainApp().debug()) {
			error(tag, "********************** THESE ARE THE DROIDS YOU ARE LOOKING FOR ZYXWVUT **************************");
			StringUtil.writeStringToTempFile(responseStr, "response_", ".json");
			error(tag, "Response string len: %d", responseStr.length());
			error(tag, "%s", android.util.Log.getStackTraceString(e));
			error(tag, "%s", "..." + responseStr.substring((responseStr.length() - 100)));
			error(tag, "**************************************************************************************************");
			// Thrown on purpose so a parse failure stops a debug build instead of being handled.
			throw new RuntimeException("These are the droids you are looking for ZYXWVUT");
		}
	}
	
	private static final String LOGCAT_FILENAME = "logcat.txt";
	
	/**
	 * Create the log file for troubleshooting practices and offer to send it by email.  Nothing is sent if
	 * the storage is not available.
	 * @param activity Allow us to create the share intent
	 */
	public static boolean emailLogFile(Activity activity) {
		boolean sent = false;
		// send along support info
    	Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("text/plain");
        String[] emailAddr = new String[] { "support@workouts.example"};
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emailAddr);
        String subject = String.format("Workout Trainer log file | %s | %s",
        							Build.MODEL, DateUtil.formatFullDateTime(new Date()));
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        
        ArrayList<Uri> attachments = new ArrayList<Uri>();
        
        String logcatPath = createLogcatFile(activity);
        if (logcatPath != null) {
        	attachments.add(Uri.parse("file://" + logcatPath));
        	emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
        	activity.startActivity(Intent.createChooser(emailIntent, "Send email..."));
        	sent = true;
        }
        
        return sent;
	}
	
	/**
	 * Creates a file so we can parse the logcat history.  Returns the file path on external storage.
	 * @param c the calling context
	 * @return the file path of the created file, or null if it could not be created
	 */
	private static String createLogcatFile(Context c) {
		try {
			if (FileUtil.externalStorageIsNotAvailable()) {
				warning(TAG, "External storage is not available!");
				return null;
			} else {
				// The path is the plain concatenation of storage root, getMainDir() and the file
				// name. getMainDir() must therefore start and end with a separator.
				StringBuilder b = new StringBuilder(Environment.getExternalStorageDirectory().toString());
				b.append(RalvodorApplication.getMainApp().getMainDir());
				b.append(Log.LOGCAT_FILENAME);
				String path = b.toString();
				
				File logcatFile = new File(path);
				FileUtil.safeMkdirs(logcatFile.getParentFile());
				// Overwrites any earlier log file at the same path.
				FileOutputStream fos = new FileOutputStream(logcatFile);
				try {
					String log = logcat();
					if (log == null) {
						return null;
					}
					fos.write(log.getBytes("UTF-8"));
					return path;
				} finally {
					fos.close();
				}
			}
		} catch (IOException ioe) {
			warning(TAG, "Could not create file: %s", Log.LOGCAT_FILENAME);
			return null;
		}
	}

	/**
	 * Return the logcat output as a string for the app's log entries only
	 * 
	 * @return logcat output
	 */
	private static String logcat() {
		BufferedReader bufferedReader = null;
		try {
			// logcat -d -v time  *:S Ralvodor:V
			Process process = Runtime.getRuntime().exec(new String[] { "system/bin/logcat", "-d", "-v", "time",
					"*:S", Log.getTag() + ":V" });

			bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"), 1024);
			StringBuilder logBuilder = new StringBuilder();

			String line;
			while ((line = bufferedReader.readLine()) != null) {
				logBuilder.append(line);
				logBuilder.append(System.getProperty("line.separator"));
			}

			return logBuilder.toString();
		} catch (IOException ioe) {
			Log.warning(TAG, "Logcat command execution failed");
			return null;
		} finally {
			FileUtil.close(bufferedReader);
		}
	}
}
