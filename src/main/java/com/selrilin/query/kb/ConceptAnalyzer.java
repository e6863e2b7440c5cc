package com.selrilin.query.kb;

import com.selrilin.lucene.BritishToAmericanEnglishConversionTokenFilter;
import com.selrilin.lucene.HLSearchConstants;
import com.selrilin.lucene.HyphenSplitTokenFilter;
import com.selrilin.lucene.TermTransformationTokenFilter;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.Range;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.analysis.ASCIIFoldingFilter;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.HLPorterStemFilter;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.StopFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.WhitespaceTokenizer;
import org.apache.lucene.analysis.standard.StandardFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.analysis.tokenattributes.TermAttribute;

/**
 * Handles transformation of input queries into a state suitable for dictionary matching.
 * Primarily analyzes strings to expose the individual index terms: stop words are removed,
 * the remaining tokens are lower-cased, folded, optionally stemmed and optionally sorted.
 */
public class ConceptAnalyzer extends Analyzer implements HlAnalyzer {

    protected Set<String> stop_set;
    private Map<String,String> stems = null;
    protected boolean stem = true;
    private boolean asort = true;
    private int max_token = 15;
    public static Pattern nonwordchar_pattern = Pattern.compile("[\\W\\-&]+");
    public static Pattern nonword_pattern = Pattern.compile("\\S*[^\\(\\)\\-_a-zA-Z0-9:\']{3,}\\S*");
    public static Pattern nonword_pattern2 = Pattern.compile("\\S(\\&|\\%)\\S");
    public static Pattern frontparenthesis_pattern = Pattern.compile("^[\\(\\[\\{\":\\-_]+");
    public static Pattern endparenthesis_pattern = Pattern.compile("[\\)\\]\\}\":\\-_\\,\\;\\.\\?\\!]+$");
    public static Pattern space_pattern = Pattern.compile("\\s+");
    public static Pattern tab_pattern = Pattern.compile("\\t+");
    public static Pattern dash_pattern = Pattern.compile("\\-_");

    public static Pattern front_digit_letter_pattern = Pattern.compile("\\b(\\d+)[\\-|\\u2014|\\u2013]+(\\w+)");
    public static Pattern end_digit_letter_pattern = Pattern.compile("(\\w+)[\\-|\\u2014|\\u2013]+(\\d+)\\b");
    private boolean acron = false;
    public static String ACR_POSTFIX = "acrnm";
    private Set<String> acronyms = new HashSet<String>();
    private boolean all_cap = false;
    private static Pattern dot_acron_pattern = Pattern.compile("\\b([A-Z]\\.){1,5}([A-Z])?\\b");

    // preserved terms
    private Map<String,String> preserved_terms = new HashMap<String,String>();

    // preserved terms anchored to the string
    private Map<String, List<TermPreservation>> preservedTermAnchorMap = new HashMap<>();

    // terms transformed in pre-filter
    private Map<String,String> termTransforms = new HashMap<String,String>();


    private Set<String> britProtWords = new HashSet<String>();
    private Map<String,String> britWordRules = new HashMap<String,String>();
    private Map<String,String> britPrefixRules = new HashMap<String,String>();
    private Map<String,String> britSuffixRules = new HashMap<String,String>();
    private Map<String,String> britInfixRules = new HashMap<String,String>();


    private ShortSynonymPreserver shortSynonymPreserver = null;

    private static final Logger LOGGER = Logger.getLogger(ConceptAnalyzer.class);

    /**
     * Constructs a ConceptAnalyzer with default settings.
     */
    public ConceptAnalyzer () {
        // The default constructor loads all lookup tables from the helper; the other constructor
        // leaves them as empty collections and the stem corrections as null.
        stop_set = StopFilter.makeStopSet(new ArrayList<String>(AnalyzerHelper.getStopwordsForQuery()));
        acronyms = AnalyzerHelper.getAcronymsForQuery();
        stems = AnalyzerHelper.getStemCorrectionsForQuery();
        preserved_terms = AnalyzerHelper.getPreservedTerms();
        preservedTermAnchorMap = AnalyzerHelper.getPerservedTermsAnchorMap();
        termTransforms = AnalyzerHelper.getTermTransformations();
        britProtWords = AnalyzerHelper.getBritishProtectedWords();
        britWordRules = AnalyzerHelper.getBritishWordRules();
        britPrefixRules = AnalyzerHelper.getBritishPrefixRules();
        britSuffixRules = AnalyzerHelper.getBritishSuffixRules();
        britInfixRules = AnalyzerHelper.getBritishInfixRules();

        shortSynonymPreserver = new ShortSynonymPreserver();



    }

    /**
     *
     * @param sw words to interpret as stop words
     */
    public ConceptAnalyzer (Set<String> sw) {
        stop_set = StopFilter.makeStopSet(new ArrayList<String>(sw));

        shortSynonymPreserver = new ShortSynonymPreserver();
    }

    /**
     * Sets the set of acronyms (or rather, the words that should be processed as acronyms)
     * @param acr words that should be processed as acronyms
     */
    public void setAcronyms(Set<String> acr) {
        this.acronyms = acr;
    }

    /**
     * Sets the set of preserved terms.
     *
     * @param terms a map of preserved terms. key=term, value=substitution text.
     */
    public void setPreservedTerms(Map<String,String> terms) {
        this.preserved_terms = terms;
    }

    public void setPreservedTermsAnchorMap(Map<String, List<TermPreservation>> terms) {
        this.preservedTermAnchorMap = terms;
    }

    /**
     * set the collection of stem corrections
     * @param stems
     */
    public void setStemCorrections(Map<String,String> stems) {
        this.stems = stems;
    }

    /**
     * Transform certain terms in pre-filtering step.
     *
     * @param termTransforms
     */
    public void setTermTransformations(Map<String,String> termTransforms) {
        this.termTransforms = termTransforms;
    }

    public void setBritishProtWords(Set<String> britProtWords){
        this.britProtWords = britProtWords;
    }

    public void setBritishWordRules(Map<String,String> britWordRules){
        this.britWordRules = britWordRules;
    }

    public void setBritishPrefixRules(Map<String,String> britPrefixRules){
        this.britPrefixRules = britPrefixRules;
    }

    public void setBritishInfixRules(Map<String,String> britInfixRules){
        this.britInfixRules = britInfixRules;
    }

    public void setBritishSuffixRules(Map<String,String> britSuffixRules){
        this.britSuffixRules = britSuffixRules;
    }

    public String getParams() {
        return "stemming="+stem
                +" correction="+((stems==null)?"<uninitialized>":stems.size())
                +" sorting="+asort
                +" stopwords="+stop_set.size()
                +" acronym="+acron
                +" allCapAcronym="+all_cap
                +" preserved="+preserved_terms.size()
                +" max-token="+max_token
                +" term-transforms="+termTransforms.size()
                +" brit-protected-words="+britProtWords.size()
                +" brit-word-rules="+britWordRules.size()
                +" brit-prefix-rules="+britPrefixRules.size()
                +" brit-infix-rules="+britInfixRules.size()
                +" brit-suffix-rules="+britSuffixRules.size();
    }

    /**
     * Sets the token limit used by excludeTokens.
     * Tokens beyond this position are dropped.
     * @param max index of the last token that will be kept.
     */
    public void setMaxTokenCount (int max) {
        this.max_token = max;
    }

    /**
     * Getter for the token limit used by excludeTokens.
     * @return index of the last token that will be kept.
     */
    public int getMaxTokenCount () {
        return this.max_token;
    }

    /**
     * Turn stemming on or off.
     * @param b boolean; true to stem, false to turn off.
     */
    public void enableStem (boolean b) {
        this.stem = b;
    }

    /**
     * Turns acronym identification on or off.
     * @param b boolean; true to turn on, false to turn off
     */
    public void enableAcronym (boolean b) {
        this.acron = b;
    }

    /**
     * Does this analyzer perform acronym searching?
     * @return true if acronym searching is enabled.
     */
    public boolean supportsAcronym() {
        return this.acron;
    }

    /**
     * Sorts index terms in alphabetical order.
     * @param b
     */
    public void enableAlphaSort (boolean b) {
        this.asort  = b;
    }

    /**
     * Should all-cap tokens be treated like acronyms?
     * @param b boolean; true will enable, false will disable.
     */
    public void setAllCapTokenAsAcronym (boolean b) {
        this.all_cap = b;
    }

    /**
     * Is specified string also a stop word?
     * @param word string to check
     * @return true if specified string is also a stopword.
     */
    public boolean isStopWord (String word) {
        return stop_set.contains(word);
    }

    /**
     * Returns a token stream that can be used for parsing.
     * @param fieldName
     * @param reader
     * @return token stream for parsing input text
     */
    @Override
    public TokenStream tokenStream (String fieldName, Reader reader) {

        StandardTokenizer tokenStream = new StandardTokenizer(HLSearchConstants.CURRENT_VERSION, reader);

        // Filter order matters: stop words are matched after lower-casing, so the stop set must
        // hold lower-case entries, and stemming sees folded ASCII text.
        TokenStream result = new StandardFilter(tokenStream);
        result = new HyphenSplitTokenFilter(result);
        result = new LowerCaseFilter (result);
        result = new StopFilter(true, result, stop_set);
        result = new ASCIIFoldingFilter(result);
        // Stemming is applied last so stem corrections are looked up against lower-cased, folded
        // tokens.
        if (stem) {
            result = new HLPorterStemFilter (result, stems);
        }
        return result;
    }

    /**
     * Returns a token stream that can be used for parsing
     * @param reader
     * @return token stream for parsing input text.
     */
    public TokenStream tokenStream (Reader reader) {
        return tokenStream(null, reader); 
    }

    /**
     * Returns normalized, sorted token array.
     * should do the same thing as normalizeString() for testing
     * @param str string to be analyzed.
     * @return normalized and sorted token array.
     * @throws Exception
     */
    @Override
    public String[] analyzeString (String str) throws Exception {
        return analyzeString (str, asort);
    }

    /**
     * Analyzes the string, and returns an array result of analysis.
     * @param str string to analyze.
     * @param sort should tokens in result be sorted?
     * @return result of tokenizing/filtering string.
     * @throws Exception
     */
    public String[] analyzeString (String str, boolean sort) throws Exception {
        if (str == null){
            return null;
        }
        // A non-null result means one span of the input is kept whole; the text before and after
        // it is analyzed separately and the kept text is inserted between them as a single token.
        ShortSynonymPreserver.ShortSynonymPreservingInfo sspi = shortSynonymPreserver.check(str); // Check whether the string contains a short synonym to be preserved ...
        if (sspi == null) { // Normal path: No short synonyms to be preserved ..
            return _analyzeString(str, sort);
        }
        else{
            String ss1[] = new String[]{};
            String ss2[] = new String[]{};
            int start = sspi.getStart();
            if (start > 0) {
                // The parts are left unsorted here so the preserved token sits between its
                // neighbours; sorting, if asked for, happens once over the combined array.
                ss1 = _analyzeString(str.substring(0, start), false /* Do not sort at this stage before combining the small parts .... */);
                if (ss1 == null){
                    ss1 = new String[]{};
                }
            }
            int end = sspi.getEnd();
            // When the preserved span runs to the end of the string there is no tail to analyze
            // and the tail stays empty.
            if (end < str.length()) {
                ss2 = _analyzeString(str.substring(end) /* The remainder of the string after the preserved part */, false);
                if (ss2 == null){
                    ss2 = new String[]{};
                }
            }

            // For example, 2 tokens before and 3 after give an array of 2 + 1 + 3 = 6 entries.
            int n = ss1.length + ss2.length + 1, i = 0;  // tokens of the starting part, the preserved synonym itself and the ending part
            String[] ss = new String[n];
            if (ss1.length > 0) {
                for (int j = 0; j < ss1.length; j++) {
                    ss[i++] = ss1[j];
                }
            }
            ss[i++] = sspi.getReplacedText();
            if (ss2.length > 0) {
                for (int j = 0; j < ss2.length; j++) {
                    ss[i++] = ss2[j];
                }
            }
            if (sort){
                Arrays.sort(ss);
            }
            return ss;
        }
    }

    public static void main(String[] args) throws Exception{

        String funk_str = "divers' paralysis";
        String[] test_str_array = new String[]{funk_str};



        ConceptAnalyzer[] conceptAnalyzers = new ConceptAnalyzer[]{
                AnalyzerHelper.createIndexerConceptAnalyzer()
        };
        for (String test_str : test_str_array) {
            String offendingString = test_str;

            for (ConceptAnalyzer conceptAnalyzer : conceptAnalyzers) {
                String prefilteredString = conceptAnalyzer.prefilter(offendingString);
                System.out.println("term:" + offendingString);
                System.out.println("\tprefiltered:" + prefilteredString);
                String normalizedString = conceptAnalyzer.normalizeString(prefilteredString);
                System.out.println("\tnormalized:" + normalizedString);
            }
        }
    }



    /*
     * Helper method that performs the majority of the analysis work.
     */

    private String[] _analyzeString (String str, boolean sort) throws Exception {
        if (str == null) {
            return new String[0];
        }
        str = str.trim();
        if (str.length() == 0) {
            return new String[0];
        }

        // Only the first digit-hyphen-word pair is split, e.g. "12-week plan" becomes "12 week
        // plan"; later pairs in the same string keep their dash.
        Matcher m1 = front_digit_letter_pattern.matcher(str);
        if (m1.find()) {
            str = m1.replaceFirst(m1.group(1) + " " + m1.group(2));
        }
        // Same as above for a word followed by digits, e.g. "type-2" becomes "type 2"; this runs
        // on the already rewritten string.
        Matcher m2 = end_digit_letter_pattern.matcher(str);
        if (m2.find()) {
            str = m2.replaceFirst(m2.group(1) + " " + m2.group(2));
        }

        // The stream must be reset before the first incrementToken and ended and closed after the
        // last, in that order.
        TokenStream stream = (TokenStream) tokenStream(new StringReader(str));

        ArrayList<String> list = new ArrayList<String>();

        TermAttribute termAtt = (TermAttribute) stream
                .addAttribute(TermAttribute.class);

        stream.reset();
        while (stream.incrementToken()) {
            String s = termAtt.term();
            list.add(s);
        }
        stream.end();
        stream.close();

        if (sort) {
            Collections.sort(list);
        }

        // An input made only of stop words or punctuation yields an empty array, never null.
        if (list.size() < 1) {
            return new String[0];
        }

        String[] ret = new String[list.size()];
        return list.toArray(ret);
    }

    /**
     * Sorts the tokens in the specifed string (alphabetically) and returns result as string.
     *
     * @param str string to sort.
     * @return tokens in string sorted alphabetically.
     */
    public String alphaSort(String str) {
        if (str != null) {
            String[] toks = StringUtils.split(str);
            Arrays.sort(toks);
            String sort = tokensToString(toks);
            return sort;
        } else {
            return null;
        }
    }
    public static String tokensToString(String[] toks) {
        StringBuffer sb = new StringBuffer();
        if (toks != null) {
            for (int i = 0; i < toks.length; ++i) {
                if (i == 0) {
                    sb.append(toks[i]);
                } else
                    sb.append(" " + toks[i]);
            }
        }
        return sb.toString();
    }

    /**
     * Normalizes the specified string, alphabetizes the tokens in the string, and then returns the resultant string.
     * Does the same thing as analyzeString, just as a string instead of tokens.
     *
     * @param str string to normalize.
     * @return normalized, alphatized, tokens
     * @throws Exception
     */
    @Override
    public String normalizeString (String str) throws Exception {
        String[] toks = analyzeString (str);
        return tokensToString(toks);
    }

    /**
     * Normalizes the specified string, optionally alphabetizes the tokens in the string, and returns the normalized string.
     * Does the same thing as analyzeString, just as a string instead of tokens.
     *
     * @param str string to normalize.
     * @param sort should tokens be alphabetically sorted.
     * @return normalized, alphatized, tokens
     * @throws Exception
     */
    public String normalizeString (String str, boolean sort) throws Exception {
        String[] toks = analyzeString (str, sort);
        return tokensToString(toks);
    }

    /**
     * Performs prelminary cleansing of submitted string.
     * @param str string to prefilter.
     * @return cleansed string
     */
    public String prefilter(String str) {
        if (str != null) {
            try {
                // Each step feeds the next; acronyms are marked before special characters are
                // transformed, and British spellings are converted only after anchored preserved
                // terms have been substituted.
                str = StringEscapeUtils.unescapeHtml4(str);
                str = excludeTokens (str);
                str = preserveAcronyms (str);
                //apply the configured character transformations
                str = convertSpecialChars(str);
                //try to convert at first preservedTerms anchored to the original string
                str = convertPreservedTerm2(str);

                //replace words from british to American, after anchored preserved terms conversion
                str = convertBritishToAmerican(str);

            } catch (Exception e) {
                LOGGER.error("error in prefiltering " + str);
            }
        }
        return str;
    }


    /**
     * Drops tokens that contain runs of non-word characters or more than two '&amp;'/'%' joins,
     * and keeps tokens only up to position max_token.
     * @param str
     * @return filtered string
     */
    public String excludeTokens (String str) {
        if (str != null) {
            try {
                StringBuffer sb = new StringBuffer ();
                String [] tokens = space_pattern.split(str);
                if (tokens.length > 0) {
                    // The bound is inclusive, so with max_token 15 up to 16 tokens (positions 0 to
                    // 15) are kept.
                    for (int i = 0; i < tokens.length && i <= max_token; ++i) {
                        // A token with three or more characters in a row outside letters, digits
                        // and the listed punctuation is dropped entirely.
                        Matcher m = nonword_pattern.matcher(tokens[i]);
                        if (!m.find()) {
                            m = nonword_pattern2.matcher(tokens[i]);
                            int c = 0;
                            while (m.find())
                                ++c;
                            // Tokens with up to two '&' or '%' joins between non-space characters
                            // are kept; three or more drop the token.
                            if (c <= 2) {
                                // The separator is decided by the original position, so a string
                                // whose first token was dropped begins with a space.
                                if (i > 0) {
                                    sb.append(" "+tokens[i]);
                                }
                                else {
                                    sb.append(tokens[i]);
                                }
                            }
                        }
                    }
                }
                str = sb.toString();
            }
            catch (Exception e) {
                LOGGER.error(e, e);
            }
        }
        return str;
    }

    /**
     * Converts terms we want to preserve and substitutes them back into the string.
     * @param str string to search for preserved terms.
     * @return string containing now preserved terms.
     */
    public String convertPreservedTerm(String str) {
        if (str != null) {
            try {
                // word length will be maximum 3 to one for preservation
                String[] tokens = space_pattern.split(str.toLowerCase());
                int len = tokens.length;
                List<String> list1 = new ArrayList<String>();
                for (int i = 0; i < len; ++i) {
                    // Three-word keys are replaced first, then two-word keys over that result,
                    // then single tokens, so a longer match wins over its parts.
                    if (i < len-2 && preserved_terms.containsKey(tokens[i]+" "+tokens[i+1]+" "+tokens[i+2])) {
                        list1.add(preserved_terms.get(tokens[i]+" "+tokens[i+1]+" "+tokens[i+2]));
                        i += 2;
                    }
                    else {
                        list1.add(tokens[i]);
                    }
                }

                len = list1.size();
                List<String> list2 = new ArrayList<String>();
                for (int i = 0; i < len; ++i) {
                    if (i < len-1 && preserved_terms.containsKey(list1.get(i)+" "+list1.get(i+1))) {
                        list2.add(preserved_terms.get(list1.get(i)+" "+list1.get(i+1)));
                        ++i;
                    }
                    else {
                        list2.add(list1.get(i));
                    }
                }

                StringBuffer sb = new StringBuffer ();
                for (String s: list2) {
                    if (preserved_terms.containsKey(s)) {
                        sb.append(preserved_terms.get(s)+ " ");
                    }
                    else {
                        sb.append(s+ " ");
                    }
                }
                // The result is lower-cased and always ends with a trailing space.
                return sb.toString();
            }
            catch (Exception e) {
                LOGGER.error(e, e);
            }
        }
        return str;
    }

    /**
     * Converts terms that we want to preserve and substitutes them back into into the string.
     *
     * @param str string to search for preserved terms.
     * @return string containing now preserved terms.
     */
    public String convertPreservedTerm2(String str) {
        if (str != null) {
            try {

                // iterate tokens in the raw query and build list of anchored preserved terms
                List<TermPreservation> anchoredTerms = new LinkedList<TermPreservation>();
                // Every token is followed by a space, so the built string always ends in one space
                // and a term at the end is bounded by it.
                String[] tokens = space_pattern.split(str.trim().toLowerCase());
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < tokens.length; i++) {
                    if(preservedTermAnchorMap.containsKey(tokens[i])) {
                        anchoredTerms.addAll(preservedTermAnchorMap.get(tokens[i]));
                    }
                    sb.append(tokens[i] + " ");
                }
                // pad with extra space
                String newstr = sb.toString();

                // Terms are substituted in the order defined by TermPreservation's comparison,
                // which decides which of two overlapping terms applies first.
                Collections.sort(anchoredTerms);

                // iterate anchored terms and substitute values into the query
                for(TermPreservation tp : anchoredTerms) {

                    // only substitute anchored terms that are exactly equal
                    // so check boundaries, that is check a space ' ' char before and after the term
                    int start = newstr.indexOf(tp.getTerm());

                    //take also into account matched term length
                    //for instance, "western regions" must not match in "western regionsABC"
                    int end = start + tp.getTerm().length();

                    // The boundary check looks only at the first occurrence, but replace then
                    // rewrites every occurrence, including ones not on word boundaries.
                    if(start >= 0 &&
                            (start == 0 || (newstr.charAt(start -1) == ' ')) &&
                            (end == (newstr.length()-1) || newstr.charAt(end) == ' ')) {

                        newstr = newstr.replace(tp.getTerm(), tp.getPreservedTerm());
                    }
                }
                return newstr;

            } catch (Exception e) {
                LOGGER.error(e, e);
            }
        }
        return str;
    }

    /**
     * Patterns run in array order on the output of the previous one, so a span already rewritten
     * is not rewritten again by a later pattern.
     */
    private static final Pattern[] KEYWORD_PATTERNS = new Pattern[]{Pattern.compile("[A-Z]{2,3}\\s[0-9]+"),
                                                                    Pattern.compile("[A-Z]{1,2}-(\\w)+"),
                                                                    Pattern.compile("[A-Z0-9]+"),
                                                                    Pattern.compile("[1-9][0-9,](\\.[0-9]+)*")};

    /**
     * Handles designated styles of acronyms that we want to preserve (like GOLD 3).
     * @param str string to preserve acronyms in
     * @return string with acronyms substituted with acronym_postfix.
     */
    private String preserveKeywordStylePatterns(String str) {
        if (StringUtils.isNotEmpty(str)) {
            List<Range<Integer>> matchedRanges = new ArrayList<Range<Integer>>();
            String pstr = new String(str);
            for (Pattern keywordPattern : KEYWORD_PATTERNS) {
                Matcher m = keywordPattern.matcher(pstr);
                StringBuffer buf = new StringBuffer();
                while (m.find()) {
                    String matched = m.group(0);
                    Range<Integer> range = Range.between(m.start(), m.end());
                    boolean alreadyMatched = false;
                    for (Range<Integer> matchedRange : matchedRanges) {
                        if (matchedRange.containsRange(range)) {
                            alreadyMatched = true;
                            break;
                        }
                    }
                    if (!alreadyMatched) {
                        // convert input pattern: e.g. GOLD 333 -> GOLD_333acrnm
                        m.appendReplacement(buf, StringUtils.replace(StringUtils.trim(matched), " ", "_") + ACR_POSTFIX);
                        // The stored range is widened by the suffix length because the replacement
                        // text is longer than the match it replaced.
                        matchedRanges.add(Range.between(range.getMinimum(), range.getMaximum() + ACR_POSTFIX.length()));
                    }
                }
                m.appendTail(buf);
                pstr = buf.toString();
            }
            return pstr;
        }
        return str;
    }

    /**
     * Converts acronyms into lower case with the ACR_POSTFIX value appended.
     * @param str string to process.
     * @return string with acronyms converted.
     */
    public String preserveAcronyms (String str) {
        if (str != null) {
            try {
                StringBuffer sb = new StringBuffer ();
                String[] tokens = space_pattern.split(str);
                if (tokens.length > 0) {
                    for (int i = 0; i < tokens.length; ++i) {
                        // Surrounding brackets and trailing punctuation are stripped before
                        // lookup, and the stripped form is what is written back.
                        String token = removeEndNonWordChars(tokens[i]);

                        Matcher m2 = dot_acron_pattern.matcher(token);
                        // A dotted form such as "U.S." is reduced to "US" only if the undotted
                        // form is a known acronym.
                        if (m2.matches()) {
                            String acrn = token.replaceAll("\\.", "");
                            if (acronyms.contains(acrn))
                                token = acrn;
                        }

                        if (acronyms.contains(token)) {
                            // A known acronym is rewritten only when acronym handling is on;
                            // otherwise it is kept as is and the all-caps rule is not tried.
                            if (acron) {
                                // normalize
                                Matcher m = nonwordchar_pattern.matcher(token);
                                if (m.find())
                                    token = m.replaceAll("");
                                token = token.toLowerCase() + ACR_POSTFIX;
                            }
                        } else if (all_cap) {
                            int c = 0;
                            int nc = 0;
                            for (int j = 0; j < token.length(); ++j) {
                                if (!Character.isUpperCase(token.charAt(j))) {
                                    ++nc;
                                    break;
                                }
                                ++c;
                            }
                            // At least two characters, all upper case, are needed; a single
                            // capital letter or any digit or lower-case letter leaves the token
                            // unchanged.
                            if (c > 1 && nc == 0)
                                token = token.toLowerCase() + ACR_POSTFIX;
                        }
                        if (i > 0) {
                            sb.append(" " + token);
                        } else {
                            sb.append(token);
                        }
                    }
                }
                str = sb.toString();
            }
            catch (Exception e) {
                LOGGER.error(e, e);
            }
        }
        return str;
    }

    /**
     * Removes stop words (and tokens that normalize to nothing) from the start and end of the string.
     *
     * @param string
     * @return string with stop words removed from both ends.
     */
    public String removeEndStopWords (String string) {
        if (string == null) {
            return null;
        }
        // Stop words come from the helper here, not from this instance's stop set, so a stop set
        // passed to the constructor is not used for this check.
        Set<String> extra_stops = AnalyzerHelper.getStopwordsForQuery();
        try {
            String[] tokens = space_pattern.split(string.trim());
            // Only the leading and trailing runs are cleared; stop words between content words are
            // kept.
            for(int i = 0; i < tokens.length; i++){
                if(!isStopWordExpanded(tokens[i], extra_stops)){
                    break;
                }else {
                    tokens[i] = "";
                }
            }
            for(int i = tokens.length-1; i >= 0; i--){
                if(!isStopWordExpanded(tokens[i], extra_stops)){
                    break;
                }else {
                    tokens[i] = "";
                }
            }
            StringBuffer sb = new StringBuffer ();
            for(int i = 0; i < tokens.length; i++){
                sb.append(tokens[i] + " ");
            }
            return sb.toString().trim();
        }
        catch (Exception e) {
            LOGGER.error(e, e);
        }
        return string;
    }

    /**
     * Strips leading brackets/quotes/dashes and trailing brackets/punctuation from the string.
     * @param string
     * @return trimmed string
     */
    public static String removeEndNonWordChars(String string) {
        if (string != null) {
            string = string.trim();
            Matcher m1 = frontparenthesis_pattern.matcher(string);
            if (m1.find()) {
                string = m1.replaceFirst("");
            }
            Matcher m2 = endparenthesis_pattern.matcher(string);
            if (m2.find()) {
                string =  m2.replaceAll("");
            }
        }
        return string;
    }

    /**
     * Is the word a stop word once normalized, or does it normalize to nothing?
     * @param word
     * @param extra_stops
     * @return true if the word counts as a stop word
     * @throws Exception
     */
    private boolean isStopWordExpanded(String word, Set<String> extra_stops) throws Exception{
        String w = normalizeString(word);
        // A word that analyzes to nothing, such as pure punctuation or a stop word, also counts as
        // removable.
        if(!(w.length() == 0 ||
                extra_stops.contains(w))){
            return false;
        }
        return true;
    }

    /**
     * Replaces each character that has an entry in the term transformations
     * with its replacement text. Should be used only in prefilter.
     *
     * @param str The string to search for special characters in
     * @return The string with the special characters replaced.
     */
    public String convertSpecialChars (String str) {
        if (str != null) {

            try {
                StringBuilder sb = new StringBuilder(str.length()+10);

                char [] chars = str.toCharArray();
                // Replacement is per character, so only single-character keys in the
                // transformation map ever match.
                for (int i = 0; i < chars.length; ++i) {
                    char c = chars[i];
                    String sc = String.valueOf(c);
                    String convertedTerm = this.termTransforms.get(sc);
                    if(convertedTerm != null){
                        sb.append(convertedTerm);
                    } else {
                        sb.append(sc);
                    }
                }
                return sb.toString();
            }
            catch (Exception e) {
                LOGGER.error(e, e);
            }
        }
        return str;
    }

    /**
     * Applies the term transformations to each whitespace-separated token.
     * @param str
     * @return transformed string
     * @throws IOException
     */
    private String transformTerms(String str) throws IOException {
        WhitespaceTokenizer tokenStream = new WhitespaceTokenizer(new StringReader(str));
        TermTransformationTokenFilter filter = new TermTransformationTokenFilter(tokenStream, termTransforms);
        List<String> terms = new LinkedList<String>();
        while (filter.incrementToken()) {
            TermAttribute ta = (TermAttribute) tokenStream.getAttribute(TermAttribute.class);
            terms.add(ta.term());
        }
        return StringUtils.join(terms.iterator(), " ");
    }

    /**
     * Converting British terms to American.
     * @param str
     * @return converted string
     * @throws IOException
     */
    private String convertBritishToAmerican(String str) throws IOException {
        WhitespaceTokenizer tokenStream = new WhitespaceTokenizer(new StringReader(str));
        BritishToAmericanEnglishConversionTokenFilter filter = new BritishToAmericanEnglishConversionTokenFilter(tokenStream,
                britProtWords, britWordRules, britPrefixRules, britSuffixRules, britInfixRules);
        List<String> terms = new LinkedList<String>();
        while (filter.incrementToken()) {
            TermAttribute ta = (TermAttribute) tokenStream.getAttribute(TermAttribute.class);
            terms.add(ta.term());
        }
        return StringUtils.join(terms.iterator(), " ");
    }

    /**
     * Expands each hyphenated term into "original or split or joined" alternatives.
     * @param str
     * @return expanded string
     * @throws IOException
     */
    private String handleHyphenatedTerm(String str) throws IOException {
        WhitespaceTokenizer tokenStream = new WhitespaceTokenizer(new StringReader(str));

        List<String> terms = new ArrayList<String>();
        while (tokenStream.incrementToken()) {
            TermAttribute ta = (TermAttribute) tokenStream.getAttribute(TermAttribute.class);
            String term = ta.term();
            if (term.contains("-")) {
                List<String> tl = new LinkedList<String>();
                // the original with hypenated term
                tl.add(term);
                // split term with space
                String[] parts = StringUtils.split(term, "-");
                tl.add(StringUtils.join(parts, " "));
                //concatenate
                tl.add(StringUtils.join(parts, ""));
                // orify them
                terms.add(StringUtils.join(tl.iterator(), " or "));
            } else {
                terms.add(ta.term());
            }
        }
        return StringUtils.join(terms.iterator()," ");
    }

    /**
     * Removes the dots from a dotted acronym if the result is a known acronym.
     * @param dot_acrn The dotted acronym.
     * @return The acronym without dots, or the input unchanged.
     */
    private String convertDotAcronym (String dot_acrn) {
        Matcher m = dot_acron_pattern.matcher(dot_acrn);
        if (m.find()) {
            String acrn = dot_acrn.replaceAll("\\.", "");
            if (AnalyzerHelper.getAcronymsForQuery().contains(acrn)) {
                return acrn;
            }
        }
        return dot_acrn;
    }

    /**
     * Replaces each "-_" sequence in a term with a space.
     * @param term the term to remove the dash from.
     * @return term with the sequences replaced.
     */
    private String removeDash(String term) {
        Matcher m = dash_pattern.matcher(term);
        if (m.find()) {
            return m.replaceAll(" ");
        } else
            return term;
    }

}
