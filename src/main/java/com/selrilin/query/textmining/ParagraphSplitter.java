/*
 * Breaks plain, XML or HTML text into cleaned paragraphs that each end in a sentence terminator.
 * readTextToParagraphs picks the text type from the file extension and passes the contents to
 * splitTextToParagraphs. That method first groups lines into paragraphs, then cuts them at block
 * tags, strips the remaining tags and unescapes HTML entities. main chains this with sentence and
 * phrase splitting to print a nested view of a file.
 */
package com.selrilin.query.textmining;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;

public class ParagraphSplitter {
    
    private static final Logger LOGGER = Logger.getLogger(ParagraphSplitter.class);

    public static final int PLAIN_TEXT_TYPE = 1;
    public static final int XML_TEXT_TYPE = 2;
    public static final int HTML_TEXT_TYPE = 3;
    
    /**
     * Collapses each run of whitespace to a single space.
     */
    private static Pattern EMPTY_PATTERN = Pattern.compile("[\\t\\s]+");
    /**
     * A closing tag at the very end of a line; in markup text it ends the current paragraph.
     */
    private static Pattern PATTERN_LINE_END_TAG = Pattern.compile("<\\s*\\/\\w+\\s*>$");
    /**
     * The tags p, li, td and div, open or closed.
     */
    private static Pattern PATTERN_INT_END_TAG = Pattern.compile("<\\s*\\/?\\s*(p|li|td|div)\\s*>", Pattern.CASE_INSENSITIVE);
    /**
     * Reluctant, so each tag is removed on its own instead of everything from the first < to the
     * last >.
     */
    private static Pattern PATTERN_TAG = Pattern.compile("<.*?>"); 
    private static Pattern PATTERN_BAD_FRONT_CHAR = Pattern.compile("^[\\W]+");
    private static Pattern PATTERN_BAD_END_CHAR = Pattern.compile("[^\\w\\.;\\?!]+$");
    private static Pattern PATTERN_PARAGRAPH_CHARS = Pattern.compile("[\\r\\n]+");
    
    public ParagraphSplitter() {
        
    }
    
    public List<String> splitTextToParagraphs(String text, int type) {
        List<String> clean_paras = new ArrayList<String>();        
        if (text != null) {
            try {
                List<String> paras = new ArrayList<String>();
                // Lines are the text between runs of CR/LF characters; blank lines are dropped, so
                // they never mark paragraph breaks.
                String[] lines = PATTERN_PARAGRAPH_CHARS.split(text);
                StringBuffer sb = new StringBuffer();
                for (String line : lines) {
                    Matcher m = EMPTY_PATTERN.matcher(line);
                    line = m.replaceAll(" ");
                    line = line.trim();

                    if (line.length() > 0) {
                        if (type == XML_TEXT_TYPE || type == HTML_TEXT_TYPE) {
                            // The leading space keeps words from joined lines apart: the lines
                            // <p>Hello and world</p> become one paragraph, space <p>Hello
                            // world</p>.
                            sb.append(" " + line);
                            m = PATTERN_LINE_END_TAG.matcher(line);
                            if (m.find()) {
                                paras.add(sb.toString());
                                sb = new StringBuffer();
                            }
                        } else {
                            paras.add(line);
                        }
                    }
                }
                if (type == XML_TEXT_TYPE || type == HTML_TEXT_TYPE) {
                    // Flushes any lines after the last closing tag; this may add an empty string,
                    // which the length checks below drop.
                    paras.add(sb.toString());
                }
                for (String para : paras) {
                    // Applied to plain text as well. E.g. space <p>Hello &amp; bye</p> splits into
                    // an empty part and space Hello &amp; bye, which becomes Hello & bye. after
                    // tag removal, unescaping and the added period.
                    String[] parts = PATTERN_INT_END_TAG.split(para);
                    for (String part : parts) {
                        part = part.trim();
                        if (part.length()>0) {
                            String notag = StringEscapeUtils.unescapeHtml4(removeTag(part)).trim();
                            if (notag.length()>0) {
                                if (!characterIsSentenceTerminator(notag.charAt(notag.length()-1))) {
                                    notag = notag + ".";
                                }
                                clean_paras.add(notag);
                            } 
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure is logged and the paragraphs gathered so far are returned.
                LOGGER.error(e,e);
            }
        }
        return clean_paras;
    }

    /**
     * Returns an empty list for a null or missing file.
     */
    public List<String> readTextToParagraphs(File file) throws IOException {
        List<String> paras = new ArrayList<String>();
        if (file != null && file.exists()) {
            String name = file.getName();
            int type = PLAIN_TEXT_TYPE;
            if (name.endsWith(".xml")) {
                type = XML_TEXT_TYPE;
            } else if (name.endsWith(".html") || name.endsWith("htm")) {
                type = HTML_TEXT_TYPE;
            }
            // Decodes the file with the platform default charset.
            String text = new String(Files.readAllBytes(file.toPath()));
            return splitTextToParagraphs(text, type);
        }
        return paras;        
    }
        
    private String removeTag(String str) {
        return PATTERN_TAG.matcher(str).replaceAll("").trim();
    }
    
    public static boolean characterIsSentenceTerminator(char cc) {
        switch (cc) {
        case '!':
        case '.':
        case ';':
        case '?':
            return true;
        default:
            return false;
        }
    }
    
    /**
     * The sentence terminators plus ~ + - ' : , and /.
     */
    public static boolean characterIsPunctuation(char cc) {
        switch (cc) {
        case '!':
        case '.':
        case ';':
        case '?':
        case '~':
        case '+':
        case '-':
        case '\'':
        case ':':
        case ',':
        case '/':
            return true;
        default:
            return false;
        }
    }
    
    public static void main(String[] args) {
        // Expects the file path as the first argument; each sentence is cut into pieces of at most
        // 15 words.
        File f = new File(args[0]);
        ParagraphSplitter ps = new ParagraphSplitter();
        SentenceSplitter ss = new SentenceSplitter();
        PhraseRecognizer pr = new PhraseRecognizer();
        try {
            List<String> paras = ps.readTextToParagraphs(f);
            for (int i=0;i<paras.size();i++) {
                System.out.println("[P"+ i +"]: " + paras.get(i));
                List<String> sents = ss.splitParagraphToSentences(paras.get(i));
                for (int j=0;j<sents.size();j++) {
                    System.out.println(" [S"+ j +"]: " + sents.get(j));
                    List<String> queries = pr.splitByPunctuationAndJunction(sents.get(j), 15);
                    for (String query : queries) {
                        System.out.println("  [Q]: " + query);
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("Failed to split: " + e.getMessage());
        }
    }

}
