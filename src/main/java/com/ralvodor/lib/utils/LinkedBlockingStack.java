package com.ralvodor.lib.utils;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * Uses a stack instead of a queue design: added, offered and put elements go to the front of the deque.
 */
public class LinkedBlockingStack<E> extends LinkedBlockingDeque<E> {
	private static final long serialVersionUID = 8169325358290444733L;

	/**
	 * add, offer and put insert at the head, where take and poll read. The newest element therefore
	 * comes out first.
	 */
	@Override
	public boolean add(E e) {
		addFirst(e);
		return true;
	}

	@Override
	public boolean offer(E e) {
		return offerFirst(e);
	}

	@Override
	public void put(E e) throws InterruptedException {
		putFirst(e);
	}
}
