package dalleto.com;

/**
 * A banner that waits for a count to run out; TransitionAnimator shows its message once
 * remaining reaches 0.
 */
final class PendingBanner {
	int remaining;
}
