package net.hockeyapp.android.a;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import net.hockeyapp.android.d.g;
import net.hockeyapp.android.views.b;

public final class a extends BaseAdapter {
	private Context b;
	public ArrayList<g> a;

	public a(Context context, ArrayList<g> items) {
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
		g msg = a.get(position);
		b messageListener;

		if (convertView == null) {
			messageListener = new b(this.b);
		} else {
			// Recycled views are cast, so the list must only hand back views this adapter created.
			messageListener = (b) convertView;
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
