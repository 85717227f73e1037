/*
 * Callback that receives the number accepted in NumericPickerDialog.
 */
package com.valtaren.calephant;

public interface OnNumberSetListener {
	void onNumberSelected(int number);
}
