/*
 * A plain holder that pairs a symbol, a numeric value and a unit index.
 */
package com.evdavio.betaphysics;

class UserInputValue {
    UserInputValue(String symb, Double val, Integer unit_index) {
        this.tex = symb;
        this.val = val;
        this.unit_index = unit_index;
    }

    String tex;
    Double val;
    Integer unit_index;

}
