/*
 * Orders ESFile objects by their transfer task's create time, oldest first: a larger create time
 * compares as 1 and an equal one as 0. TransferAdapter uses it as the first pass of its two-step
 * sort.
 */
package com.garsadex.vpn.client.phone.easyfile.data;

import com.garsadex.vpn.client.service.easyfile.ESFile;

import java.util.Comparator;

class CreateTimeComparator implements Comparator
{
	public int compareByCreateTime( ESFile pLeft, ESFile pRight )
	{
		if( pLeft.getEsTransferTask().getCreateTime() > pRight.getEsTransferTask().getCreateTime() )
			return 1;
		else if( pLeft.getEsTransferTask().getCreateTime() == pRight.getEsTransferTask().getCreateTime() )
			return 0;
		else return -1;
	}
	
	@Override
	public int compare( Object lhs, Object rhs )
	{
		return compareByCreateTime( (ESFile) lhs, (ESFile) rhs );
	}

}
