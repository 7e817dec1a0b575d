/*
 * Keeps a stack of operands and one pending operation for a simple infix calculator. A caller
 * pushes the left operand, sets the operation, then passes the right operand to applyOperation,
 * which combines the two and resets the operation to NONE.
 */
package com.norlelor.mycurrency.calculator;

import java.util.EmptyStackException;
import java.util.Stack;

public class Calculator {

	private final Stack<Double> operands;
	private Operation pendingOperation;

	public Calculator() {
		operands = new Stack<>();
		pendingOperation = Operation.NONE;
	}

	public void setPendingOperation(final Operation operation) {
		pendingOperation = operation;
	}

	public Operation getPendingOperation() {
		return pendingOperation;
	}

	public boolean hasOperands() {
		return operands.size() > 0;
	}

	public double popOperand() {
		return operands.pop();
	}

	/**
	 * Pops the most recent operand as the left side, so 10 pushed, SUBTRACTION and then 3 gives 10
	 * - 3 = 7. With an empty stack the operand comes back unchanged and the pending operation is
	 * kept.
	 */
	public double applyOperation(double operand) {
		final double poppedOperand;
		try {
			poppedOperand = popOperand();
		} catch (final EmptyStackException e) {
			return operand;
		}
		switch (pendingOperation) {
			case ADDITION:
				operand += poppedOperand;
				break;
			case SUBTRACTION:
				operand = poppedOperand - operand;
				break;
			case MULTIPLICATION:
				operand *= poppedOperand;
				break;
			case DIVISION:
				operand = poppedOperand / operand;
				break;
			default:
				break;
		}
		pendingOperation = Operation.NONE;
		return operand;
	}

	public void pushOperand(final double operand) {
		operands.push(operand);
	}

	public void clear() {
		operands.clear();
		pendingOperation = Operation.NONE;
	}

	public enum Operation {
		NONE,
		ADDITION,
		SUBTRACTION,
		MULTIPLICATION,
		DIVISION
	}
}
