package com.norlelor.mycurrency.common;

import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.NumberKeyListener;

import java.text.DecimalFormatSymbols;

/**
 * Key listener that accepts digits plus the locale's decimal separator and allows at most one
 * separator in the field.
 */
public class DecimalKeyListener extends NumberKeyListener{
    private final char[] acceptedChars;
    private final char decimalSeparator;

    public DecimalKeyListener () {
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
        // The separator is read once at construction, so a locale change takes effect only for a
        // new listener.
        decimalSeparator = decimalFormatSymbols.getDecimalSeparator();
        //get the decimal separator out of the current locale...
        acceptedChars = ("0123456789"+decimalFormatSymbols.getDecimalSeparator()).toCharArray();
    }

    @Override
    protected char[] getAcceptedChars() {
        return acceptedChars;
    }

    @Override
    public int getInputType() {
        // TYPE_NULL keeps the soft keyboard from choosing a layout of its own; input is limited by
        // the accepted chars only.
        return InputType.TYPE_NULL;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        //first filter everything that is not a valid character
        CharSequence filteredCharSequence = super.filter(source, start, end, dest, dstart, dend);

        //the super-method may alter the values to be filtered...
        if (filteredCharSequence != null) {
            // Later scans must run over the already filtered text, which is indexed from zero.
            source = filteredCharSequence;
            start = 0;
            end = source.length();
        }

        // check if original string has a separator or not
        // and store the location of last separator
        int destStringLength = dest.length();
        int decimalSeparatorIndex=-1;
        // Search for the last decimal separator
        for (int i = 0; i < dstart; i++) {
            if (dest.charAt(i) == decimalSeparator) {
                decimalSeparatorIndex=i;
            }
        }
        for (int i = dend; i < destStringLength; i++) {
            if (dest.charAt(i) == decimalSeparator) {
                decimalSeparatorIndex=i;
            }
        }

        // Text may hold multiple decimalSeparators e.g. copy-pasted so
        // we filter those as well
        SpannableStringBuilder spannableStringBuilder=null;
        // Scanning backwards keeps the deletion indexes valid, since removing at i never shifts
        // earlier characters.
        for (int i = end-1; i >=start; i--) {
            //Loop backwards over the source text and filter out every extra decimal separator
            boolean isSeparator=source.charAt(i) == decimalSeparator;
            if (isSeparator){
                if (decimalSeparatorIndex>=0){
                    //allow only one decimal separator, if there was one before
                    //this separator is removed below
                    isSeparator = true;
                } else {
                    // With no separator in dest, the last one in the source is kept and any
                    // earlier ones are dropped.
                    decimalSeparatorIndex = i;
                    isSeparator = false;
                }
            }
            if (isSeparator){
                // A single inserted character that is an extra separator is rejected outright by
                // returning an empty string.
                if (end == start + 1){
                    // If we get a separator we figured out that this separator comes to late
                    // in the step before so we may request to filter out the whole input
                    return "";
                }
                if (spannableStringBuilder ==null){
                    // Create a string builder if needed, this will be returned if anything
                    // has changed so this will be enough modified string to continue
                    spannableStringBuilder=new SpannableStringBuilder (source,start,end);
                }
                // Builder positions are relative to start, so i is shifted back by start.
                spannableStringBuilder.delete(i-start,i+1-start);
            }
        }

        //return the modified spannableStringBuilder
        if (spannableStringBuilder!=null){
            return spannableStringBuilder;
        }

        // else return the filteredCharSequence
        if (filteredCharSequence!=null){
            return filteredCharSequence;
        }

        // @see InputFilter.filter(CharSequence, int, int, Spanned, int, int):
        // "Returns null if the source should be accepted without any changes."
        return null;
    }

}
