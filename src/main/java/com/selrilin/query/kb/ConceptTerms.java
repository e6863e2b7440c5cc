/*
 * Lazily built singleton that maps normalized names to Concept objects in two maps: special terms
 * and medical classes. The first getInstance call reads kb_dir from the "qe" config, creates the
 * query analyzer and loads special-terms.txt. That file holds class blocks that open with a line
 * ending in '{' carrying the class id as its second token and close with '}'. Each inner line
 * lists one concept's names, and CTRelation.isSpecialTermClass decides which map they go into.
 * Four flat files are then added to the special-term map under fixed class ids. A duplicate name
 * keeps its first concept and is written to collisions-term.txt; lookups normalize input with the
 * same analyzer.
 */
package com.selrilin.query.kb;

import com.selrilin.util.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Caches terms for special concepts (e.g. geo concepts) and for medical
 * concept classes; the names of one concept are separated by '|'.
 */

public class ConceptTerms {
  private static final Logger LOGGER = Logger.getLogger(ConceptTerms.class);
  /**
   * Splits only on a bar with whitespace on both sides, so "heart attack | mi" gives two names but
   * "a|b" stays one.
   */
  public static Pattern bar_pattern = Pattern.compile("\\s+\\|\\s+");

  private static String kbdir = null;
  
  // name (normalized) to concept
  private HashMap<String, Concept> sterms = new HashMap<String, Concept>();
  private HashMap<String, Concept> medclasses = new HashMap<String, Concept>();

  private ConceptAnalyzer analyzer = null;
 
  private ConceptTerms() {
  }
  
  /**
   * Errors are only logged, and the instance is still returned with whatever was loaded. If the
   * analyzer was never created, later lookups fail inside their try blocks and return null.
   */
  private void init() {
    try {
      Config config = Config.getConfig("qe");
      kbdir = config.getValue("kb_dir");
      analyzer = AnalyzerHelper.createQueryConceptAnalyzer();
      buildSpecialTermConcepts();
    }
    catch (Exception e) { 
      LOGGER.error("failed to init concept terms: " + e, e);
    }
  }
  
  private static ConceptTerms _instance;
  
  /**
   * Lazy and synchronized, so concurrent first calls build only one instance.
   */
  public static synchronized ConceptTerms getInstance() {
    // Loading runs inside this synchronized method, so concurrent callers wait until the maps are
    // complete.
    if (_instance == null) {
      _instance = new ConceptTerms();
      _instance.init();
    }
    return _instance;
  }
  
  /**
   * Return all stored special concept names.
   */
  public Set<String> getSpecialConceptNames() {
    // Returns the map's live key set view, so removing from it removes terms from the cache.
    return sterms.keySet();
  }

  /**
   * Return all stored medical class terms.
   */
  public Set<String> getMedicalClassNames() {
    return medclasses.keySet();
  }

  /**
   * Return the concept for the given the string.
   */
  public Concept getConcept(String s) {
    if (s != null) {
      try {
        // Normalizing with the analyzer used at load time makes the query and stored names compare
        // in the same form.
        return (Concept) sterms.get(analyzer.normalizeString(s));
      } 
      catch (Exception e) {
        LOGGER.error(e + "; error in looking up special term: " + s, e);
        return null;
      }
    }
    return null;
  }

  /**
   * Return the medical class concept for the given string.
   */
  public Concept getMedicalClassConcept(String s) {
    if (s != null) {
      try {
        return (Concept) medclasses.get(analyzer.normalizeString(s));
      } 
      catch (Exception e) {
        LOGGER.error(e + "lookup error for " + s, e);
        return null;
      }
    }
    return null;
  }

  private void buildSpecialTermConcepts() {
    try {
      File colfile = new File(kbdir, "collisions-term.txt");
      // FileWriter truncates the collision file, so each initialization rewrites it.
      FileWriter colwriter = new FileWriter(colfile);
      colwriter.write("#special terms\tclass_id\n");
      BufferedReader reader = null;
      File file = new File(kbdir, "special-terms.txt");
      reader = new BufferedReader(new FileReader(file));
      String line;
      int count = 0;
      int collision = 0;
      String[] tokens;
      Concept con;
      int id = -1;
      while ((line = reader.readLine()) != null) {
        // Lines are lowercased before parsing, so class headers and names are case-insensitive.
        line = line.trim().toLowerCase();
        if (line.equals("") || line.startsWith("#")) {
          // skip blank and comment lines
        } 
        else if (line.endsWith("{")) {
          // A header such as "class 15 {" splits into three tokens and sets id 15. A header with
          // fewer tokens only logs and keeps the previous id, while a non-numeric second token
          // throws and ends the whole build at the outer catch.
          tokens = ConceptAnalyzer.space_pattern.split(line);
          if (tokens.length < 3) {
            LOGGER.info("unknow class line: " + line);
          }
          else {
            id = Integer.parseInt(tokens[1]);
          }
        } 
        else if (line.startsWith("}")) {
          id = -1;
        } 
        else if (id > 0) {
          tokens = bar_pattern.split(line);
          // One Concept per line, named by the first raw token; every name on the line maps to
          // this same object, so "heart attack | mi" gives two keys sharing one concept.
          con = new Concept();
          con.setClassId(id);
          con.setName(tokens[0].trim());
          String norm_name;
          for (int i = 0; i < tokens.length; i++) {
            // normalize
            norm_name = analyzer.normalizeString(tokens[i]);
            if (CTRelation.isSpecialTermClass(id)) {
              // The first concept for a name wins; each later duplicate is written with its own
              // class id to the collision file and counted.
              if (sterms.containsKey(norm_name)) {
                colwriter.write(norm_name + "\t" + id + "\n");
                collision ++;
              }
              else {
                sterms.put(norm_name, con);
                count += 1;
              }
            }
            else {
              if (medclasses.containsKey(norm_name)) {
                colwriter.write(norm_name + "\t" + id + "\n");
                collision ++;
              }
              else {
                medclasses.put(norm_name, con);
                count += 1;
              }
            }
          }
        } 
        else {
          LOGGER.info("unknow line: " + line);
        }
      }
      reader.close();
      LOGGER.info("loaded " + file.getCanonicalPath() + 
          ", count: " + count + ", collision: " + collision);

      // These files load after special-terms.txt, so its names win collisions, and each file goes
      // into the special-term map whatever its class id.
      loadSpecialTermsForClass(new File(kbdir, "us-zipcodes.txt"), 15, colwriter);
      loadSpecialTermsForClass(new File(kbdir, "country-names.txt"), 24, colwriter);
      loadSpecialTermsForClass(new File(kbdir, "us-states.txt"), 16, colwriter);
      loadSpecialTermsForClass(new File(kbdir, "us-cities.txt"), 17, colwriter);

      LOGGER.info("total special terms (including synonyms): " + sterms.size());
      colwriter.close();
    }
    catch (Exception e) {
      LOGGER.error("error in building concept terms: " + e, e);
    }
  }

  /**
   * Each line of the file becomes one concept of the given class id whose names are separated by '
   * | '. A failure is logged for this file alone, and names already added remain.
   */
  private void loadSpecialTermsForClass(File file, int id, FileWriter fw) {
    BufferedReader reader = null;
    String f = null;
    try {
      f = file.getCanonicalPath();
      reader = new BufferedReader(new FileReader(file));
      String line;
      String[] tokens;
      Concept con;
      String norm_name;
      int count = 0;
      int collision = 0;
      while ((line = reader.readLine()) != null) {
        line = line.trim().toLowerCase();
        if (line.equals("") || line.startsWith("#")) {
          // skip blank and comment lines
        } 
        else {
          tokens = bar_pattern.split(line);
          con = new Concept();
          con.setClassId(id);
          con.setName(tokens[0].trim());
          for (int i = 0; i < tokens.length; i++) {
            norm_name = analyzer.normalizeString(tokens[i]);
            if (sterms.containsKey(norm_name)) {
              fw.write(norm_name + "\t" + id + "\n");
              collision ++;
            }
            else {
              sterms.put(norm_name, con);
              count += 1;
            }
          }
        }
      }
      reader.close();
      LOGGER.info("loaded " + f + ", count: " + count + ", collision: " + collision);
    }
    catch (Exception e) {
      LOGGER.error("error in loading file: " + f + "; " + e, e);
    }
  }

}
