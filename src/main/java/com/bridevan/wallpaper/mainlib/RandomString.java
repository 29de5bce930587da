/*
 * Produces random strings of a fixed length from digits and lowercase letters, using a shared
 * 36-symbol table and one reusable buffer per instance.
 */
package com.bridevan.wallpaper.mainlib;

import java.util.Random;

/**
 * A simple random string generator for junk words (not suitable for secrets).
 *
 */
public class RandomString {
	private static final char[] symbolsAlphanumLowercase = new char[36];

	static {
	    // Indices 0-9 hold '0'-'9' and indices 10-35 hold 'a'-'z'.
	    for (int idx = 0; idx < 10; ++idx) symbolsAlphanumLowercase[idx] = (char)('0' + idx);
	    for (int idx = 10; idx < 36; ++idx) symbolsAlphanumLowercase[idx] = (char)('a' + idx - 10);			
	}

    private final Random random=new Random();

    private final char[] buf;

    public RandomString(int length) {
        // A negative length is clamped to 0, which gives empty strings.
        if (length < 0)
            length = 0;
        buf = new char[length];
    }

    public String nextString() {
        for (int idx = 0; idx < buf.length; ++idx) 
            buf[idx] = symbolsAlphanumLowercase[random.nextInt(symbolsAlphanumLowercase.length)];
        return new String(buf);
    }

}
