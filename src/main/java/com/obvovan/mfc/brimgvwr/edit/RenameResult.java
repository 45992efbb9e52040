/*
 * An empty class with no fields or methods.
 */
package com.obvovan.mfc.brimgvwr.edit;

public class RenameResult {
}
