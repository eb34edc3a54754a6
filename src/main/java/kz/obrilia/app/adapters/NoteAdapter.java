/*
 * Binds notes to chat-style bubble rows grouped under sticky day headers. The adapter keeps its
 * own copy of the notes in data, and add, remove, getCount, getItem, getView and both header
 * methods all read or change that copy rather than the ArrayAdapter's inherited list. getView
 * places each bubble left or right depending on whether the note is incoming. As a side effect it
 * marks unread incoming notes as read and reports them through NoteInterface. Header text and
 * grouping come from each note's date, compared against the time captured when the adapter was
 * built.
 */
package kz.obrilia.app.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import github.ankushsachdeva.emojicon.EmojiconTextView;

import java.util.ArrayList;
import java.util.List;

import kz.obrilia.app.R;
import kz.obrilia.app.model.Note;

import org.joda.time.DateTime;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class NoteAdapter extends ArrayAdapter<Note> implements StickyListHeadersAdapter {
	/**
	 * Callback the host supplies to learn when getView has shown an incoming note and marked it
	 * read.
	 */
	public interface NoteInterface {
		void onNoteWasRead(Note note);
	}

	private NoteInterface listener;
	public ArrayList<Note> data = null;
	private Context context;
	private LayoutInflater inflater;
	private int mNoteMargin;
	/**
	 * Captured once in the constructor, so the today and yesterday labels stay relative to the
	 * adapter's creation time until a new adapter is built.
	 */
	DateTime nowDateTime;
	
	public NoteAdapter(Context context, List<Note> objects, NoteInterface listener) {
		super(context, 0, objects);
		inflater = LayoutInflater.from( context );
		this.nowDateTime = DateTime.now();
		this.context = context;
		// A copy, so later changes to the caller's list are not seen; add and remove below touch
		// only this copy, and the list passed to super stays as it was at construction.
		this.data = new ArrayList<Note>(objects);
		this.listener = listener;

		// Margin in pixels, put on the side away from the bubble's alignment: on the right of
		// incoming bubbles and on the left of outgoing ones.
		mNoteMargin = (int) context.getResources().getDimension(R.dimen.note_side_margin);
	}

	@Override
	public void add(Note object) {
		// No notifyDataSetChanged here, so the caller must refresh the list after adding or
		// removing.
		data.add(object);
	}

	@Override
	public void remove(Note object) {
		data.remove(object);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Note getItem(int position) {
		// Null is returned only for an empty list; any out-of-range position on a non-empty list
		// throws from ArrayList.get.
		return data.size() == 0 ? null : data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		
		final Note note = data.get(position);

		NoteHolder holder;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.list_item_note, parent, false);

			holder = new NoteHolder();
			holder.viewNote = (LinearLayout) convertView.findViewById(R.id.view_note);
			// The row root is taken as the bubble's parent, so the layout must nest view_note
			// directly inside a LinearLayout for this cast to hold.
			holder.viewRoot = (LinearLayout) holder.viewNote.getParent();
			holder.tvText = (EmojiconTextView) convertView.findViewById(R.id.tv_text);
			holder.tvDate = (TextView) convertView.findViewById(R.id.tv_date);

			convertView.setTag(holder);

		} else {
			holder = (NoteHolder) convertView.getTag();
		}

		holder.tvText.setText(note.getText());
		holder.tvDate.setText(note.getNoteTimeFormatted());
		
		// Fresh params on every bind, so a recycled row never keeps the margin side of the note it
		// showed before.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		if (note.isIncoming()) {
			layoutParams.setMargins(0, 0, mNoteMargin, 0);
			holder.viewRoot.setGravity(Gravity.LEFT);
			holder.viewNote.setGravity(Gravity.LEFT);
			// Clearing the drawables matters for a recycled row that last showed an outgoing note
			// with the check icon.
			holder.tvDate.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			holder.viewNote.setBackgroundResource(R.drawable.bubble_incoming);
		}
		else {
			layoutParams.setMargins(mNoteMargin, 0, 0, 0);
			holder.viewRoot.setGravity(Gravity.RIGHT);
			holder.viewNote.setGravity(Gravity.RIGHT);
			holder.tvDate.setCompoundDrawablesWithIntrinsicBounds(R.drawable.check_send, 0, 0, 0);
			holder.viewNote.setBackgroundResource(R.drawable.bubble_outgoing);
		}
		
		holder.viewNote.setLayoutParams(layoutParams);
		
		// Mark an incoming note as viewed (status 1) and notify the listener once
		if (note.isIncoming() && note.getServerStatus() != Note.STATUS_WAS_READ) {
			// The status is set before the callback runs, so binding the same note again does not
			// fire the listener a second time.
			note.setServerStatus(Note.STATUS_WAS_READ);
			// Posting with zero delay defers the listener call until after getView returns, so it
			// does not run inside the list's layout pass; the Handler posts to the calling
			// thread's Looper.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (listener != null)
						listener.onNoteWasRead(note);
				}
			}, 0L);
		}

		return convertView;
	}
	
	class NoteHolder {
		LinearLayout viewRoot;
		LinearLayout viewNote;
		EmojiconTextView tvText;
		TextView tvDate;
	}

	class HeaderViewHolder {
		TextView text;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup viewGroup) {
		HeaderViewHolder holder;
		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = inflater.inflate(R.layout.note_header, viewGroup, false);
			holder.text = (TextView) convertView.findViewById(R.id.tv_date);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}

		// Example: with nowDateTime on the 15th, a note from the 15th of the same month and year
		// shows the today string, the 14th yesterday, the 13th before_yesterday, and any other
		// date keeps getNoteDateFormatted.
		DateTime createDateTime = data.get(position).getNoteDate();
		int createDay = createDateTime.getDayOfMonth();
		int createMonth = createDateTime.getMonthOfYear();
		int createYear = createDateTime.getYear();
		String createdAtString = data.get(position).getNoteDateFormatted();

		if (createDay == nowDateTime.getDayOfMonth() &&
				createMonth == nowDateTime.getMonthOfYear() &&
				createYear == nowDateTime.getYear()) {
			createdAtString = context.getString(R.string.today);
		}
		else if (createDay == nowDateTime.getDayOfMonth() - 1 &&
				createMonth == nowDateTime.getMonthOfYear() &&
				createYear == nowDateTime.getYear()) {
			createdAtString = context.getString(R.string.yesterday);
		}
		else if (createDay == nowDateTime.getDayOfMonth() - 2 &&
				createMonth == nowDateTime.getMonthOfYear() &&
				createYear == nowDateTime.getYear()) {
			createdAtString = context.getString(R.string.before_yesterday);
		}

		holder.text.setText(createdAtString);
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// Only the day of month is used, so a new header starts wherever two neighbouring rows
		// differ in that day.
		return data.get(position).getNoteDate().getDayOfMonth();
	}
}
