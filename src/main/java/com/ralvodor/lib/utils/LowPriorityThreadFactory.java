/*
 * Creates minimum-priority threads for executors, each named with the same constructor-supplied
 * tag.
 */
package com.ralvodor.lib.utils;

import java.util.concurrent.ThreadFactory;

public class LowPriorityThreadFactory implements ThreadFactory
{

	private final String mTag;
	
	public LowPriorityThreadFactory(String tag)
	{
		mTag = tag;
	}
	
	public Thread newThread(Runnable r)
	{
		Thread t = new Thread(r);
		t.setPriority(Thread.MIN_PRIORITY);
		t.setName(mTag);
		return t;
	}

}
