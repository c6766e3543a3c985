/*
 * Shows an event's timetable days as a list of dated rows, each with a switch that reflects
 * whether the day is among the post's chosen event days. setPost fills the backing list from the
 * post's event, and onBindViewHolder formats each stored string as a date and asks setChecked for
 * the switch state. Every day row shares one click listener. The row's position is stored as the
 * view's tag, so getPosition and getItem can map a clicked view back to its day string.
 */
package com.bravelin.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.api.data.community.PostAdd;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;

import java.util.ArrayList;

public class PostAddEventDaysRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  /**
   * Day strings in display order; addAll and add never store null entries here.
   */
  @NonNull private final ArrayList<String> data;
  @NonNull private final LayoutInflater inflater;
  @NonNull private final View.OnClickListener listener;
  /**
   * Source of the checked state; it stays null until setPost gets a post whose event has timetable
   * days.
   */
  @Nullable private PostAdd post;
  
  public PostAddEventDaysRecyclerAdapter(@NonNull Context context, @NonNull View.OnClickListener listener){
    this.data=new ArrayList<>();
    this.inflater=LayoutInflater.from(context);
    this.listener=listener;
  }
  
  /**
   * A null post, a post without an event, or an event without timetable days is ignored, so the
   * previous post and rows stay in place.
   */
  public void setPost(@Nullable PostAdd post){
    if(post!=null && post._event!=null && post._event.hasTimetableDays()) {
      this.post = post;
      clear();
      addAll(post._event.timetable_days);
    }
  }
  
  @Override
  public int getItemViewType(final int position){
    // Since addAll and add skip nulls, stored days normally map to the day row type.
    if(data.get(position)!=null)return DayViewHolder.TYPE;
    return EmptyViewHolder.TYPE;
  }
  
  @Override
  @NonNull public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType){
    switch(viewType){
      // Any unknown view type falls through to the empty-row case.
      default:
      case EmptyViewHolder.TYPE: {
        final View view=inflater.inflate(R.layout.list_view_row_empty,parent,false);
        return new EmptyViewHolder(view);
      }
      case DayViewHolder.TYPE: {
        final View view=inflater.inflate(R.layout.list_view_row_post_add_day,parent,false);
        // Clicks go to the whole row, not the switch; the listener reads the tag set in
        // onBindViewHolder to find the day.
        ViewHelper.setClickListener(view,listener);
        return new DayViewHolder(view);
      }
    }
  }
  
  @Override
  public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position){
    FontHelper.setTypeface(holder.itemView);
    if(holder instanceof DayViewHolder){
      final DayViewHolder h=(DayViewHolder)holder;
      final String item=data.get(position);
      // The position is stored as an Integer tag, which getPosition reads back later.
      h.itemView.setTag(position);
      // The day string is parsed by BaseResponse.getDate with a null fallback and shown in the
      // application's date format.
      ViewHelper.setOrHide(h.mText,BaseResponse.getDate(item,null),BaseApplication.DateFormat);
      setChecked(item,h);
    }
  }
  
  private void setChecked(final String item, final DayViewHolder holder){
    // The switch is on only when a post is set, it has an event-day collection, and hasEventDay
    // reports the given day.
    final boolean checked=post!=null && post._event_days!=null && post.hasEventDay(item);
    holder.mSwitch.setChecked(checked);
  }

  @Override
  public int getItemCount(){
    return data.size();
  }
  
  /**
   * Returns RecyclerView.NO_POSITION for a view that has never been bound, because such a view has
   * no tag.
   */
  public int getPosition(@NonNull View view){
    final Integer position=(Integer)view.getTag();
    if(position==null)return RecyclerView.NO_POSITION;
    return position;
  }
  
  @Nullable
  public String getItem(@NonNull View view){
    return getItem(getPosition(view));
  }
  
  @Nullable
  public String getItem(final int position){
    // Out-of-range positions, including NO_POSITION (-1), give null instead of throwing.
    if(position<0 || data.size()<=position)return null;
    return data.get(position);
  }
  
  public void clear(){
    data.clear();
  }
  
  /**
   * Null or empty lists are ignored, and null entries inside a list are skipped one by one.
   */
  public void addAll(@Nullable final ArrayList<? extends String> list){
    if(list==null || list.isEmpty())return;
    for(String item:list){
      if(item==null)continue;
      data.add(item);
    }
  }
  
  public void add(@Nullable final String item){
    if(item==null)return;
    data.add(item);
  }
  
  public boolean isEmpty(){
    return data==null || data.isEmpty();
  }
  
  public static class EmptyViewHolder extends RecyclerView.ViewHolder {
    public static final int TYPE=2;
    public EmptyViewHolder(@NonNull final View view){
      super(view);
    }
  }
  
  public static class DayViewHolder extends RecyclerView.ViewHolder {
    public static final int TYPE=1;
    @NonNull
    public final TextView mText;
    @NonNull
    public final SwitchCompat mSwitch;
    public DayViewHolder(@NonNull final View view){
      super(view);
      mText=view.findViewById(R.id.text);
      mSwitch=view.findViewById(R.id.check);
      FontHelper.setTypeface(view);
    }
  }
}
