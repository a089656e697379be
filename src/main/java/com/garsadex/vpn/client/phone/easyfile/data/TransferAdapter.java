/*
 * List adapter for the transfer screen: it loads tasks from SettingsStore, groups them by task
 * type with each group in create-time order, and draws one row per ESFile with icon, name,
 * progress bar, status text and an arrow button. A section header shows only on the first row of
 * each type group, which depends on that grouping. Click listeners read tasks by the position kept
 * in a view's tag; add, remove and reload lock on the adapter.
 */
package com.garsadex.vpn.client.phone.easyfile.data;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.phone.easyfile.EsTransferFileActivity;
import com.garsadex.vpn.client.service.easyfile.ESCommon;
import com.garsadex.vpn.client.service.easyfile.ESFile;
import com.garsadex.vpn.client.service.easyfile.EsUtil;
import com.garsadex.vpn.client.service.settings.SettingsStore;
import com.garsadex.vpn.client.service.utils.logger.Log;

import java.util.ArrayList;
import java.util.Collections;

public class TransferAdapter extends BaseAdapter
{
	EsTransferFileActivity activity = null;
	private LayoutInflater inflater = null;
	/**
	 * Live task list, read directly by TransferItemClickListener and returned as is by getTasks.
	 */
	ArrayList tasks;
	private Context context;

	public TransferAdapter( EsTransferFileActivity pParent )
	{
		inflater = LayoutInflater.from( pParent );
		activity = pParent;
		context = pParent;
		loadTasks();
	}

	/**
	 * Builds a row's status line and sets the status icon as a side effect. Statuses 0, 1 and 2
	 * get a prefix text plus the progress suffix; 3 hides the icon and returns only the
	 * tranction_title text; 4 returns the failure text with no suffix; any other status gets just
	 * the suffix.
	 */
	private String getStatusText( ESFile file, int pPercent, long pSize, ImageView pImage )
	{
		String progress = "";
		if( pImage == null || file == null )
		{
			return "";
		}

		int tempStatus = file.getEsTransferTask().getStatus();
		int errno = file.getEsTransferTask().getErrorNo();

		switch( tempStatus )
		{
		case 2:
			pImage.setVisibility( View.VISIBLE );
			pImage.setImageResource( R.drawable.es_pause );
			progress = context.getString( R.string.pauseing );
			break;
		case 1:
			pImage.setVisibility( View.VISIBLE );
			pImage.setImageResource( R.drawable.es_start );
			if( file.getEsTransferTask().getTaskType() == 1 )
			{
				progress = context.getString( R.string.uploading );
			}
			else if( file.getEsTransferTask().getTaskType() == 0 )
			{
				progress = context.getString( R.string.downding );
			}
			break;
		case 0:
			pImage.setVisibility( View.VISIBLE );
			pImage.setImageResource( R.drawable.es_pedding );
			progress = context.getString( R.string.readying );
			break;
		case 3:
			pImage.setVisibility( View.GONE );
			return context.getString( R.string.tranction_title );
		case 4:
			pImage.setVisibility( View.VISIBLE );
			pImage.setImageResource( R.drawable.es_trans_failure );
			String errorName = "";

			// Error numbers from 100 up index es_local_error_type after subtracting 100, e.g. 103
			// reads entry 3; lower numbers index es_error_type directly. An index of 0 or less
			// (e.g. 100) or past the array's end is replaced by that branch's fixed fallback
			// index.
			if( errno >= 100 )
			{
				errno -= 100;
				if( errno >= context.getResources().getStringArray( R.array.es_local_error_type ).length || errno <= 0 )
				{
					errno = 28;
				}
				errorName = context.getResources().getStringArray( R.array.es_local_error_type )[errno];
			}
			else
			{
				if( errno >= context.getResources().getStringArray( R.array.es_error_type ).length || errno <= 0 )
				{
					errno = 23;
				}
				errorName = context.getResources().getStringArray( R.array.es_error_type )[errno];
			}

			progress = context.getString( R.string.transfer_failed ) + ": " + errorName;
			return progress;
		default:
			break;
		}
		
		// Done and total amounts each pass through EsUtil.convertUnit; e.g. percent 40 and size
		// 1000 give done 40 * 1000 / 100 = 400, derived from the whole-number percent rather than
		// the exact completed size.
		progress += ( pPercent + "%(" + EsUtil.convertUnit( context, ( pPercent * pSize ) / 100 ) + "/"
				+ EsUtil.convertUnit( context, pSize ) + ")" );
		return progress;
	}

	private void bindClickListener( View v, int pPosition )
	{
		v.setTag( pPosition );
		v.setOnClickListener( new TransferItemClickListener( this ) );
	}

	private void loadTasks()
	{
		// Replaces the list with what SettingsStore returns and runs each file through
		// EsUtil.changeSrcToDsp before sorting.
		tasks = SettingsStore.getInstance().getTransferFiles();
		for( int i = 0; i < tasks.size(); ++i )
		{
			EsUtil.changeSrcToDsp( (ESFile) tasks.get( i ) );
		}
		this.sortTasks();
	}

	public synchronized void reload()
	{
		this.loadTasks();
		this.notifyDataSetChanged();
	}

	public void removeAt( int pPosition )
	{
		if( pPosition < 0 || pPosition >= tasks.size() )
		{
			return;
		}

		synchronized( this )
		{
			tasks.remove( pPosition );
		}
		this.notifyDataSetChanged();
	}

	public void updateProgress( View pView, ESFile file )
	{
		if( pView == null || file == null )
		{
			return;
		}
		long size = file.getSize();
		int percent = 0;
		if( size > 0 )
		{
			// Float division, e.g. 250 of 1000 gives 25; a size of 0 or less leaves percent 0 and
			// avoids dividing by zero.
			percent = (int) ( ( (float) file.getEsTransferTask().getCompltedSize() / (float) size ) * 100 );
		}
		
		TransferViewHolder holder = (TransferViewHolder) ( pView.getTag() );
		if( holder == null )
		{
			return;
		}
		holder.progressBar.setProgress( percent );
		// A completed size above the file size gives more than 100 percent; that case logs both
		// paths.
		if( percent > 100 )
		{
			Log.info( "efs", "src path:" + file.getPath() + " dst path:" + file.getEsTransferTask().getDstAbsolutePath() );
		}
		holder.progressText.setText( getStatusText( file, percent, size, holder.statusIcon ) );
	}

	public void addTask( ESFile pFile )
	{
		if( pFile == null )
		{
			return;
		}

		// Unlike removeTask, no notifyDataSetChanged follows, so the list on screen changes only
		// when something refreshes it.
		synchronized( this )
		{
			tasks.add( pFile );
		}
		return;
	}

	public ArrayList<ESFile> getTasks()
	{
		// Returns the live list, not a copy; changes through it bypass the adapter lock.
		return tasks;
	}

	public void removeTask( ESFile pFile )
	{
		if( pFile == null )
		{
			return;
		}

		synchronized( this )
		{
			tasks.remove( pFile );
		}
		this.notifyDataSetChanged();
	}

	/**
	 * Collections.sort is stable, so sorting by create time and then by type yields groups 0, 1,
	 * 2, each oldest first; e.g. type-1 tasks created at 5 and 3 and a type-0 task at 9 end as 9,
	 * 3, 5.
	 */
	public void sortTasks()
	{
		Collections.sort( tasks, new CreateTimeComparator() );
		Collections.sort( tasks, new TaskTypeComparator() );
	}

	@Override
	public int getCount()
	{
		return tasks.size();
	}

	@Override
	public Object getItem( int pPosition )
	{
		return tasks.get( pPosition );
	}

	@Override
	public long getItemId( int pPosition )
	{
		return pPosition;
	}

	@Override
	public View getView( int pPosition, View pConvertView, ViewGroup pParent )
	{
		TransferViewHolder holder;
		int progress = 0;
		View view = pConvertView;
		if( pConvertView == null )
		{
			holder = new TransferViewHolder();
			view = inflater.inflate( R.layout.es_file_transfer_item, null );
			holder.icon = (ImageView) view.findViewById( R.id.file_type_icon );
			holder.statusIcon = (ImageView) view.findViewById( R.id.file_type_statue );
			holder.nameView = (TextView) view.findViewById( R.id.file_name );
			holder.progressText = (TextView) view.findViewById( R.id.file_progress );
			holder.progressBar = (ProgressBar) view.findViewById( R.id.progressBar );
			holder.arrow = (ImageView) view.findViewById( R.id.class_arrow_right );
			holder.titleLayout = view.findViewById( R.id.class_title_layout );
			holder.titleView = (TextView) view.findViewById( R.id.class_title );

			view.setTag( holder );
		}
		else
		{
			holder = (TransferViewHolder) ( pConvertView.getTag() );
		}

		// get file.
		ESFile file = (ESFile) tasks.get( pPosition );
		int taskType = file.getEsTransferTask().getTaskType();
		long size = file.getSize();

		// Integer math here, e.g. 250 of 1000 gives 25; a size of 0 or less keeps progress 0.
		if( size > 0 )
		{
			progress = (int) ( file.getEsTransferTask().getCompltedSize() * 100 / size );
		}
		// Both are reset to visible because a recycled row may have had them hidden for another
		// task.
		holder.progressBar.setVisibility( View.VISIBLE );
		holder.titleLayout.setVisibility( View.VISIBLE );

		if( taskType == 0 )
		{
			holder.titleView.setText( R.string.download_title );
			// The header shows only when the previous row has a different type, which relies on
			// sortTasks grouping equal types.
			if( pPosition > 0 )
			{
				if( ( (ESFile) tasks.get( pPosition - 1 ) ).getEsTransferTask().getTaskType() == 0 )
				{
					holder.titleLayout.setVisibility( View.GONE );
				}
			}

			holder.progressBar.setProgress( progress );
			holder.progressText.setText( getStatusText( file, progress, size, holder.statusIcon ) );
		}
		else if( taskType == 1 )
		{
			holder.titleView.setText( R.string.upload_title );
			if( pPosition > 0 )
			{
				if( ( (ESFile) tasks.get( pPosition - 1 ) ).getEsTransferTask().getTaskType() == 1 )
				{
					holder.titleLayout.setVisibility( View.GONE );
				}
			}

			holder.progressBar.setProgress( progress );
			holder.progressText.setText( getStatusText( file, progress, size, holder.statusIcon ) );
		}
		else if( taskType == 2 )
		{
			// Type 2 rows hide the progress bar and status icon; the text line shows the parent
			// folder's display location, found by trimming the last path segment.
			holder.progressBar.setVisibility( View.GONE );
			holder.titleView.setText( R.string.tranction_title );
			if( pPosition > 0 )
			{
				if( ( (ESFile) tasks.get( pPosition - 1 ) ).getEsTransferTask().getTaskType() == 2 )
				{
					holder.titleLayout.setVisibility( View.GONE );
				}
			}

			String path = ( (ESFile) tasks.get( pPosition ) ).getPath();
			int last = path.lastIndexOf( "/" );
			if( last > 0 )
			{
				path = path.substring( 0, last );
			}

			holder.progressText.setText( context.getString( R.string.location )
					+ ESCommon.getInstance().displayPathFromAbsolutePath( context, path, R.string.file_local,
							R.string.file_private, R.string.file_public ) );
			holder.statusIcon.setVisibility( View.GONE );
		}

		// Status 4 turns the text red; the gray branch resets rows recycled from a failed task.
		if( file.getEsTransferTask().getStatus() == 4 )
		{
			holder.progressText.setTextColor( Color.RED );
		}
		else
		{
			holder.progressText.setTextColor( Color.GRAY );
		}
		holder.nameView.setText( ( (ESFile) tasks.get( pPosition ) ).getName() );
		holder.icon.setImageResource( EsUtil.getIcon( context, ( (ESFile) tasks.get( pPosition ) ).getImageName() ) );
		// Stores this row's position in the arrow's tag on every bind so clicks look up the
		// current task.
		bindClickListener( holder.arrow, pPosition );

		return view;
	}

}
