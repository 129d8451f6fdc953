/*
 * Lists the reader's commands in a fixed order, each carrying the string resources of its group
 * and its name. The declaration order is load-bearing: VALUES caches it, CmdListAdapter builds its
 * groups and child ids from it, and GesturesView maps list positions back to commands through it.
 * Moving, inserting or removing a constant therefore shifts every later ordinal. Renaming one
 * changes what valueOfString finds, because lookup goes by the constant's name.
 */
package com.cyvevo.bookviewer;

/**
 * Commands the reader runs from tap areas, gestures, keys, menus and notifications, each with the
 * string resources of its group and its name. The navigation commands stand in one run from
 * GoDocBegin to GoDocEnd; code tests that range by ordinal.
 */
public enum Cmd {
	// None
	NoOp(R.string.cmdgroup_None, R.string.cmd_NoOp),
	// Navigate
	GoDocBegin(R.string.cmdgroup_Navigate, R.string.cmd_GoDocBegin),
	/**
	 * The order inside the navigation run goes from the start of the document through growing
	 * steps up, then down, to its end.
	 */
	GoPageUp(R.string.cmdgroup_Navigate, R.string.cmd_GoPageUp),
	GoScreenUp(R.string.cmdgroup_Navigate, R.string.cmd_GoScreenUp),
	GoScrollUp(R.string.cmdgroup_Navigate, R.string.cmd_GoScrollUp),
	GoScrollDn(R.string.cmdgroup_Navigate, R.string.cmd_GoScrollDn),
	GoScreenDn(R.string.cmdgroup_Navigate, R.string.cmd_GoScreenDn),
	GoPageDn(R.string.cmdgroup_Navigate, R.string.cmd_GoPageDn),
	GoDocEnd(R.string.cmdgroup_Navigate, R.string.cmd_GoDocEnd),
	/**
	 * NavBack and the commands after it lie past GoDocEnd, so an ordinal range test from
	 * GoDocBegin to GoDocEnd leaves them out; a constant inserted inside the run would fall into
	 * that range.
	 */
	NavBack(R.string.cmdgroup_Navigate, R.string.cmd_NavBack),
	NavBackStealth(R.string.cmdgroup_Navigate, R.string.cmd_NavBackStealth),
	NavForward(R.string.cmdgroup_Navigate, R.string.cmd_NavForward),
	NavForwardStealth(R.string.cmdgroup_Navigate, R.string.cmd_NavForwardStealth),
	// Document
	DocOpen(R.string.cmdgroup_Document, R.string.cmd_DocOpen),
	DocClose(R.string.cmdgroup_Document, R.string.cmd_DocClose),
	DocBrowse(R.string.cmdgroup_Document, R.string.cmd_DocBrowse),
	SaveState(R.string.cmdgroup_Document, R.string.cmd_SaveState),
	ScreenShot(R.string.cmdgroup_Document, R.string.cmd_ScreenShot),
	SyncWithCloud(R.string.cmdgroup_Document, R.string.cmd_SyncWithCloud),
	OpenBookshelf(R.string.cmdgroup_Document, R.string.cmd_OpenBookshelf),
	OpenReadRate(R.string.cmdgroup_Document, R.string.cmd_OpenReadRate),
	ShowAbout(R.string.cmdgroup_Document, R.string.cmd_ShowAbout),
	ConfigApplication(R.string.cmdgroup_Document, R.string.cmd_ConfigApplication),
	DisplayUsingCover(R.string.cmdgroup_Document, R.string.cmd_DisplayUsingCover),
	OpenOnReaderFlex(R.string.cmdgroup_Document, R.string.cmd_OpenOnReaderFlex),
	// Display
	DmodeScreen(R.string.cmdgroup_Display, R.string.cmd_DmodeScreen),
	DmodeBook(R.string.cmdgroup_Display, R.string.cmd_DmodeBook),
	DmodeScroll(R.string.cmdgroup_Display, R.string.cmd_DmodeScroll),
	DmodeScrollAuto(R.string.cmdgroup_Display, R.string.cmd_DmodeScrollAuto),
	DscaleOrigScale(R.string.cmdgroup_Display, R.string.cmd_DscaleOrigScale),
	DscaleFitWidth(R.string.cmdgroup_Display, R.string.cmd_DscaleFitWidth),
	DscaleFitHeight(R.string.cmdgroup_Display, R.string.cmd_DscaleFitHeight),
	DscaleFitScreen(R.string.cmdgroup_Display, R.string.cmd_DscaleFitScreen),
	DzoomAuto(R.string.cmdgroup_Display, R.string.cmd_DzoomAuto),
	ShowColumns(R.string.cmdgroup_Display, R.string.cmd_ShowColumns),
	PDFReflowOn(R.string.cmdgroup_Display, R.string.cmd_PDFReflowOn),
	PDFReflowOff(R.string.cmdgroup_Display, R.string.cmd_PDFReflowOff),
	PDFReflowToggle(R.string.cmdgroup_Display, R.string.cmd_PDFReflowToggle),
	BorderCropOn(R.string.cmdgroup_Display, R.string.cmd_BorderCropOn),
	BorderCropOff(R.string.cmdgroup_Display, R.string.cmd_BorderCropOff),
	BorderCropToggle(R.string.cmdgroup_Display, R.string.cmd_BorderCropToggle),
	CutInTwineOn(R.string.cmdgroup_Display, R.string.cmd_CutInTwineOn),
	CutInTwineOff(R.string.cmdgroup_Display, R.string.cmd_CutInTwineOff),
	CutInTwineToggle(R.string.cmdgroup_Display, R.string.cmd_CutInTwineToggle),
	FullscreenOn(R.string.cmdgroup_Display, R.string.cmd_FullscreenOn),
	FullscreenOff(R.string.cmdgroup_Display, R.string.cmd_FullscreenOff),
	FullscreenToggle(R.string.cmdgroup_Display, R.string.cmd_FullscreenToggle),
	ImmersiveOn(R.string.cmdgroup_Display, R.string.cmd_ImmersiveOn),
	ImmersiveOff(R.string.cmdgroup_Display, R.string.cmd_ImmersiveOff),
	ImmersiveToggle(R.string.cmdgroup_Display, R.string.cmd_ImmersiveToggle),
	RotationLockOn(R.string.cmdgroup_Display, R.string.cmd_RotationLockOn),
	RotationLockOff(R.string.cmdgroup_Display, R.string.cmd_RotationLockOff),
	RotationLockToggle(R.string.cmdgroup_Display, R.string.cmd_RotationLockToggle),
	// Backlight
	BacklightLockOn(R.string.cmdgroup_Backlight, R.string.cmd_BacklightLockOn),
	BacklightLockOff(R.string.cmdgroup_Backlight, R.string.cmd_BacklightLockOff),
	BacklightLockToggle(R.string.cmdgroup_Backlight, R.string.cmd_BacklightLockToggle),
	BacklightSystem(R.string.cmdgroup_Backlight, R.string.cmd_BacklightSystem),
	BacklightBrighter(R.string.cmdgroup_Backlight, R.string.cmd_BacklightBrighter),
	BacklightDarker(R.string.cmdgroup_Backlight, R.string.cmd_BacklightDarker),
	// Scrolling
	AutoScrollOn(R.string.cmdgroup_Scrolling, R.string.cmd_AutoScrollOn),
	AutoScrollOff(R.string.cmdgroup_Scrolling, R.string.cmd_AutoScrollOff),
	AutoScrollToggle(R.string.cmdgroup_Scrolling, R.string.cmd_AutoScrollToggle),
	AutoScrollFaster(R.string.cmdgroup_Scrolling, R.string.cmd_AutoScrollFaster),
	AutoScrollSlower(R.string.cmdgroup_Scrolling, R.string.cmd_AutoScrollSlower),
	// Input
	InputTouchlessOn(R.string.cmdgroup_Input, R.string.cmd_InputTouchlessOn),
	InputTouchlessOff(R.string.cmdgroup_Input, R.string.cmd_InputTouchlessOff),
	InputTouchlessToggle(R.string.cmdgroup_Input, R.string.cmd_InputTouchlessToggle),
	InputGesturingOn(R.string.cmdgroup_Input, R.string.cmd_InputGesturingOn),
	InputGesturingOff(R.string.cmdgroup_Input, R.string.cmd_InputGesturingOff),
	InputGesturingOnce(R.string.cmdgroup_Input, R.string.cmd_InputGesturingOnce),
	InputGesturingToggle(R.string.cmdgroup_Input, R.string.cmd_InputGesturingToggle),
	InputScalingOn(R.string.cmdgroup_Input, R.string.cmd_InputScalingOn),
	InputScalingOff(R.string.cmdgroup_Input, R.string.cmd_InputScalingOff),
	InputScalingOnce(R.string.cmdgroup_Input, R.string.cmd_InputScalingOnce),
	InputScalingToggle(R.string.cmdgroup_Input, R.string.cmd_InputScalingToggle),
	InputScrollingOn(R.string.cmdgroup_Input, R.string.cmd_InputScrollingOn),
	InputScrollingOff(R.string.cmdgroup_Input, R.string.cmd_InputScrollingOff),
	InputScrollingOnce(R.string.cmdgroup_Input, R.string.cmd_InputScrollingOnce),
	InputScrollingToggle(R.string.cmdgroup_Input, R.string.cmd_InputScrollingToggle),
	InputSelectingOn(R.string.cmdgroup_Input, R.string.cmd_InputSelectingOn),
	InputSelectingOff(R.string.cmdgroup_Input, R.string.cmd_InputSelectingOff),
	InputSelectingOnce(R.string.cmdgroup_Input, R.string.cmd_InputSelectingOnce),
	InputSelectingToggle(R.string.cmdgroup_Input, R.string.cmd_InputSelectingToggle),
	// Dialogs
	ShowToolbars(R.string.cmdgroup_Dialogs, R.string.cmd_ShowToolbars),
	ShowDashbar(R.string.cmdgroup_Dialogs, R.string.cmd_ShowDashbar),
	ShowDiskbar(R.string.cmdgroup_Dialogs, R.string.cmd_ShowDiskbar),
	ShowAllBars(R.string.cmdgroup_Dialogs, R.string.cmd_ShowAllBars),
	DlgSearch(R.string.cmdgroup_Dialogs, R.string.cmd_DlgSearch),
	DlgEditMarks(R.string.cmdgroup_Dialogs, R.string.cmd_DlgEditMarks),
	DlgDisplayModes(R.string.cmdgroup_Dialogs, R.string.cmd_DlgDisplayModes),
	DlgSelectFont(R.string.cmdgroup_Dialogs, R.string.cmd_DlgSelectFont),
	DlgTOC(R.string.cmdgroup_Dialogs, R.string.cmd_DlgTOC),
	DlgTTS(R.string.cmdgroup_Dialogs, R.string.cmd_DlgTTS),
	ShowBookInfo(R.string.cmdgroup_Dialogs, R.string.cmd_ShowBookInfo),
	ShowTOC(R.string.cmdgroup_Dialogs, R.string.cmd_ShowTOC),
	ShowNotes(R.string.cmdgroup_Dialogs, R.string.cmd_ShowNotes),
	ShowBookmarks(R.string.cmdgroup_Dialogs, R.string.cmd_ShowBookmarks),
	ShowCropEditor(R.string.cmdgroup_Dialogs, R.string.cmd_ShowCropEditor),
	EditXGUI(R.string.cmdgroup_Dialogs, R.string.cmd_EditXGUI),
	EditThemes(R.string.cmdgroup_Dialogs, R.string.cmd_EditThemes),
	// Bookmarks
	BookmarkOn(R.string.cmdgroup_Bookmarks, R.string.cmd_BookmarkOn),
	BookmarkOff(R.string.cmdgroup_Bookmarks, R.string.cmd_BookmarkOff),
	BookmarkToggle(R.string.cmdgroup_Bookmarks, R.string.cmd_BookmarkToggle),
	// Speech
	TTSInitialize(R.string.cmdgroup_Speech, R.string.cmd_TTSInitialize),
	TTSPlay(R.string.cmdgroup_Speech, R.string.cmd_TTSPlay),
	TTSPlayTo(R.string.cmdgroup_Speech, R.string.cmd_TTSPlayTo),
	TTSPause(R.string.cmdgroup_Speech, R.string.cmd_TTSPause),
	TTSResume(R.string.cmdgroup_Speech, R.string.cmd_TTSResume),
	TTSStop(R.string.cmdgroup_Speech, R.string.cmd_TTSStop),
	TTSShutdown(R.string.cmdgroup_Speech, R.string.cmd_TTSShutdown),
	TTSSystemSettings(R.string.cmdgroup_Speech, R.string.cmd_TTSSystemSettings),
	TTSScanEngines(R.string.cmdgroup_Speech, R.string.cmd_TTSScanEngines),
	// Colors
	ColorPresetDay(R.string.cmdgroup_Colors, R.string.cmd_ColorPresetDay),
	ColorPresetNight(R.string.cmdgroup_Colors, R.string.cmd_ColorPresetNight),
	ColorPresetPaper(R.string.cmdgroup_Colors, R.string.cmd_ColorPresetPaper),
	ColorPresetUser(R.string.cmdgroup_Colors, R.string.cmd_ColorPresetUser),
	ColorPresetInvert(R.string.cmdgroup_Colors, R.string.cmd_ColorPresetInvert),
	FontStyleSerif(R.string.cmdgroup_Colors, R.string.cmd_FontStyleSerif),
	FontStyleSans(R.string.cmdgroup_Colors, R.string.cmd_FontStyleSans),
	FontStyleToggle(R.string.cmdgroup_Colors, R.string.cmd_FontStyleToggle),
	FontSerifToggle(R.string.cmdgroup_Colors, R.string.cmd_FontSerifToggle),
	// Crop
	CropTargetWholeDoc(R.string.cmdgroup_Crop, R.string.cmd_CropTargetWholeDoc),
	CropTargetInterlaced(R.string.cmdgroup_Crop, R.string.cmd_CropTargetInterlaced),
	CropTargetCurrPage(R.string.cmdgroup_Crop, R.string.cmd_CropTargetCurrPage),
	CropTargetAuto(R.string.cmdgroup_Crop, R.string.cmd_CropTargetAuto),
	CropTargetReset(R.string.cmdgroup_Crop, R.string.cmd_CropTargetReset),
	/**
	 * The last constant; VALUES ends here.
	 */
	CropTargetNone(R.string.cmdgroup_Crop, R.string.cmd_CropTargetNone);

	/**
	 * values() builds a new array on each call; this one is built once, in declaration order, and
	 * is what the list code scans and indexes.
	 */
	public static final Cmd[] VALUES = values();

	/**
	 * Shared by every command of a group; CmdListAdapter uses it both as the group key and as the
	 * group's id.
	 */
	public final int group_res_id;
	/**
	 * The name's string resource, shown in the command lists and the gesture editor.
	 */
	public final int cmd_res_id;

	/**
	 * Stores the two resource ids of each constant; R.string gives them at compile time.
	 */
	Cmd(int group_res_id, int cmd_res_id) {
		this.group_res_id = group_res_id;
		this.cmd_res_id = cmd_res_id;
	}

	/** The command named name, or NoOp for null or an unknown name. */
	public static Cmd valueOfString(String name) {
		// A linear, case-sensitive match on the constant's name: "GoPageUp" gives GoPageUp, while
		// "gopageup" or null gives NoOp, as does "NoOp" itself, so the result cannot tell an
		// unknown name from NoOp.
		if (name != null)
			for (Cmd c : VALUES)
				if (c.name().equals(name))
					return c;
		return NoOp;
	}
}
