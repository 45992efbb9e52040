/*
 * Keeps an ordered list of DocumentInfo entries under a bar title and sorts it in place by an
 * order chosen by a sort-type string fixed at construction. Callers add, remove, look up and read
 * entries by position or by equality. sort() picks a comparator from the sort type and falls back
 * to title order for any value it does not recognise. Category order breaks ties by title, both
 * compared ignoring case, and time order puts larger scan dates first. The inner comparators hold
 * no state, so a new one is made on each sort call.
 */
package com.obvovan.mfc.brimgvwr.filer;

import com.obvovan.mfc.brimgvwr.BrEnvironment;
import com.obvovan.mfc.brimgvwr.generic.DocumentInfo;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class DocumentGroup implements BrEnvironment
{

      String msBarTitle = null;
      /**
       * Must be non-null before sort() is called, because sort() calls equals on it.
       */
      String msSortType = null;
      
    /**
     * A LinkedList, so get(int) and delete(int) walk the list and cost time in proportion to the
     * index.
     */
    List<DocumentInfo> mDocumentInfoList = new LinkedList<DocumentInfo>();

    public DocumentGroup(String _sBarTitle, String _sSortType)
    {
        msBarTitle = _sBarTitle;
        msSortType = _sSortType;
    }

    public String getBarTitle()
    {
        return msBarTitle;
    }

    public void add(DocumentInfo data)
    {
        mDocumentInfoList.add(data);
    }

    /**
     * Removes by position; an index outside 0..size()-1 throws IndexOutOfBoundsException.
     */
    public void delete(int nIndex)
    {
        mDocumentInfoList.remove(nIndex);
    }

    /**
     * Removes the first entry equal to data by equals(); if none matches, the list is unchanged.
     */
    public void delete(DocumentInfo data)
    {
        mDocumentInfoList.remove(data);
    }

    public int size()
    {
        return mDocumentInfoList.size();
    }

    /**
     * Returns -1 when no entry equals data.
     */
    public int getIndex(DocumentInfo data)
    {
        return mDocumentInfoList.indexOf(data);
    }

    public DocumentInfo get(int _nIndex)
    {
        return mDocumentInfoList.get(_nIndex);
    }

    public void clear()
    {
        mDocumentInfoList.clear();
    }

    /**
     * Collections.sort is stable, so entries that compare equal keep their insertion order.
     */
    public void sort()
    {
        if (msSortType.equals("SortTitle"))
        {
            Collections.sort(mDocumentInfoList, new TitleComparator());
        }
        else if (msSortType.equals("SortCategory"))
        {
          Collections.sort(mDocumentInfoList, new CategoryComparator());
        }
        else if (msSortType.equals("SortTime"))
        {
          Collections.sort(mDocumentInfoList, new TimeComparator());
        }
        else
        {
            // Any other value, for example "SortDate", sorts by title.
            Collections.sort(mDocumentInfoList, new TitleComparator());
        }
    }

    public class CategoryComparator implements Comparator<DocumentInfo>
    {

        @Override
        public int compare(DocumentInfo f1, DocumentInfo f2)
        {
            int nRet;

            if (f1 != null && f2 != null)
            {
                // Compared ignoring case, so "bills" sorts before "Receipts"; categories "Tax" and
                // "tax" count as equal and fall through to the title comparison.
                nRet = f1.getDocProperty().getCategory().compareToIgnoreCase(f2.getDocProperty().getCategory());
                if(nRet == 0) {
                  nRet = f1.getDocProperty().getTitle().compareToIgnoreCase(f2.getDocProperty().getTitle());
                }
            }
            else
            {
                // If either argument is null, the first one is reported as the greater.
                nRet = 1;
            }
            return nRet;
        }

    }

    public class TitleComparator implements Comparator<DocumentInfo>
    {

        @Override
        public int compare(DocumentInfo f1, DocumentInfo f2)
        {
            int nRet;

            if (f1 != null && f2 != null)
            {
                nRet = f1.getDocProperty().getTitle().compareToIgnoreCase(f2.getDocProperty().getTitle());
            }
            else
            {
                nRet = 1;
            }
            return nRet;
        }

    }

    /**
     * Orders by scan date descending, so the newest scan comes first, as the "Latest" header says.
     */
    public class TimeComparator implements Comparator<DocumentInfo>
    {

        @Override
        public int compare(DocumentInfo f1, DocumentInfo f2)
        {
          int nRet;
          if(f1 != null && f2 != null) {
            // Scan dates 200 and 100 give -1, so the entry dated 200 is placed first.
            if(f1.getScanDate() > f2.getScanDate()) {
              nRet = -1;
            }
            else if (f1.getScanDate() == f2.getScanDate()) {
              nRet = 0;
            }
            else {
              nRet = 1;
            }
          }
          else {
            nRet = 1;
          }
          
            return nRet;
        }

    }

}
