package com.obvovan.mfc.brimgvwr.filer;

import com.obvovan.mfc.brimgvwr.BrEnvironment;
import com.obvovan.mfc.brimgvwr.generic.DocumentInfo;

import java.util.LinkedList;
import java.util.List;

public class ViewList implements BrEnvironment{
	/**
	 * add() with no argument puts null entries here, and getDocumentInfo can return them.
	 */
	List<DocumentInfo> mnViewList = new LinkedList<DocumentInfo>();
	String msSortType = null;

	public ViewList(String _sSortType){
		msSortType = _sSortType;
 	}

	public void add(DocumentInfo _data){
		mnViewList.add( _data);
	}
	public void add(){
		mnViewList.add( null);
	}

	public void delete(DocumentInfo _data){
		mnViewList.remove( _data);
	}

	public void clear(){
		mnViewList.clear();
	}

	public int size(){
		return mnViewList.size();
	}

	/**
	 * Returns the title or category of the entry after nPosition. The last position, an
	 * out-of-range position, a null entry after it and "SortTime" give ""; " " comes back only for
	 * an unknown sort type.
	 */
	public String getBarTitle( int nPosition){
			
		//in case of OPTION end or start view mode
		String sRet = " ";
		if(mnViewList.size() > 0 && nPosition >= 0 && nPosition + 1 < mnViewList.size() && mnViewList.get( nPosition + 1) != null){
 			if(msSortType.equals("SortTitle")){
				sRet = mnViewList.get( nPosition + 1).getDocProperty().getTitle();
 			}
			else	if(msSortType.equals("SortCategory")){
 				sRet = mnViewList.get( nPosition + 1).getDocProperty().getCategory();
 			}
			else	if(msSortType.equals("SortTime")){
			sRet = "";
			}
		}
		else{
			sRet = "" ;
		}

		return sRet;
	}

	public int getIndex(int nPosition){
		//the position is used as the index
		return nPosition;
	}

	public DocumentInfo getDocumentInfo(int nPosition){
 		// An out-of-range position throws IndexOutOfBoundsException.
 		return mnViewList.get(nPosition );
	}
}
