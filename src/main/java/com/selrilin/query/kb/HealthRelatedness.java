/*
 * Loads a properties file at construction, named by the qe config's
 * txn_health_concept_exclusion_file inside its kb_dir. The two properties sty_excluded and
 * imuid_excluded are split by ConceptAnalyzer.tab_pattern into lookup sets. The lookup methods
 * then test membership in these sets. Failures are only logged, keeping whatever was read before
 * the failure; if nothing was read, every lookup returns false.
 */
package com.selrilin.query.kb;

import com.selrilin.util.Config;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

public class HealthRelatedness {

    private static final Logger LOGGER = Logger.getLogger(HealthRelatedness.class);

    private File exclFile;
    private Set<String> excl_stys;
    private Set<String> excl_imuids;

    public HealthRelatedness() {
        excl_stys = new HashSet<String>();
        excl_imuids = new HashSet<String>();

        // load health concept exclusion file;
        try {
            // Since load catches its own exceptions, this outer catch only sees failures in
            // reading the config or building the path.
            File kbdir = new File(Config.getConfig("qe").getValue("kb_dir"));
            String f = Config.getConfig("qe").getValue("txn_health_concept_exclusion_file");
            exclFile = new File(kbdir, f);
            load(exclFile);
        } catch (Exception e) {
            LOGGER.error(e);
        }
    }

    public boolean isExcludedSty(String sty) {
        return excl_stys.contains(sty);
    }

    public boolean isExcludedImuid(String imuid) {
        return excl_imuids.contains(imuid);
    }

    private void load(File file) throws Exception {
        try {
            Properties props = new Properties();
            props.load(new FileInputStream(file));

            String styexclusion = props.getProperty("sty_excluded");
            // An absent or blank property adds nothing to its set.
            if (styexclusion != null && styexclusion.trim().length() > 0) {
                String[] stys = ConceptAnalyzer.tab_pattern.split(styexclusion);
                for (String sty : stys) {
                    excl_stys.add(sty);
                }
            }

            String imuidexclusion = props.getProperty("imuid_excluded");
            if (imuidexclusion != null && imuidexclusion.trim().length() > 0) {
                String[] ids = ConceptAnalyzer.tab_pattern.split(imuidexclusion);
                for (String id : ids) {
                    excl_imuids.add(id);
                }
            }

        } catch (Exception e) {
            LOGGER.error("failed to load file, " + e);
        }
    }
}
