/*
 * Keeps the user's entries for a list of solution input variables in two lists aligned by index:
 * the variable definitions and one mutable UserInputValue for each. init binds one row view to a
 * position. It shows the formula text, prefills the value and unit, and attaches listeners that
 * write edits back through setValue and setUnit. The getters then join the filled values and the
 * chosen unit names into comma-separated strings. dataIsFull reports whether every row has both a
 * value and a unit.
 */
package com.evdavio.betaphysics;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;

public class InputValuesList {
  /**
   * Definitions that supply the tex and the allowed unit names; index i here matches index i in
   * mUserInputValues.
   */
  private ArrayList<SolutionInputVariable> mInputVaribles;
  private ArrayList<UserInputValue> mUserInputValues;

  InputValuesList(ArrayList<SolutionInputVariable> inputVaribles) {
    mInputVaribles = inputVaribles;
    mUserInputValues = new ArrayList<>();
    for (SolutionInputVariable ivar : mInputVaribles) {
      // A default unit that is not in the list gives -1, which is stored as null to mean no unit
      // chosen; for example units [m, km] with unit cm leaves unit_index null.
      Integer uval = ivar.units.indexOf(ivar.unit);
      if (uval == -1) {
        uval = null;
      }
      mUserInputValues.add(new UserInputValue(ivar.tex, ivar.val, uval));
    }
  }

  int size() {
    return mInputVaribles.size();
  }

  /**
   * Expects a row view holding variable_tex, value and units. The adapter is set before
   * setSelection, so the stored index refers to this variable's own unit list.
   */
  void init(final int position, View view) {
    UserInputValue uinput_var = mUserInputValues.get(position);
    SolutionInputVariable in_var = mInputVaribles.get(position);

    FormulasView var_tex = view.findViewById(R.id.variable_tex);
    // The text is wrapped in TeX inline math delimiters before FormulasView gets it.
    var_tex.setText(String.format(" \\( %s \\) ", uinput_var.tex));
    if (uinput_var.val != null) {
      EditText edit_value = view.findViewById(R.id.value);
      edit_value.setText(String.valueOf(uinput_var.val));
    }

    EditText edit_value = view.findViewById(R.id.value);
    edit_value.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        setValue(position, s.toString());
      }
    });

    Spinner spinner = view.findViewById(R.id.units);
    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parentView, View view, int spinnerPosition, long id) {
        setUnit(position, spinnerPosition);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parentView) {
      }
    });

    String[] units = in_var.units.toArray(new String[0]);
    ArrayAdapter dataAdapter = new ArrayAdapter<>(BetaphysicsApplication.getActivity(view.getContext()), android.R.layout.simple_spinner_item, units);
    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    Spinner sItems = view.findViewById(R.id.units);
    sItems.setAdapter(dataAdapter);
    if (mUserInputValues.get(position).unit_index != null) {
      Spinner units_spinner = view.findViewById(R.id.units);
      units_spinner.setSelection(mUserInputValues.get(position).unit_index.intValue());
    }

  }

  /**
   * Text that does not parse as a double, such as empty text or 1,5, sets the value to null, so
   * dataIsFull stays false until a valid number is typed.
   */
  private void setValue(int position, String value) {
    try {
      mUserInputValues.get(position).val = Double.parseDouble(value);
    } catch (Exception e) {
      mUserInputValues.get(position).val = null;
    }
  }

  private void setUnit(int position, int value) {
    try {
      mUserInputValues.get(position).unit_index = value;
    } catch (Exception e) {
      mUserInputValues.get(position).unit_index = null;
      BLog.warning(String.format("Wrong selected unit at index %s", value));
    }
  }

    /**
     * Rows without a value are skipped; with three variables and only the second filled as 2.5,
     * the result is just 2.5.
     */
    String getInputValsString() {
    ArrayList<String> input_vals = new ArrayList<>();
    for (UserInputValue uinput_var : mUserInputValues) {
      if (uinput_var.val != null) {
        input_vals.add(String.valueOf(uinput_var.val));
      }
    }
    return TextUtils.join(",", input_vals);
  }

    String getInputUnitsString() {
    ArrayList<String> input_units = new ArrayList<>();
    for (int i = 0; i < mUserInputValues.size(); i ++) {
      // Turns the stored index back into the unit name from this variable's list.
      if (mUserInputValues.get(i).unit_index != null) {
        input_units.add(mInputVaribles.get(i).units.get(mUserInputValues.get(i).unit_index.intValue()));
      }
    }
    return TextUtils.join(",", input_units);
  }

    /**
     * An empty list counts as full.
     */
    boolean dataIsFull() {
    for (UserInputValue uinput_var : mUserInputValues) {
      if (uinput_var.val == null || uinput_var.unit_index == null) {
        return false;
      }
    }
    return true;
  }
}
