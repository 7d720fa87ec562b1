/*
 * On its own thread, tests the given text with j.a and calls owner.r when the test passes.
 */
package com.netease.nis.bugrpt;

public final class ReportThread extends Thread implements Runnable
{
	public ReportThread(m owner, String text){
		this.owner=owner;
		this.text=text;
	}
	
	@Override
    public final void run() 
	{
		// Any exception ends the thread quietly, without calling the owner.
		try
		{
			if(j.a(text, l.b))
			{
				owner.r();
			}
		}
		catch(Exception e)
		{
		}
	}

	private String text;
	final m owner;
}
