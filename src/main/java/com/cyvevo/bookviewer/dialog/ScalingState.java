package com.cyvevo.bookviewer.dialog;

import android.os.Bundle;

/**
 * Marks a pinch scaling in progress. The frame's scale transit does the scaling; this state keeps
 * the scale the gesture started from and its limits.
 */
public class ScalingState extends StateFragment {

	public static ScalingState makeInstance(float scale0, float min_scale, float max_scale) {
		ScalingState fr = new ScalingState();
		Bundle args = new Bundle();
		args.putFloat("scale0", scale0);
		args.putFloat("min_scale", min_scale);
		args.putFloat("max_scale", max_scale);
		fr.setArguments(args);
		return fr;
	}
}
