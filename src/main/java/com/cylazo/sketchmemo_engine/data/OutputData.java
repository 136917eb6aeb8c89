/*
 * Mutable holder for one drawing's state: freehand, shape and text sprites, an optional table,
 * undo and redo command stacks, background and thumbnail media, and the last mode and scope, which
 * both start at -1.
 */
package com.cylazo.sketchmemo_engine.data;

import com.cylazo.diodraw.sprites.AbstractSprite;
import com.cylazo.diodraw.sprites.commands.ISpriteCommand;

import java.util.ArrayList;
import java.util.Stack;


public class OutputData {
	public MediaObject mThumbImage;
	
	public int lastMode = -1;
	public int lastScope = -1;
	
	public ArrayList<AbstractSprite> freedraw = new ArrayList<AbstractSprite>();
	public ArrayList<DioShape> shapes = new ArrayList<DioShape>();
	public DioTable table = null;
	public ArrayList<AbstractSprite> strings = new ArrayList<AbstractSprite>();
	
	public Stack<ISpriteCommand> mRedoStack = new Stack<ISpriteCommand>();
	public Stack<ISpriteCommand> mUndoStack = new Stack<ISpriteCommand>();
	
	public MediaObject mBgImage =null;
}
