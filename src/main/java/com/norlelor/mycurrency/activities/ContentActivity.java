/*
 * Abstract layer between MainDrawerActivity and MainActivity that adds no members.
 */
package com.norlelor.mycurrency.activities;

public abstract class ContentActivity  extends MainDrawerActivity {
}
