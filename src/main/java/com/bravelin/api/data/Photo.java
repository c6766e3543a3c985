/*
 * Models an API photo that has several alternative URL fields, sizes and an optional uploader. The
 * factory methods build a Photo from an Event cover or a Slider, copying only the size and photo
 * URL. Several getters fill in missing values lazily and keep them in the fields: getPhoto falls
 * back through url, standard_resolution and standard, getThumbnail falls back to getPhoto, and
 * ensureHeightInAspect stores a computed display height. Equality and hashing use only id, while
 * getIndexByPhoto matches a photo by id, thumbnail or photo URL.
 */
package com.bravelin.api.data;

import android.text.TextUtils;

import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.tools.ViewHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

public class Photo implements Serializable, HasId {
	private static final long serialVersionUID = 5582060472389268346L;
	public Integer id;
	public String uploaded_at;
    public Integer width;
	public Integer height;
    public int heightInAspect;
	public Integer likes;
	public Boolean user_like;
	public String photo;
	public String thumbnail;
	public String medium;
	public String url;
	public String low_resolution;
	public String standard_resolution;
	public String standard;
    public String name;

    public Integer original_width;
    public Integer original_height;
    public String source;

	/**
	 * Passed back into BaseResponse.getDate on every getUploadedAt call and replaced by its
	 * result; it is null until the first call.
	 */
	private Calendar uploaded_at_calendar = null;
	
	public PhotoUser user;
	
	public static class PhotoUser implements Serializable, HasId {
		public String name;
		public String photo;
		public Integer profile_id;

        @Override
        public int getId() {
            // Returns -1 when profile_id is missing, the same sentinel Photo.getId uses for a
            // missing id.
            return profile_id == null ? -1 : profile_id.intValue();
        }
    }

    public static Photo coverFrom(Event event) {
        if (event == null) {
            return null;
        }

        Slider coverSlider = event.getFirstSlider();

        // Without a slider, only the event's own photo URL is copied, so width and height stay
        // null and hasSize returns false.
        if (coverSlider == null) {
            Photo coverPhoto = new Photo();
            coverPhoto.photo = event.photo;
            return coverPhoto;
        }

        Photo coverPhoto = Photo.from(coverSlider);
        return coverPhoto;
    }


    public static Photo from(Slider slider) {
        if (slider == null) {
            return null;
        }
        Photo sliderAsPhoto = new Photo();
        sliderAsPhoto.width = slider.width;
        sliderAsPhoto.height = slider.height;
        sliderAsPhoto.photo = slider.photo;
        return sliderAsPhoto;
    }

	public Photo() {}
	
	public Photo(String photo) {
		this.photo = photo;
	}
	
	public Calendar getUploadedAt() {
		uploaded_at_calendar = BaseResponse.getDate(uploaded_at, uploaded_at_calendar);
		return uploaded_at_calendar;
	}

    public boolean hasSize(){
        return width != null
                && height != null;
    }

    public boolean hasOriginalSize(){
        return original_width != null
                && original_height != null;
    }


    /**
     * Computes only while heightInAspect is 0, so the first non-zero result is kept. A result of
     * 0, when no sizes or preset height are known, is computed again on the next call.
     */
    public void ensureHeightInAspect(int viewWidth, int presetHeight){
        if(heightInAspect == 0){
            heightInAspect = getHeightInAspect(viewWidth, presetHeight);
        }
    }

    /**
     * Prefers the original dimensions, then width and height, and last passes presetHeight as the
     * height with viewWidth as the width. It returns 0 when none of these are available.
     */
    private int getHeightInAspect(int viewWidth, int presetHeight){
        if(hasOriginalSize()) {
            return ViewHelper.getHeightInAspect(original_height, original_width, viewWidth, true);
        } else if (hasSize()) {
            return ViewHelper.getHeightInAspect(height, width, viewWidth, true);
        } else if (presetHeight > 0) {
            return ViewHelper.getHeightInAspect(presetHeight, viewWidth, viewWidth, true);
        } else {
            return 0;
        }
    }

    /**
     * Overwrites photo with the first non-empty value among url, standard_resolution and standard,
     * so later calls skip the fallbacks. If all of them are empty, the result is still null or
     * empty.
     */
    public String getPhoto(){
        if(TextUtils.isEmpty(photo)){
            photo = url;
        }
        if(TextUtils.isEmpty(photo)){
            photo = standard_resolution;
        }
        if(TextUtils.isEmpty(photo)){
            photo = standard;
        }
        return photo;
    }

    /**
     * Fills thumbnail from getPhoto once, which may in turn fill photo as well.
     */
    public String getThumbnail(){
        if(TextUtils.isEmpty(thumbnail)) {
            thumbnail = getPhoto();
        }
        return thumbnail;
    }

    public String getMedium(){
        return medium;
    }

    @Override
    public boolean equals(Object object) {
        if(this == object){
            return true;
        }

        if(object == null
                || object.getClass() != getClass()){
            return false;
        }

        Photo that = (Photo) object;

        // Two photos without ids compare equal. hashCode agrees with this, because both give 31 *
        // 7 + 0 = 217.
        if (this.id == null && that.id == null) {
            return true;
        }

        if (this.id != null
                && that.id != null
                && this.id.intValue() == that.id.intValue()) {
            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 31 * hash + (id == null ? 0 : id.intValue());

        return hash;
    }

    @Override
    public int getId() {
        return this.id == null ? -1 : id.intValue();
    }

    public static int getIndexByPhoto(ArrayList<Photo> photos, Photo photo) {
        if(photos == null){
            return -1;
        }
        if(photo == null){
            return -1;
        }
        int count = photos.size();
        for(int i=0; i<count; i++){
            Photo current = photos.get(i);
            if(current == null){
                continue;
            }
            // A getId of -1 means the photo has no id, so an id match is not attempted for it.
            if(current.getId() != -1 && current.getId() == photo.getId()){
                return i;
            }

            // Reaching this line calls getThumbnail and getPhoto on both photos, which can fill
            // their thumbnail and photo fields as a side effect. The id check runs first, then the
            // thumbnail check, then the photo check.
            if(TextUtils.equals(current.getThumbnail(), photo.getThumbnail())){
                return i;
            }

            if(TextUtils.equals(current.getPhoto(), photo.getPhoto())){
                return i;
            }
        }

        return -1;
    }

    /**
     * Requires a non-empty uploader name, not just a non-null user.
     */
    public boolean hasUser(){
        return user != null
                && !TextUtils.isEmpty(user.name);
    }

    public boolean isUser(int person_id) {
        return user != null
                && user.getId() == person_id;
    }

    public boolean hasThumbnail(){
        return !TextUtils.isEmpty(thumbnail);
    }

    /**
     * A missing width or height reads as 0.
     */
    public int getWidth(){
        return width == null ? 0 : width.intValue();
    }

    public int getHeight(){
        return height == null ? 0 : height.intValue();
    }
}
