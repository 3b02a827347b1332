/*
 * Shows users as rows with an avatar, a name and a check box that shows the invite state, and
 * filters them by name. mInitialUserList stays the full source, while mUserList is the displayed
 * list that filter results replace. NameFilter builds its results off the UI thread, as Filter
 * does, and publishResults swaps the displayed list.
 */
package ua.renlalix.deepmemo.ui.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ua.renlalix.deepmemo.R;
import ua.renlalix.deepmemo.model.User;
import ua.renlalix.deepmemo.ui.controller.lazyimageloader.ImageLoader;

public class ContactArrayAdapter extends ArrayAdapter<User> {

	private Filter mFilter;

	private List<User> mInitialUserList;
	private List<User> mUserList;

	private LayoutInflater mInflater;
	private ImageLoader mImageLoader;

	private Object mLock;

	public ContactArrayAdapter(Context context, List<User> contacts) {
		super(context, android.R.drawable.progress_indeterminate_horizontal,
				contacts);
		// Both fields start as the same list; filtering replaces only mUserList.
		this.mInitialUserList = contacts;
		this.mUserList = contacts;
		this.mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mImageLoader = new ImageLoader(this.getContext());
		
		mLock = new Object();
	}

	@Override
	public int getCount() {
		return (mUserList == null) ? 0 : mUserList.size();
	}

	@Override
	public User getItem(int position) {
		return (mUserList == null) ? null : mUserList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are the row positions.
		return position;
	}

	private class ViewHolder {
		ImageView imvUserpic;
		TextView tvUsername;
		CheckBox chkIsSelected;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Rows are recycled: a new row is inflated only when none is passed in, and its child
		// views are cached in the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.listrow_contact, null);
			holder = new ViewHolder();
			holder.imvUserpic = (ImageView) convertView
					.findViewById(R.id.listrow_contact_userpic);
			holder.tvUsername = (TextView) convertView
					.findViewById(R.id.listrow_contact_username);
			holder.chkIsSelected = (CheckBox) convertView
					.findViewById(R.id.listrow_contact_isSelected);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		User user = this.mUserList.get(position);
		// A positive contact id loads the photo through ImageLoader; otherwise the stub is set,
		// which also clears a recycled row's old image.
		if (user.getContactId() > 0) {
			mImageLoader.DisplayContactImage(user.getContactId(),
					holder.imvUserpic);
		} else {
			holder.imvUserpic.setImageResource(R.drawable.ic_avatar_stub);
		}
		holder.tvUsername.setText(user.getUsername());
		// Both branches set the check state because a recycled row keeps its previous state.
		if (user.isInvited()) {
			holder.chkIsSelected.setChecked(true);
		} else {
			holder.chkIsSelected.setChecked(false);
		}

		return convertView;
	}

	@Override
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new NameFilter();
		}
		return mFilter;
	}

	/**
	 * <p>
	 * Keeps only the users whose name contains the supplied text, ignoring
	 * case. An empty constraint restores the initial list.
	 * </p>
	 */
	private class NameFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();

			// A null displayed list is replaced with an empty one under mLock.
			if (mUserList == null) {
				synchronized (mLock) {
					mUserList = new ArrayList<User>();
				}
			}

			// A null or empty constraint returns the initial list itself.
			if (constraint == null || constraint.length() < 1) {
				results.values = mInitialUserList;
				results.count = mInitialUserList.size();
				return results;
			}

			// Matching is a lowercase substring test: the constraint "AN" matches the name
			// "Daniel"; users with a null name are skipped.
			String constraintStr = constraint.toString().toLowerCase();

			ArrayList<User> values;
			values = new ArrayList<User>();

			for (final User item : mInitialUserList) {
				if (item.getUsername() != null) {
					final String displayName = item.getUsername().toLowerCase();
					if (displayName.contains(constraintStr)) {
						values.add(item);
					}
				}
			}

			results.values = values;
			results.count = values.size();

			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// Zero matches invalidate the data set; otherwise the list is reported as changed.
			mUserList = (ArrayList<User>) results.values;
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
	}

}
