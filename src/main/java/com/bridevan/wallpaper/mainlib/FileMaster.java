/*
 * Static helpers that write text, bytes or streams to app-private files and read them back as
 * bytes, text or a bitmap through the Context file API. Every method is synchronized on the class,
 * so calls from different threads run one at a time. IOExceptions are caught and reported only as
 * false or null, and the text save reports nothing. Byte and stream saves delete any existing file
 * before writing, and each method closes the file streams it opens itself but never a stream
 * passed in.
 */
package com.bridevan.wallpaper.mainlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class FileMaster {

    private static Object fileIOSentinel = new Object();
    /**
     * Charset name passed to the reader and writer; Java accepts "utf8" as an alias of UTF-8.
     */
    private static String UTF8 = "utf8";

    // Save a text to a file
    public synchronized static void saveFile(Context context, String fileContentString, String fileName) {
        // MODE_PRIVATE replaces any existing content of the file.
        final int BUFFER_SIZE = 1024;
        FileOutputStream ostream = null;
        BufferedWriter bw = null;
        try {
            // Open file
            ostream = context.openFileOutput(fileName, Context.MODE_PRIVATE);

            bw = new BufferedWriter(new OutputStreamWriter(ostream, UTF8), BUFFER_SIZE);

            bw.append(fileContentString);
            bw.flush();
            // Closing here and nulling the references keeps the finally block from closing a
            // second time.
            bw.close();
            bw = null;
            ostream.close();
            ostream = null;
        } catch (IOException e) {

        } finally {
            try {
                if (bw != null) {
                    bw.close();
                }
                if (ostream != null) {
                    ostream.close();
                }
            }
            catch (IOException e) {
			}
        }
    }
    
    // Save a byte array to a file
    public synchronized static boolean saveFile(Context context, byte[] data, String fileName) {
        FileOutputStream fos = null;
        boolean result = false;
        try {
        	// Deletes the old file first; the result of the delete is ignored.
        	removeFile(context, fileName);
        	
            fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            fos.write(data);
            fos.flush();
            // True only after all bytes are written and flushed.
            result = true;
            fos.close();
            fos = null;
        } catch (IOException e) {
            
        } finally {
        	if (fos != null) {
                try {
                	fos.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    
    // Save a stream to a file
    public synchronized static boolean saveFile(Context context, InputStream istream, String fileName) {
        FileOutputStream fos = null;
        boolean result = false;
        try {
        	removeFile(context, fileName);
        	
            fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            byte[] data = new byte[1024];
            int count = -1;
            // Copies in 1 KB chunks until end of stream; the caller keeps ownership of istream and
            // must close it.
            while ((count = istream.read(data)) != -1) {
                fos.write(data, 0, count);
            }
            result = true;
            fos.flush();
            fos.close();
            fos = null;
        } catch (IOException e) {
            
        } finally {
        	if (fos != null) {
                try {
                	fos.flush();
                	fos.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    
    // Read a stream into a byte array
    public synchronized static byte[] getByteArray(Context context, InputStream istream) {
        ByteArrayOutputStream bos = null;
        byte[] byteArray = null;

        try {

        	bos = new ByteArrayOutputStream(1024);

            byte[] data = new byte[1024];

            int count = 0;
            while ((count = istream.read(data)) != -1) {
            	bos.write(data, 0, count);
            }
            bos.flush();
            byteArray = bos.toByteArray();

        } catch (IOException e) {

        } finally {
            if (bos != null) {
                try {
                	bos.close();
                } catch (IOException e) {
                }
            }
        }

        return byteArray;
    }

    public synchronized static Bitmap loadBitmap(Context context, String filename) {
        FileInputStream dataFile = null;
        Bitmap result = null;

        try {
            dataFile = context.openFileInput(filename);
            // Returns null if the file cannot be opened or the data is not a bitmap the platform
            // can decode.
            result = BitmapFactory.decodeStream(dataFile);

        }
        catch (IOException e) {
        } finally {
        	// Close InputStream
        	if (dataFile != null) {
        		try {
        			dataFile.close();
        		} catch (IOException e) {
        		}
        	}
        }

        return result;
    }
   
    public synchronized static String loadText(Context context, String filename) {
    	FileInputStream dataFile = null;
        String result = null;

        try {
            dataFile = context.openFileInput(filename);
            // Delegates reading to the stream overload, then closes the file it opened here.
            result = loadText(context, dataFile);

        }
        catch (IOException e) {
        } finally {
        	// Close InputStream
        	if (dataFile != null) {
        		try {
        			dataFile.close();
        		} catch (IOException e) {
        		}
        	}
        }

        return result;
    }
    
    // Reads all lines of the stream without line separators; the stream is left open
    public synchronized static String loadText(Context context, InputStream istream) {
        BufferedReader dataFile = null;
        String result = null;

        try {

        	final int BUFFER_SIZE = 1024;
        	dataFile = new BufferedReader(new InputStreamReader(istream, UTF8), BUFFER_SIZE);
            StringBuilder total = new StringBuilder();
            String line;
            // Lines are joined with no separator, so "a\nb" becomes "ab"; empty input gives "".
            while ((line = dataFile.readLine()) != null) {
                total.append(line);
            }

            result = total.toString();

        }
        catch (IOException e) {
        }

        return result;
    }

    
    public synchronized static boolean removeFile(Context context, String fileName) {
    	// Returns false if the file did not exist or could not be deleted.
    	return context.deleteFile(fileName);
    }
    

}
