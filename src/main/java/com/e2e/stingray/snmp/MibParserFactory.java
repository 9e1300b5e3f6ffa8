/*
 * Holds one MibParser, built at class load, shared by all callers.
 */
package com.e2e.stingray.snmp;

public class MibParserFactory {

  private static final MibParser parser = new MibParser();

  public static MibParser getMibParser() {
    return parser;
  }

}
