/*
 * Renders wall posts with writer avatar, text, a relative date and a replies count, in one of two
 * modes fixed at construction. Rows come from data, which add, insert, remove, clear and setData
 * change; add, remove and clear also update the inherited list. In the generic mode add puts later
 * items at the top of data and the replies view stays. Otherwise items keep append order, text
 * shows in full with links, and replies are hidden. Dates within the current month are labelled
 * today or yesterday relative to the time the adapter was created.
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
import kz.obrilia.app.model.PlaceWallItem;

import org.joda.time.DateTime;

public class PlaceWallAdapter extends ArrayAdapter<PlaceWallItem> {
	
	private Context context;	
	public ArrayList<PlaceWallItem> data = null;
	private int layoutId = R.layout.wall_info_item;
	/**
	 * Fixed per adapter, so every row of one adapter gets the same text and replies treatment.
	 */
	private boolean mIsGenericWall;
	
	String localizedInTimeString;
	/**
	 * Captured once, so today and yesterday labels stay relative to the adapter's creation time.
	 */
	DateTime nowDateTime;

	public PlaceWallAdapter(Context context, List<PlaceWallItem> data, boolean isGenericWall) {
		super(context, R.layout.wall_info_item, data);
		this.context = context;
		
		this.nowDateTime = DateTime.now();
		localizedInTimeString = context.getString(R.string.in_time);
		
		this.data = new ArrayList<PlaceWallItem>();
		this.data.addAll(data);

		this.mIsGenericWall = isGenericWall;
	}
	
	@Override
	public void add(PlaceWallItem object) {
		super.add(object);
		// Example: a generic wall holding [A] becomes [B, A] after add(B), while a non-generic
		// wall becomes [A, B]; the inherited list appends in both cases.
		if (data.size() == 0 || !mIsGenericWall) {
			data.add(object);
		}
		else {
			data.add(0, object);
		}
	} 

	@Override
	public void clear() {
		super.clear();
		data.clear();
	}
	
	@Override
	public void insert(PlaceWallItem object, int index) {
		// insert skips the inherited list and replaces the item at index instead of shifting; on
		// empty data the index is ignored and the item is appended, otherwise index must be below
		// the size.
		if (data.size() == 0) {
			data.add(object);
		}
		else {
			data.set(index, object);
		}
	}
	
	@Override
	public void remove(PlaceWallItem object) {
		super.remove(object);
		data.remove(object);
	}
	
	@Override
	public boolean isEmpty() {
		// Reports on the inherited list, so it can disagree with getCount after setData or insert,
		// which change only data.
		return super.isEmpty();
	}
	
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public PlaceWallItem getItem(int position) {
		return data.get(position);
	}

	/**
	 * Only data is replaced; the inherited list keeps its earlier items.
	 */
	public void setData(List<PlaceWallItem> items) {
		this.data = new ArrayList<PlaceWallItem>();
		this.data.addAll(items);
		this.notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final PlaceWallItem wallItem = data.get(position);

		WallItemHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
			
			holder = new WallItemHolder();
			holder.tvWriterName = (TextView) convertView.findViewById(R.id.tv_writer_name);
			holder.tvText = (TextView) convertView.findViewById(R.id.tv_text);
			holder.tvDateTime = (TextView) convertView.findViewById(R.id.tv_date_time);
			holder.viewReplies = convertView.findViewById(R.id.view_replies);
			holder.tvRepliesCount = (TextView) convertView.findViewById(R.id.tv_replies_count);
			holder.imgWriterAvatar = (ImageView) convertView.findViewById(R.id.img_writer_avatar);
			holder.viewStub = (ViewStub) convertView.findViewById(R.id.stub);
			convertView.setTag(holder);
			
		} else {
			holder = (WallItemHolder) convertView.getTag();
		}

		if (wallItem.getWriterPerson() != null) {
			holder.tvWriterName.setText(wallItem.getWriterPerson().getFullName());

			Picasso.with(context)
				.load(wallItem.getWriterPerson().getAvatarUrl())
				.placeholder(R.drawable.no_avatar)
					.into(holder.imgWriterAvatar);
		} 
		else {
			// Loading no_avatar explicitly stops a recycled row from keeping the previous writer's
			// picture.
			Picasso.with(context)
			.load(R.drawable.no_avatar)
				.into(holder.imgWriterAvatar);
		}
		
		if (!mIsGenericWall) {
			// These settings are set but never undone, which holds because mIsGenericWall never
			// changes, so every recycled row already had them.
			holder.tvText.setEllipsize(null);
			holder.tvText.setMaxLines(Integer.MAX_VALUE);
			holder.tvText.setAutoLinkMask(Linkify.ALL);
			holder.viewReplies.setVisibility(View.GONE);
		}
		
		holder.tvText.setText(wallItem.getText());
		
		final WallItemHolder finalHolder = holder;
		// Ellipsis is known only after layout, so the stub is shown or hidden just before the next
		// draw, and the listener then removes itself. Returning true lets the draw go on.
		holder.tvText.getViewTreeObserver().addOnPreDrawListener(
			new ViewTreeObserver.OnPreDrawListener() {
				@Override	
				public boolean onPreDraw() {
					finalHolder.tvText.getViewTreeObserver().removeOnPreDrawListener(this);
					finalHolder.viewStub.setVisibility(isEllipsized(finalHolder.tvText) ? View.VISIBLE : View.GONE);
					return true;
				}
			});
		
		// Example: with now on the 10th at any time, a post from the 10th at 14:30 of the same
		// month and year shows the today string, the in_time string and 14:30 from the HH:mm
		// pattern; the 9th uses yesterday, and older posts keep getCreationDateFormatted.
		DateTime wallItemCreatedAt = data.get(position).getCreationDate();
		int createDay = wallItemCreatedAt.getDayOfMonth();
		int createMonth = wallItemCreatedAt.getMonthOfYear();
		int createYear = wallItemCreatedAt.getYear();
		String createdAtString = data.get(position).getCreationDateFormatted();
		String dayString = null;

		if (createDay == nowDateTime.getDayOfMonth() &&
			createMonth == nowDateTime.getMonthOfYear() &&
			createYear == nowDateTime.getYear()) {			
			dayString = context.getString(R.string.today);
		}
		else if (createDay == nowDateTime.getDayOfMonth() - 1 &&
				createMonth == nowDateTime.getMonthOfYear() &&
				createYear == nowDateTime.getYear()) {
			dayString = context.getString(R.string.yesterday);
		}
		
		if (!TextUtils.isEmpty(dayString))
			createdAtString = String.format("%s %s %s", dayString, localizedInTimeString, wallItemCreatedAt.toString("HH:mm"));
		
		holder.tvDateTime.setText(createdAtString);

		holder.tvRepliesCount.setText(String.valueOf(wallItem.getRepliesCount()));

		return convertView;
	}
	
	class WallItemHolder {
		TextView tvWriterName;
		TextView tvText;
		TextView tvDateTime;
		View viewReplies;
		TextView tvRepliesCount;
		ImageView imgWriterAvatar;
		ViewStub viewStub;
	}
	
	private static boolean isEllipsized(final TextView view) {
		// Only the last laid-out line is checked for ellipsized characters; a null layout, meaning
		// the text is not laid out yet, or zero lines, counts as not ellipsized.
		Layout layout = view.getLayout();
		if(layout != null){
			int lines = layout.getLineCount();
			if(lines > 0)
				if(layout.getEllipsisCount(lines-1) > 0)
					return true;
		}
		return false;
	}
}
