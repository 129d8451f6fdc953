package com.cyvevo.bookviewer.lib;

/** Highlight colours of bookmarks; the ordinal is stored with the bookmark by the engine. */
public enum BookmarkColor {
	NONE(0x00000000, 0x00000000),
	RED(0x80F0505A, 0x80A02830),
	YELLOW(0x80F8E040, 0x80907818),
	GREEN(0x8060D060, 0x80307830),
	BLUE(0x8060A0F0, 0x80305890);

	public static final BookmarkColor[] VALUES = values();

	private final int bg_light;
	private final int bg_dark;

	BookmarkColor(int bg_light, int bg_dark) {
		this.bg_light = bg_light;
		this.bg_dark = bg_dark;
	}

	public int background_color() {
		return bg_light;
	}

	public int background_color_dark() {
		return bg_dark;
	}
}
