package com.ibm.micro.utils;

/* 
 * StringUtils contains several static utility methods for strings
 */

public class StringUtils {

/* Note that the code doesn't really check whether the characters require
 * to be represented in more than one byte.
 *  
 */
    public static byte nl = (byte)'\n';
    public static byte spc = (byte)' ';
    public static byte[] fancyChars = new byte[] {(byte)0xda, (byte)0xc4, (byte)0xbf, (byte)0xc3, (byte)0xc1, (byte)0xc2, 
                                    (byte)0xb3, (byte)0xc5, (byte)0xb4, (byte)0xc0, (byte)0xd9};
    public static byte[] plainChars = new byte[] {(byte)'-', (byte)'-', (byte)'-', (byte)'|' , (byte)'-', (byte)'-', 
                        (byte)'|', (byte)'|', (byte)'|', (byte)'-', (byte)'-' }; 
    
    public static final int maxWidth = 50;
    
    public static String reverse( String s ) {
        char[] data = s.toCharArray();
        int y,z;
        // Swaps chars from both ends toward the middle; works on the string's chars, not on
        // encoded bytes, so multi-byte characters survive the reversal.
        for(z = data.length-1, y = 0; z > y; z--, y++) {
            char tmp = data[z];
            data[z] = data[y];
            data[y] = tmp;
        }
        return new String(data);
    }

    /**
     * Two columns go to the brackets, so maxSize 12 with 20 and 60 percent gives top 2, bot 6:
     * "[--****----]".
     */
    public static String bar( int maxSize, double minPercent, double maxPercent ) { 
        int top = (int)(minPercent * (maxSize -2) / 100.0);
        int bot = (int)(maxPercent * (maxSize -2) / 100.0);
        
        String str = new String();
        
        str += "[";
        // Percentages outside 0..100 are not clamped; a negative top or a bot past maxSize-2 just
        // shortens or skips the loops.
        for( int y = 0; y < top; y++ ) str += "-"; 
        for( int y = top; y < bot; y++ ) str += "*"; 
        for( int y = bot; y < maxSize -2; y++ ) str += "-"; 
        str += "]";
        
        return str;
    }

    
/**
 * semiValid returns true only if the source contains exactly one semicolon
 *  
 */

    public static boolean semiValid( String source ) {
        int start = source.indexOf( ";" );
        if( start == -1 ) return false;
        // Searching from start+1 finds a second semicolon; any second one makes the result false.
        int end = source.indexOf( ";", start + 1);
        if( end != -1 ) return false;
        return true;
    }
    
/* Returns a string from the start of the supplied string to the first ; */

    public static String semiFirst( String source ) {
        int start = source.indexOf( ";" );
        // Without a semicolon start is -1 and substring throws, so callers should check semiValid
        // first.
        return source.substring( 0, start ).trim();
    }
    
/* Returns a string after the last semicolon in the supplied one. */

    public static String semiLast( String source ) {
        int end = source.lastIndexOf( ";" );
        // With no semicolon end is -1, so the whole trimmed string is returned.
        return source.substring( end+1 ).trim();
    }
    
    public static byte[] repeat( byte sr, int count ) {
        // A negative count throws from the array allocation.
        byte[] buf = new byte[count]; 
        for( int x = 0; x < count; x++ ) 
            buf[x] = sr;
        return buf;
    }
    
    public static byte[] tableTop( String s, String[] col, int[] widths ) {
        // Only the plain ASCII set is used; fancyChars shares its index layout, so swapping the
        // table changes every border glyph at once.
        byte[] chars = plainChars;
        byte[] row1 = concat( chars[0], repeat( chars[1], s.length() ));
        row1 = concat( row1, concat( chars[2], nl));
        row1 = concat( row1, concat( concat( chars[6], s.getBytes()), concat( chars[6], nl ) ));
        // row3 is as wide as the title box, corner plus title plus closing corner, and is used to
        // splice the header row when the title is wider than the columns.
        byte[] row3 = concat( chars[3], concat( repeat( chars[1], s.length() ), chars[4] ));
        byte[] row4 = new byte[0];
        for( int x=0; x < col.length; x ++ ) {
            row4 = concat( row4, concat( chars[5],
                    concat( chars[1], concat(pad( chars[1], widths[x], chars[1] ), chars[1]))));
        }
        // Every column segment starts with chars[5]; the first is replaced so the left edge uses
        // the side glyph.
        row4[0]=chars[3];
        // The three branches join the title box to the column rule depending on whether the
        // columns are wider, exactly as wide, or narrower than the title.
        if( s.length() + 1 < row4.length ) {
            // Marks where the title box ends on the wider column rule.
            row4[row3.length-1] =  chars[4];
            row1 = concat( row1, concat( row4,  concat( chars[2], nl )));
        }
        else
        if( s.length() + 1 == row4.length  ) {
            row1 = concat( row1, row4 );
            row3 = concat( row1, concat( chars[8], nl ));
            row1 = row3;
        }
        else {
            row1 = concat( row1, concat( row4, chars[5]));
            // Fills the remaining title width past the columns from row3 so the rule reaches the
            // title's right edge.
            row1  = concat( row1, subarray( row3, row4.length, row3.length - row4.length -2 ) );
            row1 = concat( row1, concat(chars[10], nl));
        }
        
        // Each cell is side glyph, space, padded text, space, so a column takes widths[x] clamped
        // to 3..maxWidth plus three bytes.
        for( int x=0; x < col.length; x ++ ) {
            row1 = concat( row1, concat( chars[6],
                    concat( spc, concat(pad( col[x].getBytes(), widths[x], spc ), spc))));
        }
        row1 = concat( row1, concat( chars[6], nl ));
        for( int x=0; x < col.length; x ++ ) {
            if( x == 0 ) 
                row1 = concat( row1, concat( chars[3], 
                        concat( chars[1], concat(pad( chars[1], widths[x], chars[1] ), chars[1]))));
            else
                row1 = concat( row1, concat( chars[7], 
                        concat( chars[1], concat(pad( chars[1], widths[x], chars[1] ), chars[1]))));
        }
        
        row1 = concat( row1, concat( chars[8], nl ));
        return row1;
    }
    public static byte[] tableRow( String[] col, int[] widths ) {
        byte[] chars = plainChars;
        // Starts empty so the first concat gives just the first cell.
        byte[] row="".getBytes();
        for( int x=0; x < col.length; x++ ) {
            row = concat( row, concat( chars[6],
                    concat( spc, concat(pad( col[x].getBytes(), widths[x], spc ), spc))));
        }
        row = concat( row, concat( chars[6], nl ));
        return row;
    }
    public static byte[] tableEnd(int[] widths ) {
        byte[] chars = plainChars;
        byte[] row="".getBytes();
        for( int x=0; x < widths.length; x++ ) {
            if( x == 0 ) 
                row = concat( row, concat( chars[9], 
                        concat( chars[1], concat(pad( chars[1], widths[x], chars[1] ), chars[1]))));
            else
                row = concat( row, concat( chars[4], 
                        concat( chars[1], concat(pad( chars[1], widths[x], chars[1] ), chars[1]))));
        }
        // A blank line follows the closing rule.
        row = concat( concat( row, concat( chars[10], nl )), nl);
        return row;
    }
    /**
     * Wraps the byte so one border glyph can be padded to a column width.
     */
    private static byte[] pad( byte b, int reqsize, byte p ) {
        return pad( new byte[] { b }, reqsize, p );
    }
    private static byte[] pad(  byte[] b, int reqsize, byte p ) {
        int size = reqsize;
        /* some   arbitrary limites... */
        if( size >  maxWidth ) size = maxWidth;/* if the table becomes really wide */;
        // Widths are forced into 3..maxWidth, so tableTop, tableRow and tableEnd stay aligned
        // whatever width the caller passes.
        if( size < 3  ) size = 3; /* allows for enough space for the field */
        
        /* truncate the string if the reqsize is for some reason smaller */
        byte[] data = b;
        // Text longer than the width is cut, not wrapped.
        if( data.length > size ) data = subarray( b, 0 , size ); 
        
        
        // Appends one byte per pass, copying the array each time; fine for widths capped at
        // maxWidth.
        while (data.length<size)
            data = concat( data, p );
        return data;
    }
    
    
    
    /**
        * Returns an array where the specified arrays have been concatenated.
        *
        * @param Data1 The first array
        * @param Data2 The second array
        *
        * @return A copy of both arrays.
    */

    public static final byte[] concat(byte[] Data1, byte[] Data2) {
        byte[] temp = new byte[Data1.length + Data2.length];

        System.arraycopy(Data1, 0, temp, 0, Data1.length);
        System.arraycopy(Data2, 0, temp, Data1.length, Data2.length);

        return temp;
    }

        /**
        * Returns an array containing the first byte and the array together.
        *
        * @param Data1 The first byte
        * @param Data2 The second array
        *
        * @return The byte and the array.
        */

       public static final byte[] concat(byte Data1, byte[] Data2) {
           return StringUtils.concat(new byte[] {Data1}, Data2);
       }

       /**
        * Returns an array containing the second byte and the array together.
        *
        * @param Data1 The first array
        * @param Data2 The second byte
        *
        * @return The array and the byte.
        */

       public static final byte[] concat(byte[] Data1, byte Data2) {
           return StringUtils.concat(Data1, new byte[] {Data2});
       }

           /**
            * Returns an array containing both bytes
            *
            * @param Data1 The first byte
            * @param Data2 The second byte
            *
            * @return The first byte and the second byte
            */

           public static final byte[] concat(byte Data1, byte Data2) {
               return StringUtils.concat(new byte[] {Data1}, new byte[] {Data2});
       }

       /**
        * Returns a subsection of the supplied byte array as a new byte array.
        *
        * @param data The original data
        * @param offset the offset of the data
        * @param length the length of the data
        *
        * @return A copied subarray of data.
        */

       public static final byte[] subarray(byte[] data, int offset, int length) {
           // A negative length or a range past data's end throws.
           byte[] temp = new byte[length];

           System.arraycopy(data, offset, temp, 0, length);

           return temp;
       }

       /**
        * Returns a subsection of the supplied byte array as a new byte array.
        *
        * @param data The original data
        * @param offset the offset of the data
        *
        * @return A copied subarray of data.
        */

       public static final byte[] subarray(byte[] data, int offset) {
           return StringUtils.subarray(data, offset, data.length - offset);
       }

       public static String remainder(String string, String prefix) {

           // The prefix match ignores case, but the cut removes prefix.length() characters from
           // the original string.
           if (string.toLowerCase().startsWith(prefix.toLowerCase())) {

               return string.substring(prefix.length());
           }

           // No match gives an empty string, not null.
           return new String();
       }

    /** 
     *  Returns up to s_length bytes starting at s_position as lowercase hex,
     *  two digits per byte. A negative position is treated as 0.
     */

    public static String toHexString( byte[] bytes, int s_position, int s_length )  
    {
          StringBuffer hText = new StringBuffer("");
          int position=  ( s_position < 0 ? 0 : s_position);  
          // Stops at the array end, so a length past it returns fewer digits rather than throwing.
          for(int i=  position; ( (i < position+s_length) && (i <= (bytes.length-1))); i++) { 
             int aByte = bytes[i];   
             if (aByte < 0) {
                 // Java bytes are signed; adding 256 maps -1 to 255, giving "ff".
                 aByte = 256 + aByte;
             }
            
             // Values below 16 would give one digit, so a leading zero keeps two digits per byte,
             // e.g. 10 becomes "0a".
             if (aByte < 16) {
                 hText.append("0"+Integer.toHexString(aByte));
             }
             else {
                 hText.append(Integer.toHexString(aByte));
             }
          }
          return hText.toString();
    }
    public static String fourColumn( String one, String two, 
            String three, String four ) {
        int maxOne = 24;
        int maxTwo = 24;
        int maxThree = 5;
        int maxFour = 40;
        
        // Shorter fields are space-padded to fixed widths; longer ones pass through untruncated
        // and shift later columns.
        while( one.length() < maxOne ) 
            one = one +  " ";
        while( two.length() < maxTwo ) 
            two = two +  " ";
        while( three.length() < maxThree ) 
            three = three +  " ";
        // maxFour is never applied; the fourth column is appended as is.
        return new String ( one + "  " + two + "  " + three + "  " + four );   
    }        

}
