package com.selrilin.query.kb;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Identify terms that contain short synonyms, and represent the short synonyms in underscore form
 * For example, s852 --> _s852_, d 617 --> _d_617_, cpt-1 --> _cpt_1_
 */
public class ShortSynonymPreserver {

    private static final Log log = LogFactory.getLog(ShortSynonymPreserver.class);   

    //matching strings for preserving short synonyms.
    //Patterns will be tried in the order as listed below, [a] is alphabetic characters; [d] is digit characters.
    //1. [a]{1,2} followed by [d]{2,}: e.g. s852, d617, ci867, ta248.
    //2. [a]{3,} followed by [-] followed by [d]: e.g. abs-5
    //3. [a]{1,2} followed by [-] followed by [d]{2,}: e.g. l-134
    //4. [a]{1,} followed by [\-] followed by [a]{1}: eg. pdf-a, go-d
    //5. [a]{1} followed by [\-] followed by [a]{1,}: eg. d-men
    //6. [a]{1,2} followed by 0 or 1 space followed by [d]{2,}: e.g. d 617
    //7. [a]{1,} followed by 1 space followed by [a]{1}: eg. go d
    //8. [a]{1} followed by 1 space followed by [a]{1,}: eg. s toon
    //9. the phrase "no car finding"
    private static final String[] patternStrings = {
        "\\b[a-z]{1,2}[0-9]{2,}\\b",
        "\\b[a-z]{3,}[\\-]{1}[0-9]{1}\\b",
        "\\b[a-z]{1,2}[\\-]{1}[0-9]{2,}\\b",
        "\\b[a-z]{1,}[\\-]{1}[a-z]{1}\\b",
        "\\b[a-z]{1}[\\-]{1}[a-z]{1,}\\b",
        "\\b[a-z]{1,2}[\\s]{0,1}[0-9]{2,}\\b",
        "\\b[a-z]{1,}[\\s]{1}[a-z]{1}\\b",
        "\\b[a-z]{1}[\\s]{1}[a-z]{1,}\\b",
        "\\bno car finding\\b"
    };

    /**
     * Each instance compiles its own patterns; the compiled array is in the same order as the
     * strings, and that order decides which match wins.
     */
    private Pattern[] patterns = new Pattern[patternStrings.length];

    //use regular expression "_s" to replace 's in phrases like plaintiff's colon cancer, my wife's breast cancer,
    private static final Pattern posPat = Pattern.compile("\\b(\\w+)'s\\b");

    /**
     * Start and end are offsets into the possessive-rewritten text stored as originalText, not
     * into the caller's string.
     */
    public static class ShortSynonymPreservingInfo {
        
        private String originalText;
        private String patternString;
        private int start;
        private int end;
        private String matchedText;
        private String replacedText;

        /**
         * @return the originalText
         */
        public String getOriginalText() {
            return originalText;
        }

        /**
         * @param originalText the originalText to set
         */
        public void setOriginalText(String originalText) {
            this.originalText = originalText;
        }

        /**
         * @return the patternString
         */
        public String getPatternString() {
            return patternString;
        }

        /**
         * @param patternString the patternString to set
         */
        public void setPatternString(String patternString) {
            this.patternString = patternString;
        }

        /**
         * @return the start
         */
        public int getStart() {
            return start;
        }

        /**
         * @param start the start to set
         */
        public void setStart(int start) {
            this.start = start;
        }

        /**
         * @return the end
         */
        public int getEnd() {
            return end;
        }

        /**
         * @param end the end to set
         */
        public void setEnd(int end) {
            this.end = end;
        }

        /**
         * @return the matchedText
         */
        public String getMatchedText() {
            return matchedText;
        }

        /**
         * @param matchedText the matchedText to set
         */
        public void setMatchedText(String matchedText) {
            this.matchedText = matchedText;
        }

        /**
         * @return the replacedText
         */
        public String getReplacedText() {
            return replacedText;
        }

        /**
         * @param replacedText the replacedText to set
         */
        public void setReplacedText(String replacedText) {
            this.replacedText = replacedText;
        }
    }

    public ShortSynonymPreserver() {
        for (int i = 0; i < patterns.length; i++) {
            patterns[i] = Pattern.compile(patternStrings[i]);
        }
    }

    /**
     * Find a short synonym that is at the beginning, or at the end of input phase, and also in the middle, for example
     * "d620", "l134 blue", "l 134 blue", "30 mg d620", "cmt-1", "30 mg l 134",
     * "40 mg cmt-1", "pdf-x".
     *
     * @param s input phrase
     * @return ShortSynonymPreservingInfo Information of the first short synonym found, otherwise null.
     */
    public ShortSynonymPreservingInfo check(String s) {

        //pre-processing using "_s" instead of "'s" that may be part of term and connected with number or character, for example,
        //find substring "plaintiff's" in "plaintiff's colon cancer"
        Matcher m = posPat.matcher(s);
        // Rewrites possessives first, e.g. "wife's breast" becomes "wife_s breast", so the "s" is
        // not matched on its own by the single-letter patterns.
        s = m.replaceAll("$1_s");

        //find terms like s852 that should be preserved
        for (int i = 0; i < patterns.length; i++) {
            m = patterns[i].matcher(s);

            boolean found = m.find();
            if (!found) {
                continue;
            }

            int start = m.start();
            int end = m.end();

            String t = s.substring(start, end);
            // Each single space or hyphen becomes '_' and the match is wrapped, e.g. "d 617" gives
            // "_d_617_" and "cpt-1" gives "_cpt_1_".
            String t2 = "_" + t.replaceAll("[\\s\\-]", "_") + "_";    //whites spaces and hyphen replaced by "_"
            // This rewritten string is never used; callers rebuild it from start, end and
            // replacedText.
            String t3 = s.substring(0, start) + t2 + s.substring(end);

            ShortSynonymPreservingInfo info = new ShortSynonymPreservingInfo();
            info.setOriginalText(s);
            info.setPatternString(patternStrings[i]);
            info.setStart(start);
            info.setEnd(end);
            info.setMatchedText(t);
            info.setReplacedText(t2);

            return info;
        }

        // Null means no pattern matched anywhere in the phrase.
        return null;
    }

    private static final String[] testTerms = {
        "plaintiff's colon cancer", "my wife's breast cancer", "divers' paralysis", "no car finding",
        "l form", "environ-d", "substance r", "a-192", "ci867", "ta248", "d 620",
        "sh e 222", "l-134", "o 620", "d 617", "s852", "en141", "as 183", "el 614",
        "ne 100", "yellow-1", "l105"
    };

    public static void main(String[] args) throws Exception {
        ShortSynonymPreserver tp = new ShortSynonymPreserver();
        for (String s : testTerms) {

            //put string into sentence
            s = "abcd " + s + " wxyz";

            ShortSynonymPreservingInfo info = tp.check(s);

            if (info == null) {
                System.err.printf("%s\tnot preserved%n", s);
            } else {
                // Offsets apply to the padded string only when it has no possessive, since the
                // rewrite can shift positions.
                String t = s.substring(0, info.getStart()) + info.getReplacedText() + s.substring(info.getEnd());

                System.err.printf("%s\t%s\t(%d %d)\t%s\t%s\t%s%n",
                        info.getOriginalText(), info.getPatternString(),
                        info.getStart(), info.getEnd(),
                        info.getMatchedText(), info.getReplacedText(),
                        t);
            }
        }
    }
}
