/*
 * Trains and applies a per-term word-sense classifier, whose kind is chosen by classifierId from 0
 * to 8. train reads tab-separated lines grouped by sense, feeds them to the matching LingPipe
 * trainer, and compiles the result to a file named from the term and id. The trained object, or
 * one read back with load, becomes the classifier that classify uses. Either train must succeed or
 * load must run before classify. The nested tokenizer factories split on whitespace, and one of
 * them also lowercases the tokens.
 */
package com.selrilin.query.textmining;

import com.aliasi.classify.BaseClassifier;
import com.aliasi.classify.Classification;
import com.aliasi.classify.Classified;
import com.aliasi.classify.DynamicLMClassifier;
import com.aliasi.classify.KnnClassifier;
import com.aliasi.classify.NaiveBayesClassifier;
import com.aliasi.classify.TfIdfClassifierTrainer;
import com.aliasi.corpus.ObjectHandler;
import com.aliasi.lm.LanguageModel;
import com.aliasi.lm.NGramBoundaryLM;
import com.aliasi.lm.NGramProcessLM;
import com.aliasi.lm.TokenizedLM;
import com.aliasi.matrix.CosineDistance;
import com.aliasi.tokenizer.LowerCaseTokenizerFactory;
import com.aliasi.tokenizer.NGramTokenizerFactory;
import com.aliasi.tokenizer.RegExTokenizerFactory;
import com.aliasi.tokenizer.TokenFeatureExtractor;
import com.aliasi.tokenizer.Tokenizer;
import com.aliasi.tokenizer.TokenizerFactory;
import com.aliasi.util.AbstractExternalizable;
import com.aliasi.util.Compilable;
import com.aliasi.util.FeatureExtractor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class WsdClassifier
{
	private static final Logger LOGGER = Logger.getLogger(WsdClassifier.class);
	
    /**
     * Each run of non-word characters becomes one "-" in toFileName. For example, "Cold Sore/HSV"
     * becomes "cold-sore-hsv".
     */
    static public Pattern bad_char_pattern = Pattern.compile("[\\W&]+");
    
    /**
     * Produces character n-grams of length 4 to 6, and is used only by classifier id 8.
     */
    private static final TokenizerFactory NGRAM_TOKENIZER_FACTORY = new NGramTokenizerFactory(4,6);
    private static final TokenizerFactory SPACE_TOKENIZER_FACTORY = new SpaceTokenizerFactory();
    private static final TokenizerFactory NORM_TOKENIZER_FACTORY = new NormTokenizerFactory();
    
    private String term;
    private int classifierId = 0;
    private BaseClassifier<CharSequence> classifier;
    
    public WsdClassifier(String term, int id)
    {
        this.term = term;
        this.classifierId = id;
    }

    /**
     * A failed read is logged and leaves the previous classifier in place, which may still be
     * null.
     */
    public void load(File file)
    {
        try
        {
            this.classifier = (BaseClassifier<CharSequence>) AbstractExternalizable.readObject(file);
        } catch (Exception e)
        {
            LOGGER.error("failed to deserialize classifer for " + term, e);
        }
    }

    
    /**
     * Needs at least two senses, otherwise it returns false without building anything. Texts that
     * are blank after trimming are not fed to the trainer. A failure in building, compiling or
     * reading back is logged and returns false. Senses are lowercased by getDataForTerm, so a
     * classification's category is the lowercased sense id.
     */
    public boolean train(File trainfile, File classifier_dir)
    {
        Map<String,List<String>> senseToTextList = getDataForTerm(trainfile);
        String[] senseIds = senseToTextList.keySet().toArray(new String[0]);
        LOGGER.debug("  " + term + " sense=" + senseToTextList.keySet());
        if (senseIds.length < 2){
        	LOGGER.error(term + " has <2 senses, invalid!");
            return false;
        }
        try
        {
            ObjectHandler<Classified<CharSequence>> trainer = createClassifierTrainer(senseIds);
            for (String senseId : senseToTextList.keySet())
            {
                
                Classification classificationForSenseId = new Classification(senseId);
                
                List<String> trainingTextList = senseToTextList.get(senseId);
                for(String trainingText:trainingTextList){
                    if( trainingText.trim().length()==0 ){
                        LOGGER.debug("skip: "+trainingText); 
                    }
                    else{
                        trainer.handle(new Classified<CharSequence>(trainingText, classificationForSenseId));
                    }
                }
            }
            String name = toFileName(term);
            File file = new File(classifier_dir,name);
            // The compiled file is written under classifier_dir, and load can later read it back.
            AbstractExternalizable.compileTo((Compilable)trainer, file);
            // The tf-idf trainer of id 6 is no classifier itself, so its compiled form is read back.
            this.classifier = trainer instanceof BaseClassifier ? (BaseClassifier<CharSequence>) trainer
                    : (BaseClassifier<CharSequence>) AbstractExternalizable.readObject(file);
            return true;
        } catch (Exception e)
        {
            LOGGER.error("failed to create lassifier for " + term, e);
        }
        return false;
    }

    
    /**
     * classifier must be set by train or load first.
     */
    public Classification classify(String sentence)
    {
        return classifier.classify(sentence);
    }

    

    /** create different types of classifier */
    private ObjectHandler<Classified<CharSequence>> createClassifierTrainer(String[] senseIds)
    {
        // Cases 0, 1, 3, 4 and 5 build one dynamic language model per sense. Case 2 is naive
        // Bayes, case 6 tf-idf, and cases 7 and 8 k-nearest-neighbour. Any other id throws
        // IllegalArgumentException, which train catches and reports by returning false.
        switch (classifierId)
        {
        case 0:
            // Character n-gram process models of order 5 for each sense.
            return (ObjectHandler) DynamicLMClassifier.createNGramProcess(senseIds, 5);
        
        case 1:
        	LanguageModel.Dynamic[] lms = new LanguageModel.Dynamic[senseIds.length];
        	for(int i=0;i<lms.length;i++){
        		// Order 6, up to 128 distinct characters, and a lambda factor of 1.0, with a
        		// separate model for each sense.
        		lms[i] = new NGramProcessLM(6,128,1.0);
        	}
            return (ObjectHandler) new DynamicLMClassifier(senseIds,lms);
            
        case 2:
            return (ObjectHandler) new NaiveBayesClassifier(senseIds,NORM_TOKENIZER_FACTORY);

        case 3:
            return (ObjectHandler) DynamicLMClassifier.createTokenized(senseIds,NORM_TOKENIZER_FACTORY,1);
            
        case 4:
            return (ObjectHandler) DynamicLMClassifier.createTokenized(senseIds,NORM_TOKENIZER_FACTORY,2);

        case 5:
            LanguageModel.Dynamic[] lms2 = new LanguageModel.Dynamic[senseIds.length];
            for(int i=0;i<lms2.length;i++){
                // Token trigram model over lowercased whitespace tokens. Unknown tokens and
                // whitespace each get a character boundary model of order 4 with 128 characters, a
                // lambda of 0.5 and Character.MAX_VALUE as the boundary character, and the token
                // model uses a lambda of 0.1.
                lms2[i] = new TokenizedLM(NORM_TOKENIZER_FACTORY,3,
                        new NGramBoundaryLM(4,128,0.5,Character.MAX_VALUE),new NGramBoundaryLM(4,128,0.5,Character.MAX_VALUE),.1);
            }
            return (ObjectHandler) new DynamicLMClassifier(senseIds,lms2);
            
        case 6:
            // Features are counts of whitespace-separated tokens, left in their original case.
            FeatureExtractor<CharSequence> featureExtractor6 = (FeatureExtractor) new TokenFeatureExtractor(SPACE_TOKENIZER_FACTORY);
            return (ObjectHandler) new TfIdfClassifierTrainer(featureExtractor6);
        
        case 7:
            FeatureExtractor<CharSequence> featureExtractor7 = (FeatureExtractor) new TokenFeatureExtractor(SPACE_TOKENIZER_FACTORY);
            return (ObjectHandler) new KnnClassifier(featureExtractor7,16);
            
        case 8:
            FeatureExtractor<CharSequence> featureExtractor8 = (FeatureExtractor) new TokenFeatureExtractor(NGRAM_TOKENIZER_FACTORY);
            // Uses character 4-6-gram features, k of 5 and cosine distance, with the final flag
            // set to true.
            return (ObjectHandler) new KnnClassifier(featureExtractor8,5,new CosineDistance(),true);
            
        default:
            String msg = "classifier id must be between 0 and 8. found id="+classifierId;
            throw new IllegalArgumentException(msg);
        }
    }
    
    
    /**
     * Example: term "Cold Sore" with id 2 becomes "cold-sore.nbay.2". Ids 0, 1, 3, 4 and 5 share
     * ".ngrm", while ids outside 0 to 8 fall through to ".other".
     */
    private String toFileName(String term)
    {
        String name = bad_char_pattern.matcher(term.toLowerCase()).replaceAll("-");
        if (classifierId == 0 || classifierId == 1 || classifierId == 3  || classifierId == 4 || classifierId == 5)
        {
            return name + ".ngrm." + classifierId;
        } else if (classifierId == 2)
        {
            return name + ".nbay." + classifierId;
        } else if (classifierId == 6)
        {
            return name + ".tfidf." + classifierId;
        } else if (classifierId == 7 || classifierId == 8)
        {
            return name + ".knn." + classifierId;
        } else
        {
            return name + ".other." + classifierId;
        }
    }


    /** get training data for a term, grouped by sense */
    private Map<String, List<String>> getDataForTerm(File file)
    {
        Map<String,List<String>> map = new HashMap<String,List<String>>();
        try
        {
        	BufferedReader reader = new BufferedReader(new FileReader(file));
        	String line;
        	int count = 0;
        	while((line=reader.readLine())!=null){
        	    // The whole line is lowercased, so both the senses and the training texts are
        	    // compared and trained in lowercase.
        	    line = line.trim().toLowerCase();
                if (line.equals("") || line.startsWith("#")) continue;
                // StringUtils.split treats adjacent tabs as one separator, so an empty column
                // shifts later columns left.
                String[] tokens = StringUtils.split(line,'\t');
                // Needs at least three columns. For example, "river\tthe river bank\tsrc1" gives
                // sense "river" and text "the river bank", while a two-column line is dropped.
                if(tokens.length > 2){/* 2nd column is training context */
                    String sense = tokens[0];
                    String text = tokens[1];
                    if( sense.trim().length()==0 || text.trim().length()==0 ){
                        LOGGER.debug("skip: "+line); 
                    }
                    else{
                        List<String> textlist = map.get(sense);
                        if(textlist == null){
                            textlist = new ArrayList<String>();
                            map.put(sense,textlist);
                        }
                        textlist.add(text);
                        ++count;
                    }
                }
        	}
        	reader.close();
        	StringBuffer stats = new StringBuffer();
        	for(String key:map.keySet()){
        	    stats.append("  "+key+":"+map.get(key).size());
        	}
        	LOGGER.debug(term+"->"+file.getName()+stats.toString());
        } catch (Exception e)
        {
            // On a read error the senses gathered so far are returned, and a missing file gives an
            // empty map, which makes train return false.
            LOGGER.error("error: "+e,e);
        }
        
        return map;
    }

    /**
     * tokens separated by spaces
     */
    public static class SpaceTokenizerFactory
            implements TokenizerFactory, Serializable
    {
        /**
         * Builds a new regex factory on each call; each token is a maximal run of non-whitespace
         * characters.
         */
        public Tokenizer tokenizer(char[] cs, int start, int len)
        {
            return (new RegExTokenizerFactory("\\S+")).tokenizer(cs,start,len);
        }
    }
    

    public static class NormTokenizerFactory
            implements TokenizerFactory, Serializable
    {
        public Tokenizer tokenizer(char[] cs, int start, int len)
        {
        	// Uses the same whitespace tokens as SpaceTokenizerFactory, but lowercased.
        	return new LowerCaseTokenizerFactory(SPACE_TOKENIZER_FACTORY).tokenizer(cs, start, len);
        }
    }
        
    public static void main(String[] args)
    {

    }

}
