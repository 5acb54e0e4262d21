/*
 * Passes its event name to VideoPage.setPlayerState for the player, only when the name is
 * "endOfMedia", "stopped" or "started"; null or other names do nothing.
 */
package dalleto.com;

final class MediaEventDispatcher implements Runnable {
	
	private final VideoPage player;
	private final String eventType;

	MediaEventDispatcher(
		VideoPage player,
		String eventType) {
		this.player = player;
		this.eventType = eventType;
	}

	public final void run() {
		if (eventType != null &&
				eventType.equals("endOfMedia")) {
			VideoPage.setPlayerState(player, eventType);
		} else if (eventType != null &&
				eventType.equals("stopped")) {
			VideoPage.setPlayerState(player, eventType);
		} else if (eventType != null &&
				eventType.equals("started")) {
			VideoPage.setPlayerState(player, eventType);
		}
	}
}
