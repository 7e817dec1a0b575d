/*
 * Exercises three pieces of conversion input without a screen. CurrencyConverter converts between
 * two rates. Calculator applies an operation pushed before the operand. DecimalKeyListener filters
 * typed and pasted text down to digits and a single separator. The "en" qualifier fixes the locale
 * that the separator follows.
 */
package com.norlelor.mycurrency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.text.SpannableStringBuilder;

import com.norlelor.mycurrency.calculator.Calculator;
import com.norlelor.mycurrency.common.CurrencyConverter;
import com.norlelor.mycurrency.common.DecimalKeyListener;
import com.norlelor.mycurrency.currency.Currency;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en")
public class CalculationTest {

    @Test
    public void convertsThroughTheCommonBase() {
        Currency eur = new Currency("EUR");
        eur.rate = 0.8;
        Currency jpy = new Currency("JPY");
        jpy.rate = 160;
        // The amount goes through the common base: 10 / 0.8 = 12.5 base units, and 12.5 × 160 =
        // 2000.
        assertEquals(2000.0, new CurrencyConverter().convert(10, eur, jpy), 1e-9);
    }

    @Test
    public void calculatorAppliesThePendingOperation() {
        Calculator calc = new Calculator();
        // With no pending operation, the operand comes back unchanged.
        assertEquals(7.0, calc.applyOperation(7), 0);
        calc.pushOperand(10);
        calc.setPendingOperation(Calculator.Operation.SUBTRACTION);
        // The pushed 10 minus the operand 4 gives 6, and the pending operation then falls back to
        // NONE, so each step needs a fresh push and set.
        assertEquals(6.0, calc.applyOperation(4), 0);
        assertEquals(Calculator.Operation.NONE, calc.getPendingOperation());
        calc.pushOperand(3);
        calc.setPendingOperation(Calculator.Operation.SUBTRACTION);
        // The pushed value is the left side: 3 - 5 = -2, not 5 - 3.
        assertEquals(-2.0, calc.applyOperation(5), 0);
        calc.pushOperand(9);
        calc.setPendingOperation(Calculator.Operation.DIVISION);
        assertEquals(3.0, calc.applyOperation(3), 0);
    }

    @Test
    public void keyListenerAllowsOneSeparator() {
        DecimalKeyListener listener = new DecimalKeyListener();
        SpannableStringBuilder dest = new SpannableStringBuilder("1.5");
        // A second separator typed after "1.5" is replaced by an empty string. A digit gets null,
        // which an InputFilter uses to accept the input as typed.
        assertEquals("", listener.filter(".", 0, 1, dest, 3, 3).toString());
        assertNull(listener.filter("7", 0, 1, dest, 3, 3));
        // Of the pasted "1.2.5" only the last separator survives, giving "12.5"; a letter is
        // dropped, so "1a2" becomes "12".
        assertEquals("12.5", listener.filter("1.2.5", 0, 5, new SpannableStringBuilder(""), 0, 0).toString());
        assertEquals("12", listener.filter("1a2", 0, 3, new SpannableStringBuilder(""), 0, 0).toString());
    }
}
