/*
 * Holds a memo's strokes and strings in two lists.
 */
package com.cylazo.sketchmemo_engine.data;

import java.util.ArrayList;

public class InkData implements Cloneable {

	public ArrayList<DioStroke> strokelist;
	public ArrayList<DioString> stringlist;

	public InkData() {
		strokelist = new ArrayList<DioStroke>();
		stringlist = new ArrayList<DioString>();
	}

	@SuppressWarnings("unchecked")
	public Object clone() {
		InkData newInkData = new InkData();
		// ArrayList.clone is shallow, so the copy has its own lists but shares the DioStroke and
		// DioString elements. Editing an element shows in both copies.
		newInkData.strokelist = (ArrayList<DioStroke>) this.strokelist.clone();
		newInkData.stringlist = (ArrayList<DioString>) this.stringlist.clone();

		return newInkData;
	}

}
