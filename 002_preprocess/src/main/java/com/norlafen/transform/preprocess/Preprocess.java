package com.norlafen.transform.preprocess;

import java.io.File;

/**
 * Class for preprocessing data coming from two files, two sources.
 * 
 */
public class Preprocess {

  private String file1;
  private String file2;

  public Preprocess(final String file1, final String file2) {
    this.file1 = file1;
    this.file2 = file2;
  }

  /**
   * 
   * Reads and modifies the data from the two files.
   * 
   * @return File produced by {@link ReadAndModify#readAndModify}.
   * @throws Exception if reading or modifying the data fails.
   */
  public File preprocessing() throws Exception {

    return new ReadAndModify().readAndModify(file1, file2);

  }
}
