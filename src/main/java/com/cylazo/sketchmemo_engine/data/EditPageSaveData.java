/*
 * Holds edit-page state: a paste mode flag, checkbox flags, a list of copied slides and an SD card
 * status flag that starts true.
 */
package com.cylazo.sketchmemo_engine.data;

import java.util.ArrayList;

public class EditPageSaveData {
	public boolean PASTEMODE;
	public boolean[] CheckBoxFlagArray;
	public ArrayList<DioSlide> slideClip = new ArrayList<DioSlide>();
	public boolean beforeStatusSDcard = true;
	public EditPageSaveData()
	{
	}
}
