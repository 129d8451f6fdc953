/*
 * States of text-to-speech: down, ready, playing or paused.
 */
package com.cyvevo.bookviewer.lib;

public enum TTSState {
	Down,
	Ready,
	Playing,
	Paused
}
