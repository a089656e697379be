package com.garsadex.vpn.client.service.easyfile;

/**
 * Receives the results of the file managers, always on the UI thread. Operation types: 0 list,
 * 1 sort, 2 search, 3 open, 4 new folder, 5/7/8 relists, 6 rename, 18 copy, 19 move, 20 delete.
 * Error codes below 100 come from the gateway's file service, codes from 100 are local.
 */
public interface DelegateListener
{
	void didSuccessWithOperationType(int operationType, Object data);

	void didFailedWithOperationType(int operationType, int errorCode);
}
