/*
 * Cuts sentences into short query strings and, given a parser, picks out noun or verb phrases. The
 * splitters cut at punctuation followed by whitespace, and optionally again at junction words
 * loaded once from a configured file. Any piece longer than a word limit is broken into chunks.
 * findPhrasesInSentenceByPOS instead reads the constituent features produced by the shared
 * PosTagger.
 */
package com.selrilin.query.textmining;

import com.selrilin.util.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class PhraseRecognizer {
    
    private static final Logger LOGGER = Logger.getLogger(PhraseRecognizer.class);
    
    private int type = TYPE_NOUN;
    public static final int TYPE_NOUN = 1;
    public static final int TYPE_VERB = 2;
       
    /**
     * Matches one of : , ; . ? ! " ) together with the whitespace after it, so Hello, world. Bye.
     * splits into Hello, world and Bye. with the final period kept.
     */
    private static Pattern punc_pattern = Pattern.compile("[:,;\\.\\?!\"\\)]\\s+");
    private static Pattern space_pattern = Pattern.compile("\\s+");
    /**
     * Built once at class load from the junction file. If the file fails to load, the pattern
     * matches nothing, and splitting on it leaves each piece whole.
     */
    private static Pattern junx_pattern = Pattern.compile(loadPhraseJunctions(),
            Pattern.CASE_INSENSITIVE);
    private PosTagger tagger;

    /**
     * Only this constructor, with true, sets tagger, which findPhrasesInSentenceByPOS needs.
     */
    public PhraseRecognizer(boolean pos) {
        if (pos) {
        	tagger = PosTagger.get();
    	}
    }

    public PhraseRecognizer() { }

    /**
     * Each feature becomes one phrase of its tokens, each followed by a space. It is kept if any
     * token's tag starts with NN or JJ for TYPE_NOUN, or with VB for TYPE_VERB; an untagged
     * sentence yields an empty list.
     */
    public List<String> findPhrasesInSentenceByPOS(String sen, int type) {
        List<String> phrases = new ArrayList<String>();
        TaggedSentence ts = tagger.tagSentence(sen);
        if (ts.isTagged()) {
	        List<SenFeature> features = ts.getFeatures();
	        for (SenFeature fea : features) {
	            List<SenToken> tokens = fea.getTokens();
	            StringBuffer phrase = new StringBuffer();
	            boolean desired = false;
	            for (SenToken token : tokens) {
	                phrase.append(token.getToken() + " ");
	                String tag = token.getTag();
	                if ((type == TYPE_NOUN && 
	                        (tag.startsWith("NN") || tag.startsWith("JJ"))) ||
	                     (type == TYPE_VERB && tag.startsWith("VB"))) {
	                        
	                    desired = true;
	                }
	            }
	            if (desired) phrases.add(phrase.toString());
	        }
        }
        if (LOGGER.isDebugEnabled()) LOGGER.debug(phrases);
        return phrases;
    }
    
    public List<String> splitByPunctuation(String sen, int unit_max) throws Exception {
        List<String> queries = new ArrayList<String>();
        if (sen != null) {
	        String[] tokens = punc_pattern.split(sen);
	        if (tokens != null) {
	            for (String token : tokens) {
	            	token = token.trim();
	                if (token.length()>0) {
	                    String[] words = space_pattern.split(token);
	                    // Pieces over unit_max words are chunked; shorter ones are kept whole
	                    // after trimming.
	                    if (words.length>unit_max) {
	                        queries.addAll(toShorterStrings(words, unit_max));
	                    } else {
	                        queries.add(token);
	                    }
	                }
	            }
	        }
        }
        return queries;
    }

    public List<String> splitByPunctuationAndJunction(String sen, int unit_max) throws Exception {
        List<String> queries = new ArrayList<String>();
        if (sen != null) {
	        String[] puncs = punc_pattern.split(sen);
	        for (String punc : puncs) {
	        	// A junction splits only with whitespace on both sides, and the junction word is
	        	// dropped along with that whitespace.
	        	String[] junxs = junx_pattern.split(punc);
		        for (String junx : junxs) {
		        	junx = junx.trim();
		            if (junx.length()>0) {
		                String[] words = space_pattern.split(junx);
		                if (words.length>unit_max) {
		                    queries.addAll(toShorterStrings(words, unit_max));
		                } else {
		                    queries.add(junx);
		                }
		            }
		        }
	        }
        }
        return queries;
    }
    
    /**
     * Counts from 1 and flushes when count reaches max, so the first chunk has max-1 words with a
     * leading space and later chunks have max words: with max 3, a b c d e gives space a b and
     * then c d e.
     */
    private List<String> toShorterStrings(String[] tokens, int max) {
        List<String> list = new ArrayList<String>();
        StringBuffer sb = new StringBuffer();
        int count = 1;
        for (String tok : tokens) {
            if (count == max) {
                list.add(sb.toString());
                sb = new StringBuffer();
                sb.append(tok);
                count = 1;
            } else {
                sb.append(" "+tok);
                count++;
            }
        }
        if (sb.length()>0) {
            list.add(sb.toString());
        }
        return list;
    }

    private static String loadPhraseJunctions() {
        StringBuffer sb = new StringBuffer();
        try {
	        String dir = Config.getConfig("qe").getValue("kb_dir");
	        String xfile = Config.getConfig("qe").getValue("lcm_phrase_junx_file");
	        File file = new File(dir, xfile);
	        BufferedReader reader = new BufferedReader(new FileReader(file));
	        String line = null;
	        int count=0;
	        while ( (line = reader.readLine()) != null) {
	            line = line.trim();
	            // Blank lines and lines starting with # are skipped; each kept line is inserted as
	            // regex text between \s+ on both sides, and the lines are joined with |.
	            if (!line.equals("") && !line.startsWith("#")) {
	                if (count++==0) {
	                    sb.append("\\s+"+line+"\\s+");
	                } else {
	                    sb.append("|\\s+"+line+"\\s+");
	                }
	            }
	        }
	        reader.close();
	        LOGGER.info("loaded phrase junctions from " + xfile + ", count=" + count);
        } catch (Exception e) {
            LOGGER.error("error in loading phrase junctions; " + e, e);
        }
        // (?!) never matches, so a missing or empty file leaves junction splitting with nothing to
        // cut.
        return sb.length() > 0 ? sb.toString() : "(?!)";
    }
}
