/*
 * Holds one sentence string together with its feature list and a word-to-tag map that callers fill
 * in. The tagged flag changes only through setTagged and is never derived from the map's contents.
 */
package com.selrilin.query.textmining;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class TaggedSentence
{
	private static final Logger LOGGER = Logger.getLogger(TaggedSentence.class);
	
    private String sentence;
    private boolean tagged = false;
    private List<SenFeature> features = new ArrayList<SenFeature>();
    /**
     * Keyed by the word text, so each distinct word keeps one tag: adding the same word twice
     * keeps the later tag.
     */
    private Map<String,String> tagmap = new HashMap<String,String>();
	
    public TaggedSentence(String sen)
    {
        sentence = sen;
    }
    
    public void setTagged(boolean b)
    {
        tagged = b;
    }
    
    public boolean isTagged()
    {
        return tagged;
    }
    
    public String getSentenceString()
    {
        return sentence;
    }
    
    public void addFeature(SenFeature ft)
    {
        features.add(ft);
    }
    public List<SenFeature> getFeatures()
    {
        return features;
    }
    
    public void addTaggedWord(String word, String tag){
        tagmap.put(word, tag);
    }
    
    /**
     * Returns null for a word that was never added.
     */
    public String getPosTag(String word){
        return tagmap.get(word);
    }

	
}
