package com.telmevo.mdbcontroller.utils;

import java.util.ArrayList;

public class BareSortedArrayList<E extends Comparable<E>> extends ArrayList<E>{
	private static final long serialVersionUID = -5194046540694302161L;

	public static final int MAX_TRAVERSE = 10;
	
	// Inserts after the nearest preceding element that is not greater, looking back at most MAX_TRAVERSE entries; otherwise appends.
	@Override
	public boolean add(E element) {
		if (element != null){
			for (int i = 0; i < MAX_TRAVERSE; i++){
				int index = super.size() - i - 1;
				if (index < 0){
					// Every entry was greater, so the element goes first; an empty list breaks out
					// and appends below.
					if (i > 0){
						super.add(0, element);
						return true;
					}
					break;
				}
				E old = get(index);
				if (element.compareTo(old) >= 0){
					super.add(index + 1, element);
					return true;
				}
			}
		}
		// Nulls, and elements smaller than each of the last MAX_TRAVERSE entries, are appended at
		// the end.
		return super.add(element);
	}
}
