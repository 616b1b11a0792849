package com.telmevo.mdbcontroller.bugreport;

import java.io.File;
import java.util.Date;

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
}
