/*
 * Adapter that shows a list of FeedbackMessage objects, one FeedbackMessageView per row. getItem
 * and getCount read the public messages list on each call, so changes to that list appear in the
 * rows shown after it changes.
 */
package net.hockeyapp.android.a;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import net.hockeyapp.android.objects.FeedbackMessage;
import net.hockeyapp.android.views.FeedbackMessageView;

public final class a extends BaseAdapter {
	private Context context;
	public ArrayList<FeedbackMessage> messages;

	public a(Context context, ArrayList<FeedbackMessage> items) {
		this.context = context;
		this.messages = items;
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// A row's id is its position, so ids shift when messages are added or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FeedbackMessage msg = messages.get(position);
		FeedbackMessageView messageView;

		if (convertView == null) {
			messageView = new FeedbackMessageView(this.context, null);
		} else {
			// Recycled rows are assumed to be FeedbackMessageViews made by this adapter.
			messageView = (FeedbackMessageView) convertView;
		}

		// A null entry leaves a recycled row's old message in place, but its index is still
		// updated.
		if (msg != null) {
			messageView.setFeedbackMessage(msg);
		}

		messageView.setIndex(position);

		return messageView;
	}
}
