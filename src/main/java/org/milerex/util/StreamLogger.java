package org.milerex.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;

/**
 * <p>Thread that reads the given input stream line by line, echoing each line
 * to 'System.out' and appending it to the output file.</p>
 */
public final class StreamLogger extends Thread {
	private InputStream input;
	private String outputPath;

    /**
     * Logger class constructor
     * 
     * @param input Inputstream
     * @param outputPath String
     */
    StreamLogger(InputStream input, String outputPath) {
        this.input = input;
        this.outputPath = outputPath;
    }
    
    /** 
     * Appends a string to the end of a file
     * @param sFilename destination filename
     * @param str String buffer
     */
    private static void appendToFile(String sFilename, String str) {
    	try {
    		RandomAccessFile raf = new RandomAccessFile(sFilename, "rw");
    		try {
    			raf.seek(raf.length());
    			raf.writeBytes(str);
    		} finally {
    			raf.close();
    		}
    	} catch(Exception e) {e.printStackTrace();}
    }
    
    /**
     * Runs the logger
     */
	@Override
	public final void run() {
        try {
            InputStreamReader isr = new InputStreamReader(input);
            BufferedReader br = new BufferedReader(isr);
            for(String line; ((line = br.readLine()) != null);) {
            	appendToFile(outputPath, line);
    			System.out.println(">"+line);
    			appendToFile(outputPath, "\n");
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();  
        }
    }
}
