/*
 * Checks the rules under card operations, payments and SMS parsing without starting any screen.
 * SMS templates are filled from TemplateSMSValues and refused with a toast while a placeholder is
 * left over. A card for a parsed SMS is found by narrowing from number to type to the bank's first
 * card. A banks.xml in the card folder replaces the built-in bank registry.
 */
package org.mitarex.avesha.mobilebank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;

/** The rules that card operations, payments and SMS parsing rest on. */
@RunWith(RobolectricTestRunner.class)
public class CardRulesTest {
	/**
	 * The test application is also the ApplicationEx that owns the database and the bank registry,
	 * so both fields refer to one object.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final ApplicationEx app = (ApplicationEx) ctx;

	@Test
	public void templateSubstitution() {
		TemplateSMSValues v = new TemplateSMSValues();
		v.setCardType("VISA");
		v.setCardNumber("1234");
		v.setpPay("9161234567");
		v.setKiWord("ab1");
		v.setSumma(150);
		// An integer amount is written without decimals ("150") and 150.5 as "150.50"; the KI
		// placeholder turns the key word into digits, so "ab1" becomes "121", "z" becomes "260"
		// and "Жук" becomes "82112".
		assertEquals("VISA1234 9161234567 150 121 ab1",
				TemplateSMSValues.formatTemplate(ctx, "#CARD_TYPE##CARD_NUMBER# #PPAY# #SUMMA# #KI# #KEY#", v));
		v.setSumma(150.5);
		v.setKiWord("z");
		assertEquals("150.50 260", TemplateSMSValues.formatTemplate(ctx, "#SUMMA# #KI#", v));
		v.setKiWord("Жук");
		assertEquals("82112", TemplateSMSValues.formatTemplate(ctx, "#KI#", v));
		v.setInputValue("100$");
		v.setKiWord("a\\b");
		assertEquals("an entered $ or \\ is sent as typed", "100$ a\\b",
				TemplateSMSValues.formatTemplate(ctx, "#INPUT_VALUE# #KEY#", v));
	}

	@Test
	public void templateLeftWithHashIsRefused() {
		TemplateSMSValues v = new TemplateSMSValues();
		v.setCardNumber("1234");
		// The SUMMA placeholder is left unfilled here, so null is returned and a toast says the
		// template is incomplete; an empty key gives its own toast.
		assertNull(TemplateSMSValues.formatTemplate(ctx, "PAY #CARD_NUMBER# #SUMMA#", v));
		assertEquals("Шаблон СМС заполнен не полностью", ShadowToast.getTextOfLatestToast());
		v.setKiWord("");
		assertNull(TemplateSMSValues.formatTemplate(ctx, "NET #CARD_NUMBER# #KEY#", v));
		assertTrue(ShadowToast.showedToast("У карты не задан ключ"));
	}

	/**
	 * Inserts a card straight into the cards table with service number 900 and currency RUR, and
	 * returns the new row id as an int.
	 */
	private int addCard(int idBank, String type, String number) {
		Card card = new Card();
		card.setIdBank(idBank);
		card.setCardType(type);
		card.setCardNumber(number);
		card.setServNumber("900");
		card.setValut("RUR");
		return (int) app.getDBAdapter().tableCards.insertItem(card);
	}

	@Test
	public void cardLookupNarrowsStepByStep() {
		int visa = addCard(0, "VISA", "1111");
		int ecmc = addCard(0, "ECMC", "2222");
		Bank bank = app.getBanks().getBank(0);
		MbankDBAdapter db = app.getDBAdapter();

		Bank.ParsingSmsResult r = bank.ParseSms("ECMC2222 Баланс: 10 RUR");
		// idBank is set by hand before each lookup, because updateidCard searches only the cards
		// of that bank.
		r.idBank = 0;
		r.updateidCard(ctx, db);
		assertEquals(ecmc, r.idCard);

		r = bank.ParseSms("VISA2222 Баланс: 10 RUR");
		r.idBank = 0;
		r.updateidCard(ctx, db);
		// "VISA2222" matches the ECMC card by number, so the number outweighs the type.
		assertEquals("number before type", ecmc, r.idCard);

		r = bank.ParseSms("ECMC9999 Баланс: 10 RUR");
		r.idBank = 0;
		r.updateidCard(ctx, db);
		assertEquals("type when the number is unknown", ecmc, r.idCard);

		r = bank.ParseSms("MAES9999 Баланс: 10 RUR");
		r.idBank = 0;
		r.updateidCard(ctx, db);
		// Neither "MAES" nor "9999" matches, so the lookup falls back to the first card of bank 0,
		// the VISA one.
		assertEquals("first card of the bank", visa, r.idCard);

		// Bank 1 has no cards, so idCard stays -1 and a toast reports that no card was found.
		r.idCard = -1;
		r.idBank = 1;
		r.updateidCard(ctx, db);
		assertEquals(-1, r.idCard);
		assertEquals("Карта для СМС банка не найдена", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void registryInTheCardFolderTakesPrecedence() throws Exception {
		// Without a file in the card folder, the built-in registry holds two banks.
		assertEquals(2, new Banks(ctx).getCount());
		File folder = new File(MobileBank.Constants.PATH_TO_CARD);
		folder.mkdirs();
		File own = new File(folder, "banks.xml");
		FileWriter w = new FileWriter(own);
		w.write("<banks><valut code=\"RUR\" caption=\"RUR\" template=\"RUR\" visible=\"true\"/>"
				+ "<bank id=\"0\" caption=\"Свой банк\" icon=\"bank_alfa\" serv_numbers=\"111\" min_pay_summa=\"1\""
				+ " max_pay_summa=\"2\" format_dt=\"dd.MM\">file:///android_asset/html/bank_alfa.html</bank></banks>");
		w.close();
		try {
			Banks banks = new Banks(ctx);
			assertEquals(1, banks.getCount());
			assertEquals("Свой банк", banks.getBank(0).getCaption());
			assertEquals("111", banks.getBank(0).getServNumbers()[0]);
		} finally {
			own.delete();
		}
	}
}
