package org.milerex.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads the content of a URL into memory.
 */
public final class UrlDownloader {
	
	/**
	 * 
	 * @param url
	 * @return the downloaded bytes
	 * @throws IOException
	 */
	public static ByteArrayOutputStream download(String url) throws IOException
	{		
	    URLConnection urlConn = null;
	    InputStream in = null;
	    ByteArrayOutputStream baos = null;
	    
		try {
	        baos = new ByteArrayOutputStream();
	 
	        urlConn = new URL(url).openConnection();

	        // create a new input stream
	        in = urlConn.getInputStream();
	 
	        // read buffer
	        byte[] buffer = new byte[1024];
	 
	        // write bytes to the output stream
	        long downloadedFileSize = 0;
	        for (int read = 0; (read = in.read(buffer)) != -1; downloadedFileSize += read) {
	            baos.write(buffer, 0, read);
	        }
	        SignerUtil.log("DOWNLOADED FILE LENGTH : "+downloadedFileSize, 1);
	    } finally {
	        // close streams
	        try {if(in != null) in.close(); if(baos != null) baos.close();} catch (IOException ioe) {}
	    }
		return baos;
	}
}
