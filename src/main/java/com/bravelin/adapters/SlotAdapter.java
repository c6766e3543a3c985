/*
 * Supplies the symbol images for a slot machine wheel: each wheel index maps to one of three
 * drawables, scaled to a size derived from the screen width and shown in an ImageView. All bitmaps
 * are decoded and scaled in the constructor and kept behind SoftReferences, so under memory
 * pressure they can be collected, and getItem then reloads them on demand.
 */
package com.bravelin.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bravelin.R;
import com.bravelin.tools.Tools;
import com.bravelin.view.widget.slotmachine.adapters.AbstractWheelAdapter;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

public class SlotAdapter extends AbstractWheelAdapter {

    // Image size
    private static final int REFERENCE_SCREEN_WIDTH_DP = 360;
    /**
     * The symbol is 95 by 74 dp on a 360 dp wide screen and is scaled in proportion on other
     * widths.
     */
    private static final int IMAGE_WIDTH_DP = 95;
    private static final int IMAGE_HEIGHT_DP = 74;

    // Slot machine symbols
    private final int[] items = new int[] {
        R.drawable.ic_win_win,
        R.drawable.ic_win_x,
        R.drawable.ic_win_extra_spin };

    // Cached images
    private ArrayList<SoftReference<Bitmap>> images;

    // Layout params for image view
    private final ViewGroup.LayoutParams params;
    private final int               imageWidth;
    private final int               imageHeight;

    // Slot machine context
    private Context context;

    public SlotAdapter(Context context) {
        this.context = context;
        float screenWidth = Tools.getScreenWidthDp(context);
        // For example, a 411 dp screen gives 411 * 95 / 360 = 108 dp wide, and the height is 108 *
        // 74 / 95 = 84 dp after integer division, before both are converted to pixels.
        int imageWidth = (int) (screenWidth * IMAGE_WIDTH_DP / REFERENCE_SCREEN_WIDTH_DP);
        int imageHeight = (imageWidth * IMAGE_HEIGHT_DP / IMAGE_WIDTH_DP);
        this.imageWidth = Tools.dpToPx(imageWidth);
        this.imageHeight = Tools.dpToPx(imageHeight);
        this.params = new ViewGroup.LayoutParams(this.imageWidth, this.imageHeight);

        // One soft reference per symbol, in the same order as items, so index i of images always
        // matches items[i].
        images = new ArrayList<SoftReference<Bitmap>>(items.length);
        for(int id : items) {
            images.add(new SoftReference<Bitmap>(loadImage(id)));
        }
    }

    /**
     * Loads image from resources
     */
    private Bitmap loadImage(int id) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id);
        // Rescales only when the decoded size differs from the target size.
        if(bitmap.getWidth() != imageWidth || bitmap.getHeight() != imageHeight){
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, imageWidth, imageHeight, true);
            // The original is recycled because only the scaled copy is returned and cached.
            bitmap.recycle();
            bitmap = scaled;
        }

        return bitmap;
    }

    @Override
    public int getItemsCount() {
        return items.length;
    }

    @Override
    public View getItem(int index, View cachedView, ViewGroup parent) {
        ImageView img;
        if (cachedView != null) {
            // Cached views are assumed to be ImageViews created by this method.
            img = (ImageView) cachedView;
        } else {
            img = new ImageView(context);
        }

        // Set on every call so that reused views also take the computed size.
        img.setLayoutParams(params);

        Bitmap bitmap = images.get(index).get();
        // The soft reference was cleared, so the symbol is decoded again and the cache slot is
        // refilled.
        if(bitmap == null) {
            bitmap = loadImage(items[index]);
            images.set(index, new SoftReference<>(bitmap));
        }
        img.setImageBitmap(bitmap);
        return img;
    }

}
