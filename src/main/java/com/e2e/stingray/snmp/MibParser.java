package com.e2e.stingray.snmp;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.jsmiparser.parser.SmiDefaultParser;
import org.jsmiparser.smi.SmiMib;
import org.jsmiparser.smi.SmiModule;
import org.jsmiparser.smi.SmiTable;
import org.jsmiparser.smi.SmiVariable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses every MIB file directly under the "mibs/" classpath folder once, at construction.
 */
public class MibParser {

  private static final Logger logger = LoggerFactory.getLogger(MibParser.class);

  private SmiDefaultParser smiParser;
  private SmiMib mib;

  public MibParser() {
    try {
      // Errors are logged, not thrown. If parsing fails, mib stays null.
      createParser();
    } catch (final Exception e) {
      logger.error("Error initializing parser:", e);
    }
  }

  private void createParser() throws Exception {
    smiParser = new SmiDefaultParser();
    final String MIB_PATH = "mibs/";
    addResourceListing(MIB_PATH);
    mib = smiParser.parse();
  }

  /**
   * Collects the resources directly inside a resource folder and sets them as
   * the parser's input URLs. Not recursive. Works for regular files and also
   * JARs.
   *
   * TODO Will not work with nested jar resources :(
   *
   * @param dirpath Should end with "/", but not start with one.
   * @throws URISyntaxException
   * @throws IOException
   *
   */
  private void addResourceListing(final String dirpath) throws URISyntaxException, IOException {
    final URL dirURL = getClass().getClassLoader().getResource(dirpath);
    // A jar URL path looks like "file:/x/app.jar!/mibs/", so the jar file path lies between the
    // first ':' and the '!'. Without a '!' the folder is a plain directory.
    final int jarPathStart = dirURL.getPath().indexOf(":") + 1;
    final int jarPathEnd = dirURL.getPath().indexOf("!");
    List<URL> urls;
    if (jarPathEnd >= 0) {
      final Set<String> result = new HashSet<>(); // avoid duplicates in case it
      // is a subdirectory
      final String jarPath = dirURL.getPath().substring(jarPathStart, jarPathEnd);
      // URL paths escape characters such as spaces as %20, so the path is decoded before it is
      // opened as a file.
      final JarFile jar = new JarFile(URLDecoder.decode(jarPath, "UTF-8"));
      final Enumeration<JarEntry> entries = jar.entries(); // gives ALL
      // entries in
      // jar
      while (entries.hasMoreElements()) {
        final String name = entries.nextElement().getName();
        // Jar entries come as one flat list, and addFile keeps only the direct children of
        // dirpath.
        addFile(name, dirpath, result);
      }
      jar.close();
      final String[] files = result.toArray(new String[] {});
      urls = new ArrayList<>(files.length);
      for (final String file : files) {
        // Each kept entry name is resolved back to a URL through the class loader.
        urls.add(getClass().getClassLoader().getResource(file));
      }
      this.smiParser.getFileParserPhase().setInputUrls(urls);
    } else {
      final String filePath = URLDecoder.decode(dirURL.getPath(), "UTF-8");
      logger.warn("Loading MIB files from directory {}", dirpath);
      final String[] filelist = new File(filePath).list();
      urls = new ArrayList<>(filelist.length);

      for (final String file : filelist) {
        // Names from the directory listing are resolved relative to dirpath through the class
        // loader.
        urls.add(getClass().getClassLoader().getResource(dirpath + file));
      }
    }
    this.smiParser.getFileParserPhase().setInputUrls(urls);
  }

  /**
   * Add file to the set only if the path matches the start path. Not recursive.
   * Example: trying to add a file 'foo/foo/theone.mib' with startPath
   * 'foo/foo/' but not 'foo/foo/sub/theone.mib'
   *
   * @param filename
   * @param dirpath
   * @param result
   */
  private void addFile(final String filename, final String dirpath, final Set<String> result) {
    // Example: dirpath "mibs/" keeps "mibs/A.mib" but drops "mibs/sub/B.mib" and the folder entry
    // "mibs/" itself, whose remainder is empty.
    if (filename.startsWith(dirpath)) {
      final String entry = filename.substring(dirpath.length());
      final int checkSubdir = entry.indexOf("/");
      if (checkSubdir < 0 && entry.length() > 0) {
        final String path = dirpath + entry;
        result.add(path);
      }
    }
  }

  public SmiMib getMib() {
    return this.mib;
  }

  public SmiVariable findVariable(final String symbolId) {
    return getMib().getVariables().find(symbolId);
  }

  public List<SmiVariable> findVariables(final String symbolId) {
    return getMib().getVariables().findAll(symbolId);
  }

  public SmiVariable findVariable(final String moduleId, final String symbolId) {
    return getMib().getVariables().find(moduleId, symbolId);
  }

  public SmiTable findTable(final String symbolId) {
    return getMib().getTables().find(symbolId);
  }

  public SmiTable findTable(final String moduleId, final String symbolId) {
    return getMib().getTables().find(moduleId, symbolId);
  }

  public List<SmiTable> findTables(final String symbolId) {
    return getMib().getTables().findAll(symbolId);
  }

  /**
   * Looks up the columns within a specific table.
   *
   * @param tableSymbolId The SMI-generated symbol ID of the table
   * @return List of columns in given table, with module scope
   */
  public List<SmiVariable> getColumnsInTable(final String tableSymbolId) {
    final SmiTable smiTable = findTable(tableSymbolId);
    if (smiTable == null) {
      // Returned when no table has that symbol.
      return null;
    }
    return smiTable.getRow().getColumns();
  }

  public Collection<SmiModule> getModules() {
    return getMib().getModules();
  }

}
