/*
 * Holds one chat status; the no-argument constructor leaves it null until setStatus is called, and
 * the setter allows later replacement.
 */
package ar.com.zalmeza.tangotaxips.events;

import ar.com.zalmeza.tangotaxips.ChatFragment;

public class ChatStatusChangedEvent {

    private ChatFragment.Status status;

    public ChatStatusChangedEvent() {
    }

    public ChatStatusChangedEvent(ChatFragment.Status status) {
        this.status = status;
    }

    public ChatFragment.Status getStatus() {
        return status;
    }

    public void setStatus(ChatFragment.Status status) {
        this.status = status;
    }
}
