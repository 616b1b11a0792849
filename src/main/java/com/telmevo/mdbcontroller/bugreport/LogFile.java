/*
 * Describes log files found in a directory. list keeps only files named log-, digits, .log, takes
 * the start time from those digits as epoch milliseconds and the end time from the file's
 * last-modified time; saveTo copies one file elsewhere.
 */
package com.telmevo.mdbcontroller.bugreport;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class LogFile
{
	Date dateStarted;
	Date dateEnded;
	File file;
	
	public LogFile(long timeStarted,long timeEnded,File file)
	{
		dateStarted=new Date(timeStarted);
		dateEnded=new Date(timeEnded);
		this.file=file;
	}
	public String toString()
	{
		return dateStarted.toLocaleString()+" to "+dateEnded.toLocaleString();
	}
	// The logs Logger wrote in dir, newest first
	public static LogFile[] list(File dir)
	{
		List<LogFile> logs=new ArrayList<LogFile>();
		File[] files=dir.listFiles();
		// listFiles gives null when dir is not a readable directory, which yields an empty array.
		if(files!=null)
		{
			// Reverse lexicographic order, so log-99.log comes before log-100.log.
			Arrays.sort(files,Collections.reverseOrder());
			for(File f:files)
			{
				if(f.getName().matches("log-[0-9]+\\.log"))
					logs.add(new LogFile(Long.parseLong(f.getName().replaceAll("[^0-9]","")),f.lastModified(),f));
			}
		}
		return logs.toArray(new LogFile[0]);
	}
	public void saveTo(File target) throws IOException
	{
		// An existing target file is overwritten.
		Files.copy(file.toPath(),target.toPath(),StandardCopyOption.REPLACE_EXISTING);
	}
}
