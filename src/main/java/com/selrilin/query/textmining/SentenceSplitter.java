package com.selrilin.query.textmining;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SentenceSplitter
{

    /**
     * Matches a whole token made of single letters each followed by a dot, at least two pairs,
     * with one optional non-word character at each end; "T.V." and "(R.T.)" match, "Dr." does not.
     */
    static public Pattern abbrv_pattern = Pattern.compile("[\\W]?([a-zA-Z]\\.)+[a-zA-Z]\\.[\\W]?");
    /**
     * Matches a title or single-letter initial followed by a dot, case-insensitive, with one
     * optional leading non-word character; used with matches() so the dot must be the token's last
     * character.
     */
    static public Pattern contr_pattern = Pattern.compile("[\\W]?(Dr|Mr|Mrs|Sr|Jr|St|A|B|E|H|L|M|N|S|T|V|Y)\\.",Pattern.CASE_INSENSITIVE);
    static public Pattern dot_pattern = Pattern.compile("\\.");
    /**
     * A sentence ends at a non-space run ending in one or more of . ; ? !, an optional closing
     * parenthesis, then one whitespace character; text with no trailing whitespace after its last
     * terminator never matches here.
     */
    static public Pattern sentence_pattern = Pattern.compile("\\S+[\\.;\\?!]+[\\)]?[\\s\\t]");
    static public Pattern SPACE_PATTERN = Pattern.compile("[\\t\\s]+");

    /*
        1. He is on drugs. Also on some antivirulx. (problem: antivirulx has strange dot in its name)
        2. He is on drugs.Also on some antivigo.
        2. No mumps.
        3. He is not on meds. He had a small amount of drug use long ago. We saw blood in 
            BUN range 5-10. (two problems: one dot in middle of spaces, and anotther is incorrectly handler numeric dots.)
        3. My results were horrible. We saw red blood in stool. (negation, numeric,symbol)
        4. List his meds: BID, TID, QID, Hct. #1 metoclopramide 100mg QID, (abbreviation and History field)
        5. He has lesion shaped like T.V. (ambiguous contractions)
        6. Also a nodule in Dr. Smith house. Also a nodule in R.T. Hall. (ambiguous contractions)
        7. DVT Prophylaxis: Genealogy. Also beta error. (ambiguous contractions)
        8.'We have the top techniques'. Also a big tech problem (punctuation
        9. bladdercells(40+). Lots of junk googo (symbol)
        10. He has touched eye, causing scratching and with tho(u)ght a pa(r)rticle went in the eye and (punctuation) 
    */
    
    /** get sentences from a paragraph with the simplest rule of
     * terminated with punctuation plus followed by whitespace and handle the issue
     * of beginning and ending of string. 
     * remove the special handling that applies to "Dr.", "V.T.", "BID."
     * */
    public List<String> splitParagraphToSentences(String para) throws Exception
    {
        List<String> sentences = new ArrayList<String>();
        if(para != null){

            // Trimming first keeps trailing whitespace from ending a match at the very end, so the
            // tail handling below sees the true remainder.
            para = para.trim();//might have \n\t space at beginning or end, including at both ends
            Matcher para_m = sentence_pattern.matcher(para);
            int start = 0;
            // Each sentence runs from the end of the previous match to the end of this one, so it
            // keeps its terminator and the single whitespace that followed.
            while(para_m.find()){
                int end = para_m.end();
                sentences.add(para.substring(start,end));
                start = end;
            }
            // Text after the last match becomes its own sentence; when start equals the length
            // nothing is left and nothing is added.
            if(start>0 && start<para.length()){
                sentences.add(para.substring(start,para.length()));
            }
            else if(start==0){
                sentences.add(para);
            }
        }
        return sentences;
    }


    
    
    /** 
     * NORMALIZE FIRST, THEN split paragraph to sentences. 
     * Remove dots from abbr. token, i.e., a token with a dot followed by a short token, 
     * and for contraction token (i.e., "Dr.") for BLAH sentence splitting. 
     * These tokens have a special function in our NLP, such as a drug. So the token context
     * is still kept intact. In BLAH test collection, only "x." and "x.yz." are ambiguous type, i.e.
     * not known as dead-end for dots.  Long abbr (i.e., a word ending with a dot, and the token length>=4) and 
     * non-abbr (regular prose word, i.e., token without a middle dot, or common acronym whose length<=3) 
     * are dead ends for dots, without ambiguity. 
     * */
    public List<String> splitParagraphToSentencesNormalized(String para) throws Exception
    {
        List<String> sentences = new ArrayList<String>();
        
        if(para != null){
            // Splitting on whitespace runs and rejoining with single spaces collapses tabs and
            // newlines, and every token, the last one too, gets a trailing space so a final
            // terminator can match.
            String[] tokens = SPACE_PATTERN.split(para);
            StringBuffer newpara = new StringBuffer();
            for(int i=0;i<tokens.length;i++){
                // Dots are removed only from whole tokens that are initials or listed titles, so
                // "Dr. Smith" becomes "Dr Smith" and no longer ends a sentence, while "drugs."
                // keeps its dot.
                if(abbrv_pattern.matcher(tokens[i]).matches() || contr_pattern.matcher(tokens[i]).matches()){
                    tokens[i] = dot_pattern.matcher(tokens[i]).replaceAll("");
                }
                newpara.append(tokens[i]+" ");
            }
            Matcher para_m = sentence_pattern.matcher(newpara);
            int start = 0;
            while(para_m.find()){
                int end = para_m.end();
                sentences.add(newpara.substring(start,end));
                start = end;
            }
            // Same tail rule as the unnormalized split; sentences here carry the trailing space
            // added during rebuilding.
            if(start>0 && start<newpara.length()){
                sentences.add(newpara.substring(start,newpara.length()));
            }
            else if(start==0){
                sentences.add(newpara.toString());
            }
        }
        return sentences;
    }

    
    /**
     * Creates a SentenceSplitter which will split the supplied
     * text out into an <code>Iterator</code>.
     * 
     * @param text The text to split.
     * @return An <code>Iterator</code> which will split the text into sentences.
     */
    public Iterator split(String text)
    {
        return new SentenceSplitterIterator(text);
    }
    
    /**
     * Splits the supplied text into sentences, returning as a <code>Collection</code>.
     * @param text The text of sentences separated by letter and/or whitespace.
     * @return A <code>Vector</code> containing Strings representing each sentence.
     */
    @Deprecated
    public List splitAndCollect(String text)
    {
        // Each item from the iterator is cast to CharSequence, so the iterator must yield
        // CharSequence values.
        Vector<CharSequence> textOfSentences = new Vector<CharSequence>();
        
        for (Iterator it = split(text); it.hasNext(); )
            textOfSentences.add((CharSequence)it.next());
        
        return textOfSentences;
    }
    
    /**
     * Returns true if the character terminates a sentence.  The 
     * punctuation characters are: '.', '!', '?' and ';'.
     *
     * @param cc
     * @return <code>true</code> if the character can be considered the
     * end of a sentence,
     * <code>false</code> otherwise.
     */
    public static boolean characterIsSentenceTerminator(char cc)
    {
        // Only these four characters count as terminators; a closing parenthesis or quote does
        // not.
        switch (cc)
        {
            case '!':
            case '?':
            case '.':
            case ';':
                return true;
            default:
                return false;
        }
    }
    
    
    /**
     * Returns true if the character is a punctuation mark.
     *
     * @param cc
     * @return<code> true</code> if the supplied character is a
     * punctuation mark,
     * <code> false</code> otherwise.
     */
    public static boolean characterIsPunctuation(char cc)
    {
        // Includes every terminator plus quote, sign, tilde, slash and comma; colon and
        // parentheses are not treated as punctuation.
        switch (cc)
        {
            case '!':
            case '?':
            case '.':
            case '\'':
            case '+':
            case '-':
            case '~':
            case ';':
            case '/':
            case ',':
                return true;
            default:
                return false;
        }
    }
    
    static public void main(String[] args)
    {
    }    
}
