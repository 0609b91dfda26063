/*
 * Feeds payment-code strings to checkForPayments and compares the newline-separated text it
 * returns. PD4Nalog and ST00011 inputs give field lines, plain text gives an empty string, and a
 * short input can give a different result: an empty string or the input itself.
 */
package app.qr.qrcode.qrscanner.util;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyExtensionsTest {

    /** UTF-8 text read as one char per byte, as checkForPayments expects it. */
    private static String latin1(String text) {
        return new String(text.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void paymentCodesBecomeLabelledLinesAndOtherTextNothing() {
        // The empty field and the last field are both left out of the result.
        assertEquals("Иванов\nИНН 7701\n", MyExtensionsKt.checkForPayments(latin1("PD4Nalog|CP1251|1|Иванов||ИНН 7701|end")));
        // Sum=123456 becomes 1 234.56, that is divided by 100 with a space grouping the thousands.
        // FLAT is matched in uppercase, and the unknown key keeps only its value.
        assertEquals("Наименование получателя платежа: ООО Ромашка\n"
                        + "БИК: 044525225\n"
                        + "Сумма платежа: 1 234.56\n"
                        + "Номер квартиры: 12\n"
                        + "x\n",
                MyExtensionsKt.checkForPayments(latin1("ST00011|Name=ООО Ромашка|BIC=044525225|Sum=123456|FLAT=12|Unknown=x")));
        // The field without "=" ends the parse, and only the lines before it are kept.
        assertEquals("Наименование получателя платежа: A\n",
                MyExtensionsKt.checkForPayments("ST00011|Name=A|Broken|BIC=1|Sum=100|Flat=2"));
        // A non-numeric sum is kept as given, lines follow field order, and unknown keys give bare
        // values.
        assertEquals("Наименование получателя платежа: A\nСумма платежа: 12ab\nБИК: 1\n2\n3\n",
                MyExtensionsKt.checkForPayments("ST00011|Name=A|Sum=12ab|BIC=1|x=2|y=3"));
        // A PD4Nalog code with only its three header fields comes back unchanged.
        assertEquals("PD4Nalog|CP1251|1", MyExtensionsKt.checkForPayments("PD4Nalog|CP1251|1"));
        // An ST00011 code with only two fields gives an empty string.
        assertEquals("", MyExtensionsKt.checkForPayments("ST00011|Name=A|BIC=1"));
        assertEquals("", MyExtensionsKt.checkForPayments("https://example.com"));
    }
}
