/*
 * Declares an empty public class with no members.
 */
package com.obvovan.mfc.brimgvwr.edit;

public class InsertResult {
}
