/*
 * Declares an empty class that has no fields or methods.
 */
package com.obvovan.mfc.brimgvwr.edit;

public class EditJpg {
}
