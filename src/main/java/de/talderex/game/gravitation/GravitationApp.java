/*
 * Entry point that starts the game by constructing its window controller.
 */
package de.talderex.game.gravitation;

public class GravitationApp {
	public static void main(String[] args) {
		new Gravitation();
	}
}
