/*
 * Backs a list of chat rooms, one row per room with the other person's avatar, name, last note and
 * that note's day, and narrows the rows by typed text. It keeps three lists: the one handed to
 * ArrayAdapter, data, which holds the rows actually counted and drawn, and originalList, the full
 * set the filter searches. insert and set change data and originalList together. The filter runs
 * performFiltering over originalList off the UI thread, then publishResults swaps data and
 * rebuilds the base list on the UI thread.
 */
package kz.obrilia.app.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import github.ankushsachdeva.emojicon.EmojiconTextView;

import java.util.ArrayList;
import java.util.List;

import kz.obrilia.app.R;
import kz.obrilia.app.model.Note;
import kz.obrilia.app.model.Room;
import kz.obrilia.app.utils.MyDateUtils;

public class RoomAdapter extends ArrayAdapter<Room> {

    private Context context;
    /**
     * Rows currently shown; getCount, getItem and getView read only this list, so it, not the base
     * ArrayAdapter list, decides what the ListView draws, and publishResults replaces it with each
     * filter result.
     */
    public ArrayList<Room> data = null;
    private RoomsFilter mFilter;

    /**
     * Full room set the filter searches, kept in step with data by insert and set so that a blank
     * query brings every room back.
     */
    private ArrayList<Room> originalList;


    public RoomAdapter(Context context, List<Room> data) {
        super(context, 0, data);
        this.context = context;

        // A copy, so changes here leave the caller's list, which the base class holds, as it was.
        this.data = new ArrayList<Room>(data);

        /*
         * For filtering.
		 */
        originalList = new ArrayList<Room>();
        originalList.addAll(data);

    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Room getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they shift whenever filtering or insert changes the rows.
        return position;
    }

    /**
     * Adds at the same index in all three lists; the full list lines up with data at that index
     * only while no filter is active.
     */
    @Override
    public void insert(Room object, int index) {
        super.insert(object, index);
        data.add(index, object);
        originalList.add(index, object);
    }

    /**
     * Replaces the room at index in the shown rows, and the same room in the full list, where a
     * filter may have put it elsewhere; index must be below the shown rows' size.
     */
    public void set(Room object, int index) {
        super.insert(object, index);
        Room replaced = data.set(index, object);
        originalList.set(originalList.indexOf(replaced), object);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Room room = data.get(position);
        RoomHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.room_list_item, parent, false);

            holder = new RoomHolder();
            holder.imgInterlocutorAvatar = (ImageView) convertView.findViewById(R.id.img_icon);
            holder.tvInterlocutor = (TextView) convertView.findViewById(R.id.tv_title);
            holder.tvLastNote = (EmojiconTextView) convertView.findViewById(R.id.tv_last_note);
            holder.tvLastNoteDate = (TextView) convertView.findViewById(R.id.tv_last_note_date);

            convertView.setTag(holder);
        } else {
            holder = (RoomHolder) convertView.getTag();
        }

        Picasso.with(context).load(room.getInterlocutor().getAvatarUrl()).placeholder(R.drawable.no_avatar).into(holder.imgInterlocutorAvatar);

        holder.tvInterlocutor.setText(room.getInterlocutor().getFullName());
        Note lastNote = room.getLastNote();
        // Outgoing notes get the "Вы: " prefix and incoming ones show bare text, so an outgoing
        // "hi" reads "Вы: hi".
        holder.tvLastNote.setText(lastNote == null ? "" : lastNote.isIncoming() ? lastNote.getText() : String.format(
                "Вы: %s", lastNote.getText()));
        // Both branches set colour and typeface because a recycled row may still carry the bold
        // unread style of the room it showed before.
        if (lastNote != null) {
            holder.tvLastNoteDate.setText(MyDateUtils.getDay(context, lastNote.getNoteDate(), "dd MMMM", true));
            // Bold and the unread colour apply only to an incoming note whose server status is
            // still STATUS_NEW.
            if (lastNote.isIncoming() && lastNote.getServerStatus() == Note.STATUS_NEW) {
                holder.tvLastNote.setTextColor(context.getResources().getColor(R.color.room_not_read_message));
                holder.tvLastNote.setTypeface(null, Typeface.BOLD);
            } else {
                holder.tvLastNote.setTextColor(context.getResources().getColor(R.color.room_was_read_message));
                holder.tvLastNote.setTypeface(null, Typeface.NORMAL);
            }
        } else {
            holder.tvLastNote.setTextColor(context.getResources().getColor(R.color.room_was_read_message));
            holder.tvLastNote.setTypeface(null, Typeface.NORMAL);
            // With no note, the empty text set above is replaced by the no_messages string.
            holder.tvLastNote.setText(R.string.no_messages);
        }

        return convertView;
    }

    @Override
    public Filter getFilter() {
        // One filter per adapter, made on first request and reused after.
        if (mFilter == null) {
            mFilter = new RoomsFilter();
        }
        return mFilter;
    }

    private class RoomsFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Matching ignores case and surrounding spaces, so " Ann " searches for "ann".
            constraint = constraint.toString().trim().toLowerCase();
            FilterResults result = new FilterResults();

            if (constraint.length() > 0) {
                List<Room> filteredItems = new ArrayList<Room>();

                final int l = originalList.size();
                for (int i = 0; i < l; i++) {
                    Room room = originalList.get(i);

                    // && binds before ||, so a room matches on its last note's text when it has
                    // one, or on the other person's full name; "ann" keeps a room with "Anna" or a
                    // last note "banner".
                    if (room.getLastNote() != null && room.getLastNote().getText().toLowerCase().contains(constraint)
                            || room.getInterlocutor().getFullName().toLowerCase().contains(constraint)) {
                        filteredItems.add(room);
                    }
                }

                result.count = filteredItems.size();
                result.values = filteredItems;
            } else {
                synchronized (this) {
                    // A blank query returns a fresh copy of the full list, so later changes to
                    // data never reach originalList.
                    result.values = new ArrayList<Room>(originalList);
                    result.count = originalList.size();
                }
            }

            return result;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // data becomes the result list, then the base list is cleared and refilled through
            // ArrayAdapter's own clear and add, which this class does not override, so
            // originalList stays whole.
            data = (ArrayList<Room>) results.values;
            notifyDataSetChanged();
            clear();
            final int l = data.size();
            for (int i = 0; i < l; i++) {
                add(data.get(i));
            }
            notifyDataSetInvalidated();
        }
    }

    /**
     * Holds a row's child views in its tag so findViewById runs only when a row is first inflated.
     */
    class RoomHolder {
        ImageView imgInterlocutorAvatar;
        TextView tvInterlocutor;
        EmojiconTextView tvLastNote;
        TextView tvLastNoteDate;

    }


}
