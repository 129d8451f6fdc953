package com.cyvevo.bookviewer;

/** What touches on the book do: read, edit the crop frame, or edit the screenshot frame. */
public enum ReaderMode {
	READER,
	CROP_EDITOR,
	SHOT_EDITOR
}
