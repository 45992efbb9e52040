/*
 * Keeps DocumentInfo entries in insertion order and looks them up by position or by ID. It also
 * collects the distinct non-empty titles and categories across all entries. All state is the
 * single list; the getters skip entries that cannot supply a value instead of failing.
 */
package com.obvovan.mfc.brimgvwr.generic;

import com.obvovan.mfc.brimgvwr.BrEnvironment;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class DocumentInfoList implements BrEnvironment {

    /**
     * A LinkedList, so access by index walks the list and costs time in proportion to the
     * position.
     */
    List<DocumentInfo> mDocumentInfoList = new LinkedList<>();

    public static DocumentInfoList getInstance() {
        return null;
    }

    public void add(DocumentInfo data) {
        mDocumentInfoList.add(data);
    }

    public int size() {
        return mDocumentInfoList.size();
    }

    public void clear() {
        mDocumentInfoList.clear();
    }

    /**
     * Unlike get(int), an out-of-range index throws IndexOutOfBoundsException here.
     */
    public void delete(int nIndex) {
        mDocumentInfoList.remove(nIndex);
    }

    public void delete(DocumentInfo data) {
        // Removes only the first entry that is equal to data; a missing entry leaves the list
        // unchanged.
        mDocumentInfoList.remove(data);
    }

    public DocumentInfo get(int nIndex) {
        DocumentInfo data = null;

        // An index at or past the end gives null, but a negative index still reaches the list and
        // throws.
        if (mDocumentInfoList.size() > nIndex) {
            data = mDocumentInfoList.get(nIndex);
        }

        return data;
    }

    /**
     * Linear scan by ID. Since the running ID starts at 0, a lookup for ID 0 returns null without
     * scanning. An ID that no entry has gives null, not the last entry scanned.
     */
    public DocumentInfo get(long ldInfoID) {
        DocumentInfo data = null;

        long lID = 0;
        int nIndex = 0;

        // Example with IDs 5, 7, 9 and a search for 7: the loop reads 5, then 7, stops with nIndex
        // 2, and data holds the entry with ID 7.
        while (nIndex < mDocumentInfoList.size() && ldInfoID != lID) {
            data = mDocumentInfoList.get(nIndex);
            lID = data.getdInfoID();

            nIndex++;
        }

        if (mDocumentInfoList.size() > nIndex - 1 && nIndex - 1 > 0) {
            data = mDocumentInfoList.get(nIndex - 1);
        }
        if (ldInfoID != lID) {
            data = null;
        }

        return data;
    }

    public int getIndex(DocumentInfo data) {
        // Gives -1 when the entry is not in the list.
        return mDocumentInfoList.indexOf(data);
    }

    public String[] getTitleArray() {
        // The set drops duplicate titles; the order of the returned array follows the HashSet, not
        // the list.
        Set<String> set = new HashSet<>();

        for (DocumentInfo info : mDocumentInfoList) {
            try {
                String _sTitle = info.getDocProperty().getTitle();
                if (_sTitle != null && _sTitle.length() > 0) {
                    set.add(_sTitle);
                }
            } catch (NullPointerException _e) {
            }
        }

        return set.toArray(new String[set.size()]);
    }


    public String[] getCategoryArray() {
        // Same as getTitleArray, applied to categories.
        Set<String> set = new HashSet<>();

        for (DocumentInfo info : mDocumentInfoList) {
            try {
                String _sCategory = info.getDocProperty().getCategory();
                if (_sCategory != null && _sCategory.length() > 0) {
                    set.add(_sCategory);
                }
            } catch (NullPointerException _e) {
            }
        }

        return set.toArray(new String[set.size()]);
    }

}
