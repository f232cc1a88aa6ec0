/*
 * Adapts a Playlist, which may be null, to a RecyclerView. The row count and items come from the
 * playlist, each row shows its item's title, and each ViewHolder listens for taps and long presses
 * on its own row, passing the row's adapter position to the screen's listeners. setPlaylist swaps
 * in new data and redraws every row.
 */
package com.galbetra.FelizCumpleSobrina;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist item, showing its title. A tap plays the item; a long press opens its
 * context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

   public interface OnItemClickListener {
      void onItemClick(int position);
   }

   public interface OnItemContextMenuListener {
      void onCreateItemMenu(ContextMenu menu, int position);
   }

   private final LayoutInflater inflater;
   private final OnItemClickListener clickListener;
   private final OnItemContextMenuListener menuListener;
   /**
    * May be null, in which case the list shows as empty.
    */
   private Playlist playlist;

   public AudioListAdapter(Context context, OnItemClickListener clickListener,
         OnItemContextMenuListener menuListener, Playlist playlist) {
      this.inflater = LayoutInflater.from(context);
      this.clickListener = clickListener;
      this.menuListener = menuListener;
      this.playlist = playlist;
   }

   public void setPlaylist(Playlist playlist) {
      this.playlist = playlist;
      notifyDataSetChanged();
   }

   public AudioItem getItem(int position) {
      return (playlist != null) ? playlist.getItem(position) : null;
   }

   @Override
   public int getItemCount() {
      return (playlist != null) ? playlist.size() : 0;
   }

   @Override
   public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // attachToRoot is false because RecyclerView adds the row view itself.
      return new ViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
   }

   @Override
   public void onBindViewHolder(ViewHolder holder, int position) {
      AudioItem item = getItem(position);
      // A missing item shows an empty title rather than the row's previous one.
      holder.title.setText((item != null) ? item.title : "");
   }

   class ViewHolder extends RecyclerView.ViewHolder
         implements View.OnClickListener, View.OnCreateContextMenuListener {
      final TextView title;

      ViewHolder(View itemView) {
         super(itemView);
         title = itemView.findViewById(R.id.track_row_title);
         itemView.setOnClickListener(this);
         itemView.setOnCreateContextMenuListener(this);
      }

      @Override
      public void onClick(View v) {
         // getAdapterPosition returns NO_POSITION (-1) while the row's position is unknown, such
         // as just after notifyDataSetChanged; the value is passed on unchecked.
         clickListener.onItemClick(getAdapterPosition());
      }

      @Override
      public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
         // The same position rule applies when the context menu is built.
         menuListener.onCreateItemMenu(menu, getAdapterPosition());
      }
   }
}
