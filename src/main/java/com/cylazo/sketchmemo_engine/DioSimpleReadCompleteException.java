/*
 * A SAXException that carries a DioNoteInfo, so throwing it during SAX parsing ends the parse and
 * passes the note to the catcher.
 */
package com.cylazo.sketchmemo_engine;

import com.cylazo.sketchmemo_engine.data.DioNoteInfo;

import org.xml.sax.SAXException;

public class DioSimpleReadCompleteException extends SAXException {
	private static final long serialVersionUID = -3730617927597351998L;
	public DioNoteInfo mNoteInfo;
	public DioSimpleReadCompleteException() {
		
	}
	public DioSimpleReadCompleteException(DioNoteInfo data) {
		mNoteInfo = data;
	}
}
