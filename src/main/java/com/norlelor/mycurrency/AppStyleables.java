package com.norlelor.mycurrency;

import com.norlelor.mycurrencylite.R;

/**
 * Styleable attribute arrays of the app, handed to custom views outside the app's package.
 */
public final class AppStyleables {

    /** Index 0: the button colour; index 1: the pressed ring width. */
    public static final int[] CircleButton = R.styleable.CircleButton;

    private AppStyleables() {
    }
}
