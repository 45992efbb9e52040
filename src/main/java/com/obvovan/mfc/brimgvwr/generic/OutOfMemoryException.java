package com.obvovan.mfc.brimgvwr.generic;

/** 
 * 
 * Out of memory exception
 * 
 */  
public class OutOfMemoryException extends Exception{
	
	/**
	 * Checked exception thrown in place of OutOfMemoryError so callers must handle low memory.
	 */
	private static final long serialVersionUID = -6517805820984731940L;
	
	/**
	 * OutOfMemoryException 
	 * 
	 **/
	
    public OutOfMemoryException() {
    }//end of constructor  

}//end OutOfMemoryException
