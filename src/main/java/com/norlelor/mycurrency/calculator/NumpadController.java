/*
 * Drives an on-screen numpad that edits an EditText and does chained arithmetic through a
 * Calculator. Taps become synthetic key-up events dispatched to the display, so taps and hardware
 * keys both go through onKey. An operator pushes the typed value, highlights its button and turns
 * the enter button into equals. Enter commits the typed amount into the display's tag as a Double
 * and clears focus. Gaining focus slides the numpad in; losing it resets all state, shows the
 * committed amount and notifies the dismiss listener.
 */
package com.norlelor.mycurrency.calculator;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Handler;
import android.os.Vibrator;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.View.OnLongClickListener;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.norlelor.mycurrency.common.DecimalKeyListener;
import com.norlelor.mycurrencylite.R;
import com.norlelor.preferences.TypedPreferences;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;

public class NumpadController implements OnClickListener, OnKeyListener,
		OnLongClickListener, OnFocusChangeListener {

	private final EditText display;
	private final View numpadView;
	private final VectorDrawableCompat equalsIcon;
	private final VectorDrawableCompat enterIcon;
	private final NumberFormat numberFormat;
	private final Animation slideInAnimation;
	private final Animation slideOutAnimation;
	private final Calculator calculator;
	private final Vibrator vibrator;
	private final String decimalSeparator;
	/**
	 * Operator button pressed last. Non-null means its left operand is already pushed. It loses
	 * its highlight when the next operand starts, but stays referenced until the operation is
	 * evaluated or cleared.
	 */
	private TextView selectedOperatorButton;
	private DismissListener dismissListener;
	private boolean vibrateOnKeypress;

	public NumpadController(final EditText display, final View numpad) {
		final Context context = numpad.getContext();
		final TypedPreferences prefs = new TypedPreferences(context.getApplicationContext());

		final Resources resources = context.getResources();
		equalsIcon = VectorDrawableCompat.create(resources, R.drawable.ic_equals_white_24dp, null);
		enterIcon = VectorDrawableCompat.create(resources, R.drawable.ic_keyboard_return_white_24dp, null);

		calculator = new Calculator();

		numberFormat = NumberFormat.getNumberInstance();
		// Minimum and maximum are the same, so every formatted value shows exactly this many
		// fraction digits. For example, precision 2 turns 1 into "1.00" in a locale that uses a
		// dot.
		final int precision = Integer.parseInt(prefs.getString(R.string.prefs_precision, R.string.prefs_precision_default));
		numberFormat.setMinimumFractionDigits(precision);
		numberFormat.setMaximumFractionDigits(precision);

		this.display = display;
		// No input method is tied to the field; text arrives only through this class's key
		// handling.
		this.display.setInputType(InputType.TYPE_NULL);
		this.display.setKeyListener(new DecimalKeyListener());
		// The tag holds the committed amount as a Double, starting at 1, and the hint shows it
		// formatted.
		this.display.setTag(1d);
		this.display.setHint(numberFormat.format(1d));
		numpadView = numpad;

		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		vibrateOnKeypress = prefs.getBoolean(R.string.prefs_keypress_vibration, R.bool.prefs_keypress_vibration_default);

		// Taken from the default locale, the same locale as numberFormat, so the separator the
		// button appends is the one parse accepts.
		decimalSeparator = String.valueOf(new DecimalFormatSymbols().getDecimalSeparator());

		AppCompatImageView btn = numpadView.findViewById(R.id.numpad_btn_enter);
		btn.setOnClickListener(this);
		// The tag "enter" or "equals" is the mode onKey checks. pressOperator switches it to
		// "equals" and evaluation switches it back.
		btn.setTag("enter");
		numpadView.findViewById(R.id.numpad_btn_0).setOnClickListener(this);
		numpadView.findViewById(R.id.numpad_btn_1).setOnClickListener(this);
		numpadView.findViewById(R.id.numpad_btn_2).setOnClickListener(this);
		numpadView.findViewById(R.id.numpad_btn_3).setOnClickListener(this);
		numpadView.findViewById(R.id.numpad_btn_4).setOnClickListener(this);
		numpadView.findViewById(R.id.numpad_btn_5).setOnClickListener(this);
		numpadView.findViewById(R.id.numpad_btn_6).setOnClickListener(this);
		numpadView.findViewById(R.id.numpad_btn_7).setOnClickListener(this);
		numpadView.findViewById(R.id.numpad_btn_8).setOnClickListener(this);
		numpadView.findViewById(R.id.numpad_btn_9).setOnClickListener(this);

		numpadView.findViewById(R.id.numpad_btn_decimal).setOnClickListener(this);
		numpadView.findViewById(R.id.numpad_btn_add).setOnClickListener(this);
		numpadView.findViewById(R.id.numpad_btn_subtract)
				.setOnClickListener(this);
		numpadView.findViewById(R.id.numpad_btn_multiply)
				.setOnClickListener(this);

		numpadView.findViewById(R.id.numpad_btn_devide).setOnClickListener(this);
		numpadView.findViewById(R.id.numpad_btn_allclear)
				.setOnClickListener(this);

		TextView tv = numpadView.findViewById(R.id.numpad_btn_decimal);
		tv.setText(decimalSeparator);

		numpadView.findViewById(R.id.numpad_btn_del).setOnClickListener(this);
		numpadView.findViewById(R.id.numpad_btn_del).setOnLongClickListener(this);

		// The numpad stays hidden until the display gains focus.
		if (numpad.getVisibility() != View.GONE) {
			numpad.setVisibility(View.GONE);
		}

		((Activity)numpadView.getContext()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		display.setOnKeyListener(this);

		Point screenSize = new Point();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getSize(screenSize);

		float screenHeight = screenSize.y;
		int[] location = new int[2];
		numpadView.getLocationOnScreen(location);

		// Slides in from the screen's bottom edge to the numpad's on-screen y measured at
		// construction, over 300 ms. The slide-out is the reverse.
		slideInAnimation = new TranslateAnimation(0, 0, screenHeight,
				location[1]);
		slideInAnimation.setDuration(300);
		slideInAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

		slideOutAnimation = new TranslateAnimation(0, 0, location[1],
				screenHeight);
		slideOutAnimation.setDuration(300);
		slideOutAnimation
				.setInterpolator(new AccelerateDecelerateInterpolator());

		display.setOnFocusChangeListener(this);
	}

	@Override
	public void onClick(final View v) {
		KeyEvent event;
		int id = v.getId();
		// Maps each button id to a key code. The decimal button always sends KEYCODE_COMMA; onKey
		// then appends the locale's separator rather than a comma. An unknown id sends
		// KEYCODE_UNKNOWN, which onKey leaves unhandled and returns false.
		if (id == R.id.numpad_btn_0) {
			event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0);
		}
		else if (id == R.id.numpad_btn_1) {
			event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_1);
		}
		else if (id == R.id.numpad_btn_2) {
			event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_2);
		}

		else if (id == R.id.numpad_btn_3) {
			event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_3);
		}
		else if (id == R.id.numpad_btn_4) {
			event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_4);
		}
		else if (id == R.id.numpad_btn_5) {
			event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_5);
		}
		else if (id == R.id.numpad_btn_6) {
			event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_6);
		}
		else if (id == R.id.numpad_btn_7) {
			event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_7);
		}
		else if (id == R.id.numpad_btn_8) {
			event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_8);
		}
		else if (id == R.id.numpad_btn_9) {
			event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_9);
		}
		else if (id == R.id.numpad_btn_decimal) {
			event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_COMMA);
		}
		else if (id == R.id.numpad_btn_del) {
			event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL);
		}
		else if (id == R.id.numpad_btn_enter) {
			event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER);
		}
		else if (id == R.id.numpad_btn_add) {
			event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_PLUS);
		}
		else if (id == R.id.numpad_btn_subtract) {
			event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MINUS);
		}
		else if (id == R.id.numpad_btn_multiply) {
			event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_STAR);
		}
		else if (id == R.id.numpad_btn_devide) {
			event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SLASH);
		}
		else if (id == R.id.numpad_btn_allclear) {
			event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CLEAR);
		}
		else {
			event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_UNKNOWN);
		}

		if (vibrateOnKeypress) {
			vibrator.vibrate(35);
		}
		// Dispatching through the display reaches the OnKeyListener set on it, so a tap takes the
		// same path as a hardware key.
		display.dispatchKeyEvent(event);
	}

	@Override
	public void onFocusChange(final View v, final boolean hasFocus) {
		// The field starts empty for new input. Precision is read again so a changed preference
		// takes effect each time the numpad opens.
		if (hasFocus) {
			((EditText) v).setText("");
			numpadView.setVisibility(View.VISIBLE);
			numpadView.startAnimation(slideInAnimation);

			final int precision = Integer.parseInt(new TypedPreferences(numpadView.getContext()).getString(R.string.prefs_precision, R.string.prefs_precision_default));
			numberFormat.setMinimumFractionDigits(precision);
			numberFormat.setMaximumFractionDigits(precision);
		} else {
			// Leaving the field drops any unfinished calculation: the mode, highlight and stack
			// are reset. The text then shows the committed tag amount rather than what was typed.
			numpadView.startAnimation(slideOutAnimation);
			numpadView.setVisibility(View.GONE);

			AppCompatImageView enterButton = numpadView
					.findViewById(R.id.numpad_btn_enter);
			enterButton.setImageDrawable(enterIcon);
			enterButton.setTag("enter");

			if (selectedOperatorButton != null) {
				selectedOperatorButton.setSelected(false);
				selectedOperatorButton = null;
			}

			calculator.clear();

			if (display.getTag() == null) {
				display.setTag(1d);
			}

			Double amount = (Double) display.getTag();
			display.setText(numberFormat.format(amount));

			if (dismissListener != null) {
				dismissListener.onDismiss();
			}
		}
	}

	@Override
	public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
		final EditText et = (EditText) v;
		// A hardware key sends a down and an up; only the up acts, as the numpad's taps do, and the
		// down of a key handled below is consumed so that the field does not type it as well.
		if (event.getAction() != KeyEvent.ACTION_UP) {
			return (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
					|| keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_CLEAR
					|| keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_COMMA
					|| keyCode == KeyEvent.KEYCODE_PLUS || keyCode == KeyEvent.KEYCODE_MINUS
					|| keyCode == KeyEvent.KEYCODE_STAR || keyCode == KeyEvent.KEYCODE_SLASH;
		}
		switch (keyCode) {
			case KeyEvent.KEYCODE_ENTER: // enter or equals
				AppCompatImageView b = numpadView.findViewById(R.id.numpad_btn_enter);
				if ("enter".equalsIgnoreCase(b.getTag().toString())) {
					double quantity;
					try {
						// Text that does not parse, such as an empty field, commits 1.
						quantity = numberFormat.parse(display.getText().toString()).doubleValue();
					} catch (ParseException e) {
						quantity = 1d;
					}
					// The tag is set before clearFocus because the focus-loss path in
					// onFocusChange writes the tag back into the text.
					display.setTag(quantity);
					display.setText(numberFormat.format(quantity));
					et.clearFocus();
					calculator.clear();
					return true;
				} else if ("equals".equalsIgnoreCase(b.getTag().toString())) {
					double currentOperand;
					try {
						currentOperand = numberFormat.parse(et.getText().toString()).doubleValue();
					} catch (final ParseException e) {
						// Text that does not parse, such as an empty field, becomes the identity
						// of the pending operation. It is 0 for + and -, and 1 for × and ÷, so 8 ×
						// with nothing typed gives 8.
						currentOperand =
								calculator.getPendingOperation() == Calculator.Operation.ADDITION
										|| calculator.getPendingOperation() == Calculator.Operation.SUBTRACTION
										? 0d
										: 1d;
					}
					// The result is shown and stored in the tag but not pushed. Since the mode
					// goes back to enter, a second press commits it.
					final double result = calculator
							.applyOperation(currentOperand);

					et.setText(numberFormat.format(result));
					et.setTag(result);

					b.setImageDrawable(enterIcon);
					b.setTag("enter");
					if (selectedOperatorButton != null) {
						selectedOperatorButton.setSelected(false);
						selectedOperatorButton = null;
					}
					return true;
				}
				break;

			// Clears the text, stack and highlight but leaves the tag, so the committed amount
			// survives an all-clear.
			case KeyEvent.KEYCODE_CLEAR: // all_clear
				et.setText("");
				calculator.clear();
				if (selectedOperatorButton != null) {
					selectedOperatorButton.setSelected(false);
					selectedOperatorButton = null;
				}
				b = numpadView.findViewById(R.id.numpad_btn_enter);
				b.setImageDrawable(enterIcon);
				b.setTag("enter");
				return true;

			case KeyEvent.KEYCODE_DEL: // backspace
				String data = et.getText().toString();

				StringBuilder builder = new StringBuilder(data);

				// Nothing to delete, but the key is still consumed.
				if (builder.length() < 1) {
					return true;
				}

				et.setText("");

				builder.deleteCharAt(builder.length() - 1);

				// If the last character is deleted while an operator is waiting, its highlight
				// comes back to show that the second operand is empty again.
				if (selectedOperatorButton != null && builder.length() == 0) {
					selectedOperatorButton.setSelected(true);
				}

				et.append(builder.toString());
				return true;

			case KeyEvent.KEYCODE_0: // 0 - 9
			case KeyEvent.KEYCODE_1:
			case KeyEvent.KEYCODE_2:
			case KeyEvent.KEYCODE_3:
			case KeyEvent.KEYCODE_4:
			case KeyEvent.KEYCODE_5:
			case KeyEvent.KEYCODE_6:
			case KeyEvent.KEYCODE_7:
			case KeyEvent.KEYCODE_8:
			case KeyEvent.KEYCODE_9:
				// The first character of the second operand removes the operator's highlight.
				// selectedOperatorButton stays set, which tells pressOperator that the left
				// operand is already pushed.
				if (selectedOperatorButton != null && et.length() == 0) {
					selectedOperatorButton.setSelected(false);
				}
				// For KEYCODE_0 to KEYCODE_9, getDisplayLabel yields the digit character itself.
				et.append(String.valueOf(event.getDisplayLabel()));
				return true;

			case KeyEvent.KEYCODE_COMMA: // decimal
				if (selectedOperatorButton != null && et.length() == 0) {
					selectedOperatorButton.setSelected(false);
				}
				et.append(decimalSeparator);
				return true;

			case KeyEvent.KEYCODE_PLUS: // add
				pressOperator(Calculator.Operation.ADDITION, et);
				return true;

			case KeyEvent.KEYCODE_MINUS: // subtract
				pressOperator(Calculator.Operation.SUBTRACTION, et);
				return true;

			case KeyEvent.KEYCODE_STAR: // multiply
				pressOperator(Calculator.Operation.MULTIPLICATION, et);
				return true;

			case KeyEvent.KEYCODE_SLASH: // divide
				pressOperator(Calculator.Operation.DIVISION, et);
				return true;
		}
		return false;
	}

	@Override
	public boolean onLongClick(final View v) {
		// The first run is posted at once, then repeats every 250 ms. It deletes one character
		// each time until the button is no longer pressed. Returning true consumes the long press,
		// so no click follows on release.
		final Handler handler = new Handler();
		final Runnable r = new Runnable() {
			@Override
			public void run() {
				if (v.isPressed()) {
					final KeyEvent e = new KeyEvent(KeyEvent.ACTION_UP,
							KeyEvent.KEYCODE_DEL);

					display.dispatchKeyEvent(e);

					if (vibrateOnKeypress) {
						vibrator.vibrate(35);
					}

					handler.postDelayed(this, 250);
				}
			}
		};
		handler.post(r);
		return true;
	}

	/**
	 * Does nothing when no operand is stored and the field is empty, so an operator cannot start a
	 * calculation.
	 */
	private void pressOperator(final Calculator.Operation operation, final EditText et) {
		if (calculator.hasOperands()
				|| !"".equalsIgnoreCase(et.getText().toString()))
		{
			// chained operator: evaluate the pending operation first
			if (calculator.hasOperands()
					&& calculator.getPendingOperation() != Calculator.Operation.NONE
					&& et.getText().toString().length() > 0)
			{
				// Chained case: an operand is stored, an operation is pending and a second operand
				// is typed. The pending operation is applied, its result is shown, and the method
				// calls itself with the field holding that result, so the new operator is set up
				// from the result. When this call resumes, selectedOperatorButton was set by the
				// recursion, so the code below only re-selects the operator.
				double currentOperand;
				try {
					currentOperand = numberFormat.parse(et.getText().toString()).doubleValue();
				}
				catch (final ParseException e) {
					currentOperand = (calculator.getPendingOperation() == Calculator.Operation.ADDITION
							|| calculator.getPendingOperation() == Calculator.Operation.SUBTRACTION)
							? 0d
							: 1d;
				}
				final double result = calculator.applyOperation(currentOperand);

				calculator.pushOperand(result);
				et.setText(numberFormat.format(result));
				selectedOperatorButton.setSelected(false);
				selectedOperatorButton = null;
				pressOperator(operation, et);
			}

			// The enter button now evaluates instead of committing.
			AppCompatImageView b = numpadView.findViewById(R.id.numpad_btn_enter);
			b.setImageDrawable(equalsIcon);
			b.setTag("equals");

			double currentOperand;
			// With no operator waiting, the field's value is pushed as the left operand and the
			// field is cleared for the next one. With an operator already waiting, pressing
			// another one only replaces it: 5 + × becomes 5 ×.
			if (selectedOperatorButton == null) {
				try {
					currentOperand = numberFormat.parse(et.getText().toString()).doubleValue();
				}
				catch (final ParseException e) {
					// An empty field can reach here only when an operand is already stored. It is
					// then read as the new operation's identity, 0 or 1.
					currentOperand = (operation == Calculator.Operation.ADDITION || operation == Calculator.Operation.SUBTRACTION)
							? 0d
							: 1d;
				}
				calculator.pushOperand(currentOperand);
				et.setText("");
			}
			else {
				selectedOperatorButton.setSelected(false);
			}

			calculator.setPendingOperation(operation);
			highlightOperator(operation);
		}
	}

	public void setVibrateOnKeypress(final boolean vibrate) {
		vibrateOnKeypress = vibrate;
	}

	/**
	 * Points selectedOperatorButton at the button for the operation and selects it. The previous
	 * button is expected to have been deselected by the caller.
	 */
	private void highlightOperator(final Calculator.Operation operation) {
		switch (operation) {
			case ADDITION:
				selectedOperatorButton = numpadView
						.findViewById(R.id.numpad_btn_add);
				break;
			case SUBTRACTION:
				selectedOperatorButton = numpadView
						.findViewById(R.id.numpad_btn_subtract);
				break;
			case MULTIPLICATION:
				selectedOperatorButton = numpadView
						.findViewById(R.id.numpad_btn_multiply);
				break;
			case DIVISION:
				selectedOperatorButton = numpadView
						.findViewById(R.id.numpad_btn_devide);
				break;
			default:
				break;
		}
		selectedOperatorButton.setSelected(true);
	}

	/**
	 * The listener is optional and is called only from the focus-loss path of onFocusChange.
	 */
	public void setDismissListener(final DismissListener dismissListener) {
		this.dismissListener = dismissListener;
	}

	public interface DismissListener {
		void onDismiss();
	}
}
