/*
 * Orders ESFile objects by task type ascending, so type 0 comes before 1 and 1 before 2.
 * TransferAdapter applies it after the create-time sort to group rows by type.
 */
package com.garsadex.vpn.client.phone.easyfile.data;

import com.garsadex.vpn.client.service.easyfile.ESFile;

import java.util.Comparator;

class TaskTypeComparator implements Comparator
{
	public int compareByTaskType( ESFile pLeft, ESFile pRight )
	{
		if( pLeft.getEsTransferTask().getTaskType() < pRight.getEsTransferTask().getTaskType() )
			return -1;
		else if( pLeft.getEsTransferTask().getTaskType() > pRight.getEsTransferTask().getTaskType() )
			return 1;
		else return 0;
	}
	
	@Override
	public int compare( Object lhs, Object rhs )
	{
		return compareByTaskType( (ESFile) lhs, (ESFile) rhs );
	}

}
