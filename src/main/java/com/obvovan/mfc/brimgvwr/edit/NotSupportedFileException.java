/*
 * IOException subtype that EditPDF throws when the analyzer rejects a PDF or reports too many
 * pages.
 */
package com.obvovan.mfc.brimgvwr.edit;

import java.io.IOException;

public class NotSupportedFileException extends IOException {
  
  public NotSupportedFileException() {
  }

  public NotSupportedFileException(String detailMessage) {
    super(detailMessage);
  }

}
