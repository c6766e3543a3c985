/*
 * Adds sticky day headers to the chat list. Items that share a start of day share a header id, and
 * each header is drawn by the adapter's event holder from a temporary item that carries only that
 * day.
 */
package com.bravelin.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.db.realm.chat.ChatItemRealm;
import com.bravelin.view.widget.recyclerview.OnItemClickListener;
import com.bravelin.view.widget.recyclerview.stickyheaders.StickyRecyclerHeadersAdapter;

import io.realm.OrderedRealmCollection;

public class ChatAdapterWithHeaders extends ChatAdapter implements StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> {

  public ChatAdapterWithHeaders(Context context, OrderedRealmCollection<ChatItemRealm> data, OnItemClickListener<Object> listener) {
    super(context, data, listener);
  }

  @Override
  public long getHeaderId(int position) {
    ChatItemRealm chatItem = getItem(position);
    // Header id is the day's start in ms, so all items of one day map to one header; a missing
    // item gives -1.
    return chatItem == null ? -1 : chatItem.getStartOfDay().getTime();
  }

  @Override
  public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
    View header = inflater.inflate(R.layout.list_view_row_chat_event_day, parent, false);
    // Event holders never use the listener, so null is accepted here.
    return new ChatItemViewHolder(header, ChatItemViewHolder.TYPE_EVENT , null);
  }

  @Override
  public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
    ChatItemRealm chatItem = getItem(position);
    if (chatItem == null)
      return;
    // Unmanaged item holding only a kind and the day start, rendered through bindChatEvent like a
    // stored event.
    ChatItemRealm chatItemRealm = new ChatItemRealm();
    chatItemRealm.realmSet$k(-100);
    chatItemRealm.realmSet$s(chatItem.getStartOfDay());
    ((ChatItemViewHolder) holder).bindChatEvent(chatItemRealm, chat, settings, you);
  }
}
