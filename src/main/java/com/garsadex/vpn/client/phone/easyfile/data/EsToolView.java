/*
 * Builds the popup action bars that appear over a tapped row in a file list, and carries out the
 * transfer step chosen from them. showToolMenu picks a local or cloud bar by the file's path
 * prefix, while showTransferMenu builds a bar for a file's transfer task. Both measure the row and
 * the list, choose a background and a vertical offset, and pass the view to showPopup, which keeps
 * one popup in popupWindow. Button clicks are handed to listener objects that receive this
 * instance. executeOperation reads the inherited operationType and selectedFiles, so those must be
 * set before it runs, and it refreshes the list saved by the last menu call.
 */
package com.garsadex.vpn.client.phone.easyfile.data;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.phone.easyfile.EsBaseFileActivity;
import com.garsadex.vpn.client.phone.easyfile.EsDownLoadActivity;
import com.garsadex.vpn.client.phone.easyfile.EsUpLoadActivity;
import com.garsadex.vpn.client.service.easyfile.BaseFM;
import com.garsadex.vpn.client.service.easyfile.ESCommon;
import com.garsadex.vpn.client.service.easyfile.ESFile;
import com.garsadex.vpn.client.service.easyfile.EsUtil;
import com.garsadex.vpn.client.service.easyfile.TransferFM;
import com.garsadex.vpn.client.service.settings.SettingsStore;

import java.io.File;
import java.util.ArrayList;

public class EsToolView extends EsBaseFileActivity
{
	/**
	 * The one bar currently shown; showPopup closes it before creating the next, so at most one
	 * bar is open at a time.
	 */
	private PopupWindow popupWindow = null; 
	private ProgressDialog progressDialog2 = null;
	/**
	 * Set by showToolMenu and showTransferMenu and read by executeOperation to redraw the list
	 * after a download starts; stays null until one of those menus is opened.
	 */
	private ListView listView =null;

	/**
	 * Stores the given context in the inherited appContext field, which every dialog, string
	 * lookup and intent in this class uses.
	 */
	public EsToolView(Context context)
	{
		appContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	/**
	 * 关闭工具栏弹窗
	 */
	public void dismissToolPopup()
	{
		// Does nothing when no popup was ever created or it has already been closed.
		if (popupWindow != null && popupWindow.isShowing())
		{
			popupWindow.dismiss();
		}
	}
	
	/**
	 * 显示加载效果
	 */
	public void showLoadingProgress()
	{
		// Returning while a dialog is showing keeps a single reference. A second dialog would
		// replace the field, and dismissLoadingProgress could no longer dismiss the first.
		if (progressDialog2 != null && progressDialog2.isShowing()){
			return;
		}
		progressDialog2 = new ProgressDialog(appContext);
		progressDialog2.setMessage(appContext.getString(R.string.load_now));
		progressDialog2.show();
	}

	/**
	 * 结束加载效果
	 */
	public void dismissLoadingProgress()
	{
		if (progressDialog2 != null && progressDialog2.isShowing())
		{
			progressDialog2.dismiss();
		}
	}
	
	/**
	 * 是否显示加载框
	 * @return
	 */
	public boolean isLoadingProgressShowing()
	{
		// True only while the dialog created by showLoadingProgress is on screen; false before the
		// first call to it.
		if(progressDialog2 != null && progressDialog2.isShowing())
		{
			return true;
		}
		return false;
	}
	
	/**
	 * 创建云文件(夹)Tool
	 * @param listView 要附着显示的列表
	 * @param v 即点击的列表项,列表项内包含了文件对象
	 */
	private View createCloudToolView(ListView listView, View v, final ESFile esFile, final BaseFM contentFM)
	{
		// Cloud bar buttons: open is always enabled, download-and-open needs permission code 2,
		// download needs code 2 and a passing EsUtil.checkDownFile, and delete needs code 1 and a
		// passing checkTransferFile.
		View toolView = LayoutInflater.from(v.getContext()).inflate(R.layout.es_tool_remote, null);
		//查看编辑按钮
		View toolRemoteOpen = toolView.findViewById(R.id.tool_remote_open);
		View toolDownOpen = toolView.findViewById(R.id.tool_down_open);
		View toolDown = toolView.findViewById(R.id.tool_down);
		View toolRemoteDelete = toolView.findViewById(R.id.tool_remote_delete);
		//操作权限
		ArrayList<ESFile> estmpfiles = new ArrayList<ESFile>();
		estmpfiles.add(esFile);	
		// The control type comes from the file's absolute path and is checked with a permission
		// code for each button below; the EsUtil checks take lists, so the file is wrapped in a
		// one-element list.
		int  controlType=ESCommon.getInstance().getStorageControlFromAbsolutePath(esFile.getPath());
		
		toolDownOpen.setEnabled(ESCommon.getInstance().getPermissions(controlType,
				2));
		toolDown.setEnabled(ESCommon.getInstance().getPermissions(controlType,
				2) && EsUtil.checkDownFile(estmpfiles));
		
		toolRemoteDelete.setEnabled(ESCommon.getInstance().getPermissions(controlType,
				1) && EsUtil.checkTransferFile(estmpfiles));
		
		//查看文件
		toolRemoteOpen.setOnClickListener(new OpenFileClickListener2(this,contentFM,esFile));
		//先下载后打开文件
		toolDownOpen.setOnClickListener(new UploadClickListener(this,esFile));
		//下载文件
		toolDown.setOnClickListener(new CheckWifiUploadClickListener(this,esFile));
		//删除文件
		toolRemoteDelete.setOnClickListener(new DeleteFileClickListener(this,esFile,contentFM));
		return toolView;
	}

	/**确认删除文件*/
	void confirmDelete(final BaseFM contentFM,final ArrayList<ESFile> files)
	{
		//创建删除文件确认对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
		// Cancel goes to CloseDialogListener, and OK goes to DeleteConfirmListener, which receives
		// contentFM and the list of files to delete.
		builder.setTitle(R.string.delete_hint);
		builder.setNegativeButton(R.string.cancel, new CloseDialogListener(this));
		builder.setPositiveButton(R.string.ok, new DeleteConfirmListener(this,contentFM,files));
		builder.create().show();
	}

	private void showPopup(View v,View rootView,int width,int height,int y)
	{
		// Closing the old bar first keeps popupWindow pointing at the only one on screen.
		dismissToolPopup();
		// 生成一个PopupWindow的实例
		int pheight =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 84, appContext.getResources().getDisplayMetrics());

		// The bar's height is fixed at 84 dp converted for the display density, e.g. 168 px at
		// density 2.0.
		popupWindow = new PopupWindow(rootView, width,pheight, true);
		// Colour 0 gives a fully transparent window background behind the bar's own drawable.
		popupWindow.setBackgroundDrawable(new ColorDrawable(0));
		popupWindow.setOutsideTouchable(true);//设置悬浮窗点击其他地方可以取消
		popupWindow.setFocusable(true);
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		// The bar's top-left corner is placed at the row's screen position moved down by y, so a
		// negative y puts it above the row.
		popupWindow.showAtLocation(v,Gravity.NO_GRAVITY, location[0], location[1] + y);
	}


	private void startDownloadActivity(ESFile file)
	{
		// Packs the file's name, path, icon name and size as extras; executeOperation uses the
		// same four keys for EsUpLoadActivity.
		Intent intent = new Intent(appContext,EsDownLoadActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("file_name",file.getName() );
		bundle.putString("file_path",file.getPath());
		bundle.putString("file_icon",file.getImageName());
		bundle.putLong("file_size", file.getSize());
		intent.putExtras(bundle); 
		appContext.startActivity(intent);
	}

	/**
	 * 创建本地文件(夹)Tool
	 * @param listView 要附着显示的列表
	 * @param v 即点击的列表项
	 */
	private View createLocalToolView(ListView listView, View v, final ESFile esFile, final BaseFM contentFM)
	{
		View toolView = LayoutInflater.from(v.getContext()).inflate(R.layout.es_tool_local, null);
		//查看 
		View toolLocalOpen = toolView.findViewById(R.id.tool_local_open);
		View toolUpload = toolView.findViewById(R.id.tool_upload);
		ArrayList<ESFile> estmpfiles = new ArrayList<ESFile>();
		estmpfiles.add(esFile);
		// Upload is first enabled from checkUpLoadFile with an empty second argument, then forced
		// off in offline mode whatever that check returned.
		toolUpload.setEnabled(EsUtil.checkUpLoadFile(estmpfiles, ""));
		if (SettingsStore.getInstance().isOffline())
		{
			toolUpload.setEnabled(false);
		}
		View toolLocalDelete = toolView.findViewById(R.id.tool_delete);
		// Delete uses the same checkTransferFile test as the cloud bar, and open is always
		// enabled.
		toolLocalDelete.setEnabled(EsUtil.checkTransferFile(estmpfiles));
		//查看文件
		toolLocalOpen.setOnClickListener(new OpenFileClickListener(this,contentFM,esFile));
		//上传到
		toolUpload.setOnClickListener(new SelectFileClickListener(this,esFile));
		//删除
		toolLocalDelete.setOnClickListener(new DeleteFileConfirmClickListener(this,esFile,contentFM));
		return toolView;
	}

	@Override
	protected void executeOperation(boolean continueTransfer)
	{
		// Only the first selected file is used, so selectedFiles must hold at least one element;
		// operation types other than 3, 4 and 5 do nothing.
		if (operationType == 3) {
			if (selectedFiles.get(0)!=null) {
				//打开上传界面
				Intent intent = new Intent(this.appContext,EsUpLoadActivity.class);
				Bundle  bn=new Bundle();
				bn.putString("file_name"	, selectedFiles.get(0).getName());
				bn.putString("file_path"	, selectedFiles.get(0).getPath());
				bn.putString("file_icon"	, selectedFiles.get(0).getImageName());
				bn.putLong("file_size", selectedFiles.get(0).getSize());
				intent.putExtras(bn);
				appContext.startActivity(intent);
			}

		} 
		else if(operationType == 4){
			if (selectedFiles.get(0)!=null) {
				// A file larger than the free space reported by EsUtil.getAvailaleSize is refused,
				// e.g. 500 MB with 300 MB free shows the low-space dialog and starts nothing.
				if (selectedFiles.get(0).getSize() > EsUtil.getAvailaleSize(appContext))
				{
					//手机可用空间不足，请清理手机空间
					showLowSpaceDialog();
					return;
				}
				//开启传输服务：
				TransferFM.getInstance().initContext(appContext).downloadFile(selectedFiles.get(0),0,continueTransfer ,null);
				Toast toast = Toast.makeText(appContext, R.string.dwonload_hint, Toast.LENGTH_SHORT);
				toast.show();
			}
			//刷新ui
			if (listView != null && listView.getAdapter() != null)
			{
				// A RefreshListView's adapter is a HeaderViewListAdapter, so the inner BaseAdapter
				// is unwrapped before notifying; other lists give their adapter directly.
				BaseAdapter adapter = (BaseAdapter) (listView instanceof RefreshListView?
						((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter() : listView.getAdapter());
				adapter.notifyDataSetChanged();
			}

		}
		else if(operationType == 5){
			//先下载
			ESFile esFile = selectedFiles.get(0);
			if (esFile != null)
			{
				// Type 5 opens the download screen rather than starting the transfer here.
				this.startDownloadActivity(esFile);
			}
		}

	}
	/**显示传输管理工具栏*/
	public void showTransferMenu(ListView list,View view,BaseFM contentFM, ESFile file)
	{
		if (list == null || view == null || file== null)
		{
			return;
		} 
		this.listView = list;
		// The transfer bar is a third of the first visible child's width, and its nominal height
		// is four thirds of the row, e.g. 120 for a 90 px row; viewSize is how many such heights
		// fit in the list.
		int rootViewWidth = list.getChildAt(0).getWidth()/3;

		int  rootViewH= view.getHeight()+view.getHeight()/3;
		//列表中显示的视图数
		int viewSize = list.getHeight() /rootViewH;
		View rootView  = createTransferToolView(list, view, file, contentFM);

		if (rootView == null)
		{
			return;
		}

		LinearLayout linera = (LinearLayout) rootView.findViewById(R.id.pop_fill);
		linera.setGravity(Gravity.CENTER);
		int onTouchStartY = 0;
		// The row's tag must hold its Integer position. The bar goes below the row, offset by 70%
		// of its height (63 px for a 90 px row), when the row's visible slot is less than viewSize
		// or two or more rows follow it on screen; otherwise it opens one row height above.
		if( (viewSize > ((Integer)view.getTag()).intValue() + 1 - list.getFirstVisiblePosition()) ||(list.getLastVisiblePosition() > ((Integer)view.getTag()).intValue() + 1))
		{
			onTouchStartY =  view.getHeight() * 7 / 10;
			linera.setBackgroundResource(R.drawable.es_tool_transfer_bottom);
		}else
		{
			onTouchStartY = - view.getHeight();
			linera.setBackgroundResource(R.drawable.es_tool_transfer_up);
		}
		showPopup(view,rootView,rootViewWidth,rootViewH,onTouchStartY);
	}

	/**显示文件管理工具栏*/
	public void showToolMenu(ListView list,View view,BaseFM contentFM, ESFile file)
	{

		if (list == null || view == null || file== null)
		{
			return;
		} 
		this.listView = list;

		// Unlike the transfer bar, this one spans the full row width, and its nominal height is
		// one and a half rows, e.g. 135 for a 90 px row.
		int rootViewWidth = list.getChildAt(0).getWidth();

		int  rootViewH= view.getHeight()+view.getHeight()/2;
		//列表中显示的视图数
		int viewSize = list.getHeight() /rootViewH;

		View rootView = null;

		// A path with neither prefix builds no bar, and the method returns without showing
		// anything.
		if (file.getPath().startsWith("/__local"))
		{
			rootView = createLocalToolView(list,view,file,contentFM);
		}else if(file.getPath().startsWith("/__cloud"))
		{
			rootView = createCloudToolView(list,view,file,contentFM);
		}

		if (rootView == null)
		{
			return;
		}

		LinearLayout linera = (LinearLayout) rootView.findViewById(R.id.pop_fill);
		linera.setGravity(Gravity.CENTER);
		int onTouchStartY = 0;
		// Same placement rule as showTransferMenu, with the tool bar's own top and bottom
		// backgrounds.
		if( (viewSize > ((Integer)view.getTag()).intValue() + 1 - list.getFirstVisiblePosition()) ||(list.getLastVisiblePosition() > ((Integer)view.getTag()).intValue() + 1))
		{
			onTouchStartY =  view.getHeight() * 7 / 10;
			linera.setBackgroundResource(R.drawable.es_tool_bottom);
		}else
		{
			onTouchStartY = - view.getHeight();
			linera.setBackgroundResource(R.drawable.es_tool_top);
		}

		showPopup(view,rootView,rootViewWidth,rootViewH,onTouchStartY);
	}

	/**创建传输文件视图*/
	private View createTransferToolView(ListView list, View v, ESFile file,BaseFM files)
	{ 
		View toolView = LayoutInflater.from(v.getContext()).inflate(R.layout.es_tool_transfer, null);
		View toolcancel= toolView.findViewById(R.id.tool_transfer_cancel);
		View toolcontinue= toolView.findViewById(R.id.tool_transfer_continue);
		View toolstop= toolView.findViewById(R.id.tool_transfer_stop);

		toolcancel.setVisibility(View.VISIBLE);

		// The file must have a transfer task. Cancel is always shown; stop is shown for status 0
		// or 1, continue for 2, and neither for 3 or 4; any other status leaves both as the layout
		// declares them.
		if (file.getEsTransferTask().getStatus() == 0||file.getEsTransferTask().getStatus() == 1) 
		{
			toolstop.setVisibility(View.VISIBLE);
			toolcontinue.setVisibility(View.GONE);
		} else if(file.getEsTransferTask().getStatus() == 2){
			toolstop.setVisibility(View.GONE);
			toolcontinue.setVisibility(View.VISIBLE);
		}else if(file.getEsTransferTask().getStatus() == 3||file.getEsTransferTask().getStatus() == 4){
			toolstop.setVisibility(View.GONE);
			toolcontinue.setVisibility(View.GONE);
		} 

		//取消
		toolcancel.setOnClickListener(new CancelTaskClickListener(this,list,v,file));
		//继续
		toolcontinue.setOnClickListener(new ResumeTaskClickListener(this,file,v,list));
		//停止
		toolstop.setOnClickListener(new PauseTaskClickListener(this,file,v,list));

		return toolView;
	}
	/**
	 * 手机可用空间不足请清理
	 */
	private  void  showLowSpaceDialog()
	{   
		new AlertDialog.Builder(appContext)
		.setTitle(R.string.sdcard_size_low)
		.setPositiveButton(R.string.ok, new DismissDialogListener(this))
		.create()
		.show();
	}
	
	/**
	 * 本地已存在文件提示对话框
	 */
	protected void showLocalExistDialog(final Context context,final ArrayList<ESFile> files)
	{
		// Only the first file's name is used, placed under the user's local home directory in its
		// __local folder as the open target; redownload receives the whole list.
		String url = files.get(0).getName();
		
		//准备跳转的路径
		final String localFileName = ESCommon.getInstance().getUserLocalHomeDir() + "/__local"
							+ File.separator + url;

		//显示"打开文件"和"重新下载"选择框
		new AlertDialog.Builder(context)
				.setTitle(R.string.local_file_exist)
				.setPositiveButton(R.string.local_file_direcopen, 
						new OpenFileDialogListener(this,context,localFileName))
				.setNegativeButton(R.string.local_file_redownload, 
						new DeleteLocalFileDialogListener(this,files,context))
				.create()
				.show();
	}
	
	@Override
	protected void showCapacityDialog()
	{
		// Builds the capacity prompt on appContext, with cancel handled by
		// CancelDialogClickListener and OK by ConfirmRefreshListener.
		new AlertDialog.Builder(appContext)
									.setTitle(R.string.capacity_precent)
									.setNegativeButton(R.string.cancel, new CancelDialogClickListener(this))
									.setPositiveButton(R.string.ok, new ConfirmRefreshListener(this))
									.create()
									.show();
	}
	
}
