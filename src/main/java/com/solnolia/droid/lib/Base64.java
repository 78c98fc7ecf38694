/*
 * Converts bytes to and from standard Base64 text with '=' padding. encode reads three bytes at a
 * time and writes four characters. It fills the missing bytes of the last group with zeros and
 * pads the characters past the data. decode strips the padding and maps each character back to six
 * bits through a table built once in the static block. It then rebuilds three bytes per group and
 * drops any bytes past the computed output length.
 */
package com.solnolia.droid.lib;

/**
 * Standard Base64 with '=' padding and no line breaks.
 */
public final class Base64 {
  private static final String lineSeparator;
  
  private static final char[] alphabet;
  private static final byte[] decodeTable;
  
  static {
    lineSeparator = System.getProperty("line.separator");
    
    // Index i is the 6-bit value: 'A'-'Z' give 0-25, 'a'-'z' give 26-51, '0'-'9' give 52-61, then
    // '+' is 62 and '/' is 63.
    alphabet = new char[64];
    
    int i = 0;
    for(char c='A'; c<='Z'; c++)
      alphabet[i++] = c;
    
    for(char c='a'; c<='z'; c++)
      alphabet[i++] = c;
    
    for(char c='0'; c<='9'; c++)
      alphabet[i++] = c;
    
    alphabet[i++] = '+';
    alphabet[i++] = '/';
    
    // Covers ASCII 0-127 only; -1 marks characters outside the alphabet. decode rejects chars
    // above 0x7f before indexing.
    decodeTable = new byte[128];
    for(i=0; i<decodeTable.length; i++)
      decodeTable[i] = (byte)-1;
    
    // Inverse of alphabet, so decodeTable['a'] is 26 and decodeTable['/'] is 63.
    for(i=0; i<64; i++)
      decodeTable[alphabet[i]] = (byte)i;
  }
  
  public static char[] encode(byte[] data){
    int len = data.length;
    // number of output characters before padding
    int ol = (len*4+2)/3;
    // Rounded up to whole 4-char groups. Example: 5 bytes give ol = (20+2)/3 = 7 data chars in an
    // 8-char array, so one '='.
    char[] out = new char[((len+2)/3)*4];
    int e = len;
    int i = 0;
    int o = 0;
    while(i < e){
      // Masking with 0xff turns the signed byte into 0-255, so the unsigned shifts below bring in
      // no sign bits.
      int b0 = data[i++] & 0xff;
      int b1;
      if(i < e){
        b1 = data[i++] & 0xff;
      }else{
        b1 = 0;
      }
      int b2;
      if(i < e){
        b2 = data[i++] & 0xff;
      }else{
        b2 = 0;
      }
      
      // Each 24-bit group splits into four 6-bit indices: the top six bits of b0; the low two of
      // b0 with the top four of b1; the low four of b1 with the top two of b2; and the low six of
      // b2.
      out[o++] = alphabet[b0>>>2];
      out[o++] = alphabet[((b0&3)<<4)|(b1>>>4)];
      // Positions at or past ol become '=' padding.
      out[o] = o < ol ? alphabet[((b1&0xf)<<2)|(b2>>>6)] : '=';
      o++;
      // For a single input byte, ol = (4+2)/3 = 2, so this character and the one before it are
      // both '='.
      out[o] = o < ol ? alphabet[b2&0x3f] : '=';
      o++;
    }
    
    return out;
  }
  
  public static byte[] decode(String s){
    char[] data = s.toCharArray();
    
    int dl = data.length;
    // Unpadded input is rejected; padding must be present.
    if(dl % 4 != 0)
      throw new IllegalArgumentException("Length of Base64 encoded input string is not a multiple of 4.");
    
    // Every trailing '=' is removed, however many there are; the length check above ran on the
    // padded input.
    for(; dl>0 && data[dl-1]=='='; dl--); // zap trailing equals
    // Example: "QUI=" strips to dl = 3, so ol = 9/4 = 2 bytes.
    int ol = (dl*3)/4;
    byte[] out = new byte[ol];
    int i = 0;
    int oo = 0;
    while(i < dl){
      char c0 = data[i++];
      char c1 = data[i++];
      char c2;
      if(i < dl){
        c2 = data[i++];
      }else{
        // A missing char counts as 'A' (value 0) and adds only zero bits. The oo < ol checks drop
        // the bytes it would produce.
        c2 = 'A';
      }
      char c3;
      if(i < dl){
        c3 = data[i++];
      }else{
        c3 = 'A';
      }
      if(c0 > 0x7f || c1 > 0x7f || c2 > 0x7f || c3 > 0x7f)
        throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
      
      byte b0 = decodeTable[c0];
      byte b1 = decodeTable[c1];
      byte b2 = decodeTable[c2];
      byte b3 = decodeTable[c3];
      if(b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0)
        throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
      
      // Table values are 0-63 and were checked non-negative, so these shifts see no sign bits;
      // each byte cast keeps the low eight bits.
      int o1 = ((b1&0xf)<<4)|(b2>>>2);
      int o2 = ((b2&3)<<6)|b3;
      out[oo++] = (byte)((b0<<2)|(b1>>>4));
      if(oo < ol)
        out[oo++] = (byte)o1;
      if(oo < ol)
        out[oo++] = (byte)o2;
    }
    
    return out;
  }
}
