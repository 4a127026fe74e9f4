/*
 * Writes a database cursor as semicolon-separated text and saves it through Utils.saveTextToFile,
 * returning that call's result. The output is a header row of column names, then one
 * CRLF-terminated line per row. A column named "Дата" is read as epoch milliseconds and formatted
 * as a date and time; in columns "Сумма" or "Остаток", dots become commas. The cursor is read from
 * its first row and closed afterwards.
 */
package org.mitarex.avesha.mobilebank;

import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ExportCSV {
	private static final String DELEMETER = ";";
	private static final String NEW_LINE = "\r\n"; 
	private static final SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm");

	public static boolean exportCursorToFile(Cursor c, String fName) {
		StringBuilder sb = new StringBuilder();
		int countCol = c.getColumnCount();
		for (int i=0; i < countCol; i++) {
			String value = formatString(c.getColumnName(i));
			sb.append(value);
			if (i < countCol-1)
				sb.append(DELEMETER);
		}
		sb.append(NEW_LINE);
		// Rewinds to the first row whatever the cursor's current position; an empty cursor
		// produces the header line alone.
		c.moveToFirst();
		while (!c.isAfterLast()) {
			for (int i=0; i < countCol; i++) {
				String value;
				String colName = formatString(c.getColumnName(i));
				int idx = c.getColumnIndex(colName);
				if (colName.equalsIgnoreCase("Дата")) {
					long milisec = c.getLong(idx);
					value =  df.format(new Date(milisec));
				} else if (colName.equalsIgnoreCase("Сумма") || colName.equalsIgnoreCase("Остаток")) {
					// For example "1234.50" becomes "1234,50", and formatString then quotes it
					// because it now contains a comma: "1234,50" wrapped in double quotes.
					value = formatString(c.getString(idx).replaceAll("\\.", ","));
				} else
					value = formatString(c.getString(idx));
				sb.append(value);
				if (i < countCol-1)
					sb.append(DELEMETER);
			}
			sb.append(NEW_LINE);
			c.moveToNext();
		}
		c.close();
		return Utils.saveTextToFile(sb.toString(), fName);
	}
	 
	/**
	 * Null becomes an empty field. Inner quotes are doubled, then the value is wrapped in quotes
	 * if it contains a comma, semicolon, quote or newline, so a"b becomes "a""b" in quotes.
	 */
	private static String formatString(String value) {
		String s;
		if (value == null)
			s = "";
		else {
			if (value.contains("\"")) {
				value = value.replaceAll("\"", "\"\"");
			}
			if (value.contains(",") || value.contains(DELEMETER) || value.contains("\"") || value.contains("\n")) {
				s = "\"" + value + "\"";
			} else
				s = value;
		}
		return s;
	}
}
