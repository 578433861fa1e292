/*
 * Keeps an ordered list of listeners and delivers an event to each of them through a
 * caller-supplied handler. Delivery runs over a copy, so a handler may add or remove listeners
 * safely.
 */
package gr.brimeza.med.lomi.textencodingconverter;

import java.util.ArrayList;
import java.util.List;

class ListenerList<L> {
	private List<L> listenerList = new ArrayList<L>();

	public void add(L listener) {
		listenerList.add(listener);
	}

	public void fireEvent(FireHandler<L> fireHandler) {
		List<L> copy = new ArrayList<L>(listenerList);
		for (L l : copy) {
			fireHandler.fireEvent(l);
		}
	}

	public void remove(L listener) {
		listenerList.remove(listener);
	}

	public List<L> getListenerList() {
		return listenerList;
	}

	public interface FireHandler<L> {
		public void fireEvent(L l);
	}
}
