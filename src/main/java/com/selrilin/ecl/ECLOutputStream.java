/*
 * Writes binary records on top of DataOutputStream's big-endian primitives, sending strings and
 * byte arrays out as FNV hashes, MD5 digests or zero-terminated text. Both constructors call init,
 * which creates the FNV generator and looks up the MD5 digest. writeHash sends an 8-byte 64-bit
 * hash, writeHash32 a 4-byte one, and writeMD5 16 raw digest bytes.
 */
package com.selrilin.ecl;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ECLOutputStream extends DataOutputStream {
    private FNVHashGenerator fnv;
    private MessageDigest md;
    
    public ECLOutputStream(OutputStream out) throws IOException{
        super(out);
        init();
    }
    
    public ECLOutputStream( String filename) throws IOException{
        // The file stream is buffered, so data reaches the file only on flush or close.
        super(new BufferedOutputStream( new FileOutputStream(filename)));
        init();
    }
    private void init(){
        fnv = new FNVHashGenerator();
        try{
            md = MessageDigest.getInstance( "MD5");
        } catch( NoSuchAlgorithmException e){
            
        }
    }
    public void writeHash( byte[] bytes) throws IOException{
        long hash = fnv.hash(bytes);
        writeLong(hash);
    }
    
    public void writeUnicodeHash( String s) throws IOException{
        writeHash( s.getBytes( "UTF-8"));
    }
    public void writeStringHash( String s) throws IOException{
        writeHash( s.getBytes( "US-ASCII"));
    }
    public void writeHash32( byte[] bytes) throws IOException{
        int hash = fnv.hash32(bytes);
        writeInt(hash);    
    }
    
    public void writeMD5( byte[] bytes) throws IOException{
        byte[] md5 = md.digest(bytes);
        this.write(md5, 0, 16);
    }
    /**
     * The trailing zero byte ends the string for a reader, so the text must not itself contain
     * U+0000.
     */
    public void writeVarUnicode( String s) throws IOException{
        this.write( s.getBytes( "UTF-8"));
        this.writeByte(0);
    }
    public void writeVarString( String s) throws IOException{
        this.write( s.getBytes( "US-ASCII"));
        this.writeByte(0);
    }
    
}
