/*
 * Tracks one local photo upload: its file and path, progress, an error message and an optional
 * size. It also caches a display height computed like Photo's, but without the original-dimension
 * step.
 */
package com.bravelin.api.data;

import android.text.TextUtils;

import com.bravelin.tools.ViewHelper;

import java.io.File;
import java.io.Serializable;

public class PhotoUpload implements Serializable, HasId {
	public Integer width;
	public Integer height;
    public int heightInAspect;
	
	public int id;
	public String name;
	public File file;
	public int progress;
	public String error;
	public String path;
	
	@Override
	public int getId() {
		return id;
	}
	
	public boolean hasError(){
		return !TextUtils.isEmpty(error);
	}
	
	/**
	 * Counts as in progress whenever no error text is set, whatever the progress value is.
	 */
	public boolean hasProgress(){
		return !hasError();
	}

    public boolean hasSize(){
        return width != null
                && height != null;
    }

    /**
     * Cached once non-zero; a result of 0 is computed again on the next call.
     */
    public void ensureHeightInAspect(int viewWidth, int presetHeight){
        if(heightInAspect == 0){
            heightInAspect = getHeightInAspect(viewWidth, presetHeight);
        }
    }

    private int getHeightInAspect(int viewWidth, int presetHeight){
        if(hasSize()) {
            return ViewHelper.getHeightInAspect(height, width, viewWidth, true);
        } else if (presetHeight > 0) {
            return ViewHelper.getHeightInAspect(presetHeight, viewWidth, viewWidth, true);
        }

        return 0;
    }
}
