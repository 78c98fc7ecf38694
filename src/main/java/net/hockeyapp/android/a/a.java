package net.hockeyapp.android.a;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import net.hockeyapp.android.objects.FeedbackMessage;
import net.hockeyapp.android.views.FeedbackMessageView;

public final class a extends BaseAdapter {
	private Context b;
	public ArrayList<FeedbackMessage> a;

	public a(Context context, ArrayList<FeedbackMessage> items) {
		this.b = context;
		this.a = items;
	}

	@Override
	public int getCount() {
		return a.size();
	}

	@Override
	public Object getItem(int position) {
		return a.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FeedbackMessage msg = a.get(position);
		FeedbackMessageView messageListener;

		if (convertView == null) {
			messageListener = new FeedbackMessageView(this.b, null);
		} else {
			// Recycled views are cast, so the list must only hand back views this adapter created.
			messageListener = (FeedbackMessageView) convertView;
		}

		// For a null entry a recycled view keeps its previous message, but its index is still
		// updated.
		if (msg != null) {
			messageListener.setFeedbackMessage(msg);
		}

		messageListener.setIndex(position);

		return messageListener;
	}
}
