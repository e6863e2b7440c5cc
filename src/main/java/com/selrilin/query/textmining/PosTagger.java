/*
 * Wraps a Stanford lexicalized parser, loaded into one lazily created shared instance, and turns
 * its best parse into part-of-speech data. tagSentence(String) tokenizes text with
 * DocumentPreprocessor and parses it. It fills a TaggedSentence with word/tag pairs and with
 * per-constituent features read back from the Penn-format tree string. tag and tagSentence(List)
 * return a word-to-tag map instead. When the parser is not configured or fails to load, parser
 * stays null and the tagging methods return empty or untagged results.
 */
package com.selrilin.query.textmining;

import com.selrilin.util.Config;

import edu.stanford.nlp.ling.HasWord;
import edu.stanford.nlp.ling.Sentence;
import edu.stanford.nlp.ling.TaggedWord;
import edu.stanford.nlp.parser.lexparser.LexicalizedParser;
import edu.stanford.nlp.parser.lexparser.LexicalizedParserQuery;
import edu.stanford.nlp.process.DocumentPreprocessor;
import edu.stanford.nlp.trees.Tree;
import edu.stanford.nlp.trees.TreeFunctions;
import edu.stanford.nlp.util.Function;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class PosTagger {

    private static final Logger LOGGER = Logger.getLogger(PosTagger.class);
    
    private LexicalizedParser parser;

    /**
     * Static, but overwritten in the constructor from the stparser_max_length setting.
     */
    private static int maxLength = 50;
    
    private static PosTagger _instance = null;
    
    /**
     * Reads kb_dir, lang_parser, stparser_grammar_file and stparser_max_length from the qe config;
     * the grammar is loaded from the pos folder under kb_dir.
     */
    private PosTagger() {
        String dir = Config.getConfig("qe").getValue("kb_dir");
        try {
            String lang_parser = Config.getConfig("qe").getValue("lang_parser");
            // Any other value, or none, leaves parser null.
            if ("stanford".equals(lang_parser)) {
                String grammar_file = Config.getConfig("qe").getValue(
                        "stparser_grammar_file");
   
                File gf = new File(dir, "pos/"+grammar_file);
                LOGGER.info("loading stanford parser from " + gf.getCanonicalPath());
                parser = LexicalizedParser.loadModel(gf.getCanonicalPath());
                maxLength = Config.getConfig("qe").getValueAsInt("stparser_max_length", 50);
                // Passed to the parser as its -maxLength option.
                parser.setOptionFlags("-maxLength", String.valueOf(maxLength));
            }
        } catch (Exception e){
            LOGGER.error("failed to load language parser; " + e, e);
        }
    }

    /**
     * The first call builds the instance and pays for loading the model; later calls return the
     * same object.
     */
    public static PosTagger get() {
        if (_instance == null) {
            _instance = new PosTagger();
        }
        return _instance;
    }
    
    public TaggedSentence tagSentence(String sen) {
    	// Returned in every case; setTagged(true) is called only after a successful parse.
    	TaggedSentence sentence = new TaggedSentence(sen);
    	if (parser != null) {
	        try {
    	      LexicalizedParserQuery pq = parser.parserQuery();
    	      if (pq.parse(getWordsFromString(sen))) {
    	          Tree tree = pq.getBestParse();
    	          treeToSentenceFeatures(tree, sentence);
    	          sentence.setTagged(true);
    	      }
	        }
    	    catch (UnsupportedOperationException uoe) {
    	    	// Failures are logged as warnings and leave the sentence unmarked as tagged.
    	    	LOGGER.warn(uoe.getMessage());
    	    }
    	    catch (Exception e) { 
    	    	LOGGER.warn("failed to tag sentence - " + sen);
    	    }
    	}
    	return sentence;
    }

    /**
     * Fills the sentence in two passes: word/tag pairs from the tree's tagged yield, then one
     * feature for each Penn-string line that carries leaf pairs.
     */
    public void treeToSentenceFeatures(Tree parsedTree,
            TaggedSentence taggedSen) {
        Function<Tree, Tree> fun = TreeFunctions
                .getLabeledTreeToStringLabeledTreeFunction();
        // Converts labels to string labels so that taggedYield gives plain word and tag strings.
        parsedTree = fun.apply(parsedTree);
        List<TaggedWord> sentags = parsedTree.taggedYield();
        LOGGER.debug(Sentence.listToString(sentags, false));
        Iterator wordIterator = sentags.iterator();
        while (wordIterator.hasNext()) {
            Object o = wordIterator.next();
            if (o instanceof TaggedWord) {
                TaggedWord tgw = (TaggedWord) o;
                taggedSen.addTaggedWord(tgw.word(), tgw.tag());
            }
        }

        String tree = parsedTree.pennString();
        String[] lines = tree.split("[\r\n]");
        for (String line : lines) {
            // E.g. the line (NP (DT a) (NN cold)) loses its first ( and splits on parentheses into
            // NP, DT a, a blank and NN cold, giving feature NP with a/DT and cold/NN. Lines such
            // as (ROOT hold only a label and are skipped, and children on later lines form their
            // own features.
            line = line.trim().replaceFirst("\\(", "");
            String[] toks = line.split("[\\(\\)]");
            if (toks.length > 1) {
                String tag = toks[0].trim();
                SenFeature sf = new SenFeature(tag);
                for (int i = 1; i < toks.length; i++) {
                    String[] pairs = toks[i].trim().split("\\s+");
                    // Blank pieces between parentheses split into one element and are ignored;
                    // pairs[0] is the tag and pairs[1] the word.
                    if (pairs.length > 1) {
                        sf.addToken(new SenToken(pairs[1], pairs[0]));
                    }
                }
                taggedSen.addFeature(sf);
            }
        }
    }

    /**
     * Tokenizes the whole string into one word list and parses it as a single sentence.
     */
    public Map<String, String> tag(String string) {
        return tagSentence(getWordsFromString(string));
    }

    /**
     * Tokenizes a string into one word list, joining the sentences the preprocessor finds.
     */
    private static List<HasWord> getWordsFromString(String string) {
        List<HasWord> words = new ArrayList<HasWord>();
        for (List<HasWord> sentence : new DocumentPreprocessor(new StringReader(string))) {
            words.addAll(sentence);
        }
        return words;
    }

    public Map<String, String> tagSentence(List sentence) {
        Map<String, String> map = new HashMap<String, String>();
        // Empty map when no parser is loaded or the parse fails.
        LexicalizedParserQuery pq = parser == null ? null : parser.parserQuery();
        if (pq != null && pq.parse(sentence)) {
            Tree ans_tree = pq.getBestParse();
            return treeToTagMap(ans_tree);
        }
        return map;
    }
    
    public Map<String,String> treeToTagMap(Tree ans_tree) {
        Map<String, String> map = new HashMap<String,String>();
        Function<Tree, Tree> treeFunction = TreeFunctions.getLabeledTreeToStringLabeledTreeFunction();
        ans_tree = treeFunction.apply(ans_tree);
        List<TaggedWord> sent = ans_tree.taggedYield();
        LOGGER.debug(Sentence.listToString(sent, false));
        Iterator wordIterator = sent.iterator();
        while (wordIterator.hasNext()) {
            Object o = wordIterator.next();
            if (o instanceof TaggedWord) {
                TaggedWord tgw = (TaggedWord) o;
                // A word that appears twice keeps the tag of its last occurrence.
                map.put(tgw.word(), tgw.tag());
            }
        }
        return map;
    }

    /**
     * Parses each non-blank line of the file as one sentence and writes its tagged words as one
     * line to the same path plus .tag; the tagged words and tree are also printed. Does nothing
     * without a parser.
     */
    public void tagTextFile(String file) {
    	if (parser == null) return;
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line;
            
            String tagfile = file + ".tag";
            FileWriter tagwriter = new FileWriter(tagfile);
            System.out.println("writing tagged sentences to " + tagfile);

            Function<Tree, Tree> tf = 
                TreeFunctions.getLabeledTreeToStringLabeledTreeFunction();
            // One parser query is reused for every line.
            LexicalizedParserQuery pq = parser.parserQuery();
            int num = 0;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.length()>0) {
                    try {
                        List<HasWord> sentence = getWordsFromString(line);
                        if (pq.parse(sentence)) {
                            Tree ans_tree = pq.getBestParse();
                            ans_tree = tf.apply(ans_tree);
                            List<TaggedWord> sent = ans_tree.taggedYield();
                            System.out.println(Sentence.listToString(sent, false));
                            System.out.println(ans_tree.pennString());
                            tagwriter.write(Sentence.listToString(sent, false)+"\n");
                            num++;
                        } 
                    }
                    catch (UnsupportedOperationException uoe) {
                        LOGGER.warn(uoe.getMessage());
                    }
                    catch (Exception e) {
                        LOGGER.warn("failed sentence - " + line);
                    }
                }
                // Checked after every input line, so the count is printed whenever it is a
                // multiple of 1000, including zero before the first successful parse.
                if (num%1000 == 0) {
                    System.out.println("parsed sentences = " + num);
                }
            }
            reader.close();
            tagwriter.close();
        } catch (Exception e) {
            LOGGER.error(e,e);
        }
    }

    /**
     * f is the path of a document that DocumentPreprocessor splits into sentences; each sentence
     * is printed with its number and length, then parsed through tagSentence(List).
     */
    public void tagDocument(String f) {

        List<List<? extends HasWord>> document = null;
        try {
            document = new ArrayList<List<? extends HasWord>>();
            for (List<HasWord> sentence : new DocumentPreprocessor(f)) {
                document.add(sentence);
            }
        } catch (Exception e) {
            LOGGER.error("failed to process document " + f);
        }

        // A failure while reading keeps the sentences gathered before it, and those are still
        // parsed.
        if (document != null) {
            int num = 0;
            for (List sentence : document) { 
                num++;
                int len = sentence.size();
                System.out.println("Parsing [sent. " + num + " len. " + len
                        + "]: " + sentence);         
                try {
                    tagSentence(sentence);
                }
                catch (Exception e) {
                    System.out.println(e.getMessage());
                }
            }
        }
     }

    /**
     * Tags three sample sentences, then the file named by the first argument if one is given.
     */
    public static void main(String[] args) {
        get().tagSentence("I have a cold.");
        get().tagSentence("I feel cold.");
        get().tagSentence(
                "We consider a normal fasting glucose test to be less than 110 mg/dl (milligrams per deciliter).");
        if (args.length > 0) {
            get().tagTextFile(args[0]);
        }
    }

}
