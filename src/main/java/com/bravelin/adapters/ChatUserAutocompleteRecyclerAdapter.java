/*
 * Lists chat users for a typed term, one name per row, with the term highlighted inside each name.
 * Non-null entries use the autocomplete row layout and one shared click listener, and each row's
 * tag carries its current position. Other entries are left to BaseRecyclerAdapter's view types and
 * holders.
 */
package com.bravelin.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.apichat.data.ChatUser;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;

public class ChatUserAutocompleteRecyclerAdapter extends BaseRecyclerAdapter<ChatUser> {

  public static class PageViewHolder extends RecyclerView.ViewHolder {

    public static final int TYPE = 1;

    public final TextView mName;

    public PageViewHolder(View itemView) {
      super(itemView);

      mName = itemView.findViewById(R.id.name);

      FontHelper.setTypeface(itemView);
    }
  }

  private final View.OnClickListener listener;
  private String term;

  public ChatUserAutocompleteRecyclerAdapter(Context context, View.OnClickListener listener) {
    super(context);
    this.listener = listener;
  }

  /**
   * Stores the term and rebinds every row so the highlighting follows the new text.
   */
  public void notifyTermChanged(String term) {
    this.term = term;
    notifyDataSetChanged();
  }

  @Override
  public int getItemViewType(int position) {
    // Null entries fall through to the base adapter's view type.
    return data.get(position) != null ? PageViewHolder.TYPE : super.getItemViewType(position);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    if (viewType == PageViewHolder.TYPE) {
      View view = inflater.inflate(R.layout.list_view_row_page_autocomplete, parent, false);
      ViewHelper.setClickListener(listener, view);
      return new PageViewHolder(view);
    }
    return super.onCreateViewHolder(parent, viewType);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    if (holder instanceof PageViewHolder) {
      PageViewHolder pageViewHolder = (PageViewHolder) holder;
      ChatUser chatUser = data.get(position);

      // The tag is rewritten on each bind, so code reading it from a clicked row gets that row's
      // current position.
      pageViewHolder.itemView.setTag(position);

      ViewHelper.setOrHide(pageViewHolder.mName, chatUser.identity.n);

      // Highlights occurrences of the term in the name; term stays null until notifyTermChanged
      // runs.
      ViewHelper.setTextOccurrences(pageViewHolder.mName, 0, 0, true, false, chatUser.identity.n, new String[]{term});
    }
  }
}
