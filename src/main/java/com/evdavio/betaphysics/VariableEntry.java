/*
 * One row of a variable list: either a Variable with an INPUT, NONE or QUESTION state, or a
 * separator or formulas row identified by a TYPE_ constant.
 */
package com.evdavio.betaphysics;

class VariableEntry {
	private final int mType;

	final static int TYPE_VARIABLE = 0;
	final static int TYPE_GIVEN_SEPARATOR = 1;
	final static int TYPE_FIND_SEPARATOR = 2;
	final static int TYPE_OTHERS_SEPARATOR = 3;
	final static int TYPE_FORMULAS = 4;

	private final Variable mVariable;
	private State mState;

	enum State {
		INPUT, NONE, QUESTION
	}

	VariableEntry(Variable variable, State state) {
		mVariable = variable;
		mState = state;
		mType = TYPE_VARIABLE;
	}

    /**
     * Non-variable rows carry no Variable, so getVariable returns null, and their state starts as
     * NONE.
     */
    VariableEntry(int type) {
        mVariable = null;
        mState = State.NONE;
        mType = type;
    }

	Variable getVariable() {
		return mVariable;
	}

	State getState() {
		return mState;
	}

	void setState(State newState) {
		mState = newState;
	}

	public int getType() {
		return mType;
	}
}
