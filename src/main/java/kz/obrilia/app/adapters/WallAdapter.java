/*
 * Backs a wall of posts, each row showing the writer's avatar and name, the text, a creation time
 * relabelled as today or yesterday, and a replies count. Like the room list, it keeps its own data
 * list beside the base ArrayAdapter list, and getCount, getItem and getView read data only. The
 * isGenericWall flag chosen at construction decides whether new posts go to the top and whether
 * rows show a replies view or full linkified text. Each drawn row also sets a one-shot pre-draw
 * check that shows a read-more stub when its text is cut off.
 */
package kz.obrilia.app.adapters;

import android.content.Context;
import android.text.Layout;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import kz.obrilia.app.R;
import kz.obrilia.app.model.WallItem;

import org.joda.time.DateTime;

public class WallAdapter extends ArrayAdapter<WallItem> {

	private int layoutId;
	private Context context;
	public ArrayList<WallItem> data = null;
	/**
	 * Fixed for the adapter's life: true puts new items at the top of data, false shows full
	 * linkified text and hides the replies view.
	 */
	private boolean mIsGenericWall;

	String localizedInTimeString;
	/**
	 * Taken once in the constructor, so today and yesterday are judged against that moment until a
	 * new adapter is built.
	 */
	DateTime nowDateTime;

	public WallAdapter(Context context, List<WallItem> data, boolean isGenericWall) {
		super(context, R.layout.wall_info_item, data);
		this.layoutId = R.layout.wall_info_item;
		this.context = context;
		this.nowDateTime = DateTime.now();
		this.localizedInTimeString = context.getString(R.string.in_time);

		// A copy; the base class keeps the caller's list itself.
		this.data = new ArrayList<WallItem>();
		this.data.addAll(data);

		mIsGenericWall = isGenericWall;

	}

	@Override
	public void add(WallItem object) {
		super.add(object);
		// A generic wall puts new items first, so with A,B adding C gives C,A,B; other walls
		// append, giving A,B,C; the base list appends in every case.
		if (data.size() == 0 || !mIsGenericWall) {
			data.add(object);
		}
		else {
			data.add(0, object);
		}
	}

	@Override
	public void insert(WallItem object, int index) {
		super.insert(object, index);
		// On a non-empty list this replaces the item at index instead of shifting, so the count
		// stays the same; the base list drops the replaced item too.
		if (data.size() == 0) {
			data.add(object);
		}
		else {
			super.remove(data.set(index, object));
		}
	}

	@Override
	public void remove(WallItem object) {
		super.remove(object);
		// Removes from both lists; data drops only the first equal item.
		data.remove(object);
	}

	@Override
	public boolean isEmpty() {
		// Reports on the base list, while getCount reports on data; after setData the two can
		// differ.
		return super.isEmpty();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public WallItem getItem(int position) {
		return data.get(position);
	}

	/**
	 * Replaces only data, leaving the base list as it was, then redraws.
	 */
	public void setData(List<WallItem> data) {
		this.data = new ArrayList<WallItem>();
		this.data.addAll(data);
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		WallItem wallItem = data.get(position);

		WallItemHolder holder;

		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(layoutId, parent, false);

			holder = new WallItemHolder();

			holder.tvWriterName = (TextView) convertView.findViewById(R.id.tv_writer_name);
			holder.tvText = (TextView) convertView.findViewById(R.id.tv_text);
			holder.tvDateTime = (TextView) convertView.findViewById(R.id.tv_date_time);
			holder.viewReplies = convertView.findViewById(R.id.view_replies);
			holder.tvRepliesCount = (TextView) convertView.findViewById(R.id.tv_replies_count);
			holder.imgWriterAvatar = (ImageView) convertView.findViewById(R.id.img_writer_avatar);

			holder.viewStub = (ViewStub) convertView.findViewById(R.id.stub);

			convertView.setTag(holder);
		}
		else {
			holder = (WallItemHolder) convertView.getTag();
		}

		if (wallItem.getWriterPerson() != null) {
			holder.tvWriterName.setText(wallItem.getWriterPerson().getFullName());

			Picasso.with(context).load(wallItem.getWriterPerson().getAvatarUrl()).placeholder(R.drawable.no_avatar).into(holder.imgWriterAvatar);
		}
		else {
			// Without a writer, the avatar loads the no_avatar drawable directly.
			Picasso.with(context).load(R.drawable.no_avatar).into(holder.imgWriterAvatar);
		}

		// mIsGenericWall never changes, so rows recycled within this adapter never need these
		// settings undone.
		if (!mIsGenericWall) {
			holder.tvText.setEllipsize(null);
			holder.tvText.setMaxLines(Integer.MAX_VALUE);
			holder.tvText.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);
			holder.viewReplies.setVisibility(View.GONE);
		}

		holder.tvText.setText(wallItem.getText());

		// Show the "read more" stub only when the text is cut off
		final WallItemHolder viewHolder = holder;
		// Ellipsis is only known after layout, so the check waits for the next pre-draw and then
		// removes itself; returning true lets drawing go on.
		holder.tvText.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {
				viewHolder.tvText.getViewTreeObserver().removeOnPreDrawListener(this);
				// Making the stub visible inflates its layout the first time; later calls change
				// the visibility of the inflated view.
				viewHolder.viewStub.setVisibility(isEllipsized(viewHolder.tvText) ? View.VISIBLE : View.GONE);
				return true;
			}
		});

		DateTime wallItemCreatedAt = data.get(position).getCreationDate();
		int createDay = wallItemCreatedAt.getDayOfMonth();
		int createMonth = wallItemCreatedAt.getMonthOfYear();
		int createYear = wallItemCreatedAt.getYear();

		String createdAtString = data.get(position).getCreationDateFormatted();
		String day = null;
		DateTime yesterdayDateTime = nowDateTime.minusDays(1);
		// Compares calendar fields, not elapsed time, so a post at 23:59 the day before counts as
		// yesterday even one minute later.
		if (createDay == nowDateTime.getDayOfMonth() && createMonth == nowDateTime.getMonthOfYear() && createYear == nowDateTime.getYear()) {
			day = context.getString(R.string.today);
		}
		else if (createDay == yesterdayDateTime.getDayOfMonth() && createMonth == yesterdayDateTime.getMonthOfYear() && createYear == yesterdayDateTime.getYear()) {
			day = context.getString(R.string.yesterday);
		}

		if (!TextUtils.isEmpty(day)) {
			// A post from today at 14:05 reads as the today string, the in_time string and
			// "14:05"; any other day keeps getCreationDateFormatted().
			createdAtString = String.format("%s %s %s", day, localizedInTimeString, wallItemCreatedAt.toString("HH:mm"));
		}

		holder.tvDateTime.setText(createdAtString);

		holder.tvRepliesCount.setText(String.valueOf(wallItem.getRepliesCount()));

		return convertView;
	}

	/**
	 * Looks only at the last line's ellipsis count, where a maxLines cut shows; returns false
	 * before the first layout, when getLayout gives null.
	 */
	static private boolean isEllipsized(TextView text) {
		boolean ellipsized = false;
		Layout layout = text.getLayout();
		if (layout != null) {
			final int lines = layout.getLineCount();
			if (lines > 0) {
				if (layout.getEllipsisCount(lines - 1) > 0) {
					ellipsized = true;
				}
			}
		}
		return ellipsized;
	}

	/**
	 * A row's child views, found once at inflation; viewStub stays referenced even after it has
	 * inflated.
	 */
	class WallItemHolder {
		TextView tvWriterName;
		TextView tvText;
		TextView tvDateTime;
		TextView tvRepliesCount;
		View viewReplies;
		ImageView imgWriterAvatar;

		ViewStub viewStub;
	}
}
