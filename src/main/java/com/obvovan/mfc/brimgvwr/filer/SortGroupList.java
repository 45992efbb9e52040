/*
 * Keeps documents in named groups, chosen by the sort type given at construction: title and
 * category sorting put a document in the group whose bar title equals its title or category, and
 * time sorting puts every document in one group. add and delete choose their path from that type
 * and fall back to title handling for any other value. size and get treat all groups as one flat
 * sequence in list order, and sort reorders the groups by bar title before each group sorts
 * itself. clear empties groups but keeps them in the list, while delete drops a group once it is
 * empty.
 */
package com.obvovan.mfc.brimgvwr.filer;

import com.obvovan.mfc.brimgvwr.BrEnvironment;
import com.obvovan.mfc.brimgvwr.generic.DocumentInfo;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class SortGroupList implements BrEnvironment {
	
	public static final String mSORT_TITLE = "SortTitle";
	public static final String mSORT_CATEGORY = "SortCategory";
	public static final String mSORT_TIME = "SortTime";

	/**
	 * Compared with equals in add and delete, so a null type makes both throw
	 * NullPointerException.
	 */
	String msSortType = null;

	/**
	 * The order of this list is the flat order that size and get use; only sort reorders it.
	 */
	List<DocumentGroup> mSortGroupList = new LinkedList<DocumentGroup>();
	
	public SortGroupList(String _sSortType){
		msSortType = _sSortType;
	}

	/**
	 * Sums the group sizes, so groups of 3 and 2 give 5, and no groups give 0.
	 */
	public int size(){
		int nRetSize = 0;
		for(int nCnt = 0; nCnt < mSortGroupList.size(); nCnt++){
			nRetSize +=  mSortGroupList.get(nCnt).size();
		}

		return nRetSize;
	}

	/**
	 * Groups stay in the list, so a later add with the same key reuses the emptied group.
	 */
	public void clear(){

		for(int nCnt = 0; nCnt < mSortGroupList.size(); nCnt++){
			mSortGroupList.get(nCnt).clear();
		}
	}

	/**
	 * Maps a flat index to a group and an offset by summing group sizes. For example, with groups
	 * of 3 and 2, index 4 stops with prev=3, so it returns item 1 of the second group. Index 0
	 * reads the first group that is not empty, so at least one document must exist.
	 */
	public DocumentInfo get(int _nIndex){

		DocumentInfo dInfo;

		int ndInfoCnt = 0;
		int nGroupCnt = 0;
		int nPrevdInfoCnt = 0;
		if(_nIndex != 0){

			// Find the group that holds the index and the offset within it
			while(_nIndex >= ndInfoCnt){
				nPrevdInfoCnt = ndInfoCnt;
				// An index at or past size() walks past the last group, and this get throws
				// IndexOutOfBoundsException.
				ndInfoCnt += mSortGroupList.get(nGroupCnt).size()  ;
				nGroupCnt++;
			}

			// The loop has already stepped past the group that holds the index, hence minus one.
			dInfo = mSortGroupList.get(nGroupCnt - 1).get(_nIndex - nPrevdInfoCnt);
		}else{
			// clear() keeps emptied groups, so index 0 is in the first group that is not empty.
			while(mSortGroupList.get(nGroupCnt).size() == 0){
				nGroupCnt++;
			}
			dInfo = mSortGroupList.get(nGroupCnt).get(0);
		}

		return dInfo;

	}

	public void add(DocumentInfo _data){

		// Only the exact constant strings match.
		if(msSortType.equals(mSORT_TITLE)){
			sortTitle(_data);
		}else if(msSortType.equals(mSORT_CATEGORY)){
			sortCategory(_data);
		}else if(msSortType.equals(mSORT_TIME)){
			sortTime(_data);
		}else{
			sortTitle(_data);
		}

	}

	/**
	 * Every group whose bar title equals the title receives the document; a new group is made only
	 * when none match, and it goes at the end until sort runs.
	 */
	void sortTitle(DocumentInfo _data){

		boolean bAdd = false;
		for(int nCnt = 0; nCnt < mSortGroupList.size(); nCnt++){
			if(_data.getDocProperty().getTitle().equals(
					mSortGroupList.get(nCnt).getBarTitle() )){
				mSortGroupList.get(nCnt).add(_data);
				bAdd = true;
			}

		}

		if(!bAdd){
			DocumentGroup documentGroup = new DocumentGroup(
					_data.getDocProperty().getTitle(),
					msSortType);
			documentGroup.add(_data);
			mSortGroupList.add(documentGroup);
		}

	}

	/**
	 * Works like sortTitle but keys on the category.
	 */
	void sortCategory(DocumentInfo _data){

		boolean bAdd = false;
		for(int nCnt = 0; nCnt < mSortGroupList.size(); nCnt++){
			if(_data.getDocProperty().getCategory().equals(
					mSortGroupList.get(nCnt).getBarTitle() )){
				mSortGroupList.get(nCnt).add(_data);
				bAdd = true;
			}

		}

		if(!bAdd){
			DocumentGroup documentGroup = new DocumentGroup(
					_data.getDocProperty().getCategory(),
					msSortType);
			documentGroup.add(_data);
			mSortGroupList.add(documentGroup);
		}
	}

	void sortTime(DocumentInfo _data){

		// With no groups yet, the single time group is created here; later documents all join
		// group 0.
		if(mSortGroupList.size() == 0){
			DocumentGroup documentGroup = new DocumentGroup( "NoTitle", msSortType);
			documentGroup.add(_data);
			mSortGroupList.add(documentGroup);
		}else{
			mSortGroupList.get(0).add(_data);
		}

	}


	public void delete(DocumentInfo _data){

		if(msSortType.equals(mSORT_TITLE)){
			deleteDataFromTitleList(_data);
		}else if(msSortType.equals(mSORT_CATEGORY)){
			deleteDataFromCategoryList(_data);
		}else if(msSortType.equals(mSORT_TIME)){
			deleteDataFromTimeList(_data);
		}else{
			deleteDataFromTitleList(_data);
		}
	}

	/**
	 * Removes the document from each group keyed by its title that holds an equal entry, and
	 * removes that group from the list when it becomes empty. The break ends the scan of that
	 * group after the first equal entry.
	 */
	void deleteDataFromTitleList(DocumentInfo _data){

		for(int nCnt = 0; nCnt < mSortGroupList.size(); nCnt++){

			if(_data.getDocProperty().getTitle().equals(
					mSortGroupList.get(nCnt).getBarTitle())){

				for(int nCntInfo = 0; nCntInfo < mSortGroupList.get(nCnt).size(); nCntInfo++){
					if(_data.equals(mSortGroupList.get(nCnt).get(nCntInfo))){
						mSortGroupList.get(nCnt).delete(_data);
						if(mSortGroupList.get(nCnt).size() == 0){
							mSortGroupList.remove(nCnt);
						}
						break;
					}
				}

			}

		}
	}

	void deleteDataFromCategoryList(DocumentInfo _data){

		for(int nCnt = 0; nCnt < mSortGroupList.size(); nCnt++){

			if(_data.getDocProperty().getCategory().equals(
					mSortGroupList.get(nCnt).getBarTitle())){

				for(int nCntInfo = 0; nCntInfo < mSortGroupList.get(nCnt).size(); nCntInfo++){
					if(_data.equals(mSortGroupList.get(nCnt).get(nCntInfo))){
						mSortGroupList.get(nCnt).delete(_data);
						if(mSortGroupList.get(nCnt).size() == 0){
							mSortGroupList.remove(nCnt);
						}
						break;
					}
				}
			}

		}

	}

	/**
	 * Assumes the single time group exists: with no groups, get(0) throws.
	 */
	void deleteDataFromTimeList(DocumentInfo _data){

		mSortGroupList.get(0).delete(_data);
		if(mSortGroupList.get(0).size() == 0){
			mSortGroupList.remove(0);
		}

	}

	public void sort(){

		if(mSortGroupList.size() > 0){
			// Groups sort by bar title ignoring case, so "apple" comes before "Banana".
			Collections.sort(mSortGroupList, new BarTitleComparator());

			for(int nCnt = 0; nCnt < mSortGroupList.size(); nCnt++){
				mSortGroupList.get(nCnt).sort();
			}
		}

	}

	public class BarTitleComparator implements Comparator<DocumentGroup> {
		public int compare(DocumentGroup f1, DocumentGroup f2) {
			int nRet = 0;
			if (f1 != null && f2 != null) {
				 // A null on either side returns 1 instead of comparing.
				 nRet = f1.getBarTitle().compareToIgnoreCase(f2.getBarTitle());
			}else
				return 1;
			return nRet;
		}
	}

}
