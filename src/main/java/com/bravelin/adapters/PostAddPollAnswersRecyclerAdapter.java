/*
 * Edits poll answers as a reorderable list of editable text rows followed by an add-answer footer.
 * Each answer row owns a TextWatcher that writes typed text back into data at the row's current
 * position, which onBindViewHolder updates because holders are recycled. ensureFooter keeps the
 * footer after the last answer only while fewer than max answers exist. Remove buttons appear only
 * beyond the first min answers, and a drag handle starts an ItemTouchHelper drag for reordering.
 */
package com.bravelin.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;

public class PostAddPollAnswersRecyclerAdapter extends BaseRecyclerAdapter<Object> {
  
  @NonNull private final View.OnClickListener listener;
  @NonNull private final ItemTouchHelper itemTouchHelper;
  @NonNull private final String hintFormat;
  /**
   * The first min answers cannot be removed; max is the answer count at which the add footer
   * disappears.
   */
  private final int min;
  private final int max;
  private final int width;
  
  public PostAddPollAnswersRecyclerAdapter(@NonNull final Context context, final int min, final int max, @NonNull final View.OnClickListener listener, @NonNull final ItemTouchHelper touchHelper){
    super(context);
    this.listener=listener;
    this.itemTouchHelper=touchHelper;
    this.width=Tools.dpToPx(48);
    this.hintFormat=context.getString(R.string.post_add_poll_answers_answer_hint_format);
    this.min=min;
    this.max=max;
  }
  
  @Override
  public int getItemViewType(final int position){
    // Null items and items of unknown class both give -1, which onCreateViewHolder passes to the
    // base adapter.
    final Object item=getItem(position);
    if(item==null){
      return -1;
    }else if(item instanceof String){
      return AnswerViewHolder.TYPE;
    }else if(item instanceof Footer){
      return FooterViewHolder.TYPE;
    }
    return -1;
  }
  
  @Override
  @NonNull public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType){
    switch(viewType){
      default: {
        return super.onCreateViewHolder(parent,viewType);
      }
      case AnswerViewHolder.TYPE: {
        final View view=inflater.inflate(R.layout.list_view_row_post_add_poll_answer,parent,false);
        // Each answer holder gets its own watcher instance, since one watcher tracks one row's
        // position.
        return new AnswerViewHolder(view,listener,new AnswerEditTextListener(),itemTouchHelper);
      }
      case FooterViewHolder.TYPE: {
        final View view=inflater.inflate(R.layout.list_view_row_post_add_poll_answer_add,parent,false);
        ViewHelper.setClickListener(view,listener);
        return new FooterViewHolder(view);
      }
    }
  }
  
  @Override
  public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position){
    if(holder instanceof AnswerViewHolder){
      final AnswerViewHolder h=(AnswerViewHolder)holder;
      final String item=(String)getItem(position);
      h.itemView.setTag(position);
      h.mRemove.setTag(position);
      // The position is updated before the text is set, so if setting the text fires the watcher,
      // it writes into this item and not the holder's previous one.
      h.mTextWatcher.updatePosition(position);
      ViewHelper.set(h.mText,item);
      // The hint counts from 1. For example, position 0 shows the format filled with 1.
      h.mText.setHint(String.format(hintFormat,position+1));
      // Shows the remove button when position is at least min. With min = 2, rows 0 and 1 hide it
      // and row 2 shows it.
      ViewHelper.setVisible(h.mRemove,position>min-1);
    }else if(holder instanceof FooterViewHolder){
      final FooterViewHolder h=(FooterViewHolder)holder;
      h.itemView.setTag(position);
    }
  }
  
  /**
   * Calls removeOfInstance for Footer first, then inserts a new footer right after the answers.
   * For example, with max = 5, four answers give a footer at index 4, and five answers give none.
   */
  public void ensureFooter(){
    removeOfInstance(Footer.class);
    final int count=getAnswersCount();
    if(count<max){
      data.add(count,new Footer());
    }
  }
  
  public void clearFocus(){
    
  }
  
  public int getAnswersCount(){
    return getItemCountOfInstance(String.class);
  }
  
  public static class AnswerViewHolder extends RecyclerView.ViewHolder {
    public static final int TYPE=2;
    @NonNull
    public final EditText mText;
    @NonNull
    public final View mRemove;
    @NonNull
    private final View mDrag;
    @NonNull
    public final AnswerEditTextListener mTextWatcher;
    public AnswerViewHolder(@NonNull final View view, @NonNull final View.OnClickListener listener, @NonNull final AnswerEditTextListener textWatcher, @NonNull final ItemTouchHelper touchHelper){
      super(view);
      mTextWatcher=textWatcher;
      mText=view.findViewById(R.id.text);
      mText.addTextChangedListener(textWatcher);
      mRemove=view.findViewById(R.id.remove_button);
      ViewHelper.setClickListener(mRemove,listener);
      mDrag=view.findViewById(R.id.drag);
      // Pressing the handle starts a drag of this holder. Returning false leaves the event
      // unconsumed.
      mDrag.setOnTouchListener((v, event) -> {
        if(event==null)return false;
        if(touchHelper==null)return false;
        if(event.getAction()==MotionEvent.ACTION_DOWN){
          touchHelper.startDrag(this);
        }
        return false;
      });
      FontHelper.setTypeface(view);
    }
    /**
     * After focusing the field, asks the input method to show the keyboard implicitly.
     */
    public void focus(){
      mText.requestFocus();
      mText.performClick();
      InputMethodManager mgr=(InputMethodManager)mText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      mgr.showSoftInput(mText,InputMethodManager.SHOW_IMPLICIT);
    }
  }
  
  public static class FooterViewHolder extends RecyclerView.ViewHolder {
    public static final int TYPE=1;
    public FooterViewHolder(@NonNull final View view){
      super(view);
      FontHelper.setTypeface(view);
    }
  }
  
  /**
   * An inner class, not static, so it can write into the adapter's data through set.
   */
  private class AnswerEditTextListener implements TextWatcher {
    
    private int position;
    
    /**
     * Called on every bind, so edits always go to the item the holder currently shows.
     */
    public void updatePosition(final int position){
      this.position=position;
    }
    
    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after){}
    
    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count){
      set(position,s.toString());
    }
    
    @Override
    public void afterTextChanged(final Editable s){}
  }
  
  public static class Footer {
  
  }
}
