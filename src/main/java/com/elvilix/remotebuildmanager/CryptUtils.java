package com.elvilix.remotebuildmanager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 *  Related to checksums, CRCs and CRC comparisons
 */
public class CryptUtils {

	public static boolean matches(byte[] digest1, byte[] digest2) {
		return MessageDigest.isEqual(digest1, digest2);
	}
	/**
	 * Given a file, creates a checksum for the file contents
	 * @param file
	 * @return
	 */
	public static String generateDigest(File file)
	{
		String digest = null;
		InputStream is = null;
		try
		{
			is = new FileInputStream(file);
			// On any failure the method prints the trace and returns null.
			MessageDigest md = MessageDigest.getInstance("MD5");   
			byte[] buffer = new byte[8192];
			int read = 0;
			while ((read = is.read(buffer)) > 0) {  
				md.update(buffer, 0, read);  
			}  
			byte[] md5 = md.digest();  
			// Signum 1 keeps the value non-negative. toString(16) drops leading zeros, so a digest
			// whose first byte is 0x0f yields 31 hex digits, not 32. Compare only strings produced
			// here.
			BigInteger bi = new BigInteger(1, md5);
			digest = bi.toString(16);
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (is != null)
					is.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return digest;
	}
	
	
	/**
	 * Compute checksum for file.
	 * 
	 * @param fileName Name of file for checksum.
	 */
	private static long doChecksum(String fileName){
		CheckedInputStream cis=null;
		try {

			cis  =
					new CheckedInputStream(
							new FileInputStream(fileName),
							new CRC32());
		} catch (FileNotFoundException e) {
			System.err.println("File not found.");
			System.exit(1);
		}

		byte[] buffer = new byte[128];
		try {
			// The loop only drains the stream so CRC32 sees every byte; read returns -1 at end.
			while (cis.read(buffer) >= 0) {
			}
			cis.close();
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		}
		return cis.getChecksum().getValue();
	}

	/**
	 * Extract the checksum for the zip entry from the central directory.
	 * 
	 * @param pZipName
	 *      The zip file used to find the file entry.
	 * @param checkFileName
	 *      Name of the file used to search for the checksum.
	 */
	private static long doUnzipFilesCRC( String pZipName, String checkFileName) {

		long rval = 0L;
		try {
			// Opens zip file and enumerate all entries
			ZipFile zipFile = new ZipFile(pZipName);
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {

				ZipEntry zipEntry = entries.nextElement();
				// The first entry whose file name is the given name wins, so "a.jar" matches
				// "lib/a.jar" but not "lib/xa.jar". The result stays 0 when nothing matches or the
				// zip cannot be read.
				if (new File(zipEntry.getName()).getName().equals(checkFileName)){
					rval = zipEntry.getCrc();
					break;
				}
			}
			zipFile.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		return rval;
	}


	/**
	 * Return true if any CRCs do not match
	 *
	 */
	public static boolean compareCRC(File[] jarFiles, String _scmRemoteFilesPkg) {

		boolean rval = false;  //All ok
		long checksum1 = 0l;
		long checksum2 = 0l;
		
		// A null array reports no mismatch. A jar absent from the package yields 0 and counts as a
		// mismatch unless its own CRC is 0.
		if (jarFiles != null)
			for (int i = 0; i < jarFiles.length; i++) {

				checksum1 = doChecksum(jarFiles[i].getAbsolutePath());
				checksum2 = doUnzipFilesCRC(_scmRemoteFilesPkg, jarFiles[i].getName());

				if (checksum1 != checksum2) {
					rval = true;
					break;
				}
			}

		return rval;
	}
}
