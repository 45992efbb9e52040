/*
 * Checked exception with no fields or messages of its own.
 */
package com.obvovan.mfc.brimgvwr.generic;

public class ImageException extends Exception {

   private static final long serialVersionUID = 8637735234841841761L;

}
