/*
 * Tests four Utils helpers against fixed cases: CPF/CNPJ check-digit validation with and without
 * punctuation, the boleto modulo-10 digit, fixed-width padding and cutting of fields, and the
 * reading of a yyyyMMddHHmm number as a Date.
 */
package com.raldeno.macros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class UtilsTest
{
    @Test
    public void cpfAndCnpjCheckDigits()
    {
        // 529982247-25: 295 % 11 = 9 gives 2, then 347 % 11 = 6 gives 5.
        assertTrue(Utils.isValidCpfCnpj("52998224725"));
        assertTrue(Utils.isValidCpfCnpj("529.982.247-25"));
        // 11222333/0001-81: 102 % 11 = 3 gives 8, then 120 % 11 = 10 gives 1.
        assertTrue(Utils.isValidCpfCnpj("11222333000181"));
        assertTrue(Utils.isValidCpfCnpj("11.222.333/0001-81"));

        // Each of these two differs from a valid number above only in its last check digit.
        assertFalse(Utils.isValidCpfCnpj("52998224724"));
        assertFalse(Utils.isValidCpfCnpj("11222333000182"));
        // Its check digits do pass the modulo-11 rule (54 % 11 = 10 and then 65 % 11 = 10, both
        // giving 1), so Utils must reject repeated digits on their own.
        assertFalse(Utils.isValidCpfCnpj("11111111111"));
        // These are one digit short of a CPF (10 of 11) and of a CNPJ (13 of 14).
        assertFalse(Utils.isValidCpfCnpj("5299822472"));
        assertFalse(Utils.isValidCpfCnpj("1122233300018"));
        assertFalse(Utils.isValidCpfCnpj(""));
        assertFalse(Utils.isValidCpfCnpj(null));
    }

    @Test
    public void boletoModulo10()
    {
        // 001905009 from the right, weights 2,1,2,...: 18->1+8, 0, 0, 5, 0, 9, 2, 0, 0 = 25;
        // 10 - 25 % 10 = 5.
        assertEquals("5", Utils.calcularModulo10("001905009"));
        // 12345: 10->1, 4, 6, 2, 2 = 15 gives 5; a sum ending in 0 gives 0.
        assertEquals("5", Utils.calcularModulo10("12345"));
        assertEquals("0", Utils.calcularModulo10("0000000000"));
    }

    @Test
    public void formatCampoPadsAndCuts()
    {
        // true pads on the left and false pads on the right; longer text keeps its first
        // characters either way.
        assertEquals("   ab", Utils.formatCampo("ab", 5, true));
        assertEquals("ab   ", Utils.formatCampo("ab", 5, false));
        assertEquals("abc", Utils.formatCampo("abcdef", 3, true));
        assertEquals("abc", Utils.formatCampo("abcdef", 3, false));
    }

    @Test
    public void calcDateReadsSendDataFormat()
    {
        // The expected Calendar uses the default time zone, so the test requires calcDate to read
        // the digits in that zone too.
        Date d = Utils.calcDate(202403151030L);
        Calendar c = Calendar.getInstance();
        // clear() leaves the milliseconds at zero, which set() does not touch, so the expected
        // time carries none from the current clock.
        c.clear();
        c.set(2024, Calendar.MARCH, 15, 10, 30, 0);
        assertEquals(c.getTime(), d);
        // Round trip through SendData's own format.
        assertEquals("202403151030",
                new SimpleDateFormat("yyyyMMddHHmm", Locale.getDefault()).format(d));

        // Zero gives the epoch instead of a date read from its digits.
        assertEquals(0L, Utils.calcDate(0).getTime());
    }
}
