package com.norlafen.transform.preprocess;

import java.io.File;

/**
 * Class for preprocessing data coming from two files, two sources.
 * 
 */
public class Preprocess {

  private String sourcePath;
  private String resultPath;

  /**
   * Paths are stored as given, with no check for null or existence.
   */
  public Preprocess(final String sourcePath, final String resultPath) {
    this.sourcePath = sourcePath;
    this.resultPath = resultPath;
  }

  /**
   * 
   * Reads and modifies the data from the two files.
   * 
   * @return File produced by {@link ReadAndModify#readAndModify}.
   * @throws Exception if reading or modifying the data fails.
   */
  public File preprocessing() throws Exception {

    // Each call uses a new ReadAndModify instance with the stored paths.
    return new ReadAndModify().readAndModify(sourcePath, resultPath);

  }
}
