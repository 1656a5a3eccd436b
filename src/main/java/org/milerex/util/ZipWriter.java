package org.milerex.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * <p>Writes named byte contents as entries of a zip file with a comment.
 * An existing file is only replaced when overwriting is requested.</p>
 */
public final class ZipWriter {
	
    public static void writeZip(String sFilepath, String sComment, boolean bOverwrite, String[] files, byte[][] fileContents) {
    	try {
    		if(new File(sFilepath).exists() && bOverwrite == false) return;
    		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(sFilepath));
    		try {
    		out.setComment(sComment);

             for (int i = 0; i < files.length; i++) {
                 out.putNextEntry(new ZipEntry(files[i]));
  				 out.write(fileContents[i], 0, fileContents[i].length);
                 out.closeEntry();
             }
    		} finally {
             out.close();
    		}
        } catch (IOException e) { e.printStackTrace(); }
    }
}
