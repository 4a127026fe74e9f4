/*
 * Checks how Bank.ParseSms and splitSms read texts for the first two banks of the Banks registry,
 * without any UI. Covered are number formats, dates without a year, operation types and the split
 * of one SMS into several texts. The beta helper builds the second bank's text form from its
 * parts, so each case varies one field.
 */
package org.mitarex.avesha.mobilebank;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/** How a bank's SMS texts are split and read (Bank, with the registry of raw/banks.xml). */
@RunWith(RobolectricTestRunner.class)
public class ParsingRulesTest {
	/**
	 * JUnit creates a new instance for each test, so every test gets its own Banks.
	 */
	private final Banks banks = new Banks(RuntimeEnvironment.getApplication());
	private final Bank alfa = banks.getBank(0), beta = banks.getBank(1);

	private Bank.ParsingSmsResult beta(String type, String summa, String balans, String date) {
		return beta.ParseSms("Карта *5678: " + type + " " + summa + " RUR, ост. " + balans + " RUR, " + date + ", АЗС");
	}

	@Test
	public void numberForms() {
		// Commas as thousands separators with a dot decimal give 1,250.00 = 1250. The first bank's
		// spaces as thousands separators with a comma decimal give 1 234,56 = 1234.56.
		Bank.ParsingSmsResult r = beta("покупка", "1,250.00", "3,750.50", "12.03 10:15");
		assertEquals(1250.0, r.summa, 0.001);
		assertEquals(3750.5, r.balans, 0.001);
		r = alfa.ParseSms("VISA1234 Покупка 1 234,56 RUR; Магазин; Ост: 12 345,67 RUR");
		assertEquals(1234.56, r.summa, 0.001);
		assertEquals(12345.67, r.balans, 0.001);
		// A number with two dots cannot be read, so the balance keeps NO_VALUE.
		r = alfa.ParseSms("VISA1234 Баланс: 1.2.3 RUR");
		assertEquals("unparsable stays absent", Bank.ParsingSmsResult.NO_VALUE, r.balans, 0.001);
	}

	@Test
	public void dateFormatsAndTheMissingYear() {
		Calendar dt = Calendar.getInstance();
		// The two-digit year 24 is read as 2024.
		dt.setTimeInMillis(alfa.ParseSms("VISA1234 Покупка 5 RUR; Кафе; Ост: 5 RUR; 05.03.24 14:20").dt);
		assertEquals(2024, dt.get(Calendar.YEAR));
		assertEquals(Calendar.MARCH, dt.get(Calendar.MONTH));
		assertEquals(5, dt.get(Calendar.DAY_OF_MONTH));
		assertEquals(20, dt.get(Calendar.MINUTE));
		// A date without a year takes the current year.
		dt.setTimeInMillis(beta("покупка", "5.00", "5.00", "12.03 10:15").dt);
		assertEquals(Calendar.getInstance().get(Calendar.YEAR), dt.get(Calendar.YEAR));
		assertEquals(12, dt.get(Calendar.DAY_OF_MONTH));
		assertEquals(10, dt.get(Calendar.HOUR_OF_DAY));
	}

	@Test
	public void typeByCodeThenBySubstring() {
		// Matching ignores case and gives type 2 with the canonical name. When a text has no known
		// type, the type is -1 and the word keeps its raw form. A text with no recognized pattern
		// returns null.
		Bank.ParsingSmsResult r = beta("ПОКУПКА", "5.00", "5.00", "12.03 10:15");
		assertEquals(2, r.typeOperation);
		assertEquals("Покупка", r.typeOperationName);
		r = beta("возврат зачисление", "5.00", "5.00", "12.03 10:15");
		assertEquals(1, r.typeOperation);
		assertEquals("Зачисление", r.typeOperationName);
		r = beta("перевод", "5.00", "5.00", "12.03 10:15");
		assertEquals(-1, r.typeOperation);
		assertEquals("перевод", r.typeOperationName);
		assertNull(alfa.ParseSms("Добро пожаловать"));
	}

	@Test
	public void splittingAndCurrencyCodes() {
		// The second bank splits on " | " after its prefix. The first bank splits on newlines.
		assertArrayEquals(new String[] {"Карта *1: a", "Карта *2: b"}, beta.splitSms("Бета Банк: Карта *1: a | Карта *2: b"));
		assertArrayEquals(new String[] {"Один текст"}, beta.splitSms("Один текст"));
		assertArrayEquals(new String[] {"VISA1 a", "VISA1 b"}, alfa.splitSms("VISA1 a\nVISA1 b"));

		ApplicationEx app = (ApplicationEx) RuntimeEnvironment.getApplication();
		Card card = new Card();
		card.setCardType("VISA");
		card.setCardNumber("1234");
		card.setValut("RUR");
		app.getDBAdapter().tableCards.insertItem(card);
		// One SMS carries two texts. The first exported row is the USD one, and in the second the
		// template's руб is stored as RUR.
		banks.ParseIncommingSms(0, "VISA1234 Покупка 5 руб; Кафе\nVISA1234 Покупка 7 USD; Кафе", "900");
		android.database.Cursor c = app.getDBAdapter().tableJurnal.getAllRowsToexport();
		c.moveToFirst();
		assertEquals("USD", c.getString(c.getColumnIndex("Валюта")));
		c.moveToNext();
		assertEquals("template руб is code RUR", "RUR", c.getString(c.getColumnIndex("Валюта")));
		c.close();
	}
}
