package com.ralvodor.fitnessflow.data;

import com.ralvodor.fitnessflow.app.FitnessFlowService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;

// utility class to keep track of the last X number of elements added to the list
public class HistoryList<T> {
	
	private int DEFAULT_HISTORY_SIZE = 5;
	
	private LinkedList<T> mList;
	private int mHistorySize; 
	
	public HistoryList(){		
		mList = new LinkedList<T>();
		mHistorySize = DEFAULT_HISTORY_SIZE;
	}
	
	public HistoryList(int historySize){
		mList = new LinkedList<T>();
		mHistorySize = historySize;
	}
	
	public boolean isInHistory(T element){
		if(mList.size() == 0)
			return false;
		
		return mList.contains(element);		 
	}
	
	public int size(){
		return mList.size();
	}
	
	/**
	 * The newest item goes first, and when the list is full the oldest is dropped from the end. A
	 * size of 0 stores nothing.
	 */
	public void addItem(T element){
		if(mHistorySize == 0)
			return;
		
		if(size() == mHistorySize)
			mList.removeLast();
		
		mList.addFirst(element);
	}
	
	// resize the list, dropping elements off the end of the list
	public void resize(int newSize){
		
		int size = newSize;
		// A size of zero or less empties the list and is stored as 0, so addItem then ignores new
		// items.
		if(size <= 0){
			mList.clear();
			size = 0;
		}
			
		while(mList.size() > size)			
			mList.removeLast();  
		
		mHistorySize = size;  
	}
	
	public void clear(){
		mList.clear();
	}
	
	// returns a randomly chosen element of the collection that is not in the history,
	// or the oldest entry of the history if none was found
	public T getNewRandomItemFromCollection(Collection<T> c){
		// convert to an array list to use get(index)... 
		int max;
		int i = 0;
		ArrayList<T> aList;
		
		if(c.size() == 0)
			return null;
		
		aList = new ArrayList<T>(c);
		
		T element = null;
		max = aList.size();
		// pick up to max + 1 random items and return the first not in the history
		for(i = 0; i <= max; i++){
			element = aList.get(FitnessFlowService.getRandomInt(max)); 
			if(!mList.contains(element))                           
				break;
		}
		// if nothing new was picked, return the oldest element in the list
		if(i > max)
			element = mList.getLast();
		
		return element;
	}
}
