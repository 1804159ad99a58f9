/*
 * A callback pair for the outcome of a card number check, with one method per result.
 */
package net.quavivan.couponperks;

public interface OnCardNumberValidatedListener
{
	void onCardNumberValidated();
	void onCardNumberNotValidated();
}
