/*
 * Swaps System.out for an in-memory stream while App.main runs with no arguments, then checks that
 * exactly one greeting line was printed; the original stream is put back in finally even if main
 * throws.
 */
package com.norlafen.transform.preprocess;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class AppTest {

  @Test
  void printsHelloWorld() {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      App.main(new String[0]);
    } finally {
      System.setOut(out);
    }
    assertEquals("Hello World!" + System.lineSeparator(), printed.toString());
  }
}
