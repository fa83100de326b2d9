package com.elvilix.remotebuildmanager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

/**
 * This Class manages the download of jar files from the remote server to
 * a local cache. All jar files are copied to a common local cache. The
 * jar file will be downloaded only once. Once the jar file exist in
 * the cache, it will be validated with the remote version, and updated if
 * necessary.
 */

public class OMCacheManager
{
	String Server;
	String CacheDir;
	String userHome;

	private boolean localOnly = false;

	static final String TITLE = "Specification-Title";
	static final String SPEC_VERSION = "Specification-Version";

	private RemoteBuildLogManager remoteLog;
	
	public OMCacheManager(RemoteBuildLogManager rblm,String strServer)
	{
		rblm.println(RemoteBuildLogConstants.START,"Retrieving libraries");
		Server = strServer;
		remoteLog=rblm;
	}
	
	public String getCacheDir()
	{
		return CacheDir;		
	}

	public void setCacheDir(String strCacheDir)
	{
		CacheDir = strCacheDir;		
	}

	public void setCacheDir()
	{
		
		userHome = System.getProperty("user.home"); 
		
		if(CacheDir == null){

			if(System.getProperty("os.name").toLowerCase().indexOf("windows") >= 0){
				CacheDir = userHome + "/elvilix/";
				(new File(CacheDir)).mkdirs();
			}else{
				CacheDir = userHome + "/.elvilix/";
				(new File(CacheDir)).mkdirs();
				
			}
				
		}
	}
	
	public boolean isLocalOnly()
	{
		return localOnly;		
	}

	public void setLocalOnly(boolean isLocalOnly)
	{
		localOnly = isLocalOnly;		
	}

	//
	//  Return an array of URLs, in the same order as the
	//  required libraries argument, each one resolved by GetURL.
	//  Return null if no libraries are required.
	//
	URL[] CacheClasses(Vector required)
	{
		URL[] urls;
		if(required !=null){
			urls=new URL[required.size()];

		for (int i = 0; i < required.size(); i++)
		{
			String libPath=(String)required.elementAt(i);
			urls[i] = GetURL(libPath);
		}
		return urls;
		}else{
		remoteLog.println(RemoteBuildLogConstants.START,"No required archives need to be loaded.");
		return null;
		}
	}  // end of CacheClasses()


	//
	//  Resolve the URL of a required archive: the cached copy when it is
	//  present and valid, otherwise a freshly cached copy or the remote URL.
	//
	URL GetURL(String Jarfile)
	{
		URL url = null;
		File flocal=null;
		File fremote=null;
	      
		try
		{
			setCacheDir();

			flocal = new File(CacheDir,Jarfile);

			if (!flocal.isFile())
			{
				flocal = null;
			}
		}
		catch (Exception e)
		{
			flocal = null;
		}
		
		try
		{
			url = new URL(Server + "/" + Jarfile);
		}
		catch (MalformedURLException mue){
			
			remoteLog.println(RemoteBuildLogConstants.START,"Errors occured while loading required archive, " + Server + "/"+Jarfile);

			return null;	
			
		}

		if ((flocal == null && !localOnly))
		{
			flocal = CacheJar(url,Jarfile);
		}

		if (flocal != null)
		{
			if (isValidJarVersion(flocal,url))
			{
				try
				{
					url = flocal.toURL();

					remoteLog.println(RemoteBuildLogConstants.START,"Loading archive: " + flocal.toString());
				}
				catch (MalformedURLException mue){
					url=null;
				}
			}
			else if(!localOnly)
			{
				remoteLog.println(RemoteBuildLogConstants.START,"Local archive version outdated. Caching remote archive, " + Server + "/"+Jarfile);

				fremote=CacheJar(url,Jarfile);

				if (fremote == null)
				{
					remoteLog.println(RemoteBuildLogConstants.START,"Errors occurred while attempting to cache the required archive, " + Jarfile + ".\nLoading from remote location, " + Server + "/" + Jarfile);
					return url;
				}

				try
				{
					url = fremote.toURL();

					remoteLog.println(RemoteBuildLogConstants.START,"Loading archive: " + fremote.toString());
				}
				catch (MalformedURLException mue){
					url=null;
				}
			}
			else
			{
				remoteLog.println(RemoteBuildLogConstants.START,"Warning: Local archive does not validate against remote archive for:  " + flocal.toString() + ". Default to local archive.");
				
				try
				{
					url = flocal.toURL();

					remoteLog.println(RemoteBuildLogConstants.START,"Loading archive: " + flocal.toString());
				}
				catch (MalformedURLException mue){
					url=null;
				}
			}
		}
		else
		{
			remoteLog.println(RemoteBuildLogConstants.START,"Errors occurred while attempting to cache the required archive, " + Jarfile + ".\nLoading from remote location, " + Server + "/" + Jarfile);
		}

		return url;
	}


	// Copy the remote archive to [CacheDir][jarname].
	// If the jar was copied then return the cached file,
	// else return null
 
	File CacheJar(URL jarURL,String jarname)
	{
		File cachedFile=null;
		BufferedInputStream input=null;
		BufferedOutputStream out=null;
		try
		{
			cachedFile =new File(CacheDir, jarname);
		
			input =
				new BufferedInputStream(jarURL.openStream());

			out =
				new BufferedOutputStream(new FileOutputStream(cachedFile));

			int       b;

			while ((b = input.read()) != -1)
			{
				out.write(b);
			}

			out.close();
			input.close();
		}
		catch (IOException e)
		{
			remoteLog.println(RemoteBuildLogConstants.START,"Trouble reading from network: IOException" + e.getMessage());

			try
			{
				if (out != null)
				{
					out.close();
				}
				if (input != null)
				{
					input.close();
				}
			}
			catch (IOException ioe)
			{
			}
			// a copy cut short is not kept
			if (out != null)
			{
				cachedFile.delete();
			}
		}

		if (cachedFile.isFile())
		{
			return cachedFile;
		}
		return null;
	}


	boolean isValidJarVersion(File local, URL remote)
	{

		try
		{
			if ((local == null || !local.isFile()) || (remote == null))
			{
				return false;
			}

			JarFile lj = new JarFile(local);
			Manifest lm = lj.getManifest();
			lj.close();
			
			JarInputStream rj =new JarInputStream(remote.openStream());
			Manifest rm = rj.getManifest();
			rj.close();

			if (lm == null || rm == null)
			{
				return false;
			}

			String li = lm.getMainAttributes().getValue(TITLE);

			String ri = rm.getMainAttributes().getValue(TITLE);

			if (li == null || ri == null ||
				li.compareTo(ri) != 0)
			{
				return false;
			}

			String lv = lm.getMainAttributes().getValue(SPEC_VERSION);

			String rv = rm.getMainAttributes().getValue(SPEC_VERSION);

			if (lv == null || rv == null || lv.compareTo(rv) != 0)
			{
				return false;
			}
		}
		catch (IOException ioe)
		{
			remoteLog.println(RemoteBuildLogConstants.ERR,"An IOException was caught while attempting to validate the required archive, " + local.getName() + ": " + ioe.getMessage());

			return false;
		}

		return true;
	}

}
