/*
 * Command-line converter that reads a UTF-8, tab-separated synonym-to-ids text file and writes it
 * as an ECL binary file through ECLOutputStream. main takes optional input and output paths and
 * falls back to the two constants. The constructor opens the reader, write12 drains it record by
 * record through next(), and close must be called afterwards.
 */
package com.selrilin.query.kb.ecl;

import com.selrilin.ecl.ECLOutputStream;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Program to convert a syn-concepts-map text file to ecl format:
 * unicode hash of normalized syn followed by one imuid, per imuid
 */
public class SynConceptsMapWriter {
	public static final String FILENAME0 = "syn-concepts-map" ;
	public static final String FILENAME1 = "syn_concepts_map_hash_fixed" ;
	
	private BufferedReader in ;
	
	
	public static void main ( String[] args ) throws Exception {
		String filename0 = FILENAME0 ;
		String filename1 = FILENAME1 ;
		if ( args.length > 0 ) {
			filename0 = args[0] ; 
			if ( args.length > 1 ) {
				filename1 = args[1] ;
			}
		}
		SynConceptsMapWriter writer = new SynConceptsMapWriter(filename0);
		writer.write12(filename1);
		writer.close() ;
	}
	
	
	public SynConceptsMapWriter ( String filename ) throws IOException {
		this.open(filename) ;
	}
	
	
	public void open ( String filename ) throws IOException {
		this.in = new BufferedReader ( new InputStreamReader (new FileInputStream(filename), "UTF-8") );
	}
	
	
	public void close () throws IOException {
		this.in.close();
	}
	
	
	public static class Record {
		String line ;
		String normSyn ;
		int[] imuids ;
		
		// tab separated: normalized syn, (skipped column), imuids...
		Record ( String line ) throws IOException {
			this.line = line ; 
			String[] parts = line.split("\t");
			this.normSyn = parts[0] ; 
			// The second column is skipped, so a line "a\tb\t12\t34" yields ids 12 and 34. A
			// two-column line yields none, a line with fewer columns makes the array size negative
			// and throws, and a non-integer id throws NumberFormatException.
			int nimuids = parts.length-2 ;
			this.imuids = new int[nimuids] ;
			for ( int i=2; i<parts.length; i++ ) {
				this.imuids[i-2] = Integer.parseInt(parts[i]) ; 
			}
		}
	}
	
	
	public Record next() throws IOException {
		String line = null ;
		while ( true ) {
			line = this.in.readLine() ; 
			if ( line == null ) {
				return null ; 
			} else {
				line = line.trim() ;
				// Lines are trimmed, and empty lines and lines starting with '#' are skipped; a
				// null return means end of input.
				if ( line.length() != 0 && line.charAt(0) != '#' ) {
					break ; 
				}
			}
		}
		return new Record(line) ;
	}
	
	
	public void write12 ( String filename ) throws IOException {
		ECLOutputStream out = new ECLOutputStream (filename) ;
		while ( true ) {
			Record rec = this.next() ;
			if ( rec == null ) {
				break ; 
			}
			// The synonym hash is written again before every id, so each id gets its own
			// hash-plus-int entry.
			for ( int i=0; i<rec.imuids.length; i++ ) {
				out.writeUnicodeHash( rec.normSyn );
				out.writeInt(rec.imuids[i]);
			}
		}
		out.flush() ; 
		out.close() ;
	}
}
