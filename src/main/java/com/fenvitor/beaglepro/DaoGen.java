package com.fenvitor.beaglepro;

public class DaoGen {
  /**
   * argv is ignored, and running this has no effect.
   */
  public static void main(String[] argv) throws Exception {}
}
