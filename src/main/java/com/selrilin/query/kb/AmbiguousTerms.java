/*
 * Loads ambiguous common terms from a tab-separated file named in the "qe" config, under its
 * kb_dir, into a map keyed by normalized term. The map is then queried by normalizing the input
 * term the same way. One lazily created instance holds the map, and load and lookup errors are
 * logged rather than thrown, so a failed load leaves an empty map and every check returns false.
 */
package com.selrilin.query.kb;

import com.selrilin.util.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;

import org.apache.log4j.Logger;

@Deprecated
public class AmbiguousTerms {
    private final static Logger LOGGER = Logger.getLogger(AmbiguousTerms.class);

    /**
     * Loading and lookup both normalize with the same analyzer and the same false flag, so file
     * keys and queried terms match.
     */
    private static ConceptAnalyzer analyzer = new ConceptAnalyzer();
    /**
     * Values are rule text or null, so lookups use containsKey rather than get.
     */
    private HashMap<String, String> common_terms = new HashMap<String, String>();

    private static AmbiguousTerms _instance;

    private AmbiguousTerms() {
    }

    private void init() {
        try {
            Config config = Config.getConfig("qe");
            String kbdir = config.getValue("kb_dir");

            File act_file = new File(kbdir, config.getValue("amb_common_term_file"));
            loadAmbiguousCommonTerms(act_file);

        } catch (Exception e) {
            LOGGER.error("failed to init ambiguous terms; " + e, e);
        }
    }
    
    public static AmbiguousTerms getInstance() {
        if (_instance == null) {
            _instance = new AmbiguousTerms();
            // Because init catches its own errors, the instance is kept even when loading fails.
            _instance.init();
        }

        return _instance;
    }

    @Deprecated
    public boolean isAmbiguousCommonTerm(String term) {
        boolean is = false;

        if (term != null) {
            try {
                is = common_terms.containsKey(analyzer.normalizeString(term, false));
            } catch (Exception e) {
                LOGGER.error(e, e);
            }
        }

        return is;
    }

    private void loadAmbiguousCommonTerms(File file) {
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new FileReader(file));
            String line;
            int count = 0;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("#") || line.length() == 0)
                    continue;

                // tab-separated: term [rule]
                String[] toks = line.split("\\t+");
                String term = analyzer.normalizeString(toks[0], false);
                // A line with three or more fields, such as "bank\trule\textra", fits neither
                // branch and is skipped.
                if (toks.length == 1) {
                    common_terms.put(term, null);
                }
                else if (toks.length == 2) {
                    common_terms.put(term, toks[1].trim());

                    // This counts rule lines, not distinct terms, so a term repeated with rules
                    // counts twice while the map keeps only the last rule.
                    count++;
                }
            }

            reader.close();

            LOGGER.info("loaded " + file.getCanonicalPath() + ", term count= " + common_terms.size() + ", rule count=" + count);

        } catch (Exception e) {
            LOGGER.error("failed to read ambiguous term file " + e, e);
        }
    }

}
