/*
 * Lists location suggestions of two kinds, Place results and AutocompleteCityEntry results, in one
 * list. getItemViewType picks a row type from the item's class, and onBindViewHolder fills the
 * same two-line layout from the matching helper's first- and second-line functions. For Place
 * items, the mode set through setMode chooses POI text or city text. Each row's position is stored
 * as its tag, so the shared click listener can find the item that was chosen.
 */
package com.bravelin.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.adapters.autocomplete.AppicGeocoderAutocompleteAdapter;
import com.bravelin.adapters.autocomplete.TomTomAutocompleteAdapter;
import com.bravelin.api.tomtom.data.Place;
import com.bravelin.apigeocoder.contracts.AutocompleteCityEntry;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.view.fragment.community.PostAdd09LocationFragment;

public class PostAddLocationAutocompleteRecyclerAdapter extends BaseRecyclerAdapter<Object> {
  
  @NonNull private final View.OnClickListener listener;
  /**
   * Compared against PostAdd09LocationFragment.Mode.POI; until setMode is called it holds the int
   * default, 0.
   */
  private int mode;
  
  public PostAddLocationAutocompleteRecyclerAdapter(@NonNull final Context context, @NonNull final View.OnClickListener listener){
    super(context);
    this.listener=listener;
  }
  
  @Override
  public int getItemViewType(final int position){
    // A null item, or one of any other class, falls back to the base adapter's view type.
    final Object item=data.get(position);
    if(item!=null){
      if(item instanceof Place){
        return LocationPOIViewHolder.TYPE;
      }else if(item instanceof AutocompleteCityEntry){
        return LocationCityViewHolder.TYPE;
      }
    }
    return super.getItemViewType(position);
  }
  
  @Override
  @NonNull public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType){
    switch(viewType){
      // Unknown types, including the base adapter's own, are built by BaseRecyclerAdapter.
      default: {
        return super.onCreateViewHolder(parent,viewType);
      }
      case LocationPOIViewHolder.TYPE: {
        final View view=inflater.inflate(R.layout.list_view_row_post_add_location_autocomplete,parent,false);
        ViewHelper.setClickListener(view,listener);
        return new LocationPOIViewHolder(view);
      }
      case LocationCityViewHolder.TYPE: {
        // Both suggestion kinds inflate the same row layout; only the holder class differs, so
        // binding can tell them apart.
        final View view=inflater.inflate(R.layout.list_view_row_post_add_location_autocomplete,parent,false);
        ViewHelper.setClickListener(view,listener);
        return new LocationCityViewHolder(view);
      }
    }
  }
  
  @Override
  public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position){
    if(holder instanceof LocationPOIViewHolder){
      final LocationPOIViewHolder h=(LocationPOIViewHolder)holder;
      final Place item=(Place)data.get(position);
      // The shared click listener uses this tag to map the tapped row to its position in data.
      h.itemView.setTag(position);
      // In POI mode the first line is the POI text; in any other mode the Place is shown as a
      // city. The second line below follows the same choice.
      ViewHelper.setOrHide(h.mName,mode==PostAdd09LocationFragment.Mode.POI ? TomTomAutocompleteAdapter.getPoiFirstLine(item) : TomTomAutocompleteAdapter.getCityFirstLine(item));
      ViewHelper.setOrHide(h.mCity,mode==PostAdd09LocationFragment.Mode.POI ? TomTomAutocompleteAdapter.getPoiSecondLine(item) : TomTomAutocompleteAdapter.getCitySecondLine(item));
    }else if(holder instanceof LocationCityViewHolder){
      final LocationCityViewHolder h=(LocationCityViewHolder)holder;
      final AutocompleteCityEntry item=(AutocompleteCityEntry)data.get(position);
      h.itemView.setTag(position);
      ViewHelper.setOrHide(h.mName,AppicGeocoderAutocompleteAdapter.getCityFirstLine(item));
      ViewHelper.setOrHide(h.mCity,AppicGeocoderAutocompleteAdapter.getCitySecondLine(item));
    }
  }
  
  /**
   * Rows already on screen keep their text until they are bound again.
   */
  public void setMode(final int mode){
    this.mode=mode;
  }
  
  public static class LocationPOIViewHolder extends RecyclerView.ViewHolder {
    public static final int TYPE=1;
    @NonNull
    public final TextView mName;
    @NonNull
    public final TextView mCity;
    public LocationPOIViewHolder(@NonNull final View view){
      super(view);
      mName=view.findViewById(R.id.name);
      mCity=view.findViewById(R.id.city);
      FontHelper.setTypeface(view);
    }
  }
  
  public static class LocationCityViewHolder extends RecyclerView.ViewHolder {
    public static final int TYPE=2;
    @NonNull
    public final TextView mName;
    @NonNull
    public final TextView mCity;
    public LocationCityViewHolder(@NonNull final View view){
      super(view);
      mName=view.findViewById(R.id.name);
      mCity=view.findViewById(R.id.city);
      FontHelper.setTypeface(view);
    }
  }
}
