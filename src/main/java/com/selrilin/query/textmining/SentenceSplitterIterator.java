/*
 * Splits the whole text into sentences once, in the constructor, and then hands them out through
 * the list's own iterator, so removal is not supported.
 */
package com.selrilin.query.textmining;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Iterates over the sentences of a text, one String per sentence, as split by
 * SentenceSplitter.splitParagraphToSentences.
 */
public class SentenceSplitterIterator implements Iterator<String>
{
    private static final Logger LOGGER = Logger.getLogger(SentenceSplitterIterator.class);

    private Iterator<String> sentences;

    public SentenceSplitterIterator(String text)
    {
        List<String> list = null;
        // Any failure of the splitter is logged and replaced by an empty list, so the constructor
        // does not throw and hasNext is false from the start.
        try
        {
            list = new SentenceSplitter().splitParagraphToSentences(text);
        } catch (Exception e)
        {
            LOGGER.error("failed to split text into sentences; " + e, e);
            list = new java.util.ArrayList<String>();
        }
        sentences = list.iterator();
    }

    public boolean hasNext()
    {
        return sentences.hasNext();
    }

    public String next()
    {
        return sentences.next();
    }

    public void remove()
    {
        throw new UnsupportedOperationException();
    }
}
