/*
 * Routes messages to receivers, with one MessageCenter per ad id kept in a static list. A receiver
 * registers for one exact message class, and sendMessage looks up the runtime class of the sent
 * object and calls that receiver synchronously. Receivers are held weakly, and every instance
 * locks on MessageCenter.class.
 */
package com.tordetec.appsponsorsdk.messaging;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MessageCenter {
    private static ArrayList<MessageCenter> instances = new ArrayList<MessageCenter>();
    
	public static synchronized MessageCenter getInstance(int adId) {
		// Each call appends at most one instance, so id n resolves only after ids 0 to n-1 have
		// been requested.
		if (instances.size()<=adId) {
			synchronized (MessageCenter.class) {
				if (instances.size()<=adId) {
					instances.add(new MessageCenter());
				}
			}
		}
		return instances.get(adId);
	}
	
	private Map<Class<?>, WeakReference<IMessageReciver>> receiverMap;
	
	private MessageCenter() {
		receiverMap = new HashMap<>();
	}

	public void registerMessageReceiver(IMessageReciver messageReciver, Class<?> messageType) {
		if (messageReciver==null || messageType==null)
			return;
		
		synchronized (MessageCenter.class) {
			WeakReference<IMessageReciver> weakReference = new WeakReference<MessageCenter.IMessageReciver>(messageReciver);
			// One receiver per message class: registering the same class again replaces the
			// earlier receiver.
			receiverMap.put(messageType, weakReference);
		}
	}

	public void sendMessage(IMessage message) {
		synchronized (MessageCenter.class) {
			Class<? extends IMessage> msgClass = message.getClass();
			WeakReference<IMessageReciver> weakRef = receiverMap.get(msgClass);
			if (weakRef!=null) {
				IMessageReciver receiver = weakRef.get();
				// A null here means the receiver was garbage-collected, and the message is
				// dropped.
				if (receiver!=null)
					receiver.onMessage(message);
			}
		}
	}
	
	public interface IMessageReciver {
		void onMessage(IMessage message);
	}

	public interface IMessage {
		String getMessage();

		Object getObject();
	}
}
