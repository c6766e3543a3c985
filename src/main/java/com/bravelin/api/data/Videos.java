/*
 * Holds URLs for one video in several formats and picks one of them.
 */
package com.bravelin.api.data;

import android.text.TextUtils;

import java.io.Serializable;

public class Videos implements Serializable {
	public String hls_manifest;
	public String webm_file;
	public String original_file;
	public String mp4_file;

	/**
	 * Get best video format to download/stream
	 */
	public String getBest() {
		// best starts as null, so the first check always takes hls_manifest. The checks then keep
		// the first non-empty value in the order HLS, WebM, MP4, original, and leave
		// original_file's value if all are empty.
		String best = null;

		if (TextUtils.isEmpty(best)) {
			best = hls_manifest;
		}

		if (TextUtils.isEmpty(best)) {
			best = webm_file;
		}

		if (TextUtils.isEmpty(best)) {
			best = mp4_file;
		}

		if (TextUtils.isEmpty(best)) {
			best = original_file;
		}

		return best;
	}
}
