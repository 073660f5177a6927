package com.raldeno.macros;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the screens, the PDF printout and the sync parser: dates, numbers,
 * document formatting and checks.
 */
public final class Utils
{
    private static final Locale PT_BR = new Locale("pt", "BR");

    private static final Pattern EMAIL = Pattern.compile(
            "^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9\\-]+(\\.[A-Za-z0-9\\-]+)*\\.[A-Za-z]{2,}$");

    private Utils()
    {
    }

    /**
     * Turns a server date number into a Date. The number is the yyyyMMddHHmm format that
     * SendData writes, read in the device's time zone, so 202403151030 is 15/03/2024 10:30.
     * Zero (no date), a negative number or one that is not a valid date gives new Date(0), the
     * value the app uses for "no date" elsewhere, so callers never get null.
     */
    public static Date calcDate(long valor)
    {
        if (valor <= 0)
            return new Date(0);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm", Locale.ROOT);
        sdf.setLenient(false);
        try
        {
            return sdf.parse(String.format(Locale.ROOT, "%012d", valor));
        }
        catch (ParseException e)
        {
            return new Date(0);
        }
    }

    /**
     * Module-10 check digit of a boleto typed-line field: from the rightmost digit the weights
     * are 2, 1, 2, 1, ...; the digits of each product are summed and the check digit is
     * (10 - sum % 10) % 10. Non-digit characters are skipped.
     */
    public static String calcularModulo10(String campo)
    {
        int soma = 0;
        int peso = 2;
        for (int i = campo.length() - 1; i >= 0; i--)
        {
            char c = campo.charAt(i);
            if (c < '0' || c > '9')
                continue;
            int produto = (c - '0') * peso;
            soma += produto / 10 + produto % 10;
            peso = (peso == 2) ? 1 : 2;
        }
        return Integer.toString((10 - soma % 10) % 10);
    }

    /**
     * Pads texto with spaces to exactly tamanho characters: on the left when alinhaDireita is
     * true (right-aligned), on the right otherwise. A longer text is cut to its first tamanho
     * characters; null counts as empty and a width of zero or less gives "".
     */
    public static String formatCampo(String texto, int tamanho, boolean alinhaDireita)
    {
        if (tamanho <= 0)
            return "";
        if (texto == null)
            texto = "";
        if (texto.length() >= tamanho)
            return texto.substring(0, tamanho);
        StringBuilder sb = new StringBuilder(tamanho);
        int espacos = tamanho - texto.length();
        if (!alinhaDireita)
            sb.append(texto);
        for (int i = 0; i < espacos; i++)
            sb.append(' ');
        if (alinhaDireita)
            sb.append(texto);
        return sb.toString();
    }

    /** 8 digits as 00000-000; anything else is returned as it is. */
    public static String formatCEP(String cep)
    {
        String d = digitos(cep);
        if (d.length() != 8)
            return cep == null ? "" : cep;
        return d.substring(0, 5) + "-" + d.substring(5);
    }

    /**
     * 11 digits as a CPF (000.000.000-00), 14 as a CNPJ (00.000.000/0000-00); anything else is
     * returned as it is.
     */
    public static String formatCNPJ(String doc)
    {
        String d = digitos(doc);
        if (d.length() == 11)
            return d.substring(0, 3) + "." + d.substring(3, 6) + "." + d.substring(6, 9) + "-"
                    + d.substring(9);
        if (d.length() == 14)
            return d.substring(0, 2) + "." + d.substring(2, 5) + "." + d.substring(5, 8) + "/"
                    + d.substring(8, 12) + "-" + d.substring(12);
        return doc == null ? "" : doc;
    }

    /**
     * A phone number: with area code, 10 digits as (00) 0000-0000 and 11 as (00) 00000-0000;
     * without, 8 digits as 0000-0000 and 9 as 00000-0000. Anything else is returned as it is.
     */
    public static String formatFone(String fone)
    {
        String d = digitos(fone);
        switch (d.length())
        {
            case 8:
            case 9:
                return d.substring(0, d.length() - 4) + "-" + d.substring(d.length() - 4);
            case 10:
            case 11:
                return "(" + d.substring(0, 2) + ") " + d.substring(2, d.length() - 4) + "-"
                        + d.substring(d.length() - 4);
            default:
                return fone == null ? "" : fone;
        }
    }

    /** dd/MM/yyyy. */
    public static String formatDate(Date data)
    {
        return new SimpleDateFormat("dd/MM/yyyy", Locale.ROOT).format(data);
    }

    /** dd/MM/yyyy HH:mm, the pattern the sale header uses. */
    public static String formatDateHour(Date data)
    {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ROOT).format(data);
    }

    /** Two decimals with pt-BR separators: 1234.5 gives "1.234,50". */
    public static String formatDecimal(double valor)
    {
        DecimalFormat df = new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(PT_BR));
        return df.format(valor);
    }

    /** Hides the soft keyboard from the focused view, or from the window when none has focus. */
    public static void hideKeyboard(Activity activity)
    {
        if (activity == null)
            return;
        InputMethodManager imm =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null)
            return;
        View view = activity.getCurrentFocus();
        if (view == null)
            view = activity.getWindow().getDecorView();
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Checks the two check digits of a CPF (11 digits) or a CNPJ (14 digits). Dots, dashes and
     * slashes are ignored, so formatted input is accepted. Null, any other number of digits, or
     * one digit repeated throughout is invalid.
     */
    public static boolean isValidCpfCnpj(String doc)
    {
        String d = digitos(doc);
        if (d.length() != 11 && d.length() != 14)
            return false;
        if (d.replace(d.substring(0, 1), "").isEmpty())
            return false;
        int n = d.length() - 2;
        int dv1 = digitoCpfCnpj(d, n);
        int dv2 = digitoCpfCnpj(d, n + 1);
        return dv1 == d.charAt(n) - '0' && dv2 == d.charAt(n + 1) - '0';
    }

    /** A non-empty address of the form name@domain.tld. */
    public static boolean isValidEmail(String email)
    {
        return email != null && EMAIL.matcher(email.trim()).matches();
    }

    /** Rounds half up to the given decimals: round(2.25, 1) is 2.3. */
    public static double round(double valor, int casas)
    {
        if (Double.isNaN(valor) || Double.isInfinite(valor))
            return valor;
        return BigDecimal.valueOf(valor).setScale(casas, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Module-11 check digit over the first len digits. CPF weights run from len+1 down to 2;
     * CNPJ weights run 2..9 from the right, repeating.
     */
    private static int digitoCpfCnpj(String d, int len)
    {
        boolean cpf = d.length() == 11;
        int soma = 0;
        for (int i = 0; i < len; i++)
        {
            int peso = cpf ? (len + 1 - i) : ((len - 1 - i) % 8 + 2);
            soma += (d.charAt(i) - '0') * peso;
        }
        int resto = soma % 11;
        return resto < 2 ? 0 : 11 - resto;
    }

    private static String digitos(String s)
    {
        if (s == null)
            return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9')
                sb.append(c);
        }
        return sb.toString();
    }
}
