/*
 * A table grid with a bounding rectangle, row heights, column widths and a row-by-column array of
 * cells, each holding its text alignment and whether it merges left, up or not at all.
 */
package com.cylazo.sketchmemo_engine.data;

import android.graphics.Rect;

public class DioTable {
	
	public enum MergeType {
		NONE("none"), LEFT("left"), UP("up");
		public final String val;
		MergeType(String s) { val = s; }
	}

	public enum AlignType {
		LEFT("left"), CENTER("center"), RIGHT("right");
		public final String val;
		AlignType(String s) { val = s; }
	}
	
	public class Cell {
		public AlignType align;
		public MergeType merged;
		public Cell() {
			align = AlignType.LEFT;
			merged = MergeType.NONE;
		}
		
		/**
		 * Unrecognised strings leave the current value unchanged; setMerged works the same way.
		 */
		public void setAlign(String s) {
			if (AlignType.LEFT.val.equals(s)) {
				align = AlignType.LEFT;
			} else if (AlignType.CENTER.val.equals(s)) {
				align = AlignType.CENTER;
			}  else if (AlignType.RIGHT.val.equals(s)) {
				align = AlignType.RIGHT;
			}
		}
		
		public void setMerged(String s) {
			if (MergeType.NONE.val.equals(s)) {
				merged = MergeType.NONE;
			} else if(MergeType.LEFT.val.equals(s)) {
				merged = MergeType.LEFT;
			} else if (MergeType.UP.val.equals(s)) {
				merged = MergeType.UP;
			}
		}
	}
	
	public final int nRowCnt;
	public final int nColumnCnt;
		
	public final int[] nRowHeight;
	public final int[] nColumnWidth;

	public final Rect rect;
	public Cell[][] cells;
	
	public DioTable(int row, int col, Rect r) {
		
		rect= r;
		nRowCnt = row;
		nColumnCnt = col;

		nRowHeight = new int[row];
		nColumnWidth = new int[col];
		
		// Every cell starts with LEFT alignment and no merge, and every row height and column
		// width starts at 0.
		cells = new Cell[row][col];
		
		for (int i = 0; i < row; i++) {
			for(int j=0; j < col; j++) {
				cells[i][j] = new Cell();
			}
		}
	}
}
