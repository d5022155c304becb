/*
 * Pairs a formula with its pinned, plain or deleted state in the result list. The copy constructor
 * lets ResultList build a new entry before changing its state.
 */
package com.evdavio.betaphysics;

class ResultEntry {
    enum State {
        PINNED, NONE, DELETED
    }

    private Formula mFormula;
    private State mState;

    ResultEntry(ResultEntry entry) {
        mFormula = entry.getFormula();
        mState = entry.getState();
    }

    ResultEntry(Formula formula, State state) {
        mFormula = formula;
        mState = state;
    }

    ResultEntry(Formula formula) {
        mFormula = formula;
        mState = State.NONE;
    }

    Formula getFormula() {
        return mFormula;
    }

    State getState() {
        return mState;
    }

    void setState(State state) {
        mState = state;
    }
}
