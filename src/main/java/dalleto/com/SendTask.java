/*
 * Stops the owner's player, decodes the item codes into text, opens a clip for that text, then
 * resumes the player.
 */
package dalleto.com;

import java.util.Vector;

final class SendTask implements Runnable {

    private final AudioPageView owner;
    private final Vector items;

    SendTask(AudioPageView owner, Vector items) {
        this.owner = owner;
        this.items = items;
    }

    public final void run() {
        AudioPageView.stopPlayer(owner);
        String text = BookCanvas.decodeText(items);
        AudioPageView.openClip(owner, text);
        AudioPageView.resumePlayer(owner);
    }
}
