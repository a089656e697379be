/*
 * Caches the child views of one inflated resource row, so RcListAdapter can reuse them when the
 * row is recycled. Each getter looks up its view by id on the first call and returns the cached
 * reference after that.
 */
package com.garsadex.vpn.client.phone.resource;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsadex.vpn.client.phone.R;

public class RcListViewHolder
{
	final RcListBaseActivity activity;
	/**
	 * The row view that every lookup runs against. Only the constructor sets it.
	 */
	private View itemView = null;
	private TextView nameView = null;
	private TextView noteView = null;
	private ImageView iconView = null;
	private ImageView favorView = null;
	private ImageButton configButton = null;

	public RcListViewHolder(RcListBaseActivity activity, View itemView)
	{
		this.activity = activity;

		this.itemView = itemView;
	}

	public TextView getNameView()
	{
		// The null check means the lookup runs once per holder. An id that is not found yields
		// null, so the lookup repeats on the next call.
		if (nameView == null)
		{
			nameView = (TextView)itemView.findViewById(R.id.rcNameTextView);
		}

		return nameView;
	}

	public TextView getNoteView()
	{
		if (noteView == null)
		{
			noteView = (TextView)itemView.findViewById(R.id.rcNoteTextView);
		}

		return noteView;
	}

	public ImageView getIconView()
	{
		if (iconView == null)
		{
			iconView = (ImageView)itemView.findViewById(R.id.icIconImageView);
		}

		return iconView;
	}

	public ImageView getFavorView()
	{
		if (favorView == null)
		{
			favorView = (ImageView)itemView.findViewById(R.id.ic_list_favor);
		}

		return favorView;
	}

	public ImageButton getConfigButton()
	{
		if (configButton == null)
		{
			configButton = (ImageButton)itemView.findViewById(R.id.rcCfgImageButton);
		}

		return configButton;
	}
}
